/*
 * Applies edits to a WorkspaceDtos.MapBody: layers, map objects, fog reveal, viewport pan and
 * zoom, and encounter initiative. Each public edit checks its input and builds new layer, object
 * or initiative lists. It then hands them to copy, which builds a new body with the same upload
 * id, size, grid and system data. Layer edit rights go through requireEditableLayer, which rejects
 * unknown and locked layers. Fog reveal cuts rectangles into bands and clips polygons one
 * half-plane at a time. Initiative positions are renumbered to 0..n-1 after most removals and
 * reorders.
 */
package com.minonor.client.core;

import com.minonor.protocol.WorkspaceDtos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable map-state transitions. Every operation returns a new map body and leaves the input
 * unchanged.
 */
public final class TacticalMapState
{
    /**
     * Viewport rejects any zoom outside MIN_ZOOM..MAX_ZOOM, while zoomAt clamps a requested zoom
     * into this range first. Zoom multiplies fitScale, so 1.0 shows the whole map and 4.0 shows a
     * quarter of its width.
     */
    public static final double MIN_ZOOM = 1.0;
    public static final double MAX_ZOOM = 4.0;

    private TacticalMapState()
    {
    }

    /** A measured vector in grid cells, canonical units, and the formatted map label. */
    public record Measurement(double cells, double units, String label)
    {
        /**
         * NaN and infinities fail the isFinite checks as well as negatives. A grid whose sizePx is
         * 0 makes measure divide by zero, producing Infinity (or NaN for a zero-length vector), so
         * it fails here instead of yielding a label.
         */
        public Measurement
        {
            if (!Double.isFinite(cells) || cells < 0.0 || !Double.isFinite(units) || units < 0.0)
            {
                throw new IllegalArgumentException("measurement must be finite and non-negative");
            }
            Objects.requireNonNull(label, "label");
        }
    }

    /** A map viewport: zoom factor and pan offset in map coordinates. */
    public record Viewport(double zoom, double panX, double panY)
    {
        /**
         * Pans must be finite and at least 0; the upper pan bound depends on map and screen size,
         * so it is enforced separately by clampViewport. Callers floor pans at 0 with Math.max
         * before construction because a negative pan throws here.
         */
        public Viewport
        {
            if (!Double.isFinite(zoom) || zoom < MIN_ZOOM || zoom > MAX_ZOOM
                    || !Double.isFinite(panX) || panX < 0.0
                    || !Double.isFinite(panY) || panY < 0.0)
            {
                throw new IllegalArgumentException("map viewport is invalid");
            }
        }

        /**
         * Zoom 1 with zero pan shows the whole map at fit scale, anchored at the top-left corner.
         */
        public static Viewport initial()
        {
            return new Viewport(MIN_ZOOM, 0.0, 0.0);
        }
    }

    /** Measure a straight page/screen-coordinate travel vector against the map's canonical scale. */
    public static Measurement measure(WorkspaceDtos.MapBody body, int startX, int startY, int endX, int endY)
    {
        Objects.requireNonNull(body, "body");
        // Pixel distance divided by the grid cell size in pixels gives cells. For example, (0,0)
        // to (30,40) is 50 px, and with sizePx 50 that is 1.0 cell. Casting to double before
        // subtracting keeps large int coordinates from overflowing.
        double distanceCells = Math.hypot((double) endX - startX, (double) endY - startY)
                / body.grid().sizePx();
        double distanceUnits = distanceCells * body.grid().unitsPerCell();
        // Locale.ROOT fixes '.' as the decimal separator whatever the default locale is. With
        // unitsPerCell 5 and unitLabel "ft", the 1-cell example above formats as "5.0 ft".
        return new Measurement(distanceCells, distanceUnits, String.format(Locale.ROOT,
                "%.1f %s", distanceUnits, body.grid().unitLabel()));
    }

    public static WorkspaceDtos.MapLayer firstEditableLayer(
            WorkspaceDtos.MapBody body, WorkspaceDtos.MapLayerKind kind
    )
    {
        // Among unlocked layers of the given kind, the one with the lowest position wins. If none
        // matches, the message uses the lower-cased enum name, so FOG produces "No unlocked fog
        // layer is available.".
        return body.layers().stream().filter(layer -> layer.kind() == kind && !layer.locked())
                .min(Comparator.comparingInt(WorkspaceDtos.MapLayer::position))
                .orElseThrow(() -> new IllegalStateException(
                        "No unlocked " + kind.name().toLowerCase(Locale.ROOT) + " layer is available."));
    }

    public static WorkspaceDtos.MapBody addLayer(
            WorkspaceDtos.MapBody body,
            UUID id,
            String name,
            WorkspaceDtos.MapLayerKind kind,
            boolean visibleToPlayers
    )
    {
        Objects.requireNonNull(body, "body");
        Objects.requireNonNull(kind, "kind");
        var layers = new ArrayList<>(body.layers());
        // The new layer's position is the current layer count, so with dense positions 0..n-1 it
        // lands just above the last layer; three layers give position 3. New layers always start
        // unlocked.
        layers.add(new WorkspaceDtos.MapLayer(id, name, kind, layers.size(), visibleToPlayers, false));
        return copy(body, layers, body.objects(), body.initiative());
    }

    public static WorkspaceDtos.MapBody updateLayer(
            WorkspaceDtos.MapBody body,
            UUID layerId,
            String name,
            boolean visibleToPlayers,
            boolean locked
    )
    {
        Objects.requireNonNull(body, "body");
        // Only name, visibility and lock flag change; id, kind and position are kept. There is no
        // lock check here, so a locked layer can be renamed or unlocked through this method. A
        // null or unknown layerId matches nothing and ends in the not-found exception.
        List<WorkspaceDtos.MapLayer> replacement = new ArrayList<>(body.layers().size());
        boolean found = false;
        for (WorkspaceDtos.MapLayer layer : body.layers())
        {
            if (layer.id().equals(layerId))
            {
                replacement.add(new WorkspaceDtos.MapLayer(layer.id(), name, layer.kind(),
                        layer.position(), visibleToPlayers, locked));
                found = true;
            }
            else
            {
                replacement.add(layer);
            }
        }
        if (!found)
        {
            throw new IllegalArgumentException("Map layer was not found.");
        }
        return copy(body, replacement, body.objects(), body.initiative());
    }

