package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/**
 * One have frame of thread sync ([Sync.haveFrames]): the message ids a device holds since
 * [since], the last frame of a room marked [complete]. `link` and `type` tell it apart on the
 * wire ([LinkFrames.parse]).
 */
@Serializable
data class HaveFrame(
    val link: Int = 1,
    val type: String = "have",
    val messageIDs: List<String>,
    val since: Long,
    val complete: Boolean,
    val gardenID: String,
)
