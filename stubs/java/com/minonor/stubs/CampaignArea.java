// Stand-in for the MinoNor server's campaigns and campaign access: campaigns, members, the
// campaign hub, invitations, owner invitations / self-demotion, and campaign deletion requests.
package com.minonor.stubs;

import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.LifecycleDtos;
import com.minonor.protocol.WorkspaceDtos;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

/**
 * The calls {@code MinoNorApi} makes for campaigns. v1 lists are pages
 * ({@code items}, {@code nextCursor}); writes to versioned rows check If-Match (412
 * {@code version_conflict} when stale). Rules kept: only active members see a campaign (others
 * get 404); owners and GMs edit it and manage members; only owners archive, invite owners and
 * handle deletion (those need a recent MFA confirmation, as the app always asks for one first);
 * archived campaigns are read-only; the owner role is never granted through member or
 * invitation calls; the last owner cannot step down.
 */
public final class CampaignArea implements Area {
    private static final List<String> HUBS = List.of("dashboard", "live", "story", "world", "roster", "studio");

    private final StandInServer server;

    CampaignArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void register(Routes routes) {
        String c = "/api/v1/campaigns/{campaignId}";
        routes.get(Routes.API, "/api/v1/campaigns", this::listCampaigns);
        routes.post(Routes.API, "/api/v1/campaigns", this::createCampaign);
        routes.get(Routes.API, c, this::getCampaign);
        routes.patch(Routes.API, c, this::patchCampaign);
        routes.get(Routes.API, c + "/members", this::listMembers);
        routes.post(Routes.API, c + "/members/by-handle", this::addMemberByHandle);
        routes.patch(Routes.API, c + "/members/{memberId}", this::changeMemberRole);
        routes.delete(Routes.API, c + "/members/{memberId}", this::removeMember);
        routes.get(Routes.API, "/api/v2/campaigns/{campaignId}/hub", this::hub);
        routes.post(Routes.API, c + "/owner-invitations", this::inviteOwner);
        routes.post(Routes.API, c + "/owner-invitations/{invitationId}/accept", this::acceptOwnerInvitation);
        routes.post(Routes.API, c + "/owner-self-demotion", this::selfDemote);
        routes.post(Routes.API, c + "/deletion-requests", this::requestDeletion);
        routes.get(Routes.API, c + "/deletion-requests/active", this::activeDeletion);
        routes.post(Routes.API, c + "/deletion-requests/{deletionId}/approve", this::approveDeletion);
        routes.post(Routes.API, c + "/deletion-requests/{deletionId}/cancel", this::cancelDeletion);
        routes.get(Routes.API, "/api/v2/me/invitations", this::myInvitations);
        routes.post(Routes.API, "/api/v2/me/invitations/{invitationId}", this::decideInvitation);
        routes.post(Routes.API, "/api/v2/campaigns/{campaignId}/invitations", this::createInvitation);
    }

    // ---------------------------------------------------------------- access, shared with other areas

    /** A signed-in caller's view of one campaign. */
    public record Access(StandInState.User user, StandInState.CampaignRecord campaign,
                         StandInState.MemberRecord member) {
        public Access requireManager() {
            if (!member.manager()) throw ApiError.forbidden("Only the campaign's owners and GMs can do this.");
            return this;
        }

        public Access requireOwner() {
            if (!member.owner()) throw ApiError.forbidden("Only the campaign's owners can do this.");
            return this;
        }

        public Access requireActive() {
            if (campaign.archived()) {
                throw ApiError.conflict("campaign_archived", "This campaign is archived and read-only.");
            }
            return this;
        }
    }

    /**
     * The caller (from the bearer token) and the campaign in {@code {campaignId}}: 401 without a
     * valid token, 404 when the campaign does not exist or the caller is not an active member.
     */
    public static Access access(Exchange exchange) {
        return access(exchange, exchange.uuidParam("campaignId"));
    }

    public static Access access(Exchange exchange, UUID campaignId) {
        StandInState.User user = exchange.user();
        return access(exchange.state(), user, campaignId);
    }

    static Access access(StandInState state, StandInState.User user, UUID campaignId) {
        StandInState.CampaignRecord campaign = state.campaigns.get(campaignId);
        Optional<StandInState.MemberRecord> member = campaign == null
                ? Optional.empty() : state.activeMember(campaignId, user.id);
        if (member.isEmpty()) throw ApiError.notFound("This campaign does not exist or you are not a member.");
        return new Access(user, campaign, member.get());
    }

