/*
 * Keeps one session cookie per key in a private SharedPreferences file, encrypted with
 * CredentialsCrypto, and derives a CSRF token from it. handleLogin decodes the Base64 PHPSESSID,
 * ci_auth and user query values, joins them into one cookie header and stores it encrypted under
 * the url it is given. loadCookie reads an entry back: it re-encrypts a stored plaintext header
 * and deletes an entry that is neither encrypted nor a full header. getSession pairs the result
 * with an HMAC-SHA1 token.
 */
package com.garnelin.cirrusinsight.crm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.garnelin.cirrusinsight.auth.CredentialsCrypto;

public class CookieStore {
    private final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public class Session {
        String cookie;
        String csrfToken;

        public Session(final String cookie, final String csrfToken) {
            this.cookie = cookie;
            this.csrfToken = csrfToken;
        }

        public String getCookie() {
            return cookie;
        }

        public String getCsrfToken() {
            return csrfToken;
        }
    }

    private Context context;

    private static CookieStore instance;

    /**
     * Keeps the application context so the shared instance does not hold on to a short-lived
     * context such as an Activity.
     */
    private CookieStore(final Context appContext) {
        context = appContext.getApplicationContext();
    }

    /**
     * Every field ends with "; ", which the extractors and parseCookieHeader need in order to find
     * it: sessionId "s1", ciAuth "a1" and user "u1" give "PHPSESSID=s1; ci_auth=a1; user=u1; ".
     */
    private String formatCookieHeader(String user, String ciAuth, String sessionId) {
        return "PHPSESSID=" + sessionId + "; ci_auth=" + ciAuth + "; user=" + user + "; ";
    }

