/*
 * Runs mail requests, each described by a Bundle, against a per-account MailClient and reports
 * every outcome as a local broadcast. handleService is the entry point. It finds the account's
 * client in ClientRegistry, or creates and opens one, then hands the request to the disabled,
 * suspended or enabled handler according to the client's state. State is shared through static
 * fields: the ClientRegistry singleton, the MailTask.pending queue of requests to replay, and the
 * MailTask.running flag that drives cancellation. Suspended or token-expired clients queue some
 * requests and replay them when a resume or reopen returns the client to state 0.
 */
package com.garnelin.cirrusinsight.mail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.app.Application;
import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.auth.oauth2.OAuth2TokenJobService;
import com.garnelin.cirrusinsight.auth.oauth2.RefreshTokenTask;
import com.garnelin.cirrusinsight.mail.MailTask.ClientRegistry;
import com.garnelin.cirrusinsight.mail.activesync.ActiveSyncMailClient;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.microsoftgraphapi.MicrosoftGraphApiMailClient;

import java.util.ArrayDeque;
import java.util.List;

import unnamed.ConnectivityChecker;
import unnamed.GmailClient;
import unnamed.ImapMailClient;

public class MailServiceDispatcher {

    private final static String TAG = "c";

    /**
     * Builds one MAIL_SERVICE_COMPLETED intent and copies into it only the params keys that are
     * present. A missing key is detected by its default: -1 for int and long values, null for
     * strings, arrays and the Parcelable. For example, params holding message_count 25 yields a
     * message_count extra, and params without that key yields none; a real value of -1 is dropped
     * the same way. With null params the intent carries only the service type, status and account
     * id.
     */
    protected static void sendBroadcastResult(int serviceType, int status, long accountId, final Bundle params, Context context) {
        Log.i(TAG, "broadcastResult, serviceType = " + serviceType + " status = " + status);
        Intent intent = new Intent("intent.action.MAIL_SERVICE_COMPLETED");
        intent.putExtra("CirrusInsightServiceType", serviceType);
        intent.putExtra("status", status);
        intent.putExtra("account_id", accountId);
        if (params != null) {
            // add_to_sf and is_inline are put whenever params is non-null, defaulting to false, so
            // receivers see false rather than a missing extra.
            boolean addToSf = params.getBoolean("add_to_sf", false);
            intent.putExtra("add_to_sf", addToSf);

            String filePath = params.getString("file_path");
            if (filePath != null) {
                intent.putExtra("file_path", filePath);
            }

            int progress = params.getInt("download_progress", -1);
            if (progress != -1) {
                intent.putExtra("download_progress", progress);
            }

            intent.putExtra("is_inline", params.getBoolean("is_inline", false));
            long emailId = params.getLong("email_id", -1L);
            if (emailId != -1L) {
                intent.putExtra("email_id", emailId);
            }

            int messageFilter = params.getInt("message_filter", -1);
            if (messageFilter != -1) {
                intent.putExtra("message_filter", messageFilter);
            }
            int messageCount = params.getInt("message_count", -1);
            if (messageCount != -1) {
                intent.putExtra("message_count", messageCount);
            }

            // The three id arrays reuse one local variable; each is copied only when its key holds
            // a non-null array.
            long[] ids = params.getLongArray("added_email_ids");
            if (ids != null) {
                intent.putExtra("added_email_ids", ids);
            }

            ids = params.getLongArray("updated_email_ids");
            if (ids != null) {
                intent.putExtra("updated_email_ids", ids);
            }

            ids = params.getLongArray("deleted_email_ids");
            if (ids != null) {
                intent.putExtra("deleted_email_ids", ids);
            }

            int folderType = params.getInt("folder_type", -1);
            if (folderType != -1) {
                intent.putExtra("folder_type", folderType);
            }

            int searchTerm = params.getInt("search_term", -1);
            if (searchTerm != -1) {
                intent.putExtra("search_term", searchTerm);
            }
            String searchValue = params.getString("search_value");
            if (searchValue != null) {
                intent.putExtra("search_value", searchValue);
            }

            String[] recipients = params.getStringArray("recipients");
            if (recipients != null) {
                intent.putExtra("recipients", recipients);
            }

            int connectionStatusCode = params.getInt("connection_status_code", -1);
            if (connectionStatusCode != -1) {
                intent.putExtra("connection_status_code", connectionStatusCode);
            }

            // The auth intent is forwarded unchanged as a Parcelable extra.
            Parcelable authIntent = params.getParcelable("user_recoverable_auth_intent");
            if (authIntent != null) {
                intent.putExtra("user_recoverable_auth_intent", authIntent);
            }

            String credentialsUuid = params.getString("credentials_uuid");
            if (credentialsUuid != null) {
                intent.putExtra("credentials_uuid", credentialsUuid);
            }

            String policyKey = params.getString("policy_key");
            if (policyKey != null) {
                intent.putExtra("policy_key", policyKey);
            }
        }
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // 120: no connectivity
        if (status == MailClient.STATUS_ERROR_NO_CONNECTION) {
            // This second broadcast is sent after the result broadcast, so a receiver registered
            // for both actions gets the result first.
            Intent nointent = new Intent("com.garnelin.cirrusinsight.intent.action.NO_CONNECTIVITY");
            LocalBroadcastManager.getInstance(context).sendBroadcast(nointent);
        }
    }

