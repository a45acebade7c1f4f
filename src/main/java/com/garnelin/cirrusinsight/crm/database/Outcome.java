/*
 * Models a flight-plan outcome that can be built from a JSON string with org.json, streamed in
 * with JsonReader, written back out with toJson and passed as a Parcelable. The trigger delay is
 * held as an amount plus a unit: a positive day count wins, otherwise minutes are used, and both
 * the JSON-string constructor and read() follow that rule. The flight plan and metrics stay as raw
 * JSONObjects, and getters pull the plan name and total goal value out of them. The parcel carries
 * the flight plan as a string but not the metrics.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Outcome extends CrmStreamObject implements Parcelable {
    /**
     * Marks an outcome whose id is not yet known; the no-argument constructor and a JSON string
     * without "id" both produce it.
     */
    public static final int INVALID_ID = -1;

    // Keys used for JSON object
    public static final String ID = "id";
    public static final String LABEL = "label";
    public static final String DESCRIPTION = "description";
    public static final String VALUE = "value";
    public static final String VALUE_UNIT = "valueUnit";
    public static final String INDICATION = "indication";
    public static final String TRIGGER_AFTER_DAYS = "triggerAfterDays";
    public static final String TRIGGER_AFTER_MINUTES = "triggerAfterMinutes";
    public static final String TRIGGER_AT_TIME = "triggerAtTime";
    public static final String FLIGHT_PLAN_ID = "flightPlanId";
    public static final String FLIGHT_PLAN = "flightPlan";
    public static final String NAME = "name";
    public static final String METRICS = "metrics";
    public static final String DATA = "data";
    public static final String POSITIVE = "positive";
    public static final String NEGATIVE = "negative";
    public static final String TOTAL_GOAL_VALUE = "totalGoalValue";

    // The unit of time used in trigger after time
    public static final int MINUTES = 0;
    public static final int DAYS = 1;

    // Fields of this object
    private int id;
    private String label;
    private String description;
    private String value;
    private String valueUnit;
    private String indication;
    /**
     * The amount, read together with triggerAfterTimeUnit (MINUTES or DAYS); 0 means no relative
     * trigger.
     */
    private int triggerAfterTime;
    private int triggerAfterTimeUnit;
    private String triggerAtTime;
    private int flightPlanId;
    /**
     * Kept as raw JSON; only its "name" member is read back, in getFlightPlanName.
     */
    private JSONObject flightPlan;
    private JSONObject metrics;

    /**
     * Other fields keep Java defaults, so the unit starts at 0, which equals MINUTES.
     */
    public Outcome() {
        this.id = INVALID_ID;
    }

    /**
     * Constructs an Outcome object initialized from a JSON string
     *
     * @param jsonString
     *            Serialized form of a JSON object as a string
     */
    public Outcome(String jsonString) {
        // A null string leaves every field at its Java default, including id at 0 rather than
        // INVALID_ID.
        if (jsonString != null) {
            try {
                JSONObject json = new JSONObject(jsonString);

                this.id = json.optInt(ID, INVALID_ID);
                // org.json's optString yields an empty string for a missing key, so these fields
                // become "" rather than null.
                this.label = json.optString(LABEL);
                this.description = json.optString(DESCRIPTION);
                this.value = json.optString(VALUE);
                this.valueUnit = json.optString(VALUE_UNIT);
                this.indication = json.optString(INDICATION);
                // Days win when positive: {"triggerAfterDays":2,"triggerAfterMinutes":30} gives 2
                // DAYS, while {"triggerAfterDays":0,"triggerAfterMinutes":30} gives 30 MINUTES.
                this.triggerAfterTime = json.optInt(Outcome.TRIGGER_AFTER_DAYS);
                if (this.triggerAfterTime > 0) {
                    this.triggerAfterTimeUnit = DAYS;
                } else {
                    this.triggerAfterTime = json.optInt(TRIGGER_AFTER_MINUTES);
                    this.triggerAfterTimeUnit = MINUTES;
                }
                this.triggerAtTime = json.optString(TRIGGER_AT_TIME);
                this.flightPlanId = json.optInt(FLIGHT_PLAN_ID);
                this.flightPlan = json.optJSONObject(FLIGHT_PLAN);
                this.metrics = json.optJSONObject(METRICS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Getters */
    public String getDescription() {
        return description;
    }

    public int getFlightPlanId() {
        return flightPlanId;
    }

    /**
     * Returns null when there is no flight plan or it has no "name" member.
     */
    public String getFlightPlanName() {
        String name = null;

        if (this.flightPlan != null) {
            name = this.flightPlan.optString(NAME, null);
        }

        return name;
    }

    public int getId() {
        return id;
    }

    public String getIndication() {
        return indication;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Same lookup pattern as getFlightPlanName, reading "totalGoalValue" from the metrics object.
     */
    public String getTotalGoalValue() {
        String result = null;

        if (this.metrics != null) {
            result = this.metrics.optString(TOTAL_GOAL_VALUE, null);
        }

        return result;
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

    public String getValue() {
        return value;
    }

    public String getValueUnit() {
        return valueUnit;
    }

    /**
     * Reads a JSON string serializing an Outcome object
     *
     * @param reader
     *            A reader streaming content from an input source
     * @throws IOException
     *             Problem with reading data from the input stream
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        // Unlike the string constructor, missing string keys stay null here.
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals(Outcome.ID)) {
                this.id = reader.nextInt();
            } else if (name.equals(Outcome.LABEL)) {
                this.label = reader.nextString();
            } else if (name.equals(Outcome.DESCRIPTION)) {
                this.description = reader.nextString();
            } else if (name.equals(Outcome.VALUE)) {
                this.value = reader.nextString();
            } else if (name.equals(Outcome.VALUE_UNIT)) {
                this.valueUnit = reader.nextString();
            } else if (name.equals(Outcome.INDICATION)) {
                this.indication = reader.nextString();
            } else if (name.equals(Outcome.TRIGGER_AFTER_DAYS)) {
                // A positive day count overrides any minutes already read; minutes 30 then days 2
                // ends as 2 DAYS.
                int days = reader.nextInt();
                if (days > 0) {
                    this.triggerAfterTime = days;
                    this.triggerAfterTimeUnit = DAYS;
                }
            } else if (name.equals(Outcome.TRIGGER_AFTER_MINUTES)) {
                int minutes = reader.nextInt();
                // Minutes apply unless a positive day count is already set; days 2 then minutes 30
                // keeps 2 DAYS, and days 0 then minutes 30 gives 30 MINUTES.
                if (this.triggerAfterTimeUnit != DAYS || this.triggerAfterTime <= 0) {
                    this.triggerAfterTime = minutes;
                    this.triggerAfterTimeUnit = MINUTES;
                }
            } else if (name.equals(Outcome.TRIGGER_AT_TIME)) {
                this.triggerAtTime = reader.nextString();
            } else if (name.equals(Outcome.FLIGHT_PLAN_ID)) {
                this.flightPlanId = reader.nextInt();
            } else if (name.equals(Outcome.FLIGHT_PLAN)) {
                this.flightPlan = this.readObject(reader);
            } else if (name.equals(Outcome.METRICS)) {
                this.metrics = this.readObject(reader);
            } else {
                // Skipping the whole unknown value keeps the reader positioned on the next name.
                reader.skipValue();
            }
        }

        reader.endObject();

        return true;
    }

    /**
     * Returns a JSON representation of this object
     *
     * @return A JSON value
     */
    public JSONObject toJson() {
        // Produces JSON the string constructor can read back, including the trigger unit.
        JSONObject json = new JSONObject();

        try {
            json.put(ID, this.id);
            json.put(LABEL, this.label);
            json.put(DESCRIPTION, this.description);
            json.put(VALUE, this.value);
            json.put(VALUE_UNIT, this.valueUnit);
            json.put(INDICATION, this.indication);
            // Only one trigger key is written, named after the unit: 2 DAYS becomes
            // "triggerAfterDays":2. A zero amount writes neither key, which parses back as 0
            // MINUTES.
            if (this.triggerAfterTime > 0) {
                json.put((this.triggerAfterTimeUnit == DAYS) ? TRIGGER_AFTER_DAYS : TRIGGER_AFTER_MINUTES,
                        this.triggerAfterTime);
            }
            // org.json's put with a null value removes the key, so null fields are simply absent
            // from the output.
            json.put(TRIGGER_AT_TIME, this.triggerAtTime);
            json.put(FLIGHT_PLAN_ID, this.flightPlanId);
            json.put(FLIGHT_PLAN, this.flightPlan);
            json.put(METRICS, this.metrics);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Returns a string representation of this object
     *
     * @return String representation
     */
    @Override
    public String toString() {
        // Builds the JSON on each call, so the text reflects the current fields.
        return toJson().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor; a copy rebuilt from a parcel has null metrics, so
     * its getTotalGoalValue returns null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.label);
        dest.writeString(this.description);
        dest.writeString(this.value);
        dest.writeString(this.valueUnit);
        dest.writeString(this.indication);
        dest.writeInt(this.triggerAfterTime);
        dest.writeInt(this.triggerAfterTimeUnit);
        dest.writeString(this.triggerAtTime);
        dest.writeInt(this.flightPlanId);

        // A JSONObject cannot be written to a Parcel directly, so it travels as its JSON text,
        // with null meaning no plan.
        String flightPlanString = (this.flightPlan != null) ? this.flightPlan.toString() : null;

        dest.writeString(flightPlanString);
    }

    protected Outcome(Parcel in) {
        this.id = in.readInt();
        this.label = in.readString();
        this.description = in.readString();
        this.value = in.readString();
        this.valueUnit = in.readString();
        this.indication = in.readString();
        this.triggerAfterTime = in.readInt();
        this.triggerAfterTimeUnit = in.readInt();
        this.triggerAtTime = in.readString();
        this.flightPlanId = in.readInt();

        // A malformed string is caught below and leaves flightPlan null.
        String flightPlanString = in.readString();

        if (flightPlanString != null) {
            try {
                this.flightPlan = new JSONObject(flightPlanString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Android looks up this static field by name to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<Outcome> CREATOR = new Parcelable.Creator<Outcome>() {
        @Override
        public Outcome createFromParcel(Parcel source) {
            return new Outcome(source);
        }

        @Override
        public Outcome[] newArray(int size) {
            return new Outcome[size];
        }
    };
}
