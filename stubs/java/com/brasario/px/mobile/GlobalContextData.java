// Stand-in for the engagement SDK core (com.brasario.px.mobile), which no registry serves:
// values BrasarioPX attaches to every event it sends.
package com.brasario.px.mobile;

public class GlobalContextData extends ValueMap {

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putNumber(String key, Number value) {
        put(key, value);
    }
}
