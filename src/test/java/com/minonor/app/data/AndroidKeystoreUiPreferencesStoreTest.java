package com.minonor.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.minonor.client.core.SecureStorageException;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.WorkspaceDtos;
import com.minonor.stubs.AndroidKeyStoreProvider;

import java.io.File;
import java.time.Instant;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeystoreUiPreferencesStoreTest {
    private static final WorkspaceDtos.UiPreferences PREFERENCES = new WorkspaceDtos.UiPreferences(
            WorkspaceDtos.ThemeMode.DARK,
            new WorkspaceDtos.UiAccent(WorkspaceDtos.AccentKind.PRESET, "violet"),
            WorkspaceDtos.DensityMode.COMPACT, 125, WorkspaceDtos.ContrastMode.INCREASED,
            WorkspaceDtos.MotionMode.REDUCED, true,
            new WorkspaceDtos.DesktopLayout(WorkspaceDtos.DesktopLayoutMode.PREPARE, List.of()),
            3, Instant.parse("2026-03-01T10:15:30Z"));

    private Context context;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void storedPreferencesAreRestoredAfterRestart() {
        var userId = UuidV7.next();
        store().store(userId, PREFERENCES);

        var restored = store().load().orElseThrow();

        assertEquals(userId, restored.userId());
        assertEquals(PREFERENCES, restored.preferences());
    }

    @Test
    public void tamperedFileIsRefused() throws Exception {
        store().store(UuidV7.next(), PREFERENCES);
        AndroidKeystoreRefreshTokenStoreTest.flipLastByte(new File(context.getNoBackupFilesDir(),
                "minonor-preferences/ui-preferences.v1.aesgcm"));

        var restarted = store();

        assertThrows(SecureStorageException.class, restarted::load);
    }

    private AndroidKeystoreUiPreferencesStore store() {
        return new AndroidKeystoreUiPreferencesStore(context, new ProtocolCodec().mapper());
    }
}
