/*
 * Builds and drives a side overlay for social features: a people list, direct-message
 * conversations, and friend and campaign requests, plus dialogs for message actions and reports.
 * The constructor sizes the overlay and wires click and text listeners. observe then subscribes to
 * the view model's live data, caches each value in a field, and rebuilds the affected views by
 * clearing and re-adding their child rows. User actions go to the view model or to the Runnable
 * and BiConsumer callbacks passed in by the host. Two flags, syncingInput and syncingTabs, stop
 * listener feedback while the code itself writes to the message field or the tab group.
 */
package com.minonor.app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.minonor.app.R;
import com.minonor.app.databinding.ActivityMainBinding;
import com.minonor.client.core.ProductionAuth;
import com.minonor.protocol.ApiDtos.CampaignMemberDto;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.WorkspaceDtos.CampaignInvitation;
import com.minonor.protocol.WorkspaceDtos.DirectConversation;
import com.minonor.protocol.WorkspaceDtos.DirectMessage;
import com.minonor.protocol.WorkspaceDtos.DirectPerson;
import com.minonor.protocol.WorkspaceDtos.DirectReactionKind;
import com.minonor.protocol.WorkspaceDtos.DirectReportCategory;
import com.minonor.protocol.WorkspaceDtos.SocialDrawerTab;
import com.minonor.protocol.WorkspaceDtos.SocialInbox;
import com.minonor.protocol.WorkspaceDtos.SocialPerson;
import com.minonor.protocol.WorkspaceDtos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/** Owns the phone drawer and tablet side rail for all signed-in social workflows. */
public final class SocialDrawerController {
    /**
     * Used for resources, strings, creating every row and card view, and as the context for all
     * dialogs.
     */
    private final AppCompatActivity activity;
    private final ActivityMainBinding binding;
    private final MainViewModel viewModel;
    /**
     * Chooses between a fixed-width rail with a top margin and a full-width drawer in
     * configureSize.
     */
    private final boolean tablet;
    private final Runnable manageFriends;
    private final Runnable manageCampaignPeople;
    /**
     * Run before the overlay becomes visible, so the host can close its own navigation first.
     */
    private final Runnable closeNavigation;
    /**
     * Run after each visibility change of the overlay in show and hide.
     */
    private final Runnable overlaysChanged;
    private final Runnable attachFile;
    /**
     * Receives the open conversation's id, read at click time, together with the attachment that
     * was tapped.
     */
    private final BiConsumer<UUID, WorkspaceDtos.DirectAttachment> downloadAttachment;

    /**
     * Starts as an empty inbox, and the inbox observer replaces null with one too, so the render
     * methods never dereference a null inbox.
     */
    private SocialInbox inbox = emptyInbox();
    /**
     * These caches never hold null; a null value from live data becomes an empty list.
     */
    private List<DirectConversation> conversations = List.of();
    private List<DirectMessage> messages = List.of();
    private List<CampaignMemberDto> campaignMembers = List.of();
    /**
     * Null means the messages panel shows the conversation list; non-null switches it to a single
     * thread, and back then closes the conversation instead of the overlay.
     */
    private DirectConversation activeConversation;
    /**
     * Kept so renderMessagesMode can restore the load-older button when the conversation changes
     * without a new paging value.
     */
    private boolean messagesHaveMore;
    /**
     * True only while the draft observer writes into the message field, so the field's TextWatcher
     * does not save the same draft back and loop.
     */
    private boolean syncingInput;
    /**
     * The tab the overlay reopens on; set from saved preferences, by each showTab call, and back
     * to PEOPLE when the session ends.
     */
    private SocialDrawerTab selectedTab = SocialDrawerTab.PEOPLE;
    /**
     * True only while showTab checks a tab button itself, so the checked listener does not call
     * showTab again and persist the tab.
     */
    private boolean syncingTabs;

    /**
     * Only lays out the overlay and attaches listeners; no list is rendered until observe's
     * callbacks deliver data.
     */
    public SocialDrawerController(
            AppCompatActivity activity,
            ActivityMainBinding binding,
            MainViewModel viewModel,
            boolean tablet,
            Runnable manageFriends,
            Runnable manageCampaignPeople,
            Runnable closeNavigation,
            Runnable overlaysChanged,
            Runnable attachFile,
            BiConsumer<UUID, WorkspaceDtos.DirectAttachment> downloadAttachment) {
        this.activity = activity;
        this.binding = binding;
        this.viewModel = viewModel;
        this.tablet = tablet;
        this.manageFriends = manageFriends;
        this.manageCampaignPeople = manageCampaignPeople;
        this.closeNavigation = closeNavigation;
        this.overlaysChanged = overlaysChanged;
        this.attachFile = attachFile;
        this.downloadAttachment = downloadAttachment;
        // configureSize casts the overlay's layout params to FrameLayout.LayoutParams, so the
        // overlay must sit in a FrameLayout.
        configureSize();
        configureActions();
    }

