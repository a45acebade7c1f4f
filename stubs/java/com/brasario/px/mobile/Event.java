// Stand-in for the engagement SDK core (com.brasario.px.mobile), which no registry serves:
// one tracked event, a ValueMap holding its type, intrinsic properties and app info.
package com.brasario.px.mobile;

public class Event extends ValueMap {

    public enum Type {
        APP_OPENED,
        SCREEN,
        TAP,
        CUSTOM
    }

    public Event(Type type, ValueMap intrinsicProperties) {
        put("type", type.name());
        put("timestamp", System.currentTimeMillis());
        put("intrinsicProperties", intrinsicProperties);
    }

    public Type type() {
        return Type.valueOf(getString("type"));
    }

    public ValueMap intrinsicProperties() {
        return getValueMap("intrinsicProperties");
    }
}
