/*
 * Turns a JSON stream into Java values. nextToken stores each token and its text in currentToken
 * and text, the state every other method reads. skipChildren and skipToKey move through the stream
 * without building values, while parse reads the first token lazily and recurses through
 * parseValue and parseObject. Each parse step ends on the last token of the value it read, so
 * array and object loops call nextToken to reach their next entry.
 */
package unnamed;

import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads JSON token by token (over Gson's JsonReader) and parses values into model classes: data
 * fields by name ({@link TypeInfo}), other names into an {@link ElementBase}'s extra entries,
 * numbers from JSON numbers or strings.
 */
public class JsonParser implements Closeable {
    private final JsonReader reader;
    private JsonToken2 currentToken;
    private String text;

    public JsonParser(Reader in) {
        this.reader = new JsonReader(in);
        this.reader.setLenient(true);
    }

    public JsonToken2 getCurrentToken() {
        return currentToken;
    }

    public String getText() {
        return text;
    }

    public JsonToken2 nextToken() throws IOException {
        switch (reader.peek()) {
            case BEGIN_ARRAY:
                reader.beginArray();
                return token(JsonToken2.START_ARRAY, "[");
            case END_ARRAY:
                reader.endArray();
                return token(JsonToken2.END_ARRAY, "]");
            case BEGIN_OBJECT:
                reader.beginObject();
                return token(JsonToken2.START_OBJECT, "{");
            case END_OBJECT:
                reader.endObject();
                return token(JsonToken2.END_OBJECT, "}");
            case NAME:
                return token(JsonToken2.FIELD_NAME, reader.nextName());
            case STRING:
                return token(JsonToken2.VALUE_STRING, reader.nextString());
            case NUMBER:
                // Numbers are read as text so no digits are lost, and the kind comes from the
                // text: "42" is an int token, while "4.2" or "4e2" is a float token.
                String number = reader.nextString();
                boolean integral = number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0;
                return token(integral ? JsonToken2.VALUE_NUMBER_INT : JsonToken2.VALUE_NUMBER_FLOAT, number);
            case BOOLEAN:
                boolean value = reader.nextBoolean();
                return token(value ? JsonToken2.VALUE_TRUE : JsonToken2.VALUE_FALSE, String.valueOf(value));
            case NULL:
                reader.nextNull();
                return token(JsonToken2.VALUE_NULL, "null");
            // Only the end of the document reaches here, leaving both token and text null.
            default:
                return token(null, null);
        }
    }

    private JsonToken2 token(JsonToken2 token, String text) {
        this.currentToken = token;
        this.text = text;
        return token;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /** Skips a whole object or array when on its start token. */
    public void skipChildren() throws IOException {
        if (currentToken == JsonToken2.START_OBJECT || currentToken == JsonToken2.START_ARRAY) {
            // depth counts open containers: from { on {"a":[1]} it goes 1, then 2 at [, 1 at ],
            // and 0 at }, ending on the matching end token; a scalar is a single token and needs
            // no skipping.
            int depth = 1;
            while (depth > 0) {
                JsonToken2 token = nextToken();
                if (token == JsonToken2.START_OBJECT || token == JsonToken2.START_ARRAY) {
                    depth++;
                } else if (token == JsonToken2.END_OBJECT || token == JsonToken2.END_ARRAY) {
                    depth--;
                } else if (token == null) {
                    throw new IOException("unexpected end of JSON input");
                }
            }
        }
    }

    public String skipToKey(String key) throws IOException {
        return skipToKey(Collections.singleton(key));
    }

    /**
     * Moves through the current object to the value of the first of the keys found and returns
     * that key, or returns null at the object's end.
     */
    public String skipToKey(Set<String> keys) throws IOException {
        // This steps past {; each round moves from a name to its value, and an unwanted value is
        // skipped whole so nextToken reaches the next name or the closing }.
        JsonToken2 token = startObjectOrArray();
        while (token == JsonToken2.FIELD_NAME) {
            String key = text;
            nextToken();
            if (keys.contains(key)) {
                // The current token is left on the found key's value, ready for parse.
                return key;
            }
            skipChildren();
            token = nextToken();
        }
        return null;
    }

    private JsonToken2 start() throws IOException {
        // The first token is read lazily, so a parser already moved by skipToKey parses from where
        // it stands.
        if (currentToken == null) {
            nextToken();
        }
        Preconditions.checkArgument(currentToken != null, "no JSON input found");
        return currentToken;
    }

    private JsonToken2 startObjectOrArray() throws IOException {
        JsonToken2 token = start();
        if (token == JsonToken2.START_OBJECT || token == JsonToken2.START_ARRAY) {
            token = nextToken();
        }
        return token;
    }

    @SuppressWarnings("unchecked")
    public <T> T parseAndClose(Class<T> dataClass) throws IOException {
        return (T) parse(dataClass, true);
    }

    /** Parses the value at the current token (the next one at the start) as the type. */
    public Object parse(Type dataType, boolean close) throws IOException {
        try {
            start();
            return parseValue(dataType, new ArrayList<Type>());
        } finally {
            if (close) {
                close();
            }
        }
    }

    private Object parseValue(Type type, List<Type> context) throws IOException {
        // The type is resolved against the enclosing types in context; a null type means untyped
        // and is parsed as Object.
        type = ClassInfo.resolve(context, type);
        Class<?> raw = type == null ? Object.class : ListConversions.getRawClass(context, type);
        switch (currentToken) {
            case START_ARRAY:
                // When ListConversions.isMapType holds, elements collect in an ArrayList and
                // ListConversions.toArray turns them into an array of the element's raw class;
                // untyped arrays stay ArrayList, and other types get ClassInfo.newCollection.
                boolean array = type != null && ListConversions.isMapType(type);
                Collection<Object> items = array || raw == Object.class ? new ArrayList<>() : ClassInfo.newCollection(type);
                Type itemType = array ? ListConversions.getMapValueType(type)
                        : raw == Object.class ? null : ListConversions.getElementType(type);
                // Each nextToken lands on an element's first token, and parseValue consumes that
                // element through its last token, so the loop stops at this array's own ].
                while (nextToken() != JsonToken2.END_ARRAY) {
                    items.add(parseValue(itemType, context));
                }
                return array ? ListConversions.toArray(items, ListConversions.getRawClass(context, itemType)) : items;
            case START_OBJECT:
                return parseObject(type, raw, context);
            case VALUE_TRUE:
            case VALUE_FALSE:
                return currentToken == JsonToken2.VALUE_TRUE;
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                // Untyped and Number targets keep the exact text as a BigDecimal, so "1e2" gives
                // 1E+2; other targets are converted by ClassInfo.parseValue.
                if (raw == Object.class || raw == Number.class) {
                    return new BigDecimal(text);
                }
                return ClassInfo.parseValue(raw, text);
            case VALUE_STRING:
                if (raw == Object.class || raw == String.class || raw == CharSequence.class) {
                    return text;
                }
                // A non-string target gets the string through ClassInfo.parseValue, the same
                // conversion that numbers use.
                return ClassInfo.parseValue(raw, text);
            case VALUE_NULL:
                return null;
            default:
                throw new IOException("unexpected JSON token " + currentToken);
        }
    }

    @SuppressWarnings("unchecked")
    private Object parseObject(Type type, Class<?> raw, List<Type> context) throws IOException {
        // An object becomes a plain map when it is untyped or a Map that is not an ElementBase;
        // untyped or interface map types become a LinkedHashMap, which keeps the JSON key order.
        boolean plainMap = raw == Object.class || (Map.class.isAssignableFrom(raw) && !ElementBase.class.isAssignableFrom(raw));
        Object result = plainMap
                ? (raw.isInterface() || raw == Object.class ? new LinkedHashMap<String, Object>() : ClassInfo.newInstance(raw))
                : ClassInfo.newInstance(raw);
        Type mapValueType = null;
        // Only a parameterized map type supplies a value type, its second argument; otherwise
        // values are parsed untyped.
        if (plainMap && type instanceof java.lang.reflect.ParameterizedType) {
            mapValueType = ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[1];
        }
        if (type != null) {
            // The object's type is pushed while its fields are parsed, so nested generic types can
            // be resolved, and it is popped after the closing }.
            context.add(type);
        }
        TypeInfo info = plainMap ? null : TypeInfo.of(raw);
        while (nextToken() == JsonToken2.FIELD_NAME) {
            String name = text;
            nextToken();
            if (plainMap) {
                ((Map<String, Object>) result).put(name, parseValue(mapValueType, context));
                continue;
            }
            // Known fields get a value of the field's type; unknown names are kept untyped in an
            // ElementBase, or else skipped whole so the loop resumes at the next name.
            FieldInfo field = info.getFieldInfo(name);
            if (field != null) {
                field.setValue(result, parseValue(field.getType(), context));
            } else if (result instanceof ElementBase) {
                ((ElementBase) result).set(name, parseValue(null, context));
            } else {
                skipChildren();
            }
        }
        if (type != null) {
            context.remove(context.size() - 1);
        }
        return result;
    }
}
