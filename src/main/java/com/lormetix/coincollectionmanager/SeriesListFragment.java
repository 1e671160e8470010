/*
 * Lists catalog series in the shared coin list screen and lets the user add, edit, group-change
 * and delete them. The series shown depend on the country held in settings. Choosing a country
 * clears the filters of related tables, flags them on eventBus and forces this fragment's loader
 * to reload. Edits come from dialogs whose listeners build ContentValues and pass them to
 * SaveTask, DeleteTask or ChangeGroupTask, which write to catalogDb off the main thread. When the
 * fragment is still reachable, these tasks ask it to select a row after the next load. The
 * countryId field carries the country picked in the editor from the button callback to the save
 * listener.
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

public class SeriesListFragment extends CoinListFragment {
    /**
     * Country of the series being edited. It is set when the editor opens and again each time a
     * country is picked in it, then read by the save listener.
     */
    private long countryId;

    /**
     * Opens the country picker for the list. Picking a country copies it into settings, while the
     * picker's other listener resets settings to an empty CountryItem; both then reload through
     * toggleSelectAll.
     */
    private void getCheckedItemIds() {
        if (getActivity() == null) {
            return;
        }

        CountryDialog dialog = new CountryDialog();
        dialog.setCancelable(true);
        dialog.primaryListener = (dialogFragment, args) -> {
            CountryItem countryItem = args.getParcelable("country");
            if (countryItem != null) {
                settings.getCountry().copyFrom(countryItem);
                toggleSelectAll();
            }
        };
        dialog.pickerListener = (dialogFragment, args) -> {
            settings.getCountry().copyFrom(new CountryItem());
            toggleSelectAll();
        };
        dialog.show(getActivity().getSupportFragmentManager(), "get_country_view");
    }

    /**
     * Drops any filter on the tables tied to series, flags their positions on eventBus, then
     * forces the series loader to run again so the list follows the new country. If the loader
     * does not exist yet, only the title is updated.
     */
    private void toggleSelectAll() {
        catalogDb.findTable("mint").setFilterItem(null);
        catalogDb.findTable("munit").setFilterItem(null);
        catalogDb.findTable("region").setFilterItem(null);
        catalogDb.findTable("series").setFilterItem(null);
        catalogDb.findTable("ruler").setFilterItem(null);
        eventBus.setChecked(catalogDb.getTablePosition("mint"), true);
        eventBus.setChecked(catalogDb.getTablePosition("munit"), true);
        eventBus.setChecked(catalogDb.getTablePosition("region"), true);
        eventBus.setChecked(catalogDb.getTablePosition("series"), true);
        eventBus.setChecked(catalogDb.getTablePosition("ruler"), true);

        androidx.loader.content.Loader loader = androidx.loader.app.LoaderManager.getInstance(this).getLoader(loaderId);
        if (loader != null) {
            loader.forceLoad();
        }
        updateTitle();
    }

    /**
     * The toolbar subtitle shows the country currently held in settings.
     */
    private void updateTitle() {
        if (getActivity() == null) {
            return;
        }
        String ttl = getString(R.string.menu_series);
        String subTitle = settings.getCountry().toString();
        Preferences.setupToolbar((androidx.appcompat.app.AppCompatActivity) getActivity(), ttl, subTitle, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add:
                showSeriesEditor(null, true);
                return true;
            case R.id.action_country:
                getCheckedItemIds();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new SeriesCursorAdapter(getActivity());
        query = "series";
        // The loader id is the series table's position in catalogDb; toggleSelectAll uses it to
        // find this loader.
        loaderId = catalogDb.findTable(query).getPosition();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTitle();
    }

    /**
     * Adds edit, delete and group-change actions to the selection mode; only 102 is registered
     * through addMenuItemId.
     */
    @Override public boolean setupActionModeView(ActionMode mode, Menu menu) {
        if (!super.setupActionModeView(mode, menu))
            return false;
        menu.add(0, 102, 0, R.string.menu_edit).setIcon(R.drawable.ic_create_white_24dp);
        menu.add(0, 101, 0, R.string.menu_delete).setIcon(R.drawable.ic_delete_white_24dp);
        menu.add(0, 2007, 0, R.string.change_group_dialog_title).setIcon(R.drawable.ic_build_white_24dp);
        addMenuItemId(102);
        return true;
    }

    private void showEditDialog(final ActionMode mode) {
        if (getActivity() == null) {
            return;
        }

        // The ids are captured now, so the later confirmation acts on the rows that were selected
        // when the dialog opened.
        final Long[] ids = getCheckedItemIdsBoxed();
        String ttl = getResources().getString(R.string.menu_edit) + " (" + ids.length + ")";
        GroupEditDialog dlg = new GroupEditDialog();
        Bundle args = new Bundle();
        args.putBoolean("country", true);
        dlg.setArguments(args);
        dlg.setDialogTitle(ttl);
        dlg.contentListener = (dialog, dialogArgs) -> {
            ContentValues values = new ContentValues();
            // The country is copied only when the dialog reports it as set through the country_
            // flag; otherwise values stays empty.
            boolean hasCountry = dialogArgs.getBoolean("country_");
            if (hasCountry)
                values.put("country", dialogArgs.getLong("country"));
            confirmGroupChange(mode, values, ids);
        };
        dlg.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    @Override public boolean handleActionItem(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case 102:
                showSeriesEditor(mode, false);
                break;
            case 101:
                confirmDelete(mode);
                break;
            case 2007:
                showEditDialog(mode);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Used after both save and delete. It schedules id for selection on the next load and flags
     * the series position plus 100 and the coin table position on eventBus.
     */
    private void onRowDeleted(long id) {
        selectItemOnLoad(id);
        eventBus.setChecked(100 + catalogDb.getTablePosition(query), true);
        eventBus.setChecked(catalogDb.getTablePosition("coin"), true);
    }

    private void showSeriesEditor(final ActionMode mode, final boolean isNew) {
        if (getActivity() == null) {
            return;
        }

        final EditDialogFragment dlg = new EditDialogFragment();
        final Bundle args = new Bundle();
        args.putBoolean("is_new", isNew);
        args.putInt("customView", R.layout.edit_series);
        String txtName = "";
        String txtCountry = "";
        long id = 0;
        // A new series starts with the country from settings and id 0. An existing one takes its
        // name and country from the single checked row of the adapter's cursor.
        if (isNew) {
            countryId = settings.getCountry().id;
            txtCountry = settings.getCountry().toString();
        } else {
            id = getSingleCheckedItemId();
            Cursor cursor = (Cursor)adapter.getItem(getSingleCheckedPosition());
            txtName = Database.getStringColumn(cursor, "name");
            // If the country column cannot be read, the country falls back to 0.
            try {
                this.countryId = Database.getLongColumn(cursor, "country");
            } catch (Exception ex) {
                this.countryId = 0;
            }
            String description = Database.getStringColumn(cursor, CountryTable.buildCountryKey("description"));
            String name = Database.getStringColumn(cursor, CountryTable.buildCountryKey("name"));
            txtCountry = new CountryItem(this.countryId, name, description).toString();
        }
        // _id:
        dlg.addField(new DialogField("_id", -1, -1, "", Long.toString(id)) {
        });

        // The country button opens its own picker, which cannot be cancelled. A pick updates
        // countryId and the button text.
        View.OnClickListener countryOnClick = (v) -> {
            if (getActivity() == null)
                return;
            CountryDialog countryDlg = new CountryDialog();
            countryDlg.setCancelable(false);
            countryDlg.primaryListener = (df, dlgArgs) -> {
                    CountryItem countryItem = dlgArgs.getParcelable("country");
                    if (countryItem != null) {
                        countryId = countryItem.id;
                        ((Button)v).setText(countryItem.toString());
                    }
            };
            countryDlg.show(getActivity().getSupportFragmentManager(), "get_country_view");
        };

        // title:
        dlg.addField(new DialogField("name", R.id.editName, -1, getString(R.string.invalid_name, getString(R.string.text_name)), txtName) {
            // Rejects names that are blank after trimming.
            @Override public boolean isValid() {
                return super.isValid() && !getValue().trim().isEmpty();
            }
        });
        // The country button is validated by its label text, so an empty country label blocks
        // saving.
        dlg.addField(new DialogField("name", R.id.btnCountry, -1, getString(R.string.invalid_name, getString(R.string.text_coin_country)), txtCountry, true, countryOnClick) {
            @Override public boolean isValid() {
                return super.isValid() && !getValue().trim().isEmpty();
            }
        });

        dlg.setArguments(args);

        // Leaving the editor without saving also ends the selection mode.
        dlg.secondaryListener = (dlgFragment, args1) -> {
            if (mode != null)
                mode.finish();
        };

        // The hidden _id field decides between insert and update. A value of 0 inserts a new
        // series, while a positive id is put into values so updateRow finds the row. The dialog is
        // dismissed right after the task starts, without waiting for the write.
        dlg.contentListener = (dlgFragment, args1) -> {
            final long seriesId = Long.parseLong(dlg.getFieldValue("_id"));
            ContentValues values = new ContentValues();
            values.put("name", dlg.getFieldValue("name"));
            values.put("country", countryId);
            if (seriesId > 0)
                values.put("_id", Long.valueOf(seriesId));
            SaveTask task = new SaveTask(this, seriesId);
            task.execute(values);
            dlgFragment.dismiss();
            if (mode != null)
                mode.finish();
        };
        if (getActivity() != null)
            dlg.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    /**
     * hasRef is true when any coin points to one of the selected series. It chooses the warning
     * shown and tells DeleteTask which way to remove the rows.
     */
    private void confirmDelete(final ActionMode mode) {
        final Long[] ids = getCheckedItemIdsBoxed();

        // check ids for references from other tables
        String[] childTables = new String[]{"coin"};
        String[] parentTables = new String[]{"series"};
        boolean hasRef = catalogDb.anyReferenced(childTables, parentTables, ids);

        PositiveDialogListener listener = (dialogInterface, i) -> {
            DeleteTask task = new DeleteTask(this, childTables, parentTables, hasRef);
            task.execute(ids);
            if (mode != null)
                mode.finish();
        };
        // The listener runs only if the user confirms.
        Preferences.confirmDelete(getActivity(), hasRef, Preferences.premiumActive, listener);
    }

    /**
     * Asks for confirmation, showing the number of selected rows, before the same values are
     * applied to each of them.
     */
    private void confirmGroupChange(ActionMode mode, ContentValues values, Long[] ids) {
        if (getActivity() == null) {
            return;
        }

        ConfirmDialogFragment dlg = new ConfirmDialogFragment();
        String message = getResources().getString(R.string.change_qry, String.valueOf(ids.length), getResources().getString(R.string.shure_qry));
        dlg.setContent(getResources().getString(R.string.change_group_dialog_title), message,
                        AndroidUtils.getThemeResourceId(getActivity(), R.attr.warning_resource_src));
        dlg.contentListener = (dialogFragment, args) -> {
            ChangeGroupTask task = new ChangeGroupTask(SeriesListFragment.this, values);
            task.execute(ids);
            if (mode != null)
                mode.finish();
        };
        dlg.show(getActivity().getSupportFragmentManager(), "change_group");
    }

    /**
     * Runs the insert or update off the main thread. The weak reference lets the fragment be
     * released while the task runs, in which case nothing is written.
     */
    private static class SaveTask extends AsyncTask<ContentValues, Void, Void> {
        private WeakReference<SeriesListFragment> ownerRef;
        private long seriesId;

        SaveTask(SeriesListFragment owner, long seriesId) {
            ownerRef = new WeakReference<>(owner);
            this.seriesId = seriesId;
        }

        @Override
        protected Void doInBackground(ContentValues... values) {
            SeriesListFragment owner = ownerRef.get();
            if (owner == null) {
                return null;
            }

            if (seriesId > 0) {
                owner.catalogDb.updateRow("series", values[0]);
            } else {
                // Keeps the new row id so that onPostExecute selects the inserted row.
                seriesId = owner.catalogDb.insertRow("series", values[0]);
            }
            return null;
        }

        @Override protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            SeriesListFragment owner = ownerRef.get();
            if (owner != null)
                owner.onRowDeleted(seriesId);
        }
    }

    /**
     * withChildren carries hasRef from confirmDelete.
     */
    private static class DeleteTask extends AsyncTask<Long, Void, Void> {
        private WeakReference<SeriesListFragment> ownerRef;
        private String[] childTables;
        private String[] parentTables;
        private boolean withChildren;

        DeleteTask(SeriesListFragment owner, String[] childTables, String[] parentTables, boolean withChildren) {
            ownerRef = new WeakReference<>(owner);
            this.childTables = childTables;
            this.parentTables = parentTables;
            this.withChildren = withChildren;
        }

        @Override
        protected Void doInBackground(Long... ids) {
            SeriesListFragment owner = ownerRef.get();
            if (owner == null) {
                return null;
            }

            // When references exist, the work goes to nullifyReferences with the child and parent
            // table names; otherwise the series rows are deleted directly by id.
            if (withChildren) {
                owner.catalogDb.nullifyReferences("series", "_id", childTables, parentTables, ids);
            } else {
                owner.catalogDb.deleteWhereIn("series", "_id", ids);
            }
            return null;
        }

        /**
         * After a delete no particular row is selected, so -1 is passed to onRowDeleted.
         */
        @Override protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            SeriesListFragment owner = ownerRef.get();
            if (owner != null)
                owner.onRowDeleted(-1);
        }
    }

    private static class ChangeGroupTask extends AsyncTask<Long, Void, Void> {
        private WeakReference<SeriesListFragment> ownerRef;
        private ContentValues values;
        private long lastId;

        ChangeGroupTask(SeriesListFragment owner, ContentValues values) {
            ownerRef = new WeakReference<>(owner);
            this.values = values;
        }

        @Override
        protected Void doInBackground(Long... ids) {
            SeriesListFragment owner = ownerRef.get();
            if (owner == null) {
                return null;
            }

            // The same ContentValues is reused for every row and only _id changes, so each update
            // writes identical columns. When no country was chosen, each update carries only _id.
            for (Long id : ids) {
                values.put("_id", id);
                owner.catalogDb.updateRow("series", values);
            }

            // Only the first id is selected after the reload. An empty id list leaves lastId at 0,
            // so nothing is selected.
            if (ids.length > 0) {
                lastId = ids[0];
            }
            return null;
        }

        @Override protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            if (lastId > 0) {
                SeriesListFragment owner = ownerRef.get();
                if (owner != null) {
                    owner.selectItemOnLoad(lastId);
                }
            }
        }
    }

    /**
     * Binds series rows into two-line rows that show the series text and its country text.
     */
    private static class SeriesCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {
        private int idIndex;
        private int nameIndex;
        private int countryIndex;
        private int localNameIndex;
        private int localDescriptionIndex;
        /**
         * Column indices are resolved from the first bound cursor and then reused, so every later
         * cursor must have the same column layout.
         */
        boolean columnsResolved = false;

        private final Context context;

        SeriesCursorAdapter(Context context) {
            super(context, null, 0);
            this.context = context;
        }

        @Override public void bindView(View view, Context context, Cursor cursor) {
            if (!this.columnsResolved && cursor != null) {
                this.idIndex = cursor.getColumnIndex("_id");
                this.nameIndex = cursor.getColumnIndex("name");
                this.countryIndex = cursor.getColumnIndex("country");
                this.localNameIndex = cursor.getColumnIndex(CountryTable.buildCountryKey("name"));
                this.localDescriptionIndex = cursor.getColumnIndex(CountryTable.buildCountryKey("description"));
                this.columnsResolved = true;
            }

            ItemViewHolder holder = (ItemViewHolder)view.getTag();

            if (holder != null) {
                long id = Database.getLongAt(cursor, this.idIndex);
                holder.textId.setText(String.valueOf(id));

                // The country columns are found by keys from CountryTable.buildCountryKey, the
                // same keys the editor reads.
                CountryItem countryItem = new CountryItem(Database.getLongAt(cursor, this.countryIndex),
                                                        Database.getStringAt(cursor, this.localNameIndex),
                                                        Database.getStringAt(cursor, this.localDescriptionIndex));

                SeriesItem seriesItem = new SeriesItem(id, Database.getStringAt(cursor, this.nameIndex),
                        countryItem.id, countryItem.name, countryItem.description);

                holder.textName.setText(seriesItem.toString());
                holder.textDetail.setText(countryItem.toString());
            }
        }

        /**
         * Inflates the row and attaches its holder here, so the view passed to
         * CursorAdapter.getView is never null. The library then only calls bindView on it and
         * never calls newView.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = ((Activity)this.context).getLayoutInflater().inflate(R.layout.text_2row_view, parent, false);
                ItemViewHolder viewHolder = new ItemViewHolder();

                viewHolder.textId = view.findViewById(R.id.textId);
                viewHolder.textName = view.findViewById(R.id.textName);
                viewHolder.textDetail = view.findViewById(R.id.textDescription);

                view.setTag(viewHolder);
            }

            return super.getView(position, view, parent);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }
    }
}
