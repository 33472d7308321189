package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.CampaignStatus;
import com.minonor.domain.MemberRole;
import com.minonor.domain.User;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Wire Data Transfer Objects and their mapping to domain records. */
public final class ApiDtos {
    /**
     * Holder for nested types only; it has no instances.
     */
    private ApiDtos() {}

    public enum CampaignStatusDto {@JsonProperty("active") ACTIVE, @JsonProperty("archived") ARCHIVED}
    public enum MemberRoleDto {@JsonProperty("owner") OWNER, @JsonProperty("gm") GM, @JsonProperty("player") PLAYER, @JsonProperty("scribe") SCRIBE, @JsonProperty("spectator") SPECTATOR}

    public record CampaignDto(
        UUID id, CampaignStatusDto status, String name, String description, String systemKey,
        Map<String, Object> systemData, long version, UUID creatorId, Instant createdAt, Instant updatedAt
    ) {
        /**
         * Each component is replaced by the value the check returns, so the fields hold only
         * checked values; the name needs 1 to 200 characters, while the description may be empty
         * (minimum 0).
         */
        public CampaignDto {
            id = WireChecks.uuidV7(id, "id");
            status = Objects.requireNonNull(status, "status");
            name = WireChecks.text(name, "name", 1, 200);
            description = WireChecks.text(description, "description", 0, 10_000);
            systemKey = WireChecks.systemKey(systemKey);
            systemData = WireChecks.systemData(systemData);
            version = WireChecks.version(version);
            creatorId = WireChecks.uuidV7(creatorId, "creatorId");
            createdAt = WireChecks.instant(createdAt, "createdAt");
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
        }

        /**
         * The enum is converted by name; every other value is handed over exactly as the
         * constructor stored it.
         */
        public Campaign toDomain() {
            return new Campaign(
                id, CampaignStatus.valueOf(status.name()), name, description, systemKey,
                systemData, version, creatorId, createdAt, updatedAt);
        }
    }

    /**
     * Because removedAt is marked required, the JSON must contain the key, but its value may be
     * null.
     */
    public record CampaignMemberDto(
        UUID id, UUID campaignId, UUID userId, String displayName,
        MemberRoleDto role, long version, Instant joinedAt,
        @JsonProperty(required = true) Instant removedAt
    ) {
        /**
         * Every component except removedAt is checked; removedAt is stored unchecked, including
         * when it is null.
         */
        public CampaignMemberDto {
            id = WireChecks.uuidV7(id, "id");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            userId = WireChecks.uuidV7(userId, "userId");
            displayName = WireChecks.text(displayName, "displayName", 1, 120);
            role = Objects.requireNonNull(role, "role");
            version = WireChecks.version(version);
            joinedAt = WireChecks.instant(joinedAt, "joinedAt");
        }

        public CampaignMember toDomain() {
            return new CampaignMember(
                id, campaignId, userId, displayName, MemberRole.valueOf(role.name()),
                version, joinedAt, removedAt);
        }
    }

    /**
     * The assignedMemberId and deletedAt keys must both appear in the JSON, and either one may be
     * null.
     */
    public record CharacterDto(
        UUID id, UUID campaignId, @JsonProperty(required = true) UUID assignedMemberId,
        String name, String notes,
        Map<String, Object> systemData, long version, Instant createdAt, Instant updatedAt,
        @JsonProperty(required = true) Instant deletedAt
    ) {
        public CharacterDto {
            id = WireChecks.uuidV7(id, "id");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            // Only a non-null assignment is checked as a UUIDv7; null passes through unchanged.
            assignedMemberId = assignedMemberId == null
                ? null : WireChecks.uuidV7(assignedMemberId, "assignedMemberId");
            name = WireChecks.text(name, "name", 1, 200);
            notes = WireChecks.text(notes, "notes", 0, 50_000);
            systemData = WireChecks.systemData(systemData);
            version = WireChecks.version(version);
            createdAt = WireChecks.instant(createdAt, "createdAt");
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
        }

        public CampaignCharacter toDomain() {
            return new CampaignCharacter(
                id, campaignId, assignedMemberId, name, notes, systemData,
                version, createdAt, updatedAt, deletedAt);
        }
    }

    /**
     * The id must pass the UUIDv7 check, and the display name has the same 1 to 120 character
     * limit as the member display name.
     */
    public record UserDto(UUID id, String displayName) {
        public UserDto {
            id = WireChecks.uuidV7(id, "id");
            displayName = WireChecks.text(displayName, "displayName", 1, 120);
        }

        public User toDomain() {
            return new User(id, displayName);
        }
    }

    public record MeDto(UUID id, String displayName, String handle, String authProvider) {
        public MeDto {
            id = WireChecks.uuidV7(id, "id");
            displayName = WireChecks.text(displayName, "displayName", 1, 120);
            handle = WireChecks.text(handle, "handle", 1, 64);
            authProvider = WireChecks.identityProvider(authProvider);
        }
    }

