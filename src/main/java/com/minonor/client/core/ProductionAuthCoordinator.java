/*
 * Runs the client's hosted browser sign-in, social re-authorization, signed-out account-deletion
 * cancellation, restore from a stored refresh token, and server-first logout, keeping all mutable
 * state under this object's monitor while network calls run outside it. Each async continuation
 * re-enters the lock and checks that the generation counter, or the identity of the pending
 * handoff, replacement or logout attempt, is unchanged; if not, it closes what arrived and fails
 * as superseded. A typical run calls begin, then polls until AUTHENTICATED. When a session already
 * exists and a refresh token is stored, the new credentials wait in a replacement until the old
 * token is revoked, and later polls retry that step. Logout sets a durable revocation marker
 * before any network call and clears stored credentials only once revocation succeeds or the
 * server reports the token is already invalid.
 */
package com.minonor.client.core;

import java.time.Clock;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Owns an exclusive hosted production authentication transition for a single UI.
 *
 * <p>The first successful authentication or social re-authorization becomes
 * current. A later interactive authentication while a session is stored is
 * replacement-only; the replacement is committed only after the previously
 * stored refresh token has been revoked on the server.</p>
 */
public final class ProductionAuthCoordinator implements AutoCloseable {

    private final ProductionAuthTransport transport;
    private final RefreshTokenStore refreshTokens;
    private final ProductionAuth.ClientKind clientKind;
    private final Clock clock;
    /**
     * Null while signed out; it is set only after the refresh token has been stored, by
     * acceptAuthenticated or commitReplacement.
     */
    private AuthSession session;
    /**
     * Started handoff whose poll secret is used by poll or pollDeletionCancellation; it is closed
     * whenever it is replaced, cancelled or consumed.
     */
    private ProductionAuth.Handoff pending;
    /**
     * Decides which poll method may use the pending handoff. It stays set while a replacement or
     * deletion-cancellation completion is outstanding, even after the handoff itself is gone.
     */
    private Flow flow = Flow.NONE;
    /**
     * New credentials held back until the previously stored refresh token has been revoked; while
     * non-null, every new start, restore and logout is refused.
     */
    private PendingReplacement replacement;
    /**
     * Deletion-cancellation credentials kept until completeDeletionCancellation succeeds, so a
     * failed completion can be retried by polling again.
     */
    private ProductionAuth.DeletionCancellationAuthenticated deletionCancellation;
    /**
     * In-progress logout; while non-null no new handoff or restore may start, and continuations
     * compare this reference to detect that they were superseded.
     */
    private LogoutAttempt logoutAttempt;
    /**
     * Bumped by every start, cancel, clear and close; a handoff start whose captured value no
     * longer matches is discarded.
     */
    private long generation;

    /** Creates a coordinator using the system clock. */
    public ProductionAuthCoordinator(ProductionAuthTransport transport,
                                     RefreshTokenStore refreshTokens,
                                     ProductionAuth.ClientKind clientKind) {
        // The package-private overload accepts another clock, which all handoff expiry checks
        // read.
        this(transport, refreshTokens, clientKind, Clock.systemUTC());
    }

