package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;

/**
 * This subclass of {@link Fragment} allows the user to manually sign in to a Partner portal
 * by entering its URL and a name.
 */
public class PartnerSignInFragment extends BaseFragment {
    private static final String TAG = PartnerSignInFragment.class.getSimpleName();

    private EditText urlEditText;
    private EditText nameEditText;


    /**
     * Create an instance of {@link PartnerSignInFragment}.
     *
     * @return an instance of {@link PartnerSignInFragment}
     */
    public static PartnerSignInFragment newInstance() {
        return new PartnerSignInFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("savedSignInUrl", urlEditText.getText().toString());
        outState.putString("savedSignInName", nameEditText.getText().toString());
    }

    /**
     * Get the default name being used to sign into the partner.  If the user didn't enter a
     * specific name the sign in URL will be returned instead.
     *
     * @return the default name being used to sign into the partner
     */
    public String getSignInName() {
        final String enteredName = nameEditText.getText().toString();
        // Only a truly empty field falls back to the URL. Whitespace-only text is returned as
        // entered.
        return enteredName.isEmpty() ? getSignInUrl() : enteredName;
    }

    /**
     * Get the sign in URL entered by the user.  The https:// prefix is always added to the
     * URL string entered by the user.
     *
     * @return the sign in URL entered by the user
     */
    public String getSignInUrl() {
        return "https://" + urlEditText.getText().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.title_partner_sign_in);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partner_sign_in, container, false);
        setupHeading(view, R.id.signInInformation, R.string.partner_portal_sign_in);

        View signInUrlView = view.findViewById(R.id.signInUrl);
        TextView sectionFieldLabelText = (TextView) signInUrlView
                .findViewById(R.id.sectionFieldLabelText);
        sectionFieldLabelText.setText(R.string.partner_portal_url);
        TextView sectionFieldPrefixText = (TextView) signInUrlView
                .findViewById(R.id.sectionFieldPrefixText);
        // The label matches the prefix getSignInUrl adds, so the user types only the part after
        // it.
        sectionFieldPrefixText.setText("https://");
        urlEditText = (EditText) signInUrlView.findViewById(R.id.sectionFieldEditText);
        urlEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        View nameView = view.findViewById(R.id.signInName);
        sectionFieldLabelText = (TextView) nameView.findViewById(R.id.sectionFieldLabelText);
        sectionFieldLabelText.setText(R.string.partner_portal_label);
        nameEditText = (EditText) nameView.findViewById(R.id.sectionFieldEditText);
        // No-suggestions flag keeps the keyboard from offering corrections for the portal name.
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameEditText.setHint(R.string.partner_portal_name_hint);

        // Restore data entered.
        if (savedInstanceState != null) {
            // Restored after the input types and hint are set on the fields.
            urlEditText.setText(savedInstanceState.getString("savedSignInUrl"));
            nameEditText.setText(savedInstanceState.getString("savedSignInName"));
        }

        return view;
    }
}
