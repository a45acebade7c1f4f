/*
 * Stores the tracked links of one message as the text of a JSON array, keyed by a guid.
 */
package com.garnelin.cirrusinsight.mail.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.CrashReporter;

@DatabaseTable
public class EmailTrackedLinks {
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_LINKS = "links";

    @DatabaseField(columnName = COLUMN_GUID, id = true)
    private String guid;

    @DatabaseField(columnName = COLUMN_LINKS)
    private String links;

    public String getGuid() {
        return guid;
    }

    /**
     * Parses the stored text on every call, so each call returns a new array; null text yields an
     * empty array, and text that does not parse is reported to CrashReporter and also yields an
     * empty array.
     */
    public JSONArray getLinks() {
        if (links == null) return new JSONArray();

        try {
            return new JSONArray(links);
        } catch (JSONException e) {
            CrashReporter.logException(e);
            return new JSONArray();
        }
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Serialises the array to JSON text immediately, so later changes to the passed array are not
     * stored; a null argument throws.
     */
    public void setLinks(JSONArray links) {
        this.links = links.toString();
    }
}
