/*
 * Holds one named group of related-list records, with its label, a flag saying whether more
 * records exist, and column definitions kept as JSON array text. The group is stored with a
 * generated id, a foreign key to its parent list and a foreign collection of its records. There
 * are two streaming entry points: read(name, reader) fills name, label, more, columns and records,
 * while read(reader) fills only label and records. getColumns turns the stored column text into
 * Column objects and caches the parsed array.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordGrouping extends CrmStreamObject {
    public static final String OPEN = "open";
    public static final String CLOSED = "closed";
    public static final String MORE = "more";
    public static final String LABEL = "label";
    public static final String DEFAULT_NAME = "default";

    private static final String COLUMNS = "columns";
    private static final String RECORDS = "records";

    static final String COLUMN_ID = "_id";
    static final String COLUMN_PARENT = "parent";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_LABEL = "label";
    static final String COLUMN_COLUMNS = "columns";
    static final String COLUMN_RECORDS = "records";
    static final String COLUMN_MORE = "more";

    /**
     * Generated by the database on insert, so it stays null until the row is created.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private Long _id;
    @DatabaseField(columnName = COLUMN_PARENT, foreign = true)
    private RelatedList parent;
    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_MORE)
    private boolean more;
    @DatabaseField(columnName = COLUMN_COLUMNS)
    private String columns;
    /**
     * Not persisted: a parsed cache of columns, built the first time getColumns runs.
     */
    private JSONArray columnsJson;
    /**
     * ORMLite fills this foreign collection when loading; the read methods replace it with a plain
     * list of parsed records.
     */
    @ForeignCollectionField(columnName = COLUMN_RECORDS)
    private Collection<RelatedListRecord> records;
    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;

    public String getLabel() {
        return label;
    }

    /**
     * Returns a new list on each call, built from the cached array. A bad element stops the loop,
     * so the list keeps the columns parsed before it, and null columns give an empty list.
     */
    public List<Column> getColumns() {
        List<Column> columnList = new ArrayList<Column>();
        if (columns != null) {
            try {
                if (columnsJson == null) {
                    columnsJson = new JSONArray(columns);
                }
                int length = columnsJson.length();
                for (int i = 0; i < length; i++) {
                    JSONObject column = columnsJson.getJSONObject(i);
                    columnList.add(new Column(column));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return columnList;
    }

    public Long getId() {
        return _id;
    }

    /**
     * An unnamed group, for example one filled by read(reader), reports DEFAULT_NAME.
     */
    public String getName() {
        return (name != null) ? name : DEFAULT_NAME;
    }

    public RelatedList getParent() {
        return parent;
    }

    public Collection<RelatedListRecord> getRecords() {
        return records;
    }

    public boolean isMoreAvailable() {
        return more;
    }

    /**
     * Leaves name, more and columns untouched; only label and records are read and other keys are
     * skipped.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals(LABEL)) {
                this.label = reader.nextString();
            } else if (key.equals(RECORDS)) {
                records = readRecords(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return true;
    }

    /**
     * Each array element is parsed by its own RelatedListRecord.read; an empty array gives an
     * empty list.
     */
    public List<RelatedListRecord> readRecords(JsonReader reader) throws IOException {
        List<RelatedListRecord> list = new ArrayList<RelatedListRecord>();
        reader.beginArray();
        while (reader.hasNext()) {
            RelatedListRecord record = new RelatedListRecord();
            record.read(reader);
            list.add(record);
        }
        reader.endArray();
        return list;
    }

    public void setId(Long id) {
        this._id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setParent(RelatedList parent) {
        this.parent = parent;
    }

    /**
     * The group name comes from the caller rather than from the object, and is set before reading
     * the body.
     */
    public boolean read(String name, JsonReader reader) throws IOException {
        this.name = name;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals(LABEL)) {
                this.label = reader.nextString();
            } else if (key.equals(MORE)) {
                this.more = readBoolean(reader);
            } else if (key.equals(COLUMNS)) {
                // Only the text form is kept; getColumns parses it again when needed.
                columns = readArray(reader).toString();
            } else if (key.equals(RECORDS)) {
                records = readRecords(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return true;
    }

}
