/*
 * Turns local "intent.action.MAIL_SERVICE_COMPLETED" broadcasts into typed calls on a
 * MailServiceCallback. onReceive first reads the status and account id that are common to all
 * broadcasts and reports any non-zero status through onError2. It then switches on the
 * "CirrusInsightServiceType" extra, reads the extras that belong to that type, and calls the
 * matching method. The callback can be replaced at any time with setCallback, and while it is null
 * broadcasts are only logged. NoOpMailServiceCallback supplies empty bodies for every method, so a
 * subclass can override just the ones it needs.
 */
package com.garnelin.cirrusinsight.mail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the mail service completion broadcasts and forwards them to a
 * callback.
 */
public class MailServiceReceiver extends BroadcastReceiver {
  private static final String TAG = MailServiceReceiver.class.toString();

  /**
   * Mutable and nullable; a null value makes onReceive drop every broadcast after logging it.
   */
  private MailServiceCallback callback;

  public MailServiceReceiver(MailServiceCallback callback) {
    this.callback = callback;
  }

  /**
   * Affects only broadcasts delivered after the call; passing null silences the receiver without
   * unregistering it.
   */
  public void setCallback(MailServiceCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The null check comes before the action check, so with no callback even broadcasts with other
    // actions reach only the log line.
    if (callback != null) {
      // The action is compared ignoring case; any other action falls through silently, with no
      // callback and no log.
      if (intent.getAction().equalsIgnoreCase("intent.action.MAIL_SERVICE_COMPLETED")) {
        int intentId =
            intent.getIntExtra("CirrusInsightServiceType", 0);
        // When the extra is absent the default of -1 is non-zero, so such a broadcast is treated
        // as a failure: onError2(-1, accountId) runs, then the type-specific method also receives
        // -1.
        int status = intent.getIntExtra("status", -1);
        long accountId = intent.getLongExtra("account_id", -1);

        // onError2 runs before the type-specific method, not instead of it, so one failure reaches
        // the callback twice; for example status 5 with type 1003 gives onError2(5, id) and then
        // onAccountSynced(5, id).
        if (status != 0) { // a non-zero status is an error
          callback.onError2(status, accountId);
        }

        switch (intentId) {
          case 1001:
            callback.onAccountCreated(status, accountId);
            break;

          case 1002:
            callback.onMailboxSynced(status, accountId);
            break;

          case 1003:
            callback.onAccountSynced(status, accountId);
            break;

          case 1004:
            callback.onAccountUpdated(status, accountId);
            break;

          // Type 1005 is accepted but triggers no callback, unlike an unrecognised type, which
          // falls to the default branch and logs a warning.
          case 1005:
            break;

          case 1006:
            // The "message_filter" extra, defaulting to 1, is passed as the syncWindow argument of
            // onMessageListRetrieved.
            int messageFilter =
                intent.getIntExtra("message_filter",
                        1);
            int folderType =
                intent.getIntExtra("folder_type", -1);
            callback.onMessageListRetrieved(status,
                                            accountId,
                                            folderType,
                                            messageFilter);
            break;

          case 1007:
            callback.onSyncStarted(status, accountId);
            break;

          // MailRetrievalService's own receiver also reacts to type 1008, so one content-retrieved
          // broadcast can both advance its queue and reach this callback.
          case 1008:
            long emailId =
                intent.getLongExtra("email_id", -1);
            // emailId is -1 when the "email_id" extra is missing; the callback gets that value
            // unchecked.
            callback.onContentRetrieved(status, accountId, emailId);
            break;

          case 1009:
            String filePath =
                intent.getStringExtra("file_path");
            boolean isInline =
                intent.getBooleanExtra("is_inline",
                                       false);
            callback.onAttachmentDownloaded(status,
                                            accountId,
                                            filePath,
                                            isInline);
            break;

          case 1010:
            // The switch body is a single scope, so variables declared in earlier cases (emailId
            // here, folderType and filePath later) are reassigned rather than redeclared.
            emailId =
                intent.getLongExtra("email_id", -1);
            String[] recipients =
                intent.getStringArrayExtra("recipients");
            boolean addToSf =
                intent.getBooleanExtra("add_to_sf", false);
            callback.onEmailSent(status, accountId, emailId, recipients, addToSf);
            break;

          case 1011:
            emailId =
                intent.getLongExtra("email_id", -1);
            callback.onEmailStatusChanged(status,
                                          accountId,
                                          emailId);
            break;

          case 1012:
            emailId =
                intent.getLongExtra("email_id", -1);
            callback.onEmailDeleted(status,
                                    accountId,
                                    emailId);
            break;

          case 1013:
            // Defaults differ between types: folderType falls back to -1 here and for 1006, but to
            // 0 for 1015.
            folderType =
                intent.getIntExtra("folder_type", -1);
            long[] addedIds =
                intent.getLongArrayExtra("added_email_ids");
            long[] updatedIds =
                intent.getLongArrayExtra("updated_email_ids");
            long[] deletedIds =
                intent.getLongArrayExtra("deleted_email_ids");
            callback.onFolderSynced(status,
                                     accountId,
                                     folderType,
                                     addedIds,
                                     updatedIds,
                                     deletedIds);
            break;

          // Types 1003, 1014 and 1019 all end in onAccountSynced, so the callback cannot tell them
          // apart.
          case 1014:
            callback.onAccountSynced(status, accountId);
            break;

          case 1015:
            folderType =
                intent.getIntExtra("folder_type", 0);
            callback.onFolderStatusChanged(status, accountId, folderType);
            break;

          case 1016:
            // If the extras are absent, the result count falls back to 0 and the search term to
            // 15.
            int returned =
                intent.getIntExtra("message_count", 0);
            int searchTerm =
                intent.getIntExtra("search_term", 15);
            String searchValue =
                intent.getStringExtra("search_value");
            callback.onSearchCompleted(status, accountId, returned, searchTerm, searchValue);
            break;

          case 1019:
            callback.onAccountSynced(status, accountId);
            break;

          case 1020:
            filePath =
                intent.getStringExtra("file_path");
            int progress =
                intent.getIntExtra("download_progress", -1);
            // Neither status nor account id is passed here, yet the earlier status check still
            // applies: a progress broadcast without "status" first produces onError2(-1,
            // accountId).
            callback.onDownloadProgress(filePath, progress);
            break;

          case 1021:
            emailId = intent.getLongExtra("email_id", -1);
            callback.onUserRecoverableError(status, accountId, emailId);
            break;

          case 1022:
            emailId =
                intent.getLongExtra("email_id", -1);
            callback.onEmailFlagged(status,
                                    accountId,
                                    emailId);
            break;

          case 1023:
            // This type identifies its target by credentials uuid and policy key rather than by
            // account id, though accountId is still read and used for onError2.
            String credentialsUuid = intent.getStringExtra("credentials_uuid");
            String policyKey = intent.getStringExtra("policy_key");
            callback.onPolicyUpdated(status, credentialsUuid, policyKey);
            break;

          case 1024:
            // The callback receives only the "connection_status_code" extra (default 0), not the
            // general status field.
            int statusCode =
                intent.getIntExtra("connection_status_code", 0);
            callback.onConnectionStatusChanged(statusCode);
            break;

          case 1025:
            // getParcelableExtra returns null when the extra is absent, and that null goes
            // straight to the callback.
            Intent extra = intent.getParcelableExtra("user_recoverable_auth_intent");
            callback.onAuthRecoveryRequired(extra);
            break;

          default:
            // Codes with no case, such as 1017 and 1018, end up here and reach only onError2, and
            // that only when their status is non-zero.
            Log.w(TAG, "unexpected mail service");
            break;
        }
      }
    } else {
      Log.i(TAG, "callback is not available");
    }
  }

