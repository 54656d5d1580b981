/*
 * Turns a TicketDoc into ESC/POS bytes and hands them to an OS print service by name. render
 * writes into an in-memory stream through EscPos in this order: the optional logo, each styled
 * line, the optional QR code with a text caption, then a feed and a full cut. The buffer is read
 * only after the use block ends. send is called separately with those bytes. Logo and QR failures
 * are logged and the rest of the ticket still prints.
 */
package com.selrenor.pos.printing

import com.selrenor.pos.diag.Log
import com.github.anastaciocintra.escpos.EscPos
import com.github.anastaciocintra.escpos.EscPosConst.Justification
import com.github.anastaciocintra.escpos.Style
import com.github.anastaciocintra.escpos.image.BitonalThreshold
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl
import com.github.anastaciocintra.escpos.image.EscPosImage
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper
import java.io.ByteArrayOutputStream
import javax.print.DocFlavor
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc

/**
 * Renders the shared TicketDoc to ESC/POS bytes and sends them to the OS
 * printer queue.
 */
object EscPosRenderer {

    fun render(doc: TicketDoc, paperWidthMm: Int = 80): ByteArray {
        val out = ByteArrayOutputStream()
        EscPos(out).use { esc ->
            if (doc.logo) {
                writeLogo(esc, paperWidthMm)
            }
            for (line in doc.lines) {
                // A new Style for each line keeps bold, centering and double size from carrying
                // over to the next line.
                val style = Style()
                style.setBold(line.bold)
                if (line.center) {
                    style.setJustification(Justification.Center)
                }
                if (line.big) {
                    style.setFontSize(Style.FontSize._2, Style.FontSize._2)
                }
                esc.writeLF(style, line.text)
            }
            doc.qr?.let { writeQr(esc, it) }
            esc.feed(4)
            esc.cut(EscPos.CutMode.FULL)
        }
        return out.toByteArray()
    }

    /**
     * Raster logo, scaled to a quarter of the paper's dot width and centered.
     */
    private fun writeLogo(esc: EscPos, paperWidthMm: Int) {
        val art = TicketArt.logo
        if (art == null) {
            Log.warn("printing", "no logo resource on the classpath; ticket prints without it")
            return
        }
        runCatching {
            // The target width is a quarter of the dot width that TicketArt reports for this
            // paper.
            val logoDots = TicketArt.dotsFor(paperWidthMm) / 4
            val resized = TicketArt.scaledToWidth(art, logoDots)
            val image = EscPosImage(CoffeeImageImpl(resized), BitonalThreshold(128))
            esc.write(RasterBitImageWrapper().setJustification(Justification.Center), image)
            esc.feed(1)
        }.onFailure {
            Log.error("printing", "escpos logo raster failed", it)
        }
    }

    private fun writeQr(esc: EscPos, content: String) {
        runCatching {
            esc.feed(1)
            esc.write(EscPosQrCode().setJustification(Justification.Center), content)
            // human-readable line under the code
            esc.writeLF(
                Style().setJustification(Justification.Center),
                content.removePrefix("https://").removePrefix("http://"),
            )
        }.onFailure { Log.error("printing", "escpos qr command failed", it) }
    }

    fun send(printerName: String, bytes: ByteArray) {
        // This lists every installed service and takes the first exact name match; if none
        // matches, error throws IllegalStateException.
        val service = PrintServiceLookup.lookupPrintServices(null, null)
            .firstOrNull { it.name == printerName }
            ?: error("Printer not found: $printerName")
        val doc = SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null)
        service.createPrintJob().print(doc, null)
    }
}
