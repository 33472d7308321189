// Stand-in for the MinoNor server's live play: campaign chat (items and slash commands), the story
// timeline of sessions and scenes the commands open and close, and formula evaluation.
package com.minonor.stubs;

import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.RealtimeMessages;
import com.minonor.protocol.WorkspaceDtos;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

/**
 * <ul>
 * <li>{@code GET /api/v2/campaigns/{id}/chat/items?channel_id=&limit=&cursor=}: the newest items of
 *     the campaign's channel the caller may see (audience: everyone; the DM team = owners and GMs;
 *     roles; members; personal = the author only), oldest first; {@code nextCursor} pages back.</li>
 * <li>{@code POST .../chat/items} (Idempotency-Key): a {@code ChatItemCreate} becomes a stored
 *     item; spectators cannot post, system items are the server's, replies and mentions must name
 *     this campaign's items and members (mentions also by {@code @handle} in the text notify the
 *     member).</li>
 * <li>{@code POST .../chat/commands} (Idempotency-Key): {@code /roll 2d6+1} (alias {@code /r})
 *     rolls with server dice, {@code /me}, {@code /ooc}, {@code /narrate}, {@code /note},
 *     {@code /whisper @handle text} (alias {@code /w}), and for owners and GMs
 *     {@code /session start <title>}, {@code /scene <title>} and {@code /session end}, which
 *     write the story timeline and notify the other members of a session start.</li>
 * <li>{@code GET .../story/timeline?limit=}: sessions newest first with their scenes.</li>
 * <li>{@code POST .../formulas/evaluate}: see {@link FormulaEvaluator}.</li>
 * </ul>
 * Every new item is announced to the campaign's other realtime connections that may see it as
 * {@code resource.invalidated} ({@code chat_item}; {@code session} for story changes).
 */
public final class LiveArea implements Area {
    private static final Pattern MENTION = Pattern.compile("(?<![A-Za-z0-9._-])@([a-z0-9._-]{3,32})");
    private static final Pattern DICE_TERM = Pattern.compile("([+-]?)\\s*(?:(\\d*)d(\\d+)|(\\d+))");
    private static final SecureRandom DICE = new SecureRandom();

    private final StandInServer server;
    private final Idempotency idempotency = new Idempotency();
    /** Guarded by the state lock. */
    private final List<WorkspaceDtos.ChatItem> items = new ArrayList<>();
    private final Map<UUID, SessionRecord> sessions = new LinkedHashMap<>();

    LiveArea(StandInServer server) {
        this.server = server;
    }

    private static final class SessionRecord {
        final UUID id;
        final UUID campaignId;
        final String title;
        final UUID startedByMemberId;
        final Instant startedAt;
        Instant endedAt;
        long version = 1;
        final List<WorkspaceDtos.SceneSummary> scenes = new ArrayList<>();

        SessionRecord(UUID id, UUID campaignId, String title, UUID startedByMemberId, Instant startedAt) {
            this.id = id;
            this.campaignId = campaignId;
            this.title = title;
            this.startedByMemberId = startedByMemberId;
            this.startedAt = startedAt;
        }

        WorkspaceDtos.SessionSummary summary() {
            return new WorkspaceDtos.SessionSummary(id, campaignId, title, startedByMemberId, startedAt, endedAt, version);
        }

        Optional<WorkspaceDtos.SceneSummary> openScene() {
            return scenes.stream().filter(scene -> scene.endedAt() == null).findFirst();
        }
    }

    @Override
    public void register(Routes routes) {
        String c = "/api/v2/campaigns/{campaignId}";
        routes.get(Routes.API, c + "/chat/items", this::listItems);
        routes.post(Routes.API, c + "/chat/items", this::postItem);
        routes.post(Routes.API, c + "/chat/commands", this::command);
        routes.get(Routes.API, c + "/story/timeline", this::timeline);
        routes.post(Routes.API, c + "/formulas/evaluate", this::evaluate);
    }

    // ---------------------------------------------------------------- chat

