// Stand-in for the MinoNor server's campaign realtime service: the WebSocket
// /api/v1/campaigns/{id}/realtime (ready, heartbeats, presence, invalidations).
package com.minonor.stubs;

import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
 *     {@code session.heartbeatAck}; anything else gets {@code protocol.error}.</li>
 * </ul>
 * Other areas call {@link #invalidate} after a change so the campaign's other clients reload.
 */
public final class CampaignRealtimeArea implements Area {
    static final String SUBPROTOCOL = "minonor.realtime.v1";
    static final int HEARTBEAT_SECONDS = 20;
    static final int PRESENCE_TIMEOUT_SECONDS = 60;

    private final StandInServer server;
    private final ProtocolCodec codec = new ProtocolCodec();
    /** Open connections by id; guarded by the state lock. */
    private final Map<UUID, Connection> connections = new LinkedHashMap<>();

    CampaignRealtimeArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void register(Routes routes) {
        routes.get(Routes.API, "/api/v1/campaigns/{campaignId}/realtime", this::upgrade);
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
                } else {
                    send(this, protocolError("unsupported_message", "This message is not handled here.", null));
                }
            }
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
