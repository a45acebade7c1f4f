/*
 * Talks to the Gmail REST API for one account and mirrors what it finds into the local database
 * through DatabaseManager. open must succeed first: it resolves the account, gets an OAuth token
 * and builds mService; every later call goes through request, which fills in the user, and
 * execute, which adds the bearer token and retries once after a 401. Messages are fetched in raw
 * format, parsed with JavaMail, stored once per Gmail id and linked to each folder they appear in.
 * Failures become status codes in translateError, and most operations also report to listeners
 * with a Bundle. close drops the service and token, after which API calls fail.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.mail.MailClient;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Mail client for a Gmail API account (users/me/... of the Gmail REST API). Folders are Gmail's
 * system labels, and the user's labels as custom folders (type 100 on, named by the label's name,
 * which is what a message's labels hold); a folder's sync key is the history id its last sync
 * reached, so later syncs read only the history since then. Messages are fetched raw and parsed
 * as MIME.
 */
public class GmailClient extends MailClient {

    /**
     * Log tag for request and token failures.
     */
    private static final String TAG = GmailClient.class.getSimpleName();

    /**
     * OAuth scope passed to GoogleAuthUtil.getToken and sent along in the token form.
     */
    private static final String SCOPE = "oauth2:https://mail.google.com/";
    /**
     * Gmail's alias for the signed-in user, substituted for {userId} in every path.
     */
    private static final String USER = "me";

    /** Gmail system labels synced as folders, with their folder types. */
    private static final String[] LABELS = {"INBOX", "DRAFT", "TRASH", "SENT", "SPAM"};
    /**
     * Parallel to LABELS: entry i is the folder type for LABELS[i], so both arrays must keep the
     * same length and order.
     */
    private static final int[] LABEL_FOLDER_TYPES = {EmailFolder.FOLDER_TYPE_INBOX, EmailFolder.FOLDER_TYPE_DRAFTS, EmailFolder.FOLDER_TYPE_TRASH, EmailFolder.FOLDER_TYPE_SENT_MAIL, EmailFolder.FOLDER_TYPE_SPAM};

    /**
     * When set, e.g. to "http://127.0.0.1:8025/" for the stand-in in stubs/gmail-server, the API
     * is reached there instead of GmailService.DEFAULT_ROOT_URL, and the account's token comes
     * from the stand-in's sign-in (POST <baseUrl>token) instead of Google Play services. Null,
     * the default, uses Google's.
     */
    public static volatile String baseUrl;

    /**
     * Application context, so the client does not hold on to an activity.
     */
    private final Context mContext;
    /**
     * Null until open succeeds and again after close; execute refuses to run while it is null.
     */
    private GmailService mService;
    /**
     * Bearer token for every request; replaced by refreshToken after a 401.
     */
    private String mAccessToken;

    private GmailClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GmailClient newInstance(Context context) {
        return new GmailClient(context);
    }

    /**
     * Compares case-insensitively with the GMAIL_API account type name.
     */
    public static boolean isValidAccountType(String type) {
        return type.equalsIgnoreCase(EmailAccount.AccountType.GMAIL_API.toString());
    }

    /**
     * A paged list of message ids (users.messages.list).
     */
    public static final class MessageList extends DelegatingElement {
        /**
         * Only ids (and thread ids) come back here; full messages are fetched one by one with
         * fetchMessage.
         */
        @ColumnName
        private List<MailMessage> messages;
        @ColumnName
        private String nextPageToken;

        public List<MailMessage> getMessages() {
            // An empty result page has no messages field, so an empty list is returned and callers
            // can loop without a null check.
            return messages == null ? Collections.<MailMessage>emptyList() : messages;
        }
    }

    /**
     * The account's labels (users.labels.list); type is "system" or "user".
     */
    public static final class LabelList extends DelegatingElement {
        @ColumnName
        private List<Label> labels;
    }

    public static final class Label extends DelegatingElement {
        @ColumnName
        private String id;
        @ColumnName
        private String name;
        /**
         * Only labels with type "user" become custom folders; system labels are handled through
         * LABELS.
         */
        @ColumnName
        private String type;
    }

    @Override
    public int open(long accountId) {
        EmailAccount account = DatabaseManager.getInstance(mContext).getEmailAccount(accountId);
        if (account == null) {
            return STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
        }
        if (!isValidAccountType(account.getType().toString())) {
            return STATUS_ERROR_WRONG_ACCOUNT_TYPE;
        }
        // mAccountId is set before the credentials-based open, because setPlatform there reads it.
        mAccountId = accountId;
        return open(account.getCredentialsKey(), account.getType().toString());
    }

