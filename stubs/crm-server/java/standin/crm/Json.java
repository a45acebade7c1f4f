/*
 * Stand-in for the CRM server (https://<authority>/services/...), which can't be had.
 * Not the vendor's code: a small replacement written from what the app's client sends and reads.
 *
 * Json: small helpers over Gson's tree model.
 */
package standin.crm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

final class Json {

    /** Nulls are left out: the app's readers call nextString() and fail on a JSON null. */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {
    }

    static JsonElement parse(String text) {
        return JsonParser.parseString(text);
    }

    static String write(JsonElement element) {
        return GSON.toJson(element);
    }

    /** obj("a", 1, "b", "x") with nulls skipped. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    static JsonArray arr(Iterable<?> values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            JsonElement e = toElement(v);
            if (e != null) {
                a.add(e);
            }
        }
        return a;
    }

    static void put(JsonObject o, String key, Object value) {
        JsonElement e = toElement(value);
        if (e != null && !e.isJsonNull()) {
            o.add(key, e);
        }
    }

    static JsonElement toElement(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof String) {
            return new JsonPrimitive((String) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Iterable) {
            return arr((Iterable<?>) value);
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    static String str(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        return write(e);
    }

    static String str(JsonObject o, String key, String fallback) {
        String s = str(o, key);
        return s != null ? s : fallback;
    }

    static long num(JsonObject o, String key, long fallback) {
        String s = str(o, key);
        if (s == null) {
            return fallback;
        }
        try {
            return (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean bool(JsonObject o, String key, boolean fallback) {
        String s = str(o, key);
        if (s == null) {
            return fallback;
        }
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    static JsonObject objAt(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arrAt(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    static JsonObject objOrNew(JsonObject o, String key) {
        JsonObject child = objAt(o, key);
        if (child == null) {
            child = new JsonObject();
            o.add(key, child);
        }
        return child;
    }

    static JsonArray arrOrNew(JsonObject o, String key) {
        JsonArray child = arrAt(o, key);
        if (child == null) {
            child = new JsonArray();
            o.add(key, child);
        }
        return child;
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) {
            for (JsonElement e : a) {
                if (e != null && e.isJsonPrimitive()) {
                    out.add(e.getAsString());
                }
            }
        }
        return out;
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        if (a != null) {
            for (JsonElement e : a) {
                if (e != null && e.isJsonObject()) {
                    out.add(e.getAsJsonObject());
                }
            }
        }
        return out;
    }

    /**
     * The app's streaming readers read numbers inside records with nextInt(), so decimals there
     * break the whole reply. Every number below this point becomes a string.
     */
    static JsonElement numbersAsText(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            return p.isNumber() ? new JsonPrimitive(p.getAsString()) : p;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement c : e.getAsJsonArray()) {
                if (!c.isJsonNull()) {
                    out.add(numbersAsText(c));
                }
            }
            return out;
        }
        JsonObject out = new JsonObject();
        for (java.util.Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonNull()) {
                out.add(entry.getKey(), numbersAsText(entry.getValue()));
            }
        }
        return out;
    }

    /** Checksums are SHA-1 hex over the JSON text, so they change whenever the content does. */
    static String checksum(Object... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (Object p : parts) {
                String s = p instanceof JsonElement ? write((JsonElement) p) : String.valueOf(p);
                md.update(s.getBytes(StandardCharsets.UTF_8));
                md.update((byte) 0);
            }
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
