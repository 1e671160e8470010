/*
 * Describes the munit table: its schema, a base SELECT that joins each row to its country, and a
 * country filter taken from shared Preferences. getMunitItems builds on the base query set in
 * initDefaults and can narrow the rows to those referenced by coin records. Rows whose ids appear
 * in a given id string come back marked as selected.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.database.Cursor;

import com.lormetix.common.IdListParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MunitTable extends BaseTable {

    protected Preferences filter = Preferences.getInstance();

    public MunitTable(Context context) {
        super(context);
    }

    /**
     * For example, "name" becomes "munit_name".
     */
    public static String munitColumn(String columnName) {
        return "munit_" + columnName;
    }

    public List<MunitItem> getMunitItems(Database db, String sIDs, long album_id) {
        // restrict to rows referenced by coins (of one album when album_id > 0)
        String sSQL = getBaseQuery();
        // album_id below 0 lists every munit row. A value of 0 keeps rows used by any coin, and a
        // positive value keeps rows used by coins of that album. For example, 5 appends "WHERE
        // A1._id IN (select distinct A2.munit from coin A2 where A2.album=5)".
        if (album_id >= 0) {
            sSQL += " WHERE A1._id IN (select distinct A2.munit from coin A2";
            if (album_id > 0) {
                sSQL += " where A2.album=" + album_id + ")";
            } else {
                sSQL += ")";
            }
        }
        sSQL += " ORDER BY " + db.findTable("munit").getOrderClause();

        List<MunitItem> items = new ArrayList<>();
        // The ids in sIDs are parsed once. Each row is then checked against the whole array and
        // marked selected on its first match.
        Long[] selItems = IdListParser.toLongArray(IdListParser.parse(sIDs));

        // The read runs inside a transaction. endTransaction sits in the finally block so the
        // transaction ends even if the query throws.
        db.beginTransaction();
        try {
            // get list MUNIT's ------------------------------------------
            Cursor cursor = db.rawQuery(sSQL);
            if (cursor.moveToFirst()) {
                do {
                    MunitItem item = new MunitItem(cursor);

                    // set checked item
                    for (Long sel : selItems) {
                        if (sel == item.id) {
                            item.selected = true;
                            break;
                        }
                    }

                    // add into list
                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            db.endTransaction();
        }

        return items;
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
    public void initDefaults() {
        String columnName = CountryTable.buildCountryKey("name");
        String columnDesc = CountryTable.buildCountryKey("description");
        // A LEFT OUTER JOIN keeps munit rows that have no matching country. Their country columns
        // come back null.
        String fromTable = "munit A1 LEFT OUTER JOIN country A2 ON A1.country = A2._id";
        String fieldList = "A1._id, A1.name, A1.description, A1.country, A2.name AS "
                + columnName + ", A2.description AS " + columnDesc;

        setBaseQuery("SELECT " + fieldList + " FROM " + fromTable);
        setWhereClause("");
        setOrderBy("A1.name");
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRows() {
        return new ArrayList<>();
    }

    @Override
    public String[] getColumns() {
        // Creates the table plus two indexes: one on name and one on (country, name).
        return new String[]{
                "CREATE TABLE munit (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, country INTEGER);",
                "CREATE INDEX idx_munit ON munit (name)",
                "CREATE INDEX idx_munit_country ON munit (country,name)"
        };
    }

    @Override
    public String getKeyColumn() {
        return "_id";
    }

    @Override
    public String getBaseTable() {
        return "munit";
    }

    @Override
    public void setFilterItem(FilterItem filterItem) {
        // The where clause comes from the shared Preferences country, not from filterItem. A
        // country id of 0 or less clears the clause.
        if (filter.getCountry().id > 0) {
            setWhereClause("A1.country=" + filter.getCountry().id);
        } else {
            setWhereClause("");
        }
    }
}
