/*
 * Lists mail folders and reports the chosen one to the host activity. accountId -1 means a
 * combined view: buildFolderList assembles universal folders and their counts synchronously from
 * DatabaseManager. Any other id loads the account's folders through a FolderLoader via
 * LoaderManager and reloads them after a matching sync. The folder adapter, selected folder and
 * account id live in fields of a retained instance, so they outlast a rebuilt view. onAttach
 * requires the host to implement MailDropdownFragmentListener.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.ui.widget.SwipeSlideItemAnimator;

import java.util.ArrayList;
import java.util.List;

import unnamed.FolderDropdownAdapter;
import unnamed.FolderLoader;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * The {@link MailDropdownFragment} manages the display and selection of email folders for an email
 * account.
 */
public class MailDropdownFragment extends MailReceiverFragment
        implements FolderDropdownAdapter.Listener,
                   LoaderManager.LoaderCallbacks<ArrayList<EmailFolder>>, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = MailDropdownFragment.class.getSimpleName();

    /**
     * Its spinner is stopped in onAccountSynced once a sync for this account succeeds.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Read from the arguments in onCreate, defaulting to -1, the combined view.
     */
    private long accountId;
    private FolderDropdownAdapter folderAdapter;
    /**
     * Remembered so each loader result can re-highlight it in onLoadFinished.
     */
    private EmailFolder selectedFolder;
    private MailDropdownFragmentListener listener;

    //==============================================================================================
    // Fragment creation
    //==============================================================================================

    /**
     * Use this factory method to create combined inbox
     * @return A new instance of fragment MailDropdownFragment.
     */
    public static MailDropdownFragment newInstance() {
        // -1 with no email selects the combined view of universal folders.
        return newInstanceForAccount(-1, null);
    }

    public static MailDropdownFragment newInstanceForAccount(long accountId, String accountEmail) {
        MailDropdownFragment fragment = new MailDropdownFragment();
        Bundle args = new Bundle();
        args.putLong("argsAccountId", accountId);
        args.putString("argsAccountEmail", accountEmail);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadFolders() {
        // restartLoader discards any previous loader with id 1, so every call re-reads the folders
        // instead of reusing the last result.
        getLoaderManager().restartLoader(1, null, this);
    }

    /**
     * Always adds five universal folders in fixed order; a sixth, important-and-unread, is added
     * only when every account reports the "google" platform.
     */
    private void buildFolderList() {
        DatabaseManager databaseManager = DatabaseManager.getInstance(getContext());
        List<EmailFolder> folders = new ArrayList<EmailFolder>();

        // Universal folders shared by all accounts
        folders.add(EmailFolder.generateUniversalFolder(getActivity(), EmailFolder.FOLDER_TYPE_UNIVERSAL_INBOXES));
        // size() - 1 addresses the folder just added, so each count lands on the matching type.
        folders.get(folders.size() - 1).setUnreadMessageCount(
                databaseManager.getUniversalFolderMessageCount(EmailFolder.FOLDER_TYPE_UNIVERSAL_INBOXES));

        folders.add(EmailFolder.generateUniversalFolder(getActivity(), EmailFolder.FOLDER_TYPE_UNIVERSAL_TODAY));
        folders.get(folders.size() - 1).setUnreadMessageCount(
                databaseManager.getUniversalFolderMessageCount(EmailFolder.FOLDER_TYPE_UNIVERSAL_TODAY));

        folders.add(EmailFolder.generateUniversalFolder(getActivity(), EmailFolder.FOLDER_TYPE_UNIVERSAL_UNREAD));
        folders.get(folders.size() - 1).setUnreadMessageCount(
                databaseManager.getUniversalFolderMessageCount(EmailFolder.FOLDER_TYPE_UNIVERSAL_UNREAD));

        folders.add(EmailFolder.generateUniversalFolder(getActivity(), EmailFolder.FOLDER_TYPE_UNIVERSAL_DRAFTS));
        folders.get(folders.size() - 1).setUnreadMessageCount(
                databaseManager.getUniversalFolderMessageCount(EmailFolder.FOLDER_TYPE_UNIVERSAL_DRAFTS));

        folders.add(EmailFolder.generateUniversalFolder(getActivity(), EmailFolder.FOLDER_TYPE_UNIVERSAL_SENT));
        folders.get(folders.size() - 1).setUnreadMessageCount(
                databaseManager.getUniversalFolderMessageCount(EmailFolder.FOLDER_TYPE_UNIVERSAL_SENT));

        // This folder is only added when every account is on the google platform
        final List<EmailAccount> accounts = databaseManager.getEmailAccounts();
        // Starts true, so an empty account list also adds the important-and-unread folder. One
        // account with a null or other platform, such as "Google" under this case-sensitive
        // compare, sets it false.
        boolean allGmail = true;
        for (EmailAccount account : accounts) {
            if (account.getPlatform() == null || !account.getPlatform().equals("google")) {
                allGmail = false;
                break;
            }
        }

        if (allGmail) {
            folders.add(EmailFolder.generateUniversalFolder(getActivity(), EmailFolder.FOLDER_TYPE_UNIVERSAL_IMPORTANT_AND_UNREAD));
            folders.get(folders.size() - 1).setUnreadMessageCount(
                    databaseManager.getUniversalFolderMessageCount(EmailFolder.FOLDER_TYPE_UNIVERSAL_IMPORTANT_AND_UNREAD));
        }

        folderAdapter.setFolders(folders);
    }

    //==============================================================================================
    // GUI Listeners
    //==============================================================================================

    @Override
    public void onFolderSelected(EmailFolder folder) {
        // Stored before notifying the listener, so a reload after the callback still restores the
        // highlight.
        selectedFolder = folder;
        listener.onFolderSelected(accountId, selectedFolder);
        // The combined view has no single account to refresh, so only per-account selections
        // trigger a status refresh for that folder's type.
        if (accountId != -1) {
            // Refresh user's folder status
            MailTask.refreshFolderStatus(getActivity(), accountId, new int[] { folder.getType() });
        }
    }

    // Loader callbacks

    @Override
    public Loader<ArrayList<EmailFolder>> onCreateLoader(int id, Bundle args) {
        // Ignores id and args; the loader is bound to this fragment's accountId.
        return new FolderLoader(getActivity(), accountId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Per-account folders are reloaded through the loader on each resume, while the combined
        // list is rebuilt directly.
        if (accountId != -1) {
            loadFolders();
        } else {
            buildFolderList();
        }

    }

    //==============================================================================================
    // MailReceiverFragment
    //==============================================================================================

    @Override
    public void onAccountSynced(int statusCode, long accountId) {
        // Acts only on success (0) for this fragment's account. isAdded guards against a callback
        // arriving while detached.
        if (statusCode == 0 && accountId == this.accountId) {
            if (isAdded()) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                loadFolders();
            }
        }
    }

    @Override
    public void onAccountCreated(int statusCode, long accountId) {
        if (statusCode == 0 && accountId == this.accountId) {
            DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity());
            // Folders are synced only when none are stored yet for the newly created account.
            if ( ! databaseManager.emailFoldersExist(accountId)) {
                // Attempt to get folders for this account
                MailTask.syncFolders(getActivity(), accountId);
            }
        }
    }

    //==============================================================================================
    // Fragment
    //==============================================================================================

    @Override
    public void onLoaderReset(Loader<ArrayList<EmailFolder>> loader) {
        // Drops the loader's data so the adapter does not keep showing a released list.
        folderAdapter.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (accountId != -1) {
            // Starts a mail sync for the single account and titles the screen with its email; the
            // combined view uses a fixed title resource.
            MailTask.syncAccountMail(getActivity(), accountId);
            final String email = getArguments().getString("argsAccountEmail");
            setTitle(email);
        } else {
            setTitleResource(R.string.title_mail_dropdown);
        }
        setHomeEnabled(false);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<EmailFolder>> loader,
                  ArrayList<EmailFolder> folders) {

        folderAdapter.setFolders(folders);
        if (selectedFolder != null) {
            folderAdapter.selectFolder(selectedFolder);
        }
    }

    @Override
    public void onRefresh() {
        // Cleans up the account, including -1 in the combined view; the spinner is stopped later
        // in onAccountSynced.
        MailTask.cleanupAccount(getContext(), accountId);
    }

    // Retain references to the listener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails at attach time with a message
            // naming it.
            listener = (MailDropdownFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement MailDropdownFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the adapter created below; onCreateView reattaches that same
        // adapter to each new RecyclerView.
        setRetainInstance(true);
        accountId = getArguments().getLong("argsAccountId", -1);
        folderAdapter = new FolderDropdownAdapter(getActivity());
        folderAdapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mail_dropdown, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.swipe_color_1);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new SwipeSlideItemAnimator());
        recyclerView.setAdapter(folderAdapter);

        return rootView;
    }

    //==============================================================================================
    // Inner classes
    //==============================================================================================

    public interface MailDropdownFragmentListener {
        /**
         * accountId is the fragment's own id, -1 for the combined view.
         */
        void onFolderSelected(long accountId, EmailFolder emailFolder);
    }

}
