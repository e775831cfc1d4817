/*
 * Tests Sealing's authenticated encryption in three forms: whole messages under a sender key,
 * sender keys boxed to one peer's key-exchange key pair, and raw base64 blobs. It also tests the
 * bounds ImageBody.parse enforces. Every bad key, mismatched context or corrupt input must surface
 * as Sealing.Failure, while an out-of-bounds image body must parse to null.
 */
package app.dorvavio.protocol

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class SealingTest {
    private val garden = "g1"
    private val sender = Identity.generate().publicKeyHex

    @Test
    fun `a sealed message opens to the same inner message`() {
        val key = Sealing.newSenderKey()
        val keyID = Sealing.newKeyID()
        val inner = InnerMessage("text", "hello")
        // 7 is the message counter n. Opening fails if n, the garden or the key differ, so all of
        // them are bound into the seal.
        val sealed = Sealing.sealMessage(inner, key, keyID, 7, garden, sender)
        // The sealed body goes through a JSON round trip before it is opened, so the wire form
        // alone must be enough to open it.
        val back = wireJson.decodeFromString(SealedBody.serializer(), wireJson.encodeToString(SealedBody.serializer(), sealed))
        assertEquals(inner, Sealing.openMessage(back, key, garden, sender))
        assertFailsWith<Sealing.Failure> { Sealing.openMessage(sealed.copy(n = 8), key, garden, sender) }
        assertFailsWith<Sealing.Failure> { Sealing.openMessage(sealed, key, "g2", sender) }
        assertFailsWith<Sealing.Failure> { Sealing.openMessage(sealed, Sealing.newSenderKey(), garden, sender) }
    }

    @Test
    fun `a sender key boxed to a peer opens only with that peer's key pair`() {
        val key = Sealing.newSenderKey()
        val keyID = Sealing.newKeyID()
        val peer = RootKey.generate()
        // The box is addressed to the peer's identity and key-exchange public key, and bound to
        // the garden, the sender and the keyID.
        val box = Sealing.makeBox(key, peer.identity.publicKeyHex, peer.kx.publicKey, garden, sender, keyID)
        assertContentEquals(key, Sealing.openBox(box, peer.kx, garden, sender, keyID))
        assertFailsWith<Sealing.Failure> { Sealing.openBox(box, KxKeyPair.generate(), garden, sender, keyID) }
        // Changing the addressee, replacing the ephemeral key or using a different keyID each
        // makes the box fail to open.
        assertFailsWith<Sealing.Failure> { Sealing.openBox(box.copy(to = sender), peer.kx, garden, sender, keyID) }
        assertFailsWith<Sealing.Failure> { Sealing.openBox(box.copy(epk = "00"), peer.kx, garden, sender, keyID) }
        assertFailsWith<Sealing.Failure> { Sealing.openBox(box, peer.kx, garden, sender, Sealing.newKeyID()) }
    }

    @Test
    fun `a tampered or short blob throws Failure`() {
        val key = Sealing.newSenderKey()
        val blob = Sealing.seal("x".toByteArray(), key, "aad".toByteArray())
        // This adds 1 to the last decoded byte, with toByte wrapping at the byte range, to corrupt
        // the blob.
        val raw = Base64.getDecoder().decode(blob).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertContentEquals("x".toByteArray(), Sealing.open(blob, key, "aad".toByteArray()))
        assertFailsWith<Sealing.Failure> { Sealing.open(Base64.getEncoder().encodeToString(raw), key, "aad".toByteArray()) }
        // "AAAA" is valid base64 for three bytes, which is too short to be a blob.
        assertFailsWith<Sealing.Failure> { Sealing.open("AAAA", key, ByteArray(0)) }
        // Malformed base64 must also come out as Failure rather than a decoder exception.
        assertFailsWith<Sealing.Failure> { Sealing.open("not base64!", key, ByteArray(0)) }
    }

    @Test
    fun `an image body parses back to its jpeg`() {
        val jpeg = byteArrayOf(-1, -40, -1, 1, 2, 3)
        val body = ImageBody.make(jpeg, 640, 480, "")
        val parsed = assertNotNull(ImageBody.parse(wireJson.encodeToString(ImageBody.serializer(), body)))
        assertContentEquals(jpeg, parsed.jpeg())
        assertNull(parsed.caption)
    }

    @Test
    fun `out-of-bounds image bodies give null`() {
        val ok = ImageBody.make(byteArrayOf(1), 1, 4096, "c")
        fun parse(b: ImageBody) = ImageBody.parse(wireJson.encodeToString(ImageBody.serializer(), b))
        // The caption limit falls exactly between 2,000 and 2,001 copies of "é".
        assertNotNull(parse(ok.copy(caption = "é".repeat(2_000))))
        assertNull(parse(ok.copy(caption = "é".repeat(2_001))))
        assertNull(parse(ok.copy(w = 0)))
        assertNull(parse(ok.copy(h = 4097)))
        // A mime of image/png, version 2, empty data and non-base64 data are each refused.
        assertNull(parse(ok.copy(mime = "image/png")))
        assertNull(parse(ok.copy(v = 2)))
        assertNull(parse(ok.copy(data = "")))
        assertNull(parse(ok.copy(data = "@@")))
        // The limit applies to the decoded bytes: exactly MAX_DATA_BYTES passes and one more
        // fails.
        assertNotNull(parse(ImageBody.make(ByteArray(ImageBody.MAX_DATA_BYTES), 1, 1, "")))
        assertNull(parse(ImageBody.make(ByteArray(ImageBody.MAX_DATA_BYTES + 1), 1, 1, "")))
        // A body with no fields gives null rather than throwing.
        assertNull(ImageBody.parse("{}"))
    }
}
