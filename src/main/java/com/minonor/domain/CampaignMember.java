/*
 * Holds one campaign membership and uses DomainValues to validate the ids, a non-blank display
 * name of at most 120 characters, the role and a positive version; removedAt may be null, and a
 * null value marks the member active.
 */
package com.minonor.domain;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/** Campaign membership row. */
public record CampaignMember(
    UUID id,
    UUID campaignId,
    UUID userId,
    String displayName,
    MemberRole role,
    long version,
    Instant joinedAt,
    Instant removedAt) implements VersionedResource {
  public CampaignMember {
    id = DomainValues.uuid(id, "id");
    campaignId = DomainValues.uuid(campaignId, "campaignId");
    userId = DomainValues.uuid(userId, "userId");
    displayName = DomainValues.text(displayName, "displayName", 120, false);
    role = Objects.requireNonNull(role, "role");
    version = DomainValues.version(version);
    joinedAt = Objects.requireNonNull(joinedAt, "joinedAt");
  }

  public boolean active() {
    return removedAt == null;
  }

  @Override
  public String toString() {
    // Joins the name and the role with a middle dot, lowercasing the role with Locale.ROOT so the
    // text does not change with the default locale.
    return displayName + " \u00b7 " + role.name().toLowerCase(Locale.ROOT);
  }
}
