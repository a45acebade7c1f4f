/*
 * Edits an email account that signs in through OAuth: name, email, a show-recent choice, and the
 * OAuth username and host taken from the credentials. The base class supplies account,
 * credentials, listener, showRecentOptions and the field and picker helpers. initializeSettings
 * fills the fields from an existing account, or from credentials when there is no account yet.
 * Saving either creates and stores a new account with newly saved credentials and notifies the
 * listener once those are saved, or updates the existing account and notifies the listener at
 * once.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

/**
 * Settings screen for adding/editing accounts authenticated via OAuth.
 */
public class OAuthSettingsFragment extends AccountSettingsBaseFragment {
    static final String TAG = OAuthSettingsFragment.class.getSimpleName();

    private TextView emailField;

    private TextView hostnameField;

    private TextView usernameField;

    private EditText nameField;

    private EditText descriptionField;

    private TextView showRecentText;

    private View showRecentSection;

    /**
     * Index into showRecentOptions: 0 for a new account, otherwise the account's stored value, and
     * changed through setShowRecentOption.
     */
    private int showRecentIndex;

    public static OAuthSettingsFragment newInstance(Credentials credentials) {
        OAuthSettingsFragment fragment = new OAuthSettingsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("extraCredentials", credentials);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                onSettingsSaved();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    void initializeSettings() {
        // Account values take priority over credential values; for a new account the hidden
        // description is prefilled with the OAuth username.
        showRecentIndex = 0;
        if (account != null) {
            nameField.setText(account.getName());
            emailField.setText(account.getEmail());
            descriptionField.setText(account.getDescription());
            showRecentIndex = account.getShowRecentIndex();

        } else if (null != credentials) {
            nameField.setText(credentials.getValue("accountName"));
            emailField.setText(credentials.getValue("oauthUsername"));
            descriptionField.setText(credentials.getValue("oauthUsername"));
        }
        showRecentText.setText(showRecentOptions[showRecentIndex]);

        // Host and username come from the credentials whenever they are present, even when an
        // account already exists.
        if (null != credentials) {
            hostnameField.setText(credentials.getValue("oauthHost"));
            usernameField.setText(credentials.getValue("oauthUsername"));
        }
    }

    @Override
    protected void hideAccountManagement() {
        super.hideAccountManagement();
        if (null != showRecentSection) {
            showRecentSection.setVisibility(View.GONE);
        }
    }


    /**
     * This is called when the user taps the Save menu option.
     * Saves the current settings to the database. If no account exists yet, a new account is
     * created from the credentials.
     */
    @Override
    void onSettingsSaved() {
        // Read once before branching, so both the create path and the update path use the same
        // values.
        String name = nameField.getText().toString();
        String email = emailField.getText().toString();

        // This path calls credentials.getAccountType, so it needs credentials to be set.
        if (this.account == null) {
            // Pressed save when credentials have been set but account not created yet.
            this.account = new EmailAccount();
            this.account.setName(name);
            this.account.setEmail(email);
            this.account.setReplyToAddress(email);
            this.account.setDescription(descriptionField.getText().toString());
            this.account.setShowRecentIndex(showRecentIndex);

            // A fresh UUID links the new account row to the credentials saved under that key;
            // reply-to is set to the email and the platform is fixed to "google".
            this.account.setCredentialsKey(CredentialsManager.generateUuid());
            this.account.setAccountType(this.credentials.getAccountType());
            this.account.setPlatform("google");
            DatabaseManager.getInstance(getActivity()).addEmailAccount(this.account);

            // The listener is called only after the credentials are saved asynchronously, with
            // forceReload false, using the ID the account has after addEmailAccount.
            CredentialsManager.saveCredentialsAsync(getActivity(),
                    account.getCredentialsKey(),
                    credentials,
                    new CredentialsManager.CredentialsActionListener() {
                        @Override
                        public void onCredentialsSaved(String credentialsKey) {
                            listener.onAccountSaveRequested(account.getId(), false);
                        }

                        @Override
                        public void onCredentialsLoaded(String credentialsKey, Credentials credentials) { }
                    });

        } else {

            // A reload is requested only when the name, email or show-recent index changes; for
            // example, changing only the description gives false.
            boolean forceReload = !this.account.getName().equals(name) ||
                    !this.account.getEmail().equals(email) ||
                    this.account.getShowRecentIndex() != showRecentIndex;

            this.account.setName(name);
            this.account.setEmail(email);
            this.account.setDescription(descriptionField.getText().toString());
            this.account.setShowRecentIndex(showRecentIndex);

            DatabaseManager.getInstance(getActivity()).updateEmailAccount(this.account);

            listener.onAccountSaveRequested(this.account.getId(), forceReload);
        }
    }

    @Override
    void setShowRecentOption(int index) {
        // The index must be within showRecentOptions, because it is used directly as an array
        // index.
        showRecentIndex = index;
        showRecentText.setText(showRecentOptions[index]);
    }

    @Override
    void showInvalidCredentials() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View name_view;
        View email_view;
        View description_view;
        View view = inflater.inflate(R.layout.fragment_oauth_settings, container, false /* attachToRoot */);

        setupHeading(view, R.id.oauthAccountInfoHeader, R.string.oauth_account_information);

        name_view = setupSettingFieldNoText(view,
                R.id.oauthAccountName, R.string.oauth_name, true /* isFirstSetting */);
        nameField = name_view.findViewById(R.id.sectionFieldEditText);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // Every row reuses the sectionFieldEditText ID, so each field gets its own ID; otherwise
        // later lookups and saved view state would collide.
        nameField.setId(R.id.sign_in_name);

        email_view = setupSettingFieldNoText(view,
                R.id.oauthEmailAddress, R.string.oauth_email_address, false /* isFirstSetting */);
        emailField = email_view.findViewById(R.id.sectionFieldEditText);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setId(R.id.sign_in_email);

        description_view = setupSettingFieldNoText(view,
                R.id.oauthDescription, R.string.oauth_description, false /* isFirstSetting */);
        descriptionField = description_view.findViewById(R.id.sectionFieldEditText);
        descriptionField.setId(R.id.sign_in_description);
        // The description row is built but hidden; its prefilled or stored value is still saved.
        description_view.setVisibility(View.GONE);

        showRecentSection = setupSettingFieldNoText(view,
                R.id.oauthShowRecent, R.string.oauth_show_recent, false /* isFirstSetting */);
        showRecentText = showRecentSection.findViewById(R.id.sectionFieldEditText);
        showRecentText.setId(R.id.sign_in_show_recent);
        // Opens the picker with the current index selected.
        showRecentSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRecentPicker(showRecentIndex);
            }
        });

        setupHeading(view, R.id.oauthMailServerHeader, R.string.oauth_mail_server);

        // name_view is reused here for the username row.
        name_view = setupSettingFieldNoText(view,
                R.id.oauthUsername, R.string.oauth_username, true /* isFirstSetting */);
        usernameField = name_view.findViewById(R.id.sectionFieldEditText);
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        usernameField.setId(R.id.sign_in_user);


        View host_view = setupSettingFieldNoText(view,
                R.id.oauthHostname, R.string.oauth_hostname, false);
        hostnameField = host_view.findViewById(R.id.sectionFieldEditText);
        hostnameField.setId(R.id.sign_in_hostname);


        // Resync and Delete both call the base removeAccount, passing true for resync and false
        // for delete.
        view.findViewById(R.id.resyncAccount).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeAccount(true);
                    }
                });
        view.findViewById(R.id.deleteAccount).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeAccount(false);
                    }
                });

        return view;
    }
}
