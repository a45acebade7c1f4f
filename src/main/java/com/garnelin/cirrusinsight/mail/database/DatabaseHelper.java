/*
 * Opens the app's SQLCipher-encrypted email database through ORMLite, creates its tables on first
 * run and migrates older schemas step by step on upgrade. Before anything else, the constructor
 * moves a database stored under the old file name into the new one. If the old file's header shows
 * plain SQLite, it is encrypted with the given key on the way. Each table's DAO is fetched lazily
 * and cached in a field until close() clears it. onUpgrade reaches those DAOs through the same
 * getters while it alters tables and rewrites rows.
 */
package com.garnelin.cirrusinsight.mail.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.garnelin.cirrusinsight.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableInfo;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	public static final String DATABASE_NAME = "email.db";
	private static final String OLD_DATABASE_NAME = "mail.db";
	/**
	 * Schema version handed to the open helper; onUpgrade's last case is 24, so raising this value
	 * needs a matching new case at the end of its switch.
	 */
	private static final int DATABASE_VERSION = 25;
	
	/**
	 * Compared against the first bytes of a database file to tell plain SQLite from an encrypted
	 * file.
	 */
	private static final String SQLITE_HEADER_STRING = "SQLite format 3";
	private static final String TAG = DatabaseHelper.class.toString();
	
	private Dao<MessageAddress, Long> mMessageAddressDao = null;
	private Dao<EmailMessage, Long> mEmailMessageDao = null;
	private Dao<EmailFolder, Long> mEmailFolderDao = null;
	private Dao<FolderMessageLink, Long> mFolderMessageLinkDao = null;
	private Dao<EmailReference, String> mEmailReferenceDao = null;
	private Dao<MessageSinglePart, Long> mMessageSinglePartDao = null;
	private Dao<EmailAccount, Long> mEmailAccountDao = null;
	private Dao<EmailTrackedLinks, String> mEmailTrackedLinksDao = null;
	private Dao<CloudFileAccount, String> mCloudFileAccountDao = null;
	/**
	 * Read from resources in the constructor and written into matching account signatures by the
	 * upgrade step for version 23.
	 */
	private String mDefaultSignature;
	
	private Context mContext;

	public DatabaseHelper(Context context, String hashKey) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, hashKey);    
		// Runs before any getter in this class fetches a DAO, so a database left under the old
		// file name is moved into place first.
		convertDatabase(context, hashKey);
		
		EmailFolder.createCustomFolderType(context);
		
		mContext = context.getApplicationContext();
		mDefaultSignature = context.getString(R.string.default_signature);
	}
	
	/**
	 * Acts only when the old file exists. Any file already at the new name is deleted, then the
	 * old database is either exported into the new one under the key or, if already encrypted,
	 * renamed. The old file is deleted at the end only while deleteNewDatabase is still true, so a
	 * failed export keeps it for the next run.
	 */
	private void convertDatabase(final Context context, final String password) {
		final File fileDatabase = context.getDatabasePath(OLD_DATABASE_NAME);
		if(fileDatabase.exists()) {
			final File fileNewDatabase = context.getDatabasePath(DATABASE_NAME);
			final String newDbPath = fileNewDatabase.getAbsolutePath();
			fileNewDatabase.delete();
			
			boolean deleteNewDatabase = true;
			if(!isEncrypted(fileDatabase)) {
				String dbPath = null;
				SQLiteDatabase db = null;
				try {
					dbPath = fileDatabase.getAbsolutePath();
                    int version;
					// Opens the plain old database with an empty key, then attaches the new path
					// under the caller's key so sqlcipher_export can copy the old contents into
					// it.
					db = SQLiteDatabase.openOrCreateDatabase(dbPath, "", null);
					version = db.getVersion();
					//quotes in the key are doubled so the SQL literal stays intact
					db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", newDbPath,
							String.valueOf(password).replace("'", "''")));
					db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
					db.rawExecSQL("DETACH DATABASE encrypted");
					db.close();
					// Copies the old schema version into the new file so the open helper upgrades
					// from that version instead of treating the file as new.
					db = SQLiteDatabase.openOrCreateDatabase(newDbPath, password, null);
					db.setVersion(version);
					Log.i(TAG, "completed database conversion");
				}
				catch(Exception e) {
					// On any failure the old file is kept; a partly written new file stays until
					// the next conversion deletes it at the start.
					deleteNewDatabase = false;
					Log.e(TAG, "unable to complete database conversion");
					e.printStackTrace();
				}
				finally {
					if(db != null && db.isOpen()) {
						db.close();
					}
				}
			}
			else {
				// An already encrypted old file is moved as is; the old path is then deleted only
				// if the rename worked.
				deleteNewDatabase = fileDatabase.renameTo(fileNewDatabase);
			}
			
			if(deleteNewDatabase) {
				fileDatabase.delete();
			}
		}
	}
	
	/**
	 * Reads up to 15 bytes, the length of SQLITE_HEADER_STRING, and compares them to it ignoring
	 * case. A short file or a read error leaves zero bytes in the buffer, so the match fails. The
	 * file then counts as encrypted, which sends it down the rename path.
	 */
	private boolean isEncrypted(File database) {
		final byte[] headerBytes = new byte[15];
		InputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(database));
		    input.read(headerBytes);
		} 
		catch (IOException ioe) {
		    ioe.printStackTrace();
		}
		finally {
			if(input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return !new String(headerBytes).equalsIgnoreCase(SQLITE_HEADER_STRING);
	}
	
	/**
	 * Whether the table in the database itself has the named column.
	 */
	private boolean hasColumn(SQLiteDatabase db, String table, String column) {
		final Cursor cursor = db.rawQuery("PRAGMA table_info(`" + table + "`)", new String[0]);
		try {
			final int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
					return true;
				}
			}
			return false;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Reassign custom folder types of EmailFolder rows and their message links, then remove
	 * links that point to obsolete folder types.
	 */
	private int updateCustomFolderTypes() throws SQLException {
		int modifiedFolders = 0;
		
		/*
		 * Find all folders with custom types starting from 11
		 */
		QueryBuilder<EmailFolder, Long> folderBuilder = getEmailFolderDao().queryBuilder();
		folderBuilder.where().ge("type", EmailFolder.FOLDER_TYPE_CUSTOM_PRE_5_0);
		final List<EmailFolder> folders = folderBuilder.query();
		Log.d(TAG, "Custom folders that need to be updated = " + folders.size());
		
		// Starts at FOLDER_TYPE_CUSTOM and after the loop holds the last type handed out by
		// createCustomFolderType(). With no matching folders it stays at FOLDER_TYPE_CUSTOM, and
		// the cleanup below then deletes every link above that type.
		int lastCustomType = EmailFolder.FOLDER_TYPE_CUSTOM;
		for(EmailFolder folder : folders) {
			int oldType = folder.getType();
			
			//get next available custom folder type
			lastCustomType = EmailFolder.createCustomFolderType();
			int newType = oldType == EmailFolder.FOLDER_TYPE_ARCHIVE_PRE_5_0 ? EmailFolder.FOLDER_TYPE_ARCHIVE : lastCustomType;
			Log.d(TAG, "Update folderType for folder = " + folder.getFullPathName() + " to " + newType);
			
			//update folder links for the given folder
			UpdateBuilder<FolderMessageLink, Long> linkBuilder = getFolderMessageLinkDao().updateBuilder();
			// Links are matched by the folder's old type, not by folder id, so every link carrying
			// that type moves to the new one before the folder row itself changes.
			linkBuilder.updateColumnValue("folderType", newType);
			linkBuilder.where().eq("folderType", oldType);
			int modifiedLinks = linkBuilder.update();
			Log.d(TAG, "Links updated = " + modifiedLinks);
			
			//update the folder itself
			folder.setType(newType);
			modifiedFolders += getEmailFolderDao().update(folder);
		}
		
		Log.d(TAG, "Folders updated = " + modifiedFolders);
		
		/*
		 * Remove invalid links if any
		 */
		DeleteBuilder<FolderMessageLink, Long> removeLinkBuilder = getFolderMessageLinkDao().deleteBuilder();
		// Any link still carrying a type above lastCustomType after the renumbering is deleted.
		removeLinkBuilder.where().gt("folderType", lastCustomType);
		int links = removeLinkBuilder.delete();
		Log.d(TAG, "Obsolete links deleted = " + links);
		
		return modifiedFolders;
	}

	@Override
	public void close() {
		// Clears the cached DAO fields after closing so later getter calls fetch DAOs again
		// through getDao instead of returning the cached ones.
		super.close();
		mEmailMessageDao = null;
		mEmailFolderDao = null;
		mFolderMessageLinkDao = null;
		mMessageAddressDao = null;
		mEmailReferenceDao = null;
		mMessageSinglePartDao = null;
		mEmailAccountDao = null;
		mCloudFileAccountDao = null;
	}

	/**
	 * Each getter fetches its DAO from getDao on first use and keeps it in its field; onUpgrade
	 * also goes through these getters.
	 */
	public Dao<CloudFileAccount, String> getCloudFileAccountDao() 
			throws SQLException {
		if(mCloudFileAccountDao == null) {
			mCloudFileAccountDao = getDao(CloudFileAccount.class);
		}
		return mCloudFileAccountDao;
	}
	
	public Dao<EmailAccount, Long> getEmailAccountDao() throws SQLException {
		if (mEmailAccountDao == null) {
			mEmailAccountDao = getDao(EmailAccount.class);
		}
		return mEmailAccountDao;
	}

	public Dao<EmailFolder, Long> getEmailFolderDao() throws SQLException {
		if (mEmailFolderDao == null) {
			mEmailFolderDao = getDao(EmailFolder.class);
		}
		return mEmailFolderDao;
	}

	public Dao<EmailMessage, Long> getEmailMessageDao() throws SQLException {
		if (mEmailMessageDao == null) {
			mEmailMessageDao = getDao(EmailMessage.class);
		}
		return mEmailMessageDao;
	}

	public Dao<EmailReference, String> getEmailReferenceDao()
			throws SQLException {
		if (mEmailReferenceDao == null) {
			mEmailReferenceDao = getDao(EmailReference.class);
		}
		return mEmailReferenceDao;
	}

	public Dao<EmailTrackedLinks, String> getEmailTrackedLinksDao() throws SQLException {
		if (mEmailTrackedLinksDao == null) {
			mEmailTrackedLinksDao = getDao(EmailTrackedLinks.class);
		}
		return mEmailTrackedLinksDao;
	}
	
	public Dao<FolderMessageLink, Long> getFolderMessageLinkDao()
			throws SQLException {
		if (mFolderMessageLinkDao == null) {
			mFolderMessageLinkDao = getDao(FolderMessageLink.class);
		}
		return mFolderMessageLinkDao;
	}

	public Dao<MessageAddress, Long> getMessageAddressDao()
			throws SQLException {
		if (mMessageAddressDao == null) {
			mMessageAddressDao = getDao(MessageAddress.class);
		}
		return mMessageAddressDao;
	}

	public Dao<MessageSinglePart, Long> getMessageSinglePartDao()
			throws SQLException {
		if (mMessageSinglePartDao == null) {
			mMessageSinglePartDao = getDao(MessageSinglePart.class);
		}
		return mMessageSinglePartDao;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Creates all nine tables the getters serve; the callback cannot throw SQLException, so a
		// failed creation is rethrown unchecked instead of being swallowed.
		try {
			Log.i(TAG, "onCreate");
			TableUtils.createTable(connectionSource, EmailMessage.class);
			TableUtils.createTable(connectionSource, EmailFolder.class);
			TableUtils.createTable(connectionSource, FolderMessageLink.class);
			TableUtils.createTable(connectionSource, MessageAddress.class);
			TableUtils.createTable(connectionSource, EmailReference.class);
			TableUtils.createTable(connectionSource, MessageSinglePart.class);
			TableUtils.createTable(connectionSource, EmailAccount.class);
			TableUtils.createTable(connectionSource, EmailTrackedLinks.class);
			TableUtils.createTable(connectionSource, CloudFileAccount.class);
		} catch (SQLException e) {
			Log.e(TAG, "Can't create database", e);
			throw new RuntimeException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Entering at oldVersion runs every later case through 24, bringing the schema up to
		// version 25. For example, oldVersion 20 adds the alias columns, renumbers custom folder
		// types, adds draftGuid, replaces matching signatures and adds policyKey, in that order.
		// An oldVersion outside 1 to 24 matches no case and changes nothing.
		try {
			Log.i(TAG, String.format("onUpgrade(%d -> %d)", oldVersion, newVersion));
			switch(oldVersion) {
			case 1:
				TableUtils.createTable(connectionSource, EmailAccount.class);
			case 2:
				Dao<EmailMessage,Long> emailMessageDao = getEmailMessageDao();
				emailMessageDao.executeRaw("ALTER TABLE `emailmessage` ADD COLUMN trackingGuid STRING DEFAULT NULL;");
				emailMessageDao.executeRaw("ALTER TABLE `emailmessage` ADD COLUMN gmailMessageId STRING DEFAULT NULL;");
				emailMessageDao.executeRaw("ALTER TABLE `emailmessage` ADD COLUMN gmailThreadId STRING DEFAULT NULL;");	
				emailMessageDao.executeRaw("ALTER TABLE `emailmessage` ADD COLUMN isTrackingRegistered STRING DEFAULT NULL;");
				
				if (emailMessageDao instanceof BaseDaoImpl) {
					TableInfo<EmailMessage, Long> tableInfo = 
							new TableInfo<EmailMessage, Long>(connectionSource, (BaseDaoImpl)emailMessageDao, EmailMessage.class);
					// Guarded by hasColumn because ALTER TABLE ADD COLUMN fails in SQLite when the
					// column already exists.
					if (!hasColumn(db, "emailmessage", "labels")) {
						Log.i(TAG, "added labels");
						emailMessageDao.executeRaw("ALTER TABLE `emailmessage` ADD COLUMN labels STRING DEFAULT NULL;");
					}
				}
			case 3:
				emailMessageDao = getEmailMessageDao();
				emailMessageDao.executeRaw("ALTER TABLE `emailmessage` ADD COLUMN taskId STRING DEFAULT NULL;");
			case 4:
				emailMessageDao = getEmailMessageDao();
				emailMessageDao.executeRaw("ALTER TABLE `emailmessage` ADD COLUMN hasAttachments INTEGER DEFAULT 0;");				
				// Selects the parent of every part with an attachment disposition and a file name.
				// The update below uses this as an IN subquery on _id, so each message with at
				// least one such part gets hasAttachments set to true.
				QueryBuilder<MessageSinglePart, Long> qb = getMessageSinglePartDao().queryBuilder();
				qb.where().eq("disposition", "attachment").and().isNotNull("fileName");
				qb.selectColumns("parent");
				
				UpdateBuilder<EmailMessage, Long> builder = emailMessageDao.updateBuilder();
				builder.updateColumnValue("hasAttachments", true);
				builder.where().in("_id", qb);
				final int count = builder.update();
				Log.i(TAG, "updated " + count + " rows");
			case 5:
				emailMessageDao = getEmailMessageDao();
				emailMessageDao.executeRaw("CREATE INDEX 'emailmessage_threadRoot_idx' ON `emailmessage` (threadRoot);");
				emailMessageDao.executeRaw("CREATE UNIQUE INDEX 'emailmessage_messageId_idx' ON `emailmessage` (messageId);");
			case 6:
				TableUtils.createTable(connectionSource, EmailTrackedLinks.class);
			case 7:
				TableUtils.createTable(connectionSource, CloudFileAccount.class);
			case 8:
				getMessageSinglePartDao().executeRaw("CREATE INDEX 'messagesinglepart_parent_idx' ON `messagesinglepart` (parent);");
			case 9:
				getEmailFolderDao().executeRaw("ALTER TABLE `emailfolder` ADD COLUMN labelId STRING DEFAULT NULL;");
				getEmailMessageDao().executeRaw("ALTER TABLE `emailmessage` ADD COLUMN gmailHistoryId STRING DEFAULT NULL;");
				//NOTE: no breaks between cases on purpose
			case 10:
				final UpdateBuilder<EmailMessage, Long> messageUpdateBuilder = getEmailMessageDao().updateBuilder();
				// Messages with no sentDate get the epoch, Date(0), so every row holds a value
				// after this step.
				messageUpdateBuilder.updateColumnValue("sentDate", new Date(0)).where().isNull("sentDate");
				final int updatedCount = messageUpdateBuilder.update();
				Log.i(TAG, "- updated " + updatedCount + " rows");
			case 11:
				getEmailAccountDao().executeRaw("ALTER TABLE `emailaccount` ADD COLUMN isGmailAccount INTEGER DEFAULT 0;");
			case 12:
				getEmailAccountDao().executeRaw("ALTER TABLE `emailaccount` ADD COLUMN platform STRING DEFAULT NULL;");
			case 13:
				getEmailAccountDao().executeRaw("ALTER TABLE `emailaccount` ADD COLUMN lastResync INTEGER DEFAULT 0;");
			case 14:
				getEmailMessageDao().executeRaw("ALTER TABLE `emailmessage` ADD COLUMN deliveredTo STRING DEFAULT NULL;");
			case 15:
				Dao<EmailAccount, Long> dao = getEmailAccountDao();
				dao.executeRaw("ALTER TABLE `emailaccount` ADD COLUMN signature STRING DEFAULT NULL;");
				dao.executeRaw("ALTER TABLE `emailaccount` ADD COLUMN replyToAddress STRING DEFAULT NULL;");
				
				// The two showRecent statements must run in this order: ActiveSync values up to 2
				// become 0 and larger ones drop by 3, so 5 becomes 2 and 1 becomes 0. Swapped, 5
				// would first become 2 and then 0.
				dao.updateRaw("UPDATE 'emailaccount' SET showRecent = 0 WHERE showRecent <= 2 AND accountType = 'ACTIVESYNC';");
				dao.updateRaw("UPDATE 'emailaccount' SET showRecent = showRecent - 3 WHERE showRecent > 2 AND accountType = 'ACTIVESYNC';");
				// Every account, of any type, starts with its reply-to address equal to its email.
				dao.updateRaw("UPDATE 'emailaccount' SET replyToAddress = email;");
			case 16:
				getEmailMessageDao().executeRaw("ALTER TABLE `emailmessage` ADD COLUMN crmUserId STRING DEFAULT NULL;");
			case 17:
				emailMessageDao = getEmailMessageDao();
				emailMessageDao.executeRaw("ALTER TABLE `emailmessage` ADD COLUMN templateId STRING DEFAULT NULL;");
				emailMessageDao.executeRaw("ALTER TABLE `emailmessage` ADD COLUMN whoId STRING DEFAULT NULL;");
				emailMessageDao.executeRaw("ALTER TABLE `emailmessage` ADD COLUMN whatId STRING DEFAULT NULL;");
			case 18:
				getCloudFileAccountDao().executeRaw("ALTER TABLE `cloudfileaccount` ADD COLUMN endpoint STRING DEFAULT NULL;");
			case 19:
				getEmailAccountDao().executeRaw("ALTER TABLE `emailaccount` ADD COLUMN lastTrim INTEGER DEFAULT 0;");
			case 20:
				getEmailAccountDao().executeRaw("ALTER TABLE `emailaccount` ADD COLUMN aliases STRING DEFAULT NULL;");
				getEmailAccountDao().executeRaw("ALTER TABLE `emailaccount` ADD COLUMN defaultAlias STRING DEFAULT NULL;");
			case 21:
				updateCustomFolderTypes();
			case 22:
				getEmailMessageDao().executeRaw("ALTER TABLE 'emailmessage' ADD COLUMN draftGuid STRING DEFAULT NULL;");
			case 23:
				final UpdateBuilder<EmailAccount, Long> accountUpdateBuilder = getEmailAccountDao().updateBuilder();
				// Accounts whose signature matches the LIKE pattern get the default signature
				// loaded in the constructor; other signatures are left unchanged.
				accountUpdateBuilder.updateColumnValue("signature", mDefaultSignature).where().like("signature", "%http://www.cimobile.net%Cirrus Insight Mobile%");
				final int updatedAccountsCount = accountUpdateBuilder.update();
				Log.i(TAG, "- updated " + updatedAccountsCount + " rows");
			case 24: 
				getEmailAccountDao().executeRaw("ALTER TABLE `emailaccount` ADD COLUMN policyKey STRING DEFAULT NULL;");
			}
		}
		catch (SQLException e) {
			// A failed step is rethrown unchecked, so the cases after it do not run.
			Log.e(TAG, "Can't update database", e);
			throw new RuntimeException(e);
		}
	}
	
}
