/*
 * Robolectric tests that drive the campaign screens through a ScreenHarness and check the result
 * both in the views and in the StandInServer's campaign area. Each test gets a fresh harness in
 * start, which stop closes. Most tests seed state directly on the server, sign in, act on widgets,
 * then poll with await until the screen and the server agree, because answers arrive
 * asynchronously. The tests cover creation, form validation, editing, version conflicts,
 * archiving, membership by invitation, long lists, deletion requests with a browser hand-off,
 * accepting invitations, and the saved snapshot shown while the server is stopped.
 */
package com.minonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.minonor.protocol.ApiDtos;
import com.minonor.stubs.StandInServer;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Campaigns and campaign access, through the screen and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CampaignScreenTest {
    /**
     * Replaced in each test by start; the server, activity and view model are all reached through
     * it.
     */
    private ScreenHarness screen;

    @Before
    public void start() throws Exception {
        screen = ScreenHarness.start();
    }

    @After
    public void stop() throws Exception {
        // start may have failed before assigning the harness, so a null is skipped instead of
        // adding a NullPointerException on top of the first failure.
        if (screen != null) {
            screen.close();
        }
    }

    /**
     * Creates the campaign on the server directly, owned by StandInServer.DEFAULT_HANDLE, so a
     * test can begin from existing data without using the form; returns the new campaign's id.
     */
    private UUID ownCampaign(String name) {
        return screen.server.campaigns().createCampaignAs(StandInServer.DEFAULT_HANDLE, name);
    }

    @Test
    public void twoCampaignsCreatedThroughTheFormAreBothListed() throws Exception {
        screen.signIn();

        // Each name is awaited before the next is typed, so the second submission starts only
        // after the first is listed.
        for (String name : new String[]{"Ashes of Mino", "Salt Road"}) {
            screen.type(R.id.campaign_name, name);
            screen.type(R.id.campaign_description, "A test table");
            screen.click(R.id.create_campaign);
            screen.await(name + " is listed", () -> screen.rowWithText(R.id.campaign_list, name) != null);
        }

        // Counting both the rows and the server's campaigns shows that neither submission was sent
        // twice.
        assertEquals(2, screen.rows(R.id.campaign_list));
        assertEquals(2, screen.server.campaigns().campaignsOf(StandInServer.DEFAULT_HANDLE).size());
    }

    @Test
    public void badSystemDataIsRefusedOnTheForm() throws Exception {
        screen.signIn();

        screen.type(R.id.campaign_name, "Broken");
        // "{\"hp\": " is cut-off JSON, so the form must refuse it before any request goes out.
        screen.type(R.id.campaign_system_data, "{\"hp\": ");
        screen.click(R.id.create_campaign);

        assertEquals(screen.activity.getString(R.string.sheet_data_invalid),
                String.valueOf(screen.<android.widget.TextView>view(R.id.campaign_system_data).getError()));
        // Waiting for busy to clear means a request, had one been sent, would have finished before
        // the server is checked for no campaigns.
        screen.await("the view model is idle", () ->
                !Boolean.TRUE.equals(screen.viewModel().busy().getValue()));
        assertTrue(screen.server.campaigns().campaignsOf(StandInServer.DEFAULT_HANDLE).isEmpty());
    }

    @Test
    public void anOpenedCampaignIsEditedAndTheListShowsTheNewName() throws Exception {
        UUID id = ownCampaign("Old name");
        screen.signIn();
        screen.openCampaign("Old name");
        // Typing starts only once the save button shows, that is once the opened campaign grants
        // the owner editing.
        screen.await("the owner may save", () -> screen.shown(R.id.save_campaign));

        screen.type(R.id.workspace_campaign_name, "New name");
        screen.click(R.id.save_campaign);
        // Both copies must have the new name and the same version, which proves the screen took
        // over the server's answer, including its new version, rather than keeping only what was
        // typed.
        screen.await("the saved campaign is back", () -> {
            ApiDtos.CampaignDto shown = screen.viewModel().selectedCampaign().getValue();
            ApiDtos.CampaignDto saved = screen.server.campaigns().campaign(id).orElseThrow();
            return saved.name().equals("New name") && shown != null
                    && shown.name().equals("New name") && shown.version() == saved.version();
        });
        // Going back checks that the campaign list also picked up the rename, not just the open
        // workspace.
        screen.click(R.id.back_to_campaigns);

        screen.await("the list shows the new name",
                () -> screen.rowWithText(R.id.campaign_list, "New name") != null);
    }

    @Test
    public void aStaleSaveShowsTheConflictBanner() throws Exception {
        UUID id = ownCampaign("Shared table");
        screen.signIn();
        screen.openCampaign("Shared table");
        screen.await("the owner may save", () -> screen.shown(R.id.save_campaign));
        // The server copy changes after the screen loaded it, so the save that follows is based on
        // an old version.
        screen.server.campaigns().concurrentCampaignEdit(id, "Their name");

        screen.type(R.id.workspace_campaign_name, "My name");
        screen.click(R.id.save_campaign);

        screen.await("the conflict banner shows", () -> screen.shown(R.id.conflict_banner));
        // The form must show the server's "Their name", not the typed "My name", after the
        // conflict.
        screen.await("the form shows the server copy",
                () -> screen.text(R.id.workspace_campaign_name).equals("Their name"));
        screen.click(R.id.dismiss_conflict);
        screen.await("the banner is dismissed", () -> !screen.shown(R.id.conflict_banner));
    }

    @Test
    public void archivingAsksAndArchives() throws Exception {
        UUID id = ownCampaign("Old war");
        screen.signIn();
        screen.openCampaign("Old war");
        screen.await("the owner may archive", () -> screen.shown(R.id.archive_campaign));

        screen.click(R.id.archive_campaign);
        // Archiving asks first; without confirming the dialog nothing reaches the server.
        screen.confirmDialog();

        screen.await("the stand-in archived it", () -> screen.server.campaigns().campaign(id)
                .orElseThrow().status() == ApiDtos.CampaignStatusDto.ARCHIVED);
        // The deletion request button shows only after the server has archived the campaign.
        screen.await("deletion can be requested", () -> screen.shown(R.id.request_campaign_deletion));
    }

    @Test
    public void aMemberIsAddedByHandleGivenAnotherRoleAndRemoved() throws Exception {
        UUID id = ownCampaign("Guild hall");
        screen.signIn();
        screen.openCampaign("Guild hall");
        screen.await("the owner may add members", () -> screen.shown(R.id.add_member));

        screen.type(R.id.add_member_handle, StandInServer.SECOND_HANDLE);
        Spinner role = screen.view(R.id.add_member_role);
        // Spinner position 1 is the player role, which the initialRoleKey check below expects as
        // "player".
        role.setSelection(1); // player
        screen.click(R.id.add_member);
        // A signed-in owner invites; the member joins once they accept on their side.
        screen.await("the stand-in has the invitation", () ->
                screen.server.campaigns().latestPendingInvitationFor(StandInServer.SECOND_HANDLE).isPresent());
        // Adding by handle creates a pending invitation, not a member, so its id is read back from
        // the server.
        UUID invitation = screen.server.campaigns()
                .latestPendingInvitationFor(StandInServer.SECOND_HANDLE).orElseThrow();
        assertEquals("player", screen.server.campaigns().invitations(id).get(0).initialRoleKey());
        // The invitee accepts on the server side; the screen does not take part in that step.
        screen.server.campaigns().decideInvitationAs(StandInServer.SECOND_HANDLE, invitation, true);
        // The acceptance happened only on the server, so the workspace is refreshed to load the
        // new member list.
        screen.click(R.id.refresh_workspace);
        screen.await("the member is listed", () ->
                screen.rowWithText(R.id.member_list, StandInServer.SECOND_NAME) != null);

        // rowWithText returns the row's view, whose own spinner and buttons act on that member;
        // position 2 is scribe.
        View row = screen.rowWithText(R.id.member_list, StandInServer.SECOND_NAME);
        ((Spinner) row.findViewById(R.id.member_role)).setSelection(2); // scribe
        row.findViewById(R.id.update_role).performClick();
        screen.await("the stand-in has the new role", () -> screen.server.campaigns().members(id).stream()
                .anyMatch(member -> member.role() == ApiDtos.MemberRoleDto.SCRIBE));

        // The row is looked up again instead of reusing the earlier view, because the list may
        // have rebuilt its rows after the role change.
        screen.rowWithText(R.id.member_list, StandInServer.SECOND_NAME)
                .findViewById(R.id.remove_member).performClick();
        screen.confirmDialog();
        // One member left means only the owner remains.
        screen.await("the stand-in removed the member",
                () -> screen.server.campaigns().members(id).size() == 1);
        screen.await("the list drops the member", () ->
                screen.rowWithText(R.id.member_list, StandInServer.SECOND_NAME) == null);
    }

    /** The lists sit in scrolling panels: each lays out all its rows, at the host's real text sizes. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longListsLayOutEveryRowAndTheLastMemberCanBeChanged() throws Exception {
        // Creates "Table 01" to "Table 09"; "Table 10" follows separately so its id can be kept.
        for (int index = 1; index <= 9; index++) {
            ownCampaign("Table 0" + index);
        }
        UUID id = ownCampaign("Table 10");
        UUID lastMember = null;
        // Four extra users join as players; lastMember ends with the id of member.4, whose row is
        // changed at the end.
        for (int index = 1; index <= 4; index++) {
            screen.server.state().addUser("member." + index, "Member " + index, false);
            lastMember = screen.server.campaigns().addMemberDirectly(id, "member." + index, ApiDtos.MemberRoleDto.PLAYER);
        }
        for (int index = 1; index <= 6; index++) {
            screen.server.characters().createCharacter(id, "Hero " + index, "");
        }
        screen.signIn();
        // Every one of the ten rows must be laid out, not only the first few that fit on screen.
        for (int index = 1; index <= 10; index++) {
            String name = index < 10 ? "Table 0" + index : "Table 10";
            screen.await(name + " is laid out", () -> screen.rowWithText(R.id.campaign_list, name) != null);
        }

        screen.openCampaign("Table 10");
        // The member list has five rows, Members 1 to 4 plus the owner; indexes 5 and 6 both check
        // the owner while Hero 5 and Hero 6 are checked.
        for (int index = 1; index <= 6; index++) {
            String member = index <= 4 ? "Member " + index : StandInServer.DEFAULT_NAME;
            String hero = "Hero " + index;
            screen.await(member + " and " + hero + " are laid out", () -> screen.rowWithText(R.id.member_list, member) != null
                    && screen.rowWithText(R.id.character_list, hero) != null);
        }
        View row = screen.rowWithText(R.id.member_list, "Member 4");
        ((Spinner) row.findViewById(R.id.member_role)).setSelection(2); // scribe
        row.findViewById(R.id.update_role).performClick();
        // lastMember is reassigned in the loop above, so the lambda needs this effectively final
        // copy.
        UUID changed = lastMember;
        screen.await("the stand-in has the new role", () -> screen.server.campaigns().members(id).stream()
                .anyMatch(member -> member.id().equals(changed) && member.role() == ApiDtos.MemberRoleDto.SCRIBE));
    }

    @Test
    public void deletionIsRequestedAndCancelled() throws Exception {
        UUID id = ownCampaign("Last stand");
        screen.signIn();
        screen.openCampaign("Last stand");
        screen.await("the owner may archive", () -> screen.shown(R.id.archive_campaign));
        screen.click(R.id.archive_campaign);
        screen.confirmDialog();
        screen.await("deletion can be requested", () -> screen.shown(R.id.request_campaign_deletion));

        // Deletion needs recent MFA: a browser hand-off each time.
        screen.click(R.id.request_campaign_deletion);
        // Requesting deletion needs a browser hand-off; browser(null) completes it and lets the
        // request reach the server.
        screen.browser(null);
        screen.await("the stand-in has the request",
                () -> screen.server.campaigns().activeDeletion(id).isPresent());
        screen.await("the pending request's actions show",
                () -> screen.shown(R.id.campaign_deletion_actions));

        screen.click(R.id.campaign_deletion_actions);
        // Position 1 in the actions dialog is cancelling the deletion.
        screen.chooseInDialog(1); // cancel deletion
        screen.confirmDialog();
        // Cancelling also needs a browser hand-off, a second one.
        screen.browser(null);

        screen.await("the stand-in cancelled the request",
                () -> screen.server.campaigns().activeDeletion(id).isEmpty());
        screen.await("deletion can be requested again", () -> screen.shown(R.id.request_campaign_deletion));
    }

    @Test
    public void aCampaignInvitationIsAccepted() throws Exception {
        // Another user owns this campaign and invites the default user as a player, so the
        // signed-in user sees an invitation rather than a campaign.
        UUID theirs = screen.server.campaigns().createCampaignAs(StandInServer.SECOND_HANDLE, "Kai's table");
        screen.server.campaigns().inviteAs(StandInServer.SECOND_HANDLE, theirs,
                StandInServer.DEFAULT_HANDLE, "player");
        screen.signIn();

        screen.await("the invitation is listed", () ->
                ScreenHarness.allText(screen.view(R.id.campaign_invitation_list)).contains("Kai's table"));
        // The accept button is found by its text inside the invitation list, not by id.
        View accept = ScreenHarness.findText(screen.view(R.id.campaign_invitation_list),
                screen.activity.getString(R.string.accept));
        accept.performClick();

        screen.await("the campaign is listed", () -> screen.rowWithText(R.id.campaign_list, "Kai's table") != null);
        screen.await("no invitation is left", () -> screen.shown(R.id.invitation_empty));
        // The server must list the default user among the members after acceptance.
        assertTrue(screen.server.campaigns().members(theirs).stream()
                .anyMatch(member -> member.displayName().equals(StandInServer.DEFAULT_NAME)));
    }

    @Test
    public void withTheServerStoppedReopeningShowsTheSavedSnapshot() throws Exception {
        ownCampaign("Far island");
        screen.signIn();
        screen.openCampaign("Far island");
        screen.click(R.id.back_to_campaigns);
        screen.await("the campaigns panel shows", () -> screen.shown(R.id.campaigns_panel));

        // The campaign was opened once while the server ran; stopping the server now leaves only
        // the copy saved then.
        screen.server.stop();
        screen.rowWithText(R.id.campaign_list, "Far island").performClick();

        // The workspace error line must carry the disconnected hint, which marks the shown data as
        // the saved copy.
        screen.await("the workspace says it is the saved copy", () -> screen.shown(R.id.workspace_error)
                && screen.text(R.id.workspace_error).contains(
                        screen.activity.getString(R.string.connection_hint_disconnected)));
        assertTrue(Boolean.TRUE.equals(screen.viewModel().offlineSnapshotActive().getValue()));
        assertEquals("Far island", screen.text(R.id.workspace_name));
        // The snapshot restores the member list too: one member, the owner.
        assertEquals(1, screen.viewModel().members().getValue().size());
    }
}
