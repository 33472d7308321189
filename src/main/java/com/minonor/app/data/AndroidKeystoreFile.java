package com.minonor.app.data;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.SecureStorageException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
 * One versioned record, encrypted and persisted for the app's encrypted stores.
 *
 * <p>The record is protected with AES-GCM under a key held in the Android
 * Keystore. The file keeps a small header and the IV in plaintext; a fixed
 * associated-data string ties the ciphertext to its store's format.</p>
 */
final class AndroidKeystoreFile {
  /**
   * Written after the magic and checked on read; a file with any other version is rejected as
   * invalid, not migrated.
   */
  private static final int FORMAT_VERSION = 1;
  private static final String KEY_STORE = "AndroidKeyStore";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";

  private final AtomicFile file;
  private final int magic;
  private final String keyAlias;
  private final byte[] aad;
  private final int maxPlaintextBytes;
  private final int maxFileBytes;
  private final int minFileBytes;
  private final String subject;
  private final String invalidMessage;

  /**
   * @param directoryKind names the directory in its creation error, e.g. "offline"
   * @param subject names the data in errors, e.g. "social data"
   */
  AndroidKeystoreFile(Context context, String directoryName, String directoryKind, String fileName,
      int magic, String keyAlias, String aad, int maxPlaintextBytes, int minFileBytes,
      String subject, String invalidMessage) {
    var appContext = Objects.requireNonNull(context, "context");
    // No-backup storage is used because the Keystore key stays on the device, so a restored copy
    // could not be decrypted.
    var directory = new File(appContext.getNoBackupFilesDir(), directoryName);
    // This reads as (not a directory and mkdirs failed) or still not a directory. It also covers
    // mkdirs returning false because another caller created the directory first.
    if (!directory.isDirectory() && !directory.mkdirs() || !directory.isDirectory()) {
      throw new SecureStorageException("Could not create the encrypted " + directoryKind + " directory");
    }
    this.file = new AtomicFile(new File(directory, fileName));
    this.magic = magic;
    this.keyAlias = keyAlias;
    // The AAD is never stored in the file, so changing this string makes every existing record
    // fail authentication on read.
    this.aad = aad.getBytes(StandardCharsets.US_ASCII);
    this.maxPlaintextBytes = maxPlaintextBytes;
    // The 1024 bytes cover the fixed 38 bytes of overhead (10 header, 12 IV, 16 tag) with room to
    // spare. For a 12289-byte plaintext cap, files above 13313 bytes are rejected.
    this.maxFileBytes = maxPlaintextBytes + 1024;
    this.minFileBytes = minFileBytes;
    this.subject = subject;
    this.invalidMessage = invalidMessage;
  }

  /** Stores {@code value} as JSON; {@code name} names it when it is null. */
  void writeJson(ObjectMapper mapper, Object value, String name) {
    byte[] plaintext = null;
    try {
      // A null value throws here and is wrapped below as a protect failure whose cause message is
      // name.
      plaintext = mapper.writeValueAsBytes(Objects.requireNonNull(value, name));
      // Two bytes is the smallest serialized object, for example "{}". The upper cap keeps load()
      // able to read back whatever is stored.
      if (plaintext.length < 2) {
        throw invalid();
      }
      write(plaintext);
    } catch (SecureStorageException error) {
      throw error;
    } catch (Exception error) {
      throw new SecureStorageException("Android Keystore could not protect " + subject, error);
    } finally {
      if (plaintext != null) {
        Arrays.fill(plaintext, (byte) 0);
      }
    }
  }

  <T> Optional<T> readJson(ObjectMapper mapper, Class<T> type) {
    // No file yields empty, but a present and unreadable record throws rather than returning
    // empty.
    var plaintext = read();
    if (plaintext == null) {
      return Optional.empty();
    }
    try {
      return Optional.of(mapper.readValue(plaintext, type));
    } catch (Exception error) {
      throw new SecureStorageException("Android Keystore could not restore " + subject, error);
    } finally {
      Arrays.fill(plaintext, (byte) 0);
    }
  }

  /** Encrypts and writes {@code plaintext} atomically; the caller zeroes its array. */
  void write(byte[] plaintext) {
    byte[] ciphertext = null;
    try {
      if (plaintext.length > maxPlaintextBytes) {
        throw invalid();
      }
      var cipher = Cipher.getInstance(TRANSFORMATION);
      // Writing creates the key on first use; reading never does.
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
      cipher.updateAAD(aad);
      ciphertext = cipher.doFinal(plaintext);
      var iv = cipher.getIV();
      // The IV comes from the Keystore because randomized encryption is required, and the file
      // format only accepts a 12-byte IV.
      if (iv == null || iv.length != 12) {
        throw invalid();
      }
      var bytes = new ByteArrayOutputStream();
      try (var output = new DataOutputStream(bytes)) {
        output.writeInt(magic);
        output.writeByte(FORMAT_VERSION);
        output.writeByte(iv.length);
        // The length includes the 16-byte GCM tag that doFinal appends.
        output.writeInt(ciphertext.length);
        output.write(iv);
        output.write(ciphertext);
      }
      writeAtomically(bytes.toByteArray());
    } catch (SecureStorageException error) {
      throw error;
    } catch (Exception error) {
      throw new SecureStorageException("Android Keystore could not protect " + subject, error);
    } finally {
      // Buffers are zeroed on every exit path, including failures.
      if (ciphertext != null) {
        Arrays.fill(ciphertext, (byte) 0);
      }
    }
  }

