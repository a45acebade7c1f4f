/*
 * Stores and loads account Credentials in a private SharedPreferences file, one entry per account
 * keyed by a uuid string. serializeCredentials writes "TYPE:salt:iv:" followed by that type's
 * fields, each encrypted with one shared CryptoParams, Base64-encoded and joined by ':'.
 * parseCredentials reverses this by position and builds the matching Credentials class. The
 * synchronous methods do all the work on the calling thread. The async ones run the crypto in an
 * AsyncTask and report through CredentialsActionListener on the main thread. The field order
 * written for each type must match the token indexes read back.
 */
package com.garnelin.cirrusinsight.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Base64;

import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.util.Objects;
import java.util.UUID;

public class CredentialsManager {

    /**
     * These are the async methods' callbacks. onCredentialsLoaded receives null when nothing is
     * stored for the uuid or the stored type has no case in parseCredentials.
     */
    public interface CredentialsActionListener {
        void onCredentialsSaved(String uuid);
        void onCredentialsLoaded(String uuid, Credentials credentials);
    }

    public static void loadCredentialsAsync(Context context, String uuid,
            CredentialsActionListener listener) {
        // Only the load path requires a listener; saveCredentialsAsync accepts null and then skips
        // the callback.
        Objects.requireNonNull(listener,
                "OnCredentialsActionListener parameter cannot be null!");
        LoadCredentialsTask task = new LoadCredentialsTask(context, uuid,
                listener);
        // The stored string is read in the task's constructor, on this calling thread. Only
        // parsing and decryption run in the background.
        task.execute();
    }

    public static void saveCredentialsAsync(Context context, String uuid,
            Credentials credentials, CredentialsActionListener listener) {
        SaveCredentialsTask task = new SaveCredentialsTask(context, uuid,
                listener);
        task.execute(credentials);
    }

    public static Credentials loadCredentials(Context context, String uuid) {
        // Mode 0 is MODE_PRIVATE. The method returns null when nothing is stored under uuid, while
        // a truncated entry throws ArrayIndexOutOfBoundsException from parseCredentials.
        SharedPreferences sp = context.getSharedPreferences(
                ACCOUNTS_PREFERENCES, 0);
        String credentialsString = sp.getString(uuid, null);

        return credentialsString != null ? parseCredentials(credentialsString) :
                null;
    }

    public static void removeCredentials(Context context, String uuid) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so this call does not wait for disk.
        context.getSharedPreferences(ACCOUNTS_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .remove(uuid)
                .apply();
    }

    public static void saveCredentials(Context context, String uuid,
            Credentials credentials) {
        // Key derivation and encryption run on the caller's thread, and commit() blocks until the
        // write finishes, so the whole save completes before this method returns. The boolean that
        // commit() returns is not checked.
        String credentialsString = serializeCredentials(credentials);
        SharedPreferences sp = context.getSharedPreferences(
                ACCOUNTS_PREFERENCES, 0);
        sp.edit().putString(uuid, credentialsString).commit();
    }

