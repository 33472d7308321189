/*
 * Robolectric tests for the community library, appearance settings, account export and deletion,
 * and background notifications. Besides driving the screen through ScreenHarness, the tests play
 * other users by calling the StandInServer's HTTP API directly through call, and read the server's
 * areas to check results. Dialogs are found through Robolectric's ShadowDialog and the fields
 * inside them by view tags defined on MainActivity. Steps that need recent MFA are finished with a
 * browser hand-off, and stop resets the process-wide night mode so an appearance test does not
 * change later ones.
 */
package com.minonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.app.ui.AndroidAppearanceManager;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.LifecycleDtos;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.WorkspaceDtos;
import com.minonor.stubs.AccountLifecycleArea;
import com.minonor.stubs.CommunityArea;
import com.minonor.stubs.PushArea;
import com.minonor.stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.unifiedpush.android.connector.data.PublicKeySet;
import org.unifiedpush.android.connector.data.PushEndpoint;
import org.unifiedpush.android.connector.data.PushMessage;

/** Community library, appearance, account export and deletion, background notifications. */
@RunWith(RobolectricTestRunner.class)
public class CommunityAccountTest {
    private static final String ME = StandInServer.DEFAULT_HANDLE;
    private static final String ADMIN = StandInServer.ADMIN_HANDLE;
    private static final String HANDOUT = "Tavern handout";

    /**
     * The protocol's own mapper, so request bodies and parsed answers use the same JSON encoding
     * as the app.
     */
    private final ObjectMapper mapper = new ProtocolCodec().mapper();
    /**
     * Replaced in each test by start.
     */
    private ScreenHarness screen;
    /**
     * The community area of this test's server, used to check entries and reports.
     */
    private CommunityArea community;

    @Before
    public void start() throws Exception {
        screen = ScreenHarness.start();
        community = screen.server.area(CommunityArea.class);
    }

    @After
    public void stop() throws Exception {
        screen.close();
        // The night mode is process-wide (AppCompat keeps it statically): later tests start from the default.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    // ---- the other side, as a client of the stand-in ----

    private <T> T call(String handle, boolean mfa, String method, String path, Object body, Class<T> type)
            throws Exception {
        // Each call signs in afresh as the given handle; mfa is true only where the server demands
        // recent MFA, as for the admin's curation.
        String token = screen.server.auth().signInDirectly(handle, mfa).accessToken();
        // The api.server.example host is the same one the notification poll count filters on, and
        // each request gets its own random Idempotency-Key so no two calls are taken as repeats.
        Request request = new Request.Builder().url("https://api.server.example" + path)
                .header("Authorization", "Bearer " + token)
                .header("Idempotency-Key", "test-" + UUID.randomUUID())
                .method(method, RequestBody.create(mapper.writeValueAsBytes(body), MediaType.get("application/json")))
                .build();
        // A new client per call; try-with-resources closes the response after its body has been
        // read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String text = response.body().string();
            // A failed answer fails the test with the method, path and response body in the
            // message.
            assertTrue(method + " " + path + ": " + text, response.isSuccessful());
            return mapper.readValue(text, type);
        }
    }

    /**
     * Creates, as the default user, a handout visible to everyone in the campaign, so the studio
     * has something to publish.
     */
    private void createHandout(UUID campaignId) throws Exception {
        call(ME, false, "POST", "/api/v2/campaigns/" + campaignId + "/resources",
                new WorkspaceDtos.WorkspaceResourceCreate(WorkspaceDtos.ResourceKind.HANDOUT, HANDOUT, Map.of(),
                        new WorkspaceDtos.Audience(WorkspaceDtos.AudienceKind.EVERYONE, List.of(), List.of())),
                WorkspaceDtos.WorkspaceResource.class);
    }

