package com.selrenor.pos.sales

import com.selrenor.pos.api.CompanyDto
import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.SaleRequest
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.cache.SalePayload
import com.selrenor.pos.diag.Log
import com.selrenor.pos.model.InvoiceNumbering
import com.selrenor.pos.model.LocalSale
import kotlinx.serialization.json.Json

/**
 * The checkout decision, made with data already on the device.
 *
 * It validates the sale and, if the sale is legal, builds the invoice from data already on the device
 * (cached company, branch name, invoice counter), records the whole thing in the outbox, and reports Ready.
 *
 * The outbox entry (entity "sale", with the whole [SalePayload] JSON) is what keeps the sale once it
 * has been accepted locally.
 */
object Checkout {

    /**
     * Null fields are left out of the encoded payload instead of being written as null. Unknown
     * keys are ignored only when decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    sealed interface Result {
        /** Sale accepted locally. [invoice] is the invoice built on the device. */
        data class Ready(val invoice: InvoicePreviewDto) : Result

        /** The sale was not recorded. [messageKey] is a resource key for the screen:
         *  `pos.venta.error` or `pos.venta.sin.empresa`. */
        data class Refused(val messageKey: String) : Result
    }

    /**
     * Decide a sale with the data already on the device.
     *
     * Order:
     *   1. [LocalSale.validate] — can this cart exist at all?
     *   2. Need cached company data; without it the sale is refused.
     *   3. Number the sale, build the invoice and enqueue the outbox write. A failure while recording
     *      -> Refused.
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
        // 1. A cart that can never be a sale is refused right here. Nothing was numbered or queued.
        sale.validate()?.let { reason ->
            Log.warn("sales", "confirmSale refused locally: $reason")
            // Uses the same key as a recording failure, so the screen shows one message for both
            // cases.
            return Result.Refused(KEY_LOCAL_SALE_ERROR)
        }

        // 2. Fiscal identity must already exist on-device.
        if (company == null) {
            Log.error("sales", "confirmSale blocked: no cached company data")
            return Result.Refused(KEY_SIN_EMPRESA)
        }

        // 3. Numbering and the local invoice come first. If recording fails afterwards, the number
        //    stays allocated and is not reused.
        val number = InvoiceNumbering.allocate(establishmentCode)
        val invoice = LocalInvoice.build(sale, number, company, branchName, customerName, customerDoc)
        // The queued request carries the same number as the local invoice, so both sides of the
        // payload agree.
        val numberedRequest = request.copy(invoiceNumber = number)
        return try {
            // The whole SalePayload (numbered request + locally-built invoice + change) goes to the outbox.
            val payload = SalePayload(
                request = numberedRequest,
                invoice = invoice,
                changePygMinor = sale.changeMinor,
            )
            // The client UUID serves as both the local id and the client id of this outbox entry.
            Outbox.enqueue(
                entityName = "sale", entityId = clientUuid, localUuid = clientUuid, action = "create",
                payloadJson = json.encodeToString(SalePayload.serializer(), payload)
            )

            // Ready is reported only after enqueue returns, so every Ready sale has an outbox
            // entry.
            Result.Ready(invoice)
        } catch (e: Exception) {
            // Any exception from building, encoding or enqueueing the payload ends here. Nothing
            // is rethrown.
            Log.error("sales", "could not record the sale locally", e)
            Result.Refused(KEY_LOCAL_SALE_ERROR)
        }
    }

    private const val KEY_SIN_EMPRESA = "pos.venta.sin.empresa"
    private const val KEY_LOCAL_SALE_ERROR = "pos.venta.error"
}
