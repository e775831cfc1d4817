/*
 * One conversation line; HomeAsk.make counts each as its text and from UTF-8 bytes plus 40.
 */
package app.dorvavio.protocol

import kotlinx.serialization.Serializable

@Serializable
data class HomeLine(
    val from: String,
    val at: Long,
    val text: String,
)
