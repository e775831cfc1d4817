/*
 * Exercises the carry and sync framing. Capsules wrap a raw envelope for one garden and expire
 * after a span of epochs. CarryFrame parses hello and paged have frames. Sync builds thread-sync
 * have frames and chooses what to push. Ring picks neighbours from a roster. Each parser must
 * return a typed frame for its own kind, Unknown for its own marker with a type it does not
 * handle, and null for anything else.
 */
package app.dorvavio.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CarryTest {
    @Test
    fun `a capsule opens only for its garden and carry frames parse back`() {
        val epoch = Capsules.epoch(1_700_000_000)
        val capsule = Capsules.make("raw envelope", "g1", "m1", epoch)
        val frame = assertIs<CarryFrame.Cap>(CarryFrame.parse(capsule.encoded()))
        assertEquals(capsule, frame.capsule)
        assertTrue(Capsules.belongs(frame.capsule, "g1"))
        assertEquals("raw envelope", Capsules.open(frame.capsule, "g1"))
        assertFalse(Capsules.belongs(capsule, "g2"))
        assertNull(Capsules.open(capsule, "g2"))
        // A capsule whose id is recomputed for another message id under the same garden key does
        // not open, so the id is bound to the message it was made for.
        assertNull(Capsules.open(capsule.copy(id = Capsules.id(Capsules.key("g1"), "m2")), "g1"))
        // A capsule still counts as live 288 epochs after its own epoch, and as expired from 289
        // onward.
        assertFalse(Capsules.expired(capsule, epoch + 288))
        assertTrue(Capsules.expired(capsule, epoch + 289))

        assertEquals(CarryFrame.Hello("n1"), CarryFrame.parse(CarryFrame.hello("n1")))
        val ids = List(1500) { "c$it" }
        val haves = CarryFrame.haveFrames(ids).map { CarryFrame.parse(it) }
        // Have ids are paged 1000 per frame. The 1500 ids give one frame of 1000 and one of 500,
        // and only the last is marked complete.
        assertEquals(listOf(CarryFrame.Have(ids.take(1000), false), CarryFrame.Have(ids.drop(1000), true)), haves)
        // An empty id list still yields one complete frame, so a peer learns that the list has
        // ended.
        assertEquals(listOf(CarryFrame.Have(emptyList(), true)), CarryFrame.haveFrames(emptyList()).map { CarryFrame.parse(it) })
    }

    @Test
    fun `frames that are not carry frames`() {
        assertEquals(CarryFrame.Unknown, CarryFrame.parse("""{"carry":1,"type":"bye"}"""))
        // A carry marker whose type is not a plain string is also Unknown. A hello with no node
        // field is null, as is a frame with no carry marker.
        assertEquals(CarryFrame.Unknown, CarryFrame.parse("""{"carry":1,"type":{"t":"hello"}}"""))
        assertNull(CarryFrame.parse("""{"carry":1,"type":"hello"}"""))
        assertNull(CarryFrame.parse("""{"cap":1,"id":"x"}"""))
        assertNull(CarryFrame.parse("""{"type":"hello","node":"n"}"""))
        assertNull(CarryFrame.parse("[1]"))
        assertNull(CarryFrame.parse("garbage"))
        // LinkFrames returns Unknown for a link marker with a type it does not handle, and for a
        // have frame that lacks its fields. A link key nested inside another object is not a link
        // frame, and neither is a carry frame.
        assertEquals(LinkFrames.Parsed.Unknown, LinkFrames.parse("""{"link":1,"type":"want"}"""))
        assertEquals(LinkFrames.Parsed.Unknown, LinkFrames.parse("""{"link":1,"type":"have"}"""))
        assertNull(LinkFrames.parse("""{"x":{"link":1},"type":"have"}"""))
        assertNull(LinkFrames.parse(CarryFrame.hello("n1")))
    }

    @Test
    fun `have frames come back from LinkFrames and give the push set`() {
        val now = 100L * 24 * 60 * 60 * 1000
        // old sits one millisecond outside the sync window, so it falls before the peer's cutoff.
        val old = now - Sync.WINDOW_MILLIS - 1
        val mine = listOf(Sync.Held("b", now - 5), Sync.Held("a", now - 5), Sync.Held("old", old), Sync.Held("joined", old, membership = true))
        val peer = listOf(Sync.Held("a", now - 5), Sync.Held("x", now - 1))
        val frames = Sync.haveFrames("g1", peer, now).map { wireJson.encodeToString(HaveFrame.serializer(), it) }
        val got = frames.map { assertIs<LinkFrames.Parsed.Have>(LinkFrames.parse(it)).frame }
        // Both peer ids fit into one complete frame, whose since is now minus WINDOW_MILLIS.
        assertEquals(listOf(HaveFrame(messageIDs = listOf("a", "x"), since = now - Sync.WINDOW_MILLIS, complete = true, gardenID = "g1")), got)
        val peerIDs = got.flatMap { it.messageIDs }.toSet()
        // The push set holds my ids that the peer lacks and that are not older than its cutoff,
        // plus membership entries whatever their age. Here a is shared and old lies outside the
        // window, which leaves joined and b.
        assertEquals(listOf("joined", "b"), Sync.toPush(mine, got.first().since, peerIDs, now))
        // A later peer cutoff narrows the set; membership frames ignore it.
        assertEquals(listOf("joined"), Sync.toPush(mine, now - 1, peerIDs, now))
        assertEquals(listOf(true), Sync.haveFrames("g1", emptyList(), now).map { it.complete })
        // 2001 held ids page into three frames and only the last is complete, consistent with
        // pages of up to 1000.
        assertEquals(listOf(false, false, true), Sync.haveFrames("g1", List(2001) { Sync.Held("$it", now) }, now).map { it.complete })
        val many = List(200) { Sync.Held("m%03d".format(it), it.toLong()) }
        // Each entry's time equals its index, and the input is given newest first. legacyReplay
        // still returns the newest LEGACY_REPLAY ids, oldest of them first.
        assertEquals(many.takeLast(Sync.LEGACY_REPLAY).map { it.messageID }, Sync.legacyReplay(many.reversed()))
    }

    @Test
    fun `every member computes the same ring`() {
        val roster = List(7) { Identity.generate().publicKeyHex }
        val sorted = roster.sorted()
        // Each member gets a shuffled roster with its own key appended, to show that the result
        // ignores order and a repeated own key.
        val edges = roster.map { me -> me to Ring.neighbors(me, roster.shuffled() + me) }
        for ((me, near) in edges) {
            val i = sorted.indexOf(me)
            // With 7 members sorted, the member at index i gets the next member, the previous one
            // and the one three ahead. For example, index 0 gets indexes 1, 6 and 3.
            assertEquals(setOf(sorted[(i + 1) % 7], sorted[(i + 6) % 7], sorted[(i + 3) % 7]), near)
            // Leaving oneself out of the roster changes nothing, so members need not agree on
            // whether they list themselves.
            assertEquals(near, Ring.neighbors(me, roster - me))
        }
        // With only three members, the neighbours are simply the other two.
        assertEquals(setOf(sorted[1], sorted[2]), Ring.neighbors(sorted[0], sorted.take(3)))
        assertEquals(emptySet(), Ring.neighbors(sorted[0], emptyList()))
        // For this pair, iOffer is true one way round and false the other, so only one side of the
        // pair offers.
        assertTrue(Ring.iOffer(sorted[0], sorted[1]))
        assertFalse(Ring.iOffer(sorted[1], sorted[0]))
    }
}
