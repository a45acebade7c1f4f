/*
 * Implements the mail client for one account on Microsoft Graph. Each operation reads local rows
 * through DatabaseManager, sends Graph requests through the SDK client, writes the outcome back,
 * and reports it through status codes, result Bundles and listener notices. The object is also the
 * client's authentication provider, so every request carries the token that open loaded;
 * open(long) also sets the account id that the other operations read. Message sync keeps a
 * per-folder sync key, which is a delta or next-page link; getMessages applies one page and hands
 * later pages to getAllMessagesInFolder on a background thread. Folder sync switches the shared
 * client to the beta root and restores v1.0 on each return.
 */
package com.garnelin.cirrusinsight.mail.microsoftgraphapi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.mail.AttachmentCache;
import com.garnelin.cirrusinsight.mail.MailClient;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.mail.database.MessageSinglePart;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.IBaseCollectionPage;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.Attachment;
import com.microsoft.graph.models.extensions.EmailAddress;
import com.microsoft.graph.models.extensions.FileAttachment;
import com.microsoft.graph.models.extensions.FollowupFlag;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.ItemBody;
import com.microsoft.graph.models.extensions.MailFolder;
import com.microsoft.graph.models.extensions.Message;
import com.microsoft.graph.models.extensions.Recipient;
import com.microsoft.graph.models.generated.BodyType;
import com.microsoft.graph.models.generated.FollowupFlagStatus;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.extensions.AttachmentCollectionPage;
import com.microsoft.graph.requests.extensions.AttachmentCollectionResponse;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IMailFolderDeltaCollectionRequest;
import com.microsoft.graph.requests.extensions.IMailFolderDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IMessageCollectionPage;
import com.microsoft.graph.requests.extensions.IMessageCollectionRequest;
import com.microsoft.graph.requests.extensions.IMessageDeltaCollectionPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okio.BufferedSource;
import okio.Okio;

import unnamed.CrashReporter;
import unnamed.Finishable;
import com.google.gson.FieldAttributes;
import com.google.gson.ExclusionStrategy;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import unnamed.ServiceException;
import unnamed.TitleCase;

/**
 * Extends MailClient, which supplies mAccountId, the STATUS_ and OPERATION_ constants, getResult,
 * notifyListeners and saveLocalMessage. Implementing IAuthenticationProvider lets the constructor
 * hand this object to the Graph client builder, so that client calls back into
 * authenticateRequest.
 */
public class MicrosoftGraphApiMailClient extends MailClient implements IAuthenticationProvider {

    private static final String TAG =
            MicrosoftGraphApiMailClient.class.getSimpleName();

    /**
     * Always the application context (see the constructor), so the shared INSTANCE does not keep
     * an Activity alive.
     */
    private Context mContext = null;
    /**
     * Built once in the constructor and set to null by close. getAllMessagesInFolder and
     * saveMessage are the methods that test for that null.
     */
    private IGraphServiceClient mClient = null;

    /**
     * Bearer token copied from the stored credentials by open(String, String). authenticateRequest
     * reads it at request time, so a later open changes the token for every following request.
     */
    private String mAccessToken = null;

    /**
     * Lazily created shared instance. getInstance is static synchronized, so two threads that call
     * it first at the same moment still get one object.
     */
    private static MicrosoftGraphApiMailClient INSTANCE = null;

    /**
     * When set, e.g. to "http://127.0.0.1:8081" for the stand-in in stubs/graph-server, it replaces
     * the scheme, host and port of the Graph service root. Null, the default, uses
     * graph.microsoft.com.
     */
    public static volatile String baseUrl;

    private static String serviceRoot(String root) {
        return baseUrl == null ? root : root.replaceFirst("^https://[^/]+", baseUrl);
    }

    /**
     * The context is used only when the instance is first created; later calls return the same
     * object and ignore their argument.
     */
    public static synchronized MicrosoftGraphApiMailClient getInstance(
            Context context) {
        if (INSTANCE == null) {
            INSTANCE = new MicrosoftGraphApiMailClient(context);
        }

        return INSTANCE;
    }

    /**
     * Creates an independent client that shares no Graph client, token or account with the
     * singleton.
     */
    public static MicrosoftGraphApiMailClient newInstance(Context context) {
        return new MicrosoftGraphApiMailClient(context);
    }

    /**
     * Case-insensitive match against the string form of
     * EmailAccount.AccountType.MICROSOFT_GRAPH_API. open(long) uses it to reject accounts of other
     * types.
     */
    public static boolean isValidAccountType(String type) {
        return type.equalsIgnoreCase(
                EmailAccount.AccountType.MICROSOFT_GRAPH_API.toString());
    }

    /**
     * Builds the SDK client with this object as its authentication provider, so no token is needed
     * at construction; open supplies it later.
     */
    private MicrosoftGraphApiMailClient(Context context) {
        mContext = context.getApplicationContext();
        mClient = GraphServiceClient
                .builder()
                .authenticationProvider(this)
                .buildClient();
        // Applies the baseUrl override to the SDK's default root once. syncFolders sets the root
        // again each time it switches between beta and v1.0.
        mClient.setServiceRoot(serviceRoot(mClient.getServiceRoot()));
    }

    /**
     * The SDK calls this for each outgoing request; it adds an Authorization header made of
     * "Bearer " plus the current token.
     */
    @Override
    public void authenticateRequest(IHttpRequest request) {
        String authHeader = "Bearer " + mAccessToken;
        request.addHeader("Authorization", authHeader);
    }

    /**
     * Only drops the Graph client and reports 0; the token and mAccountId stay. After this,
     * getAllMessagesInFolder returns STATUS_ERROR_PROVISIONING and saveMessage falls back to a
     * local save.
     */
    @Override
    public int close() {
        log("close");

        mClient = null;
        return 0;
    }

    /**
     * Removes or archives one message on the server, then mirrors the change locally. Archiving
     * moves the message to the archive folder. Otherwise the message is moved to trash, or deleted
     * outright when it already sits in trash or drafts. The Bundle carries a status and the
     * message's row id, or -1 when no local row matches folderType and uid.
     */
    @Override
    public Bundle deleteMessage(int folderType, String uid, boolean archive) {
        log("deleteMessage: folderType=" + folderType
                + ", uid=" + uid
                + ", isArchive=" + archive);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);

        EmailMessage message =
                dbm.getEmailMessage(mAccountId, folderType, uid);
        if (message == null) {
            return getResult(STATUS_ERROR_MESSAGE_DOES_NOT_EXIST, -1L);
        }

        // The archive path needs the local archive folder to learn the server id to move to.
        // Without that folder nothing is sent and the folder error is returned with the message
        // id.
        if (archive) {
            EmailFolder archiveFolder =
                    dbm.getFolder(mAccountId, EmailFolder.FOLDER_TYPE_ARCHIVE);
            if (archiveFolder == null) {
                return getResult(STATUS_ERROR_FOLDER_DOES_NOT_EXIST, message.getId());
            }

            // Any failure of the archive move, a 404 included, returns before any local state
            // changes.
            try {
                mClient
                        .me()
                        .messages(uid)
                        .move(archiveFolder.getServerId())
                        .buildRequest()
                        .post();
            } catch (Exception e) {
                return getResult(handleApiException(e), message.getId());
            }

            // The link is removed only for folders other than All Mail, as moveMessage also does.
            // The message row itself is kept, since the message still exists on the server in the
            // archive.
            if (folderType != EmailFolder.FOLDER_TYPE_ALL_MAIL) {
                FolderMessageLink link =
                        dbm.getFolderMessageLink(mAccountId, folderType, uid);
                if (link != null) {
                    dbm.deleteFolderMessageLink(link);
                }

                EmailFolder folder =
                        dbm.getFolder(mAccountId, folderType);
                // The count is lowered only when the message was unread and the count is positive,
                // so it cannot drop below zero; for example, a count of 0 stays 0.
                if ((folder != null) && message.isUnread()
                        && (folder.getUnreadMessageCount() > 0)) {
                    folder.setUnreadMessageCount(
                            folder.getUnreadMessageCount() - 1);
                    dbm.updateFolder(folder);
                }
            }
        } else {
            // Messages already in trash or drafts are deleted for good; in every other folder a
            // delete is a move to the trash folder.
            boolean permanentlyDelete = false;
            if ((folderType == EmailFolder.FOLDER_TYPE_TRASH)
                    || (folderType == EmailFolder.FOLDER_TYPE_DRAFTS)) {
                permanentlyDelete = true;
            }

            try {
                if (permanentlyDelete) {
                    mClient
                            .me()
                            .messages(uid)
                            .buildRequest()
                            .delete();
                } else {
                    // If there is no local trash folder, getServerId throws inside the try. That
                    // is not a 404, so the call returns the handleApiException code,
                    // STATUS_ERROR_OPERATION_FAILURE.
                    EmailFolder trashFolder =
                            dbm.getFolder(mAccountId, EmailFolder.FOLDER_TYPE_TRASH);
                    mClient
                            .me()
                            .messages(uid)
                            .move(trashFolder.getServerId())
                            .buildRequest()
                            .post();
                }
            } catch (Exception e) {
                // A 404 means the server no longer has the message. It counts as success here, so
                // the local cleanup below still runs; any other failure returns before the
                // database is touched.
                if (!isMessageNotFoundException(e)) {
                    return getResult(handleApiException(e), message.getId());
                }
            }

            // A permanent delete drops the message row. A move to trash only drops the message's
            // link to the source folder and leaves the row in place.
            if (permanentlyDelete) {
                dbm.deleteEmailMessage(message);
            } else {
                FolderMessageLink link =
                        dbm.getFolderMessageLink(mAccountId, folderType, uid);
                if (link != null) {
                    dbm.deleteFolderMessageLink(link);
                }
            }

            // Unlike the archive path, this count adjustment runs for every folder type, All Mail
            // included.
            EmailFolder folder =
                    dbm.getFolder(mAccountId, folderType);
            if ((folder != null) && message.isUnread()
                    && (folder.getUnreadMessageCount() > 0)) {
                folder.setUnreadMessageCount(
                        folder.getUnreadMessageCount() - 1);
                dbm.updateFolder(folder);
            }
        }

