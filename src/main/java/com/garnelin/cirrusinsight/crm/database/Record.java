/*
 * Represents one CRM record cached in an ORMLite table and moved to and from JSON. Scalar columns
 * hold the id, lowercased type, name, label, value, person id and checksum, and the
 * record-specific fields are stored as JSON text in one column. The parsed fieldsJson object is
 * shared by getFieldValue, getFieldReference, setFieldValue and toJson, so edits and reads work on
 * one parsed copy. A record is filled either by streaming with read or by parsing a whole string
 * with fromJson. It is written back out with write or toJson.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Record extends CrmStreamObject implements CrmObject.CrmCache {
    /**
     * Type names are kept in lowercase because read lowercases the incoming type, so a stored type
     * compares equal to these constants.
     */
    public static final String ACCOUNT = "account";
    public static final String CONTACT = "contact";
    public static final String OPPORTUNITY = "opportunity";
    public static final String LEAD = "lead";
    public static final String TASK = "task";
    public static final String EVENT = "event";
    public static final String ASSET = "asset";
    public static final String CAMPAIGN = "campaign";
    public static final String CAMPAIGN_MEMBER = "campaignmember";
    public static final String CASE = "case";
    public static final String CONTRACT = "contract";
    public static final String ORDER = "order";
    public static final String NOT_IN_SF = "notinsf";

    public static final String SUFFIX_CUSTOM_RECORD_TYPE = "__c";
    public static final String CUSTOM_ATS = "ci__ats";

    /**
     * Three-character id prefixes for some record types, kept as plain strings for comparison with
     * the start of a record id.
     */
    public static final String ACCOUNT_PREFIX = "001";
    public static final String CONTACT_PREFIX = "003";
    public static final String OPPORTUNITY_PREFIX = "006";
    public static final String LEAD_PREFIX = "00Q";
    public static final String CASE_PREFIX = "500";
    public static final String EVENT_PREFIX = "00U";
    public static final String TASK_PREFIX = "00T";

    /**
     * Capitalised key names: read accepts SEARCH_RECORD_ID as an alternative to the lowercase id
     * key.
     */
    public static final String SEARCH_RECORD_ID = "Id";
    public static final String SEARCH_NAME = "Name";

    /**
     * Column names are package-visible so that queries in the same package can refer to these
     * columns by name.
     */
    static final String COLUMN_RECORD_ID = "recordId";
    static final String COLUMN_PARENT = "parent";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_LABEL = "label";
    static final String COLUMN_VALUE = "value";
    static final String COLUMN_FIELDS = "fields";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_PERSON_ID = "personId";
    static final String COLUMN_CHECKSUM = "checksum";
    /**
     * JSON keys used by read, write, toJson and the private string constructor; read matches the
     * name key with a literal of the same text.
     */
    private static final String RECORD_ID = "id";
    private static final String NAME = "name";
    private static final String LABEL = "label";
    private static final String TYPE = "type";
    private static final String FIELDS = "fields";
    private static final String VALUE = "value";
    private static final String PERSON_ID = "personId";
    
    /**
     * The record id is the primary key, so saving a record with an existing id targets that same
     * row.
     */
    @DatabaseField(columnName = COLUMN_RECORD_ID, id = true)
    private String recordId;
    /**
     * Stored as a foreign key to the owning grouping row.
     */
    @DatabaseField(columnName = COLUMN_PARENT, foreign = true)
    private RecordGrouping parent;
    @DatabaseField(columnName = COLUMN_NAME)
    private String name;
    @DatabaseField(columnName = COLUMN_PERSON_ID)
    private String personId;

    @DatabaseField(columnName = COLUMN_LABEL)
    private String label;
    @DatabaseField(columnName = COLUMN_VALUE)
    private String value;

    /**
     * JSON object text of the record-specific fields; it stays the persisted form and is rebuilt
     * whenever setFieldValue changes fieldsJson.
     */
    @DatabaseField(columnName = COLUMN_FIELDS)
    private String fields;
    @DatabaseField(columnName = COLUMN_TYPE)
    private String type;
    /**
     * Stored and exposed through the CrmCache getter and setter.
     */
    @DatabaseField(columnName = COLUMN_CHECKSUM)
    private String checksum;

    /**
     * Not persisted. It is parsed from fields on first use and then reused; setFields clears it
     * so the next field read parses the new text.
     */
    private JSONObject fieldsJson;

    public Record() {
    }

    /**
     * Returns null when the text is not a JSON object, so callers such as getAccount must check
     * the result.
     */
    public static Record fromJson(String jsonString) {
        try {
            return new Record(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The Account field holds a nested record as JSON text, which is parsed into a separate
     * Record; null when the field is missing, JSON null or not parseable.
     */
    public Record getAccount() {
        String accountJson = getFieldValue(Field.ACCOUNT);
        if (accountJson != null) {
            return Record.fromJson(accountJson);
        } else {
            return null;
        }
    }

    @Override
    public String getChecksum() {
        return checksum;
    }

    /**
     * Parses fields on first use and caches the result; returns null when that parse fails or when
     * the named field is not a JSON object, for example when it holds plain text.
     */
    public Reference getFieldReference(String object) {
        if (fieldsJson == null) {
            try {
                fieldsJson = new JSONObject(fields);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        JSONObject value = fieldsJson.optJSONObject(object);
        return (value != null) ? new Reference(value) : null;
    }

    /**
     * Same as the two-argument form with a null fallback, so missing and JSON-null fields both
     * give null.
     */
    public String getFieldValue(String key) {
        return getFieldValue(key, null);
    }

    public String getFields() {
        return fields;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public RecordGrouping getParent() {
        return parent;
    }

    public String getPersonId() {
        return personId;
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
     * Streams one JSON object into this record, overwriting only the keys present and skipping
     * unknown ones. The fields object is re-serialised to text because only the text form is
     * persisted.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Both "id" and "Id" fill the same primary key, so either key style sets the record
            // id.
            if (name.equals(RECORD_ID) || name.equals(SEARCH_RECORD_ID)) {
                recordId = reader.nextString();
            } else if (name.equals(TYPE)) {
                // Lowercasing makes "Account" and "ACCOUNT" both match the ACCOUNT constant.
                type = reader.nextString().toLowerCase();
            } else if (name.equals(FIELDS)) {
                JSONObject fields = readObject(reader);
                this.fields = fields.toString();
            } else if (name.equals(VALUE)) {
                value = reader.nextString();
            } else if (name.equals(LABEL)) {
                label = reader.nextString();
            } else if (name.equals(COLUMN_CHECKSUM)) {
                checksum = reader.nextString();
            } else if (name.equals("name")) {
                this.name = reader.nextString();
            } else if (name.equals(PERSON_ID)) {
                personId = reader.nextString();
            } else {
                // skipValue consumes a whole nested value, so unknown objects or arrays do not
                // break the loop.
                reader.skipValue();
            }
        }
        reader.endObject();
        return true;
    }

    @Override
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * Parses fields only when no cached object exists, and starts from an empty object when fields
     * is null or not parseable, so in that case the old text is replaced by the new key alone.
     * Each call re-serialises the whole object into fields to keep the stored text in step with
     * the cache.
     */
    public void setFieldValue(String key, Object value) {
        if (fieldsJson == null) {
            if (fields != null) {
                try {
                    fieldsJson = new JSONObject(fields);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fieldsJson = new JSONObject();
                }
            } else {
                fieldsJson = new JSONObject();
            }
        }
        try {
            // With org.json, putting a null value removes the key, so setFieldValue(key, null)
            // deletes the field rather than storing JSON null.
            fieldsJson.put(key, value);
            fields = fieldsJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the cache here is what makes later reads parse the new text instead of returning
     * values from the old object.
     */
    public void setFields(String fields) {
        this.fields = fields;
        this.fieldsJson = null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(RecordGrouping parent) {
        this.parent = parent;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    /**
     * Copies the task fields of another record into this one through setFieldValue, so each copy
     * also updates the stored fields text. A field missing in the source is removed here, because
     * a null value deletes the key.
     */
    public void setTask(Record record) {
        // Boolean.parseBoolean gives false for a missing or non-"true" value, so a source without
        // IsClosed marks this task open.
        this.setFieldValue(Record.Field.IS_CLOSED, Boolean.parseBoolean(record.getFieldValue(Record.Field.IS_CLOSED)));
        this.setFieldValue(Record.Field.IS_HIGH_PRIORITY,
                Boolean.parseBoolean(record.getFieldValue(Record.Field.IS_HIGH_PRIORITY)));
        this.setFieldValue(Record.Field.SUBJECT, record.getFieldValue(Record.Field.SUBJECT));

        String whoId = this.getFieldValue(Record.Field.WHO_ID);
        String recordWhoId = record.getFieldValue(Record.Field.WHO_ID);
        // The Who pair is replaced only when the ids differ ignoring case: this WhoId "003abc" and
        // source "003ABC" leave both Who fields unchanged, while a null id here always takes the
        // source pair.
        if (whoId == null || !whoId.equalsIgnoreCase(recordWhoId)) {
            this.setFieldValue(Record.Field.WHO_ID, recordWhoId);
            this.setFieldValue(Record.Field.WHO, record.getFieldValue(Record.Field.WHO));
        }

        String whatId = this.getFieldValue(Record.Field.WHAT_ID);
        String recordWhatId = record.getFieldValue(Record.Field.WHAT_ID);
        if (whatId == null || !whatId.equalsIgnoreCase(recordWhatId)) {
            this.setFieldValue(Record.Field.WHAT_ID, recordWhatId);
            this.setFieldValue(Record.Field.WHAT, record.getFieldValue(Record.Field.WHAT));
        }

        this.setFieldValue(Record.Field.DESCRIPTION, record.getFieldValue(Record.Field.DESCRIPTION));
        this.setFieldValue(Record.Field.ACTIVITY_DATE, record.getFieldValue(Record.Field.ACTIVITY_DATE));
        this.setFieldValue(Record.Field.STATUS, record.getFieldValue(Record.Field.STATUS));
        this.setFieldValue(Record.Field.PRIORITY, record.getFieldValue(Record.Field.PRIORITY));
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Builds a fresh JSONObject on each call. Keys given through put with a null value are left
     * out, and putOpt skips nulls the same way.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(RECORD_ID, recordId);
            json.put(TYPE, type);
            // Prefers the cached object; otherwise parses the text, and if that parse throws, the
            // keys after this one are not added.
            json.put(FIELDS, (fieldsJson == null) ? ((fields == null) ? null : new JSONObject(fields)) : fieldsJson);
            json.putOpt(VALUE, value);
            json.putOpt(LABEL, label);
            json.putOpt(NAME, name);
            json.put(PERSON_ID, personId);
            json.put(COLUMN_CHECKSUM, checksum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        JSONObject json = toJson();
        return json.toString();
    }

    /**
     * Writes only non-null values, and writes fields as one JSON string value rather than a nested
     * object.
     */
    @Override
    public boolean write(JsonWriter writer) throws IOException {
        writer.beginObject();
        if (recordId != null) {
            writer.name(RECORD_ID).value(recordId);
        }
        if (type != null) {
            writer.name(TYPE).value(type);
        }
        if (fields != null) {
            writer.name(FIELDS).value(fields);
        }
        if (recordId != null) {
            writer.name(RECORD_ID).value(recordId);
        }
        if (value != null) {
            writer.name(VALUE).value(value);
        }
        if (label != null) {
            writer.name(LABEL).value(label);
        }
        if (name != null) {
            writer.name(NAME).value(name);
        }
        if (personId != null) {
            writer.name(PERSON_ID).value(personId);
        }
        if (checksum != null) {
            writer.name(COLUMN_CHECKSUM).value(checksum);
        }
        writer.endObject();
        return true;
    }

    /**
     * Used only by fromJson. Keys that are absent become null through optString with a null
     * default.
     */
    private Record(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        recordId = json.optString(RECORD_ID, null);
        type = json.optString(TYPE, null);
        // Keeps the parsed object as the cache and derives the text from it, so no second parse is
        // needed later.
        fieldsJson = json.optJSONObject(FIELDS);
        if (fieldsJson != null) {
            fields = fieldsJson.toString();
        }
        value = json.optString(VALUE, null);
        label = json.optString(LABEL, null);
        name = json.optString(NAME, null);
        personId = json.optString(PERSON_ID, null);
        checksum = json.optString(COLUMN_CHECKSUM, null);
    }

    /**
     * Parses fields once and caches the result; returns the fallback when fields is null. A parse
     * failure returns null instead of the fallback.
     */
    public String getFieldValue(String key, String fallback) {
        if (fieldsJson == null) {
            if (fields == null) {
                return fallback;
            }
            try {
                fieldsJson = new JSONObject(fields);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        String value = fieldsJson.optString(key, null);
        // Android org.json reports a JSON null as the text "null", so this check maps it to the
        // fallback: for {"Status":null}, getFieldValue("Status", "Open") returns "Open".
        if (value != null && !value.equalsIgnoreCase("null")) {
            return value;
        } else {
            return fallback;
        }
    }

    /**
     * Key names used inside the fields JSON object, spelled with the capitalisation the field
     * objects use.
     */
    public static class Field {
        public static final String ACCOUNT = "Account";
        public static final String ACCOUNT_ID = "AccountId";
        public static final String ACTIVITY_DATE = "ActivityDate";
        public static final String ADDRESS = "Address";
        public static final String AMOUNT = "Amount";
        public static final String ANNUAL_REVENUE = "AnnualRevenue";
        public static final String ASSISTANT_NAME = "AssistantName";
        public static final String ASSISTANT_PHONE = "AssistantPhone";
        public static final String BILLING_CITY = "BillingCity";
        public static final String BILLING_STATE = "BillingState";
        public static final String BILLING_STATE_CODE = "BillingStateCode";
        public static final String BIRTHDATE = "Birthdate";
        public static final String CITY = "City";
        public static final String CLOSE_DATE = "CloseDate";
        public static final String COMPANY = "Company";
        public static final String CONTACT_ID = "ContactId";
        public static final String COUNTRY = "Country";
        public static final String DEPARTMENT = "Department";
        public static final String DESCRIPTION = "Description";
        public static final String EMAIL = "Email";
        public static final String FAX = "Fax";
        public static final String FIRST_NAME = "FirstName";
        public static final String HOME_PHONE = "HomePhone";
        public static final String INDUSTRY = "Industry";
        public static final String IS_CLOSED = "IsClosed";
        public static final String IS_HIGH_PRIORITY = "IsHighPriority";
        public static final String LAST_NAME = "LastName";
        public static final String LEAD_ID = "LeadId";
        public static final String LEAD_SOURCE = "LeadSource";
        public static final String MAILING_ADDRESS = "MailingAddress";
        public static final String MAILING_CITY = "MailingCity";
        public static final String MAILING_COUNTRY = "MailingCountry";
        public static final String MAILING_POSTAL_CODE = "MailingPostalCode";
        public static final String MAILING_STATE = "MailingState";
        public static final String MAILING_STATE_CODE = "MailingStateCode";
        public static final String MAILING_STREET = "MailingStreet";
        public static final String MOBILE_PHONE = "MobilePhone";
        public static final String NAME = "Name";
        public static final String OTHER_ADDRESS = "OtherAddress";
        public static final String OTHER_CITY = "OtherCity";
        public static final String OTHER_COUNTRY = "OtherCountry";
        public static final String OTHER_PHONE = "OtherPhone";
        public static final String OTHER_POSTAL_CODE = "OtherPostalCode";
        public static final String OTHER_STATE = "OtherState";
        public static final String OTHER_STREET = "OtherStreet";
        public static final String OWNER_ID = "OwnerId";
        public static final String PERSON_ID = "PersonId";
        public static final String PHONE = "Phone";
        public static final String POSTAL_CODE = "PostalCode";
        public static final String PRIORITY = "Priority";
        public static final String RATING = "Rating";
        public static final String RECORD_TYPE_ID = "RecordTypeId";
        public static final String REPORTS_TO_ID = "ReportsToId";
        public static final String SALUTATION = "Salutation";
        public static final String STAGE_NAME = "StageName";
        public static final String STATE = "State";
        public static final String STATE_CODE = "StateCode";
        public static final String STATUS = "Status";
        public static final String STREET = "Street";
        public static final String SUBJECT = "Subject";
        public static final String TITLE = "Title";
        public static final String TYPE = "Type";
        public static final String WEBSITE = "Website";
        public static final String WHAT = "What";
        public static final String WHAT_ID = "WhatId";
        public static final String WHO = "Who";
        public static final String WHO_ID = "WhoId";
    }

    /**
     * Read-only view of a field whose value is a nested JSON object with an id, a type and its own
     * fields object.
     */
    public static class Reference {
        public static final String ID = "Id";
        public static final String NAME = "Name";
        public static final String RELATION_TYPE = "RelationType";
        public static final String TYPE = "type";
        private static final String FIELDS = "fields";

        private JSONObject fields;
        private String id;
        private String name;
        private String relationType;
        private String type;

        /**
         * optString without a default gives "" for a missing key, so id and type are empty rather
         * than null; name and relationType stay null when there is no nested fields object.
         */
        public Reference(JSONObject json) {
            if (json != null) {
                this.id = json.optString(ID);
                this.type = json.optString(TYPE);
                this.fields = json.optJSONObject(FIELDS);
                if (fields != null) {
                    this.name = fields.optString(NAME);
                    this.relationType = fields.optString(RELATION_TYPE);
                }
            }
        }

        /**
         * Unlike the constructor, this passes a null default, so a missing field gives null rather
         * than "".
         */
        public String getFieldValue(String field) {
            return (fields != null) ? fields.optString(field, null) : null;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getRelationType() {
            return relationType;
        }

        public String getType() {
            return type;
        }
    }

}
