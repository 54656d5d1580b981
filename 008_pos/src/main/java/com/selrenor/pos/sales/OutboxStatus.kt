/*
 * Lists the three send states that an outbox sale can be in.
 */
package com.selrenor.pos.sales

enum class OutboxStatus {
    PENDING,

    SENT,

    REJECTED,
}
