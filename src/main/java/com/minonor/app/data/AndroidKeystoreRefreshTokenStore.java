package com.minonor.app.data;

import android.content.Context;

import com.minonor.client.core.RefreshTokenStore;
import com.minonor.client.core.SecureStorageException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * Encrypts and persists the refresh token together with the revocation-pending marker.
 *
 * <p>Both live in one AES-GCM record under a key held in the Android Keystore, so a write always
 * replaces them together. The plaintext is one flag byte followed by the token's UTF-8 bytes; an
 * empty token means only the marker is stored (see {@link AndroidKeystoreFile}).</p>
 */
public final class AndroidKeystoreRefreshTokenStore implements RefreshTokenStore {
  private static final int MAGIC = 0x4D4E5254; // MNRT
  private static final String KEY_ALIAS = "com.minonor.app.refresh-token.v1";
  private static final int FLAG_REVOCATION_PENDING = 0x01;
  private static final int MAX_TOKEN_CHARS = 4096;
  // Every char takes at most three UTF-8 bytes (a surrogate pair is two chars for four bytes).
  private static final int MAX_PLAINTEXT_BYTES = 1 + MAX_TOKEN_CHARS * 3;
  // Header 10 bytes (magic 4, version 1, IV length 1, ciphertext length 4), IV 12, and the
  // ciphertext of the flag byte plus its 16-byte tag.
  private static final int MIN_FILE_BYTES = 10 + 12 + 17;

  private final AndroidKeystoreFile file;

  public AndroidKeystoreRefreshTokenStore(Context context) {
    this.file = new AndroidKeystoreFile(context, "minonor-auth", "session", "refresh-token.v1.aesgcm",
        MAGIC, KEY_ALIAS, "com.minonor.app|refresh-token|v1", MAX_PLAINTEXT_BYTES, MIN_FILE_BYTES,
        "the session", "The encrypted session record is invalid");
  }

  /**
   * Returns a fresh copy that the caller owns and should zero after use.
   */
  @Override
  public synchronized Optional<char[]> load() {
    var stored = read();
    // A record holding only the revocation marker has an empty token and loads as empty.
    if (stored == null || stored.token.length == 0) {
      if (stored != null) {
        stored.wipe();
      }
      return Optional.empty();
    }
    // The array is handed over without a wipe; it is now the caller's copy.
    return Optional.of(stored.token);
  }

  /**
   * Stores a copy of the token; the caller may zero its array as soon as this returns. A pending
   * revocation marker is kept, because a logout may rotate the token before it revokes it.
   */
  @Override
  public synchronized void store(char[] token) {
    Objects.requireNonNull(token, "token");
    var stored = read();
    try {
      write(stored != null && stored.revocationPending, token);
    } finally {
      if (stored != null) {
        stored.wipe();
      }
    }
  }

  /** Removes the token and the revocation marker together. */
  @Override
  public synchronized void clear() {
    // This also deletes the Keystore key, so the next store generates a new one.
    file.delete();
  }

  @Override
  public synchronized boolean revocationPending() {
    var stored = read();
    if (stored == null) {
      return false;
    }
    // The flag is a separate boolean, so wiping the token first does not change the result.
    stored.wipe();
    return stored.revocationPending;
  }

  /** Durably records the marker before returning; the stored token is kept. */
  @Override
  public synchronized void markRevocationPending() {
    setRevocationPending(true);
  }

  /** Drops the marker and keeps the stored token. */
  @Override
  public synchronized void clearRevocationPending() {
    setRevocationPending(false);
  }

  private void setRevocationPending(boolean pending) {
    var stored = read();
    try {
      // With no record, marking pending writes a marker-only record with an empty token.
      var token = stored == null ? new char[0] : stored.token;
      if (!pending && token.length == 0) {
        // Nothing would remain in the record, so the file is removed instead.
        file.deleteFile();
        return;
      }
      // An unchanged flag skips the write, leaving the file and its IV untouched.
      if (stored != null && stored.revocationPending == pending) {
        return;
      }
      write(pending, token);
    } finally {
      if (stored != null) {
        stored.wipe();
      }
    }
  }

  private void write(boolean revocationPending, char[] token) {
    ByteBuffer encoded = null;
    byte[] plaintext = null;
    try {
      // REPORT makes an unpaired surrogate throw instead of being replaced, so the stored bytes
      // decode back to the same chars.
      encoded = StandardCharsets.UTF_8.newEncoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .encode(CharBuffer.wrap(token));
      plaintext = new byte[1 + encoded.remaining()];
      plaintext[0] = (byte) (revocationPending ? FLAG_REVOCATION_PENDING : 0);
      encoded.get(plaintext, 1, plaintext.length - 1);
      file.write(plaintext);
    } catch (SecureStorageException error) {
      throw error;
    } catch (Exception error) {
      throw new SecureStorageException("Android Keystore could not protect the session", error);
    } finally {
      // Buffers are zeroed on every exit path, including failures.
      if (encoded != null && encoded.hasArray()) {
        // The whole backing array is zeroed, including capacity beyond the encoded bytes.
        Arrays.fill(encoded.array(), (byte) 0);
      }
      if (plaintext != null) {
        Arrays.fill(plaintext, (byte) 0);
      }
    }
  }

  /** Returns null when nothing is stored; the caller wipes the returned contents. */
  private Contents read() {
    var plaintext = file.read();
    if (plaintext == null) {
      return null;
    }
    CharBuffer decoded = null;
    try {
      // Only bit 0 may be set in the flag byte; any other bit marks the record invalid.
      if (plaintext.length < 1 || (plaintext[0] & ~FLAG_REVOCATION_PENDING) != 0) {
        throw file.invalid();
      }
      decoded = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(plaintext, 1, plaintext.length - 1));
      // This cap counts chars, not bytes.
      if (decoded.remaining() > MAX_TOKEN_CHARS) {
        throw file.invalid();
      }
      var token = new char[decoded.remaining()];
      decoded.get(token);
      return new Contents((plaintext[0] & FLAG_REVOCATION_PENDING) != 0, token);
    } catch (SecureStorageException error) {
      throw error;
    } catch (Exception error) {
      throw new SecureStorageException("Android Keystore could not restore the session", error);
    } finally {
      Arrays.fill(plaintext, (byte) 0);
      if (decoded != null && decoded.hasArray()) {
        Arrays.fill(decoded.array(), '\0');
      }
    }
  }

  /** A decrypted record; wipe() zeroes the token unless it was handed to a caller. */
  private static final class Contents {
    private final boolean revocationPending;
    private final char[] token;

    private Contents(boolean revocationPending, char[] token) {
      this.revocationPending = revocationPending;
      this.token = token;
    }

    private void wipe() {
      Arrays.fill(token, '\0');
    }
  }
}