    /** A v1 page of {@code items} from {@code ?limit=} (1..100) and {@code ?cursor=} (an offset). */
    public static <T> ApiDtos.Page<T> page(Exchange exchange, List<T> items) {
        int limit = exchange.intQuery("limit", 100, 1, 100);
        int offset = 0;
        String cursor = exchange.query("cursor");
        if (cursor != null) {
            try {
                if (!cursor.startsWith("o")) throw new NumberFormatException();
                offset = Integer.parseInt(cursor.substring(1));
                if (offset < 0 || offset > items.size()) throw new NumberFormatException();
            } catch (NumberFormatException bad) {
                throw ApiError.badRequest("The cursor is not valid.");
            }
        }
        int end = Math.min(items.size(), offset + limit);
        String next = end < items.size() ? "o" + end : null;
        return new ApiDtos.Page<>(new ArrayList<>(items.subList(offset, end)), next);
    }

    // ---------------------------------------------------------------- campaigns

    private MockResponse listCampaigns(Exchange exchange) {
        StandInState.User user = exchange.user();
        List<ApiDtos.CampaignDto> items = new ArrayList<>();
        for (StandInState.CampaignRecord campaign : exchange.state().campaignsOf(user.id)) items.add(campaign.dto());
        return exchange.ok(page(exchange, items));
    }

    private MockResponse createCampaign(Exchange exchange) {
        StandInState.User user = exchange.user();
        ApiDtos.CreateCampaignRequest request = exchange.body(ApiDtos.CreateCampaignRequest.class);
        StandInState.CampaignRecord campaign = exchange.state().createCampaign(user, request.name(),
                request.description(), request.systemKey(), request.systemData());
        return exchange.created(campaign.dto());
    }

    private MockResponse getCampaign(Exchange exchange) {
        return exchange.ok(access(exchange).campaign().dto());
    }

    private MockResponse patchCampaign(Exchange exchange) {
        Access access = access(exchange);
        StandInState.CampaignRecord campaign = access.campaign();
        ApiDtos.PatchCampaignRequest patch = exchange.body(ApiDtos.PatchCampaignRequest.class);
        boolean statusChange = patch.status() != null && patch.status() != campaign.status;
        boolean fieldEdit = patch.name() != null || patch.description() != null
                || patch.systemKey() != null || patch.systemData() != null;
        if (statusChange) access.requireOwner();
        if (fieldEdit) access.requireManager();
        exchange.requireVersion(campaign.version);
        ApiDtos.CampaignStatusDto resulting = patch.status() == null ? campaign.status : patch.status();
        if (fieldEdit && resulting == ApiDtos.CampaignStatusDto.ARCHIVED) {
            throw ApiError.conflict("campaign_archived", "This campaign is archived and read-only.");
        }
        if (statusChange && resulting == ApiDtos.CampaignStatusDto.ACTIVE
                && exchange.state().activeDeletion(campaign.id).isPresent()) {
            throw ApiError.conflict("deletion_pending", "Cancel the pending deletion before restoring the campaign.");
        }
        campaign.status = resulting;
        if (patch.name() != null) campaign.name = patch.name();
        if (patch.description() != null) campaign.description = patch.description();
        if (patch.systemKey() != null) campaign.systemKey = patch.systemKey();
        if (patch.systemData() != null) campaign.systemData = patch.systemData();
        exchange.state().touch(campaign);
        return exchange.ok(campaign.dto());
    }

    // ---------------------------------------------------------------- members

    private MockResponse listMembers(Exchange exchange) {
        Access access = access(exchange);
        List<ApiDtos.CampaignMemberDto> items = new ArrayList<>();
        for (StandInState.MemberRecord member : exchange.state().activeMembers(access.campaign().id)) {
            items.add(member.dto());
        }
        return exchange.ok(page(exchange, items));
    }

    private MockResponse addMemberByHandle(Exchange exchange) {
        Access access = access(exchange).requireManager().requireActive();
        LifecycleDtos.MemberByHandleRequest request = exchange.body(LifecycleDtos.MemberByHandleRequest.class);
        StandInState.User target = exchange.state().findUser(request.handle()).orElseThrow(() ->
                new ApiError(404, "user_not_found", "No Antimatter Zone account has the handle @"
                        + request.handle().toLowerCase(Locale.ROOT) + "."));
        return exchange.created(join(exchange.state(), access.campaign(), target, request.role()).dto());
    }

