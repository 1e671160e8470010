/*
 * Wraps one SQLite file behind a lazily created singleton that keeps a registry of table
 * descriptors supplying schema, seed rows and key columns. The constructor only registers tables,
 * giving each its list index as its position. The file is opened on first use through
 * SQLiteOpenHelper, which either builds every table or runs the versioned migrations. Row helpers
 * open the connection on demand, while the transaction, batch and delete helpers expect it to be
 * open already. Static cursor readers turn missing columns, nulls and read errors into fixed
 * defaults.
 */
package com.lormetix.coincollectionmanager;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lormetix.common.FileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Database {
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private static Database m_instance;
	/**
	 * Registration order fixes positions, which callers turn into ids. Country is 0, place 1 and
	 * category 2, so a category loader id of position plus 100 is 102.
	 */
	private ArrayList<BaseTable> tables = new ArrayList<BaseTable>();

	private Database(Context context) {
		// The helper compares version 13 with the version stored in the file to decide between
		// onCreate and onUpgrade.
		dbHelper = new DatabaseHelper(context, "ccm.db", null, 13);
		addTable(new CountryTable(context));
		addTable(new PlaceTable(context));
		addTable(new CategoryTable(context));
		addTable(new MetalTable(context));
		addTable(new SafetyTable(context));
		addTable(new StatusTable(context));
		addTable(new MunitTable(context));
		addTable(new MintList(context));
		addTable(new RegionTable(context));
		addTable(new SeriesTable(context));
		addTable(new RulerTable(context));
		addTable(new AlbumTable(context));
		addTable(new CatalogTable(context));
		addTable(new FilterTable(context));
		addTable(new FilterFieldTable(context));
		addTable(new CoinFieldRegistry(context));
		addTable(new PhotoTable(context));
	}

	public void endTransaction() {
		database.endTransaction();
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every table's DDL runs before any seed row is inserted, so seeding does not depend
			// on registration order.
			for (BaseTable table : tables) {
				for (String sql : table.getColumns()) {
					db.execSQL(sql);
				}
			}

			for (BaseTable table : tables) {
				for (HashMap<String, String> row : table.queryRows()) {
					insertMap(db, table.getBaseTable(), row);
				}
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Steps are cumulative and run in order: a file at version 5 runs every block from 6
			// through 13. Within a block, columns are added before the indexes that use them, as
			// with nominali in step 6.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE coin add column diameter INTEGER");
			}

			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE coin add column duplicates INTEGER");
				db.execSQL("UPDATE coin SET form=8 where form=5");
				db.execSQL("UPDATE coin SET form=7 where form=4");
			}

			if (oldVersion < 4) {
				db.execSQL("CREATE TABLE album (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, img TEXT)");
				db.execSQL("CREATE TABLE catalog (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");

				db.execSQL("ALTER TABLE coin add column catalog INTEGER");
				db.execSQL("ALTER TABLE coin add column catalog_num TEXT");
				db.execSQL("ALTER TABLE coin add column catalog_num_ TEXT");

				db.execSQL("CREATE INDEX idx_album ON album (name)");
				db.execSQL("CREATE INDEX idx_catalog ON catalog (name)");
				db.execSQL("CREATE INDEX idx_category ON category (name)");
				db.execSQL("CREATE INDEX idx_metal ON metal (name)");
				db.execSQL("CREATE INDEX idx_metal_short ON metal (short_name)");
				db.execSQL("CREATE INDEX idx_mint ON mint (name)");
				db.execSQL("CREATE INDEX idx_mint_country ON mint (country_id,name)");

				// The old index must be dropped first, because CREATE INDEX fails when the name
				// already exists.
				db.execSQL("DROP INDEX idx_munit_country");
				db.execSQL("CREATE INDEX idx_munit ON munit (name)");
				db.execSQL("CREATE INDEX idx_munit_country ON munit (country,name)");

				db.execSQL("CREATE INDEX idx_place ON place (name)");
				db.execSQL("CREATE INDEX idx_status ON status (name)");
				db.execSQL("CREATE INDEX idx_coin_album on coin (album)");
			}

			if (oldVersion < 5) {
				db.execSQL("ALTER TABLE coin add column link TEXT;");
			}

			if (oldVersion < 6) {
				db.execSQL("ALTER TABLE coin add column nominali REAL;");

				db.execSQL("DROP INDEX IF EXISTS idx_coin_album;");
				db.execSQL("CREATE INDEX idx_coin__name on coin (album,name);");
				db.execSQL("CREATE INDEX idx_coin__nominal on coin (album,nominali);");
				db.execSQL("CREATE INDEX idx_coin__country on coin (album,country,name);");
			}

			if (oldVersion < 7) {
				db.execSQL("ALTER TABLE coin add column s_year TEXT;");
				db.execSQL("ALTER TABLE coin add column s_year_ TEXT;");

				db.execSQL("CREATE TABLE filter_field (_id INTEGER PRIMARY KEY AUTOINCREMENT, filter_id INTEGER,"
						+ "field_name TEXT,value1 TEXT,value2 TEXT,type1 INTEGER,type2 INTEGER);");
				db.execSQL("CREATE INDEX idx_filter_field ON filter_field (filter_id,field_name);");

				db.execSQL("CREATE TABLE filter (_id INTEGER PRIMARY KEY AUTOINCREMENT, album INTEGER,"
						+ "name TEXT,is_new INTEGER);");
				db.execSQL("CREATE INDEX idx_filter_name ON filter (album,name);");

				// These triggers cascade deletes: removing an album removes its filters, and
				// removing a filter removes its filter_field rows.
				db.execSQL("CREATE TRIGGER filter_ad AFTER DELETE ON filter FOR EACH ROW "
						+ "BEGIN DELETE FROM filter_field WHERE filter_id = OLD._id; END;");
				db.execSQL("CREATE TRIGGER album_ad AFTER DELETE ON album FOR EACH ROW "
						+ "BEGIN DELETE FROM filter WHERE album = OLD._id; END;");

			}

			if (oldVersion < 8) {
				db.execSQL("ALTER TABLE coin add column add_date INTEGER;");
			}

			if (oldVersion < 9) {
				db.execSQL("ALTER TABLE coin add column obverse_ TEXT;");
				db.execSQL("ALTER TABLE coin add column reverse_ TEXT;");
			}

			if (oldVersion < 10) {
				db.execSQL("ALTER TABLE coin add column obverse_is_link INTEGER;");
				db.execSQL("ALTER TABLE coin add column reverse_is_link INTEGER;");
			}

			if (oldVersion < 11) {
				db.execSQL("ALTER TABLE coin add column region INTEGER;");
				db.execSQL("ALTER TABLE coin add column series INTEGER;");

				db.execSQL("CREATE TABLE region (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, country INTEGER);");
				db.execSQL("CREATE INDEX idx_region ON region (name);");
				db.execSQL("CREATE INDEX idx_region_country ON region (country,name);");

				db.execSQL("CREATE TABLE series (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, country INTEGER);");
				db.execSQL("CREATE INDEX idx_series ON series (name);");
				db.execSQL("CREATE INDEX idx_series_country ON series (country,name);");
			}

			if (oldVersion < 12) {
				db.execSQL("ALTER TABLE coin add column ruler INTEGER;");

				db.execSQL("CREATE TABLE ruler (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, country INTEGER);");
				db.execSQL("CREATE INDEX idx_ruler ON ruler (name);");
				db.execSQL("CREATE INDEX idx_ruler_country ON ruler (country,name);");
			}

			if (oldVersion < 13) {
				db.execSQL("CREATE TABLE photo (_id INTEGER PRIMARY KEY AUTOINCREMENT, _coin_id INTEGER,"
						+ " _file TEXT, _is_link INTEGER, _comment TEXT);");
				db.execSQL("CREATE INDEX idx_photo_coin_id ON  photo (_coin_id,_id);");
				// Deleting a coin removes its photo rows through this trigger.
				db.execSQL("CREATE TRIGGER coin_ad AFTER DELETE ON coin FOR EACH ROW "
						+ "BEGIN DELETE FROM photo WHERE _coin_id = OLD._id; END;");
			}
		}
	}

	void openDatabase() throws android.database.SQLException {
		// The first call creates or migrates the file, so whichever helper opens first may run
		// onCreate or onUpgrade.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Linear search by base table name; returns null when nothing matches.
	 */
	public BaseTable findTable(String tableName) {
		for (BaseTable table : tables) {
			if (table.getBaseTable().equals(tableName)) {
				return table;
			}
		}
		return null;
	}

	String getKeyColumn(String tableName) {
		BaseTable table;
		if ((table = findTable(tableName)) != null) {
			return table.getKeyColumn();
		}
		return null;
	}

	/**
	 * The name must be registered, because the position is read from findTable's result.
	 */
	public int getTablePosition(String index) {
		BaseTable table = findTable(index);
		return table.getPosition();
	}

	/**
	 * Synchronized so racing first calls build only one instance. The context passed first is the
	 * one kept by the helper and the tables.
	 */
	public static synchronized Database getInstance(Context context) {
		if (m_instance == null) {
			m_instance = new Database(context);
		}
		return m_instance;
	}

	/**
	 * A missing column gives index -1, which makes the read throw. The error is logged and, like a
	 * SQL NULL, ends as an empty string.
	 */
	public static String getStringColumn(Cursor c, String name) {
		String s = "";
		try {
			s = c.getString(c.getColumnIndex(name));
		} catch (Exception e) {
			FileUtils.logDebug("Field: " + e.getMessage() + " " + name);
		}
		if (s != null) {
			return s;
		}
		return "";
	}

	public void updateRow(String table, ContentValues values) {
		if (database == null || !database.isOpen()) {
			openDatabase();
		}
		String key = getKeyColumn(table);
		// The WHERE clause takes the key's value from values itself, so values must carry the key.
		// For example, _id=5 updates rows where _id = 5.
		database.update(table, values, key + " = " + values.get(key).toString(), null);
	}

	public Cursor rawQuery(String sql) {
		if (database == null || !database.isOpen()) {
			openDatabase();
		}
		FileUtils.logDebug(sql);
		return database.rawQuery(sql, null);
	}

	/**
	 * Any read failure, including a missing column, silently yields 0 with nothing logged.
	 */
	public static int getIntColumn(Cursor c, String name) {
		int i = 0;
		try {
			i = c.getInt(c.getColumnIndex(name));
		} catch (Exception e) {
		}
		return i;
	}

	public static Long getLongColumn(Cursor c, String name) {
		long i = 0;
		try {
			i = c.getLong(c.getColumnIndex(name));
		} catch (Exception e) {
		}
		return i;
	}

	public static String getStringAt(Cursor c, int col) {
		String s = "";
		if (col < 0) {
			return "";
		}
		try {
			s = c.getString(col);
		} catch (Exception e) {
			FileUtils.logDebug("Field: " + e.getMessage() + " " + col);
		}
		if (s != null) {
			return s;
		}
		return "";
	}

	/**
	 * Same as getStringAt, but an absent value shows as "-" instead of an empty string.
	 */
	public static String getStringAtOrDash(Cursor c, int col) {
		String s = "-";
		if (col < 0) {
			return "-";
		}
		try {
			s = c.getString(col);
		} catch (Exception e) {
			FileUtils.logDebug("Field: " + e.getMessage() + " " + col);
		}
		if (s != null) {
			return s;
		}
		return "-";
	}

	/**
	 * Must be paired with endTransaction on the same open connection.
	 */
	public void beginTransaction() {
		database.beginTransactionNonExclusive();
	}

	public static long getLongAt(Cursor c, int col) {
		long i = 0;
		if (col < 0) {
			return 0;
		}
		try {
			i = c.getLong(col);
		} catch (Exception e) {
		}
		return i;
	}

	public long insertRow(String table, ContentValues values) {
		if (database == null || !database.isOpen()) {
			openDatabase();
		}
		return database.insert(table, null, values);
	}

	static float getFloatColumn(Cursor c, String name) {
		float d = 0;
		try {
			d = c.getFloat(c.getColumnIndex(name));
		} catch (Exception e) {
			FileUtils.logDebug("Field: " + e.getMessage() + " " + name);
		}
		return d;
	}

	/**
	 * Returns false when the statement throws SQLException. endTransaction runs in finally and
	 * commits only if setTransactionSuccessful was reached, so a failure rolls back.
	 */
	boolean execSqlInTransaction(String sql) {
		database.beginTransactionNonExclusive();
		try {
			database.execSQL(sql);
			database.setTransactionSuccessful();
		} catch (SQLException e) {
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	/**
	 * During onCreate the helper passes its own open db, so seed rows go through that connection.
	 * Each map key becomes a column name.
	 */
	long insertMap(SQLiteDatabase db, String table, HashMap<String, String> map) {
		if (db == null || !db.isOpen()) {
			openDatabase();
		}

		ContentValues values = new ContentValues();
		for (String sKey : map.keySet().toArray(new String[0])) {
			values.put(sKey, map.get(sKey));
		}
		return db.insert(table, null, values);
	}

	public static int getIntAt(Cursor c, int col) {
		int i = 0;
		if (col < 0) {
			return 0;
		}
		try {
			i = c.getInt(col);
		} catch (Exception e) {
		}
		return i;
	}

	static double getDoubleColumn(Cursor c, String name) {
		double d = 0;
		try {
			d = c.getDouble(c.getColumnIndex(name));
		} catch (Exception e) {
			FileUtils.logDebug("Field: " + e.getMessage() + " " + name);
		}
		return d;
	}

	public void deleteRow(String table, long id) {
		database.delete(table, getKeyColumn(table) + " = " + id, null);
	}

	/**
	 * All statements commit together, or none do if any one throws.
	 */
	boolean execSqlBatch(String[] sarray) {
		database.beginTransactionNonExclusive();
		try {
			for (String sql : sarray) {
				database.execSQL(sql);
			}
			database.setTransactionSuccessful();
		} catch (SQLException e) {
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	/**
	 * Returns the zero-based index of the row whose _id equals id, or -1 for a null, empty or
	 * non-matching cursor. For example, ids 4, 9, 12 searched for 9 give 1. The cursor is left on
	 * the match, or past the last row.
	 */
	public int findRowPosition(Cursor c, long id) {
		int i = -1;
		boolean is_found = false;
		if (c == null) {
			return -1;
		}
		if (c.moveToFirst()) {
			int index = c.getColumnIndex("_id");
			do {
				i++;
				if (c.getLong(index) == id) {
					is_found = true;
					break;
				}
			} while (c.moveToNext());
		}
		if (is_found) {
			return i;
		}
		return -1;
	}

	/**
	 * A table's position is its index in the list at the moment it is added.
	 */
	boolean addTable(BaseTable table) {
		int sz = tables.size();
		tables.add(table);
		int sz1 = tables.size();
		if (sz1 == sz + 1) {
			table.setPosition(sz1 - 1);
			return true;
		}
		return false;
	}

	@SuppressLint("DefaultLocale")
	static String getFormattedDouble(Cursor cursor, String index, int fraction_digits) {
		String s;
		double d = getDoubleColumn(cursor, index);
		if (d != 0) {
			if (fraction_digits > 0) {
				s = String.format("%." + fraction_digits + "f", d);
			} else if (d == (long) d) {
				s = String.format("%d", (long) d);
			} else {
				s = String.valueOf(d);
			}
		} else {
			s = "";
		}
		return s;
	}

	public static Date getDateColumn(Cursor c, String index) {
		// Zero is treated as no date and returns null rather than the epoch.
		long ms = c.getLong(c.getColumnIndex(index));
		if (ms == 0) {
			return null;
		}
		Date date;
		try {
			date = new Date(ms);
		} catch (Exception e) {
			FileUtils.logDebug("Field: " + e.getMessage() + " " + index);
			date = new Date();
		}
		return date;
	}

	public static Date getDateAt(Cursor c, int col) {
		long ms = c.getLong(col);
		if (ms == 0) {
			return null;
		}
		Date date;
		try {
			date = new Date(ms);
		} catch (Exception e) {
			date = new Date();
		}
		return date;
	}

	/**
	 * refTables and foreignKeys are parallel arrays. For category, _id, {coin}, {category} and ids
	 * {3,7}, it runs "update coin set category=null where category in (3,7)" and then deletes from
	 * category where _id in (3,7). All statements share one transaction.
	 */
	public void nullifyReferences(String tableName, String keyName, String[] refTables, String[] foreignKeys, Long[] values) {
		String quotedKeys = joinIds(values);
		String updateTemplate = "update %1$s set %2$s=null where %2$s in (" + quotedKeys + ")";
		String deleteQuery = "delete from " + tableName + " where " + keyName + " in (" + quotedKeys + ")";

		String[] queries = new String[refTables.length + 1];
		for (int i = 0; i < refTables.length; i++) {
			queries[i] = String.format(updateTemplate, refTables[i], foreignKeys[i]);
		}
		queries[queries.length - 1] = deleteQuery;

		execSqlBatch(queries);
	}

	public void deleteWhereIn(String tableName, String keyName, Long[] values) {
		String quotedKeys = joinIds(values);
		execSqlInTransaction("delete from " + tableName + " where " + keyName + " in (" + quotedKeys + ")");
	}

	public void deleteAll(String tableName) {
		execSqlInTransaction("delete from " + tableName);
	}

	/**
	 * Stops at the first table that has a matching row, closing each cursor before the next query.
	 */
	public boolean anyReferenced(String[] refTables, String[] foreignKeys, Long[] values) {
		String template = "select 1 from %1$s where %2$s in (" + joinIds(values) + ") limit 1";
		boolean found = false;

		for (int i = 0; i < refTables.length; i++) {
			Cursor c = rawQuery(String.format(template, refTables[i], foreignKeys[i]));
			found = c.moveToFirst();
			c.close();

			if (found) {
				break;
			}
		}

		return found;
	}

	/**
	 * Joins with commas, so {3,7,9} gives "3,7,9".
	 */
	private static String joinIds(Object[] values) {
		StringBuilder sb = new StringBuilder();

		if (values.length > 0) {
			sb.append(values[0].toString());
		}

		for (int i = 1; i < values.length; i++) {
			sb.append(",");
			sb.append(values[i]);
		}

		return sb.toString();
	}
}
