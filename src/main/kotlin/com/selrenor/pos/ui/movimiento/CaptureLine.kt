package com.selrenor.pos.ui.movimiento

/** Línea de captura: variante + cantidad. */
data class CaptureLine(val sv: ScanVariant, var qty: Int, var checked: Boolean = false)
