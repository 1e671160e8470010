package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.BaseDialogFragment;
import com.lormetix.common.IdListParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select list of catalogs with checkboxes. OK returns the checked items under "catalog" and
 * their row ids joined by commas under "selected".
 */
public class CatalogMultiSelectDialog extends BaseDialogFragment
{
  // Array
  private List<CatalogItem> items;

  // Initializations
  private String searchText = "";
  /**
   * -1 means no album restriction. See loadCatalogItems.
   */
  private long albumId      = -1L;

  /**
   * An albumId of -1 lists every catalog, 0 lists only catalogs used by some coin, and a positive
   * id lists only those used by coins in that album. For example, 5 adds "where A2.album=5" inside
   * the subquery. Items whose rowId is among the ids parsed from searchText start checked.
   */
  private List<CatalogItem> loadCatalogItems()
  {
    Database db = Database.getInstance(getActivity());
    String sql = db.findTable("catalog").getBaseQuery();
    if(albumId >= 0)
    {
      sql += " WHERE A1._id IN (select distinct A2.catalog from coin A2";
      if(albumId > 0) sql += " where A2.album=" + albumId + ")";
      else
        sql += ")";
    }

    // Add the sort order
    sql += " ORDER BY " + db.findTable("catalog").getOrderClause();

    // Allocate a list to set the checkbox states
    List<CatalogItem> list = new ArrayList<>();

    // Get a list of selected items
    Long[] ids = IdListParser.toLongArray(IdListParser.parse(searchText));

    /////////////////////////////////////////////////////////
    // Perform a transaction enclosed database operation
    /////////////////////////////////////////////////////////
    db.beginTransaction();
    try
    {
      // endTransaction in the finally block runs even if the query throws.
      Cursor cursor = db.rawQuery(sql);
      if(cursor.moveToFirst())
      {
        do
        {
          // Add the item to the array
          CatalogItem item = new CatalogItem(cursor);

          // Mark the item as selected
          for(Long id : ids)
            if(id == item.rowId)
            {
              item.selected = true;
              break;
            }

          // Add the item to the collection
          list.add(item);

        } while(cursor.moveToNext());
      }
      cursor.close();
    }
    finally
    {
      // End the transaction
      db.endTransaction();
    }

    return list;
  }

  public void setAlbumId(long albumId)
  {
    this.albumId = albumId;
  }

  public void setSearchText(String searchText)
  {
    this.searchText = searchText;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Context ctx = getActivity();

    // Load the dialog layout
    LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.catalog, null);

    // Build the dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setTitle(R.string.text_coin_catalog);
    builder.setView(view);

    // Set the "all rows" dialog listener
    if(cancelable)
    {
      // "All rows" answers through pickerListener with an empty array, while OK answers through
      // contentListener.
      builder.setNeutralButton(R.string.all_rows, (dialog, sel) -> {
        if(pickerListener != null)
        {
          // Return all rows
          Bundle bundle = new Bundle();
          bundle.putParcelableArray("catalog", new CatalogItem[0]);
          pickerListener.onPositiveClick(dialog, bundle);
        }

        dialog.dismiss();
      });
    }

    // Set the ok dialog listener
    builder.setPositiveButton(android.R.string.ok, (dialog, sel) -> {

      // Return the selected rows
      if(contentListener != null)
      {
        // Get the selected items
        StringBuilder selected = new StringBuilder();
        Bundle bundle = new Bundle();

        // Get a count of the selected items
        int count = 0;
        // Counted first so the result array has exactly one slot per checked item.
        for(CatalogItem item : items)
          if(item.selected) count++;

        // Copy the selected items into the array
        CatalogItem[] catalogItems = new CatalogItem[count];
        int pos = 0;
        for(int i = 0; i < items.size(); i++)
        {
          CatalogItem item = items.get(i);
          if(item.selected)
          {
            // New objects are returned, not the list entries themselves.
            catalogItems[pos] = new CatalogItem();
            catalogItems[pos].copyFrom(item);
            selected.append(",");
            selected.append(item.rowId);
            pos++;
          }
        }

        // Get the item ids of selected items
        String ids = selected.toString();
        if(!ids.isEmpty())
          ids = ids.substring(1);

        // Set the selected dialog results
        bundle.putParcelableArray("catalog", catalogItems);
        bundle.putString("selected", ids);

        contentListener.onPositiveClick(dialog, bundle);
      }

      dialog.dismiss();
    });

    // Load the items list
    items = loadCatalogItems();

    // Add the items to the adapter
    CatalogCheckAdapter adapter = new CatalogCheckAdapter(ctx, items);

    // Set the adapter
    ListView list = (ListView)view.findViewById(android.R.id.list);
    list.setAdapter(adapter);
    list.setItemsCanFocus(false);
    list.setChoiceMode(ListView.CHOICE_MODE_NONE);
    list.setOnItemClickListener((parent, item, position, rowId) -> {

      // Toggle the state
      ItemViewHolder holder = (ItemViewHolder)item.getTag();
      CatalogItem catalog = (CatalogItem)holder.checkSelected.getTag();
      // Only the checkbox is toggled here, and its change listener writes the new state into the
      // item.
      holder.checkSelected.setChecked(!catalog.selected);

    });
    return builder.create();
  }

  /**
   * Row views are recycled, so each bind re-points the checkbox tag at the current item.
   */
  private static class CatalogCheckAdapter extends ArrayAdapter<CatalogItem>
  {
    private final Context context;

    CatalogCheckAdapter(Context context, List<CatalogItem> items)
    {
      super(context, 0, items);
      this.context = context;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent)
    {
      // Get the catalog item at this position
      CatalogItem catalog = getItem(position);

      // Get the view holder
      if(row == null)
      {
        // Inflate the row
        LayoutInflater inflater = LayoutInflater.from(context);
        row = inflater.inflate(R.layout.text_checkbox_row_view, parent, false);

        // Initialize the view holder
        ItemViewHolder holder = new ItemViewHolder();
        holder.textId = (TextView)row.findViewById(R.id.textId);
        holder.textName = (TextView)row.findViewById(R.id.textName);
        holder.checkSelected = (CheckBox)row.findViewById(R.id.check);
        // The item is read from the tag when the change happens, so one listener per row serves
        // every item later bound to that row.
        holder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {

          // Toggle the state
          CatalogItem item = (CatalogItem)holder.checkSelected.getTag();
          item.selected = buttonView.isChecked();

        });
        row.setTag(holder);
        holder.checkSelected.setTag(catalog);
      }
      else
      {
        // Get the view holder
        ItemViewHolder holder = (ItemViewHolder)row.getTag();
        // The tag must be updated before the setChecked call below, which can fire the listener.
        // Otherwise the new state would be written into the row's previous item.
        holder.checkSelected.setTag(catalog);
      }

      // Fill the current record
      ItemViewHolder holder = (ItemViewHolder)row.getTag();
      if(holder != null)
      {
        holder.textId.setText(String.valueOf(catalog.rowId));
        holder.textName.setText(catalog.name);
        holder.checkSelected.setChecked(catalog.selected);
      }

      return row;
    }
  }

}
