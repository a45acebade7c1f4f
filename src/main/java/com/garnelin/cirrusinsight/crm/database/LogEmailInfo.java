package com.garnelin.cirrusinsight.crm.database;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * This class is a value object for logging an email to the CRM.
 */
@SuppressLint("SimpleDateFormat")
public class LogEmailInfo implements Parcelable {
	
	/**
	 * Builder for LogEmailInfo objects.
	 *
	 */
	public static class Builder {
		
		/**
		 * Every field stays null or false until its setter runs, and create() copies whatever is
		 * set, nulls included.
		 */
		private long[] attachmentIds;
		private String body;
		private JSONObject customFields;
		private String customRecordTypeId;
		private String date;
		private String from;
		private String messageId;
		private boolean setDefaultWhat;
		private String subject;
		private String[] to;
		private String whatId;
		private String whatName;
		private String whoId;
		private String whoName;
		
		/**
		 * Create a LogEmailInfo object from the parameters set for
		 * this builder.
		 * 
		 * @return the new LogEmailInfo object.
		 */
		public LogEmailInfo create() {
			// Arrays and the custom fields object are handed over by reference, not copied.
			// Changing them after create(), or reusing this builder, also changes objects already
			// built.
			LogEmailInfo info = new LogEmailInfo();
			info.body = body;
			info.date = date;
			info.from = from;
			info.subject = subject;
			info.to = to;
			info.whoId = whoId;
			info.whatId = whatId;
			info.whoName = whoName;
			info.whatName = whatName;
			info.messageId = messageId;
			info.setDefaultWhat = setDefaultWhat;
			info.attachmentIds = attachmentIds;
			info.customFields = customFields;
			info.customRecordTypeId = customRecordTypeId;
			return info;
		}
		
		/**
		 * Set the email attachments.
		 * 
		 * @param attachmentIds the array of attachment IDs.
		 * @return the builder object.
		 */
		public Builder setAttachments(long[] attachmentIds) {
			this.attachmentIds = attachmentIds;
			return this;
		}
		
		/**
		 * Set the email body.
		 * 
		 * @param body the body.
		 * @return the builder object.
		 */
		public Builder setBody(String body) {
			// Null and empty input both end as null. Otherwise Jsoup drops the markup and keeps
			// the text, so "<p>Hi <b>there</b></p>" becomes "Hi there".
			if (body != null && body.length() > 0) {
				body = Jsoup.parse(body).text();
			} else {
				body = null;
			}
			this.body = body;
			return this;
		}
		
		/**
		 * Set the custom fields JSON object.
		 * 
		 * @param customFields the object.
		 * @return the builder object.
		 */
		public Builder setCustomFields(JSONObject customFields) {
			this.customFields = customFields;
			return this;
		}
		
		/**
		 * Set the record type ID for custom object email logging.
		 * 
		 * @param typeId the type ID.
		 * @return the builder object.
		 */
		public Builder setCustomRecordTypeId(String typeId) {
			this.customRecordTypeId = typeId;
			return this;
		}
		
		/**
		 * Set the sender's email address.
		 * 
		 * @param from the address.
		 * @return the builder object.
		 */
		public Builder setFrom(String from) {
			this.from = from;
			return this;
		}
		
		/**
		 * Set the message attributes which are part of the logged email object.
		 * 
		 * @param message the message.
		 * @return the builder object.
		 */
		public Builder setMessage(EmailMessage message) {
			// This overwrites date, subject and message ID, so call setSubject or setMessageId
			// after this one to replace them. The message must not be null.
			date = FORMAT_DATE_TIME.format(message.getSentDate());
			subject = message.getSubject();
			// A Gmail message ID wins; the generic message ID is used only when there is none.
			String gmailMessageId = message.getGmailMessageId();
			messageId = (gmailMessageId == null)
					? message.getMessageId() : gmailMessageId;
			return this;
		}
		
		/**
		 * Set the message ID.
		 * 
		 * @param messageId the message ID.
		 * @return the builder object.
		 */
		public Builder setMessageId(String messageId) {
			this.messageId = messageId;
			return this;
		}
		
		
		/**
		 * Indicates whether the default 'what' should be set
		 * for the final LogEmailInfo object.
		 * 
		 * @param state the state.
		 * @return the builder object.
		 */
		public Builder setSetDefaultWhat(boolean state) {
			this.setDefaultWhat = state;
			return this;
		}
		
