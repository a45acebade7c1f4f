package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that parses a list of items out of
 * {@link android.util.JsonReader} objects.
 * 
 * @param <T>
 *            extends {@link com.garnelin.cirrusinsight.crm.database.CrmObject.FromJson}
 *            interface
 */
public class CrmStreamList<T extends CrmObject.FromJson> implements
		CrmObject.FromJson {

	private List<T> list = new ArrayList<T>();
	
	/** Key for JSON array in JSON object. */
	private String jsonArrayKey;
	
	private Class<T> crmStreamObjectClass;

	/**
	 * Public constructor.
	 * 
	 * @param crmStreamObjectClass
	 *            type of T object class to parse array items as
	 * @param jsonArrayKey
	 *            key for JSON array in JSON object
	 */
	public CrmStreamList(Class<T> crmStreamObjectClass, String jsonArrayKey) {
		super();
		this.crmStreamObjectClass = crmStreamObjectClass;
		this.jsonArrayKey = jsonArrayKey;
	}

	public void addItem(T item) {
		list.add(item);
	}

	public List<T> getItems() {
		return list;
	}

	/**
	 * Returns a ArrayList<String> of all the items in the list serialized as
	 * JSON.
	 * 
	 * @return List<String> of serialized JSON items
	 */
	public ArrayList<String> getJsonStringArray() {
		// The format of each string depends on T.toString(). ConfigSection, for example, leaves
		// out its fields.
		ArrayList<String> arrayList = new ArrayList<String>(list.size());
		for (T obj : list) {
			arrayList.add(obj.toString());
		}
		return arrayList;
	}

	@Override
	public boolean read(JsonReader jr) throws IOException {
		// Only the array under jsonArrayKey is parsed, and all other keys are skipped. If the key
		// is absent, the list is left unchanged. Parsed items are appended, so a second read()
		// adds to the first result. T must have an accessible no-arg constructor for
		// newInstance().
		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();
			if (name.equals(jsonArrayKey)) {
				jr.beginArray();
				while (jr.hasNext()) {
					T object = null;
					try {
						object = crmStreamObjectClass.newInstance();
						if (object.read(jr))
							list.add(object);
					} catch (Exception e) {
						/*
						 * Calling newInstance() on a Class object can throw
						 * exceptions. Print stack and skip items that cannot
						 * be instantiated; a failure inside read() leaves the
						 * reader position unknown, so it is passed on.
						 */
						e.printStackTrace();
						if (object != null)
							throw new IOException(e);
						jr.skipValue();
					}
				}
				jr.endArray();
			} else
				jr.skipValue();
		}
		jr.endObject();
		return true;
	}
}
