/*
 * Typed wrapper over DelegatingElement that exposes the annotated message field; clone and set
 * narrow their return types by casting.
 */
package unnamed;

public final class MessageRequest extends DelegatingElement {
    @ColumnName private MailMessage message;

    @Override
    public MessageRequest clone() {
        return (MessageRequest) super.clone();
    }

    public MailMessage getMessage() {
        return message;
    }

    @Override
    public MessageRequest set(String name, Object value) {
        return (MessageRequest) super.set(name, value);
    }
}
