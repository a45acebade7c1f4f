/*
 * Obtains and clears Google OAuth2 access tokens for the mail scope through Play services.
 * fetchTokenAsync and clearAndVerifyToken each start one AsyncTask that does the token work in
 * doInBackground. When user action is needed, the task hands the recoverable error to the UI
 * thread, which shows a Play services dialog or starts the recovery activity. onPostExecute then
 * reports the outcome through TokenCallback on the main thread. getFreshToken is the blocking
 * variant used by the background refresh code; it clears the old token, requests a new one, and
 * posts a notification rather than UI when the user must act.
 */
package com.garnelin.cirrusinsight.auth.oauth2;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONException;

import java.io.IOException;

import unnamed.AccountAuthChecker;
import unnamed.CrashReporter;
import unnamed.GmailClient;

public class GoogleTokenFetcher {
    /**
     * The result arrives through callback.onVerified, not onTokenFetched. The task constructor
     * reads fragment.getActivity() at once and uses that activity as the Context later, so the
     * fragment should be attached when this is called.
     */
    public static void clearAndVerifyToken(Fragment fragment, String email, String clearToken,
                                           int recoverRequestCode, TokenCallback callback) {
        new ClearTokenTask(fragment, email, clearToken, recoverRequestCode, callback).execute();
    }

    /**
     * The result arrives through callback.onTokenFetched, with success false and a null token on
     * any failure. recoverRequestCode is the code that a started recovery activity or dialog
     * reports back with.
     */
    public static void fetchTokenAsync(Fragment fragment, String email,
                                       int recoverRequestCode, TokenCallback callback) {
        new FetchTokenTask(fragment, email, recoverRequestCode, callback).execute();
    }

    /**
     * Blocking, so call it off the main thread. Returns null when no device account matches
     * accountName, or when UserRecoverableNotifiedException or GoogleAuthException is thrown. IOException propagates so callers can handle it
     * separately; OAuth2TokenJobService schedules a retry only for it.
     */
    public static String getFreshToken(Context context, String oldToken, String accountName)
            throws IOException {
        String accessToken = null;
        Account account = AccountAuthChecker.getAccount(context, accountName);

        if (account != null) {
            try {
                // clearToken runs with oldToken before getTokenWithNotification. If clearToken throws,
                // getTokenWithNotification is never called.
                com.google.android.gms.auth.GoogleAuthUtil.clearToken(context, oldToken);
                // Requests the same mail scope as fetchToken. On a recoverable error Play services
                // posts a notification and throws UserRecoverableNotifiedException instead of
                // needing an Activity, which suits callers running in a service.
                accessToken = com.google.android.gms.auth.GoogleAuthUtil.getTokenWithNotification(context, account,
                        "oauth2:https://mail.google.com/", null);
            } catch (UserRecoverableNotifiedException ex) {
                // The user is left to act on the notification. The caller only sees null, and in
                // OAuth2TokenJobService that leads to checkAccount rather than a retry.
                accessToken = null;
            } catch (com.google.android.gms.auth.GoogleAuthException authEx) {
                authEx.printStackTrace();
                CrashReporter.logException(authEx);
            }
        }

        return accessToken;
    }

    /**
     * Both methods are called from onPostExecute on the main thread. authority is always "Google",
     * and data carries the email passed to the starting method.
     */
    public interface TokenCallback {
        void onTokenFetched(boolean success, String authority, String data, String token);
        void onVerified(boolean success, String authority, String data);
    }

    /**
     * Invalidates one cached token so that Play services issues a fresh one on the next request,
     * and reports the outcome through onVerified. The task holds the fragment and activity until
     * it finishes.
     */
    private static class ClearTokenTask extends AsyncTask<Void, Void, Boolean> {
        private Fragment fragment;
        private Activity activity;
        private String email;
        private String token;
        private int recoverRequestCode;
        private TokenCallback callback;

        public ClearTokenTask(Fragment fragment, String email, String token,
                              int recoverRequestCode, TokenCallback callback) {
            this.fragment = fragment;
            // Captured on the calling thread at construction. This activity is the Context for
            // clearToken and the target of runOnUiThread for recovery UI.
            this.activity = fragment.getActivity();
            this.email = email;
            this.token = token;
            this.recoverRequestCode = recoverRequestCode;
            this.callback = callback;
        }

        /**
         * Returns true only when clearToken completes. On UserRecoverableAuthException, recovery
         * UI is started and false is returned. On GoogleAuthException, the error is logged and false is returned. IOException propagates to
         * doInBackground.
         */
        private boolean clearToken() throws IOException {
            boolean success = false;

            try {
                com.google.android.gms.auth.GoogleAuthUtil.clearToken(activity, token);
                success = true;
            } catch (com.google.android.gms.auth.UserRecoverableAuthException recEx) {
                // The recovery UI is only posted to the UI thread, so false reaches onVerified
                // before the user has acted.
                handleRecoverableError(recEx);
            } catch (com.google.android.gms.auth.GoogleAuthException authEx) {
                authEx.printStackTrace();
                CrashReporter.logException(authEx);
            }

            return success;
        }

