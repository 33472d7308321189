/*
 * Keeps one realtime connection for the selected campaign, open only while the lifecycle owner is
 * started, and relays server messages to a Listener on the main thread. Every connect and close
 * increments a generation counter. Futures, transport callbacks and delayed reconnects carry the
 * generation they were made for and are ignored once it no longer matches. Failures schedule a
 * jittered exponential backoff reconnect unless access was revoked. After session-ready or
 * resync-required, invalidations are buffered in a RealtimeReconciler until completeReconciliation
 * finds the caches current. Mutable state is guarded by the instance monitor.
 */
package com.minonor.app.data;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.DefaultSignalingClient;
import com.minonor.client.core.EventIdDeduplicator;
import com.minonor.client.core.PeerTransport;
import com.minonor.client.core.PresenceState;
import com.minonor.client.core.RealtimeReconciler;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.SignalingClient;
import com.minonor.client.core.UnsupportedPeerTransport;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.RealtimeMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Android foreground lifecycle and OkHttp adapter for the shared MinoNor realtime client. */
public final class CampaignRealtimeClient implements DefaultLifecycleObserver {
  /** Connection state surfaced to Android UI code. */
  public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RETRYING,
    ACCESS_REVOKED
  }

  public interface Listener {
    /**
     * Invoked on the main thread when the session is ready, and again whenever repositories need to
     * refetch for the given generation.
     */
    void onSessionReady(int generation);

    /** Invoked on the main thread for each first-seen resource invalidation outside reconciliation. */
    void onInvalidation(String resourceType, UUID resourceId, long watermark);

    void onResyncRequired();

    /** Invoked on the main thread with the display names of the current presence. */
    void onPresence(List<String> displayNames);

    /** Signaling messages delivered from the active campaign connection. */
    default void onSignal(RealtimeMessages.ServerMessage message) {}

    void onConnectionState(ConnectionState state, String detail);
  }

  private final RealtimeTransport transport;
  private final InMemorySession session;
  private final Listener listener;
  /**
   * Delayed reconnects are posted with this as the token, so removeCallbacksAndMessages(this)
   * cancels them. Listener callbacks posted with post() carry no token and still run.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final PresenceState presence = new PresenceState();
  /**
   * Never replaced, so event ids seen on earlier connections still suppress repeats after a
   * reconnect.
   */
  private final EventIdDeduplicator eventIds = new EventIdDeduplicator();
  private final PeerTransport peerTransport = new UnsupportedPeerTransport();

  private ServerProfile server;
  private UUID campaignId;
  private boolean foreground;
  /**
   * Incremented by connectLocked and closeLocked; a callback whose captured value differs belongs
   * to a superseded attempt.
   */
  private int generation;
  /**
   * Backoff step, clamped to 1..7 by scheduleReconnect and reset by selectCampaign or after a
   * healthy minute.
   */
  private int reconnectAttempt;
  /**
   * While true, invalidations go to the reconciler instead of the listener.
   */
  private boolean reconciling;
  private RealtimeReconciler reconciler = new RealtimeReconciler();
  private RealtimeTransport.Connection connection;
  /**
   * The pending connect future; while non-null or while connection is set, connectLocked starts
   * nothing.
   */
  private CompletableFuture<RealtimeTransport.Connection> opening;
  private SignalingClient signaling;
  /**
   * Generation that already has a reconnect queued, or -1. It stops a failed future and a FAILED
   * state from queueing two reconnects for one attempt.
   */
  private int reconnectScheduledGeneration = -1;
  /**
   * Generation ended by ACCESS_REVOKED, or -1; that generation is never retried.
   */
  private int terminalGeneration = -1;
  /**
   * elapsedRealtime at the last SessionReady, or 0 once a reconnect is scheduled.
   */
  private long healthySinceMillis;

  public CampaignRealtimeClient(
      RealtimeTransport transport, InMemorySession session, Listener listener) {
    this.transport = Objects.requireNonNull(transport, "transport");
    this.session = Objects.requireNonNull(session, "session");
    this.listener = Objects.requireNonNull(listener, "listener");
  }

  public CampaignRealtimeClient(
      OkHttpClient client, ObjectMapper objectMapper, InMemorySession session, Listener listener) {
    this(new OkHttpRealtimeTransport(client, objectMapper), session, listener);
  }

  /**
   * Only stored; the server is first used by the next connectLocked.
   */
  public synchronized void configure(ServerProfile configuredServer) {
    server = Objects.requireNonNull(configuredServer, "configuredServer");
  }

  public synchronized void selectCampaign(UUID selectedCampaignId) {
    // Reselecting the same campaign keeps the live connection. A null id closes it, and nothing
    // reconnects until a campaign is selected again.
    if (selectedCampaignId != null && selectedCampaignId.equals(campaignId)) return;
    closeLocked();
    campaignId = selectedCampaignId;
    reconnectAttempt = 0;
    if (foreground && campaignId != null) connectLocked(false);
  }

  /**
   * Clearing the campaign first keeps a later onStart from reconnecting.
   */
  public synchronized void disconnect() {
    campaignId = null;
    closeLocked();
  }

  /**
   * Empty until the connect future completes, and again after close, a scheduled reconnect or
   * revocation.
   */
  public synchronized Optional<SignalingClient> signaling() {
    return Optional.ofNullable(signaling);
  }

  public PeerTransport peerTransport() {
    return peerTransport;
  }

  @Override
  public synchronized void onStart(LifecycleOwner owner) {
    foreground = true;
    // Called under the monitor; connectLocked still checks server and session.
    if (campaignId != null) connectLocked(false);
  }

  @Override
  public synchronized void onStop(LifecycleOwner owner) {
    foreground = false;
    // Leaving the foreground closes the connection instead of keeping it in the background.
    closeLocked();
  }

  private void connectLocked(boolean retry) {
    // Missing preconditions return silently, and the connection/opening check prevents a second
    // concurrent attempt.
    if (!foreground
        || campaignId == null
        || server == null
        || !session.isAuthenticated()
        || connection != null
        || opening != null) return;
    // Claiming a new generation makes every callback of earlier attempts stale.
    int connectionGeneration = ++generation;
    reconnectScheduledGeneration = -1;
    terminalGeneration = -1;
    // Each connection starts out reconciling, so invalidations arriving before the first refetch
    // completes are buffered.
    reconciler = new RealtimeReconciler();
    reconciling = true;
    postState(retry ? ConnectionState.RETRYING : ConnectionState.CONNECTING, null);
    CompletableFuture<RealtimeTransport.Connection> future;
    try {
      future =
          transport.connect(
              server,
              session.require(),
              campaignId,
              new TransportListener(connectionGeneration));
    } catch (RuntimeException preconnectFailure) {
      // Failures before a future exists go through the ordinary reconnect path.
      scheduleReconnect(connectionGeneration);
      return;
    }
    opening = future;
    future.whenComplete(
        (servedConnection, failure) -> {
          synchronized (CampaignRealtimeClient.this) {
            // A future from a superseded attempt closes the connection it produced instead of
            // adopting it.
            if (connectionGeneration != generation) {
              if (servedConnection != null) servedConnection.close();
              return;
            }
            opening = null;
            if (failure != null) {
              // A revoked generation does not retry even if its future later fails.
              if (terminalGeneration != connectionGeneration) {
                scheduleReconnect(connectionGeneration);
              }
            } else {
              // CONNECTED is not posted here; it waits for SessionReady in handleMessage.
              connection = servedConnection;
              // Health is only recorded once the session reports ready.
              signaling = new DefaultSignalingClient(servedConnection, this::postSignal, UuidV7::next);
            }
          }
        });
  }

  private synchronized void closeLocked() {
    // Bumping the generation makes the pending opening future close its connection when it
    // completes.
    generation++;
    reconnectScheduledGeneration = -1;
    terminalGeneration = -1;
    mainHandler.removeCallbacksAndMessages(this);
    RealtimeTransport.Connection active = connection;
    connection = null;
    opening = null;
    signaling = null;
    if (active != null) active.close();
    // An empty snapshot clears presence, so the listener then receives an empty name list.
    presence.accept(new RealtimeMessages.PresenceSnapshot(List.of()));
    reconciler = new RealtimeReconciler();
    reconciling = false;
    postPresence();
    postState(ConnectionState.DISCONNECTED, null);
  }

  /**
   * Called from the future callback and from transport states; either source schedules at most one
   * reconnect per generation.
   */
  private synchronized void scheduleReconnect(int connectionGeneration) {
    if (connectionGeneration != generation || !foreground || campaignId == null) return;
    if (reconnectScheduledGeneration == connectionGeneration) return;
    // A connection that stayed healthy for a minute starts the backoff over.
    if (healthySinceMillis > 0
        && SystemClock.elapsedRealtime() - healthySinceMillis >= TimeUnit.SECONDS.toMillis(60)) {
      reconnectAttempt = 0;
    }
    healthySinceMillis = 0;
    // References are dropped so the guard in connectLocked lets the retry through.
    connection = null;
    opening = null;
    signaling = null;
    reconnectAttempt = Math.min(reconnectAttempt + 1, 7);
    // Ceiling doubles from 500 ms: attempts 1 to 6 give 500, 1000, 2000, 4000, 8000 and 16000 ms,
    // and attempt 7 would be 32000 but is capped at 30000.
    long ceiling =
        Math.min(
            TimeUnit.SECONDS.toMillis(30), 500L << (reconnectAttempt - 1));
    // Full jitter: the delay is uniform in 0..ceiling inclusive.
    long delay = ThreadLocalRandom.current().nextLong(ceiling + 1);
    reconnectScheduledGeneration = connectionGeneration;
    postState(ConnectionState.RETRYING, null);
    mainHandler.postDelayed(
        () -> {
          synchronized (CampaignRealtimeClient.this) {
            // Skipped if a close or another connect happened in the meantime.
            if (connectionGeneration != generation) return;
            reconnectScheduledGeneration = -1;
            connectLocked(true);
          }
        },
        this,
        delay);
  }

  private synchronized void handleTransportState(
      int connectionGeneration, RealtimeTransport.ConnectionState state, String detail) {
    if (connectionGeneration != generation) return;
    switch (state) {
      // Only reported; the transport is reconnecting on its own, so no reconnect is scheduled
      // here.
      case RECONNECTING -> postState(ConnectionState.RETRYING, detail);
      case ACCESS_REVOKED -> {
        // The generation is not bumped, so late FAILED or DISCONNECTED callbacks still match but
        // see it as terminal. Retrying resumes only when a new connect starts a new generation.
        terminalGeneration = connectionGeneration;
        reconnectScheduledGeneration = -1;
        mainHandler.removeCallbacksAndMessages(this);
        connection = null;
        opening = null;
        signaling = null;
        postState(ConnectionState.ACCESS_REVOKED, detail);
      }
      case FAILED, DISCONNECTED -> {
        // Both states go through scheduleReconnect, which ignores a repeat for the same
        // generation.
        if (terminalGeneration != connectionGeneration) scheduleReconnect(connectionGeneration);
      }
      default -> {
      }
    }
  }

  private synchronized void handleMessage(
      int connectionGeneration, RealtimeMessages.ServerMessage message) {
    if (connectionGeneration != generation) return;
    if (message instanceof RealtimeMessages.SessionReady) {
      // Starts the healthy-minute timer that scheduleReconnect checks.
      healthySinceMillis = SystemClock.elapsedRealtime();
      postState(ConnectionState.CONNECTED, null);
      // The listener gets the generation it must pass back to completeReconciliation or
      // cancelReconciliation.
      mainHandler.post(() -> listener.onSessionReady(connectionGeneration));
    } else if (message instanceof RealtimeMessages.PresenceSnapshot snapshot) {
      presence.accept(snapshot);
      postPresence();
    } else if (message instanceof RealtimeMessages.PresenceJoined joined) {
      presence.accept(joined);
      postPresence();
    } else if (message instanceof RealtimeMessages.PresenceLeft left) {
      presence.accept(left);
      postPresence();
    } else if (message instanceof RealtimeMessages.ResourceInvalidated invalidation) {
      handleInvalidation(invalidation);
    } else if (message instanceof RealtimeMessages.ResyncRequired required) {
      // A resync after reconciliation ended starts a fresh reconciler; one arriving
      // mid-reconciliation is added to the current one.
      if (!reconciling) {
        reconciler = new RealtimeReconciler();
        reconciling = true;
      }
      reconciler.accept(required);
      mainHandler.post(() -> listener.onSessionReady(connectionGeneration));
    } else if (message instanceof RealtimeMessages.ProtocolError error) {
      // Protocol errors leave the state CONNECTED and only surface the message as detail.
      postState(ConnectionState.CONNECTED, error.error().message());
    } else if (!(message instanceof RealtimeMessages.SessionHeartbeatAck)) {
      SignalingClient activeSignaling = signaling;
      if (activeSignaling != null) activeSignaling.accept(message);
    }
  }

  private void handleInvalidation(RealtimeMessages.ResourceInvalidated invalidation) {
    // Duplicates are dropped before buffering, so a repeated event is neither forwarded nor
    // recorded twice.
    if (!eventIds.firstSeen(invalidation.eventId())) return;
    // While reconciling, invalidations are collected instead of forwarded.
    if (reconciling) {
      reconciler.accept(invalidation);
      return;
    }
    // The enum constant name in lowercase, using ROOT so the device locale cannot change the
    // letters.
    String resourceType = invalidation.resourceType().name().toLowerCase(Locale.ROOT);
    mainHandler.post(
        () ->
            listener.onInvalidation(
                resourceType, invalidation.resourceId(), invalidation.resourceVersion()));
  }

  /** Finishes reconciliation against the versions repositories hold in cache. */
  public synchronized void completeReconciliation(int observedGeneration, Map<UUID, Long> cachedVersions) {
    // Results for an old generation or after reconciliation ended are ignored.
    if (observedGeneration != generation || !reconciling) return;
    RealtimeReconciler.Reconciliation result = reconciler.reconcile(cachedVersions);
    // Asks for another refetch pass; reconciling stays true until a pass reports nothing left to
    // fetch.
    if (result.fullResync() || !result.resourceIdsToRefetch().isEmpty()) {
      // Still out of date: repositories are asked to refetch again.
      mainHandler.post(() -> listener.onSessionReady(observedGeneration));
    } else {
      reconciling = false;
    }
  }

  /** Abandons the current reconciliation without requesting a resync. */
  public synchronized void cancelReconciliation(int observedGeneration) {
    // No refetch is posted, and invalidations buffered so far are discarded with the old
    // reconciler.
    if (observedGeneration == generation) {
      reconciling = false;
      reconciler = new RealtimeReconciler();
    }
  }

  private void postState(ConnectionState state, String detail) {
    // Delivered asynchronously on the main thread even when called from a background callback.
    mainHandler.post(() -> listener.onConnectionState(state, detail));
  }

  private void postPresence() {
    // Names are collected under the monitor and copied into an immutable list before crossing to
    // the main thread.
    List<String> names = new ArrayList<>();
    presence.connections().forEach(connection -> names.add(connection.displayName()));
    mainHandler.post(() -> listener.onPresence(List.copyOf(names)));
  }

  private void postSignal(RealtimeMessages.ServerMessage message) {
    // Handed to DefaultSignalingClient as its delivery callback.
    mainHandler.post(() -> listener.onSignal(message));
  }

  /**
   * Binds transport callbacks to one generation so that handleTransportState and handleMessage can
   * discard stale ones.
   */
  private final class TransportListener implements RealtimeTransport.Listener {
    private final int connectionGeneration;

    private TransportListener(int connectionGeneration) {
      this.connectionGeneration = connectionGeneration;
    }

    @Override
    public void onStateChanged(RealtimeTransport.ConnectionState state, String detail) {
      handleTransportState(connectionGeneration, state, detail);
    }

    @Override
    public void onMessage(RealtimeMessages.ServerMessage message) {
      handleMessage(connectionGeneration, message);
    }
  }
}