    private MockResponse changeMemberRole(Exchange exchange) {
        Access access = access(exchange).requireManager().requireActive();
        StandInState.MemberRecord member = memberOf(exchange.state(), access.campaign(), exchange.uuidParam("memberId"));
        ApiDtos.ChangeMemberRoleRequest request = exchange.body(ApiDtos.ChangeMemberRoleRequest.class);
        if (member.owner()) {
            throw ApiError.forbidden("An owner's role changes only through owner invitations and stepping down.");
        }
        exchange.requireVersion(member.version);
        member.role = request.role();
        member.version++;
        return exchange.ok(member.dto());
    }

    private MockResponse removeMember(Exchange exchange) {
        Access access = access(exchange);
        StandInState.MemberRecord member = memberOf(exchange.state(), access.campaign(), exchange.uuidParam("memberId"));
        boolean leaving = member.id.equals(access.member().id);
        if (!leaving) access.requireManager();
        if (member.owner()) {
            throw ApiError.forbidden("An owner cannot be removed; owners step down first.");
        }
        exchange.requireVersion(member.version);
        StandInState state = exchange.state();
        member.removedAt = state.now();
        member.version++;
        // Characters assigned to the member become unassigned.
        for (StandInState.CharacterRecord character : state.liveCharacters(access.campaign().id)) {
            if (member.id.equals(character.assignedMemberId)) {
                character.assignedMemberId = null;
                character.version++;
                character.updatedAt = state.now();
            }
        }
        return exchange.noContent();
    }

    private MockResponse hub(Exchange exchange) {
        Access access = access(exchange);
        StandInState.CampaignRecord campaign = access.campaign();
        List<WorkspaceDtos.CampaignRoleSummary> roles = new ArrayList<>();
        roles.add(role(campaign, "owner", "Owner", 100, List.of("campaign.manage", "campaign.archive",
                "campaign.delete", "members.manage", "owners.manage", "characters.manage")));
        roles.add(role(campaign, "gm", "Game master", 80, List.of("campaign.manage", "members.manage",
                "characters.manage")));
        roles.add(role(campaign, "player", "Player", 50, List.of("characters.own")));
        roles.add(role(campaign, "scribe", "Scribe", 40, List.of("story.write")));
        roles.add(role(campaign, "spectator", "Spectator", 10, List.of("campaign.view")));
        return exchange.ok(new WorkspaceDtos.CampaignHub(campaign.id, access.member().id, HUBS,
                campaign.channelId, roleKey(access.member().role),
                server.area(LiveArea.class).activeSession(campaign.id).orElse(null), roles));
    }

    // ---------------------------------------------------------------- owners

    private MockResponse inviteOwner(Exchange exchange) {
        Access access = access(exchange).requireOwner().requireActive();
        exchange.userWithRecentMfa();
        LifecycleDtos.OwnerInvitationRequest request = exchange.body(LifecycleDtos.OwnerInvitationRequest.class);
        return exchange.created(inviteOwner(exchange.state(), access, request.memberId()).dto());
    }

    private MockResponse acceptOwnerInvitation(Exchange exchange) {
        Access access = access(exchange);
        exchange.userWithRecentMfa();
        return exchange.ok(acceptOwner(exchange.state(), access, exchange.uuidParam("invitationId")).dto());
    }

    private MockResponse selfDemote(Exchange exchange) {
        Access access = access(exchange).requireOwner();
        exchange.userWithRecentMfa();
        LifecycleDtos.OwnerSelfDemoteRequest request = exchange.body(LifecycleDtos.OwnerSelfDemoteRequest.class);
        StandInState.MemberRecord member = access.member();
        exchange.checkOptionalVersion(member.version);
        long owners = exchange.state().activeMembers(access.campaign().id).stream()
                .filter(StandInState.MemberRecord::owner).count();
        if (owners < 2) {
            throw ApiError.conflict("last_owner", "A campaign needs another owner before you step down.");
        }
        member.role = request.role();
        member.version++;
        return exchange.ok(member.dto());
    }

    // ---------------------------------------------------------------- deletion

    private MockResponse requestDeletion(Exchange exchange) {
        Access access = access(exchange).requireOwner();
        exchange.userWithRecentMfa();
        return exchange.created(requestDeletion(exchange.state(), access).dto());
    }

