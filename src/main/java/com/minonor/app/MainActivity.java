/*
 * Runs a single Android screen that shows a view model's LiveData as panels, workspace sections
 * and dialogs, and turns taps, key shortcuts and picker results into view-model calls. onCreate
 * inflates the binding, gets the view model and the application container, then runs one setup
 * method per area. Each setup method wires its own observers and listeners, and several of them
 * observe the same LiveData (members, selectedCampaign, authenticated) and re-render separately.
 * Plain fields carry screen state between callbacks: panel, destination, the edited character,
 * composer bookkeeping and a pending attachment download. Background results come back through
 * runOnUiThread; the update and map-image paths also check isDestroyed first.
 */
package com.minonor.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.minonor.app.data.AndroidAudioCuePlayer;
import com.minonor.app.data.AndroidUpdateInstaller;
import com.minonor.app.data.CampaignRealtimeClient;
import com.minonor.app.data.MinoNorApi;
import com.minonor.app.data.SystemDataValidator;
import com.minonor.app.databinding.ActivityMainBinding;
import com.minonor.app.databinding.DialogTacticalMapBinding;
import com.minonor.app.databinding.ItemChatBinding;
import com.minonor.app.databinding.ItemInventoryTransactionBinding;
import com.minonor.app.databinding.ItemStoryTimelineBinding;
import com.minonor.app.databinding.ItemWorkspaceResourceBinding;
import com.minonor.app.ui.CampaignAdapter;
import com.minonor.app.ui.CampaignPermissions;
import com.minonor.app.ui.CharacterAdapter;
import com.minonor.app.ui.MainViewModel;
import com.minonor.app.ui.MemberAdapter;
import com.minonor.app.ui.SocialDrawerController;
import com.minonor.app.ui.TacticalMapView;
import com.minonor.client.core.ClientActionRegistry;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ReleaseUpdatePolicy;
import com.minonor.domain.MemberRole;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.WorkspaceDtos;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * The app's one screen: the login, campaigns and workspace panels, the navigation drawer and the
 * dialogs they open. All behaviour is in {@link MainViewModel}; this class turns its LiveData
 * into views and the controls into its calls. {@link #onCreate} sets up one area after another.
 */
public class MainActivity extends AppCompatActivity {
    /** The top-level panel: follows sign-in and the selected campaign. */
    enum Panel { LOGIN, CAMPAIGNS, WORKSPACE }

    /** Destinations of {@code menu_android_primary}; each shows its own workspace sections. */
    enum PrimaryDestination {
        /**
         * The second argument is inCampaign. renderPanel disables the drawer items of true entries
         * while no campaign is open. navigateTo leaves an open campaign when the target is HOME,
         * CAMPAIGNS or MORE.
         */
        HOME(R.id.nav_home, false),
        CAMPAIGNS(R.id.nav_campaigns, false),
        CHARACTERS(R.id.nav_characters, true),
        COMMUNITY(R.id.nav_community, true),
        DASHBOARD(R.id.nav_dashboard, true),
        LIVE(R.id.nav_live, true),
        STORY(R.id.nav_story, true),
        WORLD(R.id.nav_world, true),
        CAMPAIGN_ACCESS(R.id.nav_people, true),
        STUDIO(R.id.nav_studio, true),
        MORE(R.id.nav_more, false);

        /**
         * The item listener and renderPanel both find a destination by scanning values() for this
         * id, so each constant needs its own menu item id.
         */
        final int menuItemId;
        /** Shown inside an open campaign; the others belong to the campaigns panel. */
        final boolean inCampaign;

        PrimaryDestination(int menuItemId, boolean inCampaign) {
            this.menuItemId = menuItemId;
            this.inCampaign = inCampaign;
        }
    }

    /** Extras of the notification tap intent ({@link NativeNotifications}). */
    static final String EXTRA_NAVIGATION_ID = "navigationId";
    /**
     * readNotificationTarget reads this extra first and falls back to navigationId only when it is
     * missing.
     */
    static final String EXTRA_CAMPAIGN_ID = "campaignId";

    /**
     * Put on the ACTION_VIEW intent in installUpdate, so the system sends the downloaded file to
     * the package installer rather than a viewer.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /** Roles that can be given directly; ownership changes go through the owner actions. */
    private static final List<ApiDtos.MemberRoleDto> ASSIGNABLE_ROLES = List.of(
            ApiDtos.MemberRoleDto.GM, ApiDtos.MemberRoleDto.PLAYER,
            ApiDtos.MemberRoleDto.SCRIBE, ApiDtos.MemberRoleDto.SPECTATOR);

    /**
     * Assigned in onCreate before any setup method runs; every render method and listener reaches
     * its views through it.
     */
    private ActivityMainBinding binding;
    /**
     * Comes from ViewModelProvider, so the view model and its LiveData carry over a configuration
     * change. The fields of this activity start over with each new instance.
     */
    private MainViewModel viewModel;
    /**
     * The application's shared objects; this class uses its appearance manager, HTTP client and
     * JSON mapper.
     */
    private MinoNorApplication.AppContainer container;
    /** The update download runs here, never on the main thread. */
    private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();

    /**
     * The panel renderPanel last chose. handleBack reads it to decide whether Back should leave
     * the open campaign.
     */
    private Panel panel = Panel.LOGIN;
    /**
     * renderSections picks the visible workspace sections from this value. renderPanel moves it
     * back to CAMPAIGNS when it needs a campaign and none is open.
     */
    private PrimaryDestination destination = PrimaryDestination.HOME;
    /**
     * Keeps restoreProductionSession to one call per activity instance, even if updateGatePassed
     * emits true more than once. A recreated activity starts with it false again.
     */
    private boolean sessionRestoreStarted;
    /** Campaign named by a notification tap, opened once the campaign list has it. */
    private String pendingCampaignId;

    /**
     * Each adapter is created once in its setup method and then fed new lists. LiveData delivers
     * to observers only after the activity has started, which is after onCreate has run every
     * setup method, so these are set before any render uses them.
     */
    private CampaignAdapter campaignAdapter;
    private MemberAdapter memberAdapter;
    private CharacterAdapter characterAdapter;
    /** Id and version the campaign details form was last filled from. */
    private String detailsFilledFrom;
    /** The character in the editor; null while the editor makes a new one. */
    private ApiDtos.CharacterDto editingCharacter;
    /** Member ids behind the assignee spinner's entries; the first (unassigned) is null. */
    private List<UUID> assigneeIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        container = ((MinoNorApplication) getApplication()).container();
        viewModel = new ViewModelProvider(this,
                new ViewModelProvider.AndroidViewModelFactory(getApplication()))
                .get(MainViewModel.class);
        // Applies the stored appearance to the root view and drawer before anything renders. The
        // uiPreferences observer in setupCommunityAndAccount applies it again whenever the
        // preferences change.
        container.appearanceManager().applyTo(binding.getRoot(), binding.primaryNavigationDrawer);
        // The channels are created before any hint is posted by postNotificationHints.
        NativeNotifications.createChannels(this);

        // Each call registers the listeners and observers of one area. Observers registered here
        // fire only once the activity is started, so the order among these calls does not decide
        // what is initialised first.
        setupShell();
        setupNavigation();
        setupUpdateGate();
        setupAccount();
        setupCampaigns();
        setupWorkspace();
        setupMembers();
        setupCharacters();
        setupLiveAndStory();
        setupWorldAndStudio();
        setupSocial();
        setupCommunityAndAccount();

        // Only records the campaign id from a launching notification. The campaign opens later,
        // when the campaigns observer calls openPendingCampaign with a loaded list.
        readNotificationTarget(getIntent());
        // The check starts at creation. Sign-in and cancelling an account deletion stay disabled
        // until updateGatePassed turns true.
        viewModel.checkForUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the browser hand-off: poll at once instead of waiting.
        viewModel.browserReturned();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this tap. It then tries the
        // campaign at once, because the campaign list may already be loaded when a notification
        // arrives for a running activity.
        setIntent(intent);
        readNotificationTarget(intent);
        openPendingCampaign();
    }

    @Override
    protected void onDestroy() {
        // A running download finishes; its result is dropped once the activity is gone.
        updateExecutor.shutdown();
        super.onDestroy();
    }

    // ---- Frame: panels, status, notice, conflict, Back ----

    private void setupShell() {
        // Both observers call renderPanel, which reads both values itself. Either change therefore
        // re-evaluates the panel from the current pair of sign-in state and selected campaign.
        viewModel.authenticated().observe(this, signedIn -> renderPanel());
        viewModel.selectedCampaign().observe(this, campaign -> renderPanel());
        // One busy flag drives the progress bars of all three panels; only the one on the visible
        // panel is seen.
        viewModel.busy().observe(this, busy -> {
            int visibility = Boolean.TRUE.equals(busy) ? View.VISIBLE : View.GONE;
            binding.loginProgress.setVisibility(visibility);
            binding.campaignProgress.setVisibility(visibility);
            binding.workspaceProgress.setVisibility(visibility);
        });
        viewModel.error().observe(this, error -> renderStatus());
        viewModel.offlineSnapshotActive().observe(this, offline -> renderStatus());
        // A null or empty notice raises nothing, so clearing the notice does not pop an empty
        // toast.
        viewModel.notice().observe(this, notice -> {
            if (notice != null && !notice.isEmpty()) {
                Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
            }
        });
        viewModel.conflict().observe(this, conflict -> binding.conflictBanner.setVisibility(
                Boolean.TRUE.equals(conflict) ? View.VISIBLE : View.GONE));
        viewModel.conflictDetail().observe(this, binding.conflictMessageText::setText);
        binding.dismissConflict.setOnClickListener(view -> viewModel.dismissConflict());
        // The callback is registered with this activity as lifecycle owner and stays enabled. Each
        // press is decided by handleBack.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (handleBack()) {
                    return;
                }
                // Nothing left to close: let the system finish the activity.
                setEnabled(false);
                // With the callback disabled, the dispatcher skips it and the press falls through
                // to the default handling. Re-enabling it afterwards restores interception for the
                // next press.
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    /** Shows exactly one of the three panels. */
    private void renderPanel() {
        boolean signedIn = Boolean.TRUE.equals(viewModel.authenticated().getValue());
        ApiDtos.CampaignDto campaign = viewModel.selectedCampaign().getValue();
        // Sign-in decides first: signed out gives LOGIN even if a campaign value lingers. Signed
        // in without a campaign gives CAMPAIGNS, and signed in with one gives WORKSPACE.
        panel = !signedIn ? Panel.LOGIN : campaign == null ? Panel.CAMPAIGNS : Panel.WORKSPACE;
        View shown = switch (panel) {
            case LOGIN -> binding.loginPanel;
            case CAMPAIGNS -> binding.campaignsPanel;
            case WORKSPACE -> binding.workspacePanel;
        };
        // All three panels are visited so the one shown before is hidden. The chosen view is
        // compared by identity.
        for (View candidate : List.of(binding.loginPanel, binding.campaignsPanel, binding.workspacePanel)) {
            candidate.setVisibility(candidate == shown ? View.VISIBLE : View.GONE);
        }
        binding.navigationButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        // In-campaign destinations are disabled in the drawer while no campaign is open. The
        // others are enabled whenever this runs.
        for (PrimaryDestination target : PrimaryDestination.values()) {
            binding.primaryNavigationDrawer.getMenu().findItem(target.menuItemId)
                    .setEnabled(!target.inCampaign || campaign != null);
        }
        if (!signedIn) {
            closeNavigation();
        }
        if (campaign == null && destination.inCampaign) {
            // Leaving a campaign returns to the campaigns panel's own destination.
            destination = PrimaryDestination.CAMPAIGNS;
            binding.primaryNavigationDrawer.setCheckedItem(destination.menuItemId);
        }
        // Sections are computed last because the destination may have just been reset to
        // CAMPAIGNS.
        renderSections();
    }

    /** The error shows on the visible panel; an offline workspace says it is the saved copy. */
    private void renderStatus() {
        String error = viewModel.error().getValue();
        boolean failed = error != null && !error.isEmpty();
        // The same error text goes to the login and campaigns panels; both show it only when it is
        // non-empty.
        for (TextView view : List.of(binding.loginError, binding.campaignError)) {
            view.setText(error);
            view.setVisibility(failed ? View.VISIBLE : View.GONE);
        }
        boolean offline = Boolean.TRUE.equals(viewModel.offlineSnapshotActive().getValue());
        // Offline, the disconnected hint comes first and any error follows on a new line. For
        // example, offline with error "Timeout" shows the hint, a line break, then "Timeout".
        // Online, the error alone shows, and the view is hidden when there is neither an error nor
        // an offline copy.
        String workspaceStatus = offline
                ? getString(R.string.connection_hint_disconnected) + (failed ? "\n" + error : "")
                : error;
        binding.workspaceError.setText(workspaceStatus);
        binding.workspaceError.setVisibility(failed || offline ? View.VISIBLE : View.GONE);
    }

    /** Back closes an open drawer first, then leaves an open campaign. */
    private boolean handleBack() {
        // The social drawer first closes its conversation, then itself.
        if (socialDrawer != null && socialDrawer.handleBack()) {
            return true;
        }
        // Returning false means the social drawer had nothing to close, the navigation drawer is
        // closed and no campaign is shown. This is the case on the login and campaigns panels.
        if (isNavigationOpen()) {
            closeNavigation();
            return true;
        }
        if (panel == Panel.WORKSPACE) {
            viewModel.leaveWorkspace();
            return true;
        }
        return false;
    }

    // ---- Navigation drawer and destinations ----

    private void setupNavigation() {
        binding.navigationButton.setOnClickListener(view -> openNavigation());
        binding.navigationClose.setOnClickListener(view -> closeNavigation());
        // Matches the tapped item against each destination's menu id. An id that matches none
        // returns false, so the drawer does not mark that item as selected.
        binding.primaryNavigationDrawer.setNavigationItemSelectedListener(item -> {
            for (PrimaryDestination target : PrimaryDestination.values()) {
                if (target.menuItemId == item.getItemId()) {
                    navigateTo(target);
                    closeNavigation();
                    return true;
                }
            }
            return false;
        });
        // Marks the starting destination, HOME, as checked before the user navigates anywhere.
        binding.primaryNavigationDrawer.setCheckedItem(destination.menuItemId);
    }

    /** Goes to a destination; the campaigns panel's destinations leave an open campaign. */
    void navigateTo(PrimaryDestination target) {
        destination = target;
        binding.primaryNavigationDrawer.setCheckedItem(target.menuItemId);
        // The destination and checked item are stored before leaving the campaign. Any render
        // caused by leaving therefore already sees the new target.
        if (!target.inCampaign && viewModel.selectedCampaign().getValue() != null) {
            viewModel.leaveWorkspace();
        }
        renderSections();
    }

    /** Shows the workspace sections of the current destination; the others show them all. */
    private void renderSections() {
        // Maps each destination to the workspace sections it shows. For example, LIVE shows the
        // connection card, the legacy social card and the live focus card, and hides the other
        // five. HOME, CAMPAIGNS and MORE show all eight.
        List<View> shown = switch (destination) {
            case DASHBOARD -> List.of(binding.connectionCard, binding.dashboardSection);
            case LIVE -> List.of(binding.connectionCard, binding.legacySocialCard, binding.liveFocusCard);
            case STORY -> List.of(binding.storySection);
            case WORLD -> List.of(binding.worldSection);
            case CHARACTERS, CAMPAIGN_ACCESS -> List.of(binding.rosterSection);
            case COMMUNITY, STUDIO -> List.of(binding.studioSection);
            case HOME, CAMPAIGNS, MORE -> workspaceSections();
        };
        // Visibility is set on all eight sections, so sections left visible by the previous
        // destination are hidden.
        for (View section : workspaceSections()) {
            section.setVisibility(shown.contains(section) ? View.VISIBLE : View.GONE);
        }
    }

    private List<View> workspaceSections() {
        return List.of(binding.connectionCard, binding.legacySocialCard, binding.dashboardSection,
                binding.liveFocusCard, binding.storySection, binding.worldSection,
                binding.rosterSection, binding.studioSection);
    }

    /**
     * Whether the drawer is open is read from its view's visibility alone; no separate flag is
     * kept.
     */
    private boolean isNavigationOpen() {
        return binding.navigationDrawer.getVisibility() == View.VISIBLE;
    }

    private void openNavigation() {
        binding.navigationDrawer.setVisibility(View.VISIBLE);
        // bringToFront moves the drawer to the end of its parent's child order, so it draws above
        // its siblings there.
        binding.navigationDrawer.bringToFront();
        updateScrim();
    }

    private void closeNavigation() {
        binding.navigationDrawer.setVisibility(View.GONE);
        updateScrim();
    }

    /** The scrim shows while either overlay is open. */
    private void updateScrim() {
        // Reads the social drawer's visibility directly. setupSocial passes this method to the
        // social controller, so the controller's open and close can refresh the scrim too.
        boolean overlayOpen = isNavigationOpen()
                || binding.socialDrawer.getVisibility() == View.VISIBLE;
        binding.shellScrim.setVisibility(overlayOpen ? View.VISIBLE : View.GONE);
    }

    /** A notification tap names a campaign (and the item in it, {@code navigationId}). */
    private void readNotificationTarget(Intent intent) {
        String campaignId = intent == null ? null : intent.getStringExtra(EXTRA_CAMPAIGN_ID);
        if (campaignId == null && intent != null) {
            // A push hint carries no campaign id; its navigation target may be the campaign itself.
            campaignId = intent.getStringExtra(EXTRA_NAVIGATION_ID);
        }
        // An intent without either extra keeps a campaign id that is already pending instead of
        // clearing it.
        if (campaignId != null) {
            pendingCampaignId = campaignId;
        }
    }

    private void openPendingCampaign() {
        List<ApiDtos.CampaignDto> campaigns = viewModel.campaigns().getValue();
        // Waits until the user is signed in and a non-empty list has loaded. Until then the id
        // stays pending, and the campaigns observer tries again with the next list.
        if (pendingCampaignId == null || campaigns == null || campaigns.isEmpty()
                || !Boolean.TRUE.equals(viewModel.authenticated().getValue())) {
            return;
        }
        String target = pendingCampaignId;
        // The id is consumed before the lookup. An id that is not in the list is dropped and not
        // retried on every refresh.
        pendingCampaignId = null;
        ApiDtos.CampaignDto current = viewModel.selectedCampaign().getValue();
        // restoredCampaign looks the id up in the loaded list. The filter skips a campaign that is
        // already open, so tapping its notification again does not reselect it.
        CampaignPermissions.restoredCampaign(target, campaigns)
                .filter(campaign -> current == null || !current.id().equals(campaign.id()))
                .ifPresent(viewModel::selectCampaign);
    }

    // ---- Update gate ----

    private void setupUpdateGate() {
        viewModel.updateGatePassed().observe(this, passed -> {
            boolean open = Boolean.TRUE.equals(passed);
            // Until the gate opens nothing reaches the server.
            binding.signInAmz.setEnabled(open);
            binding.cancelPendingAccountDeletion.setEnabled(open);
            // Only the first true starts the session restore; the flag blocks repeats while this
            // activity instance lives.
            if (open && !sessionRestoreStarted) {
                sessionRestoreStarted = true;
                viewModel.restoreProductionSession();
            }
        });
        // A null offer raises nothing; a non-null one opens the update dialog, which cannot be
        // dismissed.
        viewModel.updateOffer().observe(this, offer -> {
            if (offer != null) {
                showUpdateDialog(offer);
            }
        });
    }

    private void showUpdateDialog(ReleaseUpdatePolicy.UpdateOffer offer) {
        // Not cancelable, and both buttons act: the user either downloads or finishes the
        // activity. Back or a tap outside cannot dismiss the offer.
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_available_title)
                .setMessage(R.string.update_available_message)
                .setCancelable(false)
                .setPositiveButton(R.string.download_update, (dialog, which) -> downloadUpdate(offer))
                .setNegativeButton(R.string.exit_app, (dialog, which) -> finish())
                .show();
    }

    private void downloadUpdate(ReleaseUpdatePolicy.UpdateOffer offer) {
        // The bar works in percent, 0 to 100. It is also the only content of the dialog, which
        // cannot be cancelled while the download runs.
        LinearProgressIndicator progress = new LinearProgressIndicator(this);
        progress.setMax(100);
        int padding = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        progress.setPadding(padding, padding, padding, padding);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_downloading)
                .setView(progress)
                .setCancelable(false)
                .show();
        updateExecutor.execute(() -> {
            try {
                // Percent is downloaded × 100 / total, with total raised to at least 1 so a zero
                // total cannot divide by zero. For example, 5,000,000 of 20,000,000 bytes gives
                // 25. Each progress callback posts its update to the main thread.
                Uri apk = AndroidUpdateInstaller.downloadVerified(getApplicationContext(),
                        container.httpClient(), offer, (downloaded, total) -> runOnUiThread(() ->
                                progress.setProgressCompat((int) (downloaded * 100 / Math.max(1L, total)), true)));
                runOnUiThread(() -> {
                    // The download can outlive the activity; when it has been destroyed, neither
                    // the dialog nor the installer is touched.
                    if (!isDestroyed()) {
                        dialog.dismiss();
                        installUpdate(offer, apk);
                    }
                });
            } catch (IOException | RuntimeException failure) {
                // IO failures and runtime errors both lead to the retry-or-exit dialog. Retry
                // calls downloadUpdate again with the same offer and a fresh progress dialog.
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        dialog.dismiss();
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.update_failed_title)
                                .setMessage(R.string.update_failed_message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.retry, (again, which) -> downloadUpdate(offer))
                                .setNegativeButton(R.string.exit_app, (again, which) -> finish())
                                .show();
                    }
                });
            }
        });
    }

    /** Hands the verified APK to the package installer; the gate stays up behind it. */
    private void installUpdate(ReleaseUpdatePolicy.UpdateOffer offer, Uri apk) {
        // Without permission to install unknown apps, the user is sent to that settings page for
        // this package. The update dialog is raised again, so coming back starts over from the
        // offer, download included.
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.update_install_permission)
                    .setCancelable(false)
                    .setPositiveButton(R.string.continue_label, (dialog, which) -> {
                        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                        showUpdateDialog(offer);
                    })
                    .show();
            return;
        }
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI that
        // downloadVerified returned.
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(apk, APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // Backing out of the installer leaves the user at the same offer.
        showUpdateDialog(offer);
    }

    // ---- Sign-in, sign-out, session ----

    private void setupAccount() {
        binding.signInAmz.setOnClickListener(view -> viewModel.signInWithAmz());
        binding.cancelPendingAccountDeletion.setOnClickListener(
                view -> viewModel.cancelPendingAccountDeletion());
        binding.retryServerSignOut.setOnClickListener(view -> viewModel.retryPendingLogout());
        binding.signOut.setOnClickListener(view -> viewModel.signOut());
        // Each non-null launch value opens the browser; a null value does nothing.
        viewModel.browserLaunch().observe(this, launch -> {
            if (launch != null) {
                openBrowser(launch);
            }
        });
        viewModel.logoutRevocationPending().observe(this, pending ->
                binding.retryServerSignOut.setVisibility(
                        Boolean.TRUE.equals(pending) ? View.VISIBLE : View.GONE));
        // The label needs both a true sign-in state and a user object. Signed in but without a
        // user, it shows the generic account label.
        viewModel.authenticated().observe(this, signedIn -> {
            ApiDtos.UserDto user = viewModel.signedInUser();
            boolean present = Boolean.TRUE.equals(signedIn) && user != null;
            binding.sessionLabel.setText(present
                    ? getString(R.string.signed_in_as, user.displayName())
                    : getString(R.string.shell_account));
            // Cancelling a pending account deletion is a way back in, so it is offered signed out.
            binding.cancelPendingAccountDeletion.setVisibility(
                    Boolean.TRUE.equals(signedIn) ? View.GONE : View.VISIBLE);
        });
    }

    /** The browser hand-off: the page signs the user in, then {@link #onResume} polls. */
    private void openBrowser(ProductionAuth.BrowserLaunch launch) {
        try {
            // CATEGORY_BROWSABLE limits the match to activities that declare they can be opened
            // from a link.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(launch.authorizationUrl().toString()))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException missing) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.browser_unavailable_title)
                    .setMessage(R.string.browser_unavailable_message)
                    .setPositiveButton(R.string.close, null)
                    .show();
        }
        // Runs whether or not a browser was found, so the view model hears about the launch in
        // both outcomes.
        viewModel.browserOpened();
    }

    // ---- Campaigns panel: list, create, invitations ----

    private void setupCampaigns() {
        campaignAdapter = new CampaignAdapter(viewModel::selectCampaign);
        binding.campaignList.setAdapter(campaignAdapter);
        // A null list is treated as empty, so the adapter and the empty label always get a value.
        // Each new list also retries a campaign that a notification left pending.
        viewModel.campaigns().observe(this, campaigns -> {
            List<ApiDtos.CampaignDto> values = campaigns == null ? List.of() : campaigns;
            campaignAdapter.submitList(values);
            binding.noCampaigns.setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);
            openPendingCampaign();
        });
        binding.refreshCampaigns.setOnClickListener(view -> viewModel.refreshCampaigns());
        binding.createCampaign.setOnClickListener(view -> createCampaign());
        viewModel.campaignInvitations().observe(this, this::renderCampaignInvitations);
    }

    private void createCampaign() {
        String name = text(binding.campaignName).trim();
        // The JSON is parsed before the name is checked. A bad JSON field is therefore marked even
        // when the name is also missing, and either failure stops the create before anything is
        // sent.
        Map<String, Object> systemData = systemData(binding.campaignSystemData);
        if (name.isEmpty()) {
            binding.campaignName.setError(getString(R.string.required_field));
            return;
        }
        if (systemData == null) {
            return;
        }
        viewModel.createCampaign(name, text(binding.campaignDescription),
                text(binding.campaignSystemKey).trim(), systemData);
        // Only the name and description are cleared; the system key and system data stay filled
        // for the next campaign.
        binding.campaignName.setText(null);
        binding.campaignDescription.setText(null);
    }

    private void renderCampaignInvitations(List<WorkspaceDtos.CampaignInvitation> invitations) {
        List<WorkspaceDtos.CampaignInvitation> values = invitations == null ? List.of() : invitations;
        // All rows are rebuilt on each emission. Each row's buttons capture their own invitation's
        // id.
        binding.campaignInvitationList.removeAllViews();
        for (WorkspaceDtos.CampaignInvitation invitation : values) {
            TextView summary = new TextView(this);
            // The summary shows the campaign name, the label of the invitation's initial role key,
            // and the expiry date and time formatted for the device's locale.
            summary.setText(getString(R.string.campaign_invitation_summary,
                    invitation.campaignName(), roleLabel(invitation.initialRoleKey()),
                    DateUtils.formatDateTime(this, invitation.expiresAt().toEpochMilli(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
            MaterialButton accept = new MaterialButton(this);
            accept.setText(R.string.accept);
            accept.setOnClickListener(view -> viewModel.decideCampaignInvitation(invitation.id(), true));
            MaterialButton decline = new MaterialButton(this);
            decline.setText(R.string.decline);
            decline.setOnClickListener(view -> viewModel.decideCampaignInvitation(invitation.id(), false));
            LinearLayout actions = new LinearLayout(this);
            actions.addView(accept);
            actions.addView(decline);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(summary);
            row.addView(actions);
            binding.campaignInvitationList.addView(row);
        }
        binding.invitationEmpty.setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // ---- Workspace: header, campaign details, archive, deletion ----

    private void setupWorkspace() {
        binding.backToCampaigns.setOnClickListener(view -> viewModel.leaveWorkspace());
        binding.refreshWorkspace.setOnClickListener(view -> viewModel.refreshWorkspace());
        binding.saveCampaign.setOnClickListener(view -> saveCampaign());
        // Archiving goes through a confirmation dialog; requesting deletion calls the view model
        // directly.
        binding.archiveCampaign.setOnClickListener(view -> confirm(
                R.string.confirm_archive_campaign_title, R.string.confirm_archive_campaign_message,
                viewModel::archiveCampaign));
        binding.requestCampaignDeletion.setOnClickListener(
                view -> viewModel.requestCampaignDeletion());
        binding.campaignDeletionActions.setOnClickListener(view -> showDeletionActions());
        // Three sources re-render the workspace. The capabilities depend on the campaign's status,
        // on the user's role from the member list and on the deletion state.
        viewModel.selectedCampaign().observe(this, campaign -> renderWorkspace());
        viewModel.members().observe(this, members -> renderWorkspace());
        viewModel.campaignDeletion().observe(this, deletion -> renderWorkspace());
    }

    /** Header, details form and the controls the signed-in member may use. */
    private void renderWorkspace() {
        ApiDtos.CampaignDto campaign = viewModel.selectedCampaign().getValue();
        if (campaign == null) {
            // Forgetting the marker means that opening any campaign again refills the form, even
            // at the same version.
            detailsFilledFrom = null;
            binding.shellCampaignName.setText(R.string.brand_eyebrow);
            return;
        }
        binding.workspaceName.setText(campaign.name());
        binding.shellCampaignName.setText(campaign.name());
        // Refilled only when the server copy changes, so typing is not overwritten.
        String filledFrom = campaign.id() + "@" + campaign.version();
        // For example, the form was filled at version 7. A member-list change re-emits the same
        // campaign and leaves the user's typing alone. A copy at version 8 refills all four
        // fields.
        if (!filledFrom.equals(detailsFilledFrom)) {
            detailsFilledFrom = filledFrom;
            binding.workspaceCampaignName.setText(campaign.name());
            binding.workspaceCampaignDescription.setText(campaign.description());
            binding.workspaceCampaignSystemKey.setText(campaign.systemKey());
            binding.workspaceCampaignSystemData.setText(
                    viewModel.prettySystemData(campaign.systemData()));
        }
        // Without manage rights the detail fields stay visible but are disabled; the action
        // buttons are hidden instead.
        CampaignPermissions.Capabilities allowed = capabilities();
        for (View field : List.of(binding.workspaceCampaignName, binding.workspaceCampaignDescription,
                binding.workspaceCampaignSystemKey, binding.workspaceCampaignSystemData)) {
            field.setEnabled(allowed.manage());
        }
        showIf(binding.saveCampaign, allowed.manage());
        showIf(binding.archiveCampaign, allowed.archive());
        showIf(binding.requestCampaignDeletion, allowed.requestDeletion());
        showIf(binding.campaignDeletionActions, allowed.approveDeletion() || allowed.cancelDeletion());
        showIf(binding.addMemberHandle, allowed.manage());
        showIf(binding.addMemberRole, allowed.manage());
        showIf(binding.addMember, allowed.manage());
        // The owner-actions button shows for any membership in the open campaign, whatever the
        // role.
        showIf(binding.ownerActions, myRole() != null);
        List<ApiDtos.CampaignMemberDto> members = viewModel.members().getValue();
        memberAdapter.submitList(members == null ? List.of() : members, allowed.manage());
    }

    private void saveCampaign() {
        String name = text(binding.workspaceCampaignName).trim();
        Map<String, Object> systemData = systemData(binding.workspaceCampaignSystemData);
        if (name.isEmpty()) {
            binding.workspaceCampaignName.setError(getString(R.string.required_field));
            return;
        }
        if (systemData == null) {
            return;
        }
        try {
            viewModel.updateCampaign(name, text(binding.workspaceCampaignDescription),
                    text(binding.workspaceCampaignSystemKey).trim(), systemData);
        } catch (IllegalArgumentException refused) {
            // The edited campaign is checked on this thread before it is sent.
            binding.workspaceCampaignName.setError(refused.getMessage());
        }
    }

    private void showDeletionActions() {
        CampaignPermissions.Capabilities allowed = capabilities();
        // labels and actions are parallel lists, and the tapped index picks the runnable at the
        // same position. For example, with only cancel allowed, index 0 is the cancel action.
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (allowed.approveDeletion()) {
            labels.add(getString(R.string.approve_campaign_deletion));
            // A message of 0 makes confirm show a title-only dialog.
            actions.add(() -> confirm(R.string.approve_campaign_deletion_title, 0,
                    viewModel::approveCampaignDeletion));
        }
        if (allowed.cancelDeletion()) {
            labels.add(getString(R.string.cancel_campaign_deletion));
            actions.add(() -> confirm(R.string.cancel_campaign_deletion_title, 0,
                    viewModel::cancelCampaignDeletion));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.campaign_deletion_actions)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private CampaignPermissions.Capabilities capabilities() {
        ApiDtos.CampaignDto campaign = viewModel.selectedCampaign().getValue();
        CampaignPermissions.DeletionState deletion = viewModel.campaignDeletion().getValue();
        // A missing campaign passes a null status, and a missing deletion state counts as UNKNOWN.
        // evaluate decides with that incomplete input.
        return CampaignPermissions.evaluate(campaign == null ? null : campaign.status(), myRole(),
                deletion == null ? CampaignPermissions.DeletionLookup.UNKNOWN : deletion.lookup());
    }

    /** The signed-in user's membership in the open campaign. */
    private Optional<ApiDtos.CampaignMemberDto> myMember() {
        ApiDtos.UserDto user = viewModel.signedInUser();
        List<ApiDtos.CampaignMemberDto> members = viewModel.members().getValue();
        if (user == null || members == null) {
            return Optional.empty();
        }
        // Matches on the account's user id, not the member id used elsewhere; the first match
        // wins.
        return members.stream().filter(member -> member.userId().equals(user.id())).findFirst();
    }

    /** The signed-in user's role in the open campaign, or null. */
    private ApiDtos.MemberRoleDto myRole() {
        return myMember().map(ApiDtos.CampaignMemberDto::role).orElse(null);
    }

    // ---- Members and owner actions ----

    private void setupMembers() {
        memberAdapter = new MemberAdapter(new MemberAdapter.Listener() {
            @Override
            public void onUpdateRole(ApiDtos.CampaignMemberDto member, ApiDtos.MemberRoleDto role) {
                viewModel.updateMemberRole(member, role);
            }

            @Override
            public void onRemove(ApiDtos.CampaignMemberDto member) {
                confirm(R.string.confirm_remove_member_title, R.string.confirm_remove_member_message,
                        () -> viewModel.removeMember(member));
            }

            @Override
            public void onInviteOwner(ApiDtos.CampaignMemberDto member) {
                confirm(R.string.invite_owner_title, R.string.invite_owner_message,
                        () -> viewModel.inviteOwner(member));
            }
        });
        binding.memberList.setAdapter(memberAdapter);
        viewModel.members().observe(this, members -> binding.noMembers.setVisibility(
                members == null || members.isEmpty() ? View.VISIBLE : View.GONE));
        binding.addMemberRole.setAdapter(roleAdapter());
        // The spinner starts on PLAYER. Its positions line up with ASSIGNABLE_ROLES because
        // roleAdapter lists the roles in that order, and the click handler indexes the list with
        // the position.
        binding.addMemberRole.setSelection(ASSIGNABLE_ROLES.indexOf(ApiDtos.MemberRoleDto.PLAYER));
        binding.addMember.setOnClickListener(view -> {
            String handle = text(binding.addMemberHandle).trim();
            // The handle is sent trimmed and the field is cleared at once, before the view model
            // answers.
            viewModel.addMemberByHandle(handle,
                    ASSIGNABLE_ROLES.get(binding.addMemberRole.getSelectedItemPosition()));
            binding.addMemberHandle.setText(null);
        });
        // Two fixed items: index 0 accepts an owner invitation, and any other index opens
        // self-demotion.
        binding.ownerActions.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle(R.string.owner_actions)
                .setItems(new String[]{getString(R.string.accept_owner_invitation),
                        getString(R.string.self_demote_owner)}, (dialog, which) -> {
                    if (which == 0) {
                        showAcceptOwnerInvitation();
                    } else {
                        showSelfDemote();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
    }

    private void showAcceptOwnerInvitation() {
        TextInputEditText invitationId = new TextInputEditText(this);
        invitationId.setHint(R.string.owner_invitation_id_hint);
        invitationId.setSingleLine(true);
        // OK closes the dialog and passes the typed id to the view model.
        new AlertDialog.Builder(this)
                .setTitle(R.string.accept_owner_invitation_title)
                .setView(padded(invitationId))
                .setPositiveButton(R.string.accept,
                        (dialog, which) -> viewModel.acceptOwnerInvitation(text(invitationId)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Stepping down names the role the owner keeps. */
    private void showSelfDemote() {
        TextView message = new TextView(this);
        message.setText(R.string.self_demote_owner_message);
        Spinner successor = new Spinner(this);
        successor.setAdapter(roleAdapter());
        // GM is the default. The chosen position indexes ASSIGNABLE_ROLES, which has no OWNER
        // entry, so OWNER cannot be chosen as the role to keep.
        successor.setSelection(ASSIGNABLE_ROLES.indexOf(ApiDtos.MemberRoleDto.GM));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(message);
        content.addView(successor);
        new AlertDialog.Builder(this)
                .setTitle(R.string.self_demote_owner_title)
                .setView(padded(content))
                .setPositiveButton(R.string.self_demote_owner, (dialog, which) -> viewModel
                        .selfDemoteOwner(ASSIGNABLE_ROLES.get(successor.getSelectedItemPosition())))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private ArrayAdapter<String> roleAdapter() {
        List<String> labels = new ArrayList<>();
        for (ApiDtos.MemberRoleDto role : ASSIGNABLE_ROLES) {
            // Each enum name is lowercased to form the key, for example SPECTATOR becomes
            // "spectator". The role DTO's names and roleLabel's keys must therefore agree for a
            // role to get its label.
            labels.add(roleLabel(role.name().toLowerCase(Locale.ROOT)));
        }
        return spinnerAdapter(labels);
    }

    /** The label of a role key ("gm", "player", ...); an unknown key shows as it is. */
    private String roleLabel(String roleKey) {
        return switch (roleKey) {
            case "owner" -> getString(R.string.role_owner);
            case "gm" -> getString(R.string.role_gm);
            case "player" -> getString(R.string.role_player);
            case "scribe" -> getString(R.string.role_scribe);
            case "spectator" -> getString(R.string.role_spectator);
            default -> roleKey;
        };
    }

    // ---- Characters ----

    private void setupCharacters() {
        characterAdapter = new CharacterAdapter(this::editCharacter);
        binding.characterList.setAdapter(characterAdapter);
        viewModel.characters().observe(this, characters -> renderCharacters());
        // The member list feeds the assignee spinner and is passed to the character adapter along
        // with the characters. Assignees are rebuilt first.
        viewModel.members().observe(this, members -> {
            renderAssignees();
            renderCharacters();
        });
        binding.saveCharacter.setOnClickListener(view -> saveCharacter());
        binding.deleteCharacter.setOnClickListener(view -> {
            // The edited character is captured when Delete is tapped. The confirmation therefore
            // deletes that character even if the editor changes before OK.
            ApiDtos.CharacterDto character = editingCharacter;
            if (character != null) {
                confirm(R.string.confirm_delete_character_title,
                        R.string.confirm_delete_character_message, () -> {
                            viewModel.deleteCharacter(character);
                            editCharacter(null);
                        });
            }
        });
        binding.clearCharacterEditor.setOnClickListener(view -> editCharacter(null));
        // The editor starts empty, ready for a new character.
        editCharacter(null);
    }

    private void renderCharacters() {
        List<ApiDtos.CharacterDto> characters = viewModel.characters().getValue();
        List<ApiDtos.CampaignMemberDto> members = viewModel.members().getValue();
        List<ApiDtos.CharacterDto> values = characters == null ? List.of() : characters;
        characterAdapter.submit(values, members == null ? List.of() : members);
        binding.noCharacters.setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);
        if (editingCharacter == null) {
            return;
        }
        // Follow the edited character: a newer version (a save, or a reload after a conflict)
        // refills the editor; a character that is gone clears it.
        ApiDtos.CharacterDto current = values.stream()
                .filter(character -> character.id().equals(editingCharacter.id()))
                .findFirst().orElse(null);
        // Any version difference refills the editor, not only a higher one. An unchanged version
        // leaves the user's typing alone.
        if (current == null) {
            editCharacter(null);
        } else if (current.version() != editingCharacter.version()) {
            editCharacter(current);
        }
    }

    /** The campaign's members plus "unassigned", keeping the chosen member. */
    private void renderAssignees() {
        // The chosen member id is read before the adapter is replaced and is then looked up in the
        // new list. A member who has left falls back to unassigned.
        UUID chosen = selectedAssignee();
        List<UUID> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        memberChoices(R.string.unassigned, ids, labels);
        assigneeIds = ids;
        binding.characterAssignee.setAdapter(spinnerAdapter(labels));
        selectAssignee(chosen);
    }

    /** Nobody (labelled {@code unassigned}) and then each member of the open campaign. */
    private void memberChoices(int unassigned, List<UUID> ids, List<String> labels) {
        // The null at index 0 means nobody, so ids and labels stay index-aligned with the spinner
        // built from labels.
        ids.add(null);
        labels.add(getString(unassigned));
        List<ApiDtos.CampaignMemberDto> members = viewModel.members().getValue();
        for (ApiDtos.CampaignMemberDto member : members == null ? List.<ApiDtos.CampaignMemberDto>of() : members) {
            ids.add(member.id());
            labels.add(member.displayName());
        }
    }

    private UUID selectedAssignee() {
        int position = binding.characterAssignee.getSelectedItemPosition();
        // Guards against -1 (INVALID_POSITION) from an empty spinner and against a position beyond
        // the current id list.
        return position >= 0 && position < assigneeIds.size() ? assigneeIds.get(position) : null;
    }

    private void selectAssignee(UUID memberId) {
        // indexOf(null) finds index 0, and an unknown id gives -1, which max turns into 0; both
        // cases select unassigned.
        binding.characterAssignee.setSelection(Math.max(0, assigneeIds.indexOf(memberId)));
    }

    /** Opens a character in the editor, or a new one for null. */
    private void editCharacter(ApiDtos.CharacterDto character) {
        editingCharacter = character;
        binding.characterEditorState.setText(character == null
                ? R.string.character_editor_new : R.string.character_editor_existing);
        binding.characterName.setText(character == null ? null : character.name());
        binding.characterNotes.setText(character == null ? null : character.notes());
        // A new character starts from the system_data_default text, not from an empty field.
        binding.characterSystemData.setText(character == null
                ? getString(R.string.system_data_default)
                : viewModel.prettySystemData(character.systemData()));
        // Clears the validation errors left over from the previous character.
        binding.characterName.setError(null);
        binding.characterSystemData.setError(null);
        selectAssignee(character == null ? null : character.assignedMemberId());
        showIf(binding.deleteCharacter, character != null);
    }

    private void saveCharacter() {
        String name = text(binding.characterName).trim();
        Map<String, Object> systemData = systemData(binding.characterSystemData);
        if (name.isEmpty()) {
            binding.characterName.setError(getString(R.string.required_field));
            return;
        }
        if (systemData == null) {
            return;
        }
        String notes = text(binding.characterNotes);
        // The assignee comes from the spinner position; position 0 gives null, meaning unassigned.
        UUID assignee = selectedAssignee();
        ApiDtos.CharacterDto character = editingCharacter;
        try {
            if (character == null) {
                viewModel.createCharacter(name, notes, assignee, systemData);
                // After a create, the editor resets for another new character. After an update it
                // stays open, and renderCharacters refills it when the new version arrives.
                editCharacter(null);
            } else {
                viewModel.updateCharacter(character, name, notes, assignee, systemData);
            }
        } catch (IllegalArgumentException refused) {
            // The edited character is checked on this thread before it is sent.
            binding.characterName.setError(refused.getMessage());
        }
    }

    // ---- Small helpers ----

    /** The field's JSON object, or null after showing {@code sheet_data_invalid} on it. */
    private Map<String, Object> systemData(TextView field) {
        // The view model parses the text. An invalid result marks the field and returns null, and
        // every caller stops without sending when it gets null.
        SystemDataValidator.Result result = viewModel.parseSystemData(text(field));
        if (!result.isValid()) {
            field.setError(getString(R.string.sheet_data_invalid));
            return null;
        }
        return result.value();
    }

    private void confirm(int title, int message, Runnable action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> action.run())
                .setNegativeButton(R.string.cancel, null);
        // A message of 0 means there is no message resource, which gives a title-only
        // confirmation.
        if (message != 0) {
            builder.setMessage(message);
        }
        builder.show();
    }

    private View padded(View content) {
        LinearLayout frame = new LinearLayout(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        frame.setPadding(padding, padding, padding, 0);
        frame.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return frame;
    }

    private static void showIf(View view, boolean shown) {
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private static String text(TextView field) {
        // A null getText becomes "", so callers can trim and compare without their own null
        // checks.
        return Objects.toString(field.getText(), "");
    }

    // ---- Live and story: feed, composer and draft, connection and presence, story timeline,
    // formula calculator, command sheet, notification hints ----

    /** Tags of the dialog fields this area builds, so tests and accessibility tools find them. */
    static final String TAG_FORMULA_VALUES = "formula_values";
    static final String TAG_FORMULA_EXPRESSIONS = "formula_expressions";
    static final String TAG_COMMAND_SEARCH = "command_sheet_search";
    static final String TAG_COMMAND_RESULTS = "command_sheet_results";
    /** Formula and value names follow the protocol's key rule. */
    private static final Pattern FORMULA_NAME =
            Pattern.compile("^[a-z][a-z0-9_.-]{0,63}$");

    /** The audience the live composer sends to; this screen offers everyone and the DM team. */
    private WorkspaceDtos.AudienceKind liveAudience = WorkspaceDtos.AudienceKind.EVERYONE;
    /** Set while code fills the composer, so the draft watcher does not save it back. */
    private boolean fillingLiveMessage;
    /** The composer text handed to sendLiveMessage; it leaves the field once the draft is cleared. */
    private String sentLiveMessage;
    /** The campaign the composer belongs to; another campaign starts with an empty composer. */
    private UUID liveCampaignId;

    private void setupLiveAndStory() {
        // The campaign socket follows the activity: it connects while started and closes when stopped.
        getLifecycle().addObserver(viewModel.realtime());
        // The feed also re-renders on member changes, because author names and member audiences
        // are looked up in the member list.
        viewModel.chatItems().observe(this, items -> renderLiveFeed());
        viewModel.members().observe(this, members -> renderLiveFeed());
        binding.liveAudience.setOnClickListener(view -> chooseLiveAudience());
        binding.liveSend.setOnClickListener(view -> sendLiveMessage());
        // Every edit saves the draft with the current audience, except while setLiveMessage is
        // filling the field.
        binding.liveMessage.addTextChangedListener(afterEdit(text -> {
            if (!fillingLiveMessage) {
                viewModel.saveLiveDraft(text.toString(), liveAudience);
            }
        }));
        // Only a change of campaign id resets the composer. A re-emission of the same campaign,
        // for example at a new version, keeps the typed text.
        viewModel.selectedCampaign().observe(this, campaign -> {
            UUID id = campaign == null ? null : campaign.id();
            if (!Objects.equals(id, liveCampaignId)) {
                liveCampaignId = id;
                sentLiveMessage = null;
                setLiveMessage("");
            }
        });
        // Restored drafts go through restoreLiveDraft, which never replaces text the user has
        // typed.
        viewModel.liveDraft().observe(this, this::restoreLiveDraft);
        viewModel.liveDraftAudience().observe(this, audience -> {
            if (audience != null) {
                liveAudience = audience;
                renderLiveAudience();
            }
        });
        viewModel.connectionState().observe(this, state -> renderConnection());
        viewModel.connectionDetail().observe(this, detail -> renderConnection());
        viewModel.presence().observe(this, names -> renderPresence());
        viewModel.storyTimeline().observe(this, this::renderStoryTimeline);
        binding.formulaCalculator.setOnClickListener(view -> showFormulaCalculator());
        viewModel.formulaResults().observe(this, this::showFormulaResults);
        // The command sheet opens from the app's name in the shell header (and Ctrl+K).
        binding.shellWordmark.setOnClickListener(view -> showCommandSheet());
        viewModel.notificationHints().observe(this, this::postNotificationHints);
        // These first renders set the labels before any LiveData has a value: the audience starts
        // as everyone and the connection as disconnected.
        renderLiveAudience();
        renderConnection();
        renderPresence();
    }

    private void renderLiveFeed() {
        List<WorkspaceDtos.ChatItem> items = viewModel.chatItems().getValue();
        List<WorkspaceDtos.ChatItem> values = items == null ? List.of() : items;
        // The feed is rebuilt from scratch on each call. Rows are inflated without being attached
        // and then added one by one.
        binding.liveFeed.removeAllViews();
        for (WorkspaceDtos.ChatItem item : values) {
            ItemChatBinding row = ItemChatBinding.inflate(getLayoutInflater(), binding.liveFeed, false);
            String author = memberName(item.authorMemberId());
            row.chatSemantic.setText(semanticLabel(item.semanticKind()));
            row.chatMeta.setText(getString(R.string.live_feed_meta, author, timeOf(item.createdAt()))
                    + " · " + audienceLabel(item.audience()));
            row.chatContent.setText(item.content());
            // The content description joins author and text, so a screen reader reads each row as
            // a single item.
            row.getRoot().setContentDescription(getString(R.string.live_feed_item, author, item.content()));
            binding.liveFeed.addView(row.getRoot());
        }
        showIf(binding.liveFeedEmpty, values.isEmpty());
    }

    private void chooseLiveAudience() {
        String[] labels = {getString(R.string.audience_everyone), getString(R.string.audience_dm_team)};
        // Only two audiences are offered: index 1 is the DM team and index 0 is everyone. The
        // dialog opens with the current one checked.
        int checked = liveAudience == WorkspaceDtos.AudienceKind.DM_TEAM ? 1 : 0;
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_audience)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    liveAudience = which == 1 ? WorkspaceDtos.AudienceKind.DM_TEAM
                            : WorkspaceDtos.AudienceKind.EVERYONE;
                    renderLiveAudience();
                    // The new audience is saved with the current text at once, because changing
                    // the audience edits no text and so does not reach the watcher.
                    viewModel.saveLiveDraft(text(binding.liveMessage), liveAudience);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void renderLiveAudience() {
        // Wraps the kind in an Audience with empty role and member lists. audienceLabel reads
        // those lists only for ROLES and MEMBERS.
        binding.liveAudience.setText(audienceLabel(
                new WorkspaceDtos.Audience(liveAudience, List.of(), List.of())));
    }

    private void sendLiveMessage() {
        String message = text(binding.liveMessage).trim();
        // A leading "/" makes the view model send it as a chat command.
        sentLiveMessage = text(binding.liveMessage);
        // sentLiveMessage keeps the untrimmed field text, so restoreLiveDraft can compare it with
        // the field exactly. For example, typed "hi " is sent as "hi", and a field still holding
        // "hi " is cleared when the empty draft arrives.
        viewModel.sendLiveMessage(message, liveAudience);
    }

    /**
     * A restored draft fills an empty composer; the empty draft the view model posts after a send
     * clears the text that was sent. Text typed meanwhile is kept.
     */
    private void restoreLiveDraft(String draft) {
        String current = text(binding.liveMessage);
        if (draft == null || draft.isEmpty()) {
            // If the user typed after sending, current differs from the sent text and nothing is
            // cleared. The marker then stays until a matching empty draft arrives or the campaign
            // changes.
            if (sentLiveMessage != null && current.equals(sentLiveMessage)) {
                sentLiveMessage = null;
                setLiveMessage("");
            }
        } else if (current.isEmpty()) {
            // A non-empty draft fills only an empty field; it never overwrites typed text.
            setLiveMessage(draft);
        }
    }

    private void setLiveMessage(String value) {
        fillingLiveMessage = true;
        // The finally resets the flag even if setText throws, so later edits are saved as drafts
        // again.
        try {
            binding.liveMessage.setText(value);
            binding.liveMessage.setError(null);
        } finally {
            fillingLiveMessage = false;
        }
    }

    private void renderConnection() {
        CampaignRealtimeClient.ConnectionState state = viewModel.connectionState().getValue();
        if (state == null) {
            // A connection state with no value yet is shown as disconnected.
            state = CampaignRealtimeClient.ConnectionState.DISCONNECTED;
        }
        int label;
        int hint;
        switch (state) {
            case DISCONNECTED -> {
                label = R.string.connection_disconnected;
                hint = R.string.connection_hint_disconnected;
            }
            case CONNECTING -> {
                label = R.string.connection_connecting;
                hint = R.string.connection_hint_connecting;
            }
            case CONNECTED -> {
                label = R.string.connection_connected;
                hint = R.string.connection_hint_connected;
            }
            case RETRYING -> {
                label = R.string.connection_retrying;
                hint = R.string.connection_hint_retrying;
            }
            case ACCESS_REVOKED -> {
                label = R.string.connection_access_revoked;
                hint = R.string.connection_hint_access_revoked;
            }
            // Any state without its own case shows the error label with the disconnected hint.
            default -> {
                label = R.string.connection_error;
                hint = R.string.connection_hint_disconnected;
            }
        }
        String detail = viewModel.connectionDetail().getValue();
        binding.connectionState.setText(label);
        // A missing or blank detail leaves the hint alone; otherwise the hint and detail are
        // joined by a single space.
        binding.connectionHint.setText(detail == null || detail.isBlank()
                ? getString(hint) : getString(hint) + " " + detail);
        // The shell header uses its own short text when connected and the full state label in
        // every other state.
        binding.shellConnection.setText(state == CampaignRealtimeClient.ConnectionState.CONNECTED
                ? R.string.shell_connected : label);
        binding.connectionCard.setContentDescription(
                getString(R.string.connection_status_accessibility, getString(label)));
    }

    private void renderPresence() {
        List<String> names = viewModel.presence().getValue();
        List<String> present = names == null ? List.of() : names;
        // The count's plural form follows the number of names. The names appear on a second line,
        // joined by ", ", only when someone is present.
        String count = getResources().getQuantityString(R.plurals.presence_count, present.size(),
                present.size());
        binding.presenceState.setText(present.isEmpty() ? count
                : count + "\n" + getString(R.string.presence_names, String.join(", ", present)));
    }

    private void renderStoryTimeline(WorkspaceDtos.StoryTimeline timeline) {
        List<WorkspaceDtos.StoryTimelineItem> items = timeline == null ? List.of() : timeline.items();
        binding.storyTimeline.removeAllViews();
        for (WorkspaceDtos.StoryTimelineItem item : items) {
            ItemStoryTimelineBinding row = ItemStoryTimelineBinding.inflate(getLayoutInflater(),
                    binding.storyTimeline, false);
            WorkspaceDtos.SessionSummary session = item.session();
            row.storySessionTitle.setText(session.title());
            // A session without an end time counts as active. The meta line ends with its start
            // time, or not_available when there is none.
            row.storySessionMeta.setText(getString(session.endedAt() == null
                    ? R.string.story_session_active : R.string.story_session_ended)
                    + " · " + timeOf(session.startedAt()));
            StringBuilder scenes = new StringBuilder();
            for (WorkspaceDtos.SceneSummary scene : item.scenes()) {
                if (scenes.length() > 0) {
                    scenes.append('\n');
                }
                // Scene positions are zero-based and shown one-based. For example, position 0
                // prints as "1. " followed by the title and whether the scene is active or ended.
                scenes.append(scene.position() + 1).append(". ").append(scene.title()).append(" · ")
                        .append(getString(scene.endedAt() == null
                                ? R.string.story_scene_active : R.string.story_scene_ended));
            }
            // A session without scenes shows the story_no_scenes text instead of an empty line.
            row.storyScenes.setText(scenes.length() == 0 ? getString(R.string.story_no_scenes) : scenes);
            binding.storyTimeline.addView(row.getRoot());
        }
        showIf(binding.storyTimelineEmpty, items.isEmpty());
    }

    /** Values ({@code name=value} lines) and formulas ({@code name=expression} lines). */
    private void showFormulaCalculator() {
        TextInputEditText values = multiLineField(R.string.formula_values_hint, TAG_FORMULA_VALUES);
        TextInputEditText formulas = multiLineField(R.string.formula_expressions_hint,
                TAG_FORMULA_EXPRESSIONS);
        // The positive button gets no listener here. Setting one after show() replaces the
        // dialog's automatic dismiss, so the handler decides when to close.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.formula_calculator_title)
                .setView(padded(column(values, formulas)))
                .setPositiveButton(R.string.evaluate, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Bad input keeps the dialog open with the reason on the field; nothing is sent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            Map<String, Long> parsedValues = parseFormulaValues(text(values));
            // Values are checked first; when they fail, the formulas are not parsed at all.
            if (parsedValues == null) {
                values.setError(getString(R.string.formula_input_invalid));
                return;
            }
            Map<String, String> parsedFormulas = parseFormulaLines(text(formulas));
            if (parsedFormulas == null) {
                formulas.setError(getString(R.string.formula_input_invalid));
                return;
            }
            viewModel.evaluateFormulas(parsedValues, parsedFormulas);
            dialog.dismiss();
        });
    }

    /** {@code name=value} lines of whole numbers; null when unreadable. */
    private Map<String, Long> parseFormulaValues(String input) {
        Map<String, Long> values = new LinkedHashMap<>();
        // \R matches any line break, \r\n included, so text pasted from other systems splits the
        // same way. Blank lines are skipped.
        for (String line : input.split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            // The line splits at the first '=' and both sides are trimmed. For example, "hp = 12"
            // gives name "hp" and value 12. A line without '=' makes the whole input null.
            int equals = line.indexOf('=');
            if (equals < 0) {
                return null;
            }
            String name = line.substring(0, equals).trim();
            try {
                long value = Long.parseLong(line.substring(equals + 1).trim());
                // Names must match FORMULA_NAME: a lowercase letter followed by up to 63 lowercase
                // letters, digits, '_', '.' or '-'. Names must be unique, and values must lie
                // within ±1,000,000,000,000. "Str=3", a second "hp" or 2000000000000 each make the
                // result null, as does a value that Long cannot parse.
                if (!FORMULA_NAME.matcher(name).matches() || values.containsKey(name)
                        || value < -1_000_000_000_000L || value > 1_000_000_000_000L) {
                    return null;
                }
                values.put(name, value);
            } catch (NumberFormatException notANumber) {
                return null;
            }
        }
        // More than 200 values rejects the whole input; the count is checked after every line has
        // parsed.
        return values.size() > 200 ? null : values;
    }

    /** {@code name=expression} lines; null when a line is malformed. */
    private static Map<String, String> parseFormulaLines(String input) {
        Map<String, String> formulas = new LinkedHashMap<>();
        for (String line : input.split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            int equals = line.indexOf('=');
            if (equals < 0) {
                return null;
            }
            String name = line.substring(0, equals).trim();
            // Everything after the first '=' is the expression, so "total = a + b = c" keeps "a +
            // b = c" for the evaluator to judge.
            String expression = line.substring(equals + 1).trim();
            // Expressions must be 1 to 200 characters long and names unique. Past the loop, more
            // than 50 formulas makes the whole input null.
            if (!FORMULA_NAME.matcher(name).matches() || expression.isEmpty()
                    || expression.length() > 200 || formulas.containsKey(name)) {
                return null;
            }
            formulas.put(name, expression);
        }
        return formulas.size() > 50 ? null : formulas;
    }

    private void showFormulaResults(Map<String, Long> results) {
        // A null value shows nothing, so clearing the results raises no dialog.
        if (results == null) {
            return;
        }
        StringBuilder lines = new StringBuilder();
        // A TreeMap sorts the lines by name. For example, {b=2, a=1} prints "a = 1" and then "b =
        // 2", whatever order the view model used.
        for (Map.Entry<String, Long> result : new TreeMap<>(results).entrySet()) {
            if (lines.length() > 0) {
                lines.append('\n');
            }
            lines.append(result.getKey()).append(" = ").append(result.getValue());
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.formula_results_title)
                .setMessage(lines)
                .setPositiveButton(R.string.close, null)
                .show();
        // The results are marked handled right after the dialog is shown.
        viewModel.formulaResultsHandled();
    }

    /** Searches {@link ClientActionRegistry}; choosing an action goes to its destination. */
    private void showCommandSheet() {
        TextInputEditText search = new TextInputEditText(this);
        search.setHint(R.string.command_sheet_search_hint);
        search.setSingleLine(true);
        search.setTag(TAG_COMMAND_SEARCH);
        TextView supporting = new TextView(this);
        supporting.setText(R.string.command_sheet_supporting);
        ListView results = new ListView(this);
        results.setTag(TAG_COMMAND_RESULTS);
        results.setContentDescription(getString(R.string.command_sheet_results));
        // shown mirrors the adapter's rows one to one, so a tapped position maps back to its
        // action.
        List<ClientActionRegistry.Action> shown = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, new ArrayList<>());
        results.setAdapter(adapter);
        // Each refresh searches the registry with the current text and rebuilds both lists
        // together. Unavailable actions stay listed, with a suffix.
        Runnable refresh = () -> {
            shown.clear();
            shown.addAll(ClientActionRegistry.search(text(search)));
            adapter.clear();
            for (ClientActionRegistry.Action action : shown) {
                adapter.add(commandEnabled(action) ? action.title()
                        : action.title() + getString(R.string.command_unavailable_suffix));
            }
        };
        search.addTextChangedListener(afterEdit(text -> refresh.run()));
        // Runs once before the dialog shows, filling the list with the results for an empty query.
        refresh.run();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.command_sheet_title)
                .setView(padded(column(supporting, search, results)))
                .setNegativeButton(R.string.close, null)
                .show();
        results.setOnItemClickListener((parent, view, position, id) -> {
            ClientActionRegistry.Action action = shown.get(position);
            // A disabled action only shows a toast and leaves the sheet open.
            if (!commandEnabled(action)) {
                Toast.makeText(this, R.string.command_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            runCommand(action);
        });
    }

    /** Whether the signed-in member may use the action in the open campaign now. */
    private boolean commandEnabled(ClientActionRegistry.Action action) {
        ApiDtos.MemberRoleDto role = myRole();
        WorkspaceDtos.CampaignHub hub = viewModel.campaignHub().getValue();
        // The role DTO is converted to the domain MemberRole by constant name, so both enums must
        // share their names. The other two arguments say whether a campaign is open and whether
        // its hub has an active session.
        return action.enabled(role == null ? null : MemberRole.valueOf(role.name()),
                viewModel.selectedCampaign().getValue() != null,
                hub != null && hub.activeSession() != null);
    }

    private void runCommand(ClientActionRegistry.Action action) {
        // First moves to the action's destination. OVERVIEW maps to DASHBOARD, and SOCIAL clicks
        // the social button instead of navigating.
        switch (action.destination()) {
            case HOME -> navigateTo(PrimaryDestination.HOME);
            case LIVE -> navigateTo(PrimaryDestination.LIVE);
            case OVERVIEW -> navigateTo(PrimaryDestination.DASHBOARD);
            case STORY -> navigateTo(PrimaryDestination.STORY);
            case WORLD -> navigateTo(PrimaryDestination.WORLD);
            case CAMPAIGN_ACCESS -> navigateTo(PrimaryDestination.CAMPAIGN_ACCESS);
            case STUDIO -> navigateTo(PrimaryDestination.STUDIO);
            case CHARACTER -> navigateTo(PrimaryDestination.CHARACTERS);
            case MORE -> navigateTo(PrimaryDestination.MORE);
            case SOCIAL -> binding.socialButton.performClick();
        }
        // Live actions start the matching chat command in the composer.
        switch (action.id()) {
            case "chat.post" -> binding.liveMessage.requestFocus();
            // Prefills that end in a space leave the cursor where arguments are typed next.
            case "session.start" -> prefillLiveMessage("/session start ");
            case "session.end" -> prefillLiveMessage("/session end");
            case "roll.request" -> prefillLiveMessage("/roll ");
            // map.reveal opens a map, and the last two ids open their own dialogs. Any other id
            // only navigates.
            case "map.reveal" -> openLiveMap();
            case "appearance.open" -> showAppearanceDialog();
            case "community.browse" -> showCommunitySearch();
            default -> {
            }
        }
    }

    private void prefillLiveMessage(String command) {
        // fillingLiveMessage is not set here, so the watcher also saves the prefilled command as
        // the draft.
        binding.liveMessage.setText(command);
        binding.liveMessage.setSelection(command.length());
        binding.liveMessage.requestFocus();
    }

    /** Ctrl+K opens the command sheet; the registry's Ctrl shortcuts run their actions. */
    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        // Shortcuts need a signed-in user; otherwise the key goes to the default handling.
        if (event.isCtrlPressed() && Boolean.TRUE.equals(viewModel.authenticated().getValue())) {
            if (keyCode == KeyEvent.KEYCODE_K) {
                showCommandSheet();
                return true;
            }
            // Builds the registry's shortcut form from the key code, for example KEYCODE_S becomes
            // "Ctrl+S". The comparison below ignores case.
            String key = "Ctrl+" + KeyEvent.keyCodeToString(keyCode)
                    .replace("KEYCODE_", "").toUpperCase(Locale.ROOT);
            // The first action whose shortcut matches and that is enabled runs. A matching action
            // that is disabled lets the search continue.
            for (ClientActionRegistry.Action action : ClientActionRegistry.all()) {
                if (action.shortcut().equalsIgnoreCase(key) && commandEnabled(action)) {
                    runCommand(action);
                    return true;
                }
            }
        }
        return super.onKeyShortcut(keyCode, event);
    }

    /** Each new notification item becomes a system notification that opens its campaign. */
    private void postNotificationHints(List<WorkspaceDtos.NotificationItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (WorkspaceDtos.NotificationItem item : items) {
            NativeNotifications.show(this, item);
        }
        // The list is marked handled once every item has been posted.
        viewModel.notificationHintsHandled();
    }

    private String semanticLabel(WorkspaceDtos.SemanticKind kind) {
        // Fixed English labels, not string resources.
        return switch (kind) {
            case NARRATION -> "Narration";
            case IN_CHARACTER -> "In character";
            case OOC -> "Out of character";
            case ROLL -> "Roll";
            case WHISPER -> "Whisper";
            case LOOT -> "Loot";
            case NOTE -> "Note";
            case SYSTEM -> "System";
            case ACTION -> "Action";
        };
    }

    /** Who sees an item or resource. */
    private String audienceLabel(WorkspaceDtos.Audience audience) {
        return switch (audience.kind()) {
            case EVERYONE -> getString(R.string.audience_everyone);
            case DM_TEAM -> getString(R.string.audience_dm_team);
            case ROLES -> {
                List<String> roles = new ArrayList<>();
                // Role keys become role labels and member ids become display names, each joined
                // with ", ". A member no longer in the list shows not_available.
                audience.roleKeys().forEach(key -> roles.add(roleLabel(key)));
                yield String.join(", ", roles);
            }
            case MEMBERS -> {
                List<String> names = new ArrayList<>();
                audience.memberIds().forEach(id -> names.add(memberName(id)));
                yield String.join(", ", names);
            }
            case PERSONAL -> {
                // A personal audience is shown as the signed-in user's own name, or not_available
                // without one.
                ApiDtos.UserDto user = viewModel.signedInUser();
                yield user == null ? getString(R.string.not_available) : user.displayName();
            }
        };
    }

    private String memberName(UUID memberId) {
        List<ApiDtos.CampaignMemberDto> members = viewModel.members().getValue();
        // Scans the current member list; a null id or a missing list falls through to
        // not_available.
        if (members != null && memberId != null) {
            for (ApiDtos.CampaignMemberDto member : members) {
                if (member.id().equals(memberId)) {
                    return member.displayName();
                }
            }
        }
        return getString(R.string.not_available);
    }

    private String timeOf(Instant instant) {
        return instant == null ? getString(R.string.not_available)
                : DateUtils.formatDateTime(this, instant.toEpochMilli(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    private TextInputEditText multiLineField(int hint, String tag) {
        TextInputEditText field = new TextInputEditText(this);
        field.setHint(hint);
        field.setTag(tag);
        // At least three lines tall. NO_SUGGESTIONS turns off keyboard suggestions for the names,
        // expressions and JSON typed here.
        field.setMinLines(3);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return field;
    }

    /** A watcher that runs {@code edited} after each change of the text. */
    private static TextWatcher afterEdit(Consumer<Editable> edited) {
        // Only afterTextChanged passes the text on; the other two callbacks do nothing.
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                edited.accept(text);
            }
        };
    }

    private LinearLayout column(View... views) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        for (View view : views) {
            // Each child fills the column's width and wraps its own height.
            column.addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return column;
    }

    // ---- World and studio: resources, tactical map, media upload, audio cues, inventory ----

    static final String TAG_RESOURCE_KIND = "resource_kind";
    static final String TAG_RESOURCE_TITLE = "resource_title";
    static final String TAG_RESOURCE_BODY = "resource_body";
    static final String TAG_INVENTORY_ACTION = "inventory_action";
    static final String TAG_INVENTORY_SHOP = "inventory_shop";
    static final String TAG_INVENTORY_QUANTITY = "inventory_quantity";
    static final String TAG_INVENTORY_CURRENCY = "inventory_currency";
    static final String TAG_INVENTORY_REASON = "inventory_reason";
    /** The types the upload picker offers: the closed set {@link WorkspaceDtos.UploadContentType}. */
    private static final String[] UPLOAD_TYPES = {"image/png", "image/jpeg", "image/webp",
            "audio/mpeg", "audio/ogg", "audio/wav", "application/pdf", "text/plain", "text/markdown"};

    /** The system document picker for media uploads. */
    private final ActivityResultLauncher<String[]> mediaPicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::mediaPicked);

    private void setupWorldAndStudio() {
        // Resources and members both re-render the resource rows and the inventory, because the
        // rows need resource titles and the member-based role and audience names.
        viewModel.workspaceResources().observe(this, resources -> {
            renderResources();
            renderInventory();
        });
        viewModel.members().observe(this, members -> {
            renderResources();
            renderInventory();
        });
        viewModel.inventoryTransactions().observe(this, transactions -> renderInventory());
        binding.newWorkspaceResource.setOnClickListener(view -> showNewResourceDialog());
        binding.openLiveMap.setOnClickListener(view -> openLiveMap());
        // UPLOAD_TYPES are passed as the picker's MIME filters; mediaPicked receives the chosen
        // document.
        binding.uploadWorkspaceMedia.setOnClickListener(view -> mediaPicker.launch(UPLOAD_TYPES));
        binding.newInventoryTransaction.setOnClickListener(view -> showNewInventoryDialog());
    }

    private List<WorkspaceDtos.WorkspaceResource> resources() {
        // A null value becomes an empty list; the world helpers read resources through here.
        List<WorkspaceDtos.WorkspaceResource> resources = viewModel.workspaceResources().getValue();
        return resources == null ? List.of() : resources;
    }

    private void renderResources() {
        List<WorkspaceDtos.WorkspaceResource> resources = resources();
        binding.worldResourceList.removeAllViews();
        // Computed once per render. It depends on the member list, and a member change triggers a
        // new render.
        boolean manager = isManager();
        for (WorkspaceDtos.WorkspaceResource resource : resources) {
            ItemWorkspaceResourceBinding row = ItemWorkspaceResourceBinding.inflate(
                    getLayoutInflater(), binding.worldResourceList, false);
            row.resourceKind.setText(resourceKindLabel(resource.kind()));
            row.resourceTitle.setText(resource.title());
            // The meta line shows the audience, the version and, after a dot, the time of the last
            // update.
            row.resourceMeta.setText(getString(R.string.world_resource_meta,
                    audienceLabel(resource.audience()), resource.version())
                    + " · " + timeOf(resource.updatedAt()));
            row.resourceBodySummary.setText(bodySummary(resource));
            boolean editable = canEditResource(resource);
            boolean map = resource.kind() == WorkspaceDtos.ResourceKind.MAP;
            showIf(row.openTacticalMap, map);
            // The map button shows on every map row. Its text says open for users who may edit and
            // view for the rest.
            row.openTacticalMap.setText(editable ? R.string.open_tactical_map : R.string.view_tactical_map);
            row.openTacticalMap.setOnClickListener(view -> openTacticalMap(resource));
            showIf(row.audioCueControls, resource.kind() == WorkspaceDtos.ResourceKind.AUDIO_CUE);
            // Audio controls are visible on audio cues but enabled only for owners and GMs.
            for (View control : List.of(row.playAudioCue, row.pauseAudioCue, row.stopAudioCue)) {
                control.setEnabled(manager);
            }
            row.playAudioCue.setOnClickListener(view -> viewModel.playAudioCue(resource));
            row.pauseAudioCue.setOnClickListener(view -> viewModel.pauseAudioCue(resource));
            row.stopAudioCue.setOnClickListener(view -> viewModel.stopAudioCue(resource));
            boolean sheet = resource.kind() == WorkspaceDtos.ResourceKind.CHARACTER_SHEET;
            boolean template = resource.kind() == WorkspaceDtos.ResourceKind.SCHEMA_TEMPLATE;
            // The JSON editor button appears on character sheets and schema templates that the
            // user may edit.
            showIf(row.editCharacterSheet, (sheet || template) && editable);
            row.editCharacterSheet.setText(template ? R.string.edit_schema_template : R.string.edit_character_sheet);
            row.editCharacterSheet.setOnClickListener(view -> showBodyEditor(resource));
            binding.worldResourceList.addView(row.getRoot());
        }
        showIf(binding.worldResourceEmpty, resources.isEmpty());
    }

    private String resourceKindLabel(WorkspaceDtos.ResourceKind kind) {
        return switch (kind) {
            case CHAPTER -> "Chapter";
            case NOTE -> "Note";
            case HANDOUT -> "Handout";
            case SCHEMA_TEMPLATE -> "Schema template";
            case CHARACTER_SHEET -> "Character sheet";
            case ITEM -> "Item";
            case SHOP -> "Shop";
            case LOOT_TABLE -> "Loot table";
            case MAP -> "Map";
            case ENCOUNTER -> "Encounter";
            case AUDIO_CUE -> "Audio cue";
        };
    }

    /** One line about a resource's body, read through its kind's record where it has one. */
    private String bodySummary(WorkspaceDtos.WorkspaceResource resource) {
        try {
            switch (resource.kind()) {
                case MAP -> {
                    // Shows three plural counts, for example 4 objects · 2 layers · 3 initiative
                    // entries, each worded by its plurals resource.
                    WorkspaceDtos.MapBody map = container.mapper().convertValue(resource.body(),
                            WorkspaceDtos.MapBody.class);
                    return getResources().getQuantityString(R.plurals.tactical_map_objects,
                            map.objects().size(), map.objects().size())
                            + " · " + getResources().getQuantityString(R.plurals.tactical_map_layers,
                            map.layers().size(), map.layers().size())
                            + " · " + getResources().getQuantityString(R.plurals.tactical_map_initiative,
                            map.initiative().size(), map.initiative().size());
                }
                case AUDIO_CUE -> {
                    WorkspaceDtos.AudioCueBody cue = container.mapper().convertValue(resource.body(),
                            WorkspaceDtos.AudioCueBody.class);
                    // A cue with no playback state yet shows the waiting text.
                    return cue.playback() == null ? getString(R.string.audio_cue_waiting)
                            : getString(R.string.audio_cue_status, playbackLabel(cue.playback()));
                }
                case CHARACTER_SHEET -> {
                    WorkspaceDtos.CharacterSheetBody sheet = container.mapper().convertValue(
                            resource.body(), WorkspaceDtos.CharacterSheetBody.class);
                    List<String> parts = new ArrayList<>();
                    // Currencies are sorted by key and come first, then inventory entries with
                    // titles and quantities, for example "gold 12, Rope ×2 (equipped)". With both
                    // empty, only the label shows.
                    sheet.currencies().entrySet().stream().sorted(Map.Entry.comparingByKey())
                            .forEach(entry -> parts.add(entry.getKey() + " " + entry.getValue()));
                    for (WorkspaceDtos.SheetInventoryEntry entry : sheet.inventory()) {
                        parts.add(resourceTitle(entry.itemId()) + " ×" + entry.quantity()
                                + (entry.equipped() ? " (equipped)" : ""));
                    }
                    return parts.isEmpty() ? getString(R.string.sheet_summary)
                            : getString(R.string.sheet_summary) + ": " + String.join(", ", parts);
                }
                case SCHEMA_TEMPLATE -> {
                    WorkspaceDtos.SchemaTemplateBody template = container.mapper().convertValue(
                            resource.body(), WorkspaceDtos.SchemaTemplateBody.class);
                    List<String> fields = new ArrayList<>();
                    template.fields().forEach(field -> fields.add(field.label()));
                    return getString(R.string.template_summary) + ": " + String.join(", ", fields);
                }
                default -> {
                    // Other kinds show the filename and content type when the body has a filename,
                    // and otherwise the body's JSON squeezed onto one line.
                    Object filename = resource.body().get("filename");
                    if (filename != null) {
                        return filename + " · " + resource.body().get("contentType");
                    }
                    String json = viewModel.prettySystemData(resource.body()).replaceAll("\\s+", " ");
                    // JSON longer than 160 characters is cut to 160 and ends with an ellipsis.
                    return json.length() > 160 ? json.substring(0, 160) + "…" : json;
                }
            }
        } catch (IllegalArgumentException unreadable) {
            // A body that cannot be converted to its kind's record shows not_available for that
            // row, instead of failing the whole list.
            return getString(R.string.not_available);
        }
    }

    private String playbackLabel(WorkspaceDtos.AudioPlaybackState playback) {
        // The position is read as milliseconds. For example, 125000 gives 125000 / 60000 = 2
        // minutes and 125000 / 1000 % 60 = 5 seconds, shown as "2:05".
        int position = AndroidAudioCuePlayer.synchronizedPosition(playback, Instant.now());
        String at = String.format(Locale.ROOT, "%d:%02d", position / 60_000, position / 1000 % 60);
        return switch (playback.action()) {
            case PLAY -> getString(R.string.play_audio_cue) + " · " + at;
            case PAUSE -> getString(R.string.pause_audio_cue) + " · " + at;
            // A stopped cue shows no time.
            case STOP -> getString(R.string.stop_audio_cue);
        };
    }

    private String resourceTitle(UUID id) {
        if (id == null) {
            return getString(R.string.not_available);
        }
        // A null id, or an id not in the current resource list, shows not_available.
        return resources().stream().filter(resource -> resource.id().equals(id))
                .map(WorkspaceDtos.WorkspaceResource::title).findFirst()
                .orElse(getString(R.string.not_available));
    }

    private boolean isManager() {
        ApiDtos.MemberRoleDto role = myRole();
        // Only OWNER and GM count. A user without a membership has a null role and is not a
        // manager.
        return role == ApiDtos.MemberRoleDto.OWNER || role == ApiDtos.MemberRoleDto.GM;
    }

    /** The signed-in user's member id in the open campaign, or null. */
    private UUID myMemberId() {
        return myMember().map(ApiDtos.CampaignMemberDto::id).orElse(null);
    }

    /** Owners and GMs edit every resource; other members the ones they own. */
    private boolean canEditResource(WorkspaceDtos.WorkspaceResource resource) {
        return isManager() || resource.ownerMemberId().equals(myMemberId());
    }

    /** Kind, title and audience. */
    private void showNewResourceDialog() {
        List<WorkspaceDtos.ResourceKind> kinds = new ArrayList<>();
        List<String> kindLabels = new ArrayList<>();
        // kinds lists the offered kinds in enum order without AUDIO_CUE. Spinner positions
        // therefore index kinds, not the enum's ordinals.
        for (WorkspaceDtos.ResourceKind kind : WorkspaceDtos.ResourceKind.values()) {
            // Audio cues come from an uploaded audio file (Upload media).
            if (kind != WorkspaceDtos.ResourceKind.AUDIO_CUE) {
                kinds.add(kind);
                kindLabels.add(resourceKindLabel(kind));
            }
        }
        Spinner kind = spinner(kindLabels, TAG_RESOURCE_KIND);
        // NOTE is preselected.
        kind.setSelection(kinds.indexOf(WorkspaceDtos.ResourceKind.NOTE));
        TextInputEditText title = new TextInputEditText(this);
        title.setHint(R.string.resource_title_hint);
        title.setSingleLine(true);
        title.setTag(TAG_RESOURCE_TITLE);
        Spinner audience = spinner(List.of(getString(R.string.audience_everyone),
                getString(R.string.audience_dm_team)), null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.new_workspace_resource_title)
                .setView(padded(column(label(R.string.resource_type_label), kind, title,
                        label(R.string.resource_audience_label), audience)))
                .setPositiveButton(R.string.create, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = text(title).trim();
            WorkspaceDtos.ResourceKind chosen = kinds.get(kind.getSelectedItemPosition());
            // Audience position 1 is the DM team and anything else is everyone. The body comes
            // from starterBody for the chosen kind, and the title is sent trimmed.
            viewModel.createWorkspaceResource(chosen, name, audience.getSelectedItemPosition() == 1
                    ? WorkspaceDtos.AudienceKind.DM_TEAM : WorkspaceDtos.AudienceKind.EVERYONE,
                    starterBody(chosen));
            dialog.dismiss();
        });
    }

    /** A new resource's first body: a template needs one field, the rest start empty. */
    private static Map<String, Object> starterBody(WorkspaceDtos.ResourceKind kind) {
        if (kind != WorkspaceDtos.ResourceKind.SCHEMA_TEMPLATE) {
            // Kinds other than templates get an empty, immutable map.
            return Map.of();
        }
        // One number field keyed "level", labelled "Level", in section "General" at position 0,
        // defaulting to 1, editable by players and not a quick action. The null defaults are put
        // explicitly, which a LinkedHashMap accepts and Map.of would reject.
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("key", "level");
        field.put("label", "Level");
        field.put("section", "General");
        field.put("position", 0);
        field.put("kind", "number");
        field.put("defaultNumber", 1);
        field.put("defaultText", null);
        field.put("defaultBoolean", null);
        field.put("formula", null);
        field.put("quickAction", false);
        field.put("playerEditable", true);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("fields", List.of(field));
        body.put("systemData", Map.of());
        return body;
    }

    /** A JSON editor for a character sheet's or schema template's body. */
    private void showBodyEditor(WorkspaceDtos.WorkspaceResource resource) {
        TextInputEditText body = multiLineField(R.string.system_data_hint, TAG_RESOURCE_BODY);
        body.setText(viewModel.prettySystemData(resource.body()));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(resource.kind() == WorkspaceDtos.ResourceKind.SCHEMA_TEMPLATE
                        ? R.string.edit_schema_template : R.string.edit_character_sheet)
                .setView(padded(body))
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Uses the same JSON check as systemData: invalid JSON marks the field and the dialog
        // stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            Map<String, Object> value = systemData(body);
            if (value == null) {
                return;
            }
            viewModel.updateWorkspaceResourceBody(resource, value);
            dialog.dismiss();
        });
    }

    /** {@code open_live_map}: the newest map of the campaign. */
    private void openLiveMap() {
        // Takes the first MAP in the resource list's order. Without any map, the map_no_objects
        // toast shows.
        for (WorkspaceDtos.WorkspaceResource resource : resources()) {
            if (resource.kind() == WorkspaceDtos.ResourceKind.MAP) {
                openTacticalMap(resource);
                return;
            }
        }
        Toast.makeText(this, R.string.map_no_objects, Toast.LENGTH_SHORT).show();
    }

    /** The tactical map dialog: tools, layers, owner, inspector, initiative, encounter, zoom; save. */
    private void openTacticalMap(WorkspaceDtos.WorkspaceResource resource) {
        WorkspaceDtos.MapBody body;
        // A body that does not convert to MapBody stops here with a toast, and no dialog opens.
        try {
            body = container.mapper().convertValue(resource.body(), WorkspaceDtos.MapBody.class);
        } catch (IllegalArgumentException invalid) {
            Toast.makeText(this, R.string.tactical_map_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        boolean editable = canEditResource(resource);
        DialogTacticalMapBinding map = DialogTacticalMapBinding.inflate(getLayoutInflater());
        TacticalMapView view = map.tacticalMapView;
        // Each change the map view reports updates the status text and re-renders the layer
        // controls, which depend on the selected layer.
        view.setMap(body, editable, (changed, status) -> {
            map.mapStatus.setText(status);
            renderMapLayers(map, editable);
        });
        // LinkedHashMap keeps the buttons in order. The same map serves as a radio group when a
        // tool is clicked.
        Map<MaterialButton, TacticalMapView.Tool> tools = new LinkedHashMap<>();
        tools.put(map.toolPan, TacticalMapView.Tool.PAN);
        tools.put(map.toolMeasure, TacticalMapView.Tool.MEASURE);
        tools.put(map.toolMove, TacticalMapView.Tool.MOVE);
        tools.put(map.toolToken, TacticalMapView.Tool.TOKEN);
        tools.put(map.toolAssignOwner, TacticalMapView.Tool.ASSIGN_OWNER);
        tools.put(map.toolRemoveToken, TacticalMapView.Tool.REMOVE_TOKEN);
        tools.put(map.toolPin, TacticalMapView.Tool.PIN);
        tools.put(map.toolAnnotation, TacticalMapView.Tool.ANNOTATION);
        tools.put(map.toolFog, TacticalMapView.Tool.FOG);
        tools.put(map.toolFogPolygon, TacticalMapView.Tool.FOG_POLYGON);
        tools.put(map.toolReveal, TacticalMapView.Tool.REVEAL);
        tools.forEach((button, tool) -> {
            // Viewers keep PAN and MEASURE; every other tool needs edit rights.
            boolean viewing = tool == TacticalMapView.Tool.PAN || tool == TacticalMapView.Tool.MEASURE;
            button.setEnabled(editable || viewing);
            button.setOnClickListener(clicked -> {
                view.setTool(tool);
                // Checks only the clicked button and unchecks all the others.
                tools.keySet().forEach(other -> other.setChecked(other == button));
                map.mapStatus.setText(toolStatus(tool));
            });
        });
        // The dialog opens with MEASURE checked and its ready text.
        map.toolMeasure.setChecked(true);
        map.mapStatus.setText(R.string.map_measure_ready);
        // The factors 1.25 and 0.8 are reciprocal, so one zoom in followed by one zoom out returns
        // to the same scale.
        map.mapZoomIn.setOnClickListener(clicked -> view.zoomBy(1.25));
        map.mapZoomOut.setOnClickListener(clicked -> view.zoomBy(0.8));
        map.mapZoomReset.setOnClickListener(clicked -> view.resetViewport());
        setupMapLayers(map, editable);
        setupTokenOwner(map);
        map.mapObjectLabel.addTextChangedListener(afterEdit(text -> view.setObjectLabel(text.toString())));
        map.mapInitiativeEarlier.setOnClickListener(clicked -> view.moveActiveInitiative(-1));
        map.mapInitiativeLater.setOnClickListener(clicked -> view.moveActiveInitiative(1));
        map.mapNextTurn.setOnClickListener(clicked -> view.advanceInitiative());
        map.mapPreviousTurn.setOnClickListener(clicked -> view.retreatInitiative());
        map.mapEncounterStart.setOnClickListener(clicked -> view.startEncounter());
        map.mapEncounterEnd.setOnClickListener(clicked -> view.endEncounter());
        map.mapObjectInspector.setOnClickListener(clicked -> showMapInspector(map));
        // Initiative, encounter, token-owner and label controls are disabled for viewers.
        for (View control : List.of(map.mapInitiativeEarlier, map.mapInitiativeLater, map.mapNextTurn,
                map.mapPreviousTurn, map.mapEncounterStart, map.mapEncounterEnd, map.mapTokenOwner,
                map.mapObjectLabel)) {
            control.setEnabled(editable);
        }
        // The background is fetched only when the map names an upload; otherwise the map has no
        // background image.
        if (body.uploadId() != null) {
            loadMapBackground(map, body.uploadId());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(resource.title())
                .setView(map.getRoot());
        if (editable) {
            builder.setPositiveButton(R.string.save, (dialog, which) -> {
                // Save sends the map only when it differs by equals from the body loaded at open
                // time. Saving an unchanged map makes no request.
                if (!view.map().equals(body)) {
                    viewModel.updateTacticalMap(resource, view.map());
                }
            }).setNegativeButton(R.string.cancel, null);
        } else {
            builder.setPositiveButton(R.string.close, null);
        }
        builder.show();
    }

    private String toolStatus(TacticalMapView.Tool tool) {
        // Tools that act on an existing token add the choose-token prompt to their status.
        return switch (tool) {
            case PAN -> getString(R.string.map_tool_pan);
            case MEASURE -> getString(R.string.map_measure_ready);
            case MOVE -> getString(R.string.map_tool_move) + " · " + getString(R.string.map_choose_token);
            case TOKEN -> getString(R.string.map_tool_token);
            case ASSIGN_OWNER -> getString(R.string.map_tool_assign_owner) + " · "
                    + getString(R.string.map_choose_token);
            case REMOVE_TOKEN -> getString(R.string.map_tool_remove_token) + " · "
                    + getString(R.string.map_choose_token);
            case PIN -> getString(R.string.map_tool_pin);
            case ANNOTATION -> getString(R.string.map_tool_annotation);
            case FOG -> getString(R.string.map_tool_fog);
            case FOG_POLYGON -> getString(R.string.map_tool_fog_polygon);
            case REVEAL -> getString(R.string.map_tool_reveal);
        };
    }

    private void loadMapBackground(DialogTacticalMapBinding map, UUID uploadId) {
        map.mapStatus.setText(R.string.map_background_loading);
        // The callback may run off the main thread. The file is decoded there, and only the view
        // update moves to the main thread.
        viewModel.downloadTacticalMapImage(uploadId).whenComplete((image, failure) -> {
            Bitmap bitmap = null;
            if (image != null) {
                bitmap = BitmapFactory.decodeFile(image.file().getPath());
                // The temporary file is deleted after the decode attempt, whether decoding worked
                // or not.
                image.file().delete();
            }
            Bitmap decoded = bitmap;
            runOnUiThread(() -> {
                // If the activity was destroyed during the download, the bitmap is dropped.
                if (isDestroyed()) {
                    return;
                }
                // A failed download and an undecodable file both leave decoded null and show the
                // failure text.
                if (decoded != null) {
                    map.tacticalMapView.setBackgroundBitmap(decoded);
                    map.mapStatus.setText(R.string.map_background_ready);
                } else {
                    map.mapStatus.setText(R.string.map_background_failed);
                }
            });
        });
    }

    /** The layer spinner and the buttons acting on the chosen layer. */
    private void setupMapLayers(DialogTacticalMapBinding map, boolean editable) {
        TacticalMapView view = map.tacticalMapView;
        map.mapLayer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                List<WorkspaceDtos.MapLayer> layers = view.layers();
                // Ignores the layer that is already selected. The setSelection made by
                // renderMapLayers, which triggers this listener, therefore does not start another
                // render.
                if (position >= 0 && position < layers.size()
                        && !layers.get(position).id().equals(view.selectedLayerId())) {
                    view.selectLayer(layers.get(position).id());
                    renderMapLayers(map, editable);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        map.mapLayerAdd.setOnClickListener(clicked -> askLayer(null, (name, kind) ->
                // A GM layer is never visible to players.
                view.addLayer(name, kind, kind != WorkspaceDtos.MapLayerKind.GM)));
        // Rename keeps the layer's visibility and lock, and ignores the kind that askLayer hands
        // back.
        map.mapLayerRename.setOnClickListener(clicked -> {
            WorkspaceDtos.MapLayer layer = view.selectedLayer();
            if (layer != null) {
                askLayer(layer, (name, kind) ->
                        view.updateSelectedLayer(name, layer.visibleToPlayers(), layer.locked()));
            }
        });
        // +1 moves the selected layer up and -1 moves it down.
        map.mapLayerUp.setOnClickListener(clicked -> view.moveSelectedLayer(1));
        map.mapLayerDown.setOnClickListener(clicked -> view.moveSelectedLayer(-1));
        // Lock and visibility each flip one flag and pass the layer's other values through
        // unchanged.
        map.mapLayerLock.setOnClickListener(clicked -> {
            WorkspaceDtos.MapLayer layer = view.selectedLayer();
            if (layer != null) {
                view.updateSelectedLayer(layer.name(), layer.visibleToPlayers(), !layer.locked());
            }
        });
        map.mapLayerVisibility.setOnClickListener(clicked -> {
            WorkspaceDtos.MapLayer layer = view.selectedLayer();
            if (layer != null) {
                view.updateSelectedLayer(layer.name(), !layer.visibleToPlayers(), layer.locked());
            }
        });
        map.mapLayerDelete.setOnClickListener(clicked -> view.removeSelectedLayer());
        renderMapLayers(map, editable);
    }

    private void renderMapLayers(DialogTacticalMapBinding map, boolean editable) {
        TacticalMapView view = map.tacticalMapView;
        List<WorkspaceDtos.MapLayer> layers = view.layers();
        List<String> labels = new ArrayList<>();
        // Stays 0 when no layer id matches the selected one.
        int selected = 0;
        for (int i = 0; i < layers.size(); i++) {
            WorkspaceDtos.MapLayer layer = layers.get(i);
            // Each label adds the DM-team text when the layer is hidden from players and the lock
            // text when it is locked.
            labels.add(layer.name() + (layer.visibleToPlayers() ? "" : " · " + getString(R.string.audience_dm_team))
                    + (layer.locked() ? " · " + getString(R.string.map_layer_lock) : ""));
            if (layer.id().equals(view.selectedLayerId())) {
                selected = i;
            }
        }
        map.mapLayer.setAdapter(spinnerAdapter(labels));
        map.mapLayer.setContentDescription(getString(R.string.map_layer_selector));
        // false means no animation. The listener's guard keeps this selection from re-rendering
        // the layers again.
        map.mapLayer.setSelection(selected, false);
        WorkspaceDtos.MapLayer layer = view.selectedLayer();
        // Button texts offer the opposite of the current state: a locked layer offers unlock, and
        // a visible layer offers DM-only.
        map.mapLayerLock.setText(layer != null && layer.locked() ? R.string.map_layer_unlock : R.string.map_layer_lock);
        map.mapLayerVisibility.setText(layer != null && layer.visibleToPlayers()
                ? R.string.map_layer_make_dm_only : R.string.map_layer_make_visible);
        for (View control : List.of(map.mapLayerAdd, map.mapLayerRename, map.mapLayerUp, map.mapLayerDown,
                map.mapLayerLock, map.mapLayerVisibility, map.mapLayerDelete)) {
            // Every layer button needs edit rights, and all but Add also need a selected layer.
            control.setEnabled(editable && (control == map.mapLayerAdd || layer != null));
        }
    }

    /** Asks for a layer name (and, for a new layer, its kind). */
    private void askLayer(WorkspaceDtos.MapLayer existing,
                          BiConsumer<String, WorkspaceDtos.MapLayerKind> done) {
        TextInputEditText name = new TextInputEditText(this);
        name.setHint(R.string.map_layer_name_hint);
        name.setSingleLine(true);
        if (existing != null) {
            name.setText(existing.name());
        }
        List<WorkspaceDtos.MapLayerKind> kinds = List.of(WorkspaceDtos.MapLayerKind.values());
        List<String> kindLabels = new ArrayList<>();
        // Labels capitalise the constant's name, for example TOKENS becomes "Tokens".
        kinds.forEach(kind -> kindLabels.add(kind.name().charAt(0)
                + kind.name().substring(1).toLowerCase(Locale.ROOT)));
        Spinner kind = spinner(kindLabels, null);
        kind.setSelection(kinds.indexOf(WorkspaceDtos.MapLayerKind.TOKENS));
        // A rename shows only the name field. The kind spinner still exists, and its TOKENS
        // default is what done receives.
        View content = existing == null ? column(name, kind) : name;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(existing == null ? R.string.map_layer_add : R.string.map_layer_rename)
                .setView(padded(content))
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            String value = text(name).trim();
            // An empty name keeps the dialog open with an error; the callback runs only for a
            // non-empty trimmed name.
            if (value.isEmpty()) {
                name.setError(getString(R.string.required_field));
                return;
            }
            done.accept(value, kinds.get(kind.getSelectedItemPosition()));
            dialog.dismiss();
        });
    }

    /** The owner new tokens (and the assign-owner tool) get: a member or nobody. */
    private void setupTokenOwner(DialogTacticalMapBinding map) {
        List<UUID> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        memberChoices(R.string.map_token_unassigned, ids, labels);
        map.mapTokenOwner.setAdapter(spinnerAdapter(labels));
        map.mapTokenOwner.setContentDescription(getString(R.string.map_token_owner));
        map.mapTokenOwner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // Positions map through ids; position 0 is nobody (null).
                map.tacticalMapView.setTokenOwnerMemberId(position < ids.size() ? ids.get(position) : null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                map.tacticalMapView.setTokenOwnerMemberId(null);
            }
        });
    }

    /** Lists the map's objects; choosing one opens its editor. */
    private void showMapInspector(DialogTacticalMapBinding map) {
        List<WorkspaceDtos.MapObject> objects = map.tacticalMapView.objects();
        if (objects.isEmpty()) {
            map.mapStatus.setText(R.string.map_no_objects);
            return;
        }
        // Each label is the kind label, then ": " and the object's label when it has one, then the
        // coordinates, for example "Token: Goblin (3, 4)".
        String[] labels = objects.stream().map(object -> mapObjectKindLabel(object.kind())
                + (object.label().isEmpty() ? "" : ": " + object.label())
                + " (" + object.x() + ", " + object.y() + ")")
                .toArray(String[]::new);
        new AlertDialog.Builder(this)
                .setTitle(R.string.map_object_inspector_title)
                .setItems(labels, (dialog, which) -> editMapObject(map, objects.get(which)))
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private String mapObjectKindLabel(WorkspaceDtos.MapObjectKind kind) {
        return switch (kind) {
            case TOKEN -> getString(R.string.map_tool_token);
            case PIN -> getString(R.string.map_tool_pin);
            case LABEL -> getString(R.string.map_object_label);
            case ANNOTATION -> getString(R.string.map_tool_annotation);
            case FOG_RECT -> getString(R.string.map_tool_fog);
            case FOG_POLYGON -> getString(R.string.map_tool_fog_polygon);
        };
    }

    /** Position, size, label, layer and (for tokens) owner and initiative of one map object. */
    private void editMapObject(DialogTacticalMapBinding map, WorkspaceDtos.MapObject object) {
        TacticalMapView view = map.tacticalMapView;
        TextInputEditText x = numberField(R.string.map_object_x, null, object.x());
        TextInputEditText y = numberField(R.string.map_object_y, null, object.y());
        TextInputEditText width = numberField(R.string.map_object_width, null, object.width());
        TextInputEditText height = numberField(R.string.map_object_height, null, object.height());
        TextInputEditText labelField = new TextInputEditText(this);
        labelField.setHint(R.string.map_object_label);
        labelField.setSingleLine(true);
        labelField.setText(object.label());
        List<WorkspaceDtos.MapLayer> layers = view.layers();
        List<String> layerNames = new ArrayList<>();
        layers.forEach(layer -> layerNames.add(layer.name()));
        Spinner layer = spinner(layerNames, null);
        // Selects the layer whose id matches the object's layer; with no match, the spinner stays
        // at position 0.
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(object.layerId())) {
                layer.setSelection(i);
            }
        }
        List<UUID> ownerIds = new ArrayList<>();
        List<String> ownerNames = new ArrayList<>();
        memberChoices(R.string.map_token_unassigned, ownerIds, ownerNames);
        Spinner owner = spinner(ownerNames, null);
        // The owner position comes from indexOf; an owner missing from the member list falls back
        // to position 0, nobody.
        owner.setSelection(Math.max(0, ownerIds.indexOf(object.memberId())));
        boolean token = object.kind() == WorkspaceDtos.MapObjectKind.TOKEN;
        LinearLayout content = column(label(R.string.map_object_details), x, y, width, height, labelField,
                label(R.string.map_object_layer), layer);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.map_object_edit);
        // A one-element array lets the initiative buttons' lambdas dismiss a dialog that is only
        // created further down.
        AlertDialog[] shown = new AlertDialog[1];
        if (token) {
            content.addView(label(R.string.map_object_owner));
            content.addView(owner);
            // Read from the view's current map, so the button text matches the initiative list as
            // it stands.
            boolean inInitiative = view.map().initiative().stream()
                    .anyMatch(entry -> entry.tokenId().equals(object.id()));
            MaterialButton initiative = new MaterialButton(this);
            initiative.setText(inInitiative ? R.string.map_initiative_remove : R.string.map_initiative_add);
            initiative.setOnClickListener(clicked -> {
                // Toggling or activating takes effect at once and closes the editor without
                // applying the other fields.
                view.toggleInitiative(object.id());
                shown[0].dismiss();
            });
            MaterialButton active = new MaterialButton(this);
            active.setText(R.string.map_initiative_make_active);
            active.setEnabled(inInitiative);
            active.setOnClickListener(clicked -> {
                view.setActiveInitiative(object.id());
                shown[0].dismiss();
            });
            content.addView(initiative);
            content.addView(active);
        }
        // Delete removes the object at once and keeps the button's default dismiss. Save gets its
        // own handler after show().
        AlertDialog dialog = builder.setView(padded(scroll(content)))
                .setPositiveButton(R.string.save, null)
                .setNeutralButton(R.string.map_object_delete, (clicked, which) -> view.removeObject(object.id()))
                .setNegativeButton(R.string.cancel, null)
                .show();
        shown[0] = dialog;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            Integer valueX = number(x);
            Integer valueY = number(y);
            Integer valueWidth = number(width);
            Integer valueHeight = number(height);
            // number() has already marked any unparsable field; the dialog stays open for a
            // correction.
            if (valueX == null || valueY == null || valueWidth == null || valueHeight == null) {
                return;
            }
            // Objects other than tokens always send a null owner. The label loses its surrounding
            // whitespace.
            view.updateObject(object.id(), layers.get(layer.getSelectedItemPosition()).id(), valueX, valueY,
                    valueWidth, valueHeight, text(labelField).strip(),
                    token ? ownerIds.get(owner.getSelectedItemPosition()) : null);
            dialog.dismiss();
        });
    }

    private TextInputEditText numberField(int hint, String tag, int value) {
        return numberField(getString(hint), tag, value);
    }

    private TextInputEditText numberField(CharSequence hint, String tag, int value) {
        TextInputEditText field = new TextInputEditText(this);
        field.setHint(hint);
        field.setTag(tag);
        field.setSingleLine(true);
        // Signed input lets negative coordinates be typed.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.setText(String.valueOf(value));
        return field;
    }

    /** The field's whole number, or null after showing {@code map_object_invalid_number} on it. */
    private Integer number(TextView field) {
        try {
            // The text is trimmed before parsing. A number outside the int range also throws
            // NumberFormatException and is marked the same way.
            return Integer.parseInt(text(field).trim());
        } catch (NumberFormatException invalid) {
            field.setError(getString(R.string.map_object_invalid_number));
            return null;
        }
    }

    /** The picked file: its type decides the resource (audio cue, map or handout). */
    private void mediaPicked(Uri uri) {
        // A null URI means the picker was closed without a choice.
        if (uri == null) {
            return;
        }
        String name = displayName(uri);
        WorkspaceDtos.UploadContentType type = uploadType(uri, name);
        // An unsupported type or an unreadable file stops here, before the audience question.
        if (type == null || !readable(uri)) {
            Toast.makeText(this, R.string.upload_file_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        String[] audiences = {getString(R.string.audience_everyone), getString(R.string.audience_dm_team)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.upload_audience_title)
                .setItems(audiences, (dialog, which) -> {
                    WorkspaceDtos.AudienceKind audience = which == 1
                            ? WorkspaceDtos.AudienceKind.DM_TEAM : WorkspaceDtos.AudienceKind.EVERYONE;
                    // Audio becomes an audio cue, images ask whether they are a map or a handout,
                    // and every other type becomes a handout.
                    switch (type) {
                        case AUDIO_MPEG, AUDIO_OGG, AUDIO_WAV ->
                                upload(uri, name, type, WorkspaceDtos.ResourceKind.AUDIO_CUE, audience);
                        default -> {
                            if (type.wireValue().startsWith("image/")) {
                                chooseImagePurpose(uri, name, type, audience);
                            } else {
                                upload(uri, name, type, WorkspaceDtos.ResourceKind.HANDOUT, audience);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void chooseImagePurpose(Uri uri, String name, WorkspaceDtos.UploadContentType type,
                                    WorkspaceDtos.AudienceKind audience) {
        List<WorkspaceDtos.ResourceKind> purposes = List.of(WorkspaceDtos.ResourceKind.MAP,
                WorkspaceDtos.ResourceKind.HANDOUT);
        // labels and purposes share indices: 0 is the map and 1 is the handout.
        String[] labels = {resourceKindLabel(purposes.get(0)), resourceKindLabel(purposes.get(1))};
        new AlertDialog.Builder(this)
                .setTitle(R.string.upload_image_purpose_title)
                .setItems(labels, (dialog, which) -> upload(uri, name, type, purposes.get(which), audience))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void upload(Uri uri, String name, WorkspaceDtos.UploadContentType type,
                        WorkspaceDtos.ResourceKind target, WorkspaceDtos.AudienceKind audience) {
        // The view model reads the file twice (measure, then send), so each read opens it anew.
        viewModel.uploadWorkspaceMedia(name, type, target, audience,
                () -> getContentResolver().openInputStream(uri));
    }

    /** The document's display name, made a plain file name. */
    private String displayName(Uri uri) {
        String name = null;
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Only the first column of the first row is read; a null value counts as no name.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException unavailable) {
            // Some providers answer no columns; the path is used instead.
        }
        if (name == null || name.isBlank()) {
            name = uri.getLastPathSegment();
        }
        // Slashes, backslashes and NUL characters become underscores, for example "maps/cave.png"
        // becomes "maps_cave.png". The result is then trimmed.
        name = name == null ? "" : name.replaceAll("[/\\\\\\x00]", "_").trim();
        // An empty name, "." or ".." becomes "upload".
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = "upload";
        }
        // Beyond 240 characters the tail is kept, so the extension survives; a 300-character name
        // loses its first 60.
        return name.length() > 240 ? name.substring(name.length() - 240) : name;
    }

    /** The upload type from the provider, else from the name's extension; null when unsupported. */
    private WorkspaceDtos.UploadContentType uploadType(Uri uri, String name) {
        String type = null;
        try {
            type = getContentResolver().getType(uri);
        } catch (RuntimeException unavailable) {
            // Fall back to the extension.
        }
        if (type != null) {
            try {
                // Parameters after ';' are dropped and the rest is lowercased, for example
                // "Image/JPEG; q=1" becomes "image/jpeg". A type outside the supported set falls
                // through to the extension.
                return WorkspaceDtos.UploadContentType.fromWireValue(
                        type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT));
            } catch (IllegalArgumentException unsupported) {
                // The extension may still name a supported type.
            }
        }
        int dot = name.lastIndexOf('.');
        // The extension is what follows the last dot, lowercased, so "Cave.Map.PNG" gives "png". A
        // name without a dot gives "", which maps to null.
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return switch (extension) {
            case "png" -> WorkspaceDtos.UploadContentType.IMAGE_PNG;
            case "jpg", "jpeg" -> WorkspaceDtos.UploadContentType.IMAGE_JPEG;
            case "webp" -> WorkspaceDtos.UploadContentType.IMAGE_WEBP;
            case "mp3" -> WorkspaceDtos.UploadContentType.AUDIO_MPEG;
            case "ogg", "oga", "opus" -> WorkspaceDtos.UploadContentType.AUDIO_OGG;
            case "wav" -> WorkspaceDtos.UploadContentType.AUDIO_WAV;
            case "pdf" -> WorkspaceDtos.UploadContentType.APPLICATION_PDF;
            case "txt" -> WorkspaceDtos.UploadContentType.TEXT_PLAIN;
            case "md", "markdown" -> WorkspaceDtos.UploadContentType.TEXT_MARKDOWN;
            default -> null;
        };
    }

    private boolean readable(Uri uri) {
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            // Reads one byte: an empty file returns -1 and counts as unreadable, as do a null
            // stream and any exception.
            return stream != null && stream.read() >= 0;
        } catch (IOException | RuntimeException unreadable) {
            return false;
        }
    }

    private void renderInventory() {
        List<WorkspaceDtos.InventoryTransaction> transactions = viewModel.inventoryTransactions().getValue();
        List<WorkspaceDtos.InventoryTransaction> values = transactions == null ? List.of() : transactions;
        binding.inventoryTransactionList.removeAllViews();
        boolean manager = isManager();
        for (WorkspaceDtos.InventoryTransaction transaction : values) {
            ItemInventoryTransactionBinding row = ItemInventoryTransactionBinding.inflate(
                    getLayoutInflater(), binding.inventoryTransactionList, false);
            // Each row starts with the action name and the lowercased status.
            row.inventoryAction.setText(MainViewModel.inventoryActionName(transaction.action()) + " · "
                    + transaction.status().name().toLowerCase(Locale.ROOT));
            // The summary shows the quantity × item title, then the target sheet's title. Source
            // sheet, shop and currency follow when present.
            StringBuilder summary = new StringBuilder(getString(R.string.inventory_transaction_summary,
                    transaction.quantity() + " × " + resourceTitle(transaction.itemResourceId()),
                    resourceTitle(transaction.targetSheetId())));
            if (transaction.sourceSheetId() != null) {
                summary.append(" · ").append(resourceTitle(transaction.sourceSheetId()));
            }
            if (transaction.shopResourceId() != null) {
                summary.append(" · ").append(resourceTitle(transaction.shopResourceId()));
            }
            if (transaction.currencyKey() != null) {
                summary.append(" · ").append(transaction.currencyKey());
            }
            row.inventorySummary.setText(summary);
            boolean pending = transaction.status() == WorkspaceDtos.InventoryStatus.PENDING;
            // The decision reason is shown only when the transaction has one.
            showIf(row.inventoryDecisionReason, transaction.decisionReason() != null);
            row.inventoryDecisionReason.setText(transaction.decisionReason());
            // Approve and reject appear only on pending requests, and only for owners and GMs.
            showIf(row.inventoryDecisionActions, pending && manager);
            row.inventoryApprove.setOnClickListener(view -> decideInventory(transaction, true));
            row.inventoryReject.setOnClickListener(view -> decideInventory(transaction, false));
            binding.inventoryTransactionList.addView(row.getRoot());
        }
        showIf(binding.inventoryTransactionEmpty, values.isEmpty());
    }

    /** Approving or rejecting needs a reason of at least three characters. */
    private void decideInventory(WorkspaceDtos.InventoryTransaction transaction, boolean approve) {
        TextInputEditText reason = new TextInputEditText(this);
        reason.setHint(R.string.inventory_decision_reason);
        reason.setTag(TAG_INVENTORY_REASON);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(approve ? R.string.approve : R.string.reject)
                .setView(padded(reason))
                .setPositiveButton(approve ? R.string.approve : R.string.reject, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Trimmed before counting, so "  ok " has two characters and is refused.
            String value = text(reason).trim();
            if (value.length() < 3) {
                reason.setError(getString(R.string.required_field));
                return;
            }
            viewModel.decideInventoryTransaction(transaction, approve, value);
            dialog.dismiss();
        });
    }

    /** Action, item, target and source sheet, shop, quantity and currency of a new request. */
    private void showNewInventoryDialog() {
        // Actions are listed in enum order, so spinner positions index actions.
        List<WorkspaceDtos.InventoryAction> actions = List.of(WorkspaceDtos.InventoryAction.values());
        List<String> actionLabels = new ArrayList<>();
        actions.forEach(action -> actionLabels.add(MainViewModel.inventoryActionName(action)));
        Spinner action = spinner(actionLabels, TAG_INVENTORY_ACTION);
        List<UUID> items = resourceIds(WorkspaceDtos.ResourceKind.ITEM, false);
        List<UUID> sheets = resourceIds(WorkspaceDtos.ResourceKind.CHARACTER_SHEET, false);
        // Sources and shops start with a null entry shown as "—", so a request may name neither.
        // Items and target sheets have no such entry.
        List<UUID> sources = resourceIds(WorkspaceDtos.ResourceKind.CHARACTER_SHEET, true);
        List<UUID> shops = resourceIds(WorkspaceDtos.ResourceKind.SHOP, true);
        Spinner item = spinner(resourceLabels(items), null);
        Spinner target = spinner(resourceLabels(sheets), null);
        Spinner source = spinner(resourceLabels(sources), null);
        Spinner shop = spinner(resourceLabels(shops), TAG_INVENTORY_SHOP);
        TextInputEditText quantity = numberField("Quantity", TAG_INVENTORY_QUANTITY, 1);
        TextInputEditText currency = new TextInputEditText(this);
        currency.setHint("Currency for a purchase, for example gold");
        currency.setSingleLine(true);
        currency.setTag(TAG_INVENTORY_CURRENCY);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.new_inventory_transaction)
                .setView(padded(scroll(column(action,
                        labelText(resourceKindLabel(WorkspaceDtos.ResourceKind.ITEM)), item,
                        labelText("Target sheet"), target, labelText("Source sheet"), source,
                        labelText(resourceKindLabel(WorkspaceDtos.ResourceKind.SHOP)), shop,
                        quantity, currency))))
                .setPositiveButton(R.string.submit, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // With no items or no sheets, those spinners are empty and their position would be -1,
            // so submission is refused before any list is indexed.
            if (items.isEmpty() || sheets.isEmpty()) {
                Toast.makeText(this, R.string.required_field, Toast.LENGTH_SHORT).show();
                return;
            }
            long amount;
            try {
                // An unparsable quantity becomes 0 and then fails the 1 to 1,000,000 range, like
                // any other out-of-range number.
                amount = Long.parseLong(text(quantity).trim());
            } catch (NumberFormatException invalid) {
                amount = 0;
            }
            if (amount < 1 || amount > 1_000_000) {
                quantity.setError(getString(R.string.required_field));
                return;
            }
            // The currency key is lowercased, for example "Gold" becomes "gold", and an empty key
            // is sent as null.
            String currencyKey = text(currency).trim().toLowerCase(Locale.ROOT);
            UUID targetSheet = sheets.get(target.getSelectedItemPosition());
            UUID sourceSheet = sources.get(source.getSelectedItemPosition());
            viewModel.requestInventoryTransaction(actions.get(action.getSelectedItemPosition()),
                    items.get(item.getSelectedItemPosition()), targetSheet, sourceSheet,
                    shops.get(shop.getSelectedItemPosition()), amount,
                    currencyKey.isEmpty() ? null : currencyKey);
            dialog.dismiss();
        });
    }

    /** The ids of the campaign's resources of a kind; with {@code none}, a null entry first. */
    private List<UUID> resourceIds(WorkspaceDtos.ResourceKind kind, boolean none) {
        List<UUID> ids = new ArrayList<>();
        // With none set, index 0 is null; it lines up with the "—" label that resourceLabels gives
        // a null id.
        if (none) {
            ids.add(null);
        }
        for (WorkspaceDtos.WorkspaceResource resource : resources()) {
            if (resource.kind() == kind) {
                ids.add(resource.id());
            }
        }
        return ids;
    }

    private List<String> resourceLabels(List<UUID> ids) {
        List<String> labels = new ArrayList<>();
        for (UUID id : ids) {
            labels.add(id == null ? "—" : resourceTitle(id));
        }
        return labels;
    }

    private Spinner spinner(List<String> labels, String tag) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(spinnerAdapter(labels));
        spinner.setTag(tag);
        return spinner;
    }

    private ArrayAdapter<String> spinnerAdapter(List<String> labels) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        return scroll;
    }

    private TextView label(int text) {
        return labelText(getString(text));
    }

    private TextView labelText(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        return label;
    }

    // ---- Social: the drawer, friends and private attachments ----

    static final String TAG_FRIEND_HANDLE = "friend_handle";
    /** The friend actions of the manage-friends dialog, in the order its spinner lists them. */
    private static final List<ProductionAuth.SocialAction> FRIEND_ACTIONS = List.of(
            ProductionAuth.SocialAction.SEND_REQUEST, ProductionAuth.SocialAction.ACCEPT_REQUEST,
            ProductionAuth.SocialAction.DECLINE_REQUEST, ProductionAuth.SocialAction.CANCEL_REQUEST,
            ProductionAuth.SocialAction.REMOVE_FRIEND, ProductionAuth.SocialAction.REFRESH);

    /**
     * Null until setupSocial runs; handleBack checks for null before using it.
     */
    private SocialDrawerController socialDrawer;
    /** The system picker for a private attachment. */
    private final ActivityResultLauncher<String[]> attachmentPicker =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::attachmentPicked);
    /** The system "save as" picker for a downloaded private attachment. */
    private final ActivityResultLauncher<String> attachmentSaver =
            registerForActivityResult(new ActivityResultContracts.CreateDocument(), this::attachmentTargetPicked);
    /** The attachment download running while the user picks where to save it. */
    private CompletableFuture<MinoNorApi.DownloadedAttachment>
            pendingAttachment;

    private void setupSocial() {
        // The controller is handed callbacks into this activity: the friends dialog, the
        // campaign-access destination, closing navigation, refreshing the scrim, the attachment
        // picker and downloadAttachment.
        socialDrawer = new SocialDrawerController(this, binding, viewModel,
                getResources().getBoolean(R.bool.is_tablet_layout),
                this::showManageFriends,
                () -> navigateTo(PrimaryDestination.CAMPAIGN_ACCESS),
                this::closeNavigation,
                this::updateScrim,
                () -> attachmentPicker.launch(UPLOAD_TYPES),
                this::downloadAttachment);
        // Starts the controller's observation with this activity as lifecycle owner.
        socialDrawer.observe(this);
        // The direct-message channel is open while the screen is started and someone is signed in.
        getLifecycle().addObserver(viewModel.socialRealtime());
        // The scrim lies behind both overlays: a tap closes whichever is open.
        binding.shellScrim.setOnClickListener(view -> {
            closeNavigation();
            socialDrawer.closeForNavigation();
        });
        binding.manageAzasFriends.setOnClickListener(view -> showManageFriends());
        // The friends summary is re-rendered from every new social snapshot.
        viewModel.socialSnapshot().observe(this, this::renderFriends);
        // Only a sign-in loads: a repeated true (an MFA step) may come after a sign-out has begun.
        Transformations.distinctUntilChanged(viewModel.authenticated()).observe(this, signedIn -> {
            if (Boolean.TRUE.equals(signedIn)) {
                viewModel.refreshSocial();
            }
        });
    }

    /** {@code friend_list_summary}: the friends from the social snapshot. */
    private void renderFriends(WorkspaceDtos.SocialSnapshot snapshot) {
        List<String> names = new ArrayList<>();
        if (snapshot != null) {
            for (WorkspaceDtos.SocialPerson friend : snapshot.friends()) {
                // Without a display name a friend shows as "@handle"; otherwise as "Name
                // (@handle)".
                names.add(friend.displayName() == null ? "@" + friend.handle()
                        : friend.displayName() + " (@" + friend.handle() + ")");
            }
        }
        binding.friendListSummary.setText(names.isEmpty() ? getString(R.string.no_friends)
                : getString(R.string.friends_summary, String.join(", ", names)));
    }

    /** A friend action for a handle; it continues through the browser hand-off like sign-in. */
    private void showManageFriends() {
        Spinner action = new Spinner(this);
        List<String> labels = new ArrayList<>();
        for (ProductionAuth.SocialAction candidate : FRIEND_ACTIONS) {
            labels.add(friendActionLabel(candidate));
        }
        action.setAdapter(spinnerAdapter(labels));
        TextInputEditText handle = new TextInputEditText(this);
        handle.setHint(R.string.friend_handle_hint);
        handle.setSingleLine(true);
        handle.setTag(TAG_FRIEND_HANDLE);
        // The dialog repeats the friends summary text as it was on the panel when the dialog
        // opened.
        TextView friends = labelText(text(binding.friendListSummary));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.manage_azas_friends_title)
                .setView(padded(column(friends, action, handle)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.continue_in_browser, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The position indexes FRIEND_ACTIONS. REFRESH sends a null handle, and every other
            // action sends the trimmed text.
            ProductionAuth.SocialAction chosen = FRIEND_ACTIONS.get(action.getSelectedItemPosition());
            String target = text(handle).trim();
            dialog.dismiss();
            viewModel.beginSocialAction(chosen,
                    chosen == ProductionAuth.SocialAction.REFRESH ? null : target);
        });
    }

    private static String friendActionLabel(ProductionAuth.SocialAction action) {
        return switch (action) {
            case SEND_REQUEST -> "Send friend request";
            case ACCEPT_REQUEST -> "Accept friend request";
            case DECLINE_REQUEST -> "Decline friend request";
            case CANCEL_REQUEST -> "Cancel friend request";
            case REMOVE_FRIEND -> "Remove friend";
            case REFRESH -> "Refresh friends";
        };
    }

    /** The picked file becomes a private attachment of the open conversation. */
    private void attachmentPicked(Uri uri) {
        if (uri == null) {
            return;
        }
        String name = displayName(uri);
        WorkspaceDtos.UploadContentType type = uploadType(uri, name);
        // Uses the same type and readability checks as workspace media uploads.
        if (type == null || !readable(uri)) {
            Toast.makeText(this, R.string.upload_file_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        // The view model reads the file twice (measure, then send), so each read opens it anew.
        viewModel.uploadDirectAttachment(name, type, () -> getContentResolver().openInputStream(uri));
    }

    /** Starts the download at once (it needs the open conversation), then asks where to save it. */
    private void downloadAttachment(UUID conversationId, WorkspaceDtos.DirectAttachment attachment) {
        // Only one download can wait for a save target. An earlier one is discarded so its
        // temporary file is removed when it arrives.
        if (pendingAttachment != null) {
            discardAttachment(pendingAttachment);
        }
        pendingAttachment = viewModel.downloadDirectAttachment(conversationId, attachment);
        // The save picker suggests the attachment's own filename.
        attachmentSaver.launch(attachment.filename());
    }

    private void attachmentTargetPicked(Uri target) {
        var download = pendingAttachment;
        // The pending download is taken and the field cleared first, so a later picker result
        // cannot reuse it.
        pendingAttachment = null;
        if (download == null) {
            return;
        }
        // A null target means the save was cancelled, and the download is discarded.
        if (target == null) {
            discardAttachment(download);
            return;
        }
        // The copy runs in the completion callback once the download ends; only the toast is
        // posted to the main thread.
        download.whenComplete((downloaded, failure) -> {
            boolean saved = false;
            if (failure == null) {
                try (InputStream input = new FileInputStream(downloaded.file());
                     OutputStream output = getContentResolver().openOutputStream(target)) {
                    // openOutputStream can return null, which counts as not saved.
                    if (output != null) {
                        input.transferTo(output);
                        output.flush();
                        saved = true;
                    }
                } catch (IOException | RuntimeException unwritable) {
                    saved = false;
                } finally {
                    // The temporary file is deleted whether or not the copy worked.
                    downloaded.file().delete();
                }
            }
            boolean done = saved;
            runOnUiThread(() -> Toast.makeText(this, done ? R.string.social_attachment_saved
                    : R.string.social_attachment_download_failed, Toast.LENGTH_LONG).show());
        });
    }

    /** A download nobody will save: its temporary file is removed once it arrives. */
    private static void discardAttachment(
            CompletableFuture<MinoNorApi.DownloadedAttachment> download) {
        download.whenComplete((downloaded, failure) -> {
            // A failed download has no file, so only a finished one is deleted.
            if (downloaded != null) {
                downloaded.file().delete();
            }
        });
    }

    // ---- Community library, appearance, account, background notifications ----

    static final String TAG_COMMUNITY_SEARCH = "community_search";
    static final String TAG_COMMUNITY_DESCRIPTION = "community_description";
    static final String TAG_COMMUNITY_CHOICE = "community_choice";
    static final String TAG_COMMUNITY_NOTE = "community_note";
    static final String TAG_APPEARANCE_BUTTON = "appearance";
    static final String TAG_MFA_STEP_UP_BUTTON = "mfa_step_up";
    static final String TAG_APPEARANCE_THEME = "appearance_theme";
    static final String TAG_APPEARANCE_DENSITY = "appearance_density";
    static final String TAG_APPEARANCE_ACCENT = "appearance_accent";
    static final String TAG_APPEARANCE_CUSTOM_ACCENT = "appearance_custom_accent";
    /** The accent presets {@link WorkspaceDtos.UiAccent} accepts, in the spinner's order. */
    private static final List<String> ACCENT_PRESETS = List.of("sea-glass", "antique-gold", "violet",
            "azure", "emerald", "coral", "rose", "slate");
    /** The text scales {@link WorkspaceDtos.UiPreferencesUpdate} accepts, in percent. */
    private static final List<Integer> TEXT_SCALES = List.of(100, 110, 125, 150, 175, 200);

    /** Which list the next {@code communityEntries()} value answers: my submissions or the review queue. */
    private boolean communityReviewRequested;
    /** My submissions as last listed; publishing a resource with the same title revises its entry. */
    private List<WorkspaceDtos.CommunityEntry> myCommunityEntries = List.of();

    /** The system "save as" picker for the account export. */
    private final ActivityResultLauncher<String> exportSaver =
            registerForActivityResult(new ActivityResultContracts.CreateDocument(), this::exportTo);
    /** Asks for POST_NOTIFICATIONS (Android 13+) before background notifications are set up. */
    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // Granted starts the push setup; denied only updates the summary text.
                if (Boolean.TRUE.equals(granted)) {
                    enableBackgroundPush();
                } else {
                    binding.backgroundNotificationsSummary.setText(R.string.notifications_denied);
                }
            });

    private void setupCommunityAndAccount() {
        binding.browseCommunity.setOnClickListener(view -> showCommunitySearch());
        // Asking for my submissions turns review mode off first, so the answer is stored as my
        // entries.
        binding.myCommunitySubmissions.setOnClickListener(view -> {
            communityReviewRequested = false;
            viewModel.loadMyCommunitySubmissions();
        });
        binding.publishCommunity.setOnClickListener(view -> showPublishCommunity());
        binding.communityAdminReview.setOnClickListener(view -> showCommunityAdminReview());
        viewModel.communityAdminAvailable().observe(this, available ->
                showIf(binding.communityAdminReview, Boolean.TRUE.equals(available)));
        // Admin status is checked on each change to signed in, not on repeated true values.
        Transformations.distinctUntilChanged(viewModel.authenticated()).observe(this, signedIn -> {
            if (Boolean.TRUE.equals(signedIn)) {
                viewModel.refreshCommunityAdminStatus();
            }
        });
        viewModel.publicCommunity().observe(this, this::showCommunityResults);
        viewModel.communityEntries().observe(this, this::showCommunityEntries);
        viewModel.communityReports().observe(this, this::showCommunityReports);
        viewModel.directReports().observe(this, this::showDirectReports);

        // Appearance sits with the account actions (the MORE destination shows them).
        MaterialButton appearance = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        appearance.setText(R.string.appearance_title);
        appearance.setTag(TAG_APPEARANCE_BUTTON);
        appearance.setOnClickListener(view -> showAppearanceDialog());
        // Both buttons are inserted at the export button's index in its parent. Appearance goes in
        // first, then MFA is inserted between it and export, so the order is appearance, MFA,
        // export.
        ViewGroup accountActions = (ViewGroup) binding.exportAccount.getParent();
        accountActions.addView(appearance, accountActions.indexOfChild(binding.exportAccount),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        // MFA step-up (recent-MFA reverification) also sits with the account actions.
        MaterialButton mfaStepUp = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        mfaStepUp.setText("Verify with MFA");
        mfaStepUp.setTag(TAG_MFA_STEP_UP_BUTTON);
        mfaStepUp.setOnClickListener(view -> viewModel.beginMfaStepUp());
        accountActions.addView(mfaStepUp, accountActions.indexOfChild(binding.exportAccount),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        // Each non-null preferences value applies the appearance again to the whole view tree and
        // the drawer.
        viewModel.uiPreferences().observe(this, preferences -> {
            if (preferences != null) {
                container.appearanceManager().applyTo(binding.getRoot(), binding.primaryNavigationDrawer);
            }
        });

        // The save picker suggests this file name; exportTo receives the chosen document.
        binding.exportAccount.setOnClickListener(view -> exportSaver.launch("minonor-account-export.json"));
        binding.deleteAccount.setOnClickListener(view -> confirm(R.string.delete_account_title,
                R.string.delete_account_message, viewModel::requestAccountDeletion));
        binding.backgroundNotifications.setOnClickListener(view -> requestBackgroundNotifications());
    }

    private void showCommunitySearch() {
        TextInputEditText search = new TextInputEditText(this);
        search.setHint(R.string.command_sheet_search_hint);
        search.setSingleLine(true);
        search.setTag(TAG_COMMUNITY_SEARCH);
        // The query is trimmed; the results come back through publicCommunity and open
        // showCommunityResults.
        new AlertDialog.Builder(this)
                .setTitle(R.string.community_library_title)
                .setView(padded(column(label(R.string.community_library_supporting), search)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.browse_community,
                        (dialog, which) -> viewModel.browseCommunity(text(search).trim()))
                .show();
    }

    /** The public library's answer; choosing an entry offers to report it. */
    private void showCommunityResults(List<WorkspaceDtos.PublicCommunityEntry> entries) {
        if (entries == null) {
            return;
        }
        // A non-null list is marked handled as soon as it arrives, before the dialog is built.
        viewModel.communityResultHandled();
        // Each label joins title, version and the content type, lowercased with underscores turned
        // into spaces; a constant FOO_BAR shows as "foo bar".
        String[] labels = entries.stream().map(entry -> entry.title() + " · " + entry.version() + " · "
                + entry.contentType().name().toLowerCase(Locale.ROOT).replace('_', ' '))
                .toArray(String[]::new);
        showList(getString(R.string.community_library_title), labels,
                (dialog, which) -> showCommunityReport(entries.get(which)));
    }

    private void showCommunityReport(WorkspaceDtos.PublicCommunityEntry entry) {
        WorkspaceDtos.CommunityReportCategory[] categories = WorkspaceDtos.CommunityReportCategory.values();
        // A report needs a category and a reason of at least 10 characters. The chosen position
        // indexes the categories array.
        decide(getString(R.string.social_report) + " · " + entry.title(), categories,
                R.string.social_report_reason, 10,
                (position, details) -> viewModel.reportCommunityEntry(entry, categories[position], details));
    }

    /** My submissions, or the moderators' review queue (choosing an entry curates it). */
    private void showCommunityEntries(List<WorkspaceDtos.CommunityEntry> entries) {
        if (entries == null) {
            return;
        }
        viewModel.communityResultHandled();
        // The review queue is listed again after each curation, so the mode lasts until "mine".
        boolean review = communityReviewRequested;
        if (!review) {
            // Only the answers to my-submissions replace myCommunityEntries. A copy is kept, and
            // publishing looks for a title match in it.
            myCommunityEntries = List.copyOf(entries);
        }
        String[] labels = entries.stream()
                .map(entry -> entry.title() + " · " + entry.submissionVersion() + " · "
                        + entry.publicationStatus().name().toLowerCase(Locale.ROOT).replace('_', ' ')
                        + " · " + entry.reviewStatus().name().toLowerCase(Locale.ROOT))
                .toArray(String[]::new);
        // In review mode a tapped row opens curation; my submissions are listed with no listener,
        // so tapping a row does nothing further.
        showList(getString(review ? R.string.community_admin_review : R.string.my_community_submissions),
                labels, review ? (dialog, which) -> showCuration(entries.get(which)) : null);
    }

    private void showCuration(WorkspaceDtos.CommunityEntry entry) {
        // Curation uses the same decision dialog with a note of at least 10 characters; the
        // position indexes the actions array.
        WorkspaceDtos.CommunityCurationAction[] actions = WorkspaceDtos.CommunityCurationAction.values();
        // Curation needs recent MFA: the view model runs it after the browser hand-off.
        decide(entry.title(), actions, R.string.inventory_decision_reason, 10,
                (position, note) -> viewModel.curateCommunity(entry, actions[position], note));
    }

    /** Review queue, entry reports, or direct-message reports (the last needs recent MFA). */
    private void showCommunityAdminReview() {
        String[] choices = {getString(R.string.community_admin_review), "Community reports",
                "Direct-message reports"};
        new AlertDialog.Builder(this)
                .setTitle(R.string.community_admin_review)
                .setItems(choices, (dialog, which) -> {
                    // Index 0 turns review mode on and loads the queue, index 1 loads community
                    // reports, and any other index loads direct-message reports.
                    switch (which) {
                        case 0 -> {
                            communityReviewRequested = true;
                            viewModel.loadCommunityReviewQueue();
                        }
                        case 1 -> viewModel.loadCommunityReports();
                        default -> viewModel.loadDirectReports();
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private void showCommunityReports(List<WorkspaceDtos.CommunityReportAdmin> reports) {
        if (reports == null) {
            return;
        }
        viewModel.communityResultHandled();
        String[] labels = reports.stream()
                .map(report -> report.category().name().toLowerCase(Locale.ROOT) + " · " + report.status()
                        + " · " + report.details())
                .toArray(String[]::new);
        // A decision on a community report needs a note of at least 10 characters, and the
        // position indexes the decision actions.
        showList("Community reports", labels, (dialog, which) -> {
            WorkspaceDtos.CommunityReportAdmin report = reports.get(which);
            WorkspaceDtos.CommunityReportDecisionAction[] actions =
                    WorkspaceDtos.CommunityReportDecisionAction.values();
            decide(report.details(), actions, R.string.inventory_decision_reason, 10, (position, note) ->
                    viewModel.decideCommunityReport(report, actions[position], note));
        });
    }

    private void showDirectReports(List<WorkspaceDtos.DirectReport> reports) {
        if (reports == null) {
            return;
        }
        viewModel.communityResultHandled();
        String[] labels = reports.stream()
                .map(report -> report.category().name().toLowerCase(Locale.ROOT) + " · "
                        + report.status().name().toLowerCase(Locale.ROOT) + " · " + report.reason())
                .toArray(String[]::new);
        showList("Direct-message reports", labels, (dialog, which) -> {
            WorkspaceDtos.DirectReport report = reports.get(which);
            // OPEN is no decision: the choices start at REVIEWING.
            List<WorkspaceDtos.DirectReportStatus> statuses = new ArrayList<>(
                    List.of(WorkspaceDtos.DirectReportStatus.values()));
            // With OPEN removed, positions no longer match values(), so the chosen position
            // indexes statuses. Notes here need only 3 characters.
            statuses.remove(WorkspaceDtos.DirectReportStatus.OPEN);
            decide(report.reason(), statuses.toArray(new WorkspaceDtos.DirectReportStatus[0]),
                    R.string.inventory_decision_reason, 3,
                    (position, note) -> viewModel.decideDirectReport(report, statuses.get(position), note));
        });
    }

    /** A list dialog of {@code labels}, or "not available" when there are none. */
    private void showList(CharSequence title, String[] labels, DialogInterface.OnClickListener chosen) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setNegativeButton(R.string.close, null);
        // An empty list shows not_available instead of items, so the dialog still opens and says
        // there is nothing.
        if (labels.length == 0) {
            builder.setMessage(R.string.not_available);
        } else {
            builder.setItems(labels, chosen);
        }
        builder.show();
    }

    /** A decision dialog: one of {@code choices} and a note of at least {@code minimum} characters. */
    private void decide(String subject, Enum<?>[] choices, int hint, int minimum,
                        BiConsumer<Integer, String> decided) {
        Spinner choice = enumSpinner(choices, TAG_COMMUNITY_CHOICE);
        TextInputEditText note = multiLineField(hint, TAG_COMMUNITY_NOTE);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(subject)
                .setView(padded(column(choice, note)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.submit, null)
                .show();
        // Submit checks the trimmed note length and stays open when it is too short. The callback
        // gets the spinner position and the trimmed note.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!longEnough(note, minimum)) {
                return;
            }
            dialog.dismiss();
            decided.accept(choice.getSelectedItemPosition(), text(note).trim());
        });
    }

    /** Publishes a workspace resource: a new entry, or a revision of my entry with its title. */
    private void showPublishCommunity() {
        List<WorkspaceDtos.WorkspaceResource> resources = resources();
        // Without any workspace resource there is nothing to publish, so only a toast shows.
        if (resources.isEmpty()) {
            Toast.makeText(this, R.string.world_resource_empty, Toast.LENGTH_LONG).show();
            return;
        }
        Spinner resource = new Spinner(this);
        List<String> titles = new ArrayList<>();
        for (WorkspaceDtos.WorkspaceResource candidate : resources) {
            titles.add(candidate.title() + " · " + resourceKindLabel(candidate.kind()));
        }
        resource.setAdapter(spinnerAdapter(titles));
        TextInputEditText description = multiLineField(R.string.campaign_description_hint, TAG_COMMUNITY_DESCRIPTION);
        TextInputEditText source = new TextInputEditText(this);
        source.setText(R.string.community_source_default);
        TextInputEditText license = new TextInputEditText(this);
        license.setText(R.string.community_license_default);
        TextInputEditText version = new TextInputEditText(this);
        version.setText("1.0.0");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.publish_community)
                .setView(scroll(padded(column(resource, description, source, license, version))))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.submit, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // &= runs every check, so all short fields are marked at once instead of stopping at
            // the first one.
            boolean valid = longEnough(description, 10);
            valid &= longEnough(source, 10);
            valid &= longEnough(license, 3);
            // Plain major.minor.patch without leading zeros: "1.0.0" and "10.2.3" pass, while
            // "01.0.0" and "1.0" fail.
            if (!text(version).trim().matches("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)")) {
                version.setError(getString(R.string.required_field));
                valid = false;
            }
            if (!valid) {
                return;
            }
            WorkspaceDtos.WorkspaceResource chosen = resources.get(resource.getSelectedItemPosition());
            // Matching is by exact title against my last listed submissions. No match means a new
            // entry is submitted, and a match means a revision of that entry.
            WorkspaceDtos.CommunityEntry existing = myCommunityEntries.stream()
                    .filter(entry -> entry.title().equals(chosen.title())).findFirst().orElse(null);
            dialog.dismiss();
            // Errors thrown at once by the view model show as a toast; the dialog has already
            // closed.
            try {
                viewModel.submitCommunityResource(chosen, text(description).trim(), text(source).trim(),
                        text(license).trim(), existing, text(version).trim());
            } catch (IllegalArgumentException | NullPointerException refused) {
                Toast.makeText(this, refused.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /** True when the field holds at least {@code minimum} characters; otherwise marks it. */
    private boolean longEnough(TextView field, int minimum) {
        if (text(field).trim().length() < minimum) {
            field.setError(getString(R.string.required_field));
            return false;
        }
        return true;
    }

    private Spinner enumSpinner(Enum<?>[] values, String tag) {
        List<String> labels = new ArrayList<>();
        for (Enum<?> value : values) {
            // A constant such as FOO_BAR shows as "foo bar". Positions follow the array's order,
            // which decide's callers rely on.
            labels.add(value.name().toLowerCase(Locale.ROOT).replace('_', ' '));
        }
        return spinner(labels, tag);
    }

    /** Theme, density, text scale, accent, motion, contrast and presence, saved to the account. */
    private void showAppearanceDialog() {
        WorkspaceDtos.UiPreferences current = viewModel.uiPreferences().getValue();
        // Before the view model has any preferences, the appearance manager's current values fill
        // the dialog.
        WorkspaceDtos.UiPreferences shown = current != null ? current : container.appearanceManager().current();
        Spinner theme = spinner(List.of(getString(R.string.theme_system),
                getString(R.string.theme_light), getString(R.string.theme_dark)), TAG_APPEARANCE_THEME);
        // Positions and enum ordinals are used interchangeably here and on save, so the labels
        // must stay in ThemeMode's and DensityMode's declaration order.
        theme.setSelection(shown.themeMode().ordinal());
        Spinner density = spinner(List.of(
                getString(R.string.density_comfortable), getString(R.string.density_compact)), TAG_APPEARANCE_DENSITY);
        density.setSelection(shown.density().ordinal());
        List<String> scales = new ArrayList<>();
        for (int scale : TEXT_SCALES) {
            scales.add(scale + " %");
        }
        Spinner textScale = spinner(scales, null);
        // Unknown scales fall back to 100 %: 110 selects index 1, while a stored 130 gives -1 and
        // selects index 0.
        textScale.setSelection(Math.max(0, TEXT_SCALES.indexOf(shown.textScale())));
        List<String> accents = new ArrayList<>(ACCENT_PRESETS);
        accents.add(getString(R.string.accent_custom));
        Spinner accent = spinner(accents, TAG_APPEARANCE_ACCENT);
        boolean custom = shown.accent().kind() == WorkspaceDtos.AccentKind.CUSTOM;
        // A custom accent selects the extra last entry, index 8, after the eight presets. An
        // unknown preset falls back to the first preset.
        accent.setSelection(custom ? ACCENT_PRESETS.size() : Math.max(0, ACCENT_PRESETS.indexOf(shown.accent().value())));
        TextInputEditText customAccent = new TextInputEditText(this);
        customAccent.setHint(R.string.accent_custom_hint);
        customAccent.setSingleLine(true);
        customAccent.setTag(TAG_APPEARANCE_CUSTOM_ACCENT);
        if (custom) {
            customAccent.setText(shown.accent().value());
        }
        CheckBox reducedMotion = checkBox("Reduce motion",
                shown.motion() == WorkspaceDtos.MotionMode.REDUCED);
        CheckBox contrast = checkBox("Increase contrast",
                shown.contrast() == WorkspaceDtos.ContrastMode.INCREASED);
        CheckBox offline = checkBox(getString(R.string.appear_offline),
                shown.appearOffline());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.appearance_title)
                .setView(scroll(padded(column(label(R.string.appearance_account_bound), theme, density,
                        textScale, accent, customAccent, reducedMotion, contrast, offline))))
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.reset, null)
                .setPositiveButton(R.string.save, null)
                .show();
        // Reset closes this dialog and asks for confirmation before resetting anything.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
            dialog.dismiss();
            confirm(R.string.appearance_reset_title, R.string.appearance_reset_message,
                    viewModel::resetUiPreferences);
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            WorkspaceDtos.UiAccent chosenAccent;
            // The custom entry builds a CUSTOM accent from the typed text. If UiAccent's
            // constructor refuses it, the field shows an error and the dialog stays open.
            if (accent.getSelectedItemPosition() >= ACCENT_PRESETS.size()) {
                try {
                    chosenAccent = new WorkspaceDtos.UiAccent(WorkspaceDtos.AccentKind.CUSTOM,
                            text(customAccent).trim());
                } catch (IllegalArgumentException | NullPointerException refused) {
                    customAccent.setError(getString(R.string.accent_custom_error));
                    return;
                }
            } else {
                chosenAccent = new WorkspaceDtos.UiAccent(WorkspaceDtos.AccentKind.PRESET,
                        ACCENT_PRESETS.get(accent.getSelectedItemPosition()));
            }
            // A checked box means REDUCED. Clearing the box on a stored REDUCED gives SYSTEM, and
            // any other stored mode is kept as it was.
            WorkspaceDtos.MotionMode motion = reducedMotion.isChecked() ? WorkspaceDtos.MotionMode.REDUCED
                    : shown.motion() == WorkspaceDtos.MotionMode.REDUCED ? WorkspaceDtos.MotionMode.SYSTEM
                    : shown.motion();
            // Settings this dialog does not edit (ribbon, layout, navigation and social drawer)
            // are copied from the shown preferences, so saving leaves them unchanged.
            WorkspaceDtos.UiPreferencesUpdate update = new WorkspaceDtos.UiPreferencesUpdate(
                    WorkspaceDtos.ThemeMode.values()[theme.getSelectedItemPosition()], chosenAccent,
                    WorkspaceDtos.DensityMode.values()[density.getSelectedItemPosition()],
                    TEXT_SCALES.get(textScale.getSelectedItemPosition()),
                    contrast.isChecked() ? WorkspaceDtos.ContrastMode.INCREASED : WorkspaceDtos.ContrastMode.STANDARD,
                    motion, shown.ribbonCollapsed(), shown.desktopLayout(), shown.navigationCollapsed(),
                    shown.socialDrawerMode(), shown.socialDrawerTab(), shown.socialDrawerWidth(),
                    offline.isChecked());
            dialog.dismiss();
            viewModel.updateUiPreferences(update);
        });
    }

    private CheckBox checkBox(String label, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        return box;
    }

    /** The picked document receives the account export; the view model closes it. */
    private void exportTo(Uri uri) {
        if (uri == null) {
            return;
        }
        OutputStream output;
        try {
            // openOutputStream can throw or return null; both end in the export_failed toast
            // without calling the view model.
            output = getContentResolver().openOutputStream(uri);
        } catch (IOException | RuntimeException unwritable) {
            output = null;
        }
        if (output == null) {
            Toast.makeText(this, R.string.export_failed, Toast.LENGTH_LONG).show();
            return;
        }
        viewModel.exportAccount(output);
    }

    private void requestBackgroundNotifications() {
        // Android 13 (API 33) and later need the runtime POST_NOTIFICATIONS grant. Older versions,
        // or an existing grant, go straight to the setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        enableBackgroundPush();
    }

    /** The status comes back from the push setup's own threads, so it is shown on the main thread. */
    private void enableBackgroundPush() {
        ((MinoNorApplication) getApplication()).enableBackgroundPush(this, status ->
                runOnUiThread(() -> binding.backgroundNotificationsSummary.setText(status)));
    }
}
