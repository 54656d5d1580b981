package com.selrenor.pos.printing

import javax.print.PrintServiceLookup

object PrinterRegistry {
    const val PDF_PRINTER = "PDF"

    /** Names of the system printers, with "PDF" at the end. */
    fun availablePrinters(): List<String> {
        // Null flavor and attributes return every installed print service; the list may be empty.
        val services = PrintServiceLookup.lookupPrintServices(null, null)
        return services.map { it.name } + PDF_PRINTER
    }
}
