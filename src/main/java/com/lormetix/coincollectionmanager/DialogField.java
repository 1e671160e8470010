/*
 * Holds one form field's name, title and value and ties it to a view in a dialog layout. bindView
 * must run first: it looks up the view, writes the value, and hides the view and its label when
 * the field is disabled. After that getValue reads from the view and setValue writes to it, with
 * numeric EditTexts normalised so empty or unparsable text becomes "0" unless the field is
 * required and empty.
 */
package com.lormetix.coincollectionmanager;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class DialogField {

	private View view;
	private String name;
	private String tag;
	private String title;
    private String value;
	private View.OnClickListener clickListener;
	private boolean enabled;
	private DistinctValues validator;
	private int viewId;
	private int labelViewId;
	private boolean required;

	/**
	 * The shorter constructors default to enabled, no click listener and not required.
	 */
	public DialogField(String name, int viewId, int labelViewId, String title, String value, boolean enabled) {
		this(name, viewId, labelViewId, title, value, enabled, null, false);
	}

	public DialogField(String name, int editviewId, int labelviewId, String title, String value) {
		this(name, editviewId, labelviewId, title, value, true, null, false);
	}

	public DialogField(String name, int editviewId, int labelviewId, String title, String value, boolean enabled, View.OnClickListener clickListener) {
		this(name, editviewId, labelviewId, title, value, enabled, clickListener, false);
	}

	public DialogField(String name, int editviewId, int labelviewId, String title, String value, boolean enabled, View.OnClickListener clickListener, boolean required) {
		this.name = name;
		this.viewId = editviewId;
		this.labelViewId = labelviewId;
		this.title = title;
		this.value = value;
		this.clickListener = clickListener;
		this.enabled = enabled;
		this.required = required;
	}
	
	public void bindView(View dialogView) {
		// An id with no match leaves view null; getValue then returns the stored value, so a field
		// can carry a hidden value.
		view = dialogView.findViewById(viewId);
		if (view != null) {
			if (view instanceof EditText) {
				// For numeric EditTexts a required field with no value stays empty; otherwise a
				// value that parses to zero or fails to parse becomes "0", so "" or "abc" give "0"
				// while "2.5" is kept.
				if ((((EditText)view).getInputType() & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER) {
					if(required && TextUtils.isEmpty(value))
						value = "";
					else {
						float amount = 0;
						try { amount = Float.parseFloat(value); }catch (Exception e) { }
						if (amount == 0)
							value = "0";
					}
				}
				((EditText) view).setText(value);
			}
			else if (view instanceof TextView) {
				((TextView) view).setText(value);
			}
			else if (view instanceof Button) {
				((Button) view).setText(value);
			}
			if (clickListener != null)
				view.setOnClickListener(clickListener);
			view.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
		// A label id of 0 means the field has no label.
		if (labelViewId != 0) {
			final TextView label = (TextView)dialogView.findViewById(labelViewId);
			if(label != null) {
				label.setVisibility(enabled ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void setValue(String value) {
		// Ignored when disabled or not yet bound, leaving the stored value as it was.
		if (enabled && view != null) {
			if (view instanceof EditText) {
				if((((EditText)view).getInputType() & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER) {
					if(required && TextUtils.isEmpty(value)) {
						this.value = "";
					}
					else {
						float amount = 0;
						try {amount = Float.parseFloat(value);}catch (Exception e) { }
						if(amount == 0)
							this.value = "0";
						else
							this.value = value;
					}
				}
				else
					this.value = value;
				((EditText)view).setText(this.value);
			}
			else if (view instanceof Button) {
				this.value = value;
				((Button)view).setText(value);
			}
			else if (view instanceof TextView) {
				this.value = value;
				((TextView)view).setText(value);
			}
		}
	}

	public DistinctValues getValidator() {
		return validator;
	}

	public View getView() {
		return view;
	}

	public String getName() {
		return name;
	}
	
	public String getValue() {
		if (view != null) {
			if (view instanceof EditText) {
				if((((EditText)view).getInputType() & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER) {
					// Reads the live text and applies the same rule as bindView, without changing
					// the stored value.
					String str = ((EditText)view).getText().toString();
					if(required && TextUtils.isEmpty(str))
						return "";
					
					float amount = 0;
					try {amount = Float.parseFloat(str);}catch (Exception e) { }
					if(amount == 0)
						return "0";
				}
				return ((EditText)view).getText().toString();
			}
			else if (view instanceof Button) {
				return ((Button)view).getText().toString();
			}
			else if (view instanceof TextView) {
				return ((TextView)view).getText().toString();
			}
		}
		// Unbound fields return what the constructor received or what setValue last accepted.
		return value;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns true here; anonymous subclasses override it to add checks.
	 */
	public boolean isValid() {
		return true;
	}
	
	public boolean isSubmittable() {
		return true;
	}
	
	public void requestFocus() {
		if(view != null && view.hasFocusable())
			view.requestFocus();
	}
	
	public String getTag() {
		return tag;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public void setValidator(DistinctValues validator) {
		this.validator = validator;
	}
}
