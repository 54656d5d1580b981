package com.selrenor.pos.printing

/** The three document types that can each be bound to a printer. */
enum class PrintType(val configKey: String) {
    /**
     * Each configKey names the setting that stores the printer binding for this document type.
     */
    SIMPLE_INVOICE("printer.simpleInvoice"),

    FULL_INVOICE("printer.fullInvoice"),

    MOVEMENT("printer.movement"),
}
