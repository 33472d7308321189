/*
 * Turns systemData text into an ordered, unmodifiable top-level map or a single error message. The
 * text must be non-blank, at most 1 MiB raw, parse to a JSON object, re-serialize to at most 256
 * KiB and nest no deeper than MAX_DEPTH before it is converted.
 */
package com.minonor.app.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Checks that systemData is a JSON object within size and nesting limits. */
public final class SystemDataValidator {
    static final int MAX_BYTES = 256 * 1024;
    static final int MAX_DEPTH = 32;
    private static final TypeReference<Map<String, Object>> MAP_TYPE =
            new TypeReference<>() {};
    private final ObjectMapper mapper;

    public SystemDataValidator(ObjectMapper mapper) { this.mapper = mapper; }

    public Result parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return Result.error("systemData must be a JSON object");
        }
        // Loose bound on the raw text; the serialized form is held to MAX_BYTES below.
        if (raw.getBytes(StandardCharsets.UTF_8).length > 1024 * 1024) {
            return Result.error("systemData exceeds 256 KiB");
        }
        try {
            JsonNode node = mapper.readTree(raw);
            if (node == null || !node.isObject()) {
                return Result.error("systemData must be a JSON object");
            }
            // The compact re-serialized form is measured, so whitespace in the input does not
            // count against 256 KiB.
            if (mapper.writeValueAsBytes(node).length > MAX_BYTES) {
                return Result.error("systemData exceeds 256 KiB");
            }
            if (depth(node, 0) > MAX_DEPTH) {
                return Result.error("systemData cannot be nested more than 32 levels");
            }
            // convertValue can throw IllegalArgumentException, which the catch reports as invalid
            // JSON.
            return Result.valid(mapper.convertValue(node, MAP_TYPE));
        } catch (JsonProcessingException | IllegalArgumentException exception) {
            return Result.error("systemData must be valid JSON");
        }
    }

    /**
     * Returns the deepest level below the root, which is 0, with a scalar at its own level:
     * {"a":{"b":1}} gives 2 and {} gives 0. Recursion stops once a level passes MAX_DEPTH, so
     * deeper input returns 33 without walking further.
     */
    private static int depth(JsonNode node, int current) {
        if (current > MAX_DEPTH || node.isValueNode()) return current;
        int highest = current;
        Iterator<JsonNode> children = node.iterator();
        while (children.hasNext() && highest <= MAX_DEPTH) {
            highest = Math.max(highest, depth(children.next(), current + 1));
        }
        return highest;
    }

    /**
     * Exactly one of value and error is non-null; valid copies into insertion order and wraps the
     * copy so callers cannot modify the top level.
     */
    public record Result(Map<String, Object> value, String error) {
        static Result valid(Map<String, Object> value) {
            return new Result(Collections.unmodifiableMap(
                            new LinkedHashMap<>(value)), null);
        }
        static Result error(String message) { return new Result(null, message); }
        public boolean isValid() { return error == null; }
    }
}
