package com.garnelin.cirrusinsight.crm.database;

import android.content.Context;

import com.garnelin.cirrusinsight.R;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;

import unnamed.CrashReporter;
import unnamed.DateUtils;

/**
 * A plan represents the features a user has purchased.
 */
@DatabaseTable
public class Plan extends CrmObject implements CrmObject.CrmCache {

	/**
	 * Constants for the column names of the plan table.
	 */
	static final String COLUMN_ID = "_id";
	static final String COLUMN_CHECKSUM = "checksum";
	static final String COLUMN_PLAN_ID = "planId";
	static final String COLUMN_NAME = "name";
	static final String COLUMN_STATUS = "status";
	static final String COLUMN_MOBILE_STATUS = "mobileStatus";
	static final String COLUMN_TRIAL_EXP_DATE = "trialExpDate";
	static final String COLUMN_PERMISSIONS = "permissions";
	static final String COLUMN_USER_PERMISSIONS = "userPermissions";

	/**
	 * Constants for the plan keys from the server.
	 */
	private static final String PLAN_ID = "id";
	private static final String NAME = "name";
	private static final String STATUS = "status";
	/**
	 * Server keys use snake case while the column names differ, so the two sets of constants are
	 * not interchangeable.
	 */
	private static final String MOBILE_STATUS = "mobile_status";
	private static final String TRIAL_EXP_DATE = "trial_exp_date";
	private static final String PERMISSIONS = "permissions";
	private static final String USER_PERMISSIONS = "user_permissions";

	/**
	 * The database id.
	 */
	@DatabaseField(columnName = COLUMN_ID, generatedId = true)
	private Long _id;
	/**
	 * The checksum used to determine if the data is up to date.
	 */
	@DatabaseField(columnName = COLUMN_CHECKSUM)
	private String checksum;
	/**
	 * The plan id.
	 */
	@DatabaseField(columnName = COLUMN_PLAN_ID)
	private String planId;
	/**
	 * The plan name.
	 */
	@DatabaseField(columnName = COLUMN_NAME)
	private String name;
	/**
	 * The plan status.
	 */
	@DatabaseField(columnName = COLUMN_STATUS)
	private String status;
	/**
	 * The plan mobile status.
	 */
	@DatabaseField(columnName = COLUMN_MOBILE_STATUS)
	private String mobileStatus;
	/**
	 * The plan trial expiration date.
	 */
	@DatabaseField(columnName = COLUMN_TRIAL_EXP_DATE)
	private String trialExpDate;
	/**
	 * The plan permissions.
	 */
	@DatabaseField(columnName = COLUMN_PERMISSIONS)
	private String permissions;
	/**
	 * The user permissions.
	 */
	@DatabaseField(columnName = COLUMN_USER_PERMISSIONS)
	private String userPermissions;

	/**
	 * The json object of the user permissions.
	 */
	private JSONObject permissionsJson;

	/**
	 * The mobile status of the plan.
	 */
	public enum MobileStatus {
		/**
		 * The plan has not started.
		 */
		NOT_STARTED("not_started"),
		/**
		 * The plan is a trial.
		 */
		TRIAL("trial"),
		/**
		 * The plan is expired.
		 */
		EXPIRED("expired"),
		/**
		 * The plan is currently active.
		 */
		ACTIVE("active");

		/**
		 * The code that is sent down from the server
		 */
		private String code;

		private MobileStatus(String code) {
			this.code = code;
		}

		/**
		 * Converts a status code into a MobileStatus object.
		 * 
		 * @param code
		 *            the server code
		 * @return the corresponding MobileStatus, null otherwise
		 */
		public static MobileStatus parseStatus(String code) {
			MobileStatus[] possibleStatus = MobileStatus.values();

			for (MobileStatus status : possibleStatus) {
				// The comparison is made on the constant's code, so a null or unknown code is safe
				// here and simply falls through to null.
				if (status.code.equals(code)) {
					return status;
				}
			}

			// Callers of getMobileStatus must handle null for a missing or unrecognised server
			// status.
			return null;
		}

		@Override
		public String toString() {
			// Returns the server code. getPermissionValue and toString() build JSON keys from
			// these codes, so they must not change to the enum name.
			return this.code;
		}
	}

	/**
	 * The permissions that correspond to app features.
	 */
	public enum Permission {
		/**
		 * The activities list permission.
		 */
		ACTIVITIES_LIST("activities_list"),
		/**
		 * The add to salesforce permission.
		 */
		ADD_TO_SALESFORCE("add_to_salesforce"),

