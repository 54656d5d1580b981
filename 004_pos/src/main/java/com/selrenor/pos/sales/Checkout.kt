package com.selrenor.pos.sales

import com.selrenor.pos.api.CompanyDto
import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.SaleRequest
import com.selrenor.pos.diag.Log
import com.selrenor.pos.model.InvoiceNumbering
import com.selrenor.pos.model.LocalSale

/**
 * The UI-free part of confirming a sale.
 *
 * [prepare] does, on the calling thread:
 *  1. the local validation ([LocalSale.validate]);
 *  2. the cached company data requirement — no company data, no sale;
 *  3. invoice number allocation + the customer-facing invoice built from the
 *     same LocalSale, with the allocated number assigned to the request;
 *  4. [SalesOutbox.record] — the durable record that [SalePusher] later sends.
 */
object Checkout {
    /**
     * Outcome of [prepare]. [Ready] carries the invoice to show the customer.
     */
    sealed interface Result {
        data class Ready(val invoice: InvoicePreviewDto) : Result

        /** Refused; [messageKey] is the UI string to surface. */
        data class Refused(val messageKey: String) : Result
    }

    /**
     * Validates, allocates and outboxes. The freshly allocated invoice number
     * is assigned to [request] here, so the outbox row and the invoice agree.
     */
    fun prepare(
        sale: LocalSale,
        request: SaleRequest,
        clientUuid: String,
        company: CompanyDto?,
        establishmentCode: String,
        branchName: String,
        customerName: String?,
        customerDoc: String?,
    ): Result {
        // Validation runs first, so an invalid sale never reaches the company check or number
        // allocation.
        sale.validate()?.let { reason ->
            Log.warn("sales", "confirmSale refused locally: $reason")
            return Result.Refused("pos.venta.error")
        }
        // No cached company data: the invoice can't be built, so the sale
        // isn't outboxed at all.
        if (company == null) {
            Log.error("sales", "confirmSale blocked: no cached company data")
            return Result.Refused("pos.venta.sin.empresa")
        }
        // Allocation happens only after both refusal checks, so a refused sale never consumes an
        // invoice number.
        val invoiceNumber = InvoiceNumbering.allocate(establishmentCode)
        val invoice = LocalInvoice.build(
            sale = sale,
            invoiceNumber = invoiceNumber,
            company = company,
            branchName = branchName,
            receiverName = customerName,
            receiverDoc = customerDoc,
        )
        // The number is set on a copy, so the caller's request is left unchanged. The outbox row
        // carries the same number the invoice shows.
        val numberedRequest = request.copy(invoiceNumber = invoiceNumber)
        return try {
            // Ready is returned only after the record succeeds, so every invoice shown to the
            // customer has a durable outbox row behind it.
            SalesOutbox.record(clientUuid, invoiceNumber, numberedRequest, invoice)
            Result.Ready(invoice)
        } catch (e: Exception) {
            // A sale that couldn't be recorded durably is refused.
            Log.error("sales", "could not record the sale locally", e)
            Result.Refused("pos.venta.error")
        }
    }
}