    private MockResponse activeDeletion(Exchange exchange) {
        Access access = access(exchange);
        Optional<StandInState.DeletionRecord> deletion = exchange.state().activeDeletion(access.campaign().id);
        return deletion.isEmpty() ? exchange.noContent() : exchange.ok(deletion.get().dto());
    }

    private MockResponse approveDeletion(Exchange exchange) {
        Access access = access(exchange).requireOwner();
        exchange.userWithRecentMfa();
        return exchange.ok(approveDeletion(exchange.state(), access, exchange.uuidParam("deletionId")).dto());
    }

    private MockResponse cancelDeletion(Exchange exchange) {
        Access access = access(exchange).requireOwner();
        exchange.userWithRecentMfa();
        StandInState.DeletionRecord deletion = activeDeletionNamed(exchange.state(), access, exchange.uuidParam("deletionId"));
        deletion.status = LifecycleDtos.DeletionStatus.CANCELLED;
        deletion.purgeAfter = null;
        return exchange.ok(deletion.dto());
    }

    // ---------------------------------------------------------------- invitations

    private MockResponse myInvitations(Exchange exchange) {
        StandInState.User user = exchange.user();
        return exchange.ok(new WorkspaceDtos.CampaignInvitationList(pendingFor(exchange.state(), user), null));
    }

    private MockResponse decideInvitation(Exchange exchange) {
        StandInState.User user = exchange.user();
        WorkspaceDtos.CampaignInvitationDecision request = exchange.body(WorkspaceDtos.CampaignInvitationDecision.class);
        return exchange.ok(decide(exchange.state(), user, exchange.uuidParam("invitationId"),
                "accept".equals(request.decision())));
    }

    private MockResponse createInvitation(Exchange exchange) {
        Access access = access(exchange).requireManager().requireActive();
        WorkspaceDtos.CampaignInvitationCreate request = exchange.body(WorkspaceDtos.CampaignInvitationCreate.class);
        return exchange.created(invite(exchange.state(), access, request.targetKind(), request.targetHandle(),
                request.initialRoleKey()));
    }

    // ---------------------------------------------------------------- rules shared by HTTP and test calls

    private static StandInState.MemberRecord join(StandInState state, StandInState.CampaignRecord campaign,
                                                  StandInState.User user, ApiDtos.MemberRoleDto role) {
        if (role == ApiDtos.MemberRoleDto.OWNER) {
            throw ApiError.badRequest("The owner role is granted only through owner invitations.");
        }
        if (state.activeMember(campaign.id, user.id).isPresent()) {
            throw ApiError.conflict("already_member", "@" + user.handle + " is already a member of this campaign.");
        }
        return state.addMember(campaign, user, role);
    }

    private static StandInState.MemberRecord memberOf(StandInState state, StandInState.CampaignRecord campaign,
                                                      UUID memberId) {
        StandInState.MemberRecord member = state.members.get(memberId);
        if (member == null || !member.campaignId.equals(campaign.id) || !member.active()) {
            throw ApiError.notFound("This member is not in the campaign.");
        }
        return member;
    }

    private static WorkspaceDtos.CampaignInvitation invite(StandInState state, Access access, String targetKind,
                                                           String targetHandle, String roleKey) {
        StandInState.User target = state.findUser(targetHandle).orElseThrow(() ->
                new ApiError(404, "user_not_found", "No Antimatter Zone account has the handle @" + targetHandle + "."));
        ApiDtos.MemberRoleDto role = roleOf(roleKey);
        if (role == null || role == ApiDtos.MemberRoleDto.OWNER) {
            throw new ApiError(400, "validation_failed", "initialRoleKey must be gm, player, scribe or spectator.");
        }
        if (state.activeMember(access.campaign().id, target.id).isPresent()) {
            throw ApiError.conflict("already_member", "@" + target.handle + " is already a member of this campaign.");
        }
        state.expireInvitations();
        for (StandInState.InvitationRecord existing : state.invitations.values()) {
            if (existing.campaignId.equals(access.campaign().id) && existing.target == target
                    && "pending".equals(existing.status)) {
                throw ApiError.conflict("invitation_pending", "@" + target.handle + " already has a pending invitation.");
            }
        }
        return state.invitationDto(state.createInvitation(access.campaign(), access.member(), targetKind, target, roleKey));
    }

