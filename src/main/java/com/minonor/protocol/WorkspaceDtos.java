package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class WorkspaceDtos {

    private WorkspaceDtos() {
    }

    /** A shared campaign workspace resource of one of the {@link ResourceKind} kinds. */
    public record WorkspaceResource(UUID id, UUID campaignId, UUID ownerMemberId, ResourceKind kind, String title,
                                    Map<String, Object> body, Audience audience, long version, Instant deletedAt,
                                    Instant createdAt, Instant updatedAt) {
        public WorkspaceResource {
            id = WireChecks.uuidV7(id, "id");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            ownerMemberId = WireChecks.uuidV7(ownerMemberId, "ownerMemberId");
            kind = Objects.requireNonNull(kind, "kind");
            title = WireChecks.text(title, "title", 1, 200);
            // The map is copied before it is wrapped, so later edits to the caller's map do not
            // show through. Only the top level is frozen, and nested values stay shared.
            body = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(body, "body")));
            audience = Objects.requireNonNull(audience, "audience");
            version = WireChecks.version(version);
            createdAt = WireChecks.instant(createdAt, "createdAt");
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
        }
    }
    public record WorkspaceResourceCreate(ResourceKind kind, String title, Map<String, Object> body,
                                          Audience audience) {
        public WorkspaceResourceCreate {
            kind = Objects.requireNonNull(kind, "kind");
            title = WireChecks.text(title, "title", 1, 200);
            body = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(body, "body")));
            audience = Objects.requireNonNull(audience, "audience");
        }
    }

    public record WorkspaceResourcePatch(String title, Map<String, Object> body, Audience audience) {
        public WorkspaceResourcePatch {
            // Only a present title is checked, so an empty string is rejected while null still
            // means "unchanged".
            if (title != null) title = WireChecks.text(title, "title", 1, 200);
            // Body keys keep their insertion order, and the caller's map can no longer change the
            // stored one.
            if (body != null) body = Collections.unmodifiableMap(new LinkedHashMap<>(body));
            // A patch must change at least one field. A null field means "leave unchanged", so an
            // all-null patch is refused instead of being treated as a no-op.
            if (title == null && body == null && audience == null) {
                throw new IllegalArgumentException("resource patch requires a change");
            }
        }
    }

    public record WorkspaceResourceList(List<WorkspaceResource> items, String nextCursor) {
        public WorkspaceResourceList {
            items = WireChecks.list(items, "items", 100);
            // The cursor is checked but not reassigned, and null marks the last page.
            if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    public record UploadSession(UUID id, UUID campaignId, String filename, UploadContentType declaredContentType,
                                String detectedContentType, long declaredSize, long receivedSize, String expectedSha256,
                                String observedSha256, UUID deduplicatedFromId, UploadStatus status,
                                UploadRejectionCode rejectionCode, Audience audience, Instant expiresAt,
                                Instant readyAt) {
        public UploadSession {
            id = WireChecks.uuidV7(id, "id");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            filename = safeFilename(filename);
            declaredContentType = Objects.requireNonNull(declaredContentType, "declaredContentType");
            if (detectedContentType != null) detectedContentType = WireChecks.text(detectedContentType, "detectedContentType", 1, 100);
            // Both sizes are capped at 104_857_600 bytes (100 MiB). A declared size of 0 is
            // refused, while a received size of 0 is allowed before any bytes arrive.
            if (declaredSize < 1 || declaredSize > 104_857_600L
                    || receivedSize < 0 || receivedSize > 104_857_600L) {
                throw new IllegalArgumentException("upload sizes are outside protocol limits");
            }
            expectedSha256 = canonicalSha256(expectedSha256, "expectedSha256");
            if (observedSha256 != null) observedSha256 = canonicalSha256(observedSha256, "observedSha256");
            if (deduplicatedFromId != null) deduplicatedFromId = WireChecks.uuidV7(deduplicatedFromId, "deduplicatedFromId");
            status = Objects.requireNonNull(status, "status");
            audience = Objects.requireNonNull(audience, "audience");
            expiresAt = WireChecks.instant(expiresAt, "expiresAt");
            // READY needs a readyAt timestamp and REJECTED needs a reason code. Other statuses may
            // carry either field or neither.
            if (status == UploadStatus.READY && readyAt == null) {
                throw new IllegalArgumentException("ready uploads require readyAt");
            }
            if (status == UploadStatus.REJECTED && rejectionCode == null) {
                throw new IllegalArgumentException("rejected uploads require rejectionCode");
            }
        }
    }
    private static String base64Url(String value, String name, int length) {
        value = WireChecks.text(value, name, length, length);
        // The length is fixed by the caller and the value has no padding characters, since only
        // the URL-safe alphabet is allowed.
        if (!value.matches("^[A-Za-z0-9_-]+$")) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return value;
    }
    private static void requireTextScale(int textScale) {
        // Only these percentages are accepted, and a value in between such as 120 is rejected.
        if (Set.of(100, 110, 125, 150, 175, 200).contains(textScale)) return;
        throw new IllegalArgumentException("textScale is not supported");
    }
    /** Contrast ratio between two #rrggbb colours, from their relative luminance. */
    private static double contrastRatio(String foreground, String background) {
        double first = relativeLuminance(foreground);
        double second = relativeLuminance(background);
        double lighter = Math.max(first, second);
        double darker = Math.min(first, second);
        // The 0.05 offset keeps the ratio finite for pure black. Black on white gives (1.0 + 0.05)
        // / (0.0 + 0.05) = 21, identical colours give 1, and swapping the arguments never changes
        // the result.
        return (lighter + 0.05) / (darker + 0.05);
    }
    private static double relativeLuminance(String color) {
        // Expects "#rrggbb" with the hash at index 0. A shorter string throws
        // StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
        double red = linearChannel(Integer.parseInt(color.substring(1, 3), 16) / 255.0);
        double green = linearChannel(Integer.parseInt(color.substring(3, 5), 16) / 255.0);
        double blue = linearChannel(Integer.parseInt(color.substring(5, 7), 16) / 255.0);
        // Channel weights sum to 1.0, so the luminance stays within 0.0 to 1.0.
        return 0.2126 * red + 0.7152 * green + 0.0722 * blue;
    }
    private static double linearChannel(double channel) {
        // Piecewise sRGB linearisation: values at or below 0.04045 are scaled linearly, above it
        // the 2.4-power curve applies. A channel of 255 gives 1.0 and a channel of 0 gives 0.0.
        return channel <= 0.04045
                ? channel / 12.92
                : Math.pow((channel + 0.055) / 1.055, 2.4);
    }
    private static String roleKey(String value, String name) {
        // The returned length-checked value is ignored. The regex below also caps length at 64 by
        // allowing one leading letter plus up to 63 more characters.
        WireChecks.text(value, name, 1, 64);
        if (!value.matches("^[a-z][a-z0-9_.-]{0,63}$")) {
            throw new IllegalArgumentException(name + " is not canonical");
        }
        return value;
    }
    private static String socialHandle(String value, String name) {
        // Handles are 3 to 32 characters long and lowercase only, so two spellings of the same
        // handle cannot both exist.
        WireChecks.text(value, name, 3, 32);
        if (!value.matches("^[a-z0-9._-]+$")) {
            throw new IllegalArgumentException(name + " is not canonical");
        }
        return value;
    }
    private static String safeFilename(String filename) {
        WireChecks.text(filename, "filename", 1, 240);
        // Rejects "." and "..", any path separator and NUL, so the name cannot step out of a
        // directory or cut a C string short.
        if (filename.equals(".") || filename.equals("..") || filename.indexOf('/') >= 0
                || filename.indexOf('\\') >= 0 || filename.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("filename must be plain");
        }
        return filename;
    }
    private static String canonicalSha256(String value, String name) {
        WireChecks.text(value, name, 64, 64);
        // Only lowercase hex passes, so one digest has exactly one accepted spelling and can be
        // compared as a plain string.
        if (!value.matches("^[0-9a-f]{64}$")) {
            throw new IllegalArgumentException(name + " is not canonical");
        }
        return value;
    }
    private static void boundedCoordinate(int value, String name) {
        if (value < -1_000_000 || value > 1_000_000) {
            throw new IllegalArgumentException(name + " is outside map bounds");
        }
    }
    private static void boundedSize(int value, String name) {
        if (value < 0 || value > 1_000_000) {
            throw new IllegalArgumentException(name + " is outside map bounds");
        }
    }
    private static void boundedPosition(int value) {
        // The limit is 24 * 60 * 60 * 1_000 = 86_400_000 ms, one day, which fits in an int.
        if (value < 0 || value > 24 * 60 * 60 * 1_000) {
            throw new IllegalArgumentException("positionMs is invalid");
        }
    }
    private static Map<String, Long> immutableNumbers(Map<String, Long> values, String name, int maximum) {
        Objects.requireNonNull(values, name);
        if (values.size() > maximum) throw new IllegalArgumentException(name + " is too large");
        values.forEach((key, value) -> {
            roleKey(key, name + " key");
            // The value is checked for null before Math.abs, which unboxes it. The limit of ±10^12
            // sits well inside the double-exact integer range.
            if (value == null || Math.abs(value) > 1_000_000_000_000L) {
                throw new IllegalArgumentException(name + " value is outside the safe range");
            }
        });
        // Map.copyOf itself throws on null keys or values, and the result is immutable without any
        // defined iteration order.
        return Map.copyOf(values);
    }
    private static Map<String, String> immutableTexts(Map<String, String> values, String name,
                                                      int maximum, int valueLength) {
        Objects.requireNonNull(values, name);
        if (values.size() > maximum) throw new IllegalArgumentException(name + " is too large");
        values.forEach((key, value) -> {
            roleKey(key, name + " key");
            // Values under the "formulas" name must be non-empty, while other maps accept an empty
            // string.
            WireChecks.text(value, name + " value", name.equals("formulas") ? 1 : 0, valueLength);
        });
        return Map.copyOf(values);
    }
    private static Map<String, Boolean> immutableBooleans(Map<String, Boolean> values, String name,
                                                         int maximum) {
        Objects.requireNonNull(values, name);
        if (values.size() > maximum) throw new IllegalArgumentException(name + " is too large");
        values.forEach((key, value) -> {
            roleKey(key, name + " key");
            Objects.requireNonNull(value, name + " value");
        });
        return Map.copyOf(values);
    }

    public enum UploadStatus {
        @JsonProperty("initiated") INITIATED,
        @JsonProperty("transferring") TRANSFERRING,
        @JsonProperty("scanning") SCANNING,
        @JsonProperty("quarantined") QUARANTINED,
        @JsonProperty("ready") READY,
        @JsonProperty("rejected") REJECTED
    }

    public enum UploadRejectionCode {
        @JsonProperty("digest_mismatch") DIGEST_MISMATCH,
        @JsonProperty("content_type_mismatch") CONTENT_TYPE_MISMATCH,
        @JsonProperty("malware_detected") MALWARE_DETECTED,
        @JsonProperty("scan_unavailable") SCAN_UNAVAILABLE,
        @JsonProperty("upload_size_mismatch") UPLOAD_SIZE_MISMATCH,
        @JsonProperty("upload_failed") UPLOAD_FAILED
    }

    public enum ResourceKind {
        @JsonProperty("chapter") CHAPTER,
        @JsonProperty("note") NOTE,
        @JsonProperty("handout") HANDOUT,
        @JsonProperty("schema_template") SCHEMA_TEMPLATE,
        @JsonProperty("character_sheet") CHARACTER_SHEET,
        @JsonProperty("item") ITEM,
        @JsonProperty("shop") SHOP,
        @JsonProperty("loot_table") LOOT_TABLE,
        @JsonProperty("map") MAP,
        @JsonProperty("encounter") ENCOUNTER,
        @JsonProperty("audio_cue") AUDIO_CUE
    }
}
