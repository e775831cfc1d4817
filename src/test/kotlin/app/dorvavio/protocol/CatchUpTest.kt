/*
 * Tests the catch-up flow. An AI request travels as a private, verified envelope, and Intelligence
 * keeps members whose announced capability ranks above a floor. Acks and responses round-trip
 * through envelopes. CatchUpState folds a local answer and a remote answer into one row whose
 * chip, reveal flag and safety verdict follow fixed rules. Later tests pin down the verdict
 * parser, the ordering of candidates, and the byte cap and privacy of home asks and answers.
 */
package app.dorvavio.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CatchUpTest {
    private val me = Identity.generate()
    private val garden = "g1"

    /**
     * Builds an answer with the content A summary for the given request id and raw safety text, so
     * each test varies only the verdict and the model.
     */
    private fun response(id: String, safety: String, by: String = Capability.GPT_OSS_20B) =
        AIResponse(id, AIFormat.text, "A summary", by, safety)

    @Test
    fun `a catch-up goes to a stronger member and an unsafe answer mutes every slot`() {
        val request = AIRequest.catchUp(1_000, 2_000)
        val sent = MessageEnvelope.decode(Envelopes.aiRequest(request, garden, me).encoded())
        assertTrue(sent.isVerified && sent.kind.isPrivate)
        assertEquals(request, wireJson.decodeFromString(AIRequest.serializer(), sent.body))
        // Request ids are already uppercase, so uppercasing one changes nothing.
        assertEquals(request.requestID.uppercase(), request.requestID)

        val big = Identity.generate().publicKeyHex
        val announced = Envelopes.capability(Capability.GPT_OSS_20B, garden, Identity.generate())
        // The members mix a strong capability, a weaker one, no capability, and one read back from
        // a capability envelope's body. This shows that candidates works from each member's
        // capability string, wherever it came from.
        val members = listOf(big to Capability.GPT_OSS_20B, "nano" to Capability.GEMINI_NANO, "none" to null,
            announced.senderPubkey to wireJson.decodeFromString(CapabilityAnnounce.serializer(), announced.body).capability)
        val chosen = Intelligence.candidates(members, Capability.rank(Capability.FOUNDATION_3B))
        // Only the two gpt-oss members rank above foundation-3b. Candidates sharing a rank come
        // back in pubkey order, hence the sort.
        assertEquals(listOf(big, announced.senderPubkey).sorted(), chosen.map { it.pubkey })

        val ack = MessageEnvelope.decode(Envelopes.aiAck(AIAck(request.requestID), garden, Identity.generate()).encoded())
        assertEquals(request.requestID, wireJson.decodeFromString(AIAck.serializer(), ack.body).requestID)
        val local = response(request.requestID, Intelligence.parseVerdict("ok").name, Capability.FOUNDATION_3B)
        val remoteEnv = Envelopes.aiResponse(response(request.requestID, "unsafe"), garden, Identity.generate())
        val remote = wireJson.decodeFromString(AIResponse.serializer(), MessageEnvelope.decode(remoteEnv.encoded()).body)

        // The row starts with the chosen member's chip set to thinking and the local answer filled
        // in.
        val row = CatchUpState().chipThinking(chosen[0].pubkey).fillLocal(local, "on this device")
        assertEquals("A summary", row.local!!.response.content)
        // A remote unsafe verdict replaces both the local and the remote content with
        // VAGUE_DECLINE, and turns the chip to Ready with that member's capability.
        val muted = row.fillRemote(remote, chosen[0].pubkey, "from a member")
        assertEquals(SafetyVerdict.unsafe, muted.verdict)
        assertEquals(Intelligence.VAGUE_DECLINE, muted.local!!.response.content)
        assertEquals(Intelligence.VAGUE_DECLINE, muted.remote!!.response.content)
        assertEquals(CatchUpState.Chip.Ready(chosen[0].pubkey, Capability.GPT_OSS_20B), muted.chip)
    }

    @Test
    fun `the row's chip, reveal and verdict rules`() {
        val thinking = CatchUpState().chipThinking("a")
        // A second chipThinking leaves a thinking row unchanged, so the first member chosen stays
        // on the chip.
        assertEquals(thinking, thinking.chipThinking("b"))
        assertEquals(CatchUpState.Chip.Gone, thinking.chipGone().chip)
        val ready = thinking.fillRemote(response("r", "ok"), "a", "h")
        // chipGone does nothing once the chip is Ready.
        assertEquals(ready, ready.chipGone())
        // A row with no answer stays hidden after reveal, while a row with an answer is revealed.
        assertFalse(CatchUpState().reveal().revealed)
        assertTrue(ready.reveal().revealed)
        // The verdict only ratchets upward; an absent one counts as cautious.
        val cautious = CatchUpState().fillLocal(response("r", "?"), "h").fillRemote(response("r", "ok"), "a", "h")
        assertEquals(SafetyVerdict.cautious, cautious.verdict)
        assertEquals("A summary", cautious.remote!!.response.content)
        val unavailable = response("r", "ok", "none").copy(content = Intelligence.GENERATION_FAILED)
        // finished on an empty row stores the failure answer as the local answer and stops the row
        // running.
        val done = CatchUpState().finished(unavailable)
        assertFalse(done.running)
        assertEquals(unavailable, done.local!!.response)
        // On a row that already has an answer, finished only clears running.
        assertEquals(ready.copy(running = false), ready.finished(unavailable))
        // An unsafe local verdict still mutes the stored content when the row finishes.
        assertEquals(Intelligence.VAGUE_DECLINE,
            CatchUpState().fillLocal(response("r", "unsafe"), "h").finished(unavailable).local!!.response.content)
    }

    @Test
    fun `verdicts and candidates`() {
        // parseVerdict trims the text, ignores case and trailing punctuation, and takes any
        // mention of unsafe as unsafe. Null, ok mixed with cautious, and unrecognised words all
        // count as cautious, while ok followed by an exclamation mark is still ok.
        val verdicts = listOf(null, "OK", " Unsafe. ", "not unsafe", "ok, maybe cautious", "fine", "ok!")
            .map { Intelligence.parseVerdict(it) }
        assertEquals(listOf(SafetyVerdict.cautious, SafetyVerdict.ok, SafetyVerdict.unsafe, SafetyVerdict.unsafe,
            SafetyVerdict.cautious, SafetyVerdict.cautious, SafetyVerdict.ok), verdicts)
        // gpt-oss:20b ranks 2, and gemini-nano and foundation-3b rank 1. The unrecognised x is
        // dropped even with floor 0. Results sort by rank descending, then by pubkey, so a comes
        // before b.
        val ranked = Intelligence.candidates(listOf("b" to "foundation-3b", "a" to "gemini-nano", "c" to "gpt-oss:20b", "d" to "x"), 0)
        assertEquals(listOf("c" to 2, "a" to 1, "b" to 1), ranked.map { it.pubkey to it.rank })
        // A member ranked exactly at the floor is left out, so a candidate must rank strictly
        // above it.
        assertEquals(emptyList(), Intelligence.candidates(listOf("c" to "gpt-oss:20b"), 2))
    }

    @Test
    fun `an ask keeps the newest lines within its cap and travels privately`() {
        // Each line holds 30,000 é, which is 60,000 bytes in UTF-8. Under the cap only the newest
        // three lines are kept, and the oldest is dropped.
        val lines = List(4) { HomeLine("Ann", it.toLong(), "é".repeat(30_000)) }
        val ask = HomeAsk.make(HomeTask.catchup, "Garden", lines)
        assertEquals(lines.drop(1), ask.messages)
        val env = MessageEnvelope.decode(Envelopes.homeAsk(ask, garden, me).encoded())
        assertTrue(env.isVerified && env.kind.isPrivate)
        // The ask's body carries no garden id, so the garden appears only on the envelope.
        assertFalse("gardenID" in env.body)
        assertEquals(ask, wireJson.decodeFromString(HomeAsk.serializer(), env.body))
        // A single line as long as MAX_BYTES does not fit, and the ask then keeps no lines rather
        // than cutting one short.
        assertEquals(emptyList(), HomeAsk.make(HomeTask.summary, "G", listOf(HomeLine("A", 0, "x".repeat(HomeAsk.MAX_BYTES)))).messages)

        val answer = HomeAnswer(requestID = ask.requestID, gardenName = "Garden", task = HomeTask.catchup, text = "t", model = "m", at = 5)
        val back = MessageEnvelope.decode(Envelopes.homeAnswer(answer, garden, Identity.generate()).encoded())
        assertTrue(back.isVerified && back.kind.isPrivate)
        assertEquals(answer, wireJson.decodeFromString(HomeAnswer.serializer(), back.body))
    }
}
