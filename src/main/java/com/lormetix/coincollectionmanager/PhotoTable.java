/*
 * Maps the photo table, whose rows tie a file entry, a link flag and a comment to a coin id.
 * listPhotos narrows the base query with a where clause on the coin id and turns each cursor row
 * into a PhotoItem. The schema, the base query and the sort order are defined by the overrides.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoTable extends com.lormetix.coincollectionmanager.BaseTable {

    PhotoTable(Context context) {
        super(context);
    }

    public com.lormetix.coincollectionmanager.PhotoList listPhotos(long coinId) {
        com.lormetix.coincollectionmanager.PhotoList list = new com.lormetix.coincollectionmanager.PhotoList();

        Database dbHelper = Database.getInstance(context);
        // Sets the where clause stored on this table object, so it stays in force for later getSql
        // calls; each call overwrites it with the new coin id.
        setWhereClause("A1._coin_id=" + coinId);
        Cursor cursor = dbHelper.rawQuery(getSql());
        // A coin with no photos gives an empty list, not null.
        if (cursor.moveToFirst()) {
            do {
                list.add(new PhotoItem(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    @Override
    public void initColumns() {
    }

    @Override
    public void initDefaults() {
        setBaseQuery("SELECT A1._id, A1._coin_id, A1._file, A1._is_link, A1._comment FROM photo A1");
        // Sorting by coin and then by id matches the composite index, so one coin's photos come
        // back in ascending id order.
        setOrderBy("A1._coin_id, A1._id");
        setWhereClause("");
    }

    @Override
    public void initSortOrder() {
    }

    @Override
    public void initFilters() {
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRows() {
        return new ArrayList<>();
    }

    @Override
    public String[] getColumns() {
        return new String[] {
            "CREATE TABLE photo (_id INTEGER PRIMARY KEY AUTOINCREMENT, _coin_id INTEGER, " +
                    "_file TEXT, _is_link INTEGER, _comment TEXT);",
            "CREATE INDEX idx_photo_coin_id ON  photo (_coin_id,_id);"
        };
    }

    @Override
    public String getKeyColumn() {
        return "_id";
    }

    @Override
    public String getBaseTable() {
        return "photo";
    }
}
