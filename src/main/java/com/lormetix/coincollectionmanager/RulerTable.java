/*
 * Defines the ruler table: its schema and indexes, a base query that joins each ruler to its
 * country, and a country filter taken from the shared Preferences instance. queryRulers runs the
 * base query, optionally limited to rulers used by coins. It marks as dirty the rulers whose ids
 * appear in a filter string.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.database.Cursor;

import com.lormetix.common.IdListParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RulerTable extends BaseTable
{
	protected Preferences filter = Preferences.getInstance();

	public RulerTable(Context context) 
	{
		super(context);
	}
	
	public static String prefixedName(String alias)
	{
		return "ruler_" + alias;
	}
	
	public List<RulerItem> queryRulers(Database database, String filterString, long albumId)
	{		
		String query = getBaseQuery();
		// A negative albumId lists every ruler, and 0 keeps rulers used by any coin. A positive id
		// keeps only rulers used in that album; for example, 5 adds "where A2.album=5" to the
		// subquery.
		if(albumId >= 0)
		{
			query += " WHERE A1._id IN (select distinct A2.ruler from coin A2";
			if(albumId > 0)
				query += " where A2.album=" + albumId +")";
			else
				query += ")";
		}
		query += " ORDER BY " + database.findTable("ruler").getOrderClause();

		List<RulerItem> rulers = new ArrayList<RulerItem>();
		Long[] currentIds = IdListParser.toLongArray(IdListParser.parse(filterString));
		database.beginTransaction();
		try
		{
			Cursor rs = database.rawQuery(query);
			if(rs.moveToFirst())
			{
				do
				{
					RulerItem object = new RulerItem(rs);
					// Each row whose rowId is in the parsed filter list gets dirty set, and the
					// loop stops at the first match.
					for(Long id : currentIds)
					{
						if(id == object.rowId)
						{
							object.dirty = true;
							break;
						}
					}
					rulers.add(object);
				}
				while(rs.moveToNext());
			}
			rs.close();
		}
		finally
		{
			database.endTransaction();
		}
		
		return rulers;
	}
	
	@Override
	public void initColumns()
	{
	}
	
	@Override
	public void initFilters()
	{
	}

	@Override
	public void initSortOrder() 
	{
	}
	
	@Override
	public void initDefaults() 
	{
		// The LEFT OUTER JOIN keeps rulers that have no country or an unmatched one; their country
		// name and description columns come back null.
		setBaseQuery(
			"SELECT " + 
			"A1._id, " + 
			"A1.name, " + 
			"A1.description, " + 
			"A1.country, " + 
			"A2.name AS " + CountryTable.buildCountryKey("name") + ", " + 
			"A2.description AS " + CountryTable.buildCountryKey("description") +
			" FROM ruler A1 " + 
			"LEFT OUTER JOIN country A2 " +
			"ON A1.country = A2._id"
		);
		
		String filterString = ""; 
		setWhereClause(filterString); // select all
		setOrderBy("A1.name"); // order by name
	}

	@Override
	public String getKeyColumn() 
	{
		return "_id";
	}

	@Override
	public String getBaseTable() 
	{
		return "ruler";
	}

	@Override
	public String[] getColumns() 
	{
		String query[] = {
			"CREATE TABLE ruler (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"name TEXT, " +
			"description TEXT, " +
			"country INTEGER);",
			"CREATE INDEX idx_ruler ON ruler (name)",
			"CREATE INDEX idx_ruler_country ON ruler (country,name)"
		};
		
		return query;
	}

	@Override
	public void setFilterItem(FilterItem object) 
	{
		// The clause comes from the shared Preferences country, not from the argument; a country
		// id of 0 or less clears it.
		if(filter.getCountry().id > 0)
			setWhereClause("A1.country=" + filter.getCountry().id);
		else
			setWhereClause("");
	}

	@Override
	public ArrayList<HashMap<String, String>> queryRows() 
	{
		return new ArrayList<HashMap<String, String>>();
	}
}
