/*
 * Validates updater release metadata entirely in the compact constructor, so every constructed
 * instance has passed all checks. The Jackson annotations fix the serialized field order and let
 * it use the record fields directly. Version, APK URL, size, both hashes and compatibility are
 * each checked by their own rule. The expected APK path is built from the validated version.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.regex.Pattern;

/** Canonical updater metadata. Hashes are lowercase raw SHA-256 hex. */
@JsonPropertyOrder({"version", "compatibility", "apkUrl", "size", "sha256",
        "androidSigningCertificateSha256", "publishedAt"})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public record ReleaseManifest(
        String version,
        Compatibility compatibility,
        URI apkUrl,
        long size,
        String sha256,
        String androidSigningCertificateSha256,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant publishedAt
) {
    // Accepts MAJOR.MINOR.PATCH without leading zeros, plus an optional dot-separated pre-release
    // that group 4 captures; build metadata such as +abc never matches.
    private static final Pattern SEMVER = Pattern.compile(
            "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"
                    + "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$");
    private static final Pattern SHA_256 = Pattern.compile("^[0-9a-f]{64}$");

    public ReleaseManifest {
        version = Objects.requireNonNull(version, "version");
        var matcher = SEMVER.matcher(version);
        // A leading-zero numeric pre-release such as 1.0.0-01 passes the regex, so the helper
        // rejects it separately.
        if (!matcher.matches() || version.length() > 64
                || hasNonCanonicalNumericIdentifier(matcher.group(4))) {
            throw new IllegalArgumentException("version must be a canonical SemVer without build metadata");
        }
        compatibility = Objects.requireNonNull(compatibility, "compatibility");
        apkUrl = requireApkUrl(apkUrl, version);
        // The accepted range is 1 to 1073741824 bytes inclusive.
        if (size < 1L || size > 1024L * 1024L * 1024L) {
            throw new IllegalArgumentException("size must be between 1 byte and 1 GiB");
        }
        sha256 = requireHash(sha256, "sha256");
        androidSigningCertificateSha256 = requireHash(
                androidSigningCertificateSha256, "androidSigningCertificateSha256");
        publishedAt = Objects.requireNonNull(publishedAt, "publishedAt");
    }

    private static URI requireApkUrl(URI apkUrl, String version) {
        // Normalising first resolves dot segments, so a path containing .. is compared in its
        // resolved form.
        var url = Objects.requireNonNull(apkUrl, "apkUrl").normalize();
        // For version 1.4.0 the path must be /downloads/1.4.0/minonor-1.4.0.apk, which ties the
        // download to the manifest version.
        var expectedPath = "/downloads/" + version + "/minonor-" + version + ".apk";
        // A port of -1 means no explicit port. User info, a query or a fragment are rejected, and
        // the raw path must match exactly, so percent-encoded variants fail.
        if (!"https".equalsIgnoreCase(url.getScheme())
                || !"updates.example".equalsIgnoreCase(url.getHost()) || url.getPort() != -1
                || url.getUserInfo() != null || url.getQuery() != null || url.getFragment() != null
                || !expectedPath.equals(url.getRawPath())) {
            throw new IllegalArgumentException("apkUrl must be the canonical versioned MinoNor HTTPS APK URL");
        }
        return url;
    }

    private static String requireHash(String value, String name) {
        Objects.requireNonNull(value, name);
        if (!SHA_256.matcher(value).matches()) {
            throw new IllegalArgumentException(name + " must be 64 lowercase hexadecimal characters");
        }
        return value;
    }

    private static boolean hasNonCanonicalNumericIdentifier(String prerelease) {
        if (prerelease == null) return false;
        // For example, 01 is rejected, while 0, 10 and 0a are accepted.
        for (var identifier : prerelease.split("\\.")) {
            if (identifier.length() > 1 && identifier.charAt(0) == '0'
                    && identifier.chars().allMatch(Character::isDigit)) return true;
        }
        return false;
    }

    @JsonPropertyOrder({"apiVersion", "minimumAndroidSdk"})
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public record Compatibility(String apiVersion, int minimumAndroidSdk) {
        // Only apiVersion v1 with minimumAndroidSdk exactly 30 is accepted; any other value,
        // including a null apiVersion, throws.
        public Compatibility {
            if (!"v1".equals(apiVersion)) throw new IllegalArgumentException("only API compatibility v1 is supported");
            if (minimumAndroidSdk != 30) throw new IllegalArgumentException("MinoNor 0.1.x requires minimumAndroidSdk 30");
        }
    }
}
