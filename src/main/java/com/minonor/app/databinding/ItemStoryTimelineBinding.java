/*
 * Binds a story timeline card to its three text views for scenes, session metadata and session
 * title. Callers either inflate the item_story_timeline layout or pass an existing root to bind.
 * Every path ends in bind, which resolves all three ids before constructing the binding, so no
 * field is ever null. The cast in bind requires the root view to be a MaterialCardView.
 */
package com.minonor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.minonor.app.R;

public final class ItemStoryTimelineBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView storyScenes;

  @NonNull
  public final TextView storySessionMeta;

  @NonNull
  public final TextView storySessionTitle;

  private ItemStoryTimelineBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView storyScenes, @NonNull TextView storySessionMeta,
      @NonNull TextView storySessionTitle) {
    this.rootView = rootView;
    this.storyScenes = storyScenes;
    this.storySessionMeta = storySessionMeta;
    this.storySessionTitle = storySessionTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStoryTimelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStoryTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, so the card rather than the parent is returned.
    // The parent is still used for layout params, and it must be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.item_story_timeline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStoryTimelineBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.story_scenes;
      TextView storyScenes = ViewBindings.findChildViewById(rootView, id);
      if (storyScenes == null) {
        break missingId;
      }

      id = R.id.story_session_meta;
      TextView storySessionMeta = ViewBindings.findChildViewById(rootView, id);
      if (storySessionMeta == null) {
        break missingId;
      }

      id = R.id.story_session_title;
      TextView storySessionTitle = ViewBindings.findChildViewById(rootView, id);
      if (storySessionTitle == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded; a root that is not a MaterialCardView
      // throws ClassCastException here.
      return new ItemStoryTimelineBinding((MaterialCardView) rootView, storyScenes, storySessionMeta,
          storySessionTitle);
    }
    // id still holds the value that broke out, and getResourceName turns it into the
    // package:id/name form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
