/*
 * Holds a logged-in session's bearer token, user and expiry, and rejects null parts and blank or
 * whitespace-only tokens when it is built.
 */
package com.minonor.client.core;

import com.minonor.domain.User;

import java.time.Instant;
import java.util.Objects;

public record AuthSession(String bearerToken, User user, Instant expiresAt) {
    public AuthSession {
        bearerToken = Objects.requireNonNull(bearerToken, "bearerToken");
        if (bearerToken.trim().isEmpty()) throw new IllegalArgumentException("bearerToken must not be blank");
        user = Objects.requireNonNull(user, "user");
        expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
    }
    /**
     * The text leaves the bearer token out and shows only the user's display name and the expiry
     * instant.
     */
    @Override public String toString() {
        return "AuthSession[user=" + user.displayName() + ", expiresAt=" + expiresAt + "]";
    }
}
