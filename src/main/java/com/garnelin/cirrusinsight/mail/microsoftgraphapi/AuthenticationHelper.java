package com.garnelin.cirrusinsight.mail.microsoftgraphapi;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garnelin.cirrusinsight.R;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Access tokens for Microsoft Graph accounts through MSAL (multiple-account application, config
 * res/raw/msal_config.json), for the account that signed in with MSAL under its user name.
 */
public class AuthenticationHelper {

    private static final String TAG = AuthenticationHelper.class.getSimpleName();

    /**
     * The Graph permissions the mail client works with.
     */
    static final String[] SCOPES = {
            "https://graph.microsoft.com/Mail.ReadWrite",
            "https://graph.microsoft.com/Mail.Send"
    };

    /**
     * When set, e.g. to "http://127.0.0.1:8080/token" for the stand-in in stubs/graph-server,
     * tokens come from that endpoint (a form POST of username and scope, answered with
     * {"access_token", "expires_in"}) instead of MSAL. Null, the default, uses MSAL.
     */
    public static volatile String tokenUrl;

    private static AuthenticationHelper instance;

    private final Context context;
    private IMultipleAccountPublicClientApplication application;

    private AuthenticationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AuthenticationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthenticationHelper(context);
        }
        return instance;
    }

    /**
     * Blocks while it finds the account, so call it off the main thread. It counts latch down
     * once when the search for the account ends, whatever its outcome; the callback then gets the
     * token or the error (callers count the latch down a second time there).
     */
    public void acquireTokenSilently(String accountName, CountDownLatch latch,
                                     AuthenticationCallback callback) {
        if (tokenUrl != null) {
            latch.countDown();
            requestStandInToken(accountName, callback);
            return;
        }

        IAccount account = null;
        MsalException error = null;
        try {
            IMultipleAccountPublicClientApplication app = getApplication();
            account = app.getAccount(accountName);
            if (account == null) {
                error = new MsalClientException(MsalClientException.NO_CURRENT_ACCOUNT,
                        "no signed-in account " + accountName);
            } else {
                // The callback is called on the main thread.
                app.acquireTokenSilentAsync(SCOPES, account, account.getAuthority(), callback);
            }
        } catch (MsalException e) {
            error = e;
        } catch (InterruptedException e) {
            error = new MsalClientException(MsalClientException.UNKNOWN_ERROR, e.getMessage(), e);
        } finally {
            latch.countDown();
        }
        if (error != null) {
            Log.w(TAG, "unable to acquire token: " + error.getMessage());
            callback.onError(error);
        }
    }

    /**
     * Signs the account in: MSAL's sign-in screen, the address filled in, for the mail scopes;
     * acquireTokenSilently then finds the account under its user name. Blocks while MSAL loads,
     * so call it off the main thread; the callback gets the token or the error.
     */
    public void acquireToken(Activity activity, String loginHint, AuthenticationCallback callback) {
        if (tokenUrl != null) {
            requestStandInToken(loginHint, callback);
            return;
        }
        try {
            getApplication().acquireToken(activity, SCOPES, loginHint, callback);
        } catch (MsalException e) {
            callback.onError(e);
        } catch (InterruptedException e) {
            callback.onError(new MsalClientException(MsalClientException.UNKNOWN_ERROR, e.getMessage(), e));
        }
    }

    private synchronized IMultipleAccountPublicClientApplication getApplication()
            throws MsalException, InterruptedException {
        if (application == null) {
            application = PublicClientApplication.createMultipleAccountPublicClientApplication(
                    context, R.raw.msal_config);
        }
        return application;
    }

    /**
     * The stand-in sign-in: the account's token from tokenUrl.
     */
    private static void requestStandInToken(String accountName, AuthenticationCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(tokenUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String form = "username=" + URLEncoder.encode(accountName == null ? "" : accountName, "UTF-8")
                    + "&scope=" + URLEncoder.encode(TextUtils.join(" ", SCOPES), "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onError(new MsalClientException(MsalClientException.NO_CURRENT_ACCOUNT,
                        "token endpoint answered " + code));
                return;
            }
            JSONObject json;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                json = new JSONObject(body.toString("UTF-8"));
            }
            callback.onSuccess(new TokenResult(json.getString("access_token"),
                    new Date(System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000L)));
        } catch (IOException | JSONException e) {
            callback.onError(new MsalClientException(MsalClientException.IO_ERROR, e.getMessage(), e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A token handed out by the stand-in sign-in.
     */
    private static final class TokenResult implements IAuthenticationResult {
        private final String accessToken;
        private final Date expiresOn;
        private final UUID correlationId = UUID.randomUUID();

        TokenResult(String accessToken, Date expiresOn) {
            this.accessToken = accessToken;
            this.expiresOn = expiresOn;
        }

        @Override
        public String getAccessToken() {
            return accessToken;
        }

        @Override
        public String getAuthorizationHeader() {
            return "Bearer " + accessToken;
        }

        @Override
        public String getAuthenticationScheme() {
            return "Bearer";
        }

        @Override
        public Date getExpiresOn() {
            return expiresOn;
        }

        @Override
        public String getTenantId() {
            return null;
        }

        @Override
        public IAccount getAccount() {
            return null;
        }

        @Override
        public String[] getScope() {
            return SCOPES.clone();
        }

        @Override
        public UUID getCorrelationId() {
            return correlationId;
        }
    }
}
