/*
 * Form for adding or editing an IMAP mail account: account name, email, show-recent choice, and
 * incoming and outgoing server settings. onCreateView builds the rows and keeps references to
 * their inner fields. initializeSettings fills them from the existing account and/or stored
 * credentials, then attaches one shared TextWatcher to the eight server text fields. The first
 * edit of any of those fields sets fieldsChanged and removes the watcher. On save, new accounts
 * and changed server settings go through saveAccount(true), which stores the credentials and asks
 * MailTask to update them. Unchanged settings use saveAccount(false), whose callback runs
 * onSettingsSaved to write the EmailAccount through DatabaseManager and notify the listener.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.auth.ImapCredentials;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import unnamed.ImapMailClient;

public class ImapSettingsFragment extends AccountSettingsBaseFragment {
    private static final String TAG = ImapSettingsFragment.class.getSimpleName();

    private EditText accountNameField;
    private EditText emailField;
    private EditText descriptionField;
    private EditText incomingUsernameField;
    private EditText incomingPasswordField;
    private EditText incomingHostField;
    private EditText incomingPortField;
    private Spinner incomingSslSpinner;
    private EditText outgoingUsernameField;
    private EditText outgoingPasswordField;
    private EditText outgoingHostField;
    private EditText outgoingPortField;
    private Spinner outgoingSslSpinner;
    private CompoundButton outgoingAuthCheckBox;
    private View showRecentRow;
    private TextView showRecentText;

    /**
     * Position in showRecentOptions. It is saved to the account and must stay within that array's
     * bounds.
     */
    private int showRecentIndex;
    /**
     * Set by saveAccount. It is reused by showInvalidCredentials and written into a new account in
     * onSettingsSaved.
     */
    private String credentialsKey;
    /**
     * Set to true by the first server-field edit. Nothing in this class sets it back to false.
     */
    private boolean fieldsChanged = false;

    /**
     * True when a server text field was edited, when no credentials were loaded, or when a spinner
     * or the checkbox differs from the stored string. The double negation in the spinner tests
     * cancels out, so they are plain inequalities. Example: stored imapIncomingUseSsl "true" and
     * isSecondOptionSelected true give true != true, so that test is false. A missing value parses
     * as false, just as "false" does. The spinners and checkbox need these direct comparisons
     * because the TextWatcher does not observe them.
     */
    private boolean hasUnsavedChanges() {
        return fieldsChanged || credentials == null ||
                (!isSecondOptionSelected(incomingSslSpinner) !=
                        !Boolean.parseBoolean(credentials.getValue("imapIncomingUseSsl"))) ||
                (!isSecondOptionSelected(outgoingSslSpinner) !=
                        !Boolean.parseBoolean(credentials.getValue("imapOutgoingUseSsl"))) ||
                outgoingAuthCheckBox.isChecked() !=
                        Boolean.parseBoolean(credentials.getValue("imapOutgoingEnableAuth"));
    }


    /**
     * The credentials travel in the arguments bundle under "extraCredentials", so they are
     * available again when the fragment is recreated.
     */
    public static ImapSettingsFragment newInstance(Credentials credentials) {
        ImapSettingsFragment fragment = new ImapSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("extraCredentials", credentials);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saves the entered credentials, then either updates the account's mail
     * credentials or finishes saving the settings.
     *
     * @param updateMailAccount if true, passes the saved credentials on to the
     *                          mail account update.
     */
    private void saveAccount(boolean updateMailAccount) {
        // A fresh credentials object is built from every server field, including both passwords.
        // The SSL and auth flags are stored as "true"/"false" strings, the same form
        // hasUnsavedChanges parses.
        Credentials newCredentials = new ImapCredentials();

        newCredentials.setValue("imapIncomingHost",
                incomingHostField.getText().toString());
        newCredentials.setValue("imapIncomingPassword",
                incomingPasswordField.getText().toString());
        newCredentials.setValue("imapIncomingUsername",
                incomingUsernameField.getText().toString());
        newCredentials.setValue("imapIncomingPort",
                incomingPortField.getText().toString());
        newCredentials.setValue(
                "imapIncomingUseSsl",
                Boolean.toString(isSecondOptionSelected(incomingSslSpinner)));
        newCredentials.setValue("imapOutgoingHost",
                outgoingHostField.getText().toString());
        newCredentials.setValue("imapOutgoingPassword",
                outgoingPasswordField.getText().toString());
        newCredentials.setValue("imapOutgoingUsername",
                outgoingUsernameField.getText().toString());
        newCredentials.setValue("imapOutgoingPort",
                outgoingPortField.getText().toString());
        newCredentials.setValue(
                "imapOutgoingUseSsl",
                Boolean.toString(isSecondOptionSelected(outgoingSslSpinner)));
        newCredentials.setValue(
                "imapOutgoingEnableAuth",
                Boolean.toString(outgoingAuthCheckBox.isChecked()));

        // An existing account keeps its credentials key, so the save overwrites its entry. A new
        // account gets a new UUID, which onSettingsSaved later stores on the account.
        credentialsKey = (account != null) ? account.getCredentialsKey() :
                CredentialsManager.generateUuid();
        CredentialsManager.saveCredentialsAsync(getActivity(), credentialsKey, newCredentials,
                new CredentialsManager.CredentialsActionListener() {
                    @Override
                    public void onCredentialsSaved(String credentialsKey) {
                        // With updateMailAccount set, onSettingsSaved is not called from this
                        // callback. Otherwise the account record is written right away.
                        if (updateMailAccount) {
                            MailTask.updateCredentials(getActivity(), credentialsKey,
                                    EmailAccount.AccountType.IMAP.toString());
                        } else {
                            onSettingsSaved();
                        }
                    }
                    @Override
                    public void onCredentialsLoaded(String credentialsKey, Credentials credentials) {
                        // Not applicable in this case.
                    }
                });
    }

    private void detachTextWatchers() {
        // The flag is set before the watchers are removed. All eight are detached, so later
        // keystrokes do no further work.
        fieldsChanged = true;
        incomingHostField.removeTextChangedListener(textWatcher);
        incomingPasswordField.removeTextChangedListener(textWatcher);
        incomingUsernameField.removeTextChangedListener(textWatcher);
        incomingPortField.removeTextChangedListener(textWatcher);
        outgoingHostField.removeTextChangedListener(textWatcher);
        outgoingPasswordField.removeTextChangedListener(textWatcher);
        outgoingUsernameField.removeTextChangedListener(textWatcher);
        outgoingPortField.removeTextChangedListener(textWatcher);
    }

    /**
     * Marks the form as changed on the first edit of a server field.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i2, int i3) { }
        @Override
        public void onTextChanged(CharSequence s, int i, int i2, int i3) { }
        @Override
        public void afterTextChanged(Editable s) {
            // Runs on the first text change in whichever watched field is edited first.
            detachTextWatchers();
        }
    };

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_save:
                // A new account, or any difference from the stored server settings, shows progress
                // and routes the saved credentials to the mail-account update.
                if (account == null || hasUnsavedChanges()) {
                    // New account or changed server settings.
                    showProgress(true);
                    saveAccount(true /* updateMailAccount */);
                } else {
                    // Even with no server changes, the credentials are saved again before
                    // onSettingsSaved writes the name, email and show-recent choice.
                    saveAccount(false /* updateMailAccount */);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    void initializeSettings() {
        // Defaults to the first show-recent option when there is no existing account to read from.
        showRecentIndex = 0;
        // Existing account data takes priority. Without an account, stored credentials prefill the
        // name, and the incoming username fills both the email and the hidden description fields.
        if (account != null) {
            accountNameField.setText(account.getName());
            emailField.setText(account.getEmail());
            descriptionField.setText(account.getDescription());
            showRecentIndex = account.getShowRecentIndex();
        } else if (credentials != null) {
            accountNameField.setText(credentials.getValue("accountName"));
            emailField.setText(credentials.getValue("imapIncomingUsername"));
            descriptionField.setText(credentials.getValue("imapIncomingUsername"));
        }
        showRecentText.setText(showRecentOptions[showRecentIndex]);
        // Server fields are filled from credentials whether or not an account exists, so an
        // existing account without loaded credentials shows empty server fields.
        if (credentials != null) {
            incomingHostField.setText(credentials.getValue("imapIncomingHost"));
            incomingUsernameField.setText(credentials.getValue("imapIncomingUsername"));
            incomingPasswordField.setText(credentials.getValue("imapIncomingPassword"));
            incomingPortField.setText(credentials.getValue("imapIncomingPort"));
            setSpinnerFromSetting(
                    incomingSslSpinner,
                    credentials.getValue("imapIncomingUseSsl"));
            outgoingHostField.setText(credentials.getValue("imapOutgoingHost"));
            outgoingUsernameField.setText(credentials.getValue("imapOutgoingUsername"));
            outgoingPasswordField.setText(credentials.getValue("imapOutgoingPassword"));
            outgoingPortField.setText(credentials.getValue("imapOutgoingPort"));
            setSpinnerFromSetting(
                    outgoingSslSpinner,
                    credentials.getValue("imapOutgoingUseSsl"));
            outgoingAuthCheckBox.setChecked(Boolean.parseBoolean(
                    credentials.getValue("imapOutgoingEnableAuth")));
        }
        // Listen for changes to form for comparison with previous settings.
        incomingHostField.addTextChangedListener(textWatcher);
        // The watchers are attached only after the setText calls above, so prefilling from stored
        // credentials does not mark the form as changed.
        incomingPasswordField.addTextChangedListener(textWatcher);
        incomingUsernameField.addTextChangedListener(textWatcher);
        incomingPortField.addTextChangedListener(textWatcher);
        outgoingHostField.addTextChangedListener(textWatcher);
        outgoingPasswordField.addTextChangedListener(textWatcher);
        outgoingUsernameField.addTextChangedListener(textWatcher);
        outgoingPortField.addTextChangedListener(textWatcher);
    }

    @Override
    protected void hideAccountManagement() {
        super.hideAccountManagement();
        // The row can be null if this runs before onCreateView has built it.
        if (showRecentRow != null) {
            showRecentRow.setVisibility(View.GONE);
        }
    }

    @Override
    void showInvalidCredentials() {
        // Writes the previously loaded credentials back under the key used by the last save,
        // replacing the values saveAccount stored there. It does nothing unless both a save has
        // happened and credentials were loaded. No listener is passed.
        if (credentialsKey != null && credentials != null) {
            CredentialsManager.saveCredentialsAsync(getActivity(), credentialsKey, credentials, null);
        }
    }

    @Override
    void onSettingsSaved() {
        String name = accountNameField.getText().toString();
        String email = emailField.getText().toString();
        boolean updateLists = true;
        // A new account takes every value from the form plus the credentials key from saveAccount.
        // Its reply-to address is set to the email, and its platform is derived from the incoming
        // host text.
        if (account == null) {
            account = new EmailAccount();
            account.setName(name);
            account.setEmail(email);
            account.setReplyToAddress(email);
            account.setDescription(descriptionField.getText().toString());
            account.setShowRecentIndex(showRecentIndex);
            account.setCredentialsKey(credentialsKey);
            account.setAccountType(EmailAccount.AccountType.IMAP);
            account.setPlatform(ImapMailClient.getPlatform(incomingHostField.getText().toString()));
            DatabaseManager.getInstance(getActivity()).addEmailAccount(account);
        } else {
            // For an existing account, updateLists is true only if the name, email or show-recent
            // index changed. Example: editing only server settings leaves all three equal, so
            // updateLists is false. A new account always passes true.
            updateLists = !account.getName().equals(name) ||
                    !account.getEmail().equals(email) ||
                    account.getShowRecentIndex() != showRecentIndex;
            account.setName(name);
            account.setEmail(email);
            account.setDescription(descriptionField.getText().toString());
            account.setShowRecentIndex(showRecentIndex);
            DatabaseManager.getInstance(getActivity()).updateEmailAccount(account);
        }
        hideKeyboard();
        listener.onAccountSaveRequested(account.getId(), updateLists);
    }

    @Override
    void setShowRecentOption(int index) {
        // The stored index and the displayed label are updated together, so the next save uses
        // what is shown.
        showRecentIndex = index;
        showRecentText.setText(showRecentOptions[index]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_imap_settings, container, false);

        // Account info.
        setupHeading(view, R.id.imapAccountInfoHeader, R.string.imap_account_information);
        View accountSection = setupSettingFieldNoText(
                view, R.id.imapAccountName, R.string.imap_name, true);
        accountNameField = (EditText) accountSection.findViewById(R.id.sectionFieldEditText);
        accountNameField.setInputType(
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);
        // Every row reuses sectionFieldEditText for its inner view. Reassigning the id gives each
        // field a distinct id in the hierarchy.
        accountNameField.setId(R.id.sign_in_name);

        accountSection = setupSettingFieldNoText(
                view, R.id.imapEmailAddress, R.string.imap_email_address, false);
        emailField = (EditText) accountSection.findViewById(R.id.sectionFieldEditText);
        emailField.setInputType(
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        emailField.setId(R.id.sign_in_email);

        // Note: description is not exposed in the UI currently.
        accountSection = setupSettingFieldNoText(
                view, R.id.imapDescription, R.string.imap_description, false);
        descriptionField = (EditText) accountSection.findViewById(R.id.sectionFieldEditText);
        descriptionField.setId(R.id.sign_in_description);
        // The description row is hidden, but its field is still read in onSettingsSaved. For new
        // accounts it holds whatever initializeSettings copied from the incoming username.
        accountSection.setVisibility(View.GONE);

        showRecentRow = setupSettingFieldNoText(
                view, R.id.imapShowRecent, R.string.imap_show_recent, false);
        showRecentText = (TextView)
                showRecentRow.findViewById(R.id.sectionFieldEditText);
        showRecentText.setId(R.id.sign_in_show_recent);
        showRecentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the currently selected index.
                showRecentPicker(showRecentIndex);
            }
        });

        // Incoming mail settings.
        setupHeading(view, R.id.incomingMailServerHeader, R.string.imap_incoming_mail_server);
        accountSection = setupSettingFieldNoText(
                view, R.id.incomingUsername, R.string.imap_username, true);
        incomingUsernameField = (EditText) accountSection.findViewById(R.id.sectionFieldEditText);
        incomingUsernameField.setInputType(
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        incomingUsernameField.setId(R.id.sign_in_incoming_username);

        accountSection = setupSettingFieldNoText(
                view, R.id.incomingPassword, R.string.imap_password, false);
        incomingPasswordField = (EditText) accountSection.findViewById(R.id.sectionFieldEditText);
        incomingPasswordField.setInputType(
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        incomingPasswordField.setId(R.id.sign_in_incoming_password);

        accountSection = setupSettingFieldNoText(
                view, R.id.incomingHostname, R.string.imap_hostname, false);
        incomingHostField = (EditText) accountSection.findViewById(R.id.sectionFieldEditText);
        incomingHostField.setId(R.id.sign_in_incoming_hostname);

        accountSection = setupSettingFieldNoText(
                view, R.id.incomingPort, R.string.imap_port, false);
        incomingPortField = (EditText) accountSection.findViewById(R.id.sectionFieldEditText);
        incomingPortField.setId(R.id.sign_in_incoming_port);

        accountSection = setupSettingFieldNoText(
                view, R.id.incomingSsl, R.string.imap_security_type, false);
        incomingSslSpinner = (Spinner) accountSection.findViewById(R.id.sectionFieldSpinner);
        // Spinners are not watched for changes. hasUnsavedChanges compares their selection with
        // the stored flags instead.
        incomingSslSpinner.setAdapter(createSecurityTypeAdapter(view.getContext()));
        incomingSslSpinner.setId(R.id.sign_in_incoming_ssl);

        // Outgoing mail settings.
        setupHeading(view, R.id.outgoingMailServerHeader, R.string.imap_outgoing_mail_server);
        accountSection = setupSettingFieldNoText(
                view, R.id.outgoingUsername, R.string.imap_username, true);
        outgoingUsernameField = (EditText) accountSection.findViewById(R.id.sectionFieldEditText);
        outgoingUsernameField.setInputType(
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        outgoingUsernameField.setId(R.id.sign_in_outgoing_username);

        accountSection = setupSettingFieldNoText(
                view, R.id.outgoingPassword, R.string.imap_password, false);
        outgoingPasswordField = (EditText) accountSection.findViewById(R.id.sectionFieldEditText);
        outgoingPasswordField.setInputType(
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        outgoingPasswordField.setId(R.id.sign_in_outgoing_password);

        accountSection = setupSettingFieldNoText(
                view, R.id.outgoingHostname, R.string.imap_hostname, false);
        outgoingHostField = (EditText) accountSection.findViewById(R.id.sectionFieldEditText);
        outgoingHostField.setId(R.id.sign_in_outgoing_hostname);

        accountSection = setupSettingFieldNoText(
                 view, R.id.outgoingPort, R.string.imap_port, false);
        outgoingPortField = (EditText) accountSection.findViewById(R.id.sectionFieldEditText);
        outgoingPortField.setId(R.id.sign_in_outgoing_port);

        accountSection = setupSettingFieldNoText(
                view, R.id.outgoingSsl, R.string.imap_security_type, false);
        outgoingSslSpinner = (Spinner) accountSection.findViewById(R.id.sectionFieldSpinner);
        outgoingSslSpinner.setAdapter(createSecurityTypeAdapter(view.getContext()));
        outgoingSslSpinner.setId(R.id.sign_in_outgoing_ssl);

        accountSection = setupSettingFieldNoText(
                view, R.id.outgoingAuth, R.string.imap_enable_authentication, false);
        outgoingAuthCheckBox = (CompoundButton)
                accountSection.findViewById(R.id.sectionCheckBoxField);
        outgoingAuthCheckBox.setId(R.id.sign_in_outgoing_enable_auth);
        // A tap anywhere on the row toggles the checkbox. The checkbox is compared directly in
        // hasUnsavedChanges rather than watched.
        accountSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outgoingAuthCheckBox.setChecked(!outgoingAuthCheckBox.isChecked());
            }
        });

        /**
         * Account options.
         */
        View resyncButton = view.findViewById(R.id.resyncAccount);
        resyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resync and delete share removeAccount and differ only in the flag passed.
                removeAccount(true /* resync */);
            }
        });

        View deleteAccountButton = view.findViewById(R.id.deleteAccount);
        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAccount(false /* resync */);
            }
        });

        return view;
    }
}
