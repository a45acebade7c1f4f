package com.garnelin.cirrusinsight.crm.database;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import androidx.core.content.ContextCompat;

import com.garnelin.cirrusinsight.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a table of data.
 */
public class Table extends CrmStreamObject implements Parcelable {

    //***** Private Constants

    private static final String COLUMNS = "columns";
    private static final String ROWS = "rows";

    //***** Public Constants

    /**
     * Style classes.
     */
    public static class StyleClass {
        /**
         * Style class names found in column and item class lists. getColor maps them to colors.
         */
        public static final String OPENED = "opened";
        public static final String CLICKED = "clicked";
        public static final String REPLIED = "replied";
        public static final String YELLOW = "yellow";
        public static final String RED = "red";
        public static final String ORANGE = "orange";
        public static final String NAVY = "navy";
        public static final String TEAL = "teal";
        public static final String GREEN = "green";
        public static final String GRAY = "gray";
    }

    /**
     * Icons.
     */
    public static class Icon {
        /**
         * Icon names carried by TableItem.getIcon. getIconResId maps them to drawables.
         */
        public static final String THUMBS_UP = "thumbs-up";
        public static final String THUMBS_DOWN = "thumbs-down";
    }

    /**
     * Creator - required by Parcelable.
     */
    public static final Creator<Table> CREATOR = new Creator<Table>() {
        @Override
        public Table createFromParcel(Parcel in) {
            return new Table(in);
        }

        @Override
        public Table[] newArray(int size) {
            return new Table[size];
        }
    };

    //***** Private Fields

    private List<TableColumn> columns;
    private List<TableRow> rows;

    //***** Constructors

    public Table() {
        columns = new ArrayList<>();
        rows = new ArrayList<>();
    }

    //***** Public Methods

    /**
     * Gets an item color from the text style class name.
     *
     * @param context Context.
     * @param styleClass The style class name.
     * @return An ARGB.
     */
    public static int getColor(Context context, String styleClass) {
        // A null or unrecognised class falls back to gray, so every input yields a color.
        int resId;
        if(styleClass != null) {
            switch(styleClass) {
                case StyleClass.YELLOW: {
                    resId = R.color.yellow;
                    break;
                }
                case StyleClass.RED: {
                    resId = R.color.red;
                    break;
                }
                case StyleClass.ORANGE: {
                    resId = R.color.orange;
                    break;
                }
                case StyleClass.NAVY: {
                    resId = R.color.navy;
                    break;
                }
                case StyleClass.TEAL: {
                    resId = R.color.teal;
                    break;
                }
                case StyleClass.GREEN: {
                    resId = R.color.green;
                    break;
                }
                case StyleClass.GRAY: {
                    resId = R.color.gray;
                    break;
                }
                // Tracking states map to the tracking colors, not to the palette colors above.
                case StyleClass.OPENED: {
                    resId = R.color.tracking_opens;
                    break;
                }
                case StyleClass.CLICKED: {
                    resId = R.color.tracking_clicks;
                    break;
                }
                case StyleClass.REPLIED: {
                    resId = R.color.tracking_replies;
                    break;
                }
                default: {
                    resId = R.color.gray;
                    break;
                }
            }
        } else {
            resId = R.color.gray;
        }
        return ContextCompat.getColor(context, resId);
    }

    /**
     * Gets an icon resource by the name of the icon which usually comes with a table item.
     *
     * @param icon The icon name.
     * @return A drawable resource ID.
     */
    public static int getIconResId(String icon) {
        // icon must not be null, because a switch on a null String throws NullPointerException.
        // Unknown names return 0, which is not a valid resource ID, so callers can test for it.
        int resId;
        switch(icon) {
            case Icon.THUMBS_UP: {
                resId = R.drawable.ic_thumbs_up_20dp;
                break;
            }
            case Icon.THUMBS_DOWN: {
                resId = R.drawable.ic_thumbs_down_20dp;
                break;
            }
            default: {
                resId = 0;
                break;
            }
        }
        return resId;
    }

    //***** Private Methods

    /**
     * Reads the columns.
     *
     * @param reader JsonReader.
     * @return A list of TableColumn object.
     * @throws IOException
     */
    private static List<TableColumn> readColumns(JsonReader reader) throws IOException {
        // Each array element is parsed by TableColumn.read. An empty array gives an empty list,
        // not null.
        List<TableColumn> columns = new ArrayList<>();
        reader.beginArray();
        while(reader.hasNext()) {
            TableColumn column = new TableColumn();
            column.read(reader);
            columns.add(column);
        }
        reader.endArray();

        return columns;
    }

    /**
     * Reads the rows.
     *
     * @param reader JsonReader.
     * @return A list of TableRow objects.
     * @throws IOException
     */
    private static List<TableRow> readRows(JsonReader reader) throws IOException {
        List<TableRow> rows = new ArrayList<>();
        reader.beginArray();
        while(reader.hasNext()) {
            TableRow row = new TableRow();
            row.read(reader);
            rows.add(row);
        }
        reader.endArray();

        return rows;
    }

    /**
     * Appends rows from another table.
     *
     * @param appendTable The table to append.
     */
    public void append(Table appendTable) {
        // Adds the other table's row objects themselves, not copies, and leaves the columns
        // unchanged. The count is taken before the loop, so appending a table to itself doubles
        // it: 3 rows become 6.
        if(appendTable == null) {
            return;
        }

        int count = appendTable.getRowCount();
        for(int i = 0; i < count; i++) {
            rows.add(appendTable.getRow(i));
        }
    }

    /**
     * Gets a column object.
     *
     * @param index The zero based index of the column.
     * @return A TableColumn object.
     */
    public TableColumn getColumn(int index) {
        // Throws IndexOutOfBoundsException outside 0 to getColumnCount() - 1.
        return columns.get(index);
    }

    /**
     * Gets the number of columns.
     *
     * @return The number of columns.
     */
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Gets a row.
     *
     * @param index The zero based index of the row.
     * @return A TableRow object.
     */
    public TableRow getRow(int index) {
        return rows.get(index);
    }

    /**
     * Gets the number of rows.
     *
     * @return The number of rows.
     */
    public int getRowCount() {
        return rows.size();
    }

    /**
     * Each list is replaced when its key is present. A missing key keeps the current list, which
     * is empty for a new table. If a key is repeated, the last one wins.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            switch(name) {
                case COLUMNS: {
                    columns = readColumns(reader);
                    break;
                }
                case ROWS: {
                    rows = readRows(reader);
                    break;
                }
                default: {
                    reader.skipValue();
                    break;
                }
            }
        }
        reader.endObject();
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Columns go first, then rows, and Table(Parcel) reads them back in this same order.
        dest.writeTypedList(this.columns);
        dest.writeTypedList(this.rows);
    }

    protected Table(Parcel in) {
        this.columns = in.createTypedArrayList(TableColumn.CREATOR);
        this.rows = in.createTypedArrayList(TableRow.CREATOR);
    }
}
