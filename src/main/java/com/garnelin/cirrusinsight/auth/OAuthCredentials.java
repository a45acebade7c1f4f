/*
 * Keeps OAuth account settings as strings in a map, with four keys preset to empty strings, and
 * getAccountType reports OAUTH. isSupportedKey accepts seven OAuth keys plus accountName, so the
 * incoming and outgoing host and port keys can be set and read even though they get no default.
 */
package com.garnelin.cirrusinsight.auth;

import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.util.HashMap;
import java.util.Map;

public class OAuthCredentials implements Credentials {

    private Map<String, String> values = new HashMap<String, String>();

    public OAuthCredentials() {
        initDefaults();
    }

    public void initDefaults() {
        values.put("accountName", "");
        values.put("oauthHost", "");
        values.put("oauthUsername", "");
        values.put("oauthToken", "");
    }

    public boolean isSupportedKey(String key) {
        // For oauthIncomingHost, oauthIncomingPort, oauthOutgoingHost or oauthOutgoingPort,
        // getValue returns null and hasKey returns false until setValue stores a value.
        boolean result =
                key.equals("oauthHost") |
                key.equals("oauthUsername") |
                key.equals("oauthToken") |
                key.equals("oauthIncomingHost") |
                key.equals("oauthIncomingPort") |
                key.equals("oauthOutgoingHost") |
                key.equals("oauthOutgoingPort");
        return result | key.equals("accountName");
    }

    @Override
    public String getValue(String key) {
        if (!isSupportedKey(key)) {
            throw new IllegalArgumentException("Unsupported key for this OAuth credentials object: " + key);
        }

        return values.get(key);
    }

    @Override
    public void setValue(String key, String value) {
        if (!isSupportedKey(key)) {
            throw new IllegalArgumentException("Unsupported key for this OAuth credentials object: " + key);
        }

        values.put(key, value);
    }

    @Override
    public EmailAccount.AccountType getAccountType() {
        return EmailAccount.AccountType.OAUTH;
    }

    /**
     * Answers from the map, so for the four keys without defaults it can return false even though
     * isSupportedKey accepts them.
     */
    @Override
    public boolean hasKey(String key) {
        return values.containsKey(key);
    }
}
