/*
 * Holds the description of one column for filtering, sorting, searching and editing: its name,
 * display label, length, field type, column index and capability flags. The shorter constructors
 * fill in defaults through the full one, and every constructor starts the label as the name and
 * the position at 0.
 */
package com.lormetix.coincollectionmanager;

public class FilterField {
    String name;
    String label;
    int length;
    FieldType2 fieldType;
    int columnIndex;
    int index;
    int position;

    boolean editable;
    boolean sortable;
    boolean filterable;
    boolean searchable;

    public FilterField(String name, int length, FieldType2 fieldType, int columnIndex, boolean editable, boolean filterable, boolean sortable, boolean searchable) {
        this.name = name;
        this.length = length;
        this.fieldType = fieldType;
        this.columnIndex = columnIndex;

        this.editable = editable;
        this.filterable = filterable;
        this.sortable = sortable;
        this.searchable = searchable;

        this.position = 0;
        this.label = name;
    }

    public FilterField(String name, int length, FieldType2 fieldType, int columnIndex, boolean editable, boolean filterable, boolean sortable) {
        // Same as the full constructor with searchable set to false.
        this(name, length, fieldType, columnIndex, editable, filterable, sortable, false);
    }

    public FilterField(String name, int length, FieldType2 fieldType, int columnIndex) {
        // Only filterable is true here; editable, sortable and searchable are false.
        this(name, length, fieldType, columnIndex, false, true, false, false);
    }

    public boolean isSpecialType() {
        // True for any type other than string, image, integer, float and date; a null fieldType
        // throws NullPointerException.
        return !(fieldType.equals(FieldType2.ftString) || fieldType.equals(FieldType2.ftImage) ||
                fieldType.equals(FieldType2.ftInteger) || fieldType.equals(FieldType2.ftFloat) ||
                fieldType.equals(FieldType2.ftDate));
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public void setEditable(boolean value) {
        this.editable = value;
    }

}
