/*
 * Shows the rows of the "country" table in a list and lets the user add, edit, import and delete
 * them. Each change runs on a background AsyncTask that reaches the fragment only through a weak
 * reference, so a task that finishes after the fragment is gone simply stops. Back on the UI
 * thread, each finished task calls deleteWithReferences to choose the row to select and to flag
 * dependent tables on eventBus for reloading. The save and delete tasks then notify the hosting
 * activity through CountryChangeListener, which is set in onAttach and swapped for a no-op in
 * onDetach.
 */
package com.lormetix.coincollectionmanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lormetix.common.PositiveDialogListener;

import java.lang.ref.WeakReference;

/**
 * List of countries.
 */
public class CountryListFragment extends CoinListFragment {
    /**
     * A dummy implementation of the {@link CountryChangeListener} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static CountryChangeListener emptyListener = (item, changeMode, ids) -> {};

    /**
     * The fragment's current callback object, which is notified of
     * changes to the "country" table.
     */
    private CountryChangeListener listener = emptyListener;

    /**
     * Binds country rows to the two-line text layout. Row views and their ItemViewHolder are
     * created in getView, and bindView only fills them in.
     */
    private static class CountryCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {
        private final Context context;
        private int idColumn;
        private int nameColumn;
        private int descriptionColumn;
        /**
         * Set on the first bind that has a non-null cursor. The three column indices found then
         * are reused for every later row and cursor.
         */
        boolean columnsBound = false;

        CountryCursorAdapter(Context context) {
            super(context, null, 0);
            this.context = context;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Because we override getView(), this method will never get called.
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Looking the columns up once avoids calling getColumnIndex for every row.
            if (!columnsBound) {
                if (cursor != null) {
                    idColumn = cursor.getColumnIndex("_id");
                    nameColumn = cursor.getColumnIndex("name");
                    descriptionColumn = cursor.getColumnIndex("description");
                    columnsBound = true;
                }
            }
            // Rows built by getView always carry a holder, so a null tag leaves the view
            // untouched.
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            if (holder != null) {
                long id = Database.getLongAt(cursor, idColumn);
                holder.textId.setText(String.valueOf(id));
                holder.textName.setText(Database.getStringAt(cursor, nameColumn));
                if (TextUtils.isEmpty(Database.getStringAt(cursor, descriptionColumn))) {
                    // Remove the description if it's empty.
                    holder.textDetail.setVisibility(View.GONE);
                } else {
                    // Set the proper description text.
                    holder.textDetail.setText(Database.getStringAt(cursor, descriptionColumn));
                    // A recycled row may have had its description hidden by an earlier empty row,
                    // so it must be made visible again here.
                    holder.textDetail.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ItemViewHolder holder;

            // Only a fresh row is inflated and given a holder. Because a non-null convertView is
            // passed on, the base CursorAdapter reuses it and goes straight to bindView. The cast
            // to Activity relies on the adapter having been built with getActivity() in onCreate.
            if (convertView == null) {
                // Use custom layout for text rows.
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.text_2row_view, parent, false);
                holder = new ItemViewHolder();
                holder.textId = convertView.findViewById(R.id.textId);
                holder.textName = convertView.findViewById(R.id.textName);
                holder.textDetail = convertView.findViewById(R.id.textDescription);
                convertView.setTag(holder);
            }

            return super.getView(position, convertView, parent);
        }
    }

    /**
     * Implements Async task class for adding items.
     */
    private static class CountryImportTask extends AsyncTask<CountryItem, Void, Void> {
        private WeakReference<CountryListFragment> outerRef;

        CountryImportTask(CountryListFragment outer) {
            this.outerRef = new WeakReference<CountryListFragment>(outer);
        }

        @Override
        protected Void doInBackground(CountryItem... rows) {
            CountryListFragment outer = getOuter();
            if (outer == null) {
                // The original requestor doesn't exist any more.
                return null;
            }

            // Run the query via CatalogManager.
            ContentValues values = new ContentValues();
            // The same ContentValues is reused: each pass overwrites name and description before
            // insertRow, so every item becomes its own row.
            for (CountryItem item : rows) {
                values.put("name", item.name);
                values.put("description", item.description);
                outer.catalogDb.insertRow("country", values);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CountryListFragment outer = getOuter();
            // Passing -1 means no particular row is to be selected on reload; the call also flags
            // the dependent lists for reloading.
            if (outer != null) {
                // Refresh the list.
                outer.deleteWithReferences(-1);
            }
        }

        private CountryListFragment getOuter() {
            return outerRef.get();
        }
    }

    /**
     * Implements Async task class for deleting items.
     */
    private static class CountryDeleteTask extends AsyncTask<Long, Void, Void> {
        private WeakReference<CountryListFragment> outerRef;
        private String[] columns;
        private String[] values;
        private boolean filterByColumns;
        /**
         * Kept from doInBackground so onPostExecute can pass the same ids to the listener.
         */
        private Long[] ids;

