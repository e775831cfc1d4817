package app.dorvavio.protocol

/**
 * The membership state machine: derives who is in the garden from the membership events.
 *
 * Three events move membership; everything else is data. A **join** is a device applying — it only
 * *asks* to be in; it may carry an invite ticket from a participant. An **admit** is a participant
 * letting the joiner *in*. A **remove** revokes the subject, and counts only when signed by the
 * **owner**.
 *
 * The ticket buys **visibility, not admission**. A ticket holder's join is listed as a pending
 * request, but it **never enters [State.members]** on its own; admission stays an admit.
 *
 *     member(X) = owner(X) ∨ ∃ admit({X}) { authorized(admitter) ∧ causal(join(X), admit)
 *                                           ∧ uncancelled(admit) ∧ uncancelled(join(X)) }
 */
object Membership {
    /** The membership-bearing payload kinds. Everything else is invisible here — a message can never
     * change who is in the garden, whatever it claims. */
    val KINDS: Set<PayloadKind> = setOf(
        PayloadKind.join, PayloadKind.profile, PayloadKind.leave,
        PayloadKind.admit, PayloadKind.remove, PayloadKind.unlink,
    )

    /** The cap on seated members, the owner included. The replay stops seating at the cap, so every
     * reader computes the same seated set. */
    const val MAX_MEMBERS = 23

    /** An event in the membership timeline. */
    data class Event(
        val kind: PayloadKind,
        val sender: String,              // pubkey
        val sentAtMillis: Long,
        val messageID: String,
        val card: ContactCard? = null,   // join, profile, leave
        val ticket: Ticket? = null,      // join
        val subject: String? = null,     // admit, remove, unlink
        val joinID: String? = null,      // admit — the join it answers
        val person: String? = null,      // the person a device's card belongs to (multi-device)
    )

    /** The invite ticket riding a join: which invite it redeems and who issued it. The ticket is
     * checked against the garden and its expiry when the event is read ([event]). */
    data class Ticket(val inviteID: String, val inviter: String)

    /** One request to be let in: the peer's join carrying card C under an inviter's ticket. */
    data class Request(
        val joinID: String,
        val card: ContactCard,
        val inviter: String,
        val sentAtMillis: Long,
    )

    data class State(
        val members: Map<String, ContactCard?>,
        /** Join requests that carry a ticket — _asks_, never membership. */
        val pending: List<Request>,
        val authorized: Set<String>,
        /** The device→person set: `device pubkey → person pubkey`. A multi-device person has several
         * entries sharing one `person`. The derived people are [people]. */
        val linked: Map<String, String> = emptyMap(),
    ) {
        /** The people in the garden: a seated person is a member; a device linked to one rides under
         * it and is not a seat of its own. */
        val people: Set<String> get() = members.keys - linked.keys

        fun isMember(pubkey: String) = members.containsKey(pubkey)

        /** The person a participant belongs to: itself when unlinked. */
        fun personOf(pubkey: String): String = linked[pubkey] ?: pubkey

        /** The devices linked to a person, by pubkey, sorted. */
        fun devicesOf(person: String): List<String> = linked.filterValues { it == person }.keys.sorted()
    }

    /**
     * Read the membership event an envelope carries: null when its kind moves no membership or its
     * body does not decode or check out.
     */
    fun event(env: MessageEnvelope): Event? {
        val base = Event(env.kind, env.senderPubkey, env.sentAtMillis, env.messageID)
        return when (env.kind) {
            PayloadKind.join, PayloadKind.profile, PayloadKind.leave -> {
                // a card only speaks for its own sender
                val card = runCatching { wireJson.decodeFromString(ContactCard.serializer(), env.body) }
                    .getOrNull()
                    ?.takeIf { it.pubkey == env.senderPubkey }
                    ?: return null
                // a device cert must vouch for the card; it names the person the device belongs to
                val person = card.device?.let { cert ->
                    if (!cert.vouchesFor(card)) return null
                    // A card whose cert fails to vouch for it is rejected outright rather than
                    // treated as a plain card.
                    cert.person
                }
                // only a person's own join carries a ticket, and only one valid for this garden and
                // not expired at the time of sending
                val ticket = if (env.kind == PayloadKind.join && person == null) {
                    // The invite is kept only on a person's own join; device joins and profiles
                    // never carry a ticket. Example: a join sent at 1000 with an expiry of 1000 is
                    // accepted, but one with an expiry of 999 is dropped.
                    card.invite
                        ?.takeIf { it.verifies(env.gardenID) && env.sentAtMillis <= it.expiresAtMillis }
                        ?.let { Ticket(it.inviteID, it.inviter) }
                } else null
                // The invite is stripped from the stored card, so tickets live only in `ticket`
                // and are never shown as card data.
                base.copy(card = card.copy(invite = null), ticket = ticket, person = person)
            }
            PayloadKind.admit -> {
                // Only version 1 bodies are read. Any other `v` or a decode failure makes the
                // event null, so it is ignored by `compute`.
                val b = runCatching { wireJson.decodeFromString(AdmitBody.serializer(), env.body) }
                    .getOrNull()
                    ?.takeIf { it.v == 1 }
                    ?: return null
                base.copy(subject = b.pubkey, joinID = b.join)
            }
            PayloadKind.remove -> {
                val b = runCatching { wireJson.decodeFromString(RemoveBody.serializer(), env.body) }
                    .getOrNull()
                    ?.takeIf { it.v == 1 }
                    ?: return null
                base.copy(subject = b.pubkey)
            }
            PayloadKind.unlink -> {
                val b = runCatching { wireJson.decodeFromString(UnlinkBody.serializer(), env.body) }
                    .getOrNull()
                    ?.takeIf { it.v == 1 }
                    ?: return null
                base.copy(subject = b.device)
            }
            else -> null
        }
    }

