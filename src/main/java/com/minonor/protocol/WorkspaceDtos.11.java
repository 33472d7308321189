package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Wire shapes for the workspace protocol; every record validates in its compact constructor, so an
 * instance that exists already passed these checks and bad input fails with
 * IllegalArgumentException or NullPointerException.
 */
public final class WorkspaceDtos {

    public enum SemanticKind {
        @JsonProperty("narration") NARRATION,
        @JsonProperty("in_character") IN_CHARACTER,
        @JsonProperty("ooc") OOC,
        @JsonProperty("roll") ROLL,
        @JsonProperty("whisper") WHISPER,
        @JsonProperty("loot") LOOT,
        @JsonProperty("note") NOTE,
        @JsonProperty("system") SYSTEM,
        @JsonProperty("action") ACTION
    }

    public record ChatCommand(String command, Audience audience) {
        public ChatCommand {
            command = WireChecks.text(command, "command", 2, 500);
            // The text check allows 2..500 characters and the pattern fixes the shape: a leading
            // slash, a lowercase letter, then no line breaks; "/r" passes, "/R" and "roll" fail.
            if (!command.matches("^/[a-z][^\\r\\n]{0,499}$"))
                throw new IllegalArgumentException("command is not canonical");
            audience = Objects.requireNonNull(audience, "audience");
        }
    }

    public record ChatItem(
            UUID id,
            UUID campaignId,
            UUID channelId,
            UUID authorMemberId,
            SemanticKind semanticKind,
            String content,
            Audience audience,
            List<UUID> mentionMemberIds,
            UUID replyToId,
            String commandName,
            ChatProvenance provenance,
            boolean pinned,
            long version,
            Instant createdAt,
            Instant editedAt,
            Instant deletedAt
    ) {
        public ChatItem {
            id = WireChecks.uuidV7(id, "id");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            channelId = WireChecks.uuidV7(channelId, "channelId");
            authorMemberId = WireChecks.uuidV7(authorMemberId, "authorMemberId");
            semanticKind = Objects.requireNonNull(semanticKind, "semanticKind");
            content = WireChecks.text(content, "content", 1, 10_000);
            audience = Objects.requireNonNull(audience, "audience");
            mentionMemberIds = WireChecks.list(mentionMemberIds, "mentionMemberIds", 100);
            mentionMemberIds.forEach(memberId -> WireChecks.uuidV7(memberId, "mentionMemberId"));
            // The result is discarded, so replyToId is only checked and stays as given; null means
            // it is not a reply.
            if (replyToId != null) WireChecks.uuidV7(replyToId, "replyToId");
            // Unlike replyToId, commandName is replaced by the value roleKey returns.
            if (commandName != null) commandName = roleKey(commandName, "commandName");
            provenance = Objects.requireNonNull(provenance, "provenance");
            // editedAt and deletedAt are not checked, so either may be null.
            version = WireChecks.version(version);
            createdAt = WireChecks.instant(createdAt, "createdAt");
        }
    }

