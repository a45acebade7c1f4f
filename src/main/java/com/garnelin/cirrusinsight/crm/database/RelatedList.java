/*
 * Parses a related list from a streamed JSON object and stores it as an ORMLite row, with its
 * RecordGrouping children held in a foreign collection that is not loaded eagerly. read walks the
 * object's keys, and the first key that belongs to only one of two wire formats fixes a local
 * version number: "columns" marks the legacy format, while "page" or "pgsize" marks the paged
 * format. After that, keys of the other format are skipped. readGroupings uses that same version
 * to accept either an array of groupings or an object keyed "open"/"closed". Column descriptions
 * are kept as JSON text in one column and turned into Column objects only when getColumns is
 * called, which caches the parsed array.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;
import android.util.JsonToken;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedList extends CrmStreamObject {

    /**
     * Database column names; the JSON keys read by read are the separate constants below, and they
     * differ where it matters, e.g. the page size column is "pageSize" but the JSON key is
     * "pgsize".
     */
    static final String COLUMN_ID = "_id";
    static final String COLUMN_LABEL = "label";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_PAGE_SIZE = "pageSize";
    static final String COLUMN_PAGE = "page";
    static final String COLUMN_OPEN_RECORDS = "openRecords";
    static final String COLUMN_TOTAL_RECORDS = "totalRecords";
    static final String COLUMN_GROUPINGS = "groupings";
    static final String COLUMN_PARENT_ID = "parentId";
    static final String COLUMN_COLUMNS = "columns";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_CHECKSUM = "checksum";

    /**
     * generatedId makes the database assign this key on insert, so it stays null on an object that
     * has only been read from JSON.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private Long _id;

    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;

    @DatabaseField(columnName = COLUMN_TYPE)
    private String type;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    /*
     * The maximum of records within a single page of results.
     */
    @DatabaseField(columnName = COLUMN_PAGE_SIZE)
    private int pageSize;

    /*
     * The page number of results.
     */
    @DatabaseField(columnName = COLUMN_PAGE)
    private int page;

    /*
     * The total number of open records.
     * A RecordGrouping has the number of records for that grouping.
     */
    @DatabaseField(columnName = COLUMN_OPEN_RECORDS)
    private int openRecords;

    /*
     * The total number of records for all groupings.
     * A RecordGrouping has the number of records for that grouping.
     */
    @DatabaseField(columnName = COLUMN_TOTAL_RECORDS)
    private int totalRecords;

    /*
     * Contains RecordGrouping objects which are groupings of records.
     */
    @ForeignCollectionField(columnName = COLUMN_GROUPINGS, eager = false)
    private Collection<RecordGrouping> groupings;

    @DatabaseField(columnName = COLUMN_PARENT_ID)
    private String parentId;

    // JSON array of column descriptions, stored as text
    @DatabaseField(columnName = COLUMN_COLUMNS)
    @Deprecated
    private String columns;
    /**
     * Not a DatabaseField, so it is never persisted; getColumns fills it from the columns text on
     * first use and reuses it on later calls.
     */
    private JSONArray columnsJson;

    @DatabaseField(columnName = COLUMN_CHECKSUM)
    private String checksum;

    /**
     * JSON keys, matched exactly and case-sensitively against names from the reader.
     */
    private static final String COLUMNS = "columns";
    private static final String GROUPINGS = "groupings";

    public static final String LABEL = "label";
    public static final String TYPE = "type";
    public static final String PAGE_SIZE = "pgsize";
    public static final String PAGE = "page";
    public static final String OPEN_RECORDS = "openRecords";
    public static final String TOTAL_RECORDS = "totalRecords";
    public static final String PARENT_ID = "parentId";
    private static final String CHECKSUM = "checksum";

    public RelatedList() {
    }

    public String getChecksum() {
        return checksum;
    }

    /**
     * Returns an empty list when no columns text is stored. If parsing fails partway, the stack
     * trace is printed and the Column objects built before the failing entry are still returned.
     */
    public List<Column> getColumns() {
        List<Column> list = new ArrayList<Column>();

        if (columns != null) {
            try {
                if (columnsJson == null) {
                    columnsJson = new JSONArray(columns);
                }

                int fieldCount = columnsJson.length();

                for (int i = 0; i < fieldCount; ++i) {
                    JSONObject obj = columnsJson.getJSONObject(i);
                    list.add(new Column(obj));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public Collection<RecordGrouping> getGroupings() {
        return groupings;
    }

    public Long getId() {
        return _id;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public int getOpenRecords() {
        return openRecords;
    }

    public String getParentId() {
        return parentId;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public String getType() {
        return type;
    }

    /**
     * Always returns true; fields whose keys are absent keep their current values. Example with
     * keys in the order "page", "columns", "groupings": "page" sets version 2, so "columns" fails
     * isExpectedVersion(2, 1), falls to skipValue, and "groupings" is then accepted only in object
     * form.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        // 0 = unknown format, 1 = legacy (columns array), 2 = paged format
        int version = 0;
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(LABEL)) {
                label = reader.nextString();
            } else if (name.equals(TYPE)) {
                type = reader.nextString();
            } else if (name.equals(OPEN_RECORDS)) {
                openRecords = reader.nextInt();
            } else if (name.equals(TOTAL_RECORDS)) {
                totalRecords = reader.nextInt();
            } else if (name.equals(PAGE) && isExpectedVersion(version, 2)) {
                page = reader.nextInt();
                version = 2;
            } else if (name.equals(PAGE_SIZE) && isExpectedVersion(version, 2)) {
                pageSize = reader.nextInt();
                version = 2;
            } else if (name.equals(GROUPINGS)) {
                // The format is judged by the keys seen so far. If "groupings" comes before any
                // format-marking key, version is still 0, either shape is accepted, and the
                // version is not updated here.
                groupings = readGroupings(version, reader);
            } else if (name.equals(PARENT_ID)) {
                parentId = reader.nextString();
            } else if (name.equals(COLUMNS) && isExpectedVersion(version, 1)) {
                // The array is re-serialized to text so it fits the single string column; this
                // also locks the format to legacy.
                columns = readArray(reader).toString();
                version = 1;
            } else if (name.equals(CHECKSUM)) {
                checksum = reader.nextString();
            } else {
                // Unknown keys and keys of the rejected format must still be consumed, or the
                // reader would be left mid-value for the next nextName call.
                reader.skipValue();
            }
        }

        reader.endObject();

        return true;
    }

    /**
     * Peeks at the value without consuming it and picks a parser by its shape. An array is
     * accepted only for the legacy format, and an object only for the paged format. Any other
     * token, including null or a shape the version rules out, is skipped, and an empty list is
     * returned. In object form, only the "open" and "closed" keys produce groupings, and the key
     * name is passed on to RecordGrouping.read.
     */
    public List<RecordGrouping> readGroupings(int version, JsonReader reader)
            throws IOException {
        List<RecordGrouping> groupingList = new ArrayList<RecordGrouping>();
        JsonToken token = reader.peek();

        if ((token == JsonToken.BEGIN_ARRAY)
                && isExpectedVersion(version, 1)) {
            reader.beginArray();
            while (reader.hasNext()) {
                RecordGrouping grouping = new RecordGrouping();
                grouping.read(reader);
                groupingList.add(grouping);
            }
            reader.endArray();
        } else if ((token == JsonToken.BEGIN_OBJECT)
                && isExpectedVersion(version, 2)) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("open".equals(name) || "closed".equals(name)) {
                    RecordGrouping grouping = new RecordGrouping();
                    grouping.read(name, reader);
                    groupingList.add(grouping);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } else {
            reader.skipValue();
        }

        return groupingList;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setId(Long _id) {
        this._id = _id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpenRecords(int openRecords) {
        this.openRecords = openRecords;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setTotalRecords(int totalRecords) {
        this.totalRecords = totalRecords;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A version of 0 means the format has not been determined yet, so any format passes. For
     * example, (0, 1) gives true, (2, 1) gives false, and (1, 1) gives true.
     */
    private boolean isExpectedVersion(int version, int expectedVersion) {
        return (version == 0) || (version == expectedVersion);
    }
}
