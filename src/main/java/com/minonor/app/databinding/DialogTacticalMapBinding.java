/*
 * Ties the tactical map dialog layout to typed references. It inflates that layout, or takes a
 * root inflated elsewhere, then looks up each required child by its resource id and keeps each one
 * in a public final field next to the root LinearLayout. The constructor is private, so an
 * instance exists only after bind has found every view. Both inflate overloads end in bind, which
 * checks the views in a fixed order and stops at the first one that is absent.
 */
package com.minonor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.minonor.app.R;
import com.minonor.app.ui.TacticalMapView;

/**
 * Holds one reference per required view and keeps no other state; it sets no listeners or
 * contents, so whoever holds the binding wires the views up.
 */
public final class DialogTacticalMapBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, whose return type is narrowed to LinearLayout; bind casts
   * the given root to that class, so a layout whose top element is another class fails there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton mapEncounterEnd;

  @NonNull
  public final MaterialButton mapEncounterStart;

  @NonNull
  public final MaterialButton mapInitiativeEarlier;

  @NonNull
  public final MaterialButton mapInitiativeLater;

  @NonNull
  public final Spinner mapLayer;

  @NonNull
  public final MaterialButton mapLayerAdd;

  @NonNull
  public final HorizontalScrollView mapLayerControls;

  @NonNull
  public final MaterialButton mapLayerDelete;

  @NonNull
  public final MaterialButton mapLayerDown;

  @NonNull
  public final MaterialButton mapLayerLock;

  @NonNull
  public final MaterialButton mapLayerRename;

  @NonNull
  public final MaterialButton mapLayerUp;

  @NonNull
  public final MaterialButton mapLayerVisibility;

  @NonNull
  public final MaterialButton mapNextTurn;

  @NonNull
  public final MaterialButton mapObjectInspector;

  @NonNull
  public final EditText mapObjectLabel;

  @NonNull
  public final MaterialButton mapPreviousTurn;

  @NonNull
  public final TextView mapStatus;

  @NonNull
  public final Spinner mapTokenOwner;

  @NonNull
  public final MaterialButton mapZoomIn;

  @NonNull
  public final MaterialButton mapZoomOut;

  @NonNull
  public final MaterialButton mapZoomReset;

  /**
   * The one field of an app-defined view class; the layout must declare that same class, or a
   * subclass, under tactical_map_view for the assignment in bind to succeed.
   */
  @NonNull
  public final TacticalMapView tacticalMapView;

  @NonNull
  public final MaterialButton toolAnnotation;

  @NonNull
  public final MaterialButton toolAssignOwner;

  @NonNull
  public final MaterialButton toolFog;

  @NonNull
  public final MaterialButton toolFogPolygon;

  @NonNull
  public final MaterialButton toolMeasure;

  @NonNull
  public final MaterialButton toolMove;

  @NonNull
  public final MaterialButton toolPan;

  @NonNull
  public final MaterialButton toolPin;

  @NonNull
  public final MaterialButton toolRemoveToken;

  @NonNull
  public final MaterialButton toolReveal;

  @NonNull
  public final MaterialButton toolToken;

  /**
   * Private so that bind is the only way to build an instance; it stores each argument and checks
   * none, relying on bind having rejected nulls. Argument order must match the call in bind, and
   * since most parameters share the MaterialButton type, a swapped pair would still compile.
   */
  private DialogTacticalMapBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton mapEncounterEnd, @NonNull MaterialButton mapEncounterStart,
      @NonNull MaterialButton mapInitiativeEarlier, @NonNull MaterialButton mapInitiativeLater,
      @NonNull Spinner mapLayer, @NonNull MaterialButton mapLayerAdd,
      @NonNull HorizontalScrollView mapLayerControls, @NonNull MaterialButton mapLayerDelete,
      @NonNull MaterialButton mapLayerDown, @NonNull MaterialButton mapLayerLock,
      @NonNull MaterialButton mapLayerRename, @NonNull MaterialButton mapLayerUp,
      @NonNull MaterialButton mapLayerVisibility, @NonNull MaterialButton mapNextTurn,
      @NonNull MaterialButton mapObjectInspector, @NonNull EditText mapObjectLabel,
      @NonNull MaterialButton mapPreviousTurn, @NonNull TextView mapStatus,
      @NonNull Spinner mapTokenOwner, @NonNull MaterialButton mapZoomIn,
      @NonNull MaterialButton mapZoomOut, @NonNull MaterialButton mapZoomReset,
      @NonNull TacticalMapView tacticalMapView, @NonNull MaterialButton toolAnnotation,
      @NonNull MaterialButton toolAssignOwner, @NonNull MaterialButton toolFog,
      @NonNull MaterialButton toolFogPolygon, @NonNull MaterialButton toolMeasure,
      @NonNull MaterialButton toolMove, @NonNull MaterialButton toolPan,
      @NonNull MaterialButton toolPin, @NonNull MaterialButton toolRemoveToken,
      @NonNull MaterialButton toolReveal, @NonNull MaterialButton toolToken) {
    this.rootView = rootView;
    this.mapEncounterEnd = mapEncounterEnd;
    this.mapEncounterStart = mapEncounterStart;
    this.mapInitiativeEarlier = mapInitiativeEarlier;
    this.mapInitiativeLater = mapInitiativeLater;
    this.mapLayer = mapLayer;
    this.mapLayerAdd = mapLayerAdd;
    this.mapLayerControls = mapLayerControls;
    this.mapLayerDelete = mapLayerDelete;
    this.mapLayerDown = mapLayerDown;
    this.mapLayerLock = mapLayerLock;
    this.mapLayerRename = mapLayerRename;
    this.mapLayerUp = mapLayerUp;
    this.mapLayerVisibility = mapLayerVisibility;
    this.mapNextTurn = mapNextTurn;
    this.mapObjectInspector = mapObjectInspector;
    this.mapObjectLabel = mapObjectLabel;
    this.mapPreviousTurn = mapPreviousTurn;
    this.mapStatus = mapStatus;
    this.mapTokenOwner = mapTokenOwner;
    this.mapZoomIn = mapZoomIn;
    this.mapZoomOut = mapZoomOut;
    this.mapZoomReset = mapZoomReset;
    this.tacticalMapView = tacticalMapView;
    this.toolAnnotation = toolAnnotation;
    this.toolAssignOwner = toolAssignOwner;
    this.toolFog = toolFog;
    this.toolFogPolygon = toolFogPolygon;
    this.toolMeasure = toolMeasure;
    this.toolMove = toolMove;
    this.toolPan = toolPan;
    this.toolPin = toolPin;
    this.toolRemoveToken = toolRemoveToken;
    this.toolReveal = toolReveal;
    this.toolToken = toolToken;
  }

  /**
   * Returns the same stored root on every call, typed as LinearLayout so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the inflater builds no layout params for the root and the root element's
   * layout_ attributes take effect only once a container adds it.
   */
  @NonNull
  public static DialogTacticalMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, because the parent is dereferenced to add the
   * root.
   */
  @NonNull
  public static DialogTacticalMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; parent is passed only so it can build matching
    // layout params. Attaching by hand below keeps the root, not the parent, as the view bind
    // receives. With attachToRoot true, inflate would return the parent and bind would search and
    // cast the wrong view.
    View root = inflater.inflate(R.layout.dialog_tactical_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a missing view throws when the root is already inside the
    // parent.
    return bind(root);
  }

  /**
   * Builds a new binding over a root inflated elsewhere, or over one from the inflate overloads;
   * two calls on the same root give two objects that share the same views.
   */
  @NonNull
  public static DialogTacticalMapBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id whose
    // lookup failed and the code below can name it.
    int id;
    // Each null check leaves this block at once, so only the first missing id in this order is
    // reported. If both map_layer and tool_pin were absent, the error would name map_layer,
    // because it is checked earlier.
    missingId: {
      id = R.id.map_encounter_end;
      // findChildViewById searches below the root and returns null when nothing carries this id.
      // Its generic result is cast to the local's declared type at the assignment, so a view of
      // the wrong class under this id throws ClassCastException rather than giving null.
      MaterialButton mapEncounterEnd = ViewBindings.findChildViewById(rootView, id);
      if (mapEncounterEnd == null) {
        break missingId;
      }

      id = R.id.map_encounter_start;
      MaterialButton mapEncounterStart = ViewBindings.findChildViewById(rootView, id);
      if (mapEncounterStart == null) {
        break missingId;
      }

      id = R.id.map_initiative_earlier;
      MaterialButton mapInitiativeEarlier = ViewBindings.findChildViewById(rootView, id);
      if (mapInitiativeEarlier == null) {
        break missingId;
      }

      id = R.id.map_initiative_later;
      MaterialButton mapInitiativeLater = ViewBindings.findChildViewById(rootView, id);
      if (mapInitiativeLater == null) {
        break missingId;
      }

      id = R.id.map_layer;
      Spinner mapLayer = ViewBindings.findChildViewById(rootView, id);
      if (mapLayer == null) {
        break missingId;
      }

      id = R.id.map_layer_add;
      MaterialButton mapLayerAdd = ViewBindings.findChildViewById(rootView, id);
      if (mapLayerAdd == null) {
        break missingId;
      }

      id = R.id.map_layer_controls;
      // This scroll container is required as well, so taking it out of the layout makes bind fail
      // even when every button is still present.
      HorizontalScrollView mapLayerControls = ViewBindings.findChildViewById(rootView, id);
      if (mapLayerControls == null) {
        break missingId;
      }

      id = R.id.map_layer_delete;
      MaterialButton mapLayerDelete = ViewBindings.findChildViewById(rootView, id);
      if (mapLayerDelete == null) {
        break missingId;
      }

      id = R.id.map_layer_down;
      MaterialButton mapLayerDown = ViewBindings.findChildViewById(rootView, id);
      if (mapLayerDown == null) {
        break missingId;
      }

      id = R.id.map_layer_lock;
      MaterialButton mapLayerLock = ViewBindings.findChildViewById(rootView, id);
      if (mapLayerLock == null) {
        break missingId;
      }

      id = R.id.map_layer_rename;
      MaterialButton mapLayerRename = ViewBindings.findChildViewById(rootView, id);
      if (mapLayerRename == null) {
        break missingId;
      }

      id = R.id.map_layer_up;
      MaterialButton mapLayerUp = ViewBindings.findChildViewById(rootView, id);
      if (mapLayerUp == null) {
        break missingId;
      }

      id = R.id.map_layer_visibility;
      MaterialButton mapLayerVisibility = ViewBindings.findChildViewById(rootView, id);
      if (mapLayerVisibility == null) {
        break missingId;
      }

      id = R.id.map_next_turn;
      MaterialButton mapNextTurn = ViewBindings.findChildViewById(rootView, id);
      if (mapNextTurn == null) {
        break missingId;
      }

      id = R.id.map_object_inspector;
      MaterialButton mapObjectInspector = ViewBindings.findChildViewById(rootView, id);
      if (mapObjectInspector == null) {
        break missingId;
      }

      id = R.id.map_object_label;
      // A plain TextView under this id would fail the cast at this assignment. mapStatus below
      // would accept an EditText, since EditText extends TextView.
      EditText mapObjectLabel = ViewBindings.findChildViewById(rootView, id);
      if (mapObjectLabel == null) {
        break missingId;
      }

      id = R.id.map_previous_turn;
      MaterialButton mapPreviousTurn = ViewBindings.findChildViewById(rootView, id);
      if (mapPreviousTurn == null) {
        break missingId;
      }

      id = R.id.map_status;
      TextView mapStatus = ViewBindings.findChildViewById(rootView, id);
      if (mapStatus == null) {
        break missingId;
      }

      id = R.id.map_token_owner;
      Spinner mapTokenOwner = ViewBindings.findChildViewById(rootView, id);
      if (mapTokenOwner == null) {
        break missingId;
      }

      id = R.id.map_zoom_in;
      MaterialButton mapZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (mapZoomIn == null) {
        break missingId;
      }

      id = R.id.map_zoom_out;
      MaterialButton mapZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (mapZoomOut == null) {
        break missingId;
      }

      id = R.id.map_zoom_reset;
      MaterialButton mapZoomReset = ViewBindings.findChildViewById(rootView, id);
      if (mapZoomReset == null) {
        break missingId;
      }

      id = R.id.tactical_map_view;
      TacticalMapView tacticalMapView = ViewBindings.findChildViewById(rootView, id);
      if (tacticalMapView == null) {
        break missingId;
      }

      id = R.id.tool_annotation;
      MaterialButton toolAnnotation = ViewBindings.findChildViewById(rootView, id);
      if (toolAnnotation == null) {
        break missingId;
      }

      id = R.id.tool_assign_owner;
      MaterialButton toolAssignOwner = ViewBindings.findChildViewById(rootView, id);
      if (toolAssignOwner == null) {
        break missingId;
      }

      id = R.id.tool_fog;
      MaterialButton toolFog = ViewBindings.findChildViewById(rootView, id);
      if (toolFog == null) {
        break missingId;
      }

      id = R.id.tool_fog_polygon;
      MaterialButton toolFogPolygon = ViewBindings.findChildViewById(rootView, id);
      if (toolFogPolygon == null) {
        break missingId;
      }

      id = R.id.tool_measure;
      MaterialButton toolMeasure = ViewBindings.findChildViewById(rootView, id);
      if (toolMeasure == null) {
        break missingId;
      }

      id = R.id.tool_move;
      MaterialButton toolMove = ViewBindings.findChildViewById(rootView, id);
      if (toolMove == null) {
        break missingId;
      }

      id = R.id.tool_pan;
      MaterialButton toolPan = ViewBindings.findChildViewById(rootView, id);
      if (toolPan == null) {
        break missingId;
      }

      id = R.id.tool_pin;
      MaterialButton toolPin = ViewBindings.findChildViewById(rootView, id);
      if (toolPin == null) {
        break missingId;
      }

      id = R.id.tool_remove_token;
      MaterialButton toolRemoveToken = ViewBindings.findChildViewById(rootView, id);
      if (toolRemoveToken == null) {
        break missingId;
      }

      id = R.id.tool_reveal;
      MaterialButton toolReveal = ViewBindings.findChildViewById(rootView, id);
      if (toolReveal == null) {
        break missingId;
      }

      id = R.id.tool_token;
      MaterialButton toolToken = ViewBindings.findChildViewById(rootView, id);
      if (toolToken == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null. The cast of the root to
      // LinearLayout is the last check and throws ClassCastException for any other top element.
      return new DialogTacticalMapBinding((LinearLayout) rootView, mapEncounterEnd,
          mapEncounterStart, mapInitiativeEarlier, mapInitiativeLater, mapLayer, mapLayerAdd,
          mapLayerControls, mapLayerDelete, mapLayerDown, mapLayerLock, mapLayerRename, mapLayerUp,
          mapLayerVisibility, mapNextTurn, mapObjectInspector, mapObjectLabel, mapPreviousTurn,
          mapStatus, mapTokenOwner, mapZoomIn, mapZoomOut, mapZoomReset, tacticalMapView,
          toolAnnotation, toolAssignOwner, toolFog, toolFogPolygon, toolMeasure, toolMove, toolPan,
          toolPin, toolRemoveToken, toolReveal, toolToken);
    }
    // Turns the failing id into its full resource name, in package:type/entry form, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so no caller ever holds a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
