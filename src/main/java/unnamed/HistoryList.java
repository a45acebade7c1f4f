package unnamed;

import java.math.BigInteger;
import java.util.List;

/**
 * Represents a list of history records.
 */
public final class HistoryList extends DelegatingElement {

	// list of history records
	@ColumnName
	private List<HistoryRecord> history;

	// history ID
	@ColumnName
	@FieldBinding
	private BigInteger historyId;

	// page token to retrieve the next page of results
	@ColumnName
	private String nextPageToken;

	static {
		// Registers HistoryRecord's class info once, when this class loads.
		ClassInfo.register(HistoryRecord.class);
	}

	@Override
	public HistoryList clone() {
		return (HistoryList) super.clone();
	}

	/**
	 * @return History records
	 */
	public List<HistoryRecord> getHistory() {
		// Returns the field itself, not a copy.
		return history;
	}

	/**
	 * @return the history ID
	 */
	public BigInteger getHistoryId() {
		return historyId;
	}

	/**
	 * @return next page token
	 */
	public String getNextPageToken() {
		return nextPageToken;
	}

	@Override
	public HistoryList set(String fieldName, Object value) {
		return (HistoryList) super.set(fieldName, value);
	}
}
