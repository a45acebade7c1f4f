/*
 * Loads a list of email messages for one account, or for every account when the id is -2, in the
 * background. It then keeps that list current by listening for local broadcasts that announce
 * added, updated or removed message ids. MessageListBroadcasts sends those broadcasts with an
 * action code of 0, 1 or 2 and registers the receiver. MessageListReceiver maps each code to
 * addMessagesById, updateMessagesById or removeMessagesById while holding the lock on the shared
 * messages list. Each edit is reported through notifyInserted, notifyRemoved or notifyChanged,
 * which call the listener if one is set and otherwise signal a content change. onStartLoading
 * registers the receiver and starts a load; onReset unregisters it, drops the listener and clears
 * the list.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmailMessageLoader extends AsyncLoader<List<EmailMessage>> {
    /** Interface for listening to incremental changes to a message list. */
    public interface MessageListListener {
        /**
         * Positions are indices in the loader's list: for inserts and changes, the index the
         * message now holds; for removals, the index it held before it was taken out.
         */
        void onMessageInserted(int position, EmailMessage message);
        void onMessageRemoved(int position, EmailMessage message);
        void onMessageChanged(int position, EmailMessage message);
    }

    /** Provides methods for sending message list changes (broadcasts). */
    public static class MessageListBroadcasts {
        /**
         * Action 0 makes every receiver whose loader watches this account, or all accounts, look
         * up and insert each id.
         */
        public static void sendMessagesAdded(Context context, long accountId, long[] ids) {
            Intent intent = new Intent("com.garnelin.cirrusinsight.action.MESSAGE_LIST_CONTENT_CHANGED");
            intent.putExtra("extraAction",
                    0);
            intent.putExtra("extraAccountId", accountId);
            intent.putExtra("extraIds", ids);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        /** Does the same thing now Folder ID unused */
        @Deprecated
        public static void sendMessagesUpdatedLegacy(Context context, long accountId, int folder, long[] ids) {
            // The folder argument is dropped, so the broadcast is identical to the one
            // sendMessagesUpdated sends.
            sendMessagesUpdated(context, accountId, ids);
        }

        public static void sendMessagesUpdated(Context context, long accountId, long[] ids) {
            // Null ids end here without any broadcast; the add and remove senders have no such
            // check.
            if (ids == null) return; // do nothing.
            Intent intent = new Intent("com.garnelin.cirrusinsight.action.MESSAGE_LIST_CONTENT_CHANGED");
            intent.putExtra("extraAction",
                    1);
            intent.putExtra("extraAccountId", accountId);
            intent.putExtra("extraIds", ids);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        /** Does the same thing now Folder ID unused */
        @Deprecated
        public static void sendMessagesRemovedLegacy(Context context, long accountId, int folder, long[] ids) {
            sendMessagesRemoved(context, accountId, ids);
        }

        public static void sendMessagesRemoved(Context context, long accountId, long[] ids) {
            Intent intent = new Intent("com.garnelin.cirrusinsight.action.MESSAGE_LIST_CONTENT_CHANGED");
            intent.putExtra("extraAction",
                    2);
            intent.putExtra("extraAccountId", accountId);
            intent.putExtra("extraIds", ids);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        private static void registerReceiver(Context context, MessageListReceiver receiver) {
            // The flag means repeated onStartLoading calls register this receiver with
            // LocalBroadcastManager only once.
            if (!receiver.registered) {
                LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                        new IntentFilter("com.garnelin.cirrusinsight.action.MESSAGE_LIST_CONTENT_CHANGED"));
                receiver.registered = true;
            }
        }

        private static void unregisterReceiver(Context context, MessageListReceiver receiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            // Clearing the flag lets the next registerReceiver call register the receiver again
            // after a reset.
            receiver.registered = false;
        }
    }


    /**
     * Bound to a single loader, it applies each broadcast's id list to that loader's messages.
     */
    private static class MessageListReceiver extends BroadcastReceiver {
        private EmailMessageLoader loader;
        private boolean registered;

        public MessageListReceiver(EmailMessageLoader loader) {
            this.loader = loader;
            registered = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after a reset are ignored, so the cleared list is not
            // refilled.
            if (loader.isReset()) return;
            // A broadcast without an account id reads as -1, so it passes the check below only for
            // a loader watching all accounts or account -1.
            long accountId = intent.getLongExtra("extraAccountId", -1L);
            // Check that we're currently observing the same content (-2 observes all accounts)
            if (loader.getAccountId() != -2L && loader.getAccountId() != accountId)
                return;
            // This takes the same lock loadInBackground holds while it fills the list, so an
            // incremental edit cannot interleave with a reload.
            synchronized (loader.messages) {
                // A missing or unknown action reads as -1 or some other value that matches no
                // case, so the broadcast changes nothing.
                switch (intent.getIntExtra("extraAction", -1)) {
                    case 0:
                        loader.addMessagesById(intent.getLongArrayExtra("extraIds"));
                        break;
                    case 1:
                        loader.updateMessagesById(intent.getLongArrayExtra("extraIds"));
                        break;
                    case 2:
                        loader.removeMessagesById(intent.getLongArrayExtra("extraIds"));
                        break;
                }
            }
        }
    }

    /**
     * The value -2 means all accounts; the receiver and isAccountValid both test for it.
     */
    protected long accountId;
    /**
     * These four fields are passed unchanged to getEmailMessages in queryMessages.
     */
    protected int folderType;
    protected Date date;
    protected boolean topOfThread;
    protected int maxCount;
    /**
     * This one list object is delivered as the result and is also edited by broadcasts; its own
     * monitor is the lock.
     */
    protected List<EmailMessage> messages;
    protected EmailAccount account;
    /**
     * This becomes true when a background load starts. It decides whether a load appends or
     * replaces, and whether onStartLoading redelivers the cached list.
     */
    protected boolean loaded;
    private MessageListReceiver receiver;
    private MessageListListener listener;

    public EmailMessageLoader(Context context, long accountId, int
            folderType, Date date, int maxCount, boolean topOfThread) {
         this(context, accountId, folderType, date, maxCount, topOfThread, new ArrayList<EmailMessage>());
    }

    public EmailMessageLoader(Context context, long accountId, int
            folderType, Date date, int maxCount, boolean topOfThread, List<EmailMessage> messages) {
        super(context);
        this.accountId = accountId;
        this.folderType = folderType;
        this.date = date;
        this.topOfThread = topOfThread;
        this.maxCount = maxCount;
        // Copying the list means later edits here do not change the caller's list.
        this.messages = new ArrayList<EmailMessage>(messages);
        account = DatabaseManager.getInstance(context).getEmailAccount(this.accountId);
        loaded = false;
        receiver = new MessageListReceiver(this);
    }

    private void clearMessages(List<EmailMessage> m) {
        if (m != null) m.clear();
    }

    /**
     * Keeps the list ordered newest first by sent date. For example, with dates 10, 8, 5,
     * inserting 7 skips 10 and 8, stops at 5 and inserts at index 2, giving 10, 8, 7, 5. An entry
     * at the stopping point with the same id is replaced instead. If every entry is newer, the
     * message is appended.
     */
    protected void insertMessage(EmailMessage message) {
        if (message != null) {
            if (messages.isEmpty()) {
                // add to beginning of list
                messages.add(0, message);
                notifyInserted(0, message);
            } else {
                // check for message thread; remove later messages on the
                // same thread if top of thread mode is enabled.
                if (topOfThread && (message.getThreadRoot() != null)) {
                    // This skip applies only when the list is non-empty; a message going into an
                    // empty list is added above without the check.
                    if (message.getMessageCount() == 0) {
                        // A thread root with no messages is not inserted.
                        return;
                    }
                    String threadRoot = message.getThreadRoot();
                    String messageId;
                    String messageRefs;
                    EmailMessage m;
                    int count = messages.size();
                    // Removes at most one entry: the first with the same thread root, or whose
                    // message id occurs as a substring of the new message's references. The break
                    // after the removal keeps the stale count from being used.
                    for (int i = 0; i < count; i++) {
                        m = messages.get(i);
                        messageId = m.getMessageId();
                        if (m.getThreadRoot() != null
                                && m.getThreadRoot().equals(threadRoot)
                                || ((messageRefs = message.getReferences()) != null && messageRefs.contains(messageId))) {
                            messages.remove(i);
                            notifyRemoved(i, m);
                            break;
                        }
                    }
                }

                // scan list to find insert point
                boolean exists = false;
                int count = messages.size();
                Date curMessageTime;
                Date messageTime = message.getSentDate();
                for (int i = 0; i < count; i++) {
                    curMessageTime = messages.get(i).getSentDate();
                    if (curMessageTime.after(messageTime)) {
                        // continue scanning
                        continue;
                    } else {
                        // check if message already exists in list
                        if (messages.get(i).getId().equals(message.getId())) {
                            // entry exists; update instead
                            messages.set(i, message);
                            exists = true;
                            notifyChanged(i, message);
                        } else {
                            messages.add(i, message);
                            exists = true;
                            notifyInserted(i, message);
                        }
                        break;
                    }
                }

                // This is reached when every entry is newer, including when the thread removal
                // above left the list empty.
                if (!exists) {
                    // add to end of list
                    messages.add(message);
                    notifyInserted(messages.size() - 1, message);
                }
            }
        }
    }

    /**
     * Ids with no database row give null, which insertMessage ignores.
     */
    protected void addMessagesById(long[] ids) {
        DatabaseManager dbMgr = DatabaseManager.getInstance(getContext());
        EmailMessage message;
        for (long id : ids) {
            message = dbMgr.getEmailMessage(id);
            insertMessage(message);
        }
    }

    @Override
    public void deliverResult(List<EmailMessage> data) {
        // A reset loader drops late results instead of passing them to the superclass.
        if (isReset()) {
            // A result came in while the loader is reset.
            // We don't need the result.
            return;
        }
        super.deliverResult(data);
    }

    long getAccountId() {
        return accountId;
    }

    /**
     * loadInBackground gets its data only through this method.
     */
    protected List<EmailMessage> queryMessages() {
        return DatabaseManager.getInstance(getContext()).getEmailMessages(
                accountId, folderType, date, maxCount, topOfThread);
    }

    @Override
    public List<EmailMessage> loadInBackground() {
        // If the account no longer exists, no query runs and the current list is returned as it
        // is.
        if (isAccountValid()) {
            // The old flag is read before it is set. The first run therefore appends to the list
            // seeded in the constructor, and later runs clear the list first.
            boolean reload = loaded;
            loaded = true;
            List<EmailMessage> messages = queryMessages();
            if (messages != null) {
                // On the first load, results are appended to the messages already held; a reload
                // replaces them.
                synchronized (this.messages) {
                    if (reload) this.messages.clear();
                    this.messages.addAll(messages);
                }
            }
        }
        // Returns the shared field rather than the query result, so the delivered object is the
        // same list the broadcasts edit.
        return messages;
    }

    protected void notifyInserted(int position, EmailMessage message){
        if (listener != null) {
            listener.onMessageInserted(position, message);
        } else {
            // With no listener attached, each change falls back to onContentChanged instead of a
            // position callback.
            onContentChanged();
        }
    }

    protected void notifyRemoved(int position, EmailMessage message){
        if (listener != null) {
            listener.onMessageRemoved(position, message);
        } else {
            onContentChanged();
        }
    }

    protected void notifyChanged(int position, EmailMessage message){
        if (listener != null) {
            listener.onMessageChanged(position, message);
        } else {
            onContentChanged();
        }
    }

    @Override
    public void releaseResult(List<EmailMessage> data) {
        // The delivered list is the messages field itself, so releasing a result empties the
        // loader's own list.
        clearMessages(data);
    }

    /**
     * For each id, only the first matching entry is removed; ids not in the list are skipped.
     */
    protected void removeMessagesById(long[] ids) {
        for (long id : ids) {
            int count = messages.size();
            for (int i = 0; i < count; i++) {
                EmailMessage m = messages.get(i);
                if (m.getId() == id) {
                    messages.remove(i);
                    notifyRemoved(i, m);
                    break;
                }
            }
        }


    }

    public void setListener(MessageListListener listener) {
        this.listener = listener;
    }

    /**
     * Ids with no database row are skipped. Ids that are not already in the list are not added;
     * only an existing entry is replaced.
     */
    protected void updateMessagesById(long[] ids) {
        DatabaseManager dbMgr = DatabaseManager.getInstance(getContext());
        EmailMessage message;
        for (long id : ids) {
            message = dbMgr.getEmailMessage(id);
            if (message != null) {
                // look for message in list
                int count = messages.size();
                for (int i = 0; i < count; i++) {
                    if (messages.get(i).getId() == id) {
                        messages.set(i, message);
                        notifyChanged(i, message);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks the database again on each call, unlike the account field, which is looked up once in
     * the constructor.
     */
    boolean isAccountValid() {
        // -2 stands for all accounts
        return accountId == -2L
                || DatabaseManager.getInstance(getContext()).getEmailAccount(accountId) != null;
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();
        // Unregistering first stops further broadcast edits before the list is cleared.
        MessageListBroadcasts.unregisterReceiver(getContext(), receiver);
        this.listener = null;
        // Resetting the flag makes the next start run a fresh first load, which appends to the
        // emptied list.
        loaded = false;
        clearMessages(messages);
    }

    @Override
    protected void onStartLoading() {
        MessageListBroadcasts.registerReceiver(getContext(), receiver);
        // A list from an earlier load is delivered at once; a new load then follows only if a
        // change is pending or nothing has loaded yet.
        if (loaded) {
            deliverResult(messages);
        }
        if (takeContentChanged() || loaded == false) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping only cancels an in-flight load; the receiver stays registered until reset.
        cancelLoad();
    }
}
