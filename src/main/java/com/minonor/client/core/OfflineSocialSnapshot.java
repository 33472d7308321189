/*
 * Holds one user's cached social inbox and up to 100 direct conversations, so they can be shown
 * without a server. The compact constructors reject an unknown format, nulls, oversized lists and
 * stray messages, so any instance that exists is bounded and self-consistent. belongsTo decides
 * whether a loaded snapshot may be reused for the current user and clock.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.minonor.protocol.WorkspaceDtos;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public record OfflineSocialSnapshot(int formatVersion, UUID userId, Instant cachedAt,
                                    WorkspaceDtos.SocialInbox inbox,
                                    List<Conversation> conversations) {
    /**
     * Construction throws for any other value, so a snapshot written in a different format is
     * never built.
     */
    public static final int FORMAT_VERSION = 1;
    public static final Duration MAX_AGE = Duration.ofDays(30);

    public OfflineSocialSnapshot {
        if (formatVersion != FORMAT_VERSION) {
            throw new IllegalArgumentException("offline social format is unsupported");
        }
        userId = Objects.requireNonNull(userId, "userId");
        cachedAt = Objects.requireNonNull(cachedAt, "cachedAt");
        inbox = Objects.requireNonNull(inbox, "inbox");
        conversations = List.copyOf(Objects.requireNonNull(conversations, "conversations"));
        // The limit is checked on the copy, so 101 conversations throws even though each
        // conversation is valid on its own.
        if (conversations.size() > 100) throw new IllegalArgumentException("too many conversations");
    }

    /**
     * A cachedAt up to 60 seconds after now still counts, but one exactly 30 days before now fails
     * the strict isAfter and is rejected.
     */
    public boolean belongsTo(UUID currentUserId, Instant now) {
        return userId.equals(currentUserId)
                && !cachedAt.isAfter(now.plusSeconds(60))
                && cachedAt.isAfter(now.minus(MAX_AGE));
    }

    public record Conversation(WorkspaceDtos.DirectConversation conversation,
                               List<WorkspaceDtos.DirectMessage> messages, String draft) {
        public Conversation {
            // The stored conversation is the readOnly copy, so the cached snapshot always reports
            // eligibleToSend as false whatever the source said.
            conversation = readOnly(Objects.requireNonNull(conversation, "conversation"));
            messages = List.copyOf(Objects.requireNonNull(messages, "messages"));
            if (messages.size() > 100) throw new IllegalArgumentException("too many direct messages");
            for (WorkspaceDtos.DirectMessage message : messages) {
                // This compares against the readOnly copy, whose id equals the source's, so every
                // message must carry that id.
                if (!conversation.id().equals(message.conversationId())) {
                    throw new IllegalArgumentException("direct message belongs to another conversation");
                }
            }
            // Null becomes an empty draft before the 10,000-character check, so the limit never
            // sees null.
            if (draft == null) draft = "";
            if (draft.length() > 10_000) throw new IllegalArgumentException("direct draft is too long");
        }

        /** Copies the conversation with eligibleToSend forced to false for the cache. */
        private static WorkspaceDtos.DirectConversation readOnly(WorkspaceDtos.DirectConversation source) {
            return new WorkspaceDtos.DirectConversation(source.id(), source.other(), source.muted(),
                    source.blocked(), false, source.unreadCount(), source.lastReadMessageId(),
                    source.otherLastReadMessageId(), source.lastMessage(), source.version(),
                    source.createdAt(), source.updatedAt());
        }
    }
}
