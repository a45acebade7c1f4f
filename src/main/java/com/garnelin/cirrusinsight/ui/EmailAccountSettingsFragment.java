/*
 * Shows and edits the settings of one EmailAccount, which is read from DatabaseManager in onCreate
 * and read again on every onResume. onCreateView builds one row per setting, and bindAccount fills
 * the rows from the account. A text watcher sets replyToChanged whenever the reply-to field
 * differs from the stored address, and that flag decides whether the save menu item is shown. The
 * signature is edited in EditTextActivity and written back in onActivityResult. The show-recent
 * choice is kept in showRecentIndex until onPause persists it. Deleting the account and opening
 * aliases or connection details are handed to the host through Callbacks.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;

import unnamed.AppPreferences;
import unnamed.KeyboardHelper;
import unnamed.MessageDialogFragment;

/**
 * Settings screen for one EmailAccount loaded by ID. The reply-to address is saved from the menu,
 * the signature on a RESULT_OK result, and the show-recent choice in onPause.
 */
public class EmailAccountSettingsFragment extends BaseFragment
        implements View.OnClickListener,
        MessageDialogFragment.DialogButtonListener {

    private static final String TAG = EmailAccountSettingsFragment.class.getSimpleName();

    /**
     * The attached context must implement these, or onAttach throws ClassCastException.
     */
    public interface Callbacks {
        public void showAliases(final long accountId);
        public void showConnectionDetails(long accountId);
        /**
         * resync is true when saveShowRecentIndex calls this after a show-recent change, and false
         * when the user confirms deletion in the dialog.
         */
        public void onAccountRemoveRequested(long id, boolean resync);
    }

    // Views
    private TextView emailAddressView;
    private TextView replyToAddressView;
    private TextView aliasesCountView;
    private TextView recentMessagesView;
    private TextView notificationsView;

    // Callbacks
    private Callbacks callbacks;

    // Data
    private EmailAccount account;
    /**
     * Picked by account type in onCreate. showRecentIndex indexes into it, so the stored index must
     * be within the chosen array's length.
     */
    protected String[] showRecentOptions;
    /**
     * This is a working copy of the account's stored index. The dialog changes it, and
     * saveShowRecentIndex compares it with the stored value, so a new choice reaches the database
     * only when the fragment pauses.
     */
    private int showRecentIndex;
    private long accountId;

    // Flags
    private boolean replyToChanged;

    public static EmailAccountSettingsFragment newInstance(long accountId) {
        EmailAccountSettingsFragment fragment = new EmailAccountSettingsFragment();
        Bundle args = new Bundle();
        // This key is the one onCreate reads back with getLong.
        args.putLong("argAccountId", accountId);
        fragment.setArguments(args);
        return fragment;
    }

    /*
     * Lifecycle
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement EmailAccountSettingsFragment.Callbacks"
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        accountId = b.getLong("argAccountId");

        // The result is null when no account has this ID. Every later use either checks account
        // for null or assumes bindAccount has already succeeded.
        account = DatabaseManager.getInstance(getContext()).getEmailAccount(accountId);

        if (account == null) {
            // On first creation a missing account shows a toast and leaves the screen. After a
            // restore it does neither, and showRecentOptions stays null.
            if (savedInstanceState == null) {
                Toast.makeText(getContext(), R.string.alert_unable_to_load_account, Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
            }
        } else {

            // ActiveSync accounts choose from a date-range array and all other types from a
            // show-recent array. onCreateView changes the row label to match.
            if (account.getType() == EmailAccount.AccountType.ACTIVESYNC) {
                showRecentOptions = getResources().getStringArray(R.array.date_range_array);
            } else {
            showRecentOptions = getResources().getStringArray(R.array.show_recent_array);
            }
        }

        // A delete confirmation dialog that was open before recreation is found by the tag used in
        // confirmDeleteAccount. It is given this fragment as its button listener again, so a tap
        // on remove still reaches onDialogButtonClick.
        Fragment f = getFragmentManager().findFragmentByTag("fragmentTagDeleteAccount");
        if (f != null && f instanceof MessageDialogFragment) {
            ((MessageDialogFragment) f).setOnButtonListener(this);
        }

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never invoked, and
        // the save item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle b) {
        View root = inflater.inflate(R.layout.fragment_account_settings, c, false);

        // User editable fields
        View v = setupSettingFieldNoText(root, R.id.emailAddress, R.string.settings_email_address, true);
        emailAddressView = (TextView) v.findViewById(R.id.sectionFieldEditText);
        // The text view of every row is found through the shared sectionFieldEditText id. Giving
        // each one its own id keeps the email and reply-to views apart.
        emailAddressView.setId(R.id.account_email_address);
        emailAddressView.setEnabled(false);

        v = setupSettingFieldNoText(root, R.id.replyToAddress, R.string.settings_reply_to_address, false);
        replyToAddressView = (TextView) v.findViewById(R.id.sectionFieldEditText);
        replyToAddressView.setId(R.id.account_reply_to_address);
        replyToAddressView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        replyToAddressView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                if (account != null) {
                    boolean dirty = !account.getReplyToAddress().equals(editable.toString());
                    if (replyToChanged != dirty) {
                        replyToChanged = dirty;
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            }
        });

        View signatureView = setupSettingFieldNoText(root, R.id.signature, R.string.settings_signature, true);
        View aliasesView = setupSettingFieldNoText(root, R.id.aliases, R.string.settings_aliases, false);
        v = aliasesView.findViewById(R.id.sectionFieldEditText);
        aliasesCountView = (TextView) v;

        // Date range sync label for EAS
        int resource = R.string.settings_recent_messages;
        if (account != null && account.getType() == EmailAccount.AccountType.ACTIVESYNC) {
            resource = R.string.settings_days_to_sync;
        }

        // The label is the days-to-sync text for ActiveSync and the recent-messages text
        // otherwise.
        View recentMessagesSection = setupSettingFieldNoText(root, R.id.recentMessages, resource, false);
        v = recentMessagesSection.findViewById(R.id.sectionFieldEditText);
        recentMessagesView = (TextView) v;
        View button = setupSettingFieldNoText(root, R.id.notifications, R.string.settings_notifications, false);
        notificationsView = (TextView) button.findViewById(R.id.sectionFieldEditText);

        // System editable fields
        View connectionDetailsView = setupSettingFieldNoText(root, R.id.connectionDetails,
                R.string.settings_connection_details, false);

        // Accounts
        View deleteAccountView = root.findViewById(R.id.deleteAccount);

        // onClick dispatches on the ids of these views.
        signatureView.setOnClickListener(this);
        aliasesView.setOnClickListener(this);
        recentMessagesSection.setOnClickListener(this);
        button.setOnClickListener(this);
        connectionDetailsView.setOnClickListener(this);
        deleteAccountView.setOnClickListener(this);

        // Notification settings are hidden.
        button.setVisibility(View.GONE);


        // This runs after every row view is assigned, because bindAccount writes into them.
        bindAccount();

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        tintMenuIcons(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        default:
            return super.onOptionsItemSelected(item);

        case R.id.menu_save:
            String address = replyToAddressView.getText().toString();
            // An invalid address shows a toast and leaves both the screen and the stored account
            // unchanged.
            if (MessageAddress.isValidAddress(address)) {
                account.setReplyToAddress(address);
                DatabaseManager.getInstance(getActivity()).updateEmailAccount(account);

                // The flag is cleared before invalidating so that onPrepareOptionsMenu hides the
                // save item.
                replyToChanged = false;
                getActivity().supportInvalidateOptionsMenu();
                getFragmentManager().popBackStack();
            } else {
                Toast.makeText(getContext(), R.string.alert_invalid_email, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This guard skips the menu update while the fragment is not attached to an activity.
        if (!isAdded())
            return;

        MenuItem menuSave = menu.findItem(R.id.menu_save);
        // The save item is both enabled and visible only while the reply-to text differs from the
        // stored address.
        menuSave.setEnabled(replyToChanged).setVisible(replyToChanged);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
        case REQUEST_CODE_EDIT_SIGNATURE:
            // Only RESULT_OK writes the signature, taken from the "resultText" extra. A cancel
            // leaves the database unchanged. Any default signature that editSignature placed on
            // the in-memory account is then dropped when onResume reloads it.
            if (resultCode == Activity.RESULT_OK) {
                if (account != null) {
                    account.setSignature(intent.getStringExtra("resultText"));
                    DatabaseManager.getInstance(getContext()).updateEmailAccount(account);
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitleResource(R.string.title_account_settings);

        // The account object is replaced with a fresh database copy, so alias changes made on
        // another screen show up. Only the alias count is redrawn. The other fields keep what the
        // views already show.
        reloadAccount();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The show-recent choice is persisted here, so a choice made in the dialog takes effect
        // once the user leaves or backgrounds the screen.
        saveShowRecentIndex();

        KeyboardHelper.hideKeyboard(getContext(), getView());
    }


    /**
     * Adapt view per the layout and data set during initialization.
     */

    private void bindAccount() {
        // Nothing is bound when the account failed to load.
        if (account != null) {
            emailAddressView.setText(account.getEmail());
            replyToAddressView.setText(account.getReplyToAddress());
            showRecentIndex = account.getShowRecentIndex();
            // The stored index must be a valid position in showRecentOptions, or this lookup
            // throws.
            recentMessagesView.setText(showRecentOptions[showRecentIndex]);
            // The primary address is counted along with the aliases. For example, two aliases give
            // 3, which selects the plural form for 3.
            int emailCount = account.getAliases().size() + 1;
            aliasesCountView.setText(getResources().getQuantityString(
                R.plurals.emails_count, emailCount, emailCount
            ));
        }
    }

    private void reloadAccount() {
        // This may return null. In that case the alias count keeps its earlier text.
        account = DatabaseManager.getInstance(getContext()).getEmailAccount(accountId);

        if (account != null) {
            int emailCount = account.getAliases().size() + 1;
            aliasesCountView.setText(getResources().getQuantityString(
                    R.plurals.emails_count, emailCount, emailCount
            ));
        }
    }

    private void saveShowRecentIndex() {
        // The account is written only when the index actually changed. The host is then asked to
        // remove the account with resync set to true.
        if (account != null && showRecentIndex != account.getShowRecentIndex()) {

            account.setShowRecentIndex(showRecentIndex);
            DatabaseManager.getInstance(getActivity()).updateEmailAccount(account);
            callbacks.onAccountRemoveRequested(account.getId(), true);
        }
    }

    void showRecentMessagesDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_show_recent)
                .setSingleChoiceItems(showRecentOptions, showRecentIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRecentIndex = which;
                        recentMessagesView.setText(showRecentOptions[showRecentIndex]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }

    private void editSignature() {
        String signature = account.getSignature();
        // When the account has no signature of its own, the app-wide signature is used. It is set
        // only on the in-memory account and is saved only if the edit returns RESULT_OK.
        if (signature == null) {
            signature = AppPreferences.getInstance(getActivity()).getSignature();
            account.setSignature(signature);
        }

        Intent intent = new Intent(getContext(), EditTextActivity.class);
        intent.putExtra("extraText", signature);
        startActivityForResult(intent, REQUEST_CODE_EDIT_SIGNATURE);
    }

    private void confirmDeleteAccount() {
        androidx.fragment.app.DialogFragment dialogFragment = MessageDialogFragment.newButtonDialog(
                null,
                getString(R.string.confirm_delete_account),
                getString(R.string.button_remove),
                null,
                getString(R.string.button_cancel)
        ).setOnButtonListener(this);
        // The dialog is not cancelable, so the user must press one of its buttons. Its tag is the
        // one onCreate looks up after recreation.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), "fragmentTagDeleteAccount");
    }

    /*
     * DialogButtonListener
     */

    @Override
    public void onDialogButtonClick(androidx.fragment.app.DialogFragment dialog, int which) {
        switch (which) {

        // first button: remove
        case 0:
            if (callbacks != null) {
                callbacks.onAccountRemoveRequested(account.getId(), false);
            }
            break;

        default:
            break;
        }
    }

    /*
     * OnClickListener
     */

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.signature:
                editSignature();
                break;
            case R.id.aliases:
                callbacks.showAliases(account.getId());
                break;
            case R.id.connectionDetails:
                callbacks.showConnectionDetails(account.getId());
                break;
            case R.id.recentMessages:
                showRecentMessagesDialog();
                break;
            case R.id.deleteAccount:
                confirmDeleteAccount();
                break;
            default:
                break;
        }
    }

    /*
     * Constants
     */

    private static final int REQUEST_CODE_EDIT_SIGNATURE = 0x1;

}