    ProductionAuthCoordinator(ProductionAuthTransport transport,
                              RefreshTokenStore refreshTokens,
                              ProductionAuth.ClientKind clientKind,
                              Clock clock) {
        this.transport = Objects.requireNonNull(transport, "transport");
        this.refreshTokens = Objects.requireNonNull(refreshTokens, "refreshTokens");
        this.clientKind = Objects.requireNonNull(clientKind, "clientKind");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** Starts one browser authentication handoff, replacing any older handoff. */
    public CompletableFuture<ProductionAuth.BrowserLaunch> begin(ServerProfile server,
                                                                  ProductionAuth.Assurance assurance) {
        return begin(server, assurance, Flow.AUTHENTICATION, null);
    }

    /**
     * Starts one desktop browser authentication handoff with desktop return context.
     */
    public CompletableFuture<ProductionAuth.BrowserLaunch> begin(
            ServerProfile server,
            ProductionAuth.Assurance assurance,
            ProductionAuth.DesktopReturnContext context) {
        return begin(server, assurance, Flow.AUTHENTICATION, context);
    }

    /** Starts a bound social connection or relink handoff for the current session. */
    public CompletableFuture<ProductionAuth.BrowserLaunch> beginSocial(
            ServerProfile server,
            ProductionAuth.SocialAction action,
            String handle) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(action, "action");
        AuthSession current;
        long launchGeneration;
        synchronized (this) {
            // Captured under the lock so the transport receives the session that existed when this
            // launch was accepted.
            current = session;
            if (current == null) {
                return failed(new IllegalStateException("A production session is required"));
            }
            if (logoutAttempt != null || revocationPending()) {
                return failed(new IllegalStateException("Server logout is still pending"));
            }
            if (replacement != null || deletionCancellation != null) {
                return failed(new IllegalStateException(
                        "An authentication transition is still pending"));
            }
            // Closing the older handoff and bumping the generation together makes any older start
            // still in flight fail its generation check.
            cancelHandoffInternal();
            launchGeneration = ++generation;
        }
        return transport.startSocialReauthorization(
                        server, current, clientKind, action, handle)
                .thenApply(started -> {
                    synchronized (this) {
                        // A cancel, clear, close or newer begin since launch changed the
                        // generation; the fresh handoff is closed so its secret is not left
                        // unowned.
                        if (generation != launchGeneration) {
                            started.close();
                            throw new CompletionException(new IllegalStateException(
                                    "Social handoff was superseded"));
                        }
                        // Expiry must be strictly after now, so a handoff whose expiresAt equals
                        // the clock instant is rejected as already expired.
                        if (!started.expiresAt().isAfter(clock.instant())) {
                            started.close();
                            throw new CompletionException(new IllegalStateException(
                                    "Social handoff already expired"));
                        }
                        pending = started;
                        // SOCIAL lets poll, not pollDeletionCancellation, consume this handoff,
                        // and the result goes through the same acceptPoll path as sign-in.
                        flow = Flow.SOCIAL;
                    }
                    // Only the session id, URL and expiry leave the coordinator; the poll secret
                    // stays inside the stored handoff.
                    return new ProductionAuth.BrowserLaunch(
                            started.sessionId(), started.authorizationUrl(), started.expiresAt());
                });
    }

    /** Starts MFA account-deletion cancellation; only available while signed out. */
    public CompletableFuture<ProductionAuth.BrowserLaunch> beginDeletionCancellation(
            ServerProfile server) {
        synchronized (this) {
            // The signed-out check is made under the lock and released before begin, which then
            // applies its own logout and transition checks.
            if (session != null) {
                return failed(new IllegalStateException(
                        "Account-deletion cancellation is only available while signed out"));
            }
        }
        // Deletion cancellation always requests MFA assurance, whatever the caller would pass to
        // the ordinary begin.
        return begin(server, ProductionAuth.Assurance.MFA, Flow.DELETION_CANCELLATION, null);
    }

    /** Starts MFA account-deletion cancellation with desktop return context. */
    public CompletableFuture<ProductionAuth.BrowserLaunch> beginDeletionCancellation(
            ServerProfile server,
            ProductionAuth.DesktopReturnContext context) {
        synchronized (this) {
            if (session != null) {
                return failed(new IllegalStateException(
                        "Account-deletion cancellation is only available while signed out"));
            }
        }
        return begin(server, ProductionAuth.Assurance.MFA, Flow.DELETION_CANCELLATION, context);
    }

