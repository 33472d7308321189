package com.minonor.app.data;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.OfflineWorkspaceSnapshot;
import com.minonor.client.core.OfflineWorkspaceStore;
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
 * Encrypts and persists a versioned workspace snapshot.
 *
 * <p>The snapshot is protected with AES-GCM under a key held in the Android
 * Keystore. The file keeps a small header and the IV in plaintext; a fixed
 * associated-data string ties the ciphertext to this cache format.</p>
 */
public final class AndroidKeystoreWorkspaceStore implements OfflineWorkspaceStore {
  private static final int MAGIC = 0x4D4E5753; // MNWS
  private static final int FORMAT_VERSION = 1;
  private static final String KEY_ALIAS = "com.minonor.app.workspace-cache.v1";
  private static final String KEY_STORE = "AndroidKeyStore";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int MAX_PLAINTEXT_BYTES = 8 * 1024 * 1024;
  private static final int MAX_FILE_BYTES = MAX_PLAINTEXT_BYTES + 1024;
  private static final byte[] AAD =
      "com.minonor.app|workspace-cache|v1".getBytes(StandardCharsets.US_ASCII);

  private final ObjectMapper mapper;
  private final AtomicFile file;

  public AndroidKeystoreWorkspaceStore(Context context, ObjectMapper mapper) {
    var appContext = Objects.requireNonNull(context, "context");
    this.mapper = Objects.requireNonNull(mapper, "mapper");
    // No-backup storage is used because the Keystore key stays on the device, so a restored copy
    // could not be decrypted.
    var directory = new File(appContext.getNoBackupFilesDir(), "minonor-offline");
    // This reads as (not a directory and mkdirs failed) or still not a directory. It also covers
    // mkdirs returning false because another caller created the directory first.
    if (!directory.isDirectory() && !directory.mkdirs() || !directory.isDirectory()) {
      throw new SecureStorageException("Could not create the encrypted offline directory");
    }
    this.file = new AtomicFile(new File(directory, "workspace.v1.aesgcm"));
  }

  @Override
  public synchronized void store(OfflineWorkspaceSnapshot snapshot) {
    byte[] plaintext = null;
    byte[] ciphertext = null;
    try {
      plaintext = mapper.writeValueAsBytes(Objects.requireNonNull(snapshot, "snapshot"));
      // Two bytes is the smallest serialized object, for example "{}". The upper cap keeps load()
      // able to read back whatever is stored.
      if (plaintext.length < 2 || plaintext.length > MAX_PLAINTEXT_BYTES) {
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
      throw new SecureStorageException("Android Keystore could not protect workspace data", error);
    } finally {
      // Buffers are zeroed on every exit path, including failures.
      if (plaintext != null) {
        Arrays.fill(plaintext, (byte) 0);
      }
      if (ciphertext != null) {
        Arrays.fill(ciphertext, (byte) 0);
      }
    }
  }

  @Override
  public synchronized Optional<OfflineWorkspaceSnapshot> load() {
    var encrypted = file.getBaseFile();
    if (!encrypted.isFile()) {
      return Optional.empty();
    }
    // Rejects a file before reading it if it is under 35 bytes or larger than the cap. The header
    // alone is 10 bytes (magic 4, version 1, IV length 1, ciphertext length 4), and the IV adds 12
    // more.
    if (encrypted.length() < 35 || encrypted.length() > MAX_FILE_BYTES) {
      throw invalid();
    }
    byte[] plaintext = null;
    byte[] ciphertext = null;
    try (var input = new DataInputStream(new FileInputStream(encrypted))) {
      if (input.readInt() != MAGIC || input.readUnsignedByte() != FORMAT_VERSION) {
        throw invalid();
      }
      var ivLength = input.readUnsignedByte();
      var ciphertextLength = input.readInt();
      // GCM appends a 16-byte tag to the ciphertext, so at least 17 bytes means at least one byte
      // of plaintext.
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
      // Tag length must match the 128-bit tag written at encryption. A tampered file, a wrong AAD
      // or a wrong key makes doFinal throw, and the error is wrapped below.
      cipher.init(Cipher.DECRYPT_MODE, existingKey(), new GCMParameterSpec(128, iv));
      cipher.updateAAD(AAD);
      plaintext = cipher.doFinal(ciphertext);
      if (plaintext.length > MAX_PLAINTEXT_BYTES) {
        throw invalid();
      }
      return Optional.of(mapper.readValue(plaintext, OfflineWorkspaceSnapshot.class));
    } catch (SecureStorageException error) {
      throw error;
    } catch (Exception error) {
      throw new SecureStorageException("Android Keystore could not restore workspace data", error);
    } finally {
      if (ciphertext != null) {
        Arrays.fill(ciphertext, (byte) 0);
      }
      if (plaintext != null) {
        Arrays.fill(plaintext, (byte) 0);
      }
    }
  }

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
      throw new SecureStorageException("Android Keystore could not clear workspace data", error);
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
    // A missing alias or a non-secret entry both count as an invalid snapshot.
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
      // either the old or the new snapshot intact.
      output.getFD().sync();
      file.finishWrite(output);
    } catch (Exception error) {
      if (output != null) {
        // failWrite discards the partial file and keeps the previous snapshot.
        file.failWrite(output);
      }
      throw error;
    }
  }

  private static SecureStorageException invalid() {
    return new SecureStorageException("The encrypted workspace snapshot is invalid");
  }
}
