package app.dorvavio.protocol

/**
 * How Dorvavio pairs with a Dorvavio Home from a scanned code, and how it refuses codes that are not
 * a Home's.
 *
 * [check] decides which of the three outcomes a scan leads to.
 */
object HomePairing {

    /**
     * What happens to a scanned code.
     *
     * `NotHome` means the invite is not for a Home. `Ask` means a valid Home code: pair with
     * [Ask.chief] after the person confirms, replacing [Ask.replaces] if a different Home was
     * paired. `Refuse` means the code cannot pair a Home, with the reason to show.
     */
    sealed interface Check {
        data object NotHome : Check
        data class Refuse(val why: String) : Check
        data class Ask(val chief: String, val replaces: String?) : Check
    }

    /**
     * What a scanned code does, given the Home Dorvavio already has paired.
     *
     * Nothing is stored here; scanning the Home that is already paired gives no `replaces`.
     */
    fun check(scanned: String, invite: GardenInvite, current: String?): Check {
        // A Home flag that is false or null both fall through here, so only an explicit true goes
        // on to pairing checks.
        if (invite.home != true) return Check.NotHome
        // The link test comes before validity, so a link is refused even when its code is a
        // genuine Home code.
        if (QrCodes.isLink(scanned)) return Check.Refuse(FROM_LINK)
        val chief = invite.owner
        // The inviter must sign with the very key it names as owner; a code whose owner and
        // inviter differ is refused.
        if (!invite.isValidV2() || chief == null || invite.inviter?.pubkey != chief) {
            return Check.Refuse(NOT_ITS_CHIEF)
        }
        // Key comparison ignores case, so the same key in upper and lower hex counts as already
        // paired and gives no replacement.
        val replaces = current?.takeUnless { it.equals(chief, ignoreCase = true) }
        return Check.Ask(chief, replaces)
    }

    /** Shown when a Home code arrives through a link instead of a scan. */
    const val FROM_LINK =
        "A link can't pair a Dorvavio Home. Scan the code on your Home's own screen with Dorvavio."

    /** Shown when the code is not one a Home made for its own key. */
    const val NOT_ITS_CHIEF =
        "This isn't a code a Dorvavio Home makes, so nothing was joined."

    /**
     * The key's own fingerprint, for reading aloud: the first 16 characters of the key in groups
     * of four.
     */
    fun chiefID(pubkey: String): String =
        pubkey.take(16).chunked(4).joinToString(" ")
}
