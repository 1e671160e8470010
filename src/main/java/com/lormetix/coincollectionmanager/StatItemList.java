/*
 * Keeps an ordered list of StatItem entries and converts it to and from a comma-separated string
 * of item keys. toCsv joins the keys, setFromString rebuilds the list from such a string, and
 * updateFromString copies only the visible, enabled, marked and locked flags onto existing items
 * whose code matches, ignoring unknown codes.
 */
package com.lormetix.coincollectionmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Container for StatItem items
class StatItemList
{
  //Arrays
  private List<StatItem> items = new ArrayList<>();

  public List<StatItem> getItems()
  {
    return items;
  }

  String toCsv()
  {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < items.size(); i++)
    {
      // Build the coded list
      String stat = getItem(i).toKey();
      if (!stat.isEmpty())
      {
        builder.append(",");
        builder.append(stat);
      }
    }
    String sql = builder.toString();
    // Drops the leading comma; keys "a", "" and "b" give ",a,b" and then "a,b", since empty keys
    // are skipped.
    return (!sql.isEmpty() ? sql.substring(1) : sql);
  }

  void updateFromString(String csv)
  {
    // Set the items from the given CSV string
    csv = csv.trim();
    // A blank string, after trimming, changes nothing.
    if(csv.isEmpty()) return;
    int p;

    // The loop stops at a comma in position 0, and whatever is left is decoded as one final key.
    // For "x, y ,z" the loop handles "x" and "y", and "z" is handled after it.
    while((p = csv.indexOf(",")) > 0)
    {
      String key = csv.substring(0, p).trim();
      csv = csv.substring(p + 1).trim();

      // Get the item's details
      StatItem sttItem = new StatItem();
      sttItem.decode(key);

      // Get the matching row
      for(StatItem item : items)
      {
        // Codes match case-insensitively, only the first match is updated, and the code itself is
        // never copied.
        if(item.code.equalsIgnoreCase(sttItem.code))
        {
          // Copy the matching item
          item.visible = sttItem.visible;
          item.enabled = sttItem.enabled;
          item.marked  = sttItem.marked;
          item.locked  = sttItem.locked;
          break;
        }
      }
    }

    // Set the last item
    StatItem sttItem = new StatItem();
    sttItem.decode(csv);

    // Get the matching row
    for(StatItem item : items)
    {
      if (item.code.equalsIgnoreCase(sttItem.code))
      {
        // Copy the matching item
        item.visible = sttItem.visible;
        item.enabled = sttItem.enabled;
        item.marked  = sttItem.marked;
        item.locked  = sttItem.locked;
        break;
      }
    }
  }

  public void addItem(StatItem item)
  {
    items.add(item);
  }

  public StatItem getItem(int index)
  {
    return items.get(index);
  }

  void setFromString(String csv)
  {
    csv = csv.trim();
    // The list is cleared before the empty check, so a blank string leaves the list empty.
    items.clear();
    if(csv.isEmpty()) return;
    int p;

    while((p = csv.indexOf(",")) > 0)
    {
      String key = csv.substring(0, p);
      key = key.trim();
      csv = csv.substring(p + 1);
      csv = csv.trim();
      items.add(new StatItem());
      getItem(items.size()-1).decode(key);
    }

    items.add(new StatItem());
    getItem(items.size()-1).decode(csv);
  }

  int indexOfName(String name)
  {
    for (int i = 0; i < items.size(); i++)
    {
      // Unlike updateFromString, this match is case-sensitive; -1 means no item has that code.
      if (getItem(i).code.equals(name)) return i;
    }
    return -1;
  }

  public void sortItems()
  {
    Collections.sort(items);
  }

}
