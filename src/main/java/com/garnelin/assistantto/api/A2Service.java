/*
 * Queues scheduling requests as intents that an IntentService handles one at a time on its worker
 * thread, and answers each with a local broadcast that carries the request code, a status and the
 * request's data. Callers use the static helpers, which build an intent with "keyRequest" plus
 * that request's "key..." extras. onHandleIntent reads them back, calls ApiClient, copies the
 * reply into "extra..." extras and sends ACTION_RESULT. An A2ServiceReceiver registered through
 * registerReceiver turns that broadcast into ServiceCallback calls. startSession and stopSession
 * act on ApiClient directly on the calling thread instead of going through the queue.
 */
package com.garnelin.assistantto.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

/**
 * Runs the scheduling requests one at a time off the main thread and broadcasts each result
 * locally to the registered A2ServiceReceivers. A status of -1 is success; other codes are
 * ApiClient's.
 */
public class A2Service extends IntentService {

  /**
   * Every result broadcast uses this action, and registerReceiver filters on it, so a receiver
   * registered any other way must use the same string.
   */
  static final String ACTION_RESULT = "com.garnelin.assistantto.api.A2_SERVICE_RESULT";

  /**
   * These codes are sent as "keyRequest" and echoed back as "extraRequest". onHandleIntent and
   * A2ServiceReceiver switch on the same values, so a new request needs a case in both.
   */
  static final int AUTHENTICATE = 0;
  static final int CALENDARS = 1;
  static final int CONFIG = 2;
  static final int EVENTS = 3;
  static final int PREVIEW = 4;
  static final int SCHEDULE = 5;

  /**
   * Results of the requests, each with the status first. Screens implement the ones they use.
   */
  public interface ServiceCallback {
    default void onAuthenticationComplete(int status) { }
    default void onCalendarsReceived(int status, CalendarInfo[] calendars) { }
    default void onConfigReceived(int status, int[] meetingLengths, TimeZoneOption[] timezones) { }
    default void onEventsReceived(int status, CalendarEvent[] events) { }
    default void onPreviewResult(int status, String title, String description) { }
    default void onScheduleComplete(int status, String schedule) { }
    // Declared for the screens that override them; no request reports through these.
    default void onMeetingOptionsReceived(int status, int[] lengths, TimeZoneOption[] timezones) { }
    default void onContentReceived(int status, String content) { }
    default void onMessageReceived(int status, String title, String content) { }
    default void onStatusReceived(int status) { }
    default void onCalendarsResult(int status, CalendarInfo[] calendars) { }
    default void onMeetingOptionsResult(int status, int[] lengths, TimeZoneOption[] timezones) { }
    default void onStatusResult(int status) { }
    default void onEventsResult(int status, CalendarEvent[] events) { }
  }

