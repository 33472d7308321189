/*
 * Defines the JSON messages of a realtime channel as immutable records under two polymorphic
 * roots, one for what a client sends and one for what the server sends. Jackson reads each
 * object's "type" property and builds the record registered under that name for the root being
 * read. Every record checks its components in a compact constructor through WireChecks helpers or
 * Objects.requireNonNull, so a malformed payload throws while it is deserialized instead of
 * yielding an instance. The private signal helpers hold the id checks that the signalling records
 * share.
 */
package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Serves only as a namespace: it holds nested message types and two static check helpers, and
 * carries no state of its own.
 */
public final class RealtimeMessages {
    /**
     * Private so the holder cannot be instantiated; every useful type is nested and static.
     */
    private RealtimeMessages() {
    }

    /**
     * Root for client-to-server messages. The "type" value picks the record, so a payload tagged
     * "session.heartbeat" becomes a SessionHeartbeat. A tag not listed here cannot be read as a
     * ClientMessage.
     */
    @JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(name = "session.heartbeat", value = SessionHeartbeat.class),
            @JsonSubTypes.Type(name = "direct.typing", value = DirectTyping.class),
            @JsonSubTypes.Type(name = "signal.offer", value = ClientSignalOffer.class),
            @JsonSubTypes.Type(name = "signal.answer", value = ClientSignalAnswer.class),
            @JsonSubTypes.Type(name = "signal.iceCandidate", value = ClientSignalIceCandidate.class),
            @JsonSubTypes.Type(name = "signal.iceComplete", value = ClientSignalIceComplete.class)
    })
    public interface ClientMessage {
    }

    /**
     * Root for server-to-client messages. "direct.typing" and the four "signal.*" tags also appear
     * under ClientMessage but map to other records here, so the declared target type decides which
     * record a given tag produces.
     */
    @JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(name = "session.ready", value = SessionReady.class),
            @JsonSubTypes.Type(name = "social.ready", value = SocialReady.class),
            @JsonSubTypes.Type(name = "direct.typing", value = DirectTypingEvent.class),
            @JsonSubTypes.Type(name = "direct.message.created", value = DirectMessageCreated.class),
            @JsonSubTypes.Type(name = "direct.message.updated", value = DirectMessageUpdated.class),
            @JsonSubTypes.Type(name = "direct.message.deleted", value = DirectMessageDeleted.class),
            @JsonSubTypes.Type(name = "direct.reaction.changed", value = DirectReactionChanged.class),
            @JsonSubTypes.Type(name = "direct.read.changed", value = DirectReadChanged.class),
            @JsonSubTypes.Type(name = "direct.relationship.changed", value = DirectRelationshipChanged.class),
            @JsonSubTypes.Type(name = "session.heartbeatAck", value = SessionHeartbeatAck.class),
            @JsonSubTypes.Type(name = "presence.snapshot", value = PresenceSnapshot.class),
            @JsonSubTypes.Type(name = "presence.joined", value = PresenceJoined.class),
            @JsonSubTypes.Type(name = "presence.left", value = PresenceLeft.class),
            @JsonSubTypes.Type(name = "resource.invalidated", value = ResourceInvalidated.class),
            @JsonSubTypes.Type(name = "resync.required", value = ResyncRequired.class),
            @JsonSubTypes.Type(name = "protocol.error", value = ProtocolError.class),
            @JsonSubTypes.Type(name = "signal.offer", value = ServerSignalOffer.class),
            @JsonSubTypes.Type(name = "signal.answer", value = ServerSignalAnswer.class),
            @JsonSubTypes.Type(name = "signal.iceCandidate", value = ServerSignalIceCandidate.class),
            @JsonSubTypes.Type(name = "signal.iceComplete", value = ServerSignalIceComplete.class)
    })
    public interface ServerMessage {
    }

    /**
     * Shared view of the six direct change notifications, so a consumer can read the conversation,
     * message and event ids without branching on the concrete record. Two of them accept null for
     * some of these ids.
     */
    public interface DirectChangeEvent extends ServerMessage {
        UUID conversationId();
        UUID messageId();
        UUID eventId();
    }

    /**
     * Handshake the server sends to start a session; construction fails unless it announces
     * exactly protocol "1" with a 20 second heartbeat and a 60 second presence timeout.
     */
    public record SessionReady(String protocolVersion, UUID connectionId, UUID campaignId, UUID userId,
            int heartbeatIntervalSeconds, int presenceTimeoutSeconds) implements ServerMessage {
        public SessionReady {
            // A null protocolVersion also fails, since "1".equals(null) is false. A heartbeat of
            // 30 fails even when the version is "1".
            if (!"1".equals(protocolVersion) || heartbeatIntervalSeconds != 20
                    || presenceTimeoutSeconds != 60) {
                throw new IllegalArgumentException("server advertised non-v1 session limits");
            }
            // Each id is replaced by whatever WireChecks.uuidV7 returns, so the stored component
            // is the checked value, not the raw argument.
            connectionId = WireChecks.uuidV7(connectionId, "connectionId");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            userId = WireChecks.uuidV7(userId, "userId");
        }
    }

    /**
     * Same handshake rules as SessionReady, with the same fixed limits, but for a connection that
     * has no campaign, so only two ids are checked.
     */
    public record SocialReady(String protocolVersion, UUID connectionId, UUID userId,
            int heartbeatIntervalSeconds, int presenceTimeoutSeconds)
            implements ServerMessage {
        public SocialReady {
            if (!"1".equals(protocolVersion) || heartbeatIntervalSeconds != 20
                    || presenceTimeoutSeconds != 60) {
                throw new IllegalArgumentException("server advertised non-v1 social limits");
            }
            connectionId = WireChecks.uuidV7(connectionId, "connectionId");
            userId = WireChecks.uuidV7(userId, "userId");
        }
    }

    /**
     * Like the updated, deleted and reaction records below, it sends all three ids through uuidV7
     * with no null branch.
     */
    public record DirectMessageCreated(UUID conversationId, UUID messageId, UUID eventId)
            implements DirectChangeEvent {
        public DirectMessageCreated {
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            messageId = WireChecks.uuidV7(messageId, "messageId");
            eventId = WireChecks.uuidV7(eventId, "eventId");
        }
    }

    public record DirectMessageUpdated(UUID conversationId, UUID messageId, UUID eventId)
            implements DirectChangeEvent {
        public DirectMessageUpdated {
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            messageId = WireChecks.uuidV7(messageId, "messageId");
            eventId = WireChecks.uuidV7(eventId, "eventId");
        }
    }

    public record DirectMessageDeleted(UUID conversationId, UUID messageId, UUID eventId)
            implements DirectChangeEvent {
        public DirectMessageDeleted {
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            messageId = WireChecks.uuidV7(messageId, "messageId");
            eventId = WireChecks.uuidV7(eventId, "eventId");
        }
    }

    public record DirectReactionChanged(UUID conversationId, UUID messageId, UUID eventId)
            implements DirectChangeEvent {
        public DirectReactionChanged {
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            messageId = WireChecks.uuidV7(messageId, "messageId");
            eventId = WireChecks.uuidV7(eventId, "eventId");
        }
    }

    /**
     * The message id may be null here and skips its check when it is; the conversation and event
     * ids are always checked.
     */
    public record DirectReadChanged(UUID conversationId, UUID messageId, UUID eventId)
            implements DirectChangeEvent {
        public DirectReadChanged {
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            messageId = messageId == null ? null
                    : WireChecks.uuidV7(messageId, "messageId");
            eventId = WireChecks.uuidV7(eventId, "eventId");
        }
    }

    /**
     * Only the event id is checked unconditionally; the conversation and message ids each skip
     * their check when null.
     */
    public record DirectRelationshipChanged(UUID conversationId, UUID messageId, UUID eventId)
            implements DirectChangeEvent {
        public DirectRelationshipChanged {
            conversationId = conversationId == null ? null
                    : WireChecks.uuidV7(conversationId, "conversationId");
            messageId = messageId == null ? null
                    : WireChecks.uuidV7(messageId, "messageId");
            eventId = WireChecks.uuidV7(eventId, "eventId");
        }
    }

    /**
     * The client's typing notice carries its own messageId, unlike the server's DirectTypingEvent,
     * which has no message id.
     */
    public record DirectTyping(UUID messageId, UUID conversationId, boolean active)
            implements ClientMessage {
        public DirectTyping {
            messageId = WireChecks.uuidV7(messageId, "messageId");
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
        }
    }

    /**
     * Server broadcast of a user's typing state; expiresAt is checked as an instant along with
     * both ids.
     */
    public record DirectTypingEvent(UUID conversationId, UUID userId, boolean active,
            Instant expiresAt) implements ServerMessage {
        public DirectTypingEvent {
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            userId = WireChecks.uuidV7(userId, "userId");
            expiresAt = WireChecks.instant(expiresAt, "expiresAt");
        }
    }

    /**
     * WebRTC offer relayed through the server to one target connection; the client names the
     * target, and the server form adds the sender.
     */
    public record ClientSignalOffer(UUID messageId, UUID negotiationId, UUID targetConnectionId,
            String sdp) implements ClientMessage {
        public ClientSignalOffer {
            // signalIds only runs checks and returns nothing, so the three ids stay exactly as
            // passed and just their exceptions matter.
            signalIds(messageId, negotiationId, targetConnectionId);
            // The SDP body is checked with the bounds 1 and 65_536, the same values every offer
            // and answer record here uses.
            sdp = WireChecks.text(sdp, "sdp", 1, 65_536);
        }
    }

    public record ClientSignalAnswer(UUID messageId, UUID negotiationId, UUID targetConnectionId,
            String sdp) implements ClientMessage {
        public ClientSignalAnswer {
            signalIds(messageId, negotiationId, targetConnectionId);
            sdp = WireChecks.text(sdp, "sdp", 1, 65_536);
        }
    }

    /**
     * A single ICE candidate; the candidate text is checked with bounds 1 and 8_192.
     */
    public record ClientSignalIceCandidate(UUID messageId, UUID negotiationId,
            UUID targetConnectionId, String candidate,
            @JsonProperty(required = true) String sdpMid,
            @JsonProperty(required = true) Integer sdpMLineIndex) implements ClientMessage {
        public ClientSignalIceCandidate {
            signalIds(messageId, negotiationId, targetConnectionId);
            candidate = WireChecks.text(candidate, "candidate", 1, 8_192);
            // A null sdpMid skips the text check, and the check's result replaces the value.
            if (sdpMid != null) sdpMid = WireChecks.text(sdpMid, "sdpMid", 1, 256);
            // Accepts 0 through 65_535 or null. For example 65_535 passes, while 65_536 and -1
            // both throw.
            if (sdpMLineIndex != null && (sdpMLineIndex < 0 || sdpMLineIndex > 65_535)) {
                throw new IllegalArgumentException("sdpMLineIndex is out of range");
            }
        }
    }

    /**
     * End-of-candidates marker; it carries no payload beyond the three routing ids.
     */
    public record ClientSignalIceComplete(UUID messageId, UUID negotiationId,
            UUID targetConnectionId) implements ClientMessage {
        public ClientSignalIceComplete {
            signalIds(messageId, negotiationId, targetConnectionId);
        }
    }

    /**
     * Server-relayed offer; besides the client fields it names the sending connection and user,
     * all five checked by serverSignalIds.
     */
    public record ServerSignalOffer(UUID messageId, UUID negotiationId, UUID targetConnectionId,
            UUID senderConnectionId, UUID senderUserId, String sdp) implements ServerMessage {
        public ServerSignalOffer {
            serverSignalIds(messageId, negotiationId, targetConnectionId, senderConnectionId,
                    senderUserId);
            sdp = WireChecks.text(sdp, "sdp", 1, 65_536);
        }
    }

    public record ServerSignalAnswer(UUID messageId, UUID negotiationId, UUID targetConnectionId,
            UUID senderConnectionId, UUID senderUserId, String sdp) implements ServerMessage {
        public ServerSignalAnswer {
            serverSignalIds(messageId, negotiationId, targetConnectionId, senderConnectionId,
                    senderUserId);
            sdp = WireChecks.text(sdp, "sdp", 1, 65_536);
        }
    }

    /**
     * Mirrors ClientSignalIceCandidate with the same bounds and the same nullable, required sdpMid
     * and sdpMLineIndex, plus the two sender ids.
     */
    public record ServerSignalIceCandidate(UUID messageId, UUID negotiationId,
            UUID targetConnectionId, UUID senderConnectionId, UUID senderUserId,
            String candidate, @JsonProperty(required = true) String sdpMid,
            @JsonProperty(required = true) Integer sdpMLineIndex) implements ServerMessage {
        public ServerSignalIceCandidate {
            serverSignalIds(messageId, negotiationId, targetConnectionId, senderConnectionId,
                    senderUserId);
            candidate = WireChecks.text(candidate, "candidate", 1, 8_192);
            if (sdpMid != null) sdpMid = WireChecks.text(sdpMid, "sdpMid", 1, 256);
            if (sdpMLineIndex != null && (sdpMLineIndex < 0 || sdpMLineIndex > 65_535)) {
                throw new IllegalArgumentException("sdpMLineIndex is out of range");
            }
        }
    }

    public record ServerSignalIceComplete(UUID messageId, UUID negotiationId,
            UUID targetConnectionId, UUID senderConnectionId, UUID senderUserId)
            implements ServerMessage {
        public ServerSignalIceComplete {
            serverSignalIds(messageId, negotiationId, targetConnectionId, senderConnectionId,
                    senderUserId);
        }
    }

    /**
     * Check shared by the four client signal records; any failing id throws before the record is
     * built.
     */
    private static void signalIds(UUID messageId, UUID negotiationId, UUID targetConnectionId) {
        WireChecks.uuidV7(messageId, "messageId");
        WireChecks.uuidV7(negotiationId, "negotiationId");
        WireChecks.uuidV7(targetConnectionId, "targetConnectionId");
    }

    /**
     * Calls signalIds first, so an invalid messageId throws before the sender ids are looked at.
     */
    private static void serverSignalIds(UUID messageId, UUID negotiationId, UUID targetConnectionId,
            UUID senderConnectionId, UUID senderUserId) {
        signalIds(messageId, negotiationId, targetConnectionId);
        WireChecks.uuidV7(senderConnectionId, "senderConnectionId");
        WireChecks.uuidV7(senderUserId, "senderUserId");
    }

    /**
     * Client keepalive; its messageId is what the server's SessionHeartbeatAck returns as
     * inReplyTo.
     */
    public record SessionHeartbeat(UUID messageId, Instant sentAt) implements ClientMessage {
        public SessionHeartbeat {
            messageId = WireChecks.uuidV7(messageId, "messageId");
            sentAt = WireChecks.instant(sentAt, "sentAt");
        }
    }

    /**
     * The server's reply to a heartbeat, naming that heartbeat's messageId in inReplyTo together
     * with when it was received.
     */
    public record SessionHeartbeatAck(UUID inReplyTo, Instant receivedAt) implements ServerMessage {
        public SessionHeartbeatAck {
            inReplyTo = WireChecks.uuidV7(inReplyTo, "inReplyTo");
            receivedAt = WireChecks.instant(receivedAt, "receivedAt");
        }
    }

    /**
     * Full list of present connections, passed to WireChecks.list with the limit 500; an empty
     * list is not rejected here.
     */
    public record PresenceSnapshot(List<ConnectionPresence> connections) implements ServerMessage {
        public PresenceSnapshot {
            connections = WireChecks.list(connections, "connections", 500);
        }
    }

    /**
     * Announces one new connection; only non-null is required here, since ConnectionPresence
     * checks its own fields.
     */
    public record PresenceJoined(ConnectionPresence connection) implements ServerMessage {
        public PresenceJoined {
            connection = Objects.requireNonNull(connection, "connection");
        }
    }

    public enum PresenceLeaveReason {
        @JsonProperty("disconnected") DISCONNECTED,
        @JsonProperty("timeout") TIMEOUT,
        @JsonProperty("member_removed") MEMBER_REMOVED,
        @JsonProperty("token_expired") TOKEN_EXPIRED,
        @JsonProperty("replaced") REPLACED
    }

    /**
     * A departure notice where every component is required; reason uses the snake_case names
     * above.
     */
    public record PresenceLeft(UUID connectionId, UUID userId, PresenceLeaveReason reason,
            Instant occurredAt) implements ServerMessage {
        public PresenceLeft {
            connectionId = WireChecks.uuidV7(connectionId, "connectionId");
            userId = WireChecks.uuidV7(userId, "userId");
            reason = Objects.requireNonNull(reason, "reason");
            occurredAt = WireChecks.instant(occurredAt, "occurredAt");
        }
    }

    /**
     * Not a ServerMessage and has no "type" tag; it only appears inside PresenceSnapshot and
     * PresenceJoined.
     */
    public record ConnectionPresence(UUID connectionId, UUID userId, String displayName,
            ApiDtos.MemberRoleDto role, Instant connectedAt, Instant lastSeenAt) {
        public ConnectionPresence {
            connectionId = WireChecks.uuidV7(connectionId, "connectionId");
            userId = WireChecks.uuidV7(userId, "userId");
            // The display name is checked with bounds 1 and 120; role only has to be non-null.
            displayName = WireChecks.text(displayName, "displayName", 1, 120);
            role = Objects.requireNonNull(role, "role");
            connectedAt = WireChecks.instant(connectedAt, "connectedAt");
            lastSeenAt = WireChecks.instant(lastSeenAt, "lastSeenAt");
        }
    }

    /**
     * The wire names are lower snake_case, for example "loot_table" for LOOT_TABLE; a name not
     * listed fails to deserialize into this enum.
     */
    public enum ResourceType {
        @JsonProperty("campaign") CAMPAIGN,
        @JsonProperty("member") MEMBER,
        @JsonProperty("character") CHARACTER,
        @JsonProperty("chapter") CHAPTER,
        @JsonProperty("note") NOTE,
        @JsonProperty("handout") HANDOUT,
        @JsonProperty("schema_template") SCHEMA_TEMPLATE,
        @JsonProperty("character_sheet") CHARACTER_SHEET,
        @JsonProperty("item") ITEM,
        @JsonProperty("shop") SHOP,
        @JsonProperty("loot_table") LOOT_TABLE,
        @JsonProperty("map") MAP,
        @JsonProperty("encounter") ENCOUNTER,
        @JsonProperty("audio_cue") AUDIO_CUE,
        @JsonProperty("session") SESSION,
        @JsonProperty("chat_item") CHAT_ITEM,
        @JsonProperty("roll_request") ROLL_REQUEST,
        @JsonProperty("roll_submission") ROLL_SUBMISSION,
        @JsonProperty("upload") UPLOAD
    }

    /**
     * Tells clients a resource changed, carrying its type, id and version, the changed field
     * names, who changed it, and the request that caused it.
     */
    public record ResourceInvalidated(UUID eventId, ResourceType resourceType, UUID resourceId,
            long resourceVersion, List<String> changedFields, UUID actorUserId, UUID requestId,
            Instant occurredAt) implements ServerMessage {
        public ResourceInvalidated {
            eventId = WireChecks.uuidV7(eventId, "eventId");
            resourceType = Objects.requireNonNull(resourceType, "resourceType");
            resourceId = WireChecks.uuidV7(resourceId, "resourceId");
            // The primitive version is replaced by what WireChecks.version returns, so its rule
            // lives there, not here.
            resourceVersion = WireChecks.version(resourceVersion);
            changedFields = WireChecks.list(changedFields, "changedFields", 32);
            // Runs after the size limit of 32. ["name","name"] throws because the set holds one
            // entry against a list of two, and an empty list throws as well.
            if (changedFields.isEmpty()
                    || new HashSet<>(changedFields).size() != changedFields.size()) {
                throw new IllegalArgumentException("changedFields must be non-empty and unique");
            }
            // Each field name then goes through changedField; only its exceptions count, since the
            // list keeps the strings as given.
            changedFields.forEach(WireChecks::changedField);
            actorUserId = WireChecks.uuidV7(actorUserId, "actorUserId");
            requestId = WireChecks.uuidV7(requestId, "requestId");
            occurredAt = WireChecks.instant(occurredAt, "occurredAt");
        }
    }

    /**
     * Why a client must drop its local state and reload; UNKNOWN travels as "unknown".
     */
    public enum ResyncReason {
        @JsonProperty("event_gap") EVENT_GAP,
        @JsonProperty("queue_overflow") QUEUE_OVERFLOW,
        @JsonProperty("server_restart") SERVER_RESTART,
        @JsonProperty("unknown") UNKNOWN
    }

    /**
     * latestEventId is a required key but may be null, in which case the uuidV7 check is skipped.
     */
    public record ResyncRequired(ResyncReason reason,
            @JsonProperty(required = true) UUID latestEventId) implements ServerMessage {
        public ResyncRequired {
            reason = Objects.requireNonNull(reason, "reason");
            latestEventId = latestEventId == null ? null
                    : WireChecks.uuidV7(latestEventId, "latestEventId");
        }
    }

    /**
     * Reports a rejected client message; inReplyTo, when not null, names that message, and may be
     * null when the error relates to no single message.
     */
    public record ProtocolError(ProtocolErrorBody error,
            @JsonProperty(required = true) UUID inReplyTo) implements ServerMessage {
        public ProtocolError {
            error = Objects.requireNonNull(error, "error");
            inReplyTo = inReplyTo == null ? null : WireChecks.uuidV7(inReplyTo, "inReplyTo");
        }
    }

    /**
     * The code goes through WireChecks.errorCode, and the message text is checked with bounds 1
     * and 1_000.
     */
    public record ProtocolErrorBody(String code, String message) {
        public ProtocolErrorBody {
            code = WireChecks.errorCode(code);
            message = WireChecks.text(message, "message", 1, 1_000);
        }
    }
}
