/*
 * Renders a tactical map body (background bitmap, grid, objects in layer-position order and any
 * stroke in progress) and turns touches and public calls into edits of that body. Each edit
 * replaces body with the value returned by a TacticalMapState helper and then calls changed().
 * changed() rebuilds the cached draw lists, redraws, passes the new body and a status string to
 * the listener and announces the status. View coordinates become map pixels by dividing by
 * scale(), which is fit scale times viewport zoom, adding the viewport pan and clamping to the map
 * bounds. Most drawing, touch and edit methods do nothing until setMap supplies a body, and edits
 * also need canEdit to be true.
 */
package com.minonor.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.minonor.app.R;
import com.minonor.client.core.TacticalMapState;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.WorkspaceDtos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Accessible tactical map canvas with touch tools for viewing and editing map objects. */
public final class TacticalMapView extends View {
    /**
     * ANNOTATION and FOG_POLYGON collect points while the finger drags. PAN moves the viewport.
     * The other tools act when the finger lifts, using the lift point or the rectangle between
     * touch-down and lift.
     */
    public enum Tool { PAN, MEASURE, MOVE, TOKEN, ASSIGN_OWNER, REMOVE_TOKEN, PIN, ANNOTATION, FOG, FOG_POLYGON, REVEAL }
    /**
     * Called after every change with the replacement body. The status may be a success message or
     * an error message from a failed edit.
     */
    public interface Listener { void onChanged(WorkspaceDtos.MapBody body, String status); }
    /**
     * paint and path are shared by every draw helper, so each helper sets its own style, colour
     * and width before drawing. The view never mutates body; it only swaps in new values.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path(); private WorkspaceDtos.MapBody body;
    private Bitmap backgroundBitmap;
    /**
     * Reused each frame as the destination rectangle for the background bitmap, sized to the
     * scaled map.
     */
    private final RectF imageTarget = new RectF();
    /**
     * Both caches are rebuilt by refreshDrawState after every change. Objects are kept in
     * ascending layer position, so later layers paint over earlier ones.
     */
    private Map<UUID, WorkspaceDtos.MapLayer> drawLayers = Map.of();
    private List<WorkspaceDtos.MapObject> drawObjects = List.of();
    /**
     * Pan is stored in map pixels and zoom is a multiplier on the fit scale, as scale() and onDraw
     * use them.
     */
    private TacticalMapState.Viewport viewport = TacticalMapState.Viewport.initial();
    /**
     * startX and startY hold the touch-down point in map pixels. lastViewX and lastViewY hold the
     * previous pointer position in view pixels for panning. movingObject is the token hit at
     * touch-down when the MOVE tool is active.
     */
    private UUID selectedLayerId; private Tool tool = Tool.MEASURE; private float startX, startY, lastViewX, lastViewY; private UUID movingObject; private String objectLabel = "Token";
    /**
     * activeTokenId is derived in refreshDrawState from the first initiative entry marked active,
     * and drawing uses it to highlight that token.
     */
    private UUID tokenOwnerMemberId; private UUID activeTokenId; private boolean editable; private Listener listener;
    /**
     * Map-pixel points of the current ANNOTATION or FOG_POLYGON drag. They are cleared when the
     * tool changes and after every lift.
     */
    private final List<WorkspaceDtos.MapPoint> strokePoints = new ArrayList<>(); private final ScaleGestureDetector scaleDetector;

