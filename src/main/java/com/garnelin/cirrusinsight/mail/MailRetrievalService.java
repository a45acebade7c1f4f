package com.garnelin.cirrusinsight.mail;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.app.Application;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;

import java.util.List;
import java.util.Stack;

public class MailRetrievalService extends Service {
  private static final String TAG = MailRetrievalService.class.toString();

  private long lastAccountId;
  private int lastRequestCode;
  private int lastStartId;

  /* The handler that the RetrievalRunnable is posted to. */
  private Handler handler;

  /* The looper of the thread that RetrievalRunnable runs on. */
  private Looper looper;

  /* RetrievalRunnable which is responsible for retrieving mail. */
  private RetrievalRunnable retrievalRunnable;

  /* The receiver which listens for the completion intent from the mail service. */
  private CompletionReceiver completionReceiver;

  /*
   * The stacks used to keep track of which messages need content. Index 1
   * holds high priority ids, index 0 low priority ids. High priority
   * messages will be serviced first.
   */
  private Stack<Long>[] pendingIdStacks;

  private void enqueueIds(int priority, long[] ids) {
    if (ids != null) {
      // Pushed back to front so ids[0] ends on top and is fetched first: {5, 6, 7} pushes 7, 6, 5
      // and pops 5, 6, 7.
      for (int i = (ids.length - 1); i >= 0; i--) {
        pendingIdStacks[priority].push(ids[i]);
      }
    }
  }

  private boolean retrieveNextMail(int priority) {
    boolean messageFetchStarted = false;
    while (!pendingIdStacks[priority].empty()
        && !messageFetchStarted) {
      // Ids that do not start a fetch are popped and dropped, not requeued, so one call can
      // discard several ids before it returns.
      long messageId = pendingIdStacks[priority].pop();
      if (retrieveMessageContent(messageId)) {
        messageFetchStarted = true;
      }
    }
    logDebug("retrieved mail: priority = " + priority
        + ", remaining = " + pendingIdStacks[priority].size());
    return messageFetchStarted;
  }

  private boolean isQueueEmpty() {
    return pendingIdStacks[1].empty()
        && pendingIdStacks[0].empty();
  }

  /**
   * Returns true only when the message exists, has no body preview yet, has an account and has at
   * least one folder link. The thread fetch alone never counts as started.
   */
  private boolean retrieveMessageContent(long id) {
    DatabaseManager dbManager = DatabaseManager.getInstance(this);
    EmailMessage message = dbManager.getEmailMessage(id);
    boolean fetchStarted = false;

    if (message != null) {
      if (message.getBodyPreview() == null) {
        EmailAccount account = dbManager.getEmailAccountForMessage(message);
        if (account != null) {
          long account_id = account.getId();
          String rootId = message.getThreadRoot();
          if ((rootId != null) && (message.getMessageCount() > 0)) {
            MailTask.fetchThread(this,
                                 account_id,
                                 rootId);
          }

          List<FolderMessageLink> links =
              DatabaseManager.getInstance(this).
                                              getFolderMessageLinks(account_id,
                                                                    message);
          if ((links != null) && (links.size() > 0)) {
            // Only the first folder link is used to fetch the content.
            FolderMessageLink link = links.get(0);
            Log.i(TAG, "Retrieving content for uid: " + link.getUid()
                + ", id = " + id);
            MailTask.processMessage(this,
                                    account_id,
                                    link.getFolderType(),
                                    link.getUid());
            fetchStarted = true;
          }
        }
      }
    } else {
      Log.w(TAG, "Email message does not exist for id: " + id);
    }
    return fetchStarted;
  }

  public static void startRetrieval(Context context,
                                    long accountId,
                                    int requestCode,
                                    long[] ids) {
    // Nothing starts for a null or empty id list, or while no activity is visible.
    if (ids != null && ids.length > 0 && Application.isActivityVisible()) {
      Intent intent = new Intent(context, MailRetrievalService.class);
      intent.putExtra("accountId", accountId);
      intent.putExtra("requestCode", requestCode);
      intent.putExtra("ids", ids);
      context.startService(intent);
    }
  }

