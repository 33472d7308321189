package com.minonor.app.data;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.protocol.WorkspaceDtos;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Encrypts and persists the last authorized UI preferences and the user they belong to.
 *
 * <p>The preferences are protected with AES-GCM under a key held in the Android
 * Keystore (see {@link AndroidKeystoreFile}).</p>
 */
public final class AndroidKeystoreUiPreferencesStore {
  private static final int MAGIC = 0x4D4E5550; // MNUP
  private static final String KEY_ALIAS = "com.minonor.app.ui-preferences.v1";
  /**
   * The file cap is then 263168 bytes.
   */
  private static final int MAX_PLAINTEXT_BYTES = 256 * 1024;

  private final ObjectMapper mapper;
  private final AndroidKeystoreFile file;

  /** The stored preferences and the user whose authorized update produced them. */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public record CachedUiPreferences(UUID userId, WorkspaceDtos.UiPreferences preferences) {
    /**
     * Jackson builds records through this constructor, so a stored record missing either field
     * fails load as a restore error.
     */
    public CachedUiPreferences {
      userId = Objects.requireNonNull(userId, "userId");
      preferences = Objects.requireNonNull(preferences, "preferences");
    }
  }

  public AndroidKeystoreUiPreferencesStore(Context context, ObjectMapper mapper) {
    this.mapper = Objects.requireNonNull(mapper, "mapper");
    this.file = new AndroidKeystoreFile(context, "minonor-preferences", "preferences",
        "ui-preferences.v1.aesgcm", MAGIC, KEY_ALIAS, "com.minonor.app|ui-preferences|v1",
        MAX_PLAINTEXT_BYTES, 35, "UI preferences", "The encrypted UI preferences are invalid");
  }

  public synchronized void store(UUID userId, WorkspaceDtos.UiPreferences preferences) {
    // Null arguments throw NullPointerException from the record constructor before writeJson runs,
    // so nothing is written.
    file.writeJson(mapper, new CachedUiPreferences(userId, preferences), "preferences");
  }

  public synchronized Optional<CachedUiPreferences> load() {
    // The stored userId is returned as is, not checked against any current user.
    return file.readJson(mapper, CachedUiPreferences.class);
  }
}
