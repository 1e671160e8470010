/*
 * Text view that applies a custom font through CustomFontHelper in each constructor, passing the
 * XML attributes when inflated from a layout and null when built in code.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ExTextView extends AppCompatTextView {

	public ExTextView(Context context) {
		super(context);
		CustomFontHelper.applyCustomFont(this, context, null);
	}

	public ExTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomFontHelper.applyCustomFont(this, context, attrs);
	}

	public ExTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		CustomFontHelper.applyCustomFont(this, context, attrs);
	}
}