  public static void stopRetrieval(Context context) {
    context.stopService(new Intent(context, MailRetrievalService.class));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    logDebug("onCreate: " + this.toString());

    IntentFilter completedFilter =
        new IntentFilter("intent.action.MAIL_SERVICE_COMPLETED");
    completionReceiver = new CompletionReceiver();
    LocalBroadcastManager.getInstance(this).registerReceiver(completionReceiver, completedFilter);

    /*
     * We want the runnable to run on its own thread, so start the Android
     * helper HandlerThread that will have its own looper.
     */
    HandlerThread handlerThread = new HandlerThread("MailRetrievalServiceThread",
                                                    Process.THREAD_PRIORITY_BACKGROUND);
    handlerThread.start();
    looper = handlerThread.getLooper();
    handler = new Handler(looper);
    retrievalRunnable = new RetrievalRunnable();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    logDebug("onDestroy: " + this.toString());
    // lastAccountId comes from the latest start command and is 0 if none has arrived.
    MailTask.syncAccountSettings(this, lastAccountId);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(completionReceiver);
    looper.quit();
  }

  @Override
  public synchronized int onStartCommand(Intent intent, int flags, int startId) {
    logDebug("onStartCommand");
    long accountId = intent.getLongExtra("accountId", -1);
    int requestCode = intent.getIntExtra("requestCode", -1);
    long[] ids = intent.getLongArrayExtra("ids");
    // The stacks are created on the first start only. Later starts merge into them under the rules
    // below.
    if (pendingIdStacks == null) {
      pendingIdStacks = new Stack[2];
      pendingIdStacks[0] = new Stack<Long>();
      pendingIdStacks[1] = new Stack<Long>();
    } else {
      // Request codes -2 and -3 queue ids as high priority; -2 also drops the pending high priority ids.
      if (accountId != lastAccountId) {
        pendingIdStacks[0].clear();
      } else if (requestCode == -2) {
        pendingIdStacks[1].clear();
      } else if ((requestCode != -3)
          && (requestCode != lastRequestCode)) {
        pendingIdStacks[0].clear();
      }
    }

    // Sampled before the new ids are pushed. A non-empty queue means a retrieval chain is already
    // running, driven by completion broadcasts, so posting here as well would start a second fetch
    // beside it.
    boolean startRetrievalRunnable = isQueueEmpty();
    lastAccountId = accountId;
    lastStartId = startId;
    if ((requestCode == -3)
        || (requestCode == -2)) {
      enqueueIds(1, ids);
    } else {
      // Only low priority requests update lastRequestCode, so -2 and -3 never change the code that
      // later requests are compared with.
      lastRequestCode = requestCode;
      enqueueIds(0, ids);
    }

    if (startRetrievalRunnable) {
      handler.post(retrievalRunnable);
    }

    // If the process is killed, the last intent is delivered again and its ids are queued anew.
    return START_REDELIVER_INTENT;
  }

  /* Debug logging hook; does nothing. */
  private static void logDebug(String message) {}

  /* The BroadcastReceiver that listens to the mail service Intent. */
  private class CompletionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equalsIgnoreCase("intent.action.MAIL_SERVICE_COMPLETED")) {
        int intentId =
            intent.getIntExtra("CirrusInsightServiceType",
                               0);
        switch (intentId) {
          // 1008: message content retrieval finished
          case 1008:
            // The runnable is posted whatever the status, so one failed fetch does not stall the
            // remaining ids.
            int status = intent.getIntExtra("status", 100);
            if (status != 0) {
              Log.w(TAG, "Unable to get content");
            }

            /*
             * Rather than echo this to the callback, we go ahead and kick off
             * the retrieval runnable here. This is where we implement the logic
             * that continually runs this service until all pending messages are
             * downloaded.
             */
            handler.post(retrievalRunnable);
            break;
        }
      }
    }
  }

  /*
   * Starts content retrieval for the next pending message and stops the
   * service once no ids are left.
   */
  private class RetrievalRunnable implements Runnable {
    @Override
    public void run() {
      synchronized (MailRetrievalService.this) {
        // Read before anything is popped, so the finished broadcast goes out only when this run
        // began with no high priority ids. A run that takes the last high priority id stops the
        // service without sending it.
        boolean isHighPriorityEmpty =
            pendingIdStacks[1].empty();
        // Low priority ids are touched only when no high priority fetch could be started in this
        // run.
        if (!retrieveNextMail(1)) {
          retrieveNextMail(0);
        }

        if (isQueueEmpty()) {
          if (isHighPriorityEmpty) {
            Context context = MailRetrievalService.this.getApplicationContext();
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("intent.action.ACTION_MAIL_RETRIEVAL_SERVICE_COMPLETED"));
          }
          // Also reached when this run has just started a fetch for the last id, so the service
          // stops without waiting for that completion.
          stopSelf(lastStartId);
        }
      }
    }
  }
}
