/*
 * Stores one named picklist of a layout for a single record type, with its items flattened into
 * one JSON array string in the items column instead of child rows. ConfigLayout creates it with
 * the record type id and then calls read while the reader is positioned on the picklist's name.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

import org.json.JSONArray;

@DatabaseTable
public class ConfigPicklist extends CrmObject implements CrmObject.FromJson {
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PARENT = "parent";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ITEMS = "items";
    public static final String COLUMN_RECORD_TYPE_ID = "recordTypeId";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private Long _id;

    @DatabaseField(columnName = COLUMN_PARENT, foreign = true)
    private ConfigLayout parent;

    @DatabaseField(columnName = COLUMN_RECORD_TYPE_ID)
    private String recordTypeId;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    /**
     * JSON array text of the items built from ConfigPicklistItem.toJson; for example, two items
     * give text like [{...},{...}]. getItems returns it unparsed.
     */
    @DatabaseField(columnName = COLUMN_ITEMS)
    private String items;

    public ConfigPicklist() {
    }

    /**
     * Constructor used by ConfigLayout; the record type id comes from the enclosing JSON key, not
     * from the picklist body.
     */
    public ConfigPicklist(String recordTypeId) {
        this.recordTypeId = recordTypeId;
    }

    public Long getId() {
        return _id;
    }
    public String getItems() {
        return items;
    }
    public String getName() {
        return name;
    }
    public ConfigLayout getParent() {
        return parent;
    }

    public String getRecordTypeId() {
        return recordTypeId;
    }

    /**
     * Precondition: the next token is a property name, and this method consumes that name and its
     * array value. An empty array stores "[]". Always returns true.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {

        // The property name is the picklist name; its items are stored as a JSON array string.
        name = reader.nextName();
        JSONArray itemsArray = new JSONArray();

        reader.beginArray();
        while (reader.hasNext()) {
            ConfigPicklistItem config = new ConfigPicklistItem();
            config.read(reader);
            // Each item is parsed into an object only to be serialised again; the
            // ConfigPicklistItem instances are not kept.
            itemsArray.put(config.toJson());
        }
        reader.endArray();

        items = itemsArray.toString();

        return true;
    }

    public void setId(Long id) {
        this._id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setParent(ConfigLayout parent) {
        this.parent = parent;
    }
    public void setRecordTypeId(String recordTypeId) {
        this.recordTypeId = recordTypeId;
    }

    @Override
    @Deprecated
    public String toString() {

        return super.toString();
    }
}
