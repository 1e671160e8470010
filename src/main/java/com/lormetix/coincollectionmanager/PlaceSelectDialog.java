package com.lormetix.coincollectionmanager;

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

import androidx.appcompat.app.b;

import c.g.a.a;
import c.m.b.c_2;

import com.lormetix.common.CheckedItem;

import java.lang.ref.WeakReference;

/**
 * Picker over the place table that returns the chosen row as a parcelable "place" PlaceItem.
 * Depending on flags it can also offer all rows, clear a filter, or add a new row.
 */
public class PlaceSelectDialog extends ResizableDialog
{
  // Variables
  private Database database;

  // Adapters
  private a adapter;

  /**
   * Opens an editor on a blank item, and the edited item is then inserted off the UI thread. Does
   * nothing when f() gives null.
   */
  private void showEditDialog()
  {
    if(f() == null) return;

    PlaceItem item = new PlaceItem();
    EditPlaceDialog dlg = EditPlaceDialog.newInstance(item);

    // New Place dialog return listener
    dlg.contentListener = (dialog, bundle) -> {

      // Get the edited item
      PlaceItem edited = (PlaceItem)bundle.getParcelable("place");

      // Start the transaction task
      new InsertPlaceTask(PlaceSelectDialog.this).execute(edited);

    };
    dlg.a(f().g(), "edit_row");
  }

  /**
   * Called after an insert so the list picks up the new row. It marks the id formed from the place
   * table version plus 100 as pending a reload in loaderRegistry.
   */
  private void resetLoader()
  {
    c_2 loader = c.m.a.a.a(this).a(themeResId);
    if(loader != null)
      loader.e();
    loaderRegistry.setReloadPending(database.getTableVersion("place") + 100, true);
  }

  @Override
  public void Y()
  {
    super.Y();

    // Set the additional "New" button listener
    if(canceledOnTouchOutside)
    {
      // The "New" listener is attached to the button here, after super.Y(), because the builder
      // registered that button with a null listener.
      b dlg = (b)p0();
      if(dlg == null) return;
      dlg.b(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {

        // Add a new row
        showEditDialog();

      });
    }

    // Initialize the loader
    c.m.a.a.a_2<Cursor> catalogLoaderCallbacks =
      new c.m.a.a.a_2<Cursor>() {

        @Override
        public c_2<Cursor> a(int id, Bundle args)
        {
          // Use the cursor loader of the Place table
          return new CoinListFragment.CatalogCursorLoader(PlaceSelectDialog.this.f(), "place");
        }

        @Override
        public void a(c_2<Cursor> loader, Cursor cursor)
        {
          adapter.swapCursor(cursor);
        }

        @Override
        public void a(c_2<Cursor> loader)
        {
          adapter.swapCursor(null);
        }
      };

    // The loader id is themeResId, which n() sets to the table position plus 100. For example,
    // position 4 gives id 104.
    c.m.a.a loaderManager = c.m.a.a.a(this);
    loaderManager.a(themeResId, null, catalogLoaderCallbacks);
    loaderRegistry.register(new CheckedItem(themeResId));

    // Restart the loader when a reload is pending
    if(loaderRegistry.isReloadPending(themeResId))
    {
      // The pending flag is cleared before the restart so a later Y() only reattaches to the
      // loader.
      loaderRegistry.setReloadPending(themeResId, false);
      loaderManager.b(themeResId, null, catalogLoaderCallbacks);
    }

  }

  @Override
  public Dialog n(Bundle savedInstanceState)
  {
    super.n(savedInstanceState);

    Context ctx = f();
    database = Database.getInstance(ctx);
    LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.catalog, null);

    // Build the dialog
    b.a builder = new b.a(ctx);
    builder.b(R.string.text_coin_place);
    builder.b(view);

    builder.a(android.R.string.cancel, null);
    // cancelable selects the "All rows" button. Otherwise "Clear filter" is offered, but only when
    // dialogRef is set.
    if(cancelable)
    {
      builder.c(R.string.all_rows, (dialog, sel) -> {
        if(pickerListener != null)
        {
          // Return an empty item for all rows
          Bundle bundle = new Bundle();
          PlaceItem item = new PlaceItem();
          bundle.putParcelable("place", item);
          pickerListener.onDialogResult(dialog, bundle);
        }

        dialog.dismiss();
      });
    }
    else
    if(dialogRef != null)
    {
      builder.c(R.string.clear_filter, (dialog, sel) -> {
        dialogRef.onClearFilter();
        dialog.dismiss();
      });
    }

    // If needed, add the additional "New" button/listener
    if(canceledOnTouchOutside)
    {
      builder.b(R.string.menu_new, null);
    }

    // Set the current loader id
    themeResId = database.findTable("place").getPosition() + 100;
    // Columns and view ids pair up by index: _id fills textId and name fills textName.
    String[] columns = new String[]{"_id", "name"};
    int[] viewIds = {R.id.textId, R.id.textName};
    adapter = new c.g.a.d_2(ctx, R.layout.text_row_view, null, columns, viewIds, 0);
    ListView list = (ListView)view.findViewById(android.R.id.list);
    list.setAdapter(adapter);
    list.setChoiceMode(ListView.CHOICE_MODE_NONE);
    list.setTextFilterEnabled(true);
    list.setOnItemClickListener((parent, item, position, rowId) -> {
      Dialog dlg = p0();
      if(dlg == null) return;

      if(this.primaryListener != null)
      {
        // Get the selected row details
        Bundle bundle = new Bundle();
        // The item at the clicked position is read as a cursor on that row.
        Cursor cursor = (Cursor)parent.getItemAtPosition(position);
        PlaceItem place = new PlaceItem(cursor);
        bundle.putParcelable("place", place);
        primaryListener.onDialogResult(dlg, bundle);
      }

      // The dialog is dismissed on every click, even when no listener is set.
      dlg.dismiss();
    });

    return builder.a();
  }

  // Async task to insert a Place row
  private static class InsertPlaceTask extends AsyncTask<PlaceItem, Void, Void>
  {
    /**
     * Weak reference so a pending task does not keep the dialog alive. Once the dialog is gone,
     * both the insert and the reload are skipped.
     */
    private WeakReference<PlaceSelectDialog> outerRef;

    InsertPlaceTask(PlaceSelectDialog outer)
    {
      outerRef = new WeakReference<>(outer);
    }

    @Override
    protected Void doInBackground(PlaceItem... place) {

      PlaceSelectDialog outer = getOuter();
      if(outer == null)
        return null;

      // Prepare the row contents
      PlaceItem item = place[0];
      ContentValues cv = new ContentValues();
      // Only the name is written, so other fields of the edited item are not stored.
      cv.put("name", item.name);

      // Insert the row
      outer.database.insertRow("place", cv);

      return null;
    }

    @Override
    protected void onPostExecute(Void ignored)
    {
      super.onPostExecute(ignored);

      // Reset the loader
      PlaceSelectDialog outer = getOuter();
      if(outer != null)
        outer.resetLoader();
    }

    private PlaceSelectDialog getOuter()
    {
      return outerRef.get();
    }
  }

}
