/*
 * Maps the album table: it supplies the schema statements, a base query over id, name and image
 * sorted by name, and two readers built on that query. listAlbums runs the full query and flags
 * each album whose id appears in a given id-list string. getAlbum appends a key filter to fetch
 * one row. Both readers build their SQL from the parts set in initDefaults.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.database.Cursor;

import com.lormetix.common.IdListParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlbumTable extends BaseTable {

    public AlbumTable(Context context) {
        super(context);
    }

    /**
     * Prefixes the name, so "Gold" gives "album_Gold".
     */
    public static String toAlbumKey(String name) {
        return "album_" + name;
    }

    /**
     * Returns every album in name order and marks an album selected only when its row id is among
     * the parsed ids. For example, if the parsed ids are 3 and 7, albums 3 and 7 are flagged and
     * all others stay unselected.
     */
    public List<AlbumItem> listAlbums(Database dbHelper, String albumIdList) {
        String sql = getSql();
        android.database.Cursor cursor;
        List<AlbumItem> list = new ArrayList<>();
        Long[] albumIds = IdListParser.toLongArray(IdListParser.parse(albumIdList));

        // The read runs inside a transaction, and the finally block ends it even when the query or
        // row mapping throws.
        dbHelper.beginTransaction();
        try {
            cursor = dbHelper.rawQuery(sql);
            if (cursor.moveToFirst()) {
                do {
                    AlbumItem item = new AlbumItem(cursor);

                    // Scans the parsed ids for each row and stops at the first match; an id list
                    // that parses to nothing leaves every album unselected.
                    for (Long id : albumIds) {
                        if (id == item.rowId) {
                            item.selected = true;
                            break;
                        }
                    }

                    list.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            dbHelper.endTransaction();
        }

        return list;
    }

    @Override
    public void initDefaults() {
        setBaseQuery("SELECT A1._id, A1.name, A1.img" +
                "\tFROM album A1");
        setOrderBy("A1.name");
        // No filter is set by default.
        setWhereClause("");
    }

    @Override
    public void initColumns() {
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

    public AlbumItem getAlbum(Database dbHelper, long rowId) {
        // Appends the key filter to the base query. A missing id yields a blank AlbumItem instead
        // of null, so callers always get an object back.
        Cursor cursor = dbHelper.rawQuery(getBaseQuery() + " WHERE A1._id=" + rowId);
        AlbumItem albumItem;
        if (cursor.moveToFirst()) {
            albumItem = new AlbumItem(cursor);
        } else {
            albumItem = new AlbumItem();
        }
        cursor.close();

        return albumItem;
    }

    @Override
    public String[] getColumns() {
        // Creates the table, a name index backing the name ordering, and a trigger that deletes
        // the filter rows whose album column equals the id of an album just deleted.
        return new String[]{
                "CREATE TABLE album (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT," +
                        "img TEXT);",
                "CREATE INDEX idx_album ON album (name);",
                "CREATE TRIGGER album_ad AFTER DELETE ON album " +
                        "FOR EACH ROW " +
                        "BEGIN DELETE FROM filter WHERE album = OLD._id; END;",
        };
    }

    @Override
    public String getKeyColumn() {
        return "_id";
    }

    @Override
    public String getBaseTable() {
        return "album";
    }
}
