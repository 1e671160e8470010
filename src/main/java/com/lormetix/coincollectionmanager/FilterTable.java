/*
 * Stores saved filters per album in the filter table and their conditions in filter_field rows,
 * which the delete trigger removes along with their parent. loadFilters reads one album's filters
 * through the base query, then queries FilterFieldTable for each filter's fields and localizes
 * them through the coin table's registry. saveFilter writes the filter row, then matches its
 * fields to the existing field rows by position. The where clauses set on this table and on
 * FilterFieldTable stay in place after each call, so a later getSql on either sees the last album
 * or filter id used.
 */
package com.lormetix.coincollectionmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterTable extends BaseTable {
    public FilterTable(Context context) {
        super(context);
    }

    @Override public void initColumns() {
    }

    public int countFilters(Database db) {
        Cursor cursor = db.rawQuery("SELECT COUNT(1) FROM filter");
        // An empty cursor yields 0.
        int cnt = cursor.moveToFirst() ? Database.getIntAt(cursor, 0) : 0;
        cursor.close();
        return cnt;
    }

    public void renameFilter(Database db, FilterItem item) {
        ContentValues values = new ContentValues();

        values.put("_id", item.id);
        values.put("name", item.name);
        db.updateRow("filter", values);
    }

    /**
     * Removes every filter of the album in one statement; the filter_ad trigger then deletes their
     * field rows.
     */
    public void deleteFilterAlbum(Database db, final long albumId) {
        db.execSqlInTransaction("DELETE FROM filter WHERE album=" + albumId);
    }

    @Override public void initSortOrder() {
    }

    @Override public void initFilters() {
    }

    @Override
    public void initDefaults() {
        setBaseQuery("SELECT A1._id, A1.album, A1.name, A1.is_new FROM filter A1");
        setOrderBy("A1.album, A1.name");
        setWhereClause("");
    }

    public List<FilterItem> loadFilters(Database db, long albumId) {
        List<FilterItem> result = new ArrayList<>();

        // Overwrites any earlier where clause; the order set in initDefaults keeps filters sorted
        // by album, then name.
        setWhereClause("A1.album=" + albumId);
        String sql = getSql();
        Cursor cursor = db.rawQuery(sql);
        if (cursor.moveToFirst()) {
            do {
                FilterItem item = new FilterItem(context, cursor);
                result.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();

        FilterFieldTable filterFieldTable = (FilterFieldTable)db.findTable("filter_field");
        final CoinFieldRegistry coinTable = (CoinFieldRegistry)db.findTable("coin");

        for (FilterItem item : result) {
            filterFieldTable.setWhereClause("A1.filter_id=" + item.id);
            sql = filterFieldTable.getSql();
            cursor = db.rawQuery(sql);
            if (cursor.moveToFirst()) {
                do {
                    FilterFieldItem fieldItem = new FilterFieldItem(cursor);
                    coinTable.localizeFieldItem(fieldItem);
                    item.addField(fieldItem);
                } while (cursor.moveToNext());
                // Fields are sorted only when at least one was loaded.
                item.sortFields();
            }
            cursor.close();
        }

        return result;
    }

    public void deleteFilter(Database db, final long filterId) {
        db.deleteRow("filter", filterId);
    }

    public long saveFilter(Database db, FilterItem aItem) {
        FilterItem item = aItem.copyActive();
        ContentValues values = new ContentValues();

        long currFilterId = item.id;
        values.put("name", item.name);
        values.put("is_new",item.isNew ? 1 : 0);
        // An id of 0 marks a new filter, which is inserted with its album, and the new row id is
        // returned. Otherwise the row is updated in place and its album column is left unchanged.
        if (currFilterId == 0) {
            values.put("album", item.albumId);
            currFilterId = db.insertRow("filter", values);
        } else {
            values.put("_id", currFilterId);
            db.updateRow("filter", values);
        }

        int fieldIndex = 0;
        FilterFieldTable filterFieldTable = (FilterFieldTable)db.findTable("filter_field");
        filterFieldTable.setWhereClause("A1.filter_id=" + item.id);
        Cursor cursor = db.rawQuery(filterFieldTable.getSql());
        int size = item.getFields().size();
        List<Long> removeIds = new ArrayList<>();
        // Stored field rows are reused by position in query order. With 3 stored rows and 2
        // fields, fields 0 and 1 take the first two ids and the third row is deleted. With 1
        // stored row and 3 fields, field 0 takes its id and fields 1 and 2 are set to 0 below, so
        // they are inserted.
        if (cursor.moveToFirst()) {
            do {
                final long id = Database.getLongColumn(cursor, "_id");
                if (fieldIndex < size) {
                    FilterFieldItem fieldItem = item.getField(fieldIndex);
                    fieldItem.id = id;
                } else {
                    removeIds.add(id);
                }
                ++fieldIndex;
            } while (cursor.moveToNext());
        }
        cursor.close();
        for (Long removeId : removeIds) {
            db.deleteRow("filter_field", removeId);
        }
        while (fieldIndex < size) {
            FilterFieldItem fieldItem = item.getField(fieldIndex);
            fieldItem.id = 0;
            ++fieldIndex;
        }
        // values is cleared because it still holds the filter's name and is_new from above. Each
        // field is tied to currFilterId, which for a new filter is the id just inserted.
        for (FilterFieldItem fieldItem : item.getFields()) {
            values.clear();
            final long currId = fieldItem.id;
            values.put("filter_id", currFilterId);
            values.put("field_name", fieldItem.label);
            values.put("value1", fieldItem.value1);
            values.put("value2", fieldItem.value2);
            values.put("type1", fieldItem.getType1());
            values.put("type2", fieldItem.getType2());
            if (currId == 0) {
                db.insertRow("filter_field", values);
            } else {
                values.put("_id", currId);
                db.updateRow("filter_field", values);
            }
        }

        return currFilterId;
    }

    /**
     * Moves the filter to another album by changing its album column. Returns false without
     * writing when the target album already has a filter with the same name, compared
     * case-insensitively.
     */
    public boolean addFilterToAlbum(Database db, FilterItem item, long albumId) {
        if (hasFilterNamed(db, albumId, item.name)) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("_id", item.id);
        values.put("album", albumId);
        db.updateRow("filter", values);
        return true;
    }

    private boolean hasFilterNamed(Database db, long albumId, String name) {
        // Scans every filter name of the album and stops at the first case-insensitive match.
        String sql = "SELECT A1.name FROM filter A1 WHERE A1.album=" + albumId + " ORDER BY A1.name";
        Cursor cursor = db.rawQuery(sql);
        boolean result = false;
        if (cursor.moveToFirst()) {
            do {
                String filterName = Database.getStringAt(cursor, 0);
                if (filterName.equalsIgnoreCase(name)) {
                    result = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    @Override public String getBaseTable() {
        return "filter";
    }

    /**
     * Schema statements: the index serves lookups by album and name, and the trigger deletes a
     * filter's field rows after the filter row is deleted.
     */
    @Override public String[] getColumns() {
        return new String[] {
                "CREATE TABLE filter (_id INTEGER PRIMARY KEY AUTOINCREMENT, album INTEGER,name TEXT,is_new INTEGER);",
                "CREATE INDEX idx_filter_name ON filter (album,name);",
                "CREATE TRIGGER filter_ad AFTER DELETE ON filter FOR EACH ROW BEGIN DELETE FROM filter_field WHERE filter_id = OLD._id; END;"
        };
    }

    @Override public String getKeyColumn() {
        return "_id";
    }

    /**
     * Returns an empty list, so this table contributes no rows through queryRows.
     */
    @Override public ArrayList<HashMap<String, String>> queryRows() {
        return new ArrayList<>();
    }
}
