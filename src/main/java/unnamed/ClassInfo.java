/*
 * Static reflection helpers for the data model. of and register both return TypeInfo.of for the
 * class. asMap gives a map view of a value. resolve follows generic superclasses to turn a type
 * variable into the actual type argument. newCollection and newInstance create empty containers
 * and objects by reflection, and parseValue turns a string into a scalar or an enum constant.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** Data helpers of the model classes: registration, map views, type resolution and string values. */
public final class ClassInfo {
    private ClassInfo() {
    }

    /** Reads the class's data fields once, ahead of the first parse. */
    public static TypeInfo of(Class<?> clazz) {
        return TypeInfo.of(clazz);
    }

    public static TypeInfo register(Class<?> clazz) {
        return TypeInfo.of(clazz);
    }

    /** No value of the model stands for JSON null: a null reference is left out instead. */
    public static boolean isNull(Object value) {
        // Returns false for every argument.
        return false;
    }

    /** A map (or a data object, an ElementBase) as it is; any other object as a view of its data fields. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object data) {
        if (data == null) {
            // A null value gives an empty map that cannot be modified.
            return Collections.emptyMap();
        }
        if (data instanceof Map) {
            return (Map<String, Object>) data;
        }
        return new ObjectFieldMap(data, false);
    }

    /** Resolves a type variable against the classes of the context, innermost last. */
    public static Type resolve(List<Type> context, Type type) {
        if (!(type instanceof TypeVariable)) {
            return type;
        }
        TypeVariable<?> variable = (TypeVariable<?>) type;
        // Searches from the innermost context type outward, and the first binding found wins. The
        // result is resolved again because it may itself be a variable. For class A<T> and class
        // B<U> extends A<U>, with context [B<String>] and T to resolve: resolveIn climbs from
        // B<String> to A<U> and returns U, and resolving U then gives String.
        for (int i = context.size() - 1; i >= 0; i--) {
            Type resolved = resolveIn(context.get(i), variable);
            if (resolved != null) {
                return resolve(context, resolved);
            }
        }
        // When no context type binds the variable, its first bound is used, which is Object for an
        // unbounded variable.
        return variable.getBounds()[0];
    }

    private static Type resolveIn(Type contextType, TypeVariable<?> variable) {
        Class<?> declaring = variable.getGenericDeclaration() instanceof Class
                ? (Class<?>) variable.getGenericDeclaration() : null;
        // A variable declared by a method or constructor, not a class, is never resolved here.
        if (declaring == null) {
            return null;
        }
        Type current = contextType;
        while (current != null && current != Object.class) {
            Class<?> raw = current instanceof ParameterizedType
                    ? (Class<?>) ((ParameterizedType) current).getRawType()
                    : current instanceof Class ? (Class<?>) current : null;
            if (raw == null) {
                return null;
            }
            if (raw == declaring) {
                // A raw use of the declaring class carries no type arguments, so this context type
                // gives nothing.
                if (!(current instanceof ParameterizedType)) {
                    return null;
                }
                TypeVariable<?>[] params = raw.getTypeParameters();
                for (int i = 0; i < params.length; i++) {
                    if (params[i].equals(variable)) {
                        return ((ParameterizedType) current).getActualTypeArguments()[i];
                    }
                }
                return null;
            }
            // Climbs superclasses only, never interfaces, and stops at Object or null.
            current = raw.getGenericSuperclass();
        }
        return null;
    }

    /** An empty collection for a collection type: ArrayList for a list or plain collection. */
    @SuppressWarnings("unchecked")
    public static Collection<Object> newCollection(Type type) {
        Class<?> raw = ListConversions.getRawClass(Collections.<Type>emptyList(), type);
        // Any type that ArrayList can fill, such as List, Collection or Iterable, gets an
        // ArrayList; so does Object.
        if (raw == Object.class || raw.isAssignableFrom(ArrayList.class)) {
            return new ArrayList<>();
        }
        // A Set that HashSet can fill gets a HashSet. A sorted set type fails this check, because
        // HashSet cannot be assigned to it, and moves on to the TreeSet test.
        if (raw.isAssignableFrom(HashSet.class) && Set.class.isAssignableFrom(raw)) {
            return new HashSet<>();
        }
        if (raw.isAssignableFrom(TreeSet.class) && SortedSet.class.isAssignableFrom(raw)) {
            return new TreeSet<>();
        }
        // Any other type needs a no-argument constructor.
        return (Collection<Object>) newInstance(raw);
    }

    /** Converts a string to the type: numbers, booleans, characters, enums by serialized name, strings. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object parseValue(Type type, String value) {
        Class<?> c = type instanceof Class ? (Class<?>) type : null;
        // Leaves the value unchanged when it is null, when the type is null, String or Object. A
        // parameterized type leaves c null, so it ends at the final throw.
        if (value == null || type == null || c == String.class || c == Object.class) {
            return value;
        }
        if (c == Boolean.class || c == boolean.class) {
            // Boolean.valueOf gives true only for "true", in any case; every other string gives
            // false.
            return Boolean.valueOf(value);
        }
        if (c == Character.class || c == char.class) {
            Preconditions.checkArgument(value.length() == 1, "expected a single character: %s", value);
            return value.charAt(0);
        }
        if (c == Byte.class || c == byte.class) {
            return Byte.valueOf(value);
        }
        if (c == Short.class || c == short.class) {
            return Short.valueOf(value);
        }
        if (c == Integer.class || c == int.class) {
            // The numeric valueOf calls throw NumberFormatException for text out of range, such as
            // "2147483648" for an int.
            return Integer.valueOf(value);
        }
        if (c == Long.class || c == long.class) {
            return Long.valueOf(value);
        }
        if (c == Float.class || c == float.class) {
            return Float.valueOf(value);
        }
        if (c == Double.class || c == double.class) {
            return Double.valueOf(value);
        }
        if (c == BigInteger.class) {
            return new BigInteger(value);
        }
        if (c == BigDecimal.class) {
            return new BigDecimal(value);
        }
        if (c != null && c.isEnum()) {
            for (Object constant : c.getEnumConstants()) {
                // Matches the serialized name, not the Java constant name; the first constant that
                // matches is returned.
                if (value.equals(FieldInfo.forEnum((Enum) constant).getSerializedName())) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("no constant of " + c.getName() + " for " + value);
        }
        throw new IllegalArgumentException("expected a type a string converts to, not " + type);
    }

    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // setAccessible lets a private no-argument constructor be used. A missing constructor,
            // or an exception thrown inside one, reaches the catch below as a
            // ReflectiveOperationException.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unable to create an instance of " + clazz.getName(), e);
        }
    }
}
