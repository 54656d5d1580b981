package com.selrenor.pos.printing

/** Ticket renderizable. */
data class TicketDoc(val title: String, val lines: List<TLine>)
