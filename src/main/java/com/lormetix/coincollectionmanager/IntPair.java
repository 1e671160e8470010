package com.lormetix.coincollectionmanager;

/**
 * Pair of integers ordered by the first value.
 */
class IntPair implements Comparable<IntPair> {

  @Override
  public int compareTo(IntPair other) {
    // Only first decides the order. Pairs with equal first values compare as 0 whatever their
    // second values.
    return (first - other.first);
  }

  IntPair(int first, int second) {
    this.first = first;
    this.second = second;
  }

  int first;
  int second;
}
