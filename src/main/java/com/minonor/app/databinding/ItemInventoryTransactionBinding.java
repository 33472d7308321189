/*
 * Ties the inventory transaction item layout, whose root is a LinearLayout, to its four leaf views
 * and one nested LinearLayout. inflate creates the row and passes it to bind, which finds all six
 * children by id in a fixed order. The first absent id ends the search and is reported in the
 * exception. The private constructor means every field of a returned binding is non-null.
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
import com.minonor.app.R;

public final class ItemInventoryTransactionBinding implements ViewBinding {
  /**
   * getRoot exposes this as a LinearLayout, and bind's cast enforces that the row's top element is
   * of that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView inventoryAction;

  @NonNull
  public final MaterialButton inventoryApprove;

  /**
   * A nested group bound as a view in its own right; its type here is LinearLayout, so the layout
   * must keep that class, or a subclass, under inventory_decision_actions.
   */
  @NonNull
  public final LinearLayout inventoryDecisionActions;

  @NonNull
  public final TextView inventoryDecisionReason;

  @NonNull
  public final MaterialButton inventoryReject;

  @NonNull
  public final TextView inventorySummary;

  /**
   * Takes the views in the same order bind finds them; the parameters share types in places, so a
   * swapped TextView or MaterialButton pair would still compile.
   */
  private ItemInventoryTransactionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView inventoryAction, @NonNull MaterialButton inventoryApprove,
      @NonNull LinearLayout inventoryDecisionActions, @NonNull TextView inventoryDecisionReason,
      @NonNull MaterialButton inventoryReject, @NonNull TextView inventorySummary) {
    this.rootView = rootView;
    this.inventoryAction = inventoryAction;
    this.inventoryApprove = inventoryApprove;
    this.inventoryDecisionActions = inventoryDecisionActions;
    this.inventoryDecisionReason = inventoryDecisionReason;
    this.inventoryReject = inventoryReject;
    this.inventorySummary = inventorySummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInventoryTransactionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInventoryTransactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when not null, only provides layout params; the row is returned detached and is
    // added to parent below only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_inventory_transaction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInventoryTransactionBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in field order: action, approve, decision actions, decision reason, reject,
    // summary. If inventory_reject and inventory_summary were both missing, the error would name
    // inventory_reject.
    missingId: {
      id = R.id.inventory_action;
      TextView inventoryAction = ViewBindings.findChildViewById(rootView, id);
      if (inventoryAction == null) {
        break missingId;
      }

      id = R.id.inventory_approve;
      MaterialButton inventoryApprove = ViewBindings.findChildViewById(rootView, id);
      if (inventoryApprove == null) {
        break missingId;
      }

      id = R.id.inventory_decision_actions;
      // The nested LinearLayout is searched for like any leaf view; a different container class
      // under this id throws ClassCastException at this assignment.
      LinearLayout inventoryDecisionActions = ViewBindings.findChildViewById(rootView, id);
      if (inventoryDecisionActions == null) {
        break missingId;
      }

      id = R.id.inventory_decision_reason;
      TextView inventoryDecisionReason = ViewBindings.findChildViewById(rootView, id);
      if (inventoryDecisionReason == null) {
        break missingId;
      }

      id = R.id.inventory_reject;
      MaterialButton inventoryReject = ViewBindings.findChildViewById(rootView, id);
      if (inventoryReject == null) {
        break missingId;
      }

      id = R.id.inventory_summary;
      TextView inventorySummary = ViewBindings.findChildViewById(rootView, id);
      if (inventorySummary == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the cast of the root to LinearLayout is the
      // last check before the binding is built.
      return new ItemInventoryTransactionBinding((LinearLayout) rootView, inventoryAction,
          inventoryApprove, inventoryDecisionActions, inventoryDecisionReason, inventoryReject,
          inventorySummary);
    }
    // After a break, id holds the failing lookup, so the message names that view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