        return getResult(0, message.getId());
    }

    /**
     * True only when the exception is an instance of the ServiceException imported from unnamed
     * and its body reports status code 404.
     */
    private boolean isMessageNotFoundException(Exception e) {
        return ((e instanceof ServiceException)
                && (((ServiceException)e).getBody().getStatusCode() == 404));
    }

    /**
     * Downloads one attachment, identified by message uid and attachment id (partId), and writes
     * its bytes to path after creating missing parent directories. Returns 0 on success and the
     * handleApiException code when the request fails. Returns
     * STATUS_ERROR_UNABLE_TO_SAVE_ATTACHMENT when the attachment is not a FileAttachment or the
     * write fails.
     */
    @Override
    public int getAttachment(int folderType,
                             String uid,
                             String partId,
                             String path,
                             boolean isTemp,
                             Callback callback) {
        log("getAttachment: folderType=" + folderType
                + ", uid=" + uid
                + ", fileReference=" + partId
                + ", filePath=" + path + ", isInline=" + isTemp);

        File attEstFile = new File(path);
        File parentEstDir = attEstFile.getParentFile();
        if (parentEstDir != null && !parentEstDir.exists()) {
            parentEstDir.mkdirs();
        }

        com.microsoft.graph.models.extensions.Attachment attachment = null;

        try {
            attachment = mClient.me().messages(uid).attachments(partId)
                    .buildRequest().get();
        } catch (Exception e) {
            return handleApiException(e);
        }

        // In the Graph model only file attachments carry contentBytes; item and reference
        // attachments fall through to the save error.
        if (attachment instanceof FileAttachment) {
            FileAttachment attToSave = (FileAttachment) attachment;

            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(attEstFile);
                // The whole attachment is held in memory and written in one call. The finally
                // block closes the stream whether or not the write succeeded, and the return of 0
                // completes after that close.
                outputStream.write(attToSave.contentBytes);
                return 0;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return STATUS_ERROR_UNABLE_TO_SAVE_ATTACHMENT;
    }

    /**
     * Resyncs the server folder list and, only on success, adds the two local folders All Mail and
     * Outbox with localized names. syncFolders skips these two types when it clears the folder
     * table, so later syncs keep them.
     */
    @Override
    public int getFolders() {
        log("getFolders");

        int result = syncFolders();
        if (result == 0) {
            DatabaseManager dbm = DatabaseManager.getInstance(mContext);
            dbm.addFolder(mAccountId,
                    EmailFolder.FOLDER_TYPE_ALL_MAIL,
                    mContext.getString(R.string.folder_all_mail));
            dbm.addFolder(mAccountId,
                    EmailFolder.FOLDER_TYPE_OUTBOX,
                    mContext.getString(R.string.folder_outbox));
        }

        return result;
    }

    /**
     * Loads the full content of one stored message. If the message already has a body preview, it
     * is returned without a request. Otherwise the message is fetched with attachments expanded,
     * the attachment parts and the body part are stored, and the row is updated. The Bundle holds
     * the status and the row id, or -1 on failure.
     */
    @Override
    public Bundle getMessageContent(int folderType, String uid) {
        log("getMessageContent: folderType=" + folderType
                + ", uid=" + uid + " (" + uid + ")");

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);

        EmailMessage message =
                dbm.getEmailMessage(mAccountId, folderType, uid);
        if (message == null) {
            return getResult(STATUS_ERROR_MESSAGE_DOES_NOT_EXIST, -1L);
        }

        log("- message db id=" + message.getId());

        // A non-null preview is the only test of whether the content was loaded before.
        // parseMicrosoftMessage sets it from the server's bodyPreview when it first saves a
        // message.
        if (message.getBodyPreview() != null) {
            return getResult(0, message.getId());
        }

        Message microsoftMessage = null;
        try {
            // The request uses the Graph message id kept in the GmailMessageId column, not the uid
            // passed in.
            microsoftMessage = mClient
                    .me()
                    .messages(message.getGmailMessageId())
                    .buildRequest()
                    .expand("attachments")
                    .get();
        } catch (Exception e) {
            return getResult(handleApiException(e), -1L);
        }

        // Only the first page of the expanded attachment collection is read.
        if (microsoftMessage.attachments != null
                && microsoftMessage.attachments.getCurrentPage() != null
                && microsoftMessage.attachments.getCurrentPage().size() > 0) {
            parseMultiPart(microsoftMessage.attachments.getCurrentPage(),
                    message);
        }

        if (microsoftMessage.body != null) {
            addBodyPart(microsoftMessage.body, message);
        }

        dbm.updateEmailMessage(message);
        return getResult(0, message.getId());
    }

    @Override
    public int getMessages(final int folderType, final int messageStatus) {
        log("getMessages: folderType=" + folderType
                + ", messageFilter=" + messageStatus);

        // Public entry point. It runs the sync below with a callback that, after new conversations
        // are fetched, reports OPERATION_MAIL_ADD with the folder type and filter. Because a
        // callback is passed, this notice replaces the sync's final notifyRefreshMessagesComplete.
        // Early returns, such as when nothing new arrived, never reach the callback.
        return getMessages(folderType, messageStatus, new Finishable() {
            @Override
            public void finish() {
                Bundle bundle = new Bundle();
                bundle.putInt("folder_type", folderType);
                bundle.putInt("message_filter", messageStatus);
                notifyListeners(OPERATION_MAIL_ADD,
                        0,
                        bundle);
            }
        });
    }

    /*
     * Syncs the folder starting from its stored sync key.
     */
    private synchronized int getMessages(final int folderType,
                                         final int messageStatus,
                                         final Finishable onFinishCallback) {
        // Fetches one page of changes for the folder and sorts each entry into deletion, update or
        // new conversation. It then applies deletions and updates to the local rows and the unread
        // count, and downloads every new conversation. Further pages go to getAllMessagesInFolder
        // on a background thread; both methods are synchronized on this object, so that thread
        // waits until this call returns. Returns 1 after the conversation loop has run, or a
        // STATUS_ code otherwise.
        log("getMessages: folderType=" + folderType
                + ", messageFilter=" + messageStatus);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailFolder folder = dbm.getFolder(mAccountId, folderType);

        if (folder == null) {
            return STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }

        // Folders other than All Mail must have a server label id; a folder row without one is
        // treated as missing.
        if ((folder.getLabelId() == null) && (folderType != EmailFolder.FOLDER_TYPE_ALL_MAIL)) {
            return STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }

        // The key is a full Graph link, a delta link or @odata.nextLink saved by an earlier call.
        // It is null or empty before the first sync.
        String folderSyncKey = folder.getSyncKey();

        // threadIds collects conversation ids to download. The two maps are keyed by Graph message
        // id, so an id that appears twice on a page keeps only its last entry.
        Set<String> threadIds = new HashSet<>();
        Map<String, Message> deletions = new HashMap<>();
        Map<String, Message> updates = new HashMap<>();

        IBaseCollectionPage micrsoftMessages = null;
        try {
            // All Mail lists /me/messages and follows its next-page link; other folders use the
            // folder's messages delta query, resumed with the stored key when there is one. Every
            // variant selects the same five fields, and the classification below relies on which
            // of them are present.
            if (folderType == EmailFolder.FOLDER_TYPE_ALL_MAIL) {
                if ((folderSyncKey != null) && (folderSyncKey.length() > 0)) {
                    // The stored link is passed to customRequest as the request URL, so listing
                    // continues where the previous page ended.
                    micrsoftMessages =
                            mClient
                                    .customRequest(folderSyncKey,
                                            IMessageCollectionPage.class)
                                    .buildRequest()
                                    .select(
                                            "subject,id,isRead,conversationId,createdDateTime")
                                    .get();
                } else {
                    micrsoftMessages =
                            mClient
                                    .me()
                                    .messages()
                                    .buildRequest()
                                    .select(
                                            "subject,id,isRead,conversationId,createdDateTime")
                                    .get();
                }
            } else {
                if ((folderSyncKey != null) && (folderSyncKey.length() > 0)) {
                    micrsoftMessages =
                            mClient
                                    .me()
                                    .mailFolders(folder.getServerId())
                                    .messages()
                                    .delta(folderSyncKey)
                                    .buildRequest()
                                    .select(
                                            "subject,id,isRead,conversationId,createdDateTime")
                                    .get();
                } else {
                    micrsoftMessages =
                            mClient
                                    .me()
                                    .mailFolders(folder.getServerId())
                                    .messages()
                                    .delta()
                                    .buildRequest()
                                    .select(
                                            "subject,id,isRead,conversationId,createdDateTime")
                                    .get();
                }
            }
        } catch (ClientException ex) {
            CrashReporter.logException(ex);

            // A 401 means the token has expired. It is reported to the caller without touching the
            // folder or its key.
            if (ex instanceof GraphServiceException) {
                if (((GraphServiceException) ex).getResponseCode() == 401) {
                    return STATUS_ERROR_OAUTH_TOKEN_EXPIRED;
                } else if (((GraphServiceException) ex).getResponseCode() == 410) {
                    // the sync key is no longer valid: start over without it
                    folder.setSyncKey(null);
                    dbm.updateFolder(folder);

                    // The retry runs with a null key, so it takes the unkeyed branch above, and
                    // its result becomes this call's result.
                    return getMessages(folderType, messageStatus, onFinishCallback);
                }
            }

            // Any other client error is logged and reported as a generic failure; the folder and
            // its sync key stay unchanged.
            return STATUS_ERROR_OPERATION_FAILURE;
        }

        if (micrsoftMessages != null) {
            String deltaLink = null;
            List<Message> returnedMessages = null;
            // Delta pages expose deltaLink(). A plain message page has none, so its key comes from
            // @odata.nextLink below.
            if (micrsoftMessages instanceof IMessageDeltaCollectionPage) {
                deltaLink = ((IMessageDeltaCollectionPage) micrsoftMessages).deltaLink();
                returnedMessages = ((IMessageDeltaCollectionPage) micrsoftMessages).getCurrentPage();
            } else if (micrsoftMessages instanceof IMessageCollectionPage) {
                returnedMessages = ((IMessageCollectionPage) micrsoftMessages).getCurrentPage();
            }

            // A delta page that is not the last carries only @odata.nextLink, which becomes the
            // key; the last delta page carries the delta link. With neither link the key becomes
            // null, and the next call starts again from the unkeyed query.
            if (deltaLink == null) {
                JsonElement member = micrsoftMessages.getRawObject().get("@odata.nextLink");
                deltaLink = (member == null) ? null : member.getAsString();
            }

            // The key is saved before the page is applied, so a failure later in this method does
            // not replay the same page on the next call.
            folder.setSyncKey(deltaLink);
            dbm.updateFolder(folder);

            if ((returnedMessages != null) && (returnedMessages.size() > 0)) {
                for (Message microsoftMessage : returnedMessages) {
                    final String id = microsoftMessage.id;

                    // The raw JSON is checked instead of the typed fields because a delta entry
                    // carries only the properties that changed or were selected.
                    final JsonObject rawObject = microsoftMessage.getRawObject();
                    final JsonElement deleted = rawObject.get("@removed");
                    // An @removed entry marks the message as gone, and any update already queued
                    // for the same id is discarded.
                    if (deleted != null) {
                        deletions.put(id, microsoftMessage);
                        updates.remove(id);
                    } else {
                        final JsonElement updated = rawObject.get("isRead");
                        final JsonElement added = rawObject.get("createdDateTime");
                        // An entry with isRead but no createdDateTime is treated as a read-state
                        // change on a known message; anything else is treated as new.
                        if ((updated != null) && (added == null)) {
                            updates.put(id, microsoftMessage);
                        } else {
                            // New messages are grouped by conversation. A conversation is queued
                            // only when no stored row has a Graph id equal to its conversation id.
                            // For example, two new replies in one conversation add a single id to
                            // the set.
                            String conversationId =
                                    microsoftMessage.conversationId;
                            EmailMessage message =
                                    dbm.getEmailMessageWithGmailMessageId(
                                            conversationId);
                            if (message == null) {
                                threadIds.add(conversationId);
                            }
                        }
                    }
                }
            }
        }

        // A next link means this page was not the last. The rest is fetched by
        // getAllMessagesInFolder, which rereads the stored key and so continues from the link
        // saved above.
        boolean hasMoreMessages = (micrsoftMessages != null
                && micrsoftMessages.getRawObject().get("@odata.nextLink") != null);
        if (hasMoreMessages) {
            // AsyncTask.execute runs the Runnable on AsyncTask's shared serial executor. Because
            // getAllMessagesInFolder is synchronized on this object, it starts only after this
            // method returns.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    getAllMessagesInFolder(folderType, messageStatus);
                }
            });
        }

        List<Long> addedMessageIds = new ArrayList<>();
        List<Long> deletedMessageIds = new ArrayList<>();
        List<Long> updatedMessageIds = new ArrayList<>();

        // Each deleted message is removed together with all of its folder links; only messages
        // that were unread lower the folder's count.
        int deleteCount = 0;
        for (Message microsoftMessage : deletions.values()) {
            EmailMessage message =
                    dbm.getEmailMessageWithGmailMessageId(microsoftMessage.id);
            if (message != null) {
                log("- deleted: " + message.getGmailMessageId());
                removeMessageFromFolder(message, folder);
                deletedMessageIds.add(message.getId());
                if (message.isUnread()) {
                    deleteCount++;
                }
            }
        }

        // For example, a count of 3 with two unread deletions gives 1; a count of 1 with two gives
        // max(-1, 0) = 0.
        if (deleteCount > 0) {
            folder.setUnreadMessageCount(Math.max(
                    folder.getUnreadMessageCount() - deleteCount, 0));
            dbm.updateFolder(folder);
        }

        // The count is copied into a local counter so the update loop can move it up or down
        // before it is clamped and saved once.
        final AtomicInteger unreadMessageCount = new AtomicInteger();
        unreadMessageCount.set(folder.getUnreadMessageCount());

        // Deletions alone do not continue the sync. With no new conversations and no updates,
        // listeners get only the deleted ids and the call returns STATUS_ERROR_NO_DATA_AVAILABLE
        // without calling the callback.
        int threadIdsSize = threadIds.size() + updates.size();
        if (threadIdsSize == 0) {
            notifyRefreshMessagesComplete(
                    folder.getType(),
                    null,
                    toLongArray(deletedMessageIds),
                    null);
            return STATUS_ERROR_NO_DATA_AVAILABLE;
        }

        // Each update copies the read state and flag from the entry, and a missing flag counts as
        // not flagged. A message whose read state flips moves the counter by one. For example,
        // with a count of 2, one message read on the server and another marked unread leave the
        // count at 2.
        for (Message microsoftMessage : updates.values()) {
            EmailMessage message =
                    dbm.getEmailMessageWithGmailMessageId(microsoftMessage.id);
            if (message != null) {
                log("- updated: " + message.getGmailMessageId());
                boolean wasUnread = message.isUnread();
                message.setIsUnread(!microsoftMessage.isRead);
                final FollowupFlag microsoftFlag = microsoftMessage.flag;
                message.setIsFlagged((microsoftFlag != null)
                        ? (microsoftFlag.flagStatus == FollowupFlagStatus.FLAGGED)
                        : false);
                dbm.updateEmailMessage(message);
                updatedMessageIds.add(message.getId());

                if (wasUnread != message.isUnread()) {
                    if (message.isUnread()) {
                        unreadMessageCount.incrementAndGet();
                    } else {
                        unreadMessageCount.decrementAndGet();
                    }
                }
            }
        }

        // Clamped at zero before it is saved.
        folder.setUnreadMessageCount(Math.max(unreadMessageCount.get(), 0));
        dbm.updateFolder(folder);

        if (threadIdsSize == 0) {
            notifyRefreshMessagesComplete(
                    folder.getType(),
                    toLongArray(addedMessageIds),
                    toLongArray(deletedMessageIds),
                    toLongArray(updatedMessageIds));
            log("- no threads to download");
            return STATUS_ERROR_NO_DATA_AVAILABLE;
        }

        log("- threadIds size: " + threadIdsSize);
        // Each new conversation is fetched with an OData $filter on conversationId, and only its
        // first page is read. The query selects the full message fields and, per attachment, only
        // name, contentType, size and isInline, so attachment bytes are not downloaded here.
        for (String threadId : threadIds) {
            List<Option> requestOptions = new ArrayList<>();
            requestOptions.add(new QueryOption("$filter",
                    "conversationId eq '" + threadId + "'"));

            try {
                IMessageCollectionPage messages =
                        mClient
                                .me()
                                .messages()
                                .buildRequest(requestOptions)
                                .select("id, conversationId, receivedDateTime, sentDateTime, " +
                                        "createdDateTime, hasAttachments, subject, body, bodyPreview, " +
                                        "sender, from, toRecipients, ccRecipients, bccRecipients, " +
                                        "replyTo, isRead, isDraft, flag")
                                .expand("attachments($select=name,contentType,size,isInline)")
                                .get();

                // Messages whose subject is IM are skipped. The third argument is true when the
                // message id differs from its conversation id, which makes parseMicrosoftMessage
                // attach the message to that conversation as thread root.
                for (Message microsoftMessage : messages.getCurrentPage()) {
                    if (!isChatMessage(microsoftMessage)) {
                        final EmailMessage saved =
                                saveMicrosoftMessage(folder, microsoftMessage,
                                        !microsoftMessage.id.equals(microsoftMessage.conversationId));
                        addedMessageIds.add(saved.getId());
                    }
                }
            } catch (Exception e) {
                // A failure on one conversation is logged and the loop continues with the next, so
                // one failing request does not stop the rest.
                CrashReporter.logException(e);
            }
        }

        dbm.updateFolder(folder);

        // A supplied callback takes over the final notice. Without one, listeners get the added,
        // deleted and updated row ids.
        if (onFinishCallback != null) {
            onFinishCallback.finish();
        } else {
            notifyRefreshMessagesComplete(folder.getType(),
                    toLongArray(addedMessageIds),
                    toLongArray(deletedMessageIds),
                    toLongArray(updatedMessageIds));
        }

        // 1 is returned once the conversation loop has run, whatever the outcome of each request
        // in it.
        return 1;
    }

    /*
     * Pages through the remaining messages of a folder.
     */
    private synchronized int getAllMessagesInFolder(final int folderType,
                                                    final int messageStatus) {
        // Walks the folder's remaining pages from the stored sync key, one request per iteration.
        // Each page is applied as in getMessages and listeners are notified after every page. The
        // loop stops when a page has no @odata.nextLink or a request fails, and returns 1 in both
        // cases.
        log("getAllMessagesInFolder: folderType=" + folderType
                + ", messageFilter=" + messageStatus);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailFolder folder = dbm.getFolder(mAccountId, folderType);

        if (folder == null) {
            return STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }

        if ((folder.getLabelId() == null) && (folderType != EmailFolder.FOLDER_TYPE_ALL_MAIL)) {
            return STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }

        if (mClient == null) {
            return STATUS_ERROR_PROVISIONING;
        }

        String folderSyncKey = folder.getSyncKey();

        // These maps live outside the loop, so each iteration reapplies the deletions and updates
        // of earlier pages as well. Rows already deleted are no longer found, and updates that
        // match the stored state do not move the counter again, but their ids are reported again.
        Map<String, Message> deletions = new HashMap<>();
        Map<String, Message> updates = new HashMap<>();

        IBaseCollectionPage microsoftMessages = null;

        // i counts messages across all pages, and firstDate holds the created time of the first
        // message seen. Together they limit how much of each page is applied below.
        int i = 0;
        Calendar firstDate = null;
        do {
            // Created fresh for each iteration, so each notice carries only the new conversations
            // and ids of its own page.
            Set<String> threadIds = new HashSet<>();
            List<Long> addedMessageIds = new ArrayList<>();
            List<Long> deletedMessageIds = new ArrayList<>();
            List<Long> updatedMessageIds = new ArrayList<>();

            try {
                if (folderType == EmailFolder.FOLDER_TYPE_ALL_MAIL) {
                    if ((folderSyncKey != null) && (folderSyncKey.length() > 0)) {
                        microsoftMessages =
                                mClient
                                        .customRequest(folderSyncKey,
                                                IMessageCollectionPage.class)
                                        .buildRequest()
                                        .select(
                                                "subject,id,isRead,conversationId,createdDateTime")
                                        .get();
                    } else {
                        microsoftMessages =
                                mClient
                                        .me()
                                        .messages()
                                        .buildRequest()
                                        .select(
                                                "subject,id,isRead,conversationId,createdDateTime")
                                        .get();
                    }
                } else {
                    if ((folderSyncKey != null) && (folderSyncKey.length() > 0)) {
                        microsoftMessages =
                                mClient
                                        .me()
                                        .mailFolders(folder.getServerId())
                                        .messages()
                                        .delta(folderSyncKey)
                                        .buildRequest()
                                        .select(
                                                "subject,id,isRead,conversationId,createdDateTime")
                                        .get();
                    } else {
                        microsoftMessages =
                                mClient
                                        .me()
                                        .mailFolders(folder.getServerId())
                                        .messages()
                                        .delta()
                                        .buildRequest()
                                        .select(
                                                "subject,id,isRead,conversationId,createdDateTime")
                                        .get();
                    }
                }
            } catch (ClientException e) {
                // A failed request clears the page. This iteration still applies the accumulated
                // maps and notifies, and then the loop ends.
                CrashReporter.logException(e);
                microsoftMessages = null;
            }

            if (microsoftMessages != null) {
                List<Message> returnedMessages = null;
                if (microsoftMessages instanceof IMessageDeltaCollectionPage) {
                    // Each page advances the key: the page's delta link when it has one, otherwise
                    // its next link, otherwise null.
                    folderSyncKey = ((IMessageDeltaCollectionPage) microsoftMessages).deltaLink();
                    returnedMessages = ((IMessageDeltaCollectionPage) microsoftMessages).getCurrentPage();
                } else if (microsoftMessages instanceof IMessageCollectionPage) {
                    returnedMessages = ((IMessageCollectionPage) microsoftMessages).getCurrentPage();
                    folderSyncKey = null;
                } else {
                    folderSyncKey = null;
                }

                if (folderSyncKey == null) {
                    JsonElement member = microsoftMessages.getRawObject().get("@odata.nextLink");
                    folderSyncKey = (member == null) ? null : member.getAsString();
                }

                // Saved on every page, so if the loop stops early, a later sync resumes from the
                // last page read.
                folder.setSyncKey(folderSyncKey);
                dbm.updateFolder(folder);

                if ((returnedMessages != null) && (returnedMessages.size() > 0)) {
                    for (Message microsoftMessage : returnedMessages) {
                        i++;

                        String id = microsoftMessage.id;

                        // remember the date of the first message
                        if (firstDate == null) {
                            firstDate = microsoftMessage.createdDateTime;
                        } else if (microsoftMessage.createdDateTime != null) {
                            // Later messages are compared with the first by whole days in either
                            // direction. If the first message has no createdDateTime, firstDate
                            // stays null and the next message becomes the reference. For example,
                            // once i reaches 201, or a message lies 91 days from the first, the
                            // break skips the rest of this page, but the outer loop still
                            // continues while the page has a next link.
                            long messageDateMs =
                                    microsoftMessage.createdDateTime.getTimeInMillis();
                            long firstDateMs = firstDate.getTimeInMillis();
                            long elapsedDays = TimeUnit.MILLISECONDS.toDays(
                                    Math.abs(messageDateMs - firstDateMs));
                            if ((elapsedDays > 90) || (i > 200)) {
                                break;
                            }
                        }

                        // Classification matches getMessages: @removed marks a deletion, isRead
                        // without createdDateTime marks an update, and anything else queues its
                        // conversation unless a row has that Graph id.
                        final JsonObject rawObject = microsoftMessage.getRawObject();
                        final JsonElement deleted = rawObject.get("@removed");
                        if (deleted != null) {
                            deletions.put(id, microsoftMessage);
                            updates.remove(id);
                        } else {
                            final JsonElement updated = rawObject.get("isRead");
                            final JsonElement added = rawObject.get("createdDateTime");
                            if ((updated != null) && (added == null)) {
                                updates.put(id, microsoftMessage);
                            } else {
                                String conversationId =
                                        microsoftMessage.conversationId;
                                EmailMessage message =
                                        dbm.getEmailMessageWithGmailMessageId(
                                                conversationId);
                                if (message == null) {
                                    threadIds.add(conversationId);
                                }
                            }
                        }
                    }
                }
            }

            int deleteCount = 0;
            for (Message microsoftMessage : deletions.values()) {
                EmailMessage message =
                        dbm.getEmailMessageWithGmailMessageId(microsoftMessage.id);
                if (message != null) {
                    log("- deleted: " + message.getGmailMessageId());
                    removeMessageFromFolder(message, folder);
                    deletedMessageIds.add(message.getId());
                    if (message.isUnread()) {
                        deleteCount++;
                    }
                }
            }

            if (deleteCount > 0) {
                folder.setUnreadMessageCount(Math.max(
                        folder.getUnreadMessageCount() - deleteCount, 0));
                dbm.updateFolder(folder);
            }

            final AtomicInteger unreadMessageCount = new AtomicInteger();
            unreadMessageCount.set(folder.getUnreadMessageCount());

            // Used only for the log line. Unlike getMessages, this method continues to the
            // conversation loop and notifies even when the value is zero.
            int threadIdsSize = threadIds.size() + updates.size();
            for (Message microsoftMessage : updates.values()) {
                EmailMessage message =
                        dbm.getEmailMessageWithGmailMessageId(microsoftMessage.id);
                if (message != null) {
                    log("- updated: " + message.getGmailMessageId());
                    boolean wasUnread = message.isUnread();
                    message.setIsUnread(!microsoftMessage.isRead);
                    final FollowupFlag microsoftFlag = microsoftMessage.flag;
                    message.setIsFlagged((microsoftFlag != null)
                            ? (microsoftFlag.flagStatus == FollowupFlagStatus.FLAGGED)
                            : false);
                    dbm.updateEmailMessage(message);
                    updatedMessageIds.add(message.getId());

                    if (wasUnread != message.isUnread()) {
                        if (message.isUnread()) {
                            unreadMessageCount.incrementAndGet();
                        } else {
                            unreadMessageCount.decrementAndGet();
                        }
                    }
                }
            }

            folder.setUnreadMessageCount(Math.max(unreadMessageCount.get(), 0));
            dbm.updateFolder(folder);

            log("- threadIds size: " + threadIdsSize);
            // Conversations are fetched and saved as in getMessages, and failures are logged per
            // conversation.
            for (String threadId : threadIds) {
                List<Option> requestOptions = new ArrayList<>();
                requestOptions.add(new QueryOption("$filter",
                        "conversationId eq '" + threadId + "'"));

                try {
                    IMessageCollectionPage messages =
                            mClient
                                    .me()
                                    .messages()
                                    .buildRequest(requestOptions)
                                    .select("id, conversationId, receivedDateTime, sentDateTime, " +
                                            "createdDateTime, hasAttachments, subject, body, bodyPreview, " +
                                            "sender, from, toRecipients, ccRecipients, bccRecipients, " +
                                            "replyTo, isRead, isDraft, flag")
                                    .expand("attachments($select=name,contentType,size,isInline)")
                                    .get();

                    for (Message microsoftMessage : messages.getCurrentPage()) {
                        if (!isChatMessage(microsoftMessage)) {
                            final EmailMessage saved =
                                    saveMicrosoftMessage(folder, microsoftMessage,
                                            !microsoftMessage.id.equals(microsoftMessage.conversationId));
                            addedMessageIds.add(saved.getId());
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }

            dbm.updateFolder(folder);

            // Listeners are notified after every page, so a long folder produces one
            // OPERATION_MAIL_REFRESH per page.
            notifyRefreshMessagesComplete(folder.getType(),
                    toLongArray(addedMessageIds),
                    toLongArray(deletedMessageIds),
                    toLongArray(updatedMessageIds));
        } while ((microsoftMessages != null)
                && (microsoftMessages.getRawObject().get("@odata.nextLink") != null));

        return 1;
    }

    /**
     * Unboxes the ids in list order; an empty list gives an empty array, not null.
     */
    private static long[] toLongArray(List<Long> list) {
        int size = list.size();
        final long[] longArray = new long[size];
        for (int i = 0; i < size; i++) {
            longArray[i] = list.get(i);
        }

        return longArray;
    }

    /**
     * Resolves each label name to a label id through the folder with that full path, skipping
     * names that have no folder, then asks the server to move the message to each of those folders
     * in order. If any move fails, the error is returned and the local labels stay unchanged,
     * although moves already made on the server remain. On success the row stores the given label
     * names exactly as passed.
     */
    @Override
    public Bundle labelMessage(String uid, int folderType, String[] labels) {
        log("labelMessage: uid=" + uid
                + ", folderType=" + folderType + ", size=" + labels.length);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailMessage message =
                dbm.getEmailMessage(mAccountId, folderType, uid);

        if (message == null) {
            return getResult(STATUS_ERROR_MESSAGE_DOES_NOT_EXIST, -1L);
        }

        List<String> oldLabelIds = new ArrayList<>();
        String[] oldLabels = message.getLabels();
        if (oldLabels != null) {
            for (String oldLabel : oldLabels) {
                EmailFolder labelFolder =
                        dbm.getFolderWithFullPath(mAccountId, oldLabel);
                if (labelFolder != null) {
                    oldLabelIds.add(labelFolder.getLabelId());
                }
            }
        }

        List<String> newLabelIds = new ArrayList<>(labels.length);
        for (String newLabel : labels) {
            EmailFolder labelFolder = dbm.getFolderWithFullPath(mAccountId, newLabel);
            if (labelFolder != null) {
                newLabelIds.add(labelFolder.getLabelId());
            }
        }

        for (String newLabelId : newLabelIds) {
            int removeIndex = -1;
            int size = oldLabelIds.size();
            for (int i = 0; i < size; i++) {
                if (newLabelId.equals(oldLabelIds.get(i))) {
                    removeIndex = i;
                    break;
                }
            }

            if (removeIndex != -1) {
                oldLabelIds.remove(removeIndex);
            }
        }

        try {
            for (String labelId : newLabelIds) {
                mClient.me().messages(uid).move(labelId).buildRequest().post();
            }
        } catch (Exception e) {
            return getResult(handleApiException(e), message.getId());
        }

        message.setLabels(labels);
        dbm.updateEmailMessage(message);

        return getResult(0, message.getId());
    }

    /**
     * Moves a message on the server to the destination folder's label id, then relinks it locally.
     * The source link is dropped unless the source is All Mail, and a new link to the destination
     * is added under the uid. A 404 from the server is ignored, so the local state still follows.
     */
    @Override
    public Bundle moveMessage(String uid, int srcFolderType, int destFolderType) {
        log("moveMessage: uid=" + uid
                + ", from=" + srcFolderType
                + ", to=" + destFolderType);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailMessage message =
                dbm.getEmailMessage(mAccountId, srcFolderType, uid);
        if (message == null) {
            return getResult(STATUS_ERROR_MESSAGE_DOES_NOT_EXIST, -1L);
        }

        EmailFolder srcFolder = dbm.getFolder(mAccountId, srcFolderType);
        EmailFolder destFolder = dbm.getFolder(mAccountId, destFolderType);
        if ((srcFolder == null) || (destFolder == null)) {
            return getResult(STATUS_ERROR_FOLDER_DOES_NOT_EXIST, message.getId());
        }

        try {
            mClient.me().messages(uid).move(destFolder.getLabelId()).buildRequest().post();
        } catch (Exception e) {
            if (!isMessageNotFoundException(e)) {
                return getResult(handleApiException(e), message.getId());
            }
        }

        if (srcFolderType != EmailFolder.FOLDER_TYPE_ALL_MAIL) {
            dbm.deleteFolderMessageLink(srcFolder, message);
        }

        dbm.addFolderMessageLink(new FolderMessageLink(uid,
                destFolderType,
                destFolder,
                message));
        return getResult(0, message.getId());
    }

    /**
     * Binds the client to an account. The account must exist and be of the Graph type; then
     * mAccountId is set and the stored credentials are loaded through open(String, String). The id
     * stays set even if loading the credentials then fails.
     */
    @Override
    public int open(long accountId) {
        log("open: accountId=" + accountId);

        EmailAccount account =
                DatabaseManager.getInstance(mContext)
                        .getEmailAccount(accountId);

        if (account == null) {
            return STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
        }

        if (!isValidAccountType(account.getType().toString())) {
            return STATUS_ERROR_WRONG_ACCOUNT_TYPE;
        }

        mAccountId = accountId;
        return open(account.getCredentialsKey(),
                account.getType().toString());
    }

    /**
     * Runs the full folder sync and returns its code directly, without the local folders that
     * getFolders adds.
     */
    @Override
    public int refreshFolders() {
        log("refreshFolders");

        return syncFolders();
    }

    /**
     * With a stored sync key this is an incremental getMessages. Without one, every stored message
     * of the folder is removed along with its thread root entry, and the folder's key, last uid
     * and unread count are reset. A full getMessages then runs, and its callback reports the
     * messages read back through getEmailMessages as added and the removed ids as deleted.
     */
    @Override
    public Bundle refreshMessages(final int folderType,
                                  String[] uids,
                                  boolean completeFolder) {
        log("refreshMessages");
        log("- folderType=" + folderType
                + ", size=" + uids.length
                + ", ismMostRecent=" + completeFolder);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailFolder folder = dbm.getFolder(mAccountId, folderType);
        if (folder == null) {
            return getResult(STATUS_ERROR_FOLDER_DOES_NOT_EXIST);
        }

        String folderSyncKey = folder.getSyncKey();
        if (folderSyncKey == null) {
            List<EmailMessage> oldMessages =
                    dbm.getEmailMessages(mAccountId,
                            folderType, null, 0L, false);

            // The ids are collected before the rows are deleted so that the callback can report
            // them.
            int size = oldMessages.size();
            final long[] deletedMessageIds = new long[size];
            for (int i = 0; i < size; i++) {
                EmailMessage emailMessage = oldMessages.get(i);
                deletedMessageIds[i] = emailMessage.getId();

                removeMessageFromFolder(emailMessage, folder);
                dbm.deleteThreadRoot(emailMessage.getMessageId());
            }

            folder.setSyncKey(null);
            folder.setLastUid(null);
            folder.setUnreadMessageCount(0);
            dbm.updateFolder(folder);

            // The callback runs only if getMessages reaches its end. An early return such as
            // STATUS_ERROR_NO_DATA_AVAILABLE leaves these deletions unreported.
            int messagesCode = getMessages(folderType, 1,
                    new Finishable() {
                        @Override
                        public void finish() {
                            List<EmailMessage> newMessages =
                                    DatabaseManager.getInstance(mContext)
                                            .getEmailMessages(mAccountId,
                                                    folderType, null, 10L, true);

                            int size = newMessages.size();
                            final long[] addedMessageIds = new long[size];
                            for (int i = 0; i < size; i++) {
                                EmailMessage emailMessage = newMessages.get(i);
                                addedMessageIds[i] = emailMessage.getId();
                            }

                            notifyRefreshMessagesComplete(folderType,
                                    addedMessageIds,
                                    deletedMessageIds,
                                    null);
                        }
                    });

            return getResult(messagesCode);
        }

        return getResult(getMessages(folderType, 1, null));
    }

    /**
     * Saves a locally composed draft, the row found through getNewEmailMessage. Outbox drafts, and
     * any draft after close, are stored locally only. Otherwise the draft is posted as a Graph
     * message marked isDraft. On success the local row is deleted; on failure it is stored locally
     * and the error code is returned.
     */
    @Override
    public int saveMessage(int folderType, long id) {
        log("saveMessage: folderType=" + folderType + ", newDraftId=" + id);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailMessage message = dbm.getNewEmailMessage(id);
        if (message == null) {
            return STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
        }

        if ((mClient == null) || (folderType == EmailFolder.FOLDER_TYPE_OUTBOX)) {
            saveLocalMessage(mContext, mAccountId, folderType, message);
            return 0;
        }

        Message microsoftMessage = createMicrosoftMessage(dbm, message);
        microsoftMessage.conversationId = message.getGmailThreadId();
        microsoftMessage.isDraft = true;

        try {
            mClient
                    .me()
                    .messages()
                    .buildRequest()
                    .post(microsoftMessage);
        } catch (Exception e) {
            saveLocalMessage(mContext, mAccountId, folderType, message);
            return handleApiException(e);
        }

        dbm.deleteEmailMessage(message);
        return 0;
    }

    /**
     * Searches the server, across all mail or within one folder, and collects up to 20 distinct
     * conversation ids. The messages of those conversations are stored in the local search folder.
     * Listeners receive OPERATION_MAIL_SEARCH with the number of saved messages, the search type
     * and the text.
     */
    @Override
    public Bundle searchFolder(final int folderType,
                               final int searchType,
                               final String value,
                               int messageCount) {
        log("searchFolder: folderType=" + folderType
                + ", searchTerm=" + searchType
                + ", searchValue=" + value
                + ", maxCount=" + messageCount);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailFolder folder =
                dbm.getFolder(mAccountId, folderType);
        if (folder == null) {
            log("- folder doesn't exist:" + folderType);
            return getResult(STATUS_ERROR_FOLDER_DOES_NOT_EXIST);
        }

        initializeFolder(mContext, mAccountId, null, 10);

        EmailFolder resultFolder =
                dbm.getFolder(mAccountId, EmailFolder.FOLDER_TYPE_SEARCH);
        if (resultFolder == null) {
            log("- folder doesn't exist: search");
            return getResult(STATUS_ERROR_FOLDER_DOES_NOT_EXIST);
        }

        try {
            IMessageCollectionPage messages = null;
            IMessageCollectionRequest request = null;
            List<Option> requestOptions = new ArrayList<>();
            if ((value != null) && (value.length() > 0)) {
                // escape the search text so it stays inside the quoted phrase
                String escapedValue = value.replace("\\", "\\\\").replace("\"", "\\\"");
                // For example, the text say "hi" becomes the $search value "say \"hi\"".
                // Backslashes are doubled before quotes are escaped; in the other order, the
                // backslash added before each quote would be doubled too.
                requestOptions.add(new QueryOption("$search", "\"" + escapedValue + "\""));
            }

            // With an empty or null value the request has no $search option and lists messages
            // unfiltered.
            if (folderType == EmailFolder.FOLDER_TYPE_ALL_MAIL) {
                request = mClient
                        .me()
                        .messages()
                        .buildRequest(requestOptions);
            } else {
                request =
                        mClient
                                .me()
                                .mailFolders(folder.getServerId())
                                .messages()
                                .buildRequest(requestOptions);
            }

            // The page loop stops once 20 distinct conversations are known, when there is no next
            // page, or when cancellation is enabled. The inner break skips the rest of the current
            // page.
            final int threadLimit = 20;
            Set<String> threadIds = new HashSet<>(threadLimit);
            do {
                messages = request.get();

                for (Message microsoftMessage : messages.getCurrentPage()) {
                    String conversationId = microsoftMessage.conversationId;
                    threadIds.add(conversationId);

                    if (threadIds.size() >= threadLimit) {
                        break;
                    }
                }

                // request is cleared first, so a page without a next page ends the loop.
                request = null;
                if (messages.getNextPage() != null) {
                    request = messages.getNextPage().buildRequest();
                }
            } while (((request != null) && (threadIds.size() < threadLimit)
                    && !isCancellationEnabled()));

            int threadSize = threadIds.size();
            AtomicInteger messageCounter = new AtomicInteger();
            final int filterCount = threadSize;

            // When nothing matches, the search ends with STATUS_ERROR_NO_DATA_AVAILABLE and no
            // listener notice.
            if (filterCount == 0) {
                log("- threadIds size is zero!");
                return getResult(STATUS_ERROR_NO_DATA_AVAILABLE);
            }

            log("- threadIds size: " + filterCount);

            // The cap on saved messages equals the number of conversations and is checked only
            // after a save. Example with 3 conversations of 5 messages each: the first saves 3 and
            // stops, and each later one still saves its first message, when that message is not
            // chat, before stopping, for 5 in all. HashSet iteration decides which conversation
            // comes first.
            for (String threadId : threadIds) {
                requestOptions = new ArrayList<>();
                requestOptions.add(new QueryOption("$filter",
                        "conversationId eq '" + threadId + "'"));

                try {
                    messages =
                            mClient
                                    .me()
                                    .messages()
                                    .buildRequest(requestOptions)
                                    .select("id, conversationId, receivedDateTime, sentDateTime, " +
                                            "createdDateTime, hasAttachments, subject, body, bodyPreview, " +
                                            "sender, from, toRecipients, ccRecipients, bccRecipients, " +
                                            "replyTo, isRead, isDraft, flag")
                                    .expand("attachments($select=name,contentType,size,isInline)")
                                    .get();

                    for (Message microsoftMessage : messages.getCurrentPage()) {
                        if (!isChatMessage(microsoftMessage)) {
                            // Links created here get remote folder type 5, passed as a literal,
                            // instead of resultFolder.getType().
                            saveMicrosoftMessage(5,
                                    resultFolder,
                                    microsoftMessage,
                                    !microsoftMessage.id.equals(microsoftMessage.conversationId));
                            messageCounter.incrementAndGet();

                            if (messageCounter.get() >= filterCount) {
                                break;
                            }
                        }

                        if (messageCounter.get() >= filterCount) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }

            dbm.updateFolder(folder);
            Bundle bundle = new Bundle();
            bundle.putInt("message_count", messageCounter.get());
            bundle.putInt("search_term", searchType);
            bundle.putString("search_value", value);
            notifyListeners(OPERATION_MAIL_SEARCH, 0, bundle);
        } catch (Exception e) {
            // A failure while listing pages ends the search through handleApiException; failures
            // inside a single conversation are logged and skipped above.
            return getResult(handleApiException(e));
        }

        return getResult(1);
    }

    /**
     * Only checks that the folder exists locally; nothing is sent to the server.
     */
    @Override
    public int selectFolder(int folderType) {
        log("selectFolder: " + folderType);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailFolder folder =
                dbm.getFolder(mAccountId, folderType);
        if (folder == null) {
            return STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }

        return 0;
    }

    /**
     * Sends a composed message. Without references it is posted as a new draft. With references,
     * it becomes a reply, reply-all or forward draft of the stored original, which is then patched
     * with the composed fields. Attachments are posted to the draft one by one and the draft is
     * sent. Any failure returns the handleApiException code and keeps the local row; success
     * deletes it.
     */
    @Override
    public int sendMessage(long id) {
        log("sendMessage: id=" + id);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailMessage message = dbm.getNewEmailMessage(id);
        if (message == null) {
            return STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
        }

        Message microsoftMessage = createMicrosoftMessage(dbm, message);
        microsoftMessage.conversationId = message.getGmailThreadId();

        try {
            Message draftMessage;
            if ((message.getReferences() == null) || (message.getReferences().length() <= 0)) {
                draftMessage =
                        mClient
                                .me()
                                .messages()
                                .buildRequest()
                                .post(microsoftMessage);
            } else {
                // A reference to a message that is not stored locally fails the send; the catch
                // below turns it into STATUS_ERROR_OPERATION_FAILURE.
                EmailMessage originalMessage = dbm.getEmailMessage(message.getReferences());
                if (originalMessage == null) {
                    throw new RuntimeException("OriginalMessage not found");
                }

                // The kind of response depends on whether the original sender is among the new
                // recipients. If any to, cc or bcc address equals the sender's address, ignoring
                // case, it is a reply; otherwise it is a forward.
                boolean shouldForward = true;
                if (microsoftMessage.toRecipients != null) {
                    for (Recipient toRecipient : microsoftMessage.toRecipients) {
                        if (toRecipient.emailAddress.address.equalsIgnoreCase(
                                originalMessage.getFrom().getEmailAddress())) {
                            shouldForward = false;
                            break;
                        }
                    }
                }

                if (microsoftMessage.ccRecipients != null && shouldForward) {
                    for (Recipient ccRecipient : microsoftMessage.ccRecipients) {
                        if (ccRecipient.emailAddress.address.equalsIgnoreCase(
                                originalMessage.getFrom().getEmailAddress())) {
                            shouldForward = false;
                            break;
                        }
                    }
                }

                if (microsoftMessage.bccRecipients != null && shouldForward) {
                    for (Recipient bccRecipient : microsoftMessage.bccRecipients) {
                        if (bccRecipient.emailAddress.address.equalsIgnoreCase(
                                originalMessage.getFrom().getEmailAddress())) {
                            shouldForward = false;
                            break;
                        }
                    }
                }

                // Examples: to holding only the original sender gives a total of 1 and a reply.
                // The sender plus one cc gives 2 and a reply-all. to holding only someone else
                // leaves shouldForward true and gives a forward.
                if (!shouldForward) {
                    int receiverCount =
                            (microsoftMessage.toRecipients != null) ? microsoftMessage.toRecipients.size() : 0;
                    receiverCount +=
                            (microsoftMessage.bccRecipients != null) ? microsoftMessage.bccRecipients.size() : 0;
                    receiverCount +=
                            (microsoftMessage.ccRecipients != null) ? microsoftMessage.ccRecipients.size() : 0;

                    if (receiverCount == 1) {
                        draftMessage =
                                mClient.me().messages(originalMessage.getGmailMessageId()).createReply(null, null)
                                        .buildRequest().post();
                    } else {
                        draftMessage =
                                mClient.me().messages(originalMessage.getGmailMessageId()).createReplyAll(null, null)
                                        .buildRequest().post();
                    }
                } else {
                    draftMessage =
                            mClient.me().messages(originalMessage.getGmailMessageId()).createForward(null, null, null)
                                    .buildRequest().post();
                }

                // The composed message is patched onto the server draft, so its recipients,
                // subject and body replace what the server prefilled.
                mClient.me().messages(draftMessage.id).buildRequest().patch(microsoftMessage);
            }

            // Attachments are uploaded after the draft exists, each in its own request against the
            // draft's server id.
            if (microsoftMessage.attachments != null && microsoftMessage.attachments.getCurrentPage() != null &&
                    microsoftMessage.attachments.getCurrentPage().size() > 0) {
                for (com.microsoft.graph.models.extensions.Attachment attachment :
                        microsoftMessage.attachments.getCurrentPage()) {
                    mClient
                            .me()
                            .messages(draftMessage.id)
                            .attachments()
                            .buildRequest()
                            .post(attachment);
                }
            }

            // The send is addressed through the Drafts well-known folder and the draft id. Only
            // after it succeeds is the local composed row deleted.
            mClient
                    .me()
                    .mailFolders("Drafts")
                    .messages(draftMessage.id)
                    .send()
                    .buildRequest()
                    .post();
        } catch (Exception e) {
            return handleApiException(e);
        }

        dbm.deleteEmailMessage(message);
        return 0;
    }

    /**
     * attributeType 1 sets the read state and 2 sets the flag. Any other value changes nothing,
     * yet the message is still saved and success is reported. The local state and folder count
     * are saved only after the server request succeeds.
     */
    @Override
    public Bundle updateMessage(String uid,
                                int folderType,
                                int attributeType,
                                boolean set) {
        log("updateMessage: uid=" + uid
                + ", folderType=" + folderType
                + ", attributeId=" + attributeType
                + ", isSet=" + set);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailFolder folder = dbm.getFolder(mAccountId, folderType);
        if (folder == null) {
            return getResult(STATUS_ERROR_FOLDER_DOES_NOT_EXIST, -1L);
        }

        EmailMessage message = dbm.getEmailMessage(folder, uid);
        if (message == null) {
            return getResult(STATUS_ERROR_MESSAGE_DOES_NOT_EXIST, -1L);
        }

        // Requests use the Graph id stored on the row, not uid; a row without that id cannot be
        // updated on the server.
        String serverUid = message.getGmailMessageId();
        if (serverUid == null) {
            return getResult(STATUS_ERROR_MESSAGE_DOES_NOT_EXIST, message.getId());
        }

        switch (attributeType) {
            case 1:
                // The patch body carries only isRead; no other property is set on it.
                Message microsoftMessage = new Message();
                microsoftMessage.isRead = set;

                message.setIsUnread(!set);

                try {
                    mClient
                            .me()
                            .messages(serverUid)
                            .buildRequest()
                            .patch(microsoftMessage);
                } catch (Exception e) {
                    // Any failure ends the call with an error, and the local change below is not
                    // saved.
                    return getResult(handleApiException(e), message.getId());
                }

                int unreadCount = folder.getUnreadMessageCount();

                // Marking unread adds one to the folder count; marking read subtracts one only
                // while the count is positive. For example, with a count of 0, set true leaves 0
                // and set false gives 1.
                if (!set) {
                    folder.setUnreadMessageCount(unreadCount + 1);
                    dbm.updateFolder(folder);
                } else if (unreadCount > 0) {
                    folder.setUnreadMessageCount(unreadCount - 1);
                    dbm.updateFolder(folder);
                }
                break;
            case 2:
                // FLAGGED or NOT_FLAGGED is sent depending on set. The row is changed in memory
                // first and saved only after the patch succeeds.
                message.setIsFlagged(set);

                microsoftMessage = new Message();
                FollowupFlag microsoftFlag = new FollowupFlag();

                if (set == true) {
                    microsoftFlag.flagStatus = FollowupFlagStatus.FLAGGED;
                } else {
                    microsoftFlag.flagStatus = FollowupFlagStatus.NOT_FLAGGED;
                }

                microsoftMessage.flag = microsoftFlag;
                try {
                    mClient
                            .me()
                            .messages(serverUid)
                            .buildRequest()
                            .patch(microsoftMessage);
                } catch (Exception e) {
                    return getResult(handleApiException(e), message.getId());
                }
                break;
        }

        dbm.updateEmailMessage(message);
        return getResult(0, message.getId());
    }

    /**
     * Stores or refreshes one server message through parseMicrosoftMessage and makes sure it is
     * linked to folder under remoteFolderType. Returns null when a new row could not be inserted.
     */
    private EmailMessage saveMicrosoftMessage(int remoteFolderType,
                                              EmailFolder folder,
                                              Message microsoftMessage,
                                              boolean topOfThread) {
        log("saveMicrosoftMessage: remoteFolderType=" + remoteFolderType
                + ", folder=" + folder.getType()
                + ", message=" + microsoftMessage.id
                + ", isPartOfThread=" + topOfThread);

        EmailMessage message = parseMicrosoftMessage(microsoftMessage, topOfThread);

        if (message == null) {
            return null;
        }

        // Both branches of parseMicrosoftMessage copy the Graph id from the server message, so the
        // link step is skipped only when that id is null.
        boolean shouldAddLink = (message.getGmailMessageId() != null);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        if (shouldAddLink) {
            log("- shouldAddLink");

            // An existing link for this folder and message prevents a duplicate; a new link is
            // keyed by the Graph id.
            FolderMessageLink link =
                    dbm.getFolderMessageLink(folder, message);
            if (link == null) {
                log("- creating folder message link");

                dbm.addFolderMessageLink(new FolderMessageLink(
                        message.getGmailMessageId(),
                        remoteFolderType,
                        folder,
                        message));
            }

            // After each save, the message's thread root, when it has one, is passed to
            // updateTopOfThread.
            String threadRootId = message.getThreadRoot();
            if (threadRootId != null) {
                dbm.updateTopOfThread(threadRootId);
            }
        }

        return message;
    }

    /**
     * Every requested type leads to the same full folder sync.
     */
    @Override
    public int refreshFolders(int[] folderTypes) {
        log("refreshFolders: size=" + folderTypes.length);

        return syncFolders();
    }

    /**
     * Replaces the local folder list with the server's, read through the mail folder delta query
     * on the beta endpoint. Local folders other than All Mail and Outbox are deleted once the
     * first page arrives. Each server folder is then added with its well-known type or a custom
     * type. Each return restores the v1.0 root.
     */
    private int syncFolders() {
        log("syncFolders");

        // switch to the beta endpoint while syncing folders
        mClient.setServiceRoot(serviceRoot("https://graph.microsoft.com/beta/"));

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        EmailAccount account = dbm.getEmailAccount(mAccountId);
        if (account == null) {
            mClient.setServiceRoot(serviceRoot("https://graph.microsoft.com/v1.0/"));
            return STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
        }

        account.getFolderSyncKey();

        IBaseCollectionPage microsoftFolders = null;
        IMailFolderDeltaCollectionRequestBuilder requestBuilder =
                mClient
                        .me()
                        .mailFolders()
                        .delta();
        IMailFolderDeltaCollectionRequest request = requestBuilder.buildRequest();
        try {
            microsoftFolders = request.get();
        } catch (ClientException e) {
            // Errors other than a 401 are swallowed here, leaving microsoftFolders null, so the
            // check below returns STATUS_ERROR_HTTP_REQUEST_FAILURE.
            if (e instanceof GraphServiceException) {
                if (((GraphServiceException) e).getResponseCode() == 401) {
                    mClient.setServiceRoot(serviceRoot("https://graph.microsoft.com/v1.0/"));
                    return STATUS_ERROR_OAUTH_TOKEN_EXPIRED;
                }
            }
        }

        if (microsoftFolders == null) {
            mClient.setServiceRoot(serviceRoot("https://graph.microsoft.com/v1.0/"));
            return STATUS_ERROR_HTTP_REQUEST_FAILURE;
        }

        // The delete happens only after the first page has been received, so a failed first
        // request leaves the local folders as they were.
        List<EmailFolder> allFolders =
                dbm.getAllFolders(mAccountId);
        for (EmailFolder folder : allFolders) {
            int folderType = folder.getType();
            if ((folderType == EmailFolder.FOLDER_TYPE_ALL_MAIL)
                    || (folderType == EmailFolder.FOLDER_TYPE_OUTBOX)) {
                continue;
            }

            dbm.deleteFolder(folder);
        }

        // Custom types are assigned in arrival order: folders without a wellKnownName get
        // FOLDER_TYPE_CUSTOM, then FOLDER_TYPE_CUSTOM + 1, and so on. The counter is shared across
        // pages.
        int wellKnownCount = 0;
        do {
            List<MailFolder> currentPage = microsoftFolders.getCurrentPage();

            for (MailFolder folder : currentPage) {
                String path = null;
                JsonObject rawObject = folder.getRawObject();
                JsonElement wellKnownName = rawObject.get("wellKnownName");
                // A JSON null wellKnownName counts as absent.
                if ((wellKnownName != null)
                        && !(wellKnownName instanceof JsonNull)) {
                    path = wellKnownName.getAsString();
                }

                int folderType;
                if (path == null) {
                    folderType = EmailFolder.FOLDER_TYPE_CUSTOM + wellKnownCount;
                    wellKnownCount++;
                } else {
                    folderType = getFolderType(path);
                }

                // A folder whose well-known name getFolderType does not map gets -1 and is not
                // stored.
                if (folderType != -1) {
                    String displayName = folder.displayName;
                    // Types below FOLDER_TYPE_CUSTOM get a title-cased display name; the others
                    // keep the server's name.
                    if (folderType < EmailFolder.FOLDER_TYPE_CUSTOM) {
                        displayName = TitleCase.toTitleCase(displayName);
                    }

                    // The full path is the well-known name for mapped folders and the display name
                    // for the others; labelMessage finds folders by this path.
                    String fullPath = path;
                    if (path == null) {
                        fullPath = folder.displayName;
                    }

                    EmailFolder emailFolder = new EmailFolder(
                            displayName,
                            fullPath,
                            folderType,
                            folder.id,
                            folder.unreadItemCount,
                            account);
                    // The server id is set explicitly besides being passed to the constructor;
                    // deleteMessage and getMessages move and query through it.
                    emailFolder.setServerId(folder.id);
                    dbm.addFolder(emailFolder);
                }
            }

            try {
                IMailFolderDeltaCollectionRequest formattedRequest = null;
                // Each page's next-page builder is cast to the folder delta builder.
                // microsoftFolders is cleared first, so a missing next page or a failed request
                // ends the loop.
                IMailFolderDeltaCollectionRequestBuilder nextPageBuilder =
                        (IMailFolderDeltaCollectionRequestBuilder) microsoftFolders.getNextPage();
                microsoftFolders = null;
                if (nextPageBuilder != null) {
                    formattedRequest = nextPageBuilder.buildRequest();
                    if (formattedRequest != null) {
                        microsoftFolders = formattedRequest.get();
                    }
                }
            } catch (ClientException e) {
                // A 401 on a later page returns at once. Folders from earlier pages stay stored,
                // and the account is not updated.
                if (e instanceof GraphServiceException) {
                    if (((GraphServiceException) e).getResponseCode() == 401) {
                        mClient.setServiceRoot(serviceRoot("https://graph.microsoft.com/v1.0/"));
                        return STATUS_ERROR_OAUTH_TOKEN_EXPIRED;
                    }
                }
            }
        } while (microsoftFolders != null);

        dbm.updateEmailAccount(account);

        mClient.setServiceRoot(serviceRoot("https://graph.microsoft.com/v1.0/"));
        return 0;
    }

    /**
     * Maps Graph well-known folder names, compared case-sensitively, to local folder types; any
     * other name gives -1.
     */
    private int getFolderType(String wellKnownName) {
        switch (wellKnownName) {
            case "inbox":
                return EmailFolder.FOLDER_TYPE_INBOX;

            case "drafts":
                return EmailFolder.FOLDER_TYPE_DRAFTS;

            case "deleteditems":
                return EmailFolder.FOLDER_TYPE_TRASH;

            case "sentitems":
                return EmailFolder.FOLDER_TYPE_SENT_MAIL;

            case "junkemail":
                return EmailFolder.FOLDER_TYPE_SPAM;

            case "archive":
                return EmailFolder.FOLDER_TYPE_ARCHIVE;
        }

        return -1;
    }

    /**
     * Loads credentials by key and accepts them only if the string form of their account type
     * equals type exactly. The oauthToken value becomes the bearer token. This overload does not
     * set mAccountId.
     */
    @Override
    public int open(String credentialsKey, String type) {
        log("open: credentialsUuid=" + credentialsKey
                + ", accountType=" + type);

        Credentials credentials =
                CredentialsManager.loadCredentials(mContext, credentialsKey);
        if ((credentials == null)
                || !credentials.getAccountType().toString().equals(type)) {
            return STATUS_ERROR_CREDENTIALS_DO_NOT_EXIST;
        }

        mAccessToken = credentials.getValue("oauthToken");
        return 0;
    }

    /**
     * Downloads the first page of one conversation and stores every message in All Mail, including
     * messages with subject IM, each attached to the conversation as thread root. The All Mail
     * folder is looked up only after the request has run.
     */
    @Override
    public int getMessages(String conversationId) {
        log("getMessages: threadRoot=" + conversationId);

        IMessageCollectionPage messages = null;
        try {
            List<Option> requestOptions = new ArrayList<>();
            requestOptions.add(new QueryOption("$filter",
                    "conversationId eq '" + conversationId + "'"));

            messages =
                    mClient
                            .me()
                            .messages()
                            .buildRequest(requestOptions)
                            .expand("attachments($select=name,contentType,size,isInline)")
                            .get();

            DatabaseManager dbm = DatabaseManager.getInstance(mContext);
            EmailFolder folder = dbm.getFolder(mAccountId, EmailFolder.FOLDER_TYPE_ALL_MAIL);
            if (folder == null) {
                return STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
            }

            for (Message microsoftMessage : messages.getCurrentPage()) {
                saveMicrosoftMessage(folder, microsoftMessage, true);
            }
        } catch (Exception e) {
            return handleApiException(e);
        }

        return 0;
    }

    /**
     * Creates the Microsoft Graph message object used to submit the message.
     *
     * @param dbm the database manager
     * @param emailMessage the message object to be sent
     * @return the Microsoft Graph message object
     */
    private Message createMicrosoftMessage(DatabaseManager dbm,
                                           EmailMessage emailMessage) {
        Message microsoftMessage = new Message();
        microsoftMessage.from = createMicrosoftAddress(emailMessage.getFrom());

        // Address types 1 to 4 are to, cc, bcc and reply-to, the same types parseMicrosoftMessage
        // uses when it stores them. An empty list yields null, which leaves the field unset.
        List<Recipient> recipientAddresses = createMicrosoftAddresses(dbm.getAddresses(emailMessage, 1));
        if (recipientAddresses != null) {
            microsoftMessage.toRecipients = recipientAddresses;
        }

        recipientAddresses = createMicrosoftAddresses(dbm.getAddresses(emailMessage, 2));
        if (recipientAddresses != null) {
            microsoftMessage.ccRecipients = recipientAddresses;
        }

        recipientAddresses = createMicrosoftAddresses(dbm.getAddresses(emailMessage, 3));
        if (recipientAddresses != null) {
            microsoftMessage.bccRecipients = recipientAddresses;
        }

        microsoftMessage.subject = emailMessage.getSubject();
        // sentDateTime is set to the current client time.
        microsoftMessage.sentDateTime = Calendar.getInstance();
        recipientAddresses = createMicrosoftAddresses(dbm.getAddresses(emailMessage, 4));
        if (recipientAddresses != null) {
            microsoftMessage.replyTo = recipientAddresses;
        }

        microsoftMessage.body = getBody(emailMessage);
        List<MessageSinglePart> attachments = dbm.getAttachments(emailMessage);
        List<MessageSinglePart> inlineAttachments = dbm.getInlineParts(emailMessage);

        List<Attachment> microsoftAttachments = new ArrayList<>();
        // Regular attachments are listed before inline ones. Each gets its size, inline state,
        // content type, name and the file attachment @odata.type, and then its content from
        // addContent.
        for (MessageSinglePart part : attachments) {
            FileAttachment microsoftAttachment = new FileAttachment();
            microsoftAttachment.size = (int)part.getEstimatedSize();
            microsoftAttachment.isInline = Boolean.FALSE;
            microsoftAttachment.contentType = part.getContentType();
            microsoftAttachment.name = part.getFileName();
            microsoftAttachment.oDataType = "#microsoft.graph.fileAttachment";
            microsoftAttachment = addContent(microsoftAttachment, part);
            microsoftAttachments.add(microsoftAttachment);
        }

        for (MessageSinglePart part : inlineAttachments) {
            FileAttachment microsoftAttachment = new FileAttachment();
            microsoftAttachment.size = (int)part.getEstimatedSize();
            microsoftAttachment.isInline = Boolean.TRUE;
            microsoftAttachment.contentType = part.getContentType();
            microsoftAttachment.name = part.getFileName();
            microsoftAttachment.oDataType = "#microsoft.graph.fileAttachment";
            microsoftAttachment =  addContent(microsoftAttachment, part);
            microsoftAttachments.add(microsoftAttachment);
        }

        // The list is wrapped as a one-page collection only when it is non-empty; otherwise
        // attachments and hasAttachments stay unset.
        if (!microsoftAttachments.isEmpty()) {
            AttachmentCollectionResponse attachmentCollectionResponse = new AttachmentCollectionResponse();
            attachmentCollectionResponse.value = microsoftAttachments;
            microsoftMessage.attachments = new AttachmentCollectionPage(attachmentCollectionResponse, null);
            microsoftMessage.hasAttachments = Boolean.TRUE;
        }

        return microsoftMessage;
    }

    /**
     * Uses the HTML text of the first stored text/html part. With no such part, the ItemBody has
     * neither content nor a content type.
     */
    private ItemBody getBody(EmailMessage message) {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        ArrayList<MessageSinglePart> contentTypeParts =
                dbm.getContentType(message, "text/html");

        ItemBody detailBody = new ItemBody();
        if (!contentTypeParts.isEmpty()) {
            String messageBody = contentTypeParts.get(0).getHtmlText();
            detailBody.contentType = BodyType.HTML;
            detailBody.content = messageBody;
        }

        return detailBody;
    }

    /**
     * A null address still yields a Recipient with an empty EmailAddress, and an empty personal
     * name is left unset.
     */
    private Recipient createMicrosoftAddress(MessageAddress microsoftMessageAddress) {
        Recipient address = new Recipient();
        address.emailAddress = new EmailAddress();

        if (microsoftMessageAddress != null) {
            String emailAddress = microsoftMessageAddress.getEmailAddress();
            if (emailAddress != null) {
                address.emailAddress.address = emailAddress;
            }

            String name = microsoftMessageAddress.getPersonalName();
            if ((name != null) && !name.isEmpty()) {
                try {
                    address.emailAddress.name = name;
                } catch (Exception e) {
                    Log.e(TAG, "Unable to set personal name: " + name);
                }
            }
        }

        return address;
    }

    /**
     * Returns null for an empty list rather than an empty one; callers treat null as nothing to
     * set.
     */
    private List<Recipient> createMicrosoftAddresses(List<MessageAddress> addresses) {
        int addressesCount = addresses.size();
        List<Recipient> microsoftRecipients = null;
        if (addressesCount > 0) {
            microsoftRecipients = new ArrayList<Recipient>();

            for (int i = 0; i < addressesCount; i++) {
                Recipient recipient = createMicrosoftAddress(addresses.get(i));
                microsoftRecipients.add(recipient);
            }
        }

        return microsoftRecipients;
    }

    /**
     * Gson exclusion rule that drops fields named extensions, singleValueExtendedProperties,
     * multiValueExtendedProperties, rawObject and serializer, matched case-insensitively. It never
     * excludes whole classes.
     */
    class MessageExclusionStrategy implements ExclusionStrategy {
        private MessageExclusionStrategy() {
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return (f.getName().equalsIgnoreCase("extensions") ||
                    f.getName().equalsIgnoreCase("singleValueExtendedProperties") ||
                    f.getName().equalsIgnoreCase("multiValueExtendedProperties") ||
                    f.getName().equalsIgnoreCase("rawObject") ||
                    f.getName().equalsIgnoreCase("serializer"));
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

    /**
     * Fills in where the attachment's bytes come from, trying three sources in order. A part with
     * a file path gets its MIME type and the path as contentLocation, and no bytes are read. A
     * part with a content URI gets its name from the URI and all its bytes read through the
     * ContentResolver. Otherwise the bytes come from the attachment cache when the part is cached.
     * Failures are logged, and the attachment is returned as filled so far.
     */
    private FileAttachment addContent(FileAttachment microsoftAttachment, MessageSinglePart part) {
        AttachmentCache cache = null;
        File partFile = null;

        if (part.getFilePath() != null) {
            try {
                microsoftAttachment.contentType = AttachmentCache.getMimeType(part);
                microsoftAttachment.contentLocation = part.getFilePath();
            } catch (Exception e) {
                Log.w(TAG, "unable to retrieve part: " + part.getFileName(), e);
            }
        } else if (part.getContentUri() != null) {
            Uri uri = Uri.parse(part.getContentUri());
            microsoftAttachment.name = getFileName(mContext, uri);

            ContentResolver resolver = mContext.getContentResolver();
            try {
                // The Okio source is closed in finally even when the read throws; an IOException
                // only logs its message.
                BufferedSource source =
                        Okio.buffer(Okio.source(resolver.openInputStream(uri)));
                try {
                    microsoftAttachment.contentBytes = source.readByteArray();
                } finally {
                    source.close();
                }
            } catch(IOException ex) {
                log(ex.getMessage());
            }
        } else {
            cache = AttachmentCache.getInstance(mContext);
            partFile = cache.getCachedPart(part);

            if (cache.isCached(part)) {
                try {
                    AttachmentCache.getMimeType(part);
                    BufferedSource partSource = Okio.buffer(Okio.source(partFile));
                    try {
                        microsoftAttachment.contentBytes = partSource.readByteArray();
                    } finally {
                        partSource.close();
                    }
                } catch(Exception e) {
                    Log.w(TAG, "unable to retrieve part: " + part.getFileName(), e);
                }
            } else {
                Log.w(TAG, "unable to find part: " + part.getFileName());
            }
        }

        return microsoftAttachment;
    }

    /**
     * Stores each recipient that has a non-null emailAddress as a MessageAddress of addressType.
     * For type 0 (from) and type 4 (reply-to), only the first valid recipient is stored and also
     * set on the message; the other types store every recipient.
     */
    private void addAddresses(EmailMessage microsoftMessage, int addressType,
                              List<Recipient> recipients) {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        for (Recipient recipient : recipients) {
            if ((recipient == null) || (recipient.emailAddress == null)) {
                continue;
            }

            EmailAddress microsoftAddress = recipient.emailAddress;

            MessageAddress messageAddress =
                    new MessageAddress(microsoftMessage, addressType, false,
                            microsoftAddress.name, microsoftAddress.address);

            dbm.addMessageAddress(messageAddress);

            if (addressType == 0) {
                microsoftMessage.setFrom(messageAddress);
                break;
            } else if (addressType == 4) {
                microsoftMessage.setReplyTo(messageAddress);
                break;
            }
        }
    }

    /**
     * flag must be present, since it is dereferenced. An unsent draft has no sentDateTime and
     * takes its createdDateTime instead. The local key is built from that time text and the Graph
     * id, so the same server message maps to the same row.
     * An existing row gets only its read state, flag and Graph id refreshed.
     */
    private EmailMessage parseMicrosoftMessage(Message microsoftMessage, boolean topOfThread) {
        log("parseMicrosoftMessage: messageId=" + microsoftMessage.id
                + ", isPartOfThread=" + topOfThread);

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        Calendar sentDateTime = (microsoftMessage.sentDateTime != null)
                ? microsoftMessage.sentDateTime : microsoftMessage.createdDateTime;
        String messageId = createMessageId(
                sentDateTime.getTime().toString(),
                microsoftMessage.id, null);

        EmailMessage message = dbm.getEmailMessage(messageId);
        if (message == null) {
            message = new EmailMessage();
            message.setSentDate(sentDateTime.getTime());
            message.setMessageId(messageId);
            message.setGmailMessageId(microsoftMessage.id);

            String messageConversationId = microsoftMessage.conversationId;
            message.setGmailThreadId(messageConversationId);

            // For a thread member, this message gets the conversation id as thread root, and so
            // does the stored row whose Graph id equals the conversation id. That root row is
            // updated only when it has no thread root yet.
            if (topOfThread) {
                log("- is part of thread");
                message.setThreadRoot(messageConversationId);

                dbm.updateThreadRoot(messageId, messageConversationId);

                EmailMessage threadRoot = dbm.getEmailMessageWithGmailMessageId(messageConversationId);
                if ((threadRoot != null) && (threadRoot.getThreadRoot() == null)) {
                    log("- updating root message");
                    threadRoot.setThreadRoot(messageConversationId);

                    dbm.updateThreadRoot(threadRoot.getMessageId(), messageConversationId);
                    dbm.updateEmailMessage(threadRoot);
                }
            }

            // A status of 0 from addEmailMessage is treated as a failed insert, and the caller
            // gets null.
            long status = dbm.addEmailMessage(message);
            if (status == 0) {
                return null;
            }

            // Content, attachment and address rows are written after the insert, and then the row
            // is saved again with them.
            message.setSubject(microsoftMessage.subject);
            message.setBodyPreview(microsoftMessage.bodyPreview);
            message.setHasAttachments(microsoftMessage.hasAttachments);

            if (microsoftMessage.body != null) {
                addBodyPart(microsoftMessage.body, message);
            }

            if (microsoftMessage.attachments != null) {
                parseMultiPart(microsoftMessage.attachments.getCurrentPage(), message);
            }

            // from is wrapped in a one-element list so that addAddresses can store it as type 0.
            if (microsoftMessage.from != null) {
                List<Recipient> recipients = new ArrayList<Recipient>();
                recipients.add(microsoftMessage.from);
                addAddresses(message, 0, recipients);
            }

            if (microsoftMessage.toRecipients != null) {
                addAddresses(message, 1, microsoftMessage.toRecipients);
            }

            if (microsoftMessage.ccRecipients != null) {
                addAddresses(message, 2, microsoftMessage.ccRecipients);
            }

            if (microsoftMessage.bccRecipients != null) {
                addAddresses(message, 3, microsoftMessage.bccRecipients);
            }

            if (microsoftMessage.replyTo != null) {
                addAddresses(message, 4, microsoftMessage.replyTo);
            }

            message.setIsUnread(!microsoftMessage.isRead);
            message.setIsFlagged(microsoftMessage.flag.flagStatus == FollowupFlagStatus.FLAGGED);

            dbm.updateEmailMessage(message);
        } else {
            message.setIsUnread(!microsoftMessage.isRead);
            message.setIsFlagged(microsoftMessage.flag.flagStatus == FollowupFlagStatus.FLAGGED);

            message.setGmailMessageId(microsoftMessage.id);

            dbm.updateEmailMessage(message);
        }

        return message;
    }

    /**
     * Stores a message body as one part: HTML content as HTML text, anything else as plain text.
     * The type comes from the BodyType enum name, so HTML gives "HTML", which matches "html"
     * ignoring case, while TEXT gives plain text; a missing type defaults to text/html. An HTML
     * part always becomes the message body, a plain part only when no body is stored yet, and the
     * preview is taken from the content in both cases.
     */
    private void addBodyPart(ItemBody microsoftMessageBody, EmailMessage message) {
        log("addMessagePart");

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        MessageSinglePart part = new MessageSinglePart();
        part.setParent(message);

        String contentType = "text/html";
        if ((microsoftMessageBody.contentType != null) &&
                (microsoftMessageBody.contentType.name() != null) &&
                (microsoftMessageBody.contentType.name().length() > 0)) {
            contentType = microsoftMessageBody.contentType.name();
        }

        part.getEncoding();

        try {
            boolean isHtml = (contentType.equalsIgnoreCase("text/html"))
                    || (contentType.equalsIgnoreCase("html"));
            if (isHtml) {
                part.setHtmlText(microsoftMessageBody.content);
            } else {
                part.setPlainText(microsoftMessageBody.content);
            }

            if (isHtml || (dbm.getEmailMessageBody(message) == null)) {
                message.setBody(part);
            }

            MailClient.setBodyPreview(message, microsoftMessageBody.content, isHtml);
        } catch (Exception ex) {
            // Errors while setting the body are logged, and the part is still stored.
            CrashReporter.logException(ex);
        }

        log("- message preview: " + message.getBodyPreview());
        dbm.addMessageSinglePart(part);
    }

    /**
     * Stores one attachment as a part of message. File reference, content id and content type are
     * taken only from file attachments. A missing name falls back to the content id without its
     * angle brackets; for example, <logo1> becomes logo1. The part is inline only when the server
     * marks it inline and it has a content id. Every call marks the message as having attachments.
     */
    private void addAttachmentPart(com.microsoft.graph.models.extensions.Attachment microsoftAttachment, EmailMessage message) {
        log("addMessagePart");

        DatabaseManager dbm = DatabaseManager.getInstance(mContext);
        MessageSinglePart part = new MessageSinglePart();
        if (microsoftAttachment instanceof FileAttachment) {
            part.setFileReference(microsoftAttachment.id);
            part.setContentId(((FileAttachment)microsoftAttachment).contentId);
            part.setContentType(((FileAttachment)microsoftAttachment).contentType);
        }

        part.setParent(message);

        String contentId = part.getContentId();
        String fileName = microsoftAttachment.name;
        if (((fileName == null) || fileName.isEmpty())
                && (contentId != null)) {
            fileName = contentId.replaceAll("^<(.+)>$", "$1");
        }

        part.setFileName(fileName);
        part.setEstimatedSize(microsoftAttachment.size.intValue());

        String disposition = part.getDisposition();

        if (microsoftAttachment.isInline) {
            disposition = (contentId != null)
                    ? "inline"
                    : "attachment";
        } else {
            disposition = "attachment";
        }

        part.setDisposition(disposition);
        message.setHasAttachments(true);

        dbm.addMessageSinglePart(part);
    }

    /**
     * Adds one part per attachment, in list order.
     */
    private void parseMultiPart(List<com.microsoft.graph.models.extensions.Attachment> microsoftAttachments, EmailMessage message) {
        log("parseMultiPart");

        for (com.microsoft.graph.models.extensions.Attachment microsoftAttachment : microsoftAttachments) {
            addAttachmentPart(microsoftAttachment, message);
        }
    }

    /**
     * Deletes every folder link the message has in this account, not only its link to emailFolder,
     * and then the message row itself.
     */
    private void removeMessageFromFolder(EmailMessage message, EmailFolder emailFolder) {
        DatabaseManager dbm = DatabaseManager.getInstance(mContext);

        List<FolderMessageLink> links =
                dbm.getFolderMessageLinks(mAccountId, message);
        emailFolder.getType();
        for (int i = 0; i < links.size(); i++) {
            FolderMessageLink link = links.get(i);
            dbm.deleteFolderMessageLink(link);
        }

        dbm.deleteEmailMessage(message);
    }

    /**
     * Uses the folder's own type as the remote folder type for new links.
     */
    private EmailMessage saveMicrosoftMessage(EmailFolder folder,
                                              Message message,
                                              boolean topOfThread) {
        log("saveMicrosoftMessage: folder=" + folder.getType()
                + ", message=" + message.id
                + ", isPartOfThread=" + topOfThread);
        return saveMicrosoftMessage(folder.getType(), folder, message, topOfThread);
    }

    private static void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Sends listeners the user-recoverable auth intent under OPERATION_USER_RECOVERABLE_AUTH with
     * STATUS_ERROR_OPERATION_FAILURE.
     */
    private void notifyRecoverableAuthException(Intent intent) {
        log("notifyRecoverableAuthException");

        Bundle bundle = new Bundle();
        bundle.putParcelable("user_recoverable_auth_intent", intent);
        notifyListeners(OPERATION_USER_RECOVERABLE_AUTH,
                STATUS_ERROR_OPERATION_FAILURE,
                bundle);
    }

    /**
     * Listeners receive the folder type and the three id arrays. Any array may be null, as
     * getMessages passes for the kinds it did not collect.
     */
    private void notifyRefreshMessagesComplete(int folderType,
                                               long[] addedMessageIds,
                                               long[] deletedMessageIds,
                                               long[] updatedMessageIds) {
        Bundle bundle = new Bundle();
        bundle.putInt("folder_type", folderType);
        bundle.putLongArray("added_email_ids", addedMessageIds);
        bundle.putLongArray("deleted_email_ids", deletedMessageIds);
        bundle.putLongArray("updated_email_ids", updatedMessageIds);
        notifyListeners(OPERATION_MAIL_REFRESH,
                0,
                bundle);
    }

    /**
     * A message counts as chat when its subject equals IM, ignoring case; a null subject is not
     * chat.
     */
    private static boolean isChatMessage(Message message) {
        return ((message.subject != null)
                ? message.subject.equalsIgnoreCase("IM")
                : false);
    }

    /**
     * Logs the exception to the crash reporter and maps it to a status. A GraphServiceException
     * with response code 401 gives STATUS_ERROR_OAUTH_TOKEN_EXPIRED; anything else gives
     * STATUS_ERROR_OPERATION_FAILURE.
     */
    private int handleApiException(Exception exception) {
        CrashReporter.logException(exception);

        log("handleApiException: message=" + exception.getMessage());

        int errCode = STATUS_ERROR_OPERATION_FAILURE;
        if (exception instanceof GraphServiceException) {
            GraphServiceException gse = (GraphServiceException)exception;
            if (gse.getResponseCode() == 401) {
                errCode = STATUS_ERROR_OAUTH_TOKEN_EXPIRED;
            }
        }

        return errCode;
    }

    private boolean isIOException(Exception e) {
        return (e instanceof IOException);
    }

    /**
     * Gson adapter that reads and writes byte arrays as a single Base64 string without line breaks
     * (Base64.NO_WRAP).
     */
    private static class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {

        @Override
        public byte[] deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            return Base64.decode(json.getAsString(), Base64.NO_WRAP);
        }

        @Override
        public JsonElement serialize(final byte[] src, final Type typeOfSrc, final JsonSerializationContext context) {
            return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
        }
    }
}
