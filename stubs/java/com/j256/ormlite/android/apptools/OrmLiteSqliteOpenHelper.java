/*
 * Stand-in for OrmLiteSqliteOpenHelper of the SQLCipher build of ORMLite's Android module that the
 * app uses (a constructor taking the database password; onCreate/onUpgrade given a
 * net.sqlcipher.database.SQLiteDatabase); no registry serves that build. It takes the place of the
 * class of the same name in ormlite-android 4.48 (target/classes comes before that jar on every
 * class path) and does what that class does, over an android.database.sqlite.SQLiteOpenHelper,
 * with that jar's AndroidConnectionSource. The password is accepted and ignored: the SQLCipher
 * stand-in keeps plain SQLite files.
 */
package com.j256.ormlite.android.apptools;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class OrmLiteSqliteOpenHelper {

    private final SQLiteOpenHelper helper;

    private final AndroidConnectionSource connectionSource;

    public OrmLiteSqliteOpenHelper(Context context, String databaseName,
            SQLiteDatabase.CursorFactory factory, int databaseVersion, String password) {
        helper = new SQLiteOpenHelper(context, databaseName, null, databaseVersion) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                run(db, true, 0, 0);
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion,
                    int newVersion) {
                run(db, false, oldVersion, newVersion);
            }
        };
        connectionSource = new AndroidConnectionSource(helper);
    }

    public abstract void onCreate(SQLiteDatabase db, ConnectionSource connectionSource);

    public abstract void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
            int oldVersion, int newVersion);

    /**
     * While the database is being opened, the DAOs reach it through a special connection over the
     * database being created or upgraded, as in ORMLite.
     */
    private void run(android.database.sqlite.SQLiteDatabase db, boolean create, int oldVersion,
            int newVersion) {
        DatabaseConnection connection = connectionSource.getSpecialConnection();
        boolean saved = false;
        if (connection == null) {
            connection = new AndroidDatabaseConnection(db, true);
            try {
                connectionSource.saveSpecialConnection(connection);
                saved = true;
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            if (create) {
                onCreate(new SQLiteDatabase(db), connectionSource);
            } else {
                onUpgrade(new SQLiteDatabase(db), connectionSource, oldVersion, newVersion);
            }
        } finally {
            if (saved) {
                connectionSource.clearSpecialConnection(connection);
            }
        }
    }

    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        @SuppressWarnings("unchecked")
        D dao = (D) DaoManager.createDao(connectionSource, clazz);
        return dao;
    }

    public void close() {
        helper.close();
        connectionSource.close();
    }
}
