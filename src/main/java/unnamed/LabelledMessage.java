package unnamed;

import java.util.List;

import lombok.Getter;

/**
 * Represents a message that has been labelled with a group
 * of identifiers.
 */
public final class LabelledMessage extends DelegatingElement {

	/**
	 * The labels that are attached to the specified message.
	 */
	@Getter
	@ColumnName
	private List<String> labelIds;
	
	/**
	 * The message which has a label relation.
	 */
	@Getter
	@ColumnName
	private MailMessage message;
	
	/**
	 * Invokes the default clone behaviour on the label.
	 */
	@Override
	public LabelledMessage clone() {
		// Narrows the return type so callers get a LabelledMessage without casting.
		return (LabelledMessage)super.clone();
	}
	
	/**
	 * Sets a field of the labelled message and returns the message.
	 */
	@Override
	public LabelledMessage set(String fieldName, Object value) {
		// Returns this type so that chained set calls keep the LabelledMessage type.
		return (LabelledMessage)super.set(fieldName, value);
	}
}
