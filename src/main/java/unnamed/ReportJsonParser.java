/*
 * Turns a JSON stream into plain Java values by recursive descent: readValue peeks the next token
 * and, for objects and arrays, calls itself once per member, so any depth of nesting ends as
 * nested LinkedHashMaps and ArrayLists. ElementParser declares a hook for reading a single value.
 */
package unnamed;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads report JSON values: objects as maps, arrays as lists, numbers as strings' Double or Long. */
final class ReportJsonParser {
    /** Reads one value from the reader. */
    interface ElementParser {
        Object deserialize(JsonReader reader);
    }

    private ReportJsonParser() {
    }

    static Object readValue(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                // LinkedHashMap keeps the keys in the order they appear; a repeated key keeps its
                // last value.
                Map<String, Object> map = new LinkedHashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    map.put(reader.nextName(), readValue(reader));
                }
                reader.endObject();
                return map;
            case BEGIN_ARRAY:
                List<Object> list = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    list.add(readValue(reader));
                }
                reader.endArray();
                return list;
            case BOOLEAN:
                return reader.nextBoolean();
            case NUMBER:
                // Reading the number as text keeps its exact digits: "12" becomes Long 12, while
                // "1.5" or "1e3" become Double. An integer beyond long range makes Long.valueOf
                // throw NumberFormatException.
                String number = reader.nextString();
                return number.contains(".") || number.contains("e") || number.contains("E")
                        ? (Object) Double.valueOf(number) : (Object) Long.valueOf(number);
            case NULL:
                reader.nextNull();
                return null;
            default:
                return reader.nextString();
        }
    }
}