    /**
     * Removes the client from the registry before closing it, so a later findClient for this
     * account returns null and handleService builds a fresh client. The account id defaults to 0
     * when the key is missing. Returns the client's close status, or
     * STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST when nothing was registered under that id.
     */
    private static int closeClient(Bundle params) {
        logDebug("closeMailClient");
        int status;
        long accountId = params.getLong("account_id", 0);
        MailClient mailClient = MailTask.ClientRegistry.getInstance().removeClient(accountId);
        if (mailClient != null) {
            logDebug("close MailClient for accountId = " + accountId);
            status = mailClient.close();
            // State 1 marks the removed object as disabled, so any caller still holding it routes
            // further requests to handleDisabledState.
            mailClient.setState(1);
        } else {
            status = MailClient.STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
        }
        return status;
    }

    /**
     * Tests the account type against each client family in a fixed order, and the first match
     * wins. It returns null for an unrecognised type, which initMailClient reports as
     * STATUS_ERROR_WRONG_ACCOUNT_TYPE.
     */
    private static MailClient createMailClient(String accountType, Context context) {
        MailClient mailClient = null;
        if (ImapMailClient.isValidAccountType(accountType)) {
            mailClient = ImapMailClient.newInstance(context);
        } else if (ActiveSyncMailClient.isValidAccountType(accountType)) {
            mailClient = ActiveSyncMailClient.newInstance(context);
        } else if (GmailClient.isValidAccountType(accountType)) {
            mailClient = GmailClient.newInstance(context);
        } else if (MicrosoftGraphApiMailClient.isValidAccountType(accountType)) {
            mailClient = MicrosoftGraphApiMailClient.newInstance(context);
        }
        return mailClient;
    }

    /**
     * Only an open request (1001) does any work here. Every other service type is logged and
     * answered with status 202, still passing the original params so their keys are echoed back to
     * receivers.
     */
    private static void handleDisabledState(
            Bundle params,
            Intent intent,
            Context context,
            MailClient.MailClientListener listener) {
        int serviceType = params.getInt("CirrusInsightServiceType", 0);
        logDebug("handleDisabledState: serviceType=" + serviceType);
        // 202 is what a request receives when it arrives with no usable client.
        int status = 202;
        // 1001: open mail client
        if (serviceType == 1001) {
            status = initMailClient(params, context, listener);
        } else {
            Log.w(TAG, "Received service type: " +serviceType+ " when client is disabled");
        }
        long accountId = params.getLong("account_id", -1L);
        sendBroadcastResult(serviceType, status, accountId, params, context);
    }

