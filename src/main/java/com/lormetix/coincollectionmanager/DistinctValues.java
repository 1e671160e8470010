/*
 * Collects the distinct values of one column of the coin table, sorted ascending by that column,
 * into a list. The list is filled once by the constructor and can be refilled by calling
 * loadValues again.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class DistinctValues {
    private List<String> values;
    private Database database;
    private String column;
    private Context context;

    DistinctValues(Context fragmentContext, String columnName) {
        this.context = fragmentContext;
        this.values = new ArrayList<>();
        this.column = columnName;// database field
        getDictionaryFileName();

        database = Database.getInstance(this.context);
        loadValues();
    }

    private String getDictionaryFileName() {
        return column + "_dictionary.xls";
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Clears the list first, so repeated calls replace the values rather than append to them. An
     * empty table leaves the list empty because moveToFirst returns false.
     */
    public void loadValues() {
        values.clear();
        String query = "SELECT DISTINCT " + column +
                " from coin ORDER BY " + column;
        Cursor cursor = database.rawQuery(query);
        if (cursor.moveToFirst()) {
            do {
                values.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

}
