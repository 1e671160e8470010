/*
 * Dialog for an OrderedMultiSelectListPreference where the user ticks entries and moves them up or
 * down. onBindDialogView builds an OrderedItem for each entry value, applies the stored
 * "position@@@value@@@selected" strings, sorts, and renumbers positions 0..n-1 so each item's
 * position equals its list index. The adapter's arrow buttons rely on that index match: they swap
 * content between neighbouring items instead of moving objects. On a positive close,
 * onDialogClosed writes every item, selected or not, back as a set of encoded strings.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrderedMultiSelectDialog extends PreferenceDialogFragmentCompat {
    private List<OrderedItem> items;
    private OrderedItemAdapter adapter;

    @Override
    public void onDialogClosed(boolean which) {
        // A negative close leaves the stored value untouched.
        if (!which)
            return;

        // A HashSet has no order, so each string's position prefix is what keeps the order.
        Set<String> newValues = new HashSet<>();
        for (int i = 0; i < items.size(); i++)
            newValues.add(items.get(i).toString());

        OrderedMultiSelectListPreference pref = (OrderedMultiSelectListPreference) getPreference();
        pref.setSelectedValues(newValues);
    }

    /**
     * PreferenceDialogFragmentCompat looks up its preference by the "key" argument, so the key
     * must be set before the dialog is shown.
     */
    public static OrderedMultiSelectDialog newInstance(String forKey) {
        final OrderedMultiSelectDialog fragment = new OrderedMultiSelectDialog();
        final Bundle args = new Bundle(1);
        args.putString("key", forKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        final FragmentActivity context = getActivity();
        ListView listView = view.findViewById(android.R.id.list);
        final OrderedMultiSelectListPreference pref = (OrderedMultiSelectListPreference) getPreference();

        final CharSequence[] entries = pref.getEntries();
        final CharSequence[] values = pref.getEntryValues();
        items = new ArrayList<>();

        // Entries and values are paired by index. Each item starts unselected at its entry index.
        for (int i = 0; i < values.length; i++)
            items.add(new OrderedItem(values[i].toString(), entries[i].toString(), false, i));

        final List<CharSequence> allValues = Arrays.asList(values);
        Set<String> orderedValues = pref.getSelectedValues();

        // stored items have the form "position@@@value@@@selected"
        if (orderedValues != null) {
            for (String itemStr : orderedValues) {
                // Strings without exactly three parts are skipped, as are values not among the
                // entry values. For example, "2@@@gold@@@1" with values [silver, gold] gives the
                // item at index 1 position 2, selected.
                String[] tokens = itemStr.split("@@@");
                if (tokens.length != 3)
                    continue;

                String orderS = tokens[0];
                String valueS = tokens[1];
                boolean selected = tokens[2].equalsIgnoreCase("1");
                int index = allValues.indexOf(valueS);
                if (index != -1) {
                    OrderedItem item = items.get(index);
                    item.position = Integer.parseInt(orderS);
                    item.selected = selected;
                }
            }
        }

        // Sorting, then renumbering: selected items stored at positions 5 and 2, with unselected
        // titles "Zinc" and "Alpha", become 2, 5, Alpha, Zinc, and are then renumbered to
        // positions 0 to 3.
        Collections.sort(items);

        for (int i = 0; i < items.size(); i++)
            items.get(i).position = i;

        adapter = new OrderedItemAdapter(context, items);
        listView.setAdapter(adapter);
    }

    private static class RowViewHolder {
        TextView label;
        CheckBox checkBox;
        ImageButton upButton;
        ImageButton downButton;
    }

    static class OrderedItem implements Comparable<OrderedItem> {
        String value;
        String title;
        boolean selected;
        int position;

        OrderedItem(String value, String title, boolean selected, int order) {
            this.value = value;
            this.title = title;
            this.selected = selected;
            this.position = order;
        }

        // selected items first in their stored order, the rest by title
        @Override
        public int compareTo(OrderedItem other) {
            if (selected && other.selected)
                return position - other.position;
            if (selected)
                return -1;
            if (other.selected)
                return 1;
            return title.compareToIgnoreCase(other.title);
        }

        @Override
        public String toString() {
            // Builds the same three-part form that onBindDialogView parses; "1" marks selected.
            return position + "@@@" + value + "@@@" + (selected ? "1" : "0");
        }
    }

    private class OrderedItemAdapter extends ArrayAdapter<OrderedItem> {
        private Context context;
        private List<OrderedItem> items;
        private int upIconRes;
        private int downIconRes;

        OrderedItemAdapter(Context context, List<OrderedItem> objects) {
            super(context, 0, objects);
            this.context = context;
            this.items = objects;

            // Theme mode 2 uses its own pair of arrow icons; other modes use the black drawables.
            if (Preferences.getInstance().themeMode == 2) {
                upIconRes = 2131230876;
                downIconRes = 2131230874;
            } else {
                upIconRes = R.drawable.ic_arrow_drop_up_black_24dp;
                downIconRes = R.drawable.ic_arrow_drop_down_black_24dp;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ordered_multi_list_preference_row, parent, false);

                final RowViewHolder holder = new RowViewHolder();
                holder.label = convertView.findViewById(R.id.rowText);

                holder.checkBox = convertView.findViewById(R.id.checkbox);
                // The item is read from the checkbox tag, which getView re-points on every bind.
                // The tag is set before setChecked runs, so the listener writes the value back to
                // the right item.
                holder.checkBox.setOnCheckedChangeListener((cB, newState) -> {
                    OrderedItem item = (OrderedItem) holder.checkBox.getTag();
                    item.selected = cB.isChecked();
                });

                holder.upButton = convertView.findViewById(R.id.btnUp);
                holder.upButton.setOnClickListener(v -> {
                    OrderedItem item = (OrderedItem) holder.checkBox.getTag();
                    // Moving up swaps value, title and selected with the item at position-1.
                    // Positions stay where they are, so each object keeps its list index. For
                    // example, the row at 3 trades content with row 2.
                    if (item.position > 0) {
                        OrderedItem upperItem = items.get(item.position - 1);

                        String tmp1 = item.value;
                        String tmp2 = item.title;
                        boolean tmp3 = item.selected;

                        item.value = upperItem.value;
                        item.title = upperItem.title;
                        item.selected = upperItem.selected;

                        upperItem.value = tmp1;
                        upperItem.title = tmp2;
                        upperItem.selected = tmp3;

                        adapter.notifyDataSetChanged();
                    }
                });

                holder.downButton = convertView.findViewById(R.id.btnDown);
                holder.downButton.setOnClickListener(v -> {
                    OrderedItem item = (OrderedItem) holder.checkBox.getTag();
                    // The bound is the dialog's items list, which is the same list the adapter was
                    // given.
                    if (item.position + 1 < OrderedMultiSelectDialog.this.items.size()) {
                        OrderedItem lowerItem = items.get(item.position + 1);

                        String tmp1 = item.value;
                        String tmp2 = item.title;
                        boolean tmp3 = item.selected;

                        item.value = lowerItem.value;
                        item.title = lowerItem.title;
                        item.selected = lowerItem.selected;

                        lowerItem.value = tmp1;
                        lowerItem.title = tmp2;
                        lowerItem.selected = tmp3;

                        adapter.notifyDataSetChanged();
                    }
                });

                convertView.setTag(holder);
                holder.checkBox.setTag(items.get(position));
            } else {
                final RowViewHolder holder = (RowViewHolder) convertView.getTag();
                holder.checkBox.setTag(items.get(position));
            }

            // Binds label, check state and icons for both new and recycled rows.
            final RowViewHolder holder = (RowViewHolder) convertView.getTag();
            if (holder != null) {
                holder.label.setText(items.get(position).title);
                holder.checkBox.setChecked(items.get(position).selected);
                holder.upButton.setImageResource(upIconRes);
                holder.downButton.setImageResource(downIconRes);
            }

            return convertView;
        }
    }
}
