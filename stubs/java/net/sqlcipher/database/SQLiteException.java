/*
 * Stand-in for net.sqlcipher.database.SQLiteException of SQLCipher for Android
 * (net.zetetic:android-database-sqlcipher), whose native library cannot load on the JVM.
 * Thrown by the SQLiteDatabase stand-in when a statement fails.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

    public SQLiteException(String message) {
        super(message);
    }
}
