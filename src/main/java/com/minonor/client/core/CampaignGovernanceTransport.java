/*
 * Declares the asynchronous calls a client makes for campaign governance. Each call takes a server
 * profile and an auth session and returns a CompletableFuture of the resulting member or
 * governance record.
 */
package com.minonor.client.core;

import com.minonor.domain.CampaignMember;
import com.minonor.domain.MemberRole;

import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface CampaignGovernanceTransport {
    CompletableFuture<CampaignGovernance.OwnerInvitation> inviteOwner(
            ServerProfile profile, AuthSession session, UUID campaignId, UUID memberId);

    CompletableFuture<CampaignMember> addMemberByHandle(
            ServerProfile profile, AuthSession session, UUID campaignId, String handle, MemberRole role);

    CompletableFuture<CampaignMember> acceptOwnerInvitation(
            ServerProfile profile, AuthSession session, UUID campaignId, UUID invitationId);

    /**
     * expectedVersion is passed as a long alongside the role the owner steps down to.
     */
    CompletableFuture<CampaignMember> selfDemoteOwner(
            ServerProfile profile, AuthSession session, UUID campaignId, long expectedVersion, MemberRole role);

    CompletableFuture<CampaignGovernance.CampaignDeletion> requestCampaignDeletion(
            ServerProfile profile, AuthSession session, UUID campaignId);

    /**
     * Approval and cancellation name an existing deletion by its id, and requestCampaignDeletion
     * returns a CampaignDeletion that carries that id.
     */
    CompletableFuture<CampaignGovernance.CampaignDeletion> approveCampaignDeletion(
            ServerProfile profile, AuthSession session, UUID campaignId, UUID deletionId);

    CompletableFuture<CampaignGovernance.CampaignDeletion> cancelCampaignDeletion(
            ServerProfile profile, AuthSession session, UUID campaignId, UUID deletionId);

    CompletableFuture<CampaignGovernance.AccountDeletion> requestAccountDeletion(
            ServerProfile profile, AuthSession session);

    /**
     * The caller supplies and owns the target stream; the Void future only signals completion or
     * failure.
     */
    CompletableFuture<Void> exportAccount(ServerProfile profile, AuthSession session, OutputStream target);
}