        CountryDeleteTask(CountryListFragment outer, String[] columns, String[] values, boolean filterByColumns) {
            this.outerRef = new WeakReference<CountryListFragment>(outer);
            this.columns = columns;
            this.values = values;
            this.filterByColumns = filterByColumns;
        }

        @Override
        protected Void doInBackground(Long... rows) {
            CountryListFragment outer = getOuter();
            if (outer == null) {
                // The original requestor doesn't exist any more.
                return null;
            }

            // Run the action as a query via CatalogManager.
            ids = rows;
            // True when confirmDelete found the countries still referenced by mint, munit or coin
            // rows. In that case nullifyReferences is called with those tables and columns instead
            // of a plain deleteWhereIn on "_id".
            if (filterByColumns) {
                outer.catalogDb.nullifyReferences("country", "_id", columns, values, rows);
            } else {
                outer.catalogDb.deleteWhereIn("country", "_id", rows);
            }
            return null;
        }

        /**
         * Runs on the UI thread after the delete. It resets the stored country if its row is gone,
         * refreshes dependent lists and reports change mode 0 with a null item and the deleted
         * ids. The save task reports 1 for an insert and 2 for an update.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CountryListFragment outer = getOuter();
            if (outer == null) {
                return;
            }

            // If the default country was just deleted, reset it back to default.
            if (outer.settings.getCountry().id > 0) {
                // Checks whether the country stored in settings still has a row; if anyReferenced
                // finds none, that setting is reset to a blank CountryItem. A stored id of 0 or
                // less skips the check.
                boolean deleted =
                        !outer.catalogDb.anyReferenced(new String[] {"country"}, new String[] {"_id"}, new Long[] {outer.settings.getCountry().id});
                if (deleted) {
                    outer.settings.getCountry().copyFrom(new CountryItem());
                }
            }

            // Refresh the list and the dependent tables.
            outer.deleteWithReferences(-1);

            // Notify the listener.
            outer.listener.onCountryChanged(null, 0, ids);
        }

        private CountryListFragment getOuter() {
            return outerRef.get();
        }
    }

    /**
     * Implements Async task class for saving items.
     */
    private static class CountrySaveTask extends AsyncTask<ContentValues, Void, Void> {
        private WeakReference<CountryListFragment> outerRef;
        private CountryItem item;
        private boolean isNew;

        CountrySaveTask(CountryListFragment outer, CountryItem item) {
            this.outerRef = new WeakReference<CountryListFragment>(outer);
            this.item = item;
            // Taken before doInBackground runs, because an insert overwrites item.id with the new
            // row id. A dialog id of 0 therefore still reports mode 1 after the insert.
            isNew = item.id == 0;
        }

