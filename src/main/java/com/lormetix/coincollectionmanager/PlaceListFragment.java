/*
 * Lists rows of the "place" table through a SimpleCursorAdapter and lets the user add, rename and
 * delete places. The add menu action and the edit action-mode item both open an EditDialogFragment
 * built by showEditDialog. Its contentListener starts SavePlaceTask, which updates or inserts the
 * row off the main thread. Delete goes through confirmDelete, which checks whether coins reference
 * the checked places and then runs DeletePlaceTask to nullify those references or delete the rows.
 * Both tasks hold the fragment weakly and finish by calling deletePlace, which selects a row and
 * flags the place and coin lists for reload through eventBus.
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

public class PlaceListFragment extends CoinListFragment {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Adding needs no checked row: the dialog starts with id 0 and an empty name.
        if (item.getItemId() == R.id.action_add) {
            showEditDialog(null,true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Maps the _id column to textId and name to textName; the adapter starts with a null
        // cursor.
        final String[] from = {"_id", "name"};
        final int[] to = {R.id.textId, R.id.textName};

        adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(activity, R.layout.text_row_view,
                null, from, to, 0);
        // query, adapter and loaderId are inherited fields of CoinListFragment, set here for the
        // place table.
        query = "place";
        
        // Must run after super.onCreate(), which sets up catalogDb.
        loaderId = catalogDb.findTable("place").getPosition();
    }

    @Override
    public boolean setupActionModeView(ActionMode actionMode, Menu menu)
    {
        // Items are added only when the base class accepts the action mode, and its false result
        // is passed on unchanged.
        if (super.setupActionModeView(actionMode, menu)) {

            // edit place
            menu.add(0, 102,
                    0, R.string.menu_edit)
                    .setIcon(2131230893);

            // delete place
            menu.add(0, 101,
                    0, R.string.menu_delete)
                    .setIcon(2131230890);

            addMenuItemId(102);

            return true;
        }
        return false;
    }

    @Override
    public boolean handleActionItem(ActionMode actionMode, MenuItem menuItem)
    {
        // The ids 102 and 101 must match the items added in setupActionModeView; any other id
        // returns false.
        switch (menuItem.getItemId()) {
            case 102:
                // edit place
                showEditDialog(actionMode,false);
                return true;
            case 101:
                // delete place
                confirmDelete(actionMode);
                return true;
            default:
                return false;
        }
    }

    // select place and reload places and coins
    private void deletePlace(long id)
    {
        // select place
        selectItemOnLoad(id);

        // refresh places
        eventBus.setChecked
                (catalogDb.getTablePosition("place") + 100, true);

        // refresh coins
        eventBus.setChecked
                (catalogDb.getTablePosition("coin"), true);
    }

    /**
     * Writes the place off the main thread and reaches the fragment through a WeakReference, so a
     * collected fragment is not kept alive; both phases then do nothing.
     */
    private static class SavePlaceTask extends AsyncTask<ContentValues, Void, Void> {

        private WeakReference<PlaceListFragment> owner;
        /**
         * Starts as the dialog's id. For a new place, doInBackground replaces it with the id
         * returned by insertRow, so onPostExecute selects the new row.
         */
        private long placeId;

        SavePlaceTask(PlaceListFragment fragment, long id)
        {
            owner = new WeakReference<>(fragment);
            placeId = id;
        }

        @Override
        protected Void doInBackground(ContentValues... cv) {
            final CoinListFragment fragment = getOwner();
            // If the fragment is already gone, nothing is written, and onPostExecute also finds no
            // owner.
            if (fragment == null) return null;

            // update existing place
            if (placeId > 0L)
                fragment.catalogDb.updateRow("place", cv[0]);
            // insert new place to DB
            else placeId = fragment.catalogDb.insertRow("place", cv[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            final PlaceListFragment fragment = getOwner();
            // Runs on the main thread. For example, if insertRow returned 7, deletePlace(7)
            // selects place 7 on reload and flags both lists.
            if (fragment != null) fragment.deletePlace(placeId);
        }

        private PlaceListFragment getOwner()
        {
            return owner.get();
        }
    }

    /**
     * Builds an EditDialogFragment with a hidden _id field and a validated name field. For an
     * existing place, both values come from the single checked row.
     */
    private void showEditDialog(ActionMode actionMode, boolean isNew)
    {
        if (getActivity() == null) return;

        final EditDialogFragment dialog = new EditDialogFragment();
        final Bundle passedArgs = new Bundle();
        passedArgs.putBoolean("is_new", isNew);
        passedArgs.putInt("customView", R.layout.edit_text);

        long id = 0L;
        String name = "";

        // existing place
        if (!isNew) {
            id = getSingleCheckedItemId();

            // seek to selected position
            final int position = getSingleCheckedPosition();
            // get place values at position
            final Cursor place = (Cursor) adapter.getItem(position);

            // The adapter item at the checked position is the cursor on that row, so the name
            // column belongs to the selected place.
            name = Database.getStringColumn(place, "name");
        }

        // id and name fields
        dialog.addField(new DialogField("_id", -1, -1,
                "", Long.toString(id)) {});

        // The error string names the name field. isValid also rejects blank input, so "   " trims
        // to empty and fails.
        dialog.addField(new DialogField("name", R.id.editName, -1,
                getString(R.string.invalid_name,
                        getString(R.string.text_name)), name) {

            @Override
            public boolean isValid() {
                return super.isValid() && !getValue().trim().isEmpty();
            }
        });

        dialog.setArguments(passedArgs);

        // Ends the action mode, if there is one, when the dialog calls its secondary listener
        // without saving.
        dialog.secondaryListener = (dialog1, args) ->
        {
            if (actionMode != null) actionMode.finish();
        };
        // positive listener
        dialog.contentListener = (dialog1, args) ->
        {
            // save new row
            final long id1 = Long.parseLong
                    (dialog.getFieldValue("_id"));

            final String name1 = dialog.getFieldValue("name");

            // _id is put only when id1 > 0. A new place carries 0 from the hidden field, so the
            // ContentValues hold only the name for insertRow.
            final ContentValues cv = new ContentValues();

            cv.put("name", name1);

            // add id for existing row
            if (id1 > 0L)
                cv.put("_id", id1);

            // save to DB in the background
            // select item when done
            new SavePlaceTask(this, id1)
                    .execute(cv);

            // Closes without waiting for the save; the list refresh comes later, from
            // SavePlaceTask.onPostExecute.
            dialog1.dismiss();
            if (actionMode != null) actionMode.finish();
        };

        dialog.show(getActivity().getSupportFragmentManager(),
                "edit_row");
    }

    /**
     * Deletes or detaches the checked places in the background and uses the same weak-owner
     * pattern as SavePlaceTask.
     */
    private static class DeletePlaceTask extends AsyncTask<Long, Void, Void> {

        private WeakReference<PlaceListFragment> owner;
        private String[] coinTables, placeTables;
        /**
         * The reference check is done on the main thread before confirmation, and this flag picks
         * nullifyReferences or deleteWhereIn.
         */
        private boolean referencesFound;

        DeletePlaceTask(PlaceListFragment fragment, String[] one, String[] two, boolean referenced)
        {
            owner = new WeakReference<>(fragment);

            coinTables = one;
            placeTables = two;
            referencesFound = referenced;
        }

        @Override
        protected Void doInBackground(Long... ids) {
            final CoinListFragment fragment = getOwner();
            if (fragment == null) return null;

            // When coins refer to these places, nullifyReferences receives both table lists
            // together with the ids; otherwise the rows are removed with deleteWhereIn on _id.
            if (referencesFound)
                fragment.catalogDb.nullifyReferences
                        ("place", "_id", coinTables, placeTables, ids);
            else fragment.catalogDb.deleteWhereIn
                    ("place", "_id", ids);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            final PlaceListFragment fragment = getOwner();
            // Passes -1L instead of a row id, so nothing is selected, while both lists are still
            // flagged for reload.
            if (fragment != null) fragment.deletePlace(-1L);
        }

        private PlaceListFragment getOwner()
        {
            return owner.get();
        }
    }

    /**
     * The reference check runs before the confirmation is shown, so the same result drives both
     * the confirmation text and the task's choice.
     */
    private void confirmDelete(ActionMode actionMode)
    {
        // get checked entries
        final Long[] checkedIds = getCheckedItemIdsBoxed();

        final String[] coinTables = {"coin"};
        final String[] placeTables = {"place"};
        // Checks the "coin" table against the checked place ids; an empty selection gives an empty
        // id array.
        final boolean referencesFound = catalogDb.anyReferenced
                (coinTables, placeTables, checkedIds);
        final PositiveDialogListener listener = (dialog, args) ->
        {
            // delete places in the background
            // select place when done
            new DeletePlaceTask(this, coinTables, placeTables, referencesFound)
                    .execute(checkedIds);

            if (actionMode != null) actionMode.finish();
        };

        // The delete happens only if confirmDelete invokes the listener; otherwise nothing is
        // changed and the action mode stays open.
        Preferences.confirmDelete(getActivity(),
                referencesFound, Preferences.premiumActive, listener);
    }
}
