package com.selrenor.pos.ui.movimiento

/** Capture line: variant + quantity. */
data class CaptureLine(val sv: ScanVariant, var qty: Int, var checked: Boolean = false)
