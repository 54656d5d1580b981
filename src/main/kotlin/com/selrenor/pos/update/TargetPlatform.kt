package com.selrenor.pos.update

/** The OS, architecture and installer extension of a platform build. */
data class TargetPlatform(val os: String, val arch: String, val ext: String) {
    /** The installer file name for this platform. */
    val artifactName: String get() = "SelreNor-$os-$arch.$ext"
}
