package com.minonor.app.data;

import android.content.Context;

import com.minonor.client.core.ReleaseKeyLoader;
import com.minonor.client.core.ReleaseManifestVerifier;
import com.minonor.client.core.ReleaseUpdatePolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Loads the pinned release key and checks the signed Android release manifest for an update. */
public final class AndroidReleaseUpdates {
    /** Key id of the pinned release key; the manifest's JWS header must name it. */
    private static final String KEY_ID = "minonor-android-release-1";
    private static final String PUBLIC_KEY_ASSET = "release-public-key.pem";
    private static final String MANIFEST_URL = "https://updates.example/android/release-manifest.json";
    private static final String SIGNATURE_URL = MANIFEST_URL + ".jws";
    /**
     * Handed to ReleaseUpdatePolicy.offer together with the installed version and the SDK level.
     */
    private static final String API_VERSION = "v1";
    // The verifier refuses manifests above 64 KiB; the bounds here stop reading at that point.
    private static final int MAX_MANIFEST_BYTES = 65_536;
    /**
     * The signature and the PEM key are each read to at most 4,096 bytes; anything longer throws
     * IOException.
     */
    private static final int MAX_SIGNATURE_BYTES = 4_096;
    private static final int MAX_KEY_BYTES = 4_096;

    /**
     * Only static helpers; never instantiated.
     */
    private AndroidReleaseUpdates() {}

    /**
     * Builds the verifier from the public key shipped in the assets; a missing, unreadable or
     * invalid key throws IllegalStateException, so the app never runs without its pinned key.
     */
    public static ReleaseManifestVerifier loadRequired(Context context) {
        Objects.requireNonNull(context, "context");
        byte[] pem;
        // The key comes from the installed package's assets, not the network. An empty or
        // oversized asset throws IOException in readBounded, so it is also reported as missing.
        try (InputStream input = context.getAssets().open(PUBLIC_KEY_ASSET)) {
            pem = readBounded(input, MAX_KEY_BYTES, "Release public key");
        } catch (IOException error) {
            throw new IllegalStateException("The pinned release public key is missing", error);
        }
        try {
            // Only IllegalArgumentException is reworded as an invalid key; other runtime
            // exceptions from the loader propagate unchanged.
            return ReleaseKeyLoader.verifier(pem, KEY_ID);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException("The pinned release public key is invalid", error);
        }
    }

    /**
     * Fetches the Android release manifest and its detached JWS, verifies them and returns an offer
     * only for a strictly newer, compatible release. Network failures and non-2xx answers throw
     * IOException; a manifest or signature that fails verification throws
     * IllegalArgumentException, so an unverified manifest is never mistaken for "up to date".
     */
    public static Optional<ReleaseUpdatePolicy.UpdateOffer> checkForUpdate(
            Context context, OkHttpClient client, ReleaseManifestVerifier verifier,
            String installedVersion, int androidSdk) throws IOException {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(client, "client");
        Objects.requireNonNull(verifier, "verifier");
        Objects.requireNonNull(installedVersion, "installedVersion");
        // The manifest is fetched before the signature, and both must arrive before anything is
        // verified. A failure of either throws before the policy runs.
        byte[] manifest = fetch(client, MANIFEST_URL, "application/json", MAX_MANIFEST_BYTES,
                "Release manifest");
        byte[] signature = fetch(client, SIGNATURE_URL, "application/jose", MAX_SIGNATURE_BYTES,
                "Release signature");
        // The JWS is served as text; a trailing newline is not part of the compact form.
        String detachedJws = new String(signature, StandardCharsets.UTF_8).strip();
        // Verification comes before the policy, so the installed version is only ever compared
        // against a manifest that passed verification.
        var verified = verifier.verify(manifest, detachedJws);
        return ReleaseUpdatePolicy.offer(verified, installedVersion, API_VERSION, androidSdk);
    }

    private static byte[] fetch(OkHttpClient client, String url, String accept, int maximumBytes,
                                String label) throws IOException {
        // Accept states the expected type, but the response's own Content-Type is not checked
        // here.
        var request = new Request.Builder().url(url).header("Accept", accept).get().build();
        try (Response response = client.newCall(request).execute()) {
            // Redirects are answered as failures: the client does not follow them, and anything
            // outside 2xx is not the release server's answer.
            if (!response.isSuccessful()) {
                throw new IOException(label + " request failed with HTTP " + response.code());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException(label + " response was empty");
            }
            // OkHttp reports -1 when the length is unknown, which passes this check; readBounded
            // still stops reading at the limit.
            if (body.contentLength() > maximumBytes) {
                throw new IOException(label + " is too large");
            }
            // The body stream is closed inside the response's try, before the response itself is
            // closed.
            try (InputStream input = body.byteStream()) {
                return readBounded(input, maximumBytes, label);
            }
        }
    }

    /** Reads at most maximumBytes; more data, or none at all, throws IOException. */
    private static byte[] readBounded(InputStream input, int maximumBytes, String label)
            throws IOException {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[8_192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // The check runs before writing, so at most maximumBytes are ever buffered. With a
            // 4,096 limit, a body of exactly 4,096 bytes passes and one of 4,097 throws. The sum
            // cannot overflow: size stays at or below the limit and a read is at most 8,192.
            if (output.size() + read > maximumBytes) {
                throw new IOException(label + " is too large");
            }
            output.write(buffer, 0, read);
        }
        // An empty manifest, signature or key never reaches the verifier.
        if (output.size() == 0) {
            throw new IOException(label + " is empty");
        }
        return output.toByteArray();
    }
}