		/**
		 * Set the email subject.
		 * 
		 * @param subject the subject.
		 * @return the builder object.
		 */
		public Builder setSubject(String subject) {
			this.subject = subject;
			return this;
		}
		
		/**
		 * Set the email recipient addresses.
		 * 
		 * @param to the addresses.
		 * @return the builder object.
		 */
		public Builder setTo(String[] to) {
			this.to = to;
			return this;
		}
		
		/**
		 * Set the ID of the CRM object to which the email is logged.
		 * 
		 * @param what the ID.
		 * @return the builder object.
		 */
		public Builder setWhatId(String what) {
			this.whatId = what;
			return this;
		}
		
		/**
		 * Set the name of the CRM object, such as a related-to account,
		 * to which the email is logged.
		 * 
		 * @param name the name.
		 * @return the builder object.
		 */
		public Builder setWhatName(String name) {
			this.whatName = name;
			return this;
		}
		
		/**
		 * Set the ID of the CRM object which is related to the email,
		 * such as a contact or lead ID.
		 * 
		 * @param who the ID.
		 * @return the builder object.
		 */
		public Builder setWhoId(String who) {
			this.whoId = who;
			return this;
		}
		
		/**
		 * Set the name of the CRM object which is related to the email,
		 * such as a contact or lead.
		 * 
		 * @param name the name.
		 * @return the builder object.
		 */
		public Builder setWhoName(String name) {
			this.whoName = name;
			return this;
		}
		
		/**
		 * Convenience method to set the 'to' email addresses
		 * from a list of MessageAddress objects.
		 * 
		 * @param to a list of addresses.
		 * @return the builder object.
		 */
		public Builder setTo(List<MessageAddress> to) {
			// A null list throws, and an empty list gives an empty array. Only each address's
			// email part is kept. Calling setTo(null) does not compile, because it matches both
			// overloads.
			this.to = new String[to.size()];
			for (int i = 0, j = to.size(); i < j; i++) {
				this.to[i] = to.get(i).getEmailAddress();
			}
			return this;
		}
	}
	
	/**
	 * Objects are rebuilt through the Parcel constructor, which must read fields in the order
	 * writeToParcel writes them.
	 */
	public static final Creator<LogEmailInfo> CREATOR
			= new Creator<LogEmailInfo>() {

		@Override
		public LogEmailInfo createFromParcel(Parcel source) {
			return new LogEmailInfo(source);
		}

		@Override
		public LogEmailInfo[] newArray(int size) {
			return new LogEmailInfo[size];
		}
	};

