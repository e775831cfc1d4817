/*
 * Tests SignalFrame signing and verification of hello, offer, answer and candidate frames, and the
 * ReplayGuard. A signature is bound to the room name, the frame's fields and a timestamp. verify
 * returns null on success and otherwise returns a Rejection, which tells apart a bad signature, a
 * missing or malformed signature, a clock-skew failure and a hello whose pubkey is not the
 * signer's.
 */
package app.dorvavio.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SignalFrameTest {
    private val me = Identity.generate()
    private val now = 1_000_000_000L

    /**
     * Number values stay numeric JSON primitives and every other value becomes a string.
     */
    private fun frame(type: String, vararg fields: Pair<String, Any>) = JsonObject(
        (listOf("type" to type, "from" to me.publicKeyHex, "to" to "peer") + fields).associate { (k, v) ->
            k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString())
        }
    )

    @Test
    fun `signed frames verify`() {
        val frames = listOf(
            frame("hello", "pubkey" to me.publicKeyHex, "nonce" to "n"),
            frame("offer", "sdp" to "v=0"), frame("answer", "sdp" to "v=0"),
            frame("candidate", "sdp" to "c", "mLineIndex" to 0),
        )
        for (f in frames) {
            val signed = SignalFrame.sign(f, "room", me, at = now)
            // A frame exactly MAX_SKEW_MILLIS old still verifies, so that bound is inclusive.
            assertNull(SignalFrame.verify(signed, "room", now = now + SignalFrame.MAX_SKEW_MILLIS))
        }
    }

    @Test
    fun `edited, unsigned, stale or mismatched frames are rejected`() {
        val offer = SignalFrame.sign(frame("offer", "sdp" to "v=0"), "room", me, at = now)
        fun verify(f: JsonObject, room: String = "room") = SignalFrame.verify(f, room, now = now)
        // Editing sdp or to, checking against another room or corrupting sig each fails the
        // signature, so the room and the addressee are both signed.
        assertEquals(SignalFrame.Rejection.BAD_SIGNATURE, verify(JsonObject(offer + ("sdp" to JsonPrimitive("v=1")))))
        assertEquals(SignalFrame.Rejection.BAD_SIGNATURE, verify(JsonObject(offer + ("to" to JsonPrimitive("eve")))))
        assertEquals(SignalFrame.Rejection.BAD_SIGNATURE, verify(offer, "other room"))
        assertEquals(SignalFrame.Rejection.BAD_SIGNATURE, verify(JsonObject(offer + ("sig" to JsonPrimitive("zz")))))
        assertEquals(SignalFrame.Rejection.UNSIGNED, verify(JsonObject(offer - "sig")))
        // An `at` given as a string rather than a number is treated as unsigned, not as a bad
        // signature.
        assertEquals(SignalFrame.Rejection.UNSIGNED, verify(JsonObject(offer + ("at" to JsonPrimitive(now.toString())))))
        // An unknown type is never signed.
        assertEquals(SignalFrame.Rejection.UNSIGNED, verify(SignalFrame.sign(frame("bye"), "room", me, at = now)))
        // Here the frame's time lies one millisecond beyond the skew in the verifier's future, so
        // skew is also checked in that direction.
        assertEquals(SignalFrame.Rejection.STALE, SignalFrame.verify(offer, "room", now = now - SignalFrame.MAX_SKEW_MILLIS - 1))
        val hello = SignalFrame.sign(frame("hello", "pubkey" to Identity.generate().publicKeyHex, "nonce" to "n"), "room", me, at = now)
        assertEquals(SignalFrame.Rejection.HELLO_PUBKEY_MISMATCH, verify(hello))
    }

    @Test
    fun `the replay guard refuses an older handshake`() {
        // The guard refuses an offer older than one already seen from the same sender, but equal
        // times pass. Other types and senders are tracked separately, and candidates pass in any
        // order.
        val guard = SignalFrame.ReplayGuard()
        assertTrue(guard.accept("offer", "a", 10))
        assertTrue(guard.accept("offer", "a", 10))
        assertFalse(guard.accept("offer", "a", 9))
        assertTrue(guard.accept("answer", "a", 9))
        assertTrue(guard.accept("offer", "b", 9))
        assertTrue(guard.accept("candidate", "a", 1))
        assertTrue(guard.accept("candidate", "a", 0))
    }
}
