package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * Contact card.
 *
 * `kx` is an optional key string; a card without it still parses.
 *
 * `invite` is the optional invite ticket. Absence means no invite on this card.
 *
 * `deviceEpoch` + `device` carry the optional device cert.
 */
@Serializable
data class ContactCard(
    val v: Int = CURRENT_VERSION,
    val pubkey: String,
    val displayName: String,
    val emoji: String,
    val kx: String? = null,
    val invite: InviteTicket? = null,
    val deviceEpoch: Long? = null,
    val device: DeviceCert? = null
) {
    companion object {
        /**
         * Default for `v`, so new cards and parsed cards that omit `v` both read as version 1;
         * raising it changes what freshly built cards claim.
         */
        const val CURRENT_VERSION: Int = 1
    }
}
