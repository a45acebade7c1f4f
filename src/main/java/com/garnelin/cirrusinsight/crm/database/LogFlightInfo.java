/*
 * Carries one flight call result (flight, plan and step IDs, date, duration, result, status,
 * subject, description, who and what IDs, custom fields) between three forms: a Builder, JSON and
 * an Android Parcel. The Builder collects values and create() copies them into a new instance
 * through the private constructor. There are no setters, so an instance's fields are set only by a
 * constructor or create(). toJson and the String constructor use the same key constants, and
 * writeToParcel and the Parcel constructor must use the same field order. The call-result
 * constants are exposed with a case-insensitive check.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class models a value object for logging a flight call result.
 */
public class LogFlightInfo implements Parcelable {
	
	/**
	 * Fields never set stay at Java defaults: 0 for the numbers and null for the strings and
	 * customFields. create() copies the current values, so one builder can produce several
	 * instances. customFields is passed by reference, so the builder and every instance it creates
	 * share one JSONObject.
	 */
	public static class Builder {
		
		private JSONObject customFields;
		private long date;
		private String description;
		private int duration;
		private int flightId;
		private int flightPlanId;
		private String result;
		private String status;
		private int stepId;
		private String subject;
		private String whatId;
		private String whoId;
		
		public LogFlightInfo create() {
			LogFlightInfo info = new LogFlightInfo();
			info.customFields = customFields;
			info.date = date;
			info.description = description;
			info.duration = duration;
			info.flightId = flightId;
			info.flightPlanId = flightPlanId;
			info.result = result;
			info.status = status;
			info.stepId = stepId;
			info.subject = subject;
			info.whatId = whatId;
			info.whoId = whoId;
			return info;
		}
		
		public Builder setCustomFields(JSONObject customFields) {
			this.customFields = customFields;
			return this;
		}
		
		public Builder setDate(long date) {
			this.date = date;
			return this;
		}
		
		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}
		
		public Builder setDuration(int duration) {
			this.duration = duration;
			return this;
		}
		
		public Builder setFlightId(int flightId) {
			this.flightId = flightId;
			return this;
		}
		
		public Builder setFlightPlanId(int planId) {
			this.flightPlanId = planId;
			return this;
		}
		
		public Builder setResult(String result) {
			this.result = result;
			return this;
		}
		
		public Builder setStatus(String status) {
			this.status = status;
			return this;
		}
		
		public Builder setStepId(int stepId) {
			this.stepId = stepId;
			return this;
		}
		
		public Builder setSubject(String subject) {
			this.subject = subject;
			return this;
		}
		
		public Builder setWhatId(String whatId) {
			this.whatId = whatId;
			return this;
		}
		
