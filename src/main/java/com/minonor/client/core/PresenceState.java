/*
 * Keeps the current set of connected peers keyed by connection id. The set is rebuilt wholesale
 * from a snapshot and then adjusted by join and leave events. Readers get a newly built, sorted,
 * unmodifiable list, and expireBefore drops entries not seen within a retention window.
 */
package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages.ConnectionPresence;
import com.minonor.protocol.RealtimeMessages.PresenceJoined;
import com.minonor.protocol.RealtimeMessages.PresenceLeft;
import com.minonor.protocol.RealtimeMessages.PresenceSnapshot;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/** Thread-safe presence index. */
public final class PresenceState {
    private final Map<UUID, ConnectionPresence> connections = new LinkedHashMap<>();

    public synchronized void accept(PresenceSnapshot snapshot) {
        // A snapshot replaces everything, so entries known only from earlier events are dropped;
        // duplicate ids within the snapshot keep the last one.
        connections.clear();
        snapshot.connections().forEach(presence -> connections.put(presence.connectionId(), presence));
    }

    public synchronized void accept(PresenceJoined event) {
        // A join for an id already present overwrites that entry rather than adding a second one.
        connections.put(event.connection().connectionId(), event.connection());
    }

    public synchronized void accept(PresenceLeft event) {
        connections.remove(event.connectionId());
    }

    public synchronized List<ConnectionPresence> connections() {
        // Ordered by display name, then by connection id, so equal names still sort the same way
        // each time.
        return Collections.unmodifiableList(connections.values().stream()
                .sorted(Comparator.comparing(ConnectionPresence::displayName).thenComparing(ConnectionPresence::connectionId))
                .collect(Collectors.toList()));
    }

    public synchronized void expireBefore(Instant now, Duration maximumRetention) {
        Instant oldest = now.minus(maximumRetention);
        // Entries seen exactly at the cutoff stay: with now 12:00:30 and a 30-second retention,
        // lastSeenAt 12:00:00 is kept and 11:59:59 is removed.
        connections.values().removeIf(entry -> entry.lastSeenAt().isBefore(oldest));
    }
}
