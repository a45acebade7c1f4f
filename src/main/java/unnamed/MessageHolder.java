package unnamed;

/**
 * Element carrying one mail message field; clone and set narrow the parent's return type for
 * chaining.
 */
public final class MessageHolder extends DelegatingElement {

    @ColumnName
    private MailMessage message;

    public MessageHolder() {
    }

    @Override
    public MessageHolder clone() {
        // The cast needs the parent to return an instance of this class.
        return ((MessageHolder) super.clone());
    }

    public MailMessage getMessage() {
        return message;
    }

    @Override
    public MessageHolder set(final String s, final Object o) {
        return ((MessageHolder) super.set(s, o));
    }
}
