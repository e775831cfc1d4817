package app.dorvavio.protocol

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter

object Sealing {

    /** Unit separator joining the parts of HKDF info strings and AAD. */
    private const val SEP = "\u001f"

    /**
     * The only exception the open paths throw for bad input or failed authentication.
     */
    class Failure(msg: String) : Exception(msg)

    private val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also(random::nextBytes)

    /** A fresh random 32-byte sender key. */
    fun newSenderKey(): ByteArray = randomBytes(32)

    /** A fresh 8-byte key id, hex-encoded. */
    fun newKeyID(): String = Hex.encode(randomBytes(8))

    /**
     * Seals [plaintext] with the given key and nonce, returning base64(nonce ‖ ct ‖ tag).
     */
    fun seal(plaintext: ByteArray, key: ByteArray, aad: ByteArray, nonce: ByteArray = randomBytes(12)): String {
        // The tag length is set in bits, 16 * 8 = 128, to match the 16-byte tag open expects.
        val aead = ChaCha20Poly1305()                       // 16-byte Poly1305 tag
        aead.init(true, AEADParameters(KeyParameter(key), 16 * 8, nonce, aad))
        val out = ByteArray(aead.getOutputSize(plaintext.size))
        val n = aead.processBytes(plaintext, 0, plaintext.size, out, 0)
        aead.doFinal(out, n)
        // The nonce is prepended in the clear because open reads its first 12 bytes back out.
        return Base64.getEncoder().encodeToString(nonce + out)
    }

    /**
     * Seal an [InnerMessage]. The key id and counter ride in the clear (they select the key);
     * the body is encrypted under a per-message key derived from the sender's key.
     */
    fun sealMessage(
        inner: InnerMessage,
        senderKey: ByteArray,
        keyID: String,
        n: Int,
        gardenID: String,
        senderPubkey: String,
        nonce: ByteArray = randomBytes(12),
    ): SealedBody {
        val plaintext = wireJson.encodeToString(InnerMessage.serializer(), inner).toByteArray(Charsets.UTF_8)
        // The key id and counter feed both the key derivation and the AAD, so changing either in
        // transit makes opening fail.
        val key = messageKey(senderKey, keyID, n)
        val aad = messageAAD(gardenID, senderPubkey, keyID, n)
        return SealedBody(keyID = keyID, n = n, ct = seal(plaintext, key, aad, nonce))
    }

    /**
     * Open a sealed message body with the sender's key. Throws [Failure] on a tampered or
     * wrong-AAD blob.
     */
    fun openMessage(body: SealedBody, senderKey: ByteArray, gardenID: String, senderPubkey: String): InnerMessage {
        val key = messageKey(senderKey, body.keyID, body.n)
        val aad = messageAAD(gardenID, senderPubkey, body.keyID, body.n)
        val plaintext = open(body.ct, key, aad)
        return wireJson.decodeFromString(InnerMessage.serializer(), String(plaintext, Charsets.UTF_8))
    }

    // --- Key derivation & blob framing ---

    /** The per-message key: HKDF-SHA256(IKM = sender_key, salt = empty, info = label∥keyID∥n). */
    fun messageKey(senderKey: ByteArray, keyID: String, n: Int): ByteArray {
        // Parts are joined on the unit separator so that, for example, keyID "ab" with n 12 and
        // keyID "ab1" with n 2 give different info strings.
        val info = listOf("dorvavio/v1/msg", keyID, n.toString())
            .joinToString(SEP).toByteArray(Charsets.UTF_8)
        // The salt is empty, so only senderKey, keyID and n separate one message key from another.
        return hkdf(senderKey, ByteArray(0), info)
    }

