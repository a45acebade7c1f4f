/*
 * Holds a cached menu layout as JSON array text with its checksum, stored with a generated id.
 * getOptions turns each array element into a RecordOption on first use and keeps the list.
 * toString writes layout and checksum through put before calling the inherited toString.
 */
package com.garnelin.cirrusinsight.crm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@DatabaseTable
public class RecordMenu extends CrmObject implements CrmObject.CrmCache {
    static final String COLUMN_ID = "id";
    static final String COLUMN_CHECKSUM = "checksum";
    static final String COLUMN_LAYOUT = "layout";
    private static final String LAYOUT = "layout";
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private long _id;
    @DatabaseField(columnName = COLUMN_CHECKSUM)
    private String checksum;
    @DatabaseField(columnName = COLUMN_LAYOUT)
    private String layout;

    /**
     * Not persisted; built from layout by getOptions and reused on later calls.
     */
    private List<RecordOption> options;

    public RecordMenu() {
    }

    /**
     * On unparseable text this returns an empty menu rather than null, so callers get an empty
     * options list.
     */
    public static RecordMenu fromJson(String jsonString) {
        try {
            return new RecordMenu(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return new RecordMenu();
        }
    }

    @Override
    public String getChecksum() {
        return checksum;
    }

    public long getId() {
        return _id;
    }

    /**
     * Each array element is read as a string and parsed separately. A failing element ends the
     * loop but keeps the options added before it.
     */
    public List<RecordOption> getOptions() {
        if (options == null) {
            options = new ArrayList<RecordOption>();
            if (layout != null) {
                try {
                    JSONArray layoutArray = new JSONArray(layout);
                    int length = layoutArray.length();
                    for (int i = 0; i < length; i++) {
                        options.add(RecordOption.fromJson(layoutArray.getString(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return options;
    }

    @Override
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    @Override
    public String toString() {
        put(LAYOUT, layout);
        put(COLUMN_CHECKSUM, checksum);
        return super.toString();
    }

    /**
     * Relies on the inherited string constructor for parsing, then reads the two keys through
     * getString.
     */
    private RecordMenu(String jsonString) throws JSONException {
        super(jsonString);
        layout = getString(LAYOUT);
        checksum = getString(COLUMN_CHECKSUM);
    }
}
