// Stand-in for the MinoNor server's campaign realtime service: the WebSocket
// /api/v1/campaigns/{id}/realtime (ready, heartbeats, presence, invalidations, signaling relay) and ICE servers.
package com.minonor.stubs;

import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

/**
 * <ul>
 * <li>{@code GET /api/v1/campaigns/{campaignId}/realtime} (WebSocket upgrade, subprotocol
 *     {@code minonor.realtime.v1}, members only): on open sends {@code session.ready} (protocol 1,
 *     20 s heartbeat, 60 s presence timeout) and a {@code presence.snapshot}; the campaign's other
 *     connections get {@code presence.joined}, and {@code presence.left} when it closes or stops
 *     sending heartbeats for 60 s. Each {@code session.heartbeat} is answered with
 *     {@code session.heartbeatAck}; signaling offers, answers and ICE candidates are relayed to
 *     their target connection in the same campaign with the sender filled in; anything else gets
 *     {@code protocol.error}.</li>
 * <li>{@code POST /api/v1/campaigns/{campaignId}/realtime/ice-servers}: a STUN server and a TURN
 *     server with short-lived credentials (the TURN REST scheme: user {@code expiry:userId},
 *     password HMAC-SHA1 of it under this stand-in's secret).</li>
 * </ul>
 * Other areas call {@link #invalidate} after a change so the campaign's other clients reload.
 */
public final class CampaignRealtimeArea implements Area {
    static final String SUBPROTOCOL = "minonor.realtime.v1";
    static final int HEARTBEAT_SECONDS = 20;
    static final int PRESENCE_TIMEOUT_SECONDS = 60;
    private static final Duration ICE_LIFETIME = Duration.ofHours(1);

    private final StandInServer server;
    private final ProtocolCodec codec = new ProtocolCodec();
    private final byte[] turnSecret = new byte[32];
    /** Open connections by id; guarded by the state lock. */
    private final Map<UUID, Connection> connections = new LinkedHashMap<>();

    CampaignRealtimeArea(StandInServer server) {
        this.server = server;
        new SecureRandom().nextBytes(turnSecret);
    }

    @Override
    public void register(Routes routes) {
        routes.get(Routes.API, "/api/v1/campaigns/{campaignId}/realtime", this::upgrade);
        routes.post(Routes.API, "/api/v1/campaigns/{campaignId}/realtime/ice-servers", this::iceServers);
    }

    /** One open campaign socket. */
    private final class Connection extends WebSocketListener {
        final UUID id;
        final UUID campaignId;
        final StandInState.User user;
        final ApiDtos.MemberRoleDto role;
        final Instant connectedAt;
        Instant lastSeenAt;
        WebSocket socket;
        boolean open;

        Connection(UUID id, UUID campaignId, StandInState.User user, ApiDtos.MemberRoleDto role, Instant now) {
            this.id = id;
            this.campaignId = campaignId;
            this.user = user;
            this.role = role;
            this.connectedAt = now;
            this.lastSeenAt = now;
        }

