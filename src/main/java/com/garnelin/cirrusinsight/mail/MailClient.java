/*
 * Base mail client that any concrete client builds on: it holds account identity, client state and
 * a listener list, and its operation methods return STATUS_ERROR_NOT_SUPPORTED until a subclass
 * overrides them. Incoming MIME goes from parseMimeMessage through parseMimeMultiPart to
 * addMessageSinglePart, which stores each part through DatabaseManager, picks the message body and
 * sets a preview with setBodyPreview. Outgoing mail goes the other way: createMimeMessage reads a
 * stored message with its addresses, HTML text and attachments and builds a MimeMessage, which the
 * byte and string variants then serialize. Results travel as int status codes or as Bundles built
 * by getResult, and listeners hear of completed operations through notifyListeners.
 */
package com.garnelin.cirrusinsight.mail;

import android.content.Context;
import android.database.Cursor;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.mail.database.MessageSinglePart;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

import org.jsoup.Jsoup;

import unnamed.CrashReporter;
import unnamed.PermissionUtils;

public class MailClient {
  /**
   * Status codes returned by operations; getResult puts them in a Bundle under the key "status".
   */
  public static final int STATUS_SUCCESS = 0;
  public static final int STATUS_UNKNOWN = 1;

  public static final int NEWEST_MESSAGE_ID = -1;

  /**
   * Compared case-insensitively with the sender in isThreaded, so forwarded mail counts as
   * threaded only when it comes from this account's own address.
   */
  protected String mEmailAddress;
  /**
   * Stays -1 until setAccountId is called; flushOutbox reads it to choose whose outbox to send.
   */
  protected long mAccountId = -1;

  /**
   * addListener keeps this list free of duplicates, and notifyListeners calls the entries in the
   * order they were registered.
   */
  private ArrayList<MailClientListener> mListeners = new ArrayList<>();

  /**
   * A new client starts disabled; setState writes any value without checking it.
   */
  protected int mState = STATE_DISABLED;

  /**
   * Only stored and reported here; no method shown here acts on it.
   */
  protected boolean mCancellationEnabled = false;

  private static final int MAX_ID = 1000;
  public static final int MAX_MESSAGE_COUNT = 50;
  public static final int MICROSOFT_MAX_MESSAGE_COUNT = 10;
  public static final int MAX_SEARCH_COUNT = 100;
  public static final int MAX_PREVIEW_LENGTH = 200;

  /**
   * 30 * 1024 * 1024 = 31,457,280 bytes.
   */
  public static final long MAX_MESSAGE_SIZE  = 30L * 1024L * 1024L; // 30 MB
  /**
   * 10 * 1024 = 10,240 bytes; isSmallAttachment accepts only sizes strictly below this.
   */
  public static final long MAX_INLINE_SIZE   = 10L * 1024L;         // 10 KB
  /**
   * 512 * 1024 = 524,288 bytes.
   */
  public static final long MAX_DRAFT_SIZE    = 512L * 1024L;        // 512 KB

  // Operation codes reported to listeners
  public static final int OPERATION_VALIDATE = 1;
  public static final int OPERATION_FOLDER_ADD = 2;
  public static final int OPERATION_FOLDER_REFRESH = 3;
  public static final int OPERATION_FOLDER_DELETE = 4;
  public static final int OPERATION_MAIL_ADD = 5;
  public static final int OPERATION_MAIL_UPDATE = 6;
  public static final int OPERATION_MAIL_DELETE = 7;
  public static final int OPERATION_MAIL_REFRESH = 8;
  public static final int OPERATION_MAIL_FETCH = 9;
  public static final int OPERATION_ATTACHMENT_FETCH = 10;
  public static final int OPERATION_MAIL_SEND = 11;
  public static final int OPERATION_MAIL_SEARCH = 12;
  public static final int OPERATION_MAIL_SEARCH_FETCH = 13;
  public static final int OPERATION_PLAY_SERVICES_UPDATE_REQUIRED = 14;
  public static final int OPERATION_USER_RECOVERABLE_AUTH = 15;
  public static final int OPERATION_MAIL_MOVE = 16;
  public static final int OPERATION_PROVISION = 17;

  // Client states
  public static final int STATE_ENABLED = 0;
  public static final int STATE_DISABLED = 1;
  public static final int STATE_SUSPENDED = 2;
  public static final int STATE_OAUTH_TOKEN_REFRESH = 3;

  /**
   * Error codes start at 100, so they never clash with STATUS_SUCCESS (0) or STATUS_UNKNOWN (1).
   */
  public static final int STATUS_ERROR_NOT_SUPPORTED = 100;
  public static final int STATUS_ERROR_CREDENTIALS_DO_NOT_EXIST = 101;
  public static final int STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST = 102;
  public static final int STATUS_ERROR_WRONG_ACCOUNT_TYPE = 103;
  public static final int STATUS_ERROR_ACCOUNT_NOT_VALIDATED = 104;
  public static final int STATUS_ERROR_FOLDER_DOES_NOT_EXIST = 105;
  public static final int STATUS_ERROR_NO_FOLDER_SELECTED = 106;
  public static final int STATUS_ERROR_MESSAGE_DOES_NOT_EXIST = 107;
  public static final int STATUS_ERROR_NO_DATA_AVAILABLE = 108;
  public static final int STATUS_ERROR_OPERATION_FAILURE = 109;
  public static final int STATUS_ERROR_UNABLE_TO_SAVE_ATTACHMENT = 110;
  public static final int STATUS_ERROR_UNABLE_TO_BUILD_MESSAGE = 111;
  public static final int STATUS_ERROR_UNABLE_TO_OPEN_FOLDER = 112;
  public static final int STATUS_ERROR_OAUTH_TOKEN_EXPIRED = 113;
  public static final int STATUS_ERROR_MESSAGE_STORE_INVALID = 114;
  public static final int STATUS_ERROR_AUTHENTICATION_FAILED = 115;
  public static final int STATUS_ERROR_INVALID_PROTOCOL = 116;
  public static final int STATUS_ERROR_UNABLE_GET_CONTENT = 117;
  public static final int STATUS_ERROR_DRAFT_TOO_LARGE = 118;
  public static final int STATUS_ERROR_HTTP_REQUEST_FAILURE = 119;
  public static final int STATUS_ERROR_NO_CONNECTION = 120;
  public static final int STATUS_ERROR_MESSAGE_TRANSPORT_INVALID = 121;
  public static final int STATUS_ERROR_NO_ATTACHMENT_SPECIFIED = 122;
  public static final int STATUS_ERROR_UPDATE_PLAY_SERVICES = 123;
  public static final int STATUS_ERROR_IMAP_DISABLED = 124;
  public static final int STATUS_ERROR_NO_GET_ACCOUNTS_PERMISSION = 125;
  public static final int STATUS_ERROR_PROVISIONING = 126;
  public static final int STATUS_ERROR_NO_CALLBACK = 127;

