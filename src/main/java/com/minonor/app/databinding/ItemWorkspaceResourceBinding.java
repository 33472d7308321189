/*
 * Binds a workspace resource card to its ten child views: title, kind, meta and body summary
 * texts, buttons for editing a character sheet and opening a tactical map, an audio cue controls
 * container, and play, pause and stop buttons. Every creation path goes through bind, which
 * resolves the ids in a fixed order and throws on the first one missing. As a result, the public
 * fields are non-null once a binding exists.
 */
package com.minonor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.minonor.app.R;

public final class ItemWorkspaceResourceBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, as ViewBinding requires; its type is narrowed to
   * MaterialCardView so callers need no cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout audioCueControls;

  @NonNull
  public final MaterialButton editCharacterSheet;

  @NonNull
  public final MaterialButton openTacticalMap;

  @NonNull
  public final MaterialButton pauseAudioCue;

  @NonNull
  public final MaterialButton playAudioCue;

  @NonNull
  public final TextView resourceBodySummary;

  @NonNull
  public final TextView resourceKind;

  @NonNull
  public final TextView resourceMeta;

  @NonNull
  public final TextView resourceTitle;

  @NonNull
  public final MaterialButton stopAudioCue;

  private ItemWorkspaceResourceBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout audioCueControls, @NonNull MaterialButton editCharacterSheet,
      @NonNull MaterialButton openTacticalMap, @NonNull MaterialButton pauseAudioCue,
      @NonNull MaterialButton playAudioCue, @NonNull TextView resourceBodySummary,
      @NonNull TextView resourceKind, @NonNull TextView resourceMeta,
      @NonNull TextView resourceTitle, @NonNull MaterialButton stopAudioCue) {
    this.rootView = rootView;
    this.audioCueControls = audioCueControls;
    this.editCharacterSheet = editCharacterSheet;
    this.openTacticalMap = openTacticalMap;
    this.pauseAudioCue = pauseAudioCue;
    this.playAudioCue = playAudioCue;
    this.resourceBodySummary = resourceBodySummary;
    this.resourceKind = resourceKind;
    this.resourceMeta = resourceMeta;
    this.resourceTitle = resourceTitle;
    this.stopAudioCue = stopAudioCue;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWorkspaceResourceBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a standalone card with no parent, so the layout params declared on the layout's root
    // are not applied until the card is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWorkspaceResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is always detached and the card is added afterwards when asked, so bind always
    // receives the card itself. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_workspace_resource, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWorkspaceResourceBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.audio_cue_controls;
      // The generic lookup is checked against LinearLayout at this assignment, so the view with
      // this id must be a LinearLayout or a subclass, or a ClassCastException is thrown.
      LinearLayout audioCueControls = ViewBindings.findChildViewById(rootView, id);
      if (audioCueControls == null) {
        break missingId;
      }

      id = R.id.edit_character_sheet;
      MaterialButton editCharacterSheet = ViewBindings.findChildViewById(rootView, id);
      if (editCharacterSheet == null) {
        break missingId;
      }

      id = R.id.open_tactical_map;
      MaterialButton openTacticalMap = ViewBindings.findChildViewById(rootView, id);
      if (openTacticalMap == null) {
        break missingId;
      }

      id = R.id.pause_audio_cue;
      MaterialButton pauseAudioCue = ViewBindings.findChildViewById(rootView, id);
      if (pauseAudioCue == null) {
        break missingId;
      }

      id = R.id.play_audio_cue;
      MaterialButton playAudioCue = ViewBindings.findChildViewById(rootView, id);
      if (playAudioCue == null) {
        break missingId;
      }

      id = R.id.resource_body_summary;
      TextView resourceBodySummary = ViewBindings.findChildViewById(rootView, id);
      if (resourceBodySummary == null) {
        break missingId;
      }

      id = R.id.resource_kind;
      TextView resourceKind = ViewBindings.findChildViewById(rootView, id);
      if (resourceKind == null) {
        break missingId;
      }

      id = R.id.resource_meta;
      TextView resourceMeta = ViewBindings.findChildViewById(rootView, id);
      if (resourceMeta == null) {
        break missingId;
      }

      id = R.id.resource_title;
      TextView resourceTitle = ViewBindings.findChildViewById(rootView, id);
      if (resourceTitle == null) {
        break missingId;
      }

      id = R.id.stop_audio_cue;
      MaterialButton stopAudioCue = ViewBindings.findChildViewById(rootView, id);
      if (stopAudioCue == null) {
        break missingId;
      }

      // All ten views were found. Arguments must match the constructor positionally, and several
      // share a type, so swapping two TextView or MaterialButton arguments would compile and bind
      // the wrong views.
      return new ItemWorkspaceResourceBinding((MaterialCardView) rootView, audioCueControls,
          editCharacterSheet, openTacticalMap, pauseAudioCue, playAudioCue, resourceBodySummary,
          resourceKind, resourceMeta, resourceTitle, stopAudioCue);
    }
    // Only reached through a break, with id holding the first missing view's id; for example,
    // stop_audio_cue when every earlier view exists.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