		/**
		 * The assistant to permission.
		 */
		ASSISTANT_TO("assistant_to"),

		/**
		 * The auto log permission.
		 */
		AUTO_LOG("auto_log"),

		/**
		 * The basic apps permission.
		 */
		BASIC_APPS("basic_apps"),

		/**
		 * The basic searching permission.
		 */
		BASIC_SEARCH("basic_search"),

		/**
		 * The block organization opens permission.
		 */
		BLOCK_ORG_OPENS("block_org_opens"),

		/**
		 * The calendar sync permission.
		 */
		CALENDAR_SYNC("calendar_sync"),

		/**
		 * The calendar sync block domains permission.
		 */
		CALENDAR_SYNC_BLOCK_DOMAINS("calendar_sync_block_domains"),

		/**
		 * The calendar ui permission.
		 */
		CALENDAR_UI("calendar_ui"),

		/**
		 * The case assignment rules prompt permission.
		 */
		CASE_ASSIGNMENT_RULES_PROMPT("case_assignment_rules_prompt"),

		/**
		 * The cases list permission.
		 */
		CASES_LIST("cases_list"),

		/**
		 * The chatter attachment preference permission.
		 */
		CHATTER_ATTACHMENT_PREFERENCE("chatter_attachment_preference"),

		/**
		 * The color calendar sync permission.
		 */
		COLOR_CALENDAR_SYNC("color_calendar_sync"),

		/**
		 * The compose bar mobile permission.
		 */
		COMPOSE_BAR("compose_bar"),

		/**
		 * The create records apps permission.
		 */
		CREATE_RECORDS("create_records"), 

		/**
		 * The customize ci permission.
		 */
		CUSTOMIZE_CI("customize_ci"),

		/**
		 * The dashboard permission.
		 */
		DASHBOARD("dashboard"),

		/**
		 * The disable auto relate rules permission.
		 */
		DISABLE_AUTO_RELATE_RULES("disable_auto_relate_rules"),

		/**
		 * The disable event color sync permission.
		 */
		DISABLE_EVENT_COLOR_SYNC("disable_event_color_sync"),

		/**
		 * The disable office 365 calender sync permission.
		 */
		DISABLE_OFFICE365_CAL_SYNC("disable_office365_cal_sync"),

		/**
		 * The disable private event sync permission.
		 */
		DISABLE_PRIVATE_EVENT_SYNC("disable_private_event_sync"),

		/**
		 * The disable what id rules permission.
		 */
		DISABLE_WHAT_ID_RULES("disable_what_id_rules"),

		/**
		 * The edit html templates permission.
		 */
		EDIT_HTML_TEMPLATES("edit_html_templates"),

		/**
		 * The edit layout permission.
		 */
		EDIT_LAYOUT("edit_layout"),

		/**
		 * The edit public templates permission.
		 */
		EDIT_PUBLIC_TEMPLATES("edit_public_templates"),

		/**
		 * The email attachments permission.
		 */
		EMAIL_ATTACHMENTS("email_attachments"),

		/**
		 * The email campaign permission.
		 */
		EMAIL_CAMPAIGN("email_campaign"), 

		/**
		 * The email fields permission.
		 */
		EMAIL_FIELDS("email_fields"),

		/**
		 * The email sync permission.
		 */
		EMAIL_SYNC("email_sync"),

		/**
		 * The email templates permission.
		 */
		EMAIL_TEMPLATES("email_templates"),

		/**
		 * The permission for email tracking and all related features.
		 */
		EMAIL_TRACKING("email_tracking"),

		/**
		 * The enhanced search permission.
		 */
		ENHANCED_SEARCH("enhanced_search"),

		/**
		 * The exchange calendar sync permission.
		 */
		EXCHANGE_CAL_SYNC("exchange_cal_sync"),

		/**
		 * The flight plans permission.
		 */
		FLIGHT_PLANS("flight_plans"),

		/**
		 * The reminders permission.
		 */
		FOLLOWUP_REMINDERS("followup_reminders"),

		/**
		 * The force auto log compose permission.
		 */
		FORCE_AUTO_LOG_COMPOSE("force_auto_log_compose"),

		/**
		 * The full snapshot ability permission.
		 */
		FULL_SNAPSHOT("full_snapshot"), 

		/**
		 * The google calendar sync permission.
		 */
		GOOGLE_CAL_SYNC("google_cal_sync"),

		/**
		 * The inbox apps permission.
		 */
		INBOX_APPS("inbox_apps"), 

		/**
		 * The lead assignment rules prompt permission.
		 */
		LEAD_ASSIGNMENT_RULES_PROMPT("lead_assignment_rules_prompt"),

