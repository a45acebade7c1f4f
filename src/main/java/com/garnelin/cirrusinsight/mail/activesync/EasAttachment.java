/*
 * Read-only attachment metadata: six private fields with getters but no setters or assigning
 * constructor, so their values only arrive from outside Java code. A static initializer calls the
 * native init when the class is first initialized.
 */
package com.garnelin.cirrusinsight.mail.activesync;

/**
 * MS EAS attachment data, populated by native code
 */
public class EasAttachment {

    private String contentId;
    private String displayName;
    private long estimatedSize;
    private String fileReference;
    private boolean isInline;
    private int method;

    public String getContentId() {
        return contentId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getEstimatedSize() {
        return estimatedSize;
    }

    public String getFileReference() {
        return fileReference;
    }

    public boolean isInline() {
        return isInline;
    }

    public int getMethod() {
        return method;
    }

    public native static void init();

    static {
        // This class loads no library itself, so init can only link once activesync is loaded, as
        // ActiveSyncInterface's static block does.
        EasAttachment.init();
    }
}
