package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

/**
 * Represents a column of a table.
 */
public class TableColumn extends CrmStreamObject implements Parcelable {

    //***** Private Constants

    private static final String FIELD_NAME_OR_PATH = "fieldNameOrPath";
    private static final String IS_FIXED = "isFixed";
    private static final String CLASSES = "classes";
    private static final String LABEL = "label";
    private static final String HIDDEN = "hidden";
    private static final String SORTABLE = "sortable";
    /**
     * Class name that sets the metric flag instead of the style class.
     */
    private static final String CLASS_METRIC = "metric";

    //***** Public Constants

    /**
     * Creator - required by Parcelable.
     */
    public static final Creator<TableColumn> CREATOR = new Creator<TableColumn>() {
        @Override
        public TableColumn createFromParcel(Parcel in) {
            return new TableColumn(in);
        }

        @Override
        public TableColumn[] newArray(int size) {
            return new TableColumn[size];
        }
    };

    //***** Private Fields

    private String styleClass;
    private String fieldNameOrPath;
    private boolean isFixed;
    private boolean hidden;
    private String label;
    private boolean sortable;
    private boolean metric;

    //***** Constructor

    public TableColumn() {
        // Intentionally Blank ...
    }

    /**
     * Reads in the exact order writeToParcel writes: styleClass, fieldNameOrPath, hidden, label,
     * sortable, isFixed, metric.
     */
    protected TableColumn(Parcel in) {
        styleClass = in.readString();
        fieldNameOrPath = in.readString();
        hidden = in.readByte() != 0;
        label = in.readString();
        sortable = in.readByte() != 0;
        isFixed = in.readByte() != 0;
        metric = in.readByte() != 0;
    }

    //***** Private Methods

    /**
     * Reads the style class list and gets the style class name.
     *
     * @param reader JSonReader not positioned yet.
     * @throws IOException
     */
    private void readClasses(JsonReader reader) throws IOException {
        // "metric" only sets the flag, and any other name becomes the style class, with the last
        // one winning. Example: ["teal", "metric", "red"] gives metric true and styleClass "red".
        // The flag is set here but never cleared, so a column read twice keeps it.
        reader.beginArray();
        while(reader.hasNext()) {
            String style = reader.nextString();
            switch(style) {
                case CLASS_METRIC: {
                    this.metric = true;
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

    //***** Public Methods

    /**
     * Gets the field name or path.
     *
     * @return Field name or path.
     */
    public String getFieldNameOrPath() {
        return fieldNameOrPath;
    }

    /**
     * Gets the label.
     *
     * @return The label.
     */
    public String getLabel() {
        return label;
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
     * Gets whether the column is fixed or not.
     *
     * @return Whether the column is fixed or not.
     */
    public boolean isFixed() {
        return isFixed;
    }

    /**
     * Gets whether the column is to be hidden or not.
     *
     * @return Whether the column is to be hidden or not.
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Gets whether the column is a metric.
     *
     * @return True if the column is a metric, otherwise false.
     */
    public boolean isMetric() {
        return this.metric;
    }

    /**
     * Gets whether the column is sortable.
     *
     * @return Whether the column is sortable.
     */
    public boolean isSortable() {
        return sortable;
    }

    @Override
    public boolean read(JsonReader reader) throws IOException {
        // Boolean keys that are absent stay false. Unknown keys are skipped so the reader stays
        // aligned. fieldNameOrPath and label are read with nextString, so they must be strings or
        // numbers; a JSON null there throws IllegalStateException.
        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            switch(name) {
                case FIELD_NAME_OR_PATH: {
                    // This name is what TableRow.getItem looks up to find this column's item in a
                    // row.
                    fieldNameOrPath = reader.nextString();
                    break;
                }
                case IS_FIXED: {
                    isFixed = readBoolean(reader);
                    break;
                }
                case CLASSES: {
                    readClasses(reader);
                    break;
                }
                case LABEL: {
                    label = reader.nextString();
                    break;
                }
                case HIDDEN: {
                    hidden = readBoolean(reader);
                    break;
                }
                case SORTABLE: {
                    sortable = readBoolean(reader);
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

    /**
     * Sets the field name or path.
     *
     * @param fieldNameOrPath A field name or path.
     */
    public void setFieldNameOrPath(String fieldNameOrPath) {
        this.fieldNameOrPath = fieldNameOrPath;
    }

    /**
     * Sets whether the column is fixed or not.
     *
     * @param isFixed True if the column fixed, otherwise false.
     */
    public void setFixed(boolean isFixed) {
        this.isFixed = isFixed;
    }

    /**
     * Sets whether the column is hidden or not.
     *
     * @param hidden True if hidden, otherwise false.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Sets the column label.
     *
     * @param label The label.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Sets whether the column is a metric or not.
     *
     * @param isMetric True if the column is a metric, otherwise false.
     */
    public void setMetric(boolean isMetric) {
        this.metric = isMetric;
    }

    /**
     * Sets whether the column is sortable or not.
     *
     * @param sortable True if sortable, otherwise false.
     */
    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    /**
     * Sets the style class.
     *
     * @param styleClass A style class.
     */
    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout must match TableColumn(Parcel) field for field.
        dest.writeString(styleClass);
        dest.writeString(fieldNameOrPath);
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeString(label);
        dest.writeByte((byte) (sortable ? 1 : 0));
        dest.writeByte((byte) (isFixed ? 1 : 0));
        dest.writeByte((byte) (metric ? 1 : 0));
    }
}
