/*
 * Serializable set of task kinds, whose only value is catchUp.
 */
package app.dorvavio.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class AITaskKind {
    catchUp,
}
