/*
 * Opens a byte channel to a peer named by connection id; the returned Session sends and closes,
 * while the Listener receives incoming bytes and the close notice.
 */
package com.minonor.client.core;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Transport adapter for a peer-to-peer channel. */
public interface PeerTransport {
    interface Session extends AutoCloseable {
        UUID remoteConnectionId();
        CompletableFuture<Void> send(byte[] payload);
        /**
         * Redeclared without a checked exception, so try-with-resources on a Session need not
         * catch Exception.
         */
        @Override void close();
    }

    interface Listener {
        void onBytes(byte[] payload);
        void onClosed();
    }

    CompletableFuture<Session> connect(UUID remoteConnectionId, Listener listener);
}
