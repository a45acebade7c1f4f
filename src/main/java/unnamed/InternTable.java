/*
 * Process-wide string interning cache on a ConcurrentHashMap, reached through INSTANCE. intern
 * returns an equal string that is already stored, or stores and returns the JVM-interned copy.
 * Once the map holds MAX_STRINGS_TO_INTERN (180) entries, the whole map is cleared.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class InternTable extends ConcurrentHashMap<String, String> {
    public static final InternTable INSTANCE = new InternTable();

    private final Object lock = new Object();

    private InternTable() {
        super(MAX_STRINGS_TO_INTERN, 0.8f /* load factor */, 4 /* concurrencyLevel */);
    }

    public String intern(String s) {
        String oldString = get(s);
        if (oldString != null) {
            return oldString;
        }

        if (size() >= MAX_STRINGS_TO_INTERN) {
            synchronized (lock) {
                // The size is checked again under the lock, so threads that waited while another
                // thread cleared the map do not clear it a second time.
                if (size() >= MAX_STRINGS_TO_INTERN) {
                    clear();
                }
            }
        }

        String newString = s.intern();
        put(newString, newString);
        return newString;
    }

    private static final int MAX_STRINGS_TO_INTERN = 180;
}
