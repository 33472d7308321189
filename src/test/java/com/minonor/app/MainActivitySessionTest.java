package com.minonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.minonor.stubs.AccountLifecycleArea;
import com.minonor.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update gate, sign-in, sign-out and restore, through the screen and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySessionTest {
    private ScreenHarness screen;

    @Before
    public void start() throws Exception {
        screen = ScreenHarness.start();
    }

    @After
    public void stop() throws Exception {
        // If ScreenHarness.start threw, screen is still null when the After method runs, and this
        // guard keeps a null dereference from hiding the first failure.
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void signInEndsOnTheCampaignsPanelWithTheUsersName() throws Exception {
        screen.signIn();

        // After sign-in neither the login panel nor the workspace panel shows, and the label holds
        // the user's name formatted into signed_in_as.
        assertFalse(screen.shown(R.id.login_panel));
        assertFalse(screen.shown(R.id.workspace_panel));
        assertEquals(screen.activity.getString(R.string.signed_in_as, StandInServer.DEFAULT_NAME),
                screen.text(R.id.session_label));
    }

    @Test
    public void signOutReturnsToLoginAndRevokesOnTheServer() throws Exception {
        screen.signIn();

        screen.click(R.id.sign_out);

        screen.await("the login panel shows", () -> screen.shown(R.id.login_panel));
        screen.await("the stand-in revoked the session", () ->
                screen.server.auth().activeSessionCount(StandInServer.DEFAULT_HANDLE) == 0
                        && screen.server.auth().revokedSessionCount(StandInServer.DEFAULT_HANDLE) > 0);
    }

    @Test
    public void aRestartWithTheStoredTokenRestoresTheSession() throws Exception {
        screen.signIn();

        // A second launch starts from the token stored by the first sign-in.
        screen.launch();

        screen.await("the restored session shows the campaigns panel",
                () -> screen.shown(R.id.campaigns_panel));
        // A restore starts no activity, meaning no browser hand-off, and the log shows a refresh
        // answered with 200.
        assertNull("no browser hand-off on restore", screen.nextStartedActivity());
        assertTrue(screen.server.requestLog().stream()
                .anyMatch(line -> line.contains("/api/v1/auth/refresh 200")));
    }

    @Test
    public void anOfferedNewerReleaseShowsTheUpdateDialogAndTheGateStaysClosed() throws Exception {
        // The release is offered before launch so the update check at start-up sees it.
        screen.server.offerRelease("1.2.0");
        screen.launch();

        AlertDialog dialog = screen.dialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(screen.activity.getString(R.string.update_available_message),
                String.valueOf(message.getText()));
        screen.await("the update check is answered", () -> screen.server.requestLog().stream()
                .anyMatch(line -> line.contains("release-manifest")));
        // Holds when the value is null or false, meaning the gate has not passed.
        assertFalse(Boolean.TRUE.equals(screen.viewModel().updateGatePassed().getValue()));
        // While the gate is closed, the sign-in button stays disabled.
        assertFalse(screen.view(R.id.sign_in_amz).isEnabled());
    }

    @Test
    public void aRefusedPollShowsItsErrorOnTheLoginPanel() throws Exception {
        screen.launch();
        // Clicking only after the button is enabled ensures the update gate has opened first.
        screen.await("the sign-in button is enabled", () -> screen.view(R.id.sign_in_amz).isEnabled());

        screen.click(R.id.sign_in_amz);
        // The browser hand-off is answered with a deny decision.
        screen.browser("decision=deny");

        screen.await("the login error shows", () -> screen.shown(R.id.login_error));
        assertTrue(screen.text(R.id.login_error).contains("declined"));
        assertTrue(screen.shown(R.id.login_panel));
    }

    @Test
    public void aServerSignOutThatFailedIsRetriedOnceTheServerIsBack() throws Exception {
        screen.signIn();
        screen.server.stop();

        screen.click(R.id.sign_out);

        screen.await("the login panel says the server sign-out is pending", () -> screen.shown(R.id.login_panel)
                && screen.text(R.id.login_error).contains("revocation is pending"));
        assertTrue(screen.shown(R.id.retry_server_sign_out));
        assertEquals(1, screen.server.auth().activeSessionCount(StandInServer.DEFAULT_HANDLE));
        screen.server.restart();
        screen.click(R.id.retry_server_sign_out);

        screen.await("the retry hides and the stand-in revoked the session", () ->
                !screen.shown(R.id.retry_server_sign_out)
                        && screen.server.auth().activeSessionCount(StandInServer.DEFAULT_HANDLE) == 0);
        screen.await("the pending-revocation error clears", () -> !screen.shown(R.id.login_error));
    }

    @Test
    public void aPendingAccountDeletionIsCancelledFromTheLoginPanel() throws Exception {
        AccountLifecycleArea lifecycle = screen.server.area(AccountLifecycleArea.class);
        // The deletion is scheduled before launch so the login panel offers the cancellation.
        lifecycle.scheduleDeletion(StandInServer.DEFAULT_HANDLE);
        screen.launch();
        screen.await("the cancellation is offered", () -> screen.shown(R.id.login_panel)
                && screen.shown(R.id.cancel_pending_account_deletion)
                && screen.view(R.id.cancel_pending_account_deletion).isEnabled());

        screen.click(R.id.cancel_pending_account_deletion);
        // The hand-off completes with no decision parameter.
        screen.browser(null); // the MFA hand-off

        screen.await("the app is signed in", () -> screen.shown(R.id.campaigns_panel) && !screen.shown(R.id.login_panel));
        assertTrue(lifecycle.scheduledDeletion(StandInServer.DEFAULT_HANDLE).isEmpty());
    }

    @Test
    public void mfaStepUpConfirmsMfaOnTheServerAndStaysSignedIn() throws Exception {
        screen.signIn();
        // A plain sign-in leaves no recent-MFA session.
        assertEquals(0, screen.server.auth().activeRecentMfaSessionCount(StandInServer.DEFAULT_HANDLE));

        // performClick returns true only when a click listener ran.
        assertTrue(screen.activity.getWindow().getDecorView()
                .findViewWithTag(MainActivity.TAG_MFA_STEP_UP_BUTTON).performClick());
        screen.browser(null); // the MFA hand-off

        // Exactly one active session that is also the recent-MFA one shows the step-up replaced
        // the session rather than adding a second.
        screen.await("the MFA session replaced the first one", () ->
                screen.server.auth().activeRecentMfaSessionCount(StandInServer.DEFAULT_HANDLE) == 1
                        && screen.server.auth().activeSessionCount(StandInServer.DEFAULT_HANDLE) == 1);
        // Pending work settles before the panel and authenticated flag are read.
        screen.awaitQuiet();
        assertTrue(screen.shown(R.id.campaigns_panel));
        assertTrue(Boolean.TRUE.equals(screen.viewModel().authenticated().getValue()));
    }
}
