/*
 * Holds the details of a call to be logged against a record: the record and account ids and names,
 * the phone number and a time value, all set only by the constructor and exposed through getters.
 */
package com.garnelin.cirrusinsight.crm.database;

import java.io.Serializable;

/**
 * Default Java serialization writes all six fields, since each is a String or a long.
 */
public class LogCallInfo implements Serializable {

    private String recordId;
    private String name;
    private String number;
    private String accountId;
    private String accountName;
    private long time;

    public LogCallInfo(String recordId, String name, String number, String accountId, String accountName,
                                                                                                                long time) {
        this.recordId = recordId;
        this.name = name;
        this.number = number;
        this.accountId = accountId;
        this.accountName = accountName;
        this.time = time;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getRecordId() {
        return recordId;
    }

    public long getTime() {
        return time;
    }
}
