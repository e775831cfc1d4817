package app.dorvavio.protocol

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * QR codes: the on-screen QR carries base64(deflate(json)) of a garden invite or
 * contact card — a flat ASCII string.
 */
object QrCodes {
    // https://dorvavio.app/i#PAYLOAD (optionally www., optionally /i/#)
    private val LINK = Regex(
        """^https?://(?:www\.)?dorvavio\.app/i/?#(.+)$""", RegexOption.IGNORE_CASE,
    )

    private const val MAX_INFLATED = 64 * 1024

    /** The invite-link prefix; the payload follows the fragment marker. */
    const val INVITE_LINK = "https://dorvavio.app/i#"

    /** Encode a garden invite — see [GardenInvite].*/
    fun encode(invite: GardenInvite): String = encode(wireJson.encodeToString(GardenInvite.serializer(), invite))

    /** Encode a contact's 1:1 card — see [ContactCard]. */
    fun encode(card: ContactCard): String = encode(wireJson.encodeToString(ContactCard.serializer(), card))

    fun encode(json: String): String {
        // nowrap writes raw deflate with no zlib header, so the Inflater on the decode side must
        // also use nowrap.
        val d = Deflater(Deflater.DEFAULT_COMPRESSION, /* nowrap = */ true)
        d.setInput(json.toByteArray(Charsets.UTF_8))
        d.finish()
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        // This loop drains output in 4 KB chunks until the deflater reports that all finished
        // input is written.
        while (!d.finished()) out.write(buf, 0, d.deflate(buf))
        d.end()
        return Base64.getEncoder().encodeToString(out.toByteArray()) // standard base64 — ASCII, QR-friendly
    }

    /**
     * The shareable invite URL: [INVITE_LINK] followed by the payload as base64url
     * (`-`/`_`, unpadded). [payload] reverses it (map `-`/`_`→`+`/`/`, restore padding).
     */
    fun inviteLink(invite: GardenInvite): String {
        // Only '+' and '/' are remapped, because these two characters clash with URL syntax.
        val s = encode(invite).replace('+', '-').replace('/', '_')
        // The padding is dropped here and payload() adds it back on decode.
        return INVITE_LINK + s.trimEnd('=')
    }

    /** Whether a scanned string is an invite link rather than a raw QR payload. */
    fun isLink(scanned: String): Boolean = LINK.containsMatchIn(scanned.trim())

    /**
     * The raw base64 deflate-payload extracted from [scanned] — whether [scanned] is an invite
     * URL or already the raw QR form (trims whitespace).
     */
    internal fun payload(scanned: String): String {
        val s = scanned.trim()
        return LINK.find(s)?.let {
            val b = it.groupValues[1].replace('-', '+').replace('_', '/')
            // Base64 pads to a multiple of four, so a 10-character body gets two '=' and a
            // 12-character body gets none.
            b + "=".repeat((4 - b.length % 4) % 4) // restore base64 pad
        } ?: s
    }

    /**
     * Decode and inflate [scanned] (an invite link or a raw base64 payload) to its JSON
     * text, without parsing it — null if it isn't one of ours.
     *
     * Any failure — bad base64, inflate error, empty output, non-UTF-8 — returns null.
     * Inflation is a single pass into a bounded buffer.
     */
    fun decodeJson(scanned: String): String? {
        // Decoder errors become null, so a scan that isn't valid base64 is a miss rather than a
        // crash.
        val bytes = try { Base64.getDecoder().decode(payload(scanned)) } catch (_: Throwable) { null }
            ?: return null
        val inf = Inflater(/* nowrap = */ true)
        return try {
            inf.setInput(bytes)
            val out = ByteArray(MAX_INFLATED)
            // A single inflate call stops at the buffer size, so any payload over MAX_INFLATED is
            // cut short rather than grown.
            val n = inf.inflate(out) // one pass; bounded buffer
            // Malformed UTF-8 raises here because of REPORT, and the catch below turns that into
            // null.
            if (n <= 0) null else Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(out, 0, n)).toString()
        } catch (_: Exception) {
            null
        } finally {
            // end() frees the Inflater's native memory on every path, including failures.
            inf.end()
        }
    }

    /** Parse a scanned string into whatever it holds, or null if invalid/unknown. Accepts an invite
     * link or a raw base64 invite/contact-card payload. */
    fun parse(scanned: String): Scanned? {
        // Garden invites are tried before contact cards, so JSON that passes both checks is read
        // as an invite.
        val json = decodeJson(scanned) ?: return null

        // A garden invite: v2 or a legacy v1.
        runCatching { wireJson.decodeFromString(GardenInvite.serializer(), json) }.getOrNull()
            ?.takeIf { it.isValidV2() || it.isValidV1() }
            ?.let { return Scanned.Garden(it) }

        // Otherwise a scanned contact's 1:1 card.
        runCatching { wireJson.decodeFromString(ContactCard.serializer(), json) }.getOrNull()
            ?.takeIf { it.v == 1 && it.pubkey.isNotEmpty() && Hex.decode(it.pubkey) != null }
            ?.let { return Scanned.Contact(it) }

        return null
    }
}
