package com.melsalio.eq;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Lists preset names with checkboxes. It records whether each position is ticked so the dialog
 * can read the selection.
 */
class RemovePresetAdapter extends RecyclerView.Adapter<RemovePresetAdapter.RecyclerViewHolder> {

    private String[] items;
    private boolean[] checked;

    RemovePresetAdapter(String[] items) {
        this.items = items;
        // Same length as items. Kept apart from the rows, since a row is reused for other presets.
        checked = new boolean[items.length];
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {

        TextView presetName;
        CheckBox presetBox;

        RecyclerViewHolder(View itemView) {
            super(itemView);

            presetName = itemView.findViewById(R.id.remove_list_item_name);
            presetBox = itemView.findViewById(R.id.remove_list_item_checkbox);
        }
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.remove_preset_list_item, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, final int position) {
        holder.presetName.setText(items[position]);
        // The listener is cleared first, so showing this preset's state changes no other preset.
        holder.presetBox.setOnCheckedChangeListener(null);
        holder.presetBox.setChecked(checked[position]);
        holder.presetBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton box, boolean isChecked) {
                checked[position] = isChecked;
            }
        });
        // Tapping the name toggles the checkbox too, so the whole row is a tap target.
        holder.presetName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.presetBox.setChecked(!holder.presetBox.isChecked());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    boolean isChecked(int position) {
        return checked[position];
    }

    String getPresetName(int position) {
        return items[position];
    }
}
