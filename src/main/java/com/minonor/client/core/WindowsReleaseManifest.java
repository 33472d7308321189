/*
 * Describes one Windows x64 release as an immutable record and rejects any instance whose fields
 * break the release rules. The canonical constructor validates the version first because the
 * installer file name and both download paths are derived from it. It then checks sizes and
 * hashes, and finally hands the version to the nested UpdateArchive so the archive URL is checked
 * against the same release. The private static helpers are shared by both records.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manifest describing a Windows x64 release: the installer and its update
 * archive, both at canonical versioned HTTPS URLs.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonPropertyOrder({
    "schemaVersion", "version", "platform", "architecture", "installerUrl",
    "size", "sha256", "authenticodeSigned", "update", "publishedAt"
})
public record WindowsReleaseManifest(
    int schemaVersion,
    String version,
    String platform,
    String architecture,
    URI installerUrl,
    long size,
    String sha256,
    boolean authenticodeSigned,
    UpdateArchive update,
    @JsonFormat(shape = JsonFormat.Shape.STRING) Instant publishedAt) {
    // Installer and archive sizes are capped at 512 MiB (512 × 1024 × 1024 bytes) and the expanded
    // update at 2 GiB; requireSize treats these caps as inclusive.
    private static final long MAX_INSTALLER_BYTES = 512L * 1024L * 1024L;
    private static final long MAX_ARCHIVE_BYTES = 512L * 1024L * 1024L;
    private static final long MAX_EXPANDED_BYTES = 2L * 1024L * 1024L * 1024L;
    // Accepts MAJOR.MINOR.PATCH with an optional dot-separated prerelease captured in group 4; a
    // build suffix such as +build.5 does not match, so it is rejected.
    private static final Pattern SEMVER = Pattern.compile(
        "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"
        + "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$");
    // Only lowercase hex is accepted, so an uppercase digest fails instead of being folded to
    // lowercase.
    private static final Pattern SHA_256 = Pattern.compile("^[0-9a-f]{64}$");

    public WindowsReleaseManifest {
        if (schemaVersion != 2) {
            throw new IllegalArgumentException("schemaVersion must be 2");
        }
        version = requireVersion(version);
        if (!"windows".equals(platform)) {
            throw new IllegalArgumentException("platform must be windows");
        }
        if (!"x64".equals(architecture)) {
            throw new IllegalArgumentException("architecture must be x64");
        }
        // Example: version 1.2.3 with authenticodeSigned false expects
        // minonor-1.2.3-windows-x64-unsigned.exe; a signed release drops the -unsigned suffix.
        String unsignedSuffix = authenticodeSigned ? "" : "-unsigned";
        String installerName = "minonor-" + version + "-windows-x64" + unsignedSuffix + ".exe";
        installerUrl = requireUrl(installerUrl, version, installerName, "installerUrl");
        requireSize(size, MAX_INSTALLER_BYTES, "size");
        sha256 = requireHash(sha256, "sha256");
        update = Objects.requireNonNull(update, "update");
        // The archive URL is checked here rather than in UpdateArchive's own constructor because
        // its expected path needs this manifest's version.
        update.validate(version);
        publishedAt = Objects.requireNonNull(publishedAt, "publishedAt");
    }

    private static String requireVersion(String version) {
        String checked = Objects.requireNonNull(version, "version");
        Matcher matcher = SEMVER.matcher(checked);
        // Length is checked only after a successful match; group 4 is null when there is no
        // prerelease.
        if (!matcher.matches()
            || checked.length() > 64
            || hasNonCanonicalNumericIdentifier(matcher.group(4))) {
            throw new IllegalArgumentException("version must be a canonical SemVer without build metadata");
        }
        return checked;
    }

    // Returns true for a numeric prerelease identifier with a leading zero: rc.01 fails on 01,
    // while 0a passes because it is not all digits.
    private static boolean hasNonCanonicalNumericIdentifier(String prerelease) {
        if (prerelease == null) return false;
        for (String identifier : prerelease.split("\\.")) {
            if (identifier.length() > 1
                && identifier.charAt(0) == '0'
                && identifier.chars().allMatch(Character::isDigit)) {
                return true;
            }
        }
        return false;
    }

    private static URI requireUrl(URI uri, String version, String fileName, String field) {
        URI normalized = Objects.requireNonNull(uri, field).normalize();
        String expectedPath = "/downloads/" + version + "/" + fileName;
        // Port -1 means no explicit port, so even an explicit :443 is rejected. The raw path is
        // compared after normalize has removed dot segments, so a percent-encoded spelling of the
        // expected path does not match.
        if (!"https".equalsIgnoreCase(normalized.getScheme())
            || !"quest-loom.com".equalsIgnoreCase(normalized.getHost())
            || normalized.getPort() != -1
            || normalized.getUserInfo() != null
            || normalized.getQuery() != null
            || normalized.getFragment() != null
            || !expectedPath.equals(normalized.getRawPath())) {
            throw new IllegalArgumentException(field + " must be the canonical versioned MinoNor HTTPS URL");
        }
        return normalized;
    }

    private static String requireHash(String value, String field) {
        String checked = Objects.requireNonNull(value, field);
        if (!SHA_256.matcher(checked).matches()) {
            throw new IllegalArgumentException(field + " must be 64 lowercase hexadecimal characters");
        }
        return checked;
    }

    // The range is 1 to maximum inclusive, so a zero or negative size is rejected.
    private static void requireSize(long value, long maximum, String field) {
        if (value < 1 || value > maximum) {
            throw new IllegalArgumentException(field + " is invalid");
        }
    }

    // Field visibility ANY lets Jackson see the record's private fields, and the property order
    // fixes the JSON key order.
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonPropertyOrder({"protocolVersion", "archiveUrl", "size", "sha256", "expandedSize", "entryCount"})
    public record UpdateArchive(
        int protocolVersion,
        URI archiveUrl,
        long size,
        String sha256,
        long expandedSize,
        int entryCount) {
        // Checks only the fields that do not depend on the release version; the archive URL stays
        // unchecked until the owning manifest calls validate.
        public UpdateArchive {
            if (protocolVersion != 1) {
                throw new IllegalArgumentException("update protocolVersion must be 1");
            }
            requireSize(size, MAX_ARCHIVE_BYTES, "update.size");
            sha256 = requireHash(sha256, "update.sha256");
            requireSize(expandedSize, MAX_EXPANDED_BYTES, "update.expandedSize");
            // The entry count must lie between 1 and 10,000 inclusive.
            if (entryCount < 1 || entryCount > 10_000) {
                throw new IllegalArgumentException("update.entryCount is invalid");
            }
        }

        private void validate(String version) {
            // Expects minonor-<version>-windows-x64-update.zip under /downloads/<version>/, using
            // the same host and URL rules as the installer.
            String archiveName = "minonor-" + version + "-windows-x64-update.zip";
            requireUrl(archiveUrl, version, archiveName, "update.archiveUrl");
        }
    }
}
