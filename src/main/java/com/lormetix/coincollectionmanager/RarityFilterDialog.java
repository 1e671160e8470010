/*
 * Shows a dialog with a checkable list of coin rarities and reports the checked ones. loadRarities
 * takes rarities from RarityStore and can narrow them to those used by coins. onCreateDialog then
 * stores the result in items and binds it to RarityAdapter. Checkbox changes write into each
 * RarityItem's selected flag. OK copies the checked entries and their ids into a Bundle for
 * contentListener, and the optional neutral button gives pickerListener an empty array. setAlbumId
 * and setSelectedIds must be called before the dialog is created.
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

public class RarityFilterDialog
  extends com.lormetix.common.BaseDialogFragment
{
  /**
   * List shown by the adapter and read by the OK handler; each item's selected flag holds the
   * user's choice.
   */
  private List<RarityItem> items;
  /**
   * Ids checked when the list opens; OK emits checked ids joined by commas.
   */
  private String selectedIds = "";
  /**
   * -1 shows every rarity in the store, 0 only rarities used by any coin, and a positive value
   * only those of coins in that album.
   */
  private long albumId = -1;
  
  
  private List<RarityItem> loadRarities()
  {
    List<RarityItem> rarities = null;
    
    Context context = getActivity();
    RarityStore store = new RarityStore(context);
    
    // Rarities come from RarityStore, not a table, so the database is only asked for the distinct
    // rarity ids stored on coins. The store then keeps the matching items.
    if (albumId >= 0)
    {
      Database database = Database.getInstance(context);
      
      String query = "";
      // For albumId 5 the query is select distinct A2.rarity from coin A2 where A2.album=5; for 0
      // it covers all coins.
      if (albumId > 0)
        query = "select distinct A2.rarity from coin A2 where A2.album="+albumId;
      else
        query = "select distinct A2.rarity from coin A2";
      
      List<Long> ids = new ArrayList<>();
      
      Cursor cursor = database.rawQuery(query);
      if (cursor.moveToFirst())
      {
        do
        {
          long id = Database.getLongAt(cursor, 0);
          ids.add(id);
        } while (cursor.moveToNext());
      }
      cursor.close();
      
      rarities = store.filterByIds(ids);
    }
    else
      rarities = store.getItems();

    // Selection is applied after filtering, so an id that was filtered out simply checks nothing.
    Long[] selectedIds_array = IdListParser.toLongArray(IdListParser.parse(selectedIds));
    for (RarityItem item : rarities)
      for (Long selectedId : selectedIds_array)
        if (selectedId == item.id)
        {
          item.selected = true;
          break;
        }

    return rarities;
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
    builder.setTitle(R.string.text_coin_rarity);
    builder.setView(layout);
    
    // When the inherited cancelable flag is set, an "all rows" button passes pickerListener an
    // empty RarityItem array and no selected string.
    if (cancelable)
      builder.setNeutralButton(R.string.all_rows, (dialog, which) ->
      {
        if (pickerListener != null)
        {
          Bundle bundle = new Bundle();
          bundle.putParcelableArray("rarity", new RarityItem[0]);

          pickerListener.onPositiveClick(dialog, bundle);
        }

        dialog.dismiss();
      });
    
    // Counts checked items to size the array exactly, then fills it with fresh RarityItem copies
    // made by copyFrom.
    builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
    {
      if (contentListener != null)
      {
        StringBuilder stringBuilder = new StringBuilder();
        Bundle bundle = new Bundle();
        
        // создадим список Item-ов
        int count = 0;
        for (RarityItem item : items)
          if (item.selected)
            count++;
        RarityItem[] items_array = new RarityItem[count];
        
        int k = 0;
        for (int i = 0; i < items.size(); i++)
        {
          RarityItem item = items.get(i);
          if (item.selected)
          {
            items_array[k] = new RarityItem();
            items_array[k].copyFrom(item);
            
            stringBuilder.append(",");
            stringBuilder.append(item.id);
            
            k++;
          }
        }
        
        // Each id is written after a comma, so the first comma is dropped: ids 1 and 4 give ",1,4"
        // and then "1,4". With no checks the result is an empty string.
        String selectedIds = stringBuilder.toString();
        if (!selectedIds.isEmpty())
          selectedIds = selectedIds.substring(1);
        bundle.putParcelableArray("rarity", items_array);
        bundle.putString("selected", selectedIds);
        
        contentListener.onPositiveClick(dialog, bundle);
      }
      
      dialog.dismiss();
    });
    
    // Set after the handlers exist; they only read items when clicked.
    items = loadRarities();
    RarityAdapter adapter = new RarityAdapter(context, items);
    
    ListView listView = layout.findViewById(android.R.id.list);
    listView.setAdapter(adapter);
    listView.setItemsCanFocus(false);
    listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    // A row tap flips the checkbox, and the checkbox listener then records the new state on the
    // item.
    listView.setOnItemClickListener((parent, view, position, id) ->
    {
      ItemViewHolder holder = (ItemViewHolder)view.getTag();
      RarityItem item = (RarityItem)holder.checkSelected.getTag();
      holder.checkSelected.setChecked(!item.selected);
    });
    
    return builder.create();
  }
  
  
  /**
   * Adapter for RarityItem rows that keeps an ItemViewHolder in each row's tag so recycled rows
   * skip findViewById.
   */
  private static class RarityAdapter
    extends ArrayAdapter<RarityItem>
  {
    private final Context context;
    
    
    RarityAdapter(Context context, List<RarityItem> items)
    {
      super(context, 0, items);
      this.context = context;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
      RarityItem item = getItem(position);
      
      View rowView = view;
      if (rowView == null)
      {
        LayoutInflater inflater = LayoutInflater.from(context);
        rowView = inflater.inflate(R.layout.text_checkbox_row_view, parent, false);
        
        final ItemViewHolder holder = new ItemViewHolder();
        holder.textId = rowView.findViewById(R.id.textId);
        holder.textName = rowView.findViewById(R.id.textName);
        holder.checkSelected = rowView.findViewById(R.id.check);
        // Added once per inflated row and reads the item from the checkbox tag when it fires, so
        // it follows rebinding.
        holder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked) ->
            ((RarityItem)holder.checkSelected.getTag()).selected = buttonView.isChecked());
        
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
        // The tag is rebound before this call, so the change event it may trigger writes to the
        // current item.
        holder.checkSelected.setChecked(item.selected);
      }
      
      return rowView;
    }
  }
}
