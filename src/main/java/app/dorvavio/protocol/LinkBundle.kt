package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * A device-link bundle: the device certificate, the person's contact card,
 * the garden list and the sender keys.
 *
 * @property v          Bundle version; defaults to 1.
 * @property cert       The device certificate.
 * @property person     The person's contact card.
 * @property gardens    Identity data for each garden.
 * @property senderKeys The garden sender keys.
 */
@Serializable
data class LinkBundle(
    val v: Int = 1,
    val cert: DeviceCert,
    val person: ContactCard,
    val gardens: List<Garden>,
    val senderKeys: List<Key>,
) {
    /**
     * Identity data for one garden.
     *
     * @property gardenID Garden identifier.
     * @property name     Display name.
     * @property emoji    Avatar emoji.
     * @property owner    Garden owner, or `null` when absent.
     * @property salt     Garden salt, or `null` when absent.
     */
    @Serializable
    data class Garden(
        val gardenID: String,
        val name: String,
        val emoji: String,
        val owner: String? = null,
        val salt: String? = null,
    )

    /**
     * One garden sender key.
     *
     * @property gardenID Garden the key belongs to.
     * @property sender   Sender identifier.
     * @property keyID    Key identifier.
     * @property key      The encoded key.
     */
    @Serializable
    data class Key(
        val gardenID: String,
        val sender: String,
        val keyID: String,
        val key: String,
    )
}
