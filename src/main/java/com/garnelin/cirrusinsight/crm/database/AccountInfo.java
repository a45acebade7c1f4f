/*
 * Holds a user's account profile as one ORMLite row keyed by userId. The row is filled either by
 * fromJson from a JSON string or by read from a streaming JsonReader. Both paths flatten each auth
 * list into one space-joined string, taking plain strings and the "email" field of objects, and
 * the array getters split it back. The role is kept as its raw string and mapped to the Role enum
 * on demand for hasMinimumAccess. toString copies the fields into the inherited store with put
 * before delegating to the superclass.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * userId is the id column, so it identifies the row; the other fields map to the COLUMN_ names
 * below.
 */
@DatabaseTable()
public class AccountInfo extends CrmObject implements CrmObject.FromJson, CrmObject.CrmCache {
    /**
     * Column names for the stored fields. read also uses COLUMN_CHECKSUM as the JSON key for the
     * checksum.
     */
    static final String COLUMN_CHECKSUM = "checksum";
    static final String COLUMN_CONFIG_CHECKSUM = "configChecksum";
    static final String COLUMN_CURRENCY_SYMBOL = "currencySymbol";
    static final String COLUMN_DISPLAY_NAME = "displayName";
    static final String COLUMN_EMAIL = "email";
    static final String COLUMN_EXCHANGE_AUTHS = "exchangeAuths";
    static final String COLUMN_FE_INSTANCE = "feInstance";
    static final String COLUMN_GOOGLE_AUTHS = "googleAuths";
    static final String COLUMN_GOOGLE_ID = "googleId";
    static final String COLUMN_LANGUAGE = "language";
    static final String COLUMN_LOCALE = "locale";
    static final String COLUMN_OFFICE_AUTHS = "officeAuths";
    static final String COLUMN_ORG_ID = "orgId";
    static final String COLUMN_PLAN = "plan";
    static final String COLUMN_PREFERENCES = "preferences";
    static final String COLUMN_ROLE = "role";
    static final String COLUMN_SALESFORCE_AUTHS = "salesforceAuths";
    static final String COLUMN_SESSION_TYPE = "sessionType";
    static final String COLUMN_SFDC_ROOT_URL = "sdfcRootUrl";
    static final String COLUMN_STATUS = "status";
    static final String COLUMN_TIMEZONE = "timezone";
    static final String COLUMN_TRIAL_EXP_DATE = "trialExpDate";
    static final String COLUMN_USERNAME = "username";
    static final String COLUMN_USER_ID = "userId";

    /**
     * Ranks order the roles from USER at 0 up to GARNELIN_ADMIN at 3. The value is the string
     * found in the account JSON and kept in the role column.
     */
    public enum Role {
        USER(0, "user"),
        ADMIN(1, "admin"),
        SUPER_ADMIN(2, "super_admin"),
        GARNELIN_ADMIN(3, "garnelin_admin");
        
        private final int rank;
        private final String value;
        
        private Role(int rank, String value) {
            this.rank = rank;
            this.value = value;
        }
        
        /**
         * Matching on value is exact and case-sensitive. Null or any unknown string falls back to
         * USER, the lowest rank, so such a role cannot pass a higher hasMinimumAccess check than
         * USER.
         */
        public static Role parseValue(String string) {
            for (Role role : Role.values()) {
                if (role.value.equals(string)) {
                    return role;
                }
            }
            return USER;
        }
        
        public int getRank() {
            return this.rank;
        }
        
        public String getValue() {
            return this.value;
        }
    }
    
    public static final String SESSION_TYPE_GOOGLE = "google";
    public static final String SESSION_TYPE_OFFICE = "office";
    public static final String SESSION_TYPE_INSIGHT = "insight";
    
