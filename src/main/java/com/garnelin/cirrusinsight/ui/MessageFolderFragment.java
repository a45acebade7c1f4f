/*
 * Merges the messages of one folder type across every email account into a single list.
 * readArguments loads the accounts, gives each one an AccountSyncState, and maps the universal
 * folder type to the per-account folderType. Sync and filter requests go out through MailTask for
 * each account. The callbacks onMessageListRetrieved and onFolderSynced record each account's
 * result and act only once all accounts have reported: they either load through a
 * FolderMessageLoader or stop the progress display. fetchMessageDetails resolves UIDs on a
 * background task, marks those accounts as not refreshed while their bodies are fetched, and
 * broadcasts removal of messages that have no UID.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.collection.LongSparseArray;
import androidx.loader.content.Loader;

import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppPreferences;
import unnamed.EmailMessageLoader;
import unnamed.FolderMessageLoader;

/**
 * Shows the list of message summaries.
 */
public class MessageFolderFragment extends MessageListFragment {

    private static final String LOG_TAG = MessageFolderFragment.class.getSimpleName();
    /**
     * Kept as given in the arguments and passed to the loader, while the inherited folderType
     * holds the per-account type derived from it.
     */
    private int universalFolderType;
    private String recipientEmail;
    private List<EmailAccount> accounts;
    /**
     * Keyed by account id and filled in readArguments. Callbacks for ids not in this map are
     * ignored.
     */
    private Map<Long, AccountSyncState> accountStates;