  /**
   * Above every error code defined here, which run from 100 to 127.
   */
  public static final int STATUS_ERROR_LAST = 200;

  // Log tag
  public static final String TAG = "MailClient";

  // MIME constants
  public static final String CONTENT_TYPE_HTML = "text/html; charset=UTF-8";
  /**
   * Charset passed to setText for the HTML alternative in createMultiPartAlternative.
   */
  public static final String ENCODING_HTML = "UTF-8";
  public static final String HEADER_BCC = "Bcc";
  public static final String HEADER_CC = "Cc";
  public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
  public static final String HEADER_CONTENT_ID = "Content-ID";
  public static final String HEADER_CONTENT_TYPE = "Content-Type";
  public static final String HEADER_DELIVERED_TO = "Delivered-To";
  public static final String HEADER_FROM = "From";
  public static final String HEADER_IN_REPLY_TO = "In-Reply-To";
  public static final String HEADER_MESSAGE_ID = "Message-ID";
  public static final String HEADER_RECEIVED = "Received";
  public static final String HEADER_REFERENCES = "References";
  public static final String HEADER_REPLY_TO = "Reply-To";
  public static final String HEADER_SUBJECT = "Subject";
  public static final String HEADER_TO = "To";
  /**
   * Custom headers written by createMimeMessage; task, who and what IDs are added only when a
   * tracking GUID is present.
   */
  public static final String HEADER_CI_TRACKING_GUID = "X-Ci-Tracking-GUID";
  public static final String HEADER_CI_WHO_ID = "X-Ci-Who-ID";
  public static final String HEADER_CI_WHAT_ID = "X-Ci-What-ID";
  public static final String HEADER_CI_TASK_ID = "X-Ci-Task-ID";
  public static final String HEADER_CI_TEMPLATE_ID = "X-Ci-Template-ID";
  public static final String HEADER_CI_DRAFT_GUID = "X-Ci-Draft-GUID";
  /**
   * isThreaded tests subjects against literal strings with these same values, not against these
   * constants.
   */
  public static final String PREFIX_REPLY = "re:";
  public static final String PREFIX_FORWARD = "fwd:";

  // Singleton instance
  private static MailClient mInstance;

  private static final String PROPERTY_HOST = "mail.host";
  private static final String PROPERTY_USER = "mail.user";

  /**
   * Protected so subclasses can be built; getInstance itself only ever creates this base class.
   */
  protected MailClient() {
  }

  /**
   * Built on the first call and shared after that; the base instance answers every stubbed
   * operation with STATUS_ERROR_NOT_SUPPORTED.
   */
  public static MailClient getInstance() {
    if (mInstance == null) {
      mInstance = new MailClient();
    }
    return mInstance;
  }

  /**
   * Stub operations like this one report STATUS_ERROR_NOT_SUPPORTED directly or wrapped by
   * getResult; a subclass must override them to do any work.
   */
  public int open(long accountId) {
    return STATUS_ERROR_NOT_SUPPORTED;
  }

  public int open(String accountUuid, String accountType) {
    return STATUS_ERROR_NOT_SUPPORTED;
  }

  public int close() {
    return STATUS_ERROR_NOT_SUPPORTED;
  }

  public int refreshFolders() {
    return STATUS_ERROR_NOT_SUPPORTED;
  }

  public int refreshFolders(int[] folderTypes) {
    return STATUS_ERROR_NOT_SUPPORTED;
  }

  public int getFolders() {
    return STATUS_ERROR_NOT_SUPPORTED;
  }

  public int selectFolder(int folderType) {
    return STATUS_ERROR_NOT_SUPPORTED;
  }

  public int closeFolder() {
    return STATUS_ERROR_NOT_SUPPORTED;
  }

  public int getMessages(int folderType, int messageFilter) {
    return STATUS_ERROR_NOT_SUPPORTED;
  }

  public int getMessages(String threadRoot) {
    return STATUS_ERROR_NOT_SUPPORTED;
  }

  public Bundle updateMessage(String messageId, int folderType, int property, boolean isSet) {
    return getResult(STATUS_ERROR_NOT_SUPPORTED);
  }

  /**
   * Base clients report no OAuth support.
   */
  public boolean isOAuthSupported() {
    return false;
  }

  /**
   * Callers read the outcome under the key "status"; the overload taking an email ID adds an
   * "email_id" entry.
   */
  protected Bundle getResult(int status) {
    Bundle result = new Bundle();
    result.putInt("status", status);
    return result;
  }

