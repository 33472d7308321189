/*
 * Keeps one social realtime connection open while the app is in the foreground and the session is
 * authenticated, reconnecting with randomized exponential backoff, and turns direct-message events
 * into main-thread listener calls. Lifecycle callbacks, authentication changes and transport
 * callbacks pass through synchronized code sharing a generation counter: each connect attempt
 * captures its value, and a close or revocation bumps it so callbacks, futures and posted
 * reconnects from older attempts are dropped. Change events are deduplicated by event id, and
 * typing indicators time out locally using per-user epochs so only the newest one can be cleared.
 */
package com.minonor.app.data;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.EventIdDeduplicator;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.RealtimeMessages;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import okhttp3.OkHttpClient;

/** Direct-message realtime channel with jittered exponential reconnect. */
public final class SocialRealtimeClient implements DefaultLifecycleObserver {
    /**
     * Both methods are called on the main looper; relationshipChanged is true when the change
     * event was a DirectRelationshipChanged.
     */
    public interface Listener {
        void onDirectChanged(UUID conversationId, boolean relationshipChanged);
        void onDirectTyping(UUID conversationId, UUID senderId, boolean active);
    }

    private final RealtimeTransport transport;
    private final InMemorySession session;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Drops change events whose id was already seen; closeLocked does not clear it, so it spans
     * reconnects.
     */
    private final EventIdDeduplicator eventIds = new EventIdDeduplicator();
    private ServerProfile server;
    private RealtimeTransport.Connection connection;
    /**
     * Non-null while a connect is in flight; together with connection it stops connectLocked from
     * starting a second attempt.
     */
    private CompletableFuture<RealtimeTransport.Connection> opening;
    /**
     * Bumped by every connect attempt, close and access revocation; callbacks carrying an older
     * value are ignored.
     */
    private int generation;
    /**
     * Backoff step from 0 to 7, reset to 0 only when the server sends SocialReady.
     */
    private int reconnectAttempt;
    private boolean foreground;
    /**
     * One counter for all conversations; each typing event takes the next value.
     */
    private long typingEpoch;
    /** The latest typing epoch of each conversation and user, as List.of(conversationId, userId). */
    private final Map<List<UUID>, Long> typingEpochs = new HashMap<>();
    /**
     * Last active typing signal sent, used for throttling; the time is in elapsedRealtime
     * milliseconds and 0 after an inactive signal or a close.
     */
    private UUID lastTypingConversation;
    private long lastTypingSentAt;

    /**
     * Takes any transport; the public constructor below builds the OkHttp one.
     */
    SocialRealtimeClient(RealtimeTransport transport, InMemorySession session, Listener listener) {
        this.transport = Objects.requireNonNull(transport, "transport");
        this.session = Objects.requireNonNull(session, "session");
        this.listener = Objects.requireNonNull(listener, "listener");
    }

    public SocialRealtimeClient(OkHttpClient client, ObjectMapper mapper, InMemorySession session, Listener listener) {
        this(new OkHttpRealtimeTransport(client, mapper), session, listener);
    }

