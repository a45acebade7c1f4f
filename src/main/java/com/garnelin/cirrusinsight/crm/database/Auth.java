/*
 * Decides whether one auth type, entity and scope combination is granted by scanning JSON shaped
 * as {"auths": {type: {entity: [scope, ...]}}}. The three names are fixed at construction, read
 * walks the nested objects comparing names case-insensitively and skips each branch that does not
 * match, and isAccessGranted reports the outcome afterwards.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;

public class Auth extends CrmStreamObject {

    private static final String TAG = "Auth";

    public static final String AUTHS = "auths";

    private boolean mDebug;
    private String mAuthType;
    private String mEntity;
    private String mScope;
    /**
     * Starts false and is only ever set to true by read, so a later read cannot revoke an earlier
     * grant.
     */
    private boolean mAccessGranted;

    public Auth(String authType, String entity,
                String scope) {

        // set debug to true for logging
        mDebug = false;

        mAuthType = authType;
        mEntity = entity;
        mScope = scope;
        mAccessGranted = false;
    }

    private void log(String message) {
        if (mDebug) {
            Log.d(TAG, message);
        }
    }

    public boolean isAccessGranted() {
        return mAccessGranted;
    }

    /**
     * Example: type "crm", entity "contact" and scope "read" against
     * {"auths":{"CRM":{"Contact":["write","READ"]}}} grant access, since each comparison ignores
     * case. Unmatched keys are passed over with skipValue so the reader stays aligned, and the
     * method returns true whenever it does not throw.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        String name;

        // read the auths object
        reader.beginObject();
        while (reader.hasNext()) {
            name = reader.nextName();
            if (name.equals(AUTHS)) {
                reader.beginObject();

                // read the auth type objects
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if (name.equalsIgnoreCase(mAuthType)) {
                        log("matching authType = " + name);
                        reader.beginObject();

                        // read the entity objects
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equalsIgnoreCase(mEntity)) {
                                log("matching entity = " + name);

                                // read the Scope objects
                                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                    reader.beginArray();
                                    // The whole scope array is consumed even after a match, so
                                    // endArray finds its closing bracket.
                                    while (reader.hasNext()) {
                                        name = reader.nextString();
                                        if (name.equalsIgnoreCase(mScope)) {
                                            log("matching scope = " + name);
                                            mAccessGranted = true;
                                        } else {
                                            log("ignore scope = " + name + ", expected = " + mScope);
                                        }
                                    }
                                    reader.endArray();
                                } else {
                                    log("no scopes for entity = " + name);
                                    // A matching entity whose value is not an array grants nothing
                                    // and is skipped whole.
                                    reader.skipValue();
                                }
                            } else {
                                log("ignore entity = " + name + ", expected = " + mEntity);
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else {
                        log("ignore authType = " + name + ", expected = " + mAuthType);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return true;
    }
}
