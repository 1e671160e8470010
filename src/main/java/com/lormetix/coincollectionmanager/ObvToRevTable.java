/*
 * Builds a list of ObvToRevItem entries from a string-array resource, giving each entry its
 * position as id. Lookups by id return a blank item instead of null. filterByIds keeps only
 * entries whose id is in the given list.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.List;

public class ObvToRevTable
  extends com.lormetix.common.BaseListRepository<ObvToRevItem>
{
  public ObvToRevTable(Context context)
  {
    super(context);
    loadFromResource(R.array.coin_obv_to_rev);
  }
  
  public void loadFromResource(int res_id)
  {
    // Clearing first lets a reload replace entries rather than append, keeping ids equal to
    // positions 0, 1, 2 and so on.
    clear();
    
    String[] values = context.getResources().getStringArray(res_id);
    
    int i = 0;
    for (String value : values)
    {
      add(new ObvToRevItem(i, value, false));
      i++;
    }
  }
  
  public ObvToRevItem findById(long id)
  {
    ObvToRevItem item = super.findById(id);
    // Callers get a default ObvToRevItem for unknown ids, so they need no null check.
    if (item == null)
      item = new ObvToRevItem();
    return item;
  }
  
  public List<ObvToRevItem> filterByIds(List<Long> ids)
  {
    List<ObvToRevItem> items = getItems();
    
    // Walks backward so that removing index i does not shift the entries still to be visited.
    for (int i=items.size()-1; i>=0; i--)
      if (!ids.contains(items.get(i).id))
        items.remove(i);
    
    return items;
  }
}
