/*
 * Defines the JSON records for owner invitations, role assignment, campaign and account deletion,
 * and account export. Each record checks its fields in a compact constructor, so a rejected value
 * throws before the instance exists. Enum constants carry explicit Jackson names for the wire.
 * Identifiers, timestamps, text and lists go through WireChecks helpers, and two request records
 * share requireAssignableRole to keep the owner role out.
 */
package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Lifecycle wire contracts for invitations, owner management, deletion, and
 * data export.
 */
public final class LifecycleDtos {
  /**
   * A canonical handle is 3 to 32 characters of letters, digits, dot, underscore or hyphen, so
   * "ab" and "a b c" are both rejected.
   */
  private static final Pattern HANDLE = Pattern.compile("^[A-Za-z0-9._-]{3,32}$");

  /**
   * Holds only nested types and static helpers, so it is never instantiated.
   */
  private LifecycleDtos() {}

  public enum InvitationStatus {
    @JsonProperty("pending") PENDING,
    @JsonProperty("accepted") ACCEPTED,
    @JsonProperty("cancelled") CANCELLED,
    @JsonProperty("expired") EXPIRED
  }

  /**
   * The annotations map each constant to its camel-case wire name, for example AWAITING_APPROVALS
   * to "awaitingApprovals".
   */
  public enum DeletionStatus {
    @JsonProperty("awaitingApprovals") AWAITING_APPROVALS,
    @JsonProperty("scheduled") SCHEDULED,
    @JsonProperty("cancelled") CANCELLED
  }

  public enum AccountDeletionStatus {
    @JsonProperty("scheduled") SCHEDULED
  }

  public record OwnerInvitationRequest(UUID memberId) {
    public OwnerInvitationRequest {
      memberId = WireChecks.uuidV7(memberId, "memberId");
    }
  }

  public record OwnerSelfDemoteRequest(ApiDtos.MemberRoleDto role) {
    public OwnerSelfDemoteRequest {
      requireAssignableRole(role);
    }
  }

  /**
   * The handle is checked first, so a non-canonical handle fails even when the role would also be
   * rejected.
   */
  public record MemberByHandleRequest(String handle, ApiDtos.MemberRoleDto role) {
    public MemberByHandleRequest {
      Objects.requireNonNull(handle, "handle");
      if (!HANDLE.matcher(handle).matches()) {
        throw new IllegalArgumentException("handle is not canonical");
      }
      requireAssignableRole(role);
    }
  }

  public record OwnerInvitationResponse(
      UUID id,
      UUID campaignId,
      UUID candidateMemberId,
      UUID invitedByUserId,
      InvitationStatus status,
      Instant createdAt,
      Instant expiresAt,
      @JsonProperty(required = true) Instant acceptedAt,
      @JsonProperty(required = true) Instant cancelledAt) {
    public OwnerInvitationResponse {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      candidateMemberId = WireChecks.uuidV7(candidateMemberId, "candidateMemberId");
      invitedByUserId = WireChecks.uuidV7(invitedByUserId, "invitedByUserId");
      status = Objects.requireNonNull(status, "status");
      createdAt = WireChecks.instant(createdAt, "createdAt");
      expiresAt = WireChecks.instant(expiresAt, "expiresAt");
    }
  }

  public record ExportAccount(
      UUID id,
      String displayName,
      String handle,
      @JsonProperty(required = true) String externalSubject) {
    public ExportAccount {
      id = WireChecks.uuidV7(id, "id");
      displayName = WireChecks.text(displayName, "displayName", 1, 120);
      handle = WireChecks.text(handle, "handle", 1, 64);
      // Optional on the wire; null is kept, and only a present value is checked against the 1 to
      // 200 bounds.
      externalSubject = externalSubject == null
          ? null : WireChecks.text(externalSubject, "externalSubject", 1, 200);
    }
  }

  public record ExportCampaign(
      ApiDtos.CampaignDto campaign,
      List<ApiDtos.CampaignMemberDto> members,
      List<ApiDtos.CharacterDto> characters) {
    public ExportCampaign {
      campaign = Objects.requireNonNull(campaign, "campaign");
      // Each list passes through WireChecks.list with its own bound: 20 for members and 50 for
      // characters.
      members = WireChecks.list(members, "members", 20);
      characters = WireChecks.list(characters, "characters", 50);
    }
  }

  public record AccountExportResponse(
      String format,
      Instant generatedAt,
      ExportAccount account,
      List<ExportCampaign> campaigns) {
    public AccountExportResponse {
      // The literal is on the left, so a null format fails this check with the same exception
      // instead of a NullPointerException.
      if (!"minonor-account-export-v1".equals(format)) {
        throw new IllegalArgumentException("account export format is invalid");
      }
      generatedAt = WireChecks.instant(generatedAt, "generatedAt");
      account = Objects.requireNonNull(account, "account");
      campaigns = WireChecks.list(campaigns, "campaigns", 100);
    }
  }

  public record CampaignDeletionResponse(
      UUID id,
      UUID campaignId,
      DeletionStatus status,
      int requiredApprovals,
      int receivedApprovals,
      @JsonProperty(required = true) Instant purgeAfter,
      Instant createdAt) {
    public CampaignDeletionResponse {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      status = Objects.requireNonNull(status, "status");
      // Required counts lie in 1 to 20 and received counts in 0 to 20, with no comparison between
      // them. Required 0 throws, while required 3 with received 5 passes.
      if (requiredApprovals < 1 || requiredApprovals > 20 || receivedApprovals < 0
          || receivedApprovals > 20) {
        throw new IllegalArgumentException("campaign deletion approval counts are invalid");
      }
      createdAt = WireChecks.instant(createdAt, "createdAt");
    }
  }

  public record AccountDeletionResponse(AccountDeletionStatus status, Instant purgeAfter) {
    public AccountDeletionResponse {
      status = Objects.requireNonNull(status, "status");
      purgeAfter = WireChecks.instant(purgeAfter, "purgeAfter");
    }
  }

  /**
   * Only OWNER is refused; any other role, or null, passes.
   */
  private static void requireAssignableRole(ApiDtos.MemberRoleDto role) {
    if (role == ApiDtos.MemberRoleDto.OWNER) {
      throw new IllegalArgumentException("role must be subordinate to owner");
    }
  }
}
