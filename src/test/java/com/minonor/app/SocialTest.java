package com.minonor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minonor.app.data.AndroidKeystoreSocialStore;
import com.minonor.client.core.OfflineSocialSnapshot;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.WorkspaceDtos;
import com.minonor.stubs.SocialArea;
import com.minonor.stubs.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The social drawer, friends, direct messages, attachments and reports. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    private static final String ME = StandInServer.DEFAULT_HANDLE;
    private static final String KAI = StandInServer.SECOND_HANDLE;

    private ScreenHarness screen;
    private SocialArea social;

    @Before
    public void start() throws Exception {
        screen = ScreenHarness.start();
        // Must run after start, because the area belongs to that test's server.
        social = screen.server.area(SocialArea.class);
    }

    @After
    public void stop() throws Exception {
        screen.close();
    }

    /** Signs in and waits until sign-in has finished loading (its last step polls notifications). */
    private void signIn() throws Exception {
        screen.signIn();
        // The notifications GET is the marker that sign-in loading is done; screen.signIn alone
        // returns as soon as the campaigns panel shows.
        screen.await("sign-in has finished loading", () -> screen.server.requestLog().stream()
                .anyMatch(line -> line.startsWith("GET api.server.example /api/v2/me/notifications ")));
    }

    /** Kai and the signed-in user are friends before the app starts. */
    private void befriendKai() {
        // Kai asks and the user accepts; acceptance needs the pending request, so the two calls
        // must stay in this order.
        social.sendFriendRequestAs(KAI, ME);
        social.acceptFriendRequestAs(ME, KAI);
    }

    /** Signs in, opens the drawer and the conversation with Kai. */
    private void openConversationWithKai() throws Exception {
        signIn();
        screen.click(R.id.social_button);
        // The list row carries Kai's display name, not the handle, so the search uses SECOND_NAME.
        screen.await("Kai is among the people", () ->
                screen.rowWithText(R.id.social_people_list, StandInServer.SECOND_NAME) != null);
        screen.rowWithText(R.id.social_people_list, StandInServer.SECOND_NAME).performClick();
        // Both checks matter: the composer shows for any open conversation, and the heading proves
        // it is Kai's.
        screen.await("the conversation with Kai is open", () -> screen.shown(R.id.social_composer)
                && screen.text(R.id.social_conversation_heading).equals(StandInServer.SECOND_NAME));
    }

    private void send(String text) {
        // The count before sending lets the wait demand exactly one new stored message; a second
        // or a missing one ends in a timeout.
        int before = social.messages(ME, KAI).size();
        screen.type(R.id.social_message_input, text);
        screen.click(R.id.social_send);
        screen.await("\"" + text + "\" reaches the stand-in", () -> social.messages(ME, KAI).size() == before + 1);
    }

    private View bubble(String text) {
        // Waits for the row, then looks it up again, because rowWithText lays the list out anew
        // and the returned view must come from the current layout.
        screen.await("a message shows \"" + text + "\"", () -> screen.rowWithText(R.id.social_message_list, text) != null);
        return screen.rowWithText(R.id.social_message_list, text);
    }

    private WorkspaceDtos.DirectMessage stored(String text) {
        // startsWith, so "First message" still finds the row after its content becomes "First
        // message, edited"; orElseThrow fails the test when nothing matches.
        return social.messages(ME, KAI).stream().filter(m -> m.content().startsWith(text)).findFirst().orElseThrow();
    }

    /**
     * Depth-first search returning the first view of the type in pre-order, or null; dialogs here
     * hold a single EditText, so the first is the one wanted.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Intent nextPicker(String action) {
        Intent[] request = new Intent[1];
        screen.await("the app opens the " + action + " picker", () -> {
            // Each call consumes the next started-for-result intent, so the first non-null one is
            // kept rather than overwritten by a later null poll.
            ShadowActivity.IntentForResult next = shadowOf(screen.activity).getNextStartedActivityForResult();
            if (next != null) request[0] = next.intent;
            return request[0] != null;
        });
        // Fails when the app started some other activity for result.
        assertEquals(action, request[0].getAction());
        return request[0];
    }

    @Test
    public void theChosenTabIsSavedAndTheDrawerReopensOnIt() throws Exception {
        signIn();
        screen.click(R.id.social_button);
        screen.view(R.id.social_requests_tab).performClick();
        UUID me = screen.server.state().requireUser(ME).id;
        screen.await("the stand-in holds the Requests tab", () -> {
            WorkspaceDtos.UiPreferences saved = screen.server.state().uiPreferences.get(me);
            return saved != null && saved.socialDrawerTab() == WorkspaceDtos.SocialDrawerTab.REQUESTS;
        });

        screen.launch();
        // Opening the drawer before the preferences arrive would test the default tab instead of
        // the restored one.
        screen.await("the preferences are restored", () -> screen.viewModel().uiPreferences().getValue() != null);
        screen.click(R.id.social_button);
        assertTrue(screen.shown(R.id.social_requests_panel));
    }

    @Test
    public void friendRequestIsSentAndAcceptedFromTheOtherSide() throws Exception {
        signIn();

        screen.click(R.id.manage_azas_friends);
        AlertDialog dialog = screen.dialog();
        // The handle field is found by its tag inside the dialog's own window, since it is not
        // part of the activity layout.
        TextView handle = dialog.getWindow().getDecorView().findViewWithTag(MainActivity.TAG_FRIEND_HANDLE);
        handle.setText(KAI);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sending the request goes through a browser hand-off; the harness plays the browser and
        // returns to the app.
        screen.browser(null);
        screen.await("the request is pending on the stand-in", () -> social.outgoingRequests(ME).contains(KAI));

        social.acceptFriendRequestAs(KAI, ME);
        // No push is assumed here: each poll that misses Kai's name taps refresh, so the summary
        // catches up by reloading.
        screen.await("the friends summary names Kai", () -> {
            if (!screen.text(R.id.friend_list_summary).contains(StandInServer.SECOND_NAME)) {
                screen.click(R.id.refresh_campaigns);
                return false;
            }
            return true;
        });
        assertTrue(social.areFriends(ME, KAI));
    }

    @Test
    public void messagesAreSentEditedReactedToAndDeleted() throws Exception {
        befriendKai();
        openConversationWithKai();

        send("First message");
        send("Second message");

        bubble("First message").performLongClick();
        // Entry 2 of the long-press list must open an edit dialog holding an EditText, as the next
        // lines require.
        screen.chooseInDialog(2);
        EditText edit = find(screen.dialog().getWindow().getDecorView(), EditText.class);
        edit.setText("First message, edited");
        screen.confirmDialog();
        screen.await("the edit is stored", () -> stored("First message").editedAt() != null);
        bubble("First message, edited");

        bubble("Second message").performLongClick();
        // Two picks: entry 1 of the long-press list opens a second list, and its entry 1 must
        // store a LIKE, as the wait checks.
        screen.chooseInDialog(1);
        screen.chooseInDialog(1);
        screen.await("the reaction is stored", () -> stored("Second message").reactions().stream()
                .anyMatch(r -> r.reaction() == WorkspaceDtos.DirectReactionKind.LIKE));
        screen.await("the bubble shows the reaction", () ->
                ScreenHarness.allText(bubble("Second message")).contains("like 1"));

        bubble("Second message").performLongClick();
        screen.chooseInDialog(3);
        screen.confirmDialog();
        // Index 1 is "Second message", because send stores messages in the order they were sent.
        screen.await("the message is a tombstone", () -> social.messages(ME, KAI).get(1).deletedAt() != null);
        screen.await("the bubble is gone", () -> screen.rowWithText(R.id.social_message_list, "Second message") == null);
    }

    @Test
    public void theOtherSidesMessageArrivesThroughTheSocketAndCountsAsUnread() throws Exception {
        befriendKai();
        signIn();
        // Exactly one social socket must be open before Kai writes; otherwise the message could
        // arrive through a reload rather than the socket.
        screen.await("the social channel is open", () -> social.openSockets(ME) == 1);

        social.sendMessageAs(KAI, ME, "Are you coming tonight?");

        // The badge is the plain button label with " · 1" appended for the one unread message.
        screen.await("the badge counts the unread message", () ->
                screen.text(R.id.social_button).equals(screen.activity.getString(R.string.social_button) + " · 1"));
        screen.click(R.id.social_button);
        // A tab button toggles inside its group (no click listener of its own).
        screen.view(R.id.social_messages_tab).performClick();
        screen.await("the conversation shows one unread", () ->
                screen.rowWithText(R.id.social_conversation_list, StandInServer.SECOND_NAME + " · 1 unread") != null);
    }

    @Test
    public void kaisTypingClearsOnItsOwnExpiryWhileAnotherFriendTypes() throws Exception {
        String vera = StandInServer.ADMIN_HANDLE;
        befriendKai();
        social.sendFriendRequestAs(vera, ME);
        social.acceptFriendRequestAs(ME, vera);
        // Vera's earlier message makes a second conversation, so two friends can send typing
        // events at once.
        social.sendMessageAs(vera, ME, "Hello");
        openConversationWithKai();
        screen.await("the social channel is open", () -> social.openSockets(ME) == 1);
        social.typingAs(KAI, ME, true);
        screen.await("Kai is typing", () -> !screen.viewModel().directTypingIndicator().getValue().isEmpty());
        social.typingAs(vera, ME, true);
        // Vera's message follows her typing event on the same socket.
        social.sendMessageAs(vera, ME, "Still there?");
        // Two unread messages, "Hello" and "Still there?", prove that Vera's later events were
        // processed before the clock moves.
        screen.await("Vera's message has arrived", () -> screen.viewModel().socialInbox().getValue().unreadMessages() == 2);
        // Advances the looper clock by nine seconds; afterwards the indicator must read empty, so
        // Kai's entry expires by then despite Vera's later typing event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("", screen.viewModel().directTypingIndicator().getValue());
    }

    @Test
    public void theEncryptedOfflineCopyHoldsTheLoadedConversation() throws Exception {
        befriendKai();
        signIn();
        // Lets the sign-in loads settle before Kai's message, so the arrival is not mixed with the
        // first load.
        screen.awaitQuiet();
        social.sendMessageAs(KAI, ME, "See you at the table");
        screen.await("the message has arrived", () -> screen.viewModel().socialInbox().getValue().unreadMessages() == 1);
        // Waits out the requests the arrival starts before reading the stored copy.
        screen.awaitQuiet();

        // Reads the store the way the app does, with the activity as context and the protocol
        // codec's mapper; orElseThrow fails if no snapshot was saved.
        OfflineSocialSnapshot saved = new AndroidKeystoreSocialStore(screen.activity,
                new ProtocolCodec().mapper()).load().orElseThrow();
        assertEquals(List.of(StandInServer.SECOND_NAME), saved.conversations().stream()
                .map(cached -> cached.conversation().other().displayName()).toList());
    }

    @Test
    public void anEmptyMessageIsRefusedInline() throws Exception {
        befriendKai();
        openConversationWithKai();

        // Whitespace only: the app must treat it as empty, show the required-field error and send
        // nothing.
        screen.type(R.id.social_message_input, "   ");
        screen.click(R.id.social_send);

        assertEquals(screen.activity.getString(R.string.required_field),
                String.valueOf(((EditText) screen.view(R.id.social_message_input)).getError()));
        assertTrue(social.messages(ME, KAI).isEmpty());
    }

    @Test
    public void muteAndBlockChangeTheConversation() throws Exception {
        befriendKai();
        openConversationWithKai();

        screen.click(R.id.social_conversation_actions);
        // Entry 0 of the conversation actions mutes; entry 1 below blocks, as the two waits check.
        screen.chooseInDialog(0);
        screen.await("the conversation is muted", () -> social.conversation(ME, KAI).orElseThrow().muted());

        screen.click(R.id.social_conversation_actions);
        screen.chooseInDialog(1);
        screen.await("Kai is blocked", () -> social.blocks(ME, KAI));
        screen.await("the composer is closed", () -> !screen.view(R.id.social_message_input).isEnabled()
                && !screen.view(R.id.social_send).isEnabled());
        // Read from Kai's side: once blocked, Kai's conversation with the user no longer allows
        // sending.
        assertFalse(social.conversation(KAI, ME).orElseThrow().eligibleToSend());
    }

    @Test
    public void aFileIsAttachedAndDownloadedBackWithTheSameBytes() throws Exception {
        befriendKai();
        openConversationWithKai();
        byte[] content = "Map notes for Thursday.\nBring dice.\n".getBytes(StandardCharsets.UTF_8);
        Uri picked = Uri.parse("content://com.example.files/document/notes.txt");
        // The picked document exists only in the shadow content resolver, which serves these bytes
        // when the app opens the URI.
        shadowOf(screen.activity.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(content));

        screen.click(R.id.social_attach);
        Intent open = nextPicker(Intent.ACTION_OPEN_DOCUMENT);
        // Answers the open-document picker as the system would, with the registered URI.
        shadowOf(screen.activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(picked));
        screen.await("the attachment is ready", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .contains("notes.txt is ready"));
        send("The notes");
        assertEquals(1, stored("The notes").attachments().size());

        Uri saved = Uri.parse("content://com.example.files/document/saved.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Anything the app writes to the save URI lands in this buffer, which the test compares
        // byte for byte at the end.
        shadowOf(screen.activity.getContentResolver()).registerOutputStream(saved, written);
        // The attachment is the view whose text equals the formatted attachment label for
        // notes.txt.
        View file = ScreenHarness.findText(bubble("The notes"),
                screen.activity.getString(R.string.social_attachment_label, "notes.txt"));
        assertTrue(file.performClick());
        Intent create = nextPicker(Intent.ACTION_CREATE_DOCUMENT);
        // The save picker is offered the attachment's own file name as its title.
        assertEquals("notes.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(screen.activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(saved));
        screen.await("the attachment is saved", () -> screen.activity.getString(R.string.social_attachment_saved)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Upload and download round-trip: the saved bytes must equal the picked ones.
        assertArrayEquals(content, written.toByteArray());
    }

    @Test
    public void theConversationIsReported() throws Exception {
        befriendKai();
        social.sendMessageAs(KAI, ME, "Send me your password");
        openConversationWithKai();
        bubble("Send me your password");

        screen.click(R.id.social_conversation_actions);
        // Entry 2 of the actions list opens a second list, entry 0 there leads to a confirmation,
        // and then a dialog asks for details.
        screen.chooseInDialog(2);
        screen.chooseInDialog(0);
        screen.confirmDialog();
        AlertDialog details = screen.dialog();
        find(details.getWindow().getDecorView(), EditText.class).setText("Asks for my password");
        screen.confirmDialog();

        screen.await("the report reaches the stand-in", () -> social.reports().size() == 1);
        WorkspaceDtos.DirectReport report = social.reports().get(0);
        // The report must name Kai's user id, and its evidence must hold the one message snapshot
        // from the conversation.
        assertEquals(screen.server.userId(KAI), report.reportedUserId());
        assertEquals(List.of("Send me your password"),
                report.evidence().stream().map(e -> e.snapshot().content()).toList());
    }
}
