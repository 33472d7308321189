/*
 * Holds the Android client's session, campaign workspace, social and community state as LiveData,
 * and drives the server calls behind that state, most of them queued on one single-threaded
 * scheduled executor. Public methods check input and the volatile caches on the calling thread,
 * then pass an IoAction to submit or submitWithRollback, which toggle busy, turn failures into
 * error text and reload the workspace on version conflicts. Generation counters are captured
 * before work starts and compared after it, so results from a superseded sign-in, campaign
 * selection or debounced write are dropped. Loaded workspace and social data are mirrored into
 * encrypted offline stores, shown while fresh data loads, and cleared on sign-out or revoked
 * access.
 */
package com.minonor.app.ui;

import android.app.Application;
import android.os.Build;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fasterxml.jackson.core.type.TypeReference;
import com.minonor.app.MinoNorApplication;
import com.minonor.app.data.AndroidAudioCuePlayer;
import com.minonor.app.data.AndroidKeystoreSocialStore;
import com.minonor.app.data.AndroidKeystoreWorkspaceStore;
import com.minonor.app.data.AndroidReleaseUpdates;
import com.minonor.app.data.CampaignRealtimeClient;
import com.minonor.app.data.MinoNorApi;
import com.minonor.app.data.SocialRealtimeClient;
import com.minonor.app.data.SystemDataValidator;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.CampaignGovernance;
import com.minonor.client.core.OfflineSocialSnapshot;
import com.minonor.client.core.OfflineSocialStore;
import com.minonor.client.core.OfflineWorkspaceSnapshot;
import com.minonor.client.core.OfflineWorkspaceStore;
import com.minonor.client.core.OptimisticState;
import com.minonor.client.core.PeerTransport;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ProductionAuthCoordinator;
import com.minonor.client.core.ReleaseUpdatePolicy;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.SignalingClient;
import com.minonor.client.core.TransportException;
import com.minonor.client.core.UuidV7;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.MemberRole;
import com.minonor.domain.User;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.WorkspaceDtos;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Production Android workspace view model. */
public class BaseMainViewModel extends AndroidViewModel implements
        CampaignRealtimeClient.Listener, SocialRealtimeClient.Listener {
    /**
     * Unit of background work. Unlike Runnable it may throw checked exceptions, which submit and
     * submitWithRollback catch and turn into error text and conflict handling.
     */
    @FunctionalInterface
    protected interface IoAction {
        void run() throws Exception;
    }

    private final MinoNorApplication.AppContainer container;
    /**
     * Built in the constructor from the shared HTTP client and mapper. Every server call in this
     * class goes through this one instance.
     */
    private final MinoNorApi api;
    /**
     * Owns the browser-based sign-in flows, their pending or polling state and server logout.
     * Callers ask it about revocationPending, pending and deletionCancellationPending before
     * choosing a flow.
     */
    private final ProductionAuthCoordinator productionAuth;
    private final CampaignRealtimeClient realtime;
    private final SocialRealtimeClient socialRealtime;
    private final AndroidAudioCuePlayer audioPlayer;
    private final OfflineWorkspaceStore offlineWorkspaceStore;
    private final OfflineSocialStore offlineSocialStore;
    /**
     * One worker thread, so queued actions, sign-in polls, notification polls and debounced writes
     * run strictly one after another and never overlap. onCleared shuts it down, and the
     * notification poll checks isShutdown before it reschedules itself.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * True after completeAuthentication and false after clearLocalAuthenticatedState. The
     * notification poll stops rescheduling once this is no longer true.
     */
    private final MutableLiveData<Boolean> authenticated = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> busy = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();
    /**
     * Set by submit, submitWithRollback and the character conflict path when the server reports a
     * version conflict. dismissConflict resets it together with the detail text.
     */
    private final MutableLiveData<Boolean> conflict = new MutableLiveData<>(false);
    /**
     * Default conflict text. The resource and map save methods replace it before they submit, and
     * dismissConflict restores this wording.
     */
    private final MutableLiveData<String> conflictDetail = new MutableLiveData<>(
            "Another client changed this resource. Your edit was not applied; current data was reloaded.");
    private final MutableLiveData<List<ApiDtos.CampaignDto>> campaigns =
            new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<ApiDtos.CampaignDto> selectedCampaign = new MutableLiveData<>();
    private final MutableLiveData<List<ApiDtos.CampaignMemberDto>> members =
            new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<List<ApiDtos.CharacterDto>> characters =
            new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<CampaignRealtimeClient.ConnectionState> connectionState =
            new MutableLiveData<>(CampaignRealtimeClient.ConnectionState.DISCONNECTED);
    private final MutableLiveData<String> connectionDetail = new MutableLiveData<>();
    private final MutableLiveData<List<String>> presence = new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<ProductionAuth.BrowserLaunch> browserLaunch = new MutableLiveData<>();
    private final MutableLiveData<Boolean> logoutRevocationPending = new MutableLiveData<>(false);
    private final MutableLiveData<String> notice = new MutableLiveData<>();
    private final MutableLiveData<ReleaseUpdatePolicy.UpdateOffer> updateOffer = new MutableLiveData<>();
    private final MutableLiveData<Boolean> updateGatePassed = new MutableLiveData<>(false);
    /**
     * Deletion state of the selected campaign. It starts as unknown and is replaced only through
     * setCampaignDeletion, which also keeps campaignDeletionValue in step.
     */
    private final MutableLiveData<CampaignPermissions.DeletionState> campaignDeletion = new MutableLiveData<>(
            CampaignPermissions.DeletionState.unknown());
    private final MutableLiveData<WorkspaceDtos.CampaignHub> campaignHub = new MutableLiveData<>();
    private final MutableLiveData<List<WorkspaceDtos.ChatItem>> chatItems =
            new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<WorkspaceDtos.StoryTimeline> storyTimeline =
            new MutableLiveData<>(new WorkspaceDtos.StoryTimeline(Collections.emptyList()));
    private final MutableLiveData<List<WorkspaceDtos.WorkspaceResource>> workspaceResources =
            new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<List<WorkspaceDtos.InventoryTransaction>> inventoryTransactions =
            new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<WorkspaceDtos.ChatItem> latestChatItem = new MutableLiveData<>();
    private final MutableLiveData<List<WorkspaceDtos.NotificationItem>> notificationHints =
            new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<WorkspaceDtos.SocialSnapshot> socialSnapshot = new MutableLiveData<>(
            new WorkspaceDtos.SocialSnapshot(false, null, true, List.of(), List.of(), List.of()));
    private final MutableLiveData<List<WorkspaceDtos.CampaignInvitation>> campaignInvitations =
            new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<WorkspaceDtos.SocialInbox> socialInbox = new MutableLiveData<>(emptySocialInbox());
    private final MutableLiveData<List<WorkspaceDtos.DirectConversation>> directConversations =
            new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<WorkspaceDtos.DirectConversation> activeDirectConversation =
            new MutableLiveData<>();
    private final MutableLiveData<List<WorkspaceDtos.DirectMessage>> directMessages =
            new MutableLiveData<>(Collections.emptyList());
    private final MutableLiveData<Boolean> directMessagesHaveMore = new MutableLiveData<>(false);
    private final MutableLiveData<String> directTypingIndicator = new MutableLiveData<>("");
    private final MutableLiveData<String> directDraft = new MutableLiveData<>("");
    /**
     * Null means no pending result. evaluateFormulas posts a map from formula name to value, and
     * formulaResultsHandled clears it again.
     */
    private final MutableLiveData<Map<String, Long>> formulaResults = new MutableLiveData<>();
    private final MutableLiveData<String> liveDraft = new MutableLiveData<>("");
    private final MutableLiveData<WorkspaceDtos.AudienceKind> liveDraftAudience =
            new MutableLiveData<>(WorkspaceDtos.AudienceKind.EVERYONE);
    private final MutableLiveData<Boolean> offlineSnapshotActive = new MutableLiveData<>(false);
    /**
     * These four community lists start null, meaning no result is waiting to be shown.
     * communityResultHandled puts all of them back to null after the UI has used them.
     */
    private final MutableLiveData<List<WorkspaceDtos.PublicCommunityEntry>> publicCommunity =
            new MutableLiveData<>();
    private final MutableLiveData<List<WorkspaceDtos.CommunityEntry>> communityEntries =
            new MutableLiveData<>();
    private final MutableLiveData<List<WorkspaceDtos.CommunityReportAdmin>> communityReports =
            new MutableLiveData<>();
    private final MutableLiveData<List<WorkspaceDtos.DirectReport>> directReports =
            new MutableLiveData<>();
    private final MutableLiveData<Boolean> communityAdminAvailable = new MutableLiveData<>(false);
    /**
     * Ids of notifications already posted as hints, so a later poll does not hint the same item
     * twice. Every access synchronizes on the set, because sign-out and the poller touch it.
     */
    private final Set<UUID> deliveredNotificationIds = new HashSet<>();
    /**
     * Read and written only inside the synchronized checkForUpdates, which keeps the update check
     * to one start per view model.
     */
    private boolean updateCheckStarted;

    /**
     * Null until a sign-in flow or completeAuthentication sets it, and null again after sign-out.
     * server() throws IllegalStateException while it is null.
     */
    private volatile ServerProfile serverProfile;
    /**
     * True only after a browser-based sign-in completes. It gates requireRecentMfa,
     * beginSocialAction and the invitation path of addMemberByHandle, and decides whether signOut
     * revokes on the server.
     */
    private volatile boolean productionSession;
    /**
     * Continuation waiting for the next completed browser sign-in. scheduleProductionPoll runs it
     * once and clears it; a failed start, a finished failed poll or sign-out drop it.
     */
    private volatile IoAction afterMfa;
    /**
     * Incremented by every sign-in start, browser return, sign-out and onCleared. Scheduled polls
     * and launch tasks capture a value and quit when it no longer matches, so at most one flow's
     * poll chain stays live.
     */
    private volatile long authGeneration;
    /**
     * Incremented on campaign select, leave, sign-out and offline reselection. isCurrentWorkspace
     * compares it with a captured value so responses for an earlier selection are not applied.
     */
    private volatile long workspaceGeneration;
    /**
     * Debounce counter for scheduleSocialCacheWrite. Sign-out increments it so a queued social
     * write is skipped.
     */
    private volatile long socialCacheGeneration;
    /**
     * The volatile fields below mirror values that are also posted to LiveData. Background tasks
     * read these copies, because postValue applies its value later on the main thread and getValue
     * may still return the old one.
     */
    private volatile WorkspaceDtos.CampaignHub campaignHubValue;
    private volatile OfflineWorkspaceSnapshot offlineSnapshotValue;
    /**
     * Debounce counter for saveLiveDraft. Only the write scheduled by the latest call runs;
     * sign-out increments it so a queued draft write is skipped.
     */
    private volatile long draftGeneration;
    private volatile List<ApiDtos.CampaignDto> campaignCache = Collections.emptyList();
    private volatile List<ApiDtos.CampaignMemberDto> memberCache = Collections.emptyList();
    private volatile List<ApiDtos.CharacterDto> characterCache = Collections.emptyList();
    private volatile List<WorkspaceDtos.WorkspaceResource> resourceCache = Collections.emptyList();
    private volatile List<WorkspaceDtos.InventoryTransaction> inventoryTransactionCache = Collections.emptyList();
    private volatile ApiDtos.CampaignDto selectedCampaignValue;
    private volatile CampaignPermissions.DeletionState campaignDeletionValue =
            CampaignPermissions.DeletionState.unknown();
    private volatile String liveDraftValue = "";
    private volatile WorkspaceDtos.AudienceKind liveDraftAudienceValue =
            WorkspaceDtos.AudienceKind.EVERYONE;
    /**
     * Unsent direct-message text per conversation, kept for conversations that are not open.
     * Concurrent maps are used because both the main thread and the executor change these three
     * maps.
     */
    private final Map<UUID, String> directDrafts = new ConcurrentHashMap<>();
    private final Map<UUID, List<WorkspaceDtos.DirectMessage>> directMessageCache =
            new ConcurrentHashMap<>();
    /**
     * Attachments uploaded and accepted but not yet sent, per conversation. uploadDirectAttachment
     * refuses a fifth entry, and a successful send removes the entry.
     */
    private final Map<UUID, List<WorkspaceDtos.DirectAttachment>> pendingDirectAttachments =
            new ConcurrentHashMap<>();
    /**
     * Id of the open conversation, or null. Background results compare against it and are dropped
     * when the user has switched or closed the conversation.
     */
    private volatile UUID activeDirectConversationId;
    /**
     * Message id the next sent message replies to. It is cleared after a send, on close and on
     * sign-out.
     */
    private volatile UUID directReplyToId;
    /**
     * Paging cursor for older messages in the open conversation. Null means there is no older
     * page, so loadOlderDirectMessages does nothing.
     */
    private volatile String directMessageNextCursor;

    /**
     * Builds every collaborator from the application's container. The application must therefore
     * be a MinoNorApplication, or the cast fails at construction.
     */
    public BaseMainViewModel(Application application) {
        super(application);
        container = ((MinoNorApplication) application).container();
        // Discard any workspace data left in plain shared preferences.
        application.getSharedPreferences("minonor-workspace", Application.MODE_PRIVATE)
                .edit().clear().apply();
        // The API, both realtime clients and the audio player share the container's HTTP client
        // and mapper. The realtime clients also share its session holder, so authenticating that
        // holder affects all of them.
        api = new MinoNorApi(container.httpClient(), container.mapper());
        productionAuth = new ProductionAuthCoordinator(api, container.refreshTokenStore(),
                ProductionAuth.ClientKind.ANDROID);
        // Both realtime clients receive this view model as their listener, so connection,
        // presence, invalidation and direct-message events arrive at the overrides further down.
        realtime = new CampaignRealtimeClient(container.httpClient(), container.mapper(),
                container.session(), this);
        socialRealtime = new SocialRealtimeClient(container.httpClient(), container.mapper(),
                container.session(), this);
        // The audio player reports playback errors through error::postValue, which is safe to call
        // from any thread.
        audioPlayer = new AndroidAudioCuePlayer(application, api, container.mapper(),
                error::postValue);
        offlineWorkspaceStore = new AndroidKeystoreWorkspaceStore(application, container.mapper());
        offlineSocialStore = new AndroidKeystoreSocialStore(application, container.mapper());
        // Starts from the appearance the container already applies, before any server preferences
        // arrive. acceptUiPreferences replaces it once a signed-in user's preferences load.
        uiPreferences = new MutableLiveData<>(container.appearanceManager().current());
    }

    public CampaignRealtimeClient realtime() { return realtime; }
    public SocialRealtimeClient socialRealtime() { return socialRealtime; }

    protected final MinoNorApplication.AppContainer appContainer() { return container; }
    protected final boolean serverRevocationPending() { return productionAuth.revocationPending(); }
    protected final void showError(String message) { error.setValue(message); }

    public CompletableFuture<ApiDtos.IceServersResponse> iceServers() {
        // Fails fast without a selected campaign. Failures are returned as a failed future rather
        // than thrown, so callers handle one path; RuntimeExceptions from server() or
        // session().require() are wrapped the same way.
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        if (campaign == null) {
            return failed(new IllegalStateException("Select a campaign first"));
        }
        try {
            return api.getIceServers(server(), container.session().require(), campaign.id());
        } catch (RuntimeException exception) {
            return failed(exception);
        }
    }

    public Optional<SignalingClient> signaling() { return realtime.signaling(); }
    public PeerTransport peerTransport() { return realtime.peerTransport(); }

    public LiveData<Boolean> authenticated() { return authenticated; }
    public LiveData<Boolean> busy() { return busy; }
    public LiveData<String> error() { return error; }
    public LiveData<Boolean> conflict() { return conflict; }
    public LiveData<String> conflictDetail() { return conflictDetail; }
    public LiveData<List<ApiDtos.CampaignDto>> campaigns() { return campaigns; }
    public LiveData<ApiDtos.CampaignDto> selectedCampaign() { return selectedCampaign; }
    public LiveData<List<ApiDtos.CampaignMemberDto>> members() { return members; }
    public LiveData<List<ApiDtos.CharacterDto>> characters() { return characters; }
    public LiveData<CampaignRealtimeClient.ConnectionState> connectionState() {
        return connectionState;
    }
    public LiveData<String> connectionDetail() { return connectionDetail; }
    public LiveData<List<String>> presence() { return presence; }
    public LiveData<ProductionAuth.BrowserLaunch> browserLaunch() { return browserLaunch; }
    public LiveData<Boolean> logoutRevocationPending() { return logoutRevocationPending; }
    public LiveData<String> notice() { return notice; }
    public LiveData<ReleaseUpdatePolicy.UpdateOffer> updateOffer() { return updateOffer; }
    public LiveData<Boolean> updateGatePassed() { return updateGatePassed; }
    public LiveData<CampaignPermissions.DeletionState> campaignDeletion() {
        return campaignDeletion;
    }
    public LiveData<WorkspaceDtos.CampaignHub> campaignHub() { return campaignHub; }
    public LiveData<WorkspaceDtos.ChatItem> latestChatItem() { return latestChatItem; }
    public LiveData<List<WorkspaceDtos.ChatItem>> chatItems() { return chatItems; }
    public LiveData<WorkspaceDtos.StoryTimeline> storyTimeline() { return storyTimeline; }
    public LiveData<List<WorkspaceDtos.WorkspaceResource>> workspaceResources() {
        return workspaceResources;
    }
    public LiveData<List<WorkspaceDtos.InventoryTransaction>> inventoryTransactions() {
        return inventoryTransactions;
    }
    public LiveData<List<WorkspaceDtos.NotificationItem>> notificationHints() {
        return notificationHints;
    }
    public LiveData<WorkspaceDtos.SocialSnapshot> socialSnapshot() { return socialSnapshot; }
    public LiveData<List<WorkspaceDtos.CampaignInvitation>> campaignInvitations() {
        return campaignInvitations;
    }
    public LiveData<WorkspaceDtos.SocialInbox> socialInbox() { return socialInbox; }
    public LiveData<List<WorkspaceDtos.DirectConversation>> directConversations() {
        return directConversations;
    }
    public LiveData<WorkspaceDtos.DirectConversation> activeDirectConversation() {
        return activeDirectConversation;
    }
    public LiveData<List<WorkspaceDtos.DirectMessage>> directMessages() {
        return directMessages;
    }
    public LiveData<Boolean> directMessagesHaveMore() { return directMessagesHaveMore; }
    public LiveData<String> directTypingIndicator() { return directTypingIndicator; }
    public LiveData<String> directDraft() { return directDraft; }
    public LiveData<Map<String, Long>> formulaResults() { return formulaResults; }
    public LiveData<String> liveDraft() { return liveDraft; }
    public LiveData<WorkspaceDtos.AudienceKind> liveDraftAudience() { return liveDraftAudience; }
    public LiveData<Boolean> offlineSnapshotActive() { return offlineSnapshotActive; }
    public LiveData<List<WorkspaceDtos.PublicCommunityEntry>> publicCommunity() {
        return publicCommunity;
    }
    public LiveData<List<WorkspaceDtos.CommunityEntry>> communityEntries() {
        return communityEntries;
    }
    public LiveData<List<WorkspaceDtos.CommunityReportAdmin>> communityReports() {
        return communityReports;
    }
    public LiveData<List<WorkspaceDtos.DirectReport>> directReports() {
        return directReports;
    }
    public LiveData<Boolean> communityAdminAvailable() { return communityAdminAvailable; }

    private final MutableLiveData<WorkspaceDtos.UiPreferences> uiPreferences;

    public LiveData<WorkspaceDtos.UiPreferences> uiPreferences() { return uiPreferences; }

    public void updateUiPreferences(WorkspaceDtos.UiPreferencesUpdate changes) {
        // Appearance changes are refused while an offline snapshot is shown, instead of being
        // queued.
        if (Boolean.TRUE.equals(offlineSnapshotActive.getValue())) {
            error.setValue("Reconnect before saving appearance settings.");
            return;
        }
        submit(() -> {
            // The version read from the current preferences is sent with the update for optimistic
            // concurrency; 0 is sent when nothing is loaded yet. The saved result replaces the
            // preferences only while a user is signed in.
            WorkspaceDtos.UiPreferences current = uiPreferences.getValue();
            long version = current == null ? 0L : current.version();
            WorkspaceDtos.UiPreferences saved = await(api.updateUiPreferences(
                    server(), container.session().require(), version, changes));
            acceptUiPreferences(saved);
        });
    }

    public void resetUiPreferences() {
        if (Boolean.TRUE.equals(offlineSnapshotActive.getValue())) {
            error.setValue("Reconnect before resetting appearance settings.");
            return;
        }
        submit(() -> {
            // Same version rule as updateUiPreferences: the reset carries the version of the
            // loaded preferences, or 0 when none are loaded.
            WorkspaceDtos.UiPreferences current = uiPreferences.getValue();
            long version = current == null ? 0L : current.version();
            acceptUiPreferences(await(api.resetUiPreferences(
                    server(), container.session().require(), version)));
        });
    }

    public void setSocialDrawerPreference(WorkspaceDtos.SocialDrawerMode mode,
            WorkspaceDtos.SocialDrawerTab tab, WorkspaceDtos.SocialDrawerWidth width) {
        // Rebuilds a full update from the current preferences and changes only the three drawer
        // fields. With no preferences loaded it does nothing, so defaults are never sent over
        // stored values.
        WorkspaceDtos.UiPreferences current = uiPreferences.getValue();
        if (current == null) {
            return;
        }
        updateUiPreferences(new WorkspaceDtos.UiPreferencesUpdate(
                current.themeMode(), current.accent(), current.density(), current.textScale(),
                current.contrast(), current.motion(), current.ribbonCollapsed(),
                current.desktopLayout(), current.navigationCollapsed(), mode, tab, width,
                current.appearOffline()));
    }

    public void communityResultHandled() {
        // Resets all four community results to null, so an observer that returns does not act on
        // an old result again.
        publicCommunity.setValue(null); communityEntries.setValue(null);
        communityReports.setValue(null); directReports.setValue(null);
    }

    public void browseCommunity(String query) {
        // Public listing, so no session is sent. It uses the query, no cursor and a page size of
        // 50.
        submit(() -> publicCommunity.postValue(await(api.listPublicCommunity(
                server(), query, null, 50)).items()));
    }

    public void loadMyCommunitySubmissions() {
        // The signed-in user's own submissions, first 100. The result goes to communityEntries,
        // the same LiveData the review queue uses.
        submit(() -> communityEntries.postValue(await(api.listMyCommunitySubmissions(
                server(), container.session().require(), 100)).items()));
    }

    public void loadCommunityReviewQueue() {
        // Moderation queue, first 100, posted to communityEntries. The UI therefore sees whichever
        // list loaded last.
        submit(() -> communityEntries.postValue(await(api.listCommunityReviewQueue(
                server(), container.session().require(), 100)).items()));
    }

    public void loadCommunityReports() {
        submit(() -> communityReports.postValue(await(api.listCommunityReports(
                server(), container.session().require(), null, 100)).items()));
    }

    public void loadDirectReports() {
        // Direct-message reports need a fresh MFA sign-in first. The listing runs only after that
        // browser flow completes.
        requireRecentMfa(() -> directReports.postValue(await(api.listDirectReports(
                server(), container.session().require(), 100)).items()));
    }

    public void refreshCommunityAdminStatus() {
        // Asks the server whether advanced community administration is available and posts only
        // its available flag.
        submit(() -> communityAdminAvailable.postValue(await(api.getAdvancedStatus(
                server(), container.session().require())).available()));
    }

    public void submitCommunityResource(WorkspaceDtos.WorkspaceResource resource,
            String description, String rightsHolder, String rightsSource,
            WorkspaceDtos.CommunityEntry existing, String releaseVersion) {
        // Resource kinds that communityType cannot map are refused before anything is sent.
        WorkspaceDtos.CommunityContentType type = communityType(resource.kind());
        if (type == null) { error.setValue("That campaign resource type cannot be published globally"); return; }
        // Publishing needs a live server; while an offline snapshot is shown nothing is queued for
        // later.
        if (Boolean.TRUE.equals(offlineSnapshotActive.getValue())) {
            error.setValue("Reconnect before publishing; no durable mutation was queued"); return;
        }
        WorkspaceDtos.RightsAttestation rights = new WorkspaceDtos.RightsAttestation(
                true, rightsHolder, rightsSource);
        // The payload is built on the calling thread and fixes the language to "en". Its metadata
        // carries the lowercase resource kind and the resource body, plus the description and an
        // empty tag list.
        WorkspaceDtos.CommunitySubmission payload = new WorkspaceDtos.CommunitySubmission(
                resource.title(), description, type, "en", "", releaseVersion,
                Map.of("description", description, "tags", List.of(), "systemData",
                        Map.of("sourceKind", resource.kind().name().toLowerCase(Locale.ROOT),
                                "body", resource.body())), rights);
        submit(() -> {
            // With no existing entry a new submission is created; otherwise the payload is sent as
            // a revision of that entry. The notice shows the first eight characters of the
            // returned id's string form.
            WorkspaceDtos.CommunityEntry entry = existing == null
                    ? await(api.submitCommunityEntry(server(), container.session().require(), payload))
                    : await(api.reviseCommunityEntry(server(), container.session().require(),
                            existing.id(), payload));
            notice.postValue((existing == null ? "Community submission" : "Community correction")
                    + " sent for review · " + entry.id().toString().substring(0, 8) + ".");
        });
    }

    public void curateCommunity(WorkspaceDtos.CommunityEntry entry,
            WorkspaceDtos.CommunityCurationAction action, String note) {
        // Curation first runs a recent-MFA sign-in, then posts the new publication status and
        // reloads the review queue so the decided entry's state is current.
        requireRecentMfa(() -> {
            var curated = await(api.curateCommunityEntry(server(), container.session().require(),
                    entry.id(), new WorkspaceDtos.CommunityCuration(action, note)));
            notice.postValue("Community entry is now " + curated.publicationStatus()
                    .name().toLowerCase(Locale.ROOT) + ".");
            communityEntries.postValue(await(api.listCommunityReviewQueue(server(),
                    container.session().require(), 100)).items());
        });
    }

    public void reportCommunityEntry(WorkspaceDtos.PublicCommunityEntry entry,
            WorkspaceDtos.CommunityReportCategory category, String details) {
        // Reports are refused offline, like publishing, rather than queued.
        if (Boolean.TRUE.equals(offlineSnapshotActive.getValue())) {
            error.setValue("Reconnect before reporting; no durable mutation was queued"); return;
        }
        submit(() -> {
            var report = await(api.reportCommunityEntry(server(), container.session().require(),
                    entry.id(), new WorkspaceDtos.CommunityReportCreate(category, details)));
            notice.postValue("Community report submitted · " + report.id().toString().substring(0, 8) + ".");
        });
    }

    public void decideCommunityReport(WorkspaceDtos.CommunityReportAdmin report,
            WorkspaceDtos.CommunityReportDecisionAction action, String note) {
        // Needs recent MFA. After the decision the first 100 community reports are reloaded so the
        // list shows the changed status.
        requireRecentMfa(() -> {
            var outcome = await(api.decideCommunityReport(server(), container.session().require(),
                    report.id(), new WorkspaceDtos.CommunityReportDecision(action, note)));
            notice.postValue("Community report is now " + outcome.status() + ".");
            communityReports.postValue(await(api.listCommunityReports(server(),
                    container.session().require(), null, 100)).items());
        });
    }

    public void decideDirectReport(WorkspaceDtos.DirectReport report,
            WorkspaceDtos.DirectReportStatus status, String note) {
        // Sends the report's version along with the decision, then reloads the first 100 direct
        // reports.
        requireRecentMfa(() -> {
            var updated = await(api.decideDirectReport(server(), container.session().require(),
                    report.id(), report.version(), new WorkspaceDtos.DirectReportDecision(status, note)));
            notice.postValue("Direct-message report is now "
                    + updated.status().name().toLowerCase(Locale.ROOT) + ".");
            directReports.postValue(await(api.listDirectReports(server(),
                    container.session().require(), 100)).items());
        });
    }

    private static WorkspaceDtos.CommunityContentType communityType(WorkspaceDtos.ResourceKind kind) {
        // Only these seven kinds can be published to the community. Other kinds, such as
        // CHARACTER_SHEET or AUDIO_CUE, fall to the default and return null, which
        // submitCommunityResource rejects.
        return switch (kind) {
            case ITEM -> WorkspaceDtos.CommunityContentType.ITEM;
            case SHOP -> WorkspaceDtos.CommunityContentType.SHOP;
            case LOOT_TABLE -> WorkspaceDtos.CommunityContentType.LOOT_TABLE;
            case MAP -> WorkspaceDtos.CommunityContentType.MAP;
            case SCHEMA_TEMPLATE -> WorkspaceDtos.CommunityContentType.SCHEMA_TEMPLATE;
            case ENCOUNTER -> WorkspaceDtos.CommunityContentType.ENCOUNTER;
            case HANDOUT -> WorkspaceDtos.CommunityContentType.HANDOUT;
            default -> null;
        };
    }

    /**
     * Null and an empty list are the "nothing to show" values of these two outputs.
     */
    public void formulaResultsHandled() { formulaResults.setValue(null); }
    public void notificationHintsHandled() { notificationHints.setValue(Collections.emptyList()); }

    /** Starts the update-gate check once for this view model. */
    public synchronized void checkForUpdates() {
        // The flag is set before any check, so a second call returns at once even when the first
        // found nothing. Without a manifest verifier the gate opens immediately.
        if (updateCheckStarted) {
            return;
        }
        updateCheckStarted = true;
        if (container.releaseManifestVerifier().isEmpty()) {
            updateGatePassed.setValue(true);
            return;
        }
        executor.execute(() -> {
            try {
                // Runs on the executor with the current SDK level and the app's fixed version
                // string. An offer leaves the gate closed and is posted for the UI; no offer opens
                // the gate.
                var offer = AndroidReleaseUpdates.checkForUpdate(getApplication(),
                        container.httpClient(), container.releaseManifestVerifier().get(),
                        "1.1.2", Build.VERSION.SDK_INT);
                if (offer.isPresent()) {
                    updateOffer.postValue(offer.get());
                } else {
                    updateGatePassed.postValue(true);
                }
            } catch (IOException | RuntimeException failure) {
                // A failed update check does not block the app.
                updateGatePassed.postValue(true);
            }
        });
    }

    public ApiDtos.UserDto signedInUser() { return container.session().user(); }
    public SystemDataValidator.Result parseSystemData(String text) {
        // Delegates to the container's validator; nothing is stored here.
        return container.systemDataValidator().parse(text);
    }

    public String prettySystemData(Map<String, Object> data) {
        // Pretty-prints for display. If serialization fails, an empty JSON object is shown instead
        // of an error.
        try {
            return container.mapper().writerWithDefaultPrettyPrinter()
                    .writeValueAsString(data);
        } catch (IOException exception) {
            return "{}";
        }
    }

    /** Starts production Antimatter Zone sign-in in the system browser. */
    public void signInWithAmz() {
        // A new sign-in is refused while an earlier server-side logout is unconfirmed.
        // logoutRevocationPending is raised so the UI can offer the retry.
        if (productionAuth.revocationPending()) {
            error.setValue("Finish the pending server sign-out before starting a new session");
            logoutRevocationPending.setValue(true);
            return;
        }
        // Baseline assurance with no continuation, so a completed poll only signs in.
        beginProductionAuthentication(ProductionAuth.Assurance.BASELINE, null);
    }

    /** Lets a pending-deletion account reverify recent MFA and return to the app. */
    public void cancelPendingAccountDeletion() {
        // Same guard as a normal sign-in: an unconfirmed server logout blocks this flow.
        if (productionAuth.revocationPending()) {
            error.setValue("Finish the pending server sign-out before cancelling account deletion");
            logoutRevocationPending.setValue(true);
            return;
        }
        clearError();
        ServerProfile profile = productionServer();
        serverProfile = profile;
        realtime.configure(profile);
        // Raising authGeneration makes every earlier poll chain quit at its next check. If a
        // cancellation flow is already pending, polling resumes at once instead of opening another
        // browser.
        long generation = authGeneration + 1L;
        authGeneration = generation;
        if (productionAuth.deletionCancellationPending()) {
            scheduleDeletionCancellationPoll(profile, generation, 0);
            return;
        }
        busy.setValue(true);
        // The browser launch is posted only if no newer flow started meanwhile. Polling then
        // begins two seconds later; busy is cleared in every case.
        executor.execute(() -> {
            try {
                ProductionAuth.BrowserLaunch launch =
                        await(productionAuth.beginDeletionCancellation(profile));
                if (generation == authGeneration) {
                    browserLaunch.postValue(launch);
                    scheduleDeletionCancellationPoll(profile, generation, 2);
                }
            } catch (Exception exception) {
                if (generation == authGeneration) {
                    error.postValue(safeMessage(exception));
                }
            } finally {
                busy.postValue(false);
            }
        });
    }

    /** Runs the action after a browser-based recent-MFA sign-in. */
    private void requireRecentMfa(IoAction action) {
        // Without a completed browser sign-in MFA cannot be requested, so the action is refused
        // rather than run.
        if (!productionSession) {
            error.setValue("This action requires Antimatter Zone sign-in with MFA");
            return;
        }
        // Each call opens a new MFA browser flow, even right after a previous one. Its action
        // replaces any continuation that is still waiting.
        beginProductionAuthentication(ProductionAuth.Assurance.MFA, action);
    }

    /** Starts browser-based recent-MFA reverification. */
    public void beginMfaStepUp() {
        // MFA step-up with no continuation; it only refreshes the session's assurance.
        beginProductionAuthentication(ProductionAuth.Assurance.MFA, null);
    }

    /** Restores a stored production session. */
    public void restoreProductionSession() {
        // Does nothing when already signed in. An unconfirmed server logout is retried instead of
        // restoring a session, and errors while checking the stored state are shown, not thrown.
        if (Boolean.TRUE.equals(authenticated.getValue())) {
            return;
        }
        try {
            if (productionAuth.revocationPending()) {
                logoutRevocationPending.setValue(true);
                retryPendingLogout();
                return;
            }
        } catch (RuntimeException exception) {
            error.setValue(safeMessage(exception));
            return;
        }
        boolean sessionAvailable;
        try {
            sessionAvailable = productionAuth.storedSessionAvailable();
        } catch (RuntimeException exception) {
            error.setValue(safeMessage(exception));
            return;
        }
        if (!sessionAvailable) {
            return;
        }
        // The server profile and campaign realtime client are set before the restore runs, because
        // completion calls server() and the restored session must use the same profile.
        ServerProfile profile = productionServer();
        serverProfile = profile;
        realtime.configure(profile);
        submit(() -> completeProductionAuthentication(await(productionAuth.restore(profile))));
    }

    /**
     * Clears the one-shot launch after the browser opened, so an observer that subscribes again is
     * not handed the same launch.
     */
    public void browserOpened() { browserLaunch.setValue(null); }

    public void browserReturned() {
        // With no server profile no flow was started, so nothing is polled.
        ServerProfile profile = serverProfile;
        if (profile == null) {
            return;
        }
        // The new generation stops any poll already scheduled, and the poll of the pending flow
        // runs immediately instead. Deletion cancellation is checked before ordinary sign-in.
        long generation = authGeneration + 1L;
        authGeneration = generation;
        if (productionAuth.deletionCancellationPending()) {
            scheduleDeletionCancellationPoll(profile, generation, 0);
        } else if (productionAuth.pending()) {
            scheduleProductionPoll(profile, generation, 0);
        }
    }

    public void signOut() {
        // Profile and session are captured before local state is cleared, so the application can
        // still act on them in beforeSignOut.
        ServerProfile profile = serverProfile;
        AuthSession session = container.session().isAuthenticated()
                ? container.session().require() : null;
        // Revocation is needed after a production session or when an earlier revocation is still
        // outstanding; otherwise any pending browser flow is just cancelled.
        boolean revoke = productionSession || productionAuth.revocationPending();
        if (profile != null && session != null) {
            ((MinoNorApplication) getApplication()).beforeSignOut(profile, session);
        }
        clearLocalAuthenticatedState();
        if (revoke) {
            // Falls back to the fixed production profile when sign-out came before any profile was
            // set.
            retryLogout(profile == null ? productionServer() : profile);
        } else {
            productionAuth.cancelPending();
        }
    }

    public void retryPendingLogout() {
        // If no revocation is outstanding, only the UI flag is cleared.
        if (!productionAuth.revocationPending()) {
            logoutRevocationPending.setValue(false);
            return;
        }
        retryLogout(productionServer());
    }

    private void retryLogout(ServerProfile profile) {
        // Posts instead of sets because the completion runs on whatever thread finishes the logout
        // future. The pending flag stays true unless the server confirms.
        logoutRevocationPending.postValue(true);
        busy.postValue(true);
        productionAuth.logout(profile).whenComplete((ignored, exception) -> {
            busy.postValue(false);
            if (exception == null) {
                logoutRevocationPending.postValue(false);
                error.postValue(null);
                notice.postValue("Signed out of MinoNor. The Antimatter Zone browser session is unchanged.");
            } else {
                logoutRevocationPending.postValue(true);
                // The failure arrives as a Throwable, and safeMessage needs an Exception, so a
                // non-Exception cause is wrapped before its message is chosen.
                error.postValue("Signed out locally; server revocation is pending. " +
                        safeMessage(exception instanceof Exception e ? e : new Exception(exception)));
            }
        });
    }

    private void clearLocalAuthenticatedState() {
        // Both generation counters go up first, so in-flight sign-in polls and workspace loads
        // discard their results instead of writing into the cleared state.
        authGeneration++;
        workspaceGeneration++;
        realtime.disconnect();
        audioPlayer.stopAll();
        container.session().clear();
        productionSession = false;
        afterMfa = null;
        serverProfile = null;
        campaignCache = Collections.emptyList();
        memberCache = Collections.emptyList();
        characterCache = Collections.emptyList();
        resourceCache = Collections.emptyList();
        inventoryTransactionCache = Collections.emptyList();
        selectedCampaignValue = null;
        campaignHubValue = null;
        offlineSnapshotValue = null;
        liveDraftValue = "";
        liveDraftAudienceValue = WorkspaceDtos.AudienceKind.EVERYONE;
        draftGeneration++;
        boolean offlineClearFailed = false;
        boolean socialClearFailed = false;
        // Each encrypted store is cleared separately, so a failure in the first still lets the
        // second be cleared. Either failure only changes the final error text.
        try {
            offlineWorkspaceStore.clear();
        } catch (RuntimeException exception) {
            offlineClearFailed = true;
        }
        try {
            offlineSocialStore.clear();
        } catch (RuntimeException exception) {
            socialClearFailed = true;
        }
        // Posts rather than sets, so this can run from the executor, as requestAccountDeletion
        // does. Every output goes back to its start value.
        campaigns.postValue(Collections.emptyList());
        members.postValue(Collections.emptyList());
        characters.postValue(Collections.emptyList());
        selectedCampaign.postValue(null);
        campaignHub.postValue(null);
        chatItems.postValue(Collections.emptyList());
        storyTimeline.postValue(new WorkspaceDtos.StoryTimeline(Collections.emptyList()));
        workspaceResources.postValue(Collections.emptyList());
        inventoryTransactions.postValue(Collections.emptyList());
        latestChatItem.postValue(null);
        notificationHints.postValue(Collections.emptyList());
        socialSnapshot.postValue(new WorkspaceDtos.SocialSnapshot(
                false, null, true, List.of(), List.of(), List.of()));
        campaignInvitations.postValue(Collections.emptyList());
        socialInbox.postValue(emptySocialInbox());
        directConversations.postValue(Collections.emptyList());
        activeDirectConversationId = null;
        directReplyToId = null;
        activeDirectConversation.postValue(null);
        directMessages.postValue(Collections.emptyList());
        directDrafts.clear();
        directMessageCache.clear();
        pendingDirectAttachments.clear();
        socialCacheGeneration++;
        directDraft.postValue("");
        formulaResults.postValue(null);
        liveDraft.postValue("");
        liveDraftAudience.postValue(WorkspaceDtos.AudienceKind.EVERYONE);
        offlineSnapshotActive.postValue(false);
        // Cleared under the same lock the poller uses, so a poll running now cannot interleave
        // with the reset.
        synchronized (deliveredNotificationIds) {
            deliveredNotificationIds.clear();
        }
        setCampaignDeletion(CampaignPermissions.DeletionState.unknown());
        presence.postValue(Collections.emptyList());
        conflict.postValue(false);
        // Error ends as null unless an encrypted store could not be cleared, which replaces any
        // earlier message.
        error.postValue(offlineClearFailed || socialClearFailed
                ? "Signed out, but encrypted offline data could not be cleared from this device." : null);
        authenticated.postValue(false);
        socialRealtime.disconnect();
    }

    private void beginProductionAuthentication(ProductionAuth.Assurance assurance,
            IoAction continuation) {
        // The continuation is stored before the flow starts, so the completed poll can run it.
        // Both realtime clients get the fixed production profile.
        clearError();
        afterMfa = continuation;
        ServerProfile profile = productionServer();
        serverProfile = profile;
        realtime.configure(profile);
        socialRealtime.configure(profile);
        // The pre-incremented value is this flow's generation. A later flow or sign-out makes
        // every check below fail, and that flow's launch and polls are then ignored.
        final long generation = ++authGeneration;
        busy.setValue(true);
        executor.execute(() -> {
            try {
                ProductionAuth.BrowserLaunch launch = await(
                        productionAuth.begin(profile, assurance));
                if (generation != authGeneration) {
                    return;
                }
                browserLaunch.postValue(launch);
                scheduleProductionPoll(profile, generation, 2);
            } catch (Exception exception) {
                if (generation == authGeneration) {
                    afterMfa = null;
                    error.postValue(safeMessage(exception));
                }
            } finally {
                busy.postValue(false);
            }
        });
    }

    private void scheduleProductionPoll(ServerProfile profile, long generation, int delaySeconds) {
        // Each run checks that its flow is still current and pending. A pending answer schedules
        // another poll after two seconds, so a user who finishes in the browser about four seconds
        // in is signed in by the second poll.
        executor.schedule(() -> {
            if (generation != authGeneration || !productionAuth.pending()) {
                return;
            }
            try {
                ProductionAuth.PollState state = await(productionAuth.poll(profile));
                if (generation != authGeneration) {
                    return;
                }
                if (state == ProductionAuth.PollState.PENDING) {
                    scheduleProductionPoll(profile, generation, 2);
                    return;
                }
                // A finished poll signs in with the session the coordinator now holds, then runs
                // the stored continuation once on this thread. An exception from the continuation
                // falls into the catch below.
                completeProductionAuthentication(productionAuth.session().get());
                IoAction continuation = afterMfa;
                afterMfa = null;
                if (continuation != null) {
                    continuation.run();
                }
            } catch (Exception exception) {
                // Errors are shown only for the current flow. While it is still pending the poll
                // retries after five seconds; once it is no longer pending, the waiting
                // continuation is dropped.
                if (generation == authGeneration) {
                    error.postValue(safeMessage(exception));
                    if (productionAuth.pending()) {
                        scheduleProductionPoll(profile, generation, 5);
                    } else {
                        afterMfa = null;
                    }
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    private void scheduleDeletionCancellationPoll(ServerProfile profile, long generation,
            int delaySeconds) {
        executor.schedule(() -> {
            // Same pattern as the sign-in poll, with a two-second wait on PENDING. A failed poll
            // shows its error and does not reschedule; browserReturned or another call starts
            // polling again.
            if (generation != authGeneration || !productionAuth.deletionCancellationPending()) {
                return;
            }
            try {
                ProductionAuth.PollState state =
                        await(productionAuth.pollDeletionCancellation(profile));
                if (generation != authGeneration) {
                    return;
                }
                if (state == ProductionAuth.PollState.PENDING) {
                    scheduleDeletionCancellationPoll(profile, generation, 2);
                    return;
                }
                completeProductionAuthentication(productionAuth.session().get());
                notice.postValue("Account deletion was cancelled after recent MFA.");
            } catch (Exception exception) {
                if (generation == authGeneration) {
                    error.postValue(safeMessage(exception));
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    private void completeProductionAuthentication(AuthSession session) throws Exception {
        // Marks the session as production before loading data, so MFA-gated actions become
        // available as soon as authentication completes.
        productionSession = true;
        completeAuthentication(server(), session);
    }

    /** Binds an authenticated session to the given server and loads the account's data. */
    protected final void completeAuthentication(ServerProfile profile, AuthSession session)
            throws Exception {
        // Profile and realtime clients are configured before the session is installed, then the
        // social client is told the session changed. Order matters, because the realtime clients
        // read the shared session holder.
        serverProfile = Objects.requireNonNull(profile, "profile");
        realtime.configure(profile);
        socialRealtime.configure(profile);
        container.session().authenticate(session);
        socialRealtime.authenticationChanged();
        ((MinoNorApplication) getApplication()).activatePushContext(profile);
        // Authenticated is posted before loading, so the UI switches even when the loads below
        // fail. Preferences are best effort; campaign loading may throw to the caller.
        authenticated.postValue(true);
        try {
            acceptUiPreferences(await(api.getUiPreferences(
                    server(), session)));
        } catch (Exception ignored) {
            // The current appearance preferences stay in effect.
        }
        loadCampaignsInternal();
        restoreSelectedWorkspace();
        // Starts the notification poll at once with the current auth generation. The chain ends
        // when that generation changes.
        scheduleNotificationPoll(authGeneration, 0);
    }

    private void acceptUiPreferences(WorkspaceDtos.UiPreferences preferences) {
        ApiDtos.UserDto user = container.session().user();
        // Preferences are kept only while a user is signed in, and the appearance manager records
        // them under that user's id.
        if (user == null) { return; }
        container.appearanceManager().acceptAuthorized(user.id(), preferences);
        uiPreferences.postValue(preferences);
    }

    private void scheduleNotificationPoll(long generation, int delaySeconds) {
        executor.schedule(() -> {
            // The poll stops silently for an old generation or when signed out. It reads
            // authenticated from the executor, so it sees the last value the main thread applied.
            if (generation != authGeneration || !Boolean.TRUE.equals(authenticated.getValue())) {
                return;
            }
            try {
                WorkspaceDtos.NotificationList notifications = await(
                        api.listNotifications(server(), container.session().require(), true));
                List<WorkspaceDtos.NotificationItem> fresh = new ArrayList<>();
                synchronized (deliveredNotificationIds) {
                    for (WorkspaceDtos.NotificationItem item : notifications.items()) {
                        // Set.add returns false for an id already seen, so only new items become
                        // hints. Example: a first batch A, B yields two hints; a next batch B, C
                        // yields only C.
                        if (deliveredNotificationIds.add(item.id())) {
                            fresh.add(item);
                        }
                    }
                    // Bound the remembered ids to the current batch once the set grows large.
                    if (deliveredNotificationIds.size() > 500) {
                        // Past 500 remembered ids, the set keeps only ids in the current batch.
                        // Older ids that reappear later will be hinted again.
                        deliveredNotificationIds.retainAll(notifications.items().stream()
                                .map(WorkspaceDtos.NotificationItem::id).collect(Collectors.toList()));
                    }
                }
                if (!fresh.isEmpty()) {
                    notificationHints.postValue(List.copyOf(fresh));
                }
            } catch (Exception ignored) {
                // Polling is best effort; the next poll tries again.
            } finally {
                // Rescheduled in finally, so failures also keep the 30-second cadence, but only
                // for the same sign-in and while the executor runs.
                if (generation == authGeneration && !executor.isShutdown()) {
                    scheduleNotificationPoll(generation, 30);
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    private static ServerProfile productionServer() {
        // Each call builds a new profile for the fixed production endpoint; no configured server
        // is consulted.
        return new ServerProfile(URI.create("https://api.server.example"));
    }

    public void refreshCampaigns() { submit(this::loadCampaignsInternal); }
    /**
     * Both refreshes run through submit, so failures become error text; refreshSocial needs a
     * session and a server profile.
     */
    public void refreshSocial() { submit(() -> loadSocialInternal(server(), container.session().require())); }

    public void startDirectConversation(UUID userId) {
        // The idempotency key is scoped to conversation creation and time-ordered. The new or
        // existing conversation moves to the front of the list before its messages load.
        if (userId == null) { return; }
        submit(() -> {
            WorkspaceDtos.DirectConversation conversation = await(api.createDirectConversation(
                    server(), container.session().require(), directIdempotencyKey("conversation"),
                    new WorkspaceDtos.DirectConversationCreate(userId)));
            upsertDirectConversation(conversation);
            loadDirectConversationInternal(conversation.id());
        });
    }

    public void openDirectConversation(UUID conversationId) {
        if (conversationId == null) { return; }
        submit(() -> {
            try {
                // When loading fails, the conversation is still shown from local data if it is in
                // the current list and its messages were cached. Otherwise the original failure is
                // rethrown to submit.
                loadDirectConversationInternal(conversationId);
            } catch (Exception failure) {
                WorkspaceDtos.DirectConversation cached = (directConversations.getValue() == null
                        ? List.<WorkspaceDtos.DirectConversation>of()
                        : directConversations.getValue()).stream()
                        .filter(candidate -> candidate.id().equals(conversationId))
                        .findFirst().orElse(null);
                List<WorkspaceDtos.DirectMessage> cachedMessages = directMessageCache.get(conversationId);
                if (cached == null || cachedMessages == null) { throw failure; }
                activeDirectConversationId = conversationId;
                activeDirectConversation.postValue(cached);
                directMessages.postValue(cachedMessages);
                directDraft.postValue(directDrafts.getOrDefault(conversationId, ""));
                notice.postValue("Showing an encrypted offline conversation. Reconnect to send.");
            }
        });
    }

    public void closeDirectConversation() {
        UUID active = activeDirectConversationId;
        // Leaving a conversation sends a typing-stopped signal and keeps the current draft in
        // directDrafts for when it is reopened.
        if (active != null) {
            socialRealtime.sendTyping(active, false);
            directDrafts.put(active, directDraft.getValue() == null ? "" : directDraft.getValue());
        }
        activeDirectConversationId = null;
        directReplyToId = null;
        directMessageNextCursor = null;
        activeDirectConversation.setValue(null);
        directMessages.setValue(Collections.emptyList());
        directMessagesHaveMore.setValue(false);
        directTypingIndicator.setValue("");
        directDraft.setValue("");
    }

    public void loadOlderDirectMessages() {
        UUID conversationId = activeDirectConversationId;
        String cursor = directMessageNextCursor;
        // Without an open conversation or a cursor there is no older page to fetch.
        if (conversationId == null || cursor == null) { return; }
        submit(() -> {
            WorkspaceDtos.DirectMessageList page = await(api.listDirectMessages(server(),
                    container.session().require(), conversationId, null, cursor, 100));
            // The page is dropped if the user switched conversations while it loaded.
            if (!conversationId.equals(activeDirectConversationId)) { return; }
            // The older page is inserted first and the cached messages after it, keyed by id.
            // Example: page m1, m2 and cache m2, m3 give m1, m2, m3, with m2's cached value in the
            // page's position.
            LinkedHashMap<UUID, WorkspaceDtos.DirectMessage> merged = new LinkedHashMap<>();
            page.items().forEach(message -> merged.put(message.id(), message));
            List<WorkspaceDtos.DirectMessage> current = directMessageCache.getOrDefault(
                    conversationId, List.of());
            current.forEach(message -> merged.put(message.id(), message));
            List<WorkspaceDtos.DirectMessage> combined = List.copyOf(merged.values());
            directMessageNextCursor = page.nextCursor();
            directMessageCache.put(conversationId, combined);
            directMessages.postValue(combined);
            directMessagesHaveMore.postValue(page.nextCursor() != null);
            persistSocialSnapshot();
        });
    }

    public void saveDirectDraft(String text) {
        UUID conversationId = activeDirectConversationId;
        if (conversationId == null) { return; }
        String draft = text == null ? "" : text;
        // The draft is stored under the open conversation immediately, and typing is signalled
        // only for non-blank text. The encrypted copy is written after a 350 ms pause.
        directDrafts.put(conversationId, draft);
        directDraft.setValue(draft);
        socialRealtime.sendTyping(conversationId, !draft.trim().isEmpty());
        scheduleSocialCacheWrite();
    }

    public void sendDirectMessage(String text) {
        UUID conversationId = activeDirectConversationId;
        if (conversationId == null) { return; }
        String body = text == null ? "" : text.trim();
        if (body.isEmpty()) {
            error.setValue("Write a message before sending.");
            return;
        }
        // The untrimmed text is kept as the draft before sending, so a failed send leaves it for
        // another try. Attachments and the reply target are captured now, so later changes do not
        // alter this message.
        directDrafts.put(conversationId, text == null ? "" : text);
        List<WorkspaceDtos.DirectAttachment> attachments = List.copyOf(
                pendingDirectAttachments.getOrDefault(conversationId, List.of()));
        UUID replyTo = directReplyToId;
        submit(() -> {
            WorkspaceDtos.DirectMessage message = await(api.createDirectMessage(
                    server(), container.session().require(), conversationId,
                    directIdempotencyKey("message"),
                    new WorkspaceDtos.DirectMessageCreate(body, replyTo,
                            attachments.stream().map(WorkspaceDtos.DirectAttachment::id).collect(Collectors.toList()))));
            // After success, a result for a conversation the user has left is not applied.
            // Otherwise any copy with the same id is replaced, the message is appended and the
            // draft, attachments and reply target are cleared.
            if (!conversationId.equals(activeDirectConversationId)) { return; }
            List<WorkspaceDtos.DirectMessage> next = new ArrayList<>(
                    directMessages.getValue() == null ? List.of() : directMessages.getValue());
            next.removeIf(existing -> existing.id().equals(message.id()));
            next.add(message);
            directMessageCache.put(conversationId, List.copyOf(next));
            directMessages.postValue(List.copyOf(next));
            directDrafts.remove(conversationId);
            pendingDirectAttachments.remove(conversationId);
            directReplyToId = null;
            socialRealtime.sendTyping(conversationId, false);
            directDraft.postValue("");
            persistSocialSnapshot();
            // The sent message is then marked read and the inbox reloaded, so unread counts
            // reflect the new message.
            markDirectReadInternal(conversationId, message.id());
            loadSocialInternal(server(), container.session().require());
        });
    }

    public void replyToDirectMessage(WorkspaceDtos.DirectMessage message) {
        // Replies need an open conversation and a message that is not deleted.
        if (activeDirectConversationId == null || message == null || message.deletedAt() != null) {
            return;
        }
        directReplyToId = message.id();
        notice.setValue("Your next message will reply to the selected message.");
    }

    public void uploadDirectAttachment(String filename,
            WorkspaceDtos.UploadContentType contentType,
            WorkspaceTransport.InputStreamFactory streams) {
        UUID conversationId = activeDirectConversationId;
        String name = filename == null ? "" : filename.trim();
        // Name, type, stream source and an open conversation are all required before any reading
        // starts.
        if (conversationId == null || name.isEmpty() || contentType == null || streams == null) {
            error.setValue("Choose a supported private attachment.");
            return;
        }
        List<WorkspaceDtos.DirectAttachment> current = pendingDirectAttachments.getOrDefault(
                conversationId, List.of());
        // Checked against uploads already accepted, not those still running, so concurrent uploads
        // can pass this check together.
        if (current.size() >= 4) {
            error.setValue("A direct message can include up to four attachments.");
            return;
        }
        submit(() -> {
            UploadMeasurement measurement = measureUpload(streams);
            // 26214400 is 25 × 1024 × 1024 bytes. measureUpload stops reading at its own 100 MiB
            // cap first, and this check then applies the tighter private-attachment limit.
            if (measurement.size() > 26214400L) {
                throw new IllegalArgumentException("Choose a file no larger than 25 MiB.");
            }
            // The server first records the declared name, type, size and SHA-256, then receives
            // the bytes from a second read of the stream factory. Only the status "ready" counts
            // as accepted.
            WorkspaceDtos.DirectAttachment initiated = await(api.initiateDirectAttachment(
                    server(), container.session().require(), conversationId,
                    directIdempotencyKey("attachment"),
                    new WorkspaceDtos.DirectAttachmentInitiate(
                            name, contentType, measurement.size(), measurement.sha256())));
            WorkspaceDtos.DirectAttachment ready = await(api.transferDirectAttachment(
                    server(), container.session().require(), conversationId, initiated.id(),
                    new WorkspaceTransport.UploadContent(measurement.size(), streams)));
            if (!"ready".equals(ready.status())) {
                throw new IllegalStateException(ready.rejectionCode() == null
                        ? "The attachment was not accepted."
                        : "Attachment rejected: " + ready.rejectionCode());
            }
            // The list is re-read after the upload, so attachments accepted while this one ran are
            // kept.
            List<WorkspaceDtos.DirectAttachment> next = new ArrayList<>(
                    pendingDirectAttachments.getOrDefault(conversationId, List.of()));
            next.add(ready);
            pendingDirectAttachments.put(conversationId, List.copyOf(next));
            notice.postValue(name + " is ready to send privately.");
        });
    }

    public void setDirectMuted(boolean muted) {
        // Uses the conversation shown in the UI. The returned conversation replaces the list
        // entry, and the open view only if that conversation is still open.
        WorkspaceDtos.DirectConversation conversation = activeDirectConversation.getValue();
        if (conversation == null) { return; }
        submit(() -> {
            WorkspaceDtos.DirectConversation updated = await(api.updateDirectMute(
                    server(), container.session().require(), conversation.id(),
                    new WorkspaceDtos.DirectMutePut(muted)));
            upsertDirectConversation(updated);
            if (conversation.id().equals(activeDirectConversationId)) {
                activeDirectConversation.postValue(updated);
            }
        });
    }

    public void setDirectBlocked(boolean blocked) {
        WorkspaceDtos.DirectConversation conversation = activeDirectConversation.getValue();
        if (conversation == null) { return; }
        submit(() -> {
            // Blocks or unblocks the other participant, then reloads the inbox and the
            // conversation, since blocking can change both.
            await(api.updateDirectBlock(server(), container.session().require(),
                    new WorkspaceDtos.DirectBlockPut(conversation.other().userId(), blocked)));
            loadSocialInternal(server(), container.session().require());
            loadDirectConversationInternal(conversation.id());
        });
    }

    public void reactToDirectMessage(WorkspaceDtos.DirectMessage message,
            WorkspaceDtos.DirectReactionKind reaction, boolean active) {
        UUID conversationId = activeDirectConversationId;
        // The server returns the changed message, which replaces its copy in the open
        // conversation.
        if (conversationId == null || message == null || reaction == null) { return; }
        submit(() -> replaceDirectMessage(await(api.updateDirectReaction(
                server(), container.session().require(), conversationId, message.id(),
                new WorkspaceDtos.DirectReactionPut(reaction, active)))));
    }

    public void editDirectMessage(WorkspaceDtos.DirectMessage message, String text) {
        // Blank edits are ignored. The message version goes with the edit, so a concurrent change
        // shows up as a conflict.
        UUID conversationId = activeDirectConversationId;
        String body = text == null ? "" : text.trim();
        if (conversationId == null || message == null || body.isEmpty()) { return; }
        submit(() -> replaceDirectMessage(await(api.updateDirectMessage(
                server(), container.session().require(), conversationId, message.id(),
                message.version(), new WorkspaceDtos.DirectMessagePatch(body)))));
    }

    public void deleteDirectMessage(WorkspaceDtos.DirectMessage message) {
        UUID conversationId = activeDirectConversationId;
        if (conversationId == null || message == null) { return; }
        submit(() -> {
            // After deletion the whole conversation is reloaded instead of patching the message
            // locally.
            await(api.deleteDirectMessage(server(), container.session().require(),
                    conversationId, message.id(), message.version()));
            loadDirectConversationInternal(conversationId);
        });
    }

    public void reportDirectConversation(WorkspaceDtos.DirectReportCategory category,
            String details, List<UUID> evidence) {
        UUID conversationId = activeDirectConversationId;
        // A report needs a category, a trimmed reason of at least three characters and at least
        // one evidence message.
        String body = details == null ? "" : details.trim();
        if (conversationId == null || category == null || body.length() < 3
                || evidence == null || evidence.isEmpty()) {
            error.setValue("Select report evidence and provide a short reason.");
            return;
        }
        submit(() -> {
            await(api.createDirectReport(server(), container.session().require(), conversationId,
                    directIdempotencyKey("report"), new WorkspaceDtos.DirectReportCreate(
                            category, body, evidence)));
            notice.postValue("Report submitted with only the selected message evidence.");
        });
    }

    public void createCampaign(String name, String description, String systemKey,
            Map<String, Object> systemData) {
        submit(() -> {
            // Not optimistic: the campaign appears only after the server returns it, and it is
            // placed first in the list.
            ApiDtos.CampaignDto created = toDto(await(api.createCampaign(server(),
                    container.session().require(), new ApiDtos.CreateCampaignRequest(
                            name, description, systemKey, systemData))));
            List<ApiDtos.CampaignDto> updated = new ArrayList<>(campaignCache);
            updated.add(0, created);
            campaignCache = List.copyOf(updated);
            campaigns.postValue(campaignCache);
        });
    }

    public void updateCampaign(String name, String description, String systemKey,
            Map<String, Object> systemData) {
        // Applies the edit locally at once with the old version and updated time, then replaces it
        // with the server's copy. The rollback restores the original only if the same campaign is
        // still selected.
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        if (campaign == null) {
            return;
        }
        long generation = workspaceGeneration;
        replaceCampaign(new ApiDtos.CampaignDto(campaign.id(), campaign.status(), name,
                description, systemKey, systemData, campaign.version(), campaign.creatorId(),
                campaign.createdAt(), campaign.updatedAt()));
        ApiDtos.PatchCampaignRequest request = new ApiDtos.PatchCampaignRequest(
                null, name, description, systemKey, systemData);
        submitWithRollback(() -> {
            ApiDtos.CampaignDto updated = toDto(await(api.updateCampaign(server(),
                    container.session().require(), campaign.id(), campaign.version(), request)));
            if (isCurrentWorkspace(generation, campaign.id())) {
                replaceCampaign(updated);
            }
        }, () -> {
            if (isCurrentWorkspace(generation, campaign.id())) {
                replaceCampaign(campaign);
            }
        });
    }

    public void archiveCampaign() {
        // Archiving an archived campaign is skipped. The campaign shows as ARCHIVED at once, and
        // its deletion state becomes unknown, because archiving changes which deletion actions
        // apply.
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        if (campaign == null || campaign.status() == ApiDtos.CampaignStatusDto.ARCHIVED) {
            return;
        }
        long generation = workspaceGeneration;
        CampaignPermissions.DeletionState previousDeletion = campaignDeletionValue;
        replaceCampaign(new ApiDtos.CampaignDto(campaign.id(),
                ApiDtos.CampaignStatusDto.ARCHIVED, campaign.name(), campaign.description(),
                campaign.systemKey(), campaign.systemData(), campaign.version(),
                campaign.creatorId(), campaign.createdAt(), campaign.updatedAt()));
        setCampaignDeletion(CampaignPermissions.DeletionState.unknown());
        ApiDtos.PatchCampaignRequest request = new ApiDtos.PatchCampaignRequest(
                ApiDtos.CampaignStatusDto.ARCHIVED, null, null, null, null);
        submitWithRollback(() -> {
            // The archive call and the follow-up reload are passed separately to
            // ConfirmedMutation.run. The reload runs only for the same selection.
            ConfirmedMutation.Result<ApiDtos.CampaignDto> result = ConfirmedMutation.run(() -> toDto(await(
                    api.updateCampaign(server(), container.session().require(), campaign.id(),
                            campaign.version(), request))), updated -> {
                        if (isCurrentWorkspace(generation, campaign.id())) {
                            replaceCampaign(updated);
                            loadWorkspaceInternal(campaign.id());
                        }
                    });
            // When the result carries a hydration failure, the archive itself stands; the deletion
            // state is marked as a failed refresh and the reason is shown.
            if (result.hydrationFailure() != null && isCurrentWorkspace(generation, campaign.id())) {
                setCampaignDeletion(CampaignPermissions.refreshFailed(campaignDeletionValue));
                error.postValue(safeMessage(result.hydrationFailure()));
            }
        }, () -> {
            // On a failed archive the previous campaign and deletion state are restored for the
            // same selection.
            if (isCurrentWorkspace(generation, campaign.id())) {
                replaceCampaign(campaign);
                setCampaignDeletion(previousDeletion);
            }
        });
    }

    public void selectCampaign(ApiDtos.CampaignDto campaign) {
        // The generation goes up first, so work still running for the old campaign drops its
        // results. Everything is reset with setValue, so this runs on the main thread, and the
        // campaign must not be null.
        workspaceGeneration++;
        audioPlayer.stopAll();
        selectedCampaignValue = campaign;
        selectedCampaign.setValue(campaign);
        campaignHubValue = null;
        offlineSnapshotValue = null;
        liveDraftValue = "";
        liveDraftAudienceValue = WorkspaceDtos.AudienceKind.EVERYONE;
        campaignHub.setValue(null);
        chatItems.setValue(Collections.emptyList());
        storyTimeline.setValue(new WorkspaceDtos.StoryTimeline(Collections.emptyList()));
        workspaceResources.setValue(Collections.emptyList());
        inventoryTransactions.setValue(Collections.emptyList());
        latestChatItem.setValue(null);
        liveDraft.setValue("");
        liveDraftAudience.setValue(WorkspaceDtos.AudienceKind.EVERYONE);
        offlineSnapshotActive.setValue(false);
        memberCache = Collections.emptyList();
        characterCache = Collections.emptyList();
        resourceCache = Collections.emptyList();
        inventoryTransactionCache = Collections.emptyList();
        members.setValue(Collections.emptyList());
        characters.setValue(Collections.emptyList());
        setCampaignDeletion(CampaignPermissions.DeletionState.unknown());
        conflict.setValue(false);
        // The realtime client switches to the new campaign before data loads, so events for it are
        // not missed.
        realtime.selectCampaign(campaign.id());
        refreshWorkspace();
    }

    public void leaveWorkspace() {
        // Like selectCampaign, but it selects nothing, disconnects the campaign channel and also
        // clears presence.
        workspaceGeneration++;
        audioPlayer.stopAll();
        realtime.selectCampaign(null);
        selectedCampaignValue = null;
        selectedCampaign.setValue(null);
        campaignHubValue = null;
        offlineSnapshotValue = null;
        liveDraftValue = "";
        liveDraftAudienceValue = WorkspaceDtos.AudienceKind.EVERYONE;
        campaignHub.setValue(null);
        chatItems.setValue(Collections.emptyList());
        storyTimeline.setValue(new WorkspaceDtos.StoryTimeline(Collections.emptyList()));
        workspaceResources.setValue(Collections.emptyList());
        inventoryTransactions.setValue(Collections.emptyList());
        latestChatItem.setValue(null);
        liveDraft.setValue("");
        liveDraftAudience.setValue(WorkspaceDtos.AudienceKind.EVERYONE);
        offlineSnapshotActive.setValue(false);
        memberCache = Collections.emptyList();
        characterCache = Collections.emptyList();
        resourceCache = Collections.emptyList();
        inventoryTransactionCache = Collections.emptyList();
        members.setValue(Collections.emptyList());
        characters.setValue(Collections.emptyList());
        setCampaignDeletion(CampaignPermissions.DeletionState.unknown());
        presence.setValue(Collections.emptyList());
        conflict.setValue(false);
    }

    public void refreshWorkspace() {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        if (campaign != null) {
            // The generation and previous deletion state are captured on the calling thread. On
            // failure the deletion state becomes a failed refresh only if this campaign is still
            // current, and the exception goes on to submit.
            long campaignGeneration = workspaceGeneration;
            CampaignPermissions.DeletionState previousDeletion = campaignDeletionValue;
            submit(() -> {
                try {
                    // The stored snapshot is shown first, so data appears while the live load
                    // runs. The live load then replaces it.
                    restoreOfflineSnapshot(campaign.id());
                    loadWorkspaceInternal(campaign.id());
                } catch (Exception exception) {
                    if (isCurrentWorkspace(campaignGeneration, campaign.id())) {
                        setCampaignDeletion(
                                CampaignPermissions.refreshFailed(previousDeletion));
                    }
                    throw exception;
                }
            });
        }
    }

    public void sendLiveMessage(String body, WorkspaceDtos.AudienceKind visibility) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        String text = body == null ? "" : body.trim();
        // A blank message or no campaign is refused before any connection check.
        if (campaign == null || text.isEmpty()) {
            error.setValue("Enter a message or MinoNor slash command");
            return;
        }
        // Without a connected realtime channel, or while a snapshot is shown, the text is kept as
        // an encrypted draft.
        if (!durableConnectionAvailable("Message kept as an encrypted draft until reconnection.")) {
            saveLiveDraft(body, visibility);
            return;
        }
        long generation = workspaceGeneration;
        submit(() -> {
            WorkspaceDtos.CampaignHub hub = campaignHubValue;
            // The hub supplies the chat channel id. It is fetched when the cached hub is missing
            // or belongs to another campaign.
            if (hub == null || !hub.campaignId().equals(campaign.id())) {
                hub = await(api.getCampaignHub(server(), container.session().require(), campaign.id()));
            }
            WorkspaceDtos.AudienceKind selected = visibility == null
                    ? WorkspaceDtos.AudienceKind.EVERYONE : visibility;
            // Only the two audiences this screen offers are sent; any other is refused before the
            // call.
            if (selected != WorkspaceDtos.AudienceKind.EVERYONE
                    && selected != WorkspaceDtos.AudienceKind.DM_TEAM) {
                throw new IllegalArgumentException("Choose Everyone or DM team on this screen");
            }
            WorkspaceDtos.Audience audience = new WorkspaceDtos.Audience(
                    selected, List.of(), List.of());
            String idempotencyKey = "android-" + UUID.randomUUID();
            // Text starting with "/" goes to the command endpoint; anything else is posted as
            // in-character chat on the campaign channel. A random idempotency key marks the
            // request.
            WorkspaceDtos.ChatItem item = text.startsWith("/")
                    ? await(api.executeChatCommand(server(), container.session().require(), campaign.id(),
                            idempotencyKey, new WorkspaceDtos.ChatCommand(text, audience)))
                    : await(api.postChatItem(server(), container.session().require(), campaign.id(),
                            idempotencyKey, new WorkspaceDtos.ChatItemCreate(
                                    hub.campaignChannelId(), WorkspaceDtos.SemanticKind.IN_CHARACTER,
                                    text, audience, null, List.of())));
            if (!isCurrentWorkspace(generation, campaign.id())) {
                return;
            }
            List<WorkspaceDtos.ChatItem> next = new ArrayList<>(
                    chatItems.getValue() == null ? List.of() : chatItems.getValue());
            // Any copy with the same id is replaced, and the list is trimmed to its last 50.
            // Example: 50 items plus one new give 51, so the oldest is dropped.
            next.removeIf(existing -> existing.id().equals(item.id()));
            next.add(item);
            if (next.size() > 50) {
                next = new ArrayList<>(next.subList(next.size() - 50, next.size()));
            }
            chatItems.postValue(List.copyOf(next));
            latestChatItem.postValue(item);
            // The hub and the story timeline are then refetched. Only for the same campaign do
            // they replace the shown ones and clear the draft.
            WorkspaceDtos.CampaignHub updatedHub =
                    await(api.getCampaignHub(server(), container.session().require(), campaign.id()));
            WorkspaceDtos.StoryTimeline refreshedTimeline =
                    await(api.getStoryTimeline(server(), container.session().require(), campaign.id(), 50));
            if (isCurrentWorkspace(generation, campaign.id())) {
                campaignHubValue = updatedHub;
                campaignHub.postValue(updatedHub);
                storyTimeline.postValue(refreshedTimeline);
                clearLiveDraft();
            }
        });
    }

    public void saveLiveDraft(String body, WorkspaceDtos.AudienceKind visibility) {
        String draft = body == null ? "" : body;
        // Drafts are cut to their first 10,000 characters, and any audience except DM_TEAM is
        // saved as EVERYONE.
        if (draft.length() > 10_000) {
            draft = draft.substring(0, 10_000);
        }
        WorkspaceDtos.AudienceKind audience = visibility == WorkspaceDtos.AudienceKind.DM_TEAM
                ? WorkspaceDtos.AudienceKind.DM_TEAM : WorkspaceDtos.AudienceKind.EVERYONE;
        liveDraftValue = draft;
        liveDraftAudienceValue = audience;
        // Each call takes a new generation. The encrypted write runs 350 ms later and only if no
        // later call came, so fast typing leads to a single write.
        long generation = ++draftGeneration;
        String storedDraft = draft;
        executor.schedule(() -> {
            if (generation != draftGeneration) {
                return;
            }
            OfflineWorkspaceSnapshot snapshot = offlineSnapshotValue;
            // Without a loaded offline snapshot the draft stays only in memory.
            if (snapshot != null) {
                try {
                    OfflineWorkspaceSnapshot updated = snapshot.withDraft(
                            storedDraft, audience, Instant.now());
                    offlineWorkspaceStore.store(updated);
                    offlineSnapshotValue = updated;
                } catch (RuntimeException exception) {
                    error.postValue("The encrypted draft could not be saved.");
                }
            }
        }, 350, TimeUnit.MILLISECONDS);
    }

    private void clearLiveDraft() {
        // The in-memory draft is cleared at once and the empty draft goes through the same
        // debounced write, so the stored snapshot also loses the sent text.
        liveDraftValue = "";
        liveDraftAudienceValue = WorkspaceDtos.AudienceKind.EVERYONE;
        liveDraft.postValue("");
        liveDraftAudience.postValue(WorkspaceDtos.AudienceKind.EVERYONE);
        saveLiveDraft("", WorkspaceDtos.AudienceKind.EVERYONE);
    }

    /** Creates a resource with an empty body. */
    public void createWorkspaceResource(WorkspaceDtos.ResourceKind kind, String title,
            WorkspaceDtos.AudienceKind visibility) {
        // Empty body for kinds whose creation needs no content.
        createWorkspaceResource(kind, title, visibility, Map.of());
    }

    /** Creates a resource with the given body; maps always start from a blank map body. */
    public void createWorkspaceResource(WorkspaceDtos.ResourceKind kind, String title,
            WorkspaceDtos.AudienceKind visibility, Map<String, Object> body) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        String name = title == null ? "" : title.trim();
        // A campaign, kind, non-blank title and body are all required.
        if (campaign == null || kind == null || name.isEmpty() || body == null) {
            error.setValue("Choose a resource type and enter a title");
            return;
        }
        if (!durableConnectionAvailable("Reconnect before creating a campaign resource.")) {
            return;
        }
        // Audio cues are refused here; uploadWorkspaceMedia creates them from an uploaded file.
        if (kind == WorkspaceDtos.ResourceKind.AUDIO_CUE) {
            error.setValue("Upload a validated audio file to create an audio cue");
            return;
        }
        // Maps ignore the given body and start from a blank map with no background.
        Map<String, Object> initialBody = kind == WorkspaceDtos.ResourceKind.MAP
                ? mapBody(null) : body;
        WorkspaceDtos.AudienceKind selected = visibility == null
                ? WorkspaceDtos.AudienceKind.EVERYONE : visibility;
        if (selected != WorkspaceDtos.AudienceKind.EVERYONE
                && selected != WorkspaceDtos.AudienceKind.DM_TEAM) {
            error.setValue("Choose Everyone or DM team on this screen");
            return;
        }
        long generation = workspaceGeneration;
        submit(() -> {
            WorkspaceDtos.WorkspaceResource created = await(api.createResource(server(),
                    container.session().require(), campaign.id(),
                    "android-resource-" + UUID.randomUUID(),
                    new WorkspaceDtos.WorkspaceResourceCreate(
                            kind, name, initialBody, new WorkspaceDtos.Audience(
                                    selected, List.of(), List.of()))));
            // The new resource goes first in the list, which is then capped at its first 100
            // entries.
            if (!isCurrentWorkspace(generation, campaign.id())) { return; }
            List<WorkspaceDtos.WorkspaceResource> next = new ArrayList<>(resourceCache);
            next.removeIf(existing -> existing.id().equals(created.id()));
            next.add(0, created);
            resourceCache = List.copyOf(next.size() > 100 ? next.subList(0, 100) : next);
            workspaceResources.postValue(resourceCache);
            notice.postValue(resourceKindName(kind) + " created.");
        });
    }

    /** Saves an edited Character Sheet or Schema Template with optimistic concurrency. */
    public void updateWorkspaceResourceBody(WorkspaceDtos.WorkspaceResource resource,
            Map<String, Object> body) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // Only character sheets and schema templates are edited this way; other kinds return
        // silently.
        if (campaign == null || resource == null || body == null
                || resource.kind() != WorkspaceDtos.ResourceKind.CHARACTER_SHEET
                        && resource.kind() != WorkspaceDtos.ResourceKind.SCHEMA_TEMPLATE) {
            return;
        }
        if (!durableConnectionAvailable("Reconnect before saving this edit.")) {
            return;
        }
        // The conflict text is set before submitting, so a version conflict from this save shows
        // the resource's own message.
        conflictDetail.setValue("Another client saved " + resource.title()
                + " first. Your attempted edit was not applied; the current server version was reloaded.");
        long generation = workspaceGeneration;
        submit(() -> {
            // The patch carries only the body, with the resource's version for optimistic
            // concurrency. The saved copy moves to the front of the list.
            WorkspaceDtos.WorkspaceResource updated = await(api.updateResource(server(),
                    container.session().require(), campaign.id(), resource.id(),
                    resource.version(), new WorkspaceDtos.WorkspaceResourcePatch(
                            null, body, null)));
            if (!isCurrentWorkspace(generation, campaign.id())) { return; }
            List<WorkspaceDtos.WorkspaceResource> next = new ArrayList<>(resourceCache);
            next.removeIf(existing -> existing.id().equals(updated.id()));
            next.add(0, updated);
            resourceCache = List.copyOf(next);
            workspaceResources.postValue(resourceCache);
            notice.postValue(resourceKindName(resource.kind()) + " saved.");
        });
    }

    /** Saves a tactical map with optimistic concurrency. */
    public void updateTacticalMap(WorkspaceDtos.WorkspaceResource resource,
            WorkspaceDtos.MapBody map) {
        // Only MAP resources are accepted, and saving needs a live connection.
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        if (campaign == null || resource == null || map == null
                || resource.kind() != WorkspaceDtos.ResourceKind.MAP) {
            return;
        }
        if (!durableConnectionAvailable("Reconnect before saving map changes.")) {
            return;
        }
        conflictDetail.setValue("Another client saved this map first. Your attempted map changes were not applied; the current server version was reloaded for review.");
        // The typed map is converted to a plain map on the calling thread and sent as the new body
        // with the resource's version.
        Map<String, Object> body = container.mapper().convertValue(map,
                new TypeReference<Map<String, Object>>() {});
        long generation = workspaceGeneration;
        submit(() -> {
            WorkspaceDtos.WorkspaceResource updated = await(api.updateResource(
                    server(), container.session().require(), campaign.id(), resource.id(),
                    resource.version(), new WorkspaceDtos.WorkspaceResourcePatch(
                            null, body, null)));
            if (!isCurrentWorkspace(generation, campaign.id())) { return; }
            List<WorkspaceDtos.WorkspaceResource> next = new ArrayList<>(resourceCache);
            next.removeIf(existing -> existing.id().equals(updated.id()));
            next.add(0, updated);
            resourceCache = List.copyOf(next);
            workspaceResources.postValue(resourceCache);
            notice.postValue("Tactical map saved at version " + updated.version() + ".");
        });
    }

    /** Downloads a campaign-scoped map image into a private temporary file. */
    public CompletableFuture<MinoNorApi.DownloadedImage> downloadTacticalMapImage(UUID uploadId) {
        // A campaign and upload id are required; failures come back as a failed future, not
        // thrown.
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        if (campaign == null || uploadId == null) {
            return failed(new IllegalArgumentException("A campaign map image is required."));
        }
        File destination;
        try {
            // Each call creates a new temporary file in the app's cache directory, and the
            // download is capped at 100 MiB.
            destination = File.createTempFile("minonor-map-", ".image",
                    getApplication().getCacheDir());
        } catch (IOException exception) {
            return failed(exception);
        }
        return api.downloadImage(server(), container.session().require(), campaign.id(),
                uploadId, destination, 100L * 1024L * 1024L);
    }

    /** Downloads the currently authorized private attachment to a temporary file. */
    public CompletableFuture<MinoNorApi.DownloadedAttachment> downloadDirectAttachment(
            UUID conversationId, WorkspaceDtos.DirectAttachment attachment) {
        // Downloads only for the open conversation, an attachment that belongs to it and an
        // attachment whose status is "ready".
        if (conversationId == null || attachment == null
                || !conversationId.equals(activeDirectConversationId)
                || !conversationId.equals(attachment.conversationId())
                || !"ready".equals(attachment.status())) {
            return failed(new IllegalArgumentException("That private attachment is not available."));
        }
        File destination;
        try {
            destination = File.createTempFile("minonor-private-", ".attachment",
                    getApplication().getCacheDir());
        } catch (IOException exception) {
            return failed(exception);
        }
        // The size cap is the received size, clamped to 1 byte to 25 MiB. Example: 0 received
        // gives a cap of 1; 30 MiB gives 25 MiB.
        return api.downloadDirectAttachment(server(), container.session().require(),
                conversationId, attachment.id(), destination,
                Math.min(26214400L, Math.max(1L, attachment.receivedSize())));
    }

    public void playAudioCue(WorkspaceDtos.WorkspaceResource resource) {
        setAudioCuePlayback(resource, WorkspaceDtos.PlaybackAction.PLAY);
    }

    public void pauseAudioCue(WorkspaceDtos.WorkspaceResource resource) {
        setAudioCuePlayback(resource, WorkspaceDtos.PlaybackAction.PAUSE);
    }

    public void stopAudioCue(WorkspaceDtos.WorkspaceResource resource) {
        setAudioCuePlayback(resource, WorkspaceDtos.PlaybackAction.STOP);
    }

    private void setAudioCuePlayback(WorkspaceDtos.WorkspaceResource resource,
            WorkspaceDtos.PlaybackAction action) {
        // Only audio cue resources in the selected campaign can be controlled.
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        if (campaign == null || resource == null
                || resource.kind() != WorkspaceDtos.ResourceKind.AUDIO_CUE) {
            return;
        }
        // The position is computed before submitting, from the resource as shown now, and is sent
        // with its version and a random idempotency key.
        int position = audioCommandPosition(resource, action);
        long generation = workspaceGeneration;
        submit(() -> {
            WorkspaceDtos.WorkspaceResource updated = await(api.updateAudioPlayback(server(),
                    container.session().require(), campaign.id(), resource.id(),
                    "android-audio-" + UUID.randomUUID(), resource.version(),
                    new WorkspaceDtos.AudioPlaybackCommand(action, position)));
            // For the same selection, the returned resource moves to the front and the local
            // player is synchronized with the updated list.
            if (!isCurrentWorkspace(generation, campaign.id())) { return; }
            List<WorkspaceDtos.WorkspaceResource> next = new ArrayList<>(resourceCache);
            next.removeIf(candidate -> candidate.id().equals(updated.id()));
            next.add(0, updated);
            resourceCache = List.copyOf(next);
            workspaceResources.postValue(resourceCache);
            synchronizeAudio(campaign.id(), resourceCache);
            notice.postValue("Synchronized audio " + audioActionLabel(action)
                    + ": " + updated.title());
        });
    }

    /** Chooses the playback position sent with an audio command: resume from a pause, or pause at the current position. */
    private int audioCommandPosition(WorkspaceDtos.WorkspaceResource resource,
            WorkspaceDtos.PlaybackAction action) {
        // STOP always sends 0. PLAY after a pause resumes from the stored position; PAUSE sends
        // the position computed for now; any other case and an unreadable body send 0.
        if (action == WorkspaceDtos.PlaybackAction.STOP) { return 0; }
        try {
            WorkspaceDtos.AudioPlaybackState current = container.mapper()
                    .convertValue(resource.body(), WorkspaceDtos.AudioCueBody.class).playback();
            if (current == null) { return 0; }
            if (action == WorkspaceDtos.PlaybackAction.PLAY
                    && current.action() == WorkspaceDtos.PlaybackAction.PAUSE) {
                return current.positionMs();
            }
            if (action == WorkspaceDtos.PlaybackAction.PAUSE) {
                return AndroidAudioCuePlayer.synchronizedPosition(current, Instant.now());
            }
        } catch (IllegalArgumentException ignored) { }
        return 0;
    }

    private static String audioActionLabel(WorkspaceDtos.PlaybackAction action) {
        // Lowercase labels used in the playback notice.
        return switch (action) {
            case PLAY -> "play";
            case PAUSE -> "pause";
            case STOP -> "stop";
        };
    }

    private void synchronizeAudio(UUID campaignId, List<WorkspaceDtos.WorkspaceResource> resources) {
        // Failures from server() or session().require() are RuntimeExceptions too, so they also
        // end in stopAll.
        try {
            audioPlayer.synchronize(server(), container.session().require(),
                    campaignId, resources);
        } catch (RuntimeException ignored) {
            // Stop playback when it cannot be synchronized.
            audioPlayer.stopAll();
        }
    }

    /** Uploads a file, verified by hash, and creates a resource for it. */
    public void uploadWorkspaceMedia(String filename, WorkspaceDtos.UploadContentType contentType,
            WorkspaceDtos.ResourceKind target, WorkspaceDtos.AudienceKind visibility,
            WorkspaceTransport.InputStreamFactory streams) {
        // A campaign, name, type, target kind and stream source are all required.
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        String name = filename == null ? "" : filename.trim();
        if (campaign == null || name.isEmpty() || contentType == null || target == null
                || streams == null) {
            error.setValue("Choose a supported campaign file");
            return;
        }
        // Only EVERYONE and DM_TEAM are allowed; null means EVERYONE.
        WorkspaceDtos.AudienceKind selected = visibility == null
                ? WorkspaceDtos.AudienceKind.EVERYONE : visibility;
        if (selected != WorkspaceDtos.AudienceKind.EVERYONE
                && selected != WorkspaceDtos.AudienceKind.DM_TEAM) {
            error.setValue("Choose Everyone or DM team on this screen");
            return;
        }
        long generation = workspaceGeneration;
        submit(() -> {
            // The file is read once to learn its size and SHA-256. The server records them,
            // receives the bytes from a second read, and must report READY before any resource is
            // created.
            UploadMeasurement measurement = measureUpload(streams);
            WorkspaceDtos.Audience audience = new WorkspaceDtos.Audience(
                    selected, List.of(), List.of());
            WorkspaceDtos.UploadSession session = await(api.initiateUpload(server(),
                    container.session().require(), campaign.id(),
                    "android-upload-" + UUID.randomUUID(),
                    new WorkspaceDtos.UploadInitiate(
                            name, contentType, measurement.size(), measurement.sha256(), audience)));
            session = await(api.transferUpload(server(), container.session().require(),
                    campaign.id(), session.id(), new WorkspaceTransport.UploadContent(
                            measurement.size(), streams)));
            // A rejected upload names its rejection code if present, otherwise its status, both in
            // lowercase.
            if (session.status() != WorkspaceDtos.UploadStatus.READY) {
                String detail = session.rejectionCode() == null
                        ? session.status().name().toLowerCase(Locale.ROOT)
                        : session.rejectionCode().name().toLowerCase(Locale.ROOT);
                throw new IllegalStateException("Upload was not accepted: " + detail);
            }
            // The resource takes its title from the server's filename and its body from
            // uploadedResourceBody. Each of the three steps has its own random idempotency key.
            WorkspaceDtos.WorkspaceResource resource = await(api.createResource(server(),
                    container.session().require(), campaign.id(),
                    "android-upload-resource-" + UUID.randomUUID(),
                    new WorkspaceDtos.WorkspaceResourceCreate(
                            target, session.filename(), uploadedResourceBody(target, session),
                            audience)));
            if (!isCurrentWorkspace(generation, campaign.id())) { return; }
            List<WorkspaceDtos.WorkspaceResource> next =
                    new ArrayList<>(resourceCache);
            next.removeIf(existing -> existing.id().equals(resource.id()));
            next.add(0, resource);
            // New resource first, list capped at 100, as in createWorkspaceResource.
            resourceCache = List.copyOf(next.size() > 100 ? next.subList(0, 100) : next);
            workspaceResources.postValue(resourceCache);
            notice.postValue(resourceKindName(target) + " uploaded and ready.");
        });
    }

    /** Reads the selected file once, enforcing the size limit, while computing its SHA-256. */
    private static UploadMeasurement measureUpload(WorkspaceTransport.InputStreamFactory streams)
            throws IOException {
        // Reads in 64 KiB chunks and stops as soon as the total passes 104857600 bytes, which is
        // 100 × 1024 × 1024. An unavailable stream and an empty file are both refused.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0L;
            try (InputStream stream = streams.open()) {
                if (stream == null) { throw new IOException("The selected file is unavailable"); }
                byte[] buffer = new byte[65_536];
                for (int read;
                     (read = stream.read(buffer)) != -1;) {
                    total += read;
                    if (total > 104857600L) {
                        throw new IllegalArgumentException("Choose a file no larger than 100 MiB");
                    }
                    digest.update(buffer, 0, read);
                }
            }
            if (total < 1L) { throw new IllegalArgumentException("Choose a non-empty file"); }
            // The 32-byte SHA-256 digest becomes 64 lowercase hex characters, two per byte.
            StringBuilder hash = new StringBuilder(64);
            for (byte value : digest.digest()) {
                hash.append(String.format("%02x", value & 0xff));
            }
            return new UploadMeasurement(total, hash.toString());
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this is reported as a state error and
            // not as an upload error.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    public void requestInventoryTransaction(WorkspaceDtos.InventoryAction action,
            UUID itemId, UUID targetSheetId, UUID sourceSheetId, UUID shopId,
            long quantity, String note) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // Without a selected campaign the request is dropped silently.
        if (campaign == null) { return; }
        long generation = workspaceGeneration;
        submit(() -> {
            // The create record takes sourceSheetId before targetSheetId, the reverse of this
            // method's parameter order. After the call the transaction list is reloaded and a
            // pending notice shown.
            WorkspaceDtos.InventoryTransaction transaction = await(api
                    .requestInventoryTransaction(server(), container.session().require(),
                            campaign.id(), "android-inventory-" + UUID.randomUUID(),
                            new WorkspaceDtos.InventoryTransactionCreate(
                                    action, itemId, sourceSheetId, targetSheetId, shopId,
                                    quantity, note)));
            if (!isCurrentWorkspace(generation, campaign.id())) { return; }
            refreshInventoryTransactions(campaign.id());
            notice.postValue(inventoryActionName(transaction.action()) + " request is pending.");
        });
    }

    public void decideInventoryTransaction(WorkspaceDtos.InventoryTransaction transaction,
            boolean approve, String note) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        if (campaign == null || transaction == null) { return; }
        long generation = workspaceGeneration;
        submit(() -> {
            // Approval sends the cached version of every affected resource. Rejection sends an
            // empty map, and approval is refused when a version is missing.
            Map<UUID, Long> versions = approve ? inventoryVersions(transaction) : Map.of();
            if (approve && versions == null) {
                throw new IllegalStateException("An affected resource is not visible. Refresh or reject the request safely.");
            }
            WorkspaceDtos.InventoryTransaction decided = await(api.decideInventoryTransaction(
                    server(), container.session().require(), campaign.id(), transaction.id(),
                    new WorkspaceDtos.InventoryTransactionDecision(
                            approve ? WorkspaceDtos.InventoryDecisionKind.APPROVE
                                    : WorkspaceDtos.InventoryDecisionKind.REJECT,
                            note, versions == null ? Map.of() : versions)));
            if (!isCurrentWorkspace(generation, campaign.id())) { return; }
            // After a decision the whole workspace is reloaded, since inventory changes can touch
            // several resources.
            loadWorkspaceInternal(campaign.id());
            notice.postValue("Inventory request " + decided.status()
                    .name().toLowerCase(Locale.ROOT) + ".");
        });
    }

    /** Collects the cached versions of the resources a transaction affects; null if one is missing. */
    private Map<UUID, Long> inventoryVersions(WorkspaceDtos.InventoryTransaction transaction) {
        // The set keeps first-seen order and drops repeats. Example: an item and target sheet with
        // the same id count once; optional source and shop ids are added only when present.
        Set<UUID> ids = new LinkedHashSet<>();
        ids.add(transaction.itemResourceId());
        ids.add(transaction.targetSheetId());
        if (transaction.sourceSheetId() != null) { ids.add(transaction.sourceSheetId()); }
        if (transaction.shopResourceId() != null) { ids.add(transaction.shopResourceId()); }
        Map<UUID, Long> versions = new LinkedHashMap<>();
        for (UUID id : ids) {
            WorkspaceDtos.WorkspaceResource resource = resourceCache.stream()
                    .filter(candidate -> candidate.id().equals(id)).findFirst().orElse(null);
            // If any affected resource is missing from the cache, null tells the caller not to
            // approve.
            if (resource == null) { return null; }
            versions.put(id, resource.version());
        }
        return Map.copyOf(versions);
    }

    private void refreshInventoryTransactions(UUID campaignId) throws Exception {
        // Reloads the first 100 transactions, with no filter, into both the cache and the
        // LiveData.
        List<WorkspaceDtos.InventoryTransaction> updated = await(api.listInventoryTransactions(
                server(), container.session().require(), campaignId, null, 100)).items();
        inventoryTransactionCache = updated;
        inventoryTransactions.postValue(updated);
    }

    public static String inventoryActionName(WorkspaceDtos.InventoryAction action) {
        // Display names used in inventory notices.
        return switch (action) {
            case PURCHASE -> "Purchase";
            case AWARD -> "Award";
            case TRANSFER -> "Transfer";
            case EQUIP -> "Equip";
            case UNEQUIP -> "Unequip";
        };
    }

    public void decideCampaignInvitation(UUID invitationId, boolean accept) {
        if (invitationId == null) { return; }
        submit(() -> {
            // Sends accept or decline, reloads the invitation list, and reloads campaigns only
            // after accepting.
            await(api.decideCampaignInvitation(server(), container.session().require(),
                    invitationId, new WorkspaceDtos.CampaignInvitationDecision(
                            accept ? "accept" : "decline")));
            campaignInvitations.postValue(await(api.listCampaignInvitations(
                    server(), container.session().require())).items());
            if (accept) {
                loadCampaignsInternal();
            }
            notice.postValue(accept ? "Campaign invitation accepted." : "Campaign invitation declined.");
        });
    }

    public void beginSocialAction(ProductionAuth.SocialAction action, String handle) {
        // Friend actions need a production session. Handles are trimmed and lowercased, and every
        // action except REFRESH needs one.
        if (!productionSession) {
            error.setValue("AZAS friend management requires a production sign-in");
            return;
        }
        String targetHandle = handle == null ? null : handle.trim().toLowerCase(Locale.ROOT);
        if (action != ProductionAuth.SocialAction.REFRESH
                && (targetHandle == null || targetHandle.isEmpty())) {
            error.setValue("Enter one exact normalized AZAS handle");
            return;
        }
        clearError();
        ServerProfile profile = productionServer();
        serverProfile = profile;
        realtime.configure(profile);
        // This flow gets its own auth generation and uses the same sign-in polling. Only the
        // campaign realtime client is reconfigured, and the handle is omitted for REFRESH.
        final long generation = ++authGeneration;
        busy.setValue(true);
        executor.execute(() -> {
            try {
                ProductionAuth.BrowserLaunch launch = await(productionAuth.beginSocial(
                        profile, action, action == ProductionAuth.SocialAction.REFRESH
                                ? null : targetHandle));
                if (generation != authGeneration) { return; }
                browserLaunch.postValue(launch);
                scheduleProductionPoll(profile, generation, 2);
            } catch (Exception exception) {
                if (generation == authGeneration) { error.postValue(safeMessage(exception)); }
            } finally {
                busy.postValue(false);
            }
        });
    }

    public void evaluateFormulas(Map<String, Long> variables, Map<String, String> formulas) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // At least one named formula is required; missing variables are sent as an empty map.
        if (campaign == null || formulas == null || formulas.isEmpty()) {
            error.setValue("Select a campaign and enter at least one named formula");
            return;
        }
        long generation = workspaceGeneration;
        submit(() -> {
            WorkspaceDtos.FormulaEvaluationResponse response = await(api.evaluateFormulas(
                    server(), container.session().require(), campaign.id(),
                    new WorkspaceDtos.FormulaEvaluationRequest(
                            variables == null ? Map.of() : variables, formulas)));
            // Results are posted only while the same campaign is selected.
            if (isCurrentWorkspace(generation, campaign.id())) {
                formulaResults.postValue(response.results());
            }
        });
    }

    private static Map<String, Object> uploadedResourceBody(
            WorkspaceDtos.ResourceKind target, WorkspaceDtos.UploadSession session) {
        // Maps get a blank map body with the upload as background. Audio cues start at volume 100,
        // not looping, with empty system data. Other kinds store the file's id, name, type and
        // size.
        if (target == WorkspaceDtos.ResourceKind.MAP) {
            return mapBody(session.id());
        }
        if (target == WorkspaceDtos.ResourceKind.AUDIO_CUE) {
            return Map.of(
                    "uploadId", session.id().toString(),
                    "volume", 100,
                    "loop", false,
                    "systemData", Map.of());
        }
        return Map.of(
                "uploadId", session.id().toString(),
                "filename", session.filename(),
                "contentType", session.declaredContentType().wireValue(),
                "size", session.declaredSize());
    }

    /** Complete editable snapshot accepted for a tactical map creation request. */
    private static Map<String, Object> mapBody(UUID backgroundUploadId) {
        // Blank 1600 × 900 map with a square grid of 64 px cells, one unit per cell, no objects
        // and no initiative. The returned map cannot be modified.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uploadId", backgroundUploadId == null ? null : backgroundUploadId.toString());
        body.put("width", 1600);
        body.put("height", 900);
        body.put("grid", Map.of("kind", "square", "sizePx", 64,
                "unitLabel", "units", "unitsPerCell", 1));
        // Five layers in fixed order. Only the GM layer is hidden from players, and the base layer
        // is locked only when a background image exists.
        body.put("layers", List.of(
                mapLayer("Table view", "base", 0, true, backgroundUploadId != null),
                mapLayer("Tokens", "tokens", 1, true, false),
                mapLayer("Annotations", "annotations", 2, true, false),
                mapLayer("Fog of war", "fog", 3, true, false),
                mapLayer("GM notes", "gm", 4, false, false)));
        body.put("objects", List.of());
        body.put("initiative", List.of());
        body.put("systemData", Map.of());
        return Collections.unmodifiableMap(body);
    }

    private static Map<String, Object> mapLayer(String name, String kind, int position,
            boolean visibleToPlayers, boolean locked) {
        // Each call gets a new time-ordered id, so every created map has its own layer ids.
        return Map.of("id", UuidV7.next().toString(), "name", name, "kind", kind,
                "position", position, "visibleToPlayers", visibleToPlayers, "locked", locked);
    }

    private static String resourceKindName(WorkspaceDtos.ResourceKind kind) {
        // Example: LOOT_TABLE becomes "loot table".
        return kind.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    public void addMemberByHandle(String handle, ApiDtos.MemberRoleDto role) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // Handles are trimmed and lowercased before use.
        if (campaign == null || handle == null || handle.trim().isEmpty()) {
            error.setValue("Enter an exact Antimatter Zone handle");
            return;
        }
        String normalized = handle.trim().toLowerCase(Locale.ROOT);
        long generation = workspaceGeneration;
        submit(() -> {
            // With a production session this sends an invitation, marked as a friend invitation
            // when the handle is among loaded friends. Otherwise the member is added directly and
            // appears in the list.
            if (productionSession) {
                WorkspaceDtos.SocialSnapshot snapshot = socialSnapshot.getValue();
                boolean mutualFriend = snapshot != null && snapshot.available()
                        && snapshot.friends().stream().anyMatch(
                                friend -> friend.handle().equals(normalized));
                WorkspaceDtos.CampaignInvitation invitation = await(api.createCampaignInvitation(
                        server(), container.session().require(), campaign.id(),
                        new WorkspaceDtos.CampaignInvitationCreate(
                                mutualFriend ? "friend" : "exact_handle", normalized,
                                role.name().toLowerCase(Locale.ROOT))));
                if (isCurrentWorkspace(generation, campaign.id())) {
                    notice.postValue("Invitation sent to @" + invitation.targetHandleSnapshot()
                            + "; membership begins only after acceptance.");
                }
            } else {
                ApiDtos.CampaignMemberDto added = toDto(await(api.addMemberByHandle(
                        server(), container.session().require(), campaign.id(),
                        normalized, MemberRole.valueOf(role.name()))));
                if (isCurrentWorkspace(generation, campaign.id())) {
                    replaceMember(added);
                }
            }
        });
    }

    public void inviteOwner(ApiDtos.CampaignMemberDto member) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // Owners cannot be invited again; the action needs recent MFA.
        if (campaign == null || member == null || member.role() == ApiDtos.MemberRoleDto.OWNER) {
            return;
        }
        requireRecentMfa(() -> {
            CampaignGovernance.OwnerInvitation invitation = await(api.inviteOwner(
                    server(), container.session().require(), campaign.id(), member.id()));
            notice.postValue("Owner invitation " + invitation.id()
                    + " created. The candidate must accept it with recent MFA.");
        });
    }

    public void acceptOwnerInvitation(String invitationId) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // identifier shows its own error for a malformed id, so null only needs an early return
        // here.
        UUID id = identifier(invitationId, "owner invitation");
        if (campaign == null || id == null) {
            return;
        }
        requireRecentMfa(() -> {
            replaceMember(toDto(await(api.acceptOwnerInvitation(
                    server(), container.session().require(), campaign.id(), id))));
            notice.postValue("Owner invitation accepted.");
        });
    }

    public void selfDemoteOwner(ApiDtos.MemberRoleDto successorRole) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        ApiDtos.UserDto user = container.session().user();
        if (campaign == null || user == null || successorRole == null
                || successorRole == ApiDtos.MemberRoleDto.OWNER) {
            return;
        }
        // The caller's active owner membership is looked up in the cache for its version; without
        // it the demotion is refused before any MFA flow.
        ApiDtos.CampaignMemberDto membership = memberCache.stream()
                .filter(member -> member.userId().equals(user.id())
                        && member.role() == ApiDtos.MemberRoleDto.OWNER)
                .findFirst()
                .orElse(null);
        if (membership == null) {
            error.setValue("Only an active owner can self-demote");
            return;
        }
        requireRecentMfa(() -> {
            replaceMember(toDto(await(api.selfDemoteOwner(
                    server(), container.session().require(), campaign.id(),
                    membership.version(), MemberRole.valueOf(successorRole.name())))));
            notice.postValue("Your owner role changed to "
                    + successorRole.name().toLowerCase(Locale.ROOT) + ".");
        });
    }

    public void requestCampaignDeletion() {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // The workspace generation, campaign and deletion state are captured before MFA. The
        // action is skipped if any of them changed while the browser flow ran.
        CampaignPermissions.DeletionActionScope expected = campaign == null ? null
                : CampaignPermissions.DeletionActionScope.capture(
                        workspaceGeneration, campaign.id(), campaignDeletionValue);
        CampaignPermissions.Capabilities capabilities = campaignCapabilities();
        // The message depends on whether deletion state is still unknown or the capabilities
        // simply forbid a request.
        if (campaign == null || !capabilities.requestDeletion()) {
            error.setValue(campaignDeletionValue.lookup()
                    == CampaignPermissions.DeletionLookup.UNKNOWN
                    ? "Refresh the campaign before changing its deletion state"
                    : "Only an archived campaign owner without a pending request can request deletion");
            return;
        }
        requireRecentMfa(() -> {
            if (!isCurrentDeletionAction(expected)) { return; }
            CampaignGovernance.CampaignDeletion deletion = await(api.requestCampaignDeletion(
                    server(), container.session().require(), campaign.id()));
            // The response must name this campaign and must not be cancelled; otherwise an
            // IOException is raised and shown.
            requireCampaignDeletion(deletion, campaign.id(), null, false);
            if (isCurrentDeletionAction(expected)) {
                setCampaignDeletion(CampaignPermissions.requestSucceeded(deletion));
                notice.postValue("Campaign deletion request " + deletion.id()
                        + " is " + deletion.status().name().toLowerCase(Locale.ROOT)
                        + "; every active owner must approve it.");
            }
        });
    }

    public void approveCampaignDeletion() {
        changeCampaignDeletion(false);
    }

    public void cancelCampaignDeletion() {
        changeCampaignDeletion(true);
    }

    private void changeCampaignDeletion(boolean cancel) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // The request id comes from the observed state, and the result must match it. The scope is
        // checked before the call and again before the state is updated.
        CampaignPermissions.DeletionState observed = campaignDeletionValue;
        CampaignPermissions.DeletionActionScope expected = campaign == null ? null
                : CampaignPermissions.DeletionActionScope.capture(
                        workspaceGeneration, campaign.id(), observed);
        CampaignPermissions.Capabilities capabilities = campaignCapabilities();
        if (campaign == null
                || !(cancel ? capabilities.cancelDeletion() : capabilities.approveDeletion())
                || observed.request() == null) {
            error.setValue("Refresh as an archived campaign owner before changing the pending deletion");
            return;
        }
        UUID requestId = observed.request().id();
        requireRecentMfa(() -> {
            if (!isCurrentDeletionAction(expected)) { return; }
            CampaignGovernance.CampaignDeletion deletion = await(cancel
                    ? api.cancelCampaignDeletion(server(), container.session().require(),
                            campaign.id(), requestId)
                    : api.approveCampaignDeletion(server(), container.session().require(),
                            campaign.id(), requestId));
            requireCampaignDeletion(deletion, campaign.id(), requestId, cancel);
            if (isCurrentDeletionAction(expected)) {
                // Cancelling must return CANCELLED; approving must not. The notice shows received
                // and required approvals, for example "pending (1/2 approvals)".
                setCampaignDeletion(cancel
                        ? CampaignPermissions.cancellationSucceeded(deletion)
                        : CampaignPermissions.approvalSucceeded(deletion));
                notice.postValue("Campaign deletion is " + deletion.status()
                        .name().toLowerCase(Locale.ROOT) + " ("
                        + deletion.receivedApprovals() + "/"
                        + deletion.requiredApprovals() + " approvals).");
            }
        });
    }

    private CampaignPermissions.Capabilities campaignCapabilities() {
        // The role is taken from the first cached member entry for the current user and is null if
        // none is found, then combined with campaign status and deletion lookup state.
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        ApiDtos.UserDto user = container.session().user();
        ApiDtos.MemberRoleDto role = user == null ? null : memberCache.stream()
                .filter(member -> member.userId().equals(user.id()))
                .map(ApiDtos.CampaignMemberDto::role).findFirst().orElse(null);
        return CampaignPermissions.evaluate(
                campaign == null ? null : campaign.status(), role, campaignDeletionValue.lookup());
    }

    private UUID identifier(String value, String label) {
        // Null is treated as empty, which fails to parse. A bad value shows an error naming the
        // label and returns null.
        try {
            return UUID.fromString(value == null ? "" : value.trim());
        } catch (IllegalArgumentException exception) {
            error.setValue("Enter a valid " + label + " ID");
            return null;
        }
    }

    /** Streams the account export to the given destination and closes it. */
    public void exportAccount(OutputStream destination) {
        // The try-with-resources closes the destination after the export, whether it succeeds or
        // fails.
        Objects.requireNonNull(destination, "destination");
        submit(() -> {
            try (destination) {
                await(api.exportAccount(server(), container.session().require(), destination));
                notice.postValue("Account export saved.");
            }
        });
    }

    public void requestAccountDeletion() {
        // After the server confirms, the stored session and all local state are cleared. The
        // notice is posted afterwards, so the cleanup does not overwrite it.
        requireRecentMfa(() -> {
            CampaignGovernance.AccountDeletion deletion = await(api.requestAccountDeletion(
                    server(), container.session().require()));
            productionAuth.clearLocalSession();
            clearLocalAuthenticatedState();
            notice.postValue("Account deletion is scheduled for "
                    + deletion.purgeAfter() + ".");
        });
    }

    /** Changes a non-owner member's role optimistically, rolling back if the server rejects it. */
    public void updateMemberRole(ApiDtos.CampaignMemberDto member,
            ApiDtos.MemberRoleDto role) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // Owner roles cannot be changed here. member must not be null.
        if (campaign == null || member.role() == ApiDtos.MemberRoleDto.OWNER) {
            return;
        }
        List<ApiDtos.CampaignMemberDto> previous = memberCache;
        long generation = workspaceGeneration;
        // The new role appears at once with the old version, and the server call carries that
        // version. Rollback restores the prior list only for the same selection.
        ApiDtos.CampaignMemberDto optimistic = new ApiDtos.CampaignMemberDto(member.id(),
                member.campaignId(), member.userId(), member.displayName(), role,
                member.version(), member.joinedAt(), member.removedAt());
        memberCache = replace(previous, optimistic, ApiDtos.CampaignMemberDto::id);
        members.setValue(memberCache);
        submitWithRollback(() -> {
            ApiDtos.CampaignMemberDto updated = toDto(await(api.updateMember(server(),
                    container.session().require(), campaign.id(), member.id(),
                    member.version(), new ApiDtos.ChangeMemberRoleRequest(role))));
            if (isCurrentWorkspace(generation, campaign.id())) {
                replaceMember(updated);
            }
        }, () -> {
            if (isCurrentWorkspace(generation, campaign.id())) {
                memberCache = previous;
                members.postValue(previous);
            }
        });
    }

    public void removeMember(ApiDtos.CampaignMemberDto member) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // Owners cannot be removed here. The member disappears locally at once.
        if (campaign == null || member.role() == ApiDtos.MemberRoleDto.OWNER) {
            return;
        }
        List<ApiDtos.CampaignMemberDto> previous = memberCache;
        long generation = workspaceGeneration;
        memberCache = previous.stream()
                .filter(candidate -> !candidate.id().equals(member.id()))
                .collect(Collectors.toList());
        members.setValue(memberCache);
        submitWithRollback(() -> {
            // The removal and the follow-up reload are separate steps. A failed reload after a
            // confirmed removal is shown without rolling back.
            ConfirmedMutation.Result<Void> result = ConfirmedMutation.run(() -> {
                await(api.removeMember(server(), container.session().require(),
                        campaign.id(), member.id(), member.version()));
                return null;
            }, ignored -> {
                if (isCurrentWorkspace(generation, campaign.id())) {
                    loadWorkspaceInternal(campaign.id());
                }
            });
            if (result.hydrationFailure() != null && isCurrentWorkspace(generation, campaign.id())) {
                error.postValue(safeMessage(result.hydrationFailure()));
            }
        }, () -> {
            if (isCurrentWorkspace(generation, campaign.id())) {
                memberCache = previous;
                members.postValue(previous);
            }
        });
    }

    public void createCharacter(String name, String notes, UUID assignedMemberId,
            Map<String, Object> systemData) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // Not optimistic: the character appears only after the server returns it.
        if (campaign == null) {
            error.setValue("Select a campaign first");
            return;
        }
        long generation = workspaceGeneration;
        submit(() -> {
            ApiDtos.CharacterDto created = toDto(await(api.createCharacter(server(),
                    container.session().require(), campaign.id(),
                    new ApiDtos.CreateCharacterRequest(
                            name, notes, assignedMemberId, systemData))));
            if (isCurrentWorkspace(generation, campaign.id())) {
                replaceCharacter(created);
            }
        });
    }

    public void updateCharacter(ApiDtos.CharacterDto character, String name,
            String notes, UUID assignedMemberId, Map<String, Object> systemData) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // Uses its own executor task instead of submitWithRollback, because a version conflict is
        // handled with the optimistic state rather than a plain rollback.
        if (campaign == null) { error.setValue("Select a campaign first"); return; }
        List<ApiDtos.CharacterDto> previous = characterCache;
        long generation = workspaceGeneration;
        // The optimistic state shows the edited character at once, keeping the old version; the
        // mutation id ties the later confirm or conflict to this edit.
        OptimisticState<CampaignCharacter> optimistic = new OptimisticState<>(character.toDomain());
        UUID mutationId = optimistic.begin(current -> new CampaignCharacter(
                current.id(), current.campaignId(), assignedMemberId, name, notes, systemData,
                current.version(), current.createdAt(), current.updatedAt(), current.deletedAt()));
        characterCache = replace(previous, toDto(optimistic.visible()), ApiDtos.CharacterDto::id);
        characters.setValue(characterCache);
        busy.setValue(true); clearError();
        executor.execute(() -> {
            try {
                ApiDtos.PatchCharacterRequest.Builder patch = new ApiDtos.PatchCharacterRequest.Builder()
                        .name(name).notes(notes).systemData(systemData);
                // The assigned member is sent only when it changed, so an unchanged assignment is
                // left out of the patch.
                if (!Objects.equals(character.assignedMemberId(), assignedMemberId)) {
                    patch.assignedMemberId(assignedMemberId);
                }
                ApiDtos.CharacterDto saved = toDto(await(api.updateCharacter(server(), container.session().require(),
                        campaign.id(), character.id(), character.version(), patch.build())));
                optimistic.confirm(mutationId, saved.toDomain());
                if (isCurrentWorkspace(generation, campaign.id())) {
                    replaceCharacter(saved);
                }
            } catch (TransportException exception) {
                // A version conflict reloads the server copy. Any other failure restores the
                // previous list, but only for the same selection.
                if (exception.versionConflict()) {
                    handleCharacterConflict(campaign.id(), generation, character, optimistic, mutationId, previous);
                } else if (isCurrentWorkspace(generation, campaign.id())) {
                    rollbackCharacters(previous);
                    error.postValue(safeMessage(exception));
                }
            } catch (Exception exception) {
                if (isCurrentWorkspace(generation, campaign.id())) {
                    rollbackCharacters(previous);
                    error.postValue(safeMessage(exception));
                }
            } finally { busy.postValue(false); }
        });
    }

    public void deleteCharacter(ApiDtos.CharacterDto character) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        // The character disappears locally at once; a failed delete restores the previous list for
        // the same selection.
        if (campaign == null) { return; }
        List<ApiDtos.CharacterDto> previous = characterCache;
        long generation = workspaceGeneration;
        characterCache = previous.stream()
                .filter(current -> !current.id().equals(character.id()))
                .collect(Collectors.toList());
        characters.setValue(characterCache);
        submitWithRollback(() -> await(api.deleteCharacter(server(),
                container.session().require(), campaign.id(), character.id(), character.version())),
                () -> {
            if (isCurrentWorkspace(generation, campaign.id())) {
                rollbackCharacters(previous);
            }
        });
    }

    public void dismissConflict() {
        // Also puts the general conflict text back for the next conflict.
        conflict.setValue(false);
        conflictDetail.setValue("Another client changed this resource. Your edit was not applied; current data was reloaded.");
    }
    public void clearError() { error.setValue(null); }

    @Override
    public void onConnectionState(CampaignRealtimeClient.ConnectionState state, String detail) {
        // State and detail are set directly, so this callback runs on the main thread.
        connectionState.setValue(state);
        connectionDetail.setValue(detail);
        // On revoked access the encrypted snapshot, draft and workspace data are dropped, even if
        // clearing the store fails, and a reload is attempted.
        if (state == CampaignRealtimeClient.ConnectionState.ACCESS_REVOKED) {
            offlineSnapshotValue = null;
            offlineSnapshotActive.setValue(false);
            liveDraftValue = "";
            liveDraftAudienceValue = WorkspaceDtos.AudienceKind.EVERYONE;
            try {
                offlineWorkspaceStore.clear();
            } catch (RuntimeException ignored) {
                // Revocation must still remove the campaign from visible state.
            }
            campaignHubValue = null;
            resourceCache = Collections.emptyList();
            inventoryTransactionCache = Collections.emptyList();
            campaignHub.setValue(null);
            chatItems.setValue(Collections.emptyList());
            storyTimeline.setValue(new WorkspaceDtos.StoryTimeline(Collections.emptyList()));
            workspaceResources.setValue(Collections.emptyList());
            inventoryTransactions.setValue(Collections.emptyList());
            liveDraft.setValue("");
            liveDraftAudience.setValue(WorkspaceDtos.AudienceKind.EVERYONE);
            refreshWorkspace();
        }
    }
    @Override public void onPresence(List<String> userNames) { presence.setValue(userNames); }

    @Override
    public void onInvalidation(String resourceKind, UUID resourceId, long resourceVersion) {
        if (isNewer(resourceKind, resourceId, resourceVersion)) {
            refreshWorkspace();
        }
    }

    @Override
    public void onSessionReady(int generation) {
        ApiDtos.CampaignDto campaign = selectedCampaignValue;
        if (campaign == null) {
            realtime.cancelReconciliation(generation);
            return;
        }
        busy.setValue(true);
        executor.execute(() -> {
            try {
                loadWorkspaceInternal(campaign.id());
                ApiDtos.CampaignDto updatedCampaign = selectedCampaignValue;
                if (updatedCampaign == null || !updatedCampaign.id().equals(campaign.id())) {
                    realtime.cancelReconciliation(generation);
                    return;
                }
                Map<UUID, Long> versions = new HashMap<>();
                versions.put(updatedCampaign.id(), updatedCampaign.version());
                memberCache.forEach(member -> versions.put(member.id(), member.version()));
                characterCache.forEach(character -> versions.put(character.id(), character.version()));
                realtime.completeReconciliation(generation, versions);
            } catch (Exception exception) {
                realtime.cancelReconciliation(generation);
                error.postValue(safeMessage(exception));
            } finally {
                busy.postValue(false);
            }
        });
    }


    /**
     * The realtime client asked for a full resync, so the whole workspace is reloaded.
     */
    @Override public void onResyncRequired() { refreshWorkspace(); }

    @Override
    public void onDirectChanged(UUID conversationId, boolean relationshipChanged) {
        // Ignored when signed out. The inbox is reloaded, and so is the open conversation when the
        // event is for it or a relationship changed.
        if (!container.session().isAuthenticated()) { return; }
        executor.execute(() -> {
            try {
                loadSocialInternal(server(), container.session().require());
                UUID active = activeDirectConversationId;
                if (active != null && (active.equals(conversationId) || relationshipChanged)) {
                    loadDirectConversationInternal(active);
                }
            } catch (Exception ignored) {
                // A later change event or a manual refresh reloads social data.
            }
        });
    }

    @Override
    public void onDirectTyping(UUID conversationId, UUID userId, boolean typing) {
        // Only typing from the other participant of the open conversation is shown.
        WorkspaceDtos.DirectConversation active = activeDirectConversation.getValue();
        if (active == null || !active.id().equals(conversationId)
                || !active.other().userId().equals(userId)) { return; }
        directTypingIndicator.setValue(typing
                ? active.other().displayName() + " is typing…" : "");
    }

    private void loadCampaignsInternal() throws Exception {
        // Campaign loading may throw to the caller. Social data, friends snapshot and invitations
        // are each best effort and fall back to stored or empty values.
        AuthSession session = container.session().require();
        ServerProfile server = server();
        List<ApiDtos.CampaignDto> loaded = map(await(api.listCampaigns(server, session)),
                BaseMainViewModel::toDto);
        campaignCache = loaded;
        campaigns.postValue(loaded);
        try {
            loadSocialInternal(server, session);
        } catch (Exception ignored) {
            // Fall back to the encrypted offline social snapshot, or show nothing.
            if (!restoreOfflineSocialSnapshot()) {
                socialInbox.postValue(emptySocialInbox());
                directConversations.postValue(Collections.emptyList());
            }
        }
        try {
            socialSnapshot.postValue(await(api.getSocialSnapshot(server, session)));
        } catch (Exception ignored) {
            // An unavailable snapshot is posted in place of a failed load.
            socialSnapshot.postValue(new WorkspaceDtos.SocialSnapshot(
                    false, null, true, List.of(), List.of(), List.of()));
        }
        try {
            campaignInvitations.postValue(await(api.listCampaignInvitations(server, session)).items());
        } catch (Exception ignored) {
            campaignInvitations.postValue(Collections.emptyList());
        }
    }

    private void loadSocialInternal(ServerProfile server, AuthSession session) throws Exception {
        // Loads the inbox and the first 100 conversations. If the open conversation is gone it is
        // closed; otherwise its summary is refreshed.
        WorkspaceDtos.SocialInbox inbox = await(api.getSocialInbox(server, session));
        List<WorkspaceDtos.DirectConversation> conversations = await(
                api.listDirectConversations(server, session, 100)).items();
        socialInbox.postValue(inbox);
        directConversations.postValue(conversations);
        // The inbox also carries the campaign invitations, so they are refreshed here too.
        campaignInvitations.postValue(inbox.campaignInvitations());
        UUID active = activeDirectConversationId;
        if (active != null) {
            WorkspaceDtos.DirectConversation current = conversations.stream()
                    .filter(conversation -> conversation.id().equals(active)).findFirst().orElse(null);
            if (current == null) {
                activeDirectConversationId = null;
                activeDirectConversation.postValue(null);
                directMessages.postValue(Collections.emptyList());
                directDraft.postValue("");
            } else {
                activeDirectConversation.postValue(current);
            }
        }
        // The values just posted are not readable yet on this thread, so they are passed on.
        persistSocialSnapshot(inbox, conversations);
    }

    private void loadDirectConversationInternal(UUID conversationId) throws Exception {
        AuthSession session = container.session().require();
        ServerProfile server = server();
        // The conversation must be among the first 100 listed; otherwise this fails.
        WorkspaceDtos.DirectConversation conversation = await(api.listDirectConversations(server, session, 100))
                .items().stream().filter(value -> value.id().equals(conversationId))
                .findFirst().orElseThrow(() -> new IllegalStateException("This conversation is no longer available."));
        WorkspaceDtos.DirectMessageList page = await(api.listDirectMessages(
                server, session, conversationId, 100));
        List<WorkspaceDtos.DirectMessage> messages = page.items();
        // The first page of up to 100 messages replaces the cache and sets the cursor for older
        // pages. The conversation opens with its saved draft.
        this.directMessageNextCursor = page.nextCursor();
        directMessageCache.put(conversationId, messages);
        activeDirectConversationId = conversationId;
        activeDirectConversation.postValue(conversation);
        directMessages.postValue(messages);
        directMessagesHaveMore.postValue(page.nextCursor() != null);
        directDraft.postValue(directDrafts.getOrDefault(conversationId, ""));
        upsertDirectConversation(conversation);
        // The last message in the page is marked read, and that also refreshes the conversation's
        // summary.
        if (!messages.isEmpty()) {
            WorkspaceDtos.DirectMessage newest = messages.get(messages.size() - 1);
            markDirectReadInternal(conversationId, newest.id());
        }
        persistSocialSnapshot();
    }

    private void markDirectReadInternal(UUID conversationId, UUID messageId) throws Exception {
        // The updated conversation moves to the front of the list, and replaces the open one only
        // if it is still open.
        WorkspaceDtos.DirectConversation updated = await(api.updateDirectReadState(
                server(), container.session().require(), conversationId,
                new WorkspaceDtos.DirectReadPut(messageId)));
        upsertDirectConversation(updated);
        if (conversationId.equals(activeDirectConversationId)) {
            activeDirectConversation.postValue(updated);
        }
    }

    private void upsertDirectConversation(WorkspaceDtos.DirectConversation conversation) {
        // Removes any entry with the same id and inserts the given one first, so the changed
        // conversation is listed first.
        List<WorkspaceDtos.DirectConversation> current = directConversations.getValue();
        List<WorkspaceDtos.DirectConversation> next = new ArrayList<>(
                current == null ? List.of() : current);
        next.removeIf(existing -> existing.id().equals(conversation.id()));
        next.add(0, conversation);
        directConversations.postValue(List.copyOf(next));
    }

    private void replaceDirectMessage(WorkspaceDtos.DirectMessage message) {
        // Ignored unless the message belongs to the open conversation. A known id is replaced in
        // place; an unknown message is appended. The cache is updated and the encrypted copy
        // rewritten.
        UUID active = activeDirectConversationId;
        if (active == null || !active.equals(message.conversationId())) { return; }
        List<WorkspaceDtos.DirectMessage> current = directMessages.getValue();
        List<WorkspaceDtos.DirectMessage> next = new ArrayList<>(
                current == null ? List.of() : current);
        for (int index = 0; index < next.size(); index++) {
            if (next.get(index).id().equals(message.id())) {
                next.set(index, message);
                directMessageCache.put(active, List.copyOf(next));
                directMessages.postValue(List.copyOf(next));
                persistSocialSnapshot();
                return;
            }
        }
        next.add(message);
        directMessageCache.put(active, List.copyOf(next));
        directMessages.postValue(List.copyOf(next));
        persistSocialSnapshot();
    }

    private static String directIdempotencyKey(String scope) {
        // Scoped, time-ordered key, so each request attempt is distinct on the server.
        return "android-" + scope + "-" + UuidV7.next();
    }

    private static WorkspaceDtos.SocialInbox emptySocialInbox() {
        // Unavailable inbox with empty lists and zero counts, used at start, after sign-out and
        // when nothing can be restored.
        return new WorkspaceDtos.SocialInbox(false, null, true, List.of(), List.of(),
                List.of(), List.of(), 0, 0);
    }

    private void scheduleSocialCacheWrite() {
        // Each call takes a new generation, so only the latest call within 350 ms writes.
        long generation = ++socialCacheGeneration;
        executor.schedule(() -> {
            if (generation == socialCacheGeneration) {
                persistSocialSnapshot();
            }
        }, 350, TimeUnit.MILLISECONDS);
    }

    private void persistSocialSnapshot() {
        // Reads the LiveData values, which after a recent postValue may still be the old ones.
        persistSocialSnapshot(socialInbox.getValue(), directConversations.getValue());
    }

    private void persistSocialSnapshot(WorkspaceDtos.SocialInbox inbox,
                                       List<WorkspaceDtos.DirectConversation> conversations) {
        // Nothing is written without a user, inbox or list. Only the first 100 conversations are
        // stored, each with its cached messages and draft.
        ApiDtos.UserDto user = container.session().user();
        if (user == null || inbox == null || conversations == null) { return; }
        List<OfflineSocialSnapshot.Conversation> cached = conversations.stream()
                .limit(100)
                .map(conversation -> new OfflineSocialSnapshot.Conversation(
                        conversation,
                        directMessageCache.getOrDefault(conversation.id(), List.of()),
                        directDrafts.getOrDefault(conversation.id(), "")))
                .collect(Collectors.toList());
        try {
            offlineSocialStore.store(new OfflineSocialSnapshot(
                    OfflineSocialSnapshot.FORMAT_VERSION, user.id(), Instant.now(), inbox, cached));
        } catch (RuntimeException ignored) {
            // A failed encrypted write shows an error but keeps the loaded data.
            error.postValue("Social data loaded, but its encrypted offline copy could not be saved.");
        }
    }

    private boolean restoreOfflineSocialSnapshot() {
        // Restores only a snapshot that belongs to the current user at this time. A snapshot that
        // does not is cleared, and unreadable data is cleared too.
        ApiDtos.UserDto user = container.session().user();
        if (user == null) { return false; }
        try {
            OfflineSocialSnapshot snapshot = offlineSocialStore.load().orElse(null);
            if (snapshot == null || !snapshot.belongsTo(user.id(), Instant.now())) {
                if (snapshot != null) {
                    offlineSocialStore.clear();
                }
                return false;
            }
            socialInbox.postValue(snapshot.inbox());
            List<WorkspaceDtos.DirectConversation> conversations = snapshot.conversations().stream()
                    .map(OfflineSocialSnapshot.Conversation::conversation)
                    .collect(Collectors.toList());
            directConversations.postValue(conversations);
            campaignInvitations.postValue(snapshot.inbox().campaignInvitations());
            // The message and draft maps are replaced entirely by the snapshot's contents; empty
            // drafts are not stored.
            directMessageCache.clear();
            directDrafts.clear();
            for (OfflineSocialSnapshot.Conversation conversation : snapshot.conversations()) {
                directMessageCache.put(conversation.conversation().id(), conversation.messages());
                if (!conversation.draft().isEmpty()) {
                    directDrafts.put(conversation.conversation().id(), conversation.draft());
                }
            }
            notice.postValue("Showing encrypted recent messages while Social reconnects.");
            return true;
        } catch (RuntimeException ignored) {
            try { offlineSocialStore.clear(); } catch (RuntimeException ignoredAgain) { }
            return false;
        }
    }

    private void loadWorkspaceInternal(UUID campaignId) throws Exception {
        // Everything is fetched before anything is published, so a failure part-way leaves the
        // shown workspace unchanged.
        AuthSession session = container.session().require();
        ServerProfile server = server();
        ApiDtos.CampaignDto campaign = toDto(await(api.getCampaign(server, session, campaignId)));
        List<ApiDtos.CampaignMemberDto> loadedMembers = map(await(api.listMembers(server, session, campaignId)),
                BaseMainViewModel::toDto);
        List<ApiDtos.CharacterDto> loadedCharacters = map(await(api.listCharacters(server, session, campaignId)),
                BaseMainViewModel::toDto);
        WorkspaceDtos.CampaignHub hub = await(api.getCampaignHub(server, session, campaignId));
        List<WorkspaceDtos.ChatItem> loadedChatItems = await(api.listChatItems(
                server, session, campaignId, hub.campaignChannelId(), 50)).items();
        WorkspaceDtos.StoryTimeline story = await(api.getStoryTimeline(
                server, session, campaignId, 50));
        List<WorkspaceDtos.WorkspaceResource> loadedResources = await(api.listResources(
                server, session, campaignId, 100)).items();
        List<WorkspaceDtos.InventoryTransaction> loadedTransactions = await(api
                .listInventoryTransactions(server, session, campaignId, null, 100)).items();
        ApiDtos.UserDto currentUser = container.session().user();
        // An active deletion request is fetched only for an archived campaign whose current user
        // is an owner; otherwise the state is none.
        boolean owner = currentUser != null && loadedMembers.stream().anyMatch(member ->
                member.userId().equals(currentUser.id())
                        && member.role() == ApiDtos.MemberRoleDto.OWNER);
        CampaignPermissions.DeletionState deletion = CampaignPermissions.DeletionState.none();
        if (campaign.status() == ApiDtos.CampaignStatusDto.ARCHIVED && owner) {
            deletion = CampaignPermissions.refreshSucceeded(
                    await(api.activeCampaignDeletion(server, session, campaignId)));
        }
        // If the selection changed while loading, nothing is published.
        ApiDtos.CampaignDto expectedCampaign = selectedCampaignValue;
        if (expectedCampaign == null || !expectedCampaign.id().equals(campaignId)) {
            return;
        }
        selectedCampaignValue = campaign;
        selectedCampaign.postValue(campaign);
        campaignCache = replace(campaignCache, campaign, ApiDtos.CampaignDto::id);
        campaigns.postValue(campaignCache);
        memberCache = loadedMembers;
        characterCache = loadedCharacters;
        members.postValue(loadedMembers);
        characters.postValue(loadedCharacters);
        campaignHubValue = hub;
        campaignHub.postValue(hub);
        chatItems.postValue(loadedChatItems);
        storyTimeline.postValue(story);
        resourceCache = loadedResources;
        workspaceResources.postValue(loadedResources);
        // The audio player follows the freshly loaded resources; a live load also ends snapshot
        // mode.
        synchronizeAudio(campaignId, loadedResources);
        inventoryTransactionCache = loadedTransactions;
        inventoryTransactions.postValue(loadedTransactions);
        setCampaignDeletion(deletion);
        offlineSnapshotActive.postValue(false);
        ApiDtos.UserDto user = container.session().user();
        if (user != null) {
            // The loaded workspace is stored as the encrypted snapshot together with the current
            // draft, so reopening offline restores both.
            OfflineWorkspaceSnapshot offline = new OfflineWorkspaceSnapshot(
                    OfflineWorkspaceSnapshot.FORMAT_VERSION, user.id(), campaignId,
                    Instant.now(), campaign, loadedMembers, loadedCharacters, hub,
                    loadedChatItems, story, loadedResources, loadedTransactions,
                    liveDraftValue, liveDraftAudienceValue);
            try {
                offlineWorkspaceStore.store(offline);
                offlineSnapshotValue = offline;
            } catch (RuntimeException ignored) {
                error.postValue("Workspace loaded, but its encrypted offline snapshot could not be saved.");
            }
        }
    }

    /** Shows the stored encrypted snapshot for the campaign while current data loads. */
    private boolean restoreOfflineSnapshot(UUID campaignId) {
        // Needs a user and a snapshot that belongs to that user and campaign at this time; a
        // mismatching snapshot is cleared. Nothing is shown if the selection changed.
        ApiDtos.UserDto user = container.session().user();
        if (user == null) {
            return false;
        }
        try {
            OfflineWorkspaceSnapshot snapshot = offlineWorkspaceStore.load().orElse(null);
            if (snapshot == null || !snapshot.belongsTo(user.id(), campaignId, Instant.now())) {
                if (snapshot != null) {
                    offlineWorkspaceStore.clear();
                }
                return false;
            }
            ApiDtos.CampaignDto expected = selectedCampaignValue;
            if (expected == null || !expected.id().equals(campaignId)) {
                return false;
            }
            // Every field comes from the snapshot, including the draft, and snapshot mode blocks
            // writes until a live load succeeds.
            offlineSnapshotValue = snapshot;
            selectedCampaignValue = snapshot.campaign();
            selectedCampaign.postValue(snapshot.campaign());
            memberCache = snapshot.members();
            characterCache = snapshot.characters();
            members.postValue(memberCache);
            characters.postValue(characterCache);
            campaignHubValue = snapshot.campaignHub();
            campaignHub.postValue(snapshot.campaignHub());
            chatItems.postValue(snapshot.chatItems());
            storyTimeline.postValue(snapshot.storyTimeline());
            resourceCache = snapshot.resources();
            workspaceResources.postValue(resourceCache);
            inventoryTransactionCache = snapshot.inventoryTransactions();
            inventoryTransactions.postValue(inventoryTransactionCache);
            liveDraftValue = snapshot.draft();
            liveDraftAudienceValue = snapshot.draftAudience();
            liveDraft.postValue(snapshot.draft());
            liveDraftAudience.postValue(snapshot.draftAudience());
            offlineSnapshotActive.postValue(true);
            notice.postValue("Showing an encrypted offline snapshot while current data is checked.");
            return true;
        } catch (RuntimeException ignored) {
            // Unreadable data is cleared and not shown, and the error says so.
            try {
                offlineWorkspaceStore.clear();
            } catch (RuntimeException clearIgnored) {
                // The invalid data is still not displayed.
            }
            error.postValue("Encrypted offline data was invalid and was not displayed.");
            return false;
        }
    }

    /** Reopens the campaign of the user's stored offline snapshot when none is selected. */
    private void restoreSelectedWorkspace() {
        // Skips when a campaign is already selected or nobody is signed in.
        if (selectedCampaignValue != null) {
            return;
        }
        ApiDtos.UserDto user = container.session().user();
        if (user == null) {
            return;
        }
        OfflineWorkspaceSnapshot snapshot;
        try {
            // An unreadable snapshot is cleared so it does not stand in the way of normal
            // selection.
            snapshot = offlineWorkspaceStore.load().orElse(null);
        } catch (RuntimeException ignored) {
            try {
                offlineWorkspaceStore.clear();
            } catch (RuntimeException clearIgnored) {
                // Invalid local data must not block ordinary campaign selection.
            }
            return;
        }
        if (snapshot == null || !snapshot.belongsTo(
                user.id(), snapshot.campaignId(), Instant.now())) {
            return;
        }
        // The snapshot's campaign is reopened only if it is in the freshly loaded campaign list.
        ApiDtos.CampaignDto campaign = campaignCache.stream()
                .filter(candidate -> candidate.id().equals(snapshot.campaignId()))
                .findFirst().orElse(null);
        if (campaign == null) {
            return;
        }
        // Mirrors selectCampaign with posts instead of sets, because this runs on the executor
        // after sign-in.
        workspaceGeneration++;
        selectedCampaignValue = campaign;
        selectedCampaign.postValue(campaign);
        memberCache = Collections.emptyList();
        characterCache = Collections.emptyList();
        members.postValue(Collections.emptyList());
        characters.postValue(Collections.emptyList());
        setCampaignDeletion(CampaignPermissions.DeletionState.unknown());
        conflict.postValue(false);
        realtime.selectCampaign(campaign.id());
        // Shows the snapshot first, then loads live data; a failed load shows its error without
        // leaving the campaign.
        try {
            restoreOfflineSnapshot(campaign.id());
            loadWorkspaceInternal(campaign.id());
        } catch (Exception exception) {
            error.postValue(safeMessage(exception));
        }
    }

    private static void requireCampaignDeletion(CampaignGovernance.CampaignDeletion deletion,
            UUID campaignId, UUID expectedDeletionId, boolean cancellation) throws IOException {
        // The response must be for this campaign, match the expected request when one is given,
        // and be CANCELLED exactly when cancellation was asked. Example: approval returning
        // CANCELLED fails.
        if (!campaignId.equals(deletion.campaignId())
                || (expectedDeletionId != null && !expectedDeletionId.equals(deletion.id()))
                || cancellation != (deletion.status() == CampaignGovernance.DeletionStatus.CANCELLED)) {
            throw new IOException("Campaign deletion response did not match the requested operation");
        }
    }

    private void setCampaignDeletion(CampaignPermissions.DeletionState value) {
        // The volatile copy is updated first, so code on any thread sees the new state before the
        // post reaches observers.
        campaignDeletionValue = Objects.requireNonNull(value, "value");
        campaignDeletion.postValue(value);
    }

    private void replaceMember(ApiDtos.CampaignMemberDto updated) {
        // The server's copy replaces the cached member with the same id, or is appended.
        memberCache = replace(memberCache, updated, ApiDtos.CampaignMemberDto::id);
        members.postValue(memberCache);
    }

    private void replaceCampaign(ApiDtos.CampaignDto updated) {
        // Updates the selection and its entry in the campaign list together.
        selectedCampaignValue = updated;
        selectedCampaign.postValue(updated);
        campaignCache = replace(campaignCache, updated, ApiDtos.CampaignDto::id);
        campaigns.postValue(campaignCache);
    }

    private void replaceCharacter(ApiDtos.CharacterDto updated) {
        // Replaces or appends the character in the cached list, then posts it.
        characterCache = replace(characterCache, updated, ApiDtos.CharacterDto::id);
        characters.postValue(characterCache);
    }

    /**
     * If the conflict is found for a selection that is no longer current, it returns without
     * flagging a conflict. Otherwise it reloads the server copy, records the conflict in the
     * optimistic state and shows the reloaded character.
     */
    private void handleCharacterConflict(UUID campaignId, long generation,
            ApiDtos.CharacterDto expected, OptimisticState<CampaignCharacter> optimistic,
            UUID mutationId, List<ApiDtos.CharacterDto> previous) {
        // A failed reload rolls back to the previous characters instead of propagating.
        boolean currentAtConflict = isCurrentWorkspace(generation, campaignId);
        try {
            if (!currentAtConflict) { return; }
            ApiDtos.CharacterDto current = toDto(await(api.getCharacter(server(), container.session().require(),
                    campaignId, expected.id())));
            if (!isCurrentWorkspace(generation, campaignId)) { return; }
            optimistic.rejectConflict(mutationId, current.toDomain(), "version conflict");
            replaceCharacter(current);
        } catch (Exception ignored) {
            rollbackCharacters(previous);
        }
        // Reached after a successful reload or a rollback; the conflict flag is raised in both
        // cases.
        conflict.postValue(true);
    }

    private boolean isCurrentWorkspace(long generation, UUID campaignId) {
        ApiDtos.CampaignDto current = selectedCampaignValue;
        // Both the generation and the campaign id must match. Generation alone is not enough,
        // since restoreOfflineSnapshot can replace the selected campaign value.
        return generation == workspaceGeneration && current != null
                && current.id().equals(campaignId);
    }

    private boolean isCurrentDeletionAction(CampaignPermissions.DeletionActionScope expected) {
        ApiDtos.CampaignDto current = selectedCampaignValue;
        // Null scope counts as stale. The scope decides from generation, campaign id and current
        // deletion state.
        return expected != null && expected.isCurrent(workspaceGeneration,
                current == null ? null : current.id(), campaignDeletionValue);
    }

    private void rollbackCharacters(List<ApiDtos.CharacterDto> previous) {
        characterCache = previous;
        characters.postValue(previous);
    }

    private boolean isNewer(String resourceKind, UUID resourceId, long resourceVersion) {
        // Unknown kinds and unknown member or character ids count as newer, so they refresh. A
        // campaign counts only when it is the selected one with a higher version; example: held
        // version 3 and event version 4 refresh.
        return switch (resourceKind) {
            case "campaign" -> selectedCampaignValue != null
                    && selectedCampaignValue.id().equals(resourceId)
                    && resourceVersion > selectedCampaignValue.version();
            case "member" -> memberCache.stream().filter(member -> member.id().equals(resourceId))
                    .findFirst().map(member -> resourceVersion > member.version()).orElse(true);
            case "character" -> characterCache.stream().filter(character -> character.id().equals(resourceId))
                    .findFirst().map(character -> resourceVersion > character.version()).orElse(true);
            default -> true;
        };
    }

    protected final void submit(IoAction action) {
        // busy and error are set synchronously, so this must be called on the main thread.
        busy.setValue(true);
        clearError();
        executor.execute(() -> {
            try {
                action.run();
            } catch (Exception exception) {
                // A version conflict raises the flag and reloads the selected workspace. The
                // conflict still appears when that reload fails.
                if (isConflict(exception)) {
                    conflict.postValue(true);
                    ApiDtos.CampaignDto campaign = selectedCampaignValue;
                    if (campaign != null) {
                        try {
                            loadWorkspaceInternal(campaign.id());
                        } catch (Exception ignored) {
                            // Preserve the ordinary conflict message even if reload also fails.
                        }
                    }
                }
                // Every failure, conflict or not, also posts its message.
                error.postValue(safeMessage(exception));
            } finally {
                busy.postValue(false);
            }
        });
    }

    private void submitWithRollback(IoAction action, Runnable rollback) {
        busy.setValue(true);
        clearError();
        executor.execute(() -> {
            try {
                action.run();
            } catch (Exception exception) {
                // The rollback runs first, so the conflict reload that follows overwrites it with
                // server data.
                rollback.run();
                if (isConflict(exception)) {
                    conflict.postValue(true);
                    ApiDtos.CampaignDto campaign = selectedCampaignValue;
                    if (campaign != null) {
                        try {
                            loadWorkspaceInternal(campaign.id());
                        } catch (Exception ignored) {
                            // Keep the conflict visible even if the reload fails.
                        }
                    }
                }
                error.postValue(safeMessage(exception));
            } finally {
                busy.postValue(false);
            }
        });
    }

    private ServerProfile server() {
        ServerProfile value = serverProfile;
        // Throws until a sign-in flow or completeAuthentication has set a profile.
        if (value == null) { throw new IllegalStateException("Server settings have not been configured"); }
        return value;
    }

    private boolean durableConnectionAvailable(String refusalMessage) {
        // Writes need a connected realtime channel and live data, not a snapshot. Otherwise the
        // given reason is shown and false returned.
        if (connectionState.getValue() == CampaignRealtimeClient.ConnectionState.CONNECTED
                && !Boolean.TRUE.equals(offlineSnapshotActive.getValue())) {
            return true;
        }
        error.setValue(refusalMessage);
        return false;
    }

    /** Shows only transport and validation messages; other failures get a generic text. */
    private static String safeMessage(Exception exception) {
        // Other failures show a fixed message instead of their own text.
        Exception normalized = unwrap(exception);
        if (normalized instanceof TransportException transport && transport.getMessage() != null) {
            return transport.getMessage();
        }
        if (normalized instanceof IllegalArgumentException
                || normalized instanceof IllegalStateException) {
            return normalized.getMessage();
        }
        return "Could not reach the MinoNor server";
    }

    private static boolean isConflict(Exception exception) {
        Exception normalized = unwrap(exception);
        // Only a transport failure flagged as a version conflict counts, after unwrapping.
        return normalized instanceof TransportException transport && transport.versionConflict();
    }

    private static Exception unwrap(Exception exception) {
        Throwable current = exception;
        // Peels off completion and execution wrappers until the real cause is found. If that cause
        // is not an Exception, the given exception is returned.
        while ((current instanceof CompletionException
                || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current instanceof Exception e ? e : exception;
    }

    /**
     * Reads the UUID key that replace uses to match list entries.
     */
    @FunctionalInterface private interface Id<T> { UUID get(T value); }

    /** Joins an asynchronous transport call, rethrowing its original exception. */
    protected static <T> T await(CompletableFuture<T> future) throws Exception {
        // join wraps failures in CompletionException, so the cause is rethrown to keep safeMessage
        // and isConflict working on the real exception.
        try {
            return future.join();
        } catch (CompletionException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof Exception e) { throw e; }
            throw exception;
        }
    }

    /**
     * The conversions below map domain records to DTOs. Enums are converted by name, so both sides
     * must keep the same constant names.
     */
    private static ApiDtos.UserDto toDto(User user) {
        return new ApiDtos.UserDto(user.id(), user.displayName());
    }

    private static ApiDtos.CampaignDto toDto(Campaign campaign) {
        return new ApiDtos.CampaignDto(campaign.id(),
                ApiDtos.CampaignStatusDto.valueOf(campaign.status().name()), campaign.name(),
                campaign.description(), campaign.systemKey(), campaign.systemData(),
                campaign.version(), campaign.creatorId(), campaign.createdAt(), campaign.updatedAt());
    }

    private static ApiDtos.CampaignMemberDto toDto(CampaignMember member) {
        return new ApiDtos.CampaignMemberDto(member.id(), member.campaignId(), member.userId(),
                member.displayName(), ApiDtos.MemberRoleDto.valueOf(member.role().name()),
                member.version(), member.joinedAt(), member.removedAt());
    }

    private static ApiDtos.CharacterDto toDto(CampaignCharacter character) {
        return new ApiDtos.CharacterDto(character.id(), character.campaignId(),
                character.assignedMemberId(), character.name(), character.notes(),
                character.systemData(), character.version(), character.createdAt(),
                character.updatedAt(), character.deletedAt());
    }

    private static <T> CompletableFuture<T> failed(Throwable exception) {
        // Builds an already failed future for errors found before any call starts.
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(exception); return future;
    }
    private static <S, T> List<T> map(List<S> values, Function<S, T> mapper) {
        // Converts each element and returns a list that cannot be modified.
        List<T> mapped = new ArrayList<>(values.size());
        for (S value : values) { mapped.add(mapper.apply(value)); }
        return List.copyOf(mapped);
    }
    private static <T> List<T> replace(List<T> values, T updated, Id<T> id) {
        // Replaces every entry with a matching id in place, or appends when none matches. Example:
        // ids a, b, c with updated b keep their order; updated d gives a, b, c, d.
        List<T> next = new ArrayList<>(values.size() + 1);
        UUID target = id.get(updated); boolean found = false;
        for (T value : values) {
            if (id.get(value).equals(target)) { next.add(updated); found = true; }
            else { next.add(value); }
        }
        if (!found) { next.add(updated); }
        return List.copyOf(next);
    }

    @Override protected void onCleared() {
        // Raising the generation stops running poll chains before the clients close and the
        // executor shuts down.
        authGeneration++;
        realtime.disconnect();
        socialRealtime.disconnect();
        audioPlayer.close();
        container.session().clear();
        productionAuth.close();
        executor.shutdownNow();
    }

    /**
     * Size in bytes and lowercase hex SHA-256 from a single read of the file.
     */
    private record UploadMeasurement(long size, String sha256) { }
}
