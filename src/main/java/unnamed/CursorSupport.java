package unnamed;

import android.database.sqlite.SQLiteDatabase;

/** Database steps run through a Provider, e.g. while the database is locked. */
final class CursorSupport {
    /** Produces a value; get() may be called again when the database was busy. */
    interface Provider {
        Object get();
    }

    private CursorSupport() {
    }

    /** Begins a transaction on the database; the value is null. */
    static Object beginTransaction(SQLiteDatabase database) {
        database.beginTransaction();
        return null;
    }
}
