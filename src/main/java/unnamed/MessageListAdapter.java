/*
 * Feeds a RecyclerView with email message rows, an optional header view at adapter position 0 and
 * a footer row that is always last, so item indexes and adapter positions differ by one whenever a
 * header is set. Each message is wrapped in a MessageItem that carries its checked flag, a sender
 * list built once at creation and a cached date string. The merge, sorted-insert, hinted-search,
 * update and remove methods treat that list as ordered by sent date, newest first, and send
 * matching change notifications. A swipe queues a PendingAction on a Handler, tracked by message
 * id: a removal after 5 s or a read toggle after 250 ms. Undo or cancelPendingAction drops it
 * before it runs; otherwise the action listener is told it expired.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.ui.widget.CirrusRecipientTextView;
import com.garnelin.cirrusinsight.ui.widget.SwipeableViewHolder;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static String TAG = "p8";
    /**
     * Every debug call in the adapter goes through here, so debug strings are built but never
     * written anywhere.
     */
    private static void logDebug(String message) {
        // Intentionally a no-op.
    }

    public interface MessageClickListener {
        void onItemClick(EmailMessage message);
    }

    /**
     * onItemChecked reports selection toggles made by tapping; onPendingActionExpired reports a
     * swipe action whose undo window has passed, with 0 for a removal and 1 for a read-state
     * toggle.
     */
    public interface MessageActionListener {
        void onItemChecked(EmailMessage message, boolean checked);
        void onPendingActionExpired(EmailMessage message, int swipeDirection);
    }

    /**
     * Per-row state kept alongside the message. recipients is computed once in the constructor and
     * sentDateText is filled on first bind, so neither follows later changes to the message unless
     * a new MessageItem is built.
     */
    protected class MessageItem {
        boolean checked;
        EmailMessage message;
        List<MessageAddress> recipients;
        String sentDateText;

        public MessageItem(EmailMessage message) {
            this.message = message;
            // Depends on organizedByThreads at construction time, which is why changing that mode
            // clears the list.
            recipients = getThreadRecipients(message);
        }
    }

    /**
     * Holds the swipeable row: frontView is the visible content that slides, and backView shows
     * the action colour and labels underneath. It reads the adapter's archiveMode and
     * accountEmails, both set in the adapter constructor, so holders must be created after
     * construction.
     */
    protected class MessageViewHolder extends RecyclerView.ViewHolder implements SwipeableViewHolder,
        View.OnClickListener, View.OnLongClickListener {
        CompoundButton checkBox;
        TextView actionText;
        ViewGroup backView;
        ImageView attachmentIcon;
        TextView bodyPreviewView;
        TextView leftAction;
        /**
         * Records which label leftAction currently shows, so the drawable and text are only
         * rewritten when the row's read state calls for the other label.
         */
        private boolean leftActionMarksRead;
        TextView rightAction;
        ImageView crmIcon;
        ImageView flagIcon;
        TextView messageCountView;
        ViewGroup frontView;
        TextView sentTimeView;
        CirrusRecipientTextView senderView;
        TextView subjectView;
        TextView undoAction;

        public MessageViewHolder(View itemView) {
            super(itemView);
            frontView = (ViewGroup) itemView.findViewById(R.id.frontView);
            checkBox = (CompoundButton) itemView.findViewById(R.id.checkBox);
            senderView = (CirrusRecipientTextView) itemView.findViewById(R.id.sender);
            messageCountView = (TextView) itemView.findViewById(R.id.messageCount);
            sentTimeView = (TextView) itemView.findViewById(R.id.sentTime);
            subjectView = (TextView) itemView.findViewById(R.id.subject);
            bodyPreviewView = (TextView) itemView.findViewById(R.id.bodyPreview);
            attachmentIcon = (ImageView) itemView.findViewById(R.id.attachmentIcon);
            crmIcon = (ImageView) itemView.findViewById(R.id.crmIcon);
            flagIcon = (ImageView) itemView.findViewById(R.id.flagIcon);
            backView = (ViewGroup) itemView.findViewById(R.id.backView);
            leftAction = (TextView) itemView.findViewById(R.id.leftAction);
            rightAction = (TextView) itemView.findViewById(R.id.rightAction);
            actionText = (TextView) itemView.findViewById(R.id.actionText);
            undoAction = (TextView) itemView.findViewById(R.id.undoAction);
            // All holders share the same array, which is null when a single account id could not
            // be found.
            senderView.setAccountEmails(accountEmails);
            frontView.setOnClickListener(this);
            checkBox.setOnClickListener(this);
            undoAction.setOnClickListener(this);
            frontView.setOnLongClickListener(this);
            // The initial state must match the mark-read drawable set on the next line, because
            // setSwipeOffset compares against this flag.
            leftActionMarksRead = true;
            leftAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_mark_read_20dp_white);
            rightAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, (archiveMode ?
                    R.drawable.ic_archive_20dp_white : R.drawable.ic_trash_20dp_white));
            rightAction.setText(archiveMode ? R.string.menu_archive : R.string.menu_trash);
        }

        @Override
        public View getItemView() {
            // The swipe helper moves this view, so only the front layer slides and the back layer
            // stays in place.
            return frontView;
        }

        final MessageListAdapter getAdapter() {
            return MessageListAdapter.this;
        }

        /**
         * Converts the adapter position to an item index and ignores clicks on header, footer or
         * stale positions. In selection mode a tap on the row or checkbox toggles the check and
         * rebinds the row; otherwise it opens the message. A tap on undo cancels the pending
         * action for the row's message.
         */
        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            pos = toItemPosition(pos);
            if (pos >= 0 && pos < items.size()) {
                MessageItem item = items.get(pos);
                EmailMessage message = item.message;

                if (v == frontView || v == checkBox) {
                    if (selectionMode) {
                        item.checked = !item.checked;

                        // The raw adapter position is used here, since notifications count the
                        // header.
                        MessageListAdapter.this.notifyItemChanged(getAdapterPosition());

                        if (actionListener != null) {
                            actionListener.onItemChecked(message, item.checked);
                        }
                    } else if (clickListener != null) {
                        clickListener.onItemClick(message);
                    }
                } else if (v == undoAction) {
                    // Removing the entry first means bindMessage no longer sees a pending removal,
                    // so the delayed rebind draws the normal row again.
                    Runnable callback = pendingActions.remove(message.getId());
                    handler.removeCallbacks(callback);

                    // Refresh the row after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getAdapter().notifyItemChanged(getAdapterPosition());
                        }
                    }, 300);
                }
            }
        }

        /**
         * Turns selection mode on, then reuses onClick; because selectionMode is now true, that
         * call toggles the pressed row's check. If selection mode was already on, the row is only
         * toggled.
         */
        @Override
        public boolean onLongClick(View v) {
            if (longPressEnabled) {
                if (v == frontView) {
                    setSelectionMode(true);
                    onClick(v);
                    return true;
                }
            }
            return false;
        }

        /**
         * Called while the row is dragged. Direction 1 shows the archive or trash background and
         * label; direction 2 shows the mark-read background with a label that suits the message's
         * current read state.
         */
        @Override
        public void setSwipeOffset(int direction, float offset) {
            EmailMessage message = getMessageAt(getAdapterPosition());

            // Don't change state if action is already pending commit
            if (pendingActions.containsKey(message.getId())) {
                return;
            }

            switch (direction) {
                case 1:
                    backView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(
                        backView.getContext(), (archiveMode ? R.color.item_background_archive :
                            R.color.item_background_delete)));
                    leftAction.setVisibility(View.GONE);
                    rightAction.setVisibility(View.VISIBLE);
                    actionText.setVisibility(View.GONE);
                    undoAction.setVisibility(View.GONE);
                    break;
                case 2:
                    message = getMessageAt(getAdapterPosition());

                    // The label is swapped only on a mismatch: a read message gets "mark unread"
                    // and an unread one gets "mark read", which avoids resetting the drawable on
                    // every drag frame.
                    if (leftActionMarksRead && !message.isUnread()) {
                        leftAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_mark_unread_20dp_white);
                        leftAction.setText(R.string.menu_mark_unread);
                        leftActionMarksRead = false;
                    } else if (!leftActionMarksRead && message.isUnread()) {
                        leftAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_mark_read_20dp_white);
                        leftAction.setText(R.string.menu_mark_read);
                        leftActionMarksRead = true;
                    }

                    backView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(
                        backView.getContext(), R.color.item_background_mark_read));
                    leftAction.setVisibility(View.VISIBLE);
                    rightAction.setVisibility(View.GONE);
                    actionText.setVisibility(View.GONE);
                    undoAction.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Called when a swipe completes. Direction 1 queues a removal (PendingAction code 0) for
         * 5000 ms and rebinds the row so bindMessage draws the undo state. Direction 2 queues a
         * read toggle (code 1) for 250 ms and shows the action text right here, without a rebind.
         */
        @Override
        public void setSwipeState(int direction) {
            logDebug("onSwiped: direction=" + direction);
            leftAction.setVisibility(View.GONE);
            rightAction.setVisibility(View.GONE);

            PendingAction pendingAction;
            EmailMessage message;
            switch (direction) {
                case 1:
                    message = getMessageAt(getAdapterPosition());
                    pendingAction = new PendingAction(message, 0);
                    // Keyed by message id; a second swipe on the same message replaces the map
                    // entry, but the earlier runnable stays posted on the handler.
                    pendingActions.put(message.getId(), pendingAction);
                    handler.postDelayed(pendingAction, 5000);
                    MessageListAdapter.this.notifyItemChanged(getAdapterPosition());
                    break;
                case 2:
                    message = getMessageAt(getAdapterPosition());
                    pendingAction = new PendingAction(message, 1);
                    pendingActions.put(message.getId(), pendingAction);
                    handler.postDelayed(pendingAction, 250);
                    itemView.setTranslationX(0);
                    backView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(
                        backView.getContext(), R.color.item_background_mark_read)
                    );

                    frontView.setVisibility(View.INVISIBLE);
                    undoAction.setVisibility(View.GONE);
                    actionText.setVisibility(View.VISIBLE);

                    // The text names the action about to be applied: an unread message shows "mark
                    // read" and a read one "mark unread".
                    actionText.setText(message.isUnread() ? R.string.menu_mark_read : R.string.menu_mark_unread);

                    break;
            }
        }
    }

    /**
     * Wraps a container into which bindHeader moves the adapter's single headerView.
     */
    protected static class HeaderViewHolder extends RecyclerView.ViewHolder {
        ViewGroup containerView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            containerView = (ViewGroup) itemView.findViewById(R.id.container);
        }
    }

    protected static class FooterViewHolder extends RecyclerView.ViewHolder {
        View footerView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerView = itemView.findViewById(R.id.footer);
        }
    }

    /**
     * Scheduled on the adapter's handler by setSwipeState. When it runs it first drops its own map
     * entry, so hasPendingAction and bindMessage stop treating the row as pending before the
     * listener acts on the message.
     */
    private class PendingAction implements Runnable {
        EmailMessage message;
        // 0 for a pending removal, 1 for a pending read-state toggle
        int swipeDirection;

        public PendingAction(EmailMessage message, int direction) {
            this.message = message;
            this.swipeDirection = direction;
        }

        @Override
        public void run() {
            pendingActions.remove(message.getId());
            if (actionListener != null) {
                actionListener.onPendingActionExpired(message, swipeDirection);
            }
        }
    }

    /**
     * Addresses of the account or accounts the list belongs to, handed to each sender view; null
     * when a single account id could not be found.
     */
    private final String[] accountEmails;
    /**
     * When non-null, shifts every message down by one adapter position and is bound into position
     * 0.
     */
    private View headerView;
    private boolean footerVisible;
    private final DatabaseManager databaseManager;
    private boolean archiveMode;
    /**
     * The localised text shown in a row's undo state, chosen per folder to match archiveMode.
     */
    private final String folderActionText;
    private boolean crmEnabled;
    private String crmUserId;
    /**
     * Applied as the line count of each body preview; it starts at 0 until setPreviewLines is
     * called.
     */
    private int previewLines;
    private MessageClickListener clickListener;
    private MessageActionListener actionListener;
    private boolean selectionMode;

    private boolean longPressEnabled = true;
    private List<MessageItem> items;
    private boolean organizedByThreads;
    /**
     * Keyed by lower-cased address (Locale.US) and filled only with people that have a record id;
     * read in bindMessage to attach a person to each sender.
     */
    private Map<String, Person> peopleByEmail;
    /**
     * Created on the constructing thread, so pending actions run on that thread's looper.
     */
    private Handler handler;
    /**
     * Message id to scheduled action; presence of a key is what marks a row as pending.
     */
    private Map<Long, PendingAction> pendingActions;
    private final String noMessage;
    private final SpannableString draftLabel;
    private final String noSubject;

    private static final int VIEWTYPE_MESSAGE = 0;
    private static final int VIEWTYPE_FOOTER = 1;
    private static final int VIEWTYPE_HEADER = 2;

    /**
     * folderId is a folder type constant that decides both archive or trash wording and the swipe
     * colour; accountId -2 selects every account.
     */
    public MessageListAdapter(Context context, long accountId, boolean organizeByThreads, int folderId) {
        this.organizedByThreads = organizeByThreads;
        items = new ArrayList<>();
        peopleByEmail = new HashMap<>();
        handler = new Handler();
        pendingActions = new HashMap<>();

        noSubject = context.getString(R.string.no_subject);
        noMessage = context.getString(R.string.no_message);
        draftLabel = new SpannableString(context.getString(R.string.label_draft));

        databaseManager = DatabaseManager.getInstance(context);

        // An account id of -2 stands for all accounts
        if (accountId != -2L) {
            EmailAccount ea = databaseManager.getEmailAccount(accountId);
            if (ea != null) {
                // Only the single account's address is used; if the account is missing,
                // accountEmails stays null.
                accountEmails = new String[] { ea.getEmail() };
            } else {
                accountEmails = null;
            }
        } else {
            List<EmailAccount> accounts = databaseManager.getEmailAccounts();
            accountEmails = new String[accounts.size()];
            for (int i = 0, len = accounts.size(); i < len; i++) {
                accountEmails[i] = accounts.get(i).getEmail();
            }
        }

        // Color the draft span
        ForegroundColorSpan fcs = new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(context,
            R.color.label_message_draft));
        // SPAN_EXCLUSIVE_EXCLUSIVE over the whole label colours every character without spreading
        // to text typed at either edge.
        draftLabel.setSpan(fcs, 0, draftLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        archiveMode = isArchiveFolder(context, folderId);
        folderActionText = getFolderActionText(context, folderId);
        crmEnabled = CrmHelper.isCrmEnabled(context);
    }

    /**
     * Replaces only the message; the item's checked flag, recipient list and cached date text are
     * kept.
     */
    private void updateItem(EmailMessage message, int i) {
        if (i >= 0 && i < items.size()) {
            items.get(i).message = message;
            notifyItemChanged(toAdapterPosition(i));
        } else {
            Log.w(TAG, "Trying to update an out-of-bounds index: " + i);
        }
    }

    /**
     * Adds the messages at the end of items and announces them as one inserted range starting
     * after the old last item, offset for the header.
     */
    private void appendMessages(List<EmailMessage> messages) {
        final int size = messages.size();
        final int insertPos = items.size();

        logDebug("append: size=" + size);
        if (size > 0) {
            int i = 0;
            // The list of messages may be modified while it is being read
            try {
                for (EmailMessage msg : messages) {
                    items.add(new MessageItem(msg));
                    i++;
                }
            } catch (ConcurrentModificationException cme) {
                // i counts the items already added, so the indexed loop resumes from the first
                // message not yet copied instead of adding duplicates.
                CrashReporter.logException(cme);
                for (; i < messages.size(); i++) {
                    items.add(new MessageItem(messages.get(i)));
                }
            }
            notifyItemRangeInserted(toAdapterPosition(insertPos), size);
        }
    }

    /**
     * Looks for msg by id, starting at a clamped hint (for example a hint of 7 with 5 items
     * becomes 4). If the item at the hint was sent before msg, the search goes toward index 0,
     * where newer items sit; otherwise it goes toward the end. Only one direction is searched, so
     * a message on the other side is not found and -1 is returned, as it is for an empty list.
     */
    private int findMessageIndex(int indexHint, EmailMessage msg) {
        final long id = msg.getId();
        final int size = items.size();

        if (size == 0) {
            return -1;
        } else if (indexHint < 0) {
            indexHint = 0;
        } else if (indexHint >= size) {
            indexHint = size - 1;
        }

        EmailMessage m = items.get(indexHint).message;
        if (m.getId() == id) {
            return indexHint;
        }

        int i;
        if (m.getSentDate().before(msg.getSentDate())) {
            for (i = indexHint - 1; i >= 0; i--) {
                m = items.get(i).message;

                if (m.getId() == id) {
                    return i;
                }
            }
        } else {
            for (i = indexHint + 1; i < size; i++) {
                m = items.get(i).message;

                if (m.getId() == id) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Chooses the undo-state wording per folder type, mirroring isArchiveFolder: in the inbox it
     * follows the same preference, so "archived" goes with archive mode and "moved to trash" goes
     * with trash mode.
     */
    private static String getFolderActionText(Context context, int folderId) {
        final int resId;

        switch (folderId) {
            case EmailFolder.FOLDER_TYPE_INBOX:
                AppPreferences prefs = AppPreferences.getInstance(context);
                if (prefs.isMovedDiscardedTo()) {
                    resId = R.string.action_archived;
                } else {
                    resId = R.string.action_moved_to_trash;
                }
                break;
            case EmailFolder.FOLDER_TYPE_DRAFTS:
            case EmailFolder.FOLDER_TYPE_TRASH:
            case EmailFolder.FOLDER_TYPE_OUTBOX:
                resId = R.string.action_deleted;
                break;
            case EmailFolder.FOLDER_TYPE_SENT_MAIL:
            case EmailFolder.FOLDER_TYPE_ALL_MAIL:
            case EmailFolder.FOLDER_TYPE_IMPORTANT_ITEMS:
            case EmailFolder.FOLDER_TYPE_STARRED:
            case EmailFolder.FOLDER_TYPE_SPAM:
                resId = R.string.action_moved_to_trash;
                break;
            default:
                resId = R.string.action_removed_from_label;
                break;
        }

        return context.getString(resId);
    }

    /**
     * Item index to adapter position: with a header, item 0 is at position 1; without one they are
     * equal.
     */
    private int toAdapterPosition(int i) {
        return headerView == null ? i : i +1;
    }

    /**
     * Inverse of toAdapterPosition; with a header, position 0 (the header itself) maps to -1,
     * which the callers' range checks reject.
     */
    private int toItemPosition(int i) {
        return headerView == null ? i : i - 1;
    }

    /**
     * Builds the sender list shown on a row, deduplicated by exact address string. In thread mode
     * with more than one message, it adds the thread's senders from the last message fetched back
     * to the first, then the message's own sender. A LinkedHashMap keeps the position where each
     * address first appeared, so a repeated sender updates its value but not its place; for
     * example, senders a, b, a in that walk give the order a, b.
     */
    private List<MessageAddress> getThreadRecipients(EmailMessage message) {
        Map<String, MessageAddress> senderByEmail = new LinkedHashMap<>();
        String threadRoot = message.getThreadRoot();

        if (organizedByThreads) {
            // Collect the senders of all messages in the thread
            if ((threadRoot != null) && message.getMessageCount() > 1) {
                List<EmailMessage> threadMessages = databaseManager.getEmailMessageThreads(threadRoot, null);
                MessageAddress ma;
                for (int i = threadMessages.size() - 1; i >= 0; i--) {
                    EmailMessage threadMessage = threadMessages.get(i);
                    if (threadMessage.getFrom() != null) {
                        ma = threadMessage.getFrom();
                        senderByEmail.put(ma.getEmailAddress(), ma);
                    }
                }
            }
        }

        MessageAddress ma = message.getFrom();
        if (ma != null) {
            senderByEmail.put(ma.getEmailAddress(), ma);
        }

        return new ArrayList<>(senderByEmail.values());
    }

    // Does not check to see if message is already in the list!
    private void insertItem(EmailMessage message, int p) {
        // p may equal items.size(), which appends at the end.
        if (p >= 0 && p <= items.size()) {
            items.add(p, new MessageItem(message));
            notifyItemInserted(toAdapterPosition(p));
        } else {
            Log.w(TAG, "Trying to add an out-of-bounds index: " + p);
        }
    }

    /**
     * Decides whether a removal swipe archives or trashes: system folders such as drafts, trash,
     * sent and spam trash, the inbox follows the user preference, and any other folder type (such
     * as a label) archives.
     */
    private static boolean isArchiveFolder(Context context, int folderId) {
        boolean archiveMode;

        switch (folderId) {
            case EmailFolder.FOLDER_TYPE_DRAFTS:
            case EmailFolder.FOLDER_TYPE_TRASH:
            case EmailFolder.FOLDER_TYPE_SENT_MAIL:
            case EmailFolder.FOLDER_TYPE_ALL_MAIL:
            case EmailFolder.FOLDER_TYPE_IMPORTANT_ITEMS:
            case EmailFolder.FOLDER_TYPE_STARRED:
            case EmailFolder.FOLDER_TYPE_SPAM:
            case EmailFolder.FOLDER_TYPE_OUTBOX:
                archiveMode = false;
                break;
            case EmailFolder.FOLDER_TYPE_INBOX:
                AppPreferences prefs = AppPreferences.getInstance(context);
                archiveMode = prefs.isMovedDiscardedTo();
                break;
            default:
                archiveMode = true;
                break;
        }

        return archiveMode;
    }

    private void removeItem(int i) {
        if (i >= 0 && i < items.size()) {
            items.remove(i);
            notifyItemRemoved(toAdapterPosition(i));
        } else {
            Log.w(TAG, "Trying to remove an out-of-bounds index: " + i);
        }
    }

    public void setActionListener(MessageActionListener listener) {
        this.actionListener = listener;
    }

    public void setClickListener(MessageClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Returns true and empties the list when the mode changes, because each item's sender list was
     * built for the old mode; the caller must load the messages again.
     */
    public boolean setOrganizedByThreads(boolean organizedByThreads) {
        boolean changed = false;

        if (this.organizedByThreads != organizedByThreads) {
            this.organizedByThreads = organizedByThreads;
            this.clear();
            changed = true;
        }

        return changed;
    }

    public void setPreviewLines(int previewLines) {
        if (this.previewLines != previewLines) {
            this.previewLines = previewLines;
            // Rebinds every message row so each preview gets the new line count.
            notifyItemRangeChanged(toAdapterPosition(0), items.size());
        }
    }

    /**
     * Adds people that have a CRM record id under their lower-cased address and rebinds the rows
     * so senders can show the match; an empty list changes nothing. An existing entry for the same
     * address is replaced.
     */
    public void updatePeople(List<Person> people) {
        if (!people.isEmpty()) {
            for (Person p : people) {
                if (p.getRecordId() != null) {
                    peopleByEmail.put(p.getEmail().toLowerCase(Locale.US), p);
                }
            }

            // This range starts at 0 without the header offset, unlike the other range
            // notifications.
            notifyItemRangeChanged(0, items.size());
        }
    }

    @Override
    public int getItemViewType(int pos) {
        if (pos == 0 && headerView != null) {
            return VIEWTYPE_HEADER;
        } else if (pos == getItemCount() - 1) {
            return VIEWTYPE_FOOTER;
        } else {
            return VIEWTYPE_MESSAGE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case VIEWTYPE_MESSAGE:
                viewHolder = createMessageViewHolder(inflater, parent);
                break;
            case VIEWTYPE_FOOTER:
                viewHolder = createFooterViewHolder(inflater, parent);
                break;
            case VIEWTYPE_HEADER:
                viewHolder = createHeaderViewHolder(inflater, parent);
                break;
            default:
                Log.e(TAG, "Invalid view type: " + viewType); // This should never happen
                viewHolder = null;
                break;
        }

        return viewHolder;
    }

    /**
     * INVISIBLE rather than GONE keeps the footer's space in the layout while it is hidden.
     */
    protected void bindFooter(RecyclerView.ViewHolder vholder, int p) {
        FooterViewHolder holder = (FooterViewHolder) vholder;
        holder.footerView.setVisibility(footerVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The adapter holds one headerView instance, and a View can have only one parent, so it is
     * detached from wherever it was last attached before being added to this holder's container. A
     * container that already has children is emptied first.
     */
    protected void bindHeader(RecyclerView.ViewHolder vholder, int p) {
        HeaderViewHolder holder = (HeaderViewHolder) vholder;
        ViewGroup container = holder.containerView;

        if (container.getChildCount() == 0) {
            // Detach the header from its previous parent before adding it
            ViewGroup parentView = (ViewGroup) headerView.getParent();
            if (parentView != null) {
                parentView.removeView(headerView);
            }
            container.addView(headerView);
        } else {
            container.removeAllViews();
            container.addView(headerView);
        }

    }

    /**
     * Binds a message row at adapter position p. Every visual property is set on each bind because
     * holders are reused for other messages.
     */
    protected void bindMessage(RecyclerView.ViewHolder vholder, int p) {
        int typedPos = toItemPosition(p);

        MessageViewHolder holder = (MessageViewHolder) vholder;
        MessageItem item = items.get(typedPos);
        EmailMessage message = item.message;

        // Show the undo state while a removal is pending
        if (pendingActions.containsKey(message.getId())) {
            PendingAction action = pendingActions.get(message.getId());
            if (action.swipeDirection == 0) {
                holder.backView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(
                    holder.backView.getContext(), (archiveMode ? R.color.item_background_archive :
                        R.color.item_background_delete)));
                holder.frontView.setVisibility(View.INVISIBLE);
                holder.undoAction.setVisibility(View.VISIBLE);
                holder.actionText.setVisibility(View.VISIBLE);
                holder.actionText.setText(folderActionText);
                return;
            }
        }

        // Undoes the INVISIBLE state a reused holder may carry from an undo or read-toggle layout.
        holder.frontView.setVisibility(View.VISIBLE);

        holder.bodyPreviewView.setLines(previewLines);

        // Display unread messages in bold, the rest unbolded;
        Typeface typeface = Typeface.DEFAULT;
        if (message.isUnread()) {
            typeface = Typeface.DEFAULT_BOLD;
        }
        holder.senderView.setTypeface(typeface);
        holder.subjectView.setTypeface(typeface);
        holder.sentTimeView.setTypeface(typeface);
        holder.frontView.setBackgroundResource(message.isUnread() ?
            R.drawable.message_item_background : R.drawable.message_item_background_read);
        holder.senderView.setCrmIndicatorEnabled(crmEnabled);
        // Clears recipients left from the previous message bound to this holder before adding the
        // current ones.
        holder.senderView.setText(null);
        for (MessageAddress sender : item.recipients) {
            Person person = peopleByEmail.get(sender.getEmailAddressLowerCase());
            holder.senderView.addRecipient(sender, person);
        }

        if (organizedByThreads) {
            String threadRoot = message.getThreadRoot();
            int messageCount = message.getMessageCount();

            if ((threadRoot != null) && messageCount > 1) {
                holder.messageCountView.setVisibility(View.VISIBLE);
                holder.messageCountView.setText(String.valueOf(messageCount));
            } else {
                holder.messageCountView.setVisibility(View.GONE);
            }
        } else {
            holder.messageCountView.setVisibility(View.GONE);
        }

        String date = item.sentDateText;
        // Formatted once against the current time and cached on the item, so the relative text
        // stays as first shown until the item is rebuilt.
        if (date == null) {
            date = DateUtils.formatRelativeTime(
                message.getSentDate().getTime(), System.currentTimeMillis());
            item.sentDateText = date;
        }
        holder.sentTimeView.setText(date);

        holder.subjectView.setText(getSubjectText(message));
        holder.bodyPreviewView.setText(getPreview(message));

        holder.attachmentIcon.setVisibility(message.hasAttachments() ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the CRM icon's space so rows line up, while the attachment and flag
        // icons collapse when absent.
        holder.crmIcon.setVisibility(message.isInCrm(crmUserId) ?
            View.VISIBLE : View.INVISIBLE);
        holder.flagIcon.setVisibility(message.isFlagged() ? View.VISIBLE : View.GONE);
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(item.checked);
        holder.frontView.setActivated(item.checked);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int p) {
        int viewType = getItemViewType(p);
        if (viewType == VIEWTYPE_MESSAGE) {
            bindMessage(holder, p);
        } else if (viewType == VIEWTYPE_FOOTER) {
            bindFooter(holder, p);
        } else {
            bindHeader(holder, p);
        }
    }

    protected RecyclerView.ViewHolder createMessageViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new MessageViewHolder(
            inflater.inflate(R.layout.message_list_item, parent, false));
    }

    protected RecyclerView.ViewHolder createHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View header = inflater.inflate(R.layout.email_tracking_list_item_header, parent, false);
        return new HeaderViewHolder(header);
    }

    protected RecyclerView.ViewHolder createFooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View footer = inflater.inflate(R.layout.message_list_footer, parent, false);
        return new FooterViewHolder(footer);
    }

    @Override
    public int getItemCount() {
        int size = items.size();
        if (headerView != null) {
            size++; // for the header
        }
        size++; // for the footer
        return size;
    }

    protected String getSubjectText(EmailMessage message) {
        String subject;

        subject = message.getSubject();
        if (subject == null || subject.isEmpty()) {
            subject = noSubject;
        }

        return subject;
    }

    /**
     * A null preview stays null; only an empty preview is replaced by the placeholder text.
     */
    protected String getPreview(EmailMessage message) {
        String preview = message.getBodyPreview();

        if ((preview != null) && preview.isEmpty()) {
            preview = noMessage;
        }

        return preview;
    }

    /**
     * Takes an adapter position and returns null for the header, the footer or any out-of-range
     * position.
     */
    MessageItem getItemAt(int pos) {
        int itemPos = toItemPosition(pos);
        MessageItem item = null;

        if (itemPos >= 0 && itemPos < items.size()) {
            item = items.get(itemPos);
        }

        return item;
    }

    /**
     * Returns adapter positions, already offset for the header, not item indexes.
     */
    public List<Integer> getCheckedPositions() {
        int size = items.size();
        List<Integer> positions = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            if (items.get(i).checked) {
                positions.add(toAdapterPosition(i));
            }
        }

        return positions;
    }

    /**
     * Takes an adapter position; null for the header, footer or out of range.
     */
    public EmailMessage getMessageAt(int pos) {
        EmailMessage message = null;

        int typedPos = toItemPosition(pos);
        if (typedPos >= 0 && typedPos < items.size()) {
            message = items.get(typedPos).message;
        }

        return message;
    }

    public List<EmailMessage> getAllMessages() {
        List<EmailMessage> messages = new ArrayList<>(items.size());

        for (MessageItem item : items) {
            messages.add(item.message);
        }

        return messages;
    }

    public int getMessageCount() {
        return items.size();
    }

    /**
     * Collects the messages that have a pending removal (action code 0) in their list order; the
     * items' checked flags are not read here.
     */
    public List<EmailMessage> getCheckedMessages() {
        List<EmailMessage> messages = new ArrayList<>();

        for (MessageItem item : items) {
            EmailMessage msg = item.message;
            PendingAction action = pendingActions.get(msg.getId());
            if (action != null && action.swipeDirection == 0) {
                messages.add(msg);
            }
        }

        return messages;
    }

    /**
     * The lookup is exact, so the caller must pass the address already lower-cased with Locale.US
     * to match the stored keys.
     */
    public boolean hasPersonForEmail(String email) {
        return peopleByEmail.containsKey(email);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean isFooterVisible() {
        return footerVisible;
    }

    /**
     * position is an adapter position; header and footer positions give false.
     */
    public boolean hasPendingAction(int position) {
        EmailMessage message = getMessageAt(position);
        return (message != null) && pendingActions.containsKey(message.getId());
    }

    /**
     * Pending actions are left scheduled, and notifyDataSetChanged also rebinds the header and
     * footer.
     */
    public void clear() {
        logDebug("clear");

        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Unschedules the action so the listener is never told it expired; the row is not rebound
     * here.
     */
    public void cancelPendingAction(EmailMessage message) {
        Runnable callback = pendingActions.remove(message.getId());
        if (callback != null) {
            handler.removeCallbacks(callback);
        }
    }

    // List must be sorted by sent date.
    public boolean mergeMessages(List<EmailMessage> newMessages) {
        // Binary search for where newMessages.get(0) fits in items, which the search takes to be
        // in descending date order. For item dates 50, 40, 30 and a new date 35: pos 1 (40) moves
        // low to 2, pos 2 (30) moves high to 1, and the loop ends with low 2, the first item not
        // later than 35. An exact date match stops at that index.
        logDebug("mergeIntoAdapter");

        int i = 0;
        int j = 0;
        boolean hasChanges = false;
        int len = items.size();
        int newLen = newMessages.size();

        if (newLen == 0) {
            return false;
        }

        // Find out where the oldest new message fits in the current list
        long oldestSentDate = newMessages.get(0).getSentDate().getTime();
        long currentSentDate;

        int low = 0;
        int high = items.size() - 1;
        int pos;

        while (low <= high) {
            pos = low + ((high - low) / 2);
            currentSentDate = items.get(pos).message.getSentDate().getTime();

            if (oldestSentDate < currentSentDate) {
                low = pos + 1;
            } else if (oldestSentDate > currentSentDate) {
                high = pos - 1;
            } else {
                // Sent dates match, keep this exact position.
                low = pos;
                break;
            }
        }

        // low is the position to start looking for merging new items
        i = low;
        // Walks items from low with i and the new messages with j. A new message not older than
        // the current item is inserted before it, unless it has the same id, and j advances either
        // way. After an insert, the item compared shifts to i + 1, so the next new message is
        // compared with it again. An existing message with the same id is left as it was and is
        // not updated.
        while (j < newLen && i < len) {
            EmailMessage newMessage = newMessages.get(j);
            // Check to see if current message already exists in list or belongs
            // within the current items right before the current message.
            EmailMessage oldMessage = items.get(i).message;

            if (newMessage.getSentDate().compareTo(oldMessage.getSentDate()) >= 0) {
                if (!newMessage.getId().equals(oldMessage.getId())) {
                    insertItem(newMessage, i);
                    hasChanges = true;
                    len++;
                }
                j++;
            }
            i++;
        }

        logDebug("- hasInserted=" + hasChanges + ", i=" + j);

        // Either there are more new messages to be appended, or new messages
        // had been inserted.
        if (hasChanges || j < newLen) {
            logDebug("- append rest of messages!");
            List<EmailMessage> messagesToAppend =
                    new ArrayList<>(newMessages.subList(j, newMessages.size()));
            appendMessages(messagesToAppend);
            hasChanges = true;
        }

        return hasChanges;
    }

    /**
     * Inserts newMessage at its date position by walking from a clamped hint. For dates 50, 40,
     * 30, hint 2 and a new date 45: 30 is earlier, so the search goes back past 30 and 40, stops
     * at 50 (index 0) and inserts at 1. For a new date 35 and hint 0: the forward walk skips 50
     * and 40, stops at 30 and inserts at index 2.
     */
    public void insertSorted(int currentPos, EmailMessage newMessage) {
        final int size = items.size();

        if (size == 0) {
            insertItem(newMessage, 0);
            return;
        }

        if (currentPos < 0) {
            currentPos = 0;
        } else if (currentPos >= size) {
            currentPos = size -1;
        }

        Date sentDate = newMessage.getSentDate();
        Date currentDate = items.get(currentPos).message.getSentDate();
        if (currentDate.before(sentDate)) {
            // Search backwards until we get to an item that is not earlier
            // than the sent date and insert the new message just after that
            int i;
            for (i = currentPos; i >= 0; i--) {
                if (!items.get(i).message.getSentDate().before(sentDate)) {
                    break;
                }
            }
            // If the walk ran past index 0, i becomes 0 and the message goes at the top.
            i++;

            // Only the items on either side of the insert position are checked for the same id; a
            // duplicate elsewhere is still inserted.
            if ((i == 0 || !items.get(i - 1).message.getId().equals(newMessage.getId()))
                    && !items.get(i).message.getId().equals(newMessage.getId())) {
                insertItem(newMessage, i);
            }
        } else {
            // Search forwards until we get to an item that is not later than the sent date
            int i;
            for (i = currentPos; i < size; i++) {
                if (!items.get(i).message.getSentDate().after(sentDate)) {
                    break;
                }
            }

            // i == size means every item is later than the message, so it is appended at the end.
            if (i == size || !items.get(i).message.getId().equals(newMessage.getId())) {
                insertItem(newMessage, i);
            }
        }
    }

    /**
     * indexHint is an item index, not an adapter position; a missing message is only logged.
     */
    public void removeMessage(int indexHint, EmailMessage msg) {
        int i = findMessageIndex(indexHint, msg);

        if (i != -1) {
            removeItem(i);
        } else {
            Log.w(TAG, "Could not remove message with id: " + msg.getId());
        }
    }

    /**
     * Locates the message by id from the hint and replaces it in place; the row keeps its sender
     * list and date text.
     */
    public void updateMessage(int indexHint, EmailMessage message) {
        logDebug("searchAndUpdate: indexHint=" + indexHint);

        int i = findMessageIndex(indexHint, message);
        if (i != -1) {
            updateItem(message, i);
        } else {
            Log.w(TAG, "Could not update message with id: " + message.getId());
        }
    }

    /**
     * pos is an adapter position and is notified as given; header, footer and out-of-range
     * positions are ignored.
     */
    public void setChecked(int pos, boolean checked) {
        MessageItem item = getItemAt(pos);

        if (item != null) {
            item.checked = checked;
            notifyItemChanged(pos);
        }
    }

    /**
     * getItemCount() - 1 is always the footer's position.
     */
    public void setFooterVisible(boolean visible) {
        if (visible != this.footerVisible) {
            footerVisible = visible;
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /**
     * Leaving selection mode clears every check, and rebinding all message rows shows or hides
     * their checkboxes.
     */
    public void setSelectionMode(boolean on) {
        if (selectionMode != on) {
            selectionMode = on;

            if (!on) {
                for (MessageItem item : items) {
                    item.checked = false;
                }
            }

            notifyItemRangeChanged(toAdapterPosition(0), items.size());
        }
    }

    /**
     * Used by bindMessage to decide whether the CRM icon shows; rows already bound are not
     * refreshed.
     */
    public void setCrmUserId(String crmUserId) {
        this.crmUserId = crmUserId;
    }

    /**
     * Rebuilds every item, which resets checks, sender lists and cached dates, then picks
     * notifications from the length change. For example, going from 5 to 8 messages changes the
     * first 5 and inserts 3 after them. Going from 0 items or down to 0 triggers a full refresh
     * instead.
     */
    public void setMessages(List<EmailMessage> messages) {
        logDebug("setData");
        final int oldLen = items.size();
        final int newLen = messages.size();

        items.clear();
        for (EmailMessage msg : messages) {
            items.add(new MessageItem(msg));
        }

        if (oldLen == newLen) {
            notifyItemRangeChanged(toAdapterPosition(0), newLen);
        } else if (oldLen < newLen) {
            // New maximum length
            if (oldLen == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeChanged(toAdapterPosition(0), oldLen);
                notifyItemRangeInserted(toAdapterPosition(oldLen), newLen - oldLen);
            }
        } else {
            // Data was removed or filtered down. Notify the RecyclerView.
            if (newLen == 0) {
                // Fast path
                notifyDataSetChanged();
            } else {
                notifyItemRangeChanged(toAdapterPosition(0), newLen);
                notifyItemRangeRemoved(toAdapterPosition(newLen), oldLen - newLen);
            }
        }
    }
}
