// Stand-in for the Antimatter Zone sign-in service and MinoNor's token endpoints: browser
// hand-off (start, authorization page, poll), token refresh with rotation, logout, and /me.
package com.minonor.stubs;

import com.minonor.protocol.AuthDtos;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import okhttp3.mockwebserver.MockResponse;

/**
 * Sign-in as the app's {@code ProductionAuthCoordinator} drives it through {@code MinoNorApi}:
 * <ul>
 * <li>{@code POST /api/v1/auth/amz/start} opens a hand-off whose {@code authorizationUrl} is
 *     {@code https://api.server.example/auth/amz/authorize/{id}} on this stand-in;</li>
 * <li>{@code GET /auth/amz/authorize/{id}} is the browser's part: fetching it approves the
 *     hand-off for the browser user ({@link #setBrowserUser}, the default user unless changed;
 *     {@code ?as=handle} picks another, {@code ?decision=deny} declines);</li>
 * <li>{@code POST /api/v1/auth/amz/poll/{id}} answers 202 pending, then 200 with a token pair
 *     (refused polls: 403 {@code access_denied}, 410 {@code handoff_expired});</li>
 * <li>{@code POST /api/v1/auth/refresh} rotates the refresh token (the old one stops working),
 *     {@code POST /api/v1/auth/logout} revokes the refresh token's grant and its access tokens,
 *     {@code GET /api/v1/me} names the bearer's user. Any other bearer gets 401.</li>
 * </ul>
 * A hand-off started with assurance {@code mfa} marks the grant as MFA-confirmed; actions that
 * need recent MFA check it with {@link Exchange#userWithRecentMfa()}.
 */
public final class AuthArea implements Area {
    static final String AUTHORIZE_PATH = "/auth/amz/authorize/";
    private static final Duration HANDOFF_LIFETIME = Duration.ofMinutes(10);

    private final StandInServer server;
    private volatile String browserHandle;
    private volatile boolean autoApprove;

    AuthArea(StandInServer server, String defaultHandle) {
        this.server = server;
        this.browserHandle = defaultHandle;
    }

    @Override
    public void register(Routes routes) {
        routes.post(Routes.API, "/api/v1/auth/amz/start", this::start);
        routes.get(Routes.API, "/auth/amz/authorize/{handoffId}", this::authorizePage);
        routes.post(Routes.API, "/api/v1/auth/amz/poll/{handoffId}", this::poll);
        routes.post(Routes.API, "/api/v1/auth/refresh", this::refresh);
        routes.post(Routes.API, "/api/v1/auth/logout", this::logout);
        routes.get(Routes.API, "/api/v1/me", exchange -> exchange.ok(exchange.user().me()));
    }

    // ---------------------------------------------------------------- endpoints

    private MockResponse start(Exchange exchange) {
        AuthDtos.AuthStartRequest request = exchange.body(AuthDtos.AuthStartRequest.class);
        boolean mfa = request.assurance() == AuthDtos.Assurance.MFA;
        String kind = request.clientKind() == AuthDtos.ClientKind.DESKTOP ? "desktop" : "android";
        return exchange.ok(openHandoff(kind, mfa, null));
    }

    private MockResponse authorizePage(Exchange exchange) {
        StandInState.Handoff handoff = exchange.state().handoffs.get(parseId(exchange.param("handoffId")));
        if (handoff == null) return page(404, "This sign-in link is not known.");
        expireIfDue(handoff);
        if (handoff.status == StandInState.HandoffStatus.EXPIRED) {
            return page(410, "This sign-in link expired. Start sign-in again in MinoNor.");
        }
        if (handoff.status != StandInState.HandoffStatus.PENDING) {
            return page(409, "This sign-in link was already used.");
        }
        if ("deny".equals(exchange.query("decision"))) {
            handoff.status = StandInState.HandoffStatus.DENIED;
            return page(200, "You declined the sign-in. You can return to MinoNor.");
        }
        String as = exchange.query("as");
        Optional<StandInState.User> user = exchange.state().findUser(as == null ? browserHandle : as);
        if (user.isEmpty()) return page(404, "No Antimatter Zone account has that handle.");
        approve(handoff, user.get());
        return page(200, "Signed in to MinoNor as " + user.get().displayName
                + " (@" + user.get().handle + "). You can return to the app.");
    }

