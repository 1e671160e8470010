/*
 * Maps the status table of named entries: its schema with a name index, and a default query
 * listing id and name sorted by name. The column, sort and filter hooks are empty, and queryRows
 * returns an empty list.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class StatusTable extends BaseTable {

    public StatusTable(Context context) {
        super(context);
    }

    /**
     * Prefixes the name, so "Mint" gives "status_Mint".
     */
    public static String toStatusKey(String name) {
        return "status_" + name;
    }

    @Override
    public void initDefaults() {
        setBaseQuery("SELECT A1._id, A1.name FROM status A1");
        setOrderBy("A1.name");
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

    @Override
    public String[] getColumns() {
        // Creates the table first, then the name index on it.
        return new String[]{
                "CREATE TABLE status (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);",
                "CREATE INDEX idx_status ON status (name)",
        };
    }

    @Override
    public String getKeyColumn() {
        return "_id";
    }

    @Override
    public String getBaseTable() {
        return "status";
    }
}
