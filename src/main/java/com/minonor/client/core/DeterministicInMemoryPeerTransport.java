/*
 * Connects two PeerTransport endpoints through one shared in-memory Bus, so bytes sent on one
 * session reach the session the other endpoint registered, with no network. pair builds both
 * transports around a single Bus. connect registers a session under the calling transport's own
 * id, and send looks up its target by the session's remote id. Delivery runs inside the
 * synchronized Bus.deliver call, so the receiving listener's onBytes runs on the sender's thread
 * before send returns, which keeps ordering deterministic. Both endpoints must connect before
 * either sends, or delivery throws.
 */
package com.minonor.client.core;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Ordered, copying, full-duplex loopback for networkless peer conformance tests. */
public final class DeterministicInMemoryPeerTransport implements PeerTransport {
    private final Bus bus;
    private final UUID localConnectionId;

    private DeterministicInMemoryPeerTransport(Bus bus, UUID localConnectionId) {
        this.bus = bus;
        this.localConnectionId = localConnectionId;
    }

    /**
     * The two ids become the ids each endpoint registers under, so the first endpoint reaches the
     * second by connecting with secondConnectionId as its remote id, and the second reaches the
     * first with firstConnectionId.
     */
    public static Pair pair(UUID firstConnectionId, UUID secondConnectionId) {
        Bus bus = new Bus();
        return new Pair(
                new DeterministicInMemoryPeerTransport(bus, firstConnectionId),
                new DeterministicInMemoryPeerTransport(bus, secondConnectionId));
    }

    @Override
    public CompletableFuture<Session> connect(UUID remoteConnectionId, Listener listener) {
        Objects.requireNonNull(remoteConnectionId, "remoteConnectionId");
        Objects.requireNonNull(listener, "listener");
        InMemorySession session = new InMemorySession(remoteConnectionId, listener);
        // The session is keyed by this transport's own id, not the remote one, so a second connect
        // on the same transport throws while its earlier session is still registered.
        bus.register(localConnectionId, session);
        return CompletableFuture.completedFuture(session);
    }

    /** Both endpoints, coupled only through their shared bus. */
    public record Pair(PeerTransport left, PeerTransport right) {}

    private static final class Bus {
        /**
         * Holds one live session per local connection id and is only touched under the Bus
         * monitor.
         */
        private final Map<UUID, InMemorySession> sessions = new LinkedHashMap<>();

        synchronized void register(UUID connectionId, InMemorySession session) {
            if (sessions.putIfAbsent(connectionId, session) != null) {
                throw new IllegalStateException(
                        "a test peer is already connected with id " + connectionId);
            }
        }

        synchronized void unregister(UUID connectionId, InMemorySession session) {
            // The two-argument remove drops the entry only if the id still maps to this exact
            // session, so closing an old session cannot evict a newer registration under the same
            // id.
            sessions.remove(connectionId, session);
        }

        synchronized void deliver(UUID connectionId, byte[] bytes) {
            InMemorySession target = sessions.get(connectionId);
            if (target == null) {
                throw new IllegalStateException("target test peer is not connected");
            }
            // The listener runs while the bus lock is held; a listener that sends back through the
            // bus re-enters the same reentrant lock on the same thread.
            target.receive(bytes);
        }
    }

    private final class InMemorySession implements Session {
        private final UUID remoteConnectionId;
        private final Listener listener;
        private boolean closed;

        private InMemorySession(UUID remoteConnectionId, Listener listener) {
            this.remoteConnectionId = remoteConnectionId;
            this.listener = listener;
        }

        @Override
        public UUID remoteConnectionId() {
            return remoteConnectionId;
        }

        @Override
        public CompletableFuture<Void> send(byte[] bytes) {
            if (closed) {
                CompletableFuture<Void> future = new CompletableFuture<>();
                future.completeExceptionally(new IllegalStateException("peer session is closed"));
                return future;
            }
            // Copying stops later changes to the caller's array from reaching the receiver; an
            // unregistered remote id makes deliver throw here rather than failing the returned
            // future.
            bus.deliver(remoteConnectionId, Arrays.copyOf(bytes, bytes.length));
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void close() {
            // This guard makes close idempotent: onClosed fires at most once, and the other
            // endpoint's listener is not told.
            if (!closed) {
                closed = true;
                bus.unregister(localConnectionId, this);
                listener.onClosed();
            }
        }

        private void receive(byte[] bytes) {
            if (!closed) {
                // The receiver gets its own copy, separate from the array held by the bus call.
                listener.onBytes(Arrays.copyOf(bytes, bytes.length));
            }
        }
    }
}
