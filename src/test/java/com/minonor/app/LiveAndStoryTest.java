package com.minonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minonor.app.data.AndroidKeystoreWorkspaceStore;
import com.minonor.app.data.CampaignRealtimeClient;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.WorkspaceDtos;
import com.minonor.stubs.CampaignRealtimeArea;
import com.minonor.stubs.LiveArea;
import com.minonor.stubs.StandInServer;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Live feed, audiences, drafts, realtime, story, formulas, command sheet, notifications. */
@RunWith(RobolectricTestRunner.class)
public class LiveAndStoryTest {
    /**
     * The same name both creates the campaign in start and picks it in openCampaign, so the two
     * uses must match.
     */
    private static final String CAMPAIGN = "Live table";

    private ScreenHarness screen;
    private UUID campaignId;

    @Before
    public void start() throws Exception {
        screen = ScreenHarness.start();
        campaignId = screen.server.campaigns().createCampaignAs(StandInServer.DEFAULT_HANDLE, CAMPAIGN);
    }

    @After
    public void stop() throws Exception {
        screen.close();
    }

    /** Signs in, opens the campaign and waits for its realtime channel. */
    private void enter() throws Exception {
        screen.signIn();
        screen.openCampaign(CAMPAIGN);
        // Later steps read views fed by the realtime channel, so nothing runs until the view model
        // reports CONNECTED.
        screen.await("the realtime channel is connected", () ->
                screen.viewModel().connectionState().getValue() == CampaignRealtimeClient.ConnectionState.CONNECTED);
        screen.activity.navigateTo(MainActivity.PrimaryDestination.LIVE);
    }

    private void send(String message) {
        screen.type(R.id.live_message, message);
        screen.click(R.id.live_send);
        // An emptied composer is taken as the sign that the send went through, so each call blocks
        // until then; a message left in the field makes the await fail.
        screen.await("\"" + message + "\" was sent", () -> screen.text(R.id.live_message).isEmpty());
    }

    @Test
    public void messagesToEveryoneAndToTheDmTeamAppearWithTheirAudience() throws Exception {
        enter();

        send("Hello, table");
        // Choosing entry 1 in the audience picker selects the DM team, as the next assertion
        // confirms through the button's label.
        screen.click(R.id.live_audience);
        screen.chooseInDialog(1);
        assertEquals(screen.activity.getString(R.string.audience_dm_team), screen.text(R.id.live_audience));
        send("For the GM only");

        // Only the later message is awaited; the earlier row is then read without a wait of its
        // own.
        screen.await("both messages are in the feed", () ->
                screen.rowWithText(R.id.live_feed, "For the GM only") != null);
        String everyone = ScreenHarness.allText(screen.rowWithText(R.id.live_feed, "Hello, table"));
        String dmTeam = ScreenHarness.allText(screen.rowWithText(R.id.live_feed, "For the GM only"));
        assertTrue(everyone, everyone.contains(screen.activity.getString(R.string.audience_everyone)));
        assertTrue(dmTeam, dmTeam.contains(screen.activity.getString(R.string.audience_dm_team)));
        assertTrue(everyone, everyone.contains(StandInServer.DEFAULT_NAME));
        // Stored items are indexed in send order: 0 is the message to everyone and 1 is the
        // DM-team one.
        List<WorkspaceDtos.ChatItem> stored = screen.server.area(LiveArea.class).items(campaignId);
        assertEquals(WorkspaceDtos.AudienceKind.EVERYONE, stored.get(0).audience().kind());
        assertEquals(WorkspaceDtos.AudienceKind.DM_TEAM, stored.get(1).audience().kind());
    }

    @Test
    public void theConnectionCardReachesConnectedAndPresenceListsTheUser() throws Exception {
        enter();

        assertEquals(screen.activity.getString(R.string.connection_connected), screen.text(R.id.connection_state));
        screen.await("presence lists the user", () -> screen.text(R.id.presence_state).contains(StandInServer.DEFAULT_NAME));
        assertEquals(List.of(StandInServer.DEFAULT_NAME),
                screen.server.area(CampaignRealtimeArea.class).presentNames(campaignId));
    }

    @Test
    public void aSavedDraftIsBackAfterReopeningTheWorkspace() throws Exception {
        enter();
        Application app = RuntimeEnvironment.getApplication();
        // A second store built from the same application and the container's mapper reads what the
        // app persisted, so the saved snapshot can be checked directly.
        AndroidKeystoreWorkspaceStore store = new AndroidKeystoreWorkspaceStore(app,
                ((MinoNorApplication) app).container().mapper());

        screen.type(R.id.live_message, "Half a thought");
        // An empty load maps to false, so the wait keeps polling until a snapshot holding this
        // exact draft exists.
        screen.await("the draft is saved with the workspace", () -> store.load()
                .map(snapshot -> snapshot.draft().equals("Half a thought")).orElse(false));
        screen.click(R.id.back_to_campaigns);
        screen.await("the campaigns panel shows", () -> screen.shown(R.id.campaigns_panel));
        // Leaving the workspace empties the field, so the text coming back after reopening must
        // come from the stored snapshot and not from leftover view state.
        assertEquals("", screen.text(R.id.live_message));

        screen.openCampaign(CAMPAIGN);
        screen.await("the draft is back", () -> screen.text(R.id.live_message).equals("Half a thought"));
    }