    /**
     * Submits the handout to the community library as the default user, at version 1.0.0 with a
     * rights attestation, and returns the new entry's id.
     */
    private UUID submitHandout() throws Exception {
        return call(ME, false, "POST", "/api/v2/community/submissions", new WorkspaceDtos.CommunitySubmission(
                HANDOUT, "A handout for the tavern scene", WorkspaceDtos.CommunityContentType.HANDOUT, "en", "",
                "1.0.0", Map.of("description", "Tavern handout", "tags", List.of(), "systemData", Map.of()),
                new WorkspaceDtos.RightsAttestation(true, "Original work", "CC BY 4.0")),
                WorkspaceDtos.CommunityEntry.class).id();
    }

    /**
     * Approves the entry as the admin with an MFA sign-in, so tests can start from a published
     * entry.
     */
    private void approveAsAdmin(UUID entryId) throws Exception {
        call(ADMIN, true, "POST", "/api/v2/community/" + entryId + "/curation", new WorkspaceDtos.CommunityCuration(
                WorkspaceDtos.CommunityCurationAction.APPROVE, "Meets the library rules"), WorkspaceDtos.CommunityEntry.class);
    }

    // ---- screen helpers ----

    /**
     * Signs in and waits until sign-in has finished loading (its last step starts the notification
     * poll): a hand-off started before that would have its continuation run by the sign-in's own
     * poll, with the first session.
     */
    private void signIn() throws Exception {
        // The poll count is taken before signing in; sign-in counts as finished only once the
        // count has grown past it.
        long before = notificationPolls();
        screen.signIn();
        screen.await("sign-in has finished loading", () -> notificationPolls() > before);
    }

    private long notificationPolls() {
        // Counts the notification polls in the server's request log by matching the start of each
        // logged line.
        return screen.server.requestLog().stream()
                .filter(line -> line.startsWith("GET api.server.example /api/v2/me/notifications ")).count();
    }

    private void openStudio(String campaign) {
        screen.openCampaign(campaign);
        // The studio holds the community actions, so the test switches to it after the campaign is
        // open.
        screen.activity.navigateTo(MainActivity.PrimaryDestination.STUDIO);
    }

    /**
     * Dialog fields are found by tag inside the dialog's window; a missing field fails with the
     * tag in the message.
     */
    private static <T extends View> T tagged(AlertDialog dialog, String tag) {
        T found = dialog.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull("dialog field " + tag, found);
        return found;
    }

    /**
     * The dialog's list entry at that position, as its text.
     */
    private static String item(AlertDialog dialog, int position) {
        return String.valueOf(dialog.getListView().getAdapter().getItem(position));
    }

    private static String title(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // A dialog without a title view yields an empty title, so it never matches a wanted title.
        return title == null ? "" : String.valueOf(title.getText());
    }

    /** The list dialog titled {@code title} that shows now (not one dismissed before). */
    private AlertDialog listDialog(int title) {
        String wanted = screen.activity.getString(title);
        // A one-element array lets the polling lambda hand back the dialog it found.
        AlertDialog[] found = new AlertDialog[1];
        screen.await("the \"" + wanted + "\" list shows", () -> {
            // Only the latest dialog counts, and only while it shows with the wanted title, so a
            // list dismissed earlier with the same title is not picked.
            found[0] = ShadowDialog.getLatestDialog() instanceof AlertDialog dialog && dialog.isShowing()
                    && wanted.equals(title(dialog)) ? dialog : null;
            return found[0] != null;
        });
        return found[0];
    }

    private Intent nextPicker(String action) {
        Intent[] request = new Intent[1];
        screen.await("the app opens the " + action + " picker", () -> {
            // Each call takes the next started activity off the queue, so the first one found is
            // kept.
            ShadowActivity.IntentForResult next = shadowOf(screen.activity).getNextStartedActivityForResult();
            if (next != null) request[0] = next.intent;
            return request[0] != null;
        });
        // The picker must be opened with the expected action, such as ACTION_CREATE_DOCUMENT.
        assertEquals(action, request[0].getAction());
        return request[0];
    }

    private void openAppearance() {
        // The appearance button has no id here and is found by its tag; performClick must report
        // that it handled the click.
        View button = screen.activity.getWindow().getDecorView().findViewWithTag(MainActivity.TAG_APPEARANCE_BUTTON);
        assertNotNull("appearance button", button);
        assertTrue(button.performClick());
    }

