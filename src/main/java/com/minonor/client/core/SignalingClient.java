/*
 * Defines a signaling channel for peer sessions. The four send methods address an offer, answer,
 * ICE candidate or ICE-complete message to a target user within a session and complete
 * asynchronously, while accept takes messages arriving from the server.
 */
package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface SignalingClient {
    CompletableFuture<Void> offer(UUID sessionId, UUID targetUserId, String description);
    CompletableFuture<Void> answer(UUID sessionId, UUID targetUserId, String description);
    CompletableFuture<Void> iceCandidate(UUID sessionId, UUID targetUserId, String candidate, String sdpMid, Integer sdpMLineIndex);
    CompletableFuture<Void> iceComplete(UUID sessionId, UUID targetUserId);
    void accept(RealtimeMessages.ServerMessage message);
}
