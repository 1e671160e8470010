package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.HashSet;
import java.util.Set;

/**
 * Multi-choice dialog preference like FixedMultiSelectListPreference, with a row count for its own
 * layout.
 */
public class ItemChoosePreference extends DialogPreference {

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private int rowCount;
    private Set<String> values;
    private Set<String> defaultValues;

    public ItemChoosePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs){
        // Indices follow the array order: 0 entries, 1 entryValues, 2 rowCount.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] { android.R.attr.entries,
                        android.R.attr.entryValues,
                        R.attr.rowCount});

        entries = a.getTextArray( 0 );
        entryValues = a.getTextArray( 1 );
        // rowCount defaults to 3 when the attribute is absent.
        rowCount = a.getInt(2, 3);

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

    public CharSequence[] getEntryValues() { return entryValues; }

    public int getRowCount() { return rowCount; }

    public Set<String> getValues() {
        return values;
    }

    @Override
    public boolean persistStringSet(Set<String> values)
    {
        // The check compares set references, not contents, so an equal but separate set is written
        // again.
        if( shouldPersist() && values == getPersistedStringSet( (Set<String>) null ) )
        {
            // It is already persisted, we don't need to persist again.
            return true;
        }

        // Otherwise, persist the values ourselves.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putStringSet( getKey(), values );
        editor.apply();
        // Always returns true; apply() writes asynchronously.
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
        // Each item is cast to String, so the array must hold plain strings, not styled text.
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

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // Restores the persisted values or falls back to the saved default values.
        setValues(restore ? getPersistedStringSet( values ) : defaultValues);
    }

    /**
     * The layout resource ID of the custom layout.
     * @return The layout resource ID to be inflated in the dialog.
     */
    @Override
    public int getDialogLayoutResource() {
        return R.layout.item_choose_preference;
    }
}
