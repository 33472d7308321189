/*
 * Exercises the refresh token store against the files it writes under the app's no-backup
 * directory, with a stub AndroidKeyStore provider registered first. Each test builds new store
 * instances on the same context to stand for an app restart. Anything asserted after that point
 * has to come from disk rather than from the earlier object.
 */
package com.minonor.app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.minonor.client.core.SecureStorageException;
import com.minonor.stubs.AndroidKeyStoreProvider;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeystoreRefreshTokenStoreTest {
    private Context context;

    @Before
    public void setUp() {
        // Runs before each test so the stub provider is registered before any store is
        // constructed.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void revocationPendingSurvivesRestartUntilCleared() {
        var store = new AndroidKeystoreRefreshTokenStore(context);
        store.store("refresh-token-1".toCharArray());
        store.markRevocationPending();

        var restarted = new AndroidKeystoreRefreshTokenStore(context);
        assertTrue(restarted.revocationPending());
        // Marking revocation pending does not drop the token: it still loads after the restart.
        assertArrayEquals("refresh-token-1".toCharArray(), restarted.load().orElseThrow());

        restarted.clear();
        // clear() removes both the pending flag and the token, as fresh instances show.
        assertFalse(new AndroidKeystoreRefreshTokenStore(context).revocationPending());
        assertFalse(new AndroidKeystoreRefreshTokenStore(context).load().isPresent());
    }

    @Test
    public void tamperedFileIsRefused() throws Exception {
        new AndroidKeystoreRefreshTokenStore(context).store("refresh-token-1".toCharArray());
        // The path is the store's on-disk file under the no-backup directory, so the test damages
        // exactly what the next instance reads.
        flipLastByte(new File(context.getNoBackupFilesDir(), "minonor-auth/refresh-token.v1.aesgcm"));

        var restarted = new AndroidKeystoreRefreshTokenStore(context);

        // load must throw rather than return a token or an empty result.
        assertThrows(SecureStorageException.class, restarted::load);
    }

    private static void flipLastByte(File file) throws Exception {
        try (var access = new RandomAccessFile(file, "rw")) {
            // Flips the low bit of the final byte in place, so the file keeps its length and only
            // its content changes.
            access.seek(access.length() - 1);
            int last = access.read();
            access.seek(access.length() - 1);
            access.write(last ^ 0x01);
        }
    }
}
