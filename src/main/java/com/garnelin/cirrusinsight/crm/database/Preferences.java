/*
 * Wraps the user's configuration JSON as a database row. The raw JSON string is kept in the
 * preferences column, next to a user id and checksum copied out of it, and typed accessors read
 * settings from that string. fromJson builds an instance from text. Every overridden getter first
 * hands the stored string to the parent through put, then delegates. Flags go through getBoolean,
 * which accepts 1/0 integers as well as booleans, and every is* check here defaults to false. Two
 * nested value classes, AutoRelateRules and EmailSettings, copy sub-objects of the JSON into plain
 * fields, and EmailSettings can also travel in an Android Parcel.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This represents the user preferences that are part of this user's configuration JSON.
 */
public class Preferences extends CrmObject implements CrmObject.CrmCache {
    /**
     * Key names looked up in the configuration JSON by the accessors below.
     */
    public static final String USER_ID = "user_id";
    public static final String PLATFORM = "platform";
    public static final String GOOGLE_ID = "google_id";
    public static final String APPS = "apps";
    public static final String INBOX_APPS = "inbox_apps";
    public static final String TRACKING_LINKS = "tracking_links";
    public static final String TRACKING_REPLIES = "tracking_replies";
    public static final String EMAIL_ORG_SETTINGS = "email_org_settings";
    public static final String TRACKING_DEFAULT = "tracking_default";
    public static final String TRACKING_NOTIFICATIONS = "tracking_notifications_enabled";
    public static final String EMAIL_SYNC = "email_sync";
    public static final String AUTO_LOG = "auto_log";
    public static final String AUTO_LOG_COMPOSE = "auto_log_compose";
    public static final String IGNORE_PRIVATE_EVENTS = "disable_private_event_sync";
    public static final String BLOCK_ORG_OPENS = "block_org_opens";
    public static final String FORCE_BLOCK_ORG_OPENS = "force_block_org_opens";
    public static final String EMAIL_SYNC_THREADS_ONLY = "email_sync_designated_threads_only";
    public static final String AUTO_LOG_THREADS_ONLY = "auto_log_compose_designated_threads_only";
    public static final String TASK_REMINDER = "task_reminder_enabled";
    public static final String AUTO_RELATE_RULES = "auto_relate_rules";
    public static final String DISABLE_AUTO_RELATE_RULES = "disable_auto_relate_rules";
    public static final String ACCOUNT_SNAPSHOT = "account_snapshot_preference";
    public static final String AUTO_SIGNATURE_EXTRACTION = "auto_signature_extraction";
    public static final String DISABLE_SIGNATURE_EXTRACTION = "disable_signature_extraction";
    public static final String DISABLE_EXCHANGE_ACCESS = "disable_exchange_access";
    public static final String DISABLE_USER_THREAD_CHOICE = "disable_user_thread_choice";
    public static final String CALENDAR_SYNC_ENABLED = "calendar_sync_enabled";
    public static final String DISABLE_GOOGLE_CAL_SYNC = "disable_google_cal_sync";
    public static final String DISABLE_EXCHANGE_CAL_SYNC = "disable_exchange_cal_sync";
    public static final String DISABLE_OFFICE365_CAL_SYNC = "disable_office365_cal_sync";
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";

    static final String COLUMN_BLOCK_ORG_OPENS = "blockOrgOpens";
    static final String COLUMN_FORCE_BLOCK_ORG_OPENS = "forceBlockOrgOpens";
    static final String COLUMN_ID = "_id";
    static final String COLUMN_USER_ID = "userId";
    static final String COLUMN_CHECKSUM = "checksum";
    static final String COLUMN_PREFERENCES = "preferences";

    /**
     * Primary key that ORMLite generates on insert, so it is null on instances built by fromJson
     * until they are saved.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private Long _id;
    /**
     * Copied once from the user_id key while parsing; no shown code writes it afterwards.
     */
    @DatabaseField(columnName = COLUMN_USER_ID)
    private String userId;
    @DatabaseField(columnName = COLUMN_CHECKSUM)
    private String checksum;
    /**
     * Raw configuration JSON, the source for every lookup, since each overridden getter passes it
     * to put before delegating.
     */
    @DatabaseField(columnName = COLUMN_PREFERENCES)
    private String preferences;


