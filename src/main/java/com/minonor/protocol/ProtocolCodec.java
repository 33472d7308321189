/*
 * Builds one strict Jackson mapper for protocol v1 and routes every read and write through it, so
 * any decode or encode failure surfaces as ProtocolException. The constructor installs Instant and
 * UUID deserializers that accept only JSON strings in a fixed form, turns off scalar coercion, and
 * makes unknown properties, nulls for primitives and trailing tokens fail. It then attaches a
 * field-visibility mixin to the nested DTO classes of the holder classes. readSystemData parses a
 * tree and leaves the object, size and depth limits to WireChecks.systemDataNode.
 */
package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.UUID;
import java.util.regex.Pattern;

/** Protocol-v1 JSON codec. */
public final class ProtocolCodec {
    /**
     * Accepts only lowercase hex with version nibble 7 and a variant nibble of 8, 9, a or b, so
     * "...-7abc-9def-..." matches while the same text in uppercase does not.
     */
    private static final Pattern UUID_V7 =
        Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");

    /**
     * Shared by every method and never handed out directly, so its strict settings cannot be
     * changed from outside.
     */
    private final ObjectMapper mapper;

    public ProtocolCodec() {
        // Instants must arrive as strings in RFC 3339 form.
        JavaTimeModule timestamps = new JavaTimeModule();
        // Replaces the Instant handling of JavaTimeModule, so a numeric epoch value goes to
        // handleUnexpectedToken and is rejected rather than read as seconds or millis.
        timestamps.addDeserializer(Instant.class, new JsonDeserializer<Instant>() {
            @Override
            public Instant deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                if (!parser.hasToken(JsonToken.VALUE_STRING))
                    return (Instant) context.handleUnexpectedToken(Instant.class, parser);
                String value = parser.getText();
                try {
                    return Instant.parse(value);
                } catch (DateTimeParseException exception) {
                    // handleWeirdStringValue throws an InvalidFormatException by default, which
                    // read turns into a ProtocolException.
                    return (Instant) context.handleWeirdStringValue(
                        Instant.class, value, "timestamp must be an RFC 3339 instant");
                }
            }
        });
        SimpleModule uuids = new SimpleModule();
        uuids.addDeserializer(UUID.class, new JsonDeserializer<UUID>() {
            @Override
            public UUID deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                if (!parser.hasToken(JsonToken.VALUE_STRING))
                    return (UUID) context.handleUnexpectedToken(UUID.class, parser);
                String value = parser.getText();
                // The pattern runs before UUID.fromString because fromString alone would also take
                // uppercase or oddly grouped text.
                if (!UUID_V7.matcher(value).matches()) {
                    return (UUID) context.handleWeirdStringValue(
                        UUID.class, value, "UUID must be a canonical lowercase UUIDv7");
                }
                return UUID.fromString(value);
            }
        });
        // With WRITE_DATES_AS_TIMESTAMPS off, Instants are written as strings, the only form the
        // deserializer above accepts, so written payloads read back. With scalar coercion off, a
        // JSON string "5" is not accepted for a numeric field.
        JsonMapper.Builder builder = JsonMapper.builder()
            .addModule(timestamps)
            .addModule(uuids)
            .addModule(new ParameterNamesModule(JsonCreator.Mode.PROPERTIES))
            .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS)
            .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
        // Mixins are builder configuration, so this must run before build().
        registerAndroidRecordMixins(builder, ApiDtos.class, AuthDtos.class, LifecycleDtos.class,
            RealtimeMessages.class, WorkspaceDtos.class);
        mapper = builder.build();
    }

    // Makes the fields of every nested DTO class visible, except PatchCharacterRequest.
    private static void registerAndroidRecordMixins(JsonMapper.Builder builder, Class<?>... dtoHolders) {
        // getDeclaredClasses returns only classes nested directly in each holder, not classes
        // nested inside them.
        for (Class<?> holder : dtoHolders) {
            for (Class<?> candidate : holder.getDeclaredClasses()) {
                // Enums and interfaces are skipped, and PatchCharacterRequest is excluded, so that
                // class keeps Jackson's default visibility.
                if (!candidate.isEnum() && !candidate.isInterface()
                        && candidate != ApiDtos.PatchCharacterRequest.class) {
                    builder.addMixIn(candidate, AndroidRecordMixin.class);
                }
            }
        }
    }

    /**
     * Jackson applies a mixin's annotations to the target class, so ANY lets private fields be
     * read and written even where no getters or setters exist.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private abstract static class AndroidRecordMixin {
    }

    /**
     * Returns a copy, so changes a caller makes to its configuration do not reach this codec.
     */
    public ObjectMapper mapper() {
        return mapper.copy();
    }

    /**
     * IllegalArgumentException is caught as well, so such errors thrown out of readValue also
     * surface as ProtocolException.
     */
    public <T> T read(String json, Class<T> type) throws ProtocolException {
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException | IllegalArgumentException exception) {
            throw new ProtocolException("Payload does not conform to the MinoNor protocol", exception);
        }
    }

    /**
     * Use this overload for generic targets such as a list of DTOs, where a Class cannot carry the
     * element type.
     */
    public <T> T read(String json, TypeReference<T> type) throws ProtocolException {
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException | IllegalArgumentException exception) {
            throw new ProtocolException("Payload does not conform to the MinoNor protocol", exception);
        }
    }

    public RealtimeMessages.ClientMessage readClientMessage(String json) throws ProtocolException {
        return read(json, RealtimeMessages.ClientMessage.class);
    }

    public String writeClientMessage(RealtimeMessages.ClientMessage message) throws ProtocolException {
        try {
            // writerFor makes ClientMessage the root type, so the declared base type, not the
            // runtime subclass, drives serialization.
            return mapper.writerFor(RealtimeMessages.ClientMessage.class).writeValueAsString(message);
        } catch (JsonProcessingException exception) {
            throw new ProtocolException("Could not encode a MinoNor protocol v1 client message", exception);
        }
    }

    public RealtimeMessages.ServerMessage readServerMessage(String json) throws ProtocolException {
        return read(json, RealtimeMessages.ServerMessage.class);
    }

    /**
     * Uses the runtime type of payload as the root type.
     */
    public String write(Object payload) throws ProtocolException {
        try {
            return mapper.writeValueAsString(payload);
        } catch (JsonProcessingException exception) {
            throw new ProtocolException("Could not encode MinoNor protocol v1 payload", exception);
        }
    }

    public JsonNode readSystemData(String json) throws ProtocolException {
        try {
            JsonNode data = mapper.readTree(json);
            // The limit is measured on the raw UTF-8 input, so whitespace in pretty-printed text
            // counts toward it, unlike the compact re-encoding that WireChecks.systemData
            // measures.
            WireChecks.systemDataNode(data, json.getBytes(StandardCharsets.UTF_8).length);
            return data;
        } catch (JsonProcessingException | IllegalArgumentException exception) {
            throw new ProtocolException("systemData must be a JSON object within protocol limits", exception);
        }
    }

}
