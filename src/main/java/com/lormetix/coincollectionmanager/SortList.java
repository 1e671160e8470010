package com.lormetix.coincollectionmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class representing a list of sort item(s) to be applied to (queried) table
 *
 */
public class SortList {

    /**
     * Sort items in order of application
     */
    private List<SortItem> items;

    /**
     * Standard constructor
     */
    public SortList() {
        items = new ArrayList<>();
    }

    /**
     * Removes all elements from the list
     */
    public void clear() {
        items.clear();
    }

    /**
     * Retrieve private list of items
     *
     * @return list of sort items
     */
    public List<SortItem> getItems() {
        // Returns the live list, so changes made through it change this SortList.
        return items;
    }

    /**
     * Builds comma separated representation of this list.
     *
     * @return string CSV representation of this list contents
     */
    public String toCsv() {
        // Clauses are joined with bare commas and no leading comma. Three items give "c1,c2,c3";
        // an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();

        if (items.size() > 0) {
            sb.append(get(0).getOrderClause());
        }

        for (int i = 1; i < items.size(); i++) {
            sb.append(",").append(get(i).getOrderClause());
        }

        return sb.toString();
    }

    /**
     * Sorts the list (uses natural sort order)
     */
    public void sort() {
        Collections.sort(items);
    }

    /**
     * Adds specified item to this collection
     *
     * @param item SortItem to add
     */
    public void add(SortItem item) {
        items.add(item);
    }

    /**
     * Retrieve index of specified column key
     *
     * @param key column name to search for
     * @return index of specified column name or -1 if not found
     */
    public int indexOfKey(String key) {
        // Exact, case-sensitive match, and the first matching item wins.
        for (int i = 0; i < items.size(); i++) {
            if (get(i).getColumn().equals(key)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Retrieve item from this collection with
     * specified index
     *
     * @param index of the item to retrieve
     * @return sort item specified with index
     */
    public SortItem get(int index) {
        return items.get(index);
    }

    /**
     * Parse CSV from left to right and form sort item's.
     *
     * @param csv CSV string representing item(s)
     */
    public void parseCsv(String csv) {
        // Previous items are discarded first, and blank input leaves the list empty. The input is
        // split on commas, each piece is trimmed and passed to parseOrder. For example, "a, b
        // DESC" yields two items from "a" and "b DESC".
        int idx;
        String clause = csv.trim();

        items.clear();

        if (clause.isEmpty()) {
            return;
        }

        while ((idx = clause.indexOf(",")) > 0) {
            String current = clause.substring(0, idx).trim();
            clause = clause.substring(idx + 1).trim();

            items.add(new SortItem());
            get(items.size() - 1).parseOrder(current);
        }

        // Parse the last one
        items.add(new SortItem());
        get(items.size() - 1).parseOrder(clause);
    }

    /**
     * Deep copy item from specified list
     *
     * @param other source object
     */
    public void copyFrom(SortList other) {
        items.clear();
        for (SortItem item : other.items) {
            items.add(item.copy());
        }
    }
}
