/*
 * Serializable admit payload holding pubkey and join strings, where v defaults to 1.
 */
package app.dorvavio.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AdmitBody(
    val v: Int = 1,
    val pubkey: String,
    val join: String,
)
