/*
 * Copies every entry from one SharedPreferences store into another in a single edit, optionally
 * clearing the destination first, and applies that edit.
 */
package com.lormetix.common;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class PrefsCopier {

    //---------------------------------------------------------------------------------------------
    private static void copyEntries(SharedPreferences src, SharedPreferences.Editor dst) {
    //---------------------------------------------------------------------------------------------
        for (Map.Entry<String, ?> entry : src.getAll().entrySet()) {
            Object v = entry.getValue();
            String key = entry.getKey();

            // Each key and value is written to the debug log before being copied.
            FileUtils.logDebug(key + " : " + v.toString());

            // The value's runtime type selects the matching put method. A Set is cast as a set of
            // strings, and values of any other type are skipped.
            if (v instanceof String)
                dst.putString(key, ((String) v));
            else if (v instanceof Set)
                dst.putStringSet(key, ((Set<String>) v));
            else if (v instanceof Integer)
                dst.putInt(key, ((Integer) v));
            else if (v instanceof Long)
                dst.putLong(key, ((Long) v));
            else if (v instanceof Float)
                dst.putFloat(key, ((Float) v));
            else if (v instanceof Boolean)
                dst.putBoolean(key, ((Boolean) v));
        }
    }

    //---------------------------------------------------------------------------------------------
    public static void copyPreferences(SharedPreferences src, SharedPreferences dst, boolean clear) {
    //---------------------------------------------------------------------------------------------
        SharedPreferences.Editor editor = dst.edit();

        // The editor applies clear() before the puts in the same edit, so the copied keys remain
        // and all other destination keys are removed.
        if (clear)
            editor.clear();

        copyEntries(src, editor);

        // apply updates the in-memory preferences now and writes to disk in the background.
        editor.apply();
    }

}
