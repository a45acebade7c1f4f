/*
 * Holds three string settings for a Gmail API account in a map, each starting as an empty string.
 * getValue and setValue accept only the supported keys and throw IllegalArgumentException for any
 * other, and getAccountType reports GMAIL_API.
 */
package com.garnelin.cirrusinsight.auth;

import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.util.HashMap;
import java.util.Map;

public class GmailCredentials implements Credentials {

    private Map<String, String> values = new HashMap<String, String>();

    public GmailCredentials() {
        initDefaults();
    }

    public void initDefaults() {
        values.put("accountName", "");
        values.put("gmailHost", "");
        values.put("gmailUsername", "");
    }

    /**
     * The non-short-circuit | runs every comparison. A null key throws NullPointerException here,
     * before getValue or setValue can reject it with their own message.
     */
    public boolean isSupportedKey(String key) {
        return key.equals("accountName") |
                key.equals("gmailHost") |
                key.equals("gmailUsername");
    }

    @Override
    public String getValue(String key) {
        if (!isSupportedKey(key)) {
            throw new IllegalArgumentException("Unsupported key for this Gmail API credentials object: " + key);
        }

        return values.get(key);
    }

    @Override
    public void setValue(String key, String value) {
        if (!isSupportedKey(key)) {
            throw new IllegalArgumentException("Unsupported key for this Gmail API credentials object: " + key);
        }

        values.put(key, value);
    }

    @Override
    public EmailAccount.AccountType getAccountType() {
        return EmailAccount.AccountType.GMAIL_API;
    }

    /**
     * Answers from the map rather than from isSupportedKey. Both agree here, because every
     * supported key is preset and setValue stores no other key.
     */
    @Override
    public boolean hasKey(String key) {
        return values.containsKey(key);
    }
}
