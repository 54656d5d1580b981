package com.selrenor.pos.ui.productos

/**
 * One option of the IVA selector. `wire` is the code sent over the API;
 * `label` is what the user sees.
 */
private data class IvaOption(val wire: String, val label: String) {
    // The label is shown.
    override fun toString(): String = label
}
