/*
 * Drives the onboarding screens of one activity: CRM sign-in, mail account setup, a welcome step
 * and a click-to-call prompt, all swapped in and out of R.id.container. The sign-in type extra
 * decides which fragment onCreate shows first, which CRM requests onStart sends, and how callbacks
 * and back presses move on. Fragment and dialog listeners, plus a CrmCallbackHandler that is
 * registered in onStart and unregistered in onStop, feed results back in. CRM and OAuth sign-in
 * run in child activities, and their results arrive in onActivityResult. Both setupComplete and
 * welcomeComplete must be true before finishIfOnboardingComplete sets RESULT_OK and finishes, and
 * these flags, the account fields and backDisabled survive recreation through the saved instance
 * state.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.app.NotificationReceiver;
import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmMeetingRemindersService;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.gcm.DeviceRegistration;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;

import unnamed.AnalyticsManager;
import unnamed.CrashReporter;
import unnamed.KeyboardHelper;
import unnamed.MessageDialogFragment;
import unnamed.PermissionUtils;

/**
 * Handles CRM login and e-mail account setup.
 *
 */
public class SignInActivity extends BaseActivity implements SignInFragment.OnCrmSignInListener,
        MailSignInFragment.MailSignInListener, AccountSettingsBaseFragment.AccountSettingsListener,
        EmailFolderListFragment.FolderListCallbacks, WelcomeFragment.OnWelcomeCompleteListener,
        OAuthFragment.OAuthListener, MessageDialogFragment.DialogButtonListener,
        ClickToCallFragment2.ClickToCallListener {
    static {
        // Runs once when the class loads, before any instance inflates a layout, so AppCompat
        // widgets of every instance can load vector drawables referenced from resources.
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static final String TAG = SignInActivity.class.toString();

    /**
     * Key of the int extra that onCreate reads; when the extra is absent, the value defaults to
     * SIGN_IN_TYPE_ALL.
     */
    private static final String EXTRA_SIGN_IN_TYPE = "extraSignInType";

    /**
     * isFragmentShowing compares these tags case-insensitively with the container's current
     * fragment. TAG_AUTH_SETTINGS_FRAGMENT is the tag given to the WelcomeFragment added in
     * showAuthSettingsOrWelcome, and onActivityResult casts the fragment under it to
     * OAuthFragment.
     */
    private static final String TAG_MAIL_SIGN_IN_FRAGMENT = MailSignInFragment.TAG;
    protected static final String TAG_CRM_SIGN_IN_DIALOG = "crmSignInDialog";
    private static final String TAG_AUTH_SETTINGS_FRAGMENT = "AuthSettingsFragment";
    private static final String TAG_INBOX_SETUP_DIALOG = "inboxSetupDialog";

    /**
     * Values of the sign-in type extra. start and startWelcome send ALL and WELCOME. PERMISSIONS
     * opens mail sign-in directly and finishes once the account is ready. LIGHT hands the chosen
     * session and sign-in types back to the caller instead of signing in here.
     */
    private static final int SIGN_IN_TYPE_ALL = 0;
    private static final int SIGN_IN_TYPE_PERMISSIONS = 1;
    private static final int SIGN_IN_TYPE_WELCOME = 2;
    private static final int SIGN_IN_TYPE_LIGHT = 3;

    /**
     * All request codes go through one switch in onActivityResult, and only the calendar, CRM
     * sign-in and OAuth codes have cases there. The calendar permission request reports its
     * outcome through that same method.
     */
    private static final int REQUEST_PERMISSION_READ_CALENDAR = 1;
    private static final int REQUEST_PERMISSION_READ_PHONE_STATE = 2;
    private static final int REQUEST_CRM_SIGN_IN = 4;
    private static final int REQUEST_CRM_SIGN_IN_TEST = 5;
    private static final int REQUEST_OAUTH = 3;

    /**
     * Extras of the result Intent that onSignInRequested returns in the light flow.
     */
    private static final String RESULT_SESSION_TYPE = "resultSessionType";
    private static final String RESULT_SIGN_IN_TYPE = "resultSignInType";

    /**
     * Mail server type used for the e-mail sign in
     */
    private int accountType;

    /**
     * E-mail settings received with the CRM preferences
     */
    private Preferences.EmailSettings emailSettings;

    /**
     * Name of the CRM account
     */
    private String accountName;

    /**
     * Email address of the CRM account
     */
    private String accountEmail;

    /**
     * Flag indicating that the account setup is complete
     */
    private boolean setupComplete;

    /**
     * Flag indicating that the welcome step is complete
     */
    private boolean welcomeComplete;

    /**
     * Whether the back button is not available
     */
    private boolean backDisabled;

    /**
     * Entry point for welcome screen-only flow
     */
    public static void startWelcome(Context context, int requestCode) {
        // With an Activity context the caller gets requestCode back in its own onActivityResult;
        // with any other context the activity starts without a result and requestCode is ignored.
        final Intent intent = new Intent(context, SignInActivity.class);

        intent.putExtra(EXTRA_SIGN_IN_TYPE, SIGN_IN_TYPE_WELCOME);

        if (context instanceof Activity) {
            ( (Activity) context ).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Entry point for the full sign in flow
     */
    public static void start(Context context, int requestCode) {
        // Same launch rules as startWelcome, but it starts the full flow, which begins with
        // SignInFragment.
        final Intent intent = new Intent(context, SignInActivity.class);

        intent.putExtra(EXTRA_SIGN_IN_TYPE, SIGN_IN_TYPE_ALL);

        if (context instanceof Activity) {
            ( (Activity) context ).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Returns true when the welcome screen was added, and false after marking the welcome step
     * done. The screen is shown when WelcomeFragment reports that setup is required, or when the
     * user is signed in to the CRM but lacks calendar permission. It is added (not replaced) on
     * the back stack under TAG_AUTH_SETTINGS_FRAGMENT, which onBackPressed uses to hide the action
     * bar and block back again.
     */
    private boolean showAuthSettingsOrWelcome(Context context, Preferences preferences,
            String title) {
        boolean welcomeRequired = true;

        if (WelcomeFragment.isSetupRequired(context, preferences) || (CrmHelper.isSignedIn(context)
                && !PermissionUtils.hasReadCalendarPermission(context))) {
            AnalyticsManager.getInstance(context).logWelcomeShown();

            getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.container,
                    WelcomeFragment.newInstance(title, preferences), TAG_AUTH_SETTINGS_FRAGMENT)
                    .commit();
        } else {
            logDebug("no Welcome fragment");

            welcomeComplete = true;
            welcomeRequired = false;
        }

        return welcomeRequired;
    }

    /**
     * With settings, the server type comes from the CRM-supplied settings and the fragment is
     * prefilled with them. With null, the fragment uses the current accountType: 0 from onCreate,
     * or whatever onMxlookupComplete set. The "yes" inbox dialog button passes emailSettings and
     * "no" passes null.
     */
    private void continueWithEmailSettings(Preferences.EmailSettings settings) {
        if (settings != null) {
            accountType = MailSignInFragment.getMailServerType(settings);
        }

        // The label is appended with no separator, so on the empty path created in onCreate it
        // becomes the first segment of the analytics path.
        providerPath.append(MailSignInFragment.getAccountTypeLabel(this, accountType));

        Fragment fragment = settings != null ? MailSignInFragment
                .newInstance(settings, accountName, accountEmail) : MailSignInFragment
                .newInstance(accountType, accountName, accountEmail);

        // The fragment goes on the back stack without animation, so back returns to the previous
        // screen. onPrepareOptionsMenu shows Next only while this tag is on top.
        replaceFragment(fragment, TAG_MAIL_SIGN_IN_FRAGMENT, false);
        updateFragmentAndActionBar(this);
    }

    /**
     * The label is appended only when the path does not already end with it. For example, a path
     * "A" with label "A" stays "A", while a label "B" makes it "A/B". The result is logged before
     * branching, so failures are recorded too. On failure with credentials, the advanced settings
     * screen opens prefilled, but only while isActivityActive() is true.
     */
    @Override
    public void onSignInResult(boolean success, int accountType, long accountId,
            Credentials credentials) {
        final String typeLabel = MailSignInFragment.getAccountTypeLabel(this, accountType);

        if (!providerPath.toString().endsWith(typeLabel)) {
            providerPath.append("/").append(typeLabel);
        }

        logAccountSetupResult(success, accountId, typeLabel);

        if (success) {
            onAccountReady(accountId);
        } else if (credentials != null && isActivityActive()) {
            Fragment fragment = AccountSettingsBaseFragment.createForCredentials(credentials);

            replaceFragment(fragment, AccountSettingsBaseFragment.TAG, true);
            updateFragmentAndActionBar(this);
        }
    }

    /**
     * The inbox dialog appears only when the CRM sent settings that report themselves available;
     * otherwise the manual mail sign-in opens directly.
     */
    @Override
    public void onAddEmailAccount() {
        if (emailSettings != null && emailSettings.isAvailable()) {
            showInboxSetupDialog();
        } else {
            continueWithEmailSettings(null);
        }
    }

    /**
     * showInboxSetupDialog passes null for the middle button, so only indexes 0 and 2 have
     * branches and any other index does nothing.
     */
    @Override
    public void onDialogButtonClick(DialogFragment dialogFragment, int which) {
        switch (dialogFragment.getTag()) {
            case TAG_INBOX_SETUP_DIALOG: {
                // 0: "yes" button, 2: "no" button
                if (which == 0) {
                    continueWithEmailSettings(emailSettings);
                } else if (which == 2) {
                    continueWithEmailSettings(null);
                }
                break;
            }
        }
    }

    /**
     * The object field request is sent only in the full flow. The calendar permission result then
     * comes back through onActivityResult, which calls resumeOnboarding whether or not access was
     * granted.
     */
    @Override
    public void onWelcomeComplete() {
        logDebug("onWelcomeComplete");

        welcomeComplete = true;

        if (signInType == SIGN_IN_TYPE_ALL) {
            CrmServiceTask.requestObjectFields(this, null);
        }

        PermissionUtils.requestPermission(this, REQUEST_PERMISSION_READ_CALENDAR,
                PermissionUtils.getReadCalendarPermission());
    }

    /**
     * The developer settings screen is pushed onto the back stack without animation, and the
     * action bar is restyled for whatever is now on top.
     */
    @Override
    public void onDebugModeRequested() {
        replaceFragment(DeveloperSettingsFragment.newInstance(), DeveloperSettingsFragment.TAG,
                false);
        updateFragmentAndActionBar(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_selection, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs again after every replaceFragment, because that method calls invalidateOptionsMenu, so
     * the Next item tracks whether the mail sign-in fragment is on top.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int N = menu.size();

        for (int i = 0; i < N; i++) {
            MenuItem item = menu.getItem(i);

            if (item.getItemId() == R.id.menu_next) {
                item.setVisible(isFragmentShowing(TAG_MAIL_SIGN_IN_FRAGMENT));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Next is consumed even when no mail sign-in fragment is found, so it never reaches the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_next: {
                MailSignInFragment fragment = (MailSignInFragment) findFragment(
                        TAG_MAIL_SIGN_IN_FRAGMENT);
                if (fragment != null) {
                    fragment.onNextSelected();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Serves as the signal that setup is done. It marks setupComplete, cancels the reminder that
     * onCall schedules, and removes the hidden folder list that onAccountReady added. It then
     * finishes only if the welcome step is also complete.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        logDebug("onSetupComplete");

        setupComplete = true;
        NotificationReceiver.cancelSetupReminder(this);
        removeFragmentByTag(EmailFolderListFragment.LOG_TAG);

        finishIfOnboardingComplete();
    }

    /**
     * The result of OAuthActivity returns under REQUEST_OAUTH and is forwarded to the
     * OAuthFragment found under TAG_AUTH_SETTINGS_FRAGMENT.
     */
    @Override
    public void onOAuthResult(String type, String provider, String userCode,
            boolean signInRequired) {
        OAuthActivity.start(this, type, provider, true, REQUEST_OAUTH, signInRequired);
    }

    /**
     * Handler method for onSignInRequested event.
     */
    @Override
    public void onSignInRequested(int sessionType, int signInType) {
        // In the light flow nothing is signed in here: both types go back to the caller with
        // RESULT_OK and the activity closes. Otherwise CrmSignInActivity runs, and its result is
        // handled in onActivityResult.
        if (this.signInType == SIGN_IN_TYPE_LIGHT) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_SESSION_TYPE, sessionType);
            intent.putExtra(RESULT_SIGN_IN_TYPE, signInType);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(this, CrmSignInActivity.class);
            intent.putExtra("extraSessionType", sessionType);
            intent.putExtra("extraSignInType", signInType);

            // The request code only changes how a failed result is shown: a failure under the TEST
            // code shows the invalid license screen on SignInFragment, while one under the normal
            // code shows the welcome state.
            if (sessionType == 1) {
                startActivityForResult(intent, REQUEST_CRM_SIGN_IN_TEST);
            } else {
                startActivityForResult(intent, REQUEST_CRM_SIGN_IN);
            }
        }
    }

    /**
     * Returns whether the activity is finishing. For example, with setupComplete true and
     * welcomeComplete false it only logs and returns false, and the caller then picks the next
     * screen itself.
     */
    private boolean finishIfOnboardingComplete() {
        final boolean onboardingComplete = setupComplete && welcomeComplete;

        if (onboardingComplete) {
            logDebug("Onboarding completed");

            setResult(RESULT_OK);
            finish();
        } else {
            logDebug("Onboarding not completed: setup = " + setupComplete + ", welcome = "
                    + welcomeComplete);
        }

        return onboardingComplete;
    }

    /**
     * The domain and protocol stay empty strings when no stored account matches accountId.
     * Failures are sent to analytics only while a CRM session exists, so a failure while signed
     * out is not recorded.
     */
    private void logAccountSetupResult(boolean success, long accountId, String provider) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(this);
        EmailAccount emailAccount = databaseManager.getEmailAccount(accountId);
        String domain = "";
        String emailProtocol = "";

        if (emailAccount != null) {
            emailProtocol = emailAccount.getType().toString();
            domain = MessageAddress.getDomain(emailAccount.getEmail());
        }

        if (success) {
            AnalyticsManager.getInstance(this).logEmailAccountAdded(providerPath.toString(), domain,
                    emailProtocol, provider);
        } else if (CrmHelper.isSignedIn(this)) {
            AnalyticsManager.getInstance(this).logEmailLoginError(providerPath.toString(), domain,
                    emailProtocol, provider);
        }
    }

    /**
     * Header fetching starts for every sign-in type. The full flow clears the mail screens, marks
     * the mail step done on SignInFragment, and adds the folder list hidden, which later calls
     * setRefreshing. The permissions flow syncs folders and finishes without setting a result.
     * Other types only fetch headers.
     */
    private void onAccountReady(long accountId) {
        MailTask.fetchAccountHeaders(this, accountId);

        switch (signInType) {
            case SIGN_IN_TYPE_ALL:
                // popBackStackImmediate() is called a second time only when the mail sign-in screen
                // is still in the container after the first call.
                getSupportFragmentManager().popBackStackImmediate();

                // For example, with the stack SignIn, MailSignIn, AccountSettings, the first pop
                // leaves MailSignIn on top, so a second pop returns to SignInFragment.
                if (isFragmentShowing(TAG_MAIL_SIGN_IN_FRAGMENT)) {
                    getSupportFragmentManager().popBackStackImmediate();
                }

                getSupportActionBar().hide();

                // This is null whenever another fragment is on top of the container, in which case
                // the completion state is not shown.
                SignInFragment signInFragment = getSignInFragment();
                if (signInFragment != null) {
                    EmailAccount emailAccount = DatabaseManager.getInstance(this).getEmailAccount(
                            accountId);
                    String accountEmail = emailAccount != null ? emailAccount.getEmail() : "";
                    signInFragment.showMailSignInComplete(accountEmail);
                }

                // The folder list is added hidden and without a back stack entry, so back never
                // reveals it. onContinue and resumeOnboarding later make it visible through
                // detachFragmentByTag.
                EmailFolderListFragment fragment = EmailFolderListFragment.newInstance(accountId,
                        1);
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment,
                        EmailFolderListFragment.LOG_TAG).hide(fragment).commit();
                break;
            // The folder sync starts before finish, so the caller returns with no result and the
            // sync continues in the task.
            case SIGN_IN_TYPE_PERMISSIONS:
                MailTask.syncFolders(this, accountId);
                finish();
                break;
        }
    }

    /**
     * A null AccountInfo is ignored, so any earlier name and email stay. These values prefill
     * MailSignInFragment and fill the inbox dialog message.
     */
    private void applyAccountInfo(AccountInfo accountInfo) {
        if (accountInfo != null) {
            CrashReporter.setUserInfo(accountInfo);

            accountName = accountInfo.getDisplayName();
            accountEmail = accountInfo.getEmail();
        }
    }

    /**
     * Callback handler for CRM service responses.
     */
    private class CrmCallbackHandler extends CrmHelper.CrmEventAdapter {
        /**
         * Any status other than -1 only dismisses the progress dialog. With -1 the settings are
         * stored. The full flow then requests the version only when the settings are unavailable.
         * The welcome flow adds the welcome screen, or finishes when no welcome is needed.
         */
        @Override
        public void onPreferencesReceived(int status, Preferences preferences) {
            logDebug("onPreferencesReceived: status = " + status);

            if (status == -1) {
                SignInActivity.this.emailSettings = preferences.getEmailSettings();

                if (signInType == SIGN_IN_TYPE_ALL) {
                    if (!SignInActivity.this.emailSettings.isAvailable()) {
                        CrmServiceTask.requestVersion(SignInActivity.this);
                    }
                } else if (signInType == SIGN_IN_TYPE_WELCOME) {
                    // The welcome screen is added only while getBackStackEntryCount() reports zero.
                    // A repeated preferences callback otherwise only logs and leaves the current
                    // screen in place.
                    if (SignInActivity.this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        final String title = SignInActivity.this
                                .getString(R.string.welcome_title_new);

                        // In the welcome flow, onCreate already set setupComplete, so when no
                        // welcome is needed this finishes with RESULT_OK straight away.
                        if (!SignInActivity.this.showAuthSettingsOrWelcome(SignInActivity.this,
                                preferences, title)) {
                            finishIfOnboardingComplete();
                        }
                    } else {
                        logDebug("fragment already is attached");
                    }
                }
            } else {
                dismissCrmSignInDialog();
            }
        }

        /**
         * Only a status of -1 applies the received info; other statuses leave the name and email
         * unchanged.
         */
        @Override
        public void onAccountInfoReceived(int status, AccountInfo accountInfo) {
            if (status == -1) {
                logDebug("onAccountInfoReceived: " + status);

                applyAccountInfo(accountInfo);
            }
        }

        /**
         * The type is reset to 4 first, so a failed lookup or an unrecognised provider never keeps
         * an earlier value. For example, "Office365" gives 3, "GOOGLE" gives 0, and any other name
         * gives 4. The value is used the next time continueWithEmailSettings gets null.
         */
        @Override
        public void onMxlookupComplete(int status, String provider) {
            SignInActivity.this.accountType = 4;

            if (status == -1 && provider != null) {
                if (provider.equalsIgnoreCase("google")) {
                    SignInActivity.this.accountType = 0;
                } else if (provider.equalsIgnoreCase("office365")) {
                    SignInActivity.this.accountType = 3;
                }
            }
        }

        /**
         * SignInFragment is refreshed and phone state permission is requested on every callback.
         * With a record, back is blocked, the click-to-call prompt is pushed, and a reset plus
         * object fields for that record type are requested. The progress dialog is always
         * dismissed, and because backDisabled is now true the final update hides the action bar.
         */
        @Override
        public void onCallIntentReceived(int status, String recordId, String recordType) {
            refreshSignInFragment();

            if (status == -1 && recordId != null && recordType != null) {
                logDebug("call intent exists, personId = " + recordId + ", recordType = "
                        + recordType);

                SignInActivity.this.backDisabled = true;

                Fragment fragment = ClickToCallFragment2.newInstance(recordId);

                replaceFragment(fragment, ClickToCallFragment2.LOG_TAG, true);
                updateFragmentAndActionBar(SignInActivity.this);

                CrmServiceTask.requestReset(SignInActivity.this);
                CrmServiceTask.requestObjectFields(SignInActivity.this, recordType);
            } else {
                logDebug("call intent does not exist, personId = " + recordId);
            }

            SignInActivity.this.dismissCrmSignInDialog();
            SignInActivity.this.updateFragmentAndActionBar(SignInActivity.this);
        }
    }

    /**
     * The progress dialog cannot be cancelled, so it stays until onPreferencesReceived with a
     * failing status or onCallIntentReceived dismisses it.
     */
    private void showCrmSignInDialog() {
        DialogFragment dialog = MessageDialogFragment.newProgressDialog(null,
                getString(R.string.dialog_email_settings));
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), TAG_CRM_SIGN_IN_DIALOG);
    }

    /**
     * The lookup is by tag and does nothing when the dialog is not present.
     */
    private void dismissCrmSignInDialog() {
        DialogFragment dialog = (DialogFragment) findFragment(TAG_CRM_SIGN_IN_DIALOG);

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onNext() {
        // Back is re-enabled before the click-to-call prompt is popped, so the screen underneath
        // behaves normally again.
        backDisabled = false;
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onContinue() {
        // Back is blocked and SignInFragment is removed. With no folder list present, meaning no
        // mail account was added, the setup step counts as done. When the welcome screen is not
        // needed, object fields are requested, and if onboarding still is not complete the hidden
        // folder list is shown; otherwise the welcome screen's own callback continues the flow.
        backDisabled = true;

        removeFragmentByTag(SignInFragment.TAG);

        if (getSupportFragmentManager().findFragmentByTag(EmailFolderListFragment.LOG_TAG) == null) {
            setupComplete = true;
        }

        final Preferences preferences = CrmDatabaseManager.getInstance(this).getPreferences();
        final String title = getString(R.string.welcome_title_new);

        DeviceRegistration.register(this);

        if (!showAuthSettingsOrWelcome(this, preferences, title)) {
            CrmServiceTask.requestObjectFields(this, null);
            if (!finishIfOnboardingComplete()) {
                detachFragmentByTag(EmailFolderListFragment.LOG_TAG);
            }
        }
    }

    @Override
    public void onCall(String id) {
        // The click-to-call activity opens for the record with call logging off. A setup reminder
        // is scheduled with 3600000L, and setRefreshing cancels it. The prompt is then popped with
        // back enabled.
        Intent intent = new Intent(this, ClickToCallActivity.class);
        intent.putExtra("extraRecordId", id);
        intent.putExtra("extraIsLogCallEnabled", false);
        startActivity(intent);

        NotificationReceiver.scheduleSetupReminder(this, 3600000L);

        backDisabled = false;
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Asks whether the e-mail settings received from the CRM should be used.
     */
    private void showInboxSetupDialog() {
        // The listener is set on this dialog instance. A dialog recreated by the FragmentManager
        // loses it, which is why onCreate sets it again under the same tag.
        final DialogFragment dialog = MessageDialogFragment.newButtonDialog(
                getString(R.string.dialog_inbox_setup_title), getString(
                        R.string.dialog_inbox_setup_message, accountEmail),
                getString(R.string.button_yes), null, getString(R.string.button_no));
        ( (MessageDialogFragment) dialog ).setOnButtonListener(this);
        final String tag = TAG_INBOX_SETUP_DIALOG;
        dialog.show(getSupportFragmentManager(), tag);
    }

    /**
     * The commit is asynchronous, so the fragment can still be found until the transaction runs,
     * unlike in replaceFragment and addFragment, which execute pending transactions immediately.
     */
    protected void removeFragmentByTag(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);

        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * The four animations cover entering and exiting going forward and when popped.
     * executePendingTransactions makes the new fragment current at once, so an
     * updateFragmentAndActionBar call right after sees its tag. The menu is invalidated so the
     * Next item is evaluated again.
     */
    protected void replaceFragment(Fragment fragment, String tag, boolean enableTransition) {
        logDebug("replaceFragment: tag = " + tag);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        if (enableTransition) {
            transaction.setCustomAnimations(
                    R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left,
                    R.anim.exit_to_right);
        }
        transaction.addToBackStack(null)
                .replace(R.id.container, fragment, tag);

        transaction.commit();
        fm.executePendingTransactions();

        invalidateOptionsMenu();
    }

    /**
     * Makes the tagged fragment visible with show(); this is used to reveal the folder list that
     * onAccountReady added hidden. It does nothing when no fragment has the tag.
     */
    protected void detachFragmentByTag(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);

        if (fragment != null) {
            fm.beginTransaction().show(fragment).commit();
        }
    }

    /**
     * There is no back stack entry, so this fragment is the root screen. The transaction executes
     * immediately, so the updateFragmentAndActionBar call in onCreate already sees it.
     */
    protected void addFragment(Fragment fragment, String tag) {
        logDebug("addFragment: tag = " + tag);

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(R.id.container, fragment, tag).commit();
        fm.executePendingTransactions();
    }

    /**
     * Compares only the tag of the fragment that findFragmentById returns for the container,
     * ignoring case. A null tag, or no fragment at all, gives false.
     */
    protected boolean isFragmentShowing(String tag) {
        boolean showing = false;

        if (tag != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment != null) {
                showing = tag.equalsIgnoreCase(fragment.getTag());
            }
        }

        return showing;
    }

    private static void logDebug(String message) {
    }

    /**
     * The cast happens only after the tag check, so any other fragment on top gives null.
     */
    private SignInFragment getSignInFragment() {
        SignInFragment fragment = null;

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f != null && SignInFragment.TAG.equalsIgnoreCase(f.getTag())) {
            fragment = (SignInFragment) f;
        }

        return fragment;
    }

    /**
     * Both the calendar and the phone state permission requests go through PermissionUtils, but
     * only the calendar result is handled in onActivityResult.
     */
    private void refreshSignInFragment() {
        SignInFragment fragment = getSignInFragment();
        if (fragment != null) {
            fragment.showCrmSignInComplete();
        }

        PermissionUtils.requestPermission(this, REQUEST_PERMISSION_READ_PHONE_STATE,
                PermissionUtils.getReadPhoneStatePermission());
    }

    /**
     * In the full flow, if onboarding is not complete, the welcome screen is popped and the hidden
     * folder list is shown. In the welcome flow, setupComplete comes from onCreate and
     * welcomeComplete from onWelcomeComplete, so this finishes.
     */
    private void resumeOnboarding() {
        if (signInType == SIGN_IN_TYPE_ALL) {
            if (!finishIfOnboardingComplete()) {
                getSupportFragmentManager().popBackStackImmediate();
                getSupportActionBar().hide();
                detachFragmentByTag(EmailFolderListFragment.LOG_TAG);
            }
        } else if (signInType == SIGN_IN_TYPE_WELCOME) {
            finishIfOnboardingComplete();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PERMISSION_READ_CALENDAR:
                // The reminder sync is scheduled only when access was granted, but onboarding
                // resumes either way.
                if (PermissionUtils.isAccessGranted(resultCode, data)) {
                    CrmMeetingRemindersService.scheduleRepeatingSync(this);
                }

                resumeOnboarding();
                break;
            case REQUEST_CRM_SIGN_IN:
            case REQUEST_CRM_SIGN_IN_TEST:
                // Success needs both RESULT_OK and a live CRM session. Cached account info is
                // applied, setup and sync status are requested, and the progress dialog stays up
                // until a CRM callback dismisses it. RESULT_OK without a session only logs.
                if (resultCode == RESULT_OK && CrmHelper.isSignedIn(this)) {
                    AccountInfo accountInfo = CrmServiceTask.loadAccountInfo(this);
                    applyAccountInfo(accountInfo);

                    CrmServiceTask.requestAccountSetup(this);
                    CrmServiceTask.requestSyncStatus(this);

                    getSupportActionBar().show();

                    showCrmSignInDialog();
                } else if (resultCode != RESULT_OK) {
                    logDebug("REQUEST_CRM_SIGN_IN: invalid result code = " + resultCode);

                    SignInFragment fragment = getSignInFragment();

                    if (requestCode == REQUEST_CRM_SIGN_IN_TEST) {
                        if (fragment != null) {
                            fragment.showInvalidLicense();
                        }
                    } else {
                        if (fragment != null) {
                            fragment.showWelcome();
                        }
                    }
                } else {
                    logDebug("REQUEST_CRM_SIGN_IN: no session");
                }
                break;
            case REQUEST_OAUTH: {
                logDebug("REQUEST_OAUTH: resultCode = " + resultCode);

                // An OAuth result is applied only while that fragment exists. RESULT_OK starts
                // authentication with the returned extras, RESULT_CANCELED resets it, and any
                // other code is ignored.
                OAuthFragment fragment = (OAuthFragment) findFragment(TAG_AUTH_SETTINGS_FRAGMENT);

                if (fragment != null) {
                    if (resultCode == RESULT_OK) {
                        String userCode = data.getStringExtra("resultPrimaryId");
                        String provider = data.getStringExtra("resultPlatform");

                        logDebug(
                                "REQUEST_OAUTH: primaryId = " + userCode + ", platform = "
                                        + provider);

                        fragment.startAuthentication(userCode, provider);
                    } else if (resultCode == RESULT_CANCELED) {
                        fragment.resetAuth();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While backDisabled is true, the press is swallowed entirely, and even the keyboard is
        // left open.
        if (backDisabled) {
            return;
        } else {
            final View view = getCurrentFocus();
            if (view != null) {
                KeyboardHelper.hideKeyboard(this, view);
            }
        }

        logDebug("onBackPressed: backStack = " + getSupportFragmentManager().getBackStackEntryCount());

        super.onBackPressed();

        // After the pop, an empty stack restyles the root in the full flow and closes the welcome
        // flow. Otherwise the new top decides: the welcome screen hides the bar and blocks back
        // again, so it cannot be popped, and the account selection screen only refreshes the menu.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (signInType == SIGN_IN_TYPE_ALL) {
                updateFragmentAndActionBar(this);
            } else if (signInType == SIGN_IN_TYPE_WELCOME) {
                finish();
            }
        } else {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);

            if (f != null) {
                String tag = f.getTag();

                if (TAG_AUTH_SETTINGS_FRAGMENT.equalsIgnoreCase(tag)) {
                    getSupportActionBar().hide();
                    backDisabled = true;
                    invalidateOptionsMenu();
                } else if ("AccountSelectionFragment".equalsIgnoreCase(tag)) {
                    invalidateOptionsMenu();
                } else {
                    updateFragmentAndActionBar(this);
                }

                if (f instanceof BaseFragment) {
                    ( (BaseFragment) f ).restoreTitle();
                }
            }
        }
    }

    /**
     * The first matching rule wins. backDisabled and the welcome flow both hide the bar whatever
     * fragment is showing, and only after those checks does the current fragment's tag choose the
     * title, the home button and the bar's visibility.
     */
    private void updateFragmentAndActionBar(Context context) {
        if (backDisabled) {
            getSupportActionBar().hide();
        } else if (signInType == SIGN_IN_TYPE_WELCOME) {
            getSupportActionBar().hide();
        } else if (isFragmentShowing(TAG_MAIL_SIGN_IN_FRAGMENT)) {
            logDebug("MailSignInFragment");
            setHomeEnabled(true);
            setTitle(R.string.title_mail_sign_in);
            getSupportActionBar().show();
        } else if (isFragmentShowing(SignInFragment.TAG)) {
            logDebug("SignInFragment");
            setTitle(null);
            setHomeEnabled(false);
            getSupportActionBar().hide();
        } else if (isFragmentShowing(AccountSettingsBaseFragment.TAG)) {
            logDebug("AccountSettingsFragment");
            setHomeEnabled(true);
            setTitle(R.string.title_advanced_settings);
            getSupportActionBar().show();
        } else if (isFragmentShowing(ClickToCallFragment2.LOG_TAG)) {
            logDebug("ClickToCallPromptFragment");
            setHomeEnabled(false);
            getSupportActionBar().hide();
        } else {
            logDebug("other");
            setHomeEnabled(true);
            getSupportActionBar().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On a fresh start the sign-in type chooses the first screen. On recreation the
        // FragmentManager restores the fragments and only the fields are read back. signInType is
        // read from the intent on every run.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setTitle(R.string.title_account_setup);
        setNavigationIconRes(0);
        setPermissionCheckEnabled(false);

        providerPath = new StringBuilder();

        Intent intent = getIntent();
        signInType = intent.getIntExtra(EXTRA_SIGN_IN_TYPE, SIGN_IN_TYPE_ALL);

        if (savedInstanceState == null) {
            accountType = 0;

            if (signInType == SIGN_IN_TYPE_ALL) {
                final Fragment fragment = SignInFragment
                        .newInstance(true, CrmHelper.isSignedIn(this));
                addFragment(fragment, SignInFragment.TAG);
            } else if (signInType == SIGN_IN_TYPE_LIGHT) {
                final Fragment fragment = SignInFragment.newInstance(false, false);
                addFragment(fragment, SignInFragment.TAG);
            } else if (signInType == SIGN_IN_TYPE_PERMISSIONS) {
                providerPath
                        .append(MailSignInFragment.getAccountTypeLabel(this, accountType));

                // accountType was just set to 0, so both the label and the fragment use type 0.
                final Fragment fragment = MailSignInFragment.newInstance(accountType);
                addFragment(fragment, TAG_MAIL_SIGN_IN_FRAGMENT);
            } else if (signInType == SIGN_IN_TYPE_WELCOME) {
                logDebug("welcome screen: backStack = " + getSupportFragmentManager().getBackStackEntryCount());

                // The welcome flow has no mail step, so setup counts as done. Back is blocked, and
                // the welcome screen is added later by onPreferencesReceived after onStart's
                // requests.
                setupComplete = true;
                backDisabled = true;
            }
        } else {
            setHomeEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
            accountType = savedInstanceState.getInt(STATE_ACCOUNT_TYPE);
            accountName = savedInstanceState.getString(STATE_NAME);
            accountEmail = savedInstanceState.getString(STATE_EMAIL);
            setupComplete = savedInstanceState.getBoolean(STATE_SETUP_COMPLETE);
            welcomeComplete = savedInstanceState.getBoolean(STATE_WELCOME_COMPLETE);
            backDisabled = savedInstanceState.getBoolean(STATE_BACK_DISABLED);
            emailSettings = savedInstanceState
                    .getParcelable(STATE_EMAIL_SETTINGS);
        }

        updateFragmentAndActionBar(this);

        // Resume listening to button taps
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_INBOX_SETUP_DIALOG);
        // The dialog was recreated without its listener, because setOnButtonListener acts on one
        // instance only.
        if (fragment != null && fragment instanceof MessageDialogFragment) {
            ( (MessageDialogFragment) fragment ).setOnButtonListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keys shared by onSaveInstanceState and the recreation branch of onCreate.
     */
    private static final String STATE_ACCOUNT_TYPE = "stateAccountType";
    private static final String STATE_NAME = "stateName";
    private static final String STATE_EMAIL = "stateEmail";
    private static final String STATE_SETUP_COMPLETE = "stateSetupComplete";
    private static final String STATE_WELCOME_COMPLETE = "stateWelcomeComplete";
    private static final String STATE_BACK_DISABLED = "stateBackDisabled";
    private static final String STATE_EMAIL_SETTINGS = "stateEmailSettings";
    /**
     * Holds the "/"-separated analytics path built by continueWithEmailSettings and
     * onSignInResult. It is created empty in onCreate and not written to the saved state.
     */
    private StringBuilder providerPath;
    private int signInType;
    /**
     * Kept so that onStop unregisters the same receiver instance that onStart registered.
     */
    private CrmServiceReceiver serviceReceiver;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // emailSettings may be null here, and in that case onCreate reads null back and onStart
        // asks for account setup again.
        outState.putInt(STATE_ACCOUNT_TYPE, accountType);
        outState.putString(STATE_NAME, accountName);
        outState.putString(STATE_EMAIL, accountEmail);
        outState.putBoolean(STATE_SETUP_COMPLETE, setupComplete);
        outState.putBoolean(STATE_WELCOME_COMPLETE, welcomeComplete);
        outState.putBoolean(STATE_BACK_DISABLED, backDisabled);
        outState.putParcelable(STATE_EMAIL_SETTINGS, emailSettings);

        super.onSaveInstanceState(outState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new receiver and handler are created on every start and paired with the unregister
        // call in onStop, so CRM callbacks arrive only between onStart and onStop.
        CrmHelper.registerReceiver(this, serviceReceiver = new CrmServiceReceiver(
                new CrmCallbackHandler()));

        if (signInType == SIGN_IN_TYPE_ALL) {
            // When signed in, the cached account info is applied, and setup is requested only when
            // no email settings are held yet, so settings restored from saved state skip the
            // request.
            if (CrmHelper.isSignedIn(this)) {
                AccountInfo accountInfo = CrmServiceTask.loadAccountInfo(this);
                applyAccountInfo(accountInfo);

                if (emailSettings == null) {
                    CrmServiceTask.requestAccountSetup(this);
                }
            }
        } else if (signInType == SIGN_IN_TYPE_WELCOME) {
            // The welcome flow asks for a refresh and setup on every start. The resulting
            // preferences callback adds the welcome screen only while the back stack is empty.
            CrmServiceTask.requestRefresh(this);
            CrmServiceTask.requestAccountSetup(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregisters the receiver from onStart, so callbacks arriving while stopped are not
        // handled here.
        CrmHelper.unregisterReceiver(this, serviceReceiver);
    }

    @Override
    public void onAccountSaveRequested(long accountId, boolean preserveFolders) {
        // Saved account settings take the same path as a successful sign-in, including the back
        // stack pops and the hidden folder list in the full flow.
        onAccountReady(accountId);
    }

    @Override
    public void onAccountRemoveRequested(long accountId, boolean success) {
    }
}
