/*
 * Runs periodic mail sync as a JobScheduler job that syncs one account per run and moves on to the
 * next account each time. startMailSync saves the base interval in shared preferences and
 * schedules the first job; onStartJob asks MailJobService to sync the account named in the job
 * extras and keeps the job open. Completion broadcasts from the mail services reach a locally
 * registered receiver, which passes each one to a SyncThread that starts the follow-up step, trims
 * old messages, finishes the job and schedules the next account. The service instance shares the
 * current job parameters and account id with its inner classes.
 */
package com.garnelin.cirrusinsight.mail;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.app.NotificationReceiver;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.EmailMessageLoader;

/**
 * Background service that periodically syncs mail for one of the configured accounts.
 */
public class MailSyncService extends JobService {
    private static final String TAG = MailSyncService.class.getSimpleName();

    /**
     * Preferences file holding the initial account id and the base interval, which must outlive
     * this service instance between job runs.
     */
    private static final String SHARED_PREFS_NAME = "com.garnelin.cirrusinsight.mail.mailsyncprefs";

    private static final String KEY_INITIAL_ACCOUNT_ID = "keyInitialAccountId";

    /**
     * Keys into each job's PersistableBundle extras, except KEY_BASE_SYNC_INTERVAL, which names a
     * shared-preferences entry.
     */
    private static final String KEY_SYNC_INTERVAL = "keySyncInterval";
    private static final String KEY_BASE_SYNC_INTERVAL = "keyBaseSyncInterval";
    private static final String KEY_ACCOUNT_ID = "keyAccountId";
    private static final String KEY_IS_TRIM_ALL_FOLDERS = "keyIsTrimAllFolders";

    /**
     * One fixed id for every sync job, so scheduling again replaces any pending sync job and
     * stopMailSync can cancel it by id.
     */
    private static final int JOB_ID = 1000;

    private SyncCompletionReceiver receiver;
    /**
     * Parameters of the running job; SyncThread reads its extras and passes it to jobFinished.
     */
    private JobParameters jobParams;
    /**
     * Account synced by the current job, set in onStartJob and read by SyncThread and onDestroy.
     */
    private long accountId;
    private long startTime;

    private static JobInfo buildJobInfo(Context context, PersistableBundle bundle) {
        // Interval in milliseconds as written by scheduleJob, or 0 when absent.
        int syncInterval = (int) bundle.getLong(KEY_SYNC_INTERVAL, 0);

        // The job may run once the interval has passed and must run by one and a half intervals,
        // e.g. 900000 ms gives a deadline of 1350000 ms.
        int deadline = syncInterval + syncInterval / 2;
        ComponentName serviceName = new ComponentName(context, MailSyncService.class);
        return new JobInfo.Builder(JOB_ID, serviceName).setMinimumLatency(syncInterval).setOverrideDeadline(deadline).
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(bundle).build();
    }

    /**
     * Return id of next account to sync. This will cycle between multiple accounts in a round-robin fashion.
     * @param context
     * @return account id
     */
    private long getNextAccountId(Context context, long accountId) {
        // Defaults to the current id, so with zero or one account, or when the current id is not
        // in the list, the same account is synced again.
        long newAccountId = accountId;

        DatabaseManager db = DatabaseManager.getInstance(context);
        List<Long> accountIds = db.getEmailAccountIds();
        int size = accountIds.size();

        if (size > 1) {
            for (int i = 0; i < size; i++) {
                if (accountIds.get(i) == accountId) {
                    // The last account wraps to the first: with ids [4, 7, 9], 9 is followed by 4
                    // and 4 by 7.
                    int index = i < size - 1 ? i + 1 : 0;
                    newAccountId = accountIds.get(index);
                    break;
                }
            }
        }

        logMessage("getNextAccountId: accountId = " + newAccountId);
        return newAccountId;
    }

    /**
     * Double the sync interval when the account is the initial account and the interval is under an hour.
     * @param context
     * @return Adjusted interval
     */
    private long adjustSyncInterval(Context context, long accountId, long interval) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Reads 0 when no initial account has been saved.
        long initialId = sharedPreferences.getLong(KEY_INITIAL_ACCOUNT_ID, 0);