    public static String generateUuid() {
        // Returns a random version-4 UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }

    static {
        // Loads the native library named cm once, when the class is first initialised. If it
        // cannot be found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("cm");
    }

    public static String getId(Context context) {
        // Reads this device's ANDROID_ID from Settings.Secure.
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    /*
     * Format: type:salt:iv:field1:field2:... where every field is encrypted
     * and Base64-encoded.
     */
    private static String serializeCredentials(Credentials creds) {
        StringBuilder builder = new StringBuilder();
        // One CryptoParams, and so one salt and one IV, serves every field of this record. That is
        // why the salt and IV are written once in the header and reused by parseCredentials.
        CredentialsCrypto.CryptoParams params =
                CredentialsCrypto.createCryptoParams();
        byte[] salt = params.getSalt();
        byte[] iv = params.getIv();
        EmailAccount.AccountType acctType = creds.getAccountType();

        // parseCredentials turns this text back with AccountType.fromString, so the two must
        // round-trip.
        builder.append(acctType.toString());
        builder.append(":");
        builder.append(Base64.encodeToString(salt, 0));
        builder.append(":");
        builder.append(Base64.encodeToString(iv, 0));
        builder.append(":");

        // Every field is encrypted, and AES with PKCS5 padding never gives an empty result, so
        // even an empty value becomes a non-empty token. This keeps String.split in
        // parseCredentials from dropping trailing empty fields and shifting the indexes.
        switch (acctType) {
            case ACTIVESYNC: {
                // ACTIVESYNC writes five fields as tokens 3 to 7. A full record reads
                // TYPE:salt:iv:host:domain:user:password:useSsl, eight tokens in all.
                String host = creds.getValue("activesyncHost");
                String domain = creds.getValue("activesyncDomain");
                String user = creds.getValue("activesyncUsername");
                String pwd = creds.getValue("activesyncPassword");
                String useSSL = creds.getValue("activesyncUseSsl");

                // Every value read above must be non-null, since getBytes() is called on it.
                byte[] encryptedHost = params.encrypt(host.getBytes());
                byte[] encryptedDomain = params.encrypt(domain.getBytes());
                byte[] encryptedUser = params.encrypt(user.getBytes());
                byte[] encryptedPwd = params.encrypt(pwd.getBytes());
                byte[] encryptedUseSSL = params.encrypt(useSSL.getBytes());

                builder.append(Base64.encodeToString(encryptedHost, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedDomain, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedUser, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedPwd, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedUseSSL, 0));
                break;
            }

            // IMAP writes eleven fields as tokens 3 to 13: five incoming settings, then five
            // outgoing settings plus the outgoing auth flag.
            case IMAP: {
                String inHost = creds.getValue("imapIncomingHost");
                String inUser = creds.getValue("imapIncomingUsername");
                String inPassword = creds.getValue("imapIncomingPassword");
                String inPort = creds.getValue("imapIncomingPort");
                String inUseSSL = creds.getValue("imapIncomingUseSsl");
                String outHost = creds.getValue("imapOutgoingHost");
                String outUser = creds.getValue("imapOutgoingUsername");
                String outPass = creds.getValue("imapOutgoingPassword");
                String outPort = creds.getValue("imapOutgoingPort");
                String outUseSSL = creds.getValue("imapOutgoingUseSsl");
                String outEnableAuth = creds.getValue("imapOutgoingEnableAuth");

                byte[] encryptedInHost = params.encrypt(inHost.getBytes());
                byte[] encryptedInUser = params.encrypt(inUser.getBytes());
                byte[] encryptedInPassword = params.encrypt(inPassword.getBytes());
                byte[] encryptedInPort = params.encrypt(inPort.getBytes());
                byte[] encryptedInUseSSL = params.encrypt(inUseSSL.getBytes());
                byte[] encryptedOutHost = params.encrypt(outHost.getBytes());
                byte[] encryptedOutUser = params.encrypt(outUser.getBytes());
                byte[] encryptedOutPass = params.encrypt(outPass.getBytes());
                byte[] encryptedOutPort = params.encrypt(outPort.getBytes());
                byte[] encryptedOutUseSSL = params.encrypt(outUseSSL.getBytes());
                byte[] encryptedOutEnableAuth = params.encrypt(outEnableAuth.getBytes());

                builder.append(Base64.encodeToString(encryptedInHost, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedInUser, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedInPassword, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedInPort, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedInUseSSL, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedOutHost, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedOutUser, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedOutPass, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedOutPort, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedOutUseSSL, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedOutEnableAuth, 0));
                break;
            }

            // GMAIL_API stores only host and username, as tokens 3 and 4.
            case GMAIL_API: {
                String host = creds.getValue("gmailHost");
                String user = creds.getValue("gmailUsername");
                byte[] encryptedHost = params.encrypt(host.getBytes());
                byte[] encryptedUser = params.encrypt(user.getBytes());

                builder.append(Base64.encodeToString(encryptedHost, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedUser, 0));
                break;
            }

            // MICROSOFT_GRAPH_API stores username then token, as tokens 3 and 4.
            case MICROSOFT_GRAPH_API: {
                String user = creds.getValue("oauthUsername");
                String token = creds.getValue("oauthToken");
                byte[] encryptedUser = params.encrypt(user.getBytes());
                byte[] encryptedToken = params.encrypt(token.getBytes());

                builder.append(Base64.encodeToString(encryptedUser, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedToken, 0));
                break;
            }

            // OAUTH writes seven fields as tokens 3 to 9, in the order host, user, token, incoming
            // host and port, then outgoing host and port.
            case OAUTH: {
                String host = creds.getValue("oauthHost");
                String user = creds.getValue("oauthUsername");
                String token = creds.getValue("oauthToken");
                String inHost = creds.getValue("oauthIncomingHost");
                String inPort = creds.getValue("oauthIncomingPort");
                String outHost = creds.getValue("oauthOutgoingHost");
                String outPort = creds.getValue("oauthOutgoingPort");

                byte[] encryptedHost = params.encrypt(host.getBytes());
                byte[] encryptedUser = params.encrypt(user.getBytes());
                byte[] encryptedToken = params.encrypt(token.getBytes());
                byte[] encryptedInHost = params.encrypt(inHost.getBytes());
                byte[] encryptedInPort = params.encrypt(inPort.getBytes());
                byte[] encryptedOutHost = params.encrypt(outHost.getBytes());
                byte[] encryptedOutPort = params.encrypt(outPort.getBytes());

                builder.append(Base64.encodeToString(encryptedHost, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedUser, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedToken, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedInHost, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedInPort, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedOutHost, 0));
                builder.append(":");
                builder.append(Base64.encodeToString(encryptedOutPort, 0));
                break;
            }

            // Any other type gets only the "TYPE:salt:iv:" header, and its fields are not stored.
            default: {
                break;
            }
        }

        return builder.toString();
    }

    private static Credentials parseCredentials(String credentialsString) {
        // Tokens 0 to 2 are always type, salt and IV. Field tokens start at index 3 and must
        // follow the order serializeCredentials wrote.
        String[] tokens = credentialsString.split(":");
        EmailAccount.AccountType acctType = EmailAccount.AccountType.fromString(tokens[0]);
        byte[] salt = Base64.decode(tokens[1], 0);
        byte[] iv = Base64.decode(tokens[2], 0);
        // Rebuilding CryptoParams from the stored salt and IV recreates the same derived key, so
        // each field decrypts with the parameters it was encrypted with.
        CredentialsCrypto.CryptoParams params = CredentialsCrypto
                .cryptoParamsFrom(salt, iv);

        switch (acctType) {
            case ACTIVESYNC: {
                // ActiveSyncCredentials.setValue rejects keys outside its six. Any field not
                // stored, such as accountName, keeps the constructor default.
                Credentials creds = new ActiveSyncCredentials();
                byte[] host = Base64.decode(tokens[3], 0);
                byte[] domain = Base64.decode(tokens[4], 0);
                byte[] user = Base64.decode(tokens[5], 0);
                byte[] pwd = Base64.decode(tokens[6], 0);
                byte[] useSSL = Base64.decode(tokens[7], 0);

                creds.setValue("activesyncHost", new String(params.decrypt(host)));
                creds.setValue("activesyncDomain", new String(params.decrypt(domain)));
                creds.setValue("activesyncUsername", new String(params.decrypt(user)));
                creds.setValue("activesyncPassword", new String(params.decrypt(pwd)));
                creds.setValue("activesyncUseSsl", new String(params.decrypt(useSSL)));

                return creds;
            }

            case IMAP: {
                Credentials creds = new ImapCredentials();
                byte[] inHost = Base64.decode(tokens[3], 0);
                byte[] inUser = Base64.decode(tokens[4], 0);
                byte[] inPass = Base64.decode(tokens[5], 0);
                byte[] inPort = Base64.decode(tokens[6], 0);
                byte[] inUseSSL = Base64.decode(tokens[7], 0);
                byte[] outHost = Base64.decode(tokens[8], 0);
                byte[] outUser = Base64.decode(tokens[9], 0);
                byte[] outPass = Base64.decode(tokens[10], 0);
                byte[] outPort = Base64.decode(tokens[11], 0);
                byte[] outUseSSL = Base64.decode(tokens[12], 0);
                byte[] outEnableAuth = Base64.decode(tokens[13], 0);

                creds.setValue("imapIncomingHost", new String(params.decrypt(inHost)));
                creds.setValue("imapIncomingUsername", new String(params.decrypt(inUser)));
                creds.setValue("imapIncomingPassword", new String(params.decrypt(inPass)));
                creds.setValue("imapIncomingPort", new String(params.decrypt(inPort)));
                creds.setValue("imapIncomingUseSsl", new String(params.decrypt(inUseSSL)));
                creds.setValue("imapOutgoingHost", new String(params.decrypt(outHost)));
                creds.setValue("imapOutgoingUsername", new String(params.decrypt(outUser)));
                creds.setValue("imapOutgoingPassword", new String(params.decrypt(outPass)));
                creds.setValue("imapOutgoingPort", new String(params.decrypt(outPort)));
                creds.setValue("imapOutgoingUseSsl", new String(params.decrypt(outUseSSL)));
                creds.setValue("imapOutgoingEnableAuth", new String(params.decrypt(outEnableAuth)));

                return creds;
            }

            case GMAIL_API: {
                Credentials creds = new GmailCredentials();
                byte[] host = Base64.decode(tokens[3], 0);
                byte[] user = Base64.decode(tokens[4], 0);

                creds.setValue("gmailHost", new String(params.decrypt(host)));
                creds.setValue("gmailUsername", new String(params.decrypt(user)));

                return creds;
            }

            case MICROSOFT_GRAPH_API: {
                Credentials creds = new MicrosoftGraphCredentials();
                byte[] user = Base64.decode(tokens[3], 0);
                byte[] token = Base64.decode(tokens[4], 0);

                creds.setValue("oauthUsername", new String(params.decrypt(user)));
                creds.setValue("oauthToken", new String(params.decrypt(token)));

                return creds;
            }

            case OAUTH: {
                Credentials creds = new OAuthCredentials();
                byte[] host = Base64.decode(tokens[3], 0);
                byte[] user = Base64.decode(tokens[4], 0);
                byte[] token = Base64.decode(tokens[5], 0);
                byte[] inHost = Base64.decode(tokens[6], 0);
                byte[] inPort = Base64.decode(tokens[7], 0);
                byte[] outHost = Base64.decode(tokens[8], 0);
                byte[] outPort = Base64.decode(tokens[9], 0);

                creds.setValue("oauthHost", new String(params.decrypt(host)));
                creds.setValue("oauthUsername", new String(params.decrypt(user)));
                creds.setValue("oauthToken", new String(params.decrypt(token)));
                creds.setValue("oauthIncomingHost", new String(params.decrypt(inHost)));
                creds.setValue("oauthIncomingPort", new String(params.decrypt(inPort)));
                creds.setValue("oauthOutgoingHost", new String(params.decrypt(outHost)));
                creds.setValue("oauthOutgoingPort", new String(params.decrypt(outPort)));

                return creds;
            }

            default: {
                break;
            }
        }

        // This is reached for account types without a case above. loadCredentials and the load
        // task pass this null on unchanged.
        return null;
    }

    /**
     * The stored string is read when the task is constructed and parsed in doInBackground. The
     * varargs parameter is not used, because execute() is called with no arguments.
     */
    private static class LoadCredentialsTask extends AsyncTask<String, Void, Credentials> {

        @Override
        protected Credentials doInBackground(String... params) {
            // Key derivation and decryption for every field run here, off the main thread.
            return credentialsString != null ? parseCredentials(credentialsString) :
                    null;
        }

        @Override
        protected void onPostExecute(Credentials credentials) {
            // Delivered on the main thread after doInBackground returns.
            callback.onCredentialsLoaded(uuid, credentials);
        }

        public LoadCredentialsTask(Context context, String uuid,
                CredentialsActionListener listener) {
            // The value is captured at construction, so a change to the entry after
            // loadCredentialsAsync returns is not seen by this load.
            SharedPreferences sp = context.getSharedPreferences(ACCOUNTS_PREFERENCES, Context.MODE_PRIVATE);
            this.credentialsString = sp.getString(uuid, null);
            this.uuid = uuid;
            this.callback = listener;
        }

        private String credentialsString;
        private String uuid;
        private CredentialsActionListener callback;
    }

    /**
     * Serialises the credentials in the background, which includes key derivation and encryption,
     * then stores the result on the main thread in onPostExecute. The entry is not written until
     * then, so a loadCredentials call made before that still sees the previous value.
     */
    private static class SaveCredentialsTask extends AsyncTask<Credentials, Void, String> {

        @Override
        protected String doInBackground(Credentials... params) {
            // Only the first Credentials passed to execute() is used.
            return serializeCredentials(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // apply() keeps the main thread from waiting on disk. The listener is told once the
            // in-memory value has been updated.
            context.getSharedPreferences(ACCOUNTS_PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putString(uuid, result)
                    .apply();
            if (listener != null) {
                listener.onCredentialsSaved(uuid);
            }
        }

        public SaveCredentialsTask(Context context, String uuid,
                CredentialsActionListener listener) {
            // The context is kept until onPostExecute, where the preferences are opened.
            this.context = context;
            this.uuid = uuid;
            this.listener = listener;
        }

        private Context context;
        private String uuid;
        private CredentialsActionListener listener;
    }

    /**
     * Name of the private preferences file that holds every stored account entry, keyed by uuid.
     */
    private static final String ACCOUNTS_PREFERENCES = "com.garnelin.accountsprefs5";
}
