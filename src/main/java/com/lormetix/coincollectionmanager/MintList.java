/*
 * Describes the mint table for the database layer: its creation statements, its key column, a base
 * query that joins each mint to its country, and a filter that limits rows to the country chosen
 * in Preferences. Several BaseTable hooks are left empty, and queryRows returns an empty list.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class MintList extends BaseTable {
    protected Preferences settings;

    public MintList(Context context) {
        super(context);
        settings = Preferences.getInstance();
    }

    public static String mintKey(String baseCol) {
        // For example, mintKey("name") gives "mint_name".
        return "mint_" + baseCol;
    }

    @Override
    public void setFilterItem(FilterItem filterItem) {
        // The filterItem argument is not used; only the country in settings decides the filter,
        // and an id of 0 or below clears it.
        if (settings.getCountry().id > 0) {
            setWhereClause("A1.country_id=" + settings.getCountry().id);
        }
        else {
            setWhereClause("");
        }
    }

    @Override
    public void initDefaults() {
        // The LEFT OUTER JOIN keeps mints whose country_id matches no country, with null country
        // columns.
        setBaseQuery("SELECT A1._id, A1.name, A1.country_id, A2.name AS " + CountryTable.buildCountryKey("name") +
                ", A2.description AS " + CountryTable.buildCountryKey("description") +
                " FROM mint A1 LEFT OUTER JOIN country A2 ON A1.country_id=A2._id");
        setWhereClause("");
        setOrderBy("A1.name");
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

    @Override
    public ArrayList<HashMap<String, String>> queryRows() {
        return new ArrayList<>();
    }

    @Override
    public String[] getColumns() {
        // Returns the creation statements for the table and its two indexes rather than column
        // names.
        return new String[] {
            "CREATE TABLE mint (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, country_id INTEGER);",
            "CREATE INDEX idx_mint ON mint (name)",
            "CREATE INDEX idx_mint_country ON mint (country_id,name)"
        };
    }

    @Override
    public String getKeyColumn() {
        return "_id";
    }

    @Override
    public String getBaseTable() {
        return "mint";
    }
}
