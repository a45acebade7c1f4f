/*
 * Maps one mail folder row through ORMLite and holds the folder-type scheme that gives each folder
 * its kind and its place in a sorted list. Types below FOLDER_TYPE_CUSTOM, plus the legacy archive
 * value, are fixed kinds ranked by FOLDER_ORDER. Types from FOLDER_TYPE_CUSTOM up are handed out
 * one at a time by createCustomFolderType, whose counter sits in a static AtomicInteger and is
 * saved to a private SharedPreferences file so numbering carries on across restarts. Universal
 * types belong to no account: generateUniversalFolder builds an unsaved folder for one, and
 * getFolderTypeFromUniversal maps it to the per-account type it draws from.
 */
package com.garnelin.cirrusinsight.mail.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseIntArray;

import com.garnelin.cirrusinsight.R;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * No tableName is given, so ORMLite derives the table name from the class name. The COLUMN_
 * constants name each column, so queries can reuse the same strings the annotations use.
 */
@DatabaseTable
public class EmailFolder implements Comparable<EmailFolder> {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DISPLAY_NAME = "displayName";
    public static final String COLUMN_FULL_PATH_NAME = "fullPathName";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_LABEL_ID = "labelId";
    public static final String COLUMN_SERVER_ID = "serverId";
    public static final String COLUMN_SYNC_KEY = "syncKey";
    public static final String COLUMN_UNREAD_MESSAGE_COUNT = "unreadMessageCount";
    public static final String COLUMN_UPDATE_DATE = "updateDate";
    public static final String COLUMN_EXPANDED = "expanded";
    public static final String COLUMN_LOCAL = "local";
    public static final String COLUMN_ACCOUNT = "account";
    public static final String COLUMN_LAST_UID = "lastUid";
    public static final String COLUMN_MORE_MESSAGES = "moreMessages";
    public static final int CONTENT_TYPE_MESSAGES = 1;
    public static final int CONTENT_TYPE_FOLDERS = 2;

    /**
     * These numbers are stored in the type column, so changing any value would change the meaning
     * of rows already saved.
     */
    public static final int FOLDER_TYPE_UNKNOWN = 0;
    public static final int FOLDER_TYPE_INBOX = 1;
    public static final int FOLDER_TYPE_DRAFTS = 2;
    public static final int FOLDER_TYPE_TRASH = 3;
    public static final int FOLDER_TYPE_SENT_MAIL = 4;
    public static final int FOLDER_TYPE_ALL_MAIL = 5;
    public static final int FOLDER_TYPE_IMPORTANT_ITEMS = 6;
    public static final int FOLDER_TYPE_STARRED = 7;
    public static final int FOLDER_TYPE_SPAM = 8;
    public static final int FOLDER_TYPE_OUTBOX = 9;
    public static final int FOLDER_TYPE_SEARCH = 10;

    /**
     * Universal types take the values 11 to 16. isUniversalFolderType, getUniversalFolderName and
     * getFolderTypeFromUniversal each switch over this same set.
     */
    public static final int FOLDER_TYPE_UNIVERSAL_INBOXES = 11;
    public static final int FOLDER_TYPE_UNIVERSAL_TODAY = 12;
    public static final int FOLDER_TYPE_UNIVERSAL_UNREAD = 13;
    public static final int FOLDER_TYPE_UNIVERSAL_DRAFTS = 14;
    public static final int FOLDER_TYPE_UNIVERSAL_SENT = 15;
    public static final int FOLDER_TYPE_UNIVERSAL_IMPORTANT_AND_UNREAD = 16;

    // Legacy archive folder type
    public static final int FOLDER_TYPE_ARCHIVE_PRE_5_0 = 916551853;

