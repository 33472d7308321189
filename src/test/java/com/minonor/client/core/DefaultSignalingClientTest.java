/*
 * Verifies that the signaling client turns each offer, answer and ICE call into its own client
 * message. It also checks that only signaling messages from the server reach its inbound sink.
 * Setup wires two peer sessions back to back: bytes sent by the client side are decoded into
 * atServer, and bytes sent by the server side are decoded and fed to client.accept. Outgoing
 * message ids come from a fixed list consumed in order, so expected messages can be built with
 * known ids.
 */
package com.minonor.client.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.junit.Before;
import org.junit.Test;

/** The client's realtime connection is a codec over one side of the in-memory peer bus; the other side acts as the server. */
public class DefaultSignalingClientTest {
    /**
     * Fixed ids shared by the sent calls and the expected messages, so equality checks line up
     * field by field.
     */
    private static final UUID NEGOTIATION = UuidV7.next();
    private static final UUID TARGET = UuidV7.next();
    private static final UUID SENDER = UuidV7.next();
    private static final UUID SENDER_USER = UuidV7.next();

    private final ProtocolCodec codec = new ProtocolCodec();
    /**
     * Four ids, one per send in the first test; a fifth next() on the iterator would throw
     * NoSuchElementException.
     */
    private final List<UUID> messageIds = List.of(UuidV7.next(), UuidV7.next(), UuidV7.next(), UuidV7.next());
    private final List<RealtimeMessages.ClientMessage> atServer = new ArrayList<>();
    private final List<RealtimeMessages.ServerMessage> inbound = new ArrayList<>();
    private PeerTransport.Session clientSide;
    private PeerTransport.Session serverSide;
    private DefaultSignalingClient client;

    @Before
    public void connect() {
        UUID clientConnection = UuidV7.next();
        UUID serverConnection = UuidV7.next();
        var pair = DeterministicInMemoryPeerTransport.pair(clientConnection, serverConnection);
        // This listener reads the client field when bytes arrive, not when created, so it sees the
        // client assigned at the end of setup.
        clientSide = pair.left().connect(serverConnection,
                listener(json -> client.accept(codec.readServerMessage(json)))).join();
        serverSide = pair.right().connect(clientConnection,
                listener(json -> atServer.add(codec.readClientMessage(json)))).join();
        Iterator<UUID> ids = messageIds.iterator();
        // inbound::add receives forwarded server messages and ids::next supplies each outgoing
        // message id.
        client = new DefaultSignalingClient(new CodecConnection(), inbound::add, ids::next);
    }

    @Test
    public void eachSignalIsSentAsItsOwnMessageKindWithAFreshId() {
        // Each call is joined so the sends complete in order before atServer is compared.
        client.offer(NEGOTIATION, TARGET, "v=0 offer").join();
        client.answer(NEGOTIATION, TARGET, "v=0 answer").join();
        client.iceCandidate(NEGOTIATION, TARGET, "candidate:1 1 udp 1 192.0.2.1 9 typ host", null, 1).join();
        client.iceComplete(NEGOTIATION, TARGET).join();

        assertEquals(List.of(
                new RealtimeMessages.ClientSignalOffer(messageIds.get(0), NEGOTIATION, TARGET, "v=0 offer"),
                new RealtimeMessages.ClientSignalAnswer(messageIds.get(1), NEGOTIATION, TARGET, "v=0 answer"),
                new RealtimeMessages.ClientSignalIceCandidate(messageIds.get(2), NEGOTIATION, TARGET,
                        "candidate:1 1 udp 1 192.0.2.1 9 typ host", null, 1),
                new RealtimeMessages.ClientSignalIceComplete(messageIds.get(3), NEGOTIATION, TARGET)), atServer);
    }

    @Test
    public void sendFailsOnceThePeerSessionIsClosed() {
        // Closing only the client side is enough: the send future fails and nothing is delivered.
        clientSide.close();
        assertTrue(client.offer(NEGOTIATION, TARGET, "v=0 offer").isCompletedExceptionally());
        assertEquals(List.of(), atServer);
    }

    @Test
    public void onlyInboundSignalsAreForwarded() throws Exception {
        var offer = new RealtimeMessages.ServerSignalOffer(UuidV7.next(), NEGOTIATION, TARGET, SENDER, SENDER_USER,
                "v=0 offer");
        var done = new RealtimeMessages.ServerSignalIceComplete(UuidV7.next(), NEGOTIATION, TARGET, SENDER,
                SENDER_USER);
        // A heartbeat ack sits between the two signals, so the result shows non-signal messages
        // are dropped while the signals keep their order.
        var ack = new RealtimeMessages.SessionHeartbeatAck(UuidV7.next(), Instant.parse("2025-03-01T12:00:00Z"));

        for (RealtimeMessages.ServerMessage message : List.of(offer, ack, done)) {
            // Encoded with the general write and decoded on the client side by readServerMessage.
            serverSide.send(codec.write(message).getBytes(UTF_8)).join();
        }

        assertEquals(List.of(offer, done), inbound);
    }

    /**
     * Lets the byte listener call decoders that throw the checked ProtocolException.
     */
    private interface JsonHandler {
        void handle(String json) throws ProtocolException;
    }

    private static PeerTransport.Listener listener(JsonHandler handler) {
        return new PeerTransport.Listener() {
            @Override
            public void onBytes(byte[] payload) {
                try {
                    handler.handle(new String(payload, UTF_8));
                } catch (ProtocolException e) {
                    // Rethrown unchecked because onBytes cannot declare ProtocolException.
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onClosed() {
            }
        };
    }

    /**
     * Connection handed to the client: it reports CONNECTED regardless of the peer session and
     * encodes each outgoing message as UTF-8 JSON onto clientSide.
     */
    private final class CodecConnection implements RealtimeTransport.Connection {
        @Override
        public RealtimeTransport.ConnectionState state() {
            return RealtimeTransport.ConnectionState.CONNECTED;
        }

        @Override
        public CompletableFuture<Void> send(RealtimeMessages.ClientMessage message) {
            try {
                return clientSide.send(codec.writeClientMessage(message).getBytes(UTF_8));
            } catch (ProtocolException e) {
                // Encoding errors come back as a failed future, the same shape as a failed send.
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        public void close() {
            // Closing the connection closes the client-side peer session.
            clientSide.close();
        }
    }
}
