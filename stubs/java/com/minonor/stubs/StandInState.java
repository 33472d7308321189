// Stand-in for the MinoNor server's database: users, sign-in grants and tokens, campaigns,
// members, characters, invitations and deletions, all in memory and built from what the app sends.
package com.minonor.stubs;

import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.LifecycleDtos;
import com.minonor.protocol.WorkspaceDtos;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Shared in-memory state. Every read and write happens while holding this object's monitor
 * ({@code synchronized (state)}); the dispatcher holds it for the whole of each request, and the
 * test-facing calls take it too. Areas added later may keep their own state in their own class
 * and reach users, campaigns and members here.
 */
public final class StandInState {
    /** Access tokens live 900 seconds, the only lifetime the app's token record accepts. */
    public static final long ACCESS_TOKEN_SECONDS = 900;
    /** How long an MFA confirmation counts as recent. */
    public static final Duration RECENT_MFA = Duration.ofMinutes(10);

    private static final SecureRandom RANDOM = new SecureRandom();
    private Instant lastNow = Instant.EPOCH;

    public final Map<UUID, User> users = new LinkedHashMap<>();
    public final Map<UUID, Handoff> handoffs = new LinkedHashMap<>();
    public final Map<UUID, Grant> grants = new LinkedHashMap<>();
    public final Map<String, Grant> grantsByRefreshToken = new LinkedHashMap<>();
    public final Map<String, AccessToken> accessTokens = new LinkedHashMap<>();
    public final Map<UUID, CampaignRecord> campaigns = new LinkedHashMap<>();
    public final Map<UUID, MemberRecord> members = new LinkedHashMap<>();
    public final Map<UUID, CharacterRecord> characters = new LinkedHashMap<>();
    public final Map<UUID, InvitationRecord> invitations = new LinkedHashMap<>();
    public final Map<UUID, OwnerInvitationRecord> ownerInvitations = new LinkedHashMap<>();
    public final Map<UUID, DeletionRecord> deletions = new LinkedHashMap<>();
    public final Map<UUID, WorkspaceDtos.UiPreferences> uiPreferences = new LinkedHashMap<>();
    public final Map<UUID, List<WorkspaceDtos.NotificationItem>> notifications = new LinkedHashMap<>();

    // ---------------------------------------------------------------- helpers

    /** A fresh UUIDv7, the only id form the app accepts. */
    public UUID newId() {
        return UuidV7.next();
    }