		/**
		 * The link tracking permission.
		 */
		LINK_TRACKING("link_tracking"),

		/**
		 * Tells if the user can be using mobile capabilities.
		 */
		MOBILE("mobile"),

		/**
		 * The my tasks permission.
		 */
		MY_TASKS("my_tasks"),

		/**
		 * The new record menu permission.
		 */
		NEW_RECORD_MENU("new_record_menu"),

		/**
		 * The opportunities list permission.
		 */
		OPPORTUNITIES_LIST("opportunities_list"), 

		/**
		 * The quick add to salesforce permission.
		 */
		QUICK_ADD_TO_SALESFORCE("quick_add_to_salesforce"),

		/**
		 * The rapid calendar sync permission.
		 */
		RAPID_CALENDAR_SYNC("rapid_calendar_sync"),

		/**
		 * The related lists permission.
		 */
		RELATED_LISTS("related_lists"), 

		/**
		 * The reply tracking permission.
		 */
		REPLY_TRACKING("reply_tracking"),

		/**
		 * The salesforce permission.
		 */
		SALESFORCE("salesforce"), 

		/**
		 * The salesforce link permission.
		 */
		SALESFORCE_LINK("salesforce_link"), 

		/**
		 * The send later permission.
		 */
		SEND_LATER("send_later"),

		/**
		 * The signature extraction permission.
		 */
		SIGNATURE_EXTRACTION("signature_extraction"),

		/**
		 * The standard search permission.
		 */
		STANDARD_SEARCH("standard_search"),

		/**
		 * The universal search ability.
		 */
		UNIVERSAL_SEARCH("universal_search"),

		/**
		 * The what id rules permission.
		 */
		WHAT_ID_RULES("what_id_rules");

		/**
		 * The code that is sent down from the server
		 */
		private String code;

		private Permission(String code) {
			this.code = code;
		}

		@Override
		public String toString() {
			// The server code, used as the list entry and JSON key when looking up a feature, so
			// changing it changes which permissions match.
			return this.code;
		}
	}

	/**
	 * The possible states for a plan permission.
	 */
	public enum PermissionValue {
		/**
		 * Means the feature is on.
		 */
		ON("on"),
		/**
		 * Means the feature is off.
		 */
		OFF("off"),
		/**
		 * Means the feature is an upsell opportunity.
		 */
		UPSELL("up");

		/**
		 * The code that is sent down from the server
		 */
		private String id;

		private PermissionValue(String id) {
			this.id = id;
		}

		/**
		 * Converts an id to a permission value object.
		 * 
		 * @param id
		 *            the server's id for a permission value
		 * @return the parsed permission value object
		 */
		public static PermissionValue parsePermissionValue(String id) {
			PermissionValue[] possiblePermissionValues = PermissionValue
					.values();

			for (PermissionValue permissionValue : possiblePermissionValues) {
				// The server sends "up" for UPSELL, not the enum name. A null or unknown id
				// returns null.
				if (permissionValue.id.equals(id)) {
					return permissionValue;
				}
			}

			return null;
		}

		@Override
		public String toString() {
			return this.id;
		}
	}

	/**
	 * Creates an empty plan.
	 */
	public Plan() {
		// ORMLite builds rows through this no-argument constructor.
		super();
	}

	/**
	 * Converts a string into a Plan.
	 * 
	 * @param planString
	 *            the string representing the plan
	 * @return the parsed plan
	 */
	public static Plan fromJson(String planString) {
		try {
			// A parse failure yields an empty plan instead of null. Every field is null, so every
			// permission reads OFF and getMobileStatus returns null.
			return new Plan(planString);
		} catch (JSONException e) {
			e.printStackTrace();
			return new Plan();
		}
	}

	/**
	 * Returns an appropriate message for features that the customer typically
	 * does not have access to in mobile.
	 * 
	 * @param context
	 *            the context
	 * @param feature
	 *            the feature
	 * @return the proper message
	 */
	public static String getDisabledPermissionMessage(Context context,
			Permission feature) {
		String name = Plan.getPermissionName(context, feature);
		return context.getString(R.string.disabled_message_format, name);
	}

