/*
 * Holds one table row as a map from a column's fieldNameOrPath to the TableItem cell for that
 * column. The row is filled from a JsonReader by read() and copied through an Android Parcel.
 * read() finds the "columns" array, and readColumns() builds one TableItem per entry, handing the
 * entry's "classes" and "values" arrays to the item's own readers. getItem() then looks cells up
 * by that same field name or path. writeToParcel and the Parcel constructor share a
 * count-then-entries layout.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a row of a table.
 */
public class TableRow extends CrmStreamObject implements Parcelable {

    //***** Private Constants

    private static final String COLUMNS = "columns";
    private static final String COLUMN_FIELD_NAME_OR_PATH = "fieldNameOrPath";
    private static final String COLUMN_CLASSES = "classes";
    private static final String COLUMN_VALUES = "values";

    //***** Public Constants

    /**
     * Creator - required by Parcelable.
     */
    public static final Creator<TableRow> CREATOR = new Creator<TableRow>() {
        @Override
        public TableRow createFromParcel(Parcel in) {
            return new TableRow(in);
        }

        @Override
        public TableRow[] newArray(int size) {
            return new TableRow[size];
        }
    };

    //***** Private Fields

    private Map<String, TableItem> data;

    //***** Constructor

    public TableRow() {
        // An empty map lets getItem return null, rather than fail, before anything is read.
        this.data = new HashMap<>();
    }

    //***** Private Methods

    /**
     * Reads the column values.
     *
     * @param reader JsonReader.
     * @throws IOException
     */
    private void readColumns(JsonReader reader) throws IOException {
        reader.beginArray();
        while(reader.hasNext()) {
            // Stays null if the entry has no fieldNameOrPath. HashMap accepts a null key, so such
            // a cell is still stored.
            String fieldNameOrPath = null;
            TableItem item = new TableItem();
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                switch(name) {
                    case COLUMN_FIELD_NAME_OR_PATH: {
                        fieldNameOrPath = reader.nextString();
                        break;
                    }
                    case COLUMN_CLASSES: {
                        item.readClasses(reader);
                        break;
                    }
                    case COLUMN_VALUES: {
                        item.readValues(reader);
                        break;
                    }
                    default: {
                        reader.skipValue();
                        break;
                    }
                }
            }
            reader.endObject();
            // Entries that share a field name overwrite each other, and the last one read is kept.
            data.put(fieldNameOrPath, item);
        }
        reader.endArray();
    }

    //***** Public Methods

    /**
     * Gets an item by the column field name or path.
     *
     * @param columnFieldNameOrPath The name or path of the column.
     * @return A TableItem or null.
     */
    public TableItem getItem(String columnFieldNameOrPath) {
        return data.get(columnFieldNameOrPath);
    }

    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            switch(name) {
                case COLUMNS: {
                    // Entries are added to the existing map without clearing it, so a second
                    // "columns" array adds to or replaces earlier cells.
                    readColumns(reader);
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
    public void writeToParcel(Parcel parcel, int flags) {
        // The count comes first so the Parcel constructor knows how many key and cell pairs
        // follow.
        parcel.writeInt(data.size());
        for(Map.Entry<String, TableItem> entry : data.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeParcelable(entry.getValue(), flags);
        }
    }

    protected TableRow(Parcel in) {
        int size = in.readInt();
        // HashMap order is not fixed, so entries may be written in any order; only the key-to-cell
        // pairs matter.
        this.data = new HashMap<String, TableItem>(size);
        for(int i = 0; i < size; i ++) {
            String key = in.readString();
            // TableItem's class loader lets readParcelable locate TableItem.CREATOR.
            TableItem value = in.readParcelable(TableItem.class.getClassLoader());
            this.data.put(key, value);
        }
    }
}
