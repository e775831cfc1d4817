/*
 * Walks one invite from start to finish. The owner derives a garden id from a key and a salt and
 * issues a signed invite. The guest reads the invite back from its QR text and sends a join, which
 * the owner receives and then admits. Finally the guest opens a sealed message. Each step feeds
 * the next: the admit names the join by its message id, and the box ties the sender key to the
 * guest's X25519 key.
 */
package app.dorvavio.protocol

/**
 * The README's example: an owner makes a garden and invites someone, who joins, is admitted
 * and reads a sealed message. Run with `mvn -q test-compile exec:java`.
 */
fun main() {
    val owner = RootKey.generate()
    val guest = RootKey.generate()
    val ownerCard = ContactCard(pubkey = owner.identity.publicKeyHex, displayName = "Ann", emoji = "🌱")
    val salt = OwnedGarden.newSalt()
    val gardenID = OwnedGarden.id(ownerCard.pubkey, salt)
    val invite = GardenInvite(
        gardenID = gardenID, name = "Allotment", emoji = "🌳", roster = listOf(ownerCard),
        owner = ownerCard.pubkey, salt = salt, inviter = ownerCard,
        ticket = InviteTicket.make(gardenID, owner.identity),
    )
    println("owner made garden $gardenID")

    // The invite survives QR encoding, and parse returns an invite only after it has been
    // validated.
    val scanned = QrCodes.parse(QrCodes.encode(invite)) as Scanned.Garden
    println("guest scanned an invite to '${scanned.invite.name}', valid: ${scanned.invite.isValidV2()}")
    // The guest's card carries its X25519 key, used for sealing, and the invite ticket that shows
    // it was invited.
    val guestCard = ContactCard(
        pubkey = guest.identity.publicKeyHex, displayName = "Bo", emoji = "🌻",
        kx = guest.kx.publicKeyHex, invite = scanned.invite.ticket,
    )
    val joinRaw = Envelopes.join(guestCard, gardenID, guest.identity).encoded()

    val received = Receiver.check(joinRaw, gardenID) as Received.Accepted
    val join = Membership.event(received.envelope)!!
    // With only the join seen, the guest is a pending request, not yet a member.
    val asked = Membership.compute(ownerCard.pubkey, listOf(join))
    println("owner accepted the join; pending requests: ${asked.pending.map { it.card.displayName }}")
    // The admit refers to the join by its message id.
    val admit = Membership.event(Envelopes.admit(guestCard.pubkey, join.messageID, gardenID, owner.identity))!!
    val seated = Membership.compute(ownerCard.pubkey, listOf(join, admit))
    println("after the admit, ${seated.members.size} members; Bo seated: ${seated.isMember(guestCard.pubkey)}")

    val senderKey = Sealing.newSenderKey()
    val keyID = Sealing.newKeyID()
    // The sender key is boxed to the guest's X25519 key and bound to the garden, the sender and
    // the key id. openBox must be given the same values.
    val box = Sealing.makeBox(senderKey, guestCard.pubkey, guest.kx.publicKey, gardenID, ownerCard.pubkey, keyID)
    val sealed = Sealing.sealMessage(InnerMessage("text", "Welcome, Bo!"), senderKey, keyID, 0, gardenID, ownerCard.pubkey)
    val guestKey = Sealing.openBox(box, guest.kx, gardenID, ownerCard.pubkey, keyID)
    println("guest opened: ${Sealing.openMessage(sealed, guestKey, gardenID, ownerCard.pubkey).body}")
}
