package com.minonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.minonor.app.data.CampaignRealtimeClient;
import com.minonor.app.ui.MainViewModel;
import com.minonor.stubs.AndroidKeyStoreProvider;
import com.minonor.stubs.StandInServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared setup of the screen tests: the keystore and server stand-ins, {@link MainActivity}
 * launched on them, waiting for background work, and sign-in through the login panel.
 */
final class ScreenHarness implements AutoCloseable {
    /**
     * Each await call fails with its message once it has polled for longer than these 15 s.
     */
    private static final long WAIT_LIMIT_MS = 15_000;
    /**
     * With a 500 ms pause between tries, 300_000 ms allows about 600 attempts to bind the port.
     */
    private static final long PORT_WAIT_MS = 300_000;
    /**
     * How long request count and busy flag must stay unchanged before awaitQuiet returns.
     */
    private static final long QUIET_MS = 500;

    final StandInServer server;
    private ActivityController<MainActivity> controller;
    MainActivity activity;

    private ScreenHarness(StandInServer server) {
        this.server = server;
    }

    static ScreenHarness start() throws IOException, InterruptedException {
        AndroidKeyStoreProvider.install();
        // -Dminonor.standin.address lets parallel runs each use their own loopback address
        // (with a hosts file naming it); the app always reaches port 443.
        java.net.InetAddress address = java.net.InetAddress.getByName(
                System.getProperty("minonor.standin.address", "127.0.0.1"));
        // Another run may still hold the port for a while.
        long deadline = System.currentTimeMillis() + PORT_WAIT_MS;
        // Every IOException from StandInServer.start counts as a busy port. The last one is
        // rethrown once the deadline has passed.
        while (true) {
            try {
                return new ScreenHarness(StandInServer.start(address, StandInServer.PORT));
            } catch (IOException busy) {
                if (System.currentTimeMillis() > deadline) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Launches (or relaunches) the screen. */
    MainActivity launch() {
        // Only one activity runs at a time. The new instance gets its own ViewModelStore, so no
        // in-memory view model state carries over a relaunch.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    MainViewModel viewModel() {
        // For the same activity the provider hands back the same instance, so conditions may call
        // this on every poll.
        return new ViewModelProvider(activity).get(MainViewModel.class);
    }

    /** Idles the main looper until the condition holds; the view model works on its own threads. */
    void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + WAIT_LIMIT_MS;
        while (true) {
            // Idling first runs what background threads posted to the main thread, so the
            // condition sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // poll still passes.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag before failing the test.
                Thread.currentThread().interrupt();
                fail("interrupted waiting until " + what);
            }
        }
    }

    /** Launches, waits for the update gate, and signs in through the browser hand-off. */
    void signIn() throws IOException {
        // Reuses a screen that is already launched, so a test can set things up and launch before
        // signing in.
        if (activity == null) {
            launch();
        }
        await("the sign-in button is enabled", () -> view(R.id.sign_in_amz).isEnabled());
        click(R.id.sign_in_amz);
        // No query: the authorization page is fetched as the app opened it.
        browser(null);
        await("the campaigns panel shows", () -> shown(R.id.campaigns_panel));
    }

    /**
     * The browser's part of a hand-off: waits for the app's ACTION_VIEW, fetches the page
     * ({@code query} such as "decision=deny" is added), then returns to the app.
     */
    void browser(String query) throws IOException {
        Intent[] opened = new Intent[1];
        await("the app opens the browser", () -> {
            // Each poll takes the next started intent off the queue, and intents other than
            // ACTION_VIEW are dropped. The array keeps the first match, because a lambda can only
            // capture effectively final locals.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                opened[0] = next;
            }
            return opened[0] != null;
        });
        // The query is joined with "?", so ".../authorize" and "decision=deny" give
        // ".../authorize?decision=deny".
        String url = opened[0].getData().toString() + (query == null ? "" : "?" + query);
        OkHttpClient browser = new OkHttpClient();
        try (Response page = browser.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals("authorization page " + url, 200, page.code());
        }
        // Pausing and resuming stands in for leaving for the browser and coming back.
        controller.pause().resume();
    }

    Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Opens a campaign by its name from the campaigns panel and waits until it is loaded and the
     * reload that its realtime session starts is done too.
     */
    void openCampaign(String name) {
        await("campaign " + name + " is listed", () -> rowWithText(R.id.campaign_list, name) != null);
        rowWithText(R.id.campaign_list, name).performClick();
        await("the workspace of " + name + " loads", () -> shown(R.id.workspace_panel)
                && !viewModel().members().getValue().isEmpty()
                && viewModel().connectionState().getValue() == CampaignRealtimeClient.ConnectionState.CONNECTED);
        awaitQuiet();
    }

