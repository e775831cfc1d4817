package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * A device's announcement of its own capability ([Capability]).
 */
@Serializable
internal data class CapabilityAnnounce(val capability: String) {
    /**
     * Computed on each read from the identifier; unknown strings give 0, the same as NONE.
     */
    val rank: Int get() = Capability.rank(capability)
}