    public static WorkspaceDtos.MapBody moveLayer(
            WorkspaceDtos.MapBody body, UUID layerId, int direction
    )
    {
        Objects.requireNonNull(body, "body");
        // Direction is in position order: -1 moves the layer one step toward position 0 and +1 one
        // step higher.
        if (direction != -1 && direction != 1)
        {
            throw new IllegalArgumentException("Layer direction must be -1 or 1.");
        }
        List<WorkspaceDtos.MapLayer> ordered = body.layers().stream()
                .sorted(Comparator.comparingInt(WorkspaceDtos.MapLayer::position)).toList();
        // Positions are compared after sorting, so index is a rank rather than a stored position;
        // if two layers shared the id, the later one would be chosen.
        int index = -1;
        for (int i = 0; i < ordered.size(); i++)
        {
            if (ordered.get(i).id().equals(layerId))
            {
                index = i;
            }
        }
        if (index < 0)
        {
            throw new IllegalArgumentException("Map layer was not found.");
        }
        int destination = index + direction;
        // Moving the first layer down or the last layer up is a no-op that returns the very same
        // body instance, not a copy.
        if (destination < 0 || destination >= ordered.size())
        {
            return body;
        }

        var reordered = new ArrayList<>(ordered);
        // Remove-then-insert at the neighbour's index swaps the two layers. For example, [A,B,C]
        // moving B by +1 becomes [A,C,B].
        reordered.add(destination, reordered.remove(index));
        var renumbered = new ArrayList<WorkspaceDtos.MapLayer>(reordered.size());
        // Every layer is rebuilt with its rank as position, so the result is always 0..n-1 even if
        // the input positions had gaps. In the example above, A=0, C=1, B=2.
        for (int i = 0; i < reordered.size(); i++)
        {
            WorkspaceDtos.MapLayer layer = reordered.get(i);
            renumbered.add(new WorkspaceDtos.MapLayer(layer.id(), layer.name(),
                    layer.kind(), i, layer.visibleToPlayers(), layer.locked()));
        }
        return copy(body, renumbered, body.objects(), body.initiative());
    }

    public static WorkspaceDtos.MapBody removeLayer(WorkspaceDtos.MapBody body, UUID layerId)
    {
        Objects.requireNonNull(body, "body");
        // The checks run in this order. On a one-layer map even an unknown id reports the
        // retain-one-layer error, and a layer that still holds objects is refused before the
        // not-found check.
        if (body.layers().size() == 1)
        {
            throw new IllegalStateException("A map must retain at least one layer.");
        }
        if (body.objects().stream().anyMatch(object -> object.layerId().equals(layerId)))
        {
            throw new IllegalStateException("Move or remove every object on this layer first.");
        }
        // Sorting before renumbering keeps the stacking order of the surviving layers. Removing B
        // from A0,B1,C2 gives A0,C1.
        var remaining = body.layers().stream().filter(layer -> !layer.id().equals(layerId))
                .sorted(Comparator.comparingInt(WorkspaceDtos.MapLayer::position)).toList();
        if (remaining.size() == body.layers().size())
        {
            throw new IllegalArgumentException("Map layer was not found.");
        }
        var renumbered = new ArrayList<WorkspaceDtos.MapLayer>(remaining.size());
        for (int i = 0; i < remaining.size(); i++)
        {
            WorkspaceDtos.MapLayer layer = remaining.get(i);
            renumbered.add(new WorkspaceDtos.MapLayer(layer.id(), layer.name(),
                    layer.kind(), i, layer.visibleToPlayers(), layer.locked()));
        }
        return copy(body, renumbered, body.objects(), body.initiative());
    }

    /** The scale at which the whole canonical bitmap fits inside the viewport. */
    public static double fitScale(WorkspaceDtos.MapBody body, double viewportWidth, double viewportHeight)
    {
        Objects.requireNonNull(body, "body");
        if (!Double.isFinite(viewportWidth) || viewportWidth <= 0.0
                || !Double.isFinite(viewportHeight) || viewportHeight <= 0.0)
        {
            throw new IllegalArgumentException("map viewport dimensions are invalid");
        }
        // The smaller ratio wins so both dimensions fit. A 1600x1000 map in an 800x600 viewport
        // gives min(0.5, 0.6) = 0.5 screen pixels per map pixel.
        return Math.min(viewportWidth / body.width(), viewportHeight / body.height());
    }

