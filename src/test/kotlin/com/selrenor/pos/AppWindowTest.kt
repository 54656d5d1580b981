/*
 * Starts the whole program on an emptied cache and checks two things in order: the first screen is
 * the login, and an invoice goes through whichever driver the saved simple-invoice binding names.
 * The same invoice is printed twice, first bound to the PDF driver, then to ESC/POS with a printer
 * name no system has.
 */
package com.selrenor.pos

import com.selrenor.pos.TestData.fx
import com.selrenor.pos.TestData.startApp
import com.selrenor.pos.TestData.texts
import com.selrenor.pos.TestData.waitFor
import com.selrenor.pos.api.CompanyDto
import com.selrenor.pos.cache.Db
import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.LocalSale
import com.selrenor.pos.model.LocalSaleLine
import com.selrenor.pos.model.LocalSalePayment
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.printing.PrintDriver
import com.selrenor.pos.printing.PrintService
import com.selrenor.pos.printing.PrintType
import com.selrenor.pos.printing.PrinterBinding
import com.selrenor.pos.sales.LocalInvoice
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/**
 * The program's window (needs a display: CI runs Xvfb): a fresh data folder boots to the login
 * screen, and a saved printer binding sends the invoice to its driver.
 */
class AppWindowTest {
    @Test
    fun `a fresh start shows the login, and each bound driver gets the invoice`() {
        // The open connection is reset and the database file removed, so boot finds a data folder
        // with no cache and has to show the login.
        Db.reset()
        Files.deleteIfExists(AppPaths.databaseFile)
        val app = startApp()
        waitFor("login screen") { fx { I.get("login.submit") in texts(app.scene.root) } }

        val invoice = LocalInvoice.build(
            LocalSale(listOf(LocalSaleLine(1, "GOR-001", "Gorra", null, null, "unit", 100, 60_000_00, SaleMath.IVA_10)),
                listOf(LocalSalePayment("cash", "PYG", 60_000_00, SaleMath.RATE_SCALE)), "cash"),
            "001-001-0000007", CompanyDto("Tienda", "80012345-6", "12345678"), "Casa central", null, null)
        val prints = AppPaths.dataDir.resolve("prints")
        // PDFs already in the prints folder are counted first, so a file left by an earlier run
        // cannot satisfy the wait below.
        val before = if (Files.exists(prints)) Files.list(prints).use { it.count() } else 0L

        PrinterBinding.save(PrintType.SIMPLE_INVOICE, PrinterBinding("PDF", PrintDriver.PDF, 80))
        fx { PrintService.printInvoice(app, invoice) }
        waitFor("the PDF") { Files.exists(prints) && Files.list(prints).use { it.count() } > before }
        // The PDF driver's toast comes once the viewer was asked to open it; the next toast replaces it.
        val saved = Files.list(prints).use { s -> s.max(compareBy { Files.getLastModifiedTime(it) }).get() }
        waitFor("the PDF driver's toast") { fx { I.get("print.pdf.saved", saved.fileName.toString()) in texts(app.scene.root) } }

        // No installed printer has this name, so the ESC/POS driver is expected to fail and show a
        // message that names it.
        PrinterBinding.save(PrintType.SIMPLE_INVOICE, PrinterBinding("No such printer", PrintDriver.ESCPOS, 58))
        fx { PrintService.printInvoice(app, invoice) }
        waitFor("the ESC/POS driver's refusal") { fx { texts(app.scene.root).any { "No such printer" in it } } }
        // A binding exists for this type, so the user must see the driver's refusal and not the
        // missing-binding text.
        assertTrue(fx { texts(app.scene.root).none { I.get("print.notconfigured") == it } })
        fx { app.stop() }
    }
}
