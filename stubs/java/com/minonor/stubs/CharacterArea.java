// Stand-in for the MinoNor server's campaign characters: list, create, read, edit (If-Match)
// and delete (If-Match) under /api/v1/campaigns/{id}/characters.
package com.minonor.stubs;

import com.minonor.protocol.ApiDtos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

/**
 * The character calls of {@code MinoNorApi}. Members see the campaign's characters;
 * owners and GMs create, edit and delete any; players and scribes create their own (assigned to
 * themselves or unassigned) and edit or delete the ones assigned to them; spectators only read.
 * An assignee must be an active member. PATCH and DELETE need If-Match: a stale version gets 412
 * {@code version_conflict}, which the app answers by reloading the character.
 */
public final class CharacterArea implements Area {
    private final StandInServer server;

    CharacterArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void register(Routes routes) {
        String list = "/api/v1/campaigns/{campaignId}/characters";
        routes.get(Routes.API, list, this::list);
        routes.post(Routes.API, list, this::create);
        routes.get(Routes.API, list + "/{characterId}", this::get);
        routes.patch(Routes.API, list + "/{characterId}", this::patch);
        routes.delete(Routes.API, list + "/{characterId}", this::delete);
    }

    private MockResponse list(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange);
        List<ApiDtos.CharacterDto> items = new ArrayList<>();
        for (StandInState.CharacterRecord character : exchange.state().liveCharacters(access.campaign().id)) {
            items.add(character.dto());
        }
        return exchange.ok(CampaignArea.page(exchange, items));
    }

    private MockResponse create(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange).requireActive();
        ApiDtos.CreateCharacterRequest request = exchange.body(ApiDtos.CreateCharacterRequest.class);
        requireWriter(access);
        if (!access.member().manager() && request.assignedMemberId() != null
                && !request.assignedMemberId().equals(access.member().id)) {
            throw ApiError.forbidden("Players can only assign new characters to themselves.");
        }
        requireAssignee(exchange.state(), access, request.assignedMemberId());
        StandInState.CharacterRecord character = exchange.state().createCharacter(access.campaign().id,
                request.name(), request.notes(), request.assignedMemberId(), request.systemData());
        return exchange.created(character.dto());
    }

    private MockResponse get(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange);
        return exchange.ok(character(exchange, access).dto());
    }

    private MockResponse patch(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange).requireActive();
        StandInState.CharacterRecord character = character(exchange, access);
        ApiDtos.PatchCharacterRequest patch = exchange.body(ApiDtos.PatchCharacterRequest.class);
        requireEditor(access, character);
        exchange.requireVersion(character.version);
        if (patch.assignmentIncluded()) {
            if (!access.member().manager() && patch.assignedMemberId() != null
                    && !patch.assignedMemberId().equals(access.member().id)) {
                throw ApiError.forbidden("Only owners and GMs can assign a character to someone else.");
            }
            requireAssignee(exchange.state(), access, patch.assignedMemberId());
            character.assignedMemberId = patch.assignedMemberId();
        }
        if (patch.name() != null) character.name = patch.name();
        if (patch.notes() != null) character.notes = patch.notes();
        if (patch.systemData() != null) character.systemData = patch.systemData();
        character.version++;
        character.updatedAt = exchange.state().now();
        return exchange.ok(character.dto());
    }

    private MockResponse delete(Exchange exchange) {
        CampaignArea.Access access = CampaignArea.access(exchange).requireActive();
        StandInState.CharacterRecord character = character(exchange, access);
        requireEditor(access, character);
        exchange.requireVersion(character.version);
        character.deletedAt = exchange.state().now();
        character.updatedAt = character.deletedAt;
        character.version++;
        return exchange.noContent();
    }

    private static StandInState.CharacterRecord character(Exchange exchange, CampaignArea.Access access) {
        StandInState.CharacterRecord character = exchange.state().characters.get(exchange.uuidParam("characterId"));
        if (character == null || !character.campaignId.equals(access.campaign().id) || character.deletedAt != null) {
            throw ApiError.notFound("This character does not exist.");
        }
        return character;
    }

    private static void requireWriter(CampaignArea.Access access) {
        if (access.member().role == ApiDtos.MemberRoleDto.SPECTATOR) {
            throw ApiError.forbidden("Spectators cannot change characters.");
        }
    }

    private static void requireEditor(CampaignArea.Access access, StandInState.CharacterRecord character) {
        requireWriter(access);
        if (!access.member().manager() && !access.member().id.equals(character.assignedMemberId)) {
            throw ApiError.forbidden("Only owners, GMs and the character's player can change it.");
        }
    }

    private static void requireAssignee(StandInState state, CampaignArea.Access access, UUID memberId) {
        if (memberId == null) return;
        StandInState.MemberRecord member = state.members.get(memberId);
        if (member == null || !member.active() || !member.campaignId.equals(access.campaign().id)) {
            throw new ApiError(400, "validation_failed", "assignedMemberId is not a member of this campaign.");
        }
    }

    // ---------------------------------------------------------------- test-facing calls

    /** Creates a character in the campaign (unassigned, empty sheet) and returns its id. */
    public UUID createCharacter(UUID campaignId, String name, String notes) {
        StandInState state = server.state();
        synchronized (state) {
            if (!state.campaigns.containsKey(campaignId)) throw new IllegalArgumentException("no campaign " + campaignId);
            return state.createCharacter(campaignId, name, notes, null, Map.of()).id;
        }
    }

    /** Another client edits the character's notes (its version goes up, so the app's next save is stale). */
    public ApiDtos.CharacterDto concurrentCharacterEdit(UUID characterId, String newNotes) {
        StandInState state = server.state();
        synchronized (state) {
            StandInState.CharacterRecord character = state.characters.get(characterId);
            if (character == null || character.deletedAt != null) throw new IllegalArgumentException("no character " + characterId);
            character.notes = newNotes;
            character.version++;
            character.updatedAt = state.now();
            return character.dto();
        }
    }

    /** The campaign's characters that are not deleted, oldest first. */
    public List<ApiDtos.CharacterDto> characters(UUID campaignId) {
        StandInState state = server.state();
        synchronized (state) {
            List<ApiDtos.CharacterDto> result = new ArrayList<>();
            for (StandInState.CharacterRecord character : state.liveCharacters(campaignId)) result.add(character.dto());
            return result;
        }
    }

    public Optional<UUID> characterIdNamed(UUID campaignId, String name) {
        StandInState state = server.state();
        synchronized (state) {
            for (StandInState.CharacterRecord character : state.liveCharacters(campaignId)) {
                if (character.name.equals(name)) return Optional.of(character.id);
            }
            return Optional.empty();
        }
    }
}
