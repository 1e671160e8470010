/*
 * List preference that also resolves an entryImages string array into drawable resource ids, one
 * per array item, for getImageIds.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class ImageListPreference extends ListPreference {

    private int[] imageIds = null;

    public ImageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs){
        int[] attrsArray = {
                android.R.attr.entries,
                android.R.attr.entryValues,
                R.attr.entryImages
        };

        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray, 0, 0);

        // With all three attributes set, the index count is 3, so index 2 selects entryImages in
        // attrsArray.
        int imagesResID = ta.getResourceId(ta.getIndexCount()-1, -1);
        String[] drawablesResID = context.getResources().getStringArray(imagesResID);
        imageIds = new int[drawablesResID.length];
        for (int i = 0; i < drawablesResID.length; ++i) {
            // Each string is taken as a drawable name in this package; getIdentifier returns 0
            // when no such drawable exists.
            imageIds[i] = context.getResources().getIdentifier(drawablesResID[i], "drawable", context.getPackageName());
        }
        ta.recycle();
    }

    int[] getImageIds() {
        return imageIds;
    }
}