    private static List<WorkspaceDtos.CampaignInvitation> pendingFor(StandInState state, StandInState.User user) {
        state.expireInvitations();
        List<WorkspaceDtos.CampaignInvitation> items = new ArrayList<>();
        for (StandInState.InvitationRecord invitation : state.invitations.values()) {
            if (invitation.target == user && "pending".equals(invitation.status)) items.add(state.invitationDto(invitation));
        }
        items.sort(Comparator.comparing(WorkspaceDtos.CampaignInvitation::createdAt).reversed());
        return items.size() > 100 ? new ArrayList<>(items.subList(0, 100)) : items;
    }

    private static WorkspaceDtos.CampaignInvitation decide(StandInState state, StandInState.User user,
                                                           UUID invitationId, boolean accept) {
        state.expireInvitations();
        StandInState.InvitationRecord invitation = state.invitations.get(invitationId);
        if (invitation == null || invitation.target != user) throw ApiError.notFound("This invitation is not known.");
        if (!"pending".equals(invitation.status)) {
            throw ApiError.conflict("invitation_not_pending", "This invitation is already " + invitation.status + ".");
        }
        StandInState.CampaignRecord campaign = state.campaigns.get(invitation.campaignId);
        if (accept) {
            if (campaign.archived()) {
                throw ApiError.conflict("campaign_archived", "This campaign is archived and read-only.");
            }
            if (state.activeMember(campaign.id, user.id).isEmpty()) {
                state.addMember(campaign, user, roleOf(invitation.initialRoleKey));
            }
        }
        invitation.status = accept ? "accepted" : "declined";
        invitation.respondedAt = state.now();
        return state.invitationDto(invitation);
    }

    private static StandInState.OwnerInvitationRecord inviteOwner(StandInState state, Access access, UUID memberId) {
        StandInState.MemberRecord candidate = memberOf(state, access.campaign(), memberId);
        if (candidate.owner()) throw ApiError.conflict("already_owner", "This member is already an owner.");
        for (StandInState.OwnerInvitationRecord existing : state.ownerInvitations.values()) {
            if (existing.candidateMemberId.equals(memberId)
                    && existing.status == LifecycleDtos.InvitationStatus.PENDING
                    && existing.expiresAt.isAfter(Instant.now())) {
                throw ApiError.conflict("owner_invitation_pending", "This member already has a pending owner invitation.");
            }
        }
        return state.createOwnerInvitation(access.campaign().id, memberId, access.user().id);
    }

    private static StandInState.MemberRecord acceptOwner(StandInState state, Access access, UUID invitationId) {
        StandInState.OwnerInvitationRecord invitation = state.ownerInvitations.get(invitationId);
        if (invitation == null || !invitation.campaignId.equals(access.campaign().id)
                || !invitation.candidateMemberId.equals(access.member().id)) {
            throw ApiError.notFound("This owner invitation is not addressed to you.");
        }
        if (invitation.status == LifecycleDtos.InvitationStatus.PENDING && invitation.expiresAt.isBefore(Instant.now())) {
            invitation.status = LifecycleDtos.InvitationStatus.EXPIRED;
        }
        if (invitation.status != LifecycleDtos.InvitationStatus.PENDING) {
            throw ApiError.conflict("invitation_not_pending", "This owner invitation is "
                    + invitation.status.name().toLowerCase(Locale.ROOT) + ".");
        }
        access.requireActive();
        invitation.status = LifecycleDtos.InvitationStatus.ACCEPTED;
        invitation.acceptedAt = state.now();
        StandInState.MemberRecord member = access.member();
        member.role = ApiDtos.MemberRoleDto.OWNER;
        member.version++;
        return member;
    }

    private static StandInState.DeletionRecord requestDeletion(StandInState state, Access access) {
        if (!access.campaign().archived()) {
            throw ApiError.conflict("campaign_not_archived", "Archive the campaign before requesting its deletion.");
        }
        if (state.activeDeletion(access.campaign().id).isPresent()) {
            throw ApiError.conflict("deletion_already_requested", "A deletion request is already pending.");
        }
        StandInState.DeletionRecord deletion = state.createDeletion(access.campaign().id);
        deletion.requiredApprovals = (int) Math.max(1, Math.min(20,
                state.activeMembers(access.campaign().id).stream().filter(StandInState.MemberRecord::owner).count()));
        deletion.approvedByUserIds.add(access.user().id);
        scheduleIfApproved(state, deletion);
        return deletion;
    }

