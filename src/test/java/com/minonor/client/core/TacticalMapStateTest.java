/*
 * Checks TacticalMapState's transforms of a MapBody: measurement, fog reveal, initiative, object
 * placement and layer order. Each call returns a body that the tests pass into the next call, and
 * one check shows the input body's objects are left unchanged. The map helper builds a 1000x800
 * map with a square grid of 50 and three layers at positions 0 to 2. All three layer ids are
 * shared by every test.
 */
package com.minonor.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.minonor.protocol.WorkspaceDtos.GridKind;
import com.minonor.protocol.WorkspaceDtos.MapBody;
import com.minonor.protocol.WorkspaceDtos.MapGrid;
import com.minonor.protocol.WorkspaceDtos.MapLayer;
import com.minonor.protocol.WorkspaceDtos.MapLayerKind;
import com.minonor.protocol.WorkspaceDtos.MapObject;
import com.minonor.protocol.WorkspaceDtos.MapObjectKind;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.Test;

public class TacticalMapStateTest {
    /**
     * Fixed for the class, so the helpers' objects and the assertions can refer to these layers.
     */
    private static final UUID TOKENS = UuidV7.next();
    private static final UUID FOG = UuidV7.next();
    private static final UUID NOTES = UuidV7.next();

    @Test
    public void measureUsesGridSizeAndUnits() {
        // The distance from (0,0) to (3,4) is 5: 5 / 50 gives 0.1 cells, and at 5 units per cell
        // that is 0.5 ft.
        var measurement = TacticalMapState.measure(map(List.of()), 0, 0, 3, 4);
        assertEquals(0.1, measurement.cells(), 1e-9);
        assertEquals(0.5, measurement.units(), 1e-9);
        assertEquals("0.5 ft", measurement.label());
    }

    @Test
    public void revealCutsOverlappingFogIntoRemaindersAndLeavesTouchingFog() {
        var covered = fog(0, 0, 100, 100);
        // This rectangle spans y 70 to 80, sharing only the bottom edge of the revealed area,
        // which spans y 30 to 70.
        var touching = fog(20, 70, 40, 10);
        var body = map(List.of(covered, touching));

        var revealed = TacticalMapState.revealArea(body, 20, 30, 40, 40);

        // The covered fog splits into full-width bands above and below the hole and left and right
        // pieces beside it; the touching fog stays as it was.
        assertEquals(Set.of("0,0 100x30", "0,70 100x30", "0,30 20x40", "60,30 40x40", "20,70 40x10"),
                revealed.objects().stream().map(o -> o.x() + "," + o.y() + " " + o.width() + "x" + o.height())
                        .collect(Collectors.toSet()));
        // The kept fog keeps its id, while the cut fog is replaced by remainder objects with new
        // ids.
        assertEquals(1, revealed.objects().stream().filter(o -> o.id().equals(touching.id())).count());
        assertEquals(0, revealed.objects().stream().filter(o -> o.id().equals(covered.id())).count());
        // The input body is left unchanged.
        assertEquals(List.of(covered, touching), body.objects());

        // After updateLayer sets both flags on the fog layer, a reveal throws
        // IllegalStateException.
        var locked = TacticalMapState.updateLayer(body, FOG, "Fog", true, true);
        assertThrows(IllegalStateException.class, () -> TacticalMapState.revealArea(locked, 20, 30, 40, 40));
        // An area starting at x 1000 lies beyond the 1000-wide map, so it is refused as a bad
        // argument.
        assertThrows(IllegalArgumentException.class, () -> TacticalMapState.revealArea(body, 1000, 0, 40, 40));
    }

    @Test
    public void initiativeFollowsBoardOrderWrapsAndStaysDenseAsTokensLeave() {
        var body = map(List.of());
        UUID a = UuidV7.next();
        UUID b = UuidV7.next();
        UUID c = UuidV7.next();
        // C (y 100, x 50), B (y 100, x 300) and A (y 200) give the order C, B, A: top to bottom,
        // then left to right.
        body = addToken(body, a, "A", 100, 200);
        body = addToken(body, b, "B", 300, 100);
        body = addToken(body, c, "C", 50, 100);

        body = TacticalMapState.startEncounter(body);
        assertEquals(List.of("C0*", "B1", "A2"), order(body));
        body = TacticalMapState.advanceInitiative(body);
        assertEquals(List.of("C0", "B1*", "A2"), order(body));
        // Two retreats from B reach C and then wrap to A, the last position.
        body = TacticalMapState.retreatInitiative(TacticalMapState.retreatInitiative(body));
        assertEquals(List.of("C0", "B1", "A2*"), order(body));
        // Removing B closes the gap, so A moves to 1 and keeps the turn.
        body = TacticalMapState.removeToken(body, b);
        assertEquals(List.of("C0", "A1*"), order(body));
        // Removing the active A hands the turn to the remaining C.
        body = TacticalMapState.removeToken(body, a);
        assertEquals(List.of("C0*"), order(body));
        assertEquals(List.of(c), body.objects().stream().map(MapObject::id).toList());
    }

