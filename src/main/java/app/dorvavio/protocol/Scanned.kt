package app.dorvavio.protocol

/**
 * A decoded QR: either a contact card or a garden invite.
 */
sealed interface Scanned {
    /**
     * Sealed, so a when over Scanned covers both cases without an else branch.
     */
    data class Contact(val card: ContactCard) : Scanned
    data class Garden(val invite: GardenInvite) : Scanned
}
