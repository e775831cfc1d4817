/*
 * Pairs a kind tag with a string body whose format that kind selects.
 */
package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * With kind "image", body is the text that ImageBody.parse decodes and bounds-checks.
 */
@Serializable
data class InnerMessage(
    val kind: String,
    val body: String,
)
