/*
 * Lists the send states that each locally queued OutboxSale records in its status.
 */
package com.selrenor.pos.cache

enum class OutboxStatus {
    PENDING,
    SENT,
    FAILED,
}
