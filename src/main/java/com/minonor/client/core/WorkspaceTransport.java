/*
 * Declares the client's asynchronous calls for direct conversations and messages, campaign
 * invitations, social data, community submissions and moderation, UI preferences, campaign
 * resources and uploads, story timeline, chat, inventory transactions, formulas, notifications and
 * status. Each call takes the target ServerProfile, and all but one also take an AuthSession. Each
 * returns a CompletableFuture that completes with a WorkspaceDtos type, or with Void for deletes
 * and blocks. Byte transfers share one shape: a transfer method names its target by id and takes
 * the bytes as UploadContent, which checks the declared size and opens the stream only on request.
 */
package com.minonor.client.core;

import com.minonor.protocol.WorkspaceDtos;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Client-core boundary for typed workspace/admin protocol traffic. */
public interface WorkspaceTransport {
  /**
   * Delegates to the five-argument overload with a null filter and a null cursor, so every
   * implementation of that overload has to accept nulls for both.
   */
  default CompletableFuture<WorkspaceDtos.DirectConversationList> listDirectConversations(ServerProfile profile, AuthSession session, int limit) { return listDirectConversations(profile, session, null, null, limit); }
  /**
   * The filter, cursor and limit are passed to the implementation unchanged; this interface checks
   * none of them, including a zero or negative limit.
   */
  CompletableFuture<WorkspaceDtos.DirectConversationList> listDirectConversations(ServerProfile profile, AuthSession session, String filter, String cursor, int limit);
  CompletableFuture<WorkspaceDtos.DirectConversation> createDirectConversation(ServerProfile profile, AuthSession session, String clientOperationId, WorkspaceDtos.DirectConversationCreate body);
  /**
   * Delegates to the six-argument overload with a null cursor and a null direction, so that
   * overload must handle both being absent.
   */
  default CompletableFuture<WorkspaceDtos.DirectMessageList> listDirectMessages(ServerProfile profile, AuthSession session, UUID conversationId, int limit) { return listDirectMessages(profile, session, conversationId, null, null, limit); }
  /**
   * Direction is a free-form string with no values fixed here, so implementations decide what they
   * accept and what a null means.
   */
  CompletableFuture<WorkspaceDtos.DirectMessageList> listDirectMessages(ServerProfile profile, AuthSession session, UUID conversationId, String cursor, String direction, int limit);
  CompletableFuture<WorkspaceDtos.DirectMessage> createDirectMessage(ServerProfile profile, AuthSession session, UUID conversationId, String clientOperationId, WorkspaceDtos.DirectMessageCreate body);
  /**
   * The caller supplies the message version together with the patch; whether it has to match the
   * stored message is up to the implementation.
   */
  CompletableFuture<WorkspaceDtos.DirectMessage> updateDirectMessage(ServerProfile profile, AuthSession session, UUID conversationId, UUID messageId, long version, WorkspaceDtos.DirectMessagePatch body);
  /**
   * A delete carries a version in the same way as an update and completes with no value.
   */
  CompletableFuture<Void> deleteDirectMessage(ServerProfile profile, AuthSession session, UUID conversationId, UUID messageId, long version);
  CompletableFuture<WorkspaceDtos.DirectMessage> updateDirectReaction(ServerProfile profile, AuthSession session, UUID conversationId, UUID messageId, WorkspaceDtos.DirectReactionPut body);
  CompletableFuture<WorkspaceDtos.DirectConversation> updateDirectReadState(ServerProfile profile, AuthSession session, UUID conversationId, WorkspaceDtos.DirectReadPut body);
  CompletableFuture<WorkspaceDtos.DirectConversation> updateDirectMute(ServerProfile profile, AuthSession session, UUID conversationId, WorkspaceDtos.DirectMutePut body);
  CompletableFuture<Void> updateDirectBlock(ServerProfile profile, AuthSession session, WorkspaceDtos.DirectBlockPut body);
  CompletableFuture<WorkspaceDtos.DirectReport> createDirectReport(ServerProfile profile, AuthSession session, UUID conversationId, String clientOperationId, WorkspaceDtos.DirectReportCreate body);
  CompletableFuture<WorkspaceDtos.DirectAttachment> initiateDirectAttachment(ServerProfile profile, AuthSession session, UUID conversationId, String clientOperationId, WorkspaceDtos.DirectAttachmentInitiate body);
  /**
   * The attachment is named by id, and its bytes come from content, whose size has already been
   * checked when the UploadContent was built.
   */
  CompletableFuture<WorkspaceDtos.DirectAttachment> transferDirectAttachment(ServerProfile profile, AuthSession session, UUID conversationId, UUID attachmentId, UploadContent content);
  CompletableFuture<WorkspaceDtos.CampaignInvitationList> listCampaignInvitations(ServerProfile profile, AuthSession session);
  CompletableFuture<WorkspaceDtos.CampaignInvitation> createCampaignInvitation(ServerProfile profile, AuthSession session, UUID campaignId, WorkspaceDtos.CampaignInvitationCreate body);
  CompletableFuture<WorkspaceDtos.CampaignInvitation> decideCampaignInvitation(ServerProfile profile, AuthSession session, UUID invitationId, WorkspaceDtos.CampaignInvitationDecision body);
  CompletableFuture<WorkspaceDtos.SocialSnapshot> getSocialSnapshot(ServerProfile profile, AuthSession session);
  CompletableFuture<WorkspaceDtos.SocialInbox> getSocialInbox(ServerProfile profile, AuthSession session);
  CompletableFuture<WorkspaceDtos.CommunityEntryList> listMyCommunitySubmissions(ServerProfile profile, AuthSession session, int limit);
  CompletableFuture<WorkspaceDtos.CommunityEntry> submitCommunityEntry(ServerProfile profile, AuthSession session, WorkspaceDtos.CommunitySubmission body);
  CompletableFuture<WorkspaceDtos.CommunityEntry> reviseCommunityEntry(ServerProfile profile, AuthSession session, UUID entryId, WorkspaceDtos.CommunitySubmission body);
  CompletableFuture<WorkspaceDtos.CommunityReport> reportCommunityEntry(ServerProfile profile, AuthSession session, UUID entryId, WorkspaceDtos.CommunityReportCreate body);
  CompletableFuture<WorkspaceDtos.CommunityEntryList> listCommunityReviewQueue(ServerProfile profile, AuthSession session, int limit);
  CompletableFuture<WorkspaceDtos.CommunityEntry> curateCommunityEntry(ServerProfile profile, AuthSession session, UUID entryId, WorkspaceDtos.CommunityCuration body);
  CompletableFuture<WorkspaceDtos.CommunityReportList> listCommunityReports(ServerProfile profile, AuthSession session, String status, int limit);
  CompletableFuture<WorkspaceDtos.CommunityReportAdmin> decideCommunityReport(ServerProfile profile, AuthSession session, UUID reportId, WorkspaceDtos.CommunityReportDecision body);
  /**
   * This is the only call without an AuthSession, so it can be made with nothing but a server
   * profile.
   */
  CompletableFuture<WorkspaceDtos.PublicCommunityEntryList> listPublicCommunity(ServerProfile profile, String cursor, String tag, int limit);
  CompletableFuture<WorkspaceDtos.DirectReportList> listDirectReports(ServerProfile profile, AuthSession session, int limit);
  CompletableFuture<WorkspaceDtos.DirectReport> decideDirectReport(ServerProfile profile, AuthSession session, UUID reportId, long version, WorkspaceDtos.DirectReportDecision body);
  CompletableFuture<WorkspaceDtos.CampaignHub> getCampaignHub(ServerProfile profile, AuthSession session, UUID campaignId);
  CompletableFuture<WorkspaceDtos.UiPreferences> getUiPreferences(ServerProfile profile, AuthSession session);
  /**
   * An update passes clientVersion, while a reset passes only a version and no body.
   */
  CompletableFuture<WorkspaceDtos.UiPreferences> updateUiPreferences(ServerProfile profile, AuthSession session, long clientVersion, WorkspaceDtos.UiPreferencesUpdate body);
  CompletableFuture<WorkspaceDtos.UiPreferences> resetUiPreferences(ServerProfile profile, AuthSession session, long version);
  CompletableFuture<WorkspaceDtos.WorkspaceResourceList> listResources(ServerProfile profile, AuthSession session, UUID campaignId, int limit);
  CompletableFuture<WorkspaceDtos.WorkspaceResource> createResource(ServerProfile profile, AuthSession session, UUID campaignId, String clientOperationId, WorkspaceDtos.WorkspaceResourceCreate body);
  CompletableFuture<WorkspaceDtos.WorkspaceResource> updateResource(ServerProfile profile, AuthSession session, UUID campaignId, UUID resourceId, long version, WorkspaceDtos.WorkspaceResourcePatch body);
  /**
   * Audio playback commands carry both a clientOperationId and a version, unlike resource updates,
   * which carry only a version.
   */
  CompletableFuture<WorkspaceDtos.WorkspaceResource> updateAudioPlayback(ServerProfile profile, AuthSession session, UUID campaignId, UUID resourceId, String clientOperationId, long version, WorkspaceDtos.AudioPlaybackCommand body);
  CompletableFuture<WorkspaceDtos.UploadSession> initiateUpload(ServerProfile profile, AuthSession session, UUID campaignId, String clientOperationId, WorkspaceDtos.UploadInitiate body);
  /**
   * The upload session is named by id within its campaign, and the bytes arrive as UploadContent
   * in the same way as direct attachments.
   */
  CompletableFuture<WorkspaceDtos.UploadSession> transferUpload(ServerProfile profile, AuthSession session, UUID campaignId, UUID uploadSessionId, UploadContent content);
  CompletableFuture<WorkspaceDtos.StoryTimeline> getStoryTimeline(ServerProfile profile, AuthSession session, UUID campaignId, int limit);
  CompletableFuture<WorkspaceDtos.ChatItemList> listChatItems(ServerProfile profile, AuthSession session, UUID campaignId, UUID channelId, int limit);
  CompletableFuture<WorkspaceDtos.ChatItem> postChatItem(ServerProfile profile, AuthSession session, UUID channelId, String clientOperationId, WorkspaceDtos.ChatItemCreate body);
  CompletableFuture<WorkspaceDtos.ChatItem> executeChatCommand(ServerProfile profile, AuthSession session, UUID channelId, String clientOperationId, WorkspaceDtos.ChatCommand body);
  CompletableFuture<WorkspaceDtos.InventoryTransactionList> listInventoryTransactions(ServerProfile profile, AuthSession session, UUID campaignId, String state, int limit);
  CompletableFuture<WorkspaceDtos.InventoryTransaction> requestInventoryTransaction(ServerProfile profile, AuthSession session, UUID campaignId, String clientOperationId, WorkspaceDtos.InventoryTransactionCreate body);
  CompletableFuture<WorkspaceDtos.InventoryTransaction> decideInventoryTransaction(ServerProfile profile, AuthSession session, UUID campaignId, UUID transactionId, WorkspaceDtos.InventoryTransactionDecision body);
  CompletableFuture<WorkspaceDtos.FormulaEvaluationResponse> evaluateFormulas(ServerProfile profile, AuthSession session, UUID campaignId, WorkspaceDtos.FormulaEvaluationRequest body);
  /**
   * With unreadOnly false, the implementation receives no read filter; the flag is the only
   * narrowing this call offers.
   */
  CompletableFuture<WorkspaceDtos.NotificationList> listNotifications(ServerProfile profile, AuthSession session, boolean unreadOnly);
  CompletableFuture<WorkspaceDtos.NotificationItem> markNotificationRead(ServerProfile profile, AuthSession session, UUID notificationId);
  CompletableFuture<WorkspaceDtos.AdvancedStatus> getAdvancedStatus(ServerProfile profile, AuthSession session);

  /** The stream factory owns any blob, database or file handle. */
  record UploadContent(long size, InputStreamFactory streamFactory) {
    /**
     * The compact constructor runs before the fields are assigned, so an UploadContent with an
     * invalid size or a null factory can never exist.
     */
    public UploadContent {
      // The size is the declared length and is never measured from the stream; for example, 0
      // fails, 104857600 (100 MiB) passes and 104857601 fails.
      if (size < 1 || size > 104857600L) throw new IllegalArgumentException("upload size is outside supported limits");
      Objects.requireNonNull(streamFactory, "streamFactory");
    }
    /**
     * Each call runs the factory again and does not cache a stream; an IOException from the
     * factory propagates, and a null stream becomes a NullPointerException with the message
     * "upload stream".
     */
    public InputStream openStream() throws IOException { return Objects.requireNonNull(streamFactory.open(), "upload stream"); }
  }
  /**
   * A nested interface is implicitly public and static, so any lambda that returns an InputStream
   * and may throw IOException can serve as the factory.
   */
  @FunctionalInterface interface InputStreamFactory { InputStream open() throws IOException; }
}
