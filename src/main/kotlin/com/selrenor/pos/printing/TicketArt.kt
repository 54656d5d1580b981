package com.selrenor.pos.printing

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.Color
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * Shared, renderer-agnostic ticket artwork: the logo (a resource) and
 * the QR code (rendered in memory). The renderers pull from here so
 * they carry the same graphic.
 */
object TicketArt {

    /** The logo as a print-ready image, loaded lazily once; null if missing or unreadable. */
    val logo: BufferedImage? by lazy {
        runCatching {
            TicketArt::class.java.getResourceAsStream("/icons/logo-print.png")
                ?.use { ImageIO.read(it) }
        }.getOrNull()
    }

    /**
     * Renders [content] as a square QR code of [pixels] px. ZXing returns
     * a bit matrix; we paint it as black modules on white.
     */
    fun qr(content: String, pixels: Int): BufferedImage {
        val hints = mapOf<EncodeHintType, Any>(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,           // quiet zone
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // The requested size is a minimum; the matrix can come out larger when the content needs
        // more modules, so the image takes its size from the matrix.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, pixels, pixels, hints)
        val img = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Set modules are painted black and the rest white, quiet zone included.
                img.setRGB(x, y, if (matrix.get(x, y)) Color.BLACK.rgb else Color.WHITE.rgb)
            }
        }
        return img
    }

    /**
     * Scales [source] to [width] px wide on a white field, keeping its
     * aspect ratio. Returns a new image; never alters the source.
     */
    fun scaledToWidth(source: BufferedImage, width: Int): BufferedImage {
        if (source.width == width) return source
        // The height keeps the aspect ratio; for example, 600x200 scaled to 384 becomes 384x128,
        // and it never drops below 1 px.
        val height = (source.height.toDouble() / source.width * width).toInt().coerceAtLeast(1)
        val out = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        // The white fill keeps transparent pixels in the source from printing as black in the RGB
        // result.
        g.color = Color.WHITE
        g.fillRect(0, 0, width, height)
        g.drawImage(source, 0, 0, width, height, null)
        g.dispose()
        return out
    }

    /**
     * Target raster width in dots for a given paper: up to 58mm → 384,
     * wider → 576.
     */
    fun dotsFor(paperWidthMm: Int): Int = if (paperWidthMm <= 58) 384 else 576
}
