/*
 * Schedules notification alarms for upcoming calendar meetings whose attendees match CRM people. A
 * sync job (mode 0) runs now and then daily through an alarm and SyncReceiver. It posts
 * LookupAttendeesTask to a background HandlerThread, which reads visible calendar instances for
 * the next three days, collects attendee addresses and sends a CRM email lookup. Results reach
 * lookupListener, which records matched people and, once every pending address is answered, posts
 * ScheduleRemindersTask to cancel the previous reminders and set one alarm per matching event.
 * Mode 1 clears the reminders and resets the last-sync time; the job thread blocks in runAndWait
 * until a task calls finishWork.
 */
package com.garnelin.cirrusinsight.crm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.garnelin.cirrusinsight.app.NotificationReceiver;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.Person;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.AppPreferences;
import unnamed.EmailAddresses;
import unnamed.PermissionUtils;

/**
 * Service for scheduling record notifications from calendar upcoming events. Runs in a
 * HandlerThread.
 */
public class CrmMeetingRemindersService extends JobIntentService {
    private static final String TAG = CrmMeetingRemindersService.class.getSimpleName();

    /**
     * The column order must match COLUMN_EVENT_ID through COLUMN_TITLE, because the cursor is read
     * by index.
     */
    private static final String[] EVENT_PROJECTION = {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.TITLE
    };

    private static final int COLUMN_EVENT_ID = 0;
    private static final int COLUMN_BEGIN = 1;
    private static final int COLUMN_END = 2;
    private static final int COLUMN_TITLE = 3;

    private static final String[] ATTENDEE_PROJECTION = {
            CalendarContract.Attendees.ATTENDEE_EMAIL
    };

    private static final int COLUMN_ATTENDEE_EMAIL = 0;
    /**
     * OR-ed into the reminder PendingIntent flags: FLAG_IMMUTABLE from API level S onward,
     * otherwise nothing.
     */
    private static final int IMMUTABLE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;

    private AlarmManager alarmManager;
    private Handler handler;

    private CrmServiceReceiver receiver;
    /**
     * Created once in onCreate and used both by the handler-thread tasks and by lookupListener.
     * Neither collection is reset between work items, so people found in an earlier run stay in
     * the map.
     */
    private Map<String, Person> personsByEmail;
    private Set<String> pendingEmails;
    /**
     * Filled by LookupAttendeesTask and reused by ScheduleRemindersTask, so the calendar is not
     * queried twice.
     */
    private List<CalendarEvent> upcomingEvents;
    /**
     * Volatile because runAndWait writes it on the job thread while finishWork reads it on
     * whichever thread ends the task.
     */
    private volatile CountDownLatch workDone;

