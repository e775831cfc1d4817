package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * A person's signed word that a device key is theirs. The person's key signs the device key
 * and the epoch, domain-separated, so the cert speaks for that one device card only.
 */
@Serializable
data class DeviceCert(
    val v: Int = 1,
    val person: String,
    val device: String,
    val epoch: Long,
    val sig: String,
) {
    /** True when this cert names [card]'s key and epoch and the person's signature holds. */
    fun vouchesFor(card: ContactCard): Boolean {
        // Each field must match the card before the signature is checked, so a cert for another
        // device key or another epoch never vouches.
        if (v != 1 || card.pubkey != device || card.deviceEpoch != epoch) return false
        // A signature that is not valid hex gives false here instead of throwing.
        val signatureBytes = Hex.decode(sig) ?: return false
        return Identity.verify(signatureBytes, payload(person, device, epoch), person)
    }

    /**
     * make and vouchesFor build the same payload, so changing the tag, the order or the separator
     * makes every issued cert fail.
     */
    companion object {
        /** Fields joined with the unit separator, the way [InviteTicket] signs. */
        private fun payload(person: String, device: String, epoch: Long): ByteArray =
            listOf("dorvavio/v1/device", person, device, epoch.toString())
                .joinToString("\u001f").toByteArray(Charsets.UTF_8)

        /** A cert for [device] at [epoch], signed by [person]. */
        fun make(person: Identity, device: String, epoch: Long): DeviceCert = DeviceCert(
            person = person.publicKeyHex,
            device = device,
            epoch = epoch,
            sig = Hex.encode(person.sign(payload(person.publicKeyHex, device, epoch))),
        )
    }
}
