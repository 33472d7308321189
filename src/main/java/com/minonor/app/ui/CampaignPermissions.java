package com.minonor.app.ui;

import com.minonor.client.core.CampaignGovernance;
import com.minonor.protocol.ApiDtos;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Pure capability rules for campaign management.
 */
public final class CampaignPermissions {
    private CampaignPermissions() {}

    public record Capabilities(boolean manage, boolean archive, boolean requestDeletion,
                        boolean approveDeletion, boolean cancelDeletion) {}

    /** What the client knows about an active deletion request. */
    public enum DeletionLookup {
        /** Not yet established. */
        UNKNOWN,
        /** No active request. */
        NONE,
        /** The current active request. */
        PENDING
    }

    /**
     * Client cache and request-correlation state. Only {@link DeletionLookup#PENDING}
     * carries a request, and that request must not be cancelled.
     */
    public record DeletionState(DeletionLookup lookup, CampaignGovernance.CampaignDeletion request) {
        public DeletionState {
            Objects.requireNonNull(lookup, "lookup");
            // PENDING and a non-null request must go together: UNKNOWN and NONE never carry one,
            // and PENDING never lacks one.
            if ((lookup == DeletionLookup.PENDING) != (request != null)) {
                throw new IllegalArgumentException(
                        "a pending deletion lookup must contain exactly one active request");
            }
            // A request whose status is CANCELLED is no longer active, so it can never be cached
            // as the pending request.
            if (request != null && request.status() == CampaignGovernance.DeletionStatus.CANCELLED) {
                throw new IllegalArgumentException("a cancelled deletion request is not active");
            }
        }

        public static DeletionState unknown() {
            return new DeletionState(DeletionLookup.UNKNOWN, null);
        }

        public static DeletionState none() {
            return new DeletionState(DeletionLookup.NONE, null);
        }

        public static DeletionState pending(CampaignGovernance.CampaignDeletion request) {
            return new DeletionState(DeletionLookup.PENDING, Objects.requireNonNull(request, "request"));
        }
    }

    /**
     * A successful refresh replaces the state; a failed refresh preserves the
     * previous one. In particular, a refresh error from an unknown state remains
     * unknown and therefore never exposes delete or cancel controls as if the
     * campaign were known to be empty.
     */
    public static DeletionState refreshSucceeded(
            Optional<CampaignGovernance.CampaignDeletion> activeRequest) {
        // An empty result from a successful refresh means the server reported no active request,
        // so the state becomes NONE rather than staying UNKNOWN.
        return Objects.requireNonNull(activeRequest, "activeRequest")
                .map(DeletionState::pending)
                .orElseGet(DeletionState::none);
    }

    /**
     * The previous state is returned unchanged, so a failed refresh never turns UNKNOWN into NONE
     * and never unlocks delete controls.
     */
    public static DeletionState refreshFailed(DeletionState current) {
        return Objects.requireNonNull(current, "current");
    }

    public static DeletionState requestSucceeded(CampaignGovernance.CampaignDeletion activeRequest) {
        return DeletionState.pending(activeRequest);
    }

    /**
     * After approval the request stays active, so the state remains PENDING with the updated
     * request rather than clearing.
     */
    public static DeletionState approvalSucceeded(CampaignGovernance.CampaignDeletion activeRequest) {
        return DeletionState.pending(activeRequest);
    }

    /** Only a complete cancellation returns from pending to the empty state. */
    public static DeletionState cancellationSucceeded(CampaignGovernance.CampaignDeletion afterCancel) {
        // Any status other than CANCELLED means the request may still be active, so the state is
        // not cleared to NONE.
        if (Objects.requireNonNull(afterCancel, "request").status()
                != CampaignGovernance.DeletionStatus.CANCELLED) {
            throw new IllegalArgumentException("campaign deletion cancellation is not complete");
        }
        return DeletionState.none();
    }

