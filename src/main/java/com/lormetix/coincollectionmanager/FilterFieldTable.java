/*
 * Describes the filter_field table to the BaseTable framework. Each row holds a filter_id, a field
 * name, two text values and two integer types. initDefaults sets the select of every column
 * ordered by filter_id, and getColumns returns the table and index DDL. getKeyColumn and
 * getBaseTable return _id and filter_field.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterFieldTable extends BaseTable {
    public FilterFieldTable(Context context) {
        super(context);
    }

    @Override
    public void initDefaults() {
        setBaseQuery("SELECT A1._id, A1.filter_id, " +
                "A1.field_name, A1.value1, A1.value2, A1.type1, A1.type2 " +
                "FROM filter_field A1");
        // Sorting by filter_id alone keeps rows of one filter together, but rows within a filter
        // come back in no defined order.
        setOrderBy("A1.filter_id");
        setWhereClause("");
    }

    @Override
    public void initColumns() {
    }

    @Override
    public void initFilters() {
    }

    @Override
    public void initSortOrder() {
    }

    /**
     * The index leads with filter_id, the sort column above, and adds field_name, so a lookup by
     * filter and field name can use the same index.
     */
    @Override
    public String[] getColumns() {
        return new String[]{
                "CREATE TABLE " + "filter_field" +
                        " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                        ", filter_id INTEGER" +
                        ",field_name TEXT" +
                        ",value1 TEXT" +
                        ",value2 TEXT" +
                        ",type1 INTEGER" +
                        ",type2 INTEGER);",

                "CREATE INDEX idx_filter_field" +
                        " ON " + "filter_field" +
                        " (filter_id,field_name)"
        };
    }

    @Override
    public String getKeyColumn() {
        return "_id";
    }

    @Override
    public String getBaseTable() {
        return "filter_field";
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRows() {
        return new ArrayList<>();
    }
}