    /**
     * Takes the Google account from the credentials and gets a token for it.
     */
    @Override
    public int open(String credentialsKey, String type) {
        Credentials credentials = CredentialsManager.loadCredentials(mContext, credentialsKey);
        // The stored credentials must belong to the requested account type, otherwise they count
        // as missing.
        if (credentials == null || !credentials.getAccountType().toString().equals(type)) {
            return STATUS_ERROR_CREDENTIALS_DO_NOT_EXIST;
        }
        mEmailAddress = credentials.getValue("gmailUsername");
        // The GET_ACCOUNTS permission is only needed on the Google Play services path, where
        // refreshToken looks the device account up by address.
        if (baseUrl == null && !PermissionUtils.hasGetAccountsPermission(mContext)) {
            return STATUS_ERROR_NO_GET_ACCOUNTS_PERMISSION;
        }
        // The service is built only after a token was obtained, so a failed open leaves mService
        // null.
        int status = refreshToken(null);
        if (status == STATUS_SUCCESS) {
            mService = new GmailService(baseUrl != null ? baseUrl : GmailService.DEFAULT_ROOT_URL,
                    new JsonWriterFactory());
            setPlatform(mContext, mAccountId, "google");
        }
        return status;
    }

    @Override
    public int close() {
        // After this, getMessages reports the account as not validated, and execute throws "client
        // is closed", which translateError turns into an HTTP request failure.
        mService = null;
        mAccessToken = null;
        return STATUS_SUCCESS;
    }

    /**
     * Adds a folder for each synced system label and each user label, then the local all-mail (5)
     * and outbox (9) folders. Existing folders are kept with their sync keys.
     */
    @Override
    public int getFolders() {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailAccount account = dbm.getEmailAccount(mAccountId);
        if (account == null) {
            return STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
        }
        // System-label folders are added only when no folder of that type exists, so a repeated
        // call keeps existing sync keys.
        for (int i = 0; i < LABELS.length; i++) {
            if (dbm.getFolder(mAccountId, LABEL_FOLDER_TYPES[i]) == null) {
                dbm.addFolder(new EmailFolder(TitleCase.toTitleCase(LABELS[i]), LABELS[i],
                        LABEL_FOLDER_TYPES[i], LABELS[i], 0, account));
            }
        }
        int status = STATUS_SUCCESS;
        try {
            LabelList labels = execute(request("GET", "{userId}/labels", null, LabelList.class));
            if (labels.labels != null) {
                for (Label label : labels.labels) {
                    // A user label is matched to an existing folder by its label id, so renaming a
                    // label on the server does not add a second folder.
                    if ("user".equals(label.type) && dbm.getFolderWithLabelId(mAccountId, label.id) == null) {
                        // The type is FOLDER_TYPE_CUSTOM plus the current number of custom
                        // folders: with two already stored, the next label gets FOLDER_TYPE_CUSTOM
                        // + 2.
                        dbm.addFolder(new EmailFolder(label.name, label.name,
                                EmailFolder.FOLDER_TYPE_CUSTOM + dbm.getCustomFolders(mAccountId).size(), label.id, 0, account));
                    }
                }
            }
        } catch (IOException e) {
            // A failed label list still lets the all-mail and outbox folders be added below; the
            // error only goes into the returned and notified status.
            status = translateError(e);
        }
        dbm.addFolder(mAccountId, EmailFolder.FOLDER_TYPE_ALL_MAIL, mContext.getString(R.string.folder_all_mail));
        dbm.addFolder(mAccountId, EmailFolder.FOLDER_TYPE_OUTBOX, mContext.getString(R.string.folder_outbox));
        notifyListeners(OPERATION_FOLDER_ADD, status, null);
        return status;
    }

    @Override
    public int refreshFolders() {
        return getFolders();
    }

