/*
 * Holds the fields of one mail message, each marked @ColumnName, on top of the DelegatingElement
 * base. Only threadId and raw have setters of their own. The clone and set overrides just cast the
 * base class result to MailMessage, so chained calls keep this type.
 */
package unnamed;

import java.math.BigInteger;
import java.util.List;

/** A Gmail message: ids, labels, snippet, history id, date, parsed payload or the raw RFC 822 text. */
public final class MailMessage extends DelegatingElement {
    /**
     * Every field has an object type, so an unset field reads as null, never as zero or false.
     */
    @ColumnName
    private String id;
    @ColumnName
    private String threadId;
    @ColumnName
    private List<String> labelIds;
    @ColumnName
    private String snippet;
    @ColumnName
    @FieldBinding
    private BigInteger historyId;
    @ColumnName
    @FieldBinding
    private Long internalDate;
    @ColumnName
    private MessagePart payload;
    @ColumnName
    private Integer sizeEstimate;
    /** The whole message, base64url encoded. */
    @ColumnName
    private String raw;

    @Override
    public MailMessage clone() {
        // Only narrows the return type; the copying itself is the base class's work.
        return (MailMessage) super.clone();
    }

    @Override
    public MailMessage set(String name, Object value) {
        // Returns MailMessage so calls chain, as in message.set(name, value).setRaw(text).
        return (MailMessage) super.set(name, value);
    }

    public String getId() {
        return id;
    }

    public String getThreadId() {
        return threadId;
    }

    public MailMessage setThreadId(String threadId) {
        this.threadId = threadId;
        return this;
    }

    public List<String> getLabelIds() {
        return labelIds;
    }

    public String getSnippet() {
        return snippet;
    }

    public BigInteger getHistoryId() {
        return historyId;
    }

    public Long getInternalDate() {
        return internalDate;
    }

    public MessagePart getPayload() {
        return payload;
    }

    public Integer getSizeEstimate() {
        return sizeEstimate;
    }

    public String getRaw() {
        return raw;
    }

    /**
     * Returns this, like setThreadId, for chaining.
     */
    public MailMessage setRaw(String raw) {
        this.raw = raw;
        return this;
    }
}
