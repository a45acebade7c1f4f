package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Type helpers for repeated values: array types, element types and raw classes. */
public final class ListConversions {
    private ListConversions() {
    }

    /** A typed array (primitive element types too) holding the items. */
    public static Object toArray(Collection<?> items, Class<?> elementType) {
        Object array = Array.newInstance(elementType, items.size());
        int i = 0;
        for (Object item : items) {
            Array.set(array, i++, item);
        }
        return array;
    }

    /** True for an array type, whose repeated values are gathered and set once as an array. */
    public static boolean isMapType(Type type) {
        return type instanceof GenericArrayType || (type instanceof Class && ((Class<?>) type).isArray());
    }

    /** The component type of an array type. */
    public static Type getMapValueType(Type type) {
        return type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType()
                : ((Class<?>) type).getComponentType();
    }

    /** The raw class of a type, with type variables resolved against the context (Object when unresolved). */
    public static Class<?> getRawClass(List<Type> context, Type type) {
        if (type instanceof TypeVariable) {
            type = ClassInfo.resolve(context, type);
        }
        if (type instanceof WildcardType) {
            type = ((WildcardType) type).getUpperBounds()[0];
        }
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(getRawClass(context, ((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        return Object.class;
    }

    public static boolean isAssignableTo(Class<?> a, Class<?> b) {
        return a.isAssignableFrom(b) || b.isAssignableFrom(a);
    }

    /** The element type of an Iterable type, Object when it has no type argument. */
    public static Type getElementType(Type iterableType) {
        if (iterableType instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) iterableType).getActualTypeArguments()[0];
            return arg instanceof WildcardType ? ((WildcardType) arg).getUpperBounds()[0] : arg;
        }
        return Object.class;
    }

    /** An Iterable over an Iterable or an array. */
    public static Iterable<?> asIterable(Object value) {
        if (value instanceof Iterable) {
            return (Iterable<?>) value;
        }
        Object[] items = new Object[Array.getLength(value)];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.get(value, i);
        }
        return Arrays.asList(items);
    }
}