    /**
     * JSON keys used by read and the JSON constructor. Matching is case-sensitive, and the auth
     * lists, googleId, sessionType and timezone use lowercase keys.
     */
    private final static String USER_ID = "UserId";
    private final static String ORG_ID = "OrgId";
    private final static String USERNAME = "Username";
    private final static String DISPLAY_NAME = "DisplayName";
    private final static String EMAIL = "Email";
    private final static String ROLE = "Role";
    private final static String TRIAL_EXP_DATE = "TrialExpDate";
    private final static String SFDC_ROOT_URL = "SfdcRootUrl";
    private final static String LOCALE = "Locale";
    private final static String LANGUAGE = "Language";
    private final static String CURRENCY_SYMBOL = "CurrencySymbol";
    private final static String PLAN = "Plan";
    private final static String STATUS = "Status";
    private final static String FE_INSTANCE = "FEInstance";
    private final static String PREFERENCES = "Preferences";
    private final static String EXCHANGE_AUTHS = "exchangeAuths";
    private final static String OFFICE_AUTHS = "officeAuths";
    private final static String GOOGLE_AUTHS = "googleAuths";
    private final static String SALESFORCE_AUTHS = "salesforceAuths";
    /** The address of an object entry in the auth lists, read by getValues and readArray. */
    private final static String AUTH_EMAIL = "email";
    private final static String GOOGLE_ID = "googleId";
    private final static String SESSION_TYPE = "sessionType";
    private final static String TIMEZONE = "timezone";
    
    /**
     * Joins the entries of an auth list for storage and splits them in the getters, so an entry
     * containing a space comes back as two entries.
     */
    private final static String SEPARATOR = " ";
    
    @DatabaseField(id = true, columnName = COLUMN_USER_ID)
    private String userId;
    @DatabaseField(columnName = COLUMN_ORG_ID)
    private String orgId;
    @DatabaseField(columnName = COLUMN_USERNAME)
    private String username;
    @DatabaseField(columnName = COLUMN_DISPLAY_NAME)
    private String displayName;
    @DatabaseField(columnName = COLUMN_EMAIL)
    private String email;
    @DatabaseField(columnName = COLUMN_ROLE)
    private String role;
    @DatabaseField(columnName = COLUMN_TRIAL_EXP_DATE)
    private String trialExpDate;
    @DatabaseField(columnName = COLUMN_SFDC_ROOT_URL)
    private String sfdcRootUrl;
    @DatabaseField(columnName = COLUMN_LOCALE)
    private String locale;
    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private String language;
    @DatabaseField(columnName = COLUMN_CURRENCY_SYMBOL)
    private String currencySymbol;
    @DatabaseField(columnName = COLUMN_PLAN)
    private String plan;
    @DatabaseField(columnName = COLUMN_STATUS)
    private String status;
    @DatabaseField(columnName = COLUMN_FE_INSTANCE)
    private String feInstance;
    @DatabaseField(columnName = COLUMN_PREFERENCES)
    private String preferences;
    @DatabaseField(columnName = COLUMN_EXCHANGE_AUTHS)
    private String exchangeAuths;
    @DatabaseField(columnName = COLUMN_OFFICE_AUTHS)
    private String officeAuths;
    @DatabaseField(columnName = COLUMN_GOOGLE_AUTHS)
    private String googleAuths;
    @DatabaseField(columnName = COLUMN_SALESFORCE_AUTHS)
    private String salesforceAuths;
    @DatabaseField(columnName = COLUMN_GOOGLE_ID)
    private String googleId;
    @DatabaseField(columnName = COLUMN_SESSION_TYPE)
    private String sessionType;
    @DatabaseField(columnName = COLUMN_TIMEZONE)
    private String timezone;
    @DatabaseField(columnName = COLUMN_CHECKSUM)
    private String checksum;
    /**
     * Neither fromJson nor read sets this; only setConfigChecksum does.
     */
    @DatabaseField(columnName = COLUMN_CONFIG_CHECKSUM)
    private String configChecksum;

    /**
     * Not persisted. Derived from role on the first getRole call and cached until read() sets a
     * new role.
     */
    private Role accountRole;
    
    /**
     * ORMLite uses this no-argument constructor for the rows it loads. fromJson also returns such
     * an empty object on a parse error.
     */
    public AccountInfo() {
    }
    
    /**
     * On any JSONException the raw JSON is logged and an empty object is returned, so callers get
     * a non-null AccountInfo with every AccountInfo field null instead of an exception.
     */
    public static AccountInfo fromJson(String json) {
        try {
            return new AccountInfo(json);
        } catch (JSONException e) {
            Log.e(AccountInfo.class.getName(), "json: " + json);
            e.printStackTrace();
            return new AccountInfo();
        }
    }
    
