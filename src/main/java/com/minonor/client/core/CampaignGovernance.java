/*
 * Groups the immutable value types for campaign governance: owner invitations, campaign deletion
 * requests and account deletion, along with the status enums they carry. Each record checks its
 * fields in its compact constructor. An instance that exists therefore already meets its rules,
 * and a bad payload fails at creation with an exception.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** Immutable campaign governance DTOs. */
public final class CampaignGovernance {
    private CampaignGovernance() {}

    /**
     * Jackson's JsonProperty maps each constant to and from the lower-camel-case text in its
     * annotation, so "pending" reads as PENDING.
     */
    public enum InvitationStatus {
        @JsonProperty("pending") PENDING,
        @JsonProperty("accepted") ACCEPTED,
        @JsonProperty("cancelled") CANCELLED,
        @JsonProperty("expired") EXPIRED
    }

    public enum DeletionStatus {
        @JsonProperty("awaitingApprovals") AWAITING_APPROVALS,
        @JsonProperty("scheduled") SCHEDULED,
        @JsonProperty("cancelled") CANCELLED
    }

    public enum AccountDeletionState {
        @JsonProperty("scheduled") SCHEDULED
    }

    public record OwnerInvitation(UUID id, UUID campaignId, UUID candidateMemberId,
                                  UUID invitedByUserId, InvitationStatus status,
                                  Instant createdAt, Instant expiresAt,
                                  Instant acceptedAt, Instant cancelledAt) {
        public OwnerInvitation {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(campaignId, "campaignId");
            Objects.requireNonNull(candidateMemberId, "candidateMemberId");
            Objects.requireNonNull(invitedByUserId, "invitedByUserId");
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(createdAt, "createdAt");
            Objects.requireNonNull(expiresAt, "expiresAt");
            // Equal instants also fail, since isAfter is strict; acceptedAt and cancelledAt stay
            // optional and may be null.
            if (!expiresAt.isAfter(createdAt)) {
                throw new IllegalArgumentException("owner invitation must expire after creation");
            }
        }
    }

    public record CampaignDeletion(UUID id, UUID campaignId, DeletionStatus status,
                                   int requiredApprovals, int receivedApprovals,
                                   Instant purgeAfter, Instant createdAt) {
        public CampaignDeletion {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(campaignId, "campaignId");
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(createdAt, "createdAt");
            // Allows 1 to 20 required approvals and from 0 up to that count received, so 3 of 3
            // passes, while 4 of 3 or 0 required fails.
            if (requiredApprovals < 1 || requiredApprovals > 20 || receivedApprovals < 0
                    || receivedApprovals > requiredApprovals) {
                throw new IllegalArgumentException("invalid campaign deletion approval counts");
            }
            // Only SCHEDULED needs a purge time; the other statuses may leave purgeAfter null.
            if (status == DeletionStatus.SCHEDULED && purgeAfter == null) {
                throw new IllegalArgumentException("scheduled campaign deletion requires purgeAfter");
            }
        }
    }

    /**
     * Account deletion has a single state, and both its status and its purge time are always
     * required.
     */
    public record AccountDeletion(AccountDeletionState status, Instant purgeAfter) {
        public AccountDeletion {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(purgeAfter, "purgeAfter");
        }
    }
}
