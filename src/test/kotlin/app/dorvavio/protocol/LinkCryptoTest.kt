/*
 * Tests linking a new device. A bundle is sealed toward a LinkCode as numbered parts, sent as
 * linkBundle envelopes, and reassembled on the device with its X25519 key. Parts may arrive in any
 * order and may repeat. A missing part, a wrong key, a wrong secret or a wrong device, a part from
 * another seal, or a box swapped between parts must all raise LinkCrypto.Failure. The device cert
 * inside the opened bundle must vouch for the device's card.
 */
package app.dorvavio.protocol

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class LinkCryptoTest {
    private val person = RootKey.generate()
    private val device = RootKey.generate()
    private val secret = Sealing.randomBytes(32)
    /**
     * The code is built from the device's own keys and a fresh 32-byte secret.
     */
    private val code = LinkCode(device.identity.publicKeyHex, device.kx.publicKeyHex, Hex.encode(secret))

    @Test
    fun `a bundle sealed toward a link code opens from its parts in any order`() {
        val deviceCard = ContactCard(pubkey = code.device, displayName = "Phone", emoji = "📱", deviceEpoch = 1)
        val cert = DeviceCert.make(person.identity, code.device, 1)
        val personCard = ContactCard(pubkey = person.identity.publicKeyHex, displayName = "Ann", emoji = "🌱", kx = person.kx.publicKeyHex)
        val bundle = LinkBundle(
            cert = cert, person = personCard,
            gardens = listOf(LinkBundle.Garden("g1", "Garden", "🌳")),
            senderKeys = listOf(LinkBundle.Key("g1", personCard.pubkey, Sealing.newKeyID(), Hex.encode(Sealing.newSenderKey()))),
        )
        val bytes = wireJson.encodeToString(LinkBundle.serializer(), bundle).toByteArray()
        // A 100-byte part size forces the bundle into more than two parts.
        val parts = LinkCrypto.seal(bytes, code, partBytes = 100)
        assertTrue(parts.size > 2)
        // The parts travel as linkBundle envelopes.
        val received = parts.reversed().map { part ->
            val env = MessageEnvelope.decode(Envelopes.linkBundle(part, "link", device.identity).encoded())
            wireJson.decodeFromString(LinkBundlePart.serializer(), env.body)
        }
        // Parts arrive reversed and with the first one repeated, so openBundle must put them back
        // in order and ignore the duplicate.
        val opened = LinkCrypto.openBundle(received + received.first(), code, device.kx)
        assertEquals(bundle, opened)
        // The opened cert must vouch for the device card at epoch 1, the epoch it was made for.
        assertTrue(opened.cert.vouchesFor(deviceCard.copy(device = opened.cert)))
        // Empty input still seals to parts that open back to empty bytes.
        assertContentEquals(ByteArray(0), LinkCrypto.open(LinkCrypto.seal(ByteArray(0), code), code, device.kx))
    }

    @Test
    fun `missing, foreign or unauthentic parts throw Failure`() {
        val parts = LinkCrypto.seal(ByteArray(250) { it.toByte() }, code, partBytes = 100)
        // Opening fails with a part missing, with another X25519 key, with another secret or with
        // another device key, so each of these binds the seal.
        assertFailsWith<LinkCrypto.Failure> { LinkCrypto.open(parts.drop(1), code, device.kx) }
        assertFailsWith<LinkCrypto.Failure> { LinkCrypto.open(parts, code, KxKeyPair.generate()) }
        assertFailsWith<LinkCrypto.Failure> { LinkCrypto.open(parts, code.copy(s = Hex.encode(Sealing.randomBytes(32))), device.kx) }
        assertFailsWith<LinkCrypto.Failure> { LinkCrypto.open(parts, code.copy(device = person.identity.publicKeyHex), device.kx) }
        // A part sealed toward another code doesn't stand in for the missing one.
        val other = LinkCrypto.seal(ByteArray(250), code.copy(s = Hex.encode(Sealing.randomBytes(32))), partBytes = 100)
        // A part sealed toward another code, put in the missing part's place, still fails.
        assertFailsWith<LinkCrypto.Failure> { LinkCrypto.open(listOf(parts[0], other[1], parts[2]), code, device.kx) }
        // A part carrying another part's box fails too.
        val forged = parts[1].copy(box = parts[0].box)
        assertFailsWith<LinkCrypto.Failure> { LinkCrypto.open(listOf(parts[0], forged, parts[2]), code, device.kx) }
        // A kx that is not valid hex fails at seal time, not later.
        assertFailsWith<LinkCrypto.Failure> { LinkCrypto.seal(ByteArray(1), code.copy(kx = "x")) }
    }
}
