/*
 * Stores the tracking status of one sent message in a database table through ORMLite, fills itself
 * from a JSON stream and passes between Android components as a Parcelable. read() walks one JSON
 * object and dispatches each key to a field; the nested "flight" object and the "recipients" array
 * go to their own helpers. The parcel methods carry only the tracking values: id, accountEmail and
 * messageId are not written, so a copy rebuilt from a parcel has them at 0 or null. writeToParcel
 * and the Parcel constructor must keep exactly the same field order.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing CrmObject.CrmCache is what requires the overridden checksum accessors below.
 */
@DatabaseTable public class MessageStatus
    extends CrmStreamObject
    implements CrmObject.CrmCache, Parcelable
{
    /**
     * The database assigns this key on insert, so a freshly read or parcelled object keeps 0 until
     * it is stored.
     */
    @DatabaseField(generatedId = true)
    private long id;

    /**
     * Both this column and messageId name the same INDEX_NAME, so ORMLite builds one composite
     * index over the pair for lookups by account and message.
     */
    @DatabaseField(columnName = COLUMN_ACCOUNT_EMAIL, indexName = INDEX_NAME)
    private String accountEmail;

    @DatabaseField(columnName = COLUMN_MESSAGE_ID, indexName = INDEX_NAME)
    private String messageId;

    @DatabaseField(columnName = COLUMN_CHECKSUM)
    private String checksum;

    @DatabaseField(columnName = COLUMN_ADDED)
    private boolean added;

    @DatabaseField(columnName = COLUMN_ADDED_BY_ID)
    private boolean addedById;

    @DatabaseField(columnName = COLUMN_ADDED_BY_MIME_ID)
    private boolean addedByMimeId;

    @DatabaseField(columnName = COLUMN_CONTACT)
    private String contact;

    /**
     * Stays -1 unless the JSON holds a "flight" object with a "flightId" inside it.
     */
    @DatabaseField(columnName = COLUMN_FLIGHT_ID)
    private int flightId = -1;

    @DatabaseField(columnName = COLUMN_HAS_FOLLOW_UP)
    private boolean hasFollowUp;

    @DatabaseField(columnName = COLUMN_NUM_CLICKS)
    private int numClicks;

    @DatabaseField(columnName = COLUMN_NUM_OPENS)
    private int numOpens;

    /**
     * Stored as a serialized blob rather than a text column; it starts empty so a row read without
     * recipients yields a zero-length array.
     */
    @DatabaseField(columnName = COLUMN_RECIPIENTS, dataType = DataType.SERIALIZABLE)
    private String[] recipients = new String[0];

    @DatabaseField(columnName = COLUMN_REPLIES)
    private int replies;

    @DatabaseField(columnName = COLUMN_SENDER)
    private String sender;

    @DatabaseField(columnName = COLUMN_SENT_TIME)
    private long sentTime;

    @DatabaseField(columnName = COLUMN_SUBJECT)
    private String subject;

    @DatabaseField(columnName = COLUMN_TASK_ID)
    private String taskId;

    @DatabaseField(columnName = COLUMN_TRACKED)
    private boolean tracked;

    /**
     * Database column names; the JSON keys below have the same strings but are separate constants,
     * so renaming a column leaves parsing unchanged.
     */
    protected static final String COLUMN_ACCOUNT_EMAIL = "accountEmail";
    protected static final String COLUMN_MESSAGE_ID = "messageId";
    protected static final String COLUMN_ADDED = "added";
    protected static final String COLUMN_ADDED_BY_ID = "added_by_id";
    protected static final String COLUMN_ADDED_BY_MIME_ID = "added_by_mime_id";
    protected static final String COLUMN_CHECKSUM = "checksum";
    protected static final String COLUMN_CONTACT = "contact";
    protected static final String COLUMN_FLIGHT_ID = "flightId";
    protected static final String COLUMN_HAS_FOLLOW_UP = "hasFollowUp";
    protected static final String COLUMN_NUM_CLICKS = "num_clicks";
    protected static final String COLUMN_NUM_OPENS = "num_opens";
    protected static final String COLUMN_RECIPIENTS = "recipients";
    protected static final String COLUMN_REPLIES = "replies";
    protected static final String COLUMN_SENDER = "sender";
    protected static final String COLUMN_SENT_TIME = "sent_time";
    protected static final String COLUMN_SUBJECT = "subject";
    protected static final String COLUMN_TASK_ID = "task_id";
    protected static final String COLUMN_TRACKED = "tracked";

    private static final String ADDED = "added";
    private static final String ADDED_BY_ID = "added_by_id";
    private static final String ADDED_BY_MIME_ID = "added_by_mime_id";
    private static final String CONTACT = "contact";
    /**
     * The only key with no column: it names the nested object whose "flightId" member fills
     * flightId.
     */
    private static final String FLIGHT = "flight";
    private static final String FLIGHT_ID = "flightId";
    private static final String HAS_FOLLOW_UP = "hasFollowUp";
    private static final String NUM_CLICKS = "num_clicks";
    private static final String NUM_OPENS = "num_opens";
    private static final String RECIPIENTS = "recipients";
    private static final String REPLIES = "replies";
    private static final String SENDER = "sender";
    private static final String SENT_TIME = "sent_time";
    private static final String SUBJECT = "subject";
    private static final String TASK_ID = "task_id";
    private static final String TRACKED = "tracked";

    private static final String INDEX_NAME =
        "messagestatus_accountemail_messageid_idx";

    public long getId()
    {
        return this.id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getAccountEmail()
    {
        return this.accountEmail;
    }

    public void setAccountEmail(String accountEmail)
    {
        this.accountEmail = accountEmail;
    }

    public String getMessageId()
    {
        return this.messageId;
    }

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }

    @Override
    public String getChecksum()
    {
        return this.checksum;
    }

    @Override
    public void setChecksum(String checksum)
    {
        this.checksum = checksum;
    }

    public boolean isAdded()
    {
        return this.added;
    }

    public boolean isAddedById()
    {
        return this.addedById;
    }

    public boolean isAddedByMimeId()
    {
        return this.addedByMimeId;
    }

    public String getContact()
    {
        return this.contact;
    }

    public int getFlightId()
    {
        return this.flightId;
    }

    public boolean hasFollowUp()
    {
        return this.hasFollowUp;
    }

    public int getNumClicks()
    {
        return this.numClicks;
    }

    public int getNumOpens()
    {
        return this.numOpens;
    }

    public String[] getRecipients()
    {
        return this.recipients;
    }

    public int getReplies()
    {
        return this.replies;
    }

    public String getSender()
    {
        return this.sender;
    }

    public long getSentTime()
    {
        return this.sentTime;
    }

    public String getSubject()
    {
        return this.subject;
    }

    public String getTaskId()
    {
        return this.taskId;
    }

    public boolean isTracked()
    {
        return this.tracked;
    }

    /**
     * Consumes the whole nested object and keeps only "flightId"; if that key is missing, flightId
     * keeps its previous value, -1 by default.
     */
    private void readFlight(JsonReader reader) throws IOException
    {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
            case FLIGHT_ID:
                this.flightId = reader.nextInt();
                break;
            default:
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    /**
     * Collects into a list first because the array length is unknown until endArray, then copies
     * into an exact-size array that replaces any earlier one; ["a","b"] gives length 2 and []
     * gives length 0.
     */
    private void readRecipients(JsonReader reader) throws IOException
    {
        List<String> recipients = new ArrayList<String>();

        reader.beginArray();

        while (reader.hasNext()) {
            recipients.add(reader.nextString());
        }

        reader.endArray();

        int size = recipients.size();

        this.recipients = new String[size];

        for (int i = 0; i < size; i++) {
            this.recipients[i] = recipients.get(i);
        }
    }

    /**
     * Reads one JSON object; keys that are absent leave their fields unchanged, and checksum,
     * accountEmail and messageId are never set here.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException
    {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            // Key order in the JSON does not matter, since each case writes only its own field.
            switch (name) {
            case ADDED_BY_MIME_ID:
                this.addedByMimeId = readBoolean(reader);
                break;
            case SUBJECT:
                this.subject = reader.nextString();
                break;
            case TASK_ID:
                this.taskId = reader.nextString();
                break;
            case FLIGHT:
                readFlight(reader);
                break;
            case HAS_FOLLOW_UP:
                this.hasFollowUp = readBoolean(reader);
                break;
            case TRACKED:
                this.tracked = readBoolean(reader);
                break;
            case SENDER:
                this.sender = reader.nextString();
                break;
            case RECIPIENTS:
                readRecipients(reader);
                break;
            case ADDED:
                this.added = readBoolean(reader);
                break;
            case ADDED_BY_ID:
                this.addedById = readBoolean(reader);
                break;
            case SENT_TIME:
                this.sentTime = reader.nextLong();
                break;
            case CONTACT:
                this.contact = reader.nextString();
                break;
            case REPLIES:
                this.replies = reader.nextInt();
                break;
            case NUM_CLICKS:
                this.numClicks = reader.nextInt();
                break;
            case NUM_OPENS:
                this.numOpens = reader.nextInt();
                break;
            // skipValue consumes the whole value, including nested objects and arrays, so the next
            // nextName stays aligned.
            default:
                reader.skipValue();
            }
        }

        reader.endObject();
        // Always true: any malformed input surfaces as an IOException or runtime exception from
        // the reader instead of a false return.
        return true;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Booleans go out as bytes 1 or 0; every write here must be read back in the same position by
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte((byte) (this.added ? 1 : 0));
        dest.writeByte((byte) (this.addedById ? 1 : 0));
        dest.writeByte((byte) (this.addedByMimeId ? 1 : 0));
        dest.writeString(this.checksum);
        dest.writeString(this.contact);
        dest.writeInt(this.flightId);
        dest.writeByte((byte) (this.hasFollowUp ? 1 : 0));
        dest.writeInt(this.numClicks);
        dest.writeInt(this.numOpens);
        dest.writeStringArray(this.recipients);
        dest.writeInt(this.replies);
        dest.writeString(this.sender);
        dest.writeLong(this.sentTime);
        dest.writeString(this.subject);
        dest.writeString(this.taskId);
        dest.writeByte((byte) (this.tracked ? 1 : 0));
    }

    /**
     * Mirrors writeToParcel step for step; a nonzero byte reads back as true.
     */
    protected MessageStatus(Parcel in)
    {
        this.added = in.readByte() != 0;
        this.addedById = in.readByte() != 0;
        this.addedByMimeId = in.readByte() != 0;
        this.checksum = in.readString();
        this.contact = in.readString();
        this.flightId = in.readInt();
        this.hasFollowUp = in.readByte() != 0;
        this.numClicks = in.readInt();
        this.numOpens = in.readInt();
        this.recipients = in.createStringArray();
        this.replies = in.readInt();
        this.sender = in.readString();
        this.sentTime = in.readLong();
        this.subject = in.readString();
        this.taskId = in.readString();
        this.tracked = in.readByte() != 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<MessageStatus> CREATOR = new Parcelable.Creator<MessageStatus>() {
        @Override
        public MessageStatus createFromParcel(Parcel source)
        {
            return new MessageStatus(source);
        }

        @Override
        public MessageStatus[] newArray(int size)
        {
            return new MessageStatus[size];
        }
    };
    /**
     * ORMLite needs a no-argument constructor to create objects for rows it loads.
     */
    public MessageStatus()
    {

    }
}
