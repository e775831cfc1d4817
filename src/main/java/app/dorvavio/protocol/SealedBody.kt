package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/** Sealed body on the wire; the version v defaults to 1. */
@Serializable
data class SealedBody(
    val v: Int = 1,
    val keyID: String,
    val n: Int,
    val ct: String,
)
