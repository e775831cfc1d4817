package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * Garden invite sent to a contact so the receiving device can create the garden.
 *
 * ## v2 (current)
 *
 * - `v` is the literal `2`.
 * - `owner` and `salt` let the receiver check `gardenID` through `OwnedGarden.verify`.
 * - `roster`, if present, lists the garden's current members.
 * - `inviter` is the inviter's `ContactCard`.
 * - `ticket` is required; it must name the inviter's pubkey and verify against `gardenID`.
 * - `home` flags the inviter's home garden.
 *
 * ## v1 (legacy)
 *
 * - Only `gardenID`, `name` and the roster pubkeys are checked.
 *
 * Either version may be received; the receiver picks the path based on `v`.
 */
@Serializable
data class GardenInvite(
    /** `2` for v2 invites, `1` for legacy ones. */
    val v: Int = CURRENT_VERSION,
    /** Garden identifier; checked against `owner` and `salt` on v2. */
    val gardenID: String,
    /** Display name. Not used for identity. */
    val name: String,
    /** UI hint. Not used for identity. */
    val emoji: String,
    /** Inviter-supplied current roster. May be empty. */
    val roster: List<ContactCard> = emptyList(),
    /** Garden owner pubkey. v2 only. */
    val owner: String? = null,
    /** Salt used with `owner` to verify `gardenID`. v2 only. */
    val salt: String? = null,
    /** The inviter's contact card. v2 only. */
    val inviter: ContactCard? = null,
    /** The inviter's authorization to admit. Required for a valid v2 invite. */
    val ticket: InviteTicket? = null,
    /** `true` for the inviter's home garden. v2 only. */
    val home: Boolean? = null,
) {
    companion object {
        const val CURRENT_VERSION = 2
    }

    /** `true` if this v2 invite is well-formed and holds up: it checks the name, the
     *  owner/salt against `gardenID`, the inviter card, and the ticket. */
    fun isValidV2(): Boolean {
        // Any other version, including v1, fails here, so a caller must branch on v before
        // choosing which check to run.
        if (v != 2) return false
        if (name.isEmpty()) return false
        val o = owner ?: return false
        val s = salt ?: return false
        val inv = inviter ?: return false
        // This checks only that the pubkey decodes as hex. Its length is not checked here.
        Hex.decode(inv.pubkey) ?: return false  // inviter pubkey must decode as hex
        // This ties gardenID to the owner and salt, so an invite cannot claim someone else's
        // garden ID under a different owner.
        if (!OwnedGarden.verify(gardenID, o, s)) return false
        val t = ticket ?: return false
        // The ticket's inviter must match the inviter card's pubkey, so a valid ticket from one
        // member cannot be attached to an invite from another.
        if (t.inviter != inv.pubkey) return false  // ticket must be signed by the inviter
        if (!t.verifies(gardenID)) return false
        return true
    }

    /** Legacy v1 validity check: requires `gardenID`, `name`, and hex-decodable
     *  roster pubkeys. */
    fun isValidV1(): Boolean {
        if (v != 1) return false
        // Unlike v2, an empty gardenID is rejected explicitly here, because v1 has no owner or
        // salt to verify it.
        if (gardenID.isEmpty() || name.isEmpty()) return false
        // An empty roster passes. A single undecodable pubkey rejects the whole invite.
        for (m in roster) {
            Hex.decode(m.pubkey) ?: return false
        }
        return true
    }
}
