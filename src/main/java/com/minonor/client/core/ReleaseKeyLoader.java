/*
 * Turns PEM bytes and a key id into a ReleaseManifestVerifier that holds one EC public key under
 * that id. Checks run in order: id shape, byte length, PEM form, then key decoding. Any failure
 * surfaces as IllegalArgumentException.
 */
package com.minonor.client.core;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Loads a release verification public key from a single PEM block, rejecting private keys. */
public final class ReleaseKeyLoader {
    private static final Pattern KEY_ID = Pattern.compile("^[A-Za-z0-9._-]{1,64}$");
    private static final Pattern PUBLIC_KEY_PEM = Pattern.compile(
            "^-----BEGIN PUBLIC KEY-----\\n([A-Za-z0-9+/=\\n]+)\\n-----END PUBLIC KEY-----\\n?$");

    private ReleaseKeyLoader() {}

    public static ReleaseManifestVerifier verifier(byte[] publicKeyPem, String keyId) {
        Objects.requireNonNull(publicKeyPem, "publicKeyPem");
        String id = Objects.requireNonNull(keyId, "keyId").trim();
        if (!KEY_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid release key id");
        }
        // Size bounds are checked before any string is built, so oversized input is rejected
        // early.
        if (publicKeyPem.length < 100 || publicKeyPem.length > 4096) {
            throw new IllegalArgumentException("Release public key PEM size is invalid");
        }
        // CRLF is normalised to LF because the pattern matches only \n; a single trailing newline
        // is optional.
        String pem = new String(publicKeyPem, StandardCharsets.US_ASCII).replace("\r\n", "\n");
        Matcher matcher = PUBLIC_KEY_PEM.matcher(pem);
        if (pem.contains("PRIVATE KEY") || !matcher.matches()) {
            throw new IllegalArgumentException(
                    "Release key must be one canonical PUBLIC KEY PEM block");
        }
        // The body may span several lines, and the basic Base64 decoder rejects newlines, so they
        // are removed first.
        String base64 = matcher.group(1).replace("\n", "");
        try {
            byte[] der = Base64.getDecoder().decode(base64);
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
            return new ReleaseManifestVerifier(Map.of(id, key));
        } catch (Exception ex) {
            throw new IllegalArgumentException("Release public key is not a valid P-256 SubjectPublicKeyInfo", ex);
        }
    }
}
