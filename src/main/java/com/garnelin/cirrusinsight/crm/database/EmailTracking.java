/*
 * Holds one tracked sent email as an ORMLite table row and a Parcelable, built from JSON in one of
 * two shapes. The first shape is a "columns" array of fieldNameOrPath/value entries keyed by the
 * Column names. The second is a flat object keyed by the snake_case constants. toString writes the
 * flat shape back, so fromJson(toString()) rebuilds the same values except checksum. Recipients
 * are kept as one comma-joined string and split again on read. The links JSON is parsed lazily
 * into a map on the first link lookup.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for CI Email Tracking
 */
@DatabaseTable
public class EmailTracking implements CrmObject.CrmCache, Parcelable {

	/**
	 * Primary key of the table, so saving a second instance with the same guid targets the same
	 * row.
	 */
	@DatabaseField(columnName = COLUMN_GUID, id = true)
	private String guid;

	@DatabaseField(columnName = COLUMN_MESSAGE_ID)
	private String messageId;

	@DatabaseField(columnName = COLUMN_THREAD_ID)
	private String threadId;

	@DatabaseField(columnName = COLUMN_SUBJECT)
	private String subject;

	@DatabaseField(columnName = COLUMN_SENT_TIME)
	private long sentTime;

	@DatabaseField(columnName = COLUMN_RECIPIENTS)
    private String recipients;

	@DatabaseField(columnName = COLUMN_OPENS)
	private int opens;
	
	@DatabaseField(columnName = COLUMN_CLICKS)
	private int clicks;
	
	@DatabaseField(columnName = COLUMN_REPLIES)
	private int replies;
	
	@DatabaseField(columnName = COLUMN_LAST_OPEN)
	private long lastOpen;

	@DatabaseField(columnName = COLUMN_TRACKED)
	private boolean tracked;

	/**
	 * Not read from either JSON shape and not written by toString; it is only set through
	 * setChecksum or restored from a Parcel.
	 */
	@DatabaseField(columnName = COLUMN_CHECKSUM)
	private String checksum;

	/**
	 * JSON object text whose keys are link ids and whose values are objects with an "href" entry;
	 * getUrlByLinkId parses it into mLinkIdMap, which is neither a database column nor parceled
	 * and so is rebuilt after loading.
	 */
	@DatabaseField(columnName = COLUMN_LINKS)
	private String links;

	// Links map for getUrlByLinkId method
	private Map<String, String> mLinkIdMap;

	@DatabaseField(columnName = COLUMN_ADDED)
	private boolean added;

	@DatabaseField(columnName = COLUMN_THREAD_POSITION)
	private int threadPosition;
	
	@DatabaseField(columnName = COLUMN_CONTACT)
	private String contact;

	@DatabaseField(columnName = COLUMN_LAST_EVENT_TIME)
	private long lastEventTime;