	/**
	 * Provides the readable name of a feature.
	 * 
	 * @param context
	 *            the context
	 * @param feature
	 *            the feature
	 * @return the readable feature name
	 */
	private static String getPermissionName(Context context, Permission feature) {
		switch (feature) {
		case ACTIVITIES_LIST:
			return context
					.getString(R.string.permission_name_activities_list);
		case OPPORTUNITIES_LIST:
			return context
					.getString(R.string.permission_name_opportunities_list);
		case CASES_LIST:
			return context.getString(R.string.permission_name_cases_list);
		case RELATED_LISTS:
			return context.getString(R.string.permission_name_related_lists);
		case INBOX_APPS:
			return context.getString(R.string.permission_name_inbox_apps);
		case CREATE_RECORDS:
			return context.getString(R.string.permission_name_create_records);
		case ADD_TO_SALESFORCE:
			return context
					.getString(R.string.permission_name_add_to_salesforce);
		case FULL_SNAPSHOT:
			return context.getString(R.string.permission_name_full_snapshot);
		case QUICK_ADD_TO_SALESFORCE:
			return context.getString(R.string.permission_name_quick_add);
		case EMAIL_TRACKING:
			return context.getString(R.string.permission_name_email_tracking);
		case MOBILE:
			return context.getString(R.string.permission_name_mobile);
		// Features without a specific string share the generic name, so their disabled and upsell
		// messages read the same.
		default:
			return context.getString(R.string.permission_name_generic);
		}
	}

	/**
	 * Gets a comma-separated list of the permissions.
	 * 
	 * @param key
	 *            the key to the list of permissions
	 * @return the comma-separated list of permissions
	 */
	private String getPermissions(String key) {
		// Stores the server array as one comma-joined string for its text column. A missing or
		// empty array gives "", not null, so getPermissionValue then checks the plan list rather
		// than reporting no permissions. Codes containing a comma would not survive the split in
		// getPermissionsArray.
		StringBuilder commaSeparatedList = new StringBuilder();
		String[] permissions = this.getStringArray(key);
		if (permissions != null && permissions.length > 0) {
			commaSeparatedList.append(permissions[0]);
			for (int i = 1; i < permissions.length; i++) {
				commaSeparatedList.append(",").append(permissions[i]);
			}
		}

		return commaSeparatedList.toString();
	}

	/**
	 * Gets the permissions array.
	 * 
	 * @return the permissions array
	 */
	private String[] getPermissionsArray() {
		// Null only occurs when the plan was never parsed, for example after the no-argument
		// constructor or a failed fromJson.
		return (this.permissions != null) ? this.permissions.split(",")
				: new String[0];
	}

	/**
	 * Returns an appropriate message for features that the customer could add
	 * to their plan.
	 * 
	 * @param context
	 *            the context
	 * @param feature
	 *            the feature
	 * @return the proper message
	 */
	public static String getUpsellMessage(Context context, Permission feature) {
		String name = Plan.getPermissionName(context, feature);
		return context.getString(R.string.upsell_message_format, name);
	}

	/**
	 * Gets the user permissions.
	 * 
	 * @param key
	 *            the user permissions key
	 * @return the user permissions
	 */
	private String getUserPermissions(String key) {
		// Also primes the cache during construction, so getUserPermissionsJson does not parse the
		// same JSON a second time.
		this.permissionsJson = this.getJSONObject(key);
		return (this.permissionsJson != null) ? this.permissionsJson.toString()
				: null;
	}

	/**
	 * Gets the user permissions json.
	 * 
	 * @return the user permissions json
	 */
	private JSONObject getUserPermissionsJson() {
		// Parses lazily and caches the result. This field is not a database column, so a plan
		// loaded from the table rebuilds it from the stored string on first use. If parsing fails,
		// the cache stays null, so every later call parses and reports the failure again.
		if (this.permissionsJson == null && this.userPermissions != null) {
			try {
				this.permissionsJson = new JSONObject(this.userPermissions);
			} catch (JSONException e) {
				e.printStackTrace();
				CrashReporter.logException(e);
			}
		}
		return this.permissionsJson;
	}

	/**
	 * Gets the checksum.
	 */
	@Override
	public String getChecksum() {
		return this.checksum;
	}

	/**
	 * Calculates how many days are left until this plan expires.
	 * 
	 * @return the number of days until the plan expires
	 */
	public int getDaysUntilExpiration() {
		// A missing date returns 0, the same value a count can return, so callers cannot tell "no
		// trial date" from a zero count by this value alone.
		if (this.trialExpDate == null) {
			return 0;
		}

		Calendar today = Calendar.getInstance();
		// Truncating today to midnight keeps the comparison by date. A "yyyy-MM-dd" date carries
		// no time, so if it parses to midnight, a non-truncated afternoon time on that same day
		// would count as after it and return -1 a day early.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Calendar trialExpirationDate = Calendar.getInstance();
		Date expirationDate = DateUtils.parseDate(this.trialExpDate,
				"yyyy-MM-dd");
		trialExpirationDate.setTime(expirationDate);

		// Only a date strictly before today returns -1. When both calendars hold the same
		// midnight, after() is false and the count is used.
		if (today.after(trialExpirationDate)) {
			// the trial has expired
			return -1;
		}

		return DateUtils.countUnits(today, trialExpirationDate,
				Calendar.DAY_OF_MONTH);
	}