    private MockResponse listItems(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange);
        String channel = exchange.query("channel_id");
        if (channel == null) throw ApiError.badRequest("channel_id is required.");
        if (!channel.equals(access.campaign().channelId.toString())) {
            throw ApiError.notFound("This campaign has no channel " + channel + ".");
        }
        int limit = exchange.intQuery("limit", 50, 1, 100);
        List<WorkspaceDtos.ChatItem> visible = new ArrayList<>();
        for (WorkspaceDtos.ChatItem item : items) {
            if (item.campaignId().equals(access.campaign().id) && item.deletedAt() == null
                    && visibleTo(item, access.member())) {
                visible.add(item);
            }
        }
        // The cursor counts how many of the newest items the earlier pages already gave.
        int skip = 0;
        String cursor = exchange.query("cursor");
        if (cursor != null) {
            try {
                if (!cursor.startsWith("b")) throw new NumberFormatException();
                skip = Integer.parseInt(cursor.substring(1));
                if (skip < 0 || skip > visible.size()) throw new NumberFormatException();
            } catch (NumberFormatException bad) {
                throw ApiError.badRequest("The cursor is not valid.");
            }
        }
        int end = visible.size() - skip;
        int start = Math.max(0, end - limit);
        String next = start > 0 ? "b" + (skip + (end - start)) : null;
        return exchange.ok(new WorkspaceDtos.ChatItemList(new ArrayList<>(visible.subList(start, end)), next));
    }

    private MockResponse postItem(Exchange exchange) {
        CampaignArea.Access access = writer(exchange);
        MockResponse replayed = idempotency.replay(exchange, "chat");
        if (replayed != null) return replayed;
        WorkspaceDtos.ChatItemCreate create = exchange.body(WorkspaceDtos.ChatItemCreate.class);
        if (!create.channelId().equals(access.campaign().channelId)) {
            throw ApiError.notFound("This campaign has no channel " + create.channelId() + ".");
        }
        if (create.semanticKind() == WorkspaceDtos.SemanticKind.SYSTEM) {
            throw new ApiError(400, "validation_failed", "System items are written by the server.");
        }
        if (create.semanticKind() == WorkspaceDtos.SemanticKind.NARRATION && !access.member().manager()) {
            throw ApiError.forbidden("Only the campaign's owners and GMs narrate.");
        }
        checkAudience(exchange.state(), access, create.audience());
        if (create.replyToId() != null && items.stream().noneMatch(item -> item.id().equals(create.replyToId())
                && item.campaignId().equals(access.campaign().id) && visibleTo(item, access.member()))) {
            throw ApiError.notFound("The message replied to does not exist.");
        }
        List<UUID> mentions = mentions(exchange.state(), access, create.mentionMemberIds(), create.content());
        WorkspaceDtos.ChatItem item = store(exchange.state(), access, create.semanticKind(), create.content(),
                create.audience(), mentions, create.replyToId(), null, emptyProvenance());
        return idempotency.remember(exchange, "chat", 201, item);
    }

    private MockResponse command(Exchange exchange) {
        CampaignArea.Access access = writer(exchange);
        MockResponse replayed = idempotency.replay(exchange, "command");
        if (replayed != null) return replayed;
        WorkspaceDtos.ChatCommand command = exchange.body(WorkspaceDtos.ChatCommand.class);
        checkAudience(exchange.state(), access, command.audience());
        String text = command.command().substring(1).trim();
        int space = text.indexOf(' ');
        String name = (space < 0 ? text : text.substring(0, space)).toLowerCase(Locale.ROOT);
        String argument = space < 0 ? "" : text.substring(space + 1).trim();
        StandInState state = exchange.state();
        WorkspaceDtos.ChatItem item = switch (name) {
            case "roll", "r" -> roll(state, access, command.audience(), argument);
            case "me" -> said(state, access, command.audience(), WorkspaceDtos.SemanticKind.ACTION, "me", argument);
            case "ooc" -> said(state, access, command.audience(), WorkspaceDtos.SemanticKind.OOC, "ooc", argument);
            case "note" -> said(state, access, command.audience(), WorkspaceDtos.SemanticKind.NOTE, "note", argument);
            case "narrate", "desc" -> {
                if (!access.member().manager()) throw ApiError.forbidden("Only the campaign's owners and GMs narrate.");
                yield said(state, access, command.audience(), WorkspaceDtos.SemanticKind.NARRATION, "narrate", argument);
            }
            case "whisper", "w" -> whisper(state, access, argument);
            case "session" -> session(state, access, command.audience(), argument);
            case "scene" -> scene(state, access, command.audience(), argument);
            default -> throw new ApiError(400, "unknown_command", "/" + name + " is not a command. Try /roll, /me, /ooc, "
                    + "/narrate, /note, /whisper, /session start, /scene or /session end.");
        };
        return idempotency.remember(exchange, "command", 201, item);
    }

    private WorkspaceDtos.ChatItem said(StandInState state, CampaignArea.Access access, WorkspaceDtos.Audience audience,
                                        WorkspaceDtos.SemanticKind kind, String command, String text) {
        if (text.isEmpty()) throw ApiError.badRequest("/" + command + " needs some text.");
        List<UUID> mentions = mentions(state, access, List.of(), text);
        return store(state, access, kind, text, audience, mentions, null, command,
                provenance(command, null, null, null, null, access.campaign().id));
    }

    private WorkspaceDtos.ChatItem roll(StandInState state, CampaignArea.Access access, WorkspaceDtos.Audience audience,
                                        String expression) {
        String compact = expression.replace(" ", "").toLowerCase(Locale.ROOT);
        if (compact.isEmpty()) compact = "1d20";
        if (compact.length() > 100) throw ApiError.badRequest("A roll expression holds at most 100 characters.");
        Matcher matcher = DICE_TERM.matcher(compact);
        List<Integer> values = new ArrayList<>();
        int modifier = 0;
        long total = 0;
        int at = 0;
        boolean first = true;
        while (at < compact.length()) {
            if (!matcher.find(at) || matcher.start() != at || (!first && matcher.group(1).isEmpty())) {
                throw new ApiError(400, "invalid_roll", "\"" + expression + "\" is not a roll such as 2d6+1.");
            }
            int sign = "-".equals(matcher.group(1)) ? -1 : 1;
            if (matcher.group(3) != null) {
                int count = matcher.group(2).isEmpty() ? 1 : Integer.parseInt(matcher.group(2));
                int sides = Integer.parseInt(matcher.group(3));
                if (count < 1 || sides < 2 || sides > 1000 || values.size() + count > 100) {
                    throw new ApiError(400, "invalid_roll", "Roll 1 to 100 dice with 2 to 1000 sides.");
                }
                for (int i = 0; i < count; i++) {
                    int value = 1 + DICE.nextInt(sides);
                    values.add(value);
                    total += (long) sign * value;
                }
            } else {
                int constant = Integer.parseInt(matcher.group(4));
                if (constant > 1_000_000) throw new ApiError(400, "invalid_roll", "Modifiers stay within 1,000,000.");
                modifier += sign * constant;
                total += (long) sign * constant;
            }
            at = matcher.end();
            first = false;
        }
        if (values.isEmpty()) throw new ApiError(400, "invalid_roll", "A roll needs at least one die, such as 1d20.");
        String content = access.user().displayName + " rolled " + compact + ": " + values
                + (modifier == 0 ? "" : (modifier > 0 ? " + " : " - ") + Math.abs(modifier)) + " = " + total;
        return store(state, access, WorkspaceDtos.SemanticKind.ROLL, content, audience, List.of(), null, "roll",
                provenance("roll", compact, values, modifier, (int) total, access.campaign().id));
    }

    private WorkspaceDtos.ChatItem whisper(StandInState state, CampaignArea.Access access, String argument) {
        Matcher matcher = Pattern.compile("^@?([a-z0-9._-]{3,32})\\s+(.+)$", Pattern.DOTALL).matcher(argument);
        if (!matcher.matches()) throw ApiError.badRequest("Use /whisper @handle message.");
        StandInState.MemberRecord target = memberByHandle(state, access, matcher.group(1))
                .orElseThrow(() -> ApiError.notFound("@" + matcher.group(1) + " is not a member of this campaign."));
        WorkspaceDtos.Audience audience = new WorkspaceDtos.Audience(WorkspaceDtos.AudienceKind.MEMBERS, List.of(),
                List.of(target.id));
        return store(state, access, WorkspaceDtos.SemanticKind.WHISPER, matcher.group(2).trim(), audience,
                List.of(target.id), null, "whisper", provenance("whisper", null, null, null, null, access.campaign().id));
    }

    private WorkspaceDtos.ChatItem session(StandInState state, CampaignArea.Access access,
                                           WorkspaceDtos.Audience audience, String argument) {
        if (!access.member().manager()) throw ApiError.forbidden("Only the campaign's owners and GMs run sessions.");
        UUID campaignId = access.campaign().id;
        Optional<SessionRecord> active = activeSessionRecord(campaignId);
        String lower = argument.toLowerCase(Locale.ROOT);
        if (lower.equals("end")) {
            SessionRecord session = active.orElseThrow(() ->
                    ApiError.conflict("no_active_session", "No session is running."));
            Instant now = state.now();
            endOpenScene(session, now);
            session.endedAt = now;
            session.version++;
            server.area(CampaignRealtimeArea.class).invalidate(campaignId, RealtimeMessages.ResourceType.SESSION,
                    session.id, session.version, List.of("endedAt"), access.user().id);
            return store(state, access, WorkspaceDtos.SemanticKind.SYSTEM, "Session ended: " + session.title, audience,
                    List.of(), null, "session", sessionProvenance(session, null));
        }
        if (!lower.startsWith("start")) throw ApiError.badRequest("Use /session start <title> or /session end.");
        if (active.isPresent()) {
            throw ApiError.conflict("session_active", "\"" + active.get().title + "\" is still running. End it first.");
        }
        String title = argument.substring("start".length()).trim();
        if (title.isEmpty()) title = "Session " + (sessionsOf(campaignId).size() + 1);
        if (title.length() > 200) throw ApiError.badRequest("A session title holds at most 200 characters.");
        Instant now = state.now();
        SessionRecord session = new SessionRecord(state.newId(), campaignId, title, access.member().id, now);
        sessions.put(session.id, session);
        server.area(CampaignRealtimeArea.class).invalidate(campaignId, RealtimeMessages.ResourceType.SESSION,
                session.id, session.version, List.of("created"), access.user().id);
        for (StandInState.MemberRecord member : state.activeMembers(campaignId)) {
            if (member.id.equals(access.member().id)) continue;
            notify(member, WorkspaceDtos.NotificationKind.SESSION_START, session.id, now);
        }
        return store(state, access, WorkspaceDtos.SemanticKind.SYSTEM, "Session started: " + title, audience,
                List.of(), null, "session", sessionProvenance(session, null));
    }

    private WorkspaceDtos.ChatItem scene(StandInState state, CampaignArea.Access access,
                                         WorkspaceDtos.Audience audience, String title) {
        if (!access.member().manager()) throw ApiError.forbidden("Only the campaign's owners and GMs open scenes.");
        SessionRecord session = activeSessionRecord(access.campaign().id).orElseThrow(() ->
                ApiError.conflict("no_active_session", "Start a session with /session start before opening a scene."));
        if (title.isEmpty()) title = "Scene " + (session.scenes.size() + 1);
        if (title.length() > 200) throw ApiError.badRequest("A scene title holds at most 200 characters.");
        Instant now = state.now();
        endOpenScene(session, now);
        WorkspaceDtos.SceneSummary scene = new WorkspaceDtos.SceneSummary(state.newId(), session.campaignId, session.id,
                title, session.scenes.size(), now, null, 1);
        session.scenes.add(scene);
        session.version++;
        server.area(CampaignRealtimeArea.class).invalidate(session.campaignId, RealtimeMessages.ResourceType.SESSION,
                session.id, session.version, List.of("scenes"), access.user().id);
        return store(state, access, WorkspaceDtos.SemanticKind.SYSTEM, "Scene: " + title, audience, List.of(), null,
                "scene", sessionProvenance(session, scene.id()));
    }

    private static void endOpenScene(SessionRecord session, Instant now) {
        for (int i = 0; i < session.scenes.size(); i++) {
            WorkspaceDtos.SceneSummary scene = session.scenes.get(i);
            if (scene.endedAt() == null) {
                session.scenes.set(i, new WorkspaceDtos.SceneSummary(scene.id(), scene.campaignId(), scene.sessionId(),
                        scene.title(), scene.position(), scene.startedAt(), now, scene.version() + 1));
            }
        }
    }

    // ---------------------------------------------------------------- story and formulas

    private MockResponse timeline(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange);
        int limit = exchange.intQuery("limit", 50, 1, 100);
        List<WorkspaceDtos.StoryTimelineItem> timeline = new ArrayList<>();
        for (SessionRecord session : sessionsOf(access.campaign().id)) {
            if (timeline.size() == limit) break;
            timeline.add(new WorkspaceDtos.StoryTimelineItem(session.summary(), List.copyOf(session.scenes)));
        }
        return exchange.ok(new WorkspaceDtos.StoryTimeline(timeline));
    }

    private MockResponse evaluate(Exchange exchange) {
        CampaignArea.access(exchange);
        WorkspaceDtos.FormulaEvaluationRequest request = exchange.body(WorkspaceDtos.FormulaEvaluationRequest.class);
        if (request.formulas().isEmpty()) throw new ApiError(422, "invalid_formula", "Send at least one formula.");
        Map<String, Long> results = FormulaEvaluator.evaluate(request.values(), request.formulas());
        return exchange.ok(new WorkspaceDtos.FormulaEvaluationResponse(results));
    }

    // ---------------------------------------------------------------- shared with other areas

    /** The campaign's running session, if any (for the hub's {@code activeSession}). */
    public Optional<WorkspaceDtos.SessionSummary> activeSession(UUID campaignId) {
        synchronized (server.state()) {
            return activeSessionRecord(campaignId).map(SessionRecord::summary);
        }
    }

    // ---------------------------------------------------------------- test-facing calls ("the other side")

    /** The user posts an in-character message to the campaign's channel, as their own client would. */
    public WorkspaceDtos.ChatItem postAs(String handle, UUID campaignId, String content,
                                         WorkspaceDtos.AudienceKind audienceKind) {
        StandInState state = server.state();
        synchronized (state) {
            CampaignArea.Access access = CampaignArea.access(state, state.requireUser(handle), campaignId).requireActive();
            WorkspaceDtos.Audience audience = new WorkspaceDtos.Audience(audienceKind, List.of(), List.of());
            checkAudience(state, access, audience);
            return store(state, access, WorkspaceDtos.SemanticKind.IN_CHARACTER, content, audience,
                    mentions(state, access, List.of(), content), null, null, emptyProvenance());
        }
    }

    /** Every stored item of the campaign, oldest first, whatever its audience. */
    public List<WorkspaceDtos.ChatItem> items(UUID campaignId) {
        synchronized (server.state()) {
            return items.stream().filter(item -> item.campaignId().equals(campaignId)).toList();
        }
    }

    /** The campaign's sessions, newest first, with their scenes. */
    public List<WorkspaceDtos.StoryTimelineItem> timeline(UUID campaignId) {
        synchronized (server.state()) {
            return sessionsOf(campaignId).stream()
                    .map(session -> new WorkspaceDtos.StoryTimelineItem(session.summary(), List.copyOf(session.scenes)))
                    .toList();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static CampaignArea.Access writer(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange).requireActive();
        if (access.member().role == ApiDtos.MemberRoleDto.SPECTATOR) {
            throw ApiError.forbidden("Spectators cannot write to the campaign chat.");
        }
        Idempotency.requireKey(exchange);
        return access;
    }

    private WorkspaceDtos.ChatItem store(StandInState state, CampaignArea.Access access, WorkspaceDtos.SemanticKind kind,
                                         String content, WorkspaceDtos.Audience audience, List<UUID> mentions,
                                         UUID replyToId, String commandName, WorkspaceDtos.ChatProvenance provenance) {
        if (content.length() > 10_000) throw ApiError.badRequest("A message holds at most 10,000 characters.");
        Instant now = state.now();
        WorkspaceDtos.ChatItem item = new WorkspaceDtos.ChatItem(state.newId(), access.campaign().id,
                access.campaign().channelId, access.member().id, kind, content, audience, mentions, replyToId,
                commandName, provenance, false, 1, now, null, null);
        items.add(item);
        for (UUID mentioned : mentions) {
            StandInState.MemberRecord member = state.members.get(mentioned);
            if (member != null && member.active() && !member.id.equals(access.member().id) && visibleTo(item, member)) {
                notify(member, WorkspaceDtos.NotificationKind.MENTION, item.id(), now);
            }
        }
        server.area(CampaignRealtimeArea.class).invalidate(access.campaign().id, RealtimeMessages.ResourceType.CHAT_ITEM,
                item.id(), item.version(), List.of("created"), access.user().id, member -> visibleTo(item, member));
        return item;
    }

    private void notify(StandInState.MemberRecord member, WorkspaceDtos.NotificationKind kind, UUID navigationId,
                        Instant now) {
        StandInState state = server.state();
        server.account().addNotification(member.user.handle, new WorkspaceDtos.NotificationItem(state.newId(),
                member.campaignId, member.id, kind, navigationId, now, null));
    }

    /** Mentions sent as ids plus {@code @handle}s in the text, each an active member of the campaign. */
    private static List<UUID> mentions(StandInState state, CampaignArea.Access access, List<UUID> sent, String text) {
        List<UUID> result = new ArrayList<>();
        for (UUID id : sent) {
            StandInState.MemberRecord member = state.members.get(id);
            if (member == null || !member.active() || !member.campaignId.equals(access.campaign().id)) {
                throw ApiError.notFound("A mentioned member is not in this campaign.");
            }
            if (!result.contains(id)) result.add(id);
        }
        Matcher matcher = MENTION.matcher(text);
        while (matcher.find() && result.size() < 100) {
            memberByHandle(state, access, matcher.group(1)).ifPresent(member -> {
                if (!result.contains(member.id)) result.add(member.id);
            });
        }
        return result;
    }

    private static Optional<StandInState.MemberRecord> memberByHandle(StandInState state, CampaignArea.Access access,
                                                                      String handle) {
        return state.findUser(handle).flatMap(user -> state.activeMember(access.campaign().id, user.id));
    }

    static void checkAudience(StandInState state, CampaignArea.Access access, WorkspaceDtos.Audience audience) {
        if (audience.kind() == WorkspaceDtos.AudienceKind.ROLES) {
            for (String key : audience.roleKeys()) {
                if (CampaignArea.roleOf(key) == null) throw ApiError.badRequest("The role " + key + " does not exist here.");
            }
        }
        for (UUID id : audience.memberIds()) {
            StandInState.MemberRecord member = state.members.get(id);
            if (member == null || !member.active() || !member.campaignId.equals(access.campaign().id)) {
                throw ApiError.notFound("An audience member is not in this campaign.");
            }
        }
    }

    /** Whether the member may see an item with this audience (authors always see their own). */
    static boolean visibleTo(WorkspaceDtos.ChatItem item, StandInState.MemberRecord member) {
        return item.authorMemberId().equals(member.id) || audienceIncludes(item.audience(), member);
    }

    /** Whether an audience reaches the member: the DM team is the owners and GMs, who also see role audiences. */
    static boolean audienceIncludes(WorkspaceDtos.Audience audience, StandInState.MemberRecord member) {
        return switch (audience.kind()) {
            case EVERYONE -> true;
            case DM_TEAM -> member.manager();
            case ROLES -> member.manager() || audience.roleKeys().contains(CampaignArea.roleKey(member.role));
            case MEMBERS -> audience.memberIds().contains(member.id);
            case PERSONAL -> false;
        };
    }

    private Optional<SessionRecord> activeSessionRecord(UUID campaignId) {
        return sessions.values().stream()
                .filter(session -> session.campaignId.equals(campaignId) && session.endedAt == null).findFirst();
    }

    private List<SessionRecord> sessionsOf(UUID campaignId) {
        List<SessionRecord> result = new ArrayList<>();
        for (SessionRecord session : sessions.values()) if (session.campaignId.equals(campaignId)) result.add(session);
        result.sort(Comparator.comparing((SessionRecord session) -> session.startedAt).reversed());
        return result;
    }

    private static WorkspaceDtos.ChatProvenance emptyProvenance() {
        return new WorkspaceDtos.ChatProvenance(null, null, null, null, null, null, null, null);
    }

    private WorkspaceDtos.ChatProvenance provenance(String command, String expression, List<Integer> values,
                                                    Integer modifier, Integer total, UUID campaignId) {
        Optional<SessionRecord> session = activeSessionRecord(campaignId);
        UUID sceneId = session.flatMap(SessionRecord::openScene).map(WorkspaceDtos.SceneSummary::id).orElse(null);
        return new WorkspaceDtos.ChatProvenance(command, "server", expression, values, modifier, total,
                session.map(record -> record.id).orElse(null), sceneId);
    }

    private static WorkspaceDtos.ChatProvenance sessionProvenance(SessionRecord session, UUID sceneId) {
        return new WorkspaceDtos.ChatProvenance("session", "server", null, null, null, null, session.id, sceneId);
    }
}
