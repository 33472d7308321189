/*
 * Ties the chat item layout, a MaterialCardView, to three TextViews for content, meta and semantic
 * text. Either inflate overload creates the card and passes it to bind, which finds each TextView
 * by id in that order and builds the binding only when all three exist.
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

public final class ItemChatBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView chatContent;

  @NonNull
  public final TextView chatMeta;

  @NonNull
  public final TextView chatSemantic;

  private ItemChatBinding(@NonNull MaterialCardView rootView, @NonNull TextView chatContent,
      @NonNull TextView chatMeta, @NonNull TextView chatSemantic) {
    this.rootView = rootView;
    this.chatContent = chatContent;
    this.chatMeta = chatMeta;
    this.chatSemantic = chatSemantic;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // With attachToParent false the card is returned detached, still carrying layout params built
    // from parent when one was given.
    View root = inflater.inflate(R.layout.item_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatBinding bind(@NonNull View rootView) {
    int id;
    // All three children are required; if chat_content is present but chat_meta and chat_semantic
    // are both missing, the break happens at chat_meta and the message names it.
    missingId: {
      id = R.id.chat_content;
      // Any TextView subclass, such as an EditText or a MaterialButton, satisfies this assignment;
      // only a view outside TextView's hierarchy fails the cast.
      TextView chatContent = ViewBindings.findChildViewById(rootView, id);
      if (chatContent == null) {
        break missingId;
      }

      id = R.id.chat_meta;
      TextView chatMeta = ViewBindings.findChildViewById(rootView, id);
      if (chatMeta == null) {
        break missingId;
      }

      id = R.id.chat_semantic;
      TextView chatSemantic = ViewBindings.findChildViewById(rootView, id);
      if (chatSemantic == null) {
        break missingId;
      }

      // The root must be a MaterialCardView to pass this cast; the three TextViews are handed on
      // in the constructor's order.
      return new ItemChatBinding((MaterialCardView) rootView, chatContent, chatMeta, chatSemantic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throws NullPointerException whose message carries the resource name of the missing view, so
    // no binding with a null field is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
