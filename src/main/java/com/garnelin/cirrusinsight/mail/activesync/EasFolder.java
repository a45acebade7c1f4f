/*
 * Read-only folder record: five private fields with getters and no setters. A static initializer
 * calls the native init, and because this class loads no library, activesync must already be
 * loaded.
 */
package com.garnelin.cirrusinsight.mail.activesync;

public class EasFolder {

    private String displayName;
    private int folderType;
    private int operationType;
    private String parentId;
    private String serverId;

    public String getDisplayName() {
        return displayName;
    }

    public int getFolderType() {
        return folderType;
    }

    public int getOperationType() {
        return operationType;
    }

    public String getParentId() {
        return parentId;
    }

    public String getServerId() {
        return serverId;
    }

    public static native void init();

    static {
        init();
    }
}
