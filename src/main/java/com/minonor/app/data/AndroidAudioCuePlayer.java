package com.minonor.app.data;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ServerProfile;
import com.minonor.protocol.WorkspaceDtos;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Plays a campaign's shared audio cues locally so they follow the shared playback state.
 *
 * <p>Each AUDIO_CUE resource carries an {@link WorkspaceDtos.AudioCueBody} whose playback state
 * says whether the cue plays, is paused or is stopped, from which position and since when. A
 * playing cue is downloaded once into the cache directory, then started at the position the state
 * gives for now, so late joiners hear the same moment as everyone else. All methods are
 * synchronized; downloads run on the API's executor and apply their result under the same lock.
 * Problems are reported through the errors consumer and never thrown from the callbacks.</p>
 */
public final class AndroidAudioCuePlayer {
    /** The protocol's bound for positionMs: one day in milliseconds. */
    private static final int MAX_POSITION_MS = 24 * 60 * 60 * 1_000;
    /**
     * 100 MiB, or 104,857,600 bytes; the size limit handed to downloadAudio for each cue file.
     */
    private static final long MAX_AUDIO_BYTES = 100L * 1024 * 1024;

    private final File directory;
    private final MinoNorApi api;
    private final ObjectMapper mapper;
    private final Consumer<String> errors;
    private final Map<UUID, Cue> cues = new HashMap<>();
    /** Bumped by stopAll and close; a download that finishes under another value is discarded. */
    private long generation;
    /**
     * Null before the first synchronize and after stopAll. Because the incoming id is never null,
     * the equals check in synchronize always fails then and resets state.
     */
    private UUID campaignId;
    private boolean closed;

    public AndroidAudioCuePlayer(Context context, MinoNorApi api, ObjectMapper mapper,
                                 Consumer<String> errors) {
        this.directory = new File(Objects.requireNonNull(context, "context").getCacheDir(),
                "minonor-audio");
        this.api = Objects.requireNonNull(api, "api");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.errors = Objects.requireNonNull(errors, "errors");
    }

