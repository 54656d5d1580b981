/*
 * Turns a PIN into a salted Argon2id digest string and checks PINs against such a string. hash
 * draws a fresh random salt and calls derive, then joins salt and digest as Base64 around a colon;
 * verify splits that string, derives again with the stored salt and compares the results in
 * constant time.
 */
package com.selrenor.pos.session

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Local PIN digest: Argon2id via BouncyCastle, with a random per-hash salt.
 * Encoded `saltB64:digestB64`.
 */
object LocalPin {
    private const val ITERATIONS = 3
    /**
     * Memory cost is in kibibytes: 64 * 1024 = 65536 KB, so each derivation uses 64 MiB.
     */
    private const val MEMORY_KB = 64 * 1024
    private const val PARALLELISM = 1
    private const val HASH_LEN = 32
    private const val SALT_LEN = 16
    private val random = SecureRandom()

    fun hash(pin: String): String {
        val salt = ByteArray(SALT_LEN).also { random.nextBytes(it) }
        val digest = derive(pin, salt)
        val enc = Base64.getEncoder()
        return enc.encodeToString(salt) + ":" + enc.encodeToString(digest)
    }

    fun verify(stored: String, pin: String): Boolean {
        val parts = stored.split(":")
        // Extra or missing colons give a part count other than two, so the string is rejected.
        if (parts.size != 2) return false
        val dec = Base64.getDecoder()
        // Malformed Base64 throws inside runCatching, which turns it into a false result.
        val salt = runCatching { dec.decode(parts[0]) }.getOrNull() ?: return false
        val expected = runCatching { dec.decode(parts[1]) }.getOrNull() ?: return false
        return MessageDigest.isEqual(expected, derive(pin, salt))
    }

    private fun derive(pin: String, salt: ByteArray): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(ITERATIONS)
            .withMemoryAsKB(MEMORY_KB)
            .withParallelism(PARALLELISM)
            .withSalt(salt)
            .build()
        val gen = Argon2BytesGenerator().also { it.init(params) }
        val out = ByteArray(HASH_LEN)
        gen.generateBytes(pin.toByteArray(Charsets.UTF_8), out)
        return out
    }
}
