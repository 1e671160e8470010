package com.lormetix.coincollectionmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.lormetix.common.PositiveDialogListener;

import java.lang.ref.WeakReference;

/**
 * Catalog list of handbooks (the catalog table) with add, edit and delete. Every save or delete
 * re-selects a row and marks catalogs and coins for reload.
 */
public class CatalogListFragment extends CoinListFragment {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_add) {
            showEditDialog(null, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) return;

        final String[] from = {"_id", "name"};
        final int[] to = {R.id.textId, R.id.textName};

        adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(activity, R.layout.text_row_view,
                null, from, to, 0);
        query = "catalog";

        loaderId = catalogDb.findTable("catalog").getPosition();
    }

    @Override
    public boolean setupActionModeView(ActionMode actionMode, Menu menu)
    {
        if (super.setupActionModeView(actionMode, menu)) {

            // edit catalog
            menu.add(0, 102, 0, R.string.menu_edit)
                    .setIcon(R.drawable.ic_edit_white_24dp);

            // delete catalog
            menu.add(0, 101, 0, R.string.menu_delete)
                    .setIcon(R.drawable.ic_baseline_delete_white_24);

            addMenuItemId(102);

            return true;
        }
        return false;
    }

    @Override
    public boolean handleActionItem(ActionMode actionMode, MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case 102:
                showEditDialog(actionMode, false);
                return true;
            case 101:
                confirmDelete(actionMode);
                return true;
            default:
                return false;
        }
    }

    // select catalog and reload catalogs and coins
    private void refreshCatalogs(long id)
    {
        selectItemOnLoad(id);

        eventBus.setChecked(catalogDb.getTablePosition("catalog") + 100, true);
        eventBus.setChecked(catalogDb.getTablePosition("coin"), true);
    }

    /**
     * Saves one catalog in the background. The row id is known only after an insert, so it is
     * kept for onPostExecute.
     */
    private static class SaveCatalogTask extends AsyncTask<ContentValues, Void, Void> {

        private WeakReference<CatalogListFragment> owner;
        private long catalogId;

        SaveCatalogTask(CatalogListFragment fragment, long id)
        {
            owner = new WeakReference<>(fragment);
            catalogId = id;
        }

        @Override
        protected Void doInBackground(ContentValues... cv) {
            final CoinListFragment fragment = owner.get();
            if (fragment == null) return null;

            if (catalogId > 0L)
                fragment.catalogDb.updateRow("catalog", cv[0]);
            else catalogId = fragment.catalogDb.insertRow("catalog", cv[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            final CatalogListFragment fragment = owner.get();
            if (fragment != null) fragment.refreshCatalogs(catalogId);
        }
    }

    private void showEditDialog(ActionMode actionMode, boolean isNew)
    {
        if (getActivity() == null) return;

        CatalogItem item = new CatalogItem();
        if (!isNew) {
            // Edit mode takes the single checked row.
            final Cursor cursor = (Cursor) adapter.getItem(getSingleCheckedPosition());
            item = new CatalogItem(cursor);
        }

        final CatalogEditDialog dialog = CatalogEditDialog.newInstance(item);
        dialog.contentListener = (dialog1, args) ->
        {
            final CatalogItem edited = args.getParcelable("catalog");

            final ContentValues cv = new ContentValues();
            cv.put("name", edited.name);
            // add id for existing row
            if (edited.rowId > 0L)
                cv.put("_id", edited.rowId);

            new SaveCatalogTask(this, edited.rowId).execute(cv);

            if (actionMode != null) actionMode.finish();
        };

        dialog.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    /**
     * Either clears the coins' references to the catalogs and deletes them, or just deletes them.
     */
    private static class DeleteCatalogTask extends AsyncTask<Long, Void, Void> {

        private WeakReference<CatalogListFragment> owner;
        private String[] coinTables, catalogColumns;
        private boolean referencesFound;

        DeleteCatalogTask(CatalogListFragment fragment, String[] one, String[] two, boolean referenced)
        {
            owner = new WeakReference<>(fragment);
            coinTables = one;
            catalogColumns = two;
            referencesFound = referenced;
        }

        @Override
        protected Void doInBackground(Long... ids) {
            final CoinListFragment fragment = owner.get();
            if (fragment == null) return null;

            if (referencesFound)
                fragment.catalogDb.nullifyReferences("catalog", "_id", coinTables, catalogColumns, ids);
            else fragment.catalogDb.deleteWhereIn("catalog", "_id", ids);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            final CatalogListFragment fragment = owner.get();
            if (fragment != null) fragment.refreshCatalogs(-1L);
        }
    }

    private void confirmDelete(ActionMode actionMode)
    {
        final Long[] checkedIds = getCheckedItemIdsBoxed();

        final String[] coinTables = {"coin"};
        final String[] catalogColumns = {"catalog"};
        final boolean referencesFound = catalogDb.anyReferenced(coinTables, catalogColumns, checkedIds);
        final PositiveDialogListener listener = (dialog, args) ->
        {
            new DeleteCatalogTask(this, coinTables, catalogColumns, referencesFound)
                    .execute(checkedIds);

            if (actionMode != null) actionMode.finish();
        };

        Preferences.confirmDelete(getActivity(), referencesFound, Preferences.premiumActive, listener);
    }
}
