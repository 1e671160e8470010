package com.lormetix.coincollectionmanager;

import e.b0.d_2;
import e.b0.e_2;
import e.b0.i;
import e.b0.l;
import e.b0.n;

class CriteriaHelper {

  static void addIntCriterion(l finder, int relation, int number, Integer value,
      i andOr) throws n {
    // The value is unboxed, so a null value throws NullPointerException before any criterion is
    // added.
    finder.a(new e_2(relation, number, value.intValue(), andOr));
  }

  static void addStringCriterion(l finder, int relation, int number, String value,
      i andOr) throws n {
    finder.a(new d_2(relation, number, value, andOr));
  }

}
