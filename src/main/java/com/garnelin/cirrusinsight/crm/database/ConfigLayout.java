/*
 * Holds one layout's configuration as a database row under a ConfigItem parent, with child
 * collections of buttons, sections, related lists and picklists. The main entry is read, which
 * walks a streaming JSON object key by key and passes each nested array or object to a private
 * helper that builds the children by calling their own read. The deprecated string constructor
 * sets only layoutId and object itself, using the base class accessors. The ORM maps the scalar
 * columns and the four foreign collections, and three collections have setters that take ORM
 * ForeignCollection instances. The checksum is set from outside through setChecksum; read never
 * sets it.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;
import android.util.JsonToken;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

/**
 * Response object for specific layout.
 * 
 */
@DatabaseTable
public class ConfigLayout extends CrmObject implements CrmObject.FromJson,
        CrmObject.CrmCache {
    /**
     * Column names for the ORM mapping; the parent column holds the foreign key of the owning
     * ConfigItem.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PARENT = "parent";
    public static final String COLUMN_BUTTONS = "buttons";
    public static final String COLUMN_SECTIONS = "sections";
    public static final String COLUMN_RELATED_LISTS = "relatedLists";
    public static final String COLUMN_PICKLISTS = "picklists";
    public static final String COLUMN_CHECKSUM = "checksum";
    public static final String COLUMN_LAYOUT_ID = "layoutId";
    public static final String COLUMN_OBJECT = "object";

    /**
     * JSON keys that read matches with case-sensitive String.equals.
     */
    private static final String BUTTONS = "buttons";
    private static final String SECTIONS = "sections";
    private static final String RELATED_LISTS = "relatedLists";
    private static final String PICKLISTS = "picklists";

    /**
     * Layout id that isValidLayoutId rejects; the comparison ignores letter case.
     */
    public static final String BLANK_LAYOUT_ID = "00h000000000000000";
    public static final String LAYOUT_ID = "layoutId";
    public static final String OBJECT = "object";

    /**
     * Row key generated by the database on insert; a new instance holds null until it is saved.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private Long _id;

    @DatabaseField(columnName = COLUMN_LAYOUT_ID)
    private String layoutId;

    @DatabaseField(columnName = COLUMN_OBJECT)
    private String object;

    /**
     * Foreign key to the owning ConfigItem; the ORM stores only that row's id in this column.
     */
    @DatabaseField(columnName = COLUMN_PARENT, foreign = true)
    private ConfigItem parent;

    /**
     * After read these hold ArrayLists built from JSON; after the ORM loads the row or a setter
     * runs they hold foreign collections. A key missing from the JSON leaves its collection as it
     * was, possibly null.
     */
    @ForeignCollectionField(columnName = COLUMN_BUTTONS)
    private Collection<ConfigButton> buttons;

    @ForeignCollectionField(columnName = COLUMN_SECTIONS)
    private Collection<ConfigSection> sections;

    @ForeignCollectionField(columnName = COLUMN_RELATED_LISTS)
    private Collection<ConfigRelatedList> relatedLists;

    @ForeignCollectionField(columnName = COLUMN_PICKLISTS)
    private Collection<ConfigPicklist> picklists;

    @DatabaseField(columnName = COLUMN_CHECKSUM)
    private String checksum;

    public ConfigLayout() {
    }

    /**
     * After the base class parses the string, fills only layoutId and object; the child
     * collections are not read on this path.
     */
    @Deprecated
    private ConfigLayout(String jsonString) throws JSONException {

    	super(jsonString);

        layoutId = getString(LAYOUT_ID);
        object = getString(OBJECT);

    }

    /**
     * Returns null instead of throwing when the constructor raises JSONException, so callers must
     * check the result.
     */
    @Deprecated
    public static ConfigLayout fromJson(String jsonString) {

        ConfigLayout layout = null;

        try {
            layout = new ConfigLayout(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return layout;
    }

    /**
     * True for any non-null id other than the blank id in any letter case; null, the blank id and
     * its upper- or lower-case forms all give false.
     */
    public static boolean isValidLayoutId(String layoutId) {
        return (layoutId != null && !layoutId
                .equalsIgnoreCase(ConfigLayout.BLANK_LAYOUT_ID));
    }

    /**
     * Expects the reader at the start of an array of button objects; each ConfigButton.read must
     * consume exactly one element for the loop to advance. An empty array gives an empty list, not
     * null.
     */
    private Collection<ConfigButton> readButtons(JsonReader reader)
            throws IOException {
        Collection<ConfigButton> buttons = new ArrayList<ConfigButton>();

        reader.beginArray();
        while (reader.hasNext()) {
            ConfigButton button = new ConfigButton();
            button.read(reader);
            buttons.add(button);
        }
        reader.endArray();

        return buttons;
    }

    /**
     * Expects an object keyed by record type id whose values are objects keyed by picklist name,
     * each mapped to an array of items. For {"rt1": {"Status": [...], "Type": [...]}, "note": 3}
     * it returns two ConfigPicklist entries with recordTypeId rt1 and skips note.
     */
    private Collection<ConfigPicklist> readPicklists(JsonReader reader)
            throws IOException {
        Collection<ConfigPicklist> picklistDicts = new ArrayList<ConfigPicklist>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            // skip unknown objects
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                continue;
            }

            // Name is the record type id, type is the type of picklist
            reader.beginObject();
            // ConfigPicklist.read consumes the next name and its array, so each pass produces one
            // picklist for the current record type.
            while (reader.hasNext()) {
                ConfigPicklist config = new ConfigPicklist(name);
                config.read(reader);
                picklistDicts.add(config);
            }
            reader.endObject();
        }
        reader.endObject();

        return picklistDicts;
    }

    /**
     * Expects an array of related-list objects; each element is consumed by
     * ConfigRelatedList.read, and an empty array gives an empty list.
     */
    private Collection<ConfigRelatedList> readRelatedLists(JsonReader reader)
            throws IOException {
        Collection<ConfigRelatedList> relatedLists = new ArrayList<ConfigRelatedList>();

        reader.beginArray();
        while (reader.hasNext()) {
            ConfigRelatedList section = new ConfigRelatedList();
            section.read(reader);
            relatedLists.add(section);
        }
        reader.endArray();

        return relatedLists;
    }

    /**
     * Expects an array of section objects; each element is consumed by ConfigSection.read, and an
     * empty array gives an empty list.
     */
    private Collection<ConfigSection> readSections(JsonReader reader)
            throws IOException {
        Collection<ConfigSection> sections = new ArrayList<ConfigSection>();

        reader.beginArray();
        while (reader.hasNext()) {
            ConfigSection section = new ConfigSection();
            section.read(reader);
            sections.add(section);
        }
        reader.endArray();

        return sections;
    }

    public Collection<ConfigButton> getButtons() {
        return buttons;
    }

    @Override
    public String getChecksum() {
        return checksum;
    }

    public Long getId() {
        return _id;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public String getObject() {
        return object;
    }

    public ConfigItem getParent() {
        return parent;
    }

    public Collection<ConfigPicklist> getPickLists() {
        return picklists;
    }

    public Collection<ConfigRelatedList> getRelatedLists() {
        return relatedLists;
    }

    public Collection<ConfigSection> getSections() {
        return sections;
    }

    /**
     * Consumes exactly one JSON object. A recognised key sets or replaces its field, so with a
     * repeated key the last value wins; unknown keys are skipped to keep the reader aligned.
     * Parent and checksum are untouched. Always returns true; malformed input surfaces as
     * IOException or IllegalStateException from the reader.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(LAYOUT_ID)) {
                layoutId = reader.nextString();
            } else if (name.equals(OBJECT)) {
                object = reader.nextString();
            } else if (name.equals(BUTTONS)) {
                buttons = readButtons(reader);
            } else if (name.equals(SECTIONS)) {
                sections = readSections(reader);
            } else if (name.equals(RELATED_LISTS)) {
                relatedLists = readRelatedLists(reader);
            } else if (name.equals(PICKLISTS)) {
                picklists = readPicklists(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return true;
    }

    /**
     * Replaces any list stored by read with the collection the ORM supplies.
     */
    public void setButtons(
            ForeignCollection<ConfigButton> foreignCollection) {
        buttons = foreignCollection;
    }

    @Override
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setId(Long id) {
        this._id = id;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public void setParent(ConfigItem parent) {
        this.parent = parent;
    }

    public void setRelatedLists(
            ForeignCollection<ConfigRelatedList> foreignRelatedLists) {
        relatedLists = foreignRelatedLists;
    }

    public void setSections(
            ForeignCollection<ConfigSection> foreignSections) {
        sections = foreignSections;
    }

    /**
     * Writes layoutId and object into the base object's data before delegating, so each call also
     * updates that shared state.
     */
    @Override
    @Deprecated
    public String toString() {
        put(LAYOUT_ID, layoutId);
        put(OBJECT, object);
        return super.toString();
    }
}
