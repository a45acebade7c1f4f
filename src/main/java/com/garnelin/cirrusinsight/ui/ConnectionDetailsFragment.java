/*
 * Shows the connection settings of one stored mail account and lets the user reset its connection.
 * onCreate loads the account by id from the database and picks a binder for the account type.
 * onCreateView asks that binder to inflate its layout, and onResume loads the credentials
 * asynchronously; onCredentialsLoaded caches them and fills the view. Cached credentials are
 * rebound without reloading when a new view is created, and the credentialsLoaded flag keeps each
 * view from being bound twice. Each binder's reset button either starts an account sync, opens a
 * password change screen or refreshes an OAuth token, depending on the type.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.auth.oauth2.GoogleTokenFetcher;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

/**
 * A fragment that displays the connection information for an {@link EmailAccount}
 */
public class ConnectionDetailsFragment extends MailReceiverFragment implements CredentialsManager.CredentialsActionListener {

    private static final String TAG = ConnectionDetailsFragment.class.getSimpleName();

    /**
     * Loaded from the database in onCreate by the id passed to newInstance. Its credentials key is
     * used to load and bind the credentials.
     */
    private EmailAccount account;
    /**
     * Null until onCredentialsLoaded receives a non-null value. Once set, onResume binds this
     * cached object instead of loading again, and OAuthBinder writes a refreshed token into this
     * same instance.
     */
    private Credentials credentials;
    /**
     * True once the current view has been bound. onCreateView clears it because each new view needs
     * binding again.
     */
    private boolean credentialsLoaded;

    /**
     * Chosen in onCreate from the account type and stays null when the account cannot be loaded,
     * which onCreateView checks before using it.
     */
    private ConnectionDetailsBinder binder;

    /**
     * Shows only the account address, read from "gmailUsername", and its reset button starts an
     * account sync. createView must run before bind, because bind writes into the view field that
     * createView assigns.
     */
    private static class GmailApiBinder implements ConnectionDetailsBinder, View.OnClickListener {

        private final BaseFragment fragment;

        private Credentials credentials;
        private String uuid;

        /**
         * Assigned by createView from the field row's edit text. Each new view replaces it, so
         * bind always writes into the most recently created view.
         */
        private TextView emailView;

        @Override
        public void bind(String uuid, Credentials credentials) {
            this.uuid = uuid;
            this.credentials = credentials;

            // Data bind the values
            emailView.setText(credentials.getValue("gmailUsername"));
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_connection_details_gmail_api, container, false);

            // Setup the connection details
            emailView = (TextView) fragment.setupSettingFieldNoText(root, R.id.email, R.string.settings_email, true)
                    .findViewById(R.id.sectionFieldEditText);

            root.findViewById(R.id.reset).setOnClickListener(this);

            return root;
        }

