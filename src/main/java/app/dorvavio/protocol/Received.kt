package app.dorvavio.protocol

/**
 * The outcome of checking an incoming frame. It only answers "is this message genuine,
 * and is it for the expected garden?". Deciding what to do with it is the caller's business.
 */
sealed interface Received {
    /** A message whose signature checked out and which is addressed to the expected garden. */
    data class Accepted(val envelope: MessageEnvelope, val raw: String) : Received

    /** The frame is garbage, forged, or addressed to a different garden. */
    data class Rejected(val reason: Reason) : Received

    /**
     * Each reason names the first check that failed, so a message can be rejected for only one of
     * them.
     */
    enum class Reason {
        /** Not an envelope at all. Line noise, a different app on the same channel. */
        Undecodable,

        /** An envelope whose signature does not verify. Tampered with, or broken. */
        BadSignature,

        /** A valid message, but for another garden. It is none of ours to act on. */
        WrongGarden,

        /** A join, profile, or leave whose card does not match its sender — spoofing. */
        CardMismatch,
    }
}
