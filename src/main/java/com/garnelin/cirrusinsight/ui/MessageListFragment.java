/*
 * Shows the messages of one mail folder of one account in a swipeable RecyclerView, loading them
 * page by page through an EmailMessageLoader and asking the mail services for more messages, for
 * bodies and for CRM status when the local database runs short. Loader results arrive in
 * onLoadFinished, which merges or replaces the adapter content according to loaderState and then
 * starts body retrieval, server requests or detail refreshes. Mail service callbacks such as
 * onFolderSynced and onMessageListRetrieved lead back into loadMessages or into list broadcasts,
 * and the loader, which gets this fragment as its listener, reports row changes through
 * onMessageInserted, onMessageChanged and onMessageRemoved. Shared flags such as retrievingMore,
 * refreshRequired, canLoadMore and dataRequested keep these paths from starting overlapping
 * requests. Swipes and a multi-select action mode archive, delete, relabel, move or toggle read
 * state, mostly as jobs on a background executor.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.CrmStatusService;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.mail.MailRetrievalService;
import com.garnelin.cirrusinsight.mail.MailServiceReceiver;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.ui.widget.LinearDividerDecoration;
import com.garnelin.cirrusinsight.ui.widget.ColorDividerDecoration;
import com.garnelin.cirrusinsight.ui.widget.SwipeItemTouchCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppPreferences;
import unnamed.EmailMessageLoader;
import unnamed.LabelDialog;
import unnamed.MessageDialogFragment;
import unnamed.MessageListAdapter;

/**
 * The host Activity must implement ThreadSelectionListener and MessageSelectionListener, or
 * attachCallbacks throws from onAttach, and it is also cast to MailActivity when the action mode
 * starts and ends. The lifecycle order matters: onCreate reads the arguments and builds the
 * adapter, onCreateView attaches that adapter to the list, and onResume starts the first load only
 * once per resume cycle.
 */
