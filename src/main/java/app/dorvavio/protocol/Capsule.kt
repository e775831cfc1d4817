package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * Opaque drop capsule. `ct` is the sealed payload; only holders of the garden key
 * can open it.
 *
 * Fields mirror the on-air JSON.
 */
@Serializable
data class Capsule(
    val cap: Int = 1,
    val id: String,
    val tag: String,
    val epoch: Long,
    val ct: String,
) {
    /**
     * Serialises with the shared wire JSON settings, so the output matches what peers parse.
     */
    fun encoded(): String = wireJson.encodeToString(serializer(), this)
}
