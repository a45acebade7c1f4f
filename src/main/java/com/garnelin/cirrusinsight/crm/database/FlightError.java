/*
 * Parses a JSON object describing errors and warnings raised for a record, and carries the result
 * between Android components as a Parcelable. read walks the top-level object. It passes the
 * record object to readRecord, which descends through readFields and readAccount to
 * readAccountFields, each writing straight into this instance's fields. The errors and warnings
 * arrays become lists of nested Info objects through readErrors. Unknown keys are skipped at every
 * level, and the write order in writeToParcel must match the read order in the Parcel constructor,
 * for this class and for Info alike.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlightError extends CrmStreamObject implements Parcelable {
    @Deprecated
    private static final String ERROR = "error";
    /**
     * Key of the errors array; the warnings array, read under WARNINGS, has the same shape and is
     * parsed by the same method.
     */
    private static final String ERRORS = "errors";
    public static final String ERROR_IN_ANOTHER_FLIGHT = "IN_ANOTHER_FLIGHT";
    public static final String ERROR_IN_THIS_FLIGHT = "IN_THIS_FLIGHT";
    public static final String ERROR_ALREADY_EXISTS = "ALREADY_EXISTS";
    public static final String ERROR_DUPLICATE_EMAIL = "DUPLICATE_EMAIL";
    public static  final String ERROR_OPTED_OUT_EMAIL = "OPTED_OUT_EMAIL";
    public static  final String ERROR_OPTED_OUT_CALL = "OPTED_OUT_CALL";
    public static  final String ERROR_OPTED_OUT_BOTH = "OPTED_OUT_BOTH";
    /**
     * Keys along the nested path record, then fields, then Name, Company or Account, then fields,
     * then Name; for example {"record":{"fields":{"Account":{"fields":{"Name":"X"}}}}} puts X into
     * recordAccount.
     */
    private static final String RECORD = "record";
    private static final String RECORD_ID = "id";
    private static final String RECORD_TYPE = "type";
    private static final String RECORD_FIELDS = "fields";
    private static final String FIELDS_NAME = "Name";
    private static final String FIELDS_COMPANY = "Company";
    private static final String FIELDS_ACCOUNT = "Account";
    /**
     * Has the same value as RECORD_FIELDS but is matched one level deeper, inside the Account
     * object.
     */
    private static final String ACCOUNT_FIELDS = "fields";
    private static final String WARNINGS = "warnings";
    @Deprecated
    public static final String ERROR_IN_FLIGHT = "IN_FLIGHT";
    @Deprecated
    public static final String ERROR_OPTED_OUT = "OPTED_OUT";
    @Deprecated
    private String error;
    /**
     * Each record field stays null when its key is missing from the stream, because read only
     * assigns the keys it meets.
     */
    private String recordId;
    private String recordName;
    private String recordType;
    private String recordCompany;
    private String recordAccount;
    /**
     * Both lists stay null when their key is absent and become an empty list when the key holds an
     * empty array, so callers have to tell these two cases apart.
     */
    private List<Info> errors;
    private List<Info> warnings;

    public FlightError() {

    }

    public String getRecordAccount() {
        return recordAccount;
    }

    public String getRecordCompany() {
        return recordCompany;
    }

    @Deprecated
    public String getError() {
        return error;
    }
    
    public String getRecordId() {
        return recordId;
    }
    
    public String getRecordName() {
        return recordName;
    }
    
    public String getRecordType() {
        return recordType;
    }
    
    public List<Info> getErrors() {
        return errors;
    }
    
    public List<Info> getWarnings() {
        return warnings;
    }

    /**
     * Expects the reader to be on the value of the Account key and consumes the whole object, so
     * the caller's loop resumes at the next sibling key; only the inner fields object is read.
     */
    private void readAccount(JsonReader reader) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            switch (reader.nextName()) {
            case ACCOUNT_FIELDS:
                readAccountFields(reader);
                break;
            default:
                reader.skipValue();
                break;
            }
        }

        reader.endObject();
    }

    /**
     * Sets recordAccount from the Name key; a repeated Name key overwrites the earlier value, and
     * any other key is skipped so that nested values are consumed without being parsed.
     */
    private void readAccountFields(JsonReader reader) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            switch (reader.nextName()) {
            case FIELDS_NAME:
                recordAccount = reader.nextString();
                break;

            default:
                reader.skipValue();
                break;
            }
        }

        reader.endObject();
    }

    /**
     * Builds a new list from a JSON array, turning each object element into an Info and skipping
     * every other element; for [{"code":"A"}, 5, {}] the result has two entries, the second with
     * both fields null.
     */
    private List<Info> readErrors(JsonReader reader) throws IOException {
        List<Info> errors = new ArrayList<Info>();
        reader.beginArray();

        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                Info errorObject = new Info();
                errorObject.read(reader);
                errors.add(errorObject);
            }
            else {
                reader.skipValue();
            }
        }

        reader.endArray();

        return errors;
    }

    /**
     * Name and Company are read as strings here, while Account is a nested object passed to
     * readAccount.
     */
    private void readFields(JsonReader reader) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            switch (reader.nextName()) {
            case FIELDS_NAME:
                recordName = reader.nextString();
                break;
            case FIELDS_COMPANY:
                recordCompany = reader.nextString();
                break;
            case FIELDS_ACCOUNT:
                readAccount(reader);
                break;
            default:
                reader.skipValue();
                break;
            }
        }

        reader.endObject();
    }

    /**
     * Fills recordId and recordType and passes the fields object on; it must consume through
     * endObject so that read can continue with the next top-level key.
     */
    private void readRecord(JsonReader reader) throws IOException {
        reader.beginObject();
        
        while (reader.hasNext()) {
            switch (reader.nextName()) {
            case RECORD_ID:
                recordId = reader.nextString();
                break;
            case RECORD_TYPE:
                recordType = reader.nextString();
                break;
            case RECORD_FIELDS:
                readFields(reader);
                break;
            default:
                reader.skipValue();
                break;
            }
        }

        reader.endObject();
    }

    /**
     * Always returns true, so malformed input shows up as an exception from the reader rather than
     * as false; a later errors or warnings key replaces the list built from an earlier one.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            switch (reader.nextName()) {
            case ERROR:
                error = reader.nextString();
                break;
            case RECORD:
                readRecord(reader);
                break;
            case ERRORS:
                errors = readErrors(reader);
                break;
            case WARNINGS:
                warnings = readErrors(reader);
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

    /**
     * Writes error, record id, name and type, then the errors and warnings arrays; the Parcel
     * constructor reads in exactly this order, so adding or reordering a field means changing
     * both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.error);
        dest.writeString(this.recordId);
        dest.writeString(this.recordName);
        dest.writeString(this.recordType);
        // A null list is written as a null typed array, which createTypedArray reads back as null,
        // so the difference between absent and empty survives the parcel.
        dest.writeTypedArray(this.errors != null ? this.errors.toArray(new Info[this.errors.size()]) : null,
                flags);
        dest.writeTypedArray(this.warnings != null ? this.warnings.toArray(new Info[this.warnings.size()]) : null,
                flags);
    }
    
    /**
     * One entry of an errors or warnings array: a code and a flight plan name, each null when its
     * key is missing from the object.
     */
    public static class Info extends CrmStreamObject implements Parcelable {
        
        private static final String FLIGHT_PLAN_NAME = "flightPlanName";
        private static final String CODE = "code";
        private String flightPlanName; 
        private String code;

        public Info() {
            
        }
        
        public String getCode() {
            return code;
        }
        
        public String getFlightPlanName() {
            return flightPlanName;
        }
        
        /**
         * Consumes one object, keeping code and flightPlanName and skipping other keys; always
         * returns true.
         */
        @Override
        public boolean read(JsonReader reader) throws IOException {            
            reader.beginObject();
            
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                case FLIGHT_PLAN_NAME:
                    flightPlanName = reader.nextString();
                    break;
                case CODE:
                    code = reader.nextString();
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

        /**
         * Writes code before flightPlanName, matching the read order in the Parcel constructor
         * below.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.code);
            dest.writeString(this.flightPlanName);
        }
        
        protected Info(Parcel in) {
            this.code = in.readString();
            this.flightPlanName = in.readString();
        }

        public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
            public Info createFromParcel(Parcel source) {
                return new Info(source);
            }

            public Info[] newArray(int size) {
                return new Info[size];
            }
        };
    }

    /**
     * Rebuilds an instance in the same order that writeToParcel used.
     */
    protected FlightError(Parcel in) {
        this.error = in.readString();
        this.recordId = in.readString();
        this.recordName = in.readString();
        this.recordType = in.readString();
        Info[] errorsArray = in.createTypedArray(Info.CREATOR);
        // Arrays.asList gives a fixed-size list backed by the array, so add or remove on a list
        // from an unparcelled instance throws, unlike the ArrayList built by readErrors.
        this.errors = errorsArray != null ? Arrays.asList(errorsArray) : null;
        Info[] warningsArray = in.createTypedArray(Info.CREATOR);
        this.warnings = warningsArray != null ? Arrays.asList(warningsArray) : null;
    }

    public static final Parcelable.Creator<FlightError> CREATOR = new Parcelable.Creator<FlightError>() {
        public FlightError createFromParcel(Parcel source) {
            return new FlightError(source);
        }

        public FlightError[] newArray(int size) {
            return new FlightError[size];
        }
    };
}