  /**
   * Returns null, not an empty array, when the list is empty, so callers must check for null. Each
   * Long is unboxed, so a null element throws NullPointerException; for example [3, 7] becomes {3,
   * 7}.
   */
  protected long[] getIds(List<Long> list) {
    long[] ids = null;
    if (list.size() > 0) {
      int numIds = list.size();
      ids = new long[numIds];
      for (int i = 0; i < numIds; i++) {
        ids[i] = list.get(i);
      }
    }
    return ids;
  }

  public int sendMessage(long draftId) { return STATUS_ERROR_NOT_SUPPORTED; }

  /**
   * saveFile calls this with the target path and a whole-number percentage after every seventh
   * buffer it reads.
   */
  public interface Callback {
    void onProgress(String filePath, int progress);
  }

  public int getAttachment(int folderType, String messageId, String fileReference,
                           String filePath, boolean isInline, Callback callback) {
    return STATUS_ERROR_NOT_SUPPORTED;
  }

  public int saveMessage(int folderType, long draftId) { return STATUS_ERROR_NOT_SUPPORTED; }

  /**
   * The base client has no policy key and returns null.
   */
  public String getPolicyKey() {
    return null;
  }

  public Bundle searchFolder(int folderType, int field, String text, int maxResults) {
    return getResult(STATUS_ERROR_NOT_SUPPORTED);
  }

  public Bundle moveMessage(String messageId, int sourceFolderType, int targetFolderType) {
    return getResult(STATUS_ERROR_NOT_SUPPORTED);
  }

  public Bundle getMessageContent(int folderType, String messageId) {
    return getResult(STATUS_ERROR_NOT_SUPPORTED);
  }

  public Bundle labelMessage(String messageId, int folderType, String[] labels) {
    return getResult(STATUS_ERROR_NOT_SUPPORTED);
  }

  public Bundle deleteMessage(int folderType, String messageId, boolean isArchive) {
    return getResult(STATUS_ERROR_NOT_SUPPORTED);
  }

  public Bundle refreshMessages(int folderType, String[] messageUids, boolean isMostRecent) {
    return getResult(STATUS_ERROR_NOT_SUPPORTED);
  }

  /**
   * notifyListeners calls this with the operation code, its status and any result Bundle.
   */
  public interface MailClientListener {
    void onOperationComplete(MailClient mailClient, int operation, int status, Bundle result);
  }

  /**
   * Returns true only when a new link was created; it returns false when getFolder finds no folder
   * or when a link between the folder and the message already exists. The new link's UID comes
   * from createUid.
   */
  protected boolean saveLocalMessage(Context context, long accountId, int folderId, EmailMessage message) {
    EmailFolder folder = DatabaseManager.getInstance(context).getFolder(accountId, folderId);
    boolean inserted = false;
    if (folder != null) {
      FolderMessageLink link =
          DatabaseManager.getInstance(context).getFolderMessageLink(folder, message);
      if (link == null) {
        String messageUid = createUid();
        link = new FolderMessageLink(messageUid, folderId, folder, message);
        DatabaseManager.getInstance(context).addFolderMessageLink(link);
        inserted = true;
      }
    }
    return inserted;
  }

  /**
   * Tries the part's file name first and falls back to its Content-ID, with the surrounding angle
   * brackets removed, then checks whether the cache path ends with it. For example,
   * "/cache/12/report.pdf" matches a part named "report.pdf". A null part or path logs a warning
   * and gives false.
   */
  protected boolean isSpecifiedByPath(BodyPart bodyPart, String cacheEntryPath)
      throws MessagingException {
    boolean result = false;
    if (bodyPart != null && cacheEntryPath != null) {
      String entry = bodyPart.getFileName();
      if (entry != null) {
        result = cacheEntryPath.endsWith(entry);
      } else if (bodyPart instanceof MimePart) {
        entry = ((MimePart) bodyPart).getContentID();
        if (entry != null) {
          // Brackets are removed only when both are present: "<img1>" becomes "img1", while
          // "img1>" stays as it is.
          entry = entry.replaceAll("^<(.+)>$", "$1");
          result = cacheEntryPath.endsWith(entry);
        }
      }
    } else {
      Log.w(TAG, "isSpecifiedByPath: part or path is null!");
    }
    return result;
  }

  /**
   * Any subject starting with "re:", in any case, counts as threaded. A "fwd:" subject counts only
   * when the sender equals mEmailAddress ignoring case, so "Fwd: Report" from this account is
   * threaded and from anyone else is not.
   */
  protected boolean isThreaded(String subject, String from) {
    boolean isThread = false;
    if (subject != null) {
      if (subject.toLowerCase().startsWith("re:")) {
        isThread = true;
        Log.d(TAG, "isThreaded - subject = " + subject);
      } else if (subject.toLowerCase().startsWith("fwd:") && from != null) {
        if (mEmailAddress != null && mEmailAddress.equalsIgnoreCase(from)) {
          isThread = true;
          Log.d(TAG, "isThreaded - subject = " + subject + ", from = " + from);
        }
      }
    }
    return isThread;
  }

  public int getState() {
    return mState;
  }

  public void setState(int state) {
    mState = state;
  }

  /**
   * Uses contains, and so equals, to drop a listener that is already registered.
   */
  public void addListener(MailClientListener listener) {
    if (!mListeners.contains(listener)) {
      mListeners.add(listener);
    }
  }

  public void removeListener(MailClientListener listener) {
    mListeners.remove(listener);
  }

  /**
   * The size is read again on every pass, so a listener added during a callback is called in this
   * same loop.
   */
  protected void notifyListeners(int operation, int status, Bundle data) {
    for (int i = 0; i < mListeners.size(); i++) {
      MailClientListener listener = mListeners.get(i);
      listener.onOperationComplete(this, operation, status, data);
    }
  }

  /**
   * Only tests whether the listener is registered right now.
   */
  public boolean isListenerSupported(MailClientListener listener) {
    return mListeners.contains(listener);
  }

