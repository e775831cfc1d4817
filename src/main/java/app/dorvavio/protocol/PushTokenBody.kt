package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * The push-token event body: [p] selects the handler, [t] is the opaque token,
 * with optional [env] and [e].
 */
@Serializable
internal data class PushTokenBody(
    val v: Int = 1,
    val p: String,
    val t: String,
    val env: String? = null,
    val e: Long? = null,
)
