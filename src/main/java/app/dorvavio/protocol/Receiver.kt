package app.dorvavio.protocol

/**
 * The shared acceptance rule for incoming frames.
 */
object Receiver {

    /**
     * Checks run in a fixed order and the first failure wins, so a frame that is both forged and
     * for another garden reports BadSignature, never WrongGarden.
     */
    fun check(raw: String, gardenID: String): Received {
        val envelope = runCatching { MessageEnvelope.decode(raw) }.getOrNull()
            ?: return Received.Rejected(Received.Reason.Undecodable)

        if (!envelope.isVerified) return Received.Rejected(Received.Reason.BadSignature)

        // Messages for other gardens are not ours to act on.
        if (envelope.gardenID != gardenID) return Received.Rejected(Received.Reason.WrongGarden)

        // The envelope signature vouches only for whoever sent it.
        // The sender in the header must hold the key in the card carried in the body.
        if (envelope.kind == PayloadKind.join || envelope.kind == PayloadKind.profile || envelope.kind == PayloadKind.leave) {
            // A body that fails to parse as a card is treated like a mismatched one, so these
            // kinds are never accepted without a readable card.
            val card = runCatching {
                wireJson.decodeFromString<ContactCard>(envelope.body)
            }.getOrNull()
            if (card == null || card.pubkey != envelope.senderPubkey) {
                return Received.Rejected(Received.Reason.CardMismatch)
            }
        }

        // The original text is kept alongside the decoded envelope so callers can store or forward
        // exactly what was received.
        return Received.Accepted(envelope, raw)
    }
}
