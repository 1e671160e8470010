/*
 * Holds the parts of one table's SQL query, a base query, a where clause and an order clause, and
 * rebuilds the combined sql string each time setBaseQuery, setWhereClause, setOrderBy,
 * setSortOrder or setFilterItem changes a part. The constructor starts every part empty, creates a
 * fresh filter and sort list, then calls the four init hooks in the order columns, filters, sort
 * order, defaults, so a subclass hook can already use the context, filter and sort list.
 * Subclasses supply the key column, table name, columns and the row query.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseTable
{
  // Context
  Context context;

  // Query parts
  private int position;
  private String baseQuery;
  private String whereClause;
  private String orderClause;
  private String sql;

  // Sort order
  private SortList sortOrder;

  // Coin filter
  private FilterItem filterItem;

  // Contructor
  public BaseTable(Context ctx)
  {
    // The position stays -1 until setPosition is called.
    this.position    = -1;
    this.baseQuery   = "";
    this.whereClause = "";
    this.orderClause = "";
    this.sql         = "";
    context          = ctx;
    filterItem       = new FilterItem(ctx, 0L);
    sortOrder        = new SortList();
    initColumns();
    initFilters();
    initSortOrder();
    initDefaults();
  }

  public abstract String getKeyColumn();

  public abstract String getBaseTable();

  public abstract String[] getColumns();

  protected abstract void initColumns();

  protected abstract void initFilters();

  protected abstract void initSortOrder();

  protected abstract void initDefaults();

  /**
   * For base "SELECT * FROM t", where "a=1" and order "name", the sql becomes "SELECT * FROM t
   * WHERE a=1 ORDER BY name"; with an empty base the sql is empty even if the other parts are set.
   */
  private void buildSql()
  {
    // Build the full query; it stays empty without a base query
    String qry = "";

    // Get the base query
    if(baseQuery != null && baseQuery.length() > 0)
    {
      qry = baseQuery;

      // Add the where clause
      if(whereClause != null && whereClause.length() > 0)
        qry += " WHERE " + whereClause;

      // Add the order clause
      if(orderClause != null && orderClause.length() > 0)
        qry += " ORDER BY " + orderClause;
    }

    // Save the sql
    sql = qry;
  }

  public abstract ArrayList<HashMap<String, String>> queryRows();

  /**
   * Keys and values are paired by index, so mapCols must be at least as long as strCols or an
   * index exception is thrown; a repeated key keeps the later value.
   */
  public HashMap<String, String> toMap(String[] strCols, String[] mapCols)
  {
    HashMap<String, String> row = new HashMap<>();
    for(int i = 0; i < strCols.length; i++)
      row.put(strCols[i], mapCols[i]);
    return row;
  }

  public void setBaseQuery(String baseQuery)
  {
    this.baseQuery = baseQuery;
    buildSql();
  }

  /**
   * A null or empty clause leaves the WHERE part out of the rebuilt sql.
   */
  public void setWhereClause(String whereClause)
  {
    this.whereClause = whereClause;
    buildSql();
  }

  public String getOrderClause()
  {
    return orderClause;
  }

  public String getBaseQuery()
  {
    return baseQuery;
  }

  public String getSql()
  {
    return sql;
  }

  public SortList getSortOrder()
  {
    return sortOrder;
  }

  public int getPosition()
  {
    return position;
  }

  public void setPosition(int position)
  {
    this.position = position;
  }

  public FilterItem getFilterItem()
  {
    return filterItem;
  }

  public void setOrderBy(String orderBy)
  {
    // The order clause is the sort list's own CSV form after parsing, not the raw argument.
    sortOrder.parseCsv(orderBy);
    orderClause = sortOrder.toCsv();
    buildSql();
  }

  public void setFilterItem(FilterItem filterItem)
  {
    // A null argument drops the filter and clears the where clause. Otherwise the argument is
    // copied into the held filter, which is created afresh if it was dropped.
    if(filterItem == null)
    {
      this.filterItem = null;
      setWhereClause("");
    }
    else
    {
      if(this.filterItem == null)
        this.filterItem = new FilterItem(context, 0L);
      this.filterItem.copyFrom(filterItem);
      setWhereClause(filterItem.toWhereClause());
    }
  }

  public void setSortOrder(SortList sortOrder)
  {
    // The argument is copied into the held list, so a list already returned by getSortOrder stays
    // current.
    this.sortOrder.copyFrom(sortOrder);
    orderClause = this.sortOrder.toCsv();
    buildSql();
  }

}
