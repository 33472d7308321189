package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class WorkspaceDtos {
    public enum CommunityContentType {
        @JsonProperty("item") ITEM,
        @JsonProperty("shop") SHOP,
        @JsonProperty("loot_table") LOOT_TABLE,
        @JsonProperty("map") MAP,
        @JsonProperty("schema_template") SCHEMA_TEMPLATE,
        @JsonProperty("encounter") ENCOUNTER,
        @JsonProperty("handout") HANDOUT,
        @JsonProperty("original_content") ORIGINAL_CONTENT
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

    public enum PlaybackAction {
        @JsonProperty("play") PLAY,
        @JsonProperty("pause") PAUSE,
        @JsonProperty("stop") STOP
    }

    public enum NotificationKind {
        @JsonProperty("invitation") INVITATION,
        @JsonProperty("mention") MENTION,
        @JsonProperty("roll_request") ROLL_REQUEST,
        @JsonProperty("session_start") SESSION_START,
        @JsonProperty("assignment") ASSIGNMENT,
        @JsonProperty("direct_message") DIRECT_MESSAGE
    }

    public record PushSubscriptionPut(String platform, String endpoint, String p256dh, String auth) {
        public PushSubscriptionPut {
            // A 7-to-7 length bound leaves exactly one accepted value here, "android", which the
            // next line enforces.
            platform = WireChecks.text(platform, "platform", 7, 7);
            if (!"android".equals(platform)) throw new IllegalArgumentException("platform is invalid");
            endpoint = WireChecks.text(endpoint, "endpoint", 16, 1000);
            // Only HTTPS push endpoints are accepted; the length bounds are checked first, so an
            // endpoint shorter than 16 characters fails on length before the scheme test.
            if (!endpoint.startsWith("https://")) throw new IllegalArgumentException("endpoint must use HTTPS");
            // The fixed lengths match unpadded base64url of the Web Push keys: a 65-byte P-256
            // point encodes to 87 characters and the 16-byte auth secret to 22.
            p256dh = base64Url(p256dh, "p256dh", 87);
            auth = base64Url(auth, "auth", 22);
        }
    }

    public record PushSubscriptionStatus(UUID installationId, String platform, long version, boolean active, Instant updatedAt) {
        public PushSubscriptionStatus {
            installationId = Objects.requireNonNull(installationId, "installationId");
            platform = WireChecks.text(platform, "platform", 7, 7);
            if (!"android".equals(platform)) throw new IllegalArgumentException("platform is invalid");
            // A version starts at 1 and never 0, so a zero or negative value from the wire is
            // rejected.
            if (version < 1) throw new IllegalArgumentException("version is invalid");
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
        }
    }

    public record PushConfig(boolean enabled, String vapidPublicKey) {
        public PushConfig {
            if (enabled) {
                // An enabled config must carry an 87-character unpadded base64url key, the same
                // shape as a client's p256dh.
                if (vapidPublicKey == null || vapidPublicKey.length() != 87 || !vapidPublicKey.matches("^[A-Za-z0-9_-]+$")) {
                    throw new IllegalArgumentException("vapidPublicKey is invalid");
                }
            } else if (vapidPublicKey != null) {
                throw new IllegalArgumentException("disabled push config cannot include a VAPID key");
            }
        }
    }

    public record NotificationItem(
            UUID id,
            UUID campaignId,
            UUID recipientMemberId,
            NotificationKind kind,
            UUID navigationId,
            Instant createdAt,
            Instant readAt
    ) {
        /**
         * Every id must be a UUIDv7; readAt is unchecked and may be null while the item is unread.
         */
        public NotificationItem {
            id = WireChecks.uuidV7(id, "id");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            recipientMemberId = WireChecks.uuidV7(recipientMemberId, "recipientMemberId");
            kind = Objects.requireNonNull(kind, "kind");
            navigationId = WireChecks.uuidV7(navigationId, "navigationId");
            createdAt = WireChecks.instant(createdAt, "createdAt");
        }
    }

    public record NotificationList(List<NotificationItem> items, String nextCursor) {
        public NotificationList {
            // At most 100 notifications per page; the community list below allows 50.
            items = WireChecks.list(items, "items", 100);
            // The cursor is only validated, never normalized, and null marks the last page.
            if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    public record SceneSummary(UUID id, UUID campaignId, UUID sessionId, String title, int position, Instant startedAt, Instant endedAt, long version) {
        /**
         * Only startedAt is required; endedAt stays null for a scene still in progress, and
         * position counts from 0.
         */
        public SceneSummary {
            id = WireChecks.uuidV7(id, "id"); campaignId = WireChecks.uuidV7(campaignId, "campaignId"); sessionId = WireChecks.uuidV7(sessionId, "sessionId");
            title = WireChecks.text(title, "title", 1, 200); if (position < 0) throw new IllegalArgumentException("position is invalid");
            startedAt = WireChecks.instant(startedAt, "startedAt"); version = WireChecks.version(version);
        }
    }

    public record RightsAttestation(boolean ownedOrAuthorized, String sourceStatement, String licenseStatement) {
        public RightsAttestation {
            sourceStatement = WireChecks.text(sourceStatement, "sourceStatement", 10, 1000);
            licenseStatement = WireChecks.text(licenseStatement, "licenseStatement", 3, 500);
            // The statements are validated before the flag, so a malformed statement is reported
            // ahead of a negative attestation.
            if (!ownedOrAuthorized) throw new IllegalArgumentException("rights attestation must be affirmative");
        }
    }

    public record PublicCommunityEntryList(List<PublicCommunityEntry> items, String nextCursor) {
        public PublicCommunityEntryList {
            items = WireChecks.list(items, "items", 50);
            if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    public record PublicCommunityEntry(
            UUID id,
            String title,
            String summary,
            CommunityContentType contentType,
            String language,
            String accessibilityNotes,
            UUID versionId,
            String version,
            String contentDigest,
            Instant publishedAt
    ) {
        public PublicCommunityEntry {
            id = WireChecks.uuidV7(id, "id");
            title = WireChecks.text(title, "title", 1, 200);
            summary = WireChecks.text(summary, "summary", 10, 2000);
            contentType = Objects.requireNonNull(contentType, "contentType");
            language = WireChecks.text(language, "language", 2, 5);
            // A minimum of 0 allows an empty string, but a null value still goes through the same
            // check as the other text fields.
            accessibilityNotes = WireChecks.text(accessibilityNotes, "accessibilityNotes", 0, 2000);
            versionId = WireChecks.uuidV7(versionId, "versionId");
            // A version string of at least 5 characters fits a dotted form such as "1.0.0".
            version = WireChecks.text(version, "version", 5, 32);
            // The digest is passed through canonicalSha256, so the stored value is its normalized
            // form and not the raw input.
            contentDigest = canonicalSha256(contentDigest, "contentDigest");
            publishedAt = WireChecks.instant(publishedAt, "publishedAt");
        }
    }

}
