package com.minonor.client.core;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Network operations required by the production authentication transition. */
public interface ProductionAuthTransport {

    /** Starts hosted browser authentication. */
    CompletableFuture<ProductionAuth.Handoff> startAuthentication(
            ServerProfile server,
            ProductionAuth.ClientKind clientKind,
            ProductionAuth.Assurance assurance);

    /** Starts hosted browser authentication with desktop return context. */
    default CompletableFuture<ProductionAuth.Handoff> startAuthentication(
            ServerProfile server,
            ProductionAuth.ClientKind clientKind,
            ProductionAuth.Assurance assurance,
            ProductionAuth.DesktopReturnContext desktopReturnContext) {
        // Implementations without desktop support ignore the return context and start a plain
        // authentication.
        return startAuthentication(server, clientKind, assurance);
    }

    /** Polls the hosted browser authentication handoff once. */
    CompletableFuture<ProductionAuth.PollResult> pollAuthentication(
            ServerProfile server, UUID sessionId, char[] sessionSecret);

    /** Starts a social linking or relink re-authorization handoff. */
    CompletableFuture<ProductionAuth.Handoff> startSocialReauthorization(
            ServerProfile server,
            AuthSession session,
            ProductionAuth.ClientKind clientKind,
            ProductionAuth.SocialAction action,
            String handle);

    /** Exchanges a refresh token for a new session. */
    CompletableFuture<ProductionAuth.Authenticated> refreshAuthentication(
            ServerProfile server, char[] refreshToken);

    /** Revokes the given session and refresh token on the server. */
    CompletableFuture<Void> logout(
            ServerProfile server, AuthSession session, char[] refreshToken);

    /** Polls security-only account-deletion cancellation completion. */
    CompletableFuture<ProductionAuth.DeletionCancellationPollResult>
            pollAuthenticationForDeletionCancellation(
            ServerProfile server, UUID sessionId, char[] sessionSecret);

    /** Completes security-only account-deletion cancellation. */
    CompletableFuture<ProductionAuth.Authenticated> completeDeletionCancellation(
            ServerProfile server,
            char[] pendingAccessToken,
            char[] pendingRefreshToken,
            int expiresInSeconds);
}
