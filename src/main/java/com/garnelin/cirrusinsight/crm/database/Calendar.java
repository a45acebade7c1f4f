/*
 * Holds a calendar's id and summary, filled either by reading one JSON object from a stream or by
 * restoring it from a Parcel. The read method consumes a whole object, keeping the two known keys
 * and skipping every other one. writeToParcel and the Parcel constructor must handle the fields in
 * the same order, and CREATOR links that constructor to Android's unmarshalling.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

/**
 * A Google calendar of the user ("calendars" list of the google_calendar service). It travels in
 * the result bundle as a Parcelable.
 */
public class Calendar extends CrmStreamObject implements Parcelable {

    private static final String ID = "id";
    private static final String SUMMARY = "summary";

    private String id;
    private String summary;

    public Calendar() {
    }

    public String getId() {
        return id;
    }

    public String getSummary() {
        return summary;
    }

    @Override
    public boolean read(JsonReader reader) throws IOException {
        // The reader must sit at the start of an object; the loop then takes name and value pairs
        // until that object ends.
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals(ID)) {
                this.id = readString(reader);
            } else if (key.equals(SUMMARY)) {
                this.summary = readString(reader);
            } else {
                // An unknown key's value has to be consumed so that the next nextName call lands
                // on a name rather than on an unread value.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Always true in this code, whichever keys appeared.
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as id then summary, the same order the Parcel constructor reads them back in.
        dest.writeString(this.id);
        dest.writeString(this.summary);
    }

    protected Calendar(Parcel in) {
        this.id = in.readString();
        this.summary = in.readString();
    }

    public static final Parcelable.Creator<Calendar> CREATOR = new Parcelable.Creator<Calendar>() {
        @Override
        public Calendar createFromParcel(Parcel source) {
            return new Calendar(source);
        }

        @Override
        public Calendar[] newArray(int size) {
            return new Calendar[size];
        }
    };
}
