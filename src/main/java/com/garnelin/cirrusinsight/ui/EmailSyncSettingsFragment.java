/*
 * Shows and edits the email sync settings: the primary ID, a choice between syncing all emails or
 * only threads, and an enable/disable toggle. Controls start disabled in onCreateView. They are
 * filled by loadPreferences, either once from a JSON string in the arguments during onResume or
 * later from onPreferencesReceived. A toggle click is handed to the superclass's oauthListener.
 * startAuthentication checks the primary ID and asks CrmServiceTask for the opposite of the
 * current sync state. The local state only flips when onPreferencesUpdated reports a successful
 * "email_sync" update.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Preferences;

/**
 * The {@link EmailSyncSettingsFragment} class provides a UI to manage the email sync preferences.
 */
public class EmailSyncSettingsFragment extends SmartLinkSettingsFragment
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = EmailSyncSettingsFragment.class.getSimpleName();

    private static void logDebug(String msg) {
    }

    /**
     * Holds the two option buttons; its checked-change listener is detached while preferences are
     * applied and reattached only if the user may choose.
     */
    private RadioGroup optionsGroup;

    /**
     * The two options are enabled directly in onResume and onPreferencesReceived, separately from
     * setOptionsEnabled, which walks the group's RadioButton children.
     */
    private View allEmailsOption;
    private View threadsOnlyOption;

    /**
     * A TextView used as a button; updateToggle sets its label and colours from emailSyncEnabled.
     */
    private TextView toggleButton;
    private View progressView;

    /**
     * Its text doubles as the primary ID state; the no-primary-id string shown there means no ID
     * is set.
     */
    private TextView primaryIdView;
    /**
     * Taken from the preferences or from startAuthentication, then passed to both onOAuthResult
     * and setEmailSyncEnabled.
     */
    private String platform;

    /**
     * Local copy of the sync flag, set from preferences and inverted only after a confirmed
     * "email_sync" update.
     */
    private boolean emailSyncEnabled;

    //==============================================================================================
    // Private
    //==============================================================================================

    private String getPrimaryId() {
        // Maps the placeholder back to null, compared case-insensitively; any other text, such as
        // a loaded Google ID, is returned unchanged.
        final String primaryId = primaryIdView.getText().toString();
        return primaryId.equalsIgnoreCase(getString(R.string.email_sync_settings_no_primary_id))
                ? null : primaryId;
    }

    /**
     * Applies the primary ID, platform, thread option and toggle in that order, then hands the
     * same preferences to the superclass.
     */
    private void loadPreferences(Preferences prefs) {
        logDebug("loadPreferences");

        // Load Primary Id from user's AccountInfo
        final CrmDatabaseManager dbm = CrmDatabaseManager.getInstance(getActivity());
        // May be null; loadPrimaryId then leaves the field's current text in place.
        final AccountInfo accountInfo = dbm.getAccountInfo();
        loadPrimaryId(accountInfo);

        // platform
        platform = prefs.getPlatform();
        logDebug("platform = " + platform);

        // threads only option
        optionsGroup.setOnCheckedChangeListener(null);
        // A threads-only preference of true checks threadsOnlyOption; false checks
        // allEmailsOption.
        int optionResId = prefs.isEmailSyncThreadsOnlyEnabled()
                ? R.id.threadsOnlyOption : R.id.allEmailsOption;
        optionsGroup.check(optionResId);
        // When user thread choice is disabled, the radio buttons are greyed out and the listener
        // stays detached, so the loaded choice cannot be changed here.
        final boolean userThreadChoiceEnabled = !prefs.isUserThreadChoiceDisabled();
        setOptionsEnabled(userThreadChoiceEnabled);
        if (userThreadChoiceEnabled) {
            optionsGroup.setOnCheckedChangeListener(this);
        }

        // email sync toggle
        emailSyncEnabled = prefs.isEmailSyncEnabled();
        updateToggle(emailSyncEnabled);

        applyPreferences(prefs);
    }

    /**
     * Returns true only when a Google ID was written into the field; a null account or null ID
     * leaves the field untouched and returns false.
     */
    private boolean loadPrimaryId(AccountInfo accountInfo) {
        final boolean loaded;
        if (accountInfo == null || accountInfo.getGoogleId() == null) {
            logDebug("no googleId");
            loaded = false;
        } else {
            final String googleId = accountInfo.getGoogleId();
            primaryIdView.setText(googleId);
            logDebug("loadPrimaryId = " + getPrimaryId());
            loaded = true;
        }
        return loaded;

    }

    // Factory methods

    public static EmailSyncSettingsFragment newInstance(Preferences preferences) {
        // Preferences travel as their toString() form, which onResume parses with
        // Preferences.fromJson. A null argument leaves the key absent, so onResume requests
        // account setup instead.
        final EmailSyncSettingsFragment fragment = new EmailSyncSettingsFragment();
        final Bundle args = new Bundle();
        if (preferences != null) {
            args.putString("preferences", preferences.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only RadioButton children are switched; any other child views in the group keep their state.
     */
    private void setOptionsEnabled(boolean enabled) {
        final int numOptions = optionsGroup.getChildCount();
        for (int i=0; i<numOptions; i++) {
            final View child = optionsGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * The label offers the opposite action: when sync is on, the button reads as disable, and when
     * off, as enable.
     */
    private void updateToggle(boolean enabled) {
        final int buttonTextResId = enabled
                ? R.string.email_sync_settings_disable
                : R.string.email_sync_settings_enable;
        toggleButton.setBackground(getButtonBackground(enabled));
        toggleButton.setTextColor(getButtonTextColor(enabled));
        toggleButton.setText(buttonTextResId);
    }

    //==============================================================================================
    // Lifecycle
    //==============================================================================================

    @Override
    public void onResume() {
        super.onResume();
        logDebug("onResume - getPreferences");

        setTitle(getString(R.string.title_email_sync_settings));

        // The argument snapshot is consumed only when saved settings are not selected in the
        // superclass.
        if (!isSavedSettingsSelected()) {
            final Bundle args = getArguments();
            final String preferencesString = args.getString("preferences");
            if (preferencesString != null) {
                // Re-enables the controls that onCreateView disabled, since preferences are now at
                // hand.
                allEmailsOption.setEnabled(true);
                threadsOnlyOption.setEnabled(true);
                toggleButton.setEnabled(true);
                final Preferences prefs = Preferences.fromJson(preferencesString);
                loadPreferences(prefs);
                // Removing the key means a later resume takes the else branch and requests account
                // setup, rather than reapplying this first snapshot.
                args.remove("preferences");
            } else {
                // With no preferences passed in, the controls stay disabled until
                // onPreferencesReceived delivers them.
                CrmServiceTask.requestAccountSetup(getActivity());
            }
        }
    }

    //==============================================================================================
    // SmartLinkSettingsFragment
    //==============================================================================================

    @Override
    public void startAuthentication(String googleId, String platform) {
        logDebug("setPrimaryID: " + googleId + ", platform = " + platform);
        final String primaryId = getPrimaryId();
        // Proceeds only when no primary ID is set yet or the given ID matches it ignoring case; a
        // different account is ignored.
        if (primaryId != null && !primaryId.equalsIgnoreCase(googleId)) {
            logDebug("wrong primary ID, expecting: " + primaryId);
        } else {
            this.platform = platform;
            primaryIdView.setText(googleId);
            // Requests the inverse of the current state; emailSyncEnabled itself only flips in
            // onPreferencesUpdated.
            final boolean isEnabling = !emailSyncEnabled;
            CrmServiceTask.setEmailSyncEnabled(getActivity(), this.platform, isEnabling);
        }
    }

    //==============================================================================================
    // Fragment
    //==============================================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //==============================================================================================
    // GUI Listeners
    //==============================================================================================

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Saves the thread choice immediately; it is only reached while the listener is attached,
        // that is, when user thread choice is allowed.
        switch (checkedId) {
            case R.id.allEmailsOption:
                logDebug("all emails");
                CrmServiceTask.saveBooleanPreference(getActivity(),
                        "email_sync_designated_threads_only", false);
                break;
            case R.id.threadsOnlyOption:
                logDebug("threads only");
                CrmServiceTask.saveBooleanPreference(getActivity(),
                        "email_sync_designated_threads_only", true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The toggle passes the current primary ID, null when none, together with the platform;
        // any other view goes to the superclass.
        switch (v.getId()) {
            case R.id.emailSyncToggle:
                logDebug("emailSyncToggle");
                final String primaryId = getPrimaryId();
                oauthListener.onOAuthResult("EmailSync", primaryId, platform, false);
                break;
            default:
                super.onClick(v);
                break;
        }

    }

    //==============================================================================================
    // Preferences callbacks
    //==============================================================================================

    @Override
    public void onPreferencesReceived(int statusCode, Preferences prefs) {
        // prefs must not be null, since it is stringified before the status check.
        logDebug("onPreferencesReceived: " + prefs.toString());

        // Enable the UI no matter what.
        allEmailsOption.setEnabled(true);
        threadsOnlyOption.setEnabled(true);
        toggleButton.setEnabled(true);

        // -1 is treated as the success code here and in onPreferencesUpdated.
        if (statusCode == -1) {
            loadPreferences(prefs);
        }
    }

    @Override
    public void onPreferencesUpdated(int statusCode, String updatedPrefName) {
        logDebug("onPreferencesUpdated: " + updatedPrefName);
        if (statusCode == -1) {
            // Only an "email_sync" update flips the toggle; a success for any other name, such as
            // the thread option, changes nothing here.
            if ("email_sync".equalsIgnoreCase(updatedPrefName)) {
                emailSyncEnabled = !emailSyncEnabled;
                updateToggle(emailSyncEnabled);
            }
        }
    }

    //==============================================================================================
    // Fragment
    //==============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_email_sync_settings, container, false);

        optionsGroup = (RadioGroup) rootView.findViewById(R.id.emailSyncOptions);

        allEmailsOption = rootView.findViewById(R.id.allEmailsOption);
        threadsOnlyOption = rootView.findViewById(R.id.threadsOnlyOption);

        toggleButton = (TextView) rootView.findViewById(R.id.emailSyncToggle);

        progressView = rootView.findViewById(R.id.progress);

        // The section is given the no-primary-id string, the same text getPrimaryId treats as no
        // ID.
        View section = setupSettingField(rootView, R.id.primaryId,
                R.string.email_sync_settings_primary_id,
                R.string.email_sync_settings_no_primary_id, true);
        primaryIdView = (TextView) section.findViewById(R.id.sectionFieldEditText);

        initViews(rootView, R.string.email_sync_settings_smart_link_description);

        toggleButton.setOnClickListener(this);

        // Disable until preferences are fetched
        allEmailsOption.setEnabled(false);
        threadsOnlyOption.setEnabled(false);
        toggleButton.setEnabled(false);

        return rootView;
    }

}
