/*
 * Serializable message body pairing a key ID with a list of boxes; when decoding, v defaults to 1
 * if absent.
 */
package app.dorvavio.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SenderKeyBody(
    val v: Int = 1,
    val keyID: String,
    val boxes: List<Box>,
) {
    /**
     * Each element of boxes is serialized as a nested object holding three string fields.
     */
    @Serializable
    data class Box(
        val to: String,
        val epk: String,
        val box: String,
    )
}
