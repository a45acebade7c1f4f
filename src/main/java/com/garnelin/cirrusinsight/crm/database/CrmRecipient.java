/*
 * Holds one recipient parsed from JSON text, copying the email, name, record_id, count, type and
 * value keys into fields once during construction.
 */
package com.garnelin.cirrusinsight.crm.database;

import org.json.JSONException;

public class CrmRecipient extends CrmObject {

	private static final String COUNT = "count";
	private static final String EMAIL = "email";
	private static final String NAME = "name";
	private static final String RECORD_ID = "record_id";
	private static final String TYPE = "type";
	private static final String VALUE = "value";

	private int count;
	private String email;
	private String name;
	private String recordId;
	private String type;
	private String value;

	public CrmRecipient() {
	}

	/**
	 * Never returns null: text that fails to parse yields an empty recipient whose strings are
	 * null and whose count is 0.
	 */
	public static CrmRecipient fromJson(String json) {
		CrmRecipient crmRecipient = null;
		try {
			crmRecipient = new CrmRecipient(json);
		} catch (JSONException e) {
			e.printStackTrace();
			crmRecipient = new CrmRecipient();
		}
		return crmRecipient;
	}

	public int getCount() {
		return count;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getRecordId() {
		return recordId;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Missing keys give null strings and a count of 0; the fields are not refreshed if the
	 * inherited JSON is later changed through put.
	 */
	private CrmRecipient(String json) throws JSONException {
		super(json);
		email = getString(EMAIL);
		name = getString(NAME);
		recordId = getString(RECORD_ID);
		count = getInt(COUNT, 0);
		type = getString(TYPE);
		value = getString(VALUE);
	}
}
