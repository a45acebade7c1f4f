/*
 * Runs token refreshes as queued background work for an account given either by database id or by
 * credentials key. onHandleWork resolves the credentials key, reloads the stored credentials, and
 * gets a new access token from the Microsoft authentication helper or from GoogleTokenFetcher. It
 * then saves the token and starts a mail sync. If the Google fetch throws IOException, it sets an
 * alarm that comes back through RetryReceiver with a doubled interval; other failures hand the
 * account to MailJobService.checkAccount. The accessToken field carries the result from the
 * Microsoft callback back to onHandleWork.
 */
package com.garnelin.cirrusinsight.auth.oauth2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;

import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.auth.MicrosoftGraphCredentials;
import com.garnelin.cirrusinsight.mail.MailJobService;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.microsoftgraphapi.AuthenticationHelper;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import unnamed.CrashReporter;

public class OAuth2TokenJobService extends JobIntentService {
    private static final String TAG = OAuth2TokenJobService.class.getSimpleName();

    static void enqueueWork(Context context, Intent work) {
        // 1002 is the job id. JobIntentService expects every enqueue for the same service class to
        // use the same id.
        enqueueWork(context, OAuth2TokenJobService.class, 1002, work);
    }

    private static Intent buildIntentForAccountId(Context context, long retryIntervalMs, long accountId) {
        Intent intent = new Intent(context, OAuth2TokenJobService.class);
        // 2000 is the only service type onHandleWork acts on. An intent without this extra reads
        // as 0 and is ignored.
        intent.putExtra("com.garnelin.cirrusinsight.auth.oauth2.ServiceType",
                2000);
        // RetryMs is the delay used if this attempt fails with IOException. The follow-up intent
        // carries double that value.
        intent.putExtra("com.garnelin.cirrusinsight.auth.oauth2.RetryMs", retryIntervalMs);
        intent.putExtra("com.garnelin.cirrusinsight.auth.oauth2.AccountId", accountId);
        return intent;
    }

    private static Intent buildIntentForAccountUuid(Context context, long retryIntervalMs, String uuid) {
        Intent intent = new Intent(context, OAuth2TokenJobService.class);
        intent.putExtra("com.garnelin.cirrusinsight.auth.oauth2.ServiceType",
                2000);
        intent.putExtra("com.garnelin.cirrusinsight.auth.oauth2.RetryMs", retryIntervalMs);
        intent.putExtra("com.garnelin.cirrusinsight.auth.oauth2.AccountUuid", uuid);
        return intent;
    }

    public static void startForAccountId(Context context, long id) {
        // The first retry, if needed, waits 15 seconds. The id path later syncs through
        // MailJobService.startAccountSync.
        Intent intent = buildIntentForAccountId(context, 15000L, id);
        enqueueWork(context, intent);
    }

    public static void startForAccountUuid(Context context, String uuid) {
        // Without an id, a successful refresh syncs through syncAccountByCredentials, and a failed
        // one calls checkAccount with id 0.
        Intent intent = buildIntentForAccountUuid(context, 15000L, uuid);
        enqueueWork(context, intent);
    }

