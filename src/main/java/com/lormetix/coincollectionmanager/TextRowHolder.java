/*
 * Has no behaviour; both fields stay null until an adapter assigns them.
 */
package com.lormetix.coincollectionmanager;

import android.widget.TextView;

/**
 * View holder of a text_row_view row: the id and the name text views.
 */
class TextRowHolder {
    TextView textId;
    TextView textName;
}
