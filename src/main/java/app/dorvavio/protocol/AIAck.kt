package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/** Acknowledgement carrying the ID of the request it answers. */
@Serializable
data class AIAck(val requestID: String)
