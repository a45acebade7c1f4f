/*
 * Parses a search response whose "results" value is an array of records, together with the query,
 * type, paging and checksum fields. Each array element is handed to Record.read, and the records
 * are kept in order. getRecordIds projects those records onto their ids. Unlike Search, no raw
 * JSON is kept and no serializer is provided.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchResults extends CrmStreamObject {

	private List<Record> records;
	private String query;
	private String type;
	private int count;
	private int page;
	private boolean more;
	private int pageSize;
	private String checksum;

	private static final String TYPE = "type";
	private static final String RESULTS = "results";
	private static final String QUERY = "q";
	private static final String CHECKSUM = "checksum";

	public static final String COUNT = "count";
	public static final String PAGE = "page";
	public static final String MORE = "more";
	public static final String PAGE_SIZE = "pgsize";
	private static final String SEPARATOR = ",";

	public SearchResults() {
	}

	/**
	 * Expects an array at the current position; Record.read is relied on to consume exactly one
	 * element per iteration so hasNext sees the next one.
	 */
	private List<Record> readResults(JsonReader reader) throws IOException {
		List<Record> list = new ArrayList<Record>();
		reader.beginArray();
		while (reader.hasNext()) {
			Record record = new Record();
			record.read(reader);
			list.add(record);
		}
		reader.endArray();
		return list;
	}

	public String getChecksum() {
		return checksum;
	}

	@Override
    public int getCount() {
		return count;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * Returns an empty array when no records were read; otherwise, ids follow list order, e.g.
	 * three records give a three-element array.
	 */
	public String[] getRecordIds() {
		int length = (records != null) ? records.size() : 0;
		String[] recordIds = new String[length];
		for (int i = 0; i < length; i++) {
			recordIds[i] = records.get(i).getRecordId();
		}
		return recordIds;
	}

	public List<Record> getRecords() {
		return records;
	}

	public String getType() {
		return type;
	}

	public boolean hasMore() {
		return more;
	}

	@Override
    public boolean read(JsonReader reader) throws IOException {
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(RESULTS)) {
				records = readResults(reader);
			} else if (name.equals(QUERY)) {
				query = reader.nextString();
			} else if (name.equals(TYPE)) {
				type = reader.nextString();
			} else if (name.equals(COUNT)) {
				count = reader.nextInt();
			} else if (name.equals(PAGE)) {
				page = reader.nextInt();
			} else if (name.equals(MORE)) {
				more = readBoolean(reader);
			} else if (name.equals(PAGE_SIZE)) {
				pageSize = reader.nextInt();
			} else if (name.equals(CHECKSUM)) {
				checksum = reader.nextString();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();

		return true;
	}
}
