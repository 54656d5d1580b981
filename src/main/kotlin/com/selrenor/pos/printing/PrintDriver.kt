/*
 * Names the three routes a document can take to a printer.
 */
package com.selrenor.pos.printing

enum class PrintDriver { ESCPOS, SYSTEM, PDF }
