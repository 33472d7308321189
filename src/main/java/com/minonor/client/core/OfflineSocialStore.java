/*
 * Persists a single offline social snapshot that can be loaded, replaced or cleared.
 */
package com.minonor.client.core;

import java.util.Optional;

public interface OfflineSocialStore {
    Optional<OfflineSocialSnapshot> load();

    void store(OfflineSocialSnapshot snapshot);

    void clear();
}