    /**
     * Waits until the app is quiet for a moment: not busy and no new requests to the stand-in
     * (busy alone can read false while a second load still runs).
     */
    void awaitQuiet() {
        // Starting at -1 makes the first poll count as a change, which starts the quiet clock.
        int[] requests = {-1};
        long[] since = {0L};
        await("the app is quiet", () -> {
            int count = server.requestLog().size();
            long now = System.currentTimeMillis();
            // A new logged request or a busy flag restarts the clock. Quiet means 500 ms with
            // neither.
            if (count != requests[0] || Boolean.TRUE.equals(viewModel().busy().getValue())) {
                requests[0] = count;
                since[0] = now;
                return false;
            }
            return now - since[0] >= QUIET_MS;
        });
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        T found = activity.findViewById(id);
        // The resource entry name names the missing view in the failure message.
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), found);
        return found;
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        // performClick returns false when no click listener ran, so this fails on views without
        // their own listener.
        assertTrue("click " + activity.getResources().getResourceEntryName(id), view(id).performClick());
    }

    void type(int id, String text) {
        TextView field = view(id);
        field.setText(text);
    }

    String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    /** Lays the window out, so lists bind their rows. */
    void layout() {
        View window = activity.getWindow().getDecorView();
        // An exact 1080x1920 layout makes lists bind their rows. Rows beyond this height stay
        // unbound and are not found.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
    }

    /** The row of a list whose texts contain {@code text}, or null. */
    View rowWithText(int listId, String text) {
        layout();
        ViewGroup list = view(listId);
        if (list instanceof RecyclerView recycler) {
            // By adapter position: a removed row may stay a child while its animation runs.
            for (int position = 0; position < rows(listId); position++) {
                // Unbound positions give a null holder and are skipped.
                RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(position);
                if (row != null && allText(row.itemView).contains(text)) {
                    return row.itemView;
                }
            }
            return null;
        }
        for (int index = 0; index < list.getChildCount(); index++) {
            View row = list.getChildAt(index);
            if (allText(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    int rows(int listId) {
        layout();
        RecyclerView list = view(listId);
        // A list without an adapter counts as zero rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static String allText(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView textView) {
            // The newline keeps texts of neighbouring views from running together.
            text.append(textView.getText()).append('\n');
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                text.append(allText(group.getChildAt(index)));
            }
        }
        return text.toString();
    }

    /** The first view under {@code root} whose text is {@code text}, or null. */
    static View findText(View root, String text) {
        // An exact match of the whole text, not a substring.
        if (root instanceof TextView textView && text.contentEquals(textView.getText())) {
            return root;
        }
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = findText(group.getChildAt(index), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog on top, once it shows. */
    AlertDialog dialog() {
        Dialog[] latest = new Dialog[1];
        await("a dialog shows", () -> {
            latest[0] = ShadowDialog.getLatestDialog();
            // isShowing rules out the latest dialog once it has been dismissed. The cast below
            // fails if that dialog is not an AlertDialog.
            return latest[0] != null && latest[0].isShowing();
        });
        return (AlertDialog) latest[0];
    }

    void confirmDialog() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of a list dialog. */
    void chooseInDialog(int position) {
        AlertDialog dialog = dialog();
        // The position is passed as both position and id.
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as it is now: a recreation (a night-mode change) replaces the activity. */
    MainActivity current() {
        // After a recreation the controller holds the new instance, and the field is updated to
        // it.
        activity = controller.get();
        return activity;
    }

    /** Delivers an intent to the running screen, as a notification tap does. */
    void newIntent(Intent intent) {
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() throws IOException {
        // The controller is null when the screen was never launched.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.close();
    }
}
