package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.ActiveSyncCredentials;
import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.auth.GmailCredentials;
import com.garnelin.cirrusinsight.auth.ImapCredentials;
import com.garnelin.cirrusinsight.auth.MicrosoftGraphCredentials;
import com.garnelin.cirrusinsight.auth.OAuthCredentials;
import com.garnelin.cirrusinsight.auth.oauth2.GoogleTokenFetcher;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.mail.MailClient;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.activesync.ActiveSyncInterface;
import com.garnelin.cirrusinsight.mail.activesync.ActiveSyncMailClient;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.microsoftgraphapi.AuthenticationHelper;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import unnamed.ImapMailClient;
import unnamed.KeyboardHelper;

/**
 * Signs in to a mail account: the user picks the provider (Google, Exchange, Office 365 or
 * another IMAP server) and gives name and address, and for Exchange and other servers a
 * password. Google signs in with the device's Google account (GoogleTokenFetcher): a Gmail API
 * account when the organization's mail settings name gmail_api, else IMAP with OAuth. Office 365
 * signs in with Microsoft (AuthenticationHelper) to a Microsoft Graph account when the settings
 * name microsoft_graph_api or there are none, else to ActiveSync. The servers come from the
 * organization's mail settings when given, else from the provider or the address's domain. The
 * account is tested with the mail service and added; the host hears the outcome through
 * MailSignInListener, with the credentials, so that a failed sign-in can go on to the detailed
 * settings.
 */
