/*
 * Describes one field of a layout: its label, name, type, length and flags such as createable,
 * updateable and hidden. A Column is filled either from an already-parsed JSONObject, which is how
 * ConfigItem builds columns from its stored summary layout, or by streaming through read. Both
 * paths use the same key constants. isActionable classifies a column from its type and name.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import java.io.IOException;

import org.json.JSONObject;

public class Column extends CrmStreamObject {
    private boolean createable;
    private String label;
    private int length;
    private String name;
    private String type;
    private String fieldNameOrPath;
    private boolean updateable;
    private boolean nameField;
    private boolean hidden;

    // data types
    public static final String TYPE_STRING = "string";
    public static final String TYPE_DATE = "date";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_URL = "url";
    public static final String TYPE_CURRENCY = "currency";
    public static final String TYPE_DATETIME = "datetime";
    public static final String TYPE_TIMEZONE = "timezone";

    // json schema properties
    public static final String CREATEABLE = "createable";
    public static final String LABEL = "label";
    public static final String LENGTH = "length";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String UPDATEABLE = "updateable";
    public static final String NAME_FIELD = "nameField";
    public static final String FIELD_NAME_OR_PATH = "fieldNameOrPath";
    public static final String HIDDEN = "hidden";

    /**
     * A null object leaves every field at its default: null strings, false flags and zero length.
     * optString yields "" for a missing key, whereas read leaves that field null, so the two paths
     * can differ for absent keys. optBoolean and optInt give false and 0 when a key is missing or
     * cannot be coerced.
     */
    public Column(JSONObject jsonObject) {
        if (jsonObject != null) {
            createable = jsonObject.optBoolean(CREATEABLE);
            label = jsonObject.optString(LABEL);
            length = jsonObject.optInt(LENGTH);
            name = jsonObject.optString(NAME);
            nameField = jsonObject.optBoolean(NAME_FIELD);
            type = jsonObject.optString(TYPE);
            updateable = jsonObject.optBoolean(UPDATEABLE);
            fieldNameOrPath = jsonObject.optString(FIELD_NAME_OR_PATH);
            hidden = jsonObject.optBoolean(HIDDEN);
        }
    }

    public String getFieldNameOrPath() {
        return fieldNameOrPath;
    }

    public String getLabel() {
        return label;
    }

    public int getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns true for email, phone or url types, compared ignoring case, or for any name
     * containing a dot. So a name "Account.Name" gives true, while a name "Title" of type "string"
     * gives false. Placing the constant first means a null type just fails the test instead of
     * throwing.
     */
    public boolean isActionable() {
        if (TYPE_EMAIL.equalsIgnoreCase(type) || TYPE_PHONE.equalsIgnoreCase(type) || TYPE_URL.equalsIgnoreCase(type))
            return true;
        else if (name != null && name.indexOf('.') >= 0)
            return true;
        else
            return false;
    }

    public boolean isCreateable() {
        return createable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isNameField() {
        return nameField;
    }

    public boolean isUpdateable() {
        return updateable;
    }

    /**
     * Strings and the length are taken with nextString and nextInt, and flags go through the
     * inherited readBoolean. Unknown keys are skipped whole. A repeated key overwrites the earlier
     * value, and keys absent from the stream leave their fields unchanged.
     */
    @Override
    public boolean read(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            String fieldName = jsonReader.nextName();
            if (fieldName.equals(CREATEABLE))
                createable = readBoolean(jsonReader);
            else if (fieldName.equals(LABEL))
                label = jsonReader.nextString();
            else if (fieldName.equals(LENGTH))
                length = jsonReader.nextInt();
            else if (fieldName.equals(NAME))
                name = jsonReader.nextString();
            else if (fieldName.equals(NAME_FIELD))
                nameField = readBoolean(jsonReader);
            else if (fieldName.equals(TYPE))
                type = jsonReader.nextString();
            else if (fieldName.equals(UPDATEABLE))
                updateable = readBoolean(jsonReader);
            else if (fieldName.equals(FIELD_NAME_OR_PATH))
                fieldNameOrPath = jsonReader.nextString();
            else if (fieldName.equals(HIDDEN))
                hidden = readBoolean(jsonReader);
            else
                jsonReader.skipValue();
        }

        jsonReader.endObject();
        return true;
    }
}