        /**
         * Posted to the UI thread because dialogs and activity starts must happen there. Results
         * of startActivityForResult come back with recoverRequestCode. GooglePlayServicesAvailabilityException
         * is tested before UserRecoverableAuthException, so an exception matching both takes the
         * dialog path.
         */
        private void handleRecoverableError(final Exception ex) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ex instanceof com.google.android.gms.auth.GooglePlayServicesAvailabilityException) {
                        int statusCode = ((com.google.android.gms.auth.GooglePlayServicesAvailabilityException)ex).getConnectionStatusCode();
                        Dialog statusDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity,
                                statusCode, recoverRequestCode);
                        statusDialog.show();

                    } else if (ex instanceof com.google.android.gms.auth.UserRecoverableAuthException) {
                        Intent recIntent = ((com.google.android.gms.auth.UserRecoverableAuthException)ex).getIntent();

                        if (fragment != null) {
                            // Starting from the fragment delivers the result to the fragment's
                            // onActivityResult instead of the activity's.
                            fragment.startActivityForResult(recIntent, recoverRequestCode);
                        } else {
                            activity.startActivityForResult(recIntent, recoverRequestCode);
                        }
                    }
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // An IOException, such as a network failure, is logged and reported as false. The
            // callback therefore cannot tell it apart from an auth failure or a pending recovery.
            Boolean success;
            try {
                success = clearToken();
            } catch (IOException ex) {
                ex.printStackTrace();
                CrashReporter.logException(ex);
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Called even when recovery UI was started, with success false in that case.
            callback.onVerified(success, "Google", email);
        }
    }

    /**
     * Looks up the device account for email, gets an access token for it, and delivers the token
     * through onTokenFetched.
     */
    private static class FetchTokenTask extends AsyncTask<Void, Void, String> {
        private Fragment fragment;
        private Activity activity;
        private String email;
        private int recoverRequestCode;
        private TokenCallback callback;

        public FetchTokenTask(Fragment fragment, String email, int recoverRequestCode,
                              TokenCallback callback) {
            this.fragment = fragment;
            this.activity = fragment.getActivity();
            this.email = email;
            this.recoverRequestCode = recoverRequestCode;
            this.callback = callback;
        }

        /**
         * Returns null when no account matches email, on UserRecoverableAuthException after
         * recovery UI is started, or on GoogleAuthException.
         */
        private String fetchToken() throws IOException {
            String token = null;
            // Uses the activity captured at construction as the Context. No matching account skips
            // the token request, and the method returns null.
            Account account = AccountAuthChecker.getAccount(activity, email);

            if (account != null) {
                try {
                    // GmailClient.baseUrl set: the Gmail stand-in's sign-in hands out the token.
                    token = GmailClient.baseUrl != null ? GmailClient.requestStandInToken(email)
                            : com.google.android.gms.auth.GoogleAuthUtil.getToken(activity, account,
                            "oauth2:https://mail.google.com/");
                } catch (com.google.android.gms.auth.UserRecoverableAuthException recEx) {
                    handleRecoverableError(recEx);
                } catch (com.google.android.gms.auth.GoogleAuthException | JSONException authEx) {
                    authEx.printStackTrace();
                    CrashReporter.logException(authEx);
                }
            }

            return token;
        }

        /**
         * Mirrors the ClearTokenTask handler and posts through the same captured activity.
         * fetchToken returns null right after posting, so the callback reports failure before any
         * recovery finishes.
         */
        private void handleRecoverableError(final Exception ex) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ex instanceof com.google.android.gms.auth.GooglePlayServicesAvailabilityException) {
                        int statusCode = ((com.google.android.gms.auth.GooglePlayServicesAvailabilityException)ex).getConnectionStatusCode();
                        Dialog statusDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity,
                                statusCode, recoverRequestCode);
                        statusDialog.show();

                    } else if (ex instanceof com.google.android.gms.auth.UserRecoverableAuthException) {
                        Intent recIntent = ((com.google.android.gms.auth.UserRecoverableAuthException)ex).getIntent();

                        if (fragment != null) {
                            fragment.startActivityForResult(recIntent, recoverRequestCode);
                        } else {
                            activity.startActivityForResult(recIntent, recoverRequestCode);
                        }
                    }
                }
            });
        }

        @Override
        protected String doInBackground(Void... params) {
            String token = null;
            try {
                // An IOException leaves token null, so a network failure is reported the same way
                // as every other failure.
                token = fetchToken();
            } catch (IOException ex) {
                ex.printStackTrace();
                CrashReporter.logException(ex);
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            // Success depends only on the token being non-null, so an empty string would still
            // count as success.
            boolean success = (token != null);
            callback.onTokenFetched(success, "Google", email, token);
        }
    }
}
