package com.selrenor.pos.printing

import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.diag.Log
import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.FontFactory
import com.lowagie.text.Image
import com.lowagie.text.PageSize
import com.lowagie.text.Paragraph
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.PdfWriter
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * PDF receipts via openpdf. The ticket is drawn as leaded Courier lines whose
 * font size fits the column budget from TicketLayout.
 */
object PdfRenderer {

    private const val LOGO_PT = 48f
    private const val QR_PT = 72f
    private const val MARGIN = 12f

    /** Width of one Courier glyph as a fraction of the font size. */
    private const val COURIER_ADVANCE = 0.6f

    fun render(doc: TicketDoc, paperWidthMm: Int): Path {
        val dir = AppPaths.dataDir.resolve("prints")
        Files.createDirectories(dir)
        // Any character other than letters, digits, space, underscore and hyphen becomes an
        // underscore, so the title is safe to use as a file name.
        val safe = doc.title.replace(Regex("[^A-Za-z0-9 _-]"), "_")
        // The millisecond suffix keeps repeated prints of the same title from overwriting each
        // other.
        val file = dir.resolve("$safe-${System.currentTimeMillis()}.pdf")

        // paper 200mm and wider prints as A4, narrower paper gets a page of its own width
        val width = paperWidthMm * 72f / 25.4f
        val cols = TicketLayout.columns(paperWidthMm)
        val usable = width - 2 * MARGIN
        // fit the font to the column budget plus one spare column
        val size = (usable / ((cols + 1) * COURIER_ADVANCE)).coerceIn(5f, 10f)
        val lead = size * 1.4f
        // Six spare rows, plus 40 pt and the image heights, give headroom so the ticket fits on
        // one page.
        val rows = doc.lines.size + 6
        val art = (if (doc.logo) LOGO_PT + 8f else 0f) + (if (doc.qr != null) QR_PT + 8f else 0f)
        val height = rows * lead + 40f + art

        // A4 ignores the computed height, so long tickets can run over several pages.
        val pageSize = if (paperWidthMm >= 200) PageSize.A4 else Rectangle(width, height)
        val document = Document(pageSize, MARGIN, MARGIN, MARGIN + 2f, MARGIN + 2f)
        Files.newOutputStream(file).use { out ->
            PdfWriter.getInstance(document, out)
            document.open()
            // logo above the text lines, matching the thermal ticket layout
            if (doc.logo) addImage(document, TicketArt.logo, LOGO_PT)
            for (line in doc.lines) {
                val heightScale = if (line.big) 2f else 1f
                val font = FontFactory.getFont(
                    FontFactory.COURIER + (if (line.bold) "-Bold" else ""),
                    size * heightScale,
                )
                // An empty paragraph adds no height, so a single space keeps blank lines in the
                // output.
                val p = Paragraph(line.text.ifEmpty { " " }, font)
                // Leading scales with big lines, matching the 1.4 factor used for the height
                // estimate.
                p.leading = size * heightScale * 1.4f
                p.alignment = if (line.center) Element.ALIGN_CENTER else Element.ALIGN_LEFT
                document.add(p)
            }
            doc.qr?.let { content ->
                runCatching { addImage(document, TicketArt.qr(content, 256), QR_PT) }
                    .onFailure { Log.error("printing", "pdf qr encode failed", it) }
            }
            document.close()
        }
        return file
    }

    private fun addImage(document: Document, image: java.awt.image.BufferedImage?, sizePt: Float) {
        // A null image, such as a missing logo, is skipped without logging.
        image ?: return
        runCatching {
            val png = ByteArrayOutputStream()
            javax.imageio.ImageIO.write(image, "png", png)
            val img: Image = Image.getInstance(png.toByteArray())
            img.scaleToFit(sizePt, sizePt)
            img.alignment = Element.ALIGN_CENTER
            document.add(img)
        }.onFailure { Log.error("printing", "pdf image embed failed", it) }
    }

    /**
     * Failures and unsupported desktops are ignored silently.
     */
    fun open(file: Path) {
        runCatching {
            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().open(file.toFile())
            }
        }
    }
}
