package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.mail.AttachmentCache;
import com.garnelin.cirrusinsight.mail.MailClient;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.EmailReference;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.mail.database.MessageSinglePart;
import com.sun.mail.gimap.GmailFolder;
import com.sun.mail.gimap.GmailMessage;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.util.MailConnectException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.IllegalWriteException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.StoreClosedException;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParseException;
import javax.mail.search.BodyTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.MessageIDTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

/**
 * A concrete MailClient for IMAP.
 *
 * Folder types used here: 1 inbox, 2 drafts, 3 trash, 4 sent, 5 all mail,
 * 6 important, 7 flagged, 8 junk, 9 outbox, 10 search results, 99 archive,
 * 100 and above custom folders.
 */
public class ImapMailClient extends MailClient {
    /**
     * The debug tag for this class.
     */
    public static final String TAG = "f9";

    /**
     * The context of this instance.
     */
    private Context context = null;

    /**
     * The mail session for this instance.
     */
    private Session session = null;

    /**
     * The mail store for this instance.
     */
    private Store store = null;

    /**
     * The transport for sending mail.
     */
    private Transport transport = null;

    /**
     * The type of the current folder.
     */
    private int folderType = 0;

    /**
     * The map that maps folder types to folders.
     */
    private Map<Integer, Folder> folderMap = null;

    /**
     * The account type for this instance.
     */
    private String accountType;

    /**
     * Creates a new instance of the IMAP client.
     * @param context the context of this instance
     */
    private ImapMailClient(final Context context) {
        // The application context is kept so that this client never holds on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        folderMap = new HashMap<Integer, Folder>(32);
    }

    /**
     * Fetches the messages that follow the highest numbered of the specified
     * messages in the folder.
     * @param folderType the folder type
     * @param folder the remote folder
     * @param messages the messages already known
     * @return a list of email message IDs for the new messages
     */
    private List<Long> fetchNewMessages(final int folderType,
                                        final Folder folder,
                                        final Message[] messages)
        throws MessagingException {
        // The folder must already be open. processMessages returns nothing for a closed folder,
        // and the message numbers read here are only meaningful while the folder stays open.
        final ArrayList<Long> ids = new ArrayList<Long>();
        final int messageCount = folder.getMessageCount();
        // Returns an empty list for an empty folder. If every known message is null, start stays 0
        // and becomes 1, so the whole folder is treated as new.
        if (messageCount > 0) {
            int start = 0;
            for (final Message message : messages) {
                if (message != null) {
                    final int messageNumber = message.getMessageNumber();
                    if (messageNumber > start) {
                        start = messageNumber;
                    }
                }
            }
            // New messages begin one past the highest message number among the known messages.
            // With known numbers 10 to 40 and a messageCount of 140, start becomes 41 and newCount
            // is 140 - 41 + 1 = 100. Null entries, for example UIDs no longer on the server, are
            // ignored.
            start++;
            if (messageCount >= start) {
                final int newCount = messageCount - start + 1;
                Log.d(TAG, "New messages available = " + newCount);
                ids.ensureCapacity(newCount);
                int next;
                // Fetch the new messages in blocks of 50.
                for (; start <= messageCount; start = next) {
                    // Blocks cover 50 message numbers each, and the last block is cut at
                    // messageCount. For a start of 41 and 140 messages the blocks are 41 to 90 and
                    // 91 to 140. For a start of 41 and 90 messages the single block is 41 to 90.
                    next = start + 50;
                    final Message[] block = folder.getMessages(start,
                        next <= messageCount ? next - 1 : messageCount);
                    if (block != null) {
                        // Each block is linked under the same remote and local folder type.
                        // newCount is passed only so that an out-of-memory report can give the
                        // size of the whole operation.
                        ids.addAll(processMessages(context, folderType,
                            folderType, block, false, newCount));
                        Log.d(TAG, "New messages found = " + ids.size());
                    }
                }
            } else {
                Log.i(TAG, "No new messages");
            }
        }
        return ids;
    }

