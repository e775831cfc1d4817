package app.dorvavio.protocol

import java.util.Base64
import kotlinx.serialization.Serializable

/**
 * Body of an [InnerMessage] with `kind == "image"`.
 * JPEG bytes travel as standard base64; receiving verifies the bounds below before decoding.
 */
@Serializable
data class ImageBody(
    val v: Int = 1,
    val mime: String = MIME,
    val w: Int,
    val h: Int,
    val data: String,
    val caption: String? = null,
) {
    /**
     * Throws on malformed base64; bodies returned by parse have already decoded once.
     */
    fun jpeg(): ByteArray = Base64.getDecoder().decode(data)

    companion object {
        const val KIND = "image"
        const val MIME = "image/jpeg"

        const val MAX_DATA_BYTES = 120_000
        const val MAX_CAPTION_BYTES = 4_000
        const val MAX_EDGE = 4096
        const val MAX_ENVELOPE_BYTES = 240_000
        const val MAX_CAPSULE_RAW_BYTES = 12_000

        // An empty caption becomes null.
        fun make(jpeg: ByteArray, w: Int, h: Int, caption: String): ImageBody = ImageBody(
            w = w, h = h,
            data = Base64.getEncoder().encodeToString(jpeg),
            caption = caption.ifEmpty { null },
        )

        /** Strict parse: returns null if [body] is not a well-formed, in-bounds image body. */
        fun parse(body: String): ImageBody? {
            val b = runCatching { wireJson.decodeFromString(serializer(), body) }.getOrNull() ?: return null
            if (b.v != 1 || b.mime != MIME) return null
            if (b.w !in 1..MAX_EDGE || b.h !in 1..MAX_EDGE) return null
            // Elvis binds tighter than >, so a missing caption counts as zero; the limit counts
            // UTF-8 bytes.
            if (b.caption?.toByteArray(Charsets.UTF_8)?.size ?: 0 > MAX_CAPTION_BYTES) return null
            val jpeg = runCatching { Base64.getDecoder().decode(b.data) }.getOrNull() ?: return null
            // Limits decoded bytes, not base64 text: 120,000 bytes encode as 160,000 characters.
            // Empty data fails.
            if (jpeg.isEmpty() || jpeg.size > MAX_DATA_BYTES) return null
            return b
        }
    }
}