	/**
	 * Gets the mobile status.
	 * 
	 * @return the mobile status
	 */
	public MobileStatus getMobileStatus() {
		return MobileStatus.parseStatus(this.mobileStatus);
	}

	/**
	 * Gets the plan name.
	 * 
	 * @return the plan name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Provides the value of a permission to a feature.
	 * 
	 * @param feature
	 *            the feature to check
	 * @return the permission value
	 */
	public PermissionValue getPermissionValue(Permission feature) {
		// Defaults to OFF, so this never returns null: a null feature, an unlisted feature, an
		// unknown value code or unparseable user permissions all come out as OFF.
		PermissionValue featureValue = PermissionValue.OFF;

		if (feature == null) {
			return featureValue;
		}

		// no user permissions, use the plan permissions
		if (this.userPermissions == null) {
			String[] permissions = this.getPermissionsArray();
			for (String permission : permissions) {
				// Matches the server code from toString(), not the enum name, so a code must equal
				// the list entry exactly.
				if (feature.toString().equals(permission)) {
					featureValue = PermissionValue.ON;
					break;
				}
			}
		} else {
			// user is using user permissions
			JSONObject permissions = this.getUserPermissionsJson();
			if (permissions == null) {
				return featureValue;
			}
			// A missing key gives null here, which parsePermissionValue turns into null and the
			// check below turns into OFF.
			featureValue = PermissionValue.parsePermissionValue(permissions
					.optString(feature.toString(), null));
			if (featureValue == null) {
				featureValue = PermissionValue.OFF;
			}
		}

		return featureValue;
	}

	/**
	 * Gets the plan id.
	 * 
	 * @return the plan id
	 */
	public String getPlanId() {
		return this.planId;
	}

	/**
	 * Gets the status.
	 * 
	 * @return the status
	 */
	public String getStatus() {
		return this.status;
	}

	/**
	 * Gets the trial expiration date.
	 * 
	 * @return the trial expiration date
	 */
	public String getTrialExpDate() {
		return this.trialExpDate;
	}

	/**
	 * Sets the checksum.
	 * 
	 * @param checksum
	 *            the new checksum
	 */
	@Override
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the plan id.
	 * 
	 * @param planId
	 *            the plan id
	 */
	public void setPlanId(String planId) {
		this.planId = planId;
	}

	/**
	 * Writes the plan fields into the json object before serializing it.
	 */
	@Override
	public String toString() {
		// Copies the fields back into the underlying JSON on every call, so the serialized text
		// reflects setName or setPlanId changes. It uses the server keys, not the column names, so
		// fromJson can read the result back.
		this.put(Plan.PLAN_ID, this.planId);
		this.put(Plan.NAME, this.name);
		this.put(Plan.STATUS, this.status);
		this.put(Plan.MOBILE_STATUS, this.mobileStatus);
		this.put(Plan.TRIAL_EXP_DATE, this.trialExpDate);
		// Re-splits the comma-joined string so the output holds an array, matching what the
		// constructor reads.
		this.put(Plan.PERMISSIONS, this.getPermissionsArray());
		this.put(Plan.USER_PERMISSIONS, this.getUserPermissionsJson());

		return super.toString();
	}

	/**
	 * Creates a new plan instance. Internal constructor used by fromJson()
	 * 
	 * @param planJsonString
	 *            the plan json string
	 * @throws JSONException
	 *             if there is a problem parsing the plan
	 */
	private Plan(String planJsonString) throws JSONException {
		// Must run first: the getters below read from the JSON that the superclass parses here.
		super(planJsonString);
		this.planId = this.getString(Plan.PLAN_ID);
		this.name = this.getString(Plan.NAME);
		this.status = this.getString(Plan.STATUS);
		this.mobileStatus = this.getString(Plan.MOBILE_STATUS);
		this.trialExpDate = this.getString(Plan.TRIAL_EXP_DATE);
		this.permissions = this.getPermissions(Plan.PERMISSIONS);
		// Stored as JSON text. It stays null when the key is absent, and that null is what selects
		// the plan list in getPermissionValue.
		this.userPermissions = this.getUserPermissions(Plan.USER_PERMISSIONS);
	}

}