    /**
     * Handles requests for a client in state 0. Suspend and resume are answered without a
     * broadcast. When offline, the request is reported as 120 and a resync is scheduled. Otherwise
     * the operation runs with the listener attached, error statuses are reclassified, and the
     * result is broadcast.
     */
    private static void handleEnabledState(
            Bundle params,
            Intent intent,
            MailClient mailClient,
            final Context context,
            MailClient.MailClientListener listener) {

        int serviceType = params.getInt("CirrusInsightServiceType", 0);
        logDebug("handleEnabledState: serviceType=" + serviceType);
        int status = 0;

        if (serviceType == 1017) {
            // State 2 sends every later request for this account to handleSuspendedState until a
            // resume or a successful open there sets state 0 again.
            mailClient.setState(2);
            logDebug("suspend mail service");
        } else if (serviceType == 1018) {
            logDebug("ignore resume since service is not suspended");
        } else if (!hasConnectivity(context)) {
            // no connectivity, report immediately
            sendBroadcastResult(serviceType, 120, mailClient.getAccountId(), null, context);

            // When an activity is visible, work is started through MailTask; otherwise it goes to
            // MailJobService. The same split recurs below for syncs and token refreshes.
            if (Application.isActivityVisible()) {
                MailTask.resyncAllAccounts(context);
            } else {
                MailJobService.restartDisconnectedAccounts(context);
            }

            // A request that arrived through MailJobService is enqueued to that job service again
            // instead of being dropped.
            if (intent != null && intent.getComponent().getClassName().equalsIgnoreCase(MailJobService.class.getName())) {
                MailJobService.enqueueWork(context, intent);
            } else if (Application.isActivityVisible()) {
            }
        } else {
            long start = System.currentTimeMillis();
            // The listener is registered before the operation and removed after it, so events the
            // client raises during the call reach it.
            mailClient.addListener(listener);

            // accountId is captured before the operation. The error handling below runs only if
            // the client still reports the same account afterwards.
            long accountId = mailClient.getAccountId();
            // results stays null for operations that produce no bundle; the broadcast then carries
            // only the basic extras.
            Bundle results = null;
            switch (serviceType) {
                case 1001: // open mail client
                    if (accountId != mailClient.getAccountId()) {
                        status = initMailClient(params, context, listener);
                    }
                    break;

                case 1002: { // close mail client
                    // closeClient looks up the account id from params. If the registry has no
                    // client under that id, the client in hand is closed and disabled directly, so
                    // the close still takes effect.
                    status = closeClient(params);
                    if (status == MailClient.STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST) {
                        Log.i(TAG, "close MailClient");
                        status = mailClient.close();
                        mailClient.setState(1);
                    }
                    break;
                }

                case 1003: // get folders
                    status = mailClient.getFolders();
                    break;

                case 1004: { // select folder
                    int folderType = params.getInt("folder_type", 0);
                    status = mailClient.selectFolder(folderType);
                    break;
                }

                case 1005: { // close folder
                    status = mailClient.closeFolder();
                    break;
                }

                case 1006: { // get messages
                    // A missing message_filter defaults to 1 and a missing folder_type to 0.
                    int action = params.getInt("message_filter", 1);
                    int folderType = params.getInt("folder_type", 0);
                    status = mailClient.getMessages(folderType, action);
                    results = new Bundle();
                    results.putInt("folder_type", folderType);
                    results.putInt("message_filter", action);
                    break;
                }

                case 1007: { // get message thread
                    String threadRoot = params.getString("thread_root");
                    status = mailClient.getMessages(threadRoot);
                    break;
                }

                case 1008: { // get message content
                    String messageUid = params.getString("message_uid");

                    int folderType = params.getInt("folder_type", 0);
                    // Bundle-returning operations carry their own status key, falling back to
                    // STATUS_ERROR_NOT_SUPPORTED when it is absent. The bundle itself is
                    // broadcast, so any keys it sets that sendBroadcastResult copies reach
                    // receivers.
                    results = mailClient.getMessageContent(folderType, messageUid);
                    status = results.getInt("status", MailClient.STATUS_ERROR_NOT_SUPPORTED);
                    break;
                }

                case 1009: { // get attachment
                    // Download progress goes out as separate broadcasts with service type 1020 and
                    // status 0, each carrying the file path and progress value. The final result
                    // for 1009 is broadcast afterwards.
                    MailClient.Callback callback = new MailClient.Callback() {
                        @Override
                        public void onProgress(String filePath, int progress) {
                            Bundle results = new Bundle();
                            results.putString("file_path", filePath);
                            results.putInt("download_progress", progress);
                            sendBroadcastResult(1020, 0, accountId, results, context);
                        }
                    };
                    int folderType = params.getInt("folder_type", 0);
                    String messageUid = params.getString("message_uid");
                    String fileReference = params.getString("file_reference");
                    String filePath = params.getString("file_path");
                    boolean isInline = params.getBoolean("is_inline", false);

                    status = mailClient.getAttachment(folderType, messageUid, fileReference, filePath, isInline, callback);

                    results = new Bundle();
                    results.putString("file_path", filePath);
                    results.putBoolean("is_inline", isInline);
                    break;
                }

                case 1010: { // send message
                    logDebug("- send message");
                    long emailId = params.getLong("email_id", 0);
                    // Recipients are read before sending, so they are still available for the
                    // success broadcast.
                    String[] recipients = mailClient.getMessageRecipients(context, emailId);
                    status = mailClient.sendMessage(emailId);
                    logDebug("- status=" + status);
                    // On failure the message is saved to the outbox. The outbox is resubmitted
                    // when a suspended client resumes, which is why the error handling below never
                    // queues a 1010 for replay.
                    if (status == 0) {
                        results = new Bundle();
                        results.putLong("email_id", emailId);
                        results.putStringArray("recipients", recipients);
                        boolean addToSf = params.getBoolean("add_to_sf", false);
                        results.putBoolean("add_to_sf", addToSf);
                    } else {
                        // keep the unsent message in the outbox
                        logDebug("save message: id = " + emailId + ", accountId = " + accountId);
                        mailClient.saveMessage(EmailFolder.FOLDER_TYPE_OUTBOX, emailId);
                    }
                    break;
                }

                case 1011: { // update message
                    String messageUid = params.getString("message_uid");
                    int folderType = params.getInt("folder_type", 0);
                    int attribute_id = params.getInt("attribute_id", 0);
                    boolean attribute_is_set = params.getBoolean("attribute_is_set", false);
                    results = mailClient.updateMessage(messageUid, folderType, attribute_id,
                                                       attribute_is_set);
                    status = results.getInt("status", MailClient.STATUS_ERROR_NOT_SUPPORTED);
                    break;
                }

                // This case declares messageUid and folderType without braces, so they stay in
                // scope for the later cases 1022, 1012, 1013, 1016 and 1015. Those cases assign
                // them before use. Wrapping this case in braces would break the later ones.
                case 1021: // label message
                    String messageUid = params.getString("message_uid");
                    int folderType = params.getInt("folder_type", 0);
                    String[] labels = params.getStringArray("labels");
                    results = mailClient.labelMessage(messageUid, folderType, labels);
                    status = results.getInt("status", MailClient.STATUS_ERROR_NOT_SUPPORTED);
                    break;

                case 1022: // move message
                    messageUid = params.getString("message_uid");
                    int srcFolderType = params.getInt("src_folder_type", 0);
                    int destFolderType = params.getInt("dest_folder_type", 0);
                    results = mailClient.moveMessage(messageUid, srcFolderType, destFolderType);
                    status = results.getInt("status", MailClient.STATUS_ERROR_NOT_SUPPORTED);
                    break;

                case 1012: // delete message
                    folderType = params.getInt("folder_type", 0);
                    messageUid = params.getString("message_uid");
                    boolean allMail = params.getBoolean("all_mail", false);
                    results = mailClient.deleteMessage(folderType, messageUid, allMail);
                    status = results.getInt("status", MailClient.STATUS_ERROR_NOT_SUPPORTED);
                    break;

                case 1013: { // refresh messages
                    folderType = params.getInt("folder_type", 0);
                    String[] messageUids = params.getStringArray("message_uids");
                    boolean isMostRecent = params.getBoolean("is_most_recent", false);
                    results = mailClient.refreshMessages(folderType, messageUids, isMostRecent);
                    // folder_type is added to the client's bundle so receivers know which folder
                    // was refreshed.
                    results.putInt("folder_type", folderType);
                    status = results.getInt("status", MailClient.STATUS_ERROR_NOT_SUPPORTED);
                    break;
                }

                case 1014: // refresh all folders
                    status = mailClient.refreshFolders();
                    break;

                case 1019: { // refresh given folders
                    // This case reads an int array under the folder_type key, whereas other cases
                    // read a single int under that key.
                    int[] folderTypes = params.getIntArray("folder_type");
                    status = mailClient.refreshFolders(folderTypes);
                    break;
                }

                case 1016: { // search messages
                    folderType = params.getInt("folder_type", 0);
                    // Defaults: search_term 15 and max_count 50 when the keys are missing.
                    int searchTerm = params.getInt("search_term", 15);
                    String searchValue = params.getString("search_value");
                    int maxCount = params.getInt("max_count", 50);
                    results = mailClient.searchFolder(folderType, searchTerm, searchValue, maxCount);
                    results.putInt("search_term", searchTerm);
                    results.putString("search_value", searchValue);
                    status = results.getInt("status", MailClient.STATUS_ERROR_NOT_SUPPORTED);
                    break;
                }

                case 1015: { // save message
                    long emailId = params.getLong("email_id", 0);
                    folderType = params.getInt("folder_type", 0);
                    status = mailClient.saveMessage(folderType, emailId);
                    results = new Bundle();
                    results.putInt("folder_type", folderType);
                    break;
                }
            }

            logDebug("Elapsed time for serviceType: " + serviceType + " = " + (System.currentTimeMillis() - start));

            // Statuses 0 and 1 pass through untouched. Any other status is reclassified only while
            // the client still serves the account it had before the call.
            if (accountId == mailClient.getAccountId() &&
                    (status != 0) &&
                    (status != 1)) {
                switch (status) {

                    // Any status not matched by the cases below becomes STATUS_ERROR_NO_CONNECTION
                    // and suspends the client, but only when the device is offline. While online
                    // it is broadcast as is.
                    default:
                        if (!hasConnectivity(context)) {
                            logDebug("Classify status = " + status +
                                    " as no connectivity while processing service = " + serviceType);
                            status = MailClient.STATUS_ERROR_NO_CONNECTION;
                            mailClient.setState(2);
                        } else {
                            logDebug("status = " + status);
                        }
                        break;

                    // State 3 sends later requests to handleSuspendedState while the token is
                    // refreshed. The failed request is queued for replay, unless it is a send,
                    // which has already been saved to the outbox.
                    case MailClient.STATUS_ERROR_OAUTH_TOKEN_EXPIRED: // OAuth token expired
                        Log.w(TAG, "OAuth token expired while processing service = " + serviceType);
                        mailClient.setState(3);
                        if (serviceType != 1010) {
                            if (intent != null) {
                                MailTask.pending.add(intent);
                            } else {
                                MailTask.pending.add(params);
                            }
                        }
                        if (Application.isActivityVisible()) {
                            RefreshTokenTask.refreshForAccountId(context, mailClient.getAccountId());
                        } else {
                            OAuth2TokenJobService.startForAccountId(context, mailClient.getAccountId());
                        }
                        break;

                    // A lost server connection suspends the client and starts an account sync to
                    // reopen it. The request is queued the same way as for an expired token.
                    case MailClient.STATUS_ERROR_MESSAGE_STORE_INVALID: // disconnected from server
                        Log.w(TAG, "Disconnected from server while processing service = " + serviceType);
                        mailClient.setState(2);
                        if (serviceType != 1010) {
                            if (intent != null) {
                                MailTask.pending.add(intent);
                            } else {
                                MailTask.pending.add(params);
                            }
                        }
                        if (Application.isActivityVisible()) {
                            MailTask.syncAccountMail(context, mailClient.getAccountId());
                        } else {
                            MailJobService.startAccountSync(context, mailClient.getAccountId());
                        }
                        break;
                }
            }
            // For a client that supports the listener, status 1 suppresses the broadcast; for one
            // that does not, the result is always broadcast.
            if (mailClient.isListenerSupported(listener)) {
                mailClient.removeListener(listener);
                if (status != 1) {
                    sendBroadcastResult(serviceType, status, accountId, results, context);
                }
            } else {
                sendBroadcastResult(serviceType, status, accountId, results, context);
            }
        }
    }

