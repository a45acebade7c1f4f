/*
 * Static helpers that send log messages, exceptions and the user's identity to Firebase
 * Crashlytics. They write a local log line instead when Crashlytics throws.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter {
	private static final String TAG = "k7";

	public static void configureCrashReporting(Context context) {
		AppPreferences appPreferences = AppPreferences.getInstance(context);

		// The build keys are set only when the analyticsEnable preference is true.
		if (appPreferences.getBoolean("analyticsEnable")) {
			FirebaseCrashlytics.getInstance().setCustomKey("build", "production");
			FirebaseCrashlytics.getInstance().setCustomKey("build_number", "rc-d5d954b-321");
		}
	}

	public static void logMessage(int priority, String tag, String message) {
		// priority and tag are ignored; only the message text reaches Crashlytics.
		try {
			FirebaseCrashlytics.getInstance().log(message);
		} catch (IllegalStateException e) {
			// An IllegalStateException from Crashlytics is logged here instead of reaching the
			// caller.
			Log.i(TAG, "Crashlytics is not enabled");
		}
	}

	public static void logException(Exception e) {
		try {
			FirebaseCrashlytics.getInstance().recordException(e);
		} catch (IllegalStateException ex) {
			Log.i(TAG, "Crashlytics is not enabled");
		}
	}

	public static void setUserInfo(AccountInfo accountInfo) {
		// A null account is skipped, and any exception below, not only IllegalStateException, is
		// caught.
		if (accountInfo != null) {
			try {
				FirebaseCrashlytics.getInstance().setUserId(accountInfo.getUserId());
				FirebaseCrashlytics.getInstance().setCustomKey("organization", accountInfo.getOrgId());
			} catch (Exception ex) {
				Log.i(TAG, "Crashlytics is not enabled");
			}
		}
	}
}