    /**
     * compareTo() relies on every non-custom type, apart from FOLDER_TYPE_ARCHIVE_PRE_5_0, being below
     * FOLDER_TYPE_CUSTOM.
     */
    public static final int FOLDER_TYPE_ARCHIVE = 99;
    /**
     * This has the same value as FOLDER_TYPE_UNIVERSAL_INBOXES, so every switch and FOLDER_ORDER
     * lookup in this class treats a stored 11 as the universal inboxes type.
     */
    public static final int FOLDER_TYPE_CUSTOM_PRE_5_0 = 11; // Legacy custom folder type
    /**
     * This is the first value createCustomFolderType hands out. compareTo treats any type at or
     * above it as custom, except FOLDER_TYPE_ARCHIVE_PRE_5_0.
     */
    public static final int FOLDER_TYPE_CUSTOM = 100;
    public static final int FOLDER_TYPE_INVALID = -1;

    // Well-known label names
    public static final String INBOX = "INBOX";
    public static final String IMPORTANT = "IMPORTANT";
    public static final String OUTBOX = "OUTBOX";

    /**
     * The id is null until ORMLite inserts the row and fills in the generated key.
     */
    @DatabaseField(generatedId = true, columnName = COLUMN_ID)
    private Long _id;
    @DatabaseField(columnName = COLUMN_DISPLAY_NAME)
    private String displayName;
    @DatabaseField(columnName = COLUMN_FULL_PATH_NAME)
    private String fullPathName;
    @DatabaseField(columnName = COLUMN_TYPE)
    private int type;
    @DatabaseField(columnName = COLUMN_LABEL_ID)
    private String labelId;
    @DatabaseField(columnName = COLUMN_SERVER_ID)
    private String serverId;
    @DatabaseField(columnName = COLUMN_SYNC_KEY)
    private String syncKey;
    @DatabaseField(columnName = COLUMN_UNREAD_MESSAGE_COUNT)
    private int unreadMessageCount;
    /**
     * DATE_STRING stores the date as formatted text rather than as a number.
     */
    @DatabaseField(columnName = COLUMN_UPDATE_DATE, dataType = DataType.DATE_STRING)
    private Date updateDate;
    @DatabaseField(columnName = COLUMN_EXPANDED)
    private boolean expanded;
    @DatabaseField(columnName = COLUMN_LOCAL)
    private boolean local;
    /**
     * As a foreign field, only the account's id is written to this column. A folder read back
     * holds an account object carrying just that id unless it is refreshed.
     */
    @DatabaseField(columnName = COLUMN_ACCOUNT, foreign = true)
    private EmailAccount account;
    @DatabaseField(columnName = COLUMN_LAST_UID)
    private String lastUid;
    @DatabaseField(columnName = COLUMN_MORE_MESSAGES)
    private boolean moreMessages;

    // Preferences key for custom folder type
    private static final String KEY_CUSTOM_FOLDER_TYPE = "customFolderType";

    /**
     * This names the private preferences file that holds the custom-type counter between restarts.
     */
    private static final String PREFS_NAME = "com.garnelin.cirrusinsight.emailfolder";

    /**
     * The shared preferences for storing custom folder related data
     */
    private static SharedPreferences sPrefs;


    /**
     * Maps a fixed folder type to its rank in the sorted list, from 1 for Inbox to 18.
     * SparseIntArray.get returns 0 for a missing key, so a type not listed, such as UNKNOWN or
     * INVALID, ranks ahead of Inbox.
     */
    private static final SparseIntArray FOLDER_ORDER = new SparseIntArray();

