/*
 * Declares how the client opens a campaign or social realtime stream without fixing a wire
 * transport. Each connect call completes asynchronously with a Connection that sends client
 * messages and is closed by the caller. The supplied Listener receives server messages and state
 * changes, each with a reason string.
 */
package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Transport-neutral campaign realtime stream. */
public interface RealtimeTransport {
    CompletableFuture<Connection> connect(ServerProfile server, AuthSession session, UUID campaignId, Listener listener);

    /** Authenticated social-only realtime stream. */
    CompletableFuture<Connection> connectSocial(ServerProfile server, AuthSession session, Listener listener);

    interface Connection extends AutoCloseable {
        ConnectionState state();
        CompletableFuture<Void> send(RealtimeMessages.ClientMessage message);
        @Override void close();
    }

    interface Listener {
        void onStateChanged(ConnectionState state, String reason);
        void onMessage(RealtimeMessages.ServerMessage message);
    }

    enum ConnectionState { CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, ACCESS_REVOKED, FAILED }
}
