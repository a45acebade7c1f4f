/*
 * Defers CursorSupport.beginTransaction on a captured database until get is called. Each call to
 * get invokes it again on the same database.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * Supplies the result of CursorSupport.beginTransaction for one captured SQLiteDatabase.
 */
final class SqlDatabaseSupplier implements CursorSupport.Provider {
    private final SQLiteDatabase database;

    private SqlDatabaseSupplier(SQLiteDatabase database) {
        this.database = database;
    }

    public static CursorSupport.Provider of(SQLiteDatabase database) {
        return new SqlDatabaseSupplier(database);
    }

    @Override
    public Object get() {
        return CursorSupport.beginTransaction(this.database);
    }
}
