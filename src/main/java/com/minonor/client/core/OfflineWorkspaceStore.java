/*
 * Persists a single offline workspace snapshot that can be loaded, replaced or cleared.
 */
package com.minonor.client.core;

import java.util.Optional;

public interface OfflineWorkspaceStore {
    Optional<OfflineWorkspaceSnapshot> load();

    void store(OfflineWorkspaceSnapshot snapshot);

    void clear();
}
