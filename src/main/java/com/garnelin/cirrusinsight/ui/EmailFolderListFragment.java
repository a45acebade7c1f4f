/*
 * Drives a mail refresh sequence for one account and folder type and reports refresh state to the
 * host through FolderListCallbacks. onResume starts an account sync; a successful sync starts
 * loader 1, whose FolderLoader results are searched for a folder of the requested type, and a
 * match starts a folder-list sync. Separate callbacks start a folder sync after account creation
 * and a message filter after an account update. Any error, or a missing folder, stops the refresh
 * indicator, so the host must implement FolderListCallbacks, which onAttach enforces.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;

import java.util.ArrayList;

import unnamed.FolderLoader;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * Displays email folders to the user.
 *
 */
public class EmailFolderListFragment extends MailReceiverFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<EmailFolder>> {
    public static final String LOG_TAG = EmailFolderListFragment.class.getSimpleName();

    /* Extras */
    private static final String EXTRA_ACCOUNTID = "account_id";
    private static final String EXTRA_FOLDER_TYPE = "folder_type";

    /* Information-Passing Interfaces */
    public interface FolderListCallbacks {
        void setRefreshing(boolean refreshing);
    }

    /* Attributes */
    private FolderListCallbacks callbacks;
    private long accountId;
    private int folderType;

    public static EmailFolderListFragment newInstance(long accountId, int folderType) {
        EmailFolderListFragment fragment = new EmailFolderListFragment();

        Bundle args = new Bundle();
        args.putLong(EXTRA_ACCOUNTID, accountId);
        args.putInt(EXTRA_FOLDER_TYPE, folderType);
        fragment.setArguments(args);

        return fragment;
    }

    private static void logDebug(String message) {
    }

    // Loader callback Overrides
    @Override
    public Loader<ArrayList<EmailFolder>> onCreateLoader(int id, Bundle args) {
        // initLoader is only called with id 1, so every loader created here reads folders for the
        // stored accountId.
        return new FolderLoader(getActivity(), accountId);
    }

    // MailReceiverFragment Overrides
    @Override
    public void onResume() {
        logDebug("onResume");
        // accountId was read in onActivityCreated, which runs before onResume, so the sync uses
        // the argument value.
        super.onResume();

        // Start the sync sequence by synchronizing all of the mail.
        MailTask.syncAccountMail(getActivity(), accountId);
    }

    @Override
    public void onAccountSynced(int error, long accountId) {
        logDebug("onFoldersReceived: " + error);
        // On success, folders are loaded with loader id 1, using onCreateLoader to create the
        // loader. On failure the refresh indicator stops.
        if (error == 0) {
            // initLoader reuses an existing loader with id 1 when there is one and delivers its
            // last result instead of creating a new loader.
            getLoaderManager().initLoader(1, null, this);
        } else {
            callbacks.setRefreshing(false);
        }
    }

    @Override
    public void onAccountCreated(int error, long accountId) {
        logDebug("onOpened: " + error);
        if (error == 0) {
            // Get the folders from the server.
            MailTask.syncFolders(getActivity(), this.accountId);
        } else {
            callbacks.setRefreshing(false);
        }
    }

    @Override
    public void onAccountUpdated(int error, long accountId) {
        logDebug("onFolderOpened: " + error);
        if (error == 0) {
            // Filter type 1 is requested for the stored folder type of the stored account.
            MailTask.startMessageFilter(getActivity(), this.accountId, folderType, 1);

        } else {
            callbacks.setRefreshing(false);
        }
    }

    @Override
    public void onMessageListRetrieved(int error, long accountId, int folderType,
                                       int inboxFilterType) {
        logDebug("onMessagesReceived: " + error);
        boolean success = (error == 0);
        // Success passes true, keeping the indicator on, and an error passes false.
        callbacks.setRefreshing(success);
    }

    // Base Overrides
    @Override
    public void onLoadFinished(Loader<ArrayList<EmailFolder>> loader,
                  ArrayList<EmailFolder> folders) {
        logDebug("onLoadFinished");
        // Only the first folder whose type matches is synced; the loop stops there.
        boolean found = false;
        if (folders != null) {
            for (EmailFolder folder : folders) {
                if (folder.getType() == folderType) {
                    found = true;

                    MailTask.syncFolderList(getActivity(), accountId, folderType);
                    break;
                }
            }
        }

        // Stop refreshing if the requested folder is missing.
        if (!found) {
            // Covers both a null result and a list with no match, for example folderType 2 with
            // folders of types 0 and 1 only.
            callbacks.setRefreshing(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<EmailFolder>> loader) {
    }

    // Lifecycle Overrides
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read here rather than in onCreate, so accountId and folderType stay 0
        // until this runs.
        setTitle("");

        accountId = getArguments().getLong(EXTRA_ACCOUNTID);
        folderType = getArguments().getInt(EXTRA_FOLDER_TYPE);

        logDebug("onActivityCreated: accountId = " + accountId +
                ", mFolderType = " + folderType);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Map callbacks to the container activity.
        try {
            // A host that does not implement FolderListCallbacks fails at once with a
            // ClassCastException naming the activity.
            callbacks = (FolderListCallbacks) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + FolderListCallbacks.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The splash layout is the only view this fragment inflates.
        return inflater.inflate(R.layout.fragment_splash,
                container, false /*attachToRoot*/);
    }
}