        private GmailApiBinder(BaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // Uses the uuid and credentials stored by the last bind call and passes the account
            // type in its string form.
            MailTask.startAccountSync(fragment.getContext(), uuid, credentials.getAccountType().toString());
        }
    }

    /**
     * Works like GmailApiBinder but reads the address from "oauthUsername". Its reset button also
     * starts an account sync, whose status arrives in onMailboxSynced.
     */
    private static class GraphApiBinder implements ConnectionDetailsBinder, View.OnClickListener {

        private final BaseFragment fragment;

        private Credentials credentials;
        private String uuid;

        private TextView emailView;

        @Override
        public void bind(String uuid, Credentials credentials) {
            this.uuid = uuid;
            this.credentials = credentials;

            // Data bind the values
            emailView.setText(credentials.getValue("oauthUsername"));
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflates the same layout as GmailApiBinder, so both types show one email row and a
            // reset button.
            View root = inflater.inflate(R.layout.fragment_connection_details_gmail_api, container, false);

            // Setup the connection details
            emailView = (TextView) fragment.setupSettingFieldNoText(root, R.id.email, R.string.settings_email, true)
                    .findViewById(R.id.sectionFieldEditText);

            root.findViewById(R.id.reset).setOnClickListener(this);

            return root;
        }

        private GraphApiBinder(BaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            MailTask.startAccountSync(fragment.getContext(), uuid, credentials.getAccountType().toString());
        }
    }

    /**
     * Shows the incoming and outgoing server settings of an IMAP account. Its reset button opens
     * the password change screen rather than syncing.
     */
    private static class ImapBinder implements ConnectionDetailsBinder, View.OnClickListener {

        private final BaseFragment fragment;

        private Credentials credentials;
        private String uuid;

        private TextView incomingUsernameView;
        private TextView incomingHostView;
        private TextView incomingPortView;
        private TextView incomingSecurityView;

        private TextView outgoingUsernameView;
        private TextView outgoingHostView;
        private TextView outgoingPortView;
        private TextView outgoingSecurityView;
        private CompoundButton outgoingAuthCheckBox;

        @Override
        public void bind(String uuid, Credentials credentials) {
            this.uuid = uuid;
            this.credentials = credentials;

            // Index 0 is used for a non-SSL connection and index 1 for SSL. For example,
            // "imapIncomingUseSsl" = "true" (in any letter case) gives index 1; "false", any other
            // text or a missing value parses as false and gives index 0.
            String[] securityTypes = fragment.getResources().getStringArray(R.array.security_type_array);

            // Data bind the values
            incomingUsernameView.setText(this.credentials.getValue("imapIncomingUsername"));
            incomingHostView.setText(this.credentials.getValue("imapIncomingHost"));
            incomingPortView.setText(this.credentials.getValue("imapIncomingPort"));
            incomingSecurityView.setText(securityTypes[Boolean.parseBoolean(this.credentials.getValue("imapIncomingUseSsl")) ? 1 : 0]);

            outgoingHostView.setText(this.credentials.getValue("imapOutgoingHost"));
            outgoingUsernameView.setText(this.credentials.getValue("imapOutgoingUsername"));
            outgoingSecurityView.setText(securityTypes[Boolean.parseBoolean(this.credentials.getValue("imapOutgoingUseSsl")) ? 1 : 0]);
            // Checked only when the stored value parses as true; a missing value leaves the box
            // unchecked.
            outgoingAuthCheckBox.setChecked(Boolean.parseBoolean(this.credentials.getValue("imapOutgoingEnableAuth")));
            outgoingPortView.setText(this.credentials.getValue("imapOutgoingPort"));
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Every field is found through setupSettingFieldNoText and then its inner
            // sectionFieldEditText, so each row of the layout must contain that child id.
            View root = inflater.inflate(R.layout.fragment_connection_details_imap, container, false);

            // Setup headers
            fragment.setupHeading(root, R.id.incomingHeader, R.string.settings_incoming_header);
            fragment.setupHeading(root, R.id.outgoingHeader, R.string.settings_outgoing_header);

            // Setup the connection details
            incomingHostView = (TextView) fragment.setupSettingFieldNoText(root, R.id.incomingHostname, R.string.imap_hostname, true)
                    .findViewById(R.id.sectionFieldEditText);
            incomingUsernameView = (TextView) fragment.setupSettingFieldNoText(root, R.id.incomingUsername, R.string.imap_username, false)
                    .findViewById(R.id.sectionFieldEditText);
            incomingSecurityView = (TextView) fragment.setupSettingFieldNoText(root, R.id.incomingSsl, R.string.imap_security_type, false)
                    .findViewById(R.id.sectionFieldEditText);
            // Disabled so the security text, which comes from the array rather than the stored
            // value, cannot be changed here.
            incomingSecurityView.setEnabled(false);
            incomingPortView = (TextView) fragment.setupSettingFieldNoText(root, R.id.incomingPort, R.string.imap_port, false)
                    .findViewById(R.id.sectionFieldEditText);


            outgoingHostView = (TextView) fragment.setupSettingFieldNoText(root, R.id.outgoingHostname, R.string.imap_hostname, true)
                    .findViewById(R.id.sectionFieldEditText);
            outgoingUsernameView = (TextView) fragment.setupSettingFieldNoText(root, R.id.outgoingUsername, R.string.imap_username, false)
                    .findViewById(R.id.sectionFieldEditText);
            outgoingSecurityView = (TextView) fragment.setupSettingFieldNoText(root, R.id.outgoingSsl, R.string.imap_security_type, false)
                    .findViewById(R.id.sectionFieldEditText);
            outgoingSecurityView.setEnabled(false);
            // This row is read through its sectionCheckBoxField child instead of the edit text, so
            // the outgoingEnableAuth row must hold a checkbox.
            outgoingAuthCheckBox = (CompoundButton) fragment.setupSettingFieldNoText(root, R.id.outgoingEnableAuth, R.string.imap_enable_authentication, false)
                    .findViewById(R.id.sectionCheckBoxField);
            outgoingAuthCheckBox.setEnabled(false);
            outgoingPortView = (TextView) fragment.setupSettingFieldNoText(root, R.id.outgoingPort, R.string.imap_port, false)
                    .findViewById(R.id.sectionFieldEditText);

            root.findViewById(R.id.reset).setOnClickListener(this);

            return root;
        }

        private ImapBinder(BaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // addToBackStack(null) lets Back return to this screen. setCustomAnimations is called
            // before replace because it applies only to operations added after it. On return, a
            // new view is created, and onResume binds the cached credentials without reloading
            // them.
            fragment.getFragmentManager().beginTransaction().addToBackStack(null)
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.container, PasswordChangeFragment.newInstance(credentials.getAccountType(), uuid), null)
                    .commit();
        }
    }

    /**
     * Shows the host, domain and username of an ActiveSync account, all as text from the stored
     * credentials. Its reset button opens the password change screen, like ImapBinder.
     */
    private static class ActiveSyncBinder implements ConnectionDetailsBinder, View.OnClickListener {

        private final BaseFragment fragment;

        private Credentials credentials;
        private String uuid;

        private TextView usernameView;
        private TextView hostView;
        private TextView domainView;

        @Override
        public void bind(String uuid, Credentials credentials) {
            this.uuid = uuid;
            this.credentials = credentials;

            // Data bind the values
            hostView.setText(credentials.getValue("activesyncHost"));
            // bind only sets text, so calling it again on the same view overwrites the previous
            // values.
            domainView.setText(this.credentials.getValue("activesyncDomain"));
            usernameView.setText(this.credentials.getValue("activesyncUsername"));
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_connection_details_activesync, container, false);

            // Setup the connection details
            hostView = (TextView) fragment.setupSettingFieldNoText(root, R.id.server, R.string.activesync_hostname, true)
                    .findViewById(R.id.sectionFieldEditText);
            domainView = (TextView) fragment.setupSettingFieldNoText(root, R.id.domain, R.string.activesync_domain, false)
                    .findViewById(R.id.sectionFieldEditText);
            // The username is placed in the row with the email id, labelled with the ActiveSync
            // username string.
            usernameView = (TextView) fragment.setupSettingFieldNoText(root, R.id.email, R.string.activesync_username, false)
                    .findViewById(R.id.sectionFieldEditText);

            root.findViewById(R.id.reset).setOnClickListener(this);

            return root;
        }

        private ActiveSyncBinder(BaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            fragment.getFragmentManager().beginTransaction().addToBackStack(null)
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.container, PasswordChangeFragment.newInstance(credentials.getAccountType(), uuid), null)
                    .commit();
        }
    }

    /**
     * Shows ports for an OAuth account with fixed security and authentication values. Reset clears
     * the stored token, then fetches a new one through the two callbacks and saves it.
     */
    private static class OAuthBinder implements ConnectionDetailsBinder, View.OnClickListener,
            GoogleTokenFetcher.TokenCallback{

        private final BaseFragment fragment;

        private Credentials credentials;
        private String uuid;

        private TextView incomingPortView;
        private TextView incomingSecurityView;

        private TextView outgoingPortView;
        private TextView outgoingSecurityView;
        private CompoundButton outgoingAuthCheckBox;

        @Override
        public void bind(String uuid, Credentials credentials) {
            this.uuid = uuid;
            this.credentials = credentials;

            String[] securityTypes = fragment.getResources().getStringArray(R.array.security_type_array);

            // Data bind the values
            incomingPortView.setText(this.credentials.getValue("oauthIncomingPort"));
            // Security is always shown as the SSL entry and authentication is always checked,
            // whatever the stored credentials contain; only the two ports come from stored values.
            incomingSecurityView.setText(securityTypes[1]);
            outgoingSecurityView.setText(securityTypes[1]);
            outgoingAuthCheckBox.setChecked(true);
            outgoingPortView.setText(this.credentials.getValue("oauthOutgoingPort"));
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_connection_details_oauth, container, false);

            // Setup the headings
            fragment.setupHeading(root, R.id.incomingHeader, R.string.settings_incoming_header);
            fragment.setupHeading(root, R.id.outgoingHeader, R.string.settings_outgoing_header);

            // Setup the connection details
            incomingSecurityView = (TextView) fragment.setupSettingFieldNoText(root, R.id.incomingSsl, R.string.imap_security_type, true)
                    .findViewById(R.id.sectionFieldEditText);
            // Disabled so the fixed security value cannot be edited.
            incomingSecurityView.setEnabled(false);
            incomingPortView = (TextView) fragment.setupSettingFieldNoText(root, R.id.incomingPort, R.string.imap_port, false)
                    .findViewById(R.id.sectionFieldEditText);
            outgoingSecurityView = (TextView) fragment.setupSettingFieldNoText(root, R.id.outgoingSsl, R.string.imap_security_type, false)
                    .findViewById(R.id.sectionFieldEditText);
            outgoingSecurityView.setEnabled(false);
            outgoingAuthCheckBox = (CompoundButton) fragment.setupSettingFieldNoText(root, R.id.outgoingEnableAuth, R.string.imap_enable_authentication, false)
                    .findViewById(R.id.sectionCheckBoxField);
            outgoingAuthCheckBox.setEnabled(false);
            outgoingPortView = (TextView) fragment.setupSettingFieldNoText(root, R.id.outgoingPort, R.string.imap_port, false)
                    .findViewById(R.id.sectionFieldEditText);

            root.findViewById(R.id.reset).setOnClickListener(this);

            return root;
        }

        private OAuthBinder(BaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // Request code 1 is the same value that onActivityResult checks when showing the result
            // toast.
            GoogleTokenFetcher.clearAndVerifyToken(fragment, credentials.getValue("oauthUsername"),
                    credentials.getValue("oauthToken"), 1, this);
        }

        /**
         * Runs after clearAndVerifyToken reports back. It requests a new token whatever the
         * verified flag and error say, and it uses request code 1 again.
         */
        @Override
        public void onVerified(boolean verified, String error, String domain) {
            // Get the token
            GoogleTokenFetcher.fetchTokenAsync(fragment, credentials.getValue("oauthUsername"), 1, this);
        }

        @Override
        public void onTokenFetched(boolean verified, String error, String domain, String token) {
            // Only a successful fetch stores the token. The credentials object is the fragment's
            // cached instance, so later rebinds see the new token. The save passes a null
            // listener, so no completion callback fires; a failed fetch shows nothing and keeps
            // the old token.
            if (verified) {
                credentials.setValue("oauthToken", token);
                CredentialsManager.saveCredentialsAsync(fragment.getContext(), uuid, credentials, null);

                // Alert the user
                Toast.makeText(fragment.getContext(), R.string.alert_account_authed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The id is stored under "argAccountId", which is the key onCreate reads back.
     */
    public static ConnectionDetailsFragment newInstance(long accountId) {
        ConnectionDetailsFragment fragment = new ConnectionDetailsFragment();

        // Add the arguments
        Bundle args = new Bundle();
        args.putLong("argAccountId", accountId);
        fragment.setArguments(args);

        return fragment;
    }

    public ConnectionDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * No work is needed after a save. OAuthBinder passes no listener when it saves, so its saves
     * never call this.
     */
    @Override
    public void onCredentialsSaved(String uuid) {}

    /**
     * Runs when the load started in onResume finishes. Null credentials mean the screen cannot show
     * anything, so it reports the problem and pops itself.
     */
    @Override
    public void onCredentialsLoaded(String uuid, Credentials credentials) {
        if (credentials != null) {
            // Cache the credentials and mark the view as bound before binding, so onResume does not
            // bind them a second time.
            this.credentials = credentials;
            credentialsLoaded = true;

            // Data bind the values to the view
            binder.bind(uuid, credentials);
        } else {
            Toast.makeText(getContext(), R.string.alert_unable_to_load_credentials, Toast.LENGTH_SHORT).show();

            // Pop this screen
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onMailboxSynced(int statusCode, long accountId) {
        // Only status 0 shows the toast; other codes are silent. accountId is not compared with
        // this screen's account, so a status of 0 for any account triggers the alert.
        if (statusCode == 0) {
            // Alert the user
            Toast.makeText(getActivity(), R.string.alert_account_authed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the value passed by OAuthBinder. RESULT_OK shows the authorized
        // alert, and any other result, including cancellation, shows the declined alert.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Alert the user
                Toast.makeText(getContext(), R.string.alert_account_authed, Toast.LENGTH_SHORT).show();
            } else {
                // Alert the user
                Toast.makeText(getContext(), R.string.alert_declined_permissions, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // newInstance stores the id; if the argument is absent, getLong returns 0, which is then
        // looked up like any other id.
        super.onCreate(savedInstanceState);

        // Get the arguments
        long accountId = getArguments().getLong("argAccountId");

        // Load the account
        account = DatabaseManager.getInstance(getContext()).getEmailAccount(accountId);
        // Returning here leaves binder null. onCreateView then returns no view, and onResume exits
        // early because account is null.
        if (account == null) {
            // Alert the user
            Toast.makeText(getContext(), R.string.alert_unable_to_load_account, Toast.LENGTH_SHORT).show();

            // Pop this screen
            getFragmentManager().popBackStack();
            return;
        }

        // Initialize the appropriate binder
        switch (account.getType()) {
            case IMAP:
                binder = new ImapBinder(this);
                break;
            case ACTIVESYNC:
                binder = new ActiveSyncBinder(this);
                break;
            case OAUTH:
                binder = new OAuthBinder(this);
                break;
            case GMAIL_API:
                binder = new GmailApiBinder(this);
                break;
            case MICROSOFT_GRAPH_API:
                binder = new GraphApiBinder(this);
                break;
        }
    }

    /**
     * The binder's view fields are replaced by createView, so the new view starts unbound.
     * Clearing the flag lets onResume bind it again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset running instance fields
        credentialsLoaded = false;

        // No binder exists when the account could not be loaded
        if (binder == null) {
            return null;
        }

        // createView replaces the binder's view fields, so values bound to an earlier view do not
        // carry over; this is why the flag above is cleared.
        return binder.createView(inflater, container, savedInstanceState);
    }

    /**
     * Trace: on first display, onCreateView clears the flag, credentials is null, so a load starts
     * and onCredentialsLoaded binds. After returning from the password screen, onCreateView clears
     * the flag again, credentials is non-null, so the else branch binds the cached values once.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, before the account check, so it also appears while a
        // failed load pops the screen.
        setTitleResource(R.string.title_connection_details);

        if (account == null) {
            return;
        }

        // The load completes asynchronously in onCredentialsLoaded, which sets credentials and the
        // flag.
        if (credentials == null) {
            // Load the credentials to pre-fill the view
            CredentialsManager.loadCredentialsAsync(getActivity(), account.getCredentialsKey(), this);
        } else if (!credentialsLoaded) {

            // Set before binding so later onResume calls on the same view skip the rebind.
            credentialsLoaded = true;

            // Data bind the values
            binder.bind(account.getCredentialsKey(), credentials);
        }
    }

    /**
     * Implementations expect createView before bind. bind may run again on the same view and
     * replaces the stored uuid and credentials each time.
     */
    private interface ConnectionDetailsBinder {
        void bind(String uuid, Credentials credentials);
        View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    }
}
