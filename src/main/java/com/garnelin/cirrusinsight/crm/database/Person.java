/*
 * Represents a CRM person keyed by email, stored as an ORMLite row, built from serialized JSON
 * through the inherited CrmObject parsing, and passed as a Parcelable. fromJson is the public
 * entry from JSON: it calls a private constructor that lets the superclass parse the string, then
 * copies five keys into fields. toString goes the other way, pushing the current fields back into
 * the inherited store with put before delegating to the superclass. equals and hashCode cover the
 * same five fields.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;

import org.json.JSONException;

@DatabaseTable public class Person extends CrmObject implements Parcelable
{
    /**
     * The email is the primary key, so saving two Person objects with the same email writes one
     * row.
     */
    @DatabaseField(columnName = EMAIL, id = true)
    private String email;

    @DatabaseField(columnName = NAME)
    private String name;

    @DatabaseField(columnName = RECORD_ID)
    private String recordId;

    @DatabaseField(columnName = COUNT)
    private int count;

    @DatabaseField(columnName = RECORD_TYPE)
    private String recordType;

    /**
     * Same strings as the private keys below, which the annotations and JSON code actually use; a
     * change must keep both sets in step.
     */
    static final String COLUMN_EMAIL = "email";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_RECORD_ID = "record_id";
    static final String COLUMN_COUNT = "count";
    static final String COLUMN_RECORD_TYPE = "record_type";

    private static final String COUNT = "count";
    private static final String EMAIL = "email";
    private static final String NAME = "name";
    private static final String RECORD_ID = "record_id";
    private static final String RECORD_TYPE = "record_type";

    /**
     * ORMLite needs a no-argument constructor to create objects for loaded rows.
     */
    public Person()
    {

    }

    public String getEmail()
    {
        return this.email;
    }

    public String getName()
    {
        return this.name;
    }

    public String getRecordId()
    {
        return this.recordId;
    }

    public int getCount()
    {
        return this.count;
    }

    public String getRecordType()
    {
        return this.recordType;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setRecordId(String recordId)
    {
        this.recordId = recordId;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setRecordType(String recordType)
    {
        this.recordType = recordType;
    }

    /**
     * Exact class match, not instanceof, so a subclass instance never equals a plain Person.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }

        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }

        Person person = (Person) o;

        return this.count == person.count &&
            Objects.equals(this.email, person.email) &&
            Objects.equals(this.name, person.name) &&
            Objects.equals(this.recordId, person.recordId) &&
            Objects.equals(this.recordType, person.recordType);
    }

    /**
     * Hashes the same five fields equals compares, so equal persons share a hash code.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(
            this.email, this.name, this.recordId, this.count, this.recordType);
    }

    /**
     * Writes the current field values into the inherited store first, so the superclass text
     * reflects any setter calls made since parsing.
     */
    @Override
    public String toString()
    {
        put(EMAIL, this.email);
        put(NAME, this.name);
        put(RECORD_ID, this.recordId);
        put(COUNT, this.count);
        put(RECORD_TYPE, this.recordType);

        return super.toString();
    }

    // Static methods

    public static Person fromJson(String serialized)
    {
        // Returns null instead of throwing when the string is not valid JSON, so callers must
        // check for null.
        Person person = null;

        try {
            person = new Person(serialized);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return person;
    }


    // Parcelable
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Order must match the Parcel constructor field by field.
        dest.writeString(this.email);
        dest.writeString(this.name);
        dest.writeString(this.recordId);
        dest.writeInt(this.count);
        dest.writeString(this.recordType);
    }

    /**
     * The superclass parses the string first, which the getString and getInt calls then read from.
     */
    private Person(String serialized) throws JSONException
    {
        super(serialized);

        this.email = getString(EMAIL);
        this.name = getString(NAME);
        this.recordId = getString(RECORD_ID);
        // A missing "count" falls back to 0.
        this.count = getInt(COUNT, 0);
        this.recordType = getString(RECORD_TYPE);
    }

    /**
     * Calls no superclass parsing, so the inherited store holds none of these values until
     * toString puts them.
     */
    protected Person(Parcel in)
    {
        this.email = in.readString();
        this.name = in.readString();
        this.recordId = in.readString();
        this.count = in.readInt();
        this.recordType = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>()
    {
        @Override
        public Person createFromParcel(Parcel source)
        {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size)
        {
            return new Person[size];
        }
    };
}