    @Test
    public void anotherClientsPostReachesTheFeedThroughInvalidation() throws Exception {
        screen.server.campaigns().addMemberDirectly(campaignId, StandInServer.SECOND_HANDLE,
                com.minonor.protocol.ApiDtos.MemberRoleDto.PLAYER);
        enter();

        screen.server.area(LiveArea.class).postAs(StandInServer.SECOND_HANDLE, campaignId, "Kai waves from the door",
                WorkspaceDtos.AudienceKind.EVERYONE);

        screen.await("the other client's message is in the feed", () ->
                screen.rowWithText(R.id.live_feed, "Kai waves from the door") != null);
        // The row names the poster by display name, SECOND_NAME.
        assertTrue(ScreenHarness.allText(screen.rowWithText(R.id.live_feed, "Kai waves from the door"))
                .contains(StandInServer.SECOND_NAME));
    }

    @Test
    public void theTimelineListsASessionWithItsScenes() throws Exception {
        enter();

        // Slash commands typed into the live composer start a titled session and then two scenes.
        send("/session start The Heist");
        send("/scene Tavern");
        send("/scene Vault");
        screen.activity.navigateTo(MainActivity.PrimaryDestination.STORY);

        screen.await("the story lists the session", () ->
                screen.rowWithText(R.id.story_timeline, "The Heist") != null);
        String row = ScreenHarness.allText(screen.rowWithText(R.id.story_timeline, "The Heist"));
        // Starting Vault ends Tavern, giving "1. Tavern · ended" and "2. Vault · active" while the
        // session itself stays active.
        assertTrue(row, row.contains("1. Tavern · " + screen.activity.getString(R.string.story_scene_ended)));
        assertTrue(row, row.contains("2. Vault · " + screen.activity.getString(R.string.story_scene_active)));
        assertTrue(row, row.contains(screen.activity.getString(R.string.story_session_active)));
        assertFalse(screen.shown(R.id.story_timeline_empty));
    }

    @Test
    public void formulasEvaluateOverTheirValues() throws Exception {
        enter();

        screen.click(R.id.formula_calculator);
        AlertDialog calculator = screen.dialog();
        // With a=2, b=a*3+1 gives 2*3+1 = 7, so the results dialog should read "b = 7".
        field(calculator, MainActivity.TAG_FORMULA_VALUES).setText("a=2");
        field(calculator, MainActivity.TAG_FORMULA_EXPRESSIONS).setText("b=a*3+1");
        screen.confirmDialog();

        // Results open in a new dialog, so the wait holds until the latest dialog is a different
        // one and is showing.
        screen.await("the results show", () -> {
            android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return latest != calculator && latest != null && latest.isShowing();
        });
        AlertDialog results = screen.dialog();
        TextView message = results.findViewById(android.R.id.message);
        assertNotNull(message);
        assertEquals("b = 7", String.valueOf(message.getText()));
    }

    @Test
    public void aMalformedFormulaLineIsRefused() throws Exception {
        enter();

        screen.click(R.id.formula_calculator);
        AlertDialog calculator = screen.dialog();
        TextView formulas = field(calculator, MainActivity.TAG_FORMULA_EXPRESSIONS);
        // The line has no "=" between name and expression. The positive button is clicked directly
        // and the looper idled, so the test can observe that the dialog stays open.
        formulas.setText("b a*3+1");
        calculator.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(calculator.isShowing());
        assertEquals(screen.activity.getString(R.string.formula_input_invalid), String.valueOf(formulas.getError()));
        assertTrue(screen.server.requestLog().stream().noneMatch(line -> line.contains("/formulas/evaluate")));
    }

    @Test
    public void theCommandSheetFindsStoryAndOpensTheStorySection() throws Exception {
        enter();

        screen.click(R.id.shell_wordmark);
        AlertDialog sheet = screen.dialog();
        field(sheet, MainActivity.TAG_COMMAND_SEARCH).setText("story");
        ListView results = sheet.getWindow().getDecorView().findViewWithTag(MainActivity.TAG_COMMAND_RESULTS);
        int story = -1;
        // Scans every adapter item and keeps the last index labelled "Open Story"; story stays -1
        // if none matches.
        for (int index = 0; index < results.getAdapter().getCount(); index++) {
            if ("Open Story".equals(results.getAdapter().getItem(index))) {
                story = index;
            }
        }
        assertTrue("Open Story is offered", story >= 0);
        // A null view is passed and the index is used as both position and id.
        results.performItemClick(null, story, story);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(sheet.isShowing());
        assertTrue(screen.shown(R.id.story_section));
        // Choosing the item dismisses the sheet, shows the story section and hides the live focus
        // card.
        assertFalse(screen.shown(R.id.live_focus_card));
    }

    @Test
    public void aNotificationItemPostsANotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before sign-in so the notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // At this point the creator is the campaign's only member, so index 0 is that member.
        UUID memberId = screen.server.campaigns().members(campaignId).get(0).id();
        UUID eventId = UuidV7.next();
        screen.server.account().addNotification(StandInServer.DEFAULT_HANDLE, new WorkspaceDtos.NotificationItem(
                eventId, campaignId, memberId, WorkspaceDtos.NotificationKind.MENTION, UuidV7.next(),
                Instant.now(), null));

        screen.signIn();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        screen.await("a notification is posted", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        // A mention lands on the MENTIONS channel, and its content intent carries the campaign id
        // as a string extra.
        assertEquals(NativeNotifications.MENTIONS, posted.getChannelId());
        assertEquals(campaignId.toString(), shadowOf(posted.contentIntent).getSavedIntent()
                .getStringExtra(MainActivity.EXTRA_CAMPAIGN_ID));
        // After the native notification is posted, the in-app hint list is empty.
        assertTrue(screen.viewModel().notificationHints().getValue().isEmpty());
    }

    /**
     * Looks up a dialog view by tag in the window's decor view, fails with the tag in the message
     * if it is absent, and casts it to TextView.
     */
    private static TextView field(AlertDialog dialog, String tag) {
        View found = dialog.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull("dialog field " + tag, found);
        return (TextView) found;
    }
}
