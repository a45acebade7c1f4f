package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

/**
 * Represents a cell.
 */
public class TableItem implements Parcelable {

    //***** Private Constants

    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String CLASS_METRIC = "metric";

    //***** Public Constants

    /**
     * Creator - required by Parcelable.
     */
    public static final Creator<TableItem> CREATOR = new Creator<TableItem>() {
        @Override
        public TableItem createFromParcel(Parcel in) {
            return new TableItem(in);
        }

        @Override
        public TableItem[] newArray(int size) {
            return new TableItem[size];
        }
    };

    /**
     * Value types.
     */
    public static final String TYPE_DATETIME = "datetime";
    /**
     * An item value of this type holds an icon name rather than display text.
     */
    public static final String TYPE_ICON = "icon";

    //***** Private Fields

    private String styleClass;
    private String value;
    private String subvalue;
    private String icon;
    private String type;

    //***** Constructors

    public TableItem() {
        // Intentionally Blank ...
    }

    //***** Public Methods

    /**
     * Gets the icon name.
     *
     * @return A icon name or null.
     * @see com.garnelin.cirrusinsight.crm.database.Table.Icon
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Gets the style class.
     *
     * @return A style class.
     */
    public String getStyleClass() {
        return styleClass;
    }

    /**
     * Gets item sub value.
     *
     * @return A value string or null.
     */
    public String getSubvalue() {
        return subvalue;
    }

    /**
     * Gets the item value type.
     *
     * @return A value type.
     * @see #TYPE_DATETIME
     */
    public String getType() {
        return this.type;
    }

    /**
     * Gets the item value.
     *
     * @return A value string or null.
     */
    public String getValue() {
        return this.value;
    }

    /**
     * Reads the style class list and gets the style class name.
     *
     * @param reader JSonReader not positioned yet.
     * @throws IOException
     */
    void readClasses(JsonReader reader) throws IOException {
        // Same rule as TableColumn: the last non-metric class wins. "metric" is dropped because
        // items have no metric flag.
        reader.beginArray();
        while(reader.hasNext()) {
            String style = reader.nextString();
            switch(style) {
                case CLASS_METRIC: {
                    // The metric class is not a style class and is ignored here
                    break;
                }
                default: {
                    this.styleClass = style;
                    break;
                }
            }
        }
        reader.endArray();
    }

    /**
     * Reads the value list which may contain one or two values depending on how many are needed
     * for the row.
     *
     * @param reader JSonReader not positioned yet.
     * @throws IOException
     */
    void readValues(JsonReader reader) throws IOException {
        // Entries without a type are dropped. Icon entries set icon. Other entries fill value
        // first and subvalue after, and any further entry overwrites subvalue. type ends as the
        // type of the last typed entry, icons included. Example: [{datetime, "a"}, {icon,
        // "thumbs-up"}] gives value "a", icon "thumbs-up" and type "icon".
        reader.beginArray();
        while(reader.hasNext()) {
            reader.beginObject();
            // Reset for each entry so one entry's fields never carry into the next.
            String type = null;
            String value = null;
            while(reader.hasNext()) {
                String name = reader.nextName();
                switch(name) {
                    case TYPE: {
                        type = reader.nextString();
                        break;
                    }
                    case VALUE: {
                        value = reader.nextString();
                        break;
                    }
                    default: {
                        reader.skipValue();
                        break;
                    }
                }
            }
            reader.endObject();
            if(type != null) {
                switch(type) {
                    case TYPE_ICON: {
                        this.icon = value;
                        break;
                    }
                    default: {
                        if(this.value == null) {
                            this.value = value;
                        } else {
                            this.subvalue = value;
                        }
                        break;
                    }
                }
                this.type = type;
            }
        }
        reader.endArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match TableItem(Parcel).
        dest.writeString(this.icon);
        dest.writeString(this.value);
        dest.writeString(this.styleClass);
        dest.writeString(this.subvalue);
        dest.writeString(this.type);
    }

    protected TableItem(Parcel in) {
        this.icon = in.readString();
        this.value = in.readString();
        this.styleClass = in.readString();
        this.subvalue = in.readString();
        this.type = in.readString();
    }
}