    /**
     * Each observer is tied to the owner's lifecycle, caches its value, and redraws only the views
     * that depend on it.
     */
    public void observe(LifecycleOwner owner) {
        viewModel.authenticated().observe(owner, authenticated -> {
            // Any value other than TRUE, including null, counts as signed out: the overlay hides
            // without moving focus and the tab resets to PEOPLE without being persisted.
            if (!Boolean.TRUE.equals(authenticated)) resetForSession();
        });
        // The drawer opens on the tab saved in the UI preferences.
        viewModel.uiPreferences().observe(owner, preferences -> {
            // Only the field changes here; the visible panel switches on the next show or showTab.
            if (preferences != null) selectedTab = preferences.socialDrawerTab();
        });
        viewModel.selectedCampaign().observe(owner, campaign -> {
            // The campaign people section and its manage button show only while a campaign is
            // selected; the member rows are rendered separately.
            int visibility = campaign == null ? View.GONE : View.VISIBLE;
            binding.socialCampaignPeopleHeading.setVisibility(visibility);
            binding.socialCampaignPeopleList.setVisibility(visibility);
            binding.socialManageCampaignPeople.setVisibility(visibility);
            binding.socialManageCampaignPeopleSupporting.setVisibility(visibility);
        });
        viewModel.members().observe(owner, members -> {
            // List.copyOf keeps an unmodifiable snapshot of the published list for
            // renderCampaignPeople.
            campaignMembers = members == null ? List.of() : List.copyOf(members);
            renderCampaignPeople();
        });
        // The spinner is shown only if the overlay is open when the busy value changes.
        viewModel.busy().observe(owner, busy -> binding.socialProgress.setVisibility(
                isOpen() && Boolean.TRUE.equals(busy) ? View.VISIBLE : View.GONE));
        viewModel.socialInbox().observe(owner, value -> {
            // One inbox update redraws the badge, the people list and the requests list together.
            inbox = value == null ? emptyInbox() : value;
            renderBadge();
            renderPeople();
            renderRequests();
        });
        viewModel.directConversations().observe(owner, value -> {
            conversations = value == null ? List.of() : value;
            // This does nothing while a conversation is open, because renderConversations returns
            // early.
            renderConversations();
        });
        viewModel.activeDirectConversation().observe(owner, value -> {
            activeConversation = value;
            // Switching between list and thread mode also re-renders both lists.
            renderMessagesMode();
        });
        viewModel.directMessages().observe(owner, value -> {
            messages = value == null ? List.of() : value;
            renderMessages();
        });
        viewModel.directMessagesHaveMore().observe(owner, value -> {
            messagesHaveMore = Boolean.TRUE.equals(value);
            // The button needs both an open conversation and more pages; closing the conversation
            // hides it through renderMessagesMode.
            binding.socialLoadOlder.setVisibility(activeConversation != null && messagesHaveMore
                    ? View.VISIBLE : View.GONE);
        });
        viewModel.directTypingIndicator().observe(owner, value -> {
            String notice = value == null ? "" : value;
            binding.socialTyping.setText(notice);
            // A notice of only whitespace hides the line; renderMessagesMode also hides it on each
            // mode change.
            binding.socialTyping.setVisibility(notice.trim().isEmpty()
                    ? View.GONE : View.VISIBLE);
        });
        viewModel.directDraft().observe(owner, value -> {
            String draft = value == null ? "" : value;
            // Writing only when the text differs keeps the user's cursor in place while the saved
            // draft echoes back what they typed.
            if (!draft.contentEquals(binding.socialMessageInput.getText())) {
                syncingInput = true;
                binding.socialMessageInput.setText(draft);
                // When the draft does replace the text, the cursor moves to its end.
                binding.socialMessageInput.setSelection(draft.length());
                syncingInput = false;
            }
        });
    }

    /**
     * Returns false when closed so the host handles back itself; inside a thread, back closes the
     * conversation, and the next back hides the overlay and returns focus.
     */
    public boolean handleBack() {
        if (!isOpen()) return false;
        if (activeConversation != null) viewModel.closeDirectConversation();
        else hide(true);
        return true;
    }

    public boolean isOpen() {
        return binding.socialDrawer.getVisibility() == View.VISIBLE;
    }

