/*
 * Buffers invalidation and resync messages from the realtime stream until reconcile turns them
 * into a single result and then empties the buffer and resets the flag. Both methods lock the same
 * instance, so messages accepted during a reconcile go into the next batch.
 */
package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Reconciles buffered invalidations against the currently known resource versions. */
public final class RealtimeReconciler {
    private final List<RealtimeMessages.ResourceInvalidated> buffered = new ArrayList<>();
    private boolean fullResync;

    public synchronized void accept(RealtimeMessages.ServerMessage message) {
        if (message instanceof RealtimeMessages.ResourceInvalidated invalidated) buffered.add(invalidated);
        if (message instanceof RealtimeMessages.ResyncRequired) fullResync = true;
    }

    public synchronized Reconciliation reconcile(Map<UUID, Long> currentVersions) {
        var refetch = new LinkedHashSet<UUID>();
        for (var event : buffered) {
            // A resource missing from the map counts as version 0, so any positive version for an
            // unknown id is refetched; the LinkedHashSet drops duplicate ids and keeps their
            // first-seen order.
            if (event.resourceVersion() > currentVersions.getOrDefault(event.resourceId(), 0L)) refetch.add(event.resourceId());
        }
        var result = new Reconciliation(fullResync, List.copyOf(refetch));
        buffered.clear();
        fullResync = false;
        return result;
    }

    public record Reconciliation(boolean fullResync, List<UUID> resourceIdsToRefetch) {}
}
