/*
 * Lists campaign members, each with a role spinner and buttons to change the role, remove the
 * member, or invite them to ownership. `submitList` copies the members, diffs them by id against
 * the previous list, and stores whether management is allowed. When that flag changes, every kept
 * row counts as changed, so its controls are re-enabled or disabled. Binding builds the spinner
 * options for each row, and clicks forward the bound member to the `Listener`.
 */
package com.minonor.app.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.minonor.app.R;
import com.minonor.app.databinding.ItemMemberBinding;
import com.minonor.protocol.ApiDtos;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.Holder> {
    /**
     * Spinner positions map back to roles by index in this list, so label order and role order
     * must stay in step.
     */
    private static final List<ApiDtos.MemberRoleDto> ROLES = List.of(ApiDtos.MemberRoleDto.OWNER,
            ApiDtos.MemberRoleDto.GM, ApiDtos.MemberRoleDto.PLAYER, ApiDtos.MemberRoleDto.SCRIBE,
            ApiDtos.MemberRoleDto.SPECTATOR);
    /**
     * Leaves out `OWNER`, so a non-owner row can never pick `OWNER` from the spinner; ownership is
     * offered only through `onInviteOwner`.
     */
    private static final List<ApiDtos.MemberRoleDto> MUTABLE_ROLES = List.of(
            ApiDtos.MemberRoleDto.GM, ApiDtos.MemberRoleDto.PLAYER,
            ApiDtos.MemberRoleDto.SCRIBE, ApiDtos.MemberRoleDto.SPECTATOR);
    private final Listener listener;
    private List<ApiDtos.CampaignMemberDto> items = Collections.emptyList();
    private boolean managementEnabled;

    public interface Listener {
        void onUpdateRole(ApiDtos.CampaignMemberDto member, ApiDtos.MemberRoleDto role);
        void onRemove(ApiDtos.CampaignMemberDto member);
        void onInviteOwner(ApiDtos.CampaignMemberDto member);
    }

    public MemberAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * If `canManage` differs from the stored flag, `areContentsTheSame` is false for every pair;
     * for example, going from false to true rebinds all rows with enabled controls.
     */
    public void submitList(List<ApiDtos.CampaignMemberDto> values, boolean canManage) {
        final var previous = items;
        final var previousManagement = managementEnabled;
        final var replacement = List.copyOf(values);
        final var result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return previous.size(); }
            @Override public int getNewListSize() { return replacement.size(); }

            @Override
            public boolean areItemsTheSame(int oldItem, int newItem) {
                return previous.get(oldItem).id().equals(replacement.get(newItem).id());
            }

            @Override
            public boolean areContentsTheSame(int oldItem, int newItem) {
                return previousManagement == canManage
                        && previous.get(oldItem).equals(replacement.get(newItem));
            }
        });
        // Both fields are set before dispatching, since the binds triggered by the dispatch read
        // `items` and `managementEnabled`.
        items = replacement;
        managementEnabled = canManage;
        result.dispatchUpdatesTo(this);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(ItemMemberBinding.inflate(LayoutInflater.from(parent.getContext()),
                parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final var member = items.get(position);
        final var roleName = roleLabel(holder, member.role());
        holder.binding.memberSummary.setText(holder.itemView.getContext().getString(
                R.string.member_summary, member.displayName(), roleName, member.version()));
        // Owner rows get the full list so their current role, `OWNER`, can still be shown as
        // selected.
        final var roleOptions = member.role() == ApiDtos.MemberRoleDto.OWNER
                ? ROLES
                : MUTABLE_ROLES;
        final var roleLabels = roleOptions.stream()
                .map(role -> roleLabel(holder, role))
                .collect(Collectors.toList());
        final var adapter = new ArrayAdapter<>(holder.itemView.getContext(),
                android.R.layout.simple_spinner_item, roleLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.binding.memberRole.setAdapter(adapter);
        // With these two lists `indexOf` always finds the member's role: an owner uses `ROLES`,
        // and every other role appears in `MUTABLE_ROLES`. The `false` argument turns off the
        // selection animation.
        holder.binding.memberRole.setSelection(
                roleOptions.indexOf(member.role()), false);
        // Owner rows are always read-only; other rows are editable only when management is
        // enabled.
        final boolean canUseActions = managementEnabled
                && member.role() != ApiDtos.MemberRoleDto.OWNER;
        holder.binding.memberRole.setEnabled(canUseActions);
        holder.binding.updateRole.setEnabled(canUseActions);
        holder.binding.removeMember.setEnabled(canUseActions);
        holder.binding.inviteOwner.setEnabled(canUseActions);
        holder.binding.memberSummary.setContentDescription(
                holder.itemView.getContext().getString(
                        R.string.member_actions_accessibility, member.displayName()) + ". "
                        + holder.binding.memberSummary.getText());
        // The role is read from the spinner at click time and mapped through the same
        // `roleOptions` list; for example, position 2 in `MUTABLE_ROLES` sends `SCRIBE`.
        holder.binding.updateRole.setOnClickListener(view -> listener.onUpdateRole(member,
                roleOptions.get(holder.binding.memberRole.getSelectedItemPosition())));
        holder.binding.removeMember.setOnClickListener(view -> listener.onRemove(member));
        holder.binding.inviteOwner.setOnClickListener(view -> listener.onInviteOwner(member));
    }

    /**
     * The switch expression has no default, so it must cover every role constant, and each role
     * maps to its own string resource.
     */
    private static String roleLabel(Holder holder, ApiDtos.MemberRoleDto role) {
        final var context = holder.itemView.getContext();
        return switch (role) {
            case OWNER -> context.getString(R.string.role_owner);
            case GM -> context.getString(R.string.role_gm);
            case PLAYER -> context.getString(R.string.role_player);
            case SCRIBE -> context.getString(R.string.role_scribe);
            case SPECTATOR -> context.getString(R.string.role_spectator);
        };
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        private final ItemMemberBinding binding;

        Holder(ItemMemberBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
