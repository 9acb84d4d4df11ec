/*
 * Adapts a list of PickerItem to a RecyclerView, using each item's type as the view type: 0
 * inflates a labelled cell, 1 a padding cell and 2 a spacer cell. Every holder records the item it
 * shows, so the picker reads the selected number back through TimePickerViewHolder.getValue.
 * setItems swaps in a new list and redraws all rows.
 */
package com.elvedor.timer.timer.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvedor.timer.timer.R;
import com.elvedor.timer.timer.model.PickerItem;

import java.util.ArrayList;
import java.util.List;

public class TimePickerAdapter extends RecyclerView.Adapter<TimePickerAdapter.TimePickerViewHolder> {
    /**
     * Starts empty, so getItemCount is 0 before setItems.
     */
    private List<PickerItem> items = new ArrayList<>();

    @Override
    public void onBindViewHolder(TimePickerViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    // Every view type is bound as an item holder; only the inflated layout differs.
    @Override
    public TimePickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return ItemViewHolder.inflate(parent);
            case 1:
                return PaddingViewHolder.inflate(parent);
            case 2:
                return SpacerViewHolder.inflate(parent);
            default:
                // Any other type from a PickerItem fails here when its row is first created.
                throw new IllegalArgumentException("Unsupported type");
        }
    }

    public void setItems(List<PickerItem> items) {
        // The caller's list is held by reference, so later edits to it show only after another
        // notify call.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    /**
     * Only its static inflate is called in this code; it wraps the cell_spacer layout in an
     * ItemViewHolder.
     */
    private static class SpacerViewHolder extends TimePickerViewHolder {
        private static ItemViewHolder inflate(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.cell_spacer, parent, false);
            return new ItemViewHolder(view);
        }

        protected SpacerViewHolder() {
            super(null);
        }
    }

    private static class PaddingViewHolder extends TimePickerViewHolder {
        private static ItemViewHolder inflate(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.cell_padding, parent, false);
            return new ItemViewHolder(view);
        }

        protected PaddingViewHolder() {
            super(null);
        }
    }

    /**
     * Looks up the label view once at construction, so bind only sets text. bind calls super
     * first, so getValue sees the new item.
     */
    private static class ItemViewHolder extends TimePickerViewHolder {
        TextView label;

        @Override
        public void bind(PickerItem item) {
            super.bind(item);
            label.setText(item.getLabel());
        }

        private static ItemViewHolder inflate(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.cell_item, parent, false);
            return new ItemViewHolder(view);
        }

        private ItemViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.label);
        }
    }

    /**
     * The type TimePickerView casts holders to. getValue needs bind to have run, since item is
     * null until then.
     */
    public static abstract class TimePickerViewHolder extends RecyclerView.ViewHolder {
        private PickerItem item;

        public TimePickerViewHolder(View itemView) {
            super(itemView);
        }

        public long getValue() {
            return item.getValue();
        }

        public void bind(PickerItem item) {
            this.item = item;
        }
    }
}