    /**
     * Syncs the folder: the first page of its messages when it has no sync key yet, else the
     * history since its key (a key too old for the server starts over). Listeners get
     * OPERATION_MAIL_ADD with the added, updated and deleted ids.
     */
    @Override
    public int getMessages(int folderType, int messageFilter) {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailFolder folder = dbm.getFolder(mAccountId, folderType);
        if (folder == null || mService == null) {
            // Folder existence is checked before the service, so a missing folder is reported even
            // on a closed client.
            return folder == null ? STATUS_ERROR_FOLDER_DOES_NOT_EXIST : STATUS_ERROR_ACCOUNT_NOT_VALIDATED;
        }
        List<Long> added = new ArrayList<>();
        List<Long> updated = new ArrayList<>();
        List<Long> deleted = new ArrayList<>();
        int status;
        try {
            // The sync key decides the mode: null means a full first page, otherwise incremental
            // history from that key.
            status = folder.getSyncKey() == null
                    ? syncFirstPage(folder, added)
                    : syncHistory(folder, added, updated, deleted);
        } catch (IOException | MessagingException e) {
            status = translateError(e);
            // A 404 on a history request, which only happens when a key is set, clears the key and
            // runs again. The retry takes the first-page branch, so it cannot recurse a second
            // time.
            if (status == STATUS_ERROR_OPERATION_FAILURE && e instanceof ServiceException
                    && errorCode((ServiceException) e) == 404 && folder.getSyncKey() != null) {
                folder.setSyncKey(null);
                dbm.updateFolder(folder);
                return getMessages(folderType, messageFilter);
            }
        }
        if (status == STATUS_SUCCESS) {
            // The unread count is recomputed only after a successful sync; on failure the Bundle
            // still lists whatever was added before the error.
            dbm.updateUnreadMessageCount(mAccountId, folderType);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("folder_type", folderType);
        bundle.putInt("message_filter", messageFilter);
        bundle.putLongArray("added_email_ids", getIds(added));
        bundle.putLongArray("updated_email_ids", getIds(updated));
        bundle.putLongArray("deleted_email_ids", getIds(deleted));
        notifyListeners(OPERATION_MAIL_ADD, status, bundle);
        return status;
    }

    private int syncFirstPage(EmailFolder folder, List<Long> added) throws IOException, MessagingException {
        StandardQueryRequest<MessageList> request = request("GET", "{userId}/messages", null, MessageList.class)
                .addParameter("maxResults", MAX_MESSAGE_COUNT);
        if (folder.getLabelId() != null) {
            request.addParameter("labelIds", folder.getLabelId());
        }
        BigInteger historyId = null;
        for (MailMessage listed : execute(request).getMessages()) {
            MailMessage message = fetchMessage(listed.getId());
            EmailMessage stored = saveMessage(folder, message);
            if (stored != null) {
                added.add(stored.getId());
            }
            // The sync key becomes the largest history id among the listed messages. For example,
            // messages with ids 17, 42 and 30 leave 42 as the key.
            if (message.getHistoryId() != null && (historyId == null || message.getHistoryId().compareTo(historyId) > 0)) {
                historyId = message.getHistoryId();
            }
        }
        // With no messages, the key stays null, so the next sync lists the first page again.
        if (historyId != null) {
            folder.setSyncKey(historyId.toString());
            DatabaseManager.getInstance(mContext).updateFolder(folder);
        }
        return STATUS_SUCCESS;
    }

    private int syncHistory(EmailFolder folder, List<Long> added, List<Long> updated, List<Long> deleted)
            throws IOException, MessagingException {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        // Holds the previous page between loop passes; null on the first pass, so no pageToken is
        // sent then.
        HistoryList history = null;
        // The changes come in pages; the sync key moves on only after the last one.
        do {
            StandardQueryRequest<HistoryList> request = request("GET", "{userId}/history", null, HistoryList.class)
                    .addParameter("startHistoryId", folder.getSyncKey());
            if (folder.getLabelId() != null) {
                request.addParameter("labelId", folder.getLabelId());
            }
            if (history != null) {
                request.addParameter("pageToken", history.getNextPageToken());
            }
            // If a later page fails, the key is not advanced. The next sync replays from the old
            // key, and saveMessage reuses messages it already stored.
            history = execute(request);
            if (history.getHistory() != null) {
                for (HistoryRecord record : history.getHistory()) {
                    if (record.getMessagesAdded() != null) {
                        for (MessageHolder holder : record.getMessagesAdded()) {
                            EmailMessage stored = saveMessage(folder, fetchMessage(holder.getMessage().getId()));
                            if (stored != null) {
                                added.add(stored.getId());
                            }
                        }
                    }
                    if (record.getMessagesDeleted() != null) {
                        for (MessageRequest removed : record.getMessagesDeleted()) {
                            EmailMessage message = dbm.getEmailMessageWithGmailMessageId(removed.getMessage().getId());
                            // A deleted message counts only when this folder actually had a link
                            // to it; the message row itself is kept.
                            if (message != null && dbm.deleteFolderMessageLink(folder, message) > 0) {
                                deleted.add(message.getId());
                            }
                        }
                    }
                    if (record.getLabelsAdded() != null) {
                        for (LabelledMessage change : record.getLabelsAdded()) {
                            EmailMessage message = updateLabels(folder, change.getMessage());
                            if (message != null) {
                                updated.add(message.getId());
                            }
                        }
                    }
                    if (record.getLabelsRemoved() != null) {
                        // Removed labels are handled like added ones, because updateLabels works
                        // from the label list carried with the change, not from the label that
                        // changed.
                        for (EmailLabelsMessage change : record.getLabelsRemoved()) {
                            EmailMessage message = updateLabels(folder, change.getMessage());
                            if (message != null) {
                                updated.add(message.getId());
                            }
                        }
                    }
                }
            }
        } while (history.getNextPageToken() != null);
        // The last page's history id becomes the new key, so the next sync starts after everything
        // read here.
        if (history.getHistoryId() != null) {
            folder.setSyncKey(history.getHistoryId().toString());
            dbm.updateFolder(folder);
        }
        return STATUS_SUCCESS;
    }

    /**
     * Takes a message's current labels (read, starred, still in the folder) after a label change.
     */
    private EmailMessage updateLabels(EmailFolder folder, MailMessage changed) {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailMessage message = dbm.getEmailMessageWithGmailMessageId(changed.getId());
        // Returns null for a message not stored locally or a change without a label list; these
        // are not counted as updated.
        if (message == null || changed.getLabelIds() == null) {
            return null;
        }
        applyLabels(message, changed.getLabelIds());
        dbm.updateEmailMessage(message);
        // A folder without a label id never loses its link here.
        if (folder.getLabelId() != null && !changed.getLabelIds().contains(folder.getLabelId())) {
            dbm.deleteFolderMessageLink(folder, message);
        }
        return message;
    }

    /**
     * Fetches the messages of a Gmail thread (threadRoot is its thread id) that are not stored
     * yet, into all mail (5).
     */
    @Override
    public int getMessages(String threadRoot) {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailFolder folder = dbm.getFolder(mAccountId, EmailFolder.FOLDER_TYPE_ALL_MAIL);
        if (folder == null || mService == null) {
            return folder == null ? STATUS_ERROR_FOLDER_DOES_NOT_EXIST : STATUS_ERROR_ACCOUNT_NOT_VALIDATED;
        }
        try {
            // format=minimal returns only ids; each message not yet stored is then fetched raw.
            GmailThread thread = execute(request("GET", "{userId}/threads/{id}", null, GmailThread.class)
                    .addParameter("id", threadRoot).addParameter("format", "minimal"));
            if (thread.getMessages() != null) {
                for (MailMessage message : thread.getMessages()) {
                    if (dbm.getEmailMessageWithGmailMessageId(message.getId()) == null) {
                        saveMessage(folder, fetchMessage(message.getId()));
                    }
                }
            }
            return STATUS_SUCCESS;
        } catch (IOException | MessagingException e) {
            return translateError(e);
        }
    }

    /**
     * Messages are stored whole when they are synced; one without a preview is fetched again.
     */
    @Override
    public Bundle getMessageContent(int folderType, String messageId) {
        EmailMessage message = DatabaseManager.getInstance(mContext).getEmailMessage(mAccountId, folderType, messageId);
        if (message == null) {
            return getResult(STATUS_ERROR_MESSAGE_DOES_NOT_EXIST, -1L);
        }
        int status = STATUS_SUCCESS;
        // A stored message with no body preview is fetched again and its MIME parsed into the
        // existing row.
        if (message.getBodyPreview() == null) {
            try {
                status = parseMimeMessage(mContext, toMimeMessage(fetchMessage(message.getGmailMessageId())), message);
            } catch (IOException | MessagingException e) {
                status = translateError(e);
            }
        }
        // The same result is built twice: once for the listeners and once for the caller.
        notifyListeners(OPERATION_MAIL_FETCH, status, getResult(status, message.getId()));
        return getResult(status, message.getId());
    }

    /**
     * Property 1 is the read state (label UNREAD), 2 the star (label STARRED).
     */
    @Override
    public Bundle updateMessage(String messageId, int folderType, int property, boolean isSet) {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailMessage message = dbm.getEmailMessage(mAccountId, folderType, messageId);
        if (message == null) {
            return getResult(STATUS_ERROR_MESSAGE_DOES_NOT_EXIST, -1L);
        }
        // Any property other than 1 or 2 is reported as not supported and nothing is sent.
        String label = property == 1 ? "UNREAD" : property == 2 ? "STARRED" : null;
        if (label == null) {
            return getResult(STATUS_ERROR_NOT_SUPPORTED, message.getId());
        }
        // Marking read removes UNREAD; starring adds STARRED.
        boolean addLabel = (property == 1) != isSet;
        int status = modifyLabels(message, addLabel ? label : null, addLabel ? null : label);
        if (status == STATUS_SUCCESS) {
            // Local flags change only after the server accepted the modify request.
            if (property == 1) {
                message.setIsUnread(!isSet);
            } else {
                message.setIsFlagged(isSet);
            }
            dbm.updateEmailMessage(message);
            dbm.updateUnreadMessageCount(mAccountId, folderType);
        }
        return getResult(status, message.getId());
    }

    @Override
    public Bundle moveMessage(String messageId, int sourceFolderType, int targetFolderType) {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailFolder source = dbm.getFolder(mAccountId, sourceFolderType);
        EmailFolder target = dbm.getFolder(mAccountId, targetFolderType);
        if (source == null || target == null) {
            return getResult(STATUS_ERROR_FOLDER_DOES_NOT_EXIST, -1L);
        }
        EmailMessage message = dbm.getEmailMessage(source, messageId);
        if (message == null) {
            return getResult(STATUS_ERROR_MESSAGE_DOES_NOT_EXIST, -1L);
        }
        // Moving means adding the target's label and removing the source's; a null label id on
        // either side is simply left out of the request.
        int status = modifyLabels(message, target.getLabelId(), source.getLabelId());
        if (status == STATUS_SUCCESS) {
            dbm.deleteFolderMessageLink(source, message);
            // The target link is added only if missing, so moving into a folder the message is
            // already in leaves one link.
            if (dbm.getFolderMessageLink(target, message) == null) {
                dbm.addFolderMessageLink(new FolderMessageLink(message.getGmailMessageId(),
                        targetFolderType, target, message));
            }
        }
        notifyListeners(OPERATION_MAIL_MOVE, status, getResult(status, message.getId()));
        return getResult(status, message.getId());
    }

    /**
     * Archiving removes the folder's label; deleting moves the message to Gmail's trash.
     */
    @Override
    public Bundle deleteMessage(int folderType, String messageId, boolean isArchive) {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailFolder folder = dbm.getFolder(mAccountId, folderType);
        // A missing folder and a missing message both report the message as missing.
        EmailMessage message = folder == null ? null : dbm.getEmailMessage(folder, messageId);
        if (message == null) {
            return getResult(STATUS_ERROR_MESSAGE_DOES_NOT_EXIST, -1L);
        }
        int status;
        if (isArchive) {
            // Archive only removes this folder's label. For a folder without a label id, the
            // request changes no labels, but the local link is still dropped.
            status = modifyLabels(message, null, folder.getLabelId());
        } else {
            try {
                execute(request("POST", "{userId}/messages/{id}/trash", null, MailMessage.class)
                        .addParameter("id", message.getGmailMessageId()));
                status = STATUS_SUCCESS;
            } catch (IOException e) {
                status = translateError(e);
            }
        }
        if (status == STATUS_SUCCESS) {
            // The local link goes only after the server call succeeded, so a failure leaves the
            // message where it was.
            dbm.deleteFolderMessageLink(folder, message);
        }
        notifyListeners(OPERATION_MAIL_DELETE, status, getResult(status, message.getId()));
        return getResult(status, message.getId());
    }

    /**
     * The labels are the names of the account's user labels (custom folders); the message gets
     * those it lacks and loses the others it has.
     */
    @Override
    public Bundle labelMessage(String messageId, int folderType, String[] labels) {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailMessage message = dbm.getEmailMessage(mAccountId, folderType, messageId);
        if (message == null) {
            return getResult(STATUS_ERROR_MESSAGE_DOES_NOT_EXIST, -1L);
        }
        // Example: current labels {A, B} and requested {B, C} give add [C] and remove [A]. Names
        // without a matching custom folder are dropped from both lists.
        List<String> add = labelIds(labels);
        List<String> remove = labelIds(message.getLabels());
        remove.removeAll(add);
        add.removeAll(labelIds(message.getLabels()));
        int status = modifyLabels(message, add, remove);
        if (status == STATUS_SUCCESS) {
            // The stored names are the requested ones as given, including any that had no matching
            // folder.
            message.setLabels(labels);
            dbm.updateEmailMessage(message);
        }
        return getResult(status, message.getId());
    }

    private List<String> labelIds(String[] names) {
        List<String> ids = new ArrayList<>();
        // A null name array yields an empty list.
        for (int i = 0; names != null && i < names.length; i++) {
            EmailFolder folder = DatabaseManager.getInstance(mContext).getCustomFolder(mAccountId, names[i]);
            if (folder != null) {
                ids.add(folder.getLabelId());
            }
        }
        return ids;
    }

    /**
     * Fetches the message raw and saves the part whose file name (or Content-ID) ends filePath.
     */
    @Override
    public int getAttachment(int folderType, String messageId, String fileReference,
                             String filePath, boolean isInline, Callback callback) {
        EmailMessage message = DatabaseManager.getInstance(mContext).getEmailMessage(mAccountId, folderType, messageId);
        if (message == null) {
            return STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
        }
        try {
            // The message is downloaded raw again on every call; only the first matching part in
            // depth-first order is saved.
            Part part = findPart(toMimeMessage(fetchMessage(message.getGmailMessageId())), filePath);
            // A match that is not a MimeBodyPart, and no match at all, both count as unable to
            // save.
            if (!(part instanceof MimeBodyPart)) {
                return STATUS_ERROR_UNABLE_TO_SAVE_ATTACHMENT;
            }
            File file = new File(filePath);
            file.getParentFile().mkdirs();
            ((MimeBodyPart) part).saveFile(file);
            return STATUS_SUCCESS;
        } catch (IOException | MessagingException e) {
            return translateError(e);
        }
    }

    private Part findPart(Part part, String filePath) throws MessagingException, IOException {
        // Walks multiparts depth-first in part order; a non-multipart part is a candidate only if
        // it is a BodyPart, which excludes the top-level message itself.
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                Part found = findPart(multipart.getBodyPart(i), filePath);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return part instanceof BodyPart && isSpecifiedByPath((BodyPart) part, filePath) ? part : null;
    }

    /**
     * Searches the folder's label (all mail for folder 5) on the server with a Gmail query: field
     * bits 1 subject, 2 from, 4 to/cc/bcc, 8 the text anywhere. The messages found are stored and
     * linked to the search folder (10); the bundle's message_count is how many.
     */
    @Override
    public Bundle searchFolder(int folderType, int field, String text, int maxResults) {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailFolder folder = dbm.getFolder(mAccountId, folderType);
        if (folder == null) {
            return getResult(STATUS_ERROR_FOLDER_DOES_NOT_EXIST);
        }
        // Makes sure the search folder (type 10) exists before it is read back.
        initializeFolder(mContext, mAccountId, null, 10);
        EmailFolder results = dbm.getFolder(mAccountId, EmailFolder.FOLDER_TYPE_SEARCH);
        // Double quotes are stripped from the text so it stays one quoted phrase: say "a"b"
        // becomes "ab".
        String phrase = "\"" + text.replace("\"", "") + "\"";
        List<String> terms = new ArrayList<>();
        String[] fields = {"subject:", "from:", "to:", "cc:", "bcc:", ""};
        // Parallel to fields: bit 4 adds three terms (to, cc, bcc). For example, field 3 with text
        // x gives subject:"x" OR from:"x". With none of these bits set, the terms are empty and q
        // is an empty string.
        int[] bits = {1, 2, 4, 4, 4, 8};
        for (int i = 0; i < fields.length; i++) {
            if ((field & bits[i]) != 0) {
                terms.add(fields[i] + phrase);
            }
        }
        List<Long> found = new ArrayList<>();
        int status = STATUS_SUCCESS;
        try {
            StandardQueryRequest<MessageList> request = request("GET", "{userId}/messages", null, MessageList.class)
                    .addParameter("q", TextUtils.join(" OR ", terms)).addParameter("maxResults", maxResults);
            if (folder.getLabelId() != null) {
                request.addParameter("labelIds", folder.getLabelId());
            }
            for (MailMessage listed : execute(request).getMessages()) {
                EmailMessage stored = saveMessage(results, fetchMessage(listed.getId()));
                if (stored != null) {
                    found.add(stored.getId());
                }
            }
        } catch (IOException | MessagingException e) {
            status = translateError(e);
        }
        Bundle bundle = getResult(status);
        // Counts only the messages stored or found again; after an error, it is the number saved
        // before the failure.
        bundle.putInt("message_count", found.size());
        return bundle;
    }

    /**
     * Saves the new message as a Gmail draft (raw MIME, in its thread); the local copy is deleted
     * once saved. The outbox (9), a closed client or a failed request keep it locally.
     */
    @Override
    public int saveMessage(int folderType, long draftId) {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailMessage message = dbm.getNewEmailMessage(draftId);
        if (message == null) {
            return STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
        }
        // The outbox and a closed client keep the draft locally, and this still counts as success.
        if (mService == null || folderType == EmailFolder.FOLDER_TYPE_OUTBOX) {
            saveLocalMessage(mContext, mAccountId, folderType, message);
            return STATUS_SUCCESS;
        }
        byte[] mime = createMimeMessage(mContext, draftId);
        if (mime == null) {
            return STATUS_ERROR_UNABLE_TO_BUILD_MESSAGE;
        }
        try {
            // Gmail expects raw messages in URL-safe Base64; NO_WRAP keeps line breaks out of the
            // string.
            MailMessage raw = new MailMessage().setRaw(Base64.encodeToString(mime, Base64.URL_SAFE | Base64.NO_WRAP))
                    .setThreadId(message.getGmailThreadId());
            execute(request("POST", "{userId}/drafts", new MessageEnvelope().setMessage(raw), MessageEnvelope.class));
        } catch (IOException e) {
            // On failure, the draft is kept locally before the error status is returned.
            saveLocalMessage(mContext, mAccountId, folderType, message);
            return translateError(e);
        }
        // The local copy is deleted only after the server accepted the draft.
        dbm.deleteEmailMessage(message);
        return STATUS_SUCCESS;
    }

    /**
     * Sends the new message as raw MIME; Gmail files it under SENT. The local copy is deleted
     * once sent.
     */
    @Override
    public int sendMessage(long draftId) {
        byte[] mime = createMimeMessage(mContext, draftId);
        if (mime == null) {
            return STATUS_ERROR_UNABLE_TO_BUILD_MESSAGE;
        }
        int status;
        try {
            MailMessage raw = new MailMessage().setRaw(Base64.encodeToString(mime,
                    Base64.URL_SAFE | Base64.NO_WRAP));
            execute(request("POST", "{userId}/messages/send", raw, MailMessage.class));
            DatabaseManager dbm = DatabaseManager.getInstance(mContext);
            // The new message is reloaded after sending and deleted only if it still exists.
            EmailMessage sent = dbm.getNewEmailMessage(draftId);
            if (sent != null) {
                dbm.deleteEmailMessage(sent);
            }
            status = STATUS_SUCCESS;
        } catch (IOException e) {
            status = translateError(e);
        }
        Bundle result = new Bundle();
        // The listeners get the draft id, not a stored message id.
        result.putLong("email_id", draftId);
        notifyListeners(OPERATION_MAIL_SEND, status, result);
        return status;
    }

    /**
     * Turns a null label into an empty list, so callers can pass a single label or none.
     */
    private int modifyLabels(EmailMessage message, String addLabel, String removeLabel) {
        return modifyLabels(message,
                addLabel == null ? Collections.<String>emptyList() : Collections.singletonList(addLabel),
                removeLabel == null ? Collections.<String>emptyList() : Collections.singletonList(removeLabel));
    }

    private int modifyLabels(EmailMessage message, List<String> addLabels, List<String> removeLabels) {
        ModifyLabelsRequest body = new ModifyLabelsRequest().setAddLabelIds(addLabels).setRemoveLabelIds(removeLabels);
        try {
            execute(request("POST", "{userId}/messages/{id}/modify", body, MailMessage.class)
                    .addParameter("id", message.getGmailMessageId()));
            return STATUS_SUCCESS;
        } catch (IOException e) {
            return translateError(e);
        }
    }

    private MailMessage fetchMessage(String id) throws IOException {
        // format=raw returns the whole RFC 822 message in the raw field, which toMimeMessage
        // decodes.
        return execute(request("GET", "{userId}/messages/{id}", null, MailMessage.class)
                .addParameter("id", id).addParameter("format", "raw"));
    }

    /**
     * Stores a fetched message once (keyed by its Gmail id) and links it to the folder. Returns
     * it, or null when it could not be stored.
     */
    private EmailMessage saveMessage(EmailFolder folder, MailMessage gmailMessage) throws MessagingException, IOException {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        // A message already stored under this Gmail id, for example from another folder, is not
        // parsed again; only its labels are refreshed.
        EmailMessage message = dbm.getEmailMessageWithGmailMessageId(gmailMessage.getId());
        if (message == null) {
            MimeMessage mime = toMimeMessage(gmailMessage);
            message = new EmailMessage();
            String messageId = mime.getMessageID();
            // Without a Message-ID header, an id is built from the Gmail id and the account
            // address.
            message.setMessageId(messageId != null ? messageId : createMessageId(null, gmailMessage.getId(), mEmailAddress));
            message.setSubject(mime.getSubject());
            Date sent = mime.getSentDate();
            if (sent == null && gmailMessage.getInternalDate() != null) {
                // Without a Date header, Gmail's internal date in epoch milliseconds is used, and
                // the current time as a last resort.
                sent = new Date(gmailMessage.getInternalDate());
            }
            message.setSentDate(sent != null ? sent : new Date());
            message.setGmailMessageId(gmailMessage.getId());
            message.setGmailThreadId(gmailMessage.getThreadId());
            if (gmailMessage.getHistoryId() != null) {
                message.setGmailHistoryId(gmailMessage.getHistoryId().toString());
            }
            applyLabels(message, gmailMessage.getLabelIds());
            // The message must be stored as one row before addresses are added, because they refer
            // to it; if it is not, nothing is linked and null is returned.
            if (dbm.addEmailMessage(message) != 1) {
                return null;
            }
            addAddresses(message, 0, mime.getFrom());
            addAddresses(message, 1, mime.getRecipients(Message.RecipientType.TO));
            addAddresses(message, 2, mime.getRecipients(Message.RecipientType.CC));
            addAddresses(message, 3, mime.getRecipients(Message.RecipientType.BCC));
            addAddresses(message, 4, mime.getReplyTo());
            parseMimeMessage(mContext, mime, message);
        } else {
            applyLabels(message, gmailMessage.getLabelIds());
            dbm.updateEmailMessage(message);
        }
        // One link per folder and message, so saving the same message twice into a folder adds no
        // second link.
        if (dbm.getFolderMessageLink(folder, message) == null) {
            dbm.addFolderMessageLink(new FolderMessageLink(gmailMessage.getId(), folder.getType(), folder, message));
        }
        return message;
    }

    /**
     * Read and star from UNREAD and STARRED; the user labels, known as custom folders, by name.
     */
    private void applyLabels(EmailMessage message, List<String> labelIds) {
        // A null label list means not unread, not starred and no user labels.
        List<String> labels = labelIds == null ? Collections.<String>emptyList() : labelIds;
        message.setIsUnread(labels.contains("UNREAD"));
        message.setIsFlagged(labels.contains("STARRED"));
        List<String> custom = new ArrayList<>();
        for (String label : labels) {
            EmailFolder folder = DatabaseManager.getInstance(mContext).getFolderWithLabelId(mAccountId, label);
            // Only folders of custom type count; the label is stored as the folder's full path
            // name.
            if (folder != null && folder.getType() >= EmailFolder.FOLDER_TYPE_CUSTOM) {
                custom.add(folder.getFullPathName());
            }
        }
        message.setLabels(custom.toArray(new String[0]));
    }

    /**
     * The first address only for From (0) and Reply-To (4), every one for To, Cc and Bcc.
     */
    private void addAddresses(EmailMessage message, int type, Address[] addresses) {
        if (addresses == null) {
            return;
        }
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        // Addresses that are not InternetAddress are skipped, so the first InternetAddress becomes
        // From or Reply-To.
        for (Address address : addresses) {
            if (!(address instanceof InternetAddress)) {
                continue;
            }
            InternetAddress internetAddress = (InternetAddress) address;
            MessageAddress messageAddress = new MessageAddress(message, type, false,
                    internetAddress.getPersonal(), internetAddress.getAddress());
            dbm.addMessageAddress(messageAddress);
            if (type == 0 || type == 4) {
                if (type == 0) {
                    message.setFrom(messageAddress);
                } else {
                    message.setReplyTo(messageAddress);
                }
                // The address is stored before the break, so exactly one From and one Reply-To row
                // is kept.
                break;
            }
        }
    }

    private static MimeMessage toMimeMessage(MailMessage gmailMessage) throws MessagingException {
        // Must decode with URL_SAFE to match the Base64 alphabet Gmail uses for raw.
        byte[] bytes = Base64.decode(gmailMessage.getRaw(), Base64.URL_SAFE);
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes));
    }

    private <T> StandardQueryRequest<T> request(String method, String path, Object content, Class<T> type) {
        // The empty braces create an anonymous subclass of StandardQueryRequest.
        StandardQueryRequest<T> request = new StandardQueryRequest<T>(mService, method, path, content, type) {
        };
        request.addParameter("userId", USER);
        return request;
    }

    /**
     * Runs the request with the account's token; on 401 the token is renewed once and the
     * request run again.
     */
    private <T> T execute(StandardQueryRequest<T> request) throws IOException {
        if (mService == null) {
            throw new IOException("client is closed");
        }
        // The header is set on every call, so a token renewed by another request is picked up.
        request.getRequestHeaders().put("Authorization", "Bearer " + mAccessToken);
        try {
            return request.execute();
        } catch (ServiceException e) {
            // Any error other than 401, or a failed renewal, is rethrown unchanged. A second 401
            // after renewal escapes from the retry below.
            if (errorCode(e) != 401 || refreshToken(mAccessToken) != STATUS_SUCCESS) {
                throw e;
            }
            request.getRequestHeaders().put("Authorization", "Bearer " + mAccessToken);
            return request.execute();
        }
    }

    private static int errorCode(ServiceException e) {
        // Without a response body, the code is 0, which never matches 401 or 404.
        return e.getBody() == null ? 0 : e.getBody().getStatusCode();
    }

    /**
     * 401 that a new token did not cure is a failed sign-in; other API errors fail the operation;
     * other I/O is a lost connection.
     */
    private static int translateError(Exception e) {
        Log.w(TAG, "request failed", e);
        // The ServiceException test comes first, so an API error with a status is never reported
        // as a lost connection.
        if (e instanceof ServiceException) {
            return errorCode((ServiceException) e) == 401
                    ? STATUS_ERROR_AUTHENTICATION_FAILED : STATUS_ERROR_OPERATION_FAILURE;
        }
        if (e instanceof IOException) {
            return STATUS_ERROR_HTTP_REQUEST_FAILURE;
        }
        // Reached by MessagingException and other non-I/O failures, such as a MIME parse error.
        return STATUS_ERROR_UNABLE_GET_CONTENT;
    }

    /**
     * Gets a token for the account, clearing the rejected one first. A user-recoverable refusal
     * is handed to the listeners (OPERATION_USER_RECOVERABLE_AUTH) with the intent that asks the
     * user.
     */
    private int refreshToken(String rejectedToken) {
        try {
            // With baseUrl set, the rejected token is ignored and a fresh one is requested from
            // that server.
            if (baseUrl != null) {
                mAccessToken = requestStandInToken(mEmailAddress);
                return STATUS_SUCCESS;
            }
            Account account = AccountAuthChecker.getAccount(mContext, mEmailAddress);
            if (account == null) {
                return STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
            }
            if (rejectedToken != null) {
                // The rejected token is cleared first; otherwise getToken could hand the same
                // cached token back.
                GoogleAuthUtil.clearToken(mContext, rejectedToken);
            }
            mAccessToken = GoogleAuthUtil.getToken(mContext, account, SCOPE);
            return STATUS_SUCCESS;
        } catch (UserRecoverableAuthException e) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("user_recoverable_auth_intent", e.getIntent());
            notifyListeners(OPERATION_USER_RECOVERABLE_AUTH, STATUS_ERROR_OPERATION_FAILURE, bundle);
            return STATUS_ERROR_OPERATION_FAILURE;
        } catch (GoogleAuthException e) {
            Log.w(TAG, "unable to get token", e);
            return STATUS_ERROR_AUTHENTICATION_FAILED;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "unable to get token", e);
            return STATUS_ERROR_HTTP_REQUEST_FAILURE;
        }
    }

    /**
     * The stand-in sign-in: a form POST of the account name to <baseUrl>token, answered with
     * {"access_token"}; GoogleTokenFetcher takes its tokens there too.
     */
    public static String requestStandInToken(String user) throws IOException, JSONException {
        // baseUrl must end with a slash so that "token" is appended as its own path segment.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "token").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // The form body is username and scope, each URL-encoded as UTF-8.
            out.write(("username=" + URLEncoder.encode(user, "UTF-8")
                    + "&scope=" + URLEncoder.encode(SCOPE, "UTF-8")).getBytes("UTF-8"));
        }
        // Any status other than 200 becomes an IOException, which refreshToken reports as an HTTP
        // request failure.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("token endpoint answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // getString throws JSONException when access_token is missing, so a body without it is
            // a failed sign-in, never a null token.
            return new JSONObject(body.toString("UTF-8")).getString("access_token");
        }
    }
}
