package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmStatusService;
import com.garnelin.cirrusinsight.mail.MailRetrievalService;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;

import java.util.Date;
import java.util.List;

import unnamed.EmailMessageLoader;
import androidx.loader.content.Loader;
import unnamed.MessageListAdapter;
import unnamed.SearchMessageLoader;

/**
 * Displays the messages that match a search.
 *
 * A local search runs first; then the server is searched and the
 * local search folder is loaded.
 */
public class MessageSearchFragment extends MessageListFragment {
    
    /**
     * Flow of this search: loader 103 runs the local search, then the server is searched, and
     * finally loader 102 reads the local search folder (folder type 10).
     */
    private static final String LOG_TAG = MessageSearchFragment.class.getSimpleName();

    // Instance variables
    private boolean hasSearchedServer;
    private int requestedFolderType;
    private String searchValue;
    private int searchTerm;
    private String searchTitle;
    /**
     * Counts the per-account server searches still outstanding when all accounts (-2) are
     * searched. For a single account it is never set, so the first matching completion takes it to
     * zero or below and ends the search.
     */
    private int pendingAccountCount;
    /** Set when any matching server search completion found at least one message. */
    private boolean serverFoundMatches;


    /**
     * Creates a new instance of this fragment.
     *
     * @param accountId the account id to search, or -2 for all accounts
     * @param folderType the folder type of the search
     * @param searchTerm the term that is searched
     * @param searchValue the value that is searched
     *
     * @return a new instance of this fragment
     */
    public static MessageSearchFragment newInstance(long accountId, int folderType, int searchTerm,
                                                    String searchValue) {
        MessageSearchFragment msf = new MessageSearchFragment();

        // Add the search parameters to the arguments
        Bundle bundle = new Bundle();
        // readArguments reads these keys back. The loader bundles built in loadMessages use their
        // own "accountId" key.
        bundle.putLong("account_id", accountId);
        bundle.putInt("folder_type", folderType);
        bundle.putInt("search_term", searchTerm);
        bundle.putString("search_value", searchValue);
        msf.setArguments(bundle);

        return msf;
    }

    @Override
    protected int getFolderTypeForMessage(long accountId, EmailMessage message) {
        DatabaseManager db = DatabaseManager.getInstance(requireContext());
        List<FolderMessageLink> links = db.getFolderMessageLinks(accountId, message);
        // Uses the first link's folder type. Returns -1 when the message has no folder link.
        if (links != null && links.size() > 0)
            return links.get(0).getFolderType();

        return -1;
    }

    @Override
    protected void readArguments() {
        // Retrieve the arguments
        Bundle arguments = requireArguments();
        // -2 selects all accounts. A missing id reads as -1.
        accountId = arguments.getLong("account_id", -1L);
        searchTerm = arguments.getInt("search_term");
        searchValue = arguments.getString("search_value");
        requestedFolderType = arguments.getInt("folder_type");

        // Folder type 5 is searched only for a single account that has such a folder. All-account
        // searches, and accounts without one, fall back to type 1.
        if (accountId != -2L &&
            DatabaseManager.getInstance(requireActivity()).getFolder(accountId, EmailFolder.FOLDER_TYPE_ALL_MAIL) != null) {
            // The account has a folder of type 5
            folderType = EmailFolder.FOLDER_TYPE_ALL_MAIL;
        }
        else {
            // All accounts, or no folder of type 5
            folderType = EmailFolder.FOLDER_TYPE_INBOX;
        }
    }

