package com.minonor.protocol;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class WorkspaceDtos {

    /**
     * Request to start a direct attachment upload; every field is checked in the constructor, so
     * an instance that exists has passed them.
     */
    public record DirectAttachmentInitiate(
            String filename,
            UploadContentType declaredContentType,
            long size,
            String sha256) {
        public DirectAttachmentInitiate {
            // Length bounds are applied first; the path checks below then run on the value
            // WireChecks returns.
            filename = WireChecks.text(filename, "filename", 1, 240);
            // Reject path components and control characters.
            if (filename.equals(".")
                    || filename.equals("..")
                    || filename.contains("/")
                    || filename.contains("\\")
                    || filename.indexOf('\0') >= 0
                    || filename.chars().anyMatch(c -> c < 0x20 || c == 0x7F)) {
                throw new IllegalArgumentException("filename is invalid");
            }
            declaredContentType = Objects.requireNonNull(declaredContentType, "declaredContentType");
            // Size is in bytes and ranges from 1 to 25 MiB inclusive, that is 26,214,400 bytes; an
            // empty file is rejected.
            if (size < 1 || size > 25L * 1024 * 1024) throw new IllegalArgumentException("size is invalid");
            // The digest is passed through canonicalSha256, which replaces the given string with
            // its returned form, so later comparisons use that form.
            sha256 = canonicalSha256(sha256, "sha256");
        }
    }

    public record DirectMessageCreate(String content, UUID replyToId, List<UUID> attachmentIds) {
        public DirectMessageCreate {
            content = WireChecks.text(content, "content", 1, 10000);
            // replyToId is optional; when present it must pass the same version 7 check as other
            // ids.
            if (replyToId != null) replyToId = WireChecks.uuidV7(replyToId, "replyToId");
            attachmentIds = WireChecks.list(attachmentIds, "attachmentIds", 4);
            // Duplicates are rejected rather than collapsed, so the same attachment cannot be
            // linked twice to one message.
            if (new HashSet<>(attachmentIds).size() != attachmentIds.size()) {
                throw new IllegalArgumentException("attachmentIds must be unique");
            }
            // Each id is checked only after the list passed the size limit of 4 and the uniqueness
            // check, so an oversized list fails on its size.
            attachmentIds.forEach(id -> WireChecks.uuidV7(id, "attachmentId"));
        }
    }

    public record DirectMessagePatch(String content) {
        public DirectMessagePatch {
            content = WireChecks.text(content, "content", 1, 10000);
        }
    }

    public record DirectConversation(
            UUID id,
            DirectPerson other,
            boolean muted,
            boolean blocked,
            boolean eligibleToSend,
            int unreadCount,
            UUID lastReadMessageId,
            UUID otherLastReadMessageId,
            DirectMessage lastMessage,
            long version,
            Instant createdAt,
            Instant updatedAt) {
        public DirectConversation {
            id = WireChecks.uuidV7(id, "id");
            other = Objects.requireNonNull(other, "other");
            // Zero unread is allowed; only negative counts are rejected.
            if (unreadCount < 0) throw new IllegalArgumentException("unreadCount is invalid");
            if (lastReadMessageId != null) lastReadMessageId = WireChecks.uuidV7(lastReadMessageId, "lastReadMessageId");
            if (otherLastReadMessageId != null) {
                otherLastReadMessageId = WireChecks.uuidV7(otherLastReadMessageId, "otherLastReadMessageId");
            }
            version = WireChecks.version(version);
            createdAt = WireChecks.instant(createdAt, "createdAt");
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
        }
    }

    public record DirectBlockPut(UUID targetUserId, boolean blocked) {
        public DirectBlockPut {
            targetUserId = WireChecks.uuidV7(targetUserId, "targetUserId");
        }
    }

    /**
     * Wire form of a direct message; at most 4 attachments and 6 reactions are accepted.
     */
    public record DirectMessage(
            UUID id,
            UUID conversationId,
            UUID authorUserId,
            String content,
            UUID replyToId,
            List<DirectAttachment> attachments,
            List<DirectReaction> reactions,
            long version,
            Instant createdAt,
            Instant editedAt,
            Instant deletedAt) {
        public DirectMessage {
            id = WireChecks.uuidV7(id, "id");
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            authorUserId = WireChecks.uuidV7(authorUserId, "authorUserId");
            content = WireChecks.text(content, "content", 0, 10000);
            if (replyToId != null) replyToId = WireChecks.uuidV7(replyToId, "replyToId");
            attachments = WireChecks.list(attachments, "attachments", 4);
            reactions = WireChecks.list(reactions, "reactions", 6);
            version = WireChecks.version(version);
            createdAt = WireChecks.instant(createdAt, "createdAt");
            if (editedAt != null) editedAt = WireChecks.instant(editedAt, "editedAt");
            if (deletedAt != null) deletedAt = WireChecks.instant(deletedAt, "deletedAt");
            // A deleted message must carry empty content, which is why content here allows length
            // 0 while create and patch require at least 1.
            if (deletedAt != null && !content.isEmpty()) {
                throw new IllegalArgumentException("deleted direct messages must be tombstones");
            }
        }
    }

    /**
     * One page of at most 100 messages; a null nextCursor is kept as null, any other cursor must
     * be 1 to 500 characters.
     */
    public record DirectMessageList(List<DirectMessage> items, String nextCursor) {
        public DirectMessageList {
            items = WireChecks.list(items, "items", 100);
            if (nextCursor != null) nextCursor = WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    public record DirectConversationList(List<DirectConversation> items, String nextCursor) {
        public DirectConversationList {
            items = WireChecks.list(items, "items", 100);
            if (nextCursor != null) nextCursor = WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    public record DirectConversationCreate(UUID targetUserId) {
        public DirectConversationCreate {
            targetUserId = WireChecks.uuidV7(targetUserId, "targetUserId");
        }
    }

}
