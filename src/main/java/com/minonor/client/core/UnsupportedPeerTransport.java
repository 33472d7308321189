package com.minonor.client.core;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Fail-closed transport: every connection attempt fails because native WebRTC data channels are disabled. */
public final class UnsupportedPeerTransport implements PeerTransport {
    @Override
    public CompletableFuture<Session> connect(UUID remoteConnectionId, Listener listener) {
        // Returns an already failed future rather than throwing, so callers see the refusal
        // through their usual completion handling.
        CompletableFuture<Session> future = new CompletableFuture<>();
        future.completeExceptionally(new UnsupportedOperationException("Native WebRTC data channels are disabled pending the compatibility ADR"));
        return future;
    }
}
