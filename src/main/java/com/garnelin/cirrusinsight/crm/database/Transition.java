/*
 * Names the transition actions as string constants and builds the small JSON bodies that go with
 * them. Both builders are static and keep no state; each prints and swallows any JSONException and
 * returns whatever was added.
 */
package com.garnelin.cirrusinsight.crm.database;

import org.json.JSONException;
import org.json.JSONObject;

public class Transition {
	public final static String CONTINUE = "continue";
	public final static String SKIP = "skip";
	public final static String SENT = "sent";
	public static final String CREATE_DRAFT = "create_draft";
	public static final String RECREATE_DRAFT = "recreate_draft";
	public final static String RETRY = "retry";
	public final static String TASK_DONE = "task_done";
	public static final String ACT_NOW = "act_now";
	public final static String CALLED = "called";
	public final static String STOP = "stop";
	public final static String PAUSE = "pause";
	public final static String RESUME = "resume";
	
	private static final String OUTCOME_ID = "outcomeId";
	private static final String OUTCOME_COMMENTS = "outcomeComments";
	private static final String NEXT_FLIGHT_START_DATE = "nextFlightStartDate";
	private static final String MESSAGE_ID = "messageId";

	/**
	 * Comments default to an empty string, and the start date is added only when positive. So
	 * getPayload(5, 0, null) gives outcomeId 5 and outcomeComments "" with no nextFlightStartDate
	 * key.
	 */
	public static JSONObject getPayload(int outcomeId, long nextFlightStartDate, String outcomeComments) {
		final JSONObject payload = new JSONObject();
		try {
			payload.put(OUTCOME_ID, outcomeId);
			payload.put(OUTCOME_COMMENTS, outcomeComments == null ? "" : outcomeComments);
			if (nextFlightStartDate > 0) {
				payload.put(NEXT_FLIGHT_START_DATE, nextFlightStartDate);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payload;
	}
	
	/**
	 * A null messageId leaves the object empty, since put with null removes the key.
	 */
	public static JSONObject getSentMessagePayload(String messageId) {
		final JSONObject payload = new JSONObject();
		try {
			payload.put(MESSAGE_ID, messageId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payload;
	}
}
