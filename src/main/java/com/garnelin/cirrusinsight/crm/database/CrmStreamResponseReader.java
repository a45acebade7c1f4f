/*
 * Unwraps a response object by finding one named member and streaming it into a freshly created
 * item of the given class, which getItem then returns. A checksum string beside that member goes
 * to items that are CrmCache, and all other members are skipped.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;

import java.io.IOException;

public class CrmStreamResponseReader<T extends CrmObject.FromJson> implements CrmObject.FromJson {
    private final Class<T> itemClass;
    private final String key;
    private T item;

    public CrmStreamResponseReader(Class<T> itemClass, String key) {
        this.itemClass = itemClass;
        this.key = key;
    }

    public T getItem() {
        return item;
    }

    @Override
    public boolean read(JsonReader reader) throws IOException {
        // use reflection to create new instance of the object
        try {
            // Needs a public no-argument constructor. If creation fails, read returns false before
            // touching the reader. Each call replaces the previous item.
            item = itemClass.newInstance();
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            return false;
        }

        // parse out the JSON response
        reader.beginObject();
        while (reader.hasNext()) {
            final String key = reader.nextName();
            if (this.key.equals(key)) {
                // this is the object we want; parse it
                item.read(reader);
            } else if (key.equals("checksum") && item instanceof CrmObject.CrmCache) {
                ((CrmObject.CrmCache) item).setChecksum(reader.nextString());
            } else {
                // ignore everything else
                reader.skipValue();
            }
        }
        reader.endObject();
        return true;
    }
}
