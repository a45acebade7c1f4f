// Stand-in for the engagement SDK core (com.brasario.px.mobile), which no registry serves:
// the string-keyed value map that events and their properties are made of.
package com.brasario.px.mobile;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValueMap extends LinkedHashMap<String, Object> {

    public ValueMap() {
    }

    public ValueMap(Map<String, ?> map) {
        super(map);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** A nested map is wrapped as a ValueMap; any other value gives null. */
    @SuppressWarnings("unchecked")
    public ValueMap getValueMap(String key) {
        Object value = get(key);
        if (value instanceof ValueMap) {
            return (ValueMap) value;
        }
        return value instanceof Map ? new ValueMap((Map<String, ?>) value) : null;
    }
}
