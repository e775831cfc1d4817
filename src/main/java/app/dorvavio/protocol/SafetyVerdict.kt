/*
 * A three-level safety rating that kotlinx serialization encodes by its constant names.
 */
package app.dorvavio.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class SafetyVerdict { ok, cautious, unsafe }
