/*
 * Lists rows of the region table, loaded by a cursor loader into a SimpleCursorAdapter, and
 * reports a tapped region to primaryListener. The buttons depend on inherited flags: cancelable
 * adds an "all rows" choice that sends an empty RegionItem. Otherwise a clear-filter button
 * appears when its listener exists. canceledOnTouchOutside adds a "new" button. A new region is
 * entered in RegionEditDialog for the country given in the arguments and inserted on a background
 * thread by SaveRegionTask. Then the loader is forced to reload and the region lists are flagged
 * for reload.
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

public class RegionDialog extends ResizableDialog {

    private Database dbHelper;
    private CountryItem country;
    private CursorAdapter regionAdapter;

    /**
     * Holds the dialog only through a weak reference; if the dialog has been collected, both the
     * insert and the reload are skipped.
     */
    private static class SaveRegionTask extends AsyncTask<RegionItem, Void, Void> {

        private WeakReference<RegionDialog> activityRef;

        SaveRegionTask(final RegionDialog context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(final RegionItem... regions) {
            final RegionDialog context = getOuter();
            if (context == null) {
                return null;
            }

            // Only the first item is saved, and the new row gets only its country id and name.
            final RegionItem region = regions[0];

            // Save row
            final ContentValues cv = new ContentValues();
            cv.put("country", region.countryId);
            cv.put("name", region.name);

            context.dbHelper.insertRow("region", cv);

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

            final RegionDialog context = getOuter();
            if (context != null) {
                // onPostExecute runs on the main thread after the insert has finished, so the
                // reload sees the new row.
                context.reloadRegions();
            }

        }

        private RegionDialog getOuter(){
            return activityRef.get();
        }
    }

    private void showEditRegionDialog() {
        if (getActivity() == null) {
            return;
        }

        // Starts with id 0 and an empty name, prefilled with the dialog's country so the saved
        // region carries that country id.
        final RegionItem region = new RegionItem(0, "", country.id, country.name, country.description);
        final RegionEditDialog editRow = RegionEditDialog.newInstance(region);

        editRow.contentListener = (dialog, contentData) -> {
            final RegionItem newItem = contentData.getParcelable("region");

            // The insert runs off the main thread; the dialog reloads once it completes.
            new SaveRegionTask(RegionDialog.this).execute(newItem);
        };

        editRow.show(getActivity().getSupportFragmentManager(), "edit_row");
    }

    private void reloadRegions() {
        // getLoader returns null until onStart has initialized the loader. The flag set next uses
        // the same position-plus-100 formula as loaderId, so onStart picks it up.
        final Loader loader = LoaderManager.getInstance(this).getLoader(loaderId);
        if (loader != null) {
            loader.forceLoad();
        }

        // Flag region lists for reload
        checkedItems.setChecked(dbHelper.getTablePosition("region") + 100, true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The neutral button exists only under this same flag. Attaching the handler to the button
        // here keeps the dialog open while the editor is shown.
        if (canceledOnTouchOutside) {
            final AlertDialog alert = (AlertDialog) getDialog();
            if (alert == null) {
                return;
            }

            alert.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                showEditRegionDialog();
            });
        }

        final LoaderManager.LoaderCallbacks<Cursor> callbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

            // Called when a new Loader needs to be created
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CoinListFragment.CatalogCursorLoader(getActivity(), "region");
            }

            // Called when a previously created loader has finished loading
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // Swap the new cursor in.  (The framework will take care of closing the
                // old cursor once we return.)
                regionAdapter.swapCursor(data);
            }

            // Called when a previously created loader is reset, making the data unavailable
            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // This is called when the last Cursor provided to onLoadFinished()
                // above is about to be closed.  We need to make sure we are no
                // longer using it.
                regionAdapter.swapCursor(null);
            }

        };

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        final LoaderManager loaderManager = LoaderManager.getInstance(this);

        // initLoader reuses an existing loader with this id, so a pending change is handled by the
        // restart below.
        loaderManager.initLoader(loaderId, null, callbacks);

        // Registers this loader's id with checkedItems each time the dialog starts.
        final CheckedItem checkedItem = new CheckedItem(loaderId);
        checkedItems.register(checkedItem);

        // A set flag means the region table changed; the flag is cleared first and the loader is
        // restarted so the query runs again once.
        if (checkedItems.isChecked(loaderId)) {
            checkedItems.setChecked(loaderId, false);
            loaderManager.restartLoader(loaderId, null, callbacks);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Context context = getActivity();
        final Bundle args = getArguments();
        dbHelper = Database.getInstance(context);

        View view;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.catalog, null);

        this.country = args.getParcelable("country");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        alertBuilder.setTitle(R.string.text_coin_region);

        alertBuilder.setView(view);

        alertBuilder.setNegativeButton(android.R.string.cancel, null);

        // The "all rows" choice sends an empty RegionItem to pickerListener, and the dialog closes
        // either way.
        if (cancelable) {
            alertBuilder.setPositiveButton(R.string.all_rows, (dialog, which) -> {
                if (pickerListener != null) {
                    Bundle data = new Bundle();
                    data.putParcelable("region", new RegionItem());
                    pickerListener.onPositiveClick(dialog, data);
                }
                dialog.dismiss();
            });
        } else {
            // With no clear-filter listener there is no positive button at all.
            if (clearFilterListener != null) {
                alertBuilder.setPositiveButton(R.string.clear_filter, (dialog, which) -> {
                    clearFilterListener.onComplete();
                    dialog.dismiss();
                });
            }
        }

        // The null handler is replaced in onStart so this button opens the region editor.
        if (canceledOnTouchOutside) {
            alertBuilder.setNeutralButton(R.string.menu_new, null);
        }

        BaseTable base = dbHelper.findTable("region");
        // loaderId is the region table's position plus 100. It is set here, before onStart passes
        // it to the loader calls.
        loaderId = base.getPosition() + 100;
        String[] cols = new String[]{"_id", "name"};
        int[] to = new int[]{R.id.textId, R.id.textName};
        // The adapter starts without a cursor; the loader callbacks swap rows in and out.
        regionAdapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(context,
                R.layout.text_row_view, null, cols, to, 0);

        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(regionAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setTextFilterEnabled(true);
        // A tap builds a RegionItem from the cursor row at that position and closes the dialog
        // whether or not a listener is set.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            final Dialog dialog = RegionDialog.this.getDialog();
            if (dialog == null) {
                return;
            }

            if (primaryListener != null) {
                Bundle data = new Bundle();
                Cursor cursorItem = (Cursor) parent.getItemAtPosition(position);
                final RegionItem item = new RegionItem(cursorItem);
                data.putParcelable("region", item);
                primaryListener.onPositiveClick(dialog, data);
            }
            dialog.dismiss();
        });

        return alertBuilder.create();
    }
}
