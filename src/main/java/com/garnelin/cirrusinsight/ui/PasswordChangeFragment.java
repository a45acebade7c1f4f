/*
 * Changes the stored password of an email account. IMAP accounts get incoming and outgoing fields,
 * and other types get a single activesync password. onResume loads the credentials by the argument
 * UUID, and onCredentialsLoaded fills the fields once. Text watchers compare the fields with the
 * stored values to show or hide the save item. Saving writes the new values into the same
 * credentials object and stores them under a fresh temporary UUID. onCredentialsSaved then asks
 * MailTask to test them. onPolicyUpdated copies passing values to the original UUID and leaves, or
 * removes the temporary entry on a rejected password.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.mail.MailClient;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import unnamed.KeyboardHelper;

public class PasswordChangeFragment extends MailReceiverFragment
                                    implements CredentialsManager.CredentialsActionListener {

    private static final String TAG = PasswordChangeFragment.class.getSimpleName();

    /**
     * Mutated in place by savePasswords, so after a save it holds the edited values, not the
     * stored ones.
     */
    private Credentials credentials;
    /**
     * Temporary UUID of a pending password test, or null when none is pending; callbacks for any
     * other UUID are ignored.
     */
    private String credentialsUuid;
    /**
     * Ensures the fields are filled only by the first load; later loads from each onResume do not
     * overwrite typing.
     */
    private boolean credentialsLoaded;
    /**
     * Controls both visibility and enabling of the save item; set only by the text watchers.
     */
    private boolean passwordChanged;

    private EditText passwordField;
    /**
     * Created only for IMAP accounts, so it stays null otherwise and setBusy checks it.
     */
    private EditText outgoingPasswordField;
    private View progressView;

    private static void logDebug(String s) {
        Log.d(TAG, s);
    }

    //==============================================================================================
    // Fragment creation
    //==============================================================================================

    /**
     * Use this factory method to create a new instance of this fragment.
     * @param accountUuid The UUID of the account to update.
     * @return A new instance of fragment PasswordChangeFragment.
     */
    public static PasswordChangeFragment newInstance(
            EmailAccount.AccountType accountType, String accountUuid) {
        // The account type picks the layout in onCreateView; the UUID is used to load credentials
        // and for the final save.
        PasswordChangeFragment fragment = new PasswordChangeFragment();
        Bundle args = new Bundle();
        args.putSerializable("argAccountType", accountType);
        args.putString("argUuid", accountUuid);
        fragment.setArguments(args);
        return fragment;
    }

    private void setBusy(boolean busy) {
        if (busy) {
            progressView.setVisibility(View.VISIBLE);
            passwordField.setEnabled(false);
            if (outgoingPasswordField != null) {
                outgoingPasswordField.setEnabled(false);
            }
        } else {
            progressView.setVisibility(View.GONE);
            passwordField.setEnabled(true);
            if (outgoingPasswordField != null) {
                outgoingPasswordField.setEnabled(true);
            }
        }
    }

    //==============================================================================================
    // GUI Listeners
    //==============================================================================================

    private void savePasswords() {
        // credentials is non-null here: the save item appears only once passwordChanged is true,
        // and the watchers set it only after credentials are loaded.
        logDebug("validatePasswords");

        setBusy(true);

        // The untested values go under a new UUID so the account's current credentials are
        // untouched until the test passes.
        credentialsUuid = CredentialsManager.generateUuid();

        if (credentials.getAccountType() == EmailAccount.AccountType.IMAP) {
            credentials.setValue("imapIncomingPassword",
                    passwordField.getText().toString());
            credentials.setValue("imapOutgoingPassword",
                    outgoingPasswordField.getText().toString());
        } else {
            credentials.setValue("activesyncPassword",
                    passwordField.getText().toString());
        }

        // This fragment is the listener, so completion arrives in onCredentialsSaved with the
        // temporary UUID.
        CredentialsManager.saveCredentialsAsync(getActivity(), credentialsUuid, credentials, this);
    }

    //==============================================================================================
    // Fragment
    //==============================================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_save:
                savePasswords();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        logDebug("onPause");
        // Hides the soft keyboard whenever the screen is paused.
        KeyboardHelper.hideKeyboard(getActivity(), getView());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!isAdded()) {
            // Busy binding to activity.
            return;
        }
        // Disabled and hidden together, so an unchanged form shows no save action.
        menu.findItem(R.id.menu_save).setEnabled(passwordChanged).setVisible(passwordChanged);
    }

    @Override
    public void onResume() {
        super.onResume();

        logDebug("onResume");

        setTitleResource(R.string.title_change_password);
        Bundle args = getArguments();
        String uuid = args.getString("argUuid");

        // Runs on every resume; onCredentialsLoaded ignores results while a test is pending.
        CredentialsManager.loadCredentialsAsync(getContext(), uuid, this);
    }

    //==============================================================================================
    // CredentialsListener
    //==============================================================================================

    @Override
    public void onPolicyUpdated(int statusCode, String uuid, String policyKey) {
        // Also returns when no test is pending, since credentialsUuid is then null.
        if (!uuid.equals(credentialsUuid)) {
            return;
        }

        setBusy(false);

        // 0 means the new password worked.
        if (statusCode == 0) {
            // Save credentials for main UUID
            Bundle args = getArguments();
            String originalUuid = args.getString("argUuid");

            // Copies the tested values to the account's own UUID before discarding the temporary
            // entry.
            CredentialsManager.saveCredentialsAsync(getActivity(), originalUuid, credentials, null);

            // Remove untested credentials
            CredentialsManager.removeCredentials(getActivity(), credentialsUuid);

            Toast.makeText(getActivity(), R.string.alert_password_updated, Toast.LENGTH_SHORT).show();
            // Leaves the screen once the password is saved.
            getFragmentManager().popBackStack();
        } else if (statusCode != MailClient.STATUS_ERROR_NO_CONNECTION) {
            // Remove untested credentials
            CredentialsManager.removeCredentials(getActivity(), credentialsUuid);
            // Cleared so the next load replaces the edited object with the stored credentials; the
            // fields keep what the user typed.
            credentialsUuid = null;

            Toast.makeText(getActivity(), R.string.alert_invalid_password, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCredentialsSaved(String uuid) {
        logDebug("onCredentialsSaved: uuid=" + uuid);

        // Returns when the fragment is no longer attached.
        if (getActivity() == null) {
            return;
        }
        // Only the save of the pending temporary UUID starts a test; other saves are ignored.
        if (!uuid.equals(credentialsUuid)) {
            return;
        }

        // Sync policy to test new password
        MailTask.updateCredentials(getActivity(), uuid, credentials.getAccountType().toString());
    }

    @Override
    public void onCredentialsLoaded(String uuid, Credentials savedCredentials) {
        if (credentialsUuid != null) {
            // A password test is pending on the edited credentials, so keep them.
            return;
        }
        credentials = savedCredentials;

        // The object is refreshed on every load, but the fields are written only the first time.
        if (!credentialsLoaded) {
            credentialsLoaded = true;

            if (savedCredentials.getAccountType() == EmailAccount.AccountType.IMAP) {
                passwordField.setText(credentials.getValue(
                        "imapIncomingPassword"));
                outgoingPasswordField.setText(credentials.getValue(
                        "imapOutgoingPassword"));
            } else {
                passwordField.setText(credentials.getValue(
                        "activesyncPassword"));
            }
        }
    }

    //==============================================================================================
    // Fragment
    //==============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logDebug("onCreate");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        tintMenuIcons(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logDebug("onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_account_password, container, false);

        progressView = rootView.findViewById(R.id.progress);

        Bundle args = getArguments();
        EmailAccount.AccountType accountType =
                (EmailAccount.AccountType)args.getSerializable("argAccountType");

        // The layout follows the account type from the arguments, not the loaded credentials.
        if (accountType == EmailAccount.AccountType.IMAP) {
            // Incoming server password
            View section = setupSettingFieldNoText(rootView, R.id.password,
                    R.string.settings_password_incoming, true);
            passwordField = (EditText) section.findViewById(R.id.sectionFieldEditText);
            // Gives each field its own id, so the two fields no longer share the section's common
            // id.
            passwordField.setId(R.id.account_password);

            // Outgoing server password
            section = setupSettingFieldNoText(rootView, R.id.outgoingPassword,
                    R.string.settings_password_outgoing, false);
            // The outgoing section is made visible explicitly here.
            section.setVisibility(View.VISIBLE);
            outgoingPasswordField = (EditText) section.findViewById(R.id.sectionFieldEditText);
            outgoingPasswordField.setId(R.id.account_outgoing_password);

            passwordField.setHint(null);
            outgoingPasswordField.setHint(null);
            // Masks the typed characters as a password.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            outgoingPasswordField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);

            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (credentials == null) {
                        // Credentials not loaded yet
                        return;
                    }
                    // For example, stored "abc" and typed "abcd" give true, showing save; typing
                    // back to "abc" gives false and hides it.
                    boolean changed =
                            !credentials.getValue("imapIncomingPassword")
                            .equals(s.toString());
                    // The menu is invalidated only when the flag flips, which leads to
                    // onPrepareOptionsMenu re-evaluating the save item.
                    if (passwordChanged != changed) {
                        passwordChanged = changed;
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            });

            outgoingPasswordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (credentials == null) {
                        // Credentials not loaded yet
                        return;
                    }
                    boolean changed =
                            !credentials.getValue("imapOutgoingPassword")
                            .equals(s.toString());
                    if (passwordChanged != changed) {
                        passwordChanged = changed;
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            });
        } else {
            // Non-IMAP accounts use one field stored under "activesyncPassword".
            View section = setupSettingFieldNoText(rootView, R.id.password, R.string.settings_password,
                    true);
            passwordField = (EditText) section.findViewById(R.id.sectionFieldEditText);
            passwordField.setId(R.id.account_password);

            passwordField.setHint(null);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);

            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (credentials == null) {
                        // Credentials not loaded yet
                        return;
                    }
                    // Same check as the IMAP fields, against the activesync value.
                    boolean changed = !credentials.getValue("activesyncPassword")
                            .equals(s.toString());
                    if (passwordChanged != changed) {
                        passwordChanged = changed;
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug("onDestroy");
    }

}
