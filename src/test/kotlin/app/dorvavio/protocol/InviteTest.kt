/*
 * Covers how gardens and invites are checked. An owned garden id must rebuild from its owner and
 * salt, and a ticket is signed for one garden until it expires. A v2 invite needs its owner, salt,
 * inviter and ticket to agree, and a v1 invite checks its roster. Invites and cards must survive
 * QR text and links, while anything invalid parses to null. Home invites are also checked as
 * pairing requests. The shared owner and salt make every invite in a test point at the same
 * garden.
 */
package app.dorvavio.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class InviteTest {
    private val owner = Identity.generate()
    private val salt = OwnedGarden.newSalt()
    private val gardenID = OwnedGarden.id(owner.publicKeyHex, salt)
    private val ownerCard = ContactCard(pubkey = owner.publicKeyHex, displayName = "Ann", emoji = "🌱")

    /**
     * Builds an invite whose ticket is signed by inviter and whose inviter card carries that key,
     * so tests can vary who invites and whether the invite is for a home.
     */
    private fun invite(inviter: Identity = owner, home: Boolean? = null) = GardenInvite(
        gardenID = gardenID, name = "Garden", emoji = "🌳", roster = listOf(ownerCard),
        owner = owner.publicKeyHex, salt = salt,
        inviter = ownerCard.copy(pubkey = inviter.publicKeyHex),
        ticket = InviteTicket.make(gardenID, inviter), home = home,
    )

    @Test
    fun `a garden id checks out against its owner and salt`() {
        assertTrue(OwnedGarden.isOwned(gardenID))
        assertTrue(OwnedGarden.verify(gardenID, owner.publicKeyHex, salt))
        assertFalse(OwnedGarden.verify(gardenID, owner.publicKeyHex, OwnedGarden.newSalt()))
        // The id check is case-sensitive, so an uppercased id fails.
        assertFalse(OwnedGarden.verify(gardenID.uppercase(), owner.publicKeyHex, salt))
    }

    @Test
    fun `a ticket verifies for its garden only`() {
        val ticket = InviteTicket.make(gardenID, owner, nowMillis = 1_000)
        // A ticket lasts LIFETIME_MILLIS from its nowMillis, so here it expires at 1,000 plus the
        // lifetime.
        assertEquals(1_000 + InviteTicket.LIFETIME_MILLIS, ticket.expiresAtMillis)
        assertTrue(ticket.verifies(gardenID))
        assertFalse(ticket.verifies("other"))
        // expiresAtMillis is covered by the signature, so pushing it later breaks the ticket.
        assertFalse(ticket.copy(expiresAtMillis = ticket.expiresAtMillis + 1).verifies(gardenID))
        assertFalse(ticket.copy(v = 2).verifies(gardenID))
        assertFalse(ticket.copy(sig = "xyz").verifies(gardenID))
    }

    @Test
    fun `a v2 invite holds up only with matching owner, salt, inviter and ticket`() {
        val good = invite()
        assertTrue(good.isValidV2())
        // An empty name fails, as does a salt or owner that does not rebuild the id, a missing or
        // malformed inviter, a missing ticket, or a ticket signed by someone other than the
        // inviter or made for another garden.
        assertFalse(good.copy(name = "").isValidV2())
        assertFalse(good.copy(salt = OwnedGarden.newSalt()).isValidV2())
        assertFalse(good.copy(owner = Identity.generate().publicKeyHex).isValidV2())
        assertFalse(good.copy(inviter = null).isValidV2())
        assertFalse(good.copy(inviter = ownerCard.copy(pubkey = "zz")).isValidV2())
        assertFalse(good.copy(ticket = null).isValidV2())
        assertFalse(good.copy(ticket = InviteTicket.make(gardenID, Identity.generate())).isValidV2())
        assertFalse(good.copy(ticket = InviteTicket.make("other", owner)).isValidV2())
        // A member other than the owner may invite with their own ticket.
        assertTrue(invite(inviter = Identity.generate()).isValidV2())
        // A v2 invite is not a valid v1 invite.
        assertFalse(good.isValidV1())
        val legacy = GardenInvite(v = 1, gardenID = "legacy", name = "Old", emoji = "🌳", roster = listOf(ownerCard))
        assertTrue(legacy.isValidV1())
        // A v1 invite fails if a roster entry has a malformed key or the garden id is empty.
        assertFalse(legacy.copy(roster = listOf(ownerCard.copy(pubkey = "x"))).isValidV1())
        assertFalse(legacy.copy(gardenID = "").isValidV1())
    }

    @Test
    fun `invites and cards sent as qr text or link parse back`() {
        val sent = invite()
        val link = QrCodes.inviteLink(sent)
        // isLink tells links apart from bare QR text. parse accepts both and ignores surrounding
        // whitespace.
        assertTrue(QrCodes.isLink(link))
        assertFalse(QrCodes.isLink(QrCodes.encode(sent)))
        assertEquals(Scanned.Garden(sent), QrCodes.parse(link))
        assertEquals(Scanned.Garden(sent), QrCodes.parse(" " + QrCodes.encode(sent) + "\n"))
        val legacy = GardenInvite(v = 1, gardenID = "legacy", name = "Old", emoji = "🌳")
        assertEquals(Scanned.Garden(legacy), QrCodes.parse(QrCodes.encode(legacy)))
        assertEquals(Scanned.Contact(ownerCard), QrCodes.parse(QrCodes.encode(ownerCard)))
        assertEquals("{\"a\":1}", QrCodes.decodeJson(QrCodes.encode("{\"a\":1}")))
        // JSON that is neither an invite nor a card parses to null, even though decodeJson reads
        // it.
        assertNull(QrCodes.parse(QrCodes.encode("{\"a\":1}")))
        // An invite that fails validation, or a card with a non-hex key, also parses to null.
        assertNull(QrCodes.parse(QrCodes.encode(sent.copy(salt = OwnedGarden.newSalt()))))
        assertNull(QrCodes.parse(QrCodes.encode(ownerCard.copy(pubkey = "nothex"))))
        assertNull(QrCodes.parse("hello there"))
        assertNull(QrCodes.decodeJson("AAAA"))
    }

    @Test
    fun `a home's own code asks to pair and other codes are refused`() {
        val home = invite(home = true)
        val qr = QrCodes.encode(home)
        // A home invite's own QR asks to pair with its owner. The previous chief given as the last
        // argument comes back as null when it is the owner's key in any letter case, and comes
        // back as given otherwise.
        assertEquals(HomePairing.Check.Ask(owner.publicKeyHex, null), HomePairing.check(qr, home, null))
        assertEquals(HomePairing.Check.Ask(owner.publicKeyHex, null), HomePairing.check(qr, home, owner.publicKeyHex.uppercase()))
        assertEquals(HomePairing.Check.Ask(owner.publicKeyHex, "old"), HomePairing.check(qr, home, "old"))
        // The same home invite arriving as a link is refused with FROM_LINK.
        assertEquals(HomePairing.Check.Refuse(HomePairing.FROM_LINK), HomePairing.check(QrCodes.inviteLink(home), home, null))
        val notItsChief = invite(inviter = Identity.generate(), home = true)
        // A home invite issued by anyone but its owner is refused with NOT_ITS_CHIEF.
        assertEquals(HomePairing.Check.Refuse(HomePairing.NOT_ITS_CHIEF), HomePairing.check(QrCodes.encode(notItsChief), notItsChief, null))
        assertIs<HomePairing.Check.NotHome>(HomePairing.check(QrCodes.encode(invite()), invite(), null))
        // chiefID keeps the first 16 characters of the key, in groups of four: 20 characters in,
        // 16 shown.
        assertEquals("0123 4567 89ab cdef", HomePairing.chiefID("0123456789abcdef0123"))
    }
}