  /** Returns the decrypted record, or null when nothing is stored; the caller zeroes it. */
  byte[] read() {
    var encrypted = file.getBaseFile();
    if (!encrypted.isFile()) {
      return null;
    }
    // Rejects a file before reading it if it is under the minimum or larger than the cap. The
    // header alone is 10 bytes (magic 4, version 1, IV length 1, ciphertext length 4), and the IV
    // adds 12 more.
    if (encrypted.length() < minFileBytes || encrypted.length() > maxFileBytes) {
      throw invalid();
    }
    byte[] plaintext = null;
    byte[] ciphertext = null;
    try (var input = new DataInputStream(new FileInputStream(encrypted))) {
      if (input.readInt() != magic || input.readUnsignedByte() != FORMAT_VERSION) {
        throw invalid();
      }
      var ivLength = input.readUnsignedByte();
      var ciphertextLength = input.readInt();
      // GCM appends a 16-byte tag to the ciphertext, so at least 17 bytes means at least one byte
      // of plaintext.
      if (ivLength != 12 || ciphertextLength < 17 || ciphertextLength > maxFileBytes) {
        throw invalid();
      }
      var iv = new byte[ivLength];
      // The file-size check above bounds this allocation. If the declared lengths exceed the bytes
      // present, readFully throws EOFException, which is reported as a restore failure rather than
      // as invalid.
      ciphertext = new byte[ciphertextLength];
      input.readFully(iv);
      input.readFully(ciphertext);
      // Trailing bytes after the declared ciphertext make the file invalid rather than being
      // ignored.
      if (input.read() != -1) {
        throw invalid();
      }
      var cipher = Cipher.getInstance(TRANSFORMATION);
      // Tag length must match the 128-bit tag written at encryption. A tampered file, a wrong AAD
      // or a wrong key makes doFinal throw, and the error is wrapped below.
      cipher.init(Cipher.DECRYPT_MODE, existingKey(), new GCMParameterSpec(128, iv));
      cipher.updateAAD(aad);
      plaintext = cipher.doFinal(ciphertext);
      // Authentication alone does not enforce the cap, so it is checked again here.
      if (plaintext.length > maxPlaintextBytes) {
        throw invalid();
      }
      // Clearing the local reference keeps the finally block from zeroing the array handed to the
      // caller.
      var result = plaintext;
      plaintext = null;
      return result;
    } catch (SecureStorageException error) {
      throw error;
    } catch (Exception error) {
      throw new SecureStorageException("Android Keystore could not restore " + subject, error);
    } finally {
      if (ciphertext != null) {
        Arrays.fill(ciphertext, (byte) 0);
      }
      if (plaintext != null) {
        Arrays.fill(plaintext, (byte) 0);
      }
    }
  }

  /** Removes the file and keeps the key. */
  void deleteFile() {
    // The key survives, so the next write reuses it.
    file.delete();
  }

  /** Removes the file, then the key. */
  void delete() {
    // The file is removed before the key. Once the key is deleted, any leftover copy of the file
    // can no longer be decrypted.
    file.delete();
    // If removing the key fails, the file is already gone.
    try {
      var keyStore = keyStore();
      if (keyStore.containsAlias(keyAlias)) {
        keyStore.deleteEntry(keyAlias);
      }
    } catch (Exception error) {
      throw new SecureStorageException("Android Keystore could not clear " + subject, error);
    }
  }

  /**
   * Package-visible so the stores report their own format errors with the same message.
   */
  SecureStorageException invalid() {
    return new SecureStorageException(invalidMessage);
  }

  /**
   * Only the write path calls this. A missing key on read is reported as invalid instead of being
   * replaced.
   */
  private SecretKey getOrCreateKey() throws Exception {
    var keyStore = keyStore();
    if (keyStore.containsAlias(keyAlias)) {
      return existingKey(keyStore);
    }
    var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
    var purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
    generator.init(
        new KeyGenParameterSpec.Builder(keyAlias, purposes)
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

  private SecretKey existingKey(KeyStore keyStore) throws Exception {
    // Android Keystore entries take no password, hence the null.
    var key = keyStore.getKey(keyAlias, null);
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
      // output is null only when startWrite itself failed, and then there is nothing to discard.
      if (output != null) {
        // failWrite discards the partial file and keeps the previous record.
        file.failWrite(output);
      }
      // The original exception is rethrown, and write() wraps it as a protect failure.
      throw error;
    }
  }
}
