/*
 * Holds one action item record: its flight, stage and step identifiers, dates, status, the person
 * it concerns and any pause data. It converts between four forms: a streamed JSON object consumed
 * by read, a JSON string parsed by the String constructor, a JSONObject built by toJson, and an
 * Android Parcel. The same key constants drive read, toJson and the String constructor, so text
 * produced by toJson can be parsed back by that constructor. The nested person is handed to User
 * for every form, while pauseData stays an untyped JSONObject of which only pausedAt is
 * interpreted. writeToParcel and the Parcel constructor must list fields in the same order.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionItem extends CrmStreamObject implements Parcelable {

    /**
     * Values expected in actionType; nothing here checks them, and actionType holds whatever
     * string the source supplied.
     */
    public static final String ACTION_TYPE_DRAFT = "draft";
    public static final String ACTION_TYPE_REPLY = "reply";
    public static final String ACTION_TYPE_CALL = "call";
    public static final String ACTION_TYPE_TODO = "todo";
    public static final String ACTION_TYPE_AUTO_EMAIL = "auto_email";
    public static final String ACTION_TYPE_MANUAL_EMAIL = "manual_email";
    public static final String ACTION_TYPE_BOOK_MEETING_DRAFT = "bookmeeting_draft";
    public static final String ACTION_TYPE_BOOK_MEETING_REPLY = "bookmeeting_reply";
    public static final String ACTION_TYPE_BOOK_MEETING_AUTO_EMAIL = "bookmeeting_auto_email";
    public static final String ACTION_TYPE_BOOK_MEETING_MANUAL_EMAIL = "bookmeeting_manual_email";

    /**
     * Values expected in flightStatus; setFlightStatus accepts any string without comparing it
     * against these.
     */
    public static final String FLIGHT_STATUS_NOT_STARTED = "not_started";
    public static final String FLIGHT_STATUS_PAUSED = "paused";
    public static final String FLIGHT_STATUS_IN_PROGRESS = "in_progress";
    public static final String FLIGHT_STATUS_FINISHED = "finished";
    public static final String FLIGHT_STATUS_REPLY_RECEIVED = "reply_received";

    /**
     * JSON key names shared by read, toJson and the String constructor, so changing one changes
     * the format accepted and produced by all three.
     */
    private static final String ACTION_TYPE = "actionType";
    private static final String DRAFT_ID = "draftId";
    private static final String DUE_DATE = "dueDate";
    private static final String ORIGINAL_DUE_DATE = "originalDueDate";
    private static final String FLIGHT_ID = "flightId";
    public static final String FLIGHT_PLAN_ID = "flightPlanId";
    private static final String FLIGHT_PLAN_NAME = "flightPlanName";
    private static final String FLIGHT_STATUS = "flightStatus";
    private static final String IS_DRAFT = "isDraft";
    private static final String MESSAGE_ID = "messageId";
    private static final String NEXT_TRANSITION_KEY = "nextTransitionKey";
    private static final String PAUSE_DATA = "pauseData";
    private static final String PERSON = "person";
    private static final String PERSON_ID = "personId";
    private static final String STAGE_ID = "stageId";
    private static final String STAGE_TYPE = "stageType";
    private static final String STEP_ID = "stepId";
    private static final String STEP_NAME = "stepName";
    private static final String STEP_NUMBER = "stepNumber";
    private static final String STEP_TYPE = "stepType";
    private static final String SUBJECT = "subject";
    private static final String TIMEZONE = "timezone";
    private static final String USER_ID = "userId";
    private static final String WHAT_ID = "whatId";

    /**
     * Stays null unless the source held a person object; the person-based getters then return
     * null.
     */
    private User person;

    private String actionType;
    private String draftId;
    private String dueDate;
    private String originalDueDate;
    /**
     * Numeric ids default to 0 when absent from the source, so 0 cannot be told apart from a
     * missing value.
     */
    private int flightId;
    private int flightPlanId;
    private String flightPlanName;
    private String flightStatus;
    private boolean isDraft;
    private String messageId;
    private String nextTransitionKey;
    /**
     * Kept as raw JSON; only its pausedAt entry is read back, by getPausedAtTime.
     */
    private JSONObject pauseData;
    private String personId;
    private int stageId;
    private String stageType;
    private int stepId;
    private int stepNumber;
    private String stepName;
    private String stepType;
    private String subject;
    private String timezone;
    private String userId;
    private String whatId;

    /**
     * Leaves every field at its default so a later call to read can fill the item from a stream.
     */
    public ActionItem() {

    }

    /**
     * Creates a fresh User and lets its read parse the person value at the reader's current
     * position; the loop in read then continues with the next key.
     */
    private User readUser(JsonReader reader) throws IOException {
        User user = new User();

        user.read(reader);
        return user;
    }

    public String getActionType() {
        return actionType;
    }

    public String getDraftId() {
        return draftId;
    }

    public String getDueDate() {
        return dueDate;
    }

    public int getFlightId() {
        return flightId;
    }

    public int getFlightPlanId() {
        return flightPlanId;
    }

    public String getFlightPlanName() {
        return flightPlanName;
    }

    public String getFlightStatus() {
        return flightStatus;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getNextTransitionKey() {
        return nextTransitionKey;
    }

    public String getOriginalDueDate() {
        return originalDueDate;
    }

    /**
     * Returns null both when the item has no pause data and when pauseData lacks a pausedAt entry.
     */
    public String getPausedAtTime() {
        if (null != pauseData) {
            return pauseData.optString("pausedAt", null);
        } else {
            return null;
        }
    }

    public User getPerson() {
        return person;
    }

    public String getPersonEmail() {
        return null != person ? person.getEmail() : null;
    }

    /**
     * Prefers the top-level personId; when the source lacked it, falls back to the nested person's
     * id, and gives null when neither is present.
     */
    public String getPersonId() {
        if (null != personId) {
            return personId;
        } else {
            return null != person ? person.getId() : null;
        }
    }

    public String getPersonName() {
        return null != person ? person.getName() : null;
    }

    public int getStageId() {
        return stageId;
    }

    public String getStageType() {
        return stageType;
    }

    public int getStepId() {
        return stepId;
    }

    public String getStepName() {
        return stepName;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public String getStepType() {
        return stepType;
    }

    public String getSubject() {
        return subject;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getUserId() {
        return userId;
    }

    public String getWhatId() {
        return whatId;
    }

    public boolean isDraft() {
        return isDraft;
    }

    /**
     * Consumes one JSON object, assigning each recognised key to its field. Unknown keys are
     * passed over with skipValue so the reader stays aligned on the next name. Fields absent from
     * the input keep their current values, and the method returns true whenever it does not throw.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(STAGE_ID)) {
                stageId = reader.nextInt();
            } else if (name.equals(FLIGHT_ID)) {
                flightId = reader.nextInt();
            } else if (name.equals(FLIGHT_PLAN_ID)) {
                flightPlanId = reader.nextInt();
            } else if (name.equals(STAGE_TYPE)) {
                stageType = reader.nextString();
            } else if (name.equals(USER_ID)) {
                userId = reader.nextString();
            } else if (name.equals(FLIGHT_STATUS)) {
                flightStatus = reader.nextString();
            } else if (name.equals(MESSAGE_ID)) {
                messageId = reader.nextString();
            } else if (name.equals(PERSON_ID)) {
                personId = reader.nextString();
            } else if (name.equals(DUE_DATE)) {
                dueDate = reader.nextString();
            } else if (name.equals(ORIGINAL_DUE_DATE)) {
                originalDueDate = reader.nextString();
            } else if (name.equals(FLIGHT_PLAN_NAME)) {
                flightPlanName = reader.nextString();
            } else if (name.equals(SUBJECT)) {
                subject = reader.nextString();
            } else if (name.equals(STEP_ID)) {
                stepId = reader.nextInt();
            } else if (name.equals(STEP_TYPE)) {
                stepType = reader.nextString();
            } else if (name.equals(STEP_NAME)) {
                stepName = reader.nextString();
            } else if (name.equals(STEP_NUMBER)) {
                stepNumber = reader.nextInt();
            } else if (name.equals(TIMEZONE)) {
                timezone = reader.nextString();
            } else if (name.equals(IS_DRAFT)) {
                // Booleans go through the inherited readBoolean helper rather than the reader
                // directly.
                isDraft = readBoolean(reader);
            } else if (name.equals(ACTION_TYPE)) {
                actionType = reader.nextString();
            } else if (name.equals(DRAFT_ID)) {
                draftId = reader.nextString();
            } else if (name.equals(NEXT_TRANSITION_KEY)) {
                nextTransitionKey = reader.nextString();
            } else if (name.equals(PERSON)) {
                person = readUser(reader);
            } else if (name.equals(PAUSE_DATA)) {
                // The pause object is read whole by the inherited readObject helper into a
                // JSONObject rather than into typed fields.
                pauseData = readObject(reader);
            } else if (name.equals(WHAT_ID)) {
                whatId = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        // The loop above stops only once hasNext reports no further keys, so this closes exactly
        // the object begun at the top.
        reader.endObject();
        return true;
    }

    /**
     * Rebuilds pauseData from the string writeToParcel stored for it; a null string gives null,
     * and an unparsable string also gives null after its stack trace is printed.
     */
    protected JSONObject readJsonObject(Parcel in) {
        String jsonStr = in.readString();
        JSONObject jsonObj = null;
        if (null != jsonStr) {
            try {
                jsonObj = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObj;
    }

    public void setFlightStatus(String flightStatus) {
        this.flightStatus = flightStatus;
    }

    /**
     * Puts every field under the same keys read uses. A null value passed to put drops the key
     * instead of storing JSON null, so unset strings and a missing pauseData do not appear, while
     * int ids are always written, as 0 when unset. A JSONException is printed and the partly
     * filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject actionItem = new JSONObject();
        try {
            actionItem.put(ACTION_TYPE, actionType);
            actionItem.put(DRAFT_ID, draftId);
            actionItem.put(DUE_DATE, dueDate);
            actionItem.put(FLIGHT_ID, flightId);
            actionItem.put(FLIGHT_PLAN_ID, flightPlanId);
            actionItem.put(FLIGHT_PLAN_NAME, flightPlanName);
            actionItem.put(FLIGHT_STATUS, flightStatus);
            actionItem.put(IS_DRAFT, isDraft);
            actionItem.put(MESSAGE_ID, messageId);
            actionItem.put(NEXT_TRANSITION_KEY, nextTransitionKey);
            actionItem.put(ORIGINAL_DUE_DATE, originalDueDate);
            actionItem.put(PAUSE_DATA, pauseData);
            // person is added only when present, in the form User.toJson returns.
            if (person != null) {
                actionItem.put(PERSON, person.toJson());
            }
            actionItem.put(PERSON_ID, personId);
            actionItem.put(STAGE_ID, stageId);
            actionItem.put(STAGE_TYPE, stageType);
            actionItem.put(STEP_ID, stepId);
            actionItem.put(STEP_NAME, stepName);
            actionItem.put(STEP_NUMBER, stepNumber);
            actionItem.put(STEP_TYPE, stepType);
            actionItem.put(SUBJECT, subject);
            actionItem.put(TIMEZONE, timezone);
            actionItem.put(USER_ID, userId);
            actionItem.put(WHAT_ID, whatId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return actionItem;
    }

    /**
     * Renders the item as its toJson text, so logged output uses the same keys the parsers accept.
     */
    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Groups key names used inside the pauseData object; PAUSED_AT names the same key that
     * getPausedAtTime reads as a literal.
     */
    public class PauseData {
        private static final String DUE_DATE = "dueDate";
        private static final String ORIGINAL_TIMER = "originalTimer";
        private static final String PAUSED_AT = "pausedAt";
    }

    //===============================================================================
    // Implementation of the Parcelable interface
    //===============================================================================

    public static final Parcelable.Creator<ActionItem> CREATOR = new Parcelable.Creator<ActionItem>() {
        // Android calls this to rebuild an item from a parcel; it delegates to the Parcel
        // constructor.
        public ActionItem createFromParcel(Parcel in) {
            return new ActionItem(in);
        }

        public ActionItem[] newArray(int size) {
            return new ActionItem[size];
        }
    };

    /**
     * 0 because nothing written into the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back one by one; adding,
     * removing or reordering a write without the matching read shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actionType);
        dest.writeString(draftId);
        dest.writeString(dueDate);
        dest.writeInt(flightId);
        dest.writeInt(flightPlanId);
        dest.writeString(flightPlanName);
        dest.writeString(flightStatus);
        // isDraft travels as one byte, 1 or 0, and the constructor treats any nonzero byte as
        // true.
        dest.writeByte((byte) (isDraft ? 1 : 0));
        dest.writeString(messageId);
        dest.writeString(nextTransitionKey);
        dest.writeString(originalDueDate);
        // JSONObject is not Parcelable, so pauseData is written as its JSON text, or as a null
        // string when absent, for readJsonObject to parse.
        dest.writeString(null != pauseData ? pauseData.toString() : null);
        // person is written as a nested Parcelable; a null person is allowed here.
        dest.writeParcelable(person, flags);
        dest.writeString(personId);
        dest.writeInt(stageId);
        dest.writeString(stageType);
        dest.writeInt(stepId);
        dest.writeString(stepName);
        dest.writeInt(stepNumber);
        dest.writeString(stepType);
        dest.writeString(subject);
        dest.writeString(timezone);
        dest.writeString(userId);
        dest.writeString(whatId);
    }

    /**
     * Parses text such as toJson produces. Missing strings become null, missing ints 0 and a
     * missing isDraft false; a null argument or malformed JSON leaves every field at those
     * defaults, with the parse error printed.
     */
    public ActionItem(String jsonStr) {
        if (null != jsonStr) {
            try {
                JSONObject actionItem = new JSONObject(jsonStr);
                actionType = actionItem.optString(ACTION_TYPE, null);
                draftId = actionItem.optString(DRAFT_ID, null);
                dueDate = actionItem.optString(DUE_DATE, null);
                flightId = actionItem.optInt(FLIGHT_ID, 0);
                flightPlanId = actionItem.optInt(FLIGHT_PLAN_ID, 0);
                flightPlanName = actionItem.optString(FLIGHT_PLAN_NAME, null);
                flightStatus = actionItem.optString(FLIGHT_STATUS, null);
                isDraft = actionItem.optBoolean(IS_DRAFT, false);
                messageId = actionItem.optString(MESSAGE_ID, null);
                nextTransitionKey = actionItem.optString(NEXT_TRANSITION_KEY, null);
                originalDueDate = actionItem.optString(ORIGINAL_DUE_DATE, null);
                pauseData = actionItem.optJSONObject(PAUSE_DATA);
                // person is created only when the value is a JSON object; any other value leaves
                // it null.
                JSONObject personObj = actionItem.optJSONObject(PERSON);
                if (personObj != null) {
                    person = new User(personObj);
                }
                personId = actionItem.optString(PERSON_ID, null);
                stageId = actionItem.optInt(STAGE_ID, 0);
                stageType = actionItem.optString(STAGE_TYPE, null);
                stepId = actionItem.optInt(STEP_ID, 0);
                stepName = actionItem.optString(STEP_NAME, null);
                stepNumber = actionItem.optInt(STEP_NUMBER, 0);
                stepType = actionItem.optString(STEP_TYPE, null);
                subject = actionItem.optString(SUBJECT, null);
                timezone = actionItem.optString(TIMEZONE, null);
                userId = actionItem.optString(USER_ID, null);
                whatId = actionItem.optString(WHAT_ID, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    protected ActionItem(Parcel in) {
        actionType = in.readString();
        draftId = in.readString();
        dueDate = in.readString();
        flightId = in.readInt();
        flightPlanId = in.readInt();
        flightPlanName = in.readString();
        flightStatus = in.readString();
        isDraft = in.readByte() != 0;
        messageId = in.readString();
        nextTransitionKey = in.readString();
        originalDueDate = in.readString();
        pauseData = readJsonObject(in);
        // User's class loader is passed so the parcel can instantiate the nested User.
        person = in.readParcelable(User.class.getClassLoader());
        personId = in.readString();
        stageId = in.readInt();
        stageType = in.readString();
        stepId = in.readInt();
        stepName = in.readString();
        stepNumber = in.readInt();
        stepType = in.readString();
        subject = in.readString();
        timezone = in.readString();
        userId = in.readString();
        whatId = in.readString();
    }
}
