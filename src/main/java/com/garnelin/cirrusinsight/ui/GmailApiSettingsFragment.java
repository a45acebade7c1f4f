/*
 * Shows and saves the settings of a Gmail API mail account, either editing the inherited account
 * or creating one from the Credentials passed in the arguments. onCreateView builds the rows with
 * base class helpers. initializeSettings fills the account fields from the account when it exists
 * and from the credentials otherwise, and fills the server fields from the credentials.
 * showRecentIndex is shared state: the picker sets it, the value label shows it and saving stores
 * it. Saving from the menu either inserts a new account and saves its credentials asynchronously
 * under a new UUID key, or updates the existing account. In both cases the inherited listener is
 * told that a save was requested.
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

public class GmailApiSettingsFragment extends AccountSettingsBaseFragment {
    final static String TAG = GmailApiSettingsFragment.class.getSimpleName();

    private EditText accountNameField;
    private TextView emailField;
    private EditText descriptionField;
    private View showRecentRow;
    private TextView showRecentValueView;
    private int showRecentIndex;
    private TextView hostnameField;
    private TextView usernameField;

    /**
     * The credentials travel in the fragment arguments under "extraCredentials", so they are
     * stored with the fragment's arguments.
     */
    public static GmailApiSettingsFragment newInstance(Credentials credentials) {
        GmailApiSettingsFragment f = new GmailApiSettingsFragment();

        Bundle args = new Bundle();
        args.putSerializable("extraCredentials", credentials);
        f.setArguments(args);

        return f;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item runs onSettingsSaved and consumes the event. Any other item is handled by
        // the superclass.
        switch(item.getItemId()) {
            case R.id.menu_save:
                onSettingsSaved();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    void showInvalidCredentials() {
    }

    @Override
    void initializeSettings() {
        // A new account starts at the first show-recent option. An existing account replaces this
        // with its own index below.
        showRecentIndex = 0;

        if(account != null) {
            accountNameField.setText(account.getName());
            emailField.setText(account.getEmail());
            descriptionField.setText(account.getDescription());


        showRecentIndex = account.getShowRecentIndex();

        } else if(credentials != null) {
            // For a new account the email and the hidden description field are both filled from
            // "gmailUsername".
            accountNameField.setText(credentials.getValue("accountName"));
            emailField.setText(credentials.getValue("gmailUsername"));
            descriptionField.setText(credentials.getValue("gmailUsername"));
        }

        // showRecentIndex must be a valid index into showRecentOptions, or this throws
        // ArrayIndexOutOfBoundsException.
        showRecentValueView.setText(showRecentOptions[showRecentIndex]);

        // The server fields come only from the credentials, even when an account exists. With null
        // credentials they stay empty.
        if(credentials != null) {
            hostnameField.setText(credentials.getValue("gmailHost"));
            usernameField.setText(credentials.getValue("gmailUsername"));
        }
    }

    @Override
    protected void hideAccountManagement() {
        super.hideAccountManagement();

        // Guards the case where the row has not been created yet by onCreateView.
        if(showRecentRow != null) {
            showRecentRow.setVisibility(View.GONE);
        }
    }

    @Override
    void onSettingsSaved() {
        String name = accountNameField.getText().toString();
        String email = emailField.getText().toString();

        if(account == null) {
            // New account path. It calls credentials.getAccountType, so credentials must be
            // non-null here. The reply-to address starts equal to the email.
            account = new EmailAccount();

            account.setName(name);
            account.setEmail(email);
            account.setReplyToAddress(email);
            account.setDescription(descriptionField.getText().toString());
            account.setShowRecentIndex(showRecentIndex);
            account.setCredentialsKey(CredentialsManager.generateUuid());
            account.setAccountType(credentials.getAccountType());
            account.setPlatform("google");

            // The listener is told about the save only after the asynchronous credential save
            // reports success, and then with forceSync false.
            DatabaseManager.getInstance(getActivity()).addEmailAccount(account);

            CredentialsManager.saveCredentialsAsync(getActivity(), account.getCredentialsKey(), credentials,
                    new CredentialsManager.CredentialsActionListener() {
                        @Override
                        public void onCredentialsSaved(String accountUuid) {
                            listener.onAccountSaveRequested(account.getId(), false);
                        }

                        @Override
                        public void onCredentialsLoaded(String accountUuid, Credentials credentials) {
                            // Ignore this since we're only saving the credentials.
                        }
                    });
        } else {
            // Only force a resync if the name, email or show-recent index have changed.
            boolean forceSync = !account.getName().equals(name) ||
                    !account.getEmail().equals(email) ||
                    account.getShowRecentIndex() != showRecentIndex;

            // Changing only the description leaves forceSync false, so the account is saved
            // without a resync.
            account.setName(name);
            account.setEmail(email);
            account.setDescription(descriptionField.getText().toString());
            account.setShowRecentIndex(showRecentIndex);

            DatabaseManager.getInstance(getActivity()).updateEmailAccount(account);

            // No credentials are saved on this path, and the listener is called right after the
            // database update.
            listener.onAccountSaveRequested(account.getId(), forceSync);
        }
    }

    @Override
    void setShowRecentOption(int index) {
        showRecentIndex = index;
        showRecentValueView.setText(showRecentOptions[index]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gmail_api_settings, container, false);

        setupHeading(view, R.id.gmailAccountInfoHeader, R.string.gmailapi_account_information);

        // Every row's editor is inflated with the shared id sectionFieldEditText. Each one is
        // given a distinct id so the editors no longer share one id within this layout.
        accountNameField = (EditText) setupSettingFieldNoText(view, R.id.gmailAccountName,
                R.string.gmailapi_name, true).findViewById(R.id.sectionFieldEditText);
        accountNameField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        accountNameField.setId(R.id.sign_in_name);

        emailField = (EditText) setupSettingFieldNoText(view, R.id.gmailEmailAddress,
                R.string.gmailapi_email_address, false)
                .findViewById(R.id.sectionFieldEditText);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setId(R.id.sign_in_email);

        View descriptionSettingView = setupSettingFieldNoText(view, R.id.gmailDescription,
                R.string.gmailapi_description, false);
        descriptionField = (EditText) descriptionSettingView.findViewById(
                R.id.sectionFieldEditText);
        descriptionField.setId(R.id.sign_in_description);

        // The row is hidden, but its field is still filled and saved.
        descriptionSettingView.setVisibility(View.GONE);

        showRecentRow = setupSettingFieldNoText(view, R.id.gmailShowRecent,
                R.string.gmailapi_show_recent, false);
        showRecentValueView = (TextView) showRecentRow.findViewById(R.id.sectionFieldEditText);
        showRecentValueView.setId(R.id.sign_in_show_recent);
        // Tapping the row opens the picker at the current index. The choice comes back through
        // setShowRecentOption.
        showRecentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecentPicker(showRecentIndex);
            }
        });

        setupHeading(view, R.id.gmailMailServerHeader, R.string.gmailapi_mail_server);

        usernameField = (EditText) setupSettingFieldNoText(view, R.id.gmailUsername,
                R.string.gmailapi_username, true).findViewById(R.id.sectionFieldEditText);
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        usernameField.setId(R.id.sign_in_user);

        hostnameField = (EditText) setupSettingFieldNoText(view, R.id.gmailHostname,
                R.string.gmailapi_hostname, false).findViewById(R.id.sectionFieldEditText);
        hostnameField.setId(R.id.sign_in_hostname);

        view.findViewById(R.id.resyncAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resync and delete both go through removeAccount and differ only in the boolean
                // they pass.
                removeAccount(true);
            }
        });
        view.findViewById(R.id.deleteAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAccount(false);
            }
        });

        return view;
    }
}
