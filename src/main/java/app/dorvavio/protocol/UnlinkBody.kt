/*
 * Serializable payload holding a version number and a device string.
 */
package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing v becomes 1; device is required.
 */
@Serializable
data class UnlinkBody(
    val v: Int = 1,
    val device: String,
)
