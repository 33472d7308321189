/*
 * Holds a campaign as an immutable record whose compact constructor checks every component before
 * the instance exists, with text length caps of 200, 10,000 and 100 characters. toString exposes
 * only the name.
 */
package com.minonor.domain;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record Campaign(
        UUID id,
        CampaignStatus status,
        String name,
        String description,
        String systemKey,
        Map<String, Object> systemData,
        long version,
        UUID creatorId,
        Instant createdAt,
        Instant updatedAt
) implements VersionedResource {

    /**
     * Each component is replaced by the result of a DomainValues helper or requireNonNull, so any
     * failing check throws and no record is created.
     */
    public Campaign {
        id = DomainValues.uuid(id, "id");
        status = Objects.requireNonNull(status, "status");
        name = DomainValues.text(name, "name", 200, false);
        // Only description passes true as the final text argument, unlike name and systemKey.
        description = DomainValues.text(description, "description", 10_000, true);
        systemKey = DomainValues.text(systemKey, "systemKey", 100, false);
        systemData = DomainValues.systemData(systemData);
        version = DomainValues.version(version);
        creatorId = DomainValues.uuid(creatorId, "creatorId");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
    }

    @Override
    public String toString() {
        // Logs and string concatenation therefore show the name alone, without id or version.
        return name;
    }
}
