/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase of SQLCipher for Android
 * (net.zetetic:android-database-sqlcipher), whose native library cannot load on the JVM.
 * Only the members the app calls, over android.database.sqlite.SQLiteDatabase. The password is
 * accepted and ignored: files are plain SQLite here. rawExecSQL runs the SQL as given (ATTACH's
 * KEY clause is part of SQLite's grammar and ignored by plain SQLite); SQLCipher's
 * SELECT sqlcipher_export('db') is done here by copying main's schema, rows and user_version
 * into the attached database.
 */
package net.sqlcipher.database;

import android.database.Cursor;
import android.database.SQLException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    /** The type of the factory argument; the app passes null. */
    public interface CursorFactory {
    }

    private static final Pattern EXPORT =
            Pattern.compile("\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*",
                    Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase db;

    /** Wraps an open database (used by the ORMLite helper stand-in). */
    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password,
            CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
    }

    public void rawExecSQL(String sql) {
        try {
            Matcher export = EXPORT.matcher(sql);
            if (export.matches()) {
                export(export.group(1));
            } else {
                db.execSQL(sql);
            }
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    private void export(String target) {
        String schema = "\"" + target.replace("\"", "\"\"") + "\"";
        // tables first, then indexes, views and triggers; sqlite_master keeps each CREATE
        // statement with a normalized "CREATE [UNIQUE] TYPE " start
        try (Cursor cursor = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%'"
                + " ORDER BY type <> 'table', type <> 'index', rowid", null)) {
            while (cursor.moveToNext()) {
                db.execSQL(cursor.getString(2).replaceFirst(
                        "^(CREATE (UNIQUE )?(TABLE|INDEX|VIEW|TRIGGER) )",
                        "$1" + Matcher.quoteReplacement(schema) + "."));
                if ("table".equals(cursor.getString(0))) {
                    String table = "\"" + cursor.getString(1).replace("\"", "\"\"") + "\"";
                    db.execSQL("INSERT INTO " + schema + "." + table + " SELECT * FROM main." + table);
                }
            }
        }
        db.execSQL("PRAGMA " + schema + ".user_version = " + db.getVersion());
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
