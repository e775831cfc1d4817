package app.dorvavio.protocol

import java.security.MessageDigest
import java.util.Base64
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Directed-link sealing.
 *
 * The key of each part is
 *   HKDF(X25519(ephemeral, kx), salt = epk‖deviceKx,
 *        info = "dorvavio/v1/link"+US+`device`)
 * with `device` and `kx` taken from the [LinkCode].
 *
 * Each part is sealed independently under its own ephemeral as
 * `base64(epk‖sealed)`, and carries `mac` = hex HMAC-SHA256 of the box
 * under the code's secret `s`, so parts can be checked before decryption.
 * Mixing parts gives a MAC or AEAD failure.
 */
object LinkCrypto {

    /** Default per-box payload size in bytes. */
    const val PART_BYTES = 150_000

    /**
     * The unit separator keeps the device from running into the neighbouring fields in info and
     * AAD.
     */
    private const val SEP = "\u001f"

    class Failure(msg: String) : Exception(msg)

    private fun key(shared: ByteArray, epk: ByteArray, deviceKx: ByteArray, device: String): ByteArray =
        Sealing.hkdf(shared, salt = epk + deviceKx, info = "dorvavio/v1/link$SEP$device".toByteArray())

    /** AAD binds the target, the part index and the total to each box. */
    private fun aad(device: String, i: Int, n: Int): ByteArray =
        "$device$SEP$i$SEP$n".toByteArray()

    /** Hex HMAC-SHA256 of [box] under [s]. */
    fun mac(box: String, s: ByteArray): String {
        val h = HMac(SHA256Digest())
        h.init(KeyParameter(s))
        val b = box.toByteArray()
        h.update(b, 0, b.size)
        // HMAC-SHA256 output is always 32 bytes, which gives 64 hex characters.
        return Hex.encode(ByteArray(32).also { h.doFinal(it, 0) })
    }

    /**
     * Seal [bundle] toward [code] in [partBytes]-sized boxes.
     * [ephemerals]/[nonces] optionally fix the key pair and nonce of each
     * part (one per part); null means fresh randomness. Parts come out in
     * index order, all stamped with the total.
     */
    fun seal(
        bundle: ByteArray,
        code: LinkCode,
        partBytes: Int = PART_BYTES,
        ephemerals: List<KxKeyPair>? = null,
        nonces: List<ByteArray>? = null,
    ): List<LinkBundlePart> {
        val deviceKx = Hex.decode(code.kx) ?: throw Failure("bad kx")
        val s = Hex.decode(code.s) ?: throw Failure("bad secret")
        // A single empty part for an empty bundle; otherwise chunks of
        // partBytes, the last one shorter.
        val chunks = if (bundle.isEmpty()) listOf(bundle)
            else bundle.indices.step(partBytes).map { o -> bundle.copyOfRange(o, minOf(o + partBytes, bundle.size)) }
        val n = chunks.size
        return chunks.mapIndexed { i, chunk ->
            val e = ephemerals?.get(i) ?: KxKeyPair.generate()
            val nonce = nonces?.get(i) ?: Sealing.randomBytes(12)
            // Sealing.seal returns base64, which is decoded here so the box can prefix the raw epk
            // bytes.
            val sealed = Base64.getDecoder().decode(
                Sealing.seal(chunk, key(e.agree(deviceKx), e.publicKey, deviceKx, code.device), aad(code.device, i, n), nonce)
            )
            val box = Base64.getEncoder().encodeToString(e.publicKey + sealed)
            LinkBundlePart(v = 1, part = i, of = n, mac = mac(box, s), box = box)
        }
    }

    /** Checks the part's `mac` under [s] only — no decryption. */
    fun authentic(part: LinkBundlePart, s: ByteArray): Boolean {
        val got = Hex.decode(part.mac) ?: return false
        // mac always returns valid hex, so the decode cannot be null.
        val want = Hex.decode(mac(part.box, s))!!
        return MessageDigest.isEqual(got, want)
    }

    /**
     * Open a full set: accepts any order and any repetition, verifies every
     * `mac`, refuses a mixed or incomplete set, and returns the assembled
     * bundle bytes. Anything else throws [Failure].
     */
    fun open(parts: List<LinkBundlePart>, code: LinkCode, myKx: KxKeyPair): ByteArray {
        val s = Hex.decode(code.s) ?: throw Failure("bad secret")
        // Unauthentic parts and parts whose v is not 1 are dropped before grouping. Duplicates
        // collapse by index, and the last authentic copy of each index wins.
        val byIndex = parts.filter { it.v == 1 && authentic(it, s) }.associateBy { it.part }
        val first = byIndex.values.firstOrNull() ?: throw Failure("no authentic parts")
        val n = first.of
        // A set is refused when the totals disagree, when any index in 0 until n is absent, or
        // when n is below one. Parts with indices outside that range are ignored.
        if (n < 1 || byIndex.values.any { it.of != n } || (0 until n).any { it !in byIndex }) {
            throw Failure("parts missing")
        }
        val chunks = (0 until n).map { i ->
            val p = byIndex.getValue(i)
            val b = runCatching { Base64.getDecoder().decode(p.box) }.getOrNull()
                ?: throw Failure("bad box")
            // The 32-byte ephemeral public key, the 12-byte nonce and the 16-byte tag make 60
            // bytes. That is the floor even for an empty chunk.
            if (b.size < 32 + 12 + 16) throw Failure("short box")
            val epk = b.copyOfRange(0, 32)
            // Sealing.open takes base64, so the bytes after the ephemeral key are re-encoded.
            val rest = Base64.getEncoder().encodeToString(b.copyOfRange(32, b.size))
            runCatching {
                // The receiver's own public key stands where the sender used deviceKx, so both
                // ends derive the same salt epk‖deviceKx.
                Sealing.open(rest, key(myKx.agree(epk), epk, myKx.publicKey, code.device), aad(code.device, i, n))
            }.getOrElse { throw Failure("part $i doesn't open") }
        }
        return chunks.fold(ByteArray(0)) { acc, c -> acc + c }
    }

    /** Opened and JSON-decoded as a [LinkBundle]. */
    fun openBundle(parts: List<LinkBundlePart>, code: LinkCode, myKx: KxKeyPair): LinkBundle =
        wireJson.decodeFromString(LinkBundle.serializer(), String(open(parts, code, myKx), Charsets.UTF_8))
}
