/*
 * Shows the messages of one thread within one account and folder, with sync, retrieval receivers,
 * paging and swipe refresh turned off. loadInitialMessages and loadMessages restart loader 101
 * with the thread root. onLoadFinished fills the adapter, records the oldest sent date, and starts
 * retrieval of missing bodies and a CRM status check. onItemClick marks an unread message read and
 * opens it through the host's MessageSelectionListener, preferring its drafts link.
 */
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

import androidx.loader.content.Loader;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmStatusService;
import com.garnelin.cirrusinsight.mail.MailRetrievalService;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;

import java.util.Date;
import java.util.List;

import unnamed.EmailMessageLoader;
import unnamed.MessageListAdapter;
import unnamed.ThreadMessageListLoader;

/**
 * Shows a thread of messages from the same account.
 */
public class ThreadFragment extends MessageListFragment {

    /**
     * Class.toString yields the word "class" followed by the full class name, not the simple name.
     */
    private static final String LOG_TAG = ThreadFragment.class.toString();
    private String threadRoot;
    private String subject;

    public static ThreadFragment newInstance(long accountId, int folderType, String threadRoot, String subject) {
        ThreadFragment fragment = new ThreadFragment();
        Bundle args = new Bundle();
        args.putLong("account_id", accountId);
        args.putInt("folder_type", folderType);
        // A null root is stored as an empty string.
        if (threadRoot == null) {
            threadRoot = "";
        }
        args.putString("thread_root", threadRoot);
        args.putString("thread_title", subject);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @see MessageListFragment#getFolderTypeForMessage(long, com.garnelin.cirrusinsight.mail.database.EmailMessage)
     */
    @Override
    protected int getFolderTypeForMessage(long accountId, EmailMessage message) {
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        // Uses the first link's folder type for the given account, or -1 when the message has no
        // links.
        List<FolderMessageLink> links = manager.getFolderMessageLinks(accountId, message);
        if (links != null && links.size() > 0) {
            return links.get(0).getFolderType();
        }
        return -1;
    }

    @Override
    protected void readArguments() {
        Bundle args = getArguments();
        // A missing account id or folder type defaults to 0.
        this.accountId = args.getLong("account_id", 0);
        this.threadRoot = args.getString("thread_root");
        this.folderType = args.getInt("folder_type", 0);
        subject = args.getString("thread_title");
        // Remove re: and fwd: from beginning of subject
        subject = subject != null ? subject.replaceAll("(?i)^(re: |fwd: )", "") : getString(R.string.no_subject);
    }

    @Override
    protected void attachCallbacks(Context context) {
        try {
            // The host context must implement MessageSelectionListener, or attaching fails with
            // this message.
            messageListener = (MessageSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnMessageSelectedListener");
        }
    }

    @Override
    public Loader<List<EmailMessage>> onCreateLoader(int id, Bundle args) {
        // Without args the loader gets an empty root and no date; loadMessages never sets
        // sentDate, so loads started there have no date bound.
        String threadRoot = "";
        Date beforeDate = null;
        if (args != null) {
            threadRoot = args.getString("thread_root");
            beforeDate = (Date) args.getSerializable("sentDate");
        }
        EmailMessageLoader loader = new ThreadMessageListLoader(getActivity(), accountId, folderType,
                threadRoot, beforeDate);
        loader.setListener(this);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<EmailMessage>> loader, List<EmailMessage> data) {
        // Loading is hidden for any loader id, even before the result is checked.
        showLoading(false);

        switch (loader.getId()) {
        case 101:
            // On a null or empty result the adapter and sentDate keep their previous values.
            if (data != null && !data.isEmpty()) {
                Log.i(LOG_TAG, "onLoadFinished - add messages");
                adapter.setMessages(data);
                sentDate = findOldestSentDate(data);
                long[] ids = collectMessageIdsWithoutBody(data);
                MailRetrievalService.startRetrieval(getActivity(), accountId, folderType, ids);

                //retrieve CRM status for received messages
                CrmStatusService.startStatusCheck(getActivity(), this.accountId, collectMessageIdsNotInCrm(data));
            }
            break;
        default:
            break;
        }
        // Senders and selection are refreshed for every result, including null data and other
        // loader ids.
        collectSenders(data);
        restoreSelection();
    }

    @Override
    protected boolean isMoreAvailable() {
        // Always false, so this list never offers to load more.
        return false;
    }

    @Override
    protected void logDebug(String message) {
        // no-op
    }

    @Override
    protected void syncFolder() {
        // no-op
    }

    @Override
    public void onItemClick(EmailMessage message) {
        DatabaseManager manager = DatabaseManager.getInstance(getActivity());
        List<FolderMessageLink> links = manager.getFolderMessageLinks(accountId, message);
        if (links != null
                && links.size() > 0) {
            // Starts from the first link and is replaced below by a drafts link if one exists.
            String uid = links.get(0).getUid();
            int folderType = links.get(0).getFolderType();
            // Prefer the link of folder type 2 when the message has one.
            for (FolderMessageLink link : links) {
                if (link.getFolderType() == EmailFolder.FOLDER_TYPE_DRAFTS) {
                    uid = link.getUid();
                    folderType = EmailFolder.FOLDER_TYPE_DRAFTS;
                    break;
                }
            }

            // Update the unread status for this message.
            if (message.isUnread()) {
                // An unread message is marked read before it is opened.
                super.setMessageRead(message, true);
            }

            // The account id passed to the host comes from getAccountId for the message, not from
            // this fragment's field.
            messageListener.onMessageOpened(super.getAccountId(message), folderType, uid);
        } else {
            // A message with no folder links cannot be opened, so a short toast is shown instead.
            Toast.makeText(getActivity(),
                    R.string.alert_message_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the footer and further loading, and sets the list to pop when it becomes
        // empty.
        adapter.setFooterVisible(false);
        popOnEmpty = true;
        canLoadMore = false;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Swipe refresh is disabled after the parent has built the view.
        setSwipeRefreshEnabled(false);
        return view;
    }

    @Override
    protected MessageListAdapter createAdapter(Context context) {
        return new MessageListAdapter(context, accountId, false, folderType);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume so the cleaned subject shows again when the screen returns.
        setTitle(subject);
    }

    @Override
    protected void loadInitialMessages() {
        // The load counts as a first load only when the adapter is empty.
        loadMessages(adapter.isEmpty());
    }

    @Override
    protected void loadMessages(boolean isFirstLoad) {
        // Skipped while the fragment is not attached to an activity, since the loader manager
        // needs one.
        if (isAdded()) {
            Bundle args = new Bundle();
            args.putString("thread_root", threadRoot);
            // 101 is the loader id of the thread list
            getLoaderManager().restartLoader(101, args, this);
        }
    }

    @Override
    protected void registerRetrievalReceiver() {
        // not used
    }

    @Override
    protected void unregisterRetrievalReceiver() {
        // not used
    }

    @Override
    public void onAccountUpdated(int status, long accountId) {
        // not used
    }

    @Override
    public void onFolderSynced(int status, long accountId, int folderType, long[] added,
                               long[] updated, long[] removed) {
        // not used
    }

    @Override
    public void onMessageListRetrieved(int status, long accountId, int folderType, int messageFilter) {
        // not used
    }

    @Override
    public void onSyncStarted(int status, long accountId) {
        // not used
    }
}
