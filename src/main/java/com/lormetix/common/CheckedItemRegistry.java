/*
 * Keeps one process-wide list of CheckedItem objects so a checked state can be stored and read
 * back by integer id. getInstance creates the single registry on first use. register must run for
 * an id before setChecked has any effect: setChecked ignores unknown ids, and isChecked reports
 * false for them. Every lookup is a linear scan of the list.
 */
package com.lormetix.common;

import java.util.ArrayList;
import java.util.List;

//-------------------------------------------------------------------------------------------------------
public class CheckedItemRegistry {
//-------------------------------------------------------------------------------------------------------
    private static CheckedItemRegistry instance;
    /**
     * Items stay in registration order, and each lookup scans them from the start.
     */
    private final List<CheckedItem> items = new ArrayList<>();

    private CheckedItemRegistry() {
    }

    /**
     * Creates the registry on the first call; the method is synchronized, so concurrent first
     * calls share one instance.
     */
    public static synchronized CheckedItemRegistry getInstance() {
        if (instance == null) {
            instance = new CheckedItemRegistry();
        }
        return instance;
    }

//-------------------------------------------------------------------------------------------------------
    public void register(CheckedItem item) {
//-------------------------------------------------------------------------------------------------------
        // check whether the item is already registered
        for (CheckedItem registered : items) {
            // A duplicate id is ignored, so the first item registered for an id keeps its object
            // and its state.
            if (registered.id == item.id)
                return;
        }
        // if it is not registered, add it to the list
        items.add(item);
    }

//-------------------------------------------------------------------------------------------------------
    public boolean isChecked(int viewId) {
//-------------------------------------------------------------------------------------------------------
        for (CheckedItem item : items) {
            if (item.id == viewId)
                return item.checked;
        }
        // An unregistered id reads as unchecked.
        return false;
    }

//-------------------------------------------------------------------------------------------------------
    public void setChecked(int viewId, boolean checked) {
//-------------------------------------------------------------------------------------------------------
        for (CheckedItem item : items) {
            // Only the first item with a matching id is updated; an unregistered id changes
            // nothing.
            if (item.id == viewId) {
                item.checked = checked;
                return;
            }
        }
    }
}
