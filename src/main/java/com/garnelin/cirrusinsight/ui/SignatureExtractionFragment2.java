/*
 * Shows the current signature extraction mode as one setting row and lets the user change it
 * through a picker activity. onCreateView sets the displayed mode from a mode saved in the
 * arguments or, failing that, from the preferences JSON passed to newInstance. Tapping the row
 * launches SimpleOptionsActivity with every mode's label. onActivityResult maps the returned index
 * back to a mode, stores it in the arguments and sends it to CrmServiceTask.savePreference.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.Preferences;

import unnamed.SignatureExtractionMode;

/**
 * Displays signature extraction settings
 */
public class SignatureExtractionFragment2 extends CrmErrorFragment implements
        View.OnClickListener
{
    private TextView settingValueView;
    private SignatureExtractionMode selectedMode;

    public static SignatureExtractionFragment2 newInstance(Preferences preferences) {
        SignatureExtractionFragment2 fragment = new SignatureExtractionFragment2();

        Bundle args = new Bundle();
        // If preferences is null the key is left out, so onCreateView sets no mode until the user
        // picks one.
        if (preferences != null) {
            // The string form is parsed back with Preferences.fromJson in onCreateView.
            String jsonText = preferences.toString();
            args.putString("preferences", jsonText);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleResource(R.string.title_signature_extraction);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one onClick uses, and cancelled results change nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // update setting and save it
            int selectedIndex = data.getIntExtra("resultSelectionIndex", 0);
            SignatureExtractionMode newMode =
                    SignatureExtractionMode.values()[selectedIndex];
            // Picking the mode already shown saves nothing.
            if (selectedMode != newMode) {
                selectedMode = newMode;
                // Saved in the arguments so that a recreated view restores this choice in
                // onCreateView ahead of the original preferences.
                getArguments().putSerializable("selectedMode", selectedMode);
                settingValueView.setText(selectedMode.getLabelRes());
                CrmServiceTask.savePreference(getContext(),
                        selectedMode.toJsonArray().toString());
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Stays 0, the first option, when no mode has been selected yet.
        int selectionIndex = 0;
        SignatureExtractionMode[] modes = SignatureExtractionMode.values();
        String[] optionStrings = new String[modes.length];
        for (int i = 0; i < modes.length; ++i) {
            SignatureExtractionMode mode = modes[i];
            optionStrings[i] = getString(mode.getLabelRes());
            if (selectedMode == mode) {
                selectionIndex = i;
            }
        }

        // launch picker activity
        Intent intent = new Intent(getContext(), SimpleOptionsActivity.class);
        intent.putExtra("extraTitle", getActivityTitle().toString());
        intent.putExtra("extraTitleBackground", 2);
        intent.putExtra("extraStringArray", optionStrings);
        intent.putExtra("extraSelectionIndex", selectionIndex);

        int requestCode = 1;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_signature_extraction_settings,
                container, false /* don't attach to root */);

        // setup setting field
        setupHeading(layout, R.id.extractSettingDescription,
                R.string.extract_description);
        View fieldView = setupSettingFieldNoText(layout,
                R.id.extractSetting, R.string.extract_settings,
                true /* input mode */);
        settingValueView =
                (TextView)fieldView.findViewById(R.id.sectionFieldEditText);
        fieldView.setOnClickListener(this);

        // setup property details
        String infoJson = getArguments().getString("preferences");
        SignatureExtractionMode savedMode =
                (SignatureExtractionMode)getArguments().getSerializable("selectedMode");
        // A mode saved by onActivityResult takes precedence over the preferences given at
        // creation.
        if (savedMode != null) {
            selectedMode = savedMode;
            settingValueView.setText(selectedMode.getLabelRes());
        } else if (infoJson != null) {
            Preferences preferences = Preferences.fromJson(infoJson);
            selectedMode = SignatureExtractionMode.fromPreferences(preferences);
            settingValueView.setText(selectedMode.getLabelRes());
        }

        return layout;
    }
}
