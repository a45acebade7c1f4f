package com.garnelin.cirrusinsight.mail.activesync;

import java.nio.charset.StandardCharsets;

public class EasMail {
    // Indicates the AirSyncBase format, plain text
    public static final int BODY_TYPE_PLAIN_TEXT = 1;

    // Indicates the AirSyncBase format, html
    public static final int BODY_TYPE_HTML = 2;

    // Indicates the AirSyncBase format, compressed rtf
    public static final int BODY_TYPE_RTF = 3;

    // Indicates the AirSyncBase format, mime
    public static final int BODY_TYPE_MIME = 4;

    // Operation type, one of the ActiveSyncInterface.OPERATION_* values
    private int operationType;

    // Server id used to uniquely identify the item in the remote store
    private String serverId;

    // Resolution id given as part of the item create request
    private String clientId;

    // Indicates the size of the item's body
    private int estimatedBodySize;

    // Indicates whether the recipient has read the item
    private boolean isRead;

    // Contains one of the predefined body types
    private int bodyType;

    // Indicates the date the item was received
    private String receivedDate;

    private String from;
    private String to;
    private String displayTo;
    private byte[] subject;
    private String cc;
    private String replyTo;
    private String bcc;

    private byte[] body;

    private EasAttachment[] attachmentList;
    private int attachmentCount;
    private String searchLongId;
    private boolean isFlagged;
    private boolean isImportant;

    public EasMail() {
        // used to read data from object marshalled from native code
    }

    public int getAttachmentCount() {
        return attachmentCount;
    }

    public EasAttachment[] getAttachmentList() {
        return attachmentList;
    }

    public String getBcc() {
        return bcc;
    }

    public String getBody() {
        return (body != null ? new String(body, StandardCharsets.UTF_8) : null);
    }

    public int getBodyType() {
        return bodyType;
    }

    public String getCc() {
        return cc;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDisplayTo() {
        return displayTo;
    }

    public int getEstimatedBodySize() {
        return estimatedBodySize;
    }

    public String getFrom() {
        return from;
    }

    public int getOperationType() {
        return operationType;
    }

    public String getReceivedDate() {
        return receivedDate;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getSearchLongId() {
        return searchLongId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getSubject() {
        return (subject != null ? new String(subject, StandardCharsets.UTF_8) : null);
    }

    public String getTo() {
        return to;
    }

    public boolean isFlagged() {
        return isFlagged;
    }

    public boolean isImportant() {
        return isImportant;
    }

    public boolean isRead() {
        return isRead;
    }

    public static native void init();

    static {
        EasMail.init();
    }
}
