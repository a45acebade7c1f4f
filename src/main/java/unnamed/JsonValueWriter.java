/*
 * Streams JSON through abstract token methods that a concrete writer implements. write walks an
 * arbitrary value reflectively and turns it into those calls. writeValue dispatches on the runtime
 * type, recursing into object fields, map entries and array or Iterable items. It threads an
 * asString flag that makes numbers come out as JSON strings.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public abstract class JsonValueWriter {

    public abstract void close() throws IOException;

    public abstract void flush() throws IOException;

    public abstract void beginObject() throws IOException;

    public abstract void beginArray() throws IOException;

    public abstract void endArray() throws IOException;

    public abstract void endObject() throws IOException;

    public abstract void name(String name) throws IOException;

    public abstract void nullValue() throws IOException;

    public abstract void value(String value) throws IOException;

    public abstract void value(BigDecimal paramBigDecimal) throws IOException;

    public abstract void value(BigInteger paramBigInteger) throws IOException;

    public abstract void value(long value) throws IOException;

    public abstract void value(int value) throws IOException;

    public abstract void value(float value) throws IOException;

    public abstract void value(double value) throws IOException;

    public abstract void value(boolean value) throws IOException;

    /** Pretty printing is optional: a writer that has none writes the compact form. */
    public void usePrettyPrint() throws IOException {
    }

    private void writeValue(boolean asString, Object value) throws IOException {
        // A null reference writes nothing, not even a JSON null. Explicit nulls come only from
        // values ClassInfo.isNull recognises and from enums without a serialized name.
        if (value == null) {
            return;
        }
        Class clazz = value.getClass();
        if (ClassInfo.isNull(value)) {
            nullValue();
        } else if (value instanceof String) {
            value((String) value);
        } else if (value instanceof java.lang.Number) {
            // With asString set, any number is written as its toString text, so a Long 42 becomes
            // the string 42.
            if (asString) {
                value(value.toString());
            } else if (value instanceof BigDecimal) {
                value((BigDecimal) value);
            } else if (value instanceof BigInteger) {
                value((BigInteger) value);
            } else if (value instanceof Long) {
                value((Long) value);
            } else if (value instanceof Float) {
                // Infinite and NaN floats or doubles are rejected through
                // Preconditions.checkArgument, since JSON cannot represent them.
                float v = ((java.lang.Number) value).floatValue();
                Preconditions.checkArgument(!Float.isInfinite(v) && !Float.isNaN(v));
                value(v);
            } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                value(((java.lang.Number) value).intValue());
            } else {
                double v = ((java.lang.Number) value).doubleValue();
                Preconditions.checkArgument(!Double.isInfinite(v) && !Double.isNaN(v));
                value(v);
            }
        } else if (value instanceof Boolean) {
            value((Boolean) value);
        } else if (value instanceof JsonLiteral) {
            value(((JsonLiteral) value).toJsonString());
        } else if (!(value instanceof Iterable) && !clazz.isArray()) {
            if (clazz.isEnum()) {
                String serializedName = FieldInfo.forEnum((Enum) value).getSerializedName();
                if (serializedName == null) {
                    nullValue();
                } else {
                    value(serializedName);
                }
            } else {
                beginObject();
                // Maps, except ElementBase instances, are written as their entries with no field
                // lookup. Other objects get a TypeInfo so each field's annotation can be checked.
                boolean isMap = value instanceof Map && !(value instanceof ElementBase);
                TypeInfo typeInfo = isMap ? null : TypeInfo.of(clazz);
                for (Map.Entry<String, Object> entry : ClassInfo.asMap(value).entrySet()) {
                    Object v = entry.getValue();
                    // Entries with null values are skipped before the name is written, so no key
                    // is left without a value.
                    if (v != null) {
                        String k = entry.getKey();
                        boolean nestedAsString = asString;
                        // For a typed object the flag is reset for each field and set only by a
                        // FieldBinding annotation; map entries inherit the caller's flag.
                        if (!isMap) {
                            Field field = typeInfo.getField(k);
                            nestedAsString = false;
                            if (field != null && field.getAnnotation(FieldBinding.class) != null) {
                                nestedAsString = true;
                            }
                        }
                        name(k);
                        writeValue(nestedAsString, v);
                    }
                }
                endObject();
            }
        } else {
            beginArray();
            // Array and Iterable items keep the current flag, so a list of numbers in a
            // FieldBinding field is written as a list of strings.
            for (Object item : ListConversions.asIterable(value)) {
                writeValue(asString, item);
            }
            endArray();
        }
    }

    /**
     * Top-level values start with asString false.
     */
    public final void write(Object value) throws IOException {
        writeValue(false, value);
    }
}
