/*
 * Hosts the settings screens and routes navigation, sign-in and sign-out between them. onCreate
 * puts a root AppSettingsFragment in R.id.container. Each page opened from a child fragment's
 * callback then replaces it with a slide animation and joins the back stack, and most pages also
 * disable the drawer; onBackPressed enables it again once the back stack is empty. Sign-in and
 * OAuth flows chain through startActivityForResult, and onActivityResult dispatches on the request
 * code. Mail and CRM broadcast receivers are registered in onCreate and unregistered in onDestroy.
 * Sign-out goes from a confirmation dialog to a progress dialog that the CRM log-out event closes.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.CrmSyncJobService;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.mail.MailServiceReceiver;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.customtabs.CustomTabsHelper;

import unnamed.AppPreferences;
import unnamed.FabAnimator;
import unnamed.KeyboardHelper;
import unnamed.MessageDialogFragment;
import unnamed.OptionGroup;

/**
 * Screen where users can modify application preferences.
 */
@SuppressWarnings("MagicNumber")
public class SettingsActivity extends NavDrawerActivity
        implements AppSettingsFragment.AppSettingsListener,
        AccountSettingsBaseFragment.AccountSettingsListener,
        AccountSettingsFragment.AccountSettingsListener,
        CrmSettingsFragment.CrmSettingsCallbacks, OAuthFragment.OAuthListener,
        EmailAccountSettingsFragment.Callbacks,
        FeedbackSupportFragment.Callback,
        CrmAccountInfoFragment.Callback,
        SmartLinkSettingsFragment.SyncListener,
        MessageDialogFragment.DialogButtonListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Receives broadcasts from the mail service.
     */
    private MailServiceReceiver mailServiceReceiver;

    /**
     * Broadcast receiver for CRM events.
     */
    private CrmServiceReceiver crmServiceReceiver;

    /**
     * Receive listener to register for mail service broadcasts.
     */
    private MailServiceReceiver.NoOpMailServiceCallback mailReceiverListener = new MailServiceReceiver.NoOpMailServiceCallback() {
        // Starts the recovery intent from the mail service with request code 1, so
        // onActivityResult case 1 shows a toast saying whether the user granted access.
        @Override
        public void onAuthRecoveryRequired(Intent recoveryIntent) {
            logMessage("onUserRecoverableAuthError");
            startActivityForResult(recoveryIntent, 1);
        }
    };

    /**
     * Listener for CRM events.
     */
    private CrmHelper.CrmEventListener crmLogOutListener = new CrmHelper.CrmEventAdapter() {
        // The status argument is not read. The progress dialog that onDialogButtonClick shows
        // while signing out is found by its tag and closed here, so the CRM service's log-out
        // broadcast is what ends the signing-out state.
        @Override
        public void onLogOut(int status) {
            Fragment fragment = SettingsActivity.this.getSupportFragmentManager()
                    .findFragmentByTag("fragmentTagClearSession");
            // The dismiss happens only when a fragment is still attached under that tag, so a
            // log-out event with no signing-out dialog on screen just falls through to the
            // session-type check.
            if (fragment != null && fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
            }

            // The CRM web page opens only when the stored last session type equals 16; any other
            // value ends the handler after closing the dialog.
            if (AppPreferences.getInstance(SettingsActivity.this).getLastSessionType()
                    == 16) {
                launchCrmWebPage();
            }
        }
    };

    /**
     * Maps a settings row index to an action: 0 feedback/support, 2 email settings, 3 CRM sign-out
     * confirmation, 4 flight plans, 5 sign-in. Index 1 and any other value fall to default and do
     * nothing.
     */
    @Override
    public void openSettingsPage(final int index) {
        switch (index) {
            case 0: {
                // The four animations are the enter/exit pair and the pop pair, and
                // addToBackStack(null) lets the back key undo the replace. The drawer stays
                // disabled until onBackPressed finds the back stack empty.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                        .replace(R.id.container,
                                FeedbackSupportFragment.newInstance())
                        .addToBackStack(null).commit();
                setDrawerEnabled(false);
                break;
            }
            case 2: {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                                R.anim.enter_from_left, R.anim.exit_to_right)
                        .replace(R.id.container, EmailSettingsFragment.newInstance())
                        .addToBackStack(null).commit();
                setDrawerEnabled(false);
                break;
            }
            case 3: {
                // When the user is not signed in to the CRM, case 3 does nothing and no dialog
                // appears.
                if (CrmHelper.isSignedIn(this)) {
                    // The middle button text is null, and onDialogButtonClick treats button type 0
                    // as sign out and 2 as cancel. The tag fragmentTagLogoutCrm is the one
                    // onCreate uses to set the listener again on a recreated activity.
                    MessageDialogFragment dialog = MessageDialogFragment
                            .newButtonDialog(
                                    null,
                                    getString(R.string.dialog_confirm_sign_out),
                                    getString(R.string.button_sign_out),
                                    null,
                                    getString(R.string.button_cancel));
                    dialog.setOnButtonListener(this);
                    dialog.show(getSupportFragmentManager(),
                            "fragmentTagLogoutCrm");
                }
                break;
            }
            case 4:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                        .replace(R.id.container,
                                FlightPlansSettingsFragment.newInstance())
                        .addToBackStack(null).commit();
                setDrawerEnabled(false);
                break;
            case 5: {
                startSignIn();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onFeedbackClicked() {
        // resolveActivity returning null means no installed app handles the URL, and in that case
        // the click is silently ignored rather than risking an ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.sales-mail.example/contact"));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onKnowledgeBaseClicked() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.sales-mail.example/support/android"));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onContactClicked() {
        // With at least one mail account set up, an in-app compose screen opens, addressed to the
        // support address and prefilled by buildContactUsBody. Without one, the support web page
        // opens in a browser if any app can handle it.
        DatabaseManager db = DatabaseManager.getInstance(this);
        if (db.hasEmailAccounts()) {
            Intent intent = new Intent(this, MessageComposeActivity.class);
            intent.putExtra("extraType", 1);
            intent.putExtra(Intent.EXTRA_TEXT, buildContactUsBody());
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R
                    .string.email_support)});
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.sales-mail.example/support"));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onLegalClicked() {
        // The drawer state is left as it is here, unlike most pages this activity opens.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim
                .enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container, LegalFragment.newInstance())
                .addToBackStack(null).commit();
    }

    /**
     * Creates message body for contacting support, with the CRM account
     * details when they are available.
     *
     * @return {@link String} message
     */
    private String buildContactUsBody() {
        // A null result means no CRM account info is stored, so the shorter template with only the
        // app version and OS release is used. Argument order must match each template's
        // placeholders: status, user id, org id, plan, app version, OS release.
        AccountInfo account = CrmServiceTask.loadAccountInfo(this);
        if (account != null) {
            return getString(R.string.contact_us_form, account.getStatus(),
                    account.getUserId(), account.getOrgId(), account.getPlan(),
                    getAppVersion(), Build.VERSION.RELEASE);
        } else {
            return getString(R.string.contact_us_form_no_crm, getAppVersion(),
                    Build.VERSION.RELEASE);
        }
    }

    /**
     * Retrieves the current version.
     *
     * @return current version of the applications
     */
    private String getAppVersion() {
        String appVersion;
        try {
            // Flags 0 request only the basic PackageInfo, which is enough for versionName. If the
            // lookup throws, the about_unknown string is shown in its place, so this method never
            // returns from the catch without a value.
            PackageInfo packageInfo = getPackageManager().getPackageInfo
                    (getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = getString(R.string.about_unknown);
        }
        return appVersion;
    }

    @Override
    public void openAccountInfo() {
        // Opens the CRM account details page on the back stack and turns off the drawer, like the
        // other settings pages.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container, CrmAccountInfoFragment.newInstance())
                .addToBackStack(null).commit();
        setDrawerEnabled(false);
    }

    /**
     * Opens the CRM web page, in a custom tab when one is available.
     */
    private void launchCrmWebPage() {
        // The custom tab path is taken only when CustomTabsHelper finds a browser package that
        // supports custom tabs; otherwise a plain VIEW intent is used if anything can resolve it.
        String url = CrmHelper.getBaseUrl();
        if (CustomTabsHelper.getCustomTabsPackage(this) != null) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(this, R.color
                            .action_bar_gray))
                    .setStartAnimations(this, R.anim.enter_from_right,
                            R.anim.exit_to_left)
                    .setExitAnimations(this, R.anim.enter_from_left,
                            R.anim.exit_to_right)
                    .build();
            // setFlags replaces every flag already on the builder's intent with NO_HISTORY and
            // NEW_TASK, so the tab opens as a new task and leaves no history entry once the user
            // navigates away.
            customTabsIntent.intent.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY | Intent
                            .FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    @Override
    public void openCalendarSync(Preferences preferences) {
        // Added under OAuthFragment.TAG so onActivityResult can find it for request codes 2 and 3.
        // Case 3 casts whatever it finds under that tag to OAuthFragment, so only OAuthFragment
        // subclasses should be tagged this way.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container,
                        CalendarSyncSettingsFragment.newInstance(preferences),
                        OAuthFragment.TAG)
                .addToBackStack(null).commit();
        setDrawerEnabled(false);
    }

    @Override
    public void openApplicationPreferences(Preferences preferences) {
        // Added without a tag, so activity results for options or OAuth never reach this page.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container,
                        AppPreferencesFragment.newInstance(preferences))
                .addToBackStack(null).commit();
        setDrawerEnabled(false);
    }

    @Override
    public void openAts(Preferences preferences) {
        // Like the application preferences page, added with no tag and so outside the OAuth result
        // routing.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container,
                        AtsSettingsFragment.newInstance(preferences)).addToBackStack
                (null).commit();
        setDrawerEnabled(false);
    }

    @Override
    public void openMeetingReminders() {
        // Takes no Preferences argument, unlike the CRM pages opened nearby.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container,
                        MeetingRemindersSettingsFragment.newInstance())
                .addToBackStack(null).commit();
        setDrawerEnabled(false);
    }

    @Override
    public void openEmailSync(Preferences preferences) {
        // Tagged OAuthFragment.TAG, the same as calendar sync and email tracking. Only one of
        // these is in the container at a time, so the tag lookup finds the page currently shown.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container,
                        EmailSyncSettingsFragment.newInstance(preferences),
                        OAuthFragment.TAG).addToBackStack(null).commit();
        setDrawerEnabled(false);
    }

    @Override
    public void openEmailTracking(Preferences preferences) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container,
                        EmailTrackingSettingsFragment.newInstance(preferences),
                        OAuthFragment.TAG).addToBackStack(null).commit();
        setDrawerEnabled(false);
    }

    @Override
    public void openSignatureExtraction(Preferences preferences) {
        // Replaces the container with SignatureExtractionFragment2 built from the same Preferences
        // object.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container,
                        SignatureExtractionFragment2.newInstance(preferences))
                .addToBackStack(null).commit();
        setDrawerEnabled(false);
    }

    @Override
    public void openRecordMenu() {
        // Started without a result code, so nothing in onActivityResult reacts when
        // RecordMenuActivity closes.
        Intent intent = new Intent(this, RecordMenuActivity.class);
        intent.putExtra("extraInEditModeOnly", true);
        startActivity(intent);
    }

    @Override
    public void showConnectionDetails(long accountId) {
        // Pushed onto the back stack without changing the drawer state.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container,
                        ConnectionDetailsFragment.newInstance(accountId))
                .addToBackStack(null).commit();
    }

    /**
     * {@inheritDoc}
     * Launches the {@link SignInActivity} if the provided
     * {@code accountId} is -1, otherwise launches
     * {@link EmailAccountSettingsFragment}
     */
    @Override
    public void onAccountSelected(long accountId, EmailAccount.AccountType
            accountType) {
        // accountType must not be null, since toString is called while building the log text even
        // though logMessage discards it.
        logMessage("onOpenAccountSettings: accountId=" + accountId + ", type=" +
                accountType.toString());

        // The id -1 means "add an account": SignInActivity opens with sign-in type 1 and no result
        // code. Any other id opens that account's settings page on the back stack.
        if (accountId == -1L) {
            Intent intent = new Intent(this, SignInActivity.class);
            intent.putExtra("extraSignInType", 1);
            startActivity(intent);
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right);
            ft.replace(R.id.container,
                    EmailAccountSettingsFragment.newInstance(accountId));
            ft.addToBackStack(null);
            ft.commit();
            setDrawerEnabled(false);
        }
    }

    @Override
    public void onAccountSaveRequested(long accountId, boolean doSync) {
        // With doSync true, headers are fetched and mail synced for the account. In every case the
        // account page is popped off the back stack.
        if(doSync) {
            MailTask.fetchAccountHeaders(this, accountId);
            MailTask.syncAccountMail(this, accountId);
        }
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void showAliases(long accountId) {
        // Opens the alias list for the account without changing the drawer state.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container, EmailAliasesFragment.newInstance(accountId))
                .addToBackStack(null).commit();
    }

    @Override
    public void onAccountRemoveRequested(final long accountId, boolean doSync) {
        // Both fragments are added in one transaction without a view container, so neither is
        // placed in the layout. onAccountSettingsAction later looks up and removes both by the
        // tags fragmentTagDialog and fragmentTagDeleteTask, so these tags must match there. doSync
        // picks the progress text, and its negation is passed to the task fragment.
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .add(MessageDialogFragment.newProgressDialog(null, getString(
                        doSync ? R.string
                                .resyncing_account : R.string.deleting_account)),
                        "fragmentTagDialog")
                .add(AccountSettingsFragment.newInstance(accountId, !doSync),
                        "fragmentTagDeleteTask").commit();
    }

    @Override
    public void onAccountSettingsAction(long accountId, boolean doSync) {
        // Precondition: onAccountRemoveRequested must have run first, since the dialog lookup
        // below is dereferenced without a null check.
        if(doSync) { MailTask.syncFolders(this, accountId); }

        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialog = (DialogFragment) fm
                .findFragmentByTag("fragmentTagDialog");
        dialog.dismiss();

        // Get rid of the enqueue'd task
        FragmentTransaction transaction = fm.beginTransaction();
        // The task fragment added under fragmentTagDeleteTask is removed in its own transaction so
        // it does not stay in the fragment manager after the work is done.
        Fragment retained = fm
                .findFragmentByTag("fragmentTagDeleteTask");
        transaction.remove(retained);
        transaction.commit();
        // This pops the account settings page that started the removal. Then the drawer is enabled
        // and refreshed so it shows the changed account list.
        fm.popBackStack();

        setDrawerEnabled(true);
        refreshDrawer();
    }

    private void startSignIn() {
        // Request code 4 routes the result to case 4 of onActivityResult, which continues into CRM
        // sign-in. Sign-in type 3 is the same value case 6 uses when it shows this screen again.
        Intent intent = new Intent(this, SignInActivity.class);
        intent.putExtra("extraSignInType", 3);
        startActivityForResult(intent, 4);
    }

    /**
     * Registers a receiver with the CRM service to listen for events.
     */
    private void registerCrmReceiver() {
        // The receiver is kept in a field so onDestroy can unregister the same instance that was
        // registered here.
        crmServiceReceiver = new CrmServiceReceiver(crmLogOutListener);
        CrmHelper.registerReceiver(this, crmServiceReceiver);
    }

    /**
     * Unregisters the broadcast receiver with the CRM service.
     */
    private void unregisterCrmReceiver() {
        CrmHelper.unregisterReceiver(this, crmServiceReceiver);
    }

    /**
     * Registers a receiver with the mail service to listen for mail service
     * broadcasts with mail account authentication intents.
     */
    private void registerMailReceiver() {
        logMessage("registerMailReceiver");
        // Only the MAIL_SERVICE_COMPLETED action is delivered, and only through
        // LocalBroadcastManager, so broadcasts sent from outside this process are not received.
        IntentFilter filter = new IntentFilter(
                "intent.action.MAIL_SERVICE_COMPLETED");
        mailServiceReceiver = new MailServiceReceiver(mailReceiverListener);
        LocalBroadcastManager.getInstance(this).registerReceiver(mailServiceReceiver, filter);
    }

    /**
     * Unregisters a mail service broadcast receiver.
     */
    private void unregisterMailReceiver() {
        logMessage("unregisterMailReceiver");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mailServiceReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);

        logMessage("onActivityResult: request=" + requestCode + ", result=" +
                resultCode);

        // Request codes: 1 mail auth recovery, 2 option selection, 3 OAuth, 4 app sign-in, 5 and 6
        // CRM sign-in. Codes 4 and 6 can loop back into each other.
        switch (requestCode) {

            case 1: {
                // There was an authorization prompt for our accounts.
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, R.string.alert_account_authed,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.alert_declined_permissions,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 2: {
                // Selection from the options
                if (resultCode == RESULT_OK) {
                    // Options come from showOptions and are applied only if the page under
                    // OAuthFragment.TAG is a SmartLinkSettingsFragment. An OK result must carry
                    // data, because the selection array is read from it unchecked.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                            OAuthFragment.TAG);
                    if (fragment != null && fragment instanceof
                            SmartLinkSettingsFragment) {
                        int[] selections = data.getIntArrayExtra
                                ("resultSelectionArray");
                        ((SmartLinkSettingsFragment) fragment)
                                .applySelections(selections);
                    }
                }
                break;
            }
            case 3: {
                logMessage("REQUEST_OAUTH: resultCode = " + resultCode);
                // Reached from onOAuthResult. OK starts authentication with the returned primary
                // id and platform, cancel resets the page's auth state, and any other result code
                // changes nothing.
                OAuthFragment oauthFragment = (OAuthFragment) findFragment
                        (OAuthFragment.TAG);
                if (oauthFragment != null) {
                    if (resultCode == RESULT_OK) {
                        String primaryId = data.getStringExtra
                                ("resultPrimaryId");
                        String platform = data.getStringExtra(
                                "resultPlatform");
                        logMessage("REQUEST_OAUTH: primaryId = " + primaryId +
                                ", platform = " + platform);
                        oauthFragment.startAuthentication(primaryId, platform);
                    } else if (resultCode == RESULT_CANCELED) {
                        oauthFragment.resetAuth();
                    }
                }
                break;
            }
            case 4: {
                // Missing extras default to 0. The session type decides the follow-up code: for
                // example, a session type of 1 starts CrmSignInActivity with code 6, and any other
                // value, 0 included, uses code 5.
                if (resultCode == RESULT_OK) {
                    int sessionType = data.getIntExtra
                            ("resultSessionType", 0);
                    int signInType = data.getIntExtra(
                            "resultSignInType", 0);
                    Intent intent = new Intent(this, CrmSignInActivity.class);
                    intent.putExtra("extraSessionType",
                            sessionType);
                    intent.putExtra("extraSignInType",
                            signInType);
                    if (sessionType == 1) {
                        startActivityForResult(intent, 6);
                    } else {
                        startActivityForResult(intent, 5);
                    }
                }
                break;
            }
            case 5: {
                if (resultCode == RESULT_OK) {
                    CrmHelper.isSignedIn(this);
                }
                break;
            }
            case 6: {
                // A failed result from code 6 reopens SignInActivity with code 4 and the
                // invalid-license flag. Success there leads back to CrmSignInActivity, so the loop
                // repeats until the user signs in or backs out of the first screen.
                if (resultCode != RESULT_OK) {
                    // Show the sign in screen again with the invalid license
                    // notice.
                    Intent intent = new Intent(this, SignInActivity.class);
                    intent.putExtra("extraSignInType", 3);
                    intent.putExtra("extraShowInvalidLicense",
                            true);
                    startActivityForResult(intent, 4);
                }
                break;
            }
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // check the focus
        View focus = getCurrentFocus();
        // The keyboard is hidden before super pops the page, while the focused view still belongs
        // to the outgoing fragment.
        if (focus != null) {
            KeyboardHelper.hideKeyboard(this, focus);
        }
        super.onBackPressed();
        logMessage("onBackPressed");

        FragmentManager fm = getSupportFragmentManager();
        // An empty back stack means the root AppSettingsFragment is showing again, so the drawer
        // is enabled.
        if (fm.getBackStackEntryCount() == 0) {
            setDrawerEnabled(true);
        } else {
            // Running pending transactions first makes findFragmentById return the fragment that
            // is now on top, not the one just popped, before its title is restored.
            fm.executePendingTransactions();
            invalidateOptionsMenu();
            // Reset the title to the current fragment's title
            Fragment fragment = fm.findFragmentById(R.id.container);
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).restoreTitle();
            }
        }
    }

    @Override
    public void onOAuthResult(String type, String primaryId, String platform,
                              boolean isSendingCrmRecord) {
        // Passes 3, the code that onActivityResult handles as REQUEST_OAUTH. The platform argument
        // is not forwarded.
        OAuthActivity.start(this, type, primaryId, false, 3,
                isSendingCrmRecord);
    }

    @Override
    public void showOptions(String title, OptionGroup[] optionGroups, int[]
            savedState) {
        // Request code 2 routes the chosen selections back through onActivityResult to a
        // SmartLinkSettingsFragment. savedState is sent as the current selection array.
        Intent intent = new Intent(this, MultipleOptionsActivity.class);
        intent.putExtra("extraTitle", title);
        intent.putExtra("extraOptionsArray",
                optionGroups);
        intent.putExtra("extraSelectionArray", savedState);
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        // Don't need the FAB here.
        FabAnimator.hideFabImmediately((ImageView) findViewById(R.id
                .floating_action_button));

        FragmentManager fm = getSupportFragmentManager();
        // On first creation the root fragment is added without a back stack entry, so a count of 0
        // always means the root page. After recreation the fragment manager restores the pages
        // itself, and a non-empty back stack means a subpage is showing, so the drawer is kept
        // disabled.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(R.id.container,
                            AppSettingsFragment.newInstance()).commit();
        } else {
            // When returning with a back stack, hide the nav menu.
            if (fm.getBackStackEntryCount() > 0) {
                setDrawerEnabled(false);
            }
        }
        // Pending transactions run here so the tag lookups below can see the fragments just added
        // or restored.
        fm.executePendingTransactions();
        applyTheme(1);

        // Re-register for any logout messages
        Fragment fragment = fm.findFragmentByTag("fragmentTagLogoutCrm");
        // A sign-out confirmation restored after recreation needs this activity set again as its
        // button listener, or a click would not reach onDialogButtonClick.
        if (fragment != null && fragment instanceof MessageDialogFragment) {
            ((MessageDialogFragment) fragment).setOnButtonListener(this);
        }

        // Register to receive broadcasts from the mail and CRM services.
        registerMailReceiver();
        // Each onCreate registration is paired with an unregister in onDestroy, so every activity
        // instance has its own receivers.
        registerCrmReceiver();
    }


    @Override
    protected void onDestroy() {
        // Unregistering uses the instances stored in the fields by onCreate.
        super.onDestroy();
        logMessage("onDestroy");
        unregisterMailReceiver();
        unregisterCrmReceiver();
    }

    @Override
    public void onAboutClicked() {
        // Pushed onto the back stack without disabling the drawer.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim
                .exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container, AboutFragment.newInstance())
                .addToBackStack(null).commit();
    }

    /**
     * Callback, invoked when a button of the logout dialog is clicked.
     *
     * @param dialog     A {@link DialogFragment} instance.
     * @param buttonType 0 to sign out, 2 when cancelled
     */
    @Override
    public void onDialogButtonClick(DialogFragment dialog, int buttonType) {
        // Button type 1 and any other value fall to default and do nothing.
        switch (buttonType) {
            case 0: {
                // Sign-out cancels scheduled CRM sync jobs and starts the CRM service task in
                // background mode. Then the root settings list, if it is the page showing,
                // switches to signed-out state, and the drawer is refreshed.
                CrmSyncJobService.cancelSyncJobs(this);

                CrmServiceTask.startBackgroundMode(this);

                // Show the signed out state in the settings list
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof AppSettingsFragment) {
                    ((AppSettingsFragment) fragment).setSignedInState(false);
                }

                refreshDrawer();
                // The progress dialog's tag must match the one crmLogOutListener looks up, because
                // onLogOut is what dismisses it.
                MessageDialogFragment dialogFragment = MessageDialogFragment
                        .newProgressDialog(
                                null,
                                getString(R.string.dialog_signing_out));
                dialogFragment.show(getSupportFragmentManager(),
                        "fragmentTagClearSession");

                break;
            }
            case 2: {
                // user rejected to log out, do nothing!
                logMessage("cancel log out!");
                break;
            }
            default:
                break;
        }
    }

    /**
     * The body is empty, so every message is discarded, but callers still build their argument
     * strings.
     */
    private static void logMessage(String message) {
    }
}
