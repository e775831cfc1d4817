package app.dorvavio.protocol

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Self-certifying gardenID for owned gardens. The ID is SHA-256 over "dorvavio/v1/garden", the
 * owner and the salt joined by unit separators, truncated to 32 lowercase hex chars — so anyone
 * with the ID plus the claimed owner and salt can recompute it and confirm this gardenID really
 * is that owner's garden.
 */
object OwnedGarden {

    /** Time bound for the legacy join path. */
    const val LEGACY_JOIN_CUTOFF_MILLIS = 1_793_145_600_000L

    fun id(owner: String, salt: String): String {
        val material = listOf("dorvavio/v1/garden", owner, salt).joinToString("\u001f").toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(material)
        // Taking 16 of the 32 digest bytes gives the 32 hex characters that isOwned requires.
        return Hex.encode(digest.copyOf(16))
    }

    /**
     * Uppercase hex or any other length is rejected, so IDs from make's uppercase UUID path never
     * count as owned.
     */
    fun isOwned(gardenID: String): Boolean = gardenID.length == 32 && gardenID.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Checking the format first means a malformed gardenID fails without hashing.
     */
    fun verify(gardenID: String, owner: String, salt: String): Boolean = isOwned(gardenID) && id(owner, salt) == gardenID

    fun newSalt(): String {
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return Hex.encode(bytes)
    }
}
