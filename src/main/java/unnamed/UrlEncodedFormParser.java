/*
 * Parses application/x-www-form-urlencoded text into an object. parseForm reads one character at a
 * time, splitting pairs on '&' and key from value on the first '='. Each finished pair is
 * URL-decoded and routed by the target field's type. Map-typed fields collect through
 * FieldValueBuilder and are written only after all input is read. Iterable fields gain an element,
 * other fields are set, and names with no field go into the object's map as lists of strings.
 * parse instantiates the class and fills it from a stream in the given charset.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class UrlEncodedFormParser implements StreamParser {
    public static final String FORM_CONTENT_TYPE = new Builder("application/x-www-form-urlencoded").charset(Charsets.UTF_8).build();

    public static void parseForm(Reader reader, Object object) throws IOException {
        Class<?> clazz = object.getClass();
        TypeInfo typeInfo = TypeInfo.of(clazz);
        List<Type> context = Arrays.asList(new Type[]{clazz});
        Map map = null;
        ElementBase gd = null;
        if (ElementBase.class.isAssignableFrom(clazz)) {
            gd = (ElementBase) object;
        }
        if (Map.class.isAssignableFrom(clazz)) {
            map = (Map) object;
        }
        // Collects values for map-typed fields until applyAll runs after the loop.
        FieldValueBuilder arrayMapBuilder = new FieldValueBuilder(object);
        StringWriter data = new StringWriter();
        StringWriter arrayBuilder = new StringWriter();
        // Only the first '=' switches to the value, so "a=b=c" gives key a the value "b=c".
        boolean readingKey = true;
        while (true) {
            int value = reader.read();
            // 38 is '&' (pair separator), 61 is '=' (key/value separator)
            if (value != -1 && value != 38) {
                if (value == 61) {
                    if (readingKey) {
                        readingKey = false;
                    } else {
                        arrayBuilder.write(value);
                    }
                } else if (readingKey) {
                    data.write(value);
                } else {
                    arrayBuilder.write(value);
                }
            } else {
                // A pair ends at '&' or end of input; empty names such as in "&&" or "=x" are
                // dropped.
                String name = UrlDecoder.decode(data.toString());
                if (name.length() != 0) {
                    String charData = UrlDecoder.decode(arrayBuilder.toString());
                    FieldInfo fieldInfo = typeInfo.getFieldInfo(name);
                    if (fieldInfo != null) {
                        Type type = ClassInfo.resolve(context, fieldInfo.getType());
                        // Map fields take their value converted to the map's value class.
                        if (ListConversions.isMapType(type)) {
                            Type valueType = ListConversions.getMapValueType(type);
                            Class c = ListConversions.getRawClass(context, valueType);
                            arrayMapBuilder.addFieldValue(fieldInfo.getField(), c, convertValue(c, context, charData));
                        } else if (ListConversions.isAssignableTo(ListConversions.getRawClass(context, type), Iterable.class)) {
                            // The collection is created on first use and stored back on the
                            // object, so "t=1&t=2" adds both values to the same collection.
                            Collection collection = (Collection) fieldInfo.getValue(object);
                            if (collection == null) {
                                collection = ClassInfo.newCollection(type);
                                fieldInfo.setValue(object, collection);
                            }
                            // A raw Object type gets no element type, so the value is converted
                            // with a null type.
                            Type t = type == Object.class ? null : ListConversions.getElementType(type);
                            collection.add(convertValue(t, context, charData));
                        } else {
                            fieldInfo.setValue(object, convertValue(type, context, charData));
                        }
                    } else if (map != null) {
                        ArrayList<Object> charBuilder = (ArrayList) map.get(name);
                        if (charBuilder == null) {
                            charBuilder = new ArrayList<>();
                            // When the object is also an ElementBase, the new list is stored
                            // through putValues rather than put.
                            if (gd != null) {
                                gd.putValues(name, charBuilder);
                            } else {
                                map.put(name, charBuilder);
                            }
                        }
                        charBuilder.add(charData);
                    }
                }
                // Fresh buffers for the next pair; this runs before the end-of-input check, so the
                // last pair is handled too.
                data = new StringWriter();
                arrayBuilder = new StringWriter();
                if (value == -1) {
                    break;
                }
                readingKey = true;
            }
        }
        arrayMapBuilder.applyAll();
    }

    /**
     * Null input is ignored; an IOException is rethrown through ExceptionWrapper.wrap.
     */
    public static void parseFormString(String formData, Object entity) {
        if (formData != null) {
            try {
                parseForm(new StringReader(formData), entity);
            } catch (IOException e) {
                throw ExceptionWrapper.wrap(e);
            }
        }
    }

    @Override
    public <T> T parse(java.io.InputStream in, java.nio.charset.Charset charset, Class<T> clazz) throws IOException {
        T result = ClassInfo.newInstance(clazz);
        parseForm(new java.io.InputStreamReader(in, charset), result);
        return result;
    }

    /**
     * Resolves the type against the target class before ClassInfo parses the string.
     */
    private static Object convertValue(Type type, List<Type> context, String stringValue) {
        return ClassInfo.parseValue(ClassInfo.resolve(context, type), stringValue);
    }
}
