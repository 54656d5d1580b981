/*
 * Pairs a label with a branch id that may be null.
 */
package com.selrenor.pos.ui.movimiento

/** Counterparty option. */
data class CounterpartyOption(val branchId: Int?, val label: String) {
    /**
     * The text form is just the label, without the id.
     */
    override fun toString(): String = label
}
