package com.minonor.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.minonor.client.core.OfflineWorkspaceSnapshot;
import com.minonor.client.core.SecureStorageException;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.WorkspaceDtos;
import com.minonor.stubs.AndroidKeyStoreProvider;

import java.io.File;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeystoreWorkspaceStoreTest {
    private Context context;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void storedSnapshotIsRestoredAfterRestart() {
        var snapshot = snapshot();
        store().store(snapshot);

        var restored = store().load().orElseThrow();

        assertEquals(snapshot, restored);
    }

    @Test
    public void tamperedFileIsRefused() throws Exception {
        store().store(snapshot());
        AndroidKeystoreRefreshTokenStoreTest.flipLastByte(
                new File(context.getNoBackupFilesDir(), "minonor-offline/workspace.v1.aesgcm"));

        var restarted = store();

        assertThrows(SecureStorageException.class, restarted::load);
    }

    private AndroidKeystoreWorkspaceStore store() {
        return new AndroidKeystoreWorkspaceStore(context, new ProtocolCodec().mapper());
    }

    private static OfflineWorkspaceSnapshot snapshot() {
        var at = Instant.parse("2026-03-01T10:15:30Z");
        var campaignId = UuidV7.next();
        var campaign = new ApiDtos.CampaignDto(campaignId, ApiDtos.CampaignStatusDto.ACTIVE,
                "Harbour of Mists", "", "dnd5e", Map.of(), 1, UuidV7.next(), at, at);
        var hub = new WorkspaceDtos.CampaignHub(campaignId, UuidV7.next(),
                List.of("dashboard", "live", "story", "world", "roster", "studio"),
                UuidV7.next(), "gm", null, List.of());
        return new OfflineWorkspaceSnapshot(OfflineWorkspaceSnapshot.FORMAT_VERSION, UuidV7.next(),
                campaignId, at, campaign, List.of(), List.of(), hub, List.of(),
                new WorkspaceDtos.StoryTimeline(List.of()), List.of(), List.of(), "Next: the lighthouse",
                WorkspaceDtos.AudienceKind.DM_TEAM);
    }
}
