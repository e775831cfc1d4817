package app.dorvavio.protocol

import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.math.abs

/**
 * Per-frame signing of the control frames (hello/offer/answer/candidate), so signaling can't be
 * forged in transit. Canonical bytes = domain ∥ room ∥ type ∥ from ∥ to ∥ at ∥ type-specific fields.
 * Length-prefixed fields (no concatenation ambiguity); big-endian uint32.
 *
 * A frame is signed by stamping `at` + `sig` and verified against the embedded `from` key.
 * The replay guard rejects a handshake frame older than the newest seen from the same sender.
 */
object SignalFrame {
    const val DOMAIN = "dorvavio-signal-v1"
    const val MAX_SKEW_MILLIS = 10 * 60 * 1000L // ±10 min

    /** Stamp `at` + `sig` over the canonical form; returns the signed frame. */
    fun sign(frame: JsonObject, room: String, identity: Identity, at: Long = System.currentTimeMillis()): JsonObject {
        // The new `at` replaces any existing one and goes in before signing, because `at` is part
        // of the canonical bytes.
        val stamped = JsonObject(frame + ("at" to JsonPrimitive(at)))
        // If the type is unknown or a required field is missing, the frame leaves stamped but with
        // no `sig`, so verify rejects it as UNSIGNED.
        val bytes = signingBytes(stamped, room) ?: return stamped
        return JsonObject(stamped + ("sig" to JsonPrimitive(Hex.encode(identity.sign(bytes)))))
    }

    enum class Rejection(val wire: String) {
        UNSIGNED("unsigned"),
        BAD_SIGNATURE("badSignature"),
        HELLO_PUBKEY_MISMATCH("helloPubkeyMismatch"),
        STALE("stale"),
        REPLAYED("replayed"),
    }

    /** Returns null if valid, else the rejection. Checks signature, hello binding, freshness. */
    fun verify(frame: JsonObject, room: String, now: Long = System.currentTimeMillis()): Rejection? {
        val from = str(frame, "from"); val at = long(frame, "at"); val sigHex = str(frame, "sig")
        if (from == null || at == null || sigHex == null) return Rejection.UNSIGNED
        val sig = Hex.decode(sigHex) ?: return Rejection.BAD_SIGNATURE
        // The bytes are rebuilt from the frame as received, so any change to a signed field makes
        // the signature check fail.
        val bytes = signingBytes(frame, room) ?: return Rejection.BAD_SIGNATURE
        if (!Identity.verify(sig, bytes, from)) return Rejection.BAD_SIGNATURE
        // This runs after the signature check, so the hello's pubkey is compared with a key that
        // has just proven it signed the frame.
        if (str(frame, "type") == "hello" && str(frame, "pubkey") != from) return Rejection.HELLO_PUBKEY_MISMATCH
        // The window is symmetric: a frame stamped more than 600000 ms in the future is stale too.
        if (abs(now - at) > MAX_SKEW_MILLIS) return Rejection.STALE
        return null
    }

    /** Canonical signing input, or null if the frame lacks a required field or has an unknown type. */
    fun signingBytes(frame: JsonObject, room: String): ByteArray? {
        val type = str(frame, "type") ?: return null
        val from = str(frame, "from") ?: return null
        val at = long(frame, "at") ?: return null
        val specific: List<String> = when (type) {
            "hello" -> listOf(str(frame, "pubkey") ?: return null, str(frame, "nonce") ?: return null)
            "offer", "answer" -> listOf(str(frame, "sdp") ?: return null)
            "candidate" -> listOf(
                str(frame, "sdp") ?: return null,
                (long(frame, "mLineIndex") ?: return null).toString(),
                str(frame, "mid") ?: "0",
            )
            else -> return null // unknown types are never signed
        }
        val out = ByteArrayOutputStream()
        // Each field: big-endian uint32 byte length, then the UTF-8 bytes.
        fun put(s: String) {
            val b = s.toByteArray(Charsets.UTF_8)
            val n = b.size
            // For example, the 15-byte DOMAIN gets the prefix 00 00 00 0F. Each toByte keeps only
            // the low 8 bits of its shift.
            out.write(byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
            out.write(b)
        }
        // Signer and verifier must build this list in the same order. A missing `to` is encoded as
        // an empty field.
        listOf(DOMAIN, room, type, from, str(frame, "to") ?: "", at.toString())
            .plus(specific)
            .forEach(::put)
        return out.toByteArray()
    }

    private fun str(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * A quoted number is refused here, so "5" never counts as 5.
     */
    private fun long(o: JsonObject, k: String): Long? = (o[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    /**
     * Tracks the newest signed `at` per (type, from) for handshake frames (hello/offer/answer);
     * rejects a handshake frame older than the newest seen. candidate/unknown pass through.
     */
    class ReplayGuard {
        private val newest = mutableMapOf<String, Long>()
        fun accept(type: String, from: String, at: Long): Boolean {
            if (type !in setOf("hello", "offer", "answer")) return true
            val key = "$type|$from"
            val prev = newest[key]
            // An equal `at` is accepted, so the same handshake frame can be received more than
            // once without rejection.
            if (prev != null && at < prev) return false
            newest[key] = at
            return true
        }
    }
}