public class MessageListFragment extends MailReceiverFragment implements LoaderManager.LoaderCallbacks<List<EmailMessage>>,
        MessageListAdapter.MessageClickListener, MessageListAdapter.MessageActionListener,
        SwipeRefreshLayout.OnRefreshListener, LabelDialog.LabelSelectionListener, EmailMessageLoader.MessageListListener,
        MessageDialogFragment.DialogButtonListener {

    /**
     * The message counts parsed from the "show recent" resource array.
     */
    protected static int[] showRecentValues;

    /**
     * Class.toString() yields the word "class" followed by the qualified class name, and that
     * string is used as the tag for every Log call in this fragment.
     */
    private static final String logTag = MessageListFragment.class.toString();

    /**
     * Read from the arguments in readArguments, with -1 when absent; getAccountId returns it for
     * every message unless a subclass overrides that method.
     */
    protected long accountId;
    /**
     * Also used as the loader id, so each folder type has its own loader in the LoaderManager, and
     * onLoadFinished ignores results whose loader id differs from this value.
     */
    protected int folderType;

    /**
     * The currently selected message uid; used only when opening a message directly.
     */
    protected String selectedUid;

    /**
     * The accumulated scroll distance since the last prefetch.
     */
    protected int scrolledDistance;

    /**
     * The number of checked items in the action mode.
     */
    protected int selectedCount;

    /**
     * Read once in onCreate from the isMovedDiscardedTo preference. When false, swipes and the
     * commits in onPause delete instead of archiving, and the inbox action mode hides the archive
     * item.
     */
    private boolean archiveAvailable;

    /**
     * True for folders whose swiped messages are deleted rather than archived.
     */
    protected boolean isSpecialFolder;

    // Scroll position restored from the saved instance state.
    private Parcelable savedLayoutState;

    /**
     * Adapter positions that were checked when the state was saved. A non-null value makes
     * onCreateView open the action mode, and restoreSelection checks these positions again after
     * the first load and then clears the list.
     */
    private List<Integer> savedSelectedPositions;

    /**
     * Pending mailbox request, if any.
     */
    private MailTask pendingTask;

    /**
     * Let the user pull to refresh.
     */
    protected SwipeRefreshLayout refreshLayout;

    /**
     * A new instance is created and registered on every onResume and unregistered in onPause, so
     * broadcasts reach it only while the fragment is resumed.
     */
    private RetrievalCompleteReceiver retrievalReceiver;

    /**
     * The list view.
     */
    protected RecyclerView recyclerView;

    /**
     * The progress bar.
     */
    protected ProgressBar progressBar;

    /**
     * The text to show when no messages are available.
     */
    protected TextView emptyText;

    /**
     * Item decoration whose color is set to the archive or delete color before a swipe job runs,
     * and back to transparent when rows are removed or moved.
     */
    private ColorDividerDecoration swipeBackground;

    /**
     * Registered with CrmHelper in onCreate and unregistered in onDestroy, so CRM results arrive
     * for the whole life of the fragment, not just while it is visible.
     */
    private CrmServiceReceiver crmReceiver;

    /**
     * The linear layout manager for the list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The adapter.
     */
    protected MessageListAdapter adapter;

    /**
     * Swiping is turned off while the action mode is active and back on when it ends.
     */
    protected SwipeItemTouchCallback swipeCallback;

    /**
     * The callbacks for the hosting Activity.
     */
    protected ThreadSelectionListener threadListener;
    /**
     * Receives onMessageOpened for single messages and onListRefreshed after a pull to refresh.
     */
    protected MessageSelectionListener messageListener;

    /**
     * Ids of opened messages whose list items are refreshed on return.
     */
    protected ArrayList<Long> pendingRemovalIds;

    /**
     * The executor.
     */
    private ExecutorService executor;

    /**
     * Loaded in onResume and replaced when the CRM service reports account info. While null,
     * collectMessageIdsNotInCrm returns an empty array and no CRM status check covers the visible
     * rows.
     */
    protected AccountInfo accountInfo;

    /**
     * The action mode.
     */
    private ActionMode actionMode;

    /**
     * Group results by thread ID.
     */
    protected boolean organizeByThreads = false;

    /**
     * One instance serves every action mode the fragment starts, so markReadNext and the saved
     * status bar color carry over from one selection session to the next.
     */
    private MultiSelectCallback actionModeCallback = new MultiSelectCallback();

    /**
     * The sent date of the oldest loaded message.
     */
    protected Date sentDate = new Date();

    /**
     * The loader state: 0 = idle, 1 = append, 2 = replace.
     */
    protected int loaderState = 0;

    /**
     * Restore the scroll position to this item on the next load.
     */
    protected int pendingScrollPosition = -1;

    /**
     * The first visible position of the last prefetch.
     */
    protected int lastPrefetchPosition = -1;

    /**
     * Set on a fresh start, when a folder sync reports status 202 and when scrolling reaches the
     * end. The next onLoadFinished that sees it true fetches details for the last loaded messages,
     * and onAccountCreated uses it to start a refresh.
     */
    protected boolean refreshRequired = false;

    /**
     * True while a server request for more messages is outstanding; it blocks
     * requestMoreFromServer, the initial filtered sync and the scroll paging in onLoadFinished
     * from starting a second request.
     */
    protected boolean retrievingMore = false;

    /**
     * Set by DetailsFetchTask on its background thread and cleared by any folder sync result;
     * while it is true requestMoreFromServer does nothing.
     */
    protected boolean isProcessingChanges = false;

    /**
     * Allow the user to pull to refresh.
     */
    protected boolean swipeRefreshEnabled = true;

    /**
     * Close the fragment if no messages are left.
     */
    protected boolean popOnEmpty = false;

    /**
     * Cleared when scrolling starts a page load and set again in onLoadFinished, so reaching the
     * bottom starts at most one page load until that load completes.
     */
    protected boolean canLoadMore = true;

    /**
     * True when the fragment was recreated from saved state; cleared in onPause. While true,
     * onAccountCreated does not start a refresh.
     */
    protected boolean restoredState = false;

    /**
     * Do not ask for data twice.
     */
    protected boolean dataRequested = false;

    /**
     * The message count saved in onSaveInstanceState. loadMessages uses it once as the page size
     * so a restored list reloads the same number of messages instead of the default 50.
     */
    private int restoredMessageCount = -1;

    /**
     * Handed to the superclass through registerMailCallback from onCreate. Unlike the fragment's
     * own onFolderSynced, this handler filters only by folder type and leaves the footer and the
     * refresh indicator unchanged.
     */
    private MailServiceReceiver.NoOpMailServiceCallback mailCallback = new MailServiceReceiver.NoOpMailServiceCallback() {
        @Override
        public void onContentRetrieved(int status, long accountId, long messageId) {
            logDebug("extendedMailReceiver: onContentReceived, id = " + messageId);
            // Only status 0 produces an update broadcast, and the broadcast uses the fragment's
            // accountId rather than the one passed to the callback.
            if (status == 0) {
                EmailMessageLoader.MessageListBroadcasts.sendMessagesUpdated(getActivity(),
                        MessageListFragment.this.accountId, new long[]{messageId});
            }
        }

        @Override
        public void onFolderSynced(int status, long accountId, int folderType, long[] messageIdsAdded,
                                        long[] messageIdsUpdated, long[] messageIdsRemoved) {
            // Cleared before the folder check, so a sync result for any folder releases the guard
            // in requestMoreFromServer.
            isProcessingChanges = false;

            if (folderType != MessageListFragment.this.folderType) {
                return;
            }
            if (status == 0) {
                processMessageChanges(messageIdsAdded, messageIdsUpdated, messageIdsRemoved);
            } else if (status == 202) {
                // Status 202 only marks a refresh as needed; the refresh itself happens in a later
                // onLoadFinished or onAccountCreated.
                refreshRequired = true;
            }
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Paging is checked only for downward scrolls. For example, with 50 items and the last
            // child at adapter position 49, 49 + 1 equals the item count and the next page is
            // loaded.
            if (dy > 0) {
                int childCount = recyclerView.getChildCount();

                // Load the next page when the last item becomes visible.
                if (canLoadMore && childCount > 0 && !retrievingMore
                        && adapter.getItemCount() == recyclerView.getChildAdapterPosition(
                        recyclerView.getChildAt(childCount - 1)) + 1) {
                    // Clearing canLoadMore stops further scroll events from starting another load
                    // before onLoadFinished sets it again; refreshRequired makes that result fetch
                    // details, and loadMessages(false) restarts the loader from sentDate as an
                    // append.
                    canLoadMore = false;
                    refreshRequired = true;
                    loadMessages(false);
                }
            }

            // Scroll deltas accumulate with their sign, so three downward scrolls of 80 pixels
            // reach 240 and trigger a prefetch, while scrolling 150 down and 150 up cancels out
            // and triggers nothing.
            scrolledDistance += dy;
            if (scrolledDistance > 200 || scrolledDistance < -200) {
                prefetchVisibleMessages();
                scrolledDistance = 0;
            }

            // Every scroll event commits the pending swipe actions: each checked message has its
            // pending action cancelled and is then archived or deleted through dismissMessage.
            for (EmailMessage message : adapter.getCheckedMessages()) {
                adapter.cancelPendingAction(message);
                dismissMessage(message);
            }
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MessageListFragment.
     */
    public static MessageListFragment newInstance(long accountId, int folderType, String uid) {
        // The keys written here are the ones readArguments reads in onCreate. A non-null uid hides
        // the footer and makes the first load open that message instead of filling the list.
        MessageListFragment fragment = new MessageListFragment();
        Bundle args = new Bundle();
        args.putLong("account_id", accountId);
        args.putInt("folder_type", folderType);
        args.putString("uid", uid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With an empty adapter and no request outstanding, a full loader refresh replaces the
     * batching. With an empty adapter while retrieving, the message count is 0, the loop does not
     * run and nothing is requested.
     */
    private void fetchMessageBatches() {
        if (adapter.isEmpty() && !retrievingMore) {
            loadMessages(true);
            return;
        }

        int listSize = adapter.getMessageCount();
        int k = 0;

        // Request the details in batches of at most 100 messages.
        while (k < listSize) {
            // Batches hold at most 100 messages; for 230 messages the loop sends batches of 100,
            // 100 and 30, and shows the refresh indicator before each one.
            int remaining = listSize - k;
            int max = 100;
            if (remaining <= 100) {
                max = remaining;
            }
            EmailMessage[] allMessages = new EmailMessage[max];

            for (int j = 0; j < max; j++, k++) {
                allMessages[j] = adapter.getMessageAt(k);
            }
            // remaining equals listSize only while k is 0, so only the first batch is sent with
            // isMostRecent set to true.
            boolean isMostRecent = (remaining == listSize);
            refreshLayout.setRefreshing(true);

            fetchMessageDetails(allMessages, isMostRecent);
        }
    }

    /**
     * Load an array corresponding to the string array values from the resource file.
     */
    private void loadShowRecentValues() {
        // The parsed values are cached in a static field, so the resource array is read once per
        // process and shared by all instances.
        if (showRecentValues == null) {
            String[] showRecentArray = getResources().getStringArray(R.array.show_recent_array);
            showRecentValues = new int[showRecentArray.length];
            for (int i = 0; i < showRecentArray.length; i++) {
                Integer tmpValue = null;

                // Only the first space-separated token of each entry is parsed, so an entry such
                // as "25 messages" yields 25; an entry whose first token is not a number makes
                // parseInt throw NumberFormatException.
                String[] display_values = showRecentArray[i].split(" ");
                if (display_values.length > 0) {
                    tmpValue = Integer.parseInt(display_values[0].trim());
                }

                showRecentValues[i] = tmpValue != null ? tmpValue : 0;
            }
        }
    }

    /**
     * Start the action mode for the list items.
     */
    private void enterSelectionMode() {
        // The null check keeps a second action mode from starting; actionMode is assigned from
        // startActionMode, during which onCreateActionMode runs and sets up the menu.
        if (actionMode == null) {
            ((MailActivity) getActivity()).showFab();
            actionMode = getActivity().startActionMode(actionModeCallback);
        }
    }

    /**
     * Copies the boxed ids into a primitive array in list order; an empty list yields an empty
     * array.
     */
    private static long[] toLongArray(List<Long> list) {
        int size = list.size();
        long[] idValues = new long[size];
        for (int i = 0; i < size; i++)
            idValues[i] = list.get(i);
        return idValues;
    }

    /**
     * Archive or delete a swiped message.
     */
    private void dismissMessage(EmailMessage message) {
        // The account comes from getAccountId, so a subclass that shows messages of several
        // accounts can route each message to its own account.
        long accountId = getAccountId(message);

        // Archiving applies only outside the special folders and when the archive preference is
        // on; every other case deletes. Both paths work on the executor and remove the row through
        // a broadcast afterwards.
        if (!isSpecialFolder && archiveAvailable) {
            archiveSwipedMessage(message, accountId);
        } else {
            deleteSwipedMessage(message, accountId);
        }

        // Show the empty notice when applicable.
        if (adapter.isEmpty()) {
            if (popOnEmpty) {
                getActivity().onBackPressed();
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Find the folder type of a message, favoring the current folder.
     */
    protected int getFolderTypeForMessage(long accountId, EmailMessage message) {
        // Looks up the message's folder links with the fragment's accountId, not the parameter. It
        // returns the current folder type when one of the links matches it, the first link's type
        // otherwise, and -1 when there are no links; for links to trash and inbox, an inbox list
        // gets inbox and a sent list gets trash.
        int selectedFolderType = -1;
        List<FolderMessageLink> folderMessagesLinks = DatabaseManager.getInstance(getActivity()).
                getFolderMessageLinks(this.accountId, message);
        if (folderMessagesLinks != null && folderMessagesLinks.size() > 0) {
            boolean isFound = false;

            for (FolderMessageLink fml : folderMessagesLinks) {
                if (fml.getFolderType() == folderType) {
                    selectedFolderType = folderType;
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                selectedFolderType = folderMessagesLinks.get(0).getFolderType();
            }
        }
        return selectedFolderType;
    }

    @Override
    public void onMessageChanged(int position, EmailMessage message) {
        // Called by the loader through the MessageListListener interface to replace one row with
        // its updated message.
        adapter.updateMessage(position, message);
    }

    /**
     * Collect the message ids that need their bodies downloaded.
     *
     * @param messages the messages with possibly uncached bodies
     * @return the possibly uncached message ids
     */
    protected long[] collectMessageIdsWithoutBody(List<EmailMessage> messages) {
        // A null body preview counts as a body not yet downloaded. Null entries are skipped, and
        // an empty list yields an empty array.
        List<Long> messageIds = new ArrayList<Long>();

        for (EmailMessage message : messages) {
            if (message != null && message.getBodyPreview() == null) {
                messageIds.add(message.getId());
            }
        }
        return toLongArray(messageIds);
    }

    /**
     * Collect the message ids that are not known to be in the CRM.
     */
    protected long[] collectMessageIdsNotInCrm(List<EmailMessage> messages) {
        // Returns an empty array when no CRM account info is loaded, because the check needs the
        // CRM user id.
        List<Long> messageIds = new ArrayList<Long>();

        if (accountInfo != null) {
            for (EmailMessage message : messages) {
                if (message != null && message.isInCrm(accountInfo.getUserId()) == false) {
                    messageIds.add(message.getId());
                }
            }
        }
        return toLongArray(messageIds);
    }

    /**
     * Try to pull a batch from the server.
     */
    protected void startFilteredSync(int messageFilter) {
        // The task is kept in pendingTask so onPause can cancel it; a new call replaces the
        // reference to any earlier task.
        pendingTask = MailTask.startMessageFilter(getActivity(), accountId, folderType, messageFilter);
    }

    /**
     * Attempt to request a new batch of messages from the server.
     */
    protected void requestMoreFromServer() {
        // Does nothing while a request is outstanding, while DetailsFetchTask is processing, or
        // when the folder is not in the database; in the last case retrievingMore stays false.
        if (!retrievingMore && !isProcessingChanges) {
            DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity());
            EmailFolder emailFolder = databaseManager.getFolder(accountId, folderType);
            if (emailFolder != null) {
                // sentDate moves to the sent date of the folder's last synced message, so the next
                // append load starts from there. When that message or its date is missing,
                // sentDate keeps its old value.
                EmailMessage lastSyncedMessage = databaseManager.getEmailMessage(emailFolder, emailFolder.getLastUid());
                if (lastSyncedMessage != null && lastSyncedMessage.getSentDate() != null) {
                    sentDate = lastSyncedMessage.getSentDate();
                } else {
                    Log.w(logTag, "message does not exist");
                }

                // A folder list sync and a filtered sync with filter 3 are both started;
                // retrievingMore is set afterwards and the footer is shown while the request runs.
                MailTask.syncAccountFolders(getActivity(), accountId);
                startFilteredSync(3);
                retrievingMore = true;

                adapter.setFooterVisible(true);
            }
        }
    }

    /**
     * Identifies the oldest message's date from a batch.
     */
    protected Date findOldestSentDate(List<EmailMessage> list) {
        // Starts from the current time, so an empty list returns now and dates in the future never
        // replace it; for messages sent on the 3rd and the 5th the result is the 3rd. A message
        // with a null sent date makes this throw.
        Date oldestSentDate = new Date();
        for (EmailMessage message : list) {
            Date date = message.getSentDate();
            if (date.before(oldestSentDate)) {
                oldestSentDate.setTime(date.getTime());
            }
        }
        return oldestSentDate;
    }

    /**
     * The first visible position is -1 when the list has no laid-out items, which skips the
     * prefetch.
     */
    protected void prefetchVisibleMessages() {
        int startIndex = layoutManager.findFirstVisibleItemPosition();
        int lastIndex = layoutManager.findLastVisibleItemPosition();

        if (startIndex >= 0 && lastIndex < adapter.getItemCount()) {
            // Skip the prefetch if it was already done for this position.
            if (startIndex != lastPrefetchPosition) {
                ArrayList<EmailMessage> visibleMessages = new ArrayList<EmailMessage>(lastIndex - startIndex + 1);

                for (int i = startIndex; i <= lastIndex; i++) {
                    EmailMessage visibleMessage = adapter.getMessageAt(i);
                    if (visibleMessage != null) {
                        visibleMessages.add(visibleMessage);
                    }
                }

                long[] idsToPrefetch = collectMessageIdsWithoutBody(visibleMessages);
                // Bodies of the visible messages without a preview are requested with -2 as the
                // folder argument, and the CRM status check covers the visible messages not yet
                // known to be in the CRM.
                MailRetrievalService.startRetrieval(requireContext(), accountId, -2, idsToPrefetch);
                CrmStatusService.startStatusCheck(
                        requireContext(), accountId, collectMessageIdsNotInCrm(visibleMessages));
                lastPrefetchPosition = startIndex;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit item opens the multi-select action mode; the filter item is consumed, so it
        // never reaches the superclass.
        switch (item.getItemId()) {
            case R.id.menu_edit:
                enterSelectionMode();
                return true;

            case R.id.menu_filter:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Store arguments in member variables to prepare the fragment.
     */
    protected void readArguments() {
        // The arguments bundle must be set, as newInstance does; a missing account id becomes -1
        // and a missing folder type becomes 0.
        Bundle args = getArguments();
        accountId = args.getLong("account_id", -1);
        folderType = args.getInt("folder_type", 0);
        selectedUid = args.getString("uid");
    }

    /**
     * Register the interface callbacks of the parent Activity.
     */
    protected void attachCallbacks(Context context) {
        Log.i(logTag, "initCallbacks");
        // Failing casts are rethrown with a message that names the required interface, so a host
        // Activity without these interfaces fails already at attach time.
        try {
            threadListener = (ThreadSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnThreadSelectedListener");
        }

        try {
            messageListener = (MessageSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnMessageSelectedListener");
        }
    }

    /**
     * Cancel pending requests and finish the pending swipe actions.
     */
    @Override
    public void onPause() {
        // Clearing dataRequested lets the next onResume load again, and clearing restoredState
        // lets onAccountCreated refresh after this pause.
        super.onPause();

        dataRequested = false;
        restoredState = false;

        unregisterRetrievalReceiver();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // An outstanding request is ended with a folder list sync and the flag is cleared, so
        // requests are not blocked after the fragment returns.
        if (retrievingMore) {
            MailTask.syncAccountFolders(getActivity(), accountId);
            retrievingMore = false;
        }

        // When the footer is the last visible row, the first visible position is saved, and
        // loadInitialMessages or a replace load scrolls back to it.
        if (isLastItemVisible()) {
            pendingScrollPosition = layoutManager.findFirstVisibleItemPosition();
        }

        // Pending swipe actions are committed now. The row is removed by broadcast, and the
        // message, or every message of its thread, is deleted in the special folders or when
        // archiving is off, and archived elsewhere. This work runs on the main thread.
        for (EmailMessage checkedMessage : adapter.getCheckedMessages()) {
            // Each pending action is cancelled before the message is removed and archived or
            // deleted, so the adapter no longer holds it as a pending swipe.
            adapter.cancelPendingAction(checkedMessage);
            EmailMessageLoader.MessageListBroadcasts.sendMessagesRemovedLegacy(getActivity(),
                    accountId, folderType, new long[]{checkedMessage.getId()});

            // Finalize any archive or delete operations.
            String threadRoot = checkedMessage.getThreadRoot();
            if (threadRoot != null) {
                List<EmailMessage> messages = DatabaseManager.getInstance(getActivity()).getEmailMessageThreads(threadRoot, null);
                for (EmailMessage message : messages) {
                    if (isSpecialFolder || !archiveAvailable) {
                        deleteMessage(message, getAccountId(message));
                    } else {
                        archiveMessage(message, getAccountId(message));
                    }
                }
            } else {
                if (isSpecialFolder || !archiveAvailable) {
                    deleteMessage(checkedMessage, getAccountId(checkedMessage));
                } else {
                    archiveMessage(checkedMessage, getAccountId(checkedMessage));
                }
            }
        }
    }

    /**
     * Gives mailCallback to the superclass through setMailCallback; onCreate calls this once.
     */
    protected void registerMailCallback() {
        setMailCallback(mailCallback);
    }

    /**
     * Toggle the read state on a right swipe, otherwise dismiss the message.
     */
    @Override
    public void onPendingActionExpired(final EmailMessage message, int direction) {
        // Direction 1 passes the current unread flag as the new read state: an unread message is
        // marked read and a read message is marked unread. Any other direction archives or deletes
        // the message.
        if (direction == 1) {
            toggleReadAsync(message, getAccountId(message), message.isUnread());
        } else {
            dismissMessage(message);
        }
    }

    /**
     * Check if the folder has local messages that can be shown.
     */
    protected boolean hasLocalMessages(long accountId, int folderType) {
        // True only when the folder holds messages and, except for the outbox, has a last uid or a
        // sync key. A folder with messages but no sync data is therefore fetched from the server
        // first.
        DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity());
        boolean isFolderEmpty = databaseManager.isFolderEmpty(accountId, folderType);

        EmailFolder emailFolder = databaseManager.getFolder(accountId, folderType);
        boolean hasFolderSyncStatus = (emailFolder != null && (emailFolder.getLastUid() != null || emailFolder.getSyncKey() != null));

        return !isFolderEmpty && (folderType == EmailFolder.FOLDER_TYPE_OUTBOX || hasFolderSyncStatus);
    }

    /**
     * Check if a message should be opened once the list is loaded.
     */
    protected boolean hasSelectedUid() {
        return selectedUid != null;
    }

    /**
     * Create the loader providing the message list data.
     */
    @Override
    public Loader<List<EmailMessage>> onCreateLoader(int id, Bundle args) {
        // Without arguments the loader gets folder 0, no sent date, -1 as the item limit and no
        // threading. An append passes sentDate, while a replace passes only the current message
        // count as the limit.
        int selectedFolder = 0;
        Date sentDate = null;
        int maxItems = -1;
        boolean threaded = false;

        if (args != null) {
            selectedFolder = args.getInt("folder_type");
            sentDate = (Date) args.getSerializable("sentDate");
            maxItems = args.getInt("maxCount");
            threaded = args.getBoolean("organizeByThreads");
        }

        // The adapter's current messages are handed to the new loader together with the arguments,
        // and the fragment is set as its listener.
        EmailMessageLoader loader = new EmailMessageLoader(getActivity(), accountId, selectedFolder,
                sentDate, maxItems, threaded, adapter.getAllMessages());
        loader.setListener(this);
        return loader;
    }

    /**
     * Show the load messages footer when messages are available on the server.
     */
    protected boolean isMoreAvailable() {
        // For ActiveSync accounts the folder's hasMoreMessages flag decides and also sets the
        // footer. Other accounts compare the loaded count with their show-recent limit: 60
        // messages against a limit of 100 returns true without changing the footer.
        DatabaseManager dbManager = DatabaseManager.getInstance(getActivity());

        EmailAccount emailAccount = dbManager.getEmailAccount(accountId);
        if (emailAccount != null) {
            boolean moreAvailable;

            if (emailAccount.getType().compareTo(EmailAccount.AccountType.ACTIVESYNC) == 0) {
                EmailFolder emailFolder = dbManager.getFolder(accountId, folderType);
                if (emailFolder != null) {
                    moreAvailable = emailFolder.hasMoreMessages();
                    adapter.setFooterVisible(moreAvailable);
                    logDebug("isMoreAvailable (ACTIVESYNC): " + moreAvailable);

                    return moreAvailable;
                }
            } else {
                int selectedIndex = emailAccount.getShowRecentIndex();
                logDebug("isMoreAvailable (IMAP): count = " + adapter.getMessageCount()
                        + ", max = " + showRecentValues[selectedIndex]);

                // The account setting limits the number of messages shown.
                if (adapter.getMessageCount() < showRecentValues[selectedIndex]) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onEmailDeleted(int status, long accountId, long messageId) {
        // Only status 0 is handled. In the drafts folder the folder status is refreshed as well,
        // and the row is removed through a broadcast.
        logDebug("onMessageDeleted: " + status + ", id: " + messageId);
        if (status == 0) {
            if (folderType == EmailFolder.FOLDER_TYPE_DRAFTS) {
                MailTask.refreshFolderStatus(getActivity(), accountId, new int[]{folderType});
            }
            removeMessageById(messageId);
        }
    }

    /**
     * Check if the footer is visible as the last item of the list.
     */
    protected boolean isLastItemVisible() {
        // True only when the footer is shown and is the last visible row; onPause uses it to
        // decide whether to remember the scroll position.
        final int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        final int itemCount = adapter.getItemCount();

        return adapter.isFooterVisible() && lastVisibleItemPosition == itemCount - 1;
    }

    /**
     * Archive or delete the checked messages once the user confirms.
     */
    @Override
    public void onDialogButtonClick(DialogFragment dialog, int button) {
        // Only button 0 acts, and only while the action mode is still open. The archive
        // confirmation tag archives, and any other tag deletes, the checked messages before the
        // mode closes.
        if (button == 0 && actionMode != null) {
            if (dialog.getTag().equals("fragmentTagConfirmArchive")) {
                actionModeCallback.archiveSelected();
                actionMode.finish();
            } else {
                actionModeCallback.deleteSelected();
                actionMode.finish();
            }
        }
    }

    @Override
    public void onResume() {
        // The retrieval receiver is registered on every resume, matching its removal in onPause.
        super.onResume();
        logDebug("onResume");

        registerRetrievalReceiver();

        if (adapter != null) {
            AppPreferences preferences = AppPreferences.getInstance(getActivity());
            // Preview lines and the CRM user id are read again on every resume, so settings
            // changed elsewhere show up without recreating the fragment.
            adapter.setPreviewLines(preferences.getPreviewInterval());

            // Update the adapter with the CRM user.
            accountInfo = CrmServiceTask.loadAccountInfo(getActivity());
            String userId = (accountInfo != null ? accountInfo.getUserId() : null);
            adapter.setCrmUserId(userId);
        }

        // dataRequested keeps repeated resumes from reloading; onPause and onMessageListRetrieved
        // clear it again.
        if (!dataRequested) {
            dataRequested = true;
            loadInitialMessages();
        }
    }

    /**
     * Apply the user's labels to this message.
     */
    protected void applyLabels(EmailMessage message, long accountId, String[] labels) {
        // The folder type is resolved with the current folder preferred, and the uid is looked up
        // in that folder, before MailTask applies the labels.
        int selectedFolder = getFolderTypeForMessage(accountId, message);
        String uid = DatabaseManager.getInstance(getActivity()).
                getUid(getAccountId(message), selectedFolder, message);
        MailTask.applyLabels(getActivity(), getAccountId(message), uid, selectedFolder, labels);
    }

    /**
     * Retain the state of the loaded list and the last scroll position.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here are read back in onCreate: the footer state, the loaded count,
        // which becomes restoredMessageCount, the checked positions, saved only while the action
        // mode is open, and the layout manager state.
        logDebug("onSaveInstanceState");
        if (adapter != null) {
            logDebug("- adapter != null");
            savedInstanceState.putBoolean("savedFooterEnabled", adapter.isFooterVisible());
            savedInstanceState.putInt("savedLoadedNumberOfMessages", adapter.getMessageCount());

            if (actionMode != null) {
                logDebug("- action mode != null");

                ArrayList<Integer> selectedPositionList = new ArrayList<>(adapter.getCheckedPositions());

                logDebug("- checked size=" + selectedPositionList.size());
                savedInstanceState.putIntegerArrayList("savedSelectedPositions", selectedPositionList);
            }
        }

        if (layoutManager != null) {
            savedInstanceState.putParcelable("savedLayoutManagerState", layoutManager.onSaveInstanceState());
        }
    }

    /**
     * Apply the labels to the message or to all messages of its thread in the background.
     */
    protected void applyLabelsToThread(final EmailMessage message, final long accountId, final String[] labels) {
        // Runs on the executor, so the database lookups and label requests stay off the main
        // thread; threaded messages have the labels applied to every message of the thread.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (message.getThreadRoot() != null) {
                    List<EmailMessage> messages = DatabaseManager.getInstance(getActivity())
                            .getEmailMessageThreads(message.getThreadRoot(), null);
                    int size = messages.size();
                    for (int i = 0; i < size; i++) {
                        applyLabels(messages.get(i), accountId, labels);
                    }
                } else {
                    applyLabels(message, accountId, labels);
                }
            }
        });
    }

    /**
     * Keep the state of the action mode in sync with the list.
     */
    @Override
    public void onItemChecked(final EmailMessage message, final boolean checked) {
        // The first check opens the action mode if it is not already open. selectedCount goes up
        // or down by one per call and is shown as the mode's title.
        if (actionMode == null) {
            enterSelectionMode();
        }

        selectedCount = checked ? selectedCount + 1 : selectedCount - 1;
        actionMode.setTitle(String.valueOf(selectedCount));

        // On the first check, markReadNext records whether that message is unread, so the toggle
        // item offers "mark read" for an unread message; invalidate runs onPrepareActionMode, and
        // a count of 0 closes the mode.
        if (selectedCount == 1 && checked) {
            actionModeCallback.markReadNext = message.isUnread();
            actionMode.invalidate();
        } else if (selectedCount == 0) {
            actionMode.finish();
        }
    }

    /**
     * Load the messages of the current folder or request them from the server.
     */
    protected void loadInitialMessages() {
        // When setOrganizedByThreads returns true, sentDate is reset to now and the load restarts
        // the loader; otherwise initLoader may reuse the loader that already exists.
        organizeByThreads = AppPreferences.getInstance(getActivity()).isOrganizeByThreads();
        boolean fullRefresh;

        if (adapter.setOrganizedByThreads(organizeByThreads)) {
            sentDate = new Date();
            fullRefresh = false;
        } else {
            fullRefresh = true;
        }

        // An empty adapter shows the progress bar and loads from the database if the folder has
        // synced local messages; otherwise it starts a filtered sync with filter 1, unless a
        // request is already running.
        if (adapter.isEmpty()) {
            showLoading(true);

            if (hasLocalMessages(accountId, folderType)) {
                logDebug("  folder isn't empty!");

                loadMessages(fullRefresh);
            } else {
                logDebug("  folder is empty or does not contain the newest messages!");

                if (!retrievingMore) {
                    retrievingMore = true;
                    startFilteredSync(1);
                }
            }
        } else {
            showLoading(false);

            // A non-empty list is refreshed row by row when fewer than 100 messages were opened:
            // with 3 opened messages, three refreshItem calls follow. At 100 or more, the pending
            // ids are dropped and the whole list reloads in replace mode with the current count as
            // its limit.
            if (pendingRemovalIds.size() < 100) {
                if (pendingScrollPosition != -1) {
                    logDebug("scroll to position = " + pendingScrollPosition);
                    layoutManager.scrollToPosition(pendingScrollPosition);
                    pendingScrollPosition = -1;
                }

                processPendingRemovals();
            } else {
                logDebug("set loader state: STATE_REPLACE");

                // Too many opened messages; reload the whole list instead.
                pendingRemovalIds.clear();
                loaderState = 2;

                Bundle bundle = new Bundle();
                bundle.putInt("folder_type", folderType);
                bundle.putBoolean("organizeByThreads", organizeByThreads);
                bundle.putInt("maxCount", adapter.getMessageCount());

                getLoaderManager().restartLoader(folderType, bundle, this);
            }
        }
    }

    @Override
    public void onEmailStatusChanged(int status, long accountId, long messageId) {
        if (status == 0) {
            // A status change refreshes the row only if the message is still in the list; other
            // statuses are ignored.
            refreshItem(messageId);
        }
    }

    /**
     * Sets loaderState to append before starting the loader, so onLoadFinished merges the result.
     * The page size is the restored count once, and 50 after that.
     */
    protected void loadMessages(boolean fullRefresh) {
        logDebug("loadMessages: " + fullRefresh);

        Bundle bundle = new Bundle();
        bundle.putInt("folder_type", folderType);
        bundle.putBoolean("organizeByThreads", organizeByThreads);

        int maxItemCount = restoredMessageCount;
        bundle.putInt("maxCount", maxItemCount == -1 ? 50 : maxItemCount);

        // Use the restored count only once.
        restoredMessageCount = -1;

        loaderState = 1;

        // Nothing is started when the fragment is not added, but loaderState and
        // restoredMessageCount have already changed.
        if (isAdded()) {
            if (fullRefresh) {
                // initLoader returns the existing loader for this id unchanged, which keeps its
                // data. onDestroyView clears that loader's listener, so it is set again here.
                getLoaderManager().initLoader(folderType, bundle, this);

                // Re-add the listener to an existing loader instance.
                Loader loader = getLoaderManager().getLoader(folderType);
                if (loader != null && loader instanceof EmailMessageLoader) {
                    ((EmailMessageLoader) loader).setListener(this);
                }
            } else {
                // A non-full load restarts the loader with sentDate, which onCreateLoader passes
                // to a new EmailMessageLoader; a null date is replaced by now.
                if (sentDate == null) {
                    sentDate = new Date();
                }

                bundle.putSerializable("sentDate", sentDate);
                getLoaderManager().restartLoader(folderType, bundle, this);
            }
        }
    }

    @Override
    public void onFolderStatusChanged(int status, long accountId, int folderType) {
        // Only a successful status change of the drafts folder type is handled. An empty list
        // starts a filtered sync with filter 1 for the fragment's own folder type; a non-empty
        // list is refreshed unless a refresh is running.
        if (status == 0 && folderType == EmailFolder.FOLDER_TYPE_DRAFTS) {
            if (adapter.isEmpty()) {
                retrievingMore = true;
                pendingTask = MailTask.startMessageFilter(getActivity(), accountId, this.folderType, 1);
            } else {
                refreshIfIdle();
            }
        }
    }

    @Override
    public void onContentRetrieved(int status, long accountId, long messageId) {
        // A successful content retrieval is turned into an update broadcast for that message,
        // using the fragment's account.
        if (status == 0) {
            EmailMessageLoader.MessageListBroadcasts.sendMessagesUpdated(getActivity(), this.accountId, new long[]{messageId});
        }
    }

    /**
     * Push a read state change to the server and the database.
     */
    protected void setReadStatus(EmailMessage emailMessage, long accountId, boolean markRead) {
        // Acts only when the state would change: isUnread equal to markRead means an unread
        // message being marked read or a read message being marked unread. The server request with
        // attribute 1 goes first, then the local flag and database row are updated.
        if (emailMessage.isUnread() == markRead) {
            int selectedFolderType = getFolderTypeForMessage(accountId, emailMessage);

            String uid = DatabaseManager.getInstance(getActivity()).getUid(accountId, selectedFolderType, emailMessage);
            MailTask.setMessageAttribute(getActivity(), accountId, uid,
                    selectedFolderType, 1, markRead);

            setMessageRead(emailMessage, markRead);
        }
    }

    /**
     * Update the labels on the selected items.
     */
    @Override
    public void onLabelsSelected(DialogFragment dialog) {
        // Messages missing from the database are skipped; the rest have their labels applied in
        // the background, one thread at a time.
        LabelDialog labelDialog = (LabelDialog) dialog;
        String[] labels = labelDialog.getSelectedLabels();
        long[] itemIds = labelDialog.getMessageIds();

        for (int i = 0; i < itemIds.length; i++) {
            final EmailMessage message = DatabaseManager.getInstance(getActivity()).getEmailMessage(itemIds[i]);
            if (message != null) {
                applyLabelsToThread(message, getAccountId(message), labels);
            }
        }

        // Request the latest updates.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Handler is bound to the thread that created it, so the batch fetch runs
                // there 1.5 seconds later, after the label requests have been queued.
                fetchMessageBatches();
            }
        }, 1500);
    }

    /**
     * Toggle the read state of a single item or all the items in a thread.
     */
    protected void toggleReadAsync(final EmailMessage message, final long accountId, final boolean isRead) {
        // Runs on the executor. A threaded message updates every thread member through
        // setReadStatus, and the row's own message object also gets the new unread flag before the
        // update broadcast is sent for its id.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (message.getThreadRoot() != null) {
                    List<EmailMessage> messages = DatabaseManager.getInstance(getActivity())
                            .getEmailMessageThreads(message.getThreadRoot(), null);
                    int size = messages.size();
                    for (int i = 0; i < size; i++) {
                        setReadStatus(messages.get(i), accountId, isRead);
                    }

                    message.setIsUnread(!isRead);
                } else {
                    setReadStatus(message, accountId, isRead);
                }

                EmailMessageLoader.MessageListBroadcasts.sendMessagesUpdated(getActivity(), accountId, new long[]{message.getId()});
            }
        });
    }

    /**
     * Move the message from its folder to the inbox.
     */
    protected void moveToInbox(EmailMessage emailMessage, long accountId) {
        // Messages that resolve to the inbox are left alone; any other folder, including -1 when
        // no link exists, is passed to MailTask.moveMessage.
        int selectedFolderType = getFolderTypeForMessage(accountId, emailMessage);
        if (selectedFolderType != EmailFolder.FOLDER_TYPE_INBOX) {
            String uid = DatabaseManager.getInstance(getActivity()).getUid(accountId, selectedFolderType, emailMessage);
            MailTask.moveMessage(getActivity(), accountId, uid, selectedFolderType, 1);
        }
    }

    /**
     * The swipe background is cleared before the job runs. The action mode passes false for
     * sendBroadcast, so in that case no removal broadcast is sent from here.
     */
    protected void moveToInboxAsync(final EmailMessage message, final long accountId, final boolean sendBroadcast) {
        swipeBackground.setColor(Color.TRANSPARENT);

        executor.submit(new Runnable() {
            @Override
            public void run() {
                String threadRoot = message.getThreadRoot();

                if (threadRoot != null) {
                    List<EmailMessage> messages = DatabaseManager.getInstance(getActivity()).getEmailMessageThreads(threadRoot, null);
                    for (EmailMessage threadMessage : messages) {
                        moveToInbox(threadMessage, accountId);
                    }
                } else {
                    moveToInbox(message, accountId);
                }

                if (sendBroadcast) {
                    EmailMessageLoader.MessageListBroadcasts.sendMessagesRemovedLegacy(getActivity(),
                            accountId, folderType, new long[]{message.getId()});
                }
            }
        });
    }

    /**
     * Resend the refresh request when the account has been opened.
     */
    @Override
    public void onAccountCreated(int status, long accountId) {
        logDebug("onOpened: status=" + status + ", accountId=" + accountId);

        // A refresh starts only for this account, on status 0, when one is marked as required and
        // the fragment was not restored from saved state; the flag is cleared first so it runs
        // once.
        if (status == 0 && accountId == this.accountId && refreshRequired && !restoredState) {
            refreshRequired = false;
            refreshIfIdle();
        }
    }

    /**
     * Pass new data to the adapter.
     */
    @Override
    public void onLoadFinished(Loader<List<EmailMessage>> loader, List<EmailMessage> messages) {
        logDebug("onLoadFinished: loader.id=" + loader.getId() + ", size=" + messages.size());
        logDebug("- mAdapter.getListSize=" + adapter.getMessageCount()
                + ", mLoaderState=" + loaderState + ", mIsRefreshRequired=" + refreshRequired
                + ", mIsRetrievingMoreMessages=" + retrievingMore
                + ", isRefreshing=" + refreshLayout.isRefreshing());

        // When a message should be opened directly, the opening is posted to run after the list is
        // drawn and the uid is cleared so only the first load opens it; none of the list updates
        // below run for this result.
        if (hasSelectedUid()) {
            // Open the selected message once the list is drawn.
            recyclerView.post(new OpenMessageRunnable(accountId, folderType, selectedUid));
            selectedUid = null;
        } else {
            showLoading(false);
            // canLoadMore is set again here, so the next time scrolling reaches the bottom a
            // further page load can start.
            canLoadMore = true;

            // Verify we are on the current folder's result set.
            if (loader.getId() == folderType && isAdded()) {
                if (!messages.isEmpty()) {
                    logDebug("- add messages");

                    // Whether the adapter was empty is captured before merging, because it decides
                    // the first-page scrolling and the isMostRecent flag of the detail fetch
                    // below.
                    boolean isEmpty = adapter.isEmpty();

                    // sentDate becomes the sent date of the last message in the result, and the
                    // next append load starts from it; the existing Date object is updated in
                    // place when there is one.
                    if (sentDate != null) {
                        sentDate.setTime(messages.get(messages.size() - 1).getSentDate().getTime());
                    } else {
                        sentDate = new Date(messages.get(messages.size() - 1).getSentDate().getTime());
                    }

                    logDebug("- updating ref date=" + sentDate);

                    if (loaderState == 1) {
                        // mergeMessages reports whether the list changed. On a first page the list
                        // scrolls to the top, and the posted check runs after layout; the
                        // getActivity check skips it if the fragment was detached in the meantime.
                        boolean dataChanged = adapter.mergeMessages(messages);

                        logDebug("  changed: " + dataChanged);

                        if (dataChanged) {
                            if (isEmpty) {
                                recyclerView.scrollToPosition(0);

                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            // When every item fits on screen, no real scroll can
                                            // reach the bottom, so a one-pixel downward scroll is
                                            // simulated to run the paging check in scrollListener.
                                            if (adapter.getItemCount() <= recyclerView.getChildCount()) {
                                                // The list does not fill the screen; try to load more.
                                                scrollListener.onScrolled(recyclerView, 0, 1);
                                            }
                                            prefetchVisibleMessages();
                                        }
                                    }
                                });
                            }
                        } else {
                            // An append that changed nothing asks the server for more, or hides
                            // the footer if a request is already out. The early return skips the
                            // flag resets, the sender lookup, the empty notice and
                            // restoreSelection, and leaves loaderState unchanged.
                            if (retrievingMore) {
                                adapter.setFooterVisible(false);
                            } else {
                                requestMoreFromServer();
                            }
                            return;
                        }
                    } else if (loaderState == 2) {
                        // In replace mode the action mode is closed when the message count
                        // changes, because checked positions would then refer to other rows.
                        if (actionMode != null && adapter.getMessageCount() != messages.size()) {
                            actionMode.finish();
                        }
                        adapter.setMessages(messages);

                        if (pendingScrollPosition != -1) {
                            logDebug("scroll to position = " + pendingScrollPosition);
                            layoutManager.scrollToPosition(pendingScrollPosition);
                            pendingScrollPosition = -1;
                        }
                    }

                    retrievingMore = false;

                    // Messages without a body preview have their bodies requested for this folder.
                    // Only when none is missing and more are available is the server asked for
                    // more, and refreshRequired is then cleared so the detail fetch below is
                    // skipped.
                    long[] idsToFetch = collectMessageIdsWithoutBody(messages);
                    if (idsToFetch.length > 0) {
                        MailRetrievalService.startRetrieval(requireContext(), accountId, folderType, idsToFetch);
                    } else if (isMoreAvailable()) {
                        requestMoreFromServer();
                        refreshRequired = false;
                    }

                    loaderState = 0;

                    // Update the newest messages, which come last in the result set.
                    if (refreshRequired) {
                        refreshRequired = false;
                        int size = messages.size();
                        int position = 0;

                        // The detail fetch covers at most the last 50 messages: for 130 results it
                        // takes positions 80 to 129, for 20 results all 20.
                        if (size > 50) {
                            position = size - 50;
                        }

                        if (size > position) {
                            fetchMessageDetails(messages.subList(position, size).toArray(
                                    new EmailMessage[size - position]), isEmpty);
                        }
                    } else {
                        refreshLayout.setRefreshing(false);
                    }
                } else if (!retrievingMore) {
                    logDebug("- get messages from server");

                    if (!adapter.isEmpty()) {
                        requestMoreFromServer();
                    } else {
                        startFilteredSync(1);
                    }

                    refreshRequired = false;
                    retrievingMore = true;
                } else {
                    // An empty result while a request is running ends the request: the indicator
                    // stops, pull to refresh is turned on again if allowed, and the footer is
                    // hidden.
                    logDebug("- out of messages");

                    refreshLayout.setRefreshing(false);
                    if (swipeRefreshEnabled) {
                        refreshLayout.setEnabled(true);
                    }

                    retrievingMore = false;
                    adapter.setFooterVisible(false);
                }
            }

            // The sender lookup runs for every result that reaches this point, including those
            // from a loader id that does not match the folder.
            collectSenders(messages);

            // The empty notice is left as it is while a server request is running, so it does not
            // show before the request has answered.
            if (!retrievingMore) {
                emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            restoreSelection();
        }
    }

    /**
     * Request a sync of the current folder.
     */
    protected void syncFolder() {
        // Folder type 0 is skipped, and so is any folder missing from the database, which only
        // logs a warning.
        if (folderType != 0) {
            EmailFolder emailFolder = DatabaseManager.getInstance(getActivity()).getFolder(accountId, folderType);
            if (emailFolder != null) {
                MailTask.syncFolderList(getActivity(), accountId, folderType);
            } else {
                Log.w(logTag, "folder does not exist for folderType = "
                        + folderType + " and accountId = " + accountId);
            }
        }
    }

    /**
     * Update changed items via the loader.
     */
    protected void processMessageChanges(long[] messageIdsAdded, long[] messageIdsUpdated, long[] messageIdsRemoved) {
        logDebug("processMessageChanges");

        // Each non-empty id array becomes its own broadcast; null or empty arrays are ignored.
        // Removals also clear the swipe background.
        if (messageIdsRemoved != null && messageIdsRemoved.length > 0) {
            logDebug("- deletedIds.length=" + messageIdsRemoved.length);
            if (swipeBackground != null) {
                swipeBackground.setColor(Color.TRANSPARENT);
            }
            EmailMessageLoader.MessageListBroadcasts.sendMessagesRemoved(getActivity(), accountId, messageIdsRemoved);
        }

        if (messageIdsAdded != null && messageIdsAdded.length > 0) {
            logDebug("- addedIds.length=" + messageIdsAdded.length);
            EmailMessageLoader.MessageListBroadcasts.sendMessagesAdded(getActivity(), accountId, messageIdsAdded);
            // Added messages also get their content retrieved at once, so their rows get previews.
            MailRetrievalService.startRetrieval(getActivity(), accountId, folderType, messageIdsAdded);
        }

        if (messageIdsUpdated != null && messageIdsUpdated.length > 0) {
            logDebug("- updatedIds.length=" + messageIdsUpdated.length);
            EmailMessageLoader.MessageListBroadcasts.sendMessagesUpdated(getActivity(), accountId, messageIdsUpdated);
        }
    }

    /**
     * Request the full bodies of a batch of messages.
     */
    protected void fetchMessageDetails(EmailMessage[] emailMessages, boolean isMostRecent) {
        // A new AsyncTask is created for each batch, since an AsyncTask can be executed only once;
        // it captures the current folder type and account.
        DetailsFetchTask fetchTask = new DetailsFetchTask(getActivity(), isMostRecent, folderType, accountId);
        fetchTask.execute(emailMessages);
    }

    @Override
    public void onMessageInserted(int position, EmailMessage message) {
        // When the first row is fully visible the list is kept at the top, so a new message that
        // sorts first stays in view.
        adapter.insertSorted(position, message);
        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            layoutManager.scrollToPosition(0);
        }
        if (adapter.isEmpty() == false) {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Skipped while the refresh indicator is spinning; fetchMessageBatches turns that indicator
     * on, so repeated calls do not stack batch requests.
     */
    public void refreshIfIdle() {
        if (!refreshLayout.isRefreshing()) {
            fetchMessageBatches();
        }
    }

    /**
     * Listen for the end of the mail retrieval.
     */
    protected void registerRetrievalReceiver() {
        // The filter action must match the action checked in RetrievalCompleteReceiver.onReceive;
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        IntentFilter intentFilter = new IntentFilter("intent.action.ACTION_MAIL_RETRIEVAL_SERVICE_COMPLETED");
        retrievalReceiver = new RetrievalCompleteReceiver();
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(retrievalReceiver, intentFilter);
    }

    /**
     * Restore the scroll position and the selected items.
     */
    public void restoreSelection() {
        // Both parts run at most once, since each saved value is cleared after use. The checked
        // positions need actionMode to be open already, which onCreateView does when positions
        // were saved.
        if (savedLayoutState != null) {
            layoutManager.onRestoreInstanceState(savedLayoutState);
            savedLayoutState = null;
        }

        if (savedSelectedPositions != null) {
            for (int i : savedSelectedPositions) {
                adapter.setChecked(i, true);
            }

            selectedCount = savedSelectedPositions.size();
            actionMode.setTitle(String.valueOf(selectedCount));
            savedSelectedPositions = null;
        }
    }

    /**
     * Shows or hides the progress bar.
     *
     * @param isLoading true if the loader has started/is doing some work
     */
    protected void showLoading(boolean isLoading) {
        // While loading, the whole refresh layout, list included, is hidden behind the progress
        // bar. Hiding the progress bar leaves the empty notice as it is, and callers set it
        // themselves.
        if (isLoading) {
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Handle a single item selection.
     */
    @Override
    public void onItemClick(final EmailMessage message) {
        // The id is queued so the row is refreshed when the list is shown again. A threaded row
        // with more than one message opens the thread; any other row opens a single message.
        pendingRemovalIds.add(message.getId());

        String threadRoot = message.getThreadRoot();
        if (organizeByThreads && threadRoot != null && message.getMessageCount() > 1) {
            threadListener.onThreadSelected(getAccountId(message), threadRoot, message.getSubject());
        } else {
            int selectedFolderType = folderType;
            String folderKey = null;
            DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity());
            long accountId = getAccountId(message);

            // Prefer the message's uid in folder type 2.
            if (selectedFolderType != EmailFolder.FOLDER_TYPE_DRAFTS) {
                folderKey = databaseManager.getUid(accountId, EmailFolder.FOLDER_TYPE_DRAFTS, message);
            }

            if (folderKey == null) {
                folderKey = databaseManager.getUid(accountId, selectedFolderType, message);
            } else {
                selectedFolderType = EmailFolder.FOLDER_TYPE_DRAFTS;
            }

            // Opening marks the message read only in the local database, through setMessageRead;
            // no server request is sent from here.
            if (message.isUnread()) {
                setMessageRead(message, true);
            }

            messageListener.onMessageOpened(accountId, selectedFolderType, folderKey);
        }
    }

    /**
     * Update the state flag and the database.
     */
    protected void setMessageRead(final EmailMessage message, boolean isRead) {
        // Changes only the in-memory flag and the database row; setReadStatus is the path that
        // also tells the server.
        message.setIsUnread(!isRead);
        DatabaseManager.getInstance(getActivity()).updateEmailMessage(message);
    }

    protected void setSwipeRefreshEnabled(boolean isEnabled) {
        // The value is remembered so the action mode and the out-of-messages path in
        // onLoadFinished respect it; refreshLayout is null before onCreateView.
        swipeRefreshEnabled = isEnabled;
        if (refreshLayout != null) {
            refreshLayout.setEnabled(isEnabled);
        }
    }

    @Override
    public void onMessageListRetrieved(int status, final long accountId, final int folderType, int messageFilter) {
        logDebug("onMessagesReceived: status=" + status + ", accountId=" + accountId
                + ", folderType=" + folderType + ", messageFilter=" + messageFilter);

        // dataRequested is cleared for any answer, including one for another account, so the next
        // onResume loads again.
        dataRequested = false;

        if (accountId != this.accountId) {
            logDebug("- wrong account, mAccountId=" + this.accountId);
        } else if (status == 0) {
            if (folderType == this.folderType) {
                // For this folder, a successful answer with a filter other than 2 while a request
                // is running shows the footer and starts an append load, restarting from now when
                // the list is empty. Any other answer just ends the request.
                if (messageFilter != 2 && retrievingMore) {
                    adapter.setFooterVisible(true);

                    if (adapter.isEmpty()) {
                        sentDate = new Date();
                    }

                    loadMessages(false);
                } else {
                    retrievingMore = false;
                }
            } else {
                logDebug("- folder type does not match, mFolderType = " + this.folderType);
            }
        } else {
            // A failed request stops the progress bar, the footer and the refresh indicator, and
            // shows the empty notice if the list is still empty.
            logDebug("- no messages");

            showLoading(false);
            adapter.setFooterVisible(false);

            retrievingMore = false;

            refreshLayout.setRefreshing(false);
            emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    protected void showLabelDialog(long[] itemIds) {
        // The fragment is passed as the selection listener, and onLabelsSelected receives the
        // chosen labels and message ids.
        LabelDialog.newInstance(accountId, itemIds, this).show(getFragmentManager(), "select labels");
    }

    @Override
    public void onMessageRemoved(int position, EmailMessage message) {
        // Called by the loader when a row leaves the list; the empty notice appears once the last
        // message is gone.
        adapter.removeMessage(position, message);
        if (adapter.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    protected void unregisterRetrievalReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(retrievalReceiver);
    }

    @Override
    public void onFolderSynced(int status, long accountId, int folderType, long[] messageIdsAdded,
                                    long[] messageIdsUpdated, long[] messageIdsRemoved) {
        // The processing guard and the footer are reset for a result from any account; the refresh
        // indicator stops only for this account, and changes are applied only for this folder.
        logDebug("onMessagesRefreshed: status=" + status + ", accountId=" + accountId + ", folderType=" + folderType);

        isProcessingChanges = false;
        adapter.setFooterVisible(false);

        if (accountId != this.accountId) {
            return;
        }

        refreshLayout.setRefreshing(false);

        if (folderType != this.folderType) {
            return;
        }

        if (status == 0) {
            processMessageChanges(messageIdsAdded, messageIdsUpdated, messageIdsRemoved);
        } else if (status == 202) {
            refreshRequired = true;
        }

        emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Update the item if it is still in the list.
     */
    protected void refreshItem(long messageId) {
        // The item count can include rows for which getMessageAt returns null, hence the null
        // check. At most one update broadcast is sent, and only if the message is still in the
        // list.
        EmailMessage updatedMessage = DatabaseManager.getInstance(getActivity()).getEmailMessage(messageId);
        if (updatedMessage != null) {
            int messageCount = adapter.getItemCount();
            for (int i = 0; i < messageCount; i++) {
                final EmailMessage message = adapter.getMessageAt(i);
                if (message != null && message.getId().longValue() == updatedMessage.getId().longValue()) {
                    EmailMessageLoader.MessageListBroadcasts.sendMessagesUpdated(getActivity(), accountId, new long[]{messageId});
                    return;
                }
            }
        } else {
            Log.w(logTag, "updateItem: unable to find email message for id = " + messageId);
        }
    }

    /**
     * Force a refresh.
     */
    @Override
    public void onRefresh() {
        // Pending swipe actions are committed before the refresh, so the reload does not show them
        // again.
        for (EmailMessage checkedMessage : adapter.getCheckedMessages()) {
            adapter.cancelPendingAction(checkedMessage);
            dismissMessage(checkedMessage);
        }

        fetchMessageBatches();
        messageListener.onListRefreshed();
    }

    /**
     * Refresh the items of the opened messages.
     */
    protected void processPendingRemovals() {
        // Posted to the list so it runs on the main thread after the current layout pass; each id
        // is removed from the list as it is refreshed, so the list ends empty.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Long> itr = pendingRemovalIds.iterator();
                while (itr.hasNext()) {
                    refreshItem(itr.next());
                    itr.remove();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        // Checking the host interfaces here means a host that does not implement them fails before
        // any view is built.
        super.onAttach(context);
        attachCallbacks(context);
    }

    /**
     * Slide the list item out of view.
     *
     * @param position the adapter position
     */
    protected void animateDismiss(int position) {
        int offset = 0;
        // The child index is the adapter position with no offset; a position outside the currently
        // laid-out children only logs a warning and skips the animation.
        int childIndex = position + offset;

        if (childIndex >= 0 && childIndex < recyclerView.getChildCount()) {
            View swipeView = recyclerView.getChildAt(childIndex);

            // The animation only slides the view out after 200 ms; the row itself is removed by
            // the broadcast from the archive or delete job.
            Animation animSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_to_left_fast);
            animSlide.setAnimationListener(new DismissAnimationListener(position));
            animSlide.setStartOffset(200);

            swipeView.startAnimation(animSlide);
        } else {
            Log.w(logTag, "Unable to perform dismiss animation for adapter item: " + position);
        }
    }

    /**
     * Resolves the folder type, with the current folder preferred, and the uid in that folder,
     * then passes both to MailTask.fetchAllMail.
     */
    protected void archiveMessage(EmailMessage emailMessage, long accountId) {
        int selectedFolder = getFolderTypeForMessage(accountId, emailMessage);
        String uid = DatabaseManager.getInstance(getActivity()).
                getUid(accountId, selectedFolder, emailMessage);
        MailTask.fetchAllMail(getActivity(), accountId, selectedFolder, uid);
    }

    /**
     * Archive the message or its thread in the background.
     */
    protected void archiveSwipedMessage(final EmailMessage message, final long accountId) {
        // The swipe background color is set on the main thread before the job is queued; the job
        // archives the message or every message of its thread, then sends the removal broadcast
        // for the row's id.
        swipeBackground.setColor(ContextCompat.getColor(requireContext(), R.color.item_background_archive));
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String threadRoot = message.getThreadRoot();
                if (threadRoot != null) {
                    for (EmailMessage threadMessage : DatabaseManager.getInstance(getActivity())
                            .getEmailMessageThreads(threadRoot, null)) {
                        archiveMessage(threadMessage, accountId);
                    }
                } else {
                    archiveMessage(message, accountId);
                }
                EmailMessageLoader.MessageListBroadcasts.sendMessagesRemovedLegacy(getActivity(),
                        accountId, folderType, new long[]{message.getId()});
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // readArguments must run before syncFolder and createAdapter, both of which use accountId
        // and folderType.
        super.onCreate(savedInstanceState);
        logDebug("onCreate: savedInstanceState=" + (savedInstanceState != null));

        // The pool serves the archive, delete, label, move and read-state jobs, all queued through
        // submit.
        executor = Executors.newScheduledThreadPool(10);
        archiveAvailable = AppPreferences.getInstance(requireContext()).isMovedDiscardedTo();

        loadShowRecentValues();
        readArguments();
        syncFolder();

        adapter = createAdapter(getActivity());
        adapter.setClickListener(this);
        adapter.setActionListener(this);
        // The footer is hidden when a specific message will be opened, because that first load
        // does not fill the list.
        adapter.setFooterVisible(!hasSelectedUid());

        // The initial capacity of 100 matches the threshold in loadInitialMessages above which the
        // whole list is reloaded.
        pendingRemovalIds = new ArrayList<>(100);

        isSpecialFolder = folderType == EmailFolder.FOLDER_TYPE_ALL_MAIL || folderType == EmailFolder.FOLDER_TYPE_TRASH || folderType == EmailFolder.FOLDER_TYPE_DRAFTS || folderType == EmailFolder.FOLDER_TYPE_OUTBOX;

        // A restored instance takes its footer state, scroll state, message count and checked
        // positions from the bundle; a new one sets refreshRequired so its first page gets details
        // fetched.
        if (savedInstanceState != null) {
            restoredState = true;

            adapter.setFooterVisible(savedInstanceState.getBoolean("savedFooterEnabled", true));
            savedLayoutState = savedInstanceState.getParcelable("savedLayoutManagerState");
            restoredMessageCount = savedInstanceState.getInt("savedLoadedNumberOfMessages", -1);
            savedSelectedPositions = savedInstanceState.getIntegerArrayList("savedSelectedPositions");
        } else {
            refreshRequired = true;
        }

        // A confirmation dialog found by either tag gets this instance as its button listener, so
        // its answer reaches onDialogButtonClick after recreation.
        MessageDialogFragment messageDialog = (MessageDialogFragment) getFragmentManager().
                findFragmentByTag("fragmentTagConfirmDelete");
        if (messageDialog == null) {
            messageDialog = (MessageDialogFragment) getFragmentManager().
                    findFragmentByTag("fragmentTagConfirmArchive");
        }
        if (messageDialog != null) {
            messageDialog.setOnButtonListener(this);
        }

        registerMailCallback();
        crmReceiver = new CrmServiceReceiver(new CrmEventHandler());
        CrmHelper.registerReceiver(getActivity(), crmReceiver);
        setHasOptionsMenu(true);
    }

    /**
     * Create a new adapter instance.
     *
     * @return the newly created adapter instance
     */
    protected MessageListAdapter createAdapter(Context context) {
        // Also stores the threading preference in organizeByThreads, which loadInitialMessages
        // reads again on each load.
        organizeByThreads = AppPreferences.getInstance(getActivity()).isOrganizeByThreads();

        return new MessageListAdapter(context, accountId, organizeByThreads, folderType);
    }

    protected void removeMessageById(long messageId) {
        // Only broadcasts the removal for this account and folder; no server request is sent here.
        EmailMessageLoader.MessageListBroadcasts.sendMessagesRemovedLegacy(getActivity(),
                accountId, folderType, new long[]{messageId});
    }

    /**
     * Resolves the folder and uid as archiveMessage does and hands them to
     * MailTask.fetchFolderMessages; in the drafts folder, a message with a Gmail message id also
     * has it removed through the CRM service.
     */
    protected void deleteMessage(EmailMessage emailMessage, long accountId) {
        int selectedFolder = getFolderTypeForMessage(accountId, emailMessage);
        String uid = DatabaseManager.getInstance(getActivity()).getUid(accountId, selectedFolder, emailMessage);
        MailTask.fetchFolderMessages(requireContext(), accountId, selectedFolder, uid);
        if (folderType == EmailFolder.FOLDER_TYPE_DRAFTS) {
            String gmailMessageId = emailMessage.getGmailMessageId();
            if (gmailMessageId != null) {
                CrmServiceTask.removeGmailMessage(requireContext(), gmailMessageId);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The icons are tinted after inflating, through the superclass's tintMenuIcons.
        inflater.inflate(R.menu.message_list, menu);
        tintMenuIcons(menu);
    }

    /**
     * Delete the message or its thread in the background.
     */
    protected void deleteSwipedMessage(final EmailMessage message, final long accountId) {
        // Same flow as archiveSwipedMessage, with the delete color and deleteMessage for the
        // message or its whole thread.
        swipeBackground.setColor(ContextCompat.getColor(requireContext(), R.color.item_background_delete));
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String threadRoot = message.getThreadRoot();
                if (threadRoot != null) {
                    for (EmailMessage threadMessage : DatabaseManager.getInstance(getActivity())
                            .getEmailMessageThreads(threadRoot, null)) {
                        deleteMessage(threadMessage, accountId);
                    }
                } else {
                    deleteMessage(message, accountId);
                }
                EmailMessageLoader.MessageListBroadcasts.sendMessagesRemovedLegacy(getActivity(),
                        accountId, folderType, new long[]{message.getId()});
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter built in onCreate is attached here, together with the scroll listener that
        // drives paging, prefetching and swipe commits.
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyText = (TextView) view.findViewById(R.id.listEmpty);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        // Two decorations are added: dividers first, then the swipe background, whose color the
        // archive and delete paths change.
        recyclerView.addItemDecoration(new LinearDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL, 2));

        swipeBackground = new ColorDividerDecoration();
        recyclerView.addItemDecoration(swipeBackground);

        swipeCallback = new SwipeItemTouchCallback();
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.swipe_color_1);

        // A restored selection needs an open action mode before restoreSelection sets the title
        // after the first load.
        if (savedSelectedPositions != null) {
            enterSelectionMode();
        }
        return view;
    }

    /**
     * Free the resources.
     */
    @Override
    public void onDestroyView() {
        // Loaders live on past the view, so the listener is cleared to stop callbacks into rows
        // that no longer exist; loadMessages sets it again.
        super.onDestroyView();

        // Remove the loader callbacks.
        Loader loader = getLoaderManager().getLoader(folderType);
        if (loader != null && loader instanceof EmailMessageLoader) {
            ((EmailMessageLoader) loader).setListener(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The CRM receiver registered in onCreate is unregistered here.
        CrmHelper.unregisterReceiver(getActivity(), crmReceiver);
        // shutdown lets queued jobs finish but accepts no new ones, so no swipe or label job can
        // be submitted after this.
        executor.shutdown();
    }

    /**
     * Request the CRM lookup of the senders.
     */
    protected void collectSenders(List<EmailMessage> messages) {
        // The set removes duplicate addresses. Senders are checked by lowercase address against
        // the people the adapter already knows, but added in their original spelling.
        Set<String> list = new HashSet<String>();

        for (EmailMessage emailMessage : messages) {
            if (emailMessage.getFrom() != null &&
                    !adapter.hasPersonForEmail(emailMessage.getFrom().getEmailAddressLowerCase())) {
                list.add(emailMessage.getFrom().getEmailAddress());
            }

            String threadRoot = emailMessage.getThreadRoot();
            // For grouped threads with more than one message, the senders of every thread message
            // are added too, so the lookup covers names beyond the row's own sender.
            if (organizeByThreads && threadRoot != null && emailMessage.getMessageCount() > 1) {
                List<EmailMessage> emailMessages = DatabaseManager.getInstance(getActivity()).getEmailMessageThreads(threadRoot, null);

                for (EmailMessage message : emailMessages) {
                    MessageAddress sender = message.getFrom();
                    if (sender != null &&
                            !adapter.hasPersonForEmail(sender.getEmailAddressLowerCase())) {
                        list.add(sender.getEmailAddress());
                    }
                }
            }
        }

        if (!list.isEmpty()) {
            // All unknown senders go out in a single lookup request, and none is sent when every
            // sender is already known.
            CrmServiceTask.requestEmailLookup(getActivity(), list.toArray(new String[list.size()]));
        }
    }

    /**
     * Returns the account ID of a message; subclasses may override.
     */
    protected long getAccountId(EmailMessage message) {
        // Every message belongs to the fragment's account here; per-message callers use this so an
        // override can map messages to other accounts.
        return accountId;
    }

    /**
     * The body is empty, so debug text is built by callers but never written to the log.
     */
    protected void logDebug(String string) {
    }

    public void onDialogCancelled(DialogFragment dialog) {
    }

    @Override
    public void onLoaderReset(Loader<List<EmailMessage>> loader) {
    }

    @Override
    public void onUserRecoverableError(int status, long accountId, long messageId) {
    }

    /**
     * Handles the CRM service results.
     */
    private class CrmEventHandler extends CrmHelper.CrmEventAdapter {
        /**
         * Only status -1 with non-null info updates the stored account info and the adapter's CRM
         * user id, and only while the fragment is added and has an adapter.
         */
        @Override
        public void onAccountInfoReceived(int status, AccountInfo aInfo) {
            if (isAdded() && status == -1 && aInfo != null) {
                if (adapter != null) {
                    accountInfo = aInfo;
                    logDebug("onAccountInfoReceived: userId = " + aInfo.getUserId());
                    adapter.setCrmUserId(aInfo.getUserId());
                }
            }
        }

        @Override
        public void onDraftMessageUpdated(int status, String accountEmail, String draftId, boolean result) {
            // Only relevant in the drafts folder: status -1 with a true result refreshes the list
            // unless a refresh is running, and any other outcome shows an error message.
            if (isAdded()) {
                if (folderType == EmailFolder.FOLDER_TYPE_DRAFTS) {
                    if (status == -1 && result) {
                        refreshIfIdle();
                    } else {
                        getBaseActivity().showErrorMessage(getString(R.string.dialog_unable_to_update_draft));
                    }
                }
            }
        }

        @Override
        public void onPeopleLookup(int status, List<Person> peopleList) {
            // People from a lookup with status -1 are passed to the adapter so rows can show the
            // matched contacts.
            if (isAdded() && status == -1) {
                if (adapter != null) {
                    adapter.updatePeople(peopleList);
                }
            }
        }
    }

    /**
     * Receive the notification at the end of a mail retrieval.
     */
    private class RetrievalCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // More messages are requested only while the fragment is resumed and isMoreAvailable
            // reports more on the server.
            if (intent.getAction().equalsIgnoreCase("intent.action.ACTION_MAIL_RETRIEVAL_SERVICE_COMPLETED")) {
                logDebug("mail retrieval complete");
                if (isMoreAvailable() && isResumed()) {
                    requestMoreFromServer();
                }
            }
        }
    }

    /**
     * Fetch the message bodies; messages without a uid in the folder are removed from the list.
     */
    private class DetailsFetchTask extends AsyncTask<EmailMessage, Void, EmailMessage[]> {
        /**
         * The folder type and account are copied when the task is created, so a task keeps using
         * them while it runs.
         */
        private Context context;
        private boolean isMostRecent;
        private int folderType;
        private long accountId;

        public DetailsFetchTask(Context context, boolean isMostRecent, int folderType, long accountId) {
            this.context = context;
            this.isMostRecent = isMostRecent;
            this.folderType = folderType;
            this.accountId = accountId;
        }

        @Override
        protected EmailMessage[] doInBackground(EmailMessage... emailMessages) {
            // Sets the shared processing flag from the background thread; that flag blocks
            // requestMoreFromServer until a folder sync result clears it.
            List<EmailMessage> messages = new ArrayList<EmailMessage>();
            List<String> uids = new ArrayList<String>();

            isProcessingChanges = true;
            DatabaseManager databaseManager = DatabaseManager.getInstance(context);

            // Messages without a uid in this folder are returned for removal; the uids of the rest
            // are fetched in one request, which is sent even when the array is empty. Three
            // messages with one missing uid request two bodies and return one message.
            for (EmailMessage emailMessage : emailMessages) {
                String uid = databaseManager.getUid(accountId, folderType, emailMessage);
                if (uid == null) {
                    messages.add(emailMessage);
                } else {
                    uids.add(uid);
                }
            }

            MailTask.fetchMessageBodies(context, accountId, folderType,
                    uids.toArray(new String[uids.size()]), isMostRecent);

            return messages.toArray(new EmailMessage[messages.size()]);
        }

        @Override
        protected void onPostExecute(EmailMessage[] emailMessages) {
            // Runs on the main thread; each message without a uid clears the swipe background and
            // gets its own removal broadcast.
            for (int i = 0; i < emailMessages.length; i++) {
                swipeBackground.setColor(Color.TRANSPARENT);
                EmailMessageLoader.MessageListBroadcasts.sendMessagesRemovedLegacy(getActivity(),
                        accountId, folderType, new long[]{emailMessages[i].getId()});
            }
        }
    }

    /**
     * Show the empty notice or close the fragment once the dismiss animation ends.
     */
    private class DismissAnimationListener implements Animation.AnimationListener {
        private int position;

        public DismissAnimationListener(int position) {
            this.position = position;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // When the list is empty at the end of the slide, the fragment closes if popOnEmpty is
            // set and otherwise shows the empty notice.
            if (adapter.isEmpty()) {
                if (popOnEmpty) {
                    getActivity().onBackPressed();
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * The action mode callback for the multi-selection.
     */
    public class MultiSelectCallback implements ActionMode.Callback {
        /**
         * Status bar color saved when the action mode starts, restored when it ends.
         */
        private int savedStatusBarColor;
        /**
         * Whether the toggle item marks the selection read; set from the first checked message and
         * flipped after each toggle.
         */
        private boolean markReadNext;

        /**
         * Archive the selected messages.
         */
        private void archiveSelected() {
            // Each checked position starts a background archive and a dismiss animation for its
            // row.
            for (int index : adapter.getCheckedPositions()) {
                final EmailMessage message = adapter.getMessageAt(index);
                archiveSwipedMessage(message, getAccountId(message));
                animateDismiss(index);
            }
        }

        /**
         * Delete the selected messages.
         */
        private void deleteSelected() {
            // Each checked position starts a background delete and a dismiss animation for its
            // row.
            for (int index : adapter.getCheckedPositions()) {
                final EmailMessage message = adapter.getMessageAt(index);
                deleteSwipedMessage(message, getAccountId(message));
                animateDismiss(index);
            }
        }

        /**
         * Enable the menu items for the current folder type.
         */
        private void setupMenuItems(Menu menu) {
            // onPrepareActionMode calls this only when exactly one message is checked. The inbox
            // enables archive only when the preference allows it, trash and all mail enable move
            // to inbox, and any type not listed enables remove label.
            menu.findItem(R.id.menu_delete).setEnabled(true);
            menu.findItem(R.id.menu_toggle_read).setEnabled(true);
            menu.findItem(R.id.menu_change_label).setEnabled(true);

            switch (folderType) {
                case EmailFolder.FOLDER_TYPE_INBOX:
                    if (archiveAvailable) {
                        menu.findItem(R.id.menu_archive).setEnabled(true);
                    }
                    break;

                case EmailFolder.FOLDER_TYPE_DRAFTS:
                case EmailFolder.FOLDER_TYPE_SENT_MAIL:
                case EmailFolder.FOLDER_TYPE_IMPORTANT_ITEMS:
                case EmailFolder.FOLDER_TYPE_STARRED:
                case EmailFolder.FOLDER_TYPE_SPAM:
                case EmailFolder.FOLDER_TYPE_OUTBOX:
                    break;

                case EmailFolder.FOLDER_TYPE_TRASH:
                case EmailFolder.FOLDER_TYPE_ALL_MAIL:
                    menu.findItem(R.id.menu_move_to_inbox).setEnabled(true);
                    break;

                default:
                    menu.findItem(R.id.menu_remove_label).setEnabled(true);
                    break;
            }
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Remove label is handled the same way as archive, with the archive confirmation
                // text. With confirmation on, the mode stays open so onDialogButtonClick finds
                // actionMode set.
                case R.id.menu_archive:
                case R.id.menu_remove_label:
                    if (AppPreferences.getInstance(requireContext()).isAskBeforeDeleting()) {
                        MessageDialogFragment.newButtonDialog(null,
                                getString(R.string.alert_confirm_bulk_messages_archive),
                                getString(R.string.button_archive), null,
                                getString(R.string.button_cancel)
                        ).setOnButtonListener(MessageListFragment.this)
                                .show(getFragmentManager(), "fragmentTagConfirmArchive");
                    } else {
                        archiveSelected();
                        mode.finish();
                    }
                    return true;

                case R.id.menu_change_label:
                    // The ids are copied in checked-position order before the mode closes, because
                    // the dialog must keep them after the selection is cleared.
                    List<Integer> checkedPositions = adapter.getCheckedPositions();
                    long[] itemIds = new long[checkedPositions.size()];
                    int j = 0;
                    for (int i : checkedPositions) {
                        itemIds[j] = adapter.getMessageAt(i).getId();
                        j++;
                    }

                    showLabelDialog(itemIds);
                    mode.finish();
                    return true;

                case R.id.menu_delete:
                    if (AppPreferences.getInstance(requireContext()).isAskBeforeDeleting()) {
                        MessageDialogFragment.newButtonDialog(null,
                                getString(R.string.alert_confirm_bulk_messages_delete),
                                getString(R.string.button_delete), null,
                                getString(R.string.button_cancel)
                        ).setOnButtonListener(MessageListFragment.this)
                                .show(getFragmentManager(), "fragmentTagConfirmDelete");
                    } else {
                        deleteSelected();
                        mode.finish();
                    }
                    return true;

                case R.id.menu_move_to_inbox:
                    for (int index : adapter.getCheckedPositions()) {
                        final EmailMessage message = adapter.getMessageAt(index);
                        // Moves run in the background without a removal broadcast, so the rows
                        // stay until the list is updated some other way.
                        moveToInboxAsync(message, getAccountId(message), false);
                    }
                    mode.finish();
                    return true;

                case R.id.menu_toggle_read:
                    // Every checked message gets the same target state, and markReadNext is
                    // flipped afterwards so the next toggle does the opposite.
                    for (int index : adapter.getCheckedPositions()) {
                        final EmailMessage message = adapter.getMessageAt(index);
                        toggleReadAsync(message, getAccountId(message), markReadNext);
                    }

                    markReadNext = !markReadNext;
                    actionMode.invalidate();
                    mode.finish();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The count is reset and the adapter enters selection mode; on Lollipop and later the
            // current status bar color is saved before the action mode color is applied.
            mode.getMenuInflater().inflate(R.menu.message_list_context, menu);
            tintMenuIcons(menu);

            selectedCount = 0;
            adapter.setSelectionMode(true);
            mode.setTitle(String.valueOf(selectedCount));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                savedStatusBarColor = getActivity().getWindow().getStatusBarColor();
                getActivity().getWindow()
                        .setStatusBarColor(ContextCompat.getColor(getActivity(),
                                R.color.action_mode_statusbar_background));
            }

            // Pull to refresh and swiping are both turned off during selection, so neither gesture
            // acts on the list while messages are checked.
            if (swipeRefreshEnabled) {
                refreshLayout.setEnabled(false);
            }

            swipeCallback.setSwipeEnabled(false);

            // Items are hidden per folder type: the inbox keeps archive only with the preference,
            // trash and all mail keep move to inbox, and the folder types not listed keep remove
            // label.
            switch (folderType) {
                case EmailFolder.FOLDER_TYPE_INBOX:
                    if (!archiveAvailable) {
                        menu.findItem(R.id.menu_archive).setVisible(false);
                    }
                    menu.findItem(R.id.menu_move_to_inbox).setVisible(false);
                    menu.findItem(R.id.menu_remove_label).setVisible(false);
                    break;

                case EmailFolder.FOLDER_TYPE_DRAFTS:
                case EmailFolder.FOLDER_TYPE_SENT_MAIL:
                case EmailFolder.FOLDER_TYPE_IMPORTANT_ITEMS:
                case EmailFolder.FOLDER_TYPE_STARRED:
                case EmailFolder.FOLDER_TYPE_SPAM:
                case EmailFolder.FOLDER_TYPE_OUTBOX:
                    menu.findItem(R.id.menu_archive).setVisible(false);
                    menu.findItem(R.id.menu_move_to_inbox).setVisible(false);
                    menu.findItem(R.id.menu_remove_label).setVisible(false);
                    break;

                case EmailFolder.FOLDER_TYPE_TRASH:
                case EmailFolder.FOLDER_TYPE_ALL_MAIL:
                    menu.findItem(R.id.menu_archive).setVisible(false);
                    menu.findItem(R.id.menu_remove_label).setVisible(false);
                    break;

                default:
                    menu.findItem(R.id.menu_archive).setVisible(false);
                    menu.findItem(R.id.menu_move_to_inbox).setVisible(false);
                    break;
            }

            // The base Activity is told about the open mode, and onDestroyActionMode clears it
            // again.
            getBaseActivity().setActionMode(mode);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode lets the next check open a new mode, and the saved status bar
            // color, pull to refresh and swiping are restored.
            actionMode = null;
            selectedCount = 0;

            adapter.setSelectionMode(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(savedStatusBarColor);
            }

            if (swipeRefreshEnabled) {
                refreshLayout.setEnabled(true);
            }

            swipeCallback.setSwipeEnabled(true);

            getBaseActivity().setActionMode(null);

            ((MailActivity) getActivity()).hideFab();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is set up only for a single checked message, with the toggle item's title
            // and icon following markReadNext; returning true applies the changes.
            if (selectedCount == 1) {
                setupMenuItems(menu);

                MenuItem toggleReadItem = menu.findItem(R.id.menu_toggle_read);
                if (markReadNext) {
                    toggleReadItem.setTitle(R.string.menu_mark_read);
                    toggleReadItem.setIcon(R.drawable.ic_mark_read_20dp_white);
                } else {
                    toggleReadItem.setTitle(R.string.menu_mark_unread);
                    toggleReadItem.setIcon(R.drawable.ic_mark_unread_20dp_white);
                }
            }

            return true;
        }
    }

    /**
     * Implemented by the host Activity; attachCallbacks checks this when the fragment attaches.
     */
    public interface MessageSelectionListener {
        /**
         * This method is invoked when the message list is refreshed.
         */
        void onListRefreshed();

        /**
         * This method is invoked when a message has been selected.
         */
        void onMessageOpened(long accountId, int folderType, String messageUid);
    }

    /**
     * Implemented by the host Activity, which gets the account, thread root and subject when a
     * grouped thread row is clicked.
     */
    public interface ThreadSelectionListener {
        void onThreadSelected(long accountId, String threadRoot, String subject);
    }

    /**
     * Opens the message with the given uid.
     */
    private class OpenMessageRunnable implements Runnable {
        /**
         * Values captured when the runnable is posted from onLoadFinished, before selectedUid is
         * cleared.
         */
        long accountId;
        int folderType;
        String uid;

        public OpenMessageRunnable(long accountId, int folderType, String uid) {
            this.accountId = accountId;
            this.folderType = folderType;
            this.uid = uid;
        }

        @Override
        public void run() {
            logDebug("select message: uid = " + uid);

            // The message is looked up by account, folder and uid. When found it is queued for a
            // row refresh, marked read locally if unread and opened; when missing nothing happens.
            final EmailMessage emailMessage = DatabaseManager.getInstance(getActivity()).
                    getEmailMessage(accountId, folderType, uid);
            if (emailMessage != null) {
                pendingRemovalIds.add(emailMessage.getId());

                if (emailMessage.isUnread()) {
                    setMessageRead(emailMessage, true);
                }

                messageListener.onMessageOpened(accountId, folderType, uid);
            } else {
                logDebug("message does not exist");
            }
        }
    }
}
