/*
 * Represents one section of a layout as an ORMLite table row, tied to its ConfigLayout through a
 * foreign parent column and owning ConfigSectionField rows through a foreign collection. read()
 * streams one JSON object, filling the heading and two flags and building the field list by
 * handing each array element to ConfigSectionField.read, so that call must consume exactly one
 * element each time. Keys it does not know are skipped, and it returns true whenever the reader
 * does not throw. toString writes only heading, showHeader and exclude, so fields and parent never
 * appear in its output.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class ConfigSection extends CrmStreamObject {

	/**
	 * Column names for the table; the JSON key constants below share the same text but are matched
	 * separately, so changing one set does not change the other.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PARENT = "parent";
	public static final String COLUMN_HEADING = "heading";
	public static final String COLUMN_SHOW_HEADER = "showHeader";
	public static final String COLUMN_EXCLUDE = "exclude";
	public static final String COLUMN_FIELDS = "fields";

	public static final String HEADING = "heading";
	public static final String SHOW_HEADER = "showHeader";
	public static final String EXCLUDE = "exclude";
	private static final String FIELDS = "fields";

	@DatabaseField(columnName = COLUMN_ID, generatedId = true)
	private Long _id;

	@DatabaseField(columnName = COLUMN_PARENT, foreign = true)
	private ConfigLayout parent;

	@DatabaseField(columnName = COLUMN_HEADING)
	private String heading;

	@DatabaseField(columnName = COLUMN_SHOW_HEADER)
	private boolean showHeader;

	@DatabaseField(columnName = COLUMN_EXCLUDE)
	private boolean exclude;

	/**
	 * ORMLite fills this from rows whose parent column points here when the section is loaded from
	 * the database; after read() it is a plain ArrayList instead.
	 */
	@ForeignCollectionField(columnName = COLUMN_FIELDS)
	private Collection<ConfigSectionField> fields;

	public Collection<ConfigSectionField> getFields() {
		return fields;
	}

	public String getHeading() {
		return heading;
	}

	public Long getId() {
		return _id;
	}

	public ConfigLayout getParent() {
		return parent;
	}

	public boolean isExclude() {
		return exclude;
	}

	public boolean isShowHeader() {
		return showHeader;
	}

	@Override
	public boolean read(JsonReader jr) throws IOException {
		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();
			if (name.equals(HEADING))
				heading = jr.nextString();
			else if (name.equals(SHOW_HEADER))
				showHeader = readBoolean(jr);
			else if (name.equals(EXCLUDE))
				exclude = readBoolean(jr);
			else if (name.equals(FIELDS)) {
				// A fresh list replaces whatever was there, so a second fields key in the same
				// object discards the items read for the first one.
				fields = new ArrayList<ConfigSectionField>();
				jr.beginArray();
				while (jr.hasNext()) {
					ConfigSectionField field = new ConfigSectionField();
					field.read(jr);
					fields.add(field);
				}
				jr.endArray();
			} else
				jr.skipValue();
		}
		jr.endObject();
		return true;
	}

	public void setExclude(boolean exclude) {
		this.exclude = exclude;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public void setId(Long id) {
		this._id = id;
	}

	public void setParent(ConfigLayout parent) {
		this.parent = parent;
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	@Override
	public String toString() {
		JSONObject jo = new JSONObject();
		try {
			jo.put(HEADING, heading);
			jo.put(SHOW_HEADER, showHeader);
			jo.put(EXCLUDE, exclude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
}
