package com.garnelin.cirrusinsight.mail.database;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import unnamed.PathProvider;

/**
 * A singleton that acts as the data access object for the mail database.
 * 
 * @see DatabaseHelper
 */
public class DatabaseManager {
    /**
     * Class.toString() yields "class " followed by the full class name, so log tags carry that
     * prefix.
     */
    private static final String TAG = DatabaseManager.class.toString();

    private static DatabaseManager mInstance = null;
    private DatabaseHelper mDatabaseHelper;
    
    /**
     * Any maxMessages not above zero, this value included, applies no limit in getEmailMessages
     * and getUids.
     */
    public static final int UNLIMITED_RESULTS = -1;
    /**
     * The character count up to which a body's HTML is read in one query. Longer text is read in
     * slices of this size.
     */
    private static final long MAX_QUERY_RESULT_LENGTH = 300000;

    private DatabaseManager(Context context) {
        String dbPath = PathProvider.get(context).getPath(
                PathProvider.Type.MAIL);
        mDatabaseHelper = new DatabaseHelper(context, dbPath);
    }

    /**
     * synchronized so that concurrent first calls build only one instance. The application context
     * is kept so the singleton does not hold on to a short-lived context such as an Activity.
     * Calls after the first ignore their context argument.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private void profile(String method, long accountId, long start) {
        float elapsed = System.nanoTime() - start;
        Log.d(TAG, String.format("%s: accountId=%d %.3f ms",
                method, accountId, elapsed / 1000000.0));
    }
    
    /**
     * Adds an email account.
     * 
     * @param emailAccount
     */
    public void addEmailAccount(EmailAccount emailAccount) {
        try {
            getHelper().getEmailAccountDao().create(emailAccount);
        } catch (SQLException sqlException) {
            Log.d(TAG, "Unable to add email account: " + emailAccount.getName(),
                    sqlException);
        }
    }

    /**
     * Adds an email message.
     * 
     * @param emailMessage
     * @return - number of rows created
     */
    public int addEmailMessage(EmailMessage emailMessage) {
        int result = 0;
        try {
            Dao<EmailMessage, Long> dao = getHelper().getEmailMessageDao();
            result = dao.create(emailMessage);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to create email message");
        }
        return result;
    }

    /**
     * Add an email folder to the database if it does not yet exist.
     * 
     * @param accountId
     * @param folderType
     * @param displayName
     */
    public void addFolder(long accountId, int folderType, String displayName) {
	// Creates nothing if the account already has a folder of this type, or if the account is not
	// found.
	EmailFolder folder = getFolder(accountId, folderType);
	if (folder == null) { // nothing found
	    EmailAccount account = getEmailAccount(accountId);
	    if (account != null) {
		folder = new EmailFolder(displayName, folderType, account);
		addFolder(folder);
            }
        }
    }

    /**
     * Adds an email folder.
     * 
     * @param folder
     * @return - number of rows created
     */
    public int addFolder(EmailFolder folder) {
        int result = 0;
        try {
            result = getHelper().getEmailFolderDao().create(folder);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to create email folder");
        }
        return result;
    }
    
    /**
     * Adds a folder-message link.
     * 
     * @param folderMessageLink
     * @return - number of rows created
     */
    public int addFolderMessageLink(FolderMessageLink folderMessageLink) {
        int result = 0;
        try {
            Dao<FolderMessageLink, Long> dao = 
                getHelper().getFolderMessageLinkDao();
            result = dao.create(folderMessageLink);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to create folder-message link");
        }
        return result;
    }

    /**
     * Adds an address to the database.
     * 
     * @param messageAddress
     * @return - number of rows created
     */
    public int addMessageAddress(MessageAddress messageAddress) {
        int result = 0;
        try {
            Dao<MessageAddress, Long> dao =
                    getHelper().getMessageAddressDao();
            result = dao.create(messageAddress);
        } catch (SQLException sqlException) {
            Log.w(TAG, "unable to create message address");
        }
        return result;
    }

    /**
     * Adds a single part message to the database.
     * 
     * @param messageSinglePart
     * @return - number of rows created
     */
    public int addMessageSinglePart(MessageSinglePart messageSinglePart) {
        int result = 0;
        try {
            Dao<MessageSinglePart, Long> dao = 
                getHelper().getMessageSinglePartDao();
            result = dao.create(messageSinglePart);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to add single part message");
        }
        return result;
    }

    /**
     * Clears the contents of an email account in the database. This deletes 
     * all folders in the account, and all links to each message. 
     * Messages that are pointed to by at most one link are deleted (including 
     * their addresses and body parts). The account itself is preserved.
     * Resets the sync key so that the account can sync as fresh start.
     * 
     * @param emailAccount
     * @return - always 1
     * @see deleteEmailAccount()
     */
    public int clearEmailAccount(final EmailAccount emailAccount) {
	return deleteEmailAccountImpl(emailAccount, true);
    }
    
    /**
     * Checks whether an email account with the given email address already exists.
     * 
     * @param email
     * @return - true if the account exists, false otherwise
     */
    public boolean containsEmailAccount(String email) {
	return getEmailAccount(email) != null;
    }
    
    /**
     * Stores the given tracked links.
     * 
     * @return - number of rows created
     */
    public int createEmailTrackedLinks(EmailTrackedLinks emailTrackedLinks) {
       try {
            Dao<EmailTrackedLinks, String> dao = getHelper().getEmailTrackedLinksDao();
            return dao.create(emailTrackedLinks);
        } catch (SQLException sqlException) {
            Log.d(TAG, "Unable to create tracked links: " + emailTrackedLinks.getGuid());
        } 
        return 0;
    }

    /**
     * Adds or updates an email message reference to the database
     * with the specified Message-ID and thread root.
     * 
     * @param messageId - Message-ID of the email
     * @param threadRoot - thread root of the email thread
     * @return the number of rows affected, or 0 on error
     */
    public int createOrUpdateThreadRoot(String messageId, String threadRoot) {
        // If the lookup fails, getEmailReference logs it and returns null, which leads to a create
        // attempt below.
        EmailReference emailReference = getEmailReference(messageId);
        int result = 0;
        try {
            Dao<EmailReference, String> dao = getHelper().getEmailReferenceDao();
            // Without an existing reference a new one is created; otherwise only its thread root
            // changes.
            if (emailReference == null) {
                result = dao.create(new EmailReference(messageId, threadRoot));
            } else {
                emailReference.setThreadRoot(threadRoot);
                result = dao.update(emailReference);    
            }
        } catch (SQLException sqlException) {
            Log.e(TAG, "Unable to create or update thread root: " + threadRoot);
        } 
        return result;
    }

    /**
     * Deletes a cloud file account from the database.
     * 
     * @param cloudFileAccount
     * @return - true if the account was deleted, false if not
     */
    public boolean deleteCloudFileAccount(CloudFileAccount cloudFileAccount) {
        try {
            return getHelper().getCloudFileAccountDao().delete(
                    cloudFileAccount) != 0;
        } catch (SQLException e) {
            Log.d(TAG, "Unable to delete cloud file account");
        }
        return false;
    }
    
    /**
     * Deletes an email account from the database. This also deletes all 
     * related folders, messages, addresses, and body parts.
     * 
     * @param emailAccount
     * @return - always 1
     * @see clearEmailAccount()
     */    
    public int deleteEmailAccount(final EmailAccount emailAccount) {
	return deleteEmailAccountImpl(emailAccount, false);
    }
    
