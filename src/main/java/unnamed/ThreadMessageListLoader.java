/*
 * Loads all messages of one thread through EmailMessageLoader. The constructor passes the account,
 * message type and date to the superclass with fixed remaining arguments and keeps the thread
 * root. queryMessages then asks the shared DatabaseManager for the messages that match that root
 * and the inherited date field.
 */
package unnamed;

import android.content.Context;

import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Provides an implementation of {@link EmailMessageLoader} that loads all messages in a thread by query
 */
public class ThreadMessageListLoader extends EmailMessageLoader {

  private static final String TAG = ThreadMessageListLoader.class.toString();

  private String threadRoot;

  public ThreadMessageListLoader(
      Context context, long accountId, int messageType, String threadRoot, Date earliestMessageSinceDate
  ) {
    // The -1, false and empty list are fixed for every thread loader; only the account, type and
    // date vary with the caller.
    super(context, accountId, messageType, earliestMessageSinceDate, -1, false, new ArrayList<>());
    this.threadRoot = threadRoot;
  }

  @Override
  protected List<EmailMessage> queryMessages() {
    // Reads the superclass's date field, which this class never sets itself.
    return DatabaseManager.getInstance(getContext()).getEmailMessageThreads(threadRoot, date);
  }

}