    @Test
    public void objectsAreClampedToTheMapAndKeptOnCompatibleLayers() {
        // x 990 with width 40 would pass the right edge at 1000, so it clamps to 960, and y -5
        // clamps to 0.
        var body = TacticalMapState.addObject(map(List.of()), UuidV7.next(), TOKENS, MapObjectKind.TOKEN,
                990, -5, 40, 40, "edge", null, null);
        MapObject token = body.objects().get(0);
        assertEquals(List.of(960, 0), List.of(token.x(), token.y()));

        // A token may not be placed on the fog layer.
        assertThrows(IllegalArgumentException.class, () -> TacticalMapState.addObject(map(List.of()),
                UuidV7.next(), FOG, MapObjectKind.TOKEN, 0, 0, 40, 40, "lost", null, null));
    }

    @Test
    public void layersReorderDenselyAndCannotBeRemovedWhileInUse() {
        var body = map(List.of());

        // Moving Notes up by one swaps it with Fog.
        var moved = TacticalMapState.moveLayer(body, NOTES, -1);
        assertEquals(Map.of(TOKENS, 0, NOTES, 1, FOG, 2), positions(moved));
        // The top layer cannot move further up, and the very same body is returned.
        assertSame(body, TacticalMapState.moveLayer(body, TOKENS, -1));

        var fogInUse = map(List.of(fog(0, 0, 10, 10)));
        // A layer that still holds objects cannot be removed.
        assertThrows(IllegalStateException.class, () -> TacticalMapState.removeLayer(fogInUse, FOG));
        var withoutTokens = TacticalMapState.removeLayer(body, TOKENS);
        assertEquals(Map.of(FOG, 0, NOTES, 1), positions(withoutTokens));
        var onlyFog = TacticalMapState.removeLayer(withoutTokens, NOTES);
        // The fog layer is empty here, yet removing the last remaining layer is refused.
        assertThrows(IllegalStateException.class, () -> TacticalMapState.removeLayer(onlyFog, FOG));
    }

    private static MapBody map(List<MapObject> objects) {
        return new MapBody(null, 1000, 800, new MapGrid(GridKind.SQUARE, 50, "ft", 5),
                List.of(new MapLayer(TOKENS, "Tokens", MapLayerKind.TOKENS, 0, true, false),
                        new MapLayer(FOG, "Fog", MapLayerKind.FOG, 1, true, false),
                        new MapLayer(NOTES, "Notes", MapLayerKind.ANNOTATIONS, 2, true, false)),
                objects, List.of(), Map.of());
    }

    private static MapObject fog(int x, int y, int width, int height) {
        return new MapObject(UuidV7.next(), FOG, MapObjectKind.FOG_RECT, x, y, width, height, "", null, List.of());
    }

    private static MapBody addToken(MapBody body, UUID id, String label, int x, int y) {
        return TacticalMapState.addObject(body, id, TOKENS, MapObjectKind.TOKEN, x, y, 50, 50, label, null, null);
    }

    /** Initiative as label + position, with '*' marking the active turn. */
    private static List<String> order(MapBody body) {
        Map<UUID, String> labels = body.objects().stream().collect(Collectors.toMap(MapObject::id, MapObject::label));
        // Sorted by position, so the list order of initiative entries does not matter.
        return body.initiative().stream().sorted(Comparator.comparingInt(e -> e.position()))
                .map(e -> labels.get(e.tokenId()) + e.position() + (e.active() ? "*" : "")).toList();
    }

    private static Map<UUID, Integer> positions(MapBody body) {
        return body.layers().stream().collect(Collectors.toMap(MapLayer::id, MapLayer::position));
    }
}
