/*
 * Gives typed access to the 139 views of the activity_main layout that it requires by ID, so other
 * code can reach each one through a field instead of searching the tree again. An instance comes
 * from one of the two inflate methods, which build the layout and pass its root to bind, or from
 * bind directly when a view tree already exists. bind looks up each required ID under the root in
 * a fixed order and stops at the first one it cannot find, throwing an exception that names it.
 * Only when every lookup succeeds does it call the private constructor, which stores the root and
 * each found view in final fields. The fields point at the same view objects that are in the tree,
 * so anything set through them appears on screen.
 */
package com.minonor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.minonor.app.R;

/**
 * Instances have no setters and only final fields, and the only way to create one is bind. A
 * binding therefore never exists with a null field, and it keeps pointing at one view tree for its
 * whole life.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is the view handed to bind, cast to
   * FrameLayout, so the outermost element of the layout must be a FrameLayout or a subclass of it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton addMember;

  /**
   * The view under add_member_handle must really be a TextInputEditText. A plain EditText there
   * would make the typed assignment in bind throw ClassCastException, not the missing-view error.
   */
  @NonNull
  public final TextInputEditText addMemberHandle;

  /**
   * Bound only as a Spinner. The binding sets no adapter and no selection, so its entries come
   * from the layout or from code that uses this field.
   */
  @NonNull
  public final Spinner addMemberRole;

  /**
   * Like every MaterialButton field here, it gets no click listener from the binding. It reacts to
   * taps only after other code attaches one through this field.
   */
  @NonNull
  public final MaterialButton archiveCampaign;

  @NonNull
  public final MaterialButton backToCampaigns;

  @NonNull
  public final MaterialButton backgroundNotifications;

  /**
   * Declared as a TextView, so the layout may put any TextView subclass under this ID and bind
   * still accepts it.
   */
  @NonNull
  public final TextView backgroundNotificationsSummary;

  @NonNull
  public final MaterialButton browseCommunity;

  @NonNull
  public final MaterialButton campaignDeletionActions;

  @NonNull
  public final TextInputEditText campaignDescription;

  @NonNull
  public final TextView campaignError;

  /**
   * This list is a LinearLayout, not a RecyclerView, so any rows in it have to be added as child
   * views directly. The binding adds none.
   */
  @NonNull
  public final LinearLayout campaignInvitationList;

  /**
   * First of three RecyclerView fields, with characterList and memberList. The binding gives none
   * of them an adapter or a layout manager, and those must be set before a list can show items.
   */
  @NonNull
  public final RecyclerView campaignList;

  @NonNull
  public final TextInputEditText campaignName;

  /**
   * One of four LinearProgressIndicator fields, with loginProgress, socialProgress and
   * workspaceProgress. The binding changes neither their visibility nor their progress, so each
   * starts in whatever state the layout declares.
   */
  @NonNull
  public final LinearProgressIndicator campaignProgress;

  /**
   * A separate input from campaignSystemKey. The binding reads no text from either one, so any
   * rule on what they may contain is enforced outside this class.
   */
  @NonNull
  public final TextInputEditText campaignSystemData;

  @NonNull
  public final TextInputEditText campaignSystemKey;

  @NonNull
  public final TextView campaignsHeading;

  /**
   * One of three ScrollView panels, with loginPanel and workspacePanel. bind only checks that each
   * exists; it does not choose which one is visible.
   */
  @NonNull
  public final ScrollView campaignsPanel;

  @NonNull
  public final MaterialButton cancelPendingAccountDeletion;

  /**
   * A second Spinner, independent of addMemberRole. Like that one, it starts with whatever entries
   * the layout gives it.
   */
  @NonNull
  public final Spinner characterAssignee;

  @NonNull
  public final TextView characterEditorState;

  /**
   * Bound under character_list. It is independent of noCharacters, and nothing here switches
   * between the list and the empty message.
   */
  @NonNull
  public final RecyclerView characterList;

  @NonNull
  public final TextInputEditText characterName;

  @NonNull
  public final TextInputEditText characterNotes;

  @NonNull
  public final TextInputEditText characterSystemData;

  @NonNull
  public final MaterialButton clearCharacterEditor;

  @NonNull
  public final MaterialButton communityAdminReview;

  /**
   * Bound separately from conflictMessageText and dismissConflict. bind does not check that those
   * views sit inside this layout, only that each ID is found somewhere under the root.
   */
  @NonNull
  public final LinearLayout conflictBanner;

  @NonNull
  public final TextView conflictMessageText;

  /**
   * One of nine MaterialCardView fields: connection, dashboard, both legacy social cards, live
   * focus, roster, story, studio and world. Each one is required, so taking any of them out of the
   * layout makes bind fail.
   */
  @NonNull
  public final MaterialCardView connectionCard;

  @NonNull
  public final TextView connectionHint;

  @NonNull
  public final TextView connectionState;

  @NonNull
  public final MaterialButton createCampaign;

  /**
   * A card like connectionCard, found by its own ID. The binding does not tie the cards to the
   * buttons or lists that may be nested inside them.
   */
  @NonNull
  public final MaterialCardView dashboardSection;

  @NonNull
  public final MaterialButton deleteAccount;

  @NonNull
  public final MaterialButton deleteCharacter;

  @NonNull
  public final MaterialButton dismissConflict;

  @NonNull
  public final MaterialButton exportAccount;

  @NonNull
  public final MaterialButton formulaCalculator;

  @NonNull
  public final TextView friendListSummary;

  /**
   * The empty-state text for inventoryTransactionList. Both are found independently, and the
   * binding leaves both exactly as the layout shows them.
   */
  @NonNull
  public final TextView inventoryTransactionEmpty;

  @NonNull
  public final LinearLayout inventoryTransactionList;

  @NonNull
  public final TextView invitationEmpty;

  /**
   * Both this card and legacySocialCard are required lookups. Removing either one from the layout
   * makes every bind call throw, whether or not other code ever touches the field.
   */
  @NonNull
  public final MaterialCardView legacyHomeSocialCard;

  @NonNull
  public final MaterialCardView legacySocialCard;

  @NonNull
  public final MaterialButton liveAudience;

  /**
   * A LinearLayout, so feed entries are added as child views. It is looked up independently of
   * liveFeedEmpty and liveFocusCard.
   */
  @NonNull
  public final LinearLayout liveFeed;

  @NonNull
  public final TextView liveFeedEmpty;

  @NonNull
  public final MaterialCardView liveFocusCard;

  /**
   * A TextInputEditText, so the view under live_message must be that class or a subclass of it.
   */
  @NonNull
  public final TextInputEditText liveMessage;

  @NonNull
  public final MaterialButton liveSend;

  @NonNull
  public final TextView loginError;

  @NonNull
  public final TextView loginHeading;

  /**
   * Second of the three ScrollView panels. bind does not check that loginHeading, loginError or
   * loginProgress sit inside it.
   */
  @NonNull
  public final ScrollView loginPanel;

  @NonNull
  public final LinearProgressIndicator loginProgress;

  @NonNull
  public final MaterialButton manageAzasFriends;

  @NonNull
  public final RecyclerView memberList;

  @NonNull
  public final MaterialButton myCommunitySubmissions;

  @NonNull
  public final MaterialButton navigationButton;

  @NonNull
  public final MaterialButton navigationClose;

  /**
   * A LinearLayout, distinct from primaryNavigationDrawer, which is a NavigationView under its own
   * ID. Both must be present, and the binding does not relate them to each other.
   */
  @NonNull
  public final LinearLayout navigationDrawer;

  @NonNull
  public final TextView navigationHeading;

  @NonNull
  public final MaterialButton newInventoryTransaction;

  @NonNull
  public final MaterialButton newWorkspaceResource;

  /**
   * Independent of campaignList. The binding does not switch between the empty message and the
   * list.
   */
  @NonNull
  public final TextView noCampaigns;

  @NonNull
  public final TextView noCharacters;

  @NonNull
  public final TextView noMembers;

  @NonNull
  public final MaterialButton openLiveMap;

  @NonNull
  public final MaterialButton ownerActions;

  @NonNull
  public final TextView presenceState;

  /**
   * The only NavigationView field. A view of any other class under primary_navigation_drawer makes
   * the typed assignment in bind throw ClassCastException.
   */
  @NonNull
  public final NavigationView primaryNavigationDrawer;

  @NonNull
  public final MaterialButton publishCommunity;

  @NonNull
  public final MaterialButton refreshCampaigns;

  @NonNull
  public final MaterialButton refreshWorkspace;

  @NonNull
  public final MaterialButton requestCampaignDeletion;

  @NonNull
  public final MaterialButton retryServerSignOut;

  /**
   * A card found by roster_section. memberList and noMembers are looked up on their own, not
   * through this card.
   */
  @NonNull
  public final MaterialCardView rosterSection;

  @NonNull
  public final MaterialButton saveCampaign;

  @NonNull
  public final MaterialButton saveCharacter;

  @NonNull
  public final TextView sessionLabel;

  @NonNull
  public final TextView shellCampaignName;

  @NonNull
  public final TextView shellConnection;

  @NonNull
  public final LinearLayout shellHeader;

  /**
   * Typed as a plain View, the loosest type in this class, so a view of any kind under shell_scrim
   * satisfies bind.
   */
  @NonNull
  public final View shellScrim;

  @NonNull
  public final TextView shellWordmark;

  @NonNull
  public final MaterialButton signInAmz;

  @NonNull
  public final MaterialButton signOut;

  @NonNull
  public final MaterialButton socialAttach;

  @NonNull
  public final MaterialButton socialButton;

  @NonNull
  public final TextView socialCampaignPeopleHeading;

  @NonNull
  public final LinearLayout socialCampaignPeopleList;

  @NonNull
  public final MaterialButton socialClose;

  @NonNull
  public final LinearLayout socialComposer;

  @NonNull
  public final MaterialButton socialConversationActions;

  @NonNull
  public final MaterialButton socialConversationBack;

  @NonNull
  public final TextView socialConversationHeading;

  @NonNull
  public final LinearLayout socialConversationList;

  /**
   * A LinearLayout, like navigationDrawer. Each of the two is found by its own ID, and the binding
   * opens or closes neither.
   */
  @NonNull
  public final LinearLayout socialDrawer;

  @NonNull
  public final TextView socialError;

  @NonNull
  public final TextView socialHeading;

  @NonNull
  public final MaterialButton socialLoadOlder;

  @NonNull
  public final MaterialButton socialManageCampaignPeople;

  @NonNull
  public final TextView socialManageCampaignPeopleSupporting;

  @NonNull
  public final MaterialButton socialManageFriends;

  /**
   * A plain EditText, unlike the TextInputEditText fields, so the layout may put any EditText
   * here. socialSearch is typed the same way.
   */
  @NonNull
  public final EditText socialMessageInput;

  @NonNull
  public final LinearLayout socialMessageList;

  /**
   * One of three social panels, for messages, people and requests, each a LinearLayout with a
   * matching tab button. The binding shows none of them above the others.
   */
  @NonNull
  public final LinearLayout socialMessagesPanel;

  @NonNull
  public final MaterialButton socialMessagesTab;

  @NonNull
  public final TextView socialPeopleEmpty;

  @NonNull
  public final LinearLayout socialPeopleList;

  @NonNull
  public final LinearLayout socialPeoplePanel;

  @NonNull
  public final MaterialButton socialPeopleTab;

  @NonNull
  public final LinearProgressIndicator socialProgress;

  @NonNull
  public final LinearLayout socialRequestList;

  @NonNull
  public final LinearLayout socialRequestsPanel;

  @NonNull
  public final MaterialButton socialRequestsTab;

  @NonNull
  public final EditText socialSearch;

  @NonNull
  public final MaterialButton socialSend;

  @NonNull
  public final TextView socialSummary;

  /**
   * Typed as a MaterialButtonToggleGroup. The three tab buttons are bound as separate fields, and
   * bind does not check that they sit inside this group.
   */
  @NonNull
  public final MaterialButtonToggleGroup socialTabs;

  @NonNull
  public final TextView socialTyping;

  @NonNull
  public final MaterialCardView storySection;

  /**
   * Timeline rows are children of this LinearLayout. It is found independently of
   * storyTimelineEmpty and storySection.
   */
  @NonNull
  public final LinearLayout storyTimeline;

  @NonNull
  public final TextView storyTimelineEmpty;

  @NonNull
  public final MaterialCardView studioSection;

  @NonNull
  public final MaterialButton uploadWorkspaceMedia;

  /**
   * A FrameLayout that the binding looks up but puts nothing inside.
   */
  @NonNull
  public final FrameLayout variantLoginHost;

  /**
   * A separate view from campaignDescription, under a different ID. The binding keeps no link
   * between the campaign fields and the workspace campaign fields.
   */
  @NonNull
  public final TextInputEditText workspaceCampaignDescription;

  @NonNull
  public final TextInputEditText workspaceCampaignName;

  @NonNull
  public final TextInputEditText workspaceCampaignSystemData;

  @NonNull
  public final TextInputEditText workspaceCampaignSystemKey;

  @NonNull
  public final TextView workspaceError;

  /**
   * A TextView, not an input like workspaceCampaignName, so it shows text without accepting edits
   * from the user.
   */
  @NonNull
  public final TextView workspaceName;

  @NonNull
  public final ScrollView workspacePanel;

  @NonNull
  public final LinearProgressIndicator workspaceProgress;

  @NonNull
  public final TextView worldResourceEmpty;

  /**
   * The last LinearLayout list field. Like the others, it is found only by ID and starts with
   * whatever children the layout gives it.
   */
  @NonNull
  public final LinearLayout worldResourceList;

  @NonNull
  public final MaterialCardView worldSection;

  /**
   * Private, so only bind can create an instance, and only after every lookup has passed. The
   * parameters run in the same order as the arguments in bind's return. Many of them share a type,
   * so swapping two in one list but not in the other would still compile and bind the wrong view
   * to a field.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton addMember,
      @NonNull TextInputEditText addMemberHandle, @NonNull Spinner addMemberRole,
      @NonNull MaterialButton archiveCampaign, @NonNull MaterialButton backToCampaigns,
      @NonNull MaterialButton backgroundNotifications,
      @NonNull TextView backgroundNotificationsSummary, @NonNull MaterialButton browseCommunity,
      @NonNull MaterialButton campaignDeletionActions,
      @NonNull TextInputEditText campaignDescription, @NonNull TextView campaignError,
      @NonNull LinearLayout campaignInvitationList, @NonNull RecyclerView campaignList,
      @NonNull TextInputEditText campaignName, @NonNull LinearProgressIndicator campaignProgress,
      @NonNull TextInputEditText campaignSystemData, @NonNull TextInputEditText campaignSystemKey,
      @NonNull TextView campaignsHeading, @NonNull ScrollView campaignsPanel,
      @NonNull MaterialButton cancelPendingAccountDeletion, @NonNull Spinner characterAssignee,
      @NonNull TextView characterEditorState, @NonNull RecyclerView characterList,
      @NonNull TextInputEditText characterName, @NonNull TextInputEditText characterNotes,
      @NonNull TextInputEditText characterSystemData, @NonNull MaterialButton clearCharacterEditor,
      @NonNull MaterialButton communityAdminReview, @NonNull LinearLayout conflictBanner,
      @NonNull TextView conflictMessageText, @NonNull MaterialCardView connectionCard,
      @NonNull TextView connectionHint, @NonNull TextView connectionState,
      @NonNull MaterialButton createCampaign, @NonNull MaterialCardView dashboardSection,
      @NonNull MaterialButton deleteAccount, @NonNull MaterialButton deleteCharacter,
      @NonNull MaterialButton dismissConflict, @NonNull MaterialButton exportAccount,
      @NonNull MaterialButton formulaCalculator, @NonNull TextView friendListSummary,
      @NonNull TextView inventoryTransactionEmpty,
      @NonNull LinearLayout inventoryTransactionList, @NonNull TextView invitationEmpty,
      @NonNull MaterialCardView legacyHomeSocialCard, @NonNull MaterialCardView legacySocialCard,
      @NonNull MaterialButton liveAudience, @NonNull LinearLayout liveFeed,
      @NonNull TextView liveFeedEmpty, @NonNull MaterialCardView liveFocusCard,
      @NonNull TextInputEditText liveMessage, @NonNull MaterialButton liveSend,
      @NonNull TextView loginError, @NonNull TextView loginHeading, @NonNull ScrollView loginPanel,
      @NonNull LinearProgressIndicator loginProgress,
      @NonNull MaterialButton manageAzasFriends, @NonNull RecyclerView memberList,
      @NonNull MaterialButton myCommunitySubmissions, @NonNull MaterialButton navigationButton,
      @NonNull MaterialButton navigationClose, @NonNull LinearLayout navigationDrawer,
      @NonNull TextView navigationHeading,
      @NonNull MaterialButton newInventoryTransaction,
      @NonNull MaterialButton newWorkspaceResource, @NonNull TextView noCampaigns,
      @NonNull TextView noCharacters, @NonNull TextView noMembers,
      @NonNull MaterialButton openLiveMap, @NonNull MaterialButton ownerActions,
      @NonNull TextView presenceState,
      @NonNull NavigationView primaryNavigationDrawer,
      @NonNull MaterialButton publishCommunity, @NonNull MaterialButton refreshCampaigns,
      @NonNull MaterialButton refreshWorkspace,
      @NonNull MaterialButton requestCampaignDeletion,
      @NonNull MaterialButton retryServerSignOut, @NonNull MaterialCardView rosterSection,
      @NonNull MaterialButton saveCampaign, @NonNull MaterialButton saveCharacter,
      @NonNull TextView sessionLabel, @NonNull TextView shellCampaignName,
      @NonNull TextView shellConnection, @NonNull LinearLayout shellHeader, @NonNull View shellScrim,
      @NonNull TextView shellWordmark, @NonNull MaterialButton signInAmz,
      @NonNull MaterialButton signOut, @NonNull MaterialButton socialAttach,
      @NonNull MaterialButton socialButton, @NonNull TextView socialCampaignPeopleHeading,
      @NonNull LinearLayout socialCampaignPeopleList, @NonNull MaterialButton socialClose,
      @NonNull LinearLayout socialComposer, @NonNull MaterialButton socialConversationActions,
      @NonNull MaterialButton socialConversationBack, @NonNull TextView socialConversationHeading,
      @NonNull LinearLayout socialConversationList, @NonNull LinearLayout socialDrawer,
      @NonNull TextView socialError, @NonNull TextView socialHeading,
      @NonNull MaterialButton socialLoadOlder,
      @NonNull MaterialButton socialManageCampaignPeople,
      @NonNull TextView socialManageCampaignPeopleSupporting,
      @NonNull MaterialButton socialManageFriends, @NonNull EditText socialMessageInput,
      @NonNull LinearLayout socialMessageList, @NonNull LinearLayout socialMessagesPanel,
      @NonNull MaterialButton socialMessagesTab, @NonNull TextView socialPeopleEmpty,
      @NonNull LinearLayout socialPeopleList, @NonNull LinearLayout socialPeoplePanel,
      @NonNull MaterialButton socialPeopleTab, @NonNull LinearProgressIndicator socialProgress,
      @NonNull LinearLayout socialRequestList, @NonNull LinearLayout socialRequestsPanel,
      @NonNull MaterialButton socialRequestsTab, @NonNull EditText socialSearch,
      @NonNull MaterialButton socialSend, @NonNull TextView socialSummary,
      @NonNull MaterialButtonToggleGroup socialTabs, @NonNull TextView socialTyping,
      @NonNull MaterialCardView storySection, @NonNull LinearLayout storyTimeline,
      @NonNull TextView storyTimelineEmpty, @NonNull MaterialCardView studioSection,
      @NonNull MaterialButton uploadWorkspaceMedia,
      @NonNull FrameLayout variantLoginHost,
      @NonNull TextInputEditText workspaceCampaignDescription,
      @NonNull TextInputEditText workspaceCampaignName,
      @NonNull TextInputEditText workspaceCampaignSystemData,
      @NonNull TextInputEditText workspaceCampaignSystemKey, @NonNull TextView workspaceError,
      @NonNull TextView workspaceName, @NonNull ScrollView workspacePanel,
      @NonNull LinearProgressIndicator workspaceProgress, @NonNull TextView worldResourceEmpty,
      @NonNull LinearLayout worldResourceList, @NonNull MaterialCardView worldSection) {
    // Each field receives the view object itself, not a copy, so later changes made through a
    // field act on the live tree.
    this.rootView = rootView;
    this.addMember = addMember;
    this.addMemberHandle = addMemberHandle;
    this.addMemberRole = addMemberRole;
    this.archiveCampaign = archiveCampaign;
    this.backToCampaigns = backToCampaigns;
    this.backgroundNotifications = backgroundNotifications;
    this.backgroundNotificationsSummary = backgroundNotificationsSummary;
    this.browseCommunity = browseCommunity;
    this.campaignDeletionActions = campaignDeletionActions;
    this.campaignDescription = campaignDescription;
    this.campaignError = campaignError;
    this.campaignInvitationList = campaignInvitationList;
    this.campaignList = campaignList;
    this.campaignName = campaignName;
    this.campaignProgress = campaignProgress;
    this.campaignSystemData = campaignSystemData;
    this.campaignSystemKey = campaignSystemKey;
    this.campaignsHeading = campaignsHeading;
    this.campaignsPanel = campaignsPanel;
    this.cancelPendingAccountDeletion = cancelPendingAccountDeletion;
    this.characterAssignee = characterAssignee;
    this.characterEditorState = characterEditorState;
    this.characterList = characterList;
    this.characterName = characterName;
    this.characterNotes = characterNotes;
    this.characterSystemData = characterSystemData;
    this.clearCharacterEditor = clearCharacterEditor;
    this.communityAdminReview = communityAdminReview;
    this.conflictBanner = conflictBanner;
    this.conflictMessageText = conflictMessageText;
    this.connectionCard = connectionCard;
    this.connectionHint = connectionHint;
    this.connectionState = connectionState;
    this.createCampaign = createCampaign;
    this.dashboardSection = dashboardSection;
    this.deleteAccount = deleteAccount;
    this.deleteCharacter = deleteCharacter;
    this.dismissConflict = dismissConflict;
    this.exportAccount = exportAccount;
    this.formulaCalculator = formulaCalculator;
    this.friendListSummary = friendListSummary;
    this.inventoryTransactionEmpty = inventoryTransactionEmpty;
    this.inventoryTransactionList = inventoryTransactionList;
    this.invitationEmpty = invitationEmpty;
    this.legacyHomeSocialCard = legacyHomeSocialCard;
    this.legacySocialCard = legacySocialCard;
    this.liveAudience = liveAudience;
    this.liveFeed = liveFeed;
    this.liveFeedEmpty = liveFeedEmpty;
    this.liveFocusCard = liveFocusCard;
    this.liveMessage = liveMessage;
    this.liveSend = liveSend;
    this.loginError = loginError;
    this.loginHeading = loginHeading;
    this.loginPanel = loginPanel;
    this.loginProgress = loginProgress;
    this.manageAzasFriends = manageAzasFriends;
    this.memberList = memberList;
    this.myCommunitySubmissions = myCommunitySubmissions;
    this.navigationButton = navigationButton;
    this.navigationClose = navigationClose;
    this.navigationDrawer = navigationDrawer;
    this.navigationHeading = navigationHeading;
    this.newInventoryTransaction = newInventoryTransaction;
    this.newWorkspaceResource = newWorkspaceResource;
    this.noCampaigns = noCampaigns;
    this.noCharacters = noCharacters;
    this.noMembers = noMembers;
    this.openLiveMap = openLiveMap;
    this.ownerActions = ownerActions;
    this.presenceState = presenceState;
    this.primaryNavigationDrawer = primaryNavigationDrawer;
    this.publishCommunity = publishCommunity;
    this.refreshCampaigns = refreshCampaigns;
    this.refreshWorkspace = refreshWorkspace;
    this.requestCampaignDeletion = requestCampaignDeletion;
    this.retryServerSignOut = retryServerSignOut;
    this.rosterSection = rosterSection;
    this.saveCampaign = saveCampaign;
    this.saveCharacter = saveCharacter;
    this.sessionLabel = sessionLabel;
    this.shellCampaignName = shellCampaignName;
    this.shellConnection = shellConnection;
    this.shellHeader = shellHeader;
    this.shellScrim = shellScrim;
    this.shellWordmark = shellWordmark;
    this.signInAmz = signInAmz;
    this.signOut = signOut;
    this.socialAttach = socialAttach;
    this.socialButton = socialButton;
    this.socialCampaignPeopleHeading = socialCampaignPeopleHeading;
    this.socialCampaignPeopleList = socialCampaignPeopleList;
    this.socialClose = socialClose;
    this.socialComposer = socialComposer;
    this.socialConversationActions = socialConversationActions;
    this.socialConversationBack = socialConversationBack;
    this.socialConversationHeading = socialConversationHeading;
    this.socialConversationList = socialConversationList;
    this.socialDrawer = socialDrawer;
    this.socialError = socialError;
    this.socialHeading = socialHeading;
    this.socialLoadOlder = socialLoadOlder;
    this.socialManageCampaignPeople = socialManageCampaignPeople;
    this.socialManageCampaignPeopleSupporting = socialManageCampaignPeopleSupporting;
    this.socialManageFriends = socialManageFriends;
    this.socialMessageInput = socialMessageInput;
    this.socialMessageList = socialMessageList;
    this.socialMessagesPanel = socialMessagesPanel;
    this.socialMessagesTab = socialMessagesTab;
    this.socialPeopleEmpty = socialPeopleEmpty;
    this.socialPeopleList = socialPeopleList;
    this.socialPeoplePanel = socialPeoplePanel;
    this.socialPeopleTab = socialPeopleTab;
    this.socialProgress = socialProgress;
    this.socialRequestList = socialRequestList;
    this.socialRequestsPanel = socialRequestsPanel;
    this.socialRequestsTab = socialRequestsTab;
    this.socialSearch = socialSearch;
    this.socialSend = socialSend;
    this.socialSummary = socialSummary;
    this.socialTabs = socialTabs;
    this.socialTyping = socialTyping;
    this.storySection = storySection;
    this.storyTimeline = storyTimeline;
    this.storyTimelineEmpty = storyTimelineEmpty;
    this.studioSection = studioSection;
    this.uploadWorkspaceMedia = uploadWorkspaceMedia;
    this.variantLoginHost = variantLoginHost;
    this.workspaceCampaignDescription = workspaceCampaignDescription;
    this.workspaceCampaignName = workspaceCampaignName;
    this.workspaceCampaignSystemData = workspaceCampaignSystemData;
    this.workspaceCampaignSystemKey = workspaceCampaignSystemKey;
    this.workspaceError = workspaceError;
    this.workspaceName = workspaceName;
    this.workspacePanel = workspacePanel;
    this.workspaceProgress = workspaceProgress;
    this.worldResourceEmpty = worldResourceEmpty;
    this.worldResourceList = worldResourceList;
    this.worldSection = worldSection;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same object that was given to bind. This override narrows the ViewBinding return
    // type from View to FrameLayout, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root's layout_ attributes have no parent to be
    // resolved against. The root is left detached, for the caller to add wherever it needs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot set to false, even when attaching is requested. That keeps
    // root pointing at the layout's own root rather than at parent, and the parent is still passed
    // so that LayoutInflater can build LayoutParams for the root from it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Setting attachToParent to true requires a non-null parent. With a null parent, addView is
    // called on null and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups run after the root has been attached. If a view is missing, bind throws while
    // the root is already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up. It is set before each lookup, so after a break it
    // names the view that failed.
    int id;
    // A labeled block used as a jump target. Any failed lookup breaks out to the code after the
    // block and skips the constructor call, and success returns from inside it, so the code after
    // the block runs only on failure.
    missingId: {
      // Lookups run in alphabetical order of ID name and stop at the first miss, so one call
      // reports only one missing ID. If several are missing, each one shows up in turn after the
      // previous one is restored.
      id = R.id.add_member;
      // findChildViewById returns null when no view under the root has this ID. The result type
      // comes from the assignment, so a view of another class under this ID throws
      // ClassCastException here instead of reaching the missing-ID error.
      MaterialButton addMember = ViewBindings.findChildViewById(rootView, id);
      if (addMember == null) {
        // Breaking here leaves id at R.id.add_member, so the error names add_member, and no later
        // view is looked up at all.
        break missingId;
      }

      id = R.id.add_member_handle;
      TextInputEditText addMemberHandle = ViewBindings.findChildViewById(rootView, id);
      if (addMemberHandle == null) {
        // Example: if add_member is found but add_member_handle is not, id was just set to
        // R.id.add_member_handle, this break runs, and the exception message ends with that ID's
        // resource name.
        break missingId;
      }

      id = R.id.add_member_role;
      Spinner addMemberRole = ViewBindings.findChildViewById(rootView, id);
      if (addMemberRole == null) {
        break missingId;
      }

      id = R.id.archive_campaign;
      MaterialButton archiveCampaign = ViewBindings.findChildViewById(rootView, id);
      if (archiveCampaign == null) {
        break missingId;
      }

      id = R.id.back_to_campaigns;
      MaterialButton backToCampaigns = ViewBindings.findChildViewById(rootView, id);
      if (backToCampaigns == null) {
        break missingId;
      }

      id = R.id.background_notifications;
      MaterialButton backgroundNotifications = ViewBindings.findChildViewById(rootView, id);
      if (backgroundNotifications == null) {
        break missingId;
      }

      id = R.id.background_notifications_summary;
      TextView backgroundNotificationsSummary = ViewBindings.findChildViewById(rootView, id);
      if (backgroundNotificationsSummary == null) {
        break missingId;
      }

      id = R.id.browse_community;
      MaterialButton browseCommunity = ViewBindings.findChildViewById(rootView, id);
      if (browseCommunity == null) {
        break missingId;
      }

      id = R.id.campaign_deletion_actions;
      MaterialButton campaignDeletionActions = ViewBindings.findChildViewById(rootView, id);
      if (campaignDeletionActions == null) {
        break missingId;
      }

      id = R.id.campaign_description;
      TextInputEditText campaignDescription = ViewBindings.findChildViewById(rootView, id);
      if (campaignDescription == null) {
        break missingId;
      }

      id = R.id.campaign_error;
      TextView campaignError = ViewBindings.findChildViewById(rootView, id);
      if (campaignError == null) {
        break missingId;
      }

      id = R.id.campaign_invitation_list;
      LinearLayout campaignInvitationList = ViewBindings.findChildViewById(rootView, id);
      if (campaignInvitationList == null) {
        break missingId;
      }

      id = R.id.campaign_list;
      // Unlike the LinearLayout lists, this lookup requires a RecyclerView, so the layout cannot
      // swap it for a simpler container without changing this class.
      RecyclerView campaignList = ViewBindings.findChildViewById(rootView, id);
      if (campaignList == null) {
        break missingId;
      }

      id = R.id.campaign_name;
      TextInputEditText campaignName = ViewBindings.findChildViewById(rootView, id);
      if (campaignName == null) {
        break missingId;
      }

      id = R.id.campaign_progress;
      LinearProgressIndicator campaignProgress = ViewBindings.findChildViewById(rootView, id);
      if (campaignProgress == null) {
        break missingId;
      }

      id = R.id.campaign_system_data;
      TextInputEditText campaignSystemData = ViewBindings.findChildViewById(rootView, id);
      if (campaignSystemData == null) {
        break missingId;
      }

      id = R.id.campaign_system_key;
      TextInputEditText campaignSystemKey = ViewBindings.findChildViewById(rootView, id);
      if (campaignSystemKey == null) {
        break missingId;
      }

      id = R.id.campaigns_heading;
      TextView campaignsHeading = ViewBindings.findChildViewById(rootView, id);
      if (campaignsHeading == null) {
        break missingId;
      }

      id = R.id.campaigns_panel;
      ScrollView campaignsPanel = ViewBindings.findChildViewById(rootView, id);
      if (campaignsPanel == null) {
        break missingId;
      }

      id = R.id.cancel_pending_account_deletion;
      // The same null check repeats for every ID. Adding a required view means adding a block like
      // this, a field, a constructor parameter and an argument, all in matching positions.
      MaterialButton cancelPendingAccountDeletion = ViewBindings.findChildViewById(rootView, id);
      if (cancelPendingAccountDeletion == null) {
        break missingId;
      }

      id = R.id.character_assignee;
      Spinner characterAssignee = ViewBindings.findChildViewById(rootView, id);
      if (characterAssignee == null) {
        break missingId;
      }

      id = R.id.character_editor_state;
      TextView characterEditorState = ViewBindings.findChildViewById(rootView, id);
      if (characterEditorState == null) {
        break missingId;
      }

      id = R.id.character_list;
      RecyclerView characterList = ViewBindings.findChildViewById(rootView, id);
      if (characterList == null) {
        break missingId;
      }

      id = R.id.character_name;
      TextInputEditText characterName = ViewBindings.findChildViewById(rootView, id);
      if (characterName == null) {
        break missingId;
      }

      id = R.id.character_notes;
      TextInputEditText characterNotes = ViewBindings.findChildViewById(rootView, id);
      if (characterNotes == null) {
        break missingId;
      }

      id = R.id.character_system_data;
      TextInputEditText characterSystemData = ViewBindings.findChildViewById(rootView, id);
      if (characterSystemData == null) {
        break missingId;
      }

      id = R.id.clear_character_editor;
      MaterialButton clearCharacterEditor = ViewBindings.findChildViewById(rootView, id);
      if (clearCharacterEditor == null) {
        break missingId;
      }

      id = R.id.community_admin_review;
      MaterialButton communityAdminReview = ViewBindings.findChildViewById(rootView, id);
      if (communityAdminReview == null) {
        break missingId;
      }

      id = R.id.conflict_banner;
      LinearLayout conflictBanner = ViewBindings.findChildViewById(rootView, id);
      if (conflictBanner == null) {
        break missingId;
      }

      id = R.id.conflict_message_text;
      TextView conflictMessageText = ViewBindings.findChildViewById(rootView, id);
      if (conflictMessageText == null) {
        break missingId;
      }

      id = R.id.connection_card;
      MaterialCardView connectionCard = ViewBindings.findChildViewById(rootView, id);
      if (connectionCard == null) {
        break missingId;
      }

      id = R.id.connection_hint;
      TextView connectionHint = ViewBindings.findChildViewById(rootView, id);
      if (connectionHint == null) {
        break missingId;
      }

      id = R.id.connection_state;
      TextView connectionState = ViewBindings.findChildViewById(rootView, id);
      if (connectionState == null) {
        break missingId;
      }

      id = R.id.create_campaign;
      MaterialButton createCampaign = ViewBindings.findChildViewById(rootView, id);
      if (createCampaign == null) {
        break missingId;
      }

      id = R.id.dashboard_section;
      MaterialCardView dashboardSection = ViewBindings.findChildViewById(rootView, id);
      if (dashboardSection == null) {
        break missingId;
      }

      id = R.id.delete_account;
      MaterialButton deleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (deleteAccount == null) {
        break missingId;
      }

      id = R.id.delete_character;
      MaterialButton deleteCharacter = ViewBindings.findChildViewById(rootView, id);
      if (deleteCharacter == null) {
        break missingId;
      }

      id = R.id.dismiss_conflict;
      MaterialButton dismissConflict = ViewBindings.findChildViewById(rootView, id);
      if (dismissConflict == null) {
        break missingId;
      }

      id = R.id.export_account;
      MaterialButton exportAccount = ViewBindings.findChildViewById(rootView, id);
      if (exportAccount == null) {
        break missingId;
      }

      id = R.id.formula_calculator;
      MaterialButton formulaCalculator = ViewBindings.findChildViewById(rootView, id);
      if (formulaCalculator == null) {
        break missingId;
      }

      id = R.id.friend_list_summary;
      TextView friendListSummary = ViewBindings.findChildViewById(rootView, id);
      if (friendListSummary == null) {
        break missingId;
      }

      id = R.id.inventory_transaction_empty;
      TextView inventoryTransactionEmpty = ViewBindings.findChildViewById(rootView, id);
      if (inventoryTransactionEmpty == null) {
        break missingId;
      }

      id = R.id.inventory_transaction_list;
      LinearLayout inventoryTransactionList = ViewBindings.findChildViewById(rootView, id);
      if (inventoryTransactionList == null) {
        break missingId;
      }

      id = R.id.invitation_empty;
      TextView invitationEmpty = ViewBindings.findChildViewById(rootView, id);
      if (invitationEmpty == null) {
        break missingId;
      }

      id = R.id.legacy_home_social_card;
      MaterialCardView legacyHomeSocialCard = ViewBindings.findChildViewById(rootView, id);
      if (legacyHomeSocialCard == null) {
        break missingId;
      }

      id = R.id.legacy_social_card;
      MaterialCardView legacySocialCard = ViewBindings.findChildViewById(rootView, id);
      if (legacySocialCard == null) {
        break missingId;
      }

      id = R.id.live_audience;
      MaterialButton liveAudience = ViewBindings.findChildViewById(rootView, id);
      if (liveAudience == null) {
        break missingId;
      }

      id = R.id.live_feed;
      LinearLayout liveFeed = ViewBindings.findChildViewById(rootView, id);
      if (liveFeed == null) {
        break missingId;
      }

      id = R.id.live_feed_empty;
      TextView liveFeedEmpty = ViewBindings.findChildViewById(rootView, id);
      if (liveFeedEmpty == null) {
        break missingId;
      }

      id = R.id.live_focus_card;
      MaterialCardView liveFocusCard = ViewBindings.findChildViewById(rootView, id);
      if (liveFocusCard == null) {
        break missingId;
      }

      id = R.id.live_message;
      TextInputEditText liveMessage = ViewBindings.findChildViewById(rootView, id);
      if (liveMessage == null) {
        break missingId;
      }

      id = R.id.live_send;
      MaterialButton liveSend = ViewBindings.findChildViewById(rootView, id);
      if (liveSend == null) {
        break missingId;
      }

      id = R.id.login_error;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.login_heading;
      TextView loginHeading = ViewBindings.findChildViewById(rootView, id);
      if (loginHeading == null) {
        break missingId;
      }

      id = R.id.login_panel;
      ScrollView loginPanel = ViewBindings.findChildViewById(rootView, id);
      if (loginPanel == null) {
        break missingId;
      }

      id = R.id.login_progress;
      LinearProgressIndicator loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.manage_azas_friends;
      MaterialButton manageAzasFriends = ViewBindings.findChildViewById(rootView, id);
      if (manageAzasFriends == null) {
        break missingId;
      }

      id = R.id.member_list;
      RecyclerView memberList = ViewBindings.findChildViewById(rootView, id);
      if (memberList == null) {
        break missingId;
      }

      id = R.id.my_community_submissions;
      MaterialButton myCommunitySubmissions = ViewBindings.findChildViewById(rootView, id);
      if (myCommunitySubmissions == null) {
        break missingId;
      }

      id = R.id.navigation_button;
      MaterialButton navigationButton = ViewBindings.findChildViewById(rootView, id);
      if (navigationButton == null) {
        break missingId;
      }

      id = R.id.navigation_close;
      MaterialButton navigationClose = ViewBindings.findChildViewById(rootView, id);
      if (navigationClose == null) {
        break missingId;
      }

      id = R.id.navigation_drawer;
      // The class must match here too. A NavigationView placed under navigation_drawer would fail
      // this LinearLayout assignment, unless that class is a LinearLayout subclass.
      LinearLayout navigationDrawer = ViewBindings.findChildViewById(rootView, id);
      if (navigationDrawer == null) {
        break missingId;
      }

      id = R.id.navigation_heading;
      TextView navigationHeading = ViewBindings.findChildViewById(rootView, id);
      if (navigationHeading == null) {
        break missingId;
      }

      id = R.id.new_inventory_transaction;
      MaterialButton newInventoryTransaction = ViewBindings.findChildViewById(rootView, id);
      if (newInventoryTransaction == null) {
        break missingId;
      }

      id = R.id.new_workspace_resource;
      MaterialButton newWorkspaceResource = ViewBindings.findChildViewById(rootView, id);
      if (newWorkspaceResource == null) {
        break missingId;
      }

      id = R.id.no_campaigns;
      TextView noCampaigns = ViewBindings.findChildViewById(rootView, id);
      if (noCampaigns == null) {
        break missingId;
      }

      id = R.id.no_characters;
      TextView noCharacters = ViewBindings.findChildViewById(rootView, id);
      if (noCharacters == null) {
        break missingId;
      }

      id = R.id.no_members;
      TextView noMembers = ViewBindings.findChildViewById(rootView, id);
      if (noMembers == null) {
        break missingId;
      }

      id = R.id.open_live_map;
      MaterialButton openLiveMap = ViewBindings.findChildViewById(rootView, id);
      if (openLiveMap == null) {
        break missingId;
      }

      id = R.id.owner_actions;
      MaterialButton ownerActions = ViewBindings.findChildViewById(rootView, id);
      if (ownerActions == null) {
        break missingId;
      }

      id = R.id.presence_state;
      TextView presenceState = ViewBindings.findChildViewById(rootView, id);
      if (presenceState == null) {
        break missingId;
      }

      id = R.id.primary_navigation_drawer;
      // A view of any other class under primary_navigation_drawer throws ClassCastException on
      // this assignment.
      NavigationView primaryNavigationDrawer = ViewBindings.findChildViewById(rootView, id);
      if (primaryNavigationDrawer == null) {
        break missingId;
      }

      id = R.id.publish_community;
      MaterialButton publishCommunity = ViewBindings.findChildViewById(rootView, id);
      if (publishCommunity == null) {
        break missingId;
      }

      id = R.id.refresh_campaigns;
      MaterialButton refreshCampaigns = ViewBindings.findChildViewById(rootView, id);
      if (refreshCampaigns == null) {
        break missingId;
      }

      id = R.id.refresh_workspace;
      MaterialButton refreshWorkspace = ViewBindings.findChildViewById(rootView, id);
      if (refreshWorkspace == null) {
        break missingId;
      }

      id = R.id.request_campaign_deletion;
      MaterialButton requestCampaignDeletion = ViewBindings.findChildViewById(rootView, id);
      if (requestCampaignDeletion == null) {
        break missingId;
      }

      id = R.id.retry_server_sign_out;
      MaterialButton retryServerSignOut = ViewBindings.findChildViewById(rootView, id);
      if (retryServerSignOut == null) {
        break missingId;
      }

      id = R.id.roster_section;
      MaterialCardView rosterSection = ViewBindings.findChildViewById(rootView, id);
      if (rosterSection == null) {
        break missingId;
      }

      id = R.id.save_campaign;
      MaterialButton saveCampaign = ViewBindings.findChildViewById(rootView, id);
      if (saveCampaign == null) {
        break missingId;
      }

      id = R.id.save_character;
      MaterialButton saveCharacter = ViewBindings.findChildViewById(rootView, id);
      if (saveCharacter == null) {
        break missingId;
      }

      id = R.id.session_label;
      TextView sessionLabel = ViewBindings.findChildViewById(rootView, id);
      if (sessionLabel == null) {
        break missingId;
      }

      id = R.id.shell_campaign_name;
      TextView shellCampaignName = ViewBindings.findChildViewById(rootView, id);
      if (shellCampaignName == null) {
        break missingId;
      }

      id = R.id.shell_connection;
      TextView shellConnection = ViewBindings.findChildViewById(rootView, id);
      if (shellConnection == null) {
        break missingId;
      }

      id = R.id.shell_header;
      LinearLayout shellHeader = ViewBindings.findChildViewById(rootView, id);
      if (shellHeader == null) {
        break missingId;
      }

      id = R.id.shell_scrim;
      // Declared as View, so this lookup can fail only by being absent, never through a type
      // mismatch.
      View shellScrim = ViewBindings.findChildViewById(rootView, id);
      if (shellScrim == null) {
        break missingId;
      }

      id = R.id.shell_wordmark;
      TextView shellWordmark = ViewBindings.findChildViewById(rootView, id);
      if (shellWordmark == null) {
        break missingId;
      }

      id = R.id.sign_in_amz;
      MaterialButton signInAmz = ViewBindings.findChildViewById(rootView, id);
      if (signInAmz == null) {
        break missingId;
      }

      id = R.id.sign_out;
      MaterialButton signOut = ViewBindings.findChildViewById(rootView, id);
      if (signOut == null) {
        break missingId;
      }

      id = R.id.social_attach;
      MaterialButton socialAttach = ViewBindings.findChildViewById(rootView, id);
      if (socialAttach == null) {
        break missingId;
      }

      id = R.id.social_button;
      MaterialButton socialButton = ViewBindings.findChildViewById(rootView, id);
      if (socialButton == null) {
        break missingId;
      }

      id = R.id.social_campaign_people_heading;
      TextView socialCampaignPeopleHeading = ViewBindings.findChildViewById(rootView, id);
      if (socialCampaignPeopleHeading == null) {
        break missingId;
      }

      id = R.id.social_campaign_people_list;
      LinearLayout socialCampaignPeopleList = ViewBindings.findChildViewById(rootView, id);
      if (socialCampaignPeopleList == null) {
        break missingId;
      }

      id = R.id.social_close;
      MaterialButton socialClose = ViewBindings.findChildViewById(rootView, id);
      if (socialClose == null) {
        break missingId;
      }

      id = R.id.social_composer;
      LinearLayout socialComposer = ViewBindings.findChildViewById(rootView, id);
      if (socialComposer == null) {
        break missingId;
      }

      id = R.id.social_conversation_actions;
      MaterialButton socialConversationActions = ViewBindings.findChildViewById(rootView, id);
      if (socialConversationActions == null) {
        break missingId;
      }

      id = R.id.social_conversation_back;
      MaterialButton socialConversationBack = ViewBindings.findChildViewById(rootView, id);
      if (socialConversationBack == null) {
        break missingId;
      }

      id = R.id.social_conversation_heading;
      TextView socialConversationHeading = ViewBindings.findChildViewById(rootView, id);
      if (socialConversationHeading == null) {
        break missingId;
      }

      id = R.id.social_conversation_list;
      LinearLayout socialConversationList = ViewBindings.findChildViewById(rootView, id);
      if (socialConversationList == null) {
        break missingId;
      }

      id = R.id.social_drawer;
      LinearLayout socialDrawer = ViewBindings.findChildViewById(rootView, id);
      if (socialDrawer == null) {
        break missingId;
      }

      id = R.id.social_error;
      TextView socialError = ViewBindings.findChildViewById(rootView, id);
      if (socialError == null) {
        break missingId;
      }

      id = R.id.social_heading;
      TextView socialHeading = ViewBindings.findChildViewById(rootView, id);
      if (socialHeading == null) {
        break missingId;
      }

      id = R.id.social_load_older;
      MaterialButton socialLoadOlder = ViewBindings.findChildViewById(rootView, id);
      if (socialLoadOlder == null) {
        break missingId;
      }

      id = R.id.social_manage_campaign_people;
      MaterialButton socialManageCampaignPeople = ViewBindings.findChildViewById(rootView, id);
      if (socialManageCampaignPeople == null) {
        break missingId;
      }

      id = R.id.social_manage_campaign_people_supporting;
      TextView socialManageCampaignPeopleSupporting = ViewBindings.findChildViewById(rootView, id);
      if (socialManageCampaignPeopleSupporting == null) {
        break missingId;
      }

      id = R.id.social_manage_friends;
      MaterialButton socialManageFriends = ViewBindings.findChildViewById(rootView, id);
      if (socialManageFriends == null) {
        break missingId;
      }

      id = R.id.social_message_input;
      // Declared as EditText, so both a TextInputEditText and a plain EditText satisfy it.
      EditText socialMessageInput = ViewBindings.findChildViewById(rootView, id);
      if (socialMessageInput == null) {
        break missingId;
      }

      id = R.id.social_message_list;
      LinearLayout socialMessageList = ViewBindings.findChildViewById(rootView, id);
      if (socialMessageList == null) {
        break missingId;
      }

      id = R.id.social_messages_panel;
      LinearLayout socialMessagesPanel = ViewBindings.findChildViewById(rootView, id);
      if (socialMessagesPanel == null) {
        break missingId;
      }

      id = R.id.social_messages_tab;
      MaterialButton socialMessagesTab = ViewBindings.findChildViewById(rootView, id);
      if (socialMessagesTab == null) {
        break missingId;
      }

      id = R.id.social_people_empty;
      TextView socialPeopleEmpty = ViewBindings.findChildViewById(rootView, id);
      if (socialPeopleEmpty == null) {
        break missingId;
      }

      id = R.id.social_people_list;
      LinearLayout socialPeopleList = ViewBindings.findChildViewById(rootView, id);
      if (socialPeopleList == null) {
        break missingId;
      }

      id = R.id.social_people_panel;
      LinearLayout socialPeoplePanel = ViewBindings.findChildViewById(rootView, id);
      if (socialPeoplePanel == null) {
        break missingId;
      }

      id = R.id.social_people_tab;
      MaterialButton socialPeopleTab = ViewBindings.findChildViewById(rootView, id);
      if (socialPeopleTab == null) {
        break missingId;
      }

      id = R.id.social_progress;
      LinearProgressIndicator socialProgress = ViewBindings.findChildViewById(rootView, id);
      if (socialProgress == null) {
        break missingId;
      }

      id = R.id.social_request_list;
      LinearLayout socialRequestList = ViewBindings.findChildViewById(rootView, id);
      if (socialRequestList == null) {
        break missingId;
      }

      id = R.id.social_requests_panel;
      LinearLayout socialRequestsPanel = ViewBindings.findChildViewById(rootView, id);
      if (socialRequestsPanel == null) {
        break missingId;
      }

      id = R.id.social_requests_tab;
      MaterialButton socialRequestsTab = ViewBindings.findChildViewById(rootView, id);
      if (socialRequestsTab == null) {
        break missingId;
      }

      id = R.id.social_search;
      EditText socialSearch = ViewBindings.findChildViewById(rootView, id);
      if (socialSearch == null) {
        break missingId;
      }

      id = R.id.social_send;
      MaterialButton socialSend = ViewBindings.findChildViewById(rootView, id);
      if (socialSend == null) {
        break missingId;
      }

      id = R.id.social_summary;
      TextView socialSummary = ViewBindings.findChildViewById(rootView, id);
      if (socialSummary == null) {
        break missingId;
      }

      id = R.id.social_tabs;
      // Found as a whole group. The tab buttons inside it are looked up separately, each by its
      // own ID, in the alphabetical sequence.
      MaterialButtonToggleGroup socialTabs = ViewBindings.findChildViewById(rootView, id);
      if (socialTabs == null) {
        break missingId;
      }

      id = R.id.social_typing;
      TextView socialTyping = ViewBindings.findChildViewById(rootView, id);
      if (socialTyping == null) {
        break missingId;
      }

      id = R.id.story_section;
      MaterialCardView storySection = ViewBindings.findChildViewById(rootView, id);
      if (storySection == null) {
        break missingId;
      }

      id = R.id.story_timeline;
      LinearLayout storyTimeline = ViewBindings.findChildViewById(rootView, id);
      if (storyTimeline == null) {
        break missingId;
      }

      id = R.id.story_timeline_empty;
      TextView storyTimelineEmpty = ViewBindings.findChildViewById(rootView, id);
      if (storyTimelineEmpty == null) {
        break missingId;
      }

      id = R.id.studio_section;
      MaterialCardView studioSection = ViewBindings.findChildViewById(rootView, id);
      if (studioSection == null) {
        break missingId;
      }

      id = R.id.upload_workspace_media;
      MaterialButton uploadWorkspaceMedia = ViewBindings.findChildViewById(rootView, id);
      if (uploadWorkspaceMedia == null) {
        break missingId;
      }

      id = R.id.variant_login_host;
      // A FrameLayout is required here, while the root itself is checked as a FrameLayout only
      // later, at the cast in the return.
      FrameLayout variantLoginHost = ViewBindings.findChildViewById(rootView, id);
      if (variantLoginHost == null) {
        break missingId;
      }

      id = R.id.workspace_campaign_description;
      TextInputEditText workspaceCampaignDescription = ViewBindings.findChildViewById(rootView, id);
      if (workspaceCampaignDescription == null) {
        break missingId;
      }

      id = R.id.workspace_campaign_name;
      TextInputEditText workspaceCampaignName = ViewBindings.findChildViewById(rootView, id);
      if (workspaceCampaignName == null) {
        break missingId;
      }

      id = R.id.workspace_campaign_system_data;
      TextInputEditText workspaceCampaignSystemData = ViewBindings.findChildViewById(rootView, id);
      if (workspaceCampaignSystemData == null) {
        break missingId;
      }

      id = R.id.workspace_campaign_system_key;
      TextInputEditText workspaceCampaignSystemKey = ViewBindings.findChildViewById(rootView, id);
      if (workspaceCampaignSystemKey == null) {
        break missingId;
      }

      id = R.id.workspace_error;
      TextView workspaceError = ViewBindings.findChildViewById(rootView, id);
      if (workspaceError == null) {
        break missingId;
      }

      id = R.id.workspace_name;
      TextView workspaceName = ViewBindings.findChildViewById(rootView, id);
      if (workspaceName == null) {
        break missingId;
      }

      id = R.id.workspace_panel;
      ScrollView workspacePanel = ViewBindings.findChildViewById(rootView, id);
      if (workspacePanel == null) {
        break missingId;
      }

      id = R.id.workspace_progress;
      LinearProgressIndicator workspaceProgress = ViewBindings.findChildViewById(rootView, id);
      if (workspaceProgress == null) {
        break missingId;
      }

      id = R.id.world_resource_empty;
      TextView worldResourceEmpty = ViewBindings.findChildViewById(rootView, id);
      if (worldResourceEmpty == null) {
        break missingId;
      }

      id = R.id.world_resource_list;
      LinearLayout worldResourceList = ViewBindings.findChildViewById(rootView, id);
      if (worldResourceList == null) {
        break missingId;
      }

      // The last lookup. Reaching the return below means that all 139 required IDs were found with
      // their declared types.
      id = R.id.world_section;
      MaterialCardView worldSection = ViewBindings.findChildViewById(rootView, id);
      if (worldSection == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a FrameLayout throws ClassCastException
      // only after every child lookup has succeeded. The arguments must follow the constructor's
      // parameter order exactly.
      return new ActivityMainBinding((FrameLayout) rootView, addMember, addMemberHandle,
          addMemberRole, archiveCampaign, backToCampaigns, backgroundNotifications,
          backgroundNotificationsSummary, browseCommunity, campaignDeletionActions,
          campaignDescription, campaignError, campaignInvitationList, campaignList, campaignName,
          campaignProgress, campaignSystemData, campaignSystemKey, campaignsHeading, campaignsPanel,
          cancelPendingAccountDeletion, characterAssignee, characterEditorState, characterList,
          characterName, characterNotes, characterSystemData, clearCharacterEditor,
          communityAdminReview, conflictBanner, conflictMessageText, connectionCard, connectionHint,
          connectionState, createCampaign, dashboardSection, deleteAccount, deleteCharacter,
          dismissConflict, exportAccount, formulaCalculator, friendListSummary,
          inventoryTransactionEmpty, inventoryTransactionList, invitationEmpty, legacyHomeSocialCard,
          legacySocialCard, liveAudience, liveFeed, liveFeedEmpty, liveFocusCard, liveMessage,
          liveSend, loginError, loginHeading, loginPanel, loginProgress, manageAzasFriends,
          memberList, myCommunitySubmissions, navigationButton, navigationClose, navigationDrawer,
          navigationHeading, newInventoryTransaction, newWorkspaceResource, noCampaigns,
          noCharacters, noMembers, openLiveMap, ownerActions, presenceState,
          primaryNavigationDrawer, publishCommunity, refreshCampaigns, refreshWorkspace,
          requestCampaignDeletion, retryServerSignOut, rosterSection, saveCampaign, saveCharacter,
          sessionLabel, shellCampaignName, shellConnection, shellHeader, shellScrim, shellWordmark,
          signInAmz, signOut, socialAttach, socialButton, socialCampaignPeopleHeading,
          socialCampaignPeopleList, socialClose, socialComposer, socialConversationActions,
          socialConversationBack, socialConversationHeading, socialConversationList, socialDrawer,
          socialError, socialHeading, socialLoadOlder, socialManageCampaignPeople,
          socialManageCampaignPeopleSupporting, socialManageFriends, socialMessageInput,
          socialMessageList, socialMessagesPanel, socialMessagesTab, socialPeopleEmpty,
          socialPeopleList, socialPeoplePanel, socialPeopleTab, socialProgress, socialRequestList,
          socialRequestsPanel, socialRequestsTab, socialSearch, socialSend, socialSummary, socialTabs,
          socialTyping, storySection, storyTimeline, storyTimelineEmpty, studioSection,
          uploadWorkspaceMedia, variantLoginHost, workspaceCampaignDescription, workspaceCampaignName,
          workspaceCampaignSystemData, workspaceCampaignSystemKey, workspaceError, workspaceName,
          workspacePanel, workspaceProgress, worldResourceEmpty, worldResourceList, worldSection);
    }
    // Reached only through a break. getResourceName turns the numeric ID into a name of the form
    // package:id/entry, so in the case traced above it ends in id/add_member_handle.
    String missingId = rootView.getResources().getResourceName(id);
    // This is an unchecked exception, so callers of bind or inflate need no throws clause. The
    // message names only the first missing ID found in the alphabetical pass.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
