/*
 * One closure line: a label with expected, counted and difference as text.
 */
package com.selrenor.pos.ui.caja

internal data class ClosureRow(
    val label: String,
    val expected: String,
    val counted: String,
    val diff: String,
)