  /**
   * Logs the flag on every read.
   */
  public boolean isCancellationEnabled() {
    Log.d(TAG, "mCancellationEnabled = " + mCancellationEnabled);
    return mCancellationEnabled;
  }

  public void setCancellationEnabled(boolean enabled) {
    mCancellationEnabled = enabled;
  }

  protected String createMessageId(String messagePart, String emailHash, String from) {
    StringBuilder sb = new StringBuilder();
    sb.append("<");
    if (messagePart != null) {
      sb.append(messagePart);
    }
    if (emailHash != null) {
      if (sb.length() > 1) {
        sb.append(".");
      }
      sb.append(emailHash);
    }
    if (from != null) {
      int index = from.lastIndexOf('@');
      if (index > 0) {
        sb.append(from.substring(index));
      }
    }
    sb.append(">");
    String messageId = sb.toString();
    Log.i(TAG, "generated Message-ID: " + messageId);
    return messageId;
  }

  /**
   * The current epoch time in milliseconds, as a decimal string.
   */
  protected String createUid() {
    long uid = System.currentTimeMillis();
    return String.valueOf(uid);
  }

  protected long getAccountId() {
    return mAccountId;
  }

  protected void setAccountId(long accountId) {
    mAccountId = accountId;
  }

  protected String getEmailAddress() {
    return mEmailAddress;
  }

  protected void setEmailAddress(String emailAddress) {
    mEmailAddress = emailAddress;
  }

  /**
   * Hands each outbox message ID to sendMessage, one after another, and ignores the status each
   * call returns; the base sendMessage sends nothing.
   */
  public void flushOutbox(Context context) {
    DatabaseManager databaseManager = DatabaseManager.getInstance(context);
    // Folder type 9 is the outbox
    ArrayList<EmailMessage> messages = (ArrayList<EmailMessage>)
        databaseManager.getEmailMessages(getAccountId(), EmailFolder.FOLDER_TYPE_OUTBOX,
                                         null, 100L, false);

    if (!messages.isEmpty()) {
      Log.d(TAG, "Outbox has " + messages.size() + " messages to be sent");

      for (EmailMessage message : messages) {
        sendMessage(message.getId());
      }
    }
  }

  /**
   * An existing folder is emptied and its last UID cleared before updateFolder runs; without that
   * update, the cleared UID would stay only in the in-memory object.
   */
  protected void initializeFolder(Context context, long accountId, String displayName, int folderType) {
    // Create folder if it does not already exist, otherwise clear it
    EmailFolder folder = DatabaseManager.getInstance(context).getFolder(accountId, folderType);
    if (folder == null) {
      DatabaseManager.getInstance(context).addFolder(accountId, folderType, displayName);
    } else {
      DatabaseManager.getInstance(context).emptyFolder(folder);
      folder.setLastUid(null);
      DatabaseManager.getInstance(context).updateFolder(folder);
    }
  }

  /**
   * An emailId of -1 means there is no ID, so the "email_id" key is left out.
   */
  protected Bundle getResult(int status, long emailId) {
    final Bundle result = getResult(status);
    if (emailId != -1) {
      result.putLong("email_id", emailId);
    }
    return result;
  }

  /**
   * Fills in the platform only when the account has none yet; an existing value is never
   * overwritten, and a null platform does nothing.
   */
  protected void setPlatform(Context context, long accountId, String platform) {
    if (platform != null) {
      EmailAccount account = DatabaseManager.getInstance(context).getEmailAccount(accountId);
      if (account != null) {
        String value = account.getPlatform();
        if (value == null) {
          account.setPlatform(platform);
          DatabaseManager.getInstance(context).updateEmailAccount(account);
        }
      }
    }
  }

  /**
   * Collects the addresses in order: all To, then Cc, then Bcc. It returns null when emailId is
   * -1, when getNewEmailMessage finds nothing, or when there are no addresses.
   */
  public String[] getMessageRecipients(Context context, long emailId) {
    String[] addresses = null;
    if (emailId != -1L) {
      DatabaseManager databaseManager = DatabaseManager.getInstance(context);
      final EmailMessage email = databaseManager.getNewEmailMessage(emailId);
      if (email != null) {
        // Address types 1, 2 and 3 are To, Cc and Bcc
        ArrayList<MessageAddress> messageAddresses = new ArrayList<>();
        messageAddresses.addAll(
            databaseManager.getAddresses(email, 1));
        messageAddresses.addAll(
            databaseManager.getAddresses(email, 2));
        messageAddresses.addAll(
            databaseManager.getAddresses(email, 3));

        int numAddresses = messageAddresses.size();
        if (numAddresses > 0) {
          addresses = new String[numAddresses];
          for (int i = 0; i < numAddresses; i++) {
            MessageAddress messageAddress = messageAddresses.get(i);
            addresses[i] = messageAddress.getEmailAddress();
          }
        }
      }
    }
    return addresses;
  }

  /**
   * -1 means the size is unknown and counts as not small; 4,096 is small, while 10,240 is not,
   * because the test is strict.
   */
  protected static boolean isSmallAttachment(long fileSize) {
    return (fileSize != -1 && fileSize < MAX_INLINE_SIZE);
  }

  /**
   * Returns -1 for a part that is not a MimeBodyPart, and passes through whatever getSize reports,
   * which JavaMail also sets to -1 when the size is unknown.
   */
  private static long getSize(Part part) throws MessagingException {
    long fileSize = -1;
    if (part instanceof MimeBodyPart) {
      MimeBodyPart mimePart = (MimeBodyPart) part;
      fileSize = mimePart.getSize();
      Log.i(TAG, "file size = " + fileSize);
    }
    return fileSize;
  }