    /**
     * The vertical spacing that density changes; the layout params must be margin params for the
     * cast to work.
     */
    private static int topMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    // ---- community ----

    @Test
    public void aPublishedHandoutIsListedInMySubmissions() throws Exception {
        UUID campaignId = screen.server.campaigns().createCampaignAs(ME, "Library");
        createHandout(campaignId);
        signIn();
        openStudio("Library");
        // Publishing waits until the workspace resources, holding the handout, have loaded.
        screen.await("the handout is loaded", () -> !screen.viewModel().workspaceResources().getValue().isEmpty());

        screen.click(R.id.publish_community);
        AlertDialog publish = screen.dialog();
        this.<TextView>tagged(publish, MainActivity.TAG_COMMUNITY_DESCRIPTION).setText("A handout for the tavern scene");
        screen.confirmDialog();
        screen.await("the submission reaches the stand-in", () -> community.entryTitled(HANDOUT).isPresent());

        screen.click(R.id.my_community_submissions);
        AlertDialog mine = listDialog(R.string.my_community_submissions);
        // A fresh submission is listed as title, version, draft and submitted, joined by " · ".
        assertTrue(item(mine, 0), item(mine, 0).startsWith(HANDOUT + " · 1.0.0 · draft · submitted"));
    }

    @Test
    public void theAdminApprovesAnEntryAndThePublicBrowseFindsIt() throws Exception {
        // The submission is seeded through the API; the admin needs a campaign of their own to
        // reach the studio, and setBrowserUser makes the browser sign-in return the admin.
        submitHandout();
        screen.server.campaigns().createCampaignAs(ADMIN, "Moderation");
        screen.server.setBrowserUser(ADMIN);
        signIn();
        openStudio("Moderation");
        screen.await("the review button shows for the admin", () -> screen.shown(R.id.community_admin_review));

        screen.click(R.id.community_admin_review);
        // Position 0 of the review menu opens the queue of submissions.
        screen.chooseInDialog(0);
        AlertDialog queue = listDialog(R.string.community_admin_review);
        assertTrue(item(queue, 0).startsWith(HANDOUT));
        // The queued handout is chosen, which opens the decision dialog with its note field.
        screen.chooseInDialog(0);
        this.<TextView>tagged(screen.dialog(), MainActivity.TAG_COMMUNITY_NOTE).setText("Meets the library rules");
        screen.confirmDialog();
        screen.browser(null); // curation needs recent MFA: the browser hand-off
        screen.await("the entry is approved", () -> community.entryTitled(HANDOUT).orElseThrow().publicationStatus()
                == WorkspaceDtos.CommunityPublicationStatus.APPROVED);
        // After the decision the queue is listed again, now empty, and is dismissed.
        listDialog(R.string.community_admin_review).dismiss(); // the queue, listed again, is empty

        screen.click(R.id.browse_community);
        this.<TextView>tagged(screen.dialog(), MainActivity.TAG_COMMUNITY_SEARCH).setText("tavern");
        screen.confirmDialog();
        AlertDialog results = listDialog(R.string.community_library_title);
        // Browse results show title, version and content type, joined by " · ".
        assertEquals(HANDOUT + " · 1.0.0 · handout", item(results, 0));
    }

