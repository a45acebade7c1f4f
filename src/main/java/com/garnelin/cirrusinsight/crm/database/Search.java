/*
 * Holds one page of search results from a streamed JSON response. read keeps the "results" object
 * as a raw JSONObject alongside paging fields. toJson writes the same keys, and the Search(String)
 * constructor rebuilds an object from that text, so a Search can be stored as a string and
 * restored. getResults turns the raw object into a map from each key to a Result, which builds
 * Column and SearchRecord lists, with each record holding Field name/value pairs. The nested
 * classes are inner, not static, so each instance keeps a reference to the enclosing object.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends CrmStreamObject {

	private JSONObject results;
	private String query;
	private String type;
	private int count;
	private int page;
	private boolean more;
	private int pageSize;
	private String checksum;
	
	public static final String TYPE_PERSON = "person";
    public static final String TYPE_UNIVERSAL = "universal";

	private static final String TYPE = "type";
	private static final String RESULTS = "results";
	private static final String QUERY = "q";
	private static final String CHECKSUM = "checksum";

	public static final String COUNT = "count";
	public static final String PAGE = "page";
	public static final String MORE = "more";
	public static final String PAGE_SIZE = "pgsize";
	private static final String SEPARATOR = ",";

    /**
     * Case-insensitive match against "person" or "universal"; returns false for null.
     */
    public static boolean isCustom(String type) {
        return Search.TYPE_PERSON.equalsIgnoreCase(type) ||
                Search.TYPE_UNIVERSAL.equalsIgnoreCase(type);
    }
	
	public Search() {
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
	 * Builds a new map from the stored JSON on every call, and returns an empty map when results
	 * is null.
	 */
	public Map<String, Result> getResults() {
		return getResults(results);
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
			// Any non-object value, such as null or an array, clears results and is skipped so the
			// reader stays aligned.
			if (name.equals(RESULTS)) {
				JsonToken token = reader.peek();
				if (token == JsonToken.BEGIN_OBJECT) {
					results = readObject(reader);
				} else {
					results = null;
					reader.skipValue();
				}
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
	
	/**
	 * In org.json, putting a null value removes the key, so null results, query, type or checksum
	 * are simply left out of the output.
	 */
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put(RESULTS, results);
			jsonObject.put(QUERY, query);
			jsonObject.put(TYPE, type);
			jsonObject.put(COUNT, count);
			jsonObject.put(PAGE, page);
			jsonObject.put(MORE, more);
			jsonObject.put(PAGE_SIZE, pageSize);
			jsonObject.put(CHECKSUM, checksum);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
	
	@Override
	public String toString() {
		return toJson().toString();
	}
	
	/**
	 * A null string or malformed JSON leaves every field at its default (the error is printed).
	 * optString returns "" for missing keys, so a query, type or checksum that was null when
	 * serialized comes back as an empty string.
	 */
	public Search(String jsonString) {
		if (jsonString != null) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				this.results = jsonObject.optJSONObject(RESULTS);
				this.query = jsonObject.optString(QUERY);
				this.type = jsonObject.optString(TYPE);
				this.count = jsonObject.optInt(COUNT, 0);
				this.page = jsonObject.optInt(PAGE, 0);
				this.more = jsonObject.optBoolean(MORE);
				this.pageSize = jsonObject.optInt(PAGE_SIZE, 0);
				this.checksum = jsonObject.optString(CHECKSUM);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Entries whose value is not a JSON object are dropped. The result is a HashMap, so the key
	 * order of the JSON is not kept.
	 */
	private Map<String, Result> getResults(JSONObject json) {
		Map<String, Result> result = new HashMap<String, Result>();
		if (json != null) {
			Iterator<String> iter = json.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject jsonObject = json.optJSONObject(key);
				if (jsonObject != null) {
					result.put(key, new Result(jsonObject));
				}
			}
		}
		return result;
	}
	
	public class Result {
		private List<SearchRecord> records;
		private List<Column> columns;
		private int count;
		private boolean more;

		private static final String RECORDS = "records";
		private static final String COLUMNS = "columns";
		

		/**
		 * count defaults to 0 and more to false when absent; COUNT and MORE are the outer Search
		 * keys. With a null json, both lists stay null.
		 */
		public Result(JSONObject json) {
			if (json != null) {
				this.records = getRecords(json.optJSONArray(RECORDS));
				this.columns = getColumns(json.optJSONArray(COLUMNS));
				this.count = json.optInt(COUNT, 0);
				this.more = json.optBoolean(MORE);
			}
		}
		
		public List<Column> getColumns() {
			return columns;
		}

		public int getCount() {
			return count;
		}

		public List<SearchRecord> getRecords() {
			return records;
		}

		public boolean hasMore() {
			return more;
		}
		
		/**
		 * One Column per array entry, kept in array order.
		 */
		private List<Column> getColumns(JSONArray array) {
			List<Column> list = new ArrayList<Column>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.optJSONObject(i);
				list.add(new Column(jsonObject));
			}
			return list;
		}
		
		private List<SearchRecord> getRecords(JSONArray array) {
			List<SearchRecord> list = new ArrayList<SearchRecord>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.optJSONObject(i);
				list.add(new SearchRecord(jsonObject));
			}
			return list;
		}

		public class SearchRecord {
			List<Field> fields;

			public SearchRecord(JSONObject json) {
				if (json != null) {
					// A record's fields come from its "columns" array, the same key Result uses
					// for its column list.
					this.fields = getFields(json.optJSONArray(COLUMNS));
				}
			}

			public List<Field> getFields() {
				return fields;
			}
			
			private List<Field> getFields(JSONArray array) {
				List<Field> list = new ArrayList<Field>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.optJSONObject(i);
					list.add(new Field(jsonObject));
				}
				return list;
			}

			public class Field {
				private String fieldNameOrPath;
				private String value;

				public static final String FIELD_NAME_OR_PATH = "fieldNameOrPath";
				public static final String VALUE = "value";

				/**
				 * optString yields an empty string, not null, for a missing name or value.
				 */
				public Field(JSONObject json) {
					if (json != null) {
						this.fieldNameOrPath = json
								.optString(FIELD_NAME_OR_PATH);
						this.value = json.optString(VALUE);
					}
				}

				public String getFieldNameOrPath() {
					return fieldNameOrPath;
				}

				public String getValue() {
					return value;
				}
			}
		}
	}
}