	/**
	 * These are the keys of the JSON built by toJsonString. whoName, whatName and
	 * customRecordTypeId have no key and travel only through the parcel.
	 */
	private static final String ATTACHMENT_IDS = "attachmentIds";
	private static final String BODY = "body";
	private static final String CUSTOM_FIELDS = "customFields";
	private static final DateFormat FORMAT_DATE_TIME
			= new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
	static {
		FORMAT_DATE_TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private static final String DATE = "date";
	private static final String FROM = "from";
	private static final String MESSAGE_ID = "messageId";
	private static final String SET_DEFAULT_WHAT = "setDefaultWhat";
	private static final String SUBJECT = "subject";
	private static final String TO = "to";
	private static final String WHAT_ID = "whatId";
	private static final String WHO_ID = "whoId";
	
	private long[] attachmentIds;
	private String body;
	private JSONObject customFields;
	private String customRecordTypeId;
	private String date;
	private String from;
	private String messageId;
	private boolean setDefaultWhat;
	private String subject;
	private String[] to;
	private String whatId;
	private String whatName;
	private String whoId;
	private String whoName;
	
	public long[] getAttachmentIds() {
		return attachmentIds;
	}
	
	public String getBody() {
		return body;
	}

	public JSONObject getCustomFields() {
		return customFields;
	}
	
	public String getCustomRecordTypeId() {
		return customRecordTypeId;
	}

	public String getDate() {
		return date;
	}
	
	public String getFrom() {
		return from;
	}

	public String getMessageId() {
		return messageId;
	}
	
	public String getSubject() {
		return subject;
	}

	public String[] getTo() {
		return to;
	}
	
	public String getWhatId() {
		return whatId;
	}
	
	public String getWhatName() {
		return whatName;
	}
	
	public String getWhoId() {
		return whoId;
	}
	
	public String getWhoName() {
		return whoName;
	}
	
	public boolean isSetDefaultWhat() {
		return setDefaultWhat;
	}
	
	public void setAttachmentIds(long[] attachmentIds) {
		this.attachmentIds = attachmentIds;
	}
	
	public void setCustomFields(JSONObject customFields) {
		this.customFields = customFields;
	}
	
	public void setCustomRecordTypeId(String customRecordTypeId) {
		this.customRecordTypeId = customRecordTypeId;
	}
	
	public void setFrom(String from) {
		this.from = from;
	}
	
	public void setSetDefaultWhat(boolean setDefaultWhat) {
		this.setDefaultWhat = setDefaultWhat;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public void setWhatId(String whatId) {
		this.whatId = whatId;
	}
	
	public void setWhatName(String whatName) {
		this.whatName = whatName;
	}
	
	public void setWhoId(String whoId) {
		this.whoId = whoId;
	}
	
	public void setWhoName(String whoName) {
		this.whoName = whoName;
	}
	
	public String toJsonString() {
		JSONObject json = new JSONObject();
		// Passing a null value to put removes the key, so unset strings and custom fields are left
		// out rather than written as null.
		try {
			json.put(BODY, body);
			json.put(DATE, date);
			json.put(FROM, from);
			json.put(SUBJECT, subject);
			json.put(WHO_ID, whoId);
			json.put(WHAT_ID, whatId);
			json.put(MESSAGE_ID, messageId);
			json.put(SET_DEFAULT_WHAT, setDefaultWhat);
			json.put(CUSTOM_FIELDS, customFields);
			
			// Recipients and attachments are always present; a null array becomes an empty JSON
			// array.
			JSONArray recipients = new JSONArray();
			if (to != null) {
				for (String recipient : to) {
					recipients.put(recipient);
				}
			}
			json.put(TO, recipients);
			
			JSONArray attachments = new JSONArray();
			if (attachmentIds != null) {
				for (long id : attachmentIds) {
					attachments.put(id);
				}
			}
			json.put(ATTACHMENT_IDS, attachments);
			
		} catch (JSONException e) {
			// On failure the returned string holds only the keys added before the error.
			e.printStackTrace();
		}
		return json.toString();
	}
	
	@Override
	public String toString() {
		// The JSON includes the plain-text body, so logging this object logs the email content.
		return toJsonString();
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here is the wire format. The Parcel constructor reads the same sequence,
		// so add or move fields in both places.
		dest.writeString(body);
		dest.writeString(date);
		dest.writeString(from);
		dest.writeString(subject);
		dest.writeStringArray(to);
		dest.writeString(whoId);
		dest.writeString(whatId);
		dest.writeString(whoName);
		dest.writeString(whatName);
		dest.writeString(messageId);
		// The flag is stored as a byte, 1 for true and 0 for false.
		dest.writeByte((byte) (setDefaultWhat ? 1 : 0));
		dest.writeLongArray(attachmentIds);
		dest.writeString(customRecordTypeId);
		// The JSON object is sent in its string form, null when absent, and parsed again on read.
		dest.writeString(
				(customFields == null) ? null : customFields.toString());
	}
	
	private LogEmailInfo() {
	}

	@Override
	public LogEmailInfo clone() {
		// This copies by writing to a parcel and reading it back. The arrays are new and the
		// custom fields are reparsed, not shared with this object.
		Parcel parcel = Parcel.obtain();
		writeToParcel(parcel, 0);
		// Rewind before reading, or the read would start after the written data.
		parcel.setDataPosition(0);
		LogEmailInfo result = CREATOR.createFromParcel(parcel);
		// The parcel goes back to the pool only after the copy is fully read.
		parcel.recycle();
		return result;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them.
	 */
	protected LogEmailInfo(Parcel in) {
		body = in.readString();
		date = in.readString();
		from = in.readString();
		subject = in.readString();
		to = in.createStringArray();
		whoId = in.readString();
		whatId = in.readString();
		whoName = in.readString();
		whatName = in.readString();
		messageId = in.readString();
		setDefaultWhat = in.readByte() != 0;
		attachmentIds = in.createLongArray();
		customRecordTypeId = in.readString();
		String json = in.readString();
		if (json != null) {
			try {
				// If the stored string fails to parse, customFields stays null; the other fields
				// have already been read.
				customFields = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