    /**
     * Entry point for every request. Policy-key retrieval (1023) and disabling cancellation (1026)
     * return without touching a registered client. A platform update (1027) runs first and then
     * continues through normal dispatch. If no client is registered for the account, one is
     * created and opened before the request is routed by state.
     */
    public static void handleService(
            Bundle params,
            Intent intent,
            Context context,
            MailClient.MailClientListener listener) {
        int status;
        // pending is created lazily here. handleSuspendedState and initMailClient call it directly
        // and rely on this having run first.
        if (MailTask.pending == null) {
            MailTask.pending = new ArrayDeque<Object>();
        }
        int serviceType = params.getInt("CirrusInsightServiceType", 0);
        long accountId = params.getLong("account_id", -1L);
        logDebug("  serviceType: " + serviceType);
        logDebug("- accountId: " + accountId);

        // retrieve policy key
        if (serviceType == 1023) {
            retrievePolicyKey(params, context, listener);
            return;
        }

        if (serviceType == 1026) {
            // 1026 clears MailTask.running, so isServiceCanceled stops dropping read requests.
            setCancellationEnabled(accountId, false);
            return;
        }

        // update account platforms
        if (serviceType == 1027) {
            updatePlatforms(params, context);
        }

        MailClient mailClient = null;
        // A missing account id (-1) and -2 both skip the lookup. They leave mailClient null and
        // are handled by handleDisabledState.
        if (accountId != -1 && accountId != -2) {
            mailClient = ClientRegistry.getInstance().findClient(accountId);
            // Open (1001) is excluded because handleDisabledState opens the client itself. Close
            // (1002) with no client falls through to handleDisabledState and is answered with 202.
            if (mailClient == null &&
                    (serviceType != 1001) &&
                    (serviceType != 1002)) {
                logDebug("- initialize mail client: accountId=" + accountId);
                status = initMailClient(params, context, listener);
                if (status != 0) {
                    // The request is queued after initMailClient returns. initMailClient clears
                    // pending, so queuing afterwards is what keeps this request for replay once
                    // the token is refreshed.
                    if (status == MailClient.STATUS_ERROR_OAUTH_TOKEN_EXPIRED &&
                            serviceType != 1010) {
                        if (intent != null) {
                            MailTask.pending.add(intent);
                        } else {
                            MailTask.pending.add(params);
                        }
                    }
                    sendBroadcastResult(serviceType, status, accountId, params, context);
                    return;
                }
                // The registry is looked up again to pick up the client initMailClient registered
                // on success.
                mailClient = ClientRegistry.getInstance().findClient(accountId);
            }
        }

        // client states: 0 enabled, 1 disabled, 2 suspended, 3 token refresh
        if (mailClient == null || mailClient.getState() == 1) {
            handleDisabledState(params, intent, context, listener);
        } else if (mailClient.getState() == 2 ||
                   mailClient.getState() == 3) {
            handleSuspendedState(params, intent, mailClient, context);
        } else if (mailClient.getState() == 0 &&
                   !isServiceCanceled(params)) {
            handleEnabledState(params, intent, mailClient, context, listener);
        }
    }

