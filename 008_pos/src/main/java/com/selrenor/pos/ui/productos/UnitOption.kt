package com.selrenor.pos.ui.productos

/**
 * Una opción del selector de unidad de medida. `value` es el valor
 * guardado; `label` es lo que ve el usuario.
 */
private data class UnitOption(val value: String, val label: String) {
    // Se muestra la etiqueta.
    override fun toString(): String = label
}
