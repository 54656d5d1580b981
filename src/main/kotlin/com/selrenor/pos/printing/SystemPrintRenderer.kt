/*
 * Prints a TicketDoc through Java 2D. print selects the system print service whose name matches
 * exactly, then hands TextPrintable to the job. TextPrintable draws the document's lines page by
 * page in a monospaced font, bold or enlarged per line, and centers lines flagged for it.
 */
package com.selrenor.pos.printing

import java.awt.Font
import java.awt.Graphics
import java.awt.print.PageFormat
import java.awt.print.Printable
import java.awt.print.PrinterJob
import javax.print.PrintServiceLookup

/** Rendering via Java 2D (PrinterJob). */
object SystemPrintRenderer {
    fun print(printerName: String, doc: TicketDoc) {
        val job = PrinterJob.getPrinterJob()
        val service = PrintServiceLookup.lookupPrintServices(null, null).firstOrNull { it.name == printerName }
        // If no service has that name, the job keeps PrinterJob's default service.
        if (service != null) job.printService = service
        job.setPrintable(TextPrintable(doc))
        job.print()
    }

    private class TextPrintable(private val doc: TicketDoc) : Printable {
        override fun print(g: Graphics, pf: PageFormat, pageIndex: Int): Int {
            val lineHeight = 12
            val linesPerPage = ((pf.imageableHeight - 20) / lineHeight).toInt()
            val start = pageIndex * linesPerPage
            // The printing system keeps requesting higher page indexes until NO_SUCH_PAGE is
            // returned, and an empty line list yields no pages.
            if (start >= doc.lines.size) return Printable.NO_SUCH_PAGE

            g.translate(pf.imageableX.toInt(), pf.imageableY.toInt())
            var y = 14
            doc.lines.subList(start, minOf(start + linesPerPage, doc.lines.size)).forEach { l ->
                g.font = Font(Font.MONOSPACED, if (l.bold) Font.BOLD else Font.PLAIN, if (l.big) 12 else 9)
                val x = if (l.center) {
                    val w = g.fontMetrics.stringWidth(l.text)
                    ((pf.imageableWidth - w) / 2).toInt().coerceAtLeast(0)
                } else 0
                g.drawString(l.text, x, y)
                y += lineHeight
            }
            return Printable.PAGE_EXISTS
        }
    }
}
