/*
 * Shows the CRM settings menu and sends each tapped row to the host activity through
 * CrmSettingsCallbacks. onCreateView builds the rows and hides those the current plan permissions
 * or the account role do not allow. The Preferences passed to most callbacks are cached from
 * onPreferencesReceived and onPreferencesUpdated, and those rows do nothing until a copy has
 * arrived. Email Sync and Calendar Sync may first require sign-in through SignInLauncher; the
 * chosen target is stored as a function id and resumed in onActivityResult. onResume requests
 * account setup, and onAccountInfoReceived can later reveal the record menu that onCreateView hid.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Plan.Permission;
import com.garnelin.cirrusinsight.crm.database.Preferences;

import unnamed.SignInLauncher;

public class CrmSettingsFragment extends CrmErrorFragment
        implements OnClickListener {
    /**
     * Implemented by the host activity, which onAttach enforces; each method opens one settings
     * screen, and those taking Preferences get the copy cached in this fragment.
     */
    public interface CrmSettingsCallbacks {
        void openAccountInfo();

        void openRecordMenu();

        void openEmailSync(Preferences preferences);

        void openCalendarSync(Preferences preferences);

        void openApplicationPreferences(Preferences preferences);

        void openEmailTracking(Preferences preferences);

        void openSignatureExtraction(Preferences preferences);

        void openAts(Preferences preferences);

        void openMeetingReminders();
    }

    private static final String TAG = CrmSettingsFragment.class
            .getSimpleName();
    /**
     * Set in onAttach, so every click handler assumes the fragment is attached.
     */
    private CrmSettingsCallbacks callbacks;
    /**
     * Stays null until onPreferencesReceived reports status -1 or onPreferencesUpdated reloads it
     * from the database; while null, rows that need it ignore taps.
     */
    private Preferences preferences;
    /**
     * Created in onCreate with request code 1, the same code onActivityResult checks for, and it
     * carries the function id that decides which screen opens after sign-in.
     */
    private SignInLauncher signInHelper;
    /**
     * Kept as a field, unlike the other rows, so onAccountInfoReceived can make it visible after
     * the view is built.
     */
    private View recordMenuView;

    @Override
    public void onResume() {
        super.onResume();

        setTitleResource(R.string.title_crm_settings);

        // Runs on every resume, so the account data behind the record menu is refreshed each time
        // the screen returns.
        CrmServiceTask.requestAccountSetup(getActivity());
    }

    protected boolean hasPermission(Plan.Permission permission) {
        return CrmHelper.isPermissionOn(getContext(), permission);
    }

    /**
     * A null accountInfo counts as no admin access, which keeps the record menu hidden until real
     * account data arrives.
     */
    protected boolean hasAdminAccess(AccountInfo accountInfo) {
        boolean hasAdminAccess = false;

        if (accountInfo != null) {
            hasAdminAccess =
                    accountInfo.hasMinimumAccess(AccountInfo.Role.ADMIN);
        }

        return hasAdminAccess;
    }

    /**
     * Plain negation of hasPermission, used where the code reads as a hiding condition.
     */
    protected boolean lacksPermission(Plan.Permission permission) {
        return !CrmHelper.isPermissionOn(getContext(), permission);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // check if request is to launch Email Sync or Calendar Sync
        if (requestCode == 1
                && resultCode == Activity.RESULT_OK && preferences != null) {
            // Function id 1 is set by the Email Sync row and 2 by the Calendar Sync row; any other
            // id does nothing.
            switch (signInHelper.getFunctionId()) {
                case 1: {
                    callbacks.openEmailSync(preferences);
                    break;
                }
                case 2: {
                    callbacks.openCalendarSync(preferences);
                    break;
                }
            }
        }
    }

    @Override
    public void onAccountInfoReceived(int status, AccountInfo accountInfo) {
        // Only shows the row and never hides it, so the hiding decision made in onCreateView
        // stands until admin access with NEW_RECORD_MENU is confirmed.
        if (canShowError(status) && hasAdminAccess(accountInfo)
                && !lacksPermission(Permission.NEW_RECORD_MENU)) {
            // the record menu is shown only to admin accounts
            if (recordMenuView != null) {
                recordMenuView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.crmAccountInfo: {
                callbacks.openAccountInfo();
                break;
            }
            case R.id.recordMenu: {
                Permission permission = Permission.NEW_RECORD_MENU;

                if (hasPermission(permission)) {
                    callbacks.openRecordMenu();
                } else {
                    // Without the permission the tap asks for it instead of opening the screen.
                    requestPermission(permission);
                }

                break;
            }
            case R.id.emailSyncSettings: {
                if (hasPermission(Plan.Permission.EMAIL_SYNC)) {
                    // Sign-in is checked only when the plan allows Email Sync; without that
                    // permission the tap does nothing.
                    if (!CrmHelper.isSignedIn(getActivity())) {
                        // mark that the user wants to launch Email Sync
                        // after signing in
                        signInHelper
                                .setFunctionId(1);

                        // show the dialog explaining why user must sign in
                        signInHelper
                                .showSignInDialog(R.string.crm_settings_email_sync,
                                        R.string.crm_sign_in_email_sync);
                    } else if (preferences != null) {
                        // Already signed in, so the screen opens at once, though only if
                        // preferences have arrived.
                        callbacks.openEmailSync(preferences);
                    }
                }

                break;
            }
            case R.id.calendarSyncSettings: {
                Permission permission = Plan.Permission.CALENDAR_SYNC;

                if (hasPermission(permission)) {
                    if (!CrmHelper.isSignedIn(getActivity())) {
                        // mark that the user wants to launch Calendar Sync
                        // after signing in
                        signInHelper
                                .setFunctionId(2);

                        // show the dialog explaining why user must sign in
                        signInHelper
                                .showSignInDialog(R.string.crm_settings_calendar,
                                        R.string.crm_sign_in_calendar_sync);
                    } else if (preferences != null) {
                        callbacks.openCalendarSync(preferences);
                    }
                } else {
                    // show the upgrade plan dialog
                    requestPermission(permission);
                }

                break;
            }
            case R.id.atsSettings: {
                Permission permission = Plan.Permission.AUTO_LOG;

                if (hasPermission(permission)) {
                    if (preferences != null) {
                        callbacks.openAts(preferences);
                    }
                } else {
                    // show the upgrade plan dialog
                    requestPermission(permission);
                }

                break;
            }
            case R.id.emailTrackSettings: {
                Permission permission = Plan.Permission.EMAIL_TRACKING;

                if (hasPermission(permission)) {
                    if (preferences != null) {
                        callbacks.openEmailTracking(preferences);
                    }
                } else {
                    // show the upgrade plan dialog
                    requestPermission(permission);
                }

                break;
            }
            case R.id.applicationPreferences: {
                if (preferences != null) {
                    callbacks.openApplicationPreferences(preferences);
                }

                break;
            }
            case R.id.signatureExtractionSettings: {
                Permission permission = Permission.SIGNATURE_EXTRACTION;

                if (hasPermission(permission)) {
                    if (preferences != null) {
                        callbacks.openSignatureExtraction(preferences);
                    }
                } else {
                    requestPermission(permission);
                }

                break;
            }
            case R.id.meetingRemindersSettings: {
                // Opens without a permission check and without preferences.
                callbacks.openMeetingReminders();
                break;
            }
        }
    }

    @Override
    public void onPreferencesReceived(int status, Preferences preferences) {
        // Any other status leaves the previously cached preferences in place.
        if (status == -1) {
            this.preferences = preferences;
        }

    }

    @Override
    public void onPreferencesUpdated(int status, String accountId) {
        if (status == -1) {
            // Reloads from the local database instead of using the accountId, so the cache matches
            // whatever the database now holds.
            preferences = CrmDatabaseManager.getInstance(getContext())
                    .getPreferences();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // Fails fast with a clearer message when the host does not implement the callbacks.
            callbacks = (CrmSettingsCallbacks)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CrmSettingsFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Built in onCreate, before the view exists, so the sign-in helper is ready by the time a
        // row can be tapped.
        signInHelper = new SignInLauncher(this, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crm_settings,
                container, false);
        // CRM account info
        View accountInfoView = setupSettingFieldNoText(view,
                R.id.crmAccountInfo, R.string.crm_settings_account_info,
                true);
        // Application Preferences option
        View appPreferencesView = setupSettingFieldNoText(view,
                R.id.applicationPreferences,
                R.string.crm_settings_app_preferences, false);
        // Email Track option
        View emailTrackView = setupSettingFieldNoText(view,
                R.id.emailTrackSettings,
                R.string.crm_settings_email_tracking, true);
        // Calendar Sync option
        View calendarSyncView = setupSettingFieldNoText(view,
                R.id.calendarSyncSettings, R.string.crm_settings_calendar,
                false);
        // Email Sync option
        View emailSyncView = setupSettingFieldNoText(view,
                R.id.emailSyncSettings, R.string.crm_settings_email_sync,
                false);
        // Meeting Reminders
        View meetingRemindersView = setupSettingFieldNoText(view,
                R.id.meetingRemindersSettings,
                R.string.crm_settings_meeting_reminders, true);
        // ATS Settings
        View atsView = setupSettingFieldNoText(view, R.id.atsSettings,
                R.string.crm_settings_ats, false);
        // Signature Extraction Settings
        View signatureExtractionView = setupSettingFieldNoText(view,
                R.id.signatureExtractionSettings,
                R.string.title_signature_extraction, false);
        // Record type selector
        recordMenuView = setupSettingFieldNoText(view,
                R.id.recordMenu, R.string.settings_record_menu, true);

        // All nine rows share this fragment's onClick, which switches on the view id.
        accountInfoView.setOnClickListener(this);
        appPreferencesView.setOnClickListener(this);
        emailTrackView.setOnClickListener(this);
        calendarSyncView.setOnClickListener(this);
        emailSyncView.setOnClickListener(this);
        meetingRemindersView.setOnClickListener(this);
        atsView.setOnClickListener(this);
        signatureExtractionView.setOnClickListener(this);
        recordMenuView.setOnClickListener(this);

        // The row stays visible only while EMAIL_TRACKING is on.
        if (lacksPermission(Permission.EMAIL_TRACKING)) {
            emailTrackView.setVisibility(View.GONE);
        }

        if (lacksPermission(Permission.CALENDAR_SYNC)) {
            calendarSyncView.setVisibility(View.GONE);
        }

        // With EMAIL_SYNC on, the Email Sync row shows and ATS is hidden. With it off, Email Sync
        // is hidden and ATS shows only if AUTO_LOG is on, so at most one of the two rows is
        // visible.
        if (!hasPermission(Permission.EMAIL_SYNC)) {
            emailSyncView.setVisibility(View.GONE);

            if (lacksPermission(Permission.AUTO_LOG)) {
                atsView.setVisibility(View.GONE);
            }
        } else {
            // ATS settings are not shown when Email Sync is available
            atsView.setVisibility(View.GONE);
        }

        if (!hasPermission(Permission.SIGNATURE_EXTRACTION)) {
            signatureExtractionView.setVisibility(View.GONE);
        }

        // Read locally here, so the first decision can rest on stale or missing account info;
        // onAccountInfoReceived corrects it once the request from onResume completes.
        AccountInfo accountInfo = CrmServiceTask.loadAccountInfo(getContext());

        // Both conditions must hold to keep the row: an admin account lacking NEW_RECORD_MENU, or
        // a non-admin holding it, still hides the row.
        if (!hasAdminAccess(accountInfo) || lacksPermission(Permission.NEW_RECORD_MENU)) {
            // the record menu is shown only to admin accounts
            recordMenuView.setVisibility(View.GONE);
        }

        return view;
    }
}