    /** Change zoom while keeping the supplied viewport coordinate fixed under the pointer. */
    public static Viewport zoomAt(
            WorkspaceDtos.MapBody body, Viewport current, double viewportWidth,
            double viewportHeight, double requestedZoom, double focusContentX, double focusContentY
    )
    {
        Objects.requireNonNull(current, "viewport");
        // A NaN request survives both Math.max and Math.min as NaN and is then rejected by the
        // Viewport constructor.
        double zoom = Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, requestedZoom));
        double fit = fitScale(body, viewportWidth, viewportHeight);
        // focusX/focusY are the focus point's screen offset from the viewport's top-left corner at
        // the current scale, fit * zoom.
        double focusX = (focusContentX - current.panX()) * fit * current.zoom();
        double focusY = (focusContentY - current.panY()) * fit * current.zoom();
        double nextScale = fit * zoom;
        // The new pan puts the same content point at the same screen offset under the new scale.
        // With fit 0.5, zoom 1→2, pan 0 and focus x 400: focusX = 200 and nextScale = 1, so panX =
        // 400 - 200 = 200, and the point is again 200 px from the left. clampViewport may then
        // move it if the pan exceeds the map edge.
        return clampViewport(body, new Viewport(zoom,
                Math.max(0.0, focusContentX - focusX / nextScale),
                Math.max(0.0, focusContentY - focusY / nextScale)),
                viewportWidth, viewportHeight);
    }

    public static Viewport panBy(
            WorkspaceDtos.MapBody body, Viewport current, double viewportWidth,
            double viewportHeight, double deltaX, double deltaY
    )
    {
        Objects.requireNonNull(current, "viewport");
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaY))
        {
            throw new IllegalArgumentException("map pan delta is invalid");
        }
        // Deltas are in map coordinates and are added straight to the pan. The floor at 0 happens
        // here because Viewport rejects negatives, and clampViewport then caps the far edge.
        return clampViewport(body, new Viewport(current.zoom(),
                Math.max(0.0, current.panX() + deltaX), Math.max(0.0, current.panY() + deltaY)),
                viewportWidth, viewportHeight);
    }

    public static Viewport clampViewport(
            WorkspaceDtos.MapBody body, Viewport viewport, double viewportWidth, double viewportHeight
    )
    {
        Objects.requireNonNull(viewport, "viewport");
        // visibleWidth/visibleHeight are the map extent that fits on screen at this scale, capped
        // at the map size, so at zoom 1 the whole map is visible and no pan is possible.
        double scale = fitScale(body, viewportWidth, viewportHeight) * viewport.zoom();
        double visibleWidth = Math.min(body.width(), viewportWidth / scale);
        double visibleHeight = Math.min(body.height(), viewportHeight / scale);
        // For a 1600x1000 map in an 800x600 viewport at zoom 2, scale is 1, the visible area is
        // 800x600, and the pan is limited to 0..800 horizontally and 0..400 vertically.
        double maxPanX = Math.max(0.0, body.width() - visibleWidth);
        double maxPanY = Math.max(0.0, body.height() - visibleHeight);
        return new Viewport(viewport.zoom(), clamp(viewport.panX(), 0.0, maxPanX),
                clamp(viewport.panY(), 0.0, maxPanY));
    }

    public static WorkspaceDtos.MapBody addObject(
            WorkspaceDtos.MapBody body,
            UUID id,
            UUID layerId,
            WorkspaceDtos.MapObjectKind kind,
            int x,
            int y,
            int width,
            int height,
            String label,
            UUID memberId,
            List<WorkspaceDtos.MapPoint> points
    )
    {
        Objects.requireNonNull(body, "body");
        // The target layer must exist and be unlocked before the kind checks run. Kinds not named
        // in these checks are accepted on any unlocked layer.
        WorkspaceDtos.MapLayer layer = requireEditableLayer(body, layerId);
        if ((kind == WorkspaceDtos.MapObjectKind.FOG_RECT || kind == WorkspaceDtos.MapObjectKind.FOG_POLYGON)
                && layer.kind() != WorkspaceDtos.MapLayerKind.FOG)
        {
            throw new IllegalArgumentException("Fog objects require an unlocked fog layer.");
        }
        if (kind == WorkspaceDtos.MapObjectKind.TOKEN
                && layer.kind() != WorkspaceDtos.MapLayerKind.TOKENS
                && layer.kind() != WorkspaceDtos.MapLayerKind.GM)
        {
            throw new IllegalArgumentException("Tokens require an unlocked token or GM layer.");
        }
        if ((kind == WorkspaceDtos.MapObjectKind.PIN
                || kind == WorkspaceDtos.MapObjectKind.LABEL
                || kind == WorkspaceDtos.MapObjectKind.ANNOTATION)
                && layer.kind() != WorkspaceDtos.MapLayerKind.ANNOTATIONS
                && layer.kind() != WorkspaceDtos.MapLayerKind.GM)
        {
            throw new IllegalArgumentException(
                    "Annotations require an unlocked annotation or GM layer.");
        }
        // Size is clamped to 0..map size, and the origin is then clamped so the box stays inside
        // the map. On a 1000-wide map, width 1200 becomes 1000 and x is forced to 0, while width
        // -5 becomes 0.
        int boundedWidth = Math.min(Math.max(width, 0), body.width());
        int boundedHeight = Math.min(Math.max(height, 0), body.height());
        // A null label is stored as "" and null points as an empty list, so later code such as the
        // startEncounter label comparator and updateObject's points.isEmpty() do not see nulls
        // here.
        var object = new WorkspaceDtos.MapObject(id, layerId, kind,
                clamp(x, 0, body.width() - boundedWidth),
                clamp(y, 0, body.height() - boundedHeight),
                boundedWidth, boundedHeight, label == null ? "" : label, memberId,
                points == null ? List.of() : points);
        var objects = new ArrayList<>(body.objects());
        objects.add(object);
        return copy(body, body.layers(), objects, body.initiative());
    }

    public static WorkspaceDtos.MapBody moveObject(
            WorkspaceDtos.MapBody body, UUID objectId, int x, int y
    )
    {
        Objects.requireNonNull(body, "body");
        List<WorkspaceDtos.MapObject> moved = new ArrayList<>(body.objects().size());
        boolean found = false;
        for (WorkspaceDtos.MapObject object : body.objects())
        {
            if (!object.id().equals(objectId))
            {
                moved.add(object);
                continue;
            }
            // The object's own layer must still be unlocked, otherwise the whole move throws and
            // no copy is made.
            requireEditableLayer(body, object.layerId());
            // Math.max(0, …) keeps the clamp range valid if an object is wider or taller than the
            // map; such an object is pinned to 0.
            int maxX = Math.max(0, body.width() - object.width());
            int maxY = Math.max(0, body.height() - object.height());
            moved.add(new WorkspaceDtos.MapObject(object.id(), object.layerId(), object.kind(),
                    clamp(x, 0, maxX), clamp(y, 0, maxY), object.width(), object.height(),
                    object.label(), object.memberId(), object.points()));
            found = true;
        }
        if (!found)
        {
            throw new IllegalArgumentException("Map object was not found.");
        }
        return copy(body, body.layers(), moved, body.initiative());
    }

    public static WorkspaceDtos.MapBody updateObject(
            WorkspaceDtos.MapBody body,
            UUID objectId,
            UUID targetLayerId,
            int x,
            int y,
            int width,
            int height,
            String label,
            UUID memberId
    )
    {
        Objects.requireNonNull(body, "body");
        // Lookup, lock and compatibility checks all run before anything is built, so a failure
        // leaves no partial result.
        WorkspaceDtos.MapObject object = body.objects().stream()
                .filter(candidate -> candidate.id().equals(objectId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Map object was not found."));
        // Both the current layer and the target layer must exist and be unlocked, so moving an
        // object off or onto a locked layer is refused; the target must also suit the object's
        // kind.
        requireEditableLayer(body, object.layerId());
        WorkspaceDtos.MapLayer targetLayer = requireEditableLayer(body, targetLayerId);
        requireCompatibleLayer(object.kind(), targetLayer);
        // An owner may only be set on tokens; for other kinds a null memberId passes, and null is
        // what gets stored for them.
        if (object.kind() != WorkspaceDtos.MapObjectKind.TOKEN && memberId != null)
        {
            throw new IllegalArgumentException("Only map tokens can have an owner.");
        }

        int boundedWidth = Math.min(Math.max(width, 0), body.width());
        int boundedHeight = Math.min(Math.max(height, 0), body.height());
        // Zero-size fog rectangles are refused here; other kinds may be resized to 0 by the clamp
        // above.
        if (object.kind() == WorkspaceDtos.MapObjectKind.FOG_RECT
                && (boundedWidth == 0 || boundedHeight == 0))
        {
            throw new IllegalArgumentException("Fog rectangles require non-zero dimensions.");
        }
        // The clamp uses the bounded size, so the new box always lies within the map.
        int boundedX = clamp(x, 0, body.width() - boundedWidth);
        int boundedY = clamp(y, 0, body.height() - boundedHeight);
        List<WorkspaceDtos.MapPoint> points = object.points();
        // When the origin moves, translate the points by the same offset so the shape is kept.
        if (!points.isEmpty() && (boundedX != object.x() || boundedY != object.y()))
        {
            // The offset is taken after clamping, so points follow the box's actual position. For
            // example, an origin of (10,10) moved to (50,20) shifts the point (30,10) to (70,20).
            int deltaX = boundedX - object.x();
            int deltaY = boundedY - object.y();
            var movedPoints = new ArrayList<WorkspaceDtos.MapPoint>(points.size());
            for (WorkspaceDtos.MapPoint point : points)
            {
                int movedX = point.x() + deltaX;
                int movedY = point.y() + deltaY;
                // The bounds are inclusive, so a point may sit exactly on the map's right or
                // bottom edge. Any point past an edge fails the whole update rather than being
                // clamped.
                if (movedX < 0 || movedX > body.width()
                        || movedY < 0 || movedY > body.height())
                {
                    throw new IllegalArgumentException(
                            "Object geometry would leave the map bounds.");
                }
                movedPoints.add(new WorkspaceDtos.MapPoint(movedX, movedY));
            }
            points = List.copyOf(movedPoints);
        }
        var updated = new WorkspaceDtos.MapObject(object.id(), targetLayer.id(), object.kind(),
                boundedX, boundedY, boundedWidth, boundedHeight, label == null ? "" : label,
                object.kind() == WorkspaceDtos.MapObjectKind.TOKEN ? memberId : null, points);
        // Every object with that id is replaced in its original slot, so list order, and with it
        // drawing order in the list, is kept.
        List<WorkspaceDtos.MapObject> rebuilt = body.objects().stream()
                .map(candidate -> candidate.id().equals(objectId) ? updated : candidate).toList();
        return copy(body, body.layers(), rebuilt, body.initiative());
    }

    public static WorkspaceDtos.MapBody removeObject(
            WorkspaceDtos.MapBody body, UUID objectId
    )
    {
        Objects.requireNonNull(body, "body");
        WorkspaceDtos.MapObject object = body.objects().stream()
                .filter(candidate -> candidate.id().equals(objectId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Map object was not found."));
        // Tokens go through removeToken so that their initiative entry is dropped and turn order
        // stays consistent.
        if (object.kind() == WorkspaceDtos.MapObjectKind.TOKEN)
        {
            return removeToken(body, objectId);
        }
        // Other kinds need an unlocked layer, and the initiative list is passed on unchanged.
        requireEditableLayer(body, object.layerId());
        return copy(body, body.layers(), body.objects().stream()
                .filter(candidate -> !candidate.id().equals(objectId)).toList(),
                body.initiative());
    }

    public static WorkspaceDtos.MapBody assignTokenOwner(
            WorkspaceDtos.MapBody body, UUID tokenId, UUID memberId
    )
    {
        Objects.requireNonNull(body, "body");
        List<WorkspaceDtos.MapObject> updated = new ArrayList<>(body.objects().size());
        boolean found = false;
        for (WorkspaceDtos.MapObject object : body.objects())
        {
            if (!object.id().equals(tokenId))
            {
                updated.add(object);
                continue;
            }
            // A non-token with that id throws at once, even though the loop has not finished.
            if (object.kind() != WorkspaceDtos.MapObjectKind.TOKEN)
            {
                throw new IllegalArgumentException("Only map tokens can have an owner.");
            }
            requireEditableLayer(body, object.layerId());
            // memberId is stored as given, so passing null clears the owner.
            updated.add(new WorkspaceDtos.MapObject(object.id(), object.layerId(), object.kind(),
                    object.x(), object.y(), object.width(), object.height(), object.label(),
                    memberId, object.points()));
            found = true;
        }
        if (!found)
        {
            throw new IllegalArgumentException("Map token was not found.");
        }
        return copy(body, body.layers(), updated, body.initiative());
    }

    public static WorkspaceDtos.MapBody removeToken(WorkspaceDtos.MapBody body, UUID tokenId)
    {
        Objects.requireNonNull(body, "body");
        // The token is looked up only to check its layer; a non-token with this id counts as not
        // found.
        requireEditableLayer(body, body.objects().stream()
                .filter(object -> object.id().equals(tokenId)
                        && object.kind() == WorkspaceDtos.MapObjectKind.TOKEN).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Map token was not found.")).layerId());
        List<WorkspaceDtos.MapObject> remaining = body.objects().stream()
                .filter(object -> !object.id().equals(tokenId)).toList();
        // The initiative is sorted by position and renumbered, closing the gap left by the removed
        // token's slot.
        List<WorkspaceDtos.MapInitiativeEntry> remainingInitiative = body.initiative().stream()
                .filter(entry -> !entry.tokenId().equals(tokenId))
                .sorted(Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position)).toList();
        var contiguous = new ArrayList<WorkspaceDtos.MapInitiativeEntry>(remainingInitiative.size());
        for (int i = 0; i < remainingInitiative.size(); i++)
        {
            WorkspaceDtos.MapInitiativeEntry entry = remainingInitiative.get(i);
            contiguous.add(new WorkspaceDtos.MapInitiativeEntry(
                    entry.tokenId(), i, entry.active()));
        }
        // If the removed token held the turn, nobody is active anymore, so the first remaining
        // entry takes it. For example, A0, B1 (active), C2 with B removed gives A0 (active), C1.
        if (!contiguous.isEmpty() && contiguous.stream().noneMatch(WorkspaceDtos.MapInitiativeEntry::active))
        {
            WorkspaceDtos.MapInitiativeEntry first = contiguous.get(0);
            contiguous.set(0, new WorkspaceDtos.MapInitiativeEntry(
                    first.tokenId(), first.position(), true));
        }
        return copy(body, body.layers(), remaining, contiguous);
    }

    public static WorkspaceDtos.MapBody revealAt(
            WorkspaceDtos.MapBody body, int x, int y
    )
    {
        // The brush is one grid cell, at least 8 px, centred on the point. With sizePx 50 and x =
        // 100 the reveal spans 75..125; for odd sizes integer division puts the extra pixel on the
        // right and bottom.
        int brush = Math.max(8, body.grid().sizePx());
        return revealArea(body, x - brush / 2, y - brush / 2, brush, brush);
    }

    public static WorkspaceDtos.MapBody revealArea(
            WorkspaceDtos.MapBody body, int x, int y, int width, int height
    )
    {
        Objects.requireNonNull(body, "body");
        // Zero or negative sizes are refused before clamping, so an empty box can only arise from
        // lying outside the map.
        if (width < 1 || height < 1)
        {
            throw new IllegalArgumentException("Reveal area requires non-zero dimensions.");
        }

        int left = clamp(x, 0, body.width());
        int top = clamp(y, 0, body.height());
        // Adding in long avoids int overflow for huge x + width before clamping to the map. For
        // example, x = -20 and width 50 on a 1000-wide map gives left 0 and right 30.
        int right = (int) Math.min(Math.max((long) x + width, 0L), body.width());
        int bottom = (int) Math.min(Math.max((long) y + height, 0L), body.height());
        // Any box that clamps to zero area, meaning it lies entirely off the map, is an error
        // rather than a silent no-op.
        if (right <= left || bottom <= top)
        {
            throw new IllegalArgumentException("Reveal area is outside the map bounds.");
        }

        List<WorkspaceDtos.MapObject> updated = new ArrayList<>();
        for (WorkspaceDtos.MapObject object : body.objects())
        {
            // Only fog rectangles that truly overlap are split, each into up to four remainders. A
            // locked fog layer under the reveal makes the whole reveal throw.
            if (object.kind() == WorkspaceDtos.MapObjectKind.FOG_RECT && rectanglesOverlap(object.x(),
                    object.y(), object.x() + object.width(), object.y() + object.height(), left, top,
                    right, bottom))
            {
                requireEditableLayer(body, object.layerId());
                addRectangleRemainders(updated, object, left, top, right, bottom);
            }
            else if (object.kind() == WorkspaceDtos.MapObjectKind.FOG_POLYGON
                    && polygonBoundsOverlap(object.points(), left, top, right, bottom))
            {
                // Polygons are only pretested by their bounding box, so a polygon whose box
                // overlaps can still come back split along the reveal's edge lines.
                requireEditableLayer(body, object.layerId());
                List<WorkspaceDtos.MapObject> replacements = subtractRectangleFromPolygon(
                        object, left, top, right, bottom);
                // null means the clipped pieces were unusable, so the polygon stays whole and this
                // part of the reveal does not happen for it.
                if (replacements == null)
                {
                    updated.add(object);
                }
                else
                {
                    updated.addAll(replacements);
                }
            }
            else
            {
                updated.add(object);
            }
        }
        // Splitting can multiply object counts, so the cap applies to the total after the reveal,
        // and nothing is returned if it is exceeded.
        if (updated.size() > 2_000)
        {
            throw new IllegalStateException("That reveal would exceed the map object limit.");
        }
        return copy(body, body.layers(), updated, body.initiative());
    }

    public static WorkspaceDtos.MapBody advanceInitiative(WorkspaceDtos.MapBody body)
    {
        return stepInitiative(body, 1);
    }

    public static WorkspaceDtos.MapBody retreatInitiative(WorkspaceDtos.MapBody body)
    {
        return stepInitiative(body, -1);
    }

    /** Move the active token's dense turn position without changing who is active. */
    public static WorkspaceDtos.MapBody moveActiveInitiative(WorkspaceDtos.MapBody body, int direction)
    {
        Objects.requireNonNull(body, "body");
        if (direction != -1 && direction != 1)
        {
            throw new IllegalArgumentException("initiative direction must be -1 or 1");
        }
        // The list is copied into an ArrayList because the stream's toList result cannot be
        // modified by the remove and add below.
        List<WorkspaceDtos.MapInitiativeEntry> order = new ArrayList<>(body.initiative().stream()
                .sorted(Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position)).toList());
        int active = -1;
        // If several entries were flagged active, the last one in position order is moved.
        for (int i = 0; i < order.size(); i++)
        {
            if (order.get(i).active())
            {
                active = i;
            }
        }
        // Without an active entry, or at either end of the order, the same body instance is
        // returned unchanged.
        if (active < 0)
        {
            return body;
        }
        int destination = active + direction;
        if (destination < 0 || destination >= order.size())
        {
            return body;
        }
        // The active entry swaps places with its neighbour and keeps the active flag. For example,
        // A0, B1 (active), C2 with -1 becomes B0 (active), A1, C2.
        order.add(destination, order.remove(active));
        var renumbered = new ArrayList<WorkspaceDtos.MapInitiativeEntry>(order.size());
        for (int i = 0; i < order.size(); i++)
        {
            var entry = order.get(i);
            renumbered.add(new WorkspaceDtos.MapInitiativeEntry(entry.tokenId(), i, entry.active()));
        }
        return copy(body, body.layers(), body.objects(), renumbered);
    }

    private static WorkspaceDtos.MapBody stepInitiative(WorkspaceDtos.MapBody body, int direction)
    {
        Objects.requireNonNull(body, "body");
        // An empty order returns the same body, so the floorMod below never divides by zero.
        if (body.initiative().isEmpty())
        {
            return body;
        }
        List<WorkspaceDtos.MapInitiativeEntry> ordered = body.initiative().stream()
                .sorted(Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position)).toList();
        int active = -1;
        for (int i = 0; i < ordered.size(); i++)
        {
            if (ordered.get(i).active())
            {
                active = i;
            }
        }
        // Steps wrap around the order. With three entries and entry 0 active, -1 gives
        // floorMod(-1, 3) = 2, the last entry. With none active, forward starts at the first entry
        // and backward at the last.
        int next = active < 0
                ? (direction > 0 ? 0 : ordered.size() - 1)
                : Math.floorMod(active + direction, ordered.size());
        UUID nextToken = ordered.get(next).tokenId();
        // Entries keep their stored order and positions; only the active flags change, set true
        // for entries with the chosen token and false for all others.
        List<WorkspaceDtos.MapInitiativeEntry> updated = body.initiative().stream()
                .map(entry -> new WorkspaceDtos.MapInitiativeEntry(entry.tokenId(),
                        entry.position(), entry.tokenId().equals(nextToken))).toList();
        return copy(body, body.layers(), body.objects(), updated);
    }

    public static WorkspaceDtos.MapBody addTokenToInitiative(
            WorkspaceDtos.MapBody body, UUID tokenId
    )
    {
        Objects.requireNonNull(body, "body");
        // The id must belong to a token object on the map, not just any object.
        if (body.objects().stream().noneMatch(object ->
                object.id().equals(tokenId) && object.kind() == WorkspaceDtos.MapObjectKind.TOKEN))
        {
            throw new IllegalArgumentException("Initiative requires a map token.");
        }
        // Adding a token twice returns the same body instance.
        if (body.initiative().stream().anyMatch(entry -> entry.tokenId().equals(tokenId)))
        {
            return body;
        }
        var updated = new ArrayList<>(body.initiative());
        // The new entry goes after the current highest position, not after the count, so positions
        // 0, 1, 4 give 5, and an empty list gives 0.
        int nextPosition = updated.stream().mapToInt(WorkspaceDtos.MapInitiativeEntry::position)
                .max().orElse(-1) + 1;
        // The first token added to an empty order becomes active immediately.
        updated.add(new WorkspaceDtos.MapInitiativeEntry(tokenId,
                nextPosition, updated.isEmpty()));
        return copy(body, body.layers(), body.objects(), updated);
    }

    public static WorkspaceDtos.MapBody removeTokenFromInitiative(
            WorkspaceDtos.MapBody body, UUID tokenId
    )
    {
        Objects.requireNonNull(body, "body");
        // Unlike setActiveInitiative, an unknown token is ignored and the same body is returned.
        if (body.initiative().stream().noneMatch(entry -> entry.tokenId().equals(tokenId)))
        {
            return body;
        }
        // This is recorded before filtering, because the removed entry's flag is needed to decide
        // who takes the turn next.
        boolean removedActive = body.initiative().stream()
                .anyMatch(entry -> entry.tokenId().equals(tokenId) && entry.active());
        List<WorkspaceDtos.MapInitiativeEntry> remaining = body.initiative().stream()
                .filter(entry -> !entry.tokenId().equals(tokenId))
                .sorted(Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position))
                .toList();
        var renumbered = new ArrayList<WorkspaceDtos.MapInitiativeEntry>(remaining.size());
        for (int i = 0; i < remaining.size(); i++)
        {
            WorkspaceDtos.MapInitiativeEntry entry = remaining.get(i);
            // If the active token was removed, the first remaining entry becomes active. For
            // example, A0 (active), B1, C2 with A removed gives B0 (active), C1; removing an
            // inactive entry keeps every remaining flag.
            renumbered.add(new WorkspaceDtos.MapInitiativeEntry(
                    entry.tokenId(), i, entry.active() || (removedActive && i == 0)));
        }
        return copy(body, body.layers(), body.objects(), renumbered);
    }

    public static WorkspaceDtos.MapBody setActiveInitiative(WorkspaceDtos.MapBody body, UUID tokenId)
    {
        Objects.requireNonNull(body, "body");
        // The token must already be in initiative; this does not check that a token object still
        // exists.
        if (body.initiative().stream().noneMatch(entry -> entry.tokenId().equals(tokenId)))
        {
            throw new IllegalArgumentException("That token is not in initiative.");
        }
        // Every other entry is deactivated, so after this call only entries for tokenId are
        // active.
        List<WorkspaceDtos.MapInitiativeEntry> updated = body.initiative().stream()
                .map(entry -> new WorkspaceDtos.MapInitiativeEntry(entry.tokenId(),
                        entry.position(), entry.tokenId().equals(tokenId))).toList();
        return copy(body, body.layers(), body.objects(), updated);
    }

    public static WorkspaceDtos.MapBody startEncounter(WorkspaceDtos.MapBody body)
    {
        Objects.requireNonNull(body, "body");
        var layerPositions = new HashMap<UUID, Integer>();
        // Each token's layer must appear in the layer list: a missing one makes get return null,
        // and unboxing it in the comparator throws NullPointerException.
        body.layers().forEach(layer -> layerPositions.put(layer.id(), layer.position()));

        // Turn order follows layer position, then y, x, label and id, so it is deterministic.
        List<WorkspaceDtos.MapObject> tokens = body.objects().stream()
                .filter(object -> object.kind() == WorkspaceDtos.MapObjectKind.TOKEN)
                .sorted(Comparator.<WorkspaceDtos.MapObject>comparingInt(
                                object -> layerPositions.get(object.layerId()))
                        .thenComparingInt(WorkspaceDtos.MapObject::y)
                        .thenComparingInt(WorkspaceDtos.MapObject::x)
                        .thenComparing(WorkspaceDtos.MapObject::label)
                        .thenComparing(object -> object.id().toString()))
                .toList();
        // The count is checked after sorting and before any entry is built, so an oversize
        // encounter leaves the body untouched.
        if (tokens.size() > 1_000)
        {
            throw new IllegalStateException("Encounter initiative cannot exceed 1,000 tokens.");
        }
        // Any existing initiative is replaced, not merged. Positions are dense from 0, and only
        // the first token in the order starts active.
        var initiative = new ArrayList<WorkspaceDtos.MapInitiativeEntry>(tokens.size());
        for (int i = 0; i < tokens.size(); i++)
        {
            initiative.add(new WorkspaceDtos.MapInitiativeEntry(
                    tokens.get(i).id(), i, i == 0));
        }
        return copy(body, body.layers(), body.objects(), initiative);
    }

    public static WorkspaceDtos.MapBody endEncounter(WorkspaceDtos.MapBody body)
    {
        Objects.requireNonNull(body, "body");
        // Ending clears turn order only; tokens and other objects stay on the map.
        return copy(body, body.layers(), body.objects(), List.of());
    }

    private static void requireCompatibleLayer(
            WorkspaceDtos.MapObjectKind kind, WorkspaceDtos.MapLayer layer
    )
    {
        // This checks only the layer kind; the "unlocked" in the messages relies on the caller
        // having already passed the layer through requireEditableLayer. These are the same rules
        // addObject applies inline.
        if ((kind == WorkspaceDtos.MapObjectKind.FOG_RECT
                || kind == WorkspaceDtos.MapObjectKind.FOG_POLYGON)
                && layer.kind() != WorkspaceDtos.MapLayerKind.FOG)
        {
            throw new IllegalArgumentException("Fog objects require an unlocked fog layer.");
        }
        if (kind == WorkspaceDtos.MapObjectKind.TOKEN
                && layer.kind() != WorkspaceDtos.MapLayerKind.TOKENS
                && layer.kind() != WorkspaceDtos.MapLayerKind.GM)
        {
            throw new IllegalArgumentException("Tokens require an unlocked token or GM layer.");
        }
        if ((kind == WorkspaceDtos.MapObjectKind.PIN
                || kind == WorkspaceDtos.MapObjectKind.LABEL
                || kind == WorkspaceDtos.MapObjectKind.ANNOTATION)
                && layer.kind() != WorkspaceDtos.MapLayerKind.ANNOTATIONS
                && layer.kind() != WorkspaceDtos.MapLayerKind.GM)
        {
            throw new IllegalArgumentException(
                    "Annotations require an unlocked annotation or GM layer.");
        }
    }

    private static void addRectangleRemainders(
            List<WorkspaceDtos.MapObject> replacements,
            WorkspaceDtos.MapObject fog,
            int left, int top, int right, int bottom
    )
    {
        // The caller ensures overlap, so the overlap box lies inside the fog. For fog
        // (0,0,100,100) and a reveal of 40..60 on both axes, this gives a top band (0,0,100,40), a
        // bottom band (0,60,100,40), and side pieces (0,40,40,20) and (60,40,40,20), which cover
        // the 10000 area minus the 400 revealed.
        int fogRight = fog.x() + fog.width();
        int fogBottom = fog.y() + fog.height();
        int overlapLeft = Math.max(fog.x(), left);
        int overlapTop = Math.max(fog.y(), top);
        int overlapRight = Math.min(fogRight, right);
        int overlapBottom = Math.min(fogBottom, bottom);

        // The top and bottom bands span the full fog width; the side pieces only cover the
        // overlap's height, so no two pieces overlap.
        addFogRectangle(replacements, fog, fog.x(), fog.y(), fog.width(),
                overlapTop - fog.y());
        addFogRectangle(replacements, fog, fog.x(), overlapBottom, fog.width(),
                fogBottom - overlapBottom);
        addFogRectangle(replacements, fog, fog.x(), overlapTop, overlapLeft - fog.x(),
                overlapBottom - overlapTop);
        addFogRectangle(replacements, fog, overlapRight, overlapTop, fogRight - overlapRight,
                overlapBottom - overlapTop);
    }

    private static void addFogRectangle(
            List<WorkspaceDtos.MapObject> replacements,
            WorkspaceDtos.MapObject source,
            int x,
            int y,
            int width,
            int height
    )
    {
        // Empty pieces are skipped, so a reveal covering the whole rectangle removes it with no
        // replacement.
        if (width <= 0 || height <= 0)
        {
            return;
        }
        // Each piece gets a new id from UuidV7.next() while keeping the source layer and label; it
        // has no owner or points.
        replacements.add(new WorkspaceDtos.MapObject(UuidV7.next(), source.layerId(),
                WorkspaceDtos.MapObjectKind.FOG_RECT, x, y, width, height,
                source.label(), null, List.of()));
    }

    private static boolean polygonBoundsOverlap(
            List<WorkspaceDtos.MapPoint> points,
            int left,
            int top,
            int right,
            int bottom
    )
    {
        // An empty point list gives a (0,0,0,0) box; since the reveal's left is clamped to at
        // least 0, the strict test rightA > leftB then fails and the polygon is treated as not
        // overlapping.
        int minimumX = points.stream().mapToInt(WorkspaceDtos.MapPoint::x).min().orElse(0);
        int maximumX = points.stream().mapToInt(WorkspaceDtos.MapPoint::x).max().orElse(0);
        int minimumY = points.stream().mapToInt(WorkspaceDtos.MapPoint::y).min().orElse(0);
        int maximumY = points.stream().mapToInt(WorkspaceDtos.MapPoint::y).max().orElse(0);
        // Only the bounding box is compared, which is cheaper than testing the polygon against the
        // rectangle.
        return rectanglesOverlap(minimumX, minimumY, maximumX, maximumY, left, top, right, bottom);
    }

    /**
     * Split the polygon into up to four remainders lying outside the reveal rectangle. Returns
     * null when a remainder repeats a vertex or has fewer than 3 or more than 200 points, so the
     * caller keeps the original polygon instead.
     */
    private static List<WorkspaceDtos.MapObject> subtractRectangleFromPolygon(
            WorkspaceDtos.MapObject fog,
            int left,
            int top,
            int right,
            int bottom
    )
    {
        // The four pieces mirror addRectangleRemainders: the part above the top edge, the part
        // below the bottom edge, and within the middle band the parts left of left and right of
        // right. The boundaries are inclusive, so adjacent pieces share their cut edges.
        List<List<WorkspaceDtos.MapPoint>> remaining = List.of(
                clip(fog.points(), 'y', top, true),
                clip(fog.points(), 'y', bottom, false),
                clip(clip(clip(fog.points(), 'y', top, false), 'y', bottom, true),
                        'x', left, true),
                clip(clip(clip(fog.points(), 'y', top, false), 'y', bottom, true),
                        'x', right, false));
        var replacements = new ArrayList<WorkspaceDtos.MapObject>();
        for (List<WorkspaceDtos.MapPoint> polygon : remaining)
        {
            // Normalization runs before the size checks, because dropping duplicate points can
            // shrink a piece below 3 vertices.
            List<WorkspaceDtos.MapPoint> normalized = distinctPolygon(polygon);
            if (normalized == null)
            {
                return null;
            }
            if (normalized.isEmpty())
            {
                continue;
            }
            if (normalized.size() < 3 || normalized.size() > 200)
            {
                return null;
            }
            // The origin is set to the piece's minimum x and y while width and height stay 0; the
            // shape lives only in the points.
            int minimumX = normalized.stream().mapToInt(WorkspaceDtos.MapPoint::x).min().orElse(0);
            int minimumY = normalized.stream().mapToInt(WorkspaceDtos.MapPoint::y).min().orElse(0);
            replacements.add(new WorkspaceDtos.MapObject(UuidV7.next(), fog.layerId(),
                    WorkspaceDtos.MapObjectKind.FOG_POLYGON, minimumX, minimumY, 0, 0,
                    fog.label(), null, normalized));
        }
        return replacements;
    }

    private static List<WorkspaceDtos.MapPoint> clip(
            List<WorkspaceDtos.MapPoint> source,
            char axis,
            int boundary,
            boolean keepLessOrEqual
    )
    {
        // An empty input short-circuits, which also lets chained clips pass an already-emptied
        // piece through.
        if (source.isEmpty())
        {
            return List.of();
        }
        var output = new ArrayList<WorkspaceDtos.MapPoint>();
        // Starting with the last point as previous makes the first iteration handle the closing
        // edge from the last vertex back to the first.
        WorkspaceDtos.MapPoint previous = source.get(source.size() - 1);
        boolean previousInside = inside(previous, axis, boundary, keepLessOrEqual);
        for (WorkspaceDtos.MapPoint current : source)
        {
            boolean currentInside = inside(current, axis, boundary, keepLessOrEqual);
            // When an edge crosses the boundary, the crossing point is added before the current
            // point. For example, clipping y ≤ 40 from (100,100) to (100,0) emits (100,40) and
            // then (100,0).
            if (currentInside != previousInside)
            {
                output.add(intersection(previous, current, axis, boundary));
            }
            if (currentInside)
            {
                output.add(current);
            }
            previous = current;
            previousInside = currentInside;
        }
        return output;
    }

    private static boolean inside(
            WorkspaceDtos.MapPoint point, char axis, int boundary, boolean keepLessOrEqual
    )
    {
        int value = axis == 'x' ? point.x() : point.y();
        // Both tests are inclusive, so a vertex exactly on the boundary counts as inside for
        // either side.
        return keepLessOrEqual ? value <= boundary : value >= boundary;
    }

    private static WorkspaceDtos.MapPoint intersection(
            WorkspaceDtos.MapPoint start, WorkspaceDtos.MapPoint end, char axis, int boundary
    )
    {
        // The caller only asks for an intersection when one end is inside and the other is not.
        // Because inside is inclusive on one side only, the two ends differ on this axis and the
        // denominator is never zero.
        double ratio = axis == 'x'
                ? (boundary - start.x()) / (double) (end.x() - start.x())
                : (boundary - start.y()) / (double) (end.y() - start.y());
        // The crossing coordinate is interpolated and then rounded to whole pixels. For example,
        // (0,0) to (10,100) cut at y = 40 gives ratio 0.4 and the point (4,40).
        int x = axis == 'x' ? boundary
                : (int) Math.round(start.x() + ratio * (end.x() - start.x()));
        int y = axis == 'y' ? boundary
                : (int) Math.round(start.y() + ratio * (end.y() - start.y()));
        return new WorkspaceDtos.MapPoint(x, y);
    }

    private static List<WorkspaceDtos.MapPoint> distinctPolygon(
            List<WorkspaceDtos.MapPoint> points
    )
    {
        var distinct = new ArrayList<WorkspaceDtos.MapPoint>();
        for (WorkspaceDtos.MapPoint point : points)
        {
            // Runs of equal consecutive points collapse to one, so [(0,0),(0,0),(5,0),(5,5)]
            // becomes three points; only a repeat that is not adjacent reaches the contains check.
            if (distinct.isEmpty() || !distinct.get(distinct.size() - 1).equals(point))
            {
                if (distinct.contains(point))
                {
                    return null; // a repeated vertex makes the polygon touch itself
                }
                distinct.add(point);
            }
        }
        if (distinct.size() > 1
                && distinct.get(0).equals(distinct.get(distinct.size() - 1)))
        {
            distinct.remove(distinct.size() - 1);
        }
        // The result is an immutable copy, and an empty input gives an empty list, which the
        // caller skips.
        return List.copyOf(distinct);
    }

    private static boolean isFogAt(
            WorkspaceDtos.MapBody body, WorkspaceDtos.MapObject candidate, int x, int y
    )
    {
        // Objects that are not fog never count as fog. For fog on a locked layer,
        // requireEditableLayer throws rather than answering.
        if (candidate.kind() != WorkspaceDtos.MapObjectKind.FOG_RECT
                && candidate.kind() != WorkspaceDtos.MapObjectKind.FOG_POLYGON)
        {
            return false;
        }
        requireEditableLayer(body, candidate.layerId());
        if (candidate.kind() == WorkspaceDtos.MapObjectKind.FOG_RECT)
        {
            // The rectangle test is inclusive on all four edges, unlike rectanglesOverlap.
            return x >= candidate.x() && x <= candidate.x() + candidate.width()
                    && y >= candidate.y() && y <= candidate.y() + candidate.height();
        }
        List<WorkspaceDtos.MapPoint> points = candidate.points();
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++)
        {
            var first = points.get(i);
            var second = points.get(j);
            // This is even-odd ray casting to the right. The first clause only passes edges that
            // straddle the horizontal line, so second.y() - first.y() is never zero. For the
            // square (0,0)-(100,100) and the point (50,50), only the edge at x = 100 lies to the
            // right, giving one toggle, so the point is inside.
            if (first.y() > y != second.y() > y && x < (double) (second.x() - first.x())
                    * (y - first.y()) / (second.y() - first.y()) + first.x())
            {
                inside = !inside;
            }
        }
        return inside;
    }

    private static WorkspaceDtos.MapLayer requireEditableLayer(
            WorkspaceDtos.MapBody body, UUID layerId
    )
    {
        // The first layer with a matching id is used. An unknown id throws
        // IllegalArgumentException and a locked layer throws IllegalStateException, so the two
        // failures surface as different exception types.
        WorkspaceDtos.MapLayer layer = body.layers().stream()
                .filter(candidate -> candidate.id().equals(layerId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Map layer was not found."));
        if (layer.locked())
        {
            throw new IllegalStateException("The map layer is locked.");
        }
        return layer;
    }

    private static WorkspaceDtos.MapBody copy(
            WorkspaceDtos.MapBody body,
            List<WorkspaceDtos.MapLayer> layers,
            List<WorkspaceDtos.MapObject> objects,
            List<WorkspaceDtos.MapInitiativeEntry> initiative
    )
    {
        // Only the three lists vary; upload id, dimensions, grid and system data always come from
        // the input body.
        return new WorkspaceDtos.MapBody(body.uploadId(), body.width(), body.height(),
                body.grid(), layers, objects, initiative, body.systemData());
    }

    private static int clamp(int value, int minimum, int maximum)
    {
        // Math.min is applied last, so if minimum exceeded maximum the result would be maximum;
        // callers keep maximum at or above minimum.
        return Math.min(Math.max(value, minimum), maximum);
    }

    private static double clamp(double value, double minimum, double maximum)
    {
        return Math.min(Math.max(value, minimum), maximum);
    }

    private static boolean rectanglesOverlap(
            int leftA, int topA, int rightA, int bottomA,
            int leftB, int topB, int rightB, int bottomB
    )
    {
        // The comparisons are strict, so boxes that only share an edge do not overlap. A box
        // ending at x = 40 and a reveal starting at 40 fail rightA > leftB.
        return leftA < rightB && rightA > leftB && topA < bottomB && bottomA > topB;
    }
}
