package app.dorvavio.protocol

/**
 * Thread sync over the mesh: a have/want exchange over the sync window, so a device that missed
 * messages catches up on reconnect.
 */
object Sync {
    /** 30 days. */
    const val WINDOW_MILLIS = 30L * 24 * 60 * 60 * 1000

    /** Message ids per have frame. */
    const val IDS_PER_FRAME = 1000

    /** How long to wait for a peer's have before falling back to the legacy replay. */
    const val LEGACY_WAIT_MILLIS = 5_000L

    /** How many of the newest messages the legacy replay sends. */
    const val LEGACY_REPLAY = 128

    /** One message this device can serve. Membership frames are exempt from the window. */
    data class Held(val messageID: String, val sentAtMillis: Long, val membership: Boolean = false)

    /**
     * The have frames for one room — the window's ids chunked [IDS_PER_FRAME] per frame, the
     * last marked complete. A room with nothing to offer sends one empty complete frame.
     * Membership frames are always included.
     */
    fun haveFrames(gardenID: String, held: List<Held>, nowMillis: Long): List<HaveFrame> {
        // For example, now = 3,000,000,000 gives since = 407,200,000, because the window is
        // 2,592,000,000 ms.
        val since = nowMillis - WINDOW_MILLIS
        val ids = held.filter { it.sentAtMillis >= since || it.membership }.map { it.messageID }
        // This keeps at least one frame, so the peer always receives a complete marker. For
        // example, 2500 ids give frames of 1000, 1000 and 500, and only the third is complete.
        val chunks = ids.chunked(IDS_PER_FRAME).ifEmpty { listOf(emptyList()) }
        return chunks.mapIndexed { i, chunk ->
            HaveFrame(messageIDs = chunk, since = since, complete = i == chunks.lastIndex, gardenID = gardenID)
        }
    }

    /**
     * The push set: held, within the later of the peer's cutoff and our window, and not held by
     * the peer — except membership frames, which ignore the cutoff. Oldest first.
     */
    fun toPush(held: List<Held>, peerSince: Long, peerIDs: Set<String>, nowMillis: Long): List<String> {
        // The peer's cutoff can only narrow the set. An older cutoff never reaches past our own
        // window.
        val floor = maxOf(peerSince, nowMillis - WINDOW_MILLIS)
        // Messages with equal timestamps are ordered by id, so the push order is the same on every
        // device.
        return held
            .asSequence()
            .filter { (it.sentAtMillis >= floor || it.membership) && it.messageID !in peerIDs }
            .sortedWith(compareBy({ it.sentAtMillis }, { it.messageID }))
            .map { it.messageID }
            .toList()
    }

    /** The legacy replay: the newest [LEGACY_REPLAY] messages, oldest first. */
    fun legacyReplay(held: List<Held>): List<String> =
        held.sortedWith(compareBy({ it.sentAtMillis }, { it.messageID })).takeLast(LEGACY_REPLAY).map { it.messageID }
}
