/*
 * Describes the region table: its creation SQL, a base query joining each region to its country,
 * and a where clause that keeps only the country chosen in Preferences. Column, filter and sort
 * setup are empty.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class RegionTable extends BaseTable {
	protected Preferences settings;
	
	@Override
	public String getKeyColumn() {
		return "_id";
	}

	@Override
	public String getBaseTable() {
		return "region";
	}
	
	//Build a key prefixed with the table name
	public static String regionKey(String name)
	{
		// E.g. regionKey("name") gives "region_name".
		return "region_" + name;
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
	
	//Table and index creation statements
	@Override
	public String[] getColumns() {
		String[] columns = {
				"CREATE TABLE region (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, country INTEGER);",
				"CREATE INDEX idx_region ON region (name);",
				"CREATE INDEX idx_region_country ON region (country,name);"
				};
		return columns;
	}
	
	@Override
	public ArrayList<HashMap<String, String>> queryRows()
	{
		return new ArrayList<HashMap<String, String>>();
	}
	
	@Override
	public void setFilterItem(FilterItem item) {
		// The passed item is ignored; a country ID of 0 or below clears the filter, while e.g.
		// country 12 gives "A1.country=12".
		if (settings.getCountry().id > 0)
			setWhereClause("A1.country=" + settings.getCountry().id);
		else
			setWhereClause("");
	}

	@Override
	public void initDefaults() {
		String countryName = CountryTable.buildCountryKey("name");
		String countryDesc = CountryTable.buildCountryKey("description");
		// Country columns get prefixed aliases so they do not clash with the region's own name;
		// the left join keeps regions without a country, whose country columns are then null.
		setBaseQuery("SELECT A1._id, A1.name, A1.country, A2.name AS " + countryName + ", A2.description AS " + countryDesc +
				" FROM region A1 LEFT OUTER JOIN country A2 ON A1.country = A2._id");
		setWhereClause("");
		setOrderBy("A1.name");
	}
	
	public RegionTable(Context context) {
		super(context);
		settings = Preferences.getInstance();
	}
	
}
