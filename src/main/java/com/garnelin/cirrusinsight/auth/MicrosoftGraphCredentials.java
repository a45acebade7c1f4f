/*
 * Stores the account name, an OAuth token and an OAuth username for a Microsoft Graph account, all
 * empty at construction, and getAccountType reports MICROSOFT_GRAPH_API. The refresh code in
 * OAuth2TokenJobService and RefreshTokenTask picks this type out with instanceof, reads oauthToken
 * and oauthUsername from it, and writes the new token back through setValue.
 */
package com.garnelin.cirrusinsight.auth;

import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.util.HashMap;
import java.util.Map;

public class MicrosoftGraphCredentials implements Credentials {
    private Map<String, String> values = new HashMap<String, String>();

    public MicrosoftGraphCredentials() {
        initDefaults();
    }

    public void initDefaults() {
        values.put("accountName", "");
        values.put("oauthToken", "");
        values.put("oauthUsername", "");
    }

    public boolean isSupportedKey(String key) {
        // The two token keys are tested first and accountName is ORed in afterwards. The result
        // accepts exactly the three preset keys, and a null key throws NullPointerException.
        boolean result =
                key.equals("oauthToken") |
                key.equals("oauthUsername");
        return result | key.equals("accountName");
    }

    @Override
    public String getValue(String key) {
        if (!isSupportedKey(key)) {
            throw new IllegalArgumentException("Unsupported key for this MICROSOFT API credentials object: " + key);
        }

        return values.get(key);
    }

    @Override
    public void setValue(String key, String value) {
        if (!isSupportedKey(key)) {
            throw new IllegalArgumentException("Unsupported key for this Microsoft Graph API credentials object: " + key);
        }

        values.put(key, value);
    }

    @Override
    public EmailAccount.AccountType getAccountType() {
        return EmailAccount.AccountType.MICROSOFT_GRAPH_API;
    }

    @Override
    public boolean hasKey(String key) {
        return values.containsKey(key);
    }
}