    /**
     * Handles requests while the client is suspended (state 2) or refreshing its token (state 3).
     * Resume or reopen returns it to state 0, resends the outbox and replays queued requests.
     * Close, save and send are served. Update and delete are queued, and everything else is
     * ignored with 201.
     */
    private static void handleSuspendedState(
            Bundle params,
            Intent intent,
            MailClient mailClient,
            Context context) {

        int serviceType = params.getInt("CirrusInsightServiceType", 0);
        logDebug("handleSuspendedState: serviceType=" + serviceType);
        int status;
        Bundle results   = null;
        long accountId = params.getLong("account_id", -1L);

        // 1001: open mail client, 1018: resume mail service
        if (serviceType == 1001 || serviceType == 1018) {
            if (serviceType == 1018) {
                // Resume sets status 1 without reopening the connection.
                status = 1;
            } else if (accountId != mailClient.getAccountId()) {
                logDebug("ignore open for new accountId = " + accountId);
                // An open request for a different account is refused with 201, and the client
                // stays suspended.
                status = 201;
            } else {
                logDebug("reopen accountId = " + accountId);
                status = openMailClient(params, mailClient, context);
            }
            if (status == 0 || serviceType == 1018) {
                logDebug("Resume: " + MailTask.pending.size() + " commands in queue");
                mailClient.setState(0);

                DatabaseManager dbMgr = DatabaseManager.getInstance(context);
                // Up to 100 outbox messages for this account are each resubmitted through
                // MailTask.syncEmail.
                List<EmailMessage> messageList = dbMgr.getEmailMessages(mailClient.getAccountId(),
                                                                        EmailFolder.FOLDER_TYPE_OUTBOX,
                                                                        null,
                                                                        100L,
                                                                        false);
                if (!messageList.isEmpty()) {
                    logDebug("Outbox has " +messageList.size()+ " messages to be sent");
                    EmailMessage emailMessage;
                    for (EmailMessage record : messageList) {
                        emailMessage = record;
                        logDebug("send message: id = " + emailMessage.getId() + ", accountId = " + accountId);
                        MailTask.syncEmail(context, accountId, emailMessage.getId());
                    }
                }
                // Queued requests are drained from the head of the ArrayDeque. Intents go back to
                // MailJobService and Bundles go to MailTask.dispatchRequest. Status 1 then
                // suppresses this handler's own broadcast. With an empty queue, a successful
                // reopen keeps status 0 and is broadcast.
                if (MailTask.pending.size() > 0) {
                    Object task;
                    while (!MailTask.pending.isEmpty()) {
                        task = MailTask.pending.remove();

                        if (task instanceof Intent) {
                            MailJobService.enqueueWork(context, (Intent)task);
                        } else {
                            MailTask.dispatchRequest((Bundle)task);
                        }
                    }
                    status = 1;
                }
            }
        } else if (serviceType == 1002) {
            status = closeClient(params);
            // Any failed close is reported as 201.
            if (status != 0) {
                status = 201;
            }
        } else if (serviceType == 1015) {
            int folderType = params.getInt("folder_type", 0);
            long emailId   = params.getLong("email_id", 0);
            logDebug("save message in folderType = " + folderType +
                    ", id = " + emailId);
            status = mailClient.saveMessage(folderType, emailId);
            results = new Bundle();
            results.putInt("folder_type", folderType);
        } else if (serviceType == 1010) {
            long emailId = params.getLong("email_id", 0);
            logDebug("save message to be sent in outbox, id = " + emailId);
            // A send while suspended is saved to the outbox and reported as a save (1015) with
            // folder_type 9. Because the service type becomes 1015, the check further down then
            // schedules a reopen sync while online.
            status = mailClient.saveMessage(EmailFolder.FOLDER_TYPE_OUTBOX, emailId);
            results = new Bundle();
            results.putInt("folder_type", 9);
            serviceType = 1015;
        } else if (serviceType == 1011 ||
                   serviceType == 1012) {
            logDebug("Queue: service = " + serviceType);
            // Update and delete are kept for replay on resume, and 201 is reported now.
            if (intent != null) {
                MailTask.pending.add(intent);
            } else {
                MailTask.pending.add(params);
            }
            status = 201;
        } else {
            logDebug("ignore service = " + serviceType + " while suspended");
            status = 201;
            // Ignored requests echo their own params back in the broadcast.
            results = params;
        }

        boolean hasConnectivity = hasConnectivity(context);

        // While offline any non-zero status, including 1, becomes STATUS_ERROR_NO_CONNECTION. For
        // example, a resume with queued work while offline is broadcast as no-connection instead
        // of being suppressed.
        if (status != 0 && !hasConnectivity) {
            status = MailClient.STATUS_ERROR_NO_CONNECTION;
        }

        if (status != 1) {
            sendBroadcastResult(serviceType, status, accountId, results, context);
            if (hasConnectivity) {
                // Only reachable when the reopen in this handler itself returned an expired token.
                // The client moves to state 3 and a token refresh starts.
                if (status == MailClient.STATUS_ERROR_OAUTH_TOKEN_EXPIRED) {
                    logDebug("refresh OAuth token, accountId = " + mailClient.getAccountId());
                    mailClient.setState(3);
                    if (Application.isActivityVisible()) {
                        RefreshTokenTask.refreshForAccountId(context, mailClient.getAccountId());
                    } else {
                       OAuth2TokenJobService.startForAccountId(context, mailClient.getAccountId());
                    }
                } else if (status != 0 ||
                           serviceType == 1015) {
                    if (mailClient.getState() == 2) {
                        logDebug("reopen mail client, accountId = " +
                                  mailClient.getAccountId());
                        if (Application.isActivityVisible()) {
                            MailTask.syncAccountMail(context, mailClient.getAccountId());
                        } else {
                            MailJobService.startAccountSync(context, mailClient.getAccountId());
                        }
                    }
                }
            }
        }

        // While online every suspended client in the registry is synced, which can start a second
        // sync for this client too.
        if (hasConnectivity) {
            reopenSuspendedClients(context);
        }
    }