    /**
     * ORMLite needs this no-arg constructor to rebuild rows; fromJson also uses it as its
     * fallback, which leaves every field null.
     */
    public Preferences() {
        super();
    }

    private Preferences(String preferences) throws JSONException {
        // The parent constructor throws JSONException for text it cannot parse; fromJson relies on
        // that to choose its fallback.
        super(preferences);
        // Must be assigned before the getString calls below, because the overridden getString
        // passes this.preferences to put; assigned later, those lookups would hand put a null.
        this.preferences = preferences;
        this.userId = getString(USER_ID);
        // The checksum is read from the JSON under the same name as its database column.
        this.checksum = getString(COLUMN_CHECKSUM);
    }

    /**
     * Never returns null: a string that fails to parse yields an empty instance whose userId,
     * checksum and preferences are null, so a non-null result does not show that the input was
     * valid.
     */
    public static Preferences fromJson(String preferences) {
        Preferences result = null;

        try {
            result = new Preferences(preferences);
        } catch (JSONException e) {
            // The error is only printed and is not passed on to the caller.
            e.printStackTrace();
            result = new Preferences();
        }

        return result;
    }

    /**
     * Converts the preferences to JSON String
     */
    @Override
    public String toString() {
        // Gives put the stored string before serializing, so the output is built from the
        // persisted preferences text.
        put(preferences);
        return super.toString();
    }
    
    /**
     * Retrieve the user id string.
     * @return the user's id
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Retrieve the value of the platform preference.
     * @return String containing the value of the platform preference
     */
    public String getPlatform() {
        return getString(PLATFORM);
    }

    /**
     * These checksum accessors implement CrmCache. setChecksum changes only this field and leaves
     * the checksum inside the preferences JSON untouched.
     */
    @Override
    public String getChecksum() {
        return checksum;
    }
    
    @Override
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * Retrieve the autoRelateRules preference.
     * @return an AutoRelateRules object if the autoRelateRules preference exists, otherwise null
     */
    public AutoRelateRules getAutoRelateRules() {
        // Only a non-null parent result is wrapped, so a missing auto_relate_rules entry gives
        // null rather than a default rules object.
        JSONObject obj = getJSONObject(AUTO_RELATE_RULES);
        if (obj != null) {
            return new AutoRelateRules(obj);
        }
        return null;
    }

    /**
     * Same shape as getAutoRelateRules, but it reads the disable_auto_relate_rules sub-object. The
     * result is an AutoRelateRules built from that object, or null when the key is absent.
     */
    public AutoRelateRules getDisableAutoRelateRules() {
        JSONObject obj = getJSONObject(DISABLE_AUTO_RELATE_RULES);
        if (obj != null) {
            return new AutoRelateRules(obj);
        }
        return null;
    }

    /**
     * Retrieve the inboxApps preference.
     * @param recordType the record type to use in the app
     * @return a list of InboxApp objects, empty if the inboxApps preference does not exist
     */
    public List<InboxApp> getInboxApps(String recordType) {
        // Reads the apps array, not the inbox_apps key. Each entry that is a JSON object goes to
        // the InboxApp factory for the given record type, and everything the factory returns is
        // appended, so one entry may add any number of apps.
        List<InboxApp> apps = new ArrayList<>();
        JSONArray appArray = getJSONArray(APPS);
        if (appArray != null) {
            int appLen = appArray.length();
            for (int i = 0; i < appLen; i++) {
                // optJSONObject returns null for entries that are not objects, and those entries
                // are skipped instead of failing the whole list.
                JSONObject appJsonObject = appArray.optJSONObject(i);
                if (appJsonObject != null) {
                    apps.addAll(InboxApp.Factory.createForRecordType(recordType, appJsonObject));
                }
            }
        }
        return apps;
    }

