/*
 * Declares the asynchronous server operations the client calls for campaigns, their characters and
 * members, and a campaign's ICE server list. Every method takes the target ServerProfile and the
 * AuthSession explicitly rather than reading them from shared state, and each returns a
 * CompletableFuture that carries the result or the failure.
 */
package com.minonor.client.core;

import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.protocol.ApiDtos;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface DurableTransport {
    /**
     * The interface declares no state of its own, so the server and session must be supplied again
     * on every call.
     */
    CompletableFuture<List<Campaign>> listCampaigns(ServerProfile server,
                                                    AuthSession session);

    CompletableFuture<Campaign> createCampaign(ServerProfile server,
                                               AuthSession session,
                                               ApiDtos.CreateCampaignRequest request);

    CompletableFuture<Campaign> getCampaign(ServerProfile server,
                                            AuthSession session,
                                            UUID campaignId);

    /**
     * The caller passes the version it last read alongside the patch, and the future yields the
     * campaign as returned rather than a locally merged copy.
     */
    CompletableFuture<Campaign> updateCampaign(ServerProfile server,
                                               AuthSession session,
                                               UUID campaignId,
                                               long expectedVersion,
                                               ApiDtos.PatchCampaignRequest request);

    CompletableFuture<List<CampaignCharacter>> listCharacters(ServerProfile server,
                                                              AuthSession session,
                                                              UUID campaignId);

    /**
     * The character is created inside the campaign given by campaignId; the request body does not
     * carry that id here.
     */
    CompletableFuture<CampaignCharacter> createCharacter(ServerProfile server,
                                                         AuthSession session,
                                                         UUID campaignId,
                                                         ApiDtos.CreateCharacterRequest request);

    CompletableFuture<CampaignCharacter> getCharacter(ServerProfile server,
                                                      AuthSession session,
                                                      UUID campaignId,
                                                      UUID characterId);

    /**
     * Like updateCampaign, this needs both the campaign and character ids plus the caller's
     * expected version.
     */
    CompletableFuture<CampaignCharacter> updateCharacter(ServerProfile server,
                                                         AuthSession session,
                                                         UUID campaignId,
                                                         UUID characterId,
                                                         long expectedVersion,
                                                         ApiDtos.PatchCharacterRequest request);

    /**
     * The future completes with no value, so callers learn of success only from normal completion
     * and of failure only from exceptional completion.
     */
    CompletableFuture<Void> deleteCharacter(ServerProfile server,
                                            AuthSession session,
                                            UUID campaignId,
                                            UUID characterId,
                                            long expectedVersion);

    CompletableFuture<List<CampaignMember>> listMembers(ServerProfile server,
                                                        AuthSession session,
                                                        UUID campaignId);

    CompletableFuture<CampaignMember> addMember(ServerProfile server,
                                                AuthSession session,
                                                UUID campaignId,
                                                ApiDtos.AddMemberRequest request);

    /**
     * Member role changes go through a dedicated request type and, like the other updates, carry
     * the expected version.
     */
    CompletableFuture<CampaignMember> updateMember(ServerProfile server,
                                                   AuthSession session,
                                                   UUID campaignId,
                                                   UUID memberId,
                                                   long expectedVersion,
                                                   ApiDtos.ChangeMemberRoleRequest request);

    /**
     * Like deleteCharacter, it takes an expected version and signals its outcome only through how
     * the future completes.
     */
    CompletableFuture<Void> removeMember(ServerProfile server,
                                         AuthSession session,
                                         UUID campaignId,
                                         UUID memberId,
                                         long expectedVersion);

    /**
     * ICE servers are requested per campaign, so a campaign id is required alongside the server
     * and session.
     */
    CompletableFuture<ApiDtos.IceServersResponse> getIceServers(ServerProfile server,
                                                                AuthSession session,
                                                                UUID campaignId);
}
