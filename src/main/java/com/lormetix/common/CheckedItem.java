/*
 * Holds an integer id and a mutable checked flag that starts false.
 */
package com.lormetix.common;

public class CheckedItem {
    boolean checked;
    final int id;

    public CheckedItem(int id) {
        this.id = id;
        checked = false;
    }
}