    private String getValues(JSONArray array) {
        StringBuilder allValues = new StringBuilder();
        
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String value = null;
                JSONObject objValue = array.optJSONObject(i);
                if (objValue != null) {
                    value = objValue.optString(AUTH_EMAIL);
                } else {
                    value = array.optString(i);
                }
                if (value != null) {
                    if (allValues.length() > 0) {
                        allValues.append(SEPARATOR);
                    }
                    allValues.append(value);
                }
            }
        }
        
        return allValues.toString();
    }
    
    /**
     * Collects string elements and the "email" field of object elements, and skips every other
     * token. An empty array gives "".
     */
    private String readArray(JsonReader reader) throws IOException {
        StringBuilder allValues = new StringBuilder();
        
        reader.beginArray();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            if (token == JsonToken.STRING) {
                if (allValues.length() > 0) {
                    allValues.append(SEPARATOR);
                }
                allValues.append(reader.nextString());
            } else if (token == JsonToken.BEGIN_OBJECT) {
                // Walks the object key by key so that every key but email is skipped and the
                // reader ends past the object's close.
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals(AUTH_EMAIL)) {
                        if (allValues.length() > 0) {
                            allValues.append(SEPARATOR);
                        }
                        // nextString accepts a string or a number and throws IllegalStateException
                        // on anything else, such as a JSON null email.
                        allValues.append(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endArray();
        
        return allValues.toString();
    }
    
    @Override
    public String getChecksum() {
        return checksum; 
    }

    public String getConfigChecksum() {
        return configChecksum;
    }
    
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * A null list gives an empty array. A stored "" gives a one-element array holding "", because
     * String.split returns the whole input when nothing matches.
     */
    public String[] getExchangeAuths() {
        return exchangeAuths != null ? exchangeAuths.split(SEPARATOR) : new String[]{};
    }

    public String getFeInstance() {
        return feInstance;
    }

    /**
     * Same null and empty-string results as getExchangeAuths.
     */
    public String[] getGoogleAuths() {
        return googleAuths != null ? googleAuths.split(SEPARATOR) : new String[]{};
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getLanguage() {
        return language;
    }

    public String getLocale() {
        return locale;
    }
    
    /**
     * Same null and empty-string results as getExchangeAuths.
     */
    public String[] getOfficeAuths() {
        return officeAuths != null ? officeAuths.split(SEPARATOR) : new String[]{};
    }

    public String getOrgId() {
        return orgId;
    }

    public String getPlan() {
        return plan;
    }

    public String getPreferences() {
        return preferences;
    }

    /**
     * A null role maps to USER through parseValue.
     */
    public Role getRole() {
        if (accountRole == null) {
            accountRole = Role.parseValue(this.role);
        }
        return accountRole;
    }

    /**
     * Same null and empty-string results as getExchangeAuths.
     */
    public String[] getSalesforceAuths() {
        return salesforceAuths != null ? salesforceAuths.split(SEPARATOR) : new String[]{};
    }

    public String getSessionType() {
        return sessionType;
    }

    public String getSfdcRootUrl() {
        return sfdcRootUrl;
    }

    public String getStatus() {
        return status;
    }
    
    public String getTimezone() {
        return timezone;
    }

    public String getTrialExpDate() {
        return trialExpDate;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }
    
    /**
     * True when this account's rank is at least the required one: an ADMIN (1) passes for USER or
     * ADMIN but not for SUPER_ADMIN (2).
     */
    public boolean hasMinimumAccess(Role role) {
        return this.getRole().getRank() >= role.getRank();
    }
    
    /**
     * Reads one JSON object field by field. Keys outside the chain below, including Preferences,
     * FEInstance and timezone, are skipped. Fields other than googleId keep their earlier values
     * when their key is absent. Each recognised scalar key must hold a string or a number, since
     * nextString throws otherwise. Always returns true.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        // Cleared so that it stays null when the JSON has no googleId.
        googleId = null;
        
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(USER_ID)) {
                setUserId(reader.nextString());
            } else if (name.equals(ORG_ID)) {
                setOrgId(reader.nextString());
            } else if (name.equals(USERNAME)) {
                setUsername(reader.nextString());
            } else if (name.equals(DISPLAY_NAME)) {
                setDisplayName(reader.nextString());
            } else if (name.equals(EMAIL)) {
                setEmail(reader.nextString());
            } else if (name.equals(ROLE)) {
                role = reader.nextString();
                accountRole = null;
            } else if (name.equals(TRIAL_EXP_DATE)) {
                setTrialExpDate(reader.nextString());
            } else if (name.equals(SFDC_ROOT_URL)) {
                setSfdcRootUrl(reader.nextString());
            } else if (name.equals(LOCALE)) {
                setLocale(reader.nextString());
            } else if (name.equals(LANGUAGE)) {
                setLanguage(reader.nextString());
            } else if (name.equals(CURRENCY_SYMBOL)) {
                currencySymbol = reader.nextString();
            } else if (name.equals(SESSION_TYPE)) {
                sessionType = reader.nextString();
            } else if (name.equals(PLAN)) {
                plan = reader.nextString();
            } else if (name.equals(STATUS)) {
                setStatus(reader.nextString());
            } else if (name.equals(GOOGLE_ID)) {
                setGoogleId(reader.nextString());
            } else if (name.equals(GOOGLE_AUTHS)) {
                // Each auth list replaces the stored one with its joined entries, and an empty
                // JSON array stores "".
                googleAuths = readArray(reader);
            } else if (name.equals(OFFICE_AUTHS)) {
                officeAuths = readArray(reader);
            } else if (name.equals(EXCHANGE_AUTHS)) {
                exchangeAuths = readArray(reader);
            } else if (name.equals(SALESFORCE_AUTHS)) {
                salesforceAuths = readArray(reader);
            } else if (name.equals(COLUMN_CHECKSUM)) {
                setChecksum(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
      
        return true;
    }

    @Override
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setConfigChecksum(String configChecksum) {
        this.configChecksum = configChecksum;
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFeInstance(String feInstance) {
        this.feInstance = feInstance;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setPreferences(String preferences) {
        this.preferences = preferences;
    }

    public void setSfdcRootUrl(String sfdcRootUrl) {
        this.sfdcRootUrl = sfdcRootUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTrialExpDate(String trialExpDate) {
        this.trialExpDate = trialExpDate;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Each call writes every field into the inherited store with put, including the auth lists as
     * arrays split from their joined form, and then returns the superclass's string.
     * configChecksum is not included.
     */
    @Override
    public String toString() {
        put(USER_ID, userId);
        put(CURRENCY_SYMBOL, currencySymbol);
        put(DISPLAY_NAME, displayName);
        put(EMAIL, email);
        put(EXCHANGE_AUTHS, getExchangeAuths());
        put(FE_INSTANCE, feInstance);
        put(LANGUAGE, language);
        put(LOCALE, locale);
        put(GOOGLE_AUTHS, getGoogleAuths());
        put(GOOGLE_ID, googleId);
        put(OFFICE_AUTHS, getOfficeAuths());
        put(ORG_ID, orgId);
        put(PLAN, plan);
        put(PREFERENCES, preferences);
        put(SALESFORCE_AUTHS, getSalesforceAuths());
        put(SESSION_TYPE, sessionType);
        put(SFDC_ROOT_URL, sfdcRootUrl);
        put(STATUS, status);
        put(TIMEZONE, timezone);
        put(TRIAL_EXP_DATE, trialExpDate);
        put(USERNAME, username);
        put(COLUMN_CHECKSUM, checksum);
        put(ROLE, role);

        return super.toString();
    }

    /**
     * super(json) parses the text first, and the getString and getJSONArray calls then read from
     * it. A JSONException from any of them reaches fromJson. Unlike read, this path also fills
     * preferences, feInstance and timezone.
     */
    private AccountInfo(String json) throws JSONException {
        super(json);
        
        userId = getString(USER_ID);
        currencySymbol = getString(CURRENCY_SYMBOL);
        displayName = getString(DISPLAY_NAME);
        email = getString(EMAIL);
        exchangeAuths = getValues(getJSONArray(EXCHANGE_AUTHS));
        feInstance = getString(FE_INSTANCE);
        language = getString(LANGUAGE);
        locale = getString(LOCALE);
        googleAuths = getValues(getJSONArray(GOOGLE_AUTHS));
        googleId = getString(GOOGLE_ID);
        officeAuths = getValues(getJSONArray(OFFICE_AUTHS));
        orgId = getString(ORG_ID);
        plan = getString(PLAN);
        preferences = getString(PREFERENCES);
        salesforceAuths = getValues(getJSONArray(SALESFORCE_AUTHS));
        sessionType = getString(SESSION_TYPE);
        sfdcRootUrl = getString(SFDC_ROOT_URL);
        status = getString(STATUS);
        timezone = getString(TIMEZONE);
        trialExpDate = getString(TRIAL_EXP_DATE);
        username = getString(USERNAME);
        checksum = getString(COLUMN_CHECKSUM);
        role = getString(ROLE);
    }
}
