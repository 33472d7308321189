package com.minonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minonor.app.data.AndroidAudioCuePlayer;
import com.minonor.app.data.CampaignRealtimeClient;
import com.minonor.app.ui.TacticalMapView;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.WorkspaceDtos;
import com.minonor.stubs.InventoryArea;
import com.minonor.stubs.StandInServer;
import com.minonor.stubs.WorldArea;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Resources, tactical map, media upload, audio cues and inventory, through the screen. */
@RunWith(RobolectricTestRunner.class)
public class WorldAndStudioTest {
    /**
     * Shared by setup, which creates and opens the campaign, and by nothing else; every resource
     * lands in it.
     */
    private static final String CAMPAIGN = "World table";
    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private ScreenHarness screen;
    private UUID campaignId;

    @Before
    public void start() throws Exception {
        screen = ScreenHarness.start();
        // Created before sign-in, so the campaigns panel lists it on first load.
        campaignId = screen.server.campaigns().createCampaignAs(StandInServer.DEFAULT_HANDLE, CAMPAIGN);
        screen.signIn();
        screen.openCampaign(CAMPAIGN);
        screen.await("the realtime channel is connected", () ->
                screen.viewModel().connectionState().getValue() == CampaignRealtimeClient.ConnectionState.CONNECTED);
        // Every test starts on the world destination; the inventory test moves on to campaign
        // access itself.
        screen.activity.navigateTo(MainActivity.PrimaryDestination.WORLD);
    }

    @After
    public void stop() throws Exception {
        screen.close();
    }

    private WorldArea world() {
        return screen.server.area(WorldArea.class);
    }

    /**
     * First resource with exactly this title, or empty; tests reuse titles only in separate runs.
     */
    private Optional<WorkspaceDtos.WorkspaceResource> stored(String title) {
        return world().resources(campaignId).stream().filter(resource -> resource.title().equals(title)).findFirst();
    }

    /** Creates a resource through the new-resource dialog and waits for its row. */
    private WorkspaceDtos.WorkspaceResource create(WorkspaceDtos.ResourceKind kind, String title) {
        screen.click(R.id.new_workspace_resource);
        AlertDialog dialog = screen.dialog();
        // Matches each spinner entry against the label derived from the kind; the loop does not
        // stop at a hit, so the last matching position wins.
        Spinner kinds = find(dialog, MainActivity.TAG_RESOURCE_KIND);
        for (int index = 0; index < kinds.getCount(); index++) {
            if (kinds.getItemAtPosition(index).equals(label(kind))) {
                kinds.setSelection(index);
            }
        }
        this.<TextView>find(dialog, MainActivity.TAG_RESOURCE_TITLE).setText(title);
        screen.confirmDialog();
        screen.await(title + " is listed", () -> screen.rowWithText(R.id.world_resource_list, title) != null);
        return stored(title).orElseThrow();
    }