    public record CharacterSheetBody(
            UUID templateResourceId,
            Map<String, Long> values,
            Map<String, String> textValues,
            Map<String, Boolean> booleanValues,
            Map<String, String> formulas,
            Map<String, Long> currencies,
            List<SheetInventoryEntry> inventory,
            List<UUID> equipped,
            Map<String, Object> systemData
    ) {
        public CharacterSheetBody {
            // A null template stays null, while any other value has to pass the UUIDv7 check.
            if (templateResourceId != null) templateResourceId =
                    WireChecks.uuidV7(templateResourceId, "templateResourceId");
            // Missing maps become empty rather than null, so the overlap check below can read
            // every map.
            values = immutableNumbers(values == null ? Map.of() : values, "values", 200);
            currencies = immutableNumbers(currencies == null ? Map.of() : currencies, "currencies", 100);
            textValues = immutableTexts(textValues == null ? Map.of() : textValues, "textValues", 200, 2_000);
            booleanValues = immutableBooleans(booleanValues == null ? Map.of() : booleanValues,
                    "booleanValues", 200);
            formulas = immutableTexts(formulas == null ? Map.of() : formulas, "formulas", 50, 200);

            // Sizes are taken after the immutable copies above, so the counts match the maps the
            // record keeps.
            var fieldKeys = new HashSet<String>();
            var declaredFields = values.size() + textValues.size() + booleanValues.size()
                    + formulas.size() + currencies.size();
            fieldKeys.addAll(values.keySet());
            fieldKeys.addAll(textValues.keySet());
            fieldKeys.addAll(booleanValues.keySet());
            fieldKeys.addAll(formulas.keySet());
            fieldKeys.addAll(currencies.keySet());
            // A key used in two typed maps collapses in the set, so the set comes out smaller than
            // the summed sizes; e.g. "hp" in both values and textValues gives 1 key against 2
            // declared and is rejected.
            if (fieldKeys.size() != declaredFields)
                throw new IllegalArgumentException("sheet field keys must belong to exactly one typed collection");

            inventory = WireChecks.list(inventory == null ? List.of() : inventory, "inventory", 1_000);
            equipped = WireChecks.list(equipped == null ? List.of() : equipped, "equipped", 1_000);
            var inventoryIds = new HashSet<UUID>();
            // A repeated itemId makes add return false, which rejects the whole sheet.
            for (var entry : inventory)
                if (!inventoryIds.add(entry.itemId()))
                    throw new IllegalArgumentException("inventory item IDs must be unique");
            var equippedItems = new HashSet<>(equipped);
            // Duplicates show as a smaller set than the list; every equipped ID must also name an
            // inventory entry, so an empty inventory allows only an empty equipped list.
            if (equippedItems.size() != equipped.size() || !inventoryIds.containsAll(equippedItems))
                throw new IllegalArgumentException("equipped items must be unique inventory entries");

            // systemData is copied without key or size limits, unlike the typed maps above; a null
            // map becomes empty.
            systemData = Collections.unmodifiableMap(new LinkedHashMap<>(systemData == null ? Map.of() : systemData));
        }
    }

    public record CampaignRoleSummary(
            UUID id,
            String key,
            String name,
            String kind,
            int rank,
            List<String> permissions
    ) {
        public CampaignRoleSummary {
            id = WireChecks.uuidV7(id, "id");
            key = roleKey(key, "key");
            name = WireChecks.text(name, "name", 1, 200);
            // kind has no null guard; a null kind throws NullPointerException from equals.
            if (!kind.equals("builtin") && !kind.equals("custom"))
                throw new IllegalArgumentException("kind is invalid");
            // Rank must lie in 0..100 inclusive.
            if (rank < 0 || rank > 100) throw new IllegalArgumentException("rank is invalid");
            permissions = WireChecks.list(permissions, "permissions", 20);
            permissions.forEach(permission -> roleKey(permission, "permission"));
        }
    }

    public record CampaignInvitationCreate(String targetKind, String targetHandle, String initialRoleKey) {
        public CampaignInvitationCreate {
            if (!"friend".equals(targetKind) && !"exact_handle".equals(targetKind))
                throw new IllegalArgumentException("targetKind is invalid");
            targetHandle = socialHandle(targetHandle, "targetHandle");
            initialRoleKey = roleKey(initialRoleKey, "initialRoleKey");
            // The role key is normalized by roleKey before this check, so "owner" is compared in
            // that form.
            if ("owner".equals(initialRoleKey))
                throw new IllegalArgumentException("owner invitations use the protected owner flow");
        }
    }

    public record CampaignInvitationList(List<CampaignInvitation> items, String nextCursor) {
        public CampaignInvitationList {
            items = WireChecks.list(items, "items", 100);
            // The cursor is only length-checked here; null marks the last page.
            if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

    public record CampaignInvitationDecision(String decision) {
        public CampaignInvitationDecision {
            if (!"accept".equals(decision) && !"decline".equals(decision))
                throw new IllegalArgumentException("decision is invalid");
        }
    }

}
