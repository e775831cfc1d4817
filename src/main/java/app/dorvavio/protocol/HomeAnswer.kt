/*
 * Serializable record that ties a request ID to garden, task, text and model fields.
 */
package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * When decoding, v falls back to 1 and gardenID to null if missing; every other field is required.
 */
@Serializable
data class HomeAnswer(
    val v: Int = 1,
    val requestID: String,
    val gardenID: String? = null,
    val gardenName: String,
    val task: HomeTask,
    val text: String,
    val model: String,
    val at: Long,
)
