/*
 * Holds one template both as an ORMLite row keyed by its template id and as a JSON object kept by
 * CrmObject. fromJson parses a string through the private constructor, which reads each key into
 * its field. toString goes the other way, pushing every field back through put before returning
 * super.toString(). The getters and setters in between let callers and the ORM read and change the
 * fields directly.
 */
package com.garnelin.cirrusinsight.crm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;

/**
 * Stored as its own table, with the template id column as the primary key; unlike a generatedId
 * key, it must be set by the caller before the row is written.
 */
@DatabaseTable
public class Template extends CrmObject {
	/**
	 * JSON keys used by the private constructor and by toString. They happen to equal the COLUMN_
	 * names below, but the two sets are used separately: these for JSON, the COLUMN_ ones for
	 * ORMLite.
	 */
	private static final String ORG_ID = "org_id";
	private static final String TEMPLATE_ID = "template_id";
	private static final String DESCRIPTION = "description";
	private static final String BODY = "body";
	private static final String NAME = "name";
	private static final String SUBJECT = "subject";
	private static final String ENCODING = "encoding";
	private static final String FOLDER_ID = "folderId";
	private static final String EDITABLE = "editable";
	private static final String WHAT_TYPE = "whatType";
	private static final String WHAT_LABEL = "whatLabel";
	private static final String WHO_TYPE = "whoType";
	private static final String WHO_TYPES = "whoTypes";
	
	static final String COLUMN_BODY = "body";
	static final String COLUMN_DESCRIPTION = "description";
	static final String COLUMN_EDITABLE = "editable";
	static final String COLUMN_ENCODING = "encoding";
	static final String COLUMN_FOLDER_ID = "folderId";
	/**
	 * Has no JSON counterpart: lastUsedTimestamp is set only through its setter and kept in this
	 * column, and neither the JSON constructor nor toString touches it.
	 */
	static final String COLUMN_LAST_USED_TIMESTAMP = "lastUsedTimestamp";
	static final String COLUMN_NAME = "name";
	static final String COLUMN_ORG_ID = "org_id";
	static final String COLUMN_SUBJECT = "subject";
	static final String COLUMN_TEMPLATE_ID = "template_id";
	static final String COLUMN_WHAT_LABEL = "whatLabel";
	static final String COLUMN_WHAT_TYPE = "whatType";
	static final String COLUMN_WHO_TYPE = "whoType";
	static final String COLUMN_WHO_TYPES = "whoTypes";
	@DatabaseField(id = true, columnName = COLUMN_TEMPLATE_ID)
	private String templateId;
	@DatabaseField(columnName = COLUMN_LAST_USED_TIMESTAMP)
	private long lastUsedTimestamp;
	@DatabaseField(columnName = COLUMN_ORG_ID)
	private String orgId;
	@DatabaseField(columnName = COLUMN_DESCRIPTION)
	private String description;
	@DatabaseField(columnName = COLUMN_BODY)
	private String body;
	@DatabaseField(columnName = COLUMN_NAME)
	private String name;
	@DatabaseField(columnName = COLUMN_SUBJECT)
	private String subject;
	@DatabaseField(columnName = COLUMN_ENCODING)
	private String encoding;
	@DatabaseField(columnName = COLUMN_FOLDER_ID)
	private String folderId;
	@DatabaseField(columnName = COLUMN_EDITABLE)
	private boolean editable;
	@DatabaseField(columnName = COLUMN_WHAT_TYPE)
	private String whatType;
	@DatabaseField(columnName = COLUMN_WHAT_LABEL)
	private String whatLabel;
	@DatabaseField(columnName = COLUMN_WHO_TYPE)
	private String whoType;
	@DatabaseField(columnName = COLUMN_WHO_TYPES)
	private String whoTypes;

	/**
	 * Never returns null: on a JSONException the stack trace is printed and an empty Template
	 * comes back, with every String field null, editable false and the timestamp 0.
	 */
	public static Template fromJson(String jsonTemplate) {
		try {
			return new Template(jsonTemplate);
		} catch (JSONException e) {
			e.printStackTrace();
			return new Template();
		}	
	}
	
	/**
	 * ORMLite needs this no-argument constructor to build instances when it loads rows; it leaves
	 * all fields at their Java defaults.
	 */
	public Template() {
		super();
	}
	
	public String getBody() {
		return(body);
	}
	
	public String getDescription() {
		return(description);
	}
	
	public String getEncoding(){
		return encoding;
	}
	
	public String getFolderId(){
		return folderId;
	}
	
	public long getLastUsedTimestamp() {
		return(lastUsedTimestamp);
	}

	public String getName() {
		return(name);
	}
	
	public String getOrgId() {
		return(orgId);
	}
	
	public String getSubject() {
		return subject;
	}
	
	public String getTemplateId() {
		return(templateId);
	}	
	
	public String getWhatLabel() {
		return(whatLabel);
	}
	
	public String getWhatType() {
		return(whatType);
	}
	
	public String getWhoTypes() {
		return whoTypes;
	}
	
	public String getWhoType(){
		return whoType;
	}
	
	public boolean isEditable() {
		return(editable);
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setEditable(boolean editable){
		this.editable = editable;
	}

	public void setEncoding(String encoding){
		this.encoding = encoding;
	}
	
	public void setFolderId(String folderId){
		this.folderId = folderId;
	}

	public void setLastUsedTimestamp(long timestamp) {
		this.lastUsedTimestamp = timestamp;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	
	public void setWhatType(String whatType) {
		this.whatType = whatType;
	}
	
	public void setWhatLabel(String whatLabel) {
		this.whatLabel = whatLabel;
	}
	
	public void setWhoTypes(String whoTypes) {
		this.whoTypes = whoTypes;
	}
	
	public void setWhoType(String whoType){
		this.whoType = whoType;
	}
	
	/**
	 * Copies the fields into the inherited JSON state with put on every call, so changes made
	 * through the setters since parsing show up in the returned text; lastUsedTimestamp is not
	 * included.
	 */
	@Override
	public String toString() {
		this.put(ORG_ID, orgId);
		this.put(TEMPLATE_ID, templateId);
		this.put(DESCRIPTION, description);
		this.put(BODY, body);
		this.put(NAME, name);
		this.put(SUBJECT, subject);
		this.put(ENCODING, encoding);
		this.put(FOLDER_ID, folderId);
		this.put(WHO_TYPE, whoType);
		this.put(WHO_TYPES, whoTypes);
		this.put(WHAT_TYPE, whatType);
		this.put(WHAT_LABEL, whatLabel);
		this.put(EDITABLE, editable);
		return(super.toString());
	}
	
	/**
	 * Private, so outside code goes through fromJson, which absorbs the JSONException that parsing
	 * can throw.
	 */
	private Template(String jsonTemplate) throws JSONException {
		super(jsonTemplate);
		orgId = getString(ORG_ID);
		templateId = getString(TEMPLATE_ID);
		description = getString(DESCRIPTION);
		body = getString(BODY);
		name = getString(NAME);
		subject = getString(SUBJECT);
		encoding = getString(ENCODING);
		folderId = getString(FOLDER_ID);
		whoType = getString(WHO_TYPE);
		whoTypes = getString(WHO_TYPES);
		whatType = getString(WHAT_TYPE);
		whatLabel = getString(WHAT_LABEL);
		// editable is the only read that passes a second argument, true, while the field itself is
		// false when the no-argument constructor is used.
		editable = getBoolean(EDITABLE, true);
	}
}
