/*
 * Describes the series table: the statements that create it and its indexes, its key column and
 * table name, and a base query joining each series to its country. initDefaults sets that query
 * with an empty where clause and ordering by name. setFilterItem ignores the item it is given and
 * narrows rows to the session's selected country. queryRows returns an empty list.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class SeriesTable extends BaseTable {
    protected Preferences session = Preferences.getInstance();

    public SeriesTable(Context context) {
        super(context);
    }

    /**
     * Get column name in series schema extended with prefix.
     * 
     * @param columnName Column name
     * @return Column name with prefix
     */
    public static String withSeriesPrefix(String columnName) {
        // For example, "name" becomes "series_name".
        return "series_" + columnName;
    }

    @Override
    public void setFilterItem(FilterItem item) {
        // Restrict series to the currently selected country, if any
        if (session.getCountry().id > 0) {
            // A country id above zero means a country is selected; the clause uses alias A1 from
            // the base query, and any other id clears the filter.
            setWhereClause("A1.country=" + session.getCountry().id);
        } else {
            setWhereClause("");
        }
    }

    @Override
    public void initColumns() {
        // Stub
    }

    @Override
    public void initFilters() {
        // Stub
    }

    @Override
    public void initSortOrder() {
        // Stub
    }

    @Override
    public void initDefaults() {
        // The left outer join keeps series with no matching country row, and the country columns
        // are aliased through CountryTable.buildCountryKey.
        setBaseQuery(
            "SELECT A1._id, A1.name, A1.country, A2.name AS " +
            CountryTable.buildCountryKey("name") + ", " +
            "A2.description AS " +
            CountryTable.buildCountryKey("description") + " " +
            "FROM series A1 " +
            "LEFT OUTER JOIN country A2 ON " +
            "A1.country = A2._id");

        setWhereClause("");
        setOrderBy("A1.name");
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRows() {
        return new ArrayList<>();
    }

    @Override
    public String[] getColumns() {
        // Holds three statements in order: the table, an index on name, and a composite index on
        // (country,name) that matches filtering by country with ordering by name.
        String[] columns = new String[3];
        int i = 0;
        columns[i++] = "CREATE TABLE series (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "name TEXT, " +
            "country INTEGER);";
        columns[i++] = "CREATE INDEX idx_series ON series" +
            " (name);";
        columns[i] = "CREATE INDEX idx_series_country ON series" +
            " (country,name);";
        return columns;
    }

    @Override
    public String getKeyColumn() {
        return "_id";
    }

    @Override
    public String getBaseTable() {
        return "series";
    }

}
