/*
 * Runs a CRM sign-in. onCreate opens the sign-in URL in a custom tab, or in any browser if no
 * custom-tabs provider is found, and the redirect comes back through onNewIntent. A redirect whose
 * host and query give a non-zero session type is stored, starts refresh and account-setup requests
 * and shows a progress dialog. Events from those requests reach SignInCallback through the
 * receiver registered in onCreate and unregistered in onDestroy. Account and plan events request
 * calendar permission, whose result may schedule meeting reminders and ends the activity with
 * RESULT_OK unless this is a reauthorization; a config event always ends it with RESULT_OK.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmMeetingRemindersService;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.CrmSyncJobService;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.customtabs.CustomTabsHelper;

import unnamed.AppPreferences;
import unnamed.CrashReporter;
import unnamed.MessageDialogFragment;
import unnamed.PermissionUtils;

public class CrmSignInActivity extends BaseActivity
{
    private static final String LOG_TAG = CrmSignInActivity.class.getSimpleName();

    private static final int REQUEST_CALENDAR_PERMISSION = 1;
    /**
     * Session type that marks a reauthorization, compared with the value queryHost returns.
     */
    private static final int REAUTHORIZE_SESSION_TYPE = 16;
    private static final String CRM_SIGN_IN_FRAGMENT_TAG = "crmSignInDialog";

    private class SignInCallback extends CrmHelper.CrmEventAdapter {
        @Override
        public void onAccountInfoReceived(int code, AccountInfo accountInfo) {
            log("onAccountInfoReceived: " + code);
            // User info goes to the crash reporter only for code -1 with non-null info; calendar
            // permission is requested either way.
            if (code == -1 && accountInfo != null) {
                CrashReporter.setUserInfo(accountInfo);
            }

            PermissionUtils.requestPermission(CrmSignInActivity.this,
                REQUEST_CALENDAR_PERMISSION,
                PermissionUtils.getReadCalendarPermission());
        }

        @Override
        public void onConfigReceived(int code, ConfigItem configItem) {
            log("onConfigReceived: " + code);
            // Closes the progress dialog and finishes with RESULT_OK whatever the code is.
            dismissSignInDialog();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onPlanReceived(int code, Plan plan) {
            log("onPlanReceived: " + code);

            // Sync jobs are scheduled only for code -1. Account info is then loaded from storage
            // and, if present, reported and followed by the calendar permission request.
            if (code == -1) {
                CrmSyncJobService.scheduleSyncJobs(CrmSignInActivity.this);
            }

            AccountInfo info = CrmServiceTask
                .loadAccountInfo(CrmSignInActivity.this);

            if (info != null) {
                log("account info: " + info.toString());
                CrashReporter.setUserInfo(info);

                PermissionUtils.requestPermission(CrmSignInActivity.this,
                    REQUEST_CALENDAR_PERMISSION,
                    PermissionUtils.getReadCalendarPermission());
            }
        }
    }

    private CrmServiceReceiver serviceReceiver;

    private int signInType;

    /**
     * Set in onStop below Android Q and cleared only when onNewIntent receives a URI; onStart
     * finishes as cancelled while it is set.
     */
    private boolean abandonedOnStop;
    /**
     * True when the last redirect carried the reauthorization session type; the
     * calendar-permission result then leaves the activity open.
     */
    private boolean isReauthorization;

    private void dismissSignInDialog()
    {
        DialogFragment dialog = (DialogFragment) findFragment(CRM_SIGN_IN_FRAGMENT_TAG);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showSignInDialog()
    {
        DialogFragment dialog = MessageDialogFragment.newProgressDialog(null,
            getString(R.string.dialog_signing_in));
        // Not cancelable, so it stays until dismissSignInDialog runs from a config event or the
        // permission result.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), CRM_SIGN_IN_FRAGMENT_TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CALENDAR_PERMISSION) {
            if (PermissionUtils.isAccessGranted(resultCode, data)) {
                CrmMeetingRemindersService.scheduleRepeatingSync(this);
            }

            if (!isReauthorization) {
                dismissSignInDialog();
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        getSupportActionBar().hide();
        setPermissionCheckEnabled(false);

        CrmHelper.registerReceiver(this, serviceReceiver =
            new CrmServiceReceiver(new SignInCallback()));

        // Both extras default to 0 when absent.
        int sessionType = getIntent().getIntExtra("extraSessionType", 0);
        signInType = getIntent().getIntExtra("extraSignInType", 0);

        String url = CrmHelper.getSignInUrl(this, sessionType, signInType);
        log("onCreate: url = " + url + ", sessionType = " + sessionType);

        String customTabsPackage = CustomTabsHelper.getCustomTabsPackage(this);

        // Without a custom-tabs provider, the plain view intent starts only if some app resolves
        // it; otherwise nothing opens and the activity waits.
        if (customTabsPackage != null) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(this, R.color.action_bar_gray))
                .setStartAnimations(this, R.anim.enter_from_right, R.anim.exit_to_left)
                .setExitAnimations(this, R.anim.enter_from_left, R.anim.exit_to_right)
                .build();
            // Runs the tab in a new task and keeps it out of the history.
            customTabsIntent.intent.setFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
            );
            customTabsIntent.launchUrl(this, Uri.parse(url));
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        log("onDestroy");
        CrmHelper.unregisterReceiver(this, serviceReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        android.net.Uri data = intent.getData();

        if (data != null) {
            abandonedOnStop = false;
            int sessionType = CrmServiceTask.queryHost(this, data.getHost(),
                data.getQuery());

            log("onNewIntent: uri = " + data.toString() +
                ", sessiontType = " + sessionType);

            // A zero session type means the redirect was not accepted: a failure toast is shown
            // and the activity finishes without setting a result.
            if (sessionType != 0) {
                AppPreferences prefs = AppPreferences.getInstance(this);
                prefs.setLastSessionType(sessionType).commit();
                isReauthorization = (sessionType == REAUTHORIZE_SESSION_TYPE);
                // A reauthorization also stores the sign-in type from onCreate and requests all
                // items and object fields.
                if (isReauthorization) {
                    prefs.setCrmSignInType(signInType).commit();
                }

                CrmServiceTask.requestRefresh(this);

                CrmServiceTask.requestAccountSetup(this);

                if (isReauthorization) {
                    CrmServiceTask.requestShowAllItems(this, false);
                    CrmServiceTask.requestObjectFields(this, null);
                }
                showSignInDialog();
            }
            else {
                Toast.makeText(this, R.string.crm_settings_sign_in_fail,
                    Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        log("onStart");

        if (abandonedOnStop) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("onStop");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            abandonedOnStop = true;
        }
    }

    // Debug logging is compiled out
    private static void log(String message) {}
}
