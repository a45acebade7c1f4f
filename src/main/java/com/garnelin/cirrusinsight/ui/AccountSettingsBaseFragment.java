/*
 * Base for the account settings screens, with one subclass per account type picked by
 * createForCredentials. onActivityCreated looks up a stored account by the "extraAccount"
 * argument. If none is found, it uses the serialized "extraCredentials" argument and starts
 * initializeSettings at once. Otherwise it loads the credentials asynchronously and starts
 * initializeSettings from onCredentialsLoaded. Validation ends in onPolicyUpdated, which closes
 * the progress dialog and then calls onSettingsSaved or showInvalidCredentials. The host context
 * must implement AccountSettingsListener, which receives save and remove requests.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.mail.MailClient;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import unnamed.KeyboardHelper;

public abstract class AccountSettingsBaseFragment extends MailReceiverFragment
        implements CredentialsManager.CredentialsActionListener {

    static final String TAG = AccountSettingsBaseFragment.class.toString();

    public interface AccountSettingsListener {
        public void onAccountSaveRequested(long accountId,
                                           boolean showRecentOverride);
        public void onAccountRemoveRequested(long accountId, boolean keepAccount);
    }

    /**
     * Any account type without a case here returns null, so callers get no fragment for it.
     */
    public static AccountSettingsBaseFragment createForCredentials(Credentials credentials) {
        switch(credentials.getAccountType()) {
            case IMAP:
                return ImapSettingsFragment.newInstance(credentials);
            case ACTIVESYNC:
                return ActiveSyncSettingsFragment.newInstance(credentials);
            case OAUTH:
                return OAuthSettingsFragment.newInstance(credentials);
            case GMAIL_API:
                return GmailApiSettingsFragment.newInstance(credentials);
            default:
                return null;
        }
    }

    /**
     * dialog holds the latest confirm or picker dialog so that onDestroyView can dismiss it.
     * progressDialog is kept across view recreation until showProgress(false) clears it.
     */
    private Dialog dialog, progressDialog;
    protected EmailAccount account;
    protected Credentials credentials;
    protected AccountSettingsListener listener;
    protected String[] showRecentOptions;
    /**
     * Makes initializeSettings run at most once per fragment instance, whether the start comes
     * from onActivityCreated or from a credentials callback.
     */
    private boolean initialLoadStarted;

    ArrayAdapter<CharSequence> createSecurityTypeAdapter(Context context) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context, R.array.security_type_array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Reads the array on first use and caches it; onCreate calls this early, so later calls reuse
     * the same array.
     */
    String[] getShowRecentOptions() {
        if (showRecentOptions == null) {
            showRecentOptions = getResources().getStringArray(
                    R.array.show_recent_array);
        }
        return showRecentOptions;
    }

    /**
     * Requires the view to exist. It is used for new accounts, which have no stored account to
     * manage or remove.
     */
    protected void hideAccountManagement() {
        getView().findViewById(R.id.accountManagement).setVisibility(
                View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows again a progress dialog that onDestroyView closed while validation was still
        // running.
        if (progressDialog != null) {
            progressDialog.show();
        }
        // Bundle.getLong returns 0 when the key is missing. If no stored account matches the id,
        // the fragment treats this as a new account built from the passed credentials.
        account = DatabaseManager.getInstance(getActivity()).getEmailAccount(
                getArguments().getLong("extraAccount"));
        if (account == null) {
            credentials = (Credentials)getArguments().getSerializable(
                    "extraCredentials");
            hideAccountManagement();
            if (!initialLoadStarted) {
                initialLoadStarted = true;
                initializeSettings();
            }
        } else {
            // initializeSettings is deferred until onCredentialsLoaded delivers the result.
            CredentialsManager.loadCredentialsAsync(getActivity(),
                    account.getCredentialsKey(), this);
            setTitleResource(R.string.title_account_settings);
        }
    }

    abstract void initializeSettings();

    abstract void onSettingsSaved();

    void hideKeyboard() {
        KeyboardHelper.hideKeyboard(getActivity(), getView());
    }

    /**
     * Paired with setSpinnerFromSetting: position 1 stands for a true setting and position 0 for
     * false.
     */
    boolean isSecondOptionSelected(Spinner spinner) {
        return spinner.getSelectedItemPosition() == 1;
    }

    abstract void setShowRecentOption(int selected);

    /**
     * Fails fast with a descriptive ClassCastException when the host does not implement
     * AccountSettingsListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (AccountSettingsListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AccountSettingsListener");
        }
    }

    /**
     * With keepAccount true, the request is sent at once. Otherwise it is sent only after the user
     * confirms in a dialog, and always with keepAccount false.
     */
    void removeAccount(boolean keepAccount) {
        if (keepAccount) {
            if (listener != null)
                listener.onAccountRemoveRequested(
                        getArguments().getLong(
                                "extraAccount"), true);
        } else {
            dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.confirm_delete_account)
                    .setPositiveButton(R.string.button_remove,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // listener is set to null in onDetach, so a click arriving
                                    // after that is ignored.
                                    if (listener != null) {
                                        listener.onAccountRemoveRequested(getArguments().getLong(
                                                "extraAccount"),
                                                false);
                                    }
                                }
                            })
                    .setNegativeButton(R.string.button_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Do nothing
                                }
                            }).create();
            dialog.show();
        }
    }

    abstract void showInvalidCredentials();

    /**
     * selection is the index preselected in the list. Picking an entry passes its index to
     * setShowRecentOption and closes the dialog; cancel changes nothing.
     */
    void showRecentPicker(int selection) {
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_show_recent)
                .setSingleChoiceItems(getShowRecentOptions(), selection,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                setShowRecentOption(which);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.button_cancel, null).create();
        dialog.show();
    }

    /**
     * initializeSettings still runs when credentials are null, after a toast. In that case the
     * credentials field keeps whatever value it already had.
     */
    @Override
    public void onCredentialsLoaded(String id, Credentials credentials) {
        if (credentials != null) {
            this.credentials = credentials;
        } else {
            Toast.makeText(getActivity(), R.string.alert_credentials_missing,
                    Toast.LENGTH_SHORT).show();
        }
        if (!initialLoadStarted) {
            initialLoadStarted = true;
            initializeSettings();
        }
    }

    @Override
    public void onCredentialsSaved(String id) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        showRecentOptions = getShowRecentOptions();
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so "TRUE" selects index
     * 1, while null or any other text selects index 0.
     */
    void setSpinnerFromSetting(Spinner spinner, String setting) {
        boolean selectSecond = Boolean.parseBoolean(setting);
        int selection = selectSecond ? 1 : 0;
        spinner.setSelection(selection);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        tintMenuIcons(menu);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes an open dialog with the view so that no dialog window is left behind without its
        // view.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // A progress dialog that is open closes with the view; onActivityCreated shows it again if
        // this fragment gets a new view before validation ends.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    /**
     * Status 0 means success: an existing account gets an "updated" toast and then onSettingsSaved
     * runs. For a no-connection status, only the progress dialog is closed; every other status
     * marks the credentials invalid.
     */
    @Override
    public void onPolicyUpdated(int result, String id, String policyKey) {
        showProgress(false);
        if (result == 0) {
            if (account != null) {
                Toast.makeText(getActivity(), R.string.alert_account_settings_updated,
                        Toast.LENGTH_SHORT).show();
            }
            onSettingsSaved();
        } else if (result != MailClient.STATUS_ERROR_NO_CONNECTION) {
            showInvalidCredentials();
            Toast.makeText(getActivity(), R.string.alert_invalid_credentials,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call with true builds a new dialog and replaces the stored one. Calling with false
     * dismisses it and clears the field, so onActivityCreated will not show it again.
     */
    void showProgress(boolean show) {
        if (show) {
            View progressDialogView =
                    LayoutInflater.from(getActivity()).inflate(
                            R.layout.dialog_progress, null);
            AlertDialog.Builder progressDialogBuilder =
                    new AlertDialog.Builder(getActivity());
            progressDialogBuilder.setView(progressDialogView);
            TextView progressText =
                    (TextView)progressDialogView.findViewById(R.id.loading_msg);
            progressText.setText(getString(
                    R.string.validating_account));
            progressDialog = progressDialogBuilder.create();
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}
