/*
 * Manages the status rows of the catalog database: adding, renaming and deleting them on top of
 * the list behaviour of CoinListFragment. onCreate sets up a cursor adapter over _id and name and
 * points the fragment at the "status" table. The add menu action and the edit item of the action
 * mode open editRow, and the delete item goes through deleteRows. Writes run in AsyncTasks that
 * hold the fragment only weakly; when they finish they call refreshAfterChange, which selects the
 * affected row and raises eventBus flags for the status and coin tables.
 */
package com.lormetix.coincollectionmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.lormetix.common.PositiveDialogListener;

import java.lang.ref.WeakReference;

public class StatusListFragment extends CoinListFragment {
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_add) {
            editRow(null, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        String mColumns[] = { "_id", "name" };

        int mItemIds[] = { R.id.textId, R.id.textName };

        // The cursor is null here; the adapter maps the _id and name columns to textId and
        // textName once data arrives.
        adapter = new SimpleCursorAdapter(activity, R.layout.text_row_view, null, mColumns, mItemIds, 0);

        query = "status";
        // The loader id is the status table's position in the catalog.
        loaderId = catalogDb.findTable(query).getPosition();
    }

    @Override
    public boolean setupActionModeView(final ActionMode mode, @NonNull Menu menu) {
        if (super.setupActionModeView(mode, menu)) {
            // The ids 101 and 102 must match the cases in handleActionItem.
            menu.add(0, 102, 0, R.string.menu_edit).setIcon(R.drawable.ic_edit_white_24dp);
            menu.add(0, 101, 0, R.string.menu_delete).setIcon(R.drawable.ic_baseline_delete_white_24);

            addMenuItemId(102);

            return true;
        }
        return false;
    }

    @Override
    public boolean handleActionItem(final ActionMode mode, @NonNull MenuItem menuItem) {
        // Any id other than 101 or 102 returns false, so the caller can handle it.
        switch (menuItem.getItemId()) {
            case 101:
                deleteRows(mode);
                break;
            case 102:
                StatusListFragment.this.editRow(mode, false);
                break;
            default:
                return false;
        }
        return true;
    }

    private void refreshAfterChange(long positionToSelect) {
        selectItemOnLoad(positionToSelect);

        // The status table's flag is its position offset by 100, while the coin table's flag is
        // its plain position; both are set to true.
        eventBus.setChecked(100 + catalogDb.getTablePosition("status"), true);
        eventBus.setChecked(catalogDb.getTablePosition("coin"), true);
    }

    private void editRow(final ActionMode mode, boolean setNewItemState) {
        if (getActivity() == null) {
            return;
        }

        EditDialogFragment editDialog = new EditDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("is_new", setNewItemState);

        //  Specify we want to use custom layout
        args.putInt("customView", R.layout.edit_text);

        long rowId;
        String name;

        // A new row starts with id 0 and an empty name; editing takes the id and name from the
        // single checked row's cursor.
        if (setNewItemState) {
            rowId = 0;
            name = "";
        } else {
            rowId = getSingleCheckedItemId();
            Cursor cursor = (Cursor) adapter.getItem(getSingleCheckedPosition());

            name = Database.getStringColumn(cursor, "name");
        }

        // With no view id (-1) this field only carries the row id as text; contentListener reads
        // it back with parseLong.
        editDialog.addField(new DialogField("_id", -1, -1, "",
                Long.toString(rowId)) {});
        editDialog.addField(new DialogField("name", R.id.editName, -1,
                getString(R.string.invalid_name, getString(R.string.text_name)), name) {
            @Override
            public boolean isValid() {
                // Also rejects a name that is blank after trimming, such as "  ".
                return super.isValid() && !getValue().trim().isEmpty();
            }
        });
        editDialog.setArguments(args);

        // Ends the action mode through the secondary listener as well, so it does not stay open
        // after that path.
        editDialog.secondaryListener = (dialog, data) -> {
            if (mode != null) {
                mode.finish();
            }
        };

        editDialog.contentListener = (dialog, data) -> {
            long rowId1 = Long.parseLong(editDialog.getFieldValue("_id"));

            ContentValues v1 = new ContentValues();
            v1.put("name", editDialog.getFieldValue("name"));
            // _id is only put in the values for an existing row; for a new row (0) it is left out
            // and SaveTask inserts instead of updating.
            if (rowId1 > 0) {
                v1.put("_id", rowId1);
            }

            SaveTask saveTask = new SaveTask(StatusListFragment.this, rowId1);
            //noinspection unchecked
            saveTask.execute(v1);

            dialog.dismiss();

            if (mode != null) {
                mode.finish();
            }
        };

        editDialog.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    private void deleteRows(final ActionMode mode) {
        final Long[] ids = getCheckedItemIdsBoxed();
        final String table1 = "coin";
        final String table2 = "status";
        final String[] tables1 = { table1 };
        final String[] tables2 = { table2 };
        // Checks whether any selected status id is referenced from coin; this decides the
        // confirmation shown and whether DeleteTask calls nullifyReferences or deleteWhereIn.
        boolean isReferenced = catalogDb.anyReferenced(tables1, tables2, ids);

        PositiveDialogListener contentListener = (dialog, data) -> {
            DeleteTask deleteTask = new DeleteTask(this, tables1, tables2, isReferenced);
            deleteTask.execute(ids);
            if (mode != null) {
                mode.finish();
            }
        };

        Preferences.confirmDelete(getActivity(), isReferenced, Preferences.premiumActive,
                contentListener);
    }

    /**
     * The weak reference lets the fragment be collected if it goes away before the task ends; both
     * callbacks then return without doing anything.
     */
    private static class DeleteTask extends AsyncTask<Long, Void, Void> {
        private WeakReference<StatusListFragment> owner;
        private String[] selectionTables, referencedNameTables;
        private boolean nullifyReferences;

        DeleteTask(StatusListFragment owner, String[] selectionTables, String[] referencedNameTables,
                   boolean nullifyReferences) {
            this.owner = new WeakReference<>(owner);
            this.selectionTables = selectionTables;
            this.referencedNameTables = referencedNameTables;
            this.nullifyReferences = nullifyReferences;
        }

        @Override
        protected Void doInBackground(Long... checkedItemIds) {
            CoinListFragment fragment = getOwner();
            if (fragment == null) {
                return null;
            }

            if (nullifyReferences) {
                fragment.catalogDb.nullifyReferences("status", "_id", selectionTables,
                        referencedNameTables, checkedItemIds);
            } else {
                fragment.catalogDb.deleteWhereIn("status", "_id", checkedItemIds);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            StatusListFragment fragment = getOwner();
            if (fragment == null) {
                return;
            }

            // -1 passes no row to select after a deletion.
            fragment.refreshAfterChange(-1);
        }

        private StatusListFragment getOwner() {
            return owner.get();
        }
    }

    private static class SaveTask extends AsyncTask<ContentValues, Void, Void> {
        private WeakReference<StatusListFragment> owner;
        private long rowId;

        SaveTask(StatusListFragment owner, long rowId) {
            this.owner = new WeakReference<>(owner);
            this.rowId = rowId;
        }

        @Override
        protected Void doInBackground(ContentValues... contents) {
            CoinListFragment fragment = getOwner();
            if (fragment == null) {
                return null;
            }

            if (rowId > 0) {
                fragment.catalogDb.updateRow("status", contents[0]);
            } else {
                // For a new row, the id that insertRow returns replaces 0, so onPostExecute
                // selects the inserted row.
                rowId = fragment.catalogDb.insertRow("status", contents[0]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            StatusListFragment fragment = getOwner();
            if (fragment == null) {
                return;
            }

            fragment.refreshAfterChange(rowId);
        }

        private StatusListFragment getOwner() {
            return owner.get();
        }
    }
}