    /**
     * Resolves or creates a client and opens it. An account id above 0 comes from the database and
     * the registry. Otherwise a new client is built from account_type and opened by credentials
     * uuid. Only a client in state 1 is opened; a found client in any other state is reported as 0
     * without being opened. The client is registered when the open succeeds, when the token has
     * expired, or when there is no connection.
     */
    private static int initMailClient(Bundle params,
                                      Context context,
                                      MailClient.MailClientListener listener) {
        logDebug("initMailClient");
        int status;
        String accountType = null;
        MailClient mailClient = null;
        long accountId = params.getLong("account_id", 0);
        if (accountId > 0) {
            DatabaseManager dbMgr = DatabaseManager.getInstance(context);
            EmailAccount account = dbMgr.getEmailAccount(accountId);
            accountType = "";
            if (account == null) {
                Log.w(TAG, "unable to retrieve account for id = " + accountId);
            } else {
                mailClient = ClientRegistry.getInstance().findClient(accountId);
                if (mailClient == null) {
                    accountType = account.getType().toString();
                    mailClient = createMailClient(accountType, context);
                } else {
                    Log.i(TAG, "MailClient exists for accountId = " + accountId);
                }
            }
        } else {
            accountType = params.getString("account_type");
            if (accountType != null) {
                mailClient = createMailClient(accountType, context);
            }
        }
        if (mailClient != null) {
            if (mailClient.getState() == 1) {
                // The listener is attached only for the open attempt and removed on every outcome
                // of it.
                mailClient.addListener(listener);
                status = openMailClient(params, mailClient, context);
                if (status == 0) {
                    mailClient.setState(0);
                    ClientRegistry.getInstance().addClient(mailClient);
                } else if (status == MailClient.STATUS_ERROR_OAUTH_TOKEN_EXPIRED) {
                    Log.w(TAG, "OAuth token expired while opening accountId = " + accountId);
                    mailClient.setState(3);
                    ClientRegistry.getInstance().addClient(mailClient);
                    // A send that hits an expired token during open is saved to the outbox,
                    // matching the rule that handleService never queues 1010.
                    if (params.getInt("CirrusInsightServiceType", 0) == 1010) {
                        long emailId = params.getLong("email_id", 0);
                        logDebug("save message: id = " + emailId + ", accountId = " + accountId);
                        mailClient.saveMessage(EmailFolder.FOLDER_TYPE_OUTBOX, emailId);
                    }
                    // The refresh is keyed by account id when the account is stored, and by
                    // credentials uuid otherwise.
                    if (accountId > 0) {
                        if (Application.isActivityVisible()) {
                            RefreshTokenTask.refreshForAccountId(context, accountId);
                        } else {
                            OAuth2TokenJobService.startForAccountId(context, accountId);
                        }
                    } else {
                        String uuid = params.getString("credentials_uuid");
                        if (Application.isActivityVisible()) {
                            RefreshTokenTask.refreshForUuid(context, uuid);
                        } else {
                            OAuth2TokenJobService.startForAccountUuid(context, uuid);
                        }
                    }
                } else if (status == MailClient.STATUS_ERROR_NO_CONNECTION) {
                    // Registered in state 2 so reopenSuspendedClients later starts a sync for it.
                    mailClient.setState(2);
                    ClientRegistry.getInstance().addClient(mailClient);
                }
                mailClient.removeListener(listener);
            } else {
                status = 0;
            }
            // pending is cleared whenever a client was resolved, whatever the open result,
            // discarding requests queued before this call.
            MailTask.pending.clear();
        } else {
            status = MailClient.STATUS_ERROR_WRONG_ACCOUNT_TYPE;
            Log.w(TAG, "No MailClient for accountType = " + accountType);
        }
        // Any failure while offline is reported as no-connection; for example,
        // STATUS_ERROR_WRONG_ACCOUNT_TYPE becomes STATUS_ERROR_NO_CONNECTION.
        if (status != 0 && !hasConnectivity(context)) {
            status = MailClient.STATUS_ERROR_NO_CONNECTION;
        }
        return status;
    }

