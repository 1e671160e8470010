/*
 * Describes the "metal" table for the BaseTable framework: its schema with indexes on name and
 * short_name, a base query ordered by name with an empty where clause, and a fixed list of seed
 * rows. The column, filter and sort-order hooks are left empty.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for encapsulating query to the "metal" table.
 */
public class MetalTable extends BaseTable {
    public MetalTable(Context context) {
        super(context);
    }

    @Override
    public String getBaseTable() {
        return "metal";
    }

    @Override
    public String getKeyColumn() {
        return "_id";
    }

    @Override
    public void initColumns() {
    }

    @Override
    public void initDefaults() {
        // Order and where clauses refer to the table through the alias A1.
        setBaseQuery("SELECT A1._id, A1.name, A1.short_name FROM metal A1");
        setOrderBy("A1.name");
        setWhereClause("");
    }

    @Override
    public void initFilters() {
    }

    @Override
    public void initSortOrder() {
    }

    @Override
    public String[] getColumns() {
        // Returned as three separate statements: the table, then one index each for name and
        // short_name.
        return new String[]{
                "CREATE TABLE metal (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, short_name TEXT);",
                "CREATE INDEX idx_metal ON metal (name)",
                "CREATE INDEX idx_metal_short ON metal (short_name)"};
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRows() {
        // Every value array below lists its values in this order: name, then short_name.
        final String [] fields = new String [] {
            "name",
            "short_name",
        };
        ArrayList<HashMap<String, String>> p = new ArrayList<HashMap<String, String>>();
        // Names come from string resources, so the seed rows take whatever language the resources
        // resolve to when queryRows runs. Short names are fixed symbols.
        Resources res = context.getResources();
        final String [] cu = new String [] {
            res.getString(R.string.metal_cu),
                "Cu",
            };
        final String [] ag = new String [] {
            res.getString(R.string.metal_ag),
                "Ag",
            };
        final String [] ni = new String [] {
            res.getString(R.string.metal_ni),
                "Ni",
            };
        final String [] fe = new String [] {
            res.getString(R.string.metal_fe),
                "Fe",
            };
        final String [] au = new String [] {
            res.getString(R.string.metal_au),
                "Au",
            };
        final String [] br = new String [] {
            res.getString(R.string.metal_br),
                "Br",
            };
        // The paper row has an empty short name.
        final String [] paper = new String [] {
            res.getString(R.string.metal_paper),
                "",
            };

        // Add items.
        p.add(toMap(fields, cu));
        p.add(toMap(fields, ag));
        p.add(toMap(fields, ni));
        p.add(toMap(fields, fe));
        p.add(toMap(fields, au));
        p.add(toMap(fields, br));
        p.add(toMap(fields, paper));

        // Seven rows, in the order they were added.
        return p;
    }

    public static String prefixKey(String name) {
        // For example, "cu" gives "metal_cu".
        return "metal_" + name;
    }
}
