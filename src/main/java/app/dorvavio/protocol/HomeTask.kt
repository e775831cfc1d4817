package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * A request to a Dorvavio Home, from a fixed set of tasks.
 */
@Serializable
enum class HomeTask {
    /**
     * These names are the serialized values, so renaming a constant changes what is sent.
     */
    summary,
    debates,
    perspectives,
    catchup;
}
