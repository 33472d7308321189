/*
 * Decides whether a verified Windows release should be offered as an update by comparing its
 * version with the installed one under SemVer precedence. offer builds an UpdateOffer from the
 * manifest's update archive and the verifying key id only when the candidate is strictly newer.
 * compareVersions delegates to the private Version record, which parses numeric parts as
 * BigInteger and ranks prerelease identifiers.
 */
package com.minonor.client.core;

import java.math.BigInteger;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure update-offer policy over an already verified signed manifest. */
public final class WindowsReleaseUpdatePolicy {
    /**
     * Holds static methods only, so no instances are created.
     */
    private WindowsReleaseUpdatePolicy() {}

    public record UpdateOffer(
        String version,
        URI archiveUrl,
        long size,
        String sha256,
        long expandedSize,
        int entryCount,
        String verifiedKeyId) {
        /**
         * Only null checks and the HTTPS scheme are enforced here; sizes, entry count and hash
         * format are not re-checked.
         */
        public UpdateOffer {
            version = Objects.requireNonNull(version, "version");
            archiveUrl = Objects.requireNonNull(archiveUrl, "archiveUrl");
            sha256 = Objects.requireNonNull(sha256, "sha256");
            verifiedKeyId = Objects.requireNonNull(verifiedKeyId, "verifiedKeyId");
            if (!"https".equalsIgnoreCase(archiveUrl.getScheme())) {
                throw new IllegalArgumentException("Windows update URL must use HTTPS");
            }
        }
    }

    public static Optional<UpdateOffer> offer(
        ReleaseManifestVerifier.VerifiedWindowsRelease verified,
        String installedVersion) {
        Objects.requireNonNull(verified, "verified");
        // An equal or older candidate yields empty, while a null or unparsable installedVersion
        // throws from Version.parse. Example: candidate 1.3.0-rc.1 against installed 1.2.9 ties on
        // major, wins on minor (3 > 2) and is offered.
        if (compareVersions(verified.manifest().version(), installedVersion) <= 0) {
            return Optional.empty();
        }
        WindowsReleaseManifest manifest = verified.manifest();
        WindowsReleaseManifest.UpdateArchive update = manifest.update();
        return Optional.of(new UpdateOffer(
            manifest.version(),
            update.archiveUrl(),
            update.size(),
            update.sha256(),
            update.expandedSize(),
            update.entryCount(),
            verified.keyId()));
    }

    static int compareVersions(String candidate, String installed) {
        return Version.parse(candidate).compareTo(Version.parse(installed));
    }


    /**
     * BigInteger components let very long numeric parts compare without overflow.
     */
    private record Version(BigInteger major, BigInteger minor, BigInteger patch, String prerelease)
        implements Comparable<Version> {
        private static final Pattern PATTERN = Pattern.compile(
            "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"
            + "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$");

        /**
         * Unlike the manifest's check, parse has no length limit and accepts leading-zero
         * prerelease identifiers.
         */
        private static Version parse(String value) {
            Matcher matcher = PATTERN.matcher(Objects.requireNonNull(value, "version"));
            if (!matcher.matches()) throw new IllegalArgumentException("Invalid semantic version");
            return new Version(
                new BigInteger(matcher.group(1)),
                new BigInteger(matcher.group(2)),
                new BigInteger(matcher.group(3)),
                matcher.group(4));
        }

        @Override
        public int compareTo(Version other) {
            int result = major.compareTo(other.major);
            if (result == 0) result = minor.compareTo(other.minor);
            if (result == 0) result = patch.compareTo(other.patch);
            if (result != 0) return result;
            // The same prerelease, including both absent, means equal; otherwise a plain release
            // outranks any prerelease of the same core, so 1.0.0 > 1.0.0-rc.1.
            if (Objects.equals(prerelease, other.prerelease)) return 0;
            if (prerelease == null) return 1;
            if (other.prerelease == null) return -1;
            String[] left = prerelease.split("\\.");
            String[] right = other.prerelease.split("\\.");
            for (int i = 0; i < Math.min(left.length, right.length); i++) {
                // Numeric identifiers compare by value (rc.2 < rc.10), a numeric identifier ranks
                // below an alphanumeric one, and alphanumerics compare lexically; a leading-zero
                // identifier such as 01 fails this pattern and so compares as text.
                boolean leftNumeric = left[i].matches("0|[1-9][0-9]*");
                boolean rightNumeric = right[i].matches("0|[1-9][0-9]*");
                if (leftNumeric && rightNumeric) {
                    result = new BigInteger(left[i]).compareTo(new BigInteger(right[i]));
                } else if (leftNumeric != rightNumeric) {
                    result = leftNumeric ? -1 : 1;
                } else {
                    result = left[i].compareTo(right[i]);
                }
                if (result != 0) return result;
            }
            // When all shared identifiers tie, the longer list ranks higher: alpha < alpha.1.
            return Integer.compare(left.length, right.length);
        }
    }
}