    /**
     * Builds a default Gmail IMAP settings object.
     */
    private JSONObject getEmailSettingsObject() {
        JSONObject settings;
        try {
            // Parses a fixed literal describing IMAP for provider google, with TLS incoming on
            // port 993 and STARTTLS outgoing on port 587. If parsing throws, null is returned
            // instead of an object.
            settings = new JSONObject("{ \"protocol\":\"imap\",\"provider\":\"google\",\"smtpServer\":\"smtp.gmail.com\",\"smtpPort\":\"587\",\"imapServer\":\"imap.gmail.com\",\"imapPort\":\"993\",\"incomingSslType\":\"tls\",\"outgoingSslType\":\"starttls\"}");
        } catch (JSONException e) {
            e.printStackTrace();
            settings = null;
        }
        return settings;
    }

    /**
     * Retrieve the value of the emailOrgSettings preference
     * @return an EmailSettings object generated from the emailOrgSettings preference
     */
    public EmailSettings getEmailSettings() {
        EmailSettings emailSettings;
        // Never returns null. Without an email_org_settings object the result has every field
        // null, so its isAvailable reports false.
        JSONObject es = getJSONObject(EMAIL_ORG_SETTINGS);
        if (es != null) {
            emailSettings = new EmailSettings(es);
        } else {
            emailSettings = new EmailSettings();
        }
        return emailSettings;
    }

    /**
     * Retrieve the boolean equivalent of a perference value.
     * @param key the preference name
     * @param defValue the default value return if the preference is non-existent
     * @return boolean value of the preference if it exists, otherwise the default value
     */
    @Override
    public boolean getBoolean(String key, boolean defValue) {
        // Reads the value as an int, using -1 to mean not found. 1 gives true and 0 gives false.
        // Any other result, including a stored -1, is retried through the parent's boolean lookup
        // with defValue. Example: {"auto_log":1} returns true without the boolean lookup, while
        // {"auto_log":2} falls through to it.
        put(preferences);
        // super.getInt is called instead of this.getInt so the override's put is not repeated.
        int intVal = super.getInt(key, -1);

        switch (intVal) {
            case 1:
                return true;
            case 0:
                return false;
            default:
                return super.getBoolean(key, defValue);
        }
    }

    /**
     * These four overrides share one pattern: give the stored preferences string to put, then
     * delegate to the parent lookup.
     */
    @Override
    public String getString(String key) {
        put(preferences);
        return super.getString(key);
    }

    @Override
    JSONObject getJSONObject(String key) {
        put(preferences);
        return super.getJSONObject(key);
    }

    @Override
    public JSONArray getJSONArray(String key) {
        put(preferences);
        return super.getJSONArray(key);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        put(preferences);
        return super.getInt(key, defaultValue);
    }

    /**
     * Check if the account snapshot preference value is "enabled"
     */
    public boolean isAccountSnapshotSupported() {
        // Only an integer value of 1 counts. Unlike the getBoolean-based checks there is no
        // boolean fallback, so a missing key or 0 gives false.
        return (getInt(ACCOUNT_SNAPSHOT, 0) == 1);
    }

    /**
     * Check if the trackingLinks preference value is "enabled"
     */
    public boolean isTrackingLinksEnabled() {
        // Each is* check below passes false as the default, so a missing key reads as off.
        return getBoolean(TRACKING_LINKS, false);
    }

    /**
     * Check if the trackingReplies preference value is "enabled"
     */
    public boolean isTrackingRepliesEnabled() {
        return getBoolean(TRACKING_REPLIES, false);
    }

    /**
     * Check if the trackingDefault preference value is "enabled"
     */
    public boolean isTrackingDefaultEnabled() {
        return getBoolean(TRACKING_DEFAULT, false);
    }

    public boolean isTrackingNotificationsEnabled() {
        return getBoolean(TRACKING_NOTIFICATIONS, false);
    }

    public boolean isEmailSyncEnabled() {
        return getBoolean(EMAIL_SYNC, false);
    }

