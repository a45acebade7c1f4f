/*
 * Maps the per-contact snapshot JSON sent by the server onto one database row, and turns it back
 * into JSON text. read walks the stream object key by key and hands the nested company, contact,
 * email tracking, opportunities, cases and activities objects to private readers that fill flat
 * fields. Counts become int columns, while several nested objects are kept whole as JSON strings.
 * Getters either return those fields directly or parse a stored string on each call through
 * getJSONObject. Several fields can be set by more than one key, so the last matching key in the
 * stream wins.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;
import android.util.JsonToken;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the snapshot JSON object which is obtained from the
 * server about a contact and its company.
 */
@DatabaseTable()
public class Snapshot extends CrmStreamObject implements CrmObject.CrmCache {
   
    // Outer objects
    private static final String CONTACT                  = "contact";
    /**
     * Top-level keys whose values are nested objects, each parsed by its own private reader in
     * read; the company value may also arrive as a plain string.
     */
    private static final String COMPANY                  = "company";
    private static final String EMAIL_TRACKING           = "email_tracking";
    
    // Contact and Company fields in a JSON stream.
    private static final String ID                       = "id";
    /**
     * Keys matched directly at the top level in read. The name, title, email and image keys set
     * the same fields as the nested contact and company objects, so whichever comes later in the
     * stream overwrites the other.
     */
    private static final String FIRST_NAME               = "first_name";
    private static final String LAST_NAME                = "last_name";
    private static final String ACCOUNT_ID               = "account_id";
    private static final String TITLE                    = "title";
    private static final String EMAIL                    = "email";
    private static final String RECORD_TYPE_ID           = "record_type_id";
    private static final String PROFILE_IMAGE_URL        = "profile_pic";
    private static final String LOGO_IMAGE_URL           = "logo_pic";

    // Contact fields
    private static final String TIMEZONE                 = "timezone";
    /**
     * The mailing keys go straight to their columns, and the timezone key is shared with the
     * company object's timezone through the same field.
     */
    private static final String MAILING_CITY             = "mailing_city";
    private static final String MAILING_STATE            = "mailing_state";
    
    /**
     * Keys for the three summary sub-objects and for the flag saying activity loading was skipped;
     * that flag lives only in memory.
     */
    private static final String OPPORTUNITIES            = "opps";
    private static final String CASES                    = "cases";
    private static final String ACTIVITIES               = "activities";
    private static final String ACTIVITY_LOAD_SKIPPED    = "activity_load_skipped";
    
    // Opportunities data from the stream
    private static final String OPEN                     = "open";
    /**
     * Keys inside the opportunities object. open and closed each hold an object that is stored
     * verbatim, and count, value, won, lost and lost_value are looked up later by getInt in those
     * stored strings, so the closed object's value key gives the won value.
     */
    private static final String CLOSED                   = "closed";
    private static final String WON                      = "won";
    private static final String COUNT                    = "count";
    private static final String VALUE                    = "value";
    private static final String LOST                     = "lost";
    private static final String LOST_VALUE               = "lost_value";
    
    // Activities data from the stream
    private static final String NEXT_OBJECT            = "next";
    /**
     * Keys inside the activities object: next and last hold activity objects whose id, name and
     * date are read back through getString.
     */
    private static final String LAST_OBJECT            = "last";
    private static final String NAME                   = "name";
    private static final String DATE                   = "date";
    
    // Cases data from the stream.
    private static final String NEWEST_OBJECT            = "newest";
    /**
     * closed and open have the same text as CLOSED and OPEN above, which is why getCasesObject can
     * write with OPEN and CLOSED and readCases still matches them.
     */
    private static final String NEWEST_CLOSED_OBJECT      = "newestClosed";
    private static final String CLOSED_OBJECT            = "closed";
    private static final String OPEN_OBJECT              = "open";
    
