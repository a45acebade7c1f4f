package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import com.j256.ormlite.field.DatabaseField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of task results for a filter, read from a JSON stream. The task records are not a
 * database column, so after loading from the database only the comma-joined ids in taskIds are
 * available and getTasks() stays null until read() runs.
 */
public class TaskList extends CrmStreamObject {
	public static final String FILTER_TODAY = "today";
	public static final String FILTER_TOMORROW = "tomorrow";
	public static final String FILTER_NEXT_7_DAYS = "next_7_days";
	public static final String FILTER_OVERDUE = "overdue";
	public static final String FILTER_RECENTLY_COMPLETED = "recently_completed";
	public static final String FILTER_NEXT_7_DAYS_OVERDUE = "next_7_days_overdue";
	public static final String FILTER_TODAY_OVERDUE = "today_overdue";
	public static final String COUNT = "count";
	public static final String PAGE = "page";
	public static final String MORE = "more";
	public static final String PAGE_SIZE = "pgsize";
	
	// Database field names
	static final String COLUMN_ID = "_id";
	static final String COLUMN_FILTER = "filter";
	static final String COLUMN_COUNT = "count";
	static final String COLUMN_PAGE = "page";
	static final String COLUMN_MORE = "more";
	static final String COLUMN_TASKS = "tasks";
	static final String COLUMN_PAGE_SIZE = "pageSize";
	static final String COLUMN_CHECKSUM = "checksum";
	
	// JSON constants
	private static final String TASKS = "tasks";
	private static final String CHECKSUM = "checksum";
	private static final String SEPARATOR = ",";
	
	@DatabaseField(columnName = COLUMN_ID, generatedId = true)
	private Long _id;
	@DatabaseField(columnName = COLUMN_FILTER)
	private String filter;
	@DatabaseField(columnName = COLUMN_COUNT)
	private int count;
	@DatabaseField(columnName = COLUMN_PAGE)
	private int page;
	@DatabaseField(columnName = COLUMN_MORE)
	private boolean more;
	@DatabaseField(columnName = COLUMN_TASKS)
	private String taskIds;
	@DatabaseField(columnName = COLUMN_PAGE_SIZE)
	private int pageSize;
	@DatabaseField(columnName = COLUMN_CHECKSUM)
	private String checksum;
	private List<Record> tasks;
	
	public String getChecksum() {
		return checksum;
	}
	
	@Override
	public int getCount() {
		return count;
	}
	
	public String getFilter() {
		return filter;
	}
	
	public Long getId() {
		return _id;
	}
	
	public int getPage() {
		return page;
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	/**
	 * Splits the stored comma-joined ids. Returns an empty list when taskIds is null, which
	 * is its state until tasks are read or loaded, or when it is empty.
	 */
	public List<String> getTaskIds() {
		final List<String> ids = new ArrayList<String>();
		if (taskIds != null && taskIds.length() > 0) {
			final String[] idArray = taskIds.split(",");
			for (int i = 0; i < idArray.length; i++) {
				ids.add(idArray[i]);
			}
		}
		return ids;
	}
	
	public List<Record> getTasks() {
		return tasks;
	}
	
	public boolean hasMore() {
		return more;
	}
	
	@Override
	public boolean read(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			final String name = reader.nextName();
			if (name.equals(TASKS)) {
				// taskIds is rebuilt from the parsed records at once so the persisted column
				// always matches them. For example, records with ids a, b and c give "a,b,c".
				tasks = readTasks(reader);
				taskIds = getIds(tasks);
			}
			else if (name.equals(COUNT)) {
				count = reader.nextInt();
			}
			else if (name.equals(PAGE)) {
				page = reader.nextInt();
			}
			else if (name.equals(MORE)) {
				more = readBoolean(reader);
			}
			else if (name.equals(PAGE_SIZE)) {
				pageSize = reader.nextInt();
			}
			else if (name.equals(CHECKSUM)) {
				checksum = reader.nextString();
			}
			else {
				// Unknown keys are skipped so that added server fields don't stop parsing.
				reader.skipValue();
			}
		}
		reader.endObject();
		// Always reports success. Malformed input surfaces as an IOException from the reader
		// instead.
		return true;
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
	}
	
	public void setId(Long id) {
		this._id = id;
	}
	
	/**
	 * Extracts the record ids from the list of task records.
	 * @param accounts A list of task records.
	 * @return A comma delimited string of record ids.
	 */
	private String getIds(List<Record> accounts) {
		final StringBuilder ids = new StringBuilder();
		for (Record a : accounts) {
			// The separator goes only between ids, so there is never a leading or trailing comma.
			if (ids.length() > 0) {
				ids.append(SEPARATOR);
			}
			ids.append(a.getRecordId());
		}
		return ids.toString();
	}
	
	/**
	 * Reads the tasks portion of a task list object.
	 * @param reader A JSON reader whose cursor has been advanced to the start of the 'tasks'
	 * array.
	 * @return A list of {@code Record} objects.
	 * @throws IOException
	 */
	private List<Record> readTasks(JsonReader reader) throws IOException {
		final List<Record> tasks = new ArrayList<Record>();
		// Consumes the whole array through endArray, so the caller's loop can continue with the
		// next name.
		reader.beginArray();
		while (reader.hasNext()) {
			final Record t = new Record();
			t.read(reader);
			tasks.add(t);
		}
		reader.endArray();
		return tasks;
	}
}
