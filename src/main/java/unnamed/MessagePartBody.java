package unnamed;

/** The body of a message part: its data (base64url) or the id of an attachment to fetch, and its size. */
public final class MessagePartBody extends DelegatingElement {
    @ColumnName
    private String attachmentId;
    @ColumnName
    private String data;
    @ColumnName
    private Integer size;

    @Override
    public MessagePartBody clone() {
        return (MessagePartBody) super.clone();
    }

    @Override
    public MessagePartBody set(String name, Object value) {
        return (MessagePartBody) super.set(name, value);
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getData() {
        return data;
    }

    public Integer getSize() {
        return size;
    }
}
