/*
 * Starts an A2Service session and authenticates the organizer's e-mail address, then hands off to
 * AssistantToActivity. onAuthenticationComplete either forwards the launching intent, with its
 * extras, to that activity or sets result code 2, and finishes in both cases. The other service
 * callbacks are empty.
 */
package com.garnelin.assistantto.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;

import com.garnelin.assistantto.api.A2Service;
import com.garnelin.assistantto.api.A2ServiceReceiver;
import com.garnelin.assistantto.api.CalendarEvent;
import com.garnelin.assistantto.api.CalendarInfo;
import com.garnelin.assistantto.api.TimeZoneOption;

@Deprecated
public class AssistantToLauncher extends Activity implements A2Service.ServiceCallback {
  private static final String LOG_TAG = AssistantToLauncher.class.getSimpleName();

  private A2ServiceReceiver serviceReceiver;

  @Override
  public void onEventsReceived(int status, CalendarEvent[] events) {

  }

  @Override
  public void onMeetingOptionsReceived(int status, int[] lengths, TimeZoneOption[] timeZones) {

  }

  @Override
  public void onCalendarsReceived(int status, CalendarInfo[] calendars) {

  }

  @Override
  public void onContentReceived(int status, String content) {

  }

  @Override
  public void onMessageReceived(int status, String title, String content) {

  }

  @Override
  public void onAuthenticationComplete(int status) {
    Log.i(LOG_TAG, "onAuthenticationComplete: status = " + status);

    // Status 1002 or -1 leads to the hand-off; any other status returns result code 2 to the
    // caller.
    if (status == 1002 || status == -1) {
      // start the activity with the same extras
      Intent intent = getIntent();
      intent.setClass(this, AssistantToActivity.class);
      // The forward-result flag makes AssistantToActivity's result go to this launcher's caller,
      // since the launcher finishes right after.
      intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
      startActivity(getIntent());
    } else {
      setResult(2);
    }

    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // create receiver for assistant-to service
    serviceReceiver = new A2ServiceReceiver(this);
    A2Service.registerReceiver(this, serviceReceiver);

    Log.i(LOG_TAG, "authority: " + getIntent()
        .getStringExtra(AssistantToActivity.EXTRA_SERVER_INFO));
    // Unlike AssistantToActivity, the session starts with a null account id, and the address goes
    // to authenticateUser instead.
    A2Service.startSession(this, getIntent().getStringExtra(AssistantToActivity.EXTRA_SESSION_INFO),
                                          getIntent().getStringExtra(AssistantToActivity.EXTRA_SERVER_INFO), getIntent()
            .getStringExtra(AssistantToActivity.EXTRA_PLATFORM), null);

    // get email address
    String email = getIntent().getStringExtra(AssistantToActivity.EXTRA_ORGANIZER);
    Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(email);
    // When tokenizing finds no token, the raw extra is sent unchanged.
    if (tokens != null && tokens.length > 0) {
      email = tokens[0].getAddress();
    }
    Log.i(LOG_TAG, "email: " + email);
    A2Service.authenticateUser(this, email);

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    A2Service.unregisterReceiver(this, serviceReceiver);
  }

}
