package app.dorvavio.protocol

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The wire format for messages. The sender's signature covers every field except
 * `signature` itself, so anyone can verify a message against `senderPubkey` offline.
 */
@Serializable
data class MessageEnvelope(
    val v: Int,
    val alg: String,
    @SerialName("kind") val kindRaw: String,
    val senderPubkey: String,
    val gardenID: String,
    val body: String,
    val sentAtMillis: Long,
    val messageID: String,
    val signature: String,
) {
    /**
     * kindRaw is kept as the serialized "kind" string so the signed payload uses exactly the wire
     * text, whatever fromWire maps it to.
     */
    val kind: PayloadKind get() = PayloadKind.fromWire(kindRaw)

    // JSON is a transport, not the commitment: the signature covers a canonical
    // join of every field except `signature`, separated by the unit separator.
    val signingPayload: ByteArray
        get() = listOf(
            v.toString(), alg, kindRaw, senderPubkey, gardenID, body, sentAtMillis.toString(), messageID,
        ).joinToString("\u001f").toByteArray(Charsets.UTF_8)

    /**
     * True when this envelope is a current-version Ed25519 signature that verifies
     * against `senderPubkey`. Older-version envelopes are not trusted here.
     */
    val isVerified: Boolean
        get() = if (v != CURRENT_VERSION || alg != CURRENT_ALGORITHM) {
            // Both the version and the algorithm must match before any signature check runs, so v1
            // or non-ed25519 envelopes are rejected even if their bytes would verify.
            false
        } else {
            // A signature that is not valid hex makes the envelope unverified rather than
            // throwing.
            val sig = Hex.decode(signature) ?: return false
            Identity.verify(sig, signingPayload, senderPubkey)
        }

    fun encoded(): String = wireJson.encodeToString(serializer(), this)

    companion object {
        const val CURRENT_VERSION = 2
        const val CURRENT_ALGORITHM = "ed25519"

        fun decode(raw: String): MessageEnvelope = wireJson.decodeFromString(serializer(), raw)

        /** Build and sign an envelope as `identity`, addressed to `gardenID`. */
        fun make(
            kind: PayloadKind,
            body: String,
            gardenID: String,
            identity: Identity,
            sentAtMillis: Long = System.currentTimeMillis(),
            messageID: String = UUID.randomUUID().toString().uppercase(),
        ): MessageEnvelope {
            // The signature field is blanked here, but signingPayload leaves it out anyway, so its
            // placeholder value never reaches what gets signed.
            val unsigned = MessageEnvelope(
                v = CURRENT_VERSION,
                alg = CURRENT_ALGORITHM,
                kindRaw = kind.name,
                senderPubkey = identity.publicKeyHex,
                gardenID = gardenID,
                body = body,
                sentAtMillis = sentAtMillis,
                messageID = messageID,
                signature = "",
            )
            // copy keeps every signed field unchanged, so the signature stays valid for the
            // returned envelope; editing any other field afterwards breaks verification.
            return unsigned.copy(
                signature = Hex.encode(identity.sign(unsigned.signingPayload)),
            )
        }
    }
}
