package app.dorvavio.protocol

/**
 * Dorvavio capability identifiers.
 *
 * A capability is the class of on-device model a device runs. Devices announce it with
 * [CapabilityAnnounce]; [rank] orders the classes.
 */
object Capability {
    /** The 3B-class base rung. */
    const val FOUNDATION_3B = "foundation-3b"

    /** The large rung: `gpt-oss:20b`. */
    const val GPT_OSS_20B = "gpt-oss:20b"

    /** Ranked the same as [FOUNDATION_3B]. */
    const val GEMINI_NANO = "gemini-nano"

    /** Meets no rung. */
    const val NONE = "none"

    /** Ordinal of a capability; unknown identifiers rank 0. */
    fun rank(capability: String): Int = when (capability) {
        // Highest rung; a device ranking 2 meets every lower rung.
        GPT_OSS_20B -> 2
        // Both 3B-class identifiers share rank 1, so comparisons treat them as equal.
        FOUNDATION_3B, GEMINI_NANO -> 1
        else -> 0
    }
}
