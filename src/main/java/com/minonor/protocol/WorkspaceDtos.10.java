package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * These are the wire records. Every canonical constructor checks its fields and throws when input
 * falls outside the limits, so an instance that exists has already passed these checks.
 */
public final class WorkspaceDtos {

    public enum SemanticKind {
        @JsonProperty("narration") NARRATION,
        @JsonProperty("in_character") IN_CHARACTER,
        @JsonProperty("ooc") OOC,
        @JsonProperty("roll") ROLL,
        @JsonProperty("whisper") WHISPER,
        @JsonProperty("loot") LOOT,
        @JsonProperty("note") NOTE,
        @JsonProperty("system") SYSTEM,
        @JsonProperty("action") ACTION
    }

    public record ChatProvenance(
            String command,
            String kind,
            String expression,
            List<Integer> values,
            Integer modifier,
            Integer total,
            UUID sessionId,
            UUID sceneId
    ) {
        /**
         * Every field is optional. Each non-null one is checked and may be replaced by the checked
         * value. modifier and total are stored without any check.
         */
        public ChatProvenance(String command, String kind, String expression, List<Integer> values,
                              Integer modifier, Integer total, UUID sessionId, UUID sceneId) {
            if (command != null) {
                command = roleKey(command, "command");
            }
            // When present, kind may only be the literal "server". Any other value, including an
            // empty string, is rejected rather than normalised.
            if (kind != null && !"server".equals(kind)) {
                throw new IllegalArgumentException("provenance kind is invalid");
            }
            if (expression != null) {
                expression = WireChecks.text(expression, "expression", 1, 100);
            }
            if (values != null) {
                values = WireChecks.list(values, "values", 100);
            }
            if (sessionId != null) {
                sessionId = WireChecks.uuidV7(sessionId, "sessionId");
            }
            if (sceneId != null) {
                sceneId = WireChecks.uuidV7(sceneId, "sceneId");
            }
            this.command = command;
            this.kind = kind;
            this.expression = expression;
            this.values = values;
            this.modifier = modifier;
            this.total = total;
            this.sessionId = sessionId;
            this.sceneId = sceneId;
        }
    }

    public record ChatItemCreate(
            UUID channelId,
            SemanticKind semanticKind,
            String content,
            Audience audience,
            UUID replyToId,
            List<UUID> mentionMemberIds
    ) {
        public ChatItemCreate(UUID channelId, SemanticKind semanticKind, String content, Audience audience,
                              UUID replyToId, List<UUID> mentionMemberIds) {
            channelId = WireChecks.uuidV7(channelId, "channelId");
            semanticKind = Objects.requireNonNull(semanticKind, "semanticKind");
            content = WireChecks.text(content, "content", 1, 10000);
            audience = Objects.requireNonNull(audience, "audience");
            // An optional reply target. When present it must pass the UUIDv7 check; null means the
            // item is not a reply.
            if (replyToId != null) {
                WireChecks.uuidV7(replyToId, "replyToId");
            }
            // At most 100 mentions, and every element must pass the UUIDv7 check. One bad id
            // rejects the whole item.
            mentionMemberIds = WireChecks.list(mentionMemberIds, "mentionMemberIds", 100);
            mentionMemberIds.forEach(mentionMemberId -> WireChecks.uuidV7(mentionMemberId, "mentionMemberId"));
            this.channelId = channelId;
            this.semanticKind = semanticKind;
            this.content = content;
            this.audience = audience;
            this.replyToId = replyToId;
            this.mentionMemberIds = mentionMemberIds;
        }
    }

    public record ChatItemList(
            List<ChatItem> items,
            String nextCursor
    ) {
        public ChatItemList(List<ChatItem> items, String nextCursor) {
            items = WireChecks.list(items, "items", 100);
            // A null cursor is allowed and is kept as null. When present, the cursor must be 1 to
            // 500 characters.
            if (nextCursor != null) {
                WireChecks.text(nextCursor, "nextCursor", 1, 500);
            }
            this.items = items;
            this.nextCursor = nextCursor;
        }
    }

    /**
     * The wire names are lower snake case, for example LOOT_TABLE is sent as "loot_table".
     */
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

    public enum CommunityPublicationStatus {
        @JsonProperty("draft") DRAFT,
        @JsonProperty("approved") APPROVED,
        @JsonProperty("unlisted") UNLISTED,
        @JsonProperty("taken_down") TAKEN_DOWN
    }

    /**
     * These are the moderator actions. The record that carries an action is CommunityCuration,
     * which also requires a reason.
     */
    public enum CommunityCurationAction {
        @JsonProperty("approve") APPROVE,
        @JsonProperty("reject") REJECT,
        @JsonProperty("unlist") UNLIST,
        @JsonProperty("relist") RELIST,
        @JsonProperty("take_down") TAKE_DOWN
    }

    public record CommunityCuration(
            CommunityCurationAction action,
            String reason
    ) {
        public CommunityCuration(CommunityCurationAction action, String reason) {
            action = Objects.requireNonNull(action, "action");
            // A reason is required for every curation action, and it must be at least 10
            // characters long.
            reason = WireChecks.text(reason, "reason", 10, 2000);
            this.action = action;
            this.reason = reason;
        }
    }

    public enum CommunityReportCategory {
        @JsonProperty("rights") RIGHTS,
        @JsonProperty("safety") SAFETY,
        @JsonProperty("malware") MALWARE,
        @JsonProperty("privacy") PRIVACY,
        @JsonProperty("other") OTHER
    }