  public A2Service() {
    super("A2Service");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The status read at the end of this method comes from this same instance through
    // getLastResult.
    ApiClient client = ApiClient.create(this);
    // An intent without "keyRequest" gets -1. That falls to the default branch, which returns
    // without any broadcast, so no callback fires for it.
    int request = intent.getIntExtra("keyRequest", -1);
    // The request code goes into the result first, so the receiver can route the result even when
    // the reply carried no data.
    Intent result = new Intent(ACTION_RESULT).putExtra("extraRequest", request);
    switch (request) {
      case AUTHENTICATE:
        client.authenticate(intent.getStringExtra("keyEmail"));
        break;
      case CALENDARS:
        // The array is stored as a parcelable array extra, and A2ServiceReceiver reads it back
        // through getArrayExtra.
        result.putExtra("extraCalendars", client.fetchCalendars());
        break;
      case CONFIG:
        ConfigResponse config = client.fetchConfig();
        // On a null reply the data extras are left out, so the callback receives null arrays and
        // has only the status to go on.
        if (config != null) {
          result.putExtra("extraMeetingLengths", config.getMeetingLengths());
          result.putExtra("extraTimezones", config.getTimezones());
        }
        break;
      case EVENTS:
        EventsResponse events = client.fetchOverview(intent.getStringExtra("keyCalendarId"),
            intent.getIntExtra("keyTimezone", 0), intent.getStringExtra("keyStart"),
            intent.getStringExtra("keyEnd"));
        if (events != null) {
          result.putExtra("extraEvents", events.getEvents());
        }
        break;
      case PREVIEW:
        PreviewResponse preview = client.fetchPreview(intent.getStringExtra("keyCalendarId"),
            intent.getIntExtra("keyTimezone", 0), intent.getIntExtra("keySlotSize", 0),
            intent.getStringExtra("keyParticipants"), intent.getStringExtra("keyTimeSlots"));
        if (preview != null) {
          result.putExtra("extraTitle", preview.getTitle());
          result.putExtra("extraDescription", preview.getDescription());
        }
        break;
      case SCHEDULE:
        MeetingContact created = client.createEvent(intent.getStringExtra("keyCalendarId"),
            intent.getIntExtra("keyTimezone", 0), intent.getStringExtra("keyTitle"),
            intent.getStringExtra("keyLocation"), intent.getStringExtra("keyDescription"),
            intent.getIntExtra("keySlotSize", 0), intent.getStringExtra("keyParticipants"),
            intent.getStringExtra("keyTimeSlots"));
        if (created != null) {
          result.putExtra("extraSchedule", created.getSchedule());
        }
        break;
      default:
        return;
    }
    // Every handled request, AUTHENTICATE included, reports getLastResult as "extraStatus".
    // Authentication adds nothing else, so this code is its whole outcome.
    result.putExtra("extraStatus", client.getLastResult());
    // LocalBroadcastManager delivers only inside this app and keeps no copy, so a screen that
    // registers after this point never sees the result.
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /**
   * Copies a parcelable array extra into an array of its element type; null when absent.
   */
  static <T> T[] getArrayExtra(Intent intent, String name, Class<T[]> type) {
    // The platform returns the items as a Parcelable[], which cannot be cast to a CalendarInfo[]
    // or any other subtype array. copyOf builds an array of the requested type instead, and throws
    // ArrayStoreException if an element is of another class.
    Parcelable[] items = intent.getParcelableArrayExtra(name);
    return items == null ? null : Arrays.copyOf(items, items.length, type);
  }

  private static Intent request(Context context, int request) {
    // The intent names this service explicitly, and putExtra returns the same intent, so callers
    // chain the request's own extras onto it.
    return new Intent(context, A2Service.class).putExtra("keyRequest", request);
  }

  /**
   * Stores the session the requests carry: the CRM session cookie, the authority of the CRM
   * server, and the OAuth service and account of the calendar.
   */
  public static void startSession(Context context, String sessionCookie, String authority,
                                  String oauthService, String oauthId) {
    // This runs on the calling thread, not through the service queue, so it does not wait behind
    // pending requests.
    ApiClient client = ApiClient.create(context);
    client.saveCookie(sessionCookie);
    client.setAuthority(authority);
    client.setOauthService(oauthService);
    client.setOauthId(oauthId);
  }

  public static void stopSession(Context context) {
    // Clearing is just as immediate: a request already queued may still run after the session is
    // cleared.
    ApiClient.create(context).clearSession();
  }

  public static void authenticateUser(Context context, String email) {
    // The e-mail travels as "keyEmail" and is passed unchanged to ApiClient.authenticate.
    context.startService(request(context, AUTHENTICATE).putExtra("keyEmail", email));
  }

  public static void getCalendars(Context context) {
    context.startService(request(context, CALENDARS));
  }

  public static void requestConfig(Context context) {
    context.startService(request(context, CONFIG));
  }

  /**
   * The overview is asked for in the option's own id; the offset is not sent.
   */
  public static void requestEvents(Context context, String calendarId, int timezoneId,
                                   int offsetMinutes, String startDay, String endDay) {
    // The start and end days go as the strings given. onHandleIntent reads the time zone with a
    // default of 0 when the extra is missing.
    context.startService(request(context, EVENTS).putExtra("keyCalendarId", calendarId)
        .putExtra("keyTimezone", timezoneId).putExtra("keyStart", startDay)
        .putExtra("keyEnd", endDay));
  }

  public static void requestPreview(Context context, String calendarId, int timezoneId,
                                    int meetingLength, String participants, String timeSlots) {
    // The meeting length goes under "keySlotSize", the same key SCHEDULE uses, and is read back
    // with a default of 0.
    context.startService(request(context, PREVIEW).putExtra("keyCalendarId", calendarId)
        .putExtra("keyTimezone", timezoneId).putExtra("keySlotSize", meetingLength)
        .putExtra("keyParticipants", participants).putExtra("keyTimeSlots", timeSlots));
  }

  public static void scheduleMeeting(Context context, String calendarId, int timezoneId,
                                     String title, String location, String description,
                                     int meetingLength, String participants, String timeSlots) {
    // This carries everything PREVIEW sends plus title, location and description, yet the result
    // keeps only the schedule text.
    context.startService(request(context, SCHEDULE).putExtra("keyCalendarId", calendarId)
        .putExtra("keyTimezone", timezoneId).putExtra("keyTitle", title)
        .putExtra("keyLocation", location).putExtra("keyDescription", description)
        .putExtra("keySlotSize", meetingLength).putExtra("keyParticipants", participants)
        .putExtra("keyTimeSlots", timeSlots));
  }

  public static void registerReceiver(Context context, A2ServiceReceiver receiver) {
    // Each receiver is registered for ACTION_RESULT only, so it gets the results of every request,
    // including those another screen started. Its callback decides which ones to use.
    LocalBroadcastManager.getInstance(context)
        .registerReceiver(receiver, new IntentFilter(ACTION_RESULT));
  }

  public static void unregisterReceiver(Context context, A2ServiceReceiver receiver) {
    // This must be paired with registerReceiver on the same instance, because
    // LocalBroadcastManager keeps the receiver, and through it the callback, until it is
    // unregistered.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
  }
}
