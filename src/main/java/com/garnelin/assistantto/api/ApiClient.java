/*
 * Talks to a scheduling web service over HTTPS for the app. Each request method builds a URL on
 * the stored authority, assembles a JSON body from the stored OAuth values plus its arguments, and
 * hands a ResponseParser to executeGet or executePost. Those two open a connection carrying the
 * stored session cookie and an HMAC-SHA1 header derived from it, then stream the reply through
 * ResponseReader and map its code into lastResult: -1 means data was parsed, 1 means no network,
 * and any other value is the reader's code plus 100. Each fetch method returns its parser only
 * when lastResult is -1, and null otherwise. Settings and the cookie persist through SessionStore,
 * while the instance fields only hold the outcome of the latest call.
 */
package com.garnelin.assistantto.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LegacyTls;

public class ApiClient {

  private static final String TAG = "d";

  private Context context;
  /**
   * Outcome code of the latest request method; authenticate also sets 2 and 3 directly without any
   * request.
   */
  private int lastResult;
  /**
   * Replaced only when a request ends in -1, with the account info the reader parsed; other
   * outcomes leave the previous value.
   */
  private AccountInfo2 lastError;
  /**
   * HTTP status of the latest request, kept even when reading the body afterwards fails.
   */
  private int lastStatusCode;

  /**
   * Lowercase digits indexed by a nibble value 0 to 15 in toHex.
   */
  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  private ApiClient(Context context) {
    this.context = context;
  }

  // Older platforms need a custom socket factory for this host.
  private boolean requiresTlsWorkaround(URL url) {
    // Both conditions must hold: the platform is below Android 7.0 (API 24) and the authority
    // matches ignoring case, so newer devices keep the default socket factory.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
        && "legacy.host.example".equalsIgnoreCase(url.getAuthority());
  }

