/*
 * Join row placing a message in a folder, recording the message's uid within that folder and the
 * folder's type. One message can have several links, one for each folder it appears in. Both
 * foreign fields lack auto refresh, so after a query only their ids are filled until the caller
 * refreshes them.
 */
package com.garnelin.cirrusinsight.mail.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class FolderMessageLink {
    public static final String COLUMN_EMAIL_FOLDER = "emailFolder";
    public static final String COLUMN_FOLDER_TYPE = "folderType";
    public static final String COLUMN_EMAIL_MESSAGE = "emailMessage";
    public static final String COLUMN_UID = "uid";

    /**
     * Generated row id with no getter; rows are reached through their folder, message or uid
     * columns instead.
     */
    @DatabaseField(generatedId = true)
    private Long _id;

    @DatabaseField(columnName = COLUMN_UID)
    private String uid;

    @DatabaseField(columnName = COLUMN_FOLDER_TYPE)
    private int folderType;

    @DatabaseField(columnName = COLUMN_EMAIL_FOLDER, foreign = true)
    private EmailFolder emailFolder;

    @DatabaseField(columnName = COLUMN_EMAIL_MESSAGE, foreign = true)
    private EmailMessage emailMessage;

    /**
     * Required by ORMLite to build rows from query results.
     */
    public FolderMessageLink() {}

    /**
     * Fills every column except the generated id; the folder and message are stored by id, so they
     * should already be saved.
     */
    public FolderMessageLink(String uid, int folderType, EmailFolder folder,
                             EmailMessage message) {
        this.uid = uid;
        this.folderType = folderType;
        this.emailFolder = folder;
        this.emailMessage = message;
    }

    public EmailFolder getEmailFolder() {
        return emailFolder;
    }

    public EmailMessage getEmailMessage() {
        return emailMessage;
    }

    public int getFolderType() {
        return folderType;
    }

    public String getUid() {
        return uid;
    }

    public void setEmailFolder(EmailFolder emailFolder) {
        this.emailFolder = emailFolder;
    }

    public void setEmailMessage(EmailMessage emailMessage) {
        this.emailMessage = emailMessage;
    }

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

}
