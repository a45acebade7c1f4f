/*
 * Describes one configurable object type: its label, plural label, flags, record types, layouts
 * and summary layout. It is stored as an ORMLite table row, with layouts and record types held as
 * foreign collections. read fills it from the streamed config response and hands each layout and
 * record type to that type's own read. The summary layout is kept as a JSON array string and
 * becomes Column objects only when getSummaryLayoutColumns is called, so every call parses it
 * again.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;
import android.util.JsonToken;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class ConfigItem extends CrmStreamObject implements CrmObject.CrmCache {
    /**
     * Database column names used by the ORMLite annotations below. The JSON keys read from the
     * server are the separate constants further down.
     */
    public static final String COLUMN_CREATEABLE = "createable";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_LABEL_PLURAL = "labelPlural";
    public static final String COLUMN_LAYOUTS = "layouts";
    public static final String COLUMN_OBJECT = "object";
    public static final String COLUMN_READ_ONLY = "readOnly";
    public static final String COLUMN_RECORD_TYPES = "recordTypes";
    public static final String COLUMN_CHECKSUM = "checksum";
    public static final String COLUMN_SUMMARY_LAYOUT = "summaryLayout";

    /**
     * ORMLite assigns this id on insert, so it stays null on an object built by read until it is
     * stored or setId is called.
     */
    @DatabaseField(columnName = COLUMN_ID,
                   generatedId = true)
    private Long _id;

    @DatabaseField(columnName = COLUMN_CREATEABLE)
    private boolean createable;

    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;

    @DatabaseField(columnName = COLUMN_LABEL_PLURAL)
    private String labelPlural;

    /**
     * When loaded from the database, ORMLite fills this collection from the child table. When the
     * item is built by read, it is a plain ArrayList instead.
     */
    @ForeignCollectionField(columnName = COLUMN_LAYOUTS)
    private Collection<ConfigLayout> layouts;

    @DatabaseField(columnName = COLUMN_OBJECT)
    private String object;

    @DatabaseField(columnName = COLUMN_READ_ONLY)
    private boolean readOnly;

    @ForeignCollectionField(columnName = COLUMN_RECORD_TYPES)
    private Collection<ConfigRecordType> recordTypes;

    @DatabaseField(columnName = COLUMN_CHECKSUM)
    private String checksum;

    /**
     * Holds the summary layout's column array as JSON text, so it fits in a single string column.
     */
    @DatabaseField(columnName = COLUMN_SUMMARY_LAYOUT)
    private String summaryLayout;

    public static final String CREATEABLE = "createable";
    private static final String LAYOUTS = "layouts";
    public static final String OBJECT = "object";
    public static final String READ_ONLY = "readonly";
    private static final String RECORD_TYPES = "recordTypes";
    public static final String LABEL = "label";
    public static final String LABEL_PLURAL = "labelPlural";
    private static final String SUMMARY_LAYOUT = "summaryLayout";

    private static final String COLUMNS = "columns";

    /**
     * A null summaryLayout gives an empty list. Elements that are not JSON objects are skipped, so
     * "[{\"name\":\"Email\"},5]" yields one column. Unparseable text throws before the loop
     * starts, so it is logged and an empty list is returned.
     */
    private List<Column> getColunns() {
        List<Column> columnList = new ArrayList<>();
        if (summaryLayout != null) {
            try {
                JSONArray jsonArray = new JSONArray(summaryLayout);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject != null) {
                        Column column = new Column(jsonObject);
                        columnList.add(column);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return columnList;
    }

    /**
     * The reader must be positioned at an array. Each element is read by a fresh ConfigLayout in
     * input order.
     */
    private Collection<ConfigLayout> readLayouts(JsonReader jsonReader) throws IOException {
        Collection<ConfigLayout> layoutCollection = new ArrayList<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            ConfigLayout layout = new ConfigLayout();
            layout.read(jsonReader);
            layoutCollection.add(layout);
        }
        jsonReader.endArray();
        return layoutCollection;
    }

    /**
     * Same pattern as readLayouts: the reader must be at an array, and each element becomes its
     * own ConfigRecordType.
     */
    private Collection<ConfigRecordType> readRecordTypes(JsonReader jsonReader) throws IOException {
        Collection<ConfigRecordType> recordTypeCollection = new ArrayList<>();

        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            ConfigRecordType recordType = new ConfigRecordType();
            recordType.read(jsonReader);
            recordTypeCollection.add(recordType);
        }
        jsonReader.endArray();
        return recordTypeCollection;
    }

    /**
     * Accepts either {"columns":[...]} or a bare array, and stores both as the array's JSON text.
     * So {"columns":[{"name":"Phone"}]} becomes "[{\"name\":\"Phone\"}]". An object without
     * "columns", or any other token such as a string, is skipped and gives null.
     */
    private String readSummaryLayout(JsonReader jsonReader) throws IOException {
        String retVal = null;
        if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String fieldName = jsonReader.nextName();
                if (fieldName.equals(COLUMNS)) {
                    retVal = readArray(jsonReader).toString();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } else if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
            retVal = readArray(jsonReader).toString();
        } else {
            jsonReader.skipValue();
        }

        return retVal;
    }

    public String getChecksum() {
        return checksum;
    }

    public Long getId() {
        return _id;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelPlural() {
        return labelPlural;
    }

    public Collection<ConfigLayout> getLayouts() {
        return layouts;
    }

    public String getObject() {
        return object;
    }

    public Collection<ConfigRecordType> getRecordTypes() {
        return recordTypes;
    }

    /**
     * Builds a new list on every call, so changes to the returned columns are not kept in this
     * item.
     */
    public List<Column> getSummaryLayoutColumns() {
        return getColunns();
    }

    public boolean isCreateable() {
        return createable;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Keys may arrive in any order, and a repeated key replaces the earlier value or collection.
     * read never touches _id, so parsing does not disturb a stored row's identity.
     */
    @Override
    public boolean read(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            String fieldName = jsonReader.nextName();
            if (fieldName.equals(OBJECT)) {
                object = jsonReader.nextString();
            } else if (fieldName.equals(LABEL)) {
                label = jsonReader.nextString();
            } else if (fieldName.equals(LABEL_PLURAL)) {
                labelPlural = jsonReader.nextString();
            } else if (fieldName.equals(CREATEABLE)) {
                createable = readBoolean(jsonReader);
            } else if (fieldName.equals(READ_ONLY)) {
                readOnly = readBoolean(jsonReader);
            } else if (fieldName.equals("checksum")) {
                checksum = jsonReader.nextString();
            } else if (fieldName.equals(RECORD_TYPES)) {
                recordTypes = readRecordTypes(jsonReader);
            } else if (fieldName.equals(LAYOUTS)) {
                layouts = readLayouts(jsonReader);
            } else if (fieldName.equals(SUMMARY_LAYOUT)) {
                summaryLayout = readSummaryLayout(jsonReader);
            } else {
                jsonReader.skipValue();
            }
        }

        jsonReader.endObject();
        return true;
    }

    /**
     * Unlike Config.setChecksum, this sets only the field; there is no separate JSON copy to
     * update.
     */
    @Override
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setCreateable(boolean createable) {
        this.createable = createable;
    }

    public void setId(Long id) {
        this._id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLabelPlural(String labelPlural) {
        this.labelPlural = labelPlural;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