    /** The inner-body AEAD associated data: gardenID∥senderPubkey∥keyID∥n, joined on US. */
    fun messageAAD(gardenID: String, senderPubkey: String, keyID: String, n: Int): ByteArray =
        listOf(gardenID, senderPubkey, keyID, n.toString())
            .joinToString(SEP).toByteArray(Charsets.UTF_8)

    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int = 32): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(ikm, salt, info))
        return ByteArray(length).also { gen.generateBytes(it, 0, length) }
    }

    /** Decode a base64(nonce ‖ ct ‖ tag) blob and AEAD-open it. Throws [Failure] on any auth failure. */
    fun open(blob: String, key: ByteArray, aad: ByteArray): ByteArray {
        // A string that is not valid base64 throws Failure here, not IllegalArgumentException.
        val raw = runCatching { Base64.getDecoder().decode(blob) }.getOrNull() ?: throw Failure("bad blob")
        // 12 bytes of nonce plus a 16-byte tag is the least a sealed blob can hold, so an empty
        // plaintext yields exactly 28 bytes.
        if (raw.size < 12 + 16) throw Failure("short blob")
        val nonce = raw.copyOfRange(0, 12)
        val ct = raw.copyOfRange(12, raw.size)
        val aead = ChaCha20Poly1305()
        aead.init(false, AEADParameters(KeyParameter(key), 16 * 8, nonce, aad))
        val out = ByteArray(aead.getOutputSize(ct.size))
        // Any exception from the AEAD, including a tag mismatch in doFinal, becomes the same
        // Failure, so callers cannot tell which step went wrong.
        return runCatching {
            val n = aead.processBytes(ct, 0, ct.size, out, 0)
            aead.doFinal(out, n)
            out
        }.getOrElse { throw Failure("authentication failed") }
    }

    // --- sender_key boxes ---

    /** The box key: HKDF-SHA256(IKM = ECDH, salt = epk∥to-kx, info = "dorvavio/v1/box␟gardenID␟senderPub␟keyID"). */
    private fun boxKey(
        shared: ByteArray,
        epk: ByteArray,
        toKX: ByteArray,
        gardenID: String,
        senderPubkey: String,
        keyID: String,
    ): ByteArray {
        val info = listOf("dorvavio/v1/box", gardenID, senderPubkey, keyID)
            .joinToString(SEP).toByteArray(Charsets.UTF_8)
        return hkdf(shared, epk + toKX, info)
    }

    /**
     * Box [senderKey] to the peer whose kx key is [toKX]. A fresh ephemeral keypair and a
     * fresh nonce are generated unless supplied.
     */
    fun makeBox(
        senderKey: ByteArray,
        to: String,
        toKX: ByteArray,
        gardenID: String,
        senderPubkey: String,
        keyID: String,
        ephemeral: KxKeyPair = KxKeyPair.generate(),
        nonce: ByteArray = randomBytes(12),
    ): SenderKeyBody.Box {
        val key = boxKey(ephemeral.agree(toKX), ephemeral.publicKey, toKX, gardenID, senderPubkey, keyID)
        val ct = seal(senderKey, key, to.toByteArray(Charsets.UTF_8), nonce)
        return SenderKeyBody.Box(to = to, epk = ephemeral.publicKeyHex, box = ct)
    }

    /**
     * Open one box addressed to us with our own `kx` key pair, returning the sender's key.
     * Throws [Failure] on a wrong key, a tampered box, or a malformed sender key.
     */
    fun openBox(box: SenderKeyBody.Box, myKX: KxKeyPair, gardenID: String, senderPubkey: String, keyID: String): ByteArray {
        // A missing, non-hex or wrong-length epk is refused before key agreement runs.
        val epk = Hex.decode(box.epk)?.takeIf { it.size == 32 }
            ?: throw Failure("bad epk")
        // Both sides feed the same HKDF salt in the same order, ephemeral public key then
        // recipient kx key, so the box key matches only if the box was sealed to this kx key.
        val key = boxKey(myKX.agree(epk), epk, myKX.publicKey, gardenID, senderPubkey, keyID)
        // The recipient name is the AAD, so a box moved to another recipient entry fails
        // authentication even when the ciphertext is untouched.
        val senderKey = open(box.box, key, box.to.toByteArray(Charsets.UTF_8))
        // A box that authenticates but holds other than 32 bytes is still refused, since every
        // sender key comes from newSenderKey.
        if (senderKey.size != 32) throw Failure("bad sender key")
        return senderKey
    }
}