    private CompletableFuture<ProductionAuth.BrowserLaunch> begin(
            ServerProfile server,
            ProductionAuth.Assurance assurance,
            Flow newFlow,
            ProductionAuth.DesktopReturnContext context) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(assurance, "assurance");
        // Called before taking the lock because it may consult the token store; this also catches
        // a durable marker left over from an earlier run with no in-memory logout attempt.
        if (revocationPending()) {
            return failed(new IllegalStateException(
                    "Server logout is still pending; retry sign-out before starting a new session"));
        }
        long launchGeneration;
        synchronized (this) {
            if (logoutAttempt != null) {
                return failed(new IllegalStateException(
                        "Server logout is still pending; retry sign-out before starting a new session"));
            }
            // A completed replacement or deletion cancellation must be finished by polling before
            // any new handoff may replace its state.
            if (replacement != null || deletionCancellation != null) {
                return failed(new IllegalStateException(
                        "A completed authentication transition is still pending"));
            }
            cancelHandoffInternal();
            launchGeneration = ++generation;
        }
        return transport.startAuthentication(server, clientKind, assurance, context)
                .thenApply(started -> {
                    synchronized (this) {
                        if (generation != launchGeneration) {
                            started.close();
                            throw new CompletionException(new IllegalStateException(
                                    "Authentication handoff was superseded"));
                        }
                        if (!started.expiresAt().isAfter(clock.instant())) {
                            started.close();
                            throw new CompletionException(new IllegalStateException(
                                    "Authentication handoff already expired"));
                        }
                        pending = started;
                        // newFlow picks whether poll or pollDeletionCancellation may later consume
                        // this handoff.
                        flow = newFlow;
                    }
                    return new ProductionAuth.BrowserLaunch(
                            started.sessionId(), started.authorizationUrl(), started.expiresAt());
                });
    }

    /**
     * Polls the active handoff once, or continues a pending session replacement.
     */
    public CompletableFuture<ProductionAuth.PollState> poll(ServerProfile server) {
        Objects.requireNonNull(server, "server");
        final ProductionAuth.Handoff current;
        final PendingReplacement replacement;
        synchronized (this) {
            // A pending replacement takes priority over any handoff, so after a failed revocation
            // or commit the caller retries simply by polling again.
            replacement = this.replacement;
            if (replacement == null) {
                // Deletion-cancellation handoffs are excluded here; they can only be polled
                // through pollDeletionCancellation.
                current = flow == Flow.AUTHENTICATION || flow == Flow.SOCIAL ? pending : null;
                if (current == null) {
                    return failed(new IllegalStateException("No browser authentication is pending"));
                }
            } else {
                current = null;
            }
        }
        if (replacement != null) {
            return finishReplacement(server, replacement);
        }
        // An expired handoff is cancelled locally, which bumps the generation and closes it,
        // before the failure is returned.
        if (!current.expiresAt().isAfter(clock.instant())) {
            cancelPending();
            return failed(new IllegalStateException("Browser authentication expired"));
        }
        // The transport receives its own copy of the poll secret, and acceptPoll gets the handoff
        // reference to confirm it is still current.
        return transport.pollAuthentication(server, current.sessionId(), current.copyPollSecret())
                .thenCompose(result -> acceptPoll(server, current, result));
    }

    /** Polls only the signed-out account-deletion cancellation handoff, or continues its completion. */
    public CompletableFuture<ProductionAuth.PollState> pollDeletionCancellation(ServerProfile server) {
        Objects.requireNonNull(server, "server");
        final ProductionAuth.DeletionCancellationAuthenticated completed;
        final ProductionAuth.Handoff current;
        synchronized (this) {
            // Completed credentials take priority, so a failed completion call is retried with the
            // same credentials on the next poll.
            completed = deletionCancellation;
            if (completed != null) {
                current = null;
            } else {
                current = handoffFor(Flow.DELETION_CANCELLATION);
                if (current == null) {
                    return failed(new IllegalStateException(
                            "No account-deletion cancellation handoff is pending"));
                }
            }
        }
        if (completed != null) {
            return finishDeletionCancellation(server, completed);
        }
        // Same strict expiry rule as poll: expiresAt must lie after the current clock instant.
        if (!current.expiresAt().isAfter(clock.instant())) {
            cancelPending();
            return failed(new IllegalStateException("Browser authentication expired"));
        }
        return transport.pollAuthenticationForDeletionCancellation(
                        server, current.sessionId(), current.copyPollSecret())
                .thenCompose(result -> acceptDeletionCancellationPoll(server, current, result));
    }

    /** Restores a session from the stored refresh token, clearing it when the server rejects it. */
    public CompletableFuture<AuthSession> restore(ServerProfile server) {
        Objects.requireNonNull(server, "server");
        if (revocationPending()) {
            return failed(new IllegalStateException("A server logout is pending"));
        }
        synchronized (this) {
            if (logoutAttempt != null) {
                return failed(new IllegalStateException("A server logout is pending"));
            }
            // Unlike begin, restore also refuses while a plain handoff is pending, so it never
            // races a browser sign-in.
            if (replacement != null || deletionCancellation != null || pending != null) {
                return failed(new IllegalStateException(
                        "An authentication transition is already pending"));
            }
        }
        final char[] refresh = refreshTokens.load().orElse(null);
        if (refresh == null) {
            return failed(new IllegalStateException("No secure MinoNor session is stored"));
        }
        final CompletableFuture<ProductionAuth.Authenticated> refreshFuture;
        try {
            // The loaded token array is zeroed here only when the transport throws synchronously,
            // before any future exists.
            refreshFuture = transport.refreshAuthentication(server, refresh);
        } catch (RuntimeException up) {
            Arrays.fill(refresh, '\0');
            throw up;
        }
        return refreshFuture
                .thenApply(this::acceptAuthenticated)
                .whenComplete((ignored, error) -> {
                    // Only a 401 anywhere in the cause chain clears the stored token; network or
                    // other failures keep it so restore can be retried.
                    if (unauthorized(error)) {
                        refreshTokens.clear();
                    }
                });
    }

    /**
     * Performs server-first logout and clears the stored refresh token only after success.
     *
     * <p>An access-token 401 triggers at most one refresh while the durable
     * revocation marker remains intact. The refreshed credentials are stored
     * before the logout is retried.</p>
     */
    public CompletableFuture<Void> logout(ServerProfile server) {
        Objects.requireNonNull(server, "server");
        LogoutAttempt attempt;
        synchronized (this) {
            // Signing out mid-replacement or mid-deletion-cancellation would leave those
            // credentials orphaned, so those transitions must finish first.
            if (replacement != null || deletionCancellation != null) {
                return failed(new IllegalStateException(
                        "Complete the pending authentication transition before signing out"));
            }
            cancelHandoffInternal();
            // A retried logout reuses the existing attempt, keeping its access session and
            // refresh-once flag instead of re-marking and starting over.
            attempt = logoutAttempt;
            if (attempt == null) {
                try {
                    // The durable marker is written before any state changes; if writing it
                    // throws, logout fails and the session stays as it was.
                    refreshTokens.markRevocationPending();
                } catch (RuntimeException up) {
                    return failed(up);
                }
                attempt = new LogoutAttempt(session);
                logoutAttempt = attempt;
                // The session is dropped at once, so the UI is signed out even while server
                // revocation is still in flight or failing.
                session = null;
            }
        }
        // With no access session, because the user was already signed out or a 401 dropped it, a
        // refresh must first obtain one to authorize the revocation.
        return attempt.accessSession == null
                ? refreshLogoutAccess(server, attempt)
                : revokeLogout(server, attempt);
    }

    private CompletableFuture<Void> refreshLogoutAccess(
            ServerProfile server, LogoutAttempt attempt) {
        final char[] refresh;
        try {
            refresh = refreshTokens.load().orElse(null);
        } catch (RuntimeException up) {
            return failed(up);
        }
        // With no stored refresh token there is nothing left to revoke, so the attempt completes
        // locally.
        if (refresh == null) {
            completeLogout(attempt);
            return CompletableFuture.completedFuture(null);
        }
        final CompletableFuture<ProductionAuth.Authenticated> refreshFuture;
        try {
            refreshFuture = transport.refreshAuthentication(server, refresh);
        } catch (RuntimeException up) {
            Arrays.fill(refresh, '\0');
            return failed(up);
        }
        return refreshFuture
                .<CompletableFuture<Void>>handle((access, error) -> {
                    if (error != null) {
                        // A refresh rejected with 401 means the token is already invalid on the
                        // server, which counts as revoked.
                        if (unauthorized(error)) {
                            completeLogout(attempt);
                            return CompletableFuture.<Void>completedFuture(null);
                        }
                        // Any other failure keeps the attempt and its marker, so calling logout
                        // again resumes from this point.
                        return failed(error);
                    }
                    try {
                        synchronized (this) {
                            if (logoutAttempt != attempt) {
                                return failed(new IllegalStateException(
                                        "Server logout was superseded"));
                            }
                            // revokeLogout reloads the token from the store, so the refreshed,
                            // possibly rotated, token must be stored first or a stale one would be
                            // revoked.
                            access.storeIn(refreshTokens);
                            attempt.accessSession = access.accessSession();
                            // Marks the single allowed refresh; a second 401 during revocation
                            // then fails instead of looping.
                            attempt.accessRefreshed = true;
                        }
                    } finally {
                        access.close();
                    }
                    return revokeLogout(server, attempt);
                })
                .thenCompose(next -> next);
    }

    private CompletableFuture<Void> revokeLogout(
            ServerProfile server, LogoutAttempt attempt) {
        final char[] refresh;
        try {
            refresh = refreshTokens.load().orElse(null);
        } catch (RuntimeException up) {
            return failed(up);
        }
        if (refresh == null) {
            completeLogout(attempt);
            return CompletableFuture.completedFuture(null);
        }
        final CompletableFuture<Void> logoutFuture;
        try {
            // The logout call sends the attempt's access session and the refresh token as
            // currently stored.
            logoutFuture = transport.logout(server, attempt.accessSession, refresh);
        } catch (RuntimeException up) {
            Arrays.fill(refresh, '\0');
            return failed(up);
        }
        return logoutFuture
                .<CompletableFuture<Void>>handle((ignored, error) -> {
                    if (error == null) {
                        completeLogout(attempt);
                        return CompletableFuture.<Void>completedFuture(null);
                    }
                    final boolean refreshOnce;
                    synchronized (this) {
                        // Refresh only if this attempt is still current, the failure is a 401, and
                        // no refresh has happened yet. For example, a first 401 triggers a refresh
                        // and a second revoke, but a second 401 fails.
                        refreshOnce = logoutAttempt == attempt
                                && unauthorized(error)
                                && !attempt.accessRefreshed;
                        if (refreshOnce) {
                            // Dropping the access session sends the next step, and any later
                            // logout retry, through refreshLogoutAccess.
                            attempt.accessSession = null;
                        }
                    }
                    return refreshOnce
                            ? refreshLogoutAccess(server, attempt)
                            : failed(error);
                })
                .thenCompose(next -> next);
    }

    private void completeLogout(LogoutAttempt attempt) {
        synchronized (this) {
            // A stale attempt does nothing here, so it cannot clear credentials that a newer
            // session stored after a clear or close.
            if (logoutAttempt != attempt) {
                return;
            }
            refreshTokens.clear();
            logoutAttempt = null;
        }
    }

    /** Returns the current session, if any. */
    public synchronized Optional<AuthSession> session() {
        return Optional.ofNullable(session);
    }

    /** True while any handoff, replacement, or deletion cancellation is pending. */
    public synchronized boolean pending() {
        return pending != null || replacement != null || deletionCancellation != null;
    }

    /** Returns true when a durable server-revocation obligation remains. */
    public boolean revocationPending() {
        synchronized (this) {
            // The in-memory attempt is checked under the lock; the store's durable marker is read
            // outside it.
            if (logoutAttempt != null) {
                return true;
            }
        }
        return refreshTokens.revocationPending();
    }

    /** True while an MFA-only account-deletion cancellation is awaiting poll or commit. */
    public synchronized boolean deletionCancellationPending() {
        return flow == Flow.DELETION_CANCELLATION || deletionCancellation != null;
    }

    /** Returns true if a refresh token is stored and no revocation is pending. */
    public boolean storedSessionAvailable() {
        if (revocationPending()) {
            return false;
        }
        final char[] refresh = refreshTokens.load().orElse(null);
        if (refresh == null) {
            return false;
        }
        // Only the token's presence matters, so the loaded copy is zeroed at once.
        Arrays.fill(refresh, '\0');
        return true;
    }

    /** Clears pending handoff state and invalidates an in-flight handoff start or poll. */
    public synchronized void cancelPending() {
        // The generation bump invalidates an in-flight start; an in-flight poll notices instead
        // because pending no longer matches its handoff.
        generation++;
        cancelHandoffInternal();
    }

    /**
     * Clears the current session, any pending handoff or transition, and the
     * stored refresh token.
     */
    public synchronized void clearLocalSession() {
        generation++;
        cancelHandoffInternal();
        if (replacement != null) {
            replacement.close();
            replacement = null;
        }
        if (deletionCancellation != null) {
            deletionCancellation.close();
            deletionCancellation = null;
        }
        // Dropping the attempt turns any in-flight logout continuation into a no-op through its
        // identity checks.
        logoutAttempt = null;
        session = null;
        flow = Flow.NONE;
        // Differs from close only here: close keeps the stored refresh token so a later restore
        // can still use it.
        refreshTokens.clear();
    }

    @Override
    public synchronized void close() {
        generation++;
        cancelHandoffInternal();
        if (replacement != null) {
            replacement.close();
            replacement = null;
        }
        if (deletionCancellation != null) {
            deletionCancellation.close();
            deletionCancellation = null;
        }
        logoutAttempt = null;
        session = null;
        flow = Flow.NONE;
    }

    private void cancelHandoffInternal() {
        if (pending != null) {
            pending.close();
            pending = null;
        }
        // Flow survives while a replacement or deletion completion is outstanding, because poll
        // routing and deletionCancellationPending rely on it.
        if (replacement == null && deletionCancellation == null) {
            flow = Flow.NONE;
        }
    }

    private ProductionAuth.Handoff handoffFor(Flow requiredFlow) {
        return flow == requiredFlow ? pending : null;
    }

    private CompletableFuture<ProductionAuth.PollState> acceptPoll(
            ServerProfile server,
            ProductionAuth.Handoff current,
            ProductionAuth.PollResult result) {
        Objects.requireNonNull(result, "result");
        synchronized (this) {
            // Confirms the polled handoff is still the current one; a result that arrives late is
            // closed so its credentials are not kept.
            if (pending != current
                    || (flow != Flow.AUTHENTICATION && flow != Flow.SOCIAL)) {
                if (result instanceof ProductionAuth.Authenticated authenticated) {
                    authenticated.close();
                }
                return failed(new IllegalStateException(
                        "Authentication handoff was superseded"));
            }
        }

        if (result instanceof ProductionAuth.Pending) {
            return CompletableFuture.completedFuture(ProductionAuth.PollState.PENDING);
        }
        // Any result other than Pending is taken to be Authenticated; another type would fail this
        // cast.
        final ProductionAuth.Authenticated authenticated =
                (ProductionAuth.Authenticated) result;

        final AuthSession existing;
        synchronized (this) {
            existing = session;
            // Consuming the handoff here makes a concurrent poll of the same handoff fail the
            // identity check above.
            pending.close();
            pending = null;
            flow = Flow.NONE;
        }
        // With no previous session, or no stored token to revoke, the new credentials are accepted
        // directly with no replacement step.
        if (existing == null || !storedSessionAvailable()) {
            acceptAuthenticated(authenticated);
            return CompletableFuture.completedFuture(ProductionAuth.PollState.AUTHENTICATED);
        }

        final PendingReplacement created = new PendingReplacement(authenticated);
        synchronized (this) {
            replacement = created;
            // Flow stays AUTHENTICATION so cancelHandoffInternal keeps it and poll keeps routing
            // to finishReplacement.
            flow = Flow.AUTHENTICATION;
        }
        return finishReplacement(server, created);
    }

    private CompletableFuture<ProductionAuth.PollState> finishReplacement(
            ServerProfile server, PendingReplacement current) {
        synchronized (this) {
            if (replacement != current) {
                return failed(new IllegalStateException(
                        "Authentication replacement was superseded"));
            }
            // previousRevoked means revocation already succeeded but an earlier commit threw, so
            // only the commit is retried.
            if (current.previousRevoked) {
                return commitReplacement(current);
            }
        }

        final char[] refresh = refreshTokens.load().orElse(null);
        // No stored token means nothing old remains to revoke, so the replacement is marked
        // revoked and committed.
        if (refresh == null) {
            synchronized (this) {
                current.previousRevoked = true;
            }
            return commitReplacement(current);
        }

        final CompletableFuture<Void> logoutFuture;
        try {
            // The old refresh token is revoked using the new access session; if this fails, the
            // replacement stays and the next poll retries it.
            logoutFuture = transport.logout(
                    server, current.authenticated.accessSession(), refresh);
        } catch (RuntimeException up) {
            Arrays.fill(refresh, '\0');
            return failed(up);
        }

        return logoutFuture.thenCompose(ignored -> {
            synchronized (this) {
                if (replacement != current) {
                    return failed(new IllegalStateException(
                            "Authentication replacement was superseded"));
                }
                current.previousRevoked = true;
            }
            return commitReplacement(current);
        });
    }

    private CompletableFuture<ProductionAuth.PollState> commitReplacement(
            PendingReplacement current) {
        try {
            synchronized (this) {
                if (replacement != current) {
                    return failed(new IllegalStateException(
                            "Authentication replacement was superseded"));
                }
                // Storing first means a store failure leaves the old session and the replacement
                // in place, with previousRevoked still true for a retry.
                current.authenticated.storeIn(refreshTokens);
                session = current.authenticated.accessSession();
                current.close();
                replacement = null;
                flow = Flow.NONE;
            }
            return CompletableFuture.completedFuture(ProductionAuth.PollState.AUTHENTICATED);
        } catch (RuntimeException up) {
            return failed(up);
        }
    }

    private CompletableFuture<ProductionAuth.PollState> acceptDeletionCancellationPoll(
            ServerProfile server,
            ProductionAuth.Handoff current,
            ProductionAuth.DeletionCancellationPollResult result) {
        Objects.requireNonNull(result, "result");
        synchronized (this) {
            if (pending != current || flow != Flow.DELETION_CANCELLATION) {
                if (result instanceof ProductionAuth.DeletionCancellationAuthenticated authenticated) {
                    authenticated.close();
                }
                return failed(new IllegalStateException(
                        "Deletion-cancellation handoff was superseded"));
            }
        }
        if (result instanceof ProductionAuth.DeletionCancellationPending) {
            return CompletableFuture.completedFuture(ProductionAuth.PollState.PENDING);
        }
        final ProductionAuth.DeletionCancellationAuthenticated authenticated =
                (ProductionAuth.DeletionCancellationAuthenticated) result;
        // Flow is left as DELETION_CANCELLATION so deletionCancellationPending stays true until
        // completion succeeds.
        synchronized (this) {
            pending.close();
            pending = null;
            deletionCancellation = authenticated;
        }
        return finishDeletionCancellation(server, authenticated);
    }

    private CompletableFuture<ProductionAuth.PollState> finishDeletionCancellation(
            ServerProfile server,
            ProductionAuth.DeletionCancellationAuthenticated authenticated) {
        // Copies are passed to the transport; they are zeroed here only when the call throws
        // synchronously.
        final char[] accessToken = authenticated.copyAccessToken();
        final char[] refreshToken = authenticated.copyRefreshToken();
        try {
            return transport.completeDeletionCancellation(
                            server,
                            accessToken,
                            refreshToken,
                            authenticated.expiresInSeconds())
                    .thenApply(response -> {
                        synchronized (this) {
                            // A clear or close in the meantime removed these credentials, so the
                            // server's response is closed rather than installed as a session.
                            if (deletionCancellation != authenticated) {
                                response.close();
                                throw new CompletionException(new IllegalStateException(
                                        "Deletion-cancellation authentication was superseded"));
                            }
                        }
                        // Stores the returned refresh token, sets the session and closes the
                        // response; only after that are the deletion credentials released.
                        acceptAuthenticated(response);
                        synchronized (this) {
                            authenticated.close();
                            deletionCancellation = null;
                            flow = Flow.NONE;
                        }
                        return ProductionAuth.PollState.AUTHENTICATED;
                    });
        } catch (RuntimeException up) {
            Arrays.fill(accessToken, '\0');
            Arrays.fill(refreshToken, '\0');
            return failed(up);
        }
    }

    private AuthSession acceptAuthenticated(ProductionAuth.Authenticated authenticated) {
        try {
            // The token is stored before the session is set, so a store failure never leaves a
            // session without stored credentials; finally closes the result either way.
            authenticated.storeIn(refreshTokens);
            synchronized (this) {
                session = authenticated.accessSession();
                return session;
            }
        } finally {
            authenticated.close();
        }
    }

    private static boolean unauthorized(Throwable error) {
        // Walks the cause chain because futures wrap failures. For example, CompletionException
        // caused by a TransportException with status 401 returns true; a null error returns false.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof TransportException rejected && rejected.statusCode() == 401) {
                return true;
            }
        }
        return false;
    }

    private static <T> CompletableFuture<T> failed(Throwable error) {
        CompletableFuture<T> result = new CompletableFuture<>();
        result.completeExceptionally(error);
        return result;
    }

    private enum Flow {
        NONE,
        AUTHENTICATION,
        SOCIAL,
        DELETION_CANCELLATION
    }

    /**
     * A null accessSession means the next step must refresh before revoking; accessRefreshed
     * limits that refresh to once for each attempt.
     */
    private static final class LogoutAttempt {
        private AuthSession accessSession;
        private boolean accessRefreshed;

        private LogoutAttempt(AuthSession accessSession) {
            this.accessSession = accessSession;
        }
    }

    /**
     * previousRevoked is written only under the coordinator's lock, and it lets a failed commit be
     * retried without revoking a second time.
     */
    private static final class PendingReplacement implements AutoCloseable {
        private final ProductionAuth.Authenticated authenticated;
        private boolean previousRevoked;

        private PendingReplacement(ProductionAuth.Authenticated authenticated) {
            this.authenticated = authenticated;
        }

        @Override
        public void close() {
            authenticated.close();
        }
    }
}
