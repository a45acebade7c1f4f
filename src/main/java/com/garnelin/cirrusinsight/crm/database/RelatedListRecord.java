/*
 * Holds one record of a related list, keyed by the server's "id", and linked through a foreign
 * column to the RecordGrouping it belongs to. read fills the record from a streamed JSON object,
 * and write emits the same JSON keys, omitting null fields. The record's column values are stored
 * as JSON array text, and getColumnValue looks up one of them by field name or path, parsing and
 * caching that text on the first lookup.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class RelatedListRecord extends CrmStreamObject {

    static final String COLUMN_RECORD_ID = "recordId";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_VALUE = "value";
    static final String COLUMN_COLUMNS = "columns";
    static final String COLUMN_PARENT = "parent";

    /**
     * The server-supplied id is the primary key rather than a generated one, so rows are
     * identified by the remote record id.
     */
    @DatabaseField(columnName = COLUMN_RECORD_ID, id = true)
    private String recordId;

    @DatabaseField(columnName = COLUMN_TYPE)
    private String type;

    @DatabaseField(columnName = COLUMN_VALUE)
    private String value;

    // JSON array of column values, stored as text
    @DatabaseField(columnName = COLUMN_COLUMNS)
    private String columns;
    /**
     * Parsed form of columns, not persisted; built on the first getColumnValue call and reused
     * afterward.
     */
    private JSONArray columnsJson;

    /**
     * ORMLite stores only the parent's id in this column, so a record loaded from the database has
     * a parent whose other fields are unset unless refreshed.
     */
    @DatabaseField(columnName = COLUMN_PARENT, foreign = true)
    private RecordGrouping parent;

    /**
     * The JSON key is "id", while the database column is "recordId".
     */
    private static final String RECORD_ID = "id";
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String COLUMNS = "columns";

    public static final String FIELD_NAME_OR_PATH = "fieldNameOrPath";

    /**
     * Scans the column entries in order and stops at the first one whose fieldNameOrPath matches,
     * ignoring case. Returns null when the name or the stored columns are null, when nothing
     * matches, or when the matched value is missing or is a nested object. An entry without
     * fieldNameOrPath makes getString throw, so the scan ends with a printed stack trace and null.
     * Example: for [{"fieldNameOrPath":"Name","value":"Acme"}], the lookup "name" returns "Acme".
     */
    public String getColumnValue(String columNameOrPath) {
        String value = null;

        if (columNameOrPath != null && columns != null) {
            try {
                if (columnsJson == null) {
                    columnsJson = new JSONArray(columns);
                }

                int fieldCount = columnsJson.length();

                for (int i = 0; i < fieldCount; ++i) {
                    JSONObject obj = columnsJson.getJSONObject(i);

                    if (obj.getString(FIELD_NAME_OR_PATH).equalsIgnoreCase(columNameOrPath)) {
                        // Only a value that is not a JSON object is returned; for an object, value
                        // stays null, and the loop still stops at this match.
                        if (obj.optJSONObject(VALUE) == null) {
                            value = obj.optString(VALUE, null);
                        }

                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    public RecordGrouping getParent() {
        return parent;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(RECORD_ID)) {
                recordId = reader.nextString();
            } else if (name.equals(TYPE)) {
                type = reader.nextString();
            } else if (name.equals(VALUE)) {
                value = reader.nextString();
            } else if (name.equals(COLUMNS)) {
                // The array is flattened to text for the single string column.
                columns = readArray(reader).toString();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        return true;
    }

    public void setParent(RecordGrouping parent) {
        this.parent = parent;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean write(JsonWriter writer) throws IOException {
        writer.beginObject();

        if (recordId != null) {
            writer.name(RECORD_ID).value(recordId);
        }

        if (type != null) {
            writer.name(TYPE).value(type);
        }

        if (value != null) {
            writer.name(VALUE).value(value);
        }

        if (columns != null) {
            writer.name(COLUMNS).value(columns);
        }

        writer.endObject();

        return true;
    }
}