        RealtimeMessages.ConnectionPresence presence() {
            return new RealtimeMessages.ConnectionPresence(id, user.id, user.displayName, role, connectedAt, lastSeenAt);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            StandInState state = server.state();
            synchronized (state) {
                socket = webSocket;
                open = true;
                lastSeenAt = state.now();
                sweep(state.now());
                connections.put(id, this);
                send(this, new RealtimeMessages.SessionReady("1", id, campaignId, user.id,
                        HEARTBEAT_SECONDS, PRESENCE_TIMEOUT_SECONDS));
                List<RealtimeMessages.ConnectionPresence> present = new ArrayList<>();
                for (Connection other : connections.values()) {
                    if (other.campaignId.equals(campaignId)) present.add(other.presence());
                }
                send(this, new RealtimeMessages.PresenceSnapshot(present));
                RealtimeMessages.PresenceJoined joined = new RealtimeMessages.PresenceJoined(presence());
                for (Connection other : connections.values()) {
                    if (other != this && other.campaignId.equals(campaignId)) send(other, joined);
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            StandInState state = server.state();
            synchronized (state) {
                if (!open) return;
                Instant now = state.now();
                lastSeenAt = now;
                RealtimeMessages.ClientMessage message;
                try {
                    message = codec.readClientMessage(text);
                } catch (ProtocolException malformed) {
                    send(this, protocolError("invalid_message", "The message is not a protocol v1 client message.", null));
                    return;
                }
                if (message instanceof RealtimeMessages.SessionHeartbeat heartbeat) {
                    send(this, new RealtimeMessages.SessionHeartbeatAck(heartbeat.messageId(), now));
                } else if (message instanceof RealtimeMessages.ClientSignalOffer offer) {
                    relay(offer.messageId(), offer.targetConnectionId(), new RealtimeMessages.ServerSignalOffer(
                            offer.messageId(), offer.negotiationId(), offer.targetConnectionId(), id, user.id, offer.sdp()));
                } else if (message instanceof RealtimeMessages.ClientSignalAnswer answer) {
                    relay(answer.messageId(), answer.targetConnectionId(), new RealtimeMessages.ServerSignalAnswer(
                            answer.messageId(), answer.negotiationId(), answer.targetConnectionId(), id, user.id, answer.sdp()));
                } else if (message instanceof RealtimeMessages.ClientSignalIceCandidate candidate) {
                    relay(candidate.messageId(), candidate.targetConnectionId(), new RealtimeMessages.ServerSignalIceCandidate(
                            candidate.messageId(), candidate.negotiationId(), candidate.targetConnectionId(), id, user.id,
                            candidate.candidate(), candidate.sdpMid(), candidate.sdpMLineIndex()));
                } else if (message instanceof RealtimeMessages.ClientSignalIceComplete complete) {
                    relay(complete.messageId(), complete.targetConnectionId(), new RealtimeMessages.ServerSignalIceComplete(
                            complete.messageId(), complete.negotiationId(), complete.targetConnectionId(), id, user.id));
                } else if (message instanceof RealtimeMessages.DirectTyping typing) {
                    send(this, protocolError("unsupported_message",
                            "Direct typing belongs on the social channel, not a campaign channel.", typing.messageId()));
                } else {
                    send(this, protocolError("unsupported_message", "This message is not handled here.", null));
                }
            }
        }

        private void relay(UUID messageId, UUID target, RealtimeMessages.ServerMessage message) {
            Connection peer = connections.get(target);
            if (peer == null || !peer.campaignId.equals(campaignId) || peer == this) {
                send(this, protocolError("unknown_target", "The target connection is not in this campaign.", messageId));
                return;
            }
            send(peer, message);
        }

        @Override
        public void onMessage(WebSocket webSocket, okio.ByteString bytes) {
            webSocket.close(1003, "binary messages are not supported");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
            closed(RealtimeMessages.PresenceLeaveReason.DISCONNECTED);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            closed(RealtimeMessages.PresenceLeaveReason.DISCONNECTED);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
            closed(RealtimeMessages.PresenceLeaveReason.DISCONNECTED);
        }

        void closed(RealtimeMessages.PresenceLeaveReason reason) {
            StandInState state = server.state();
            synchronized (state) {
                if (!open) return;
                open = false;
                connections.remove(id);
                RealtimeMessages.PresenceLeft left = new RealtimeMessages.PresenceLeft(id, user.id, reason, state.now());
                for (Connection other : connections.values()) {
                    if (other.campaignId.equals(campaignId)) send(other, left);
                }
            }
        }
    }

    // ---------------------------------------------------------------- routes

    private MockResponse upgrade(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange);
        String offered = exchange.header("Sec-WebSocket-Protocol");
        boolean speaksV1 = false;
        if (offered != null) {
            for (String protocol : offered.split(",")) speaksV1 |= protocol.trim().equals(SUBPROTOCOL);
        }
        if (!speaksV1) throw ApiError.badRequest("The realtime channel needs the " + SUBPROTOCOL + " subprotocol.");
        if (exchange.header("Sec-WebSocket-Key") == null) {
            throw new ApiError(426, "upgrade_required", "This address only answers WebSocket upgrades.");
        }
        Connection connection = new Connection(exchange.state().newId(), access.campaign().id, access.user(),
                access.member().role, exchange.state().now());
        return new MockResponse()
                .setHeader("Sec-WebSocket-Protocol", SUBPROTOCOL)
                .withWebSocketUpgrade(connection);
    }

