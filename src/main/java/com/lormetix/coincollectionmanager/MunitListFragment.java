/*
 * Shows the munit catalog as a list backed by a cursor over the "munit" table, with each row's
 * country name joined in. Users can add and edit munits through a dialog, delete them, bulk-change
 * their country, and choose the global country filter. Each database write runs in an AsyncTask
 * that holds the fragment only weakly. When the task finishes, it selects a row on the next load
 * or flags tables through eventBus so that their lists reload. selectedCountryId is shared between
 * the edit dialog and its nested country picker, and it is read when the edit is saved.
 */
package com.lormetix.coincollectionmanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lormetix.common.AndroidUtils;
import com.lormetix.common.ConfirmDialogFragment;
import com.lormetix.common.PositiveDialogListener;

import java.lang.ref.WeakReference;

public class MunitListFragment extends CoinListFragment {

    // Country chosen in the edit dialog
    private long selectedCountryId;

    /**
     * The extra menu items are added only when the base class accepts the action mode. Their ids
     * must match the cases in handleActionItem.
     */
    @Override
    public boolean setupActionModeView(ActionMode mode, Menu menu) {
        boolean result = super.setupActionModeView(mode, menu);

        if (result) {
            menu.add(0, 102, 0, R.string.menu_edit)
                .setIcon(2131230893);
            menu.add(0, 101, 0, R.string.menu_delete)
                .setIcon(2131230890);
            menu.add(0, 2007, 0, R.string.change_group_dialog_title)
                .setIcon(2131230897);

            // Only the edit item id is passed to addMenuItemId; delete and change-group are not.
            addMenuItemId(102);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new MunitCursorAdapter(getActivity());
        query = "munit";
        // The loader id is the position of the "munit" table, and toggleSelectAll uses it to find
        // this list's loader.
        loaderId = catalogDb.findTable(query).getPosition();
    }

    /**
     * Does nothing while getActivity() is null. The subtitle is the globally selected country.
     */
    private void refreshTitle() {
        // The toolbar subtitle is the global country, so it changes whenever getCheckedItemIds
        // picks or clears a country.
        if (getActivity() == null)
            return;
        Preferences.setupToolbar((androidx.appcompat.app.AppCompatActivity) getActivity(), getString(R.string.menu_munits),
            settings.getCountry().toString(), true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Show the selected country in the toolbar
        refreshTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The country toolbar action opens the country picker through getCheckedItemIds; it does
        // not act on the checked rows.
        switch (item.getItemId()) {
        case R.id.action_add:
            showEditMunitDialog(null, true);
            return true;
        case R.id.action_country:
            getCheckedItemIds();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns false for ids it does not own, so the base class can handle them; the three ids
     * match those added in setupActionModeView.
     */
    @Override
    public boolean handleActionItem(ActionMode mode, MenuItem item) {

        switch (item.getItemId()) {
        case 102:
            showEditMunitDialog(mode, false);
            break;
        case 101:
            confirmDelete(mode);
            break;
        case 2007:
            showEditGroupDialog(mode);
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * This also runs after a save, with the saved id; the delete task passes -1. It flags the
     * munit list at its table position plus 100, and flags the coin list as well.
     */
    private void refreshAfterDelete(long id) {
        selectItemOnLoad(id);

        // Reload the munit and coin lists
        eventBus.setChecked(catalogDb.getTablePosition("munit") + 100, true);
        eventBus.setChecked(catalogDb.getTablePosition("coin"), true);
    }

    /**
     * The dialog carries four fields: a hidden "_id" (view id -1), the name, the description, and
     * a country button. The "_id" field later tells insert from update.
     */
    private void showEditMunitDialog(final ActionMode mode, boolean isNew) {
        if (getActivity() == null)
            return;

        final EditDialogFragment frame = new EditDialogFragment();

        // Values shown in the dialog
        String countryName, munitName, munitDescription;
        long _id;

        Bundle args = new Bundle();
        args.putBoolean("is_new", isNew);
        args.putInt("customView", R.layout.edit_munit);

        // A new munit starts with _id 0 and the global country. An edit reads the single checked
        // row from the adapter cursor.
        if (isNew) {
            _id = 0;
            selectedCountryId = settings.getCountry().id;
            countryName = settings.getCountry().toString();
            munitName = "";
            munitDescription = "";
        } else {
            _id = getSingleCheckedItemId();

            Cursor cursor = (Cursor) adapter.getItem(getSingleCheckedPosition());
            munitName = Database.getStringColumn(cursor, "name");
            munitDescription = Database.getStringColumn(cursor, "description");
            // If reading the country column throws, the id falls back to 0. The country text still
            // comes from the aliased country columns of the same row.
            try {
                selectedCountryId = Database.getLongColumn(cursor, "country");
            } catch (Exception e) {
                selectedCountryId = 0;
            }
            // Cursor includes aliased columns
            countryName =
                    new CountryItem(selectedCountryId,
                            Database.getStringColumn(cursor, CountryTable.buildCountryKey("name")),
                            Database.getStringColumn(cursor, CountryTable.buildCountryKey("description"))).toString();
        }

        // Add all fields and values for edit dialog: include row _id
        frame.addField(new DialogField("_id", -1, -1, "", Long.toString(_id)) {});
        frame.addField(new DialogField("name", R.id.editName, -1,
                getString(R.string.invalid_name, getString(R.string.text_name)), munitName)
        {
            @Override
            public boolean isValid() {
                return super.isValid() && !getValue().trim().isEmpty();
            }
        });
        frame.addField(new DialogField("description", R.id.editDescription,
                -1, "", munitDescription) {});

        // The country button opens a non-cancelable CountryDialog. A chosen country replaces
        // selectedCountryId and the button text; it is stored in the fragment, not in a dialog
        // field.
        final View.OnClickListener clickListener = view -> {
            if (getActivity() == null)
                return;

            CountryDialog editFrame = new CountryDialog();
            editFrame.setCancelable(false);
            editFrame.primaryListener = (dialogInterface, args1) -> {
                CountryItem item1 = args1.getParcelable("country");
                if (item1 != null) {
                    selectedCountryId = item1.id;
                    ((Button) view).setText(item1.toString());
                }
            };
            editFrame.show(getActivity().getSupportFragmentManager(), "get_country_view");
        };
        // This field validates only that its text is non-blank. The country that is saved is taken
        // from selectedCountryId, not from the text of this field.
        frame.addField(new DialogField("name", R.id.btnCountry, -1,
                getString(R.string.invalid_name, getString(R.string.text_coin_country)), countryName, true, clickListener)
        {
            @Override
            public boolean isValid() {
                return super.isValid() && !getValue().trim().isEmpty();
            }
        });

        frame.setArguments(args);

        // Closing the dialog any other way still ends the action mode, so the checked state does
        // not remain after an edit is abandoned.
        frame.secondaryListener = (dialogInterface, args12) -> {
            if (mode != null)
                mode.finish();
        };

        // The selectedCountryId field is read at save time, so the country picked last wins. If
        // _id is 0, no "_id" value is put, and SaveMunitTask then inserts a new row.
        frame.contentListener = (dialogInterface, args1) -> {
            long _id1 = Long.parseLong(frame.getFieldValue("_id"));

            ContentValues values1 = new ContentValues();
            values1.put("name", frame.getFieldValue("name"));
            values1.put("description", frame.getFieldValue("description"));
            values1.put("country", selectedCountryId);

            if (_id1 > 0)
                values1.put("_id", _id1);

            // Save the munit in the database.
            SaveMunitTask saveMunitTask = new SaveMunitTask(this, _id1);
            // The task runs off the UI thread. The dialog is dismissed right away, without waiting
            // for the write to finish.
            saveMunitTask.execute(values1);
            dialogInterface.dismiss();
            if (mode != null)
                mode.finish();
        };

        frame.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    /**
     * Asks to confirm the deletion of the checked munits and deletes them in a
     * background thread.
     *
     * @param mode Action mode whose view is related to this fragment
     */
    private void confirmDelete(final ActionMode mode) {
        // hasFilter is computed once, before the prompt. It is passed to the confirmation and also
        // decides whether the referencing coins' unit is cleared (the coins stay) before the delete.
        final Long[] rowsToDelete = getCheckedItemIdsBoxed();

        // The delete checks references from coin rows to munit rows for the checked ids.
        final String[] fromTables = new String[]{"coin"};
        final String[] toTables = new String[]{"munit"};
        // The check runs once, before the prompt; if references change while the prompt is open,
        // the task still uses the earlier result.
        final boolean hasFilter = catalogDb.anyReferenced(fromTables, toTables, rowsToDelete);

        PositiveDialogListener delegate = (dialog, args) -> {
            DeleteMunitsTask deleteMunitsTask = new DeleteMunitsTask(this, fromTables, toTables, hasFilter);
            deleteMunitsTask.execute(rowsToDelete);
            if (mode != null)
                mode.finish();
        };
        // Both hasFilter and the premium flag go to the shared confirmation; only a positive
        // answer runs the delete task and ends the action mode.
        Preferences.confirmDelete(getActivity(), hasFilter, Preferences.premiumActive, delegate);
    }

    /**
     * Binds each munit row to the two-line layout: the munit text on the first line and its
     * country text on the second.
     */
    private static class MunitCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {

        // Indexes of the column for the View
        private int idColumn;
        private int nameColumn;
        private int descriptionColumn;
        private int countryColumn;

        // Indexes of the country columns for the View
        private int localizedNameColumn;
        private int localizedDescriptionColumn;

        /**
         * Column indexes are read from the first non-null cursor that is bound, then reused;
         * nothing shown resets this flag, so later cursors must keep the same column layout.
         */
        boolean columnsResolved = false;

        private final Context context;

        MunitCursorAdapter(Context context) {
            super(context, null, 0);
            this.context = context;
        }

        /**
         * New rows are inflated here with their holder set as the tag, before the base adapter
         * binds them.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.text_2row_view, parent, false);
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

            // The lookups run once only; getColumnIndex returns -1 for a missing column.
            if (!columnsResolved && cursor != null) {
                idColumn = cursor.getColumnIndex("_id");
                nameColumn = cursor.getColumnIndex("name");
                descriptionColumn = cursor.getColumnIndex("description");
                countryColumn = cursor.getColumnIndex("country");
                localizedNameColumn = cursor.getColumnIndex(CountryTable.buildCountryKey("name"));
                localizedDescriptionColumn = cursor.getColumnIndex(CountryTable.buildCountryKey("description"));

                columnsResolved = true;
            }

            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            // A view without a holder tag is left as it is.
            if (holder != null) {
                long _id = Database.getLongAt(cursor, idColumn);

                holder.textId.setText(String.valueOf(_id));

                // Build the country and the munit to display
                CountryItem country = new CountryItem(Database.getLongAt(cursor, countryColumn),
                        Database.getStringAt(cursor, localizedNameColumn),
                        Database.getStringAt(cursor, localizedDescriptionColumn));
                MunitItem munit = new MunitItem(_id, Database.getStringAt(cursor, nameColumn),
                        Database.getStringAt(cursor, descriptionColumn),
                        country.id, country.name, country.description);

                holder.textName.setText(munit.toString());
                holder.textDetail.setText(country.toString());
            }
        }

        /**
         * One row type only, so any recycled view can be reused for any row.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    /**
     * Deletes the given munit ids in the background, then refreshes the lists if the fragment
     * still exists.
     */
    private static class DeleteMunitsTask extends AsyncTask<Long, Void, Void> {

        /**
         * The reference is weak, so a pending task does not keep a destroyed fragment alive; each
         * step checks for null first.
         */
        private WeakReference<MunitListFragment> hostRef;

        private String[] fromTables;
        private String[] toTables;
        boolean hasFilter;

        DeleteMunitsTask(MunitListFragment context, String[] fromTables, String[] toTables, boolean hasFilter) {
            hostRef = new WeakReference<>(context);
            this.fromTables = fromTables;
            this.toTables = toTables;
            this.hasFilter = hasFilter;
        }

        @Override
        protected Void doInBackground(Long... params) {

            CoinListFragment context = getHost();
            // If the fragment is gone before the task runs, nothing is deleted.
            if (context == null)
                return null;

            // Delete the munits, together with their references when there are any
            if (hasFilter) {
                // With references, nullifyReferences is called with the coin and munit table
                // lists; without references, the rows are deleted directly by _id.
                context.catalogDb.nullifyReferences("munit", "_id", fromTables, toTables, params);
            } else {
                context.catalogDb.deleteWhereIn("munit", "_id", params);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            MunitListFragment context = getHost();
            if (context != null) {
                // The -1 is passed on to selectItemOnLoad as the id to select.
                context.refreshAfterDelete(-1);
            }
        }

        private MunitListFragment getHost() {
            return hostRef.get();
        }
    }

    /**
     * Inserts or updates one munit, then asks the list to select that row when it reloads.
     */
    private static class SaveMunitTask extends AsyncTask<ContentValues, Void, Void> {

        private WeakReference<MunitListFragment> hostRef;

        private long munitId;

        SaveMunitTask(MunitListFragment context, long munitId) {
            hostRef = new WeakReference<>(context);
            this.munitId = munitId;
        }

        @Override
        protected Void doInBackground(ContentValues... params) {

            CoinListFragment context = getHost();
            if (context == null)
                return null;

            // A positive id means an update, and the ContentValues then also carry "_id".
            // Otherwise the row is inserted.
            if (munitId > 0) {
                context.catalogDb.updateRow("munit", params[0]);
            } else {
                // The new row id from insertRow replaces 0. For example, an insert that returns 42
                // makes onPostExecute select row 42.
                munitId = context.catalogDb.insertRow("munit", params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            MunitListFragment context = getHost();
            if (context != null) {
                context.refreshAfterDelete(munitId);
            }
        }

        private MunitListFragment getHost() {
            return hostRef.get();
        }
    }

    /**
     * Opens a cancelable country picker. Choosing a country copies it into the global country
     * setting. The picker's other action resets the setting to an empty CountryItem. Both then
     * clear the catalog filters and reload the list.
     */
    private void getCheckedItemIds() {
        if (getActivity() == null)
            return;

        final CountryDialog editFrame = new CountryDialog();
        editFrame.setCancelable(true);
        editFrame.primaryListener = (dialogInterface, args) -> {
            CountryItem item = args.getParcelable("country");
            if (item != null) {
                settings.getCountry().copyFrom(item);
                toggleSelectAll();
            }
        };
        editFrame.pickerListener = (dialogInterface, args) -> {
            settings.getCountry().copyFrom(new CountryItem());
            toggleSelectAll();
        };
        editFrame.show(getActivity().getSupportFragmentManager(), "get_country_view");
    }

    /**
     * Clears the filter item on five catalog tables, flags each of them changed, force-loads this
     * list's loader if it exists, and updates the toolbar subtitle.
     */
    private void toggleSelectAll() {

        // Remove selection for all catalogs
        catalogDb.findTable("mint").setFilterItem(null);
        catalogDb.findTable("munit").setFilterItem(null);
        catalogDb.findTable("region").setFilterItem(null);
        catalogDb.findTable("series").setFilterItem(null);
        catalogDb.findTable("ruler").setFilterItem(null);

        // Mark the catalogs as changed
        eventBus.setChecked(catalogDb.getTablePosition("mint"),
                true);
        eventBus.setChecked(catalogDb.getTablePosition("munit"),
                true);
        eventBus.setChecked(catalogDb.getTablePosition("region"),
                true);
        eventBus.setChecked(catalogDb.getTablePosition("series"),
                true);
        eventBus.setChecked(catalogDb.getTablePosition("ruler"),
                true);

        // Reload this list
        androidx.loader.content.Loader loader = androidx.loader.app.LoaderManager.getInstance(this).getLoader(loaderId);
        // The loader may not exist yet, and then no reload is forced.
        if (loader != null)
            loader.forceLoad();

        refreshTitle();
    }

    /**
     * The checked ids are taken before the dialog opens, so the later update acts on those rows
     * even if the checked set changes.
     */
    private void showEditGroupDialog(final ActionMode mode) {
        if (getActivity() == null)
            return;

        final Long[] ids = getCheckedItemIdsBoxed();

        // Show edit dialog
        GroupEditDialog editFrame = new GroupEditDialog();
        Bundle args = new Bundle();
        // The "country" argument set to true is passed to GroupEditDialog as an option.
        args.putBoolean("country", true);
        editFrame.setArguments(args);
        // The title is the edit text followed by the count; three checked rows add " (3)".
        editFrame.setDialogTitle(getResources().getString(R.string.menu_edit) + " (" + ids.length + ")");
        editFrame.contentListener = (dialogInterface, dialogArgs) -> {
            ContentValues values = new ContentValues();
            // The country is put only when the dialog sets the "country_" flag; otherwise the
            // values stay empty and still go on to the confirmation.
            if (dialogArgs.getBoolean("country_"))
                values.put("country", dialogArgs.getLong("country"));
            showChangeGroupDialog(mode, values, ids);
        };
        editFrame.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    private void showChangeGroupDialog(final ActionMode mode, final ContentValues values, Long[] ids) {
        if (getActivity() == null)
            return;

        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        // The confirmation message is built from the number of rows and a second string resource.
        String message = getResources().getString(R.string.change_qry, String.valueOf(ids.length),
                getResources().getString(R.string.shure_qry));
        confirmDialog.setContent(getResources().getString(R.string.change_group_dialog_title),
                message, AndroidUtils.getThemeResourceId(getActivity(),
                        R.attr.warning_resource_src));
        confirmDialog.contentListener = (dialogInterface, args) -> {
            UpdateMunitsTask updateMunitsTask = new UpdateMunitsTask(this, values);
            updateMunitsTask.execute(ids);
            if (mode != null)
                mode.finish();
        };
        confirmDialog.show(getActivity().getSupportFragmentManager(), "change_group");
    }

    /**
     * Writes the same field values to each given munit id in the background, then asks the list to
     * select one of them on reload.
     */
    private static class UpdateMunitsTask extends AsyncTask<Long, Void, Void> {

        private WeakReference<MunitListFragment> hostRef;

        private ContentValues values;
        /**
         * This holds the first id passed in, not the last one; it stays 0 when no ids were passed.
         */
        private long lastId;

        UpdateMunitsTask(MunitListFragment context, ContentValues values) {
            hostRef = new WeakReference<>(context);
            this.values = values;
        }

        @Override
        protected Void doInBackground(Long... params) {

            CoinListFragment context = getHost();
            if (context == null)
                return null;

            // A single ContentValues instance is reused, and "_id" is overwritten on each pass, so
            // each row gets the same fields under its own id.
            for (Long _id : params) {
                values.put("_id", _id);
                context.catalogDb.updateRow("munit", values);
            }
            if (params.length > 0)
                lastId = params[0];
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Nothing is selected if no ids were passed or the fragment is gone.
            if (lastId > 0) {
                CoinListFragment context = getHost();
                if (context != null)
                    context.selectItemOnLoad(lastId);
            }
        }

        private MunitListFragment getHost() {
            return hostRef.get();
        }
    }
}
