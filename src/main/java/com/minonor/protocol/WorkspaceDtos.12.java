package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Wire envelopes for workspace, campaign, and audio playback contracts. */
public final class WorkspaceDtos {

    public enum AccentKind { @JsonProperty("preset") PRESET, @JsonProperty("custom") CUSTOM }
    public enum AudienceKind { @JsonProperty("everyone") EVERYONE, @JsonProperty("dm_team") DM_TEAM, @JsonProperty("roles") ROLES, @JsonProperty("members") MEMBERS, @JsonProperty("personal") PERSONAL }
    public enum PlaybackAction { @JsonProperty("play") PLAY, @JsonProperty("pause") PAUSE, @JsonProperty("stop") STOP }

    public record CampaignHub(UUID campaignId, UUID memberId, List<String> hubs, UUID campaignChannelId,
                              String builtInRole, SessionSummary activeSession, List<CampaignRoleSummary> roles) {
        public CampaignHub {
            campaignId = WireChecks.uuidV7(campaignId, "campaignId"); memberId = WireChecks.uuidV7(memberId, "memberId");
            campaignChannelId = WireChecks.uuidV7(campaignChannelId, "campaignChannelId");
            hubs = WireChecks.list(hubs, "hubs", 6);
            // The hub list must match this exact order, not just this set; a reordered or partial
            // list is rejected even though the size cap of 6 already passed.
            if (!hubs.equals(List.of("dashboard", "live", "story", "world", "roster", "studio"))) {
                throw new IllegalArgumentException("hubs are not canonical");
            }
            roles = WireChecks.list(roles, "roles", 100); builtInRole = roleKey(builtInRole, "builtInRole");
        }
    }

    public record Audience(AudienceKind kind, List<String> roleKeys, List<UUID> memberIds) {
        public Audience {
            kind = Objects.requireNonNull(kind, "kind"); roleKeys = WireChecks.list(roleKeys, "roleKeys", 20);
            // Each role key is validated for its side effect only; the returned value is
            // discarded, so the stored list keeps the caller's entries.
            memberIds = WireChecks.list(memberIds, "memberIds", 100); roleKeys.forEach(value -> roleKey(value, "roleKey"));
            memberIds.forEach(value -> WireChecks.uuidV7(value, "memberId"));
            // An empty roleKeys list is allowed for other kinds; only ROLES must name at least one
            // role.
            if (kind == AudienceKind.ROLES && roleKeys.isEmpty()) {
                throw new IllegalArgumentException("roles audiences require roleKeys");
            }
            if (kind == AudienceKind.MEMBERS && memberIds.isEmpty()) {
                throw new IllegalArgumentException("members audiences require memberIds");
            }
        }
    }

    public record CampaignInvitation(UUID id, UUID campaignId, String campaignName, UUID invitedByMemberId,
                                     String targetKind, String targetHandleSnapshot, String initialRoleKey,
                                     String status, Instant expiresAt, Instant respondedAt, Instant createdAt) {
        public CampaignInvitation {
            id = WireChecks.uuidV7(id, "id"); campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            campaignName = WireChecks.text(campaignName, "campaignName", 1, 200); invitedByMemberId = WireChecks.uuidV7(invitedByMemberId, "invitedByMemberId");
            // A null targetKind throws NullPointerException here rather than
            // IllegalArgumentException, since equals is called on it directly.
            if (!targetKind.equals("friend") && !targetKind.equals("exact_handle")) throw new IllegalArgumentException("targetKind is invalid");
            targetHandleSnapshot = socialHandle(targetHandleSnapshot, "targetHandleSnapshot");
            initialRoleKey = roleKey(initialRoleKey, "initialRoleKey");
            // A null status fails as "status is invalid" because List.of(...).contains(null)
            // returns false for a list without nulls.
            if (!List.of("pending", "accepted", "declined", "cancelled", "expired").contains(status)) throw new IllegalArgumentException("status is invalid");
            // respondedAt is not checked and may be null, as for a pending invitation.
            expiresAt = WireChecks.instant(expiresAt, "expiresAt"); createdAt = WireChecks.instant(createdAt, "createdAt");
        }
    }

    public record AudioPlaybackState(PlaybackAction action, int positionMs, UUID cueId, Instant issuedAt, UUID issuedByMemberId) {
        public AudioPlaybackState { action = Objects.requireNonNull(action, "action"); boundedPosition(positionMs); cueId = WireChecks.uuidV7(cueId, "cueId"); issuedAt = WireChecks.instant(issuedAt, "issuedAt"); issuedByMemberId = WireChecks.uuidV7(issuedByMemberId, "issuedByMemberId"); }
    }

    public record AudioPlaybackCommand(PlaybackAction action, int positionMs) {
        /**
         * STOP always resets to the start, so a stop at positionMs 1500 is rejected instead of
         * being kept as a resume point.
         */
        public AudioPlaybackCommand { action = Objects.requireNonNull(action, "action"); boundedPosition(positionMs); if (action == PlaybackAction.STOP && positionMs != 0) throw new IllegalArgumentException("stopped cues must use positionMs 0"); }
    }

    public record AudioCueBody(UUID uploadId, int volume, boolean loop, AudioPlaybackState playback, Map<String, Object> systemData) {
        public AudioCueBody {
            // Volume is a percentage from 0 to 100 inclusive; 0 is valid and mutes without
            // stopping.
            uploadId = WireChecks.uuidV7(uploadId, "uploadId"); if (volume < 0 || volume > 100) throw new IllegalArgumentException("volume is invalid");
            // Copies systemData into an unmodifiable map in its original order, so later changes
            // to the caller's map never reach this record.
            systemData = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(systemData, "systemData")));
        }
    }

    public record AdvancedStatus(boolean available, Instant checkedAt, String releaseVersion, UUID requestId) {
        /**
         * releaseVersion must be 5 to 64 characters, so a value such as "1.0" is rejected.
         */
        public AdvancedStatus { checkedAt = WireChecks.instant(checkedAt, "checkedAt"); releaseVersion = WireChecks.text(releaseVersion, "releaseVersion", 5, 64); requestId = WireChecks.uuidV7(requestId, "requestId"); }
    }

}
