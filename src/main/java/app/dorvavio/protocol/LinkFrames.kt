package app.dorvavio.protocol

import kotlinx.serialization.json.jsonObject

/**
 * Link-frame classification.
 *
 * [parse] is a cheap pre-check (contains `"link"`) then a real parse, so
 * other text is rejected without field extraction. A link frame of an
 * unrecognised or undecodable type comes out as [Parsed.Unknown].
 */
object LinkFrames {

    sealed interface Parsed {
        /** A `have` frame. */
        data class Have(val frame: HaveFrame) : Parsed

        /** Any other or undecodable link frame. */
        data object Unknown : Parsed
    }

    /** Returns null for anything that isn't a link frame at all. */
    fun parse(raw: String): Parsed? {
        // This substring test is only a quick filter. The parse below still decides.
        if ("\"link\"" !in raw) return null
        val obj = runCatching { wireJson.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null
        // Matching the substring is not enough: the parsed object itself must have a top-level
        // "link" key.
        if ("link" !in obj) return null
        // A JSON string prints with its quotes, which trim strips. A non-string type falls through
        // to Unknown.
        return when (obj["type"]?.toString()?.trim('"')) {
            "have" -> runCatching { wireJson.decodeFromJsonElement(HaveFrame.serializer(), obj) }
                .getOrNull()?.let(Parsed::Have) ?: Parsed.Unknown
            else -> Parsed.Unknown
        }
    }
}