    public record IceServersResponse(List<IceServer> iceServers, Instant expiresAt) {
        public IceServersResponse {
            // The list check runs first and allows at most 16 entries; the emptiness test after it
            // raises the minimum to one.
            iceServers = WireChecks.list(iceServers, "iceServers", 16);
            if (iceServers.isEmpty()) {
                throw new IllegalArgumentException("at least one ICE server is required");
            }
            expiresAt = WireChecks.instant(expiresAt, "expiresAt");
        }
    }

    /**
     * ACCEPT_SINGLE_VALUE_AS_ARRAY lets urls arrive as one bare string, which is read as a
     * one-element list.
     */
    public record IceServer(
        @JsonFormat(
            with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY) List<String> urls,
        String username,
        String credential
    ) {
        public IceServer {
            urls = WireChecks.list(urls, "urls", 16);
            if (urls.isEmpty()) {
                throw new IllegalArgumentException("at least one ICE URL is required");
            }
            // Duplicate URLs are rejected; the given order is kept.
            if (new HashSet<>(urls).size() != urls.size()) {
                throw new IllegalArgumentException("ICE URLs must be unique");
            }
            // Each URL is checked only after the size and uniqueness tests have passed.
            urls.forEach(WireChecks::iceUrl);
            // Both credential fields are present or both absent: a username without a credential
            // throws, and so does a credential without a username.
            if ((username == null) != (credential == null)) {
                throw new IllegalArgumentException("ICE username and credential must be paired");
            }
            username = username == null ? null : WireChecks.text(username, "username", 1, 1024);
            credential = credential == null ? null : WireChecks.text(credential, "credential", 1, 2_048);
        }
    }

    /**
     * The error body must not be null, and the requestId must pass the UUIDv7 check.
     */
    public record ErrorEnvelope(ErrorBody error, UUID requestId) {
        public ErrorEnvelope {
            error = Objects.requireNonNull(error, "error");
            requestId = WireChecks.uuidV7(requestId, "requestId");
        }
    }

    public record ErrorBody(String code, String message, List<FieldViolation> fieldViolations) {
        public ErrorBody {
            code = WireChecks.errorCode(code);
            message = WireChecks.text(message, "message", 1, 2_000);
            // A null list, meaning no violations were given, stays null; otherwise the list may
            // hold up to 100 entries.
            fieldViolations = fieldViolations == null
                ? null : WireChecks.list(fieldViolations, "fieldViolations", 100);
        }
    }

    public record FieldViolation(String field, String message) {
        public FieldViolation {
            field = WireChecks.text(field, "field", 1, 512);
            message = WireChecks.text(message, "message", 1, 1_000);
        }
    }

    public record CreateCampaignRequest(String name, String description,
                                        String systemKey, Map<String, Object> systemData) {
        public CreateCampaignRequest {
            name = WireChecks.text(name, "name", 1, 200);
            description = WireChecks.text(description, "description", 0, 10_000);
            systemKey = WireChecks.systemKey(systemKey);
            systemData = WireChecks.systemData(systemData);
        }
    }

    /**
     * NON_NULL leaves null fields out of serialized output; in this patch, an omitted field and an
     * explicit null are the same thing.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record PatchCampaignRequest(CampaignStatusDto status, String name,
                                       String description, String systemKey,
                                       Map<String, Object> systemData) {
        public PatchCampaignRequest {
            // At least one field must be non-null, so an empty JSON object {} throws.
            if (status == null && name == null && description == null
                    && systemKey == null && systemData == null) {
                throw new IllegalArgumentException("campaign patch must not be empty");
            }
            name = name == null ? null : WireChecks.text(name, "name", 1, 200);
            description = description == null
                ? null : WireChecks.text(description, "description", 0, 10_000);
            systemKey = systemKey == null ? null : WireChecks.systemKey(systemKey);
            systemData = systemData == null ? null : WireChecks.systemData(systemData);
        }
    }

    /**
     * The assignedMemberId key must be present, but null is allowed; it is checked as a UUIDv7
     * only when it is non-null.
     */
    public record CreateCharacterRequest(String name, String notes,
                                         @JsonProperty(required = true) UUID assignedMemberId,
                                         Map<String, Object> systemData) {
        public CreateCharacterRequest {
            name = WireChecks.text(name, "name", 1, 200);
            notes = WireChecks.text(notes, "notes", 0, 50_000);
            assignedMemberId = assignedMemberId == null
                ? null : WireChecks.uuidV7(assignedMemberId, "assignedMemberId");
            systemData = WireChecks.systemData(systemData);
        }
    }