    public void openConversation(UUID conversationId) {
        // A null id is ignored and the overlay stays as it was.
        if (conversationId == null) return;
        // show first reopens the saved tab; the following showTab switches to messages without
        // saving that choice as the preferred tab.
        show(false);
        showTab(SocialDrawerTab.MESSAGES, false);
        viewModel.openDirectConversation(conversationId);
    }

    public void openPeople() {
        show(false);
        showTab(SocialDrawerTab.PEOPLE, false);
    }

    /**
     * Hides without moving focus, for when the host navigates elsewhere.
     */
    public void closeForNavigation() {
        if (isOpen()) hide(false);
    }

    /**
     * On tablets the overlay is pinned to the end edge with a fixed width and a 64 dp top margin,
     * which is 128 px at density 2.0; on phones it fills the width.
     */
    private void configureSize() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                binding.socialDrawer.getLayoutParams();
        params.gravity = Gravity.END;
        params.width = tablet ? activity.getResources().getDimensionPixelSize(
                R.dimen.social_overlay_width) : ViewGroup.LayoutParams.MATCH_PARENT;
        params.topMargin = tablet ? dp(64) : 0;
        binding.socialDrawer.setLayoutParams(params);
    }

    private void configureActions() {
        binding.socialButton.setOnClickListener(view -> show(true));
        binding.socialClose.setOnClickListener(view -> hide(true));
        binding.socialManageFriends.setOnClickListener(view -> manageFriends.run());
        // The overlay hides without returning focus before the host's campaign people screen runs.
        binding.socialManageCampaignPeople.setOnClickListener(view -> {
            hide(false);
            manageCampaignPeople.run();
        });
        binding.socialAttach.setOnClickListener(view -> attachFile.run());
        binding.socialLoadOlder.setOnClickListener(view -> viewModel.loadOlderDirectMessages());
        binding.socialConversationBack.setOnClickListener(view -> viewModel.closeDirectConversation());
        binding.socialConversationActions.setOnClickListener(view -> showConversationActions());
        binding.socialSend.setOnClickListener(view -> {
            String content = binding.socialMessageInput.getText().toString();
            // Input made only of whitespace is rejected with an error on the field; other input is
            // sent untrimmed.
            if (content.trim().isEmpty()) {
                binding.socialMessageInput.setError(activity.getString(R.string.required_field));
                binding.socialMessageInput.requestFocus();
                return;
            }
            viewModel.sendDirectMessage(content);
        });
        binding.socialTabs.addOnButtonCheckedListener((group, id, checked) -> {
            // The group reports both the button losing and the button gaining the check; only the
            // gain made by a user tap is handled, and it is persisted.
            if (!checked || syncingTabs) return;
            if (id == R.id.social_people_tab) showTab(SocialDrawerTab.PEOPLE, true);
            else if (id == R.id.social_messages_tab) showTab(SocialDrawerTab.MESSAGES, true);
            else if (id == R.id.social_requests_tab) showTab(SocialDrawerTab.REQUESTS, true);
        });
        binding.socialMessageInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable editable) {
                // Every user edit saves the draft; edits written by the draft observer are
                // skipped.
                if (!syncingInput) viewModel.saveDirectDraft(editable.toString());
            }
        });
        binding.socialSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // The search box filters three lists at once; renderConversations does nothing
                // while a thread is open, and renderMessages clears and returns while none is.
                renderPeople();
                renderConversations();
                renderMessages();
            }

            @Override public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Each opening closes host navigation, raises the overlay above its siblings, focuses the
     * heading, restores selectedTab without persisting it, and asks the view model to refresh
     * social data.
     */
    private void show(boolean refresh) {
        closeNavigation.run();
        binding.socialDrawer.setVisibility(View.VISIBLE);
        binding.socialDrawer.bringToFront();
        overlaysChanged.run();
        binding.socialHeading.requestFocus();
        showTab(selectedTab, false);
        viewModel.refreshSocial();
    }

    /**
     * Closes any open conversation before hiding, so the next open starts on the conversation
     * list. Focus goes back to the social button only when returnFocus is set and that button is
     * visible.
     */
    private void hide(boolean returnFocus) {
        if (activeConversation != null) viewModel.closeDirectConversation();
        binding.socialDrawer.setVisibility(View.GONE);
        // The host is told of the change even when returnFocus is false.
        overlaysChanged.run();
        if (returnFocus && binding.socialButton.getVisibility() == View.VISIBLE) {
            binding.socialButton.requestFocus();
        }
    }

    /**
     * Shows exactly one panel and keeps the button group in step with it. With persist set, the
     * chosen tab is also saved in the UI preferences, keeping their drawer mode and width.
     */
    private void showTab(SocialDrawerTab tab, boolean persist) {
        selectedTab = tab;
        WorkspaceDtos.UiPreferences preferences = viewModel.uiPreferences().getValue();
        // Without loaded preferences nothing is saved, but the panels still switch.
        if (persist && preferences != null) {
            viewModel.setSocialDrawerPreference(preferences.socialDrawerMode(), tab, preferences.socialDrawerWidth());
        }
        binding.socialPeoplePanel.setVisibility(tab == SocialDrawerTab.PEOPLE ? View.VISIBLE : View.GONE);
        binding.socialMessagesPanel.setVisibility(tab == SocialDrawerTab.MESSAGES ? View.VISIBLE : View.GONE);
        binding.socialRequestsPanel.setVisibility(tab == SocialDrawerTab.REQUESTS ? View.VISIBLE : View.GONE);
        // The switch covers the three tab values and picks the button id that matches the visible
        // panel.
        int checkedId = switch (tab) {
            case PEOPLE -> R.id.social_people_tab;
            case MESSAGES -> R.id.social_messages_tab;
            case REQUESTS -> R.id.social_requests_tab;
        };
        // Checking the button fires the checked listener synchronously, which syncingTabs makes it
        // ignore.
        syncingTabs = true;
        binding.socialTabs.check(checkedId);
        syncingTabs = false;
    }

    private void resetForSession() {
        // hide also closes any open conversation, so a later session starts on the conversation
        // list.
        hide(false);
        selectedTab = SocialDrawerTab.PEOPLE;
        // Called directly, not through a click, so the reset tab is not written to preferences.
        showTab(selectedTab, false);
    }

    /**
     * The button label gets the sum of unread messages and pending requests, for example 3 and 2
     * add " · 5"; the label stays plain at 0, while the content description always states both
     * counts through plural resources.
     */
    private void renderBadge() {
        int unread = inbox.unreadMessages();
        int pending = inbox.pendingRequests();
        int total = unread + pending;
        binding.socialButton.setText(total == 0
                ? activity.getString(R.string.social_button)
                : activity.getString(R.string.social_button) + " · " + total);
        binding.socialButton.setContentDescription(activity.getString(
                R.string.social_unread_badge,
                activity.getResources().getQuantityString(
                        R.plurals.social_unread_messages, unread, unread),
                activity.getResources().getQuantityString(
                        R.plurals.social_pending_requests, pending, pending)));
    }

    private void renderPeople() {
        String query = query();
        binding.socialPeopleList.removeAllViews();
        // A person matches when the query is empty or appears in the display name or handle.
        List<DirectPerson> people = inbox.people().stream()
                .filter(person -> matches(query, person.displayName(), person.handle()))
                .collect(Collectors.toList());
        // The empty text shows when nothing matches, and it asks for a refresh when the inbox is
        // unavailable or needs a refresh.
        binding.socialPeopleEmpty.setVisibility(people.isEmpty() ? View.VISIBLE : View.GONE);
        if (!inbox.available() || inbox.refreshRequired()) {
            binding.socialPeopleEmpty.setText(R.string.social_refresh_required);
        } else {
            binding.socialPeopleEmpty.setText(R.string.social_people_empty);
        }
        for (DirectPerson person : people) {
            MaterialButton button = rowButton();
            // The switch maps the three presence values to their labels.
            String presence = switch (person.presence()) {
                case ONLINE -> activity.getString(R.string.social_online);
                case AWAY -> activity.getString(R.string.social_away);
                case OFFLINE -> activity.getString(R.string.social_offline);
            };
            button.setText(activity.getString(R.string.social_person_summary,
                    person.displayName(), person.handle(), presence));
            // Blocked people are still listed, but their row cannot be tapped.
            button.setEnabled(!person.blocked());
            button.setOnClickListener(view -> {
                // Tapping a person saves MESSAGES as the preferred tab and then asks the view
                // model to start a conversation with them.
                showTab(SocialDrawerTab.MESSAGES, true);
                viewModel.startDirectConversation(person.userId());
            });
            binding.socialPeopleList.addView(button, rowParams());
        }
    }

    /**
     * Rebuilds plain text rows; a role constant named A_B is shown as "a b", because the name is
     * lowercased and underscores become spaces.
     */
    private void renderCampaignPeople() {
        binding.socialCampaignPeopleList.removeAllViews();
        for (CampaignMemberDto member : campaignMembers) {
            TextView row = new TextView(activity);
            String role = member.role().name().toLowerCase(Locale.ROOT).replace('_', ' ');
            row.setText(activity.getString(R.string.campaign_member_summary,
                    member.displayName(), role));
            row.setTextAppearance(R.style.TextAppearance_MinoNor_Body);
            row.setContentDescription(activity.getString(
                    R.string.campaign_member_summary_accessibility,
                    member.displayName(), role));
            row.setPadding(dp(8), dp(10), dp(8), dp(10));
            binding.socialCampaignPeopleList.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void renderConversations() {
        // While a thread is open the list is hidden, so it is not rebuilt; renderMessagesMode
        // calls this again when the thread closes.
        if (activeConversation != null) return;
        String query = query();
        binding.socialConversationList.removeAllViews();
        // A conversation matches on the other person's name or handle, or on the last message
        // text; a missing last message matches as an empty string.
        List<DirectConversation> visible = conversations.stream()
                .filter(item -> matches(query, item.other().displayName(), item.other().handle(),
                        item.lastMessage() == null ? "" : item.lastMessage().content()))
                .collect(Collectors.toList());
        // The placeholder also appears when conversations exist but the search filters them all
        // out.
        if (visible.isEmpty()) {
            binding.socialConversationList.addView(emptyText(R.string.social_conversations_empty));
        }
        for (DirectConversation conversation : visible) {
            MaterialButton button = rowButton();
            String label = conversation.other().displayName();
            // Only a nonzero unread count swaps in the plural label, which receives the name and
            // the count.
            if (conversation.unreadCount() != 0) {
                label = activity.getResources().getQuantityString(
                        R.plurals.social_conversation_unread,
                        conversation.unreadCount(),
                        label,
                        conversation.unreadCount());
            }
            button.setText(label);
            // The spoken label adds the other person's handle after the visible text.
            button.setContentDescription(button.getText() + ". @"
                    + conversation.other().handle());
            button.setOnClickListener(view -> viewModel.openDirectConversation(
                    conversation.id()));
            binding.socialConversationList.addView(button, rowParams());
        }
    }

    /**
     * Switches the messages panel between list and thread mode, and sets whether sending is
     * allowed.
     */
    private void renderMessagesMode() {
        boolean active = activeConversation != null;
        binding.socialConversationBack.setVisibility(active ? View.VISIBLE : View.GONE);
        binding.socialConversationActions.setVisibility(active ? View.VISIBLE : View.GONE);
        binding.socialConversationList.setVisibility(active ? View.GONE : View.VISIBLE);
        binding.socialMessageList.setVisibility(active ? View.VISIBLE : View.GONE);
        binding.socialTyping.setVisibility(View.GONE);
        binding.socialLoadOlder.setVisibility(active && messagesHaveMore
                ? View.VISIBLE : View.GONE);
        binding.socialComposer.setVisibility(active ? View.VISIBLE : View.GONE);
        binding.socialConversationHeading.setText(active
                ? activeConversation.other().displayName()
                : activity.getString(R.string.social_messages));
        // Typing needs an open conversation that is eligible to send and not blocked; send and
        // attach follow the same rule through the input's enabled state.
        binding.socialMessageInput.setEnabled(active && activeConversation.eligibleToSend()
                && !activeConversation.blocked());
        binding.socialSend.setEnabled(binding.socialMessageInput.isEnabled());
        binding.socialAttach.setEnabled(binding.socialMessageInput.isEnabled());
        // The read-only hint shows only for an ineligible conversation; a blocked but eligible one
        // keeps the normal hint with the input disabled.
        binding.socialMessageInput.setHint(active && !activeConversation.eligibleToSend()
                ? R.string.social_history_read_only : R.string.social_message_hint);
        // Both lists are redrawn so that leaving a thread shows current conversations and entering
        // one shows its messages.
        renderConversations();
        renderMessages();
    }

    private void renderMessages() {
        // Clearing first means the list is left empty whenever no conversation is open.
        binding.socialMessageList.removeAllViews();
        if (activeConversation == null) return;
        String query = query();
        ApiDtos.UserDto signedInUser = viewModel.signedInUser();
        List<DirectMessage> visible = messages.stream()
                .filter(message -> matches(query, message.content()))
                .collect(Collectors.toList());
        for (DirectMessage message : visible) {
            // Without a signed-in user no message counts as the user's own, so none offers edit or
            // delete.
            boolean mine = signedInUser != null && signedInUser.id().equals(message.authorUserId());
            MaterialCardView bubble =
                    new MaterialCardView(activity);
            bubble.setCardBackgroundColor(activity.getColor(R.color.minonor_surface_raised));
            bubble.setStrokeColor(activity.getColor(R.color.minonor_outline));
            bubble.setStrokeWidth(dp(1));
            bubble.setRadius(dp(14));
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(14), dp(10), dp(14), dp(10));
            TextView text = new TextView(activity);
            // Deleted messages show the tombstone text instead of their content; replies get a
            // prefix before the content.
            text.setText(message.deletedAt() == null
                    ? (message.replyToId() == null ? "" : "Reply · ") + message.content()
                    : activity.getString(R.string.social_message_tombstone));
            text.setTextAppearance(R.style.TextAppearance_MinoNor_Body);
            TextView metadata = new TextView(activity);
            List<String> bits = new ArrayList<>();
            // The metadata line joins author, creation time, an edited mark and a seen mark with "
            // · ".
            bits.add(mine ? "You" : activeConversation.other().displayName());
            bits.add(message.createdAt().toString());
            if (message.editedAt() != null) {
                bits.add(activity.getString(R.string.social_message_edited));
            }
            // Seen is shown only on the user's own message whose id equals the other person's last
            // read message id.
            if (mine && message.id().equals(activeConversation.otherLastReadMessageId())) {
                bits.add(activity.getString(R.string.social_message_seen));
            }
            if (!message.reactions().isEmpty()) {
                // Each reaction becomes its lowercased kind and its user count, for example one
                // kind with two users and another with one give "<kind> 2 · <kind> 1".
                bits.add(message.reactions().stream()
                        .map(reaction -> reaction.reaction().name()
                                .toLowerCase(Locale.ROOT) + " " + reaction.userIds().size())
                        .reduce((first, second) -> first + " · " + second)
                        .orElse(""));
            }
            metadata.setText(String.join(" · ", bits));
            metadata.setTextAppearance(R.style.TextAppearance_MinoNor_Supporting);
            content.addView(text);
            // Attachment rows sit between the message text and the metadata; each tap passes the
            // conversation that is open at tap time and that attachment.
            for (WorkspaceDtos.DirectAttachment attachment : message.attachments()) {
                TextView file = new TextView(activity);
                file.setText(activity.getString(R.string.social_attachment_label,
                        attachment.filename()));
                file.setTextAppearance(R.style.TextAppearance_MinoNor_Supporting);
                file.setContentDescription("Private attachment " + attachment.filename()
                        + ", " + attachment.receivedSize() + " bytes. Double tap to save.");
                file.setClickable(true);
                file.setFocusable(true);
                file.setOnClickListener(view -> downloadAttachment.accept(
                        activeConversation.id(), attachment));
                content.addView(file);
            }
            content.addView(metadata);
            bubble.addView(content);
            // Deleted messages get no long-press menu.
            if (message.deletedAt() == null) {
                bubble.setLongClickable(true);
                bubble.setOnLongClickListener(view -> {
                    showMessageActions(message, mine);
                    return true;
                });
            }
            binding.socialMessageList.addView(bubble, cardParams());
        }
    }

    private void renderRequests() {
        binding.socialRequestList.removeAllViews();
        // The placeholder appears only when incoming, outgoing and invitation lists are all empty.
        int total = inbox.incoming().size() + inbox.outgoing().size()
                + inbox.campaignInvitations().size();
        if (total == 0) binding.socialRequestList.addView(emptyText(R.string.social_requests_empty));
        for (SocialPerson person : inbox.incoming()) {
            LinearLayout row = requestRow("Incoming friend request · @" + person.handle());
            LinearLayout actions = new LinearLayout(activity);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            MaterialButton accept = rowButton();
            accept.setText(R.string.accept);
            // Request actions are keyed by the other person's handle, not by a user id.
            accept.setOnClickListener(view -> viewModel.beginSocialAction(
                    ProductionAuth.SocialAction.ACCEPT_REQUEST, person.handle()));
            MaterialButton decline = rowButton();
            decline.setText(R.string.decline);
            decline.setOnClickListener(view -> viewModel.beginSocialAction(
                    ProductionAuth.SocialAction.DECLINE_REQUEST, person.handle()));
            // A width of 0 with weight 1 splits the row evenly between accept and decline.
            actions.addView(accept, new LinearLayout.LayoutParams(0, dp(48), 1));
            actions.addView(decline, new LinearLayout.LayoutParams(0, dp(48), 1));
            row.addView(actions);
            binding.socialRequestList.addView(row);
        }
        for (SocialPerson person : inbox.outgoing()) {
            LinearLayout row = requestRow("Outgoing friend request · @" + person.handle());
            MaterialButton cancel = rowButton();
            cancel.setText(R.string.cancel);
            cancel.setOnClickListener(view -> viewModel.beginSocialAction(
                    ProductionAuth.SocialAction.CANCEL_REQUEST, person.handle()));
            row.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(48)));
            binding.socialRequestList.addView(row);
        }
        for (CampaignInvitation invitation : inbox.campaignInvitations()) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));
            row.addView(textRow(activity.getString(R.string.campaign_invitation_summary,
                    invitation.campaignName(), invitation.initialRoleKey(),
                    invitation.expiresAt().toString())));
            LinearLayout actions = new LinearLayout(activity);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            MaterialButton accept = rowButton();
            accept.setText(R.string.accept);
            // The boolean tells the view model whether the invitation is accepted (true) or
            // declined (false).
            accept.setOnClickListener(view -> viewModel.decideCampaignInvitation(
                    invitation.id(), true));
            MaterialButton decline = rowButton();
            decline.setText(R.string.decline);
            decline.setOnClickListener(view -> viewModel.decideCampaignInvitation(
                    invitation.id(), false));
            actions.addView(accept, new LinearLayout.LayoutParams(0, dp(48), 1));
            actions.addView(decline, new LinearLayout.LayoutParams(0, dp(48), 1));
            row.addView(actions);
            binding.socialRequestList.addView(row);
        }
    }

    /**
     * Builds a vertical container with a padded label row, to which the caller adds its buttons.
     */
    private LinearLayout requestRow(String label) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        row.addView(textRow(label));
        return row;
    }

    /**
     * The item position picks the action: 0 toggles mute, 1 toggles block, and 2 opens the report
     * flow; the toggles read the conversation's state at tap time.
     */
    private void showConversationActions() {
        if (activeConversation == null) return;
        String muteLabel = activity.getString(activeConversation.muted()
                ? R.string.social_unmute : R.string.social_mute);
        String blockLabel = activity.getString(activeConversation.blocked()
                ? R.string.social_unblock : R.string.social_block);
        new AlertDialog.Builder(activity)
                .setTitle(activeConversation.other().displayName())
                .setItems(new String[]{muteLabel, blockLabel,
                        activity.getString(R.string.social_report)}, (dialog, option) -> {
                    if (option == 0) {
                        viewModel.setDirectMuted(!activeConversation.muted());
                    } else if (option == 1) {
                        viewModel.setDirectBlocked(!activeConversation.blocked());
                    } else {
                        showReportEvidencePicker();
                    }
                })
                .show();
    }

    private void showReportEvidencePicker() {
        if (activeConversation == null) return;
        // Evidence can only be taken from undeleted messages written by the other person, at most
        // the first 20 in list order.
        List<DirectMessage> visible = messages.stream()
                .filter(message -> message.deletedAt() == null)
                .filter(message -> message.authorUserId().equals(activeConversation.other().userId()))
                .limit(20)
                .collect(Collectors.toList());
        // With no eligible messages an information dialog shows and the report stops.
        if (visible.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.social_report_no_evidence)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // Content longer than 80 characters is cut to its first 80 plus an ellipsis, so a
        // 100-character message shows 80 characters and "…".
        String[] labels = visible.stream()
                .map(message -> message.content().length() > 80
                        ? message.content().substring(0, 80) + "…"
                        : message.content())
                .toArray(String[]::new);
        boolean[] checked = new boolean[labels.length]; // Explicit opt-in, never default evidence.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.social_report_evidence)
                .setMultiChoiceItems(labels, checked,
                        (dialog, option, selected) -> checked[option] = selected)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.continue_label, (dialog, option) -> {
                    // Labels were built in the same order as visible, so each checked index maps
                    // back to that message's id.
                    List<UUID> selected = new ArrayList<>();
                    for (int index = 0; index < checked.length; ++index) {
                        if (checked[index]) selected.add(visible.get(index).id());
                    }
                    // With nothing selected the report stops after an accessibility announcement;
                    // the dialog still closes, so the user has to start again.
                    if (selected.isEmpty()) {
                        activity.findViewById(android.R.id.content)
                                .announceForAccessibility(activity.getString(
                                        R.string.social_report_select_required));
                        return;
                    }
                    showReportDetails(selected);
                })
                .show();
    }

    /**
     * Collects a category and a free-text reason, then submits them with the chosen evidence ids.
     */
    private void showReportDetails(List<UUID> evidenceIds) {
        DirectReportCategory[] categories = DirectReportCategory.values();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), 0);
        Spinner category = new Spinner(activity);
        // The spinner lists the lowercased category names in declaration order, so its selected
        // position indexes categories directly.
        category.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item,
                Arrays.stream(categories)
                        .map(value -> value.name().toLowerCase(Locale.ROOT))
                        .collect(Collectors.toList())));
        EditText reason = new EditText(activity);
        reason.setHint(R.string.social_report_reason);
        reason.setMinLines(3);
        reason.setMaxLines(8);
        content.addView(category);
        content.addView(reason);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.social_report)
                .setMessage(R.string.social_report_privacy)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.submit, (dialog, option) ->
                        viewModel.reportDirectConversation(
                                categories[category.getSelectedItemPosition()],
                                reason.getText().toString(), evidenceIds))
                .show();
    }

    /**
     * Reply and react are always offered; edit and delete are added only for the user's own
     * messages, so other messages have just positions 0 and 1.
     */
    private void showMessageActions(DirectMessage message, boolean mine) {
        List<String> options = new ArrayList<>();
        options.add(activity.getString(R.string.social_reply_message));
        options.add(activity.getString(R.string.social_react_message));
        if (mine) {
            options.add(activity.getString(R.string.social_edit_message));
            options.add(activity.getString(R.string.social_delete_message));
        }
        new AlertDialog.Builder(activity)
                .setItems(options.toArray(String[]::new), (dialog, option) -> {
                    if (option == 0) {
                        viewModel.replyToDirectMessage(message);
                        // Focus moves to the composer so the reply can be typed at once.
                        binding.socialMessageInput.requestFocus();
                    } else if (option == 1) {
                        showReactionPicker(message);
                    } else if (option == 2) {
                        showEditMessage(message);
                    } else {
                        confirmDeleteMessage(message);
                    }
                })
                .show();
    }

    /**
     * Lists every reaction kind by its lowercased name; the chosen one is sent with true.
     */
    private void showReactionPicker(DirectMessage message) {
        DirectReactionKind[] reactions = DirectReactionKind.values();
        String[] labels = Arrays.stream(reactions)
                .map(reaction -> reaction.name().toLowerCase(Locale.ROOT))
                .toArray(String[]::new);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.social_react_message)
                .setItems(labels, (dialog, option) ->
                        viewModel.reactToDirectMessage(message, reactions[option], true))
                .show();
    }

    /**
     * The editor is prefilled with the current content and the cursor at its end; the text is
     * submitted as typed.
     */
    private void showEditMessage(DirectMessage message) {
        EditText input = new EditText(activity);
        input.setText(message.content());
        input.setSelection(message.content().length());
        input.setMaxLines(8);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.social_edit_message)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (dialog, option) ->
                        viewModel.editDirectMessage(message, input.getText().toString()))
                .show();
    }

    /**
     * Deletion runs only after confirmation; cancel does nothing.
     */
    private void confirmDeleteMessage(DirectMessage message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.social_delete_message)
                .setMessage(R.string.social_delete_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.social_delete_message,
                        (dialog, option) -> viewModel.deleteDirectMessage(message))
                .show();
    }

    /**
     * Creates an outlined, start-aligned button with a 48 dp minimum height and no forced
     * capitals, used for every tappable row.
     */
    private MaterialButton rowButton() {
        MaterialButton button = new MaterialButton(activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setMinHeight(dp(48));
        button.setAllCaps(false);
        button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return button;
    }

    private LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        return params;
    }

    /**
     * Reuses the row's 8 dp bottom margin and adds 2 dp at each side.
     */
    private LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams params = rowParams();
        params.leftMargin = dp(2);
        params.rightMargin = dp(2);
        return params;
    }

    /**
     * The placeholder is added as a child of the list, so the next render's removeAllViews clears
     * it.
     */
    private TextView emptyText(int stringRes) {
        TextView text = new TextView(activity);
        text.setText(stringRes);
        text.setTextAppearance(R.style.TextAppearance_MinoNor_Supporting);
        text.setPadding(dp(12), dp(20), dp(12), dp(20));
        return text;
    }

    private TextView textRow(String value) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextAppearance(R.style.TextAppearance_MinoNor_Body);
        text.setPadding(dp(8), dp(10), dp(8), dp(10));
        return text;
    }

    /**
     * The query is trimmed and lowercased with Locale.ROOT so that matches can compare it with
     * lowercased values.
     */
    private String query() {
        return binding.socialSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
    }

    /**
     * An empty query matches everything; otherwise any non-null value that contains the query
     * matches, so "ann" matches "Joanna".
     */
    private static boolean matches(String query, String... values) {
        if (query.isEmpty()) return true;
        for (String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).contains(query)) return true;
        }
        return false;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 14 dp at density 2.625 is 36.75, which gives 37 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Gives empty lists and zero for both trailing counts.
     */
    private static SocialInbox emptyInbox() {
        return new SocialInbox(false, null, true, List.of(), List.of(), List.of(), List.of(), 0, 0);
    }
}
