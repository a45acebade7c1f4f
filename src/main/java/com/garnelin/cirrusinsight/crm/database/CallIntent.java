/*
 * Parses the JSON body of a person request whose shape depends on the HTTP method given at
 * construction. A GET response supplies the person's id and record type from a nested "person"
 * object. A DELETE response supplies a "message" whose text decides isDeleted. read dispatches on
 * the method, and the getters hold values only after read has consumed a matching response.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import java.io.IOException;

public class CallIntent extends CrmStreamObject {
    private String httpMethod;

    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_GET = "GET";

    private String personId;
    private String recordType;

    private boolean deleted;

    private static final String TAG = "CallIntent";

    public static final String PERSON = "person";
    public static final String ID = "id";
    public static final String MESSAGE = "message";
    public static final String TYPE = "type";

    public CallIntent(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Only the "person" object is opened. Other top-level values and other person fields are
     * skipped whole, so the reader ends just past the outer object. A missing "person" leaves
     * personId and recordType null.
     */
    private boolean readGetResponse(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            String objectName = jsonReader.nextName();
            if (objectName.equals(PERSON)) {
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String fieldName = jsonReader.nextName();
                    if (fieldName.equals(ID)) {
                        personId = jsonReader.nextString();
                    } else if (fieldName.equals(TYPE)) {
                        recordType = jsonReader.nextString();
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
            } else {
                jsonReader.skipValue();
            }
        }

        jsonReader.endObject();
        return true;
    }

    /**
     * deleted is true only when the message equals "Deleted" ignoring case: "deleted" gives true
     * and "Not found" gives false. A repeated "message" key overwrites the earlier result.
     */
    private boolean readDeleteResponse(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String fieldName = jsonReader.nextName();
            if (fieldName.equals(MESSAGE)) {
                String status = jsonReader.nextString();
                deleted = status.equalsIgnoreCase("Deleted");
            } else {
                jsonReader.skipValue();
            }
        }

        jsonReader.endObject();
        return true;
    }

    public String getPersonId() {
        return this.personId;
    }

    public String getRecordType() {
        return this.recordType;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * The method comparison ignores case, so "get" works like "GET". Any other method returns true
     * without reading anything. A null httpMethod throws NullPointerException here.
     */
    @Override
    public boolean read(JsonReader jsonReader) throws IOException {
        if (httpMethod.equalsIgnoreCase(METHOD_GET)) {
            return readGetResponse(jsonReader);
        } else if (httpMethod.equalsIgnoreCase(METHOD_DELETE)) {
            return readDeleteResponse(jsonReader);
        }

        return true;
    }
}
