/*
 * Reads a small JSON status object (count, cached flag, checksum) from an Android JsonReader
 * stream, and gives subclasses helpers that turn streamed values into org.json JSONObject and
 * JSONArray trees. readObject and readArray call each other for nested values, and both route
 * booleans through readBoolean and numbers through readNumber. The fields are filled only by read.
 * write produces no output and reports false.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrmStreamObject implements CrmObject.FromJson, CrmObject.ToJson {
    private static final String COUNT = "count";
    public static final String CACHED = "cached";
    private static final String CHECKSUM = "checksum";

    private int count;
    private boolean cached;
    private long checksum;

    /**
     * Accepts a real boolean, or a string that counts as true only when it is exactly "1", so
     * "true" gives false. Any other token, including null or a number, is skipped and read as
     * false.
     */
    public static boolean readBoolean(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.BOOLEAN) {
            return reader.nextBoolean();
        } else if (token == JsonToken.STRING) {
            final String value = reader.nextString();
            return value != null && value.equalsIgnoreCase("1");
        } else {
            reader.skipValue();
            return false;
        }
    }

    /**
     * A NUMBER token is read as its literal text and narrowed to the smallest type that fits: "42"
     * gives Integer, "3000000000" overflows int and gives Long, and "1.5" fails both and gives
     * Double.
     */
    private static Object readNumber(JsonReader reader) throws IOException {
        final String text = reader.nextString();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // not an int, try wider types
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // not a long, read as decimal
        }
        return Double.parseDouble(text);
    }

    public int getCount() {
        return count;
    }

    public boolean isCached() {
        return cached;
    }

    /**
     * Keys that are absent leave their fields at earlier values, and unknown keys are skipped.
     * Returns true once the whole object has been consumed.
     */
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals(COUNT)) {
                count = reader.nextInt();
            } else if (key.equals(CACHED)) {
                cached = readBoolean(reader);
            } else if (key.equals(CHECKSUM)) {
                checksum = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return true;
    }

    /**
     * Nested arrays and nulls fall to skipValue and are left out, so the result can be shorter
     * than the source array.
     */
    protected JSONArray readArray(JsonReader reader) throws IOException {
        final JSONArray array = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();

            if (token == JsonToken.BOOLEAN) {
                array.put(readBoolean(reader));
            } else if (token == JsonToken.NUMBER) {
                array.put(readNumber(reader));
            } else if (token == JsonToken.STRING) {
                array.put(reader.nextString());
            } else if (token == JsonToken.BEGIN_OBJECT) {
                array.put(readObject(reader));
            } else {
                reader.skipValue();
            }

        }
        reader.endArray();
        return array;
    }

    /**
     * Returns null unless the reader is at an object. A JSON null is consumed, but any other token
     * is left in place for the caller.
     */
    protected JSONObject readObject(JsonReader reader) throws IOException {
        final JSONObject object;
        JsonToken token = reader.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            object = new JSONObject();
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                token = reader.peek();

                try {
                    if (token == JsonToken.BOOLEAN) {
                        object.put(name, readBoolean(reader));
                    } else if (token == JsonToken.NUMBER) {
                        object.put(name, readNumber(reader));
                    } else if (token == JsonToken.STRING) {
                        object.put(name, reader.nextString());
                    } else if (token == JsonToken.BEGIN_OBJECT) {
                        object.put(name, readObject(reader));
                    } else if (token == JsonToken.BEGIN_ARRAY){
                        object.put(name, readArray(reader));
                    } else {
                        reader.skipValue();
                    }
                } catch (JSONException e) {
                    // A value that JSONObject.put rejects is dropped with a stack trace, and the
                    // remaining members are still read.
                    e.printStackTrace();
                }
            }
            reader.endObject();
        } else {
            object = null;
            if (token == JsonToken.NULL) {
                reader.nextNull();
            }
        }

        return object;
    }

    /**
     * Any non-string token, null included, is skipped, so exactly one value is consumed either
     * way.
     */
    protected String readString(JsonReader reader) throws IOException {
        final String value;
        if (reader.peek() == JsonToken.STRING) {
            value = reader.nextString();
        } else {
            value = null;
            reader.skipValue();
        }
        return value;
    }

    @Override
    public boolean write(JsonWriter writer) throws IOException {
        return false;
    }
}