    private MockResponse poll(Exchange exchange) {
        StandInState state = exchange.state();
        StandInState.Handoff handoff = state.handoffs.get(parseId(exchange.param("handoffId")));
        if (handoff == null) {
            throw new ApiError(404, "handoff_not_found", "This sign-in is not known. Start sign-in again.");
        }
        AuthDtos.AuthPollRequest request = exchange.body(AuthDtos.AuthPollRequest.class);
        if (!handoff.pollSecret.equals(request.pollSecret())) {
            throw new ApiError(403, "invalid_poll_secret", "This sign-in belongs to another device.");
        }
        expireIfDue(handoff);
        switch (handoff.status) {
            case PENDING:
                return exchange.json(202, new AuthDtos.AuthPollPendingResponse("pending", 2));
            case DENIED:
                throw new ApiError(403, "access_denied", "Sign-in was declined in the browser.");
            case EXPIRED:
                throw new ApiError(410, "handoff_expired", "The sign-in link expired. Start sign-in again.");
            case CONSUMED:
                throw new ApiError(410, "handoff_consumed", "This sign-in was already completed.");
            case APPROVED:
            default:
                handoff.status = StandInState.HandoffStatus.CONSUMED;
                StandInState.ApiTokens tokens = state.openGrant(handoff.approvedBy, handoff.mfa);
                return exchange.ok(tokenPair(tokens));
        }
    }

    private MockResponse refresh(Exchange exchange) {
        AuthDtos.RefreshTokenRequest request = exchange.body(AuthDtos.RefreshTokenRequest.class);
        StandInState.Grant grant = exchange.state().grantsByRefreshToken.get(request.refreshToken());
        if (grant == null || grant.revoked) {
            throw new ApiError(401, "invalid_refresh_token", "Your MinoNor session ended. Sign in again.");
        }
        return exchange.ok(tokenPair(exchange.state().rotate(grant)));
    }

    private MockResponse logout(Exchange exchange) {
        exchange.grant();
        AuthDtos.LogoutRequest request = exchange.body(AuthDtos.LogoutRequest.class);
        StandInState.Grant grant = exchange.state().grantsByRefreshToken.get(request.refreshToken());
        // An unknown or already revoked refresh token is already unusable: nothing left to do.
        if (grant != null) exchange.state().revoke(grant);
        return exchange.noContent();
    }

    // ---------------------------------------------------------------- shared with other areas

    /**
     * Opens a browser hand-off and returns the start answer the app expects. Other flows that
     * use the same hand-off (social re-authorization) pass {@code onApproved}, run when the
     * browser approves; the poll then answers with a token pair like a sign-in.
     */
    public AuthDtos.AuthStartResponse openHandoff(String clientKind, boolean mfa,
                                                  Consumer<StandInState.User> onApproved) {
        StandInState state = server.state();
        synchronized (state) {
            StandInState.Handoff handoff = new StandInState.Handoff(state.newId(),
                    StandInState.newToken("ps_"), clientKind, mfa, state.now().plus(HANDOFF_LIFETIME));
            handoff.onApproved = onApproved;
            state.handoffs.put(handoff.id, handoff);
            if (autoApprove) {
                state.findUser(browserHandle).ifPresent(user -> approve(handoff, user));
            }
            return new AuthDtos.AuthStartResponse(handoff.id, authorizationUrl(handoff.id),
                    handoff.pollSecret, handoff.expiresAt);
        }
    }

    public static URI authorizationUrl(UUID handoffId) {
        return URI.create("https://" + Routes.API + AUTHORIZE_PATH + handoffId);
    }

    // ---------------------------------------------------------------- test-facing calls

    /** Who the browser is signed in as when it approves a hand-off. */
    public void setBrowserUser(String handle) {
        synchronized (server.state()) {
            browserHandle = server.state().requireUser(handle).handle;
        }
    }

    public String browserUser() { return browserHandle; }

    /** When on, every new hand-off is approved at once for the browser user. */
    public void setAutoApprove(boolean on) { autoApprove = on; }

    /** Approves a hand-off (authorization URL or hand-off id) for a user, as the browser would. */
    public void approve(String authorizationUrlOrId, String handle) {
        StandInState state = server.state();
        synchronized (state) {
            StandInState.Handoff handoff = requireHandoff(authorizationUrlOrId);
            expireIfDue(handoff);
            if (handoff.status != StandInState.HandoffStatus.PENDING) {
                throw new IllegalStateException("hand-off is " + handoff.status + ", not pending");
            }
            approve(handoff, state.requireUser(handle));
        }
    }

