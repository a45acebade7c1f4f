/*
 * Shows one switch for auto-logging composed mail and keeps it in step with account preferences.
 * Those preferences either come through the arguments given to newInstance, or are fetched with
 * CrmServiceTask.requestAccountSetup and arrive later through onPreferencesReceived. Each toggle
 * is saved with saveBooleanPreference and also written into the arguments, so any later bind keeps
 * the user's choice. onCreateView has to run before onResume or a preferences callback, because it
 * sets the switch and progress fields that both use.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.Preferences;

public class AtsSettingsFragment extends CrmErrorFragment
        implements CompoundButton.OnCheckedChangeListener {

    private CompoundButton autoLogCheckBox;
    private View progressView;

    private void bindPreferences(Preferences preferences) {
        // The listener is taken off while the checked state is set from code, so that binding does
        // not fire onCheckedChanged and send the same value back to be saved.
        autoLogCheckBox.setOnCheckedChangeListener(null);
        // A value the user picked earlier, kept in the arguments under "auto_log_compose", wins
        // over the preferences value, which is only the fallback.
        autoLogCheckBox.setChecked(getArguments().getBoolean("auto_log_compose",
                preferences.isAutoLogComposeEnabled()));
        autoLogCheckBox.setOnCheckedChangeListener(this);
    }

    public static AtsSettingsFragment newInstance(Preferences preferences) {
        AtsSettingsFragment fragment = new AtsSettingsFragment();
        Bundle args = new Bundle();
        if(preferences != null) {
            // Preferences travel as their string form, which onResume() parses with
            // Preferences.fromJson. When none are given, they are fetched on resume.
            args.putString("preferences", preferences.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    private void showProgress(boolean show) {
        if(show)
            progressView.setVisibility(View.VISIBLE);
        else
            progressView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleResource(R.string.title_ats_settings);
        String preferencesJson = getArguments().getString("preferences");
        if(preferencesJson != null) {
            autoLogCheckBox.setEnabled(true);
            bindPreferences(Preferences.fromJson(preferencesJson));
        } else {
            // The spinner stays up until onPreferencesReceived hides it, whatever status comes
            // back.
            showProgress(true);
            CrmServiceTask.requestAccountSetup(getActivity());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        // Kept in the arguments so that bindPreferences, which runs again on each resume or
        // response, shows this choice and not an older preferences value.
        getArguments().putBoolean("auto_log_compose", value);
        CrmServiceTask.saveBooleanPreference(getActivity(), "auto_log_compose", value);
    }

    @Override
    public void onPreferencesReceived(int status, Preferences preferences) {
        showProgress(false);
        autoLogCheckBox.setEnabled(true);
        // Only a status of -1 binds the preferences; for any other status the switch is enabled
        // but keeps its current state.
        if (status == -1) {
            bindPreferences(preferences);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedState) {
        View root = inflater.inflate(R.layout.fragment_ats_settings, parent, false);
        View autoLogView = setupSettingFieldNoText(root,
                R.id.autoLogCompose, R.string.ats_settings_auto_log_compose, true);
        autoLogCheckBox = (CompoundButton)autoLogView.findViewById(R.id.sectionCheckBoxField);
        autoLogCheckBox.setEnabled(true);
        progressView = root.findViewById(R.id.progress);
        return root;
    }
}
