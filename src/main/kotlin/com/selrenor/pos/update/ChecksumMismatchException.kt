package com.selrenor.pos.update

/** Thrown when a downloaded installer doesn't match its expected checksum. */
class ChecksumMismatchException(val expected: String, val actual: String)
    : Exception("Checksum mismatch: expected $expected, got $actual")
