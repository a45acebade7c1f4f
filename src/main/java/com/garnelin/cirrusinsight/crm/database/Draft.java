/*
 * Holds a draft's CRM link fields as an ORMLite row keyed by draftGuid, and moves them through
 * JSON and Android Parcels. JSON goes through the inherited CrmObject state: the private string
 * constructor reads values out of it, and toString writes the fields back into it before
 * rendering. The Parcel constructor and writeToParcel copy all ten fields, draftGuid included, in
 * one fixed order. Outside Parcels, createWithGuid is the only way to set the key, because the
 * JSON path neither reads nor writes draftGuid.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;

@DatabaseTable
public class Draft extends CrmObject implements Parcelable {
    /**
     * Each public JSON key has a matching COLUMN_ constant with the same text, so the JSON key and
     * the column name can be changed independently.
     */
    public static final String DRAFT_ID = "draftId";
    private static final String COLUMN_DRAFT_ID = "draftId";

    public static final String MESSAGE_ID = "messageId";
    private static final String COLUMN_MESSAGE_ID = "messageId";

    public static final String PENDING_FLIGHT_PLAN_ID = "pendingFlightPlanId";
    private static final String COLUMN_PENDING_FLIGHT_PLAN_ID = "pendingFlightPlanId";

    public static final String SET_DEFAULT_WHAT = "setDefaultWhat";
    private static final String COLUMN_SET_DEFAULT_WHAT = "setDefaultWhat";

    public static final String SUBJECT = "subject";
    private static final String COLUMN_SUBJECT = "subject";

    public static final String TEMPLATE_ID = "templateId";
    private static final String COLUMN_TEMPLATE_ID = "templateId";

    public static final String WHAT_ID = "whatId";
    private static final String COLUMN_WHAT_ID = "whatId";

    public static final String WHO_ID = "whoId";
    private static final String COLUMN_WHO_ID = "whoId";

    public static final String ACCOUNT_ID = "accountId";
    private static final String COLUMN_ACCOUNT_ID = "accountId";

    private static final String COLUMN_DRAFT_GUID = "draftGuid";

    @DatabaseField(columnName = COLUMN_ACCOUNT_ID)
    private String accountId;
    @DatabaseField(columnName = COLUMN_DRAFT_ID)
    private String draftId;
    /**
     * Primary key column of the table. It is not part of the JSON form.
     */
    @DatabaseField(columnName = COLUMN_DRAFT_GUID, id = true)
    private String draftGuid;
    @DatabaseField(columnName = COLUMN_MESSAGE_ID)
    private String messageId;
    @DatabaseField(columnName = COLUMN_PENDING_FLIGHT_PLAN_ID)
    private int pendingFlightPlanId;
    @DatabaseField(columnName = COLUMN_SET_DEFAULT_WHAT)
    private boolean setDefaultWhat;
    @DatabaseField(columnName = COLUMN_SUBJECT)
    private String subject;
    @DatabaseField(columnName = COLUMN_TEMPLATE_ID)
    private String templateId;
    @DatabaseField(columnName = COLUMN_WHAT_ID)
    private String whatId;
    @DatabaseField(columnName = COLUMN_WHO_ID)
    private String whoId;

    /**
     * -1 is the starting pendingFlightPlanId, and the JSON constructor passes the same -1 to
     * getInt.
     */
    public Draft() {
        pendingFlightPlanId = -1;
    }

    public static Draft createWithGuid(String draftGuid) {
        Draft draft = new Draft();
        draft.draftGuid = draftGuid;
        return draft;
    }

    /**
     * Returns null instead of throwing when the text cannot be parsed, and prints the stack trace.
     */
    public static Draft fromJson(String json) {
        try {
            return new Draft(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public String getDraftGuid() {
        return draftGuid;
    }

    public String getDraftId() {
        return draftId;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getPendingFlightPlanId() {
        return pendingFlightPlanId;
    }

    public String getSubject() {
        return subject;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getWhatId() {
        return whatId;
    }

    public String getWhoId() {
        return whoId;
    }

    public boolean isSetDefaultWhat() {
        return setDefaultWhat;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setPendingFlightPlanId(int pendingFlightPlanId) {
        this.pendingFlightPlanId = pendingFlightPlanId;
    }

    public void setSetDefaultWhat(boolean setDefaultWhat) {
        this.setDefaultWhat = setDefaultWhat;
    }

    /**
     * Returns the value just stored, so a caller can set it and use it in one expression.
     */
    public String setSubject(String subject) {
        this.subject = subject;
        return this.subject;
    }

    public String setTemplateId(String templateId) {
        this.templateId = templateId;
        return this.templateId;
    }

    public void setWhatId(String whatId) {
        this.whatId = whatId;
    }

    public void setWhoId(String whoId) {
        this.whoId = whoId;
    }

    /**
     * Writes every field except draftGuid into the inherited JSON state and then returns its
     * rendering. Calling toString therefore changes that state, and the output always reflects the
     * current field values.
     */
    public String toString() {
        put(ACCOUNT_ID, accountId);
        put(DRAFT_ID, draftId);
        put(MESSAGE_ID, messageId);
        put(PENDING_FLIGHT_PLAN_ID, pendingFlightPlanId);
        put(SET_DEFAULT_WHAT, setDefaultWhat);
        put(SUBJECT, subject);
        put(TEMPLATE_ID, templateId);
        put(WHAT_ID, whatId);
        put(WHO_ID, whoId);
        return super.toString();
    }

    /**
     * Parsing happens in the CrmObject constructor, so the lookups below must come after super.
     * draftGuid stays null on this path.
     */
    private Draft(String s) throws JSONException {
        super(s);
        accountId = getString(ACCOUNT_ID);
        draftId = getString(DRAFT_ID);
        messageId = getString(MESSAGE_ID);
        pendingFlightPlanId = getInt(PENDING_FLIGHT_PLAN_ID, -1);
        setDefaultWhat = getBoolean(SET_DEFAULT_WHAT, false);
        subject = getString(SUBJECT);
        templateId = getString(TEMPLATE_ID);
        whatId = getString(WHAT_ID);
        whoId = getString(WHO_ID);
    }

    //region Parcelable implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountId);
        dest.writeString(draftId);
        dest.writeString(draftGuid);
        dest.writeString(messageId);
        dest.writeInt(pendingFlightPlanId);
        // Parcel has no boolean slot here, so the flag goes as one byte, 1 or 0, and any nonzero
        // byte reads back as true.
        dest.writeByte((byte) (setDefaultWhat ? 1 : 0));
        dest.writeString(subject);
        dest.writeString(templateId);
        dest.writeString(whatId);
        dest.writeString(whoId);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. A mismatch would shift every
     * later value into the wrong field.
     */
    protected Draft(Parcel in) {
        accountId = in.readString();
        draftId = in.readString();
        draftGuid = in.readString();
        messageId = in.readString();
        pendingFlightPlanId = in.readInt();
        setDefaultWhat = in.readByte() != 0;
        subject = in.readString();
        templateId = in.readString();
        whatId = in.readString();
        whoId = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild Drafts, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Draft> CREATOR = new Parcelable.Creator<Draft>() {
        @Override
        public Draft createFromParcel(Parcel in) {
            return new Draft(in);
        }

        @Override
        public Draft[] newArray(int size) {
            return new Draft[size];
        }
    };
    //endregion
}
