/*
 * Describes the safety lookup table: its schema with an index on position, its _id key, a default
 * query ordered by position, and four built-in rows for F, VF, XF and UNC.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class SafetyTable extends BaseTable {

	@Override
	public String[] getColumns() {
		return new String[] {
				"CREATE TABLE safety (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, name_long TEXT, position INTEGER);",
				
				"CREATE INDEX idx_safety_position ON safety (position)"};
	}

	@Override
	public String getKeyColumn() {
		return "_id";
	}
	
	@Override
	public String getBaseTable() {
		return "safety";
	}
	
	public SafetyTable(Context context) {
		super(context);
	}
	
	/**
	 * Prefixes the value with safety_, so F gives safety_F.
	 */
	public static String safetyKey(String coinSafety) {
		return "safety" + "_" + coinSafety;
	}

	@Override
	public void initDefaults() {
		setBaseQuery("SELECT A1._id, A1.position, A1.name, A1.name_long FROM safety A1");
		// Sorting by position makes the built-in rows come back in order from F to UNC.
		setOrderBy("A1.position");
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

	@Override
	public ArrayList<HashMap<String, String>> queryRows() {
		// The rows are built in memory, not read from the database. Each map has the keys name,
		// name_long and position; the long name comes from localized string resources and the
		// position is given as text.
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		String[] cols = { "name", "name_long", "position" };
		String[] row1 = { "F", context.getResources().getString(R.string.safety_f), "1" };
		String[] row2 = { "VF", context.getResources().getString(R.string.safety_vf), "2" };
		String[] row3 = { "XF", context.getResources().getString(R.string.safety_xf), "3" };
		String[] row4 = { "UNC", context.getResources().getString(R.string.safety_unc), "4" };

		result.add(toMap(cols, row1));
		result.add(toMap(cols, row2));
		result.add(toMap(cols, row3));
		result.add(toMap(cols, row4));

		return result;
	}

}
