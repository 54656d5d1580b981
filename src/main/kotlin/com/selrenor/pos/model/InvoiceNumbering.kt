package com.selrenor.pos.model

import com.selrenor.pos.cache.ConfigStore

/**
 * Local allocator for document numbers. A number handed out by [allocate] is
 * never handed out again on the same point of sale.
 *
 * Entry point: [allocate]. The readable result comes from
 * [SaleMath.formatInvoiceNumber].
 *
 * All state is kept in [ConfigStore].
 */
internal object InvoiceNumbering {
    private const val POINT_CODE = "invoicePointCode"
    private const val NEXT_NUMBER = "invoiceNextNumber"
    private const val HIGHEST_ISSUED = "invoiceHighestIssued"

    private val lock = Any()

    /** Point of sale this printer represents. Defaults to 1. */
    var pointCode: Int
        get() = ConfigStore.get(POINT_CODE)?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        set(value) {
            require(value > 0) { "punto de expedición must be positive" }
            ConfigStore.set(POINT_CODE, value.toString())
        }

    /** Next number to allocate. Defaults to 1. Only numbers passing [rejectionReason] are accepted. */
    var nextNumber: Long
        get() = ConfigStore.get(NEXT_NUMBER)?.toLongOrNull()?.takeIf { it > 0 } ?: 1
        set(candidate) {
            // Validation and store share the lock with allocate, so a number cannot be issued
            // between the check and the write.
            synchronized(lock) {
                rejectionReason(candidate)?.let { throw IllegalArgumentException(it) }
                storeNextNumber(candidate)
            }
        }

    private fun storeNextNumber(value: Long) {
        ConfigStore.set(NEXT_NUMBER, value.toString())
    }

    /** Highest number this client handed out on the current point of sale. */
    val highestIssued: Long
        get() = ConfigStore.get(HIGHEST_ISSUED)?.toLongOrNull() ?: 0

    /**
     * Why [candidate] cannot become the next number, or null if it can. A
     * number already issued on this point cannot be reused.
     */
    fun rejectionReason(candidate: Long): String? = when {
        candidate <= 0L -> "must be greater than zero"
        // Example: with highestIssued 57, setting 57 is rejected and 58 is accepted.
        candidate <= highestIssued -> "must be greater than $highestIssued, already issued on this point"
        else -> null
    }

    /**
     * Hands out `max(next, highestIssued + 1)` for this point of sale, formatted
     * by [SaleMath.formatInvoiceNumber], so nothing at or below a previously
     * issued number repeats. [highestIssued] records the allocated number and
     * [nextNumber] becomes the allocated number + 1.
     *
     * @param establishmentCode establishment part of the formatted number.
     */
    fun allocate(establishmentCode: String): String {
        synchronized(lock) {
            // The max guards against a stored nextNumber that lags behind. Example: next 40,
            // highestIssued 57 gives 58.
            val number = maxOf(nextNumber, highestIssued + 1)
            val issued = SaleMath.formatInvoiceNumber(establishmentCode, pointCode, number)
            // Highest is recorded before next moves, and both stay under the lock so two callers
            // never receive the same number.
            ConfigStore.set(HIGHEST_ISSUED, number.toString())
            storeNextNumber(number + 1)
            return issued
        }
    }

    /**
     * Re-anchors the allocator after a registered document is seen, keeping
     * this point's numbering ahead of it.
     *
     * Documents from other points are ignored: their sequence numbers live in
     * a different space and must not advance this one.
     */
    fun observeRegistered(invoiceNumber: String) {
        // Numbers that do not parse are ignored rather than treated as an error.
        val point = SaleMath.pointCodeOf(invoiceNumber) ?: return
        if (point != pointCode) return
        val sequence = SaleMath.invoiceSequenceOf(invoiceNumber) ?: return
        // Read-modify-write on two keys, so it runs under the lock.
        synchronized(lock) {
            // Both writes only move values forward; an older document never lowers highestIssued
            // or nextNumber.
            if (sequence > highestIssued) ConfigStore.set(HIGHEST_ISSUED, sequence.toString())
            // Example: with sequence 90 and nextNumber 85, next becomes 91; with nextNumber 95 it
            // stays.
            if (nextNumber <= sequence) storeNextNumber(sequence + 1)
        }
    }
}
