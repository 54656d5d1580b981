package com.selrenor.pos.ui.productos

/**
 * Una opción del selector de IVA. `wire` es el código que viaja por la API;
 * `label` es lo que ve el usuario.
 */
private data class IvaOption(val wire: String, val label: String) {
    // Se muestra la etiqueta.
    override fun toString(): String = label
}