    /**
     * This is the shared body of clearEmailAccount (isClearOnly true) and deleteEmailAccount
     * (false). It returns 1 whether or not any step succeeded, and failures are only logged.
     */
    private int deleteEmailAccountImpl(final EmailAccount emailAccount, final boolean isClearOnly) {
        int result = 1;
	try {
            Dao<EmailAccount, Long> dao = getHelper().getEmailAccountDao();
            // The account is refreshed first, so its fields and its folders collection reflect the
            // stored row before they are changed or iterated.
            dao.refresh(emailAccount);
            // Clearing resets the folder sync key and sets lastResync to the current time in
            // milliseconds. This is saved before any folder is removed, so the reset stays stored
            // even if the folder deletion later fails.
            if (isClearOnly) {
                emailAccount.setFolderSyncKey(null);
                emailAccount.setLastResync(System.currentTimeMillis());
                dao.update(emailAccount);
            }
            // All folder deletes, plus the account delete in the full case, run inside one
            // callBatchTasks call. Callable.call may throw any exception, which is why the catch
            // below takes Exception.
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    if (emailAccount.getFolders() != null) {
                        CloseableIterator<EmailFolder> iterator = 
                                emailAccount.getFolders().closeableIterator();
                        try {
                            while (iterator.hasNext()) {
                                EmailFolder folder = iterator.next();
                                deleteFolder(folder);
                            }
                        } finally {
                            // closeQuietly is in finally, so the iterator is released even when a
                            // folder delete throws partway through.
                            iterator.closeQuietly();
                        }
                    } else {
                        Log.d(TAG, "no folders available");
                    }
                    // The account row goes only after its folders, so no folder row is left
                    // referring to a removed account.
                    if(!isClearOnly) {
                        dao.delete(emailAccount);
                    }
                    return null;
                }
            });
            Log.d(TAG, "account deleted: " + result);
        } catch (Exception exception) {
            Log.e(TAG,
                    "Unable to delete an email account: "
                            + emailAccount.getName(), exception);
        }
        return result;
    }

    /**
     * Deletes an email message from the database. This also deletes its 
     * addresses, body parts and folder links.
     * 
     * @param emailMessage - email message to be deleted
     * @return - result of deletion
     */
    public int deleteEmailMessage(EmailMessage emailMessage) {
	// A null message is logged and returns 0 without touching the database.
	if (emailMessage == null) {
            Log.w(TAG, "deleteEmailMessage: emailMessage is null.");
            return 0;
        }
        int result = 0;
        long id = emailMessage.getId();
        try {
            // The rows referring to the message go first, in this order: addresses, body parts,
            // folder links. Only then is the message row deleted, so no row is left pointing at a
            // removed message id.
            DeleteBuilder<MessageAddress, Long> addressDeleteBuilder = getHelper().getMessageAddressDao().deleteBuilder();
            addressDeleteBuilder.where().eq("emailMessage", new SelectArg(emailMessage));
            int deletedAddressCount = addressDeleteBuilder.delete();
            Log.d(TAG, "addresses deleted = " + deletedAddressCount);
            
            DeleteBuilder<MessageSinglePart, Long> partDeleteBuilder = getHelper().getMessageSinglePartDao().deleteBuilder();
            partDeleteBuilder.where().eq("parent", new SelectArg(emailMessage));
            int deletedPartCount = partDeleteBuilder.delete();
            Log.d(TAG, "parts deleted = " + deletedPartCount);
            
            DeleteBuilder<FolderMessageLink, Long> linkDeleteBuilder = getHelper().getFolderMessageLinkDao().deleteBuilder();
            linkDeleteBuilder.where().eq("emailMessage", new SelectArg(emailMessage));
            int deleteLinkCount = linkDeleteBuilder.delete();
            Log.d(TAG, "links deleted = " + deleteLinkCount);
            
            result = getHelper().getEmailMessageDao().delete(emailMessage);
            
            Log.d(TAG, "deleted message, id = " + id + ", result = " + result);
        } catch (SQLException sqlException) {
            Log.e(TAG, "unable to delete message, id = " + id, sqlException);
        } catch (IllegalStateException illegalstateException) {
        	illegalstateException.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes the email message linked to the given folder with the given uid.
     * 
     * @param emailFolder
     * @param uid
     * @return - result of deletion, 0 if no such message exists
     */
    public int deleteEmailMessage(EmailFolder emailFolder, String uid) {
        EmailMessage emailMessage = getEmailMessage(emailFolder, uid);
        return emailMessage != null ? deleteEmailMessage(emailMessage) : 0;
    }

    /**
     * Deletes multiple email messages from the database.
     * 
     * @param emailMessages - the list of email message entity in the database to
     *            be deleted
     */
    public void deleteEmailMessages(final List<EmailMessage> emailMessages) {

        try {
            // All deletes share one callBatchTasks call. Each deleteEmailMessage catches its own
            // SQLException, so one failing message does not stop the rest.
            getHelper().getEmailMessageDao().callBatchTasks(
                    new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            for (EmailMessage emailMessage : emailMessages) {
                                deleteEmailMessage(emailMessage);
                            }
                            return null;
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Deletes the given EmailTrackedLinks.
     * 
     * @param emailTrackedLinks 
     */
    public void deleteEmailTrackedLinks(EmailTrackedLinks emailTrackedLinks) {
        try {
            getHelper().getEmailTrackedLinksDao().delete(emailTrackedLinks);
        } catch (SQLException sqlException) {
            Log.d(TAG, "Unable to delete email reference");
        } 
    }

    /**
     * Deletes a folder and all associated folder-message links. Also deletes 
     * any email messages that are only associated with this folder.
     * 
     * @param folder - folder to be deleted
     * @return - result of deletion
     */
    public int deleteFolder(EmailFolder folder) {
        int folderType = folder.getType();
        int result = 0;
        try {
            // Links and messages are removed before the folder row. An error while emptying is
            // logged inside emptyFolder, and the folder row is still deleted.
            emptyFolder(folder);
            result = getHelper().getEmailFolderDao().delete(folder);
            Log.d(TAG, "delete folderType " + folderType + ", result = " + result);
        } catch (SQLException sqlException) {
            Log.e(TAG, "unable to delete folderType " + folderType, sqlException);
        }
        return result;
    }

    /**
     * Deletes a folder-message link. This does not delete the actual message. 
     * 
     * @param emailFolder
     * @param emailMessage
     * @return result of deletion
     */
    public int deleteFolderMessageLink(EmailFolder emailFolder,
            EmailMessage emailMessage) {
        FolderMessageLink emailFolderMessageLink = getFolderMessageLink(
                emailFolder, emailMessage);
        // Returns 0 when no link exists or the delete fails. The message itself is never deleted
        // here.
        if (emailFolderMessageLink != null) {
            try {
                Dao<FolderMessageLink, Long> dao = 
                    getHelper().getFolderMessageLinkDao();
                return dao.delete(emailFolderMessageLink);
            } catch (SQLException e) {
                Log.e(TAG, "Unable to get link");
            }
        }
        return 0;
    }

    /**
     * Deletes the given folder-message link. This does not delete the actual message.
     * 
     * @param folderMessageLink
     * @return result of deletion
     */
    public int deleteFolderMessageLink(FolderMessageLink folderMessageLink) {
        try {
            return getHelper().getFolderMessageLinkDao().delete(folderMessageLink);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to delete link", e);
        }
        return 0;
    }
    
    /**
     * Deletes the email reference from the database that has the given 
     * Message-ID.
     * 
     * @param messageId - Message-ID of the email to be deleted.
     * @return - the thread root of the message which was deleted
     */
    public String deleteThreadRoot(String messageId) {
        EmailReference emailReference = getEmailReference(messageId);
        String threadRoot = null;
        if (emailReference != null) {
            // The root is read before the delete, so it is returned even if the delete fails.
            threadRoot = emailReference.getThreadRoot();
            try {
                getHelper().getEmailReferenceDao().delete(
                        emailReference);
            } catch (SQLException sqlException) {
                Log.d(TAG, "Unable to delete email reference");
            } 
        }
        return threadRoot;
    }
    
    /**
     * Checks for the existence of EmailFolders
     * for the given email account id.
     * 
     * @param accountId
     * @return true if the account has at least one folder
     */
    public boolean emailFoldersExist(long accountId) {
        boolean result = false;
        try {
            Dao<EmailFolder, Long> dao = getHelper().getEmailFolderDao();
            QueryBuilder<EmailFolder, Long> query = dao.queryBuilder();
            query.where().eq("account", accountId);
            // Reading at most one row is enough to answer whether any folder exists.
            if (query.queryForFirst() != null) {
                result = true;
            }
            Log.d(TAG, "emailFoldersExist: " + result);
        } catch (SQLException exception) {
            Log.e(TAG, "Unable to determine if folders exist");
        }
        return result;
    }
    
    /**
     * Removes all links to a folder, but does not delete the folder.
     * Any email messages that are only associated with this folder are deleted.
     * Any email messages that are associated with other folders are retained in those folders.
     * 
     * @param folder
     * @return - always 0
     */
    public int emptyFolder(EmailFolder folder) {
        try {
            Dao<FolderMessageLink, Long> linkDao = 
                getHelper().getFolderMessageLinkDao();
            QueryBuilder<FolderMessageLink, Long> linkQueryBuilder =
                linkDao.queryBuilder();
            linkQueryBuilder.where().eq("emailFolder", folder);
            
            // The full link list is read before the loop. Resetting and reusing the same builder
            // inside the loop therefore does not affect the iteration.
            List<FolderMessageLink> links = linkQueryBuilder.query();
            Log.i(TAG, "folderType " + folder.getType() +
                    " contains " + links.size() + " items");
            for (FolderMessageLink link : links) {
                // reset drops the folder filter set above, so the next query finds every link of
                // this message in any folder.
                linkQueryBuilder.reset();
                linkQueryBuilder.where().eq("emailMessage", link.getEmailMessage());
                List<FolderMessageLink> otherLinks = linkQueryBuilder.query();
                
                // otherLinks includes this folder's own link, so a size above one means at least
                // one other link remains; then only this link is deleted. With a single link, the
                // whole message is deleted, which also removes this link along with its addresses
                // and parts.
                if (otherLinks.size() > 1) {
                    Log.i(TAG, "delete link to folderType " + folder.getType());
                    getHelper().getFolderMessageLinkDao().delete(link);
                } else {
                    Log.i(TAG, "delete message in folderType " + folder.getType());
                    deleteEmailMessage(link.getEmailMessage());
                }
            }
        } catch (SQLException sqlException) {
            Log.e(TAG, "unable to empty folderType " + folder.getType(), sqlException);
        }
        return 0;
    }

    /**
     * Gets a list of the given type of addresses associated with the given 
     * message.
     * 
     * @param emailMessage - to get addresses for
     * @param addressType - to get when filtering
     * @return - address list, empty list if no addresses found
     */
    public List<MessageAddress> getAddresses(EmailMessage emailMessage, int addressType) {
        List<MessageAddress> addressList = null;
        if (emailMessage != null) {
            try {
                Dao<MessageAddress, Long> dao = getHelper().getMessageAddressDao();
                QueryBuilder<MessageAddress, Long> addressQueryBuilder =
                        dao.queryBuilder();
                addressQueryBuilder.where().eq("type", addressType).and().eq(
                        "emailMessage", emailMessage);
                addressList = addressQueryBuilder.query();
            } catch (SQLException e) {
                Log.w(TAG, "unable to get addresses of type: " + addressType);
            }
        }
        return addressList == null ? new ArrayList<MessageAddress>() : addressList;
    }
    
    /**
     * Gets a sorted list of all folders with a display name that belong to 
     * the account indicated by accountId.
     * 
     * @param accountId that we are interested in
     * @return all folders associated with accountId
     */
    public ArrayList<EmailFolder> getAllFolders(long accountId) {
        // Folders without a display name are skipped. The result is sorted by EmailFolder's
        // natural ordering. On an access error, the folders read so far are still returned,
        // sorted.
        ArrayList<EmailFolder> foundFolders = new ArrayList<EmailFolder>();
        
        EmailAccount emailAccount = getEmailAccount(accountId);
        if (emailAccount != null) {
            try {
                CloseableIterator<EmailFolder> iterator = emailAccount.getFolders().closeableIterator();
                try {
                    while (iterator.hasNext()) {
                        EmailFolder folder = iterator.next();
                        String displayName = folder.getDisplayName();
                        if (displayName != null) {
                            foundFolders.add(folder);
                        }
                    }
                } finally {
                    // close is in finally, so the folders iterator is released even if iteration
                    // throws.
                    iterator.close();
                }
            } catch (Exception exception) {
                Log.e(TAG, "cannot access folder table");
            }
        }
        Collections.sort(foundFolders);
        return foundFolders;
    }

    /**
     * Get a list of all single part messages associated with the email 
     * message and have a disposition of attachment.
     * 
     * @param emailMessage - to find attachments for
     * @return - list of all attachments associated with email message
     */
    public List<MessageSinglePart> getAttachments(EmailMessage emailMessage) {
        return getParts(emailMessage, "attachment");
    }

    /**
     * Gets the cloud file account with the given id.
     * 
     */
    public CloudFileAccount getCloudFileAccount(String id) {
        try {
            return getHelper().getCloudFileAccountDao().queryForId(id);
        } catch (SQLException sqlException) {
            Log.d(TAG, "Unable to get cloud file account, id=" + id);
        }
        return null;
    }

    /**
     * Get a List of available cloud file accounts.
     * 
     */
    public List<CloudFileAccount> getCloudFileAccounts() {
        try {
            return getHelper().getCloudFileAccountDao().queryForAll();
        } catch (SQLException sqlException) {
            Log.d(TAG, "Unable to get cloud file accounts");
        }
        return new ArrayList<CloudFileAccount>();
    }

    /**
     * Returns the first part of a message whose content type begins with 
     * the specified content type.
     * 
     * @param emailMessage the message to search in
     * @param contentType the given content type
     * @return the matching content
     * @see getMessageSinglePart()
     */
    public ArrayList<MessageSinglePart> getContentType(EmailMessage emailMessage, String contentType) {
        // Matches by case-insensitive prefix, so text/html also matches a stored text/html;
        // charset=utf-8. At most one part is returned.
        ContentTypeComparison comparison = new ContentTypeComparison(contentType);
        return getMessageSinglePart(emailMessage, comparison, true);
    }

    /**
     * Gets the custom folder for the given email account and full path.
     * 
     * @param accountId
     * @param folderPathName - full path to use in search
     * @return - the first custom folder which matches the query, or null if 
     * there is none
     */
    public EmailFolder getCustomFolder(long accountId, String folderPathName) {
        // Custom folders are those with type 100 or above; getCustomFolders uses the same
        // threshold.
        if (folderPathName == null) {
            Log.w(TAG, "getCustomFolder: folderPathName is null.");
            return null;
        }
        EmailFolder folder = null;
        try {
            Dao<EmailFolder, Long> dao = getHelper().getEmailFolderDao();
            QueryBuilder<EmailFolder, Long> query = dao.queryBuilder();
            Where<EmailFolder, Long> where = query.where();
            where.and(
                    where.eq("account", accountId),
                    where.eq("fullPathName", new SelectArg(folderPathName)),
                    where.ge("type", EmailFolder.FOLDER_TYPE_CUSTOM)); // custom folders types start with 100
            folder = query.queryForFirst();
        } catch (SQLException exception) {
            Log.e(TAG, "Unable to get folder: " + folderPathName +
                    " for accountId: " + accountId);
        }
        return folder;
    }
    
    /**
     * Gets custom folders stored in the database.
     * 
     * @param accountId that we are interested in
     * @return all custom folders associated with accountId
     */
    public ArrayList<EmailFolder> getCustomFolders(long accountId) {
        ArrayList<EmailFolder> foundFolders = new ArrayList<EmailFolder>();
        
        EmailAccount emailAccount = getEmailAccount(accountId);
        if (emailAccount != null) {
            try {
                CloseableIterator<EmailFolder> iterator = emailAccount.getFolders().closeableIterator();
                try {
                    while (iterator.hasNext()) {
                        EmailFolder folder = iterator.next();
                        String displayName = folder.getDisplayName();
                        if (displayName != null) {
                            if (folder.getType() >= EmailFolder.FOLDER_TYPE_CUSTOM) {
                                foundFolders.add(folder);
                            }
                        }
                    }
                } finally {
                    iterator.close();
                }
            } catch (Exception exeption) {
                Log.e(TAG, "cannot access folder table");
            }
        }
        Collections.sort(foundFolders);
        return foundFolders;
    }

    /**
     * Gets the email account associated with the given email account id.
     * 
     * @param id
     * @return - the email account associated with this id, or null if no
     * account exists
     */
    public EmailAccount getEmailAccount(long id) {
        EmailAccount result = null;
        try {
            result = getHelper().getEmailAccountDao().queryForId(id);
        } catch (SQLException sqlException) {
            Log.d(TAG, "Unable to find email account with id: " + id, sqlException);
        }
        return result;
    }

    /**
     * Gets the email account with the given email address.
     * 
     * @param email
     * @return - the first matching email account, or null if none exists
     */
    public EmailAccount getEmailAccount(String email) {
        if (email == null) {
            return null;
        }
        try {
            List<EmailAccount> accounts = getHelper().getEmailAccountDao()
                    .queryForEq("email", new SelectArg(email));
            // When several accounts share this address, the first row wins.
            return !accounts.isEmpty() ? accounts.get(0) : null;
        } catch (SQLException sqlException) {
            Log.d(TAG, "Unable to get email account: " + email, sqlException);
        }
        return null;
    }

    /**
     * Gets the email account associated with the given
     * email message.
     * 
     * @param emailMessage
     * @return emailAccount
     */
    public EmailAccount getEmailAccountForMessage(EmailMessage emailMessage) {
        return getEmailAccountForMessage(-1, emailMessage);
    }
    
    /**
     * Gets whether the database has stored email accounts.
     * 
     * @return true if at least one email account is stored
     */
    public boolean hasEmailAccounts() {
        boolean result = false;
        try {
            // Reports false when the count fails.
            result = getHelper().getEmailAccountDao().countOf() != 0;
        } catch (SQLException e) {
            Log.e(TAG, "Unable to determine if database contains email accounts", e);
        }
        return result;
    }
    
    /**
     * Gets a List all available email accounts.
     * 
     * @return - list of all available email accounts
     */
    public List<EmailAccount> getEmailAccounts() {
        List<EmailAccount> emailAccounts = null;
        try {
            emailAccounts = getHelper().getEmailAccountDao().queryForAll();
        } catch (SQLException sqlException) {
            // On error an empty list is returned rather than null.
            emailAccounts = new ArrayList<EmailAccount>();
            Log.e(TAG, "Unable to get a list of all email accounts", sqlException);
        }
        return emailAccounts;
    }

    /**
     * Gets email account IDs for all accounts as a list of account IDs.
     * 
     * @return the list of ids, an empty list if no accounts, never null
     */
    public List<Long> getEmailAccountIds() {
        List<Long> accountIds;
        try {
            Dao<EmailAccount, Long> dao = getHelper().getEmailAccountDao();
            QueryBuilder<EmailAccount, Long> query = dao.queryBuilder();
            // Only _id is read, so the account objects carry just their ids.
            query.selectColumns("_id");
            List<EmailAccount> accounts = query.query();
            accountIds = new ArrayList<Long>(accounts.size());
            for (EmailAccount account : accounts) {
                accountIds.add(account.getId());
            }
        } catch (SQLException e) {
            accountIds = new ArrayList<Long>();
            Log.e(TAG, "Unable to get a list of all email accounts", e);
        }
        return accountIds;
    }
    
    /**
     * Returns the body part of emailMessage, or null if emailMessage is null, 
     * has no body or an error occurred.
     * HTML text longer than MAX_QUERY_RESULT_LENGTH characters is loaded 
     * in chunks of at most that length.
     * 
     * @param emailMessage
     * @return the body part
     */
    public MessageSinglePart getEmailMessageBody(EmailMessage emailMessage) {
        MessageSinglePart messageSinglePart = null;
        if (emailMessage != null) {
            if (emailMessage.getBody() != null) {
                try {
                    // fromWhere is shared by every raw query below, so all of them read the same
                    // body row.
                    String fromWhere = " FROM messagesinglepart WHERE _id = "
                            + emailMessage.getBody().getId();
                    Dao<MessageSinglePart, Long> dao = getHelper()
                            .getMessageSinglePartDao();
                    // In SQLite, LENGTH counts the characters of the stored text, so the threshold
                    // and the slice sizes are in characters, not bytes. The body id is a long, so
                    // concatenating it into the SQL needs no quoting.
                    long htmlLength = dao.queryRawValue("SELECT LENGTH(htmlText) "
                            + fromWhere);
                    Log.d(TAG, "htmlLength = " + htmlLength);
                    // At or below the limit, the whole body row is loaded through the DAO. Above
                    // it, only _id, contentType and encoding are read into a new
                    // MessageSinglePart, and its other fields keep whatever a new instance holds.
                    if (htmlLength <= MAX_QUERY_RESULT_LENGTH) {
                        // Load the full text.
                        dao.refresh(emailMessage.getBody());
                        messageSinglePart = emailMessage.getBody();
                    } else {
                        // Load the HTML text in several pieces.
                        GenericRawResults<String[]> rawResults = dao.queryRaw(
                                "SELECT _id, contentType, encoding" + fromWhere);
                        String[] results = rawResults.getFirstResult();
                        // The columns arrive in select order: results[0] is _id, results[1] is
                        // contentType, results[2] is encoding.
                        if (results != null && results.length > 2) {
                            messageSinglePart = new MessageSinglePart();
                            try {
                                // A non-numeric _id is only printed, and the part keeps the id it
                                // was constructed with.
                                messageSinglePart.setId(Long.valueOf(results[0]));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            messageSinglePart.setContentType(results[1]);
                            messageSinglePart.setEncoding(results[2]);
                        }
                        // Each raw result set is closed before the next raw query is issued on the
                        // same row.
                        rawResults.close();
                        
                        // The SQLite SUBSTR method value indexes start at one.
                        long index = 1;
                        final long BUFFER_SIZE = MAX_QUERY_RESULT_LENGTH;
                        // Accumulate the raw HTML string until all loaded.
                        StringBuilder stringBuilder = new StringBuilder();
                        // The loop reads the HTML in slices of at most BUFFER_SIZE characters. For
                        // example, an htmlLength of 700000 gives SUBSTR(htmlText, 1, 300000), then
                        // SUBSTR(htmlText, 300001, 300000), then SUBSTR(htmlText, 600001, 100000),
                        // and the loop stops when htmlLength reaches 0. index always advances by
                        // the full BUFFER_SIZE. That is correct because every slice except the
                        // last one is full.
                        while (htmlLength > 0) {
                            long bufferSize = BUFFER_SIZE;
                            if (htmlLength > BUFFER_SIZE) {
                                bufferSize = BUFFER_SIZE;
                            } else {
                                bufferSize = htmlLength;
                            }
                            rawResults = dao.queryRaw(
                                    "SELECT SUBSTR(htmlText, " + index + ", "
                                    + bufferSize + ")" + fromWhere);
                            results = rawResults.getFirstResult();
                            if (results != null && results.length > 0) {
                                stringBuilder.append(results[0]);
                            }
                            index += BUFFER_SIZE;
                            htmlLength -= bufferSize;
                            rawResults.close();
                        }
                        // The slices are appended in read order. A slice that comes back empty
                        // adds nothing.
                        messageSinglePart.setHtmlText(stringBuilder.toString());
                    }
                } catch (SQLException e) {
                    Log.w(TAG, "Unable to get body for message = " +
                            emailMessage.getId());
                } catch (IllegalStateException illegalstateException) {
                    illegalstateException.printStackTrace();
                }
            } else {
                Log.d(TAG, "getEmailMessageBody: no body");
            }
        }
        return messageSinglePart;
    }

    /**
     * Returns the email text associated with emailMessage or an empty string 
     * if emailMessage is null or the message does not have a body. 
     * This is the HTML text of the message, if it exists, otherwise the plain 
     * text of the message.
     * 
     * @param emailMessage
     * @return the text of the message
     */
    public String getEmailMessageText(EmailMessage emailMessage) {
        MessageSinglePart messageSinglePart = getEmailMessageBody(emailMessage);
        String emailText = "";
        if (messageSinglePart != null) {
            String htmlText = messageSinglePart.getHtmlText();
            // HTML text wins over plain text. When both are null, the result is an empty string.
            if (htmlText == null) {
                if (messageSinglePart.getPlainText() != null) {
                    emailText = messageSinglePart.getPlainText();
                }
            } else {
                emailText = htmlText;
            }
        }
        return emailText;
    }

    /**
     * Gets a list of all messages which belong to threadRoot. If date 
     * is non-null, include only messages sent before date. The list is sorted 
     * by the sent date in descending order.
     * 
     * @param threadRoot - the thread to get messages for
     * @param date - maximum date for messages in the list
     * @return list of messages in threadRoot
     */
    public List<EmailMessage> getEmailMessageThreads(String threadRoot, Date date) {
        if (threadRoot == null) {
            Log.w(TAG, "getEmailMessageThreads: threadRoot is null.");
            return new ArrayList<EmailMessage>();
        }

        List<EmailMessage> threadList = null;
        try {
            Dao<EmailMessage, Long> dao = getHelper()
                    .getEmailMessageDao();
            QueryBuilder<EmailMessage, Long> query = dao.queryBuilder();
            Where<EmailMessage, Long> where = query.where();
            where.eq("threadRoot", new SelectArg(threadRoot));
            // date is an exclusive upper bound on sentDate; null means no bound.
            if (date != null) {
                where.and().lt("sentDate", date);
            }
            query.orderBy("sentDate", false); // descending order
            threadList = query.query();
        } catch (SQLException sqlException) {
            Log.e(TAG, "unable to threads: " + threadRoot);
        }
        return threadList == null ? new ArrayList<EmailMessage>()
                : threadList;
    }

    /**
     * Gets the email message with the specified Gmail Message ID.
     * 
     * @param gmailMessageId
     * @return email message
     */
    public EmailMessage getEmailMessageWithGmailMessageId(String gmailMessageId) {
        if (gmailMessageId == null) {
            Log.w(TAG, "getEmailMessageWithGmailMessageId: gmailMessageId is null.");
            return null;
        }
        EmailMessage emailMessage = null;
        try {
            Dao<EmailMessage, Long> dao = getHelper()
                    .getEmailMessageDao();
            QueryBuilder<EmailMessage, Long> query = dao.queryBuilder();
            Where<EmailMessage, Long> where = query.where();
            where.eq("gmailMessageId", new SelectArg(gmailMessageId));
            emailMessage = query.queryForFirst();
        } catch (SQLException sqlException) {
            Log.e(TAG, "Unable to get email message with Gmail message id: " +
                    gmailMessageId, sqlException);
        }
        return emailMessage;
    }

    /**
     * Gets the email reference with the given Message-ID.
     * 
     * @param messageId
     * @return the email reference, or null if none exists
     */
    public EmailReference getEmailReference(String messageId) {
        if (messageId == null) {
            Log.w(TAG, "getEmailReference: messageId is null.");
            return null;
        }
        EmailReference emailReference = null;
        try {
            QueryBuilder<EmailReference, String> query =
                    getHelper().getEmailReferenceDao().queryBuilder();
            query.where().eq("messageId", new SelectArg(messageId));
            emailReference = query.queryForFirst();
        } catch (SQLException sqlException) {
            Log.e(TAG, "Unable to get email reference for messageId: " + messageId);
        }
        return emailReference;
    }

    /**
     * Gets the tracked links with the given tracking guid.
     * 
     * @param trackingGuid
     * @return the tracked links, or null on error
     */
    public EmailTrackedLinks getEmailTrackedLinks(String trackingGuid) {
        try {
            return getHelper().getEmailTrackedLinksDao().queryForId(trackingGuid);
        } catch (SQLException sqlException) {
            Log.d(TAG, "Unable to get tracked links: " + trackingGuid);
        }
        return null;
    }

    /**
     * Gets a list of links which link emailMessage to its folders and 
     * account.
     * 
     * @return - list of links associated with the email message, or list with
     * no elements if no links are associated to the message
     */
    public List<FolderMessageLink> getFolderMessageLinks(
        long accountId, EmailMessage emailMessage) {
        List<FolderMessageLink> links = null;
        try {
            // This subquery lists the folder ids of the account, so links into other accounts'
            // folders are not returned.
            QueryBuilder<EmailFolder, Long> linkQuery = getHelper()
                .getEmailFolderDao().queryBuilder();
            linkQuery.where().eq("account", accountId);
            linkQuery.selectColumns("_id");
        
            QueryBuilder<FolderMessageLink, Long> messageQuery = getHelper()
                    .getFolderMessageLinkDao().queryBuilder();
            Where<FolderMessageLink, Long> messageWhere = messageQuery.where();
            messageWhere.and(messageWhere.eq("emailMessage", emailMessage),
                    messageWhere.in("emailFolder", linkQuery));
            links = messageQuery.query();
        } catch (SQLException sqlException) {
            Log.e(TAG, "Unable to get links");
        }
        
        return links == null ? new ArrayList<FolderMessageLink>() : links;
    }

    public List<FolderMessageLink> getFolderMessageLinks(
            EmailMessage emailMessage) {
        try {
            QueryBuilder<FolderMessageLink, Long> messageQuery = getHelper()
                    .getFolderMessageLinkDao().queryBuilder();
            messageQuery.where().eq("emailMessage", emailMessage);
            return messageQuery.query();
            
        } catch (SQLException sqlException) {
            Log.e(TAG, "Unable to get links");
        }
        
        return new ArrayList<FolderMessageLink>();
    }

    /**
     * Gets the email message associated with the given 
     * folder-message link.
     * 
     * @param folderMessageLink
     * @return - the email message which the link references or null if 
     * no such message exists
     */
    public EmailMessage getEmailMessage(FolderMessageLink folderMessageLink) {
        if (folderMessageLink != null &&
            folderMessageLink.getEmailMessage() != null) {
            try {
                Dao<EmailMessage, Long> dao = 
                    getHelper().getEmailMessageDao();
                // The refresh fills the link's message object from its row, and that same object
                // is returned.
                dao.refresh(folderMessageLink.getEmailMessage());
                return folderMessageLink.getEmailMessage();
            } catch (SQLException e) {
                Log.w(TAG, "Unable to get email message associated with link, " +
                        "uid = " + folderMessageLink.getUid());
            }
        }
        return null;
    }

    /**
     * Gets the folder associated with the given 
     * folder-message link.
     * 
     * @param folderMessageLink
     * @return - the folder which the link references or null if 
     * no such folder exists
     */
    public EmailFolder getFolder(FolderMessageLink folderMessageLink) {
        if (folderMessageLink != null &&
            folderMessageLink.getEmailFolder() != null) {
            try {
                Dao<EmailFolder, Long> dao = 
                    getHelper().getEmailFolderDao();
                // The refresh fills the link's folder object from its row, and that same object is
                // returned.
                dao.refresh(folderMessageLink.getEmailFolder());
                return folderMessageLink.getEmailFolder();
            } catch (SQLException e) {
                Log.w(TAG, "Unable to get email folder associated with link, " +
                        "uid = " + folderMessageLink.getUid());
            }
        }
        return null;
    }

    /**
     * Gets all single part messages associated with the given email message
     * that have a disposition of inline.
     * 
     * @param emailMessage - to find inline single part messages for
     * @return - list of all inline single part messages associated with 
     * the email message
     */
    public List<MessageSinglePart> getInlineParts(EmailMessage emailMessage) {
        return getParts(emailMessage, "inline");
    }

    /**
     * Gets the MessageAddress associated with the given email address.
     * 
     * @param emailAddress
     * @return - message address associated with the email address or null
     * if no matches
     */
    public MessageAddress getMessageAddress(String emailAddress) {
        if (emailAddress == null) {
            Log.w(TAG, "getMessageAddress: emailAddress is null.");
            return null;
        }

        MessageAddress address = null;
        try {
            Dao<MessageAddress, Long> dao = getHelper()
                    .getMessageAddressDao();
            QueryBuilder<MessageAddress, Long> query = dao.queryBuilder();
            query.where().eq("emailAddress", new SelectArg(emailAddress));
            address = dao.queryForFirst(query.prepare());
        } catch (SQLException e) {
            Log.w(TAG, "unable to get email address: " + emailAddress);
        }
        return address;
    }

    /**
     * Gets the number of messages in this folder. If accountId is -2 
     * (all accounts), matching messages are those in a folder of 
     * type folderType from any account. If accountId is any other long, 
     * matching messages come from folderType of the account with that id only.
     * 
     * @param accountId
     * @param folderType
     * @return - number of messages matching folder type
     */
    public int getMessageCount(long accountId, int folderType) {
        // accountId -2 counts over this folder type in all accounts. Because the count filters
        // messages by id against the link subquery, a message linked to several of the chosen
        // folders is counted once.
        List<EmailFolder> folderList = new ArrayList<EmailFolder>();
        if (accountId == -2L) {
            List<EmailFolder> allFolders = getFolders(folderType);
            folderList.addAll(allFolders);
        } else {
            EmailFolder folder = getFolder(accountId, folderType);
            if (folder != null) {
                folderList.add(folder);
            }
        }
        if (folderList.isEmpty()) {
            return 0;
        }
        try {
            QueryBuilder<FolderMessageLink, Long> linkQuery = 
                    getHelper().getFolderMessageLinkDao().queryBuilder();
            linkQuery.selectColumns("emailMessage");
            linkQuery.where().in("emailFolder", folderList);
    
            QueryBuilder<EmailMessage, Long> messageQuery = 
                    getHelper().getEmailMessageDao().queryBuilder();
            messageQuery.where().in("_id", linkQuery);
            return (int) messageQuery.countOf();
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Returns the matching parts in collection order; with matchOnce, at most one. A null message
     * gives an empty list.
     */
    public ArrayList<MessageSinglePart> getMessageSinglePart(EmailMessage message, 
            Comparison comparison, boolean matchOnce) {
        
        ArrayList<MessageSinglePart> foundParts = new ArrayList<MessageSinglePart>();
        if (message != null) {
            try {
                // The message is refreshed so its parts collection is read from current rows.
                mDatabaseHelper.getEmailMessageDao().refresh(message);
                CloseableIterator<MessageSinglePart> iterator = message.getParts()
                        .closeableIterator();
                try {
                    while (iterator.hasNext()) {
                        MessageSinglePart part = iterator.next();
                        if (comparison.match(part)) {
                            foundParts.add(part);
                            if (matchOnce) {
                                break;
                            }
                        }
                    }
                } finally {
                    iterator.close();
                }
            } catch (SQLException e) {
                Log.w(TAG, "unable to get email message");
            }
        }
        return foundParts;
    }

    /**
     * Gets all single part messages associated with the given email message.
     * 
     * @param emailMessage - to find single part messages for
     * @return - list of all single part messages associated with email message
     */
    public List<MessageSinglePart> getMessageSingleParts(
            EmailMessage emailMessage) {
        List<MessageSinglePart> messageSingleParts = null;
        if (emailMessage != null) {
            try {
                QueryBuilder<MessageSinglePart, Long> queryBuilder = 
                        getHelper().getMessageSinglePartDao().queryBuilder();
                queryBuilder.where().eq("parent", emailMessage);
                messageSingleParts = queryBuilder.query();
            } catch (SQLException e) {
                Log.w(TAG, "unable to get message parts");
            }
        }
        return messageSingleParts == null ? new ArrayList<MessageSinglePart>() : 
                messageSingleParts;
    }
    
    public EmailMessage getNewEmailMessage(long messageId) {
        EmailMessage emailMessage = null;
        try {
            emailMessage = 
                getHelper().getEmailMessageDao().queryForId(messageId);
        } catch (SQLException e) {
            Log.w(TAG, "Unable to get new email message with id: " + messageId);
        }
        return emailMessage;
    }
    
    /**
     * Gets all single part messages associated with the given email message
     * that have the given disposition and a file name.
     * 
     * @param emailMessage - to find single part messages for
     * @param disposition - disposition of the parts
     * @return - list of all single part messages associated with email message
     */
    public List<MessageSinglePart> getParts(EmailMessage emailMessage,
            String disposition) {
        List<MessageSinglePart> attachmentList = null;
        if (emailMessage != null) {
            try {
                QueryBuilder<MessageSinglePart, Long> queryBuilder = 
                        getHelper().getMessageSinglePartDao().queryBuilder();
                // Only parts with a file name count, so a part with the right disposition but no
                // file name is left out.
                queryBuilder.where().eq("disposition", disposition).and()
                        .isNotNull("fileName").and().eq("parent", emailMessage);
                attachmentList = queryBuilder.query();
            } catch (SQLException e) {
                Log.w(TAG, "unable to get message parts");
            }
        }
        return attachmentList == null ? new ArrayList<MessageSinglePart>() : 
            attachmentList;
    }

    /**
     * Gets a list of all references which map to the thread root.
     * 
     * @param threadRoot - to find references for
     * @return - list of references to the thread root
     */
    public List<EmailReference> getReferences(String threadRoot) {
        if (threadRoot == null) {
            Log.w(TAG, "getReferences: threadRoot is null.");
            return new ArrayList<EmailReference>();
        }
        
        List<EmailReference> results = null;
        try {
            Dao<EmailReference, String> dao = getHelper().getEmailReferenceDao();
            QueryBuilder<EmailReference, String> query = dao.queryBuilder();
            query.where().eq("threadRoot", new SelectArg(threadRoot));
            results = query.query();
        } catch (SQLException sqlException) {
            Log.d(TAG, "Unable to get threads: " + threadRoot);
        } 
        return results == null ? new ArrayList<EmailReference>() : results; 
    }

    /**
     * Gets reply recipients.
     * 
     * @param accountId
     * @param folderType of the account with that id only.
     * @return list of the reply recipients, otherwise empty list if no folder
     * matches.
     */
    public List<MessageAddress> getReplyRecipients(long accountId, int folderType,
            String uid) {

        EmailAccount emailAccount = getEmailAccount(accountId);
        List<MessageAddress> results = null;
        if (emailAccount != null) {
            try {
                QueryBuilder<EmailFolder, Long> folderQuery = getHelper().getEmailFolderDao().queryBuilder();
                Where<EmailFolder, Long> folderWhere = folderQuery.where();
                folderWhere.and(
                        folderWhere.eq("account", emailAccount),
                        folderWhere.eq("type", folderType));
                // Only the first folder of this type in the account is used.
                EmailFolder emailFolder = folderQuery.queryForFirst();
                if (emailFolder != null) {
                    QueryBuilder<FolderMessageLink, Long> linkQuery = getHelper().getFolderMessageLinkDao().queryBuilder();
                    Where<FolderMessageLink, Long> linkWhere = linkQuery.where();
                    linkWhere.and(
                            linkWhere.eq("emailFolder", emailFolder),
                            linkWhere.eq("uid", uid));
                    linkQuery.selectColumns("emailMessage");
                    
                    QueryBuilder<MessageAddress, Long> addressQuery = getHelper().getMessageAddressDao().queryBuilder();
                    Where<MessageAddress, Long> addressWhere = addressQuery.where();
                    // Returns the addresses of types 0 through 2 of the message linked to this
                    // folder under uid, excluding the account's own address.
                    addressWhere.and(
                            addressWhere.ge("type", 0),
                            addressWhere.le("type", 2),
                            addressWhere.in("emailMessage", linkQuery),
                            addressWhere.ne("emailAddress", new SelectArg(emailAccount.getEmail())));
                    results = addressQuery.query();
                }
            } catch (SQLException sqlException) {
                Log.w(TAG, "unable to get recipients");
            }
        }
        return results == null ? new ArrayList<MessageAddress>() : results;
    }

    /**
     * Gets the thread root associated with the email message
     * that has the given Message-ID.
     *
     * @param messageId - Message-ID of the email message to find 
     * the thread root of
     * @return the thread root associated with the given email 
     * message
     */
    public String getThreadRoot(String messageId) {
        String result = null;
        EmailReference emailReference = getEmailReference(messageId);
        if (emailReference != null) {
            result = emailReference.getThreadRoot();
        }
        return result;
    }

    /**
     * getUid retrieves the uid of the link between the given message and 
     * a folder of the given type in the given account.
     * 
     * @param folderType of folder used to search for the link between the
     * folder and the message
     * @param message of the link between folder and message
     * @return uid associated with link or null if no uid exists.
     */
    public String getUid(long accountId, int folderType, EmailMessage message) {
        String uid = null;
        try {
            QueryBuilder<EmailFolder, Long> folderQuery = getHelper().getEmailFolderDao().queryBuilder();
            folderQuery.where().eq("account", accountId);
            folderQuery.selectColumns("_id");
            
            QueryBuilder<FolderMessageLink, Long> linkQuery = getHelper().getFolderMessageLinkDao().queryBuilder();
            Where<FolderMessageLink, Long> linkWhere = linkQuery.where();
            linkWhere.and(
                    linkWhere.eq("folderType", folderType),
                    linkWhere.eq("emailMessage", message),
                    linkWhere.in("emailFolder", folderQuery));
            // The link must match folderType on the link row and lie in a folder of this account,
            // and the first match is used. A found link with a null uid returns null, the same as
            // no link.
            FolderMessageLink link = linkQuery.queryForFirst();
            if (link != null) {
                uid = link.getUid();
                if (uid == null) {
                    Log.w(TAG, "null uid for folderType = " + folderType +
                            ", message = " + message.getSubject());
                }
            } else {
                Log.w(TAG, "no link for folderType = " + folderType +
                        ", message = " + message.getSubject());
            }
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get link");
        }
        return uid;
    }
    
    /**
     * Gets a list of all UIDs for the specified message and folder.
     * 
     * @param folderType of folder used to search for the link between the
     * folder and the message
     * @param message of the link between folder and message
     * @return list of UIDs associated with this
     */
    public List<String> getUids(int folderType, EmailMessage message) {
        // Searches across all accounts. Links without a uid are skipped, so the list can be
        // shorter than the number of links.
        List<String> uids = new ArrayList<String>();
	try {
            Dao<FolderMessageLink, Long> dao =
                getHelper().getFolderMessageLinkDao();
            QueryBuilder<FolderMessageLink, Long> linkQuery = dao.queryBuilder();
            Where<FolderMessageLink, Long> where = linkQuery.where();
            where.and(
                    where.eq("folderType", folderType),
                    where.eq("emailMessage", message));
            linkQuery.selectColumns("uid");
            List<FolderMessageLink> links = linkQuery.query();
            if (!links.isEmpty()) {
                for (FolderMessageLink link : links) {
                    if (link.getUid() != null) {
                        uids.add(link.getUid());
                    }
                }
            } else {
                Log.w(TAG, "no link for folderType = " + folderType +
                        ", message = " + message.getSubject());
            }
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get link");
        }
        return uids;
    }
    
    /**
     * Gets the count of the number of unique messages belonging to 
     * the universal folder.
     * 
     * @param universalFolderType
     * @return the total count of unique messages
     * belonging to the universal folder
     */
    public int getUniversalFolderMessageCount(int universalFolderType) {
        // The count comes back as a long and is truncated to int on return. A type outside 11 to
        // 16 returns 0.
        long count = 0;
	try {
	    switch (universalFolderType) {
	        case EmailFolder.FOLDER_TYPE_UNIVERSAL_INBOXES: {
                    QueryBuilder<FolderMessageLink, Long> linkQuery =
                        mDatabaseHelper.getFolderMessageLinkDao().queryBuilder();
                    linkQuery.selectColumns("emailMessage");
                    linkQuery.where().eq("folderType", EmailFolder.FOLDER_TYPE_INBOX);

                    QueryBuilder<EmailMessage, Long> messageQuery =
                            mDatabaseHelper.getEmailMessageDao().queryBuilder();
                    messageQuery.where().in("_id", linkQuery).and().eq(
                            "isUnread", Boolean.TRUE);
                    count = messageQuery.countOf();
                    break;
                }
                case EmailFolder.FOLDER_TYPE_UNIVERSAL_TODAY: {
                    // Unread messages sent since the start of today
                    Calendar today = Calendar.getInstance();
                    // This is midnight at the start of today in the default time zone. gt makes
                    // the bound exclusive, so a message sent exactly at midnight is not counted.
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);
                    QueryBuilder<FolderMessageLink, Long> linkQuery =
                        mDatabaseHelper.getFolderMessageLinkDao().queryBuilder();
                    linkQuery.selectColumns("emailMessage");
                    linkQuery.where().eq("folderType", EmailFolder.FOLDER_TYPE_INBOX);

                    QueryBuilder<EmailMessage, Long> messageQuery =
                            mDatabaseHelper.getEmailMessageDao().queryBuilder();
                    messageQuery.where().in("_id", linkQuery).and().gt(
                            "sentDate", today.getTime()).and().eq(
                            "isUnread", Boolean.TRUE);
                    count = messageQuery.countOf();
                    break;
                }
                case EmailFolder.FOLDER_TYPE_UNIVERSAL_UNREAD: {
                    QueryBuilder<FolderMessageLink, Long> linkQuery =
                        mDatabaseHelper.getFolderMessageLinkDao().queryBuilder();
                    linkQuery.selectColumns("emailMessage");
                    linkQuery.where().eq("folderType", EmailFolder.FOLDER_TYPE_INBOX);

                    QueryBuilder<EmailMessage, Long> messageQuery =
                            mDatabaseHelper.getEmailMessageDao().queryBuilder();
                    messageQuery.where().in("_id", linkQuery).and().eq(
                            "isUnread", Boolean.TRUE);
                    count = messageQuery.countOf();
                    break;
                }
                case EmailFolder.FOLDER_TYPE_UNIVERSAL_DRAFTS: {
                    QueryBuilder<FolderMessageLink, Long> linkQuery =
                        mDatabaseHelper.getFolderMessageLinkDao().queryBuilder();
                    linkQuery.selectColumns("emailMessage");
                    linkQuery.where().eq("folderType", EmailFolder.FOLDER_TYPE_DRAFTS);
                    // This case counts link rows of folder type 2, not distinct messages, and does
                    // not check the unread flag.
                    count = linkQuery.countOf();
                    break;
                }
                case EmailFolder.FOLDER_TYPE_UNIVERSAL_SENT: {
                    QueryBuilder<FolderMessageLink, Long> linkQuery =
                        mDatabaseHelper.getFolderMessageLinkDao().queryBuilder();
                    linkQuery.selectColumns("emailMessage");
                    linkQuery.where().eq("folderType", EmailFolder.FOLDER_TYPE_SENT_MAIL);

                    QueryBuilder<EmailMessage, Long> messageQuery =
                            mDatabaseHelper.getEmailMessageDao().queryBuilder();
                    messageQuery.where().in("_id", linkQuery).and().eq(
                            "isUnread", Boolean.TRUE);
                    count = messageQuery.countOf();
                    break;
                }
                case EmailFolder.FOLDER_TYPE_UNIVERSAL_IMPORTANT_AND_UNREAD: {
                    QueryBuilder<FolderMessageLink, Long> linkQuery =
                        mDatabaseHelper.getFolderMessageLinkDao().queryBuilder();
                    linkQuery.selectColumns("emailMessage");
                    linkQuery.where().eq("folderType", EmailFolder.FOLDER_TYPE_IMPORTANT_ITEMS);

                    QueryBuilder<EmailMessage, Long> messageQuery =
                            mDatabaseHelper.getEmailMessageDao().queryBuilder();
                    messageQuery.where().in("_id", linkQuery).and().eq(
                            "isUnread", Boolean.TRUE);
                    count = messageQuery.countOf();
                    break;
                }
                default:
                    break;
            }
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }
        return (int)count;
    }

    /**
     * Gets whether the folder of the given type in this account contains no
     * messages.
     * 
     * @param folderType to check in this account
     * @return true if no folder with folderType exists in the account or it
     *  contains no message links, otherwise false
     */
    public boolean isFolderEmpty(long accountId, int folderType) {
        EmailFolder folder = getFolder(accountId, folderType);
        // result starts as true, so a missing folder and a failed query both report empty.
        boolean result = true;
        if (folder != null) {
            try {
                Dao<FolderMessageLink, Long> dao = getHelper().getFolderMessageLinkDao();
                QueryBuilder<FolderMessageLink, Long> query = dao.queryBuilder();
                query.where().eq("emailFolder", folder);
                FolderMessageLink link = dao.queryForFirst(query.prepare());
                if (link != null) {
                    result = false;
                }
            } catch (SQLException exception) {
                Log.e(TAG, "Unable to check if folder " + folderType + " is empty");
            }
        }
        return result;
    }

    /**
     * True when message2 has a link into any folder that message1 is linked to. False on error.
     */
    public boolean isSameFolder(EmailMessage message1, EmailMessage message2) {
        boolean result = false;
        try {
            QueryBuilder<FolderMessageLink, Long> folderQuery1 =
                    getHelper().getFolderMessageLinkDao().queryBuilder();
            folderQuery1.where().eq("emailMessage", message1);
            folderQuery1.selectColumns("emailFolder");
    
            QueryBuilder<FolderMessageLink, Long> folderQuery2 =
                    getHelper().getFolderMessageLinkDao().queryBuilder();
            Where<FolderMessageLink, Long> linkWhere = folderQuery2.where();
            linkWhere.and(
                    linkWhere.eq("emailMessage", message2),
                    linkWhere.in("emailFolder", folderQuery1));
            List<FolderMessageLink> links = folderQuery2.query();
            result = links.size() > 0;
            
            Log.i(TAG, "isSameFolder: message1 id = " + message1.getId() +
                    ", message2 id = " + message2.getId() + ", result = " + result);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get links");
        }
        return result;
    }
    
    // Returns the first folder of the message whose type is not 5, else the last one
    EmailFolder selectFolder(EmailMessage message) {
        // Returns null when the message has no folder links. When every folder is of type 5, the
        // last one in query order is returned.
        List<EmailFolder> folders = getFolders(message);
        EmailFolder folder = null;
        for (int i = 0; i < folders.size(); i++) {
            folder = folders.get(i);
            if (folder.getType() != EmailFolder.FOLDER_TYPE_ALL_MAIL) {
                break;
            }
        }
        return folder;
    }
    
    /**
     * Updates the cloud file account in the database with the given CloudFileAccount,
     * or creates if the CloudFileAccount does not exist in the database.
     * 
     * @param cloudFileAccount to be updated
     * @return - true if the account was created or updated, false otherwise
     */
    public boolean updateCloudFileAccount(CloudFileAccount cloudFileAccount) {
        try {
            Dao.CreateOrUpdateStatus status = 
                    getHelper().getCloudFileAccountDao().createOrUpdate(cloudFileAccount);
            return status.isCreated() || status.isUpdated();
        } catch (SQLException sqlException) {
            Log.d(TAG, "Unable to create cloud file account: " +
                    cloudFileAccount.getId());
        } 
        return false;
    }

    /**
     * Updates the email account in the database with the given EmailAccount.
     */
    public void updateEmailAccount(EmailAccount emailAccount) {
        try {
            getHelper().getEmailAccountDao().update(emailAccount);
        } catch (SQLException sqlException) {
            Log.d(TAG, "Unable to update an email account: " + emailAccount.getName(),
                    sqlException);
        }
    }
    
    /**
     * Updates the email message in the database with the given EmailMessage.
     * 
     * @param emailMessage
     * @return - the number of modifications
     */
    public int updateEmailMessage(EmailMessage emailMessage) {
        int result = 0;
        try {
            Dao<EmailMessage, Long> dao = getHelper().getEmailMessageDao();
            result = dao.update(emailMessage);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to update email message");
        }
        return result;
    }
    
    /**
     * Sets the thread root of the email messages with the given Message-ID.
     * 
     * @param messageId Message-ID of the messages to update
     * @param threadRoot the new thread root
     * @return the number of modifications
     */
    public int updateEmailMessageThreadRoot(String messageId, String threadRoot) {
        if (messageId == null) {
            Log.w(TAG, "updateEmailMessageThreadRoot: messageId is null.");
            return 0;
        }
        int result = 0;
        try {
            Dao<EmailMessage, Long> dao = getHelper().getEmailMessageDao();
            UpdateBuilder<EmailMessage, Long> updateBuilder = dao.updateBuilder();
            updateBuilder.updateColumnValue("threadRoot", threadRoot);
            updateBuilder.where().eq("messageId", new SelectArg(messageId));
            result = updateBuilder.update();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to update the thread root: " + threadRoot);
        }
        return result;
    }

    /**
     * Updates the email folder in the database with the given EmailFolder.
     * 
     * @param emailFolder
     * @return - the number of modifications
     */
    public int updateFolder(EmailFolder emailFolder) {
        int result = 0;
        try {
            result = getHelper().getEmailFolderDao().update(emailFolder);
        } catch (SQLException e) {
            Log.d(TAG, "Unable to update an email folder: " + emailFolder.getDisplayName(), e);
        }
        return result;
    }

    /**
     * Updates the folder-message link in the database with the given 
     * FolderMessageLink.
     * 
     * @param emailFolderMessageLink
     * @return - the number of modifications
     */
    public int updateFolderMessageLink(FolderMessageLink emailFolderMessageLink) {
        int result = 0;
        try {
            Dao<FolderMessageLink, Long> dao = 
                getHelper().getFolderMessageLinkDao();
            result = dao.update(emailFolderMessageLink);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to update folder-message link");
        }
        return result;
    }

    /**
     * Updates the single part message in the database with the given newly
     * edited MessageSinglePart.
     * 
     * @param messageSinglePart
     * @return - the number of modifications
     */
    public int updateMessageSinglePart(MessageSinglePart messageSinglePart) {
        int result = 0;
        try {
            Dao<MessageSinglePart, Long> dao = 
                getHelper().getMessageSinglePartDao();
            result = dao.update(messageSinglePart);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to update single part message");
        }
        return result;
    }
    
    // Returns the list of remaining threads
    List<EmailMessage> updateThreadCounts(final EmailFolder emailFolder, 
            final List<EmailMessage> threads) {
        
	// Zeroes threadCount for every message in threads that has a link in emailFolder. It then
	// returns the messages of threads that have no link there, newest first. The outcome depends
	// on the number of rows updated: 0 returns threads itself, fewer than threads.size() queries
	// the rest, and threads.size() or more returns an empty list. For example, 5 messages with 3
	// linked here update 3 rows and return the other 2. On error an empty list is returned.
	List<EmailMessage> remainingThreads = null;
	try {
            QueryBuilder<FolderMessageLink, Long> linkQuery =
                getHelper().getFolderMessageLinkDao().queryBuilder();
            Where<FolderMessageLink, Long> where = linkQuery.where();
            where.and(
                    where.eq("emailFolder", emailFolder),
                    where.in("emailMessage", threads));
            // This subquery yields the ids of messages linked to this folder. It is reused below
            // with notIn to find the messages outside it.
            linkQuery.selectColumns("emailMessage");
    
            UpdateBuilder<EmailMessage, Long> updateBuilder =
                    getHelper().getEmailMessageDao().updateBuilder();
	    updateBuilder.updateColumnValue("threadCount", 0);
	    updateBuilder.where().in("_id",  linkQuery);
            int updatedThreads = updateBuilder.update();
            if (updatedThreads > 0) {
                if (updatedThreads < threads.size()) {
                    Log.i(TAG, "updated threads in folder = " + updatedThreads +
                            ", threads = " + threads.size());
                    QueryBuilder<FolderMessageLink, Long> outsideLinkQuery =
                        getHelper().getFolderMessageLinkDao().queryBuilder();
                    Where<FolderMessageLink, Long> outsideWhere = outsideLinkQuery.where();
                    outsideWhere.and(
                            outsideWhere.in("emailMessage", threads),
                            outsideWhere.notIn("emailMessage", linkQuery));
                    outsideLinkQuery.selectColumns("emailMessage");

                    Dao<EmailMessage, Long> messageDao = getHelper()
                        .getEmailMessageDao();
                    QueryBuilder<EmailMessage, Long> messageQuery = 
                            messageDao.queryBuilder();
                    // The remaining messages are read fresh from the table and sorted by sentDate
                    // descending, the same order as getEmailMessageThreads.
                    messageQuery.where().in("_id", outsideLinkQuery);
                    messageQuery.orderBy("sentDate", false);
                    remainingThreads = messageQuery.query();
                } else {
                    Log.i(TAG, "updated all threads in the same folder");
                }
            } else {
                // Nothing updated: all threads remain
                remainingThreads = threads;
            }
	} catch (SQLException e) {
            Log.d(TAG, "Unable to update thread counts: folder = " +
                    emailFolder.getType());
        }
	return remainingThreads == null ? new ArrayList<EmailMessage>() : 
            remainingThreads;
    }

    /**
     * Updates the thread root value for the email message specified by 
     * the Message-ID. If no email message is updated, an email reference 
     * is created or updated. If both an email message and email reference 
     * exist, only the message is updated.
     * 
     * @param messageId - the Message-ID of the email to update
     * the thread root for
     * @param threadRoot - the thread root to update
     * @return the number of rows affected, or 0 on error
     */
    public int updateThreadRoot(String messageId, String threadRoot) {
        // Messages with this Message-ID get the new root first. Only when no message was updated
        // is the reference row created or updated. For example, two stored messages with this id
        // return 2 and leave the reference untouched.
        int result = updateEmailMessageThreadRoot(messageId, threadRoot);
        if (result == 0) {
            result = createOrUpdateThreadRoot(messageId, threadRoot);
        }
        return result;
    }

    /**
     * Walks the thread newest first. Each round picks a folder from the newest remaining message
     * and stores the full thread size as that message's count. It then zeroes threadCount on the
     * other remaining messages in the same folder and continues with the messages outside it. For
     * example, 6 messages with 4 in folder A and 2 in folder B, the newest being in A: the newest
     * in A gets 6 and the other 3 in A get threadCount 0. Then the newest in B gets 6 and the
     * other one in B gets 0. Returns the sum of rows updated for the top messages.
     */
    public int updateTopOfThread(String threadRoot) {
        Log.d(TAG, "updateTopOfThread: " + threadRoot);
        List<EmailMessage> threads = getEmailMessageThreads(threadRoot, null);
        int threadCount = threads.size();
        Log.i(TAG, "threadCount = " + threadCount);

        EmailFolder previousFolder = null;
        int result = 0;
        try {
            Dao<EmailMessage, Long> dao = getHelper().getEmailMessageDao();
            while (threads.size() > 0) {
                // select folder based upon priority
                EmailFolder emailFolder = selectFolder(threads.get(0));
                if (emailFolder != null) {
                    Log.i(TAG, "threads = " + threads.size() +
                            ", folderType = " + emailFolder.getType());
                    boolean proceed = true;
                    // The first round always sets a top message. From the second round on, one is
                    // set only when neither the previous folder nor this one is of type 5.
                    if (previousFolder != null) {
                        proceed = previousFolder.getType() != EmailFolder.FOLDER_TYPE_ALL_MAIL
                                && emailFolder.getType() != EmailFolder.FOLDER_TYPE_ALL_MAIL;
                    }
                    // Skip the top of thread when either folder is of type 5
                    if (proceed) {
                        // The top message is removed from the list before updateThreadCounts, so
                        // its threadCount is not zeroed along with the others.
                        EmailMessage threadMessage = threads.remove(0);
                        threadMessage.setMessageCount(threadCount);
                        result = result + dao.update(threadMessage);
                        Log.i(TAG, "topOfThread: " + threadMessage.getSubject() +
                                ", messageId = " + threadMessage.getId() +
                                ", threadCount = " + threadMessage.getMessageCount());
                    }
                    // Zero out the thread counts for the remaining thread
                    // messages
                    threads = updateThreadCounts(emailFolder, threads);
                    Log.i(TAG, "remaining threads = " + threads.size());
                    previousFolder = emailFolder;
                } else {
                    Log.w(TAG, "thread does not belong to any folder");
                    // A message linked to no folder is dropped, so the list still shrinks.
                    threads.remove(0);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Unable to update top of thread: " + threadRoot);
        }
        return result;
    }

    /**
     * Same walk as updateTopOfThread(String), but the first round uses the given folder instead of
     * the newest message's own. Later folders are picked inline: the first folder of the next
     * message that is not of type 5, or its last folder when all are type 5.
     */
    public int updateTopOfThread(EmailFolder emailFolder, String threadRoot) {
        List<EmailMessage> threads = getEmailMessageThreads(threadRoot, null);
        int threadCount = threads.size();
        Log.i(TAG, "threadCount = " + threadCount);

        int result = 0;
        try {
            Dao<EmailMessage, Long> dao = getHelper().getEmailMessageDao();
            boolean proceed = true;
            while (threads.size() > 0) {
                Log.i(TAG, "threads = " + threads.size() +
                        ", folderType = " + emailFolder.getType());
                if (proceed) {
                    EmailMessage threadMessage = threads.remove(0);
                    threadMessage.setMessageCount(threadCount);
                    result = result + dao.update(threadMessage);
                    Log.i(TAG, "topOfThread: " + threadMessage.getSubject() +
                            ", messageId = " + threadMessage.getId() +
                            ", threadCount = " + threadMessage.getMessageCount());
                }
                // Zero out the thread counts for the remaining thread
                // messages
                threads = updateThreadCounts(emailFolder, threads);
                if (threads.size() > 0) {
                    Log.i(TAG, "remaining threads = " + threads.size());
                    List<EmailFolder> folders = getFolders(threads.get(0));
                    int folderCount = folders.size();
                    if (folderCount > 0) {
                        // This must be read before emailFolder is reassigned below, since it
                        // describes the folder just handled.
                        boolean previousNotType5 = emailFolder.getType() != EmailFolder.FOLDER_TYPE_ALL_MAIL;
                        // Prefer the first folder whose type is not 5
                        if (folderCount != 1) {
                            for (int i = 0; i < folderCount; i++) {
                                emailFolder = folders.get(i);
                                if (emailFolder.getType() != EmailFolder.FOLDER_TYPE_ALL_MAIL) {
                                    break;
                                }
                            }
                        } else {
                            emailFolder = folders.get(0);
                        }
                        // The next round sets a top message only when both the folder just handled
                        // and the newly picked one are not of type 5.
                        proceed = previousNotType5 && emailFolder.getType() != EmailFolder.FOLDER_TYPE_ALL_MAIL;
                    } else {
                        Log.w(TAG, "thread does not belong to any folder");
                        threads.remove(0);
                    }
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Unable to update top of thread: " + threadRoot);
        }
        return result;
    }

    /**
     * Updates the unread message count for an email folder.
     * This is the number of messages within the folder that
     * have not been read.
     *
     * @param accountId
     * @param folderType
     * @return - count of unread messages
     */
    public int updateUnreadMessageCount(long accountId, int folderType) {
        EmailFolder emailFolder = getFolder(accountId, folderType);
        int result = 0;
        if (emailFolder != null) {
            try {
                QueryBuilder<FolderMessageLink, Long> linkQuery = 
                    getHelper().getFolderMessageLinkDao().queryBuilder();
                linkQuery.where().eq("emailFolder", emailFolder);
                linkQuery.selectColumns("emailMessage");
                
                QueryBuilder<EmailMessage, Long> messageQuery =
                        mDatabaseHelper.getEmailMessageDao().queryBuilder();
                // The join limits the counted messages to those linked to this folder.
                messageQuery.join(linkQuery);
                // Folders of type 2 count all their messages
                if (folderType != EmailFolder.FOLDER_TYPE_DRAFTS) {
                    // Folder type 2 counts all its messages; every other type counts only unread
                    // ones.
                    messageQuery.where().eq("isUnread", Boolean.TRUE);
                }
                result = (int) messageQuery.countOf();
                
                emailFolder.setUnreadMessageCount(result);
                Log.i(TAG, "Unread message count = " + result);
                // The count is stored on the folder row as well as returned. An update failure is
                // only logged by updateFolder.
                updateFolder(emailFolder);
            } catch (SQLException e) {
                Log.w(TAG, "Unable to get unread message count for folderType = " +
                        emailFolder.getType());
            }
        } else {
            Log.w(TAG, "No folder specified");
        }
        return result;
    }

    /**
     * Gets the email account associated with the given
     * email message in the specified folder.
     * 
     * If exactly one link to the email message exists,
     * the account associated with that link is returned.
     * Otherwise, the email address of each email account
     * is compared with message addresses.
     * 
     * @param folderType
     * @param emailMessage
     * @return the matching account, or null if none matches
     */
    public EmailAccount getEmailAccountForMessage(int folderType, 
            EmailMessage emailMessage) {
        // With folderType -1 the links are not narrowed by folder type; the one-argument overload
        // passes -1.
        try {
            QueryBuilder<FolderMessageLink, Long> linkQuery = 
                    getHelper().getFolderMessageLinkDao().queryBuilder();
            linkQuery.selectColumns("emailFolder");
            Where<FolderMessageLink, Long> where = linkQuery.where();
            where.eq("emailMessage", new SelectArg(emailMessage));
            if (folderType != -1) {
                where.and().eq("folderType", new SelectArg(folderType));
            }
        
            List<FolderMessageLink> links = linkQuery.query();
            // Exactly one link decides the account. The folder and the account are refreshed so
            // getAccount and the account's fields come from their rows.
            if (links.size() == 1) {
                EmailFolder emailFolder = links.get(0).getEmailFolder();
                getHelper().getEmailFolderDao().refresh(emailFolder);
                EmailAccount emailAccount = emailFolder.getAccount();
                getHelper().getEmailAccountDao().refresh(emailAccount);
                return emailAccount;
            } else {
                // Map of email addresses to accounts
                Map<String, EmailAccount> emailAccountMap =
                        new HashMap<String, EmailAccount>();
                
                // With several links, only their accounts are candidates, keyed by email address,
                // and a later account with the same address replaces an earlier one. With no
                // links, every stored account is a candidate.
                if (!links.isEmpty()) {
                    // The link query runs a second time here and returns the same rows as links.
                    for (FolderMessageLink link : linkQuery.query()) {
                        EmailFolder emailFolder = link.getEmailFolder();
                        getHelper().getEmailFolderDao().refresh(emailFolder);
                        EmailAccount emailAccount = emailFolder.getAccount();
                        getHelper().getEmailAccountDao().refresh(emailAccount);
                        emailAccountMap.put(emailAccount.getEmail(), emailAccount);
                    }
                } else {
                    // No links: consider all accounts
                    for (EmailAccount emailAccount : getEmailAccounts()) {
                        emailAccountMap.put(emailAccount.getEmail(), emailAccount);
                    }
                }
                
                // Locate the best account based upon sender/recipients
                if (folderType != EmailFolder.FOLDER_TYPE_SENT_MAIL) {
                    // For any folderType other than 4, including -1, the match order is:
                    // delivered-to address, then addresses of type 1, 2 and 3, then the From
                    // address. The first address naming a candidate account wins.
                    if (emailMessage.getDeliveredTo() != null) {
                        String address = emailMessage.getDeliveredTo();
                        if (emailAccountMap.containsKey(address)) {
                            return emailAccountMap.get(address);
                        }
                    }
                    for (MessageAddress messageAddress : getAddresses(emailMessage,
                            1)) {
                        String address = messageAddress.getEmailAddress();
                        if (emailAccountMap.containsKey(address)) {
                            return emailAccountMap.get(address);
                        }
                    }
                    for (MessageAddress messageAddress : getAddresses(emailMessage,
                            2)) {
                        String address = messageAddress.getEmailAddress();
                        if (emailAccountMap.containsKey(address)) {
                            return emailAccountMap.get(address);
                        }
                    }
                    for (MessageAddress messageAddress : getAddresses(emailMessage,
                            3)) {
                        String address = messageAddress.getEmailAddress();
                        if (emailAccountMap.containsKey(address)) {
                            return emailAccountMap.get(address);
                        }
                    }
                    if (emailMessage.getFrom() != null) {
                        String address = emailMessage.getFrom().getEmailAddress();
                        if (emailAccountMap.containsKey(address)) {
                            return emailAccountMap.get(address);
                        }
                    }
                } else {
                    // For folderType 4, the From address is tried right after delivered-to and
                    // before address types 1, 2 and 3.
                    if (emailMessage.getDeliveredTo() != null) {
                        String address = emailMessage.getDeliveredTo();
                        if (emailAccountMap.containsKey(address)) {
                            return emailAccountMap.get(address);
                        }
                    }
                    if (emailMessage.getFrom() != null) {
                        String address = emailMessage.getFrom().getEmailAddress();
                        if (emailAccountMap.containsKey(address)) {
                            return emailAccountMap.get(address);
                        }
                    }
                    for (MessageAddress messageAddress : getAddresses(emailMessage,
                            1)) {
                        String address = messageAddress.getEmailAddress();
                        if (emailAccountMap.containsKey(address)) {
                            return emailAccountMap.get(address);
                        }
                    }
                    for (MessageAddress messageAddress : getAddresses(emailMessage,
                            2)) {
                        String address = messageAddress.getEmailAddress();
                        if (emailAccountMap.containsKey(address)) {
                            return emailAccountMap.get(address);
                        }
                    }
                    for (MessageAddress messageAddress : getAddresses(emailMessage,
                            3)) {
                        String address = messageAddress.getEmailAddress();
                        if (emailAccountMap.containsKey(address)) {
                            return emailAccountMap.get(address);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get email account for message: " + emailMessage.getId());
        }
        // Returned when no address matches a candidate account, or after a SQLException.
        return null;
    }

    /**
     * Gets emails based on the following criteria:
     * 
     * @param accountId to be queried
     * @param folderType to be searched from
     * @param searchDate as the upper bound (exclusive) for the timespan of
     * the message search
     * @param maxMessages to limit the max number of messages to return to the
     * caller. No max applied if not positive.
     * @param topOfThread to dedupe the return set
     * @return a list of the maximum elements that meet the supplied search
     * criteria. Empty list otherwise
     */
    public List<EmailMessage> getEmailMessages(long accountId, int folderType,
            Date searchDate, long maxMessages, boolean topOfThread) {
        return getEmailMessages(accountId, folderType, null, searchDate,
            0, maxMessages, topOfThread);
    }

    /**
     * Gets emails based on the following criteria:
     * 
     * @param accountId to be queried, -2 for all accounts
     * @param folderType to be searched from
     * @param startDate is the lower bound (inclusive) for the timespan to search
     * @param endDate is the upper bound (exclusive) for the timespan to search
     * @param filter bit flags: 1 unread, 2 read, 4 flagged, 8 not flagged
     * @param maxMessages to limit the max number of messages to return to the
     * caller. No max applied if not positive.
     * @param topOfThread to dedupe the return set
     * @return a list of the maximum elements that meet the supplied search
     * criteria. Empty list otherwise
     */
    public List<EmailMessage> getEmailMessages(long accountId, int folderType,
            Date startDate, Date endDate, int filter, long maxMessages, 
            boolean topOfThread) {
        // linkQuery yields the ids of messages linked to the chosen folders. messageQuery adds the
        // thread, date and flag filters, orders newest first and applies the limit.
        List<EmailMessage> messages = new ArrayList<EmailMessage>();
        
        try {
            List<EmailFolder> folderList = new ArrayList<EmailFolder>();
            // accountId -2 takes the folder of this type from every account; any other id takes at
            // most one folder.
            if (accountId == -2L) {
                List<EmailFolder> folders = getFolders(folderType);
                folderList.addAll(folders);
            } else {
                EmailFolder folder = getFolder(accountId, folderType);
                if (folder != null) {
                    folderList.add(folder);
                }
            }
            if (folderList.isEmpty()) return new ArrayList<EmailMessage>();

            Pattern pattern = Pattern.compile("\\d+");
            QueryBuilder<FolderMessageLink, Long> linkQuery = 
                    mDatabaseHelper.getFolderMessageLinkDao().queryBuilder();
            linkQuery.selectColumns("emailMessage");
            Where<FolderMessageLink, Long> linkWhere = linkQuery.where();
            // Each folder adds exactly one clause: its folder match, ANDed with a uid lower bound
            // when its last uid is all digits. or(folderList.size()) then ORs these clauses. For
            // example, folder A with last uid 120 and folder B with none give (folder = A AND
            // CAST(uid AS INTEGER) >= 120) OR folder = B.
            for (EmailFolder folder : folderList) {
                linkWhere.eq("emailFolder", folder);
                String uid = folder.getLastUid();
                // The digits-only check keeps the integer cast to uids that are plain decimal
                // numbers. A non-numeric last uid adds no bound.
                if (uid != null && pattern.matcher(uid).matches()) {
                    linkWhere.and().raw("CAST(uid AS INTEGER) >= ?", 
                           new SelectArg("uid", uid));
                }
                Log.d(TAG, "- last uid: " + uid);
            }
            linkWhere.or(folderList.size()); // folderType combined (or) query
            
            QueryBuilder<EmailMessage, Long> messageQuery = 
                    mDatabaseHelper.getEmailMessageDao().queryBuilder();
            Where<EmailMessage, Long> where = messageQuery.where();

            // topOfThread keeps messages that have no thread root, plus thread messages whose
            // threadCount is above 0.
            if (topOfThread) {
                // Use thread counts only
                where.and(where.in("_id", linkQuery),
                        where.or(where.isNull("threadRoot"), 
                        where.gt("threadCount", 0)));
            } else {
                where.in("_id", linkQuery);
            }

	    // endDate is an exclusive upper bound; startDate below is an inclusive lower bound.
	    if (endDate != null) {
		where.and().lt("sentDate", endDate);
            }
            
            if (startDate != null) {
                where.and().ge("sentDate", startDate);
            }
            
            // Each set bit adds an AND clause. For example, filter 5 asks for unread and flagged
            // messages. Setting both 1 and 2, or both 4 and 8, leaves no message matching.
            if (filter != 0) {
                if ((filter & 1) == 1) {
                    where.and().eq("isUnread", Boolean.TRUE);
                }
                
                if ((filter & 2) == 2) {
                    where.and().eq("isUnread", Boolean.FALSE);
                }
                
                if ((filter & 4) == 4) {
                    where.and().eq("isFlagged", Boolean.TRUE);
                }
                
                if ((filter & 8) == 8) {
                    where.and().eq("isFlagged", Boolean.FALSE);
                }
            }

            // Set the maximum number of messages to return
            if (maxMessages > 0) {
                messageQuery.limit(maxMessages);
            }

            // set query to sort results
            messageQuery.orderBy("sentDate", false); // descending order

            // With topOfThread, duplicates are removed after the limit is applied, so fewer than
            // maxMessages messages can come back.
            messages.addAll(messageQuery.query());
            
            if (topOfThread) {
                // messages is sorted newest first, so the message kept for each thread root is its
                // newest.
                removeDuplicateThreadRoot(messages);
            }
        } catch (Exception exception) {
	    Log.e(TAG, "unable to perform query", exception);
        }
        return messages;
    }
    
    /**
     * Gets all emails in the given folders which match searchValue in the
     * fields selected by searchTerm, in descending order by date.
     * 
     * @param accountId -2 for all accounts
     * @param folderType
     * @param searchTerm bit flags: 1 subject, 2 sender, 4 recipients, 8 body
     * @param searchValue
     * @param searchDate as the upper bound (exclusive) for the timespan to search
     * @param maxMessages to limit the max number of messages to return to the
     * caller. No max applied if not positive.
     * @return a list of the retrieved matched results
     */
    public List<EmailMessage> getEmailMessages(long accountId, int folderType,
            int searchTerm, String searchValue, Date searchDate,
            long maxMessages, boolean topOfThread) {
        // messageQuery selects the ids of messages matching the chosen fields. resultQuery keeps
        // those ids that are linked to the chosen folders, then applies the date bound, the order
        // and the limit. searchValue must be non-null: it is escaped outside the try block, so a
        // null throws to the caller.
        List<EmailMessage> messages = new ArrayList<EmailMessage>();

        // The value is wrapped in % on both sides so it matches anywhere in the field, after %, _
        // and backslash in it get a backslash in front. For example, a_b becomes %a\_b%.
        String src = "%" + escapedLikeArg(searchValue) + "%";
        
        try {
            long startTime = System.currentTimeMillis();
            QueryBuilder<EmailMessage, Long> messageQuery =
                mDatabaseHelper.getEmailMessageDao().queryBuilder();
            Where<EmailMessage, Long> where = messageQuery.where();
            // Counts the clauses pushed on where, so that where.or(criteria) combines exactly that
            // many.
            int criteria = 0;

            // 1. Sender or recipient addresses
            if ((searchTerm & 2) == 2
                    || (searchTerm & 4) == 4) {
                // Address type 0 is searched for bit 2; types 1, 2 and 3 are searched for bit 4.
                List<Integer> addressTypes = new ArrayList<Integer>(4);
                
                // 1A. Search From address both by personal name and email
                if ((searchTerm & 2) == 2) {
                    Log.d(TAG, "search from");
                    addressTypes.add(0);
                }
                
                // 1B. Search To, CC, BCC addresses both by personal name and email
                if ((searchTerm & 4) == 4) {
                    Log.d(TAG, "search to/cc/bcc");
                    addressTypes.add(1);
                    addressTypes.add(2);
                    addressTypes.add(3);
                }
                // Address matches look at both the address and the personal name, limited to the
                // collected types. The subquery yields the ids of the owning messages.
                QueryBuilder<MessageAddress, Long> addressQuery =
                        mDatabaseHelper.getMessageAddressDao().queryBuilder();
                addressQuery.selectColumns("emailMessage");
                addressQuery.where().raw("emailAddress LIKE ? ESCAPE '\\'",
                        new SelectArg("emailAddress", src)).or().raw(
                        "personalName LIKE ? ESCAPE '\\'",
                        new SelectArg("personalName", src)).and().in("type",
                        addressTypes);
                where.in("_id", addressQuery); // criteria 1
                criteria++;
            }

            // 2. Search subject
            if ((searchTerm & 1) == 1) {
                Log.d(TAG, "search subject");
                where.raw("subject LIKE ? ESCAPE '\\'", new SelectArg("subject", src));
                criteria++;
            }

            // Combine the criteria with or
            boolean andCondition = criteria > 0;
            // The address and subject clauses are joined with OR into one clause.
            if (andCondition) {
                where.or(criteria);
            }
            
            if (topOfThread) {
                // Use thread counts only
                where.isNull("threadRoot").or().gt("threadCount", 0);
                // When a search clause is present, and(2) combines it with the top-of-thread
                // clause. Without one, the top-of-thread clause stands alone.
                if (andCondition) {
                    where.and(2);
                }
            }

            // No criteria at all: clear the query
            if (!topOfThread && !andCondition) {
                // With neither search fields nor topOfThread, the builder is reset, leaving
                // messageQuery with no WHERE.
                messageQuery.reset();
            }
            
            // 3. Or Body
            if ((searchTerm & 8) == 8) {
                Log.d(TAG, "search body");
                QueryBuilder<MessageSinglePart, Long> partQuery =
                    mDatabaseHelper.getMessageSinglePartDao().queryBuilder();
                partQuery.selectColumns("_id");
                partQuery.where().raw("htmlText LIKE ? ESCAPE '\\'",
                        new SelectArg("htmlText", src)).or().raw(
                        "plainText LIKE ? ESCAPE '\\'", new SelectArg("plainText", src));
                // joinOr joins the part rows and ORs the part condition with what where already
                // holds. A body match is therefore an alternative to the subject and address
                // matches, not an extra requirement.
                messageQuery.joinOr(partQuery);
            }
            
            List<EmailFolder> folderList = new ArrayList<EmailFolder>();
            if (accountId == -2L) {
                List<EmailFolder> folders = getFolders(folderType);
                folderList.addAll(folders);
            } else {
                EmailFolder folder = getFolder(accountId, folderType);
                if (folder != null) {
                    folderList.add(folder);
                }
            }
            // If the account has no folder of this type, an empty list is returned before any
            // search runs.
            if (folderList.isEmpty()) {
                return new ArrayList<EmailMessage>();
            }

            Pattern pattern = Pattern.compile("\\d+");
            QueryBuilder<FolderMessageLink, Long> linkQuery = 
                    mDatabaseHelper.getFolderMessageLinkDao().queryBuilder();
            linkQuery.selectColumns("emailMessage");
            Where<FolderMessageLink, Long> linkWhere = linkQuery.where();
            for (EmailFolder folder : folderList) {
                linkWhere.eq("emailFolder", folder);
                String uid = folder.getLastUid();
                if (uid != null && pattern.matcher(uid).matches()) {
                    linkWhere.and().raw("CAST(uid AS INTEGER) >= ?", 
                           new SelectArg("uid", uid));
                }
                Log.d(TAG, "- last uid: " + uid);
            }
            linkWhere.or(folderList.size()); // folderType combined (or) query
            
            QueryBuilder<EmailMessage, Long> resultQuery = 
                    mDatabaseHelper.getEmailMessageDao().queryBuilder();
            // Only _id is selected, so messageQuery can serve as the IN subquery of resultQuery.
            messageQuery.selectColumns("_id");
            Where<EmailMessage, Long> resultWhere = resultQuery.where();
            resultWhere.in("_id", messageQuery);
            // The join keeps only messages linked to one of the chosen folders. Where a folder's
            // last uid is all digits, it also requires a uid at or above that value.
            resultQuery.join(linkQuery);
            
            if (searchDate != null) {
                resultWhere.and().lt("sentDate", searchDate);
            }
            
            // set query to sort results
            resultQuery.orderBy("sentDate", false); // descending order

            // Set the maximum number of messages to return
            if (maxMessages > 0) {
                // The limit applies to the outer query, after the folder and date filters, on rows
                // ordered newest first.
                resultQuery.limit(maxMessages);
            }

            Log.d(TAG, "search query: " + src);
            messages = resultQuery.query();
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d(TAG, "Elapsed time for email search: " + elapsedTime);
            Log.d(TAG, "Number of messages found: " + messages.size());
        } catch (Exception e) {
            Log.e(TAG, "unable to perform query", e);
        }
        return messages;
    }
    
    public class AttachmentComparison extends Comparison {
        public AttachmentComparison(String value) {
            super(value);
        }

        @Override
        public boolean match(MessageSinglePart part) {
            // Matches when the disposition equals mValue ignoring case and a file name is present.
            // A null disposition never matches.
            return part.getDisposition() != null &&
                    part.getDisposition().equalsIgnoreCase(mValue) && 
                    part.getFileName() != null;
        }
    }

    public class ContentTypeComparison extends Comparison {
        public ContentTypeComparison(String value) {
            super(value);
        }

        @Override
        public boolean match(MessageSinglePart part) {
            // Case-insensitive prefix match. Both the part's content type and mValue must be
            // non-null.
            return part.getContentType().toLowerCase().
                    startsWith(mValue.toLowerCase());
        }
    }

    /**
     * These are inner, not static, classes, so instances are created through a DatabaseManager
     * instance. The no-argument constructor leaves mValue null.
     */
    public abstract class Comparison {
        protected String mValue;

        public Comparison() {}

        public Comparison(String value) {
            mValue = value;
        }

        public abstract boolean match(MessageSinglePart part);
    }
    
    /**
     * Provide the escaped string argument for insertion between SQL
     * LIKE wild card characters % and _.
     * 
     * @param arg search keyword
     * @return string with the special characters %, _ and backslash escaped
     */
    private String escapedLikeArg(String arg) {
        // Each %, _ or backslash gets a backslash in front, and all other characters are copied
        // unchanged. For example, 50%_x becomes 50\%\_x. arg must be non-null.
        final StringBuilder sb = new StringBuilder();
        int argLen = arg.length();
        for (int argIdx = 0; argIdx < argLen; argIdx++) {
            final char c = arg.charAt(argIdx);
            switch (c) {
                case '%':
                case '_':
                case '\\':
                    // Intentional fall through.
                    sb.append('\\');
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Iterates through the each element within messages, remove duplicate threadRoot
     * from the sorted DESC list of messages by sentDate and keep only the newest.
     * 
     * @param messages
     * @return a list of de-duped messages by threadRoot
     */
    private List<EmailMessage> removeDuplicateThreadRoot(List<EmailMessage> messages) {
        // Relies on messages being sorted newest first: the first message seen for each thread
        // root is kept and later ones are collected. Messages with a null thread root are always
        // kept.
        Set<String> threadRoots = new HashSet<String>();
        List<EmailMessage> duplicates = new ArrayList<EmailMessage>();
        for (EmailMessage message : messages) {
            if (message.getThreadRoot() != null) {
                if (threadRoots.contains(message.getThreadRoot())) {
                    duplicates.add(message);
                } else {
                    threadRoots.add(message.getThreadRoot());
                }
            }
        }
        // Removed after the iteration is complete
        messages.removeAll(duplicates);
        return messages;
    }
    
    public EmailMessage getEmailMessage(long id) {
        EmailMessage emailMessage = null;
        try {
            emailMessage = getHelper().getEmailMessageDao().
                    queryForId(id);
        } catch (SQLException e) {
            Log.w(TAG, "Unable to get email message with id: " + id);
        }
        return emailMessage;
    }

    public EmailFolder getFolder(long accountId, int folderType) {

        EmailFolder emailFolder = null;
        try {
            Dao<EmailFolder, Long> dao = getHelper().getEmailFolderDao();
            QueryBuilder<EmailFolder, Long> query = dao.queryBuilder();
            Where<EmailFolder, Long> where = query.where();
            where.and(
                    where.eq("account", accountId),
                    where.eq("type", folderType));
            emailFolder = query.queryForFirst();
        } catch (SQLException exception) {
            Log.e(TAG, "Unable to get folder: " + folderType + 
                    " for accountId: " + accountId);
        }
        return emailFolder;
    }
    
    public EmailFolder getFolderWithFullPath(long accountId, String folderFullPath) {
        if (folderFullPath == null) {
            Log.w(TAG, "getFolderWithFullPath: folderFullPath is null.");
            return null;
        }
        EmailFolder emailFolder = null;
        try {
            Dao<EmailFolder, Long> dao = getHelper().getEmailFolderDao();
            QueryBuilder<EmailFolder, Long> query = dao.queryBuilder();
            Where<EmailFolder, Long> where = query.where();
            where.and(
                    where.eq("account", accountId),
                    where.eq("fullPathName", new SelectArg(folderFullPath)));
            emailFolder = query.queryForFirst();
        } catch (SQLException exception) {
            Log.e(TAG, "Unable to get folder: " + folderFullPath + 
                    " for accountId: " + accountId, exception);
        }
        return emailFolder;
    }
    
    public EmailFolder getFolderWithLabelId(long accountId, String folderLabelId) {
        if (folderLabelId == null) {
            Log.w(TAG, "getFolderWithLabelId: folderLabelId is null.");
            return null;
        }
        EmailFolder emailFolder = null;
        try {
            Dao<EmailFolder, Long> dao = getHelper().getEmailFolderDao();
            QueryBuilder<EmailFolder, Long> query = dao.queryBuilder();
            Where<EmailFolder, Long> where = query.where();
            where.and(
                    where.eq("account", accountId),
                    where.eq("labelId", new SelectArg(folderLabelId)));
            emailFolder = query.queryForFirst();
        } catch (SQLException exception) {
            Log.e(TAG, "Unable to get folder: " + folderLabelId + 
                    " for accountId: " + accountId, exception);
        }
        return emailFolder;
    }
    
    /**
     * Gets the folder matching the given email account id and the
     * server ID.
     * 
     * @param accountId
     * @param serverId
     * @return the email folder
     */
    public EmailFolder getFolderByServerId(long accountId, String serverId) {
        EmailFolder emailFolder = null;
        try {
            Dao<EmailFolder, Long> dao = getHelper().getEmailFolderDao();
            QueryBuilder<EmailFolder, Long> query = dao.queryBuilder();
            Where<EmailFolder, Long> where = query.where();
            where.and(
                    where.eq("account", accountId),
                    where.eq("serverId", serverId ));
            emailFolder = query.queryForFirst();
        } catch (SQLException exception) {
            Log.e(TAG, "Unable to get folder by serverId: " + serverId +
                    " for accountId: " + accountId);
        }
        return emailFolder;
    }
    
    /**
     * Gets the folder-message link with the given folder type and uid
     * 
     * @param folderType
     * @param uid
     * @return the first matching link, or null if none exists
     */
    public FolderMessageLink getFolderMessageLink(long accountId,
            int folderType, String uid) {
        // A null uid returns null without querying.
        if (uid == null) {
            return null;
        }
        FolderMessageLink link = null;
        try {
            QueryBuilder<EmailFolder, Long> folderQuery = 
                    getHelper().getEmailFolderDao().queryBuilder();
            folderQuery.where().eq("account", accountId);
            folderQuery.selectColumns("_id");
            
            QueryBuilder<FolderMessageLink, Long> linkQuery =
                    getHelper().getFolderMessageLinkDao().queryBuilder();
            Where<FolderMessageLink, Long> linkWhere = linkQuery.where();
            linkWhere.and(
            	linkWhere.eq("folderType", new SelectArg(folderType)),
            	linkWhere.eq("uid", new SelectArg(uid)), 
            	linkWhere.in("emailFolder", folderQuery));
            link = linkQuery.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get link");
        }
        return link;
    }
    
    /**
     * Gets the folder-message link associated with
     * the given folder and message.
     * 
     * @param folder
     * @param message
     * @return the link, or null if none exists
     */
    public FolderMessageLink getFolderMessageLink(EmailFolder folder, 
            EmailMessage message) {
        if (folder == null) {
            Log.w(TAG, "getFolderMessageLink: folder is null.");
            return null;
        }
        if (message == null) {
            Log.w(TAG, "getFolderMessageLink: message is null.");
            return null;
        }
        FolderMessageLink link = null;
        try {
            Dao<FolderMessageLink, Long> dao = getHelper().getFolderMessageLinkDao();
            QueryBuilder<FolderMessageLink, Long> query = dao.queryBuilder();
            Where<FolderMessageLink, Long> where = query.where();
            where.and(
                	where.eq("emailFolder", new SelectArg(folder)), 
                	where.eq("emailMessage", new SelectArg(message)));
            link = dao.queryForFirst(query.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get link");
        }
        return link;
    }
    
    /**
     * Gets list of folder-message Links with the given EmailFolder, folderType
     * and list of email messages.
     * 
     * @param folder
     * @param messages
     * @return list of folder-message links
     */
    public List<FolderMessageLink> getFolderMessageLinks(EmailFolder folder,
            List<EmailMessage> messages) {
        List<FolderMessageLink> links = null;
        try {
            QueryBuilder<FolderMessageLink, Long> linkQuery = 
                    getHelper().getFolderMessageLinkDao().queryBuilder();
            Where<FolderMessageLink, Long> linkWhere = linkQuery.where();
            // Both the link's folderType and its folder must match.
            linkWhere.and(
                    linkWhere.eq("folderType", folder.getType()), 
                    linkWhere.eq("emailFolder", folder),
                    linkWhere.in("emailMessage", messages));
            links = linkQuery.query();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get links");
        }
        return links == null ? new ArrayList<FolderMessageLink>() : links;
    }

    /**
     * Gets a list of all folders which match folderType.
     *
     * @param folderType - to find folders for
     * @return - list of all matching folders
     */
    public List<EmailFolder> getFolders(int folderType) {
        try {
            QueryBuilder<EmailFolder, Long> folderQuery = 
                    getHelper().getEmailFolderDao().queryBuilder();
            folderQuery.where().eq("type", folderType);
            return folderQuery.query();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get folders: " + folderType);
        }
        return new ArrayList<EmailFolder>();
    }
    
    /**
     * Gets list of folders associated with the given email message.
     * 
     * @param message to match
     * @return list of folders matched to the given email message
     */
    public List<EmailFolder> getFolders(EmailMessage message) {
        List<EmailFolder> folders;
        try {
            QueryBuilder<FolderMessageLink, Long> linkQuery =
                getHelper().getFolderMessageLinkDao().queryBuilder();
            linkQuery.where().eq("emailMessage", message);
            linkQuery.selectColumns("emailFolder");

            // Folders are found through the message's link rows; on error the result is an empty
            // list.
            QueryBuilder<EmailFolder, Long> folderQuery = 
                getHelper().getEmailFolderDao().queryBuilder();
            folderQuery.where().in("_id", linkQuery);
            folders = folderQuery.query();
        } catch (Exception exception) {
            Log.e(TAG, "unable to perform query");
            folders = new ArrayList<EmailFolder>();
        }
        return folders;
    }

    public DatabaseHelper getHelper() {
        return mDatabaseHelper;
    }
    
    public List<MessageSinglePart> getParts(long... ids) {
        try {
            List<Object> partIds = new ArrayList<Object>(ids.length);
            
            for (long id : ids) {
                partIds.add(id);
            }
            
            // Check for parts with the given ids
            QueryBuilder<MessageSinglePart, Long> queryBuilder = 
                getHelper().getMessageSinglePartDao().queryBuilder();
            queryBuilder.where().in("_id", partIds);
            
            return queryBuilder.query();
            
        } catch (SQLException e) {
            Log.w(TAG, "unable to get message parts");
        }
        return new ArrayList<MessageSinglePart>();
    }
    
	/**
     * Gets the uids of the newest messages in the folder of the given type,
     * in descending order of sent date.
     * 
     * @param accountId id of the account of the folder
     * @param folderType type of the folder
     * @param maxMessages maximum number of uids, no max applied if not positive
     * @return list of UIDs, empty if none found
     */
    public List<String> getUids(long accountId, int folderType, long maxMessages) {
	// Runs two queries. The first gets the ids of the newest messages in the folder, limited and
	// ordered. The second gets their links in this folder. The links are then matched to the
	// messages so the uids come out in message order.
	List<String> uids = null;
	EmailFolder folder = getFolder(accountId, folderType);
	if (folder != null) {
	    try {
		Pattern pattern = Pattern.compile("\\d+");
		QueryBuilder<FolderMessageLink, Long> linkQuery =
                    getHelper().getFolderMessageLinkDao().queryBuilder();
		Where<FolderMessageLink, Long> where = linkQuery.where();
		where.eq("emailFolder", folder);
		linkQuery.selectColumns("emailMessage");
                String uid = folder.getLastUid();
                if (uid != null && pattern.matcher(uid).matches()) {
                    where.and().raw("CAST(uid AS INTEGER) >= ?", new SelectArg(
                        "uid", uid));
                }
		
                QueryBuilder<EmailMessage, Long> messageQuery =
                        getHelper().getEmailMessageDao().queryBuilder();
		messageQuery.where().in("_id", linkQuery);

		if (maxMessages > 0) {
                    messageQuery.limit(maxMessages);
                }
                messageQuery.orderBy("sentDate", false); // descending order
                messageQuery.selectColumns("_id");
                List<EmailMessage> messages = messageQuery.query();

		if (!messages.isEmpty()) {
		    QueryBuilder<FolderMessageLink, Long> uidQuery =
                        getHelper().getFolderMessageLinkDao().queryBuilder();
                    Where<FolderMessageLink, Long> uidWhere = uidQuery.where();
                    uidWhere.and(
                                uidWhere.eq("emailFolder", folder),
                                uidWhere.in("emailMessage", messages));
		    // Selecting emailMessage along with uid fills in the foreign message id used for
		    // matching below.
		    uidQuery.selectColumns("uid", "emailMessage");
		    List<FolderMessageLink> links = uidQuery.query();
                    if (!links.isEmpty()) {
                        Log.i(TAG, "messages = " + messages.size() +
                                ", links = " + links.size());
                        uids = new ArrayList<String>(links.size());
                        // Correlate messages with links to order UIDs in the
                        // same order as the messages.
                        for (EmailMessage message : messages) {
                            // Each link is removed once used, so later scans cover fewer links. A
                            // message with no link in this folder adds no uid. The cost is at most
                            // messages × links comparisons.
                            long messageId = message.getId();
                            Iterator<FolderMessageLink> iterator = links.iterator();
                            while (iterator.hasNext()) {
                                FolderMessageLink link = iterator.next();
                                if (messageId == link.getEmailMessage().getId()) {
                                    uids.add(link.getUid());
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                    }
		}
	    } catch (Exception exception) {
		Log.e(TAG, "unable to perform query", exception);
	    }
	}
	// An empty list when the folder is missing, nothing matched, or a query failed.
	return uids == null ? new ArrayList<String>() : uids;
    }
    
    /**
     * getEmailMessage retrieves an EmailMessage corresponding with the given
     * Gmail Message ID or Message ID. If no message is found,
     * or the messageId is null, null is returned.
     * 
     * @param messageId that is being queried
     * @return EmailMessage corresponding with messageId, or null if no such
     * message can be found
     */
    public EmailMessage getEmailMessage(String messageId) {
        if (messageId == null) {
            Log.w(TAG, "getEmailMessage: messageId is null.");
            return null;
        }
        EmailMessage emailMessage = null;
        try {
            QueryBuilder<EmailMessage, Long> builder =
                    getHelper().getEmailMessageDao().queryBuilder();
            Where<EmailMessage, Long> where = builder.where();
            where.or(
                    where.eq("gmailMessageId", new SelectArg(messageId)),
                    where.eq("messageId", new SelectArg(messageId)));
            // Matches either the Gmail message id or the Message-ID. With several matches, the
            // first row returned wins.
            emailMessage = builder.queryForFirst();
        } catch (SQLException exception) {
            Log.w(TAG, "Unable to get email message with Message-ID: " + messageId);
        }
        return emailMessage;
    }

    /**
     * getEmailMessage retrieves an EmailMessage corresponding with the given
     * accountId, folderType, and uid.
     * 
     * @param accountId of the message
     * @param folderType
     * @param uid that is being queried
     * @return EmailMessage corresponding with uid and folderType, or null if no such
     * message can be found
     */
    public EmailMessage getEmailMessage(long accountId, int folderType, 
            String uid) {
        EmailMessage emailMessage = null;
        FolderMessageLink link = getFolderMessageLink(accountId, folderType, uid);
        if (link != null) {
            emailMessage = getEmailMessage(link);
        } else {
            Log.d(TAG, "Unable to get email message for " +
                    "uid: " + uid + " folderType = " + folderType);
        }
        return emailMessage;
    }
    
    /**
     * getEmailMessage retrieves an email message based on the uid associated
     * with it as well as the folder to which it currently belongs.  If no
     * email message exists for this uid and folder pair, null is returned.
     * 
     * @param emailFolder
     * @param uid that is being queried
     * @return EmailMessage corresponding with uid and folder, or null if no such
     * message can be found
     */
    public EmailMessage getEmailMessage(EmailFolder emailFolder, String uid) {
        EmailMessage emailMessage = null;
        try {
            Dao<FolderMessageLink, Long> dao = 
                getHelper().getFolderMessageLinkDao();
            QueryBuilder<FolderMessageLink, Long> query = dao.queryBuilder();
            Where<FolderMessageLink, Long> where = query.where();
            where.and(
                    where.eq("emailFolder", emailFolder), 
                    where.eq("uid", uid));
            FolderMessageLink link = dao.queryForFirst(query.prepare());
            if (link != null) {
                emailMessage = getEmailMessage(link);
            } else {
                Log.d(TAG, "Unable to get link for uid: " + uid +
                        " folderType = " + emailFolder.getType());
            }
        } catch (SQLException exception) {
            Log.w(TAG, "Unable to get email message with uid: " + uid);
        }
        return emailMessage;
    }

    public String getUid(long accountId, int folderType, String messageId) {
        if (messageId == null) {
            Log.w(TAG, "getUid: messageId is null.");
            return null;
        }
        String uid = null;
        EmailMessage emailMessage = getEmailMessage(messageId);
        if (emailMessage != null) {
            uid = getUid(accountId, folderType, emailMessage);
        }
        return uid;
    }
}
