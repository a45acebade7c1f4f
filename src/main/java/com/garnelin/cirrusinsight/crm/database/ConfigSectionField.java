/*
 * Describes one field of a layout section as an ORMLite row, linked to its ConfigSection through a
 * foreign parent column and owning ConfigReferenceToItem rows through a foreign collection. It can
 * be filled two ways: read() streams one JSON object and builds the referenceTo list item by item,
 * while the String constructor parses a whole object with opt lookups. toString emits the same
 * keys the String constructor reads, so its output can be parsed back, but referenceTo and parent
 * are left out. isCustom classifies the field by comparing its name with a fixed set of standard
 * names.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable()
public class ConfigSectionField extends CrmStreamObject {

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PARENT = "parent";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_MAX_LENGTH = "maxLength";
	public static final String COLUMN_EXCLUDE = "exclude";
	public static final String COLUMN_REQUIRED = "required";
	public static final String COLUMN_READ_ONLY = "readOnly";
	public static final String COLUMN_REFERENCE_TO = "referenceTo";
	public static final String COLUMN_EDIT_MODE = "editMode";
	public static final String COLUMN_VIEW_MODE = "viewMode";
	public static final String COLUMN_DEPENDENT_PICKLIST = "dependentPicklist";
	public static final String COLUMN_CONTROLLING_FIELD = "controllingField";
	public static final String COLUMN_KEY_FIELD = "keyField";
	public static final String COLUMN_GROUP_VALUE = "groupValue";
	public static final String COLUMN_RELATIONSHIP_NAME = "relationshipName";

	/**
	 * Key for the row id; only toString and the String constructor use it, and read() skips an id
	 * key like any unknown one, leaving _id null.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String LABEL = "label";
	public static final String TYPE = "type";
	/**
	 * Values the type field may hold; none of them is consulted inside this class.
	 */
	public static final String TYPE_REFERENCE = "reference";
	public static final String TYPE_CURRENCY = "currency";
	public static final String TYPE_STRING = "string";
	public static final String TYPE_TEXTAREA = "textarea";
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_PHONE = "phone";
	public static final String TYPE_DATE = "date";
	public static final String TYPE_INT = "int";
	public static final String TYPE_EMAIL = "email";
	public static final String TYPE_DATETIME = "datetime";
	public static final String TYPE_URL = "url";
	public static final String TYPE_COMBOBOX = "combobox";
	public static final String TYPE_PICKLIST = "picklist";
	public static final String TYPE_MULTI_PICKLIST = "multipicklist";
	public static final String TYPE_GROUP = "group";
	/**
	 * JSON keys are not always the column names: maxlength, readonly, editmode, viewmode and
	 * group_value differ in case or spelling from maxLength, readOnly, editMode, viewMode and
	 * groupValue, so a JSON key spelled maxLength is skipped by read().
	 */
	public static final String MAX_LENGTH = "maxlength";
	public static final String EXCLUDE = "exclude";
	public static final String REQUIRED = "required";
	public static final String READ_ONLY = "readonly";
	public static final String EDIT_MODE = "editmode";
	public static final String VIEW_MODE = "viewmode";
	public static final String DEPENDENT_PICKLIST = "dependentPicklist";
	public static final String CONTROLLING_FIELD = "controllingField";
	public static final String KEY_FIELD = "keyField";
	public static final String GROUP_VALUE = "group_value";
	public static final String REFERENCE_TO = "referenceTo";
	public static final String RELATIONSHIP_NAME = "relationshipName";

	@DatabaseField(columnName = COLUMN_ID, generatedId = true)
	private Long _id;

	@DatabaseField(columnName = COLUMN_PARENT, foreign = true)
	private ConfigSection parent;

	@DatabaseField(columnName = COLUMN_NAME)
	private String name;

	@DatabaseField(columnName = COLUMN_LABEL)
	private String label;

	@DatabaseField(columnName = COLUMN_TYPE)
	private String type;

	/**
	 * Stays 0 when read() sees no maxlength key, but the String constructor uses -1 when the key
	 * is absent.
	 */
	@DatabaseField(columnName = COLUMN_MAX_LENGTH)
	private int maxLength;

	@DatabaseField(columnName = COLUMN_EXCLUDE)
	private boolean exclude;

	@DatabaseField(columnName = COLUMN_REQUIRED)
	private boolean required;

	@DatabaseField(columnName = COLUMN_READ_ONLY)
	private boolean readOnly;

	@DatabaseField(columnName = COLUMN_EDIT_MODE)
	private boolean editMode;

	@DatabaseField(columnName = COLUMN_VIEW_MODE)
	private boolean viewMode;

	@DatabaseField(columnName = COLUMN_DEPENDENT_PICKLIST)
	private boolean dependentPicklist;

	@DatabaseField(columnName = COLUMN_CONTROLLING_FIELD)
	private String controllingField;

	@DatabaseField(columnName = COLUMN_KEY_FIELD)
	private String keyField;

	@DatabaseField(columnName = COLUMN_GROUP_VALUE)
	private String groupValue;

	@DatabaseField(columnName = COLUMN_RELATIONSHIP_NAME)
	private String relationshipName;

	/**
	 * ORMLite fills this from the related ConfigReferenceToItem rows when the field is loaded;
	 * read() replaces it with a plain ArrayList.
	 */
	@ForeignCollectionField(columnName = COLUMN_REFERENCE_TO)
	private Collection<ConfigReferenceToItem> referenceTo;

	/**
	 * No-argument constructor used by ConfigSection.read for each array element; ORMLite also
	 * needs one to build rows from the database.
	 */
	public ConfigSectionField() {
	}

	public String getControllingField() {
		return controllingField;
	}

	public String getGroupValue() {
		return groupValue;
	}

	public Long getId() {
		return _id;
	}

	public String getKeyField() {
		return keyField;
	}

	public String getLabel() {
		return label;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public String getName() {
		return name;
	}

	public ConfigSection getParent() {
		return parent;
	}

	public Collection<ConfigReferenceToItem> getReferenceTo() {
		return referenceTo;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public String getType() {
		return type;
	}

	public boolean isDependentPicklist() {
		return dependentPicklist;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public boolean isExclude() {
		return exclude;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isViewMode() {
		return viewMode;
	}

	@Override
	public boolean read(JsonReader jr) throws IOException {
		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();
			// The local name shadows the field, hence the explicit this.name below.
			if (name.equals(NAME))
				this.name = jr.nextString();
			else if (name.equals(LABEL))
				label = jr.nextString();
			else if (name.equals(TYPE))
				type = jr.nextString();
			else if (name.equals(MAX_LENGTH))
				maxLength = jr.nextInt();
			else if (name.equals(EXCLUDE))
				exclude = readBoolean(jr);
			else if (name.equals(REQUIRED))
				required = readBoolean(jr);
			else if (name.equals(READ_ONLY))
				readOnly = readBoolean(jr);
			else if (name.equals(EDIT_MODE))
				editMode = readBoolean(jr);
			else if (name.equals(VIEW_MODE))
				viewMode = readBoolean(jr);
			else if (name.equals(CONTROLLING_FIELD))
				controllingField = jr.nextString();
			else if (name.equals(DEPENDENT_PICKLIST))
				dependentPicklist = readBoolean(jr);
			else if (name.equals(KEY_FIELD))
				keyField = jr.nextString();
			else if (name.equals(GROUP_VALUE))
				groupValue = jr.nextString();
			else if (name.equals(RELATIONSHIP_NAME))
				relationshipName = jr.nextString();
			else if (name.equals(REFERENCE_TO)) {
				// A new list replaces any earlier one, so only the last referenceTo array in the
				// object is kept; each item's read must consume exactly one array element.
				referenceTo = new ArrayList<ConfigReferenceToItem>();
				jr.beginArray();
				while (jr.hasNext()) {
					ConfigReferenceToItem item = new ConfigReferenceToItem();
					item.read(jr);
					referenceTo.add(item);
				}
				jr.endArray();
			} else
				jr.skipValue();
		}
		// Consumes the closing brace so the caller's reader is positioned after this object; read
		// always returns true when nothing throws.
		jr.endObject();
		return true;
	}

	/**
	 * Names of standard fields; any other field name counts as custom.
	 */
	private static final Set<String> STANDARD_NAMES = new HashSet<String>();

	static {
		// Matching is case-sensitive, so Subject is standard while subject counts as custom.
		STANDARD_NAMES.add("ActivityDate");
		STANDARD_NAMES.add("Description");
		STANDARD_NAMES.add("OwnerId");
		STANDARD_NAMES.add("Priority");
		STANDARD_NAMES.add("ReminderDateTime");
		STANDARD_NAMES.add("Status");
		STANDARD_NAMES.add("Subject");
		STANDARD_NAMES.add("Type");
		STANDARD_NAMES.add("WhatId");
		STANDARD_NAMES.add("WhoId");
	}

	/**
	 * A null name is not in the set, so a field without a name counts as custom; for example name
	 * Status gives false and name Status2 gives true.
	 */
	public boolean isCustom() {
		return !STANDARD_NAMES.contains(name);
	}

	public void setControllingField(String controllingField) {
		this.controllingField = controllingField;
	}

	public void setDependentPicklist(boolean dependentPicklist) {
		this.dependentPicklist = dependentPicklist;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setExclude(boolean exclude) {
		this.exclude = exclude;
	}

	public void setGroupValue(String groupValue) {
		this.groupValue = groupValue;
	}

	public void setId(Long id) {
		this._id = id;
	}

	public void setKeyField(String keyField) {
		this.keyField = keyField;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParent(ConfigSection parent) {
		this.parent = parent;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setViewMode(boolean viewMode) {
		this.viewMode = viewMode;
	}

	@Override
	public String toString() {
		// JSONObject.put with a null value removes the key, so an unsaved field whose _id is null
		// and any null string produce no entry rather than a null.
		JSONObject jo = new JSONObject();
		try {
			jo.put(ID, _id);
			jo.put(NAME, name);
			jo.put(LABEL, label);
			jo.put(TYPE, type);
			// Written under the lowercase maxlength key, which both read() and the String
			// constructor recognise.
			jo.put(MAX_LENGTH, maxLength);
			jo.put(EXCLUDE, exclude);
			jo.put(REQUIRED, required);
			jo.put(READ_ONLY, readOnly);
			jo.put(EDIT_MODE, editMode);
			jo.put(VIEW_MODE, viewMode);
			jo.put(DEPENDENT_PICKLIST, dependentPicklist);
			jo.put(CONTROLLING_FIELD, controllingField);
			jo.put(KEY_FIELD, keyField);
			jo.put(GROUP_VALUE, groupValue);
			jo.put(RELATIONSHIP_NAME, relationshipName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}

	/**
	 * Leaves every field at its Java default when jsonString is null, and also when parsing fails,
	 * since only the JSONObject constructor can throw here.
	 */
	public ConfigSectionField(String jsonString) {
		JSONObject jObject = null;
		if (null != jsonString) {
			try {
				jObject = new JSONObject(jsonString);
				// optLong yields 0 for a missing id, so _id becomes 0 rather than null; likewise
				// optString yields an empty string for missing text keys, whereas read() leaves
				// those fields null.
				_id = jObject.optLong(ID);
				name = jObject.optString(NAME);
				label = jObject.optString(LABEL);
				type = jObject.optString(TYPE);
				// -1 marks an absent maxlength: {"maxlength":80} gives 80 and {} gives -1.
				maxLength = jObject.optInt(MAX_LENGTH, -1);
				exclude = jObject.optBoolean(EXCLUDE, false);
				required = jObject.optBoolean(REQUIRED, false);
				readOnly = jObject.optBoolean(READ_ONLY, false);
				editMode = jObject.optBoolean(EDIT_MODE, false);
				viewMode = jObject.optBoolean(VIEW_MODE, false);
				dependentPicklist = jObject.optBoolean(DEPENDENT_PICKLIST,
						false);
				controllingField = jObject.optString(CONTROLLING_FIELD);
				keyField = jObject.optString(KEY_FIELD);
				groupValue = jObject.optString(GROUP_VALUE);
				relationshipName = jObject.optString(RELATIONSHIP_NAME);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