  /**
   * Same setup as createGetConnection plus setDoOutput, which lets executePost write a body; any
   * failure, including a non-HTTPS URL failing the cast, is printed and yields null, which callers
   * turn into 101.
   */
  private HttpsURLConnection createPostConnection(URL url, String csrfTokenString) {
    if (url == null) return null;
    try {
      HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
      urlConnection.setRequestProperty("Cookie", getCookie());
      // The token uses the endpoint name given by the caller, not anything taken from url;
      // getCookie is read once for each header.
      urlConnection.setRequestProperty("X-Csrf-Token", computeCsrfToken(csrfTokenString, getCookie()));
      // Both timeouts are 60 seconds, given in milliseconds.
      urlConnection.setConnectTimeout(60000);
      urlConnection.setReadTimeout(60000);
      urlConnection.setDoOutput(true);
      if (requiresTlsWorkaround(url)) {
        urlConnection.setSSLSocketFactory(LegacyTls.getInstance().getSslContext().getSocketFactory());
      }
      return urlConnection;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Closing the writer also closes out, which ends the fixed-length body before the response is
   * read; write errors are printed rather than thrown, so executePost goes on to ask for the
   * response anyway.
   */
  private static void writeBody(OutputStream out, String body) {
    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new OutputStreamWriter(out));
      writer.write(body);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Each byte becomes two characters, high nibble first: byte 0xAB masks to 171, 171 >>> 4 = 10
   * gives 'a' and 171 & 0x0F = 11 gives 'b'; byte -1 masks to 255 and gives "ff".
   */
  private static String toHex(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    int i = 0;
    for (byte aByte : bytes) {
      int value = aByte & 0xFF;
      chars[i++] = HEX_DIGITS[value >>> 4];
      chars[i++] = HEX_DIGITS[value & 0x0F];
    }
    return new String(chars);
  }

  /**
   * A malformed string gives null, so the connection builders return null and the request ends
   * with 101.
   */
  private URL toUrl(String urlString) {
    try {
      return new URL(urlString);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Returns 1 without a network, 101 when no connection can be built or any IOException occurs,
   * otherwise the reader's code. An HTTP error status of 400 or above makes getInputStream throw,
   * so the error body is read and dropped and 101 is returned while lastStatusCode already holds
   * that status.
   */
  private int executeGet(URL fetchUrl, String csrfTokenString, ResponseParser parser) {
    if (!isNetworkAvailable()) return 1;
    HttpsURLConnection urlConnection = createGetConnection(fetchUrl, csrfTokenString);
    if (urlConnection == null) return 101;
    try {
      urlConnection.connect();
      lastStatusCode = urlConnection.getResponseCode();
      String responseMessage = urlConnection.getResponseMessage();
      Log.d(TAG, "response code: " + lastStatusCode + ", message: " + responseMessage);
      InputStream in = urlConnection.getInputStream();
      ResponseReader reader = new ResponseReader(parser);
      int result = reader.parseStream(in);
      // Example: reader code 0 becomes 100, 1 becomes 101 and 3 becomes 103, while -1 keeps its
      // value.
      if (result == -1) {
        result = -1;
      } else {
        result += 100;
      }
      if (result == -1) lastError = reader.getAccountInfo();
      return result;
    } catch (IOException e) {
      e.printStackTrace();
      readStream(urlConnection.getErrorStream());
    } finally {
      // Runs on every path, including the early returns inside the try.
      urlConnection.disconnect();
    }
    return 101;
  }

  /**
   * Same result codes as executeGet, with a request body written between connect and reading the
   * status.
   */
  private int executePost(URL url, String csrfTokenString, String body, ResponseParser parser) {
    if (!isNetworkAvailable()) return 1;
    HttpsURLConnection urlConnection = createPostConnection(url, csrfTokenString);
    if (urlConnection == null) return 101;
    try {
      // JSONObject.toString writes slashes as \/, which the replace turns back into /, and
      // Uri.encode then percent-encodes every character outside the unreserved set except comma
      // and square brackets; for example {"a":"x/y"} is sent as %7B%22a%22%3A%22x%2Fy%22%7D.
      String encodedBody = Uri.encode(body.replace("\\/", "/"), ",[]");
      // After encoding the body is plain ASCII, so its byte count equals its length and the
      // announced length matches what writeBody sends.
      urlConnection.setFixedLengthStreamingMode(encodedBody.getBytes().length);
      urlConnection.connect();
      OutputStream out = urlConnection.getOutputStream();
      writeBody(out, encodedBody);

      // getResponseCode sends the request and waits for the reply, so the body must already be
      // written and closed at this point.
      lastStatusCode = urlConnection.getResponseCode();
      String responseMessage = urlConnection.getResponseMessage();
      Log.d(TAG, "response code: " + lastStatusCode + ", message: " + responseMessage);
      InputStream in = urlConnection.getInputStream();
      ResponseReader reader = new ResponseReader(parser);
      int result = reader.parseStream(in);
      if (result == -1) {
        result = -1;
      } else {
        result += 100;
      }
      if (result == -1) lastError = reader.getAccountInfo();
      return result;
    } catch (IOException e) {
      e.printStackTrace();
      // The error body is only logged; the method still falls through to 101.
      String error = readStream(urlConnection.getErrorStream());
      Log.d(TAG, "error: " + error);
    } finally {
      urlConnection.disconnect();
    }
    return 101;
  }

  // HMAC of the endpoint name plus the auth cookie value, keyed with the user cookie value.
  private String computeCsrfToken(String urlEnding, String cookie) {
    // Either input being null gives a null token. If either cookie part is missing, both are
    // blanked together, so the key and the message never mix a found value with a missing one.
    if (urlEnding == null || cookie == null) return null;
    String sessionId = extractSessionId(cookie);
    String user = extractUser(cookie);

    if (sessionId == null || user == null) {
      user = "";
      sessionId = "";
    }

    // key holds the algorithm name passed as hmacSha1's type; the actual MAC key is user. Example:
    // user "u1", sessionId "s9" and urlEnding "assistantto" give an HMAC-SHA1 keyed with "u1" over
    // "assistanttos9".
    String key = "HmacSHA1";
    return hmacSha1(key, user, urlEnding + sessionId);
  }

  /**
   * Returns 40 lowercase hex characters for SHA-1's 20-byte MAC. An unknown algorithm, a bad key
   * or a rejected key spec is printed and gives null; getBytes uses the platform default charset
   * for both key and message.
   */
  private String hmacSha1(String type, String key, String message) {
    try {
      Mac mac = Mac.getInstance(type);
      mac.init(new SecretKeySpec(key.getBytes(), type));
      byte[] signBytes = mac.doFinal(message.getBytes());
      return toHex(signBytes);
    } catch (NoSuchAlgorithmException | InvalidKeyException | IllegalArgumentException e) {
      e.printStackTrace();
    }
    return null;
  }

  private String getAuthority() {
    return SessionStore.getInstance(context).getParameter("authority");
  }

  private Uri.Builder getUriBuilder() {
    // encodedAuthority inserts the stored value as it is, without encoding it again.
    return new Uri.Builder().scheme("https").encodedAuthority(getAuthority());
  }

  private String extractSessionId(String cookie) {
    if (cookie == null) return null;
    // The lazy group stops at the first semicolon after the name, so a value is found only when a
    // ';' follows it; for "user=u1; ci_auth=s9;" this yields "s9", and for "ci_auth=s9" with no
    // semicolon it yields null.
    Pattern pattern = Pattern.compile("ci_auth=(.*?);");
    Matcher matcher = pattern.matcher(cookie);
    if (!matcher.find()) return null;
    return matcher.group(1);
  }
  private String extractUser(String cookie) {
    if (cookie == null) return null;
    // Same rule as extractSessionId; for "user=u1; ci_auth=s9;" this yields "u1".
    Pattern pattern = Pattern.compile("user=(.*?);");
    Matcher matcher = pattern.matcher(cookie);
    if (!matcher.find()) return null;
    return matcher.group(1);
  }

  /**
   * Builds an unconnected GET connection with the cookie and token headers; unlike
   * createPostConnection it leaves output disabled. A failure gives null.
   */
  private HttpsURLConnection createGetConnection(URL url, String csrfTokenString) {
    if (url == null) return null;
    try {
      HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
      urlConnection.setRequestProperty("Cookie", getCookie());
      urlConnection.setRequestProperty("X-Csrf-Token", computeCsrfToken(csrfTokenString, getCookie()));
      urlConnection.setConnectTimeout(60000);
      urlConnection.setReadTimeout(60000);
      if (requiresTlsWorkaround(url)) {
        urlConnection.setSSLSocketFactory(LegacyTls.getInstance().getSslContext().getSocketFactory());
      }
      return urlConnection;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private String getCookie() {
    return SessionStore.getInstance(context).getSessionCookie();
  }

  /**
   * The constructor is private, so this is the only way to get an instance; each call returns a
   * new client with its own result fields.
   */
  static ApiClient create(Context context) {
    return new ApiClient(context);
  }

  private String getOauthId() {
    return SessionStore.getInstance(context).getParameter("oauth_id");
  }

  private String getOauthService() {
    return SessionStore.getInstance(context).getParameter("oauth_service");
  }

  /**
   * Starts every schedule body with the two stored OAuth values. org.json's put removes a key
   * whose value is null, so a null stored value leaves its key out instead of sending null.
   */
  private JSONObject buildAuthBody() {
    JSONObject jsonBody = new JSONObject();
    try {
      jsonBody.put("oauth_service", getOauthService());
      jsonBody.put("oauth_id", getOauthId());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonBody;
  }

  /**
   * Adds a newline after every line, the last one included. Returns null for a null stream, and
   * whatever was read so far if reading fails.
   */
  private static String readStream(InputStream in) {
    BufferedReader reader = null;
    if (in == null) {
      Log.w(TAG, "no input stream");
      return null;
    }
    StringBuilder buf = new StringBuilder();
    try {
      reader = new BufferedReader(new InputStreamReader(in));
      String line;
      while ((line=reader.readLine())!=null) {
        buf.append(line + "\n");
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return buf.toString();
  }

  /**
   * path replaces any earlier path, so the result is services/assistantto/<endpoint> on the stored
   * authority; callers append further segments such as create or overview.
   */
  private Uri.Builder buildServiceUri(String authEndpoint) {
    return getUriBuilder()
        .path("services")
        .appendPath("assistantto")
        .appendPath(authEndpoint);
  }

  /**
   * No active network, or one that is not yet connected, counts as unavailable, so requests return
   * 1 without trying to connect.
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return activeNetwork != null &&
        activeNetwork.isConnected();
  }

  public void saveCookie(String cookie) {
    SessionStore.getInstance(context).setSessionCookie(cookie);
  }

  /**
   * NewApi is suppressed because flush is only reached on API 21 and above, behind the version
   * check below.
   */
  @SuppressLint("NewApi")
  boolean refreshCookie() {
    // Pending WebView cookies are synced first; then the cookie for the base URI is read, passed
    // through SessionStore.buildSessionCookie and stored, so later requests send it in their
    // Cookie header. Returns false in every case.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance().flush();
    } else {
      CookieSyncManager.createInstance(context).sync();
    }
    String uri = getBaseUri().toString();
    String cookie = CookieManager.getInstance().getCookie(uri);
    saveCookie(SessionStore.getInstance(context).buildSessionCookie(cookie));
    return false;
  }

  public void setAuthority(String authority) {
    SessionStore.getInstance(context).putParameter("authority", authority);
  }

  public void setOauthId(String oauthId) {
    SessionStore.getInstance(context).putParameter("oauth_id", oauthId);
  }

  public void setOauthService(String oauthService) {
    SessionStore.getInstance(context).putParameter("oauth_service", oauthService);
  }

  /**
   * Returns true only when the GET to services/auth parses data and the parsed AuthRequest reports
   * authorization, and then stores the email as the OAuth id. A null email sets lastResult to 3, a
   * parsed but unauthorized reply sets 2, and any other outcome keeps executeGet's code.
   */
  boolean authenticate(String email) {
    if (email == null) {
      Log.w(TAG, "no email specified");
      lastResult = 3;
      return false;
    }
    Uri.Builder uriBuilder = getUriBuilder();
    // Built directly on the base builder, so this path has no assistantto segment, unlike the
    // buildServiceUri calls.
    uriBuilder.appendPath("services");
    uriBuilder.appendPath("auth");
    URL fetchUrl = toUrl(uriBuilder.build().toString());
    String scope = "https://www.googleapis.com/auth/calendar";
    AuthRequest authRequest = new AuthRequest("google", email, scope);
    // The token for this call is computed from "auth", while the other calls use "assistantto".
    lastResult = executeGet(fetchUrl, "auth", authRequest);
    if (lastResult == -1) {
      if (!authRequest.isAuthorized()) {
        lastResult = 2;
        return false;
      }
      setOauthId(email);
    } else {
      Log.d(TAG, "result = " + lastResult);
      return false;
    }
    return true;
  }

  public void clearSession() {
    SessionStore.getInstance(context).clearAll();
  }

  /**
   * Posts to services/assistantto/schedule/create; timeSlots must be JSON array text. time_slots
   * is the last put, so a timeSlots string that fails to parse only drops that key and the request
   * is still sent. Returns the filled MeetingContact only when lastResult is -1.
   */
  MeetingContact createEvent(String calendarId, int timezoneId, String summary, String location, String description, int slotSize, String participants, String timeSlots) {
    Uri.Builder uriBuilder = buildServiceUri("schedule");
    uriBuilder.appendPath("create");
    URL fetchUrl = toUrl(uriBuilder.build().toString());
    JSONObject jsonBody = buildAuthBody();
    try {
      jsonBody.put("calendar", calendarId);
      jsonBody.put("timezone", timezoneId);
      jsonBody.put("title", summary);
      jsonBody.put("location", location);
      jsonBody.put("description", description);
      jsonBody.put("slot_size", slotSize);
      jsonBody.put("participants", participants);
      jsonBody.put("time_slots", new JSONArray(timeSlots));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String body = jsonBody.toString();
    MeetingContact responseParser = new MeetingContact();
    lastResult = executePost(fetchUrl, "assistantto", body, responseParser);
    if (lastResult != -1) return null;
    return responseParser;
  }

  /**
   * The body holds only the OAuth fields. Returns the parsed calendar array, or null whenever
   * lastResult is not -1, including a reply whose responseData was a plain true (code 100).
   */
  CalendarInfo[] fetchCalendars() {
    Uri.Builder uriBuilder = buildServiceUri("schedule");
    uriBuilder.appendPath("calendars");
    URL fetchUrl = toUrl(uriBuilder.build().toString());
    JSONObject jsonBody = buildAuthBody();
    String body = jsonBody.toString();
    CalendarList responseParser = new CalendarList();
    lastResult = executePost(fetchUrl, "assistantto", body, responseParser);
    if (lastResult != -1) return null;
    return responseParser.getCalendars();
  }

  /**
   * A GET with no body, so only the URL, cookie and token identify the request.
   */
  ConfigResponse fetchConfig() {
    Uri.Builder uriBuilder = buildServiceUri("config");
    URL fetchUrl = toUrl(uriBuilder.build().toString());
    ConfigResponse responseParser = new ConfigResponse();
    lastResult = executeGet(fetchUrl, "assistantto", responseParser);
    if (lastResult != -1) return null;
    return responseParser;
  }

  /**
   * https plus the stored authority with no path; refreshCookie uses it to look up WebView
   * cookies.
   */
  public Uri getBaseUri() {
    return getUriBuilder().build();
  }

  /**
   * Posts the calendar, timezone and the two day strings as given to schedule/overview; the
   * returned EventsResponse holds the events of every day in one array.
   */
  EventsResponse fetchOverview(String calendarId, int timezoneId, String startTime, String endTime) {
    Uri.Builder uriBuilder = buildServiceUri("schedule");
    uriBuilder.appendPath("overview");
    URL fetchUrl = toUrl(uriBuilder.build().toString());
    JSONObject jsonBody = buildAuthBody();
    try {
      jsonBody.put("calendar", calendarId);
      jsonBody.put("timezone", timezoneId);
      jsonBody.put("start_day", startTime);
      jsonBody.put("end_day", endTime);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String body = jsonBody.toString();
    EventsResponse responseParser = new EventsResponse();
    lastResult = executePost(fetchUrl, "assistantto", body, responseParser);
    if (lastResult != -1) return null;
    return responseParser;
  }

  /**
   * Same body as createEvent without title, location and description, posted to schedule/preview;
   * a timeSlots string that fails to parse drops only time_slots.
   */
  PreviewResponse fetchPreview(String calendarId, int timezoneId, int slotSize, String participants, String timeSlots) {
    Uri.Builder uriBuilder = buildServiceUri("schedule");
    uriBuilder.appendPath("preview");
    URL fetchUrl = toUrl(uriBuilder.build().toString());
    JSONObject jsonBody = buildAuthBody();
    try {
      jsonBody.put("calendar", calendarId);
      jsonBody.put("timezone", timezoneId);
      jsonBody.put("slot_size", slotSize);
      jsonBody.put("participants", participants);
      jsonBody.put("time_slots", new JSONArray(timeSlots));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String body = jsonBody.toString();
    PreviewResponse responseParser = new PreviewResponse();
    lastResult = executePost(fetchUrl, "assistantto", body, responseParser);
    if (lastResult != -1) return null;
    return responseParser;
  }

  public int getLastResult() {
    return lastResult;
  }
}
