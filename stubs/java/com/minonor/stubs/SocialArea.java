// Stand-in for the MinoNor server's social side: friends and friend requests (changed through the
// browser re-authorization hand-off), direct conversations, messages, attachments, reports and
// the social WebSocket /api/v1/me/realtime.
package com.minonor.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.minonor.protocol.AuthDtos;
import com.minonor.protocol.RealtimeMessages;
import com.minonor.protocol.WorkspaceDtos;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * The social calls of {@code MinoNorApi} (v2) and {@code SocialRealtimeClient}:
 * <ul>
 * <li>{@code GET /me/social} (friends, incoming and outgoing requests) and {@code GET
 *     /me/social/inbox} (people with relationship, presence and block state, requests, campaign
 *     invitations, unread and pending counts);</li>
 * <li>{@code POST /me/social/reauthorize} opens a browser hand-off through {@link AuthArea} (the
 *     same approval as sign-in; the poll answers a token pair). When the signed-in user approves
 *     it, the friendship change it names (send, accept, decline, cancel, remove) happens;</li>
 * <li>{@code /me/direct-conversations} (list with cursor, create), messages (list
 *     newest page first with a cursor to older pages, create with an Idempotency-Key, PATCH and
 *     DELETE with If-Match), {@code .../reaction}, {@code .../read}, {@code .../mute},
 *     {@code PUT /me/direct-contacts/block}, attachments (initiate, content upload checked
 *     against the announced size, SHA-256 and type, content download), {@code .../reports}, and
 *     {@code /admin/direct-message-reports} (admin with recent MFA: list, decide with
 *     If-Match);</li>
 * <li>the WebSocket {@code /api/v1/me/realtime} (subprotocol {@code minonor.realtime.v1}): sends
 *     {@code social.ready}, answers heartbeats, relays typing, and sends the {@code direct.*}
 *     change events to the other party of each change.</li>
 * </ul>
 * People are friends or share an active campaign; a conversation with someone who is neither any
 * more is read-only history ({@code former}), and a block in either direction stops sending.
 * Tests act as the other user with the calls at the end ({@link #sendMessageAs},
 * {@link #acceptFriendRequestAs}, ...).
 */
public final class SocialArea implements Area {
    private static final long MAX_ATTACHMENT_BYTES = 25L * 1024 * 1024;
    private static final Duration TYPING_LIFETIME = Duration.ofSeconds(8);

    private final StandInServer server;

    // All below is guarded by the state lock (synchronized (server.state())).
    private final List<FriendRequest> requests = new ArrayList<>();
    private final Set<String> friendships = new LinkedHashSet<>();
    private final Set<String> blocks = new LinkedHashSet<>();
    private final Map<UUID, ConversationRecord> conversations = new LinkedHashMap<>();
    private final Map<UUID, MessageRecord> messages = new LinkedHashMap<>();
    private final Map<UUID, AttachmentRecord> attachments = new LinkedHashMap<>();
    private final Map<UUID, ReportRecord> reports = new LinkedHashMap<>();
    private final Idempotency idempotency = new Idempotency();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private long sequence;

    SocialArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void register(Routes routes) {
        String me = "/api/v2/me";
        String conversation = me + "/direct-conversations/{conversationId}";
        routes.get(Routes.API, me + "/social", exchange -> exchange.ok(snapshot(exchange.user())));
        routes.get(Routes.API, me + "/social/inbox", exchange -> exchange.ok(inbox(exchange.user())));
        routes.post(Routes.API, me + "/social/reauthorize", this::reauthorize);
        routes.get(Routes.API, me + "/direct-conversations", this::listConversations);
        routes.post(Routes.API, me + "/direct-conversations", this::createConversation);
        routes.get(Routes.API, conversation + "/messages", this::listMessages);
        routes.post(Routes.API, conversation + "/messages", this::createMessage);
        routes.patch(Routes.API, conversation + "/messages/{messageId}", this::editMessage);
        routes.delete(Routes.API, conversation + "/messages/{messageId}", this::deleteMessage);
        routes.put(Routes.API, conversation + "/messages/{messageId}/reaction", this::react);
        routes.put(Routes.API, conversation + "/read", this::markRead);
        routes.put(Routes.API, conversation + "/mute", this::mute);
        routes.put(Routes.API, me + "/direct-contacts/block", this::block);
        routes.post(Routes.API, conversation + "/attachments", this::initiateAttachment);
        routes.put(Routes.API, conversation + "/attachments/{attachmentId}/content", this::uploadAttachment);
        routes.get(Routes.API, conversation + "/attachments/{attachmentId}/content", this::downloadAttachment);
        routes.post(Routes.API, conversation + "/reports", this::report);
        routes.get(Routes.API, "/api/v2/admin/direct-message-reports", this::listReports);
        routes.patch(Routes.API, "/api/v2/admin/direct-message-reports/{reportId}", this::decideReport);
        routes.get(Routes.API, "/api/v1/me/realtime", this::realtime);
    }

    // ---------------------------------------------------------------- records

    private record FriendRequest(UUID from, UUID to, Instant at) {}

    private static final class ConversationRecord {
        final UUID id;
        final UUID first;
        final UUID second;
        final Instant createdAt;
        Instant updatedAt;
        long version = 1;
        final Map<UUID, Boolean> muted = new HashMap<>();
        final Map<UUID, UUID> lastRead = new HashMap<>();

        ConversationRecord(UUID id, UUID first, UUID second, Instant createdAt) {
            this.id = id;
            this.first = first;
            this.second = second;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
        }

        boolean has(UUID userId) {
            return first.equals(userId) || second.equals(userId);
        }

        UUID other(UUID userId) {
            return first.equals(userId) ? second : first;
        }
    }

    private static final class MessageRecord {
        final UUID id;
        final UUID conversationId;
        final UUID authorId;
        final long sequence;
        final UUID replyToId;
        final Instant createdAt;
        final List<UUID> attachmentIds = new ArrayList<>();
        final Map<WorkspaceDtos.DirectReactionKind, LinkedHashSet<UUID>> reactions =
                new EnumMap<>(WorkspaceDtos.DirectReactionKind.class);
        String content;
        long version = 1;
        Instant editedAt;
        Instant deletedAt;

        MessageRecord(UUID id, UUID conversationId, UUID authorId, long sequence, String content,
                      UUID replyToId, Instant createdAt) {
            this.id = id;
            this.conversationId = conversationId;
            this.authorId = authorId;
            this.sequence = sequence;
            this.content = content;
            this.replyToId = replyToId;
            this.createdAt = createdAt;
        }
    }

    private static final class AttachmentRecord {
        final UUID id;
        final UUID conversationId;
        final UUID uploaderId;
        final String filename;
        final WorkspaceDtos.UploadContentType declaredType;
        final long declaredSize;
        final String expectedSha256;
        UUID messageId;
        String detectedType;
        long receivedSize;
        String observedSha256;
        String status = "initiated";
        String rejectionCode;
        Instant readyAt;
        byte[] content;

        AttachmentRecord(UUID id, UUID conversationId, UUID uploaderId, String filename,
                         WorkspaceDtos.UploadContentType declaredType, long declaredSize, String expectedSha256) {
            this.id = id;
            this.conversationId = conversationId;
            this.uploaderId = uploaderId;
            this.filename = filename;
            this.declaredType = declaredType;
            this.declaredSize = declaredSize;
            this.expectedSha256 = expectedSha256;
        }

        WorkspaceDtos.DirectAttachment dto() {
            return new WorkspaceDtos.DirectAttachment(id, conversationId, messageId, filename, declaredType,
                    detectedType, declaredSize, receivedSize, expectedSha256, observedSha256, status,
                    rejectionCode, readyAt);
        }
    }

    private static final class ReportRecord {
        final UUID id;
        final UUID conversationId;
        final UUID reporterId;
        final UUID reportedId;
        final WorkspaceDtos.DirectReportCategory category;
        final String reason;
        final List<WorkspaceDtos.DirectReportEvidence> evidence;
        final Instant createdAt;
        WorkspaceDtos.DirectReportStatus status = WorkspaceDtos.DirectReportStatus.OPEN;
        long version = 1;
        String decisionReason;
        Instant updatedAt;
        Instant decidedAt;

        ReportRecord(UUID id, UUID conversationId, UUID reporterId, UUID reportedId,
                     WorkspaceDtos.DirectReportCategory category, String reason,
                     List<WorkspaceDtos.DirectReportEvidence> evidence, Instant createdAt) {
            this.id = id;
            this.conversationId = conversationId;
            this.reporterId = reporterId;
            this.reportedId = reportedId;
            this.category = category;
            this.reason = reason;
            this.evidence = evidence;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
        }

        WorkspaceDtos.DirectReport dto() {
            return new WorkspaceDtos.DirectReport(id, conversationId, reporterId, reportedId, category, reason,
                    status, version, evidence, decisionReason, createdAt, updatedAt, decidedAt);
        }
    }

    // ---------------------------------------------------------------- relationships

    private static String pair(UUID a, UUID b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private boolean friends(UUID a, UUID b) {
        return friendships.contains(pair(a, b));
    }

    private boolean blocked(UUID blocker, UUID target) {
        return blocks.contains(blocker + ">" + target);
    }

    private boolean blockedEither(UUID a, UUID b) {
        return blocked(a, b) || blocked(b, a);
    }

    private Optional<FriendRequest> request(UUID from, UUID to) {
        return requests.stream().filter(r -> r.from().equals(from) && r.to().equals(to)).findFirst();
    }

    private boolean campaignMates(UUID a, UUID b) {
        StandInState state = server.state();
        for (StandInState.CampaignRecord campaign : state.campaignsOf(a)) {
            if (state.activeMember(campaign.id, b).isPresent()) return true;
        }
        return false;
    }

    private WorkspaceDtos.DirectRelationship relationship(UUID me, UUID other) {
        boolean friend = friends(me, other);
        boolean mate = campaignMates(me, other);
        if (friend && mate) return WorkspaceDtos.DirectRelationship.FRIEND_AND_CAMPAIGN_MEMBER;
        if (friend) return WorkspaceDtos.DirectRelationship.FRIEND;
        if (mate) return WorkspaceDtos.DirectRelationship.CAMPAIGN_MEMBER;
        return WorkspaceDtos.DirectRelationship.FORMER;
    }

    private boolean online(UUID userId) {
        WorkspaceDtos.UiPreferences preferences = server.state().uiPreferences.get(userId);
        if (preferences != null && preferences.appearOffline()) return false;
        for (Socket socket : sockets) if (socket.userId.equals(userId) && socket.open) return true;
        return false;
    }

    private WorkspaceDtos.DirectPerson person(UUID viewer, UUID other) {
        StandInState.User user = server.state().users.get(other);
        return new WorkspaceDtos.DirectPerson(user.id, user.handle, user.displayName, null,
                relationship(viewer, other),
                online(other) ? WorkspaceDtos.DirectPresence.ONLINE : WorkspaceDtos.DirectPresence.OFFLINE,
                blocked(viewer, other));
    }

    private WorkspaceDtos.SocialPerson socialPerson(UUID userId) {
        StandInState.User user = server.state().users.get(userId);
        return new WorkspaceDtos.SocialPerson(user.handle, user.displayName, null);
    }

    private WorkspaceDtos.SocialSnapshot snapshot(StandInState.User user) {
        List<WorkspaceDtos.SocialPerson> friendList = new ArrayList<>();
        for (StandInState.User other : sortedUsers()) {
            if (!other.id.equals(user.id) && friends(user.id, other.id)) friendList.add(socialPerson(other.id));
        }
        return new WorkspaceDtos.SocialSnapshot(true, server.state().now(), false, friendList,
                incoming(user.id), outgoing(user.id));
    }

    private List<WorkspaceDtos.SocialPerson> incoming(UUID userId) {
        List<WorkspaceDtos.SocialPerson> list = new ArrayList<>();
        for (FriendRequest request : requests) if (request.to().equals(userId)) list.add(socialPerson(request.from()));
        return list;
    }

    private List<WorkspaceDtos.SocialPerson> outgoing(UUID userId) {
        List<WorkspaceDtos.SocialPerson> list = new ArrayList<>();
        for (FriendRequest request : requests) if (request.from().equals(userId)) list.add(socialPerson(request.to()));
        return list;
    }

    private List<StandInState.User> sortedUsers() {
        List<StandInState.User> users = new ArrayList<>(server.state().users.values());
        users.sort(Comparator.comparing((StandInState.User u) -> u.displayName.toLowerCase(Locale.ROOT)));
        return users;
    }

    private WorkspaceDtos.SocialInbox inbox(StandInState.User user) {
        StandInState state = server.state();
        List<WorkspaceDtos.DirectPerson> people = new ArrayList<>();
        for (StandInState.User other : sortedUsers()) {
            if (other.id.equals(user.id)) continue;
            if (relationship(user.id, other.id) != WorkspaceDtos.DirectRelationship.FORMER) {
                people.add(person(user.id, other.id));
            }
        }
        state.expireInvitations();
        List<WorkspaceDtos.CampaignInvitation> invitations = new ArrayList<>();
        for (StandInState.InvitationRecord invitation : state.invitations.values()) {
            if (invitation.target == user && "pending".equals(invitation.status)) {
                invitations.add(state.invitationDto(invitation));
            }
        }
        int unread = 0;
        for (ConversationRecord conversation : conversations.values()) {
            if (conversation.has(user.id) && !conversation.muted.getOrDefault(user.id, false)) {
                unread += unreadCount(conversation, user.id);
            }
        }
        List<WorkspaceDtos.SocialPerson> incoming = incoming(user.id);
        return new WorkspaceDtos.SocialInbox(true, state.now(), false, people, incoming, outgoing(user.id),
                invitations, unread, incoming.size() + invitations.size());
    }

    // ---------------------------------------------------------------- friendship changes

    private MockResponse reauthorize(Exchange exchange) {
        StandInState.User user = exchange.user();
        WorkspaceDtos.SocialReauthorization request = exchange.body(WorkspaceDtos.SocialReauthorization.class);
        ProductionAction action = ProductionAction.of(request.action());
        StandInState.User target = null;
        if (action != ProductionAction.REFRESH) {
            target = exchange.state().findUser(request.handle()).orElseThrow(() ->
                    ApiError.notFound("No Antimatter Zone account has the handle @" + request.handle() + "."));
            checkAction(user, action, target);
        }
        StandInState.User named = target;
        AuthDtos.AuthStartResponse started = server.auth().openHandoff(request.clientKind(), false, approver -> {
            // The change is made only when the signed-in user approves it in the browser.
            if (approver.id.equals(user.id) && named != null) {
                try {
                    checkAction(user, action, named);
                    applyAction(user, action, named);
                } catch (ApiError stale) {
                    // The state changed between the request and the approval: nothing to do.
                }
            }
        });
        return exchange.ok(started);
    }

    private enum ProductionAction {
        REFRESH, SEND_REQUEST, ACCEPT_REQUEST, DECLINE_REQUEST, CANCEL_REQUEST, REMOVE_FRIEND;

        static ProductionAction of(String wire) {
            return valueOf(wire.toUpperCase(Locale.ROOT));
        }
    }

    private void checkAction(StandInState.User user, ProductionAction action, StandInState.User target) {
        if (target.id.equals(user.id)) throw ApiError.badRequest("You cannot do that with your own handle.");
        switch (action) {
            case SEND_REQUEST -> {
                if (friends(user.id, target.id)) {
                    throw ApiError.conflict("already_friends", "You and @" + target.handle + " are already friends.");
                }
                if (blockedEither(user.id, target.id)) {
                    throw ApiError.forbidden("A block stops friend requests between you and @" + target.handle + ".");
                }
                if (request(user.id, target.id).isPresent()) {
                    throw ApiError.conflict("request_pending", "A friend request to @" + target.handle + " is already pending.");
                }
            }
            case ACCEPT_REQUEST, DECLINE_REQUEST -> {
                if (request(target.id, user.id).isEmpty()) {
                    throw ApiError.conflict("no_request", "@" + target.handle + " has not sent you a friend request.");
                }
            }
            case CANCEL_REQUEST -> {
                if (request(user.id, target.id).isEmpty()) {
                    throw ApiError.conflict("no_request", "You have no pending friend request to @" + target.handle + ".");
                }
            }
            case REMOVE_FRIEND -> {
                if (!friends(user.id, target.id)) {
                    throw ApiError.conflict("not_friends", "You and @" + target.handle + " are not friends.");
                }
            }
            case REFRESH -> { }
        }
    }

    private void applyAction(StandInState.User user, ProductionAction action, StandInState.User target) {
        Instant now = server.state().now();
        switch (action) {
            case SEND_REQUEST -> {
                Optional<FriendRequest> theirs = request(target.id, user.id);
                if (theirs.isPresent()) {
                    // Both asked: they are friends now.
                    requests.remove(theirs.get());
                    friendships.add(pair(user.id, target.id));
                } else {
                    requests.add(new FriendRequest(user.id, target.id, now));
                }
            }
            case ACCEPT_REQUEST -> {
                requests.remove(request(target.id, user.id).orElseThrow());
                friendships.add(pair(user.id, target.id));
            }
            case DECLINE_REQUEST -> requests.remove(request(target.id, user.id).orElseThrow());
            case CANCEL_REQUEST -> requests.remove(request(user.id, target.id).orElseThrow());
            case REMOVE_FRIEND -> friendships.remove(pair(user.id, target.id));
            case REFRESH -> { }
        }
        relationshipChanged(user.id, target.id);
    }

    private void relationshipChanged(UUID a, UUID b) {
        UUID conversationId = find(a, b).map(c -> c.id).orElse(null);
        send(List.of(a, b), new RealtimeMessages.DirectRelationshipChanged(conversationId, null,
                server.state().newId()));
    }

    private MockResponse block(Exchange exchange) {
        StandInState.User user = exchange.user();
        WorkspaceDtos.DirectBlockPut request = exchange.body(WorkspaceDtos.DirectBlockPut.class);
        StandInState.User target = exchange.state().users.get(request.targetUserId());
        if (target == null) throw ApiError.notFound("That person is not known.");
        if (target.id.equals(user.id)) throw ApiError.badRequest("You cannot block yourself.");
        String key = user.id + ">" + target.id;
        boolean changed = request.blocked() ? blocks.add(key) : blocks.remove(key);
        if (changed) {
            if (request.blocked()) {
                // A block withdraws pending friend requests in both directions.
                requests.removeIf(r -> r.from().equals(user.id) && r.to().equals(target.id)
                        || r.from().equals(target.id) && r.to().equals(user.id));
            }
            find(user.id, target.id).ifPresent(this::touch);
            relationshipChanged(user.id, target.id);
        }
        return exchange.noContent();
    }

    // ---------------------------------------------------------------- conversations

    private Optional<ConversationRecord> find(UUID a, UUID b) {
        for (ConversationRecord conversation : conversations.values()) {
            if (conversation.has(a) && conversation.has(b)) return Optional.of(conversation);
        }
        return Optional.empty();
    }

    private ConversationRecord conversationOf(Exchange exchange, StandInState.User user) {
        ConversationRecord conversation = conversations.get(exchange.uuidParam("conversationId"));
        if (conversation == null || !conversation.has(user.id)) {
            throw ApiError.notFound("This conversation is not available.");
        }
        return conversation;
    }

    private boolean eligible(ConversationRecord conversation, UUID viewer) {
        UUID other = conversation.other(viewer);
        return relationship(viewer, other) != WorkspaceDtos.DirectRelationship.FORMER
                && !blockedEither(viewer, other);
    }

    private void requireEligible(ConversationRecord conversation, UUID viewer) {
        UUID other = conversation.other(viewer);
        if (blockedEither(viewer, other)) {
            throw ApiError.forbidden("A block stops messages in this conversation.");
        }
        if (relationship(viewer, other) == WorkspaceDtos.DirectRelationship.FORMER) {
            throw ApiError.forbidden("You can only message friends and people in your campaigns.");
        }
    }

    private void touch(ConversationRecord conversation) {
        conversation.version++;
        conversation.updatedAt = server.state().now();
    }

    private List<MessageRecord> messagesOf(ConversationRecord conversation) {
        List<MessageRecord> list = new ArrayList<>();
        for (MessageRecord message : messages.values()) {
            if (message.conversationId.equals(conversation.id)) list.add(message);
        }
        list.sort(Comparator.comparingLong(m -> m.sequence));
        return list;
    }

    private int unreadCount(ConversationRecord conversation, UUID viewer) {
        UUID lastRead = conversation.lastRead.get(viewer);
        long after = lastRead == null || messages.get(lastRead) == null ? -1 : messages.get(lastRead).sequence;
        int count = 0;
        for (MessageRecord message : messagesOf(conversation)) {
            if (message.sequence > after && !message.authorId.equals(viewer) && message.deletedAt == null) count++;
        }
        return count;
    }

    private WorkspaceDtos.DirectConversation dto(ConversationRecord conversation, UUID viewer) {
        UUID other = conversation.other(viewer);
        List<MessageRecord> list = messagesOf(conversation);
        WorkspaceDtos.DirectMessage last = list.isEmpty() ? null : dto(list.get(list.size() - 1));
        return new WorkspaceDtos.DirectConversation(conversation.id, person(viewer, other),
                conversation.muted.getOrDefault(viewer, false), blocked(viewer, other),
                eligible(conversation, viewer), unreadCount(conversation, viewer),
                conversation.lastRead.get(viewer), conversation.lastRead.get(other), last,
                conversation.version, conversation.createdAt, conversation.updatedAt);
    }

    private MockResponse listConversations(Exchange exchange) {
        StandInState.User user = exchange.user();
        int limit = exchange.intQuery("limit", 50, 1, 100);
        int offset = offsetCursor(exchange.query("cursor"));
        List<ConversationRecord> mine = new ArrayList<>();
        for (ConversationRecord conversation : conversations.values()) {
            if (!conversation.has(user.id)) continue;
            mine.add(conversation);
        }
        mine.sort(Comparator.comparing((ConversationRecord c) -> c.updatedAt).reversed());
        List<WorkspaceDtos.DirectConversation> page = new ArrayList<>();
        for (int i = offset; i < mine.size() && page.size() < limit; i++) page.add(dto(mine.get(i), user.id));
        String next = offset + page.size() < mine.size() ? "c" + (offset + page.size()) : null;
        return exchange.ok(new WorkspaceDtos.DirectConversationList(page, next));
    }

    private MockResponse createConversation(Exchange exchange) {
        StandInState.User user = exchange.user();
        Idempotency.requireKey(exchange);
        WorkspaceDtos.DirectConversationCreate request = exchange.body(WorkspaceDtos.DirectConversationCreate.class);
        StandInState.User target = exchange.state().users.get(request.targetUserId());
        if (target == null) throw ApiError.notFound("That person is not known.");
        if (target.id.equals(user.id)) throw ApiError.badRequest("You cannot message yourself.");
        Optional<ConversationRecord> existing = find(user.id, target.id);
        if (existing.isPresent()) return exchange.ok(dto(existing.get(), user.id));
        ConversationRecord conversation = openConversation(user.id, target.id);
        return exchange.created(dto(conversation, user.id));
    }

    private ConversationRecord openConversation(UUID from, UUID to) {
        if (blockedEither(from, to)) throw ApiError.forbidden("A block stops messages between you.");
        if (relationship(from, to) == WorkspaceDtos.DirectRelationship.FORMER) {
            throw ApiError.forbidden("You can only message friends and people in your campaigns.");
        }
        StandInState state = server.state();
        ConversationRecord conversation = new ConversationRecord(state.newId(), from, to, state.now());
        conversations.put(conversation.id, conversation);
        return conversation;
    }

    private MockResponse mute(Exchange exchange) {
        StandInState.User user = exchange.user();
        ConversationRecord conversation = conversationOf(exchange, user);
        WorkspaceDtos.DirectMutePut request = exchange.body(WorkspaceDtos.DirectMutePut.class);
        if (conversation.muted.getOrDefault(user.id, false) != request.muted()) {
            conversation.muted.put(user.id, request.muted());
            touch(conversation);
        }
        return exchange.ok(dto(conversation, user.id));
    }

    private MockResponse markRead(Exchange exchange) {
        StandInState.User user = exchange.user();
        ConversationRecord conversation = conversationOf(exchange, user);
        WorkspaceDtos.DirectReadPut request = exchange.body(WorkspaceDtos.DirectReadPut.class);
        UUID messageId = request.messageId();
        if (messageId != null) {
            MessageRecord message = messages.get(messageId);
            if (message == null || !message.conversationId.equals(conversation.id)) {
                throw ApiError.notFound("That message is not in this conversation.");
            }
            UUID current = conversation.lastRead.get(user.id);
            // Read state only moves forward.
            if (current != null && messages.get(current) != null
                    && messages.get(current).sequence >= message.sequence) {
                return exchange.ok(dto(conversation, user.id));
            }
        }
        if (java.util.Objects.equals(conversation.lastRead.get(user.id), messageId)) {
            return exchange.ok(dto(conversation, user.id));
        }
        conversation.lastRead.put(user.id, messageId);
        touch(conversation);
        send(List.of(conversation.other(user.id)), new RealtimeMessages.DirectReadChanged(conversation.id,
                messageId, exchange.state().newId()));
        return exchange.ok(dto(conversation, user.id));
    }

    // ---------------------------------------------------------------- messages

    private WorkspaceDtos.DirectMessage dto(MessageRecord message) {
        List<WorkspaceDtos.DirectAttachment> files = new ArrayList<>();
        List<WorkspaceDtos.DirectReaction> reactionList = new ArrayList<>();
        if (message.deletedAt == null) {
            for (UUID id : message.attachmentIds) files.add(attachments.get(id).dto());
            message.reactions.forEach((kind, users) -> {
                if (!users.isEmpty()) reactionList.add(new WorkspaceDtos.DirectReaction(kind, List.copyOf(users)));
            });
        }
        return new WorkspaceDtos.DirectMessage(message.id, message.conversationId, message.authorId,
                message.deletedAt == null ? message.content : "", message.replyToId, files, reactionList,
                message.version, message.createdAt, message.editedAt, message.deletedAt);
    }

    private MessageRecord messageOf(Exchange exchange, ConversationRecord conversation) {
        MessageRecord message = messages.get(exchange.uuidParam("messageId"));
        if (message == null || !message.conversationId.equals(conversation.id)) {
            throw ApiError.notFound("That message is not in this conversation.");
        }
        return message;
    }

    private MockResponse listMessages(Exchange exchange) {
        StandInState.User user = exchange.user();
        ConversationRecord conversation = conversationOf(exchange, user);
        int limit = exchange.intQuery("limit", 50, 1, 100);
        String cursor = exchange.query("cursor");
        long before = Long.MAX_VALUE;
        if (cursor != null) {
            if (!cursor.matches("m[0-9]{1,18}")) throw ApiError.badRequest("The cursor is not valid.");
            before = Long.parseLong(cursor.substring(1));
        }
        List<MessageRecord> matching = new ArrayList<>();
        for (MessageRecord message : messagesOf(conversation)) {
            if (message.sequence >= before) continue;
            matching.add(message);
        }
        // The newest page comes first; each page is in time order and its cursor leads to older ones.
        int from = Math.max(0, matching.size() - limit);
        List<WorkspaceDtos.DirectMessage> page = new ArrayList<>();
        for (int i = from; i < matching.size(); i++) page.add(dto(matching.get(i)));
        String next = from > 0 ? "m" + matching.get(from).sequence : null;
        return exchange.ok(new WorkspaceDtos.DirectMessageList(page, next));
    }

    private MockResponse createMessage(Exchange exchange) {
        StandInState.User user = exchange.user();
        ConversationRecord conversation = conversationOf(exchange, user);
        Idempotency.requireKey(exchange);
        MockResponse replay = idempotency.replay(exchange, "direct-message " + conversation.id);
        if (replay != null) return replay;
        WorkspaceDtos.DirectMessageCreate request = exchange.body(WorkspaceDtos.DirectMessageCreate.class);
        requireEligible(conversation, user.id);
        if (request.replyToId() != null) {
            MessageRecord target = messages.get(request.replyToId());
            if (target == null || !target.conversationId.equals(conversation.id) || target.deletedAt != null) {
                throw new ApiError(422, "invalid_reply", "The message you reply to is not in this conversation.");
            }
        }
        for (UUID attachmentId : request.attachmentIds()) {
            AttachmentRecord attachment = attachments.get(attachmentId);
            if (attachment == null || !attachment.conversationId.equals(conversation.id)
                    || !attachment.uploaderId.equals(user.id)) {
                throw new ApiError(422, "invalid_attachment", "An attachment does not belong to this conversation.");
            }
            if (!"ready".equals(attachment.status) || attachment.messageId != null) {
                throw new ApiError(422, "invalid_attachment", attachment.filename + " is not ready to send.");
            }
        }
        MessageRecord message = postMessage(conversation, user.id, request.content(), request.replyToId(),
                request.attachmentIds());
        return idempotency.remember(exchange, "direct-message " + conversation.id, 201, dto(message));
    }

    private MessageRecord postMessage(ConversationRecord conversation, UUID authorId, String content,
                                      UUID replyToId, List<UUID> attachmentIds) {
        StandInState state = server.state();
        MessageRecord message = new MessageRecord(state.newId(), conversation.id, authorId, ++sequence,
                content, replyToId, state.now());
        for (UUID attachmentId : attachmentIds) {
            attachments.get(attachmentId).messageId = message.id;
            message.attachmentIds.add(attachmentId);
        }
        messages.put(message.id, message);
        // Writing a message reads the conversation up to it for its author.
        conversation.lastRead.put(authorId, message.id);
        touch(conversation);
        send(List.of(conversation.other(authorId)), new RealtimeMessages.DirectMessageCreated(conversation.id,
                message.id, state.newId()));
        return message;
    }

    private MockResponse editMessage(Exchange exchange) {
        StandInState.User user = exchange.user();
        ConversationRecord conversation = conversationOf(exchange, user);
        MessageRecord message = messageOf(exchange, conversation);
        if (!message.authorId.equals(user.id)) throw ApiError.forbidden("You can only edit your own messages.");
        if (message.deletedAt != null) throw ApiError.conflict("message_deleted", "This message was deleted.");
        exchange.requireVersion(message.version);
        WorkspaceDtos.DirectMessagePatch patch = exchange.body(WorkspaceDtos.DirectMessagePatch.class);
        requireEligible(conversation, user.id);
        message.content = patch.content();
        message.version++;
        message.editedAt = exchange.state().now();
        touch(conversation);
        send(List.of(conversation.other(user.id)), new RealtimeMessages.DirectMessageUpdated(conversation.id,
                message.id, exchange.state().newId()));
        return exchange.ok(dto(message));
    }

    private MockResponse deleteMessage(Exchange exchange) {
        StandInState.User user = exchange.user();
        ConversationRecord conversation = conversationOf(exchange, user);
        MessageRecord message = messageOf(exchange, conversation);
        if (!message.authorId.equals(user.id)) throw ApiError.forbidden("You can only delete your own messages.");
        if (message.deletedAt != null) return exchange.noContent();
        exchange.requireVersion(message.version);
        // The message becomes a tombstone: no content, attachments or reactions.
        message.content = "";
        message.deletedAt = exchange.state().now();
        message.version++;
        for (UUID attachmentId : message.attachmentIds) {
            AttachmentRecord attachment = attachments.get(attachmentId);
            attachment.content = null;
            attachment.status = "rejected";
            attachment.rejectionCode = "message_deleted";
        }
        message.reactions.clear();
        touch(conversation);
        send(List.of(conversation.other(user.id)), new RealtimeMessages.DirectMessageDeleted(conversation.id,
                message.id, exchange.state().newId()));
        return exchange.noContent();
    }

    private MockResponse react(Exchange exchange) {
        StandInState.User user = exchange.user();
        ConversationRecord conversation = conversationOf(exchange, user);
        MessageRecord message = messageOf(exchange, conversation);
        if (message.deletedAt != null) throw ApiError.conflict("message_deleted", "This message was deleted.");
        WorkspaceDtos.DirectReactionPut request = exchange.body(WorkspaceDtos.DirectReactionPut.class);
        if (blockedEither(user.id, conversation.other(user.id))) {
            throw ApiError.forbidden("A block stops reactions in this conversation.");
        }
        LinkedHashSet<UUID> users = message.reactions.computeIfAbsent(request.reaction(), k -> new LinkedHashSet<>());
        boolean changed = request.active() ? users.add(user.id) : users.remove(user.id);
        if (changed) {
            message.version++;
            touch(conversation);
            send(List.of(conversation.other(user.id)), new RealtimeMessages.DirectReactionChanged(
                    conversation.id, message.id, exchange.state().newId()));
        }
        return exchange.ok(dto(message));
    }

    // ---------------------------------------------------------------- attachments

    private MockResponse initiateAttachment(Exchange exchange) {
        StandInState.User user = exchange.user();
        ConversationRecord conversation = conversationOf(exchange, user);
        Idempotency.requireKey(exchange);
        MockResponse replay = idempotency.replay(exchange, "direct-attachment " + conversation.id);
        if (replay != null) return replay;
        WorkspaceDtos.DirectAttachmentInitiate request = exchange.body(WorkspaceDtos.DirectAttachmentInitiate.class);
        requireEligible(conversation, user.id);
        AttachmentRecord attachment = new AttachmentRecord(exchange.state().newId(), conversation.id, user.id,
                request.filename(), request.declaredContentType(), request.size(), request.sha256());
        attachments.put(attachment.id, attachment);
        return idempotency.remember(exchange, "direct-attachment " + conversation.id, 201, attachment.dto());
    }

    private AttachmentRecord attachmentOf(Exchange exchange, ConversationRecord conversation) {
        AttachmentRecord attachment = attachments.get(exchange.uuidParam("attachmentId"));
        if (attachment == null || !attachment.conversationId.equals(conversation.id)) {
            throw ApiError.notFound("That attachment is not in this conversation.");
        }
        return attachment;
    }

    private MockResponse uploadAttachment(Exchange exchange) {
        StandInState.User user = exchange.user();
        ConversationRecord conversation = conversationOf(exchange, user);
        AttachmentRecord attachment = attachmentOf(exchange, conversation);
        if (!attachment.uploaderId.equals(user.id)) throw ApiError.forbidden("Only the uploader sends its content.");
        if (!"initiated".equals(attachment.status)) {
            throw ApiError.conflict("attachment_not_pending", "This attachment's content was already received.");
        }
        byte[] bytes = exchange.rawBody();
        if (bytes.length > MAX_ATTACHMENT_BYTES) {
            throw new ApiError(413, "attachment_too_large", "Private attachments are at most 25 MiB.");
        }
        attachment.receivedSize = Math.min(bytes.length, attachment.declaredSize);
        attachment.observedSha256 = WorldArea.sha256(bytes);
        attachment.detectedType = WorldArea.detectType(bytes);
        if (bytes.length != attachment.declaredSize) {
            reject(attachment, "size_mismatch");
        } else if (!attachment.observedSha256.equals(attachment.expectedSha256)) {
            reject(attachment, "checksum_mismatch");
        } else if (!typeMatches(attachment.declaredType, attachment.detectedType)) {
            reject(attachment, "type_mismatch");
        } else {
            attachment.content = bytes;
            attachment.status = "ready";
            attachment.readyAt = exchange.state().now();
        }
        return exchange.ok(attachment.dto());
    }

    private static void reject(AttachmentRecord attachment, String code) {
        attachment.status = "rejected";
        attachment.rejectionCode = code;
        attachment.content = null;
    }

    private MockResponse downloadAttachment(Exchange exchange) {
        StandInState.User user = exchange.user();
        ConversationRecord conversation = conversationOf(exchange, user);
        AttachmentRecord attachment = attachmentOf(exchange, conversation);
        // Before it is sent only its uploader may read it back.
        if (attachment.messageId == null && !attachment.uploaderId.equals(user.id)) {
            throw ApiError.notFound("That attachment is not in this conversation.");
        }
        if (!"ready".equals(attachment.status) || attachment.content == null) {
            throw ApiError.conflict("attachment_unavailable", "This attachment is not available.");
        }
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", attachment.declaredType.wireValue())
                .setHeader("Content-Disposition", "attachment")
                .setHeader("X-Content-Type-Options", "nosniff")
                .setBody(new Buffer().write(attachment.content));
    }

    private static boolean typeMatches(WorkspaceDtos.UploadContentType declared, String detected) {
        return switch (declared) {
            case TEXT_PLAIN, TEXT_MARKDOWN -> "text/plain".equals(detected);
            default -> declared.wireValue().equals(detected);
        };
    }

    // ---------------------------------------------------------------- reports

    private MockResponse report(Exchange exchange) {
        StandInState.User user = exchange.user();
        ConversationRecord conversation = conversationOf(exchange, user);
        Idempotency.requireKey(exchange);
        MockResponse replay = idempotency.replay(exchange, "direct-report " + conversation.id);
        if (replay != null) return replay;
        WorkspaceDtos.DirectReportCreate request = exchange.body(WorkspaceDtos.DirectReportCreate.class);
        UUID reported = conversation.other(user.id);
        Instant now = exchange.state().now();
        List<WorkspaceDtos.DirectReportEvidence> evidence = new ArrayList<>();
        for (UUID messageId : request.messageIds()) {
            MessageRecord message = messages.get(messageId);
            if (message == null || !message.conversationId.equals(conversation.id)) {
                throw new ApiError(422, "invalid_evidence", "Evidence must be messages of this conversation.");
            }
            if (!message.authorId.equals(reported)) {
                throw new ApiError(422, "invalid_evidence", "Evidence must be messages the reported person wrote.");
            }
            List<WorkspaceDtos.DirectReportAttachmentEvidence> files = new ArrayList<>();
            for (UUID attachmentId : message.attachmentIds) {
                AttachmentRecord attachment = attachments.get(attachmentId);
                files.add(new WorkspaceDtos.DirectReportAttachmentEvidence(attachment.id, attachment.filename,
                        attachment.declaredType.wireValue(), attachment.receivedSize, attachment.observedSha256));
            }
            evidence.add(new WorkspaceDtos.DirectReportEvidence(message.id,
                    new WorkspaceDtos.DirectReportMessageEvidence(message.authorId,
                            message.deletedAt == null ? message.content : "", message.replyToId, message.version,
                            message.createdAt, message.editedAt, message.deletedAt, files), now));
        }
        ReportRecord record = new ReportRecord(exchange.state().newId(), conversation.id, user.id, reported,
                request.category(), request.reason(), evidence, now);
        reports.put(record.id, record);
        return idempotency.remember(exchange, "direct-report " + conversation.id, 201, record.dto());
    }

    private static StandInState.User requireModerator(Exchange exchange) {
        StandInState.User user = exchange.user();
        if (!user.admin) throw ApiError.forbidden("Only MinoNor moderators can review reports.");
        return exchange.userWithRecentMfa();
    }

    private MockResponse listReports(Exchange exchange) {
        requireModerator(exchange);
        int limit = exchange.intQuery("limit", 50, 1, 100);
        List<ReportRecord> all = new ArrayList<>(reports.values());
        all.sort(Comparator.comparing((ReportRecord r) -> r.createdAt).reversed());
        List<WorkspaceDtos.DirectReport> page = new ArrayList<>();
        for (ReportRecord record : all) {
            if (page.size() == limit) break;
            page.add(record.dto());
        }
        return exchange.ok(new WorkspaceDtos.DirectReportList(page, null));
    }

    private MockResponse decideReport(Exchange exchange) {
        requireModerator(exchange);
        ReportRecord record = reports.get(exchange.uuidParam("reportId"));
        if (record == null) throw ApiError.notFound("That report is not known.");
        exchange.requireVersion(record.version);
        WorkspaceDtos.DirectReportDecision decision = exchange.body(WorkspaceDtos.DirectReportDecision.class);
        Instant now = exchange.state().now();
        record.status = decision.status();
        record.decisionReason = decision.reason();
        record.version++;
        record.updatedAt = now;
        record.decidedAt = decision.status() == WorkspaceDtos.DirectReportStatus.REVIEWING ? null : now;
        return exchange.ok(record.dto());
    }

    // ---------------------------------------------------------------- realtime

    private MockResponse realtime(Exchange exchange) {
        StandInState.User user = exchange.user();
        String offered = exchange.header("Sec-WebSocket-Protocol");
        if (offered == null || !List.of(offered.split("\\s*,\\s*")).contains(CampaignRealtimeArea.SUBPROTOCOL)) {
            throw ApiError.badRequest("The realtime channel needs the " + CampaignRealtimeArea.SUBPROTOCOL + " subprotocol.");
        }
        Socket socket = new Socket(user.id, exchange.state().newId());
        return new MockResponse().setHeader("Sec-WebSocket-Protocol", CampaignRealtimeArea.SUBPROTOCOL).withWebSocketUpgrade(socket);
    }

    /** One open social channel of a user. */
    private final class Socket extends WebSocketListener {
        final UUID userId;
        final UUID connectionId;
        volatile WebSocket webSocket;
        volatile boolean open;

        Socket(UUID userId, UUID connectionId) {
            this.userId = userId;
            this.connectionId = connectionId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (server.state()) {
                this.webSocket = webSocket;
                open = true;
                sockets.add(this);
                write(this, new RealtimeMessages.SocialReady("1", connectionId, userId, 20, 60));
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            RealtimeMessages.ClientMessage message;
            try {
                message = server.mapper().readValue(text, RealtimeMessages.ClientMessage.class);
            } catch (Exception invalid) {
                webSocket.close(1002, "invalid realtime message");
                return;
            }
            synchronized (server.state()) {
                StandInState state = server.state();
                if (message instanceof RealtimeMessages.SessionHeartbeat heartbeat) {
                    write(this, new RealtimeMessages.SessionHeartbeatAck(heartbeat.messageId(), state.now()));
                } else if (message instanceof RealtimeMessages.DirectTyping typing) {
                    ConversationRecord conversation = conversations.get(typing.conversationId());
                    if (conversation != null && conversation.has(userId) && eligible(conversation, userId)) {
                        send(List.of(conversation.other(userId)), new RealtimeMessages.DirectTypingEvent(
                                conversation.id, userId, typing.active(), state.now().plus(TYPING_LIFETIME)));
                    }
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            gone();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            gone();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            gone();
        }

        private void gone() {
            open = false;
            sockets.remove(this);
        }
    }

    private void send(Collection<UUID> userIds, RealtimeMessages.ServerMessage message) {
        for (Socket socket : sockets) {
            if (socket.open && userIds.contains(socket.userId)) write(socket, message);
        }
    }

    private void write(Socket socket, RealtimeMessages.ServerMessage message) {
        WebSocket webSocket = socket.webSocket;
        if (webSocket == null) return;
        try {
            webSocket.send(server.mapper().writerFor(RealtimeMessages.ServerMessage.class).writeValueAsString(message));
        } catch (JsonProcessingException failure) {
            throw new IllegalStateException("realtime message could not be written", failure);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static int offsetCursor(String cursor) {
        if (cursor == null) return 0;
        if (!cursor.matches("c[0-9]{1,9}")) throw ApiError.badRequest("The cursor is not valid.");
        return Integer.parseInt(cursor.substring(1));
    }

    // ---------------------------------------------------------------- test-facing calls (the other side)

    /** {@code fromHandle} sends a friend request to {@code toHandle} (or befriends at once if one is waiting). */
    public void sendFriendRequestAs(String fromHandle, String toHandle) {
        synchronized (server.state()) {
            StandInState state = server.state();
            StandInState.User from = state.requireUser(fromHandle);
            StandInState.User to = state.requireUser(toHandle);
            checkAction(from, ProductionAction.SEND_REQUEST, to);
            applyAction(from, ProductionAction.SEND_REQUEST, to);
        }
    }

    /** {@code handle} accepts the friend request {@code fromHandle} sent. */
    public void acceptFriendRequestAs(String handle, String fromHandle) {
        actAs(handle, ProductionAction.ACCEPT_REQUEST, fromHandle);
    }

    /** {@code handle} declines the friend request {@code fromHandle} sent. */
    public void declineFriendRequestAs(String handle, String fromHandle) {
        actAs(handle, ProductionAction.DECLINE_REQUEST, fromHandle);
    }

    /** {@code handle} ends the friendship with {@code otherHandle}. */
    public void removeFriendAs(String handle, String otherHandle) {
        actAs(handle, ProductionAction.REMOVE_FRIEND, otherHandle);
    }

    private void actAs(String handle, ProductionAction action, String targetHandle) {
        synchronized (server.state()) {
            StandInState state = server.state();
            StandInState.User user = state.requireUser(handle);
            StandInState.User target = state.requireUser(targetHandle);
            checkAction(user, action, target);
            applyAction(user, action, target);
        }
    }

    public boolean areFriends(String a, String b) {
        synchronized (server.state()) {
            return friends(server.userId(a), server.userId(b));
        }
    }

    /** Handles that sent {@code handle} a friend request still pending. */
    public List<String> incomingRequests(String handle) {
        synchronized (server.state()) {
            return incoming(server.userId(handle)).stream().map(WorkspaceDtos.SocialPerson::handle).toList();
        }
    }

    /** Handles {@code handle} sent a friend request to, still pending. */
    public List<String> outgoingRequests(String handle) {
        synchronized (server.state()) {
            return outgoing(server.userId(handle)).stream().map(WorkspaceDtos.SocialPerson::handle).toList();
        }
    }

    /** {@code fromHandle} writes to {@code toHandle} (opening their conversation if needed); the message id. */
    public UUID sendMessageAs(String fromHandle, String toHandle, String content) {
        synchronized (server.state()) {
            UUID from = server.userId(fromHandle);
            UUID to = server.userId(toHandle);
            ConversationRecord conversation = find(from, to).orElseGet(() -> openConversation(from, to));
            requireEligible(conversation, from);
            return postMessage(conversation, from, new WorkspaceDtos.DirectMessageCreate(content, null, List.of())
                    .content(), null, List.of()).id;
        }
    }

    /** {@code handle} starts or stops typing in their conversation with {@code otherHandle}. */
    public void typingAs(String handle, String otherHandle, boolean active) {
        synchronized (server.state()) {
            UUID user = server.userId(handle);
            ConversationRecord conversation = find(user, server.userId(otherHandle)).orElseThrow();
            send(List.of(conversation.other(user)), new RealtimeMessages.DirectTypingEvent(conversation.id, user,
                    active, server.state().now().plus(TYPING_LIFETIME)));
        }
    }

    /** The conversation between the two as {@code viewerHandle} sees it. */
    public Optional<WorkspaceDtos.DirectConversation> conversation(String viewerHandle, String otherHandle) {
        synchronized (server.state()) {
            UUID viewer = server.userId(viewerHandle);
            return find(viewer, server.userId(otherHandle)).map(c -> dto(c, viewer));
        }
    }

    /** The messages between the two, oldest first (tombstones included). */
    public List<WorkspaceDtos.DirectMessage> messages(String handle, String otherHandle) {
        synchronized (server.state()) {
            Optional<ConversationRecord> conversation = find(server.userId(handle), server.userId(otherHandle));
            if (conversation.isEmpty()) return List.of();
            return messagesOf(conversation.get()).stream().map(this::dto).toList();
        }
    }

    /** The stored bytes of an attachment (null when none are kept). */
    public byte[] attachmentContent(UUID attachmentId) {
        synchronized (server.state()) {
            AttachmentRecord attachment = attachments.get(attachmentId);
            return attachment == null || attachment.content == null ? null : attachment.content.clone();
        }
    }

    /** Whether {@code blockerHandle} blocks {@code targetHandle}. */
    public boolean blocks(String blockerHandle, String targetHandle) {
        synchronized (server.state()) {
            return blocked(server.userId(blockerHandle), server.userId(targetHandle));
        }
    }

    /** Every direct-message report, oldest first. */
    public List<WorkspaceDtos.DirectReport> reports() {
        synchronized (server.state()) {
            return reports.values().stream().map(ReportRecord::dto).toList();
        }
    }

    /** Open social channels of the user. */
    public int openSockets(String handle) {
        synchronized (server.state()) {
            UUID user = server.userId(handle);
            return (int) sockets.stream().filter(s -> s.open && s.userId.equals(user)).count();
        }
    }
}
