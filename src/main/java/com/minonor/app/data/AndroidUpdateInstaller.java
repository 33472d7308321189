/*
 * Fetches an offered update APK into app-private storage, resuming a partial download with an HTTP
 * Range request, then checks its size, SHA-256, package name, version and signing certificate
 * before exposing it through a FileProvider content URI for the installer. downloadVerified runs
 * the steps in order: download fills the .part file, verifyFile checks it, and only then is it
 * moved to its final name. The .part and .apk names include the offer version, so a resumed
 * download continues the same release.
 */
package com.minonor.app.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.minonor.client.core.ReleaseUpdatePolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Downloads, verifies, and hands off MinoNor's release APK for Android's package installer. */
public final class AndroidUpdateInstaller {
    /**
     * FileProvider authority; getUriForFile only succeeds if a provider with this authority is
     * declared for the updates directory.
     */
    private static final String AUTHORITY = "com.minonor.app.updates";
    /**
     * The archive must carry this package name, and its version code must exceed the installed
     * package's.
     */
    private static final String PACKAGE_NAME = "com.minonor.app";

    /**
     * total is the offer's signed size, and downloaded includes any resumed prefix already on
     * disk.
     */
    public interface ProgressListener { void onProgress(long downloaded, long total); }

    private AndroidUpdateInstaller() {}

    /**
     * Any download, size, hash or identity mismatch surfaces as an IOException, and the .part file
     * is left where it is.
     */
    public static Uri downloadVerified(Context context, OkHttpClient client, ReleaseUpdatePolicy.UpdateOffer offer,
                                       ProgressListener listener) throws IOException {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(client, "client");
        Objects.requireNonNull(offer, "offer");
        File directory = new File(context.getFilesDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Update directory could not be created");
        File partial = new File(directory, "minonor-" + offer.version() + ".apk.part");
        File apk = new File(directory, "minonor-" + offer.version() + ".apk");
        // A partial longer than the signed size cannot be a prefix of this release. For example,
        // with size 1000 a 1200-byte partial is deleted and the download starts from zero.
        if (partial.length() > offer.size()) Files.deleteIfExists(partial.toPath());
        // mayRestart true allows exactly one restart from zero if the server rejects the resume
        // range.
        download(client, offer, partial, listener, true);
        verifyFile(context, partial, offer);
        // The final .apk name appears only after verification passed; REPLACE_EXISTING overwrites
        // an earlier copy of the same version.
        Files.move(partial.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        return FileProvider.getUriForFile(context, AUTHORITY, apk);
    }

    private static void download(OkHttpClient client, ReleaseUpdatePolicy.UpdateOffer offer, File partial,
                                 ProgressListener listener, boolean mayRestart) throws IOException {
        long existing = partial.isFile() ? partial.length() : 0;
        HttpUrl requested = HttpUrl.get(offer.apkUrl());
        Request.Builder request = new Request.Builder().url(requested)
                .header("Accept", "application/vnd.android.package-archive");
        // Resumes from the first missing byte, e.g. 400 bytes on disk sends "bytes=400-".
        if (existing > 0) request.header("Range", "bytes=" + existing + "-");
        try (Response response = client.newCall(request.get().build()).execute()) {
            // OkHttp follows redirects, so the final request URL is compared with the offered one
            // and any redirect aborts the download.
            if (!requested.equals(response.request().url())) throw new IOException("Update redirected");
            // 416 means the range was refused, e.g. the partial is already full length. The
            // partial is deleted and one plain request follows; passing false stops a second
            // restart.
            if (response.code() == 416 && existing > 0 && mayRestart) {
                Files.deleteIfExists(partial.toPath());
                download(client, offer, partial, listener, false);
                return;
            }
            // Cases: a 206 with a partial on disk appends after checking Content-Range; a 200
            // starts from zero and truncates the file; a 206 with nothing on disk, and any other
            // code, throws.
            boolean appending = existing > 0 && response.code() == 206;
            long completed = 0;
            if (existing > 0 && response.code() == 200) appending = false;
            else if (appending || response.code() == 200) {
                // When appending, the header must cover exactly the remaining bytes to the end of
                // the signed size before the existing bytes are counted.
                if (!appending || validContentRange(response.header("Content-Range"), existing, offer.size())) {
                    completed = existing;
                } else throw new IOException("Update download response is invalid");
            } else {
                throw new IOException("Update download response is invalid");
            }
            ResponseBody body = response.body();
            if (body == null) throw new IOException("Update download is empty");
            try (FileOutputStream output = new FileOutputStream(partial, appending);
                 InputStream input = body.byteStream()) {
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer)) >= 0) {
                    // The size check comes before the write, so bytes past the signed size never
                    // reach the file.
                    completed += read; if (completed > offer.size())throw new IOException("Update exceeds signed size");
                    output.write(buffer, 0, read); if (listener!=null) listener.onProgress(completed, offer.size());
                }
                // Syncs the file to storage before the stream closes, so the bytes that are hashed
                // and moved are on disk.
                output.getFD().sync();
            }
            // A short body, e.g. a connection closed early, fails here and leaves the partial for
            // a later resume.
            if (completed !=offer.size()) throw new IOException("Update size does not match manifest");
        }
    }
    /**
     * Only the exact form is accepted: start 400 and size 1000 must read "bytes 400-999/1000", so
     * an unknown total or a different end is rejected.
     */
    static boolean validContentRange(String value, long inclusiveStart, long size) {
        return value != null
                && value.equals("bytes " + inclusiveStart + "-" + (size - 1) + "/" + size);
    }

    private static void verifyFile(Context context, File apk, ReleaseUpdatePolicy.UpdateOffer offer) throws IOException {
        // Compared as lowercase hex strings from hex(), so the manifest values must use the same
        // lowercase form to match.
        if (apk.length() != offer.size() || !offer.sha256().equals(sha256(apk))) {
            throw new IOException("Update hash does not match signed manifest");
        }
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        long current;
        try { current = context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0).getLongVersionCode(); }
        catch (PackageManager.NameNotFoundException exception) {
            throw new IOException("Installed MinoNor package could not be inspected", exception);
        }
        // A strictly greater version code rules out reinstalling or downgrading, and versionName
        // must equal the offered version exactly.
        if (archive == null || !PACKAGE_NAME.equals(archive.packageName)
                || !offer.version().equals(archive.versionName)
                || archive.getLongVersionCode() <= current || archive.signingInfo == null) {
            throw new IOException("Update package identity is invalid");
        }
        Signature[] signatures = archive.signingInfo.getApkContentsSigners();
        // Exactly one content signer is required, and the SHA-256 of its certificate bytes must
        // equal the manifest value.
        if (signatures.length != 1
                || !offer.signingCertificateSha256().equals(sha256(signatures[0].toByteArray()))) {
            throw new IOException("Update signing identity does not match manifest");
        }
    }

    private static String sha256(File value) throws IOException {
        try (FileInputStream input = new FileInputStream(value)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read);
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException unreachable) { throw new AssertionError(unreachable); }
    }
    private static String sha256(byte[] value) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(value)); }
        catch (NoSuchAlgorithmException unreachable) { throw new AssertionError(unreachable); }
    }
    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        // Masking with 0xff makes each byte unsigned, so -1 prints as "ff" rather than a
        // sign-extended int.
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }
}