    /**
     * Cancels only while MailTask.running is true, and only the listed fetch, refresh, search and
     * attachment types; writes are never cancelled. For example, 1006 while running is dropped by
     * handleService with no broadcast.
     */
    private static boolean isServiceCanceled(Bundle params) {
        boolean canceled = false;
        if (MailTask.running) {
            int serviceType = params.getInt("CirrusInsightServiceType", 0);
            if (serviceType == 1003 ||
                serviceType == 1006 ||
                serviceType == 1009 ||
                serviceType == 1016 ||
                serviceType == 1019 ||
                serviceType == 1013 ||
                serviceType == 1014) {
                canceled = true;
                Log.i(TAG, "Canceled service = " + serviceType);
            }
        }
        return canceled;
    }

    /**
     * Called several times per request, so the answer can differ between checks in the same
     * handler.
     */
    protected static boolean hasConnectivity(Context context) {
        return ConnectivityChecker.isConnected(context);
    }


    private static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * When offline the client is not opened, but it is given the account id so later getAccountId
     * comparisons match. When online it opens by account id if that id is above 0, or by
     * credentials uuid and account type otherwise.
     */
    private static int openMailClient(Bundle params, MailClient mailClient, Context context) {
        logDebug("openMailClient");
        int status;
        long accountId = params.getLong("account_id", 0);
        if (!hasConnectivity(context)) {
            logDebug("- no connectivity");
            mailClient.setAccountId(accountId);
            status = MailClient.STATUS_ERROR_NO_CONNECTION;
        } else {
            if (accountId > 0) {
                status = mailClient.open(accountId);
            } else {
                String uuid = params.getString("credentials_uuid");
                String accountType = params.getString("account_type");
                status = mailClient.open(uuid, accountType);
            }
            logDebug("  status: " + status);
        }
        return status;
    }

