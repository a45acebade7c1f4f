/*
 * Provides a developer settings screen for choosing a CRM server, entering custom authority and
 * tracking values, choosing a test mail fetch interval and resetting the stored app version code.
 * onCreateView inflates the layout and fills both spinners. onResume copies values from the
 * AppPreferences singleton into the widgets, and onPause writes them back. Spinner positions are
 * stored as plain ints, so each saved value depends on the order of its list. The server spinner's
 * selection listener shows the custom server fields only for position 3.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServers;
import unnamed.AppPreferences;
import unnamed.KeyboardHelper;

public class DeveloperSettingsFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    public static final String TAG = DeveloperSettingsFragment.class.getSimpleName();

    private Spinner serverSpinner;
    private View customServerLayout;
    private EditText customAuthorityField;
    private EditText customTrackingField;
    private String[] serverTypes;
    private Spinner mailFetchIntervalSpinner;

    /**
     * Builds six labels where the array index equals the stored interval value: index 0 is the
     * "off" string, and indices 1 to 5 use the plural resource with i as both quantity and format
     * argument, so i = 2 picks the form for 2 and shows the number 2.
     */
    private String[] mailFetchIntervalLabels() {
        String[] intervals = new String[6];
        Resources res = getResources();
        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                intervals[i] = getString(R.string.settings_dev_mail_fetch_off);
            } else {
                intervals[i] = res.getQuantityString(R.plurals.settings_dev_mail_fetch_intervals,
                        i, i);
            }
        }
        return intervals;
    }

    /**
     * Runs on every resume, after onCreateView has bound the widgets. The custom server fields are
     * shown or hidden by the server spinner's listener, not by this method.
     */
    private void loadSettings() {
        AppPreferences prefs = AppPreferences.getInstance(getActivity());

        // The stored int is used directly as a spinner position, so it only means the same server
        // while CrmServers.getServerNames keeps its order.
        serverSpinner.setSelection(AppPreferences.getInstance(getActivity()).getInt("crmServerType"));
        customAuthorityField.setText(prefs.getString("crmServerOtherAuthority"));
        customTrackingField.setText(prefs.getString("crmServerOtherTracking"));
        mailFetchIntervalSpinner.setSelection(AppPreferences.getInstance(getActivity()).getTestFetchInterval());
    }

    public static DeveloperSettingsFragment newInstance()
    {
        return new DeveloperSettingsFragment();
    }

    /**
     * Each value is committed on its own as soon as it is put.
     */
    private void saveSettings() {
        AppPreferences prefs = AppPreferences.getInstance(getActivity());

        int server = serverSpinner.getSelectedItemPosition();
        prefs.putInt("crmServerType", server).commit();
        // Position 3 is the custom ("other") server entry
        if (server == 3) {
            String oAuth = customAuthorityField.getText().toString();
            prefs.putString("crmServerOtherAuthority", oAuth).commit();
            String oTracking = customTrackingField.getText().toString();
            prefs.putString("crmServerOtherTracking", oTracking).commit();
        }
        // Stores the spinner position, so 0 means off and 1 to 5 match the labels built in
        // mailFetchIntervalLabels.
        prefs.setTestFetchInterval(mailFetchIntervalSpinner.getSelectedItemPosition()).commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Settings are written every time onPause runs. This screen has no save action of its own.
        saveSettings();
        KeyboardHelper.hideKeyboard(getActivity(), getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleResource(R.string.title_dev_settings);
        // Reloading here restores the widgets whenever the fragment returns to the front,
        // including after popping back from another fragment.
        loadSettings();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.appVersionReset:
                AppPreferences.getInstance(getActivity()).setAppVersionCode(0).commit();
                // Reads the version code back after committing 0, so the toast shows the value
                // that is now stored.
                String message = getString(R.string.settings_dev_reset_message, AppPreferences.getInstance(getActivity()).getAppVersionCode());
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                break;
            case R.id.crmPermissions:
                // Replaces the container with the permissions screen and adds it to the back stack
                // so Back returns here. Fade-in is used for enter and pop-enter, with no exit
                // animation.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, 0, R.anim.fade_in, 0)
                        .replace(R.id.container, DevCrmPermissionsFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the server spinner registers this listener. Leaving the custom entry also hides the
        // keyboard, because one of the now hidden fields may have had focus.
        if (parent == serverSpinner) {
            if (position == 3) {
                customServerLayout.setVisibility(View.VISIBLE);
            } else {
                customServerLayout.setVisibility(View.GONE);
                KeyboardHelper.hideKeyboard(getActivity(), getView());
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_developer_settings, container, false);

        serverSpinner = (Spinner) view.findViewById(R.id.crmServerSpinner);
        customServerLayout = view.findViewById(R.id.crmCustomServer);
        customAuthorityField = (EditText) view.findViewById(R.id.crmCustomAuthority);
        customTrackingField = (EditText) view.findViewById(R.id.crmCustomTracking);
        // The order of these names sets the meaning of every stored crmServerType position.
        serverTypes = CrmServers.getServerNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, serverTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverSpinner.setAdapter(adapter);
        serverSpinner.setOnItemSelectedListener(this);

        View crmPermissions = view.findViewById(R.id.crmPermissions);
        crmPermissions.setVisibility(View.GONE);

        mailFetchIntervalSpinner = (Spinner) view.findViewById(R.id.mailFetchIntervalSpinner);
        ArrayAdapter<String> mailFetchIntervalAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, mailFetchIntervalLabels());
        mailFetchIntervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mailFetchIntervalSpinner.setAdapter(mailFetchIntervalAdapter);

        // This is the only click listener this screen registers.
        view.findViewById(R.id.appVersionReset).setOnClickListener(this);

        return view;
    }
}
