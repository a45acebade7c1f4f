/*
 * Reads and writes the CRM cache through ORMLite DAOs that all come from one helper, behind a
 * single shared instance built on the application context. Most readers build a QueryBuilder/Where
 * on a natural key and return the first match, null or an empty list, logging SQL failures instead
 * of throwing. Most writers are upserts: they look up a stored row by a natural key, copy its
 * generated id onto the incoming object and update it, or create a row when none exists. Once the
 * parent's write changes exactly one row, they set the parent on each child and save it, so a
 * config item cascades to layouts, record types, sections, fields and reference-to items, and a
 * related list cascades to groupings and records. Single-row tables are cleared before they are
 * written, and deleteAll swaps in a new helper that later calls reach through getHelper.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DatabaseNameResolver;

public class CrmDatabaseManager {
    private static final String TAG = CrmDatabaseManager.class.getSimpleName();

    /**
     * Current helper. deleteAll replaces it with a fresh one, so every method asks getHelper() for
     * it on each call and none keeps it across calls.
     */
    private CrmDatabaseHelper mDbHelper;

    /**
     * Always the application context, because getInstance passes context.getApplicationContext().
     * createHelper reuses it whenever a helper is rebuilt.
     */
    private Context mContext;

    /**
     * Created lazily by getInstance. Once it is set, contexts passed to later getInstance calls
     * are ignored.
     */
    private static CrmDatabaseManager mInstance;

    /**
     * Private, so instances come only from getInstance. The helper is built at once, so the
     * database name is resolved at construction.
     */
    private CrmDatabaseManager(Context context) {
        mContext = context;
        mDbHelper = createHelper();
    }

    /**
     * Asks DatabaseNameResolver for the CRM database name and opens a helper on it. It runs at
     * construction and again after deleteAll, so each helper uses whatever name the resolver
     * returns at that moment.
     */
    private CrmDatabaseHelper createHelper() {
        DatabaseNameResolver resolver = DatabaseNameResolver.getInstance(mContext);
        String dbName = resolver.getName(DatabaseNameResolver.Type.CRM);
        return new CrmDatabaseHelper(mContext, dbName);
    }

    /**
     * Clears every AccountInfo row with an unconditioned DeleteBuilder and returns the count.
     * updateAccountInfo uses it so the table holds at most one row, which getAccountInfo needs. A
     * SQL failure is logged and reported as 0.
     */
    private int deleteAccountInfo() {
        int num = 0;
        try {
            Dao<AccountInfo, String> dao = getHelper().getAccountInfoDao();
            DeleteBuilder<AccountInfo, String> builder = dao.deleteBuilder();
            num = builder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete AccountInfo");
        }
        return num;
    }

    /**
     * Empties the Plan table so that updatePlan can insert the only row. Returns the rows deleted,
     * or 0 on failure.
     */
    private int deletePlan() {
        int num = 0;
        try {
            Dao<Plan, Long> dao = getHelper().getPlanDao();
            DeleteBuilder<Plan, Long> builder = dao.deleteBuilder();
            num = builder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete Plan");
        }
        return num;
    }

    /**
     * Empties the Preferences table ahead of the insert in updatePreferences. Returns the rows
     * deleted, or 0 on failure.
     */
    private int deletePreferences() {
        int reset = 0;
        try {
            final Dao<Preferences, Long> dao = getHelper().getPreferencesDao();
            final DeleteBuilder<Preferences, Long> deleteBuilder = dao.deleteBuilder();
            reset = deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete Preferences", e);
        }
        return reset;
    }

    /**
     * Empties the RecordMenu table ahead of the insert in updateRecordMenu. Returns the rows
     * deleted, or 0 on failure.
     */
    private int deleteRecordMenu() {
        int recordMenu = 0;
        try {
            final Dao<RecordMenu, Long> dao = getHelper().getRecordMenuDao();
            final DeleteBuilder<RecordMenu, Long> deleteBuilder = dao.deleteBuilder();
            recordMenu = deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to delete record menu.");
        }
        return recordMenu;
    }

    /**
     * Every DAO access goes through here, so the next call picks up the helper that deleteAll
     * swapped in.
     */
    private CrmDatabaseHelper getHelper() {
        return mDbHelper;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context must be
     * non-null on the first call, because getApplicationContext() is called on it. Later calls do
     * not touch the argument.
     */
    public static synchronized CrmDatabaseManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CrmDatabaseManager(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Writes the whole list inside ORMLite's callBatchTasks, passing each element to
     * createOrUpdate keyed by its id. Any exception thrown by the batch, including the one from a
     * null list, makes the method return false. True means every element went through
     * createOrUpdate without an exception.
     */
    public boolean addEmailTrackings(final List<EmailTracking> list) {
        try {
            final Dao<EmailTracking, String> trackingDao = getHelper().getEmailTrackingDao();
            final Callable<Void> callable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (EmailTracking tracking : list) {
                        trackingDao.createOrUpdate(tracking);
                    }
                    return null;
                }
            };
            trackingDao.callBatchTasks(callable);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts the person, or updates it when a row with the same id exists. Returns the number of
     * rows changed, or 0 after any failure.
     */
    public int addPerson(Person person) {
        int total = 0;
        try {
            Dao.CreateOrUpdateStatus status = getHelper().getPersonDao().createOrUpdate(person);
            total = status.getNumLinesChanged();
        } catch (Exception e) {
            Log.e(TAG, "unable to add person");
        }
        return total;
    }

    /**
     * Drops the whole CRM database through the current helper, then opens a new helper on the name
     * the resolver gives now. Later calls use the new helper through getHelper().
     */
    public void deleteAll() {
        mDbHelper.deleteDatabase();
        mDbHelper = createHelper();
    }

    /**
     * Deletes every EmailTracking row and returns how many were removed, or 0 on SQL failure.
     */
    public int deleteAllEmailTrackings() {
        int count = 0;
        try {
            Dao<EmailTracking, String> dao = getHelper().getEmailTrackingDao();
            DeleteBuilder<EmailTracking, String> builder = dao.deleteBuilder();
            count = builder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete all email tracking");
        }
        return count;
    }

    /**
     * Deletes every Person row and returns how many were removed, or 0 on SQL failure.
     */
    public int deleteAllPersons() {
        int num = 0;
        try {
            Dao<Person, String> personDao = getHelper().getPersonDao();
            DeleteBuilder<Person, String> deleteBuilder = personDao.deleteBuilder();
            num = deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "unable to delete all persons");
        }
        return num;
    }

    /**
     * Deletes the draft by its id and returns the rows removed. On SQL failure it logs the
     * draftGuid and returns 0.
     */
    public int deleteDraft(Draft draft) {
        try {
            Dao<Draft, String> dao = getHelper().getDraftDao();
            return dao.delete(draft);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to delete draft: draftGuid=" + draft.getDraftGuid(), e);
            return 0;
        }
    }

    /**
     * Deletes the tracking by its id and returns the rows removed, or 0 on SQL failure.
     */
    public int deleteEmailTracking(EmailTracking tracking) {
        int count = 0;
        try {
            Dao<EmailTracking, String> dao = getHelper().getEmailTrackingDao();
            count = dao.delete(tracking);
        } catch (SQLException e) {
            Log.e(TAG, "unable to add email tracking");
        }
        return count;
    }

    /**
     * Deletes by the status object's id and returns the rows removed. On failure it logs both keys
     * and returns 0.
     */
    public int deleteMessageStatus(MessageStatus status) {
        try {
            Dao<MessageStatus, Long> dao = getHelper().getMessageStatusDao();
            return dao.delete(status);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to delete MessageStatus: accountEmail=" + status.getAccountEmail()
                    + ", messageId=" + status.getMessageId(), e);
            return 0;
        }
    }

    /**
     * Deletes the flight object by its id. Returns the rows removed, or 0 on SQL failure.
     */
    public int deletePendingFlight(PendingFlight flight) {
        try {
            Dao<PendingFlight, String> dao = getHelper().getPendingFlightDao();
            return dao.delete(flight);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to delete pending flight: " + flight.getTrackingGuid());
            return 0;
        }
    }

    /**
     * value must be non-null. It is used before the try, so a null value throws to the caller. %,
     * _ and backslash in value are prefixed with a backslash and the result is wrapped in % for a
     * contains-match on the fields column: "50%_off" becomes "%50\%\_off%". The pattern is bound
     * through SelectArg, not written into the SQL.
     */
    public List<Record> findRecords(String type, String value) {
        // Backslashes are escaped first. Escaping them after the other two would double the
        // escapes those add, turning \% into \\%.
        String arg = "%" + value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
                + "%";
        List<Record> records = null;
        try {
            QueryBuilder<Record, String> builder = getHelper().getRecordDao().queryBuilder();
            Where<Record, String> where = builder.where();
            where.eq("type", type).and();
            SelectArg selectArg = new SelectArg("fields", arg);
            where.raw("fields LIKE ? ESCAPE '\\'", selectArg);
            records = builder.query();
        } catch (Exception e) {
            Log.e(TAG, "unable to get " + type + " records for query = " + value);
        }
        // The list is null only when the query threw, so callers always receive a list.
        return (records == null ? new ArrayList<Record>() : records);
    }

    /**
     * Returns the row only when exactly one exists. Zero rows give null, and two or more also give
     * null after a warning, instead of picking one. updateAccountInfo keeps the table at one row
     * so that this returns a value.
     */
    public AccountInfo getAccountInfo() {
        AccountInfo accountInfo = null;
        try {
            Dao<AccountInfo, String> dao = getHelper().getAccountInfoDao();
            List<AccountInfo> accounts = dao.queryForAll();
            int size = accounts.size();
            if (size == 1) {
                accountInfo = accounts.get(0);
            } else if (size > 1) {
                Log.w(TAG, "should not be more than one AccountInfo");
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to get AccountInfo");
        }
        return accountInfo;
    }

    /**
     * Finds the first ConfigItem whose object column equals the argument. Returns null when the
     * argument is null, nothing matches or the query fails. The record-type, layout and upsert
     * methods below start from this lookup.
     */
    public ConfigItem getConfig(String object) {
        if (object == null) {
            return null;
        }
        ConfigItem item = null;
        try {
            QueryBuilder<ConfigItem, Long> builder = getHelper().getConfigItemDao().queryBuilder();
            Where<ConfigItem, Long> where = builder.where();
            where.eq("object", object);
            item = builder.queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "unable to find item for object = " + object, e);
        }
        return item;
    }

    /**
     * Chains three lookups: the cached Record by id, its layout through getConfigLayout(Record),
     * then that layout's buttons. A missing record, or a missing layout, ends in an empty list and
     * never in null.
     */
    public List<ConfigButton> getConfigButtons(String recordId) {
        List<ConfigButton> buttons = null;
        Record record = getRecord(recordId);
        if (record != null) {
            ConfigLayout layout = getConfigLayout(record);
            buttons = getConfigButtons(layout);
        } else {
            Log.e(TAG, "unable to get buttons since layout not specified");
        }
        return (buttons == null ? new ArrayList<ConfigButton>() : buttons);
    }

    /**
     * Resolves a record's layout in two steps. The record's RecordTypeId field picks an available
     * ConfigRecordType under the config for record.getType(), and that type's layoutId then picks
     * the layout under the same config. A null RecordTypeId makes getConfigRecordType fall back to
     * the master record type.
     */
    public ConfigLayout getConfigLayout(Record record) {
        ConfigLayout layout = null;
        if (record != null) {
            String recordTypeId = record.getFieldValue("RecordTypeId");
            ConfigRecordType recordType = getConfigRecordType(record.getType(), recordTypeId);
            if (recordType != null) {
                layout = getConfigLayout(record.getType(), recordType.getLayoutId());
            } else {
                log("no config record type for recordTypeId = " + recordTypeId);
            }
        } else {
            log("no record");
        }
        return layout;
    }

    /**
     * Picklist items come from one of two places. When picklist.getItems() holds JSON text, each
     * array element becomes a ConfigPicklistItem and the database is not read. Otherwise the rows
     * whose parent is the picklist are queried. A null picklist gives an empty list.
     */
    public List<ConfigPicklistItem> getConfigPicklistItems(ConfigPicklist picklist) {
        List<ConfigPicklistItem> items = null;
        if (picklist != null) {
            if (picklist.getItems() != null) {
                // get from JSON data
                items = new ArrayList<ConfigPicklistItem>();
                // A JSON error keeps the items parsed before it. For a three-element array whose
                // third element is not an object, two items are returned. Text that does not parse
                // as an array yields an empty list.
                try {
                    JSONArray array = new JSONArray(picklist.getItems());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject data = array.getJSONObject(i);
                        ConfigPicklistItem item = new ConfigPicklistItem(data);
                        items.add(item);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "unable to convert items for picklist = " + picklist.getName());
                }
            } else {
                // get from database
                try {
                    QueryBuilder<ConfigPicklistItem, Long> builder = getHelper()
                            .getConfigPicklistItemDao().queryBuilder();
                    Where<ConfigPicklistItem, Long> where = builder.where();
                    where.eq("parent", picklist);
                    items = builder.query();
                } catch (Exception e) {
                    Log.e(TAG, "unable to get items for picklist = " + picklist.getName());
                }
            }
        } else {
            Log.e(TAG, "unable to get items since picklist not specified");
        }
        return (items == null ? new ArrayList<ConfigPicklistItem>() : items);
    }

    /**
     * Returns the picklists stored under the layout, or an empty list when the layout is null or
     * the query fails.
     */
    public List<ConfigPicklist> getConfigPicklists(ConfigLayout layout) {
        List<ConfigPicklist> picklists = null;
        if (layout != null) {
            try {
                QueryBuilder<ConfigPicklist, Long> builder = getHelper().getConfigPicklistDao()
                        .queryBuilder();
                Where<ConfigPicklist, Long> where = builder.where();
                where.eq("parent", layout);
                picklists = builder.query();
            } catch (Exception e) {
                Log.e(TAG, "unable to get picklists for layout = " + layout.getLayoutId());
            }
        } else {
            Log.e(TAG, "unable to get picklists since layout not specified");
        }
        return (picklists == null ? new ArrayList<ConfigPicklist>() : picklists);
    }

    /**
     * Looks up the ConfigItem for the object first, then takes the first available record type
     * under it. With a recordTypeId given, the type must have that id; with null, it must be the
     * master type. Returns null when the config is missing, nothing matches or the query fails.
     */
    public ConfigRecordType getConfigRecordType(String object, String recordTypeId) {
        ConfigRecordType recordType = null;
        ConfigItem config = getConfig(object);
        if (config != null) {
            try {
                QueryBuilder<ConfigRecordType, Long> builder = getHelper()
                        .getConfigRecordTypeDao().queryBuilder();
                Where<ConfigRecordType, Long> where = builder.where().eq("parent", config)
                        .and().eq("isAvailable", Boolean.TRUE);
                if (recordTypeId != null) {
                    where.and().eq("recordTypeId", recordTypeId);
                } else {
                    where.and().eq("isMaster", Boolean.TRUE);
                }
                recordType = builder.queryForFirst();
            } catch (Exception e) {
                Log.e(TAG, "unable to get record type for recordTypeId = " + recordTypeId);
            }
        } else {
            Log.e(TAG, "unable to find config for object = " + object);
        }
        return recordType;
    }

    /**
     * Returns every available record type under the object's config, optionally without the master
     * type. A missing config or a failed query gives an empty list.
     */
    public List<ConfigRecordType> getConfigRecordTypes(String object, boolean excludeMaster) {
        List<ConfigRecordType> recordTypes = null;
        ConfigItem config = getConfig(object);
        if (config != null) {
            try {
                QueryBuilder<ConfigRecordType, Long> builder = getHelper()
                        .getConfigRecordTypeDao().queryBuilder();
                Where<ConfigRecordType, Long> where = builder.where().eq("parent", config)
                        .and().eq("isAvailable", Boolean.TRUE);
                recordTypes = builder.query();
                // The master is dropped only when there are at least two entries, so a config
                // whose only available type is the master still returns it: [master] stays
                // [master], and [master, A] becomes [A]. Only the first master found is removed,
                // and the break right after remove() ends the for-each before it reads the changed
                // list.
                if (excludeMaster && recordTypes.size() > 1) {
                    for (ConfigRecordType rt : recordTypes) {
                        if (rt.isMaster()) {
                            // remove master record type from list
                            recordTypes.remove(rt);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "unable to get record types for object = " + object);
            }
        } else {
            Log.e(TAG, "unable to find config for object = " + object);
        }
        return (recordTypes == null ? new ArrayList<ConfigRecordType>() : recordTypes);
    }

    /**
     * Returns the reference-to items whose parent is the field, or an empty list when the field is
     * null or the query fails.
     */
    public List<ConfigReferenceToItem> getConfigReferenceToItems(ConfigSectionField field) {
        List<ConfigReferenceToItem> items = null;
        if (field != null) {
            try {
                QueryBuilder<ConfigReferenceToItem, Long> builder = getHelper()
                        .getConfigReferenceToItemDao().queryBuilder();
                Where<ConfigReferenceToItem, Long> where = builder.where();
                where.eq("parent", field);
                items = builder.query();
            } catch (Exception e) {
                Log.e(TAG, "unable to get items for section field = " + field.getName());
            }
        } else {
            Log.e(TAG, "unable to get items since section field not specified");
        }
        return (items == null ? new ArrayList<ConfigReferenceToItem>() : items);
    }

    /**
     * Finds the layout by object and layoutId through getConfigLayout(String, String), then
     * returns its related lists. An unknown object or layout gives an empty list.
     */
    public List<ConfigRelatedList> getConfigRelatedList(String object, String layoutId) {
        ConfigLayout layout = getConfigLayout(object, layoutId);
        List<ConfigRelatedList> relatedLists = null;
        if (layout != null) {
            try {
                Dao<ConfigRelatedList, Long> dao = getHelper().getConfigRelatedListDao();
                QueryBuilder<ConfigRelatedList, Long> builder = dao.queryBuilder();
                Where<ConfigRelatedList, Long> where = builder.where();
                where.eq("parent", layout);
                relatedLists = builder.query();
            } catch (Exception e) {
                Log.e(TAG, "unable to get related list for layout = " + layout.getLayoutId());
            }
        } else {
            Log.e(TAG, "unable to get related list since layout not specified");
        }
        return (relatedLists == null ? new ArrayList<ConfigRelatedList>() : relatedLists);
    }

    /**
     * Looks the field up directly by its generated id. Returns null on failure or when no row has
     * that id.
     */
    public ConfigSectionField getConfigSectionField(long id) {
        try {
            return getHelper().getConfigSectionFieldDao().queryForId(id);
        } catch (Exception e) {
            Log.e(TAG, "unable to get config section field: id=" + id);
            return null;
        }
    }

    /**
     * Returns the fields of the given type in any section of the layout, keeping only those shown
     * in the chosen mode. viewMode true filters on the viewMode column, and false filters on
     * editMode. A null layout or fieldType returns an empty list without querying.
     */
    public List<ConfigSectionField> getConfigSectionFields(ConfigLayout layout, String fieldType,
            boolean viewMode) {
        if (layout == null || fieldType == null) {
            return new ArrayList<ConfigSectionField>();
        }
        List<ConfigSectionField> fields = null;
        String mode = (viewMode ? "viewMode" : "editMode");
        try {
            QueryBuilder<ConfigSection, Long> sBuilder = getHelper().getConfigSectionDao()
                    .queryBuilder();
            // This subquery selects only the ids of the layout's sections. The IN clause compares
            // each field's parent against that set, so all sections are covered in one SQL
            // statement.
            sBuilder.selectColumns("_id").where().eq("parent", layout);
            QueryBuilder<ConfigSectionField, Long> fBuilder = getHelper()
                    .getConfigSectionFieldDao().queryBuilder();
            Where<ConfigSectionField, Long> where = fBuilder.where();
            where.in("parent", sBuilder).and().eq("type", fieldType)
                    .and().eq(mode, Boolean.TRUE);
            fields = fBuilder.query();
        } catch (Exception e) {
            // Any failure returns a fresh empty list at once.
            Log.e(TAG, "unable to get fields for layout=" + layout.getObject(), e);
            return new ArrayList<ConfigSectionField>();
        }
        return (fields == null ? new ArrayList<ConfigSectionField>() : fields);
    }

    /**
     * Returns the sections stored under the layout, or an empty list when the layout is null or
     * the query fails.
     */
    public List<ConfigSection> getConfigSections(ConfigLayout layout) {
        List<ConfigSection> sections = null;
        if (layout != null) {
            try {
                QueryBuilder<ConfigSection, Long> builder = getHelper().getConfigSectionDao()
                        .queryBuilder();
                Where<ConfigSection, Long> where = builder.where();
                where.eq("parent", layout);
                sections = builder.query();
            } catch (Exception e) {
                Log.e(TAG, "unable to get sections for layout = " + layout.getLayoutId());
            }
        } else {
            Log.e(TAG, "unable to get sections since layout not specified");
        }
        return (sections == null ? new ArrayList<ConfigSection>() : sections);
    }

    /**
     * Looks the draft up by its id. Returns null when it is absent or on SQL failure.
     */
    public Draft getDraft(String id) {
        try {
            Dao<Draft, String> dao = getHelper().getDraftDao();
            return dao.queryForId(id);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get draft: draftGuid=" + id, e);
            return null;
        }
    }

    /**
     * Returns the first EmailTracking whose messageId matches, with the value bound through
     * SelectArg. A null id is rejected before any query.
     */
    public EmailTracking getEmailTracking(String messageId) {
        if (messageId == null) {
            Log.w(TAG, "getEmailTracking: messageId is null.");
            return null;
        }
        try {
            Dao<EmailTracking, String> dao = getHelper().getEmailTrackingDao();
            QueryBuilder<EmailTracking, String> builder = dao.queryBuilder();
            Where<EmailTracking, String> where = builder.where();
            SelectArg selectArg = new SelectArg(messageId);
            where.eq("messageId", selectArg);
            return builder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get email tracking");
            return null;
        }
    }

    /**
     * Same lookup as getEmailTracking, keyed on the guid column instead of messageId.
     */
    public EmailTracking getEmailTrackingFromGuid(String trackingGuid) {
        if (trackingGuid == null) {
            Log.w(TAG, "getEmailTracking: trackingGuid is null.");
            return null;
        }
        try {
            Dao<EmailTracking, String> dao = getHelper().getEmailTrackingDao();
            QueryBuilder<EmailTracking, String> builder = dao.queryBuilder();
            Where<EmailTracking, String> where = builder.where();
            SelectArg selectArg = new SelectArg(trackingGuid);
            where.eq("guid", selectArg);
            return builder.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get email tracking", e);
            return null;
        }
    }

    /**
     * opened true selects the rows with opens > 0, and false selects the rows with opens = 0. A
     * row whose opens is null or negative matches neither.
     */
    public List<EmailTracking> getEmailTrackings(boolean opened) {
        List<EmailTracking> trackings = null;
        try {
            Dao<EmailTracking, String> dao = getHelper().getEmailTrackingDao();
            QueryBuilder<EmailTracking, String> builder = dao.queryBuilder();
            Where<EmailTracking, String> where = builder.where();
            if (opened) {
                where.gt("opens", 0);
            } else {
                where.eq("opens", 0);
            }
            trackings = builder.query();
        } catch (SQLException e) {
            Log.e(TAG, "unable to get email tracking");
        }
        return (trackings == null ? new ArrayList<EmailTracking>() : trackings);
    }

    /**
     * Returns the required fields of the section that are shown in neither view mode nor edit
     * mode. Gives an empty list for a null section or a failed query.
     */
    public List<ConfigSectionField> getHiddenRequiredConfigSectionFields(ConfigSection section) {
        List<ConfigSectionField> fields = null;
        if (section != null) {
            try {
                QueryBuilder<ConfigSectionField, Long> builder = getHelper()
                        .getConfigSectionFieldDao().queryBuilder();
                Where<ConfigSectionField, Long> where = builder.where()
                        .eq("parent", section).and().eq("viewMode", Boolean.FALSE).and()
                        .eq("editMode", Boolean.FALSE).and().eq("required", Boolean.TRUE);
                fields = builder.query();
                Log.d(TAG, "fields = " + fields.size());
            } catch (Exception e) {
                Log.e(TAG, "unable to get fields for section = " + section.getHeading());
            }
        } else {
            Log.e(TAG, "unable to get fields since section not specified");
        }
        return (fields == null ? new ArrayList<ConfigSectionField>() : fields);
    }

    /**
     * Binds both keys through SelectArg, prepares the query and runs it through dao.queryForFirst.
     * Returns the first row matching both columns, or null when there is none or on failure.
     */
    public MessageStatus getMessageStatus(String accountEmail, String messageId) {
        try {
            Dao<MessageStatus, Long> dao = getHelper().getMessageStatusDao();
            QueryBuilder<MessageStatus, Long> builder = dao.queryBuilder();
            Where<MessageStatus, Long> where = builder.where();
            SelectArg arg1 = new SelectArg(accountEmail);
            SelectArg arg2 = new SelectArg(messageId);
            where.eq("accountEmail", arg1).and().eq("messageId", arg2);
            PreparedQuery<MessageStatus> query = builder.prepare();
            return dao.queryForFirst(query);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get MessageStatus: accountEmail=" + accountEmail
                    + ", messageId=" + messageId, e);
            return null;
        }
    }

    /**
     * Looks the flight up with the tracking guid as its id. Returns null when it is absent or on
     * failure.
     */
    public PendingFlight getPendingFlight(String trackingGuid) {
        try {
            Dao<PendingFlight, String> dao = getHelper().getPendingFlightDao();
            return dao.queryForId(trackingGuid);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get pending flight: " + trackingGuid, e);
            return null;
        }
    }

    /**
     * Returns the first Person with that email, bound through SelectArg. Null when there is none
     * or the query fails.
     */
    public Person getPerson(String email) {
        Person person = null;
        try {
            QueryBuilder<Person, String> builder = getHelper().getPersonDao().queryBuilder();
            Where<Person, String> where = builder.where();
            SelectArg arg = new SelectArg(email);
            where.eq("email", arg);
            person = builder.queryForFirst();
        } catch (Exception e) {
            Log.e(TAG, "unable to perform query");
        }
        return person;
    }

    /**
     * Builds email = ? OR email = ? ..., with one SelectArg per address and or() added before
     * every term after the first, so {"a","b"} gives email = a OR email = b. Results are sorted by
     * email ignoring case through SQLite's NOCASE collation. The list starts empty and stays empty
     * if anything throws, including a null array, so null is never returned.
     */
    public List<Person> getPersons(String[] emails) {
        List<Person> persons = new ArrayList<Person>();
        try {
            QueryBuilder<Person, String> builder = getHelper().getPersonDao().queryBuilder();
            Where<Person, String> where = builder.where();
            for (int i = 0; i < emails.length; i++) {
                if (i > 0) {
                    where.or();
                }
                SelectArg arg = new SelectArg(emails[i]);
                where.eq("email", arg);
            }
            persons = builder.orderByRaw("email COLLATE NOCASE").query();
        } catch (Exception e) {
            Log.e(TAG, "unable to perform query", e);
        }
        return persons;
    }

    /**
     * Same rule as getAccountInfo: the Plan is returned only when exactly one row is stored, and
     * none or several give null.
     */
    public Plan getPlan() {
        Plan plan = null;
        try {
            Dao<Plan, Long> dao = getHelper().getPlanDao();
            List<Plan> plans = dao.queryForAll();
            int size = plans.size();
            if (size == 1) {
                plan = plans.get(0);
            } else if (size > 1) {
                Log.w(TAG, "should not be more than one Plan");
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to get Plan");
        }
        return plan;
    }

    /**
     * Unlike getPlan, returns the first row whatever the count, and null only when the table is
     * empty or the query fails.
     */
    public Preferences getPreferences() {
        Preferences preferences = null;
        try {
            final Dao<Preferences, Long> dao = getHelper().getPreferencesDao();
            List<Preferences> prefs = dao.queryForAll();
            if (prefs.size() != 0) {
                preferences = prefs.get(0);
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to get Preferences", e);
        }
        return preferences;
    }

    /**
     * A null id skips the query and returns null.
     */
    public Record getRecord(String id) {
        Record record = null;
        if (id != null) {
            try {
                QueryBuilder<Record, String> builder = getHelper().getRecordDao().queryBuilder();
                Where<Record, String> where = builder.where();
                where.eq("recordId", id);
                record = builder.queryForFirst();
            } catch (SQLException e) {
                Log.e(TAG, "Unable to search for record id: " + id, e);
            }
        }
        return record;
    }

    /**
     * Returns the groupings whose parent is the related list, or an empty list when it is null or
     * the query fails.
     */
    public List<RecordGrouping> getRecordGroupings(RelatedList relatedList) {
        List<RecordGrouping> groupings = null;
        if (relatedList != null) {
            try {
                QueryBuilder<RecordGrouping, Long> builder = getHelper().getRecordGroupingDao()
                        .queryBuilder();
                Where<RecordGrouping, Long> where = builder.where();
                where.eq("parent", relatedList);
                groupings = builder.query();
            } catch (Exception e) {
                Log.e(TAG, "unable to get record groupings for related list = "
                        + relatedList.getLabel());
            }
        } else {
            Log.e(TAG, "unable to get record groupings since related list not specified");
        }
        return (groupings == null ? new ArrayList<RecordGrouping>() : groupings);
    }

    /**
     * Returns the first stored menu whatever the count, or null when the table is empty or the
     * query fails.
     */
    public RecordMenu getRecordMenu() {
        RecordMenu recordMenu = null;
        try {
            final Dao<RecordMenu, Long> dao = getHelper().getRecordMenuDao();
            List<RecordMenu> menus = dao.queryForAll();
            if (!menus.isEmpty()) {
                recordMenu = menus.get(0);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get record menu.", e);
        }
        return recordMenu;
    }

    /**
     * Returns the rows whose parent is the grouping; with sort true they are ordered by recordId
     * descending. orderBy returns the same builder, so recordBuilder and builder are one object
     * either way.
     */
    public List<RelatedListRecord> getRecords(RecordGrouping grouping, boolean sort) {
        List<RelatedListRecord> records = null;
        if (grouping != null) {
            try {
                QueryBuilder<RelatedListRecord, String> builder = getHelper()
                        .getRelatedListRecordDao().queryBuilder();
                Where<RelatedListRecord, String> where = builder.where();
                where.eq("parent", grouping);
                QueryBuilder<RelatedListRecord, String> recordBuilder = builder;
                if (sort) {
                    recordBuilder = builder.orderBy("recordId", false);
                }
                records = recordBuilder.query();
            } catch (Exception e) {
                Log.e(TAG, "unable to get records for record grouping = " + grouping.getLabel());
            }
        } else {
            Log.e(TAG, "unable to get records since record grouping not specified");
        }
        return (records == null ? new ArrayList<RelatedListRecord>() : records);
    }

    /**
     * Matches both the parent record id and the list name. Returns null when either argument is
     * null.
     */
    public RelatedList getRelatedList(String recordId, String object) {
        RelatedList relatedList = null;
        if (recordId != null && object != null) {
            try {
                QueryBuilder<RelatedList, Long> builder = getHelper().getRelatedListDao()
                        .queryBuilder();
                Where<RelatedList, Long> where = builder.where().eq("parentId", recordId)
                        .and().eq("name", object);
                relatedList = builder.queryForFirst();
            } catch (Exception e) {
                Log.e(TAG, "unable to get related list for recordId = " + recordId);
            }
        } else {
            Log.e(TAG, "unable to get related list since recordId/recordType not specified");
        }
        return relatedList;
    }

    /**
     * Looks the snapshot up by its id column. A null id skips the query and returns null.
     */
    public Snapshot getSnapshot(String matchId) {
        Snapshot snapshot = null;
        if (matchId != null) {
            try  {
                QueryBuilder<Snapshot, String> builder = getHelper().getSnapshotDao()
                        .queryBuilder();
                snapshot = builder.where().eq("id", matchId).queryForFirst();
            } catch (SQLException ex) {
                Log.e(TAG, "Unable to find snapshot with id: " + matchId, ex);
            }
        }
        return snapshot;
    }

    /**
     * Looks up one page by filter and page number. Pages start at 1, so a pageNumber of 0 or below
     * returns null without querying, as does a null filter.
     */
    public TaskList getTaskList(String filter, int pageNumber) {
        TaskList taskList = null;
        if (filter != null && pageNumber > 0) {
            try {
                QueryBuilder<TaskList, Long> builder = getHelper().getTaskListDao().queryBuilder();
                Where<TaskList, Long> where = builder.where().eq("filter", filter)
                        .and().eq("page", pageNumber);
                taskList = builder.queryForFirst();
            } catch (Exception e) {
                Log.e(TAG, "unable to get task list for filter = " + filter
                        + ", pageNumber = " + pageNumber);
            }
        } else {
            Log.e(TAG, "unable to get task list since filter/pageNumber not specified");
        }
        return taskList;
    }

    /**
     * Returns the Records whose recordId is in the task list's id collection, through an IN
     * clause. A null task list gives an empty list.
     */
    public List<Record> getTasks(TaskList taskList) {
        List<Record> tasks = null;
        if (taskList != null) {
            try {
                QueryBuilder<Record, String> builder = getHelper().getRecordDao().queryBuilder();
                Where<Record, String> where = builder.where();
                where.in("recordId", taskList.getTaskIds());
                tasks = builder.query();
            } catch (Exception e) {
                Log.e(TAG, "unable to get tasks for taskList = " + taskList.getFilter());
            }
        }
        return (tasks == null ? new ArrayList<Record>() : tasks);
    }

    /**
     * Returns the first template whose template_id matches. A null id returns null before any
     * query.
     */
    public Template getTemplate(String templateId) {
        if (templateId == null) {
            Log.w(TAG, "getTemplate: templateId is null.");
            return null;
        }
        try {
            Dao<Template, String> dao = getHelper().getTemplateDao();
            QueryBuilder<Template, String> builder = dao.queryBuilder();
            return builder.where().eq("template_id", templateId).queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to search for template: " + templateId, e);
            return null;
        }
    }

    /**
     * Returns every template, most recently used first, because updateTemplate stamps
     * lastUsedTimestamp on each save. Gives an empty list on failure.
     */
    public List<Template> getTemplates() {
        try {
            final Dao<Template, String> dao = getHelper().getTemplateDao();
            QueryBuilder<Template, String> builder = dao.queryBuilder();
            builder.orderBy("lastUsedTimestamp", false);
            return builder.query();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to get all templates", e);
            return new ArrayList<Template>();
        }
    }

    /**
     * True when at least one template row exists. A failed count is treated as none.
     */
    public boolean hasTemplates() {
        try {
            final Dao<Template, String> dao = getHelper().getTemplateDao();
            return dao.countOf() != 0;
        } catch (SQLException e) {
            Log.d(TAG, "Unable to check template count.", e);
            return false;
        }
    }

    /**
     * Updates in place when a row with the same user id exists. Otherwise every stored row is
     * deleted before the insert, so a change of user leaves exactly one AccountInfo, which
     * getAccountInfo needs in order to return anything.
     */
    public int updateAccountInfo(AccountInfo accountInfo) {
        int num = 0;
        try {
            Dao<AccountInfo, String> dao = getHelper().getAccountInfoDao();
            if (dao.idExists(accountInfo.getUserId())) {
                num = dao.update(accountInfo);
            } else {
                // need to delete any previous account infos before adding
                deleteAccountInfo();
                num = dao.create(accountInfo);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to update AccountInfo");
        }
        return num;
    }

    /**
     * Upserts a ConfigItem keyed by its object name, then cascades to its layouts and record
     * types. The children are saved only when the item's own write changed exactly one row, and
     * their results are not added to the returned count. A null item fails inside the try and
     * gives 0.
     */
    public int updateConfig(ConfigItem item) {
        int num = 0;
        try {
            // need to retrieve current item to get Id in case of update
            ConfigItem ci = getConfig(item.getObject());
            if (ci == null) {
                num = getHelper().getConfigItemDao().create(item);
            } else {
                // Copying the stored id makes update() target the existing row, because update
                // matches rows by id.
                item.setId(ci.getId());
                num = getHelper().getConfigItemDao().update(item);
            }
            if (num == 1) {
                // update layouts
                Collection<ConfigLayout> layouts = item.getLayouts();
                if (layouts != null) {
                    for (ConfigLayout layout : layouts) {
                        // Setting the parent before each child upsert makes both the child's
                        // natural-key lookup and its foreign key point at this item.
                        layout.setParent(item);
                        updateConfigLayout(layout);
                    }
                }
                // update record types
                Collection<ConfigRecordType> rts = item.getRecordTypes();
                if (rts != null) {
                    for (ConfigRecordType rt : rts) {
                        rt.setParent(item);
                        updateConfigRecordType(rt);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add item");
        }
        return num;
    }

    /**
     * Button upsert keyed on id and parent. Returns the rows changed, or 0 on failure.
     */
    public int updateConfigButton(ConfigButton button) {
        int num = 0;
        try {
            QueryBuilder<ConfigButton, String> builder = getHelper().getConfigButtonDao()
                    .queryBuilder();
            Where<ConfigButton, String> where = builder.where();
            where.eq("id", button.getId()).and().eq("parent", button.getParent());
            ConfigButton b = builder.queryForFirst();
            if (b == null) {
                num = getHelper().getConfigButtonDao().create(button);
            } else {
                button.setId(b.getId());
                num = getHelper().getConfigButtonDao().update(button);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add button");
        }
        return num;
    }

    /**
     * Attaches the layout to the config for the object and saves it through
     * updateConfigLayout(ConfigLayout). Returns 0 when no config exists for the object.
     */
    public int updateConfigLayout(ConfigLayout layout, String object) {
        int num = 0;
        ConfigItem config = getConfig(object);
        if (config != null) {
            layout.setParent(config);
            num = updateConfigLayout(layout);
        }
        return num;
    }

    /**
     * Picklist upsert keyed on recordTypeId, name and parent. Returns the rows changed, or 0 on
     * failure.
     */
    public int updateConfigPicklist(ConfigPicklist picklist) {
        int num = 0;
        try {
            QueryBuilder<ConfigPicklist, Long> builder = getHelper().getConfigPicklistDao()
                    .queryBuilder();
            Where<ConfigPicklist, Long> where = builder.where();
            where.eq("recordTypeId", picklist.getRecordTypeId()).and()
                    .eq("name", picklist.getName()).and()
                    .eq("parent", picklist.getParent());
            ConfigPicklist p = builder.queryForFirst();
            if (p == null) {
                num = getHelper().getConfigPicklistDao().create(picklist);
            } else {
                picklist.setId(p.getId());
                num = getHelper().getConfigPicklistDao().update(picklist);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add picklist");
        }
        return num;
    }

    /**
     * Picklist item upsert keyed on value and parent. The stored id is reused on update.
     */
    public int updateConfigPicklistItem(ConfigPicklistItem item) {
        int num = 0;
        try {
            QueryBuilder<ConfigPicklistItem, Long> builder = getHelper()
                    .getConfigPicklistItemDao().queryBuilder();
            Where<ConfigPicklistItem, Long> where = builder.where();
            where.eq("value", item.getValue()).and().eq("parent", item.getParent());
            ConfigPicklistItem i = builder.queryForFirst();
            if (i == null) {
                num = getHelper().getConfigPicklistItemDao().create(item);
            } else {
                item.setId(i.getId());
                num = getHelper().getConfigPicklistItemDao().update(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add picklist item");
        }
        return num;
    }

    /**
     * Record type upsert keyed on recordTypeId and parent, so the same record type id can exist
     * under different configs.
     */
    public int updateConfigRecordType(ConfigRecordType recordType) {
        int num = 0;
        try {
            QueryBuilder<ConfigRecordType, Long> builder = getHelper().getConfigRecordTypeDao()
                    .queryBuilder();
            Where<ConfigRecordType, Long> where = builder.where()
                    .eq("recordTypeId", recordType.getRecordTypeId())
                    .and().eq("parent", recordType.getParent());
            ConfigRecordType rt = builder.queryForFirst();
            if (rt == null) {
                num = getHelper().getConfigRecordTypeDao().create(recordType);
            } else {
                recordType.setId(rt.getId());
                num = getHelper().getConfigRecordTypeDao().update(recordType);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add record type");
        }
        return num;
    }

    /**
     * Reference-to item upsert keyed on name and parent.
     */
    public int updateConfigReferenceToItem(ConfigReferenceToItem item) {
        int num = 0;
        try {
            QueryBuilder<ConfigReferenceToItem, Long> builder = getHelper()
                    .getConfigReferenceToItemDao().queryBuilder();
            Where<ConfigReferenceToItem, Long> where = builder.where()
                    .eq("name", item.getName()).and().eq("parent", item.getParent());
            ConfigReferenceToItem i = builder.queryForFirst();
            if (i == null) {
                num = getHelper().getConfigReferenceToItemDao().create(item);
            } else {
                item.setId(i.getId());
                num = getHelper().getConfigReferenceToItemDao().update(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add reference to item");
        }
        return num;
    }

    /**
     * Related list config upsert keyed on name and parent. Returns the rows changed, or 0 on
     * failure.
     */
    public int updateConfigRelatedList(ConfigRelatedList relatedList) {
        int num = 0;
        try {
            QueryBuilder<ConfigRelatedList, Long> builder = getHelper()
                    .getConfigRelatedListDao().queryBuilder();
            Where<ConfigRelatedList, Long> where = builder.where()
                    .eq("name", relatedList.getName()).and().eq("parent", relatedList.getParent());
            ConfigRelatedList rl = builder.queryForFirst();
            if (rl == null) {
                num = getHelper().getConfigRelatedListDao().create(relatedList);
            } else {
                relatedList.setId(rl.getId());
                num = getHelper().getConfigRelatedListDao().update(relatedList);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add config related list " + relatedList.getName());
        }
        return num;
    }

    /**
     * Sections have no natural key here, so a section is matched by position: index selects among
     * the parent's stored sections ordered by _id ascending. With two stored sections, index 0
     * updates the oldest and index 2 creates a third row. Both the section and its parent must be
     * non-null, or nothing is written.
     */
    public int updateConfigSection(ConfigSection section, int index) {
        int num = 0;
        if (section != null && section.getParent() != null) {
            try {
                ConfigSection savedSection = null;
                QueryBuilder<ConfigSection, Long> builder = getHelper().getConfigSectionDao()
                        .queryBuilder();
                builder.where().eq("parent", section.getParent());
                builder.orderBy("_id", true);
                List<ConfigSection> sections = builder.query();
                if (index < sections.size()) {
                    savedSection = sections.get(index);
                }

                if (savedSection == null) {
                    num = getHelper().getConfigSectionDao().create(section);
                } else {
                    section.setId(savedSection.getId());
                    num = getHelper().getConfigSectionDao().update(section);
                }
                // update section fields
                if (num == 1) {
                    // Fields are written only after the section row is saved, so that their parent
                    // refers to it.
                    Collection<ConfigSectionField> fields = section.getFields();
                    if (fields != null) {
                        for (ConfigSectionField field : fields) {
                            field.setParent(section);
                            updateConfigSectionField(field);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "unable to add ConfigSection", e);
            }
        } else {
            Log.w(TAG, "no ConfigSection to update");
        }
        return num;
    }

    /**
     * Field upsert keyed on name and parent. Once the field's row changed exactly one row, each
     * referenceTo item is re-parented to the field and upserted.
     */
    public int updateConfigSectionField(ConfigSectionField field) {
        int num = 0;
        try {
            QueryBuilder<ConfigSectionField, Long> builder = getHelper()
                    .getConfigSectionFieldDao().queryBuilder();
            Where<ConfigSectionField, Long> where = builder.where()
                    .eq("name", field.getName()).and().eq("parent", field.getParent());
            ConfigSectionField csf = builder.queryForFirst();
            if (csf == null) {
                num = getHelper().getConfigSectionFieldDao().create(field);
            } else {
                field.setId(csf.getId());
                num = getHelper().getConfigSectionFieldDao().update(field);
            }
            // update referenceTo items
            if (num == 1) {
                Collection<ConfigReferenceToItem> items = field.getReferenceTo();
                if (items != null) {
                    for (ConfigReferenceToItem rtItem : items) {
                        rtItem.setParent(field);
                        updateConfigReferenceToItem(rtItem);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add field " + field.getName());
        }
        return num;
    }

    /**
     * Calls createOrUpdate keyed on the draft id. Returns the rows changed, or 0 on failure.
     */
    public int updateDraft(Draft draft) {
        try {
            Dao<Draft, String> dao = getHelper().getDraftDao();
            final Dao.CreateOrUpdateStatus status = dao.createOrUpdate(draft);
            return status.getNumLinesChanged();
        } catch (Exception e) {
            Log.e(TAG, "Unable to update draft: draftGuid=" + draft.getDraftGuid(), e);
            return 0;
        }
    }

    /**
     * Chooses create or update by whether any stored row shares the tracking's messageId.
     */
    public int updateEmailTracking(EmailTracking tracking) {
        int num = 0;
        try {
            Dao<EmailTracking, String> dao = getHelper().getEmailTrackingDao();
            QueryBuilder<EmailTracking, String> builder = dao.queryBuilder();
            Where<EmailTracking, String> where = builder.where();
            SelectArg arg = new SelectArg(tracking.getMessageId());
            where.eq("messageId", arg);
            EmailTracking t = builder.queryForFirst();
            if (t == null) {
                num = dao.create(tracking);
            } else {
                num = dao.update(tracking);
            }
        } catch (SQLException e) {
            Log.e(TAG, "unable to add/update email tracking", e);
        }
        return num;
    }

    /**
     * Calls createOrUpdate keyed on the status object's id. Returns the rows changed, or 0 on
     * failure.
     */
    public int updateMessageStatus(MessageStatus status) {
        try {
            Dao<MessageStatus, Long> dao = getHelper().getMessageStatusDao();
            final Dao.CreateOrUpdateStatus createOrUpdateStatus = dao.createOrUpdate(status);
            return createOrUpdateStatus.getNumLinesChanged();
        } catch (Exception e) {
            Log.e(TAG, "Unable to update MessageStatus: accountEmail=" + status.getAccountEmail()
                    + ", messageId=" + status.getMessageId(), e);
            return 0;
        }
    }

    /**
     * Calls createOrUpdate keyed on the flight's id. Returns the rows changed, or 0 on failure.
     */
    public int updatePendingFlight(PendingFlight pendingFlight) {
        try {
            Dao<PendingFlight, String> dao = getHelper().getPendingFlightDao();
            final Dao.CreateOrUpdateStatus status = dao.createOrUpdate(pendingFlight);
            return status.getNumLinesChanged();
        } catch (Exception e) {
            Log.e(TAG, "Unable to update pending flight: " + pendingFlight.getTrackingGuid());
            return 0;
        }
    }

    /**
     * Replaces the single Plan row by deleting all rows and then inserting. A failed delete is
     * logged inside deletePlan, and the insert still runs.
     */
    public int updatePlan(Plan plan) {
        int num = 0;
        try {
            deletePlan();
            num = getHelper().getPlanDao().create(plan);
        } catch (Exception e) {
            Log.e(TAG, "unable to update Plan");
        }
        return num;
    }

    /**
     * Replaces the single Preferences row by deleting all rows and then inserting.
     */
    public int updatePreferences(Preferences preferences) {
        int num = 0;
        try {
            deletePreferences();
            num = getHelper().getPreferencesDao().create(preferences);
        } catch (Exception e) {
            Log.e(TAG, "unable to update Preferences", e);
        }
        return num;
    }

    /**
     * Upsert keyed on recordId that merges the incoming record with the stored row instead of
     * overwriting it.
     */
    public int updateRecord(Record record) {
        int num = 0;
        try {
            QueryBuilder<Record, String> builder = getHelper().getRecordDao().queryBuilder();
            Where<Record, String> where = builder.where();
            where.eq("recordId", record.getRecordId());
            Record r = builder.queryForFirst();
            if (r == null) {
                num = getHelper().getRecordDao().create(record);
            } else {
                // copy fields to avoid replacing with null
                if (Boolean.parseBoolean(r.getFieldValue("IsClosed"))) {
                    // A flag stored as true stays true: with stored IsClosed "true" and incoming
                    // "false", the saved record still has IsClosed true. parseBoolean treats null
                    // and any text other than "true" (ignoring case) as false, so only a stored
                    // true is carried over.
                    record.setFieldValue("IsClosed", Boolean.TRUE);
                }
                if (Boolean.parseBoolean(r.getFieldValue("IsHighPriority"))) {
                    record.setFieldValue("IsHighPriority", Boolean.TRUE);
                }
                // Label, value and parent fall back to the stored values only when the incoming
                // ones are null.
                if (record.getLabel() == null) {
                    record.setLabel(r.getLabel());
                }
                if (record.getValue() == null) {
                    record.setValue(r.getValue());
                }
                if (record.getParent() == null) {
                    record.setParent(r.getParent());
                }
                num = getHelper().getRecordDao().update(record);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add " + record.getType() + " record");
        }
        return num;
    }

    /**
     * The grouping key is the label when one is present, otherwise the name, combined with the
     * parent.
     */
    public int updateRecordGrouping(RecordGrouping grouping) {
        int num = 0;
        try {
            QueryBuilder<RecordGrouping, Long> builder = getHelper()
                    .getRecordGroupingDao().queryBuilder();
            Where<RecordGrouping, Long> where = builder.where();
            if (grouping.getLabel() != null) {
                where.eq("label", grouping.getLabel());
            } else {
                where.eq("name", grouping.getName());
            }
            where.and().eq("parent", grouping.getParent());
            RecordGrouping rg = builder.queryForFirst();
            if (rg == null) {
                num = getHelper().getRecordGroupingDao().create(grouping);
            } else {
                grouping.setId(rg.getId());
                num = getHelper().getRecordGroupingDao().update(grouping);
            }
            if (num == 1) {
                // Each record is re-parented to this grouping and saved through the
                // RelatedListRecord overload of updateRecord. A null records collection throws
                // here; the error is logged and the grouping's own count is still returned.
                for (RelatedListRecord record : grouping.getRecords()) {
                    record.setParent(grouping);
                    updateRecord(record);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add record grouping", e);
        }
        return num;
    }

    /**
     * Replaces the single RecordMenu row by deleting all rows and then inserting.
     */
    public int updateRecordMenu(RecordMenu recordMenu) {
        int num = 0;
        try {
            deleteRecordMenu();
            num = getHelper().getRecordMenuDao().create(recordMenu);
        } catch (Exception e) {
            Log.e(TAG, "Ynable to update record menu.");
        }
        return num;
    }

    /**
     * Upsert keyed on name and parentId. Each grouping is then re-parented and upserted once the
     * list's row changed exactly one row.
     */
    public int updateRelatedList(RelatedList relatedList) {
        int num = 0;
        try {
            QueryBuilder<RelatedList, Long> builder = getHelper().getRelatedListDao()
                    .queryBuilder();
            Where<RelatedList, Long> where = builder.where().eq("name", relatedList.getName())
                    .and().eq("parentId", relatedList.getParentId());
            RelatedList r = builder.queryForFirst();
            if (r == null) {
                num = getHelper().getRelatedListDao().create(relatedList);
            } else {
                relatedList.setId(r.getId());
                num = getHelper().getRelatedListDao().update(relatedList);
            }

            // update record groupings
            if (num == 1) {
                Collection<RecordGrouping> groupings = relatedList.getGroupings();
                if (groupings != null) {
                    for (RecordGrouping grouping : groupings) {
                        grouping.setParent(relatedList);
                        updateRecordGrouping(grouping);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add related list " + relatedList.getName());
        }
        return num;
    }

    /**
     * Sums the updateRecord results, so the total counts the records created or updated. Null
     * results or a null record list give 0.
     */
    public int updateSearchResults(SearchResults results) {
        int num = 0;
        if (results != null) {
            List<Record> records = results.getRecords();
            if (records != null) {
                for (Record record : records) {
                    num += updateRecord(record);
                }
            }
        }
        return num;
    }

    public int updateSnapshot(Snapshot snapshot) {
        try {
            Dao<Snapshot, String> dao = getHelper().getSnapshotDao();
            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(snapshot);
            return status.getNumLinesChanged();
        } catch (SQLException e) {
            Log.e(TAG, "Unable to update snapshot: " + snapshot.getId(), e);
            return 0;
        }
    }

    /**
     * Unlike updateRecord, an existing row is kept as the object to save: setTask copies from task
     * into the stored record r, and r is the one updated.
     */
    public int updateTask(Record task) {
        int num = 0;
        try {
            QueryBuilder<Record, String> builder = getHelper().getRecordDao().queryBuilder();
            Where<Record, String> where = builder.where();
            where.eq("recordId", task.getRecordId());
            Record r = builder.queryForFirst();
            if (r == null) {
                num = getHelper().getRecordDao().create(task);
            } else {
                r.setTask(task);
                num = getHelper().getRecordDao().update(r);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add " + task.getType() + " record");
        }
        return num;
    }

    /**
     * The existing page is found through getTaskList, outside the try. When the filter is null or
     * the page is below 1, that lookup returns null, so a new row is created.
     */
    public int updateTaskList(TaskList taskList) {
        int num = 0;
        if (taskList != null) {
            TaskList tl = getTaskList(taskList.getFilter(), taskList.getPage());
            try {
                if (tl == null) {
                    num = getHelper().getTaskListDao().create(taskList);
                } else {
                    taskList.setId(tl.getId());
                    num = getHelper().getTaskListDao().update(taskList);
                }

                // update tasks
                if (num == 1) {
                    List<Record> tasks = taskList.getTasks();
                    if (tasks != null) {
                        // Each task is saved through updateTask, and their counts are not added to
                        // num.
                        for (Record task : tasks)
                            updateTask(task);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "unable to add task list " + taskList.getFilter());
            }
        }
        return num;
    }

    /**
     * Stamps the current time before saving, which moves this template to the front of
     * getTemplates.
     */
    public void updateTemplate(Template template) {
        try {
            template.setLastUsedTimestamp(System.currentTimeMillis());
            getHelper().getTemplateDao().createOrUpdate(template);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to update template: " + template, e);
        }
    }

    /**
     * Deletes with the tracking guid as the id. Returns the rows removed, or 0 on failure.
     */
    public int deletePendingFlight(String trackingGuid) {
        try {
            Dao<PendingFlight, String> dao = getHelper().getPendingFlightDao();
            return dao.deleteById(trackingGuid);
        } catch (SQLException e) {
            Log.d(TAG, "Unable to delete pending flight: " + trackingGuid);
            return 0;
        }
    }

    /**
     * Returns the first field in the section with that name. Null when either argument is null,
     * nothing matches or the query fails.
     */
    public ConfigSectionField getConfigSectionField(ConfigSection section, String name) {
        if (section != null && name != null) {
            try {
                QueryBuilder<ConfigSectionField, Long> builder = getHelper()
                        .getConfigSectionFieldDao().queryBuilder();
                Where<ConfigSectionField, Long> where = builder.where()
                        .eq("parent", section).and().eq("name", name);
                return builder.queryForFirst();
            } catch (Exception e) {
                Log.e(TAG, "unable to get fields for section = " + section.getHeading());
            }
        } else {
            Log.e(TAG, "unable to get fields since section not specified");
        }
        return null;
    }

    /**
     * Updates layout properties as well as its buttons, sections, related lists and pick lists.
     */
    public int updateConfigLayout(ConfigLayout layout) {
        // The layout key is layoutId plus parent. The stored id is copied so that update() hits
        // that row.
        int num = 0;
        try {
            QueryBuilder<ConfigLayout, Long> builder = getHelper().getConfigLayoutDao()
                    .queryBuilder();
            Where<ConfigLayout, Long> where = builder.where().eq("layoutId", layout.getLayoutId())
                    .and().eq("parent", layout.getParent());
            ConfigLayout l = builder.queryForFirst();
            if (l == null) {
                num = getHelper().getConfigLayoutDao().create(layout);
            } else {
                layout.setId(l.getId());
                num = getHelper().getConfigLayoutDao().update(layout);
            }
            // Children are written only after the layout row itself changed exactly one row.
            // Otherwise that count is returned and nothing below runs.
            if (num != 1) {
                return num;
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add layout");
            return 0;
        }

        // A failure while saving children is logged, and the layout's count of 1 is still
        // returned.
        try {
            // update buttons
            Collection<ConfigButton> buttons = layout.getButtons();
            if (buttons != null) {
                for (ConfigButton button : buttons) {
                    button.setParent(layout);
                    updateConfigButton(button);
                }
            }

            // update sections
            int index = 0;
            // index counts every section in iteration order, including those whose save fails,
            // because updateConfigSection matches by position.
            Collection<ConfigSection> sections = layout.getSections();
            if (sections != null) {
                for (ConfigSection section : sections) {
                    section.setParent(layout);
                    updateConfigSection(section, index);
                    index++;
                }
            }

            // update related lists
            Collection<ConfigRelatedList> relatedLists = layout.getRelatedLists();
            if (relatedLists != null) {
                for (ConfigRelatedList relatedList : relatedLists) {
                    relatedList.setParent(layout);
                    updateConfigRelatedList(relatedList);
                }
            }

            // update pick lists
            Collection<ConfigPicklist> picklists = layout.getPickLists();
            if (picklists != null) {
                for (ConfigPicklist picklist : picklists) {
                    picklist.setParent(layout);
                    updateConfigPicklist(picklist);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add layout");
            return num;
        }
        return num;
    }

    /**
     * Returns the buttons whose parent is the layout, or an empty list when the layout is null or
     * the query fails.
     */
    public List<ConfigButton> getConfigButtons(ConfigLayout layout) {
        List<ConfigButton> buttons = null;
        if (layout != null) {
            try {
                QueryBuilder<ConfigButton, String> builder = getHelper().getConfigButtonDao()
                        .queryBuilder();
                Where<ConfigButton, String> where = builder.where();
                where.eq("parent", layout);
                buttons = builder.query();
            } catch (Exception e) {
                Log.e(TAG, "unable to get buttons for layout = " + layout.getLayoutId());
            }
        } else {
            Log.e(TAG, "unable to get buttons since layout not specified");
        }
        return (buttons == null ? new ArrayList<ConfigButton>() : buttons);
    }

    /**
     * Looks the layout up directly by its generated id. Returns null on failure or when no row has
     * that id.
     */
    public ConfigLayout getConfigLayout(long id) {
        try {
            return getHelper().getConfigLayoutDao().queryForId(id);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to get layout: id=" + id, ex);
            return null;
        }
    }

    /**
     * Looks up the layout by the object's config item and layoutId. A null layoutId, or an unknown
     * object, gives null.
     */
    public ConfigLayout getConfigLayout(String object, String layoutId) {
        ConfigLayout layout = null;
        if (layoutId != null) {
            try {
                ConfigItem item = getConfig(object);
                if (item != null) {
                    QueryBuilder<ConfigLayout, Long> builder = getHelper().getConfigLayoutDao()
                            .queryBuilder();
                    Where<ConfigLayout, Long> where = builder.where().eq("parent", item)
                            .and().eq("layoutId", layoutId);
                    layout = builder.queryForFirst();
                } else {
                    Log.e(TAG, "unable to find layout for object = " + object);
                }
            } catch (Exception e) {
                Log.e(TAG, "unable to get layout for object = "
                        + object + " and layoutId = " + layoutId);
            }
        }
        return layout;
    }

    /**
     * Returns the related lists of a layout that is already loaded, without the lookup by object
     * done by getConfigRelatedList(String, String).
     */
    public List<ConfigRelatedList> getConfigRelatedList(ConfigLayout configLayout) {
        List<ConfigRelatedList> relatedLists = null;
        if (configLayout != null) {
            try {
                Dao<ConfigRelatedList, Long> dao = getHelper().getConfigRelatedListDao();
                QueryBuilder<ConfigRelatedList, Long> builder = dao.queryBuilder();
                Where<ConfigRelatedList, Long> where = builder.where();
                where.eq("parent", configLayout);
                relatedLists = builder.query();
            } catch (Exception e) {
                Log.e(TAG, "unable to get related list for layout = "
                        + configLayout.getLayoutId());
            }
        } else {
            Log.e(TAG, "unable to get related list since layout not specified");
        }

        return (relatedLists == null) ? new ArrayList<ConfigRelatedList>() : relatedLists;
    }

    /**
     * Returns the fields of one section that are shown in the chosen mode, picking the column as
     * getConfigSectionFields(ConfigLayout, ...) does.
     */
    public List<ConfigSectionField> getConfigSectionFields(ConfigSection section, boolean viewMode) {
        List<ConfigSectionField> fields = null;
        if (section != null) {
            String mode = (viewMode ? "viewMode" : "editMode");
            try {
                QueryBuilder<ConfigSectionField, Long> builder = getHelper()
                        .getConfigSectionFieldDao().queryBuilder();
                Where<ConfigSectionField, Long> where = builder.where()
                        .eq("parent", section).and().eq(mode, Boolean.TRUE);
                fields = builder.query();
            } catch (Exception e) {
                Log.e(TAG, "unable to get fields for section = " + section.getHeading());
            }
        } else {
            Log.e(TAG, "unable to get fields since section not specified");
        }
        return (fields == null ? new ArrayList<ConfigSectionField>() : fields);
    }

    /**
     * Related-list record upsert keyed on recordId. A null value or parent in the incoming record
     * is filled from the stored row before the update.
     */
    public int updateRecord(RelatedListRecord record) {
        int num = 0;
        try {
            QueryBuilder<RelatedListRecord, String> builder = getHelper()
                    .getRelatedListRecordDao().queryBuilder();
            Where<RelatedListRecord, String> where = builder.where().eq(
                    "recordId", record.getRecordId());
            RelatedListRecord r = builder.queryForFirst();
            if (r == null) {
                num = getHelper().getRelatedListRecordDao().create(record);
            } else {
                // copy values to avoid replacing with null
                if (record.getValue() == null) {
                    record.setValue(r.getValue());
                }
                if (record.getParent() == null) {
                    record.setParent(r.getParent());
                }
                num = getHelper().getRelatedListRecordDao().update(record);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to add " + record.getType() + " record");
        }
        return num;
    }

    // Debug logging is disabled.
    private static void log(String text) {
    }
}
