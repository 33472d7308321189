/*
 * Robolectric tests for the character editor inside a campaign, checked against the
 * StandInServer's character area. start creates the campaign "Heroes" owned by the default user
 * and adds the second user as a player, so the assignee spinner has someone to pick. Each test
 * seeds characters on the server or types them in, opens the campaign, then polls until the screen
 * and the server show the expected result, covering creation with assignment, editing, version
 * conflicts, deletion and an empty name.
 */
package com.minonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.minonor.protocol.ApiDtos;
import com.minonor.stubs.StandInServer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Characters, through the screen and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CharacterScreenTest {
    private ScreenHarness screen;
    /**
     * Id of the "Heroes" campaign created in start; saved() reads characters by it.
     */
    private UUID campaignId;

    @Before
    public void start() throws Exception {
        screen = ScreenHarness.start();
        campaignId = screen.server.campaigns().createCampaignAs(StandInServer.DEFAULT_HANDLE, "Heroes");
        screen.server.campaigns().addMemberDirectly(campaignId, StandInServer.SECOND_HANDLE,
                ApiDtos.MemberRoleDto.PLAYER);
    }

    @After
    public void stop() throws Exception {
        if (screen != null) {
            screen.close();
        }
    }

    private void openCampaign() throws Exception {
        screen.signIn();
        screen.openCampaign("Heroes");
    }

    /**
     * Waits for the row, opens it through its edit button, and checks that the editor loaded that
     * character's name.
     */
    private void openCharacter(String name) {
        screen.await(name + " is listed", () -> screen.rowWithText(R.id.character_list, name) != null);
        screen.rowWithText(R.id.character_list, name).findViewById(R.id.edit_character).performClick();
        assertEquals(name, screen.text(R.id.character_name));
    }

    /**
     * The server's current characters in the test campaign, read fresh on each call so awaits see
     * new writes.
     */
    private List<ApiDtos.CharacterDto> saved() {
        return screen.server.characters().characters(campaignId);
    }

    @Test
    public void twoCharactersAreCreatedOneAssignedAndBothListed() throws Exception {
        openCampaign();

        screen.type(R.id.character_name, "Aria");
        screen.type(R.id.character_notes, "Scout");
        Spinner assignee = screen.view(R.id.character_assignee);
        // The spinner position of the second user is searched by display name, so the test does
        // not rely on the spinner's order.
        int kai = -1;
        for (int position = 0; position < assignee.getCount(); position++) {
            if (StandInServer.SECOND_NAME.equals(assignee.getItemAtPosition(position))) kai = position;
        }
        assignee.setSelection(kai);
        screen.click(R.id.save_character);
        screen.await("Aria is saved", () -> saved().size() == 1);
        // Bram is saved without choosing an assignee; the checks below expect Bram's
        // assignedMemberId to be null.
        screen.type(R.id.character_name, "Bram");
        screen.click(R.id.save_character);
        screen.await("Bram is saved", () -> saved().size() == 2);

        // Aria's row must also show the assignee's name, so the list reflects the assignment and
        // not only the name.
        screen.await("both are listed with their assignee", () ->
                screen.rowWithText(R.id.character_list, "Aria") != null
                        && ScreenHarness.allText(screen.rowWithText(R.id.character_list, "Aria"))
                        .contains(StandInServer.SECOND_NAME)
                        && screen.rowWithText(R.id.character_list, "Bram") != null);
        // The member id of the second user is read from the server, because assignedMemberId holds
        // a member id, not a user handle.
        UUID kaiMember = screen.server.campaigns().members(campaignId).stream()
                .filter(member -> member.displayName().equals(StandInServer.SECOND_NAME))
                .findFirst().orElseThrow().id();
        assertEquals(kaiMember, saved().stream().filter(c -> c.name().equals("Aria"))
                .findFirst().orElseThrow().assignedMemberId());
        assertNull(saved().stream().filter(c -> c.name().equals("Bram"))
                .findFirst().orElseThrow().assignedMemberId());
    }

    @Test
    public void notesAndSheetDataAreEdited() throws Exception {
        UUID id = screen.server.characters().createCharacter(campaignId, "Aria", "");
        openCampaign();
        openCharacter("Aria");

        screen.type(R.id.character_notes, "Carries the map");
        // The JSON typed here must reach the server as the map {"hp": 12}.
        screen.type(R.id.character_system_data, "{\"hp\": 12}");
        screen.click(R.id.save_character);

        screen.await("the stand-in has the edit", () -> saved().stream().anyMatch(character ->
                character.id().equals(id) && character.notes().equals("Carries the map")
                        && Map.of("hp", 12).equals(character.systemData())));
    }

    @Test
    public void aStaleEditReloadsAndShowsTheConflict() throws Exception {
        UUID id = screen.server.characters().createCharacter(campaignId, "Aria", "first");
        openCampaign();
        openCharacter("Aria");
        // The server copy changes after the editor loaded it, so the following save is based on an
        // old version.
        screen.server.characters().concurrentCharacterEdit(id, "their notes");

        screen.type(R.id.character_notes, "my notes");
        screen.click(R.id.save_character);

        screen.await("the conflict banner shows", () -> screen.shown(R.id.conflict_banner));
        screen.await("the editor shows the server copy",
                () -> screen.text(R.id.character_notes).equals("their notes"));
        // The stale save did not overwrite the server: its notes are still "their notes".
        assertEquals("their notes", saved().get(0).notes());
    }

    @Test
    public void aCharacterIsDeleted() throws Exception {
        screen.server.characters().createCharacter(campaignId, "Aria", "");
        screen.server.characters().createCharacter(campaignId, "Bram", "");
        openCampaign();
        openCharacter("Bram");

        screen.click(R.id.delete_character);
        screen.confirmDialog();

        // Deleting Bram leaves only Aria, so one character remains.
        screen.await("the stand-in deleted it", () -> saved().size() == 1);
        screen.await("the list drops it", () -> screen.rowWithText(R.id.character_list, "Bram") == null);
        // After the deletion the editor falls back to its new-character state.
        assertEquals(screen.activity.getString(R.string.character_editor_new),
                screen.text(R.id.character_editor_state));
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        openCampaign();

        // A name of only spaces counts as empty and must be refused on the field.
        screen.type(R.id.character_name, "  ");
        screen.click(R.id.save_character);

        assertEquals(screen.activity.getString(R.string.required_field),
                String.valueOf(screen.<TextView>view(R.id.character_name).getError()));
        // Waiting for idle ensures that a request, had one been sent, has finished before checking
        // that nothing was saved.
        screen.await("the view model is idle", () ->
                !Boolean.TRUE.equals(screen.viewModel().busy().getValue()));
        assertTrue(saved().isEmpty());
    }
}
