/*
 * Shows region rows through the cursor loader and list machinery of CoinListFragment, using the
 * "region" query and a cursor adapter that prints each region with its country. The toolbar
 * subtitle shows the country held in settings; changing that country clears the filters of five
 * related tables and asks the list loader to reload. Action mode offers edit, delete and a group
 * change of country, each ending in an AsyncTask that holds the fragment weakly, writes through
 * catalogDb and then signals eventBus or selects the affected row.
 */
package com.lormetix.coincollectionmanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lormetix.common.AndroidUtils;
import com.lormetix.common.ConfirmDialogFragment;
import com.lormetix.common.PositiveDialogListener;

import java.lang.ref.WeakReference;

public class RegionListFragment extends CoinListFragment {
    /**
     * Country id for the region editor: set when the editor opens, replaced by its country picker,
     * and read when the edit is saved.
     */
    private long selectedCountryId;

    /**
     * Both outcomes of the country dialog end in resetCountryFilters: the primary listener copies
     * the chosen country, and the picker listener replaces it with an empty CountryItem.
     */
    private void showCountryDialog() {
        if (getActivity() == null) {
            return;
        }
        CountryDialog dialog = new CountryDialog();
        dialog.setCancelable(true);
        dialog.primaryListener = (dialog1, args) -> {
            CountryItem country = args.getParcelable("country");
            if (country != null) {
                // copyFrom changes the settings' country object in place, so later reads of
                // settings.getCountry see the new value.
                settings.getCountry().copyFrom(country);
                resetCountryFilters();
            }
        };

        dialog.pickerListener = (dialog1, which) -> {
            settings.getCountry().copyFrom(new CountryItem());
            resetCountryFilters();
        };

        dialog.show(getActivity().getSupportFragmentManager(), "get_country_view");
    }

    /**
     * Clears the stored filter item of mint, munit, region, series and ruler, marks each of those
     * table positions checked on eventBus, and then reloads this list and refreshes the subtitle.
     */
    private void resetCountryFilters() {
        catalogDb.findTable("mint").setFilterItem(null);
        catalogDb.findTable("munit").setFilterItem(null);
        catalogDb.findTable("region").setFilterItem(null);
        catalogDb.findTable("series").setFilterItem(null);
        catalogDb.findTable("ruler").setFilterItem(null);

        int key = catalogDb.getTablePosition("mint");
        eventBus.setChecked(key, true);
        key = catalogDb.getTablePosition("munit");
        eventBus.setChecked(key, true);
        key = catalogDb.getTablePosition("region");
        eventBus.setChecked(key, true);
        key = catalogDb.getTablePosition("series");
        eventBus.setChecked(key, true);
        key = catalogDb.getTablePosition("ruler");
        eventBus.setChecked(key, true);
        // getLoader returns null when no loader with this id has been created, so forceLoad is
        // skipped in that case.
        androidx.loader.content.Loader loader = androidx.loader.app.LoaderManager.getInstance(this).getLoader(this.loaderId);
        if (loader != null) {
            loader.forceLoad();
        }
        updateTitle();
    }

