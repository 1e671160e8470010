/*
 * Holds one saved coin filter of an album and turns its field conditions into an SQL WHERE
 * fragment. refreshFiltered, copyActive and toWhereClause share one activity test: a field is
 * active when its first display type is above zero with a non-empty value1, or when that type is 9
 * or 10. toWhereClause fetches the coin table on first use and passes each active field to
 * buildClause, which quotes values or formats them through toNumericList. The copy methods
 * deep-copy fields through FilterFieldItem.copy.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FilterItem
        implements Comparable<FilterItem>, Parcelable
{
    // Database values.
    long id;
    long albumId;
    String name;
    boolean isNew;
    /**
     * Edits made directly to the list returned by getFields do not update this flag;
     * refreshFiltered recomputes it.
     */
    boolean filtered;
    // Related fields.
    private List<FilterFieldItem> fields = new ArrayList<>();
    private CoinFieldRegistry table;
    private Context context;
    // Resources.
    private String[] expressions;
    private String unfilteredName;

    public static final Creator<FilterItem> CREATOR = new Creator<FilterItem>() {
        @Override
        public FilterItem createFromParcel(Parcel in) {
            return new FilterItem(in);
        }

        @Override
        public FilterItem[] newArray(int size) {
            return new FilterItem[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes; context and table are not in the parcel and stay
     * null.
     */
    protected FilterItem(Parcel in) {
        id = in.readLong();
        albumId = in.readLong();
        name = in.readString();
        isNew = in.readByte() != 0;
        filtered = in.readByte() != 0;
        unfilteredName = in.readString();
        expressions = in.createStringArray();
        fields = in.createTypedArrayList(FilterFieldItem.CREATOR);
    }

    /**
     * A new, unsaved filter: id 0, isNew true, the localized unnamed label as its name and no
     * fields.
     */
    public FilterItem(Context context, long albumId)
    {
        this.context = context;
        expressions = context.getResources().getStringArray(
                R.array.filter_expression);
        unfilteredName = context.getResources().getString(R.string.filter_unfiltered);

        id = 0;
        this.albumId = albumId;
        name = context.getResources().getString(R.string.filter_unnamed);
        isNew = true;
        filtered = false;
    }

    /**
     * is_new counts as true only when it is 1; filtered starts false because no fields are read
     * here.
     */
    public FilterItem(Context context, Cursor cursor)
    {
        this.context = context;
        expressions = context.getResources().getStringArray(
                R.array.filter_expression);
        unfilteredName = context.getResources().getString(R.string.filter_unfiltered);

        id = Database.getLongColumn(cursor, "_id");
        albumId = Database.getLongColumn(cursor, "album");
        name = Database.getStringColumn(cursor, "name");
        isNew = Database.getIntColumn(cursor, "is_new") == 1;
        filtered = false;
    }

    public FilterItem(Context context, long id, long albumId, String name,
                      boolean isNew)
    {
        this(context, albumId);

        this.id = id;
        this.name = name;
        this.isNew = isNew;
    }

    /**
     * Copies the identity values and resources without touching the context, which may be null.
     */
    private FilterItem(FilterItem from)
    {
        context = from.context;
        expressions = from.expressions;
        unfilteredName = from.unfilteredName;
        id = from.id;
        albumId = from.albumId;
        name = from.name;
        isNew = from.isNew;
    }

    /**
     * Returns the first field whose label equals fieldName exactly, or null; a null fieldName
     * matches nothing.
     */
    public FilterFieldItem findField(String fieldName)
    {
        for (FilterFieldItem item : fields)
        {
            if (item.label.equals(fieldName))
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Types 1 to 8 put the expression before the value, types 1 and 2 also end with %, types 9 and
     * 10 use the expression alone, and other types give an empty string; type 1 with value ab
     * gives expressions[1] + " ab%".
     */
    public String buildCondition(String value, int displayType)
    {
        String condition = "";

        if (displayType > 0 && displayType < 9)
        {
            boolean textField = displayType < 3;
            condition = expressions[displayType] + " " + value;

            if (textField)
            {
                condition += "%";
            }
        }

        if (displayType >= 9 && displayType < 11)
        {
            condition = expressions[displayType];
        }

        return condition;
    }

    /**
     * Replaces the target's fields with deep copies but leaves its identity values;
     * refreshFiltered runs on this filter and its result becomes the target's flag.
     */
    public void copyTo(FilterItem to)
    {
        to.clearFields();
        for (FilterFieldItem item : fields)
        {
            to.fields.add(item.copy());
        }

        to.filtered = refreshFiltered();
    }

    /**
     * Copies identity, the flag and deep copies of the fields; this object's context, resources
     * and cached table stay as they were.
     */
    public void copyFrom(FilterItem from)
    {
        id = from.id;
        albumId = from.albumId;
        name = from.name;
        isNew =  from.isNew;
        filtered = from.filtered;

        // Fields.
        fields.clear();

        for (FilterFieldItem item : from.fields)
        {
            fields.add(item.copy());
        }
    }

    /**
     * Stops at the first active field; an empty list leaves false. The same test is repeated in
     * copyActive and toWhereClause, so the three must change together.
     */
    public boolean refreshFiltered()
    {
        filtered = false;
        for (FilterFieldItem item : fields)
        {
            int displayType = item.getDisplayType1();
            if ((displayType > 0 && item.value1.length() > 0) || displayType == 9 ||
                    displayType == 10)
            {
                filtered = true;
                break;
            }
        }

        return filtered;
    }

    public void clearFields()
    {
        fields.clear();
        filtered = false;
    }

    public FilterItem copy()
    {
        FilterItem copy = new FilterItem(this);
        copy.filtered = filtered;
        for (FilterFieldItem item : fields)
        {
            copy.fields.add(item.copy());
        }

        return copy;
    }

    /**
     * Keeps only active fields; the flag is this filter's current value, not recomputed from the
     * kept fields.
     */
    public FilterItem copyActive()
    {
        FilterItem copy = new FilterItem(this);
        copy.filtered = filtered;
        for (FilterFieldItem item : fields)
        {
            int displayType = item.getDisplayType1();
            if ((displayType > 0 && item.value1.length() > 0) || displayType == 9 ||
                    displayType == 10)
            {
                copy.fields.add(item.copy());
            }
        }

        return copy;
    }

    /**
     * Returns the live list, so additions through it skip the flag update that addField performs.
     */
    public List<FilterFieldItem> getFields()
    {
        return fields;
    }

    /**
     * Clauses are parenthesized and joined with AND. An other-type field compares value2 with the
     * first display type and no string or date handling; any other field compares value1 and, when
     * type2 is above zero and value2 is non-empty, adds a second clause with the second display
     * type.
     */
    public String toWhereClause()
    {
        if (table == null)
        {
            // The table is looked up only here, so buildClause relies on this having run first.
            table = (CoinFieldRegistry) Database.getInstance(context).findTable("coin");
        }

        StringBuilder query = new StringBuilder();

        for (FilterFieldItem item : fields)
        {
            int displayType = item.getDisplayType1();

            if ((displayType > 0 && item.value1.length() > 0) || displayType == 9 ||
                    displayType == 10)
            {
                String newClause;
                if (item.isOtherType())
                {
                    newClause = "(" + buildClause(item.value2, item.label, displayType, false, false) + ")";
                }
                else
                {
                    boolean stringField = item.getFieldType().equals(FieldType2.ftString);
                    boolean dateField = item.getFieldType().equals(FieldType2.ftDate);

                    newClause = "(" +
                            buildClause(item.value1, item.label, displayType, stringField, dateField) +
                            ")";

                    int type2 = item.getType2();
                    if (type2 > 0 && item.value2.length() > 0)
                    {
                        int displayType2 = item.getDisplayType2();

                        newClause += " AND (" + buildClause(item.value2, item.label, displayType2,
                                stringField, dateField) + ")";
                    }

                }

                query.append(newClause);
                query.append(" AND ");
            }
        }

        // Removes the final " AND " (5 characters): "(a) AND (b) AND " becomes "(a) AND (b)"; with
        // no active fields the empty string is returned.
        if (query.length() > 5)
        {
            query = new StringBuilder(
                    query.substring(0, query.length() - 5));
        }

        return query.toString();
    }

    public void sortFields()
    {
        Collections.sort(fields);
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(albumId);
        dest.writeString(name);
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeByte((byte) (filtered ? 1 : 0));
        dest.writeString(unfilteredName);
        dest.writeStringArray(expressions);
        dest.writeTypedList(fields);
    }

    /**
     * Recomputes only while the flag is false, since adding a field can never make an active
     * filter inactive.
     */
    public void addField(FilterFieldItem fieldItem)
    {
        fields.add(fieldItem);

        if (!filtered)
        {
            refreshFiltered();
        }
    }

    public FilterFieldItem getField(int index)
    {
        return fields.get(index);
    }

    @Override
    public int compareTo(FilterItem filter)
    {
        // The unfiltered entry always sorts first.
        if (name.equalsIgnoreCase(unfilteredName))
        {
            return -1;
        }
        if (filter.name.equalsIgnoreCase(unfilteredName))
        {
            return 1;
        }

        return name.compareToIgnoreCase(filter.name);
    }

    // Writes each comma separated part as a number literal, or as a quoted string otherwise.
    private static String toNumericList(String value)
    {
        // Limit -1 keeps trailing empty parts, so "3,4," gives three parts and the empty one
        // becomes ''.
        String[] parts = value.split(",", -1);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                result.append(",");
            }
            String part = parts[i].trim();
            // Matches forms such as 12, +2, 1.5, .5 and 1e3; other parts are quoted with inner
            // quotes doubled, so "1, x" becomes 1,'x'.
            if (part.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))
            {
                result.append(part);
            }
            else
            {
                result.append("'").append(part.replace("'", "''")).append("'");
            }
        }
        return result.toString();
    }

    // Builds the SQL condition for one field; displayType is the index into the filter expressions.
    private String buildClause(String value, String fieldName, int displayType, boolean stringField,
                               boolean dateField)
    {
        String dbFieldName = "A1." + table.findFieldByName(fieldName).name;
        // String and date fields and types 9 and 10 use quoted literals; other values stay bare.
        String apos = (stringField || dateField || displayType == 9 ||
                displayType == 10) ? "'" : "";
        String upr1 = (stringField) ? "UPPER(" : "";
        String upr2 = (stringField) ? ")" : "";
        String emptyValue = (stringField || dateField || displayType == 9 ||
                displayType == 10) ? "" : "0";
        Locale loc = Locale.getDefault();
        String valueUpper = value;
        boolean indic = false;

        if (stringField)
        {
            // String fields compare the column name with an underscore appended, inside UPPER,
            // against a value upper-cased in the default locale: column title gives
            // UPPER(A1.title_).
            dbFieldName = upr1 + dbFieldName + "_" + upr2;
            valueUpper = valueUpper.toUpperCase(loc);
        }
        if (!(stringField || dateField))
        {
            indic = value.contains(","); // Hodnota číselného typu obsahuje indikátor.
        }

        // Escape quotes so the value cannot break out of the SQL string literal;
        // numeric values are written as number literals.
        if (!apos.isEmpty())
        {
            valueUpper = valueUpper.replace("'", "''");
        }
        else
        {
            // Bare values pass through toNumericList, so "1, 2" becomes 1,2 and a non-number
            // becomes a quoted string.
            valueUpper = toNumericList(valueUpper);
        }

        // Appended to the ordering cases 3, 4, 7 and 8 so empty strings and NULLs never satisfy
        // them.
        String skipEmpty = " AND " + dbFieldName + "<>" + "'" + "'" + " AND " + dbFieldName + " IS NOT NULL";

        String newClause;

        // Example: a numeric field with value "1, 2" and type 5 gives A1.col IN (1,2); value 7
        // gives A1.col=7.
        switch (displayType)
        {
            case 1:
                newClause = dbFieldName + " LIKE " + apos + valueUpper + "%" + apos;
                break;
            case 2:
                newClause = dbFieldName + " NOT LIKE " + apos + valueUpper + "%" + apos;
                break;
            case 8:
                newClause = dbFieldName + ">" + apos + valueUpper + apos + skipEmpty;
                break;
            case 7:
                newClause = dbFieldName + ">=" + apos + valueUpper + apos + skipEmpty;
                break;
            case 5:
                if (indic)
                {
                    newClause = dbFieldName + " IN (" + apos + valueUpper + apos + ")";
                }
                else
                {
                    newClause = dbFieldName + "=" + apos + valueUpper + apos;
                }
                break;
            case 6:
                if (indic)
                {
                    newClause = dbFieldName + " NOT IN (" + apos + valueUpper + apos + ")";
                }
                else
                {
                    newClause = dbFieldName + "!=" + apos + valueUpper + apos;
                }
                break;
            case 4:
                newClause = dbFieldName + "<=" + apos + valueUpper + apos + skipEmpty;
                break;
            case 3:
                newClause = dbFieldName + "<" + apos + valueUpper + apos + skipEmpty;
                break;
            case 9:
                // Types 9 and 10 always make apos a quote and emptyValue empty, giving A1.col=''
                // OR A1.col IS NULL; the parentheses added in toWhereClause keep this OR inside
                // its clause.
                newClause = dbFieldName + "=" + apos + emptyValue + apos + " OR " + dbFieldName + " IS NULL";
                break;
            case 10:
                newClause = dbFieldName + "<>" + apos + emptyValue + apos + " AND " + dbFieldName + " IS NOT NULL";
                break;
            default:
                newClause = valueUpper;
                break;
        }

        return newClause;
    }
}