    /**
     * Initializes a IMAP based email message based on data fetched from
     * the IMAP server.
     * @param context the context to use
     * @param messageId the Message-ID for the mail message
     * @param message the IMAP message from which to create a new local email
     * message
     * @return the new message, or null if the message could not be read
     */
    private EmailMessage createEmailMessage(final Context context,
                                            final String messageId,
                                            final Message message) {
        final EmailMessage emailMessage = new EmailMessage();
        try {
            // Set the subject.
            final String subject = message.getSubject();
            if (subject != null) {
                emailMessage.setSubject(subject);
                Log.i(TAG, "Subject: " + emailMessage.getSubject());
            }

            // Set the sent date.
            emailMessage.setSentDate(getMessageDate(message, new Date()));
            // A message without a usable date gets the current time, so its sent date is never
            // null.
            Log.i(TAG, "Sent date: " + emailMessage.getSentDate().toString());

            // Set the message flags.
            boolean isUnread = true;
            boolean isFlagged = false;
            boolean isAnswered = false;
            final Flags flags = message.getFlags();
            final Flags.Flag[] systemFlags = flags.getSystemFlags();
            final int length = systemFlags.length;
            // A message counts as unread unless SEEN is set. Only the ANSWERED, FLAGGED and SEEN
            // system flags are read.
            for (int i = 0; i < length; i++) {
                final Flags.Flag flag = systemFlags[i];
                if (flag == Flags.Flag.ANSWERED) {
                    isAnswered = true;
                }
                if (flag == Flags.Flag.FLAGGED) {
                    isFlagged = true;
                }
                if (flag == Flags.Flag.SEEN) {
                    isUnread = false;
                }
            }
            emailMessage.setIsAnswered(isAnswered);
            emailMessage.setIsFlagged(isFlagged);
            emailMessage.setIsUnread(isUnread);

            // Set the Message-ID
            emailMessage.setMessageId(messageId);

            // Thread data is read only for IMAP messages.
            if (message instanceof IMAPMessage) {
                final IMAPMessage imapMessage = (IMAPMessage) message;
                // Remove any stored association between this message ID and
                // a thread root, and reuse it for this message.
                final String threadRoot = DatabaseManager.getInstance(context)
                    .deleteThreadRoot(messageId);
                // A thread root recorded earlier for this Message-ID is used, and the record is
                // removed. A References header handled below replaces it.
                if (threadRoot != null) {
                    Log.i(TAG, "deleted reference for messageId: " + messageId);
                    emailMessage.setThreadRoot(threadRoot);
                }
                if (isThreaded(subject, getSenderAddress(message))) {
                    // Only the first References header value that splits into at least one ID is
                    // used, because of the break below.
                    final String[] references = imapMessage.getHeader("References");
                    if (references != null) {
                        for (int i = 0; i < references.length; i++) {
                            Log.i(TAG, "references: " + references[i]);
                            final String ref = references[i];
                            final String[] split = ref.split("\\s+");
                            if (split.length > 0) {
                                // Save the entire references string
                                emailMessage.setReferences(references[i]);
                                // The first reference is the thread root.
                                final String rootId = split[0];

                                // The first ID in References is the root of the thread. The whole
                                // header value is kept as the message's references.
                                emailMessage.setThreadRoot(rootId);
                                Log.i(TAG, "threadRoot = " + emailMessage.getThreadRoot());
                                if (split.length > 1) {
                                    DatabaseManager.getInstance(context)
                                        .updateEmailMessageThreadRoot(
                                        /* new */   rootId,
                                        /* prev */  rootId);
                                }
                                // Associate the last reference with the
                                // thread root.
                                final String last = split[split.length - 1];
                                // The last ID in References is the message being replied to, and
                                // it is tied to the same thread root.
                                DatabaseManager.getInstance(context)
                                    .updateThreadRoot(last, rootId);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to create email message");
            return null;
        }
        return emailMessage;
    }

    /**
     * Creates a IMAP mail session using OAuth 2.0 authentication.
     * @param inProtocol the protocol to use
     * @return the new IMAP mail session
     */
    private Session createOAuthSession(final String inProtocol) {
        final Properties props = new Properties();
        // For example, the "gimap" protocol gives property names such as "mail.gimap.ssl.enable".
        String protocol = String.format("mail.%s.", inProtocol);
        props.put(protocol + "ssl.enable", "true");
        // XOAUTH2 is the only mechanism offered, and LOGIN and PLAIN are turned off, so the token
        // is never sent as a password. The store times out after 10 seconds, while SMTP uses
        // STARTTLS and waits 60 seconds.
        props.put(protocol + "auth.mechanisms", "XOAUTH2");
        props.put(protocol + "auth.login.disable", "true");
        props.put(protocol + "auth.plain.disable", "true");
        props.put(protocol + "connectiontimeout", "10000");
        props.put(protocol + "timeout", "10000");
        props.put("mail.smtp" + ".starttls.enable", "true");
        props.put("mail.smtp" + ".starttls.required", "true");
        props.put("mail.smtp" + ".auth", "true");
        props.put("mail.smtp" + ".auth.mechanisms", "XOAUTH2");
        props.put("mail.smtp" + ".connectiontimeout", "60000");
        props.put("mail.smtp" + ".timeout", "60000");
        return Session.getInstance(props);
    }

    /**
     * Returns the protocol to use for getting a store.
     * @param hostname the hostname for the store
     * @return the protocol to use for getting the store
     */
    private String getStoreProtocol(final String hostname) {
        // Gmail's host uses the "gimap" store. That store yields GmailFolder and GmailMessage
        // objects, which the label and thread-ID code needs. The host match ignores case.
        if ((hostname != null) && hostname.equalsIgnoreCase("imap.gmail.com")) {
            return "gimap";
        }
        return "imap";
    }

    /**
     * Returns the UID for a message.
     * @param folder the folder that contains the message
     * @param message the message for which to get its unique identifier
     * @return the UID for the message
     */
    private String getMessageUid(final Folder folder, final Message message)
        throws MessagingException {
        // Gives "-1" unless the folder is an open IMAP folder, because UIDs can only be read from
        // an open folder.
        String uid = "-1";
        if (folder instanceof IMAPFolder) {
            final IMAPFolder imapFolder = (IMAPFolder) folder;
            if (imapFolder.isOpen()) {
                uid = String.valueOf(imapFolder.getUID(message));
            }
        }
        return uid;
    }

    /**
     * Gets the message count for the specified folder. The message count is
     * the total number of messages for the drafts folder and the number of
     * unread messages for any other folder.
     * @param folderType the folder type
     * @param folder the folder
     * @return the message count for the specified folder
     */
    private int getFolderMessageCount(final int folderType, final Folder folder)
        throws MessagingException {
        int messageCount = 0;
        // Drafts report their total count and every other folder reports its unread count. Both
        // are stored as the folder's unread count.
        if (folderType == EmailFolder.FOLDER_TYPE_DRAFTS) {
            messageCount = folder.getMessageCount();
        } else {
            messageCount = folder.getUnreadMessageCount();
        }
        return messageCount;
    }

    /**
     * Synchronizes the email message and email message flags on the local
     * email message.
     * @param message the message to use for synchronization
     * @param emailMessage the local email message
     * @return true if a synchronization was needed
     * @throws MessagingException
     */
    private boolean syncFlags(final Message message,
                              final EmailMessage emailMessage)
        throws MessagingException {
        boolean updateNeeded = false;
        final Flags flags = message.getFlags();
        // Only the flagged and unread states are compared. The answered state is set when the
        // message is created and is not synced after that.
        boolean isFlagged = flags.contains(Flags.Flag.FLAGGED);
        if (emailMessage.isFlagged() != isFlagged) {
            updateNeeded = true;
            emailMessage.setIsFlagged(isFlagged);
        }
        boolean isUnread = !flags.contains(Flags.Flag.SEEN);
        if (emailMessage.isUnread() != isUnread) {
            updateNeeded = true;
            emailMessage.setIsUnread(isUnread);
        }
        return updateNeeded;
    }

    /**
     * Ensures that a session has a provider for the specified protocol. If a
     * provider is not available, attempts are be made to add one to the
     * session based on known common providers.
     * @param protocol the protocol to check
     * @return true if a provider for the specified protocol is available
     */
    private boolean ensureProvider(final String protocol) {
        boolean isProviderFound = false;

        if (protocol != null && session != null) {
            Provider provider = null;
            try {
                // getProvider throws NoSuchProviderException when the session has no provider for
                // the protocol. Only that case falls through to the known classes below.
                provider = session.getProvider(protocol);
                isProviderFound = true;
                Log.i(TAG, "found provider: " + provider.toString() +
                        " for protocol " + protocol);
            } catch (NoSuchProviderException e) {
                // Session does not support protocol, try adding common
                // providers based on the protocol.

                if (protocol.equalsIgnoreCase("gimaps")) {
                    provider = new Provider(Provider.Type.STORE,
                                            protocol,
                                            "com.sun.mail.gimap.GmailSSLStore",
                                            "Oracle",
                                            "");
                } else if (protocol.equalsIgnoreCase("gimap")) {
                    provider = new Provider(Provider.Type.STORE,
                                            protocol,
                                            "com.sun.mail.gimap.GmailStore",
                                            "Oracle",
                                            "");
                } else if (protocol.equalsIgnoreCase("imaps")) {
                    provider = new Provider(Provider.Type.STORE,
                                            protocol,
                                            "com.sun.mail.imap.IMAPSSLStore",
                                            "Sun Microsystems",
                                            "");
                } else if (protocol.equalsIgnoreCase("imap")) {
                    provider = new Provider(Provider.Type.STORE,
                                            protocol,
                                            "com.sun.mail.imap.IMAPStore",
                                            "Sun Microsystems",
                                            "");
                } else if (protocol.equalsIgnoreCase("smtps")) {
                    provider = new Provider(Provider.Type.TRANSPORT,
                                            protocol,
                                            "com.sun.mail.smtp.SMTPSSLTransport",
                                            "Sun Microsystems",
                                            "");
                } else if (protocol.equalsIgnoreCase("smtp")) {
                    provider = new Provider(Provider.Type.TRANSPORT,
                                            protocol,
                                            "com.sun.mail.smtp.SMTPTransport",
                                            "Sun Microsystems",
                                            "");
                }

                if (provider != null) {
                    Log.i(TAG, "added provider for protocol = " + protocol);
                    // The provider is registered under the protocol string as given, so a later
                    // getStore or getTransport with the same string finds it. Unknown protocols
                    // return false.
                    session.addProvider(provider);
                    isProviderFound = true;
                } else {
                    Log.e(TAG, "no provider for protocol = " + protocol);
                }
            }
        }

        return isProviderFound;
    }

    /**
     * Creates a new instance of the IMAP client.
     * @param context the context for the mail client
     * @return the new IMAP mail client
     */
    public static ImapMailClient newInstance(Context context) {
        return new ImapMailClient(context);
    }

    /**
     * Opens a IMAP folder. If the folder is already open to the mode requested,
     * the folder stays open. Otherwise, it is closed and reopened with the
     * requested mode.
     * @param folder the folder to open
     * @param mode the mode to use (Folder.READ_ONLY or Folder.READ_WRITE)
     * @return a result status code defined by MailClient
     */
    private int openFolder(final Folder folder, final int mode) {
        int status = 0;
        if (folder != null) {
            boolean isOpen = false;
            if (folder.isOpen()) {
                if (folder.getMode() == mode) {
                    isOpen = true;
                } else {
                    // Switching modes goes through closeFolderQuietly, which expunges. Reopening
                    // for a new mode therefore also removes messages already flagged DELETED.
                    closeFolderQuietly(folder);
                }
            }
            if (isOpen == false) {
                try {
                    // Check if folder is holding messages.  If the folder is
                    // not holding messages, it is a "container only" folder
                    // that can be listed but not opened or selected.
                    if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                        // A folder that cannot hold messages can be listed but not opened, so it
                        // gives 112. A null folder gives 105.
                        folder.open(mode);
                    } else {
                        Log.i(TAG, "folder does not contain messages");
                        status = STATUS_ERROR_UNABLE_TO_OPEN_FOLDER;
                    }
                } catch (MessagingException e) {
                    Log.e(TAG, "Unable to open " + folder.getName() +
                        " folder : " + e.toString());
                    status = translateError(e);
                }
            }
        } else {
            status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }
        return status;
    }

    /**
     * Parses the message body.
     * @param mimeMessage the message to parse
     * @param emailMessage the local email message
     * @return a result status code defined by MailClient
     */
    private int parseMessageBody(final MimeMessage mimeMessage,
                                 final EmailMessage emailMessage) {
        return parseMimeMessageWithRetry(mimeMessage, emailMessage, 1);
    }

    /**
     * Parses the message body.
     * @param message the message to parse
     * @param emailMessage the local email message
     * @param ntries the number of tries, limit is 2
     * @return a result status code defined by MailClient
     */
    private int parseMimeMessageWithRetry(final MimeMessage message,
                                  final EmailMessage emailMessage,
                                  final int ntries) {
        int status = 0;
        int numTries = ntries;
        try {
            MimeMessage mimeMessage = null;
            // Use helper to determine if this message is a multi-part message.
            if (!message.isMimeType("multipart/*")) {
                // Treat this as a single part message.
                mimeMessage = message;
                // Setting this to 2 means a single-part message is never parsed again by the
                // BODYSTRUCTURE retry.
                numTries = 2; // stop looping if we try again
            }

            if (mimeMessage != null) {
                addMessageSinglePart(context, mimeMessage, emailMessage);
            } else {
                Log.i(TAG, "multipart message");
                // Use fetched message content to get the MIME multi-part.
                MimeMultipart mimeMultiPart =
                    (MimeMultipart) message.getContent();
                // Create a MessageSinglePart object for each part contained in
                // the MIME message multi-part and write it to the database.
                parseMimeMultiPart(context, mimeMultiPart, emailMessage);
            }
            // A non-null preview is what getMessageContent uses to decide that the body was
            // already loaded. An empty string marks a message with no text part as loaded as well.
            if (emailMessage.getBodyPreview() == null) {
                emailMessage.setBodyPreview("");
            }
            final DatabaseManager mgr = DatabaseManager.getInstance(context);
            mgr.updateEmailMessage(emailMessage);
        } catch (IOException e) {
            Log.e(TAG, "Unable to get content", e);
            CrashReporter.logException(e);
            status = STATUS_ERROR_UNABLE_GET_CONTENT;
        } catch (MessagingException e) {
            Log.e(TAG, "unable to check MIME type", e);
            /*
             * Create a new message based on the previous message if we have
             * failed to parse it, then try again.
             */
            if ("Unable to load BODYSTRUCTURE".equalsIgnoreCase(e.getMessage())
                    && (numTries < 2)) {
                // The copy constructor reads the whole message and parses it locally, so the
                // server's BODYSTRUCTURE is no longer needed. With ntries starting at 1 there is
                // at most one retry, because the copy is parsed with 2. The status of that retry
                // is returned as it stands.
                try {
                    final MimeMessage mimeMessage = new MimeMessage(message);
                    return parseMimeMessageWithRetry(mimeMessage, emailMessage,
                                             numTries + 1);
                } catch (MessagingException e2) {
                    e2.printStackTrace();
                    status = translateError(e);
                }
            } else {
                status = translateError(e);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unknown exception", e);
            status = STATUS_ERROR_OPERATION_FAILURE;
        }
        return status;
    }

    /**
     * Saves the attachment.
     * @param context the context to use
     * @param message the message to parse for the attachment
     * @param filePath the path of the file to save
     * @param callback the callback for reporting attachment progress. The
     * callback may be null
     * @return a result status code defined by MailClient
     */
    private int saveAttachment(final Context context,
                               final Message message,
                               final String filePath,
                               final MailClient.Callback callback) {
        int status = 0;
        try {
            // Check if MIME type is multi-part.
            if (message.isMimeType("multipart/*")) {
                // Only a multipart message is searched. Any other message returns 0 with no file
                // written.
                Log.i(TAG, "multipart message");
                // Use fetched message content to get the MIME multi-part.
                Multipart multiPart = (Multipart) message.getContent();
                // Check each part of the message multi-part to see if saving
                // this part will produce the file.
                if (!saveAttachmentFromMultipart
                    (context, multiPart, filePath, callback)) {
                    status = STATUS_ERROR_UNABLE_TO_SAVE_ATTACHMENT;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to get content", e);
            status = STATUS_ERROR_UNABLE_TO_SAVE_ATTACHMENT;
        } catch (MessagingException e) {
            Log.e(TAG, "unable to check MIME type: " + e.toString());
            status = translateError(e);
        } catch (Exception e) {
            Log.e(TAG, "Unknown exception", e);
            status = STATUS_ERROR_OPERATION_FAILURE;
        }
        return status;
    }

    /**
     * Saves a attachment.
     * @param context the context to use
     * @param multiPart the multipart object from which to get the attachment
     * @param filePath the path of the file to save. The path must uniquely
     * identify the file such that it can determined when a part matches the
     * specified file
     * @param callback the callback for reporting attachment save progress. The
     * callback may be null
     * @return true if the file was successfully saved
     */
    private boolean saveAttachmentFromMultipart
        (final Context context,
         final Multipart multiPart,
         final String filePath,
         final MailClient.Callback callback) throws Exception {
        boolean fileSaved = false;
        // The search goes depth first and stops at the first part matched by isSpecifiedByPath
        // that saves successfully.
        for (int i = 0; (i < multiPart.getCount()) && !fileSaved; i++) {
            final BodyPart bodyPart = multiPart.getBodyPart(i);
            if (bodyPart.isMimeType("multipart/*")) {
                Log.i(TAG, "multipart message");
                // Process multipart to extract body parts.
                fileSaved =
                    saveAttachmentFromMultipart
                    (context, (Multipart) bodyPart.getContent(), filePath,
                     callback);
            } else {
                Log.i(TAG, "single part message");
                if (isSpecifiedByPath(bodyPart, filePath)) {
                    // Save this file now.
                    fileSaved = saveFile(bodyPart, filePath, callback);
                }
            }
        }
        return fileSaved;
    }

    /**
     * Synchronizes a folder.
     * @param account the account object for the folder that is being synced
     * @param emailFolder the local folder object for the folder being synced.
     * If this object is not equal to null, it is updated with respect to the
     * remote folder
     * @param folderType the folder type
     * @param checkMessageCount the flag that indicates whether or not the
     * folder message count is updated
     * @return a result status code defined by MailClient
     */
    private int syncFolder(final EmailAccount account, 
                           final EmailFolder emailFolder,
                           final int folderType,
                           final boolean checkMessageCount) {
        int status = 0;
        // A folder type missing from the map means the server no longer has that folder. Its local
        // copy is then deleted, unless it is local-only.
        final Folder folder = folderMap.get(folderType);
        if (folder != null) {
            final String name = folder.getName();
            final String fullPathName = folder.getFullName();
            int messageCount = 0;
            if (checkMessageCount) {
                try {
                    messageCount = getFolderMessageCount(folderType, folder);
                } catch (MessagingException e) {
                    Log.i(TAG, "Unable to get unread message count: " +
                        e.toString());
                    status = translateError(e);
                }
            }
            if (emailFolder != null) {
                boolean needUpdate = false;

                // Sync the display name.
                if (name != null) {
                    if (!name.equals(emailFolder.getDisplayName())) {
                        needUpdate = true;
                        emailFolder.setDisplayName(name);
                    }
                }

                // Sync the full path name.
                if (fullPathName != null) {
                    if (!fullPathName.equals(emailFolder.getFullPathName())) {
                        needUpdate = true;
                        emailFolder.setFullPathName(fullPathName);
                    }
                }

                // Sync the message count.
                if (messageCount != emailFolder.getUnreadMessageCount()) {
                    needUpdate = true;
                    emailFolder.setUnreadMessageCount(messageCount);
                }
                if (needUpdate) {
                    DatabaseManager.getInstance(context)
                        .updateFolder(emailFolder);
                }

            } else {
                // Add the folder to the local database.
                EmailFolder newEmailFolder =
                    new EmailFolder(name, fullPathName, 
                                    folderType, messageCount, account);
                DatabaseManager.getInstance(context).addFolder(newEmailFolder);
            }
        } else {
            // Need to remove folder from local database
            if ((emailFolder != null) && !emailFolder.isLocal()) {
                DatabaseManager.getInstance(context).deleteFolder(emailFolder);
            }
        }        
        return status;
    }

    /**
     * Sets or removes the specified Gmail labels on the specified message.
     * @param folder the IMAP folder
     * @param messageId the message number
     * @param labels the labels to add or remove
     * @param setLabels the flag to the indicate whether the labels are to be
     * set or removed
     * @return a result status code defined by MailClient
     */
    private int storeGmailLabel(final Folder folder,
                                final String messageId,
                                final String labels,
                                final boolean setLabels) {
        int status = 0;
        // A folder that is not a GmailFolder is left alone, and the status stays 0.
        if (folder instanceof GmailFolder) {
            final IMAPFolder imapFolder = (GmailFolder) folder;
            // Builds a command of the form "STORE 12 +X-GM-LABELS (work home)". The plain STORE
            // command addresses a message by its message number, not by its UID. A "+" prefix adds
            // the labels and a "-" prefix removes them.
            final String command = new StringBuilder("STORE")
                .append(" ")
                .append(messageId)
                .append(" ")
                .append(setLabels ? "+" : "-")
                .append("X-GM-LABELS (")
                .append(labels)
                .append(")")
                .toString();
            Log.d(TAG, "storeLabel: " + command);
            try {
                imapFolder.doCommand(new IMAPFolder.ProtocolCommand() {
                    @Override
                    public Object doCommand(IMAPProtocol p)
                            throws ProtocolException {
                        p.command(command, null);
                        return null;
                    }
                });
            } catch (MessagingException e) {
                e.printStackTrace();
                status = translateError(e);
            }
        }
        return status;
    }

    /**
     * Sets the specified email message read state and updates the folder
     * unread message count if needed.
     * @param emailMessage the email message
     * @param isRead the read state to set
     * @return the email message ID
     */
    private long setReadState(final EmailMessage emailMessage,
                              final boolean isRead) {
        long id = -1;
        if (emailMessage != null) {
            final boolean stateChanged = (emailMessage.isUnread() == isRead);
            emailMessage.setIsUnread(!isRead);
            final DatabaseManager mgr = DatabaseManager.getInstance(context);
            mgr.updateEmailMessage(emailMessage);
            id = emailMessage.getId();
            final List<EmailFolder> folderList =
                 DatabaseManager.getInstance(context)
                .getFolders(emailMessage);
            // When the read state changes, every folder that links to the message has its unread
            // count changed by one. The count never goes below 0.
            if (stateChanged) {
                for (final EmailFolder emailFolder : folderList) {
                    int unreadCount = emailFolder.getUnreadMessageCount();
                    if (!isRead) {
                        unreadCount++;
                        emailFolder.setUnreadMessageCount(unreadCount);
                        mgr.updateFolder(emailFolder);
                    } else if (unreadCount > 0) {
                        unreadCount--;
                        emailFolder.setUnreadMessageCount(unreadCount);
                        mgr.updateFolder(emailFolder);
                    }
                }
            }
        }
        return id;
    }

    /**
     * Updates the UID for the last message tracked in the specified folder.
     * @param uid the UID to use to set the message tracking
     * @param emailFolder the email folder in which to track the specified
     * message
     */
    private void updateLastUid(String uid, EmailFolder emailFolder) {
        if (emailFolder != null) {
            // Check if there is an existing uid for the last message being
            // tracked.
            final String lastUid =  emailFolder.getLastUid();
            // Only the smallest UID seen is kept, because paging in getMessages moves towards
            // older messages from this point. With a stored "120", a uid of "95" replaces it and a
            // uid of "130" is ignored. A null stored value takes any uid.
            if ((lastUid == null)
                    || (Long.parseLong(uid) < Long.parseLong(lastUid))) {
                // Track the uid for this message.
                emailFolder.setLastUid(uid);
                DatabaseManager.getInstance(context).updateFolder(emailFolder);
            }
        }
    }

    /**
     * Adds the "From" email address and name.
     * @param context the context to use
     * @param emailMessage the email message
     * @param addresses the addresses to use
     * @throws MessagingException
     */
    private void addFromAddress(final Context context,
                                final EmailMessage emailMessage,
                                final Address[] addresses)
        throws MessagingException {
        if (addresses != null && addresses.length > 0) {
            MessageAddress messageAddress = createMessageAddress
                (emailMessage, 0, addresses[0]);
            if (messageAddress != null) {
                DatabaseManager.getInstance(context)
                    .addMessageAddress(messageAddress);
                // Update the email message.
                emailMessage.setFrom(messageAddress);
            }
        }
    }

    /**
     * Adds the contents of the specified single part to the message single part
     * collection in the DB for the specified email message.
     * @param context the context to use
     * @param part the part collection from which to add messages
     * @param emailMessage the local email message
     * @throws Exception
     */
    private void addMessageSinglePart(final Context context,
                                      final MimePart part,
                                      final EmailMessage emailMessage)
        throws Exception {
        final DatabaseManager mgr = DatabaseManager.getInstance(context);
        // Single part, add to database.
        MessageSinglePart messageSinglePart = new MessageSinglePart();
        messageSinglePart.setParent(emailMessage);
        String contentType = part.getContentType();
        // A missing content type is stored as US-ASCII plain text, and that default is written to
        // the part.
        if (contentType == null) {
            // Default to US-ASCII plain text when no content type is given.
            contentType = "text/plain; charset=us-ascii";
        }
        messageSinglePart.setContentType(contentType);
        try {
            final ContentType type = new ContentType(contentType);

            // Retrieve the encoding for the part as specified by MIME type
            // charset, not by the Content-Transfer-Encoding header.
            final String encoding = type.getParameter("charset");
            // The charset parameter decides the encoding. A text/plain part without one defaults
            // to us-ascii, and other types are left without an encoding.
            if (encoding != null) {
                Log.i(TAG, "encoding: " + encoding);
                messageSinglePart.setEncoding(encoding);
            } else if (type.getBaseType().equalsIgnoreCase("text/plain")) {
                // Specify US-ASCII as the default encoding for text/plain
                // when the charset is missing.
                messageSinglePart.setEncoding("us-ascii");
            }
        } catch (ParseException e) {
            Log.e(TAG, "Bad content type: " + contentType);
        }
        if (part.isMimeType("text/html")) {
            // Get the HTML part of the message
            Log.i(TAG, "html text message");
            // Gives HTML the priority: the HTML part always becomes the body. Plain text that has
            // a disposition is treated as a file, not as body text.
            final String html = (String) part.getContent();
            messageSinglePart.setHtmlText(html);
            MailClient.setBodyPreview(emailMessage, html, true);
            emailMessage.setBody(messageSinglePart);
        } else if (part.isMimeType("text/plain") &&
                (part.getDisposition() == null)) {
            // Get the plain-text part of the message
            Log.i(TAG, "plain text message");
            final String plainText = (String) part.getContent();
            messageSinglePart.setPlainText(plainText);
            MailClient.setBodyPreview(emailMessage, plainText, false);
            // Plain text becomes the body only when no body is stored yet, so it never replaces an
            // HTML body.
            if (mgr.getEmailMessageBody(emailMessage) == null) {
                // Only set the body if no body is stored yet.
                emailMessage.setBody(messageSinglePart);
            }
        } else {
            // Get any other types of MIME parts of the message
            Log.i(TAG, "other MIME type");
        }
        // Get the filename, falling back to the content ID.
        String filename = part.getFileName();
        final String cid = part.getContentID();
        if ((filename == null) && (cid != null)) {
            // Strips the angle brackets around a content ID. For example "<img1@host>" becomes
            // "img1@host". A value without both brackets is kept as it is.
            filename = cid.replaceAll("^<(.+)>$", "$1");
        }
        // A part with neither a filename nor a content ID is stored with no disposition and does
        // not count as an attachment.
        if (filename != null) {
            Log.i(TAG, "filename: " + filename);
            messageSinglePart.setFileName(filename);
            messageSinglePart.setContentId(cid);
            // Get and set the size estimate for this file.
            final long size = getSize(part);
            messageSinglePart.setEstimatedSize(size);
            // Set the disposition based on the value found in the message
            String disposition = part.getDisposition();
            if ((disposition == null) ||
                disposition.equalsIgnoreCase("inline")) {
                // The disposition not specified, treat as inline since there
                // is a filename associated with this part.
                Log.i(TAG, "is inline");
                // An inline part with a content ID is stored as inline and cached at once if it is
                // small. A filename without a content ID cannot be referenced from the body, so
                // the part is stored as an attachment.
                if (cid != null) {
                    messageSinglePart.setDisposition("inline");
                    if (isSmallAttachment(size)) {
                        // Cache small inline parts right away.
                        saveFile(part, AttachmentCache.getInstance(context)
                            .getCachedPart(messageSinglePart).toString(), null);
                    }
                } else {
                    // There is no content ID, this is an attachment despite
                    // the disposition.
                    Log.i(TAG, "  no cid");
                    messageSinglePart.setDisposition("attachment");
                    emailMessage.setHasAttachments(true);
                }
            } else if (disposition.equalsIgnoreCase("attachment")) {
                Log.i(TAG, "is attachment");
                messageSinglePart.setDisposition("attachment");
                emailMessage.setHasAttachments(true);
            } else {
                Log.w(TAG, "unexpected disposition");
            }
        }
        // Add the single part to the database.
        mgr.addMessageSinglePart(messageSinglePart);
    }

    /**
     * Adds Gmail UID and the associated labels to the email message.
     * @param message the message from which to get the data
     * @param emailMessage the local email message to update
     */
    private void addGmailMessageData(GmailMessage message,
                                     EmailMessage emailMessage)
        throws MessagingException {
        // The IDs are stored as hexadecimal. For example, a msgid of 1234567890 is stored as
        // "499602d2".
        Log.d(TAG, "addGmailMessageData");
        // Set the Gmail msgid.
        emailMessage.setGmailMessageId(Long.toHexString(message.getMsgId()));
        // Set the Gmail thread
        emailMessage.setGmailThreadId(Long.toHexString(message.getThrId()));

        // Handle labels
        final String[] labels = message.getLabels();
        if ((labels != null) && (labels.length > 0)) {
            final DatabaseManager mgr = DatabaseManager.getInstance(context);
            for (final String labelName : labels) {
                Log.i(TAG, "Gmail label: " + labelName);
                // A label that starts with a backslash is a Gmail system label, such as "\\Inbox".
                // Custom labels are kept only when a local custom folder of that name exists.
                if (!labelName.startsWith("\\")) {
                    // Only store custom Gmail labels.
                    if (mgr.getCustomFolder(mAccountId, labelName) != null) {
                        emailMessage.addLabel(labelName);
                    }
                }
            }
        }
    }

    /**
     * Adds the specified type of addresses to the database for the email
     * message.
     * @param context the context to use for database access
     * @param emailMessage the local email message
     * @param addresses the addresses to add
     * @param addressType the type of addresses to add
     * @throws MessagingException
     */
    private void addRecipients(final Context context,
                               final EmailMessage emailMessage,
                               final Address[] addresses,
                               final int addressType)
        throws MessagingException {
        if (addresses != null) {
            for (final Address address : addresses) {
                final MessageAddress messageAddress = createMessageAddress
                    (emailMessage, addressType, address);
                if (messageAddress != null) {
                    DatabaseManager.getInstance(context)
                        .addMessageAddress(messageAddress);
                }
            }
        }
    }

    /**
     * Adds the "Reply To" email address and name.
     * @param context the context to use
     * @param emailMessage the email message
     * @param addresses the addresses to use
     * @throws MessagingException
     */
    private void addReplyTo(final Context context,
                            final EmailMessage emailMessage,
                            final Address[] addresses)
        throws MessagingException {
        if (addresses != null && addresses.length > 0) {
            final MessageAddress messageAddress = createMessageAddress
                (emailMessage, 4, addresses[0]);
            if (messageAddress != null) {
                DatabaseManager.getInstance(context)
                    .addMessageAddress(messageAddress);
                // Update the email message.
                emailMessage.setReplyTo(messageAddress);
            }
        }
    }

    /**
     * Closes the specified folder quietly.
     * @param folder the folder to close
     * @return a result status code defined by MailClient
     */
    private int closeFolderQuietly(final Folder folder) {
        int status = 0;
        if (folder != null) {
            if (folder.isOpen()) {
                // close(true) expunges. Every message flagged DELETED in this folder is removed
                // from the server here. The delete, archive and move paths rely on this to
                // complete the removal.
                try {
                    // Expunge deleted messages on close.
                    folder.close(true);
                    Log.i(TAG, "closed folder: " + folder.getName());
                } catch (MessagingException e) {
                    Log.e(TAG, "Unable to close " + folder.getName() +
                        " folder : " + e.toString());
                    status = translateError(e);
                }
            } else {
                Log.d(TAG, folder.getName() + " folder is not open");
            }
        } else {
            status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }
        return status;
    }

    /**
     * Connects to the store for this client's account.
     * @param protocol the protocol to use
     * @param host the host name to use
     * @param port the port name to use
     * @param username the username to use
     * @param password the password to use
     * @return a result status code defined by MailClient
     */
    private int connectStore(final String protocol,
                             final String host,
                             final String port,
                             final String username,
                             final String password) {
        int status = 0;
        try {
            if (ensureProvider(protocol)) {
                store = session.getStore(protocol);
                // An already connected store is reused as it is, and the new host and credentials
                // are ignored.
                if (!store.isConnected()) {
                    // Host, username and password are all required.
                    if ((host != null) && (username != null) &&
                        (password != null)) {
                        try {
                            // A null or non-numeric port throws NumberFormatException and gives
                            // 101.
                            final int portNumber = Integer.parseInt(port);
                            store.connect(host, portNumber, username, password);
                            boolean isConnected = store.isConnected();
                            Log.i(TAG, "store: connected = " + isConnected);
                        } catch(MessagingException e) {
                            Log.w(TAG, "Unable to connect to store: " +
                                 e.toString());
                            status = translateError(e);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Unable to parse port number for store");
                            status = STATUS_ERROR_CREDENTIALS_DO_NOT_EXIST;
                        }
                    } else {
                        Log.w(TAG, "Missing arguments when trying to connect " +
                             "to store");
                        status = STATUS_ERROR_CREDENTIALS_DO_NOT_EXIST;
                    }
                } else {
                    Log.w(TAG, "Service is already connected");
                }
            } else {
                Log.e(TAG, "Invalid protocol specified");
                status = STATUS_ERROR_INVALID_PROTOCOL;
            }
        } catch (NoSuchProviderException e) {
            Log.w(TAG, "A provider for protocol " + protocol
                    + "is not available");
            status = STATUS_ERROR_INVALID_PROTOCOL;
        }
        return status;
    }

    /**
     * Gets the transport for this client's account. The transport is
     * connected when a message is sent.
     * @param protocol the protocol to use
     * @param host the host name to use
     * @param port the port name to use
     * @param username the username to use
     * @param password the password to use
     * @return a result status code defined by MailClient
     */
    private int connectTransport(final String protocol,
                                 final String host,
                                 final String port,
                                 final String username,
                                 final String password) {
        int status = 0;
        try {
            // The transport is only created here. sendMimeMessage connects it when needed.
            if (ensureProvider(protocol)) {
                transport = session.getTransport(protocol);
            } else {
                Log.e(TAG, "Invalid protocol specified");
                status = STATUS_ERROR_INVALID_PROTOCOL;
            }
        } catch (NoSuchProviderException e) {
            Log.w(TAG, "A provider for protocol " + protocol
                    + "is not available");
            status = STATUS_ERROR_INVALID_PROTOCOL;
        }
        return status;
    }

    /**
     * Returns the platform for the IMAP server specified in the
     * credentials.
     * @param hostname the IMAP server's host name
     * @return the platform string for the IMAP server
     */
    public static String getPlatform(final String hostname) {
        String platform = "other";
        if ("imap.gmail.com".equalsIgnoreCase(hostname)) {
            platform = "google";
        } else if ("imap.mail.yahoo.com".equalsIgnoreCase(hostname)) {
            platform = "yahoo";
        }
        return platform;
    }
    
    /**
     * Returns the size for the specified MIME part when available.
     * @param part the MIME part for which to get the size
     * @return the size, or -1 if the size is not available
     */
    private long getSize(final Part part) throws MessagingException {
        long size = -1;
        // Only a MimeBodyPart has a size. It is an estimate and may be -1 when it is unknown.
        if (part instanceof MimeBodyPart) {
            size = ((MimeBodyPart) part).getSize();
            Log.i(TAG, "file size = " + size);
        }
        return size;
    }

    /**
     * Builds the map from folder types to the remote folders that hold
     * messages.
     * @return a result status code defined by MailClient
     */
    private int createFolderMap() {
        int status = 0;
        try {
            final Folder[] folders = getRemoteFolders();
            if ((folders != null) && (folders.length > 0)) {
                if (folderMap == null) {
                    folderMap = new HashMap<Integer, Folder>(folders.length);
                } else {
                    folderMap.clear();
                }
                for (final Folder folder : folders) {
                    // Only IMAP folders that hold messages are mapped. Two folders of the same
                    // type leave the one listed last in the map.
                    if (folder instanceof IMAPFolder) {
                        IMAPFolder imapFolder = (IMAPFolder) folder;
                        // Determine what kind of IMAP folder this is.
                        if ((imapFolder.getType() & Folder.HOLDS_MESSAGES) > 0) {
                            final int type = getFolderType(imapFolder);
                            folderMap.put(type, folder);
                        }
                    }
                }
            } else {
                // A missing or empty folder list gives 108 and leaves the existing map unchanged.
                status = STATUS_ERROR_NO_DATA_AVAILABLE;
            }
        } catch(IllegalStateException e) {
            e.printStackTrace();
            status = STATUS_ERROR_MESSAGE_STORE_INVALID;
        } catch(MessagingException e) {
            Log.i(TAG, "Unable to get folder info: " + e.toString());
            status = translateError(e);
        }
        return status; 
    }

    /**
     * Checks if the specified account type is valid.
     * @param accountType the account type string to check
     * @return true if the specified account type string is valid, or false if
     * it is not
     */
    public static boolean isValidAccountType(final String accountType) {
        // The match ignores case. Only IMAP and OAuth accounts are accepted.
        boolean valid = false;
        if ((accountType != null)
                && (accountType.equalsIgnoreCase(EmailAccount.AccountType
                .IMAP.toString()) 
                || accountType.equalsIgnoreCase(EmailAccount.AccountType
                .OAUTH.toString()))) {
            valid = true;
        }
        return valid;
    }

    /**
     * Moves and deletes a specified message from a specified folder.
     * @param srcFolderType the source folder type
     * @param uid the UID of the message to delete
     * @return a result status code defined by MailClient
     */
    private int deleteMessageHelper(final int srcFolderType,
                                    final String uid,
                                    final boolean isArchive,
                                    final String platform) {
        Log.d(TAG, "deleteMessageHelper: " + srcFolderType + ", " + uid +
              ", " + isArchive);
        int status = 0;
        final Folder srcFolder = folderMap.get(srcFolderType);
        if (srcFolder != null) {
            status = openFolder(srcFolder, Folder.READ_WRITE);
            if (status == 0) {
                final Message message = getMessageByUid(srcFolder, uid);
                if (message != null) {
                    try {
                        // A message already in the trash (type 3) is only flagged DELETED. It is
                        // removed from the server when its folder is closed.
                        if (srcFolderType == EmailFolder.FOLDER_TYPE_TRASH) {
                            // Delete a message in the TRASH.
                            message.setFlag(Flags.Flag.DELETED, true); 
                        } else {
                            if (isArchive) {
                                // Outside Gmail, archiving copies the message to the archive (99),
                                // or to the trash when it is already in the archive, and then
                                // flags the source. On Gmail it is only flagged, so it leaves this
                                // folder and stays in All Mail.
                                if (!"google".equalsIgnoreCase(platform)) {
                                    // Copy to the archive folder, or to the
                                    // trash when archiving from the archive.
                                    int destFolderType = EmailFolder.FOLDER_TYPE_TRASH;
                                    if (srcFolderType != EmailFolder.FOLDER_TYPE_ARCHIVE) {
                                        destFolderType = EmailFolder.FOLDER_TYPE_ARCHIVE;
                                    }
                                    final Folder destFolder =
                                        folderMap.get(destFolderType);
                                    // When no destination folder is mapped, nothing is copied, but
                                    // the source is still flagged DELETED.
                                    if (destFolder != null) {
                                        srcFolder.copyMessages
                                            (new Message[]{message},
                                             destFolder);
                                        Log.d(TAG, "Message moved to folder = "
                                            + destFolderType);
                                    }
                                }
                                message.setFlag(Flags.Flag.DELETED, true);
                            } else {
                                // Copy to TRASH and mark as deleted if not Gmail.
                                final Folder destFolder =
                                    folderMap.get(3);
                                if (destFolder != null) {
                                    srcFolder.copyMessages
                                        (new Message[]{message},
                                         destFolder);
                                    Log.d(TAG, "Message moved to trash!");
                                }
                                // On Gmail the copy into the trash is what moves the message, so
                                // the source copy is not flagged.
                                if (!"google".equalsIgnoreCase(platform)) {
                                    Log.d(TAG, "Set deleted flag after copying to trash");
                                    message.setFlag(Flags.Flag.DELETED, true);
                                }
                            }
                        }
                    } catch (IllegalWriteException e) {
                        status = STATUS_ERROR_NOT_SUPPORTED;
                    } catch (MessagingException e) {
                        Log.e(TAG, "Unable to set delete flag: " + e.toString());
                        status = translateError(e);
                    }
                } else {
                    Log.d(TAG, "Unable to find message");
                    status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
                }
                // The folder is closed, and so expunged, even when the lookup failed. A message
                // flagged above is gone from the server once this returns.
                closeFolderQuietly(srcFolder);
            }
        } else {
            Log.d(TAG, "Unable to find folder");
            status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }
        return status;
    }

    /**
     * Get a list of IMAP folders.
     * @return an array of IMAP folders
     * @throws IllegalStateException, MessagingException
     */
    private Folder[] getRemoteFolders()
        throws MessagingException, IllegalStateException {
        Folder[] folders = null;
        if (store != null) {
            final Folder rootFolder = store.getDefaultFolder();
            // list("*") returns the folders at every depth, not only the direct children of the
            // root.
            if ((rootFolder != null)
                    && rootFolder.exists()) {
                // List all of the IMAP sub-folders of the root folder.
                folders = rootFolder.list("*");
            } else {
                Log.e(TAG, "Root folder does not exist");
            }
        } else {
            Log.w(TAG, "store not available");
        }
        return folders;
    }

    /**
     * Fetches the specified messages and links them to the local folder of
     * the specified type.
     * @param context the context to use
     * @param remoteFolderType the folder type from which to fetch messages
     * @param localFolderType the folder type to which to copy messages
     * @param messages the IMAP messages to fetch
     * @param isLastMessageTracked the flag that indicates whether or not we
     * should set the UID of the last message processed, which should be the
     * message with the smallest UID
     * @return a list of email message IDs for the fetched messages
     */
    private List<Long> fetchMessages(final Context context,
                                     final int remoteFolderType,
                                     final int localFolderType,
                                     final Message[] messages,
                                     final boolean isLastMessageTracked)
        throws MessagingException {
        return processMessages(context, remoteFolderType, localFolderType,
                               messages, isLastMessageTracked, 0);
    }

    /**
     * Processes messages to copy them to the specified type of folder.
     * @param context the context to use
     * @param remoteFolderType the folder type from which to fetch messages
     * @param localFolderType the folder type to which to copy messages
     * @param messages the IMAP messages to fetch
     * @param isLastMessageTracked the flag that indicates whether or not we
     * should set the UID of the last message processed, which should be the
     * message with the smallest UID
     * @param totalCount the total number of messages to be fetched as part
     * of the current operation
     * @return a list of email message IDs for the fetched messages
     */
    private List<Long> processMessages(final Context context,
                                       final int remoteFolderType,
                                       final int localFolderType,
                                       final Message[] messages,
                                       final boolean isLastMessageTracked,
                                       final int totalCount)
        throws MessagingException {
        final List<Long> ids = new ArrayList<Long>();
        final Folder remoteFolder = folderMap.get(remoteFolderType);
        // Returns an empty list unless the remote folder for remoteFolderType is mapped and
        // already open.
        if ((remoteFolder != null) && remoteFolder.isOpen()
                && (messages != null)) {
            // Prefetching these items in one request keeps the loop below from making a server
            // round trip for each message.
            final FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            fp.add(FetchProfile.Item.FLAGS);
            fp.add(IMAPFolder.FetchProfileItem.HEADERS);
            fp.add(UIDFolder.FetchProfileItem.UID);
            fp.add(GmailFolder.FetchProfileItem.LABELS);
            fp.add(GmailFolder.FetchProfileItem.MSGID);
            fp.add(GmailFolder.FetchProfileItem.THRID);
            try {
                // Running out of memory while prefetching drops the whole batch. An empty list is
                // returned, and the message count in the report is the total for the operation
                // when one was given.
                remoteFolder.fetch(messages, fp);
            } catch (OutOfMemoryError e) {
                // Report the failure and skip these messages.
                final String msg =
                    String.format("Out of memory while fetching %d messages",
                                  (totalCount > 0) ? totalCount : messages.length);
                CrashReporter.logException(new RuntimeException(msg, e));
                return ids;
            }

            final DatabaseManager mgr =
                DatabaseManager.getInstance(context);
            final EmailFolder localFolder =
                mgr.getFolder(mAccountId, localFolderType);
            // Cancellation is checked before each message. The IDs gathered so far are still
            // returned.
            for (int i = 0;
                    (i < messages.length) && !isCancellationEnabled();
                    i++) {
                final Message message = messages[i];
                final String uid = getMessageUid(remoteFolder, message);
                final String messageId = getMessageId(message);
                EmailMessage emailMessage = null;
                // An empty Message-ID means none could be read or built. Such a message is logged
                // and skipped, and no ID is returned for it.
                if (messageId.length() > 0) {
                    // First, add the email message if it does not already exist.
                    emailMessage = mgr.getEmailMessage(messageId);
                    // Local messages are keyed by Message-ID. A message found in several folders
                    // is stored once and linked to each folder through a FolderMessageLink.
                    if (emailMessage == null) {
                        emailMessage =
                            createEmailMessage(context, messageId, message);
                        int result = (emailMessage != null)
                            ? mgr.addEmailMessage(emailMessage) : 0;
                        // Addresses, Gmail data and the custom headers are read only when the
                        // message is newly added (result 1). An existing message keeps the data it
                        // already has.
                        if (result == 1) {
                            addFromAddress(context, emailMessage,
                                           message.getFrom());
                            addReplyTo(context, emailMessage,
                                       message.getReplyTo());
                            addRecipients
                                (context, emailMessage,
                                 message.getRecipients(Message.RecipientType.TO),
                                 1);
                            addRecipients
                                (context, emailMessage,
                                 message.getRecipients(Message.RecipientType.CC),
                                 2);
                            addRecipients
                                (context, emailMessage,
                                 message.getRecipients(Message.RecipientType.BCC),
                                 3);
                            // Add Gmail data.
                            if (message instanceof GmailMessage) {
                                addGmailMessageData((GmailMessage)message,
                                                    emailMessage);
                            }
                            // Get the draft GUID header, if present.
                            String values[] = message.getHeader("X-Ci-Draft-GUID");
                            // Only the first value of each header is kept.
                            if ((values != null) && (values.length > 0)) {
                                emailMessage.setDraftGuid(values[0]);
                            }
                            // Get the tracking GUID header, if present.
                            values = message.getHeader("X-Ci-Tracking-GUID");
                            if ((values != null) && (values.length > 0)) {
                                emailMessage.setTrackingGuid(values[0]);
                            }
                            // Get the task ID header, if present.
                            values = message.getHeader("X-Ci-Task-ID");
                            if ((values != null) && (values.length > 0)) {
                                emailMessage.setTaskId(values[0]);
                            }
                            // Get the template ID header, if present.
                            values = message.getHeader("X-Ci-Template-ID");
                            if ((values != null) && (values.length > 0)) {
                                emailMessage.setTemplateId(values[0]);
                            }
                            // Get the who ID header, if present.
                            values = message.getHeader("X-Ci-Who-ID");
                            if ((values != null) && (values.length > 0)) {
                                emailMessage.setWhoId(values[0]);
                            }
                            // Get the what ID header, if present.
                            values = message.getHeader("X-Ci-What-ID");
                            if ((values != null) && (values.length > 0)) {
                                emailMessage.setWhatId(values[0]);
                            }
                            // Get the "Delivered-To" header, if present.
                            values = message.getHeader("Delivered-To");
                            if ((values != null) && (values.length > 0)) {
                                emailMessage.setDeliveredTo(values[0]);
                            }
                            // Save any EmailMessage changes.
                            mgr.updateEmailMessage(emailMessage);
                        } else {
                            Log.w(TAG, "unable to add email message to database");
                            emailMessage = null;
                        }
                    } else {
                        Log.w(TAG, "email message already exists, Message-ID = " +
                            emailMessage.getMessageId() + " uid = " + uid);
                    }
                    if ((emailMessage != null) && (localFolder != null)) {
                        // Second, add the folder message link if it does not already exist.
                        final FolderMessageLink folderMessageLink =
                            mgr.getFolderMessageLink(localFolder, emailMessage);
                        // An existing link only has its UID refreshed. Thread updates and last-UID
                        // tracking are done only when a link is first created.
                        if (folderMessageLink != null) {
                            // Update the uid on the existing link.
                            folderMessageLink.setUid(uid);
                            mgr.updateFolderMessageLink(folderMessageLink);
                            Log.d(TAG, "link already exists, new uid = " + uid +
                                ", link uid = " + folderMessageLink.getUid());
                        } else {
                            // Create the folder message link.
                            Log.d(TAG, "creating link for uid = " + uid + 
                                ", remotefolderType = " + remoteFolderType + 
                                ", localFolderType = " + localFolder.getType());
                            mgr.addFolderMessageLink
                                (new FolderMessageLink(uid,
                                                       remoteFolderType,
                                                       localFolder,
                                                       emailMessage));
                            final String threadRoot = emailMessage.getThreadRoot();
                            if (threadRoot != null) {
                                mgr.updateTopOfThread(threadRoot);
                            }
                            if (isLastMessageTracked) {
                                // Now record the status of this message in the
                                // local folder for its type.
                                updateLastUid(uid, localFolder);
                            }
                        }
                        // The ID is returned for both new and existing messages once they are
                        // linked. A message with no local folder is stored but not returned.
                        ids.add(emailMessage.getId());
                    }
                } else {
                    Log.e(TAG, "No Message-ID for uid = " + uid); 
                }
            }
        }
        return ids;
    }

    /**
     * Fetches the specified messages from the store and writes them to the
     * local database. Attachments and inline images are not fetched.
     * @param context the context to use
     * @param folderType the folder type from which to fetch messages
     * @param messages the IMAP messages to fetch
     * @return a list of email message IDs for the fetched messages
     */
    private List<Long> fetchMessagesForType(final Context context,
                                            final int folderType,
                                            final Message[] messages)
        throws MessagingException {
        return fetchMessages(context, folderType, folderType, messages, false);
    }

    /**
     * Translates the specified exception to a result status code.
     * @param e the exception to translate
     * @return a result status code defined by MailClient
     */
    private int translateError(final MessagingException e) {
        int status = STATUS_ERROR_OPERATION_FAILURE;
        if (e instanceof StoreClosedException) {
            // Closed stores and failed logins give 113 for OAuth accounts and 114 or 115
            // otherwise. A failed login whose message says IMAP access is disabled gives 124
            // before that check. Any other exception gives 109.
            if (isOAuthSupported()) {
                status = STATUS_ERROR_OAUTH_TOKEN_EXPIRED;
            } else {
                status = STATUS_ERROR_MESSAGE_STORE_INVALID;
            }
        } else if (e instanceof AuthenticationFailedException) {
            if (e.getMessage().contains("IMAP access is disabled")) {
                status = STATUS_ERROR_IMAP_DISABLED;
            } else if (isOAuthSupported()) {
                status = STATUS_ERROR_OAUTH_TOKEN_EXPIRED;
            } else {
                status = STATUS_ERROR_AUTHENTICATION_FAILED;
            }
        } else if (e instanceof MailConnectException) {
            final Exception next = e.getNextException();
            // A connect failure caused by an unknown host gives 104, and any other connect failure
            // gives 120.
            if (next instanceof UnknownHostException) {
                // An unknown host is treated as having no connection.
                status = STATUS_ERROR_ACCOUNT_NOT_VALIDATED;
            } else {
                status = STATUS_ERROR_NO_CONNECTION;
            }
        } else if (e instanceof FolderClosedException) {
            Log.w(TAG, "folder is not open");
            status = STATUS_ERROR_MESSAGE_STORE_INVALID;
        }
        return status;    
    }

    /**
     * Returns the type for a folder.
     * @param folder the folder from which to get the folder type
     * @throws MessagingException
     */
    private int getFolderType(final Folder folder)
        throws MessagingException {
        int type = EmailFolder.FOLDER_TYPE_CUSTOM;
        final String name = folder.getName();
        
        // Name checks come before the special-use attributes. INBOX must match exactly, but OUTBOX
        // and IMPORTANT match anywhere in the name, in any case. For example "Very Important"
        // becomes type 6.
        if (name.equalsIgnoreCase("INBOX")) {
            type = EmailFolder.FOLDER_TYPE_INBOX;
        } else if (name.toUpperCase().contains("OUTBOX")) {
            type = EmailFolder.FOLDER_TYPE_OUTBOX;
        } else if (name.toUpperCase().contains("IMPORTANT")) {
            type = EmailFolder.FOLDER_TYPE_IMPORTANT_ITEMS;
        } else if (folder instanceof IMAPFolder) {
            // Use the special-use attributes of the folder.
            final IMAPFolder imapFolder = (IMAPFolder)folder;
            final String[] attributes = imapFolder.getAttributes();
            type = EmailFolder.FOLDER_TYPE_CUSTOM;
            // The first known special-use attribute wins. A folder with none of these attributes
            // stays at 100 and is treated as a custom folder.
            for (final String attribute : attributes) {
                if (attribute.equalsIgnoreCase("\\All")) {
                    type = EmailFolder.FOLDER_TYPE_ALL_MAIL;
                } else if (attribute.equalsIgnoreCase("\\Drafts")) {
                    type = EmailFolder.FOLDER_TYPE_DRAFTS;
                } else if (attribute.equalsIgnoreCase("\\Flagged")) {
                    type = EmailFolder.FOLDER_TYPE_STARRED;
                } else if (attribute.equalsIgnoreCase("\\Junk")) {
                    type = EmailFolder.FOLDER_TYPE_SPAM;
                } else if (attribute.equalsIgnoreCase("\\Sent")) {
                    type = EmailFolder.FOLDER_TYPE_SENT_MAIL;
                } else if (attribute.equalsIgnoreCase("\\Trash")) {
                    type = EmailFolder.FOLDER_TYPE_TRASH;
                } else if (attribute.equalsIgnoreCase("\\Archive")) {
                    type = EmailFolder.FOLDER_TYPE_ARCHIVE;
                }
                if (type != EmailFolder.FOLDER_TYPE_CUSTOM) {
                    break;
                }
            }
        }
        // A custom folder reuses the type stored for its full name, so its type stays the same
        // across refreshes. A new custom type is made only when no local folder matches.
        if (type == EmailFolder.FOLDER_TYPE_CUSTOM) {
            // Use the type of the local custom folder, or assign a new
            // custom folder type.
            final DatabaseManager mgr = DatabaseManager.getInstance(context);
            final EmailFolder emailFolder =
                mgr.getCustomFolder(mAccountId, folder.getFullName());
            if (emailFolder != null) {
                type = emailFolder.getType();
            } else {
                type = EmailFolder.createCustomFolderType(context);
            }
            Log.d(TAG, "folder name = " + folder.getFullName() +
                ", custom folder type = " + type);
        }
        return type;
    }

    /**
     * Create a MessageSinglePart object for each part contained in the MIME
     * message multi-part. Then, write this object to the database.
     * @param context the context to use
     * @param mimeMultiPart the multipart object
     * @param emailMessage the local message for this email message
     * @throws Exception
     */
    private void parseMimeMultiPart(final Context context,
                                    final MimeMultipart mimeMultiPart,
                                    final EmailMessage emailMessage)
        throws Exception {
        MimeBodyPart plainTextPart = null;
        for (int i = 0; i < mimeMultiPart.getCount(); i++) {
            final MimeBodyPart bodyPart = 
                (MimeBodyPart) mimeMultiPart.getBodyPart(i);

            // At most one text part per multipart level is kept back. A text/html part always
            // replaces one already kept back, and a second text/plain part is added at once. For
            // text/plain followed by text/html, only the HTML part is added here.
            if (bodyPart.isMimeType("text/html") ||
                    ((plainTextPart == null) &&
                     bodyPart.isMimeType("text/plain"))) {
                // Defer the text part until the other parts have been added.
                plainTextPart = bodyPart;
                continue;
            }

            MimeBodyPart singlePart = null;
            if (!bodyPart.isMimeType("multipart/*")) {
                singlePart = bodyPart;
            }

            if (singlePart != null) {
                Log.i(TAG, "single part message");
                addMessageSinglePart(context, singlePart, emailMessage);
            } else {
                Log.i(TAG, "multipart message");
                parseMimeMultiPart
                    (context,  (MimeMultipart) bodyPart.getContent(),
                     emailMessage);
            }
        }
        // Add the deferred text part.
        if (plainTextPart != null) {
            // The kept-back text part is added after every other part of this level, so its body
            // and preview are set after those of any nested multipart.
            addMessageSinglePart(context, plainTextPart, emailMessage);
        }
    }

    /**
     * Returns the sender's e-mail address for the specified message if it is
     * available.
     * @param message the message from which to get data
     * @return the sender's address, or null if the address is not available
     */
    private String getSenderAddress(final Message message)
        throws MessagingException {
        String sender = null;
        final Address[] senders = message.getFrom();
        if (senders != null && senders.length > 0
                && senders[0].getType().equalsIgnoreCase("rfc822")) {
            // Only an "rfc822" (internet) address has an e-mail address. A sender of any other
            // address type gives null.
            sender = ((InternetAddress) senders[0]).getAddress();
        } 
        return sender;
    }

    /**
     * Creates a IMAP SMTP session with the specified settings.
     * @param protocol the protocol to use
     * @param isIncomingUsingSSL specifies if using SSL for incoming mail
     * @param isOutgoingUsingSSL specifies if using SSL for outgoing mail
     * @param isOutgoingAuthOn specifies if using authentication for outgoing mail
     */
    private Session createSmtpSession(final String protocol,
                                      final boolean isIncomingUsingSSL,
                                      final boolean isOutgoingUsingSSL,
                                      final boolean isOutgoingAuthOn) {
        final Properties props = new Properties();
        final String storeProtocol = String.format("mail.%s.", protocol);
        props.put(storeProtocol + "connectiontimeout", "10000");
        props.put(storeProtocol + "timeout", "10000");
        // The store and SMTP settings are separate. The store uses SSL from the start when
        // isIncomingUsingSSL is set. SMTP uses implicit SSL only when isOutgoingUsingSSL is set,
        // and authenticates only when isOutgoingAuthOn is set.
        if (isIncomingUsingSSL) {
            props.setProperty(storeProtocol + "ssl.enable", "true");
        }
        props.put("mail.smtp" + ".connectiontimeout", "60000");
        props.put("mail.smtp" + ".timeout", "60000");
        if (isOutgoingUsingSSL) {
            props.setProperty("mail.smtp" + ".ssl.enable", "true");
        }
        if (isOutgoingAuthOn) {
            props.setProperty("mail.smtp" + ".auth", "true");
        }
        return Session.getInstance(props);
    }

    /**
     * Get a single space delimited string containing the Gmail labels.
     * @param labels the labels to join
     * @return the concatenated labels separated by spaces
     */
    private String joinLabels(final String[] labels) {
        final StringBuilder sb = new StringBuilder();
        // Null entries are skipped. For example, {"a", null, "b"} joins to "a b", and an array of
        // all nulls gives "".
        for (int i = 0; i < labels.length; i++) {                
            if (labels[i] != null) {
                if (sb.length() > 0) {                 
                    sb.append(" ");                  
                }
                sb.append(labels[i]);
                Log.i(TAG, "add label " + labels[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Saves the file.
     * @param bodyPart the message part to use
     * @param filePath the path of the file to save
     * @param callback the callback for reporting attachment save progress. The
     * callback may be null
     * @return true if the file was successfully saved
     */
    private boolean saveFile(final Part bodyPart,
                             final String filePath,
                             final Callback callback)
        throws MessagingException, IOException {
        boolean fileSaved = false;
        // Only a MimeBodyPart is written. Any other part returns false and creates no file.
        if (bodyPart instanceof MimeBodyPart) {
            Log.i(TAG, "saving: " + filePath);
            final MimeBodyPart part = (MimeBodyPart) bodyPart;
            final File file = new File(filePath);
            final File parentFile = file.getParentFile();
            // Missing parent directories are created before the file is opened.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            final InputStream inputStream =
                new BufferedInputStream(part.getInputStream());
            try {
                OutputStream outputStream =
                    new BufferedOutputStream(new FileOutputStream(file));
                try {
                    final int bufferSize = 1024 * 8;
                    final byte[] bytes = new byte[bufferSize];
                    int len = 0;
                    int totalLen = 0;
                    final int fileSize = bodyPart.getSize();
                    int count = 0;
                    while ((len = inputStream.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, len);
                        totalLen += len;
                        if (callback != null) {
                            // Report progress every seventh read.
                            if (count > 5) {
                                count = 0;
                                callback.onProgress
                                    (filePath, 100 * totalLen / fileSize);
                            } else {
                                count++;
                            }
                        }
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
            fileSaved = true;
        }
        return fileSaved;
    }

    /**
     * Gets a message from the folder provided given an IMAP UID.
     * @param folder the folder to extract the message from
     * @param uid the uid of the message
     * @return the message, or null if the message does not exist
     */
    private Message getMessageByUid(Folder folder, String uid) {
        Message message = null;
        // Returns null for a null or non-numeric UID, for a UID with no message, and for a folder
        // that is not IMAP.
        if (uid != null) {
            if (folder instanceof IMAPFolder) {
                IMAPFolder imapFolder = (IMAPFolder) folder;
                try {
                    message =
                        imapFolder.getMessageByUID(Long.parseLong(uid));
                } catch (Exception e) {
                    Log.w(TAG, "unable to get message by UID: " + e.toString());
                }
            } else {
                Log.e(TAG, "cannot cast folder for IMAP");
            }
        }
        return message;
    }

    /**
     * Creates a message address based on the email message and the email
     * address.
     * @param emailMessage the local email message
     * @param addressType the address type to create
     * @param address the address to create the address from
     * @return the created message address, or null if the address could not
     * be created
     */
    private MessageAddress createMessageAddress(final EmailMessage emailMessage,
                                                final int addressType,
                                                final Address address) {
        MessageAddress messageAddress = null;
        // Addresses of any type other than "rfc822" give null, and callers skip them.
        if (address.getType().equalsIgnoreCase("rfc822")) {
            final InternetAddress inetAddress = (InternetAddress)address;
            messageAddress = new MessageAddress
                (emailMessage,
                 addressType,
                 inetAddress.isGroup(),
                 inetAddress.getPersonal(),
                 inetAddress.getAddress());
        }
        return messageAddress;
    }

    /**
     * Gets the date when a message was sent or received. If none of these dates
     * are available, <code>defaultDate</code> is used.
     * @param message the message
     * @param defaultDate the default date
     * @return the date
     * @throws MessagingException
     */
    private Date getMessageDate(final Message message,
                                final Date defaultDate)
        throws MessagingException {
        // A sent date in the future is not trusted. In that case, or when no sent date is given,
        // the received date is used, and defaultDate is the last fallback.
        Date date = message.getSentDate();
        // Get the date when this message was sent, provided it was sent before
        // now. If the date the message was sent is not available, or it
        // appears to be in the future, get the date that the message was
        // received. If receivedDate is not available, default to the message
        // provided in defaultDate.
        if ((date != null) && (date.getTime() <= System.currentTimeMillis())) {
            // Date was provided, use the date the message was sent.
        } else {
            date = message.getReceivedDate();
            if (date != null) {
                // Date the message was received was provided, use it.
            } else {
                // Neither of the above was available, use defaultDate.
                date = defaultDate;
            }
        }
        return date;
    }

    /**
     * Gets the Message-ID for the specified message.
     * @param message the message for which to get its Message-ID
     * @return the Message-ID for the message, or an empty string if it is not
     * available
     */
    private String getMessageId(final Message message) {
        String messageId = "";
        try {
            if (message instanceof IMAPMessage) {
                messageId = ((IMAPMessage) message).getMessageID();
            }
            if (messageId == null) {
                // Create a message-like identifier so we can store it and
                // find it again.
                Address[] senders;
                String from = "";
                senders = message.getFrom();
                if ((senders != null) && (senders.length > 0)) {
                    from = senders[0].toString();
                }
                // The default date is the epoch rather than the current time. This way the same
                // message without a date always yields the same made-up Message-ID and can be
                // found again.
                Date date = getMessageDate(message, new Date(0));
                messageId = createMessageId(date.toString(), message.getSubject(), from);
            }
        } catch (MessagingException e) {
            Log.w(TAG, "Unable to get Message-ID: " + e.toString());
            messageId = "";
        }
        return messageId;
    }

    /**
     * Gets the message number of the last tracked message for the specified
     * folder type.
     * @return the message number, or -1 if it is not available
     * @throws MessagingException
     */
    private int getLastMessageNumber(final int folderType)
        throws MessagingException {
        int messageNumber = -1;
        final Folder folder = folderMap.get(folderType);
        if (folder != null) {
            final EmailFolder emailFolder = DatabaseManager.getInstance(context)
                .getFolder(mAccountId, folderType);
            if (emailFolder != null) {
                final String uid = emailFolder.getLastUid();
                if (uid != null) {
                    // The UID is turned back into a message number because message numbers shift
                    // when messages are expunged, while the UID of a message does not.
                    final Message message = getMessageByUid(folder, uid);
                    if (message != null) {
                        messageNumber = message.getMessageNumber();
                        Log.d(TAG, "getMessageNumber - uid: " + uid +
                            ", message number: " + messageNumber);
                    } else {
                        Log.w(TAG, "getMessageNumber - unable to get message");
                    }
                } else {
                    Log.w(TAG, "getMessageNumber - unable to get uid");
                }
            }
        } else {
            Log.w(TAG, "getMessageNumber - unable to get folder");
        }
        return messageNumber;
    }

    /**
     * Gets the messages for the specified uids. This method does not support
     * the parameter uids being null. If the folder is not an open IMAP
     * folder, the method returns null.
     * @param folder the folder from which to get the messages
     * @param uids the uids of the messages to get
     * @return an array of messages in index order
     */
    private Message[] getMessagesByUids(final Folder folder,
                                        final String[] uids)
        throws MessagingException {
        Log.i(TAG, "++getMessages for uids");
        // Returns null unless the folder is an open IMAP folder. A null uids array is not handled.
        Message[] messages = null;
        if ((folder instanceof IMAPFolder)) {
            final IMAPFolder imapFolder = (IMAPFolder) folder;
            if (imapFolder.isOpen()) {
                long[] uidsAsLong = new long[uids.length];
                int count = 0;
                for (String uid : uids) {
                    if (uid != null) {
                        // Null UIDs are skipped, but the array keeps its full length. The slots at
                        // the end that are not filled stay at 0.
                        uidsAsLong[count] = Long.parseLong(uid);
                        count++;
                    }
                }
                messages = imapFolder.getMessagesByUID(uidsAsLong);
            }
        }
        Log.i(TAG, "--getMessages for uids");
        return messages;
    }

    /**
     * Loads the message body for an IMAP message. The folder is opened
     * read-only and closed afterwards if requested.
     * @param folder the folder that contains the message
     * @param emailMessage the local email message
     * @param uid the uid for the message
     * @param closeFolder the flag that indicates whether to close the folder
     * @return a result status code defined by MailClient
     */
    private int loadMessageBody(final Folder folder,
                                final EmailMessage emailMessage,
                                final String uid,
                                final boolean closeFolder) {
        // Reading a body needs only read-only access. The folder is left open when closeFolder is
        // false.
        int status = openFolder(folder, Folder.READ_ONLY);
        if (status == 0) {
            Log.i(TAG, "opened folder: " + folder.getName());
            final Message message = getMessageByUid(folder, uid);
            if (message != null) {
                Log.i(TAG, "found message by uid");
                status  = parseMessageBody((MimeMessage)message, emailMessage);
            } else {
                Log.i(TAG, "message for uid " + uid + " does not exist");
                status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
            }
            // Closing expunges, but this folder was opened read-only, so no flags were changed by
            // this call.
            if (closeFolder) {
                closeFolderQuietly(folder);
            }
        }
        return status;
    }

    /**
     * Returns true if the store is connected.
     * @return true if the store is connected
     */
    public boolean isStoreConnected() {
        return ((store != null) && (store.isConnected()));
    }

    /**
     * Returns true if the transport is connected.
     * @return true if the transport is connected
     */
    public boolean isTransportConnected() {
        return ((transport != null) && (transport.isConnected()));
    }

    /**
     * Sends a MIME formatted message.
     * @param mimeMessage the MIME message to send
     * @return a result status code defined by MailClient
     * @throws MessagingException
     * @throws IllegalStateException
     */
    public int sendMimeMessage(final MimeMessage mimeMessage)
        throws MessagingException, IllegalStateException {
        Log.d(TAG, "send - start");
        int status = 0;
        String smtpHost = null;
        String smtpPort = null;
        String username = null;
        String password = null;
        final DatabaseManager mgr = DatabaseManager.getInstance(context);
        if (transport != null) {
            // The transport is connected only when a message is sent, using the outgoing
            // credentials stored for the account's type at that moment.
            if (!transport.isConnected()) {
                Log.d(TAG, "send - start connect");
                // Get the email account for this operation.
                final EmailAccount emailAccount = mgr.getEmailAccount(mAccountId);
                if (emailAccount != null) {
                    final String accountType = emailAccount.getType().toString();
                    Log.d(TAG, "send - get credentials");
                    // Load the associated credentials.
                    final Credentials credentials =
                        CredentialsManager.loadCredentials
                        (context, emailAccount.getCredentialsKey());
                    if (credentials != null) {
                        if (accountType.equalsIgnoreCase(EmailAccount
                                .AccountType.IMAP.toString())) {
                           // Credentials for IMAP.
                            if (credentials.hasKey("imapOutgoingHost")) {
                                smtpHost =
                                    credentials.getValue("imapOutgoingHost");
                            }
                            if (credentials.hasKey("imapOutgoingPort")) {
                               smtpPort =
                                   credentials.getValue("imapOutgoingPort");
                            }
                            if (credentials.hasKey("imapOutgoingUsername")) {
                               username =
                                   credentials.getValue("imapOutgoingUsername");
                            }
                            if (credentials.hasKey("imapOutgoingPassword")) {
                               password =
                                   credentials.getValue("imapOutgoingPassword");
                            }
                        } else if (accountType.equalsIgnoreCase(EmailAccount
                                .AccountType.OAUTH.toString())) {
                            // Credentials for OAuth.
                            if (credentials.hasKey("oauthOutgoingHost")) {
                                smtpHost =
                                    credentials.getValue("oauthOutgoingHost");
                            }
                            if (credentials.hasKey("oauthOutgoingPort")) {
                               smtpPort =
                                   credentials.getValue("oauthOutgoingPort");
                            }
                            if (credentials.hasKey("oauthUsername")) {
                               username = credentials.getValue("oauthUsername");
                            }
                            if (credentials.hasKey("oauthToken")) {
                               password = credentials.getValue("oauthToken");
                            }
                        }
                        Log.d(TAG, "send - parsed credentials");
                        int port = -1;
                        try {
                            // A missing or unparsable port gives 101, and so does a missing host,
                            // username or password. In that case the transport is not connected
                            // and nothing is sent.
                            port = Integer.parseInt(smtpPort);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Unable to parse port number for " +
                                "transport");
                            status = STATUS_ERROR_CREDENTIALS_DO_NOT_EXIST;
                        }
                        if (!((smtpHost == null) || (username == null) ||
                                (password == null) || (port < 0)) ) {
                            transport.connect(smtpHost, port, username,
                                              password);
                            Log.d(TAG, "send - connected transport");
                        } else {
                            status = STATUS_ERROR_CREDENTIALS_DO_NOT_EXIST;
                        }
                    } else {
                        Log.e(TAG, "Unable to get credentials");
                        status = STATUS_ERROR_CREDENTIALS_DO_NOT_EXIST;
                    }
                } else {
                    Log.e(TAG, "Unable to get account: accountId = " +
                        mAccountId);
                    status = STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
                }
            }
            if (status == 0) {
                try {
                    transport.sendMessage(mimeMessage,
                                          mimeMessage.getAllRecipients());
                    Log.d(TAG, "send - message sent");
                } finally {
                    // The transport is closed after every send, so the next send connects again
                    // with the credentials current at that time.
                    transport.close();
                }
            }
        } else {
            status = STATUS_ERROR_MESSAGE_TRANSPORT_INVALID;
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int close() {
        int status = 0; 
        if (isStoreConnected()) {
            try {
                store.close();
            } catch (MessagingException e) {
                Log.e(TAG, "Error while closing store: " + e.toString());
                status = translateError(e);
            } 
        } else {
            Log.w(TAG, "store was not connected");
        }
        if (isTransportConnected()) {
            try {
                transport.close();
            } catch (MessagingException e) {
                Log.e(TAG, "Error while closing transport: " + e.toString());
                status = translateError(e);
            } 
        }

        // The fields are cleared even if a close failed, and the status returned is that of the
        // last failure.
        session = null;
        store = null;
        transport = null;

        folderType = 0;
        folderMap.clear();
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int closeFolder() {
        Log.d(TAG, "closeFolder: type = " + folderType);
        int status = 0;
        // Closes the folder of the selected type. A type that is not mapped gives 105.
        if (folderMap != null) {
            status = closeFolderQuietly(folderMap.get(folderType));
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle deleteMessage(final int srcFolderType,
                                final String uid,
                                final boolean isArchive) {
        final DatabaseManager mgr = DatabaseManager.getInstance(context);
        
        final EmailAccount emailAccount = mgr.getEmailAccount(mAccountId);
        // A missing account is handled as Gmail.
        final String platform = (emailAccount != null)
                ? emailAccount.getPlatform() : "google";
        
        // Perform the delete on the server.
        int status = deleteMessageHelper(srcFolderType, uid, isArchive, platform);
        long emailMessageId = -1;
        if (status == 0) {
            final FolderMessageLink folderMessageLink = 
                mgr.getFolderMessageLink(mAccountId, srcFolderType, uid);
            if (folderMessageLink != null) {
                final EmailMessage emailMessage =
                    mgr.getEmailMessage(folderMessageLink);
                if (emailMessage != null) {
                  Log.i(TAG, "found email message to delete"); 
                  emailMessageId = emailMessage.getId();
                  if (isArchive) {
                        // Delete the link to the folder unless it is All Mail.
                        final EmailFolder emailFolder = mgr.getFolder(folderMessageLink);
                        if (emailFolder != null) {
                            // Archiving removes only the link to this folder, and a link to All
                            // Mail (type 5) is kept. A plain delete removes all local data for the
                            // message.
                            if (emailFolder.getType() != EmailFolder.FOLDER_TYPE_ALL_MAIL) {
                                final int nuked = mgr.deleteFolderMessageLink(emailFolder, emailMessage);
                                Log.d(TAG, "  links deleted: " + nuked);
                            } else {
                                Log.d(TAG, "  preserve link to All Mail folder");
                            }
                        } else {
                            status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
                        }
                    } else {
                        // Fully delete all local data for this message.
                        mgr.deleteEmailMessage(emailMessage);
                    }
                    final EmailFolder emailFolder =
                        mgr.getFolder(mAccountId, srcFolderType);
                    // The unread count of the source folder drops by one for an unread message and
                    // never goes below 0.
                    if ((emailFolder != null)
                            && (emailMessage.isUnread())
                            && (emailFolder.getUnreadMessageCount() > 0)) {
                        emailFolder
                            .setUnreadMessageCount((emailFolder.getUnreadMessageCount() - 1));
                        mgr.updateFolder(emailFolder);
                    }
                } else {
                    status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
                }
            } else {
                status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
            }
        }
        return getResult(status, emailMessageId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAttachment(int folderType,
                             String uid,
                             String fileReference,
                             String filePath,
                             boolean isInline,
                             MailClient.Callback callback) {
        int status;
        final Folder folder = folderMap.get(folderType);
        if (folder != null) {
            status = openFolder(folder, Folder.READ_ONLY);
            if (status == 0) {
                final Message message = getMessageByUid(folder, uid);
                if (message != null) {
                    status = saveAttachment
                        (context, message, filePath, callback);
                } else {
                    status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
                }
                closeFolderQuietly(folder);
            }
        } else {
            Log.w(TAG, "folder does not exist");
            status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFolders() {
        int status = 0;
        final EmailAccount account = DatabaseManager.getInstance(context)
            .getEmailAccount(mAccountId);
        if (account != null) {
            if (folderMap != null) {
                // Only folders with no local record are added here. An Outbox folder of type 9 is
                // always added locally after the loop.
                for (final int folderType : folderMap.keySet()) {
                    EmailFolder emailFolder =
                        DatabaseManager.getInstance(context).getFolder
                        (mAccountId, folderType);
                    if (emailFolder == null) {
                        final Folder folder = folderMap.get(folderType);
                        if (folder != null) {
                            String name = folder.getName();
                            String fullPathName = folder.getFullName();
                            int messageCount = 0;
                            // Message counts are read only for inbox and drafts. Other folders
                            // start at 0.
                            if (isSyncableType(folderType)) {
                                try {
                                    messageCount =
                                        getFolderMessageCount(folderType,
                                                              folder);
                                } catch (MessagingException e) {
                                    Log.i(TAG, "Unable to get folder info: " +
                                        e.toString());
                                    status = translateError(e);
                                }
                            }
                            // Only names of special types (below 100) are reformatted. Custom
                            // folders keep their server name.
                            if (folderType < EmailFolder.FOLDER_TYPE_CUSTOM) {
                                name = TitleCase.toTitleCase(name);
                            }
                            // Add the folder to the local database.
                            EmailFolder newEmailFolder =
                                new EmailFolder(name,
                                                fullPathName,
                                                folderType,
                                                messageCount,
                                                account);
                            DatabaseManager.getInstance(context)
                                .addFolder(newEmailFolder);
                        }
                    }
                }
                // Add the Outbox folder.
                DatabaseManager.getInstance(context).addFolder
                    (mAccountId, 9, "Outbox");
            } else {
                status = STATUS_ERROR_NO_DATA_AVAILABLE;
            }
        } else {
            status = STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle getMessageContent(final int folderType, final String uid) {
        int status = 0;
        long emailMessageId = -1;
        DatabaseManager mgr = DatabaseManager.getInstance(context);
        EmailMessage emailMessage =
            mgr.getEmailMessage
            (mAccountId, folderType, uid);
        if (emailMessage != null) {
            Log.i(TAG, "found email message");
            // A non-null preview means parseMimeMessageWithRetry has already stored the body, so
            // the server is not contacted again.
            if (emailMessage.getBodyPreview() != null) {
                emailMessageId = emailMessage.getId();
            } else {
                Folder folder = folderMap.get(folderType);
                if (folder != null) {
                    boolean closeFolder = false;
                    // Only a folder other than the selected one is closed afterwards. The selected
                    // folder stays open across calls.
                    if (folderType != this.folderType) {
                        closeFolder = true;
                    }
                    status = loadMessageBody(folder, emailMessage, uid,
                                             closeFolder);
                    emailMessageId = emailMessage.getId();
                } else {
                    Log.w(TAG, "Folder does not exist");
                    status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
                }
            }
        } else {
            Log.w(TAG, "Email message does not exist");
            status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
        }
        return getResult(status, emailMessageId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMessages(final int folderType, final int messageFilter) {
        int status = 0;
        final Folder remoteFolder = folderMap.get(folderType);
        if (remoteFolder != null) {
            status = openFolder(remoteFolder, Folder.READ_ONLY);
            if (status == 0) {
                try {
                    // An empty folder gives 108 without fetching anything.
                    final int total = remoteFolder.getMessageCount();
                    if (total > 0) {
                        Log.i(TAG, "Total messages: " + total);
                        // Fetch at most 50 messages ending at the most recent
                        // message, or at the message before the last
                        // tracked one.
                        int start = 1;
                        int end = total;
                        if (messageFilter != 1) {
                            // Any filter other than 1 pages backwards from just before the oldest
                            // tracked message, using the UID stored by updateLastUid.
                            end = getLastMessageNumber(folderType) - 1;
                        }
                        // Keeps a window of at most 50 messages that ends at end. With 120
                        // messages and messageFilter 1: end = 120, start = 71, so messages 71 to
                        // 120 are fetched. With another filter and the oldest tracked message at
                        // number 80: end = 79, start = 30. When getLastMessageNumber returns -1,
                        // end is -2, the start/end check fails and the status is 108.
                        if (end > 50) {
                            start = 1 + (end - 50);
                        }
                        Log.d(TAG, "  start: " + start + ", end: " + end);
                        if (end >= start) {
                            final Message[] messages =
                                remoteFolder.getMessages(start, end);
                            fetchMessages(context, folderType, folderType,
                                          messages, true);
                        } else {
                            Log.w(TAG, "invalid start/end");
                            status = STATUS_ERROR_NO_DATA_AVAILABLE;
                        }
                    } else {
                        Log.i(TAG, remoteFolder.getName() +
                            " folder has no messages.");
                        status = STATUS_ERROR_NO_DATA_AVAILABLE;
                    }
                } catch (IndexOutOfBoundsException e) {
                    status = STATUS_ERROR_OPERATION_FAILURE;
                } catch (MessagingException e) {
                    Log.e(TAG, "Unable to get messages: " + e.toString());
                    status = translateError(e);
                }
                closeFolderQuietly(remoteFolder);
            }
        } else {
            status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOAuthSupported() {
        // accountType is set only by open, so this must not be called before a successful open.
        return accountType.equalsIgnoreCase
            (EmailAccount.AccountType.OAUTH.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle labelMessage(final String uid, final int folderType,
                               final String[] labels) {
        int status = 0;
        long emailMessageId = -1;
        final Folder folder = folderMap.get(folderType);
        if (folder != null) {
            status = openFolder(folder, Folder.READ_WRITE);
            if (status == 0) {
                final Message message = getMessageByUid(folder, uid);
                if (message != null) {
                    // This is a message number, as required by the STORE command in
                    // storeGmailLabel. It is valid only while this folder stays open.
                    final String messageId = String.valueOf(message.getMessageNumber());
                    final DatabaseManager mgr = DatabaseManager.getInstance(context);
                    final EmailMessage emailMessage =
                        mgr.getEmailMessage(mAccountId, folderType, uid);
                    if (emailMessage != null) {
                        final int length = labels.length;
                        // Copy "labels" so that only the copy is changed.
                        final String[] deleted = new String[length];
                        System.arraycopy(labels, 0, deleted, 0, length);
                        final String[] existingLabels = emailMessage.getLabels();
                        if (existingLabels != null) {
                            // Drop the labels that are both existing and
                            // requested from both sets.
                            for (int i = 0; i < existingLabels.length; i++) {
                                // Labels found in both sets are crossed out in existingLabels and
                                // in the copy. For an existing set {a, b} and a requested set {b,
                                // c}, "a" is removed and "c" is added. Matching ignores case.
                                for (int j = 0; j < labels.length; j++) {
                                    if ((deleted[j] != null) &&
                                            (existingLabels[i].equalsIgnoreCase(labels[j]))) {
                                        existingLabels[i] = null;
                                        deleted[j] = null;
                                        break;
                                    }
                                }
                            }

                            /*
                             * Delete all labels that still exist in
                             * existingLabels
                             */
                            final String toDelete = joinLabels(existingLabels);
                            // An empty string means nothing is left to remove, so no command is
                            // sent.
                            if (toDelete.length() > 0) {
                                status = storeGmailLabel(folder,
                                                         messageId,
                                                         toDelete,
                                                         false);
                            }
                        }

                        // Add new
                        final String toAdd = joinLabels(deleted);
                        // When labels are both removed and added, the status reflects the add.
                        if (toAdd.length() > 0) {
                            status = storeGmailLabel(folder,
                                                     messageId,
                                                     toAdd,
                                                     true);
                        }

                        // The local labels are set to the requested set whatever the server
                        // status.
                        emailMessage.setLabels(labels);
                        mgr.updateEmailMessage(emailMessage);
                        emailMessageId = emailMessage.getId();
                    } else {
                            status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
                    }
                } else {
                    status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
                }
                closeFolderQuietly(folder);
            }
        } else {
            Log.w(TAG, "unable to get folder for folderType = " + folderType);
            status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }
        return getResult(status, emailMessageId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle moveMessage(final String uid,
                              final int srcFolderType,
                              final int destFolderType) {
        // Stays 107 when no local message matches the UID, or when no server message has it.
        int status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
        long emailMessageId = -1;
        final DatabaseManager mgr = DatabaseManager.getInstance(context);
        final EmailMessage emailMessage =
            DatabaseManager.getInstance(context)
            .getEmailMessage(mAccountId, srcFolderType, uid);
        if (emailMessage != null) {
            emailMessageId = emailMessage.getId();
            final Folder srcFolder = folderMap.get(srcFolderType);
            openFolder(srcFolder, Folder.READ_WRITE);
            if (srcFolder != null) {
                final Message message = getMessageByUid(srcFolder, uid);
                if (message != null) {
                    final Folder destFolder = folderMap.get(destFolderType);
                    if (destFolder != null) {
                        try {
                            // The copy gets its own UID in the destination folder. When the
                            // server does not report it, the link is left to the next sync.
                            final AppendUID[] appendUids = ((IMAPFolder) srcFolder)
                                .copyUIDMessages(new Message[]{message}, destFolder);
                            if ((appendUids != null) && (appendUids.length > 0)
                                    && (appendUids[0] != null)) {
                                // Create a folder message link.
                                mgr.addFolderMessageLink
                                    (new FolderMessageLink
                                     (String.valueOf(appendUids[0].uid),
                                      destFolderType,
                                      mgr.getFolder(mAccountId,
                                                    destFolderType),
                                      emailMessage));
                            }

                            // A message moved out of All Mail (type 5) keeps its source copy and
                            // its source link. Any other source is flagged DELETED and unlinked,
                            // and it is expunged when the folder is closed below.
                            if (srcFolderType != EmailFolder.FOLDER_TYPE_ALL_MAIL) {
                                message.setFlag(Flags.Flag.DELETED, true);
                                // Remove the folder message link.
                                mgr.deleteFolderMessageLink
                                    (mgr.getFolder(mAccountId, srcFolderType),
                                     emailMessage);
                            }
                            status = 0;
                        } catch (MessagingException e) {
                            Log.e(TAG, "Unable to move message: " + e.toString());
                            e.printStackTrace();
                            status = translateError(e);
                        }
                    } else {
                        status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
                    }
                }
                closeFolderQuietly(srcFolder);
            } else {
                status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
            }
        }
        return getResult(status, emailMessageId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int open(final long accountId) {
        Log.d(TAG, "open: " + accountId);
        int status = 0;
        final EmailAccount emailAccount = DatabaseManager.getInstance(context)
            .getEmailAccount(accountId);
        if (emailAccount != null) {
            final String accountType = emailAccount.getType().toString();
            if (isValidAccountType(accountType)) {
                // mAccountId is set before connecting, because createFolderMap and later calls use
                // it for database lookups.
                mAccountId = accountId;
                status = open
                    (emailAccount.getCredentialsKey(), emailAccount
                     .getType().toString());
                if (status == 0) {
                    setEmailAddress(emailAccount.getEmail());
                    Log.d(TAG, "  calling createFolderMap from open");
                    // The folder map is built only after a successful connection.
                    status = createFolderMap();
                }
            } else {
                status = STATUS_ERROR_WRONG_ACCOUNT_TYPE;
            }
        } else {
            status = STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int refreshFolders() {
        int status;
        final EmailAccount account = DatabaseManager.getInstance(context)
            .getEmailAccount(mAccountId);
        if (account != null) {
            status = createFolderMap();
            if (status == 0) {
                // Get list of local folders to see what may need to be deleted
                final ArrayList<EmailFolder> list =
                    DatabaseManager.getInstance(context).
                    getAllFolders(mAccountId);
                for (int folderType : folderMap.keySet()) {
                    EmailFolder emailFolder = null;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getType() == folderType) {
                            // Each local folder matched by type is taken out of the list. Whatever
                            // is left afterwards has no server folder.
                            emailFolder = list.remove(i);
                            break;
                        }
                    }                        
                    // status ends up as the result of the last folder synced, so an earlier
                    // failure can be hidden by a later success.
                    status =  syncFolder(account, emailFolder, folderType, 
                                         isSyncableType(folderType));
                }
                // Delete any folders that remain.
                for (int i = 0; i < list.size(); i++) {
                    // Local-only folders are never deleted here.
                    final EmailFolder emailFolder = list.get(i);
                    if (!emailFolder.isLocal()) {
                        DatabaseManager.getInstance(context).deleteFolder(emailFolder);
                    }
                }
            }
        } else {
            status = STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
        }
        Log.d(TAG, "  result: " + status);
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle refreshMessages(final int folderType,
                                  final String[] uids,
                                  final boolean isMostRecent) {
        int status = STATUS_ERROR_NO_DATA_AVAILABLE;
        // Status stays 108 when no UIDs are given or no messages come back. Only the lists that
        // are not empty are added to the result bundle.
        long[] deleted = null;
        long[] updated = null;
        long[] newEmails = null;
        if ((uids != null) && (uids.length > 0)) {
            final Folder folder = folderMap.get(folderType);
            if (folder != null) {
                status = openFolder(folder, Folder.READ_ONLY);
                if (status == 0) {
                    try {
                        final Message[] messages = getMessagesByUids(folder, uids);
                        if ((messages != null)
                                && !isCancellationEnabled()) {
                            Log.d(TAG, "Got messages");
                            final FetchProfile fp = new FetchProfile();
                            fp.add(FetchProfile.Item.FLAGS);
                            fp.add(FetchProfile.Item.ENVELOPE);
                            try {
                                folder.fetch(messages, fp);
                            } catch (NullPointerException e) {
                                Log.e(TAG, "Trying to fetch a null message");
                            }
                            Log.d(TAG, "Fetched messages");
                            final DatabaseManager mgr =
                                DatabaseManager.getInstance(context);
                            final List<Long> deletedList = new ArrayList<Long>();
                            final List<Long> updatedList = new ArrayList<Long>();
                            int unreadCountAdjustment = 0;
                            // uids[i] and messages[i] refer to the same message. getMessagesByUID
                            // returns its results in the order of the UIDs it was given, with null
                            // where no message has that UID, so a null entry here means the
                            // message is gone from the server.
                            for (int i = 0; i < messages.length; i++) {
                                // Map each position in messages to email id.
                                final EmailMessage emailMessage =
                                    mgr.getEmailMessage
                                    (mAccountId, folderType, uids[i]);
                                if (emailMessage != null) {
                                    // A message missing from the server, or one that has been
                                    // expunged, deletes the local message. Each unread message
                                    // deleted this way lowers the folder's unread count by one.
                                    if ((messages[i] == null)
                                            || messages[i].isExpunged()) {
                                        Log.d(TAG, "delete uid: " + uids[i]);
                                        deletedList.add(emailMessage.getId());
                                        mgr.deleteEmailMessage(emailMessage);
                                        if (emailMessage.isUnread()) {
                                            unreadCountAdjustment--;
                                        }
                                    } else {
                                        // Only the FLAGGED and SEEN flags are compared. A changed
                                        // message moves the unread adjustment up if it is now
                                        // unread and down otherwise.
                                        if (syncFlags(messages[i], emailMessage)) {
                                            Log.d(TAG, "update uid: " + uids[i]);
                                            updatedList.add(emailMessage.getId());
                                            mgr.updateEmailMessage(emailMessage);
                                            if (emailMessage.isUnread()) {
                                                unreadCountAdjustment++;
                                            } else {
                                                unreadCountAdjustment--;
                                            }
                                        }
                                    }
                                }
                            }
                            Log.d(TAG, "Scanned messages");
                            final EmailFolder emailFolder =
                                mgr.getFolder(mAccountId, folderType);
                            if (emailFolder != null) {
                                int updatedUnreadCount =
                                    emailFolder.getUnreadMessageCount()
                                        + unreadCountAdjustment;
                                // The adjusted unread count is kept at 0 or above, even when the
                                // local count was already lower than the remote changes imply.
                                updatedUnreadCount = Math.max(updatedUnreadCount, 0);
                                emailFolder.setUnreadMessageCount(updatedUnreadCount);
                                mgr.updateFolder(emailFolder);
                            }
                            if (deletedList.size() > 0) {
                                Log.i(TAG, "Messages to delete: " + deletedList.size());
                                deleted = getIds(deletedList);
                            }
                            if (updatedList.size() > 0) {
                                Log.i(TAG, "Messages to update: " + updatedList.size());
                                updated = getIds(updatedList);
                            }
                            // New messages are looked for only after the known ones have been
                            // scanned, using the highest message number among them as the lower
                            // bound.
                            if (isMostRecent) {
                                final List<Long> added =
                                    fetchNewMessages(folderType, folder, messages);
                                if (added.size() > 0) {
                                    newEmails = getIds(added);
                                }
                            }
                        } else {
                            Log.w(TAG, "No messages available");
                            status = STATUS_ERROR_NO_DATA_AVAILABLE;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        status = STATUS_ERROR_OPERATION_FAILURE;
                    } catch (MessagingException e) {
                        Log.e(TAG, "Unable to refresh messages: " + e.toString());
                        status = translateError(e);
                    }
                    closeFolderQuietly(folder);
                }
            } else {
                Log.d(TAG, "  unable to open folder!");
                status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
            }
        } else {
            Log.i(TAG, "no message uids specified");
        }
        final Bundle result = getResult(status);
        if (newEmails != null) {
            result.putLongArray("added_email_ids", newEmails);
        }
        if (updated != null) {
            result.putLongArray("updated_email_ids", updated);
        }
        if (deleted != null) {
            result.putLongArray("deleted_email_ids", deleted);
        }
        Log.d(TAG, "  status: " + status);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int saveMessage(final int folderType, final long newDraftId) {
        int status = 0;        
        final DatabaseManager mgr = DatabaseManager.getInstance(context);
        final EmailMessage newEmailMessage = mgr.getNewEmailMessage(newDraftId);
        if (newEmailMessage != null) {
            // Outbox messages (type 9) are only kept locally and are never appended to the server.
            if (folderType == EmailFolder.FOLDER_TYPE_OUTBOX) {
                saveLocalMessage
                    (context, mAccountId, folderType, newEmailMessage);
            } else {
                Folder destFolder = folderMap.get(folderType);
                status = openFolder(destFolder, Folder.READ_WRITE);
                if (status == 0) {
                    try {
                        final MimeMessage mimeMessage =
                            createMimeMessage(context, session, newEmailMessage);
                        // The stored message is marked read and as a draft before it is appended.
                        mimeMessage.setFlag(Flags.Flag.SEEN, true);
                        mimeMessage.setFlag(Flags.Flag.DRAFT, true);
                        destFolder.appendMessages(new MimeMessage[]{mimeMessage});
                        // Delete the message from the local database.
                        mgr.deleteEmailMessage(newEmailMessage);
                    } catch (MessagingException e) {
                        Log.e(TAG, "Unable to save message: " + e.toString());
                        e.printStackTrace();
                        status = translateError(e);
                    }
                    closeFolderQuietly(destFolder);
                }
                // Any failure to store the message on the server keeps it as a local message, so
                // the draft is not lost.
                if (status != 0) {
                    // The message was not added to the server, so keep a
                    // local copy.
                    saveLocalMessage
                        (context, mAccountId, folderType, newEmailMessage);
                }
            }
        } else {
            status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle searchFolder(final int folderType, final int searchTerm,
                               final String searchValue, final int maxCount) {
        int status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        List<Long> ids = new ArrayList<Long>();
        final Folder folder = folderMap.get(folderType);
        if ((folder != null) && (folder instanceof IMAPFolder)) {
            status = openFolder(folder, Folder.READ_ONLY); 
            if (status == 0) {
                final IMAPFolder imapFolder = (IMAPFolder) folder;
                // Each bit of searchTerm adds criteria, and any criterion may match: 1 subject, 2
                // from, 4 To, Cc or Bcc, 8 body. For example, 3 finds messages whose sender or
                // subject contains searchValue.
                final List<SearchTerm> searchTerms =
                    new ArrayList<SearchTerm>(6);
                // Bit 2: from
                if ((searchTerm & 2) == 2) {
                    searchTerms.add(new FromStringTerm(searchValue));
                }
                // Bit 4: recipients
                if ((searchTerm & 4) == 4) {
                    searchTerms.add
                        (new RecipientStringTerm(Message.RecipientType.TO,
                                                 searchValue));
                    searchTerms.add
                        (new RecipientStringTerm(Message.RecipientType.CC,
                                                 searchValue));
                    searchTerms.add
                        (new RecipientStringTerm(Message.RecipientType.BCC,
                                                 searchValue));
                }
                // Bit 1: subject
                if ((searchTerm & 1) == 1) {
                    searchTerms.add(new SubjectTerm(searchValue));
                }
                // Bit 8: body
                if ((searchTerm & 8) == 8) {
                    searchTerms.add(new BodyTerm(searchValue));
                }
                final SearchTerm or = new OrTerm
                    (searchTerms.toArray(new SearchTerm[searchTerms.size()]));
                try {
                    Log.d(TAG, "searching for search term: " + searchTerm +
                        " = " + searchValue);
                    final Message[] messages = imapFolder.search(or);
                    if ((messages != null) && (messages.length > 0)) {
                        Log.d(TAG, "messages found = " + messages.length);
                        Message[] truncated = messages;
                        // A maxCount of -1 means no limit.
                        if ((maxCount != -1) && (truncated.length > maxCount)) {
                            // Truncate the set of messages to maxCount.
                            final Message[] newSet = new Message[maxCount];
                            System.arraycopy(messages,
                                             messages.length - maxCount,
                                             newSet, 0, maxCount);
                            truncated = newSet;
                        }
                        // Link the search results to the search folder.
                        initializeFolder
                            (context, mAccountId, null, 10);
                        // The results are fetched from the searched folder but linked to the
                        // search results folder (type 10), which initializeFolder prepares first.
                        ids = fetchMessages
                            (context, folderType,
                             10, truncated, false);
                    } else {
                        status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
                    }
                } catch (MessagingException e) {
                    Log.e(TAG, "Unable to search folder: " + e.toString());
                    status = translateError(e);
                }
                closeFolderQuietly(folder);
            }
        } else {
            status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }
        final Bundle bundle = getResult(status);
        // message_count is the number of results linked locally, not the number of server matches.
        bundle.putInt("message_count", ids.size());
        return bundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int selectFolder(final int folderType) {
        int status = 0;
        final EmailFolder newFolder = DatabaseManager.getInstance(context)
            .getFolder(mAccountId, folderType);
        if (newFolder != null) {
            // Only records the type, and only when a local folder of that type exists. Nothing is
            // opened on the server here.
            this.folderType = folderType;
        } else {
            status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int sendMessage(final long id) {
        int status = 0;
        final DatabaseManager mgr = DatabaseManager.getInstance(context);
        final EmailMessage newEmailMessage =
            mgr.getNewEmailMessage(id);
        if (newEmailMessage != null) {
            try {
                final EmailAccount emailAccount =
                    mgr.getEmailAccount(mAccountId);
                final MimeMessage mimeMessage =
                    createMimeMessage(context, session, newEmailMessage);
                status = sendMimeMessage(mimeMessage);
                // After a successful send, Gmail accounts, and sends where the account is missing,
                // drop the local draft. Other platforms save it to the sent folder (type 4), where
                // saveMessage deletes the local copy once the server accepts it.
                if (status != 0) {
                    Log.e(TAG, "Unable to send message: status = " + status);
                } else if ((emailAccount == null)
                        || "google".equalsIgnoreCase(emailAccount.getPlatform())) {
                    // Delete the message from the local database.
                    mgr.deleteEmailMessage(newEmailMessage);
                } else {
                    // Save a copy to the sent folder.
                    saveMessage(EmailFolder.FOLDER_TYPE_SENT_MAIL, id);
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "Unable to send message: " + e.toString());
                e.printStackTrace();
                status = STATUS_ERROR_MESSAGE_TRANSPORT_INVALID;
            } catch (MessagingException e) {
                Log.e(TAG, "Unable to send message: " + e.toString());
                e.printStackTrace();
                status = translateError(e);
            }
        } else {
            status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
        }
        return status;
    }

    /**
     * Updates a message on a remote folder.
     * @param uid value that identifies the message in the folder to update
     * @param folderType the folder type to which the message belongs
     * @param attributeId the attribute to update: 1 for the read state, 2 for
     * the flagged state
     * @param isSet the state to set
     * @return a bundle with a result status code defined by MailClient
     */
    @Override
    public Bundle updateMessage(final String uid,
                                final int folderType,
                                final int attributeId,
                                final boolean isSet) {
        int status = 0;
        long emailMessageId = -1;
        final Folder folder = folderMap.get(folderType);
        if (folder != null) {
            status = openFolder(folder, Folder.READ_WRITE);
            if (status == 0) {
                final Message message = getMessageByUid(folder, uid);
                if (message != null) {
                    final EmailMessage emailMessage =
                        DatabaseManager.getInstance(context).getEmailMessage
                        (mAccountId, folderType, uid);
                    try {
                        // attributeId 1 sets the read state and 2 sets the flagged state. Any
                        // other value changes nothing and returns status 0.
                        if (attributeId == 1) {
                            message.setFlag(Flags.Flag.SEEN, isSet);
                            // The server flag is set first. The local state and unread counts
                            // change only if the server call did not throw.
                            emailMessageId = setReadState(emailMessage, isSet);
                        } else if (attributeId == 2) {
                            message.setFlag(Flags.Flag.FLAGGED, isSet);
                            if (emailMessage != null) {
                                emailMessage.setIsFlagged(isSet);
                                DatabaseManager.getInstance(context)
                                    .updateEmailMessage(emailMessage);
                                emailMessageId = emailMessage.getId();
                            }
                        }
                    } catch (IllegalWriteException e) {
                        status = STATUS_ERROR_NOT_SUPPORTED;
                    } catch (MessagingException e) {
                        Log.e(TAG, "Unable to update message: " + e.toString());
                        status = translateError(e);
                    }
                } else {
                    status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
                }
                closeFolderQuietly(folder);
            }
        } else {
            Log.w(TAG, "unable to get folder for folderType = " + this.folderType);
            status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
        }
        return getResult(status, emailMessageId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int open(final String credentialsUuid,
                    final String accountType) {
        Log.i(TAG, "open: " + accountType + " uuid = " +
            credentialsUuid);
        String protocol = "imap";
        int status = 0;
        String incomingHost = null;
        String incomingPort = null;
        String incomingUsername = null;
        String incomingPassword = null;
        String outgoingHost = null;
        String outgoingPort = null;
        String outgoingUsername = null;
        String outgoingPassword = null;
        final Credentials credentials =
            CredentialsManager.loadCredentials(context, credentialsUuid);
        if (credentials != null) {
            if (accountType.equalsIgnoreCase(EmailAccount
                    .AccountType.IMAP.toString())) {
                this.accountType = accountType;
                // Determine if authentication is turned on for sending.
                boolean outgoingAuthOn = false;
                // Outgoing authentication is off unless it is set in the credentials.
                if (credentials.hasKey("imapOutgoingEnableAuth")) {
                    outgoingAuthOn = Boolean.parseBoolean(credentials.getValue
                        ("imapOutgoingEnableAuth"));
                }
                // Incoming server settings.
                if (credentials.hasKey("imapIncomingHost")) {
                    incomingHost =
                        credentials.getValue("imapIncomingHost");
                }
                if (credentials.hasKey("imapIncomingPort")) {
                    incomingPort =
                        credentials.getValue("imapIncomingPort");
                }
                if (credentials.hasKey("imapIncomingUsername")) {
                    incomingUsername =
                        credentials.getValue("imapIncomingUsername");
                }
                if (credentials.hasKey("imapIncomingPassword")) {
                    incomingPassword =
                        credentials.getValue("imapIncomingPassword");
                }
                // Outgoing server settings.
                if (credentials.hasKey("imapOutgoingHost")) {
                    outgoingHost =
                        credentials.getValue("imapOutgoingHost");
                }
                if (credentials.hasKey("imapOutgoingPort")) {
                    outgoingPort =
                        credentials.getValue("imapOutgoingPort");
                }
                if (credentials.hasKey("imapOutgoingUsername")) {
                    outgoingUsername =
                        credentials.getValue("imapOutgoingUsername");
                }
                if (credentials.hasKey("imapOutgoingPassword")) {
                    outgoingPassword =
                        credentials.getValue("imapOutgoingPassword");
                }
                // Get store and transport credentials.
                protocol = getStoreProtocol(incomingHost);

                // SSL defaults to on for both directions.
                boolean useSslIncoming = true;
                // SSL is used in both directions unless the credentials turn it off.
                // Boolean.parseBoolean treats any value other than "true" (in any case) as off.
                if (credentials.hasKey("imapIncomingUseSsl")) {
                    useSslIncoming = Boolean.parseBoolean(credentials.getValue
                            ("imapIncomingUseSsl"));
                }
                boolean useSslOutgoing = true;
                if (credentials.hasKey("imapOutgoingUseSsl")) {
                    useSslOutgoing = Boolean.parseBoolean(credentials.getValue
                            ("imapOutgoingUseSsl"));
                }
                
                session = createSmtpSession(protocol, useSslIncoming, useSslOutgoing,
                        outgoingAuthOn);

            } else if (accountType.equalsIgnoreCase(EmailAccount
                    .AccountType.OAUTH.toString())) {
                this.accountType = accountType;
                // Incoming server settings.
                if (credentials.hasKey("oauthIncomingHost")) {
                    incomingHost =
                        credentials.getValue("oauthIncomingHost");
                }
                if (credentials.hasKey("oauthIncomingPort")) {
                    incomingPort =
                        credentials.getValue("oauthIncomingPort");
                }
                // Outgoing server settings.
                if (credentials.hasKey("oauthOutgoingHost")) {
                    outgoingHost =
                        credentials.getValue("oauthOutgoingHost");
                }
                if (credentials.hasKey("oauthOutgoingPort")) {
                    outgoingPort =
                        credentials.getValue("oauthOutgoingPort");
                }
                // Get username and time limited access token.
                if (credentials.hasKey("oauthUsername")) {
                    incomingUsername =
                        credentials.getValue("oauthUsername");
                    // OAuth uses one username and one access token for both the store and the
                    // transport.
                    outgoingUsername = incomingUsername; 
                }
                if (credentials.hasKey("oauthToken")) {
                    incomingPassword =
                        credentials.getValue("oauthToken");
                    outgoingPassword = incomingPassword; 
                }
                // Get store credentials.
                protocol = getStoreProtocol(incomingHost);
                session = createOAuthSession(protocol);
            }
            // An account type that matches neither branch leaves the session unchanged.
            status = connectStore(protocol,
                                  incomingHost,
                                  incomingPort,
                                  incomingUsername,
                                  incomingPassword);
            // The transport is set up only after the store connects.
            if (status == 0) {
                status = connectTransport(
                            "smtp",
                            outgoingHost,
                            outgoingPort,
                            outgoingUsername,
                            outgoingPassword);
            }
        } else {
            Log.e(TAG, "Unable to get credentials");
            status = STATUS_ERROR_CREDENTIALS_DO_NOT_EXIST;
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMessages(final String threadRoot) {
        int status = 0;
        final List<EmailReference> references =
            DatabaseManager.getInstance(context)
            .getReferences(threadRoot);
        if ((references != null) && (references.size() > 0)) {
            // Get a reference to the all mail folder.
            final Folder folder = folderMap.get(5);
            // The thread's messages are searched for in All Mail (type 5) by Message-ID. Any ID in
            // the thread may match.
            if ((folder != null) && (folder instanceof IMAPFolder)) {
                final IMAPFolder imapFolder = (IMAPFolder) folder;
                status = openFolder(imapFolder, Folder.READ_ONLY);
                if (status == 0) {
                    final MessageIDTerm[] messageIdTerms =
                        new MessageIDTerm[references.size()];
                    for (int i = 0; i < references.size(); i++) {
                        final EmailReference emailReference = references.get(i);
                        messageIdTerms[i] =
                            new MessageIDTerm(emailReference.getMessageId());
                        Log.i(TAG, "Search for Message-ID: " +
                            emailReference.getMessageId());
                    }
                    final SearchTerm or = new OrTerm(messageIdTerms);
                    try {
                        Message[] messages = imapFolder.search(or);
                        if ((messages != null) && (messages.length > 0)) {
                            fetchMessagesForType(context, 5, messages);
                        } else {
                            Log.w(TAG, "Could not find any Message-IDs");
                        }
                    } catch (MessagingException e) {
                        Log.e(TAG, "Unable to find message: " + e.toString());
                        // Any search failure gives 107, not a translated status.
                        status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
                    }
                    closeFolderQuietly(imapFolder);
                }
            } else {
                Log.w(TAG, "Folder does not exist");
                status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
            }
        } else {
            Log.d(TAG, "No references to add");
            status = STATUS_ERROR_NO_DATA_AVAILABLE;
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int refreshFolders(final int[] folderTypes) {
        int status;
        final DatabaseManager mgr = DatabaseManager.getInstance(context);
        final EmailAccount account = mgr.getEmailAccount(mAccountId);
        if (account != null) {
            if (folderMap != null) {
                status = 0;
                // status ends up as the result of the last folder type given. An empty array
                // returns 0.
                for (int i = 0; i < folderTypes.length; i++) {
                    final int folderType = folderTypes[i];
                    final EmailFolder emailFolder =
                        mgr.getFolder(mAccountId, folderType);
                    status =  syncFolder(account, emailFolder, folderType, true);
                }
            } else {
                status = STATUS_ERROR_NO_DATA_AVAILABLE;
            }
        } else {
            status = STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
        }
        return status;
    }

    /**
     * Returns true for the folder types whose message counts are synchronized
     * (inbox and drafts).
     */
    private boolean isSyncableType(final int folderType) {
        boolean syncable = false;
        // Only inbox (1) and drafts (2) have their message counts read.
        switch (folderType) {
        case EmailFolder.FOLDER_TYPE_INBOX:
        case EmailFolder.FOLDER_TYPE_DRAFTS:
            syncable = true;
        }
        return syncable;
    }

    /**
     * The listener methods do nothing. No listener is stored or called.
     */
    @Override
    public void addListener(MailClientListener listener) {
    }

    @Override
    public void removeListener(MailClientListener listener) {
    }
}