		public Builder setWhoId(String whoId) {
			this.whoId = whoId;
			return this;
		}
	}

	public static final Creator<LogFlightInfo> CREATOR
			= new Creator<LogFlightInfo>() {

		@Override
		public LogFlightInfo createFromParcel(Parcel source) {
			return new LogFlightInfo(source);
		}

		@Override
		public LogFlightInfo[] newArray(int size) {
			return new LogFlightInfo[size];
		}
	};

	private static final String CUSTOM_FIELDS = "customFields";
	private static final String DATE = "date";
	private static final String DESCRIPTION = "description";
	private static final String DURATION = "duration";
	private static final String FLIGHT_ID = "flightId";
	private static final String FLIGHT_PLAN_ID = "flightPlanId";
	public static final String RESULT_CONNECTED = "connected";
	public static final String RESULT_NO_ANSWER = "no-answer";
	public static final String RESULT_VOICEMAIL = "voicemail";
	/**
	 * The order here is connected, voicemail, no-answer, which differs from the order the
	 * constants are declared in.
	 */
	private static final String[] CALL_RESULTS = {
		RESULT_CONNECTED,
		RESULT_VOICEMAIL,
		RESULT_NO_ANSWER,
	};
	private static final String RESULT = "result";
	private static final String STATUS = "status";
	private static final String STEP_ID = "stepId";
	private static final String SUBJECT = "subject";
	private static final String WHAT_ID = "whatId";
	private static final String WHO_ID = "whoId";
	
	/**
	 * Returns the internal array itself, not a copy, so a caller that writes into it changes what
	 * isValidCallResult accepts.
	 */
	public static String[] getCallResults() {
		return CALL_RESULTS;
	}

	/**
	 * The comparison ignores case, so "Voicemail" or "NO-ANSWER" returns true. Null, or any string
	 * not in CALL_RESULTS, returns false.
	 */
	public static boolean isValidCallResult(String result) {
		if (result != null) {
			for (String cr : CALL_RESULTS) {
				if (cr.equalsIgnoreCase(result)) {
					return true;
				}
			}
		}
		return false;
	}

	private JSONObject customFields;
	private long date;
	private String description;
	private int duration;
	private int flightId;
	private int flightPlanId;
	private String result;
	private String status;
	private int stepId;
	private String subject;
	private String whatId;
	private String whoId;

	public JSONObject getCustomFields() {
		return customFields;
	}

	public long getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public int getDuration() {
		return duration;
	}

	public int getFlightId() {
		return flightId;
	}

	public int getFlightPlanId() {
		return flightPlanId;
	}

	public String getResult() {
		return result;
	}

	public String getStatus() {
		return status;
	}

	public int getStepId() {
		return stepId;
	}

	public String getSubject() {
		return subject;
	}

	public String getWhatId() {
		return whatId;
	}

	public String getWhoId() {
		return whoId;
	}

	/**
	 * With org.json, putting a null value removes the key, so null strings and a null customFields
	 * are left out of the object. The numeric fields are always written, even when they are 0. If
	 * a put fails, the error is printed and the partly filled object is returned.
	 */
	public JSONObject toJson() {
		JSONObject info = new JSONObject();
		try {
			info.put(CUSTOM_FIELDS, customFields);
			info.put(DATE, date);
			info.put(DESCRIPTION, description);
			info.put(DURATION, duration);
			info.put(FLIGHT_ID, flightId);
			info.put(FLIGHT_PLAN_ID, flightPlanId);
			info.put(RESULT, result);
			info.put(STATUS, status);
			info.put(STEP_ID, stepId);
			info.put(SUBJECT, subject);
			info.put(WHAT_ID, whatId);
			info.put(WHO_ID, whoId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcel constructor reads fields back by position, so this order must match it exactly.
	 * customFields goes first as its JSON text, or null when absent.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(customFields != null ?
				customFields.toString() : null);
		dest.writeLong(date);
		dest.writeString(description);
		dest.writeInt(duration);
		dest.writeInt(flightId);
		dest.writeInt(flightPlanId);
		dest.writeString(result);
		dest.writeString(status);
		dest.writeInt(stepId);
		dest.writeString(subject);
		dest.writeString(whatId);
		dest.writeString(whoId);
	}
	
	private LogFlightInfo() {
	}

	/**
	 * Reads the keys that toJson writes. A missing key gives 0 for numeric fields and null for
	 * strings. Only the JSONObject parse can throw, so null or malformed input leaves every field
	 * at its default, with no partial fill.
	 */
	public LogFlightInfo(String json) {
		if (json != null) {
			try {
				JSONObject data = new JSONObject(json);
				customFields = data.optJSONObject(CUSTOM_FIELDS);
				date = data.optLong(DATE);
				description = data.optString(DESCRIPTION, null);
				duration = data.optInt(DURATION);
				flightId = data.optInt(FLIGHT_ID);
				flightPlanId = data.optInt(FLIGHT_PLAN_ID);
				result = data.optString(RESULT, null);
				status = data.optString(STATUS, null);
				stepId = data.optInt(STEP_ID);
				subject = data.optString(SUBJECT, null);
				whatId = data.optString(WHAT_ID, null);
				whoId = data.optString(WHO_ID, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If the customFields text cannot be parsed, the error is printed and customFields stays null.
	 * The remaining reads still run, so the later fields stay aligned with what writeToParcel
	 * wrote.
	 */
	protected LogFlightInfo(Parcel in) {
		String info = in.readString();
		if (info != null) {
			try {
				customFields = new JSONObject(info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		date = in.readLong();
		description = in.readString();
		duration = in.readInt();
		flightId = in.readInt();
		flightPlanId = in.readInt();
		result = in.readString();
		status = in.readString();
		stepId = in.readInt();
		subject = in.readString();
		// read in the same order as writeToParcel writes
		whatId = in.readString();
		whoId = in.readString();
	}
}