    /**
     * Database column name definitions.
     */
    static final String COLUMN_ID                        = "id";
    /**
     * Column names used by the DatabaseField annotations below; the id column, declared just
     * above, is the table's primary key through the id flag on its field, and a changed value here
     * names a different column.
     */
    static final String COLUMN_FULL_NAME                 = "fullName";
    static final String COLUMN_ACCOUNT_ID                = "accountId";
    static final String COLUMN_TITLE                     = "title";
    static final String COLUMN_EMAIL                     = "email";
    static final String COLUMN_RECORD_TYPE_ID            = "recordTypeId";
    static final String COLUMN_TIMEZONE                  = "timezone";
    static final String COLUMN_PROFILE_IMAGE_URL         = "profileImageUrl";
    static final String COLUMN_LOGO_IMAGE_URL            = "logoImageUrl";
    static final String COLUMN_MAILING_CITY              = "mailingCity";
    static final String COLUMN_MAILING_STATE             = "mailingState";
    static final String COLUMN_LAST_NAME                 = "lastName";
    static final String COLUMN_FIRST_NAME                = "firstName";
    static final String COLUMN_CHECKSUM                  = "checksum";
    static final String COLUMN_ACTIVITIES_CLOSED_COUNT   = "activitiesClosedCount";
    static final String COLUMN_ACTIVITIES_OPEN_COUNT     = "activitiesOpenCount";
    static final String COLUMN_BIOGRAPHY                 = "biography";
    static final String COLUMN_CASES_CLOSED_COUNT        = "casesClosedCount";
    static final String COLUMN_CASES_OPEN_COUNT          = "casesOpenCount";
    static final String COLUMN_CLOSED_OPPORTUNITIES      = "closedOpportunities";
    static final String COLUMN_COMPANY                   = "company";
    static final String COLUMN_COMPANY_ADDRESS           = "companyAddress";
    static final String COLUMN_COMPANY_AVAILABLE         = "companyAvailable";
    static final String COLUMN_COMPANY_PHONE             = "companyPhone";
    static final String COLUMN_CONTACT_AVAILABLE         = "contactAvailable";
    static final String COLUMN_CONTACT_PHONE             = "contactPhone";
    static final String COLUMN_EMAIL_TRACKING_CLICKS     = "emailTrackingClicks";
    static final String COLUMN_EMAIL_TRACKING_OPENS      = "emailTrackingOpens";
    static final String COLUMN_EMAIL_TRACKING_REPLIES    = "emailTrackingReplies";
    static final String COLUMN_EMAIL_TRACKING_TOTAL      = "emailTrackingTotal";
    static final String COLUMN_EMPLOYEES                 = "employees";
    static final String COLUMN_INDUSTRY                  = "industry";
    static final String COLUMN_LAST_ACTIVITY             = "lastActivity";
    static final String COLUMN_NEWEST_CASE               = "newestCase";
    static final String COLUMN_NEWEST_CLOSED_CASE        = "newestClosedCase";
    static final String COLUMN_NEXT_ACTIVITY             = "nextActivity";
    static final String COLUMN_OPEN_OPPORTUNITIES        = "openOpportunities";
    static final String COLUMN_REVENUE                   = "revenue";
    static final String COLUMN_SOCIAL_MEDIA_LINKS        = "socialMediaLinks";
    static final String COLUMN_STOCK_TICKER              = "stockTicker";
    static final String COLUMN_UNIQUE_EMAIL_TRACKING_CLICKS  = "uniqueEmailTrackingClicks";
    static final String COLUMN_UNIQUE_EMAIL_TRACKING_OPENS   = "uniqueEmailTrackingOpens";
    static final String COLUMN_UNIQUE_EMAIL_TRACKING_REPLIES = "uniqueEmailTrackingReplies";
    static final String COLUMN_WEBSITE                   = "website";
    
    /**
     * The snapshot fields of the company object.
     */
    public class Company {
        /**
         * Private keys that readCompany matches; Java lets the outer class read them even though
         * they are private and the class is inner.
         */
        private static final String IS_FOUND            = "isFound";
        private static final String NAME                = "name";
        private static final String TIMEZONE            = "timezone";
        private static final String ADDRESS             = "address";
        private static final String PHOTO               = "photo";
        private static final String INDUSTRY            = "industry";
        private static final String WEBSITE             = "website";
        private static final String PHONE               = "phone";
        private static final String EMPLOYEES           = "employees";
        private static final String STOCK_TICKER        = "stockTicker";
        private static final String REVENUE             = "revenue";

        /**
         * The address keys.
         */
        public static final String STREET               = "street";
        /**
         * The public keys from here down are not matched anywhere in this class; the parser stores
         * the company sub-objects whole and never looks inside them.
         */
        public static final String CITY                 = "city";
        public static final String STATE                = "state";
        public static final String ZIP_CODE             = "zip";
        public static final String COUNTRY              = "country";
        public static final String MAPS_LINK            = "mapsLink";
        
        public static final String COUNT                = "count";
        public static final String RANGE                = "range";
        
        /**
         * The stockTicker keys
         */
        public static final String SYMBOL               = "symbol";
        public static final String LINK                 = "link";
        
        /**
         * The industry keys
         */
        public static final String CATEGORY             = "category";
        public static final String SUB_INDUSTRY         = "subIndustry";
        
