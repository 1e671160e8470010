package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The coin category table (_id, name). Registered at position 2 in Database.
 */
public class CategoryTable extends BaseTable {

    public CategoryTable(Context context) {
        super(context);
    }

    /**
     * Prefixes the column name, e.g. "name" gives "category_name", the alias the coin query gives
     * the joined category name.
     */
    public static String categoryKey(String col) {
        return "category_" + col;
    }

    @Override
    public void initDefaults() {
        setBaseQuery("SELECT A1._id, A1.name FROM category A1");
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
        // The table must exist before the index on its name column.
        return new String[]{
                "CREATE TABLE category (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);",
                "CREATE INDEX idx_category ON category (name)",
        };
    }

    @Override
    public String getKeyColumn() {
        return "_id";
    }

    @Override
    public String getBaseTable() {
        return "category";
    }
}
