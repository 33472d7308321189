/*
 * Exercises the release-update chain end to end. A manifest becomes canonical bytes through the
 * pinned verifier and is signed here as a compact detached ES256 JWS. It is then verified back
 * into a release tied to its key id and handed to an update policy, which decides whether to offer
 * it against the installed version. Every test shares one P-256 key pair, made at class load, and
 * one verifier that pins its public key under "release-1". The signing helper normalises S to the
 * low half of the curve order, and highS undoes this so the verifier's low-S rule can be checked.
 */
package com.minonor.client.core;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** ReleaseManifestVerifier, ReleaseUpdatePolicy, WindowsReleaseUpdatePolicy and ReleaseKeyLoader. */
public class ReleaseUpdateTest {
    /**
     * The one key pair behind every signature and PEM here; building it once keeps all signatures
     * verifiable by PINNED.
     */
    private static final KeyPair KEYS = generate("EC", new ECGenParameterSpec("secp256r1"));
    /**
     * Only "release-1" is pinned, so a header naming any other kid has no key to be checked
     * against.
     */
    private static final ReleaseManifestVerifier PINNED =
            new ReleaseManifestVerifier(Map.of("release-1", KEYS.getPublic()));
    /**
     * Unpadded URL-safe Base64, the encoding of each JWS segment.
     */
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();
    /**
     * Fixed 64-hex-character digests; SHA_A is the artifact digest and SHA_B the signing
     * certificate digest, and both must reach the offer unchanged.
     */
    private static final String SHA_A = "a".repeat(64);
    private static final String SHA_B = "b".repeat(64);

    @Test
    public void signedNewerCompatibleManifestIsOffered() throws Exception {
        // Signing the verifier's own canonical bytes lets the payload pass the canonical-form
        // check.
        byte[] bytes = PINNED.canonicalBytes(manifest("1.4.0"));
        var verified = PINNED.verify(bytes, sign("release-1", ReleaseManifestVerifier.TYPE, bytes));

        // Installed 1.3.9 is older than 1.4.0, and "v1" and 30 match the manifest's compatibility
        // values, so an offer must exist.
        var offer = ReleaseUpdatePolicy.offer(verified, "1.3.9", "v1", 30).orElseThrow();

        assertEquals("1.4.0", offer.version());
        assertEquals(SHA_A, offer.sha256());
        assertEquals(SHA_B, offer.signingCertificateSha256());
        assertEquals("release-1", offer.verifiedKeyId());
    }

    @Test
    public void verifierRefusesTamperedUnpinnedHighSAndNonCanonicalInput() throws Exception {
        byte[] bytes = PINNED.canonicalBytes(manifest("1.4.0"));
        String jws = sign("release-1", ReleaseManifestVerifier.TYPE, bytes);
        // Changing one digit of the size after signing makes the bytes differ from what the
        // signature covers.
        byte[] tampered = new String(bytes, UTF_8).replace("\"size\":1234", "\"size\":1235").getBytes(UTF_8);
        assertRefused("verification failed", () -> PINNED.verify(tampered, jws));
        assertRefused("not pinned",
                () -> PINNED.verify(bytes, sign("release-2", ReleaseManifestVerifier.TYPE, bytes)));
        // highS swaps s for n - s; the signature is still mathematically valid, so only the low-S
        // rule can reject it.
        assertRefused("low-S", () -> PINNED.verify(bytes, highS(jws)));
        String[] parts = jws.split("\\.", -1);
        // Putting the payload into the middle segment turns the detached form into an attached
        // one, which must be refused.
        assertRefused("detached", () -> PINNED.verify(bytes, parts[0] + "." + B64URL.encodeToString(bytes) + "." + parts[2]));
        // A space after each comma keeps the JSON meaning but breaks canonical form; it is freshly
        // signed so that only canonicality can fail.
        byte[] spaced = new String(bytes, UTF_8).replace(",", ", ").getBytes(UTF_8);
        assertRefused("canonical",
                () -> PINNED.verify(spaced, sign("release-1", ReleaseManifestVerifier.TYPE, spaced)));
        // A header typed for the Windows manifest must not verify as the generic release type.
        assertRefused("type",
                () -> PINNED.verify(bytes, sign("release-1", ReleaseManifestVerifier.WINDOWS_TYPE, bytes)));
    }

