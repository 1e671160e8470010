/*
 * Shows a dialog with a checkable list of places and reports the checked ones. onCreateDialog
 * builds the buttons, fills items through loadPlaces and binds it to PlaceAdapter. albumId and
 * selectedIds must be set before onCreateDialog, because loadPlaces reads them there. Each
 * checkbox writes into its PlaceItem's selected flag. OK copies the checked items and their ids
 * into a Bundle for contentListener, and the optional neutral button gives pickerListener an empty
 * array.
 */
package com.lormetix.coincollectionmanager;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lormetix.common.IdListParser;

import java.util.ArrayList;
import java.util.List;

public class PlaceFilterDialog
  extends com.lormetix.common.BaseDialogFragment
{
  /**
   * Rows in the list, shared by the adapter and the OK handler; selection is kept in each item's
   * selected flag.
   */
  private List<PlaceItem> items;
  /**
   * Ids checked when the list opens; the OK handler produces checked ids joined by commas.
   */
  private String selectedIds = "";
  /**
   * -1 shows all places, 0 only places referenced by some coin, and a positive value only places
   * of coins in that album.
   */
  private long albumId = -1;
  
  
  private List<PlaceItem> loadPlaces()
  {
    Context context = getActivity();
    
    Database database = Database.getInstance(context);
    
    String query = database.findTable("place").getBaseQuery();
    // For albumId 5 this appends WHERE A1._id IN (select distinct A2.place from coin A2 where
    // A2.album=5); for 0 there is no album condition. A1 must be the alias the base query uses for
    // the place table.
    if (albumId >= 0)
    {
      query += " WHERE A1._id IN (select distinct A2.place from coin A2";
      if (albumId > 0)
        query += " where A2.album="+albumId+")";
      else
        query += ")";
    }
    query += " ORDER BY "+ database.findTable("place").getOrderClause();
    
    List<PlaceItem> places = new ArrayList<>();
    
    // Turned into an array once, then scanned for every cursor row.
    Long[] selectedIds_array = IdListParser.toLongArray(IdListParser.parse(selectedIds));
    
    // The finally block ends the transaction whether or not reading the cursor throws.
    database.beginTransaction();
    try
    {
      Cursor cursor = database.rawQuery(query);
      if (cursor.moveToFirst())
      {
        do
        {
          PlaceItem item = new PlaceItem(cursor);
          
          // Marks the place selected when its id occurs among the parsed ids, stopping at the
          // first hit.
          for (Long selectedId : selectedIds_array)
            if (selectedId == item.id)
            {
              item.selected = true;
              break;
            }
          
          places.add(item);
        } while (cursor.moveToNext());
      }
      
      cursor.close();
    }
    finally
    {
      database.endTransaction();
    }
    
    return places;
  }
  
  public void setAlbumId(long id)
  {
    albumId = id;
  }
  
  public void setSelectedIds(String ids)
  {
    selectedIds = ids;
  }
  
  @Override public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Context context = getActivity();
    
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.catalog, null);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.text_coin_place);
    builder.setView(layout);
    
    // The inherited cancelable flag adds an "all rows" button, which passes pickerListener an
    // empty PlaceItem array and no selected string.
    if (cancelable)
      builder.setNeutralButton(R.string.all_rows, (dialog, which) ->
      {
        if (pickerListener != null)
        {
          Bundle bundle = new Bundle();
          bundle.putParcelableArray("place", new PlaceItem[0]);
          
          pickerListener.onPositiveClick(dialog, bundle);
        }
        
        dialog.dismiss();
      });
    
    // Counting first gives an array of exactly the checked size; each entry is a new PlaceItem
    // filled by copyFrom, not the list's object.
    builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
    {
      if (contentListener != null)
      {
        StringBuilder stringBuilder = new StringBuilder();
        Bundle bundle = new Bundle();
        
        // создадим список Item-ов
        int count = 0;
        for (PlaceItem item : items)
          if (item.selected)
            count++;
        PlaceItem[] items_array = new PlaceItem[count];
        
        int k = 0;
        for (int i = 0; i < items.size(); i++)
        {
          PlaceItem item = items.get(i);
          if (item.selected)
          {
            items_array[k] = new PlaceItem();
            items_array[k].copyFrom(item);
            
            stringBuilder.append(",");
            stringBuilder.append(item.id);
            
            k++;
          }
        }
        
        // The leading comma of the first id is stripped: ids 2 and 9 build ",2,9" and yield "2,9".
        // If nothing is checked the string stays empty.
        String selectedIds = stringBuilder.toString();
        if (!selectedIds.isEmpty())
          selectedIds = selectedIds.substring(1);
        bundle.putParcelableArray("place", items_array);
        bundle.putString("selected", selectedIds);
        
        contentListener.onPositiveClick(dialog, bundle);
      }
      
      dialog.dismiss();
    });
    
    // Filled after the handlers are created; they only read items on click.
    items = loadPlaces();
    PlaceAdapter adapter = new PlaceAdapter(context, items);
    
    ListView listView = layout.findViewById(android.R.id.list);
    listView.setAdapter(adapter);
    listView.setItemsCanFocus(false);
    // Choice tracking is left off because each item's selected flag holds the state.
    listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    // Tapping a row toggles its checkbox; the checkbox listener then copies the new state into the
    // item.
    listView.setOnItemClickListener((parent, view, position, id) ->
    {
      ItemViewHolder holder = (ItemViewHolder)view.getTag();
      PlaceItem item = (PlaceItem)holder.checkSelected.getTag();
      holder.checkSelected.setChecked(!item.selected);
    });
    
    return builder.create();
  }
  
  
  /**
   * Adapter for PlaceItem rows that reuses recycled views through the ItemViewHolder stored as the
   * row's tag.
   */
  private static class PlaceAdapter
    extends ArrayAdapter<PlaceItem>
  {
    private final Context context;
    
    
    PlaceAdapter(Context context, List<PlaceItem> items)
    {
      super(context, 0, items);
      this.context = context;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
      PlaceItem item = getItem(position);
      
      View rowView = view;
      if (rowView == null)
      {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating against parent without attaching gives the row its layout parameters; the
        // ListView attaches it itself.
        rowView = inflater.inflate(R.layout.text_checkbox_row_view, parent, false);
        
        final ItemViewHolder holder = new ItemViewHolder();
        holder.textId = rowView.findViewById(R.id.textId);
        holder.textName = rowView.findViewById(R.id.textName);
        holder.checkSelected = rowView.findViewById(R.id.check);
        // Installed once per new row and reads the item from the checkbox tag when fired, so it
        // stays correct after the row is rebound.
        holder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked) ->
              ((PlaceItem)holder.checkSelected.getTag()).selected = buttonView.isChecked());
        
        rowView.setTag(holder);
        
        // Если мы уже имеем view в ConvertView, то мы уверены, что уже имеем tag в нём
        // а вот если создаём заново, то и tag придётся создать
        holder.checkSelected.setTag(item);
      }
      else
      {
        // при переиспользовании строки привязываем CheckBox к текущему элементу
        ItemViewHolder holder = (ItemViewHolder)rowView.getTag();
        holder.checkSelected.setTag(item);
      }
      
      // обновляем контент элемента каждый раз, даже если это rowView "из корзины" (recycled)
      ItemViewHolder holder = (ItemViewHolder)rowView.getTag();
      if (holder != null)
      {
        holder.textId.setText(String.valueOf(item.id));
        holder.textName.setText(item.name);
        // Runs after the tag points to the current item, so a change event it fires updates this
        // item rather than the row's previous one.
        holder.checkSelected.setChecked(item.selected);
      }
      
      return rowView;
    }
  }
}
