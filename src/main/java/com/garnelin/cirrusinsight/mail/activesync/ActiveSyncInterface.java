/*
 * Declares the Java side of a native Exchange ActiveSync client: integer codes shared with the
 * callbacks, native entry points, and host-name checks. All native entry points except
 * dataCompleted take a RequestContext and an ActiveSyncCallbacks listener, which receives their
 * results. Callers pass constants such as a date-filter index, body type or attribute id into
 * these calls, and read status and operation codes back from the callback arguments. The static
 * initializer loads the native library when the class is first initialized, so the native methods
 * cannot be called before that load.
 */
package com.garnelin.cirrusinsight.mail.activesync;

/**
 * Interface to the libactivesync native library, which implements the Exchange ActiveSync protocol.
 */
public class ActiveSyncInterface {

    /**
     * Equals DATE_FILTER_1_WEEK, which getDaysFromDateFilter turns into 7 days.
     */
    public static final int DEFAULT_DATE_FILTER_INDEX = 3;
    public static final int DATE_FILTER_NONE = 0;
    public static final int DATE_FILTER_1_DAY = 1;
    public static final int DATE_FILTER_3_DAYS = 2;
    public static final int DATE_FILTER_1_WEEK = 3;
    public static final int DATE_FILTER_2_WEEKS = 4;
    public static final int DATE_FILTER_1_MONTH = 5;

    /**
     * Maps a DATE_FILTER_* index to a day count. The indexes run 0 to 5 but the days do not, e.g.
     * DATE_FILTER_2_WEEKS (4) gives 14 and DATE_FILTER_1_MONTH (5) gives a fixed 30.
     * DATE_FILTER_NONE gives 0, and any other value, such as 6 or -1, throws
     * IllegalArgumentException instead of falling back to the default.
     */
    public static int getDaysFromDateFilter(int dateFilter) {
        switch (dateFilter) {
            case DATE_FILTER_NONE: {
                return 0;
            }
            case DATE_FILTER_1_DAY: {
                return 1;
            }
            case DATE_FILTER_3_DAYS: {
                return 3;
            }
            case DATE_FILTER_1_WEEK: {
                return 7;
            }
            case DATE_FILTER_2_WEEKS: {
                return 14;
            }
            case DATE_FILTER_1_MONTH: {
                return 30;
            }
            default: {
                throw new IllegalArgumentException("Invalid date filter:" + dateFilter);
            }
        }
    }

    /**
     * The folder type values 2 through 12 are split between this group and the reserved group
     * further down, so a new code must not reuse any of them.
     */
    public static final int FOLDER_TYPE_INBOX = 2;
    public static final int FOLDER_TYPE_TRASH = 4;
    public static final int FOLDER_TYPE_SENT_MAIL = 5;

    /**
     * Status codes reported to the callbacks
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_RETRY = 1;
    public static final int STATUS_FAILED = 2;

    /**
     * Values for the operationType argument of onFolderSyncComplete and onMailSyncComplete.
     */
    public static final int OPERATION_UNKNOWN = 0;
    public static final int OPERATION_ADD = 1;
    public static final int OPERATION_UPDATE = 2;
    public static final int OPERATION_DELETE = 3;

    /**
     * Values for updateMail's attributeId argument.
     */
    public static final int ATTRIBUTE_ID_READ = 1;
    public static final int ATTRIBUTE_ID_FLAGGED = 2;

    /**
     * Indicates success
     */
    public static final int MAIL_MOVE_SUCCESS = 3;

    // Callbacks for asynchronous operations
    public interface ActiveSyncCallbacks {
        public void onFolderSyncComplete(int status, int operationType, String serverSyncKey,
            EasFolder[] folderResults);

        public void onAttachmentFetchComplete(int status, String attachmentId, long estimatedSize,
            byte[] data, boolean lastChunk);

        public void onNewPolicyKey(int status, String policyKey);

        public void onHttpRequest(RequestContext context, String url, byte[] data,
            long dataSize);

        public void onMailFetchComplete(int status, EasMail result);

        public void onMailMoveComplete(int status, int result, String serverId);

        public void onMailSendComplete(int status);

        public void onMailSyncComplete(int status, int operationType, String folderId,
            String serverSyncKey, EasMail[] syncResults, boolean moreAvailable);

