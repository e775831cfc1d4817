/*
 * Pins down signing keys and recovery. A signature must verify only under its own key and data,
 * and malformed keys or signatures must come back false. A root key must come back from its
 * recovery words and from its QR text. RecoveryWords must name the first thing wrong with a
 * phrase: word count, an unknown word, or the checksum. It also shows that decoding ignores case
 * and extra spaces and accepts four-letter prefixes.
 */
package app.dorvavio.protocol

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class KeysTest {
    @Test
    fun `a signature verifies under its own key only`() {
        val me = Identity.generate()
        val data = "hello".toByteArray()
        val sig = me.sign(data)
        assertTrue(Identity.verify(sig, data, me.publicKeyHex))
        // shortID is the first eight characters of the public key hex.
        assertEquals(me.publicKeyHex.take(8), me.shortID)
        assertFalse(Identity.verify(sig, data, Identity.generate().publicKeyHex))
        assertFalse(Identity.verify(sig, "hellO".toByteArray(), me.publicKeyHex))
        // A non-hex key, a key shortened to 62 characters and a signature cut to 63 bytes all
        // verify false rather than throwing.
        assertFalse(Identity.verify(sig, data, "zz" + me.publicKeyHex.drop(2)))
        assertFalse(Identity.verify(sig, data, me.publicKeyHex.take(62)))
        assertFalse(Identity.verify(sig.copyOf(63), data, me.publicKeyHex))
    }

    @Test
    fun `a root comes back from its words and its qr`() {
        val zero = RootKey(ByteArray(32))
        assertEquals(List(23) { "abandon" } + "art", zero.words)
        val root = RootKey.generate()
        assertContentEquals(root.bytes, RootKey.fromWords(root.words.joinToString(" "))!!.bytes)
        assertContentEquals(root.bytes, RootKey.fromQr(root.qr)!!.bytes)
        // QR text in the key's shape, but with a payload that does not yield a root, gives null.
        assertNull(RootKey.fromQr("dorvavio-key:1:AAAA"))
    }

    @Test
    fun `problem names what is wrong with the words`() {
        val words = RootKey.generate().words
        assertNull(RecoveryWords.problem(words.joinToString(" ")))
        // With one word missing, the problem is WORD_COUNT. A word that is not in the list is
        // UNKNOWN_WORD.
        assertEquals(RecoveryWords.Problem.WORD_COUNT, RecoveryWords.problem(words.drop(1).joinToString(" ")))
        assertEquals(RecoveryWords.Problem.UNKNOWN_WORD, RecoveryWords.problem((listOf("qqqq") + words.drop(1)).joinToString(" ")))
        // The all-zero entropy with the wrong last word fails its checksum.
        assertEquals(RecoveryWords.Problem.CHECKSUM, RecoveryWords.problem((List(23) { "abandon" } + "abandon").joinToString(" ")))
        // Four letters name a word; three do not.
        assertContentEquals(ByteArray(32), RecoveryWords.decode((List(23) { "aban" } + "art").joinToString("  ").uppercase()))
        assertEquals(RecoveryWords.Problem.UNKNOWN_WORD, RecoveryWords.problem((List(23) { "aba" } + "art").joinToString(" ")))
    }
}