    public static MessageFolderFragment newInstance(int folderType, String recipientEmail) {
        MessageFolderFragment fragment = new MessageFolderFragment();

        Bundle args = new Bundle();
        args.putInt("argFolderType", folderType);
        args.putString("argRecipientEmail", recipientEmail);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getFolderTypeForMessage(long accountId, EmailMessage message) {
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        EmailAccount account = manager.getEmailAccountForMessage(message);
        if (account != null) {
            List<FolderMessageLink> links = manager.getFolderMessageLinks(account.getId(), message);
            if (links != null && links.size() > 0) {
                for (FolderMessageLink link : links) {
                    if (link.getFolderType() == this.folderType) {
                        return this.folderType;
                    }
                }
                return links.get(0).getFolderType();
            }
        }
        return -1;
    }

    @Override
    protected void startFilteredSync(int messageFilter) {
        for (EmailAccount account : accounts) {
            AccountSyncState state = accountStates.get(account.getId());
            // Accounts in state 108 are skipped. The others are reset to 1, so
            // onMessageListRetrieved waits for their reply again before acting.
            if (state.getState() != 108) {
                state.reset();
                MailTask.startMessageFilter(getActivity(), account.getId(), folderType, messageFilter);
            }
        }
    }

    @Override
    protected void requestMoreFromServer() {
        // While a retrieval is already running, further requests are dropped.
        if (!retrievingMore) {
            // Collects the latest sent date among the last messages (by last UID) of each
            // account's folder. Example: if one account's last message was sent at 10:00 and
            // another's at 11:00, sentDate becomes 11:00.
            sentDate = null;
            DatabaseManager manager = DatabaseManager.getInstance(getActivity());
            for (long id : manager.getEmailAccountIds()) {
                EmailFolder folder = manager.getFolder(id, this.folderType);
                if (folder != null) {
                    EmailMessage lastMessage = manager.getEmailMessage(folder, folder.getLastUid());
                    if (lastMessage != null) {
                        if (sentDate == null
                                || sentDate.before(lastMessage.getSentDate())) {
                            sentDate = lastMessage.getSentDate();
                        }
                    }
                    // A folder sync is requested for every account that has this folder, even when
                    // its last message is not found locally.
                    MailTask.syncAccountFolders(getActivity(), id);
                }
            }
            // After the per-account folder syncs, a filtered sync with filter 3 is started on all
            // accounts.
            startFilteredSync(3);
            retrievingMore = true;
        }
    }

    @Override
    protected void readArguments() {
        // accountId is fixed at -2 for this merged list; per-account work uses the ids in accounts
        // instead.
        accountId = -2;
        accountStates = new HashMap<>();
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        accounts = manager.getEmailAccounts();

        for (EmailAccount account : accounts) {
            // Guards against repeated ids in the account list, so each id keeps a single state.
            if (!accountStates.containsKey(account.getId())) {
                accountStates.put(account.getId(), new AccountSyncState());
            }
        }

        Bundle args = getArguments();
        recipientEmail = args.getString("argRecipientEmail");
        universalFolderType = args.getInt("argFolderType");

        folderType = EmailFolder.getFolderTypeFromUniversal(universalFolderType);
    }

    @Override
    public Loader<List<EmailMessage>> onCreateLoader(int id, Bundle args) {
        // Missing keys yield null and 0. The restart in loadInitialMessages passes maxCount and
        // organizeByThreads but no sentDate, so that load has no date bound.
        Date beforeDate = (Date) args.getSerializable("sentDate");
        int beforeCount = args.getInt("maxCount");
        boolean fromThreads = args.getBoolean("organizeByThreads");
        EmailMessageLoader loader = new FolderMessageLoader(getActivity(), universalFolderType,
                beforeDate, beforeCount, fromThreads, adapter.getAllMessages(), recipientEmail);
        loader.setListener(this);
        return loader;
    }

    @Override
    protected boolean isMoreAvailable() {
        // When the footer is hidden, no account is asked and the answer is false.
        if (!adapter.isFooterVisible()) {
            return false;
        }
        boolean isMoreAvailable = false;
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        for (EmailAccount account : accounts) {
            // ActiveSync accounts ask the local folder whether the server has more. Other accounts
            // compare the shown count with their show-recent limit; for example, a limit of 50
            // with 30 messages shown means more is available. The loop stops at the first account
            // that has more.
            if (account.getType() == EmailAccount.AccountType.ACTIVESYNC) {
                EmailFolder folder = manager.getFolder(account.getId(), folderType);
                if (folder != null && folder.hasMoreMessages()) {
                    isMoreAvailable = true;
                }
            } else {
                if (adapter.getMessageCount()
                        < showRecentValues[account.getShowRecentIndex()]) {
                    isMoreAvailable = true;
                }
            }

            if (isMoreAvailable) {
                break;
            }
        }

        return isMoreAvailable;
    }

    @Override
    protected void loadInitialMessages() {
        refreshRequired = false;
        organizeByThreads = AppPreferences.getInstance(getActivity()).isOrganizeByThreads();
        boolean isFirstLoad = true;
        // When setOrganizedByThreads returns true, sentDate restarts at now and the load is not
        // treated as the first one.
        if (adapter.setOrganizedByThreads(organizeByThreads)) {
            sentDate = new Date();
            isFirstLoad = false;
        }
        if (adapter.isEmpty()) {
            showLoading(true);

            boolean messagesMissing = false;
            // If even one account has no local messages, a filtered sync with filter 1 starts on
            // all accounts instead of a local load. The retrievingMore flag keeps it from starting
            // twice.
            for (EmailAccount account : accounts) {
                if (!hasLocalMessages(account.getId(), folderType)) {
                    messagesMissing = true;
                    break;
                }
            }

            if (messagesMissing) {
                if (!retrievingMore) {
                    retrievingMore = true;
                    startFilteredSync(1);
                }
            } else {
                loadMessages(isFirstLoad);
            }
        } else {
            showLoading(false);
            // With many pending removals the list is loaded again instead.
            if (pendingRemovalIds.size() < 100) {
                // A pending scroll position is applied once and then cleared to -1.
                if (pendingScrollPosition != -1) {
                    layoutManager.scrollToPosition(pendingScrollPosition);
                    pendingScrollPosition = -1;
                }
                processPendingRemovals();
            } else {
                pendingRemovalIds.clear();
                // Reloads with loader id folderType and maxCount equal to the current message
                // count, so the reloaded list keeps its size.
                loaderState = 2;
                Bundle args = new Bundle();
                args.putInt("folder_type", folderType);
                args.putBoolean("organizeByThreads", organizeByThreads);
                args.putInt("maxCount", adapter.getMessageCount());
                getLoaderManager().restartLoader(folderType, args, this);
            }
        }
    }

    @Override
    protected void logDebug(String message) {
        Log.d(LOG_TAG, message);
    }

    @Override
    protected void syncFolder() {
        // Nothing is synced before readArguments has set the accounts, or when folderType is 0.
        if (folderType != 0 && accounts != null) {
            for (EmailAccount account : accounts) {
                DatabaseManager manager = DatabaseManager.getInstance(getActivity());
                EmailFolder folder = manager.getFolder(account.getId(), folderType);
                if (folder != null) {
                    MailTask.syncFolderList(getActivity(), account.getId(), folderType);
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<List<EmailMessage>> loader, List<EmailMessage> data) {
        super.onLoadFinished(loader, data);
    }

    @Override
    protected void fetchMessageDetails(EmailMessage[] messages, boolean isMostRecent) {
        // UID lookups and body requests run in ResolveUidsTask off the main thread.
        new ResolveUidsTask(getActivity(), isMostRecent, folderType).execute(messages);
    }

    @Override
    public void onItemClick(EmailMessage message) {
        super.onItemClick(message);
    }

    @Override
    public void onMessageListRetrieved(int status, long accountId, int folderType, int messageFilter) {
        logDebug("onMessagesReceived: status=" + status + ", accountId="
                + accountId + ", folderType=" + folderType + ", messageFilter=" + messageFilter);
        // Results for another folder type, or for an account not in the map, are ignored.
        if (this.accountStates.containsKey(accountId) && folderType == this.folderType) {
            this.accountStates.get(accountId).setState(status);
            // Combines the account states. Any account still in state 1 causes an early return.
            // Any account in state 0 makes the combined state 0, otherwise it stays 108. Example:
            // {0, 108} gives 0, {108, 108} gives 108, and {0, 1} returns without acting.
            int combinedState = 108;

            // If not all states have reported, exit.
            for (AccountSyncState state : this.accountStates.values()) {
                int accountState = state.getState();
                if (accountState == 1) {
                    return;
                }
                if (accountState == 0) {
                    combinedState = accountState;
                }
            }

            if (combinedState == 0) {
                if (folderType == this.folderType) {
                    adapter.setFooterVisible(true);
                    // For a filter other than 2 with a retrieval running, messages are loaded
                    // again, starting from now when the list is empty. Otherwise the retrieval is
                    // marked finished.
                    if (messageFilter != 2 && retrievingMore) {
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
                // No account reported state 0, so loading, the footer and the refresh spinner all
                // stop, and the empty text shows if nothing is listed.
                logDebug("- no messages");
                showLoading(false);
                adapter.setFooterVisible(false);
                retrievingMore = false;
                refreshLayout.setRefreshing(false);
                emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onFolderSynced(int status, long accountId, int folderType, long[] added, long[] updated,
                               long[] removed) {
        logDebug("onMessagesRefreshed: status=" + status
                        + ", accountId=" + accountId + ", folderType=" + folderType);
        if (folderType == this.folderType && this.accountStates.containsKey(accountId)) {
            boolean hideProgress;
            switch (status) {
            case 0:
                // Status 0 applies the added, updated and removed ids; 202 only sets
                // refreshRequired. Any status still marks the account as refreshed below.
                processMessageChanges(added, updated, removed);
                break;
            case 202:
                refreshRequired = true;
                break;
            default:
                break;
            }

            this.accountStates.get(accountId).setRefreshed(true);

            // The spinner stops only when every account is refreshed. ResolveUidsTask clears the
            // flag for accounts whose bodies are being fetched.
            hideProgress = true;
            for (AccountSyncState state : this.accountStates.values()) {
                if (!state.isRefreshed()) {
                    hideProgress = false;
                    break;
                }
            }

            if (hideProgress) {
                refreshLayout.setRefreshing(false);
                emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onSearchCompleted(int status, long accountId, int messageCount,
                                  int searchTerm, String searchValue) {
        logDebug("onFolderSearched: status=" + status + ", accountId="
                + accountId + ", messageCount=" + messageCount
                + ", searchTerm=" + searchTerm + ", searchValue=" + searchValue);
        // A search result is handled as a message-list result with filter 3 for this fragment's
        // folder type.
        onMessageListRetrieved(status, accountId, this.folderType, 3);
    }

    @Override
    protected long getAccountId(EmailMessage message) {
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        EmailAccount account = manager.getEmailAccountForMessage(folderType, message);
        // Returns -1 when no account owns the message in this folder type.
        return account != null ? account.getId() : -1;
    }

    @Override
    public void onRefresh() {
        if (adapter.isEmpty()) {
            // Reset account states in case the list is empty.
            for (AccountSyncState state : accountStates.values()) {
                state.reset();
            }
        }
        super.onRefresh();
    }

    /**
     * A new state starts at 1, so onMessageListRetrieved waits for this account. It also starts as
     * refreshed, so it does not hold back hiding the spinner. reset changes only the state, not
     * the refreshed flag.
     */
    private static class AccountSyncState {
        private int state;
        private boolean refreshed;

        private AccountSyncState() {
            this.state = 1;
            this.refreshed = true;
        }

        private int getState() {
            return this.state;
        }

        private void reset() {
            this.state = 1;
        }

        private void setState(int state) {
            this.state = state;
        }

        public boolean isRefreshed() {
            return refreshed;
        }

        public void setRefreshed(boolean refreshed) {
            this.refreshed = refreshed;
        }
    }

    /**
     * Resolves the UIDs of messages per account and requests their bodies.
     */
    private class ResolveUidsTask extends AsyncTask<EmailMessage, Void, EmailMessage[]> {

        private Context context;
        private boolean isMostRecent;
        private int folderType;

        public ResolveUidsTask(Context context, boolean isMostRecent, int folderType) {
            this.context = context;
            this.isMostRecent = isMostRecent;
            this.folderType = folderType;
        }

        @Override
        protected EmailMessage[] doInBackground(EmailMessage... messages) {
            // Groups UIDs by owning account; messages without an account are dropped and those
            // without a UID are returned. Example: m1 (account A, UID 5), m2 (A, no UID) and m3
            // (B, UID 9) give A:[5] and B:[9], and return [m2].
            List<EmailMessage> noUidMessages = new ArrayList<>();
            LongSparseArray<List<String>> accountUids = new LongSparseArray<>();
            DatabaseManager manager = DatabaseManager.getInstance(context);
            for (EmailMessage message : messages) {
                EmailAccount account = manager.getEmailAccountForMessage(folderType, message);
                if (account != null) {
                    long accountId = account.getId();
                    List<String> uids = accountUids.get(accountId);
                    if (uids == null) {
                        // The list is created before the UID lookup, so an account whose messages
                        // all lack UIDs still gets a fetch with an empty array.
                        uids = new ArrayList<>();
                        accountUids.put(accountId, uids);
                    }
                    String uid = manager.getUid(accountId, folderType, message);
                    if (uid == null) {
                        noUidMessages.add(message);
                    } else {
                        uids.add(uid);
                    }
                }
            }
            // Each account in the result is marked not refreshed before its bodies are requested,
            // so onFolderSynced keeps the spinner until it reports. Accounts without a state are
            // skipped.
            if (accountStates != null) {
                int size = accountUids.size();
                for (int i = 0; i < size; i++) {
                    long accountId = accountUids.keyAt(i);
                    List<String> uids = accountUids.valueAt(i);
                    AccountSyncState state = accountStates.get(accountId);
                    if (state != null) {
                        state.setRefreshed(false);
                        MailTask.fetchMessageBodies(context, accountId, folderType,
                                uids.toArray(new String[uids.size()]), isMostRecent);
                    }
                }
            }
            return noUidMessages.toArray(new EmailMessage[noUidMessages.size()]);
        }

        @Override
        protected void onPostExecute(EmailMessage[] noUidMessages) {
            // Runs on the main thread and sends one removal broadcast per message, using the
            // fragment's accountId and folderType.
            for (EmailMessage message : noUidMessages) {
                EmailMessageLoader.MessageListBroadcasts.sendMessagesRemovedLegacy(context,
                        MessageFolderFragment.this.accountId, MessageFolderFragment.this.folderType,
                        new long[]{message.getId()});
            }
        }
    }
}
