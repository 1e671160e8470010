/*
 * Shows a dialog with a checkable list of coin categories and reports the checked ones.
 * onCreateDialog sets up the buttons, fills the items field through loadCategories and binds it to
 * CategoryAdapter. setAlbumId and setSelectedIds only take effect if called before onCreateDialog
 * runs, because loadCategories reads them there. Each row's checkbox writes straight into its
 * CategoryItem's selected flag, so items holds the live choice until OK copies the checked entries
 * into a Bundle for contentListener. The optional neutral button instead gives pickerListener an
 * empty array.
 */
package com.lormetix.coincollectionmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class CategoryFilterDialog
  extends com.lormetix.common.BaseDialogFragment
{
  /**
   * Shared model between the adapter and the button handlers; it is filled in onCreateDialog and
   * read by the OK handler only when clicked.
   */
  private List<CategoryItem> items;
  /**
   * Ids that start out checked, parsed in loadCategories; the OK handler emits checked ids joined
   * by commas under the same key name.
   */
  private String selectedIds = "";
  /**
   * -1 lists every category, 0 only categories used by any coin, and a positive value only those
   * used by coins of that album.
   */
  private long albumId = -1;
  
  
  private List<CategoryItem> loadCategories()
  {
    Context context = getActivity();
    
    Database database = Database.getInstance(context);
    
    String query = database.findTable("category").getBaseQuery();
    // With albumId 5 the query gains WHERE A1._id IN (select distinct A2.category from coin A2
    // where A2.album=5); with 0 the inner where is dropped. The condition relies on the base query
    // naming the category table A1.
    if (albumId >= 0)
    {
      query += " WHERE A1._id IN (select distinct A2.category from coin A2";
      if (albumId > 0)
        query += " where A2.album="+albumId+")";
      else
        query += ")";
    }
    query += " ORDER BY "+ database.findTable("category").getOrderClause();
    
    List<CategoryItem> categories = new ArrayList<>();
    
    // Parsed once before the loop so each cursor row is matched against the same array.
    Long[] selectedIds_array = IdListParser.toLongArray(IdListParser.parse(selectedIds));
    
    // endTransaction sits in finally so the transaction is closed even if the query or a
    // CategoryItem constructor throws.
    database.beginTransaction();
    try
    {
      Cursor cursor = database.rawQuery(query);
      if (cursor.moveToFirst())
      {
        do
        {
          CategoryItem item = new CategoryItem(cursor);
          
          // A row is pre-checked when its rowId is in the parsed list; the loop stops at the first
          // match.
          for (Long selectedId : selectedIds_array)
            if (selectedId == item.rowId)
            {
              item.selected = true;
              break;
            }
          
          categories.add(item);
        } while (cursor.moveToNext());
      }
      
      cursor.close();
    }
    finally
    {
      database.endTransaction();
    }
    
    return categories;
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
    final Context context = getActivity();
    
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.catalog, null);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.text_coin_category);
    builder.setView(layout);
    
    // cancelable comes from the base class; only then is there an "all rows" button, which reports
    // an empty array to pickerListener and passes no selected string.
    if (cancelable)
      builder.setNeutralButton(R.string.all_rows, (dialog, which) ->
      {
        if (pickerListener != null)
        {
          Bundle bundle = new Bundle();
          bundle.putParcelableArray("category", new CategoryItem[0]);
          
          pickerListener.onPositiveClick(dialog, bundle);
        }
        
        dialog.dismiss();
      });
    
    // Counts checked items first so the result array is sized exactly, then fills it with fresh
    // CategoryItem copies rather than the adapter's own objects.
    builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
    {
      if (contentListener != null)
      {
        StringBuilder stringBuilder = new StringBuilder();
        Bundle bundle = new Bundle();
        
        // создадим список Item-ов
        int count = 0;
        for (CategoryItem item : items)
          if (item.selected)
            count++;
        CategoryItem[] items_array = new CategoryItem[count];
        
        int k = 0;
        for (int i = 0; i < items.size(); i++)
        {
          CategoryItem item = items.get(i);
          if (item.selected)
          {
            items_array[k] = new CategoryItem();
            items_array[k].copyFrom(item);
            
            stringBuilder.append(",");
            stringBuilder.append(item.rowId);
            
            k++;
          }
        }
        
        // Every id is written with a leading comma, so the first character is cut: ids 3 and 7
        // give ",3,7" then "3,7". With nothing checked, both the array and the string stay empty.
        String selectedIds = stringBuilder.toString();
        if (!selectedIds.isEmpty())
          selectedIds = selectedIds.substring(1);
        bundle.putParcelableArray("category", items_array);
        bundle.putString("selected", selectedIds);
        
        contentListener.onPositiveClick(dialog, bundle);
      }
      
      dialog.dismiss();
    });
    
    // Runs after the handlers are built; they read items only on click, by which time it is set.
    items = loadCategories();
    CategoryAdapter adapter = new CategoryAdapter(context, items);
    
    ListView listView = layout.findViewById(android.R.id.list);
    listView.setAdapter(adapter);
    listView.setItemsCanFocus(false);
    // The ListView tracks no choice itself; selection lives only in each item's selected flag.
    listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    // A click anywhere on the row flips its checkbox, and the checkbox's own listener then updates
    // item.selected.
    listView.setOnItemClickListener((parent, view, position, id) ->
    {
      ItemViewHolder holder = (ItemViewHolder)view.getTag();
      CategoryItem item = (CategoryItem)holder.checkSelected.getTag();
      holder.checkSelected.setChecked(!item.selected);
    });
    
    return builder.create();
  }
  
  
  /**
   * Binds CategoryItem rows to text_checkbox_row_view, reusing recycled rows through an
   * ItemViewHolder kept in the row's tag.
   */
  private static class CategoryAdapter
    extends ArrayAdapter<CategoryItem>
  {
    private final Context context;
    
    
    CategoryAdapter(Context context, List<CategoryItem> items)
    {
      super(context, 0, items);
      this.context = context;
    }
    
    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View view, ViewGroup parent)
    {
      CategoryItem item = getItem(position);
      
      View rowView = view;
      if (rowView == null)
      {
        // The cast requires the adapter's context to be an Activity.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        rowView = inflater.inflate(R.layout.text_checkbox_row_view, null);
        
        final ItemViewHolder holder = new ItemViewHolder();
        holder.textId = rowView.findViewById(R.id.textId);
        holder.textName = rowView.findViewById(R.id.textName);
        holder.checkSelected = rowView.findViewById(R.id.check);
        // Set once per inflated row; it reads the item from the checkbox tag at event time, so it
        // follows whichever item the row is later rebound to.
        holder.checkSelected.setOnCheckedChangeListener((buttonView, isChecked) ->
          ((CategoryItem)holder.checkSelected.getTag()).selected = buttonView.isChecked());
        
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
        holder.textId.setText(String.valueOf(item.rowId));
        holder.textName.setText(item.name);
        // Runs after the tag is rebound, so any change event it fires writes to the current item,
        // not the one this recycled row showed before.
        holder.checkSelected.setChecked(item.selected);
      }
      
      return rowView;
    }
  }
}
