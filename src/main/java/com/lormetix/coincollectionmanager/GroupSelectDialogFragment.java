/*
 * Lets the user pick up to three grouping fields for each of two rows, reads the previous choice
 * from default shared preferences and writes the new one back there. The saved code strings for
 * each row go into a GroupList. Each code is looked up in the full list that the coin table
 * offers, and that gives the starting position of each spinner. When the positive button is
 * pressed, the non-first selections are packed into each row's GroupList in spinner order. The
 * lists are saved as joined codes, and then the content listener is told to show the next step.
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
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;

import java.util.List;

/**
 * The spinner fields must stay as fields because the positive-button lambda reads them after
 * onCreateDialog has returned.
 */
public class GroupSelectDialogFragment extends BaseDialogFragment {

    /**
     * The first digit is the row (1 or 2), and the second is the slot within that row (1 to 3).
     */
    private Spinner spinnerGroup11;
    private Spinner spinnerGroup12;
    private Spinner spinnerGroup13;
    private Spinner spinnerGroup21;
    private Spinner spinnerGroup22;
    private Spinner spinnerGroup23;

    /**
     * One adapter instance is shared by all six spinners, so a spinner position means the same
     * GroupItem in each of them.
     */
    private GroupAdapter groupAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.edit_stat, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_group_fields);
        builder.setView(view);

        // The "coin" table is cast to CoinFieldRegistry; the cast throws if the table registered
        // under that name is of another type.
        Database catalogDb = Database.getInstance(context);
        CoinFieldRegistry table = (CoinFieldRegistry) catalogDb.findTable("coin");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // The two lists first hold the saved choices; the positive button later clears them and
        // refills them with the new selection.
        GroupList groups1 = new GroupList();
        GroupList groups2 = new GroupList();

        groups1.parseGroups(loadGroups(pref, 1));
        groups2.parseGroups(loadGroups(pref, 2));

        // This is the full set of groups; spinner positions are indexes into it, and indexOfCode
        // maps a saved code back to one of those positions.
        GroupList groups = table.buildGroupList();

        groupAdapter = new GroupAdapter(context, groups.getGroups());

        spinnerGroup11 = view.findViewById(R.id.spinnerGroup11);
        spinnerGroup11.setAdapter(groupAdapter);
        // A slot whose saved row has too few entries, or whose code is not found (a negative
        // index), falls back to position 0. For example, if row 1 has two saved codes, the third
        // spinner starts at 0.
        int position = 0;
        if (groups1.getGroups().size() >= 1) {
            position = groups.indexOfCode(groups1.getGroup(0).key);
            if (position < 0)
                position = 0; // Select first entry
        }
        spinnerGroup11.setSelection(position);

        spinnerGroup12 = view.findViewById(R.id.spinnerGroup12);
        spinnerGroup12.setAdapter(groupAdapter);
        position = 0;
        if (groups1.getGroups().size() >= 2) {
            position = groups.indexOfCode(groups1.getGroup(1).key);
            if (position < 0)
                position = 0; // Select first entry
        }
        spinnerGroup12.setSelection(position);

        spinnerGroup13 = view.findViewById(R.id.spinnerGroup13);
        spinnerGroup13.setAdapter(groupAdapter);
        position = 0;
        if (groups1.getGroups().size() >= 3) {
            position = groups.indexOfCode(groups1.getGroup(2).key);
            if (position < 0)
                position = 0; // Select first entry
        }
        spinnerGroup13.setSelection(position);

        spinnerGroup21 = view.findViewById(R.id.spinnerGroup21);
        spinnerGroup21.setAdapter(groupAdapter);
        position = 0;
        if (groups2.getGroups().size() >= 1) {
            position = groups.indexOfCode(groups2.getGroup(0).key);
            if (position < 0)
                position = 0; // Select first entry
        }
        spinnerGroup21.setSelection(position);

        spinnerGroup22 = view.findViewById(R.id.spinnerGroup22);
        spinnerGroup22.setAdapter(groupAdapter);
        position = 0;
        if (groups2.getGroups().size() >= 2) {
            position = groups.indexOfCode(groups2.getGroup(1).key);
            if (position < 0)
                position = 0; // Select first entry
        }
        spinnerGroup22.setSelection(position);

        spinnerGroup23 = view.findViewById(R.id.spinnerGroup23);
        spinnerGroup23.setAdapter(groupAdapter);
        position = 0;
        if (groups2.getGroups().size() >= 3) {
            position = groups.indexOfCode(groups2.getGroup(2).key);
            if (position < 0)
                position = 0; // Select first entry
        }
        spinnerGroup23.setSelection(position);

        builder.setNegativeButton(android.R.string.cancel, null);
        // The positive button is labelled "next", and the bundle it sends carries showNext=true so
        // the listener can move on to the next screen.
        builder.setPositiveButton(R.string.next,
            (dialog, which) -> {

                // Collect the selected groups of both rows
                groups1.clearGroups();
                groups2.clearGroups();
                // Position 0 is never saved. Skipped slots close up, so picking only slot 12 saves
                // one code, and on reopening that code is shown in slot 11.
                if (spinnerGroup11.getSelectedItemPosition() > 0) {
                    GroupItem group = groupAdapter.getItem(spinnerGroup11.getSelectedItemPosition());
                    // The third argument is the row number, the same number used in the preference
                    // key.
                    groups1.addGroup(new GroupItem(group.name, group.key, 1));
                }
                if (spinnerGroup12.getSelectedItemPosition() > 0) {
                    GroupItem group = groupAdapter.getItem(spinnerGroup12.getSelectedItemPosition());
                    groups1.addGroup(new GroupItem(group.name, group.key, 1));
                }
                if (spinnerGroup13.getSelectedItemPosition() > 0) {
                    GroupItem group = groupAdapter.getItem(spinnerGroup13.getSelectedItemPosition());
                    groups1.addGroup(new GroupItem(group.name, group.key, 1));
                }
                if (spinnerGroup21.getSelectedItemPosition() > 0) {
                    GroupItem group = groupAdapter.getItem(spinnerGroup21.getSelectedItemPosition());
                    groups2.addGroup(new GroupItem(group.name, group.key, 2));
                }
                if (spinnerGroup22.getSelectedItemPosition() > 0) {
                    GroupItem group = groupAdapter.getItem(spinnerGroup22.getSelectedItemPosition());
                    groups2.addGroup(new GroupItem(group.name, group.key, 2));
                }
                if (spinnerGroup23.getSelectedItemPosition() > 0) {
                    GroupItem group = groupAdapter.getItem(spinnerGroup23.getSelectedItemPosition());
                    groups2.addGroup(new GroupItem(group.name, group.key, 2));
                }

                // Save groups as codes in preferences
                saveGroups(pref, groups1.joinCodes(), 1);
                saveGroups(pref, groups2.joinCodes(), 2);

                // The selection is saved before the listener runs, so a listener that reads the
                // preferences sees the new codes.
                if (contentListener != null) {
                    Bundle args = new Bundle();
                    args.putBoolean("showNext", true);
                    contentListener.onPositiveClick(dialog, args);
                }
                dialog.dismiss();
            });
        return builder.create();
    }

    /**
     * Writes to the key "statGroup" plus the row number, e.g. "statGroup2". apply() commits to
     * memory at once and writes to disk in the background.
     */
    private void saveGroups(SharedPreferences pref, String value, int groupNumber) {
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString("statGroup" + groupNumber, value);
        prefEditor.apply();
    }

    /**
     * An unset key yields the empty string, which is what parseGroups receives on first use.
     */
    private String loadGroups(SharedPreferences pref, int groupNumber) {
        return pref.getString("statGroup" + groupNumber, "");
    }

    /**
     * Draws each GroupItem by its name in both the closed spinner and its drop-down, reusing
     * recycled rows through an ItemViewHolder tag.
     */
    private static class GroupAdapter extends ArrayAdapter<GroupItem> {

        final Context context;

        GroupAdapter(Context context, List<GroupItem> groups) {
            // The layout resource passed here is 0 because both getView and getDropDownView
            // inflate their own layouts in getRowView.
            super(context, 0, groups);
            this.context = context;
        }

        /**
         * Each layout passed in must contain a TextView with id android.R.id.text1, or textName is
         * null and setText fails.
         */
        private View getRowView(int position, View convertView, ViewGroup parent, int resource) {
            final GroupItem item = getItem(position);

            ItemViewHolder holder;
            // A new row is inflated and tagged with its holder only when there is no recycled
            // view; a recycled view already carries its holder in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(resource, parent, false);
                holder = new ItemViewHolder();
                holder.textName = convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            holder.textName.setText(item.name);

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent, R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent, R.layout.simple_spinner_item);
        }
    }
}
