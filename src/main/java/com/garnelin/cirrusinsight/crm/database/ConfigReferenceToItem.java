/*
 * Holds one name and label pair attached to a ConfigSectionField row, filled from a streaming JSON
 * object by read or from a string through the deprecated fromJson path.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

import org.json.JSONException;

@DatabaseTable
public class ConfigReferenceToItem extends CrmObject implements CrmObject.FromJson {

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PARENT = "parent";

	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_LABEL = "label";
	public static final String NAME = "name";
	public static final String LABEL = "label";

	@DatabaseField(columnName = COLUMN_ID, generatedId = true)
	private Long _id;

	/**
	 * Foreign key to the owning ConfigSectionField; the ORM stores only its id.
	 */
	@DatabaseField(columnName = COLUMN_PARENT, foreign = true)
	private ConfigSectionField parent;

	@DatabaseField(columnName = COLUMN_NAME)
	private String name;

	@DatabaseField(columnName = COLUMN_LABEL)
	private String label;

	public ConfigReferenceToItem() {
	}

	/**
	 * After the base class parses the string, copies name and label through its accessors.
	 */
	@Deprecated
	private ConfigReferenceToItem(String jsonString) throws JSONException {
		super(jsonString);
		name = getString(NAME);
		label = getString(LABEL);
	}

	/**
	 * Returns null when the constructor throws JSONException, so callers must check the result.
	 */
	@Deprecated
	public static ConfigReferenceToItem fromJson(String jsonString) {
		ConfigReferenceToItem item = null;

		try {
			item = new ConfigReferenceToItem(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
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

	public ConfigSectionField getParent() {
		return parent;
	}

	/**
	 * Consumes one JSON object, taking name and label as strings and skipping other keys. The
	 * local name holds the JSON key and shadows the field, so the field is written through this.
	 * Always returns true.
	 */
	@Override
	public boolean read(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(NAME)) {
				this.name = reader.nextString();
			} else if (name.equals(LABEL)) {
				this.label = reader.nextString();
			} else {
				// Skip unknown.
				reader.skipValue();
			}
		}
		reader.endObject();
		return true;
	}

	public void setId(Long id) {
		this._id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParent(ConfigSectionField parent) {
		this.parent = parent;
	}

	/**
	 * Copies name and label into the base object's data, then returns the base class text,
	 * updating that state on every call.
	 */
	@Override
	@Deprecated
	public String toString() {
		put(NAME, name);
		put(LABEL, label);
		return super.toString();
	}
}