        @Override
        protected Void doInBackground(ContentValues... rows) {
            CountryListFragment outer = getOuter();
            if (outer == null) {
                // The original requestor doesn't exist any more.
                return null;
            }

            // Run the query via CatalogManager.
            if (item.id > 0) {
                // rows[0] holds "_id" only when the dialog's id was positive, and the update needs
                // it to find the row.
                outer.catalogDb.updateRow("country", rows[0]);
            } else {
                item.id = outer.catalogDb.insertRow("country", rows[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CountryListFragment outer = getOuter();
            if (outer != null) {
                // Selects the saved row on reload, whether it was updated or just inserted.
                outer.deleteWithReferences(item.id);
                outer.listener.onCountryChanged(item, isNew ? 1 : 2, new Long[] {item.id});
            }
        }

        private CountryListFragment getOuter() {
            return outerRef.get();
        }
    }

    private void showImportDialog() {
        if (getActivity() == null) {
            return;
        }
        CountryImportDialog p = new CountryImportDialog();
        // The dialog returns the chosen countries as a parcelable array under "country". A null
        // array imports nothing but still closes the dialog.
        p.contentListener = (dialog, args) -> {
            CountryItem [] newItems = (CountryItem []) args.getParcelableArray("country");
            if (newItems != null) {
                new CountryImportTask(this).execute(newItems);
            }
            dialog.dismiss();
        };
        p.show(getActivity().getSupportFragmentManager(), "import_countries_view");
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the no-op listener so that tasks ending after detach don't call into a detached
        // activity.
        listener = emptyListener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_add) {
            // Add a new item.
            showEditDialog(null, true);
        } else if (itemId == R.id.action_import) {
            // Import items.
            showImportDialog();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Returns true for the add and import actions handled here; any other item goes to the
        // base class.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the adapter for this list.
        adapter = new CountryCursorAdapter(getActivity());
        query = "country";
        // The table's position in catalogDb serves as the loader id; deleteWithReferences flags
        // positions from the same scheme.
        loaderId = catalogDb.findTable("country").getPosition();
    }

    @Override
    public boolean setupActionModeView(ActionMode mode, Menu menu) {
        if (!super.setupActionModeView(mode, menu)) {
            return false;
        }

        // 102 is edit and 101 is delete, matching the ids checked in handleActionItem.
        menu.add(Menu.NONE, 102, Menu.NONE, R.string.menu_edit).setIcon(R.drawable.ic_mode_edit_white_24dp);
        menu.add(Menu.NONE, 101, Menu.NONE, R.string.menu_delete).setIcon(R.drawable.ic_action_discard);
        // Only the edit item is registered with addMenuItemId; the delete item is not.
        addMenuItemId(102);

        return true;
    }

    /**
     * Calls selectItemOnLoad with newId. It then sets eventBus flags for the munit, mint and coin
     * positions, and for the munit, mint and country positions plus 100, so the lists built on
     * countries reload.
     */
    private void deleteWithReferences(long newId) {
        selectItemOnLoad(newId);

        // Reload the tables that depend on countries.
        eventBus.setChecked(catalogDb.getTablePosition("munit"), true);
        eventBus.setChecked(catalogDb.getTablePosition("munit") + 100, true);
        eventBus.setChecked(catalogDb.getTablePosition("mint"), true);
        eventBus.setChecked(catalogDb.getTablePosition("mint") + 100, true);
        eventBus.setChecked(catalogDb.getTablePosition("country") + 100, true);
        eventBus.setChecked(catalogDb.getTablePosition("coin"), true);
    }

    @Override
    public boolean handleActionItem(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 102) {
            // Edit an exising item.
            showEditDialog(mode, false);
        } else if (itemId == 101) {
            confirmDelete(mode);
        } else {
            return false;
        }
        return true;
    }

    private void showEditDialog(final ActionMode mode, boolean isAdd) {
        if (getActivity() == null) {
            return;
        }
        EditDialogFragment v = new EditDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_new", isAdd);
        args.putInt("customView", R.layout.edit_country);

        long id;
        String name;
        String description;
        if (isAdd) {
            id = 0;
            name = "";
            description = "";
        } else {
            // Edit mode expects one checked row; its name and description are read from the
            // adapter's cursor at that position.
            id = getSingleCheckedItemId();
            Cursor cursor = (Cursor) adapter.getItem(getSingleCheckedPosition());
            name = Database.getStringColumn(cursor, "name");
            description = Database.getStringColumn(cursor, "description");
        }
        // A field with no view (id -1) that only carries the row id through the dialog as text,
        // "0" for a new country.
        v.addField(new DialogField("_id", -1, -1, "", Long.toString(id)) {});
        v.addField(new DialogField("name", R.id.editName, -1, getString(R.string.invalid_name, getString(R.string.text_name)), name) {
            @Override
            public boolean isValid() {
                // Rejects names that are blank after trimming, such as "  ".
                return super.isValid() && !getValue().trim().isEmpty();
            }
        });
        v.addField(new DialogField("description", R.id.editDescription, -1, "", description) {});
        v.setArguments(args);

        v.secondaryListener = (dialog, args1) -> {
            // Make sure to deselect row(s) in case the dialog was canceled.
            if (mode != null) {
                mode.finish();
            }
        };

        v.contentListener = (dialog, args1) -> {
            long newId = Long.parseLong(v.getFieldValue("_id"));
            ContentValues values = new ContentValues();
            String newName = v.getFieldValue("name");
            String newDescription = v.getFieldValue("description");
            values.put("name", newName);
            values.put("description", newDescription);
            // With newId 0 no "_id" is put, so CountrySaveTask inserts and the database assigns
            // the id.
            if (newId > 0) {
                values.put("_id", newId);
            }

            final CountryItem item = new CountryItem(newId, newName, newDescription);

            new CountrySaveTask(this, item).execute(values);

            dialog.dismiss();

            // Deselect row(s).
            if (mode != null) {
                mode.finish();
            }
        };

        v.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    private void confirmDelete(final ActionMode mode) {
        // Each id is checked against mint.country_id, munit.country and coin.country. The result
        // chooses the confirmation shown and which branch CountryDeleteTask takes.
        final Long [] ids = getCheckedItemIdsBoxed();
        final String [] tables = new String[] {"mint", "munit", "coin"};
        final String [] values = new String[] {"country_id", "country", "country"};
        final boolean anyReferenced = catalogDb.anyReferenced(tables, values, ids);
        final PositiveDialogListener doDelete = (dialog, args) -> {
            // The task runs only after the user confirms, using the ids and reference flag
            // captured before the dialog opened.
            new CountryDeleteTask(this, tables, values, anyReferenced).execute(ids);

            // Deselect row(s).
            if (mode != null) {
                mode.finish();
            }
        };

        Preferences.confirmDelete(getActivity(), anyReferenced, Preferences.premiumActive, doDelete);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity doesn't implement
        // CountryChangeListener.
        listener = (CountryChangeListener) context;
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of changes
     * to the "country" table.
     */
    public interface CountryChangeListener {
        /**
         * Callback for when "country" table changed.
         */
        void onCountryChanged(CountryItem item, int changeMode, Long[] ids);
    }
}
