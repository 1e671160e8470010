/*
 * A dialog preference that keeps a set of chosen strings, with its entry labels and values read
 * from the android:entries and android:entryValues XML attributes. The set is read from and
 * written straight to SharedPreferences under the preference key. onGetDefaultValue turns the XML
 * default into a set, and onSetInitialValue then stores either that set or the already stored one
 * through setSelectedValues, which keeps the field and the stored copy in step. The dialog's
 * content comes from a fixed layout resource.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.HashSet;
import java.util.Set;

public class OrderedMultiSelectListPreference extends DialogPreference {
	private CharSequence[] entries;
	private CharSequence[] entryValues;
	private Set<String> selectedValues;
	private Set<String> defaultValues;

	public OrderedMultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// The attribute array's order fixes the indexes read below: 0 is entries and 1 is
		// entryValues.
		TypedArray values = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries, android.R.attr.entryValues },
				0, 0);

		this.entries = values.getTextArray(0);
		this.entryValues = values.getTextArray(1);

		values.recycle();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Saving instance state is refused outright unless the preference persists its value.
		if (!this.isPersistent()) {
			throw new IllegalStateException("Must always be persistent");
		}
		else {
			return super.onSaveInstanceState();
		}
	}

	public CharSequence[] getEntries() {
		return this.entries;
	}

	public CharSequence[] getEntryValues() {
		return this.entryValues;
	}

	public Set<String> getSelectedValues() {
		return this.selectedValues;
	}

	@Override
	public boolean persistStringSet(Set<String> values) {
		if (this.shouldPersist()) {
			// The comparison is by reference, so only the very Set object already stored skips the
			// write; a new set with equal contents is still written.
			if (values == this.getPersistedStringSet((Set) null)) {
				return true;
			}
		}

		SharedPreferences.Editor editor = this.getSharedPreferences().edit();
		editor.putStringSet(this.getKey(), values);
		// apply() writes asynchronously, so true is returned before the write completes.
		editor.apply();
		return true;
	}

	void setSelectedValues(Set<String> values) {
		this.selectedValues = values;
		this.persistStringSet(values);
	}

	@Override
	public Set<String> getPersistedStringSet(Set<String> defaultValues) {
		String key = this.getKey();
		return this.getSharedPreferences().getStringSet(key, defaultValues);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray values, int index) {
		// Each default item is cast to String as it is added, and duplicates collapse in the set.
		CharSequence[] valuesAux = values.getTextArray(index);
		Set<String> valuesSet = new HashSet();
		CharSequence[] valueArray = valuesAux;
		int valueCount = valuesAux.length;

		for (int i = 0; i < valueCount; ++i) {
			CharSequence value = valueArray[i];
			valuesSet.add((String) value);
		}

		// Only the first parsed default is kept in the field; later calls still return their own
		// new set.
		if (this.defaultValues == null) {
			this.defaultValues = valuesSet;
		}

		return valuesSet;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, the stored set is used, falling back to the current field; otherwise the
		// XML default is applied and written back through setSelectedValues.
		this.setSelectedValues(restorePersistedValue ? this.getPersistedStringSet(this.selectedValues) : this.defaultValues);
	}

	@Override
	public int getDialogLayoutResource() {
		return com.lormetix.coincollectionmanager.R.layout.ordered_multi_list_preference;
	}
}
