/*
 * Sends the four kinds of outgoing peer-connection signals (offer, answer, ICE candidate and ICE
 * complete) as realtime messages over one connection, and passes inbound signal messages on to a
 * consumer. Each send stamps its message with a new id from the injected id source and returns the
 * connection's own send future. The accept method is the inbound side.
 */
package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** Sends signaling messages over the realtime connection and forwards inbound signals. */
public final class DefaultSignalingClient implements SignalingClient {
    /**
     * Supplies a fresh message id for each outgoing signal; because it is injected, callers decide
     * how ids are made, for example with fixed values.
     */
    @FunctionalInterface
    public interface MessageIdSource { UUID next(); }

    private final RealtimeTransport.Connection connection;
    private final Consumer<RealtimeMessages.ServerMessage> inboundSignals;
    private final MessageIdSource ids;

    public DefaultSignalingClient(
            RealtimeTransport.Connection connection,
            Consumer<RealtimeMessages.ServerMessage> inboundSignals,
            MessageIdSource ids
    ) {
        this.connection = Objects.requireNonNull(connection, "connection");
        this.inboundSignals = Objects.requireNonNull(inboundSignals, "inboundSignals");
        this.ids = Objects.requireNonNull(ids, "ids");
    }

    @Override
    public CompletableFuture<Void> offer(UUID sessionId, UUID targetUserId, String description) {
        // ids.next() runs once per call, so each offer gets its own id from the source, even two
        // offers to the same peer.
        return connection.send(new RealtimeMessages.ClientSignalOffer(ids.next(), sessionId, targetUserId, description));
    }

    @Override
    public CompletableFuture<Void> answer(UUID sessionId, UUID targetUserId, String description) {
        return connection.send(new RealtimeMessages.ClientSignalAnswer(ids.next(), sessionId, targetUserId, description));
    }

    @Override
    public CompletableFuture<Void> iceCandidate(UUID sessionId, UUID targetUserId, String candidate,
                                                String sdpMid, Integer sdpMLineIndex) {
        // sdpMid and sdpMLineIndex are passed through as given; the boxed Integer permits a null
        // index.
        return connection.send(new RealtimeMessages.ClientSignalIceCandidate(
                ids.next(), sessionId, targetUserId, candidate, sdpMid, sdpMLineIndex));
    }

    @Override
    public CompletableFuture<Void> iceComplete(UUID sessionId, UUID targetUserId) {
        return connection.send(new RealtimeMessages.ClientSignalIceComplete(ids.next(), sessionId, targetUserId));
    }

    @Override
    public void accept(RealtimeMessages.ServerMessage message) {
        // Only the four server signal types are forwarded; this method ignores any other server
        // message.
        if (message instanceof RealtimeMessages.ServerSignalOffer
                || message instanceof RealtimeMessages.ServerSignalAnswer
                || message instanceof RealtimeMessages.ServerSignalIceCandidate
                || message instanceof RealtimeMessages.ServerSignalIceComplete) {
            inboundSignals.accept(message);
        }
    }
}