    static {
        // Standard folder types
        FOLDER_ORDER.put(FOLDER_TYPE_INBOX, 1);
        FOLDER_ORDER.put(FOLDER_TYPE_STARRED, 2);
        FOLDER_ORDER.put(FOLDER_TYPE_IMPORTANT_ITEMS, 3);
        FOLDER_ORDER.put(FOLDER_TYPE_SENT_MAIL, 4);
        FOLDER_ORDER.put(FOLDER_TYPE_OUTBOX, 5);
        FOLDER_ORDER.put(FOLDER_TYPE_DRAFTS, 6);
        FOLDER_ORDER.put(FOLDER_TYPE_ALL_MAIL, 7);
        FOLDER_ORDER.put(FOLDER_TYPE_ARCHIVE, 8);
        FOLDER_ORDER.put(FOLDER_TYPE_ARCHIVE_PRE_5_0, 9);
        FOLDER_ORDER.put(FOLDER_TYPE_SPAM, 10);
        FOLDER_ORDER.put(FOLDER_TYPE_TRASH, 11);
        FOLDER_ORDER.put(FOLDER_TYPE_SEARCH, 12);

        // Universal folder types
        FOLDER_ORDER.put(FOLDER_TYPE_UNIVERSAL_INBOXES, 13);
        FOLDER_ORDER.put(FOLDER_TYPE_UNIVERSAL_TODAY, 14);
        FOLDER_ORDER.put(FOLDER_TYPE_UNIVERSAL_UNREAD, 15);
        FOLDER_ORDER.put(FOLDER_TYPE_UNIVERSAL_DRAFTS, 16);
        FOLDER_ORDER.put(FOLDER_TYPE_UNIVERSAL_SENT, 17);
        FOLDER_ORDER.put(FOLDER_TYPE_UNIVERSAL_IMPORTANT_AND_UNREAD, 18);
    }

    /**
     * Array of core folder types
     */
    public static final int[] CORE_FOLDER_TYPES = new int[] {
            FOLDER_TYPE_INBOX,
            FOLDER_TYPE_DRAFTS,
            FOLDER_TYPE_ALL_MAIL,
            FOLDER_TYPE_IMPORTANT_ITEMS,
            FOLDER_TYPE_STARRED
    };

    // Next custom folder type to hand out
    private static AtomicInteger sCustomFolderType;

    /**
     * Generate a new custom folder type for creating an email folder in a local account
     *
     * This method keeps track of the next custom folder type that hasn't assigned yet. By doing so, it could
     * guarantee that every custom folder has its unique folder type.
     * @return the next custom folder type
     */
    public static int createCustomFolderType() {
        // Lazy initialization of sCustomFolderType
        if (sCustomFolderType == null) {
            // The preferences are read only on this first call. If the no-argument overload runs
            // before any Context has set sPrefs, the counter starts at FOLDER_TYPE_CUSTOM and is
            // never reloaded from storage afterwards.
            int initialFolderType;
            if (sPrefs != null) {
                // Start off at the last known custom folder type if we can
                initialFolderType = sPrefs.getInt(KEY_CUSTOM_FOLDER_TYPE, FOLDER_TYPE_CUSTOM);
            } else {
                initialFolderType = FOLDER_TYPE_CUSTOM;
            }
            sCustomFolderType = new AtomicInteger(initialFolderType);
        }
        // getAndIncrement returns the current value and advances the counter in one step. For
        // example, if 103 was stored, this call returns 103 and the counter holds 104.
        int customFolderType = sCustomFolderType.getAndIncrement();
        // Without preferences the counter lives only in memory and restarts at FOLDER_TYPE_CUSTOM
        // after the process ends.
        if (sPrefs != null) {
            // Save the next custom folder type so that it can be used between restarts
            sPrefs.edit().putInt(KEY_CUSTOM_FOLDER_TYPE, customFolderType + 1).apply();
        }
        // apply() writes asynchronously, so the stored value of customFolderType + 1 may land
        // slightly after this returns.
        return customFolderType;
    }

