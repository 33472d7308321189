/*
 * Tracks one versioned resource as two copies: the last value the server accepted and the value
 * shown to the user, which runs ahead while a single local mutation awaits the server. A call to
 * begin applies the mutation to the authoritative copy and returns a random token. Exactly one of
 * confirm, rejectConflict or rejectFailure must then be called with that token to end the pending
 * state. A conflict keeps the rejected attempt for the user to act on, while a failure only rolls
 * the visible copy back. Every public method synchronizes on the instance, so all four fields
 * change together under one lock.
 */
package com.minonor.client.core;

import com.minonor.domain.VersionedResource;

import java.util.Objects;
import java.util.UUID;
import java.util.function.UnaryOperator;

/** Thread-safe optimistic-concurrency client model with server reconciliation. */
public final class OptimisticState<T extends VersionedResource> {
    /**
     * Last server-accepted value; never null, and its id never changes because each replacement is
     * checked against it.
     */
    private T authoritative;
    private T visible;
    /**
     * Token of the one in-flight mutation, or null when none is pending; requirePending compares
     * against it so a late reply to an older mutation is refused.
     */
    private UUID pendingMutation;
    /**
     * Rejected attempt from the last conflict; begin and confirm clear it, rejectFailure leaves it
     * in place.
     */
    private Conflict<T> conflict;

    public record Conflict<T>(T attempted, T authoritative, String message) {}

    public OptimisticState(T initial) {
        this.authoritative = Objects.requireNonNull(initial, "initial");
        this.visible = initial;
    }

    public synchronized T visible() { return visible; }
    public synchronized boolean pending() { return pendingMutation != null; }

    public synchronized UUID begin(UnaryOperator<T> mutation) {
        if (pendingMutation != null) throw new IllegalStateException("a mutation is already pending");
        // A null result is refused before any field changes, so a failed begin leaves the state as
        // it was.
        T proposed = Objects.requireNonNull(mutation.apply(authoritative), "mutation result");
        if (!proposed.id().equals(authoritative.id())) throw new IllegalArgumentException("mutation changed resource id");
        visible = proposed;
        pendingMutation = UUID.randomUUID();
        conflict = null;
        return pendingMutation;
    }

    public synchronized void confirm(UUID mutationId, T serverAuthoritative) {
        requirePending(mutationId);
        // Version must rise strictly: with authoritative at version 4, a confirmation carrying 4
        // or 3 throws and the mutation stays pending.
        if (!authoritative.id().equals(serverAuthoritative.id())
                || serverAuthoritative.version() <= authoritative.version()) {
            throw new IllegalArgumentException("server confirmation must advance the same resource");
        }
        authoritative = serverAuthoritative;
        visible = serverAuthoritative;
        pendingMutation = null;
        conflict = null;
    }

    /** Keeps the server-owned state while preserving the rejected local intent for explicit user action. */
    public synchronized void rejectConflict(UUID mutationId, T serverAuthoritative, String message) {
        requirePending(mutationId);
        if (!authoritative.id().equals(serverAuthoritative.id())) throw new IllegalArgumentException("conflict changed resource id");
        // Read before visible is overwritten, while it still holds the optimistic value set by
        // begin.
        T attempted = visible;
        authoritative = serverAuthoritative;
        visible = serverAuthoritative;
        pendingMutation = null;
        conflict = new Conflict<>(attempted, serverAuthoritative, Objects.requireNonNull(message, "message"));
    }

    /** A failure must not leave optimistic state in a mutation-pending state. */
    public synchronized void rejectFailure(UUID mutationId) {
        requirePending(mutationId);
        visible = authoritative;
        pendingMutation = null;
    }

    public synchronized Conflict<T> conflict() { return conflict; }

    /** An event version newer than the authoritative one requires a refetch. */
    public synchronized boolean needsRefetch(long eventVersion) {
        // Strict comparison: with authoritative version 7, event 7 gives false and event 8 gives
        // true.
        return eventVersion > authoritative.version();
    }

    private void requirePending(UUID mutationId) {
        if (!Objects.equals(pendingMutation, mutationId)) {
            throw new IllegalStateException("mutation is no longer pending");
        }
    }
}
