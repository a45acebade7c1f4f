/*
 * Lets the user create or edit an ActiveSync mail account. onCreateView builds the form, and
 * initializeSettings fills it from the stored account or the passed-in credentials before it
 * starts watching the four server text fields. Choosing save in the menu writes the server fields
 * as credentials under the account's key or a new UUID. It then either goes straight to
 * onSettingsSaved, or, for a new account or changed server settings, shows progress and asks
 * MailTask to sync with the saved credentials. onSettingsSaved adds or updates the EmailAccount in
 * the database and then notifies the listener.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.ActiveSyncCredentials;
import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.activesync.ActiveSyncMailClient;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import unnamed.TitleCase;

public class ActiveSyncSettingsFragment extends AccountSettingsBaseFragment {

    static final String TAG = ActiveSyncSettingsFragment.class.getSimpleName();

    /**
     * Index into showRecentOptions; it comes from ActiveSyncMailClient or the existing account,
     * and setShowRecentOption changes it when the user picks a new one.
     */
    private int showRecentIndex;
    private EditText accountNameField;
    private EditText emailField;
    private EditText descriptionField;
    private View showRecentRow;
    private TextView showRecentText;

    private EditText domainField;
    private EditText usernameField;
    private EditText passwordField;
    private EditText hostField;
    private Spinner sslSpinner;

    /**
     * Key under which the credentials are saved; null until they are first saved.
     */
    private String credentialsKey;

    /**
     * Set only by markChanged and never reset here, so once any server field is edited, the save
     * stays on the sync path.
     */
    private boolean settingsChanged = false;

    /**
     * Only afterTextChanged acts. Because markChanged detaches this watcher from every field, it
     * fires at most once after initializeSettings attaches it.
     */
    private TextWatcher fieldWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void afterTextChanged(Editable s) {
            markChanged();
        }
    };

    /**
     * Credentials go in as a Serializable argument under "extraCredentials", so the fragment can
     * be rebuilt from its arguments.
     */
    public static ActiveSyncSettingsFragment newInstance(Credentials credentials) {
        ActiveSyncSettingsFragment fragment = new ActiveSyncSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("extraCredentials", credentials);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Save the credentials
     * @param syncAccount if true, sync the account after saving the credentials
     */
    private void saveCredentials(final boolean syncAccount) {
        // Builds a fresh credentials object from the form; SSL is stored as the string "true" when
        // the spinner's second option is selected, otherwise "false".
        Credentials credentials = new ActiveSyncCredentials();
        credentials.setValue("activesyncHost", hostField.getText().toString());
        credentials.setValue("activesyncPassword", passwordField.getText().toString());
        credentials.setValue("activesyncUsername", usernameField.getText().toString());
        credentials.setValue("activesyncDomain", domainField.getText().toString());
        credentials.setValue(
                "activesyncUseSsl", Boolean.toString(isSecondOptionSelected(sslSpinner)));

        // Save the credential
        credentialsKey = (account != null) ? account.getCredentialsKey() : CredentialsManager.generateUuid();
        // credentialsKey now holds the existing account's key, so an edit overwrites the same
        // entry; a new account gets a fresh UUID, which onSettingsSaved later stores on the new
        // EmailAccount.
        CredentialsManager.saveCredentialsAsync(getActivity(), credentialsKey, credentials,
                new CredentialsManager.CredentialsActionListener() {
                    @Override
                    public void onCredentialsSaved(String uuid) {
                        // uuid is the key the credentials were saved under, and it is what the
                        // sync is told to use.
                        if (syncAccount) {
                            // Sync the account with the saved credentials
                            MailTask.updateCredentials(getActivity(), uuid,
                                    EmailAccount.AccountType.ACTIVESYNC.toString());
                        } else {
                            // Nothing needs resyncing, so the account fields are saved right away.
                            onSettingsSaved();
                        }
                    }

                    @Override
                    public void onCredentialsLoaded(String uuid, Credentials credentials) { }
        });
    }

    /**
     * Once any of the server fields changes, the settings are treated as changed
     * and the fields are no longer watched.
     */
    private void markChanged() {
        settingsChanged = true;

        // One change is enough to decide the outcome, so further keystrokes need no handling; the
        // watcher comes back only when initializeSettings runs again.
        hostField.removeTextChangedListener(fieldWatcher);
        passwordField.removeTextChangedListener(fieldWatcher);
        usernameField.removeTextChangedListener(fieldWatcher);
        domainField.removeTextChangedListener(fieldWatcher);
    }

    private boolean hasUnsavedChanges() {
        // The SSL spinner has no watcher, so it is compared against the stored value instead. For
        // example, stored "false" with the second option selected gives true != false, which
        // counts as unsaved.
        return settingsChanged || isSecondOptionSelected(sslSpinner)
                != Boolean.parseBoolean(credentials.getValue("activesyncUseSsl"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                // If this is an existing account and no settings have changed,
                // the account does not need to be synced again.
                if (account != null && !hasUnsavedChanges()) {
                    // Existing account with unchanged server settings: save the credentials
                    // without a sync and no progress indicator.
                    saveCredentials(false);
                } else {
                    // New account or changed server settings: show progress while the credentials
                    // are saved and the sync runs.
                    showProgress(true);
                    saveCredentials(true);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPolicyUpdated(int status, String credentialsUuid, String policyKey) {
        super.onPolicyUpdated(status, credentialsUuid, policyKey);

        // If we have an existing account, save the policy key
        if (status == 0 && account != null) {
            // Status 0 is the only case that stores the new policy key on an existing account and
            // persists it.
            account.setPolicyKey(policyKey);
            DatabaseManager.getInstance(getActivity()).updateEmailAccount(account);
        }
    }

    @Override
    void initializeSettings() {
        // Starting index for a new account; an existing account's stored index replaces it below.
        showRecentIndex = ActiveSyncMailClient.getShowRecentIndex(getActivity(), 3);

        // Existing account
        if (account != null) {
            accountNameField.setText(account.getName());
            emailField.setText(account.getEmail());
            descriptionField.setText(account.getDescription());
            showRecentIndex = account.getShowRecentIndex();
        } else if (credentials != null) { // Initialize sign in information if we have it
            accountNameField.setText(credentials.getValue("accountName"));
            // For a new sign-in, the username fills both the email and the hidden description
            // field.
            emailField.setText(credentials.getValue("activesyncUsername"));
            descriptionField.setText(credentials.getValue("activesyncUsername"));
        }

        // Indexes showRecentOptions directly, so that array must already be loaded and contain
        // showRecentIndex.
        showRecentText.setText(showRecentOptions[showRecentIndex]);

        if (credentials != null) {
            hostField.setText(credentials.getValue("activesyncHost"));
            usernameField.setText(credentials.getValue("activesyncUsername"));
            passwordField.setText(credentials.getValue("activesyncPassword"));
            domainField.setText(credentials.getValue("activesyncDomain"));
            setSpinnerFromSetting(sslSpinner, credentials.getValue(
                    "activesyncUseSsl"));
        }

        // Watchers are attached only after the fields are filled, so the setText calls above do
        // not count as user changes.
        hostField.addTextChangedListener(fieldWatcher);
        passwordField.addTextChangedListener(fieldWatcher);
        usernameField.addTextChangedListener(fieldWatcher);
        domainField.addTextChangedListener(fieldWatcher);
    }

    @Override
    String[] getShowRecentOptions() {
        // Loaded from resources on first use and then cached in the shared field.
        if (showRecentOptions == null) {
            showRecentOptions = getResources()
                    .getStringArray(R.array.date_range_array);
        }

        return showRecentOptions;
    }

    @Override
    protected void hideAccountManagement() {
        // Also hides the show-recent row; the null check covers calls made before onCreateView has
        // created it.
        super.hideAccountManagement();

        // Can't change show recent
        if (showRecentRow != null) showRecentRow.setVisibility(View.GONE);
    }

    @Override
    void showInvalidCredentials() {
        // A null key means saveCredentials never ran, so there is nothing to overwrite. Otherwise
        // the credentials the form was loaded from are written back under that key, replacing the
        // values just saved.
        if (credentialsKey != null) {
            CredentialsManager.saveCredentialsAsync(getActivity(), credentialsKey, credentials, null);
        }
    }

    @Override
    void onSettingsSaved() {
        boolean showRecentChanged = false;
        boolean accountChanged;
        String accountName = accountNameField.getText().toString();
        String email = emailField.getText().toString();

        // New account: every field comes from the form, the reply-to address starts as the email,
        // and the credentials key is the one saveCredentials generated.
        if (account == null) {
            account = new EmailAccount();
            account.setName(accountName);
            account.setEmail(email);
            account.setReplyToAddress(email);
            account.setDescription(descriptionField.getText().toString());
            account.setShowRecentIndex(showRecentIndex);
            account.setCredentialsKey(credentialsKey);
            // A new account starts from folder sync key "0".
            account.setFolderSyncKey("0");
            account.setAccountType(EmailAccount.AccountType.ACTIVESYNC);
            // The platform is derived from the hostname as typed.
            account.setPlatform(ActiveSyncMailClient.getPlatform(hostField.getText().toString()));

            DatabaseManager.getInstance(getActivity()).addEmailAccount(account);
            // Not an existing account, so resync is not needed
            accountChanged = false;
        } else {
            // Compared before the setter below overwrites the stored index.
            showRecentChanged = (showRecentIndex != account.getShowRecentIndex());

            // Only the name, email or show-recent range count as a change; for example, editing
            // only the description leaves accountChanged false.
            accountChanged = !account.getName().equals(accountName)
                    || !account.getEmail().equals(email) || showRecentChanged;

            account.setName(accountName);
            account.setEmail(email);
            account.setDescription(descriptionField.getText().toString());
            account.setShowRecentIndex(showRecentIndex);

            DatabaseManager.getInstance(getActivity()).updateEmailAccount(account);

            // On day range change, we need to clear all cached data and start again
            if (showRecentChanged && listener != null) {
                listener.onAccountRemoveRequested(account.getId(), true);
            }
        }

        hideKeyboard();

        // After a show-recent change, only the remove request is sent to the listener, not the
        // save request.
        if (!showRecentChanged && listener != null) {
            listener.onAccountSaveRequested(account.getId(), accountChanged);
        }
    }

    @Override
    void setShowRecentOption(int index) {
        // Keeps the index and its displayed label in step; index must be valid for
        // showRecentOptions.
        showRecentIndex = index;
        showRecentText.setText(showRecentOptions[index]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_activesync_settings,
                container, false);

        setupHeading(rootView, R.id.activeSyncAccountInfoHeader,
                R.string.activesync_account_information);

        View nameRow = setupSettingFieldNoText(rootView, R.id.activeSyncAccountName,
                R.string.activesync_name, true);
        // Every row's field is found by the same sectionFieldEditText id, so each field gets a
        // distinct id to tell them apart within the layout.
        accountNameField = (EditText) nameRow.findViewById(R.id.sectionFieldEditText);
        accountNameField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        accountNameField.setId(R.id.sign_in_name);

        View emailRow = setupSettingFieldNoText(rootView, R.id.activeSyncEmailAddress,
                R.string.activesync_email_address, false);
        emailField = (EditText) emailRow.findViewById(R.id.sectionFieldEditText);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setId(R.id.sign_in_email);

        View descriptionRow = setupSettingFieldNoText(rootView, R.id.activeSyncDescription,
                R.string.activesync_description, false);
        descriptionField = (EditText) descriptionRow.findViewById(R.id.sectionFieldEditText);
        descriptionField.setId(R.id.sign_in_description);
        // The row is hidden, but its field is still filled and saved with the account.
        descriptionRow.setVisibility(View.GONE);

        showRecentRow = setupSettingFieldNoText(rootView, R.id.activeSyncShowRecent,
                R.string.activesync_show_recent, false);
        showRecentText = (TextView) showRecentRow.findViewById(R.id.sectionFieldEditText);
        showRecentText.setId(R.id.sign_in_show_recent);
        // Opens the picker at the current index; the chosen value comes back through
        // setShowRecentOption.
        showRecentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecentPicker(showRecentIndex);
            }
        });

        setupHeading(rootView, R.id.activeSyncMailServerHeader,
                R.string.activesync_mail_server);

        View domainRow = setupSettingFieldNoText(rootView, R.id.activeSyncDomain,
                R.string.activesync_domain, true);
        domainField = (EditText) domainRow.findViewById(R.id.sectionFieldEditText);
        domainField.setId(R.id.sign_in_domain);
        // Domain and hostname both use TitleCase.TrailingWhitespaceFilter as their only input
        // filter.
        domainField.setFilters(new InputFilter[]{new TitleCase.TrailingWhitespaceFilter()});

        View usernameRow = setupSettingFieldNoText(rootView, R.id.activeSyncUsername,
                R.string.activesync_username, false);
        usernameField = (EditText) usernameRow.findViewById(R.id.sectionFieldEditText);
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        usernameField.setId(R.id.sign_in_user);

        View passwordRow = setupSettingFieldNoText(rootView, R.id.activeSyncPassword,
                R.string.activesync_password, false);
        passwordField = (EditText) passwordRow.findViewById(R.id.sectionFieldEditText);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setId(R.id.sign_in_password);

        View hostRow = setupSettingFieldNoText(rootView, R.id.activeSyncHostname,
                R.string.activesync_hostname, false);
        hostField = (EditText) hostRow.findViewById(R.id.sectionFieldEditText);
        hostField.setId(R.id.sign_in_hostname);
        hostField.setFilters(new InputFilter[]{new TitleCase.TrailingWhitespaceFilter()});

        View sslRow = setupSettingFieldNoText(rootView, R.id.activeSyncUseSsl,
                R.string.activesync_security_type, false);
        // saveCredentials and hasUnsavedChanges both read SSL as selecting this spinner's second
        // option.
        sslSpinner = (Spinner) sslRow.findViewById(R.id.sectionFieldSpinner);
        sslSpinner.setAdapter(createSecurityTypeAdapter(rootView.getContext()));
        sslSpinner.setId(R.id.sign_in_ssl);

        // Resync and delete both go through removeAccount, with true for resync and false for
        // delete.
        rootView.findViewById(R.id.resyncAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAccount(true);
            }
        });

        rootView.findViewById(R.id.deleteAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAccount(false);
            }
        });

        return rootView;
    }

}
