/*
 * Validates and normalizes a server base URI, then builds versioned API URIs from it. The
 * canonical constructor accepts HTTPS, or HTTP only when cleartext is allowed, and trims one
 * trailing slash. api and apiV2 resolve absolute /api/v1 or /api/v2 paths against that base.
 */
package com.minonor.client.core;

import java.net.URI;
import java.util.Objects;

public record ServerProfile(URI baseUri, boolean allowCleartext) {
    public ServerProfile {
        URI normalized = Objects.requireNonNull(baseUri, "baseUri").normalize();
        String scheme = normalized.getScheme();
        // A relative URI has a null scheme, which fails both tests and is rejected.
        if (!"https".equalsIgnoreCase(scheme) && !(allowCleartext && "http".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException("MinoNor servers require HTTPS unless the caller explicitly permits cleartext");
        }
        String text = normalized.toString();
        baseUri = text.endsWith("/") ? URI.create(text.substring(0, text.length() - 1)) : normalized;
    }

    public ServerProfile(URI baseUri) {
        this(baseUri, false);
    }

    public URI api(String path) {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("API path must be absolute");
        }
        // Resolving an absolute path keeps only the scheme and authority of baseUri, so any path
        // already in baseUri is replaced rather than extended.
        return baseUri.resolve("/api/v1" + path);
    }

    public URI apiV2(String path) {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("API path must be absolute");
        }
        return baseUri.resolve("/api/v2" + path);
    }
}