    /**
     * Check if the auto log preference value is "enabled"
     */
    public boolean isAutoLogEnabled() {
        return getBoolean(AUTO_LOG, false);
    }

    public boolean isAutoLogComposeEnabled() {
        return getBoolean(AUTO_LOG_COMPOSE, false);
    }

	public boolean isTaskReminderEnabled() {
		return getBoolean(TASK_REMINDER, false);
	}

    public boolean isBlockOrgOpensEnabled() {
        return getBoolean(BLOCK_ORG_OPENS, false);
    }

    public boolean isForceBlockOrgOpensEnabled() {
        return getBoolean(FORCE_BLOCK_ORG_OPENS, false);
    }

    public boolean isEmailSyncThreadsOnlyEnabled() {
        return getBoolean(EMAIL_SYNC_THREADS_ONLY, false);
    }

    public boolean isAutoLogThreadsOnlyEnabled() {
        return getBoolean(AUTO_LOG_THREADS_ONLY, false);
    }

    public boolean isIgnorePrivateEventsEnabled() {
        return getBoolean(IGNORE_PRIVATE_EVENTS, false);
    }

    public boolean isAutoSignatureExtractionEnabled() {
        return getBoolean(AUTO_SIGNATURE_EXTRACTION, false);
    }

    /**
     * Reads disable_signature_extraction independently of auto_signature_extraction, so the two
     * flags can both be true at once.
     */
    public boolean isSignatureExtractionDisabled() {
        return getBoolean(DISABLE_SIGNATURE_EXTRACTION, false);
    }

    public boolean isExchangeAccessDisabled() {
        return getBoolean(DISABLE_EXCHANGE_ACCESS, false);
    }

    public boolean isUserThreadChoiceDisabled() {
        return getBoolean(DISABLE_USER_THREAD_CHOICE, false);
    }

    public boolean isInboxAppsEnabled() {
        return getBoolean(INBOX_APPS, false);
    }


    /**
     * Used by the Calendar Sync functionality,
     * indicating if an organization has enabled calendar sync within the client system
     * @return true or false
     */
    public boolean isCalendarSyncEnabled() {
        // Organization-wide switch; the three per-provider disable flags below are read as
        // separate keys.
        return getBoolean(CALENDAR_SYNC_ENABLED, false);
    }

    /**
     * Used by the Calendar Sync functionality,
     * indicating if Google calendar sync has been disabled within the client org system
      * @return true or false
     */
    public boolean isGoogleCalSyncDisabled() {
        return getBoolean(DISABLE_GOOGLE_CAL_SYNC, false);
    }

    /**
     * Used by the Calendar Sync functionality,
     * indicating if Exchange calendar sync has been disabled within the client org system
     * @return true or false
     */
    public boolean isExchangeCalSyncDisabled() {
        return getBoolean(DISABLE_EXCHANGE_CAL_SYNC, false);
    }

    public boolean isOffice365CalSyncDisabled() {
        return getBoolean(DISABLE_OFFICE365_CAL_SYNC, false);
    }
    
    /**
     * This class represents the autoRelateRules preference of the user configuration.
     */
    public static class AutoRelateRules {
        /**
         * Key names inside the auto-relate rules JSON object.
         */
        public static final String ORDER = "order";
        public static final String OBJECT_TYPE = "objectType";
        public static final String PERSON_TYPE = "personType";
        public static final String CREATED = "created";
        public static final String MODIFIED = "modified";
        /**
         * Allowed values. The get*Index methods return positions in these arrays, so reordering an
         * array changes the indices callers receive.
         */
        public static final String[] ORDER_OPTIONS = { CREATED, MODIFIED };
        public static final String[] OBJECT_TYPE_OPTIONS = { "asset", "campaign", "case", "contract",
                "opportunity", "order" };
        public static final String[] PERSON_TYPE_OPTIONS = { "account", "contact" };

        private String order;
        private String objectType;
        private String personType;

