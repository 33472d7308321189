/*
 * Ties the character item layout, a MaterialCardView, to a summary TextView and a MaterialButton.
 * The inflate overloads and bind meet in one path: inflate builds the card and bind finds both
 * children by id or throws naming the first that is absent.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.minonor.app.R;

public final class ItemCharacterBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView characterSummary;

  /**
   * Typed as MaterialButton, so the view under edit_character must be a MaterialButton or
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialButton editCharacter;

  private ItemCharacterBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView characterSummary, @NonNull MaterialButton editCharacter) {
    this.rootView = rootView;
    this.characterSummary = characterSummary;
    this.editCharacter = editCharacter;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCharacterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCharacterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the card itself, which bind needs for its cast;
    // attaching, when asked for, happens only afterward.
    View root = inflater.inflate(R.layout.item_character, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCharacterBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, summary first, and the first null ends the block, leaving id set
    // to the view that was not found.
    missingId: {
      id = R.id.character_summary;
      TextView characterSummary = ViewBindings.findChildViewById(rootView, id);
      if (characterSummary == null) {
        break missingId;
      }

      id = R.id.edit_character;
      MaterialButton editCharacter = ViewBindings.findChildViewById(rootView, id);
      if (editCharacter == null) {
        break missingId;
      }

      return new ItemCharacterBinding((MaterialCardView) rootView, characterSummary,
          editCharacter);
    }
    // The resource name gives a readable id in the message; without it only an integer would be
    // available.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
