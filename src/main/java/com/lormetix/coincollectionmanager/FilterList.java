/*
 * Keeps an in-memory, sorted list of the filters that belong to one owner id, plus an "unfiltered"
 * entry with id 0, and mirrors changes into the "filter" table through FilterTable. A new filter
 * stays only in the list until renameItem first saves it and gives it an id. saveItem lets only
 * one unsaved new item into the list at a time.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FilterList {
    private Context context;
    private long ownerId;
    private Database db;
    private FilterTable store;
    private List<FilterItem> items;

    FilterList(Context context, long ownerId) {
        this.context = context;
        this.ownerId = ownerId;
        db = Database.getInstance(context);
        store = (FilterTable) db.findTable("filter");
        // Loads at once, so getItems can be used right after construction.
        reload();
    }

    private void addUnfilteredItem() {
        items.add(new FilterItem(
            context,
            0, ownerId, context.getResources().getString(R.string.filter_unfiltered), false));
    }

    private void reload() {
        items = store.loadFilters(db, ownerId);
        addUnfilteredItem();
        sortItems();
    }

    public List<FilterItem> getItems() {
        return items;
    }

    public void removeAt(int position) {
        long id = items.get(position).id;
        items.remove(position);
        // The list entry is removed first, then the row is deleted by the id read before removal.
        store.deleteFilter(db, id);
    }

    void reset() {
        items.clear();
        addUnfilteredItem();
        // Leaves only the unfiltered entry in the list and removes the owner's filters from the
        // store through deleteFilterAlbum.
        store.deleteFilterAlbum(db, ownerId);
    }

    public void sortItems() {
        Collections.sort(items);
    }

    void saveItem(FilterItem item) {
        // A new item is added only when findNewItemIndex finds none, and it is never saved here.
        // Items that are not new are written to the store instead.
        if (item.isNew && findNewItemIndex() < 0) {
            // Now add new items to the list, but only if there isn't already a new item on the list.
            items.add(item);
        }
        if (!item.isNew) {
            // Save item to the database, unless it's a new item on the list.
            store.saveFilter(db, item);
        }
        sortItems();
    }

    int findNewItemIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isNew) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the name on both the passed item and the entry at index. The first rename of a new item
     * saves it and stores the returned id in the entry. The sort afterwards may move the entry
     * away from index.
     */
    long renameItem(FilterItem item, String name, int index) {
        item.name = name;
        items.get(index).name = name;
        long id;
        if (item.isNew) {
            item.isNew = false;
            items.get(index).isNew = false;
            id = store.saveFilter(db, item);
            items.get(index).id = id;
        } else {
            id = item.id;
            store.renameFilter(db, item);
        }
        sortItems();
        return id;
    }

    boolean applyCount(FilterItem item, long albumId, int index, boolean remove) {
        // The list changes only if the store accepts. With remove set, the entry is dropped;
        // otherwise it records albumId.
        if (store.addFilterToAlbum(db, item, albumId)) {
            if (remove) {
                items.remove(index);
            } else {
                items.get(index).albumId = albumId;
            }
            return true;
        }
        return false;
    }

    public FilterItem getItem(int position) {
        return items.get(position);
    }

    boolean isNameTaken(String name, int selected) {
        for (int i = 0; i < items.size(); i++) {
            // Each stored name is trimmed and compared ignoring case, while the argument itself is
            // not trimmed. The entry at selected is skipped so an item can keep its own name.
            if (i != selected && items.get(i).name.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    int indexOfId(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }
}
