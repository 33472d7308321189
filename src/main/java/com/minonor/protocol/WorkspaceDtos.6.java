package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Wire records for the workspace protocol. Each compact constructor validates and normalizes its
 * fields, so an instance that exists already meets protocol limits.
 */
public final class WorkspaceDtos {

  public enum InventoryStatus {
    @JsonProperty("pending") PENDING,
    @JsonProperty("applied") APPLIED,
    @JsonProperty("rejected") REJECTED
  }

  public record InventoryTransaction(
      UUID id,
      UUID campaignId,
      UUID requestedByMemberId,
      InventoryAction action,
      UUID itemResourceId,
      UUID sourceSheetId,
      UUID targetSheetId,
      UUID shopResourceId,
      long quantity,
      String currencyKey,
      InventoryStatus status,
      UUID decidedByUserId,
      String decisionReason,
      Map<String, Long> appliedVersions,
      Instant createdAt,
      Instant updatedAt,
      Instant decidedAt) {
    public InventoryTransaction {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      requestedByMemberId = WireChecks.uuidV7(requestedByMemberId, "requestedByMemberId");
      Objects.requireNonNull(action, "action");
      itemResourceId = WireChecks.uuidV7(itemResourceId, "itemResourceId");
      // Optional ids stay null when absent and are validated only when present. targetSheetId, by
      // contrast, is always required.
      if (sourceSheetId != null) sourceSheetId = WireChecks.uuidV7(sourceSheetId, "sourceSheetId");
      targetSheetId = WireChecks.uuidV7(targetSheetId, "targetSheetId");
      if (shopResourceId != null) shopResourceId = WireChecks.uuidV7(shopResourceId, "shopResourceId");
      // Quantity is inclusive 1 to 1,000,000. Zero and negative values are rejected, so 1,000,000
      // passes and 1,000,001 fails.
      if (quantity < 1 || quantity > 1_000_000) {
        throw new IllegalArgumentException("inventory quantity is outside protocol limits");
      }
      if (currencyKey != null) currencyKey = roleKey(currencyKey, "currencyKey");
      Objects.requireNonNull(status, "status");
      if (decidedByUserId != null) decidedByUserId = WireChecks.uuidV7(decidedByUserId, "decidedByUserId");
      if (decisionReason != null) decisionReason = WireChecks.text(decisionReason, "decisionReason", 3, 1000);
      Objects.requireNonNull(appliedVersions, "appliedVersions");
      // The size cap is checked before per-entry parsing, so an oversized map fails without
      // touching its keys.
      if (appliedVersions.size() > 4) throw new IllegalArgumentException("too many applied versions");
      appliedVersions.forEach((key, version) -> {
        // Keys arrive as strings on the wire, so each is parsed first; a key that is not a UUID
        // fails in UUID.fromString with IllegalArgumentException before any version check runs.
        WireChecks.uuidV7(UUID.fromString(key), "appliedVersions key");
        if (version == null || version < 1) throw new IllegalArgumentException("invalid applied version");
      });
      // The copy happens only after every entry has passed, and Map.copyOf also refuses null keys
      // or values. The record never shares the caller's map, so later changes to that map cannot
      // reach it.
      appliedVersions = Map.copyOf(appliedVersions);
      createdAt = WireChecks.instant(createdAt, "createdAt");
      updatedAt = WireChecks.instant(updatedAt, "updatedAt");
      // A pending transaction must carry no decidedAt. Any other status needs both decidedAt and
      // decisionReason, so APPLIED and REJECTED always hold their decision metadata.
      if (status == InventoryStatus.PENDING && decidedAt != null) {
        throw new IllegalArgumentException("pending inventory transaction cannot be decided");
      }
      if (status != InventoryStatus.PENDING && (decidedAt == null || decisionReason == null)) {
        throw new IllegalArgumentException("decided inventory transaction lacks decision metadata");
      }
    }
  }

  public enum InventoryAction {
    @JsonProperty("purchase") PURCHASE,
    @JsonProperty("award") AWARD,
    @JsonProperty("transfer") TRANSFER,
    @JsonProperty("equip") EQUIP,
    @JsonProperty("unequip") UNEQUIP
  }

  public enum GridKind {
    @JsonProperty("none") NONE,
    @JsonProperty("square") SQUARE,
    @JsonProperty("hex_flat") HEX_FLAT,
    @JsonProperty("hex_pointy") HEX_POINTY
  }

  public enum InventoryDecisionKind {
    @JsonProperty("approve") APPROVE,
    @JsonProperty("reject") REJECT
  }