        /**
         * Defaults to the first option of each list: created, asset and account.
         */
        public AutoRelateRules() {
            order = ORDER_OPTIONS[0];
            objectType = OBJECT_TYPE_OPTIONS[0];
            personType = PERSON_TYPE_OPTIONS[0];
        }

        /**
         * optString turns missing keys into empty strings, not null. A null object leaves all
         * three fields null, so every index method then returns -1.
         */
        public AutoRelateRules(JSONObject jsonObject) {
            if (jsonObject != null) {
                order = jsonObject.optString(ORDER);
                objectType = jsonObject.optString(OBJECT_TYPE);
                personType = jsonObject.optString(PERSON_TYPE);
            }
        }

        public String getOrder() {
            return order;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        /**
         * Compares without regard to case against ORDER_OPTIONS. For example, "Modified" gives 1,
         * while null, "" or an unknown value gives -1.
         */
        public int getOrderIndex() {
            int orderIndex = -1;
            if (order != null) {
                for (int i = 0; i < ORDER_OPTIONS.length; i++) {
                    if (order.equalsIgnoreCase(ORDER_OPTIONS[i])) {
                        orderIndex = i;
                        break;
                    }
                }
            }
            return orderIndex;
        }

        public String getObjectType() {
            return objectType;
        }

        public void setObjectType(String objectType) {
            this.objectType = objectType;
        }

        /**
         * Same matching over OBJECT_TYPE_OPTIONS; for example, "CASE" gives 2 and "lead" gives -1.
         */
        public int getObjectTypeIndex() {
            int objectTypeIndex = -1;
            if (objectType != null) {
                for (int i = 0; i < OBJECT_TYPE_OPTIONS.length; i++) {
                    if (objectType.equalsIgnoreCase(OBJECT_TYPE_OPTIONS[i])) {
                        objectTypeIndex = i;
                        break;
                    }
                }
            }
            return objectTypeIndex;
        }

        public String getPersonType() {
            return personType;
        }

        public void setPersonType(String personType) {
            this.personType = personType;
        }

        /**
         * Same matching over PERSON_TYPE_OPTIONS; for example, "contact" gives 1.
         */
        public int getPersonTypeIndex() {
            int personTypeIndex = -1;
            if (personType != null) {
                for (int i = 0; i < PERSON_TYPE_OPTIONS.length; i++) {
                    if (personType.equalsIgnoreCase(PERSON_TYPE_OPTIONS[i])) {
                        personTypeIndex = i;
                        break;
                    }
                }
            }
            return personTypeIndex;
        }

        /**
         * Builds and returns a JSONObject representation of this object.
         */
        public JSONObject toJsonObject() throws JSONException {
            // org.json's put with a null value removes the key, so null fields are left out of the
            // result rather than written as JSON null.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(ORDER, order);
            jsonObject.put(OBJECT_TYPE, objectType);
            jsonObject.put(PERSON_TYPE, personType);
            return jsonObject;
        }
    }

    /**
     * This representes the emailOrgSettings preference of the user configuration.
    */
    public static class EmailSettings implements Parcelable {
        /**
         * The first ten constants are keys in the email settings JSON. The rest are value
         * constants for protocol, provider and SSL type that callers can compare against.
         */
        public static final String PROTOCOL = "protocol";
        public static final String PROVIDER = "provider";
        public static final String HOSTNAME = "hostname";
        public static final String DOMAIN = "domain";
        public static final String SMTP_SERVER = "smtpServer";
        public static final String SMTP_PORT = "smtpPort";
        public static final String IMAP_SERVER = "imapServer";
        public static final String IMAP_PORT = "imapPort";
        public static final String INCOMING_SSL_TYPE = "incomingSslType";
        public static final String OUTGOING_SSL_TYPE = "outgoingSslType";
        public static final String IMAP = "imap";
        public static final String MICROSOFT = "microsoft";
        public static final String GMAIL_API = "gmail_api";
        public static final String MICROSOFT_GRAPH_API = "microsoft_graph_api";
        public static final String EXCHANGE = "exchange";
        public static final String ACTIVESYNC = "activesync";
        public static final String GOOGLE = "google";
        public static final String YAHOO = "yahoo";
        public static final String OTHER = "other";
        public static final String TLS = "tls";
        public static final String STARTTLS = "starttls";
        public static final String CLEAR = "clear";

