/*
 * Shows and edits the calendar-sync settings: a primary-id field, an ignore-private-events
 * checkbox and a toggle button whose label offers the opposite of the current sync state.
 * Preferences come either as JSON in the fragment arguments, read once in onResume, or through
 * onPreferencesReceived; both paths enable the controls and feed loadPreferences, which fills the
 * views and the calendarSyncEnabled flag. A press on the toggle is handed to oauthListener, and
 * startAuthentication, when called, asks CrmServiceTask to flip sync. Only a successful
 * onPreferencesUpdated for calendar_sync_enabled flips the local flag and relabels the button,
 * while the checkbox saves its state straight through CrmServiceTask under its view tag.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Preferences;

/**
 * The purpose of this class is to show the status of CalendarSync smart linking,
 * so user can optionally enable or disable it.
 */
public class CalendarSyncSettingsFragment extends SmartLinkSettingsFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = CalendarSyncSettingsFragment.class.getSimpleName();

    private static void logDebug(String msg) {
    }

    /**
     * Its label, background and text colour are set by updateCalendarSyncToggle from the sync
     * state, and it stays disabled until preferences are loaded.
     */
    private TextView calendarSyncToggle;
    /**
     * The view's text doubles as the stored primary id; when it holds the no-primary-id
     * placeholder, getPrimaryId reports null.
     */
    private TextView primaryIdView;
    private CompoundButton ignorePrivateEventsCheckBox;
    /**
     * Platform from the last loaded preferences or from startAuthentication; it is sent with the
     * toggle click and with the enable or disable request.
     */
    private String platform;
    /**
     * Last confirmed sync state; it is changed only by loadPreferences and by a successful
     * calendar_sync_enabled update, never by the click itself.
     */
    private boolean calendarSyncEnabled;
    private View progressView;

    /**
     * Compares the shown text with the placeholder string ignoring case, so a view showing that
     * placeholder yields null and any other text is returned as it is.
     */
    private String getPrimaryId() {
        String s = String.valueOf(primaryIdView.getText());
        return (s.equalsIgnoreCase(getString(R.string.cal_sync_settings_no_primary_id)))
                ? null
                : s;
    }

    /**
     * Shows the Google id from the account info when there is one and returns whether it did; with
     * null info or a null id the view keeps its current text.
     */
    private boolean applyAccountInfo(AccountInfo accountInfo) {
        boolean hasGoogleId = true;
        if (accountInfo == null || accountInfo.getGoogleId() == null) {
            logDebug("no googleId");
            hasGoogleId = false;
        } else {
            this.primaryIdView.setText(accountInfo.getGoogleId());
            logDebug("loadPrimaryId = " + getPrimaryId());
        }
        return hasGoogleId;
    }

    /**
     * Fills the controls from prefs and from the account info stored in the database, then passes
     * prefs on to applyPreferences.
     */
    private void loadPreferences(Preferences prefs) {
        logDebug("loadPreferences");
        CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getActivity());
        AccountInfo accountInfo = dbManager.getAccountInfo();
        applyAccountInfo(accountInfo);
        this.platform = prefs.getPlatform();
        logDebug("platform = " + this.platform);
        // The checked state is set before this fragment becomes the listener, so on the first load
        // the restored value is not saved back through onCheckedChanged.
        this.ignorePrivateEventsCheckBox.setChecked(prefs.isIgnorePrivateEventsEnabled());
        this.ignorePrivateEventsCheckBox.setOnCheckedChangeListener(this);
        this.calendarSyncEnabled = prefs.isCalendarSyncEnabled();
        updateCalendarSyncToggle(this.calendarSyncEnabled);
        applyPreferences(prefs);
    }

    /**
     * @param calendarSyncEnabled is the status of the calendar sync after last action
     */
    private void updateCalendarSyncToggle(boolean calendarSyncEnabled) {
        // The label offers the opposite action: with sync enabled the button reads as disable,
        // otherwise as enable; background and text colour come from the same flag.
        int strId = (calendarSyncEnabled) ? R.string.cal_sync_settings_disable
                : R.string.cal_sync_settings_enable;
        this.calendarSyncToggle.setBackground(getButtonBackground(calendarSyncEnabled));
        this.calendarSyncToggle.setTextColor(getButtonTextColor(calendarSyncEnabled));
        this.calendarSyncToggle.setText(strId);
    }

    @Override
    public void onResume() {
        super.onResume();
        logDebug("onResume");
        setTitle(getString(R.string.title_calendar_sync_settings));
        // Arguments are consumed only when isSavedSettingsSelected() is false.
        if (!isSavedSettingsSelected()) {
            Bundle bundle = getArguments();
            String preferences = bundle.getString("preferences");
            if (preferences != null) {
                this.ignorePrivateEventsCheckBox.setEnabled(true);
                this.calendarSyncToggle.setEnabled(true);
                loadPreferences(Preferences.fromJson(preferences));
                // Removing the key makes later resumes skip this branch and call
                // requestAccountSetup instead of reloading the same arguments.
                bundle.remove("preferences");
            } else {
                // Without arguments the controls stay disabled until onPreferencesReceived enables
                // them.
                CrmServiceTask.requestAccountSetup(getActivity());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_calendar_sync_settings, container, false);
        this.calendarSyncToggle = (TextView) rootView.findViewById(R.id.calendarSyncToggle);
        this.progressView = rootView.findViewById(R.id.progress);

        // The no-primary-id string passed here is the same one getPrimaryId treats as meaning no
        // id.
        View sectionField = setupSettingField(rootView, R.id.primaryId,
                R.string.cal_sync_settings_primary_id, R.string.cal_sync_settings_no_primary_id, true);
        this.primaryIdView = (TextView) sectionField.findViewById(R.id.sectionFieldEditText);

        sectionField = setupSettingFieldNoText(rootView, R.id.ignorePrivateEvents,
                R.string.cal_sync_settings_ignore_private_events, false);
        this.ignorePrivateEventsCheckBox = (CompoundButton) sectionField.findViewById(R.id.sectionCheckBoxField);
        // The tag is both the marker onCheckedChanged looks for and the key the preference is
        // saved under.
        this.ignorePrivateEventsCheckBox.setTag("disable_private_event_sync");

        initViews(rootView, R.string.cal_sync_settings_smart_link_description);

        this.calendarSyncToggle.setOnClickListener(this);
        // Both controls start disabled and are enabled only once preferences arrive, through
        // onResume arguments or onPreferencesReceived.
        this.ignorePrivateEventsCheckBox.setEnabled(false);
        this.calendarSyncToggle.setEnabled(false);

        return rootView;
    }

    public static CalendarSyncSettingsFragment newInstance(Preferences preferences) {
        CalendarSyncSettingsFragment fragment = new CalendarSyncSettingsFragment();
        Bundle arguments = new Bundle();
        if (preferences != null) {
            // The preferences travel as their toString text, which onResume parses back with
            // Preferences.fromJson, so the two must agree; with null preferences the key is
            // absent.
            arguments.putString("preferences", preferences.toString());
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void startAuthentication(String primaryId, String platform) {
        logDebug("setPrimaryID: " + primaryId + ", platform = " + platform);
        String expectedPrimaryId = getPrimaryId();
        // A different id is rejected only when one is already shown, and case is ignored, so a
        // shown "Abc" accepts "abc"; with no shown id any id is accepted.
        if (expectedPrimaryId != null && !expectedPrimaryId.equalsIgnoreCase(primaryId)) {
            Log.w(TAG, "wrong primary ID, expecting: " + expectedPrimaryId);
        } else {
            this.platform = platform;
            this.primaryIdView.setText(primaryId);
            // Requests the opposite of the confirmed state; the flag itself is flipped later in
            // onPreferencesUpdated.
            CrmServiceTask.setCalendarSyncEnabled(getActivity(), this.platform, !this.calendarSyncEnabled);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String tag = (String) buttonView.getTag();
        // Only the private-events checkbox carries this tag; other buttons go to the superclass
        // handler.
        if (tag != null && tag.equalsIgnoreCase("disable_private_event_sync")) {
            CrmServiceTask.saveBooleanPreference(getActivity(), tag, isChecked);
        } else {
            super.onCheckedChanged(buttonView, isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.calendarSyncToggle) {
            logDebug("calendarSyncToggle");
            String primaryId = getPrimaryId();
            // Passes the primary id, null when none is shown, and the current platform to
            // oauthListener.
            oauthListener.onOAuthResult("CalendarSync", primaryId, this.platform, false);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onPreferencesReceived(int resultCode, Preferences preferences) {
        logDebug("onPreferencesReceived: status = " + resultCode);
        // The controls are enabled whatever the result code, but the views are refilled only for
        // RESULT_OK with non-null preferences.
        this.ignorePrivateEventsCheckBox.setEnabled(true);
        this.calendarSyncToggle.setEnabled(true);
        if (resultCode == Activity.RESULT_OK && preferences != null) {
            logDebug("prefs = " + preferences.toString());
            loadPreferences(preferences);
        }
    }

    @Override
    public void onPreferencesUpdated(int resultCode, String path) {
        logDebug("onPreferencesUpdated: " + path);
        if (resultCode == Activity.RESULT_OK && "calendar_sync_enabled".equalsIgnoreCase(path)) {
            // Flips the flag and relabels in one step: sync enabled plus a confirmed update
            // becomes disabled, and the button then reads as enable.
            updateCalendarSyncToggle(this.calendarSyncEnabled = !this.calendarSyncEnabled);
        }
    }
}
