/*
 * Holds a private copy of a non-empty char array that callers reach only through fresh clones,
 * with all access and wiping synchronized on the instance. close() zeroes and drops the buffer,
 * after which any read throws IllegalStateException.
 */
package com.minonor.client.core;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

/// Owns a character buffer and exposes it only through short-lived clones.
public final class SensitiveChars implements AutoCloseable {
    private char[] value;

    private SensitiveChars(char[] value) {
        this.value = value;
    }

    /**
     * Clones the input, so the caller still owns the original array and should clear it
     * separately.
     */
    public static SensitiveChars copyOf(char[] characters, String name) {
        Objects.requireNonNull(characters, name);
        if (characters.length == 0) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        return new SensitiveChars(characters.clone());
    }

    /**
     * The clone is zeroed in finally even if the consumer throws, so the consumer must not keep
     * the array.
     */
    public synchronized void withCopy(Consumer<char[]> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        requireOpen();
        var copy = value.clone();
        try {
            consumer.accept(copy);
        } finally {
            Arrays.fill(copy, '\0');
        }
    }

    /**
     * The returned clone is not wiped here; the caller owns it.
     */
    public synchronized char[] copy() {
        requireOpen();
        return value.clone();
    }

    public synchronized boolean destroyed() {
        return value == null;
    }

    /**
     * Calling close again does nothing.
     */
    @Override
    public synchronized void close() {
        if (value != null) {
            Arrays.fill(value, '\0');
            value = null;
        }
    }

    @Override
    public String toString() {
        return "SensitiveChars[redacted]";
    }

    private void requireOpen() {
        if (value == null) throw new IllegalStateException("Sensitive value has been destroyed");
    }
}
