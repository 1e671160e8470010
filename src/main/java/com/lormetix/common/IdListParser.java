/*
 * Converts comma-separated id text into a list of Long ids, and that list into an array.
 */
package com.lormetix.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a comma-separated id list such as "1,5,7" into ids.
 */
public final class IdListParser {

    private IdListParser() {
    }

    /**
     * Null or empty text gives an empty list; entries that are not numbers are skipped.
     */
    public static List<Long> parse(String text) {
        List<Long> ids = new ArrayList<>();
        if (TextUtils.isEmpty(text)) return ids;
        // Blank and non-numeric entries are dropped, so " 1, x,,5" gives [1, 5].
        for (String part : text.split(",")) {
            String token = part.trim();
            if (token.isEmpty()) continue;
            try {
                ids.add(Long.parseLong(token));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return ids;
    }

    public static Long[] toLongArray(List<Long> ids) {
        // A null list yields an empty array rather than null.
        if (ids == null) return new Long[0];
        return ids.toArray(new Long[0]);
    }
}
