/*
 * Carries the data for an extract request: record type, record type id, body, email and a name
 * split into first and last parts. Instances are made through Builder, whose build step performs
 * the split, or rebuilt from a Parcel. Fields have no setters, so after build they change only
 * through the Parcel constructor.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtractRequest implements Parcelable {

    private String recordType;
    private String body;
    private String email;
    private String firstName;
    private String lastName;
    private String recordTypeId;

    /**
     * Collects values with chained setters; nothing is validated, and unset values stay null in
     * the built request.
     */
    public static class Builder {
        private String recordType;
        private String body;
        private String email;
        private String name;
        private String recordTypeId;

        /**
         * Each call creates a new ExtractRequest, so one Builder can produce several independent
         * requests.
         */
        public ExtractRequest build() {
            ExtractRequest request = new ExtractRequest();
            request.body = this.body;
            request.email = this.email;
            request.recordType = this.recordType;
            request.recordTypeId = this.recordTypeId;

            // With no name set, firstName and lastName stay null, unlike the empty strings
            // produced when a name is given.
            if(this.name != null) {
                String firstName = "";
                String lastname = "";

                // Splits on single spaces: "Ana Maria Lopez" gives first "Ana" and last "Lopez"
                // with the middle token dropped; "Cher" gives "Cher" and ""; " Ana" gives a first
                // token of "" and last "Ana".
                String[] names = this.name.split(" ");

                if(names != null && names.length >= 1) {
                    firstName = names[0];
                    if(names.length >= 2) {
                        lastname = names[names.length - 1];
                    }
                }

                request.firstName = firstName;
                request.lastName = lastname;
            }

            return request;
        }

        public Builder setBody(final String body) {
            this.body = body;
            return this;
        }

        public Builder setEmail(final String email) {
            this.email = email;
            return this;
        }

        public Builder setName(final String name) {
            this.name = name;
            return this;
        }

        public Builder setRecordType(final String recordType) {
            this.recordType = recordType;
            return this;
        }

        public Builder setRecordTypeId(final String recordTypeId) {
            this.recordTypeId = recordTypeId;
            return this;
        }
    }

    public String getBody() {
        return body;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getRecordType() {
        return recordType;
    }

    public String getRecordTypeId() {
        return recordTypeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order differs from field declaration order but must match the reads in
        // ExtractRequest(Parcel), since Parcel values are positional.
        dest.writeString(this.body);
        dest.writeString(this.email);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.recordType);
        dest.writeString(this.recordTypeId);
    }

    public static final Creator<ExtractRequest> CREATOR
            = new Creator<ExtractRequest>() {
        public ExtractRequest createFromParcel(Parcel in) {
            return new ExtractRequest(in);
        }

        public ExtractRequest[] newArray(int size) {
            return new ExtractRequest[size];
        }
    };

    protected ExtractRequest(Parcel in) {
        this.body = in.readString();
        this.email = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.recordType = in.readString();
        this.recordTypeId = in.readString();
    }

    /**
     * Leaves every field null; build uses it before filling fields in.
     */
    public ExtractRequest() {
    }
}
