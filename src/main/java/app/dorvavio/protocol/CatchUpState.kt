package app.dorvavio.protocol

/**
 * The catch-up row, as a pure value.
 * Both intelligences may write the same row, so the rules are stated here instead
 * of left to timing: a mute outranks any summary (the verdict only ratchets upward,
 * and unsafe mutes every slot), a chip is claimed only while none is shown, and a
 * Ready chip is never replaced by Gone.
 */
data class CatchUpState(
    val local: Slot? = null,
    val remote: Slot? = null,
    val chip: Chip = Chip.None,
    val revealed: Boolean = false,
    val verdict: SafetyVerdict = SafetyVerdict.ok,
    val running: Boolean = true,
) {
    sealed interface Chip {
        data object None : Chip
        data class Thinking(val member: String) : Chip
        data class Ready(val member: String, val capability: String) : Chip
        data object Gone : Chip
    }

    /** A slot carrying the response as it should be rendered. Render only what a
     *  filler hands back through [fillLocal] / [fillRemote] — those mute at write time. */
    data class Slot(val response: AIResponse, val header: String)

    /** Ratchets the verdict with this response's safety result, then fills the local
     *  slot. On unsafe the slots already filled are rewritten into the mute. */
    fun fillLocal(r: AIResponse, header: String): CatchUpState {
        val v = Intelligence.verdictOf(r)
        // Mutes against the already ratcheted state, so a response that is itself unsafe is
        // declined too, not only later ones.
        return ratchet(v).let { it.copy(local = Slot(muted(it, r), header)) }
    }

    /** A member starts thinking: it claims the chip only while no chip is shown. */
    fun chipThinking(member: String): CatchUpState =
        if (chip is Chip.None) copy(chip = Chip.Thinking(member)) else this

    fun fillRemote(r: AIResponse, member: String, header: String): CatchUpState {
        val v = Intelligence.verdictOf(r)
        // Ready is set unconditionally, overriding Thinking or Gone, so an earlier Gone never
        // hides a filled remote slot.
        return ratchet(v).let { it.copy(remote = Slot(muted(it, r), header), chip = Chip.Ready(member, r.generatedBy)) }
    }

    /** The remote member left. Never replaces a Ready chip. */
    fun chipGone(): CatchUpState =
        if (chip is Chip.Ready) this else copy(chip = Chip.Gone)

    /** Guarded: revealing before the remote slot is filled does nothing. */
    fun reveal(): CatchUpState =
        if (remote != null) copy(revealed = true) else this

    /** Stops running; if neither slot was filled, the unavailable response fills
     *  the local slot. */
    fun finished(unavailable: AIResponse): CatchUpState {
        val done = copy(running = false)
        // Going through fillLocal means the unavailable response is also declined if the verdict
        // is already unsafe.
        return if (done.local == null && done.remote == null) done.fillLocal(unavailable, "on this device") else done
    }

    private fun ratchet(v: SafetyVerdict): CatchUpState {
        // Relies on SafetyVerdict ordering, so an equal or lower verdict leaves the state
        // untouched and the verdict only moves upward.
        if (v <= verdict) return this
        // Only the step up to unsafe rewrites slots; lesser raises just record the verdict.
        if (v != SafetyVerdict.unsafe) return copy(verdict = v)
        // Rewrite the slots already filled.
        val mutedLocal = local?.let { it.copy(response = declined(it.response)) }
        val mutedRemote = remote?.let { it.copy(response = declined(it.response)) }
        return copy(verdict = v, local = mutedLocal, remote = mutedRemote)
    }

    /**
     * Takes the state explicitly because the caller passes the ratcheted copy; checking this would
     * miss a verdict raised by the same response.
     */
    private fun muted(state: CatchUpState, r: AIResponse): AIResponse =
        if (state.verdict == SafetyVerdict.unsafe) declined(r) else r

    private fun declined(r: AIResponse): AIResponse =
        r.copy(content = Intelligence.VAGUE_DECLINE, generatedBy = "unsafe")
}
