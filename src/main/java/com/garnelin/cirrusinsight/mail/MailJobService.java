/*
 * Queues mail work for a background JobIntentService and reports each finished mail-client
 * operation as a broadcast. Each static helper builds an Intent for this service, tags it with a
 * service-type number under CirrusInsightServiceType, adds the extras that type uses, and passes
 * it to enqueueWork. onHandleWork later gives the intent's extras to
 * MailServiceDispatcher.handleService. As a MailClient.MailClientListener, the service gets
 * onOperationComplete, maps the operation to a service-type number and sends the result through
 * MailServiceDispatcher.sendBroadcastResult. Queued intents are handled one at a time, in order.
 */
package com.garnelin.cirrusinsight.mail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.garnelin.cirrusinsight.mail.MailTask.ClientRegistry;

public class MailJobService extends JobIntentService implements MailClient.MailClientListener
{
    private final static String TAG = MailJobService.class.getSimpleName();

    public static void syncFolder(Context ctx, long accountId, int folderType)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        // Jobs differ only by these extras. Most helpers store the account under account_id and,
        // where a folder applies, a single int under folder_type.
        intent.putExtra("CirrusInsightServiceType", 1004);
        intent.putExtra("account_id", accountId);
        intent.putExtra("folder_type", folderType);
        enqueueWork(ctx, intent);
    }

    public static void refreshAccount(Context ctx, long accountId)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1014);
        intent.putExtra("account_id", accountId);
        enqueueWork(ctx, intent);
    }

    /**
     * Here folder_type holds an int array rather than the single int other helpers store, so the
     * reader of type 1019 must fetch it as an array.
     */
    public static void updateFolderTypes(Context ctx, long emailAccountId, int[] folderTypes)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1019);
        intent.putExtra("account_id", emailAccountId);
        intent.putExtra("folder_type", folderTypes);
        enqueueWork(ctx, intent);
    }

    /**
     * useEarliestAsFloor is stored under is_most_recent, and a single job may name several
     * messages in message_uids.
     */
    public static void fetchMessages(Context ctx, long emailAccountId, int folderType,
        String[] messageUids, boolean useEarliestAsFloor)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1013);
        intent.putExtra("account_id", emailAccountId);
        intent.putExtra("folder_type", folderType);
        intent.putExtra("message_uids", messageUids);
        intent.putExtra("is_most_recent", useEarliestAsFloor);
        enqueueWork(ctx, intent);
    }

    public static void saveDraft(Context ctx, long emailAccountId, int folderType, long emailId)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1015);
        intent.putExtra("account_id", emailAccountId);
        intent.putExtra("folder_type", folderType);
        intent.putExtra("email_id", emailId);
        enqueueWork(ctx, intent);
    }

    /**
     * The search arguments are passed through unchanged under their own keys; nothing is checked
     * here.
     */
    public static void searchMessages(Context ctx, long emailAccountId, int folderType,
        int searchTerm, String searchValue, int maxCount)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1016);
        intent.putExtra("account_id", emailAccountId);
        intent.putExtra("folder_type", folderType);
        intent.putExtra("search_term", searchTerm);
        intent.putExtra("search_value", searchValue);
        intent.putExtra("max_count", maxCount);
        enqueueWork(ctx, intent);
    }

    public static void downloadMessage(Context ctx, long emailAccountId, long emailId)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1010);
        intent.putExtra("account_id", emailAccountId);
        intent.putExtra("email_id", emailId);
        enqueueWork(ctx, intent);
    }

    /**
     * Runs on the caller's thread and queues one connect job for each registered client whose
     * state is 0. With three clients in states 0, 2 and 0, two jobs are queued.
     */
    public static void restartDisconnectedAccounts(Context ctx)
    {
        ClientRegistry registry = ClientRegistry.getInstance();
        for (MailClient client : registry.getClients())
        {
            if (client.getState() == 0)
            {
                connectAccount(ctx, client.getAccountId());
            }
        }
    }

    public static void connectAccount(Context ctx, long emailAccountId)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1017);
        intent.putExtra("account_id", emailAccountId);
        enqueueWork(ctx, intent);
    }

    /**
     * Carries only db_version; unlike most helpers, it puts no account_id.
     */
    public static void upgradeDatabase(Context ctx, int dbVersion)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1027);
        intent.putExtra("db_version", dbVersion);
        enqueueWork(ctx, intent);
    }

    /**
     * attribute_is_set records whether the attribute is to be set or cleared, next to
     * attribute_id.
     */
    public static void setMessageAttribute(Context ctx, long emailAccountId, String messageUid,
        int folderType, int attribute, boolean isSet)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1011);
        intent.putExtra("account_id", emailAccountId);
        intent.putExtra("message_uid", messageUid);
        intent.putExtra("folder_type", folderType);
        intent.putExtra("attribute_id", attribute);
        intent.putExtra("attribute_is_set", isSet);
        enqueueWork(ctx, intent);
    }

    /**
     * Names the account by credentials_uuid and account_type instead of account_id.
     */
    public static void registerCredentials(Context ctx, String credentialsUuid, String accountType)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1023);
        intent.putExtra("credentials_uuid", credentialsUuid);
        intent.putExtra("account_type", accountType);
        enqueueWork(ctx, intent);
    }

    /**
     * Shares service type 1012 with fetchMessage; the two jobs differ only in all_mail, which is
     * true here.
     */
    public static void fetchAllMailMessage(Context ctx, long emailAccountId, int folderType,
        String messageUid)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1012);
        intent.putExtra("account_id", emailAccountId);
        intent.putExtra("folder_type", folderType);
        intent.putExtra("message_uid", messageUid);
        intent.putExtra("all_mail", true);
        enqueueWork(ctx, intent);
    }

    public static void enableAccount(Context ctx, long emailAccountId)
    {
        // The cancellation flag is set on the calling thread before the work is queued, so it is
        // already in place when the job runs.
        MailServiceDispatcher.setCancellationEnabled(emailAccountId, true);
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1026);
        intent.putExtra("account_id", emailAccountId);
        enqueueWork(ctx, intent);
    }

    public static void checkAccount(Context ctx, long emailAccountId)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1002);
        intent.putExtra("account_id", emailAccountId);
        enqueueWork(ctx, intent);
    }

    public static void syncAccount(Context ctx, long emailAccountId)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1005);
        intent.putExtra("account_id", emailAccountId);
        enqueueWork(ctx, intent);
    }

    public static void fetchMessage(Context ctx, long emailAccountId, int folderType,
        String messageUid)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1012);
        intent.putExtra("account_id", emailAccountId);
        intent.putExtra("folder_type", folderType);
        intent.putExtra("message_uid", messageUid);
        // all_mail false is the only difference from fetchAllMailMessage.
        intent.putExtra("all_mail", false);
        enqueueWork(ctx, intent);
    }

    static void enqueueWork(Context ctx, Intent work)
    {
        // Every helper queues with job id 1001. JobIntentService needs one fixed id for each
        // service class, so this value must stay the same across calls.
        JobIntentService.enqueueWork(ctx, MailJobService.class,
            1001, work);
    }

    public static void downloadAttachment(Context context, long emailAccountId, int folderType,
        String messageUid, String attachmentId, String filename, boolean isEmbedded)
    {
        Intent intent = new Intent(context, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1009);
        intent.putExtra("account_id", emailAccountId);
        intent.putExtra("folder_type", folderType);
        intent.putExtra("message_uid", messageUid);
        // The attachment id goes under file_reference and the file name under file_path.
        intent.putExtra("file_reference", attachmentId);
        intent.putExtra("file_path", filename);
        intent.putExtra("is_inline", isEmbedded);
        enqueueWork(context, intent);

    }

    public static void fetchMessageBody(Context ctx, long emailAccountId, int folderType,
        String messageUid)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1008);
        intent.putExtra("account_id", emailAccountId);
        intent.putExtra("folder_type", folderType);
        intent.putExtra("message_uid", messageUid);
        enqueueWork(ctx, intent);
    }

    public static void fetchFolders(Context ctx, long emailAccountId)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1003);
        intent.putExtra("account_id", emailAccountId);
        enqueueWork(ctx, intent);
    }

    public static void fetchMessageList(Context ctx, long emailAccountId, int folderType,
        int messageFilter)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1006);
        intent.putExtra("account_id", emailAccountId);
        // messageFilter is passed through unchanged under message_filter.
        intent.putExtra("message_filter", messageFilter);
        intent.putExtra("folder_type", folderType);
        enqueueWork(ctx, intent);
    }

    public static void fetchThread(Context ctx, long emailAccountId, String rootUid)
    {
        // A null or empty root uid queues nothing and gives the caller no sign of it.
        if (rootUid != null && rootUid.length() > 0)
        {
            Intent intent = new Intent(ctx, MailJobService.class);
            intent.putExtra("CirrusInsightServiceType", 1007);
            intent.putExtra("account_id", emailAccountId);
            intent.putExtra("thread_root", rootUid);
            enqueueWork(ctx, intent);
        }
    }

    public static void setMessageLabels(Context ctx, long emailAccountId, String messageUid,
        int folderType, String[] labels)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1021);
        intent.putExtra("account_id", emailAccountId);
        intent.putExtra("message_uid", messageUid);
        intent.putExtra("folder_type", folderType);
        // The labels array is stored whole; an empty array is still queued.
        intent.putExtra("labels", labels);
        enqueueWork(ctx, intent);
    }

    private void log(String message)
    {
        Log.d(TAG, message);
    }

    public static void moveMessage(Context ctx, long emailAccountId, String messageUid,
        int srcFolderId, int dstFolderId)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        intent.putExtra("CirrusInsightServiceType", 1022);
        intent.putExtra("account_id", emailAccountId);
        intent.putExtra("message_uid", messageUid);
        // Source and destination use src_folder_type and dest_folder_type instead of folder_type.
        intent.putExtra("src_folder_type", srcFolderId);
        intent.putExtra("dest_folder_type", dstFolderId);
        enqueueWork(ctx, intent);
    }

    public static void startAccountSync(Context ctx, long emailAccountId)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        // Shares type 1001 with syncAccountByCredentials, but names the account by account_id.
        intent.putExtra("CirrusInsightServiceType", 1001);
        intent.putExtra("account_id", emailAccountId);
        enqueueWork(ctx, intent);
    }

    public static void syncAccountByCredentials(Context ctx, String credentialsUuid,
        String accountType)
    {
        Intent intent = new Intent(ctx, MailJobService.class);
        // Type 1001 again, this time with credentials and no account_id, so the reader of 1001 has
        // to accept either form.
        intent.putExtra("CirrusInsightServiceType", 1001);
        intent.putExtra("credentials_uuid", credentialsUuid);
        intent.putExtra("account_type", accountType);
        enqueueWork(ctx, intent);
    }

    @Override
    public void onOperationComplete(MailClient client, int type, int status, Bundle extras)
    {
        // Map the finished client operation to the service type that is reported.
        int svcType = 0;
        // An operation that is not listed leaves svcType at 0, and nothing is broadcast for it.
        // Every mapped number except 1024 and 1025 matches a type the helpers above queue. For
        // example, OPERATION_MAIL_SEARCH reports as 1016, the type searchMessages queues, while
        // both fetch operations report as 1008.
        switch (type)
        {
            case MailClient.OPERATION_FOLDER_ADD:
                svcType = 1003;
                break;
            case MailClient.OPERATION_FOLDER_REFRESH:
                svcType = 1019;
                break;
            case MailClient.OPERATION_MAIL_ADD:
                svcType = 1006;
                break;
            case MailClient.OPERATION_MAIL_UPDATE:
                svcType = 1011;
                break;
            case MailClient.OPERATION_MAIL_DELETE:
                svcType = 1012;
                break;
            case MailClient.OPERATION_MAIL_REFRESH:
                svcType = 1013;
                break;
            case MailClient.OPERATION_MAIL_FETCH:
            case MailClient.OPERATION_MAIL_SEARCH_FETCH:
                svcType = 1008;
                break;
            case MailClient.OPERATION_ATTACHMENT_FETCH:
                svcType = 1009;
                break;
            case MailClient.OPERATION_MAIL_SEND:
                svcType = 1010;
                break;
            case MailClient.OPERATION_MAIL_SEARCH:
                svcType = 1016;
                break;
            case MailClient.OPERATION_PLAY_SERVICES_UPDATE_REQUIRED:
                svcType = 1024;
                break;
            case MailClient.OPERATION_USER_RECOVERABLE_AUTH:
                svcType = 1025;
                break;
        }

        if (svcType != 0)
        {
            // Only a non-zero status is reclassified, so a success is never rewritten. While
            // offline, a failure is reported as STATUS_ERROR_NO_CONNECTION and the client state is
            // set to 2. Example: status 5 for OPERATION_MAIL_ADD with no connectivity broadcasts
            // service 1006 with STATUS_ERROR_NO_CONNECTION.
            if (status != 0
                && !MailServiceDispatcher.hasConnectivity(this))
            {
                log("Classify status = " + status + " as no connectivity while " +
                    "processing service = " + svcType);
                client.setState(2);
                status = MailClient.STATUS_ERROR_NO_CONNECTION;
            }
            MailServiceDispatcher.sendBroadcastResult(svcType, status, client.getAccountId(),
                extras, this);
        }
    }

    @Override
    protected void onHandleWork(Intent work)
    {
        // Runs on the JobIntentService worker thread. The service is passed twice because it is
        // both a Context and the MailClient.MailClientListener.
        MailServiceDispatcher.handleService(work.getExtras(), work, this, this);
    }
}
