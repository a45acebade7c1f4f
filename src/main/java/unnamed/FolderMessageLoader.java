package unnamed;

import android.content.Context;

import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Loads the messages of a folder type across all accounts: a universal folder (inboxes, today,
 * unread, drafts, sent, important and unread) or all mail; with a recipient address, only the
 * messages that name it.
 */
public class FolderMessageLoader extends EmailMessageLoader {

    private final int universalFolderType;
    private final String recipientEmail;

    public FolderMessageLoader(Context context, int universalFolderType, Date date, int maxCount,
            boolean topOfThread, List<EmailMessage> messages, String recipientEmail) {
        super(context, -2L, EmailFolder.getFolderTypeFromUniversal(universalFolderType), date,
                maxCount, topOfThread, messages);
        this.universalFolderType = universalFolderType;
        this.recipientEmail = recipientEmail;
    }

    @Override
    protected List<EmailMessage> queryMessages() {
        DatabaseManager db = DatabaseManager.getInstance(getContext());
        if (recipientEmail != null) {
            // Search term 2 | 4: the sender and the recipients.
            return db.getEmailMessages(accountId, folderType, 6, recipientEmail, date, maxCount,
                    topOfThread);
        }
        Date startDate = null;
        int filter = 0;
        switch (universalFolderType) {
            case EmailFolder.FOLDER_TYPE_UNIVERSAL_TODAY:
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                startDate = today.getTime();
                break;
            case EmailFolder.FOLDER_TYPE_UNIVERSAL_UNREAD:
            case EmailFolder.FOLDER_TYPE_UNIVERSAL_IMPORTANT_AND_UNREAD:
                // Filter bit 1: unread.
                filter = 1;
                break;
        }
        return db.getEmailMessages(accountId, folderType, startDate, date, filter, maxCount,
                topOfThread);
    }
}
