package app.dorvavio.protocol

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter

/**
 * The layout of a Dorvavio backup.
 *
 * A backup is made of two kinds of file:
 *
 *  - `chunks/<XX>/<chunkID>.svc` — a content-addressed blob. Its ID is an HMAC of the
 *    plaintext under the backup key, so it does not reveal the content, and the same chunk
 *    gets the same ID whenever it is sealed under the same key.
 *  - `manifests/<createdAtMillis>.svm` — a sealed [BackupManifest].
 *
 * File layout, both kinds: `magic(4) | flags(1) | sealed(…)`. The flags byte says whether
 * the payload was deflated before sealing.
 */
object BackupFormat {
    /** Four bytes opening every Dorvavio backup file. */
    private val MAGIC = "SVB1".toByteArray()

    private const val FLAG_RAW = 0x00
    private const val FLAG_DEFLATE = 0x01

    /** What one chunk is made of. */
    enum class ChunkType(val wire: String) {
        /** One envelope per `\n`-separated UTF-8 line. */
        ENVELOPES("envelopes"),

        /** Raw image bytes. */
        IMAGE("image"),
    }

    /** The key chunks are sealed under, derived from the backup key. */
    fun chunkKey(backupKey: ByteArray): ByteArray =
        Sealing.hkdf(
            ikm = backupKey,
            salt = ByteArray(0),
            info = "dorvavio/v1/chunk".toByteArray(),
        )

    /** The key manifests are sealed under, derived from the backup key. */
    fun manifestKey(backupKey: ByteArray): ByteArray =
        Sealing.hkdf(
            ikm = backupKey,
            salt = ByteArray(0),
            info = "dorvavio/v1/manifest".toByteArray(),
        )

    /**
     * The content address of a chunk: an HMAC-SHA256 keyed with the backup key, cut to
     * [CHUNK_ID_BYTES] bytes and hex-encoded.
     *
     * It is keyed rather than a plain hash, so the ID of guessable content cannot be
     * computed without the key.
     *
     * [type] is part of the message, so the two kinds never share an ID even for the same bytes.
     */
    fun chunkID(backupKey: ByteArray, type: ChunkType, plaintext: ByteArray): String {
        // The key is the backup key itself, not chunkKey, so an ID depends only on type and
        // plaintext and re-sealing the same chunk reuses its path and skips a second upload.
        val mac = HMac(SHA256Digest())
        mac.init(KeyParameter(backupKey))
        // The separator keeps the type tag from running into the plaintext, so "image" plus some
        // bytes cannot collide with "envelopes" plus others.
        val tag = (type.wire + SEP).toByteArray()
        mac.update(tag, 0, tag.size)
        mac.update(plaintext, 0, plaintext.size)
        val out = ByteArray(mac.macSize)
        mac.doFinal(out, 0)
        // Truncating to 16 of 32 bytes gives a 32-character hex ID.
        return Hex.encode(out.copyOf(CHUNK_ID_BYTES))
    }

    /** The envelopes of one batch, newline-joined into a chunk. */
    fun envelopeBatch(rawEnvelopes: List<String>): ByteArray =
        rawEnvelopes.joinToString("\n").toByteArray(Charsets.UTF_8)

    /** The envelopes a chunk held, empty lines dropped. Inverse of [envelopeBatch]. */
    fun envelopesOf(batch: ByteArray): List<String> =
        batch.toString(Charsets.UTF_8).split("\n").filter { it.isNotEmpty() }

    /**
     * Where a chunk lives, sharded by the first two characters of its ID so that no one
     * directory holds every chunk.
     */
    fun chunkPath(id: String): String = "chunks/${id.take(2)}/$id.svc"

    /** Where a manifest lives, named by its creation time. */
    fun manifestPath(createdAtMillis: Long): String = "manifests/$createdAtMillis.svm"

    /**
     * Seals a chunk for the drive, returning its [content address][chunkID] and the file bytes.
     *
     * The AAD is the ID the chunk will live under, so a file planted under another name does
     * not open. Envelope chunks are deflated before sealing; images are stored as they are.
     *
     * [nonce] defaults to 12 random bytes.
     */
    fun sealChunk(
        backupKey: ByteArray,
        type: ChunkType,
        plaintext: ByteArray,
        nonce: ByteArray = Sealing.randomBytes(12),
    ): Pair<String, ByteArray> {
        // The ID is computed from plaintext before deflating, so the address does not depend on
        // compression settings.
        val id = chunkID(backupKey, type, plaintext)
        return id to sealFile(
            key = chunkKey(backupKey),
            aad = id,
            plaintext = plaintext,
            compress = type == ChunkType.ENVELOPES,
            nonce = nonce,
        )
    }

