/*
 * Shows campaign characters in a RecyclerView, each with the display name of its assigned member.
 * `submit` copies the new character list and builds an id-to-name map from the members. It diffs
 * both against the previous pair, then swaps both in before dispatching updates, so
 * `onBindViewHolder` reads the new data. Rows match by character id, and a row also redraws when
 * only its member's name changed. Edit clicks go to the `Listener`.
 */
package com.minonor.app.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.minonor.app.R;
import com.minonor.app.databinding.ItemCharacterBinding;
import com.minonor.protocol.ApiDtos;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Lists campaign characters together with the display name of their assigned member.
 */
public final class CharacterAdapter extends RecyclerView.Adapter<CharacterAdapter.Holder> {

    public interface Listener {
        void onEdit(ApiDtos.CharacterDto character);
    }

    private final Listener listener;
    private List<ApiDtos.CharacterDto> items = Collections.emptyList();
    private Map<UUID, String> memberNames = Collections.emptyMap();

    public CharacterAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Both lists must be non-null, and `List.copyOf` also rejects null elements; if two members
     * share an id, the later one's name wins.
     */
    public void submit(List<ApiDtos.CharacterDto> characters, List<ApiDtos.CampaignMemberDto> members) {
        // The diff callback reads the old list and old names, so they are captured before the
        // fields are replaced.
        final var previousItems = items;
        final var previousNames = memberNames;
        final var replacement = List.copyOf(characters);
        final var names = new HashMap<UUID, String>();
        members.forEach(m -> names.put(m.id(), m.displayName()));
        // Not Map.copyOf: its get(null) throws, and an unassigned character looks up null.
        final var replacementNames = Collections.unmodifiableMap(names);
        final var result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return previousItems.size(); }
            @Override public int getNewListSize() { return replacement.size(); }

            @Override public boolean areItemsTheSame(int oldItem, int newItem) {
                return previousItems.get(oldItem).id().equals(replacement.get(newItem).id());
            }

            @Override public boolean areContentsTheSame(int oldItem, int newItem) {
                final var old = previousItems.get(oldItem);
                final var next = replacement.get(newItem);
                // A row counts as unchanged only if its DTO is equal and its resolved member name
                // is equal; for example, renaming member "Ana" to "Bea" redraws her characters
                // even though the characters did not change.
                return old.equals(next) && Objects.equals(
                        previousNames.get(old.assignedMemberId()),
                        replacementNames.get(next.assignedMemberId()));
            }
        });
        // Both fields are set before dispatching, because the dispatched notifications trigger
        // binds that read `items` and `memberNames`.
        items = replacement;
        memberNames = replacementNames;
        result.dispatchUpdatesTo(this);
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
        return new Holder(ItemCharacterBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        final var character = items.get(position);
        // A null assignment shows the "unassigned" text, while an id missing from the member map
        // shows "not available".
        final var name = character.assignedMemberId() == null
                ? holder.itemView.getContext().getString(R.string.unassigned)
                : memberNames.getOrDefault(character.assignedMemberId(),
                holder.itemView.getContext().getString(R.string.not_available));
        holder.binding.characterSummary.setText(holder.itemView.getContext().getString(
                R.string.character_summary, character.name(), name, character.version()));
        holder.binding.getRoot().setContentDescription(
                holder.itemView.getContext().getString(
                        R.string.edit_character_accessibility, character.name()) + ". "
                        + holder.binding.characterSummary.getText());
        // The listeners are reset on every bind, so a recycled holder always reports the character
        // now at its position.
        holder.binding.getRoot().setOnClickListener(view -> listener.onEdit(character));
        holder.binding.editCharacter.setOnClickListener(view -> listener.onEdit(character));
    }

    @Override public int getItemCount() { return items.size(); }

    static final class Holder extends RecyclerView.ViewHolder {
        private final ItemCharacterBinding binding;

        Holder(ItemCharacterBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
