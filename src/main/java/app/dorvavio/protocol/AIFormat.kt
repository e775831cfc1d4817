package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/** Output format requested. */
@Serializable
enum class AIFormat { text, html }
