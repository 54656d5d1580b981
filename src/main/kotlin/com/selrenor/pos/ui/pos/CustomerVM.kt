package com.selrenor.pos.ui.pos

/** Enriched customer `{id, name, doc, docRaw, creditEnabled}`. */
data class CustomerVM(
    val id: Int,
    val name: String,
    val doc: String,
    val docRaw: String?,
    val creditEnabled: Boolean = false,
)