    private static String label(WorkspaceDtos.ResourceKind kind) {
        // For example, CHARACTER_SHEET becomes "character sheet", then "Character sheet";
        // AUDIO_CUE becomes "Audio cue". This relies on the spinner showing exactly these labels.
        String words = kind.name().replace('_', ' ').toLowerCase();
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    @Test
    public void aNoteAndAMapAreCreatedAndBothListed() throws Exception {
        create(WorkspaceDtos.ResourceKind.NOTE, "Harbor rumours");
        create(WorkspaceDtos.ResourceKind.MAP, "Harbor map");

        assertEquals(WorkspaceDtos.ResourceKind.NOTE, stored("Harbor rumours").orElseThrow().kind());
        WorkspaceDtos.WorkspaceResource map = stored("Harbor map").orElseThrow();
        assertEquals(WorkspaceDtos.ResourceKind.MAP, map.kind());
        assertEquals(5, ((List<?>) map.body().get("layers")).size());
        // Only map rows must offer the open-map action as visible.
        assertTrue(screen.rowWithText(R.id.world_resource_list, "Harbor map")
                .findViewById(R.id.open_tactical_map).getVisibility() == View.VISIBLE);
    }

    /** The view model edits the bodies of sheets and templates; a character sheet's is edited here. */
    @Test
    public void aSheetBodyIsEditedThroughTheJsonEditor() throws Exception {
        WorkspaceDtos.WorkspaceResource sheet = create(WorkspaceDtos.ResourceKind.CHARACTER_SHEET, "Ada");

        screen.rowWithText(R.id.world_resource_list, "Ada").findViewById(R.id.edit_character_sheet).performClick();
        AlertDialog editor = screen.dialog();
        // The editor takes the body as JSON text; this body sets one currency.
        this.<TextView>find(editor, MainActivity.TAG_RESOURCE_BODY).setText("{\"currencies\": {\"gold\": 12}}");
        screen.confirmDialog();

        screen.await("the stand-in holds the new body", () ->
                stored("Ada").orElseThrow().version() == sheet.version() + 1);
        // The JSON number 12 reads back as an Integer, so it compares equal to Map.of("gold", 12).
        assertEquals(Map.of("gold", 12), stored("Ada").orElseThrow().body().get("currencies"));
        screen.await("the row shows the purse", () ->
                ScreenHarness.allText(screen.rowWithText(R.id.world_resource_list, "Ada")).contains("gold 12"));
    }

    @Test
    public void staleSavesOfASheetAndAMapShowTheirOwnConflictMessages() throws Exception {
        WorkspaceDtos.WorkspaceResource sheet = create(WorkspaceDtos.ResourceKind.CHARACTER_SHEET, "Ada");
        screen.rowWithText(R.id.world_resource_list, "Ada").findViewById(R.id.edit_character_sheet).performClick();
        AlertDialog editor = screen.dialog();
        world().concurrentTitleEdit(sheet.id(), "Ada");
        this.<TextView>find(editor, MainActivity.TAG_RESOURCE_BODY).setText("{\"currencies\": {\"gold\": 12}}");
        screen.confirmDialog();
        screen.await("the banner names the sheet", () -> screen.shown(R.id.conflict_banner)
                && screen.text(R.id.conflict_message_text).startsWith("Another client saved Ada first."));

        // Clears the first banner, so the second wait can only pass on the map's own message.
        screen.click(R.id.dismiss_conflict);
        WorkspaceDtos.WorkspaceResource map = create(WorkspaceDtos.ResourceKind.MAP, "Vault");
        DialogAndMap opened = openMap("Vault");
        // With the token tool, a tap places a token, giving the map an unsaved change.
        opened.tool(R.id.tool_token);
        opened.tap(100, 100);
        world().concurrentTitleEdit(map.id(), "Vault");
        opened.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.await("the banner has the map's message", () -> screen.shown(R.id.conflict_banner)
                && screen.text(R.id.conflict_message_text).startsWith("Another client saved this map first."));
    }

    @Test
    public void tokensAndAnAnnotationPlacedOnTheMapAreSavedAndReopened() throws Exception {
        create(WorkspaceDtos.ResourceKind.MAP, "Vault");

        DialogAndMap first = openMap("Vault");
        first.tool(R.id.tool_token);
        // Two token taps and one four-point annotation stroke give three objects.
        first.tap(100, 100);
        first.tap(300, 200);
        first.tool(R.id.tool_annotation);
        first.stroke(new float[][]{{400, 100}, {440, 140}, {480, 180}, {520, 230}});
        assertEquals(3, first.map.objects().size());
        // Saving the dialog sends the objects; idling the looper runs the work the click posts.
        first.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        screen.await("the stand-in holds the map's objects", () ->
                ((List<?>) stored("Vault").orElseThrow().body().get("objects")).size() == 3);
        // The row summarises the saved map by its object count.
        screen.await("the row shows the saved map", () ->
                ScreenHarness.allText(screen.rowWithText(R.id.world_resource_list, "Vault")).contains("3 objects"));

        DialogAndMap reopened = openMap("Vault");
        List<WorkspaceDtos.MapObjectKind> kinds = new ArrayList<>();
        reopened.map.objects().forEach(object -> kinds.add(object.kind()));
        assertEquals(2, kinds.stream().filter(kind -> kind == WorkspaceDtos.MapObjectKind.TOKEN).count());
        assertEquals(1, kinds.stream().filter(kind -> kind == WorkspaceDtos.MapObjectKind.ANNOTATION).count());
        // After the reopen, the initiative holds two entries, as many as the tokens placed.
        assertEquals(2, reopened.map.map().initiative().size());
    }

    /** Native graphics, as the host draws: the map made from the image shows it as its background. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUploadedImageAndWavBecomeResources() throws Exception {
        pick(file("harbor.png", PNG));
        // For an image, entry 0 and then entry 0 again must make a map, as the wait checks; a WAV
        // needs a single pick, entry 1 for a cue.
        screen.chooseInDialog(0);
        screen.chooseInDialog(0);
        screen.await("the image is a map", () -> stored("harbor.png").isPresent());
        pick(file("bell.wav", wav(8000, 400)));
        screen.chooseInDialog(1);
        screen.await("the audio is a cue", () -> stored("bell.wav").isPresent());

        WorkspaceDtos.WorkspaceResource map = stored("harbor.png").orElseThrow();
        WorkspaceDtos.WorkspaceResource cue = stored("bell.wav").orElseThrow();
        assertEquals(WorkspaceDtos.ResourceKind.MAP, map.kind());
        assertEquals(WorkspaceDtos.ResourceKind.AUDIO_CUE, cue.kind());
        // The cue's audience kind is DM_TEAM.
        assertEquals(WorkspaceDtos.AudienceKind.DM_TEAM, cue.audience().kind());
        // The map body links its image through uploadId, a UUID string that selects the stored
        // upload bytes.
        UUID imageUpload = UUID.fromString((String) map.body().get("uploadId"));
        assertTrue(java.util.Arrays.equals(PNG, world().uploadContent(imageUpload)));
        assertEquals(WorkspaceDtos.UploadStatus.READY, world().upload(imageUpload).status());
        screen.await("both are listed", () -> screen.rowWithText(R.id.world_resource_list, "bell.wav") != null
                && screen.rowWithText(R.id.world_resource_list, "harbor.png") != null);
        DialogAndMap harbor = openMap("harbor.png");
        // The status text reports the background as loaded only once the image is fetched.
        screen.await("the map background loads", () -> harbor.dialog.<TextView>findViewById(R.id.map_status).getText()
                .toString().equals(screen.activity.getString(R.string.map_background_ready)));

        // Nothing is written under this name, so picking it must end in the unavailable toast, not
        // an upload.
        pick(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.png"));
        assertEquals(screen.activity.getString(R.string.upload_file_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAudioCuePlaysThenPausesForTheStateAndThePlayer() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 60,000 ms duration; the create listener keeps each new
        // player's shadow for the checks below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // 4000 ms at 8000 Hz gives 32,000 samples, 64,000 data bytes.
        pick(file("theme.wav", wav(8000, 4000)));
        // For a WAV, entry 0 of the upload choices lists it as a playable cue.
        screen.chooseInDialog(0);
        screen.await("the cue is listed", () -> screen.rowWithText(R.id.world_resource_list, "theme.wav") != null);

        screen.rowWithText(R.id.world_resource_list, "theme.wav").findViewById(R.id.play_audio_cue).performClick();
        screen.await("the shared state plays", () -> playback("theme.wav")
                .map(state -> state.action() == WorkspaceDtos.PlaybackAction.PLAY).orElse(false));
        screen.await("the local player plays", () -> !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);

        screen.rowWithText(R.id.world_resource_list, "theme.wav").findViewById(R.id.pause_audio_cue).performClick();
        screen.await("the shared state pauses", () -> playback("theme.wav")
                .map(state -> state.action() == WorkspaceDtos.PlaybackAction.PAUSE).orElse(false));
        screen.await("the local player pauses", () -> players.get(0).getState() == ShadowMediaPlayer.State.PAUSED);
        WorkspaceDtos.AudioPlaybackState paused = playback("theme.wav").orElseThrow();
        // For a paused state, the synchronized position ignores the clock and equals the stored
        // position, and the local player must sit at that same position.
        assertEquals(paused.positionMs(), AndroidAudioCuePlayer.synchronizedPosition(paused, Instant.now()));
        assertEquals(paused.positionMs(), players.get(0).getCurrentPositionRaw());
    }

    @Test
    public void aPurchaseIsApprovedAndAnotherRequestRejectedWithAReason() throws Exception {
        // An item, a shop and a sheet must exist before the inventory dialog can offer them.
        create(WorkspaceDtos.ResourceKind.ITEM, "Rope");
        create(WorkspaceDtos.ResourceKind.SHOP, "General store");
        WorkspaceDtos.WorkspaceResource sheet = create(WorkspaceDtos.ResourceKind.CHARACTER_SHEET, "Ada");
        screen.activity.navigateTo(MainActivity.PrimaryDestination.CAMPAIGN_ACCESS);

        request(WorkspaceDtos.InventoryAction.PURCHASE, 2, "gold");
        decide("Rope", true, "Paid in full");
        // The purchase is the first transaction, so index 0 is it while it is the only one.
        screen.await("the purchase is applied", () -> transaction(0).status() == WorkspaceDtos.InventoryStatus.APPLIED);
        WorkspaceDtos.CharacterSheetBody body = new ProtocolCodec().mapper().convertValue(
                stored("Ada").orElseThrow().body(), WorkspaceDtos.CharacterSheetBody.class);
        // The approved purchase puts two of the item into the sheet's first inventory entry.
        assertEquals(2, body.inventory().get(0).quantity());
        // appliedVersions maps each changed resource's id string to the version the change
        // produced, here one past the sheet's created version.
        assertEquals(sheet.version() + 1, (long) transaction(0).appliedVersions().get(sheet.id().toString()));

        request(WorkspaceDtos.InventoryAction.AWARD, 1, "");
        decide("Award", false, "Out of stock");
        // transaction(0) now reads REJECTED while the purchase stays APPLIED, so index 0 holds the
        // newest request.
        screen.await("the award is rejected", () -> transaction(0).status() == WorkspaceDtos.InventoryStatus.REJECTED);
        assertEquals("Out of stock", transaction(0).decisionReason());
        screen.await("the row shows the reason", () ->
                ScreenHarness.allText(screen.view(R.id.inventory_transaction_list)).contains("Out of stock"));
    }

    // ---------------------------------------------------------------- helpers

    private WorkspaceDtos.InventoryTransaction transaction(int index) {
        return screen.server.area(InventoryArea.class).transactions(campaignId).get(index);
    }

    private void request(WorkspaceDtos.InventoryAction action, long quantity, String currency) {
        int before = screen.server.area(InventoryArea.class).transactions(campaignId).size();
        screen.click(R.id.new_inventory_transaction);
        AlertDialog dialog = screen.dialog();
        // Sets the action spinner by enum ordinal, which assumes the spinner lists the actions in
        // declaration order.
        this.<Spinner>find(dialog, MainActivity.TAG_INVENTORY_ACTION).setSelection(action.ordinal());
        Spinner shop = find(dialog, MainActivity.TAG_INVENTORY_SHOP);
        // Position 1 selects the created shop for a purchase; position 0 goes with any other
        // action.
        shop.setSelection(action == WorkspaceDtos.InventoryAction.PURCHASE ? 1 : 0);
        this.<TextView>find(dialog, MainActivity.TAG_INVENTORY_QUANTITY).setText(String.valueOf(quantity));
        this.<TextView>find(dialog, MainActivity.TAG_INVENTORY_CURRENCY).setText(currency);
        screen.confirmDialog();
        screen.await("the request is pending", () ->
                screen.server.area(InventoryArea.class).transactions(campaignId).size() == before + 1
                        && screen.viewModel().inventoryTransactions().getValue().size() == before + 1);
    }

    private void decide(String rowText, boolean approve, String reason) {
        // The approve and reject buttons show only on a pending row, so the row must exist and
        // offer them before the click.
        screen.await("the pending row offers a decision", () -> {
            View row = screen.rowWithText(R.id.inventory_transaction_list, rowText);
            return row != null && row.findViewById(R.id.inventory_decision_actions).getVisibility() == View.VISIBLE;
        });
        screen.rowWithText(R.id.inventory_transaction_list, rowText)
                .findViewById(approve ? R.id.inventory_approve : R.id.inventory_reject).performClick();
        AlertDialog dialog = screen.dialog();
        this.<TextView>find(dialog, MainActivity.TAG_INVENTORY_REASON).setText(reason);
        // Both approving and rejecting ask for a reason in a follow-up dialog.
        screen.confirmDialog();
    }

    private Optional<WorkspaceDtos.AudioPlaybackState> playback(String title) {
        // Reads the shared playback state out of the cue's body; empty when no resource has this
        // title.
        return stored(title).map(resource -> new ProtocolCodec().mapper()
                .convertValue(resource.body(), WorkspaceDtos.AudioCueBody.class).playback());
    }

    /** Taps upload, and the system picker answers with the file. */
    private void pick(File file) {
        screen.click(R.id.upload_workspace_media);
        Intent[] picker = new Intent[1];
        screen.await("the document picker opens", () -> {
            // Each poll consumes the next started-for-result intent, so a found intent is kept.
            var next = shadowOf(screen.activity).getNextStartedActivityForResult();
            if (next != null) {
                picker[0] = next.intent;
            }
            return picker[0] != null;
        });
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker[0].getAction());
        // Answers with a file URI, which the app reads from the cache directory.
        shadowOf(screen.activity).receiveResult(picker[0], Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File file(String name, byte[] bytes) throws Exception {
        // Written under the app's cache directory, replacing any earlier file of the same name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A mono 16-bit PCM WAV of the given length, a quiet rising tone. */
    private static byte[] wav(int sampleRate, int milliseconds) {
        // For example, 8000 Hz and 400 ms give 3,200 samples, 6,400 data bytes and a 6,444-byte
        // file with the 44-byte header.
        int samples = sampleRate * milliseconds / 1000;
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine scaled to 3000, well inside the 16-bit range.
            data.putShort((short) (Math.sin(2 * Math.PI * 440 * i / sampleRate) * 3000));
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF header: a chunk size of 36 plus the data size, a 16-byte fmt chunk, format
        // 1 (PCM), one channel, byte rate of the sample rate times 2, block align 2, 16 bits, then
        // the data chunk size.
        header.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(data.array());
        return out.toByteArray();
    }

    /** Opens a map's dialog from its row and lays its canvas out at 800x450. */
    private DialogAndMap openMap(String title) {
        // Remembers the dialog on top now, so the wait below needs a new one, not an earlier map
        // dialog still showing.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.rowWithText(R.id.world_resource_list, title).findViewById(R.id.open_tactical_map).performClick();
        screen.await("the map dialog shows", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TacticalMapView map = dialog.findViewById(R.id.tactical_map_view);
        assertNotNull(map);
        // Without measure and layout the canvas has no size, and the touch coordinates used by the
        // tests would fall outside it.
        map.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 800, 450);
        return new DialogAndMap(dialog, map);
    }

    private record DialogAndMap(AlertDialog dialog, TacticalMapView map) {
        void tool(int id) {
            assertTrue(dialog.findViewById(id).performClick());
        }

        void tap(float x, float y) {
            // A single point: the stroke sends only DOWN and UP at the same spot, with no MOVE.
            stroke(new float[][]{{x, y}});
        }

        /**
         * Replays points as one gesture: DOWN at the first point, MOVE events 10 ms apart for the
         * inner points, UP at the last at down + 100 ms. Four points give one DOWN, two MOVEs and
         * one UP.
         */
        void stroke(float[][] points) {
            long down = SystemClock.uptimeMillis();
            map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
            for (int i = 1; i < points.length - 1; i++) {
                map.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10L, MotionEvent.ACTION_MOVE,
                        points[i][0], points[i][1], 0));
            }
            float[] last = points[points.length - 1];
            map.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, last[0], last[1], 0));
        }
    }

    /**
     * Unchecked cast to the caller's type; a wrong type parameter fails with ClassCastException
     * where the result is used, and a missing tag fails the assertion.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T find(Dialog dialog, String tag) {
        View found = dialog.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull("dialog field " + tag, found);
        return (T) found;
    }
}
