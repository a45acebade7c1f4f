/*
 * Wraps the backend's HTTP services for the app. Each service method builds a URL from the
 * CrmServers builders, usually adding the cached checksum as aicache and an optional rdcache key,
 * then hands it with a cookie path to one of a few transport helpers. fetchObjectWithMethod,
 * fetchText and postText use HttpsURLConnection with the session cookie and CSRF token from
 * CookieStore, while sendRequest, uploadFile, downloadPage and verifyLogin go through OkHttp.
 * Results come back as raw response text or are parsed into a CrmObject.FromJson target, and most
 * calls leave their outcome in lastError and responseCode for the caller to read afterwards. The
 * one shared instance also keeps the account info, whose checksum feeds later URLs, and a
 * short-lived token used to open the inbox web page.
 */
package com.garnelin.cirrusinsight.crm;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.garnelin.cirrusinsight.auth.TrustedSslContext;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ActionItem;
import com.garnelin.cirrusinsight.crm.database.ActionItemsFilter;
import com.garnelin.cirrusinsight.crm.database.Auth;
import com.garnelin.cirrusinsight.crm.database.AuthAccount;
import com.garnelin.cirrusinsight.crm.database.Calendar;
import com.garnelin.cirrusinsight.crm.database.CallIntent;
import com.garnelin.cirrusinsight.crm.database.Config;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.CrmObject;
import com.garnelin.cirrusinsight.crm.database.CrmStreamList;
import com.garnelin.cirrusinsight.crm.database.CrmStreamObject;
import com.garnelin.cirrusinsight.crm.database.CrmStreamResponseReader;
import com.garnelin.cirrusinsight.crm.database.Draft;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.crm.database.FlightError;
import com.garnelin.cirrusinsight.crm.database.FlightPlan;
import com.garnelin.cirrusinsight.crm.database.MessageStatus;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.RelatedList;
import com.garnelin.cirrusinsight.crm.database.Search;
import com.garnelin.cirrusinsight.crm.database.Snapshot;
import com.garnelin.cirrusinsight.crm.database.Step;
import com.garnelin.cirrusinsight.crm.database.Table;
import com.garnelin.cirrusinsight.crm.database.TaskList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectivityChecker;
import unnamed.AnalyticsManager;
import unnamed.DateUtils;

/**
 * Shared client whose fields (checksum, account info, last status, token cache) are read and
 * written by every call, so results from getLastError and getLastResponseCode describe whichever
 * call ran last.
 */
public class CrmClient {

    private static final String LOG_TAG = "c";

    /**
     * Content type for the JSON body that updateFlight sends with PATCH through OkHttp.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static CrmClient instance;
    /**
     * Context from the first getInstance call, used for server URLs, cookies, connectivity and
     * analytics.
     */
    private Context context;
    private AuthTokenCache tokenCache;
    /**
     * Stays null until setAccountInfo receives a non-null account, and then follows the checksum
     * of the latest account info. A null value means serviceUrlBuilder adds no aicache parameter.
     */
    private String checksum;            // save checksum for use in service calls

    /**
     * HTTP status of the most recent exchange that got a status back. Failures before a status
     * arrives leave the older value in place.
     */
    private int responseCode;
    /**
     * -1 means success. Transport failures use 1 (no network), 4 (I/O), 5 (SSL handshake or failed
     * login check) and 6 (no connection or session cookie). mapStatusCode uses 7, 8 and 0,
     * checkAuth and exchangeAccount use 3 and 2, and parser errors are shifted into the 100s.
     */
    private int lastError;
    /**
     * Set by setAccountInfo, either directly or as a side effect of fetchObjectWithMethod.
     * clearSession resets it to null, and openInboxApp uses it to build its page URL.
     */
    private AccountInfo accountInfo;

    /**
     * Only the Context passed on the first call is kept. Later calls return the existing instance
     * and ignore their argument.
     */
    public static CrmClient getInstance(Context context) {
        if (instance == null) {
            instance = new CrmClient(context);
        }
        return instance;
    }

    /**
     * Installs a process-wide default CookieManager. verifyLogin later casts
     * CookieHandler.getDefault() back to CookieManager, which depends on this setup having run.
     */
    private CrmClient(Context context) {
        this.context = context;
        this.checksum = null;
        this.tokenCache = new AuthTokenCache();

        // Being the process default, this manager is what HttpURLConnection consults for cookies,
        // in addition to the explicit Cookie header set from CookieStore.
        CookieHandler.setDefault(new CookieManager());
    }

    /**
     * Keeps one token for openInboxApp, with a 15-minute lifetime and a flag that records whether
     * the token has already been sent to open a session.
     */
    private static class AuthTokenCache {
        private String token;
        // true once the token has been used to open a session
        private boolean authed;
        /**
         * Time of the last storeToken in epoch milliseconds. It is 0 before any store, but the
         * token is null then anyway.
         */
        private long savedAt;
        /**
         * 15 × 60 × 1000 = 900,000 ms.
         */
        private static final long EXPIRY_MSEC = 15 * 60 * 1000; // use token for 15 minutes

        /**
         * Clears the token once more than 900,000 ms have passed since storeToken. For example, a
         * token stored at time T is returned at T + 900,000 but is null at T + 900,001. The expiry
         * check mutates the cache, so an expired token stays gone even if the clock moves
         * backwards.
         */
        public String getToken() {
            if ((System.currentTimeMillis() - savedAt) > EXPIRY_MSEC) {
                token = null;   // expired
            }
            return token;
        }

        /**
         * True only when the caller holds the same token string that is cached and that token has
         * been marked authed. A cached but unused token returns false, so openInboxApp sends it
         * again.
         */
        public boolean isTokenValid(String token) {
            return ((token != null) && token.equals(this.token) && authed);
        }

        /**
         * A new token always starts unauthed and restarts the 15-minute clock.
         */
        public void storeToken(String token) {
            this.token = token;
            authed = false;
            savedAt = System.currentTimeMillis();
        }

        public void setAuthed(boolean authed) {
            this.authed = authed;
        }
    }

    // Debug logging is disabled.
    private static void logDebug(String message) {
    }