    /** Declines a hand-off: the app's next poll gets 403 access_denied. */
    public void deny(String authorizationUrlOrId) {
        synchronized (server.state()) {
            requireHandoff(authorizationUrlOrId).status = StandInState.HandoffStatus.DENIED;
        }
    }

    /** Lets a hand-off run out: the app's next poll gets 410 handoff_expired. */
    public void expire(String authorizationUrlOrId) {
        synchronized (server.state()) {
            requireHandoff(authorizationUrlOrId).status = StandInState.HandoffStatus.EXPIRED;
        }
    }

    /** The authorization URL of the newest hand-off still pending, if any. */
    public Optional<URI> latestPendingAuthorizationUrl() {
        synchronized (server.state()) {
            StandInState.Handoff latest = null;
            for (StandInState.Handoff handoff : server.state().handoffs.values()) {
                expireIfDue(handoff);
                if (handoff.status == StandInState.HandoffStatus.PENDING) latest = handoff;
            }
            return latest == null ? Optional.empty() : Optional.of(authorizationUrl(latest.id));
        }
    }

    /** Revokes every grant of the user: their access and refresh tokens get 401 from now on. */
    public void revokeSessions(String handle) {
        StandInState state = server.state();
        synchronized (state) {
            StandInState.User user = state.requireUser(handle);
            for (StandInState.Grant grant : new ArrayList<>(state.grants.values())) {
                if (grant.user == user) state.revoke(grant);
            }
        }
    }

    /** Signed-in devices of the user whose tokens still work. */
    public int activeSessionCount(String handle) {
        return countGrants(handle, false);
    }

    /** Signed-in devices of the user that were signed out (revoked) on the server. */
    public int revokedSessionCount(String handle) {
        return countGrants(handle, true);
    }

    /** Signed-in devices of the user whose tokens still work and that confirmed MFA recently. */
    public int activeRecentMfaSessionCount(String handle) {
        StandInState state = server.state();
        synchronized (state) {
            StandInState.User user = state.requireUser(handle);
            return (int) state.grants.values().stream()
                    .filter(grant -> grant.user == user && !grant.revoked && grant.recentMfa(Instant.now())).count();
        }
    }

    /** Opens a grant directly (no browser) and returns its tokens, for a test acting as a client. */
    public StandInState.ApiTokens signInDirectly(String handle, boolean mfa) {
        StandInState state = server.state();
        synchronized (state) {
            return state.openGrant(state.requireUser(handle), mfa);
        }
    }

    // ---------------------------------------------------------------- internals

    private int countGrants(String handle, boolean revoked) {
        StandInState state = server.state();
        synchronized (state) {
            StandInState.User user = state.requireUser(handle);
            int count = 0;
            for (StandInState.Grant grant : state.grants.values()) {
                if (grant.user == user && grant.revoked == revoked) count++;
            }
            return count;
        }
    }

    private void approve(StandInState.Handoff handoff, StandInState.User user) {
        handoff.status = StandInState.HandoffStatus.APPROVED;
        handoff.approvedBy = user;
        if (handoff.onApproved != null) handoff.onApproved.accept(user);
    }

    private static void expireIfDue(StandInState.Handoff handoff) {
        if (handoff.status == StandInState.HandoffStatus.PENDING && handoff.expiresAt.isBefore(Instant.now())) {
            handoff.status = StandInState.HandoffStatus.EXPIRED;
        }
    }

    private StandInState.Handoff requireHandoff(String authorizationUrlOrId) {
        String text = authorizationUrlOrId.trim();
        int query = text.indexOf('?');
        if (query >= 0) text = text.substring(0, query);
        int slash = text.lastIndexOf('/');
        StandInState.Handoff handoff = server.state().handoffs.get(parseId(text.substring(slash + 1)));
        if (handoff == null) throw new IllegalArgumentException("no hand-off " + authorizationUrlOrId);
        return handoff;
    }

    private static UUID parseId(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException malformed) {
            return new UUID(0, 0);
        }
    }

    private static AuthDtos.TokenPairResponse tokenPair(StandInState.ApiTokens tokens) {
        return new AuthDtos.TokenPairResponse(tokens.accessToken(), tokens.refreshToken(), "Bearer",
                StandInState.ACCESS_TOKEN_SECONDS);
    }

    private static MockResponse page(int status, String message) {
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Antimatter Zone sign-in"
                + " (stand-in)</title></head><body><p>" + message.replace("<", "&lt;") + "</p></body></html>";
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody(new okio.Buffer().write(html.getBytes(StandardCharsets.UTF_8)));
    }
}
