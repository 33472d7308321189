// Stand-in for MinoNor's release server at https://updates.example: the Android release manifest,
// its detached ES256 JWS (signed with stubs/release/release-private-key.pem) and the APK bytes.
package com.minonor.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.minonor.client.core.ReleaseManifest;
import com.minonor.protocol.ProtocolCodec;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * <ul>
 * <li>{@code GET https://updates.example/android/release-manifest.json}: the offered release's
 *     canonical manifest bytes, or 404 while nothing is offered (the app then opens its gate);</li>
 * <li>{@code GET .../android/release-manifest.json.jws}: the detached compact JWS
 *     {@code header..signature} (protected header
 *     {@code {"alg":"ES256","kid":"minonor-android-release-1","typ":"minonor-release+jws"}},
 *     raw low-S r||s signature over {@code header.base64url(manifest)});</li>
 * <li>{@code GET /downloads/{v}/minonor-{v}.apk}: the APK bytes made at offer time (Range
 *     {@code bytes=N-} answers 206 with Content-Range, past the end 416).</li>
 * </ul>
 * A test chooses the offer with {@link #offerRelease}; none is offered by default.
 */
public final class ReleaseArea implements Area {
    public static final String MANIFEST_PATH = "/android/release-manifest.json";
    public static final String SIGNATURE_PATH = MANIFEST_PATH + ".jws";
    public static final String KEY_ID = "minonor-android-release-1";
    /** Where the release private key lives (override with -Dminonor.standin.releaseKey=...). */
    public static final String DEFAULT_KEY_PATH = "stubs/release/release-private-key.pem";
    /** The signing-certificate hash put into manifests unless a test gives its own. */
    public static final String STANDIN_SIGNING_CERTIFICATE_SHA256 =
            WorldArea.sha256("MinoNor stand-in APK signing certificate".getBytes(StandardCharsets.UTF_8));

    private static final BigInteger P256_ORDER = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    private static final String PROTECTED_HEADER =
            "{\"alg\":\"ES256\",\"kid\":\"" + KEY_ID + "\",\"typ\":\"minonor-release+jws\"}";

    /** One offered release as served. */
    public record Offer(String version, byte[] manifest, String jws, byte[] apk, ReleaseManifest parsed) {}

    private volatile Offer offer;

    @Override
    public void register(Routes routes) {
        routes.get(Routes.UPDATES, MANIFEST_PATH, exchange -> {
            Offer current = requireOffer();
            return bytes(200, current.manifest(), "application/json");
        });
        routes.get(Routes.UPDATES, SIGNATURE_PATH, exchange -> {
            Offer current = requireOffer();
            return bytes(200, current.jws().getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        });
        routes.get(Routes.UPDATES, "/downloads/{version}/{file}", this::apk);
    }

    private MockResponse apk(Exchange exchange) {
        Offer current = offer;
        String version = exchange.param("version");
        if (current == null || !current.version().equals(version)
                || !exchange.param("file").equals("minonor-" + version + ".apk")) {
            throw ApiError.notFound("No such release file.");
        }
        byte[] apk = current.apk();
        String range = exchange.header("Range");
        if (range == null) return bytes(200, apk, "application/vnd.android.package-archive");
        if (!range.matches("bytes=[0-9]{1,18}-")) throw ApiError.badRequest("Only open byte ranges are served.");
        long start = Long.parseLong(range.substring("bytes=".length(), range.length() - 1));
        if (start >= apk.length) {
            return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + apk.length);
        }
        return bytes(206, Arrays.copyOfRange(apk, (int) start, apk.length), "application/vnd.android.package-archive")
                .setHeader("Content-Range", "bytes " + start + "-" + (apk.length - 1) + "/" + apk.length);
    }

    private Offer requireOffer() {
        Offer current = offer;
        if (current == null) throw ApiError.notFound("No release is offered.");
        return current;
    }

    private static MockResponse bytes(int status, byte[] body, String contentType) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", contentType)
                .setBody(new Buffer().write(body));
    }

    // ---------------------------------------------------------------- test-facing calls

    /** Offers a release with 16 KiB of generated APK bytes; returns what is served. */
    public Offer offerRelease(String version) {
        byte[] apk = new byte[16 * 1024];
        new SecureRandom().nextBytes(apk);
        byte[] label = ("MinoNor stand-in APK " + version + "\n").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(label, 0, apk, 0, Math.min(label.length, apk.length));
        return offerRelease(version, apk, STANDIN_SIGNING_CERTIFICATE_SHA256);
    }

    /** Offers a release with the given APK bytes and signing-certificate hash. */
    public Offer offerRelease(String version, byte[] apk, String signingCertificateSha256) {
        ReleaseManifest manifest = new ReleaseManifest(version,
                new ReleaseManifest.Compatibility("v1", 30),
                URI.create("https://" + Routes.UPDATES + "/downloads/" + version + "/minonor-" + version + ".apk"),
                apk.length, WorldArea.sha256(apk), signingCertificateSha256,
                Instant.now().truncatedTo(ChronoUnit.SECONDS));
        byte[] bytes = canonical(manifest);
        Offer made = new Offer(version, bytes, sign(bytes), apk.clone(), manifest);
        offer = made;
        return made;
    }

    /** Offers a release whose manifest no longer matches its signature (the app must refuse it). */
    public Offer offerTamperedRelease(String version) {
        Offer signed = offerRelease(version);
        byte[] tampered = new String(signed.manifest(), StandardCharsets.UTF_8)
                .replace("\"size\":" + signed.apk().length, "\"size\":" + (signed.apk().length + 1))
                .getBytes(StandardCharsets.UTF_8);
        Offer made = new Offer(version, tampered, signed.jws(), signed.apk(), signed.parsed());
        offer = made;
        return made;
    }

    /** Stops offering anything: the manifest answers 404 again. */
    public void withdrawRelease() {
        offer = null;
    }

    public Offer currentOffer() {
        return offer;
    }

    // ---------------------------------------------------------------- signing

    /** The manifest bytes exactly as ReleaseManifestVerifier re-serializes them. */
    static byte[] canonical(ReleaseManifest manifest) {
        ObjectMapper mapper = new ProtocolCodec().mapper().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        try {
            return mapper.writeValueAsBytes(manifest);
        } catch (IOException failure) {
            throw new IllegalStateException("release manifest could not be written", failure);
        }
    }

    /** A detached compact JWS over the bytes: base64url(header) + ".." + base64url(r || low-S s). */
    static String sign(byte[] manifest) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString(PROTECTED_HEADER.getBytes(StandardCharsets.UTF_8));
        String input = header + "." + b64.encodeToString(manifest);
        try {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(privateKey());
            signer.update(input.getBytes(StandardCharsets.US_ASCII));
            byte[] der = signer.sign();
            // DER: SEQUENCE { INTEGER r, INTEGER s }
            int offset = 2;
            if ((der[1] & 0x80) != 0) offset = 2 + (der[1] & 0x7f);
            int rLength = der[offset + 1];
            BigInteger r = new BigInteger(1, Arrays.copyOfRange(der, offset + 2, offset + 2 + rLength));
            offset = offset + 2 + rLength;
            int sLength = der[offset + 1];
            BigInteger s = new BigInteger(1, Arrays.copyOfRange(der, offset + 2, offset + 2 + sLength));
            if (s.compareTo(P256_ORDER.shiftRight(1)) > 0) s = P256_ORDER.subtract(s);
            byte[] raw = new byte[64];
            copyFixed(r, raw, 0);
            copyFixed(s, raw, 32);
            return header + ".." + b64.encodeToString(raw);
        } catch (GeneralSecurityException failure) {
            throw new IllegalStateException("release manifest could not be signed", failure);
        }
    }

    private static void copyFixed(BigInteger value, byte[] target, int offset) {
        byte[] bytes = value.toByteArray();
        int start = Math.max(0, bytes.length - 32);
        int length = bytes.length - start;
        System.arraycopy(bytes, start, target, offset + 32 - length, length);
    }

    private static PrivateKey privateKey() throws GeneralSecurityException {
        Path path = StandInServer.locate(System.getProperty("minonor.standin.releaseKey", DEFAULT_KEY_PATH));
        String pem;
        try {
            pem = Files.readString(path, StandardCharsets.US_ASCII);
        } catch (IOException failure) {
            throw new IllegalStateException("release private key not readable at " + path, failure);
        }
        int begin = pem.indexOf("-----BEGIN PRIVATE KEY-----");
        int end = pem.indexOf("-----END PRIVATE KEY-----");
        if (begin < 0 || end < begin) throw new IllegalStateException("release key must be a PKCS#8 PEM at " + path);
        String base64 = pem.substring(begin + "-----BEGIN PRIVATE KEY-----".length(), end).replaceAll("\\s", "");
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }
}