  /**
   * Every method is empty, so an instance accepts every broadcast type and discards it.
   */
  public static class NoOpMailServiceCallback implements MailServiceCallback {

    @Override
    public void onError2(int status, long accountId) {

    }

    @Override
    public void onAccountCreated(int status, long accountId) {

    }

    @Override
    public void onAccountUpdated(int status, long accountId) {

    }

    @Override
    public void onMessageListRetrieved(int status, long accountId, int folderType, int syncWindow) {

    }

    @Override
    public void onFolderStatusChanged(int status, long accountId, int folderType) {

    }

    @Override
    public void onMailboxSynced(int status, long accountId) {

    }

    @Override
    public void onEmailSent(int status, long accountId, long id, String[] recipients, boolean addToSf) {

    }

    @Override
    public void onAccountSynced(int status, long accountId) {

    }

    @Override
    public void onSyncStarted(int status, long accountId) {

    }

    @Override
    public void onContentRetrieved(int status, long accountId, long id) {

    }

    @Override
    public void onAttachmentDownloaded(int status, long accountId, String filePath, boolean isInline) {

    }

    @Override
    public void onFolderSynced(int status, long accountId, int folderType,
                               long[] addedIds, long[] updatedIds, long[] deletedIds) {
    }

    @Override
    public void onEmailStatusChanged(int status, long accountId, long emailId) {

    }

