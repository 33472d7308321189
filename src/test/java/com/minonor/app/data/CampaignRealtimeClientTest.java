/*
 * Drives the campaign realtime client with a fake transport whose connect futures never complete.
 * Each transport listener is captured, so the test can push connection state changes by hand.
 * Robolectric's main looper is then run forward to give any scheduled reconnect its chance. The
 * count of captured connects shows whether a retry happened, and the recorded client states show
 * what the client reported last.
 */
package com.minonor.app.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.UuidV7;
import com.minonor.domain.User;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignRealtimeClientTest {
    @Test
    public void aDisconnectAfterRevocationIsNotRetried() {
        List<RealtimeTransport.Listener> connects = new ArrayList<>();
        List<CampaignRealtimeClient.ConnectionState> states = new ArrayList<>();
        // Each connect records its listener and returns a future nobody completes; connectSocial
        // is not expected here and throws if reached.
        RealtimeTransport transport = new RealtimeTransport() {
            @Override public CompletableFuture<Connection> connect(
                    ServerProfile server, AuthSession session, UUID campaignId, Listener listener) {
                connects.add(listener);
                return new CompletableFuture<>();
            }
            @Override public CompletableFuture<Connection> connectSocial(
                    ServerProfile server, AuthSession session, Listener listener) {
                throw new UnsupportedOperationException();
            }
        };
        // A session with a token valid for ten minutes, so the client has credentials to connect
        // with.
        InMemorySession session = new InMemorySession();
        session.authenticate(new AuthSession("token", new User(UuidV7.next(), "Mino"),
                Instant.now().plusSeconds(600)));
        CampaignRealtimeClient client = new CampaignRealtimeClient(transport, session,
                new CampaignRealtimeClient.Listener() {
                    @Override public void onSessionReady(int generation) {}
                    @Override public void onInvalidation(String type, UUID id, long watermark) {}
                    @Override public void onResyncRequired() {}
                    @Override public void onPresence(List<String> displayNames) {}
                    @Override public void onConnectionState(
                            CampaignRealtimeClient.ConnectionState state, String detail) {
                        states.add(state);
                    }
                });
        // After configure, onStart and selectCampaign a first connect has been made, which
        // connects.get(0) relies on.
        client.configure(new ServerProfile(URI.create("https://api.server.example")));
        client.onStart(null);
        client.selectCampaign(UuidV7.next());

        // Revocation is reported before the closing disconnect, the order the test name describes.
        connects.get(0).onStateChanged(RealtimeTransport.ConnectionState.ACCESS_REVOKED, "access ended");
        connects.get(0).onStateChanged(RealtimeTransport.ConnectionState.DISCONNECTED, "closed");
        // A minute of virtual main-looper time lets any delayed reconnect task fire before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        // Still exactly one connect, and the last reported state remains ACCESS_REVOKED instead of
        // a later disconnected state.
        assertEquals(1, connects.size());
        assertEquals(CampaignRealtimeClient.ConnectionState.ACCESS_REVOKED, states.get(states.size() - 1));
    }
}
