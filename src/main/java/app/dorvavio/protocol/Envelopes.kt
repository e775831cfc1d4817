/*
 * Builds message envelopes for each payload kind. Plain text goes through unchanged, while every
 * other builder first encodes a structured body to a JSON string with the shared wire Json. That
 * string is then passed, with a PayloadKind, garden ID and identity, to MessageEnvelope.make. Each
 * builder pairs one kind with one serializer, so changing either side alone would put one type's
 * JSON under another kind.
 */
package app.dorvavio.protocol

import kotlinx.serialization.json.Json

/**
 * Builder helpers for the concrete [PayloadKind]s. Structured bodies are JSON-encoded with the
 * wire [Json] and carried as the payload of [MessageEnvelope.make].
 */
object Envelopes {

    // -- regular text --------------------------------------------------------
    fun text(text: String, gardenID: String, identity: Identity): MessageEnvelope =
        MessageEnvelope.make(PayloadKind.text, text, gardenID, identity)

    // -- membership presentations (per garden) -------------------------------
    fun join(card: ContactCard, gardenID: String, identity: Identity): MessageEnvelope =
        card(card, PayloadKind.join, gardenID, identity)
    /**
     * Profile and leave reuse the card helper with join, so all three carry the same ContactCard
     * JSON and differ only in their kind.
     */
    fun profile(card: ContactCard, gardenID: String, identity: Identity): MessageEnvelope =
        card(card, PayloadKind.profile, gardenID, identity)
    fun leave(card: ContactCard, gardenID: String, identity: Identity): MessageEnvelope =
        card(card, PayloadKind.leave, gardenID, identity)

    fun admit(pubkey: String, join: String, gardenID: String, identity: Identity): MessageEnvelope {
        // The admit body holds the admitted member's pubkey together with a join string, as two
        // fields of one JSON object.
        val body = wireJson.encodeToString(AdmitBody.serializer(), AdmitBody(pubkey = pubkey, join = join))
        return MessageEnvelope.make(PayloadKind.admit, body, gardenID, identity)
    }

    fun remove(pubkey: String, gardenID: String, identity: Identity): MessageEnvelope {
        val body = wireJson.encodeToString(RemoveBody.serializer(), RemoveBody(pubkey = pubkey))
        return MessageEnvelope.make(PayloadKind.remove, body, gardenID, identity)
    }

    // -- device linking ------------------------------------------------------
    fun unlink(device: String, gardenID: String, identity: Identity): MessageEnvelope {
        val body = wireJson.encodeToString(UnlinkBody.serializer(), UnlinkBody(device = device))
        return MessageEnvelope.make(PayloadKind.unlink, body, gardenID, identity)
    }

    /**
     * The envelope is addressed to the linkGardenID the caller supplies, and the part is encoded
     * whole, so every field of LinkBundlePart is on the wire.
     */
    fun linkBundle(part: LinkBundlePart, linkGardenID: String, identity: Identity): MessageEnvelope {
        val body = wireJson.encodeToString(LinkBundlePart.serializer(), part)
        return MessageEnvelope.make(PayloadKind.linkBundle, body, linkGardenID, identity)
    }

    // -- AI capability, request and ack --------------------------------------
    fun capability(capability: String, gardenID: String, identity: Identity): MessageEnvelope {
        // The capability string is wrapped in CapabilityAnnounce, so the body is a JSON object
        // rather than a bare JSON string.
        val body = wireJson.encodeToString(CapabilityAnnounce.serializer(), CapabilityAnnounce(capability))
        return MessageEnvelope.make(PayloadKind.capability, body, gardenID, identity)
    }
    fun aiRequest(request: AIRequest, gardenID: String, identity: Identity): MessageEnvelope {
        val body = wireJson.encodeToString(AIRequest.serializer(), request)
        return MessageEnvelope.make(PayloadKind.aiRequest, body, gardenID, identity)
    }
    fun aiAck(ack: AIAck, gardenID: String, identity: Identity): MessageEnvelope {
        val body = wireJson.encodeToString(AIAck.serializer(), ack)
        return MessageEnvelope.make(PayloadKind.aiAck, body, gardenID, identity)
    }

    // -- Home ask / answer ---------------------------------------------------
    fun homeAsk(ask: HomeAsk, gardenID: String, identity: Identity): MessageEnvelope {
        val body = wireJson.encodeToString(HomeAsk.serializer(), ask)
        return MessageEnvelope.make(PayloadKind.homeAsk, body, gardenID, identity)
    }
    fun homeAnswer(answer: HomeAnswer, gardenID: String, identity: Identity): MessageEnvelope {
        val body = wireJson.encodeToString(HomeAnswer.serializer(), answer)
        return MessageEnvelope.make(PayloadKind.homeAnswer, body, gardenID, identity)
    }

    fun aiResponse(response: AIResponse, gardenID: String, identity: Identity): MessageEnvelope {
        val body = wireJson.encodeToString(AIResponse.serializer(), response)
        return MessageEnvelope.make(PayloadKind.aiResponse, body, gardenID, identity)
    }

    /**
     * This is the shared encoder for join, profile and leave: one ContactCard serialized into the
     * body under whichever kind is given.
     */
    private fun card(card: ContactCard, kind: PayloadKind, gardenID: String, identity: Identity): MessageEnvelope =
        MessageEnvelope.make(kind, wireJson.encodeToString(ContactCard.serializer(), card), gardenID, identity)
}

/** Defaults encoded, nulls left out, unknown keys ignored. */
internal val wireJson: Json = Json {
    // Properties still at their default value are written anyway, so a decoder whose class has
    // different defaults still reads the sender's values.
    encodeDefaults = true
    // Null properties are left out of the JSON instead of being written as null, and absent
    // nullable properties decode back as null.
    explicitNulls = false
    // Keys that the decoding class doesn't declare are skipped instead of raising a
    // SerializationException, so bodies with extra fields still decode.
    ignoreUnknownKeys = true
}

/** The wire [Json] used for envelope bodies. */
val dorvavioWireJson: Json
    get() = wireJson
