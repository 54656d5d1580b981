package com.selrenor.pos.ui.productos

/**
 * One option of the unit-of-measure selector. `value` is the stored
 * value; `label` is what the user sees.
 */
private data class UnitOption(val value: String, val label: String) {
    // The label is shown.
    override fun toString(): String = label
}