    private MockResponse iceServers(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange);
        Instant expiresAt = exchange.state().now().plus(ICE_LIFETIME);
        String username = expiresAt.getEpochSecond() + ":" + access.user().id;
        String credential;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(turnSecret, "HmacSHA1"));
            credential = Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | InvalidKeyException unavailable) {
            throw new IllegalStateException("HMAC-SHA1 is unavailable", unavailable);
        }
        return exchange.ok(new ApiDtos.IceServersResponse(List.of(
                new ApiDtos.IceServer(List.of("stun:" + Routes.API + ":3478"), null, null),
                new ApiDtos.IceServer(List.of("turn:" + Routes.API + ":3478?transport=udp",
                        "turns:" + Routes.API + ":5349?transport=tcp"), username, credential)),
                expiresAt));
    }

    // ---------------------------------------------------------------- used by other areas

    /**
     * Tells the campaign's connections that a resource changed so they reload it. Connections of
     * the user who made the change are left out (their client already holds the result). Call
     * while holding the state lock (route handlers do).
     */
    public void invalidate(UUID campaignId, RealtimeMessages.ResourceType type, UUID resourceId, long version,
                           List<String> changedFields, UUID actorUserId) {
        invalidate(campaignId, type, resourceId, version, changedFields, actorUserId, member -> true);
    }

    /**
     * As {@link #invalidate(UUID, RealtimeMessages.ResourceType, UUID, long, List, UUID)}, told
     * only to the members who may see the resource (its audience).
     */
    public void invalidate(UUID campaignId, RealtimeMessages.ResourceType type, UUID resourceId, long version,
                           List<String> changedFields, UUID actorUserId,
                           java.util.function.Predicate<StandInState.MemberRecord> mayKnow) {
        StandInState state = server.state();
        synchronized (state) {
            Instant now = state.now();
            sweep(now);
            RealtimeMessages.ResourceInvalidated message = new RealtimeMessages.ResourceInvalidated(state.newId(),
                    type, resourceId, Math.max(1, version), changedFields, actorUserId, state.newId(), now);
            for (Connection connection : connections.values()) {
                if (!connection.campaignId.equals(campaignId) || connection.user.id.equals(actorUserId)) continue;
                boolean told = state.activeMember(campaignId, connection.user.id).map(mayKnow::test).orElse(false);
                if (told) send(connection, message);
            }
        }
    }

    /** Closes the user's sockets in the campaign with 4403 (access ended), e.g. after removal. */
    public void endAccess(UUID campaignId, UUID userId) {
        StandInState state = server.state();
        synchronized (state) {
            for (Connection connection : new ArrayList<>(connections.values())) {
                if (connection.campaignId.equals(campaignId) && connection.user.id.equals(userId)) {
                    connection.socket.close(4403, "campaign access ended");
                    connection.closed(RealtimeMessages.PresenceLeaveReason.MEMBER_REMOVED);
                }
            }
        }
    }

    // ---------------------------------------------------------------- test-facing calls

    /** Display names of the users connected to the campaign now, one per connection, sorted. */
    public List<String> presentNames(UUID campaignId) {
        StandInState state = server.state();
        synchronized (state) {
            sweep(state.now());
            List<String> names = new ArrayList<>();
            for (Connection connection : connections.values()) {
                if (connection.campaignId.equals(campaignId)) names.add(connection.user.displayName);
            }
            names.sort(String::compareTo);
            return names;
        }
    }

    /** How many sockets are open for the campaign. */
    public int connectionCount(UUID campaignId) {
        return presentNames(campaignId).size();
    }

    // ---------------------------------------------------------------- helpers

    /** Drops connections that sent nothing for the presence timeout. */
    private void sweep(Instant now) {
        Instant oldest = now.minusSeconds(PRESENCE_TIMEOUT_SECONDS);
        for (Connection connection : new ArrayList<>(connections.values())) {
            if (connection.lastSeenAt.isBefore(oldest)) {
                connection.socket.close(1001, "presence timed out");
                connection.closed(RealtimeMessages.PresenceLeaveReason.TIMEOUT);
            }
        }
    }

    private void send(Connection connection, RealtimeMessages.ServerMessage message) {
        try {
            connection.socket.send(server.mapper().writerFor(RealtimeMessages.ServerMessage.class)
                    .writeValueAsString(message));
        } catch (com.fasterxml.jackson.core.JsonProcessingException failure) {
            throw new IllegalStateException("realtime message could not be written", failure);
        }
    }

    private static RealtimeMessages.ProtocolError protocolError(String code, String message, UUID inReplyTo) {
        return new RealtimeMessages.ProtocolError(new RealtimeMessages.ProtocolErrorBody(code, message), inReplyTo);
    }
}
