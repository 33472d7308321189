/*
 * Opens authenticated WebSocket channels for either a campaign or the signed-in user's social
 * feed, insists on the v1 subprotocol, and turns socket callbacks into state changes and decoded
 * server messages for one caller-supplied listener. Each connect builds a ConnectionImpl that is
 * both the OkHttp socket listener and the Connection handed back, so the returned future completes
 * only once onOpen has checked the handshake, or fails from onClosed or onFailure. A ready message
 * from the server starts a per-connection heartbeat thread that sends through the same send path;
 * a close, failure or protocol error stops it.
 */
package com.minonor.app.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.RealtimeMessages;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public final class OkHttpRealtimeTransport implements RealtimeTransport {
    /**
     * Limit on one inbound text frame, counted in UTF-8 bytes rather than chars: a
     * 50,000-character message of three-byte characters is 150,000 bytes, above 131,072, and is
     * rejected with close code 1009.
     */
    static final int MAX_FRAME_BYTES = 128 * 1024;
    /**
     * Offered in the upgrade request and required back in the response header; onOpen fails the
     * connection if the server echoes anything else or nothing.
     */
    static final String SUBPROTOCOL = "minonor.realtime.v1";

    private final OkHttpClient client;
    /**
     * One mapper serves every connection of this transport, decoding ServerMessage frames and
     * encoding ClientMessage sends.
     */
    private final ObjectMapper mapper;

    public OkHttpRealtimeTransport(OkHttpClient client, ObjectMapper mapper) {
        this.client = Objects.requireNonNull(client, "client");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    /**
     * Both public entry points share connectPath and differ only in the path resolved against the
     * server API base.
     */
    @Override
    public CompletableFuture<Connection> connect(
            ServerProfile server,
            AuthSession session,
            UUID campaignId,
            Listener listener
    ) {
        return connectPath(server, session, "/campaigns/" + campaignId + "/realtime", listener);
    }

    @Override
    public CompletableFuture<Connection> connectSocial(
            ServerProfile server,
            AuthSession session,
            Listener listener
    ) {
        return connectPath(server, session, "/me/realtime", listener);
    }

    /**
     * Returns before the handshake finishes; the future is completed later on the OkHttp callback
     * thread by onOpen, onClosed or onFailure, whichever comes first, since a CompletableFuture
     * ignores later completions.
     */
    private CompletableFuture<Connection> connectPath(
            ServerProfile server,
            AuthSession session,
            String path,
            Listener listener
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(listener, "listener");
        // The future and the connection are created together so the socket callbacks can complete
        // the very future returned to the caller.
        CompletableFuture<Connection> opened = new CompletableFuture<>();
        ConnectionImpl connection = new ConnectionImpl(listener, opened);
        // HttpUrl.get throws if the text is not a valid URL, and that reaches the caller as a
        // thrown exception rather than a failed future.
        HttpUrl url = HttpUrl.get(server.api(path).toString());
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + session.bearerToken())
                .header("Sec-WebSocket-Protocol", SUBPROTOCOL)
                .build();
        // CONNECTING is reported synchronously on the caller's thread, before any callback from
        // OkHttp can arrive.
        listener.onStateChanged(ConnectionState.CONNECTING, "Opening authenticated realtime channel");
        // newWebSocket starts the handshake asynchronously; attach stores the socket so close and
        // send can reach it even before onOpen runs.
        connection.attach(client.newWebSocket(request, connection));
        // Only a cancel that reaches the future before the handshake outcome completes it is seen
        // here; it closes the socket so a connection nobody holds is not left open.
        opened.whenComplete((ignoredConnection, ignoredError) -> {
            if (opened.isCancelled()) connection.close();
        });
        return opened;
    }

    /**
     * Lets send report errors through its return value instead of throwing.
     */
    private static <T> CompletableFuture<T> failed(Throwable error) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(error);
        return future;
    }

    /**
     * One instance per connect call; state is volatile because OkHttp writes it on its own thread
     * while send and state() read it on others.
     */
    private final class ConnectionImpl extends WebSocketListener implements Connection {
        private final Listener listener;
        private final CompletableFuture<Connection> opened;
        private volatile WebSocket socket;
        private volatile ConnectionState state = ConnectionState.CONNECTING;
        /**
         * Both heartbeat fields are guarded by this object's monitor through the synchronized
         * start and shutdown methods.
         */
        private ScheduledExecutorService heartbeat;
        private boolean heartbeatStarted;

        private ConnectionImpl(Listener listener, CompletableFuture<Connection> opened) {
            this.listener = listener;
            this.opened = opened;
        }

        /**
         * Called right after newWebSocket so the socket is known even if the handshake never
         * completes; onOpen stores it again.
         */
        private void attach(WebSocket webSocket) {
            this.socket = webSocket;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            this.socket = webSocket;
            // A missing header reads as null and fails the same way as a wrong one.
            if (!SUBPROTOCOL.equals(response.header("Sec-WebSocket-Protocol"))) {
                IllegalStateException error = new IllegalStateException(
                        "Server did not negotiate the v1 realtime subprotocol");
                // FAILED is set before closing so onClosed, which returns early on FAILED, reports
                // no second change; 1002 below is the protocol-error close code.
                state = ConnectionState.FAILED;
                opened.completeExceptionally(error);
                listener.onStateChanged(state, error.getMessage());
                webSocket.close(1002, "required subprotocol was not selected");
                return;
            }
            // Actions registered on the future run inside complete, before the listener hears
            // CONNECTED.
            state = ConnectionState.CONNECTED;
            opened.complete(this);
            listener.onStateChanged(state, "Realtime channel opened");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // 1009 is the message-too-big close code.
            if (text.getBytes(StandardCharsets.UTF_8).length > MAX_FRAME_BYTES) {
                failProtocol(webSocket, 1009, "frame too large");
                return;
            }
            RealtimeMessages.ServerMessage message;
            try {
                // Any exception from decoding is treated as a protocol violation and closes the
                // socket with 1002; the cause is discarded.
                message = mapper.readValue(text, RealtimeMessages.ServerMessage.class);
            } catch (Exception ignored) {
                failProtocol(webSocket, 1002, "invalid realtime message");
                return;
            }
            // Either ready message starts the heartbeat at the server's interval; startHeartbeat
            // ignores repeats, so a second ready frame adds no second timer, and the message still
            // reaches the listener.
            if (message instanceof RealtimeMessages.SessionReady ready) startHeartbeat(ready.heartbeatIntervalSeconds());
            if (message instanceof RealtimeMessages.SocialReady ready) startHeartbeat(ready.heartbeatIntervalSeconds());
            listener.onMessage(message);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // 1003 is the unsupported-data close code.
            failProtocol(webSocket, 1003, "binary realtime messages are not supported");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Echoing the server's code completes the close handshake, after which OkHttp calls
            // onClosed.
            webSocket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            shutdownHeartbeat();
            // FAILED here means the subprotocol check or failProtocol already reported the
            // failure, so nothing more is sent to the listener.
            if (state == ConnectionState.FAILED) return;
            // 4401, 4403 and 4404 are application close codes read as loss of access: 4403 reports
            // ACCESS_REVOKED, while 1001 reports DISCONNECTED with the detail "Realtime
            // disconnected (1001)".
            boolean accessRevoked = code == 4401 || code == 4403 || code == 4404;
            state = accessRevoked ? ConnectionState.ACCESS_REVOKED : ConnectionState.DISCONNECTED;
            listener.onStateChanged(state, accessRevoked
                    ? "Realtime access ended"
                    : "Realtime disconnected (" + code + ")");
            // After a successful open the future is already done, so only a close before onOpen
            // fails it.
            if (!opened.isDone()) opened.completeExceptionally(new IllegalStateException(
                    accessRevoked ? "Realtime access was rejected" : "Realtime closed before opening"));
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            shutdownHeartbeat();
            // With no HTTP response, as on a network error, the code is 0 and the result is
            // FAILED; a 401, 403, 404 or 409 on the upgrade gives ACCESS_REVOKED.
            int code = response == null ? 0 : response.code();
            boolean accessRevoked = code == 401 || code == 403 || code == 404 || code == 409;
            state = accessRevoked ? ConnectionState.ACCESS_REVOKED : ConnectionState.FAILED;
            listener.onStateChanged(state, accessRevoked
                    ? "Realtime upgrade was rejected"
                    : "Realtime connection failed");
            // A failure after a successful open reaches only the listener, since the future is
            // already done.
            if (!opened.isDone()) opened.completeExceptionally(error);
        }

        @Override
        public CompletableFuture<Void> send(RealtimeMessages.ClientMessage message) {
            // The volatile socket is read once so the null check and the send use the same value.
            WebSocket webSocket = socket;
            // Sending is allowed only in CONNECTED; while connecting or after a close or failure
            // the caller gets a failed future, not an exception.
            if (webSocket == null || state != ConnectionState.CONNECTED) {
                return failed(new IllegalStateException("realtime is not connected"));
            }
            try {
                String json = mapper.writerFor(RealtimeMessages.ClientMessage.class).writeValueAsString(message);
                // OkHttp's send returns false once the socket is closing or its outgoing queue is
                // full; success below means the frame was queued, not delivered.
                if (!webSocket.send(json)) return failed(new IllegalStateException("realtime send queue is closed"));
                return CompletableFuture.completedFuture(null);
            } catch (Exception exception) {
                // Serialization errors also come back through the future, so send does not throw
                // for a bad message.
                return failed(exception);
            }
        }

        @Override
        public ConnectionState state() {
            return state;
        }

        /**
         * Stops the heartbeat, then starts a normal 1000 close; state stays as is until onClosed
         * reports DISCONNECTED. connectPath also calls this when the returned future is cancelled.
         */
        @Override
        public void close() {
            shutdownHeartbeat();
            WebSocket webSocket = socket;
            if (webSocket != null) webSocket.close(1000, "client closing");
        }

        /**
         * Shared by oversized, undecodable and binary frames: marks FAILED before closing so
         * onClosed stays quiet, and gives the listener one generic detail for all three.
         */
        private void failProtocol(WebSocket webSocket, int code, String reason) {
            shutdownHeartbeat();
            state = ConnectionState.FAILED;
            listener.onStateChanged(state, "Server sent a non-v1 realtime message");
            webSocket.close(code, reason);
        }

        /**
         * Runs at most once until shutdownHeartbeat resets the flag; the first ping goes out one
         * full interval after the ready message, then one interval after each tick finishes. The
         * interval must be positive, since scheduleWithFixedDelay rejects zero or negative delays.
         * Ticks go through send, so a tick while not CONNECTED only yields a failed future.
         */
        private synchronized void startHeartbeat(int seconds) {
            if (heartbeatStarted) return;
            heartbeatStarted = true;
            heartbeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
                // Daemon so the scheduler thread does not hold up JVM exit.
                Thread thread = new Thread(runnable, "minonor-android-heartbeat");
                thread.setDaemon(true);
                return thread;
            });
            heartbeat.scheduleWithFixedDelay(
                    () -> send(new RealtimeMessages.SessionHeartbeat(
                            UuidV7.next(), Instant.now())),
                    seconds,
                    seconds,
                    TimeUnit.SECONDS
            );
        }

        /**
         * shutdownNow interrupts a tick in progress and drops pending ones; clearing the flag lets
         * a later ready message start a fresh scheduler.
         */
        private synchronized void shutdownHeartbeat() {
            ScheduledExecutorService scheduler = heartbeat;
            if (scheduler != null) {
                scheduler.shutdownNow();
                heartbeat = null;
            }
            heartbeatStarted = false;
        }
    }
}
