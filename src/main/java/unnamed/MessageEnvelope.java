/*
 * Element holding a message id and a MailMessage; clone and set are overridden only to return
 * MessageEnvelope, so calls can be chained without casts.
 */
package unnamed;

public final class MessageEnvelope extends DelegatingElement {

    @ColumnName private String id;
    @ColumnName private MailMessage message;

    @Override
    public MessageEnvelope clone() {
        return (MessageEnvelope) super.clone();
    }

    @Override
    public MessageEnvelope set(String columnName, Object value) {
        return (MessageEnvelope) super.set(columnName, value);
    }

    public MessageEnvelope setMessage(MailMessage message) {
        this.message = message;
        return this;
    }
}
