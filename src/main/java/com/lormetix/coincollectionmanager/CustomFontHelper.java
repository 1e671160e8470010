/*
 * Reads a font name from a view's CustomFont styled attributes and, when one is given, loads that
 * typeface through TypefaceLoader and applies it to the TextView. A missing name, or a typeface
 * the loader returns as null, leaves the view's font unchanged.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lormetix.common.TypefaceLoader;

/**
 * This class helps to apply a custom font to a TextView. Uses R.styleable.CustomFont.
 *
 */
class CustomFontHelper
{
    static void applyCustomFont(TextView customFontTextView, Context context, AttributeSet attrs)
    {
        // Index 0 is the first attribute of the CustomFont styleable. The array is recycled after
        // use, as TypedArray requires.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomFont );
        String fontName = array.getString(0);
        setTypefaceByName(customFontTextView, fontName, context);
        array.recycle();
    }

    private static void setTypefaceByName(TextView customFontTextView, String fontName, Context context)
    {
        if( fontName == null ) {
            return;
        }
        Typeface tf = TypefaceLoader.getTypeface(fontName, context);
        if( tf != null ) {
            customFontTextView.setTypeface(tf);
        }
    }
}