  public record InventoryTransactionCreate(
      InventoryAction action,
      UUID itemResourceId,
      UUID sourceSheetId,
      UUID targetSheetId,
      UUID shopResourceId,
      long quantity,
      String currencyKey) {
    public InventoryTransactionCreate {
      Objects.requireNonNull(action, "action");
      itemResourceId = WireChecks.uuidV7(itemResourceId, "itemResourceId");
      if (sourceSheetId != null) sourceSheetId = WireChecks.uuidV7(sourceSheetId, "sourceSheetId");
      targetSheetId = WireChecks.uuidV7(targetSheetId, "targetSheetId");
      if (shopResourceId != null) shopResourceId = WireChecks.uuidV7(shopResourceId, "shopResourceId");
      if (quantity < 1 || quantity > 1_000_000) {
        throw new IllegalArgumentException("inventory quantity is outside protocol limits");
      }
      if (currencyKey != null) currencyKey = roleKey(currencyKey, "currencyKey");
      // Purchase needs both a shop and a currency. Transfer needs a source sheet. Award, equip and
      // unequip must name neither a shop nor a source. For example, an award that sets
      // sourceSheetId is rejected.
      if (action == InventoryAction.PURCHASE && (shopResourceId == null || currencyKey == null)) {
        throw new IllegalArgumentException("purchase requires a shop and currency");
      }
      if (action == InventoryAction.TRANSFER && sourceSheetId == null) {
        throw new IllegalArgumentException("transfer requires a source sheet");
      }
      // A currencyKey on a non-purchase action is not rejected here; only shop and source are
      // checked.
      if (action != InventoryAction.PURCHASE
          && action != InventoryAction.TRANSFER
          && (shopResourceId != null || sourceSheetId != null)) {
        throw new IllegalArgumentException("inventory action has unused resources");
      }
    }
  }

  public record InventoryTransactionDecision(
      InventoryDecisionKind decision,
      String reason,
      Map<UUID, Long> expectedVersions) {
    public InventoryTransactionDecision {
      Objects.requireNonNull(decision, "decision");
      reason = WireChecks.text(reason, "reason", 3, 1000);
      Objects.requireNonNull(expectedVersions, "expectedVersions");
      if (expectedVersions.size() > 4) throw new IllegalArgumentException("too many inventory versions");
      // At most four entries are allowed, each keyed by a UUIDv7 with a version of 1 or more. An
      // empty map passes.
      expectedVersions.forEach((id, version) -> {
        WireChecks.uuidV7(id, "expectedVersions key");
        if (version == null || version < 1) throw new IllegalArgumentException("inventory version must be positive");
      });
      expectedVersions = Map.copyOf(expectedVersions);
    }
  }

  public enum DirectReportStatus {
    @JsonProperty("open") OPEN,
    @JsonProperty("reviewing") REVIEWING,
    @JsonProperty("resolved") RESOLVED,
    @JsonProperty("dismissed") DISMISSED
  }

  public record FormulaEvaluationRequest(Map<String, Long> values, Map<String, String> formulas) {
    public FormulaEvaluationRequest {
      // Inputs are capped at 200 values and at most 50 formulas. Responses reuse the 50 cap, one
      // result per formula.
      values = immutableNumbers(values, "values", 200);
      Objects.requireNonNull(formulas, "formulas");
      if (formulas.size() > 50) throw new IllegalArgumentException("too many formulas");
      // The copy is taken before the loop, so the checks run on the same immutable map the record
      // keeps, and Map.copyOf rejects null keys or formulas up front.
      formulas = Map.copyOf(formulas);
      formulas.forEach((key, formula) -> {
        roleKey(key, "formula key");
        WireChecks.text(formula, "formula", 1, 200);
      });
    }
  }

  public record FormulaEvaluationResponse(Map<String, Long> results) {
    public FormulaEvaluationResponse {
      results = immutableNumbers(results, "results", 50);
    }
  }

  public record DirectReportMessageEvidence(
      UUID authorUserId,
      String content,
      UUID replyToId,
      long version,
      Instant createdAt,
      Instant editedAt,
      Instant deletedAt,
      List<DirectReportAttachmentEvidence> attachments) {
    public DirectReportMessageEvidence {
      authorUserId = WireChecks.uuidV7(authorUserId, "authorUserId");
      // A minimum length of 0 allows empty content, unlike decision reasons, which need at least 3
      // characters.
      content = WireChecks.text(content, "content", 0, 10_000);
      if (replyToId != null) replyToId = WireChecks.uuidV7(replyToId, "replyToId");
      version = WireChecks.version(version);
      createdAt = WireChecks.instant(createdAt, "createdAt");
      if (editedAt != null) editedAt = WireChecks.instant(editedAt, "editedAt");
      if (deletedAt != null) deletedAt = WireChecks.instant(deletedAt, "deletedAt");
      // Evidence carries at most four attachments.
      attachments = WireChecks.list(attachments, "attachments", 4);
    }
  }
}
