package com.selrenor.pos.printing

/** Renderable ticket: [logo] prints TicketArt's logo above the lines, [qr] a QR code below them. */
data class TicketDoc(val title: String, val lines: List<TLine>, val logo: Boolean = false, val qr: String? = null)
