/*
 * Lists metal catalog rows and lets the user add, edit or delete them. onCreate sets up the
 * adapter, query and loader id. The action mode menu and the options menu lead to showEditDialog
 * or confirmDelete, which hand the database work to SaveMetalTask or DeleteMetalTask. When either
 * task finishes, refreshLists selects the affected row and sets eventBus flags so the metal picker
 * list and the coin list reload.
 */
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

public class MetalListFragment extends CoinListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.fragment.app.FragmentActivity actv = getActivity();
        // When getActivity() yields null, setup stops here and adapter, query and loaderId stay unset.
        if (actv == null) return;

        String[] from = {"_id", "name", "short_name"};
        int[] to = {R.id.metalId, R.id.metalName, R.id.metalShortName};
        adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(actv, R.layout.metal_row_view, null, from, to, 0);

        query = "metal";
        // The loader id is the bare table position, while refreshLists flags position plus 100 for
        // the picker list, which keeps the two ids apart.
        loaderId = catalogDb.findTable("metal").getPosition();
    }

    @Override
    public boolean setupActionModeView(ActionMode mode, Menu menu) {
        if (super.setupActionModeView(mode, menu)) {
            // Ids 101 and 102 must match the cases in handleActionItem.
            menu.add(0, 102, 0, R.string.menu_edit).setIcon(2131230893);
            menu.add(0, 101, 0, R.string.menu_delete).setIcon(2131230890);
            addMenuItemId(102);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleActionItem(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case 101:
                confirmDelete(mode);
                break;
            case 102:
                showEditDialog(mode, false);
                break;

            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            showEditDialog(null, true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshLists(long selectId) {
        selectItemOnLoad(selectId);
        // With metal at table position 3, this flags 103, the same offset the catalog dialog uses
        // for its loader, and it also flags the coin table's position, since coin rows reference
        // metal.
        eventBus.setChecked(catalogDb.getTablePosition("metal") + 100, true);
        eventBus.setChecked(catalogDb.getTablePosition("coin"), true);
    }

    private void showEditDialog(ActionMode mode, boolean asNew) {
        if (getActivity() == null) return;
        final ActionMode mMode = mode;

        final EditDialogFragment fragment = new EditDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_new", asNew);
        args.putInt("customView", R.layout.edit_metal);
        long metalId;
        String nameStr, nameShort;
        if (!asNew) {
            // Editing reads the single checked row; its id, name and short name prefill the
            // fields.
            metalId = getSingleCheckedItemId();
            Cursor cursor = (Cursor) adapter.getItem(getSingleCheckedPosition());
            nameStr = Database.getStringColumn(cursor, "name");
            nameShort = Database.getStringColumn(cursor, "short_name");
        } else {
            nameStr = nameShort = "";
            // Id 0 means a new row; the contentListener later uses it to choose an insert over an
            // update.
            metalId = 0;
        }

        // A field with no views (ids -1) carries the row id through the dialog as text.
        fragment.addField(new DialogField("_id", -1, -1, "", Long.toString(metalId)) {});
        fragment.addField(new DialogField("name",
            R.id.editMetalName,
            -1,
            getString(R.string.invalid_name, getString(R.string.text_name)),
            nameStr) {

            @Override
            public boolean isValid() {
                // Blank or whitespace-only names are rejected on top of the base check.
                return super.isValid() && !getValue().trim().isEmpty();
            }
        });
        fragment.addField(new DialogField("short_name",
            R.id.editMetalNameShort, -1,
            "", nameShort) {});

        fragment.setArguments(args);
        fragment.secondaryListener = (dialog, args2) -> {
            if (mMode != null) mMode.finish();
        };

        // Runs only after validateInputs has passed, and it dismisses the dialog itself because
        // the OK handler of EditDialogFragment does not.
        fragment.contentListener = (di, args2) -> {
            long metalId2 = Long.parseLong(fragment.getFieldValue("_id"));

            ContentValues values = new ContentValues();
            values.put("name", fragment.getFieldValue("name"));
            values.put("short_name", fragment.getFieldValue("short_name"));
            // _id is put only for existing rows, so an insert leaves the key to the database.
            if (metalId2 > 0) values.put("_id", metalId2);

            new SaveMetalTask(MetalListFragment.this, metalId2).execute(values);
            di.dismiss();
            if (mMode != null) mMode.finish();
        };

        fragment.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    private void confirmDelete(ActionMode mode) {
        final ActionMode mMode = mode;
        final Long[] ids = getCheckedItemIdsBoxed();
        final String[] otherTables = {
            "coin"
        };

        final String[] foreignKeys = {
            "metal"
        };

        // Computed on the UI thread before asking, so the confirmation can take linked coins into
        // account and the task knows which path to take.
        final boolean hasChildren = catalogDb.anyReferenced(otherTables, foreignKeys, ids);
        PositiveDialogListener dialogListener = (di, args) -> {
            new DeleteMetalTask(MetalListFragment.this, otherTables, foreignKeys, hasChildren).execute(ids);
            if (mMode != null) mMode.finish();
        };

        Preferences.confirmDelete(getActivity(), hasChildren, Preferences.premiumActive, dialogListener);
    }

    private static class SaveMetalTask extends AsyncTask<ContentValues, Void, Void> {
        private WeakReference<MetalListFragment> fragmentRef;
        private long metalId;

        SaveMetalTask(MetalListFragment fragment, long metalId) {
            fragmentRef = new WeakReference<>(fragment);
            this.metalId = metalId;
        }

        @Override
        protected Void doInBackground(ContentValues... params) {
            CoinListFragment fragment = getFragment();
            if (fragment == null) return null;

            // On insert, metalId is replaced by the new row's id so onPostExecute selects that
            // row; on update it stays the edited id.
            if (metalId > 0) {
                fragment.catalogDb.updateRow("metal", params[0]);
            }
            else {
                metalId = fragment.catalogDb.insertRow("metal", params[0]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            MetalListFragment fragment = getFragment();
            if (fragment != null) {
                fragment.refreshLists(metalId);
            }
        }

        private MetalListFragment getFragment() {
            return fragmentRef.get();
        }
    }

    private static class DeleteMetalTask extends AsyncTask<Long, Void, Void> {
        private WeakReference<MetalListFragment> fragmentRef;
        private String[] refTables, refColumns;
        private boolean referenced;

        DeleteMetalTask(MetalListFragment fragment, String[] refTables, String[] refColumns, boolean referenced) {
            fragmentRef = new WeakReference<>(fragment);

            this.refTables = refTables;
            this.refColumns = refColumns;
            this.referenced = referenced;
        }

        @Override
        protected Void doInBackground(Long... ids) {
            CoinListFragment fragment = getFragment();
            if (fragment == null) return null;

            // Referenced metals go through nullifyReferences with the coin table and its metal
            // column instead of the plain deleteWhereIn of the ids.
            if (referenced) {
                fragment.catalogDb.nullifyReferences("metal", "_id", refTables, refColumns, ids);
            }
            else {
                fragment.catalogDb.deleteWhereIn("metal", "_id", ids);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            MetalListFragment fragment = getFragment();
            if (fragment != null) {
                // Passes -1 as the select id because, unlike a save, there is no single affected
                // row.
                fragment.refreshLists(-1);
            }
        }

        private MetalListFragment getFragment() {
            return fragmentRef.get();
        }
    }
}
