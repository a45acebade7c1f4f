/*
 * Hosts the mail screens. It puts one fragment at a time into the container: a message list, a
 * thread, a single message or a universal folder. A numeric view state drives the floating button,
 * the drawer indicator, the title dropdown and search visibility: 4 while an account opens, 1 for
 * a folder list, 2 for a thread and 3 for a single message. onCreate either restores its fields
 * from the saved bundle or calls showInitialScreen, which picks an account, opens it and then
 * opens its folder and any target message. Mail and CRM results arrive through receivers
 * registered in onStart and unregistered in onStop. Launched screens report back through request
 * codes 2 to 6, which onActivityResult dispatches.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.app.NotificationReceiver;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.CrmSyncJobService;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.mail.MailClient;
import com.garnelin.cirrusinsight.mail.MailRegisterService;
import com.garnelin.cirrusinsight.mail.MailServiceReceiver;
import com.garnelin.cirrusinsight.mail.MailSyncService;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.AccountAuthChecker;
import unnamed.AnalyticsManager;
import unnamed.AppPreferences;
import unnamed.CrashReporter;
import unnamed.FabAnimator;
import unnamed.FlightActions;
import unnamed.MessageDialogFragment;
import unnamed.MessageLauncher;
import unnamed.NewContactDialog;
import unnamed.PermissionUtils;

public class MailActivity extends NavDrawerActivity implements MessageListFragment.ThreadSelectionListener,
        MessageListFragment.MessageSelectionListener, MessageViewFragment.MessageViewListener,
        NewContactDialog.ContactTypeListener {

    /**
     * Prefix for every intent-extra and bundle key below, so for example extraAccountId becomes
     * "com.garnelin.cirrusinsight.ui.AccountId".
     */
    private static final String packageName;
    /**
     * These keys serve two uses: as intent extras read in showInitialScreen and onPostResume, and
     * as saved-state keys written in onSaveInstanceState and read back in onCreate.
     */
    public static final String extraAccountId, extraFolderType, extraUid, extraTitle, extraSubtitle, extraSubtitleVisible, extraMessageInfo, extraCreateMessageBackstack;

    private static final String LOG_TAG;

    /**
     * Used only as a saved-state key, holding the numeric view state across recreation.
     */
    public static final String extraViewState;
    static {
        //  allow vector drawables from compat resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Class.toString() includes the "class " prefix, giving "class
        // com.garnelin.cirrusinsight.ui.MailActivity" as the log tag.
        LOG_TAG = MailActivity.class.toString();
        packageName = MailActivity.class.getPackage().getName();
        extraAccountId = packageName + ".AccountId";
        extraFolderType = packageName + ".FolderType";
        extraUid = packageName + ".Uid";
        extraTitle = packageName + ".Title";
        extraSubtitle = packageName + ".Subtitle";
        extraSubtitleVisible = packageName + ".SubtitleIsVisible";
        extraMessageInfo = packageName + ".MessageInfo";
        extraCreateMessageBackstack = packageName + ".CreateMessageBackstack";
        extraViewState = packageName + ".ViewState";
    }

    /**
     * Stays null while the universal inbox is shown or before any account is opened;
     * onCreateOptionsMenu and onBackPressed treat null as the universal case.
     */
    private EmailAccount currentAccount;
    private MailServiceReceiver mailServiceReceiver;
    private CrmServiceReceiver crmServiceReceiver;
    private FloatingActionButton fab;

    /**
     * -1 means no folder has been opened yet: getFolderTypeOrInbox maps it to the inbox, and
     * onAccountSynced opens the inbox only while it is still -1.
     */
    private int currentFolderType = -1;
    /**
     * 1 folder list, 2 thread, 3 single message, 4 account opening; onPrepareOptionsMenu reads it
     * to show search only in state 1.
     */
    private int viewState = 1;
    /**
     * Holds the location of the single message on screen and launches compose and log screens;
     * setViewState resets it for states 1 and 2, and it is parceled into the saved state.
     */
    private MessageLauncher messageState;
    /**
     * Database id of the viewed message, cached lazily: openMessage sets it to 0, request 6 in
     * onActivityResult looks it up, and selectContact passes it on.
     */
    private long selectedMessageId;

    private ProgressBar progressBar;
    private View titleDropdownView;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Set when an auth-recovery screen is launched and cleared by request 2 in onActivityResult,
     * so repeated auth errors start at most one recovery screen at a time.
     */
    private boolean recoverableAuthPending;


    /**
     * Read at the end of onCreate; the floating button opens the create-record menu for any value
     * other than OFF.
     */
    private Plan.PermissionValue newRecordMenuPermission;
    private Plan.PermissionValue createRecordsPermission;
    /**
     * Written by showSendResult and read later by onPeopleLookup, so the analytics call there
     * reports the domain check of the most recent sent email.
     */
    private boolean sameDomainRecipients;
    private CreateRecordListener createRecordListener;

    /**
     * True only when the container shows a MessageViewFragment with the same folder type and uid;
     * the account is not compared. Callers use it to avoid stacking a second view of the message
     * already shown.
     */
    private boolean isMessageViewed(int folderType, String uid) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment content = manager.findFragmentById(R.id.container);
        return null != content &&
                content instanceof MessageViewFragment &&
                folderType == ((MessageViewFragment) content).getFolderType() &&
                uid.equals(((MessageViewFragment) content).getMessageUid());
    }

    private static void logDebug(String message) {
        Log.d(LOG_TAG, message);
    }

    /**
     * Receives the outcome of FabCreateRecordActivity, which onActivityResult passes to
     * handleResult under request 4.
     */
    private class CreateRecordListener extends FabCreateRecordActivity.ResultHandler {

        @Override
        public void onComposeEmail() { composeMessage(currentAccount != null ? currentAccount.getId(): -1); }

        @Override
        public void onRecordTypeSelected(String recordType) {
            // Request code 6 routes the created record back to onActivityResult, which then opens
            // it.
            CrmRecordActivity.startForResult(MailActivity.this, recordType, null, null, null, 6);
        }

        @Override
        public void onUpgradeRequired(Plan.Permission permissionType) {

            MailActivity.this.showUpsell(permissionType);
        }
    }

    /**
     * A new instance is wrapped in a CrmServiceReceiver on every onStart, so it only hears CRM
     * events while the activity is started.
     */
    private class CrmServiceListener extends CrmHelper.CrmEventAdapter {


        @Override
        public void onFlightCreated(
                int crmSuccessCode,
                int statusCode,
                String parentId,
                long flightId,
                String planId,
                boolean isDuplicate, String errorMessage) {

            final Record record = CrmDatabaseManager.getInstance(MailActivity.this).getRecord(parentId);
            if (record != null) {
                final String recordName = record.getFieldValue("Name");
                if (recordName != null) {
                    // For CRM events -1 marks success; a success code with a non-null error
                    // message still counts as failure. Nothing is shown when the record or its
                    // Name field is missing.
                    if (-1 == crmSuccessCode && null == errorMessage) {
                        showSuccessMessage(getString(R.string.dialog_flight_plan_created, recordName));
                    } else {
                        showErrorMessage(getString(R.string.dialog_flight_plan_not_created, recordName));
                    }
                }
            }
        }

        @Override
        public void onFlightStatusUpdated(int crmSuccessCode, int accountId, String flightPlanName, Flight flight) {
            // Only updates for the plan named "sent" produce a message; other plan names are
            // ignored, and flightPlanName must be non-null.
            if (flightPlanName.equals("sent")) {
                if (-1 == crmSuccessCode && null != flight) {
                    showSuccessMessage(FlightActions.getFlightStatusMessage(MailActivity.this, flight));
                } else {
                    showErrorMessage(getString(R.string.dialog_flight_transition_failure));
                }
            }
        }

        @Override
        public void onPeopleLookup(int statusCode, List<Person> persons) {
            // The lookup is the follow-up that showSendResult requests when CRM is signed in, so
            // the email-sent analytics is logged here with the number of CRM matches. A null list
            // counts as 0.
            if (statusCode == -1) {
                final int crmSize = persons != null ? persons.size() : 0;

                final AnalyticsManager analytics = AnalyticsManager.getInstance(MailActivity.this);
                //  log the result of the email sent and contact lookup
                analytics.logEmailSent(true, crmSize, sameDomainRecipients);
            }
        }

        @Override
        public void onCrmServiceError(final int statusCode, final String message) {
            logDebug("onCrmServiceError: status=" + statusCode + ", message=" + message);
            CrmErrorFragment.showCrmError(MailActivity.this, getSupportFragmentManager(), statusCode);
        }

    }

    /**
     * Extends a no-op callback, so mail events without an override below are ignored.
     */
    private final MailServiceReceiver.NoOpMailServiceCallback mailServiceListener = new MailServiceReceiver.NoOpMailServiceCallback() {

        @Override
        public void onConnectionStatusChanged(int status) {
            logDebug("onPlayServicesUpdateRequired: " + status);
            // Shows the Play Services resolution dialog for the reported status with request code
            // 1, which onActivityResult has no case for.
            GoogleApiAvailability.getInstance().getErrorDialog(
                    MailActivity.this,
                    status,
                    1).show();
        }

        @Override
        public void onAccountSynced(int statusCode, long accountId) {
            logDebug("onFoldersReceived: " + statusCode);
            // Mail events use 0 for success, unlike the -1 used by CRM events.
            if (0 == statusCode) {
                refreshTitle();
                // Opens the inbox only when no folder has been chosen yet, so a sync finishing
                // late does not override the user's navigation.
                if (currentFolderType == -1) {
                    openInbox(accountId);
                }
            }
        }

        @Override
        public void onAuthRecoveryRequired(Intent intent) {
            logDebug("onUserRecoverableAuthError");
            if (!recoverableAuthPending) {
                recoverableAuthPending = true;
                // The result arrives as request 2 in onActivityResult.
                startActivityForResult(intent, 2);
            }
        }

        @Override
        public void onMailboxSynced(int status, long accountId) {
            logDebug("onOpened: status=" + status);
            // The permission outcome is handled under request 5 in onActivityResult, which
            // restarts the account sync when access is granted.
            if (status == MailClient.STATUS_ERROR_NO_GET_ACCOUNTS_PERMISSION) {
                PermissionUtils.requestPermission(
                        MailActivity.this,
                        5,
                        PermissionUtils.getGetAccountsPermission());
            }
        }

        @Override
        public void onFolderSynced(
                int status,
                long accountId,
                int folderType,
                long[] addedMessages,
                long[] updatedMessages,
                long[] removedMessages) {
            if (status == 0) {
                refreshTitle();
            }
        }

        @Override
        public void onFolderStatusChanged(int status, long accountId, int folderType) {
            if (status == 0) {
                // A drafts change starts MailRegisterService in mode 2, while onEmailSent uses
                // mode 1; an outbox change shows a dialog the user must dismiss with its button.
                if (folderType == EmailFolder.FOLDER_TYPE_DRAFTS) {
                    MailRegisterService.start(MailActivity.this, accountId, 2);
                } else if (folderType == EmailFolder.FOLDER_TYPE_OUTBOX) {
                    final DialogFragment dialog = MessageDialogFragment.newButtonDialog(null, getString(R.string.alert_message_saved_to_outbox), getString(R.string.button_okay), null, null);
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager(), null);
                }
            }
        }

        @Override
        public void onEmailStatusChanged(int status, long accountId, long messageId) {
            if (status == 0) {
                refreshTitle();
            }
        }

        @Override
        public void onEmailSent(int status, long accountId, long messageId, String[] recipients, boolean logged) {
            // On success it records analytics, starts MailRegisterService and shows a toast that
            // depends on whether the email was logged. No-connection and expired-token failures
            // show nothing; every other failure shows the generic send error.
            if (status == 0) {
                final EmailAccount account = DatabaseManager.getInstance(MailActivity.this).getEmailAccount(accountId);
                if (account != null) {
                    showSendResult(account.getEmail(), recipients);
                }

                MailRegisterService.start(MailActivity.this, accountId, 1);
                showSuccessMessage(getString(logged ? R.string.alert_message_sent_and_logged : R.string.alert_message_sent));
            }
            else if (status != MailClient.STATUS_ERROR_NO_CONNECTION &&
                    status != MailClient.STATUS_ERROR_OAUTH_TOKEN_EXPIRED) {
                showErrorMessage(getString(R.string.alert_message_sent_error));
            }
        }

        @Override
        public void onEmailDeleted(int status, long accountId, long messageId) {
            if (status == 0) {
                refreshTitle();
            }
        }
    };


    private void showSendResult(String accountEmail, String[] recipients) {
        final boolean crmEnabled = CrmHelper.isSignedIn(this);

        if (recipients != null) {
            sameDomainRecipients = true;
            final String accountDomain = MessageAddress.getDomain(accountEmail);
            for(final String recipient : recipients) {
                //  determine if all the recipients have the same domain as the sender's email
                if (!accountDomain.equalsIgnoreCase(MessageAddress.getDomain(recipient))) {
                    sameDomainRecipients = false;
                    break;
                }
            }

            if (crmEnabled) {
                CrmServiceTask.requestEmailLookup(this, recipients);
                return;
            }
            AnalyticsManager.getInstance(this).logEmailSent(false, 0, sameDomainRecipients);
            return;
        }
        AnalyticsManager.getInstance(this).logEmailSent(crmEnabled, 0, false);
    }

    /**
     * Switches to the account in a fixed order. It sets state 4, resets the folder to -1, clears
     * the back stack and the container, and then starts the mail sync. Showing a folder is left to
     * the caller or to onAccountSynced.
     */
    private void openAccount(EmailAccount account) {
        logDebug("openAccount: " + account.getEmail());

        setViewState(4, true);
        currentAccount = account;
        currentFolderType = -1;

        FragmentManager fm = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving an empty back stack.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        final Fragment existingFragment = fm.findFragmentById(R.id.container);
        if (existingFragment != null) {
            fm.beginTransaction().remove(existingFragment).commit();
        }

        logDebug("  opening mail service");
        MailTask.syncAccountMail(this, currentAccount.getId());

        progressBar.setVisibility(View.VISIBLE);
        subtitleView.setText(currentAccount.getEmail());
        subtitleView.setVisibility(View.VISIBLE);

        // Folders are synced only when none are stored for the account; onAccountSynced then opens
        // the inbox if no folder has been opened.
        if (!DatabaseManager.getInstance(this).emailFoldersExist(currentAccount.getId())) {
            MailTask.syncFolders(this, currentAccount.getId());
        }
    }

    /**
     * The picker's result returns as request 3 with a "resultFolderType" extra.
     */
    private void showAccountPicker() {
        final Intent intent = new Intent(this, MailDropdownActivity.class);
        if (currentAccount != null) {
            intent.putExtra("extraAccountId", currentAccount.getId());
            intent.putExtra("extraAccountEmail", currentAccount.getEmail());
        }
        startActivityForResult(intent, 3);
    }

    private void openFolder(long accountId, int folderType) {
        openFolderAndMessage(accountId, folderType, null, false);
    }

    /**
     * Does nothing when the folder is not yet in the database; onAccountSynced then opens the
     * inbox later. The title shows the unread count, e.g. "Inbox (3)", or just the name when the
     * count is 0.
     */
    private void openFolderAndMessage(long accountId, int folderType, String targetUid, boolean createMessageBackstack) {
        logDebug("openFolder: account id=" + accountId + ", folderType=" + folderType);
        final DatabaseManager manager = DatabaseManager.getInstance(this);
        final EmailFolder folder = manager.getFolder(accountId, folderType);
        if (folder != null) {
            // State 1 resets messageState before openMessage records a new location, so this must
            // come before the message is opened.
            setViewState(1, true);
            progressBar.setVisibility(View.GONE);

            //  show unread message count in title
            final int unreadCount = folder.getUnreadMessageCount();
            if (0 == unreadCount) {
                titleView.setText(folder.getDisplayName());
            } else {
                titleView.setText(String.format("%s (%s)", folder.getDisplayName(), unreadCount));
            }

            currentFolderType = folder.getType();

            // Avoids committing fragment transactions while the activity is finishing.
            if (!isFinishing()) {
                // With a target uid and no back stack wanted, the message opens directly with no
                // list beneath it. Otherwise the list is shown and receives the uid, which is null
                // for a plain folder open.
                if (targetUid != null && !createMessageBackstack) {
                    openMessage(accountId, folderType, targetUid, false);
                } else {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, MessageListFragment.newInstance(accountId, folder.getType(), targetUid));
                    transaction.commit();
                }
            }
        }
    }

    private void openInbox(long accountId) {
        logDebug("openInbox: " + accountId);
        openFolder(accountId, EmailFolder.FOLDER_TYPE_INBOX);
    }

    /**
     * A null uid only shows a toast, and drafts open in the composer as type 5. Any other message
     * opens with a back-stack entry, but only while the activity is active and the message is not
     * already on screen.
     */
    @Override
    public void onMessageOpened(long accountId, int folderType, String uid) {
        logDebug("onMessageSelected: " + folderType + ", " + uid);

        if (null == uid) {
            Log.w(LOG_TAG, "- uid is null");
            Toast.makeText(this, R.string.alert_message_missing, Toast.LENGTH_SHORT).show();
            return;
        }

        if (folderType == EmailFolder.FOLDER_TYPE_DRAFTS) {
            //  open drafts message
            Intent intent = new Intent(this, MessageComposeActivity.class);
            intent.putExtra("extraAccountId", accountId);
            intent.putExtra("extraType", 5);
            intent.putExtra("extraMessageUid", uid);
            startActivity(intent);
            return;
        }

        if (isActivityActive()) {
            if (!isMessageViewed(folderType, uid)) {
                // Collapses an expanded search view before navigating away from the list.
                getToolbar().collapseActionView();
                openMessage(accountId, folderType, uid, true);
            }
        } else {
            Log.w(LOG_TAG, "unable to view message");
        }
    }

    @Override
    public void forwardMessage(long accountId, int folderType, String messageUid) {
        messageState.startComposeTypeFour(this, accountId, folderType, messageUid);
    }

    /**
     * Resets selectedMessageId to 0 so a later record-created result looks up the id of this
     * message rather than the previous one. The slide animations are set only together with a
     * back-stack entry.
     */
    private void openMessage(long accountId, int folderType, String uid, boolean addBackstack) {
        setViewState(3, true);
        messageState.setMessageLocation(accountId, folderType, uid);
        selectedMessageId = 0;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, MessageViewFragment.newInstance(uid, accountId, folderType));
        if (addBackstack) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Shows a cross-account folder that does not depend on currentAccount, using
     * MessageFolderFragment instead of the per-account list.
     */
    private void openUniversalFolder(int folderType) {
        setViewState(1, true);
        progressBar.setVisibility(View.GONE);
        titleView.setText(EmailFolder.getUniversalFolderName(this, folderType));

        currentFolderType = folderType;

        if (!isFinishing()) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, MessageFolderFragment.newInstance(folderType, null));
            transaction.commit();
        }
    }

    /**
     * A new receiver is created on each onStart; unregisterMailReceiver removes the most recent
     * one in onStop.
     */
    private void registerMailReceiver() {
        IntentFilter intentFilter = new IntentFilter("intent.action.MAIL_SERVICE_COMPLETED");
        mailServiceReceiver = new MailServiceReceiver(mailServiceListener);
        LocalBroadcastManager.getInstance(this).registerReceiver(mailServiceReceiver, intentFilter);
    }


    /**
     * Posted to the toolbar's queue and guarded by the parent check, so the dropdown is added only
     * when detached and removed only when attached; adding a view that already has a parent would
     * throw.
     */
    private void setTitleDropdownVisible(final boolean visible) {
        getToolbar().post(new Runnable() {

            @Override
            public void run() {
                if ((titleDropdownView.getParent() != null) != visible) {

                    if (visible) {
                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                        getToolbar().addView(titleDropdownView);
                    } else {
                        getSupportActionBar().setDisplayShowTitleEnabled(true);
                        getToolbar().removeView(titleDropdownView);
                    }
                }
            }
        });
    }

    /**
     * Besides the visual changes, state 1 empties the back stack and resets messageState, and
     * state 2 also resets messageState. Values outside 1 to 4 are stored with no visual change.
     * Every call ends by invalidating the options menu so search visibility follows the new state.
     */
    private void setViewState(int viewState, boolean animate) {
        logDebug("setViewState: state=" + viewState);
        this.viewState = viewState;
        switch (viewState) {
            //  account is being opened
            case 4:
                setTitle("");
                setDrawerIndicatorEnabled(true);
                setTitleDropdownVisible(false);
                if (animate) {
                    FabAnimator.hideFab(fab);
                } else {
                    FabAnimator.hideFabImmediately(fab);
                }
                break;

            //  folder list
            case 1:
                setTitle("");
                setDrawerIndicatorEnabled(true);
                setTitleDropdownVisible(true);
                if (animate) {
                    FabAnimator.showFab(fab);
                } else {
                    FabAnimator.showFabImmediately(fab);
                }
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                messageState.reset();
                break;

            //  conversation thread
            case 2:
                setDrawerIndicatorEnabled(false);
                setTitleDropdownVisible(false);
                if (animate) {
                    FabAnimator.showFab(fab);
                } else {
                    FabAnimator.showFabImmediately(fab);
                }
                messageState.reset();
                break;

            //  single message
            case 3:
                setDrawerIndicatorEnabled(false);
                setTitleDropdownVisible(false);
                if (animate) {
                    FabAnimator.hideFab(fab);
                } else {
                    FabAnimator.hideFabImmediately(fab);
                }
                break;

        }

        supportInvalidateOptionsMenu();
    }

    /**
     * Without accounts it goes to sign-in. An account id of -2 opens the universal inbox. With one
     * account that account is used; otherwise the intent's target account wins, then the last
     * selected one, then the first. Example: ids [7, 9, 12], target -1, last 9 selects index 1; a
     * target of 12 breaks at index 2.
     */
    private void showInitialScreen() {
        logDebug("showInitialScreen");
        // This local shadows the field: -1 becomes the inbox type for the folder opened below.
        final int currentFolderType = getFolderTypeOrInbox();
        final List<EmailAccount> accounts = AccountAuthChecker.getAccounts(this);
        logDebug("  accounts size: " + accounts.size());

        if (accounts.isEmpty()) {
            openSignIn();
            return;
        }

        final Intent intent = getIntent();
        // -1 when the extra is absent; -2 is the value treated as the universal inbox just below.
        final long targetAccountId = intent.getLongExtra(extraAccountId, -1);
        logDebug("targetAccountId = " + targetAccountId);

        if (targetAccountId == -2L) {
            openUniversalFolder(EmailFolder.FOLDER_TYPE_UNIVERSAL_INBOXES);
            //  hide subtitle when opening the universal inbox
            subtitleView.setVisibility(View.GONE);
            return;
        }

        final String uid = intent.getStringExtra(extraUid);
        final boolean createMessageBackstack = intent.getBooleanExtra(extraCreateMessageBackstack, true);
        if (uid != null) {
            // Removed so onPostResume, which reads the same extra, does not open the message a
            // second time.
            intent.removeExtra(extraUid);
        }

        final int size = accounts.size();
        if (size == 1) {
            final EmailAccount repaired = accounts.get(0);
            openAccount(repaired);
            openFolderAndMessage(repaired.getId(), currentFolderType, uid, createMessageBackstack);

        } else {
            final AppPreferences prefs = AppPreferences.getInstance(this);
            final long lastSelectedId = prefs.getLastSelectedAccountId();

            int selectedIndex = 0;
            int i = 0;
            for (;i < size; i++) {
                EmailAccount a = accounts.get(i);
                final long accountId = a.getId();

                if (accountId == targetAccountId) {
                    logDebug("found targetAccountId, index = " + i);

                    selectedIndex = i;
                    break;
                }
                else if (accountId == lastSelectedId) {
                    logDebug("found lastSelectedAccountId, index = " + i);

                    selectedIndex = i;
                    //  don't break, in case the target account is in subsequent item
                }
            }

            final EmailAccount selected = accounts.get(selectedIndex);
            final long targetId = selected.getId();
            // Persists the choice only when it differs from the stored id.
            if (targetId != lastSelectedId) {
                prefs.setLastSelectedAccountId(targetId);
            }

            logDebug("openAccount: accountId = " + targetId);

            openAccount(selected);
            openFolderAndMessage(targetId, currentFolderType, uid, createMessageBackstack);
        }
    }

    private void openCreateRecord() {
        Intent fabIntent = new Intent(this, FabCreateRecordActivity.class);
        fabIntent.putExtra("extraEnableComposeEmail", true);
        fabIntent.putExtra("extraEnableRecordMenu", true);

        // The result arrives as request 4; overridePendingTransition(0, 0) disables the transition
        // animation.
        startActivityForResult(fabIntent, 4);
        overridePendingTransition(0, 0);
    }

    private void openSignIn() {
        startActivity(new Intent(this, SignInActivity.class));
        // Finishing here means the isFinishing checks in the folder openers skip any fragment
        // commits.
        finish();
    }

    private void startCrmSync() {
        CrmSyncJobService.scheduleSyncJobs(this);
    }

    private void unregisterMailReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mailServiceReceiver);
    }

    /**
     * Recomputes the title from the database after sync events. It returns early when the views
     * are not yet inflated, and it falls back to an empty title when the folder is missing. The
     * count is appended only when it is positive.
     */
    private void refreshTitle() {
        if (null == titleView) {
            return;
        }

        final DatabaseManager db = DatabaseManager.getInstance(this);

        final String folderName;
        final int unreadCount;

        if (EmailFolder.isUniversalFolderType(currentFolderType)) {
            folderName = EmailFolder.getUniversalFolderName(this, currentFolderType);
            unreadCount = db.getUniversalFolderMessageCount(currentFolderType);

        } else {
            final EmailFolder folder = db.getFolder(currentAccount.getId(), currentFolderType);
            if (folder != null) {
                folderName = folder.getDisplayName();
                unreadCount = folder.getUnreadMessageCount();
            } else {
                folderName = "";
                unreadCount = 0;
            }
        }

        if (unreadCount > 0) {
            titleView.setText(String.format("%s (%s)", folderName, unreadCount));

        } else {
            titleView.setText(folderName);
        }

    }

    private int getFolderTypeOrInbox() {
        return (currentFolderType == -1) ? EmailFolder.FOLDER_TYPE_INBOX : currentFolderType;
    }

    /**
     * Handles back in priority order: close the drawer, end an action mode, pop the back stack,
     * return to the inbox, show the universal inbox, and finally finish.
     */
    @Override
    public void onBackPressed() {
        logDebug("onBackPressed");

        if (isDrawerOpen()) {
            closeDrawer();
        }
        else if (getActionMode() != null) {
            getActionMode().finish();

        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager fm = getSupportFragmentManager();
            // The immediate pop lets findFragmentById see the fragment now on top, so the view
            // state can be set to match it.
            fm.popBackStackImmediate();
            final Fragment content = fm.findFragmentById(R.id.container);
            if (content instanceof MessageViewFragment) {
                setViewState(3, true);

            } else if (content instanceof ThreadFragment) {
                setViewState(2, true);

            } else {
                setViewState(1, true);
                // Asks a list that has come back into view to refresh, unless it is already busy.
                if (content instanceof MessageListFragment) {
                    ((MessageListFragment) content).refreshIfIdle();
                }
            }
        } else if (currentAccount != null) {
            final EmailFolder inbox = DatabaseManager.getInstance(this).getFolder(currentAccount.getId(), 1);
            // Finishes when no folder is found for the lookup or when the current folder already
            // has its type; otherwise it goes back to the inbox before finishing.
            if (inbox != null && currentFolderType != inbox.getType()) {
                openInbox(currentAccount.getId());
            } else {
                finish();
            }
        } else if (currentFolderType != EmailFolder.FOLDER_TYPE_UNIVERSAL_INBOXES) {
            openUniversalFolder(EmailFolder.FOLDER_TYPE_UNIVERSAL_INBOXES);

        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int request, final int result, final Intent data) {
        super.onActivityResult(request, result, data);
        logDebug("onActivityResult: request=" + request + ", result=" + result);

        switch (request) {
            //  user authorization
            case 2: {
                // Cleared whatever the result, so a later auth error can launch recovery again.
                recoverableAuthPending = false;
                if (result == Activity.RESULT_OK) {
                    // Restarts this activity for the same account once access is granted, then
                    // finishes the current instance.
                    final Intent intent = new Intent(this, MailActivity.class);
                    intent.putExtra(extraAccountId, currentAccount.getId());
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(this, R.string.alert_declined_permissions, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            //  accounts permission
            case 5: {
                if (PermissionUtils.isAccessGranted(result, data) && currentAccount != null) {
                    MailTask.syncAccountMail(this, currentAccount.getId());
                }
                break;
            }

            //  create record menu
            case 4: {
                createRecordListener.handleResult(this, result, data);
                break;
            }

            //  folder dropdown
            case 3:
                if (Activity.RESULT_OK == result) {
                    // -1 when the picker returns no folder type.
                    final int folderType = data.getIntExtra("resultFolderType", -1);

                    if (EmailFolder.isUniversalFolderType(folderType)) {
                        openUniversalFolder(folderType);
                    } else {
                        openFolder(currentAccount.getId(), folderType);
                    }
                }
                break;

            //  record created
            case 6: {
                if (Activity.RESULT_OK != result) {
                    break;
                }

                final String recordType = data.getStringExtra("keyRecordType");
                final String recordId = data.getStringExtra("keyRecordId");
                final String recordName = data.getStringExtra("keyRecordName");

                // A recorded message location means the record is opened linked to that message;
                // otherwise it opens on its own.
                if (messageState.getMessageUid() != null) {
                    // The database id is looked up only once per viewed message and stays 0 if the
                    // message is not found.
                    if (0 == selectedMessageId) {
                        final DatabaseManager db = DatabaseManager.getInstance(this);
                        final EmailMessage message = db.getEmailMessage(
                                messageState.getAccountId(),
                                messageState.getFolderType(),
                                messageState.getMessageUid());
                        if (message != null) {
                            selectedMessageId = message.getId();
                        }
                    }
                    CrmParentActivity.openRecordWithAccount(this, recordType, recordId, recordName, messageState.getAccountId(), selectedMessageId, true);

                } else {
                    CrmParentActivity.openRecord(this, recordType, recordId, recordName);
                }
                break;
            }
        }
    }

    /**
     * Views must be found before any setViewState call, because it animates the floating button.
     * On restore, messageState is read before setViewState, since states 1 and 2 reset it. The
     * permissions and createRecordListener are set last; they are needed only by later clicks and
     * results.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDebug("onCreate: savedInstanceState=" + (savedInstanceState != null));

        setContentView(R.layout.activity_drawer);
        setTitle("");

        fab = (FloatingActionButton) findViewById(R.id.floating_action_button);
        progressBar = (ProgressBar) findViewById(R.id.main_progress);

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (newRecordMenuPermission != Plan.PermissionValue.OFF) {
                    openCreateRecord();

                } else {
                    composeMessage(currentAccount != null ? currentAccount.getId() : -1);
                }
            }
        });

        // Inflated against the toolbar for its layout params but left detached;
        // setTitleDropdownVisible adds it when a folder list is shown.
        titleDropdownView = LayoutInflater.from(this).inflate(
                R.layout.toolbar_title_dropdown,
                getToolbar(),
                false);

        titleView = (TextView) titleDropdownView.findViewById(R.id.title);
        subtitleView = (TextView) titleDropdownView.findViewById(R.id.subtitle);

        titleDropdownView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAccountPicker();
            }
        });

        if (savedInstanceState != null) {
            //  restore saved state
            messageState = savedInstanceState.getParcelable(extraMessageInfo);
            // The saved bundle restores only these fields and the title texts; the fragments are
            // restored by the fragment manager, so showInitialScreen is skipped.
            currentFolderType = savedInstanceState.getInt(extraFolderType, -1);
            final long accountId = savedInstanceState.getLong(extraAccountId, -1);
            if (accountId != -1) {
                currentAccount = DatabaseManager.getInstance(this).getEmailAccount(accountId);
            }
            setViewState(savedInstanceState.getInt(extraViewState, 1), false);

            titleView.setText(savedInstanceState.getString(extraTitle));
            subtitleView.setText(savedInstanceState.getString(extraSubtitle));
            subtitleView.setVisibility(savedInstanceState.getBoolean(extraSubtitleVisible) ? View.VISIBLE : View.GONE);

        } else {
            messageState = new MessageLauncher();
            showInitialScreen();
        }

        // start the CRM sync task
        if (CrmHelper.isSignedIn(this)) {
            final AccountInfo accountInfo = CrmServiceTask.loadAccountInfo(this);
            AnalyticsManager.getInstance(this).identifyUser(accountInfo);
            CrashReporter.setUserInfo(accountInfo);

            startCrmSync();
            CrmServiceTask.requestShowAllItems(this, false);
        }

        //  determine if opening this activity from notification
        if (NotificationReceiver.cancelNotification(this, getIntent())) {
            AnalyticsManager.getInstance(this).logAppOpen(true);
        }

        this.newRecordMenuPermission = CrmHelper.getPermissionValue(this, Plan.Permission.NEW_RECORD_MENU);
        this.createRecordsPermission = CrmHelper.getPermissionValue(this, Plan.Permission.CREATE_RECORDS);
        this.createRecordListener = new CreateRecordListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mail, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_search);
        // Hides the floating button while search is expanded and shows it again on collapse, both
        // without animation.
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                logDebug("onMenuItemActionExpand");
                FabAnimator.hideFabImmediately(fab);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                logDebug("onMenuItemActionCollapse");
                FabAnimator.showFabImmediately(fab);
                return true;
            }
        });

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        final SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));

        final Bundle searchData = new Bundle();
        // With no account open, the search data carries -2 as the account id, the same value
        // showInitialScreen treats as the universal inbox; the current folder type goes along as
        // is.
        searchData.putLong("account_id",
                currentAccount != null ? currentAccount.getId() : -2L);
        searchData.putInt("folder_type", currentFolderType);
        searchData.putInt("search_term", 15);
        searchView.setAppSearchData(searchData);

        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logDebug("onNewIntent");
        // Replaces the stored intent so onPostResume, which runs after this, reads the new uid and
        // folder extras.
        setIntent(intent);
    }

    /**
     * Re-reads the open account. If it was deleted, the initial screen is rebuilt. If its
     * lastResync has grown, the account is reopened. Otherwise the fresher copy simply replaces
     * the field.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        logDebug("onPostResume");
        if (currentAccount != null) {
            EmailAccount account = DatabaseManager.getInstance(this).getEmailAccount(currentAccount.getId());
            if (account == null) {
                //  account no longer exists
                showInitialScreen();
                return;

            } else if (currentAccount.getLastResync() < account.getLastResync()) {
                openAccount(account);

            } else {
                currentAccount = account;
            }
            refreshTitle();
        }

        final Intent intent = getIntent();
        final String uid = intent.getStringExtra(MailActivity.extraUid);
        if (uid != null) {
            // An empty uid is only cleared. A uid in another folder opens that folder first, one
            // in the current folder opens directly, and it is removed so each intent is handled once.
            if (!uid.isEmpty()) {
                logDebug("uid from intent = " + uid);
                final boolean addedToBackstack = intent.getBooleanExtra(MailActivity.extraCreateMessageBackstack, true);
                // A missing folder extra defaults to the current folder, so the message opens in
                // place without changing folders.
                final int folderType = intent.getIntExtra(MailActivity.extraFolderType, currentFolderType);
                // The open account takes precedence over the intent's account id; -1 results when
                // neither is available.
                final long accountId = currentAccount != null ? currentAccount.getId()
                        : intent.getLongExtra(MailActivity.extraAccountId, -1);
                if (folderType != currentFolderType) {
                    openFolderAndMessage(accountId, folderType, uid, addedToBackstack);
                } else if (!isMessageViewed(folderType, uid)) {
                    openMessage(accountId, folderType, uid, addedToBackstack);
                }
            }
            intent.removeExtra(MailActivity.extraUid);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Search is offered only in the folder-list state; setViewState invalidates the menu so
        // this runs after every state change.
        menu.findItem(R.id.menu_search).setVisible(viewState == 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //  save necessary instance state
        if (currentAccount != null) {
            outState.putLong(extraAccountId, currentAccount.getId());
        }
        outState.putInt(extraFolderType, currentFolderType);
        // The title texts are saved because a restore does not rebuild the title from the
        // database.
        outState.putString(extraTitle, titleView.getText().toString());
        outState.putString(extraSubtitle, subtitleView.getText().toString());
        outState.putBoolean(extraSubtitleVisible, subtitleView.getVisibility() == View.VISIBLE);
        outState.putInt(extraViewState, viewState);
        outState.putParcelable(extraMessageInfo, messageState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logDebug("onStart");
        // While the activity is visible, background mail sync is stopped; onStop restarts it for
        // the current account.
        MailSyncService.stopMailSync(this);
        registerMailReceiver();

        this.crmServiceReceiver = new CrmServiceReceiver(new CrmServiceListener());

        CrmHelper.registerReceiver(this, crmServiceReceiver);
        // Reattaches listeners to any CRM error dialog that survived recreation.
        CrmErrorFragment.attachDialogListener(getSupportFragmentManager());
    }

    @Override
    protected void onStop() {
        super.onStop();
        logDebug("onStop");
        unregisterMailReceiver();
        CrmHelper.unregisterReceiver(this, crmServiceReceiver);

        if (currentAccount != null) {
            // Background sync resumes only when an account is open; the universal inbox alone
            // starts none.
            MailSyncService.startMailSync(this, currentAccount.getId());
        }

    }

    @Override
    public void composeMessage(long accountId) {
        messageState.startCompose(this, accountId);
    }

    @Override
    public void replyToMessage(long accountId, int folderType, String uid) {
        messageState.startComposeTypeTwo(this, accountId, folderType, uid);
    }

    @Override
    public void replyAllToMessage(long accountId, int folderType, String uid) {
        messageState.startComposeTypeThree(this, accountId, folderType, uid);
    }

    /**
     * The thread is opened with currentFolderType rather than a folder passed in. It enters with a
     * slide animation and adds a back-stack entry, so back returns to the list in state 1.
     */
    @Override
    public void onThreadSelected(long accountId, String threadId, String subject) {
        logDebug("onThreadSelected: threadRoot=" + threadId);

        if (isActivityActive()) {
            getToolbar().collapseActionView();

            setViewState(2, true);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.replace(R.id.container, ThreadFragment.newInstance(accountId, currentFolderType, threadId, subject));
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onListRefreshed() {
    }



    @Override
    public void logEmail(LogEmailInfo log, ArrayList<Person> emails, long[] attachmentIds) {
        messageState.startLogEmail(this, log, emails, attachmentIds);
    }

    @Override
    public void selectContact(long targetAccountId, String name, String email, Person related, String messageUid) {
        // Uses request code 6, so a record created from this contact opens through
        // onActivityResult, linked to the selected message.
        messageState.openRecordForEmailWithRequest(this, name, email, related, messageUid, selectedMessageId, true, 6);
    }

    @Override
    public void onTypeChosen(String recordType, String name, String email) {
        Intent intent = new Intent(this, CrmRecordActivity.class);
        //  create new record
        intent.putExtra("extraMode", 1);
        intent.putExtra("extraRecordType", recordType);
        intent.putExtra("extraName", name);
        intent.putExtra("extraEmail", email);
        startActivity(intent);
    }

    /**
     * Lets hosted fragments show or hide the floating button without animation.
     */
    public void showFab() {
        FabAnimator.showFabImmediately(fab);
    }

    public void hideFab() {
        FabAnimator.hideFabImmediately(fab);
    }
}
