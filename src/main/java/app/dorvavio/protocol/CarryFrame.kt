package app.dorvavio.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Dorvavio Carry wire protocol. Frames are self-delimiting JSON text messages; the
 * distinguisher is the `carry` field present on hello/have and the `cap`
 * field on a capsule. `parse` returns null when the frame is not a carry
 * frame at all (not JSON, or neither distinguisher present); a `carry`-bearing
 * frame with an unknown `type` is a valid frame (just not handled) and yields
 * [Unknown] as a distinct result.
 */
sealed interface CarryFrame {
    data class Hello(val node: String) : CarryFrame
    data class Have(val ids: List<String>, val done: Boolean) : CarryFrame
    data class Cap(val capsule: Capsule) : CarryFrame

    /** A `carry` frame whose `type` this version doesn't recognize. */
    data object Unknown : CarryFrame

    @Serializable
    private data class HelloJson(val carry: Int = 1, val type: String = "hello", val node: String)

    @Serializable
    private data class HaveJson(val carry: Int = 1, val type: String = "have", val ids: List<String>,
        val done: Boolean)

    companion object {
        fun hello(node: String): String = wireJson.encodeToString(HelloJson(node = node))

        /** Split the full capsule-id set into one [Have] text frame per ≤1000 ids. */
        fun haveFrames(ids: List<String>): List<String> {
            // An empty id set still yields one frame with no ids and done=true, so the peer always
            // sees the end of the list.
            val chunks = ids.chunked(1000).ifEmpty { listOf(emptyList()) }
            // Only the last chunk carries done=true; 2500 ids give frames of 1000, 1000 and 500
            // ids, and only the third is marked done.
            return chunks.mapIndexed { i, c ->
                wireJson.encodeToString(HaveJson(ids = c, done = i == chunks.lastIndex))
            }
        }

        fun parse(raw: String): CarryFrame? {
            // Text that is not JSON, or JSON that is not an object, yields null.
            val obj = runCatching { wireJson.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null
            // `cap` is checked before `carry`, so a frame holding both is read as a capsule. A
            // capsule that fails to decode yields null, not Unknown.
            if (obj.containsKey("cap")) {
                return runCatching { Cap(wireJson.decodeFromJsonElement<Capsule>(obj)) }.getOrNull()
            }
            if (!obj.containsKey("carry")) return null
            // A known type whose body fails to decode yields null; unrecognized types, and a type
            // that is not a string, give Unknown.
            return when ((obj["type"] as? JsonPrimitive)?.content) {
                "hello" -> runCatching { Hello(wireJson.decodeFromJsonElement<HelloJson>(obj).node) }.getOrNull()
                "have" -> runCatching {
                    val h = wireJson.decodeFromJsonElement<HaveJson>(obj)
                    Have(h.ids, h.done)
                }.getOrNull()
                else -> Unknown // valid frame, just not handled
            }
        }
    }
}
