/*
 * Holds a CRM user's id, name, email and company. These can be filled from a JSON stream, from an
 * org.json object or from a Parcel, and can be written back out as an org.json object. read and
 * the JSONObject constructor use the same four key constants, so both JSON inputs fill the same
 * fields. toString delegates to toJson, so logging a user prints its JSON form.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CRM user or person named by a flight or an action item ("owner", "person"). It is built from
 * a JsonReader, from a JSON object, or from a Parcel.
 */
public class User extends CrmStreamObject implements Parcelable {

    // Keys used for JSON object
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String EMAIL = "email";
    public static final String COMPANY = "company";

    private String id;
    private String name;
    private String email;
    private String company;

    public User() {
    }

    /**
     * Missing keys give null fields.
     */
    public User(JSONObject json) {
        // An absent key gets the null fallback rather than an empty string, matching what read
        // leaves in a field whose key never appears.
        this.id = json.optString(ID, null);
        this.name = json.optString(NAME, null);
        this.email = json.optString(EMAIL, null);
        this.company = json.optString(COMPANY, null);
    }

    public String getCompany() {
        return company;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals(ID)) {
                this.id = readString(reader);
            } else if (key.equals(NAME)) {
                this.name = readString(reader);
            } else if (key.equals(EMAIL)) {
                this.email = readString(reader);
            } else if (key.equals(COMPANY)) {
                this.company = readString(reader);
            } else {
                // Any other key's value is skipped so the loop stays aligned on names; an extra
                // key such as a phone number is simply ignored.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Always true here; the fields whose keys were missing stay as they were.
        return true;
    }

    /**
     * org.json drops a key whose value is null, so null fields are left out of the result.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ID, this.id);
            json.put(NAME, this.name);
            json.put(EMAIL, this.email);
            json.put(COMPANY, this.company);
        } catch (JSONException e) {
            // A JSONException is only printed, so the method still returns the object with
            // whatever keys were put before the failure.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Builds a fresh JSONObject on each call; a user with only id "7" and name "Ann" prints
        // {"id":"7","name":"Ann"}.
        return toJson().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.company);
    }

    protected User(Parcel in) {
        // Reads in the id, name, email, company order of writeToParcel; swapping two of these
        // lines would silently swap those fields.
        this.id = in.readString();
        this.name = in.readString();
        this.email = in.readString();
        this.company = in.readString();
    }

    /**
     * Android finds this public static field by its name to rebuild User objects from a Parcel,
     * and uses newArray for typed arrays.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
