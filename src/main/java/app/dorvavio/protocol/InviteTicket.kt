package app.dorvavio.protocol

import java.security.SecureRandom
import kotlinx.serialization.Serializable

/**
 * A signed, expiring invite grant. The inviter's member key signs the grant
 * domain-separated under the garden id, the grant id, the inviter key and the
 * expiry — so a grant can't be replayed across gardens or outlive its window.
 */
@Serializable
data class InviteTicket(
    val v: Int = 1,
    val inviteID: String,
    val inviter: String,
    val expiresAtMillis: Long,
    val sig: String,
) {
    /**
     * Built from the ticket's own fields, so altering any of them or passing another garden id
     * changes the bytes and breaks the signature; expiry is signed but not checked here.
     */
    fun signingPayload(gardenID: String): ByteArray =
        payload(gardenID, inviteID, inviter, expiresAtMillis)

    /** Valid: supported version, well-formed signature, authentic inviter. */
    fun verifies(gardenID: String): Boolean {
        // Any version other than 1 is rejected outright, since the payload layout is only defined
        // for version 1.
        if (v != 1) return false
        // A signature that is not valid hex fails verification instead of throwing.
        val signatureBytes = Hex.decode(sig) ?: return false
        return Identity.verify(signatureBytes, signingPayload(gardenID), inviter)
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val LIFETIME_MILLIS: Long = 24L * 60 * 60 * 1000 // one day

        /**
         * Fields are joined with the unit separator, U+001F, so adjacent values cannot shift into
         * one another unless a field itself holds that character.
         */
        private fun payload(
            gardenID: String,
            inviteID: String,
            inviter: String,
            expiresAtMillis: Long,
        ): ByteArray =
            listOf("dorvavio/v1/invite", gardenID, inviteID, inviter, expiresAtMillis.toString())
                .joinToString("\u001f").toByteArray(Charsets.UTF_8)

        /** A ticket for `gardenID`, signed by `inviter`'s member key. */
        fun make(
            gardenID: String,
            inviter: Identity,
            nowMillis: Long = System.currentTimeMillis(),
            inviteID: String = Hex.encode(ByteArray(8).also { SecureRandom().nextBytes(it) }),
        ): InviteTicket {
            // Expiry is absolute wall-clock time, so it is only as right as the issuer's clock.
            val expiresAtMillis = nowMillis + LIFETIME_MILLIS
            val signature = inviter.sign(payload(gardenID, inviteID, inviter.publicKeyHex, expiresAtMillis))
            return InviteTicket(
                v = 1,
                inviteID = inviteID,
                inviter = inviter.publicKeyHex,
                expiresAtMillis = expiresAtMillis,
                sig = Hex.encode(signature),
            )
        }
    }
}
