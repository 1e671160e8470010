/*
 * Checks the tables Database creates and its reference helpers, using the instance from
 * getInstance. One test compares every expected table name with sqlite_master and with
 * getTablePosition. The other inserts a country and a coin that points to it, then checks
 * anyReferenced before and after nullifyReferences.
 */
package com.lormetix.coincollectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The database the app creates through SQLiteOpenHelper, and its reference checks. */
public class DatabaseTest extends AppTest {

    @Test
    public void createsEveryRegisteredTable() {
        Database db = Database.getInstance(context());
        // The order of this array matters: each name's index must equal its getTablePosition, so
        // "country" is 0 and "photo" is 16.
        String[] tables = {"country", "place", "category", "metal", "safety", "status", "munit", "mint",
                "region", "series", "ruler", "album", "catalog", "filter", "filter_field", "coin", "photo"};
        Set<String> created = new HashSet<>();
        // Every table name is read into a set once, so each expected name is checked without
        // another query.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'");
        while (c.moveToNext()) created.add(c.getString(0));
        c.close();
        for (int i = 0; i < tables.length; i++) {
            assertEquals(tables[i], i, db.getTablePosition(tables[i]));
            assertTrue(tables[i], created.contains(tables[i]));
        }
    }

    @Test
    public void referencedRowsAreFoundAndCleared() {
        Database db = Database.getInstance(context());
        ContentValues country = new ContentValues();
        country.put("name", "Ruritania");
        long countryId = db.insertRow("country", country);
        ContentValues coin = new ContentValues();
        coin.put("name", "Crown");
        coin.put("country", countryId);
        long coinId = db.insertRow("coin", coin);
        String[] refTables = {"coin"};
        String[] keys = {"country"};
        // countryId + 1 names no row, so the same lookup must come back false.
        assertTrue(db.anyReferenced(refTables, keys, new Long[] {countryId}));
        assertFalse(db.anyReferenced(refTables, keys, new Long[] {countryId + 1}));

        // After this call the country row is gone and the coin survives with a null country
        // column, as the queries below confirm.
        db.nullifyReferences("country", "_id", refTables, keys, new Long[] {countryId});
        assertFalse(db.anyReferenced(refTables, keys, new Long[] {countryId}));
        Cursor c = db.rawQuery("SELECT _id FROM country");
        while (c.moveToNext()) assertFalse(c.getLong(0) == countryId);
        c.close();
        c = db.rawQuery("SELECT _id, country FROM coin");
        assertTrue(c.moveToFirst());
        assertEquals(coinId, c.getLong(0));
        assertTrue(c.isNull(1));
        c.close();
    }
}
