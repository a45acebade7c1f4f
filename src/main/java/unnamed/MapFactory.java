package unnamed;

import java.util.HashMap;

public final class MapFactory {
    /** A new, empty, mutable map on every call. */
    public static <K, V> HashMap<K, V> create() {
        return new HashMap<>();
    }
}