    /**
     * Opens a chunk file stored under [id].
     *
     * The AAD is the ID, so a file planted under another name fails with [Failure].
     */
    fun openChunk(backupKey: ByteArray, id: String, file: ByteArray): ByteArray =
        openFile(chunkKey(backupKey), id, file)

    /** Seals a manifest; the AAD is its timestamp and [nonce] defaults to 12 random bytes. */
    fun sealManifest(
        backupKey: ByteArray,
        manifest: BackupManifest,
        nonce: ByteArray = Sealing.randomBytes(12),
    ): ByteArray =
        sealFile(
            key = manifestKey(backupKey),
            aad = manifest.createdAtMillis.toString(),
            plaintext = wireJson.encodeToString(BackupManifest.serializer(), manifest).toByteArray(),
            compress = true,
            nonce = nonce,
        )

    /** Opens a manifest stored under [createdAtMillis]. */
    fun openManifest(backupKey: ByteArray, createdAtMillis: Long, file: ByteArray): BackupManifest =
        wireJson.decodeFromString(
            BackupManifest.serializer(),
            openFile(manifestKey(backupKey), createdAtMillis.toString(), file).toString(Charsets.UTF_8),
        )

    private fun sealFile(key: ByteArray, aad: String, plaintext: ByteArray, compress: Boolean, nonce: ByteArray): ByteArray {
        val body = if (compress) deflate(plaintext) else plaintext
        // Sealing works in Base64 text; the file stores the decoded raw bytes, which keeps files
        // about a quarter smaller.
        val sealed = Base64.getDecoder().decode(Sealing.seal(body, key, aad.toByteArray(), nonce))
        // The flags byte sits outside the sealed part but is not bound by the AAD; opening checks
        // it only against 0 and 1.
        return MAGIC + byteArrayOf(if (compress) FLAG_DEFLATE.toByte() else FLAG_RAW.toByte()) + sealed
    }

    /**
     * A stored file is opened with the same AAD its name implies, so chunks need their ID and
     * manifests their timestamp from the path.
     */
    private fun openFile(key: ByteArray, aad: String, file: ByteArray): ByteArray {
        // Shortest possible file: magic, flags byte and the sealing overhead.
        if (file.size < 33 ||
            !file.copyOf(MAGIC.size).contentEquals(MAGIC)
        ) {
            // Files shorter than 33 bytes or with other magic are rejected before any decryption
            // is tried.
            throw Failure("not a Dorvavio backup file")
        }
        val flags = file[MAGIC.size].toInt()
        // Only 0 (raw) and 1 (deflate) are known; any other byte, including negative values from a
        // signed read, is refused.
        if (flags !in FLAG_RAW..FLAG_DEFLATE) throw Failure("unknown flags $flags")

        val body = try {
            // The bytes after magic and flags are re-encoded to Base64 because that is the form
            // the sealing layer opens.
            val sealed = Base64.getEncoder().encodeToString(file.copyOfRange(MAGIC.size + 1, file.size))
            Sealing.open(sealed, key, aad.toByteArray())
        } catch (e: Throwable) {
            // Any failure in opening, whatever its cause, becomes one message, so a wrong key and
            // a tampered file look the same to callers.
            throw Failure("wrong key or damaged file")
        }
        return if (flags == FLAG_DEFLATE) inflate(body) else body
    }

    /** Raw deflate: no zlib header. */
    fun deflate(data: ByteArray): ByteArray {
        // The true flag selects raw deflate with no zlib header or checksum; inflate must use the
        // matching nowrap mode.
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
        deflater.setInput(data)
        deflater.finish()
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        // Loops until all input is flushed; a single deflate call may fill the 8 KiB buffer before
        // finishing.
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        // end() frees native memory; skipping it leaks until finalization.
        deflater.end()
        return out.toByteArray()
    }

    fun inflate(data: ByteArray): ByteArray {
        val inflater = Inflater(true)
        inflater.setInput(data)
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        try {
            while (!inflater.finished()) {
                val n = inflater.inflate(buffer)
                // Stops on truncated input or a needed dictionary instead of looping forever; the
                // output is then whatever was inflated so far.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(buffer, 0, n)
            }
        } finally {
            // end() frees native memory on every path, including data that is not deflate.
            inflater.end()
        }
        return out.toByteArray()
    }

    /** Why a file in the backup could not be opened. */
    class Failure(msg: String) : Exception(msg)

    /**
     * Unit Separator, a control byte that cannot appear in the type wire names.
     */
    private const val SEP = "\u001F"

    /** Half of a SHA-256 output. */
    private const val CHUNK_ID_BYTES = 16
}
