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
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import com.lormetix.common.CheckedItem;

import java.lang.ref.WeakReference;

/**
 * Picker over the catalog table that returns the chosen row as a parcelable "catalog" CatalogItem.
 * Depending on flags it can also offer all rows, clear a filter, or add a new row.
 */
public class CatalogPickerDialog extends ResizableDialog
{

  // Variables
  private Database database;

  // Adapters
  private CursorAdapter adapter;

  /**
   * Opens an editor on a blank item, and the edited item is then inserted off the UI thread. Does
   * nothing when getActivity() gives null.
   */
  private void showEditDialog()
  {
    if(getActivity() == null) return;

    CatalogItem item = new CatalogItem();
    CatalogEditDialog dlg = CatalogEditDialog.newInstance(item);

    // New Catalog dialog return listener
    dlg.contentListener = (dialog, bundle) -> {

      // Get the edited item
      CatalogItem edited = (CatalogItem)bundle.getParcelable("catalog");

      // Start the transaction task
      new InsertCatalogTask(CatalogPickerDialog.this).execute(edited);

    };
    dlg.show(getActivity().getSupportFragmentManager(), "edit_row");
  }

  /**
   * Called after an insert so the list picks up the new row. It marks the id formed from the
   * catalog table version plus 100 as pending a reload in loaderRegistry.
   */
  private void resetLoader()
  {
    Loader loader = LoaderManager.getInstance(this).getLoader(loaderId);
    if(loader != null)
      loader.forceLoad();
    checkedItems.setChecked(database.getTablePosition("catalog") + 100, true);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Set the additional "New" button listener
    if(canceledOnTouchOutside)
    {
      // The "New" listener is attached to the button here, after super.onStart(), because the builder
      // registered that button with a null listener.
      AlertDialog dlg = (AlertDialog)getDialog();
      if(dlg == null) return;
      dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {

        // Add a new row
        showEditDialog();

      });
    }

    // Initialize the loader
    LoaderManager.LoaderCallbacks<Cursor> catalogLoaderCallbacks =
      new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
          // Use the cursor loader of the Catalog table
          return new CoinListFragment.CatalogCursorLoader(CatalogPickerDialog.this.getActivity(), "catalog");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
        {
          adapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
          adapter.swapCursor(null);
        }
      };

    // The loader id is loaderId, which onCreateDialog() sets to the table position plus 100. For example,
    // position 2 gives id 102.
    LoaderManager loaderManager = LoaderManager.getInstance(this);
    loaderManager.initLoader(loaderId, null, catalogLoaderCallbacks);
    checkedItems.register(new CheckedItem(loaderId));

    // Restart the loader when a reload is pending
    if(checkedItems.isChecked(loaderId))
    {
      // The pending flag is cleared before the restart so a later onStart() only reattaches to the
      // loader.
      checkedItems.setChecked(loaderId, false);
      loaderManager.restartLoader(loaderId, null, catalogLoaderCallbacks);
    }

  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);

    Context ctx = getActivity();
    database = Database.getInstance(ctx);
    LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.catalog, null);

    // Build the dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setTitle(R.string.text_coin_catalog);
    builder.setView(view);

    builder.setNegativeButton(android.R.string.cancel, null);
    // cancelable selects the "All rows" button. Otherwise "Clear filter" is offered, but only when
    // dialogRef is set.
    if(cancelable)
    {
      builder.setPositiveButton(R.string.all_rows, (dialog, sel) -> {
        if(pickerListener != null)
        {
          // Return an empty item for all rows
          Bundle bundle = new Bundle();
          CatalogItem item = new CatalogItem();
          bundle.putParcelable("catalog", item);
          pickerListener.onPositiveClick(dialog, bundle);
        }

        dialog.dismiss();
      });
    }
    else
    if(dialogRef != null)
    {
      builder.setPositiveButton(R.string.clear_filter, (dialog, sel) -> {
        dialogRef.onComplete();
        dialog.dismiss();
      });
    }

    // If needed, add the additional "New" button/listener
    if(canceledOnTouchOutside)
    {
      builder.setNeutralButton(R.string.menu_new, null);
    }

    // Set the current loader id
    loaderId = database.findTable("catalog").getPosition() + 100;
    // Columns and view ids pair up by index: _id fills textId and name fills textName.
    String[] columns = new String[]{"_id", "name"};
    int[] viewIds = {R.id.textId, R.id.textName};
    adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(ctx, R.layout.text_row_view, null, columns, viewIds, 0);
    ListView list = (ListView)view.findViewById(android.R.id.list);
    list.setAdapter(adapter);
    list.setChoiceMode(ListView.CHOICE_MODE_NONE);
    list.setTextFilterEnabled(true);
    list.setOnItemClickListener((parent, item, position, rowId) -> {
      Dialog dlg = getDialog();
      if(dlg == null) return;

      if(this.primaryListener != null)
      {
        // Get the selected row details
        Bundle bundle = new Bundle();
        // The item at the clicked position is read as a cursor on that row.
        Cursor cursor = (Cursor)parent.getItemAtPosition(position);
        CatalogItem catalog = new CatalogItem(cursor);
        bundle.putParcelable("catalog", catalog);
        primaryListener.onPositiveClick(dlg, bundle);
      }

      // The dialog is dismissed on every click, even when no listener is set.
      dlg.dismiss();
    });

    return builder.create();
  }

  // Async task to insert a Catalog row
  private static class InsertCatalogTask extends AsyncTask<CatalogItem, Void, Void>
  {
    /**
     * Weak reference so a pending task does not keep the dialog alive. Once the dialog is gone,
     * both the insert and the reload are skipped.
     */
    private WeakReference<CatalogPickerDialog> outerRef;

    InsertCatalogTask(CatalogPickerDialog outer)
    {
      outerRef = new WeakReference<>(outer);
    }

    @Override
    protected Void doInBackground(CatalogItem... catalog) {

      CatalogPickerDialog outer = getOuter();
      if(outer == null)
        return null;

      // Prepare the row contents
      CatalogItem item = catalog[0];
      ContentValues cv = new ContentValues();
      // Only the name is written, so other fields of the edited item are not stored.
      cv.put("name", item.name);

      // Insert the row
      outer.database.insertRow("catalog", cv);

      return null;
    }

    @Override
    protected void onPostExecute(Void ignored)
    {
      super.onPostExecute(ignored);

      // Reset the loader
      CatalogPickerDialog outer = getOuter();
      if(outer != null)
        outer.resetLoader();
    }

    private CatalogPickerDialog getOuter()
    {
      return outerRef.get();
    }
  }

}
