package app.dorvavio.protocol

/**
 * The deterministic successor ring. Everyone computes the SAME edges from the
 * shared roster — no election, no coordinator, nothing new on the wire.
 */
object Ring {
    /** MY ring neighbors: the successor, the predecessor, and — for rings larger than 4 — one
     *  deterministic chord across, so a large ring isn't one long chain. Small rings just connect
     *  everyone, chords add nothing. */
    fun neighbors(myPubkey: String, roster: List<String>): Set<String> {
        // Adding myself and sorting removes duplicates, so every member builds the same order
        // whether or not the roster lists me.
        val ring = (roster + myPubkey).toSortedSet().toList()
        val i = ring.indexOf(myPubkey)
        if (ring.size <= 1 || i < 0) return emptySet()
        val n = ring.size
        val picks = mutableSetOf(ring[(i + 1) % n], ring[(i + n - 1) % n])
        // E.g. n=6, i=1: the chord goes to index 4, straight across.
        if (n > 4) picks.add(ring[(i + n / 2) % n])
        return picks - myPubkey
    }

    /** The offer tiebreak, one rule, both directions: the key that sorts LOWER offers
     *  its edge bundle to the higher one. */
    fun iOffer(myPubkey: String, peerPubkey: String): Boolean = myPubkey < peerPubkey
}
