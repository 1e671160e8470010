/*
 * Lists mint records for the country filter kept in settings and manages them. The options menu
 * adds a mint or opens a country picker, and the action mode offers edit, delete and a group
 * country change on the checked rows. Changing the country clears the filters of five dependent
 * catalog tables, flags them in eventBus and forces this list's loader to reload. The edit form
 * and its country button share the countryId field, which the save listener reads. Writes run on
 * AsyncTasks that hold the fragment weakly and raise change flags or request a row selection when
 * they finish.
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

import androidx.appcompat.app.AppCompatActivity;

import com.lormetix.common.AndroidUtils;
import com.lormetix.common.ConfirmDialogFragment;
import com.lormetix.common.PositiveDialogListener;

import java.lang.ref.WeakReference;

/**
 * Fragment for displaying mint list
 *
 */
public class MintListFragment extends CoinListFragment {

    /**
     * Country ID of the mint being edited.
     */
    private long countryId;

    /**
     * Opens the country picker for the list filter and does nothing while getActivity() is null. Picking a
     * country copies it into settings. The picker button resets the filter to a blank CountryItem.
     * Both paths then run onCountryChanged.
     */
    private void showCountryFilter() {
        if (getActivity() == null) {
            return;
        }

        CountryDialog d = new CountryDialog();

        d.setCancelable(true);
        d.primaryListener = (dialog, data) -> {
            CountryItem ci = data.getParcelable("country");
            if (ci != null) {
                settings.getCountry().copyFrom(ci);
                onCountryChanged();
            }
        };

        d.pickerListener = (dialog, data) -> {
            settings.getCountry().copyFrom(new CountryItem());
            onCountryChanged();
        };

        d.show(getActivity().getSupportFragmentManager(), "get_country_view");
    }

    /**
     * Runs after either path of the country picker. It resets the filter item of the mint, munit,
     * region, series and ruler tables, flags each of them in eventBus by its table position,
     * reloads this list and refreshes the subtitle.
     */
    private void onCountryChanged() {
        catalogDb.findTable("mint").setFilterItem(null);
        catalogDb.findTable("munit").setFilterItem(null);
        catalogDb.findTable("region").setFilterItem(null);
        catalogDb.findTable("series").setFilterItem(null);
        catalogDb.findTable("ruler").setFilterItem(null);

        // Flag the dependent tables as changed
        eventBus.setChecked(catalogDb.getTablePosition("mint"), true);
        eventBus.setChecked(catalogDb.getTablePosition("munit"), true);
        eventBus.setChecked(catalogDb.getTablePosition("region"), true);
        eventBus.setChecked(catalogDb.getTablePosition("series"), true);
        eventBus.setChecked(catalogDb.getTablePosition("ruler"), true);

        // loaderId is the mint table position set in onCreate. getLoader returns null when no
        // loader with that id exists yet, and then nothing is reloaded here.
        androidx.loader.content.Loader loader = androidx.loader.app.LoaderManager.getInstance(this).getLoader(
                loaderId);
        if (loader != null) {
            loader.forceLoad();
        }

        updateTitle();
    }

