/*
 * Routes one ACTION_RESULT broadcast to the matching ServiceCallback method by its "extraRequest"
 * code, unpacking that request's extras into typed arguments.
 */
package com.garnelin.assistantto.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the results A2Service broadcasts to one screen's callback.
 */
public class A2ServiceReceiver extends BroadcastReceiver {

  private final A2Service.ServiceCallback callback;

  public A2ServiceReceiver(A2Service.ServiceCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A broadcast without a status reads as 1, which is not the -1 of success.
    int status = intent.getIntExtra("extraStatus", 1);
    // An absent or unknown code matches no case, and the broadcast is dropped silently.
    switch (intent.getIntExtra("extraRequest", -1)) {
      case A2Service.AUTHENTICATE:
        callback.onAuthenticationComplete(status);
        break;
      case A2Service.CALENDARS:
        // getArrayExtra gives null when the service left the calendars out, so the callback sees
        // null rather than an empty array.
        callback.onCalendarsReceived(status,
            A2Service.getArrayExtra(intent, "extraCalendars", CalendarInfo[].class));
        break;
      case A2Service.CONFIG:
        callback.onConfigReceived(status, intent.getIntArrayExtra("extraMeetingLengths"),
            A2Service.getArrayExtra(intent, "extraTimezones", TimeZoneOption[].class));
        break;
      case A2Service.EVENTS:
        callback.onEventsReceived(status,
            A2Service.getArrayExtra(intent, "extraEvents", CalendarEvent[].class));
        break;
      case A2Service.PREVIEW:
        callback.onPreviewResult(status, intent.getStringExtra("extraTitle"),
            intent.getStringExtra("extraDescription"));
        break;
      case A2Service.SCHEDULE:
        callback.onScheduleComplete(status, intent.getStringExtra("extraSchedule"));
        break;
    }
  }
}
