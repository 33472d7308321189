/*
 * Checks how the audio cue player derives a seek position from a shared playback state: while
 * playing, time elapsed since the state's issue instant is added to the recorded position. A
 * future stamp counts as zero elapsed time, and the result is capped at one day.
 */
package com.minonor.app.data;

import static org.junit.Assert.assertEquals;

import com.minonor.client.core.UuidV7;
import com.minonor.protocol.WorkspaceDtos;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioCuePlayerTest {
    private static final Instant ISSUED = Instant.parse("2026-03-01T10:15:30Z");

    @Test
    public void playingAdvancesFromTheRecordedPosition() {
        var playing = state(WorkspaceDtos.PlaybackAction.PLAY, 1_500);

        // 1_500 recorded plus 2_500 ms elapsed gives 4_000.
        assertEquals(4_000, AndroidAudioCuePlayer.synchronizedPosition(playing, ISSUED.plusMillis(2_500)));
        // A change stamped in the future counts no elapsed time; a day is the protocol's bound.
        assertEquals(1_500, AndroidAudioCuePlayer.synchronizedPosition(playing, ISSUED.minusSeconds(5)));
        // 1_500 plus 90_000_000 ms elapsed would be 90_001_500, which comes back clamped to
        // 86_400_000.
        assertEquals(86_400_000, AndroidAudioCuePlayer.synchronizedPosition(playing, ISSUED.plusSeconds(90_000)));
    }

    private static WorkspaceDtos.AudioPlaybackState state(WorkspaceDtos.PlaybackAction action, int positionMs) {
        return new WorkspaceDtos.AudioPlaybackState(action, positionMs, UuidV7.next(), ISSUED, UuidV7.next());
    }
}