    /**
     * A request code derived from the account with FLAG_UPDATE_CURRENT makes a still-pending retry
     * for the same account take the newest intent's extras, so no second alarm is added.
     */
    private void scheduleRetry(Context context, Intent intent, long retryInterval) {
        PendingIntent pending;
        String uuid = intent.getStringExtra("com.garnelin.cirrusinsight.auth.oauth2.AccountUuid");
        // For an id-only intent the code is the hash of the boxed Long, for example id 7 gives 7.
        // For a uuid intent it is the string's hashCode.
        int requestCode = uuid != null ? uuid.hashCode() : Long.valueOf(
                intent.getLongExtra("com.garnelin.cirrusinsight.auth.oauth2.AccountId", 0)).hashCode();
        // The alarm goes to RetryReceiver, which enqueues the work: from Android 8 the job
        // service ignores a plain start.
        intent.setClass(context, RetryReceiver.class);
        // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pending = PendingIntent.getBroadcast(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Elapsed-realtime time keeps counting while the device sleeps, and the WAKEUP type wakes
        // the device when the alarm is due. set() may be delivered inexactly on newer platforms.
        long nextWakeup = SystemClock.elapsedRealtime() + retryInterval;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextWakeup, pending);
    }

    /** Enqueues the token refresh that a retry alarm carries. */
    public static class RetryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same intent is retargeted at the service with its extras intact, so the retry
            // keeps its doubled RetryMs and its account id or uuid.
            enqueueWork(context, intent.setClass(context, OAuth2TokenJobService.class));
        }
    }

    /**
     * Kept in a field so the anonymous callback can assign it. It is reset at the start of each
     * refresh so an earlier result is not saved again.
     */
    private String accessToken;

    @Override
    protected void onHandleWork(Intent intent) {
        int serviceType = intent.getIntExtra("com.garnelin.cirrusinsight.auth.oauth2.ServiceType", 0);

        if (serviceType == 2000) {
            android.util.Log.d(TAG, "service: refresh token");
            accessToken = null;

            // A missing id reads as 0, meaning none was given. A uuid, when present, takes
            // precedence for finding credentials, but the id still decides which sync or check
            // call runs afterwards.
            long accountId = intent.getLongExtra("com.garnelin.cirrusinsight.auth.oauth2.AccountId", 0);
            String credentialsKey = intent.getStringExtra("com.garnelin.cirrusinsight.auth.oauth2.AccountUuid");

            if (credentialsKey == null) {
                if (accountId > 0) {
                    DatabaseManager manager = DatabaseManager.getInstance(this);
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
                // Only an I/O failure while fetching a Google token schedules a retry.
                long retryInterval = 0;
                Credentials credentials = CredentialsManager.loadCredentials(this, credentialsKey);

                if (credentials != null) {
                    // The stored credentials must accept oauthToken and oauthUsername.
                    // GmailCredentials and ImapCredentials reject both keys with
                    // IllegalArgumentException.
                    String oldToken = credentials.getValue("oauthToken");
                    String accountName = credentials.getValue("oauthUsername");

                    if (credentials instanceof MicrosoftGraphCredentials) {
                        // Each callback counts down once, and the latch is also passed to
                        // acquireTokenSilently. await returns only when the count reaches zero.
                        final CountDownLatch latch = new CountDownLatch(2);
                        AuthenticationHelper authHelper =
                                AuthenticationHelper.getInstance(getApplicationContext());
                        authHelper.acquireTokenSilently(accountName, latch, new AuthenticationCallback() {
                            @Override
                            public void onSuccess(IAuthenticationResult authenticationResult) {
                                accessToken = authenticationResult.getAccessToken();
                                latch.countDown();
                            }
                            @Override
                            public void onError(MsalException exception) {
                                latch.countDown();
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
                            // After an interrupt the wait ends early, and a still-null accessToken
                            // sends the work to the failure branch.
                            CrashReporter.logException(e);
                        }

                    } else {
                        try {
                            accessToken = GoogleTokenFetcher.getFreshToken(
                                    getApplicationContext(), oldToken, accountName);
                        } catch (IOException e) {
                            // Only this path sets a retry interval. A missing RetryMs extra reads
                            // as 0, so the retry branch is skipped.
                            retryInterval = intent.getLongExtra("com.garnelin.cirrusinsight.auth.oauth2.RetryMs", 0);
                        }
                    }

                    if (accessToken != null) {
                        android.util.Log.i(TAG, "refreshed token");

                        credentials.setValue("oauthToken", accessToken);
                        // Stored under the same key it was loaded from, replacing the old token
                        // before any sync is started.
                        CredentialsManager.saveCredentials(this, credentialsKey, credentials);

                        if (accountId > 0) {
                            MailJobService.startAccountSync(this, accountId);
                        } else {
                            // Without an id, the sync is found by credentials key plus the text of
                            // the account type.
                            MailJobService.syncAccountByCredentials(this, credentialsKey,
                                    credentials.getAccountType().toString());
                        }
                    } else if (retryInterval > 0 && retryInterval <= 240000L) {
                        android.util.Log.i(TAG, "retry token refresh: interval = " + retryInterval);
                        retryInterval = retryInterval * 2;
                        Intent retry;

                        if (accountId > 0) {
                            retry = buildIntentForAccountId(this, retryInterval, accountId);
                        } else {
                            retry = buildIntentForAccountUuid(this, retryInterval, credentialsKey);
                        }

                        // The alarm waits the interval this attempt carried, while the new intent
                        // already holds the doubled value.
                        scheduleRetry(this, retry, retryInterval / 2);
                    } else {
                        android.util.Log.w(TAG, "unable to obtain refreshed token");
                        // accountId is 0 here when the work arrived by uuid only.
                        MailJobService.checkAccount(this, accountId);
                    }
                } else {
                    android.util.Log.w(TAG, "unable to obtain credentials");
                }
            } else {
                android.util.Log.w(TAG, "key does not exist");
            }
        }
    }
}
