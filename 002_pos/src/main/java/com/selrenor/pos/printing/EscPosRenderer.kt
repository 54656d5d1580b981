/*
 * Turns a ticket's lines into an ESC/POS command stream held in memory and hands those bytes to a
 * print service found by name. The two methods are independent: a caller renders first, then
 * passes the resulting array to send.
 */
package com.selrenor.pos.printing

import com.github.anastaciocintra.escpos.EscPos
import com.github.anastaciocintra.escpos.EscPosConst
import com.github.anastaciocintra.escpos.Style
import java.io.ByteArrayOutputStream
import javax.print.DocFlavor
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc

/** Renders a [TicketDoc] to ESC/POS bytes and sends them to a raw printer queue. */
object EscPosRenderer {

    fun render(doc: TicketDoc): ByteArray {
        val out = ByteArrayOutputStream()
        EscPos(out).use { escpos ->
            for (line in doc.lines) {
                // A fresh Style is built for each line, so bold, centering or double size never
                // carry over to the next line.
                val style = Style()
                style.setBold(line.bold)
                if (line.center) style.setJustification(EscPosConst.Justification.Center)
                // Passing _2 for both width and height doubles the glyphs in both directions.
                if (line.big) style.setFontSize(Style.FontSize._2, Style.FontSize._2)
                escpos.writeLF(style, line.text)
            }
            // The feed and the full cut run once, after all lines and inside use, so they reach
            // the buffer before the wrapper closes.
            escpos.feed(4)
            escpos.cut(EscPos.CutMode.FULL)
        }
        // This is read after use has closed the EscPos wrapper, so every command written above is
        // already in the buffer.
        return out.toByteArray()
    }

    /** Sends raw bytes (ESC/POS) to the named print service/queue. */
    fun send(printerName: String, bytes: ByteArray) {
        val services = PrintServiceLookup.lookupPrintServices(null, null)
        // The name must match exactly, and is case-sensitive; when nothing matches, error throws
        // IllegalStateException.
        val service = services.firstOrNull { it.name == printerName }
            ?: error("Printer not found: $printerName")
        // The AUTOSENSE flavor passes the raw bytes through without any declared document format.
        val doc = SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null)
        service.createPrintJob().print(doc, null)
    }
}