    @Override
    protected void attachCallbacks(Context context) {
        try {
            // Get a reference to the message selection listener
            messageListener = (MessageSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnMessageSelectedListener");
        }
    }

    @Override
    public void onPause() {
        // The title is cleared while paused and set again from searchTitle in onResume.
        super.onPause();

        // Clear the search title
        setTitle(null);
    }

    @Override
    public Loader<List<EmailMessage>> onCreateLoader(int i, Bundle bundle) {
        // Builds loader 103 (local search) or 102 (local search folder) from the bundle written by
        // loadMessages. Any other id returns null. Without a bundle the defaults apply: account
        // -1, folder 0, search term 15, empty value.
        EmailMessageLoader loader = null;

        if (i == 103) {
            // Initialize the arguments
            long accountId = -1L;
            int folderType = 0;

            // Retrieve the arguments
            int searchTerm = 15;
            String searchValue = "";
            if (bundle != null) {
                accountId = bundle.getLong("accountId");
                folderType = bundle.getInt("folder_type");
                searchTerm = bundle.getInt("search_term", 15);
                searchValue = bundle.getString("search_value");
            }

            // Construct a search loader
            loader = new SearchMessageLoader(requireContext(), accountId, folderType,
                    searchTerm, searchValue, null, -1,false);
            loader.setListener(this);
        }
        else if (i == 102) {
            // Initialize the arguments
            long accountId = -1L;
            int folderType = 0;
            Date oldestSentDate = null;
            int messageCount = -1;

            // Retrieve the arguments
            if (bundle != null) {
                accountId = bundle.getLong("accountId");
                folderType = bundle.getInt("folder_type");
                oldestSentDate = (Date) bundle.getSerializable("sentDate");
                messageCount = bundle.getInt("maxCount");
            }

            // Construct a message loader
            loader = new EmailMessageLoader(requireContext(), accountId, folderType,
                    oldestSentDate, messageCount,false);
            loader.setListener(this);
        }

        return loader;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restore the title
        setTitle(searchTitle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save the search flag
        bundle.putBoolean("savedHasSearchedServer", hasSearchedServer);
    }

    @Override
    protected void loadInitialMessages() {
        logDebug("loadData");
        // An empty adapter means nothing is shown yet, so the progress and the footer stay up
        // until the server search ends. Otherwise the local search folder is reloaded directly,
        // with no progress shown.
        if (adapter.isEmpty()) {
            // Display the progress indicator and begin loading
            showLoading(true);
            loadMessages(true);

            // Display the footer until the search is complete
            adapter.setFooterVisible(true);
        }
        else {
            loadMessages(false);
        }
    }

    @Override
    protected void loadMessages(boolean initialLoad) {
        Bundle bundle = new Bundle();
        // initLoader reuses an existing loader 103 and its results instead of searching again.
        // Once the server has been searched, only the local search folder is loaded.
        if (initialLoad && !hasSearchedServer) {
            // Search the local messages
            Log.d(LOG_TAG, "begin local search of folderType = " + folderType +
                    ", searchValue = " + searchValue);
            bundle.putLong("accountId", accountId);
            bundle.putInt("folder_type", folderType);
            bundle.putInt("search_term", searchTerm);
            bundle.putString("search_value", searchValue);
            getLoaderManager().initLoader(103, bundle, this);
        }
        else {
            // Load the messages in the local search folder
            Log.d(LOG_TAG, "begin loading of local Search folder");
            // This overwrites the field. Later retrieval, CRM status and server search requests
            // from this fragment then use folder type 10.
            folderType = EmailFolder.FOLDER_TYPE_SEARCH;
            bundle.putLong("accountId", accountId);
            bundle.putInt("folder_type", folderType);
            bundle.putInt("maxCount", 100);
            // restartLoader discards any earlier loader 102, so each reload reads the folder
            // afresh.
            getLoaderManager().restartLoader(102, bundle, this);
        }
    }

    @Override
    public void onMessageListRetrieved(int status, long accountId, int folderType, int messageCount) {
        // No action
    }

    @Override
    public void onContentRetrieved(int status, long accountId, long messageId) {
        // Display the message body as it is retrieved
        if (status == 0) {
            // Uses this fragment's account id rather than the callback's. Once the server search
            // is done it uses folder type 10, so the update targets the list being shown.
            EmailMessageLoader.MessageListBroadcasts.sendMessagesUpdatedLegacy(requireContext(),
                    this.accountId, (hasSearchedServer) ? 10 : folderType,
                new long[] {messageId});
        }
    }

    @Override
    public void onSyncStarted(int status, long accountId) {
        // No action
    }

    @Override
    public void onFolderSynced(int status, long accountId, int folderType, long[] added,
                               long[] updated, long[] deleted) {
        // No action
    }

    @Override
    public void onLoadFinished(Loader<List<EmailMessage>> loader, List<EmailMessage> emailMessages) {
        int loaderId = loader.getId();
        if (loaderId == 103 || loaderId == 102) {
            // Null or empty results leave the adapter unchanged. Retrieval and CRM checks are
            // requested only for messages that were loaded.
            if (emailMessages != null && !emailMessages.isEmpty()) {
                Log.i(LOG_TAG, "onLoadFinished - " + emailMessages.size() + " messages, loader = " + loaderId);

                adapter.setMessages(emailMessages);

                // Update the reference date
                sentDate = findOldestSentDate(emailMessages);

                // Request retrieval of the collected messages
                long[] ids = collectMessageIdsWithoutBody(emailMessages);
                MailRetrievalService.startRetrieval(requireContext(), accountId, folderType, ids);

                // Request the crm status
                CrmStatusService.startStatusCheck(requireContext(), accountId,
                        collectMessageIdsNotInCrm(emailMessages));
            }
            else {
                Log.i(LOG_TAG, "onLoadFinished - no messages");
            }

            // Loader 102 ends the search. hasSearchedServer is saved in onSaveInstanceState, so a
            // recreated fragment skips the local search.
            if (loaderId == 102) {
                // The local search folder has been loaded
                hasSearchedServer = true;
                adapter.setFooterVisible(false);
                showLoading(false);
                emptyText.setVisibility((adapter.isEmpty()) ? View.VISIBLE : View.GONE);

            }
            else {
                // The server search starts only after a local search result, and only once. Its
                // completions arrive in onSearchCompleted.
                if (!hasSearchedServer) {
                    // Search the server for all matching messages
                    if (accountId != -2L) {
                        MailTask.searchRemoteMessages(requireContext(), accountId, folderType,
                                searchTerm, searchValue, 100);
                    }
                    else {
                        // Search each account
                        DatabaseManager db = DatabaseManager.getInstance(requireContext());
                        List<EmailAccount> emailAccounts = db.getEmailAccounts();
                        // Set before any search starts, so every completion is counted against the
                        // full total. Example: with three accounts it starts at 3, and only the
                        // third completion hides the progress.
                        pendingAccountCount = emailAccounts.size();
                        for (EmailAccount emailAccount : emailAccounts) {
                            MailTask.searchRemoteMessages(requireContext(), emailAccount.getId(),
                                    folderType, searchTerm, searchValue, 100);
                        }
                    }
                }

                // With no local matches the progress stays visible until onSearchCompleted.
                if (!adapter.isEmpty()) {
                    // Hide the progress indicator
                    showLoading(false);
                    emptyText.setVisibility(View.GONE);
                }
            }
        }

        // Restore the selection
        restoreSelection();
    }

    @Override
    public void onItemClick(EmailMessage emailMessage) {
        DatabaseManager db = DatabaseManager.getInstance(requireContext());
        List<FolderMessageLink> links = db.getFolderMessageLinks(accountId, emailMessage);
        // A message with no folder link cannot be opened and shows a toast instead. A link in
        // folder type 2 overrides the first link's uid and type.
        if (links != null && links.size() > 0) {
            // Open the message in its first folder
            String uid = links.get(0).getUid();
            int folderType = links.get(0).getFolderType();

            // Prefer the link in folder type 2
            for (FolderMessageLink link : links) {
                if (link.getFolderType() == EmailFolder.FOLDER_TYPE_DRAFTS) {
                    uid = link.getUid();
                    folderType = EmailFolder.FOLDER_TYPE_DRAFTS;
                    break;
                }
            }

            // If the message is unread, mark it as read
            if (emailMessage.isUnread()) {
                setMessageRead(emailMessage, true);
            }

            // Notify the listener
            messageListener.onMessageOpened(getAccountId(emailMessage), folderType, uid);
        }
        else {
            // Show an error message
            Toast.makeText(requireContext(), R.string.alert_message_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // No menu
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is built only if searchValue is already set here. Otherwise searchTitle stays
        // null and onResume clears the title.
        super.onCreate(savedInstanceState);

        // Save the title of the search
        if (searchValue != null)
            searchTitle = getString(R.string.title_search, searchValue);

        // Retrieve the last searched state
        if (savedInstanceState != null)
            hasSearchedServer = savedInstanceState.getBoolean("savedHasSearchedServer", false);
    }

    @Override
    protected boolean isMoreAvailable() {
        // Do not support pagination
        return false;
    }

    @Override
    protected void syncFolder() {
        // Do not allow syncing
    }

    @Override
    protected MessageListAdapter createAdapter(Context context) {
        // The adapter takes folderType as it is when the adapter is created.
        return new MessageListAdapter(context, accountId, false, folderType);
    }

    @Override
    public void onSearchCompleted(int status, long msgAccountId, int messageCount, int searchTerm, String searchValue) {
        // If this is not the current account id or all account id discard the results
        if (accountId != -2L && accountId != msgAccountId)
            return;

        // Only show this search's results
        if (this.searchTerm != searchTerm || !this.searchValue.equals(searchValue))
            return;

        // Completions for another account, or for a different term or value, return before this
        // count. Each matching completion lowers it, and only the last one ends the search.
        if (status == 0 && messageCount > 0)
            serverFoundMatches = true;
        --pendingAccountCount;
        if (pendingAccountCount > 0)
            return;

        // Hide the progress indication
        showLoading(false);
        adapter.setFooterVisible(false);

        // Log the success of the remote search and reload
        if (serverFoundMatches) {
            // Reached only when some completion had status 0 and found at least one message.
            // loadMessages(false) then reads the local search folder.
            Log.d(LOG_TAG, "items found: " + messageCount);
            loadMessages(false);
        }
        else {
            logDebug("- adapter is empty:" + adapter.isEmpty());
            emptyText.setVisibility(adapter.isEmpty()? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Set the empty text to something intelligible
        emptyText.setText(R.string.empty_search_list);

        // Disable swipe refresh
        setSwipeRefreshEnabled(false);

        return view;
    }

    @Override
    protected void logDebug(String message) {
        // No-op
    }

    @Override
    public void onDestroy() {
        // When destroyed, the fragment syncs the account's folders and stops the retrieval
        // service.
        super.onDestroy();
        logDebug("onDestroy");

        // Sync the account folders
        MailTask.syncAccountFolders(requireContext(), accountId);

        // Stop the retrieval service
        MailRetrievalService.stopRetrieval(requireContext());
    }
}
