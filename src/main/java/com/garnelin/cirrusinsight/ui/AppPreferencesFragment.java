/*
 * Shows one account-snapshot switch and keeps it in step with the stored preferences. newInstance
 * packs the Preferences as a string into the arguments. onResume either restores the switch from
 * those arguments or, when none were packed, shows the progress view and asks CrmServiceTask for
 * the account setup, whose answer arrives in onPreferencesReceived. Toggling the switch writes the
 * choice back into the arguments and saves it through CrmServiceTask, so a later resume shows the
 * user's last choice rather than the packed value. All of this relies on the views that
 * onCreateView finds.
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

public class AppPreferencesFragment extends CrmErrorFragment implements CompoundButton.OnCheckedChangeListener {
    @SuppressWarnings("unused")
    private static final String TAG = AppPreferencesFragment.class.getSimpleName();

    private View progressView;
    private CompoundButton accountSnapshotCheckBox;

    /**
     * A null preferences leaves the "preferences" key out of the arguments, and onResume treats
     * that as the signal to fetch the preferences from the CRM service instead.
     */
    public static AppPreferencesFragment newInstance(Preferences preferences) {
        AppPreferencesFragment fragment = new AppPreferencesFragment();
        Bundle args = new Bundle();
        if ( preferences != null )
            args.putString( "preferences", preferences.toString() );
        fragment.setArguments( args );
        return fragment;
    }

    private void showProgress( boolean show ) {
        if ( show ) {
            progressView.setVisibility(View.VISIBLE);
        }
        else {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleResource(R.string.title_application_preferences);
        String preferencesJson = getArguments().getString( "preferences" );
        if ( preferencesJson != null ) {
            Preferences preferences = Preferences.fromJson(preferencesJson);
            // The listener is detached while the stored value is applied, so restoring the switch
            // does not fire onCheckedChanged and save the same value again.
            accountSnapshotCheckBox.setOnCheckedChangeListener( null );
            // A value that onCheckedChanged stored under the tag key wins; the packed preferences
            // only supply the default until the user has toggled the switch.
            accountSnapshotCheckBox.setChecked(getArguments().getBoolean(
                    "account_snapshot_preference", preferences.isAccountSnapshotSupported()));
            accountSnapshotCheckBox.setOnCheckedChangeListener( this );
        }
        else {
            showProgress(true);
            CrmServiceTask.requestAccountSetup(getActivity());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag set in onCreateView is both the filter here and the key under which the choice
        // is stored in the arguments and saved.
        String tag = (String) buttonView.getTag();
        if ( tag != null && tag.equalsIgnoreCase("account_snapshot_preference") ) {
            getArguments().putBoolean(tag, isChecked);
            CrmServiceTask.saveBooleanPreference(getActivity(), tag, isChecked);
        }
    }

    @Override
    public void onPreferencesReceived( int status, Preferences preferences ) {
        showProgress(false);
        // setChecked runs before the listener is attached, so applying the received value is not
        // saved back. With any status other than -1 the switch gets no listener on this path,
        // because onResume attaches one only when preferences were packed.
        if (status == -1) {
            accountSnapshotCheckBox.setChecked(preferences.isAccountSnapshotSupported());
            accountSnapshotCheckBox.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_app_preferences, container, false);
        progressView = view.findViewById(R.id.progress);

        View accountSnapshotSection =
                setupSettingFieldNoText(view, R.id.enableAccountSnapshot,
                R.string.crm_settings_enable_account_snapshot, true);
        accountSnapshotCheckBox = (CompoundButton) accountSnapshotSection.findViewById(R.id.sectionCheckBoxField);
        // This tag is the preference key that onCheckedChanged checks and saves under.
        accountSnapshotCheckBox.setTag("account_snapshot_preference");

        return view;
    }
}
