/*
 * Holds a configuration response: a checksum and a list of ConfigItem entries parsed in order from
 * the "objects" array, each through ConfigItem.read. A Config can be built empty, from a JSON
 * string through fromJson, or filled by streaming through read. setChecksum updates both the field
 * and the JSON data kept by CrmObject.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

public class Config extends CrmObject
        implements CrmObject.FromJson, CrmObject.CrmCache {
    private Collection<ConfigItem> objects;
    private String checksum;

    private static final String OBJECTS = "objects";

    public Config() { }

    /**
     * Returns null instead of throwing when jsonData fails to parse.
     */
    public static Config fromJson(String jsonData) {
        try {
            return new Config(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getChecksum() {
        return checksum;
    }

    public Collection<ConfigItem> getObjects() {
        return objects;
    }

    @Override
    public boolean read(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();

        while (jsonReader.hasNext()) {
            String fieldName = jsonReader.nextName();
            // Each "objects" key creates a new list, so a repeated key replaces the earlier list.
            // An empty array gives an empty list, and a missing key leaves objects null.
            if (fieldName.equals(OBJECTS)) {
                objects = new ArrayList<>();
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    ConfigItem object = new ConfigItem();
                    object.read(jsonReader);
                    objects.add(object);
                }
                jsonReader.endArray();
            } else if (fieldName.equals("checksum")) {
                checksum = jsonReader.nextString();
            } else {
                jsonReader.skipValue();
            }
        }

        jsonReader.endObject();
        return true;
    }

    /**
     * Keeps the field and the stored JSON in step, so getChecksum and the serialized form agree.
     */
    public void setChecksum(String checksum) {
        this.checksum = checksum;
        super.put("checksum", checksum);
    }

    private Config(String data) throws JSONException {
        super(data);
    }
}
