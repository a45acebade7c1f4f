/*
 * Performs the same token refresh as OAuth2TokenJobService, but in an AsyncTask on the thread-pool
 * executor and without retries. The account comes in a Bundle, either by id or by credentials key.
 * doInBackground resolves the key, reloads the credentials, gets a new token from the Microsoft
 * helper or GoogleTokenFetcher, saves it and starts a MailTask sync. On failure it logs an error
 * and calls MailTask.fetchAccountHeaders. The refreshed token, or null, is the task result.
 */
package com.garnelin.cirrusinsight.auth.oauth2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.auth.MicrosoftGraphCredentials;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.microsoftgraphapi.AuthenticationHelper;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import unnamed.CrashReporter;

public class RefreshTokenTask extends AsyncTask<Bundle, Integer, String> {
    private static final String TAG = RefreshTokenTask.class.getSimpleName();

    /**
     * Used for the database, credential storage and both token helpers. Whatever Context is passed
     * stays referenced until the task ends.
     */
    private Context context;
    /**
     * A field so the anonymous callback can assign it. It is reset at the start of doInBackground.
     */
    private String refreshedToken = null;

    public RefreshTokenTask(Context context) {
        this.context = context;
    }

    private static Bundle buildArgsForAccountId(long accountId) {
        Bundle args = new Bundle();
        args.putLong("com.garnelin.cirrusinsight.auth.oauth2.AccountId", accountId);
        return args;
    }

    private static Bundle buildArgsForUuid(String uuid) {
        Bundle args = new Bundle();
        args.putString("com.garnelin.cirrusinsight.auth.oauth2.AccountUuid", uuid);
        return args;
    }

    public static void refreshForAccountId(Context context, long accountId) {
        AsyncTask<Bundle, Integer, String> task = new RefreshTokenTask(context);
        Bundle args = buildArgsForAccountId(accountId);
        // THREAD_POOL_EXECUTOR lets refreshes run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    public static void refreshForUuid(Context context, String uuid) {
        AsyncTask<Bundle, Integer, String> task = new RefreshTokenTask(context);
        Bundle args = buildArgsForUuid(uuid);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    @Override
    protected String doInBackground(Bundle... args) {
        android.util.Log.d(TAG, "Refresh token");
        refreshedToken = null;

        // Only args[0] is read. A missing id reads as 0, and a uuid, when present, takes
        // precedence for finding the credentials.
        long accountId = args[0].getLong("com.garnelin.cirrusinsight.auth.oauth2.AccountId", 0);
        String credentialsKey = args[0].getString("com.garnelin.cirrusinsight.auth.oauth2.AccountUuid");

        if (credentialsKey == null) {
            if (accountId > 0) {
                DatabaseManager manager = DatabaseManager.getInstance(context);
                EmailAccount account = manager.getEmailAccount(accountId);

                if (account != null) {
                    credentialsKey = account.getCredentialsKey();
                    android.util.Log.d(TAG, "accountId = " + accountId);
                } else {
                    android.util.Log.w(TAG, "account for id = " + accountId + " does not exist");
                }
            } else {
                android.util.Log.w(TAG, "no accountId specified");
            }
        }

        if (credentialsKey != null) {
            Credentials credentials = CredentialsManager.loadCredentials(context, credentialsKey);

            if (credentials != null) {
                // The credentials must accept oauthToken and oauthUsername. GmailCredentials and
                // ImapCredentials throw IllegalArgumentException for both.
                String oldToken = credentials.getValue("oauthToken");
                String accountName = credentials.getValue("oauthUsername");

                try {
                    if (credentials instanceof MicrosoftGraphCredentials) {
                        // Each callback counts down once, and the latch is also handed to
                        // acquireTokenSilently. await returns only when the count reaches zero.
                        final CountDownLatch latch = new CountDownLatch(2);
                        AuthenticationHelper authHelper = AuthenticationHelper.getInstance(context);
                        authHelper.acquireTokenSilently(accountName, latch,
                                new AuthenticationCallback() {
                                    @Override
                                    public void onSuccess(IAuthenticationResult authenticationResult) {
                                        refreshedToken = authenticationResult.getAccessToken();
                                        latch.countDown();
                                    }

                                    @Override
                                    public void onError(MsalException exception) {
                                        latch.countDown();
                                        // This is logged after countDown, so the waiting thread
                                        // may already have moved on when the message is recorded.
                                        CrashReporter.logMessage(Log.ERROR, TAG, "ERROR accessToken office365");
                                    }

                                    @Override
                                    public void onCancel() {
                                        latch.countDown();
                                    }
                                });
                        // Block until the silent token request has finished.
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            CrashReporter.logException(e);
                        }
                    } else {
                        refreshedToken = GoogleTokenFetcher.getFreshToken(context, oldToken, accountName);
                    }
                } catch (IOException ex) {
                    // Unlike the job service, an IOException here is only logged. refreshedToken
                    // stays null and the failure branch runs with no retry.
                    CrashReporter.logException(ex);
                }

                if (refreshedToken != null) {
                    android.util.Log.i(TAG, "refreshed token");

                    credentials.setValue("oauthToken", refreshedToken);
                    CredentialsManager.saveCredentials(context, credentialsKey, credentials);

                    if (accountId > 0) {
                        // With an id, the mail of that account is synced. Otherwise the sync is
                        // started by credentials key and the text of the account type.
                        MailTask.syncAccountMail(context, accountId);
                    } else {
                        MailTask.startAccountSync(context, credentialsKey, credentials.getAccountType().toString());
                    }
                } else {
                    android.util.Log.w(TAG, "unable to obtain refreshed token");
                    CrashReporter.logMessage(Log.ERROR, TAG, "ERROR unable to obtain refreshed token");
                    // accountId is 0 here when only a uuid was given.
                    MailTask.fetchAccountHeaders(context, accountId);
                }
            } else {
                android.util.Log.w(TAG, "unable to obtain credentials");
            }
        } else {
            android.util.Log.w(TAG, "key does not exist");
        }

        // Also null when no key or no credentials were found; in that case no MailTask call is
        // made.
        return refreshedToken;
    }

    /**
     * Leaves context null, while doInBackground uses context for database and credential access.
     */
    public RefreshTokenTask() {}
}
