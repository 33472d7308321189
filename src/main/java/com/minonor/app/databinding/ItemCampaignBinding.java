/*
 * Ties the campaign item layout, whose root is a MaterialCardView, to its summary TextView and its
 * MaterialButton. inflate creates the card and hands it to bind, which returns a binding only when
 * both children are found.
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

public final class ItemCampaignBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView campaignSummary;

  @NonNull
  public final MaterialButton openCampaign;

  private ItemCampaignBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView campaignSummary, @NonNull MaterialButton openCampaign) {
    this.rootView = rootView;
    this.campaignSummary = campaignSummary;
    this.openCampaign = openCampaign;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCampaignBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCampaignBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the card is attached by hand below, so bind always
    // receives the card itself.
    View root = inflater.inflate(R.layout.item_campaign, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCampaignBinding bind(@NonNull View rootView) {
    int id;
    // campaign_summary is checked before open_campaign, so if both are missing the error names
    // campaign_summary.
    missingId: {
      id = R.id.campaign_summary;
      TextView campaignSummary = ViewBindings.findChildViewById(rootView, id);
      if (campaignSummary == null) {
        break missingId;
      }

      id = R.id.open_campaign;
      MaterialButton openCampaign = ViewBindings.findChildViewById(rootView, id);
      if (openCampaign == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a MaterialCardView; any other class
      // throws ClassCastException even though both children were found.
      return new ItemCampaignBinding((MaterialCardView) rootView, campaignSummary, openCampaign);
    }
    // id still holds the lookup that broke out, so the message names that view and not the last
    // one tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
