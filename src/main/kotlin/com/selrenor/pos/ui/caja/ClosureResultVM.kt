/*
 * Bundles closure rows with a text total difference and balanced flag.
 */
package com.selrenor.pos.ui.caja

internal data class ClosureResultVM(
    val rows: List<ClosureRow>,
    val totalDiff: String,
    val balanced: Boolean,
    val countedCash: Map<String, String>,
)
