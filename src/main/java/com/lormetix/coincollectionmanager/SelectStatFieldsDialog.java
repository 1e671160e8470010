/*
 * Dialog that lists the coin table's statistics items as rows with four checkboxes. The saved CSV
 * under "statString" in default shared preferences is applied to a freshly built StatItemList. The
 * checkboxes edit the StatItem objects directly. OK, when a dialogListener is set, saves
 * statCalculator.toCsv() and notifies the listener. While showHints is set, the min and max boxes
 * do not edit items: tapping one unchecks it and calls Preferences.showLimitedInfo.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.FileUtils;

import java.util.List;

public class SelectStatFieldsDialog extends BaseDialogFragment {
    private StatItemList statCalculator;
    private Preferences settings;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        settings = Preferences.getInstance();

        // inflate list view from xml
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The catalog layout is reused only for its android.R.id.list ListView.
        View layoutView = inflater.inflate(R.layout.catalog, null);

        // build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_count_fields);
        builder.setView(layoutView);

        // look up the coin table fields
        CoinFieldRegistry fd = (CoinFieldRegistry) Database.getInstance(context).findTable("coin");

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        builder.setNegativeButton(android.R.string.cancel, null);
        // Saving happens only when a listener is set; the listener gets an empty Bundle.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (dialogListener != null) {
                Bundle args = new Bundle();
                saveStatString(sharedPref, statCalculator.toCsv());
                dialogListener.onPositiveClick(dialog, args);
            }
            dialog.dismiss();
        });

        // create stat. calculator
        statCalculator = fd.buildStatList();
        // On first use the stored string is "", the default from loadStatString.
        statCalculator.updateFromString(loadStatString(sharedPref));
        List<StatItem> items = statCalculator.getItems();

        StatItemAdapter dataAdapter = new StatItemAdapter(context, 0, items);

        ListView listView = layoutView.findViewById(android.R.id.list);
        listView.setAdapter(dataAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        return builder.create();
    }

    private String loadStatString(SharedPreferences sharedPref) {
        FileUtils.logDebug("statString: " + sharedPref.getString("statString", ""));
        return sharedPref.getString("statString", "");
    }

    private void saveStatString(SharedPreferences sharedPref, String statString) {
        FileUtils.logDebug("statString: " + statString);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("statString", statString);
        // apply writes to disk asynchronously; the in-memory value changes at once.
        editor.apply();
    }

    private static class StatItemViewHolder {
        TextView fieldNameView;
        TextView statNameView;
        CheckBox sumBox;
        CheckBox avgBox;
        CheckBox minBox;
        CheckBox maxBox;
    }

    private class StatItemAdapter extends ArrayAdapter<StatItem> {
        private final Context context;
        private List<StatItem> items;

        StatItemAdapter(Context context, int resId, List<StatItem> items) {
            super(context, resId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.statitem_row_view, parent, false);

                StatItemViewHolder viewHolder = new StatItemViewHolder();
                viewHolder.fieldNameView = convertView.findViewById(R.id.statFieldName);
                viewHolder.statNameView = convertView.findViewById(R.id.statName);
                viewHolder.avgBox = convertView.findViewById(R.id.checkAvg);
                viewHolder.sumBox = convertView.findViewById(R.id.checkSum);
                viewHolder.minBox = convertView.findViewById(R.id.checkMin);
                viewHolder.maxBox = convertView.findViewById(R.id.checkMax);

                // Every listener reads the row's item from avgBox's tag, the single place the item
                // is stored. The mapping is avg to visible, sum to enabled, min to marked and max
                // to locked.
                viewHolder.avgBox.setOnCheckedChangeListener((cB, newState) -> {
                    StatItem item = (StatItem) viewHolder.avgBox.getTag();
                    item.visible = cB.isChecked();
                });
                viewHolder.sumBox.setOnCheckedChangeListener((cB, newState) -> {
                    StatItem item = (StatItem) viewHolder.avgBox.getTag();
                    item.enabled = cB.isChecked();
                });

                if (settings.showHints) {
                    // showHints is read when the row is created, so a recycled row keeps the
                    // listener chosen then; in hint mode the item's marked flag is never changed.
                    viewHolder.minBox.setOnClickListener(v -> {
                        viewHolder.minBox.setChecked(false);
                        Preferences.showLimitedInfo(context);
                    });
                } else {
                    viewHolder.minBox.setOnCheckedChangeListener((cB, newState) -> {
                        StatItem item = (StatItem) viewHolder.avgBox.getTag();
                        item.marked = cB.isChecked();
                    });
                }

                if (settings.showHints) {
                    viewHolder.maxBox.setOnClickListener(v -> {
                        viewHolder.maxBox.setChecked(false);
                        Preferences.showLimitedInfo(context);
                    });
                } else {
                    viewHolder.maxBox.setOnCheckedChangeListener((cB, newState) -> {
                        StatItem item = (StatItem) viewHolder.avgBox.getTag();
                        item.locked = cB.isChecked();
                    });
                }

                convertView.setTag(viewHolder);
                // The tag is set before the binding below calls setChecked, so the listeners fired
                // by setChecked write to this row's item.
                viewHolder.avgBox.setTag(items.get(position));
            } else {
                StatItemViewHolder viewHolder = (StatItemViewHolder) convertView.getTag();
                viewHolder.avgBox.setTag(items.get(position));
            }

            StatItemViewHolder holder = (StatItemViewHolder) convertView.getTag();
            if (holder != null) {
                holder.fieldNameView.setText(items.get(position).code);
                holder.statNameView.setText(items.get(position).label);
                holder.sumBox.setChecked(items.get(position).enabled);
                holder.avgBox.setChecked(items.get(position).visible);
                // In hint mode the min and max boxes always show unchecked, whatever the item
                // holds.
                holder.minBox.setChecked(!settings.showHints && items.get(position).marked);
                holder.maxBox.setChecked(!settings.showHints && items.get(position).locked);
            }

            return convertView;
        }
    }
}
