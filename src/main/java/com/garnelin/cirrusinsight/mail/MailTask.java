/*
 * Routes mail requests either to a background job or to an in-process task. Each static entry
 * point checks Application.isActivityVisible() when it is called. If no activity is visible, it
 * forwards the arguments to a matching MailJobService method. Otherwise it packs a Bundle with an
 * int under "CirrusInsightServiceType" plus the request fields, and executes a new MailTask. That
 * task's doInBackground hands the bundle to MailServiceDispatcher.handleService with itself as the
 * listener, and onOperationComplete maps each finished client operation to a service type and
 * broadcasts the result. The nested ClientRegistry keeps at most one MailClient per account id,
 * and resyncAllAccounts walks it.
 */
package com.garnelin.cirrusinsight.mail;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.garnelin.cirrusinsight.app.Application;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * An AsyncTask whose only used parameter is params[0], the request bundle; its background result
 * is always null. It also acts as the MailClient listener, so results travel back through
 * onOperationComplete rather than through onPostExecute.
 */
public class MailTask extends AsyncTask<Bundle, Integer, Object> implements MailClient.MailClientListener
{

    private static final String logTag = MailTask.class.getSimpleName();

    /**
     * Kept for the life of the task and used twice: it goes to handleService in doInBackground,
     * and onOperationComplete uses it for the connectivity check and the broadcast.
     */
    private Context context = null;

    protected static boolean running = false;
    protected static Deque<Object> pending = null;

    /**
     * Each request builds its own instance. AsyncTask allows only one execute per instance, so a
     * task is never reused.
     */
    public MailTask(Context context) {
        this.context = context;
    }

    /**
     * Performs a email account sync
     *
     * @param context the Android context
     * @param accountUuid the uuid of the email account to sync
     * @param accountType the type of email account being synced
     */
    public static void startAccountSync(Context context, String accountUuid, String accountType) {

        // Visibility is checked on every call, so two calls made moments apart can take different
        // paths. On the job path no task is created and no bundle is built.
        if (!Application.isActivityVisible()) {
            MailJobService.syncAccountByCredentials(context, accountUuid, accountType);
            return;
        }

        // AsyncTask.execute must be called on the main thread, so every foreground path of these
        // entry points has that precondition.
        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        // This request is keyed by credentials uuid and account type, not by account id. It shares
        // type 1001 with syncAccountMail, which sends "account_id" instead, so the handler tells
        // the two apart by which keys are present.
        bundle.putInt("CirrusInsightServiceType", 1001);
        bundle.putString("credentials_uuid", accountUuid);
        bundle.putString("account_type", accountType);
        task.execute(bundle);
    }

    /**
     * Syncs an email account
     *
     * @param context the Android context
     * @param accountId the account to sync
     */
    public static void syncAccountMail(Context context, long accountId) {

        if (!Application.isActivityVisible()) {
            MailJobService.startAccountSync(context, accountId);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1001);
        // Same service type as startAccountSync, but it carries a numeric account id and no
        // credentials fields.
        bundle.putLong("account_id", accountId);
        task.execute(bundle);
    }

    /**
     * Syncs the list of folders for an account
     *
     * @param context the Android context
     * @param accountId the account to sync
     * @param folderType (optional) the type of folder
     */
    public static void syncFolderList(Context context, long accountId, int folderType) {

        if (!Application.isActivityVisible()) {
            MailJobService.syncFolder(context, accountId, folderType);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1004);
        bundle.putLong("account_id", accountId);
        // folderType is stored exactly as given; this method applies no default for the documented
        // optional case.
        bundle.putInt("folder_type", folderType);
        task.execute(bundle);
    }

    /**
     * Refreshes every registered email account whose client is idle
     *
     * @param context the Android context
     */
    public static void resyncAllAccounts(Context context) {

        if (!Application.isActivityVisible()) {
            MailJobService.restartDisconnectedAccounts(context);
            return;
        }

        // getClients returns a copy. refreshAccount can then run, and the registry can change,
        // without disturbing this loop. An empty registry means nothing is refreshed.
        List<MailClient> clients = ClientRegistry.getInstance().getClients();
        for (MailClient client : clients) {
            // Only clients whose state is 0 are refreshed. For example, a client that
            // onOperationComplete set to state 2 after an offline failure is skipped here. Each
            // refresh repeats the visibility check inside refreshAccount.
            if (client.getState() == 0) {
                refreshAccount(context, client.getAccountId());
            }
        }
    }