  /**
   * Returns false, without touching the disk, for a part that is not a MimeBodyPart. Otherwise it
   * creates any missing parent directories and copies the part's decoded stream to the file in 8
   * KB reads.
   */
  private static boolean saveFile(Part part, String filePath, Callback callback)
      throws MessagingException, IOException {
    boolean isSaved = false;
    if (part instanceof MimeBodyPart) {
      Log.i(TAG, "saving: " + filePath);

      MimeBodyPart mimePart = (MimeBodyPart) part;
      File file = new File(filePath);
      File parent = file.getParentFile();
      if (!parent.exists()) {
        parent.mkdirs();
      }
      InputStream is = new BufferedInputStream(mimePart.getInputStream());
      OutputStream os = null;
      try {
        os = new BufferedOutputStream(new FileOutputStream(file));

        int callbackCount = 0;
        int totalCount = 0;
        byte[] buf = new byte[8192];
        int bytesRead;
        // Progress uses int arithmetic against this size. For example, with 100,000 total bytes,
        // seven full reads give 57,344 * 100 / 100,000 = 57 percent.
        int totalBytes = part.getSize();
        while ((bytesRead = is.read(buf)) != -1) {
          os.write(buf, 0, bytesRead);
          totalCount += bytesRead;
          // The post-increment makes the test true on the seventh read, after which the count is
          // reset, so progress is reported after reads 7, 14, 21 and so on.
          if (callback != null && callbackCount++ > 5) {
            callback.onProgress(filePath, (totalCount * 100 / totalBytes));
            callbackCount = 0;
          }
        }
      } finally {
        try {
          if (os != null) {
            os.close();
          }
        } finally {
          is.close();
        }
      }
      isSaved = true;
    }
    return isSaved;
  }

  /**
   * Turns one MIME leaf into a stored MessageSinglePart: it records the content type and charset,
   * the text content, and the file name and disposition, then saves the part and decides whether
   * it becomes the message body. setBody changes only the in-memory message; parseMimeMessage is
   * what saves it.
   */
  private static void addMessageSinglePart(Context context, MimePart mimePart,
                                           EmailMessage emailMessage) throws Exception {
    MessageSinglePart singlePart = new MessageSinglePart();
    singlePart.setParent(emailMessage);

    String contentType = mimePart.getContentType();
    // With no Content-Type, the part is treated as MIME's default, text/plain in us-ascii.
    if (contentType == null) {
      contentType = "text/plain; charset=us-ascii";
    }
    singlePart.setContentType(contentType);
    // An explicit charset is stored as is; text/plain without one gets us-ascii. If the type
    // cannot be parsed, the error is logged, the encoding stays unset and processing goes on.
    try {
      ContentType mimeContentType = new ContentType(contentType);
      String encoding = mimeContentType.getParameter("charset");
      if (encoding != null) {
        singlePart.setEncoding(encoding);
      } else if (mimeContentType.getBaseType().equalsIgnoreCase("text/plain")) {
        singlePart.setEncoding("us-ascii");
      }
    } catch (ParseException | javax.mail.internet.ParseException e) {
      Log.e(TAG, "Bad content type: " + contentType, e);
    }

    // HTML always sets the preview, while plain text sets it only if no preview exists yet (see
    // setBodyPreview). Any other type stores no text at all.
    if (mimePart.isMimeType("text/html")) {
      Log.i(TAG, "html text message");
      String message = (String) mimePart.getContent();
      singlePart.setHtmlText(message);
      setBodyPreview(emailMessage, message, true);
    } else if (mimePart.isMimeType("text/plain") && mimePart.getDisposition() == null) {
      // Only set as plain-only message if no disposition is set
      Log.i(TAG, "plain text message");
      String message = (String) mimePart.getContent();
      singlePart.setPlainText(message);
      setBodyPreview(emailMessage, message, false);
    } else {
      Log.i(TAG, "other MIME type");
    }

    // A part with no file name but a Content-ID "<logo1>" is named "logo1".
    String filename = mimePart.getFileName();
    String contentId = mimePart.getContentID();
    if (filename == null && contentId != null) {
      filename = contentId.replaceAll("^<(.+)>$", "$1");
    }

    // Named parts get a disposition. An inline part, or one with none, becomes inline when it has
    // a Content-ID and an attachment when it does not. An explicit "attachment" is kept. Any other
    // value leaves the disposition unset, but the part is still saved.
    if (filename != null) {
      Log.i(TAG, "filename: " + filename);
      singlePart.setFileName(filename);
      singlePart.setContentId(contentId);

      long fileSize = getSize(mimePart);
      singlePart.setEstimatedSize(fileSize);
      String disposition = mimePart.getDisposition();
      if (disposition == null || disposition.equalsIgnoreCase("inline")) {
        Log.i(TAG, "is inline");
        if (contentId != null) {
          singlePart.setDisposition("inline");
          // Save inline attachments if they are small
          if (isSmallAttachment(fileSize)) {
            // The cache file is chosen from the part's details, and saveFile writes there without
            // progress callbacks.
            File tempFile = AttachmentCache.getInstance(context).getCachedPart(singlePart);
            String tempFilePath = tempFile.toString();
            saveFile(mimePart, tempFilePath, null);
          }
        } else {
          Log.i(TAG, "  no cid");
          singlePart.setDisposition("attachment");
          emailMessage.setHasAttachments(true);
        }
      } else if (disposition.equalsIgnoreCase("attachment")) {
        Log.i(TAG, "is attachment");
        singlePart.setDisposition("attachment");
        emailMessage.setHasAttachments(true);
      } else {
        Log.w(TAG, "unexpected disposition");
      }
    }
    DatabaseManager databaseManager = DatabaseManager.getInstance(context);
    databaseManager.addMessageSinglePart(singlePart);

    // Runs after the part is saved. HTML always becomes the body, and plain text without disposition
    // replaces any body that is not HTML; other parts become it only while the message has no body
    // yet, so the first stored part acts as a fallback body.
    MessageSinglePart body = databaseManager.getEmailMessageBody(emailMessage);
    // For example, if a message's first stored part is an image, the body is still null, so the
    // image becomes the body; a later plain part without a disposition then replaces it, because
    // the image is not HTML.
    if (mimePart.isMimeType("text/html") || body == null || (singlePart.getPlainText() != null
        && !body.getContentType().toLowerCase(Locale.US).startsWith("text/html"))) {
      emailMessage.setBody(singlePart);
    }
  }