    private static StandInState.DeletionRecord approveDeletion(StandInState state, Access access, UUID deletionId) {
        StandInState.DeletionRecord deletion = activeDeletionNamed(state, access, deletionId);
        if (!deletion.approvedByUserIds.add(access.user().id)) {
            throw ApiError.conflict("already_approved", "You already approved this deletion.");
        }
        scheduleIfApproved(state, deletion);
        return deletion;
    }

    private static StandInState.DeletionRecord activeDeletionNamed(StandInState state, Access access, UUID deletionId) {
        StandInState.DeletionRecord deletion = state.deletions.get(deletionId);
        if (deletion == null || !deletion.campaignId.equals(access.campaign().id)) {
            throw ApiError.notFound("This deletion request is not known.");
        }
        if (!deletion.active()) throw ApiError.conflict("deletion_cancelled", "This deletion request was cancelled.");
        return deletion;
    }

    private static void scheduleIfApproved(StandInState state, StandInState.DeletionRecord deletion) {
        if (deletion.approvedByUserIds.size() >= deletion.requiredApprovals
                && deletion.status == LifecycleDtos.DeletionStatus.AWAITING_APPROVALS) {
            deletion.status = LifecycleDtos.DeletionStatus.SCHEDULED;
            deletion.purgeAfter = state.now().plus(Duration.ofDays(30));
        }
    }

    private static WorkspaceDtos.CampaignRoleSummary role(StandInState.CampaignRecord campaign, String key,
                                                          String name, int rank, List<String> permissions) {
        return new WorkspaceDtos.CampaignRoleSummary(campaign.roleIds.get(key), key, name, "builtin", rank, permissions);
    }

    static String roleKey(ApiDtos.MemberRoleDto role) {
        return role.name().toLowerCase(Locale.ROOT);
    }

    static ApiDtos.MemberRoleDto roleOf(String key) {
        for (ApiDtos.MemberRoleDto role : ApiDtos.MemberRoleDto.values()) {
            if (roleKey(role).equals(key)) return role;
        }
        return null;
    }

    // ---------------------------------------------------------------- test-facing calls ("the other side")

    /** Creates a campaign owned by the user and returns its id. */
    public UUID createCampaignAs(String handle, String name) {
        StandInState state = server.state();
        synchronized (state) {
            return state.createCampaign(state.requireUser(handle), name, "", "generic", Map.of()).id;
        }
    }

    /** Adds the user to the campaign with a (non-owner) role, skipping the invitation; returns the member id. */
    public UUID addMemberDirectly(UUID campaignId, String handle, ApiDtos.MemberRoleDto role) {
        StandInState state = server.state();
        synchronized (state) {
            return join(state, requireCampaign(state, campaignId), state.requireUser(handle), role).id;
        }
    }

    /** The inviter (a manager of the campaign) invites a handle with a role key; returns the invitation id. */
    public UUID inviteAs(String inviterHandle, UUID campaignId, String targetHandle, String roleKey) {
        StandInState state = server.state();
        synchronized (state) {
            Access access = access(state, state.requireUser(inviterHandle), campaignId).requireManager().requireActive();
            return invite(state, access, "exact_handle", targetHandle, roleKey).id();
        }
    }

    /** The newest pending invitation addressed to the user. */
    public Optional<UUID> latestPendingInvitationFor(String handle) {
        StandInState state = server.state();
        synchronized (state) {
            List<WorkspaceDtos.CampaignInvitation> pending = pendingFor(state, state.requireUser(handle));
            return pending.isEmpty() ? Optional.empty() : Optional.of(pending.get(0).id());
        }
    }

    /** The invited user accepts or declines, as their own client would. */
    public WorkspaceDtos.CampaignInvitation decideInvitationAs(String handle, UUID invitationId, boolean accept) {
        StandInState state = server.state();
        synchronized (state) {
            return decide(state, state.requireUser(handle), invitationId, accept);
        }
    }

    /** An owner invites a member of the campaign to become an owner; returns the owner invitation id. */
    public UUID inviteOwnerAs(String ownerHandle, UUID campaignId, String candidateHandle) {
        StandInState state = server.state();
        synchronized (state) {
            Access owner = access(state, state.requireUser(ownerHandle), campaignId).requireOwner().requireActive();
            StandInState.MemberRecord candidate = state.activeMember(campaignId, state.requireUser(candidateHandle).id)
                    .orElseThrow(() -> new IllegalArgumentException(candidateHandle + " is not a member"));
            return inviteOwner(state, owner, candidate.id).id;
        }
    }