    @Test
    public void updatePolicyFollowsSemVerPrecedenceAndCompatibility() {
        // Built directly, without a signature, so the policy is tested on its own.
        var verified = new ReleaseManifestVerifier.VerifiedRelease(manifest("1.4.0"), "release-1");
        // Equal version, a newer installed 1.10.0 (compared numerically, not as text), a different
        // "v2" value and 29 below the manifest's 30 each give no offer.
        assertFalse(ReleaseUpdatePolicy.offer(verified, "1.4.0", "v1", 30).isPresent());
        assertFalse(ReleaseUpdatePolicy.offer(verified, "1.10.0", "v1", 30).isPresent());
        assertFalse(ReleaseUpdatePolicy.offer(verified, "1.3.0", "v2", 30).isPresent());
        assertFalse(ReleaseUpdatePolicy.offer(verified, "1.3.0", "v1", 29).isPresent());
        // A prerelease ranks below its release, so 1.4.0 is offered over 1.4.0-rc.1; 34 passes
        // because it is not below 30.
        assertTrue(ReleaseUpdatePolicy.offer(verified, "1.4.0-rc.1", "v1", 34).isPresent());
        // Numeric identifiers compare as numbers, so rc.10 is newer than rc.9.
        assertTrue(offered("1.4.0-rc.10", "1.4.0-rc.9"));
        // With equal shared identifiers, the longer prerelease list ranks higher.
        assertTrue(offered("1.4.0-alpha.1", "1.4.0-alpha"));
        // Numeric identifiers rank below alphanumeric ones, so "beta" beats "1".
        assertTrue(offered("1.4.0-beta", "1.4.0-1"));
        // A prerelease candidate is never offered over the final release of the same version.
        assertFalse(offered("1.4.0-rc.1", "1.4.0"));
        // A leading zero in a numeric prerelease identifier is invalid SemVer and throws rather
        // than counting as older.
        assertThrows(IllegalArgumentException.class,
                () -> ReleaseUpdatePolicy.offer(verified, "1.4.0-01", "v1", 30));
    }

    @Test
    public void windowsManifestOffersItsUpdateArchiveOnlyWhenNewer() throws Exception {
        WindowsReleaseManifest manifest = windowsManifest("1.2.0");
        byte[] bytes = PINNED.canonicalBytes(manifest);
        var verified = PINNED.verifyWindows(bytes, sign("release-1", ReleaseManifestVerifier.WINDOWS_TYPE, bytes));

        var offer = WindowsReleaseUpdatePolicy.offer(verified, "1.1.9").orElseThrow();

        assertEquals(manifest.update().archiveUrl(), offer.archiveUrl());
        assertEquals(manifest.update().sha256(), offer.sha256());
        // 4096 is the expanded size given to the update archive in windowsManifest.
        assertEquals(4096L, offer.expandedSize());
        assertEquals("release-1", offer.verifiedKeyId());
        assertFalse(WindowsReleaseUpdatePolicy.offer(verified, "1.2.0").isPresent());
        assertFalse(WindowsReleaseUpdatePolicy.offer(verified, "1.10.0").isPresent());
        assertTrue(WindowsReleaseUpdatePolicy.offer(verified, "1.2.0-rc.1").isPresent());
        // "v1.1" is not SemVer, so it throws instead of returning empty.
        assertThrows(IllegalArgumentException.class, () -> WindowsReleaseUpdatePolicy.offer(verified, "v1.1"));
        assertRefused("type",
                () -> PINNED.verifyWindows(bytes, sign("release-1", ReleaseManifestVerifier.TYPE, bytes)));
    }

    @Test
    public void keyLoaderPinsACanonicalPemUnderTheTrimmedId() throws Exception {
        byte[] bytes = PINNED.canonicalBytes(manifest("1.4.0"));
        String jws = sign("release-1", ReleaseManifestVerifier.TYPE, bytes);
        String pem = pem("PUBLIC KEY", KEYS.getPublic().getEncoded());

        // The id is passed with surrounding spaces, yet the verifier reports "release-1", so the
        // loader trims it before pinning.
        assertEquals("release-1",
                ReleaseKeyLoader.verifier(pem.getBytes(US_ASCII), " release-1 ").verify(bytes, jws).keyId());
        // CRLF line endings must load the same key as LF.
        assertEquals("release-1", ReleaseKeyLoader.verifier(
                pem.replace("\n", "\r\n").getBytes(US_ASCII), "release-1").verify(bytes, jws).keyId());
    }

