/*
 * Checks, one message at a time, whether sent emails are tracked in the CRM, and marks those that
 * are. startStatusCheck starts the service with an account id and message ids; onStartCommand
 * resolves the account address and pushes the ids onto a stack. processNextMessage pops until it
 * finds a message with both a tracking id and an address, sends a tracking request, and stops the
 * service when none remain. statusListener accepts only the reply matching the current tracking id
 * and address. It updates the message through updateMessageStatus and moves to the next id, so
 * requests run strictly one after another.
 */
package com.garnelin.cirrusinsight.crm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.MessageStatus;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;

import java.util.Arrays;
import java.util.Stack;

import unnamed.EmailMessageLoader;

/**
 * Service requests message tracking status and mark messages sent in the CRM.
 */
public class CrmStatusService extends Service {
    private static final String TAG = CrmStatusService.class.getSimpleName();

    private long accountId;
    private String accountEmail;
    private String trackingEmail;
    private String trackingMessageId;
    /**
     * The ids still waiting; null until the first start command.
     */
    private Stack<Long> pendingMessageIds;
    private CrmServiceReceiver receiver;
    private AccountInfo accountInfo;

    private void queueMessageIds(long[] ids) {
        if (ids != null) {
            // Pushed in reverse so that pops return the original order. For example, {5, 7, 9} is
            // pushed as 9, 7, 5, and 5 is popped first.
            for (int i = ids.length - 1 ; i >= 0; --i) {
                pendingMessageIds.push(ids[i]);
            }
        }
    }

    private void processNextMessage() {
        trackingEmail = null;
        trackingMessageId = null;

        while (!pendingMessageIds.empty()) {
            long messageId = pendingMessageIds.pop();
            DatabaseManager dbManager = DatabaseManager.getInstance(CrmStatusService.this);

            EmailMessage message = dbManager.getEmailMessage(messageId);
            if (message == null) {
                continue;
            }

            // The account address from the start command takes precedence; otherwise the message's
            // own account supplies it.
            if (accountEmail != null) {
                trackingEmail = accountEmail;
            } else {
                EmailAccount emailAccount = dbManager.getEmailAccountForMessage(message);
                if (emailAccount != null) {
                    trackingEmail = emailAccount.getEmail();
                }
            }

            trackingMessageId = message.getTrackingMessageId();
            // A message lacking either value is skipped, and the loop pops the next one.
            if (trackingMessageId != null && trackingEmail != null) {
                break;
            } else {
                trackingEmail = null;
                trackingMessageId = null;
            }
        }

        if (trackingEmail != null && trackingMessageId != null) {
            // The answer arrives through statusListener, which calls this method again.
            CrmServiceTask.requestAccountTracking(CrmStatusService.this, trackingEmail, trackingMessageId);
        } else {
            stopSelf();
        }
    }

    /**
     * Convenience method for applications to request CRM status update.
     *
     * @param context Context to service flow callbacks
     * @param accountId Email account id of the email to be tracked
     * @param ids Array of email messages ids to be tracked where each email is tracked
     *            one-by-one.
     */
    public static void startStatusCheck(Context context, long accountId, long[] ids) {
        log("start: accountId=" + accountId + ", ids=" + Arrays.toString(ids));
        // A null or empty id array starts nothing.
        if (ids != null && ids.length > 0) {
            Intent intent = new Intent(context, CrmStatusService.class);
            intent.putExtra("accountId", accountId);
            intent.putExtra("ids", ids);
            context.startService(intent);
        }
    }

    private void updateMessageStatus(String trackMessageId, MessageStatus status) {
        if (trackMessageId != null) {
            log("updateMessageStatus: trackMessageId = " + trackMessageId + ", inCrm = " + status.isAdded());
            // Only messages reported as added, with the SALESFORCE permission on, are changed.
            if (status.isAdded() &&
                    CrmHelper.isPermissionOn(this, Plan.Permission.SALESFORCE)) {
                DatabaseManager dbManager = DatabaseManager.getInstance(CrmStatusService.this);

                // The id is tried first as a tracking id, then as a Gmail message id.
                EmailMessage message = dbManager.getEmailMessage(trackMessageId);
                if (message == null) {
                    message = dbManager.getEmailMessageWithGmailMessageId(trackMessageId);
                }

                // accountInfo comes from onCreate or a later account-info reply; while it is null,
                // no message is marked.
                if (message != null && accountInfo != null) {
                    message.setInCrm(accountInfo.getUserId());
                    dbManager.updateEmailMessage(message);

                    // Tells message lists for this account that the changed message needs
                    // refreshing.
                    EmailMessageLoader.MessageListBroadcasts
                            .sendMessagesUpdated(this,
                                    accountId,
                                    new long[] {message.getId()});
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log("onCreate: " + toString());

        receiver = new CrmServiceReceiver(statusListener);
        CrmHelper.registerReceiver(this,
                receiver);

        // Loaded once per service instance; onAccountInfoReceived may replace it.
        accountInfo = CrmServiceTask.loadAccountInfo(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        log("onDestroy: " + toString());

        CrmHelper.unregisterReceiver(this,
                receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand: startId=" + startId);

        // A missing extra gives -1. Only -2 skips the account lookup, which leaves accountEmail
        // null so each message's own account is used.
        accountId = intent.getLongExtra("accountId", -1);
        long[] ids = intent.getLongArrayExtra("ids");

        accountEmail = null;
        if (accountId != -2) {
            DatabaseManager dbManager = DatabaseManager.getInstance(this);
            EmailAccount account = dbManager.getEmailAccount(accountId);
            if (account != null) {
                accountEmail = account.getEmail();
            }
        }

        boolean processMessage = true;
        // When a request is already in flight (ids left on the stack, or a tracking id set),
        // statusListener will call processNextMessage, so starting one here would run two requests
        // at once. Leftover ids from the earlier command are dropped in favour of the new ones.
        if (pendingMessageIds == null) {
            pendingMessageIds = new Stack<>();
        } else {
            if (pendingMessageIds.size() > 0) {
                pendingMessageIds.clear();
                processMessage = false;
            } else if (trackingMessageId != null) {
                processMessage = false;
            }
        }

        queueMessageIds(ids);

        if (processMessage) {
            processNextMessage();
        }

        // If the process is killed, the last intent is delivered again and the check restarts.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Logging is disabled
    private static void log(String msg) {
    }

    private final CrmHelper.CrmEventListener statusListener = new CrmHelper.CrmEventAdapter() {
        @Override
        public void onMessageStatusReceived(int status,
                                            String email,
                                            String trackMessageId,
                                            MessageStatus messageStatus) {
            // Replies for other messages or addresses are ignored, so only the awaited reply
            // advances the queue; a failed status still advances it.
            if (trackingMessageId != null && trackingMessageId.equalsIgnoreCase(trackMessageId) &&
                    trackingEmail != null && trackingEmail.equalsIgnoreCase(email)) {
                if (status == -1) {
                    log("received CRM message status");
                    updateMessageStatus(trackMessageId, messageStatus);
                } else {
                    Log.w(TAG, "Unable to get message status");
                }
                processNextMessage();
            }
        }

        @Override
        public void onAccountInfoReceived(int status, AccountInfo info) {
            // Any other status keeps the previous account info.
            if (status == -1) {
                accountInfo = info;
            }
        }
    };
}
