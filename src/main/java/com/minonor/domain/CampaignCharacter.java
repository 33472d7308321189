package com.minonor.domain;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Campaign character shell with only portable system data. */
public record CampaignCharacter(
    UUID id,
    UUID campaignId,
    UUID assignedMemberId,
    String name,
    String notes,
    Map<String, Object> systemData,
    long version,
    Instant createdAt,
    Instant updatedAt,
    Instant deletedAt) implements VersionedResource {
  /**
   * Every field except assignedMemberId and deletedAt is checked or normalised here; systemData is
   * replaced by a deep, read-only copy.
   */
  public CampaignCharacter {
    id = DomainValues.uuid(id, "id");
    campaignId = DomainValues.uuid(campaignId, "campaignId");
    // assignedMemberId may be null: a character does not have to be bound to a member.
    name = DomainValues.text(name, "name", 200, false);
    // Notes may be blank but are capped at 50,000 characters; a null is still rejected.
    notes = DomainValues.text(notes, "notes", 50_000, true);
    systemData = DomainValues.systemData(systemData);
    version = DomainValues.version(version);
    createdAt = Objects.requireNonNull(createdAt, "createdAt");
    updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
  }

  public boolean active() {
    return deletedAt == null;
  }

  /**
   * Returns the name alone, so list and picker cells show the character name.
   */
  @Override
  public String toString() {
    return name;
  }
}