  /**
   * Body candidates are held back and stored after the loop, so that part is added last and becomes
   * the body in addMessageSinglePart unless an HTML body is already stored (plain text after an
   * attachment, say). Any text/html replaces the candidate, and text/plain is taken only
   * while none is held. A displaced candidate is never stored, so plain followed by html stores
   * only the html part. Nested multiparts recurse with their own candidate.
   */
  private static void parseMimeMultiPart(Context context, MimeMultipart multipart,
                                         EmailMessage emailMessage) throws Exception {
    int count = multipart.getCount();
    MimeBodyPart bodyMimePart = null;

    // For parts [plain, html, pdf], the plain part is held, then replaced by the html; the pdf is
    // stored during the loop, and the html is stored last.
    for (int i = 0; i < count; i++) {

      // Every child is cast to MimeBodyPart, so any other kind of BodyPart throws
      // ClassCastException, which parseMimeMessage reports as STATUS_ERROR_OPERATION_FAILURE.
      MimeBodyPart mimePart = (MimeBodyPart) multipart.getBodyPart(i);

      // If mimePart is HTML or first plain text, set as body
      if (mimePart.isMimeType("text/html") || (bodyMimePart == null && mimePart.isMimeType("text/plain"))) {
        bodyMimePart = mimePart;
      } else if (mimePart.isMimeType("multipart/*")) {
        // Nested multiparts are stored right away, before this level's held body candidate.
        parseMimeMultiPart(context, (MimeMultipart) mimePart.getContent(), emailMessage);
      } else {
        addMessageSinglePart(context, mimePart, emailMessage);
      }
    }
    if (bodyMimePart != null) {
      addMessageSinglePart(context, bodyMimePart, emailMessage);
    }
  }

  /**
   * Entry point for parsing a received message: it stores every part, gives the message an empty
   * preview if it has none, and saves the message. IOException and MessagingException map to
   * STATUS_ERROR_UNABLE_GET_CONTENT, and only the IOException is sent to CrashReporter; anything
   * else maps to STATUS_ERROR_OPERATION_FAILURE. Parts saved before a failure stay in the
   * database.
   */
  protected static int parseMimeMessage(Context context, MimeMessage mimeMessage,
                                        EmailMessage emailMessage) {
    int status = STATUS_SUCCESS;

    try {
      if (!mimeMessage.isMimeType("multipart/*")) {
        addMessageSinglePart(context, mimeMessage, emailMessage);
      } else {
        parseMimeMultiPart(context, (MimeMultipart) mimeMessage.getContent(), emailMessage);
      }
      if (emailMessage.getBodyPreview() == null) {
        emailMessage.setBodyPreview("");
      }
      DatabaseManager.getInstance(context).updateEmailMessage(emailMessage);
    } catch (IOException e) {
      Log.e(TAG, "Unable to get content", e);
      CrashReporter.logException(e);
      status = STATUS_ERROR_UNABLE_GET_CONTENT;
    } catch (MessagingException e) {
      Log.e(TAG, "unable to check MIME type", e);
      status = STATUS_ERROR_UNABLE_GET_CONTENT;
    } catch (Exception ex) {
      ex.printStackTrace();
      status = STATUS_ERROR_OPERATION_FAILURE;
    }
    return status;
  }


  /**
   * A null MessageAddress, or one with no email, yields an empty InternetAddress. A personal name
   * is added only when it is not empty; if it cannot be encoded, the failure is logged and the
   * address is kept without a name.
   */
  private static InternetAddress createAddress(MessageAddress messageAddress) {
    InternetAddress address = new InternetAddress();

    if (messageAddress != null) {
      // Do not set the address if it is not available
      String addr = messageAddress.getEmailAddress();
      if (addr != null) {
        address.setAddress(addr);
      }

      // Only set personal if it is available
      String personal = messageAddress.getPersonalName();
      if (personal != null && !personal.isEmpty()) {
        try {
          address.setPersonal(personal);
        } catch (UnsupportedEncodingException e) {
          Log.e(TAG, "Unable to encode personal name: " + personal);
        }
      }
    }
    return address;
  }

  /**
   * Returns null for an empty list; createMimeMessage relies on that to skip setting empty
   * recipient headers.
   */
  private static InternetAddress[] createAddresses(List<MessageAddress> list) {
    InternetAddress[] addresses = null;
    int numAddresses = list.size();
    if (numAddresses > 0) {
      addresses = new InternetAddress[numAddresses];
      for (int i = 0; i < numAddresses; i++) {
        addresses[i] = createAddress(list.get(i));
      }
    }
    return addresses;
  }

