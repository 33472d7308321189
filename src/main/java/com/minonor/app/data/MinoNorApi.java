/*
 * Implements the app's campaign, governance, authentication and workspace transport interfaces as
 * HTTP calls made with OkHttp, with Jackson mapping JSON request and response bodies. Each public
 * operation checks its arguments, builds a request and runs it on the configured executor, so the
 * result comes back as a CompletableFuture. Older endpoints resolve through profile.api with dto
 * and jsonRequest, where the bearer token is optional and If-Match is sent only for a positive
 * version. Workspace endpoints resolve through profile.apiV2 with dtoV2, dtoV2Versioned or
 * hand-built requests. Every JSON reply goes through execute, which turns a non-2xx status into a
 * TransportException. The auth flows take char[] secrets, zero the caller's arrays and turn token
 * pairs into an AuthSession.
 */
package com.minonor.app.data;

import android.net.Uri;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.CampaignGovernance;
import com.minonor.client.core.CampaignGovernanceTransport;
import com.minonor.client.core.DurableTransport;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ProductionAuthTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.TransportException;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.MemberRole;
import com.minonor.domain.User;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.AuthDtos;
import com.minonor.protocol.LifecycleDtos;
import com.minonor.protocol.WorkspaceDtos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

/**
 * The only state is the three final fields set in the constructor, so one instance can serve many
 * concurrent calls without any coordination in this class. The four implemented interfaces each
 * group a family of operations, and all of them share the same request helpers at the bottom of
 * the class.
 */
