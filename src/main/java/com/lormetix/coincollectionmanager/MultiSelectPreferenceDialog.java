/*
 * Dialog for a FixedMultiSelectListPreference that lists its entries with checkboxes, sorted by
 * label. onPrepareDialogBuilder copies the preference's entries, values and current selection into
 * parallel arrays ordered by label. The click handler updates checked by position, and
 * onDialogClosed turns the checked positions back into the set of values stored on the preference.
 * The three arrays must stay in the same order for the saved values to match what the user ticked.
 */
package com.lormetix.coincollectionmanager;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiSelectPreferenceDialog extends androidx.preference.PreferenceDialogFragmentCompat {
    private List<Choice> choices;
    private CharSequence[] entryValues;
    private boolean[] checked;

    public static MultiSelectPreferenceDialog newInstance(String key) {
        MultiSelectPreferenceDialog fragment = new MultiSelectPreferenceDialog();
        Bundle b = new Bundle(1);
        // getPreference in the base class looks up the preference through this "key" argument.
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        FixedMultiSelectListPreference pref = (FixedMultiSelectListPreference)getPreference();
        CharSequence[] entries = pref.getEntries();
        entryValues = pref.getEntryValues();
        checked = new boolean[entryValues.length];

        List<CharSequence> entryValuesList = Arrays.asList(entryValues);
        Set<String> values = pref.getValues();
        if (values != null) {
            for (String value : values) {
                // Stored values that are not among the entry values are ignored here and are not
                // kept on save.
                int index = entryValuesList.indexOf(value);
                if (index != -1) { checked[index] = true; }
            }
        }

        choices = new ArrayList<>();
        for (int i = 0; i < entryValuesList.size(); ++i) {
            choices.add(new Choice(entryValues[i].toString(), entries[i].toString(), checked[i]));
        }

        // Show the entries sorted by label, keeping values and checked states aligned
        Collections.sort(choices);
        // Writes the sorted order back into the arrays; for example, labels "beta" and "Alpha"
        // become "Alpha" and "beta", with their values and checks moved along.
        for (int i = 0; i < choices.size(); ++i) {
            entries[i] = choices.get(i).label;
            entryValues[i] = choices.get(i).value;
            checked[i] = choices.get(i).checked;
        }

        // which is a position in the sorted order, matching the rewritten checked array.
        builder.setMultiChoiceItems(entries, checked, (dialog, which, val) -> checked[which] = val);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // On cancel, nothing is written.
        if (positiveResult) {
            Set<String> values = new HashSet<>();
            for (int i = 0; i < choices.size(); ++i) {
                if (checked[i]) {
                    values.add(entryValues[i].toString());
                }
            }

            FixedMultiSelectListPreference pref = (FixedMultiSelectListPreference)getPreference();
            pref.setValues(values);
        }
    }

    private static class Choice implements Comparable<Choice> {
        String value, label;
        boolean checked;

        Choice(String value, String label, boolean checked) {
            this.value = value;
            this.label = label;
            this.checked = checked;
        }

        @Override
        public int compareTo(Choice o) {
            // Ignores case, so "alpha" sorts before "Beta" rather than after it.
            return label.compareToIgnoreCase(o.label);
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
