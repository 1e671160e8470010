/*
 * Shows a list preference as a single-choice dialog whose rows pair an image with a label, with a
 * check mark on the currently saved value. onPrepareDialogBuilder turns the preference's entries,
 * entry values and image ids into ListItem rows and hands them to ImageListAdapter. Tapping a row
 * records its index in selectedIndex and reports a positive click, then dismisses the dialog.
 * onDialogClosed reads that index back and saves the matching entry value if the change listener
 * accepts it.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageListPreferenceDialog extends androidx.preference.ListPreferenceDialogFragmentCompat {

    /**
     * Position of the tapped row, written by the row click listener and read in onDialogClosed to
     * pick the entry value to save.
     */
    private int selectedIndex;

    /**
     * Stores the preference key under "key", the argument the base dialog fragment reads to find
     * its preference, so instances should come from here.
     */
    public static ImageListPreferenceDialog newInstance(String key) {
        ImageListPreferenceDialog fragment = new ImageListPreferenceDialog();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        androidx.fragment.app.FragmentActivity context = this.getActivity();
        ImageListPreference iconListPref = (ImageListPreference) this.getPreference();
        int[] imageList = iconListPref.getImageIds();
        CharSequence[] entryValues = iconListPref.getEntryValues();
        CharSequence[] entries = iconListPref.getEntries();
        String savedValue = iconListPref.getValue();
        List<ListItem> list = new ArrayList<>();
        // The three arrays are read as parallel arrays by the same index i, with the row count
        // taken from entryValues.
        for (int i = 0; i < entryValues.length; i++) {
            list.add(new ListItem((String) entryValues[i], imageList[i], (String) entries[i]));
        }
        ImageListAdapter arrayAdapter = new ImageListAdapter(context, list, savedValue);
        // A tap commits at once: -1 is DialogInterface.BUTTON_POSITIVE, so the later close is
        // reported to onDialogClosed as positive.
        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            selectedIndex = which;
            onClick(dialog, -1);
            dialog.dismiss();
        });
        // Passing null text removes the OK button, because selecting a row already commits the
        // choice.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        ImageListPreference iconListPref = (ImageListPreference) this.getPreference();
        // Cancelling or pressing back gives positiveResult false, so nothing is saved.
        if (positiveResult && selectedIndex >= 0) {
            String value = iconListPref.getEntryValues()[selectedIndex].toString();
            // The change listener can veto the value; setValue runs only when it returns true.
            if (iconListPref.callChangeListener((Object) value)) {
                iconListPref.setValue(value);
            }
        }
    }

    /**
     * Data for one row: the text shown, the image resource drawn beside it and the entry value it
     * stands for.
     */
    private static class ListItem {
        String label;
        int imageResId;
        String value;

        ListItem(String value, int imageResId, String label) {
            this.value = value;
            this.imageResId = imageResId;
            this.label = label;
        }
    }

    /**
     * Resource id 0 is passed to the superclass because getView inflates its own row layout.
     */
    private static class ImageListAdapter extends ArrayAdapter<ListItem> {
        private Context context;
        private String selectedValue;

        ImageListAdapter(Context context, List<ListItem> list, String selectedValue) {
            super(context, 0, list);
            this.context = context;
            this.selectedValue = selectedValue;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListItem item = this.getItem(position);
            // Only a new row view is inflated and given a ViewHolder, so recycled rows skip the
            // findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.image_list_preference_row, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.checkedTextView = convertView.findViewById(R.id.checkedtextbox);
                holder.imageView = convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder != null) {
                holder.checkedTextView.setText(item.label);
                holder.imageView.setImageResource(item.imageResId);
                // The check mark follows the value saved when the dialog opened; it is not moved
                // on tap because a tap closes the dialog.
                holder.checkedTextView.setChecked(item.value.equals(selectedValue));
            }
            return convertView;
        }
    }

    private static class ViewHolder {
        CheckedTextView checkedTextView;
        ImageView imageView;
    }
}
