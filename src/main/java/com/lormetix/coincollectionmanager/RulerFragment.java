/*
 * Lists rows of the ruler table and lets the user add, edit and delete rulers, and change the
 * country of many at once. Database writes run in AsyncTask subclasses that hold the fragment only
 * through a WeakReference and skip their work or refresh once it has been collected. After a save
 * or delete, refreshAfterChange asks the next load to select a row and flags the ruler and coin
 * tables on eventBus. Picking a country from the toolbar clears filters on several related tables
 * and forces the ruler loader to rerun. selectedCountryId is shared by the editor dialog, its
 * nested country picker and the save handler.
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

public class RulerFragment extends CoinListFragment {
    /**
     * Country id for the ruler being edited. It is set when the editor opens, changed by the
     * nested country picker and read when the editor is confirmed.
     */
    private long selectedCountryId;

    /**
     * Deletes the given ruler ids off the UI thread. With checkReferences set, it calls
     * nullifyReferences with the checked and owner tables instead of deleteWhereIn.
     */
    private static class RulerDeleteTask extends AsyncTask<Long, Void, Void> {
        private WeakReference<RulerFragment> fragmentRef;
        private String[] checkedTables;
        private String[] ownerTables;
        private boolean checkReferences;

        RulerDeleteTask(RulerFragment parent, String[] ct, String[] ot, boolean ref) {
            this.fragmentRef = new WeakReference<>(parent);
            this.checkedTables = ct;
            this.ownerTables = ot;
            this.checkReferences = ref;
        }

        @Override
        protected Void doInBackground(Long... itemIds) {
            // The fragment may be gone by the time the task runs; in that case nothing is written.
            CoinListFragment frag = getFragment();
            if (frag == null) {
                return null;
            }

            if (checkReferences) {
                frag.catalogDb.nullifyReferences("ruler", "_id", checkedTables, ownerTables, itemIds);
            } else {
                frag.catalogDb.deleteWhereIn("ruler", "_id", itemIds);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            RulerFragment frag = getFragment();
            if (frag == null) {
                return;
            }
            frag.refreshAfterChange(-1);
        }

        private RulerFragment getFragment() {
            return fragmentRef.get();
        }
    }

    /**
     * Inserts or updates one ruler row. A rowId above 0 means update; otherwise the id returned by
     * insertRow replaces rowId, so onPostExecute selects the newly inserted row.
     */
    private static class RulerSaveTask extends AsyncTask<ContentValues, Void, Void> {
        private WeakReference<RulerFragment> fragmentRef;
        private long rowId;

        RulerSaveTask(RulerFragment parent, long id) {
            this.fragmentRef = new WeakReference<>(parent);
            this.rowId = id;
        }

        @Override
        protected Void doInBackground(ContentValues... values) {
            CoinListFragment frag = getFragment();
            if (frag == null) {
                return null;
            }

            if (rowId > 0) {
                frag.catalogDb.updateRow("ruler", values[0]);
            } else {
                this.rowId = frag.catalogDb.insertRow("ruler", values[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            RulerFragment frag = getFragment();
            if (frag == null) {
                return;
            }
            frag.refreshAfterChange(rowId);
        }

        private RulerFragment getFragment() {
            return fragmentRef.get();
        }
    }

    /**
     * Writes the same ContentValues to each given ruler id, setting _id before each updateRow
     * call, so the shared values object ends up holding the last id.
     */
    private static class ValuesUpdateTask extends AsyncTask<Long, Void, Void> {
        private WeakReference<RulerFragment> fragmentRef;
        private ContentValues values;
        private long lastRowId;

        ValuesUpdateTask(RulerFragment parent, ContentValues v) {
            this.fragmentRef = new WeakReference<>(parent);
            this.values = v;
        }

        @Override
        protected Void doInBackground(Long... itemIds) {
            CoinListFragment frag = getFragment();
            if (frag == null) {
                return null;
            }

            for (Long rowId : itemIds) {
                values.put("_id", rowId);
                frag.catalogDb.updateRow("ruler", values);
            }
            // Only the first id is kept for selection. With an empty id array, lastRowId stays 0
            // and onPostExecute selects nothing.
            if (itemIds.length > 0) {
                lastRowId = itemIds[0];
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (lastRowId > 0) {
                CoinListFragment frag = getFragment();
                if (frag != null) {
                    frag.selectItemOnLoad(lastRowId);
                }
            }
        }

        private RulerFragment getFragment() {
            return fragmentRef.get();
        }
    }

    private static class RulerCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {
        /**
         * Column indexes are looked up from the first cursor bound and reused for every later row,
         * so every cursor given to this adapter must have the same column layout.
         */
        boolean columnsResolved = false;
        private int idIndex;
        private int nameIndex;
        private int descriptionIndex;
        private int countryIndex;
        private int localizedNameIndex;
        private int localizedDescriptionIndex;
        private final Context context;

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            if (!columnsResolved && cursor != null) {
                idIndex = cursor.getColumnIndex("_id");
                nameIndex = cursor.getColumnIndex("name");
                descriptionIndex = cursor.getColumnIndex("description");
                countryIndex = cursor.getColumnIndex("country");
                // The localized country columns are named by CountryTable.buildCountryKey;
                // getColumnIndex gives -1 if the query lacks them.
                localizedNameIndex = cursor.getColumnIndex(CountryTable.buildCountryKey("name"));
                localizedDescriptionIndex = cursor.getColumnIndex(CountryTable.buildCountryKey("description"));
                columnsResolved = true;
            }
            ItemViewHolder holder = (ItemViewHolder) row.getTag();
            if (holder != null) {
                long id = Database.getLongAt(cursor, idIndex);
                holder.textId.setText(String.valueOf(id));
                // The country is built first so that its id, name and description can be copied
                // into the RulerItem. The ruler text goes to the name line and the country text to
                // the detail line.
                CountryItem country = new CountryItem(Database.getLongAt(cursor, countryIndex),
                        Database.getStringAt(cursor, localizedNameIndex), Database.getStringAt(cursor, localizedDescriptionIndex));
                RulerItem ruler = new RulerItem(id, Database.getStringAt(cursor, nameIndex), Database.getStringAt(cursor,
                        descriptionIndex), country.id, country.name, country.description);
                holder.textName.setText(ruler.toString());
                holder.textDetail.setText(country.toString());
            }

        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A missing row is inflated from text_2row_view and tagged with an ItemViewHolder
            // before super.getView, which binds it through bindView. textDetail points at the
            // textDescription view.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater;
                // The context must be an Activity for this cast, which holds because onCreate
                // passes getActivity().
                inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(R.layout.text_2row_view, parent, false);
                ItemViewHolder holder = new ItemViewHolder();
                holder.textId = view.findViewById(R.id.textId);
                holder.textName = view.findViewById(R.id.textName);
                holder.textDetail = view.findViewById(R.id.textDescription);
                view.setTag(holder);
            }

            return super.getView(position, view, parent);
        }

        RulerCursorAdapter(Context context) {
            super(context, null, 0);
            this.context = context;
        }
    }

    private void showCountryDialog() {
        if (getActivity() == null) {
            return;
        }
        CountryDialog dialog = new CountryDialog();
        dialog.setCancelable(true);
        // Choosing a country copies it into the shared settings country, while the picker button
        // resets that country to an empty CountryItem. Both paths then reload.
        dialog.primaryListener = (d, e) -> {
            CountryItem country = e.getParcelable("country");
            if (country != null) {
                settings.getCountry().copyFrom(country);
                reloadCountries();
            }
        };
        dialog.pickerListener = (d, e) -> {
            settings.getCountry().copyFrom(new CountryItem());
            reloadCountries();
        };
        dialog.show(getActivity().getSupportFragmentManager(), "get_country_view");
    }

    /**
     * Clears the filter item of the mint, munit, region, series and ruler tables and flags each on
     * eventBus. It then forces this fragment's loader to rerun and refreshes the toolbar subtitle.
     */
    private void reloadCountries() {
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
        // forceLoad runs only when a loader is registered under loaderId.
        androidx.loader.content.Loader loader = androidx.loader.app.LoaderManager.getInstance(this).getLoader(loaderId);
        if(loader != null) {
            loader.forceLoad();
        }
        updateSubtitle();
    }

    private void updateSubtitle() {
        if (getActivity() == null) {
            return;
        }
        // The subtitle shows the current country from settings.
        Preferences.setupToolbar((androidx.appcompat.app.AppCompatActivity) getActivity(), getString(R.string.menu_rulers),
                settings.getCountry().toString(), true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                showRulerEditor(null, true);
                return true;
            case R.id.action_country:
                showCountryDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        adapter = new RulerCursorAdapter(getActivity());
        query = "ruler";
        // loaderId holds the ruler table's loader id.
        loaderId = catalogDb.findTable("ruler").getPosition();
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        updateSubtitle();
    }

    @Override
    public boolean setupActionModeView(ActionMode mode, Menu menu) {
        if (super.setupActionModeView(mode, menu)) {
            menu.add(0, 102, 0, R.string.menu_edit).setIcon(R.drawable.ic_mode_edit_svg);
            menu.add(0, 101, 0, R.string.menu_delete).setIcon(R.drawable.content_discard_svg);
            menu.add(0, 2007, 0, R.string.change_group_dialog_title).setIcon(R.drawable.switch_edit_svg);
            addMenuItemId(102);
            return true;
        }
        return false;
    }

    private void showBulkCountryEditor(ActionMode mode) {
        if (getActivity() == null) {
            return;
        }
        // Ids are captured when the dialog opens, so the count in the title and the rows updated
        // later come from the same array.
        Long[] itemIds = getCheckedItemIdsBoxed();
        GroupEditDialog dialog = new GroupEditDialog();
        Bundle arguments = new Bundle();
        arguments.putBoolean("country", true);
        dialog.setArguments(arguments);
        dialog.setDialogTitle(getResources().getString(R.string.menu_edit) + " (" + itemIds.length + ")");
        dialog.contentListener = (d, e) -> {
            ContentValues values = new ContentValues();
            // A country is written only when the country_ flag in the result is true. Otherwise
            // values stays empty and each row update carries just _id.
            if (e.getBoolean("country_")) {
                values.put("country", e.getLong("country"));
            }
            applyGroupChange(mode, values, itemIds);
        };
        dialog.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    @Override
    public boolean handleActionItem(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case 102:
                showRulerEditor(mode, false);
                return true;
            case 101:
                confirmDelete(mode);
                return true;
            case 2007:
                showBulkCountryEditor(mode);
                return true;
            default:
                return false;
        }
    }

    /**
     * Flags the ruler table position plus 100, a key separate from the plain ruler position
     * flagged in reloadCountries, as well as the coin table.
     */
    private void refreshAfterChange(long rowId) {
        selectItemOnLoad(rowId);
        eventBus.setChecked(catalogDb.getTablePosition("ruler") + 100, true);
        eventBus.setChecked(catalogDb.getTablePosition("coin"), true);
    }

    private void showRulerEditor(ActionMode mode, boolean isNew) {
        if (getActivity() == null) {
            return;
        }
        long rowId = 0;
        String name = "";
        String description = "";
        String country = "";
        final EditDialogFragment dialog = new EditDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("is_new", isNew);
        arguments.putInt("customView", R.layout.edit_ruler);

        // A new ruler takes the country from settings, while an edit reads the single checked row
        // from the adapter's cursor.
        if (isNew) {
            selectedCountryId = settings.getCountry().id;
            country = settings.getCountry().toString();
        } else {
            // Editing needs exactly one checked row. CursorAdapter.getItem moves the cursor to
            // that position, so the column reads below come from that row.
            rowId = getSingleCheckedItemId();
            Cursor c = (Cursor) adapter.getItem(getSingleCheckedPosition());
            name = Database.getStringColumn(c, "name");
            description = Database.getStringColumn(c, "description");
            // A failed country read falls back to 0, so the editor still opens.
            try {
                selectedCountryId = Database.getLongColumn(c, "country");
            } catch (Exception ignore) {
                selectedCountryId = 0;
            }
            String localizedName = Database.getStringColumn(c, CountryTable.buildCountryKey("name"));
            String localizedDescription = Database.getStringColumn(c, CountryTable.buildCountryKey("description"));
            country = (new CountryItem(selectedCountryId, localizedName, localizedDescription)).toString();
        }
        // _id travels as a field with no views so the confirm handler can tell an update of rowId
        // from an insert when it is 0.
        dialog.addField(new DialogField("_id", -1, -1, "", Long.toString(rowId)) {});
        // Opens a non-cancelable country picker. The chosen id goes into selectedCountryId, and
        // its text goes onto the tapped button, which is what the country field shows.
        View.OnClickListener countryListener = (v) -> {
            if (getActivity() == null) {
                return;
            }
            CountryDialog cDialog = new CountryDialog();
            cDialog.setCancelable(false);
            cDialog.primaryListener = (cd, cbundle) -> {
                CountryItem item = cbundle.getParcelable("country");
                if (item != null) {
                    selectedCountryId = item.id;
                    Button button = (Button) v;
                    button.setText(item.toString());
                }
            };
            cDialog.show(getActivity().getSupportFragmentManager(), "get_country_view");
        };
        dialog.addField(new DialogField("name", R.id.editName, -1,
                getString(R.string.invalid_name, getString(R.string.text_name)), name) {
            @Override
            public boolean isValid() {
                // Also rejects names that are empty after trimming.
                return super.isValid() && (!getValue().trim().isEmpty());
            }
        });
        dialog.addField(new DialogField("description", R.id.editDescription, -1, "", description) {});
        // The country button must hold non-blank text. Its value is only the country label; the id
        // that gets saved is selectedCountryId.
        dialog.addField(new DialogField("name", R.id.btnCountry, -1,
                getString(R.string.invalid_name, getString(R.string.text_coin_country)), country, true, countryListener) {
            @Override
            public boolean isValid() {
                return super.isValid() && (!getValue().trim().isEmpty());
            }
        });
        dialog.setArguments(arguments);
        // Cancelling the editor ends any action mode that opened it.
        dialog.secondaryListener = (d, b) -> {
            if (mode != null) {
                mode.finish();
            }
        };
        dialog.contentListener = (d, b) -> {
            // The _id field decides between insert and update: 0 from a new ruler makes
            // RulerSaveTask insert, and a positive id is put into values so that updateRow can
            // target it.
            long editedRowId = Long.parseLong(dialog.getFieldValue("_id"));
            ContentValues values = new ContentValues();
            values.put("name", dialog.getFieldValue("name"));
            values.put("description", dialog.getFieldValue("description"));
            values.put("country", selectedCountryId);
            if (editedRowId > 0) {
                values.put("_id", editedRowId);
            }
            new RulerSaveTask(this, editedRowId).execute(values);
            d.dismiss();
            if (mode != null) {
                mode.finish();
            }
        };
        dialog.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    private void confirmDelete(ActionMode mode) {
        Long[] itemIds = getCheckedItemIdsBoxed();
        String[] checkedTables = {"coin"};
        String[] ownerTables = {"ruler"};
        // anyReferenced runs on the calling thread before confirmation. Its result sets both the
        // dialog's warning mode and how the task deletes.
        boolean forced = catalogDb.anyReferenced(checkedTables, ownerTables, itemIds);
        // The delete runs only after the user confirms, using the itemIds and forced values
        // captured when the dialog was shown.
        PositiveDialogListener positiveListener = (d, b) -> {
            new RulerDeleteTask(this, checkedTables, ownerTables, forced).execute(itemIds);
            if (mode != null) {
                mode.finish();
            }
        };
        Preferences.confirmDelete(getActivity(), forced, Preferences.premiumActive, positiveListener);
    }

    private void applyGroupChange(ActionMode mode, ContentValues values, Long[] itemIds) {
        if (getActivity() == null) {
            return;
        }
        // Asks for confirmation, with the row count in the message, before ValuesUpdateTask writes
        // the values to every id.
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        String message = getResources().getString(R.string.change_qry, String.valueOf(itemIds.length),
                getResources().getString(R.string.shure_qry));
        dialog.setContent(getResources().getString(R.string.change_group_dialog_title), message,
                AndroidUtils.getThemeResourceId(getActivity(), R.attr.warning_resource_src));
        dialog.contentListener = (d, b) -> {
            new ValuesUpdateTask(this, values).execute(itemIds);
            if (mode != null) {
                mode.finish();
            }
        };
        dialog.show(getActivity().getSupportFragmentManager(), "change_group");
    }

}