    public TacticalMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pinch zoom converts the gesture focus to map coordinates, then asks zoomAt for the
        // current zoom times the gesture's scale factor around that point. It declines until a
        // body exists and the view has a size.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                if (body == null || getWidth() == 0 || getHeight() == 0) return false;
                double focusMapX = mapX(detector.getFocusX()); double focusMapY = mapY(detector.getFocusY());
                viewport = TacticalMapState.zoomAt(body, viewport, getWidth(), getHeight(), viewport.zoom() * detector.getScaleFactor(), focusMapX, focusMapY);
                invalidate(); return true;
            }
        });
        // refreshDrawState later replaces this description with a summary of tokens, pins and the
        // active initiative entry.
        setFocusable(true); setContentDescription(context.getString(R.string.tactical_map_canvas_description));
    }
    /**
     * value must be non-null because its layers are read at once. The viewport resets and the
     * lowest-position layer is selected, or null if there are none. The listener is not notified
     * here; only edits notify it.
     */
    public void setMap(WorkspaceDtos.MapBody value, boolean canEdit, Listener listener) {
        this.body = value; this.editable = canEdit; this.listener = listener; viewport = TacticalMapState.Viewport.initial();
        selectedLayerId = value.layers().stream().min(Comparator.comparingInt(WorkspaceDtos.MapLayer::position)).map(WorkspaceDtos.MapLayer::id).orElse(null);
        refreshDrawState(); invalidate();
    }
    public void setBackgroundBitmap(Bitmap value) { this.backgroundBitmap = value; invalidate(); }
    public double zoom() { return viewport.zoom(); }
    /**
     * Zooms about the centre of the view. For example, factor 1.25 at zoom 1.0 requests 1.25, and
     * the announcement rounds whatever zoom zoomAt returns times 100, giving "125 percent" if it
     * is accepted as is.
     */
    public void zoomBy(double factor) {
        if (body == null || getWidth() == 0 || getHeight() == 0) return;
        viewport = TacticalMapState.zoomAt(body, viewport, getWidth(), getHeight(), viewport.zoom() * factor, mapX(getWidth() / 2f), mapY(getHeight() / 2f)); invalidate(); announceForAccessibility("Map zoom " + Math.round(viewport.zoom() * 100) + " percent");
    }
    public void resetViewport() { viewport = TacticalMapState.Viewport.initial(); invalidate(); announceForAccessibility("Map view reset"); }
    public WorkspaceDtos.MapBody map() { return body; }
    /**
     * Returns an unmodifiable copy sorted by position, so callers see the same order as the
     * drawing.
     */
    public List<WorkspaceDtos.MapLayer> layers() {
        if (body == null) return List.of();
        List<WorkspaceDtos.MapLayer> ordered = new ArrayList<>(body.layers());
        ordered.sort(Comparator.comparingInt(WorkspaceDtos.MapLayer::position));
        return List.copyOf(ordered);
    }
    public List<WorkspaceDtos.MapObject> objects() { return body == null ? List.of() : body.objects(); }
    public UUID selectedLayerId() { return selectedLayerId; }
    /**
     * Ids that match no layer are ignored. Selection changes neither trigger a redraw nor notify
     * the listener.
     */
    public void selectLayer(UUID layerId) { if (body == null || body.layers().stream().noneMatch(layer -> layer.id().equals(layerId))) return; selectedLayerId = layerId; }
    public void addLayer(String name, WorkspaceDtos.MapLayerKind kind, boolean visibleToPlayers) {
        // The new layer becomes selected only when addLayer succeeds, because the assignment
        // follows it inside the try.
        if (!editable || body == null) return; UUID id = UuidV7.next();
        try { body = TacticalMapState.addLayer(body,id,name,kind,visibleToPlayers); selectedLayerId=id; changed("Layer added. Save to synchronize it."); }
        catch (IllegalArgumentException | IllegalStateException error) { changed(error.getMessage()); }
    }
    public void updateSelectedLayer(String name, boolean visible, boolean locked) {
        if (!editable || body == null || selectedLayerId == null) return;
        try { body = TacticalMapState.updateLayer(body,selectedLayerId,name,visible,locked); changed("Layer updated. Save to synchronize it."); }
        catch (IllegalArgumentException | IllegalStateException error) { changed(error.getMessage()); }
    }
    public void moveSelectedLayer(int direction) {
        if (!editable || body == null || selectedLayerId == null) return;
        try { body = TacticalMapState.moveLayer(body,selectedLayerId,direction); changed("Layer order updated. Save to synchronize it."); }
        catch (IllegalArgumentException | IllegalStateException error) { changed(error.getMessage()); }
    }
    public void removeSelectedLayer() {
        if (!editable || body == null || selectedLayerId == null) return;
        try { body = TacticalMapState.removeLayer(body,selectedLayerId);
            // After removal the lowest-position remaining layer is selected, or null if none are
            // left.
            selectedLayerId = body.layers().stream().min(Comparator.comparingInt(WorkspaceDtos.MapLayer::position)).map(WorkspaceDtos.MapLayer::id).orElse(null);
            changed("Empty layer removed. Save to synchronize it."); }
        catch (IllegalArgumentException | IllegalStateException error) { changed(error.getMessage()); }
    }
    public WorkspaceDtos.MapLayer selectedLayer() {
        return body == null || selectedLayerId == null ? null
                : body.layers().stream().filter(layer -> layer.id().equals(selectedLayerId)).findFirst().orElse(null);
    }
    /**
     * Switching tools discards any half-drawn stroke so its preview does not carry over.
     */
    public void setTool(Tool value) { tool = value; strokePoints.clear(); invalidate(); }
    /**
     * Null or blank input becomes "Token" and the result is cut to 200 characters. For example, "
     * Orc  " is stored as "Orc".
     */
    public void setObjectLabel(String value) { objectLabel = value == null ? "" : value.strip(); if (objectLabel.isEmpty()) objectLabel = "Token"; objectLabel = objectLabel.substring(0, Math.min(200, objectLabel.length())); }
    public void setTokenOwnerMemberId(UUID value) { tokenOwnerMemberId = value; }
    /**
     * These three initiative methods have no try block, so an exception from TacticalMapState
     * reaches the caller instead of being reported as a status.
     */
    public void advanceInitiative() { if (editable && body != null) { body = TacticalMapState.advanceInitiative(body); changed(getContext().getString(R.string.map_initiative_advanced)); } }
    public void retreatInitiative() { if (editable && body != null) { body = TacticalMapState.retreatInitiative(body); changed(getContext().getString(R.string.map_initiative_retreated)); } }
    public void moveActiveInitiative(int direction) { if (editable && body != null) { body = TacticalMapState.moveActiveInitiative(body, direction); changed(getContext().getString(R.string.map_initiative_reordered)); } }

    public void updateObject(UUID objectId, UUID layerId, int x, int y, int width, int height, String label, UUID owner) {
        if (!editable || body == null) return;
        try {
            body = TacticalMapState.updateObject(body, objectId, layerId, x, y, width, height, label, owner);
            changed(getContext().getString(R.string.map_object_updated));
        } catch (IllegalArgumentException | IllegalStateException error) {
            changed(error.getMessage());
        }
    }

    public void removeObject(UUID objectId) {
        if (!editable || body == null) return;
        try {
            body = TacticalMapState.removeObject(body, objectId);
            changed(getContext().getString(R.string.map_object_removed));
        } catch (IllegalArgumentException | IllegalStateException error) {
            changed(error.getMessage());
        }
    }

    public void toggleInitiative(UUID tokenId) {
        if (!editable || body == null) return;
        try {
            // Toggles membership: a token already in the initiative list is removed, and any other
            // token is added.
            boolean present = body.initiative().stream().anyMatch(entry -> entry.tokenId().equals(tokenId));
            body = present ? TacticalMapState.removeTokenFromInitiative(body, tokenId)
                    : TacticalMapState.addTokenToInitiative(body, tokenId);
            changed(getContext().getString(R.string.map_initiative_updated));
        } catch (IllegalArgumentException | IllegalStateException error) {
            changed(error.getMessage());
        }
    }

    public void setActiveInitiative(UUID tokenId) {
        if (!editable || body == null) return;
        try { body = TacticalMapState.setActiveInitiative(body, tokenId); changed(getContext().getString(R.string.map_initiative_active_updated)); }
        catch (IllegalArgumentException | IllegalStateException error) { changed(error.getMessage()); }
    }

    public void startEncounter() {
        if (!editable || body == null) return;
        try { body = TacticalMapState.startEncounter(body); changed(getContext().getString(R.string.map_encounter_started)); }
        catch (IllegalArgumentException | IllegalStateException error) { changed(error.getMessage()); }
    }

    public void endEncounter() {
        if (!editable || body == null) return;
        // Unlike the other encounter calls, endEncounter catches no exception here.
        body = TacticalMapState.endEncounter(body); changed(getContext().getString(R.string.map_encounter_ended));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); if (body == null) return;
        paint.setStyle(Paint.Style.FILL); paint.setColor(ContextCompat.getColor(getContext(), R.color.minonor_surface_muted));
        // The muted fill covers the whole view, including any area outside the scaled map.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint); float scale = scale();
        // Everything drawn after this point uses scaled map coordinates without pan. For example,
        // pan 100 at scale 2 shifts the drawing by -200 view pixels.
        canvas.save(); canvas.translate((float) (-viewport.panX() * scale), (float) (-viewport.panY() * scale));
        // A recycled bitmap cannot be drawn, so the map then shows without a background.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) { imageTarget.set(0, 0, body.width() * scale, body.height() * scale); canvas.drawBitmap(backgroundBitmap, null, imageTarget, paint); }
        drawGrid(canvas, scale);
        // drawLayers.get supplies each object's layer, which ANNOTATION and LABEL use to pick a
        // colour for GM layers.
        for (WorkspaceDtos.MapObject object:drawObjects) drawObject(canvas, object, drawLayers.get(object.layerId()), scale);
        drawStrokePreview(canvas, scale);
        canvas.restore();
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, and while a pinch is in progress no tool acts
        // on the touch.
        if (body == null) return false; scaleDetector.onTouchEvent(event); if (scaleDetector.isInProgress()) return true;
        // Touch-down records both view and map positions, picks the token under the finger for
        // MOVE and starts a new stroke for stroke tools.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { lastViewX = event.getX(); lastViewY = event.getY(); startX = mapX(event.getX()); startY = mapY(event.getY());
            movingObject = tool == Tool.MOVE ? tokenAt(startX, startY) : null; if (isStrokeTool()) { strokePoints.clear(); addStrokePoint(startX, startY, false); invalidate(); } return true; }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && tool == Tool.PAN) {
            float x = event.getX(), y = event.getY(); float scale = scale();
            // A finger delta in view pixels divided by scale gives map pixels. Moving the finger
            // right by 50 at scale 2 passes a pan delta of -25, so the map follows the finger.
            viewport = TacticalMapState.panBy(body, viewport, getWidth(), getHeight(), (lastViewX - x) / scale, (lastViewY - y) / scale);
            lastViewX = x; lastViewY = y; invalidate(); return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && isStrokeTool()) { addStrokePoint(mapX(event.getX()), mapY(event.getY()), false); invalidate(); return true; }
        // Any other action before the lift, such as cancel or a MOVE with a non-drag tool, is
        // consumed without effect.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
        // Start and end points are rounded to whole map pixels. The start point comes from
        // touch-down, not from the last move.
        performClick(); if (tool == Tool.PAN) return true; int startPixelX = Math.round(startX), startPixelY = Math.round(startY), x = Math.round(mapX(event.getX())), y = Math.round(mapY(event.getY()));
        try {
            // On a read-only map a stroke tool skips this branch and falls through to the measure
            // branch, as does every other non-PAN tool.
            if (isStrokeTool() && editable) { addStrokePoint(x, y, true); finishStroke(); changed(getContext().getString(tool == Tool.ANNOTATION ? R.string.map_annotation_added : R.string.map_polygon_fog_added)); }
            else if (tool == Tool.MEASURE || (!editable&&tool!=Tool.PAN)) changed(getContext().getString(R.string.map_measurement, TacticalMapState.measure(body,startPixelX,startPixelY,x,y).label()));
        else { switch(tool){ case MOVE -> { if (movingObject == null) throw new IllegalArgumentException(getContext().getString(R.string.map_choose_token));
                body=TacticalMapState.moveObject(body,movingObject,x,y); changed(getContext().getString(R.string.map_token_moved)); }
            // A new token is sized to one grid cell and joins the initiative list.
            case TOKEN -> addToken(x,y);
            case ASSIGN_OWNER -> { UUID token=tokenAt(x,y); if (token == null) throw new IllegalArgumentException(getContext().getString(R.string.map_choose_token));
                body=TacticalMapState.assignTokenOwner(body,token,tokenOwnerMemberId); }
            case REMOVE_TOKEN -> { UUID token=tokenAt(x,y); if (token == null) throw new IllegalArgumentException(getContext().getString(R.string.map_choose_token)); body=TacticalMapState.removeToken(body,token); }
            // Pins have no size and are placed on the layer chosen by targetLayer for annotations.
            case PIN -> body = TacticalMapState.addObject(body,UuidV7.next(),targetLayer(WorkspaceDtos.MapLayerKind.ANNOTATIONS).id(),WorkspaceDtos.MapObjectKind.PIN,x,y,0,0,objectLabel,null,List.of());
            case ANNOTATION -> {}
            // The drag rectangle is normalised and each side is at least 8 pixels. For example,
            // down at (10,10) and up at (12,40) gives x=10, y=10, width 8, height 30.
            case FOG -> body=TacticalMapState.addObject(body,UuidV7.next(),targetLayer(WorkspaceDtos.MapLayerKind.FOG).id(),WorkspaceDtos.MapObjectKind.FOG_RECT,Math.min(startPixelX,x),Math.min(startPixelY,y),Math.max(8,Math.abs(x-startPixelX)),Math.max(8,Math.abs(y-startPixelY)),"",null,List.of());
            case FOG_POLYGON -> {}
            // A drag under 8 pixels in both directions counts as a tap and reveals at the lift
            // point; otherwise the area is revealed. For example, a 5 by 20 drag reveals a region
            // 8 wide and 20 high.
            case REVEAL -> { int width=Math.abs(x-startPixelX), height=Math.abs(y-startPixelY); body=width<8&&height<8?TacticalMapState.revealAt(body,x,y)
                    : TacticalMapState.revealArea(body,Math.min(startPixelX,x),Math.min(startPixelY,y),Math.max(8,width),Math.max(8,height)); }
            // PAN returns before the switch and MEASURE is handled above, so these empty cases
            // only complete the switch.
            case PAN -> {} case MEASURE -> {} }
            // MOVE already reported its own status inside the switch. The other tools share this
            // message, with ANNOTATION and FOG_POLYGON never reaching this line because they are
            // handled in the stroke branch, or measure on a read-only map.
            if (tool != Tool.MOVE) changed(getContext().getString(tool == Tool.ASSIGN_OWNER?R.string.map_token_owner_updated:tool==Tool.REMOVE_TOKEN?R.string.map_token_removed:tool==Tool.REVEAL?R.string.map_fog_revealed:R.string.map_object_added)); }
        } catch (IllegalArgumentException | IllegalStateException error) { changed(error.getMessage() == null ? getContext().getString(R.string.map_edit_failed) : error.getMessage()); }
        finally { if (isStrokeTool()) { strokePoints.clear(); invalidate(); } } return true;
    }

    /**
     * Stroke tools build their shape from the points of the whole drag instead of from the two end
     * points.
     */
    private boolean isStrokeTool() { return tool == Tool.ANNOTATION || tool == Tool.FOG_POLYGON; }
    // Points closer than 4 map pixels are skipped unless forced; a full stroke keeps 200 points and a forced point replaces the last one.
    private void addStrokePoint(float localX, float localY, boolean force) {
        // Incoming coordinates are already map pixels and are rounded here.
        WorkspaceDtos.MapPoint pixel = new WorkspaceDtos.MapPoint(Math.round(localX), Math.round(localY));
        if (strokePoints.isEmpty()) { strokePoints.add(pixel); return; }
        WorkspaceDtos.MapPoint last = strokePoints.get(strokePoints.size()-1);
        // The deltas are widened to long so that squaring them cannot overflow int.
        long dx=(long)pixel.x()-last.x(), dy=(long)pixel.y()-last.y();
        // 16 is the square of the 4-pixel spacing. A point equal to any earlier point is rejected
        // even when forced, and a full list takes only forced points.
        if ((force || dx*dx+dy*dy>=16L) && !pixel.equals(last) && !strokePoints.contains(pixel)) { if (strokePoints.size()<200) strokePoints.add(pixel); else if (force) strokePoints.set(199,pixel); }
    }
    private void finishStroke() {
        // An annotation needs at least 2 points and a fog polygon at least 3. Otherwise the
        // stroke-too-short error becomes the status and nothing is added.
        int required = tool==Tool.ANNOTATION?2:3; if (strokePoints.size()<required) throw new IllegalArgumentException(getContext().getString(R.string.map_stroke_too_short));
        WorkspaceDtos.MapPoint first=strokePoints.get(0);
        // The object is anchored at the first stroke point with zero size, and the stroke is
        // passed as an unmodifiable copy because strokePoints is cleared after every lift.
        body = tool==Tool.ANNOTATION ? TacticalMapState.addObject(body,UuidV7.next(),targetLayer(WorkspaceDtos.MapLayerKind.ANNOTATIONS).id(),WorkspaceDtos.MapObjectKind.ANNOTATION,first.x(),first.y(),0,0,objectLabel,null,List.copyOf(strokePoints))
                : TacticalMapState.addObject(body,UuidV7.next(),targetLayer(WorkspaceDtos.MapLayerKind.FOG).id(),WorkspaceDtos.MapObjectKind.FOG_POLYGON,first.x(),first.y(),0,0,"",null,List.copyOf(strokePoints));
    }
    /**
     * The super call raises the view's click event, and onTouchEvent calls this on every lift.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
    /**
     * The two replacements of body are separate. If adding to the initiative throws, body already
     * holds the new token and the error is reported as the status.
     */
    private void addToken(int x, int y) { UUID token = UuidV7.next(); body = TacticalMapState.addObject(body,token,targetLayer(WorkspaceDtos.MapLayerKind.TOKENS).id(),WorkspaceDtos.MapObjectKind.TOKEN,x,y,body.grid().sizePx(),body.grid().sizePx(),objectLabel,tokenOwnerMemberId,List.of());
        body = TacticalMapState.addTokenToInitiative(body, token); }
    /**
     * The draw caches are refreshed before the redraw and before the listener sees the new body,
     * so both match it.
     */
    private void changed(String status) { refreshDrawState(); invalidate(); if (listener!=null) listener.onChanged(body,status); announceForAccessibility(status); }
    private WorkspaceDtos.MapLayer targetLayer(WorkspaceDtos.MapLayerKind requestedKind) {
        WorkspaceDtos.MapLayer selected = selectedLayer();
        // The selected layer is used when its kind matches, or when it is a GM layer and
        // annotations or tokens are requested, and only if it is not locked. Otherwise
        // firstEditableLayer chooses the layer.
        boolean compatible = selected != null && (selected.kind() == requestedKind || (requestedKind == WorkspaceDtos.MapLayerKind.ANNOTATIONS || requestedKind == WorkspaceDtos.MapLayerKind.TOKENS) && selected.kind() == WorkspaceDtos.MapLayerKind.GM);
        return compatible && !selected.locked() ? selected : TacticalMapState.firstEditableLayer(body, requestedKind);
    }
    private void refreshDrawState() {
        if (body == null) { drawLayers = Map.of(); drawObjects = List.of(); activeTokenId = null; return; }
        Map<UUID, WorkspaceDtos.MapLayer> layers = new HashMap<>();
        body.layers().forEach(layer -> layers.put(layer.id(), layer));
        drawLayers = Map.copyOf(layers);
        List<WorkspaceDtos.MapObject> ordered = new ArrayList<>(body.objects());
        // Every object's layerId must name a layer of body, or the lookup yields null and the sort
        // fails. List.sort is stable, so objects on the same position keep their body order.
        ordered.sort(Comparator.comparingInt(object -> drawLayers.get(object.layerId()).position()));
        drawObjects = List.copyOf(ordered);
        activeTokenId = body.initiative().stream().filter(entry -> entry.active())
                .map(entry -> entry.tokenId()).findFirst().orElse(null);
        // The description is rebuilt on each change so screen readers hear current token and pin
        // counts and the active entry's label, or "unlabeled token" when the label is empty.
        setContentDescription("Tactical map with " + body.objects().stream().filter(object -> object.kind() == WorkspaceDtos.MapObjectKind.TOKEN).count()
                + " tokens and " + body.objects().stream().filter(object -> object.kind() == WorkspaceDtos.MapObjectKind.PIN).count()
                + " pins. Active initiative: " + (activeTokenId == null ? "none" : body.objects().stream().filter(object -> object.id().equals(activeTokenId))
                .map(WorkspaceDtos.MapObject::label).findFirst().filter(label -> !label.isEmpty()).orElse("unlabeled token"))
                + ". Choose a labeled tool, then touch or drag on the map.");
    }
    private UUID tokenAt(float x, float y) {
        // Tokens are hit-tested in body order, not draw order, and the first hit wins. Each box is
        // treated as at least 32 by 32 map pixels, so a zero-size token at (100,100) is hit for x
        // and y from 100 to 132.
        return body.objects().stream().filter(o -> o.kind() == WorkspaceDtos.MapObjectKind.TOKEN)
                .filter(o -> x >= o.x() && x <= o.x()+Math.max(o.width(),32) && y >= o.y() && y <= o.y()+Math.max(o.height(),32))
                .map(WorkspaceDtos.MapObject::id).findFirst().orElse(null);
    }
    private void drawGrid(Canvas canvas, float scale) { if (body.grid().kind()==WorkspaceDtos.GridKind.NONE) return; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(ContextCompat.getColor(getContext(), R.color.minonor_outline));
        // size is one grid cell in view pixels. Square lines run across the whole scaled map, and
        // any other kind except NONE uses the hex grid.
        float size=body.grid().sizePx()*scale; if(body.grid().kind()==WorkspaceDtos.GridKind.SQUARE){ for(float x=0;x<=body.width()*scale;x+=size)canvas.drawLine(x,0,x,body.height()*scale,paint); for(float y=0;y<=body.height()*scale;y+=size)canvas.drawLine(0,y,body.width()*scale,y,paint);} else drawHexGrid(canvas,size); }
    private void drawHexGrid(Canvas canvas, float size) {
        // Hexes are flat-topped with radius half a cell. For size 40 the radius is 20, columns are
        // 60 apart, rows about 34.64 apart, and the offset column sits 30 across and half a row
        // down. The loops run one extra step past the map edge.
        float hexRadius=size/2f, stepX=1.5f*size, stepY=(float)(Math.sqrt(3)*hexRadius);
        for(float y=0;y<body.height()*scale()+stepY;y+=stepY)for(float x=0;x<body.width()*scale()+size;x+=stepX){ drawHex(canvas,x,y,hexRadius); drawHex(canvas,x+0.75f*size,y+stepY/2f,hexRadius); }
    }
    /**
     * Vertices are placed every 60 degrees starting at angle 0 on the right, which gives the
     * flat-topped shape the hex grid spacing assumes.
     */
    private void drawHex(Canvas canvas,float centerX,float centerY,float radius){ path.reset(); for(int i=0;i<6;i++){ double angle=Math.PI/3.0*i; float x=centerX+(float)(radius*Math.cos(angle)), y=centerY+(float)(radius*Math.sin(angle)); if(i==0)path.moveTo(x,y); else path.lineTo(x,y);} path.close(); canvas.drawPath(path,paint); }
    /**
     * A preview needs at least 2 points. A fog polygon is closed once it has 3 points and is
     * filled with translucent black, while an annotation is an open warning-coloured line.
     */
    private void drawStrokePreview(Canvas canvas,float scale){ if(!isStrokeTool()||strokePoints.size()<2)return; path.reset(); for(int i=0;i<strokePoints.size();i++){ WorkspaceDtos.MapPoint point=strokePoints.get(i); if(i==0)path.moveTo(point.x()*scale,point.y()*scale); else path.lineTo(point.x()*scale,point.y()*scale);} if(tool==Tool.FOG_POLYGON&&strokePoints.size()>=3)path.close(); paint.setStyle(tool==Tool.FOG_POLYGON?Paint.Style.FILL_AND_STROKE:Paint.Style.STROKE); paint.setStrokeWidth(4); paint.setColor(tool==Tool.FOG_POLYGON?0x99000000:ContextCompat.getColor(getContext(),R.color.minonor_warning)); canvas.drawPath(path,paint); }
    private void drawObject(Canvas canvas, WorkspaceDtos.MapObject object, WorkspaceDtos.MapLayer layer, float scale) {
        // Position scales with zoom, and width and height are at least 18 view pixels, so
        // zero-size objects stay visible.
        float x=object.x()*scale, y=object.y()*scale, w=Math.max(object.width()*scale,18), h=Math.max(object.height()*scale,18);
        paint.setStyle(Paint.Style.FILL);
        // The active initiative token gets the warning fill and a 5-pixel outline instead of 2.
        // Its label is drawn above it, but never higher than y 28.
        switch(object.kind()){ case TOKEN -> { boolean active=object.id().equals(activeTokenId); paint.setColor(ContextCompat.getColor(getContext(), active ? R.color.minonor_warning : R.color.minonor_primary)); canvas.drawOval(x,y,x+w,y+h,paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(active ? 5 : 2); paint.setColor(ContextCompat.getColor(getContext(), R.color.minonor_text_primary)); canvas.drawOval(x,y,x+w,y+h,paint); paint.setStyle(Paint.Style.FILL); paint.setTextSize(28); canvas.drawText(object.label().isEmpty()?"Token":object.label(),x,Math.max(28,y-5),paint); }
            // The pin is a fixed 24-pixel triangle whose size does not change with zoom, and its
            // label is drawn to its right.
            case PIN -> { paint.setColor(ContextCompat.getColor(getContext(),R.color.minonor_warning)); path.reset(); path.moveTo(x,y+24); path.lineTo(x+12,y); path.lineTo(x+24,y+24); path.close(); canvas.drawPath(path,paint); paint.setColor(ContextCompat.getColor(getContext(),R.color.minonor_text_primary)); paint.setTextSize(26); canvas.drawText(object.label().isEmpty()?"Pin":object.label(),x+30,y+22,paint); }
            // Annotation strokes on a GM layer use the error colour and all others use the warning
            // colour. Any label goes above the object's anchor point.
            case ANNOTATION -> { path.reset(); for(int index=0;index<object.points().size();index++){ WorkspaceDtos.MapPoint point=object.points().get(index); if(index==0)path.moveTo(point.x()*scale,point.y()*scale); else path.lineTo(point.x()*scale,point.y()*scale);} paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4); paint.setColor(ContextCompat.getColor(getContext(),layer.kind()==WorkspaceDtos.MapLayerKind.GM?R.color.minonor_error:R.color.minonor_warning)); canvas.drawPath(path,paint); if(!object.label().isEmpty()){paint.setStyle(Paint.Style.FILL); paint.setTextSize(24); canvas.drawText(object.label(),x,Math.max(24,y-5),paint);} }
            // Both fog shapes fill with mostly opaque black and then draw an outline so their
            // edges stay visible.
            case FOG_RECT -> { paint.setColor(0xD9000000); canvas.drawRect(x,y,x+w,y+h,paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(ContextCompat.getColor(getContext(),R.color.minonor_outline)); canvas.drawRect(x,y,x+w,y+h,paint); }
            case FOG_POLYGON -> { path.reset(); for(int index=0;index<object.points().size();index++){ float px=object.points().get(index).x()*scale, py=object.points().get(index).y()*scale; if(index==0)path.moveTo(px,py); else path.lineTo(px,py);} path.close(); paint.setColor(0xD9000000); canvas.drawPath(path,paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(ContextCompat.getColor(getContext(),R.color.minonor_outline)); canvas.drawPath(path,paint); }
            case LABEL -> { paint.setColor(ContextCompat.getColor(getContext(),layer.kind()==WorkspaceDtos.MapLayerKind.GM?R.color.minonor_error:R.color.minonor_text_primary)); paint.setTextSize(28); canvas.drawText(object.label(),x,y,paint); } }
    }
    /**
     * For example, viewX 300 at scale 2 with panX 50 gives 200. The result is clamped to 0..map
     * width so touches beyond the map land on its edge.
     */
    private float mapX(float viewX){ return Math.max(0, Math.min(body.width(), viewX/scale()+(float)viewport.panX())); }
    private float mapY(float viewY){ return Math.max(0, Math.min(body.height(), viewY/scale()+(float)viewport.panY())); }
    /**
     * fitScale is computed from the body and the current view size, so scale changes with layout
     * as well as with zoom.
     */
    private float scale(){ return (float)(TacticalMapState.fitScale(body,getWidth(),getHeight())*viewport.zoom()); }
}
