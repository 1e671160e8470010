/*
 * Lists the rows of the metal table and hands the chosen one back through listener fields set
 * before the dialog is shown. A loader fills the cursor adapter from onStart(), and tapping a row
 * wraps it in a MetalItem for primaryListener before closing. The neutral button opens
 * MetalEditDialog, whose result SaveMetalTask inserts off the main thread. reloadAfterSave() then
 * forces a reload and raises a checkedItems flag, which a later onStart() turns into a loader
 * restart. The database field is set in onCreateDialog(), which must run before any save or
 * reload.
 */
package com.lormetix.coincollectionmanager;

import androidx.loader.app.LoaderManager;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import com.lormetix.common.CheckedItem;

import java.lang.ref.WeakReference;

/**
 * Metal picker dialog.
 */
public class MetalPickerDialog extends ResizableDialog {

  /**
   * Holds the dialog weakly so a running task does not keep a closed dialog alive; if the dialog
   * has been collected, both the insert and the reload are skipped.
   */
  private static class SaveMetalTask extends AsyncTask<MetalItem, Void, Void> {

    SaveMetalTask(MetalPickerDialog f) {
      this.fragmentRef = new WeakReference<>(f);
    }

    @Override
    protected Void doInBackground(MetalItem... params) {
      MetalPickerDialog f = getFragment();
      if (f == null) return null;

      MetalItem item = params[0];

      ContentValues values = new ContentValues();
      // Only name and short name are written; the item's rowId is not.
      values.put("name", item.name);
      values.put("short_name", item.shortName);

      f.database.insertRow("metal", values);

      return null;
    }

    @Override
    protected void onPostExecute(Void param) {
      super.onPostExecute(param);

      MetalPickerDialog f = getFragment();
      // onPostExecute runs on the main thread, where reloading the list is allowed.
      if (f != null) f.reloadAfterSave();
    }

    private MetalPickerDialog getFragment() {
      return fragmentRef.get();
    }

    private WeakReference<MetalPickerDialog> fragmentRef;
  }

  private Database database;

  private CursorAdapter adapter;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreateDialog(savedInstanceState);
    Context context = getActivity();
    database = Database.getInstance(context);
    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = li.inflate(R.layout.catalog, null);

    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
    builder.setTitle(R.string.text_coin_metal);
    builder.setView(v);

    builder.setNegativeButton(android.R.string.cancel, null);

    // cancelable chooses the all rows button. Otherwise clear filter appears only when dialogRef
    // is set, and with neither there is no positive button.
    if (cancelable) {
      builder.setPositiveButton(R.string.all_rows, (dialog, which) -> {
        if (pickerListener != null) {
          Bundle bundle = new Bundle();
          bundle.putParcelable("metal", new MetalItem());
          pickerListener.onPositiveClick(dialog, bundle);
        }

        dialog.dismiss();
      });
    }
    else if (dialogRef != null) {
      builder.setPositiveButton(R.string.clear_filter, (dialog, which) -> {
        dialogRef.onComplete();
        dialog.dismiss();
      });
    }

    if (canceledOnTouchOutside) {
      // The listener stays null here and is attached in onStart(). That way pressing "new" opens the
      // editor without closing the picker.
      builder.setNeutralButton(R.string.menu_new, null);
    }

    // loader id is derived from the table id
    loaderId = database.findTable("metal").getPosition() + 100;

    String[] from = new String[] {"_id", "name", "short_name"};
    int[] to = new int[] {R.id.metalId, R.id.metalName, R.id.metalShortName};
    // The adapter starts with no cursor. from and to pair by index, so _id fills metalId, name
    // fills metalName and short_name fills metalShortName.
    adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(context, R.layout.metal_row_view, null, from, to, 0);

    ListView lv = v.findViewById(android.R.id.list);
    lv.setAdapter(adapter);
    lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
    lv.setTextFilterEnabled(true);
    lv.setOnItemClickListener((parent, view, position, id) -> {
      Dialog dialog = getDialog();
      if (dialog == null) return;

      if (primaryListener != null) {
        Bundle bundle = new Bundle();
        // The item at a position of a cursor adapter is its cursor moved to that row.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        bundle.putParcelable("metal", new MetalItem(cursor));
        primaryListener.onPositiveClick(dialog, bundle);
      }

      dialog.dismiss();
    });

    return builder.create();
  }

  @Override
  public void onStart() {
    super.onStart();

    if (canceledOnTouchOutside) {
      // An AlertDialog's buttons exist only once it is shown, which super.onStart() does, so the
      // listener is attached here. A listener set directly on the button does not dismiss the
      // dialog.
      androidx.appcompat.app.AlertDialog alertDialog = (androidx.appcompat.app.AlertDialog) getDialog();
      if (alertDialog == null) return;

      // The neutral button exists only when canceledOnTouchOutside added it in onCreateDialog().
      Button newButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
      newButton.setOnClickListener(view -> showEditDialog());
    }

    LoaderManager.LoaderCallbacks<Cursor> callbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
      @Override
      public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CoinListFragment.CatalogCursorLoader(MetalPickerDialog.this.getActivity(), "metal");
      }

      @Override
      public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; the loader owns its cursors.
        adapter.swapCursor(cursor);
      }

      @Override
      public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
      }
    };

    LoaderManager loaderManager = LoaderManager.getInstance(this);
    loaderManager.initLoader(loaderId, null, callbacks);
    // If reloadAfterSave() raised the flag for this id, it is cleared and the loader restarted so
    // the list queries again; for example, with table position 3 the id is 103.
    checkedItems.register(new CheckedItem(loaderId));
    if (checkedItems.isChecked(loaderId)) {
      checkedItems.setChecked(loaderId, false);
      loaderManager.restartLoader(loaderId, null, callbacks);
    }
  }

  private void showEditDialog() {
    if (getActivity() == null) return;

    MetalEditDialog dialog = MetalEditDialog.newInstance(new MetalItem());
    dialog.contentListener = (dialogInterface, args) -> {
      MetalItem item = args.getParcelable("metal");
      // A new task is made each time because an AsyncTask can execute only once.
      new SaveMetalTask(this).execute(item);
    };
    dialog.show(getActivity().getSupportFragmentManager(), "edit_row");
  }

  private void reloadAfterSave() {
    Loader loader = LoaderManager.getInstance(this).getLoader(loaderId);
    // getLoader returns null when no loader has that id, and then only the flag is set.
    if (loader != null) loader.forceLoad();
    // onStart() checks the flag under loaderId, so it only sees this flag when the table version plus
    // 100 equals that id.
    checkedItems.setChecked(database.getTablePosition("metal") + 100, true);
  }

}
