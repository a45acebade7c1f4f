package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.mail.MailServiceReceiver;

/**
 * Two receivers share the mail broadcast. mailReceiver feeds this class's own callback methods
 * from onResume to onPause. The optional pending receiver, set through setMailCallback, listens
 * from onCreate to onResume and from onPause to onDestroy, so the two are never registered at the
 * same time.
 */
public class MailReceiverFragment extends BaseFragment implements
        MailServiceReceiver.MailServiceCallback {

    private static final String LOG_TAG = MailReceiverFragment.class.getSimpleName();
    
    protected MailServiceReceiver mailReceiver;
    private MailServiceReceiver pendingMailReceiver;
    private boolean created;
    
    private void registerPendingReceiver() {
        final IntentFilter mailFilter =
            new IntentFilter("intent.action.MAIL_SERVICE_COMPLETED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pendingMailReceiver,
                mailFilter);
    }
    
    private void registerMailReceiver() {
        final IntentFilter mailFilter =
            new IntentFilter("intent.action.MAIL_SERVICE_COMPLETED");
        // A new receiver on each registration. unregisterMailReceiver detaches the previous one
        // with setCallback(null).
        mailReceiver = new MailServiceReceiver(this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mailReceiver,
                mailFilter);
    }

    private void unregisterPendingReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pendingMailReceiver);
    }
    
    private void unregisterMailReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mailReceiver);
        mailReceiver.setCallback(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        unregisterMailReceiver();
        
        // Hands delivery back to the pending callback for the span when mailReceiver is not
        // registered.
        if (pendingMailReceiver != null) {
            registerPendingReceiver();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancel any pending mail receivers
        if (pendingMailReceiver != null) {
            unregisterPendingReceiver();
        }
        
        // Start listening for mail callbacks.
        registerMailReceiver();
    }

    /**
     * Replaces the pending callback. Registration changes happen here only when isResumed() is
     * false. Otherwise the new receiver is just stored and registered by the next onPause. Passing
     * null while isResumed() is true leaves the old pending receiver in place.
     */
    protected void setMailCallback(final MailServiceReceiver.MailServiceCallback callback) {
        if (pendingMailReceiver != null) {
            if (!isResumed()) {
                if (created) {
                    unregisterPendingReceiver();
                }
                pendingMailReceiver = null;
            }
        }
        
        if (callback != null) {
            pendingMailReceiver = new MailServiceReceiver(callback);
            if (created && !isResumed()) {
                registerPendingReceiver();
            }
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
        // Covers a callback set before onCreate ran.
        if (pendingMailReceiver != null) {
            registerPendingReceiver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        created = false;
        if (pendingMailReceiver != null) {
            unregisterPendingReceiver();
        }
    }

    /**
     * Default no-ops so subclasses override only the callbacks they use.
     */
    @Override
    public void onEmailDeleted(final int result,
            final long accountId, final long messageId) {
        // Do nothing.
    }

    @Override
    public void onConnectionStatusChanged(int connectionStatusCode) {
        // Do nothing.
    }

    @Override
    public void onUserRecoverableError(int status, long requestId, long messageId) {
        // Do nothing.
    }

    @Override
    public void onEmailStatusChanged(int result, long accountId, long messageId) {
        // Do nothing.
    }

    @Override
    public void onPolicyUpdated(int status, String accountUuid,
            String username) {
        // Do nothing.
    }

    @Override
    public void onAttachmentDownloaded(final int result,
            long messageId, final String attachmentUri, final boolean inline) {
        // Do nothing.
    }

    @Override
    public void onFolderStatusChanged(int status, long accountId,
            int folderType) {
        // Do nothing.
    }

    @Override
    public void onContentRetrieved(int status, long accountId, long messageId) {
        // Do nothing.
    }

    @Override
    public void onAccountSynced(int result, long accountId) {
        // Do nothing.
    }

    @Override
    public void onMailboxSynced(int result, long accountId) {
        // Do nothing.
    }

    @Override
    public void onAccountCreated(int result, long accountId) {
        // Do nothing.
    }

    @Override
    public void onAccountUpdated(int result, long accountId) {
        // Do nothing.
    }

    @Override
    public void onEmailSent(int result, long accountId, long messageId, String[] crmRecordType, boolean returnToDraft) {
        // Do nothing.
    }

    @Override
    public void onError2(int result, long accountId) {
        // Do nothing.
    }

    @Override
    public void onMessageListRetrieved(int result, long accountId, int folderType, int mailboxType) {
        // Do nothing.
    }

    @Override
    public void onSyncStarted(int result, long accountId) {
        // Do nothing.
    }

    @Override
    public void onFolderSynced(int result, long accountId, int folderType, long[] added,
            long[] updated, long[] deleted) {
        // Do nothing.
    }

    @Override
    public void onEmailFlagged(int result, long accountId,
            long messageId) {
        // Do nothing.
    }

    @Override
    public void onSearchCompleted(int result, long accountId, int messageCount,
            int searchTerm, String searchValue) {
        // Do nothing.
    }

    @Override
    public void onAuthRecoveryRequired(final Intent intent) {
        // Do nothing. 
    }

    @Override
    public void onDownloadProgress(String attachmentUri, int progress) {
        // Do nothing.
    }

}
