/*
 * Lets the user assign one entry value to each of a fixed number of rows, inside a preference
 * dialog. onBindDialogView builds the entry list sorted by label and creates one slot per row,
 * with the placeholder value "0". It then restores saved "index@@@value" strings into those slots
 * and fills a ListView in which every row has a spinner over the same sorted entries. Spinner
 * selections write straight into the row's ChoiceEntry, and on a positive close onDialogClosed
 * encodes the rows back into a string set on the preference. onBindDialogView must run before
 * onDialogClosed, because only it creates selectedItems.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemChoosePreferenceFragment extends androidx.preference.PreferenceDialogFragmentCompat {

    /**
     * Entries sorted by label, ignoring case; positions here match the spinner adapter and the
     * labels list.
     */
    private List<ChoiceEntry> items;
    /**
     * One entry per row, exactly getRowCount() long; spinner listeners change these objects in
     * place.
     */
    private List<ChoiceEntry> selectedItems;
    /**
     * Holds entry values, not display labels, in the same order as items, so indexOf on a value
     * gives its spinner position.
     */
    private List<CharSequence> labels;
    private ChoiceSpinnerAdapter spinnerAdapter;

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // remember if the user selected a value
        if (positiveResult) {
            // The row index prefix keeps equal values in different rows apart in the Set and tells
            // onBindDialogView which row each belongs to; rows holding "5" and "5" are saved as
            // "0@@@5" and "1@@@5".
            Set<String> savedValues = new HashSet<>();
            for (int i = 0; i < selectedItems.size(); i++)
                savedValues.add(i + "@@@" + selectedItems.get(i).value);
            ((ItemChoosePreference) getPreference()).setValues(savedValues);
        }
    }

    public static ItemChoosePreferenceFragment newInstance(String key) {
        ItemChoosePreferenceFragment fragment = new ItemChoosePreferenceFragment();
        Bundle args = new Bundle(1);
        // The preference key goes under the "key" argument, which the base dialog class uses to
        // find its preference.
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        int i;
        androidx.fragment.app.FragmentActivity thisActivity = getActivity();

        ListView listView = view.findViewById(android.R.id.list);

        ItemChoosePreference targetPreference = (ItemChoosePreference)getPreference();
        CharSequence[] allEntries = targetPreference.getEntries();
        CharSequence[] allValues = targetPreference.getEntryValues();
        int rows = targetPreference.getRowCount();

        items = new ArrayList<>();

        // Pairs each value with the entry at the same index, so the entries array must be at least
        // as long as the values array.
        for (i = 0; i < allValues.length; ++i)
            items.add(new ChoiceEntry(allValues[i].toString(), allEntries[i].toString(), 0));
        Collections.sort(items);
        spinnerAdapter = new ChoiceSpinnerAdapter(thisActivity, items);
        labels = new ArrayList<>();
        for (i = 0; i < items.size(); ++i)
            labels.add(items.get(i).value);

        selectedItems = new ArrayList<>();
        // A row with no valid saved value keeps value "0" and an empty label, and is saved that
        // way on OK.
        for (i = 0; i < rows; ++i)
            selectedItems.add(new ChoiceEntry("0", "", i));

        Set<String> chosenCriterias = targetPreference.getValues();
        if (chosenCriterias != null)
            for (String chosenCriteria : chosenCriterias) {
                // Strings that do not split into exactly two parts, whose index is outside 0 to
                // rows-1, or whose value is no longer an entry value are skipped; a non-numeric
                // index makes parseInt throw NumberFormatException.
                String[] index_value = chosenCriteria.split("@@@");
                if (index_value.length == 2) {
                    int chosenIndex = Integer.parseInt(index_value[0]);
                    if (chosenIndex >= 0 && chosenIndex < rows) {
                        int labelIndex = labels.indexOf(index_value[1]);
                        if (labelIndex != -1) {
                            selectedItems.get(chosenIndex).value = index_value[1];
                            // The label is looked up from the current entries rather than saved,
                            // so a renamed entry shows its new label.
                            selectedItems.get(chosenIndex).label = items.get(labelIndex).label;
                        }
                    }
                }
            }

        ChoiceRowAdapter adapter = new ChoiceRowAdapter(thisActivity, selectedItems);
        listView.setAdapter(adapter);
    }

    /**
     * Ordered by label ignoring case, which sets the spinner order; toString returns the label.
     */
    static class ChoiceEntry implements Comparable<ChoiceEntry> {
        String value; // id
        String label;

        ChoiceEntry(String value, String label, int index) {
            this.value = value;
            this.label = label;
        }

        @Override
        public int compareTo(ChoiceEntry other) {
            return label.compareToIgnoreCase(other.label);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private static class ChoiceViewHolder {
        TextView idText;
        TextView labelText;
        Spinner spinner;
    }

    /**
     * A single instance serves the spinners of every row; its view holder uses only labelText.
     */
    private static class ChoiceSpinnerAdapter extends ArrayAdapter<ChoiceEntry> {
        final Context context;
        private Preferences themeHelper;

        ChoiceSpinnerAdapter(Context context, List<ChoiceEntry> modelsArrayList) {
            super(context, 0, modelsArrayList);
            this.context = context;
            themeHelper = Preferences.getInstance();
        }

        private View createItemView(int position, View convertView, ViewGroup parent, int layoutResId) {
            final ChoiceEntry item = getItem(position);
            View view;
            ChoiceViewHolder holder;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
                holder = new ChoiceViewHolder();
                holder.labelText = view.findViewById(android.R.id.text1);
                view.setTag(holder);
            } else {
                view = convertView; // as is
                holder = (ChoiceViewHolder) view.getTag();
            }

            holder.labelText.setText(item.label);

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // получаем элемент для отображения в раскрытом списке
            View view = createItemView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
            // Runs on every call, so recycled dropdown views also get the background for the
            // current themeMode: the dark selector when it is 2, the light one otherwise.
            if (themeHelper.themeMode == 2)
                view.setBackgroundResource(R.drawable.preference_list_selector_dark);
            else
                view.setBackgroundResource(R.drawable.preference_list_selector_light);

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // получаем элемент для отображения в свернутом виде
            return createItemView(position, convertView, parent, android.R.layout.simple_spinner_item);
        }
    }

    // For list of items
    private class ChoiceRowAdapter extends ArrayAdapter<ChoiceEntry> {
        /**
         * An inner, non-static class, so its views read the fragment's items, labels and
         * spinnerAdapter.
         */
        private List<ChoiceEntry> choices;
        private Context context;

        ChoiceRowAdapter(Context context, List<ChoiceEntry> modelsArrayList) {
            super(context, 0, modelsArrayList);

            this.context = context;
            choices = modelsArrayList;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.item_choose_preference_row, parent, false);
                ChoiceViewHolder holder = new ChoiceViewHolder();
                holder.idText = view.findViewById(R.id.rowId);
                holder.spinner = view.findViewById(R.id.spinnerText);

                holder.spinner.setAdapter(spinnerAdapter);
                // Created once per inflated row; it finds the row's entry through the spinner tag
                // when an event fires, so it follows whatever row the view is bound to.
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int newPosition, long id) {
                        // Called when a new item was selected (in the Spinner)
                        ChoiceEntry entry = (ChoiceEntry) parent.getTag();
                        // Selecting position 0 is ignored while the row holds a value that is not
                        // an entry value, such as the "0" placeholder. getView shows position 0
                        // for such rows, so the resulting event leaves the row unset instead of
                        // giving it the first entry.
                        if (newPosition == 0 && labels.indexOf(entry.value) == -1)
                            return;
                        // The entry is the same object held in selectedItems, so onDialogClosed
                        // sees this change.
                        entry.value = items.get(newPosition).value;
                        entry.label = items.get(newPosition).label;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // do nothing
                    }
                });

                view.setTag(holder);
            } else {
                view = convertView;
            }

            ChoiceViewHolder holder = (ChoiceViewHolder) view.getTag();
            if (holder != null) {
                // The tag is reset on each bind so a recycled view's listener writes into the row
                // now shown.
                holder.spinner.setTag(choices.get(position));
                // Moves the spinner to the row's stored value. If the value is not found, the
                // spinner shows the first entry.
                int labelIndex = labels.indexOf(choices.get(position).value);
                holder.spinner.setSelection(labelIndex != -1 ? labelIndex : 0);
                // The row's id text shows the stored value, not the label.
                holder.idText.setText(String.valueOf(choices.get(position).value));
            }

            return view;
        }
    }

}
