package app.dorvavio.protocol

import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * One Ed25519 key pair per device: the public key is the identity, made from a 32-byte seed.
 */
class Identity(private val seed: ByteArray) {
    init {
        // Ed25519PrivateKeyParameters reads exactly 32 bytes from offset 0; a shorter seed would
        // fail there instead of here.
        require(seed.size == 32) { "Ed25519 seed must be 32 bytes" }
    }

    private val privateKey = Ed25519PrivateKeyParameters(seed, 0)
    /**
     * The public key is derived once from the seed, so two Identities with the same seed share one
     * identity.
     */
    val publicKeyHex: String = Hex.encode(privateKey.generatePublicKey().encoded)

    /** The short ID: the first 8 hex characters of the public key. */
    val shortID: String get() = publicKeyHex.take(8)

    fun sign(data: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, privateKey)
        signer.update(data, 0, data.size)
        return signer.generateSignature()
    }

    companion object {
        fun generate(): Identity {
            val seed = ByteArray(32)
            SecureRandom().nextBytes(seed)
            return Identity(seed)
        }

        /** Checks a signature with the public key alone, so anyone can; bad input or an error gives false. */
        fun verify(signature: ByteArray, data: ByteArray, publicKeyHex: String): Boolean {
            // A key that is not valid hex, or not 32 bytes, gives false rather than throwing.
            val pub = Hex.decode(publicKeyHex) ?: return false
            // Ed25519 signatures are always 64 bytes; other sizes are rejected before the signer
            // runs.
            if (pub.size != 32 || signature.size != 64) return false
            return runCatching {
                val verifier = Ed25519Signer()
                verifier.init(false, Ed25519PublicKeyParameters(pub, 0))
                verifier.update(data, 0, data.size)
                verifier.verifySignature(signature)
            }.getOrDefault(false)
        }
    }
}
