/*
 * Describes one picklist entry: label, value, default flag and a validFor string. It can be filled
 * from a JSONObject, from a streaming reader through read, or from a string through the deprecated
 * base-class path. toJson writes it back as a JSONObject, which ConfigPicklist uses to build its
 * items text. validFor has no database column, so the ORM neither stores nor restores it.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class ConfigPicklistItem extends CrmObject implements CrmObject.FromJson {

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PARENT = "parent";
	/**
	 * Column name for the default flag; the JSON key IS_DEFAULT is spelled differently, so the two
	 * constants are not interchangeable.
	 */
	public static final String COLUMN_IS_DEFAULT = "isDefault";
	public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_VALID_FOR = "validFor";
	public static final String IS_DEFAULT = "is_default";
	public static final String VALUE = "value";
	public static final String LABEL = "label";
	public static final String VALID_FOR = "validFor";

	@DatabaseField(columnName = COLUMN_ID, generatedId = true)
	private Long _id;

	@DatabaseField(columnName = COLUMN_PARENT, foreign = true)
	private ConfigPicklist parent;

	@DatabaseField(columnName = COLUMN_IS_DEFAULT)
	private boolean isDefault;

	@DatabaseField(columnName = COLUMN_VALUE)
	private String value;

	@DatabaseField(columnName = COLUMN_LABEL)
	private String label;

	/**
	 * Not annotated, so it lives only in memory and in the JSON produced by toJson.
	 */
	private String validFor;

	public ConfigPicklistItem() {
	}

    /**
     * Missing string keys give null rather than an empty string, and a missing default flag gives
     * false. The keys are the ones toJson writes, so toJson output can be passed back here.
     */
    public ConfigPicklistItem(JSONObject jsonObject) {
        label = jsonObject.optString(LABEL, null);
        value = jsonObject.optString(VALUE, null);
        isDefault = jsonObject.optBoolean(IS_DEFAULT);
        validFor = jsonObject.optString(VALID_FOR, null);
    }

	/**
	 * Sets label, value and the default flag only; validFor is not filled on this path.
	 */
	@Deprecated
	private ConfigPicklistItem(String jsonString) throws JSONException {
		super(jsonString);
		label = getString(LABEL);
		value = getString(VALUE);
		isDefault = getBoolean(IS_DEFAULT, false);
	}

	/**
	 * Returns null when the constructor throws JSONException.
	 */
	@Deprecated
	public static ConfigPicklistItem fromJson(String jsonString) {
		ConfigPicklistItem item = null;

		try {
			item = new ConfigPicklistItem(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
	}

	public boolean IsDefault() {
		return isDefault;
	}

	public Long getId() {
		return _id;
	}

	public String getLabel() {
		return label;
	}

	public ConfigPicklist getParent() {
		return parent;
	}

	public String getValidFor() {
		return validFor;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Consumes one item object: readBoolean handles the default flag, the other known keys must be
	 * strings, and unknown keys are skipped. Always returns true.
	 */
	@Override
	public boolean read(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(LABEL)) {
				label = reader.nextString();
			} else if (name.equals(VALUE)) {
				value = reader.nextString();
			} else if (name.equals(IS_DEFAULT)) {
				isDefault = CrmStreamObject.readBoolean(reader);
			} else if (name.equals(VALID_FOR)) {
				validFor = reader.nextString();
			} else {
				// Skip unknown
				reader.skipValue();
			}
		}
		reader.endObject();
		return true;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	
	public void setId(Long id) {
		this._id = id;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setParent(ConfigPicklist parent) {
		this.parent = parent;
	}

	public void setValidFor(String validFor) {
		this.validFor = validFor;
	}

	public void setValue(String value) {
		this.value = value;
	}

    /**
     * org.json drops a key put with a null value, so an item without validFor yields an object
     * without that key. A JSONException is printed and the partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(LABEL, label);
            jsonObject.put(VALUE, value);
            jsonObject.put(IS_DEFAULT, isDefault);
            jsonObject.put(VALID_FOR, validFor);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

	/**
	 * Adds label, value and the default flag, but not validFor, to the base object's data before
	 * delegating.
	 */
	@Override
	@Deprecated
	public String toString() {
		put(LABEL, label);
		put(VALUE, value);
		put(IS_DEFAULT, isDefault);
		return super.toString();
	}
}
