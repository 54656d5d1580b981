package com.selrenor.pos.update

/** A newer release and the URL its installer is downloaded from. */
data class AvailableUpdate(val manifest: UpdateManifest, val downloadUrl: String)
