package com.garnelin.assistantto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.assistantto.api.A2Service;
import com.garnelin.assistantto.api.TimeZoneOption;
import com.garnelin.cirrusinsight.R;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.LocationStore;

/**
 * Meeting times into a mail: AssistantToActivity started with the extras the compose screen gives,
 * the CRM authority's scheduling services answered by a local HTTPS server (by path; 404 when no
 * answer is set). The device is in Bogota (UTC-5 all year), the first time zone option.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantToActivityTest {
    /**
     * Passed as the session extra. The create call must send it as its Cookie header with only the
     * final space trimmed. csrf reads its user value u1 and ci_auth value a1.
     */
    private static final String COOKIE = "PHPSESSID=s1; ci_auth=a1; user=u1; ";
    /**
     * Keys in answers must match request paths exactly, so each one is built on this prefix.
     */
    private static final String SERVICES = "/services/assistantto/";
    /**
     * Bogota stays at UTC-5 all year, so adding 86400000 ms in day always moves to the next
     * calendar date there.
     */
    private static final TimeZone BOGOTA = TimeZone.getTimeZone("America/Bogota");

    /**
     * Concurrent, because the dispatcher reads it on the server's threads while the test thread
     * writes to it.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * A later request to the same path overwrites the earlier one.
     */
    private final Map<String, RecordedRequest> requests = new ConcurrentHashMap<>();
    /**
     * Every activity started through start, so tearDown can destroy each one.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private MockWebServer server;
    private SSLSocketFactory defaultFactory;
    private TimeZone defaultZone;
    private Application app;

    /**
     * The data is inserted as it is, so it must already be valid JSON text.
     */
    private static String ok(String data) {
        return "{\"success\":true,\"statusCode\":200,\"responseData\":" + data + "}";
    }

    /** Days from today in Bogota as MM/dd/yyyy. */
    private static String day(int days) {
        // US locale, so the digits and the slash-separated format do not depend on the device
        // locale.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        format.setTimeZone(BOGOTA);
        // The int days is widened by the long literal before multiplying. For example, day(1)
        // taken at 23:00 on 03/09 in Bogota gives 03/10.
        return format.format(System.currentTimeMillis() + days * 86400000L);
    }

    private static String slot(int days, String start, String end) {
        // One date with a single time range, with the times in the server's form, such as 10:00am.
        return "{\"date\":\"" + day(days) + "\",\"times\":[{\"start\":\"" + start + "\",\"end\":\"" + end + "\"}]}";
    }

    /**
     * Builds the expected X-Csrf-Token: HMAC-SHA1 keyed with the cookie's user value u1 over the
     * endpoint name followed by the ci_auth value a1, as lowercase hex.
     */
    private static String csrf(String endpoint) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("u1".getBytes(), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((endpoint + "a1").getBytes())) {
            // %02x keeps a leading zero, so the 20 digest bytes always give 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Saved before the override so tearDown can put it back.
        defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(BOGOTA);
        // Offsets are minutes behind UTC: Paris -60 is UTC+1, and Bogota 300 is UTC-5. Bogota has
        // id 5, which the create body and the result must carry.
        answers.put(SERVICES + "config", ok("{\"slot_sizes\":[30,60,90],\"timezones\":["
                + "{\"id\":9,\"name\":\"Europe/Paris\",\"label\":\"(GMT+01:00) Paris\",\"offset\":-60},"
                + "{\"id\":5,\"name\":\"America/Bogota\",\"label\":\"(GMT-05:00) Bogota, Lima\",\"offset\":300}]}"));
        // Ann, listed second, is the primary one the toolbar spinner must select.
        answers.put(SERVICES + "schedule/calendars", ok("{\"calendars\":[{\"id\":\"team\",\"summary\":\"Team\"},"
                + "{\"id\":\"ann@example.com\",\"summary\":\"Ann\",\"primary\":true}]}"));
        // A Standup event tomorrow at 9:00 Bogota time. Only the hour and minute are set, and the
        // value is then cut to epoch seconds.
        Calendar nine = Calendar.getInstance(BOGOTA);
        nine.add(Calendar.DAY_OF_MONTH, 1);
        nine.set(Calendar.HOUR_OF_DAY, 9);
        nine.set(Calendar.MINUTE, 0);
        long start = nine.getTimeInMillis() / 1000;
        // The end is 1800 s after the start, so the event shows as 9:00a-9:30a, filed under
        // tomorrow's date key.
        answers.put(SERVICES + "schedule/overview", ok("{\"events\":{\"" + day(1) + "\":[{\"start\":" + start
                + ",\"end\":" + (start + 1800) + ",\"summary\":\"Standup\",\"type\":\"busy\"}]}}"));

        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Recorded before answering, so even a path answered with 404 shows up in
                // requests.
                requests.put(request.getPath(), request);
                String body = answers.get(request.getPath());
                // Unknown paths get 404. The no-calendars test relies on this after it removes the
                // calendars answer.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        // Port 0 picks a free port, which extras reads back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Trusts only the held certificate. The old factory is kept in defaultFactory for
        // tearDown.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : controllers) {
            // Destroying each activity ends it before the server it talks to shuts down.
            controller.pause().stop().destroy();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        TimeZone.setDefault(defaultZone);
        server.shutdown();
    }

    /** Runs the queued A2Service requests, and those their results start, as the service would. */
    private void runServices() {
        // Idles the main looper first, so startService calls posted by the activity have been made
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Handles the intent synchronously in the test thread. The idle that follows delivers
            // its results, which may start further services, so the loop runs until none are
            // queued.
            Robolectric.buildIntentService(A2Service.class, intent).handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent extras(Class<? extends Activity> screen, String organizer) {
        // The server extra is host:port with no scheme. Only the organizer varies between tests.
        return new Intent(app, screen)
                .putExtra(AssistantToActivity.EXTRA_ORGANIZER, organizer)
                .putExtra(AssistantToActivity.EXTRA_PARTICIPANT, "bob@example.com")
                .putExtra(AssistantToActivity.EXTRA_PLATFORM, "google")
                .putExtra(AssistantToActivity.EXTRA_SESSION_INFO, COOKIE)
                .putExtra(AssistantToActivity.EXTRA_SERVER_INFO, "127.0.0.1:" + server.getPort());
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start, resume and visible before the initial
        // service calls run.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(controller);
        runServices();
        return controller.get();
    }

    /** The schedule screen with its calendars, config and events loaded and the given slots picked. */
    private AssistantToActivity startWithSlots(String slots) {
        // The slots go in as a JSON string under the literal key .A2TimeSlots.
        return start(AssistantToActivity.class,
                extras(AssistantToActivity.class, "Ann Lee <ann@example.com>").putExtra(".A2TimeSlots", slots));
    }

    private static CalendarFragment schedule(AssistantToActivity activity) {
        // Null when no fragment with that tag has been added.
        return (CalendarFragment) activity.getSupportFragmentManager().findFragmentByTag(CalendarFragment.TAG);
    }

    private static void clickRow(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.a2MenuList);
        // Gives the RecyclerView a 480x800 size and lays it out. Without a layout it has created
        // no view holders, and findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idle so the click's fragment changes and list updates are applied before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the details screen and waits for its preview; the focused field counts as the activity's. */
    private void openDetails(AssistantToActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_add_details);
        // Runs the preview request that the details screen starts.
        runServices();
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void picksTimesAndReturnsTheScheduleForTheMail() throws Exception {
        // The preview supplies the title that the details screen must show, and create supplies
        // the schedule text returned to the mail.
        answers.put(SERVICES + "schedule/preview", ok("{\"title\":\"Meeting with Bob\",\"description\":\"Tue 10:00am\"}"));
        answers.put(SERVICES + "schedule/create", ok("{\"schedule\":\"Pick a time: Tue 10:00am-10:30am\"}"));
        String slots = "[" + slot(1, "10:00am", "11:00am") + "]";
        // Stored before the activity starts, so the details screen picks Room 4 as the last
        // location.
        LocationStore.getInstance(app).addRecentLocation("Room 4", false);
        AssistantToActivity activity = startWithSlots(slots);

        // the primary of two calendars, the device's zone, the event and the restored slot
        assertEquals("Ann", ((Spinner) activity.findViewById(R.id.toolbar_dropdown)).getSelectedItem().toString());
        // Thirty minutes is the first slot size in config, and the Bogota label is the zone whose
        // name matches the device zone.
        assertEquals("(GMT-05:00) Bogota, Lima 30 minutes",
                schedule(activity).timezoneText.getText() + " " + schedule(activity).meetingLengthText.getText());
        assertEquals("9:00a-9:30a\nStandup", ((TextView) activity.findViewById(R.id.eventText)).getText().toString());

        openDetails(activity);
        EditText title = activity.findViewById(R.id.a2MeetingTitle).findViewById(R.id.sectionFieldEditText);
        // the title from the preview, the location last used
        assertEquals("Meeting with Bob", title.getText().toString());
        // Finish sends schedule/create, and runServices completes it so the activity can set its
        // result.
        shadowOf(activity).clickMenuItem(R.id.action_finish);
        runServices();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Joined with bars so a single assertion shows every result field. The zone id 5 is
        // Bogota's id from config.
        assertEquals("Pick a time: Tue 10:00am-10:30am|Meeting with Bob|Room 4|30|ann@example.com|5",
                result.getStringExtra("resultSchedule") + "|" + result.getStringExtra("resultTitle") + "|"
                        + result.getStringExtra("resultLocation") + "|" + result.getIntExtra("resultMeetingLength", 0)
                        + "|" + result.getStringExtra("resultCalendarId") + "|"
                        + ((TimeZoneOption) result.getParcelableExtra("resultTimezone")).getId());
        // Both sides are parsed and reprinted, so differences in spacing or slash escaping do not
        // matter.
        assertEquals(new JSONArray(slots).toString(), new JSONArray(result.getStringExtra("resultTimeSlots")).toString());

        RecordedRequest create = requests.get(SERVICES + "schedule/create");
        // trim removes only the trailing space, so the expected header still ends with a
        // semicolon.
        assertEquals(COOKIE.trim(), create.getHeader("Cookie"));
        assertEquals(csrf("assistantto"), create.getHeader("X-Csrf-Token"));
        // The body is percent-encoded JSON, so it is decoded before parsing.
        JSONObject body = new JSONObject(Uri.decode(create.getBody().readUtf8()));
        // oauth_id and calendar are both Ann's address, because her calendar is the selected
        // primary. 30 is the meeting length in minutes.
        assertEquals("google ann@example.com ann@example.com 5 Meeting with Bob Room 4 30 bob@example.com",
                body.getString("oauth_service") + " " + body.getString("oauth_id") + " " + body.getString("calendar")
                        + " " + body.getInt("timezone") + " " + body.getString("title") + " "
                        + body.getString("location") + " " + body.getInt("slot_size") + " " + body.getString("participants"));
        assertEquals(new JSONArray(slots).toString(), body.getJSONArray("time_slots").toString());
    }

    @Test
    public void anotherTimeZoneMovesTheSlotsAndALongerMeetingDropsThem() {
        // A single one-hour slot tomorrow, 10:00 to 11:00 Bogota time.
        AssistantToActivity activity = startWithSlots("[" + slot(1, "10:00am", "11:00am") + "]");
        CalendarFragment schedule = schedule(activity);

        // options are listed by descending offset, so Paris (UTC+1) comes second
        schedule.timezoneButton.performClick();
        // Sorted by descending offset, Bogota (300) is row 0 and Paris (-60) is row 1.
        clickRow(activity, 1);
        assertEquals("(GMT+01:00) Paris", schedule.timezoneText.getText().toString());
        // 10:00am at UTC-5 is 15:00 UTC, which is 04:00pm at UTC+1. The returned JSON escapes
        // slashes, so the expected dates are escaped the same way.
        assertEquals("[" + slot(1, "04:00pm", "05:00pm").replace("/", "\\/") + "]", schedule.getSelectedTimeSlotsJson());

        schedule.meetingLengthButton.performClick();
        // Row 2 of the sizes 30, 60 and 90 is 90 minutes.
        clickRow(activity, 2);
        assertEquals("1.5 hours", schedule.meetingLengthText.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_add_details);
        // A 90-minute meeting cannot fit the one-hour slot, so Add details is refused with a
        // warning.
        assertEquals(app.getString(R.string.warn_invalid_times_selected), latestDialogMessage());
        // A zero back stack shows that the details screen was not pushed.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void touchingTimesMergeAndAFourthDayIsRefused() {
        // Tomorrow holds two touching ranges, 10-11 and 11-12, and three more days follow. That
        // makes four days in all.
        AssistantToActivity activity = startWithSlots("[{\"date\":\"" + day(1) + "\",\"times\":["
                + "{\"start\":\"10:00am\",\"end\":\"11:00am\"},{\"start\":\"11:00am\",\"end\":\"12:00pm\"}]},"
                + slot(2, "10:00am", "11:00am") + "," + slot(3, "09:00am", "09:30am") + ","
                + slot(4, "10:00am", "11:00am") + "]");

        // The warning is formatted with the limit of 3 days.
        assertEquals(String.format(app.getString(R.string.warn_max_days_selected), 3), latestDialogMessage());
        // The touching ranges come back merged as 10:00am-12:00pm and the fourth day is gone.
        // Escaped slashes are undone before comparing.
        assertEquals("[" + slot(1, "10:00am", "12:00pm") + "," + slot(2, "10:00am", "11:00am") + ","
                        + slot(3, "09:00am", "09:30am") + "]",
                schedule(activity).getSelectedTimeSlotsJson().replace("\\/", "/"));
    }

    @Test
    public void withoutCalendarsThePrimaryIsUsedAndARefusedPreviewIsReported() throws Exception {
        // With this answer removed, the calendars request gets a 404.
        answers.remove(SERVICES + "schedule/calendars");
        // A 401 envelope with NOT_IN_WHITELIST makes the preview fail.
        answers.put(SERVICES + "schedule/preview",
                "{\"success\":false,\"statusCode\":401,\"responseData\":{\"errorCode\":\"NOT_IN_WHITELIST\"}}");
        AssistantToActivity activity = startWithSlots("[" + slot(1, "10:00am", "11:00am") + "]");
        // The overview request is made at start, so it is already recorded here.
        JSONObject overview = new JSONObject(Uri.decode(requests.get(SERVICES + "schedule/overview").getBody().readUtf8()));
        // The overview asks for the calendar primary, zone 5 and today's date.
        assertEquals("primary 5 " + day(0), overview.getString("calendar") + " " + overview.getInt("timezone")
                + " " + overview.getString("start_day"));

        openDetails(activity);
        assertEquals(app.getString(R.string.alert_preview_failed), latestDialogMessage());

        // the preview gave no title; location is asked for first and nothing is sent
        shadowOf(activity).clickMenuItem(R.id.action_finish);
        runServices();
        assertEquals(app.getString(R.string.warn_no_meeting_location), latestDialogMessage());
        // No create request was recorded and the screen stays open.
        assertFalse(requests.containsKey(SERVICES + "schedule/create"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theScreenSurvivesRotationWithTheTimeZoneListOnTop() {
        AssistantToActivity activity = startWithSlots("[" + slot(1, "10:00am", "11:00am") + "]");
        schedule(activity).timezoneButton.performClick();
        // Idle so the transaction that opens the time zone list is committed before the activity
        // is recreated.
        shadowOf(Looper.getMainLooper()).idle();

        // Index 0, because this test starts only one activity.
        ActivityController<?> controller = controllers.get(0);
        // Recreating reruns the activity's loading calls, and runServices answers them.
        controller.recreate();
        runServices();
        AssistantToActivity recreated = (AssistantToActivity) controller.get();
        // Back pops the restored time zone list, leaving the schedule with its zone unchanged.
        recreated.onBackPressed();
        runServices();
        assertEquals(0, recreated.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("(GMT-05:00) Bogota, Lima", schedule(recreated).timezoneText.getText().toString());
    }

    /** The rows of the location list once the search (filtered off the main thread) has shown n. */
    private static int rowsOnceShowing(RecyclerView list, int n) throws InterruptedException {
        // Waits up to 200 rounds of 10 ms, about 2 s, idling each time so filter results posted to
        // the main thread are applied.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() != n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the count even if it never reached n, so the assertion shows the real row count.
        return list.getAdapter().getItemCount();
    }

    @Test
    public void aWiderOrClearedLocationSearchListsTheHiddenLocationsAgain() throws Exception {
        LocationStore store = LocationStore.getInstance(app);
        store.addRecentLocation("Room 4", false);
        // The true argument makes Cafe Nord a favorite, which places it under the favorites
        // header.
        store.addRecentLocation("Cafe Nord", true);
        store.addRecentLocation("Room 7", false);
        AssistantToActivity activity = startWithSlots("[" + slot(1, "10:00am", "11:00am") + "]");
        openDetails(activity);
        // Opens the location list that onQueryTextSubmit and onQueryTextChange filter.
        activity.findViewById(R.id.a2RecentLocations).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.a2MenuList);

        // rows: favorites header, Cafe Nord, recent header, Room 4, Room 7
        activity.onQueryTextSubmit("room 4");
        // room 4 matches Room 4 despite the case and leaves one row, with no header rows.
        assertEquals(1, rowsOnceShowing(list, 1));
        activity.onQueryTextSubmit("room");
        // The wider query room matches both rooms.
        assertEquals(2, rowsOnceShowing(list, 2));
        activity.onQueryTextChange("");
        // Clearing the query brings back all five rows, headers included.
        assertEquals(5, rowsOnceShowing(list, 5));
    }

    @Test
    public void theLauncherOpensTheScreenOnlyForACalendarTheCrmMayRead() throws Exception {
        // Ann's Google grant includes the calendar scope. Bob has no entry.
        answers.put("/services/auth", ok("{\"google\":{\"ann@example.com\":\"openid https://www.googleapis.com/auth/calendar\"}}"));

        AssistantToLauncher granted = start(AssistantToLauncher.class,
                extras(AssistantToLauncher.class, "Ann Lee <ann@example.com>"));
        Intent next = shadowOf(app).getNextStartedActivity();
        // The granted launcher hands over to the schedule screen and finishes.
        assertEquals(AssistantToActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_FORWARD_RESULT makes the schedule screen's result go to whoever started
        // the launcher.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(granted.isFinishing());
        // The auth call signs with the endpoint name auth.
        assertEquals(csrf("auth"), requests.get("/services/auth").getHeader("X-Csrf-Token"));

        AssistantToLauncher refused = start(AssistantToLauncher.class,
                extras(AssistantToLauncher.class, "bob@example.com"));
        // Without a calendar grant, the launcher finishes with result code 2 and opens nothing.
        assertEquals(2, shadowOf(refused).getResultCode());
        assertTrue(refused.isFinishing());
    }
}
