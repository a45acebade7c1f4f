/*
 * Holds one flight record and moves it between three forms: a streamed JSON object through
 * read(JsonReader), org.json text through toJson and the String constructor, and an Android Parcel
 * through writeToParcel and the Parcel constructor. Nested people, outcomes and steps are handed
 * to their own read, toJson or String constructors, and both JSON parsers sort the step list.
 * toJson always writes the nested flightPlan object and the flight id under id, which both JSON
 * parsers accept, so its output can be read back. The Parcel paths share one fixed field order.
 * The nested Data class carries the flight's calendar settings.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flight extends CrmStreamObject implements Parcelable {

  /**
   * Marks a flight or plan id as absent; every constructor starts flightId at this value, and the
   * String constructor also uses it as the fallback for flightPlanId.
   */
  public static final int INVALID_ID = -1;

  public static final String STATUS_IN_PROGRESS = "in_progress";

  public static final String STATUS_NOT_STARTED = "not_started";

  public static final String STATUS_FINISHED = "finished";

  public static final String STATUS_PAUSED = "paused";

  public static final String STATUS_REPLY_RECEIVED = "reply_received";

  public static final String STATUS_ERROR = "error";

  public static final String FLIGHT_DATA = "flightData";

  public static final String DATA = "data";

  public static final String OUTCOME = "outcome";

  public static final String DEFAULT_OUTCOME = "defaultOutcome";

  public static final String FLIGHT_PLAN = "flightPlan";

  /**
   * Read only by the String constructor's flat form, where plan fields sit beside the flight's own
   * keys instead of inside a flightPlan object.
   */
  public static final String FLIGHT_PLAN_DEFAULT_OUTCOME = "flightPlanDefaultOutcome";

  private static final String FLIGHT_ID = "flightId";

  private static final String PERSON_ID = "personId";

  private static final String CURRENT_STEP_ID = "currentStepId";

  private static final String STEP = "step";

  private static final String STEPS = "steps";

  private static final String STAGE_TYPE = "stageType";

  private static final String NEXT_TRANSITION = "nextTransition";

  private static final String FLIGHT_PLAN_ID = "flightPlanId";

  private static final String FLIGHT_PLAN_NAME = "flightPlanName";

  private static final String START_DATE = "startDate";

  private static final String END_DATE = "endDate";

  private static final String PERSON = "person";

  private static final String OWNER = "owner";

  private static final String CURRENT_DRAFT_ID = "currentDraftId";

  private static final String WHAT_ID = "whatId";

  private static final String ID = "id";

  private static final String NAME = "name";

  private static final String COMPANY = "company";

  private static final String EMAIL = "email";

  private static final String STATUS = "status";

  /**
   * Filled from either the nested flightPlan object or the flat flightPlanId key; when a source
   * has both, whichever is parsed last wins.
   */
  private int flightPlanId;

  private String flightPlanName;

  private Outcome flightPlanDefaultOutcome;

  /**
   * Stays INVALID_ID until a JSON source supplies id or flightId.
   */
  private int flightId;

  private User person;

  private User owner;

  private String currentDraftId;

  private String personId;

  private String name;

  private String company;

  private String email;

  private String status;

  private String whatId;

  private String stageType;

  private String startDate;

  private String endDate;

  private String nextTransition;

  /**
   * Zero when no source supplies it, in both the no-argument constructor and the String parser's
   * fallback.
   */
  private int currentStepId;

  private Outcome outcome;

  private Step step;

  /**
   * Written to a Parcel as its JSON text and rebuilt with Data(String), not written as a
   * Parcelable.
   */
  private Data flightData;

  /**
   * Sorted with Step.StepNumberComparator by both JSON parsers; null when no steps key was seen,
   * and toJson and the Parcel paths both keep that null.
   */
  private List<Step> steps;

  /**
   * Starting state for read(JsonReader): a field whose key is missing from the stream keeps this
   * value, so flightPlanId stays 0 here instead of INVALID_ID.
   */
  public Flight() {
    flightId = INVALID_ID;
    currentStepId = 0;
  }

  private Data readFlightData(JsonReader reader) throws IOException {
    Data data = new Data();
    data.read(reader);
    return data;
  }

  /**
   * Consumes the whole nested object through its closing brace so read() can go on with the next
   * key; unknown keys are skipped. read() ignores the true result.
   */
  private boolean readFlightPlan(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals(ID)) {
        flightPlanId = reader.nextInt();
      } else if (name.equals(NAME)) {
        flightPlanName = reader.nextString();
      } else if (name.equals(DEFAULT_OUTCOME)) {
        flightPlanDefaultOutcome = readOutcome(reader);
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return true;
  }

  private Outcome readOutcome(JsonReader reader) throws IOException {
    Outcome outcome = new Outcome();
    outcome.read(reader);
    return outcome;
  }

  private Step readStep(JsonReader reader) throws IOException {
    Step step = new Step();
    step.read(reader);
    return step;
  }

  /**
   * Skips array entries that are not objects, such as nulls or numbers, and drops any step whose
   * read throws, printing the exception, so one bad step does not abort the flight. The list is
   * sorted only after the array is closed.
   */
  private List<Step> readSteps(JsonReader reader) throws IOException {
    List<Step> steps = new ArrayList<Step>();
    reader.beginArray();
    while (reader.hasNext()) {
      if (reader.peek() != JsonToken.BEGIN_OBJECT) {
        reader.skipValue();
        continue;
      }
      try {
        Step step = new Step();
        step.read(reader);
        steps.add(step);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    reader.endArray();
    Collections.sort(steps, new Step.StepNumberComparator());
    return steps;
  }

  private User readUser(JsonReader reader) throws IOException {
    User user = new User();
    user.read(reader);
    return user;
  }

  public String getCompany() {
    return company;
  }

  public String getCurrentDraftId() {
    return currentDraftId;
  }

  public int getCurrentStepId() {
    return currentStepId;
  }

  public String getEmail() {
    return email;
  }

  public String getEndDate() {
    return endDate;
  }

  public Data getFlightData() {
    return flightData;
  }

  public int getFlightId() {
    return flightId;
  }

  public Outcome getFlightPlanDefaultOutcome() {
    return flightPlanDefaultOutcome;
  }

  public int getFlightPlanId() {
    return flightPlanId;
  }

  public String getFlightPlanName() {
    return flightPlanName;
  }

  public String getName() {
    return name;
  }

  public String getNextTransition() { return nextTransition; }

  public Outcome getOutcome() {
    return outcome;
  }

  public User getOwner() {
    return owner;
  }

  public User getPerson() {
    return person;
  }

  public String getPersonId() {
    return personId;
  }

  public String getStageType() {
    return stageType;
  }

  public String getStartDate() {
    return startDate;
  }

  public String getStatus() {
    return status;
  }

  public Step getStep() {
    return step;
  }

  public List<Step> getSteps() {
    return steps;
  }

  public String getWhatId() {
    return whatId;
  }

  /**
   * Each key overwrites what an earlier key set, so a stream with flightId 7 and then id 9 leaves
   * flightId at 9. Unknown keys are skipped whole to keep the reader aligned. Plan fields may come
   * nested under flightPlan or flat, but only the nested form yields a default outcome here; a
   * flat flightPlanDefaultOutcome key falls to skipValue.
   */
  @Override
  public boolean read(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals(FLIGHT_PLAN)) {
        readFlightPlan(reader);
      } else if (name.equals(FLIGHT_ID) || name.equals(ID)) {
        flightId = reader.nextInt();
      } else if (name.equals(FLIGHT_PLAN_ID)) {
        flightPlanId = reader.nextInt();
      } else if (name.equals(FLIGHT_PLAN_NAME)) {
        flightPlanName = reader.nextString();
      } else if (name.equals(OWNER)) {
        owner = readUser(reader);
      } else if (name.equals(PERSON)) {
        person = readUser(reader);
      } else if (name.equals(STATUS)){
          status = reader.nextString();
      } else if (name.equals(PERSON_ID)) {
        personId = reader.nextString();
      } else if (name.equals(WHAT_ID)) {
        // whatId alone goes through the inherited readString helper rather than nextString.
        whatId = readString(reader);
      } else if (name.equals(NAME)) {
        this.name = reader.nextString();
      } else if (name.equals(COMPANY)) {
        company = reader.nextString();
      } else if (name.equals(EMAIL)) {
        email = reader.nextString();
      } else if (name.equals(OUTCOME)) {
        outcome = readOutcome(reader);
      } else if (name.equals(FLIGHT_DATA)) {
        flightData = readFlightData(reader);
      } else if (name.equals(CURRENT_STEP_ID)) {
          currentStepId = reader.nextInt();
      } else if (name.equals(STEP)) {
          step = readStep(reader);
      } else if (name.equals(STEPS)) {
        steps = readSteps(reader);
      } else if (name.equals(STAGE_TYPE)) {
          stageType = reader.nextString();
      } else if (name.equals(START_DATE)) {
          startDate = reader.nextString();
      } else if (name.equals(END_DATE)) {
          endDate = reader.nextString();
      } else if (name.equals(CURRENT_DRAFT_ID)) {
          currentDraftId = reader.nextString();
      } else if (name.equals(NEXT_TRANSITION)){
          nextTransition = reader.nextString();
      } else {
          reader.skipValue();
      }
    }
    reader.endObject();
    return true;
  }

  /**
   * Nested objects are added only when non-null, and Android's org.json removes a key whose value
   * is put as null, so absent strings are left out instead of being written as null. A
   * JSONException is printed and the object built up to that point is returned.
   */
  public JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      JSONObject flightPlan = new JSONObject();
      flightPlan.put(ID, flightPlanId);
      flightPlan.put(NAME, flightPlanName);
      if (flightPlanDefaultOutcome != null) {
        flightPlan.put(DEFAULT_OUTCOME, flightPlanDefaultOutcome.toJson());
      }
      jsonObject.put(FLIGHT_PLAN, flightPlan);
      jsonObject.put(ID, flightId);
      if (person != null) {
        jsonObject.put(PERSON, person.toJson());
      }
      if (owner != null) {
        jsonObject.put(OWNER, owner.toJson());
      }
      jsonObject.put(STATUS, status);
      jsonObject.put(PERSON_ID, personId);
      jsonObject.put(WHAT_ID, whatId);
      jsonObject.put(NAME, name);
      jsonObject.put(COMPANY, company);
      jsonObject.put(EMAIL, email);
      if (flightData != null) {
        jsonObject.put(FLIGHT_DATA, flightData.toJson());
      }
      jsonObject.put(CURRENT_STEP_ID, currentStepId);
      jsonObject.put(STAGE_TYPE, stageType);
      jsonObject.put(START_DATE, startDate);
      jsonObject.put(END_DATE, endDate);
      jsonObject.put(CURRENT_DRAFT_ID, currentDraftId);
      jsonObject.put(NEXT_TRANSITION, nextTransition);
      if (outcome != null) {
        jsonObject.put(OUTCOME, outcome.toJson());
      }
      if (step != null) {
        jsonObject.put(STEP, step.toJson());
      }
      if (steps != null) {
        JSONArray stepArray = new JSONArray();
        for (Step step : steps) {
          stepArray.put(step.toJson());
        }
        jsonObject.put(STEPS, stepArray);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObject;
  }

  /**
   * Builds the full JSON on every call.
   */
  @Override
  public String toString() {
    return toJson().toString();
  }

  /**
   * No file descriptors are written, so no content flags are reported.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * This write order is the read order in the Parcel constructor; a field added, removed or moved
   * must change in both places, or every later field is read from the wrong slot. A null steps
   * list is written as null and read back as null.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(flightPlanId);
    dest.writeString(flightPlanName);
    dest.writeParcelable(flightPlanDefaultOutcome, flags);
    dest.writeInt(flightId);
    dest.writeParcelable(person, flags);
    dest.writeParcelable(owner, flags);
    dest.writeString(personId);
    dest.writeString(name);
    dest.writeString(company);
    dest.writeString(email);
    dest.writeString(whatId);
    dest.writeString(status);
    dest.writeInt(currentStepId);
    dest.writeString(stageType);
    dest.writeString(startDate);
    dest.writeString(endDate);
    dest.writeParcelable(this.outcome, flags);
    dest.writeParcelable(step, flags);
    dest.writeTypedList(steps);
    dest.writeString(currentDraftId);
    dest.writeString(nextTransition);
    // Data travels as its toJson text; a null flightData is written as a null string so the reader
    // can tell the cases apart.
    dest.writeString(flightData != null ? flightData.toString() : null);
  }

  /**
   * Uses org.json's opt methods, so missing keys fall back to defaults instead of throwing. Text
   * that is not a JSON object ends in the catch with every field at its default, and a null
   * argument gives an empty flight whose flightId is INVALID_ID.
   */
  public Flight(String flightJson) {
    flightId = INVALID_ID;
    if (flightJson != null) {
      try {
        JSONObject jsonObject = new JSONObject(flightJson);
        // The nested flightPlan object takes precedence; the flat flightPlanId, flightPlanName and
        // flightPlanDefaultOutcome keys are used only when it is absent, and a missing plan id
        // becomes INVALID_ID.
        JSONObject flightPlanObject = jsonObject.optJSONObject(FLIGHT_PLAN);
        if (flightPlanObject != null) {
            flightPlanId = flightPlanObject.optInt(ID, INVALID_ID);
            flightPlanName = flightPlanObject.optString(NAME, null);
            JSONObject defaultOutcomeObject = flightPlanObject.optJSONObject(DEFAULT_OUTCOME);
            if (defaultOutcomeObject != null) {
              flightPlanDefaultOutcome = new Outcome(defaultOutcomeObject.toString());
            }
        } else {
            flightPlanId = jsonObject.optInt(FLIGHT_PLAN_ID, INVALID_ID);
            flightPlanName = jsonObject.optString(FLIGHT_PLAN_NAME, null);
            JSONObject defaultOutcomeObject = jsonObject.optJSONObject(FLIGHT_PLAN_DEFAULT_OUTCOME);
            if (defaultOutcomeObject != null) {
              flightPlanDefaultOutcome = new Outcome(defaultOutcomeObject.toString());
            }
        }
        // id is tried first, and a zero, negative or missing value falls back to flightId:
        // {"id":0,"flightId":42} gives 42, while a source with neither key gives INVALID_ID.
        int flightId = jsonObject.optInt(ID, INVALID_ID);
        if (flightId <= 0) {
          flightId = jsonObject.optInt(FLIGHT_ID, INVALID_ID);
        }
        this.flightId = flightId;

        JSONObject personObject = jsonObject.optJSONObject(PERSON);
        if (personObject != null) {
          person = new User(personObject);
        }
        JSONObject ownerObject = jsonObject.optJSONObject(OWNER);
        if (ownerObject != null) {
          owner = new User(ownerObject);
        }
        status = jsonObject.optString(STATUS, null);
        personId = jsonObject.optString(PERSON_ID, null);
        whatId = jsonObject.optString(WHAT_ID, null);
        name = jsonObject.optString(NAME, null);
        company = jsonObject.optString(COMPANY, null);
        email = jsonObject.optString(EMAIL, null);
        JSONObject flightDataObject = jsonObject.optJSONObject(FLIGHT_DATA);
        if (flightDataObject != null) {
          // Nested objects are rebuilt by passing their text to the nested type's String
          // constructor.
          flightData = new Data(flightDataObject.toString());
        }
        currentStepId = jsonObject.optInt(CURRENT_STEP_ID, 0);
        stageType = jsonObject.optString(STAGE_TYPE, null);
        startDate = jsonObject.optString(START_DATE, null);
        endDate = jsonObject.optString(END_DATE, null);
        currentDraftId = jsonObject.optString(CURRENT_DRAFT_ID, null);
        nextTransition = jsonObject.optString(NEXT_TRANSITION, null);
        JSONObject outcomeObject = jsonObject.optJSONObject(OUTCOME);
        if (outcomeObject != null) {
          outcome = new Outcome(outcomeObject.toString());
        }
        JSONObject stepObject = jsonObject.optJSONObject(STEP);
        if (stepObject != null) {
          step = new Step(stepObject.toString());
        }
        // Entries that are not objects are skipped, and the list is sorted with the same
        // comparator readSteps uses, so both parsers give the same order.
        JSONArray stepsArray = jsonObject.optJSONArray(STEPS);
        if (stepsArray != null) {
          steps = new ArrayList<Step>();
          for (int i = 0; i < stepsArray.length(); i++) {
            JSONObject stepJson = stepsArray.optJSONObject(i);
            if (stepJson != null) {
              steps.add(new Step(stepJson.toString()));
            }
          }
          Collections.sort(steps, new Step.StepNumberComparator());
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads fields in exactly the order writeToParcel wrote them; the class loaders let the nested
   * parcelables be resolved.
   */
  protected Flight(Parcel in) {
      flightPlanId = in.readInt();
      flightPlanName = in.readString();
      flightPlanDefaultOutcome = in.readParcelable(Outcome.class.getClassLoader());
      flightId = in.readInt();
      person = in.readParcelable(User.class.getClassLoader());
      owner = in.readParcelable(User.class.getClassLoader());
      personId = in.readString();
      name = in.readString();
      company = in.readString();
      email = in.readString();
      whatId = in.readString();
      status = in.readString();
      currentStepId = in.readInt();
      stageType = in.readString();
      startDate = in.readString();
      endDate = in.readString();
      this.outcome = in.readParcelable(Outcome.class.getClassLoader());
      step = in.readParcelable(Step.class.getClassLoader());
      // Gives null when a null list was written, matching writeTypedList.
      steps = in.createTypedArrayList(Step.CREATOR);
      currentDraftId = in.readString();
      nextTransition = in.readString();
      String flightDataString = in.readString();
      // A null string means no Data was written; otherwise the JSON text is parsed back into a
      // Data.
      flightData = (flightDataString != null ? new Data(flightDataString) : null);
  }

  /**
   * Required by Parcelable; Android calls it to rebuild a Flight from a Parcel and to allocate
   * arrays of flights.
   */
  public static final Creator<Flight> CREATOR = new Creator<Flight>() {
    @Override
    public Flight createFromParcel(Parcel in) {
      return new Flight(in);
    }

    @Override
    public Flight[] newArray(int size) {
      return new Flight[size];
    }
  };

  /**
   * Calendar settings for a flight: a default calendar plus one step-specific calendar, which
   * appears in JSON as stepCalendar, an object whose only key is the step number and whose value
   * is the calendar.
   */
  public static class Data extends CrmStreamObject {

    public static final String DEFAULT_CALENDAR = "defaultCalendar";

    private static final String STEP_CALENDAR = "stepCalendar";

    private String calendarStepNumber;

    private String calendar;

    private String defaultCalendar;

    public Data() {

    }

    public String getCalendar() {
      return calendar;
    }

    public String getCalendarStepNumber() {
      return calendarStepNumber;
    }

    public String getDefaultCalendar() {
      return defaultCalendar;
    }

    /**
     * stepCalendar is read as exactly one name and value: for
     * {"stepCalendar":{"3":"Work"},"defaultCalendar":"Home"}, calendarStepNumber becomes "3",
     * calendar becomes "Work" and defaultCalendar becomes "Home".
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals(STEP_CALENDAR)) {
          reader.beginObject();
          calendarStepNumber = reader.nextName();
          calendar = reader.nextString();
          reader.endObject();
        } else if (name.equals(DEFAULT_CALENDAR)) {
          defaultCalendar = reader.nextString();
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      return true;
    }

    /**
     * stepCalendar is written only when a step number is set, which gives back the one-entry shape
     * that read() and Data(String) expect; a null defaultCalendar is left out by org.json.
     */
    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      try {
        if (calendarStepNumber != null) {
          JSONObject stepObject = new JSONObject();
          stepObject.put(calendarStepNumber, calendar);
          jsonObject.put(STEP_CALENDAR, stepObject);
        }
        jsonObject.put(DEFAULT_CALENDAR, defaultCalendar);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return jsonObject;
    }

    @Override
    public String toString() {
      return toJson().toString();
    }

    /**
     * The calendar comes before its step number in this argument order, unlike the field order.
     */
    public Data(String calendar, String calendarStepNumber, String defaultCalendar) {
      this.calendar = calendar;
      this.calendarStepNumber = calendarStepNumber;
      this.defaultCalendar = defaultCalendar;
    }

    /**
     * Takes the first key of stepCalendar as the step number and ignores any others, so an empty
     * or missing stepCalendar leaves both step fields null. Text that fails to parse is printed
     * and leaves every field null.
     */
    public Data(String dataString) {
      if (dataString != null) {
        try {
          JSONObject jsonObject = new JSONObject(dataString);
          JSONObject calendarObject = jsonObject.optJSONObject(STEP_CALENDAR);
          if (calendarObject != null) {
            Iterator<String> keys = calendarObject.keys();
            if (keys.hasNext()) {
              calendarStepNumber = keys.next();
              calendar = calendarObject.optString(calendarStepNumber, null);
            }
          }
          defaultCalendar = jsonObject.optString(DEFAULT_CALENDAR, null);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