        /**
         * Ports are held as strings, just as optString reads them.
         */
        private String protocol;
        private String provider;
        private String domain;
        private String hostname;
        private String smtpServer;
        private String smtpPort;
        private String imapServer;
        private String imapPort;
        private String incomingSslType;
        private String outgoingSslType;

        /**
         * Create an EmailSettings with an empty initializer
         */
        public EmailSettings() {
        }

        /**
         * Create an EmailSettings object from a JSONObject
         */
        public EmailSettings(JSONObject jsonObject) {
            // optString turns missing keys into empty strings, so these fields are null only when
            // no object was given at all.
            if (jsonObject != null) {
                protocol = jsonObject.optString(PROTOCOL);
                provider = jsonObject.optString(PROVIDER);
                hostname = jsonObject.optString(HOSTNAME);
                domain = jsonObject.optString(DOMAIN);
                smtpServer = jsonObject.optString(SMTP_SERVER);
                smtpPort = jsonObject.optString(SMTP_PORT);
                imapServer = jsonObject.optString(IMAP_SERVER);
                imapPort = jsonObject.optString(IMAP_PORT);
                incomingSslType = jsonObject.optString(INCOMING_SSL_TYPE);
                outgoingSslType = jsonObject.optString(OUTGOING_SSL_TYPE);
            }
        }

        /**
         * Returns true if the protocol and provider values are not null, these are considered the only required fields.
         * @return true if both protocol and provider values are not null, otherwise false
         */
        public boolean isAvailable() {
            // The JSON constructor never leaves fields null, so an instance built from any
            // non-null object counts as available, even with an empty protocol or provider. Only
            // the empty constructor, or a parcel carrying nulls, gives false.
            return (protocol != null && provider != null);
        }

        public String getProtocol() {
            return protocol;
        }

        public String getProvider() {
            return provider;
        }

        public String getDomain() {
            return domain;
        }

        public String getHostname() {
            return hostname;
        }

        public String getSmtpServer() {
            return smtpServer;
        }

        public String getSmtpPort() {
            return smtpPort;
        }

        public String getImapServer() {
            return imapServer;
        }

        public String getImapPort() {
            return imapPort;
        }

        public String getIncomingSslType() {
            return incomingSslType;
        }

        public String getOutgoingSslType() {
            return outgoingSslType;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.protocol);
            dest.writeString(this.provider);
            dest.writeString(this.hostname);
            dest.writeString(this.domain);
            dest.writeString(this.smtpServer);
            dest.writeString(this.smtpPort);
            dest.writeString(this.imapServer);
            dest.writeString(this.imapPort);
            dest.writeString(this.incomingSslType);
            dest.writeString(this.outgoingSslType);
        }

        /**
         * Reads the strings in exactly the order writeToParcel writes them.
         */
        protected EmailSettings(Parcel in) {
            this.protocol = in.readString();
            this.provider = in.readString();
            this.hostname = in.readString();
            this.domain = in.readString();
            this.smtpServer = in.readString();
            this.smtpPort = in.readString();
            this.imapServer = in.readString();
            this.imapPort = in.readString();
            this.incomingSslType = in.readString();
            this.outgoingSslType = in.readString();
        }

        /**
         * Android rebuilds Parcelable instances through this static CREATOR. createFromParcel uses
         * the Parcel constructor, and newArray only allocates an array.
         */
        public static final Creator<EmailSettings> CREATOR = new Creator<EmailSettings>() {
            @Override
            public EmailSettings createFromParcel(Parcel source) {
                return new EmailSettings(source);
            }

            @Override
            public EmailSettings[] newArray(int size) {
                return new EmailSettings[size];
            }
        };
    }
}