    @Test
    public void aReportedEntryIsDecidedByTheAdmin() throws Exception {
        // An approved entry is seeded through the API, so the public browse can find it.
        approveAsAdmin(submitHandout());
        screen.server.campaigns().createCampaignAs(ME, "Library");
        screen.server.campaigns().createCampaignAs(ADMIN, "Moderation");
        signIn();
        openStudio("Library");

        screen.click(R.id.browse_community);
        this.<TextView>tagged(screen.dialog(), MainActivity.TAG_COMMUNITY_SEARCH).setText("tavern");
        screen.confirmDialog();
        listDialog(R.string.community_library_title);
        // Choosing the result opens the report dialog, whose note holds the reason.
        screen.chooseInDialog(0);
        this.<TextView>tagged(screen.dialog(), MainActivity.TAG_COMMUNITY_NOTE).setText("This copies a published book");
        screen.confirmDialog();
        screen.await("the report reaches the stand-in", () -> community.reports().size() == 1);

        screen.click(R.id.back_to_campaigns);
        screen.await("the campaigns panel shows", () -> screen.shown(R.id.campaigns_panel));
        // Sign-out must finish on the server, revoking the session and clearing the pending
        // revocation, before the admin signs in, so the two sessions do not overlap.
        screen.click(R.id.sign_out);
        screen.await("the server sign-out completes", () -> screen.shown(R.id.login_panel)
                && screen.server.auth().revokedSessionCount(ME) >= 1
                && !Boolean.TRUE.equals(screen.viewModel().logoutRevocationPending().getValue()));
        screen.server.setBrowserUser(ADMIN);
        signIn();
        openStudio("Moderation");
        screen.await("the review button shows for the admin", () -> screen.shown(R.id.community_admin_review));
        screen.click(R.id.community_admin_review);
        // Position 1 of the review menu lists reports rather than submissions.
        screen.chooseInDialog(1);
        screen.await("the report is listed", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog dialog
                && dialog.isShowing() && dialog.getListView() != null && dialog.getListView().getCount() == 1);
        screen.chooseInDialog(0);
        AlertDialog decision = screen.dialog();
        // The choice spinner is set by the enum ordinal, which holds as long as its entries follow
        // CommunityReportDecisionAction's order.
        this.<Spinner>tagged(decision, MainActivity.TAG_COMMUNITY_CHOICE).setSelection(
                WorkspaceDtos.CommunityReportDecisionAction.RESOLVE.ordinal());
        this.<TextView>tagged(decision, MainActivity.TAG_COMMUNITY_NOTE).setText("Confirmed: the text is copied");
        screen.confirmDialog();
        screen.browser(null); // deciding needs recent MFA
        screen.await("the report is resolved", () -> "resolved".equals(community.reports().get(0).status()));
    }

    // ---- appearance ----

    @Test
    public void darkThemeAndCompactDensityAreAppliedAndKeptAfterARestart() throws Exception {
        signIn();
        // The comfortable top margin, measured before any change, is the base for the compact
        // spacing.
        int comfortableMargin = topMargin(screen.view(R.id.export_account));

        openAppearance();
        AlertDialog dialog = screen.dialog();
        // Theme position 2 is dark and density position 1 is compact, as the server check below
        // confirms.
        this.<Spinner>tagged(dialog, MainActivity.TAG_APPEARANCE_THEME).setSelection(2);
        this.<Spinner>tagged(dialog, MainActivity.TAG_APPEARANCE_DENSITY).setSelection(1);
        screen.confirmDialog();

        screen.await("the account keeps dark and compact", () -> {
            WorkspaceDtos.UiPreferences saved = screen.server.account().preferencesOf(ME);
            return saved.themeMode() == WorkspaceDtos.ThemeMode.DARK
                    && saved.density() == WorkspaceDtos.DensityMode.COMPACT;
        });
        // Dark mode recreates the screen; the new one is laid out compact.
        screen.await("dark mode and compact spacing are applied", () ->
                AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                        && !screen.current().isDestroyed()
                        && topMargin(screen.view(R.id.export_account)) == Math.round(comfortableMargin * 0.82F));

        // A fresh launch must lay out compact again, and the locally stored preferences must hold
        // dark and compact.
        screen.launch();
        screen.await("the restarted screen is signed in", () -> screen.shown(R.id.campaigns_panel));
        assertEquals(Math.round(comfortableMargin * 0.82F), topMargin(screen.view(R.id.export_account)));
        WorkspaceDtos.UiPreferences stored = new AndroidAppearanceManager(RuntimeEnvironment.getApplication(),
                mapper).current();
        assertEquals(WorkspaceDtos.ThemeMode.DARK, stored.themeMode());
        assertEquals(WorkspaceDtos.DensityMode.COMPACT, stored.density());
    }

