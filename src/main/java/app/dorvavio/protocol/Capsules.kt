package app.dorvavio.protocol

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Drop-capsule construction: key derivation, tags, ids, sealing and opening.
 */
object Capsules {

    const val EPOCH_SECONDS: Long = 600
    /** carry-TTL: 288 epochs (48 hours). */
    const val CARRY_TTL_SECONDS: Long = 172_800
    const val CARRY_MAX_COUNT: Int = 4000
    const val CARRY_MAX_BYTES: Int = 16_384

    // ASCII unit separator (\u001f); part of the pinned HMAC/AAD inputs.
    private const val SEP = "\u001F"

    /**
     * Integer division floors, so 0 to 599 seconds all fall in epoch 0.
     */
    fun epoch(unixSeconds: Long): Long = unixSeconds / EPOCH_SECONDS
    fun getCurrentEpoch(): Long = epoch(System.currentTimeMillis() / 1000)

    fun key(gardenID: String): ByteArray =
        Sealing.hkdf(gardenID.toByteArray(), ByteArray(0), "dorvavio/v1/capsule".toByteArray())

    private fun hmac(key: ByteArray, msg: String, bytes: Int): String {
        val mac = HMac(SHA256Digest())
        mac.init(KeyParameter(key))
        val m = msg.toByteArray()
        mac.update(m, 0, m.size)
        val out = ByteArray(32)
        mac.doFinal(out, 0)
        // Truncates the 32-byte MAC before hex encoding: 8 bytes give a 16-char tag, 16 bytes give
        // a 32-char id.
        return Hex.encode(out.copyOf(bytes))
    }

    fun tag(key: ByteArray, epoch: Long): String =
        hmac(key, "dorvavio/v1/tag${SEP}$epoch", 8)

    fun id(key: ByteArray, messageID: String): String =
        hmac(key, "dorvavio/v1/capid${SEP}$messageID", 16)

    /**
     * Binding id and epoch into the AAD means changing either field on the wire makes opening
     * fail.
     */
    private fun aad(id: String, epoch: Long): ByteArray = "$id$SEP$epoch".toByteArray()

    /** [raw] is the payload to seal.
     *  [nonce] is injectable for tests; by default a random 12-byte nonce is used. */
    fun make(
        raw: String,
        gardenID: String,
        messageID: String,
        epoch: Long,
        nonce: ByteArray = Sealing.randomBytes(12),
    ): Capsule {
        val k = key(gardenID)
        val capID = id(k, messageID)
        return Capsule(
            id = capID,
            tag = tag(k, epoch),
            epoch = epoch,
            ct = Sealing.seal(raw.toByteArray(), k, aad(capID, epoch), nonce),
        )
    }

    /** Cheap belonging check; false for foreign gardens and bad tags. */
    fun belongs(c: Capsule, gardenID: String): Boolean =
        tag(key(gardenID), c.epoch) == c.tag

    /** Full open: belonging check, then AEAD with AAD bound to id+epoch. */
    fun open(c: Capsule, gardenID: String): String? {
        val k = key(gardenID)
        // Checked before any AEAD work, so a foreign garden or a bad tag costs one HMAC and
        // returns null without touching the ciphertext.
        if (tag(k, c.epoch) != c.tag) return null
        return runCatching {
            // A failed open or bad ciphertext becomes null, so callers see one outcome for every
            // way opening can fail.
            Sealing.open(c.ct, k, aad(c.id, c.epoch)).toString(Charsets.UTF_8)
        }.getOrNull()
    }

    /** Expired at [nowEpoch]: older than the carry-TTL. */
    fun expired(c: Capsule, nowEpoch: Long): Boolean =
        nowEpoch - c.epoch > CARRY_TTL_SECONDS / EPOCH_SECONDS
}
