package com.minonor.app.data;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.minonor.client.core.ReleaseManifest;
import com.minonor.client.core.ReleaseManifestVerifier;

import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidReleaseUpdatesTest {
    private static final BigInteger P256_ORDER = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();

    private final MockWebServer server = new MockWebServer();
    private Context context;
    private ReleaseManifestVerifier verifier;
    private OkHttpClient client;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        verifier = AndroidReleaseUpdates.loadRequired(context);
        server.start();
        // Sends the app's https://updates.example requests to the local server instead.
        client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().scheme("http")
                                .host(server.getHostName()).port(server.getPort()).build())
                        .build()))
                .build();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void newerSignedReleaseIsOffered() throws Exception {
        byte[] manifest = manifest("1.2.0");
        serve(manifest, sign(manifest));

        var offer = AndroidReleaseUpdates.checkForUpdate(context, client, verifier, "1.1.2", 35)
                .orElseThrow();

        assertEquals("1.2.0", offer.version());
        assertEquals(AndroidReleaseUpdates.KEY_ID, offer.verifiedKeyId());
        assertEquals(URI.create("https://updates.example/downloads/1.2.0/minonor-1.2.0.apk"),
                offer.httpsPage());
    }

    @Test
    public void equalVersionIsNotOffered() throws Exception {
        byte[] manifest = manifest("1.1.2");
        serve(manifest, sign(manifest));

        assertFalse(AndroidReleaseUpdates.checkForUpdate(context, client, verifier, "1.1.2", 35)
                .isPresent());
    }

    @Test
    public void badSignatureOffersNothing() throws Exception {
        // The signature covers another manifest than the one served.
        serve(manifest("1.3.0"), sign(manifest("1.2.0")));

        assertThrows(IllegalArgumentException.class, () ->
                AndroidReleaseUpdates.checkForUpdate(context, client, verifier, "1.1.2", 35));
    }

    private void serve(byte[] manifest, String jws) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return switch (request.getPath()) {
                    case "/android/release-manifest.json" -> new MockResponse()
                            .setHeader("Content-Type", "application/json")
                            .setBody(new okio.Buffer().write(manifest));
                    case "/android/release-manifest.json.jws" -> new MockResponse()
                            .setHeader("Content-Type", "application/jose")
                            .setBody(jws + "\n");
                    default -> new MockResponse().setResponseCode(404);
                };
            }
        });
    }

    private byte[] manifest(String version) {
        return verifier.canonicalBytes(new ReleaseManifest(version,
                new ReleaseManifest.Compatibility("v1", 30),
                URI.create("https://updates.example/downloads/" + version + "/minonor-" + version + ".apk"),
                1234, "a".repeat(64), "b".repeat(64), Instant.parse("2026-03-01T10:15:30Z")));
    }

    /** Signs like the release server: ES256 over the detached payload with the stubs' key. */
    private static String sign(byte[] manifest) throws Exception {
        String header = B64URL.encodeToString(("{\"alg\":\"ES256\",\"kid\":\""
                + AndroidReleaseUpdates.KEY_ID + "\",\"typ\":\"" + ReleaseManifestVerifier.TYPE + "\"}")
                .getBytes(UTF_8));
        var signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(privateKey());
        signer.update((header + "." + B64URL.encodeToString(manifest)).getBytes(US_ASCII));
        byte[] der = signer.sign();
        // DER SEQUENCE { INTEGER r, INTEGER s } to the JOSE r||s form, with s made low.
        int rLength = der[3];
        var r = new BigInteger(1, Arrays.copyOfRange(der, 4, 4 + rLength));
        var s = new BigInteger(1, Arrays.copyOfRange(der, 6 + rLength, der.length));
        if (s.compareTo(P256_ORDER.shiftRight(1)) > 0) {
            s = P256_ORDER.subtract(s);
        }
        byte[] jose = new byte[64];
        copyUnsigned(r, jose, 0);
        copyUnsigned(s, jose, 32);
        return header + ".." + B64URL.encodeToString(jose);
    }

    private static void copyUnsigned(BigInteger value, byte[] target, int offset) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, target, offset + 32 - length, length);
    }

    private static PrivateKey privateKey() throws Exception {
        String pem = Files.readString(Path.of("stubs/release/release-private-key.pem"), US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem
                .replace("-----BEGIN PRIVATE KEY-----", "")
                .replace("-----END PRIVATE KEY-----", ""));
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
