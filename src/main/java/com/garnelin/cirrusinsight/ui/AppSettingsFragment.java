/*
 * Builds the app-wide settings screen, whose rows stay the same across mail accounts, and sends
 * the user's choices to the hosting activity through AppSettingsListener. onCreateView inflates
 * the layout and keeps the rows in fields. Each onResume then rebuilds the mail account list from
 * DatabaseManager and shows or hides rows by sign-in state and plan permissions in
 * setSignedInState, which needs onCreateView to have run first. A CRM refresh goes through three
 * dialogs linked by fragment tags: confirmation, then progress while CrmServiceTask requests run,
 * then completion when a result callback arrives. Scroll position is kept across pause and
 * recreation and reapplied after layout.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import unnamed.AccountAuthChecker;
import unnamed.AppPreferences;
import unnamed.DeleteAccountTask;
import unnamed.MessageDialogFragment;

/**
 * Expose the settings of the Application, various accounts, etc. Not related to any specific account.
 */
public class AppSettingsFragment extends CrmSettingsFragment implements View.OnClickListener,
        MessageDialogFragment.DialogButtonListener {

    private static final String TAG = AppSettingsFragment.class.toString();

    /**
     * Implemented by the host activity. Page numbers passed to openSettingsPage are plain ints
     * chosen in onClick, and onAccountSelected receives either a stored account's row id or the
     * add-account request from openAddAccount.
     */
    public interface AppSettingsListener {
        void openSettingsPage(int which);
        void onAccountSelected(long id, EmailAccount.AccountType type);
    }

    /**
     * Row views cached by onCreateView so setSignedInState can change their visibility later; each
     * is non-null only after onCreateView.
     */
    private View  crmAccountInfo;
    private View  applicationPreferences;
    private View  feedbackDivider;
    private LinearLayout existingAccountsContainer;
    private View  flightPlansHeader;
    private View  flightPlansSettings;
    private View  emailTrackSettings;
    private View  signatureExtractionSettings;
    private View  emailSyncSettings;
    private View  atsSettings;
    private View  calendarHeader;
    private View  calendarSyncSettings;

    private View  crmHeader;
    private View  recordMenu;
    private View  refreshCrmRow;
    private TextView signedInAsText;
    private TextView signOutButton;
    private TextView signInButton;
    private AppSettingsListener listener;

    /**
     * Scroll offset carried from onPause or the saved Bundle into onResume, which reapplies it and
     * then resets it to 0.
     */
    private int   scrollPosition;

    /**
     * Creates a new instance of the app settings fragment. Currently there are no parameters to pass
     * to the fragment upon construction.
     * @return the new instance of {@code AppSettingsFragment}
     */
    public static AppSettingsFragment newInstance() {
        return new AppSettingsFragment();
    }

    /**
     * The host activity must implement AppSettingsListener. Otherwise the cast fails and is
     * rethrown with a message naming the context, so the fragment never runs with a null listener.
     */
    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        try {
            listener = (AppSettingsListener) c;
        } catch (ClassCastException cce) {
            throw new ClassCastException(c.toString() + " must implement AppSettingsListener");
        }
    }

    /**
     * Update the app's UI to display the email account with the given {@code id}.
     * @param id the row id of the email account in the database to display
     *           in the Settings UI
     */
    private void selectAccount(long id, EmailAccount.AccountType type) {
        listener.onAccountSelected(id, type);
    }

    /**
     * Signals add-account through the same onAccountSelected callback, with id -1 and type IMAP
     * instead of a stored account's row id.
     */
    private void openAddAccount() {
        listener.onAccountSelected(-1, EmailAccount.AccountType.IMAP);
    }

    /**
     * Called on every onResume. Clearing the container first keeps repeated resumes from adding
     * duplicate rows. Each listed account adds two children, its email row and a divider.
     */
    private void populateAccounts() {
        existingAccountsContainer.removeAllViews();
        final DatabaseManager manager = DatabaseManager.getInstance(requireContext());
        for (final EmailAccount account : manager.getEmailAccounts()) {
            EmailAccount.AccountType type = account.getType();
            // Only OAUTH and GMAIL_API accounts are checked for a token; accounts of other types
            // are always listed.
            if (type == EmailAccount.AccountType.OAUTH || type == EmailAccount.AccountType.GMAIL_API) {
                final String authToken = AccountAuthChecker.getAuthToken(requireContext(), account.getEmail());
                if (authToken == null) {
                    // Accounts without a usable OAuth token are removed instead of listed
                    DeleteAccountTask deleteTask = DeleteAccountTask.newDeleteTask(requireContext(), account.getId());
                    deleteTask.execute();
                    continue;
                }
            }
            final TextView item = (TextView) LayoutInflater.from(requireContext()).inflate(
                    R.layout.account_settings_item,existingAccountsContainer, false);
            item.setText(account.getEmail());
            existingAccountsContainer.addView(item);
            View divider = LayoutInflater.from(requireContext()).inflate(R.layout.divider,
                    existingAccountsContainer, false);
            existingAccountsContainer.addView(divider);
            // The anonymous listener captures this loop's account, so each row reports its own id
            // and type.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAccount(account.getId(), account.getType());
                }
            });
        }
    }

    /**
     * Does nothing for a null section or a resource id of 0. Otherwise it makes the section's
     * header TextView visible, in case the layout hides it.
     */
    private void setSectionHeaderLabel(View section, int labelResId) {
        if (section != null && labelResId != 0) {
            final TextView header = (TextView) section.findViewById(R.id.sectionHeaderTextView);
            if (header != null) {
                header.setVisibility(View.VISIBLE);
                header.setText(labelResId);
            }
        }
    }

    /**
     * True only when the stored last session type equals 16. This adds the extra requests in
     * refreshCrmData and keeps onPreferencesReceived from closing the refresh progress.
     */
    private boolean isCrmOnlySession() {
        return AppPreferences.getInstance(getActivity()).getLastSessionType() == 16;
    }

    /**
     * Session type 1 selects the Google header string, and any other value, including 16, selects
     * the CRM header.
     */
    private int getSessionSettingsHeader() {
        final int sessionType = AppPreferences.getInstance(getActivity()).getLastSessionType();
        logDebug("getSessionSettingsHeader: sessionType = " + sessionType);
        final int headerId = (sessionType == 1) ?
                R.string.settings_google_header : R.string.settings_crm_header;
        return headerId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logDebug("onCreateView: savedInstanceState=" + (savedInstanceState != null));

        View view = inflater.inflate(R.layout.fragment_app_settings, container, false);
        setupHeading(view, R.id.settingsCiHeader, R.string.settings_cirrus_insight_header);
        crmAccountInfo = setupSettingFieldNoText(view, R.id.crmAccountInfo,
                R.string.crm_settings_account_info, true);
        crmAccountInfo.setOnClickListener(this);
        applicationPreferences = setupSettingFieldNoText(view, R.id.applicationPreferences,
                R.string.crm_settings_app_preferences, false);
        applicationPreferences.setOnClickListener(this);
        View feedbackAndSupport = setupSettingFieldNoText(view, R.id.feedbackAndSupport,
                R.string.settings_feedback_and_support, false);
        feedbackAndSupport.setOnClickListener(this);
        // The divider inside the feedback row is kept so setSignedInState can hide it along with
        // the signed-in rows above it.
        feedbackDivider = feedbackAndSupport.findViewById(R.id.sectionFieldDivider);

        setupHeading(view, R.id.settingsAccountsHeader, R.string.settings_accounts_header);
        existingAccountsContainer = (LinearLayout) view.findViewById(R.id.existingAccountsContainer);
        View addNewAccount = setupSettingFieldNoText(view, R.id.addNewAccount,
                R.string.settings_add_new_account, true);
        addNewAccount.setOnClickListener(this);

        setupHeading(view, R.id.settingsEmailHeader, R.string.settings_email_header);
        // The email settings row reuses the email section's header string as its label.
        View emailSettings = setupSettingFieldNoText(view, R.id.emailSettings,
                R.string.settings_email_header, true);
        emailSettings.setOnClickListener(this);
        emailTrackSettings = setupSettingFieldNoText(view, R.id.emailTrackSettings,
                R.string.crm_settings_email_tracking, false);
        emailTrackSettings.setOnClickListener(this);
        signatureExtractionSettings = setupSettingFieldNoText(view, R.id.signatureExtractionSettings,
                R.string.title_signature_extraction, false);
        signatureExtractionSettings.setOnClickListener(this);
        emailSyncSettings = setupSettingFieldNoText(view, R.id.emailSyncSettings,
                R.string.crm_settings_email_sync, false);
        emailSyncSettings.setOnClickListener(this);

        atsSettings = setupSettingFieldNoText(view, R.id.atsSettings,
                R.string.crm_settings_ats, false);
        atsSettings.setOnClickListener(this);

        // Flight plans
        flightPlansHeader = setupHeading(view, R.id.settingsFlightPlansHeader,
                R.string.settings_flight_plans_header);
        flightPlansSettings = setupSettingFieldNoText(view, R.id.flightPlansSettings,
                R.string.settings_flight_plans_settings, true);
        flightPlansSettings.setOnClickListener(this);

        // Meeting Reminders
        setupHeading(view, R.id.settingsMeetingsHeader, R.string.settings_meetings_header);
        View meetingRemindersSettings = setupSettingFieldNoText(view, R.id.meetingRemindersSettings,
                R.string.crm_settings_meeting_reminders, true);
        meetingRemindersSettings.setOnClickListener(this);

        calendarHeader = setupHeading(view, R.id.settingsCalendarHeader,
                R.string.settings_calendar_header);
        calendarSyncSettings = setupSettingFieldNoText(view, R.id.calendarSyncSettings,
                R.string.crm_settings_calendar, true);
        calendarSyncSettings.setOnClickListener(this);

        // The CRM header label depends on the session type at creation time; setSignedInState sets
        // it again on each resume in case the session type has changed.
        crmHeader = setupHeading(view, R.id.settingsCrmHeader, getSessionSettingsHeader());
        recordMenu = setupSettingFieldNoText(view, R.id.recordMenu,
                R.string.settings_record_menu, true);
        recordMenu.setOnClickListener(this);

        view.findViewById(R.id.refreshCrm).setOnClickListener(this);
        refreshCrmRow = view.findViewById(R.id.refreshCrmRow);
        signedInAsText = (TextView) view.findViewById(R.id.signedInAs);
        signOutButton = (TextView) view.findViewById(R.id.signOutButton);
        signOutButton.setOnClickListener(this);
        signInButton = (TextView) view.findViewById(R.id.signInButton);
        signInButton.setOnClickListener(this);

        // getInt returns 0 when the key is absent, and 0 means no scroll restore in onResume.
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("savedScrollPosition");
        }
        // A confirmation dialog that survives recreation still refers to the old fragment's
        // listener. Looking it up by the tag used in showRefreshConfirmation reattaches this
        // instance, so Proceed still starts a refresh.
        Fragment fragment = getParentFragmentManager().findFragmentByTag("fragmentTagRefreshConfirmation");
        if (fragment != null && fragment instanceof MessageDialogFragment) {
            ((MessageDialogFragment)fragment).setOnButtonListener(this);
        }
        return view;
    }

    private int toVisibility(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * Public, so callers must wait until onCreateView has filled the row fields. signedInAsText is
     * hidden when signed out but is not shown here; showSignedInAs controls it when signed in.
     */
    public void setSignedInState(boolean signedIn) {
        if (signedIn) {
            crmAccountInfo.setVisibility(View.VISIBLE);
            boolean preferencesEnabled = CrmHelper.isInsightSession(getActivity());
            int visibility = toVisibility(preferencesEnabled);
            applicationPreferences.setVisibility(visibility);
            feedbackDivider.setVisibility(View.VISIBLE);

            // Flight plans need the FLIGHT_PLANS and SALESFORCE permissions and an insight
            // session; missing any one hides both the header and the row.
            boolean permitted = hasPermission(Plan.Permission.FLIGHT_PLANS) &&
                    hasPermission(Plan.Permission.SALESFORCE) &&
                    preferencesEnabled;
            visibility = toVisibility(permitted);
            flightPlansHeader.setVisibility(visibility);
            flightPlansSettings.setVisibility(visibility);
            visibility = toVisibility(hasPermission(Plan.Permission.EMAIL_TRACKING));
            emailTrackSettings.setVisibility(visibility);
            visibility = toVisibility(hasPermission(Plan.Permission.SIGNATURE_EXTRACTION));
            signatureExtractionSettings.setVisibility(visibility);
            permitted = hasPermission(Plan.Permission.EMAIL_SYNC);
            visibility = toVisibility(permitted);
            emailSyncSettings.setVisibility(visibility);
            // The ats row is the alternative to email sync. If EMAIL_SYNC is granted, the sync row
            // shows and ats is GONE. If it is not granted, ats shows only when AUTO_LOG is
            // granted, so both rows can be hidden but never both shown.
            visibility = (visibility == View.VISIBLE) ? View.GONE :
                    toVisibility(hasPermission(Plan.Permission.AUTO_LOG));
            atsSettings.setVisibility(visibility);

            visibility = toVisibility(hasPermission(Plan.Permission.CALENDAR_SYNC));
            calendarHeader.setVisibility(visibility);
            calendarSyncSettings.setVisibility(visibility);

            // CRM
            setSectionHeaderLabel(crmHeader, getSessionSettingsHeader());
            crmHeader.setVisibility(View.VISIBLE);
            // Account info is loaded synchronously here so the record menu can require admin
            // access as well as the NEW_RECORD_MENU permission.
            AccountInfo info = CrmServiceTask.loadAccountInfo(getActivity());
            permitted = hasAdminAccess(info) && hasPermission(Plan.Permission.NEW_RECORD_MENU);
            visibility = toVisibility(permitted);
            recordMenu.setVisibility(visibility);
            refreshCrmRow.setVisibility(View.VISIBLE);
            signOutButton.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.GONE);
        } else {
            crmAccountInfo.setVisibility(View.GONE);
            applicationPreferences.setVisibility(View.GONE);
            feedbackDivider.setVisibility(View.GONE);
            flightPlansHeader.setVisibility(View.GONE);
            flightPlansSettings.setVisibility(View.GONE);
            emailTrackSettings.setVisibility(View.GONE);
            signatureExtractionSettings.setVisibility(View.GONE);
            emailSyncSettings.setVisibility(View.GONE);
            atsSettings.setVisibility(View.GONE);
            calendarHeader.setVisibility(View.GONE);
            calendarSyncSettings.setVisibility(View.GONE);
            crmHeader.setVisibility(View.GONE);
            recordMenu.setVisibility(View.GONE);
            refreshCrmRow.setVisibility(View.GONE);
            signedInAsText.setVisibility(View.GONE);
            signOutButton.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
        }
    }

    // The refresh button on the current screen gets a confirmation notice before the Refresh is started.
    private void showRefreshConfirmation() {
        final MessageDialogFragment dialog = MessageDialogFragment.newButtonDialog(
                getString(R.string.title_refresh),
                getString(R.string.dialog_confirm_action),
                getString(R.string.button_proceed),
                null,
                getString(R.string.button_cancel));

        // Use a listener to retrieve the result of the dialog
        dialog.setOnButtonListener(this);
        // This tag is what onCreateView searches for to reattach the listener after recreation.
        dialog.show(getParentFragmentManager(), "fragmentTagRefreshConfirmation");
    }

    @Override
    /** After the user clicks Proceed in the confirmation dialog, refresh the data */
    public void onDialogButtonClick(final DialogFragment dialog, final int which) {
        // If user indicates proceed, refresh the data
        if (which == 0) {
            refreshCrmData();
        }
    }

    /**
     * Its tag is how showRefreshResult later finds and dismisses this dialog.
     */
    private void showRefreshProgress() {
        final MessageDialogFragment dialog = MessageDialogFragment.newProgressDialog(null,
                getString(R.string.refreshing_cache));
        dialog.show(getParentFragmentManager(), "fragmentTagRefresh");
    }

    /**
     * The user clicked on one of the setting field items.  Open up the appropriate page to display.
     * Other items are passed on to the parent class.
     */
    @Override
    public void onClick(View view) {
        // Ids not matched here, such as crmAccountInfo, applicationPreferences,
        // emailTrackSettings, recordMenu or calendarSyncSettings, fall through to
        // CrmSettingsFragment.onClick.
        switch (view.getId()) {
            case R.id.refreshCrm:
                showRefreshConfirmation();
                break;

            case R.id.signOutButton:
                listener.openSettingsPage(3);
                break;

            case R.id.signInButton:
                listener.openSettingsPage(5);
                break;

            case R.id.emailSettings:
                listener.openSettingsPage(2);
                break;

            case R.id.feedbackAndSupport:
                listener.openSettingsPage(0);
                break;

            case R.id.addNewAccount:
                openAddAccount();
                break;

            case R.id.flightPlansSettings:
                listener.openSettingsPage(4);
                break;

            default:
                super.onClick(view);
        }
    }

    /**
     * The request id is forwarded as the result code, so showRefreshResult shows the completion
     * dialog only when it equals Activity.RESULT_OK.
     */
    @Override
    public void onConfigReceived(int requestId, ConfigItem config) {
        showRefreshResult(requestId);
    }

    @Override
    public void onPreferencesReceived(int requestId, Preferences prefs) {
        super.onPreferencesReceived(requestId, prefs);
        if (!isCrmOnlySession()) {
            showRefreshResult(requestId);
        }
    }

    @Override
    public void onAccountInfoReceived(int requestId, AccountInfo account) {
        // The signed-in label is updated only when the parent's canShowError accepts this request
        // id.
        if (canShowError(requestId)) {
            showSignedInAs(account);
        }
    }

    /**
     * With null info or a null username the label is hidden rather than showing an empty name.
     */
    private void showSignedInAs(AccountInfo info) {
        if (info != null && info.getUsername() != null) {
            final String text = getString(R.string.explain_sign_in_as, info.getUsername());
            signedInAsText.setText(text);
            signedInAsText.setVisibility(View.VISIBLE);
        } else {
            signedInAsText.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the progress dialog is still present, so results from requests this
     * screen did not start produce no dialog. When it is present, it is always dismissed, and
     * completion is shown only for RESULT_OK.
     */
    public void showRefreshResult(int resultCode) {
        // If the progress dialog is showing, dismiss it; on success, show the completion dialog.
        DialogFragment progressDialog = (DialogFragment) getParentFragmentManager().
                findFragmentByTag("fragmentTagRefresh");
        if (progressDialog != null) {
            progressDialog.dismiss();
            if (resultCode == Activity.RESULT_OK) {
                MessageDialogFragment refreshDialog = MessageDialogFragment.newButtonDialog(null,
                        getString(R.string.dialog_refresh_complete),
                        getString(R.string.button_okay), null, null);
                refreshDialog.show(getParentFragmentManager(), "fragmentTagRefreshComplete");
            }
        }
    }

    // Tell the CRM service to reload all data.
    private void refreshCrmData() {
        showRefreshProgress();
        CrmServiceTask.requestStatus(getActivity());
        CrmServiceTask.requestRefresh(getActivity());
        CrmServiceTask.requestAccountSetup(getActivity());

        if (isCrmOnlySession()) {
            // Extra requests for CRM-only sessions
            CrmServiceTask.requestShowAllItems(getActivity(), false);
            CrmServiceTask.requestObjectFields(getActivity(), null);
        }
    }

    /**
     * The scroll offset is read before the fragment leaves the screen so that onResume can restore
     * it if the view survives.
     */
    @Override
    public void onPause() {
        super.onPause();
        logDebug("onPause");
        if (getView() != null) {
            scrollPosition = getView().getScrollY();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logDebug("onResume");
        setTitleResource(R.string.title_settings);

        // Runs on every resume so that accounts added or deleted on other pages, and sign-in
        // changes, appear on return.
        populateAccounts();
        if (CrmHelper.isSignedIn(getActivity())) {
            setSignedInState(true);
            AccountInfo info = CrmServiceTask.loadAccountInfo(requireContext());
            showSignedInAs(info);
        } else {
            setSignedInState(false);
        }

        // The scroll is posted so it runs after the rebuilt rows are laid out; setting it at once
        // could be clipped to the old height. Resetting to 0 afterwards stops a later resume from
        // jumping back.
        if (scrollPosition > 0 && getView() != null) {
            getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null) {
                            getView().setScrollY(scrollPosition);
                        }
                        scrollPosition = 0;
                    }
                });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logDebug("onSaveInstanceState");
        if (getView() != null) {
            outState.putInt("savedScrollPosition", getView().getScrollY());
        }
    }

    /**
     * Callers still build their message strings, such as the session type in
     * getSessionSettingsHeader, but nothing is written anywhere.
     */
    private static void logDebug(String msg) {
        // Debug logging is disabled
    }
}
