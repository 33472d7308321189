/*
 * Decides whether an already-verified release manifest becomes an update offer. The offer is made
 * only when its API version matches, the device's SDK level reaches the stated minimum, and its
 * semantic version is strictly newer than the installed one. Version strings are parsed and
 * ordered by the nested SemVer record using semantic-version precedence. UpdateOffer's constructor
 * adds the last checks, so a built offer always has a positive size, an HTTPS URL and the
 * verifying key id.
 */
package com.minonor.client.core;

import java.math.BigInteger;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/// Policy kernel that refuses downgrades, incompatible manifests and unverified offers.
public final class ReleaseUpdatePolicy {
    private ReleaseUpdatePolicy() {}

    /**
     * Returns empty for any policy mismatch rather than throwing; malformed installed or offered
     * versions, and offer fields that fail UpdateOffer's checks, still throw. Equal versions give
     * no offer. A prerelease of the installed core version also gives none, for example installed
     * 1.2.0 and offered 1.2.0-rc.1.
     */
    public static Optional<UpdateOffer> offer(ReleaseManifestVerifier.VerifiedRelease verified,
                                              String installedVersion, String apiVersion,
                                              int androidSdk) {
        Objects.requireNonNull(verified, "verified");
        var installed = SemVer.parse(installedVersion);
        var offered = SemVer.parse(verified.manifest().version());
        var compatibility = verified.manifest().compatibility();
        if (!compatibility.apiVersion().equals(apiVersion) || androidSdk < compatibility.minimumAndroidSdk()
                || offered.compareTo(installed) <= 0) {
            return Optional.empty();
        }
        var artifact = verified.manifest();
        return Optional.of(new UpdateOffer(artifact.version(), artifact.apkUrl(), artifact.size(),
                artifact.sha256(), artifact.androidSigningCertificateSha256(), verified.keyId()));
    }

    public record UpdateOffer(String version, URI apkUrl, long size, String sha256,
                              String signingCertificateSha256, String verifiedKeyId) {
        public UpdateOffer {
            version = Objects.requireNonNull(version, "version");
            apkUrl = Objects.requireNonNull(apkUrl, "apkUrl");
            verifiedKeyId = Objects.requireNonNull(verifiedKeyId, "verifiedKeyId");
            sha256 = Objects.requireNonNull(sha256, "sha256");
            signingCertificateSha256 = Objects.requireNonNull(signingCertificateSha256,
                    "signingCertificateSha256");
            // The scheme check is case-insensitive; a relative URI has a null scheme and is
            // refused too.
            if (size < 1) throw new IllegalArgumentException("Update size must be positive");
            if (!"https".equalsIgnoreCase(apkUrl.getScheme())) {
                throw new IllegalArgumentException("Update offers must open HTTPS");
            }
        }
    }

    private record SemVer(BigInteger major, BigInteger minor, BigInteger patch,
                          String preRelease) implements Comparable<SemVer> {
        /**
         * Accepts MAJOR.MINOR.PATCH with an optional dotted prerelease, with no leading zeros in
         * the core and no build metadata. BigInteger holds components of any length.
         */
        static SemVer parse(String value) {
            var matcher = Pattern.compile("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"
                    + "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$")
                    .matcher(Objects.requireNonNull(value, "version"));
            if (!matcher.matches()) throw new IllegalArgumentException("Invalid semantic version");
            var preRelease = matcher.group(4);
            if (preRelease != null) {
                for (var identifier : preRelease.split("\\.")) {
                    // Numeric prerelease identifiers may not have leading zeros, so "1.0.0-01" is
                    // rejected while "1.0.0-0a" is allowed.
                    if (identifier.length() > 1 && identifier.charAt(0) == '0'
                            && identifier.chars().allMatch(Character::isDigit)) {
                        throw new IllegalArgumentException("Invalid semantic version");
                    }
                }
            }
            return new SemVer(new BigInteger(matcher.group(1)), new BigInteger(matcher.group(2)),
                    new BigInteger(matcher.group(3)), preRelease);
        }

        @Override
        public int compareTo(SemVer other) {
            int result = major.compareTo(other.major);
            if (result == 0) result = minor.compareTo(other.minor);
            if (result == 0) result = patch.compareTo(other.patch);
            if (result != 0) return result;
            // With equal cores, a release outranks any prerelease, so 1.0.0 > 1.0.0-alpha.
            if (Objects.equals(preRelease, other.preRelease)) return 0;
            if (preRelease == null) return 1;
            if (other.preRelease == null) return -1;
            return comparePreRelease(preRelease, other.preRelease);
        }

        /**
         * Compares identifiers in pairs: two numerics by value, a numeric below an alphanumeric,
         * and two alphanumerics by string order. When all shared identifiers are equal, the longer
         * list is greater. Example: "alpha.1" < "alpha.beta" because 1 is numeric, and "alpha" <
         * "alpha.1" by length.
         */
        private static int comparePreRelease(String left, String right) {
            var leftParts = left.split("\\.");
            var rightParts = right.split("\\.");
            for (int i = 0; i < Math.min(leftParts.length, rightParts.length); i++) {
                var leftNumeric = leftParts[i].matches("0|[1-9][0-9]*");
                var rightNumeric = rightParts[i].matches("0|[1-9][0-9]*");
                int result;
                if (leftNumeric && rightNumeric) {
                    result = new BigInteger(leftParts[i]).compareTo(new BigInteger(rightParts[i]));
                } else if (leftNumeric != rightNumeric) {
                    result = leftNumeric ? -1 : 1;
                } else {
                    result = leftParts[i].compareTo(rightParts[i]);
                }
                if (result != 0) return result;
            }
            return Integer.compare(leftParts.length, rightParts.length);
        }
    }
}
