/*
 * Opens the SQLCipher database crm.db through ORMLite with a password, builds every table on first
 * open, migrates older schemas step by step, and hands out one cached DAO per entity. The
 * constructor passes DATABASE_VERSION to the ORMLite open helper. The helper calls onCreate for a
 * new file, or onUpgrade when the stored version is lower. onUpgrade enters a fall-through switch
 * at the stored version and runs each later step in order. Every DAO getter checks the shared
 * mIsDeleted flag first, so after deleteDatabase no getter can reach the closed database.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import unnamed.ServiceStore;

/**
 * A helper class to manage database creation and version management.
 */
public class CrmDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /* Constants */
    public static final String DATABASE_NAME = "crm.db";

    /**
     * Passed to the open helper, which calls onUpgrade with the stored number when that number is
     * lower. The switch there ends at case 48, so raising this to 50 needs a new case 49 placed
     * before default. Without it, a database stored at 49 would hit default and return without the
     * new step.
     */
    private static final int DATABASE_VERSION = 49;

    /**
     * Log tag shared by every Log call in this class.
     */
    private static final String TAG = "CrmDatabaseHelper";

    /**
     * The first placeholder is the old table name and the second is the new one. Formatting it
     * with "fw" and the AccountInfo table name gives an ALTER TABLE that renames 'fw' to that
     * name.
     */
    private static final String TABLE_RENAME_STATEMENT =
            "ALTER TABLE '%s' RENAME TO '%s';";

    /* Member variables */
    private Context mContext;

    /**
     * Each DAO field starts null and is filled the first time its getter runs. Later calls reuse
     * the same DAO until the helper object is dropped.
     */
    private Dao<AccountInfo, String> mAccountInfoDao = null;

    private Dao<Plan, Long> mPlanDao = null;

    private Dao<Person, String> mPersonDao = null;

    private Dao<EmailTracking, String> mEmailTrackingDao = null;

    private Dao<ConfigItem, Long> mConfigItemDao = null;

    private Dao<ConfigRecordType, Long> mConfigRecordTypeDao = null;

    private Dao<ConfigLayout, Long> mConfigLayoutDao = null;

    private Dao<ConfigSection, Long> mConfigSectionDao = null;

    private Dao<ConfigSectionField, Long> mConfigSectionFieldDao = null;

    private Dao<ConfigRelatedList, Long> mConfigRelatedListDao = null;

    private Dao<ConfigPicklist, Long> mConfigPicklistDao = null;

    private Dao<ConfigPicklistItem, Long> mConfigPicklistItemDao = null;

    private Dao<ConfigReferenceToItem, Long> mConfigReferenceToItemDao = null;

    private Dao<ConfigButton, String> mConfigButtonDao = null;

    private Dao<Record, String> mRecordDao = null;

    private Dao<Snapshot, String> mSnapshotDao = null;

    private Dao<Preferences, Long> mPreferencesDao = null;

    private Dao<RelatedList, Long> mRelatedListDao = null;

    private Dao<RecordGrouping, Long> mRecordGroupingDao = null;

    private Dao<RelatedListRecord, String> mRelatedListRecordDao = null;

    private Dao<TaskList, Long> mTaskListDao = null;

    private Dao<Template, String> mTemplateDao = null;

    private Dao<RecordMenu, Long> mRecordMenuDao = null;

    private Dao<PendingFlight, String> mPendingFlightDao = null;

    private Dao<Draft, String> mDraftDao = null;

    private Dao<MessageStatus, Long> mMessageStatusDao = null;

    // Set once the database has been deleted; any later DAO access then fails
    private boolean mIsDeleted;

    /**
     * The password goes straight to the SQLCipher-backed ORMLite helper, together with the file
     * name and version. Passing null means no custom cursor factory.
     */
    public CrmDatabaseHelper(Context context, String password) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, password);
        // Holds the application context rather than the caller's, so the helper does not keep a
        // shorter-lived context alive. deleteDatabase needs it later to reach ServiceStore and
        // remove the file.
        mContext = context.getApplicationContext();
        mIsDeleted = false;
    }

    private static void log(String msg) {
    }

    /**
     * Throws an exception if this helper has been deleted.
     */
    private void checkState() {
        // Called at the top of every DAO getter, so once mIsDeleted is true all of them throw. The
        // DAO fields cached before deletion stay set, but no getter returns them.
        if (mIsDeleted) throw new IllegalStateException(
                "This instance cannot connect to the database.");
    }

    /**
     * Deletes the database and clears its entry in the service store.
     */
    void deleteDatabase() {
        // Closing comes first, so no open connection from this helper remains when the file is
        // removed below.
        close();
        ServiceStore.getInstance(mContext).clear(ServiceStore.Service.CRM);
        // Removes crm.db through the platform call. Everything stored in it is gone, and a new
        // helper would meet an empty file and run onCreate.
        mContext.deleteDatabase(DATABASE_NAME);
        // mContext is null from here on, so a second call to deleteDatabase cannot complete. The
        // deleted state is one-way for this object.
        mContext = null;
        // Set last; from now on checkState makes every DAO getter throw IllegalStateException.
        mIsDeleted = true;
    }

    /**
     * Every getter below follows the same steps: check state, create the DAO through ORMLite's
     * getDao on the first call, cache it in its field, and return the cached one afterwards. A
     * failing getDao leaves the field null, so the next call tries again.
     */
    Dao<AccountInfo, String> getAccountInfoDao() throws SQLException {
        checkState();
        if (mAccountInfoDao == null) {
            mAccountInfoDao = getDao(AccountInfo.class);
        }
        return mAccountInfoDao;
    }

    /**
     * ConfigButton is keyed by String, while most other Config DAOs here use Long ids. The key
     * type must match the entity's id field for getDao to succeed.
     */
    Dao<ConfigButton, String> getConfigButtonDao() throws SQLException {
        checkState();
        if (mConfigButtonDao == null) {
            mConfigButtonDao = getDao(ConfigButton.class);
        }
        return  mConfigButtonDao;
    }

    Dao<ConfigItem, Long> getConfigItemDao() throws SQLException {
        checkState();
        if (mConfigItemDao == null) {
            mConfigItemDao = getDao(ConfigItem.class);
        }
        return mConfigItemDao;
    }

    Dao<ConfigLayout, Long> getConfigLayoutDao() throws SQLException {
        checkState();
        if (mConfigLayoutDao == null) {
            mConfigLayoutDao = getDao(ConfigLayout.class);
        }
        return mConfigLayoutDao;
    }

    Dao<ConfigPicklist, Long> getConfigPicklistDao() throws SQLException {
        checkState();
        if (mConfigPicklistDao == null) {
            mConfigPicklistDao = getDao(ConfigPicklist.class);
        }
        return mConfigPicklistDao;
    }

    Dao<ConfigPicklistItem, Long> getConfigPicklistItemDao() throws SQLException {
        checkState();
        if (mConfigPicklistItemDao == null) {
            mConfigPicklistItemDao = getDao(ConfigPicklistItem.class);
        }
        return mConfigPicklistItemDao;
    }

    Dao<ConfigRecordType, Long> getConfigRecordTypeDao() throws SQLException {
        checkState();
        if (mConfigRecordTypeDao == null) {
            mConfigRecordTypeDao = getDao(ConfigRecordType.class);
        }
        return mConfigRecordTypeDao;
    }

    Dao<ConfigReferenceToItem, Long> getConfigReferenceToItemDao() throws SQLException {
        checkState();
        if (mConfigReferenceToItemDao == null) {
            mConfigReferenceToItemDao = getDao(ConfigReferenceToItem.class);
        }
        return mConfigReferenceToItemDao;
    }

    Dao<ConfigRelatedList, Long> getConfigRelatedListDao() throws SQLException {
        checkState();
        if (mConfigRelatedListDao == null) {
            mConfigRelatedListDao = getDao(ConfigRelatedList.class);
        }
        return mConfigRelatedListDao;
    }

    Dao<ConfigSection, Long> getConfigSectionDao() throws SQLException {
        checkState();
        if (mConfigSectionDao == null) {
            mConfigSectionDao = getDao(ConfigSection.class);
        }
        return mConfigSectionDao;
    }

    Dao<ConfigSectionField, Long> getConfigSectionFieldDao() throws SQLException {
        checkState();
        if (mConfigSectionFieldDao == null) {
            mConfigSectionFieldDao = getDao(ConfigSectionField.class);
        }
        return mConfigSectionFieldDao;
    }

    Dao<Draft, String> getDraftDao() throws SQLException {
        checkState();
        if (mDraftDao == null) {
            mDraftDao = getDao(Draft.class);
        }
        return mDraftDao;
    }

    Dao<EmailTracking, String> getEmailTrackingDao() throws SQLException {
        checkState();
        if (mEmailTrackingDao == null) {
            mEmailTrackingDao = getDao(EmailTracking.class);
        }
        return mEmailTrackingDao;
    }

    /**
     * The MessageStatus DAO is also used by onUpgrade to run a raw DROP before its table is
     * rebuilt.
     */
    Dao<MessageStatus, Long> getMessageStatusDao() throws SQLException {
        checkState();
        if (mMessageStatusDao == null) {
            mMessageStatusDao = getDao(MessageStatus.class);
        }
        return mMessageStatusDao;
    }

    /**
     * onUpgrade uses this getter for raw ALTER statements on the pendingflight table.
     */
    Dao<PendingFlight, String> getPendingFlightDao() throws SQLException {
        checkState();
        if (mPendingFlightDao == null) {
            mPendingFlightDao = getDao(PendingFlight.class);
        }
        return mPendingFlightDao;
    }

    Dao<Person, String> getPersonDao() throws SQLException {
        checkState();
        if (mPersonDao == null) {
            mPersonDao = getDao(Person.class);
        }
        return mPersonDao;
    }

    Dao<Plan, Long> getPlanDao() throws SQLException {
        checkState();
        if (mPlanDao == null) {
            mPlanDao = getDao(Plan.class);
        }
        return mPlanDao;
    }

    Dao<Preferences, Long> getPreferencesDao() throws SQLException {
        checkState();
        if (mPreferencesDao == null) {
            mPreferencesDao = getDao(Preferences.class);
        }
        return mPreferencesDao;
    }

    Dao<Record, String> getRecordDao() throws SQLException {
        checkState();
        if (mRecordDao == null) {
            mRecordDao = getDao(Record.class);
        }
        return mRecordDao;
    }

    Dao<RecordGrouping, Long> getRecordGroupingDao() throws SQLException {
        checkState();
        if (mRecordGroupingDao == null) {
            mRecordGroupingDao = getDao(RecordGrouping.class);
        }
        return mRecordGroupingDao;
    }

    Dao<RecordMenu, Long> getRecordMenuDao() throws SQLException {
        checkState();
        if (mRecordMenuDao == null) {
            mRecordMenuDao = getDao(RecordMenu.class);
        }
        return mRecordMenuDao;
    }

    Dao<RelatedList, Long> getRelatedListDao() throws SQLException {
        checkState();
        if (mRelatedListDao == null) {
            mRelatedListDao = getDao(RelatedList.class);
        }
        return mRelatedListDao;
    }

    Dao<RelatedListRecord, String> getRelatedListRecordDao() throws SQLException {
        checkState();
        if (mRelatedListRecordDao == null) {
            mRelatedListRecordDao = getDao(RelatedListRecord.class);
        }
        return mRelatedListRecordDao;
    }

    Dao<Snapshot, String> getSnapshotDao() throws SQLException {
        checkState();
        if (mSnapshotDao == null) {
            mSnapshotDao = getDao(Snapshot.class);
        }
        return mSnapshotDao;
    }

    Dao<TaskList, Long> getTaskListDao() throws SQLException {
        checkState();
        if (mTaskListDao == null) {
            mTaskListDao = getDao(TaskList.class);
        }
        return mTaskListDao;
    }

    Dao<Template, String> getTemplateDao() throws SQLException {
        checkState();
        if (mTemplateDao == null) {
            mTemplateDao = getDao(Template.class);
        }
        return mTemplateDao;
    }

    /**
     * Reports whether a table with exactly this name is present. onUpgrade uses it to decide which
     * old-named tables to rename.
     */
    public boolean isTableExists(ConnectionSource connectionSource, String tableName) {
        boolean b = false;
        try {
            // The cast requires an Android-backed ORMLite connection source. A ClassCastException
            // is unchecked and is not caught here.
            AndroidDatabaseConnection connection =
                (AndroidDatabaseConnection)connectionSource.getReadOnlyConnection();
            b = connection.isTableExists(tableName);
        } catch (SQLException e) {
            // On SQLException the result stays false, so callers cannot tell "absent" from "could
            // not check". In onUpgrade that skips the matching rename.
            Log.e(TAG, "unable to check if table " + tableName + " exists");
        }
        return b;
    }


    /**
     * Runs only for a new file and builds the full current schema directly, without going through
     * any of the upgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            log("onCreate");
            // Tables are created one after another. If any createTable throws, the rest are not
            // created and the catch below stops the open.
            TableUtils.createTable(connectionSource, AccountInfo.class);
            TableUtils.createTable(connectionSource, ConfigItem.class);
            TableUtils.createTable(connectionSource, ConfigRecordType.class);
            TableUtils.createTable(connectionSource, ConfigLayout.class);
            TableUtils.createTable(connectionSource, ConfigSection.class);
            TableUtils.createTable(connectionSource, ConfigSectionField.class);
            TableUtils.createTable(connectionSource, ConfigRelatedList.class);
            TableUtils.createTable(connectionSource, ConfigPicklist.class);
            TableUtils.createTable(connectionSource, ConfigPicklistItem.class);
            TableUtils.createTable(connectionSource, ConfigReferenceToItem.class);
            TableUtils.createTable(connectionSource, ConfigButton.class);
            TableUtils.createTable(connectionSource, Draft.class);
            TableUtils.createTable(connectionSource, EmailTracking.class);
            TableUtils.createTable(connectionSource, MessageStatus.class);
            TableUtils.createTable(connectionSource, PendingFlight.class);
            TableUtils.createTable(connectionSource, Person.class);
            TableUtils.createTable(connectionSource, Plan.class);
            TableUtils.createTable(connectionSource, Preferences.class);
            TableUtils.createTable(connectionSource, Record.class);
            TableUtils.createTable(connectionSource, RecordGrouping.class);
            TableUtils.createTable(connectionSource, RecordMenu.class);
            TableUtils.createTable(connectionSource, RelatedList.class);
            TableUtils.createTable(connectionSource, RelatedListRecord.class);
            TableUtils.createTable(connectionSource, Snapshot.class);
            TableUtils.createTable(connectionSource, TaskList.class);
            TableUtils.createTable(connectionSource, Template.class);
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            // Rethrown unchecked because the overridden signature cannot declare SQLException. The
            // failure reaches whoever asked the helper for the database.
            throw new RuntimeException(e);
        }
    }

    /**
     * Upgrades the database schema when necessary.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        log("onUpgrade: oldVersion=" + oldVersion + ", newVersion=" + newVersion);
        try {
            // The cases have no break until case 48, so control enters at oldVersion and runs
            // every later step. For example, oldVersion 45 runs 45, 46, 47 and 48, then stops at
            // the break, while oldVersion 1 runs every step. Empty cases such as 20 or 27 simply
            // fall into the next one.
            switch (oldVersion) {
                case 1:
                    // createTableIfNotExists leaves an existing table and its rows alone, so these
                    // steps are harmless on a database that already has the table.
                    TableUtils.createTableIfNotExists(connectionSource, AccountInfo.class);
                    TableUtils.createTableIfNotExists(connectionSource, Plan.class);
                    TableUtils.createTableIfNotExists(connectionSource, Person.class);
                case 2:
                    TableUtils.createTableIfNotExists(connectionSource,
                            EmailTrackingEvent.class);
                    TableUtils.createTableIfNotExists(connectionSource, EmailTracking.class);
                case 3:
                    // SQLite rejects ADD COLUMN when the column already exists, and this try
                    // catches only SQLiteException for that case. Any SQLException instead reaches
                    // the outer catch and aborts the whole upgrade.
                    try {
                        // executeRaw runs whatever SQL it is given. The table named in the
                        // statement, not the DAO's entity type, decides what changes.
                        Dao<AccountInfo, String> dao = getAccountInfoDao();
                        dao.executeRaw("ALTER TABLE `accountinfo` " +
                                "ADD COLUMN status STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        Log.i(TAG, "column status already exists");
                    }
                case 4:
                    // Rename tables still stored under their old names
                    if (isTableExists(connectionSource, "fw")) {
                        // extractTableName returns the table name ORMLite uses for the class. The
                        // rename therefore lands on the name the current AccountInfo DAO reads
                        // from.
                        String tableName = DatabaseTableConfig.extractTableName(AccountInfo.class);
                        getAccountInfoDao().executeRaw(String.format(TABLE_RENAME_STATEMENT,
                                "fw", tableName));
                    }
                    if (isTableExists(connectionSource, "gt")) {
                        String tableName = DatabaseTableConfig.extractTableName(Plan.class);
                        getPlanDao().executeRaw(String.format(TABLE_RENAME_STATEMENT,
                                "gt", tableName));
                        // After the rename, the plan table is dropped and created again from the
                        // Plan class. Any rows moved over from "gt" are not kept, and the table
                        // gets the class's current columns.
                        TableUtils.dropTable(connectionSource, Plan.class, true);
                        TableUtils.createTable(connectionSource, Plan.class);
                    }
                    if (isTableExists(connectionSource, "gs")) {
                        String tableName = DatabaseTableConfig.extractTableName(Person.class);
                        getPersonDao().executeRaw(String.format(TABLE_RENAME_STATEMENT,
                                "gs", tableName));
                    }
                    if (isTableExists(connectionSource, "gf")) {
                        String tableName = DatabaseTableConfig.extractTableName(EmailTracking.class);
                        getEmailTrackingDao().executeRaw(String.format(TABLE_RENAME_STATEMENT,
                                "gf", tableName));
                    }
                case 5:
                    // Fix permissions list
                    Dao<Plan, Long> planDao = getPlanDao();
                    // getFirstResult gives the column values of the first row only, or null when
                    // the table has no rows. The UPDATE below has no WHERE clause, so that one
                    // cleaned value is written to every row.
                    String[] args = planDao.queryRaw("SELECT permissions FROM plan;")
                            .getFirstResult();
                    if (args != null && args.length > 0) {
                        // Strips square brackets and double quotes. For example, ["read","write"]
                        // becomes read,write; a value without those characters is written back
                        // unchanged.
                        String cleanPermissions = args[0].replaceAll("[\\[\\]\"]", "");
                        planDao.updateRaw("UPDATE 'plan' SET permissions = ?;",
                                cleanPermissions);
                    } else {
                        Log.i(TAG, "no permissions");
                    }
                case 6:
                    // Adds the configuration tables. The IfNotExists form keeps this step harmless
                    // if onCreate or an earlier run already made them.
                    TableUtils.createTableIfNotExists(connectionSource, ConfigItem.class);
                    TableUtils.createTableIfNotExists(connectionSource,
                            ConfigRecordType.class);
                    TableUtils.createTableIfNotExists(connectionSource, ConfigLayout.class);
                    TableUtils.createTableIfNotExists(connectionSource, ConfigSection.class);
                    TableUtils.createTableIfNotExists(connectionSource,
                            ConfigSectionField.class);
                    TableUtils.createTableIfNotExists(connectionSource,
                            ConfigRelatedList.class);
                    TableUtils.createTableIfNotExists(connectionSource,
                            ConfigPicklist.class);
                    TableUtils.createTableIfNotExists(connectionSource,
                            ConfigPicklistItem.class);
                case 7:
                    TableUtils.createTableIfNotExists(connectionSource,
                            ConfigReferenceToItem.class);
                    // Record is created here and later dropped and rebuilt in cases 14 and 34. A
                    // database that passes through those steps loses its stored records each time.
                    TableUtils.createTableIfNotExists(connectionSource, Record.class);
                    try {
                        Dao<ConfigSectionField, Long> configSectionFieldDao =
                            getConfigSectionFieldDao();
                        configSectionFieldDao.executeRaw("ALTER TABLE `configsectionfield` " +
                                                         "ADD COLUMN relationshipName STRING " +
                                                         "DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        Log.i(TAG, "column relationshipName already exists");
                    }
                case 8:
                    try {
                        Dao<Record, String> recordDao = getRecordDao();
                        recordDao.executeRaw("ALTER TABLE `record` " +
                                             "ADD COLUMN checksum STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        Log.i(TAG, "column checksum already exists");
                    }
                case 9:
                    try {
                        Dao<AccountInfo, String> accountInfoDao = getAccountInfoDao();
                        accountInfoDao.executeRaw("ALTER TABLE `accountinfo` " +
                                "ADD COLUMN configChecksum STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        Log.i(TAG, "column configChecksum already exists");
                    }
                case 10:
                    TableUtils.createTableIfNotExists(connectionSource, Snapshot.class);
                case 11:
                    // dropTable with ignoreErrors true does not fail when the table is missing.
                    // createTable then builds it from the current EmailTracking class, so existing
                    // tracking rows are discarded.
                    TableUtils.dropTable(connectionSource, EmailTracking.class, true);
                    TableUtils.createTable(connectionSource, EmailTracking.class);
                case 12:
                    TableUtils.createTableIfNotExists(connectionSource, Preferences.class);
                    // Both tracking tables are rebuilt from their classes in this step, and all
                    // their rows are discarded.
                    TableUtils.dropTable(connectionSource, EmailTrackingEvent.class, true);
                    TableUtils.createTable(connectionSource, EmailTrackingEvent.class);
                    TableUtils.dropTable(connectionSource, EmailTracking.class, true);
                    TableUtils.createTable(connectionSource, EmailTracking.class);
                case 13:
                    try {
                        getPlanDao().executeRaw("ALTER TABLE `plan` " +
                                                "ADD COLUMN userPermissions STRING " +
                                                "DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        Log.i(TAG, "column userPermissions already exists");
                    }
                case 14:
                    TableUtils.createTableIfNotExists(connectionSource, RelatedList.class);
                    TableUtils.createTableIfNotExists(connectionSource, RecordGrouping.class);
                    // Record is rebuilt here right after the two related tables are added, so old
                    // record rows do not survive this step.
                    TableUtils.dropTable(connectionSource, Record.class, true);
                    TableUtils.createTable(connectionSource, Record.class);
                case 15:
                    try {
                        // From here on, a duplicate column prints the stack trace instead of
                        // logging at info level. Either way the upgrade continues.
                        getConfigPicklistDao().executeRaw("ALTER TABLE `configpicklist` "
                                + "ADD COLUMN items STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                case 16:
                    try {
                        getConfigLayoutDao().executeRaw("ALTER TABLE `configlayout` "
                                + "ADD COLUMN checksum STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                case 17:
                    try {
                        // Both ALTERs share one try. If the first throws because dependentPicklist
                        // exists, controllingField is never attempted in this step.
                        getConfigSectionFieldDao().executeRaw("ALTER TABLE `configsectionfield` "
                                + "ADD COLUMN dependentPicklist INTEGER DEFAULT 0;");
                        getConfigSectionFieldDao().executeRaw("ALTER TABLE `configsectionfield` "
                                + "ADD COLUMN controllingField STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                case 18:
                    try {
                        getPreferencesDao()
                                .executeRaw("ALTER TABLE `preferences` "
                                        + "ADD COLUMN blockOrgOpens INTEGER DEFAULT 0;");
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                case 19:
                    try {
                        getPreferencesDao()
                                .executeRaw("ALTER TABLE `preferences` "
                                        + "ADD COLUMN forceBlockOrgOpens INTEGER DEFAULT 0;");
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                case 20:
                case 21:
                    // Versions 20 and 21 both rebuild accountinfo from the class, dropping its
                    // rows. Columns added by raw ALTER in cases 3 and 9 then exist only if the
                    // AccountInfo class declares them.
                    TableUtils.dropTable(connectionSource, AccountInfo.class, true);
                    TableUtils.createTable(connectionSource, AccountInfo.class);
                case 22:
                    // Rebuilding preferences replaces the columns added by raw ALTER in cases 18
                    // and 19 with whatever the Preferences class declares, and drops all stored
                    // preferences.
                    TableUtils.dropTable(connectionSource, Preferences.class, true);
                    TableUtils.createTable(connectionSource, Preferences.class);
                case 23:
                    try {
                        getPersonDao().executeRaw("ALTER TABLE `person` "
                            + "ADD COLUMN record_type STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                case 24:
                    try {
                        getPersonDao().executeRaw("ALTER TABLE `emailtracking` "
                                + "ADD COLUMN added INTEGER DEFAULT 0;");
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                case 25:
                    // Snapshot is rebuilt again in cases 40 and 48. Only the last rebuild decides
                    // the final shape for a database that passes all three.
                    TableUtils.dropTable(connectionSource, Snapshot.class, true);
                    TableUtils.createTable(connectionSource, Snapshot.class);
                case 26:
                    // The new table is created before the ALTERs below, so a duplicate column in
                    // relatedlist cannot stop it being added.
                    TableUtils.createTableIfNotExists(connectionSource, RelatedListRecord.class);
                    try {
                        getRelatedListDao().executeRaw("ALTER TABLE `relatedlist` "
                                        + "ADD COLUMN type STRING DEFAULT NULL;");
                        getRelatedListDao().executeRaw("ALTER TABLE `relatedlist` "
                                + "ADD COLUMN columns STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                case 27:
                case 28:
                case 29:
                    try {
                        // As in case 17, one try covers both columns, so an existing
                        // threadPosition column means contact is not added in this step.
                        getEmailTrackingDao().executeRaw("ALTER TABLE `emailtracking` "
                                        + "ADD COLUMN threadPosition INTEGER DEFAULT 0;");
                        getEmailTrackingDao().executeRaw("ALTER TABLE `emailtracking` "
                                + "ADD COLUMN contact STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                case 30:
                    TableUtils.createTableIfNotExists(connectionSource, TaskList.class);
                case 31:
                    // accountInfoDao is declared in this case but stays in scope for the rest of
                    // the switch body. A jump straight to case 35 skips this line, so case 35 must
                    // assign the variable again before using it.
                    Dao<AccountInfo, String> accountInfoDao = getAccountInfoDao();
                    String[] accountInfoChecksumArr = accountInfoDao
                            .queryRaw("SELECT checksum FROM accountinfo;")
                            .getFirstResult();
                    // The checksum is reset to '0' on every row only when at least one row exists.
                    // An empty accountinfo table just logs.
                    if (accountInfoChecksumArr != null && accountInfoChecksumArr.length > 0) {
                        accountInfoDao.updateRaw("UPDATE 'accountInfo' SET checksum = '0';");
                    } else {
                        Log.i(TAG, "no accountInfo found");
                    }
                case 32:
                case 33:
                    TableUtils.createTableIfNotExists(connectionSource, Template.class);
                case 34:
                    TableUtils.dropTable(connectionSource, Record.class, true);
                    TableUtils.createTable(connectionSource, Record.class);
                case 35:
                    TableUtils.createTableIfNotExists(connectionSource, RecordMenu.class);
                    // This reassignment is required. When oldVersion is 35, the declaration in
                    // case 31 never ran, and Java would reject a read of the unassigned variable.
                    accountInfoDao = getAccountInfoDao();
                    try {
                        accountInfoDao.executeRaw("ALTER TABLE `accountinfo` "
                            + "ADD COLUMN role STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        Log.i(TAG, "column role already exists");
                    }
                    // Same check and reset as in case 31, now after the role column is added. A
                    // database upgraded from 31 or lower therefore has its checksum set to '0'
                    // twice.
                    accountInfoChecksumArr = accountInfoDao
                            .queryRaw("SELECT checksum FROM accountinfo;")
                            .getFirstResult();
                    if (accountInfoChecksumArr != null && accountInfoChecksumArr.length > 0) {
                        accountInfoDao.updateRaw("UPDATE 'accountInfo' SET checksum = '0';");
                    } else {
                        Log.i(TAG, "no accountInfo found");
                    }
                case 36:
                    TableUtils.createTableIfNotExists(connectionSource, ConfigButton.class);
                    try {
                        getPersonDao().executeRaw("ALTER TABLE `person` "
                                + "ADD COLUMN count INTEGER DEFAULT 0;");
                    } catch (SQLiteException e) {
                        Log.i(TAG, "column count already exists");
                    }
                    try {
                        getSnapshotDao().executeRaw("ALTER TABLE `snapshot` "
                                + "ADD COLUMN newestClosedCase STRING DEFAULT NULL;");
                    } catch(SQLiteException e) {
                        Log.i(TAG, "column newestClosedCase already exists");
                    }
                    try {
                        getConfigItemDao().executeRaw("ALTER TABLE `configitem` "
                            + "ADD COLUMN summaryLayout STRING DEFAULT NULL;");
                    } catch(SQLiteException e) {
                        Log.i(TAG, "column summaryLayout already exists");
                    }
                    // Clearing to NULL applies to every configitem row, and it runs after
                    // summaryLayout is added. If the table is empty, the UPDATE changes nothing
                    // and throws nothing.
                    try {
                        getConfigItemDao().updateRaw("UPDATE `configitem` SET checksum = NULL;");
                    } catch(SQLiteException e) {
                        Log.i(TAG, "unable to clear checksum in configitem table");
                    }
                case 37:
                    // planDao was declared in case 5, so it is in scope here. It is assigned again
                    // because an upgrade entering at 37 skipped that declaration.
                    planDao = getPlanDao();
                    try {
                        // If planId already exists, the shared try also skips the name column.
                        planDao.executeRaw("ALTER TABLE `plan` " +
                                           "ADD COLUMN planId STRING DEFAULT NULL;");
                        planDao.executeRaw("ALTER TABLE `plan` " +
                                           "ADD COLUMN name STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        Log.i(TAG, "columns planId and name already exist");
                    }
                    // Same first-row test as for accountinfo. Any row present makes every plan
                    // checksum '0'; none present only logs.
                    String[] planChecksumArr = planDao
                            .queryRaw("SELECT checksum FROM plan;")
                            .getFirstResult();
                    if (planChecksumArr != null && planChecksumArr.length > 0) {
                        planDao.updateRaw("UPDATE 'plan' SET checksum = '0';");
                    } else {
                        Log.i(TAG, "no plan found");
                    }
                case 38:
                    // Both tables are dropped and rebuilt from their classes. The type and columns
                    // fields added by raw ALTER in case 26 survive only if RelatedList declares
                    // them.
                    TableUtils.dropTable(connectionSource, RelatedList.class, true);
                    TableUtils.createTable(connectionSource, RelatedList.class);
                    TableUtils.dropTable(connectionSource, RecordGrouping.class, true);
                    TableUtils.createTable(connectionSource, RecordGrouping.class);
                case 39:
                    try {
                        getRecordDao().executeRaw("ALTER TABLE `record` " +
                                                  "ADD COLUMN personId STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        Log.i(TAG, "column personId already exists");
                    }
                case 40:
                    TableUtils.dropTable(connectionSource, Snapshot.class, true);
                    TableUtils.createTable(connectionSource, Snapshot.class);
                case 41:
                    TableUtils.dropTable(connectionSource, EmailTracking.class, true);
                    TableUtils.createTable(connectionSource, EmailTracking.class);
                case 42:
                    TableUtils.createTableIfNotExists(connectionSource, PendingFlight.class);
                case 43:
                    TableUtils.createTableIfNotExists(connectionSource, Draft.class);
                case 44:
                    try {
                        getDraftDao().executeRaw("ALTER TABLE `draft` " +
                                                 "ADD COLUMN messageId STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        Log.i(TAG, "column messageId already exists");
                    }
                case 45:
                case 46:
                    // The table is dropped through raw SQL with IF EXISTS, so a missing table does
                    // not fail. createTable without IfNotExists is then valid because the drop
                    // came first.
                    getMessageStatusDao().executeRawNoArgs("DROP TABLE IF EXISTS `messagestatus`;");
                    TableUtils.createTable(connectionSource, MessageStatus.class);
                case 47:
                    // Each column has its own try, so an existing flightId does not stop
                    // whatWhatId from being checked. Unlike cases 17 and 29, both columns get
                    // their own attempt.
                    try {
                        getPendingFlightDao()
                            .executeRaw("ALTER TABLE `pendingflight` "
                                      + "ADD COLUMN flightId INTEGER DEFAULT -1;");
                    } catch (SQLiteException e) {
                        Log.i(TAG, "column flightId already exists");
                    }
                    try {
                        getPendingFlightDao()
                            .executeRaw("ALTER TABLE `pendingflight` "
                                      + "ADD COLUMN whatId STRING DEFAULT NULL;");
                    } catch (SQLiteException e) {
                        Log.i(TAG, "column whatId already exists");
                    }
                case 48:
                    // The final step rebuilds snapshot and accountinfo from their current classes.
                    // Every upgrade, from any supported version, ends with both tables empty.
                    TableUtils.dropTable(connectionSource, Snapshot.class, true);
                    TableUtils.createTable(connectionSource, Snapshot.class);
                    TableUtils.dropTable(connectionSource, AccountInfo.class, true);
                    TableUtils.createTable(connectionSource, AccountInfo.class);
                    // The only break; it ends the fall-through chain after the newest step.
                    break;
                default:
                    // Reached for any oldVersion without a case, such as 49 or higher. The method
                    // returns without touching the schema.
                    return;
            }
        } catch (SQLException e) {
            // If we don't end up with the latest schema, blow up.
            throw new RuntimeException(e);
        }
    }
}