        public static final String AMOUNT               = "amount";
        public static final String FINANCIAL_YEAR_END   = "financialYearEnd";
    }
    /**
     * Company columns filled by readCompany. address, employees, industry, revenue and stock
     * ticker hold the server's sub-object as JSON text, or null when readJsonObject returned null.
     */
    @DatabaseField(columnName = COLUMN_COMPANY)
    private String company;
    @DatabaseField(columnName = COLUMN_EMPLOYEES)
    private String employees;
    @DatabaseField(columnName = COLUMN_COMPANY_ADDRESS)
    private String companyAddress;
    @DatabaseField(columnName = COLUMN_COMPANY_PHONE)
    private String companyPhone;
    @DatabaseField(columnName = COLUMN_INDUSTRY)
    private String industry;
    @DatabaseField(columnName = COLUMN_WEBSITE)
    private String website;
    /**
     * timezone and logoImageUrl are also set by top-level keys in read, so the later of the two
     * keys in the stream decides the stored value.
     */
    @DatabaseField(columnName = COLUMN_TIMEZONE)
    private String timezone;
    @DatabaseField(columnName = COLUMN_LOGO_IMAGE_URL)
    private String logoImageUrl;
    @DatabaseField(columnName = COLUMN_REVENUE)
    private String revenue;
    @DatabaseField(columnName = COLUMN_STOCK_TICKER)
    private String stockTicker;
    /**
     * Set only from the company object's isFound key, so it stays false when the company arrives
     * as a string or not at all.
     */
    @DatabaseField(columnName = COLUMN_COMPANY_AVAILABLE)
    private boolean companyAvailable;

    // Contact attributes
    public class Contact {
        /**
         * Private keys matched by readContact; the public social media and long/short keys are not
         * used in this class.
         */
        private static final String IS_FOUND            = "isFound";
        private static final String FIRST_NAME          = "firstName";
        private static final String LAST_NAME           = "lastName";
        private static final String FULL_NAME           = "fullName";
        private static final String PHOTO               = "photo";
        private static final String EMAIL               = "email";
        private static final String PHONE               = "phone";
        private static final String TITLE               = "title";
        private static final String BIOGRAPHY           = "biography";
        private static final String SOCIAL_MEDIA_LINKS  = "socialMediaLinks";
        
        /**
         * The socialMedia keys
         */
        public static final String LINKED_IN            = "linkedin";
        public static final String FACEBOOK             = "facebook";
        public static final String TWITTER              = "twitter";
        
        public static final String LONG                 = "long";
        public static final String SHORT                = "short";
    }
    /**
     * Contact columns filled by readContact. firstName, lastName, title, email and profileImageUrl
     * can also come from top-level keys in read, while biography and socialMediaLinks keep their
     * nested value as JSON text.
     */
    @DatabaseField(columnName = COLUMN_FIRST_NAME)
    private String firstName;
    @DatabaseField(columnName = COLUMN_LAST_NAME)
    private String lastName;
    @DatabaseField(columnName = COLUMN_FULL_NAME)
    private String fullName;
    @DatabaseField(columnName = COLUMN_CONTACT_PHONE)
    private String contactPhone;
    @DatabaseField(columnName = COLUMN_BIOGRAPHY)
    private String biography;
    @DatabaseField(columnName = COLUMN_PROFILE_IMAGE_URL)
    private String profileImageUrl;
    @DatabaseField(columnName = COLUMN_EMAIL)
    private String email;
    @DatabaseField(columnName = COLUMN_TITLE)
    private String title;
    @DatabaseField(columnName = COLUMN_SOCIAL_MEDIA_LINKS)
    private String socialMediaLinks;
    /**
     * From the contact object's isFound key; false when that key is absent.
     */
    @DatabaseField(columnName = COLUMN_CONTACT_AVAILABLE)
    private boolean contactAvailable;

    // Email tracking attributes
    public class EmailTracking {
        /**
         * Keys shared by the email_tracking object and its unique_events child, which reuses
         * reply, email_open and link_open for its distinct counts.
         */
        private static final String REPLY          = "reply";
        private static final String EMAIL_OPEN     = "email_open";
        private static final String LINK_OPEN      = "link_open";
        private static final String TOTAL_TRACKED  = "total_tracked";
        private static final String UNIQUE_EVENTS  = "unique_events";
    }
    /**
     * Totals read by readEmailTracking; each stays 0 when its key is missing from the stream.
     */
    @DatabaseField(columnName = COLUMN_EMAIL_TRACKING_REPLIES)
    private int emailTrackingReplies;
    @DatabaseField(columnName = COLUMN_EMAIL_TRACKING_OPENS)
    private int emailTrackingOpens;
    @DatabaseField(columnName = COLUMN_EMAIL_TRACKING_CLICKS)
    private int emailTrackingClicks;
    @DatabaseField(columnName = COLUMN_EMAIL_TRACKING_TOTAL)
    private int emailTrackingTotal;
    /**
     * Distinct counts from the unique_events child object.
     */
    @DatabaseField(columnName = COLUMN_UNIQUE_EMAIL_TRACKING_REPLIES)
    private int uniqueEmailTrackingReplies;
    @DatabaseField(columnName = COLUMN_UNIQUE_EMAIL_TRACKING_OPENS)
    private int uniqueEmailTrackingOpens;
    @DatabaseField(columnName = COLUMN_UNIQUE_EMAIL_TRACKING_CLICKS)
    private int uniqueEmailTrackingClicks;

