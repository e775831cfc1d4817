package app.dorvavio.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class PayloadKind {
    /**
     * Wire names are the enum names, so renaming an entry changes what is sent and what is
     * accepted.
     */
    text, profile, join, leave, capability,
    aiRequest, aiResponse, aiAck,
    homeAsk, homeAnswer,
    senderKey,
    sealed,
    admit,
    remove,
    unlink,
    linkBundle,
    /** An unrecognized kind. */
    unknown;

    /**
     * True for the AI request/response/ack, home ask/answer and [linkBundle] kinds.
     */
    val isPrivate: Boolean get() = this == aiRequest || this == aiResponse || this == aiAck
            || this == homeAsk || this == homeAnswer || this == linkBundle

    /**
     * fromWire never returns a real kind for the name "unknown", so that name is treated the same
     * as an unrecognised one.
     */
    companion object {
        /** An unknown kind maps to [unknown] instead of throwing. */
        fun fromWire(name: String): PayloadKind =
            entries.firstOrNull { it.name == name && it != unknown } ?: unknown
    }
}