public final class MinoNorApi
        implements DurableTransport, ProductionAuthTransport, CampaignGovernanceTransport, WorkspaceTransport {
    /**
     * Content type for every serialized request body built from the mapper. OkHttp sends it as the
     * request Content-Type header. Empty bodies made from a zero-length byte array carry no media
     * type.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient client;
    private final ObjectMapper mapper;
    private final Executor executor;

    /**
     * Runs all blocking network work on the shared common ForkJoinPool. Use the package-private
     * constructor to supply a different executor, for example a direct executor so a test can
     * complete futures on its own thread.
     */
    public MinoNorApi(OkHttpClient client, ObjectMapper mapper) {
        this(client, mapper, ForkJoinPool.commonPool());
    }

    MinoNorApi(OkHttpClient client, ObjectMapper mapper, Executor executor) {
        // newBuilder derives a client that shares the original client's connection pool and
        // dispatcher but turns off automatic redirects. A 3xx reply therefore reaches execute as a
        // non-success status and fails with a TransportException rather than being followed.
        this.client = Objects.requireNonNull(client, "client").newBuilder()
                .followRedirects(false).followSslRedirects(false).build();
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    /**
     * Fetches every page of campaigns on a worker thread first, then maps the collected DTOs to
     * domain objects in a dependent stage. A failure on any page fails the whole future, and no
     * partial list is returned.
     */
    @Override public CompletableFuture<List<Campaign>> listCampaigns(
            ServerProfile profile, AuthSession session) {
        return async(() -> listAllPages(profile, "/campaigns", ApiDtos.CampaignDto.class, session))
                .thenApply(items -> map(items, ApiDtos.CampaignDto::toDomain));
    }

    @Override public CompletableFuture<Campaign> createCampaign(
            ServerProfile profile, AuthSession session, ApiDtos.CreateCampaignRequest request) {
        // A version of 0 makes jsonRequest omit If-Match, so creation is unconditional. The
        // request object is serialized as the JSON body.
        return dto(profile, "/campaigns", "POST", request, session, 0, ApiDtos.CampaignDto.class)
                .thenApply(ApiDtos.CampaignDto::toDomain);
    }

    @Override public CompletableFuture<Campaign> getCampaign(
            ServerProfile profile, AuthSession session, UUID campaignId) {
        return dto(profile, "/campaigns/" + campaignId, "GET", null, session, 0,
                ApiDtos.CampaignDto.class).thenApply(ApiDtos.CampaignDto::toDomain);
    }

    @Override public CompletableFuture<Campaign> updateCampaign(
            ServerProfile profile, AuthSession session, UUID campaignId,
            long expectedVersion, ApiDtos.PatchCampaignRequest request) {
        // expectedVersion is sent as If-Match only when it is above zero; for example 4 becomes
        // the entity tag "v4" in quotes. A value of 0 or below sends the patch without a
        // precondition.
        return dto(profile, "/campaigns/" + campaignId, "PATCH", request, session, expectedVersion,
                ApiDtos.CampaignDto.class).thenApply(ApiDtos.CampaignDto::toDomain);
    }

    @Override public CompletableFuture<List<CampaignMember>> listMembers(
            ServerProfile profile, AuthSession session, UUID campaignId) {
        // Same paging flow as listCampaigns, scoped to one campaign's members path. The campaignId
        // is placed in the path through its toString form.
        return async(() -> listAllPages(
                profile, "/campaigns/" + campaignId + "/members",
                ApiDtos.CampaignMemberDto.class, session))
                .thenApply(items -> map(items, ApiDtos.CampaignMemberDto::toDomain));
    }

    @Override public CompletableFuture<CampaignMember> addMember(
            ServerProfile profile, AuthSession session, UUID campaignId,
            ApiDtos.AddMemberRequest request) {
        return dto(
                profile, "/campaigns/" + campaignId + "/members", "POST", request, session, 0,
                ApiDtos.CampaignMemberDto.class)
                .thenApply(ApiDtos.CampaignMemberDto::toDomain);
    }

    @Override public CompletableFuture<CampaignMember> updateMember(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID memberId, long expectedVersion, ApiDtos.ChangeMemberRoleRequest request) {
        return dto(
                profile, "/campaigns/" + campaignId + "/members/" + memberId, "PATCH", request,
                session, expectedVersion, ApiDtos.CampaignMemberDto.class)
                .thenApply(ApiDtos.CampaignMemberDto::toDomain);
    }

    @Override public CompletableFuture<Void> removeMember(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID memberId, long expectedVersion) {
        var path = "/campaigns/" + campaignId + "/members/" + memberId;
        // DELETE with a null body: jsonBody returns null for DELETE, so no body is attached.
        // executeEmpty ignores any success payload, and the future completes with null.
        return async(() -> {
            executeEmpty(jsonRequest(profile, path, "DELETE", null, session, expectedVersion));
            return null;
        });
    }

    @Override public CompletableFuture<List<CampaignCharacter>> listCharacters(
            ServerProfile profile, AuthSession session, UUID campaignId) {
        return async(() -> listAllPages(
                profile, "/campaigns/" + campaignId + "/characters",
                ApiDtos.CharacterDto.class, session))
                .thenApply(items -> map(items, ApiDtos.CharacterDto::toDomain));
    }

    @Override public CompletableFuture<CampaignCharacter> createCharacter(
            ServerProfile profile, AuthSession session, UUID campaignId,
            ApiDtos.CreateCharacterRequest request) {
        return dto(
                profile, "/campaigns/" + campaignId + "/characters", "POST", request, session,
                0, ApiDtos.CharacterDto.class).thenApply(ApiDtos.CharacterDto::toDomain);
    }

    @Override public CompletableFuture<CampaignCharacter> getCharacter(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID characterId) {
        return dto(profile, "/campaigns/" + campaignId + "/characters/" + characterId, "GET",
                null, session, 0, ApiDtos.CharacterDto.class).thenApply(ApiDtos.CharacterDto::toDomain);
    }

    @Override public CompletableFuture<CampaignCharacter> updateCharacter(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID characterId, long expectedVersion, ApiDtos.PatchCharacterRequest request) {
        return dto(
                profile, "/campaigns/" + campaignId + "/characters/" + characterId, "PATCH",
                request, session, expectedVersion, ApiDtos.CharacterDto.class)
                .thenApply(ApiDtos.CharacterDto::toDomain);
    }

    @Override public CompletableFuture<Void> deleteCharacter(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID characterId, long expectedVersion) {
        // Mirrors removeMember for characters: the DELETE carries If-Match only when
        // expectedVersion is positive.
        var path = "/campaigns/" + campaignId + "/characters/" + characterId;
        return async(() -> {
            executeEmpty(jsonRequest(profile, path, "DELETE", null, session, expectedVersion));
            return null;
        });
    }

    @Override public CompletableFuture<ApiDtos.IceServersResponse> getIceServers(
            ServerProfile profile, AuthSession session, UUID campaignId) {
        // POST with no payload. jsonBody supplies an empty body because OkHttp rejects a POST
        // built without one.
        return dto(
                profile, "/campaigns/" + campaignId + "/realtime/ice-servers", "POST", null,
                session, 0, ApiDtos.IceServersResponse.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.SocialSnapshot> getSocialSnapshot(
            ServerProfile profile, AuthSession session) {
        // Version-2 endpoint with no idempotency key. dtoV2 dereferences the session, so a
        // non-null session is required.
        return dtoV2(profile, "/me/social", "GET", null, session, null,
                WorkspaceDtos.SocialSnapshot.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.SocialInbox> getSocialInbox(
            ServerProfile profile, AuthSession session) {
        return dtoV2(profile, "/me/social/inbox", "GET", null, session, null,
                WorkspaceDtos.SocialInbox.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.DirectConversationList> listDirectConversations(
            ServerProfile profile, AuthSession session, String search, String cursor, int limit) {
        // An out-of-range limit returns an already failed future instead of throwing, so callers
        // see it through the future like any network error.
        if (limit < 1 || limit > 100) return failed(new IllegalArgumentException("invalid direct limit"));
        // optionalQuery runs here on the caller's thread, so a blank or overlong search or cursor
        // throws IllegalArgumentException directly from this method rather than failing the
        // returned future. For example, limit 20 and search "ana" with no cursor give
        // "/me/direct-conversations?limit=20&search=ana".
        var path = "/me/direct-conversations?limit=" + limit
                + optionalQuery("search", search, 100)
                + optionalQuery("cursor", cursor, 500);
        return dtoV2(profile, path, "GET", null, session, null, WorkspaceDtos.DirectConversationList.class);
    }

    @Override
    public CompletableFuture<WorkspaceDtos.DirectConversation> createDirectConversation(
            ServerProfile profile, AuthSession session, String idempotencyKey,
            WorkspaceDtos.DirectConversationCreate request) {
        // Unlike the limit checks, this throws IllegalArgumentException synchronously when the key
        // fails the strict pattern, before any future exists.
        requireIdempotencyKey(idempotencyKey);
        return dtoV2(profile, "/me/direct-conversations", "POST", request, session,
                idempotencyKey, WorkspaceDtos.DirectConversation.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.DirectMessageList> listDirectMessages(
            ServerProfile profile, AuthSession session, UUID conversationId,
            String search, String cursor, int limit) {
        // Same limit range and query rules as listDirectConversations; only the
        // conversation-scoped path differs.
        if (limit < 1 || limit > 100) return failed(new IllegalArgumentException("invalid direct limit"));
        var path = "/me/direct-conversations/" + conversationId
                + "/messages?limit=" + limit
                + optionalQuery("search", search, 100)
                + optionalQuery("cursor", cursor, 500);
        return dtoV2(profile, path, "GET", null, session, null,
                WorkspaceDtos.DirectMessageList.class);
    }

    /**
     * Builds one optional query fragment. A null value yields an empty string so the parameter is
     * left out, while a value that is blank after trimming, or longer than maximum, is rejected.
     * The result starts with "&" because every caller has already opened the query with "?limit=".
     */
    private static String optionalQuery(String name, String value, int maximum) {
        if (value == null) return "";
        var trimmed = value.trim();
        // The length test runs on the trimmed text, so " abc " counts as three characters against
        // maximum.
        if (trimmed.isEmpty() || trimmed.length() > maximum) {
            throw new IllegalArgumentException("invalid direct query parameter");
        }
        // Uri.encode escapes reserved characters; for example a search of " red dragon " becomes
        // "&search=red%20dragon".
        return "&" + name + "=" + Uri.encode(trimmed);
    }

    @Override public CompletableFuture<WorkspaceDtos.DirectMessage> createDirectMessage(
            ServerProfile profile, AuthSession session, UUID conversationId,
            String idempotencyKey, WorkspaceDtos.DirectMessageCreate request) {
        requireIdempotencyKey(idempotencyKey);
        return dtoV2(profile, "/me/direct-conversations/" + conversationId + "/messages",
                "POST", request, session, idempotencyKey, WorkspaceDtos.DirectMessage.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.DirectMessage> updateDirectMessage(
            ServerProfile profile, AuthSession session, UUID conversationId,
            UUID messageId, long expectedVersion, WorkspaceDtos.DirectMessagePatch request) {
        // dtoV2Versioned always sends If-Match, including "v0" for version 0, and fails the future
        // for a negative version.
        return dtoV2Versioned(profile, "/me/direct-conversations/" + conversationId
                        + "/messages/" + messageId, "PATCH", request, session,
                expectedVersion, WorkspaceDtos.DirectMessage.class);
    }

    @Override public CompletableFuture<Void> deleteDirectMessage(
            ServerProfile profile, AuthSession session, UUID conversationId,
            UUID messageId, long expectedVersion) {
        return async(() -> {
            // Built by hand rather than through dtoV2Versioned, so a DELETE goes out with no body
            // at all. The If-Match header is sent for whatever version is passed.
            var request = new Request.Builder()
                    .url(HttpUrl.get(profile.apiV2(
                            "/me/direct-conversations/" + conversationId + "/messages/" + messageId).toString()))
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + session.bearerToken())
                    .header("If-Match", etag(expectedVersion))
                    .delete().build();
            executeEmpty(request);
            return null;
        });
    }

    @Override public CompletableFuture<WorkspaceDtos.DirectMessage> updateDirectReaction(
            ServerProfile profile, AuthSession session, UUID conversationId,
            UUID messageId, WorkspaceDtos.DirectReactionPut request) {
        return dtoV2(profile, "/me/direct-conversations/" + conversationId
                        + "/messages/" + messageId + "/reaction", "PUT", request, session, null,
                WorkspaceDtos.DirectMessage.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.DirectConversation> updateDirectReadState(
            ServerProfile profile, AuthSession session, UUID conversationId,
            WorkspaceDtos.DirectReadPut request) {
        return dtoV2(profile, "/me/direct-conversations/" + conversationId + "/read", "PUT",
                request, session, null, WorkspaceDtos.DirectConversation.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.DirectConversation> updateDirectMute(
            ServerProfile profile, AuthSession session, UUID conversationId,
            WorkspaceDtos.DirectMutePut request) {
        return dtoV2(profile, "/me/direct-conversations/" + conversationId + "/mute", "PUT",
                request, session, null, WorkspaceDtos.DirectConversation.class);
    }

    @Override public CompletableFuture<Void> updateDirectBlock(
            ServerProfile profile, AuthSession session, WorkspaceDtos.DirectBlockPut request) {
        return async(() -> {
            // PUT to a collection-level path with no If-Match and no idempotency key.
            // Serialization runs inside the async block, so a JsonProcessingException fails the
            // future.
            var httpRequest = new Request.Builder()
                    .url(HttpUrl.get(profile.apiV2("/me/direct-contacts/block").toString()))
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + session.bearerToken())
                    .put(RequestBody.create(mapper.writeValueAsString(request), JSON)).build();
            // Any success body is discarded; the future completes with null.
            executeEmpty(httpRequest);
            return null;
        });
    }

    @Override public CompletableFuture<WorkspaceDtos.DirectAttachment> initiateDirectAttachment(
            ServerProfile profile, AuthSession session, UUID conversationId,
            String idempotencyKey, WorkspaceDtos.DirectAttachmentInitiate request) {
        requireIdempotencyKey(idempotencyKey);
        return dtoV2(profile, "/me/direct-conversations/" + conversationId + "/attachments",
                "POST", request, session, idempotencyKey, WorkspaceDtos.DirectAttachment.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.DirectAttachment> transferDirectAttachment(
            ServerProfile profile, AuthSession session, UUID conversationId,
            UUID attachmentId, UploadContent upload) {
        return async(() -> {
            // The streaming body is read only when OkHttp writes the request, and each call to
            // writeTo opens a fresh stream from the upload. The response is parsed as the updated
            // attachment DTO.
            var body = streamingBody(upload);
            return execute(new Request.Builder().url(HttpUrl.get(profile.apiV2(
                    "/me/direct-conversations/" + conversationId + "/attachments/"
                            + attachmentId + "/content").toString()))
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + session.bearerToken())
                    .put(body).build(), mapper.constructType(WorkspaceDtos.DirectAttachment.class));
        });
    }

    @Override public CompletableFuture<WorkspaceDtos.DirectReport> createDirectReport(
            ServerProfile profile, AuthSession session, UUID conversationId,
            String idempotencyKey, WorkspaceDtos.DirectReportCreate request) {
        requireIdempotencyKey(idempotencyKey);
        return dtoV2(profile, "/me/direct-conversations/" + conversationId + "/reports",
                "POST", request, session, idempotencyKey, WorkspaceDtos.DirectReport.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.DirectReportList> listDirectReports(
            ServerProfile profile, AuthSession session, int limit) {
        // Admin listing; the limit must be between 1 and 100 inclusive, and anything else fails
        // the future without a request.
        if (limit < 1 || limit > 100) {
            return failed(new IllegalArgumentException("invalid direct report limit"));
        }
        return dtoV2(profile, "/admin/direct-message-reports?limit=" + limit,
                "GET", null, session, null, WorkspaceDtos.DirectReportList.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.DirectReport> decideDirectReport(
            ServerProfile profile, AuthSession session, UUID reportId,
            long expectedVersion, WorkspaceDtos.DirectReportDecision request) {
        // Conditional PATCH: the report's expected version is sent as a quoted entity tag so the
        // decision applies only to that version.
        return dtoV2Versioned(profile, "/admin/direct-message-reports/" + reportId,
                "PATCH", request, session, expectedVersion, WorkspaceDtos.DirectReport.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.UiPreferences> getUiPreferences(
            ServerProfile profile, AuthSession session) {
        return dtoV2(profile, "/me/ui-preferences", "GET", null, session, null, WorkspaceDtos.UiPreferences.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.UiPreferences> updateUiPreferences(
            ServerProfile profile, AuthSession session, long expectedVersion,
            WorkspaceDtos.UiPreferencesUpdate request) {
        // Version 0 is accepted here and sent as "v0", because dtoV2Versioned rejects only
        // negative versions.
        return dtoV2Versioned(profile, "/me/ui-preferences", "PATCH", request, session,
                expectedVersion, WorkspaceDtos.UiPreferences.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.UiPreferences> resetUiPreferences(
            ServerProfile profile, AuthSession session, long expectedVersion) {
        // The reset carries no payload; dtoV2Versioned attaches an empty body while still sending
        // If-Match.
        return dtoV2Versioned(profile, "/me/ui-preferences/reset", "POST", null, session,
                expectedVersion, WorkspaceDtos.UiPreferences.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.CampaignInvitationList> listCampaignInvitations(
            ServerProfile profile, AuthSession session) {
        return dtoV2(profile, "/me/invitations", "GET", null, session, null,
                WorkspaceDtos.CampaignInvitationList.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.CampaignInvitation> decideCampaignInvitation(
            ServerProfile profile, AuthSession session, UUID invitationId,
            WorkspaceDtos.CampaignInvitationDecision request) {
        // POST to the invitation itself; the decision DTO carries the choice, and the updated
        // invitation comes back.
        return dtoV2(profile, "/me/invitations/" + invitationId, "POST", request, session,
                null, WorkspaceDtos.CampaignInvitation.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.CampaignInvitation> createCampaignInvitation(
            ServerProfile profile, AuthSession session, UUID campaignId,
            WorkspaceDtos.CampaignInvitationCreate request) {
        return dtoV2(profile, "/campaigns/" + campaignId + "/invitations", "POST", request,
                session, null, WorkspaceDtos.CampaignInvitation.class);
    }


    @Override public CompletableFuture<WorkspaceDtos.CampaignHub> getCampaignHub(
            ServerProfile profile, AuthSession session, UUID campaignId) {
        return dtoV2(profile, "/campaigns/" + campaignId + "/hub", "GET", null, session, null,
                WorkspaceDtos.CampaignHub.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.ChatItemList> listChatItems(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID channelId, int limit) {
        // The channel id goes into the query as its UUID string, which needs no escaping; the
        // limit must be between 1 and 100.
        if (limit < 1 || limit > 100) {
            return failed(new IllegalArgumentException("invalid chat limit"));
        }
        return dtoV2(profile, "/campaigns/" + campaignId + "/chat/items?channel_id=" + channelId
                        + "&limit=" + limit, "GET", null, session, null,
                WorkspaceDtos.ChatItemList.class);
    }


    @Override public CompletableFuture<WorkspaceDtos.StoryTimeline> getStoryTimeline(
            ServerProfile profile, AuthSession session, UUID campaignId, int limit) {
        if (limit < 1 || limit > 100) {
            return failed(new IllegalArgumentException("invalid story timeline limit"));
        }
        return dtoV2(profile, "/campaigns/" + campaignId + "/story/timeline?limit=" + limit,
                "GET", null, session, null, WorkspaceDtos.StoryTimeline.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.WorkspaceResourceList> listResources(
            ServerProfile profile, AuthSession session, UUID campaignId, int limit) {
        // Same 1 to 100 limit rule as the other version-2 list calls.
        if (limit < 1 || limit > 100) return failed(new IllegalArgumentException("invalid resource limit"));
        return dtoV2(profile, "/campaigns/" + campaignId + "/resources?limit=" + limit,
                "GET", null, session, null, WorkspaceDtos.WorkspaceResourceList.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.WorkspaceResource> createResource(
            ServerProfile profile, AuthSession session, UUID campaignId,
            String idempotencyKey, WorkspaceDtos.WorkspaceResourceCreate request) {
        // This looser key check accepts any non-blank key of at most 200 characters and reports a
        // failure through the future. The stricter requireIdempotencyKey pattern used by the
        // direct-message calls also demands at least 16 characters from a limited alphabet.
        if (idempotencyKey == null || idempotencyKey.trim().isEmpty() || idempotencyKey.length() > 200) {
            return failed(new IllegalArgumentException("invalid idempotency key"));
        }
        return dtoV2(profile, "/campaigns/" + campaignId + "/resources", "POST", request,
                session, idempotencyKey, WorkspaceDtos.WorkspaceResource.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.WorkspaceResource> updateResource(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID resourceId, long expectedVersion, WorkspaceDtos.WorkspaceResourcePatch request) {
        // Updates require a version of at least 1, stricter than dtoV2Versioned's non-negative
        // rule, so the request is built here with If-Match sent unconditionally.
        if (expectedVersion < 1) return failed(new IllegalArgumentException("invalid resource version"));
        return async(() -> execute(new Request.Builder().url(HttpUrl.get(profile.apiV2(
                "/campaigns/" + campaignId + "/resources/" + resourceId).toString()))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + session.bearerToken())
                .header("If-Match", etag(expectedVersion))
                .patch(RequestBody.create(mapper.writeValueAsString(request), JSON)).build(),
                mapper.constructType(WorkspaceDtos.WorkspaceResource.class)));
    }

    @Override public CompletableFuture<WorkspaceDtos.WorkspaceResource> updateAudioPlayback(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID cueId, String idempotencyKey, long expectedVersion,
            WorkspaceDtos.AudioPlaybackCommand command) {
        // Key and version are checked before any work. Both headers are sent so the playback
        // command is conditional on the cue's version and can be repeated under the same key.
        if (idempotencyKey == null || idempotencyKey.trim().isEmpty() || idempotencyKey.length() > 200) {
            return failed(new IllegalArgumentException("invalid idempotency key"));
        }
        if (expectedVersion < 1) return failed(new IllegalArgumentException("invalid resource version"));
        // The command is POSTed and the reply is parsed as the updated resource rather than as a
        // playback-specific type.
        return async(() -> execute(new Request.Builder().url(HttpUrl.get(profile.apiV2(
                "/campaigns/" + campaignId + "/audio-cues/" + cueId + "/playback").toString()))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + session.bearerToken())
                .header("Idempotency-Key", idempotencyKey)
                .header("If-Match", etag(expectedVersion))
                .post(RequestBody.create(mapper.writeValueAsString(command), JSON)).build(),
                mapper.constructType(WorkspaceDtos.WorkspaceResource.class)));
    }

    @Override public CompletableFuture<WorkspaceDtos.UploadSession> initiateUpload(
            ServerProfile profile, AuthSession session, UUID campaignId,
            String idempotencyKey, WorkspaceDtos.UploadInitiate request) {
        if (idempotencyKey == null || idempotencyKey.trim().isEmpty() || idempotencyKey.length() > 200) {
            return failed(new IllegalArgumentException("invalid idempotency key"));
        }
        return dtoV2(profile, "/campaigns/" + campaignId + "/uploads", "POST", request,
                session, idempotencyKey, WorkspaceDtos.UploadSession.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.UploadSession> transferUpload(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID uploadId, UploadContent upload) {
        return async(() -> {
            // Inline streaming body with the same size rules as streamingBody. The declared size
            // is promised in Content-Length, and the source must produce exactly that many bytes.
            var body = new RequestBody() {
                @Override public MediaType contentType() {
                    return MediaType.get("application/octet-stream");
                }
                // OkHttp uses this as the Content-Length header, so the server expects exactly
                // upload.size() bytes.
                @Override public long contentLength() { return upload.size(); }
                @Override public void writeTo(BufferedSink sink) throws IOException {
                    try (var input = upload.openStream()) {
                        var buffer = new byte[65_536];
                        long total = 0;
                        // Counting before writing stops an oversized source before the excess
                        // chunk reaches the sink. For example, with a declared size of 100000, a
                        // second 65536-byte read brings the total to 131072 and fails without
                        // writing that chunk.
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            total += read;
                            if (total > upload.size()) {
                                throw new IOException("upload source exceeded declared size");
                            }
                            sink.write(buffer, 0, read);
                        }
                        // Catches a short source after it ends; for example 90000 bytes against a
                        // declared 100000 fails here, after the 90000 bytes were already written.
                        if (total != upload.size()) {
                            throw new IOException("upload source did not match declared size");
                        }
                    }
                }
            };
            // The reply is parsed as the upload session, which reflects the server's state after
            // receiving the content.
            return execute(new Request.Builder().url(HttpUrl.get(profile.apiV2(
                    "/campaigns/" + campaignId + "/uploads/" + uploadId + "/content").toString()))
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + session.bearerToken())
                    .put(body).build(), mapper.constructType(WorkspaceDtos.UploadSession.class));
        });
    }


    /**
     * Streams one uploaded audio file into destination, capped at maximumBytes, and returns its
     * normalized type and size. The file at destination is overwritten, and it is deleted on any
     * failure.
     */
    public CompletableFuture<DownloadedAudio> downloadAudio(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID uploadId, File destination, long maximumBytes) {
        // maximumBytes must lie between 1 and 104857600 bytes (100 MiB); a null destination or an
        // out-of-range limit fails the future without a request.
        if (destination == null || maximumBytes < 1 || maximumBytes > 100L * 1024 * 1024) {
            return failed(new IllegalArgumentException("invalid audio download target or limit"));
        }
        return async(() -> {
            var request = new Request.Builder().url(HttpUrl.get(profile.apiV2(
                    "/campaigns/" + campaignId + "/uploads/" + uploadId
                            + "/content").toString()))
                    .header("Accept", "audio/mpeg, audio/ogg, audio/wav")
                    .header("Authorization", "Bearer " + session.bearerToken())
                    .get().build();
            // try-with-resources closes the response on every exit path, including the failures
            // that reach the catch below.
            try (var response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // Error bodies are read fully so transportError can extract the JSON error
                    // code, message and request id.
                    var body = response.body() == null ? "" : response.body().string();
                    throw transportError(response.code(), body);
                }
                if (response.body() == null) throw new IOException("Server returned empty audio");
                // Keeps only the media type before any parameters and lowercases it; for example
                // "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing header becomes "", which
                // the set rejects.
                var contentType = response.header("Content-Type", "").split(";", 2)[0].trim()
                        .toLowerCase(Locale.ROOT);
                if (!Set.of("audio/mpeg", "audio/ogg", "audio/wav").contains(contentType)) {
                    throw new IOException("Server returned an unsupported audio type");
                }
                // contentLength is -1 when the server sends no length, so this early rejection
                // applies only to declared lengths.
                var declared = response.body().contentLength();
                if (declared > maximumBytes) throw new IOException("Audio exceeds the download limit");
                long total = 0;
                try (var input = response.body().byteStream();
                     var output = new FileOutputStream(destination, false)) {
                    var buffer = new byte[65_536];
                    // The running total enforces the limit even when no length was declared; the
                    // chunk that would cross maximumBytes is never written.
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        total += read;
                        if (total > maximumBytes) {
                            throw new IOException("Audio exceeds the download limit");
                        }
                        output.write(buffer, 0, read);
                    }
                    // Forces the written bytes to storage before the result is reported, so a
                    // returned file is complete on disk.
                    output.getFD().sync();
                }
                // Rejects an empty body, and a body whose byte count differs from a declared
                // length; for example a declared 5000 with 4096 bytes received fails here.
                if (total < 1 || (declared >= 0 && declared != total)) {
                    destination.delete();
                    throw new IOException("Audio download size did not match");
                }
                return new DownloadedAudio(destination, contentType, total);
            } catch (Exception failure) {
                destination.delete();
                throw failure;
            }
        });
    }


    /**
     * Same flow and limits as downloadAudio, accepting only PNG, JPEG or WebP responses.
     */
    public CompletableFuture<DownloadedImage> downloadImage(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID uploadId, File destination, long maximumBytes) {
        if (destination == null || maximumBytes < 1 || maximumBytes > 100L * 1024 * 1024) {
            return failed(new IllegalArgumentException("invalid image download target or limit"));
        }
        return async(() -> {
            var request = new Request.Builder().url(HttpUrl.get(profile.apiV2(
                    "/campaigns/" + campaignId + "/uploads/" + uploadId
                            + "/content").toString()))
                    .header("Accept", "image/png, image/jpeg, image/webp")
                    .header("Authorization", "Bearer " + session.bearerToken())
                    .get().build();
            try (var response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    var body = response.body() == null ? "" : response.body().string();
                    throw transportError(response.code(), body);
                }
                if (response.body() == null) throw new IOException("Server returned empty image");
                var contentType = response.header("Content-Type", "").split(";", 2)[0].trim()
                        .toLowerCase(Locale.ROOT);
                // The returned contentType is this normalized value, so callers see only one of
                // the three lowercase image types.
                if (!Set.of("image/png", "image/jpeg", "image/webp").contains(contentType)) {
                    throw new IOException("Server returned an unsupported image type");
                }
                var declared = response.body().contentLength();
                if (declared > maximumBytes) throw new IOException("Image exceeds the download limit");
                long total = 0;
                try (var input = response.body().byteStream();
                     var output = new FileOutputStream(destination, false)) {
                    var buffer = new byte[65_536];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        total += read;
                        if (total > maximumBytes) {
                            throw new IOException("Image exceeds the download limit");
                        }
                        output.write(buffer, 0, read);
                    }
                    output.getFD().sync();
                }
                if (total < 1 || (declared >= 0 && declared != total)) {
                    destination.delete();
                    throw new IOException("Image download size did not match");
                }
                return new DownloadedImage(destination, contentType, total);
            } catch (Exception failure) {
                destination.delete();
                throw failure;
            }
        });
    }

    /**
     * Same download flow for a private message attachment, with a lower 26214400-byte (25 MiB)
     * ceiling and null checks on both ids.
     */
    public CompletableFuture<DownloadedAttachment> downloadDirectAttachment(
            ServerProfile profile, AuthSession session, UUID conversationId,
            UUID attachmentId, File destination, long maximumBytes) {
        if (conversationId == null || attachmentId == null || destination == null
                || maximumBytes < 1 || maximumBytes > 25L * 1024 * 1024) {
            return failed(new IllegalArgumentException("invalid private attachment download"));
        }
        return async(() -> {
            var request = new Request.Builder().url(HttpUrl.get(profile.apiV2(
                    "/me/direct-conversations/" + conversationId
                            + "/attachments/" + attachmentId + "/content").toString()))
                    .header("Accept",
                            "image/png, image/jpeg, image/webp, audio/mpeg, audio/ogg, audio/wav, application/pdf, text/plain, text/markdown")
                    .header("Authorization", "Bearer " + session.bearerToken())
                    .get().build();
            try (var response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    var body = response.body() == null ? "" : response.body().string();
                    throw transportError(response.code(), body);
                }
                if (response.body() == null) {
                    throw new IOException("Server returned an empty private attachment");
                }
                var contentType = response.header("Content-Type", "").split(";", 2)[0]
                        .trim().toLowerCase(Locale.ROOT);
                // The accepted types come from UploadContentType rather than a fixed set here; any
                // value fromWireValue rejects becomes an IOException, which the catch below turns
                // into a deleted file and a failed future.
                try {
                    WorkspaceDtos.UploadContentType.fromWireValue(contentType);
                } catch (IllegalArgumentException unsupported) {
                    throw new IOException("Server returned an unsupported private attachment type");
                }
                var declared = response.body().contentLength();
                if (declared > maximumBytes) {
                    throw new IOException("Private attachment exceeds the download limit");
                }
                long total = 0;
                try (var input = response.body().byteStream();
                     var output = new FileOutputStream(destination, false)) {
                    var buffer = new byte[65_536];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        total += read;
                        if (total > maximumBytes) {
                            throw new IOException(
                                    "Private attachment exceeds the download limit");
                        }
                        output.write(buffer, 0, read);
                    }
                    output.getFD().sync();
                }
                if (total < 1 || (declared >= 0 && declared != total)) {
                    destination.delete();
                    throw new IOException(
                            "Private attachment download size did not match");
                }
                return new DownloadedAttachment(destination, contentType, total);
            } catch (Exception failure) {
                destination.delete();
                throw failure;
            }
        });
    }


    /**
     * A null status lists every state; any other status must be exactly one of the three lowercase
     * words, with no trimming.
     */
    @Override public CompletableFuture<WorkspaceDtos.InventoryTransactionList> listInventoryTransactions(
            ServerProfile profile, AuthSession session, UUID campaignId,
            String status, int limit) {
        if (limit < 1 || limit > 100) {
            return failed(new IllegalArgumentException("invalid inventory limit"));
        }
        if (status != null && !Set.of("pending", "applied", "rejected").contains(status)) {
            return failed(new IllegalArgumentException("invalid inventory status"));
        }
        var path = "/campaigns/" + campaignId + "/inventory-transactions?limit=" + limit
                + (status == null ? "" : "&status=" + status);
        return dtoV2(profile, path, "GET", null, session, null, WorkspaceDtos.InventoryTransactionList.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.InventoryTransaction> requestInventoryTransaction(
            ServerProfile profile, AuthSession session, UUID campaignId,
            String idempotencyKey, WorkspaceDtos.InventoryTransactionCreate request) {
        // Same looser key rule as createResource: non-blank and at most 200 characters.
        if (idempotencyKey == null || idempotencyKey.trim().isEmpty() || idempotencyKey.length() > 200) {
            return failed(new IllegalArgumentException("invalid idempotency key"));
        }
        return dtoV2(profile, "/campaigns/" + campaignId + "/inventory-transactions", "POST", request,
                session, idempotencyKey, WorkspaceDtos.InventoryTransaction.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.InventoryTransaction> decideInventoryTransaction(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID transactionId, WorkspaceDtos.InventoryTransactionDecision request) {
        // The decision is POSTed to a sub-path of the transaction; no idempotency key or version
        // is sent.
        return dtoV2(profile, "/campaigns/" + campaignId + "/inventory-transactions/"
                + transactionId + "/decision", "POST", request, session, null,
                WorkspaceDtos.InventoryTransaction.class);
    }


    @Override public CompletableFuture<WorkspaceDtos.ChatItem> postChatItem(
            ServerProfile profile, AuthSession session, UUID campaignId,
            String idempotencyKey, WorkspaceDtos.ChatItemCreate request) {
        // Chat posts carry the caller's key so that repeating the call with the same key can be
        // recognised by the server.
        if (idempotencyKey == null || idempotencyKey.trim().isEmpty() || idempotencyKey.length() > 200) {
            return failed(new IllegalArgumentException("invalid idempotency key"));
        }
        return dtoV2(profile, "/campaigns/" + campaignId + "/chat/items", "POST", request,
                session, idempotencyKey, WorkspaceDtos.ChatItem.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.ChatItem> executeChatCommand(
            ServerProfile profile, AuthSession session, UUID campaignId,
            String idempotencyKey, WorkspaceDtos.ChatCommand request) {
        // Commands share the chat key rules and return the resulting chat item.
        if (idempotencyKey == null || idempotencyKey.trim().isEmpty() || idempotencyKey.length() > 200) {
            return failed(new IllegalArgumentException("invalid idempotency key"));
        }
        return dtoV2(profile, "/campaigns/" + campaignId + "/chat/commands", "POST", request,
                session, idempotencyKey, WorkspaceDtos.ChatItem.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.FormulaEvaluationResponse> evaluateFormulas(
            ServerProfile profile, AuthSession session, UUID campaignId,
            WorkspaceDtos.FormulaEvaluationRequest request) {
        // Plain POST with no key or version; the response carries the evaluated results.
        return dtoV2(profile, "/campaigns/" + campaignId + "/formulas/evaluate", "POST", request,
                session, null, WorkspaceDtos.FormulaEvaluationResponse.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.NotificationList> listNotifications(
            ServerProfile profile, AuthSession session, boolean unreadOnly) {
        // The boolean is appended as the text "true" or "false".
        return dtoV2(profile, "/me/notifications?unread_only=" + unreadOnly, "GET", null,
                session, null, WorkspaceDtos.NotificationList.class);
    }


    /**
     * Public but not part of an implemented interface; a plain authenticated GET of the push
     * configuration.
     */
    public CompletableFuture<WorkspaceDtos.PushConfig> getPushConfig(
            ServerProfile profile, AuthSession session) {
        return dtoV2(profile, "/me/push/config", "GET", null, session, null, WorkspaceDtos.PushConfig.class);
    }

    public CompletableFuture<WorkspaceDtos.PushSubscriptionStatus> putPushSubscription(
            ServerProfile profile, AuthSession session, UUID subscriptionId,
            WorkspaceDtos.PushSubscriptionPut request) {
        // PUT keyed by a subscription id the caller chooses, so repeating it targets the same
        // subscription.
        return dtoV2(profile, "/me/push/subscriptions/" + subscriptionId, "PUT", request,
                session, null, WorkspaceDtos.PushSubscriptionStatus.class);
    }

    public CompletableFuture<WorkspaceDtos.PushSubscriptionStatus> deletePushSubscription(
            ServerProfile profile, AuthSession session, UUID subscriptionId) {
        // Unlike executeEmpty-based deletes, this one parses the reply, so the server must answer
        // with a non-blank JSON status body.
        return dtoV2(profile, "/me/push/subscriptions/" + subscriptionId, "DELETE", null,
                session, null, WorkspaceDtos.PushSubscriptionStatus.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.NotificationItem> markNotificationRead(
            ServerProfile profile, AuthSession session, UUID notificationId) {
        // POST with no payload; jsonBody sends an empty body.
        return dtoV2(profile, "/me/notifications/" + notificationId + "/read", "POST", null,
                session, null, WorkspaceDtos.NotificationItem.class);
    }


    @Override public CompletableFuture<WorkspaceDtos.PublicCommunityEntryList> listPublicCommunity(
            ServerProfile profile, String search, String contentType, int limit) {
        // The only unauthenticated version-2 call; its limit ceiling is 50 rather than 100.
        if (limit < 1 || limit > 50) {
            return failed(new IllegalArgumentException("invalid community limit"));
        }
        return async(() -> {
            // HttpUrl's builder encodes the query values itself, so no manual encoding is needed;
            // blank filters are left out entirely.
            var url = HttpUrl.get(profile.apiV2("/public/community").toString()).newBuilder()
                    .addQueryParameter("limit", Integer.toString(limit));
            if (search != null && !search.trim().isEmpty()) {
                url.addQueryParameter("search", search.trim());
            }
            if (contentType != null && !contentType.trim().isEmpty()) {
                url.addQueryParameter("content_type", contentType.trim());
            }
            // No Authorization header is added, so the listing works without a session.
            return execute(new Request.Builder().url(url.build())
                    .header("Accept", "application/json").get().build(),
                    mapper.constructType(WorkspaceDtos.PublicCommunityEntryList.class));
        });
    }

    @Override public CompletableFuture<WorkspaceDtos.CommunityEntryList> listMyCommunitySubmissions(
            ServerProfile profile, AuthSession session, int limit) {
        // Authenticated listing of the caller's own submissions, limited to 1 to 100.
        if (limit < 1 || limit > 100) {
            return failed(new IllegalArgumentException("invalid community limit"));
        }
        return dtoV2(profile, "/community/mine?limit=" + limit, "GET", null, session, null,
                WorkspaceDtos.CommunityEntryList.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.CommunityEntryList> listCommunityReviewQueue(
            ServerProfile profile, AuthSession session, int limit) {
        if (limit < 1 || limit > 100) {
            return failed(new IllegalArgumentException("invalid community limit"));
        }
        return dtoV2(profile, "/community/submissions?limit=" + limit, "GET", null, session, null,
                WorkspaceDtos.CommunityEntryList.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.CommunityEntry> submitCommunityEntry(
            ServerProfile profile, AuthSession session,
            WorkspaceDtos.CommunitySubmission request) {
        // POST of a new submission; the created entry is returned.
        return dtoV2(profile, "/community/submissions", "POST", request, session, null,
                WorkspaceDtos.CommunityEntry.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.CommunityEntry> reviseCommunityEntry(
            ServerProfile profile, AuthSession session, UUID entryId,
            WorkspaceDtos.CommunitySubmission request) {
        return dtoV2(profile, "/community/" + entryId + "/revisions", "POST", request, session,
                null, WorkspaceDtos.CommunityEntry.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.CommunityEntry> curateCommunityEntry(
            ServerProfile profile, AuthSession session, UUID entryId,
            WorkspaceDtos.CommunityCuration request) {
        return dtoV2(profile, "/community/" + entryId + "/curation", "POST", request, session,
                null, WorkspaceDtos.CommunityEntry.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.CommunityReport> reportCommunityEntry(
            ServerProfile profile, AuthSession session, UUID entryId,
            WorkspaceDtos.CommunityReportCreate request) {
        return dtoV2(profile, "/community/" + entryId + "/reports", "POST", request, session,
                null, WorkspaceDtos.CommunityReport.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.CommunityReportList> listCommunityReports(
            ServerProfile profile, AuthSession session, String status, int limit) {
        if (limit < 1 || limit > 100) {
            return failed(new IllegalArgumentException("invalid report limit"));
        }
        var path = "/community/reports?limit=" + limit;
        // A blank status is dropped, and a non-blank one is trimmed and escaped with Uri.encode.
        if (status != null && !status.trim().isEmpty()) path += "&status=" + Uri.encode(status.trim());
        return dtoV2(profile, path, "GET", null, session, null,
                WorkspaceDtos.CommunityReportList.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.CommunityReportAdmin> decideCommunityReport(
            ServerProfile profile, AuthSession session, UUID reportId,
            WorkspaceDtos.CommunityReportDecision request) {
        // Decision on a report, POSTed without a version precondition.
        return dtoV2(profile, "/community/reports/" + reportId + "/decision", "POST", request,
                session, null, WorkspaceDtos.CommunityReportAdmin.class);
    }

    @Override public CompletableFuture<WorkspaceDtos.AdvancedStatus> getAdvancedStatus(
            ServerProfile profile, AuthSession session) {
        return dtoV2(profile, "/me/advanced", "GET", null, session, null,
                WorkspaceDtos.AdvancedStatus.class);
    }

    /**
     * Begins a login: the domain enums are converted by constant name, so each value must exist by
     * the same name in the DTO enums or valueOf throws inside the call.
     */
    @Override public CompletableFuture<ProductionAuth.Handoff> startAuthentication(
            ServerProfile profile, ProductionAuth.ClientKind clientKind,
            ProductionAuth.Assurance assurance) {
        // A null session sends the start request without an Authorization header.
        return dto(profile, "/auth/amz/start", "POST",
                new AuthDtos.AuthStartRequest(
                        AuthDtos.ClientKind.valueOf(clientKind.name()),
                        AuthDtos.Assurance.valueOf(assurance.name())),
                null, 0, AuthDtos.AuthStartResponse.class)
                .thenApply(started -> {
                    // The poll secret is copied into a temporary char array for the Handoff, and
                    // that array is overwritten with zeros once construction returns or fails.
                    var secret = started.pollSecret().toCharArray();
                    try {
                        return new ProductionAuth.Handoff(
                                started.sessionId(), started.authorizationUrl(), secret,
                                started.expiresAt());
                    } finally {
                        Arrays.fill(secret, '\0');
                    }
                });
    }

    /**
     * Version-2 variant that starts a reauthorization for a social action. It reuses
     * AuthStartResponse and the same Handoff conversion, but sends the current session's bearer
     * token.
     */
    @Override public CompletableFuture<ProductionAuth.Handoff> startSocialReauthorization(
            ServerProfile profile, AuthSession session, ProductionAuth.ClientKind clientKind,
            ProductionAuth.SocialAction action, String handle) {
        return dtoV2(profile, "/me/social/reauthorize", "POST",
                new WorkspaceDtos.SocialReauthorization(
                        clientKind.wireValue(), action.wireValue(), handle), session, null,
                AuthDtos.AuthStartResponse.class).thenApply(started -> {
                    var secret = started.pollSecret().toCharArray();
                    try {
                        return new ProductionAuth.Handoff(
                                started.sessionId(), started.authorizationUrl(), secret,
                                started.expiresAt());
                    } finally {
                        Arrays.fill(secret, '\0');
                    }
                });
    }

    @Override public CompletableFuture<ProductionAuth.PollResult> pollAuthentication(
            ServerProfile profile, UUID sessionId, char[] pollSecret) {
        Request request;
        try {
            // The request is built on the caller's thread, so consume clears pollSecret as soon as
            // this method is called, even if the future is never used; a null array throws
            // directly.
            request = jsonRequest(
                    profile, "/auth/amz/poll/" + sessionId, "POST",
                    new AuthDtos.AuthPollRequest(consume(pollSecret)), null, 0);
        } catch (IOException e) {
            // A serialization failure is reported through the future rather than thrown.
            return failed(e);
        }
        // The poll runs on the executor; a 200 reply triggers a second request for /me inside
        // executeAuthPoll.
        return async(() -> executeAuthPoll(profile, request));
    }

    @Override public CompletableFuture<ProductionAuth.DeletionCancellationPollResult>
            pollAuthenticationForDeletionCancellation(
            ServerProfile profile, UUID sessionId, char[] pollSecret) {
        Request request;
        try {
            request = jsonRequest(
                    profile, "/auth/amz/poll/" + sessionId, "POST",
                    new AuthDtos.AuthPollRequest(consume(pollSecret)), null, 0);
        } catch (IOException e) {
            return failed(e);
        }
        // Same poll request as pollAuthentication, but the result keeps the raw tokens instead of
        // fetching the user and building a session.
        return async(() -> executeDeletionCancellationPoll(request));
    }

    @Override public CompletableFuture<ProductionAuth.Authenticated> completeDeletionCancellation(
            ServerProfile profile, char[] accessToken, char[] refreshToken, int expiresIn) {
        // Both caller arrays are cleared here, synchronously, before the future is created.
        var access = consume(accessToken);
        var refresh = consume(refreshToken);
        // The DELETE uses the just-received access token directly rather than a session.
        var request = requestWithBearer(profile, "/account/deletion", access).delete().build();
        return async(() -> {
            executeEmpty(request);
            // After the deletion request succeeds, the same tokens are turned into a session
            // through the usual /me lookup.
            return authenticated(profile, new AuthDtos.TokenPairResponse(
                    access, refresh, "Bearer", expiresIn));
        });
    }

    @Override public CompletableFuture<ProductionAuth.Authenticated> refreshAuthentication(
            ServerProfile profile, char[] refreshToken) {
        Request request;
        try {
            // consume clears the caller's refreshToken array before the request is sent.
            request = jsonRequest(
                    profile, "/auth/refresh", "POST", new AuthDtos.RefreshTokenRequest(consume(refreshToken)),
                    null, 0);
        } catch (IOException e) {
            return failed(e);
        }
        // The refreshed token pair is exchanged for a full Authenticated result, which includes a
        // /me request.
        return async(() -> authenticated(profile, execute(
                request, mapper.constructType(AuthDtos.TokenPairResponse.class))));
    }

    @Override public CompletableFuture<Void> logout(
            ServerProfile profile, AuthSession session, char[] refreshToken) {
        Request request;
        try {
            // Logout sends both the session bearer header and the refresh token in the body; the
            // caller's array is cleared at call time.
            request = jsonRequest(
                    profile, "/auth/logout", "POST", new AuthDtos.LogoutRequest(consume(refreshToken)),
                    session, 0);
        } catch (IOException e) {
            return failed(e);
        }
        return async(() -> {
            executeEmpty(request);
            return null;
        });
    }


    /**
     * Adds a member by handle. OWNER is rejected synchronously, and the role is mapped to the DTO
     * enum by constant name.
     */
    @Override public CompletableFuture<CampaignMember> addMemberByHandle(
            ServerProfile profile, AuthSession session, UUID campaignId,
            String handle, MemberRole role) {
        requireAssignableRole(role);
        return dto(profile, "/campaigns/" + campaignId + "/members/by-handle", "POST",
                new LifecycleDtos.MemberByHandleRequest(
                        handle, ApiDtos.MemberRoleDto.valueOf(role.name())),
                session, 0, ApiDtos.CampaignMemberDto.class)
                .thenApply(ApiDtos.CampaignMemberDto::toDomain);
    }

    @Override public CompletableFuture<CampaignGovernance.OwnerInvitation> inviteOwner(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID candidateMemberId) {
        // The raw response is converted to the domain invitation, with its status mapped by enum
        // name.
        return dto(profile, "/campaigns/" + campaignId + "/owner-invitations", "POST",
                new LifecycleDtos.OwnerInvitationRequest(candidateMemberId), session, 0,
                LifecycleDtos.OwnerInvitationResponse.class)
                .thenApply(MinoNorApi::ownerInvitation);
    }

    @Override public CompletableFuture<CampaignMember> acceptOwnerInvitation(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID invitationId) {
        // POST with no payload; the member record returned reflects the acceptance.
        return dto(profile, "/campaigns/" + campaignId + "/owner-invitations/"
                        + invitationId + "/accept", "POST", null, session, 0,
                ApiDtos.CampaignMemberDto.class)
                .thenApply(ApiDtos.CampaignMemberDto::toDomain);
    }

    @Override public CompletableFuture<CampaignMember> selfDemoteOwner(
            ServerProfile profile, AuthSession session, UUID campaignId,
            long expectedVersion, MemberRole successorRole) {
        // The successor role must not be OWNER; this check throws before any request is made.
        requireAssignableRole(successorRole);
        // expectedVersion is sent as If-Match only when it is positive, following jsonRequest's
        // rule.
        return dto(profile, "/campaigns/" + campaignId + "/owner-self-demotion", "POST",
                new LifecycleDtos.OwnerSelfDemoteRequest(
                        ApiDtos.MemberRoleDto.valueOf(successorRole.name())), session,
                expectedVersion, ApiDtos.CampaignMemberDto.class)
                .thenApply(ApiDtos.CampaignMemberDto::toDomain);
    }

    @Override public CompletableFuture<CampaignGovernance.CampaignDeletion> requestCampaignDeletion(
            ServerProfile profile, AuthSession session, UUID campaignId) {
        // All three deletion transitions share deletion(), differing only in the path.
        return deletion(profile, session, "/campaigns/" + campaignId + "/deletion-requests");
    }


    /**
     * Looks up the in-progress campaign deletion. A 204 reply means none exists and yields an
     * empty Optional, while a 200 reply must describe this campaign and must not be cancelled.
     */
    public CompletableFuture<Optional<CampaignGovernance.CampaignDeletion>> activeCampaignDeletion(
            ServerProfile profile, AuthSession session, UUID campaignId) {
        var path = "/campaigns/" + campaignId + "/deletion-requests/active";
        return async(() -> {
            var httpRequest = request(profile, path, session).get().build();
            try (Response response = client.newCall(httpRequest).execute()) {
                // The body is read before the status checks so it can feed transportError; a 204
                // body is read and discarded.
                var body = response.body() == null ? "" : response.body().string();
                if (response.code() == 204) return Optional.empty();
                if (!response.isSuccessful())
                    throw transportError(response.code(), body);
                // Any success other than 200, such as 201, or a blank 200 body is treated as a
                // protocol error.
                if (response.code() != 200 || body.trim().isEmpty()) {
                    throw new IOException("Unexpected active campaign deletion response");
                }
                var deletion = campaignDeletion(mapper.readValue(
                        body, LifecycleDtos.CampaignDeletionResponse.class));
                // Guards against a reply for a different campaign or an already cancelled deletion
                // being shown as active.
                if (!campaignId.equals(deletion.campaignId())
                        || deletion.status() == CampaignGovernance.DeletionStatus.CANCELLED) {
                    throw new IOException("Active campaign deletion response did not match the campaign");
                }
                return Optional.of(deletion);
            }
        });
    }

    @Override public CompletableFuture<CampaignGovernance.CampaignDeletion> approveCampaignDeletion(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID deletionId) {
        return deletion(profile, session, "/campaigns/" + campaignId + "/deletion-requests/"
                + deletionId + "/approve");
    }

    @Override public CompletableFuture<CampaignGovernance.CampaignDeletion> cancelCampaignDeletion(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID deletionId) {
        return deletion(profile, session, "/campaigns/" + campaignId + "/deletion-requests/"
                + deletionId + "/cancel");
    }

    /**
     * Streams the account export into the caller's stream without closing it; the caller owns
     * destination and must close it.
     */
    @Override public CompletableFuture<Void> exportAccount(
            ServerProfile profile, AuthSession session, OutputStream destination) {
        Objects.requireNonNull(destination, "destination");
        var request = request(profile, "/account/export", session).get().build();
        return async(() -> {
            try (var response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    var body = response.body() == null ? "" : response.body().string();
                    throw transportError(response.code(), body);
                }
                if (response.body() == null) {
                    throw new IOException("Server returned an empty account export");
                }
                try (var input = response.body().byteStream()) {
                    // Copies in 16 KiB chunks, so the whole export is never held in memory at
                    // once.
                    byte[] buffer = new byte[16 * 1024];
                    for (int read; (read = input.read(buffer)) >= 0; ) {
                        destination.write(buffer, 0, read);
                    }
                    // Zeroes the copy buffer after a completed copy so export bytes do not linger
                    // in it.
                    Arrays.fill(buffer, (byte) 0);
                }
                // Flushes so buffered caller streams receive the last bytes before the future
                // completes.
                destination.flush();
            }
            return null;
        });
    }

    @Override public CompletableFuture<CampaignGovernance.AccountDeletion> requestAccountDeletion(
            ServerProfile profile, AuthSession session) {
        // POST with no payload; the response status is mapped to the domain deletion state by enum
        // name.
        return dto(profile, "/account/deletion", "POST", null, session, 0,
                LifecycleDtos.AccountDeletionResponse.class).thenApply(MinoNorApi::accountDeletion);
    }

    /**
     * Interprets a poll reply. 202 means the user has not finished and carries a retry delay,
     * while 200 carries tokens that become a session. Any other success code is an error.
     */
    private ProductionAuth.PollResult executeAuthPoll(ServerProfile profile, Request request)
            throws IOException {
        try (Response response = client.newCall(request).execute()) {
            var body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) throw transportError(response.code(), body);
            // The pending body supplies retryAfterSeconds, which the caller should wait before
            // polling again.
            if (response.code() == 202) {
                var pending = mapper.readValue(body, AuthDtos.AuthPollPendingResponse.class);
                return new ProductionAuth.Pending(pending.retryAfterSeconds());
            }
            // For example a 204 reaches here and fails, since only 200 and 202 have a defined
            // meaning.
            if (response.code() != 200) throw new IOException("Unexpected authentication poll response");
            return authenticated(profile, mapper.readValue(body, AuthDtos.TokenPairResponse.class));
        }
    }

    /**
     * Same status handling as executeAuthPoll, but it returns the raw token pair without calling
     * /me.
     */
    private ProductionAuth.DeletionCancellationPollResult executeDeletionCancellationPoll(
            Request request)
            throws IOException {
        try (Response response = client.newCall(request).execute()) {
            var body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) throw transportError(response.code(), body);
            if (response.code() == 202) {
                var pending = mapper.readValue(body, AuthDtos.AuthPollPendingResponse.class);
                return new ProductionAuth.DeletionCancellationPending(pending.retryAfterSeconds());
            }
            if (response.code() != 200) {
                throw new IOException("Unexpected authentication poll response");
            }
            var tokens = mapper.readValue(body, AuthDtos.TokenPairResponse.class);
            var access = tokens.accessToken().toCharArray();
            var refresh = tokens.refreshToken().toCharArray();
            try {
                // toIntExact throws ArithmeticException when expiresIn does not fit in an int,
                // which fails the future. The temporary arrays are zeroed afterwards in the
                // finally block.
                return new ProductionAuth.DeletionCancellationAuthenticated(
                        access, refresh, Math.toIntExact(tokens.expiresIn()));
            } finally {
                Arrays.fill(access, '\0');
                Arrays.fill(refresh, '\0');
            }
        }
    }

    /**
     * Turns a token pair into a logged-in result. It first calls /me with the new access token to
     * learn the user's id and display name, so this makes a network request and must run off the
     * caller's thread.
     */
    private ProductionAuth.Authenticated authenticated(
            ServerProfile profile, AuthDtos.TokenPairResponse tokens) throws IOException {
        ApiDtos.MeDto me = execute(
                requestWithBearer(profile, "/me", tokens.accessToken()).get().build(),
                mapper.constructType(ApiDtos.MeDto.class));
        var refresh = tokens.refreshToken().toCharArray();
        try {
            // The expiry is counted from after the /me round trip; for example an expiresIn of 900
            // gives an expiry 15 minutes after /me returns.
            return new ProductionAuth.Authenticated(
                    new AuthSession(
                            tokens.accessToken(), new User(me.id(), me.displayName()),
                            Instant.now().plusSeconds(tokens.expiresIn())),
                    refresh);
        } finally {
            Arrays.fill(refresh, '\0');
        }
    }

    /**
     * POST with no payload to one of the deletion transition paths, mapped to the domain deletion
     * record.
     */
    private CompletableFuture<CampaignGovernance.CampaignDeletion> deletion(
            ServerProfile profile, AuthSession session, String path) {
        return dto(profile, path, "POST", null, session, 0,
                LifecycleDtos.CampaignDeletionResponse.class)
                .thenApply(MinoNorApi::campaignDeletion);
    }

    /**
     * Generic call for the older API: builds the request with jsonRequest inside the async block
     * so serialization errors fail the future, then parses the reply into type.
     */
    private <T> CompletableFuture<T> dto(
            ServerProfile profile, String path, String method, Object body, AuthSession session,
            long expectedVersion, Class<T> type) {
        return async(() -> execute(jsonRequest(profile, path, method, body, session, expectedVersion),
                mapper.constructType(type)));
    }

    /**
     * Generic call for the version-2 API. The session is required, the idempotency key is added
     * only when non-null, and jsonBody supplies an empty body for POST, PUT or PATCH without a
     * payload.
     */
    private <T> CompletableFuture<T> dtoV2(
            ServerProfile profile, String path, String method, Object body,
            AuthSession session, String idempotencyKey, Class<T> type) {
        return async(() -> {
            var builder = new Request.Builder()
                    .url(HttpUrl.get(profile.apiV2(path).toString()))
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + session.bearerToken());
            if (idempotencyKey != null) builder.header("Idempotency-Key", idempotencyKey);
            return execute(builder.method(method, jsonBody(method, body)).build(),
                    mapper.constructType(type));
        });
    }

    /**
     * Strict key rule: 16 to 200 characters drawn from letters, digits, dot, underscore, tilde and
     * hyphen. For example a 36-character UUID string passes, while a 10-character key or one
     * containing a space fails.
     */
    private static void requireIdempotencyKey(String value) {
        if (value == null
                || !value.matches("^[A-Za-z0-9._~-]{16,200}$")) {
            throw new IllegalArgumentException("invalid idempotency key");
        }
    }

    /**
     * Wraps upload content in a body that declares its size up front and checks while writing that
     * the source produces exactly that many bytes. Too many bytes fail before the extra chunk is
     * written, and too few fail at the end.
     */
    private static RequestBody streamingBody(UploadContent content) {
        return new RequestBody() {
            @Override public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }
            @Override public long contentLength() { return content.size(); }
            @Override public void writeTo(BufferedSink sink) throws IOException {
                try (var input = content.openStream()) {
                    var buffer = new byte[65_536];
                    long total = 0;
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        total += read;
                        if (total > content.size()) {
                            throw new IOException("upload source exceeded declared size");
                        }
                        sink.write(buffer, 0, read);
                    }
                    if (total != content.size()) {
                        throw new IOException("upload source did not match declared size");
                    }
                }
            }
        };
    }

    /**
     * Version-2 call that always sends If-Match and always attaches a body, empty when the payload
     * is null, so it suits POST, PUT and PATCH. A negative version fails the future before any
     * request.
     */
    private <T> CompletableFuture<T> dtoV2Versioned(
            ServerProfile profile, String path, String method, Object body,
            AuthSession session, long expectedVersion, Class<T> type) {
        if (expectedVersion < 0) {
            return failed(new IllegalArgumentException("expectedVersion cannot be negative"));
        }
        return async(() -> execute(new Request.Builder()
                .url(HttpUrl.get(profile.apiV2(path).toString()))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + session.bearerToken())
                .header("If-Match", etag(expectedVersion))
                .method(method, body == null
                        ? RequestBody.create(new byte[0])
                        : RequestBody.create(mapper.writeValueAsString(body), JSON))
                .build(), mapper.constructType(type)));
    }

    /**
     * Adds If-Match only for a positive expectedVersion, so 0 is the unconditional case for the
     * older API.
     */
    private Request jsonRequest(
            ServerProfile profile, String path, String method, Object body, AuthSession session,
            long expectedVersion) throws IOException {
        var builder = request(profile, path, session);
        if (expectedVersion > 0) builder.header("If-Match", etag(expectedVersion));
        return builder.method(method, jsonBody(method, body)).build();
    }

    /**
     * A non-null payload is serialized as JSON. A null payload becomes an empty body for POST, PUT
     * and PATCH, which OkHttp requires, and no body otherwise, since OkHttp rejects a body on GET.
     */
    private RequestBody jsonBody(String method, Object body) throws IOException {
        return body != null
                ? RequestBody.create(mapper.writeValueAsString(body), JSON)
                : ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)
                        ? RequestBody.create(new byte[0])
                        : null);
    }

    /**
     * Base builder for older-API requests. The Authorization header is added only when a session
     * is given, which lets the auth start and poll calls run without one.
     */
    private Request.Builder request(ServerProfile profile, String path, AuthSession session) {
        var builder = new Request.Builder()
                .url(HttpUrl.get(profile.api(path).toString()))
                .header("Accept", "application/json");
        if (session != null) {
            builder.header("Authorization", "Bearer " + session.bearerToken());
        }
        return builder;
    }

    /**
     * Used where tokens arrive as plain values rather than in a session, such as right after login
     * or refresh.
     */
    private Request.Builder requestWithBearer(
            ServerProfile profile, String path, String accessToken) {
        return new Request.Builder()
                .url(HttpUrl.get(profile.api(path).toString()))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken);
    }

    /**
     * Follows cursors until the server returns none, requesting 100 items per page. For example
     * cursors "a", then "b", then null take three requests. The seen set stops the loop by
     * throwing if a cursor repeats.
     */
    private <T> List<T> listAllPages(
            ServerProfile profile, String path, Class<T> type, AuthSession session) throws IOException {
        var base = HttpUrl.get(profile.api(path).toString());
        var items = new ArrayList<T>();
        var seenCursors = new HashSet<String>();
        String cursor = null;
        do {
            // Each page is built from the base URL, so the query holds only limit and the current
            // cursor; HttpUrl encodes the cursor.
            var url = base.newBuilder().addQueryParameter("limit", "100");
            if (cursor != null) url.addQueryParameter("cursor", cursor);
            var builder = new Request.Builder()
                    .url(url.build())
                    .header("Accept", "application/json")
                    .get();
            if (session != null) {
                builder.header("Authorization", "Bearer " + session.bearerToken());
            }
            ApiDtos.Page<T> page = execute(builder.build(), pageType(type));
            items.addAll(page.items());
            cursor = page.nextCursor();
            // A repeated cursor would otherwise loop forever, so it aborts the whole listing and
            // discards the pages already fetched.
            if (cursor != null && !seenCursors.add(cursor)) {
                throw new IOException("Server repeated a pagination cursor");
            }
        } while (cursor != null);
        // List.copyOf returns an unmodifiable list and throws NullPointerException if any page
        // contained a null item.
        return List.copyOf(items);
    }

    /**
     * Central reader for JSON replies: reads the whole body as text, maps non-2xx statuses to
     * TransportException, rejects a blank success body and then deserializes into type. The
     * response is closed on every path.
     */
    private <T> T execute(Request request, JavaType type) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            var body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) throw transportError(response.code(), body);
            // A success with no content is an error here, so endpoints that may reply with an
            // empty body must use executeEmpty.
            if (body.trim().isEmpty()) {
                throw new IOException("Server returned an empty response");
            }
            return mapper.readValue(body, type);
        }
    }

    /**
     * Like execute, but ignores the content of a success; the body is still read so the response
     * is fully consumed before it closes.
     */
    private void executeEmpty(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            var body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) throw transportError(response.code(), body);
        }
    }

    /**
     * Builds the error for a failed status. Defaults are "http_error" and a message naming the
     * status; for example a 503 with a non-JSON body gives "Server request failed (HTTP 503)".
     * Fields from a JSON error body replace the defaults.
     */
    private TransportException transportError(int statusCode, String body) {
        var code = "http_error";
        var message = "Server request failed (HTTP " + statusCode + ")";
        UUID requestId = null;
        try {
            JsonNode root = mapper.readTree(body);
            JsonNode error = root.path("error");
            // Only textual fields replace the defaults, so a numeric or missing code keeps
            // "http_error".
            if (error.path("code").isTextual()) code = error.path("code").asText();
            if (error.path("message").isTextual()) message = error.path("message").asText();
            // A requestId that is not a valid UUID makes fromString throw
            // IllegalArgumentException; the catch keeps the code and message already read and
            // leaves requestId null.
            if (root.path("requestId").isTextual()) {
                requestId = UUID.fromString(root.path("requestId").asText());
            }
        } catch (JsonProcessingException | IllegalArgumentException ignored) {
            // Bodies that are not the JSON error contract keep the generic status text.
        }
        return new TransportException(statusCode, code, message, requestId);
    }

    /**
     * Builds the runtime type Page<itemType> so Jackson can deserialize the generic page, which a
     * class literal cannot express.
     */
    private JavaType pageType(Class<?> itemType) {
        return mapper.getTypeFactory().constructParametricType(ApiDtos.Page.class, itemType);
    }

    /**
     * Runs the supplier on the executor. CompletableFuture wraps any thrown exception in a
     * CompletionException unless it already is one, so in both branches the future fails with the
     * original exception as its cause.
     */
    private <T> CompletableFuture<T> async(IoSupplier<T> supplier) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return supplier.get();
            } catch (TransportException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, executor);
    }

    /**
     * Turns a secret array into a String and then overwrites the caller's array with zeros, so the
     * array is empty after the call and must not be reused. A null array throws
     * NullPointerException.
     */
    private static String consume(char[] input) {
        Objects.requireNonNull(input, "secret");
        try {
            return new String(input);
        } finally {
            Arrays.fill(input, '\0');
        }
    }

    /**
     * Formats a version as a quoted entity tag; for example 12 becomes "v12" including the quotes.
     */
    private static String etag(long version) {
        return "\"v" + version + "\"";
    }

    /**
     * Rejects OWNER for role-assignment requests so ownership moves only through the owner
     * invitation flow.
     */
    private static void requireAssignableRole(MemberRole role) {
        if (role == MemberRole.OWNER) {
            throw new IllegalArgumentException("role must be subordinate to owner");
        }
    }

    /**
     * Converts each element in order and returns an unmodifiable copy, which rejects a converter
     * that returns null.
     */
    private static <S, T> List<T> map(List<S> source, Function<S, T> converter) {
        var result = new ArrayList<T>(source.size());
        for (S item : source) result.add(converter.apply(item));
        return List.copyOf(result);
    }

    /**
     * Returns a future that is already failed with the given error unwrapped, used for argument
     * checks that should be reported through the future rather than thrown.
     */
    private static <T> CompletableFuture<T> failed(Throwable error) {
        var future = new CompletableFuture<T>();
        future.completeExceptionally(error);
        return future;
    }

    /**
     * Copies the invitation fields and maps the status by enum name; a name missing from the
     * domain enum makes valueOf throw inside the calling stage.
     */
    private static CampaignGovernance.OwnerInvitation ownerInvitation(
            LifecycleDtos.OwnerInvitationResponse dto) {
        return new CampaignGovernance.OwnerInvitation(
                dto.id(), dto.campaignId(), dto.candidateMemberId(), dto.invitedByUserId(),
                CampaignGovernance.InvitationStatus.valueOf(dto.status().name()), dto.createdAt(),
                dto.expiresAt(), dto.acceptedAt(), dto.cancelledAt());
    }

    /**
     * Same name-based status mapping for deletion records, keeping the approval counts and purge
     * time.
     */
    private static CampaignGovernance.CampaignDeletion campaignDeletion(
            LifecycleDtos.CampaignDeletionResponse dto) {
        return new CampaignGovernance.CampaignDeletion(
                dto.id(), dto.campaignId(), CampaignGovernance.DeletionStatus.valueOf(dto.status().name()),
                dto.requiredApprovals(), dto.receivedApprovals(), dto.purgeAfter(), dto.createdAt());
    }

    /**
     * Maps only the state and purge time of an account deletion reply.
     */
    private static CampaignGovernance.AccountDeletion accountDeletion(
            LifecycleDtos.AccountDeletionResponse dto) {
        return new CampaignGovernance.AccountDeletion(
                CampaignGovernance.AccountDeletionState.valueOf(dto.status().name()),
                dto.purgeAfter());
    }

    /**
     * Supplier form that may throw checked exceptions, so request code inside async can call
     * IOException-throwing helpers directly.
     */
    @FunctionalInterface
    private interface IoSupplier<T> {
        T get() throws Exception;
    }

    /**
     * Result of downloadAudio: the written file, the normalized lowercase audio type and the
     * number of bytes written, which is at least 1.
     */
    public record DownloadedAudio(File file, String contentType, long size) {}


    /**
     * Result of downloadImage, with the same fields as the audio result.
     */
    public record DownloadedImage(File file, String contentType, long size) {}

    /**
     * Result of downloadDirectAttachment; contentType is any value that UploadContentType
     * accepted.
     */
    public record DownloadedAttachment(File file, String contentType, long size) {}

}
