/*
 * Static checks for protocol field limits: each returns its argument (or an immutable copy) on
 * success, throws NullPointerException named after the field for null, and throws
 * IllegalArgumentException when a limit is broken. The pattern checks first apply text with 1 to
 * 100 characters. systemData deep-copies a map into unmodifiable collections while checking key
 * types, finite numbers and depth, then measures its compact JSON size. systemDataNode applies the
 * same object, size and depth limits to a parsed tree.
 */
package com.minonor.protocol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

final class WireChecks {
    /**
     * A default mapper writes without indentation, so the size check counts compact bytes.
     */
    private static final ObjectMapper COMPACT_JSON = new ObjectMapper();
    /**
     * A lowercase letter, then lowercase letters, digits, dots or hyphens: "dice.d20" passes,
     * "Dice" fails.
     */
    private static final Pattern SYSTEM_KEY = Pattern.compile("^[a-z][a-z0-9.-]*$");
    private static final Pattern ERROR_CODE = Pattern.compile("^[a-z][a-z0-9_]*$");
    /**
     * camelCase starting lowercase: "displayName" passes, "display_name" fails.
     */
    private static final Pattern CHANGED_FIELD = Pattern.compile("^[a-z][A-Za-z0-9]*$");
    private static final Pattern IDENTITY_PROVIDER = Pattern.compile("^[a-z][a-z0-9_.-]*$");

    private WireChecks() {
    }

    static UUID uuidV7(UUID value, String name) {
        Objects.requireNonNull(value, name);
        // Variant 2 is the IETF layout, the same rule the codec's UUID pattern enforces with the
        // 8, 9, a or b nibble.
        if (value.version() != 7 || value.variant() != 2)
            throw new IllegalArgumentException(name + " must be a UUIDv7");
        return value;
    }

    static String text(String value, String name, int min, int max) {
        Objects.requireNonNull(value, name);
        // && binds tighter than ||, so blank text is rejected only when min > 0: with min 1, "   "
        // has length 3 yet fails. Length counts UTF-16 code units.
        if (value.length() < min || value.length() > max || min > 0 && value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is outside its protocol limits");
        }
        return value;
    }

    static String systemKey(String value) {
        text(value, "systemKey", 1, 100);
        if (!SYSTEM_KEY.matcher(value).matches()) throw new IllegalArgumentException("systemKey is not canonical");
        return value;
    }

    static String errorCode(String value) {
        text(value, "code", 1, 100);
        if (!ERROR_CODE.matcher(value).matches()) throw new IllegalArgumentException("error code is not canonical");
        return value;
    }

    static String changedField(String value) {
        text(value, "changedField", 1, 100);
        if (!CHANGED_FIELD.matcher(value).matches()) throw new IllegalArgumentException("changedField is not canonical");
        return value;
    }

    static String identityProvider(String value) {
        text(value, "authProvider", 1, 100);
        if (!IDENTITY_PROVIDER.matcher(value).matches()) throw new IllegalArgumentException("authProvider is not canonical");
        return value;
    }

    static long version(long value) {
        // Zero and negative values are rejected.
        if (value < 1) throw new IllegalArgumentException("version must be positive");
        return value;
    }

    static <T> List<T> list(List<T> value, String name, int max) {
        Objects.requireNonNull(value, name);
        // Nulls are checked here so the error names the field; size equal to max is still allowed.
        if (value.size() > max || value.stream().anyMatch(Objects::isNull))
            throw new IllegalArgumentException(name + " is outside its protocol limits");
        return List.copyOf(value);
    }

    static Map<String, Object> systemData(Map<String, Object> value) {
        Objects.requireNonNull(value, "systemData");
        // The top-level value is a Map, so immutableJson returns a Map and the cast holds; the map
        // itself sits at depth 0.
        Map<String, Object> copy = (Map<String, Object>) immutableJson(value, 0);
        try {
            // 262_144 is 256 × 1024, and exactly that many bytes passes.
            if (COMPACT_JSON.writeValueAsBytes(copy).length > 262_144)
                throw new IllegalArgumentException("systemData exceeds 256 KiB");
        } catch (JsonProcessingException exception) {
            throw new IllegalArgumentException("systemData is not JSON-compatible", exception);
        }
        return copy;
    }

    static void systemDataNode(JsonNode value, int producedBytes) {
        Objects.requireNonNull(value, "systemData");
        // Arrays and scalars at the top level are rejected; the caller supplies producedBytes.
        if (!value.isObject() || producedBytes > 262_144)
            throw new IllegalArgumentException("systemData must be an object no larger than 256 KiB");
        validateDepth(value, 0);
    }

    static Instant instant(Instant value, String name) {
        // Only rejects null; any instant is accepted.
        return Objects.requireNonNull(value, name);
    }

    static String iceUrl(String value) {
        text(value, "iceUrl", 6, 2_048);
        // URI.create throws IllegalArgumentException on malformed input, and scheme matching is
        // case-sensitive, so "STUN:..." fails. A minimum of 6 characters fits "turn:x".
        String scheme = URI.create(value).getScheme();
        if (!"stun".equals(scheme) && !"stuns".equals(scheme) && !"turn".equals(scheme) && !"turns".equals(scheme))
            throw new IllegalArgumentException("unsupported ICE URL scheme");
        return value;
    }

    private static Object immutableJson(Object value, int depth) {
        // Depth grows by one per map or list level, so a value at depth 33 fails even when it is a
        // scalar.
        if (depth > 32) throw new IllegalArgumentException("systemData exceeds depth 32");
        if (value instanceof Map<?, ?> map) {
            // LinkedHashMap keeps the source key order in the copy.
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, child) -> {
                if (!(key instanceof String)) throw new IllegalArgumentException("systemData keys must be strings");
                result.put((String) key, immutableJson(child, depth + 1));
            });
            return Collections.unmodifiableMap(result);
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            list.forEach(child -> result.add(immutableJson(child, depth + 1)));
            return Collections.unmodifiableList(result);
        }
        // NaN and infinities have no JSON form; other Number types such as Integer or BigDecimal
        // pass unchanged.
        if (value instanceof Double number && !Double.isFinite(number))
            throw new IllegalArgumentException("systemData numbers must be finite");
        if (value instanceof Float number && !Float.isFinite(number))
            throw new IllegalArgumentException("systemData numbers must be finite");
        // null stays allowed as JSON null.
        if (value != null && !(value instanceof String) && !(value instanceof Number)
                && !(value instanceof Boolean)) {
            throw new IllegalArgumentException("systemData values must be JSON-compatible");
        }
        return value;
    }

    private static void validateDepth(JsonNode value, int depth) {
        if (depth > 32) throw new IllegalArgumentException("systemData exceeds depth 32");
        // JsonNode.forEach visits object values and array elements, so scalars end the recursion.
        // Depth counts the same way as immutableJson.
        value.forEach(child -> validateDepth(child, depth + 1));
    }
}