    /**
     * Only starts syncs for clients in state 2; it does not change their state itself.
     */
    public static void reopenSuspendedClients(Context context) {
        for (MailClient mailClient : ClientRegistry.getInstance().getClients()) {
            if (mailClient.getState() == 2) {
                if (Application.isActivityVisible()) {
                    MailTask.syncAccountMail(context, mailClient.getAccountId());
                } else {
                    MailJobService.startAccountSync(context, mailClient.getAccountId());
                }
            }
        }
    }

    /**
     * The global running flag is set even when no client is registered for the account.
     */
    protected static void setCancellationEnabled(long accountId, boolean enabled) {
        MailTask.running = enabled;
        MailClient mailClient = ClientRegistry.getInstance().findClient(accountId);
        if (mailClient != null) {
            mailClient.setCancellationEnabled(enabled);
        }
    }

    /**
     * Runs only when the previous database version is 12. Each account with no platform gets one
     * derived from its credentials: ActiveSync and IMAP derive it from their host names, Graph API
     * accounts get "office", and any other type gets "google". When a derived platform is null,
     * the account row is left unchanged.
     */
    private static void updatePlatforms(Bundle params, Context context) {
        int oldVersion = params.getInt("db_version", 0);
        if (oldVersion == 12) {
            DatabaseManager dbMgr = DatabaseManager.getInstance(context);
            List<EmailAccount> accounts = dbMgr.getEmailAccounts();
            Log.i(TAG, "update platform for " + accounts.size() + " accounts");
            for (EmailAccount account : accounts) {
                String platform = account.getPlatform();
                if (platform == null) {
                    Credentials credentials =
                        CredentialsManager.loadCredentials(context, account.getCredentialsKey());
                    String accountType = credentials.getAccountType().toString();
                    if (accountType.equalsIgnoreCase(EmailAccount.AccountType.ACTIVESYNC.toString())) {
                        String hostname = credentials.getValue("activesyncHost");
                        platform = ActiveSyncMailClient.getPlatform(hostname);
                        Log.i(TAG, "ActiveSync hostname = " + hostname + ", platform = " + platform);
                    } else if (accountType.equalsIgnoreCase(EmailAccount.AccountType.IMAP.toString())) {
                        String hostname = credentials.getValue("imapIncomingHost");
                        platform = ImapMailClient.getPlatform(hostname);
                        Log.i(TAG, "IMAP hostname = " + hostname + ", platform = " + platform);
                    } else if (accountType.equalsIgnoreCase(EmailAccount.AccountType.MICROSOFT_GRAPH_API.toString())) {
                        platform = "office";
                        Log.i(TAG, "accountType = " + accountType + ", platform = " + platform);
                    } else {
                        platform = "google";
                        Log.i(TAG, "accountType = " + accountType + ", platform = " + platform);
                    }
                    if (platform != null) {
                        account.setPlatform(platform);
                        dbMgr.updateEmailAccount(account);
                    }
                }
            }
        }
    }

    /**
     * Uses a temporary client that is never registered: it is opened, its policy key is read and
     * it is closed. The result is broadcast as 1023 with account id -1 and the credentials uuid.
     * An unrecognised account type gives STATUS_ERROR_ACCOUNT_NOT_VALIDATED.
     */
    private static void retrievePolicyKey(
            Bundle params,
            Context context,
            MailClient.MailClientListener listener) {
        MailClient mailClient = null;
        int status;
        Bundle results = new Bundle();
        String credentialsUuid = params.getString("credentials_uuid");
        results.putString("credentials_uuid", credentialsUuid);
        String accountType = params.getString("account_type");
        if (ImapMailClient.isValidAccountType(accountType)) {
            mailClient = ImapMailClient.newInstance(context);
        } else if (ActiveSyncMailClient.isValidAccountType(accountType)) {
            mailClient = ActiveSyncMailClient.newInstance(context);
        } else if (GmailClient.isValidAccountType(accountType)) {
            mailClient = GmailClient.newInstance(context);
        } else if (MicrosoftGraphApiMailClient.isValidAccountType(accountType)) {
            mailClient = MicrosoftGraphApiMailClient.getInstance(context);
        }
        if (mailClient != null) {
            mailClient.addListener(listener);
            status = openMailClient(params, mailClient, context);
            // The policy key is read whatever status the open returned.
            results.putString("policy_key", mailClient.getPolicyKey());
            mailClient.removeListener(listener);
            mailClient.close();
        } else {
            status = MailClient.STATUS_ERROR_ACCOUNT_NOT_VALIDATED;
        }
        long accountId = -1L;
        sendBroadcastResult(1023, status, accountId, results, context);
    }
}