    /** The candidate accepts an owner invitation, as their own client would. */
    public void acceptOwnerInvitationAs(String handle, UUID campaignId, UUID invitationId) {
        StandInState state = server.state();
        synchronized (state) {
            acceptOwner(state, access(state, state.requireUser(handle), campaignId), invitationId);
        }
    }

    /** Another owner approves the campaign's pending deletion. */
    public LifecycleDtos.CampaignDeletionResponse approveDeletionAs(String ownerHandle, UUID campaignId) {
        StandInState state = server.state();
        synchronized (state) {
            Access owner = access(state, state.requireUser(ownerHandle), campaignId).requireOwner();
            StandInState.DeletionRecord deletion = state.activeDeletion(campaignId)
                    .orElseThrow(() -> new IllegalStateException("no pending deletion"));
            return approveDeletion(state, owner, deletion.id).dto();
        }
    }

    /** Another client renames the campaign (its version goes up, so the app's next save is stale). */
    public ApiDtos.CampaignDto concurrentCampaignEdit(UUID campaignId, String newName) {
        StandInState state = server.state();
        synchronized (state) {
            StandInState.CampaignRecord campaign = requireCampaign(state, campaignId);
            campaign.name = newName;
            state.touch(campaign);
            return campaign.dto();
        }
    }

    public Optional<UUID> campaignIdNamed(String name) {
        StandInState state = server.state();
        synchronized (state) {
            UUID found = null;
            for (StandInState.CampaignRecord campaign : state.campaigns.values()) {
                if (campaign.name.equals(name)) found = campaign.id;
            }
            return Optional.ofNullable(found);
        }
    }

    public Optional<ApiDtos.CampaignDto> campaign(UUID campaignId) {
        StandInState state = server.state();
        synchronized (state) {
            StandInState.CampaignRecord campaign = state.campaigns.get(campaignId);
            return campaign == null ? Optional.empty() : Optional.of(campaign.dto());
        }
    }

    public List<ApiDtos.CampaignDto> campaignsOf(String handle) {
        StandInState state = server.state();
        synchronized (state) {
            List<ApiDtos.CampaignDto> result = new ArrayList<>();
            for (StandInState.CampaignRecord campaign : state.campaignsOf(state.requireUser(handle).id)) {
                result.add(campaign.dto());
            }
            return result;
        }
    }

    /** Active members, oldest first. */
    public List<ApiDtos.CampaignMemberDto> members(UUID campaignId) {
        StandInState state = server.state();
        synchronized (state) {
            List<ApiDtos.CampaignMemberDto> result = new ArrayList<>();
            for (StandInState.MemberRecord member : state.activeMembers(campaignId)) result.add(member.dto());
            return result;
        }
    }

    public List<WorkspaceDtos.CampaignInvitation> invitations(UUID campaignId) {
        StandInState state = server.state();
        synchronized (state) {
            state.expireInvitations();
            List<WorkspaceDtos.CampaignInvitation> result = new ArrayList<>();
            for (StandInState.InvitationRecord invitation : state.invitations.values()) {
                if (invitation.campaignId.equals(campaignId)) result.add(state.invitationDto(invitation));
            }
            return result;
        }
    }

    public List<LifecycleDtos.OwnerInvitationResponse> ownerInvitations(UUID campaignId) {
        StandInState state = server.state();
        synchronized (state) {
            List<LifecycleDtos.OwnerInvitationResponse> result = new ArrayList<>();
            for (StandInState.OwnerInvitationRecord invitation : state.ownerInvitations.values()) {
                if (invitation.campaignId.equals(campaignId)) result.add(invitation.dto());
            }
            return result;
        }
    }

    public Optional<LifecycleDtos.CampaignDeletionResponse> activeDeletion(UUID campaignId) {
        StandInState state = server.state();
        synchronized (state) {
            return state.activeDeletion(campaignId).map(StandInState.DeletionRecord::dto);
        }
    }

    private static StandInState.CampaignRecord requireCampaign(StandInState state, UUID campaignId) {
        StandInState.CampaignRecord campaign = state.campaigns.get(campaignId);
        if (campaign == null) throw new IllegalArgumentException("no campaign " + campaignId);
        return campaign;
    }
}
