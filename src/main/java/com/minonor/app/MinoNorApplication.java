/*
 * Builds the app-wide dependency container at process start and coordinates UnifiedPush background
 * notifications for the currently active server. activatePushContext records the server, and
 * enableBackgroundPush chooses and saves a distributor. registerWithSavedDistributor then fetches
 * the server's push config before asking UnifiedPush to register with its VAPID key. The resulting
 * endpoint arrives through onPushEndpoint and is uploaded under a per-install id kept in private
 * shared preferences. A flag in the same preferences records whether the endpoint still has to be
 * sent. activeServer is volatile, so a value set on one thread is visible to push callbacks and
 * completion handlers that read it on another.
 */
package com.minonor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.app.data.AndroidKeystoreRefreshTokenStore;
import com.minonor.app.data.AndroidReleaseUpdates;
import com.minonor.app.data.InMemorySession;
import com.minonor.app.data.MinoNorApi;
import com.minonor.app.data.SystemDataValidator;
import com.minonor.app.ui.AndroidAppearanceManager;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.RefreshTokenStore;
import com.minonor.client.core.ReleaseManifestVerifier;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.WorkspaceDtos;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.unifiedpush.android.connector.UnifiedPush;
import org.unifiedpush.android.connector.data.PublicKeySet;
import org.unifiedpush.android.connector.data.PushEndpoint;

public final class MinoNorApplication extends Application {
    /**
     * Private preferences file that holds the install id and the pending-endpoint flag.
     */
    private static final String PUSH_PREFS = "minonor-push-state";
    private static final String INSTALLATION_ID = "installation-id";
    /**
     * This flag is true while the latest endpoint has not been accepted by the server, whether
     * from no session, a failed request build, a failed upload or unregistration; sign-out removes
     * it.
     */
    private static final String ENDPOINT_PENDING = "endpoint-pending";
    /**
     * Shared objects built once in onCreate and read through container(); the release manifest
     * verifier is always present here because onCreate wraps it with Optional.of.
     */
    public record AppContainer(
            ObjectMapper mapper,
            OkHttpClient httpClient,
            InMemorySession session,
            RefreshTokenStore refreshTokenStore,
            Optional<ReleaseManifestVerifier> releaseManifestVerifier,
            SystemDataValidator systemDataValidator,
            AndroidAppearanceManager appearanceManager
    ) {}

    private AppContainer container;
    private MinoNorApi pushApi;
    /**
     * This is the server that push registration and subscription uploads target; it is null until
     * activatePushContext runs and again after beforeSignOut.
     */
    private volatile ServerProfile activeServer;

    @Override
    public void onCreate() {
        super.onCreate();
        // One protocol mapper is shared by the container, appearance manager, validator and push
        // API, so every component encodes and decodes payloads the same way.
        ObjectMapper mapper = new ProtocolCodec().mapper();
        OkHttpClient httpClient = createHttpClient();
        var appearance = new AndroidAppearanceManager(this, mapper);
        container = new AppContainer(
                mapper,
                httpClient,
                new InMemorySession(),
                new AndroidKeystoreRefreshTokenStore(this),
                Optional.of(AndroidReleaseUpdates.loadRequired(this)),
                new SystemDataValidator(mapper),
                appearance
        );
        // Push calls reuse the same client, so they also carry the identity headers and follow the
        // no-redirect policy.
        pushApi = new MinoNorApi(httpClient, mapper);
    }

