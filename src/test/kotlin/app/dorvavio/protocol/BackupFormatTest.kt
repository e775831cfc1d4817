/*
 * Checks that backups round-trip: chunks of envelopes or image bytes, and a manifest, are sealed
 * under a root key's backup key and must open back unchanged. Chunk ids must depend on the key,
 * the chunk type and the content. A wrong key, a wrong name or a tampered file must surface as
 * BackupFormat.Failure. All tests share one generated root and its backup key, so the ids and
 * seals made within a test can be compared with each other.
 */
package app.dorvavio.protocol

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals

class BackupFormatTest {
    private val root = RootKey.generate()
    private val key = root.backupKey

    @Test
    fun `envelopes, images and a manifest open back under the backup key`() {
        val me = root.identity
        val envelopes = listOf(Envelopes.text("one", "g1", me).encoded(), Envelopes.text("two", "g1", me).encoded())
        val (id, file) = BackupFormat.sealChunk(key, BackupFormat.ChunkType.ENVELOPES, BackupFormat.envelopeBatch(envelopes))
        // The chunk path fans out by the id's first two characters: a chunk with id X lives at
        // chunks/<first two of X>/X.svc.
        assertEquals("chunks/${id.take(2)}/$id.svc", BackupFormat.chunkPath(id))
        // The envelope batch must decode back to the same encoded strings, in the same order.
        assertEquals(envelopes, BackupFormat.envelopesOf(BackupFormat.openChunk(key, id, file)))
        val jpeg = Sealing.randomBytes(5000)
        val (imageID, image) = BackupFormat.sealChunk(key, BackupFormat.ChunkType.IMAGE, jpeg)
        // Image chunks carry raw bytes with no batching, so opening one returns exactly the sealed
        // bytes.
        assertContentEquals(jpeg, BackupFormat.openChunk(key, imageID, image))

        val manifest = BackupManifest(
            createdAtMillis = 42, platform = "android", pubkey = me.publicKeyHex,
            profile = BackupManifest.Profile("Ann", "🌱"),
            gardens = listOf(BackupManifest.Garden(gardenID = "g1", name = "G", chunks = listOf(id), images = listOf(imageID))),
            senderKeys = listOf(BackupManifest.SenderKey("g1", me.publicKeyHex, Sealing.newKeyID(), Hex.encode(Sealing.newSenderKey()))),
        )
        // A manifest's path and its open call are both keyed by createdAtMillis, here 42. The
        // wrong-number case in the failure test relies on that.
        assertEquals("manifests/42.svm", BackupFormat.manifestPath(42))
        assertEquals(manifest, BackupFormat.openManifest(key, 42, BackupFormat.sealManifest(key, manifest)))
    }

    @Test
    fun `chunk ids are keyed and typed`() {
        val bytes = "same".toByteArray()
        val id = BackupFormat.chunkID(key, BackupFormat.ChunkType.IMAGE, bytes)
        // sealChunk must return the same id that chunkID computes on its own, so an id can be
        // known before anything is sealed.
        assertEquals(id, BackupFormat.sealChunk(key, BackupFormat.ChunkType.IMAGE, bytes).first)
        // The same bytes give a different id under another chunk type, and under another backup
        // key.
        assertNotEquals(id, BackupFormat.chunkID(key, BackupFormat.ChunkType.ENVELOPES, bytes))
        assertNotEquals(id, BackupFormat.chunkID(RootKey.generate().backupKey, BackupFormat.ChunkType.IMAGE, bytes))
    }

    @Test
    fun `a wrong key, another name or a foreign file throws Failure`() {
        val (id, file) = BackupFormat.sealChunk(key, BackupFormat.ChunkType.ENVELOPES, "x".toByteArray())
        val other = RootKey.generate().backupKey
        assertFailsWith<BackupFormat.Failure> { BackupFormat.openChunk(other, id, file) }
        // Opening a file under an id other than the one it was sealed with fails, so a file cannot
        // be passed off as another chunk.
        assertFailsWith<BackupFormat.Failure> { BackupFormat.openChunk(key, "0".repeat(32), file) }
        // A file of zeros, a file cut to 32 bytes and a file with one byte changed must all fail
        // rather than open.
        assertFailsWith<BackupFormat.Failure> { BackupFormat.openChunk(key, id, ByteArray(40)) }
        assertFailsWith<BackupFormat.Failure> { BackupFormat.openChunk(key, id, file.copyOf(32)) }
        assertFailsWith<BackupFormat.Failure> { BackupFormat.openChunk(key, id, file.copyOf().also { it[4] = 2 }) }
        val manifest = BackupFormat.sealManifest(key, BackupManifest(createdAtMillis = 1, platform = "p", pubkey = "k",
            profile = BackupManifest.Profile("A", "a"), gardens = emptyList(), senderKeys = emptyList()))
        // A manifest sealed with createdAtMillis 1 does not open when asked for as 2, and a chunk
        // file does not open as a manifest.
        assertFailsWith<BackupFormat.Failure> { BackupFormat.openManifest(key, 2, manifest) }
        assertFailsWith<BackupFormat.Failure> { BackupFormat.openManifest(key, 1, file) }
    }
}