    /**
     * Refreshes an email account
     *
     * @param context the Android context
     */
    public static void refreshAccount(Context context, long accountId) {

        if (!Application.isActivityVisible()) {
            MailJobService.connectAccount(context, accountId);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        // Uses service type 1017. The job path for the same request is
        // MailJobService.connectAccount.
        bundle.putInt("CirrusInsightServiceType", 1017);
        bundle.putLong("account_id", accountId);
        task.execute(bundle);
    }

    /**
     * Fetches the headers of all messages for an account and folder type
     *
     * @param context the Android context
     * @param accountId the account to sync
     * @param folderType (optional) the type of folder
     * @param uid the message uid
     */
    public static void fetchAllMail(Context context, long accountId, int folderType, String uid) {

        if (!Application.isActivityVisible()) {
            MailJobService.fetchAllMailMessage(context, accountId, folderType, uid);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1012);
        bundle.putLong("account_id", accountId);
        bundle.putInt("folder_type", folderType);
        bundle.putString("message_uid", uid);
        // fetchAllMail and fetchFolderMessages both send type 1012 with the same fields. The
        // "all_mail" flag (true here, false there) is the only thing that separates them.
        bundle.putBoolean("all_mail", true);
        task.execute(bundle);
    }

    /**
     * Only the foreground path enables cancellation for the account. When no activity is visible,
     * MailJobService.enableAccount is called and setCancellationEnabled is not.
     */
    public static void syncAccountFolders(Context context, long accountId) {

        if (!Application.isActivityVisible()) {
            MailJobService.enableAccount(context, accountId);
            return;
        }

        //  Allow the request to be canceled
        MailServiceDispatcher.setCancellationEnabled(accountId, true);

        // Cancellation is enabled before the task starts, so the request is already cancellable
        // when handleService picks up the bundle.
        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1026);
        bundle.putLong("account_id", accountId);
        task.execute(bundle);
    }

    /**
     * Fetches the headers of the messages for an account and folder type
     *
     * @param context the Android context
     * @param accountId the account to sync
     * @param folderType (optional) the type of folder
     * @param uid the message uid
     */
    public static void fetchFolderMessages(Context context, long accountId, int folderType, String uid) {

        if (!Application.isActivityVisible()) {
            MailJobService.fetchMessage(context, accountId, folderType, uid);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1012);
        bundle.putLong("account_id", accountId);
        bundle.putInt("folder_type", folderType);
        bundle.putString("message_uid", uid);
        // false marks this as a single-folder fetch, in contrast to fetchAllMail.
        bundle.putBoolean("all_mail", false);
        task.execute(bundle);
    }

    /**
     * Sends type 1002 with only the account id; the job path for the same request is
     * MailJobService.checkAccount.
     */
    public static void fetchAccountHeaders(Context context, long accountId) {

        if (!Application.isActivityVisible()) {
            MailJobService.checkAccount(context, accountId);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1002);
        bundle.putLong("account_id", accountId);
        task.execute(bundle);
    }

    /**
     * Fetches the bodies of the specified list of messages for an account and folder type
     *
     * @param context the Android context
     * @param accountId the account to sync
     * @param folderType (optional) the type of folder
     * @param uids the list of message uids with headers
     */
    public static void fetchMessageBodies(Context context, long accountId, int folderType, String[] uids, boolean isMostRecent) {

        if (!Application.isActivityVisible()) {
            MailJobService.fetchMessages(context, accountId, folderType, uids, isMostRecent);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1013);
        bundle.putLong("account_id", accountId);
        bundle.putInt("folder_type", folderType);
        // The uid array is stored as is. Its order and length are whatever the caller passed, and
        // an empty array still starts a task.
        bundle.putStringArray("message_uids", uids);
        bundle.putBoolean("is_most_recent", isMostRecent);
        task.execute(bundle);
    }

