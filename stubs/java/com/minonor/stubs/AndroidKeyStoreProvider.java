// Stands in for the device's Android Keystore ("AndroidKeyStore" JCA provider), which Robolectric lacks.
package com.minonor.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * An in-memory "AndroidKeyStore" provider: a KeyStore of that name holding secret keys by alias,
 * and an AES KeyGenerator that takes a {@link KeyGenParameterSpec} and stores the key it makes
 * under the spec's alias, as the device keystore does. Keys are plain {@link SecretKeySpec}s, so
 * the JDK's own AES/GCM cipher can use them. Keys live as long as this class is loaded.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
        // Services construct their SPIs directly, so no class lookup through a class loader runs.
        putService(new Service(this, "KeyStore", NAME, KeyStoreImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new KeyStoreImpl();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesKeyGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AesKeyGenerator();
            }
        });
    }

    /**
     * Registers the provider; call before the app starts. Calling it again does nothing, while a
     * provider of the same name from another class loader (another Robolectric sandbox) is
     * replaced, so the keys in use are the ones this class holds.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing != null && existing.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (existing != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            // The device keystore needs no password; the JDK default would demand one.
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return CREATED.get(alias);
        }

        /**
         * Importing a key fails in this stub, while the device keystore accepts one through
         * setEntry with a KeyProtection.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are created through KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are created through KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Certificates are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CREATED.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android Keystore cannot be exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Like the device keystore, only load(null) is meaningful; the keys are already here.
            if (stream != null) {
                throw new IllegalArgumentException("The Android Keystore loads from null only");
            }
        }
    }

    private static final class AesKeyGenerator extends KeyGeneratorSpi {
        private final SecureRandom random = new SecureRandom();
        private String alias;
        private int keySize;

        @Override
        protected void engineInit(SecureRandom ignored) {
            throw new IllegalStateException("Android Keystore keys need a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom ignored)
                throws InvalidAlgorithmParameterException {
            String requestedAlias;
            int requestedSize;
            // Only the alias and key size are read from the spec. The device keystore also
            // enforces the spec's purposes, block modes and authentication rules, and by default
            // rejects an IV that the caller supplies for encryption. This stub enforces none of
            // these.
            if (params instanceof KeyGenParameterSpec keySpec) {
                requestedAlias = keySpec.getKeystoreAlias();
                requestedSize = keySpec.getKeySize();
            } else if (params != null
                    && KeyGenParameterSpec.class.getName().equals(params.getClass().getName())) {
                // The same spec class from another class loader, e.g. a Robolectric sandbox's
                // when the provider was installed from outside it.
                try {
                    requestedAlias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                    requestedSize = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                } catch (ReflectiveOperationException error) {
                    throw new InvalidAlgorithmParameterException("Unreadable KeyGenParameterSpec", error);
                }
            } else {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            // An unset size gives 256 bits in this stub, while the device keystore makes AES keys
            // 128 bits by default.
            int size = requestedSize == -1 ? 256 : requestedSize;
            if (requestedAlias == null || requestedAlias.isEmpty()) {
                throw new InvalidAlgorithmParameterException("A keystore alias is required");
            }
            if (size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size " + size);
            }
            alias = requestedAlias;
            keySize = size;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom ignored) {
            throw new IllegalStateException("Android Keystore keys need a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("KeyGenerator is not initialized");
            }
            byte[] material = new byte[keySize / 8];
            random.nextBytes(material);
            // This key's getEncoded() returns its raw bytes, unlike a device keystore key, whose
            // getEncoded() returns null.
            SecretKey key = new SecretKeySpec(material, "AES");
            Arrays.fill(material, (byte) 0);
            // The generated key replaces any key under the same alias, as on a device.
            KEYS.put(alias, key);
            CREATED.put(alias, new Date());
            return key;
        }
    }
}
