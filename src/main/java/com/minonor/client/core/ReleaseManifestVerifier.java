/*
 * Checks a release manifest against a compact JWS whose middle (payload) part is left empty. It
 * accepts the manifest only when the header and manifest bytes are exactly what this class's own
 * mapper writes back, and the ES256 signature verifies under a key pinned at construction. Both
 * public verify methods go through the generic verify, differing only in the expected header type
 * and manifest class. That method parses and re-serializes the header, looks the key up by kid,
 * parses and re-serializes the manifest, range-checks r and s, rebuilds the signing input from the
 * manifest bytes, and hands a DER-encoded signature to the JDK verifier. canonicalBytes uses the
 * same writer, so its output is the byte form the comparison accepts.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.minonor.protocol.ProtocolCodec;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/// Verifies ES256 detached-JWS release manifests against pinned P-256 keys.
public final class ReleaseManifestVerifier {
    /**
     * One mapper does both reading and writing, because canonical checks compare input bytes to
     * this mapper's own output; dates are written as text rather than numeric timestamps.
     */
    private final ObjectMapper mapper = new ProtocolCodec().mapper()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    /**
     * Immutable after construction and keyed by kid; every entry has passed the KEY_ID pattern and
     * the P-256 check.
     */
    private final Map<String, PublicKey> trustedKeys;

    /**
     * Throws on an empty map, a null or malformed id, or a key that is not on the expected curve,
     * so no verifier exists with an unusable key set.
     */
    public ReleaseManifestVerifier(Map<String, PublicKey> trustedKeys) {
        Objects.requireNonNull(trustedKeys, "trustedKeys");
        if (trustedKeys.isEmpty()) throw new IllegalArgumentException("At least one pinned release key is required");
        var copy = new LinkedHashMap<String, PublicKey>();
        trustedKeys.forEach((id, key) -> {
            if (id == null || !KEY_ID.matcher(id).matches()) {
                throw new IllegalArgumentException("Invalid release key id");
            }
            requireP256(key);
            copy.put(id, key);
        });
        this.trustedKeys = Map.copyOf(copy);
    }

    public VerifiedRelease verify(byte[] manifestBytes, String detachedJws) {
        var verified = verify(manifestBytes, detachedJws, TYPE, ReleaseManifest.class);
        return new VerifiedRelease(verified.manifest(), verified.keyId());
    }

    public VerifiedWindowsRelease verifyWindows(byte[] manifestBytes, String detachedJws) {
        var verified = verify(manifestBytes, detachedJws, WINDOWS_TYPE, WindowsReleaseManifest.class);
        return new VerifiedWindowsRelease(verified.manifest(), verified.keyId());
    }

    /**
     * The checks run from cheapest to costliest: size and shape, then header, then key lookup,
     * then manifest parsing, then the signature. No key is used before its kid has been matched
     * against the pinned map.
     */
    private <T> VerifiedPayload<T> verify(byte[] manifestBytes, String detachedJws, String expectedType, Class<T> manifestType) {
        Objects.requireNonNull(manifestBytes, "manifestBytes");
        Objects.requireNonNull(detachedJws, "detachedJws");
        // Accepts 1 to 65536 bytes; an empty or oversized manifest is refused before any parsing.
        if (manifestBytes.length == 0 || manifestBytes.length > 65536) {
            throw invalid("Release manifest size is invalid", null);
        }
        // The limit of -1 keeps trailing empty strings, so "h..s" splits into three parts with an
        // empty middle, and "h.p.s" is rejected because its payload part is not empty.
        var parts = detachedJws.split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || !parts[1].isEmpty() || parts[2].isEmpty()) {
            throw invalid("Release signature must be a compact detached JWS", null);
        }
        var headerBytes = decodeCanonical(parts[0], "protected header");
        var header = read(headerBytes, Header.class);
        if (!expectedType.equals(header.typ())) throw invalid("Release signature type is invalid", null);
        // Re-serializing the parsed header and requiring identical bytes rejects extra fields,
        // other key orders or whitespace, because the signing input uses the header text exactly
        // as received.
        if (!Arrays.equals(headerBytes, write(header))) throw invalid("Release signature protected header is not canonical", null);
        var publicKey = trustedKeys.get(header.kid());
        if (publicKey == null) throw invalid("Release signature key id is not pinned", null);
        var manifest = read(manifestBytes, manifestType);
        // As with the header, the signature covers these raw bytes, so the bytes must match the
        // mapper's output exactly, not merely parse to the same values.
        if (!Arrays.equals(manifestBytes, write(manifest))) {
            throw invalid("Release manifest is not canonical exact UTF-8 JSON", null);
        }
        var signature = decodeCanonical(parts[2], "signature");
        if (signature.length != 64) {
            throw invalid("ES256 signature must be 64 bytes", null);
        }
        // The 64 bytes are the JOSE form: r in the first 32 bytes and s in the last 32, each read
        // as an unsigned big-endian integer.
        var r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
        var s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        // r must lie in 1..n-1 and s in 1..n/2 (the low-S half). For any valid signature (r, s),
        // the pair (r, n-s) also verifies, so allowing only the lower s leaves one accepted
        // encoding.
        if (r.signum() <= 0 || r.compareTo(P256_ORDER) >= 0 || s.signum() <= 0
                || s.compareTo(P256_HALF_ORDER) > 0) {
            throw invalid("ES256 signature is out of range or not low-S", null);
        }
        // The payload is re-encoded from the manifest bytes as unpadded base64url, forming the
        // standard "header.payload" JWS signing input.
        var payload = Base64.getUrlEncoder().withoutPadding().encodeToString(manifestBytes);
        var signingInput = (parts[0] + "." + payload).getBytes(StandardCharsets.US_ASCII);
        try {
            var verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(signingInput);
            // The JDK's SHA256withECDSA verifier expects a DER SEQUENCE of two INTEGERs, not the
            // raw 64-byte r||s.
            if (!verifier.verify(joseToDer(r, s))) throw invalid("Release signature verification failed", null);
        } catch (GeneralSecurityException e) {
            throw invalid("Release signature could not be verified", e);
        }
        return new VerifiedPayload<>(manifest, header.kid());
    }

    public byte[] canonicalBytes(ReleaseManifest manifest) {
        return write(Objects.requireNonNull(manifest, "manifest"));
    }

    public byte[] canonicalBytes(WindowsReleaseManifest manifest) {
        return write(Objects.requireNonNull(manifest, "manifest"));
    }

    private <T> T read(byte[] json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (Exception e) {
            throw invalid("Release JSON is invalid or not strict", e);
        }
    }

    private byte[] write(Object value) {
        try {
            return mapper.writeValueAsBytes(value);
        } catch (Exception e) {
            throw invalid("Release JSON could not be canonicalized", e);
        }
    }

    /**
     * Rejects '=' padding, then decodes and re-encodes to require the one unpadded base64url
     * spelling. Input whose final character carries non-zero unused bits decodes but re-encodes
     * differently, so it fails the comparison.
     */
    private static byte[] decodeCanonical(String value, String field) {
        if (value.indexOf('=') >= 0) throw invalid(field + " must not use Base64 padding", null);
        try {
            var decoded = Base64.getUrlDecoder().decode(value);
            var canonical = Base64.getUrlEncoder().withoutPadding().encodeToString(decoded);
            if (!canonical.equals(value)) throw invalid(field + " is not canonical Base64url", null);
            return decoded;
        } catch (IllegalArgumentException e) {
            throw invalid(field + " is not valid Base64url", e);
        }
    }

    /**
     * Accepts a key only when it is an ECPublicKey whose parameters have the P256_ORDER group
     * order and a 256-bit field.
     */
    private static void requireP256(PublicKey key) {
        var candidate = Objects.requireNonNull(key, "key");
        if (!(candidate instanceof ECPublicKey ecKey) || ecKey.getParams() == null) {
            throw new IllegalArgumentException("Pinned release keys must be P-256 EC public keys");
        }
        var order = ecKey.getParams().getOrder();
        if (!P256_ORDER.equals(order) || ecKey.getParams().getCurve().getField().getFieldSize() != 256) {
            throw new IllegalArgumentException("Pinned release keys must be P-256 EC public keys");
        }
    }

    /**
     * Output is 0x30 len 0x02 len(r) r 0x02 len(s) s. Each integer is at most 33 bytes (32 plus a
     * sign byte), so the whole is at most 72 bytes. Every length therefore fits the one-byte short
     * form below 128. Example: a 33-byte r and a 32-byte s give 71 bytes total, and out[1] is 69.
     */
    private static byte[] joseToDer(BigInteger r, BigInteger s) {
        var rb = unsignedDerInteger(r);
        var sb = unsignedDerInteger(s);
        var out = new byte[6 + rb.length + sb.length];
        out[0] = 0x30;
        out[1] = (byte) (out.length - 2);
        out[2] = 0x02;
        out[3] = (byte) rb.length;
        System.arraycopy(rb, 0, out, 4, rb.length);
        var offset = 4 + rb.length;
        out[offset++] = 0x02;
        out[offset++] = (byte) sb.length;
        System.arraycopy(sb, 0, out, offset, sb.length);
        return out;
    }

    /**
     * BigInteger.toByteArray is two's complement, so a value whose top bit is set keeps a leading
     * 0x00, as a DER INTEGER needs for a positive number.
     */
    private static byte[] unsignedDerInteger(BigInteger value) {
        var encoded = value.toByteArray();
        if (encoded.length > 1 && encoded[0] == 0 && (encoded[1] & 0x80) == 0) {
            return Arrays.copyOfRange(encoded, 1, encoded.length);
        }
        return encoded;
    }

    private static IllegalArgumentException invalid(String message, Throwable cause) {
        return cause == null ? new IllegalArgumentException(message)
                : new IllegalArgumentException(message, cause);
    }

    public record VerifiedRelease(ReleaseManifest manifest, String keyId) {
        public VerifiedRelease { manifest = Objects.requireNonNull(manifest, "manifest"); keyId = Objects.requireNonNull(keyId, "keyId"); }
    }

    public record VerifiedWindowsRelease(WindowsReleaseManifest manifest, String keyId) {
        public VerifiedWindowsRelease { manifest = Objects.requireNonNull(manifest, "manifest"); keyId = Objects.requireNonNull(keyId, "keyId"); }
    }

    private record VerifiedPayload<T>(T manifest, String keyId) {
    }

    /**
     * Field order alg, kid, typ fixes the byte layout that the canonical header comparison in
     * verify expects.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonPropertyOrder({"alg", "kid", "typ"})
    private record Header(String alg, String kid, String typ) {
        // Runs on deserialization; read() turns the exception into the invalid-JSON error. Either
        // type is allowed here, and verify then narrows typ to the one it expects.
        private Header {
            if (!"ES256".equals(alg) || kid == null || !KEY_ID.matcher(kid).matches()
                    || (!TYPE.equals(typ) && !WINDOWS_TYPE.equals(typ))) {
                throw new IllegalArgumentException("invalid protected release header");
            }
        }
    }

    public static final String TYPE = "minonor-release+jws";
    public static final String WINDOWS_TYPE = "minonor-windows-release-v2+jws";
    /**
     * Allows 1 to 64 characters from letters, digits, dot, underscore and hyphen, for both pinned
     * ids and header kids.
     */
    private static final Pattern KEY_ID = Pattern.compile("^[A-Za-z0-9._-]{1,64}$");
    private static final BigInteger P256_ORDER = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    /**
     * n/2 rounded down; a signature's s may equal it but not exceed it.
     */
    private static final BigInteger P256_HALF_ORDER = P256_ORDER.shiftRight(1);
}