    /**
     * Partial character update.  {@link #assignmentIncluded} tells an omitted
     * assignedMemberId apart from one given explicitly as null.
     */
    @JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.NONE)
    @JsonInclude(
        JsonInclude.Include.NON_NULL)
    @JsonDeserialize(
        builder = PatchCharacterRequest.Builder.class)
    public static final class PatchCharacterRequest {
        private final String name;
        private final String notes;
        private final UUID assignedMemberId;
        private final boolean assignmentIncluded;
        private final Map<String, Object> systemData;

        /**
         * Callers using this constructor always count the assignment as included, so passing a
         * null assignedMemberId means an explicit null assignment, not an omission.
         */
        public PatchCharacterRequest(String name, String notes, UUID assignedMemberId,
                                     Map<String, Object> systemData) {
            this(name, notes, assignedMemberId, true, systemData);
        }

        private PatchCharacterRequest(String name, String notes, UUID assignedMemberId,
                                      boolean assignmentIncluded,
                                      Map<String, Object> systemData) {
            // The test uses assignmentIncluded rather than a null check on the id, so a body such
            // as {"assignedMemberId": null} is a valid, non-empty patch.
            if (name == null && notes == null && !assignmentIncluded && systemData == null) {
                throw new IllegalArgumentException("character patch must not be empty");
            }
            this.name = name == null ? null : WireChecks.text(name, "name", 1, 200);
            this.notes = notes == null ? null : WireChecks.text(notes, "notes", 0, 50_000);
            this.assignedMemberId = assignedMemberId == null
                ? null : WireChecks.uuidV7(assignedMemberId, "assignedMemberId");
            this.assignmentIncluded = assignmentIncluded;
            this.systemData = systemData == null ? null : WireChecks.systemData(systemData);
        }

        @JsonProperty("name")
        public String name() { return name; }
        @JsonProperty("notes")
        public String notes() { return notes; }
        public UUID assignedMemberId() { return assignedMemberId; }
        public boolean assignmentIncluded() { return assignmentIncluded; }
        @JsonProperty("systemData")
        public Map<String, Object> systemData() { return systemData; }

        /**
         * When the assignment was omitted, an empty map adds no key to the output; when it was
         * included, the map holds the key even if its value is null.
         */
        @JsonAnyGetter
        Map<String, Object> assignmentProperty() {
            if (!assignmentIncluded) return Collections.emptyMap();
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put("assignedMemberId", assignedMemberId);
            return properties;
        }

        /**
         * Because withPrefix is empty, JSON keys map straight to same-named builder methods.
         * Jackson calls assignedMemberId only when the key is present, whether its value is an id
         * or null, and that call is how presence is recorded.
         */
        @JsonPOJOBuilder(withPrefix = "")
        public static final class Builder {
            private String name;
            private String notes;
            private boolean assignmentIncluded;
            private UUID assignedMemberId;
            private Map<String, Object> systemData;

            public Builder name(String value) { name = value; return this; }
            public Builder notes(String value) { notes = value; return this; }
            public Builder assignedMemberId(UUID value) {
                assignmentIncluded = true;
                assignedMemberId = value;
                return this;
            }
            public Builder systemData(Map<String, Object> value) {
                systemData = value;
                return this;
            }
            /**
             * The builder hands its presence flag to the private constructor, where the
             * empty-patch and format checks run.
             */
            public PatchCharacterRequest build() {
                return new PatchCharacterRequest(
                    name, notes, assignedMemberId, assignmentIncluded, systemData);
            }
        }
    }

    /**
     * OWNER is rejected, so this request can never grant ownership.
     */
    public record AddMemberRequest(UUID userId, MemberRoleDto role) {
        public AddMemberRequest {
            userId = WireChecks.uuidV7(userId, "userId");
            role = Objects.requireNonNull(role, "role");
            if (role == MemberRoleDto.OWNER) {
                throw new IllegalArgumentException("the owner role cannot be added or transferred");
            }
        }
    }

    /**
     * The only role this rejects is OWNER; every other role passes this check.
     */
    public record ChangeMemberRoleRequest(MemberRoleDto role) {
        public ChangeMemberRoleRequest {
            role = Objects.requireNonNull(role, "role");
            if (role == MemberRoleDto.OWNER) {
                throw new IllegalArgumentException(
                    "member role changes may target only gm or player");
            }
        }
    }

    /**
     * Each page holds at most 100 items; nextCursor must appear as a key and may be null, and a
     * non-null cursor must be 1 to 2,048 characters.
     */
    public record Page<T>(List<T> items,
                          @JsonProperty(required = true) String nextCursor) {
        public Page {
            items = WireChecks.list(items, "items", 100);
            nextCursor = nextCursor == null
                ? null : WireChecks.text(nextCursor, "nextCursor", 1, 2_048);
        }
    }
}
