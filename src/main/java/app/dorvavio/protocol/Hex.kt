package app.dorvavio.protocol

import java.util.HexFormat

/**
 * Hex text for keys, signatures and ids: lowercase out, either case in.
 */
object Hex {
    /**
     * This format writes lowercase, and its parser accepts either case.
     */
    private val format = HexFormat.of()

    fun encode(bytes: ByteArray): String = format.formatHex(bytes)

    /** Null for an odd length or a non-hex character; `""` gives an empty array. */
    fun decode(hex: String): ByteArray? = runCatching { format.parseHex(hex) }.getOrNull()
}