    private void updateTitle() {
        if (getActivity() == null) {
            return;
        }
        Preferences.setupToolbar((androidx.appcompat.app.AppCompatActivity) getActivity(), getString(R.string.menu_regions), settings.getCountry().toString(), true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_add) {
            showRegionEditor(null, true);
            return true;
        } else if (itemId == R.id.action_country) {
            showCountryDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new RegionCursorAdapter(getActivity());
        this.query = "region";
        // loaderId is the region table position, the same id resetCountryFilters passes to
        // getLoader to find this list's loader.
        this.loaderId = catalogDb.findTable(this.query).getPosition();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTitle();
    }

    @Override
    public boolean setupActionModeView(ActionMode mode, Menu menu) {
        // The extra items are added only when the base class set up the mode; ids 102, 101 and
        // 2007 are the ones handleActionItem dispatches.
        if (super.setupActionModeView(mode, menu)) {
            int group = 0;

            int position = 0;
            menu.add(group, 102, position, R.string.menu_edit).setIcon(R.drawable.ic_edit);
            position++;
            menu.add(group, 101, position, R.string.menu_delete).setIcon(R.drawable.ic_delete);
            position++;
            menu.add(group, 2007, position, R.string.change_group_dialog_title).setIcon(R.drawable.ic_grouping);

            this.addMenuItemId(102);
            return true;
        }
        return false;
    }

    private void showEditDialog(final ActionMode mode) {
        if (getActivity() == null) {
            return;
        }
        // Checked ids are captured when the dialog opens, so the rows changed are the ones
        // selected at that moment.
        final Long[] ids = this.getCheckedItemIdsBoxed();

        GroupEditDialog dialog = new GroupEditDialog();

        Bundle args = new Bundle();

        args.putBoolean("country", true);

        dialog.setArguments(args);

        dialog.setDialogTitle(getResources().getString(R.string.menu_edit) + " (" + ids.length + ")");
        dialog.contentListener = (dialog1, args1) -> {
            ContentValues values = new ContentValues();

            // The country column is put only when the "country_" flag comes back true; otherwise
            // the values stay empty and the confirmation still runs.
            if (args1.getBoolean("country_")) {
                values.put("country", args1.getLong("country"));
            }
            confirmGroupChange(mode, values, ids);
        };

        dialog.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    @Override
    public boolean handleActionItem(final ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 102) {
            showRegionEditor(mode, false);
        } else if (itemId == 101) {
            confirmDelete(mode);
        } else if (itemId == 2007) {
            showEditDialog(mode);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Asks the list to select the row with this id after the next load, then signals eventBus
     * under the region table position plus 100 and under the coin table position; deletes pass -1.
     */
    private void refreshRegion(long id) {
        this.selectItemOnLoad(id);

        int key = catalogDb.getTablePosition("region") + 100;
        eventBus.setChecked(key, true);
        key = catalogDb.getTablePosition("coin");
        eventBus.setChecked(key, true);
    }

    /**
     * Inserts or updates one region off the main thread. The fragment is held weakly, so if it is
     * gone the work is skipped and nothing is saved.
     */
    private static class SaveRegionTask extends AsyncTask<ContentValues, Void, Void> {
        private WeakReference<RegionListFragment> owner;
        private long savedId;

        SaveRegionTask(RegionListFragment owner, long id) {
            this.owner = new WeakReference<>(owner);
            savedId = id;
        }

        @Override
        protected Void doInBackground(ContentValues... params) {
            RegionListFragment fm = this.getOwner();
            if (fm == null) {
                return null;
            }

            // A positive id means an existing row, whose values already carry _id; otherwise the
            // insert result becomes savedId so the new row can be selected afterwards.
            if (savedId > 0) {
                fm.catalogDb.updateRow("region", params[0]);
            } else {
                savedId = fm.catalogDb.insertRow("region", params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            RegionListFragment fm = this.getOwner();
            if (fm != null) {
                // onPostExecute runs on the main thread, so touching the list here is allowed.
                fm.refreshRegion(savedId);
            }
        }

        private RegionListFragment getOwner() {
            return owner.get();
        }
    }

    /**
     * Opens the region editor for a new row or for the single checked row, fills a hidden id
     * field, a name field and a country button, and saves through SaveRegionTask when confirmed.
     */
    private void showRegionEditor(final ActionMode mode, boolean isNew) {
        if (getActivity() == null) {
            return;
        }
        EditDialogFragment dialog = new EditDialogFragment();

        Bundle args = new Bundle();

        args.putBoolean("is_new", isNew);
        args.putInt("customView", R.layout.edit_region);

        String name = "";
        long id = 0;
        String country;
        if (isNew) {
            // A new region starts with the country currently chosen in settings.
            selectedCountryId = settings.getCountry().id;
            country = settings.getCountry().toString();
        } else {
            id = this.getSingleCheckedItemId();
            Cursor cursor = (Cursor) adapter.getItem(this.getSingleCheckedPosition());
            name = Database.getStringColumn(cursor, "name");
            // If the country column cannot be read, the region is treated as having country 0.
            try {
                selectedCountryId = Database.getLongColumn(cursor, "country");
            } catch (Exception e) {
                selectedCountryId = 0;
            }
            String localName = Database.getStringColumn(cursor, CountryTable.buildCountryKey("name"));
            String localDescription = Database.getStringColumn(cursor, CountryTable.buildCountryKey("description"));
            country = new CountryItem(selectedCountryId, localName, localDescription).toString();
        }

        // Hidden field with no view that carries the row id as text; new rows carry "0", which the
        // save step reads back as an insert.
        dialog.addField(new DialogField("_id", -1, -1, "", Long.toString(id)) {
        });
        // The country button opens a non-cancelable country dialog; a chosen country updates
        // selectedCountryId and becomes the button's text.
        final View.OnClickListener listener = (view) -> {
            if (getActivity() == null) {
                return;
            }
            CountryDialog dialog1 = new CountryDialog();
            dialog1.setCancelable(false);
            dialog1.primaryListener = (dialog2, args1) -> {
                CountryItem country1 = args1.getParcelable("country");
                if (country1 != null) {
                    selectedCountryId = country1.id;
                    ((Button) view).setText(country1.toString());
                }
            };

            dialog1.show(getActivity().getSupportFragmentManager(), "get_country_view");
        };

        dialog.addField(new DialogField("name", R.id.editName, -1, getString(R.string.invalid_name, getString(R.string.text_name)), name) {
            @Override
            public boolean isValid() {
                return super.isValid() && !this.getValue().trim().isEmpty();
            }
        });
        // The country button counts as valid only while its text is not blank.
        dialog.addField(new DialogField("name", R.id.btnCountry, -1, getString(R.string.invalid_name, getString(R.string.text_coin_country)), country, true, listener) {
            @Override
            public boolean isValid() {
                return super.isValid() && !this.getValue().trim().isEmpty();
            }
        });

        dialog.setArguments(args);

        dialog.secondaryListener = (dialog1, args12) -> {
            if (mode != null) {
                mode.finish();
            }
        };
        // The saved country comes from selectedCountryId rather than from the button text, and _id
        // is added only for an existing row so the update carries the row id.
        dialog.contentListener = (dialog1, args1) -> {
            long rowId = Long.parseLong(dialog.getFieldValue("_id"));

            ContentValues values = new ContentValues();
            values.put("name", dialog.getFieldValue("name"));
            values.put("country", selectedCountryId);

            if (rowId > 0) {
                values.put("_id", rowId);
            }

            // Dismissal and ending the action mode do not wait for the save; the list refresh
            // comes later, from the task.
            new SaveRegionTask(this, rowId).execute(values);

            dialog1.dismiss();
            if (mode != null) {
                mode.finish();
            }
        };

        if (getActivity() != null) {
            dialog.show(getActivity().getSupportFragmentManager(), "edit_row");
        }
    }

    /**
     * Asks for confirmation showing the number of rows before running ChangeGroupTask; the action
     * mode ends only when the user confirms.
     */
    private void confirmGroupChange(final ActionMode mode, final ContentValues values, final Long[] ids) {
        if (getActivity() == null) {
            return;
        }

        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();

        String message = getResources().
                getString(R.string.change_qry, String.valueOf(ids.length),
                        getResources().getString(R.string.shure_qry));

        confirmDialog.setContent(getResources().getString(R.string.change_group_dialog_title), message,
                AndroidUtils.getThemeResourceId(getActivity(), R.attr.warning_resource_src));

        confirmDialog.contentListener = (dialog, args) -> {
            new ChangeGroupTask(this, values).execute(ids);
            if (mode != null) {
                mode.finish();
            }
        };
        confirmDialog.show(getActivity().getSupportFragmentManager(), "change_group");
    }

    /**
     * Applies the same ContentValues to each id in turn by overwriting its _id before each
     * updateRow, then selects the first id after the next load.
     */
    private static class ChangeGroupTask extends AsyncTask<Long, Void, Void> {
        private WeakReference<RegionListFragment> owner;
        private ContentValues values;
        private long lastRegionId;

        ChangeGroupTask(RegionListFragment owner, ContentValues values) {
            this.owner = new WeakReference<>(owner);
            this.values = values;
        }

        @Override
        protected Void doInBackground(Long... params) {
            RegionListFragment fm = this.getOwner();
            if (fm == null) {
                return null;
            }

            for (Long id : params) {
                values.put("_id", id);
                fm.catalogDb.updateRow("region", values);
            }
            // With no ids, lastRegionId stays 0 and nothing is selected.
            if (params.length > 0) {
                lastRegionId = params[0];
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (lastRegionId > 0) {
                RegionListFragment fm = this.getOwner();
                if (fm != null) {
                    fm.selectItemOnLoad(lastRegionId);
                }
            }
        }

        private RegionListFragment getOwner() {
            return owner.get();
        }
    }

    /**
     * Works on the chosen regions in the background: when references were found the ids go to
     * nullifyReferences with the table lists, otherwise the rows are deleted directly; afterwards
     * the list is refreshed with no row to select.
     */
    private static class DeleteRegionsTask extends AsyncTask<Long, Void, Void> {
        private WeakReference<RegionListFragment> owner;
        private String[] referencingTables;
        private String[] targetTables;
        private boolean checkReferences;

        DeleteRegionsTask(RegionListFragment owner, String[] referencingTables, String[] targetTables, boolean check) {
            this.owner = new WeakReference<>(owner);
            this.referencingTables = referencingTables;
            this.targetTables = targetTables;
            this.checkReferences = check;
        }

        @Override
        protected Void doInBackground(Long... params) {
            RegionListFragment fm = this.getOwner();
            if (fm == null) {
                return null;
            }

            if (this.checkReferences) {
                fm.catalogDb.nullifyReferences("region", "_id", this.referencingTables, this.targetTables, params);
            } else {
                fm.catalogDb.deleteWhereIn("region", "_id", params);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            RegionListFragment listFragment = this.getOwner();
            if (listFragment != null) {
                listFragment.refreshRegion(-1);
            }
        }

        private RegionListFragment getOwner() {
            return owner.get();
        }
    }

    private void confirmDelete(final ActionMode mode) {
        final Long[] ids = this.getCheckedItemIdsBoxed();

        String[] referencingTables = new String[]{"coin"};
        String[] targetTables = new String[]{"region"};

        // The reference check runs on the calling thread before the dialog; its result picks the
        // confirmation shown by Preferences.confirmDelete and the path DeleteRegionsTask takes.
        final boolean checkReferences = catalogDb.anyReferenced(referencingTables, targetTables, ids);

        PositiveDialogListener positiveListener = (dialog, args) -> {
            new DeleteRegionsTask(RegionListFragment.this, referencingTables, targetTables, checkReferences).execute(ids);

            if (mode != null) {
                mode.finish();
            }
        };
        Preferences.confirmDelete(getActivity(), checkReferences, Preferences.premiumActive, positiveListener);
    }

    /**
     * getView inflates the row and attaches its holder before calling super.getView; since
     * CursorAdapter calls newView only when no view is passed in, the null-returning newView is
     * never used.
     */
    private static class RegionCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {
        boolean columnsResolved = false;
        private final Context context;
        private int idIndex;
        private int countryIndex;
        private int nameIndex;
        private int localizedNameIndex;
        private int localizedDescIndex;

        RegionCursorAdapter(Context context) {
            super(context, null, 0);
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ((Activity) this.context).getLayoutInflater().
                        inflate(R.layout.text_2row_view, parent, false);
                ItemViewHolder holder = new ItemViewHolder();
                holder.textId = convertView.findViewById(R.id.textId);
                holder.textName = convertView.findViewById(R.id.textName);
                holder.textDetail = convertView.findViewById(R.id.textDescription);
                convertView.setTag(holder);
            }
            return super.getView(position, convertView, parent);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column indexes are looked up once from the first cursor bound and never reset, so a
            // later cursor must keep the same column layout.
            if (!columnsResolved && (cursor != null)) {
                idIndex = cursor.getColumnIndex("_id");
                nameIndex = cursor.getColumnIndex("name");
                countryIndex = cursor.getColumnIndex("country");
                localizedNameIndex = cursor.getColumnIndex(CountryTable.buildCountryKey("name"));
                localizedDescIndex = cursor.getColumnIndex(CountryTable.buildCountryKey("description"));
                columnsResolved = true;
            }
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            // Views without a holder are left unbound.
            if (holder != null) {
                long id = Database.getLongAt(cursor, idIndex);
                holder.textId.setText(String.valueOf(id));

                CountryItem country = new CountryItem(Database.getLongAt(cursor, countryIndex),
                        Database.getStringAt(cursor, localizedNameIndex), Database.getStringAt(cursor, localizedDescIndex));
                // The row shows the region's text with its country in the detail line, both
                // formatted by their toString.
                RegionItem region = new RegionItem(id, Database.getStringAt(cursor, nameIndex),
                        country.id, country.name, country.description);
                holder.textName.setText(region.toString());
                holder.textDetail.setText(country.toString());
            }
        }
    }
}
