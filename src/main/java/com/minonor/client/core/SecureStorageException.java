package com.minonor.client.core;

/** Encrypted on-device storage could not protect, restore or clear its data. */
public class SecureStorageException extends RuntimeException {
    /**
     * Unchecked, so it can pass through interface methods that declare no exceptions.
     */
    public SecureStorageException(String message) {
        super(message);
    }

    public SecureStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
