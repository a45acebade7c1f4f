/*
 * A string key/value view of one account's settings, tagged with its account type and marked
 * Serializable.
 */
package com.garnelin.cirrusinsight.auth;

import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.io.Serializable;

public interface Credentials extends Serializable {

    String getValue(String key);
    void setValue(String key, String value);
    EmailAccount.AccountType getAccountType();
    boolean hasKey(String key);
}
