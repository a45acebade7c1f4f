package unnamed;

import android.content.Context;

/**
 * Gives the key that CrmDatabaseManager opens the CRM database with, from ServiceStore.
 */
public class DatabaseNameResolver {

    public enum Type {
        CRM
    }

    private final ServiceStore store;

    private DatabaseNameResolver(Context context) {
        store = ServiceStore.getInstance(context);
    }

    public static DatabaseNameResolver getInstance(Context context) {
        return new DatabaseNameResolver(context);
    }

    public String getName(Type type) {
        return store.get(ServiceStore.Service.valueOf(type.name()));
    }
}
