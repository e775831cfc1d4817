/*
 * Tests how Membership.compute turns a set of signed garden events into the garden's members,
 * pending join requests, linked devices and people, for a garden owned by `owner`. The helpers
 * build join, leave, admit and remove events whose messageID is derived from their timestamp, so
 * each event's time also gives its ID. The cases cover several things: ticket joins waiting for an
 * admit, which ticket redemptions are listed, how removes and leaves end a seat, and the member
 * cap. They also check that the result does not depend on event order, and what
 * Membership.dropouts reports when a link in an admit chain is removed.
 */
package app.dorvavio.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MembershipTest {
    private val owner = Identity.generate()
    private val o = owner.publicKeyHex
    /**
     * The garden ID comes from the owner's key and a fresh salt, and every event built in this
     * class is scoped to it.
     */
    private val garden = OwnedGarden.id(o, OwnedGarden.newSalt())

    private fun card(who: Identity, ticket: InviteTicket? = null) =
        ContactCard(pubkey = who.publicKeyHex, displayName = who.shortID, emoji = "🌱", invite = ticket)

    /**
     * The ID format ties the ID to the timestamp, for example at = 3 gives "m00003". The `!!`
     * asserts that Membership.event accepts the envelope.
     */
    private fun event(kind: PayloadKind, body: String, who: Identity, at: Long) =
        Membership.event(MessageEnvelope.make(kind, body, garden, who, at, "m%05d".format(at)))!!

    private fun join(who: Identity, at: Long, ticket: InviteTicket? = null) =
        event(PayloadKind.join, wireJson.encodeToString(ContactCard.serializer(), card(who, ticket)), who, at)

    private fun leave(who: Identity, at: Long) =
        event(PayloadKind.leave, wireJson.encodeToString(ContactCard.serializer(), card(who)), who, at)

    /**
     * The admit points at the join's sender and messageID. The copy then overrides the admit's own
     * time and ID so that ordering follows `at`.
     */
    private fun admit(by: Identity, join: Membership.Event, at: Long) =
        Membership.event(Envelopes.admit(join.sender, join.messageID, garden, by).copy(sentAtMillis = at, messageID = "m%05d".format(at)))!!

    private fun remove(by: Identity, who: Identity, at: Long) =
        Membership.event(Envelopes.remove(who.publicKeyHex, garden, by).copy(sentAtMillis = at, messageID = "m%05d".format(at)))!!

    @Test
    fun `a ticket join is pending until admitted, and a certified device rides its person`() {
        val ann = RootKey.generate().identity
        val ticket = InviteTicket.make(garden, owner)
        val asked = Membership.event(Envelopes.join(card(ann, ticket), garden, ann))!!
        val before = Membership.compute(o, listOf(asked))
        assertEquals(listOf(ann.publicKeyHex), before.pending.map { it.card.pubkey })
        assertEquals(setOf(o), before.members.keys)

        val admitted = Membership.event(Envelopes.admit(ann.publicKeyHex, asked.messageID, garden, owner))!!
        val phone = Identity.generate()
        // Ann certifies the phone's key at epoch 1, and the card's deviceEpoch is set to match
        // that cert.
        val phoneCard = card(phone).copy(deviceEpoch = 1, device = DeviceCert.make(ann, phone.publicKeyHex, 1))
        val linked = Membership.event(Envelopes.join(phoneCard, garden, phone))!!
        // The events are passed newest first. Compute still seats ann and her phone, so it does
        // not rely on the input order.
        val state = Membership.compute(o, listOf(linked, admitted, asked))
        assertEquals(setOf(o, ann.publicKeyHex, phone.publicKeyHex), state.members.keys)
        // The phone holds a seat in members but is not counted as a person, and personOf maps it
        // back to ann.
        assertEquals(setOf(o, ann.publicKeyHex), state.people)
        assertEquals(ann.publicKeyHex, state.personOf(phone.publicKeyHex))
        assertTrue(state.pending.isEmpty())

        // A card whose epoch is not the cert's is dropped.
        assertNull(Membership.event(Envelopes.join(phoneCard.copy(deviceEpoch = 2), garden, phone)))
        // The unlink is signed by ann, the person who certified the phone, and it empties the
        // linked map.
        val unlinked = Membership.event(Envelopes.unlink(phone.publicKeyHex, garden, ann))!!
        assertEquals(emptyMap(), Membership.compute(o, listOf(linked, admitted, asked, unlinked)).linked)
    }

    @Test
    fun `tickets list one request per redemption and only while valid`() {
        // a redeems the ticket at 10 and b at 5. c's ticket is also made at time 0, so c's join at
        // expiry + 1 falls after it expires. d's ticket was issued by a, who is never seated.
        val (a, b, c, d) = List(4) { Identity.generate() }
        val ticket = InviteTicket.make(garden, owner, nowMillis = 0)
        val expiry = ticket.expiresAtMillis
        val events = listOf(
            join(a, 10, ticket), join(b, 5, ticket),
            join(c, expiry + 1, InviteTicket.make(garden, owner, nowMillis = 0)),
            join(d, 20, InviteTicket.make(garden, a)),
        )
        val state = Membership.compute(o, events)
        // b redeemed the ticket first; c's expired; a's inviter is no member.
        assertEquals(listOf(b.publicKeyHex), state.pending.map { it.card.pubkey })
        // A ticket made for a different garden is not attached to the event at all.
        assertNull(join(a, 1, InviteTicket.make("other", owner)).ticket)
        // Once b leaves at 30, b's pending request is gone too.
        assertEquals(emptyList(), Membership.compute(o, events + leave(b, 30)).pending)
    }

    @Test
    fun `removes, leaves and re-joins move the seat`() {
        val (a, b) = List(2) { Identity.generate() }
        val ja = join(a, 1)
        val seated = listOf(ja, admit(owner, ja, 2))
        assertTrue(Membership.compute(o, seated).isMember(a.publicKeyHex))
        // Only the owner's remove counts.
        assertTrue(Membership.compute(o, seated + remove(b, a, 3)).isMember(a.publicKeyHex))
        val removed = seated + remove(owner, a, 3)
        assertEquals(setOf(o), Membership.compute(o, removed).members.keys)
        val ja2 = join(a, 4)
        assertTrue(Membership.compute(o, removed + ja2 + admit(owner, ja2, 5)).isMember(a.publicKeyHex))
        // An admit must answer the subject's own join.
        assertEquals(setOf(o), Membership.compute(o, removed + admit(owner, ja, 6)).members.keys)

        val left = seated + leave(a, 3)
        assertEquals(setOf(o), Membership.compute(o, left).members.keys)
        val ja3 = join(a, 4)
        assertTrue(Membership.compute(o, left + ja3 + admit(owner, ja3, 5)).isMember(a.publicKeyHex))
        // When the owner leaves, the owner's seat is dropped and a keeps its seat. The owner's
        // bare join at 4 then restores the seat without any admit.
        val ownerLeft = seated + leave(owner, 3)
        assertEquals(setOf(a.publicKeyHex), Membership.compute(o, ownerLeft).members.keys)
        assertTrue(Membership.compute(o, ownerLeft + join(owner, 4)).isMember(o))
    }

    @Test
    fun `the cap and chains of admits give the same members in any order`() {
        // There are 25 people in one admit chain: person i joins at 100 + 2i and is admitted at
        // 101 + 2i.
        val people = List(25) { Identity.generate() }
        val events = mutableListOf<Membership.Event>()
        people.forEachIndexed { i, p ->
            val j = join(p, 100L + 2 * i)
            // Each is admitted by the one before, the first by the owner.
            events += j
            events += admit(if (i == 0) owner else people[i - 1], j, 101L + 2 * i)
        }
        val state = Membership.compute(o, events)
        assertEquals(Membership.MAX_MEMBERS, state.members.size)
        assertEquals(people.take(22).map { it.publicKeyHex }.toSet() + o, state.members.keys)
        // Three shuffled orders must each give a state equal to the ordered one.
        repeat(3) { assertEquals(state, Membership.compute(o, events.shuffled())) }

        // Removing the first drops everyone seated after it in the chain.
        val drops = Membership.dropouts(o, events, people[0].publicKeyHex, 10_000)
        // Each pair is a seated person after the first, with the ID of that person's join. For
        // example, people[1] joined at 102, giving "m00102". People 22 to 24 were never seated, so
        // they are not listed.
        assertEquals(people.subList(1, 22).map { it.publicKeyHex to "m%05d".format(100 + 2 * people.indexOf(it)) }.toSet(), drops.toSet())
    }
}
