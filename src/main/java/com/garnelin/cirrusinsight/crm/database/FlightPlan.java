/*
 * Parses a flight plan's JSON object into a Parcelable value. read assigns scalar keys directly
 * and hands the outcomes, activities and defaultOutcome objects to readOutcomes, readActivities
 * and Outcome.read. The counts in the outcomes and activities objects land in fixed-size int
 * arrays indexed by the public OUTCOME_ and ACTIVITY_ constants. Unknown keys are skipped at every
 * level, and writeToParcel and the Parcel constructor share one field order.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

/**
 * Representation of a FlightPlan for parsing the stream.
 */
public class FlightPlan extends CrmStreamObject implements Parcelable {

    /**
     * Public sort keys for callers; their values are the same strings as the JSON keys of the
     * matching fields.
     */
    public static final String SORT_BY_ID = "id";
    public static final String SORT_BY_NAME = "name";
    public static final String SORT_BY_DESCRIPTION = "description";
    /**
     * Marks a plan whose id key was never read: id starts at this value, and read replaces it only
     * when an id key is present.
     */
    public static final int INVALID_ID = -1;
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String STATUS = "status";
    private static final String FLIGHTS = "flights";
    private static final String IN_FLIGHT = "inFlight";
    private static final String OUTCOMES = "outcomes";
    private static final String POSITIVE = "positive";
    private static final String NEGATIVE = "negative";
    private static final String DEFAULT_OUTCOME = "defaultOutcome";
    private static final String ACTIVITIES = "activities";
    private static final String EMAIL = "email";
    private static final String CALLS = "calls";
    private static final String TASKS = "tasks";
    /**
     * Array positions for getActivities and getOutcomes; readActivities and readOutcomes size
     * their arrays at 3 and 2 to fit these indices, so adding a constant means enlarging the
     * matching array.
     */
    public static final int ACTIVITY_EMAIL = 0;
    public static final int ACTIVITY_CALLS = 1;
    public static final int ACTIVITY_TASKS = 2;
    public static final int OUTCOME_POSITIVE = 0;
    public static final int OUTCOME_NEGATIVE = 1;

    private int id = INVALID_ID;
    private String name;
    private String description;
    private String status;
    private int flights;
    private int inFlight;
    /**
     * Null until the matching key is read; after that, outcomes has length 2 and activities has
     * length 3.
     */
    private int[] outcomes;
    private int[] activities;
    private Outcome defaultOutcome;

    public FlightPlan() {
    }

    /**
     * Builds a new three-slot array from the activities object and leaves 0 for any kind that is
     * missing; {"email":4,"tasks":1} gives [4, 0, 1].
     */
    private static int[] readActivities(JsonReader reader) throws IOException {
        int[] activities = new int[3];

        reader.beginObject();

        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case EMAIL:
                    activities[ACTIVITY_EMAIL] = reader.nextInt();
                    break;
                case CALLS:
                    activities[ACTIVITY_CALLS] = reader.nextInt();
                    break;
                case TASKS:
                    activities[ACTIVITY_TASKS] = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();

        return activities;
    }

    /**
     * Follows the same pattern for positive and negative counts: {"negative":2} gives [0, 2].
     */
    private static int[] readOutcomes(JsonReader reader) throws IOException {
        int[] outcomes = new int[2];

        reader.beginObject();

        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case POSITIVE:
                    outcomes[OUTCOME_POSITIVE] = reader.nextInt();
                    break;
                case NEGATIVE:
                    outcomes[OUTCOME_NEGATIVE] = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();

        return outcomes;
    }

    /**
     * Returns the internal array itself, so a caller that writes to it changes this plan.
     */
    public int[] getActivities() {
        return activities;
    }

    public Outcome getDefaultOutcome() {
        return defaultOutcome;
    }

    public String getDescription() {
        return description;
    }

    public int getFlights() {
        return flights;
    }

    public int getId() {
        return id;
    }

    public int getInFlight() {
        return inFlight;
    }

    public String getName() {
        return name;
    }

    public int[] getOutcomes() {
        return outcomes;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Always returns true; flights and inFlight default to 0 when absent while id defaults to
     * INVALID_ID, so an absent id and an id of 0 stay distinguishable.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case ID:
                    id = reader.nextInt();
                    break;
                case NAME:
                    name = reader.nextString();
                    break;
                case DESCRIPTION:
                    description = reader.nextString();
                    break;
                case STATUS:
                    status = reader.nextString();
                    break;
                case FLIGHTS:
                    flights = reader.nextInt();
                    break;
                case IN_FLIGHT:
                    inFlight = reader.nextInt();
                    break;
                case OUTCOMES:
                    outcomes = readOutcomes(reader);
                    break;
                case DEFAULT_OUTCOME:
                    // A new Outcome is built for each defaultOutcome key, so a repeated key
                    // replaces the earlier one.
                    defaultOutcome = new Outcome();
                    defaultOutcome.read(reader);
                    break;
                case ACTIVITIES:
                    activities = readActivities(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.status);
        dest.writeInt(this.flights);
        dest.writeInt(this.inFlight);
        // writeIntArray accepts a null array and createIntArray returns null for it, so outcomes
        // or activities that were never read come back from the parcel as null.
        dest.writeIntArray(this.outcomes);
        dest.writeIntArray(this.activities);
        // writeParcelable records the class name, and the constructor reads it back with Outcome's
        // class loader; a null defaultOutcome comes back as null.
        dest.writeParcelable(this.defaultOutcome, flags);
    }

    protected FlightPlan(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.status = in.readString();
        this.flights = in.readInt();
        this.inFlight = in.readInt();
        this.outcomes = in.createIntArray();
        this.activities = in.createIntArray();
        this.defaultOutcome = in.readParcelable(Outcome.class.getClassLoader());
    }

    public static final Parcelable.Creator<FlightPlan> CREATOR = new Parcelable.Creator<FlightPlan>() {
        public FlightPlan createFromParcel(Parcel source) {
            return new FlightPlan(source);
        }

        public FlightPlan[] newArray(int size) {
            return new FlightPlan[size];
        }
    };
}
