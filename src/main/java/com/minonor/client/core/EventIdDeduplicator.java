package com.minonor.client.core;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Drops repeated event ids without letting remote traffic grow memory forever. */
public final class EventIdDeduplicator {
    private final Set<UUID> seen = new LinkedHashSet<>();
    private final int capacity;

    public EventIdDeduplicator() {
        this(512);
    }

    EventIdDeduplicator(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity must be positive");
        this.capacity = capacity;
    }

    /** @return true only the first time an id is seen while it remains bounded. */
    public synchronized boolean firstSeen(UUID eventId) {
        Objects.requireNonNull(eventId, "eventId");
        // A repeated id returns false and does not refresh its place, so eviction follows
        // first-seen order.
        if (!seen.add(eventId)) return false;
        while (seen.size() > capacity) seen.remove(seen.iterator().next());
        return true;
    }
}
