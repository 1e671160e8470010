/*
 * Caches one list row's views so an adapter finds them once per inflated row; fields a row lacks
 * stay null.
 */
package com.lormetix.coincollectionmanager;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder {
   TextView textId;
   TextView textName;
   TextView textDetail;
   TextView textValue;
   CheckBox checkSelected;
   ImageView imageFront;
   ImageView imageBack;
}
