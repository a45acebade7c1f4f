/*
 * Data model of one history entry whose annotated fields hold its id and the lists of changed
 * messages and labels. clone and set return the inherited results cast to HistoryRecord, so
 * callers keep the concrete type.
 */
package unnamed;

import java.math.BigInteger;
import java.util.List;

/** One change of a mailbox's history: messages added or deleted, labels added or removed. */
public final class HistoryRecord extends DelegatingElement {
    /**
     * BigInteger holds ids of any size, including values beyond the long range.
     */
    @ColumnName
    @FieldBinding
    private BigInteger id;
    @ColumnName
    private List<MailMessage> messages;
    @ColumnName
    private List<MessageHolder> messagesAdded;
    @ColumnName
    private List<MessageRequest> messagesDeleted;
    @ColumnName
    private List<LabelledMessage> labelsAdded;
    @ColumnName
    private List<EmailLabelsMessage> labelsRemoved;

    @Override
    public HistoryRecord clone() {
        return (HistoryRecord) super.clone();
    }

    @Override
    public HistoryRecord set(String name, Object value) {
        return (HistoryRecord) super.set(name, value);
    }

    /**
     * Each getter returns the stored field itself, not a copy; a field that was never set stays
     * null.
     */
    public BigInteger getId() {
        return id;
    }

    public List<MailMessage> getMessages() {
        return messages;
    }

    public List<MessageHolder> getMessagesAdded() {
        return messagesAdded;
    }

    public List<MessageRequest> getMessagesDeleted() {
        return messagesDeleted;
    }

    public List<LabelledMessage> getLabelsAdded() {
        return labelsAdded;
    }

    public List<EmailLabelsMessage> getLabelsRemoved() {
        return labelsRemoved;
    }
}
