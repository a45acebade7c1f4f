/*
 * Holds one record type of a CRM object, a row under a ConfigItem: its id, label, linked layout id
 * and default, master and available flags. Unlike the other config classes here it extends
 * CrmStreamObject and keeps its own JSON form. The string constructor parses the keys that toJson
 * and toString write, and read parses the same keys from a stream. For the default and master
 * flags the JSON keys differ from the column names, so mapping code must pick the right constant
 * set.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class ConfigRecordType extends CrmStreamObject {

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PARENT = "parent";
	public static final String COLUMN_RECORD_TYPE_ID = "recordTypeId";
	public static final String COLUMN_LAYOUT_ID = "layoutId";
	/**
	 * Columns and JSON keys are separate sets; for example, the default flag is column isDefault
	 * but JSON key default.
	 */
	public static final String COLUMN_DEFAULT = "isDefault";
	public static final String COLUMN_IS_MASTER = "isMaster";
	public static final String COLUMN_IS_AVAILABLE = "isAvailable";
	public static final String COLUMN_LABEL = "label";

	public static final String RECORD_TYPE_ID = "recordTypeId";
	public static final String LABEL = "label";
	public static final String LAYOUT_ID = "layoutId";
	public static final String DEFAULT = "default";
	public static final String IS_MASTER = "is_master";
	public static final String IS_AVAILABLE = "isAvailable";

	@DatabaseField(columnName = COLUMN_ID, generatedId = true)
	private Long _id;

	@DatabaseField(columnName = COLUMN_PARENT, foreign = true)
	private ConfigItem parent;

	@DatabaseField(columnName = COLUMN_RECORD_TYPE_ID)
	private String recordTypeId;

	@DatabaseField(columnName = COLUMN_LABEL)
	private String label;

	@DatabaseField(columnName = COLUMN_LAYOUT_ID)
	private String layoutId;

	@DatabaseField(columnName = COLUMN_DEFAULT)
	private boolean isDefault;

	@DatabaseField(columnName = COLUMN_IS_MASTER)
	private boolean isMaster;

	@DatabaseField(columnName = COLUMN_IS_AVAILABLE)
	private boolean isAvailable;

	public ConfigRecordType() {
	}

	/**
	 * A null string leaves every field at its Java default. optString without a fallback gives an
	 * empty string for a missing key, unlike ConfigPicklistItem, and optBoolean gives false. If
	 * the text is not valid JSON the exception is printed and the object stays at defaults instead
	 * of failing.
	 */
	public ConfigRecordType(String jsonStr) {
		if (jsonStr != null) {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				recordTypeId = obj.optString(RECORD_TYPE_ID);
				label = obj.optString(LABEL);
				layoutId = obj.optString(LAYOUT_ID);
				isDefault = obj.optBoolean(DEFAULT);
				isMaster = obj.optBoolean(IS_MASTER);
				isAvailable = obj.optBoolean(IS_AVAILABLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	

	public Long getId() {
		return _id;
	}

	public String getLabel() {
		return label;
	}

	public String getLayoutId() {
		return layoutId;
	}

	public ConfigItem getParent() {
		return parent;
	}

	public String getRecordTypeId() {
		return recordTypeId;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public boolean isMaster() {
		return isMaster;
	}

	/**
	 * Consumes one JSON object: the three flags go through readBoolean, the other known keys must
	 * be strings, and unknown keys are skipped. Always returns true.
	 */
	@Override
	public boolean read(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(RECORD_TYPE_ID)) {
				recordTypeId = reader.nextString();
			} else if (name.equals(LABEL)) {
				label = reader.nextString();
			} else if (name.equals(LAYOUT_ID)) {
				layoutId = reader.nextString();
			} else if (name.equals(DEFAULT)) {
				isDefault = CrmStreamObject.readBoolean(reader);
			} else if (name.equals(IS_MASTER)) {
				isMaster = CrmStreamObject.readBoolean(reader);
			} else if (name.equals(IS_AVAILABLE)) {
				isAvailable = CrmStreamObject.readBoolean(reader);
			} else {
				// Skip unknown
				reader.skipValue();
			}
		}
		reader.endObject();
		return true;
	}

	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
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

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	public void setMaster(boolean isMaster) {
		this.isMaster = isMaster;
	}

	public void setParent(ConfigItem parent) {
		this.parent = parent;
	}

	public void setRecordTypeId(String recordTypeId) {
		this.recordTypeId = recordTypeId;
	}

	/**
	 * Null string fields are left out because org.json removes keys put with null; the three
	 * booleans are always written.
	 */
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put(RECORD_TYPE_ID, recordTypeId);
			jsonObject.put(LABEL, label);
			jsonObject.put(LAYOUT_ID, layoutId);
			jsonObject.put(DEFAULT, isDefault);
			jsonObject.put(IS_MASTER, isMaster);
			jsonObject.put(IS_AVAILABLE, isAvailable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}

	/**
	 * Returns the toJson text, such as
	 * {"recordTypeId":"rt1","label":"Sales",...,"default":true,...}. The string constructor reads
	 * this back into the same values, except that null strings come back as empty strings.
	 */
	@Override
	public String toString() {
		return this.toJson().toString();
	}

}
