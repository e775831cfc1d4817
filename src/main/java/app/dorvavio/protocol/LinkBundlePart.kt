/*
 * Serializable record for one numbered part of a set, with v defaulting to 1.
 */
package app.dorvavio.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkBundlePart(
    val v: Int = 1,
    val part: Int,
    val of: Int,
    val mac: String,
    val box: String,
)