    /**
     * Contact/Company identification.
     */
    @DatabaseField(columnName = COLUMN_ID, id = true)
    private String id;
    /**
     * id above is the table's primary key, set only from the top-level id key; accountId and
     * recordTypeId likewise come only from top-level keys.
     */
    @DatabaseField(columnName = COLUMN_ACCOUNT_ID)
    private String accountId;
    @DatabaseField(columnName = COLUMN_RECORD_TYPE_ID)
    private String recordTypeId;

    /**
     * Mailing location, taken from top-level keys only.
     */
    @DatabaseField(columnName = COLUMN_MAILING_CITY)
    private String mailingCity;
    @DatabaseField(columnName = COLUMN_MAILING_STATE)
    private String mailingState;
    /**
     * Counts from the cases and activities objects; an int column stays 0 when the stream omits
     * its key.
     */
    @DatabaseField(columnName = COLUMN_CASES_OPEN_COUNT)
    private int casesOpenCount;
    @DatabaseField(columnName = COLUMN_CASES_CLOSED_COUNT)
    private int casesClosedCount;
    @DatabaseField(columnName = COLUMN_ACTIVITIES_OPEN_COUNT)
    private int activitiesOpenCount;
    @DatabaseField(columnName = COLUMN_ACTIVITIES_CLOSED_COUNT)
    private int activitiesClosedCount;
    /**
     * Opportunity summaries stored as raw JSON text; every opportunity getter parses them again
     * through getInt.
     */
    @DatabaseField(columnName = COLUMN_OPEN_OPPORTUNITIES)
    private String openOpportunities;
    @DatabaseField(columnName = COLUMN_CLOSED_OPPORTUNITIES)
    private String closedOpportunities;
    /**
     * Single activity and case objects kept as JSON text; getString pulls id, name or date out of
     * them on each call.
     */
    @DatabaseField(columnName = COLUMN_NEXT_ACTIVITY)
    private String nextActivity;
    @DatabaseField(columnName = COLUMN_LAST_ACTIVITY)
    private String lastActivity;
    @DatabaseField(columnName = COLUMN_NEWEST_CASE)
    private String newestCase;
    @DatabaseField(columnName = COLUMN_NEWEST_CLOSED_CASE)
    private String newestClosedCase;
    
    /**
     * This field has no DatabaseField annotation, so it is not written to the table, and an
     * instance built from a database row reports false until read sets it.
     */
    private boolean activityLoadSkipped;
    
    /**
     * Read from the top-level checksum key and exposed through the cache interface methods at the
     * end of the class.
     */
    @DatabaseField(columnName = COLUMN_CHECKSUM)
    private String checksum;
    