  /**
   * ByteArrayDataSource reads the whole stream into memory, so closing the stream afterward is
   * fine. The content type comes from the resolver, or else from the name's extension:
   * "report.pdf" gives "pdf", and a name with no dot is used whole as the extension. A missing
   * file, an I/O error or a SecurityException returns null, and only the last is sent to
   * CrashReporter.
   */
  private static DataSource createDataSource(Context context, Uri uri, String name) {
    try {
      InputStream inputStream = context.getContentResolver().openInputStream(uri);
      try {
        String contentType = context.getContentResolver().getType(uri);
        if (contentType == null && name != null) {
          String extension = name.substring(name.lastIndexOf(".") + 1);
          contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return new ByteArrayDataSource(inputStream, contentType);
      } finally {
        inputStream.close();
      }
    } catch (FileNotFoundException e) {
      Log.w(TAG, "unable to find file for URI");
    } catch (IOException e) {
      Log.e(TAG, "IOException: " + e.toString());
    } catch (SecurityException e) {
      CrashReporter.logMessage(Log.ERROR, TAG, "createDataSource: uri=" + uri);
      CrashReporter.logException(e);
    }
    return null;
  }

  /**
   * Returns the localized unknown-name string when write-storage permission is missing or the
   * query throws SecurityException. It returns null when the cursor is null or empty, or when
   * reading the "_display_name" column fails.
   */
  public static String getFileName(Context context, Uri uri) {
    if (!PermissionUtils.hasWriteExternalStoragePermission(context)) {
      return context.getString(R.string.file_name_unknown);
    }
    try {
      String fileName = null;
      Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
      if (cursor != null) {
        try {
          if (cursor.moveToFirst()) {
            fileName = cursor.getString(cursor.getColumnIndex("_display_name"));
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          cursor.close();
        }
      }
      return fileName;
    } catch (SecurityException e) {
      CrashReporter.logMessage(Log.ERROR, TAG, "getFileName: uri=" + uri);
      CrashReporter.logException(e);
    }
    return context.getString(R.string.file_name_unknown);
  }

  /**
   * Uses the first stored text/html part and derives plain text from it with Html.fromHtml. The
   * plain part comes first because multipart/alternative lists the least preferred form first. It
   * returns null when there is no HTML part or building the multipart fails, so a message without
   * HTML gets no text body.
   */
  public static MimeMultipart createMultiPartAlternative(Context context,
                                                         EmailMessage emailMessage) {
    MimeMultipart multipart = null;
    ArrayList<MessageSinglePart> parts =
        DatabaseManager.getInstance(context).getContentType(emailMessage, "text/html");
    if (!parts.isEmpty()) {
      String html = parts.get(0).getHtmlText();
      String plain = Html.fromHtml(html).toString();
      MimeMultipart alternative = new MimeMultipart("alternative");
      try {
        MimeBodyPart mimePart = new MimeBodyPart();
        mimePart.setText(plain);
        alternative.addBodyPart(mimePart);

        mimePart = new MimeBodyPart();
        mimePart.setText(html, ENCODING_HTML, "html");
        alternative.addBodyPart(mimePart);
        multipart = alternative;
      } catch (MessagingException e) {
        Log.w(TAG, "unable to get multipart/alternative");
      }
    }
    return multipart;
  }

  /**
   * Builds a MimeMessage from a stored message. The callers here pass a null session, and address
   * type 4 is Reply-To.
   */
  protected static MimeMessage createMimeMessage(Context context, Session session,
                                                 EmailMessage emailMessage) throws MessagingException {
    MimeMessage mimeMessage = new MimeMessage(session);
    DatabaseManager databaseManager = DatabaseManager.getInstance(context);

    // Set addresses (types 1-4: To, Cc, Bcc, Reply-To)
    mimeMessage.setFrom(createAddress(emailMessage.getFrom()));

    InternetAddress[] to = createAddresses(databaseManager.getAddresses(emailMessage, 1));
    if (to != null) {
      mimeMessage.setRecipients(Message.RecipientType.TO, to);
    }

    InternetAddress[] cc = createAddresses(databaseManager.getAddresses(emailMessage, 2));
    if (cc != null) {
      mimeMessage.setRecipients(Message.RecipientType.CC, cc);
    }

    InternetAddress[] bcc = createAddresses(databaseManager.getAddresses(emailMessage, 3));
    if (bcc != null) {
      mimeMessage.setRecipients(Message.RecipientType.BCC, bcc);
    }

    mimeMessage.setSubject(emailMessage.getSubject());
    // The Date header is the time the message is built, not the time it was composed.
    mimeMessage.setSentDate(new Date());

    // Set threading headers
    String references = emailMessage.getReferences();

    if (references != null) {
      mimeMessage.addHeader(HEADER_REFERENCES, references);

      String[] referenceIds = references.split("\\s+");

      if (referenceIds.length > 0) {
        mimeMessage.addHeader(HEADER_IN_REPLY_TO, referenceIds[referenceIds.length - 1]);
      }
    }

    // Set tracking headers
    String trackingGuid = emailMessage.getTrackingGuid();
    if (trackingGuid != null) {
      mimeMessage.addHeader(HEADER_CI_TRACKING_GUID, trackingGuid);

      String taskId = emailMessage.getTaskId();
      if (taskId != null) {
        mimeMessage.addHeader(HEADER_CI_TASK_ID, taskId);
      }
      String whoId = emailMessage.getWhoId();
      if (whoId != null) {
        mimeMessage.addHeader(HEADER_CI_WHO_ID, whoId);
      }
      String whatId = emailMessage.getWhatId();
      if (whatId != null) {
        mimeMessage.addHeader(HEADER_CI_WHAT_ID, whatId);
      }
    }

    // The template ID and draft GUID headers do not depend on the tracking GUID.
    String templateId = emailMessage.getTemplateId();
    if (templateId != null) {
      mimeMessage.addHeader(HEADER_CI_TEMPLATE_ID, templateId);
    }

    String draftGuid = emailMessage.getDraftGuid();
    if (draftGuid != null) {
      mimeMessage.addHeader(HEADER_CI_DRAFT_GUID, draftGuid);
    }

    InternetAddress[] replyTo = createAddresses(
        databaseManager.getAddresses(emailMessage, 4));
    if (replyTo != null) {
      mimeMessage.setReplyTo(replyTo);
    }

    // Retrieve multipart body
    MimeMultipart alternative = createMultiPartAlternative(context, emailMessage);

    // Retrieve attachments
    List<MessageSinglePart> attachments = databaseManager.getAttachments(emailMessage);
    attachments.addAll(databaseManager.getInlineParts(emailMessage));

    // With parts, the content is a MimeMultipart of JavaMail's default "mixed" subtype: the
    // alternative first, then each part. Without parts, the alternative is the whole content. With
    // neither, no content is set.
    if (!attachments.isEmpty()) {
      // Create composite multi-part
      MimeMultipart composite = new MimeMultipart();

      // Add multi-part alternative
      if (alternative != null) {
        MimeBodyPart alternateMimePart = new MimeBodyPart();
        alternateMimePart.setContent(alternative);
        composite.addBodyPart(alternateMimePart);
      }

      // Add attachments
      for (MessageSinglePart part : attachments) {
        MimeBodyPart mimePart = new MimeBodyPart();
        DataSource dataSource;
        // Sources are tried in order: a local file path, then a content URI, then the attachment
        // cache. Files and URI parts that can't be read, and parts missing from the cache, are left
        // out of the message.
        if (part.getFilePath() != null) {
          // attachFile does not open the file, so a missing or unreadable one is found here.
          if (!new File(part.getFilePath()).canRead()) {
            Log.w(TAG, "unable to retrieve part: " + part.getFileName());
            continue;
          }
          try {
            // Set mime type from database part
            String mimetype = AttachmentCache.getMimeType(part);
            // attachFile takes the file name from the path; the Content-Type is then replaced with
            // the stored MIME type.
            mimePart.attachFile(part.getFilePath());
            mimePart.setHeader("Content-Type", mimetype);
          } catch (IOException e) {
            Log.w(TAG, "unable to retrieve part: " + part.getFileName(), e);
            continue;
          }
        } else if (part.getContentUri() != null) {
          Uri uri = Uri.parse(part.getContentUri());
          // The name is the one getFileName returns, which may be the localized unknown-name
          // string or null.
          String fileName = getFileName(context, uri);
          dataSource = createDataSource(context, uri, fileName);
          if (dataSource != null) {
            mimePart.setDataHandler(new DataHandler(dataSource));
            mimePart.setFileName(fileName);
          } else {
            continue;
          }
        } else {
          AttachmentCache attachmentCache = AttachmentCache.getInstance(context);
          // isCached decides whether the part is used; the cached file path is taken first so it
          // can be attached afterward.
          File tempFile = attachmentCache.getCachedPart(part);
          if (!attachmentCache.isCached(part)) {
            Log.w(TAG, "unable to find part: " + part.getFileName());
            continue;
          }
          try {
            // Override the content type with the one stored in the database
            String mimeType = AttachmentCache.getMimeType(part);
            mimePart.attachFile(tempFile.toString());
            mimePart.setHeader("Content-Type", mimeType);
          } catch (IOException e) {
            Log.w(TAG, "unable to retrieve part: " + part.getFileName(), e);
          }
        }
        // Only the exact stored value "attachment" gives ATTACHMENT; any other value makes the
        // part inline.
        String disposition = part.getDisposition().equals("attachment")
            ? Message.ATTACHMENT : Message.INLINE;
        mimePart.setDisposition(disposition);

        String cid = part.getContentId();
        mimePart.setContentID(cid);

        composite.addBodyPart(mimePart);
      }
      mimeMessage.setContent(composite);
    } else if (alternative != null) {
      mimeMessage.setContent(alternative);
    }
    // saveChanges makes JavaMail update derived headers such as Message-ID and MIME-Version before
    // the message is written.
    mimeMessage.saveChanges();

    return mimeMessage;
  }

  // Build the MIME bytes of a new message
  protected static byte[] createMimeMessage(Context context, long emailId) {
    EmailMessage emailMessage =
        DatabaseManager.getInstance(context).getNewEmailMessage(emailId);

    byte[] mimeBytes = null;
    if (emailMessage != null) {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      MimeMessage mimeMessage;
      try {
        mimeMessage = MailClient.createMimeMessage(context, null, emailMessage);
        mimeMessage.writeTo(outputStream);
        mimeBytes = outputStream.toByteArray();
      } catch (Exception e) {
        Log.e(TAG, "unable to get mime message bytes");
      }
    }
    return mimeBytes;
  }

  // Build the MIME message of a stored message and return it as a string.
  public static String createMimeMessageString(Context context, long emailId) {
    EmailMessage emailMessage =
        DatabaseManager.getInstance(context).getEmailMessage(emailId);

    String messageString = null;
    if (emailMessage != null) {
      MimeMessage mimeMessage;
      try {
        mimeMessage = createMimeMessage(context, null, emailMessage);

        try {
          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
          mimeMessage.writeTo(outputStream);
          messageString = outputStream.toString();
        } catch (IOException | MessagingException e) {
          e.printStackTrace();
        }
      } catch (MessagingException e) {
        e.printStackTrace();
      }
    }
    return messageString;
  }

  /**
   * An HTML body always overwrites the preview, using Jsoup's text extraction. A plain body only
   * fills a preview that is still null. Each run of whitespace becomes one space and the result is
   * cut to 200 characters, so a 350-character body keeps its first 200.
   */
  public static void setBodyPreview(EmailMessage emailMessage, String body, boolean html) {
    if (emailMessage != null && (html || emailMessage.getBodyPreview() == null)) {
      String parsedBody = html ? Jsoup.parse(body).text() : body;
      String trimmedBody = parsedBody.replaceAll("\\s+", " ");
      String preview = trimmedBody.length() > MAX_PREVIEW_LENGTH
          ? trimmedBody.substring(0, (MAX_PREVIEW_LENGTH)) : trimmedBody;
      emailMessage.setBodyPreview(preview);
    }
  }
}
