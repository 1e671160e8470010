/*
 * Multi-select list preference that keeps its chosen set in a field and writes it straight to the
 * shared preferences. Entries and entry values come from the standard entries and entryValues
 * attributes, the default set from onGetDefaultValue, and onSetInitialValue picks the persisted or
 * default set and passes it through setValues.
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

public class FixedMultiSelectListPreference extends DialogPreference {

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private Set<String> values;
    private Set<String> defaultValues;

    public FixedMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs){
        // Indices 0 and 1 of the TypedArray follow this attribute array; an absent attribute gives
        // null, and recycle must come after the reads.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] { android.R.attr.entries, android.R.attr.entryValues }, 0, 0);
        entries = a.getTextArray( 0 );
        entryValues = a.getTextArray( 1 );
        a.recycle();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The values are stored directly in the shared preferences, so persistence is required.
        if( !isPersistent() ) throw new IllegalStateException( "Must always be persistent" );
        return super.onSaveInstanceState();
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public Set<String> getValues() {
        return values;
    }

    @Override
    public boolean persistStringSet(Set<String> values)
    {
        // The check compares set identity, not contents, so any other instance is written again;
        // the write happens whether or not shouldPersist() holds, is applied asynchronously, and
        // true is always returned.
        if( shouldPersist() && values == getPersistedStringSet( (Set<String>) null ) )
        {
            // It is already persisted, we don't need to persist again.
            return true;
        }

        // Otherwise, persist the values ourselves.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putStringSet( getKey(), values );
        editor.apply();
        return true;
    }

    void setValues(Set<String> values) {
        this.values = values;
        persistStringSet(values);
    }

    @Override
    public Set<String> getPersistedStringSet(Set<String> ifNotSet) {
        String key = getKey();
        return getSharedPreferences().getStringSet( key, ifNotSet );
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Converts the default text array into a HashSet, collapsing duplicates; only the first
        // set read is kept for onSetInitialValue.
        CharSequence[] array = a.getTextArray( index );
        Set<String> set = new HashSet<String>();
        for( CharSequence sequence : array ) {
            set.add( (String)sequence );
        }
        // We save the first default values read here.
        if( defaultValues == null ) {
            defaultValues = set;
        }
        return set;
    }

    /**
     * The defaultValue argument is not used; when restoring, the current values field is the
     * fallback for a missing key.
     */
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // Restores the persisted values or falls back to the saved default values.
        setValues(restore ? getPersistedStringSet( values ) : defaultValues);
    }
}