public class MailSignInFragment extends MailReceiverFragment
        implements GoogleTokenFetcher.TokenCallback, AuthenticationCallback {

    public static final String TAG = MailSignInFragment.class.getSimpleName();

    public static final int TYPE_GOOGLE = 0;
    public static final int TYPE_EXCHANGE = 1;
    public static final int TYPE_OFFICE_365 = 3;
    public static final int TYPE_OTHER = 4;

    /** The account types in the order of the provider list (R.array.mail_sign_in_providers). */
    private static final int[] PROVIDER_TYPES = {TYPE_GOOGLE, TYPE_EXCHANGE, TYPE_OFFICE_365, TYPE_OTHER};

    public interface MailSignInListener {
        /**
         * @param accountId the new account, or -1 when the sign-in failed
         */
        void onSignInResult(boolean success, int accountType, long accountId, Credentials credentials);
    }

    private MailSignInListener listener;
    private Preferences.EmailSettings settings;
    private Spinner providerSpinner;
    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    private View progressView;

    /** The credentials being tested, under pendingKey. */
    private Credentials pendingCredentials;
    private String pendingKey;
    private int pendingType;

    public static MailSignInFragment newInstance(int accountType) {
        return newInstance(accountType, null, null);
    }

    public static MailSignInFragment newInstance(int accountType, String name, String email) {
        MailSignInFragment fragment = new MailSignInFragment();
        Bundle args = new Bundle();
        args.putInt("argAccountType", accountType);
        args.putString("argName", name);
        args.putString("argEmail", email);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Signs in with the organization's mail settings.
     */
    public static MailSignInFragment newInstance(Preferences.EmailSettings settings, String name,
            String email) {
        MailSignInFragment fragment = newInstance(getMailServerType(settings), name, email);
        fragment.getArguments().putParcelable("argEmailSettings", settings);
        return fragment;
    }

    public static int getMailServerType(Preferences.EmailSettings settings) {
        String provider = settings.getProvider();
        String protocol = settings.getProtocol();
        if (Preferences.EmailSettings.GOOGLE.equalsIgnoreCase(provider)) {
            return TYPE_GOOGLE;
        } else if (Preferences.EmailSettings.MICROSOFT.equalsIgnoreCase(provider)) {
            return TYPE_OFFICE_365;
        } else if (Preferences.EmailSettings.EXCHANGE.equalsIgnoreCase(provider)
                || Preferences.EmailSettings.ACTIVESYNC.equalsIgnoreCase(protocol)) {
            return TYPE_EXCHANGE;
        }
        return TYPE_OTHER;
    }

    public static String getAccountTypeLabel(Context context, int accountType) {
        String[] labels = context.getResources().getStringArray(R.array.mail_sign_in_providers);
        for (int i = 0; i < PROVIDER_TYPES.length; i++) {
            if (PROVIDER_TYPES[i] == accountType) {
                return labels[i];
            }
        }
        return labels[labels.length - 1];
    }

    private int getSelectedType() {
        return PROVIDER_TYPES[providerSpinner.getSelectedItemPosition()];
    }

    private static String domainOf(String email) {
        return email.substring(email.indexOf('@') + 1);
    }

    private Credentials buildImapCredentials(String email, String password) {
        String imapHost, imapPort, smtpHost, smtpPort;
        boolean imapSsl, smtpSsl;
        if (settings != null && settings.getImapServer() != null) {
            imapHost = settings.getImapServer();
            imapPort = settings.getImapPort();
            imapSsl = Preferences.EmailSettings.TLS.equalsIgnoreCase(settings.getIncomingSslType());
            smtpHost = settings.getSmtpServer();
            smtpPort = settings.getSmtpPort();
            smtpSsl = Preferences.EmailSettings.TLS.equalsIgnoreCase(settings.getOutgoingSslType());
        } else {
            imapHost = "imap." + domainOf(email);
            imapPort = "993";
            imapSsl = true;
            smtpHost = "smtp." + domainOf(email);
            smtpPort = "587";
            smtpSsl = false;
        }
        Credentials credentials = new ImapCredentials();
        credentials.setValue("imapIncomingHost", imapHost);
        credentials.setValue("imapIncomingPort", imapPort);
        credentials.setValue("imapIncomingUsername", email);
        credentials.setValue("imapIncomingPassword", password);
        credentials.setValue("imapIncomingUseSsl", Boolean.toString(imapSsl));
        credentials.setValue("imapOutgoingHost", smtpHost);
        credentials.setValue("imapOutgoingPort", smtpPort);
        credentials.setValue("imapOutgoingUsername", email);
        credentials.setValue("imapOutgoingPassword", password);
        credentials.setValue("imapOutgoingUseSsl", Boolean.toString(smtpSsl));
        credentials.setValue("imapOutgoingEnableAuth", "true");
        return credentials;
    }

    private Credentials buildActiveSyncCredentials(int type, String email, String password) {
        String host;
        if (type == TYPE_OFFICE_365) {
            host = ActiveSyncInterface.OFFICE_365_HOSTNAME;
        } else if (settings != null && settings.getHostname() != null) {
            host = settings.getHostname();
        } else {
            host = domainOf(email);
        }
        Credentials credentials = new ActiveSyncCredentials();
        credentials.setValue("activesyncHost", host);
        credentials.setValue("activesyncUsername", email);
        credentials.setValue("activesyncPassword", password);
        credentials.setValue("activesyncDomain",
                settings != null && settings.getDomain() != null ? settings.getDomain() : "");
        credentials.setValue("activesyncUseSsl", "true");
        return credentials;
    }

    private Credentials buildGoogleCredentials(String email) {
        if (settings != null
                && Preferences.EmailSettings.GMAIL_API.equalsIgnoreCase(settings.getProtocol())) {
            Credentials credentials = new GmailCredentials();
            credentials.setValue("gmailHost", "gmail.googleapis.com");
            credentials.setValue("gmailUsername", email);
            return credentials;
        }
        Credentials credentials = new OAuthCredentials();
        credentials.setValue("oauthHost", "imap.gmail.com");
        credentials.setValue("oauthUsername", email);
        credentials.setValue("oauthIncomingHost", "imap.gmail.com");
        credentials.setValue("oauthIncomingPort", "993");
        credentials.setValue("oauthOutgoingHost", "smtp.gmail.com");
        credentials.setValue("oauthOutgoingPort", "587");
        return credentials;
    }

    private void setLoading(boolean loading) {
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Signs in to Google or Microsoft where the account needs a token, then tests the entered
     * account; the answer comes back in onPolicyUpdated.
     */
    public void onNextSelected() {
        if (pendingKey != null) {
            return;
        }
        String name = nameField.getText().toString().trim();
        final String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        pendingType = getSelectedType();
        boolean graph = pendingType == TYPE_OFFICE_365 && (settings == null
                || Preferences.EmailSettings.MICROSOFT_GRAPH_API.equalsIgnoreCase(settings.getProtocol()));
        if (email.indexOf('@') < 1 || (password.isEmpty() && pendingType != TYPE_GOOGLE && !graph)) {
            Toast.makeText(getActivity(), R.string.mail_sign_in_missing_fields, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        KeyboardHelper.hideKeyboard(getActivity(), getView());

        if (pendingType == TYPE_GOOGLE) {
            pendingCredentials = buildGoogleCredentials(email);
        } else if (graph) {
            pendingCredentials = new MicrosoftGraphCredentials();
            pendingCredentials.setValue("oauthUsername", email);
        } else if (pendingType == TYPE_EXCHANGE || pendingType == TYPE_OFFICE_365) {
            pendingCredentials = buildActiveSyncCredentials(pendingType, email, password);
        } else {
            pendingCredentials = buildImapCredentials(email, password);
        }
        pendingCredentials.setValue("accountName", name.isEmpty() ? email : name);
        pendingKey = CredentialsManager.generateUuid();
        setLoading(true);

        if (pendingType == TYPE_GOOGLE) {
            GoogleTokenFetcher.fetchTokenAsync(this, email, 1, this);
        } else if (graph) {
            final Activity activity = getActivity();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    AuthenticationHelper.getInstance(activity).acquireToken(activity, email,
                            MailSignInFragment.this);
                }
            });
        } else {
            testCredentials();
        }
    }

    @Override
    public void onTokenFetched(boolean success, String authority, String data, String token) {
        if (!isAdded()) {
            return;
        }
        if (success) {
            // A Gmail API account keeps no token: GmailClient gets its own.
            if (pendingCredentials.hasKey("oauthToken")) {
                pendingCredentials.setValue("oauthToken", token);
            }
            testCredentials();
        } else {
            pendingKey = null;
            setLoading(false);
            Toast.makeText(getActivity(), R.string.alert_invalid_credentials, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onVerified(boolean success, String authority, String data) {
    }

    /** The Microsoft sign-in's answer, on the main thread as the Google one. */
    private void onMicrosoftToken(final String token) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onTokenFetched(token != null, "Microsoft", null, token);
            }
        });
    }

    @Override
    public void onSuccess(IAuthenticationResult result) {
        onMicrosoftToken(result.getAccessToken());
    }

    @Override
    public void onError(MsalException exception) {
        onMicrosoftToken(null);
    }

    @Override
    public void onCancel() {
        onMicrosoftToken(null);
    }

    private void testCredentials() {
        final String accountType = pendingCredentials.getAccountType().toString();
        CredentialsManager.saveCredentialsAsync(getActivity(), pendingKey, pendingCredentials,
                new CredentialsManager.CredentialsActionListener() {
                    @Override
                    public void onCredentialsSaved(String credentialsKey) {
                        if (isAdded()) {
                            MailTask.updateCredentials(getActivity(), credentialsKey, accountType);
                        }
                    }

                    @Override
                    public void onCredentialsLoaded(String credentialsKey, Credentials credentials) {
                    }
                });
    }

    private long addAccount(Credentials credentials, String credentialsKey) {
        String email = emailField.getText().toString().trim();
        EmailAccount account = new EmailAccount();
        account.setName(credentials.getValue("accountName"));
        account.setEmail(email);
        account.setReplyToAddress(email);
        account.setDescription(email);
        account.setCredentialsKey(credentialsKey);
        account.setAccountType(credentials.getAccountType());
        if (credentials.getAccountType() == EmailAccount.AccountType.ACTIVESYNC) {
            account.setFolderSyncKey("0");
            account.setPlatform(ActiveSyncMailClient.getPlatform(
                    credentials.getValue("activesyncHost")));
        } else if (credentials.getAccountType() == EmailAccount.AccountType.IMAP) {
            account.setPlatform(ImapMailClient.getPlatform(
                    credentials.getValue("imapIncomingHost")));
        } else {
            account.setPlatform(credentials.getAccountType()
                    == EmailAccount.AccountType.MICROSOFT_GRAPH_API ? "office" : "google");
        }
        DatabaseManager.getInstance(getActivity()).addEmailAccount(account);
        return account.getId();
    }

    @Override
    public void onPolicyUpdated(int status, String credentialsUuid, String policyKey) {
        if (pendingKey == null || !pendingKey.equals(credentialsUuid)) {
            return;
        }
        setLoading(false);
        Credentials credentials = pendingCredentials;
        String key = pendingKey;
        pendingKey = null;

        if (status == 0) {
            long accountId = addAccount(credentials, key);
            listener.onSignInResult(true, pendingType, accountId, credentials);
        } else if (status == MailClient.STATUS_ERROR_NO_CONNECTION) {
            CredentialsManager.removeCredentials(getActivity(), key);
            Toast.makeText(getActivity(), R.string.no_network_connection, Toast.LENGTH_SHORT).show();
        } else {
            CredentialsManager.removeCredentials(getActivity(), key);
            Toast.makeText(getActivity(), R.string.alert_invalid_credentials, Toast.LENGTH_SHORT)
                    .show();
            // Microsoft Graph accounts have no detailed settings screen.
            listener.onSignInResult(false, pendingType, -1, credentials.getAccountType()
                    == EmailAccount.AccountType.MICROSOFT_GRAPH_API ? null : credentials);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (MailSignInListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + MailSignInListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getArguments().getParcelable("argEmailSettings");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mail_sign_in, container, false);
        providerSpinner = (Spinner) view.findViewById(R.id.mailProvider);
        nameField = (EditText) view.findViewById(R.id.mailName);
        emailField = (EditText) view.findViewById(R.id.mailEmail);
        passwordField = (EditText) view.findViewById(R.id.mailPassword);
        progressView = view.findViewById(R.id.mailProgress);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.mail_sign_in_providers, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        providerSpinner.setAdapter(adapter);

        if (savedInstanceState == null) {
            Bundle args = getArguments();
            int accountType = args.getInt("argAccountType", TYPE_OTHER);
            for (int i = 0; i < PROVIDER_TYPES.length; i++) {
                if (PROVIDER_TYPES[i] == accountType) {
                    providerSpinner.setSelection(i);
                }
            }
            nameField.setText(args.getString("argName"));
            emailField.setText(args.getString("argEmail"));
        }
        // The organization's settings fix the provider.
        providerSpinner.setEnabled(settings == null);
        return view;
    }
}
