/*
 * Holds one mail thread's history id, id, messages and snippet as annotated fields of a
 * DelegatingElement. The clone and set overrides only narrow the superclass results to GmailThread
 * by a cast.
 */
package unnamed;

import java.math.BigInteger;
import java.util.List;

public final class GmailThread extends DelegatingElement {
	static {
		ClassInfo.of(MailMessage.class);
	}

	@ColumnName
	@FieldBinding
	private BigInteger historyId;
	
	@ColumnName
	private String id;
	
	@ColumnName
	private List<MailMessage> messages;
	
	@ColumnName
	private String snippet;

	@Override
	public GmailThread clone() {
		return (GmailThread) super.clone();
	}
	
	public BigInteger getHistoryId() {
		return historyId;
	}

	public String getId() {
		return id;
	}

	public List<MailMessage> getMessages() {
		return messages;
	}

	@Override
	public GmailThread set(String fieldName, Object value) {
		return (GmailThread) super.set(fieldName, value);
	}
}
