// Stand-in for the MinoNor server's world and studio: campaign workspace resources (notes, maps,
// sheets, templates, items, shops, audio cues...), shared audio cue playback, and media uploads.
package com.minonor.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.RealtimeMessages;
import com.minonor.protocol.WorkspaceDtos;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * <ul>
 * <li>{@code GET /api/v2/campaigns/{id}/resources?limit=&cursor=}: the resources the caller may see
 *     (audience as in chat; owners and GMs see everything), newest first.</li>
 * <li>{@code POST .../resources} (Idempotency-Key): a {@code WorkspaceResourceCreate}; the body is
 *     checked against its kind's record ({@code MapBody}, {@code AudioCueBody},
 *     {@code CharacterSheetBody}, {@code SchemaTemplateBody}; other kinds take any JSON object), and
 *     an {@code uploadId} in it must name a ready upload of this campaign of a fitting type.
 *     Players create notes, handouts and character sheets; owners and GMs any kind; spectators
 *     nothing.</li>
 * <li>{@code PATCH .../resources/{rid}} (If-Match required, 412 {@code version_conflict} when
 *     stale): title, body and audience; the owner of a resource or the campaign's owners and GMs.</li>
 * <li>{@code POST .../audio-cues/{rid}/playback} (Idempotency-Key and If-Match): owners and GMs
 *     play, pause or stop a cue; the cue's body gets the shared {@code AudioPlaybackState}.</li>
 * <li>{@code POST .../uploads} (Idempotency-Key) opens an upload for an announced name, type, size
 *     and SHA-256; {@code PUT .../uploads/{uid}/content} takes the bytes once and checks them: a
 *     different size, digest or detected type (magic bytes) rejects the upload, otherwise it is
 *     ready (deduplicated against an earlier ready upload with the same digest);
 *     {@code GET .../uploads/{uid}/content} serves a ready upload's bytes with its type, 406 when
 *     the Accept header does not admit it.</li>
 * </ul>
 * Each change is announced to the campaign's other realtime connections that may see the resource.
 */
public final class WorldArea implements Area {
    static final long MAX_UPLOAD_BYTES = 104_857_600L;
    private static final int MAX_BODY_BYTES = 1_048_576;
    private static final Duration UPLOAD_LIFETIME = Duration.ofHours(1);
    private static final Set<WorkspaceDtos.ResourceKind> PLAYER_KINDS = Set.of(WorkspaceDtos.ResourceKind.NOTE,
            WorkspaceDtos.ResourceKind.HANDOUT, WorkspaceDtos.ResourceKind.CHARACTER_SHEET);

    private final StandInServer server;
    private final Idempotency idempotency = new Idempotency();
    /** Guarded by the state lock. */
    private final Map<UUID, WorkspaceDtos.WorkspaceResource> resources = new LinkedHashMap<>();
    private final Map<UUID, UploadRecord> uploads = new LinkedHashMap<>();

    WorldArea(StandInServer server) {
        this.server = server;
    }

    private static final class UploadRecord {
        WorkspaceDtos.UploadSession session;
        final UUID uploaderUserId;
        byte[] content;

        UploadRecord(WorkspaceDtos.UploadSession session, UUID uploaderUserId) {
            this.session = session;
            this.uploaderUserId = uploaderUserId;
        }
    }

    @Override
    public void register(Routes routes) {
        String c = "/api/v2/campaigns/{campaignId}";
        routes.get(Routes.API, c + "/resources", this::list);
        routes.post(Routes.API, c + "/resources", this::create);
        routes.patch(Routes.API, c + "/resources/{resourceId}", this::patch);
        routes.post(Routes.API, c + "/audio-cues/{resourceId}/playback", this::playback);
        routes.post(Routes.API, c + "/uploads", this::initiateUpload);
        routes.put(Routes.API, c + "/uploads/{uploadId}/content", this::transferUpload);
        routes.get(Routes.API, c + "/uploads/{uploadId}/content", this::downloadUpload);
    }

    // ---------------------------------------------------------------- resources

