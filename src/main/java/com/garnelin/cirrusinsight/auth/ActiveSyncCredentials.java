/*
 * Holds ActiveSync login settings as string values in a map limited to six known keys. The
 * constructor fills every key with a default, so hasKey is true for all six. getValue returns ""
 * (or "true" for activesyncUseSsl) until setValue replaces the value. Any other key makes getValue
 * and setValue throw IllegalArgumentException.
 */
package com.garnelin.cirrusinsight.auth;

import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.util.HashMap;
import java.util.Map;

public class ActiveSyncCredentials implements Credentials {

    public ActiveSyncCredentials() {
        values = new HashMap<>();
        initDefaults();
    }

    @Override
    public EmailAccount.AccountType getAccountType() {
        return EmailAccount.AccountType.ACTIVESYNC;
    }

    @Override
    public String getValue(String key) {
        if (!isSupportedKey(key)) {
            throw new IllegalArgumentException(
                    "Unsupported key for this ActiveSync credentials object: " +
                            key);
        }

        return values.get(key);
    }

    @Override
    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    @Override
    public void setValue(String key, String value) {
        if (!isSupportedKey(key)) {
            throw new IllegalArgumentException(
                    "Unsupported key for this ActiveSync credentials object: " +
                    key);
        }

        values.put(key, value);
    }

    public boolean isSupportedKey(String key) {
        // The non-short-circuit | means all six comparisons always run, and a null key throws
        // NullPointerException at the first equals call.
        return key.equals("accountName") |
                key.equals("activesyncHost") |
                key.equals("activesyncDomain") |
                key.equals("activesyncUsername") |
                key.equals("activesyncPassword") |
                key.equals("activesyncUseSsl");
    }

    public void initDefaults() {
        // accountName is not among the fields CredentialsManager stores, so a loaded object keeps
        // this empty default.
        values.put("accountName", "");
        values.put("activesyncHost", "");
        values.put("activesyncDomain", "");
        values.put("activesyncUsername", "");
        values.put("activesyncPassword", "");
        values.put("activesyncUseSsl", "true");
    }

    private Map<String, String> values;
}
