package app.dorvavio.protocol

import java.util.UUID
import kotlinx.serialization.Serializable

/** A request carrying a task and the most recent conversation lines. */
@Serializable
data class HomeAsk(
    val v: Int = 1,
    val requestID: String,
    val task: HomeTask,
    val gardenName: String,
    val messages: List<HomeLine>,
    /** Optional target garden; omitted from the encoded form when null. */
    val gardenID: String? = null,
) {
    companion object {
        const val MAX_BYTES = 200_000

        /**
         * Build a request, dropping oldest lines so that the newest ones fit
         * within a byte-size cap measured in UTF-8 bytes, not characters.
         */
        fun make(
            task: HomeTask,
            gardenName: String,
            lines: List<HomeLine>,
            gardenID: String? = null,
        ): HomeAsk {
            val kept = ArrayDeque<HomeLine>()
            var bytes = 0
            for (l in lines.asReversed()) {
                // Each line's cost is the UTF-8 size of its text and sender plus a fixed 40 bytes.
                // A 10-byte text from "Ann" costs 10 + 3 + 40 = 53.
                val cost = l.text.toByteArray(Charsets.UTF_8).size +
                    l.from.toByteArray(Charsets.UTF_8).size + 40
                // Stops at the first line that doesn't fit, so kept lines stay one unbroken run of
                // the newest. If the newest alone exceeds the cap, messages is empty.
                if (bytes + cost > MAX_BYTES) break
                // Walking newest first, addFirst restores chronological order.
                kept.addFirst(l)
                bytes += cost
            }
            return HomeAsk(
                requestID = UUID.randomUUID().toString().uppercase(),
                task = task, gardenName = gardenName, messages = kept.toList(),
                gardenID = gardenID,
            )
        }
    }
}
