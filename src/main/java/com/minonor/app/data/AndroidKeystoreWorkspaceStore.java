/*
 * Keeps one offline workspace snapshot as JSON in a single encrypted file, leaving encoding,
 * encryption and file handling to an AndroidKeystoreFile built once in the constructor. store,
 * load and clear only forward to that file, and all three are synchronized on this instance, so a
 * write, read or delete never overlaps another call on the same store.
 */
package com.minonor.app.data;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.OfflineWorkspaceSnapshot;
import com.minonor.client.core.OfflineWorkspaceStore;

import java.util.Objects;
import java.util.Optional;

/**
 * Encrypts and persists a versioned workspace snapshot.
 *
 * <p>The snapshot is protected with AES-GCM under a key held in the Android
 * Keystore (see {@link AndroidKeystoreFile}).</p>
 */
public final class AndroidKeystoreWorkspaceStore implements OfflineWorkspaceStore {
  private static final int MAGIC = 0x4D4E5753; // MNWS
  private static final String KEY_ALIAS = "com.minonor.app.workspace-cache.v1";
  /**
   * 8 × 1024 × 1024 = 8,388,608 bytes, handed to the file as its plaintext size bound.
   */
  private static final int MAX_PLAINTEXT_BYTES = 8 * 1024 * 1024;

  private final ObjectMapper mapper;
  private final AndroidKeystoreFile file;

  public AndroidKeystoreWorkspaceStore(Context context, ObjectMapper mapper) {
    // Checked here so a null mapper fails at construction rather than at the first store or load.
    this.mapper = Objects.requireNonNull(mapper, "mapper");
    this.file = new AndroidKeystoreFile(context, "minonor-offline", "offline", "workspace.v1.aesgcm",
        MAGIC, KEY_ALIAS, "com.minonor.app|workspace-cache|v1", MAX_PLAINTEXT_BYTES, 35,
        "workspace data", "The encrypted workspace snapshot is invalid");
  }

  @Override
  public synchronized void store(OfflineWorkspaceSnapshot snapshot) {
    file.writeJson(mapper, snapshot, "snapshot");
  }

  @Override
  public synchronized Optional<OfflineWorkspaceSnapshot> load() {
    return file.readJson(mapper, OfflineWorkspaceSnapshot.class);
  }

  @Override
  public synchronized void clear() {
    file.delete();
  }
}