    /**
     * Selects the campaign from the current list whose id matches the saved one;
     * a missing or malformed id yields an empty result.
     */
    public static Optional<ApiDtos.CampaignDto> restoredCampaign(
            String savedCampaignId, List<ApiDtos.CampaignDto> accessibleCampaigns) {
        Objects.requireNonNull(accessibleCampaigns, "accessibleCampaigns");
        // A null saved id, a string that is not a UUID, or an id missing from the list all give an
        // empty result instead of an error.
        if (savedCampaignId == null) {
            return Optional.empty();
        }
        final UUID id;
        try {
            id = UUID.fromString(savedCampaignId);
        } catch (IllegalArgumentException malformed) {
            return Optional.empty();
        }
        return accessibleCampaigns.stream()
                .filter(campaign -> campaign.id().equals(id))
                .findFirst();
    }

    /**
     * Owners and GMs may manage active campaigns and owners may archive them,
     * both only while no deletion request is known to exist. On archived
     * campaigns, owners may request deletion when none is active, and approve or
     * cancel it while one is pending.
     */
    public static Capabilities evaluate(
            ApiDtos.CampaignStatusDto status,
            ApiDtos.MemberRoleDto callerRole,
            DeletionLookup deletionLookup) {
        boolean active = status == ApiDtos.CampaignStatusDto.ACTIVE;
        boolean archived = status == ApiDtos.CampaignStatusDto.ARCHIVED;
        boolean owner = callerRole == ApiDtos.MemberRoleDto.OWNER;
        boolean manager = owner || callerRole == ApiDtos.MemberRoleDto.GM;
        // UNKNOWN counts as neither pending nor none, so every capability is false until a lookup
        // has succeeded.
        boolean pending = deletionLookup == DeletionLookup.PENDING;
        boolean noPending = deletionLookup == DeletionLookup.NONE;
        // The booleans follow the record's field order: manage, archive, requestDeletion,
        // approveDeletion, cancelDeletion. Approve and cancel share one condition.
        return new Capabilities(
                active && manager && noPending,
                active && owner && noPending,
                archived && owner && noPending,
                archived && owner && pending,
                archived && owner && pending);
    }

    /**
     * Token correlating one action with the state it was started from. Capture it
     * before starting work; complete only while the originating campaign, deletion
     * state, and workspace generation still match.
     */
    public static record DeletionActionScope(
            long workspaceGeneration,
            UUID campaignId,
            DeletionLookup expectedLookup,
            UUID expectedRequestId) {

        public DeletionActionScope {
            Objects.requireNonNull(campaignId, "campaignId");
            Objects.requireNonNull(expectedLookup, "expectedLookup");
            // Only a PENDING scope carries the request id, which lets a later action tell two
            // different pending requests apart.
            if ((expectedLookup == DeletionLookup.PENDING) != (expectedRequestId != null)) {
                throw new IllegalArgumentException(
                        "only a pending deletion action may bind a request ID");
            }
        }

        public static DeletionActionScope capture(
                long workspaceGeneration, UUID campaignId, DeletionState current) {
            // The scope is captured from the cache before the async work starts, so a completion
            // can be checked against the state the action began from.
            Objects.requireNonNull(current, "current");
            return new DeletionActionScope(
                    workspaceGeneration, campaignId, current.lookup(),
                    current.request() == null ? null : current.request().id());
        }

        public boolean isCurrent(
                long currentGeneration, UUID currentCampaignId, DeletionState currentCache) {
            // All four must match, so a result is dropped if the workspace was reloaded, the
            // campaign changed, the lookup moved on, or the pending request was replaced. A null
            // cache never counts as current.
            return currentGeneration == workspaceGeneration
                    && campaignId.equals(currentCampaignId)
                    && currentCache != null
                    && currentCache.lookup() == expectedLookup
                    && Objects.equals(
                    expectedRequestId,
                    currentCache.request() == null ? null : currentCache.request().id());
        }
    }
}
