/*
 * Shows a list of munit catalog rows in a dialog so the user can pick one, add one, or choose an
 * all-rows or clear-filter action. onCreateDialog builds the dialog and adapter from the "country"
 * argument, and onStart connects the loader and the add button. A pick goes out through
 * pickerListener and the all-rows choice through allRowsListener. A new row is entered in
 * MunitEditDialog and written by SaveMunitTask off the main thread; reloadAfterSave then refreshes
 * this list and flags the shared munit list as stale through checkedItems.
 */
package com.lormetix.coincollectionmanager;

import androidx.loader.app.LoaderManager;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import com.lormetix.common.CheckedItem;

import java.lang.ref.WeakReference;

public class CatalogFragment extends ResizableDialog {
    /**
     * Starts with no cursor; onLoadFinished swaps in each loaded cursor and onLoaderReset clears
     * it again.
     */
    private CursorAdapter adapter;
    /**
     * Read from the "country" argument and used to prefill the country of rows added through
     * showAddDialog.
     */
    private CountryItem country;
    private Database database;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Context context = getActivity();
        Bundle args = getArguments();
        database = Database.getInstance(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.catalog, null);
        // The arguments bundle is used without a null check, so the dialog must be created with a
        // "country" parcelable.
        country = args.getParcelable("country");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.text_coin_munit);
        builder.setView(dialogView);
        builder.setNegativeButton(android.R.string.cancel, null);

        // At most one positive button is set: cancelable dialogs get all rows, and otherwise clear
        // filter appears only when clearFilterListener is set.
        if (cancelable) {
            builder.setPositiveButton(R.string.all_rows, (dialog, which) -> {
                if (allRowsListener != null) {
                    Bundle args1 = new Bundle();
                    // The all-rows choice is sent as a MunitItem built with no arguments, under
                    // the same "munit" key that a pick uses.
                    args1.putParcelable("munit", new MunitItem());
                    allRowsListener.onPositiveClick(dialog, args1);
                }
                dialog.dismiss();
            });
        }
        else if (clearFilterListener != null) {
            builder.setPositiveButton(R.string.clear_filter, (dialog, which) -> {
                clearFilterListener.onComplete();
                dialog.dismiss();
            });
        }

        if (canceledOnTouchOutside) {
            // Its listener is left null here and set in onStart, so a click opens the add dialog
            // instead of going through the builder's default handling, which closes the dialog.
            builder.setNeutralButton(R.string.menu_new, null);
        }

        // The loader id is the munit table position plus 100; for example, position 5 gives 105.
        // reloadAfterSave flags the same offset so that onStart can tell this list is stale.
        loaderId = database.findTable("munit").getPosition() + 100;
        String[] from = { "_id", "name", "description" };
        int[] to = { R.id.textId, R.id.textName, R.id.textDescription };
        adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(context, R.layout.text_2row_view, null, from, to, 0);

        ListView lv = dialogView.findViewById(android.R.id.list);
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        lv.setTextFilterEnabled(true);

        lv.setOnItemClickListener((parent, view1, position, id) -> {
            Dialog dialog = getDialog();
            // The listener can fire while no dialog is attached, and in that case the pick is
            // dropped.
            if (dialog == null) return;

            if (pickerListener != null) {
                Bundle args1 = new Bundle();
                // The list's items are rows of the loaded cursor, so the picked row is read
                // straight into a MunitItem.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                args1.putParcelable("munit", new MunitItem(cursor));
                pickerListener.onPositiveClick(dialog, args1);
            }
            dialog.dismiss();
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (canceledOnTouchOutside) {
            AlertDialog alertDialog = (AlertDialog) getDialog();
            if (alertDialog == null) return;
            // Buttons can only be fetched once the dialog exists, which is why the add handler is
            // attached here rather than in the builder.
            alertDialog.getButton(-3).setOnClickListener(v -> showAddDialog());
        }

        // Prepare the loader. Either re-connect with an existing one, or start a new one.
        LoaderManager.LoaderCallbacks<Cursor> callbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                Context context = getActivity();
                // Now create and return a loader that will take care of
                // creating a Cursor for the data being displayed.
                return new CoinListFragment.CatalogCursorLoader(context, "munit");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // Swap the new cursor in
                adapter.swapCursor(data);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // This is called when the last Cursor provided to onLoadFinished() is about to be closed.
                adapter.swapCursor(null);
            }
        };

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.initLoader(loaderId, null, callbacks);

        // The checkedItems flag for loaderId works as a stale marker: if it was set elsewhere, it
        // is cleared and the loader is restarted so the list is queried again instead of reusing
        // the cached cursor.
        checkedItems.register(new CheckedItem(loaderId));
        if (checkedItems.isChecked(loaderId)) {
            checkedItems.setChecked(loaderId, false);
            loaderManager.restartLoader(loaderId, null, callbacks);
        }
    }

    private void showAddDialog() {
        if (getActivity() == null) return;
        // Id 0 marks a row that is not yet in the database; the country fields come from this
        // dialog's country, so the new munit belongs to it.
        MunitItem munit = new MunitItem(0, "", "", country.id, country.name, country.description);

        final MunitEditDialog fragment = MunitEditDialog.newInstance(munit);
        fragment.contentListener = (dialog, args) -> {
            MunitItem item = args.getParcelable("munit");
            new SaveMunitTask(CatalogFragment.this).execute(item);
        };

        fragment.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    private void reloadAfterSave() {
        // Reload this list now and mark the munit list as stale
        Loader<Cursor> loader = LoaderManager.getInstance(this).getLoader(loaderId);
        // forceLoad reruns the query of the existing loader; if none is registered yet, only the
        // stale flag is set and onStart restarts the loader later.
        if (loader != null) loader.forceLoad();
        checkedItems.setChecked(database.getTablePosition("munit") + 100, true);
    }

    /**
     * Holds the fragment weakly so a pending insert doesn't keep a closed dialog alive; if the
     * fragment is gone, the insert is skipped entirely.
     */
    private static class SaveMunitTask extends AsyncTask<MunitItem, Void, Void> {
        private WeakReference<CatalogFragment> fragmentRef;

        SaveMunitTask(CatalogFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(MunitItem... params) {
            CatalogFragment fragment = getFragment();
            if (fragment == null) return null;

            MunitItem munit = params[0];
            ContentValues values = new ContentValues();
            values.put("country", munit.countryId);
            values.put("name", munit.name);
            values.put("description", munit.description);
            // Only the country id, name and description are written; the id is left for the
            // database to assign.
            fragment.database.insertRow("munit", values);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CatalogFragment fragment = getFragment();
            if (fragment != null) fragment.reloadAfterSave();
        }

        private CatalogFragment getFragment() {
            return fragmentRef.get();
        }
    }
}
