/*
 * Tests the optimistic wrapper around one versioned resource. begin applies a local edit at once
 * and returns a mutation id, and confirm, rejectConflict or rejectFailure settles that mutation
 * with the server's outcome. Only one mutation may be pending at a time. A confirming reply must
 * carry the same resource id and a newer version, and needsRefetch compares an announced version
 * against the authoritative one.
 */
package com.minonor.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.minonor.domain.VersionedResource;
import java.util.UUID;
import org.junit.Test;

public class OptimisticStateTest {
    /**
     * Minimal VersionedResource: an id, a version, and text to tell edits apart.
     */
    private record Note(UUID id, long version, String text) implements VersionedResource {}

    private static final UUID ID = UuidV7.next();
    private static final Note V1 = new Note(ID, 1, "draft");

    @Test
    public void confirmedMutationBecomesAuthoritative() {
        var state = new OptimisticState<>(V1);

        // The local edit keeps version 1; only the server reply raises it.
        UUID mutation = state.begin(note -> new Note(note.id(), note.version(), "edited"));
        assertEquals("edited", state.visible().text());
        assertTrue(state.pending());

        var server = new Note(ID, 2, "edited");
        state.confirm(mutation, server);
        assertEquals(server, state.visible());
        assertFalse(state.pending());
        // With authoritative version 2, an announced 2 needs no refetch while 3 does.
        assertFalse(state.needsRefetch(2));
        assertTrue(state.needsRefetch(3));
    }

    @Test
    public void conflictShowsServerStateAndKeepsRejectedIntentUntilNextAttempt() {
        var state = new OptimisticState<>(V1);
        var attempted = new Note(ID, 1, "mine");
        UUID mutation = state.begin(note -> attempted);

        var server = new Note(ID, 3, "theirs");
        // The server's copy becomes visible while the attempted value is kept alongside it for a
        // retry or merge.
        state.rejectConflict(mutation, server, "edited elsewhere");
        assertEquals(server, state.visible());
        assertEquals(attempted, state.conflict().attempted());
        assertEquals(server, state.conflict().authoritative());

        // The next attempt starts from the server copy, not the rejected value, and starting it
        // clears the stored conflict.
        UUID failed = state.begin(note -> {
            assertEquals(server, note);
            return new Note(note.id(), note.version(), "merged");
        });
        assertNull(state.conflict());
        // Failure rolls back to the last authoritative state, which is now the server copy from
        // the conflict.
        state.rejectFailure(failed);
        assertEquals(server, state.visible());
        assertFalse(state.pending());
    }

    @Test
    public void refusesOverlappingMutationsAndRepliesThatDoNotFit() {
        var state = new OptimisticState<>(V1);
        // An edit that changes the resource id is refused before anything becomes pending.
        assertThrows(IllegalArgumentException.class,
                () -> state.begin(note -> new Note(UuidV7.next(), 1, "other resource")));
        UUID mutation = state.begin(note -> new Note(note.id(), 1, "edited"));
        assertThrows(IllegalStateException.class, () -> state.begin(note -> note));
        // A reply must raise the version above the base (1 to 1 is refused), keep the same id, and
        // name the pending mutation.
        assertThrows(IllegalArgumentException.class, () -> state.confirm(mutation, new Note(ID, 1, "same version")));
        assertThrows(IllegalArgumentException.class, () -> state.confirm(mutation, new Note(UuidV7.next(), 2, "x")));
        assertThrows(IllegalStateException.class, () -> state.confirm(UUID.randomUUID(), new Note(ID, 2, "x")));

        state.rejectFailure(mutation);
        assertEquals(V1, state.visible());
        // Once settled, the mutation id no longer matches anything, so a late confirm is a state
        // error.
        assertThrows(IllegalStateException.class, () -> state.confirm(mutation, new Note(ID, 2, "late")));
    }
}
