/*
 * Wraps one inflated member row card and hands out typed references to its five child views: an
 * invite-owner button, a role spinner, a summary text, and remove and update-role buttons. Both
 * inflate overloads funnel into bind, which looks up each id once and fails fast if any is absent,
 * so a constructed binding always holds non-null views. The root must be a MaterialCardView,
 * because bind casts it.
 */
package com.minonor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.minonor.app.R;

public final class ItemMemberBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton inviteOwner;

  @NonNull
  public final Spinner memberRole;

  @NonNull
  public final TextView memberSummary;

  @NonNull
  public final MaterialButton removeMember;

  @NonNull
  public final MaterialButton updateRole;

  private ItemMemberBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton inviteOwner, @NonNull Spinner memberRole,
      @NonNull TextView memberSummary, @NonNull MaterialButton removeMember,
      @NonNull MaterialButton updateRole) {
    this.rootView = rootView;
    this.inviteOwner = inviteOwner;
    this.memberRole = memberRole;
    this.memberSummary = memberSummary;
    this.removeMember = removeMember;
    this.updateRole = updateRole;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and adding the view by hand keeps the returned root as the card itself,
    // while passing parent still lets the inflater build matching layout params. A true
    // attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.item_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMemberBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id, which is then reported.
    int id;
    // If member_role is absent, the message ends with its full resource name in package, type and
    // entry form, and later ids such as update_role are never checked.
    missingId: {
      id = R.id.invite_owner;
      // findChildViewById searches the root's descendants, not the root itself.
      MaterialButton inviteOwner = ViewBindings.findChildViewById(rootView, id);
      if (inviteOwner == null) {
        break missingId;
      }

      id = R.id.member_role;
      Spinner memberRole = ViewBindings.findChildViewById(rootView, id);
      if (memberRole == null) {
        break missingId;
      }

      id = R.id.member_summary;
      TextView memberSummary = ViewBindings.findChildViewById(rootView, id);
      if (memberSummary == null) {
        break missingId;
      }

      id = R.id.remove_member;
      MaterialButton removeMember = ViewBindings.findChildViewById(rootView, id);
      if (removeMember == null) {
        break missingId;
      }

      id = R.id.update_role;
      MaterialButton updateRole = ViewBindings.findChildViewById(rootView, id);
      if (updateRole == null) {
        break missingId;
      }

      return new ItemMemberBinding((MaterialCardView) rootView, inviteOwner, memberRole,
          memberSummary, removeMember, updateRole);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