    public enum CommunityReviewStatus {
        @JsonProperty("none") NONE,
        @JsonProperty("submitted") SUBMITTED,
        @JsonProperty("rejected") REJECTED
    }

    public record CommunityEntry(
            UUID id,
            String title,
            String summary,
            CommunityContentType contentType,
            String language,
            String accessibilityNotes,
            CommunityPublicationStatus publicationStatus,
            CommunityReviewStatus reviewStatus,
            String submissionVersion,
            UUID currentVersionId,
            Instant updatedAt
    ) {
        public CommunityEntry(UUID id, String title, String summary, CommunityContentType contentType,
                              String language, String accessibilityNotes,
                              CommunityPublicationStatus publicationStatus,
                              CommunityReviewStatus reviewStatus, String submissionVersion,
                              UUID currentVersionId, Instant updatedAt) {
            id = WireChecks.uuidV7(id, "id");
            title = WireChecks.text(title, "title", 1, 200);
            summary = WireChecks.text(summary, "summary", 10, 2000);
            contentType = Objects.requireNonNull(contentType, "contentType");
            // The length 2 to 5 limits the shape of the value only; its content is not checked.
            language = WireChecks.text(language, "language", 2, 5);
            // The minimum of 0 means an empty string is accepted here, unlike summary, which needs
            // at least 10 characters.
            accessibilityNotes = WireChecks.text(accessibilityNotes, "accessibilityNotes", 0, 2000);
            publicationStatus = Objects.requireNonNull(publicationStatus, "publicationStatus");
            reviewStatus = Objects.requireNonNull(reviewStatus, "reviewStatus");
            submissionVersion = WireChecks.text(submissionVersion, "submissionVersion", 5, 32);
            // currentVersionId may be null. When set, it must pass the UUIDv7 check.
            if (currentVersionId != null) {
                WireChecks.uuidV7(currentVersionId, "currentVersionId");
            }
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
            this.id = id;
            this.title = title;
            this.summary = summary;
            this.contentType = contentType;
            this.language = language;
            this.accessibilityNotes = accessibilityNotes;
            this.publicationStatus = publicationStatus;
            this.reviewStatus = reviewStatus;
            this.submissionVersion = submissionVersion;
            this.currentVersionId = currentVersionId;
            this.updatedAt = updatedAt;
        }
    }

    public record CommunityEntryList(
            List<CommunityEntry> items,
            String nextCursor
    ) {
        public CommunityEntryList(List<CommunityEntry> items, String nextCursor) {
            items = WireChecks.list(items, "items", 100);
            // Same cursor rule as ChatItemList: null is kept, otherwise 1 to 500 characters.
            if (nextCursor != null) {
                WireChecks.text(nextCursor, "nextCursor", 1, 500);
            }
            this.items = items;
            this.nextCursor = nextCursor;
        }
    }

    public record CommunityReport(
            UUID id,
            UUID entryId,
            CommunityReportCategory category,
            String status,
            Instant createdAt
    ) {
        public CommunityReport(UUID id, UUID entryId, CommunityReportCategory category, String status, Instant createdAt) {
            id = WireChecks.uuidV7(id, "id");
            entryId = WireChecks.uuidV7(entryId, "entryId");
            category = Objects.requireNonNull(category, "category");
            // Only length is enforced here, not the fixed set of states used by
            // CommunityReportAdmin, so this record accepts any status of 4 to 16 characters.
            status = WireChecks.text(status, "status", 4, 16);
            createdAt = WireChecks.instant(createdAt, "createdAt");
            this.id = id;
            this.entryId = entryId;
            this.category = category;
            this.status = status;
            this.createdAt = createdAt;
        }
    }

    public record CommunityReportAdmin(
            UUID id,
            UUID entryId,
            CommunityReportCategory category,
            String status,
            Instant createdAt,
            String details,
            String resolutionReason,
            Instant resolvedAt
    ) {
        public CommunityReportAdmin(UUID id, UUID entryId, CommunityReportCategory category, String status,
                                    Instant createdAt, String details, String resolutionReason,
                                    Instant resolvedAt) {
            id = WireChecks.uuidV7(id, "id");
            entryId = WireChecks.uuidV7(entryId, "entryId");
            category = Objects.requireNonNull(category, "category");
            status = WireChecks.text(status, "status", 4, 16);
            // The length check runs first, so a value outside 4 to 16 characters fails there; only
            // then must it be one of the four known states. "open" (4) and "dismissed" (9) both
            // fit that range, so any new state must too.
            if (!Set.of(
                    "open",
                    "reviewing",
                    "resolved",
                    "dismissed"
            ).contains(status)) {
                throw new IllegalArgumentException("status is invalid");
            }
            createdAt = WireChecks.instant(createdAt, "createdAt");
            // The details are mandatory on the admin view and must be 10 to 4000 characters. The
            // plain CommunityReport record does not carry them at all.
            details = WireChecks.text(details, "details", 10, 4000);
            if (resolutionReason != null) {
                resolutionReason = WireChecks.text(resolutionReason, "resolutionReason", 10, 2000);
            }
            if (resolvedAt != null) {
                resolvedAt = WireChecks.instant(resolvedAt, "resolvedAt");
            }
            // closed reports carry a resolution time, open ones must not
            if (Set.of("resolved", "dismissed").contains(status) != (resolvedAt != null)) {
                throw new IllegalArgumentException("resolvedAt is inconsistent with status");
            }
            this.id = id;
            this.entryId = entryId;
            this.category = category;
            this.status = status;
            this.createdAt = createdAt;
            this.details = details;
            this.resolutionReason = resolutionReason;
            this.resolvedAt = resolvedAt;
        }
    }
}
