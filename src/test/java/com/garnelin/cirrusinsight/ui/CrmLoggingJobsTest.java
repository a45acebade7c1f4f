/*
 * Robolectric tests that sign in to the CrmStandIn server before each test, then drive three
 * paths: the compose screen's log button, a phone number tapped on a contact's record, and the
 * calendar reminder sync. Each test checks that the plan stops the logging. The compose button
 * only shows an upsell dialog. The call reaches the dialer without starting CrmLogCallService. The
 * sync schedules nothing but its own repeating alarm. Outcomes are read from CrmStandIn's
 * broadcast log of "serviceType:status" entries and from the service requests its server recorded
 * since sign-in.
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmLogCallService;
import com.garnelin.cirrusinsight.crm.CrmMeetingRemindersService;
import com.garnelin.cirrusinsight.mail.MailJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;

/** Logging mails, calls and meetings to the stand-in CRM server (unpaid plan). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CrmLoggingJobsTest {
    /**
     * Set again for each test, because signIn clears the cached singletons and repeats sign-in,
     * refresh and account setup.
     */
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = CrmStandIn.signIn();
    }

    /** Compose's Add to Salesforce button: the plan upsells it and nothing is logged. */
    @Test
    public void loggingAMailUpsells() throws Exception {
        // The compose intent carries this id; mailAccount stores an IMAP account with an inbox and
        // returns its row id.
        long account = CrmStandIn.mailAccount(app);
        Intent intent = new Intent(app, MessageComposeActivity.class).putExtra("extraAccountId", account);
        MessageComposeActivity compose = Robolectric.buildActivity(MessageComposeActivity.class, intent).setup().get();
        compose.findViewById(R.id.addToSalesforce).performClick();
        // Runs the queued CRM work and idles the main looper, so any dialog or request exists
        // before the assertions.
        CrmStandIn.run();
        assertTrue(CrmStandIn.dialogs().contains(CrmStandIn.upsell("Add to Salesforce")));
        // -1 means no "POST logemail" entry among the requests recorded after sign-in cleared the
        // list.
        assertEquals(-1, CrmStandIn.services().indexOf("POST logemail"));
    }

    /** A number called from a contact's record: the call is placed, its logging needs CREATE_RECORDS. */
    @Test
    public void aCallFromARecordIsNotLogged() throws Exception {
        // The dialer gets an ACTION_CALL filter on the tel scheme with the default category, so
        // the call intent has an activity to resolve to.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        ComponentName dialer = new ComponentName("com.android.dialer", "Dialer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addDataScheme("tel");
        call.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, call);
        Activity list = CrmStandIn.host();
        // openRecord only starts an intent from the plain host activity; that intent is then built
        // into the real record screen.
        CrmParentActivity.openRecord(list, "contact", "003000000000001AAA", "Maya Lindqvist");
        CrmParentActivity record = Robolectric.buildActivity(CrmParentActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        record.onPhoneSelected("Maya Lindqvist", "(312) 555-0143");
        // The number goes into the tel URI unchanged, parentheses and spaces included.
        assertEquals("tel:(312) 555-0143", shadowOf(record).getNextStartedActivity().getDataString());
        // Reads started services until none are left, so none of them may be CrmLogCallService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(CrmLogCallService.class.getName(), started.getComponent().getClassName());
        }
    }

    /**
     * The reminders sync after sign-in finds a meeting with Maya in the calendar; looking her up
     * needs the CRM permission, so no reminder (and no meeting log screen) is scheduled.
     */
    @Test
    public void aMeetingGetsNoReminder() throws Exception {
        // The Calendar provider below is registered under the "com.android.calendar" authority so
        // the sync's queries reach it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        Robolectric.buildContentProvider(Calendar.class).create("com.android.calendar");
        CrmMeetingRemindersService.scheduleRepeatingSync(app);
        // the sync looks the attendees up from its own thread
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s because the sync runs on its own thread. Each pass runs the queued
        // work and idles the looper. On a timeout the next assertion fails.
        while (!CrmStandIn.results.contains("5:2") && System.currentTimeMillis() < end) {
            CrmStandIn.run();
            Thread.sleep(10);
        }
        // Two results: type 15 done (-1), then type 5 refused (2). Only GET id reached the server.
        assertEquals("[15:-1, 5:2]", CrmStandIn.results.toString());
        assertEquals("[GET id]", CrmStandIn.services().toString());

        // only the daily sync is scheduled, and when it goes off the sync runs again
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // A single alarm. Sending its PendingIntent reruns the sync, which adds two more results
        // (size 4) and a second GET id.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.getScheduledAlarms().get(0).operation.send();
        CrmStandIn.await(() -> CrmStandIn.results.size() == 4);
        assertEquals("[GET id, GET id]", CrmStandIn.services().toString());
    }

    /** The device calendar: one meeting with Maya later today. */
    public static class Calendar extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            long now = System.currentTimeMillis();
            cursor.addRow(uri.getPath().startsWith("/instances")
                    ? new Object[] {7L, now + 3600000, now + 7200000, "Pilot review"}
                    : new Object[] {"maya.lindqvist@blueharbor.example"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