    /**
     * Skipped while getActivity() is null. The toolbar subtitle always shows the current country filter.
     */
    private void updateTitle() {
        if (getActivity() == null) {
            return;
        }

        Preferences.setupToolbar((AppCompatActivity) getActivity(), getString(R.string.menu_mints), settings.getCountry().toString(),
                true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles only add and country. Every other id falls through to the base class.
        switch (item.getItemId())
        {
            case R.id.action_add:
                showMintForm(null, true);
                return true;

            case R.id.action_country:
                showCountryFilter();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // adapter, query and loaderId are inherited fields. The loader id is the mint table's
        // position, the same value onCountryChanged uses to look up the loader.
        adapter = new MintCursorAdapter(getActivity());

        query = "mint";
        loaderId = catalogDb.findTable("mint").getPosition();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the subtitle once the view exists, so it shows the country filter in settings from
        // the start.
        updateTitle();
    }

    @Override
    public boolean setupActionModeView(ActionMode mode, final Menu menu) {
        // Menu ids 102 (edit), 101 (delete) and 2007 (change group) must match the cases in
        // handleActionItem. Of these, only 102 is passed to addMenuItemId. Nothing is added when
        // the base class declines.
        if (super.setupActionModeView(mode, menu)) {
            menu.add(Menu.NONE, 102, 0, R.string.menu_edit)
                .setIcon(R.drawable.ic_mode_edit_white_24dp);
            menu.add(Menu.NONE, 101, 0, R.string.menu_delete)
                .setIcon(R.drawable.ic_delete_forever_white_24dp);
            menu.add(Menu.NONE, 2007, 0, R.string.change_group_dialog_title)
                .setIcon(R.drawable.ic_swap_horizontal_circle_white_24dp);

            addMenuItemId(102);

            return true;
        } else {
            return false;
        }
    }

    private void showEditDialog(final ActionMode mode) {
        if (getActivity() == null) {
            return;
        }

        // The checked ids are taken when the dialog opens, so the dialog title and the later
        // update use that fixed set; with three rows checked the title reads "Edit (3)".
        final Long[] ids = getCheckedItemIdsBoxed();

        GroupEditDialog d = new GroupEditDialog();

        Bundle args = new Bundle();
        args.putBoolean("country", true);
        d.setArguments(args);

        d.setDialogTitle(getResources().getString(R.string.menu_edit) + " (" + ids.length + ")");
        d.contentListener = (dialog, data) -> {
            ContentValues v = new ContentValues();

            // country_id is set only when the dialog reports the "country_" flag as true;
            // otherwise an empty ContentValues goes to the confirmation.
            if (data.getBoolean("country_")) {
                v.put("country_id", data.getLong("country"));
            }

            confirmChangeGroup(mode, v, ids);
        };

        d.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    @Override
    public boolean handleActionItem(ActionMode mode, MenuItem item) {
        // Returns false only for ids it does not know, leaving them to the caller. Every known id
        // is reported as consumed.
        switch (item.getItemId()) {
            case 102:
                showMintForm(mode, false);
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
     * Called with the saved row id after a save and with -1 after a delete. Besides the mint table
     * position, the position offset by 100 is flagged too. The coin table is flagged because coin
     * is the child table that confirmDelete checks for references to mints.
     */
    private void onRecordSaved(long newRowId) {
        // Select the saved row once loaded
        selectItemOnLoad(newRowId);

        // Flag coin as changed as well
        eventBus.setChecked(catalogDb.getTablePosition("mint") + 100,
                true);
        eventBus.setChecked(catalogDb.getTablePosition("coin"), true);
    }

    /**
     * Call edit dialog for mint record
     *
     * @param mode action mode to finish when done, may be null
     * @param isNew if true create new record otherwise edits currently selected
     */
    private void showMintForm(final ActionMode mode, boolean isNew) {
        // Returns early while getActivity() is null. A new record starts with id 0 and the country of the
        // current filter. An edit takes name and country from the cursor row at the single checked
        // position.
        if (getActivity() == null) {
            return;
        }

        // The hidden "_id" field has no view (-1) and carries the record id as text, which the
        // save listener parses back.
        EditDialogFragment d = new EditDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("is_new", isNew);
        args.putInt("customView", R.layout.edit_mint);

        long id;
        String name = "";
        String country = "";
        if (isNew) {
            id = 0;
            // countryId is a fragment field shared by this form, the country button's picker and
            // the save listener. A new record starts with the country of the current filter.
            countryId = settings.getCountry().id;
            country = settings.getCountry().toString();
        } else {
            // Edit mode relies on exactly one checked row. Its id and its cursor row both come
            // from that row.
            id = getSingleCheckedItemId();

            Cursor c = (Cursor) adapter.getItem(getSingleCheckedPosition());
            name = Database.getStringColumn(c, "name");

            // If the country_id column lookup throws, the form falls back to country id 0.
            try {
                countryId = Database.getLongColumn(c, "country_id");
            } catch (Exception ex) {
                countryId = 0;
            }
            String countryName = Database.getStringColumn(c, CountryTable.buildCountryKey("name"));
            String countryDescription = Database
                    .getStringColumn(c, CountryTable.buildCountryKey("description"));

            // The button text is built by CountryItem.toString from the row's country id, name and
            // description, the same way the list rows show the country.
            country = new CountryItem(countryId, countryName, countryDescription).toString();
        }

        d.addField(new DialogField("_id", -1, -1, "", Long.toString(id)) {});

        // The country button opens a CountryDialog that cannot be cancelled but closes on a touch
        // outside. A picked country updates both countryId and the button text; with no pick, both
        // stay as they were.
        final View.OnClickListener onCountryClick = clickedView -> {
            if (getActivity() == null) {
                return;
            }

            CountryDialog cDialog = new CountryDialog();

            cDialog.setCancelable(false);
            cDialog.setCanceledOnTouchOutside(true);
            cDialog.primaryListener = (dialog, data) -> {
                CountryItem ci = data.getParcelable("country");
                if (ci != null) {
                    // Save the value and set button text
                    countryId = ci.id;
                    ((Button) clickedView).setText(ci.toString());
                }
            };

            cDialog.show(getActivity().getSupportFragmentManager(), "get_country_view");
        };

        // The name must be non-blank after trimming, so a value of "   " fails validation.
        d.addField(new DialogField("name", R.id.editName, -1,
                getString(R.string.invalid_name, getString(R.string.text_name)), name) {
            @Override
            public boolean isValid() {
                return super.isValid() && !getValue().trim().isEmpty();
            }
        });

        // The country button's text must be non-blank. The saved country comes from countryId, not
        // from this field's value.
        d.addField(new DialogField("name", R.id.btnCountry, -1,
                getString(R.string.invalid_name, getString(R.string.text_coin_country)),
                country, true, onCountryClick) {
            @Override
            public boolean isValid() {
                return super.isValid() && !getValue().trim().isEmpty();
            }
        });

        d.setArguments(args);

        // The secondary action only ends the action mode; nothing is saved.
        d.secondaryListener = (dialog, data) -> {
            if (mode != null) {
                mode.finish(); // cancels ActionMode
            }
        };

        d.contentListener = (dialog, data) -> {
            // recId is 0 for a new record, so "_id" is left out of the values and SaveMintTask
            // inserts. A positive id is included and the row is updated.
            long recId = Long.parseLong(d.getFieldValue("_id"));

            ContentValues v = new ContentValues();

            v.put("name", d.getFieldValue("name"));
            v.put("country_id", countryId);

            // The dialog is dismissed and the action mode finished right after the task starts,
            // without waiting for the write.
            if (recId > 0) {
                v.put("_id", recId);
            }

            // Save the value
            new SaveMintTask(this, recId).execute(v);

            // Dismiss dialog even though saving asynchronously
            dialog.dismiss();

            if (mode != null) {
                mode.finish(); // cancels ActionMode
            }
        };

        // The activity is checked again because the form is built after the first check.
        if (getActivity() != null) {
            d.show(getActivity().getSupportFragmentManager(), "edit_row");
        }
    }

    private void confirmDelete(final ActionMode mode) {
        final Long[] ids = getCheckedItemIdsBoxed();

        final String[] childTables = { "coin" };
        final String[] parentTables = { "mint" };

        // Checks synchronously whether any coin row references one of the selected mint ids. The
        // result sets the confirmation text and, through DeleteMintsTask, how the rows are
        // removed.
        final boolean refs = catalogDb.anyReferenced(childTables, parentTables, ids);

        // Runs only on confirmation. The ids and the refs flag are the ones captured when the
        // dialog opened.
        PositiveDialogListener pl = (dialog, data) -> {
            // Delete in background
            new DeleteMintsTask(this, childTables, parentTables, refs).execute(ids);

            if (mode != null) {
                mode.finish(); // cancels ActionMode
            }
        };

        Preferences.confirmDelete(getActivity(), refs, Preferences.premiumActive, pl);
    }

    private void confirmChangeGroup(final ActionMode mode, final ContentValues v, final Long[] ids) {
        if (getActivity() == null) {
            return;
        }

        ConfirmDialogFragment d = new ConfirmDialogFragment();

        // The message carries the row count, for example "3" when three mints are checked.
        String msg = getResources().getString(R.string.change_qry,
                String.valueOf(ids.length),
                getResources().getString(R.string.shure_qry));

        d.setContent(getResources().getString(R.string.change_group_dialog_title), msg,
                AndroidUtils.getThemeResourceId(getActivity(), R.attr.warning_resource_src));

        // Runs only on confirmation. The same ContentValues is applied to each id in the
        // background.
        d.contentListener = (dialog, data) -> {
            // Update in background
            new ChangeGroupTask(this, v).execute(ids);

            if (mode != null) {
                mode.finish(); // cancels ActionMode
            }
        };

        d.show(getActivity().getSupportFragmentManager(), "change_group");
    }

    /**
     * Cursor adapter for displaying listed entities.
     */
    private static class MintCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {

        /**
         * Local reference to output context
         */
        private final Context context;

        /**
         * Column indices for currently selected position.
         * Filled on first use in @bindView method
         */
        private int nameIndex;
        /**
         * These indices are resolved from the first cursor bound and never reset here, so any
         * later cursor must keep the same column order.
         */
        private int countryIndex;
        private int nameKeyIndex;
        private int descriptionIndex;
        private int idIndex;
        boolean indexColumnsLoaded;

        /**
         * Standard cursor adapter constructor
         *
         * @param context output context => Activity
         */
        MintCursorAdapter(Context context) {
            // Starts with no cursor and no flags; a cursor is swapped in later.
            super(context, null, 0);
            indexColumnsLoaded = false;
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflating text_2row_view and tagging its holder here means CursorAdapter.getView
            // always receives a non-null convertView. It then skips newView and only calls
            // bindView.
            if (null == convertView) {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.text_2row_view, parent, false);

                ItemViewHolder h = new ItemViewHolder();

                h.textId = convertView.findViewById(R.id.textId);
                h.textName = convertView.findViewById(R.id.textName);
                h.textDetail = convertView.findViewById(R.id.textDescription);

                convertView.setTag(h);
            }

            return super.getView(position, convertView, parent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column indices are looked up once, on the first bind with a non-null cursor.
            if (!indexColumnsLoaded && cursor != null) {
                idIndex = cursor.getColumnIndex("_id");
                nameIndex = cursor.getColumnIndex("name");
                countryIndex = cursor.getColumnIndex("country_id");
                nameKeyIndex = cursor.getColumnIndex(CountryTable.buildCountryKey("name"));
                descriptionIndex = cursor.getColumnIndex(CountryTable.buildCountryKey("description"));

                indexColumnsLoaded = true;
            }

            ItemViewHolder h = (ItemViewHolder) view.getTag();

            // A view without an ItemViewHolder tag is left unbound.
            if (h != null) {
                // Prepare data
                long id = Database.getLongAt(cursor, idIndex);
                String s1 = Database.getStringAt(cursor, nameIndex);
                long cid = Database.getLongAt(cursor, countryIndex);
                String k = Database.getStringAt(cursor, nameKeyIndex);
                String d = Database.getStringAt(cursor, descriptionIndex);
                // The detail line shows the country through CountryItem.toString, built from the
                // id, name and description columns.
                CountryItem item = new CountryItem(cid, k, d);

                h.textId.setText(String.valueOf(id));
                h.textName.setText(s1);
                h.textDetail.setText(item.toString());
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Returns null because getView always supplies an inflated view, so this method is
            // never reached.
            return null;
        }
    }

    /**
     * Async task for saving new/modified mint data.
     */
    private static class SaveMintTask extends AsyncTask<ContentValues, Void, Void> {

        /**
         * Keep reference of held parent for data access.
         */
        private WeakReference<MintListFragment> ownerRef;

        /**
         * Holder pointer for new and/or modified row when done
         */
        private long rowId;

        SaveMintTask(MintListFragment owner, long rowId) {
            super();

            ownerRef = new WeakReference<>(owner);
            this.rowId = rowId;
        }

        /**
         * The fragment is held only weakly. If it has been collected, nothing is written.
         */
        @Override
        protected Void doInBackground(ContentValues... param) {
            MintListFragment target = getOwner();
            if (target == null) {
                return null;
            }

            // A positive rowId updates the row. Otherwise the insert's returned id replaces rowId,
            // so a new record saved with 0 that receives id 42 leads to selectItemOnLoad(42).
            if (rowId > 0) {
                target.catalogDb.updateRow("mint", param[0]);
            } else {
                rowId = target.catalogDb.insertRow("mint", param[0]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The owner is read again on the UI thread, because it may have been collected while
            // the write ran.
            MintListFragment target = getOwner();

            super.onPostExecute(v);

            if (target != null) {
                target.onRecordSaved(rowId);
            }
        }

        private MintListFragment getOwner() {
            return ownerRef.get();
        }
    }

    /**
     * Async task for deleting selected mint(s)
     */
    private static class DeleteMintsTask extends AsyncTask<Long, Void, Void> {

        /**
         * Keep reference of held parent for data access.
         */
        private WeakReference<MintListFragment> ownerRef;

        private String[] childTables;
        private String[] parentTables;
        private boolean refs;

        DeleteMintsTask(MintListFragment owner, String[] childTables, String[] parentTables, boolean refs) {
            super();

            ownerRef = new WeakReference<>(owner);

            this.childTables = childTables;
            this.parentTables = parentTables;
            this.refs = refs;
        }

        @Override
        protected Void doInBackground(Long... ids) {
            MintListFragment target = getOwner();
            if (target == null) {
                return null;
            }

            // When coins reference the mints, nullifyReferences is called on the mint ids instead
            // of deleting them directly with deleteWhereIn.
            if (refs) {
                target.catalogDb.nullifyReferences("mint", "_id", childTables, parentTables, ids);
            } else {
                target.catalogDb.deleteWhereIn("mint", "_id", ids);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            MintListFragment target = getOwner();

            super.onPostExecute(v);

            if (target != null) {
                // Reuses onRecordSaved with -1 so the same change flags are raised after a
                // deletion.
                target.onRecordSaved(-1);
            }
        }

        private MintListFragment getOwner() {
            return ownerRef.get();
        }
    }

    /**
     * Async task for saving change group for selected mint record (IDs)
     */
    private static class ChangeGroupTask extends AsyncTask<Long, Void, Void> {

        /**
         * Keep reference of held parent for data access.
         */
        private WeakReference<MintListFragment> ownerRef;

        /**
         * lastId holds the first id processed. values is shared by every update, and its "_id" is
         * overwritten on each pass.
         */
        private Long lastId;
        private ContentValues values;

        ChangeGroupTask(MintListFragment owner, ContentValues values) {
            super();

            ownerRef = new WeakReference<>(owner);

            this.values = values;
        }

        @Override
        protected Void doInBackground(Long... ids) {
            MintListFragment target = getOwner();
            if (target == null) {
                return null;
            }

            // With ids {5, 9}, rows 5 and 9 each receive the same values and lastId becomes 5. An
            // empty array updates nothing and leaves lastId null.
            for (Long id : ids) {
                values.put("_id", id);
                target.catalogDb.updateRow("mint", values);
            }

            if (ids.length > 0) {
                lastId = ids[0];
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Only a positive id is selected after the next load. Unlike the save and delete
            // tasks, no eventBus flags are raised here.
            if (lastId != null && lastId > 0) {
                MintListFragment target = getOwner();
                if (target != null) {
                    target.selectItemOnLoad(lastId);
                }
            }
        }

        private MintListFragment getOwner() {
            return ownerRef.get();
        }
    }
}
