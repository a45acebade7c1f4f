/*
 * Fetches the content of queued mail messages one at a time as a scheduled job, using two stacks
 * of message ids: high priority for request codes -3 and -2, and low priority for the rest.
 * schedule() stores the account, request code and ids in the job extras. onStartJob hands them to
 * queueIds on a background handler thread, which may clear stale ids, push the new ones and start
 * RetrievalTask when it is idle. RetrievalTask pops ids until one needs content and dispatches a
 * fetch through MailServiceDispatcher, with this service as listener for results. A
 * fetch-completion broadcast seen by CompletionReceiver posts RetrievalTask again, and the job is
 * finished once a step finds nothing to fetch.
 */
package com.garnelin.cirrusinsight.mail;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.Process;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;

import java.util.List;
import java.util.Stack;

public class MailRetrievalJobService extends JobService implements
        MailClient.MailClientListener {

    private static final String logTag = MailRetrievalJobService.class.toString();

    /**
     * Bound to the looper created in onCreate; queueIds, RetrievalTask and all stack access run on
     * that thread.
     */
    private Handler handler;

    private Looper looper;

    /**
     * A single reusable runnable that is posted again for each step; it holds the parameters of
     * the most recent job.
     */
    private RetrievalTask task;

    // index 1 holds the high priority ids, index 0 the low priority ids
    private Stack<Long>[] priorityStacks;

    /**
     * Account of the most recent job, or 0 before the first one; used in the fetch extras and by
     * onDestroy to sync that account's settings.
     */
    private long account;

    private CompletionReceiver receiver;

    /**
     * Request code of the last low-priority batch; a different ordinary code clears the
     * low-priority stack.
     */
    private int lastRequestCode;

    /**
     * True while a dispatched fetch is awaited; queueIds starts RetrievalTask only when this is
     * false and both stacks were empty.
     */
    private boolean fetching;

    // debug logging is disabled
    private static void logDebug(String message) {}

    private class RetrievalTask implements Runnable {

        private JobParameters jobParams;

        public void setJobParams(JobParameters jobParams) {
            this.jobParams = jobParams;
        }

        @Override
        public void run() {
            // Captured before any pop: the completion broadcast goes out only if the high-priority
            // stack was already empty when this step began.
            boolean queueEmpty = priorityStacks[1].empty();
            boolean retrieved = retrieveNextFromQueue(1);
            if (!retrieved) {
                retrieved = retrieveNextFromQueue(0);
            }
            fetching = retrieved;
            if (!retrieved) {
                if (queueEmpty) {
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(new Intent("intent.action.ACTION_MAIL_RETRIEVAL_SERVICE_COMPLETED"));
                }
                // false means no reschedule. The job ends at the first step that dispatches
                // nothing, even if failing ids were discarded on the way.
                jobFinished(jobParams, false);
            }
        }
    }

    private class CompletionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("intent.action.MAIL_SERVICE_COMPLETED")) {
                int serviceType = intent.getIntExtra("CirrusInsightServiceType", 0);
                switch (serviceType) {
                    case 1008:
                        // A missing status defaults to an error, which only logs a warning. The
                        // next message is fetched whatever the outcome, so one failed fetch does
                        // not stall the queue.
                        int status = intent.getIntExtra("status", MailClient.STATUS_ERROR_NOT_SUPPORTED);
                        if (status != 0) {
                            Log.w(logTag, "Unable to get content");
                        }
                        // Posted to the handler thread because the stacks are used only there,
                        // while local broadcast receivers run on the main thread.
                        handler.post(task);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Pushes in reverse so the first id is popped first, e.g. ids {5, 6, 7} are pushed as 7, 6, 5
     * and popped as 5, 6, 7; null adds nothing.
     */
    private void pushIds(int priority, long[] ids) {
        if (ids != null) {
            for (int i=ids.length - 1; i >= 0; i--) {
                priorityStacks[priority].push(ids[i]);
            }
        }
    }

    /**
     * Pops until one fetch is dispatched; ids for which retrieveMessage returns false are
     * discarded, not requeued.
     */
    private boolean retrieveNextFromQueue(int priority) {
        boolean retrieved = false;
        while (!priorityStacks[priority].empty()) {
            long id = priorityStacks[priority].pop();
            if (retrieveMessage(id)) {
                retrieved = true;
                logDebug("retrieved mail: priority = " + priority +
                    ", remaining = " + priorityStacks[priority].size());
                break;
            }
        }
        return retrieved;
    }

    private boolean queuesEmpty() {
        return priorityStacks[1].empty()
                && priorityStacks[0].empty();
    }

    /**
     * Returns true only when a content fetch was dispatched. A missing message, an existing body
     * preview, a missing account or no folder link all return false, so the caller moves on to the
     * next id.
     */
    private boolean retrieveMessage(long messageId) {

        // get message from the database
        DatabaseManager db = DatabaseManager.getInstance(this);
        EmailMessage message = db.getEmailMessage(messageId);
        if (message == null) {
            Log.w(logTag, "Email message does not exist for id: " + messageId);
            return false;
        }

        boolean retrieved = false;
        if (message.getBodyPreview() == null) {

            EmailAccount account = db.getEmailAccountForMessage(message);
            if (account != null) {
                long accountRowId = account.getId();

                // retrieve the thread counters
                String threadId = message.getThreadRoot();
                // Thread counters are requested as well for messages with a non-empty thread root
                // and a positive message count; this request alone does not count as a retrieval.
                if (threadId != null && threadId.length() > 0 && message.getMessageCount() > 0) {
                    Intent threadIntent = new Intent(this, MailRetrievalJobService.class);
                    threadIntent.putExtra("CirrusInsightServiceType", 1007);
                    // Uses the job's account field; accountRowId is used only for the folder-link
                    // lookup.
                    threadIntent.putExtra("account_id", this.account);
                    threadIntent.putExtra("thread_root", threadId);
                    MailServiceDispatcher.handleService(threadIntent.getExtras(), threadIntent, this,
                            this);
                }

                // request the message content
                List<FolderMessageLink> links = DatabaseManager.getInstance(this)
                        .getFolderMessageLinks(accountRowId, message);
                if (links != null && links.size() > 0) {
                    // Only the first folder link is used for the fetch.
                    FolderMessageLink link = links.get(0);
                    Log.i(logTag, "Retrieving content for uid: " + link.getUid() + ", id = " + messageId);
                    Intent messageIntent = new Intent(this, MailRetrievalJobService.class);
                    messageIntent.putExtra("CirrusInsightServiceType", 1008);
                    messageIntent.putExtra("account_id", this.account);
                    messageIntent.putExtra("folder_type", link.getFolderType());
                    messageIntent.putExtra("message_uid", link.getUid());
                    MailServiceDispatcher.handleService(messageIntent.getExtras(), messageIntent,
                            this, this);
                    retrieved = true;
                }
            }
        }
        return retrieved;
    }

    /**
     * Schedules nothing for null or empty ids. The fixed job id 1003 makes a new call replace a
     * pending job of this service; with no minimum latency, the job runs once any network is
     * available, or at the 120-second deadline even without one.
     */
    public static void schedule(Context context, long accountId, int requestCode, long[] ids) {
        logDebug("start mail retrieval job service");
        if (ids != null && ids.length > 0) {
            PersistableBundle bundle = new PersistableBundle();
            bundle.putLong("accountId", accountId);
            bundle.putInt("requestCode", requestCode);
            bundle.putLongArray("ids", ids);
            ComponentName serviceName = new ComponentName(context, MailRetrievalJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(1003, serviceName)
                    .setMinimumLatency(0)
                    .setOverrideDeadline(120000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(bundle);
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int result = js.schedule(builder.build());
            if (result != JobScheduler.RESULT_SUCCESS) {
                Log.e(logTag, "unable to schedule mail sync: result = " + result);
            }
        }
    }

    @Override
    public void onOperationComplete(MailClient mailClient, int operationType, int status,
            Bundle extras) {

        // map the mail client operation to the service type to broadcast
        int mailServiceType = 0;
        switch (operationType) {
            case MailClient.OPERATION_FOLDER_ADD:
                mailServiceType = 1003;
                break;
            case MailClient.OPERATION_FOLDER_REFRESH:
                mailServiceType = 1019;
                break;
            case MailClient.OPERATION_MAIL_ADD:
                mailServiceType = 1006;
                break;
            case MailClient.OPERATION_MAIL_UPDATE:
                mailServiceType = 1011;
                break;
            case MailClient.OPERATION_MAIL_DELETE:
                mailServiceType = 1012;
                break;
            case MailClient.OPERATION_MAIL_REFRESH:
                mailServiceType = 1013;
                break;
            case MailClient.OPERATION_MAIL_FETCH:
            case MailClient.OPERATION_MAIL_SEARCH_FETCH:
                mailServiceType = 1008;
                break;
            case MailClient.OPERATION_ATTACHMENT_FETCH:
                mailServiceType = 1009;
                break;
            case MailClient.OPERATION_MAIL_SEND:
                mailServiceType = 1010;
                break;
            case MailClient.OPERATION_MAIL_SEARCH:
                mailServiceType = 1016;
                break;
            case MailClient.OPERATION_PLAY_SERVICES_UPDATE_REQUIRED:
                mailServiceType = 1024;
                break;
            case MailClient.OPERATION_USER_RECOVERABLE_AUTH:
                mailServiceType = 1025;
                break;
            default:
                break;
        }

        if (mailServiceType != 0) {
            // Any failure while there is no connectivity is reported as
            // STATUS_ERROR_NO_CONNECTION, whatever the original status, and the client is set to
            // state 2.
            if (status != 0) {
                if (!MailServiceDispatcher.hasConnectivity(this)) {
                    logDebug("Classify status = " + status + " as no connectivity while processing service = " + mailServiceType);
                    mailClient.setState(2);
                    status = MailClient.STATUS_ERROR_NO_CONNECTION;
                }
            }

            MailServiceDispatcher.sendBroadcastResult(mailServiceType, status,
                    mailClient.getAccountId(), extras, this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logDebug("onCreate: " + this.toString());
        IntentFilter filter = new IntentFilter("intent.action.MAIL_SERVICE_COMPLETED");
        receiver = new CompletionReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        HandlerThread thread = new HandlerThread("MailRetrievalServiceThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new Handler(looper);
        task = new RetrievalTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug("onDestroy: " + this.toString());
        // Syncs settings for the account of the last queued job, which is still 0 if no job has
        // run.
        MailTask.syncAccountSettings(this, account);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // quit discards messages still queued on the handler, including a RetrievalTask that has
        // not run yet.
        looper.quit();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        logDebug("onStartCommand");
        // The stacks are only touched on the handler thread, where RetrievalTask pops them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                queueIds(params);
            }
        });
        // true keeps the job active after this returns; it ends when RetrievalTask calls
        // jobFinished.
        return true;
    }

    /**
     * Merges a job's ids into the stacks, checking in this order: the first call creates both
     * stacks; a different account clears low priority; code -2 for the same account clears high
     * priority; any other code except -3 that differs from the last low-priority code clears low
     * priority. E.g. same account, last code 5, new code 7: low priority is cleared and then
     * refilled with the new ids.
     */
    private void queueIds(JobParameters params) {
        if (task != null) {
            task.setJobParams(params);
        }

        long accountId = params.getExtras().getLong("accountId", -1);
        int requestCode = params.getExtras().getInt("requestCode", -1);
        long[] ids = params.getExtras().getLongArray("ids");

        if (priorityStacks == null) {
            priorityStacks = new Stack[2];
            priorityStacks[0] = new Stack<Long>();
            priorityStacks[1] = new Stack<Long>();
        } else if (accountId != account) {
            priorityStacks[0].clear();
        } else if (requestCode == -2) {
            priorityStacks[1].clear();
        } else if (requestCode != -3
                && requestCode != lastRequestCode) {
            priorityStacks[0].clear();
        }

        // Measured before pushing, so new ids join a chain that is already queued instead of
        // starting a second one.
        boolean queueEmpty = queuesEmpty();
        account = accountId;

        // request codes -3 and -2 go to the high priority queue
        if (requestCode == -3
                || requestCode == -2) {
            pushIds(1, ids);
        } else {
            lastRequestCode = requestCode;
            pushIds(0, ids);
        }

        if (queueEmpty && !fetching) {
            handler.post(task);
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: a stopped job is not rescheduled.
        return false;
    }

}
