/*
 * Holds the value types passed between the client and the login, deletion-cancellation and social
 * endpoints, each validating its inputs in its constructor so an invalid value cannot be built.
 * Types that hold secrets keep them in SensitiveChars, expose them only to same-package code, and
 * release them when the caller closes them; their toString output replaces each secret with a
 * placeholder. Each enum carries a lowercase wire string that Jackson writes instead of the
 * constant name. Here Pending and Authenticated implement PollResult, and the two
 * DeletionCancellation types implement DeletionCancellationPollResult.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonValue;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** Production authentication and social request/response types. */
public final class ProductionAuth {
    /**
     * Private constructor: the class only groups nested types and the shared URL check.
     */
    private ProductionAuth() {}

    /** Pending-login retry instruction. The value is always between one and thirty seconds. */
    public record Pending(int retryAfterSeconds) implements PollResult {
        public Pending {
            // Both bounds are inclusive: 1 and 30 are accepted, 0 and 31 throw.
            if (retryAfterSeconds < 1 || retryAfterSeconds > 30) {
                throw new IllegalArgumentException("retryAfterSeconds must be between 1 and 30");
            }
        }
    }
    public enum ClientKind {
        ANDROID("android"), DESKTOP("desktop");
        private final String wireValue;
        ClientKind(String wireValue) { this.wireValue = wireValue; }
        /**
         * Jackson writes "android" or "desktop" rather than ANDROID or DESKTOP.
         */
        @JsonValue public String wireValue() { return wireValue; }
    }

    /** The desktop callback target; the nonce is never exposed through human-readable summaries. */
    public record DesktopReturnContext(int port, String wakeNonce) {
        public DesktopReturnContext {
            // Ports below 1024 are refused along with anything past 65535.
            if (port < 1024 || port > 65535) throw new IllegalArgumentException("port must be between 1024 and 65535");
            // Requires 43 to 128 characters from the unpadded URL-safe Base64 alphabet; 43
            // characters is the unpadded encoding of 32 bytes, so shorter values are refused.
            if (wakeNonce == null || wakeNonce.length() < 43 || wakeNonce.length() > 128 || !wakeNonce.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("wakeNonce must be a canonical Base64URL value");
        }

        @Override public String toString() { return "DesktopReturnContext[port=" + port + ", wakeNonce=redacted]"; }
    }

    /** Browser launch details; the authorization URL is never exposed through {@link #toString()}. */
    public record BrowserLaunch(UUID sessionId, URI authorizationUrl, Instant expiresAt) {
        public BrowserLaunch {
            // Components are reassigned with their checked values, so the record stores the
            // normalized URL returned by requireHttps.
            sessionId = Objects.requireNonNull(sessionId, "sessionId");
            authorizationUrl = requireHttps(authorizationUrl, "authorizationUrl");
            expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
        }

        @Override public String toString() {
            return "BrowserLaunch[sessionId=" + sessionId + ", authorizationUrl=redacted, expiresAt=" + expiresAt + "]";

        }
    }

    /**
     * Launch material whose polling secret is never exposed through {@link #toString()}.
     * The caller clears the secret by closing it.
     */
    public static final class Handoff implements AutoCloseable {
        private final UUID sessionId;
        private final URI authorizationUrl;
        private final SensitiveChars pollSecret;
        private final Instant expiresAt;

        /**
         * Checks run in field order, so a null sessionId or a bad URL throws before the poll
         * secret is wrapped.
         */
        public Handoff(UUID sessionId, URI authorizationUrl, char[] pollSecret, Instant expiresAt) {
            this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
            this.authorizationUrl = requireHttps(authorizationUrl, "authorizationUrl");
            this.pollSecret = SensitiveChars.copyOf(pollSecret, "pollSecret");
            this.expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
        }

        public UUID sessionId() { return sessionId; }
        public URI authorizationUrl() { return authorizationUrl; }
        public Instant expiresAt() { return expiresAt; }

        /**
         * Package-private, so only code in this package can obtain the secret.
         */
        char[] copyPollSecret() { return pollSecret.copy(); }

        @Override public void close() { pollSecret.close(); }
        @Override public String toString() {
            return "Handoff[sessionId=" + sessionId
                    + ", authorizationUrl=redacted, expiresAt=" + expiresAt + ", pollSecret=redacted]";
        }
    }

