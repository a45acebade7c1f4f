/*
 * Wraps a reflected field together with the name it is read and written under, taken from a
 * ColumnName annotation whose value "##default" means the Java name. The factory of(Field) filters
 * the fields of model classes, and forEnum names enum constants. getValue and setValue go through
 * reflection with access checks switched off and turn IllegalAccessException into
 * IllegalArgumentException.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/** A data field of a model class: a non-static field marked {@link ColumnName}, under its JSON name. */
public final class FieldInfo {
    private final Field field;
    private final String name;

    private FieldInfo(Field field, String name) {
        this.field = field;
        this.name = name;
        // Access is opened once here, so getValue can read private fields without repeating it.
        field.setAccessible(true);
    }

    /** Null for a static field or one without ColumnName. */
    static FieldInfo of(Field field) {
        ColumnName key = field.getAnnotation(ColumnName.class);
        if (key == null || Modifier.isStatic(field.getModifiers())) {
            return null;
        }
        // For example, a field count marked @ColumnName("##default") is named "count", and one
        // marked @ColumnName("n") is named "n".
        return new FieldInfo(field, "##default".equals(key.value()) ? field.getName() : key.value());
    }

    /** The constant's ColumnName value when it has one, else its name. */
    public static FieldInfo forEnum(Enum<?> value) {
        try {
            // Enum constants are public fields named like the constant, so the public lookup
            // getField finds each one.
            Field field = value.getDeclaringClass().getField(value.name());
            ColumnName key = field.getAnnotation(ColumnName.class);
            return new FieldInfo(field, key == null || "##default".equals(key.value()) ? value.name() : key.value());
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Field getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same value as getName.
     */
    public String getSerializedName() {
        return name;
    }

    public Type getType() {
        return field.getGenericType();
    }

    public Object getValue(Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setValue(Object obj, Object value) {
        setFieldValue(field, obj, value);
    }

    public static void setFieldValue(Field field, Object obj, Object value) {
        try {
            // Access is switched on again because this static method may get a field that never
            // went through the constructor.
            field.setAccessible(true);
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
