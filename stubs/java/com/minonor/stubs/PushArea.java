// Stand-in for the MinoNor server's Web Push side: the push configuration (with a VAPID public key
// generated at start) and each device's push subscription (UnifiedPush endpoint and keys).
package com.minonor.stubs;

import com.minonor.protocol.WorkspaceDtos;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

/**
 * The push calls of {@code MinoNorApi} (v2), made by {@code MinoNorApplication}:
 * <ul>
 * <li>{@code GET /me/push/config}: push enabled, with this stand-in's VAPID public key (an
 *     uncompressed P-256 point, 87 base64url characters);</li>
 * <li>{@code PUT /me/push/subscriptions/{installationId}} stores the device's endpoint and Web
 *     Push keys for the caller (version 1, then one more on each change);</li>
 * <li>{@code DELETE /me/push/subscriptions/{installationId}} deactivates it (404 when the caller
 *     has none under that id).</li>
 * </ul>
 * The stand-in sends no pushes itself: the distributor is another app on the device, which tests
 * stand in for by calling the app's push service.
 */
public final class PushArea implements Area {
    private final StandInServer server;
    private final String vapidPublicKey;
    private boolean enabled = true;
    // Guarded by the state lock.
    private final Map<UUID, Subscription> subscriptions = new LinkedHashMap<>();

    /** One device's subscription as the stand-in holds it. */
    public record Subscription(UUID installationId, UUID userId, String endpoint, String p256dh, String auth,
                               long version, boolean active, Instant updatedAt) {
        WorkspaceDtos.PushSubscriptionStatus status() {
            return new WorkspaceDtos.PushSubscriptionStatus(installationId, "android", version, active, updatedAt);
        }
    }

    PushArea(StandInServer server) {
        this.server = server;
        this.vapidPublicKey = newVapidPublicKey();
    }

    @Override
    public void register(Routes routes) {
        routes.get(Routes.API, "/api/v2/me/push/config", this::config);
        routes.put(Routes.API, "/api/v2/me/push/subscriptions/{installationId}", this::put);
        routes.delete(Routes.API, "/api/v2/me/push/subscriptions/{installationId}", this::delete);
    }

    private MockResponse config(Exchange exchange) {
        exchange.user();
        return exchange.ok(enabled ? new WorkspaceDtos.PushConfig(true, vapidPublicKey)
                : new WorkspaceDtos.PushConfig(false, null));
    }

    private UUID installationId(Exchange exchange) {
        try {
            return UUID.fromString(exchange.param("installationId"));
        } catch (IllegalArgumentException malformed) {
            throw ApiError.badRequest("The installation id must be a UUID.");
        }
    }

    private MockResponse put(Exchange exchange) {
        StandInState.User user = exchange.user();
        UUID installationId = installationId(exchange);
        WorkspaceDtos.PushSubscriptionPut request = exchange.body(WorkspaceDtos.PushSubscriptionPut.class);
        Subscription existing = subscriptions.get(installationId);
        long version = existing == null ? 1 : existing.version() + 1;
        // A device that signs in as someone else moves its subscription to that user.
        Subscription saved = new Subscription(installationId, user.id, request.endpoint(), request.p256dh(),
                request.auth(), version, true, exchange.state().now());
        subscriptions.put(installationId, saved);
        return exchange.ok(saved.status());
    }

    private MockResponse delete(Exchange exchange) {
        StandInState.User user = exchange.user();
        UUID installationId = installationId(exchange);
        Subscription existing = subscriptions.get(installationId);
        if (existing == null || !existing.userId().equals(user.id)) {
            throw ApiError.notFound("No push subscription is stored for this device.");
        }
        Subscription saved = existing.active()
                ? new Subscription(installationId, user.id, existing.endpoint(), existing.p256dh(), existing.auth(),
                        existing.version() + 1, false, exchange.state().now())
                : existing;
        subscriptions.put(installationId, saved);
        return exchange.ok(saved.status());
    }

    private static String newVapidPublicKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            ECPublicKey key = (ECPublicKey) pair.getPublic();
            byte[] point = new byte[65];
            point[0] = 0x04;
            copy(key.getW().getAffineX(), point, 1);
            copy(key.getW().getAffineY(), point, 33);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(point);
        } catch (GeneralSecurityException failure) {
            throw new IllegalStateException("VAPID key could not be made", failure);
        }
    }

    private static void copy(BigInteger value, byte[] target, int offset) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, target, offset + 32 - length, length);
    }

    // ---------------------------------------------------------------- test-facing calls

    public String vapidPublicKey() { return vapidPublicKey; }

    /** Turns push off (the config then answers disabled, with no key) or back on. */
    public void setEnabled(boolean on) {
        synchronized (server.state()) {
            enabled = on;
        }
    }

    /** The user's subscriptions, active or not. */
    public List<Subscription> subscriptionsOf(String handle) {
        synchronized (server.state()) {
            UUID user = server.userId(handle);
            return subscriptions.values().stream().filter(s -> s.userId().equals(user)).toList();
        }
    }

    public Optional<Subscription> subscription(UUID installationId) {
        synchronized (server.state()) {
            return Optional.ofNullable(subscriptions.get(installationId));
        }
    }
}