    /**
     * Derive the membership state from the timeline.
     *
     * The outcome does not depend on arrival order: the timeline is treated as a set, the cap and
     * the ordering are deterministic, and iteration always runs in that ordering.
     *
     * - The garden seats at most [MAX_MEMBERS] members, the owner included. The replay stops
     *   seating at the cap, so every reader computes the same seated set.
     * - An admit counts only when its signer is authorized; a forged or unauthorized signer counts
     *   for nobody.
     */
    fun compute(owner: String, events: List<Event>): State {
        val removedAt = HashMap<String, Long>()
        val leftAt = HashMap<String, Long>()

        for (e in events) {
            if (e.kind == PayloadKind.remove && e.sender == owner) {
                // A remove counts only when the owner sends it, and never against the owner.
                // Repeated removes keep the latest time, so only events after the last remove can
                // reseat the subject.
                e.subject?.takeIf { it != owner }?.let { subject ->
                    removedAt[subject] = maxOf(removedAt[subject] ?: Long.MIN_VALUE, e.sentAtMillis)
                }
            }
            if (e.kind == PayloadKind.leave) {
                leftAt[e.sender] = maxOf(leftAt[e.sender] ?: Long.MIN_VALUE, e.sentAtMillis)
            }
        }

        fun removed(x: String) = removedAt[x] ?: Long.MIN_VALUE
        fun left(x: String) = leftAt[x] ?: Long.MIN_VALUE

        /** Whether the admit's join came after the subject last left, so the admit takes a seat. */
        fun takesSeat(joins: Map<String, Event>, a: Event): Boolean =
            joins.getValue(a.joinID!!).sentAtMillis > left(a.subject!!)

        val joins = events
            .filter { it.kind == PayloadKind.join && it.card != null }
            .associateBy { it.messageID }

        // An admit stands when it:
        // - names a real join sent by the subject itself, not by a linked device,
        // - is signed by someone other than the one being admitted,
        // - does not admit the owner, who seats herself,
        // and neither it nor its join predates a remove of its subject.
        val admits = events.filter { a ->
            if (a.kind != PayloadKind.admit) return@filter false
            // A missing subject or an unknown join voids the admit. `takesSeat` and the member
            // loop below use `!!` and `getValue`, which is sound only because every admit kept
            // here passed these checks.
            val x = a.subject ?: return@filter false
            val j = joins[a.joinID] ?: return@filter false
            a.sender != x
                && x != owner
                && j.sender == x
                && j.person == null
                && a.sentAtMillis > removed(x)
                && j.sentAtMillis > removed(x)
        }

        // Grow the garden by admitting, to a fixpoint: an admit counts once its signer is
        // authorized. One that takes a seat adds its subject to `seated` (up to the cap) and to
        // `authorized`; any other only re-authorizes its subject.
        val authorized = mutableSetOf(owner)
        val seated = mutableSetOf(owner)
        val sorted = admits.sortedWith(order)
        // Replays admits to a fixpoint, each pass taking the first eligible admit in `order`. This
        // keeps the outcome independent of list order: an admit signed by someone admitted later
        // is picked up on a later pass. Every pass either grows `authorized` or grows `seated`, so
        // the loop ends.
        while (true) {
            val a = sorted.firstOrNull {
                // A seating admit is blocked once its subject is seated or the cap is reached. Any
                // other admit only counts if its subject is not yet authorized. Either way a used
                // admit can never be picked again.
                it.sender in authorized && if (takesSeat(joins, it)) {
                    it.subject !in seated && seated.size < MAX_MEMBERS
                } else {
                    it.subject !in authorized
                }
            } ?: break
            if (takesSeat(joins, a)) {
                seated.add(a.subject!!)
            }
            authorized.add(a.subject!!)
        }

        // The owner is a member unless she left and has not joined again since.
        val members = sortedMapOf<String, ContactCard?>()
        val ownerJoins = joins.values.filter { it.sender == owner }
        // `Long.MIN_VALUE` marks "never left". With no leave, the owner is seated even without a
        // join, and the card below may then be null.
        val ownerSeated = left(owner) == Long.MIN_VALUE || ownerJoins.any { it.sentAtMillis > left(owner) }
        if (ownerSeated) {
            val latest = events
                .filter { (it.kind == PayloadKind.join || it.kind == PayloadKind.profile)
                    && it.sender == owner && it.card != null }
                .maxWithOrNull(order)
            members[owner] = latest?.card
        }
        for (x in seated) {
            if (x == owner) continue
            // the latest standing admit for x, whoever signed it, fixes x's join; x's card is
            // their newest profile since that join, else the join's own
            val admitted = admits.filter {
                // Admits whose signer never became authorized are ignored. Admits from before the
                // subject's last leave no longer fix a seat.
                it.subject == x && it.sender in authorized
                    && joins.getValue(it.joinID!!).sentAtMillis > left(x)
            }
            // This skip is expected never to fire for a seated subject, since seating required
            // such an admit.
            val latestAdmit = admitted.maxWithOrNull(order) ?: continue
            val j = joins.getValue(latestAdmit.joinID!!)
            val profile = events.filter {
                it.kind == PayloadKind.profile && it.sender == x && it.card != null
                    && it.sentAtMillis > j.sentAtMillis
            }.maxWithOrNull(order)
            members[x] = (profile ?: j).card
        }

        // A device joins under a person through its device cert. It rides that person's seat and
        // holds no place of its own (`people` counts persons, not devices). `unlink`, signed by
        // the person about one of their devices, keeps that device out.
        val unlinked = events.filter { it.kind == PayloadKind.unlink }.mapNotNull { u -> u.subject?.let { u.sender to it } }.toSet()
        val people = members.keys.toSet()
        val linked = sortedMapOf<String, String>()         // device pubkey → person pubkey
        val linkJoin = HashMap<String, Event>()             // device pubkey → the link join (for its latest profile)

        // Sorted so that the cap and the first-link-wins rule are the same for every reader.
        for (j in joins.values.filter { it.person != null }.sortedWith(order)) {
            val d = j.sender
            val p = j.person!!

            // A device is skipped when its person is not seated or is itself a person. It is also
            // skipped when it is already linked by an earlier join in `order`, or when it was
            // removed or left after this join. An unlink counts only when signed by that same
            // person (the `sender to subject` pair).
            if (
                p !in people || d in people || linked.containsKey(d)
                || j.sentAtMillis <= removed(d) || j.sentAtMillis <= left(d) || (p to d) in unlinked
            ) continue

            // each person carries at most four linked devices — a deterministic cap, so every
            // reader agrees on which devices are in
            if (linked.values.count { it == p } >= 4) continue
            linked[d] = p; linkJoin[d] = j
        }

        for ((d, j) in linkJoin) {
            val profile = events.filter {
                // A device's profile counts only while it still names the same person, and only
                // when it comes after the link join.
                it.kind == PayloadKind.profile && it.sender == d && it.person == j.person
                    && it.card != null && it.sentAtMillis > j.sentAtMillis
            }.maxWithOrNull(order)
            members[d] = (profile ?: j).card
        }

        // Join requests that carry a ticket from an authorized inviter and found no seat.
        // - The earliest join per ticket redeems it.
        // - Newest ask per peer; removal or departure since the ask voids it.
        val invites = joins.values
            .filter { it.ticket != null && it.ticket.inviter in authorized && it.sender != owner && it.sender !in linked.keys }
            .groupBy { it.ticket!!.inviteID }.values
            .map { it.minWith(order) }
        // A peer with several tickets keeps only their newest ask. The list is sorted in `order`
        // so every reader shows it the same way.
        val pending = invites
            .filter { it.sender !in members && it.sentAtMillis > removed(it.sender) && it.sentAtMillis > left(it.sender) }
            .groupBy { it.sender }.values
            .map { it.maxWith(order) }
            .sortedWith(order)
            .map { Request(it.messageID, it.card!!, it.ticket!!.inviter, it.sentAtMillis) }

        return State(members, pending, authorized, linked)
    }

    /**
     * The members who would drop out if `removed` were removed now, each paired with the message ID
     * of their latest join.
     *
     * Compares the state with and without a pending remove of `removed`, so call it *before* the
     * removal is appended.
     */
    fun dropouts(owner: String, events: List<Event>, removed: String, nowMillis: Long): List<Pair<String, String>> {
        val before = compute(owner, events)
        // The synthetic remove uses an ID that cannot clash with the IDs of real events. It is
        // appended only to a local copy; `events` itself is unchanged.
        val after = compute(owner, events + Event(PayloadKind.remove, owner, nowMillis, "~pending-remove", subject = removed))
        return before.members.keys
            .filter { it != removed && it != owner && !after.isMember(it) }
            .mapNotNull { x -> events.filter { it.kind == PayloadKind.join && it.sender == x }.maxWithOrNull(order)?.let { x to it.messageID } }
    }

    // Sent time, then message ID as the tiebreak: a total order, so replay is deterministic
    // whatever the arrival order.
    private val order: Comparator<Event> = compareBy({ it.sentAtMillis }, { it.messageID })
}
