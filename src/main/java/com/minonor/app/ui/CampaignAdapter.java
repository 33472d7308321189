/*
 * Shows campaigns in a RecyclerView, replacing the whole list on each submitList and letting
 * DiffUtil turn the change into insert, remove, move and change notifications. Each bound row
 * shows a summary of name, status and version, an accessibility description, and two click targets
 * that both report the bound campaign to the listener.
 */
package com.minonor.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.minonor.app.R;
import com.minonor.app.databinding.ItemCampaignBinding;
import com.minonor.protocol.ApiDtos;

import java.util.Collections;
import java.util.List;

/** Recycler adapter listing campaigns; a row or its open button opens the campaign. */
public final class CampaignAdapter extends RecyclerView.Adapter<CampaignAdapter.Holder> {
    public interface Listener { void onOpen(ApiDtos.CampaignDto campaign); }
    private final Listener listener;
    private List<ApiDtos.CampaignDto> items = Collections.emptyList();
    public CampaignAdapter(Listener listener) { this.listener = listener; }
    public void submitList(List<ApiDtos.CampaignDto> campaigns) {
        final List<ApiDtos.CampaignDto> previous = items;
        // The incoming list is copied, so later changes by the caller cannot desync items from the
        // dispatched diff. List.copyOf rejects a null list or null elements with
        // NullPointerException.
        final List<ApiDtos.CampaignDto> replacement = List.copyOf(campaigns);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return previous.size(); }
            @Override public int getNewListSize() { return replacement.size(); }
            // Rows match by id, so a renamed campaign counts as a change to one row rather than a
            // remove plus an insert. Contents are compared with equals to decide whether that row
            // must rebind.
            @Override public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return previous.get(oldItemPosition).id().equals(replacement.get(newItemPosition).id());
            }
            @Override public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return previous.get(oldItemPosition).equals(replacement.get(newItemPosition));
            }
        });
        // items must be swapped before dispatching, because the notifications can trigger binds
        // that read items at the new positions.
        items = replacement;
        result.dispatchUpdatesTo(this);
    }
    @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(ItemCampaignBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }
    @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
        ApiDtos.CampaignDto campaign = items.get(position);
        Context context = holder.itemView.getContext();
        // Any status other than ACTIVE is shown as archived.
        int statusRes = campaign.status() == ApiDtos.CampaignStatusDto.ACTIVE
                ? R.string.campaign_status_active : R.string.campaign_status_archived;
        String status = context.getString(statusRes);
        holder.binding.campaignSummary.setText(context.getString(R.string.campaign_summary,
                campaign.name(),
                status,
                campaign.version()));
        String accessibilityName = holder.itemView.getContext().getString(
                R.string.open_campaign_accessibility, campaign.name());
        // The description joins the open-campaign label and the summary text with a period, so a
        // screen reader hears both in one announcement.
        holder.binding.getRoot().setContentDescription(accessibilityName + ". " + holder.binding.campaignSummary.getText());
        // Listeners are reset on every bind and capture this campaign, so a recycled holder never
        // opens the campaign it showed before.
        holder.binding.getRoot().setOnClickListener(view -> listener.onOpen(campaign));
        holder.binding.openCampaign.setOnClickListener(view -> listener.onOpen(campaign));
    }
    @Override public int getItemCount() { return items.size(); }
    static final class Holder extends RecyclerView.ViewHolder {
        private final ItemCampaignBinding binding;
        Holder(ItemCampaignBinding binding) { super(binding.getRoot()); this.binding = binding; }
    }
}