    private String decodeBase64(String string) {
        if (string == null)
            return null;

        try {
            return new String(Base64.decode(string, Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The HMAC key is the user value and the message is the salt followed by ci_auth: user "u1",
     * ci_auth "a1" and salt "s" give key "u1" and message "sa1". If either field is missing, both
     * become "".
     */
    private String computeCsrfToken(String salt, String cookie) {
        if (salt == null || cookie == null)
            return null;

        String user;
        String ciAuth;
        if ((ciAuth = extractCiAuth(cookie)) == null || (user = extractUser(cookie)) == null) {
            ciAuth = user = "";
        }

        String algorithm = "HmacSHA1";
        return hmac(algorithm, user, salt + ciAuth);
    }

    /**
     * Returns lowercase hex, or null if the algorithm or key is rejected; both strings are encoded
     * with the platform default charset.
     */
    private String hmac(String algorithm, String salt, String message) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(salt.getBytes(), algorithm));
            return toHex(mac.doFinal(message.getBytes()));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The lazy group ends at the first ";", so a field with no closing semicolon is not found.
     */
    private String extractCiAuth(String cookie) {
        if (cookie != null) {
            Matcher matcher = Pattern.compile("ci_auth=(.*?);").matcher(cookie);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private String extractUser(String cookie) {
        if (cookie != null) {
            Matcher matcher = Pattern.compile("user=(.*?);").matcher(cookie);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    private SharedPreferences.Editor getEditor() {
        return getCookiePreferences().edit();
    }

    /**
     * Later calls return the first instance and ignore their argument.
     */
    static CookieStore getInstance(final Context appContext) {
        if (instance == null) {
            instance = new CookieStore(appContext);
        }
        return instance;
    }

    private SharedPreferences getCookiePreferences() {
        return context.getSharedPreferences("com.garnelin.cirrusinsight.crm.cookiestore",
                                            Context.MODE_PRIVATE);
    }

    /**
     * Keeps the last value seen for each of the three known keys, ignores all other keys, and
     * rebuilds the header in canonical order. Returns null unless all three were seen, which lets
     * loadCookie tell a plaintext header from an unusable entry.
     */
    private String parseCookieHeader(String cookie) {
        Matcher matcher = Pattern.compile("\\b(.+?)=(.+?);").matcher(cookie);
        String sessId, ciAuth, user;
        sessId = ciAuth = user = null;
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            switch (key) {
            case "PHPSESSID":
                sessId = value;
                break;
            case "ci_auth":
                ciAuth = value;
                break;
            case "user":
                user = value;
                break;
            }
        }
        if (sessId != null && ciAuth != null && user != null) {
            return formatCookieHeader(user, ciAuth, sessId);
        }
        return null;
    }

    /**
     * Because \w+ cannot cross "=", a param splits at its first "=", so Base64 padding such as
     * "dXNlcg==" stays in the value. A key with an empty value is ignored, and the last duplicate
     * wins.
     */
    private String parseQueryParams(String query) {
        String[] params = query.split("&");
        Pattern pattern = Pattern.compile("(\\w+)=(.+)");
        String sessId, ciAuth, user;
        sessId = ciAuth = user = null;
        for (String param : params) {
            Matcher matcher = pattern.matcher(param);
            if (matcher.find()) {
                String key = matcher.group(1);
                String value = matcher.group(2);
                switch (key) {
                case "PHPSESSID":
                    sessId = decodeBase64(value);
                    break;
                case "ci_auth":
                    ciAuth = decodeBase64(value);
                    break;
                case "user":
                    user = decodeBase64(value);
                    break;
                }
            }
        }

        if (sessId != null && ciAuth != null && user != null) {
            return formatCookieHeader(user, ciAuth, sessId);
        }

        return null;
    }

    /**
     * Masking with 0xFF keeps each index in the range 0 to 255: byte -1 becomes "ff" and byte 10
     * becomes "0a".
     */
    private static String toHex(byte[] bytes) {
        char[] buffer = new char[bytes.length * 2];
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            int value = bytes[i] & 0xFF;
            buffer[i * 2 + 0] = HEX_DIGITS[value >>> 4];
            buffer[i * 2 + 1] = HEX_DIGITS[value & 0xF];
        }
        return new String(buffer);
    }

    void clearAll() {
        getEditor().clear().commit();
    }

    void removeCookie(String hostname) {
        getEditor().remove(hostname).commit();
    }

    Session getSession(String hostname, String salt) {
        String cookie = loadCookie(hostname);
        String csrfToken = computeCsrfToken(salt, cookie);
        return new Session(cookie, csrfToken);
    }

    /**
     * Reads by hostname, while handleLogin writes under its url argument, so both must be the same
     * string for a stored login to be found.
     */
    String loadCookie(String hostname) {
        final SharedPreferences prefs = getCookiePreferences();
        String encrypted = null;

        String value = prefs.getString(hostname, null);
        if (value != null) {
            encrypted = value;
            // A null result means the text is not encrypted. It is kept only if it parses as a
            // full header, and it is then rewritten encrypted so later loads decrypt it.
            value = CredentialsCrypto.decryptString(value);
            if (value == null) {
                if (parseCookieHeader(encrypted) == null) {
                    removeCookie(hostname);
                    return null;
                }

                getEditor().putString(hostname, CredentialsCrypto.encryptString(encrypted)).commit();
            }
        }

        return value != null ? value : encrypted;
    }

    /**
     * Only checks that an entry exists, without decrypting or validating it.
     */
    boolean hasCookie(String hostname) {
        return getCookiePreferences().contains(hostname);
    }

    /**
     * Returns 16 for "salesforceLogin" and 1 for "login", compared without case, and 0 for any
     * other host. A query lacking any of the three values still returns the code but stores
     * nothing. The result is also 0 when the encrypted write fails to commit.
     */
    int handleLogin(String url, String hostname, String query) {
        if (hostname != null) {
            int code = 0;
            String cookie = null;
            if (hostname.equalsIgnoreCase("salesforceLogin")) {
                code = 16;
                cookie = parseQueryParams(query);
            } else if (hostname.equalsIgnoreCase("login")) {
                code = 1;
                cookie = parseQueryParams(query);
            }
            if (cookie == null
                    || getEditor().putString(url,
                                             CredentialsCrypto.encryptString(cookie)).commit()) {
                return code;
            }
        }
        return 0;
    }
}
