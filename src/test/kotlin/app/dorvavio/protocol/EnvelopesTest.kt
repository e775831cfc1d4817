/*
 * Checks how MessageEnvelope is built, signed and received. Every Envelopes builder must yield a
 * verified envelope of the right kind, whose body decodes back to the input. Editing any field
 * must break verification. Receiver.check must accept a proper frame, or name the first check that
 * rejects it. One identity, one owned garden and one card are shared by all tests.
 */
package app.dorvavio.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class EnvelopesTest {
    private val me = Identity.generate()
    /**
     * The garden id is derived from the owner's key and a fresh salt, making it an owned garden.
     */
    private val garden = OwnedGarden.id(me.publicKeyHex, OwnedGarden.newSalt())
    private val card = ContactCard(pubkey = me.publicKeyHex, displayName = "Ann", emoji = "🌱")

    @Test
    fun `every builder gives a verified envelope whose body decodes back`() {
        val part = LinkBundlePart(part = 0, of = 1, mac = "ab", box = "AA==")
        val request = AIRequest.catchUp(1, 2)
        val response = AIResponse(request.requestID, AIFormat.text, "sum", "gpt-oss:20b", "ok")
        val ask = HomeAsk.make(HomeTask.summary, "G", listOf(HomeLine("Ann", 1, "hi")))
        val answer = HomeAnswer(requestID = ask.requestID, gardenName = "G", task = HomeTask.summary, text = "t", model = "m", at = 3)
        val built = listOf(
            Envelopes.text("hi", garden, me) to "hi",
            Envelopes.join(card, garden, me) to card,
            Envelopes.profile(card, garden, me) to card,
            Envelopes.leave(card, garden, me) to card,
            Envelopes.admit("aa", "j1", garden, me) to AdmitBody(pubkey = "aa", join = "j1"),
            Envelopes.remove("aa", garden, me) to RemoveBody(pubkey = "aa"),
            Envelopes.unlink("dd", garden, me) to UnlinkBody(device = "dd"),
            Envelopes.linkBundle(part, garden, me) to part,
            Envelopes.capability(Capability.GPT_OSS_20B, garden, me) to CapabilityAnnounce(Capability.GPT_OSS_20B),
            Envelopes.aiRequest(request, garden, me) to request,
            Envelopes.aiAck(AIAck(request.requestID), garden, me) to AIAck(request.requestID),
            Envelopes.aiResponse(response, garden, me) to response,
            Envelopes.homeAsk(ask, garden, me) to ask,
            Envelopes.homeAnswer(answer, garden, me) to answer,
        )
        val kinds = listOf("text", "join", "profile", "leave", "admit", "remove", "unlink", "linkBundle",
            "capability", "aiRequest", "aiAck", "aiResponse", "homeAsk", "homeAnswer")
        // built and kinds are parallel lists, so a new builder needs an entry in both, at the same
        // index.
        for ((i, pair) in built.withIndex()) {
            val (env, body) = pair
            val back = MessageEnvelope.decode(env.encoded())
            assertTrue(back.isVerified)
            assertEquals(kinds[i], back.kind.name)
            // Text bodies are plain strings. Every other body is JSON, decoded with the serializer
            // for the expected value's class.
            val decoded: Any = when (body) {
                is String -> back.body
                else -> wireJson.decodeFromString(kotlinx.serialization.serializer(body::class.java), back.body)
            }
            assertEquals(body, decoded)
        }
        // These six kinds must be private. Other kinds are not checked either way.
        assertTrue(built.filter { it.first.kind.isPrivate }.map { it.first.kindRaw }
            .containsAll(listOf("aiRequest", "aiAck", "aiResponse", "homeAsk", "homeAnswer", "linkBundle")))
    }

    @Test
    fun `any edited field fails verification`() {
        val env = Envelopes.text("hi", garden, me)
        // Each copy changes exactly one signed field, and every one of them must fail
        // verification.
        val edits = listOf(
            env.copy(v = 1), env.copy(alg = "x"), env.copy(kindRaw = "profile"),
            env.copy(senderPubkey = Identity.generate().publicKeyHex), env.copy(gardenID = "other"),
            env.copy(body = "ho"), env.copy(sentAtMillis = env.sentAtMillis + 1),
            env.copy(messageID = "M"), env.copy(signature = "nothex"),
        )
        edits.forEach { assertFalse(it.isVerified, it.toString()) }
        // A kindRaw of unknown maps to PayloadKind.unknown.
        assertEquals(PayloadKind.unknown, env.copy(kindRaw = "unknown").kind)
    }

    @Test
    fun `a frame for this garden is accepted`() {
        val raw = Envelopes.join(card, garden, me).encoded()
        val got = assertIs<Received.Accepted>(Receiver.check(raw, garden))
        // Accepted carries the raw text unchanged, so it can be kept or passed on exactly as
        // received.
        assertEquals(raw, got.raw)
    }

    @Test
    fun `rejections name the first check that fails`() {
        // Expects a rejection and returns its reason. The garden defaults to the one this test
        // class uses.
        fun reason(raw: String, g: String = garden) = assertIs<Received.Rejected>(Receiver.check(raw, g)).reason
        val text = Envelopes.text("hi", garden, me)
        assertEquals(Received.Reason.Undecodable, reason("not json"))
        // Forged and for another garden: the signature is checked first.
        assertEquals(Received.Reason.BadSignature, reason(text.copy(body = "ho").encoded(), "other"))
        // An intact envelope checked against another garden is rejected as WrongGarden.
        assertEquals(Received.Reason.WrongGarden, reason(text.encoded(), "other"))
        val someoneElse = card.copy(pubkey = Identity.generate().publicKeyHex)
        // A profile whose card names a key other than the signer's is CardMismatch, and so is a
        // leave whose body is not a card.
        assertEquals(Received.Reason.CardMismatch, reason(Envelopes.profile(someoneElse, garden, me).encoded()))
        assertEquals(Received.Reason.CardMismatch, reason(MessageEnvelope.make(PayloadKind.leave, "{}", garden, me).encoded()))
    }
}
