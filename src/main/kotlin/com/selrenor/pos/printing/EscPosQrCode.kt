package com.selrenor.pos.printing

import com.github.anastaciocintra.escpos.EscPosConst.Justification
import com.github.anastaciocintra.escpos.barcode.BarCodeWrapperInterface
import java.io.ByteArrayOutputStream

/**
 * Native ESC/POS QR writer (GS ( k). Error correction defaults to level 'M' (0x31).
 */
class EscPosQrCode(
    private val size: Int = 5,
    private val errorCorrection: Int = 0x31,
) : BarCodeWrapperInterface<EscPosQrCode> {

    /**
     * Stays left-aligned until setJustification is called, and it is written before the QR
     * commands.
     */
    private var justification: Justification = Justification.Left_Default

    override fun setJustification(justification: Justification): EscPosQrCode {
        this.justification = justification
        return this
    }

    override fun getBytes(data: String): ByteArray {
        // The payload is encoded as UTF-8 bytes, so the length sent to the printer counts bytes,
        // not characters.
        val payload = data.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        // justification, then the GS ( k function commands
        out.writeBytes(byteArrayOf(ESC, 'a'.code.toByte(), justification.value.toByte()))
        out.writeBytes(gs(SELECT_MODEL, MODEL_2, 0x00)) // model 2
        out.writeBytes(gs(MODULE_SIZE, size))
        out.writeBytes(gs(ERROR_CORRECTION, errorCorrection))
        // Storing the data and printing it are separate commands; this store must come before the
        // print command below.
        out.writeBytes(gs(STORE_DATA, STORE_M, extra = payload)) // pL/pH count the payload too
        out.writeBytes(gs(PRINT_SYMBOL, STORE_M)) // print the stored symbol
        return out.toByteArray()
    }

    /** GS ( k: pL pH cn fn followed by the parameters and any extra data. */
    private fun gs(fn: Int, vararg params: Int, extra: ByteArray = byteArrayOf()): ByteArray {
        // The two length bytes are little-endian and cover cn, fn, params and extra; a 10-byte
        // payload stored with one param gives 13, so pL=13, pH=0. Lengths above 65535 wrap
        // silently.
        val length = 2 + params.size + extra.size // cn, fn and all following bytes
        return byteArrayOf(
            GS, '('.code.toByte(), 'k'.code.toByte(),
            (length and 0xFF).toByte(), ((length shr 8) and 0xFF).toByte(),
            CN, fn.toByte(),
        ) + params.map { it.toByte() }.toByteArray() + extra
    }

    private companion object {
        const val ESC: Byte = 0x1B
        const val GS: Byte = 0x1D
        const val CN: Byte = 0x31 // QR code function class
        const val SELECT_MODEL = 0x41
        const val MODULE_SIZE = 0x43
        const val ERROR_CORRECTION = 0x45
        const val STORE_DATA = 0x50
        const val PRINT_SYMBOL = 0x51
        const val MODEL_2 = 0x32
        const val STORE_M = 0x30
    }
}
