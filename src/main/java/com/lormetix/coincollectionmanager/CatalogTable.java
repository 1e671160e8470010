/*
 * Describes the catalog table to the table framework in BaseTable. getColumns gives the SQL that
 * creates the table and its name index, initDefaults sets the listing query and its ordering, and
 * getKeyColumn and getBaseTable name the key column and the table.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class CatalogTable extends BaseTable {

    public CatalogTable(Context ctx) {
        super(ctx);
    }

    // Get a properly formatted catalog table name
    public static String tableNameFor(String id) {
        // Plain concatenation with no checking: an id of "7" yields "catalog_7".
        return "catalog_" + id;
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
    public void initDefaults() {
        // The alias A1 is what the order clause "A1.name" refers to, so the alias and the ordering
        // must change together.
        setBaseQuery("SELECT A1._id, A1.name" +
                     "\tFROM catalog A1");
        setOrderBy("A1.name");
        setWhereClause("");
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRows() {

        return new ArrayList<>();
    }

    @Override
    public String[] getColumns() {
        // The table statement comes first because the index statement needs the table to exist.
        return new String[] {
                "CREATE TABLE catalog (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ", name TEXT"
                    + ");",
                "CREATE INDEX idx_catalog ON catalog (name)"
        };
    }

    @Override
    public String getKeyColumn() {
        return "_id";
    }

    @Override
    public String getBaseTable() {
        return "catalog";
    }
}
