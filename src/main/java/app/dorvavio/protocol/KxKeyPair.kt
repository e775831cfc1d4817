/*
 * Holds a 32-byte X25519 private key, derives its public key once at construction, and computes
 * 32-byte shared secrets with peer public keys. generate() fills a new key from SecureRandom, and
 * each agree() call builds its own agreement from the stored key parameters.
 */
package app.dorvavio.protocol

import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

class KxKeyPair(val privateKey: ByteArray) {
    init {
        // X25519 private keys are exactly 32 bytes
        require(privateKey.size == 32)
    }

    private val priv = X25519PrivateKeyParameters(privateKey, 0)
    val publicKey: ByteArray = priv.generatePublicKey().encoded

    val publicKeyHex: String get() = Hex.encode(publicKey)

    fun agree(peerPublic: ByteArray): ByteArray {
        val out = ByteArray(32)
        val agreement = X25519Agreement()
        agreement.init(priv)
        // The peer key is read as 32 bytes from offset 0.
        agreement.calculateAgreement(X25519PublicKeyParameters(peerPublic, 0), out, 0)
        return out
    }

    companion object {
        fun generate(): KxKeyPair {
            val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
            return KxKeyPair(key)
        }
    }
}
