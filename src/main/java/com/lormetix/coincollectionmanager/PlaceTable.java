/*
 * Describes the place table for BaseTable: an autoincrement id and an indexed name, the key
 * column, and a base query sorted by name with no filter. queryRows returns an empty list and
 * reads no rows.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaceTable extends BaseTable {

   public PlaceTable(Context context) {
      super(context);
   }

   /**
    * Builds a key from the given id string, e.g. "12" gives "place_12".
    */
   public static String placeKey(String idStringParam) {
      return "place_" + idStringParam;
   }

   @Override
   public void initDefaults() {

      setBaseQuery("SELECT A1._id, A1.name" +
            "\tFROM place A1");

      setOrderBy("A1.name");

      setWhereClause("");
   }

   @Override
   public ArrayList<HashMap<String, String>> queryRows() {
      return new ArrayList<>();
   }

   @Override
   public String[] getColumns() {
      return new String[] {
            "CREATE TABLE place (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);",
            "CREATE INDEX idx_place ON place (name)"
      };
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
   public String getKeyColumn() {
      return "_id";
   }

   @Override
   public String getBaseTable() {
      return "place";
   }
}
