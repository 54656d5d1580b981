/*
 * Writes a ticket as a monospaced PDF under the data folder's prints directory and can open the
 * result in the desktop viewer. The page is either A4 or a narrow page whose height grows with the
 * line count, so a receipt fits on one tall page.
 */
package com.selrenor.pos.printing

import com.selrenor.pos.config.AppPaths
import com.lowagie.text.Document
import com.lowagie.text.FontFactory
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.PdfWriter
import java.awt.Desktop
import java.nio.file.Files
import java.nio.file.Path

/** Renders a [TicketDoc] to a PDF file in the data folder and opens it. */
object PdfRenderer {

    fun render(doc: TicketDoc, paperWidthMm: Int): Path {
        val dir = AppPaths.dataDir.resolve("prints")
        Files.createDirectories(dir)
        // Characters outside letters, digits, space, underscore and hyphen become underscores, and
        // a millisecond stamp is added, so "Tax Invoice #5" gives "Tax Invoice _5-<millis>.pdf".
        val name = doc.title.replace(Regex("[^A-Za-z0-9 _-]"), "_") + "-" + System.currentTimeMillis() + ".pdf"
        val file = dir.resolve(name)

        // This converts millimetres to points, so 80 mm gives 80 * 72 / 25.4 ≈ 226.8 pt.
        val widthPt = paperWidthMm * 72f / 25.4f
        val lineHeightPt = 11f
        // There are six spare rows plus 40 pt for margins, so 30 lines give (30 + 6) * 11 + 40 =
        // 436 pt.
        val heightPt = (doc.lines.size + 6) * lineHeightPt + 40f

        // Widths of 200 mm and more use an A4 page; narrower widths use a roll-sized page.
        val pageSize = if (paperWidthMm >= 200) PageSize.A4 else Rectangle(widthPt, heightPt)

        val document = Document(pageSize, 12f, 12f, 14f, 14f)
        Files.newOutputStream(file).use { fos ->
            PdfWriter.getInstance(document, fos)
            document.open()
            for (line in doc.lines) {
                val size = if (line.big) 11f else 8f
                val font = FontFactory.getFont(
                    FontFactory.COURIER + (if (line.bold) "-Bold" else ""), size,
                )
                // An empty line becomes a single space so that it still occupies a row.
                val p = Paragraph(if (line.text.isEmpty()) " " else line.text, font)
                p.leading = lineHeightPt
                p.alignment = if (line.center) Paragraph.ALIGN_CENTER else Paragraph.ALIGN_LEFT
                document.add(p)
            }
            document.close()
        }
        return file
    }

    fun open(file: Path) {
        // Any failure to launch a viewer is swallowed; the file stays saved either way.
        runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(file.toFile()) }
    }
}
