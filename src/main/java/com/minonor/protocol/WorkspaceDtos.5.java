package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class WorkspaceDtos {

    public enum NotificationKind {
        @JsonProperty("invitation") INVITATION,
        @JsonProperty("mention") MENTION,
        @JsonProperty("roll_request") ROLL_REQUEST,
        @JsonProperty("session_start") SESSION_START,
        @JsonProperty("assignment") ASSIGNMENT,
        @JsonProperty("direct_message") DIRECT_MESSAGE
    }

    /**
     * Navigation hint. It carries no title, body, preview, or recipient list.
     */
    public record NotificationHint(
            String type,
            UUID eventId,
            NotificationKind kind,
            UUID navigationId
    ) {
        /**
         * The type field is fixed to one literal; the length bounds of 17 match exactly that
         * literal's length before the equality check.
         */
        public NotificationHint {
            type = WireChecks.text(type, "type", 17, 17);
            if (!"notification.hint".equals(type)) throw new IllegalArgumentException("type is invalid");
            eventId = WireChecks.uuidV7(eventId, "eventId");
            kind = Objects.requireNonNull(kind, "kind");
            navigationId = WireChecks.uuidV7(navigationId, "navigationId");
        }
    }

    public enum MotionMode {
        @JsonProperty("system") SYSTEM,
        @JsonProperty("full") FULL,
        @JsonProperty("reduced") REDUCED
    }

    public record MapPoint(int x, int y) {
        public MapPoint {
            boundedCoordinate(x, "x");
            boundedCoordinate(y, "y");
        }
    }

    public enum MapObjectKind {
        @JsonProperty("token") TOKEN,
        @JsonProperty("pin") PIN,
        @JsonProperty("label") LABEL,
        @JsonProperty("annotation") ANNOTATION,
        @JsonProperty("fog_rect") FOG_RECT,
        @JsonProperty("fog_polygon") FOG_POLYGON
    }

    public record MapObject(
            UUID id, UUID layerId, MapObjectKind kind, int x, int y, int width, int height,
            String label, UUID memberId, List<MapPoint> points
    ) {
        public MapObject {
            id = WireChecks.uuidV7(id, "id");
            layerId = WireChecks.uuidV7(layerId, "layerId");
            kind = Objects.requireNonNull(kind, "kind");
            boundedCoordinate(x, "x");
            boundedCoordinate(y, "y");
            boundedSize(width, "width");
            boundedSize(height, "height");
            label = WireChecks.text(label, "label", 0, 200);
            memberId = memberId == null ? null : WireChecks.uuidV7(memberId, "memberId");
            // Ownership applies only to tokens; any other kind carrying a member ID is rejected
            // rather than silently cleared.
            if (memberId != null && kind != MapObjectKind.TOKEN) {
                throw new IllegalArgumentException("only map tokens can have an owner");
            }
            points = WireChecks.list(points, "points", 200);
            // The set relies on record equality of MapPoint, so two points with the same x and y
            // count as one.
            int uniquePoints = new HashSet<>(points).size();
            // Duplicates are collapsed before the minimum is checked, so a polygon listing the
            // same point three times counts as one point and is rejected here, ahead of the
            // general uniqueness check.
            if ((kind == MapObjectKind.FOG_POLYGON && uniquePoints < 3)) {
                throw new IllegalArgumentException("fog polygons require at least three points");
            }
            if (kind == MapObjectKind.ANNOTATION && uniquePoints < 2) {
                throw new IllegalArgumentException("freehand annotations require at least two points");
            }
            // Runs after the kind-specific minimums, so a polygon with four points of which two
            // repeat, giving three unique of four, still passes the minimum and fails here
            // instead.
            if (uniquePoints != points.size()) {
                throw new IllegalArgumentException("map geometry points must be unique");
            }
            if (kind != MapObjectKind.FOG_POLYGON && kind != MapObjectKind.ANNOTATION && !points.isEmpty()) {
                throw new IllegalArgumentException("points are allowed only for fog polygons and annotations");
            }
            // Other kinds may have zero width or height, so pins and labels can be point-sized
            // while fog rectangles must cover area.
            if (kind == MapObjectKind.FOG_RECT && (width == 0 || height == 0)) {
                throw new IllegalArgumentException("fog rectangles require non-zero dimensions");
            }
        }
    }

    public enum MapLayerKind {
        @JsonProperty("base") BASE,
        @JsonProperty("tokens") TOKENS,
        @JsonProperty("annotations") ANNOTATIONS,
        @JsonProperty("fog") FOG,
        @JsonProperty("gm") GM
    }

    public record MapLayer(
            UUID id, String name, MapLayerKind kind, int position, boolean visibleToPlayers, boolean locked
    ) {
        public MapLayer {
            id = WireChecks.uuidV7(id, "id");
            name = WireChecks.text(name, "name", 1, 80);
            kind = Objects.requireNonNull(kind, "kind");
            if (position < 0 || position > 63) throw new IllegalArgumentException("position is invalid");
            // The GM layer must stay hidden from players; a lock flag does not affect this rule.
            if (kind == MapLayerKind.GM && visibleToPlayers) {
                throw new IllegalArgumentException("GM layers cannot be visible to players");
            }
        }
    }

    public record MapInitiativeEntry(UUID tokenId, int position, boolean active) {
        public MapInitiativeEntry {
            tokenId = WireChecks.uuidV7(tokenId, "tokenId");
            if (position < 0 || position > 999) throw new IllegalArgumentException("initiative position is invalid");
        }
    }

    public enum GridKind {
        @JsonProperty("none") NONE,
        @JsonProperty("square") SQUARE,
        @JsonProperty("hex_flat") HEX_FLAT,
        @JsonProperty("hex_pointy") HEX_POINTY
    }

    public record MapGrid(GridKind kind, int sizePx, String unitLabel, int unitsPerCell) {
        public MapGrid {
            kind = Objects.requireNonNull(kind, "kind");
            if (sizePx < 8 || sizePx > 512) throw new IllegalArgumentException("sizePx is invalid");
            unitLabel = WireChecks.text(unitLabel, "unitLabel", 1, 32);
            if (unitsPerCell < 1 || unitsPerCell > 1_000_000) {
                throw new IllegalArgumentException("unitsPerCell is invalid");
            }
        }
    }

    /** Map contents; the upload ID is optional. */
    public record MapBody(
            UUID uploadId, int width, int height, MapGrid grid, List<MapLayer> layers, List<MapObject> objects,
            List<MapInitiativeEntry> initiative, Map<String, Object> systemData
    ) {
        public MapBody {
            // A missing upload ID is kept as null; a present one must pass the version check.
            uploadId = uploadId == null ? null : WireChecks.uuidV7(uploadId, "uploadId");
            if (width < 1 || width > 100_000 || height < 1 || height > 100_000) {
                throw new IllegalArgumentException("map dimensions are invalid");
            }
            grid = Objects.requireNonNull(grid, "grid");
            layers = WireChecks.list(layers, "layers", 64);
            if (layers.isEmpty()) throw new IllegalArgumentException("map requires a layer");
            objects = WireChecks.list(objects, "objects", 2_000);
            initiative = WireChecks.list(initiative, "initiative", 1_000);
            // The copy keeps insertion order and is wrapped read-only, so later changes to the
            // caller's map do not reach this record.
            systemData = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(systemData, "systemData")));

            Set<UUID> layerIds = new HashSet<>();
            Set<Integer> layerPositions = new HashSet<>();
            for (MapLayer layer : layers) {
                // Layer IDs and positions are unique independently, so two layers may never share
                // a stacking slot even with different IDs.
                if (!layerIds.add(layer.id()) || !layerPositions.add(layer.position())) {
                    throw new IllegalArgumentException("map layers must have unique IDs and positions");
                }
            }
            Set<UUID> objectIds = new HashSet<>();
            Set<UUID> tokenIds = new HashSet<>();
            Map<UUID, MapLayerKind> layersById = new HashMap<>();
            layers.forEach(layer -> layersById.put(layer.id(), layer.kind()));
            for (MapObject object : objects) {
                if (!objectIds.add(object.id()) || !layerIds.contains(object.layerId())) {
                    throw new IllegalArgumentException("map objects must be unique and reference a layer");
                }
                // The lookup cannot return null here because the layer ID was already confirmed to
                // exist in the check above.
                if ((object.kind() == MapObjectKind.FOG_RECT || object.kind() == MapObjectKind.FOG_POLYGON)
                        && layersById.get(object.layerId()) != MapLayerKind.FOG) {
                    throw new IllegalArgumentException("fog objects must be placed on a fog layer");
                }
                if (object.kind() == MapObjectKind.TOKEN
                        && layersById.get(object.layerId()) != MapLayerKind.TOKENS
                        && layersById.get(object.layerId()) != MapLayerKind.GM) {
                    throw new IllegalArgumentException("tokens must be placed on a token or GM layer");
                }
                if ((object.kind() == MapObjectKind.PIN || object.kind() == MapObjectKind.LABEL
                        || object.kind() == MapObjectKind.ANNOTATION)
                        && layersById.get(object.layerId()) != MapLayerKind.ANNOTATIONS
                        && layersById.get(object.layerId()) != MapLayerKind.GM) {
                    throw new IllegalArgumentException("annotations must be placed on an annotation or GM layer");
                }
                if (object.kind() == MapObjectKind.TOKEN) tokenIds.add(object.id());
                // Widths are widened to long before adding so a large x plus a large width cannot
                // wrap past int range and slip under the map bounds. An object at x 90,000 with
                // width 20,000 on a 100,000-wide map ends at 110,000 and is rejected.
                if (object.x() < 0 || object.y() < 0 || object.x() > width || object.y() > height
                        || object.x() + (long) object.width() > width
                        || object.y() + (long) object.height() > height
                        || object.points().stream().anyMatch(point ->
                        point.x() < 0 || point.x() > width || point.y() < 0 || point.y() > height)) {
                    throw new IllegalArgumentException("map object geometry must stay within bounds");
                }
            }
            Set<UUID> initiativeTokens = new HashSet<>();
            int active = 0;
            for (MapInitiativeEntry entry : initiative) {
                // An initiative entry must name a token object from this same map, and each token
                // may appear at most once; non-token objects never enter tokenIds.
                if (!initiativeTokens.add(entry.tokenId()) || !tokenIds.contains(entry.tokenId())) {
                    throw new IllegalArgumentException("initiative must reference unique map tokens");
                }
                if (entry.active()) active++;
            }
            // Zero active entries is allowed, meaning no turn is in progress; only more than one
            // is rejected.
            if (active > 1) throw new IllegalArgumentException("only one initiative entry can be active");
        }
    }

    public record InventoryTransactionList(List<InventoryTransaction> items, String nextCursor) {
        public InventoryTransactionList {
            items = WireChecks.list(items, "items", 100);
            // The cursor is only validated, not reassigned; null means there is no further page,
            // and an empty string is rejected.
            if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
        }
    }

}
