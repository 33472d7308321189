package com.minonor.client.core;

import java.util.Optional;

/** Private-storage boundary for the client's refresh token and its revocation-pending flag. */
public interface RefreshTokenStore {
    /**
     * Tokens are char arrays, so a caller can overwrite them after use.
     */
    Optional<char[]> load();
    void store(char[] token);
    void clear();
    boolean revocationPending();
    void markRevocationPending();
    void clearRevocationPending();
}
