package com.minonor.app.data;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.minonor.client.core.RefreshTokenStore;
import com.minonor.client.core.SecureStorageException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and persists the refresh token together with the revocation-pending marker.
 *
 * <p>Both live in one AES-GCM record under a key held in the Android Keystore, so a write always
 * replaces them together. The plaintext is one flag byte followed by the token's UTF-8 bytes; an
 * empty token means only the marker is stored. The file keeps a small header and the IV in
 * plaintext; a fixed associated-data string ties the ciphertext to this format.</p>
 */
public final class AndroidKeystoreRefreshTokenStore implements RefreshTokenStore {
  private static final int MAGIC = 0x4D4E5254; // MNRT
  private static final int FORMAT_VERSION = 1;
  private static final String KEY_ALIAS = "com.minonor.app.refresh-token.v1";
  private static final String KEY_STORE = "AndroidKeyStore";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int FLAG_REVOCATION_PENDING = 0x01;
  private static final int MAX_TOKEN_CHARS = 4096;
  // Every char takes at most three UTF-8 bytes (a surrogate pair is two chars for four bytes).
  private static final int MAX_PLAINTEXT_BYTES = 1 + MAX_TOKEN_CHARS * 3;
  private static final int MAX_FILE_BYTES = MAX_PLAINTEXT_BYTES + 1024;
  // Header 10 bytes (magic 4, version 1, IV length 1, ciphertext length 4), IV 12, and the
  // ciphertext of the flag byte plus its 16-byte tag.
  private static final int MIN_FILE_BYTES = 10 + 12 + 17;
  private static final byte[] AAD =
      "com.minonor.app|refresh-token|v1".getBytes(StandardCharsets.US_ASCII);

  private final AtomicFile file;

  public AndroidKeystoreRefreshTokenStore(Context context) {
    var appContext = Objects.requireNonNull(context, "context");
    // No-backup storage is used because the Keystore key stays on the device, so a restored copy
    // could not be decrypted.
    var directory = new File(appContext.getNoBackupFilesDir(), "minonor-auth");
    if (!directory.isDirectory() && !directory.mkdirs() || !directory.isDirectory()) {
      throw new SecureStorageException("Could not create the encrypted session directory");
    }
    this.file = new AtomicFile(new File(directory, "refresh-token.v1.aesgcm"));
  }

  /**
   * Returns a fresh copy that the caller owns and should zero after use.
   */
  @Override
  public synchronized Optional<char[]> load() {
    var stored = read();
    if (stored == null || stored.token.length == 0) {
      if (stored != null) {
        stored.wipe();
      }
      return Optional.empty();
    }
    return Optional.of(stored.token);
  }

  /**
   * Stores a copy of the token; the caller may zero its array as soon as this returns. A pending
   * revocation marker is kept, because a logout may rotate the token before it revokes it.
   */
  @Override
  public synchronized void store(char[] token) {
    Objects.requireNonNull(token, "token");
    if (token.length == 0 || token.length > MAX_TOKEN_CHARS) {
      throw new IllegalArgumentException("refresh token length is invalid");
    }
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
    // The file is removed before the key. Once the key is deleted, any leftover copy of the file
    // can no longer be decrypted.
    file.delete();
    try {
      var keyStore = keyStore();
      if (keyStore.containsAlias(KEY_ALIAS)) {
        keyStore.deleteEntry(KEY_ALIAS);
      }
    } catch (Exception error) {
      throw new SecureStorageException("Android Keystore could not clear the session", error);
    }
  }

  @Override
  public synchronized boolean revocationPending() {
    var stored = read();
    if (stored == null) {
      return false;
    }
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
      var token = stored == null ? new char[0] : stored.token;
      if (!pending && token.length == 0) {
        // Nothing would remain in the record, so the file is removed instead.
        file.delete();
        return;
      }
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
    byte[] ciphertext = null;
    try {
      encoded = StandardCharsets.UTF_8.newEncoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .encode(CharBuffer.wrap(token));
      plaintext = new byte[1 + encoded.remaining()];
      plaintext[0] = (byte) (revocationPending ? FLAG_REVOCATION_PENDING : 0);
      encoded.get(plaintext, 1, plaintext.length - 1);
      if (plaintext.length > MAX_PLAINTEXT_BYTES) {
        throw invalid();
      }
      var cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
      cipher.updateAAD(AAD);
      ciphertext = cipher.doFinal(plaintext);
      var iv = cipher.getIV();
      // The IV comes from the Keystore because randomized encryption is required, and the file
      // format only accepts a 12-byte IV.
      if (iv == null || iv.length != 12) {
        throw invalid();
      }
      var bytes = new ByteArrayOutputStream();
      try (var output = new DataOutputStream(bytes)) {
        output.writeInt(MAGIC);
        output.writeByte(FORMAT_VERSION);
        output.writeByte(iv.length);
        output.writeInt(ciphertext.length);
        output.write(iv);
        output.write(ciphertext);
      }
      writeAtomically(bytes.toByteArray());
    } catch (SecureStorageException error) {
      throw error;
    } catch (Exception error) {
      throw new SecureStorageException("Android Keystore could not protect the session", error);
    } finally {
      // Buffers are zeroed on every exit path, including failures.
      if (encoded != null && encoded.hasArray()) {
        Arrays.fill(encoded.array(), (byte) 0);
      }
      if (plaintext != null) {
        Arrays.fill(plaintext, (byte) 0);
      }
      if (ciphertext != null) {
        Arrays.fill(ciphertext, (byte) 0);
      }
    }
  }

