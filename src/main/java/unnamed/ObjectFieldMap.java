/*
 * Exposes an object's fields as a Map keyed by field name, reading and writing through the
 * FieldInfo objects that TypeInfo supplies. A field whose current value is null counts as absent:
 * get, containsKey, size, isEmpty and the iterator all skip such fields. Removing an entry or
 * clearing the map sets fields to null. Nothing is cached between calls, so each size or isEmpty
 * call reads every field of the target again.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Map view of an object's fields. Either call {@link #put(String, Object)} or change the value
 * of an entry to modify a field directly.
 */
final class ObjectFieldMap extends AbstractMap<String, Object> {

    final Object target;
    final TypeInfo fieldInfo;

    /**
     * Enum types are rejected. ignoreCase is passed to TypeInfo for key lookup and also controls
     * the case of the keys that entries report.
     */
    ObjectFieldMap(Object object, boolean ignoreCase) {
        target = object;
        fieldInfo = TypeInfo.of(object.getClass(), ignoreCase);
        Preconditions.checkArgument(!fieldInfo.isEnum());
    }

    @Override
    public EntrySet entrySet() {
        return new EntrySet();
    }

    /**
     * An unknown key fails checkNotNull with a message naming the key. A null value is rejected
     * too, so put cannot clear a field; clearing goes through the iterator's remove or the entry
     * set's clear. The old value returned may be null.
     */
    @Override
    public Object put(String key, Object value) {
        FieldInfo field = fieldInfo.getFieldInfo(key);
        Preconditions.checkNotNull(field, "no field of key " + key);
        Object oldValue = field.getValue(target);

        field.setValue(target, Preconditions.checkNotNull(value));
        return oldValue;
    }

    @Override
    public boolean containsKey(Object key) {
        // check if value is not null, for consistency with entrySet() implementation
        return get(key) != null;
    }

    /**
     * A non-String key, an unknown name and a field holding null all give null, so callers cannot
     * tell these cases apart.
     */
    @Override
    public Object get(Object key) {
        if (!(key instanceof String)) return null;

        FieldInfo field = fieldInfo.getFieldInfo((String)key);
        if (field == null) return null;
        return field.getValue(target);
    }

    /**
     * Holds the value read when the iterator produced this entry; getValue returns that copy and
     * does not read the field again.
     */
    final class FieldEntry implements Entry<String, Object> {
        private final FieldInfo field;

        private Object value;

        FieldEntry(FieldInfo field, Object value) {
            this.field = field;
            this.value = Preconditions.checkNotNull(value);
        }

        @Override
        public String getKey() {
            String name = field.getName();
            // With ignoreCase the key is lower-cased in Locale.US, so iterated keys do not depend
            // on how the field name is capitalised.
            return fieldInfo.isIgnoreCase() ? name.toLowerCase(Locale.US) : name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Entry)) {
                return false;
            }
            Entry<?, ?> other = (Entry<?, ?>) o;
            // getValue is never null here, because both the constructor and setValue reject null.
            return getKey().equals(other.getKey()) && getValue().equals(other.getValue());
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            // Key and value hashes are combined with XOR, the formula the Map.Entry contract
            // specifies.
            return getKey().hashCode() ^ getValue().hashCode();
        }

        /**
         * Updates the cached value and the real field together, so this entry and the target stay
         * in step.
         */
        @Override
        public Object setValue(Object value) {
            Object oldValue = this.value;
            this.value = Preconditions.checkNotNull(value);
            field.setValue(target, value);
            return oldValue;
        }
    }

    /**
     * Walks fieldInfo.names by index and skips null-valued fields. started records that the
     * lookahead for the next entry has already been done, so repeated hasNext calls do not
     * advance; next consumes the lookahead and resets the flag. lastField and removed allow one
     * remove per next.
     */
    final class FieldEntryIterator implements Iterator<Map.Entry<String, Object>> {

        private boolean started;
        private int position = -1;
        private boolean removed;

        private FieldInfo lastField;

        private FieldInfo nextField;
        private Object nextValue;

        @Override
        public Map.Entry<String, Object> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            FieldInfo field = lastField = this.nextField;
            Object value = nextValue;
            started = false;
            removed = false;
            this.nextField = null;
            nextValue = null;

            return new FieldEntry(field, value);
        }

        @Override
        public boolean hasNext() {
            if (!started) {
                started = true;
                // next non null
                nextValue = null;
                // With names [a, b, c] and b null, the first hasNext stops at position 0 (a).
                // After next, the following hasNext passes position 1, because b is null, and
                // stops at 2 (c).
                while (nextValue == null && ++position < fieldInfo.names.size()) {
                    String key = fieldInfo.names.get(position);
                    nextField = fieldInfo.getFieldInfo(key);
                    nextValue = nextField.getValue(target);
                }
            }
            return nextValue != null;
        }

        @Override
        public void remove() {
            // Fails if next has not been called yet or if remove was already called for the
            // current entry.
            Preconditions.checkState(lastField != null && !removed);
            removed = true;
            lastField.setValue(target, null);
        }
    }

    final class EntrySet extends AbstractSet<Entry<String, Object>> {
        @Override
        public void clear() {
            // Sets every named field to null, including fields that are already null.
            for (String name : fieldInfo.names) {
                FieldInfo field = fieldInfo.getFieldInfo(name);
                field.setValue(target, null);
            }
        }

        @Override
        public FieldEntryIterator iterator() {
            return new FieldEntryIterator();
        }

        @Override
        public boolean isEmpty() {
            for (String name : fieldInfo.names) {
                FieldInfo field = fieldInfo.getFieldInfo(name);
                if (field.getValue(target) != null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Counts only fields whose value is currently non-null, matching what the iterator
         * returns.
         */
        public int size() {
            int size = 0;
            for (String name : fieldInfo.names) {
                FieldInfo field = fieldInfo.getFieldInfo(name);
                if (field.getValue(target) != null) size++;
            }
            return size;
        }
    }
}