    /**
     * Only stores the server; nothing connects until the next onStart, authenticationChanged or
     * scheduled reconnect, and an open connection keeps the old server.
     */
    public synchronized void configure(ServerProfile server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    /**
     * Signing out closes everything; signing in while foregrounded connects, which does nothing if
     * a connection or attempt already exists.
     */
    public synchronized void authenticationChanged() {
        if (!session.isAuthenticated()) closeLocked();
        else if (foreground) connectLocked();
    }

    /**
     * Active calls for the same conversation within 3,000 ms are dropped: calls at 0, 1,200 and
     * 3,100 ms send at 0 and 3,100. An inactive call is always sent and resets the throttle, so
     * the next active call goes out at once.
     */
    public synchronized void sendTyping(UUID conversationId, boolean active) {
        RealtimeTransport.Connection current = connection;
        // Without a connected channel nothing is sent and the throttle state is left as it was.
        if (conversationId == null || current == null || current.state() != RealtimeTransport.ConnectionState.CONNECTED) return;
        long now = SystemClock.elapsedRealtime();
        if (active && conversationId.equals(lastTypingConversation) && now - lastTypingSentAt < 3_000) return;
        lastTypingConversation = active ? conversationId : null;
        lastTypingSentAt = active ? now : 0;
        current.send(new RealtimeMessages.DirectTyping(
                UuidV7.next(), conversationId, active));
    }

    /**
     * onStart marks the app foreground and connects; onStop also blocks reconnects, since
     * scheduleReconnect requires foreground.
     */
    @Override public synchronized void onStart(LifecycleOwner owner) {
        foreground = true;
        connectLocked();
    }

    @Override public synchronized void onStop(LifecycleOwner owner) {
        foreground = false;
        closeLocked();
    }

    public synchronized void disconnect() {
        closeLocked();
    }

    /**
     * Caller must hold the monitor. Returns without effect unless foregrounded, configured,
     * authenticated and idle; the captured generation lets this attempt's listener and future tell
     * whether they are still current.
     */
    private void connectLocked() {
        if (!foreground || server == null || !session.isAuthenticated()
                || connection != null || opening != null) return;
        int expected = ++generation;
        try {
            opening = transport.connectSocial(
                    server, session.require(), new ListenerAdapter(expected));
        } catch (RuntimeException exception) {
            // A synchronous throw from the transport is retried through the same backoff as an
            // asynchronous failure.
            scheduleReconnect(expected);
            return;
        }
        // If the future is already complete, this callback runs right here while the monitor is
        // held; monitors are reentrant, so the synchronized block still proceeds.
        opening.whenComplete((connection, error) -> {
            synchronized (SocialRealtimeClient.this) {
                // A connection that opens after a close or a newer attempt is closed at once
                // instead of being adopted.
                if (expected != generation) {
                    if (connection != null) connection.close();
                    return;
                }
                opening = null;
                // Success makes the connection current, which enables sendTyping.
                if (error != null) scheduleReconnect(expected);
                else this.connection = connection;
            }
        });
    }

    /**
     * ACCESS_REVOKED bumps the generation and removes pending reconnects and typing expiries, so
     * no retry happens until onStart or authenticationChanged connects again. DISCONNECTED and
     * FAILED clear the connection and retry with backoff; CONNECTING and CONNECTED change nothing
     * here.
     */
    private void handleState(int expected, RealtimeTransport.ConnectionState state) {
        synchronized (this) {
            if (expected != generation) return;
            if (state == RealtimeTransport.ConnectionState.ACCESS_REVOKED) {
                connection = null;
                opening = null;
                generation++;
                main.removeCallbacksAndMessages(this);
            } else if (state == RealtimeTransport.ConnectionState.DISCONNECTED
                    || state == RealtimeTransport.ConnectionState.FAILED) {
                connection = null;
                opening = null;
                scheduleReconnect(expected);
            }
        }
    }

    private void handleMessage(int expected, RealtimeMessages.ServerMessage message) {
        synchronized (this) {
            if (expected != generation) return;
            if (message instanceof RealtimeMessages.SocialReady) {
                // A successful session makes the next disconnect back off from the first step
                // again.
                reconnectAttempt = 0;
                return;
            }
            if (message instanceof RealtimeMessages.DirectChangeEvent event) {
                if (!eventIds.firstSeen(event.eventId())) return;
                boolean relationship = event instanceof RealtimeMessages.DirectRelationshipChanged;
                // Runs on the main looper after this lock is released.
                main.post(() -> listener.onDirectChanged(event.conversationId(), relationship));
            } else if (message instanceof RealtimeMessages.DirectTypingEvent typing) {
                // Each typing event takes a new epoch, so only the latest one of that user in that
                // conversation can clear their indicator.
                long epoch = ++typingEpoch;
                // The key is an immutable two-element list, so equal conversation and user ids map
                // to the same entry.
                typingEpochs.put(List.of(typing.conversationId(), typing.userId()), epoch);
                // Time left until the server's expiry, floored at 0 if already past and capped at
                // 8,000 ms below: an expiry 20 s away still clears after 8 s, one 2 s away after 2
                // s.
                long delay = Math.max(
                        0L,
                        Duration.between(Instant.now(), typing.expiresAt()).toMillis()
                );
                main.post(() -> listener.onDirectTyping(
                        typing.conversationId(), typing.userId(), typing.active()));
                // An inactive event schedules nothing, but its new epoch turns any pending expiry
                // for that user into a no-op.
                if (typing.active()) {
                    main.postDelayed(() -> expireTyping(
                            epoch, typing.conversationId(), typing.userId()),
                            this, Math.min(delay, 8_000));
                }
            }
        }
    }

    /**
     * Runs on the main looper; the epoch check happens under the lock, the listener call outside
     * it. Nothing is reported if a newer event replaced the epoch or closeLocked cleared the map.
     */
    private void expireTyping(long epoch, UUID conversationId, UUID userId) {
        synchronized (this) {
            if (!Long.valueOf(epoch).equals(typingEpochs.get(List.of(conversationId, userId)))) return;
        }
        listener.onDirectTyping(conversationId, userId, false);
    }

    /**
     * Caller holds the monitor. Step n gives a ceiling of 500 ms doubled n minus 1 times, capped
     * at 30,000 ms, and the delay is drawn uniformly from 0 to the ceiling inclusive: steps 1 to 6
     * give 500, 1,000, 2,000, 4,000, 8,000 and 16,000 ms, and step 7, where the count stops, gives
     * 30,000 rather than 32,000.
     */
    private void scheduleReconnect(int expected) {
        if (expected != generation || !foreground || !session.isAuthenticated()) return;
        reconnectAttempt = Math.min(7, reconnectAttempt + 1);
        long ceiling = Math.min(30_000, 500L << (reconnectAttempt - 1));
        long delay = ThreadLocalRandom.current().nextLong(ceiling + 1);
        // Posted with this object as its token so closeLocked and revocation can remove it; the
        // generation is checked again when it runs.
        main.postDelayed(() -> {
            synchronized (SocialRealtimeClient.this) {
                if (expected == generation) connectLocked();
            }
        }, SocialRealtimeClient.this, delay);
    }

    /**
     * Caller holds the monitor. Bumping the generation first means the old connection's
     * DISCONNECTED callback is ignored, so a deliberate close never triggers a reconnect; a
     * connect still in flight is closed by its whenComplete when it finishes.
     */
    private void closeLocked() {
        generation++;
        main.removeCallbacksAndMessages(this);
        RealtimeTransport.Connection current = connection;
        connection = null;
        opening = null;
        lastTypingConversation = null;
        lastTypingSentAt = 0;
        typingEpochs.clear();
        if (current != null) current.close();
    }

    /**
     * Tags every transport callback with the generation of the attempt that created it.
     */
    private final class ListenerAdapter implements RealtimeTransport.Listener {
        private final int expected;
        private ListenerAdapter(int expected) { this.expected = expected; }
        @Override public void onStateChanged(
                RealtimeTransport.ConnectionState state, String detail) {
            handleState(expected, state);
        }
        @Override public void onMessage(RealtimeMessages.ServerMessage message) {
            handleMessage(expected, message);
        }
    }
}
