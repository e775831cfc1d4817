/*
 * Serializable reply record that ties generated content and its format to a request ID.
 */
package app.dorvavio.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AIResponse(
    val requestID: String,
    val format: AIFormat,
    val content: String,
    val generatedBy: String,
    val safety: String,
)