    @Test
    public void keyLoaderRefusesBadIdsExtraBlocksAndNonP256Keys() {
        String pem = pem("PUBLIC KEY", KEYS.getPublic().getEncoded());
        String privatePem = pem("PRIVATE KEY", KEYS.getPrivate().getEncoded());
        // Keys on another curve and of another algorithm, for the refusal cases below.
        String p384 = pem("PUBLIC KEY", generate("EC", new ECGenParameterSpec("secp384r1")).getPublic().getEncoded());
        String rsa = pem("PUBLIC KEY", generate("RSA", null).getPublic().getEncoded());

        // Each pair is PEM text and key id: an id with an inner space, a 65-character id, a second
        // PEM block appended, a P-384 key and an RSA key.
        for (var rejected : new String[][] {{pem, "release 1"}, {pem, "k".repeat(65)},
                {pem + privatePem, "release-1"}, {p384, "release-1"}, {rsa, "release-1"}}) {
            // The id doubles as the assertion message, so a failure names its case.
            assertThrows(rejected[1], IllegalArgumentException.class,
                    () -> ReleaseKeyLoader.verifier(rejected[0].getBytes(US_ASCII), rejected[1]));
        }
    }

    private static boolean offered(String candidate, String installed) {
        var verified = new ReleaseManifestVerifier.VerifiedRelease(manifest(candidate), "release-1");
        return ReleaseUpdatePolicy.offer(verified, installed, "v1", 30).isPresent();
    }

    /**
     * Only the version varies; the size 1234 is the value the tamper test edits.
     */
    private static ReleaseManifest manifest(String version) {
        return new ReleaseManifest(version, new ReleaseManifest.Compatibility("v1", 30),
                URI.create("https://updates.example/downloads/" + version + "/minonor-" + version + ".apk"),
                1234L, SHA_A, SHA_B, Instant.parse("2025-03-01T12:00:00Z"));
    }

    private static WindowsReleaseManifest windowsManifest(String version) {
        String base = "https://quest-loom.com/downloads/" + version + "/minonor-" + version + "-windows-x64";
        return new WindowsReleaseManifest(2, version, "windows", "x64", URI.create(base + ".exe"), 2048L, SHA_A,
                true, new WindowsReleaseManifest.UpdateArchive(1, URI.create(base + "-update.zip"), 1024L, SHA_B,
                4096L, 12), Instant.parse("2025-03-01T12:00:00Z"));
    }

    /** Compact detached ES256 JWS in JOSE r||s form, normalised to low S as the verifier demands. */
    private static String sign(String kid, String typ, byte[] payload) throws Exception {
        String header = B64URL.encodeToString(
                ("{\"alg\":\"ES256\",\"kid\":\"" + kid + "\",\"typ\":\"" + typ + "\"}").getBytes(UTF_8));
        // The P1363 format gives fixed-length r||s, 64 bytes for P-256, the form JOSE ES256 uses,
        // rather than DER.
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(KEYS.getPrivate());
        // The JWS signing input is the base64url header, a dot and the base64url payload, even
        // though the payload is left out of the result.
        signer.update((header + "." + B64URL.encodeToString(payload)).getBytes(US_ASCII));
        byte[] rs = signer.sign();
        // s is the second 32 bytes, read as unsigned.
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64));
        // If s exceeds n/2, it is replaced by n - s; both verify for the same r, and the verifier
        // accepts only the low one.
        if (s.compareTo(order().shiftRight(1)) > 0) {
            System.arraycopy(fixed32(order().subtract(s)), 0, rs, 32, 32);
        }
        // The empty middle segment makes the token detached.
        return header + ".." + B64URL.encodeToString(rs);
    }

    /** The same signature in its equally valid (r, n - s) form. */
    private static String highS(String jws) {
        // A limit of -1 keeps the empty middle segment, so parts[2] is the signature.
        String[] parts = jws.split("\\.", -1);
        byte[] rs = Base64.getUrlDecoder().decode(parts[2]);
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64));
        // Flips unconditionally, so a low-S input comes out high-S.
        System.arraycopy(fixed32(order().subtract(s)), 0, rs, 32, 32);
        return parts[0] + ".." + B64URL.encodeToString(rs);
    }

    private static BigInteger order() {
        return ((ECPublicKey) KEYS.getPublic()).getParams().getOrder();
    }

    /**
     * toByteArray may add a leading sign byte (33 bytes) or return fewer than 32; the last bytes,
     * up to 32, are right-aligned, so a 31-byte value gets one leading zero byte.
     */
    private static byte[] fixed32(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, out, 32 - length, length);
        return out;
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static KeyPair generate(String algorithm, ECGenParameterSpec curve) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            // Without a curve this builds a 1024-bit key, used only as a non-EC key to refuse.
            if (curve != null) generator.initialize(curve); else generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void assertRefused(String reason, ThrowingRunnable call) {
        var error = assertThrows(IllegalArgumentException.class, call);
        // Checking the message ties each refusal to its cause rather than to any
        // IllegalArgumentException.
        assertTrue(error.getMessage(), error.getMessage().contains(reason));
    }
}
