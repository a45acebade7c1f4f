package com.garnelin.cirrusinsight.crm.database;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ToDo {
	private static final String STEP_ID = "stepId";
	private static final String DATE = "date";
	private static final String DESCRIPTION = "description";
	private static final String SUBJECT = "subject";
	private static final String WHAT_ID = "whatId";
	private static final String WHO_ID = "whoId";
	private static final String FLIGHT_PLAN_ID = "flightPlanId";
	private static final String FLIGHT_ID = "flightId";
	
	@SuppressLint("SimpleDateFormat")
	private static final DateFormat FORMAT_DATE_TIME = new SimpleDateFormat(
			"yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
	
	private int stepId;
	private String date;
	private String description;
	private String subject;
	private String whatId;
	private String whoId;
	private int flightId;
	private int flightPlanId;
	
	public static class Builder {
		private int stepId;
		private String date;
		private String description;
		private String subject;
		private String whatId;
		private String whoId;
		private int flightId;
		private int flightPlanId;
		
		public ToDo create() {
			final ToDo todo = new ToDo();
			todo.date = date;
			todo.description = description;
			todo.flightId = flightId;
			todo.flightPlanId = flightPlanId;
			todo.stepId = stepId;
			todo.subject = subject;
			todo.whatId = whatId;
			todo.whoId = whoId;
			return todo;
		}
		
		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}
		
		public Builder setFlightId(int flightId) {
			this.flightId = flightId;
			return this;
		}
		
		public Builder setFlightPlanId(int flightPlanId) {
			this.flightPlanId = flightPlanId;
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
	
	public String getDate() {
		return date;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getFlightId() {
		return flightId;
	}
	
	public int getFlightPlanId() {
		return flightPlanId;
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
	 * org.json drops a key when put is given null, so null String fields are left out while the
	 * three ints always appear. For example, subject "Call" and stepId 3 with nothing else set
	 * gives subject, stepId 3, flightId 0 and flightPlanId 0.
	 */
	public JSONObject toJson() {
		final JSONObject json = new JSONObject();
		try {
			json.put(DATE, date);
			json.put(DESCRIPTION, description);
			json.put(FLIGHT_ID, flightId);
			json.put(FLIGHT_PLAN_ID, flightPlanId);
			json.put(STEP_ID, stepId);
			json.put(SUBJECT, subject);
			json.put(WHAT_ID, whatId);
			json.put(WHO_ID, whoId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	@Override
	public String toString() {
		return toJson().toString();
	}
	
	/**
	 * Only Builder.create uses this constructor.
	 */
	private ToDo() {}
	
	/**
	 * A null string leaves every field at its default. A malformed string throws in the JSONObject
	 * constructor before any field is set, so after the trace is printed the result is the same.
	 */
	public ToDo(String json) {
		if (json != null) {
			try {
				final JSONObject obj = new JSONObject(json);
				// optString with a null fallback keeps absent keys as null, and optInt yields 0
				// when a key is absent.
				date = obj.optString(DATE, null);
				description = obj.optString(DESCRIPTION, null);
				flightId = obj.optInt(FLIGHT_ID);
				flightPlanId = obj.optInt(FLIGHT_PLAN_ID);
				stepId = obj.optInt(STEP_ID);
				subject = obj.optString(SUBJECT, null);
				whatId = obj.optString(WHAT_ID, null);
				whoId = obj.optString(WHO_ID, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
