/*
 * Describes one related list of a layout, with its label, name, object type and an exclude flag,
 * stored as a row under a ConfigLayout. ConfigLayout.readRelatedLists builds each one by calling
 * read on the next array element; the deprecated string path goes through the base class instead.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

import org.json.JSONException;

@DatabaseTable
public class ConfigRelatedList extends CrmObject implements CrmObject.FromJson {

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PARENT = "parent";
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_EXCLUDE = "exclude";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_OBJECT = "object";

	public static final String LABEL = "label";
	public static final String EXCLUDE = "exclude";
	public static final String NAME = "name";
	public static final String OBJECT = "object";

	/**
	 * Known related-list names and object names for comparison with the name and object fields,
	 * spelled exactly as given, including the capital in Cases.
	 */
	public static final String LIST_OPPORTUNITIES = "opportunitycontactroles";
	public static final String LIST_ACTIVITIES = "activities";
	public static final String LIST_CASES = "Cases";

	public static final String OBJECT_ACTIVITY = "openactivity";
	public static final String OBJECT_CASE = "case";
	public static final String OBJECT_OPPORTUNITY = "opportunity";

	@DatabaseField(columnName = COLUMN_ID, generatedId = true)
	private Long _id;

	@DatabaseField(columnName = COLUMN_PARENT, foreign = true)
	private ConfigLayout parent;

	@DatabaseField(columnName = COLUMN_LABEL)
	private String label;

	/**
	 * Exclusion flag; stays false unless the JSON or a setter sets it.
	 */
	@DatabaseField(columnName = COLUMN_EXCLUDE)
	private boolean exclude;

	@DatabaseField(columnName = COLUMN_NAME)
	private String name;

	@DatabaseField(columnName = COLUMN_OBJECT)
	private String object;

	public ConfigRelatedList() {
	}

	/**
	 * After the base class parses the string, reads the four fields and passes false as the
	 * fallback for a missing exclude key.
	 */
	@Deprecated
	private ConfigRelatedList(String jsonString) throws JSONException {
		super(jsonString);
		label = getString(LABEL);
		exclude = getBoolean(EXCLUDE, false);
		name = getString(NAME);
		object = getString(OBJECT);
	}

	/**
	 * Returns null when the constructor throws JSONException.
	 */
	@Deprecated
	public static ConfigRelatedList fromJson(String jsonString) {
		ConfigRelatedList relatedList = null;

		try {
			relatedList = new ConfigRelatedList(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return relatedList;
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

	public String getObject() {
		return object;
	}

	public ConfigLayout getParent() {
		return parent;
	}

	public boolean isExclude() {
		return exclude;
	}

	/**
	 * Consumes one JSON object: exclude goes through readBoolean, the other known keys must be
	 * strings, and unknown keys are skipped so the array loop in ConfigLayout stays aligned.
	 * Always returns true.
	 */
	@Override
	public boolean read(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(LABEL)) {
				label = reader.nextString();
			} else if (name.equals(EXCLUDE)) {
				exclude = CrmStreamObject.readBoolean(reader);
			} else if (name.equals(NAME)) {
				this.name = reader.nextString();
			} else if (name.equals(OBJECT)) {
				object = reader.nextString();
			} else {
				// Skip unknown.
				reader.skipValue();
			}
		}
		reader.endObject();
		return true;
	}

	public void setExclude(boolean exclude) {
		this.exclude = exclude;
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

	public void setObject(String object) {
		this.object = object;
	}

	public void setParent(ConfigLayout parent) {
		this.parent = parent;
	}

	/**
	 * Copies all four fields into the base object's data before delegating, so each call also
	 * updates that shared state.
	 */
	@Override
	@Deprecated
	public String toString() {
		put(LABEL, label);
		put(EXCLUDE, exclude);
		put(NAME, name);
		put(OBJECT, object);
		return super.toString();
	}
}
