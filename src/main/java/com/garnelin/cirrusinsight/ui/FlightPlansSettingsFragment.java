/*
 * Shows the account's primary ID and three flight plan confirmation switches, and writes each
 * switch change straight to AppPreferences. onCreateView inflates the layout, finds the ID text
 * and the three switches, and tags each switch with the preference key it controls. onResume,
 * which runs after the view exists, fills the ID from the CRM database's account info and sets the
 * switches from stored preferences before attaching this fragment as their listener.
 * onCheckedChanged then uses the changed switch's tag as the key under which the new value is
 * stored.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;

import unnamed.AppPreferences;

/**
 * Fragment used to display options for Flight Plans settings.
 */
public class FlightPlansSettingsFragment extends CrmErrorFragment implements
        CompoundButton.OnCheckedChangeListener
{
    private static final String TAG = FlightPlansSettingsFragment.class.getSimpleName();

    private TextView primaryIdText;
    private CompoundButton pauseConfirmSwitch;
    private CompoundButton resumeConfirmSwitch;
    private CompoundButton skipConfirmSwitch;

    /**
     * @return the primary ID set in the view if valid, otherwise null
     */
    private String getPrimaryId() {
        String primaryId = primaryIdText.getText().toString();
        // The comparison ignores case, so the placeholder text in any letter case counts as no ID
        // and yields null; any other text, including an empty string, is returned unchanged.
        if (primaryId.equalsIgnoreCase(getString(R.string.tracking_settings_no_primary_id))) {
            return null;
        }
        return primaryId;
    }

    /**
     * Display the primary ID from the given account info in the view.
     *
     * @param accountInfo user account information from the CRM database
     * @return true if a primary ID exists in the account info, otherwise false
     */
    private boolean loadPrimaryId(AccountInfo accountInfo) {
        boolean idFound = false;
        // A null account and an account without a Google ID both leave the text view as it was,
        // and the method reports false.
        if (accountInfo != null && accountInfo.getGoogleId() != null) {
            primaryIdText.setText(accountInfo.getGoogleId());
            idFound = true;
            logDebug("loadPrimaryId = " + getPrimaryId());
        } else {
            logDebug("no googleId");
        }
        return idFound;
    }

    /**
     * Takes no arguments; all displayed state is loaded in onResume from the database and
     * preferences.
     */
    public static FlightPlansSettingsFragment newInstance() {
        return new FlightPlansSettingsFragment();
    }

    //------------------------------------------------------------------------
    // Fragment resume
    //------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
        logDebug("onResume");
        setTitle(getString(R.string.title_flight_plans_settings));

        // Account info is fetched again on every resume rather than once when the view is created.
        CrmDatabaseManager crmDatabaseManager =
                CrmDatabaseManager.getInstance(getActivity());
        AccountInfo accountInfo = crmDatabaseManager.getAccountInfo();
        loadPrimaryId(accountInfo);

        // restore switch settings
        AppPreferences preferences =
                AppPreferences.getInstance(getActivity());

        // Values are restored before the listeners are attached below, so on the first resume
        // setting them does not call onCheckedChanged and write the same values back.
        pauseConfirmSwitch.setChecked(preferences.isAskBeforeSkippingFlight());
        resumeConfirmSwitch.setChecked(preferences.isAskBeforeResumingFlight());
        skipConfirmSwitch.setChecked(preferences.isSkipFlightPromptEnabled());

        pauseConfirmSwitch.setOnCheckedChangeListener(this);
        resumeConfirmSwitch.setOnCheckedChangeListener(this);
        skipConfirmSwitch.setOnCheckedChangeListener(this);
    }

    //------------------------------------------------------------------------
    // CompoundButton.OnCheckedChangeListener
    //------------------------------------------------------------------------

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag set in onCreateView is the preference key, and a switch without a tag is
        // ignored; for example, turning the resume switch on stores true under
        // "askBeforeResumingFlight".
        String keyString = (String) buttonView.getTag();
        if (keyString != null) {
            AppPreferences preferences = AppPreferences.getInstance(getContext());
            // Each toggle is committed at once, not batched until the fragment pauses.
            preferences.putBoolean(keyString, isChecked).commit();
        }
    }

    //------------------------------------------------------------------------
    // Fragment lifecycle methods
    //------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_flight_plans_settings,
                container, false /* don't attach to root */);

        View fieldView =
                setupSettingField(layout, R.id.primaryIdSetting,
                        R.string.flight_plans_settings_primary_id,
                        R.string.flight_plans_settings_no_primary_id,
                        true /* input mode */);
        // Kept as a field so that loadPrimaryId can write the displayed ID and getPrimaryId can
        // read it back.
        primaryIdText =
                (TextView) fieldView.findViewById(R.id.sectionFieldEditText);

        fieldView = setupSettingFieldNoText(layout, R.id.confirmPauseSetting,
                R.string.flight_plans_settings_confirm_pause,
                false /* input mode */);
        pauseConfirmSwitch =
                (CompoundButton) fieldView.findViewById(R.id.sectionCheckBoxField);
        // Each tag must equal the key whose stored value onResume reads back for the same switch,
        // because onCheckedChanged stores the value under the tag.
        pauseConfirmSwitch.setTag("askBeforeSkippingFlight");

        fieldView = setupSettingFieldNoText(layout, R.id.confirmResumeSetting,
                R.string.flight_plans_settings_confirm_resume,
                false /* input mode */);
        resumeConfirmSwitch =
                (CompoundButton) fieldView.findViewById(R.id.sectionCheckBoxField);
        resumeConfirmSwitch.setTag("askBeforeResumingFlight");

        fieldView = setupSettingFieldNoText(layout, R.id.confirmSkipSetting,
                R.string.flight_plans_settings_confirm_skip,
                false /* input mode */);
        skipConfirmSwitch =
                (CompoundButton) fieldView.findViewById(R.id.sectionCheckBoxField);
        skipConfirmSwitch.setTag("skipFlightPromptEnabled");

        return layout;
    }

    //------------------------------------------------------------------------
    // Logging helpers
    //------------------------------------------------------------------------

    private static void logDebug(String message){
    }
}
