/*
 * Keeps the app's settings in one private SharedPreferences file, through a single lazily created
 * instance. Creating the instance checks the stored prefsVersion. A missing stamp writes the full
 * default set, and an older one runs the fall-through upgrade to the latest version. Getters read
 * the file directly on each call, while setters queue changes on one shared editor that commit
 * writes out, so a chain of setters ends with commit. Two settings hold JSON objects, inbox app
 * ids by record type and developer permissions; each is parsed once into an in-memory cache that
 * later reads and writes go through.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Plan;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {
	
	private static final String TAG = "n7";

	
	/**
	 * Created on the first getInstance call and kept for the rest of the process.
	 */
	private static AppPreferences instance;
	
	private SharedPreferences.Editor prefsEditor;
	
	private Context ctx;

	
	/**
	 * Parsed copies of inboxAppsLastId and devCrmPermissions, null until first used. Their setters
	 * change them in place, so their getters see new values before commit, while the plain getters
	 * do not.
	 */
	private JSONObject inboxAppsCache;
	private JSONObject devPermissionsCache;
	
	private AppPreferences(Context ctx) {
		// Only the application context is kept, so the static instance does not hold on to the
		// context passed in, such as an activity.
		this.ctx = ctx.getApplicationContext();
		
		SharedPreferences prefs = this.ctx.getSharedPreferences("com.garnelin.cirrusinsight.prefs3", Context.MODE_PRIVATE);
		// -1 marks a file that was never set up. A stored version equal to or above
		// LATEST_PREFS_VERSION takes neither branch and leaves the file as it is.
		int version = prefs.getInt("prefsVersion", -1);
		
		if (version == -1) {
			writeDefaults(prefs);
		} else if (version < LATEST_PREFS_VERSION) {
			upgradePrefs(prefs, version, LATEST_PREFS_VERSION);
		}
	}
	
	/**
	 * Stamped by both writeDefaults and upgradePrefs; an install at 18 runs only case 18 before
	 * being stamped 19.
	 */
	private static final int LATEST_PREFS_VERSION = 19;

	/**
	 * Each case falls through to every later one, so an install at version N gets every change
	 * added after N. From 5 it runs cases 5 through 18, and a fromVersion with no case (such as 0)
	 * only gets the new version stamp.
	 */
	private void upgradePrefs(SharedPreferences prefs, int fromVersion, int toVersion) {
		SharedPreferences.Editor editor = prefs.edit();
		
		//Fall-through switch
		switch (fromVersion) {
		case 1:
		case 2:
			// Under SharedPreferences, putString with a null value is the same as removing the
			// key.
			editor.putString("crmServerOtherAuthority", null);
			editor.putString("crmServerOtherTracking", null);
		case 3:
			// Upgraded installs get 2 here, while writeDefaults gives new installs 3.
			editor.putInt("filterEmailTracking", 2);
			editor.putInt("movedDiscardedTo", 1);
		case 4:
			// An empty JSON object, so getInboxAppId parses it and finds no ids.
			editor.putString("inboxAppsLastId", "{}");
		case 5:
			// getLong reads the stored value at once, before this editor is applied, so the old
			// id is copied before its removal lands. A missing key copies 0.
			editor.putLong("lastSelectedAccountId", getLong("defaultAccountId"));
			editor.remove("defaultAccountId");
			editor.putInt("fetchNewData", 0);
			editor.putInt("preview", 1);
			editor.putBoolean("organizeByThreads", true);
		case 6:
		case 7:
			editor.putString("devCrmPermissions", "{}");
		case 8:
			editor.putString("lastCrmSearchType", "universal");
		case 9:
			editor.putBoolean("meetingRemindersEnable", true);
			// Two minutes in milliseconds: 2 * 60 * 1000 = 120000.
			editor.putLong("meetingRemindersDelay", 2 * 60 * 1000L);
			editor.putLong("meetingRemindersLastSync", 0L);
			
		case 10:
			editor.putBoolean("muteEmailNotification", false);
		case 11:
			editor.putBoolean("askBeforeResumingFlight", true);
			editor.putBoolean("askBeforeSkippingFlight", true);
		case 12:
			// Any install at version 12 or below has its stored signature replaced by the default
			// string.
			editor.putString("signature", ctx.getString(R.string.default_signature));
		case 13:
			// Read from the stored file, not the editor. Traced: a missing key reads -1 and is
			// written as 0, a stored 0 is left alone, and a stored 2 is rewritten as 3.
			int oldCrmServerType = prefs.getInt("crmServerType", -1);
			//shift existing non-default server types up by one
			if (oldCrmServerType == -1) {
				editor.putInt("crmServerType", 0);
			} else if (oldCrmServerType > 0) {
				editor.putInt("crmServerType", oldCrmServerType + 1);
			}
		case 14:
			editor.putInt("crmSignInType", 0);
			editor.putString("crmPartnerSignInName", null);
		case 15:
			// Written again for installs that start at 15, since case 11 runs only for versions 11
			// and below.
			editor.putBoolean("askBeforeSkippingFlight", true);
		case 16:
			// Upgraded installs start with both encryption flags false, while writeDefaults sets
			// them true for new installs.
			editor.putBoolean("newMailDatabaseEncryption", false);
			editor.putBoolean("newCrmDatabaseEncryption", false);
		case 17:
			// Once the key is dropped, getBoolean reads of it return false.
			editor.remove("loadRemoteImages");
		case 18:
			// The skip prompt gets a key of its own, starting from the value it shared with the
			// pause prompt.
			editor.putBoolean("skipFlightPromptEnabled", prefs.getBoolean("askBeforeSkippingFlight", true));
		default:
		}
		
		// apply updates the in-memory values at once and writes to disk in the background, so all
		// of the upgrade's edits land together from this one editor.
		editor.putInt("prefsVersion", toVersion).apply();
	}
	
	private void writeDefaults(SharedPreferences prefs) {
		
		// Uses its own editor and applies it at once, so the defaults are in place before any
		// getter runs and do not wait on a later commit.
		SharedPreferences.Editor editor = prefs.edit();
		
		editor
		.putInt("prefsVersion", LATEST_PREFS_VERSION)
		.putInt("fetchNewData", 0) 
		.putInt("preview", 1) 
		.putBoolean("organizeByThreads", true) 
		.putBoolean("askBeforeDeleting", false) 
		.putInt("maxAttachmentSize", 2) 
		.putString("signature", ctx.getString(R.string.default_signature)) 
		.putBoolean("sounds", true) 
		.putBoolean("crmEnable", true) 
		.putBoolean("analyticsEnable", true) 
		.putInt("crmServerType", 0) 
		.putString("crmServerOtherAuthority", null) 
		.putString("crmServerOtherTracking", null) 
		.putInt("testFetchInterval", 0)
		.putInt("filterEmailTracking", 3)
		.putInt("movedDiscardedTo", 1)
		.putString("inboxAppsLastId", "{}")
		.putString("devCrmPermissions", "{}") 
		.putString("lastCrmSearchType", "universal")
		.putBoolean("meetingRemindersEnable", true)
		.putLong("meetingRemindersDelay", 2 * 60 * 1000L)
		.putLong("meetingRemindersLastSync", 0L)
		.putBoolean("muteEmailNotification", false)
		.putBoolean("askBeforeResumingFlight", true)
		.putBoolean("askBeforeSkippingFlight", true) 
		.putBoolean("skipFlightPromptEnabled", true) 
		.putInt("crmSignInType", 0)
		.putString("crmPartnerSignInName", null)
		.putBoolean("newMailDatabaseEncryption", true)
		.putBoolean("newCrmDatabaseEncryption", true)
		.apply();
	}
	
	/**
	 * One editor is shared by all setters. Their writes accumulate here and are only stored by
	 * commit; until then the getters still return the old values.
	 */
	private SharedPreferences.Editor getEditor() {
		if (prefsEditor == null) {
			prefsEditor = ctx.getSharedPreferences("com.garnelin.cirrusinsight.prefs3", Context.MODE_PRIVATE).edit();
		}
		
		return prefsEditor;
	}
	
	public static AppPreferences getInstance(Context ctx) {
		// Later calls ignore their ctx argument and return the first instance.
		if (instance == null) {
			instance = new AppPreferences(ctx);
		}
		
		return instance;
	}
	
	private int getFetchNewData() {
		return getInt("fetchNewData");
	}
	
	private int getPreview() {
		return getInt("preview");
	}
	
	public String getString(String prefName) {
		// Reads straight from the file on each call, so values queued on the editor are not seen
		// until commit; a missing key gives null.
		return ctx.getSharedPreferences("com.garnelin.cirrusinsight.prefs3", Context.MODE_PRIVATE).getString(prefName, null);
	}
	
	public int getTestFetchInterval() {
		return getInt("testFetchInterval");
	}
	
	public boolean isMovedDiscardedTo() {
		// True only for a stored 1, the value that both the defaults and the upgrade write; a
		// missing key reads 0 and gives false.
		return getInt("movedDiscardedTo") == 1;
	}
	
	public boolean isAskBeforeDeleting() {
		return getBoolean("askBeforeDeleting");
	}
	
	public boolean isAskBeforeSkippingFlight() {
		return getBoolean("askBeforeSkippingFlight");
	}
	
	public boolean isAskBeforeResumingFlight() {
		return getBoolean("askBeforeResumingFlight");
	}
	
	/**
	 * The skip prompt's own key; isAskBeforeSkippingFlight is read for the pause prompt.
	 */
	public boolean isSkipFlightPromptEnabled() {
		return getBoolean("skipFlightPromptEnabled");
	}
	
	public boolean isMuteEmailNotification() {
		return getBoolean("muteEmailNotification");
	}
	
	public boolean isMeetingRemindersEnable() {
		return getBoolean("meetingRemindersEnable");
	}
	
	public boolean isNewCrmDatabaseEncryption() {
		return getBoolean("newCrmDatabaseEncryption");
	}
	
	public boolean isNewMailDatabaseEncryption() {
		return getBoolean("newMailDatabaseEncryption");
	}
	
	public boolean isOrganizeByThreads() {
		return getBoolean("organizeByThreads");
	}
	
	/**
	 * Queues the value on the shared editor and returns this so calls chain, as in putInt(a,
	 * 1).putBoolean(b, true).commit().
	 */
	public AppPreferences putBoolean(String name, boolean value) {
		getEditor().putBoolean(name, value);
		return this;
	}

	public AppPreferences putInt(String name, int value) {
		getEditor().putInt(name, value);
		return this;
	}
	
	public AppPreferences putLong(String name, long value) {
		getEditor().putLong(name, value);
		return this;
	}

	public AppPreferences putString(String name, String value) {
		getEditor().putString(name, value);
		return this;
	}
	
	public AppPreferences setActiveUseEventTime(long timeInMilliseconds) {
		putLong("activeUseEventTime", timeInMilliseconds);
		
		return this;
	}
	
	public AppPreferences setAppVersionCode(int versionCode) {
		putInt("appVersionCode", versionCode);
		
		return this;
	}
	
	
	public AppPreferences setAskBeforeDeleting(boolean askBeforeDeleting) {
		putBoolean("askBeforeDeleting", askBeforeDeleting);
		
		return this;
	}
	
	public AppPreferences setCrmSignInType(int crmSignInType) {
		putInt("crmSignInType", crmSignInType);
		return this;
	}

	/**
	 * The cached JSON object is changed in place and then written to the shared editor, so the
	 * change is stored only after commit. A null value removes the permission's entry.
	 */
	public AppPreferences setDevPermission(Plan.Permission permission, Plan.PermissionValue value) {
		JSONObject json = getDevPermissionsJson();
		
		try {
			json.put(permission.toString(), value != null ? value.toString() : null);
			
			putString("devCrmPermissions", json.toString());
		} catch (JSONException e) {
			// On a JSONException nothing is queued on the editor.
			e.printStackTrace();
		}
		
		return this;
	}
	
	public AppPreferences setMuteEmailNotification(boolean mute) {
		putBoolean("muteEmailNotification", mute);
		
		return this;
	}
	
	public AppPreferences setFilterEmailTracking(int filterEmailTracking) {
		putInt("filterEmailTracking", filterEmailTracking);
		
		return this;
	}
	
	public AppPreferences setLastCrmSearchType(String crmSearchType) {
		putString("lastCrmSearchType", crmSearchType);
		
		return this;
	}
	
	public AppPreferences setInboxAppId(String objectType, String id) {
		if (inboxAppsCache == null) {
			try {
				// Same lazy parse as getInboxAppId. A malformed string falls back to an empty
				// object, which replaces the stored string on the next save.
				inboxAppsCache = new JSONObject(getString("inboxAppsLastId"));
			} catch (JSONException e) {
				e.printStackTrace();
				inboxAppsCache = new JSONObject();
			}
		}
		
		try {
			// Stores the id under its record type, replacing any earlier id; with JSONObject.put,
			// a null id removes the entry.
			inboxAppsCache.put(objectType, id);
			
			putString("inboxAppsLastId", inboxAppsCache.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return this;
	}
	
	public boolean commit() {
		// Writes every queued setter change synchronously and returns whether the write succeeded;
		// the same editor is kept for later setters.
		return getEditor().commit();
	}
	
	public AppPreferences setLastSelectedAccountId(long lastSelectedAccountId) {
		putLong("lastSelectedAccountId", lastSelectedAccountId);
		
		return this;
	}

	public long getActiveUseEventTime() {
		return getLong("activeUseEventTime");
	}

	
	public AppPreferences setLastSessionType(int lastSessionType) {
		putInt("lastSessionType", lastSessionType);
		
		return this;
	}
	
	public int getAppVersionCode() {
		return getInt("appVersionCode");
	}
	
	
	public AppPreferences setMeetingRemindersDelay(long delay) {
		putLong("meetingRemindersDelay", delay);
		
		return this;
	}
	
	public boolean getBoolean(String prefName) {
		// A missing key reads false.
		return ctx.getSharedPreferences("com.garnelin.cirrusinsight.prefs3", Context.MODE_PRIVATE).getBoolean(prefName, false);
	}
	
	public AppPreferences setMeetingRemindersEnable(boolean enable) {
		putBoolean("meetingRemindersEnable", enable);
		
		return this;
	}
	
	
	public int getCrmSignInType() {
		return getInt("crmSignInType");
	}
	
	public AppPreferences setMeetingRemindersLastSync(long lastSync) {
		putLong("meetingRemindersLastSync", lastSync);
		
		return this;
	}
	
	public String getSignature() {
		return getString("signature");
	}
	
	public AppPreferences setMovedDiscardedTo(int movedDiscardedTo) {
		putInt("movedDiscardedTo", movedDiscardedTo);
		
		return this;
	}
	
	
	
	public Plan.PermissionValue getDevPermission(Plan.Permission permission) {
		// Reads the shared cache, so a value set by setDevPermission is returned even before
		// commit.
		JSONObject json = getDevPermissionsJson();
		
		String permValueString = null;
		
		try {
			// getString throws when the key is absent, which leaves permValueString null.
			permValueString = json.getString(permission.toString());
		} catch (JSONException e) {
			//permission not set
		}
		
		if (permValueString != null) {
			Log.d(TAG, "dev permission=" + permission + ", value=" + permValueString);
			return Plan.PermissionValue.parsePermissionValue(permValueString);
		} else {
			return null;
		}	
	}
	
	private JSONObject getDevPermissionsJson() {
		if (devPermissionsCache == null) {
			String devPermissionsString = getString("devCrmPermissions");
			// A missing key gives a null string; both that case and a malformed string start an
			// empty object.
			if (devPermissionsString != null) {
				try {
					devPermissionsCache = new JSONObject(devPermissionsString);
				} catch (JSONException e) {
					e.printStackTrace();
					devPermissionsCache = new JSONObject();
				}
			} else {
				devPermissionsCache = new JSONObject();
			}
		}
		return devPermissionsCache;
	}
	
	public AppPreferences setNewCrmDatabaseEncryption(boolean newCrmDatabaseEncryption) {
		putBoolean("newCrmDatabaseEncryption", newCrmDatabaseEncryption);
		return this;
	}

	public AppPreferences setNewMailDatabaseEncryption(boolean newMailDatabaseEncryption) {
		putBoolean("newMailDatabaseEncryption", newMailDatabaseEncryption);
		return this;
	}
	
	public AppPreferences setTestFetchInterval(int interval) {
		putInt("testFetchInterval", interval);
		
		return this;
	}
	
	public int getFilterEmailTracking(int defaultValue) {
		// The caller's default applies only when the key is missing.
		return getIntOrDefault("filterEmailTracking", defaultValue);
	}
	
	public int getFetchInterval() {
		// The stored fetchNewData is an index into the fetch_values resource array. The default 0
		// picks its first entry, and the stored index must fall within the array's length.
		return ctx.getResources().getIntArray(R.array.fetch_values)[getFetchNewData()];
	}

	public int getInt(String prefName) {
		// A missing key reads 0; getIntOrDefault lets the caller choose the fallback instead.
		return ctx.getSharedPreferences("com.garnelin.cirrusinsight.prefs3", Context.MODE_PRIVATE).getInt(prefName, 0);
	}
	
	public int getIntOrDefault(String prefName, int default_) {
		return ctx.getSharedPreferences("com.garnelin.cirrusinsight.prefs3", Context.MODE_PRIVATE).getInt(prefName, default_);
	}
	
	public String getLastCrmSearchType() {
		return getString("lastCrmSearchType");
	}
	
	public String getInboxAppId(String recordType) {
		if (inboxAppsCache == null) {
			try {
				inboxAppsCache = new JSONObject(getString("inboxAppsLastId"));
			} catch (JSONException e) {
				e.printStackTrace();
				inboxAppsCache = new JSONObject();
			}
		}
		// Returns null when no id was stored for the record type.
		return inboxAppsCache.optString(recordType, null);
	}
	
	public long getLastSelectedAccountId() {
		return getLong("lastSelectedAccountId");
	}
	
	public int getLastSessionType() {
		return getInt("lastSessionType");
	}

	public long getLong(String prefName) {
		// A missing key reads 0, so both the account id and the sync time default to 0.
		return ctx.getSharedPreferences("com.garnelin.cirrusinsight.prefs3", Context.MODE_PRIVATE).getLong(prefName, 0);
	}
	
	public long getMeetingRemindersDelay() {
		return getLong("meetingRemindersDelay");
	}
	
	public long getMeetingRemindersLastSync() {
		return getLong("meetingRemindersLastSync");
	}
	
	public String[] getMoveDiscardedOptions() {
		return ctx.getResources().getStringArray(R.array.move_discarded_array);
	}
	
	public int getMovedDiscardedTo() {
		return getInt("movedDiscardedTo");
	}
	
	public int getPreviewInterval() {
		// Same lookup as getFetchInterval but over preview_values; the default preview of 1 picks
		// the second entry.
		return ctx.getResources().getIntArray(R.array.preview_values)[getPreview()];
	}
}
