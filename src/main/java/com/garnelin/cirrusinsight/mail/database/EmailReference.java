/*
 * Maps a message id to the id of the root message of its thread, with one row per message because
 * messageId is the primary key.
 */
package com.garnelin.cirrusinsight.mail.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class EmailReference {
    public static final String COLUMN_MESSAGE_ID = "messageId";
    public static final String COLUMN_THREAD_ROOT = "threadRoot";

    @DatabaseField(columnName = COLUMN_MESSAGE_ID, id = true)
    private String messageId;

    @DatabaseField(columnName = COLUMN_THREAD_ROOT)
    private String threadRoot;

    /**
     * No-argument constructor used by ORMLite when it builds rows from query results.
     */
    public EmailReference() {}

    /**
     * The second argument is stored as the thread root.
     */
    public EmailReference(String messageId, String referenceId) {
        this.messageId = messageId;
        this.threadRoot = referenceId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getThreadRoot() {
        return threadRoot;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setThreadRoot(String threadRoot) {
        this.threadRoot = threadRoot;
    }

}
