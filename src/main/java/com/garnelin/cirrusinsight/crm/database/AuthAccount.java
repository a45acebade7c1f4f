/*
 * Parses an account record from a streamed JSON response, in which the identity provider, email
 * and scope list sit inside an "auths" object nested in the top-level object. read walks the outer
 * object and hands the "auths" value to readAuths, which fills the three fields. toJson and
 * toString turn those same fields back into one flat JSON object. writeToParcel and the Parcel
 * constructor let the account pass between Android components, and the two must keep the same
 * field order.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthAccount extends CrmStreamObject implements Parcelable {
    private String identityProvider;
    private String email;
    private String[] scopes;

    public static final String IDENTITY_PROVIDER = "identityProvider";
    public static final String EMAIL = "email";
    public static final String SCOPES = "scopes";

    public static final String AUTHS = "auths";

    /**
     * Consumes exactly one JSON object, assigning known keys and skipping every other value whole,
     * so the reader ends just past the object. Keys absent from the input leave their fields
     * unchanged, which is null on a fresh instance. Always returns true; read errors surface as
     * IOException.
     */
    private boolean readAuths(JsonReader jsonReader) throws IOException {

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String fieldName = jsonReader.nextName();
            if (fieldName.equals(IDENTITY_PROVIDER)) {
                identityProvider = jsonReader.nextString();
            } else if (fieldName.equals(EMAIL)) {
                email = jsonReader.nextString();
            } else if (fieldName.equals(SCOPES)) {
                scopes = readScopes(jsonReader);
            } else {
                jsonReader.skipValue();
            }
        }

        jsonReader.endObject();
        return true;
    }

    /**
     * The inherited readArray supplies the array, and optString gives each element's string form,
     * so a numeric scope such as 5 becomes "5".
     */
    private String[] readScopes(JsonReader jsonReader) throws IOException {
        JSONArray scopesArray = readArray(jsonReader);
        String[] retVal = new String[scopesArray.length()];
        for (int i = 0; i < retVal.length; ++i)
            retVal[i] = scopesArray.optString(i);
        return retVal;
    }

    public String getEmail() {
        return this.email;
    }

    public String getIdentityProvider() {
        return this.identityProvider;
    }

    /**
     * Returns the internal array itself, so a caller that changes an element changes this account.
     */
    public String[] getScopes() {
        return this.scopes;
    }

    /**
     * Returns false when the top-level object has no "auths" key; otherwise it returns readAuths'
     * result. If "auths" appears twice, the later values overwrite the earlier ones.
     */
    @Override
    public boolean read(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();
        boolean retVal = false;
        while (jsonReader.hasNext()) {
            String fieldName = jsonReader.nextName();
            if (fieldName.equals(AUTHS)) {
                retVal = readAuths(jsonReader);
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        return retVal;
    }

    /**
     * A null scopes array becomes an empty JSON array. JSONObject.put with a null value removes
     * the key, so a null provider or email is left out instead of written as null. A JSONException
     * is logged and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(IDENTITY_PROVIDER, identityProvider);
            json.put(EMAIL, email);

            JSONArray jsonScopes = new JSONArray();
            if (scopes != null)
                for (String scope : scopes)
                    jsonScopes.put(scope);
            json.put(SCOPES, jsonScopes);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public AuthAccount() { }

    @Override
    public String toString() {
        return this.toJson().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here (provider, email, scopes) must match the Parcel constructor exactly; a null
     * scopes array is written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identityProvider);
        dest.writeString(email);
        dest.writeStringArray(scopes);
    }

    protected AuthAccount(Parcel in) {
        identityProvider = in.readString();
        email = in.readString();
        scopes = in.createStringArray();
    }

    /**
     * Android's Parcelable mechanism looks up this static CREATOR field by name to rebuild
     * instances and arrays.
     */
    public static final Parcelable.Creator<AuthAccount> CREATOR
            = new Parcelable.Creator<AuthAccount>() {
        public AuthAccount createFromParcel(Parcel in) {
            return new AuthAccount(in);
        }

        public AuthAccount[] newArray(int size) {
            return new AuthAccount[size];
        }
    };

}