    /**
     * Returns null instead of throwing when the string is not a valid URL, so callers get a null
     * URL from a bad server setting.
     */
    private static URL toUrl(String urlString) {
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Form-encodes the whole string as UTF-8. For example, {"a":1} becomes %7B%22a%22%3A1%7D and a
     * space becomes '+'. If the encoding is unavailable, the text is returned unchanged.
     */
    private static String urlEncode(String requestBody) {
        String encodedBody = null;
        try {
            encodedBody = URLEncoder.encode(requestBody, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            encodedBody = requestBody;
        }
        return encodedBody;
    }

    /**
     * GETs the services "nonce" path with for=tokenAuth, using the "nonce" cookie path. It returns
     * the raw JSON text, or the error body, which fetchAuthToken then parses.
     */
    private String fetchNonce() {
        Uri.Builder builder = serviceUrlBuilder("nonce", checksum, null);
        builder.appendQueryParameter("for", "tokenAuth");
        return fetchText(toUrl(builder.build().toString()), "nonce");
    }

    /**
     * Appends one path segment to the base server URL; only logout uses it.
     */
    private Uri.Builder baseUrlBuilder(String path) {
        return CrmServers.getBaseBuilder(context).appendPath(path);
    }

    /**
     * Appends one path segment to the admin services URL; only lookupMxRecords uses it.
     */
    private Uri.Builder secondaryUrlBuilder(String path) {
        return CrmServers.getAdminServicesBuilder(context).appendPath(path);
    }

    /**
     * Appends the service path, then aicache and rdcache only when non-null. For example,
     * ("tasks", "abc", null) gives …/tasks?aicache=abc, and passing nulls gives just …/tasks.
     */
    private Uri.Builder serviceUrlBuilder(String path, String aicache, String rdcache) {
        Uri.Builder builder = CrmServers.getServicesBuilder(context).appendPath(path);
        if (aicache != null) {
            builder.appendQueryParameter("aicache", aicache);
        }
        if (rdcache != null) {
            builder.appendQueryParameter("rdcache", rdcache);
        }
        return builder;
    }

    // devices before Android N use the app's own SSL setup
    private boolean needsSslSocketFactory(URL url) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    private HttpsURLConnection openGetConnection(URL url, String cookiePath) {
        return openConnection(url, cookiePath, "GET");
    }

    private HttpsURLConnection openPostConnection(URL url, String cookiePath) {
        return openConnection(url, cookiePath, "POST");
    }

    /**
     * Builds a fresh OkHttp client for each request. Certificate pinning is configured only on
     * devices where needsSslSocketFactory is true, and later devices get a plain default client.
     */
    private OkHttpClient createHttpClient(URL url) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (needsSslSocketFactory(url)) {
            // Create the certificate pinner with certificate hashes
            CertificatePinner.Builder certPinnerBuilder = new CertificatePinner.Builder();
            // Adds every entry of CrmServers.PINNED_HASHES as a "sha256/<hash>" pin on the same
            // wildcard host pattern; OkHttp accepts a chain matching any one of them.
            for (int i = 0; i < CrmServers.PINNED_HASHES.length; i++) {
                certPinnerBuilder.add("*.sampleapp.example", String.format("sha256/%s", CrmServers.PINNED_HASHES[i]));
            }
            builder.certificatePinner(certPinnerBuilder.build());
        }
        return builder.build();
    }

    /**
     * Returns null when CookieStore has no session cookie for this server and cookiePath, or when
     * opening or configuring the connection throws. Callers report null as error 6. Every request
     * carries the version header and session cookie, plus the CSRF token when the session has one.
     */
    private HttpsURLConnection openConnection(URL url, String cookiePath, String method) {
        String serverUrl = CrmServers.getServerUrl(context);
        CookieStore cookieStore = CookieStore.getInstance(context);
        CookieStore.Session session = cookieStore.getSession(serverUrl, cookiePath);
        HttpsURLConnection connection = null;
        // Without a session cookie no connection is opened at all, so signed-out callers never
        // reach the network.
        if (session.getCookie() != null) {
            try {
                connection = (HttpsURLConnection) url.openConnection();
                // version, session cookie and CSRF token headers for all service calls
                connection.setRequestProperty("X-CI-Version", CrmServers.getVersion());
                connection.setRequestProperty("Cookie", session.getCookie());
                if (session.getCsrfToken() != null) {
                    connection.setRequestProperty("X-Csrf-Token", session.getCsrfToken());
                }
                // Connect and read time limits are each 60 seconds.
                connection.setConnectTimeout(60 * 1000);
                connection.setReadTimeout(60 * 1000);

                // see if we must change the method
                if ("POST".equalsIgnoreCase(method)) {
                    connection.setDoOutput(true);
                } else if (method != null && !"GET".equalsIgnoreCase(method)) {
                    try {
                        connection.setRequestMethod(method);
                    } catch (ProtocolException pre) {
                        Log.e(LOG_TAG, "invalid HTTP method: " + method, pre);
                    } catch (SecurityException se) {
                        se.printStackTrace();
                    }
                }

                // need to set the socket factory on devices before Android N
                if (needsSslSocketFactory(url)) {
                    connection.setSSLSocketFactory(TrustedSslContext.getInstance().getSslContext().getSocketFactory());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return connection;
    }

    /**
     * Closing the writer closes the connection's output stream, which completes the body. The
     * writer uses the platform default charset, the same one String.getBytes() uses when callers
     * size setFixedLengthStreamingMode, so the declared and written byte counts agree. A null body
     * writes nothing and leaves the stream open.
     */
    private static void writeRequestBody(OutputStream outputStream, String requestBody) {
        if (requestBody != null) {
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream))) {
                writer.write(requestBody);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Maps an I/O failure to 5 for an SSL handshake failure and to 4 for anything else, including
     * timeouts.
     */
    private int errorCodeFor(IOException ioe) {
        if (ioe instanceof SSLHandshakeException) {
            return 5;
        }
        return 4;
    }

    /**
     * GET form of fetchObjectWithMethod with no request body.
     */
    private int fetchObject(URL url, String cookiePath, CrmObject.FromJson object) {
        return fetchObjectWithMethod(url, cookiePath, object,
                "GET", null);
    }

    /**
     * Sends the request and streams the response into object through CrmResponseReader. It returns
     * -1 on success, 100 plus the reader's code on a data error, 1 when offline (no network use at
     * all), 6 when no connection could be opened, and 4 or 5 on I/O failure.
     * HttpURLConnection.getInputStream throws for HTTP statuses of 400 and above, so those
     * responses end in the catch block as 4. It also stores the account info whenever the response
     * carried a checksum, even if the reader reported an error.
     */
    private int fetchObjectWithMethod(URL url, String cookiePath, CrmObject.FromJson object,
                                      String method, String requestBody) {
        int errorCode;
        if (isNetworkAvailable()) {
            Log.i(LOG_TAG, "url = " + url.toString());

            HttpsURLConnection connection = openConnection(url, cookiePath, method);
            if (connection != null) {
                // The fixed length must be set before getOutputStream is called, and it must equal
                // the bytes written; a mismatch makes the connection fail.
                if (requestBody != null) {
                    connection.setFixedLengthStreamingMode(requestBody.getBytes().length);
                }
                try {
                    if (requestBody != null) {
                        writeRequestBody(connection.getOutputStream(), requestBody);
                    }
                    responseCode = connection.getResponseCode();
                    String responseMessage = connection.getResponseMessage();
                    logDebug("response code: " + responseCode + ", message: " + responseMessage);
                    // Throws IOException for error statuses, which sends control to the catch
                    // block rather than the reader.
                    InputStream responseStream = connection.getInputStream();
                    CrmResponseReader reader = new CrmResponseReader(object);
                    errorCode = reader.readObject(responseStream);
                    // Only a response that carries account info (with its checksum) replaces the
                    // stored one and the checksum; "unchanged" or no block keeps both.
                    if (reader.getAccountInfo().getChecksum() != null) {
                        setAccountInfo(reader.getAccountInfo());
                    }
                    // data errors are reported offset by 100
                    if (errorCode != -1) {
                        // For example, a reader code of 3 becomes 103, while -1 (success) is left
                        // as -1.
                        errorCode += 100;
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    errorCode = errorCodeFor(ioe);
                    // getErrorStream may return null when there is no error body; readStream
                    // accepts null.
                    InputStream errorStream = connection.getErrorStream();
                    readStream(errorStream);  // drain the error response
                } finally {
                    connection.disconnect();
                }
            } else {
                // No session cookie for this cookie path, or the connection failed to open.
                errorCode = 6;
            }
        } else {
            // Connectivity check failed, so nothing was sent.
            errorCode = 1;
        }
        return errorCode;
    }

    /**
     * GETs the URL and returns the body as text. It resets lastError to -1 first and does not
     * check connectivity. On an I/O failure, including HTTP error statuses, it returns the error
     * body when there is one, so a non-null result does not by itself mean success; check
     * getLastError.
     */
    private String fetchText(URL url, String cookiePath) {
        lastError = -1;
        String responseText = null;
        HttpsURLConnection connection = openGetConnection(url, cookiePath);
        if (connection != null) {
            try {
                connection.connect();
                responseCode = connection.getResponseCode();
                String responseMessage = connection.getResponseMessage();
                logDebug("response code: " + responseCode + ", message: " + responseMessage);
                InputStream responseStream = connection.getInputStream();
                responseText = readStream(responseStream);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                lastError = errorCodeFor(ioe);
                InputStream errorStream = connection.getErrorStream();
                responseText = readStream(errorStream);
            } finally {
                connection.disconnect();
            }
        } else {
            lastError = 6;
        }
        return responseText;
    }

    /**
     * Sends the request with any method and body through OkHttp, which is how updateFlight issues
     * PATCH. OkHttp does not throw for HTTP error statuses, so lastError comes from mapStatusCode.
     * When newRequestBuilder returns null (no session cookie), nothing is sent, null is returned
     * and lastError is left unchanged.
     */
    String sendRequest(URL url, String cookiePath, String method, RequestBody requestBody) {
        String response = null;
        Request.Builder builder = newRequestBuilder(cookiePath);
        if (builder != null) {
            Request request = builder.url(url).method(method, requestBody).build();
            try {
                OkHttpClient client = createHttpClient(url);
                Response okResponse = client.newCall(request).execute();
                responseCode = okResponse.code();
                String responseMessage = okResponse.message();
                logDebug("response code: " + responseCode + ", message: " + responseMessage);
                // Reads the whole body into memory before the response is closed, since the body
                // cannot be read after close().
                response = okResponse.body().string();
                okResponse.close();
                lastError = mapStatusCode(responseCode);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                lastError = errorCodeFor(ioe);
            }
        }
        return response;
    }

    /**
     * A null cookiePath gives a bare builder with no version, cookie or CSRF headers. Otherwise
     * the session for this server and path must have a cookie, or null is returned.
     */
    private Request.Builder newRequestBuilder(String cookiePath) {
        Request.Builder result = null;
        if (cookiePath != null) {
            String serverUrl = CrmServers.getServerUrl(context);
            CookieStore cookieStore = CookieStore.getInstance(context);
            CookieStore.Session session = cookieStore.getSession(serverUrl, cookiePath);
            if (session.getCookie() != null) {
                result = new Request.Builder();
                result.addHeader("X-CI-Version", CrmServers.getVersion())
                        .addHeader("Cookie", session.getCookie());
                if (session.getCsrfToken() != null) {
                    result.addHeader("X-Csrf-Token", session.getCsrfToken());
                }
            }
        } else {
            result = new Request.Builder();
        }
        return result;
    }

    /**
     * 200 maps to -1 (success), 400 to 7 and 500 to 8. Every other status, such as 201, 401 or
     * 404, maps to 0.
     */
    private int mapStatusCode(int responseCode) {
        int resultCode;
        switch (responseCode) {
            default:
                resultCode = 0;
                break;

            case 200:
                resultCode = -1;
                break;

            case 400:
                resultCode = 7;
                break;

            case 500:
                resultCode = 8;
                break;
        }
        return resultCode;
    }

    /**
     * POSTs the file as one multipart form field with the session headers through OkHttp.
     * lastError starts at -1 and changes only on an I/O failure: an HTTP error status still counts
     * as -1 and returns the error body, and a missing session cookie returns null with lastError
     * still -1.
     */
    private String uploadFile(URL url, String cookiePath, String fieldName, String mediaType, File file) {
        lastError = -1;
        String serverUrl = CrmServers.getServerUrl(context);
        CookieStore cookieStore = CookieStore.getInstance(context);
        CookieStore.Session session = cookieStore.getSession(serverUrl, cookiePath);
        String responseText = null;
        if (session.getCookie() != null) {
            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // The part's file name is the local File's name, and its content type is parsed from
            // mediaType.
            RequestBody requestBody = requestBodyBuilder.addFormDataPart(fieldName,
                    file.getName(), RequestBody.create(MediaType.parse(mediaType), file)).build();
            Request.Builder okBuilder = new Request.Builder().url(url)
                    .addHeader("X-CI-Version", CrmServers.getVersion())
                    .addHeader("Cookie", session.getCookie());
            if (session.getCsrfToken() != null) {
                okBuilder.addHeader("X-Csrf-Token", session.getCsrfToken());
            }
            Request okRequest = okBuilder.post(requestBody).build();
            try {
                OkHttpClient client = createHttpClient(url);
                Response okResponse = client.newCall(okRequest).execute();
                responseCode = okResponse.code();
                String responseMessage = okResponse.message();
                logDebug("response code: " + responseCode + ", message: " + responseMessage);
                responseText = okResponse.body().string();
                okResponse.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                lastError = errorCodeFor(ioe);
            }
        }
        return responseText;
    }

    /**
     * Joins lines with "\n", adding one after every line including the last. For example, "a\r\nb"
     * becomes "a\nb\n". A null stream gives null, and a read error part way through returns
     * whatever was read so far.
     */
    private static String readStream(InputStream inputStream) {
        String string = null;
        if (inputStream != null) {
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append("\n");
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            string = builder.toString();
        } else {
            logDebug("no input stream");
        }
        return string;
    }

    // -- end utility methods --

    private boolean isNetworkAvailable() {
        // Checks connectivity before fetchObjectWithMethod sends anything; the text helpers skip
        // this check.
        return ConnectivityChecker.isConnected(context);
    }

    /**
     * Two requests in a row: fetch a nonce, then exchange it for a token. Both replies must carry
     * responseData with "nonce" and then "token" fields. Any missing field, a non-JSON reply or a
     * null reply gives a null token.
     */
    private String fetchAuthToken() {
        logDebug("getAuthToken");
        String token = null;
        try {
            String response = fetchNonce();
            if (response != null) {
                JSONObject obj = new JSONObject(response);
                JSONObject tokenObj = obj.getJSONObject("responseData");
                String nonce = tokenObj.getString("nonce");
                response = requestAuthToken(nonce);
                if (response != null) {
                    obj = new JSONObject(response);
                    tokenObj = obj.getJSONObject("responseData");
                    token = tokenObj.getString("token");
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return token;
    }

    /**
     * POSTs an empty body to the services "auth" path with the nonce as a query parameter.
     */
    private String requestAuthToken(String nonce) {
        Uri.Builder builder = serviceUrlBuilder("auth", checksum, null);
        builder.appendQueryParameter("nonce", nonce);
        return postText(toUrl(builder.build().toString()), "auth", "");
    }

    /* Package */ static boolean isAuthCompleteUrl(String urlString) {
        URL url = toUrl(urlString);
        return (url != null) && "/authComplete".equals(url.getPath());
    }

    /**
     * POSTs the body and returns the response text. It resets lastError to -1 first. A null body
     * sets no fixed length and writes nothing, while "" sends a zero-length body. As in fetchText,
     * an HTTP error status returns the error body with lastError 4.
     */
    private String postText(URL url, String cookiePath, String requestBody) {
        lastError = -1;
        String responseText = null;
        HttpsURLConnection connection = openPostConnection(url, cookiePath);
        if (connection != null) {
            if (requestBody != null) {
                connection.setFixedLengthStreamingMode(requestBody.getBytes().length);
            }
            try {
                writeRequestBody(connection.getOutputStream(), requestBody);
                responseCode = connection.getResponseCode();
                String responseMessage = connection.getResponseMessage();
                logDebug("response code: " + responseCode + ", message: " + responseMessage);
                InputStream responseStream = connection.getInputStream();
                responseText = readStream(responseStream);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                lastError = errorCodeFor(ioe);
                InputStream errorStream = connection.getErrorStream();
                responseText = readStream(errorStream);
            } finally {
                connection.disconnect();
            }
        } else {
            lastError = 6;
        }
        return responseText;
    }

    /**
     * Code set by the most recent call that records one (see the lastError field).
     */
    public int getLastError() {
        return lastError;
    }

    /**
     * HTTP status from the most recent exchange that received one; it is not reset between calls.
     */
    int getLastResponseCode() {
        return responseCode;
    }

    /**
     * Register this Android device
     */
    public String registerDevice(String deviceJson) {
        if (deviceJson == null) {
            throw new NullPointerException("Device JSON cannot be null!");
        }
        Uri.Builder builder = serviceUrlBuilder("devices", checksum, null);
        builder.appendPath("android");
        return postText(toUrl(builder.build().toString()), "devices", deviceJson);
    }

    /**
     * A null account clears accountInfo but keeps the old checksum, so later URLs still send the
     * previous aicache.
     */
    public void setAccountInfo(final AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        if (accountInfo != null) {
            this.checksum = accountInfo.getChecksum();  // update default checksum
        }
    }

    AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * Delegates the login decision to CookieStore for this server, service URL and cookie path,
     * returning its code unchanged.
     */
    int checkAccessRule(String serviceUrl, String cookiePath) {
        String serverUrl = CrmServers.getServerUrl(context);
        CookieStore cookieStore = CookieStore.getInstance(context);
        return cookieStore.handleLogin(serverUrl, serviceUrl, cookiePath);
    }

    /**
     * Fetches the mobile version page with no session headers. lastError changes only when an I/O
     * error occurs; on success it keeps its earlier value.
     */
    String downloadPage() {
        URL url = toUrl(CrmServers.getMobileVersionUrl());
        Request request = new Request.Builder().url(url).build();
        String html = null;
        try {
            OkHttpClient httpClient = createHttpClient(url);
            Response response = httpClient.newCall(request).execute();
            responseCode = response.code();
            String responseMessage = response.message();
            logDebug("response code: " + responseCode + ", message = " + responseMessage);
            html = response.body().string();
            response.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            lastError = errorCodeFor(ioe);
        }
        return html;
    }

    /**
     * Get Cirrus Insight initialization info for related record's data
     */
    Config getConfig(String[] objects, String rdcache) {
        Uri.Builder builder = serviceUrlBuilder("config", checksum, rdcache);
        if ((objects != null) && (objects.length > 0)) {
            StringBuilder b = new StringBuilder();
            for (String object : objects) {
                b.append(object).append(",");
            }
            // The loop leaves a trailing comma after the last name, which is removed here; the
            // array is known to be non-empty at this point.
            b.deleteCharAt(b.length() - 1); // drop last comma
            builder.appendQueryParameter("objects", b.toString());
        }
        Config object = new Config();
        lastError = fetchObject(toUrl(builder.build().toString()), "config", object);
        return (lastError == -1) ? object : null;
    }

    /**
     * Get ConfigLayout for given object type and record type
     */
    ConfigLayout getConfigLayout(String objectType, String recordType, String rdcache) {
        Uri.Builder builder = serviceUrlBuilder("layout", checksum, rdcache);
        builder.appendPath(objectType);
        builder.appendPath(recordType);
        ConfigItem object = new ConfigItem();
        lastError = fetchObject(toUrl(builder.build().toString()), "layout", object);
        ConfigLayout layout = null;
        if (lastError == -1) {
            Collection<ConfigLayout> layouts = object.getLayouts();
            if (layouts != null) {
                Iterator<ConfigLayout> iterator = layouts.iterator();
                if (iterator.hasNext()) {
                    layout = iterator.next();
                    layout.setChecksum(object.getChecksum());
                }
                if (layouts.size() > 1) {
                    Log.w(LOG_TAG, layouts.size() + " layouts returned recordTypeId = " + recordType);
                }
            }
        }
        return layout;
    }

    /**
     * Gets types of entries for the Dwhat (Data What) section on the metrics screen
     *
     * @return the Dwhat JSON text, or null if unsuccessful
     */
    String getDwhat(String relatedWhoId, String rdcache) {
        Uri.Builder builder = serviceUrlBuilder("dwhat", checksum, rdcache);
        if (relatedWhoId != null && relatedWhoId.length() > 0) {
            builder.appendQueryParameter("whoId", relatedWhoId);
        }
        return fetchText(toUrl(builder.build().toString()), "dwhat");
    }

    /**
     * Get Google calendars
     */
    CrmStreamList<Calendar> getGoogleCalendars() {
        Uri.Builder builder = serviceUrlBuilder("google", checksum, null).appendPath("google_calendar");
        CrmStreamList<Calendar> calendars = new CrmStreamList<>(Calendar.class, "calendars");
        lastError = fetchObject(toUrl(builder.build().toString()), "google_calendar", calendars);
        return (lastError == -1) ? calendars : null;
    }

    /**
     * Get the current call intent
     */
    CallIntent getCallIntent() {
        Uri.Builder builder = serviceUrlBuilder("call_intent", checksum, null);
        CallIntent intent = new CallIntent("GET");
        lastError = fetchObject(toUrl(builder.build().toString()), "call_intent", intent);
        return (lastError == -1) ? intent : null;
    }

    /**
     * Delete the current call intent
     */
    CallIntent deleteCallIntent() {
        Uri.Builder builder = serviceUrlBuilder("call_intent", checksum, null);
        CallIntent intent = new CallIntent("DELETE");
        lastError = fetchObjectWithMethod(toUrl(builder.build().toString()), "call_intent", intent, "DELETE", null);
        return (lastError == -1) ? intent : null;
    }

    /**
     * Get touches in a style that can be put together in to the Metrics chart
     */
    String getChartData(String context, String id, long since) {
        Uri.Builder builder = serviceUrlBuilder("chart_data", checksum, null);
        builder.appendQueryParameter("context", context);
        builder.appendQueryParameter("record_id", id);
        builder.appendQueryParameter("since", Long.toString(since));
        return fetchText(toUrl(builder.build().toString()), "chart_data");
    }

    // -- message services --

    /**
     * This method gets the events of a tracked Email.
     *
     * @param trackingMessageId tracking message id of the Email
     */
    String getMessage(String trackingMessageId, String type, int pageNumber, String rdcache) {
        if (trackingMessageId == null) {
            throw new NullPointerException("Tracking message id cannot be null!");
        }
        Uri.Builder builder = serviceUrlBuilder("message", checksum, rdcache);
        builder.appendPath(trackingMessageId);
        builder.appendQueryParameter("page", Integer.toString(pageNumber));
        builder.appendQueryParameter("events", "1");
        builder.appendQueryParameter("send_columns", "1");
        builder.appendQueryParameter("type", type);
        builder.appendQueryParameter("headers", "type,created_at,location,device,link");
        return fetchText(toUrl(builder.build().toString()), "message");
    }

    /**
     * This method assigns the message to a task.
     *
     * @param messageId tracking message id of the Email
     * @param taskId    task id that is assigned to the Email
     */
    String updateMessageTask(String messageId, String taskId) {
        if (messageId == null) {
            throw new NullPointerException("Message id cannot be null!");
        }

        // add taskId value to body parameters
        JSONObject params = new JSONObject();
        try {
            params.put("taskId", taskId);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        Uri.Builder builder = serviceUrlBuilder("message", checksum, null);
        URL url = toUrl(builder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        builder.appendPath(messageId);
        return postText(toUrl(builder.build().toString()), "message", urlEncode(params.toString()));
    }

    /**
     * This method gets the status of the Email.
     *
     * @param accountId         id of the account
     * @param trackingMessageId tracking message id of the Email
     * @return MessageStatus
     */
    MessageStatus getMessageStatus(String accountId, String trackingMessageId, String rdcache) {
        if (trackingMessageId == null) {
            throw new NullPointerException("Tracking message id cannot be null!");
        }

        Uri.Builder builder = serviceUrlBuilder("message", checksum, rdcache);
        builder.appendPath(trackingMessageId);

        // add params
        JSONObject params = new JSONObject();
        try {
            params.put("accountId", accountId);
            params.put("id", trackingMessageId);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // do POST using params
        String cookiePath = "message";
        CrmStreamResponseReader<MessageStatus> status = new CrmStreamResponseReader<>(MessageStatus.class, "status");
        lastError = fetchObjectWithMethod(toUrl(builder.build().toString()), cookiePath, status, "POST", params.toString());
        return (lastError == -1) ? status.getItem() : null;
    }

    /**
     * This method logs an Email message.
     *
     * @param params properties of the outgoing message
     */
    String logEmail(String params, String logType) {
        if (params == null) {
            throw new NullPointerException("Email JSON cannot be null!");
        }
        AnalyticsManager manager = AnalyticsManager.getInstance(context);
        manager.logEmailLogged(logType);
        Uri.Builder builder = serviceUrlBuilder("logemail", checksum, null);
        return postText(toUrl(builder.build().toString()), "logemail", urlEncode(params));
    }

    /**
     * Log a call or to-do for a flight.
     */
    String logFlightInfo(String actionType, String flightInfoJson) {
        if (flightInfoJson == null) {
            throw new NullPointerException("LogFlightInfo JSON cannot be null!");
        }
        String cookiePath = ("call".equalsIgnoreCase(actionType)) ? "log_call" : "log_todo";
        URL url = toUrl(serviceUrlBuilder(cookiePath, checksum, null).build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        return postText(url, cookiePath, urlEncode(flightInfoJson));
    }

    /**
     * This method mutes or unmutes tracking of the Email.
     *
     * @param trackingMessageId the tracking message id of the sent Email message
     * @param mute              true to mute, false to unmute
     */
    String setEmailMute(String trackingMessageId, boolean mute) {
        String cookiePath = (mute) ? "mute" : "unmute";
        Uri.Builder builder = serviceUrlBuilder(cookiePath, checksum, null);
        URL url = toUrl(builder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        builder.appendPath(trackingMessageId);
        return postText(toUrl(builder.build().toString()), cookiePath, "");
    }

    /**
     * This method tracks the Email-related changes made to a subject or
     * recipient list.
     *
     * @param params properties of the outgoing message
     */
    String trackEmail(String params) {
        if (params == null) {
            throw new NullPointerException("Email tracking JSON cannot be null!");
        }
        Uri.Builder builder = serviceUrlBuilder("track", checksum, null);
        URL url = toUrl(builder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        return postText(toUrl(builder.build().toString()), "track", urlEncode(params));
    }

    // -- related list services --

    /**
     * Get record related list with the given name
     */
    RelatedList getRelatedList(String recordId, String listName, String rdcache) {
        Uri.Builder builder = serviceUrlBuilder("related_list", checksum, rdcache);
        builder.appendQueryParameter("id", recordId);
        builder.appendQueryParameter("list", listName);
        // the list name is set before the response is read into it
        RelatedList list = new RelatedList();
        list.setName(listName);
        lastError = fetchObject(toUrl(builder.build().toString()), "related_list", list);
        return (lastError == -1) ? list : null;
    }

    // -- record-related services --

    /**
     * Upload a file and attach it to a task
     */
    String uploadAttachment(String taskId, String attachType, File attachFile) {
        if (taskId == null) {
            throw new NullPointerException("Task ID cannot be null!");
        }
        if (attachFile == null) {
            throw new NullPointerException("File cannot be null!");
        }
        if (attachType == null) {
            attachType = "application/octet-stream";
        }
        Uri.Builder builder = serviceUrlBuilder("attachmentupload", checksum, null);
        builder.appendQueryParameter("task_id", taskId);
        return uploadFile(toUrl(builder.build().toString()),
                "attachmentupload", "attachment", attachType, attachFile);
    }

    // -- flightplans services --

    /**
     * Gets FlightPlan info
     *
     * @param flightPlanId
     * @return FlightPlan
     */
    FlightPlan getFlightPlanById(int flightPlanId) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("flight_plans");
        if (flightPlanId > 0) {
            uriBuilder.appendQueryParameter("flightPlanId", Integer.toString(flightPlanId));
        }
        FlightPlan result = null;
        CrmStreamResponseReader<FlightPlan> flightPlan = new CrmStreamResponseReader<>(FlightPlan.class, "flightPlan");
        URL url = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObject(url, "flight_plans", flightPlan);
        if (lastError == -1) {
            result = flightPlan.getItem();
        }
        return result;
    }

    /**
     * Gets FlightPlan list info
     *
     * @param limitResultSize
     * @param page
     * @param sortAsc
     * @param sortBy
     * @param startsWith
     * @return CrmStreamList<FlightPlan>
     */
    CrmStreamList<FlightPlan> listFlightPlans(int limitResultSize, int page, boolean sortAsc, String sortBy, String startsWith) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("flight_plans");
        uriBuilder.appendQueryParameter("sortAsc", Boolean.toString(sortAsc));
        if (limitResultSize >= 0) {
            uriBuilder.appendQueryParameter("limit", Integer.toString(limitResultSize));
        }
        if (page > 0) {
            uriBuilder.appendQueryParameter("page", Integer.toString(page));
        }
        if (sortBy != null) {
            uriBuilder.appendQueryParameter("sortBy", sortBy);
        }
        if (startsWith != null) {
            uriBuilder.appendQueryParameter("startsWith", startsWith);
        }
        CrmStreamList<FlightPlan> flightPlans = null;
        CrmStreamList<FlightPlan> fPlans = new CrmStreamList<>(FlightPlan.class, "flightPlans");
        URL url = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObject(url, "flight_plans", fPlans);
        if (lastError == -1) {
            flightPlans = fPlans;
        }
        return flightPlans;
    }

    /**
     * Gets FlightPlan analytics
     *
     * @param metric
     * @param outcomeId
     * @param includeEvents
     * @param startTime
     * @param endTime
     * @param sortBy
     * @param sortDir
     * @param limit
     * @param page
     * @return Table
     */
    Table getFlightPlanAnalytics(String metric, int outcomeId, String includeEvents, long startTime, long endTime, String sortBy, String sortDir, int limit, int page) {
        logDebug("getFlightPlansAnalytics");
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("analytics");
        uriBuilder.appendQueryParameter("metric", metric);
        uriBuilder.appendQueryParameter("includeDeleted", "true");
        uriBuilder.appendQueryParameter("pageSize", "50");
        if (outcomeId != -1) {
            uriBuilder.appendQueryParameter("outcomeId", Integer.toString(outcomeId));
        }
        if (includeEvents != null) {
            uriBuilder.appendQueryParameter("includeEvents", includeEvents);
        }
        if (startTime >= 0) {
            uriBuilder.appendQueryParameter("start", Long.toString(startTime));
        }
        if (endTime >= 0) {
            uriBuilder.appendQueryParameter("end", Long.toString(endTime));
        }
        if (sortBy != null) {
            uriBuilder.appendQueryParameter("sortBy", sortBy);
        }
        if (sortDir != null) {
            uriBuilder.appendQueryParameter("sortDir", sortDir);
        }
        if (limit >= 0) {
            uriBuilder.appendQueryParameter("limit", Integer.toString(limit));
        }
        if (page > 0) {
            uriBuilder.appendQueryParameter("page", Integer.toString(page));
        }
        Table flightStats = null;
        Table table = new Table();
        URL url = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObject(url, "analytics", table);
        if (lastError == -1) {
            flightStats = table;
        }
        return flightStats;
    }

    /**
     * With a personId, the query asks for that person's flights with steps and includeAllUsers;
     * without one, it sets allFlights=true. Each status is added as its own repeated status[]
     * parameter, so {"Active","Paused"} gives two entries, with the brackets percent-encoded by
     * Uri.Builder.
     */
    CrmStreamList<Flight> listFlights(String personId, String[] statuses, boolean includeAllUsers) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", this.checksum, null);
        uriBuilder.appendPath("flights");
        if (personId != null) {
            uriBuilder.appendQueryParameter("includeSteps", "true");
            uriBuilder.appendQueryParameter("personId", personId);
            uriBuilder.appendQueryParameter("includeAllUsers", Boolean.toString(includeAllUsers));
        } else {
            uriBuilder.appendQueryParameter("allFlights", "true");
        }
        if (statuses != null) {
            for (String t : statuses) {
                uriBuilder.appendQueryParameter("status[]", t);
            }
        }
        uriBuilder.appendQueryParameter("formatFlight", Boolean.TRUE.toString());
        CrmStreamList<Flight> results = null;
        CrmStreamList<Flight> flights = new CrmStreamList<>(Flight.class, "results");
        URL url = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObject(url, "flights", flights);
        if (lastError == -1) {
            results = flights;
        }
        return results;
    }

    /**
     * Reads the "results" element of the response into a single Flight, or null on any error.
     */
    Flight getFlight(int flightId) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("flights");
        uriBuilder.appendQueryParameter("flightId", Integer.toString(flightId));

        Flight result = null;
        CrmStreamResponseReader<Flight> flight = new CrmStreamResponseReader<>(Flight.class, "results");
        URL url = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObject(url, "flights", flight);
        if (lastError == -1) {
            result = flight.getItem();
        }
        return result;
    }

    /**
     * flightStats must be JSON object text. If it fails to parse, the JSONException stops the
     * block after flightId has been added, so the PATCH goes out without flightData. The result
     * comes from sendRequest, so lastError follows mapStatusCode.
     */
    String updateFlight(int flightId, String flightStats) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", this.checksum, null);
        uriBuilder.appendPath("flights");
        JSONObject params = new JSONObject();
        try {
            params.put("flightId", String.valueOf(flightId));
            params.put("flightData", new JSONObject(flightStats));
        } catch (JSONException je) {
            je.printStackTrace();
        }
        URL flightUrl = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(flightUrl);
        return sendRequest(flightUrl, "flights", "PATCH", RequestBody.create(JSON_MEDIA_TYPE, params.toString()));
    }

    /**
     * Same filters as listFlights, with countOnly=true. Returns -1 when the request fails; any
     * other value is the count from the response.
     */
    int countFlights(String personId, String[] statuses) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", this.checksum, null);
        uriBuilder.appendPath("flights");
        if (personId != null) {
            uriBuilder.appendQueryParameter("personId", personId);
        } else {
            uriBuilder.appendQueryParameter("allFlights", "true");
        }
        if (statuses != null) {
            for (String t : statuses) {
                uriBuilder.appendQueryParameter("status[]", t);
            }
        }
        uriBuilder.appendQueryParameter("countOnly", Boolean.TRUE.toString());
        int flightsCount = -1;
        CrmStreamObject countObject = new CrmStreamObject();
        lastError = fetchObject(toUrl(uriBuilder.build().toString()), "flights", countObject);
        if (lastError == -1) {
            flightsCount = countObject.getCount();
        }
        return flightsCount;
    }

    /**
     * Creates a flight for a person
     *
     * @param flightPlanId
     * @param personId
     * @param escapedWhatId
     * @param activityId
     * @return JSON String
     */
    String getFlightCreate(int flightPlanId, String personId, String escapedWhatId, String activityId, long startDate, String messageId) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("flights");
        JSONObject params = new JSONObject();
        try {
            params.put("flightPlanId", flightPlanId);
            params.put("personId", personId);
            params.put("whatId", escapedWhatId);
            params.put("startDate", startDate);
            if (activityId != null) {
                params.put("taskId", activityId);
            }
            if (messageId != null) {
                params.put("messageId", messageId);
            }
            params.put("ignoreValidation", true);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return postText(toUrl(uriBuilder.build().toString()), "flights", params.toString());
    }

    /**
     * Gets Step info
     *
     * @param flightPlanId
     * @return Step
     */
    Step getStep(int flightPlanId, int stepId, String personId, String whatId) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("steps");
        uriBuilder.appendQueryParameter("flightPlanId", Integer.toString(flightPlanId));
        uriBuilder.appendQueryParameter("stepId", Integer.toString(stepId));
        if (personId != null) {
            uriBuilder.appendQueryParameter("whoId", personId);
        }
        if (whatId != null) {
            uriBuilder.appendQueryParameter("whatId", whatId);
        }
        CrmStreamResponseReader<Step> flightStats = new CrmStreamResponseReader<Step>(Step.class, "data");
        URL url = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObject(url, "steps", flightStats);
        return (lastError == -1) ? flightStats.getItem() : null;
    }

    /**
     * Gets Step list info
     *
     * @param flightId
     * @param whoId
     * @param whatId
     * @return CrmStreamList<Step>
     */
    CrmStreamList<Step> listSteps(int flightId, String whoId, String whatId) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("steps");
        uriBuilder.appendQueryParameter("flightPlanId", Integer.toString(flightId));
        if (whoId != null) {
            uriBuilder.appendQueryParameter("whoId", whoId);
        }
        if (whatId != null) {
            uriBuilder.appendQueryParameter("whatId", whatId);
        }
        CrmStreamList<Step> steps = null;
        CrmStreamList<Step> flightStats = new CrmStreamList<>(Step.class, "steps");
        URL url = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObject(url, "steps", flightStats);
        if (lastError == -1) {
            steps = flightStats;
        }
        return steps;
    }

    /**
     * Update a flight field (i.e. status=Paused)
     *
     * @param flightId
     * @param fieldName
     * @param newValue
     * @return String
     */
    String updateFlightField(int flightId, String fieldName, String newValue) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("flights");
        JSONObject params = new JSONObject();
        try {
            params.put("flightId", String.valueOf(flightId));
            if (Boolean.parseBoolean(newValue)) {
                params.put(fieldName, true);
            } else if (newValue.equalsIgnoreCase("false")) {
                params.put(fieldName, false);
            } else {
                try {
                    params.put(fieldName, Long.parseLong(newValue));
                } catch (NumberFormatException nfe) {
                    params.put(fieldName, newValue);
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        URL flightUrl = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(flightUrl);
        return postText(flightUrl, "flights", urlEncode(params.toString()));
    }

    /**
     * Sends no aicache. A null or empty id posts to the bare "done" path, and otherwise the id is
     * appended as a path segment.
     */
    String markDone(String flightId) {
        Uri.Builder builder = serviceUrlBuilder("done", null, null);
        if (flightId != null) {
            if (flightId.length() > 0) {
                builder.appendPath(flightId);
            }
        }
        return postText(toUrl(builder.build().toString()), "done", "");
    }

    /**
     * payload must be JSON object text or null. The JSON body is URL-encoded and POSTed through
     * fetchObjectWithMethod, and the "results" element is read into the returned Flight.
     */
    Flight transitionFlight(int flightId, String transition, String payload) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null).appendPath("transition");
        JSONObject params = new JSONObject();
        try {
            params.put("flightId", String.valueOf(flightId));
            params.put("transition", transition);
            if (payload != null) {
                params.put("payload", new JSONObject(payload));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // do POST using params
        String cookiePath = "transition";
        CrmStreamResponseReader<Flight> flightCustomData = new CrmStreamResponseReader<>(Flight.class, "results");
        URL url = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObjectWithMethod(url, cookiePath, flightCustomData, "POST", urlEncode(params.toString()));
        Flight flightS = null;
        if (lastError == -1) {
            flightS = flightCustomData.getItem();
        }
        return flightS;
    }

    /**
     * Gets Flight Tracking outcomes
     *
     * @return CrmStreamList<Outcome>
     */
    CrmStreamList<Outcome> listOutcomes() {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("outcomes");
        CrmStreamList<Outcome> outcomes = null;
        CrmStreamList<Outcome> flightOutcomes = new CrmStreamList<>(Outcome.class, "data");
        URL url = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObject(url, "outcomes", flightOutcomes);
        if (lastError == -1) {
            outcomes = flightOutcomes;
        }
        return outcomes;
    }

    /**
     * Gets a Flight Tracking outcome with its metrics
     *
     * @param outcomeId
     * @return Outcome
     */
    Outcome getOutcome(int outcomeId) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", this.checksum, null);
        uriBuilder.appendPath("outcomes");
        uriBuilder.appendQueryParameter("outcomeId", Integer.toString(outcomeId));
        uriBuilder.appendQueryParameter("includeMetrics", "true");
        CrmStreamResponseReader<Outcome> outcomeResult = new CrmStreamResponseReader<>(Outcome.class, "data");
        lastError = fetchObject(toUrl(uriBuilder.build().toString()), "outcomes", outcomeResult);
        return (lastError == -1) ? outcomeResult.getItem() : null;
    }

    /**
     * Updates an ActionItems Filter
     *
     * @param params
     * @return String
     */
    String updateActionItemsFilter(String params) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("action_items_filter");
        URL url = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        return postText(url, "action_items_filter", params);
    }

    /**
     * Gets ActionItems Filters list info
     *
     * @param filterName
     * @return CrmStreamList<ActionItemsFilter>
     */
    CrmStreamList<ActionItemsFilter> listActionItemsFilters(String filterName) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("action_items_filter");
        if (filterName != null) {
            uriBuilder.appendQueryParameter("filterName", filterName);
        }
        CrmStreamList<ActionItemsFilter> actionItemsFilters = null;
        CrmStreamList<ActionItemsFilter> filters = new CrmStreamList<>(ActionItemsFilter.class, "nodes");
        URL url = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObject(url, "action_items_filter", filters);
        if (lastError == -1) {
            actionItemsFilters = filters;
        }
        return actionItemsFilters;
    }

    /**
     * Gets ActionItem list by filter name, or by flight id when one is given
     *
     * @param actionItemsFilterId
     * @param page
     * @param flightId
     * @return CrmStreamList<ActionItem>
     */
    CrmStreamList<ActionItem> listActionItems(String actionItemsFilterId, int page, int flightId) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("action_items");
        if (flightId >= 0) {
            uriBuilder.appendQueryParameter("flightId", Integer.toString(flightId));
        } else {
            uriBuilder.appendQueryParameter("filterName", actionItemsFilterId);
            uriBuilder.appendQueryParameter("countOnly", "false");
            if (page > 0) {
                uriBuilder.appendQueryParameter("page", Integer.toString(page));
            }
        }
        CrmStreamList<ActionItem> actionItems = null;
        CrmStreamList<ActionItem> items = new CrmStreamList<>(ActionItem.class, "results");
        URL url = toUrl(uriBuilder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObject(url, "action_items", items);
        if (lastError == -1) {
            actionItems = items;
        }
        return actionItems;
    }

    /**
     * Sends no aicache and returns raw text, so the caller parses the count itself.
     */
    String countActionItems(String filterName) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", null, null);
        uriBuilder.appendPath("action_items");
        if (filterName != null) {
            uriBuilder.appendQueryParameter("filterName", filterName);
        }
        uriBuilder.appendQueryParameter("countOnly", "true");
        return fetchText(toUrl(uriBuilder.build().toString()), "action_items");
    }

    /**
     * Lists FlightPlan validation errors
     *
     * @param personId
     * @param flightPlanId
     * @return CrmStreamList<FlightError>
     */
    CrmStreamList<FlightError> listFlightErrors(String personId, int flightPlanId) {
        Uri.Builder uriBuilder = serviceUrlBuilder("flightplans", checksum, null);
        uriBuilder.appendPath("flights");
        JSONObject params = new JSONObject();
        try {
            params.put("personId", personId);
            params.put("flightPlanId", flightPlanId);
            params.put("validate", true);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        CrmStreamList<FlightError> flightErrors = null;
        CrmStreamList<FlightError> errors = new CrmStreamList<>(FlightError.class, "invalid");
        lastError = fetchObjectWithMethod(toUrl(uriBuilder.build().toString()), "flights", errors, "POST", params.toString());
        if (lastError == -1) {
            flightErrors = errors;
        }
        return flightErrors;
    }

    /**
     * Clears all stored cookies and the account info. The checksum and the token cache are left as
     * they are.
     */
    void clearSession() {
        CookieStore cookieStore = CookieStore.getInstance(context);
        cookieStore.clearAll();
        this.accountInfo = null;
    }

    /**
     * Get Task list using the filter criteria selected in the Menu
     *
     * @param filter
     * @param pageNumber
     * @param rdcache
     * @return TaskList
     */
    TaskList getTaskList(String filter, int pageNumber, String rdcache) {
        Uri.Builder builder = serviceUrlBuilder("tasks", checksum, rdcache);
        if (filter != null && filter.length() > 0) {
            builder.appendQueryParameter("filter", filter);
        }
        if (pageNumber > 0) {
            builder.appendQueryParameter("page", String.valueOf(pageNumber));
        }
        TaskList taskList = new TaskList();
        lastError = fetchObject(toUrl(builder.build().toString()), "tasks", taskList);
        return (lastError == -1) ? taskList : null;
    }

    /**
     * Uses the base server URL, not the services URL, with the "logout" cookie path.
     */
    String logout() {
        return fetchText(toUrl(baseUrlBuilder("logout").build().toString()), "logout");
    }

    /**
     * Sends no aicache and returns the raw response text.
     */
    String refreshSession() {
        return fetchText(toUrl(serviceUrlBuilder("refresh", null, null).build().toString()), "refresh");
    }

    /**
     * Convert number of days into start time (time format = yyyy-MM-dd'T'HH:mm:ss.SSS'Z')
     */
    String formatStartDate(int days) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, -days);
        return DateUtils.formatDatePattern(calendar.getTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    /**
     * Gets the number of days to look back for the given number of days
     */
    int daysSpan(int days) {
        if (days > 30) {
            // count whole months back from the first day of the current month
            int months = days / 30;
            java.util.Calendar curCal = java.util.Calendar.getInstance();
            // The clone keeps the current time of day, so the difference measures whole days plus
            // no partial day.
            java.util.Calendar prevCal = (java.util.Calendar) curCal.clone();
            prevCal.set(java.util.Calendar.DAY_OF_MONTH, 1);
            prevCal.add(java.util.Calendar.MONTH, -months);
            long diff = curCal.getTimeInMillis() - prevCal.getTimeInMillis();
            int lookBackDays = (int) (diff / 86400000L);
            return lookBackDays;
        }
        return days - 1;
    }

    /**
     * folderId is appended as a path segment under "templates".
     */
    String getTemplateFolder(String folderId) {
        Uri.Builder builder = serviceUrlBuilder("templates", checksum, null);
        builder.appendPath(folderId);
        return fetchText(toUrl(builder.build().toString()), "templates");
    }

    /**
     * Uses the admin services host and a null cookie path, and sends no aicache. A null domain
     * throws.
     */
    String lookupMxRecords(String domain) {
        if (domain == null) {
            throw new NullPointerException("Domain cannot be null!");
        }
        Uri.Builder builder = secondaryUrlBuilder("mxlookup.php");
        builder.appendQueryParameter("domain", domain);
        return fetchText(toUrl(builder.build().toString()), null);
    }

    /**
     * Empties the default CookieManager installed by the constructor, then GETs the login URL with
     * no session headers. A 200 status gives -1, and any other status gives 5, the same code used
     * for SSL handshake failures.
     */
    int verifyLogin() {
        URL url = toUrl(CrmServers.getSfdcLoginUrl(context, 3));
        logDebug("verifyLogin: url = " + url.toString());

        // Remove all previous cookies to allow fresh authentication
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();

        Request request = new Request.Builder().url(url).build();
        try {
            OkHttpClient httpClient = createHttpClient(url);
            Response response = httpClient.newCall(request).execute();
            responseCode = response.code();
            logDebug("response code: " + responseCode);
            lastError = (responseCode == 200) ? -1 : 5;
            response.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            lastError = errorCodeFor(ioe);
        }
        return lastError;
    }

    // -- Other Methods --

    /**
     * Get the list of inbox folders.
     */
    String getFolders() {
        // Returns raw folder text under the "folders" cookie path.
        Uri.Builder builder = serviceUrlBuilder("folders", checksum, null);
        return fetchText(toUrl(builder.build().toString()), "folders");
    }

    /**
     * Get auth status of user access token.
     */
    String getAuthStatus() {
        // GET on the same "auth" path that requestAuthToken POSTs to.
        Uri.Builder builder = serviceUrlBuilder("auth", checksum, null);
        return fetchText(toUrl(builder.build().toString()), "auth");
    }

    /**
     * This method gets the activity history of the current user.
     */
    String getActivityHistory(String id, String type, boolean sortedByLastOpen, int lookBackDays, int pageNumber) {
        Uri.Builder builder = serviceUrlBuilder("history", checksum, null).appendPath("activity");
        if (id != null) {
            builder.appendQueryParameter("id", id);
        }
        String sort = (sortedByLastOpen) ? "last_open" : "sent_time";
        int days = daysSpan(lookBackDays);
        builder.appendQueryParameter("after", formatStartDate(days));
        builder.appendQueryParameter("sort", sort);
        builder.appendQueryParameter("sortDir", "asc");
        builder.appendQueryParameter("type", type);
        builder.appendQueryParameter("days", Integer.toString(days));
        builder.appendQueryParameter("pgsize", Integer.toString(10));
        builder.appendQueryParameter("page", Integer.toString(pageNumber));
        builder.appendQueryParameter("headers", String.format("recipients,subject,num_opens,num_clicks,replies,message_id,%s", sort));
        builder.appendQueryParameter("send_columns", "true");
        builder.appendQueryParameter("mode", "activity");
        URL url = toUrl(builder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        return fetchText(url, "history");
    }

    /**
     * This method gets the user preferences.
     */
    String getPreferences(String rdcache) {
        Uri.Builder builder = serviceUrlBuilder("preferences", checksum, rdcache);
        return fetchText(toUrl(builder.build().toString()), "preferences");
    }

    /**
     * This method sets the user preferences.
     *
     * @param params
     */
    String updatePreferences(String params) {
        Uri.Builder builder = serviceUrlBuilder("preferences", checksum, null);
        URL url = toUrl(builder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        return postText(url, "preferences", params);
    }

    /**
     * This method gets the record menu for the current user.
     *
     * @param isAllObjects true if require list of all objects; otherwise false
     */
    String getRecordMenu(boolean isAllObjects, String rdcache) {
        Uri.Builder builder = serviceUrlBuilder("record_menu", checksum, rdcache);
        builder.appendQueryParameter("showall", Boolean.toString(isAllObjects));
        return fetchText(toUrl(builder.build().toString()), "record_menu");
    }

    /**
     * This method updates the record menu for the current user.
     */
    String updateRecordMenu(String params) {
        Uri.Builder builder = serviceUrlBuilder("record_menu", checksum, null);
        return postText(toUrl(builder.build().toString()), "record_menu", params);
    }

    /**
     * This method fetches the account information.
     */
    AccountInfo fetchAccountInfo() {
        Uri.Builder builder = serviceUrlBuilder("id", checksum, null);
        URL url = toUrl(builder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObject(url, "id", null);
        return (lastError == -1) ? accountInfo : null;
    }

    /**
     * This method posts the fields of a layout and returns the updated layout.
     *
     * @param objectName name of the object
     * @param layoutId   layout id
     * @param fields     list of field names
     */
    ConfigLayout getLayoutForFields(String objectName, String layoutId, String fields) {
        Uri.Builder builder = serviceUrlBuilder("layout", checksum, null);

        // add params
        JSONObject params = new JSONObject();
        try {
            params.put("object", objectName);
            params.put("layoutId", layoutId);
            params.put("fields", new JSONArray(fields));
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // do POST using params
        CrmStreamList<ConfigLayout> configLayouts = new CrmStreamList<>(ConfigLayout.class, "layout");
        lastError = fetchObjectWithMethod(toUrl(builder.build().toString()), "layout", configLayouts, "POST", params.toString());
        if (lastError == -1) {
            List<ConfigLayout> items = configLayouts.getItems();
            return (items.isEmpty()) ? null : items.get(0);
        }
        return null;
    }

    /**
     * This method gets the salesforce record for the passed id.
     *
     * @param id id of the record
     */
    Record getRecord(String id, String rdcache) {
        Uri.Builder builder = serviceUrlBuilder("record", checksum, rdcache);
        builder.appendPath(id);
        Record object = new Record();
        lastError = fetchObject(toUrl(builder.build().toString()), "record", object);
        return (lastError == -1) ? object : null;
    }

    /**
     * This method updates a salesforce record.
     *
     * @param params to be saved
     */
    String updateRecord(String params) {
        if (params == null) {
            throw new NullPointerException("Record JSON cannot be null!");
        }
        URL url = toUrl(serviceUrlBuilder("record", checksum, null).build().toString());
        AnalyticsManager.getInstance(context).logRecord(url, params);
        return postText(url, "record", urlEncode(params));
    }

    // -- templates methods --

    /**
     * This method gets the template for the passed id.
     *
     * @param templateId template id
     * @param whoId      person
     * @param whatId     interest
     * @return template content
     */
    String getTemplate(String templateId, String whoId, String whatId) {
        Uri.Builder builder = serviceUrlBuilder("template", checksum, null);
        builder.appendPath(templateId);
        if (whoId != null) {
            builder.appendQueryParameter("whoId", whoId);
        }
        if (whatId != null) {
            builder.appendQueryParameter("whatId", whatId);
        }
        return fetchText(toUrl(builder.build().toString()), "templates");
    }

    // -- Exchange/Gmail Methods --

    /**
     * This method saves an Email draft using the given account.
     *
     * @param accountId account id to be used
     * @param draftId   draft id
     * @param content   content of the draft
     * @return json response
     */
    String saveDraft(String accountId, String draftId, String content) {
        Uri.Builder builder = serviceUrlBuilder("gmail", checksum, null);
        builder.appendPath("draft");
        builder.appendPath("set");

        JSONObject params = new JSONObject();
        try {
            params.put("accountId", accountId);
            params.put("draftId", draftId);
            params.put("message", content);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return postText(toUrl(builder.build().toString()), "draft", params.toString());
    }

    /**
     * This method sends Exchange account data to the server.
     *
     * @param params json representation of the account data
     * @return json response, or null if the input is missing
     */
    String exchangeAccount(String params) {
        if (params != null) {
            Uri.Builder builder = serviceUrlBuilder("exchange", null, null);
            return postText(toUrl(builder.build().toString()), "exchange", params);
        }
        Log.w(LOG_TAG, "missing input(s)");
        lastError = 2;
        return null;
    }

    /**
     * This method updates the passed draft information.
     *
     * @param draftId
     * @param object
     * @return json response
     */
    String updateDraft(String draftId, Draft object) {
        Uri.Builder builder = serviceUrlBuilder("drafts", checksum, null);
        builder.appendPath(draftId);
        builder.appendPath("update");
        JSONObject params = new JSONObject();
        try {
            if (object.getPendingFlightPlanId() != -1) {
                params.put("pendingFlightPlanId", object.getPendingFlightPlanId());
            }
            params.put("setDefaultWhat", object.isSetDefaultWhat());
            params.put("subject", object.getSubject());
            params.put("templateId", object.getTemplateId());
            params.put("whatId", object.getWhatId());
            params.put("whoId", object.getWhoId());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return postText(toUrl(builder.build().toString()), "drafts", params.toString());
    }

    /**
     * This method deletes the draft for this message id.
     *
     * @param messageId
     * @return json response
     */
    String deleteDraft(String messageId) {
        Uri.Builder builder = serviceUrlBuilder("drafts", checksum, null);
        builder.appendPath(messageId);
        builder.appendPath("delete");
        return postText(toUrl(builder.build().toString()), "drafts", null);
    }

    /**
     * This method fetches the draft for the passed Gmail draft id.
     *
     * @param draftId draft id
     * @return json response
     */
    String fetchDraftByGmailId(String draftId) {
        Uri.Builder uriBuilder = serviceUrlBuilder("drafts", checksum, null);
        uriBuilder.appendPath(draftId).appendPath("fetch").appendQueryParameter("byGmailDraftId", null);
        return fetchText(toUrl(uriBuilder.build().toString()), "drafts");
    }

    /**
     * This method fetches the draft for the passed message id.
     *
     * @param messageId message id
     * @return json response
     */
    String fetchDraftByMessageId(String messageId) {
        Uri.Builder builder = serviceUrlBuilder("drafts", checksum, null);
        builder.appendPath(messageId);
        builder.appendPath("fetch");
        return fetchText(toUrl(builder.build().toString()), "drafts");
    }

    // -- search methods --

    /**
     * This method searches a specified object on the server.
     *
     * @param query      search terms
     * @param objectType object e.g. accounts
     * @param page       page number
     * @param pageSize   number of records per result
     * @param accountId  account to search in
     * @param config     search configuration
     * @return result of the search request
     */
    Search searchRecords(String[] query, String objectType, int page, int pageSize, String accountId, String config) {
        if (query != null) {
            if (query.length > 0) {
                Uri.Builder builder = serviceUrlBuilder("search", checksum, null);
                StringBuilder b = new StringBuilder();
                for (String s : query) {
                    b.append(s).append(",");
                }
                b.deleteCharAt(b.length() - 1); // drop last comma
                builder.appendQueryParameter("q", b.toString());
                builder.appendQueryParameter("type", objectType);
                builder.appendQueryParameter("search_layout", "true");
                if (page > 0) {
                    builder.appendQueryParameter("page", String.valueOf(page));
                }
                if (pageSize > 0) {
                    builder.appendQueryParameter("pgsize", String.valueOf(pageSize));
                }
                if ((accountId != null) && (accountId.length() > 0)) {
                    builder.appendQueryParameter("accountid", accountId);
                }
                if ((config != null) && (config.length() > 0)) {
                    builder.appendQueryParameter("config", config);
                }
                Search results = new Search();
                URL url = toUrl(builder.build().toString());
                AnalyticsManager.getInstance(context).logPageView(url);
                lastError = fetchObject(url, "search", results);
                return (lastError == -1) ? results : null;
            }
        }
        throw new IllegalArgumentException("At least one search term is required!");
    }

    /**
     * Sends no aicache, only the optional rdcache.
     */
    String getPlan(String rdcache) {
        Uri.Builder builder = serviceUrlBuilder("plan", null, rdcache);
        return fetchText(toUrl(builder.build().toString()), "plan");
    }

    /**
     * This method looks up the contacts using the given email addresses.
     *
     * @param emails email addresses of the contacts
     * @return contacts for the passed emails
     */
    String lookupPeople(String[] emails) {
        if (emails == null) {
            throw new NullPointerException("Array of email addresses cannot be null!");
        }
        Uri.Builder builder = serviceUrlBuilder("people", checksum, null);
        if (emails.length > 0) {
            StringBuilder s = new StringBuilder();
            for (String email : emails) {
                s.append(email).append(",");
            }
            s.deleteCharAt(s.length() - 1);
            builder.appendQueryParameter("emails", s.toString());
        }
        return fetchText(toUrl(builder.build().toString()), "people");
    }

    /**
     * This method extracts a new record from the passed email information.
     *
     * @param recordType type of the record
     * @param body       body of the Email
     * @param email      email address
     * @param firstName  first name
     * @param lastName   last name
     * @return json response
     */
    String extractContact(String recordType, String body, String email, String firstName, String lastName) {
        Uri.Builder builder = serviceUrlBuilder("extract", checksum, null);
        builder.appendQueryParameter("type", recordType);

        JSONObject params = new JSONObject();
        try {
            params.put("body", body);
            params.put("email", email);
            params.put("firstname", firstName);
            params.put("lastname", lastName);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return postText(toUrl(builder.build().toString()), "extract", params.toString());
    }

    /**
     * This method returns the standalone snapshot for the passed person.
     *
     * @param email     email address
     * @param firstName first name
     * @param lastName  last name
     * @return snapshot for the passed parameters
     */
    Snapshot getStandaloneSnapshot(String email, String firstName, String lastName) {
        Uri.Builder builder = serviceUrlBuilder("snapshot", null, null);
        builder.appendQueryParameter("type", "standalone");
        builder.appendQueryParameter("email", email);
        if (firstName != null) {
            builder.appendQueryParameter("firstName", firstName);
        }
        if (lastName != null) {
            builder.appendQueryParameter("lastName", lastName);
        }
        Snapshot snapshot = new Snapshot();
        lastError = fetchObject(toUrl(builder.build().toString()), "snapshot", snapshot);
        return (lastError == -1) ? snapshot : null;
    }

    /**
     * This method returns the snapshot for the passed record.
     *
     * @param id         id of the record
     * @param type       type of the record e.g. account
     * @param stepNumber loading step for accounts (1 or 2)
     * @param rdcache    cache key
     * @return snapshot
     */
    Snapshot getSnapshot(String id, String type, int stepNumber, String rdcache) {
        Uri.Builder builder = serviceUrlBuilder("snapshot", checksum, rdcache);
        builder.appendPath(id);
        if ("account".equalsIgnoreCase(type)) {
            switch (stepNumber) {
                case 1: {
                    builder.appendQueryParameter("activity_load_skip", "1");
                    break;
                }
                case 2: {
                    builder.appendQueryParameter("activity_load_only", "1");
                    break;
                }
                default: {
                    Log.i(LOG_TAG, "invalid step number = " + stepNumber);
                }
            }
        }
        Snapshot snapshot = new Snapshot();
        lastError = fetchObject(toUrl(builder.build().toString()), "snapshot", snapshot);
        return (lastError == -1) ? snapshot : null;
    }

    /**
     * This method checks access for the passed account information.
     *
     * @param accountType account type e.g. exchange
     * @param email       email address of the account
     * @param scope       access scope
     * @return true if access is granted; otherwise false
     */
    boolean checkAuth(String accountType, String email, String scope) {
        boolean isAuthenticated = false;
        if (accountType != null) {
            if (email != null) {
                if (scope != null) {
                    URL url = toUrl(serviceUrlBuilder("auth", null, null).build().toString());
                    Auth auth = new Auth(accountType, email, scope);
                    lastError = fetchObject(url, "auth", auth);
                    if (lastError == -1) {
                        isAuthenticated = auth.isAccessGranted();
                        if (!isAuthenticated) {
                            lastError = 3;
                        }
                    } else {
                        Log.d(LOG_TAG, "result = " + lastError);
                    }
                    return isAuthenticated;
                }
            }
        }
        Log.w(LOG_TAG, "missing input(s)");
        lastError = 2;
        return isAuthenticated;
    }

    /**
     * This method claims an auth account.
     *
     * @param authType identity provider
     * @param secure   secure hash
     * @return AuthAccount
     */
    AuthAccount claimAuth(String authType, String secure) {
        Uri.Builder builder = serviceUrlBuilder("auth_claim", checksum, null);
        builder.appendQueryParameter("identityProvider", authType);
        builder.appendQueryParameter("secureHash", secure);

        AuthAccount auth = new AuthAccount();
        URL url = toUrl(builder.build().toString());
        AnalyticsManager.getInstance(context).logPageView(url);
        lastError = fetchObject(url, "auth_claim", auth);
        return (lastError == -1) ? auth : null;
    }

    /**
     * Checks only for a stored cookie for the current server URL, not whether the session is still
     * accepted.
     */
    boolean isLoggedIn() {
        // validate that session info is there
        CookieStore cookieStore = CookieStore.getInstance(context);
        return cookieStore.hasCookie(CrmServers.getServerUrl(context));
    }

    /**
     * Returns CookieStore's stored cookie value for the current server URL.
     */
    String getSessionKey() {
        CookieStore cookieStore = CookieStore.getInstance(context);
        return cookieStore.loadCookie(CrmServers.getServerUrl(context));
    }

    /**
     * Returns the inbox page URL once the token session is known to be open. With no account it
     * returns null. A token that is still authed is returned immediately. Otherwise a new or
     * not-yet-authed token is posted to the account's frontdoor path, and the URL is returned only
     * on HTTP 200.
     */
    String openInboxApp(String path, String recordId) {
        AccountInfo account = accountInfo;
        if (account == null) {
            return null;
        }
        String sfdcUrl = account.getSfdcRootUrl();
        // The page URL is the account's root URL plus /apex/<path>, with fixed ci_ref and ci_host
        // values and the record id.
        String inboxUrl = String.format("%s/apex/%s?ci_ref=sampleapp&ci_host=android&id=%s", sfdcUrl, path, recordId);

        // get auth token
        String token = tokenCache.getToken();
        // No cached token, either never fetched or past 15 minutes, so a new one is fetched and
        // stored unauthed; a failed fetch returns null.
        if (token == null) {
            token = fetchAuthToken();
            if (token == null) {
                return null;
            } else {
                tokenCache.storeToken(token);   // store token
            }
        } else if (tokenCache.isTokenValid(token)) {
            logDebug("- token already authed!");
            return inboxUrl;
        }

        // we never authed, so we must frontdoor.jsp with unauthed token
        HttpsURLConnection connection = null;
        String inboxAppUrl = null;
        String urlString = String.format("%s/secur/frontdoor.jsp", sfdcUrl);
        try {
            // Form body with retURL and sid, each URL-encoded as UTF-8, sized with getBytes for
            // the fixed-length mode.
            String body = String.format("retURL=%s&sid=%s",
                    URLEncoder.encode(inboxUrl, "UTF-8"),
                    URLEncoder.encode(token, "UTF-8"));
            URL url = new URL(urlString);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.getBytes().length);
            writeRequestBody(connection.getOutputStream(), body);

            // The token is marked authed as soon as the body is sent, before the status is
            // checked. A non-200 reply still makes the next call within 15 minutes skip this
            // request.
            if (tokenCache != null) {
                tokenCache.setAuthed(true);
            }
            // Any status other than 200 leaves the result null.
            if (connection.getResponseCode() == 200) {
                inboxAppUrl = inboxUrl;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return inboxAppUrl;
    }
}
