package com.garnelin.assistantto.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The scheduling session: the CRM session cookie and the parameters the requests carry
 * (authority, oauth_service, oauth_id), kept in private preferences.
 */
public class SessionStore {

  private final SharedPreferences preferences;

  private SessionStore(Context context) {
    preferences = context.getApplicationContext()
        .getSharedPreferences("com.garnelin.assistantto.session", Context.MODE_PRIVATE);
  }

  /**
   * The platform caches the preferences, so each call wraps the same store.
   */
  public static SessionStore getInstance(Context context) {
    return new SessionStore(context);
  }

  public String getParameter(String name) {
    return preferences.getString(name, null);
  }

  public void putParameter(String name, String value) {
    preferences.edit().putString(name, value).apply();
  }

  public String getSessionCookie() {
    return preferences.getString("cookie", null);
  }

  public void setSessionCookie(String cookie) {
    preferences.edit().putString("cookie", cookie).apply();
  }

  /**
   * Rebuilds the cookie header from the PHPSESSID, ci_auth and user pairs of a WebView cookie
   * string, each closed by "; " as the CSRF token needs; null unless all three are present.
   */
  public String buildSessionCookie(String cookie) {
    if (cookie == null) return null;
    String sessionId = null, ciAuth = null, user = null;
    Matcher matcher = Pattern.compile("(\\w+)=([^;]*)").matcher(cookie);
    while (matcher.find()) {
      String value = matcher.group(2).trim();
      switch (matcher.group(1)) {
        case "PHPSESSID": sessionId = value; break;
        case "ci_auth": ciAuth = value; break;
        case "user": user = value; break;
      }
    }
    if (sessionId == null || ciAuth == null || user == null) return null;
    return "PHPSESSID=" + sessionId + "; ci_auth=" + ciAuth + "; user=" + user + "; ";
  }

  public void clearAll() {
    preferences.edit().clear().apply();
  }
}
