/*
 * Saves, reads and deletes one offline social snapshot as JSON by delegating to a single
 * AndroidKeystoreFile set up in the constructor. Each public method is synchronized on this
 * instance, so calls through one store never overlap.
 */
package com.minonor.app.data;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.OfflineSocialSnapshot;
import com.minonor.client.core.OfflineSocialStore;

import java.util.Objects;
import java.util.Optional;

/**
 * Encrypts and persists a versioned social snapshot.
 *
 * <p>The snapshot is protected with AES-GCM under a key held in the Android
 * Keystore (see {@link AndroidKeystoreFile}).</p>
 */
public final class AndroidKeystoreSocialStore implements OfflineSocialStore {
  private static final int MAGIC = 0x514C5343; // QLSC
  private static final String KEY_ALIAS = "com.minonor.app.social-cache.v1";
  /**
   * Plaintext size limit handed to the file helper: 8 * 1024 * 1024 = 8,388,608 bytes, or 8 MiB.
   */
  private static final int MAX_PLAINTEXT_BYTES = 8 * 1024 * 1024;

  private final ObjectMapper mapper;
  private final AndroidKeystoreFile file;

  public AndroidKeystoreSocialStore(Context context, ObjectMapper mapper) {
    // Fails fast with a NullPointerException naming "mapper" when no mapper is given.
    this.mapper = Objects.requireNonNull(mapper, "mapper");
    this.file = new AndroidKeystoreFile(context, "minonor-offline", "offline", "social.v1.aesgcm",
        MAGIC, KEY_ALIAS, "com.minonor.app|social-cache|v1", MAX_PLAINTEXT_BYTES, 35,
        "social data", "The encrypted social snapshot is invalid");
  }

  @Override
  public synchronized void store(OfflineSocialSnapshot snapshot) {
    file.writeJson(mapper, snapshot, "snapshot");
  }

  @Override
  public synchronized Optional<OfflineSocialSnapshot> load() {
    // The result comes straight from readJson; this class adds no checks of its own.
    return file.readJson(mapper, OfflineSocialSnapshot.class);
  }

  @Override
  public synchronized void clear() {
    file.delete();
  }
}