    @Override
    public void onEmailDeleted(int status, long accountId, long emailId) {

    }

    @Override
    public void onEmailFlagged(int status, long accountId, long emailId) {

    }

    @Override
    public void onSearchCompleted(int status, long accountId, int numResults, int searchTerm, String searchValue) {

    }

    @Override
    public void onConnectionStatusChanged(int status) {

    }

    @Override
    public void onDownloadProgress(String filePath, int progress) {
    }

    @Override
    public void onUserRecoverableError(int status, long accountId, long emailId) {

    }

    @Override
    public void onPolicyUpdated(int status, String credentialsUuid, String policyKey) {

    }

    @Override
    public void onAuthRecoveryRequired(Intent consentIntent) {
    }
  }

  /**
   * The callback interface which is informed of the results of mail service
   * tasks.
   */
  public interface MailServiceCallback {
    /**
     * Called for every broadcast whose status is non-zero, in addition to the type-specific
     * method.
     */
    public void onError2(int status, long accountId);
    public void onAccountCreated(int status, long accountId);
    public void onAccountUpdated(int status, long accountId);
    public void onUserRecoverableError(int status, long accountId, long emailId);
    /**
     * syncWindow carries the broadcast's "message_filter" extra.
     */
    public void onMessageListRetrieved(int status, long accountId, int folderType, int syncWindow);
    public void onFolderStatusChanged(int status, long accountId, int folderType);
    public void onMailboxSynced(int status, long accountId);
    public void onEmailSent(int status, long accountId, long id, String[] recipients, boolean addToSf);
    public void onAccountSynced(int status, long accountId);
    public void onSyncStarted(int status, long accountId);
    public void onContentRetrieved(int status, long accountId, long id);
    public void onAttachmentDownloaded(int status, long accountId, String filePath, boolean isInline);
    public void onFolderSynced(int status, long accountId, int folderType,
                                long[] addedIds, long[] updatedIds, long[] deletedIds);
    public void onEmailStatusChanged(int status, long accountId, long emailId);
    public void onEmailDeleted(int status, long accountId, long emailId);
    public void onEmailFlagged(int status, long accountId, long emailId);
    public void onSearchCompleted(int status, long accountId, int numResults, int searchTerm, String searchValue);
    public void onConnectionStatusChanged(int status);
    /**
     * progress is -1 and filePath may be null when the broadcast omits those extras.
     */
    public void onDownloadProgress(String filePath, int progress);
    /**
     * consentIntent is the parcelable "user_recoverable_auth_intent" extra and may be null.
     */
    public void onAuthRecoveryRequired(Intent consentIntent);
    public void onPolicyUpdated(int status, String credentialsUuid, String policyKey);
  }
}
