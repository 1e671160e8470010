/*
 * Writes filter criteria as cells into a JExcelApi sheet, either numeric or text, placing the
 * value at column relation and row number with format andOr.
 */
package com.lormetix.coincollectionmanager;

import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

class CriteriaHelper {

  static void addIntCriterion(WritableSheet finder, int relation, int number, Integer value,
      WritableCellFormat andOr) throws WriteException {
    // Unboxing a null value throws NullPointerException.
    finder.addCell(new Number(relation, number, value.intValue(), andOr));
  }

  static void addStringCriterion(WritableSheet finder, int relation, int number, String value,
      WritableCellFormat andOr) throws WriteException {
    finder.addCell(new Label(relation, number, value, andOr));
  }

}
