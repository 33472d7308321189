/*
 * Checks ProtocolCodec's JSON handling for realtime client messages: exact output, round trips and
 * a set of malformed inputs it must refuse. It also checks the range limit on formula values and
 * the object-and-depth limit on system data. Each message is written to JSON, compared, and read
 * back equal to the original record.
 */
package com.minonor.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import org.junit.Test;

public class ProtocolCodecTest {
    private static final String MESSAGE_ID = "01890a5d-ac96-774b-bcce-b302099a8057";
    private static final UUID NEGOTIATION = UUID.fromString("01890a5d-ac96-7a4b-9cce-b302099a8058");
    private static final UUID TARGET = UUID.fromString("01890a5d-ac96-7b4b-acce-b302099a8059");
    /**
     * Exact expected output, including the field order type, messageId, sentAt.
     */
    private static final String HEARTBEAT =
            "{\"type\":\"session.heartbeat\",\"messageId\":\"" + MESSAGE_ID + "\",\"sentAt\":\"2025-03-01T12:00:00Z\"}";

    private final ProtocolCodec codec = new ProtocolCodec();

    @Test
    public void clientMessagesRoundTripWithTypeTagAndRequiredNulls() throws Exception {
        var heartbeat = new RealtimeMessages.SessionHeartbeat(UUID.fromString(MESSAGE_ID),
                Instant.parse("2025-03-01T12:00:00Z"));
        assertEquals(HEARTBEAT, codec.writeClientMessage(heartbeat));
        assertEquals(heartbeat, codec.readClientMessage(HEARTBEAT));

        var candidate = new RealtimeMessages.ClientSignalIceCandidate(UUID.fromString(MESSAGE_ID), NEGOTIATION,
                TARGET, "candidate:1 1 udp 2122260223 192.0.2.1 54400 typ host", null, 0);
        String json = codec.writeClientMessage(candidate);
        // The null sdpMid must be written out explicitly, not left out.
        assertTrue(json, json.contains("\"type\":\"signal.iceCandidate\"") && json.contains("\"sdpMid\":null"));
        assertEquals(candidate, codec.readClientMessage(json));
    }

    @Test
    public void malformedPayloadsAreRefused() {
        String iceCandidate = "{\"type\":\"signal.iceCandidate\",\"messageId\":\"" + MESSAGE_ID
                + "\",\"negotiationId\":\"" + NEGOTIATION + "\",\"targetConnectionId\":\"" + TARGET
                + "\",\"candidate\":\"c\"";
        // In order: unterminated JSON, trailing content, an unknown field, an unknown type, an
        // uppercase id, a version-4 id, a numeric time, a time without offset, a missing sdpMid, a
        // string index and an empty candidate.
        String[] malformed = {
            "{",
            HEARTBEAT + " {}",
            HEARTBEAT.replace("}", ",\"extra\":1}"),
            HEARTBEAT.replace("session.heartbeat", "session.unknown"),
            HEARTBEAT.replace(MESSAGE_ID, MESSAGE_ID.toUpperCase()),
            HEARTBEAT.replace(MESSAGE_ID, MESSAGE_ID.replace("-774b-", "-474b-")),
            HEARTBEAT.replace("\"2025-03-01T12:00:00Z\"", "1740830400"),
            HEARTBEAT.replace("12:00:00Z", "12:00:00"),
            iceCandidate + ",\"sdpMLineIndex\":0}",
            iceCandidate + ",\"sdpMid\":\"0\",\"sdpMLineIndex\":\"0\"}",
            iceCandidate.replace("\"c\"", "\"\"") + ",\"sdpMid\":\"0\",\"sdpMLineIndex\":0}",
        };
        for (String json : malformed) {
            assertThrows(json, ProtocolException.class, () -> codec.readClientMessage(json));
        }
    }

    @Test
    public void formulaValuesOutsideTheSafeRangeAreRefused() {
        // Math.abs(Long.MIN_VALUE) is still negative, so the range check must compare both bounds.
        assertThrows(IllegalArgumentException.class, () -> new WorkspaceDtos.FormulaEvaluationRequest(
                Map.of("hp", Long.MIN_VALUE), Map.of("total", "hp")));
    }

    @Test
    public void systemDataMustBeAnObjectWithinDepthLimit() throws Exception {
        assertEquals(1, codec.readSystemData("{\"hp\":{\"max\":1}}").get("hp").get("max").asInt());
        assertThrows(ProtocolException.class, () -> codec.readSystemData("[1]"));
        // Thirty-three nested objects exceed the limit, while 32 below must parse.
        String deep = "{\"a\":".repeat(33) + "1" + "}".repeat(33);
        assertThrows(ProtocolException.class, () -> codec.readSystemData(deep));
        String deepest = "{\"a\":".repeat(32) + "1" + "}".repeat(32);
        // There is no assertion; the test passes only if no exception is thrown.
        codec.readSystemData(deepest);
    }
}