    private MockResponse list(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange);
        List<WorkspaceDtos.WorkspaceResource> visible = new ArrayList<>();
        for (WorkspaceDtos.WorkspaceResource resource : resources.values()) {
            if (resource.campaignId().equals(access.campaign().id) && resource.deletedAt() == null
                    && canSee(resource, access.member())) {
                visible.add(resource);
            }
        }
        visible.sort(Comparator.comparing(WorkspaceDtos.WorkspaceResource::createdAt).reversed());
        ApiDtos.Page<WorkspaceDtos.WorkspaceResource> page = CampaignArea.page(exchange, visible);
        return exchange.ok(new WorkspaceDtos.WorkspaceResourceList(page.items(), page.nextCursor()));
    }

    private MockResponse create(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange).requireActive();
        Idempotency.requireKey(exchange);
        MockResponse replayed = idempotency.replay(exchange, "resource " + access.campaign().id);
        if (replayed != null) return replayed;
        WorkspaceDtos.WorkspaceResourceCreate create = exchange.body(WorkspaceDtos.WorkspaceResourceCreate.class);
        requireCreator(access, create.kind());
        LiveArea.checkAudience(exchange.state(), access, create.audience());
        Map<String, Object> body = checkedBody(access.campaign().id, create.kind(), create.body());
        Instant now = exchange.state().now();
        WorkspaceDtos.WorkspaceResource resource = new WorkspaceDtos.WorkspaceResource(exchange.state().newId(),
                access.campaign().id, access.member().id, create.kind(), create.title(), body, create.audience(), 1,
                null, now, now);
        resources.put(resource.id(), resource);
        announce(resource, List.of("created"), access.user().id);
        return idempotency.remember(exchange, "resource " + access.campaign().id, 201, resource);
    }

    private MockResponse patch(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange).requireActive();
        WorkspaceDtos.WorkspaceResource current = visibleResource(access, exchange.uuidParam("resourceId"));
        if (!access.member().manager() && !current.ownerMemberId().equals(access.member().id)) {
            throw ApiError.forbidden("Only this resource's owner and the campaign's owners and GMs can change it.");
        }
        exchange.requireVersion(current.version());
        WorkspaceDtos.WorkspaceResourcePatch patch = exchange.body(WorkspaceDtos.WorkspaceResourcePatch.class);
        List<String> changed = new ArrayList<>();
        String title = current.title();
        Map<String, Object> body = current.body();
        WorkspaceDtos.Audience audience = current.audience();
        if (patch.title() != null && !patch.title().equals(title)) {
            title = patch.title();
            changed.add("title");
        }
        if (patch.body() != null) {
            body = checkedBody(access.campaign().id, current.kind(), patch.body());
            if (current.kind() == WorkspaceDtos.ResourceKind.AUDIO_CUE) body = keepPlayback(current, body);
            changed.add("body");
        }
        if (patch.audience() != null && !patch.audience().equals(audience)) {
            if (!access.member().manager()) throw ApiError.forbidden("Only the campaign's owners and GMs change audiences.");
            LiveArea.checkAudience(exchange.state(), access, patch.audience());
            audience = patch.audience();
            changed.add("audience");
        }
        WorkspaceDtos.WorkspaceResource updated = replace(current, title, body, audience);
        announce(updated, changed.isEmpty() ? List.of("version") : changed, access.user().id);
        return exchange.ok(updated);
    }

    private MockResponse playback(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange).requireActive();
        Idempotency.requireKey(exchange);
        String scope = "playback " + exchange.param("resourceId");
        MockResponse replayed = idempotency.replay(exchange, scope);
        if (replayed != null) return replayed;
        WorkspaceDtos.WorkspaceResource cue = visibleResource(access, exchange.uuidParam("resourceId"));
        if (cue.kind() != WorkspaceDtos.ResourceKind.AUDIO_CUE) throw ApiError.notFound("This resource is not an audio cue.");
        if (!access.member().manager()) throw ApiError.forbidden("Only the campaign's owners and GMs control shared audio.");
        exchange.requireVersion(cue.version());
        WorkspaceDtos.AudioPlaybackCommand command = exchange.body(WorkspaceDtos.AudioPlaybackCommand.class);
        WorkspaceDtos.AudioCueBody body = convert(cue.body(), WorkspaceDtos.AudioCueBody.class, "audio cue");
        WorkspaceDtos.AudioCueBody next = new WorkspaceDtos.AudioCueBody(body.uploadId(), body.volume(), body.loop(),
                new WorkspaceDtos.AudioPlaybackState(command.action(), command.positionMs(), cue.id(),
                        exchange.state().now(), access.member().id),
                body.systemData());
        WorkspaceDtos.WorkspaceResource updated = replace(cue, cue.title(), asMap(next), cue.audience());
        announce(updated, List.of("playback"), access.user().id);
        return idempotency.remember(exchange, scope, 200, updated);
    }

    // ---------------------------------------------------------------- uploads

    private MockResponse initiateUpload(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange).requireActive();
        if (access.member().role == ApiDtos.MemberRoleDto.SPECTATOR) throw ApiError.forbidden("Spectators cannot upload.");
        Idempotency.requireKey(exchange);
        String scope = "upload " + access.campaign().id;
        MockResponse replayed = idempotency.replay(exchange, scope);
        if (replayed != null) return replayed;
        WorkspaceDtos.UploadInitiate initiate = exchange.body(WorkspaceDtos.UploadInitiate.class);
        LiveArea.checkAudience(exchange.state(), access, initiate.audience());
        WorkspaceDtos.UploadSession session = new WorkspaceDtos.UploadSession(exchange.state().newId(),
                access.campaign().id, initiate.filename(), initiate.declaredContentType(), null, initiate.size(), 0,
                initiate.sha256(), null, null, WorkspaceDtos.UploadStatus.INITIATED, null, initiate.audience(),
                exchange.state().now().plus(UPLOAD_LIFETIME), null);
        uploads.put(session.id(), new UploadRecord(session, access.user().id));
        return idempotency.remember(exchange, scope, 201, session);
    }

    private MockResponse transferUpload(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange).requireActive();
        UploadRecord record = uploads.get(exchange.uuidParam("uploadId"));
        if (record == null || !record.session.campaignId().equals(access.campaign().id)
                || !record.uploaderUserId.equals(access.user().id)) {
            throw ApiError.notFound("This upload does not exist.");
        }
        WorkspaceDtos.UploadSession session = record.session;
        if (session.status() != WorkspaceDtos.UploadStatus.INITIATED) {
            throw ApiError.conflict("upload_not_pending", "This upload already received its content.");
        }
        Instant now = exchange.state().now();
        if (now.isAfter(session.expiresAt())) throw new ApiError(410, "upload_expired", "This upload expired. Start again.");
        long announced = exchange.request().getBodySize();
        if (announced > MAX_UPLOAD_BYTES) throw new ApiError(413, "upload_too_large", "Uploads hold at most 100 MiB.");
        byte[] bytes = exchange.rawBody();
        String digest = sha256(bytes);
        String detected = detectType(bytes);
        WorkspaceDtos.UploadRejectionCode rejection = null;
        if (bytes.length != session.declaredSize()) {
            rejection = WorkspaceDtos.UploadRejectionCode.UPLOAD_SIZE_MISMATCH;
        } else if (!digest.equals(session.expectedSha256())) {
            rejection = WorkspaceDtos.UploadRejectionCode.DIGEST_MISMATCH;
        } else if (!sameType(session.declaredContentType().wireValue(), detected)) {
            rejection = WorkspaceDtos.UploadRejectionCode.CONTENT_TYPE_MISMATCH;
        }
        UUID duplicateOf = null;
        if (rejection == null) {
            for (UploadRecord other : uploads.values()) {
                if (other != record && other.session.status() == WorkspaceDtos.UploadStatus.READY
                        && other.session.campaignId().equals(session.campaignId())
                        && other.session.observedSha256().equals(digest)) {
                    duplicateOf = other.session.deduplicatedFromId() == null ? other.session.id()
                            : other.session.deduplicatedFromId();
                    break;
                }
            }
            record.content = bytes;
        }
        record.session = new WorkspaceDtos.UploadSession(session.id(), session.campaignId(), session.filename(),
                session.declaredContentType(), detected, session.declaredSize(), Math.min(bytes.length, MAX_UPLOAD_BYTES),
                session.expectedSha256(), digest, duplicateOf,
                rejection == null ? WorkspaceDtos.UploadStatus.READY : WorkspaceDtos.UploadStatus.REJECTED,
                rejection, session.audience(), session.expiresAt(), rejection == null ? now : null);
        if (rejection == null) {
            server.area(CampaignRealtimeArea.class).invalidate(session.campaignId(), RealtimeMessages.ResourceType.UPLOAD,
                    session.id(), 1, List.of("status"), access.user().id);
        }
        return exchange.ok(record.session);
    }

    private MockResponse downloadUpload(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange);
        UploadRecord record = uploads.get(exchange.uuidParam("uploadId"));
        if (record == null || !record.session.campaignId().equals(access.campaign().id)
                || (!record.uploaderUserId.equals(access.user().id)
                && !LiveArea.audienceIncludes(record.session.audience(), access.member()))) {
            throw ApiError.notFound("This upload does not exist.");
        }
        if (record.session.status() != WorkspaceDtos.UploadStatus.READY || record.content == null) {
            throw ApiError.conflict("upload_not_ready", "This upload has no accepted content.");
        }
        String type = record.session.declaredContentType().wireValue();
        if (!accepts(exchange.header("Accept"), type)) {
            throw new ApiError(406, "not_acceptable", "This upload is " + type + ", which the request does not accept.");
        }
        return new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", type)
                .setHeader("Content-Disposition", "attachment; filename=\"" + record.session.filename().replace("\"", "") + "\"")
                .setHeader("X-Content-Type-Options", "nosniff")
                .setBody(new Buffer().write(record.content));
    }

    // ---------------------------------------------------------------- shared with other areas

    /** A live resource of the campaign, or 404. Call while holding the state lock. */
    WorkspaceDtos.WorkspaceResource requireResource(UUID campaignId, UUID resourceId, String what) {
        WorkspaceDtos.WorkspaceResource resource = resources.get(resourceId);
        if (resource == null || resource.deletedAt() != null || !resource.campaignId().equals(campaignId)) {
            throw ApiError.notFound("The " + what + " does not exist in this campaign.");
        }
        return resource;
    }

    /** Stores a new body for the resource as its next version and announces it. */
    WorkspaceDtos.WorkspaceResource replaceBody(WorkspaceDtos.WorkspaceResource resource, Object body, UUID actorUserId,
                                                String changedField) {
        WorkspaceDtos.WorkspaceResource updated = replace(resource, resource.title(), asMap(body), resource.audience());
        announce(updated, List.of(changedField), actorUserId);
        return updated;
    }

    <T> T convert(Map<String, Object> body, Class<T> type, String what) {
        try {
            return server.mapper().convertValue(body, type);
        } catch (IllegalArgumentException invalid) {
            Throwable reason = invalid;
            while (reason.getCause() != null) reason = reason.getCause();
            String message = reason.getMessage() == null ? "it does not match its kind" : reason.getMessage();
            int newline = message.indexOf('\n');
            if (newline > 0) message = message.substring(0, newline);
            throw new ApiError(400, "validation_failed", "The " + what + " body is not valid: " + message);
        }
    }

    // ---------------------------------------------------------------- test-facing calls

    /** Every live resource of the campaign, newest first, whatever its audience. */
    public List<WorkspaceDtos.WorkspaceResource> resources(UUID campaignId) {
        synchronized (server.state()) {
            List<WorkspaceDtos.WorkspaceResource> result = new ArrayList<>();
            for (WorkspaceDtos.WorkspaceResource resource : resources.values()) {
                if (resource.campaignId().equals(campaignId) && resource.deletedAt() == null) result.add(resource);
            }
            result.sort(Comparator.comparing(WorkspaceDtos.WorkspaceResource::createdAt).reversed());
            return result;
        }
    }

    /** Another client changes the resource's title (its version goes up, so the app's copy is stale). */
    public WorkspaceDtos.WorkspaceResource concurrentTitleEdit(UUID resourceId, String title) {
        synchronized (server.state()) {
            WorkspaceDtos.WorkspaceResource current = resources.get(resourceId);
            if (current == null) throw new IllegalArgumentException("no resource " + resourceId);
            WorkspaceDtos.WorkspaceResource updated = replace(current, title, current.body(), current.audience());
            announce(updated, List.of("title"), null);
            return updated;
        }
    }

    /** The upload's current session record. */
    public WorkspaceDtos.UploadSession upload(UUID uploadId) {
        synchronized (server.state()) {
            UploadRecord record = uploads.get(uploadId);
            if (record == null) throw new IllegalArgumentException("no upload " + uploadId);
            return record.session;
        }
    }

    /** The bytes a ready upload holds. */
    public byte[] uploadContent(UUID uploadId) {
        synchronized (server.state()) {
            UploadRecord record = uploads.get(uploadId);
            if (record == null || record.content == null) throw new IllegalArgumentException("no content for " + uploadId);
            return record.content.clone();
        }
    }

    // ---------------------------------------------------------------- helpers

    private WorkspaceDtos.WorkspaceResource visibleResource(CampaignArea.Access access, UUID resourceId) {
        WorkspaceDtos.WorkspaceResource resource = requireResource(access.campaign().id, resourceId, "resource");
        if (!canSee(resource, access.member())) throw ApiError.notFound("The resource does not exist in this campaign.");
        return resource;
    }

    private WorkspaceDtos.WorkspaceResource replace(WorkspaceDtos.WorkspaceResource current, String title,
                                                    Map<String, Object> body, WorkspaceDtos.Audience audience) {
        WorkspaceDtos.WorkspaceResource updated = new WorkspaceDtos.WorkspaceResource(current.id(), current.campaignId(),
                current.ownerMemberId(), current.kind(), title, body, audience, current.version() + 1,
                current.deletedAt(), current.createdAt(), server.state().now());
        resources.put(updated.id(), updated);
        return updated;
    }

    private void announce(WorkspaceDtos.WorkspaceResource resource, List<String> changed, UUID actorUserId) {
        server.area(CampaignRealtimeArea.class).invalidate(resource.campaignId(),
                RealtimeMessages.ResourceType.valueOf(resource.kind().name()), resource.id(), resource.version(),
                changed, actorUserId == null ? server.state().newId() : actorUserId, member -> canSee(resource, member));
    }

    private static boolean canSee(WorkspaceDtos.WorkspaceResource resource, StandInState.MemberRecord member) {
        return member.manager() || resource.ownerMemberId().equals(member.id)
                || LiveArea.audienceIncludes(resource.audience(), member);
    }

    private static void requireCreator(CampaignArea.Access access, WorkspaceDtos.ResourceKind kind) {
        if (access.member().manager()) return;
        if (access.member().role == ApiDtos.MemberRoleDto.SPECTATOR || !PLAYER_KINDS.contains(kind)) {
            throw ApiError.forbidden("Only the campaign's owners and GMs create this kind of resource.");
        }
    }

    /** Checks a body against its kind's record and its uploads; returns the body to store. */
    private Map<String, Object> checkedBody(UUID campaignId, WorkspaceDtos.ResourceKind kind, Map<String, Object> body) {
        try {
            if (server.mapper().writeValueAsBytes(body).length > MAX_BODY_BYTES) {
                throw new ApiError(413, "body_too_large", "A resource body holds at most 1 MiB of JSON.");
            }
        } catch (JsonProcessingException unwritable) {
            throw ApiError.badRequest("The resource body is not JSON.");
        }
        switch (kind) {
            case MAP -> {
                WorkspaceDtos.MapBody map = convert(body, WorkspaceDtos.MapBody.class, "map");
                if (map.uploadId() != null) requireReadyUpload(campaignId, map.uploadId(), "image/");
            }
            case AUDIO_CUE -> {
                WorkspaceDtos.AudioCueBody cue = convert(body, WorkspaceDtos.AudioCueBody.class, "audio cue");
                requireReadyUpload(campaignId, cue.uploadId(), "audio/");
            }
            case CHARACTER_SHEET -> {
                WorkspaceDtos.CharacterSheetBody sheet = convert(body, WorkspaceDtos.CharacterSheetBody.class, "character sheet");
                if (sheet.templateResourceId() != null) {
                    WorkspaceDtos.WorkspaceResource template = requireResource(campaignId, sheet.templateResourceId(), "template");
                    if (template.kind() != WorkspaceDtos.ResourceKind.SCHEMA_TEMPLATE) {
                        throw ApiError.badRequest("templateResourceId must name a schema template.");
                    }
                }
            }
            case SCHEMA_TEMPLATE -> convert(body, WorkspaceDtos.SchemaTemplateBody.class, "schema template");
            default -> {
                Object uploadId = body.get("uploadId");
                if (uploadId != null) {
                    UUID id;
                    try {
                        id = UUID.fromString(uploadId.toString());
                    } catch (IllegalArgumentException malformed) {
                        throw ApiError.badRequest("uploadId is not an id.");
                    }
                    requireReadyUpload(campaignId, id, "");
                }
            }
        }
        return body;
    }

    /** An audio cue keeps its shared playback when its body is edited without one. */
    private Map<String, Object> keepPlayback(WorkspaceDtos.WorkspaceResource current, Map<String, Object> body) {
        if (body.get("playback") != null || current.body().get("playback") == null) return body;
        Map<String, Object> merged = new LinkedHashMap<>(body);
        merged.put("playback", current.body().get("playback"));
        return merged;
    }

    private void requireReadyUpload(UUID campaignId, UUID uploadId, String typePrefix) {
        UploadRecord record = uploads.get(uploadId);
        if (record == null || !record.session.campaignId().equals(campaignId)
                || record.session.status() != WorkspaceDtos.UploadStatus.READY) {
            throw ApiError.badRequest("uploadId must name a ready upload of this campaign.");
        }
        if (!record.session.declaredContentType().wireValue().startsWith(typePrefix)) {
            throw ApiError.badRequest("The upload is " + record.session.declaredContentType().wireValue()
                    + ", which does not fit this resource.");
        }
    }

    private Map<String, Object> asMap(Object value) {
        return server.mapper().convertValue(value, new TypeReference<LinkedHashMap<String, Object>>() {});
    }

    private static boolean accepts(String accept, String type) {
        if (accept == null || accept.isBlank()) return true;
        for (String part : accept.split(",")) {
            String range = part.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (range.equals("*/*") || range.equals(type)
                    || (range.endsWith("/*") && type.startsWith(range.substring(0, range.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException("SHA-256 is unavailable", unavailable);
        }
    }

    /** The content type the bytes themselves show (magic numbers; UTF-8 text as text/plain). */
    static String detectType(byte[] bytes) {
        if (startsWith(bytes, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) return "image/png";
        if (startsWith(bytes, 0, 0xFF, 0xD8, 0xFF)) return "image/jpeg";
        if (startsWith(bytes, 0, 'R', 'I', 'F', 'F') && startsWith(bytes, 8, 'W', 'E', 'B', 'P')) return "image/webp";
        if (startsWith(bytes, 0, 'R', 'I', 'F', 'F') && startsWith(bytes, 8, 'W', 'A', 'V', 'E')) return "audio/wav";
        if (startsWith(bytes, 0, 'O', 'g', 'g', 'S')) return "audio/ogg";
        if (startsWith(bytes, 0, 'I', 'D', '3')
                || (bytes.length > 1 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xE0) == 0xE0)) return "audio/mpeg";
        if (startsWith(bytes, 0, '%', 'P', 'D', 'F', '-')) return "application/pdf";
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString();
            if (text.chars().noneMatch(c -> c == 0)) return "text/plain";
        } catch (CharacterCodingException binary) {
            // not text
        }
        return "application/octet-stream";
    }

    /** Declared and detected types agree; text has no magic number, so any text type fits UTF-8 text. */
    private static boolean sameType(String declared, String detected) {
        return declared.equals(detected) || (declared.startsWith("text/") && detected.equals("text/plain"));
    }

    private static boolean startsWith(byte[] bytes, int offset, int... expected) {
        if (bytes.length < offset + expected.length) return false;
        for (int i = 0; i < expected.length; i++) {
            if ((bytes[offset + i] & 0xFF) != expected[i]) return false;
        }
        return true;
    }
}
