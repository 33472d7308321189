/*
 * Captures one user's offline view of one campaign, together with an unsent chat draft and its
 * audience. The compact constructor rejects unknown formats, requires both the campaign and the
 * hub to carry the snapshot's campaignId, copies every list and caps its size, and normalises the
 * draft. belongsTo gates reuse by user, campaign and age, and withDraft rebuilds the whole
 * snapshot through the same checks when only the draft changes.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.WorkspaceDtos;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public record OfflineWorkspaceSnapshot(
        int formatVersion,
        UUID userId,
        UUID campaignId,
        Instant cachedAt,
        ApiDtos.CampaignDto campaign,
        List<ApiDtos.CampaignMemberDto> members,
        List<ApiDtos.CharacterDto> characters,
        WorkspaceDtos.CampaignHub campaignHub,
        List<WorkspaceDtos.ChatItem> chatItems,
        WorkspaceDtos.StoryTimeline storyTimeline,
        List<WorkspaceDtos.WorkspaceResource> resources,
        List<WorkspaceDtos.InventoryTransaction> inventoryTransactions,
        String draft,
        WorkspaceDtos.AudienceKind draftAudience) {
    public static final int FORMAT_VERSION = 1;
    public static final Duration MAX_AGE = Duration.ofDays(30);

    public OfflineWorkspaceSnapshot {
        if (formatVersion != FORMAT_VERSION) {
            throw new IllegalArgumentException("offline snapshot format is unsupported");
        }
        userId = Objects.requireNonNull(userId, "userId");
        campaignId = Objects.requireNonNull(campaignId, "campaignId");
        cachedAt = Objects.requireNonNull(cachedAt, "cachedAt");
        campaign = Objects.requireNonNull(campaign, "campaign");
        // This rejects a campaign payload whose id differs from the campaignId the snapshot is
        // keyed by; the hub gets the same check below.
        if (!campaignId.equals(campaign.id())) {
            throw new IllegalArgumentException("offline snapshot campaign does not match");
        }
        // Each bounded call throws NullPointerException named after the field on null and returns
        // an unmodifiable copy; for example, 1,001 members throws "members is too large".
        members = bounded(members, "members", 1_000);
        characters = bounded(characters, "characters", 1_000);
        campaignHub = Objects.requireNonNull(campaignHub, "campaignHub");
        if (!campaignId.equals(campaignHub.campaignId())) {
            throw new IllegalArgumentException("offline snapshot hub does not match");
        }
        // Chat is capped far lower than members or characters: 51 items throws.
        chatItems = bounded(chatItems, "chatItems", 50);
        storyTimeline = Objects.requireNonNull(storyTimeline, "storyTimeline");
        resources = bounded(resources, "resources", 100);
        inventoryTransactions = bounded(inventoryTransactions, "inventoryTransactions", 100);

        // Null becomes an empty draft before the 10,000-character check.
        draft = draft == null ? "" : draft;
        if (draft.length() > 10_000) {
            throw new IllegalArgumentException("offline draft is too long");
        }
        // A null audience defaults to EVERYONE, and only EVERYONE and DM_TEAM are accepted; any
        // other kind throws.
        draftAudience = draftAudience == null
                ? WorkspaceDtos.AudienceKind.EVERYONE
                : draftAudience;
        if (draftAudience != WorkspaceDtos.AudienceKind.EVERYONE
                && draftAudience != WorkspaceDtos.AudienceKind.DM_TEAM) {
            throw new IllegalArgumentException("offline draft audience is unsupported");
        }
    }

    public boolean belongsTo(
            UUID currentUserId,
            UUID currentCampaignId,
            Instant now) {
        // This uses the same window as the social snapshot: cachedAt may be up to 60 seconds after
        // now, and a snapshot exactly 30 days old is rejected.
        return userId.equals(currentUserId)
                && campaignId.equals(currentCampaignId)
                && !cachedAt.isAfter(now.plusSeconds(60))
                && cachedAt.isAfter(now.minus(MAX_AGE));
    }

    /**
     * cachedAt is reset to now, so saving a draft restarts the 30-day age window, and the new
     * draft and audience pass through the constructor's null defaults and checks again.
     */
    public OfflineWorkspaceSnapshot withDraft(
            String updatedDraft,
            WorkspaceDtos.AudienceKind updatedAudience,
            Instant now) {
        return new OfflineWorkspaceSnapshot(
                formatVersion,
                userId,
                campaignId,
                now,
                campaign,
                members,
                characters,
                campaignHub,
                chatItems,
                storyTimeline,
                resources,
                inventoryTransactions,
                updatedDraft,
                updatedAudience);
    }

    private static <T> List<T> bounded(
            List<T> values,
            String name,
            int maximum) {
        List<T> copy = List.copyOf(Objects.requireNonNull(values, name));
        if (copy.size() > maximum) {
            throw new IllegalArgumentException(name + " is too large");
        }
        return copy;
    }
}