    /**
     * Waits at most 30 seconds: a failed lookup is not passed to lookupListener, so that work
     * never calls finishWork.
     */
    private void runAndWait(Runnable task) {
        // The latch is published before the task is posted, so finishWork running on the handler
        // thread can find it.
        CountDownLatch latch = new CountDownLatch(1);
        workDone = latch;
        handler.post(task);
        try {
            // The timeout result is ignored: after 30 seconds onHandleWork returns even if the
            // task has not finished.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private void finishWork() {
        stopSelf();
        CountDownLatch latch = workDone;
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Constructs a pending intent for remote calling the sync command. It goes to SyncReceiver,
     * which enqueues the work: from Android 8 the job service ignores a plain start.
     */
    private static PendingIntent createSyncIntent(Context context) {
        Intent intent = new Intent(context, SyncReceiver.class);
        // Mode 0 is the sync mode, so each alarm runs the full lookup.
        intent.putExtra("extraMode", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 and FLAG_UPDATE_CURRENT make every call return the same
            // PendingIntent, because extras do not count in intent matching. This lets
            // requestReminderSync cancel the alarm that scheduleRepeatingSync set. From API level
            // S a mutability flag must be given.
            return PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /** Enqueues the sync that the daily alarm carries. */
    public static class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The received intent keeps its extraMode extra and is redirected to the service class
            // under job id 2000.
            enqueueWork(context, CrmMeetingRemindersService.class, 2000,
                    intent.setClass(context, CrmMeetingRemindersService.class));
        }
    }

    /**
     * Request an one-off reminders re-sync.
     */
    public static void requestReminderSync(Context context) {
        PendingIntent pendingIntent = createSyncIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the daily alarm before clearing. This method does not set the alarm again, so
        // repeating sync stays off until scheduleRepeatingSync runs.
        alarmManager.cancel(pendingIntent);

        Intent intent = new Intent(context, CrmMeetingRemindersService.class);
        // Mode 1 runs ClearRemindersTask.
        intent.putExtra("extraMode", 1);
        enqueueWork(context, CrmMeetingRemindersService.class, 2000, intent);
    }

    /**
     * Enqueues a reminders sync now and schedules it to repeat daily.
     */
    public static void scheduleRepeatingSync(Context context) {
        Intent intent = new Intent(context, CrmMeetingRemindersService.class);
        intent.putExtra("extraMode", 0);
        enqueueWork(context, CrmMeetingRemindersService.class, 2000, intent);

        PendingIntent pendingIntent = createSyncIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The immediate sync was enqueued above, so the first repeat comes about one day from now.
        // RTC does not wake the device, and inexact timing lets the system batch the alarm.
        alarmManager.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS,
                DateUtils.DAY_IN_MILLIS,
                pendingIntent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // A missing mode defaults to 0, the sync.
        int mode = intent.getIntExtra("extraMode", 0);
        switch (mode) {
            case 0: // sync
                // With reminders turned off in the app settings or CRM disabled, the sync ends and
                // existing alarms are left as they are.
                if (AppPreferences.getInstance(this).isMeetingRemindersEnable() &&
                        CrmHelper.isCrmEnabled(this)) {
                    // The work runs on the handler thread and this waits until it ends, or at
                    // most 30 seconds. Each task ends by calling finishWork.
                    runAndWait(new LookupAttendeesTask());
                } else {
                    stopSelf();
                }
                break;
            case 1: // re-sync
                runAndWait(new ClearRemindersTask());
                break;
            default:
                stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        pendingEmails = new HashSet<>();
        personsByEmail = new HashMap<>();

        // Delivers lookup results to lookupListener. It is registered here and unregistered in
        // onDestroy, so lookups are answered only while the service exists.
        receiver = new CrmServiceReceiver(lookupListener);
        CrmHelper.registerReceiver(this,
                receiver);

        // Tasks run one at a time on this background looper, so they never overlap each other.
        HandlerThread handlerThread = new HandlerThread("MeetingRemindersSyncServiceThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops queued tasks before the looper quits, so none of them run after the service is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();

        CrmHelper.unregisterReceiver(this,
                receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    private void cancelScheduledReminders() {
        SharedPreferences prefs = getSharedPreferences("com.garnelin.cirrusinsight.crm.meetingreminder",
                Context.MODE_PRIVATE);
        // Reminders hold a run of consecutive request codes ending at the stored last code. For
        // example, last code 12 with a count of 3 cancels codes 12, 11 and 10.
        int count = prefs.getInt("prefKeyReminderCount", 0);
        if (count > 0) {
            int requestCode= prefs.getInt("prefKeyLastRequestCode", 0);
            while (count-- > 0) {
                // For cancel to find the alarm, the component, action and request code must match
                // those in scheduleReminder; extras are not compared.
                Intent intent = new Intent(this, NotificationReceiver.class);
                intent.setAction("com.garnelin.cirrusinsight.intent.action.SHOW_NOTIFICATION");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE);
                alarmManager.cancel(pendingIntent);

                requestCode--;
            }

            // Only the count is reset. The last request code is kept so that new reminders
            // continue after it.
            prefs.edit()
                    .putInt("prefKeyReminderCount", 0)
                    .apply();
        }
    }

    private List<CalendarEvent> queryUpcomingEvents() {
        List<CalendarEvent> events = new ArrayList<>();
        long begin = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        // The window runs from now to the same time three days ahead.
        cal.add(Calendar.DATE, 3);
        long end = cal.getTimeInMillis();

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the range's begin and end as path segments, so recurring events
        // are expanded into their instances within it.
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        // Only events from calendars marked visible are read.
        String selection = CalendarContract.Instances.VISIBLE + " = ?";
        String[] selectionArgs = new String[]{"1"};
        Cursor cursor = getContentResolver().query(builder.build(), EVENT_PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(COLUMN_EVENT_ID);
                long eventBegin = cursor.getLong(COLUMN_BEGIN);
                long eventEnd = cursor.getLong(COLUMN_END);
                String title = cursor.getString(COLUMN_TITLE);
                // Attendees come from a separate query for each event.
                List<String> attendees = getAttendeeEmails(id);
                CalendarEvent event = new CalendarEvent(id, eventBegin, eventEnd, title, attendees);
                events.add(event);
            }
            cursor.close();
        }
        return events;
    }

    private List<String> getAttendeeEmails(long eventId) {
        List<String> attendees = new ArrayList<>();
        String selection = CalendarContract.Attendees.EVENT_ID + " = ?";
        String[] selectionArgs = new String[]{Long.toString(eventId)};
        Cursor cursor = getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, ATTENDEE_PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String email = cursor.getString(COLUMN_ATTENDEE_EMAIL);
                attendees.add(email);
            }
            cursor.close();
        }
        return attendees;
    }

    private void scheduleReminder(int uniqueId, CalendarEvent event, Person person, long delay) {
        Bundle extras = new Bundle();
        extras.putString("extraTitle", event.getTitle());
        extras.putLong("extraDate", event.getStartTime());
        extras.putString("extraPersonId", person.getRecordId());
        extras.putString("extraPersonName", person.getName());

        Intent intent = new Intent(this, NotificationReceiver.class);
        intent.setAction("com.garnelin.cirrusinsight.intent.action.SHOW_NOTIFICATION");
        // notification_id is the same for every reminder, while uniqueId differs.
        intent.putExtra("notification_id", 104);
        intent.putExtra("uniqueId", uniqueId);
        intent.putExtra("meetingPayload", extras);
        // The distinct request code keeps each reminder's PendingIntent separate. With a shared
        // code, FLAG_UPDATE_CURRENT would overwrite the earlier alarm's extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                uniqueId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE);
        // The alarm fires after the meeting ends, offset by the delay setting in milliseconds. For
        // example, an event ending at 10:00 with a delay of 900000 fires within the minute after
        // 10:15.
        long triggerAtMillis = event.getEndTime() + delay;
        alarmManager.setWindow(AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                DateUtils.MINUTE_IN_MILLIS,
                pendingIntent);
    }

    private final CrmHelper.CrmEventListener lookupListener = new CrmHelper.CrmEventAdapter() {

        @Override
        public void onPeopleLookup(int status, List<Person> people) {
            // A status of -1 is handled as the lookup result. Any other status ends the work
            // without scheduling.
            if (status == -1) {
                for (Person person : people) {
                    String email = person.getEmail();
                    // Each returned address leaves the pending set even when it has no CRM record;
                    // only people with a record id are kept for reminders.
                    pendingEmails.remove(email);
                    if (person.getRecordId() != null) {
                        personsByEmail.put(email, person);
                    }
                }

                // Once pending email addresses are exhausted, schedule the reminders
                if (pendingEmails.isEmpty()) {
                    // Posting keeps scheduling on the handler thread, in order with the other
                    // tasks.
                    handler.post(new ScheduleRemindersTask());
                }
            } else {
                finishWork();
            }
        }
    };

    private class ClearRemindersTask implements Runnable {

        @Override
        public void run() {
            cancelScheduledReminders();

            // Setting the last sync time to 0 after cancelling marks reminders as not synced.
            AppPreferences.getInstance(CrmMeetingRemindersService.this)
                    .setMeetingRemindersLastSync(0)
                    .commit();

            finishWork();
        }
    }

    private class LookupAttendeesTask implements Runnable {

        @Override
        public void run() {
            // Without calendar permission or stored CRM account info, nothing is looked up and the
            // work ends.
            if (!PermissionUtils.hasReadCalendarPermission(CrmMeetingRemindersService.this)) {
                finishWork();
                return;
            }

            AccountInfo accountInfo = CrmServiceTask.loadAccountInfo(CrmMeetingRemindersService.this);
            if (accountInfo == null) {
                finishWork();
                return;
            }

            String ownerEmail = accountInfo.getEmail();
            upcomingEvents = queryUpcomingEvents();
            for (CalendarEvent event : upcomingEvents) {
                for (String email : event.getAttendees()) {
                    // An attendee is queued when isSameDomain is false for the owner's address, or
                    // when the owner's address counts as a consumer address and the attendee's
                    // address differs from it, ignoring case.
                    if (!EmailAddresses.isSameDomain(ownerEmail, email) ||
                            (EmailAddresses.isConsumerEmail(ownerEmail) &&
                                    !email.equalsIgnoreCase(ownerEmail))) {
                        pendingEmails.add(email);
                    }
                }
            }

            if (!pendingEmails.isEmpty()) {
                // The reply reaches lookupListener through the registered receiver.
                CrmServiceTask.requestEmailLookup(CrmMeetingRemindersService.this,
                        pendingEmails.toArray(new String[pendingEmails.size()]));
            } else {
                finishWork();
            }
        }
    }

    private class ScheduleRemindersTask implements Runnable {

        @Override
        public void run() {
            // Previous reminders are cancelled first, so a re-sync does not leave duplicate
            // alarms.
            cancelScheduledReminders();

            SharedPreferences prefs = getSharedPreferences("com.garnelin.cirrusinsight.crm.meetingreminder",
                    Context.MODE_PRIVATE);
            // Request codes continue from the last stored one. For example, last code 10 and two
            // matching events give codes 11 and 12, and 12 is stored with a count of 2.
            int requestCode = prefs.getInt("prefKeyLastRequestCode", 0);
            int count = 0;
            long delay = AppPreferences.getInstance(CrmMeetingRemindersService.this)
                    .getMeetingRemindersDelay();
            // Fallback calendar read for when no attendee lookup has filled the list in this
            // service instance.
            if (upcomingEvents == null) {
                upcomingEvents = queryUpcomingEvents();
            }
            for (CalendarEvent event : upcomingEvents) {
                for (String email : event.getAttendees()) {
                    Person person = personsByEmail.get(email);
                    // Only the first attendee found in personsByEmail gets a reminder, so each
                    // event yields at most one alarm.
                    if (person != null) {
                        scheduleReminder(++requestCode, event, person, delay);
                        count++;
                        break;
                    }
                }
            }

            // cancelScheduledReminders reads these two values to cancel this batch next time.
            prefs.edit()
                    .putInt("prefKeyLastRequestCode", requestCode)
                    .putInt("prefKeyReminderCount", count)
                    .apply();

            AppPreferences.getInstance(CrmMeetingRemindersService.this)
                    .setMeetingRemindersLastSync(System.currentTimeMillis())
                    .commit();

            finishWork();
        }
    }
}