        boolean isInitialId = (accountId == initialId);
        // E.g. a 15-minute interval becomes 30 minutes for the initial account; intervals of an
        // hour or more are unchanged, and 0 stays 0 so scheduleJob schedules nothing.
        if (isInitialId && interval > 0 && interval < AlarmManager.INTERVAL_HOUR) {
            interval *= 2;
        }
        return interval;
    }

    private static void logMessage(String message) {
        Log.d(TAG, message);
    }

    private void scheduleNextSync(Context context, long accountId, long interval, boolean trimAll) {
        // determine which account to sync next
        long nextAccountId = getNextAccountId(context, accountId);

        // double the sync interval for the initial account
        long adjustedInterval = adjustSyncInterval(context, nextAccountId, interval);

        // Trimming of all folders is passed on only when the interval was not doubled, so a
        // doubled run trims the inbox alone.
        scheduleJob(context, nextAccountId, adjustedInterval, trimAll && (interval == adjustedInterval));
    }

    private static void scheduleJob(Context context, long accountId, long interval, boolean trimAll) {
        // A zero or negative interval schedules nothing, which leaves the sync chain stopped.
        if (interval > 0) {
            Log.i(TAG, "mail sync interval = " + interval);
            PersistableBundle bundle = new PersistableBundle();
            bundle.putLong(KEY_ACCOUNT_ID, accountId);
            bundle.putLong(KEY_SYNC_INTERVAL, interval);
            // Stored as 0 or 1 because SyncThread reads it back with getInt.
            bundle.putInt(KEY_IS_TRIM_ALL_FOLDERS, trimAll ? 1 : 0);

            JobScheduler jobScheduler =
                    (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int result = jobScheduler.schedule(buildJobInfo(context, bundle));
            // A failed schedule is only logged; nothing retries it.
            if (result != JobScheduler.RESULT_SUCCESS) {
                Log.e(TAG, "unable to schedule mail sync: result = " + result);
            }
        }
    }

    private static void saveInitialAccountId(Context context, long accountId) {
        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_INITIAL_ACCOUNT_ID, accountId)
                .apply();
    }

    public static void startMailSync(Context context, long accountId) {
        logMessage("start mail sync");

        SyncStats.onSyncStart(context);

        AppPreferences appPrefs = AppPreferences.getInstance(context);
        int testFetchInterval = appPrefs.getTestFetchInterval();
        // The test interval is in minutes, e.g. 5 becomes 300000 ms; 0 selects the regular fetch
        // interval below.
        long fetchInterval = testFetchInterval * 60L * 1000L;

        if (testFetchInterval == 0) {
            fetchInterval = appPrefs.getFetchInterval();
            // Only the regular-interval path records the initial account; with a test interval the
            // earlier saved id is kept.
            saveInitialAccountId(context, accountId);
        }

        // Later runs schedule from this base value rather than from the bundle, whose interval may
        // already be doubled, so doubling never compounds.
        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_BASE_SYNC_INTERVAL, fetchInterval)
                .apply();

        // The first job always trims all folders.
        scheduleJob(context, accountId, fetchInterval, true);
    }

    public static void stopMailSync(Context context) {
        logMessage("stop mail sync");
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logMessage("onCreate");

        // Listen for mail service completion events.
        IntentFilter filter = new IntentFilter("intent.action.MAIL_SERVICE_COMPLETED");
        // Registered through LocalBroadcastManager, so only broadcasts sent in-process through
        // that manager arrive; onDestroy unregisters the same receiver.
        receiver = new SyncCompletionReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logMessage("onDestroy");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        // Time since onStartJob set startTime.
        long elapsedTime = System.currentTimeMillis() - startTime;
        logMessage("elapsedTime = " + elapsedTime);

        SyncStats.recordSyncTime(this, accountId, elapsedTime);
        SyncStats.onSyncEnd(this, accountId);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        logMessage("onStartJob: id = " + params.getJobId());
        this.jobParams = params;

        startTime = System.currentTimeMillis();

        boolean isRunning = false;
        // -1 marks a missing account id; returning false then tells JobScheduler that no work is
        // pending.
        long accountId = params.getExtras().getLong(KEY_ACCOUNT_ID, -1);
        if (accountId != -1) {
            this.accountId = accountId;
            MailJobService.startAccountSync(this, accountId);
            logMessage("syncing inbox: accountId = " + this.accountId);
            // Returning true keeps the job active until SyncThread calls jobFinished.
            isRunning = true;
        }

        return isRunning;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        logMessage("onStopJob: id = " + params.getJobId());
        // With false the system does not reschedule a stopped job; the next run is scheduled only
        // by SyncThread.
        return false; // don't reschedule
    }

    private class SyncCompletionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Compared case-insensitively, although the filter set in onCreate already limits the
            // action.
            if (action.equalsIgnoreCase("intent.action.MAIL_SERVICE_COMPLETED")) {
                int serviceType = intent.getIntExtra("CirrusInsightServiceType", 0);
                // A missing status defaults to STATUS_ERROR_NOT_SUPPORTED, which takes the error
                // branches in SyncThread.
                int status = intent.getIntExtra("status", MailClient.STATUS_ERROR_NOT_SUPPORTED);

                logMessage("mail service completed: serviceType = " + serviceType + ", status = " + status);

                // Each array is null when its extra is absent; SyncThread checks before use.
                long[] newEmailIds =
                        intent.getLongArrayExtra("added_email_ids");
                long[] updatedEmailIds =
                        intent.getLongArrayExtra("updated_email_ids");
                long[] deletedEmailIds =
                        intent.getLongArrayExtra("deleted_email_ids");

                // onReceive runs on the main thread, so database work and scheduling are moved to
                // a new thread per broadcast.
                SyncThread syncThread = new SyncThread(context, serviceType, status, newEmailIds,
                        updatedEmailIds, deletedEmailIds);
                syncThread.start();
            }
        }
    }

    /**
     * Thread that handles a mail service completion event.
     */
    private class SyncThread extends Thread {
        Context context;
        int serviceType;
        int status;
        long[] newIds;
        long[] updatedIds;
        long[] deletedIds;

        public SyncThread(Context context, int serviceType, int status, long[] newIds,
                          long[] updatedIds, long[] deletedIds) {

            this.context = context;
            this.serviceType = serviceType;
            this.status = status;
            this.newIds = newIds;
            this.updatedIds = updatedIds;
            this.deletedIds = deletedIds;
        }

        private void trimOldMessages(Context context, long accountId, boolean trimAll) {
            DatabaseManager db = DatabaseManager.getInstance(context);
            EmailAccount account = db.getEmailAccount(accountId);

            long now = System.currentTimeMillis();

            // perform trim once per day
            if ((now - account.getLastTrim()) > (1000 * 60 * 60 * 24)) {
                switch (account.getType()) {
                    case GMAIL_API:
                    case OAUTH:
                    case IMAP:
                        int showRecentIndex = account.getShowRecentIndex();

                        int[] showRecentValues = context.getResources().getIntArray(R.array.show_recent_values);
                        // An index outside the array falls back to the first configured value.
                        int showRecent = (showRecentIndex >= 0 && showRecentIndex < showRecentValues.length) ?
                                showRecentValues[showRecentIndex] : showRecentValues[0];

                        List<Long> deletedEmailIds = new ArrayList<Long>();

                        // Either every folder of the account or only its inbox, as chosen by the
                        // trim flag.
                        List<EmailFolder> folders = trimAll ? db.getAllFolders(accountId) : Collections.singletonList(db.getFolder(accountId, EmailFolder.FOLDER_TYPE_INBOX));

                        for (EmailFolder folder : folders) {
                            List<EmailMessage> messages =
                                    db.getEmailMessages(accountId, folder.getType(), null,
                                            -1, true);

                            // E.g. with showRecent 100 and 130 messages, indexes 100 to 129 are
                            // removed and 0 to 99 are kept.
                            if (showRecent < messages.size()) {
                                List<EmailMessage> oldMessages =
                                        messages.subList(showRecent, messages.size());

                                for (EmailMessage message : oldMessages) {

                                    // A message with a thread root takes its whole thread with it;
                                    // the thread's ids are recorded instead of the message's own
                                    // id.
                                    String threadRoot = message.getThreadRoot();
                                    if (threadRoot != null) {
                                        List<EmailMessage> threadMessages = db.getEmailMessageThreads(threadRoot, null);
                                        for (EmailMessage threadMessage : threadMessages) {
                                            deletedEmailIds.add(threadMessage.getId());
                                        }

                                        db.deleteEmailMessages(threadMessages);
                                    } else {
                                        deletedEmailIds.add(message.getId());
                                    }
                                }

                                // The old messages themselves are deleted after their threads.
                                db.deleteEmailMessages(oldMessages);

                                // deletedEmailIds is shared across folders, so each broadcast
                                // carries the ids collected from earlier folders too.
                                long[] deletedIds = new long[deletedEmailIds.size()];
                                for (int i = 0; i < deletedEmailIds.size(); i++) {
                                    deletedIds[i] = deletedEmailIds.get(i);
                                }

                                EmailMessageLoader.MessageListBroadcasts.sendMessagesRemoved(context, accountId, deletedIds);

                                // store the smallest uid among the remaining messages as the folder's last uid
                                List<EmailMessage> recentMessages = messages.subList(0, showRecent);
                                List<FolderMessageLink> linkList = db.getFolderMessageLinks(folder, recentMessages);

                                // If no remaining link has a uid, Long.MAX_VALUE is stored as the
                                // last uid.
                                long minUid = Long.MAX_VALUE;
                                for (FolderMessageLink link : linkList) {
                                    if (link.getUid() != null) {
                                        long uid = Long.parseLong(link.getUid());
                                        if (minUid > uid) {
                                            minUid = uid;
                                        }
                                    }
                                }

                                folder.setLastUid(Long.toString(minUid));
                                db.updateFolder(folder);
                            }
                        }
                        break;
                }

                account.setLastTrim(now);
                db.updateEmailAccount(account);
            }
        }

        public void run() {
            // Extras come from the job running when the broadcast arrived, so their interval may
            // already be adjusted; the base interval saved by startMailSync is used instead.
            PersistableBundle bundle = jobParams.getExtras();
            // The saved base interval takes precedence; the bundle interval is used only when none
            // was saved.
            long interval = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                    .getLong(KEY_BASE_SYNC_INTERVAL, bundle.getLong(KEY_SYNC_INTERVAL, 0));
            int trimAll = bundle.getInt(KEY_IS_TRIM_ALL_FOLDERS, 0);

            boolean completed = false;

            switch (serviceType) {
                case 1001:
                    // On success, up to 50 inbox uids are fetched; a failure other than an expired
                    // OAuth token ends the sync.
                    if (status == 0) {
                        List<String> uids = DatabaseManager.getInstance(context).getUids(accountId, EmailFolder.FOLDER_TYPE_INBOX, 50L);
                        MailJobService.fetchMessages(context, accountId, 1,
                                uids.toArray(new String[uids.size()]), true);
                    } else if (status != MailClient.STATUS_ERROR_OAUTH_TOKEN_EXPIRED) {
                        completed = true;
                    }
                    break;
                case 1002:
                    // The job is finished without rescheduling because the next run is scheduled
                    // explicitly below under the same job id.
                    MailSyncService.this.jobFinished(jobParams, false);
                    // schedule the next sync
                    scheduleNextSync(context, accountId, interval, trimAll == 1);
                    break;
                case 1005:
                    completed = true;
                    break;
                case 1013:
                    switch (status) {
                        case 0:
                            // new mail will be retrieved in the background
                            if (newIds != null && newIds.length > 0) {
                                MailRetrievalJobService.schedule(context, accountId,
                                        1, newIds);
                                if (!AppPreferences.getInstance(context).isMuteEmailNotification()) {
                                    NotificationReceiver.notifyNewMail(context, accountId,
                                            newIds);
                                } else {
                                    Log.d(TAG, "new mail notification is muted");
                                }
                                EmailMessageLoader.MessageListBroadcasts.sendMessagesAdded(context, accountId, newIds);
                            } else {
                                completed = true;
                            }

                            if (updatedIds != null && updatedIds.length > 0) {
                                EmailMessageLoader.MessageListBroadcasts.sendMessagesUpdated(context, accountId, updatedIds);
                            }

                            if (deletedIds != null && deletedIds.length > 0) {
                                EmailMessageLoader.MessageListBroadcasts.sendMessagesRemoved(context, accountId, deletedIds);
                            }

                            // Trimming runs only after a successful result, after the change
                            // broadcasts are sent.
                            trimOldMessages(context, accountId, trimAll == 1);
                            break;
                        case MailClient.STATUS_ERROR_OAUTH_TOKEN_EXPIRED:
                        case MailClient.STATUS_ERROR_MESSAGE_STORE_INVALID:
                            // These two errors neither complete the sync nor start another step.
                            break;
                        default:
                            completed = true;
                    }
                    break;
                default:
                    break;
            }

            // Only completed paths call checkAccount; service type 1002 and unhandled types skip
            // it.
            if (completed) {
                Log.i(TAG, "sync complete");
                MailJobService.checkAccount(context, accountId);
            }
        }
    }

    /**
     * Statistics hooks called from startMailSync and onDestroy; each has an empty body, so they
     * record nothing.
     */
    private static class SyncStats {
        public static void onSyncStart(Context context) {
            // no-op
        }

        public static void onSyncEnd(Context context, long accountId) {
            // no-op
        }

        public static void recordSyncTime(Context context, long accountId, long elapsedTime) {
            // no-op
        }
    }
}