	/**
	 * Never returns null: if the JSON is malformed, or a column entry lacks fieldNameOrPath, the
	 * stack trace is printed and an empty instance with default field values is returned.
	 */
	public static EmailTracking fromJson(String json) {
		try {
			return new EmailTracking(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new EmailTracking();
	}

    public EmailTracking() {
    	
    }
	
	/**
	 * Keys of the flat JSON shape, used by the constructor's fallback branch and by toString; the
	 * id is read from "_id", not "guid".
	 */
	private static final String GUID = "_id";
	private static final String MESSAGE_ID = "message_id";
	private static final String THREAD_ID = "thread_id";
	private static final String SENT_TIME = "sent_time";
	private static final String SUBJECT = "subject";
	private static final String RECIPIENTS = "recipients";
	private static final String NUM_OPENS = "num_opens";
	private static final String NUM_CLICKS = "num_clicks";
	private static final String NUM_REPLIES = "replies";
	private static final String LAST_OPEN = "last_open";
	private static final String TRACKED = "tracked";
	private static final String LINKS = "links";
	private static final String ADDED = "added";
	private static final String THREAD_POSITION = "thread_position";
	private static final String CONTACT = "contact";
	private static final String LAST_EVENT_TIME = "last_event_time";
	
	/**
	 * fieldNameOrPath values of the columns-array shape; a name not listed here is skipped by the
	 * switch.
	 */
	private static class Column {
		private static final String ID = "Id";
		private static final String MESSAGE_ID = "MessageId";
		private static final String THREAD_ID = "ThreadId";
		private static final String SEND_TIME = "SendTime";
		private static final String SUBJECT = "Subject";
		private static final String RECIPIENTS = "Recipients";
		private static final String OPENS = "Opens";
		private static final String CLICKS = "Clicks";
		private static final String REPLIES = "Replies";
		private static final String LAST_OPEN = "LastOpen";
		private static final String LINKS = "Links";
		private static final String THREAD_POSITION = "ThreadPosition";
		private static final String CONTACT = "Contact";
		private static final String LAST_EVENT_TIME = "LastEventTime";
	}
	
	static final String COLUMN_GUID = "guid";
	static final String COLUMN_MESSAGE_ID = "messageId";
	static final String COLUMN_THREAD_ID = "threadId";
	static final String COLUMN_SENT_TIME = "sentTime";
	static final String COLUMN_SUBJECT = "subject";
	static final String COLUMN_RECIPIENTS = "recipients";
	static final String COLUMN_OPENS = "opens";
	static final String COLUMN_CLICKS = "clicks";
	static final String COLUMN_REPLIES = "replies";
	static final String COLUMN_LAST_OPEN = "lastOpen";
	static final String COLUMN_TRACKED = "tracked";
	static final String COLUMN_CHECKSUM = "checksum";
	private static final String FIELD_NAME_OR_PATH = "fieldNameOrPath";
	private static final String VALUE = "value";
	private static final String COLUMNS = "columns";

    static final String COLUMN_LINKS = "links";
    static final String COLUMN_ADDED = "added";
    static final String COLUMN_THREAD_POSITION = "threadPosition";
	static final String COLUMN_CONTACT = "contact";
    static final String COLUMN_LAST_EVENT_TIME = "lastEventTime";
	
	/**
	 * Chooses the shape by whether a "columns" array is present; in the columns shape tracked,
	 * added and checksum are not read and stay false or null.
	 */
	private EmailTracking(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		JSONArray columns = object.optJSONArray(COLUMNS);
		if (columns != null) {
			final int length = columns.length();
			for (int i = 0; i < length; ++i) {
				JSONObject column = columns.getJSONObject(i);
				// getString throws JSONException when an entry has no fieldNameOrPath, which
				// aborts the whole parse, so fromJson then returns an empty instance.
				final String field = column.getString(FIELD_NAME_OR_PATH);

				switch (field) {
					case Column.ID:
						guid = column.optString(VALUE, null);
						break;
					case Column.MESSAGE_ID:
						messageId = column.optString(VALUE, null);
						break;
					case Column.THREAD_ID:
						threadId = column.optString(VALUE, null);
						break;
					case Column.SEND_TIME:
						// optLong and optInt give 0 when the value is missing or not numeric.
						sentTime = column.optLong(VALUE);
						break;
					case Column.SUBJECT:
						subject = column.optString(VALUE, null);
						break;
					case Column.CONTACT:
						contact = column.optString(VALUE, null);
						break;
					case Column.RECIPIENTS:
						StringBuilder recipients = new StringBuilder();

						// Here the value is an array of objects, each with an "email" key, unlike
						// the flat shape's array of plain strings; an entry without "email" throws
						// and fails the parse.
						JSONArray recipientArray = column.optJSONArray(VALUE);
						if (recipientArray != null && recipientArray.length() > 0) {
							final int recipLength = recipientArray.length();

							for (int j = 0; j < recipLength; ++j) {
								JSONObject recipient = recipientArray.getJSONObject(j);
								recipients.append(recipient.getString("email"));
								recipients.append(",");
							}
							// Drops the trailing comma added after the last address, e.g.
							// "a@x,b@y," becomes "a@x,b@y"; the length check above guarantees
							// there is at least one character to remove, and an empty or missing
							// array leaves recipients null.
							recipients.deleteCharAt(recipients.length() - 1);
							this.recipients = recipients.toString();
						}
						break;
					case Column.OPENS:
						opens = column.optInt(VALUE);
						break;
					case Column.CLICKS:
						clicks = column.optInt(VALUE);
						break;
					case Column.REPLIES:
						replies = column.optInt(VALUE);
						break;
					case Column.LAST_OPEN:
						lastOpen = column.optLong(VALUE);
						break;
					case Column.THREAD_POSITION:
						threadPosition = column.optInt(VALUE);
						break;
					case Column.LINKS:
						links = column.optString(VALUE, null);
						break;
					case Column.LAST_EVENT_TIME:
						lastEventTime = column.optLong(VALUE);
						break;
				}
			}
		} else {
			 tracked = object.optBoolean(TRACKED, false);
			 guid = object.optString(GUID, null);
			 sentTime = object.optLong(SENT_TIME);
			 messageId = object.optString(MESSAGE_ID, null);
			 threadId = object.optString(THREAD_ID, null);
			 subject = object.optString(SUBJECT, null);
			 // A missing recipients key makes getStringArray return null, which setRecipients
			 // ignores, so the field stays null.
			 setRecipients(getStringArray(object, RECIPIENTS));
			 opens = object.optInt(NUM_OPENS);
			 clicks = object.optInt(NUM_CLICKS);
			 replies = object.optInt(NUM_REPLIES);
			 lastOpen = object.optLong(LAST_OPEN);
			 links = object.optString(LINKS, null);
			 threadPosition = object.optInt(THREAD_POSITION);
			 added = object.optBoolean(ADDED);
			 contact = object.optString(CONTACT, null);
             lastEventTime = object.optLong(LAST_EVENT_TIME);
		}
	}
	
	/**
	 * Returns null when the field is absent or not an array; otherwise each element is converted
	 * with optString, so the result has the same length as the JSON array.
	 */
	private String[] getStringArray(JSONObject object, String field) {
		JSONArray array = object.optJSONArray(field);
		String[] stringArray = null;
		if (array != null) {
			stringArray = new String[array.length()];
		}
		
		if (stringArray != null) {
			for (int i = 0; i < array.length(); ++i) {
				stringArray[i] = array.optString(i);
			}
		}
		
		return stringArray;
	}
	
	@Override
	public String getChecksum() {
		return checksum;
	}

	/**
	 * @return the contact
     */
	public String getContact() {
		return contact;
	}

	/**
	 * @return the guid
	 */
	public String getGuid() {
		return guid;
	}
	
	public long getLastEventTime() {
		return lastEventTime;
	}

	/**
	 * @return the messageId
	 */
	public String getMessageId() {
		return messageId;
	}
	
	/**
	 * @return the recipients
	 */
	public String[] getRecipients() {
		// String.split drops trailing empty strings, so "a,b," gives two entries, while an empty
		// stored string gives one empty entry; an address containing a comma would be split in
		// two.
		return this.recipients != null ? this.recipients.split(",") : new String[0];
	}
		
	/**
	 * @return the lastOpen
	 */
	public long getLastOpen() {
		return lastOpen;
	}

	/**
	 * @return the clicks
	 */
	public int getClicks() {
		return clicks;
	}
	
	/**
	 * @return the opens
	 */
	public int getOpens() {
		return opens;
	}

	/**
	 * @return the replies
	 */	
	public int getReplies() {
		return replies;
	}
	
	/**
	 * @return the sentTime
	 */
	public long getSentTime() {
		return sentTime;
	}
	
	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}
	
	/**
	 * @return the threadId
	 */
	public String getThreadId() {
		return threadId;
	}
	
	/**
	 * @return the threadPosition
	 */
	public int getThreadPosition() {
		return threadPosition;
	}

	/**
	 * Returns null when links is null, when it is not valid JSON, or when the id is absent.
	 */
	public String getUrlByLinkId(final String linkId) {
		if (links == null) {
			return null;
		}

		// The map is built only once; after a parse failure it stays null, so the next call parses
		// the links text again.
		if (mLinkIdMap == null) {
			try {
				final JSONObject obj = new JSONObject(links);
				final int length = obj.length();
				mLinkIdMap = new HashMap<>(length);
				final Iterator<String> iterator = obj.keys();

				while (iterator.hasNext()) {
					final String key = iterator.next();
					// Falls back to the link id itself when its object has no "href"; a value that
					// is not an object throws and discards the whole map.
					mLinkIdMap.put(key, obj.getJSONObject(key).optString("href", key));
				}
			} catch (JSONException e) {
				mLinkIdMap = null;
			}
		}

		return mLinkIdMap == null ? null : mLinkIdMap.get(linkId);
	}

	/**
	 * @return whether there are any opens, clicks or replies
	 */
	public boolean hasEvents() {
		// Only the three counters count as events; lastOpen and lastEventTime are not consulted.
		return (opens > 0 || clicks > 0 || replies > 0);
	}
	
	/**
	 * @return the added
	 */
	public boolean isAdded() {
		return this.added;
	}
		
	/**
	 * @return the tracked
	 */
	public boolean isTracked() {
		return this.tracked;
	}

	@Override
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	

	/**
	 * @param messageId the messageId to set
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	/**
	 * @param recipients the recipients to set
	 */
	public void setRecipients(String[] recipients) {
		// A null array leaves the previous value unchanged; an empty array stores "", and
		// ["a","b"] becomes "a,b" because the comma is added only before every element after the
		// first.
		if (recipients != null) {
			StringBuilder sb = new StringBuilder();
		    for (int i=0; i < recipients.length; i++) {
		        if(i > 0){
		            sb.append(",");
		        }
		        sb.append(recipients[i]);
		    }			
		    this.recipients = sb.toString();
		}
	}
		
	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * @param threadId the threadId to set
	 */
	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}
	
	
	@Override
	public String toString() {
		// Produces the flat shape that the constructor's fallback branch reads; JSONObject.put
		// with a null value removes the key, so null strings are omitted and read back as null.
		JSONObject json = new JSONObject();
		try {
			json.put(GUID, guid);
			json.put(SENT_TIME, sentTime);
			json.put(MESSAGE_ID, messageId);
			json.put(THREAD_ID, threadId);
			json.put(SUBJECT, subject);
			// The JSON array is rebuilt from the split form, so the stored "a,b" is written as
			// ["a","b"], the same shape getStringArray parses.
			json.put(RECIPIENTS, recipients != null ? new JSONArray(Arrays.asList(getRecipients())) : null);
			json.put(NUM_OPENS, opens);
			json.put(NUM_CLICKS, clicks);
			json.put(NUM_REPLIES, replies);
			json.put(LAST_OPEN, lastOpen);
			json.put(TRACKED, tracked);
			json.put(LINKS, links);
			json.put(ADDED, added);
			json.put(THREAD_POSITION, threadPosition);
			json.put(CONTACT, contact);
            json.put(LAST_EVENT_TIME, lastEventTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in EmailTracking(Parcel) exactly, since Parcel
		// values are positional; booleans go as a byte of 1 or 0.
		dest.writeString(guid);
		dest.writeLong(sentTime);
		dest.writeString(messageId);
		dest.writeString(threadId);
		dest.writeString(subject);
		dest.writeString(recipients);
		dest.writeInt(opens);
		dest.writeInt(clicks);
		dest.writeInt(replies);
		dest.writeLong(lastOpen);
		dest.writeByte((byte) (tracked ? 1 : 0));
		dest.writeString(checksum);
		dest.writeString(links);
		dest.writeByte((byte) (added ? 1 : 0));
		dest.writeInt(threadPosition);
		dest.writeString(contact);
		dest.writeLong(lastEventTime);
	}

	/**
	 * Android looks up this static field by name to recreate instances from a Parcel.
	 */
	public static final Parcelable.Creator<EmailTracking> CREATOR = new Parcelable.Creator<EmailTracking>() {
		public EmailTracking createFromParcel(Parcel in) {
			return new EmailTracking(in);
		}

		public EmailTracking[] newArray(int size) {
			return new EmailTracking[size];
		}
	};


	protected EmailTracking(Parcel in) {
		guid = in.readString();
		sentTime = in.readLong();
		messageId = in.readString();
		threadId = in.readString();
		subject = in.readString();
			recipients = in.readString();
		opens = in.readInt();
		clicks = in.readInt();
		replies = in.readInt();
		lastOpen = in.readLong();
			// Any nonzero byte reads as true, matching the 1 or 0 written for tracked and added.
			tracked = in.readByte() != 0 ? true : false;
		checksum = in.readString();
		links = in.readString();
			added = in.readByte() != 0 ? true : false;
		threadPosition = in.readInt();
		contact = in.readString();
		lastEventTime = in.readLong();
	}
}