    /**
     * Brings local playback in line with the given resources of one campaign: cues that are gone,
     * deleted or of another campaign stop, and each remaining cue plays, pauses or stops as its
     * playback state says. A different campaign than last time stops everything first.
     */
    public synchronized void synchronize(ServerProfile server, AuthSession session, UUID campaignId,
                                         List<WorkspaceDtos.WorkspaceResource> resources) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(campaignId, "campaignId");
        Objects.requireNonNull(resources, "resources");
        if (closed) {
            return;
        }
        if (!campaignId.equals(this.campaignId)) {
            stopAllInternal();
            this.campaignId = campaignId;
        }
        // Ids of the valid cues seen in this call. A cue whose body could not be read is left out,
        // so it is dropped here as well as by the remove above.
        var present = new HashSet<UUID>();
        for (var resource : resources) {
            if (resource == null || resource.kind() != WorkspaceDtos.ResourceKind.AUDIO_CUE
                    || resource.deletedAt() != null || !campaignId.equals(resource.campaignId())) {
                continue;
            }
            WorkspaceDtos.AudioCueBody body;
            try {
                body = mapper.convertValue(resource.body(), WorkspaceDtos.AudioCueBody.class);
            } catch (IllegalArgumentException invalid) {
                release(cues.remove(resource.id()));
                errors.accept("Shared audio \"" + resource.title() + "\" could not be read");
                continue;
            }
            present.add(resource.id());
            var cue = cues.get(resource.id());
            if (cue == null || !cue.uploadId.equals(body.uploadId())) {
                // A cue pointing at another upload starts over with its own file.
                release(cue);
                cue = new Cue(resource.id(), body.uploadId());
                cues.put(resource.id(), cue);
            }
            cue.title = resource.title();
            cue.body = body;
            apply(cue, server, session);
        }
        // Removal goes through the iterator; removing from the map inside the loop would throw
        // ConcurrentModificationException.
        for (var iterator = cues.values().iterator(); iterator.hasNext(); ) {
            var cue = iterator.next();
            if (!present.contains(cue.id)) {
                iterator.remove();
                release(cue);
            }
        }
    }

    /**
     * Stops and releases every player, forgets the campaign, discards in-flight downloads and
     * deletes the downloaded audio.
     */
    public synchronized void stopAll() {
        stopAllInternal();
    }

    /** Stops everything like stopAll; later synchronize calls do nothing. */
    public synchronized void close() {
        stopAllInternal();
        closed = true;
    }

    /**
     * The position in milliseconds the shared state gives at now: the position recorded at the
     * last change plus the time elapsed since while playing, the recorded position while paused,
     * and 0 when stopped. A change stamped in the future counts no elapsed time, and the result
     * never exceeds the protocol's one-day bound.
     */
    public static int synchronizedPosition(WorkspaceDtos.AudioPlaybackState state, Instant now) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(now, "now");
        // Clamped to 0..86,400,000, so a negative or oversized positionMs from the server stays in
        // range.
        int recorded = Math.max(0, Math.min(state.positionMs(), MAX_POSITION_MS));
        return switch (state.action()) {
            case STOP -> 0;
            case PAUSE -> recorded;
            case PLAY -> {
                // !isAfter also covers equal instants, as well as a stamp ahead of this device's
                // clock.
                if (!now.isAfter(state.issuedAt())) {
                    yield recorded;
                }
                var elapsed = Duration.between(state.issuedAt(), now);
                // Compared as a Duration first, so an extreme gap cannot overflow toMillis.
                if (elapsed.compareTo(Duration.ofMillis(MAX_POSITION_MS - recorded)) >= 0) {
                    yield MAX_POSITION_MS;
                }
                // elapsed is below MAX_POSITION_MS - recorded here, so the cast keeps its value
                // and the sum fits an int. For example, recorded 30,000 with 5,000 ms elapsed
                // gives 35,000.
                yield recorded + (int) elapsed.toMillis();
            }
        };
    }

    private void apply(Cue cue, ServerProfile server, AuthSession session) {
        var state = cue.body.playback();
        var action = state == null ? WorkspaceDtos.PlaybackAction.STOP : state.action();
        switch (action) {
            case STOP -> {
                // The file stays cached; only the player goes.
                releasePlayer(cue);
                cue.applied = state;
            }
            case PAUSE -> {
                if (cue.player != null) {
                    configure(cue);
                    // configure runs on every call so volume and loop changes take effect, but the
                    // seek happens only when the paused state changed, so repeated identical
                    // updates do not jump the player.
                    if (!samePlayback(cue.applied, state)) {
                        cue.player.pause();
                        seek(cue, synchronizedPosition(state, Instant.now()));
                    }
                }
                // With no player yet there is nothing to pause; a later play computes its own
                // position.
                cue.applied = state;
            }
            case PLAY -> play(cue, state, server, session);
        }
    }

    private void play(Cue cue, WorkspaceDtos.AudioPlaybackState state, ServerProfile server,
                      AuthSession session) {
        // Without a file, only one download is started. downloaded() calls apply again when the
        // file arrives, so the start position is computed then, not now.
        if (cue.file == null) {
            if (!cue.downloading) {
                download(cue, server, session);
            }
            return;
        }
        if (cue.player == null) {
            cue.player = prepare(cue);
            if (cue.player == null) {
                return;
            }
        }
        configure(cue);
        if (samePlayback(cue.applied, state) && cue.player.isPlaying()) {
            return;
        }
        cue.applied = state;
        int position = mediaPosition(synchronizedPosition(state, Instant.now()),
                cue.player.getDuration(), cue.body.loop());
        if (position < 0) {
            // A non-looping cue whose shared position is past its end has finished for everyone.
            if (cue.player.isPlaying()) {
                cue.player.pause();
            }
            return;
        }
        cue.player.seekTo(position);
        cue.player.start();
    }

    /** Applies the cue's volume (a percentage) and looping to its player. */
    private static void configure(Cue cue) {
        // A volume of 75 gives 0.75 on both channels.
        float volume = cue.body.volume() / 100F;
        cue.player.setVolume(volume, volume);
        cue.player.setLooping(cue.body.loop());
    }

    private void download(Cue cue, ServerProfile server, AuthSession session) {
        File destination;
        try {
            // && binds before ||. This throws when the directory is missing and mkdirs fails, or
            // when the path is still not a directory afterwards.
            if (!directory.isDirectory() && !directory.mkdirs() || !directory.isDirectory()) {
                throw new IOException("Audio cache directory could not be created");
            }
            destination = File.createTempFile("cue-", ".audio", directory);
        } catch (IOException error) {
            errors.accept("Shared audio \"" + cue.title + "\" could not be stored");
            return;
        }
        // Set only once the temp file exists, so a storage failure leaves downloading false and
        // the next synchronize tries again.
        cue.downloading = true;
        // stopAll and close bump generation, so a result arriving under a newer value is
        // discarded.
        long started = generation;
        UUID cueId = cue.id;
        UUID uploadId = cue.uploadId;
        // A synchronous throw from downloadAudio takes the same path as an asynchronous failure,
        // which clears downloading and deletes the temp file. The lock is reentrant, so calling
        // downloaded here is allowed.
        try {
            api.downloadAudio(server, session, campaignId, uploadId, destination, MAX_AUDIO_BYTES)
                    .whenComplete((downloaded, error) ->
                            downloaded(started, cueId, uploadId, destination, downloaded, error,
                                    server, session));
        } catch (RuntimeException error) {
            downloaded(started, cueId, uploadId, destination, null, error, server, session);
        }
    }

    private synchronized void downloaded(long started, UUID cueId, UUID uploadId, File destination,
                                         MinoNorApi.DownloadedAudio downloaded, Throwable error,
                                         ServerProfile server, AuthSession session) {
        var cue = cues.get(cueId);
        if (closed || started != generation || cue == null || !cue.uploadId.equals(uploadId)) {
            // The cue was stopped, replaced or removed meanwhile, so the file is not wanted.
            destination.delete();
            return;
        }
        cue.downloading = false;
        if (error != null || downloaded == null) {
            destination.delete();
            errors.accept("Shared audio \"" + cue.title + "\" could not be downloaded");
            return;
        }
        // apply uses the cue's current body, so playback follows the latest state rather than the
        // one from when the download began.
        cue.file = downloaded.file();
        apply(cue, server, session);
    }

    private MediaPlayer prepare(Cue cue) {
        var player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setDataSource(cue.file.getAbsolutePath());
            // The file is local, so preparing synchronously is short.
            player.prepare();
        } catch (IOException | RuntimeException error) {
            player.release();
            errors.accept("Shared audio \"" + cue.title + "\" could not be played");
            return null;
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        player.setOnErrorListener((failed, what, extra) -> {
            playerFailed(cue.id, failed);
            return true;
        });
        return player;
    }

    private synchronized void playerFailed(UUID cueId, MediaPlayer failed) {
        var cue = cues.get(cueId);
        // Errors from a player that was already released or replaced are ignored.
        if (cue == null || cue.player != failed) {
            return;
        }
        releasePlayer(cue);
        errors.accept("Shared audio \"" + cue.title + "\" stopped because of a playback error");
    }

    private void seek(Cue cue, int position) {
        int target = mediaPosition(position, cue.player.getDuration(), cue.body.loop());
        cue.player.seekTo(target < 0 ? Math.max(0, cue.player.getDuration()) : target);
    }

    /**
     * Maps a shared position onto the media: looping wraps around, and a position at or past the
     * end of a non-looping cue gives -1. An unknown duration leaves the position as it is.
     */
    private static int mediaPosition(int position, int duration, boolean loop) {
        if (duration <= 0) {
            return position;
        }
        if (loop) {
            // For example, position 200,000 on a 180,000 ms loop gives 20,000.
            return position % duration;
        }
        // A position exactly at the duration also counts as finished.
        return position >= duration ? -1 : position;
    }

    private static boolean samePlayback(WorkspaceDtos.AudioPlaybackState applied,
                                        WorkspaceDtos.AudioPlaybackState state) {
        return applied != null && applied.equals(state);
    }

    private void stopAllInternal() {
        generation++;
        for (var cue : cues.values()) {
            release(cue);
        }
        cues.clear();
        campaignId = null;
        // Downloaded campaign audio is not kept once playback stops, e.g. after sign-out.
        var files = directory.listFiles();
        if (files != null) {
            for (var file : files) {
                file.delete();
            }
        }
    }

    private void release(Cue cue) {
        if (cue == null) {
            return;
        }
        releasePlayer(cue);
        if (cue.file != null) {
            cue.file.delete();
            cue.file = null;
        }
    }

    private static void releasePlayer(Cue cue) {
        if (cue.player != null) {
            try {
                cue.player.stop();
            } catch (IllegalStateException ignored) {
                // A player in an error state cannot stop; release still frees it.
            }
            cue.player.release();
            cue.player = null;
        }
    }

    /** Local state of one shared cue; guarded by the player's monitor. */
    private static final class Cue {
        private final UUID id;
        private final UUID uploadId;
        private String title;
        private WorkspaceDtos.AudioCueBody body;
        private File file;
        /**
         * True while a download is running; it stops synchronize from starting a second download
         * for the same cue.
         */
        private boolean downloading;
        private MediaPlayer player;
        /** The playback state last applied to the player. */
        private WorkspaceDtos.AudioPlaybackState applied;

        private Cue(UUID id, UUID uploadId) {
            this.id = id;
            this.uploadId = uploadId;
        }
    }
}
