/*
 * Collects a class's fields through FieldInfo.of into a name-sorted map that includes its
 * superclasses' fields up to Object. The result is cached per class in two maps, one with
 * case-sensitive names and one keyed by lowercased names. Lookups by name go through the same key
 * rule, so a mixed-case name finds its field when case is ignored.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** The data fields of a class and its superclasses by name, cached per class. */
public final class TypeInfo {
    private static final Map<Class<?>, TypeInfo> CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, TypeInfo> CACHE_IGNORE_CASE = new ConcurrentHashMap<>();

    private final Class<?> clazz;
    private final boolean ignoreCase;
    private final Map<String, FieldInfo> fields = new TreeMap<>();
    /** Field names in sorted order (lowercased when case is ignored). */
    final List<String> names;

    public static TypeInfo of(Class<?> clazz) {
        return of(clazz, false);
    }

    public static TypeInfo of(Class<?> clazz, boolean ignoreCase) {
        Map<Class<?>, TypeInfo> cache = ignoreCase ? CACHE_IGNORE_CASE : CACHE;
        TypeInfo info = cache.get(clazz);
        if (info == null) {
            info = new TypeInfo(clazz, ignoreCase);
            cache.put(clazz, info);
        }
        return info;
    }

    private TypeInfo(Class<?> clazz, boolean ignoreCase) {
        this.clazz = clazz;
        this.ignoreCase = ignoreCase;
        if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
            // Superclass fields go in first, so a field the class declares under the same key
            // replaces the inherited one.
            fields.putAll(of(clazz.getSuperclass(), ignoreCase).fields);
        }
        // For an enum, its own declared fields, the constants among them, are skipped.
        if (!clazz.isEnum()) {
            for (Field field : clazz.getDeclaredFields()) {
                FieldInfo info = FieldInfo.of(field);
                if (info != null) {
                    fields.put(key(info.getName()), info);
                }
            }
        }
        names = Collections.unmodifiableList(new ArrayList<>(fields.keySet()));
    }

    private String key(String name) {
        // Locale.US keeps lowercasing independent of the device locale. For example, "UserId" and
        // "userid" share the key "userid", and the field put last wins.
        return ignoreCase ? name.toLowerCase(Locale.US) : name;
    }

    public boolean isEnum() {
        return clazz.isEnum();
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public FieldInfo getFieldInfo(String name) {
        return name == null ? null : fields.get(key(name));
    }

    public Field getField(String name) {
        FieldInfo info = getFieldInfo(name);
        return info == null ? null : info.getField();
    }
}
