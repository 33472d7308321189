package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class WorkspaceDtos {

    public record DirectAttachment(UUID id, UUID conversationId, UUID messageId, String filename,
            UploadContentType declaredContentType, String detectedContentType, long declaredSize, long receivedSize,
            String expectedSha256, String observedSha256, String status, String rejectionCode, Instant readyAt) {
        public DirectAttachment {
            id = WireChecks.uuidV7(id, "id"); conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            // messageId is optional. When it is present, it must pass the same UUIDv7 check as id
            // and conversationId.
            messageId = messageId == null ? null : WireChecks.uuidV7(messageId, "messageId");
            filename = WireChecks.text(filename, "filename", 1, 240);
            declaredContentType = Objects.requireNonNull(declaredContentType, "declaredContentType");
            detectedContentType = detectedContentType == null ? null : WireChecks.text(detectedContentType, "detectedContentType", 1, 100);
            // Declared size is capped at 25 MiB; received bytes may not exceed the declared size.
            if (declaredSize < 1 || declaredSize > 25_600L * 1024L || receivedSize < 0 || receivedSize > declaredSize) {
                throw new IllegalArgumentException("direct attachment size is invalid");
            }
            expectedSha256 = canonicalSha256(expectedSha256, "expectedSha256");
            // observedSha256 may be null, while expectedSha256 is always required and
            // canonicalized.
            observedSha256 = observedSha256 == null ? null : canonicalSha256(observedSha256, "observedSha256");
            // status must match one of these exact lowercase strings. A null status fails because
            // List.of(...).contains(null) throws NullPointerException rather than returning false.
            if (!List.of("initiated", "uploaded", "scanning", "ready", "rejected").contains(status)) {
                throw new IllegalArgumentException("direct attachment status is invalid");
            }
            rejectionCode = rejectionCode == null ? null : WireChecks.text(rejectionCode, "rejectionCode", 1, 40);
            readyAt = readyAt == null ? null : WireChecks.instant(readyAt, "readyAt");
        }
    }

    public enum DesktopLayoutMode {
        @JsonProperty("prepare") PREPARE, @JsonProperty("run-session") RUN_SESSION,
        @JsonProperty("review") REVIEW, @JsonProperty("custom") CUSTOM
    }

    public record DesktopPanel(String id, int position, int span, boolean collapsed) {
        private static final Set<String> IDS = Set.of("navigation", "content", "inspector", "timeline",
                "chat", "initiative", "audio", "pinned");
        public DesktopPanel {
            id = WireChecks.text(id, "id", 3, 24);
            // The id must be one of this fixed set of panel names. The length check above (3 to
            // 24) runs first.
            if (!IDS.contains(id)) throw new IllegalArgumentException("desktop panel is invalid");
            // Positions 0 to 11 and spans 1 to 12 describe a 12-column grid. Combinations are
            // checked only in DesktopLayout.
            if (position < 0 || position > 11) throw new IllegalArgumentException("desktop panel position is invalid");
            if (span < 1 || span > 12) throw new IllegalArgumentException("desktop panel span is invalid");
        }
    }

    public record DesktopLayout(DesktopLayoutMode mode, List<DesktopPanel> panels) {
        public DesktopLayout {
            mode = Objects.requireNonNull(mode, "mode");
            panels = WireChecks.list(panels, "panels", 8);
            // Preset modes carry no panels at all. Only CUSTOM lists panels explicitly, and it
            // needs at least two of them.
            if (mode != DesktopLayoutMode.CUSTOM) {
                if (!panels.isEmpty()) throw new IllegalArgumentException("preset layouts cannot include panels");
            } else {
                if (panels.size() < 2) throw new IllegalArgumentException("custom layout requires at least two panels");
                Set<String> ids = new HashSet<>();
                Set<Integer> positions = new HashSet<>();
                int content = 0;
                int span = 0;
                for (var panel : panels) {
                    // Either failure alone rejects the layout. Ids and positions are checked in
                    // the same pass, so two panels at the same position are rejected even if their
                    // ids differ.
                    if (!ids.add(panel.id()) || !positions.add(panel.position())) {
                        throw new IllegalArgumentException("custom layout panels must be unique");
                    }
                    if ("content".equals(panel.id())) content++;
                    if (!panel.collapsed()) span += panel.span();
                }
                // A custom layout must contain exactly one "content" panel, and the spans of
                // expanded panels may total at most 24. Collapsed panels add nothing to the total,
                // so two full-width expanded panels (12 + 12) fit, but a third expanded panel does
                // not.
                if (content != 1 || span > 24) {
                    throw new IllegalArgumentException("custom layout topology is invalid");
                }
            }
        }
    }

    public enum DensityMode {
        @JsonProperty("comfortable") COMFORTABLE, @JsonProperty("compact") COMPACT
    }

    public enum ContrastMode {
        @JsonProperty("standard") STANDARD, @JsonProperty("increased") INCREASED
    }

    public enum CommunityContentType {
        @JsonProperty("item") ITEM, @JsonProperty("shop") SHOP, @JsonProperty("loot_table") LOOT_TABLE,
        @JsonProperty("map") MAP, @JsonProperty("schema_template") SCHEMA_TEMPLATE,
        @JsonProperty("encounter") ENCOUNTER, @JsonProperty("handout") HANDOUT,
        @JsonProperty("original_content") ORIGINAL_CONTENT
    }

    public record CommunitySubmission(String title, String summary, CommunityContentType contentType,
            String language, String accessibilityNotes, String version, Map<String, Object> manifest,
            RightsAttestation rightsAttestation) {
        public CommunitySubmission {
            title = WireChecks.text(title, "title", 1, 200);
            summary = WireChecks.text(summary, "summary", 10, 2_000);
            contentType = Objects.requireNonNull(contentType, "contentType");
            language = WireChecks.text(language, "language", 2, 5);
            // The pattern accepts only a lowercase two-letter code, optionally followed by a
            // hyphen and an uppercase two-letter region, such as "en" or "en-GB". The length
            // bounds above (2 to 5) agree with these two forms.
            if (!language.matches("^[a-z]{2}(?:-[A-Z]{2})?$")) {
                throw new IllegalArgumentException("language is invalid");
            }
            accessibilityNotes = WireChecks.text(accessibilityNotes, "accessibilityNotes", 0, 2_000);
            version = WireChecks.text(version, "version", 5, 32);
            // Each part of the version is a non-negative integer with no leading zeros. "1.0.0"
            // passes, while "01.0.0" and "1.0" fail.
            if (!version.matches("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)$")) {
                throw new IllegalArgumentException("version is invalid");
            }
            Objects.requireNonNull(manifest, "manifest");
            // The manifest must have exactly these three keys. Any missing or extra key fails the
            // set equality check, so unknown fields are rejected and never stored.
            if (!manifest.keySet().equals(Set.of("description", "tags", "systemData"))) {
                throw new IllegalArgumentException("manifest is not canonical");
            }
            // The pattern bindings declare description and tags for the checks below. systemData
            // only has to be a map, and its contents are not inspected.
            if (!(manifest.get("description") instanceof String description)
                    || !(manifest.get("tags") instanceof List<?> tags)
                    || !(manifest.get("systemData") instanceof Map<?, ?>)) {
                throw new IllegalArgumentException("manifest is not canonical");
            }
            WireChecks.text(description, "manifest description", 1, 10_000);
            // Tags are limited to 20 entries, and every entry must be a string. Tag text length is
            // not limited here.
            if (tags.size() > 20 || tags.stream().anyMatch(value -> !(value instanceof String))) {
                throw new IllegalArgumentException("manifest tags are invalid");
            }
            // Map.copyOf throws on null values, so a manifest whose systemData key maps to null is
            // rejected here as well.
            manifest = Map.copyOf(manifest);
            rightsAttestation = Objects.requireNonNull(rightsAttestation, "rightsAttestation");
        }
    }

    public enum CommunityReviewStatus {
        @JsonProperty("none") NONE, @JsonProperty("submitted") SUBMITTED, @JsonProperty("rejected") REJECTED
    }

    public enum CommunityReportCategory {
        @JsonProperty("rights") RIGHTS, @JsonProperty("safety") SAFETY,
        @JsonProperty("malware") MALWARE, @JsonProperty("privacy") PRIVACY,
        @JsonProperty("other") OTHER
    }

    public record CommunityReportCreate(CommunityReportCategory category, String details) {
        public CommunityReportCreate {
            category = Objects.requireNonNull(category, "category");
            details = WireChecks.text(details, "details", 10, 4_000);
        }
    }

    public enum CommunityReportDecisionAction {
        @JsonProperty("review") REVIEW, @JsonProperty("resolve") RESOLVE,
        @JsonProperty("dismiss") DISMISS
    }

    public record CommunityReportDecision(CommunityReportDecisionAction action, String reason) {
        public CommunityReportDecision {
            action = Objects.requireNonNull(action, "action");
            reason = WireChecks.text(reason, "reason", 10, 2_000);
        }
    }

    public record CommunityReportList(List<CommunityReportAdmin> items, String nextCursor) {
        public CommunityReportList {
            items = WireChecks.list(items, "items", 100);
            // The cursor is validated but not reassigned, so the value stored is the one passed
            // in.
            if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }
}