    /**
     * Consumes exactly one JSON object from the reader, sending each key to a field or a nested
     * reader and skipping unknown keys so the reader stays on the next name. Fields are
     * overwritten as keys arrive: a top-level first_name followed by a contact object with
     * firstName leaves the contact's value. The method returns true whenever endObject is reached;
     * bad input surfaces as an exception from the reader rather than as false.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(ID)) {
                id = reader.nextString();
            } else if (name.equals(COMPANY)) {
                readCompany(reader);
            } else if (name.equals(CONTACT)) {
                readContact(reader);
            } else if (name.equals(EMAIL_TRACKING)) {
                readEmailTracking(reader);
            } else if (name.equals(TIMEZONE)) {
                // readCompany can write this field as well, so stream order decides which timezone
                // is kept.
                timezone = reader.nextString();
            } else if (name.equals(FIRST_NAME)) {
                firstName = reader.nextString();
            } else if (name.equals(LAST_NAME)) {
                lastName = reader.nextString();
            } else if (name.equals(ACCOUNT_ID)) {
                accountId = reader.nextString();
            } else if (name.equals(TITLE)) {
                title = reader.nextString();
            } else if (name.equals(EMAIL)) {
                email = reader.nextString();
            } else if (name.equals(RECORD_TYPE_ID)) {
                recordTypeId = reader.nextString();
            } else if (name.equals(PROFILE_IMAGE_URL)) {
                profileImageUrl = reader.nextString();
            } else if (name.equals(LOGO_IMAGE_URL)) {
                logoImageUrl = reader.nextString();
            } else if (name.equals(OPPORTUNITIES)) {
                readOpportunities(reader);
            } else if (name.equals(CASES)) {
                readCases(reader);
            } else if (name.equals(ACTIVITIES)) {
                readActivities(reader);
            } else if (name.equals(MAILING_CITY)) {
                mailingCity = reader.nextString();
            } else if (name.equals(MAILING_STATE)) {
                mailingState = reader.nextString();
            } else if (name.equals(ACTIVITY_LOAD_SKIPPED)) {
                // readBoolean is inherited; the result is held only in memory, not in a column.
                activityLoadSkipped = readBoolean(reader);
            } else if (name.equals(COLUMN_CHECKSUM)) {
                // The column constant doubles as the stream key, so read and toString use the same
                // checksum key.
                checksum = reader.nextString();
            } else {
                // skipValue also skips nested objects and arrays, which keeps the loop aligned on
                // the next name.
                reader.skipValue();
            }
        }
        reader.endObject();
        return true;
    }

    /**
     * Builds JSON with the same keys that read accepts, so passing this text back through read
     * restores the written fields. Only the fields listed here are written, so fullName, the
     * phones, biography, social links, website, address and the other company objects, and both
     * availability flags are not carried. JSONObject.put with a null value removes the key, so
     * unset strings are simply absent, and a JSONException is printed while the partly built
     * object is still returned.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(ID, id);
            json.put(TIMEZONE, timezone);
            json.put(FIRST_NAME, firstName);
            json.put(LAST_NAME, lastName);
            // company is written as a plain string, which readCompany accepts through its STRING
            // branch.
            json.put(COMPANY, company);
            json.put(ACCOUNT_ID, accountId);
            json.put(TITLE, title);
            json.put(EMAIL, email);
            json.put(RECORD_TYPE_ID, recordTypeId);
            json.put(PROFILE_IMAGE_URL, profileImageUrl);
            json.put(LOGO_IMAGE_URL, logoImageUrl);
            // The nested summaries are rebuilt from stored strings and counts by the helper
            // methods further down.
            json.put(OPPORTUNITIES, getOpporunitiesObject());
            json.put(CASES, getCasesObject());
            json.put(ACTIVITIES, getActivitiesObject());
            json.put(EMAIL_TRACKING, getEmailTrackingObject());
            json.put(MAILING_CITY, mailingCity);
            json.put(MAILING_STATE, mailingState);
            json.put(ACTIVITY_LOAD_SKIPPED, activityLoadSkipped);
            json.put(COLUMN_CHECKSUM, checksum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
    
    /**
     * Reads the activities object: open and closed are integer counts, while next and last are
     * whole objects turned into JSON text by readObject and toString. For example
     * {"open":2,"closed":5,"next":{...}} sets the counts to 2 and 5 and stores the next object's
     * text for the next-activity getters.
     */
    private void readActivities(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(OPEN)) {
                activitiesOpenCount = reader.nextInt();
            } else if (name.equals(CLOSED)) {
                activitiesClosedCount = reader.nextInt();
            } else if (name.equals(NEXT_OBJECT)) {
                nextActivity = readObject(reader).toString();
            } else if (name.equals(LAST_OBJECT)) {
                lastActivity = readObject(reader).toString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Same shape as readActivities: the open and closed counts plus the newest and newestClosed
     * case objects, which are stored as JSON text.
     */
    private void readCases(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(OPEN_OBJECT)) {
                casesOpenCount = reader.nextInt();
            } else if (name.equals(CLOSED_OBJECT)) {
                casesClosedCount = reader.nextInt();
            } else if (name.equals(NEWEST_OBJECT)) {
                newestCase = readObject(reader).toString();
            } else if (name.equals(NEWEST_CLOSED_OBJECT)) {
                newestClosedCase = readObject(reader).toString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Stores the open and closed objects verbatim and extracts nothing, so the counts and values
     * are parsed later by getInt each time a getter runs.
     */
    private void readOpportunities(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(OPEN)) {
                openOpportunities = readObject(reader).toString();
            } else if (name.equals(CLOSED)) {
                closedOpportunities = readObject(reader).toString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Maps reply, email_open, link_open and total_tracked to the four totals and descends into
     * unique_events for the distinct counts.
     */
    private void readEmailTracking(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(EmailTracking.REPLY)) {
                emailTrackingReplies = reader.nextInt();
            } else if (name.equals(EmailTracking.EMAIL_OPEN)) {
                emailTrackingOpens = reader.nextInt();
            } else if (name.equals(EmailTracking.LINK_OPEN)) {
                emailTrackingClicks = reader.nextInt();
            } else if (name.equals(EmailTracking.TOTAL_TRACKED)) {
                emailTrackingTotal = reader.nextInt();
            } else if (name.equals(EmailTracking.UNIQUE_EVENTS)) {
                readUniqueEmailTracking(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Reads the unique_events child; any key other than the three shared ones is skipped.
     */
    private void readUniqueEmailTracking(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(EmailTracking.REPLY)) {
                uniqueEmailTrackingReplies  = reader.nextInt();
            } else if (name.equals(EmailTracking.EMAIL_OPEN)) {
                uniqueEmailTrackingOpens = reader.nextInt();
            } else if (name.equals(EmailTracking.LINK_OPEN)) {
                uniqueEmailTrackingClicks = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Returns the next value as JSON text. When readObject yields null, this method calls
     * skipValue itself and returns null, so the field ends up null.
     */
    private String readJsonObject(JsonReader reader) throws IOException {
        JSONObject obj = readObject(reader);
        String result = null;
        if (obj != null) {
            result = obj.toString();
        } else {
            reader.skipValue();
        }
        return result;
    }

    /**
     * Fills the contact columns from the nested contact object, using the inherited readString for
     * scalars. The photo key lands in profileImageUrl, the same field the top-level profile_pic
     * key sets.
     */
    private void readContact(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(Contact.IS_FOUND)) {
                contactAvailable = readBoolean(reader);
            } else if (name.equals(Contact.FIRST_NAME)) {
                firstName = readString(reader);
            } else if (name.equals(Contact.LAST_NAME)) {
                lastName = readString(reader);
            } else if (name.equals(Contact.FULL_NAME)) {
                fullName = readString(reader);
            } else if (name.equals(Contact.EMAIL)) {
                email = readString(reader);
            } else if (name.equals(Contact.PHONE)) {
                contactPhone = readString(reader);
            } else if (name.equals(Contact.PHOTO)) {
                profileImageUrl = readString(reader);
            } else if (name.equals(Contact.BIOGRAPHY)) {
                // biography and socialMediaLinks are nested values, so they are kept as JSON text
                // rather than read as strings.
                biography = readJsonObject(reader);
            } else if (name.equals(Contact.SOCIAL_MEDIA_LINKS)) {
                socialMediaLinks = readJsonObject(reader);
            } else if (name.equals(Contact.TITLE)) {
                title = readString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Peeks first because the company value may be an object, a plain string or another token such
     * as JSON null. An object fills the company columns, a string sets only the name, and any
     * other token is skipped, leaving every company field unchanged.
     */
    private void readCompany(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals(Company.IS_FOUND)) {
                    companyAvailable = readBoolean(reader);
                } else if (name.equals(Company.NAME)) {
                    company = readString(reader);
                } else if (name.equals(Company.ADDRESS)) {
                    // Address, employees, industry, revenue and stock ticker stay as JSON text for
                    // callers to parse.
                    companyAddress = readJsonObject(reader);
                } else if (name.equals(Company.PHONE)) {
                    companyPhone = readString(reader);
                } else if (name.equals(Company.EMPLOYEES)) {
                    employees = readJsonObject(reader);
                } else if (name.equals(Company.INDUSTRY)) {
                    industry = readJsonObject(reader);
                } else if (name.equals(Company.PHOTO)) {
                    // photo and timezone write the same fields as the top-level logo_pic and
                    // timezone keys.
                    logoImageUrl = readString(reader);
                } else if (name.equals(Company.REVENUE)) {
                    revenue = readJsonObject(reader);
                } else if (name.equals(Company.STOCK_TICKER)) {
                    stockTicker = readJsonObject(reader);
                } else if (name.equals(Company.TIMEZONE)) {
                    timezone = readString(reader);
                } else if (name.equals(Company.WEBSITE)) {
                    website = readString(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } else if (token == JsonToken.STRING) {
            // The company may also come as a plain string holding its name.
            company= reader.nextString();
        } else {
            // Skipping consumes the unexpected token so read can carry on with the next key.
            reader.skipValue();
        }
    }
    
    /**
     * @return the id
     */
    public String getId() {
        // Primary key value; null until read sees the top-level id key.
        return id;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
        return firstName;
    }
    
    /**
     * @return the fullName
     */
    public String getFullName() {
        // Set only from the contact object's fullName key; nothing here derives it from the first
        // and last names.
        return fullName;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the accountId
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * @return the company
     */
    public String getCompany() {
        return company;
    }

    /**
     * @return the profileImageUrl
     */
    public String getProfileImageUrl() {
        // Holds either the top-level profile_pic or the contact object's photo, whichever came
        // later in the stream.
        return profileImageUrl;
    }

    /**
     * @return the logoImageUrl
     */
    public String getLogoImageUrl() {
        return logoImageUrl;
    }

    /**
     * @return the employees
     */
    public String getEmployees() {
        // Raw JSON text of the employees object, or null.
        return employees;
    }

    /**
     * @return the companyAddress
     */
    public String getCompanyAddress() {
        // Raw JSON text of the address object, or null when it was absent or readObject gave null.
        return companyAddress;
    }

    /**
     * @return the companyPhone
     */
    public String getCompanyPhone() {
        return companyPhone;
    }

    /**
     * @return the contactPhone
     */
    public String getContactPhone() {
        return contactPhone;
    }

    /**
     * @return the emailTrackingReplies
     */
    public int getEmailTrackingReplies() {
        // 0 when the email_tracking object or its reply key was absent.
        return emailTrackingReplies;
    }

    /**
     * @return the emailTrackingOpens
     */
    public int getEmailTrackingOpens() {
        return emailTrackingOpens;
    }

    /**
     * @return the emailTrackingClicks
     */
    public int getEmailTrackingClicks() {
        return emailTrackingClicks;
    }

    /**
     * @return the emailTrackingTotal
     */
    public int getEmailTrackingTotal() {
        return emailTrackingTotal;
    }

    /**
     * @return the uniqueEmailTrackingReplies
     */
    public int getUniqueEmailTrackingReplies() {
        return uniqueEmailTrackingReplies;
    }

    /**
     * @return the uniqueEmailTrackingOpens
     */
    public int getUniqueEmailTrackingOpens() {
        return uniqueEmailTrackingOpens;
    }

    /**
     * @return the uniqueEmailTrackingClicks
     */
    public int getUniqueEmailTrackingClicks() {
        return uniqueEmailTrackingClicks;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return the website
     */
    public String getWebsite() {
        return website;
    }

    /**
     * @return the industry
     */
    public String getIndustry() {
        return industry;
    }

    /**
     * @return the timezone
     */
    public String getTimezone() {
        // Either the top-level timezone or the company object's timezone, whichever the stream
        // gave last.
        return timezone;
    }

    /**
     * @return the count of the open opportunities
     */
    public int getOpportunitiesOpenCount() {
        // Parses openOpportunities on each call. With {"count":3,"value":1500} stored this returns
        // 3, and it returns 0 when the key or the whole string is missing.
        return getInt(openOpportunities, COUNT);
    }

    /**
     * @return the value of the open opportunities
     */
    public int getOpportunitiesOpenValue() {
        // Same stored object, value key: 1500 in that example.
        return getInt(openOpportunities, VALUE);
    }

    /**
     * @return the count of the won opportunities
     */
    public int getOpportunitiesWonCount() {
        // Reads the closed object. With {"won":2,"value":800,"lost":1,"lost_value":200} stored
        // this returns 2.
        return getInt(closedOpportunities, WON);
    }

    /**
     * @return the value of the won opportunities
     */
    public int getOpportunitiesWonValue() {
        // value in the closed object is the won value: 800 in that example.
        return getInt(closedOpportunities, VALUE);
    }

    /**
     * @return the count of the lost opportunities
     */
    public int getOpportunitiesLostCount() {
        // lost key of the closed object: 1 in that example.
        return getInt(closedOpportunities, LOST);
    }

    /**
     * @return the value of the lost opportunities
     */
    public int getOpportunitiesLostValue() {
        // lost_value key of the closed object: 200 in that example.
        return getInt(closedOpportunities, LOST_VALUE);
    }

    /**
     * optInt returns 0 for a missing or non-numeric key, and getJSONObject turns null or
     * unparsable text into an empty object, so each opportunity getter falls back to 0 instead of
     * failing.
     */
    private int getInt(String json, String key) {
        return getJSONObject(json).optInt(key);
    }

    /**
     * @return the casesOpenCount
     */
    public int getCasesOpenCount() {
        // Case and activity counts are plain columns, so these getters need no parsing.
        return casesOpenCount;
    }

    /**
     * @return the casesClosedCount
     */
    public int getCasesClosedCount() {
        return casesClosedCount;
    }

    /**
     * @return the activitiesOpenCount
     */
    public int getActivitiesOpenCount() {
        return activitiesOpenCount;
    }

    /**
     * @return the activitiesClosedCount
     */
    public int getActivitiesClosedCount() {
        return activitiesClosedCount;
    }

    /**
     * @return the newestCaseId
     */
    public String getNewestCaseId() {
        // Parses newestCase on each call; null when no case object was stored or it has no id.
        return getString(newestCase, ID);
    }
    
    /**
     * @return the newestCaseName
     */
    public String getNewestCaseName() {
        return getString(newestCase, NAME);
    }
    
    /**
     * @return the newestClosedCaseId
     */
    public String getNewestClosedCaseId() {
        return getString(newestClosedCase, ID);
    }
    
    /**
     * @return the newestClosedCaseName
     */
    public String getNewestClosedCaseName() {
        return getString(newestClosedCase, NAME);
    }

    /**
     * @return the nextActivityId
     */
    public String getNextActivityId() {
        // The same stored next-activity object also serves the name and date getters, each parsing
        // it again.
        return getString(nextActivity, ID);
    }

    /**
     * @return the nextActivityName
     */
    public String getNextActivityName() {
        return getString(nextActivity, NAME);
    }

    /**
     * @return the nextActivityDate
     */
    public String getNextActivityDate() {
        return getString(nextActivity, DATE);
    }

    /**
     * @return the lastActivityId
     */
    public String getLastActivityId() {
        return getString(lastActivity, ID);
    }

    /**
     * @return the lastActivityName
     */
    public String getLastActivityName() {
        return getString(lastActivity, NAME);
    }

    /**
     * @return the lastActivityDate
     */
    public String getLastActivityDate() {
        return getString(lastActivity, DATE);
    }

    /**
     * optString with a null fallback gives null for a missing key instead of an empty string;
     * through getJSONObject, a null or unparsable stored string also gives null.
     */
    private String getString(String json, String key) {
        return getJSONObject(json).optString(key, null);
    }

    /**
     * Never returns null: null input, or a parse failure that is printed and not rethrown, yields
     * a fresh empty object. Parsing happens on every call and nothing is cached.
     */
    private JSONObject getJSONObject(String json) {
        JSONObject obj = null;
        if (json != null) {
            try {
                obj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj != null ? obj : new JSONObject();
    }

    /**
     * @return the mailingCity
     */
    public String getMailingCity() {
        return mailingCity;
    }

    /**
     * @return the mailingState
     */
    public String getMailingState() {
        return mailingState;
    }

    /**
     * @return true if activity load was skipped
     */
    public boolean isActivityLoadSkipped() {
        // The value only reflects the last read, since the flag is not persisted.
        return activityLoadSkipped;
    }
    
    /**
     * Rebuilds the opps object for toString by reparsing the stored open and closed strings,
     * leaving out a key whose string is null. A parse failure is printed, and any key added before
     * it remains.
     */
    private JSONObject getOpporunitiesObject() {
        JSONObject opporunities = new JSONObject();
        try {
            if (openOpportunities != null) {
                opporunities.put(OPEN, new JSONObject(openOpportunities));
            }
            if (closedOpportunities != null) {
                opporunities.put(CLOSED, new JSONObject(closedOpportunities));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return opporunities;
    }

    /**
     * Counts are always written, zeros included, and the case objects only when stored. Writing
     * under OPEN and CLOSED matches readCases because those keys have the same text as OPEN_OBJECT
     * and CLOSED_OBJECT.
     */
    private JSONObject getCasesObject() {
        JSONObject cases = new JSONObject();
        try {
            cases.put(OPEN, casesOpenCount);
            cases.put(CLOSED, casesClosedCount);
            if (newestCase != null) {
                cases.put(NEWEST_OBJECT, new JSONObject(newestCase));
            }
            if (newestClosedCase != null) {
                cases.put(NEWEST_CLOSED_OBJECT, new JSONObject(newestClosedCase));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cases;
    }

    /**
     * Mirror of readActivities: the counts are always written, the next and last objects only when
     * present.
     */
    private JSONObject getActivitiesObject() {
        JSONObject activities = new JSONObject();
        try {
            activities.put(OPEN, activitiesOpenCount);
            activities.put(CLOSED, activitiesClosedCount);
            if (nextActivity != null) {
                activities.put(NEXT_OBJECT, new JSONObject(nextActivity));
            }
            if (lastActivity != null) {
                activities.put(LAST_OBJECT, new JSONObject(lastActivity));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return activities;
    }

    /**
     * Mirror of readEmailTracking: all four totals are written, zeros included, with the unique
     * counts nested under unique_events.
     */
    private JSONObject getEmailTrackingObject() {
        JSONObject emailTracking = new JSONObject();
        try {
            emailTracking.put(EmailTracking.REPLY, emailTrackingReplies);
            emailTracking.put(EmailTracking.EMAIL_OPEN, emailTrackingOpens);
            emailTracking.put(EmailTracking.LINK_OPEN, emailTrackingClicks);
            emailTracking.put(EmailTracking.TOTAL_TRACKED, emailTrackingTotal);
            emailTracking.put(EmailTracking.UNIQUE_EVENTS, getUniqueEmailTrackingObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return emailTracking;
    }

    /**
     * Writes the three distinct counts under the same keys the parent object uses.
     */
    private JSONObject getUniqueEmailTrackingObject() {
        JSONObject uniqueEmailTracking = new JSONObject();
        try {
            uniqueEmailTracking.put(EmailTracking.REPLY, uniqueEmailTrackingReplies);
            uniqueEmailTracking.put(EmailTracking.EMAIL_OPEN, uniqueEmailTrackingOpens);
            uniqueEmailTracking.put(EmailTracking.LINK_OPEN, uniqueEmailTrackingClicks);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return uniqueEmailTracking;
    }

    /**
     * @return the stockTicker
     */
    public String getStockTicker() {
        // Raw JSON text of the stock ticker object, or null.
        return stockTicker;
    }

    /**
     * @return the revenue
     */
    public String getRevenue() {
        // Raw JSON text of the revenue object, or null.
        return revenue;
    }

    /**
     * @return the biography
     */
    public String getBiography() {
        // Raw JSON text of the contact's biography value, or null.
        return biography;
    }

    /**
     * @return the socialMediaLinks
     */
    public String getSocialMediaLinks() {
        // Raw JSON text of the contact's social media links, or null.
        return socialMediaLinks;
    }

    /**
     * @return the companyAvailable
     */
    public boolean isCompanyAvailable() {
        // false unless the company object carried isFound.
        return companyAvailable;
    }

    /**
     * @return the contactAvailable
     */
    public boolean isContactAvailable() {
        // false unless the contact object carried isFound.
        return contactAvailable;
    }

    /**
     * @see CrmObject.CrmCache#getChecksum()
     */
    @Override
    public String getChecksum() {
        // The value read from the stream's checksum key or last given to setChecksum.
        return checksum;
    }

    /**
     * @see CrmObject.CrmCache#setChecksum(String)
     */
    @Override
    public void setChecksum(String checksum) {
        // Replaces any checksum read from the stream, and is the value toString writes under the
        // checksum key.
        this.checksum = checksum;
    }
}