        public void onMailSearchComplete(int status, int searchType, String searchQuery,
             EasMail[] searchResults);
    }

    // The following functions are named after the MS EAS protocol commands, and trigger
    // the corresponding operations against the MS EAS service.  For a complete description of the
    // semantics of these functions, please see that documentation.

    public native void sendMail(byte[] mimeData, String clientId, RequestContext context,
        ActiveSyncCallbacks listener);

    public native void syncFolder(String serverSyncKey, RequestContext context,
        ActiveSyncCallbacks listener);

    /**
     * dateFilterIndex takes a DATE_FILTER_* index such as DEFAULT_DATE_FILTER_INDEX, not the day
     * count that getDaysFromDateFilter returns.
     */
    public native void syncMail(String serverParentId, String serverSyncKey, int dateFilterIndex,
        RequestContext context, ActiveSyncCallbacks listener);

    public native void provision(RequestContext context, ActiveSyncCallbacks listener);

    /**
     * bodyType takes one of the EasMail.BODY_TYPE_* values.
     */
    public native void fetchMailList(String[] serverMailIdList, int bodyType,
        int bodyTruncationBytesOrLines, RequestContext context, ActiveSyncCallbacks listener);

    public native void fetchMail(String serverParentId, String serverMailId, int bodyType,
        RequestContext context, ActiveSyncCallbacks listener);

    public native void searchMail(String searchQuery, String longId,
        RequestContext context, ActiveSyncCallbacks listener);

    public native void deleteMail(String serverId, String serverParentId, String resolveConflict,
        RequestContext context, ActiveSyncCallbacks listener);

    public native void fetchAttachment(String fileReference, RequestContext context,
        ActiveSyncCallbacks listener);

    /**
     * attributeId takes an ATTRIBUTE_ID_* value, and newStateBool gives the new state for that
     * attribute.
     */
    public native void updateMail(String serverId, String serverParentId, String resolveConflict, int attributeId, boolean newStateBool,
        RequestContext context, ActiveSyncCallbacks listener);

    public native void moveMail(String destinationParentId, String serverMailId, String serverParentId,
        RequestContext context, ActiveSyncCallbacks listener);

    /**
     * Unlike the other native calls, this takes no context or listener; the codes and the data
     * buffer, with its length given separately, go straight to the native side.
     */
    public native void dataCompleted(int responseCode, int status, byte[] data, long dataSize, String languageCode);

    /**
     * Determines whether the resolved endhost is Google's ActiveSync host
     */
    public static boolean isGoogleAccount(String resolvedEndhost) {
        // A null-safe, case-insensitive match on the whole host name, so a subdomain or a host
        // with a trailing dot returns false.
        return resolvedEndhost != null && resolvedEndhost.equalsIgnoreCase("m.google.com");
    }


    public static final String OFFICE_365_HOSTNAME = "outlook.office365.com";

    /**
     * Determines whether the resolved endhost is the Office 365 host.
     */
    public static boolean isOffice356Account(String resolvedEndhost) {
        // The same null-safe, case-insensitive match on the whole name as isGoogleAccount, made
        // against OFFICE_365_HOSTNAME.
        return resolvedEndhost != null && resolvedEndhost.equalsIgnoreCase(OFFICE_365_HOSTNAME);
    }

    // Folder name constants as used by Gmail accounts.
    public static final String FOLDER_NAME_GMAIL = "[Gmail]";
    public static final String FOLDER_NAME_ALL_MAIL = "All Mail";
    public static final String FOLDER_NAME_STARRED = "Starred";
    public static final String FOLDER_NAME_SPAM = "Spam";

    /**
     * These folder types are reserved by the MS EAS protocol for these types of folders
     */
    public static final int FOLDER_TYPE_DRAFTS = 3;
    public static final int FOLDER_TYPE_OUTBOX = 6;
    public static final int FOLDER_TYPE_TASKS = 7;
    public static final int FOLDER_TYPE_CALENDAR = 8;
    public static final int FOLDER_TYPE_CONTACTS = 9;
    public static final int FOLDER_TYPE_NOTES = 10;
    public static final int FOLDER_TYPE_JOURNAL = 11;
    public static final int FOLDER_TYPE_MAIL = 12;

    // load the native library
    static {
        // Runs once, when the class is initialized. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and class initialization fails.
        System.loadLibrary("activesync");
    }

}
