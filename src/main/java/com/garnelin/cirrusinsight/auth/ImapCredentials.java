/*
 * Keeps the incoming and outgoing server settings of an IMAP account as strings in a map, with
 * every supported key preset by the constructor. getValue therefore returns a non-null string for
 * each supported key unless setValue stored null. Ports and flags are text too, for example "" for
 * a port and "true" for SSL until set. Any unsupported key makes getValue or setValue throw
 * IllegalArgumentException.
 */
package com.garnelin.cirrusinsight.auth;

import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.util.HashMap;
import java.util.Map;

public class ImapCredentials implements Credentials {

    private Map<String, String> values = new HashMap<String, String>();

    public ImapCredentials() {
        initDefaults();
    }

    /**
     * Public, so calling it later resets every setting, passwords included, to these defaults. SSL
     * on both sides and outgoing authentication default to "true", and everything else to an empty
     * string.
     */
    public void initDefaults() {
        values.put("accountName", "");
        values.put("imapIncomingHost", "");
        values.put("imapIncomingUsername", "");
        values.put("imapIncomingPassword", "");
        values.put("imapIncomingPort", "");
        values.put("imapIncomingUseSsl", "true");
        values.put("imapOutgoingHost", "");
        values.put("imapOutgoingUsername", "");
        values.put("imapOutgoingPassword", "");
        values.put("imapOutgoingPort", "");
        values.put("imapOutgoingUseSsl", "true");
        values.put("imapOutgoingEnableAuth", "true");
    }

    /**
     * Every comparison runs because of |, and a null key throws NullPointerException.
     */
    public boolean isSupportedKey(String key) {
        return key.equals("accountName") |
                key.equals("imapIncomingHost") |
                key.equals("imapIncomingUsername") |
                key.equals("imapIncomingPassword") |
                key.equals("imapIncomingPort") |
                key.equals("imapIncomingUseSsl") |
                key.equals("imapOutgoingHost") |
                key.equals("imapOutgoingUsername") |
                key.equals("imapOutgoingPassword") |
                key.equals("imapOutgoingPort") |
                key.equals("imapOutgoingUseSsl") |
                key.equals("imapOutgoingEnableAuth");
    }

    @Override
    public String getValue(String key) {
        if (!isSupportedKey(key)) {
            throw new IllegalArgumentException("Unsupported key for this IMAP credentials object: " + key);
        }

        return values.get(key);
    }

    @Override
    public void setValue(String key, String value) {
        if (!isSupportedKey(key)) {
            throw new IllegalArgumentException("Unsupported key for this IMAP credentials object: " + key);
        }

        values.put(key, value);
    }

    @Override
    public EmailAccount.AccountType getAccountType() {
        return EmailAccount.AccountType.IMAP;
    }

    /**
     * Looks at the map rather than the supported list. Both hold the same twelve keys, since only
     * initDefaults and the guarded setValue write to the map.
     */
    @Override
    public boolean hasKey(String key) {
        return values.containsKey(key);
    }
}
