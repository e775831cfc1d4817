package app.dorvavio.protocol

import java.security.MessageDigest

/**
 * The BIP-39 vocabulary and its canonical way of turning 256 bits into 24 of its words:
 * 11 bits per word, and the last word carries a checksum of the first 32 bytes.
 */
object RecoveryWords {

    /** Exactly 2048 words; checked on load. */
    val list: List<String> by lazy {
        RecoveryWords::class.java.getResourceAsStream("/bip39-english.txt")!!
            .reader().use { it.readText() }.lines().filter { it.isNotBlank() }
            .also { require(it.size == 2048) }
    }

    /**
     * Keyed on the first four letters; BIP-39 words are unique in their first four, so no entry
     * overwrites another.
     */
    private val byPrefix: Map<String, Int> by lazy {
        list.withIndex().associate { (i, word) -> word.take(4) to i }
    }

    fun encode(entropy: ByteArray): List<String> {
        require(entropy.size == 32)
        // 32 entropy bytes plus one checksum byte give 264 bits, of which 24 × 11 = 264 are read;
        // all eight checksum bits land in the last word.
        val bits = entropy + checksum(entropy)
        return List(24) { i -> list[readBits(bits, i * 11, 11)] }
    }

    fun decode(text: String): ByteArray? = decodeOrProblem(text).first

    enum class Problem { WORD_COUNT, UNKNOWN_WORD, CHECKSUM }

    /** Why [text] is not a word list, for a message a person can act on. [null] means it is. */
    fun problem(text: String): Problem? = decodeOrProblem(text).second

    private fun decodeOrProblem(text: String): Pair<ByteArray?, Problem?> {
        val clean = text.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (clean.size != 24) return null to Problem.WORD_COUNT
        val indices = clean.map { word ->
            val i = list.indexOf(word)
            if (i >= 0) return@map i
            // Four letters are enough to name a word; accept those too.
            byPrefix[word.take(4)]?.takeIf { word.length >= 4 }
                ?: return null to Problem.UNKNOWN_WORD
        }
        // The buffer starts zeroed because writeBits only sets bits, never clears them.
        val bits = ByteArray(33)
        indices.forEachIndexed { word, index -> writeBits(bits, word * 11, 11, index) }
        val entropy = bits.copyOf(32)
        // A wrong word usually changes the entropy or the last eight bits, so a mismatch here
        // reports CHECKSUM, not UNKNOWN_WORD.
        if (bits[32] != checksum(entropy)) return null to Problem.CHECKSUM
        return entropy to null
    }

    private fun checksum(entropy: ByteArray): Byte =
        MessageDigest.getInstance("SHA-256").digest(entropy)[0]

    private fun readBits(bytes: ByteArray, start: Int, count: Int): Int {
        var v = 0
        for (b in start until start + count) {
            v = (v shl 1) or ((bytes[b / 8].toInt() shr (7 - b % 8)) and 1)
        }
        return v
    }

    private fun writeBits(bytes: ByteArray, start: Int, count: Int, value: Int) {
        for (k in 0 until count) {
            if ((value shr (count - 1 - k)) and 1 == 1) {
                val b = start + k
                bytes[b / 8] = (bytes[b / 8].toInt() or (1 shl (7 - b % 8))).toByte()
            }
        }
    }
}