    /**
     * Generates a new custom folder type, initializing the preferences from the given context if needed.
     * See {@code EmailFolder#createCustomFolderType()}.
     */
    public static int createCustomFolderType(Context context) {
        // Lazy initialization of sPrefs
        if (sPrefs == null) {
            // The Context is used only the first time. Later calls keep the first preferences
            // object and ignore the argument.
            sPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return EmailFolder.createCustomFolderType();
    }

    /**
     * Remote folder
     */
    public EmailFolder(String displayName, String fullPathName, int type, String serverId, String syncKey, EmailAccount account) {
        // A remote folder starts with zero unread, the current time as updateDate, collapsed, and
        // no labelId. lastUid and moreMessages keep their defaults of null and false.
        this.displayName = displayName;
        this.fullPathName = fullPathName;
        this.type = type;
        this.unreadMessageCount = 0;
        this.updateDate = new Date();
        this.expanded = false;
        this.local = false;
        this.serverId = serverId;
        this.syncKey = syncKey;
        this.account = account;
    }

    /**
     * Local folder
     */
    public EmailFolder(String displayName, int type, EmailAccount account) {
        // A local folder reuses displayName as fullPathName. That gives compareTo a non-null path
        // to sort custom local folders by. serverId and syncKey stay null.
        this.displayName = displayName;
        this.fullPathName = displayName;
        this.type = type;
        this.unreadMessageCount = 0;
        this.updateDate = new Date();
        this.expanded = false;
        this.local = true;
        this.account = account;
    }

    /**
     * Folder with a label
     */
    public EmailFolder(String displayName, String fullPathName, int type, String labelId, int unreadMessageCount, EmailAccount account) {
        // This constructor is the only one that sets labelId, and it takes the unread count from
        // the caller. serverId and syncKey stay null.
        this.displayName = displayName;
        this.fullPathName = fullPathName;
        this.type = type;
        this.labelId = labelId;
        this.unreadMessageCount = unreadMessageCount;
        this.updateDate = new Date();
        this.expanded = false;
        this.local = false;
        this.account = account;
    }

    /**
     * Remote folder with an unread message count
     */
    public EmailFolder(String displayName, String folderId, int type, int unreadCount, EmailAccount account) {
        // The folderId argument is stored as fullPathName, and no separate server id is kept.
        this.displayName = displayName;
        this.fullPathName = folderId;
        this.type = type;
        this.unreadMessageCount = unreadCount;
        this.updateDate = new Date();
        this.expanded = false;
        this.local = false;
        this.account = account;
    }

    /**
     * ORMLite needs a no-argument constructor to build objects from query results.
     * generateUniversalFolder also uses it, leaving every field at its default.
     */
    public EmailFolder() {
    }

    public EmailAccount getAccount() {
        return this.account;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getFullPathName() {
        return this.fullPathName;
    }

    public String getLabelId() {
        return this.labelId;
    }

    public String getLastUid() {
        return this.lastUid;
    }

    public String getServerId() {
        return this.serverId;
    }

    public String getSyncKey() {
        return this.syncKey;
    }

    public int getType() {
        return this.type;
    }

    public int getUnreadMessageCount() {
        return this.unreadMessageCount;
    }

    public Date getUpdateDate() {
        return this.updateDate;
    }

    public boolean hasMoreMessages() {
        return this.moreMessages;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public boolean isLocal() {
        return this.local;
    }

    public void setAccount(EmailAccount account) {
        this.account = account;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setFullPathName(String fullPathName) {
        this.fullPathName = fullPathName;
    }

    public void setLastUid(String lastUid) {
        this.lastUid = lastUid;
    }

    public void setMoreMessages(boolean moreMessages) {
        this.moreMessages = moreMessages;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Generates a folder representing a universal folder
     */
    public static EmailFolder generateUniversalFolder(Context context, int universalFolderType) {
        // Returns null when context is null or the type is not universal. The folder built here
        // has no account and no id, and is never saved.
        if (context != null && isUniversalFolderType(universalFolderType)) {
            EmailFolder folder = new EmailFolder();
            // Display name and path are both the localized name, so the path is never null for a
            // universal folder.
            folder.fullPathName = folder.displayName = getUniversalFolderName(context, universalFolderType);
            folder.type = universalFolderType;
            return folder;
        }
        return null;
    }

    /**
     * Maps a universal folder type to the corresponding email folder type
     * @throws IllegalArgumentException if folder type is neither a universal folder type nor all mail
     */
    public static int getFolderTypeFromUniversal(int type) {
        // FOLDER_TYPE_ALL_MAIL passes through unchanged. For example, UNIVERSAL_TODAY (12) and
        // UNIVERSAL_UNREAD (13) both map to INBOX (1), and IMPORTANT_AND_UNREAD (16) maps to
        // IMPORTANT_ITEMS (6).
        switch (type) {
            case FOLDER_TYPE_ALL_MAIL:
                return FOLDER_TYPE_ALL_MAIL;
            case FOLDER_TYPE_UNIVERSAL_INBOXES:
            case FOLDER_TYPE_UNIVERSAL_TODAY:
            case FOLDER_TYPE_UNIVERSAL_UNREAD:
                return FOLDER_TYPE_INBOX;
            case FOLDER_TYPE_UNIVERSAL_SENT:
                return FOLDER_TYPE_SENT_MAIL;
            case FOLDER_TYPE_UNIVERSAL_DRAFTS:
                return FOLDER_TYPE_DRAFTS;
            case FOLDER_TYPE_UNIVERSAL_IMPORTANT_AND_UNREAD:
                return FOLDER_TYPE_IMPORTANT_ITEMS;
            default:
                throw new IllegalArgumentException("Unexpected universal folder type: " + type);
        }
    }

    /**
     * Gets the display name of a universal folder type
     */
    public static String getUniversalFolderName(Context context, int folderType) {
        // Returns null for any non-universal type. context must not be null, because every
        // universal case calls getString on it.
        switch (folderType) {
            case FOLDER_TYPE_UNIVERSAL_INBOXES:
                return context.getString(R.string.folder_universal_inboxes);
            case FOLDER_TYPE_UNIVERSAL_TODAY:
                return context.getString(R.string.folder_universal_today);
            case FOLDER_TYPE_UNIVERSAL_UNREAD:
                return context.getString(R.string.folder_universal_unread);
            case FOLDER_TYPE_UNIVERSAL_DRAFTS:
                return context.getString(R.string.folder_universal_drafts);
            case FOLDER_TYPE_UNIVERSAL_SENT:
                return context.getString(R.string.folder_universal_sent);
            case FOLDER_TYPE_UNIVERSAL_IMPORTANT_AND_UNREAD:
                return context.getString(R.string.folder_universal_important_and_unread);
            default:
                return null;
        }
    }

    /**
     * Checks if a certain folder type is a universal folder type
     * @return true if the given type is valid for universal folders, otherwise false
     */
    public static boolean isUniversalFolderType(int folderType) {
        // Only the six universal constants, 11 to 16, return true.
        switch (folderType) {
            case FOLDER_TYPE_UNIVERSAL_INBOXES:
            case FOLDER_TYPE_UNIVERSAL_TODAY:
            case FOLDER_TYPE_UNIVERSAL_UNREAD:
            case FOLDER_TYPE_UNIVERSAL_DRAFTS:
            case FOLDER_TYPE_UNIVERSAL_SENT:
            case FOLDER_TYPE_UNIVERSAL_IMPORTANT_AND_UNREAD:
                return true;
            default:
                return false;
        }
    }

    /**
     * Fixed kinds (types below 100, or the legacy archive value) sort before custom ones. Two
     * fixed kinds are ordered by the difference of their FOLDER_ORDER ranks. Two custom folders
     * are ordered by fullPathName, which must be non-null for both.
     */
    @Override
    public int compareTo(EmailFolder another) {
        // Compare folder types order if one of the folders is not a custom folder type
        if (type < FOLDER_TYPE_CUSTOM || type == FOLDER_TYPE_ARCHIVE_PRE_5_0) {
            if (another.type < FOLDER_TYPE_CUSTOM || another.type == FOLDER_TYPE_ARCHIVE_PRE_5_0) {
                // Subtracting ranks gives the sign. For example, Inbox (rank 1) against Trash
                // (rank 11) gives 1 - 11 = -10, so Inbox comes first. Two unlisted types both rank
                // 0 and compare equal.
                return FOLDER_ORDER.get(type) - FOLDER_ORDER.get(another.type);
            }
            // Only this folder is a fixed kind, so it sorts before the custom folder.
            return -1;
        } else if (another.type < FOLDER_TYPE_CUSTOM || another.type == FOLDER_TYPE_ARCHIVE_PRE_5_0) {
            // Only the other folder is a fixed kind, so this custom folder sorts after it. When
            // neither branch applies, the string comparison of paths that follows decides the
            // order.
            return 1;
        }

        // Both folders have custom folder types
        return fullPathName.compareTo(another.fullPathName);
    }
}