    /** Now, in milliseconds, strictly increasing so versions and timestamps order cleanly. */
    public Instant now() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        if (!now.isAfter(lastNow)) now = lastNow.plusMillis(1);
        lastNow = now;
        return now;
    }

    /** An opaque token of 43+ URL-safe characters (the app accepts 32 to 16384). */
    public static String newToken(String prefix) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---------------------------------------------------------------- users

    public static final class User {
        public final UUID id;
        public final String handle;
        public final String displayName;
        public final boolean admin;

        User(UUID id, String handle, String displayName, boolean admin) {
            this.id = id;
            this.handle = handle;
            this.displayName = displayName;
            this.admin = admin;
        }

        public ApiDtos.MeDto me() {
            return new ApiDtos.MeDto(id, displayName, handle, "amz");
        }

        public ApiDtos.UserDto dto() {
            return new ApiDtos.UserDto(id, displayName);
        }
    }

    public User addUser(String handle, String displayName, boolean admin) {
        if (findUser(handle).isPresent()) throw new IllegalArgumentException("handle taken: " + handle);
        User user = new User(newId(), handle.toLowerCase(Locale.ROOT), displayName, admin);
        users.put(user.id, user);
        return user;
    }

    public Optional<User> findUser(String handle) {
        if (handle == null) return Optional.empty();
        String wanted = handle.trim().toLowerCase(Locale.ROOT);
        if (wanted.startsWith("@")) wanted = wanted.substring(1);
        for (User user : users.values()) if (user.handle.equals(wanted)) return Optional.of(user);
        return Optional.empty();
    }

    public User requireUser(String handle) {
        return findUser(handle).orElseThrow(() ->
                new IllegalArgumentException("the stand-in has no user @" + handle));
    }

    // ---------------------------------------------------------------- sign-in

    public enum HandoffStatus { PENDING, APPROVED, DENIED, EXPIRED, CONSUMED }

    /** One browser hand-off (sign-in, MFA step-up, or another flow such as social re-auth). */
    public static final class Handoff {
        public final UUID id;
        public final String pollSecret;
        public final String clientKind;
        public final boolean mfa;
        public final Instant expiresAt;
        public HandoffStatus status = HandoffStatus.PENDING;
        public User approvedBy;
        /** Optional work done when the browser approves (used by flows other than sign-in). */
        public Consumer<User> onApproved;

        Handoff(UUID id, String pollSecret, String clientKind, boolean mfa, Instant expiresAt) {
            this.id = id;
            this.pollSecret = pollSecret;
            this.clientKind = clientKind;
            this.mfa = mfa;
            this.expiresAt = expiresAt;
        }
    }

    /** A signed-in device: its current refresh token and the access tokens issued from it. */
    public static final class Grant {
        public final UUID id;
        public final User user;
        public final Instant createdAt;
        public Instant mfaAt;
        public String refreshToken;
        public boolean revoked;
        public Instant revokedAt;

        Grant(UUID id, User user, Instant createdAt) {
            this.id = id;
            this.user = user;
            this.createdAt = createdAt;
        }

        public boolean recentMfa(Instant now) {
            return mfaAt != null && !mfaAt.plus(RECENT_MFA).isBefore(now);
        }
    }

    public record AccessToken(String token, Grant grant, Instant expiresAt) {}

    /** Opens a grant for the user and returns its first token pair. */
    public ApiTokens openGrant(User user, boolean mfa) {
        Instant now = now();
        Grant grant = new Grant(newId(), user, now);
        if (mfa) grant.mfaAt = now;
        grants.put(grant.id, grant);
        return rotate(grant);
    }

    /** Issues a new refresh token (the old one stops working) and a new access token. */
    public ApiTokens rotate(Grant grant) {
        if (grant.refreshToken != null) grantsByRefreshToken.remove(grant.refreshToken);
        grant.refreshToken = newToken("rt_");
        grantsByRefreshToken.put(grant.refreshToken, grant);
        String access = newToken("at_");
        accessTokens.put(access, new AccessToken(access, grant,
                now().plusSeconds(ACCESS_TOKEN_SECONDS)));
        return new ApiTokens(access, grant.refreshToken);
    }

    public record ApiTokens(String accessToken, String refreshToken) {}

    /** Revokes the grant: its refresh token and every access token issued from it stop working. */
    public void revoke(Grant grant) {
        if (grant.revoked) return;
        grant.revoked = true;
        grant.revokedAt = now();
        grantsByRefreshToken.remove(grant.refreshToken);
        accessTokens.values().removeIf(token -> token.grant() == grant);
    }

    /** The grant behind a bearer token, or empty when it is unknown, expired or revoked. */
    public Optional<Grant> grantForAccessToken(String token) {
        AccessToken access = token == null ? null : accessTokens.get(token);
        if (access == null || access.grant().revoked) return Optional.empty();
        if (access.expiresAt().isBefore(Instant.now())) return Optional.empty();
        return Optional.of(access.grant());
    }

    // ---------------------------------------------------------------- campaigns

    public static final String[] ROLE_KEYS = {"owner", "gm", "player", "scribe", "spectator"};

    public static final class CampaignRecord {
        public final UUID id;
        public final UUID creatorId;
        public final Instant createdAt;
        public final UUID channelId;
        public final Map<String, UUID> roleIds = new LinkedHashMap<>();
        public ApiDtos.CampaignStatusDto status = ApiDtos.CampaignStatusDto.ACTIVE;
        public String name;
        public String description;
        public String systemKey;
        public Map<String, Object> systemData;
        public long version = 1;
        public Instant updatedAt;

        CampaignRecord(UUID id, UUID creatorId, Instant createdAt, UUID channelId) {
            this.id = id;
            this.creatorId = creatorId;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
            this.channelId = channelId;
        }

        public ApiDtos.CampaignDto dto() {
            return new ApiDtos.CampaignDto(id, status, name, description, systemKey, systemData,
                    version, creatorId, createdAt, updatedAt);
        }

        public boolean archived() {
            return status == ApiDtos.CampaignStatusDto.ARCHIVED;
        }
    }

    public static final class MemberRecord {
        public final UUID id;
        public final UUID campaignId;
        public final User user;
        public final Instant joinedAt;
        public ApiDtos.MemberRoleDto role;
        public long version = 1;
        public Instant removedAt;

        MemberRecord(UUID id, UUID campaignId, User user, ApiDtos.MemberRoleDto role, Instant joinedAt) {
            this.id = id;
            this.campaignId = campaignId;
            this.user = user;
            this.role = role;
            this.joinedAt = joinedAt;
        }

        public boolean active() {
            return removedAt == null;
        }

        public boolean owner() {
            return active() && role == ApiDtos.MemberRoleDto.OWNER;
        }

        /** Owners and GMs run the campaign. */
        public boolean manager() {
            return active() && (role == ApiDtos.MemberRoleDto.OWNER || role == ApiDtos.MemberRoleDto.GM);
        }

        public ApiDtos.CampaignMemberDto dto() {
            return new ApiDtos.CampaignMemberDto(id, campaignId, user.id, user.displayName, role,
                    version, joinedAt, removedAt);
        }
    }

    public CampaignRecord createCampaign(User creator, String name, String description,
                                         String systemKey, Map<String, Object> systemData) {
        Instant now = now();
        CampaignRecord campaign = new CampaignRecord(newId(), creator.id, now, newId());
        campaign.name = name;
        campaign.description = description;
        campaign.systemKey = systemKey;
        campaign.systemData = systemData;
        for (String key : ROLE_KEYS) campaign.roleIds.put(key, newId());
        campaigns.put(campaign.id, campaign);
        addMember(campaign, creator, ApiDtos.MemberRoleDto.OWNER);
        return campaign;
    }

    public MemberRecord addMember(CampaignRecord campaign, User user, ApiDtos.MemberRoleDto role) {
        MemberRecord member = new MemberRecord(newId(), campaign.id, user, role, now());
        members.put(member.id, member);
        return member;
    }

    public Optional<MemberRecord> activeMember(UUID campaignId, UUID userId) {
        return members.values().stream()
                .filter(m -> m.campaignId.equals(campaignId) && m.user.id.equals(userId) && m.active())
                .findFirst();
    }

    public List<MemberRecord> activeMembers(UUID campaignId) {
        List<MemberRecord> result = new ArrayList<>();
        for (MemberRecord member : members.values()) {
            if (member.campaignId.equals(campaignId) && member.active()) result.add(member);
        }
        return result;
    }

    /** Campaigns where the user is an active member, newest first. */
    public List<CampaignRecord> campaignsOf(UUID userId) {
        Set<UUID> ids = new HashSet<>();
        for (MemberRecord member : members.values()) {
            if (member.user.id.equals(userId) && member.active()) ids.add(member.campaignId);
        }
        List<CampaignRecord> result = new ArrayList<>();
        for (CampaignRecord campaign : campaigns.values()) if (ids.contains(campaign.id)) result.add(campaign);
        result.sort(Comparator.comparing((CampaignRecord c) -> c.createdAt).reversed());
        return result;
    }

    public void touch(CampaignRecord campaign) {
        campaign.version++;
        campaign.updatedAt = now();
    }

    // ---------------------------------------------------------------- characters

    public static final class CharacterRecord {
        public final UUID id;
        public final UUID campaignId;
        public final Instant createdAt;
        public UUID assignedMemberId;
        public String name;
        public String notes;
        public Map<String, Object> systemData;
        public long version = 1;
        public Instant updatedAt;
        public Instant deletedAt;

        CharacterRecord(UUID id, UUID campaignId, Instant createdAt) {
            this.id = id;
            this.campaignId = campaignId;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
        }

        public ApiDtos.CharacterDto dto() {
            return new ApiDtos.CharacterDto(id, campaignId, assignedMemberId, name, notes, systemData,
                    version, createdAt, updatedAt, deletedAt);
        }
    }

    public CharacterRecord createCharacter(UUID campaignId, String name, String notes,
                                           UUID assignedMemberId, Map<String, Object> systemData) {
        CharacterRecord character = new CharacterRecord(newId(), campaignId, now());
        character.name = name;
        character.notes = notes;
        character.assignedMemberId = assignedMemberId;
        character.systemData = systemData;
        characters.put(character.id, character);
        return character;
    }

    public List<CharacterRecord> liveCharacters(UUID campaignId) {
        List<CharacterRecord> result = new ArrayList<>();
        for (CharacterRecord character : characters.values()) {
            if (character.campaignId.equals(campaignId) && character.deletedAt == null) result.add(character);
        }
        return result;
    }

    // ---------------------------------------------------------------- invitations and governance

    public static final class InvitationRecord {
        public final UUID id;
        public final UUID campaignId;
        public final UUID invitedByMemberId;
        public final String targetKind;
        public final User target;
        public final String initialRoleKey;
        public final Instant createdAt;
        public final Instant expiresAt;
        public String status = "pending";
        public Instant respondedAt;

        InvitationRecord(UUID id, UUID campaignId, UUID invitedByMemberId, String targetKind,
                         User target, String initialRoleKey, Instant createdAt, Instant expiresAt) {
            this.id = id;
            this.campaignId = campaignId;
            this.invitedByMemberId = invitedByMemberId;
            this.targetKind = targetKind;
            this.target = target;
            this.initialRoleKey = initialRoleKey;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
        }

        public WorkspaceDtos.CampaignInvitation dto(String campaignName) {
            return new WorkspaceDtos.CampaignInvitation(id, campaignId, campaignName, invitedByMemberId,
                    targetKind, target.handle, initialRoleKey, status, expiresAt, respondedAt, createdAt);
        }
    }

    public InvitationRecord createInvitation(CampaignRecord campaign, MemberRecord inviter,
                                             String targetKind, User target, String roleKey) {
        Instant now = now();
        InvitationRecord invitation = new InvitationRecord(newId(), campaign.id, inviter.id,
                targetKind, target, roleKey, now, now.plus(Duration.ofDays(7)));
        invitations.put(invitation.id, invitation);
        return invitation;
    }

    /** Marks pending invitations whose time ran out as expired. */
    public void expireInvitations() {
        Instant now = Instant.now();
        for (InvitationRecord invitation : invitations.values()) {
            if ("pending".equals(invitation.status) && invitation.expiresAt.isBefore(now)) {
                invitation.status = "expired";
            }
        }
    }

    public WorkspaceDtos.CampaignInvitation invitationDto(InvitationRecord invitation) {
        return invitation.dto(campaigns.get(invitation.campaignId).name);
    }

    public static final class OwnerInvitationRecord {
        public final UUID id;
        public final UUID campaignId;
        public final UUID candidateMemberId;
        public final UUID invitedByUserId;
        public final Instant createdAt;
        public final Instant expiresAt;
        public LifecycleDtos.InvitationStatus status = LifecycleDtos.InvitationStatus.PENDING;
        public Instant acceptedAt;
        public Instant cancelledAt;

        OwnerInvitationRecord(UUID id, UUID campaignId, UUID candidateMemberId, UUID invitedByUserId,
                              Instant createdAt, Instant expiresAt) {
            this.id = id;
            this.campaignId = campaignId;
            this.candidateMemberId = candidateMemberId;
            this.invitedByUserId = invitedByUserId;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
        }

        public LifecycleDtos.OwnerInvitationResponse dto() {
            return new LifecycleDtos.OwnerInvitationResponse(id, campaignId, candidateMemberId,
                    invitedByUserId, status, createdAt, expiresAt, acceptedAt, cancelledAt);
        }
    }

    public OwnerInvitationRecord createOwnerInvitation(UUID campaignId, UUID candidateMemberId,
                                                       UUID invitedByUserId) {
        Instant now = now();
        OwnerInvitationRecord invitation = new OwnerInvitationRecord(newId(), campaignId,
                candidateMemberId, invitedByUserId, now, now.plus(Duration.ofDays(7)));
        ownerInvitations.put(invitation.id, invitation);
        return invitation;
    }

    public static final class DeletionRecord {
        public final UUID id;
        public final UUID campaignId;
        public final Instant createdAt;
        public final Set<UUID> approvedByUserIds = new HashSet<>();
        public int requiredApprovals;
        public LifecycleDtos.DeletionStatus status = LifecycleDtos.DeletionStatus.AWAITING_APPROVALS;
        public Instant purgeAfter;

        DeletionRecord(UUID id, UUID campaignId, Instant createdAt) {
            this.id = id;
            this.campaignId = campaignId;
            this.createdAt = createdAt;
        }

        public boolean active() {
            return status != LifecycleDtos.DeletionStatus.CANCELLED;
        }

        public LifecycleDtos.CampaignDeletionResponse dto() {
            return new LifecycleDtos.CampaignDeletionResponse(id, campaignId, status, requiredApprovals,
                    Math.min(approvedByUserIds.size(), requiredApprovals), purgeAfter, createdAt);
        }
    }

    public DeletionRecord createDeletion(UUID campaignId) {
        DeletionRecord deletion = new DeletionRecord(newId(), campaignId, now());
        deletions.put(deletion.id, deletion);
        return deletion;
    }

    public Optional<DeletionRecord> activeDeletion(UUID campaignId) {
        return deletions.values().stream()
                .filter(d -> d.campaignId.equals(campaignId) && d.active())
                .findFirst();
    }
}
