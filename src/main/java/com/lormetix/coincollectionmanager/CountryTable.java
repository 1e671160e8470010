/*
 * Describes the country table to the shared table framework in BaseTable. initDefaults sets a
 * select of id, name and description sorted by name, and getColumns supplies the DDL. getKeyColumn
 * and getBaseTable name the _id key and the country table.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class CountryTable extends BaseTable {
    public CountryTable(Context context) {
        super(context);
    }

    /**
     * Prepends "country_" without escaping, so "Peru" gives "country_Peru" and a null name gives
     * "country_null".
     */
    public static String buildCountryKey(String name) {
        return "country_" + name;
    }

    @Override
    public void initDefaults() {
        setBaseQuery("SELECT " +
                "A1._id, A1.name, A1.description " +
                "FROM country A1");
        setOrderBy("A1.name");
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
     * Two statements meant to run in order: the table with an autoincrementing _id key, then an
     * index on name, the same column initDefaults sorts by.
     */
    @Override
    public String[] getColumns() {
        return new String[]{
                "CREATE TABLE " + "country" +
                        " (" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                        ", name" + " TEXT" +
                        ",description TEXT);",

                "CREATE INDEX idx_country_name" +
                        " ON " + "country" +
                        " (name)"
        };
    }

    @Override
    public String getKeyColumn() {
        return "_id";
    }

    @Override
    public String getBaseTable() {
        return "country";
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRows() {
        return new ArrayList<>();
    }
}
