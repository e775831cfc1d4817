/*
 * Defines the kotlinx.serialization model of a backup: one manifest with a format number v, a
 * profile, and flat lists of gardens and sender keys, each encoded as a nested object.
 */
package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * The backup manifest: the profile, gardens and sender keys captured at
 * `createdAtMillis`.
 */
@Serializable
data class BackupManifest(
    val v: Int = 1,
    val createdAtMillis: Long,
    val platform: String,
    val pubkey: String,
    val profile: Profile,
    val gardens: List<Garden>,
    val senderKeys: List<SenderKey>,
) {
    /**
     * Both fields lack defaults, so decoding fails if either is missing.
     */
    @Serializable
    data class Profile(
        val name: String,
        val emoji: String,
    )

    /**
     * Only gardenID, name and chunks are required when decoding; a missing settings object decodes
     * as Settings() with both flags false.
     */
    @Serializable
    data class Garden(
        val gardenID: String,
        val name: String,
        val emoji: String = "🌳",
        val owner: String? = null,
        val salt: String? = null,
        val inviter: String? = null,
        val createdAtMillis: Long = 0L,
        val favorite: Boolean = false,
        val blocked: List<String> = emptyList(),
        val settings: Settings = Settings(),
        val chunks: List<String>,
        val images: List<String> = emptyList(),
        val tombstones: List<String> = emptyList(),
    )

    @Serializable
    data class Settings(
        val autoApprove: Boolean = false,
        val keepFullPhotos: Boolean = false,
    )

    /**
     * Entries are not grouped by garden, so several can share one gardenID.
     */
    @Serializable
    data class SenderKey(
        val gardenID: String,
        val sender: String,
        val keyID: String,
        val key: String,
    )
}