  /** Returns null when nothing is stored; the caller wipes the returned contents. */
  private Contents read() {
    var encrypted = file.getBaseFile();
    if (!encrypted.isFile()) {
      return null;
    }
    if (encrypted.length() < MIN_FILE_BYTES || encrypted.length() > MAX_FILE_BYTES) {
      throw invalid();
    }
    byte[] plaintext = null;
    byte[] ciphertext = null;
    CharBuffer decoded = null;
    try (var input = new DataInputStream(new FileInputStream(encrypted))) {
      if (input.readInt() != MAGIC || input.readUnsignedByte() != FORMAT_VERSION) {
        throw invalid();
      }
      var ivLength = input.readUnsignedByte();
      var ciphertextLength = input.readInt();
      // GCM appends a 16-byte tag, so at least 17 bytes means at least the flag byte.
      if (ivLength != 12 || ciphertextLength < 17 || ciphertextLength > MAX_FILE_BYTES) {
        throw invalid();
      }
      var iv = new byte[ivLength];
      ciphertext = new byte[ciphertextLength];
      input.readFully(iv);
      input.readFully(ciphertext);
      // Trailing bytes after the declared ciphertext make the file invalid rather than being
      // ignored.
      if (input.read() != -1) {
        throw invalid();
      }
      var cipher = Cipher.getInstance(TRANSFORMATION);
      // A tampered file, a wrong AAD or a wrong key makes doFinal throw, and the error is wrapped
      // below.
      cipher.init(Cipher.DECRYPT_MODE, existingKey(), new GCMParameterSpec(128, iv));
      cipher.updateAAD(AAD);
      plaintext = cipher.doFinal(ciphertext);
      if (plaintext.length < 1 || plaintext.length > MAX_PLAINTEXT_BYTES
          || (plaintext[0] & ~FLAG_REVOCATION_PENDING) != 0) {
        throw invalid();
      }
      decoded = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(plaintext, 1, plaintext.length - 1));
      if (decoded.remaining() > MAX_TOKEN_CHARS) {
        throw invalid();
      }
      var token = new char[decoded.remaining()];
      decoded.get(token);
      return new Contents((plaintext[0] & FLAG_REVOCATION_PENDING) != 0, token);
    } catch (SecureStorageException error) {
      throw error;
    } catch (Exception error) {
      throw new SecureStorageException("Android Keystore could not restore the session", error);
    } finally {
      if (ciphertext != null) {
        Arrays.fill(ciphertext, (byte) 0);
      }
      if (plaintext != null) {
        Arrays.fill(plaintext, (byte) 0);
      }
      if (decoded != null && decoded.hasArray()) {
        Arrays.fill(decoded.array(), '\0');
      }
    }
  }

  private SecretKey getOrCreateKey() throws Exception {
    var keyStore = keyStore();
    if (keyStore.containsAlias(KEY_ALIAS)) {
      return existingKey(keyStore);
    }
    var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
    var purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
    generator.init(
        new KeyGenParameterSpec.Builder(KEY_ALIAS, purposes)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build());
    return generator.generateKey();
  }

  private SecretKey existingKey() throws Exception {
    return existingKey(keyStore());
  }

  private static SecretKey existingKey(KeyStore keyStore) throws Exception {
    var key = keyStore.getKey(KEY_ALIAS, null);
    // A missing alias or a non-secret entry both count as an invalid record.
    if (!(key instanceof SecretKey secretKey)) {
      throw invalid();
    }
    return secretKey;
  }

  private static KeyStore keyStore() throws Exception {
    var keyStore = KeyStore.getInstance(KEY_STORE);
    // The Android Keystore must be loaded with a null parameter before aliases can be queried.
    keyStore.load(null);
    return keyStore;
  }

  private void writeAtomically(byte[] ciphertextEnvelope) throws Exception {
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(ciphertextEnvelope);
      output.flush();
      // Data is synced to disk before finishWrite renames it over the old file, so a crash leaves
      // either the old or the new record intact.
      output.getFD().sync();
      file.finishWrite(output);
    } catch (Exception error) {
      if (output != null) {
        // failWrite discards the partial file and keeps the previous record.
        file.failWrite(output);
      }
      throw error;
    }
  }

  private static SecureStorageException invalid() {
    return new SecureStorageException("The encrypted session record is invalid");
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
