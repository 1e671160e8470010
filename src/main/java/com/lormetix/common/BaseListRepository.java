/*
 * Items are added one at a time into an unsynchronized ArrayList and found by a linear scan that
 * reads each item's "id" field through reflection. getItems hands out a snapshot, and clear
 * empties the list for reloading.
 */
package com.lormetix.common;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * In-memory list of items loaded from resource arrays, with lookup by id. The id of an item is
 * read from its field named "id", so item classes need no shared interface.
 */
public class BaseListRepository<T> {

    protected Context context;
    private final List<T> items = new ArrayList<>();

    public BaseListRepository(Context context) {
        this.context = context;
    }

    public void add(T item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    /**
     * Returns a copy, so callers may remove entries without changing the repository.
     */
    public List<T> getItems() {
        return new ArrayList<>(items);
    }

    /**
     * Returns the item whose id matches, or null.
     */
    public T findById(long id) {
        // Linear scan that reads fields by reflection for every item; with duplicate ids, the
        // first one added wins.
        for (T item : items) {
            Long itemId = readId(item);
            // itemId is unboxed here, so values are compared rather than Long references.
            if (itemId != null && itemId == id) {
                return item;
            }
        }
        return null;
    }

    private static Long readId(Object item) {
        if (item == null) return null;
        // Walks up the class chain, so a subclass without its own id uses its parent's; an id
        // declared lower down shadows the parent's.
        for (Class<?> type = item.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("id");
                // Lets private id fields be read.
                field.setAccessible(true);
                Object value = field.get(item);
                // A non-numeric id, for example a String, gives null, so the item never matches;
                // int ids are widened.
                return value instanceof Number ? ((Number) value).longValue() : null;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                // An unreadable field ends the search instead of trying superclasses.
                return null;
            }
        }
        return null;
    }
}