    @Test
    public void anInvalidCustomAccentIsRefused() throws Exception {
        signIn();

        openAppearance();
        AlertDialog dialog = screen.dialog();
        Spinner accent = tagged(dialog, MainActivity.TAG_APPEARANCE_ACCENT);
        // The last accent entry is the custom one, which enables the hex field.
        accent.setSelection(accent.getCount() - 1);
        TextView custom = tagged(dialog, MainActivity.TAG_APPEARANCE_CUSTOM_ACCENT);
        // "#12GG45" holds G, which is not a hex digit.
        custom.setText("#12GG45");
        // The positive button is pressed directly; the dialog must then still show, with the error
        // on the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(screen.activity.getString(R.string.accent_custom_error), String.valueOf(custom.getError()));
        assertTrue(dialog.isShowing());
        // Version 0 means the account's preferences were never written.
        assertEquals(0, screen.server.account().preferencesOf(ME).version());
    }

    // ---- account ----

    @Test
    public void theExportHoldsTheUsersCampaigns() throws Exception {
        screen.server.campaigns().createCampaignAs(ME, "Export me");
        signIn();
        // The shadow content resolver sends whatever the app writes to this URI into the byte
        // stream, so the export can be read back.
        Uri target = Uri.parse("content://com.example.files/document/export.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(screen.activity.getContentResolver()).registerOutputStream(target, written);

        screen.click(R.id.export_account);
        Intent create = nextPicker(Intent.ACTION_CREATE_DOCUMENT);
        // Hands the app the picker's result, as if the user had picked the target document.
        shadowOf(screen.activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        screen.await("the export is saved", () -> "Account export saved.".equals(
                String.valueOf(ShadowToast.getTextOfLatestToast())));

        LifecycleDtos.AccountExportResponse export = mapper.readValue(written.toByteArray(),
                LifecycleDtos.AccountExportResponse.class);
        assertEquals(ME, export.account().handle());
        assertEquals(List.of("Export me"), export.campaigns().stream().map(c -> c.campaign().name()).toList());
        // The export's campaign holds one member, the owner.
        assertEquals(1, export.campaigns().get(0).members().size());
    }

    @Test
    public void accountDeletionGoesThroughTheMfaHandOff() throws Exception {
        signIn();

        screen.click(R.id.delete_account);
        screen.confirmDialog();
        // Confirming alone schedules nothing; the deletion waits for the MFA hand-off.
        assertTrue(screen.server.area(AccountLifecycleArea.class).scheduledDeletion(ME).isEmpty());
        screen.browser(null); // the MFA hand-off
        // The MFA sign-in revokes the first session, so at least one revocation marks the hand-off
        // as done.
        screen.await("the MFA sign-in replaces the first one", () -> screen.server.auth().revokedSessionCount(ME) >= 1);
        try {
            screen.await("the deletion is scheduled", () ->
                    screen.server.area(AccountLifecycleArea.class).scheduledDeletion(ME).isPresent());
        } catch (AssertionError timedOut) {
            throw new AssertionError(timedOut.getMessage() + "; requests: " + screen.server.requestLog()
                    + "; error: " + screen.viewModel().error().getValue(), timedOut);
        }
        screen.await("the app is signed out", () -> screen.shown(R.id.login_panel));
        // After the app is quiet, signing out through deletion must not show a login error.
        screen.awaitQuiet();
        assertFalse(screen.shown(R.id.login_error));
    }

    // ---- background notifications ----

    /** A UnifiedPush distributor app, as the connector finds one: a receiver of REGISTER. */
    private static void installDistributor(String packageName) {
        // Installs a package with an exported receiver for the REGISTER action, so the connector
        // finds exactly one distributor.
        Application application = RuntimeEnvironment.getApplication();
        var packages = shadowOf(application.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = packageName;
        receiver.name = packageName + ".RegisterReceiver";
        receiver.exported = true;
        receiver.enabled = true;
        receiver.applicationInfo = info.applicationInfo;
        packages.addOrUpdateReceiver(receiver);
        packages.addIntentFilterForReceiver(new ComponentName(packageName, receiver.name),
                new IntentFilter("org.unifiedpush.android.distributor.REGISTER"));
    }

    /** The Web Push keys a distributor hands over with a new endpoint. */
    private static PublicKeySet webPushKeys() throws Exception {
        // A P-256 key pair, the curve Web Push uses for its keys.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
        // The uncompressed point form: the byte 4, then X and Y as 32 bytes each, 65 bytes in all.
        byte[] point = new byte[65];
        point[0] = 4;
        place(key.getW().getAffineX(), point, 1);
        place(key.getW().getAffineY(), point, 33);
        // A 16-byte random auth secret goes with the public key.
        byte[] auth = new byte[16];
        new java.security.SecureRandom().nextBytes(auth);
        // Both values are base64url without padding.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return new PublicKeySet(encoder.encodeToString(point), encoder.encodeToString(auth));
    }

    /**
     * Writes the value right-aligned in 32 bytes: toByteArray can give 33 bytes with a leading
     * sign byte, which is dropped, or fewer than 32, which leaves zeros in front; 31 bytes land at
     * offset + 1.
     */
    private static void place(BigInteger value, byte[] target, int offset) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, target, offset + 32 - length, length);
    }

    @Test
    public void withOneDistributorBackgroundNotificationsRegisterAndTheEndpointReachesTheServer() throws Exception {
        // Posting notifications needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        installDistributor("org.example.distributor");
        signIn();

        // The summary before the click; the await waits for it to change, then checks the new
        // text.
        String before = screen.text(R.id.background_notifications_summary);
        screen.click(R.id.background_notifications);
        screen.await("the setup reports back", () -> !screen.text(R.id.background_notifications_summary).equals(before));
        assertEquals("Background notification registration requested.",
                screen.text(R.id.background_notifications_summary));

        // The distributor answers through the connector's service with a new endpoint.
        MinoNorPushService service = Robolectric.setupService(MinoNorPushService.class);
        // A new endpoint with fresh keys under the "default" instance, as a distributor would
        // deliver it.
        service.onNewEndpoint(new PushEndpoint("https://push.example.org/endpoint/abc123", webPushKeys()), "default");
        PushArea push = screen.server.area(PushArea.class);
        // The endpoint must reach the server as an active subscription of the default user.
        screen.await("the endpoint reaches the stand-in", () -> push.subscriptionsOf(ME).stream()
                .anyMatch(s -> s.active() && s.endpoint().equals("https://push.example.org/endpoint/abc123")));
    }

    @Test
    public void aPushMessagePostsANotificationWhoseTapOpensItsCampaign() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UUID campaignId = screen.server.campaigns().createCampaignAs(ME, "Session night");
        signIn();

        MinoNorPushService service = Robolectric.setupService(MinoNorPushService.class);
        // A session-start hint for the campaign with a fresh UUIDv7 id, encoded with the protocol
        // mapper.
        byte[] hint = mapper.writeValueAsBytes(new WorkspaceDtos.NotificationHint("notification.hint",
                UuidV7.next(), WorkspaceDtos.NotificationKind.SESSION_START, campaignId));
        service.onMessage(new PushMessage(hint, true), "default");

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly one notification is posted, and its tap intent targets MainActivity.
        assertEquals(1, posted.size());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The workspace must not be open before the tap, so opening it proves the tap did it.
        assertFalse(screen.shown(R.id.workspace_panel));

        // Delivers the tap's intent to the running activity, as a tap on the notification would.
        screen.newIntent(tap);
        screen.await("the tap opens its campaign", () -> screen.shown(R.id.workspace_panel)
                && screen.viewModel().selectedCampaign().getValue() != null
                && campaignId.equals(screen.viewModel().selectedCampaign().getValue().id()));
    }
}
