package unnamed;

import android.content.Context;

import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;

import java.util.Date;
import java.util.List;

/**
 * Loader for the local messages of one account (or all accounts with -2) whose fields chosen by
 * searchTerm (1 subject, 2 sender, 4 recipients, 8 body) contain searchValue.
 */
public class SearchMessageLoader extends EmailMessageLoader {
    private final int searchTerm;
    private final String searchValue;

    public SearchMessageLoader(Context context, long accountId, int folderType, int searchTerm,
            String searchValue, Date date, int maxCount, boolean topOfThread) {
        super(context, accountId, folderType, date, maxCount, topOfThread);
        this.searchTerm = searchTerm;
        this.searchValue = searchValue;
    }

    @Override
    protected List<EmailMessage> queryMessages() {
        return DatabaseManager.getInstance(getContext()).getEmailMessages(
                accountId, folderType, searchTerm, searchValue, date, maxCount, topOfThread);
    }
}
