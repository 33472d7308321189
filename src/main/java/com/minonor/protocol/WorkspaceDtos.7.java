package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public final class WorkspaceDtos {

    /**
     * The reaction kind is required; active is a plain flag with no further checks.
     */
    public record DirectReactionPut(
            DirectReactionKind reaction,
            boolean active) {
        public DirectReactionPut {
            reaction = Objects.requireNonNull(reaction, "reaction");
        }
    }

    public record DirectReaction(
            DirectReactionKind reaction,
            java.util.List<UUID> userIds) {
        public DirectReaction {
            reaction = Objects.requireNonNull(reaction, "reaction");
            java.util.List<UUID> copy = WireChecks.list(userIds, "userIds", 100);
            // Duplicates are rejected rather than collapsed, so each user appears at most once per
            // reaction; the list is copied before this check and at most 100 ids are accepted.
            if (new java.util.HashSet<>(copy).size() != copy.size()) {
                throw new IllegalArgumentException("reaction userIds must be unique");
            }
            // Every id must also be a V7 UUID; one bad id fails the whole list.
            copy.forEach(id -> WireChecks.uuidV7(id, "userId"));
            // The validated copy replaces the caller's list, so later changes to the argument do
            // not reach the record.
            userIds = copy;
        }
    }

    public enum DirectReactionKind {
        @JsonProperty("acknowledge")
        ACKNOWLEDGE,
        @JsonProperty("like")
        LIKE,
        @JsonProperty("love")
        LOVE,
        @JsonProperty("laugh")
        LAUGH,
        @JsonProperty("surprised")
        SURPRISED,
        @JsonProperty("sad")
        SAD
    }

    public record DirectReadPut(
            @JsonProperty(required = true) UUID messageId) {
        public DirectReadPut {
            // A missing id is kept as null; a present one must be a V7 UUID.
            messageId = messageId == null ? null : WireChecks.uuidV7(messageId, "messageId");
        }
    }

    public enum DirectRelationship {
        @JsonProperty("friend")
        FRIEND,
        @JsonProperty("campaign_member")
        CAMPAIGN_MEMBER,
        @JsonProperty("friend_and_campaign_member")
        FRIEND_AND_CAMPAIGN_MEMBER,
        @JsonProperty("former")
        FORMER
    }

    public enum DirectPresence {
        @JsonProperty("online")
        ONLINE,
        @JsonProperty("away")
        AWAY,
        @JsonProperty("offline")
        OFFLINE
    }

    public record DirectPerson(
            UUID userId,
            String handle,
            String displayName,
            String avatarPath,
            DirectRelationship relationship,
            DirectPresence presence,
            boolean blocked) {
        public DirectPerson {
            userId = WireChecks.uuidV7(userId, "userId");
            // The handle is stored as socialHandle returns it, not as given.
            handle = socialHandle(handle, "handle");
            displayName = WireChecks.text(displayName, "displayName", 1, 120);
            // Null means no avatar; an empty string is not accepted in its place and must be sent
            // as null.
            avatarPath = avatarPath == null ? null : WireChecks.text(avatarPath, "avatarPath", 1, 500);
            relationship = Objects.requireNonNull(relationship, "relationship");
            presence = Objects.requireNonNull(presence, "presence");
        }
    }

    public record DirectMutePut(boolean muted) {
    }

    public record DirectReportAttachmentEvidence(
            UUID id,
            String filename,
            String contentType,
            long size,
            String sha256) {
        public DirectReportAttachmentEvidence {
            id = WireChecks.uuidV7(id, "id");
            filename = WireChecks.text(filename, "filename", 1, 240);
            contentType = contentType == null ? null : WireChecks.text(contentType, "contentType", 1, 100);
            // The bound is inclusive, so 0 bytes and exactly 25 MiB (26,214,400 bytes) both pass;
            // a negative size is rejected.
            if (size < 0 || size > 25L * 1024L * 1024L) throw new IllegalArgumentException("size is invalid");
            // When a hash is present it is stored in the form returned by canonicalSha256, so
            // comparisons can use the stored value directly.
            sha256 = sha256 == null ? null : canonicalSha256(sha256, "sha256");
        }
    }

    public record DirectReportEvidence(
            UUID messageId,
            DirectReportMessageEvidence snapshot,
            Instant createdAt) {
        public DirectReportEvidence {
            messageId = WireChecks.uuidV7(messageId, "messageId");
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            createdAt = WireChecks.instant(createdAt, "createdAt");
        }
    }

    public record DirectReport(
            UUID id,
            UUID conversationId,
            UUID reporterUserId,
            UUID reportedUserId,
            DirectReportCategory category,
            String reason,
            DirectReportStatus status,
            long version,
            java.util.List<DirectReportEvidence> evidence,
            String decisionReason,
            Instant createdAt,
            Instant updatedAt,
            Instant decidedAt) {
        public DirectReport {
            id = WireChecks.uuidV7(id, "id");
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            reporterUserId = WireChecks.uuidV7(reporterUserId, "reporterUserId");
            reportedUserId = WireChecks.uuidV7(reportedUserId, "reportedUserId");
            category = Objects.requireNonNull(category, "category");
            reason = WireChecks.text(reason, "reason", 3, 2000);
            status = Objects.requireNonNull(status, "status");
            // The version is normalized through WireChecks.version, and the returned value is what
            // the record keeps.
            version = WireChecks.version(version);
            evidence = WireChecks.list(evidence, "evidence", 20);
            // Null is allowed alongside any status; when present the text follows the same 3 to
            // 2000 limits as the report reason.
            decisionReason = decisionReason == null ? null
                    : WireChecks.text(decisionReason, "decisionReason", 3, 2000);
            createdAt = WireChecks.instant(createdAt, "createdAt");
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
            // Null is allowed, so a report may have no decision time; its relation to status is
            // not checked here.
            decidedAt = decidedAt == null ? null : WireChecks.instant(decidedAt, "decidedAt");
        }
    }

    public enum DirectReportCategory {
        @JsonProperty("harassment")
        HARASSMENT,
        @JsonProperty("threat")
        THREAT,
        @JsonProperty("spam")
        SPAM,
        @JsonProperty("privacy")
        PRIVACY,
        @JsonProperty("other")
        OTHER
    }

    /**
     * OPEN is the only status a DirectReportDecision refuses.
     */
    public enum DirectReportStatus {
        @JsonProperty("open")
        OPEN,
        @JsonProperty("reviewing")
        REVIEWING,
        @JsonProperty("resolved")
        RESOLVED,
        @JsonProperty("dismissed")
        DISMISSED
    }

    public record DirectReportCreate(
            DirectReportCategory category,
            String reason,
            java.util.List<UUID> messageIds) {
        public DirectReportCreate {
            category = Objects.requireNonNull(category, "category");
            reason = WireChecks.text(reason, "reason", 3, 2000);
            messageIds = WireChecks.list(messageIds, "messageIds", 20);
            // An empty list and a list with repeated ids are both rejected: a report needs at
            // least one message, and each message is counted once, up to 20.
            if (messageIds.isEmpty() || new java.util.HashSet<>(messageIds).size() != messageIds.size()) {
                throw new IllegalArgumentException("messageIds must be non-empty and unique");
            }
            messageIds.forEach(id -> WireChecks.uuidV7(id, "messageId"));
        }
    }

    public record DirectReportDecision(
            DirectReportStatus status,
            String reason) {
        public DirectReportDecision {
            status = Objects.requireNonNull(status, "status");
            // A decision must move the report away from OPEN; REVIEWING, RESOLVED and DISMISSED
            // are accepted, and a decision always carries a reason of 3 to 2000 characters.
            if (status == DirectReportStatus.OPEN) throw new IllegalArgumentException("status is invalid");
            reason = WireChecks.text(reason, "reason", 3, 2000);
        }
    }

    public record DirectReportList(
            java.util.List<DirectReport> items,
            String nextCursor) {
        public DirectReportList {
            items = WireChecks.list(items, "items", 100);
            // Only validated; the cursor is kept as given.
            if (nextCursor != null) {
                WireChecks.text(nextCursor, "nextCursor", 1, 500);
            }
        }
    }

}
