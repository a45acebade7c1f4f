package unnamed;

import android.content.Context;

/**
 * Gives the key that DatabaseManager opens the mail database with, from ServiceStore.
 */
public class PathProvider {

    public enum Type {
        MAIL
    }

    private final ServiceStore store;

    private PathProvider(Context context) {
        store = ServiceStore.getInstance(context);
    }

    public static PathProvider get(Context context) {
        return new PathProvider(context);
    }

    public String getPath(Type type) {
        return store.get(ServiceStore.Service.valueOf(type.name()));
    }
}
