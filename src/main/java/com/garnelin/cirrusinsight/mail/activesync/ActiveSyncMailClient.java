/*
 * Connects the app's mail store to an Exchange ActiveSync server. Request methods build a
 * RequestContext and issue a command through ActiveSyncInterface. Commands leave through
 * onHttpRequest and HttpConnectionManager, and replies come back through onResponseReceived to the
 * ActiveSyncCallbacks methods, which update DatabaseManager and notify listeners. Each request
 * clears mIsCallbackCalled before its command and reads it afterwards, so its result says whether
 * a completion callback has already run. Per-request values such as the fetched uid, the
 * attachment path and the pending send, update, delete or move ids stay in fields until their
 * callback reads them, and open(long) must succeed before any of this.
 */
package com.garnelin.cirrusinsight.mail.activesync;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Base64;
import android.util.Log;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.mail.MailClient;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.mail.database.MessageSinglePart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.PermissionUtils;
import unnamed.TitleCase;

/**
 * Serves as both the ActiveSync callback target and the HTTP response listener, so every command
 * issued through mInterface and every HTTP reply comes back into this one object.
 */
public class ActiveSyncMailClient extends MailClient implements
		ActiveSyncInterface.ActiveSyncCallbacks, HttpConnectionManager.OnHttpResponseListener {

	private static final String TAG = ActiveSyncMailClient.class.getSimpleName();

	/**
	 * Loaded from R.array.date_range_values by the first static call that needs it, then shared by
	 * getDateFilter and getShowRecentIndex for the life of the process.
	 */
	private static int[] sDateFilterValues;
	/**
	 * Sync key sent for a first or restarted sync; onMailSyncComplete compares a folder's stored
	 * key with it to tell an initial sync from an incremental one.
	 */
	public static final String INITIAL_SYNC_KEY = "0";

	/**
	 * Shared instance returned by getDefaultInstance; newInstance skips it and creates a separate
	 * client with its own fields.
	 */
	private static ActiveSyncMailClient mInstance;
	/**
	 * Set to the key that onFolderSyncComplete receives and cleared by close; open(String, String)
	 * counts a null value after its folder sync as a failed validation.
	 */
	private String mFolderSyncKey;
	/**
	 * Date filter sent with syncMail; it starts at 3 and is reloaded from the account's
	 * show-recent setting before each initial getMessages and each refreshMessages.
	 */
	private int mDateFilter = 3;
	/**
	 * Set by the completion callbacks and cleared by resetCallbackStatus; getStatus turns it into
	 * a request's return code.
	 */
	private boolean mIsCallbackCalled;

	/**
	 * Local id of the message that deleteMessage removed; it is reported as email_id for operation
	 * 7 when the sync response lists no deletions.
	 */
	private long mDeleteId;
	/**
	 * Local id changed by updateMessage, or -1 when the message was not found locally;
	 * onMailSyncComplete reads it for operation 6.
	 */
	private long mUpdateId;

    /**
     * Local id of the message being moved, -1 until moveMessage finds it; onMailMoveComplete
     * reports it.
     */
    private long mMoveId;
	/**
	 * mIsInline and mFilePath are set by getAttachment and read by onAttachmentFetchComplete,
	 * which writes the file and fills the result Bundle.
	 */
	private boolean mIsInline;
	private String mFilePath;

	/**
	 * Server folder id and message uid of the last getMessageContent call; onMailFetchComplete
	 * uses them to find the local message for operation 9.
	 */
	private String mFetchFolderId;
	private String mUid;

	/**
	 * Local id of the message being sent; onMailSendComplete deletes that local copy.
	 */
	private long mSendId;
	/**
	 * Filter type of the last initial getMessages call, returned as message_filter for operation
	 * 5.
	 */
	private int mMessageFilter;

	private int mSearchFolderType;
	/**
	 * Term and value of the pending search; onMailSearchComplete puts them in its result and then
	 * resets them.
	 */
	private int mSearchTerm;
	private String mSearchValue;

	private Context mContext;
	private ActiveSyncInterface mInterface = new ActiveSyncInterface();
	private RequestContextFactory mFactory;
	private HttpConnectionManager mHttpConnectionManager;

	/**
	 * Ids collected by onMailSyncComplete for the current sync. deleteMessage, updateMessage,
	 * refreshMessages and an initial getMessages clear all three lists first, and the operation 8
	 * notification returns them as arrays.
	 */
	ArrayList<Long> mMailAddedList;
	ArrayList<Long> mMailUpdatedList;
	ArrayList<Long> mMailDeletedList;
	/**
	 * Maps each search hit's long id to the local message id created for it, so the follow-up
	 * fetch for operation 13 in onMailFetchComplete can find the message; cleared at the start of
	 * each result batch.
	 */
	private Map<String,Long> mSearchMap;

	/**
	 * Group 1 captures the tag up to the src opening quote, group 2 the realattid value up to the
	 * next ampersand, and group 3 the closing quote through the end of the tag, so $1cid:$2$3
	 * turns the src into a cid reference. Example: <img src="x?realattid=ii_1&y=2"> becomes <img
	 * src="cid:ii_1">.
	 */
	private static final Pattern PATTERN_INLINES = Pattern.compile(
			"(<img[^>]+?src=\").*?realattid=([^&]+)&.*?(\"[^>]*>)");

	/**
	 * Keeps the application context so the client holds no reference to the caller's context, and
	 * registers itself as HTTP listener so replies arrive through onResponseReceived.
	 */
	private ActiveSyncMailClient(Context context) {
		mContext = context.getApplicationContext();

		mMailAddedList = new ArrayList<Long>();
		mMailUpdatedList = new ArrayList<Long>();
		mMailDeletedList = new ArrayList<Long>();
		mSearchMap = new HashMap<String, Long>();
		// The device model goes to the factory that builds every RequestContext.
		mFactory = new RequestContextFactory(Build.MODEL);
		mHttpConnectionManager = new HttpConnectionManager();
		mHttpConnectionManager.setOnHttpResponseListener(this);
	}

	/**
	 * Stores one MessageAddress row for each token parsed from the RFC 822 list; for types 0 and 4
	 * it also sets the first address on the message. A null list adds nothing, and an empty one
	 * yields no tokens.
	 */
	private void addAddresses(EmailMessage emailMessage, int addressType,
							  String addressList) {
		if (addressList != null) {
			Log.i(TAG, "addresses: " + addressList);

			Rfc822Token[] recipients = Rfc822Tokenizer
					.tokenize(addressList);

			for (Rfc822Token token : recipients) {
				MessageAddress emailAddress = new MessageAddress(
						emailMessage, addressType, false, token.getName(),
						token.getAddress());
				DatabaseManager.getInstance(mContext).addMessageAddress(
						emailAddress);

				// 0: from, 4: reply-to; only the first address is kept
				if (addressType == 0) {
					emailMessage.setFrom(emailAddress);
					break;
				} else if (addressType == 4) {
					emailMessage.setReplyTo(emailAddress);
					break;
				}
			}
		}
	}

	/**
	 * Records an attachment as a MessageSinglePart that holds only metadata and the server file
	 * reference, with no content. Only non-inline attachments set hasAttachments on the message.
	 */
	private void addAttachmentBodyPart(EmailMessage emailMessage,
									   EasAttachment attachment) {
		if (!attachment.isInline()) {
			emailMessage.setHasAttachments(true);
		}

		// create part
		MessageSinglePart part = new MessageSinglePart();
		part.setParent(emailMessage);

		// set content id
		String contentId = attachment.getContentId();

		// set file name
		String fileName = attachment.getDisplayName();
		// Without a display name the content id becomes the file name, with one pair of enclosing
		// angle brackets removed: <logo@x> becomes logo@x.
		if (fileName == null && contentId != null) {
			fileName = contentId.replaceAll("^<(.+)>$", "$1");
			Log.d(TAG, "fileName = " + fileName + ", contentId = " + contentId);
		}

		part.setContentId(contentId);
		part.setFileName(fileName);

		// set content type
		part.setContentType("Unknown");

		// set file reference
		part.setFileReference(attachment.getFileReference());

		// set disposition
		part.setDisposition(attachment.isInline() ? "inline" : "attachment");

		// set estimated size
		part.setEstimatedSize(attachment.getEstimatedSize());

		// add attachment part
		DatabaseManager.getInstance(mContext).addMessageSinglePart(part);
	}

	/**
	 * Walks only the first count entries, so count must not exceed the length of the array.
	 */
	private void addAttachments(EmailMessage emailMessage, int count,
								EasAttachment[] attachments) {
		for (int i = 0; i < count; i++) {
			addAttachmentBodyPart(emailMessage, attachments[i]);
		}
	}

	/**
	 * Inserts a synced or searched message unless one with the same Message-ID exists, then links
	 * it to the local folder of localFolderType under its server id. Returns the local id, or -1
	 * when no id could be formed, the folder is missing or the insert failed. remoteFolderType is
	 * stored on a new link, and checkSent turns on tracking of the folder's last uid.
	 */
	private long addEmailMessage(int remoteFolderType, int localFolderType,
								 EasMail mail, boolean checkSent) {
		EmailMessage message = null;

		String messageId = null;
		// For body type 2 no Message-ID is derived, so the method returns -1 below; for other
		// types getMessageId builds an id when the MIME headers lack one.
		if (mail.getBodyType() != 2) {
			messageId = getMessageId(mail);

			// An empty id skips the lookup, so the message is treated as new.
			if (messageId.length() > 0) {
				message = DatabaseManager.getInstance(mContext)
						.getEmailMessage(messageId);
			}
		}

		if (messageId == null) {
			Log.w(TAG, "unable to get Message-ID, bodyType="
					+ mail.getBodyType());
			return -1;
		}

		if (message == null) {
			EmailMessage emailMessage = createEmailMessage(messageId, mail);

			// Addresses, attachment parts and header fields are written only after the insert
			// succeeds, since they need the stored message as parent; the second update then saves
			// the header fields.
			if (DatabaseManager.getInstance(mContext)
					.addEmailMessage(emailMessage) == 1) {
				// Types 0 and 4 also keep one address on the message itself; 1, 2 and 3 are passed
				// with the To, Cc and Bcc lists.
				addAddresses(emailMessage, 0,
						mail.getFrom());
				addAddresses(emailMessage, 4,
						mail.getReplyTo());
				addAddresses(emailMessage, 1,
						mail.getTo());
				addAddresses(emailMessage, 2,
						mail.getCc());
				addAddresses(emailMessage, 3,
						mail.getBcc());

				addAttachments(emailMessage, mail.getAttachmentCount(),
						mail.getAttachmentList());

				// extract tracking headers
				emailMessage.setTrackingGuid(getHeader("X-Ci-Tracking-GUID",
						mail.getBody()));
				emailMessage.setTaskId(getHeader("X-Ci-Task-ID",
						mail.getBody()));
				emailMessage.setTemplateId(getHeader("X-Ci-Template-ID",
						mail.getBody()));
				emailMessage.setWhoId(getHeader("X-Ci-Who-ID",
						mail.getBody()));
				emailMessage.setWhatId(getHeader("X-Ci-What-ID",
						mail.getBody()));
				emailMessage.setDraftGuid(getHeader("X-Ci-Draft-GUID",
						mail.getBody()));

				// extract delivered-to
				emailMessage.setDeliveredTo(getHeader("Delivered-To",
						mail.getBody()));

				DatabaseManager.getInstance(mContext).updateEmailMessage(
						emailMessage);
				message = emailMessage;
			} else {
				Log.w(TAG, "unable to add email message to database");
			}
		} else {
			Log.w(TAG, "email message already exists, Message-ID = "
					+ messageId);
		}

		EmailFolder srcFolder = DatabaseManager.getInstance(mContext)
				.getFolder(mAccountId, localFolderType);

		if (srcFolder != null && message != null) {

			FolderMessageLink link = DatabaseManager.getInstance(mContext)
					.getFolderMessageLink(srcFolder, message);
			// Recorded before a link is created, so the unread count below grows only when this
			// call added the link, not when the same message is synced again.
			boolean isNewLink = link == null;

			if (link == null) {
				String uid = mail.getServerId();
				// A message with no server id gets a generated uid so that the link still has a
				// key.
				if (uid == null) {
					uid = createUid();
				}

				// add link
				link = new FolderMessageLink(uid, remoteFolderType, srcFolder,
						message);
				DatabaseManager.getInstance(mContext).addFolderMessageLink(
						link);

				Log.i(TAG, "Added link for uid = " + uid + ", folderType = "
						+ srcFolder.getType());

				String threadRoot = message.getThreadRoot();
				if (threadRoot != null) {
					DatabaseManager.getInstance(mContext).updateTopOfThread(
							threadRoot);
				}
			} else {
				Log.i(TAG, "Link already exists for uid = " + link.getUid());
			}

			// With checkSent, the folder's last uid follows the oldest sent date seen: a message
			// replaces the stored uid only when there is no message under that uid or when this
			// one is older. Example: stored message sent at 10:00, new one at 09:00, so the new
			// uid is saved; one sent at 11:00 leaves it.
			if (checkSent) {
				EmailMessage lastEmailMessage = DatabaseManager.getInstance(
						mContext).getEmailMessage(srcFolder,
						srcFolder.getLastUid());

				if (lastEmailMessage == null
						|| message.getSentDate().before(
								lastEmailMessage.getSentDate())) {
					if (link.getUid() == null) {
						Log.w(TAG,
								"no uid for folderType = "
										+ srcFolder.getType());
					} else {
						Log.d(TAG, "Last email message for folderType = "
								+ srcFolder.getType() + ": date = "
								+ message.getSentDate().toString() + ", uid = "
								+ link.getUid());

						// save uid
						srcFolder.setLastUid(link.getUid());
						DatabaseManager.getInstance(mContext).updateFolder(
								srcFolder);
					}
				}
			}
			long result = message.getId();
			// The folder's unread count is incremented when an unread message is newly linked to
			// this folder.
			if (isNewLink && message.isUnread()) {
				srcFolder.setUnreadMessageCount(srcFolder.getUnreadMessageCount() + 1);
				DatabaseManager.getInstance(mContext).updateFolder(srcFolder);
			}
			return result;
		}
		return -1;
	}

	/**
	 * Reuses the first existing text/html part when there is one and only replaces its text;
	 * otherwise it creates a UTF-8 HTML part, stores it and makes it the message body.
	 */
	private void addHtmlBodyPart(EmailMessage emailMessage, String htmlText) {
		// get content type
		ArrayList<MessageSinglePart> parts = DatabaseManager.getInstance(
				mContext).getContentType(emailMessage, "text/html");

		if (!parts.isEmpty()) {
			MessageSinglePart part = parts.get(0);
			part.setHtmlText(htmlText);
		} else {
			// create part
			MessageSinglePart part = new MessageSinglePart();
			part.setParent(emailMessage);
			part.setContentType("text/html; charset=UTF-8");
			part.setEncoding("UTF-8");

			// set body text
			part.setHtmlText(htmlText);

			// add body part
			DatabaseManager.getInstance(mContext).addMessageSinglePart(part);

			emailMessage.setBody(part);
		}
	}

	/**
	 * Builds an unsaved EmailMessage from the sync data: subject, sent date, hex id, flag and read
	 * state, and for MIME bodies the thread root and References. The database calls here only
	 * adjust thread records; the caller inserts the result.
	 */
	private EmailMessage createEmailMessage(String messageId, EasMail mail) {
		EmailMessage emailMessage = new EmailMessage();

		// Message-ID
		if (messageId != null) {
			Log.d(TAG, "Message-ID: " + messageId);
			emailMessage.setMessageId(messageId);
		}

		// subject
		String subject = mail.getSubject();
		emailMessage.setSubject(subject);
		Log.i(TAG, "Subject: " + emailMessage.getSubject());

		// sent date
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSSz", Locale.getDefault());
		try {
			String receivedDate = mail.getReceivedDate();
			Log.i(TAG, "receivedDate = " + receivedDate);
			if (receivedDate != null) {
				if (receivedDate.endsWith("Z")) {
					receivedDate = receivedDate.replace("Z", "UTC");
				}
				emailMessage.setSentDate(sdf.parse(receivedDate));
			} else {
				emailMessage.setSentDate(new Date());
			}
			Log.i(TAG, "Sent date: "
					+ (emailMessage.getSentDate() != null ? emailMessage
							.getSentDate().toString() : "UNKNOWN"));
		} catch (ParseException e) {
			Log.w(TAG, "unable to parse received date");
		}

		// extract gmail message id
		if (mail.getServerId() != null) {
			try {
				emailMessage.setGmailMessageId(Long.toHexString((Long
						.valueOf(mail.getServerId()))));
			} catch (NumberFormatException e) {
				Log.w(TAG,
						"Unable to convert string to long: "
								+ mail.getServerId());
			}
		}

		// extract flagged flag
		emailMessage.setIsFlagged(mail.isFlagged());

		// extract unread flag
		emailMessage.setIsUnread(!mail.isRead());

		// body type 4: MIME body
		if (mail.getBodyType() == 4) {
			// extract references
			String mimeBody = mail.getBody();

			// A thread root stored earlier under this Message-ID is removed and adopted, which
			// joins this message to a thread recorded before it arrived; a References header below
			// can replace it.
			if (messageId != null) {
				// check for matching thread root
				String newThreadRoot = DatabaseManager.getInstance(mContext)
						.deleteThreadRoot(messageId);

				if (newThreadRoot != null) {
					Log.i(TAG, "deleted reference for messageId: " + messageId);

					emailMessage.setThreadRoot(newThreadRoot);
				}
			}

			if (isThreaded(subject, mail.getFrom())) {
				String references = getHeader("References", mimeBody);
				if (references != null) {
					Log.i(TAG, "References: " + references);

					// The first References entry becomes the thread root and the last entry is
					// mapped to it. Example: <a> <b> <c> gives root <a>,
					// updateEmailMessageThreadRoot(<a>, <a>) because there are several ids, and
					// updateThreadRoot(<c>, <a>).
					String[] ids = references.split("\\s+");
					if (ids.length > 0) {
						emailMessage.setReferences(references);
						String threadRoot = ids[0];
						emailMessage.setThreadRoot(threadRoot);
						Log.i(TAG, "threadRoot = "
								+ emailMessage.getThreadRoot());

						if (ids.length > 1) {
							DatabaseManager.getInstance(mContext)
									.updateEmailMessageThreadRoot(threadRoot,
											threadRoot);
						}

						// add thread data
						DatabaseManager.getInstance(mContext).updateThreadRoot(
								ids[ids.length - 1], threadRoot);
					}
				}
			}
		}
		return emailMessage;
	}

    /**
     * Deletes by the server id carried in the sync item; the String overload decides whether the
     * link or the whole message goes.
     */
    private long deleteEmailMessage(EmailFolder folder, EasMail mail) {
        return deleteEmailMessage(folder, mail.getServerId());
    }

	/**
	 * Maps a show-recent index to its configured filter value, loading the resource array once; an
	 * index outside the array gives 0.
	 */
	public static int getDateFilter(Context context, int index) {
		if (sDateFilterValues == null) {
			sDateFilterValues = context.getResources().getIntArray(R.array.date_range_values);
		}
		if (index >= 0 && index < sDateFilterValues.length) {
			return sDateFilterValues[index];
		}
		return 0;
	}

	/**
	 * Creates the shared client on the first call; later calls ignore their context argument.
	 */
	public static ActiveSyncMailClient getDefaultInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ActiveSyncMailClient(context);
		}
		return mInstance;
	}
	
	/**
	 * Uses a 32-character lowercase hex MD5 of the telephony device id when phone-state permission
	 * is granted and an id is available, and otherwise the id from CredentialsManager.
	 * open(String) passes the result to the HTTP connection.
	 */
	private String getDeviceId() {
		TelephonyManager tm = null;
		if(PermissionUtils.hasReadPhoneStatePermission(mContext))
			tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		String deviceId = null;
		if (tm != null && tm.getDeviceId() != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(tm.getDeviceId().getBytes());
				byte[] digest = md.digest();
				StringBuilder sb = new StringBuilder();
				for (byte b : digest) {
					// Masking with 0xff formats each byte as two hex digits, so -1 becomes ff
					// rather than a sign-extended value.
					sb.append(String.format("%02x", b & 0xff));
				}
				deviceId = sb.toString();
				Log.i(TAG, "1:deviceId = " + deviceId);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		// fall back to the credentials manager id if deviceId is not available
		if (deviceId == null) {
			deviceId = CredentialsManager.getId(mContext);
			Log.i(TAG, "2:deviceId = " + deviceId);
		}
		return deviceId;
	}

	/**
	 * Translates an ActiveSync folder type into a local EmailFolder type, where 0 means the folder
	 * is not stored. Generic mail folders are classified by display name, ignoring case, and any
	 * other name asks EmailFolder for a new custom type.
	 */
	private int getFolderType(int folderType, String displayName) {
		int type = 0;
		switch (folderType) {
		case ActiveSyncInterface.FOLDER_TYPE_INBOX: // INBOX
			type = EmailFolder.FOLDER_TYPE_INBOX;
			break;
		case ActiveSyncInterface.FOLDER_TYPE_DRAFTS: // DRAFTS
			type = EmailFolder.FOLDER_TYPE_DRAFTS;
			break;
		case ActiveSyncInterface.FOLDER_TYPE_TRASH: // DELETED
			type = EmailFolder.FOLDER_TYPE_TRASH;
			break;
		case ActiveSyncInterface.FOLDER_TYPE_SENT_MAIL: // SENT
			type = EmailFolder.FOLDER_TYPE_SENT_MAIL;
			break;
		case ActiveSyncInterface.FOLDER_TYPE_OUTBOX: // OUTBOX
		    type = EmailFolder.FOLDER_TYPE_OUTBOX;
			break;
		case ActiveSyncInterface.FOLDER_TYPE_MAIL: // user-created mail folder
			if (displayName == null) {
				type = 0;
			} else if (displayName.equalsIgnoreCase("All Mail")) {
				type = EmailFolder.FOLDER_TYPE_ALL_MAIL;
			} else if (displayName.equalsIgnoreCase("Starred")) {
				type = EmailFolder.FOLDER_TYPE_STARRED;
			} else if (displayName.equalsIgnoreCase("Spam")) {
				type = EmailFolder.FOLDER_TYPE_SPAM;
			} else if (displayName.equalsIgnoreCase("[Gmail]")) {
				// [Gmail] maps to 0, so onFolderSyncComplete does not store it.
				type = 0;
			} else {
				type = EmailFolder.createCustomFolderType(mContext);
			}
			break;
		default:
			break;
		}
		Log.i(TAG, "getFolderType: " + type + " easType = " + folderType
				+ " displayName = " + displayName);
		return type;
	}

	/**
	 * Builds a path by following parent ids through the same response array, putting each parent's
	 * name and File.separator in front; it stops at parent id 0 or at a parent not in the array.
	 * Example: folder B with parent 7, and folder A with server id 7 and parent 0, gives A/B on a
	 * slash-separated system.
	 */
	private String getFullPathName(int index, EasFolder[] folders) {
		StringBuilder sb = new StringBuilder(folders[index].getDisplayName());
		String parentId = folders[index].getParentId();
		while (parentId != null) {
			if (parentId.equalsIgnoreCase("0")) {
				break;
			}
			boolean found = false;
			for (int i = 0; i < folders.length; ++i) {
				if (i == index) {
					continue;
				}
				// Entries without a display name or server id cannot act as parents.
				if (folders[i].getDisplayName() == null) {
					continue;
				}
				String serverId = folders[i].getServerId();
				if (serverId == null) {
					continue;
				}
				if (serverId.equalsIgnoreCase(parentId)) {
					index = i;
					sb.insert(0, File.separator);
					sb.insert(0, folders[index].getDisplayName());
					parentId = folders[index].getParentId();
					found = true;
					break;
				}
			}
			// stop when the parent is not part of this folder list
			if (!found) {
				break;
			}
		}
		Log.i(TAG, "folder path name: " + sb.toString());
		return sb.toString();
	}

	/**
	 * Returns the first value of the named header in a raw MIME text, or null. InternetHeaders
	 * reads only up to the first blank line and matches names regardless of case.
	 */
	private String getHeader(String name, String body) {
		if (body == null) {
			Log.i(TAG, "getHeader: no MIME body");
			return null;
		}
		String value;
		try {
			InternetHeaders headers = new InternetHeaders(
					new ByteArrayInputStream(body.getBytes()));
			String[] headerValues = headers.getHeader(name);
			value = headerValues != null ? headerValues[0] : null;
			Log.d(TAG, "- value=" + value);
		} catch (MessagingException e) {
			e.printStackTrace();

			value = null;

			// scan the header lines manually, including continuation lines
			boolean found = false;
			Pattern continuedPattern = null;
			Scanner scanner = new Scanner(body);
			while (scanner.hasNextLine()) {
				String data = scanner.nextLine();
				if (!found) {
					// The fallback splits each line on colon-space and compares the name exactly,
					// unlike the parser above.
					String[] tokens = data.split(": ");
					if (tokens.length >= 2 && name.equals(tokens[0])) {
						value = tokens[1];
						found = true;
					}
				} else {
					// Indented lines after a match are joined with one space: "References: <a>"
					// followed by "  <b>" gives "<a> <b>"; the first unindented line ends the
					// scan.
					if (continuedPattern == null) {
						continuedPattern = Pattern.compile("^\\s+(.*)$");
					}
					Matcher matcher = continuedPattern.matcher(data);
					if (matcher.find()) {
						value = value + " " + matcher.group(1);
					} else {
						break;
					}
				}
			}
			Log.d(TAG, "- value=" + value);
		}
		return value;
	}

	/**
	 * Takes the Message-ID header only for MIME bodies (type 4); otherwise, or when the header is
	 * absent or empty, createMessageId builds one from the received date, subject and sender.
	 */
	private String getMessageId(EasMail mail) {
		String messageId = "";

		if (mail.getBodyType() == 4) {
			messageId = getHeader("Message-ID", mail.getBody());
		}

		if (messageId == null || messageId.length() == 0) {
			messageId = createMessageId(mail.getReceivedDate(),
					mail.getSubject(), mail.getFrom());
		}
		return messageId;
	}

	/**
	 * Classifies a server host as google, office or exchange, with exchange as the default.
	 */
	public static String getPlatform(String host) {
		if (ActiveSyncInterface.isGoogleAccount(host)) {
			return "google";
		} else if (ActiveSyncInterface.isOffice356Account(host)) {
			return "office";
		} else {
			return "exchange";
		}
	}

	/**
	 * Inverse of getDateFilter: finds the index holding filter and returns 0 when no entry
	 * matches.
	 */
	public static int getShowRecentIndex(Context context, int filter) {
		if (sDateFilterValues == null) {
			sDateFilterValues = context.getResources().getIntArray(R.array.date_range_values);
		}
		for (int i = 0; i < sDateFilterValues.length; ++i) {
			if (filter == sDateFilterValues[i]) return i;
		}
		return 0;
	}

	private int getStatus() {
		// 127: still running, 1: callback already delivered the result
		return !mIsCallbackCalled ? STATUS_ERROR_NO_CALLBACK
				: 1;
	}

	/**
	 * Compares against the ActiveSync enum constant's string form, ignoring case; null is never
	 * valid.
	 */
	public static boolean isValidAccountType(String type) {
		return type != null
				&& type.equalsIgnoreCase(EmailAccount.AccountType.ACTIVESYNC.toString());
	}

	public static ActiveSyncMailClient newInstance(Context context) {
		return new ActiveSyncMailClient(context);
	}

	private void resetCallbackStatus() {
		mIsCallbackCalled = false;
	}

	/**
	 * Writes the data only when no file exists at the path yet, creating parent directories as
	 * needed; an existing file is left as it is and still gives 0. An IOException while writing
	 * gives STATUS_ERROR_UNABLE_TO_SAVE_ATTACHMENT.
	 */
	private int saveFile(String filePath, byte[] attachmentData) {
		int result = 0;
		File file = new File(filePath);

		if (!file.exists()) {
			FileOutputStream out = null;

			try {
				File parent = file.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				out = new FileOutputStream(file);
				out.write(attachmentData, 0, attachmentData.length);
			} catch (IOException e) {
				Log.e(TAG,
						"unable to save attachment file: "
								+ file.getAbsolutePath());
				result = STATUS_ERROR_UNABLE_TO_SAVE_ATTACHMENT;
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					Log.e(TAG,
							"unable to close attachment file: "
									+ file.getAbsolutePath());
				}
			}
		}
		Log.i(TAG, "file: " + file.getPath() + " size = " + file.length());

		return result;
	}

	/**
	 * Saves a policy key on the account only when it differs, ignoring case, from the stored one;
	 * a null account or key does nothing.
	 */
	private void savePolicyKey(EmailAccount emailAccount, String policyKey) {
		if (emailAccount != null
				&& policyKey != null
				&& !policyKey.equalsIgnoreCase(emailAccount.getPolicyKey())) {
			Log.i(TAG, "savePolicyKey: policyKey = " + policyKey
					+ ", existing policyKey = "
					+ emailAccount.getPolicyKey());

			emailAccount.setPolicyKey(policyKey);
			DatabaseManager.getInstance(mContext).updateEmailAccount(
					emailAccount);
		}
	}

	private void setCallbackStatus() {
		mIsCallbackCalled = true;
	}

	/**
	 * Applies only the flagged and read state from a sync change item to the message linked under
	 * its server id in folder; returns the local id, or -1 when none is linked.
	 */
	private long updateEmailMessage(EmailFolder folder, EasMail mail) {
		long id = -1;

		String uid = mail.getServerId();
		EmailMessage message = DatabaseManager.getInstance(mContext)
				.getEmailMessage(folder, uid);

		if (message != null) {
			id = message.getId();

			message.setIsFlagged(mail.isFlagged());
			message.setIsUnread(!mail.isRead());

			DatabaseManager.getInstance(mContext).updateEmailMessage(message);
		}
		return id;
	}

	@Override
	public int close() {
		// Only the cached folder sync key is cleared; the account id, HTTP settings and factory
		// policy key remain.
		mFolderSyncKey = null;
		return 0;
	}

	/**
	 * Removes the message locally first, through deleteEmailMessage, and then asks the server to
	 * delete it; the sync callback for operation 7 reports mDeleteId when the response lists no
	 * deleted ids. A null uid or an unknown folder fails before any request.
	 */
	@Override
	public Bundle deleteMessage(int folderType, String uid, boolean isArchive) {

		int result;
		if (uid != null) {
			EmailFolder folder = DatabaseManager.getInstance(mContext)
				.getFolder(mAccountId, folderType);
		
			if (folder != null) {
				mDeleteId = deleteEmailMessage(folder, uid);

				// Cleared because onMailSyncComplete appends to these lists for this request.
				mMailAddedList.clear();
				mMailUpdatedList.clear();
				mMailDeletedList.clear();

				RequestContext context = mFactory.getRequestContext(7);
				Log.d(TAG, "delete: folderName = " + folder.getDisplayName() + ", folderType = " + folderType + ", uid = " + uid + ", mDeleteId = " + mDeleteId);
	
				resetCallbackStatus();
				mInterface.deleteMail(folder.getSyncKey(), folder.getServerId(), uid, context, this);
			
				result = getStatus();
			} else {
				result = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
			}
		} else {
				result = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
		}
		return getResult(result);
	}

	@Override
	public int getAttachment(int folderType, String uid,
			String attachmenbFileName, String filePath, boolean isInline,
			Callback callback) {

		int result;
		if(attachmenbFileName != null) {
			// Stored for onAttachmentFetchComplete, which needs the path and inline flag once the
			// data arrives; the fetch itself uses only the attachment file name.
			mFilePath = filePath;
			mIsInline = isInline;

			RequestContext context = mFactory.getRequestContext(10);
	
			resetCallbackStatus();
			
			mInterface.fetchAttachment(attachmenbFileName, context, this);
	
			result = getStatus();
		} else {
			result = STATUS_ERROR_NO_ATTACHMENT_SPECIFIED;
		}
		return result;
	}

	/**
	 * Requests the whole folder hierarchy with sync key 0, whereas refreshFolders sends the key
	 * stored on the account.
	 */
	@Override
	public int getFolders() {
		resetCallbackStatus();
		RequestContext context = mFactory.getRequestContext(2);

		mInterface.syncFolder("0", context, this);
		return getStatus();
	}

	@Override
	public Bundle getMessageContent(int folderType, String uid) {
		int result;
		EmailFolder folder = DatabaseManager.getInstance(mContext).getFolder(mAccountId, folderType);
		if (folder != null) {
			String folderId = folder.getServerId();

			if (folderId != null) {
				// Saved because onMailFetchComplete needs the folder and uid to find the local row
				// for operation 9.
				mFetchFolderId = folderId;
				mUid = uid;

				RequestContext context = mFactory.getRequestContext(9);
	
				resetCallbackStatus();
	
				mInterface.fetchMail(mUid, mFetchFolderId,
						2,
						context, this);
				result = getStatus();
			} else {
				Log.w(TAG, "no folder selected");
				result = STATUS_ERROR_NO_FOLDER_SELECTED;
			}
		} else  {
			Log.w(TAG, "unable to get folder " + folderType + " for account = " + mAccountId);
			result = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
		}
		return getResult(result);
	}

	/**
	 * Starts a message sync for the folder. filterType 1 restarts from key 0, clears the id lists,
	 * reloads the date filter and stores key 0 on the folder; filterType 2, or any type while the
	 * folder reports more messages, continues from the stored key; anything else returns
	 * STATUS_ERROR_NO_DATA_AVAILABLE with no request.
	 */
	@Override
	public int getMessages(int folderType, int filterType) {
		int result;
		EmailFolder folder = DatabaseManager.getInstance(mContext)
				.getFolder(mAccountId, folderType);

		if (folder != null && folder.getServerId() != null) {
			RequestContext context = mFactory
					.getRequestContext(5);

			String syncKey = null;
			// 1: initial messages, 2: more messages
			if (filterType == 1) {
				syncKey = ActiveSyncMailClient.INITIAL_SYNC_KEY;
				mMessageFilter = filterType;

				mMailAddedList.clear();
				mMailUpdatedList.clear();
				mMailDeletedList.clear();

				mDateFilter = getDateFilter(mAccountId);

			    // Storing key 0 on the folder lets onMailSyncComplete recognise the reply as an
			    // initial sync.
			    if(!INITIAL_SYNC_KEY.equalsIgnoreCase(folder.getSyncKey())) {
				    folder.setSyncKey(INITIAL_SYNC_KEY);
				    DatabaseManager.getInstance(mContext).updateFolder(folder);
			    }
			} else if (filterType == 2
					|| folder.hasMoreMessages()) {
				syncKey = folder.getSyncKey();
			}

			if (syncKey != null) {
				resetCallbackStatus();

				mInterface.syncMail(syncKey, folder.getServerId(),
						mDateFilter, context, this);

				result = getStatus();
			} else {
				result = STATUS_ERROR_NO_DATA_AVAILABLE;
			}
		} else {
			result = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
		}
		return result;
	}

	@Override
	public String getPolicyKey() {
		return mFactory.getPolicyKey();
	}

	/**
	 * Checks that the message and both folders exist locally, then asks the server to move it;
	 * nothing local changes here, and onMailMoveComplete reports mMoveId.
	 */
	@Override
	public Bundle moveMessage(String uid, int sourceType, int destType) {
        int result;
		mMoveId = -1;

		DatabaseManager dbm = DatabaseManager.getInstance(mContext);
		EmailMessage message = dbm.getEmailMessage(mAccountId, sourceType, uid);

		if (message != null) {
			EmailFolder sourceFolder = dbm.getFolder(mAccountId, sourceType);
			EmailFolder destFolder   = dbm.getFolder(mAccountId, destType);

			if (sourceFolder != null && destFolder != null) {
				mMoveId = message.getId();
				RequestContext context = mFactory.getRequestContext(16);
				Log.d(TAG, "move: uid = " + uid + ", from = " + sourceFolder.getDisplayName() + ", to = " + destFolder.getDisplayName());
				resetCallbackStatus();
				mInterface.moveMail(uid, sourceFolder.getServerId(), destFolder.getServerId(), context, this);
				result = getStatus();
			} else {
				result = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
			}
		} else {
			result = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
		}
		return getResult(result);
	}

	@Override
	public void onAttachmentFetchComplete(int operationId, String contentType,
			long estimatedDataSize, byte[] data, boolean isCompressed) {

		int result;
		// Data flagged as compressed is Base64-decoded before it is saved; file_path and is_inline
		// are reported only when saving returns 0.
		byte[] decodedData = isCompressed ? Base64.decode(data, Base64.DEFAULT) : data;

		result = saveFile(mFilePath, decodedData);

		Bundle extras = null;
		if (result == 0) {
			extras = new Bundle();
			extras.putString("file_path", mFilePath);
			extras.putBoolean("is_inline", mIsInline);
		}

		notifyListeners(operationId, result, extras);
		setCallbackStatus();
	}

	/**
	 * Reports HTTP failure to listeners but does not set the callback flag, so if no other
	 * callback ran, getStatus returns STATUS_ERROR_NO_CALLBACK for that request.
	 */
	@Override
	public void onError(int operationId, int error, int status) {
		Log.w(TAG, "onError, httpStatusCode = " + error + " errorCode = " + status);

		notifyListeners(operationId, STATUS_ERROR_HTTP_REQUEST_FAILURE, null);
	}

	/**
	 * Applies a folder sync. With an account open (id above 0) it stores the new key on the
	 * account, adds, renames or deletes local folders item by item, adds the Outbox and notifies
	 * listeners; with no account open it only logs the folders. In both cases mFolderSyncKey takes
	 * the received key, which open(String, String) checks.
	 */
	@Override
	public void onFolderSyncComplete(int operationId, int status, String syncKey, EasFolder[] easFolders) {
		Log.i(TAG, "onFolderSyncComplete");

		int result = 0;

		mFolderSyncKey = syncKey;

		DatabaseManager dbm = DatabaseManager.getInstance(mContext);

		if (mAccountId > 0) {
			EmailAccount emailAccount = dbm.getEmailAccount(mAccountId);
			if (emailAccount != null) {

				// save folder sync key in account, if exists
				if (syncKey != null) {
					emailAccount.setFolderSyncKey(syncKey);
					dbm.updateEmailAccount(emailAccount);
				}

				// A null folder list is an error only when the account has no folders stored yet.
				if (easFolders != null) {
					for (int i = 0; i < easFolders.length; i++) {
						EasFolder folder = easFolders[i];
						if (folder != null) {
							String displayName = folder.getDisplayName();
							String serverId = folder.getServerId();

							EmailFolder emailFolder = dbm.getFolderByServerId(mAccountId, serverId);

							// 1: add, 2: update, 3: delete
							switch (folder.getOperationType()) {
								case 1:
									if (emailFolder == null && displayName != null) {
										// Only folders that map to a nonzero type are stored;
										// built-in types below FOLDER_TYPE_CUSTOM get title-cased
										// names, while custom folders keep the server's spelling.
										int mappedFolderType = getFolderType(folder.getFolderType(), displayName);
										if (mappedFolderType != 0) {
											String folderPathName = getFullPathName(i, easFolders);
											if (mappedFolderType < EmailFolder.FOLDER_TYPE_CUSTOM) {
												displayName = TitleCase.toTitleCase(displayName);
											}
											Log.d(TAG, "add folder name: " + displayName + " type: " + mappedFolderType + " serverId: " + serverId);
											// New folders start with sync key 0 so that their
											// first message sync counts as initial.
											dbm.addFolder(new EmailFolder(displayName, folderPathName, mappedFolderType, serverId, ActiveSyncMailClient.INITIAL_SYNC_KEY, emailAccount));
										}
									}
									break;

								case 2:
									if (emailFolder != null && displayName != null) {
										String folderPathName = getFullPathName(i, easFolders);
										if (emailFolder.getType() < EmailFolder.FOLDER_TYPE_CUSTOM) {
											displayName = TitleCase.toTitleCase(displayName);
										}
										emailFolder.setDisplayName(displayName);
										emailFolder.setFullPathName(folderPathName);
										Log.i(TAG, "update folder name: " + displayName + " type: " + emailFolder.getType());
										dbm.updateFolder(emailFolder);
									}
									break;

								case 3:
									if (emailFolder != null) {
										Log.i(TAG, "delete folder name: " + displayName + " type: " + emailFolder.getType());
										dbm.deleteFolder(emailFolder);
									}
									break;

								default:
									// do nothing
							}
						}
					}

					// Runs after every non-null folder list, even an empty one.
					dbm.addFolder(mAccountId, EmailFolder.FOLDER_TYPE_OUTBOX, "Outbox");
				} else if (!dbm.emailFoldersExist(mAccountId)) {
					result = STATUS_ERROR_NO_DATA_AVAILABLE;
				} else {
					Log.i(TAG, "No folder changes detected");
				}
			} else {
				result = STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
			}

			notifyListeners(operationId, result, null);
		} else if (easFolders != null) {

			for (int i = 0; i < easFolders.length; ++i) {
				EasFolder folder = easFolders[i];
				Log.i(TAG, "received folder: " + folder.getDisplayName()
						+ " serverId = " + folder.getServerId()
						+ " type = " + folder.getFolderType());
			}
		}
		setCallbackStatus();
	}

	/**
	 * Sends a command the interface has encoded: sets the server path from messageText, then the
	 * protocol version, policy key and body, and performs the request tagged with the context's
	 * ids; the reply comes back through onResponseReceived. If the connection cannot be set up,
	 * the command is only logged.
	 */
	@Override
	public void onHttpRequest(RequestContext context, String messageText,
			byte[] dataToSend, long dataSize) {

		Log.i(TAG, "onHttpRequest, id = " + context.getId() + ", command = " + messageText);

		if (mHttpConnectionManager != null && mHttpConnectionManager.setupHttpConnection(messageText)) {
			mHttpConnectionManager.setProtocolVersion(context.getExchangeVersionString());
			mHttpConnectionManager.setPolicyKey(context.getPolicyKey());
			mHttpConnectionManager.addContent(dataToSend, dataSize, context.getContentType());

			mHttpConnectionManager.performHttpRequest(context.getId(), context.getOperationId());
		} else {
			Log.e(TAG, "no Http connection");
		}
	}

	/**
	 * Stores fetched body content. Operation 9 finds the message through the folder and uid saved
	 * by getMessageContent, operation 13 through mSearchMap. A message that already has a preview
	 * is only reported; an HTML body (type 2) is stored with inline images rewritten to cid links;
	 * an empty body gets an empty preview. email_id stays -1 when nothing was stored.
	 */
	@Override
	public void onMailFetchComplete(int operationId, EasMail easMail) {
		// save message content
		int status = 0;
		EmailMessage emailMessage = null;
		long emailId = -1L;

		DatabaseManager dbm = DatabaseManager.getInstance(mContext);

		if (easMail != null) {
			if (operationId == 9) {
				EmailFolder destFolder = dbm.getFolderByServerId(mAccountId, mFetchFolderId);
				if(destFolder == null) {
					Log.w(TAG, "Folder is not available");
					status = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
				} else {
					emailMessage = dbm.getEmailMessage(destFolder, mUid);
				}
			} else if(operationId == 13) {
				Long id = mSearchMap.get(easMail.getSearchLongId());
				if(id != null) {
					emailMessage = dbm.getEmailMessage(id.longValue());
				}
			}

			if (emailMessage != null) {
				if (emailMessage.getBodyPreview() != null) {
					emailId = emailMessage.getId();
				}
				else if (easMail.getEstimatedBodySize() > 0) {
					if (easMail.getBodyType() == 2) {
						String htmlText = easMail.getBody();
						Log.d(TAG, "HTML BODY: attachments = " + easMail.getAttachmentCount());
						if (htmlText != null) {
							List<MessageSinglePart> parts = dbm.getInlineParts(emailMessage);
							if(parts.size() > 0) {
								// Equal hashes are used as the test for whether the realattid
								// pattern changed anything; only then are the inline parts matched
								// one by one.
								int originalHash = htmlText.hashCode();
								htmlText = PATTERN_INLINES.matcher(htmlText).replaceAll("$1cid:$2$3");
								int newHash	= htmlText.hashCode();
								if(originalHash == newHash) {
									for (MessageSinglePart part : parts) {
										String fileReference = part.getFileReference();
										// The attachment id is the text after the last underscore
										// of the file reference, and the content id loses its
										// first and last characters. Example: reference abc_3 and
										// content id <img1> turn a src containing attid=3& into
										// cid:img1.
										int index = fileReference.lastIndexOf("_");
										if(index == -1) continue;
										String attid = fileReference.substring(index + 1);
										String contentId = part.getContentId();
										contentId = contentId.substring(1, contentId.length() - 1);
										Pattern pat = Pattern.compile("(<img[^>]+?src=\").*?attid=" + attid + "&.*?(\"[^>]*>)");
										htmlText = pat.matcher(htmlText).replaceAll("$1cid:" + contentId + "$2");
									}
								}
							}

							addHtmlBodyPart(emailMessage, htmlText);

							MailClient.setBodyPreview(emailMessage, htmlText, true);

							dbm.updateEmailMessage(emailMessage);

							emailId = emailMessage.getId();

							Log.i(TAG, "Updated email message, uid = " + mUid + ", id = " + emailMessage.getId());
						}
					}
				} else {
					// A message with an empty body gets an empty preview and its id is reported.
					emailMessage.setBodyPreview("");

					dbm.updateEmailMessage(emailMessage);

					emailId = emailMessage.getId();
				}
			} else {
				Log.w(TAG, "email message does not exist");

				status = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;
			}
		} else {
			Log.w(TAG, "message content is not available");
			status = STATUS_ERROR_NO_DATA_AVAILABLE;
		}

		Bundle extras = new Bundle();
		extras.putLong("email_id", emailId);

		notifyListeners(operationId, status, extras);
		setCallbackStatus();
	}

    @Override
    public void onMailMoveComplete(int operationId, int status, String uid) {
		Log.i(TAG, "onMailMoveComplete: status = " + status);

		// Status 3 counts as success and any other value as STATUS_ERROR_OPERATION_FAILURE; the
		// local folder links are not changed here.
		boolean isSuccessful = (status == 3);

		int result = isSuccessful ? 0 : STATUS_ERROR_OPERATION_FAILURE;

		Bundle extras = new Bundle();
		extras.putLong("email_id", mMoveId);

		notifyListeners(operationId, result, extras);
		setCallbackStatus();
	}

	/**
	 * Handles search hits for the folder whose server id is tag. It initializes the search-results
	 * folder (type 10), inserts each hit there and maps its long id to the local id, then requests
	 * all bodies in one fetch for operation 13, which onMailFetchComplete completes. Cancellation
	 * stops the loop and reports 0 messages with no fetch.
	 */
	@Override
	public void onMailSearchComplete(int operationId, int status, String tag, EasMail[] easMails) {
		Log.i(TAG, "onMailSearchComplete");
		int result = 0;
		int size = 0;

		// get search folder
		DatabaseManager dbm = DatabaseManager.getInstance(mContext);

		EmailFolder emailFolder = dbm.getFolderByServerId(mAccountId, tag);
		if (emailFolder != null) {

			// message count
			if (easMails != null && easMails.length > 0) {

				size = easMails.length;
				Log.d(TAG, "search found " + size + " items");

				// folder type 10: search results
				initializeFolder(mContext, mAccountId, null,
						10);
				
				String[] tags = new String[size];
				mSearchMap.clear();
				
				for (int i = 0; i < size; ++i) {

					// cancelled
					if (isCancellationEnabled()) {
						size = 0;
						break;
					}

					EasMail easMail = easMails[i];
					tags[i] = easMail.getSearchLongId();

					// add message
					Log.i(TAG, "add email message");
					// The hit keeps the source folder type on its link but is stored under local
					// folder type 10; checkSent is off, so that folder's last uid is not touched.
					long emailId = addEmailMessage(emailFolder.getType(),
							10, easMail, false);
					if(emailId != -1)
						mSearchMap.put(easMail.getSearchLongId(), emailId);
				}

				if (size > 0) {
					RequestContext context = mFactory.getRequestContext(13);
					mInterface.fetchMailList(tags, size,
							2,
							context, this);
				}
			} else {
				Log.d(TAG, "search found 0 items");

				result = STATUS_ERROR_NO_DATA_AVAILABLE;
			}
		}

		// An unknown folder still notifies, with result 0 and a message count of 0.
		Bundle extras = new Bundle();
		extras.putInt("message_count", size);
		extras.putInt("search_term", mSearchTerm);
		extras.putString("search_value", mSearchValue);

		notifyListeners(operationId, result, extras);

		// cleanup
		mSearchTerm = 0;
		mSearchValue = null;

		setCallbackStatus();
	}

	/**
	 * Treats the send as finished by deleting the local copy identified by mSendId, then reports
	 * success.
	 */
	@Override
	public void onMailSendComplete(int operationId) {
		DatabaseManager dbm = DatabaseManager.getInstance(mContext);

		Log.i(TAG, "onMailSendComplete");

		EmailMessage emailMessage = dbm.getEmailMessage(mSendId);
		if (emailMessage != null) {
			dbm.deleteEmailMessage(emailMessage);
		} else {
			Log.w(TAG, "unable to delete email message - id = " + mSendId);
		}

		notifyListeners(operationId, 0, null);

		setCallbackStatus();
	}

	/**
	 * Applies a message sync reply for the folder whose server id is tag, then notifies listeners
	 * with the ids that fit the operation. The stored sync key is replaced only when the server
	 * sends one.
	 */
	@Override
	public void onMailSyncComplete(int operationId, int status, String tag,
			String syncKey, EasMail[] easMails, boolean moreAvailable) {

		int result = 0;

		Log.i(TAG, "++onMailSyncComplete: operationId = " + operationId + " status = " + status);

		DatabaseManager dbm = DatabaseManager.getInstance(mContext);
		EmailFolder emailFolder = dbm.getFolderByServerId(mAccountId, tag);
		int folderType = 0;

		if (emailFolder != null) {
			// save sync key, if available
			boolean isInitialSync = emailFolder.getSyncKey().equalsIgnoreCase(INITIAL_SYNC_KEY);
			folderType = emailFolder.getType();

			if (syncKey != null) {
				Log.d(TAG, "folderName = " + emailFolder.getDisplayName() + ", id = " + tag + ", syncKey = " + syncKey);
				emailFolder.setSyncKey(syncKey);
			}

			// save whether more messages are available
			emailFolder.setMoreMessages(moreAvailable && easMails != null);

			dbm.updateFolder(emailFolder);

			// Status 1 on an initial sync queues a MailTask message filter 2 and sets result 1,
			// which suppresses the notification below.
			if (status == 1 && isInitialSync) {
				// resync entire folder

				Log.i(TAG, "resync");
				MailTask.startMessageFilter(mContext, mAccountId,
						folderType, 2);

				result = 1;
			} else if (status < 2) {

				Log.d(TAG, "operationId=" + operationId + ", mDeleteId=" + mDeleteId);

				// Deletes (7) were already removed locally, and updates (6) already applied, by
				// their request methods, so here they only record the outcome; an mUpdateId of -1
				// means the local message was not found and no notification is sent.
				if (operationId == 7) {
					// do nothing
				} else if (operationId == 6) {
					if (mUpdateId == -1) {
						result = 1;
					} else {
						mMailUpdatedList.add(mUpdateId);
					}
				} else {
					if (easMails == null) {
						result = STATUS_ERROR_NO_DATA_AVAILABLE;
					} else {
						int size = easMails.length;

						List<EasMail> addMailList = new ArrayList<EasMail>();

						// parse mail list (1: add, 2: update, 3: delete)
						for (int i = 0; i < size; ++i) {
							EasMail easMail = easMails[i];

							switch (easMail.getOperationType()) {
								case 1:
									addMailList.add(easMail);
									break;

								case 2: {
									long emailId = updateEmailMessage(emailFolder, easMail);

									if (emailId != -1) {
										mMailUpdatedList.add(emailId);
									}
									break;
								}

								case 3: {
									long emailId = deleteEmailMessage(emailFolder, easMail);

									if (emailId != -1) {
										mMailDeletedList.add(emailId);
									}
									break;
								}

								default:
									// do nothing
							}
						}

						// Additions run after every update and delete of the batch. Example: a
						// batch holding add A and delete B deletes B first, then inserts A with
						// checkSent on, so the folder's last uid can move to A.
						for (EasMail mail : addMailList) {
							// add message
							Log.i(TAG, "add email message");
							long emailId = addEmailMessage(folderType,
									folderType, mail, true);

							if (emailId != -1) {
								mMailAddedList.add(emailId);
							}
						}
					}
				}
			} else {
				Log.e(TAG, "onMailSyncComplete - error: " + status);

				result = STATUS_ERROR_OPERATION_FAILURE;
			}
		} else {
			result = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
		}

		// notify UI; a result of 1 means listeners are not notified now
		if (result != 1) {
			Log.i(TAG, "Notify listeners, result = " + result);
			Bundle extras = new Bundle();

			// Operation 5 reports the folder type and the filter from getMessages, 8 returns the
			// three id lists as arrays, 6 the first updated id, and 7 the first deleted id or else
			// mDeleteId.
			if (operationId == 5) {
				extras.putInt("folder_type", folderType);
				extras.putInt("message_filter", mMessageFilter);
			} else if (operationId == 8) {
				extras.putInt("folder_type", folderType);

				if (mMailAddedList.size() > 0) {
					extras.putLongArray("added_email_ids",
							getIds(mMailAddedList));
				}

				if (mMailUpdatedList.size() > 0) {
					extras.putLongArray(
							"updated_email_ids",
							getIds(mMailUpdatedList));
				}

				if (mMailDeletedList.size() > 0) {
					extras.putLongArray(
							"deleted_email_ids",
							getIds(mMailDeletedList));
				}
			} else if (operationId == 6) {
				if (mMailUpdatedList.size() > 0) {
					extras.putLong("email_id", mMailUpdatedList.get(0));
				}
			} else if (operationId == 7) {
				if (mMailDeletedList.size() > 0) {
					extras.putLong("email_id", mMailDeletedList.get(0));
				} else {
					extras.putLong("email_id", mDeleteId);
				}
			}
			notifyListeners(operationId, result, extras);
		}
		setCallbackStatus();
		Log.i(TAG, "--onMailSyncComplete");
	}

	@Override
	public void onNewPolicyKey(int operationId, String policyKey) {
		Log.i(TAG, "onNewPolicyKey: policyKey = " + policyKey);
		// A non-empty key becomes the factory's key for later requests and is saved on the open
		// account; if no account row is found, savePolicyKey does nothing.
		if (policyKey != null && !policyKey.isEmpty()) {
			mFactory.setPolicyKey(policyKey);

			DatabaseManager dbm = DatabaseManager.getInstance(mContext);

			EmailAccount emailAccount = dbm.getEmailAccount(mAccountId);

			savePolicyKey(emailAccount, policyKey);
		}
	}

	@Override
	public void onResponseReceived(final int id, int httpStatusCode,
			String mimeType, byte[] data, final long dataSizeReceived) {

		Log.i(TAG, "onResponseReceived, id = " + id + " length = " + dataSizeReceived);

		// Forwards the raw reply, keyed by request id, to the interface.
		mInterface.dataCompleted(id, httpStatusCode, data, dataSizeReceived, mimeType);

	}

	/**
	 * Opens a stored ActiveSync account: loads and applies its credentials and, on success, makes
	 * it the current account. The policy key is reconciled one way only: a missing account key is
	 * filled from the factory, otherwise a missing factory key is loaded from the account.
	 */
	@Override
	public int open(long accountId) {
		Log.i(TAG, "open: accountId = " + accountId);

		int result;

		DatabaseManager dbm = DatabaseManager.getInstance(mContext);

		EmailAccount emailAccount = dbm.getEmailAccount(accountId);
		if (emailAccount != null) {

			// make sure email account is an activesync account
			if (emailAccount.getType().equals(EmailAccount.AccountType.ACTIVESYNC)) {

				if (open(emailAccount.getCredentialsKey())) {
					mAccountId = accountId;
					setEmailAddress(emailAccount.getEmail());
					Log.i(TAG, "factory policy key = " + mFactory.getPolicyKey()
							+ ", saved policy key = " + emailAccount.getPolicyKey());

					if (emailAccount.getPolicyKey() == null) {
						savePolicyKey(emailAccount, mFactory.getPolicyKey());
					} else if (mFactory.getPolicyKey() == null) {
						mFactory.setPolicyKey(emailAccount.getPolicyKey());
					}
					result = 0;
				} else {
					result = STATUS_ERROR_CREDENTIALS_DO_NOT_EXIST;
				}
			} else {
				result = STATUS_ERROR_WRONG_ACCOUNT_TYPE;
			}
		} else {
			result = STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
		}
		return result;
	}

	/**
	 * Incremental folder sync from the key that onFolderSyncComplete stored on the account.
	 */
	@Override
	public int refreshFolders() {
		int result;
		DatabaseManager dbm = DatabaseManager.getInstance(mContext);

		EmailAccount emailAccount = dbm.getEmailAccount(mAccountId);
		if (emailAccount != null) {

			RequestContext context = mFactory
					.getRequestContext(3);

			resetCallbackStatus();

			mInterface.syncFolder(emailAccount.getFolderSyncKey(),
					context, this);
			result = getStatus();
		} else {
			result = STATUS_ERROR_ACCOUNT_DOES_NOT_EXIST;
		}
		return result;
	}

	/**
	 * Incremental message sync (operation 8) from the folder's current sync key; the id lists are
	 * cleared so the notification carries only this sync's added, updated and deleted ids.
	 */
	@Override
	public Bundle refreshMessages(int folderType, String[] uids, boolean useFullBody) {
        int result;
		EmailFolder folder = DatabaseManager.getInstance(mContext)
				.getFolder(mAccountId, folderType);

		if (folder != null) {
			String folderId = folder.getServerId();

			if (folderId != null) {
				mMailAddedList.clear();
				mMailUpdatedList.clear();
				mMailDeletedList.clear();

				mDateFilter = getDateFilter(mAccountId);
				
				RequestContext context = mFactory.getRequestContext(8);

				Log.d(TAG, "refresh: folderName = " + folder.getDisplayName() + ", id = " + folderId + ", syncKey = " + folder.getSyncKey());

				resetCallbackStatus();

				mInterface.syncMail(folder.getSyncKey(), folderId,
						mDateFilter, context, this);
				result = getStatus();
			} else {
				Log.w(TAG, "no folder selected");

				result = STATUS_ERROR_NO_FOLDER_SELECTED;
			}
		} else {
			Log.w(TAG, "unable to get folder " + folderType + " for account = " + mAccountId);
			result = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
		}
		return getResult(result);
	}

	/**
	 * Stores a composed message locally through saveLocalMessage. For drafts, a folder with no
	 * last uid gets serverId:0, for example 5:0 for server id 5. Returns 0 whenever the new
	 * message is found, whatever saveLocalMessage returns.
	 */
	@Override
	public int saveMessage(int folderType, long emailId) {
		int result = STATUS_ERROR_MESSAGE_DOES_NOT_EXIST;

		EmailMessage message = DatabaseManager.getInstance(mContext)
				.getNewEmailMessage(emailId);

		if (message != null) {
			if (saveLocalMessage(mContext, mAccountId, folderType, message)
					&& folderType == EmailFolder.FOLDER_TYPE_DRAFTS) {
				
				EmailFolder folder = DatabaseManager.getInstance(mContext).getFolder(mAccountId, folderType);
				if(folder != null && folder.getLastUid() == null) {
					folder.setLastUid(folder.getServerId() + ":0");
					DatabaseManager.getInstance(mContext).updateFolder(folder);
				}
			}

			result = 0;
		}
		return result;
	}

	/**
	 * Searches one folder on the server and keeps term and value for the result notification. For
	 * All Mail with no stored folder, it instead queues a remote search task for each other local
	 * folder and returns 1.
	 */
	@Override
	public Bundle searchFolder(int folderType, int searchTerm,
			String searchValue, int resultSize) {
        int result;
		Log.d(TAG, "searchFolder: folderType=" + folderType + ", searchTerm="
				+ searchTerm + ", searchValue=" + searchValue);
		EmailFolder folder = DatabaseManager.getInstance(mContext)
				.getFolder(mAccountId, folderType);
		if (folder != null) {
			String folderId = folder.getServerId();

			if (folderId != null) {

				mSearchFolderType = folderType;
				mSearchTerm = searchTerm;
				mSearchValue = searchValue;

				Log.i(TAG, "search folder: " + folderType);

				RequestContext context = mFactory
						.getRequestContext(12);

				resetCallbackStatus();

				mInterface.searchMail(searchValue, folderId, context, this);

				result = getStatus();
			} else {
				Log.w(TAG, "no folder selected");

				result = STATUS_ERROR_NO_FOLDER_SELECTED;
			}
		} else if(folderType == EmailFolder.FOLDER_TYPE_ALL_MAIL) {

			// all mail - execute searches for actual folders
			ArrayList<EmailFolder> folders = DatabaseManager.getInstance(
					mContext).getAllFolders(mAccountId);

			for (int i = 0; i < folders.size(); ++i) {
				EmailFolder customFolder = folders.get(i);
				if (customFolder.getType() != EmailFolder.FOLDER_TYPE_ALL_MAIL) {
					MailTask.searchRemoteMessages(mContext, mAccountId, customFolder.getType(), searchTerm, searchValue, resultSize);
				}
			}
			result = 1;
		} else {
			Log.w(TAG, "unable to get folder " + folderType + " for account = " + mAccountId);
			result = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
		}
		return getResult(result);
	}

	/**
	 * Only checks that the folder exists locally; no server request is made.
	 */
	@Override
	public int selectFolder(int folderType) {
		int result;
		EmailFolder folder = DatabaseManager.getInstance(mContext)
				.getFolder(mAccountId, folderType);

		if (folder == null) {
			Log.w(TAG, "unable to get folder " + folderType + " for account = "
					+ mAccountId);

			result = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Builds the MIME bytes for the stored message and submits them with a random UUID tag; on
	 * completion the local copy is deleted through mSendId.
	 */
	@Override
	public int sendMessage(long emailId) {

		int result;
		byte[] data = createMimeMessage(mContext, emailId);
		if(data != null) {
			mSendId = emailId;
			String tag = UUID.randomUUID().toString();
			RequestContext context = mFactory.getRequestContext(11);
			resetCallbackStatus();
			mInterface.sendMail(data, tag, context, this);
			result = getStatus();
		} else {
			result = STATUS_ERROR_UNABLE_TO_BUILD_MESSAGE;
		}
		return result;
	}

	/**
	 * Applies the read or flag change locally first, then sends it to the server with the folder's
	 * sync key; the sync callback for operation 6 reports mUpdateId.
	 */
	@Override
	public Bundle updateMessage(String uid, int folderType, int attribute, boolean value) {
        int result;

		mUpdateId = -1;
		
		EmailFolder folder = DatabaseManager.getInstance(mContext).getFolder(mAccountId, folderType);
		if (folder != null) {
			mUpdateId = updateEmailMessage(folder, uid, attribute, value);

			mMailAddedList.clear();
			mMailUpdatedList.clear();
			mMailDeletedList.clear();
            
			RequestContext context = mFactory.getRequestContext(6);
			Log.d(TAG, "update: folderName = " + folder.getDisplayName() + ", folderType = " + folderType + ", syncKey = " + folder.getSyncKey());
            
			resetCallbackStatus();

			mInterface.updateMail(folder.getSyncKey(), folder.getServerId(), uid, attribute, value, context, this);

			result = getStatus();
		} else {
			result = STATUS_ERROR_FOLDER_DOES_NOT_EXIST;
		}
		return getResult(result);
	}

	/**
	 * Removes the message linked under uid in folder and returns its local id, or -1 if none is
	 * linked there.
	 */
	private long deleteEmailMessage(EmailFolder folder, String uid) {
		long result = -1;

		DatabaseManager dbm = DatabaseManager.getInstance(mContext);

		EmailMessage message = dbm.getEmailMessage(folder, uid);
		if (message != null) {
			result = message.getId();

			// delete the whole message when deleting from folder type 5 (All Mail)
			// or when the account has no such folder; otherwise only remove the link
			boolean deleteWholeMessage = folder.getType() == EmailFolder.FOLDER_TYPE_ALL_MAIL
					|| dbm.getFolder(mAccountId, EmailFolder.FOLDER_TYPE_ALL_MAIL) == null;

			if (deleteWholeMessage) {
				Log.i(TAG, "delete message, uid = " + uid + " from folder "
						+ folder.getDisplayName());
				dbm.deleteEmailMessage(message);
			} else {
				Log.i(TAG, "delete link, uid = " + uid + " from folder "
						+ folder.getDisplayName());
				dbm.deleteFolderMessageLink(folder, message);
			}

			// The unread count goes down for an unread message but never below 0.
			int unreadMessageCount = folder.getUnreadMessageCount();
			if (message.isUnread() && unreadMessageCount > 0) {
				folder.setUnreadMessageCount(unreadMessageCount - 1);
				dbm.updateFolder(folder);
			}
		}
		return result;
	}

	/**
	 * Returns the account's show-recent filter, or 3 when the account is missing or is not
	 * ActiveSync.
	 */
	private int getDateFilter(long accountId) {
		int dateFilter = 3;
		EmailAccount emailAccount = DatabaseManager.getInstance(mContext).getEmailAccount(accountId);
		if(emailAccount != null && emailAccount.getType().equals(EmailAccount.AccountType.ACTIVESYNC)) {
			dateFilter = ActiveSyncMailClient.getDateFilter(mContext, 
				emailAccount.getShowRecentIndex()); 
		}
		return dateFilter;
	}

	@Override
	public int refreshFolders(int[] folderTypes) {
		// folder filtering not supported
		return refreshFolders();
	}
	
	/**
	 * Attribute 1 with value true marks the message read. Any other attribute value changes
	 * neither flag but still saves the message and recounts the folder's unread messages.
	 */
	private long updateEmailMessage(EmailFolder folder, String uid, int attr,
			boolean value) {
		long id = -1L;
		DatabaseManager dbm = DatabaseManager.getInstance(mContext);
		
		EmailMessage message = dbm.getEmailMessage(folder, uid);
		if (message != null) {
			
			// 1: read state, 2: flag
			if(attr == 1) {
				message.setIsUnread(!value);
			} else if(attr == 2) {
				message.setIsFlagged(value);
			}

			dbm.updateEmailMessage(message);

			dbm.updateUnreadMessageCount(mAccountId, folder.getType());

			id = message.getId();
		}
		return id;
	}

	/**
	 * Validates credentials: applies them, provisions to get a policy key, then runs a full folder
	 * sync. Each outcome is read from fields right after its call, so only callbacks that ran
	 * before those calls returned count; if no account is open, onFolderSyncComplete only logs the
	 * folders.
	 */
	@Override
	public int open(String uuid, String type) {

		Log.i(TAG, "validate: uuid = " + uuid);

		int result = STATUS_ERROR_ACCOUNT_NOT_VALIDATED;

		if (open(uuid)) {
			RequestContext context = mFactory.getRequestContext(17);

			mInterface.provision(context, this);

			if (mFactory.getPolicyKey() != null) {
				context = mFactory.getRequestContext(1);

				mInterface.syncFolder("0", context, this);

				result = (mFolderSyncKey == null) ? STATUS_ERROR_ACCOUNT_NOT_VALIDATED : 0;
			} else {
				result = STATUS_ERROR_PROVISIONING;
			}
		}
		return result;
	}

	/**
	 * Loads credentials by uuid and configures the HTTP connection with host, device id, SSL (on
	 * unless the stored value says otherwise), user name and password. It then sends an OPTIONS
	 * request and takes the protocol version from the ProtocolVersions entry; it returns false if
	 * the credentials are missing or the request yields no options.
	 */
	private boolean open(String uuid) {

		Log.i(TAG, "open: uuid = " + uuid);

		boolean success = false;

		// get account credentials
		Credentials credentials = CredentialsManager.loadCredentials(
				mContext, uuid);
		if (credentials != null) {
			String host = credentials.hasKey("activesyncHost") ? credentials.getValue("activesyncHost") : null;
			String userName = credentials.hasKey("activesyncUsername") ? credentials.getValue("activesyncUsername") : null;
			String domain = credentials.hasKey("activesyncDomain") ? credentials.getValue("activesyncDomain") : null;
			String password = credentials.hasKey("activesyncPassword") ? credentials.getValue("activesyncPassword") : null;
			boolean useSsl = credentials.hasKey("activesyncUseSsl") ? Boolean.parseBoolean(credentials.getValue("activesyncUseSsl")) : true;

			if (domain != null && !domain.isEmpty()) {
				userName = String.format("%s\\%s", domain, userName);
			}

			mHttpConnectionManager.setServer(host);
			mHttpConnectionManager.setDeviceId(getDeviceId());
			mHttpConnectionManager.setUseSsl(useSsl);
			mHttpConnectionManager.setAuthorization(userName, password);

			Map<String, String> options = mHttpConnectionManager
					.performHttpOptionsRequest();

			if (options != null) {
				String server = options.get("ProtocolVersions");
				mFactory.setExchangeVersion(RequestContext.getProtocolVersion(server));
				success = true;
			}
		}
		return success;
	}
}
