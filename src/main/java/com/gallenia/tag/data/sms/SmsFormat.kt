/*
 * Turns game positions and events into short space-separated SMS bodies and parses received bodies
 * back into typed Parsed values; eventId hashes a received message into a stable key so repeats
 * can be spotted. Every encoder writes the game id first, then either a fixed uppercase keyword or
 * two coordinates with six decimals. parse tells the forms apart by token count and by the second
 * token, and uppercases the id, so a lowercase game id comes back uppercase.
 */
package com.gallenia.tag.data.sms

import java.security.MessageDigest
import java.util.Locale

/**
 * Plain-text SMS body codec. Every body starts with the game id
 * (at most 8 characters) followed by space-separated fields.
 */
object SmsFormat {
    sealed interface Parsed { val gameId: String
        data class Location(override val gameId: String, val lat: Double, val lon: Double) : Parsed
        data class Boundary(override val gameId: String, val eventType: String,
                            val lat: Double, val lon: Double) : Parsed
        data class Tag(override val gameId: String, val outcome: String) : Parsed  // out|respawn
        data class Respawn(override val gameId: String) : Parsed
        data class Leave(override val gameId: String) : Parsed
    }

    // ---- encoders (positions) ----

    fun location(gameId: String, lat: Double, lon: Double): String =
        "$gameId ${"%.6f".format(Locale.ROOT, lat)} ${"%.6f".format(Locale.ROOT, lon)}"

    fun boundary(gameId: String, eventType: String, lat: Double, lon: Double): String {
        // Any eventType other than "reentered" is encoded as EXIT, and parse maps EXIT back to
        // "exited", so for example "left" comes back as "exited".
        val kind = if (eventType == "reentered") "ENTER" else "EXIT"
        return "$gameId $kind ${"%.6f".format(Locale.ROOT, lat)} ${"%.6f".format(Locale.ROOT, lon)}"
    }

    // ---- encoders (events) ----

    fun tag(gameId: String, outcome: String): String =
        "$gameId TAG ${if (outcome == "respawn") "RESPAWN" else "OUT"}"

    fun respawn(gameId: String): String = "$gameId RESPAWN"

    fun leave(gameId: String): String = "$gameId LEFT"

    // ---- decoder ----

    fun parse(body: String): Parsed? {
        val tok = body.trim().split(Regex("\\s+"))
        if (tok.isEmpty()) return null
        val gid = tok[0].trim().uppercase(Locale.ROOT)
        // An empty or blank body splits into one empty token, which this check rejects along with
        // ids over 8 characters.
        if (gid.isEmpty() || gid.length > 8) return null
        return when {
            // Checked before the plain location branch; a third token other than OUT or RESPAWN
            // makes the whole parse return null. Example: "g1 tag respawn" gives Tag("G1",
            // "respawn").
            tok.size == 3 && tok[1].uppercase(Locale.ROOT) == "TAG" -> {
                val out = when (tok[2].uppercase(Locale.ROOT)) {
                    "OUT" -> "out"; "RESPAWN" -> "respawn"; else -> return null
                }
                Parsed.Tag(gid, out)
            }
            tok.size == 3 -> {
                // Example: "AB 45,5 -73,25" gives Location("AB", 45.5, -73.25), and a non-numeric
                // token returns null.
                val lat = num(tok[1]) ?: return null
                val lon = num(tok[2]) ?: return null
                Parsed.Location(gid, lat, lon)
            }
            tok.size == 4 && tok[1].uppercase(Locale.ROOT) in setOf("EXIT", "ENTER") -> {
                val lat = num(tok[2]) ?: return null
                val lon = num(tok[3]) ?: return null
                val type = if (tok[1].uppercase(Locale.ROOT) == "ENTER") "reentered" else "exited"
                Parsed.Boundary(gid, type, lat, lon)
            }
            tok.size == 2 && tok[1].uppercase(Locale.ROOT) == "LEFT" -> Parsed.Leave(gid)
            // A two-token RESPAWN is a standalone respawn, while three tokens with TAG RESPAWN is
            // a tag outcome.
            tok.size == 2 && tok[1].uppercase(Locale.ROOT) == "RESPAWN" -> Parsed.Respawn(gid)
            else -> null
        }
    }

    // Accepts a comma as decimal separator.
    private fun num(s: String): Double? = s.replace(',', '.').toDoubleOrNull()

    // ---- idempotency ----

    /** Hex sha256 of "sender|body|timestampMillis". */
    fun eventId(sender: String, body: String, timestampMillis: Long): String =
        sha256Hex("$sender|$body|$timestampMillis")

    private fun sha256Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, negative bytes included,
        // giving 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
