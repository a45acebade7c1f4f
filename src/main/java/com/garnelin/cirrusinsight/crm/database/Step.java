/*
 * Holds one step's settings: number, type, name, date, trigger delay and time, three delivery
 * flags and a nested content object. These are moved between JSON text, a streaming JsonReader, a
 * JSONObject and an Android Parcel. Step(String) and read(JsonReader) both fill the fields, and
 * toJson() and toString() write them back out. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them. The JSON carries the delay under one of two keys, so it is
 * kept as one number plus a unit, MINUTES or DAYS, which toJson turns back into the matching key.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single step.
 */
public class Step extends CrmStreamObject implements Parcelable {

    /**
     * Log tag used by getContentBody and read.
     */
    private static final String TAG = "Step";

    //***** JSON Array Main Keys

    public static final String ID = "id";
    public static final String STEP_NUMBER = "stepNumber";
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String DATE = "date";
    private static final String TRIGGER_AFTER_DAYS = "triggerAfterDays";
    private static final String TRIGGER_AFTER_MINUTES = "triggerAfterMinutes";
    private static final String TRIGGER_AT_TIME = "triggerAtTime";
    public static final String ALLOW_WEEKEND_DELIVERY = "allowWeekendDelivery";
    public static final String KEEP_EMAILS_IN_THREAD = "keepEmailsInThread";
    public static final String SAVE_EMAILS_TO_DRAFT = "saveEmailsToDraft";
    public static final String DATA = "data";
    private static final String CONTENT = "content";

    //***** JSON Content Keys

    public class Content {
        private static final String ID = "id";
        private static final String SUBJECT = "subject";
        private static final String BODY = "body";
        private static final String TEMPLATE_ID = "templateId";
    }

    //***** Public Constants
    public static final String TYPE_BOOK_MEETING = "bookmeeting";
    public static final String TYPE_CALL = "call";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_TODO = "todo";

    /**
     * Values of triggerAfterTimeUnit, chosen by which JSON key carried the delay. MINUTES is 0, so
     * a step built without a delay defaults to minutes.
     */
    public static final int MINUTES = 0;
    public static final int DAYS = 1;

    /**
     * Creator - required by Parcelable.
     */
    public static final Creator<Step> CREATOR = new Creator<Step>() {
        @Override
        public Step createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which depends on writeToParcel's field order.
            return new Step(in);
        }

