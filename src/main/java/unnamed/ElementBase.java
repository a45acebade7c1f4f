/*
 * Exposes an object as a map whose names are resolved through the TypeInfo of its runtime class.
 * Names of declared data fields are read and written through FieldInfo on this object; any other
 * name goes into a map of extras kept in insertion order. entrySet() lists the data field entries
 * from ObjectFieldMap and then the extras, and clone() gives the copy its own map of extras.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A data object as a map: its data fields (see {@link TypeInfo}) under their names, then any other
 * names set on it. A field whose value is null is absent from the map.
 */
public class ElementBase extends AbstractMap<String, Object> implements Cloneable {
    /**
     * Not final because clone() replaces it.
     */
    private Map<String, Object> unknownFields = new LinkedHashMap<>();
    /**
     * Looked up from the runtime class, so each subclass sees its own data fields.
     */
    private final TypeInfo typeInfo = TypeInfo.of(getClass());

    @Override
    public Object get(Object name) {
        // Only String names can match, so any other key gives null.
        if (!(name instanceof String)) {
            return null;
        }
        FieldInfo field = typeInfo.getFieldInfo((String) name);
        return field != null ? field.getValue(this) : unknownFields.get(name);
    }

    @Override
    public Object put(String name, Object value) {
        // Reads the old value through get(), so it works for data fields and extras alike, and
        // then writes through set().
        Object old = get(name);
        set(name, value);
        return old;
    }

    @Override
    public Object remove(Object name) {
        // Removing a data field throws; a name that is neither a field nor an extra gives null.
        if (name instanceof String && typeInfo.getFieldInfo((String) name) != null) {
            throw new UnsupportedOperationException("a data field can't be removed: " + name);
        }
        return unknownFields.remove(name);
    }

    /** Sets a data field, or else the name as an extra entry. */
    public ElementBase set(String name, Object value) {
        // A data field name never reaches the map of extras.
        FieldInfo field = typeInfo.getFieldInfo(name);
        if (field != null) {
            field.setValue(this, value);
        } else {
            unknownFields.put(name, value);
        }
        return this;
    }

    /** Sets the values gathered for a repeated name. */
    public final void putValues(String name, ArrayList<Object> values) {
        set(name, values);
    }

    public final Map<String, Object> getUnknownKeys() {
        return unknownFields;
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        // The iterator copies both parts into a new list each time it is created, so later changes
        // to the object do not show in an iterator already in use.
        final Set<Map.Entry<String, Object>> fields = new ObjectFieldMap(this, false).entrySet();
        return new AbstractSet<Map.Entry<String, Object>>() {
            @Override
            public Iterator<Map.Entry<String, Object>> iterator() {
                List<Map.Entry<String, Object>> all = new ArrayList<>(fields);
                all.addAll(unknownFields.entrySet());
                return all.iterator();
            }

            @Override
            public int size() {
                // The size is the number of data field entries plus the number of extras.
                return fields.size() + unknownFields.size();
            }
        };
    }

    @Override
    public ElementBase clone() {
        try {
            ElementBase copy = (ElementBase) super.clone();
            // super.clone() is shallow, so without a new map the copy would share its extras with
            // the original. Data field values are still shared.
            copy.unknownFields = new LinkedHashMap<>(unknownFields);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // A class named MyElement holding a=1 prints as "MyElement{a=1}".
        return getClass().getSimpleName() + super.toString();
    }
}
