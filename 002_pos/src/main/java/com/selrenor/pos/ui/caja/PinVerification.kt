package com.selrenor.pos.ui.caja

import com.selrenor.pos.ui.components.PinPad

/** Verifies the entered PIN before the closure sheet is shown. */
internal class PinVerification(
    private val screen: CajaScreen,
    private val pin: String,
    private val currentPad: () -> PinPad?,
) {
    // The pad is a lateinit property on the screen side.
    private fun pad(): PinPad =
        currentPad() ?: throw UninitializedPropertyAccessException("lateinit property pad has not been initialized")

    /**
     * A rejected PIN and a failed call both land on the pad as an error; only a null error opens
     * the closure sheet.
     */
    suspend fun verify() {
        try {
            val error = screen.app.api.verifyPin(pin)
            if (error == null) {
                screen.setMode(CajaScreen.Mode.CIERRE) // PIN valid — show the sheet
            } else pad().error = error
        } catch (e: Exception) {
            // Throws UninitializedPropertyAccessException if the pad does not exist yet, so the
            // failure is not silently lost.
            pad().error = screen.errorText(e)
        }
    }
}
