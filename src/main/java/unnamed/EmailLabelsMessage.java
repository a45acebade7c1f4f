package unnamed;

import java.util.List;

/**
 * A mail message together with a list of label IDs.
 */
public final class EmailLabelsMessage extends DelegatingElement {

    @ColumnName
    private MailMessage message;
    @ColumnName
    private List<String> labelIds;

    /**
     * The cast throws ClassCastException unless the superclass returns an EmailLabelsMessage.
     */
    @Override
    public EmailLabelsMessage clone() {
        return (EmailLabelsMessage) super.clone();
    }

    /**
     * Gets the list of label IDs.
     *
     * @return List of label IDs.
     */
    public List<String> getLabelIds() {
        return labelIds;
    }

    /**
     * Gets the mail message.
     *
     * @return The mail message.
     */
    public MailMessage getMessage() {
        return message;
    }

    /**
     * Narrows the return type so set calls chain on this class.
     */
    @Override
    public EmailLabelsMessage set(String name, Object value) {
        return (EmailLabelsMessage) super.set(name, value);
    }

}
