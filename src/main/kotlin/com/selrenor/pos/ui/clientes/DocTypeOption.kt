package com.selrenor.pos.ui.clientes

/**
 * One choice of the customer document-type selector: [value] is the type stored and sent
 * ("none", "ruc", "ci"); [label] is the translated text the selector shows.
 */
internal data class DocTypeOption(val value: String, val label: String)