    /** Raw refresh-token secret retained only long enough to persist it in secure storage. */
    public static final class Authenticated implements PollResult, AutoCloseable {
        private final AuthSession accessSession;
        private final SensitiveChars refreshToken;
        public Authenticated(AuthSession accessSession, char[] refreshToken) {
            this.accessSession = Objects.requireNonNull(accessSession, "accessSession");
            this.refreshToken = SensitiveChars.copyOf(refreshToken, "refreshToken");
        }
        public AuthSession accessSession() { return accessSession; }
        void storeIn(RefreshTokenStore store) {
            // The token reaches the store only inside the callback passed to withCopy; no method
            // returns it.
            refreshToken.withCopy(store::store);
        }
        @Override public void close() { refreshToken.close(); }
        @Override public String toString() { return "Authenticated[accessSession=" + accessSession + ", refreshToken=redacted]"; }
    }

    public enum PollState { PENDING, AUTHENTICATED }
    public interface PollResult {}

    public interface DeletionCancellationPollResult {}

    /** Pending deletion-cancellation retry instruction, between one and thirty seconds. */
    public record DeletionCancellationPending(int retryAfterSeconds) implements DeletionCancellationPollResult {
        public DeletionCancellationPending {
            if (retryAfterSeconds < 1 || retryAfterSeconds > 30) {
                throw new IllegalArgumentException("retryAfterSeconds must be between 1 and 30");
            }
        }
    }

    /** Tokens issued after a deletion cancellation; the raw values are never exposed through {@link #toString()}. */
    public static final class DeletionCancellationAuthenticated implements DeletionCancellationPollResult, AutoCloseable {
        private final SensitiveChars accessToken;
        private final SensitiveChars refreshToken;
        private final int expiresInSeconds;
        public DeletionCancellationAuthenticated(char[] accessToken, char[] refreshToken, int expiresInSeconds) {
            this.accessToken = SensitiveChars.copyOf(accessToken, "accessToken");
            this.refreshToken = SensitiveChars.copyOf(refreshToken, "refreshToken");
            // Both holders are closed before throwing, because the unfinished object is never
            // returned and nothing else could close them.
            if (expiresInSeconds < 1) {
                this.accessToken.close();
                this.refreshToken.close();
                throw new IllegalArgumentException("expiresInSeconds must be positive");
            }
            this.expiresInSeconds = expiresInSeconds;
        }
        char[] copyAccessToken() { return accessToken.copy(); }
        char[] copyRefreshToken() { return refreshToken.copy(); }
        int expiresInSeconds() { return expiresInSeconds; }
        @Override public void close() {
            accessToken.close();
            refreshToken.close();
        }
        @Override public String toString() {
            return "DeletionCancellationAuthenticated[accessToken=redacted, refreshToken=redacted, expiresInSeconds="
                    + expiresInSeconds + "]";
        }
    }

    public enum SocialAction {
        REFRESH("refresh"), SEND_REQUEST("send_request"), ACCEPT_REQUEST("accept_request"),
        /**
         * Wire values are snake_case, so SEND_REQUEST is written as "send_request".
         */
        DECLINE_REQUEST("decline_request"), CANCEL_REQUEST("cancel_request"), REMOVE_FRIEND("remove_friend");
        private final String wireValue;
        SocialAction(String wireValue) { this.wireValue = wireValue; }
        @JsonValue public String wireValue() { return wireValue; }
    }

    public enum Assurance {
        BASELINE("baseline"), MFA("mfa");

        private final String wireValue;
        Assurance(String wireValue) { this.wireValue = wireValue; }

        @JsonValue
        public String wireValue() { return wireValue; }
    }

    private static URI requireHttps(URI uri, String field) {
        URI normalized = Objects.requireNonNull(uri, field).normalize();
        if (!"https".equalsIgnoreCase(normalized.getScheme()) || normalized.getHost() == null
                || normalized.getUserInfo() != null || normalized.getFragment() != null) {
            throw new IllegalArgumentException(field + " must be an absolute HTTPS URL without credentials or fragment");
        }
        return normalized;
    }
}
