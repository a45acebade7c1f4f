/*
 * Checks how CookieStore turns a sign-in redirect query of Base64 values into a session. The
 * session's cookie lists PHPSESSID, ci_auth and user in that order, and its CSRF token is an
 * HMAC-SHA1 keyed with the user value over the salt followed by ci_auth. setUp clears the static
 * instance before each test so the store is built with that test's application. Other tests check
 * the return codes for an incomplete query and an unknown path name, and how a stored plain header
 * and junk are read.
 */
package com.garnelin.cirrusinsight.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in redirect becomes the session cookie and CSRF token that the CRM calls send. */
@RunWith(RobolectricTestRunner.class)
public class CookieStoreTest {
    private CookieStore store;

    @Before
    public void setUp() throws Exception {
        // the store keeps the first application it sees; each test has a new one
        java.lang.reflect.Field instance = CookieStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        store = CookieStore.getInstance(RuntimeEnvironment.getApplication());
        store.clearAll();
    }

    private static String b64(String value) {
        // NO_WRAP keeps line breaks out of the query values.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void signInRedirectBecomesSessionWithCsrfToken() throws Exception {
        String query = "PHPSESSID=" + b64("sess1") + "&ci_auth=" + b64("auth2") + "&user=" + b64("u3");
        // A complete query on the path salesforceLogin returns 16 and stores the session.
        assertEquals(16, store.handleLogin("https://crm.example", "salesforceLogin", query));

        CookieStore.Session session = store.getSession("https://crm.example", "salt");
        // The decoded values come back in a fixed order, each followed by a semicolon and a space.
        assertEquals("PHPSESSID=sess1; ci_auth=auth2; user=u3; ", session.getCookie());

        Mac mac = Mac.getInstance("HmacSHA1");
        // Keyed with the user value u3 over salt plus the ci_auth value auth2.
        mac.init(new SecretKeySpec("u3".getBytes(), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal("saltauth2".getBytes())) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), session.getCsrfToken());
        // stored encrypted, not as the plain header
        assertNotEquals(session.getCookie(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.garnelin.cirrusinsight.crm.cookiestore", Context.MODE_PRIVATE)
                .getString("https://crm.example", null));
    }

    @Test
    public void incompleteRedirectOrUnknownHostStoresNothing() {
        // ci_auth is missing from this query.
        String query = "PHPSESSID=" + b64("sess1") + "&user=" + b64("u3");
        // The path login returns 1 and the path elsewhere returns 0. Neither stores a cookie, so
        // there is no token.
        assertEquals(1, store.handleLogin("https://crm.example", "login", query));
        assertEquals(0, store.handleLogin("https://crm.example", "elsewhere", query));
        assertNull(store.loadCookie("https://crm.example"));
        assertNull(store.getSession("https://crm.example", "salt").getCsrfToken());
    }

    @Test
    public void plainStoredHeaderIsMigratedAndGarbageDropped() {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.garnelin.cirrusinsight.crm.cookiestore", Context.MODE_PRIVATE);
        // Entry a holds a plain header and entry b holds text that is not a header.
        prefs.edit().putString("a", "user=u; PHPSESSID=s; ci_auth=c; ").putString("b", "junk").commit();

        assertEquals("user=u; PHPSESSID=s; ci_auth=c; ", store.loadCookie("a"));
        // Reading the plain header rewrites the stored value in another form. The next read still
        // returns the same header.
        assertNotEquals("user=u; PHPSESSID=s; ci_auth=c; ", prefs.getString("a", null));
        assertEquals("user=u; PHPSESSID=s; ci_auth=c; ", store.loadCookie("a"));
        // The junk entry reads as null and counts as no cookie.
        assertNull(store.loadCookie("b"));
        assertEquals(false, store.hasCookie("b"));
    }
}