    /** Adds client identity headers to API requests; redirects are not followed. */
    public static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String path = request.url().encodedPath();
                    // Only paths under /api/v1/ or /api/v2/ get the headers; for example,
                    // /api/v2/push is tagged while /health passes through unchanged.
                    if (path.startsWith("/api/v1/") || path.startsWith("/api/v2/")) {
                        request = request.newBuilder()
                                .header("X-MinoNor-Client-Platform", "android")
                                .header("X-MinoNor-Client-Version", "1.1.2")
                                .build();
                    }
                    return chain.proceed(request);
                })
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(20))
                .writeTimeout(Duration.ofSeconds(20))
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    public AppContainer container() { return container; }

    public void activatePushContext(ServerProfile server) {
        activeServer = server;
        // If a distributor was saved earlier, registration is redone with a null sink, so no
        // status message is produced.
        if (UnifiedPush.getSavedDistributor(this) != null) {
            registerWithSavedDistributor(null);
        }
    }

    /** Picks a UnifiedPush distributor, asking the user when several are installed, then registers. */
    public void enableBackgroundPush(Activity presenter, Consumer<String> statusSink) {
        // Registration later reads both the session and the server, so setup stops early with a
        // message when either one is absent.
        if (!container.session().isAuthenticated() || activeServer == null) {
            statusSink.accept("Sign in before enabling background notifications.");
            return;
        }
        List<String> distributors = UnifiedPush.getDistributors(this);
        if (distributors.isEmpty()) {
            statusSink.accept("Install and configure a UnifiedPush distributor for DMS push delivery.");
            return;
        }
        // With exactly one distributor, it is saved without showing a dialog.
        if (distributors.size() == 1) {
            UnifiedPush.saveDistributor(this, distributors.get(0));
            registerWithSavedDistributor(statusSink);
            return;
        }
        // Labels are the raw distributor identifiers, and the chosen index maps back into the same
        // list; cancelling saves nothing.
        String[] labels = distributors.toArray(String[]::new);
        new AlertDialog.Builder(presenter)
                .setTitle("Choose background notification service")
                .setItems(labels, (dialog, index) -> {
                    UnifiedPush.saveDistributor(this, distributors.get(index));
                    registerWithSavedDistributor(statusSink);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void registerWithSavedDistributor(Consumer<String> statusSink) {
        // activeServer is read once into a local so that a concurrent sign-out cannot change it
        // between the check and its use; statusSink may be null.
        ServerProfile server = activeServer;
        if (server == null || !container.session().isAuthenticated()) return;
        var session = container.session().require();
        pushApi.getPushConfig(server, session).whenComplete((config, error) -> {
            if (error != null) {
                if (statusSink != null) statusSink.accept("Background notification setup could not reach MinoNor.");
            } else if (!config.enabled()) {
                if (statusSink != null) statusSink.accept("Background notifications are not enabled on this server.");
            } else {
                // The "default" instance name must match the checks in onPushEndpoint and
                // onPushUnregistered, or their callbacks are ignored.
                UnifiedPush.register(this, "default",
                        "MinoNor background activity", config.vapidPublicKey());
                if (statusSink != null) statusSink.accept("Background notification registration requested.");
            }
        });
    }

    /** Sends the Web Push endpoint and keys to the server, or marks the endpoint as pending. */
    public void onPushEndpoint(PushEndpoint endpoint, String instance) {
        // Endpoints without a key set are dropped, because the subscription needs both the public
        // key and the auth secret.
        if (!"default".equals(instance)) return;
        PublicKeySet keys = endpoint.getPubKeySet();
        if (keys == null) return;
        ServerProfile server = activeServer;
        // With no server or session, nothing is sent and the endpoint is marked pending.
        if (server == null || !container.session().isAuthenticated()) {
            pushPreferences().edit().putBoolean(ENDPOINT_PENDING, true).apply();
            return;
        }
        WorkspaceDtos.PushSubscriptionPut request;
        // If the DTO constructor throws on these values, the endpoint is kept pending instead of
        // letting the exception escape the callback.
        try {
            request = new WorkspaceDtos.PushSubscriptionPut(
                    "android", endpoint.getUrl(), keys.getPubKey(), keys.getAuth());
        } catch (RuntimeException error) {
            pushPreferences().edit().putBoolean(ENDPOINT_PENDING, true).apply();
            return;
        }
        UUID installationId = installationId();
        // The flag ends up false on success and true on any failure; for example, a network error
        // leaves the endpoint pending.
        pushApi.putPushSubscription(server, container.session().require(), installationId, request)
                .whenComplete((ignored, error) -> pushPreferences().edit()
                        .putBoolean(ENDPOINT_PENDING, error != null).apply());
    }

    public void onPushUnregistered(String instance) {
        if ("default".equals(instance)) {
            pushPreferences().edit().putBoolean(ENDPOINT_PENDING, true).apply();
        }
    }

    /** Disables the on-device transport and makes server-side subscription deletion best effort. */
    public void beforeSignOut(ServerProfile server, AuthSession session) {
        // Deletion errors are swallowed, and sign-out does not wait for the server before
        // unregistering locally and clearing state.
        pushApi.deletePushSubscription(server, session, installationId())
                .exceptionally(ignored -> null);
        UnifiedPush.unregister(this, "default");
        activeServer = null;
        // The install id survives sign-out; only the pending flag is removed.
        pushPreferences().edit().remove(ENDPOINT_PENDING).apply();
    }

    /**
     * Keeps one stable id per install; a missing or unparsable stored value is replaced by a fresh
     * UUIDv7, the only form the protocol reads back, and saved.
     */
    private UUID installationId() {
        SharedPreferences preferences = pushPreferences();
        String stored = preferences.getString(INSTALLATION_ID, null);
        if (stored != null) {
            // A stored value that fails to parse falls through to regeneration and is overwritten.
            try { return UUID.fromString(stored); } catch (IllegalArgumentException ignored) {}
        }
        UUID generated = UuidV7.next();
        preferences.edit().putString(INSTALLATION_ID, generated.toString()).apply();
        return generated;
    }

    private SharedPreferences pushPreferences() {
        return getSharedPreferences(PUSH_PREFS, MODE_PRIVATE);
    }
}
