package app.dorvavio.protocol

import java.util.Locale
import java.util.UUID

import kotlinx.serialization.Serializable

/**
 * Request to run an AI task over a time window.
 */
@Serializable
data class AIRequest(
    val requestID: String,
    val task: AITaskKind,
    val windowStartMillis: Long,
    val windowEndMillis: Long,
    val format: AIFormat
) {
    /**
     * Each catchUp call mints a new ID, so resending the same request must reuse the original
     * object. Window bounds pass through unchecked; callers must order them.
     */
    companion object {
        /** Build a catch-up request for the given window, using a fresh upper-case UUID as its ID. */
        fun catchUp(startMillis: Long, endMillis: Long, format: AIFormat = AIFormat.text): AIRequest =
            AIRequest(
                requestID = UUID.randomUUID().toString().uppercase(Locale.ROOT),
                task = AITaskKind.catchUp,
                windowStartMillis = startMillis,
                windowEndMillis = endMillis,
                format = format
            )
    }
}