    /**
     * Synchronizes the account settings
     *
     * @param context the Android context
     * @param accountId the account to sync
     */
    public static void syncAccountSettings(Context context, long accountId) {

        if (!Application.isActivityVisible()) {
            MailJobService.syncAccount(context, accountId);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        // Sends type 1005 with only the account id; the job path is MailJobService.syncAccount.
        bundle.putInt("CirrusInsightServiceType", 1005);
        bundle.putLong("account_id", accountId);
        task.execute(bundle);
    }

    /**
     * Syncs emails using the specified search term
     *
     * @param context the Android context
     * @param accountId the account to sync
     * @param folderType the type of folder
     * @param searchType the type of search
     * @param searchValue optional search term
     * @param maxCount max number of results
     */
    public static void searchRemoteMessages(Context context, long accountId, int folderType, int searchType, String searchValue, int maxCount) {

        if (!Application.isActivityVisible()) {
            MailJobService.searchMessages(context, accountId, folderType, searchType, searchValue, maxCount);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1016);
        bundle.putLong("account_id", accountId);
        bundle.putInt("folder_type", folderType);
        // The int search type is stored under "search_term", and the optional text goes under
        // "search_value". A null searchValue is stored as null.
        bundle.putInt("search_term", searchType);
        bundle.putString("search_value", searchValue);
        // maxCount is passed through without bounds checking.
        bundle.putInt("max_count", maxCount);
        task.execute(bundle);
    }

    /**
     * Shorthand for syncEmailOptions with addedToSalesforce set to false.
     */
    public static void syncEmail(Context context, long accountId, long id) {
        syncEmailOptions(context, accountId, id, false);
    }

    /**
     * Syncs the local store with the remote store
     *
     * @param context the Android context
     * @param id the row id of the email to sync
     * @param addedToSalesforce boolean indicating if the email was just added to Salesforce
     */
    public static void syncEmailOptions(Context context, long accountId, long id, boolean addedToSalesforce) {

        if (!Application.isActivityVisible()) {
            // The job path takes only the account and row ids. The addedToSalesforce flag reaches
            // the handler only on the foreground path, under "add_to_sf".
            MailJobService.downloadMessage(context, accountId, id);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1010);
        bundle.putLong("account_id", accountId);
        bundle.putLong("email_id", id);
        // Lets the handler know that the email was just added to Salesforce.
        bundle.putBoolean("add_to_sf", addedToSalesforce);
        task.execute(bundle);
    }

    /**
     * The message is identified by folder type and uid, and the attachment by the part reference
     * and path. isInline is forwarded unchanged under "is_inline".
     */
    public static void downloadAttachment(Context context, long accountId, int folderType, String uid, String partRef, String partPath, boolean isInline) {

        if (!Application.isActivityVisible()) {
            MailJobService.downloadAttachment(context, accountId, folderType, uid, partRef, partPath, isInline);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1009);
        bundle.putLong("account_id", accountId);
        bundle.putInt("folder_type", folderType);
        bundle.putString("message_uid", uid);
        bundle.putString("file_reference", partRef);
        bundle.putString("file_path", partPath);
        bundle.putBoolean("is_inline", isInline);
        task.execute(bundle);
    }

    public static void processMessage(Context context, long accountId, int folderType, String uid) {

        if (!Application.isActivityVisible()) {
            MailJobService.fetchMessageBody(context, accountId, folderType, uid);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        // Type 1008 is also the type that onOperationComplete reports for OPERATION_MAIL_FETCH and
        // OPERATION_MAIL_SEARCH_FETCH.
        bundle.putInt("CirrusInsightServiceType", 1008);
        bundle.putLong("account_id", accountId);
        bundle.putInt("folder_type", folderType);
        bundle.putString("message_uid", uid);
        task.execute(bundle);
    }

    /**
     * Syncs the list of all folders in an account with the remote store
     *
     * @param context the Android context
     * @param accountId the account to sync
     */
    public static void syncFolders(Context context, long accountId) {

        if (!Application.isActivityVisible()) {
            MailJobService.fetchFolders(context, accountId);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        // Type 1003 is also the type onOperationComplete reports when a client finishes
        // OPERATION_FOLDER_ADD.
        bundle.putInt("CirrusInsightServiceType", 1003);
        bundle.putLong("account_id", accountId);
        task.execute(bundle);
    }

    /**
     * Syncs messages for a folder with the remote store
     *
     * @param context the Android context
     * @param accountId the account to sync
     * @param folderType the type of folder
     * @param messageFilter the filter to use on the messages
     */
    public static MailTask startMessageFilter(Context context, long accountId, int folderType, int messageFilter) {

        // Returns null on the job path, so callers must handle a null task. Only the foreground
        // path gives back something they can cancel or observe.
        if (!Application.isActivityVisible()) {
            MailJobService.fetchMessageList(context, accountId, folderType, messageFilter);
            return null;
        }

        MailTask task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1006);
        bundle.putLong("account_id", accountId);
        bundle.putInt("message_filter", messageFilter);
        bundle.putInt("folder_type", folderType);
        task.execute(bundle);
        // Unlike the other entry points, this one returns the started task.
        return task;
    }

    /**
     * Performs a remote fetch of the thread rooted at the specified message
     *
     * @param context the Android context
     * @param accountId the account to sync
     * @param threadRoot the unique id of the root message
     */
    public static void fetchThread(Context context, long accountId, String threadRoot) {

        if (!Application.isActivityVisible()) {
            MailJobService.fetchThread(context, accountId, threadRoot);
            return;
        }

        // On the foreground path, a null or empty root starts nothing. The job path above forwards
        // threadRoot without this check.
        if (threadRoot != null && threadRoot.length() > 0) {
            AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
            Bundle bundle = new Bundle();
            bundle.putInt("CirrusInsightServiceType", 1007);
            bundle.putLong("account_id", accountId);
            bundle.putString("thread_root", threadRoot);
            task.execute(bundle);
        }
    }

    /**
     * The labels array is stored under "labels" and applied to the message identified by serverId
     * within folderType.
     */
    public static void applyLabels(Context context, long accountId, String serverId, int folderType, String[] labels) {

        if (!Application.isActivityVisible()) {
            MailJobService.setMessageLabels(context, accountId, serverId, folderType, labels);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1021);
        bundle.putLong("account_id", accountId);
        bundle.putString("message_uid", serverId);
        bundle.putInt("folder_type", folderType);
        bundle.putStringArray("labels", labels);
        task.execute(bundle);
    }

    /**
     * The message moves from the source folder type to the destination folder type. Both are sent
     * as separate keys, and the uid goes under "message_uid".
     */
    public static void moveMessage(Context context, long accountId, String serverId, int srcFolderType, int destFolderType) {

        if (!Application.isActivityVisible()) {
            MailJobService.moveMessage(context, accountId, serverId, srcFolderType, destFolderType);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1022);
        bundle.putLong("account_id", accountId);
        bundle.putString("message_uid", serverId);
        bundle.putInt("src_folder_type", srcFolderType);
        bundle.putInt("dest_folder_type", destFolderType);
        task.execute(bundle);
    }

    /**
     * Cleans up an email account
     *
     * @param context the Android context
     */
    public static void cleanupAccount(Context context, long accountId) {

        if (!Application.isActivityVisible()) {
            MailJobService.refreshAccount(context, accountId);
            return;
        }

        // Sends type 1014; the job path for this request is MailJobService.refreshAccount.
        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1014);
        bundle.putLong("account_id", accountId);
        task.execute(bundle);
    }

    /**
     * Refreshes the status of the messages in the given folders
     *
     * @param context the Android context
     */
    public static void refreshFolderStatus(Context context, long accountId, int[] folderTypes) {

        if (!Application.isActivityVisible()) {
            MailJobService.updateFolderTypes(context, accountId, folderTypes);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1019);
        bundle.putLong("account_id", accountId);
        // This request stores an int array under "folder_type", the same key other requests use
        // for a single int. Its handler therefore has to read it with getIntArray.
        bundle.putIntArray("folder_type", folderTypes);
        task.execute(bundle);
    }

    /**
     * Skips the visibility check and always runs in process. The bundle is forwarded unchanged, so
     * it must already carry "CirrusInsightServiceType" and that type's fields. The application
     * context is used because no caller context is supplied.
     */
    public static void dispatchRequest(Bundle bundle) {
        AsyncTask<Bundle, Integer, Object> task = new MailTask(
                Application.getInstance().getApplicationContext());
        task.execute(bundle);
    }

    public static void saveDraft(Context context, long accountId, int folderType, long id) {

        if (!Application.isActivityVisible()) {
            MailJobService.saveDraft(context, accountId, folderType, id);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        // The draft is identified by its local row id under "email_id", alongside the folder type.
        bundle.putInt("CirrusInsightServiceType", 1015);
        bundle.putLong("account_id", accountId);
        bundle.putInt("folder_type", folderType);
        bundle.putLong("email_id", id);
        task.execute(bundle);
    }

    public static void setMessageAttribute(Context context, long accountId, String serverId, int folderType, int attributeId, boolean isSet) {

        if (!Application.isActivityVisible()) {
            MailJobService.setMessageAttribute(context, accountId, serverId, folderType, attributeId, isSet);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1011);
        bundle.putLong("account_id", accountId);
        bundle.putString("message_uid", serverId);
        bundle.putInt("folder_type", folderType);
        bundle.putInt("attribute_id", attributeId);
        // isSet says whether the attribute identified by attributeId is applied or cleared.
        bundle.putBoolean("attribute_is_set", isSet);
        task.execute(bundle);
    }

    /**
     * Shares the credentials uuid and account type keys with startAccountSync, but uses type 1023.
     */
    public static void updateCredentials(Context context, String uuid, String type) {

        if (!Application.isActivityVisible()) {
            MailJobService.registerCredentials(context, uuid, type);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        bundle.putInt("CirrusInsightServiceType", 1023);
        bundle.putString("credentials_uuid", uuid);
        bundle.putString("account_type", type);
        task.execute(bundle);

    }

    public static void runDatabaseUpgrade(Context context, int version) {

        if (!Application.isActivityVisible()) {
            MailJobService.upgradeDatabase(context, version);
            return;
        }

        AsyncTask<Bundle, Integer, Object> task = new MailTask(context);
        Bundle bundle = new Bundle();
        // Sends only the target database version under "db_version", with no account id.
        bundle.putInt("CirrusInsightServiceType", 1027);
        bundle.putInt("db_version", version);
        task.execute(bundle);

    }

    /**
     * Every log line from this class goes at debug level under the class's simple name.
     */
    private void logMessage(String msg) {
        Log.d(logTag, msg);
    }

    /**
     * Called by the mail client when an operation finishes; only operations listed in the switch
     * produce a broadcast.
     */
    @Override
    public void onOperationComplete(MailClient mailClient, int operation, int result, Bundle bundle) {

        int serviceType;

        // Map the client operation to the service type that is reported
        switch (operation) {
            // Several reported types reuse the request types the entry points send. Folder add
            // reports 1003, like syncFolders, and mail fetch reports 1008, like processMessage.
            case MailClient.OPERATION_FOLDER_ADD:
                serviceType = 1003;
                break;
            case MailClient.OPERATION_FOLDER_REFRESH:
                serviceType = 1019;
                break;
            case MailClient.OPERATION_MAIL_ADD:
                serviceType = 1006;
                break;
            case MailClient.OPERATION_MAIL_UPDATE:
                serviceType = 1011;
                break;
            case MailClient.OPERATION_MAIL_DELETE:
                serviceType = 1012;
                break;
            case MailClient.OPERATION_MAIL_REFRESH:
                serviceType = 1013;
                break;
            case MailClient.OPERATION_MAIL_FETCH:
            // Both fetch kinds fall through to the same reported type.
            case MailClient.OPERATION_MAIL_SEARCH_FETCH:
                serviceType = 1008;
                break;
            case MailClient.OPERATION_ATTACHMENT_FETCH:
                serviceType = 1009;
                break;
            case MailClient.OPERATION_MAIL_SEND:
                serviceType = 1010;
                break;
            case MailClient.OPERATION_MAIL_SEARCH:
                serviceType = 1016;
                break;
            // Types 1024 and 1025 are never sent by the entry points in this class. They appear
            // only as results reported here.
            case MailClient.OPERATION_PLAY_SERVICES_UPDATE_REQUIRED:
                serviceType = 1024;
                break;
            case MailClient.OPERATION_USER_RECOVERABLE_AUTH:
                serviceType = 1025;
                break;
            default:
                // 0 means "not reported", so any operation outside this switch is dropped
                // silently.
                serviceType = 0;
                break;
        }

        if (serviceType != 0) {
            // Only failures (a nonzero result) are reclassified, and only when the connectivity
            // check fails. For example, a result of 5 while offline is logged, the client state is
            // set to 2, and the broadcast carries 120. A successful result is never changed.
            if (result != 0 && !MailServiceDispatcher.hasConnectivity(context)) {
                logMessage("Classify status = " + result + " as no connectivity while processing service = " + serviceType);
                // Moving the client out of state 0 keeps resyncAllAccounts from refreshing it
                // until something resets its state.
                mailClient.setState(2);
                result = 120;
            }

            // The account id comes from the reporting client, not from the original request
            // bundle.
            MailServiceDispatcher.sendBroadcastResult(serviceType, result,
                    mailClient.getAccountId(), bundle, context);
        }
    }

    /**
     * Runs on the AsyncTask background thread. The null second argument and this listener are
     * passed with the first bundle; any extra bundles given to execute are ignored.
     */
    @Override
    protected Object doInBackground(Bundle... params) {

        logMessage("onHandleIntent");
        MailServiceDispatcher.handleService(params[0], null, context, this);

        // Always null, so onPostExecute and onCancelled receive null; outcomes are reported only
        // by broadcast.
        return null;
    }

    /**
     * Adds nothing to the base behaviour; a cancelled task does not broadcast anything here.
     */
    @Override
    protected void onCancelled(Object o) {
        super.onCancelled(o);
    }

    /**
     * Adds nothing to the base behaviour; results are broadcast from onOperationComplete instead.
     */
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }

    /**
     * Singleton that manages list of clients
     */
    protected static class ClientRegistry {

        /**
         * Created on the first call to getInstance and kept for the life of the process.
         */
        private static ClientRegistry instance;
        /**
         * addClient keeps this list to at most one client per account id.
         */
        private List<MailClient> clients;

        private ClientRegistry() {
            super();
            clients = new ArrayList<MailClient>();
        }

        public static ClientRegistry getInstance() {

            // Created lazily the first time it is requested.
            if (instance == null) {
                instance = new ClientRegistry();
            }

            return instance;
        }

        /**
         * Duplicates are matched by account id. If a client for that id is already registered, the
         * new one is ignored and the first stays.
         */
        public void addClient(MailClient client) {
            if (findClient(client.getAccountId()) == null) {
                clients.add(client);
            }
        }

        /**
         * Returns a snapshot. Changes to the returned list do not affect the registry, and later
         * registry changes do not affect it.
         */
        public List<MailClient> getClients() {
            return new ArrayList<MailClient>(clients);
        }

        /**
         * Linear scan that returns the first client with a matching account id, or null if none is
         * registered.
         */
        public MailClient findClient(long accountId) {

            MailClient result = null;
            for (MailClient client : clients) {
                if (client.getAccountId() == accountId) {
                    result = client;
                    break;
                }
            }

            return result;
        }

        /**
         * Returns the removed client, or null if none had that account id.
         */
        public MailClient removeClient(long accountId) {

            MailClient result = null;
            for (MailClient client : clients) {
                if (client.getAccountId() == accountId) {
                    result = client;
                    // The loop breaks right after removing, so the for-each iterator never
                    // advances past a structural change. Continuing would risk a
                    // ConcurrentModificationException.
                    clients.remove(client);
                    break;
                }
            }

            return result;
        }
    }
}
