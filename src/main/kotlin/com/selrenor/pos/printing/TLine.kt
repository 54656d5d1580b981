/*
 * One ticket text line with bold, centered and enlarged rendering flags.
 */
package com.selrenor.pos.printing

data class TLine(
    val text: String,
    val bold: Boolean = false,
    val center: Boolean = false,
    val big: Boolean = false,
)
