package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * Envelope body of a remove message: the public key of the member it names.
 */
@Serializable
data class RemoveBody(
    val v: Int = 1,
    val pubkey: String,
)
