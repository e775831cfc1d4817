package app.dorvavio.protocol

import java.util.Base64

/**
 * Root key. One secret per identity; everything derives from it.
 * The root IS the identity secret; kx + backup keys have their OWN info labels.
 */
class RootKey(val bytes: ByteArray) {
    init { require(bytes.size == 32) { "root must be 32 bytes" } }

    /** The identity built directly from the root secret. */
    val identity: Identity get() = Identity(bytes)

    /**
     * Distinct info labels with an empty salt give independent keys from one root; renaming a
     * label changes that key for every existing root.
     */
    val kx: KxKeyPair get() = KxKeyPair(derive("dorvavio/v1/kx", 32))
    val backupKey: ByteArray get() = derive("dorvavio/v1/backup", 32)
    val backupID: String get() = Hex.encode(derive("dorvavio/v1/backup-id", 16))
    val words: List<String> get() = RecoveryWords.encode(bytes)
    val qr: String get() = QR_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun derive(info: String, length: Int) =
        Sealing.hkdf(bytes, ByteArray(0), info.toByteArray(Charsets.UTF_8), length)

    companion object {
        const val QR_PREFIX = "dorvavio-key:1:"

        fun generate() = RootKey(Sealing.randomBytes(32))

        fun fromWords(text: String): RootKey? = RecoveryWords.decode(text)?.let { RootKey(it) }

        fun fromQr(scanned: String): RootKey? {
            if (!scanned.startsWith(QR_PREFIX)) return null
            val raw = runCatching {
                // Malformed Base64 returns null instead of throwing.
                Base64.getUrlDecoder().decode(scanned.removePrefix(QR_PREFIX))
            }.getOrNull() ?: return null
            // A wrong length returns null, since the constructor would throw.
            return if (raw.size == 32) RootKey(raw) else null
        }
    }
}
