package app.dorvavio.protocol

/**
 * What a new device shows to be linked: its pubkey ([device]), its X25519 public key in hex
 * ([kx]) and the code's secret in hex ([s]). [LinkCrypto] seals the bundle toward it.
 */
data class LinkCode(
    val device: String,
    val kx: String,
    val s: String,
)