        @Override
        public Step[] newArray(int size) {
            return new Step[size];
        }
    };

    /**
     * A Step ID of zero is reserved and invalid.
     */
    public static final int INVALID_ID = 0;

    private int id;
    private int stepNumber;
    private String type;
    private String name;
    private String date;
    /**
     * One of MINUTES or DAYS, set together with triggerAfterTime wherever the delay is parsed.
     */
    private int triggerAfterTimeUnit;
    private int triggerAfterTime; // the unit (minutes or days) is specified in triggerAfterTimeUnit
    private String triggerAtTime;
    private boolean allowWeekendDelivery;
    private boolean keepEmailsInThread;
    private boolean saveEmailsToDraft;
    /**
     * Raw nested JSON read by the getContent* methods. It stays null when the source has no object
     * under "content".
     */
    private JSONObject content;

    /**
     * Default constructor.
     */
    public Step() {
        // Only id is set; the other ints stay 0, strings null and booleans false.
        id = INVALID_ID;
    }

    /**
     * Populates a step from a JSON string that contains a step object. Default values may
     * indicate that the value was not present in the JSON string.
     *
     * @param jsonString A JSON string.
     */
    public Step(String jsonString) {
        // A null string leaves every field at its Java default, including id 0, which equals
        // INVALID_ID.
        if(jsonString != null) {
            try {
                JSONObject stepObject = new JSONObject(jsonString);
                // optString returns an empty string for a missing key, so type, name, date and
                // triggerAtTime are never null on this path, unlike the JsonReader and Parcel
                // paths.
                id = stepObject.optInt(ID, INVALID_ID);
                stepNumber = stepObject.optInt(STEP_NUMBER);
                type = stepObject.optString(TYPE);
                name = stepObject.optString(NAME);
                date = stepObject.optString(DATE);
                // A positive days value wins. For example,
                // {"triggerAfterDays":2,"triggerAfterMinutes":30} gives 2 DAYS, while
                // {"triggerAfterDays":0,"triggerAfterMinutes":30} gives 30 MINUTES. When neither
                // key is present, the result is 0 MINUTES.
                triggerAfterTime = stepObject.optInt(TRIGGER_AFTER_DAYS);
                if(triggerAfterTime > 0) {
                    triggerAfterTimeUnit = DAYS;
                } else {
                    triggerAfterTime = stepObject.optInt(TRIGGER_AFTER_MINUTES);
                    triggerAfterTimeUnit = MINUTES;
                }
                triggerAtTime = stepObject.optString(TRIGGER_AT_TIME);
                allowWeekendDelivery = stepObject.optBoolean(ALLOW_WEEKEND_DELIVERY);
                keepEmailsInThread = stepObject.optBoolean(KEEP_EMAILS_IN_THREAD);
                saveEmailsToDraft = stepObject.optBoolean(SAVE_EMAILS_TO_DRAFT);
                content = stepObject.optJSONObject(CONTENT);
            } catch (JSONException e) {
                // Only the JSONObject constructor here throws, so malformed text leaves every
                // field at its default.
                e.printStackTrace();
            }
        }
    }

    /**
     * Must read in exactly the order writeToParcel writes; changing one without the other shifts
     * every later field.
     */
    protected Step(Parcel in) {
        id = in.readInt();
        stepNumber = in.readInt();
        type = in.readString();
        name = in.readString();
        date = in.readString();
        triggerAfterTime = in.readInt();
        triggerAfterTimeUnit = in.readInt();
        triggerAtTime = in.readString();
        // Each boolean travels as one byte, and any nonzero value reads as true.
        allowWeekendDelivery = in.readByte() != 0;
        keepEmailsInThread = in.readByte() != 0;
        saveEmailsToDraft = in.readByte() != 0;
        // Null when writeToParcel had no content to write, leaving content null.
        String jsonString = in.readString();
        if(jsonString != null) {
            try {
                content = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up an object under "body" inside content and returns that object's "body" string. The
     * result is null if content, the inner object or the string is absent.
     */
    public String getContentBody() {
        String body = null;
        if(content != null) {
            JSONObject object = content.optJSONObject("body");
            if(object != null) {
                body = object.optString("body", null);
            }
        }
        Log.i(TAG, "body = " + body);
        return body;
    }

    public int getContentId() {
        // 0 is returned when there is no content or its "id" is missing or not numeric.
        int contentId = 0;
        if(content != null) {
            contentId = content.optInt("id", 0);
        }
        return contentId;
    }

    public String getContentSubject() {
        String subject = null;
        if(content != null) {
            // The null fallback makes a missing subject null rather than an empty string.
            subject = content.optString("subject", null);
        }
        return subject;
    }

    public String getContentTemplateId() {
        String templateId = null;
        if(content != null) {
            // Null when there is no content or no "templateId" inside it.
            templateId = content.optString("templateId", null);
        }
        return templateId;
    }

    public String getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public int getTriggerAfterTime() {
        return triggerAfterTime;
    }

    public int getTriggerAfterTimeUnit() {
        return triggerAfterTimeUnit;
    }

    public String getTriggerAtTime() {
        return triggerAtTime;
    }

    public String getType() {
        return type;
    }

    public boolean isAllowWeekendDelivery() {
        return allowWeekendDelivery;
    }

    public boolean isKeepEmailsInThread() {
        return keepEmailsInThread;
    }

    public boolean isSaveEmailsToDraft() {
        return saveEmailsToDraft;
    }

    /**
     * Keys may come in any order and each one overwrites its field. As in Step(String), a positive
     * triggerAfterDays wins over triggerAfterMinutes whatever their order. Unknown keys are skipped
     * so the reader stays on the next name.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            if(name.equals(ID)) {
                id = reader.nextInt();
            } else if(name.equals(STEP_NUMBER)) {
                stepNumber = reader.nextInt();
            } else if(name.equals(TYPE)) {
                type = reader.nextString();
            } else if(name.equals(NAME)) {
                this.name = reader.nextString();
            } else if(name.equals(DATE)) {
                this.date = reader.nextString();
            } else if(name.equals(TRIGGER_AFTER_DAYS)) {
                int days = reader.nextInt();
                if(days > 0) {
                    triggerAfterTime = days;
                    triggerAfterTimeUnit = DAYS;
                }
            } else if(name.equals(TRIGGER_AFTER_MINUTES)) {
                int minutes = reader.nextInt();
                // Minutes apply only if no positive days value is already stored. For example,
                // "triggerAfterDays":3 followed by "triggerAfterMinutes":15 keeps 3 DAYS, and the
                // reverse order also ends at 3 DAYS.
                if(triggerAfterTimeUnit != DAYS || triggerAfterTime <= 0) {
                    triggerAfterTime = minutes;
                    triggerAfterTimeUnit = MINUTES;
                }
            } else if(name.equals(TRIGGER_AT_TIME)) {
                triggerAtTime = reader.nextString();
            } else if(name.equals(ALLOW_WEEKEND_DELIVERY)) {
                allowWeekendDelivery = readBoolean(reader);
            } else if(name.equals(KEEP_EMAILS_IN_THREAD)) {
                keepEmailsInThread = readBoolean(reader);
            } else if(name.equals(SAVE_EMAILS_TO_DRAFT)) {
                this.saveEmailsToDraft = readBoolean(reader);
            } else if(name.equals(CONTENT)) {
                content = readObject(reader);
                Log.i(TAG, "content = " + content.toString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Always reports success; malformed input surfaces as an exception from the reader
        // instead.
        return true;
    }

    /**
     * Converts to a JSONObject.
     *
     * @return A JSONObject.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID, id);
            jsonObject.put(STEP_NUMBER, stepNumber);
            // JSONObject.put with a null value leaves the key out, so null type, name, date,
            // triggerAtTime or content produce no key.
            jsonObject.put(TYPE, type);
            jsonObject.put(NAME, name);
            jsonObject.put(DATE, date);
            // A zero or negative delay writes neither trigger key. A positive one writes only the
            // key for its unit, so 30 MINUTES becomes "triggerAfterMinutes":30, which Step(String)
            // reads back as the same delay.
            if(triggerAfterTime > 0) {
                String key = (triggerAfterTimeUnit == DAYS) ? TRIGGER_AFTER_DAYS :
                        TRIGGER_AFTER_MINUTES;
                jsonObject.put(key, triggerAfterTime);
            }
            jsonObject.put(TRIGGER_AT_TIME, triggerAtTime);
            jsonObject.put(ALLOW_WEEKEND_DELIVERY, allowWeekendDelivery);
            jsonObject.put(KEEP_EMAILS_IN_THREAD, keepEmailsInThread);
            jsonObject.put(SAVE_EMAILS_TO_DRAFT, saveEmailsToDraft);
            jsonObject.put(CONTENT, content);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Converts to a JSON string.
     *
     * @return A JSON string.
     */
    @Override
    public String toString() {
        // Produces text that Step(String) can parse back into an equivalent step.
        return toJson().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the Parcel layout read by Step(Parcel).
        dest.writeInt(id);
        dest.writeInt(stepNumber);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(date);
        dest.writeInt(triggerAfterTime);
        dest.writeInt(triggerAfterTimeUnit);
        dest.writeString(triggerAtTime);
        dest.writeByte((byte) (allowWeekendDelivery ? 1 : 0));
        dest.writeByte((byte) (keepEmailsInThread ? 1 : 0));
        dest.writeByte((byte) (saveEmailsToDraft ? 1 : 0));
        // Always written so the reader stays in step; null when there is no content
        dest.writeString(content != null ? content.toString() : null);
    }

    /**
     * Comparator class for sorting Step objects by their step number.
     */
    public static class StepNumberComparator implements Comparator<Step> {

        @Override
        public int compare(Step lhs, Step rhs) {
            // Negative when lhs has the smaller step number, so sorting with this comparator puts
            // steps in ascending step order.
            return lhs.getStepNumber() - rhs.getStepNumber();
        }
    }
}
