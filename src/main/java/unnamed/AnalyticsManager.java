/*
 * Records app usage events for analytics. getInstance creates one shared instance from the
 * application context. The constructor decides whether Amplitude is active, installs the
 * BrasarioPX singleton and attaches device and app facts as its global context, and it finishes
 * before any log method can be called. Public log methods map each call to a fixed event name, or
 * to a path taken from a URL. Most of them build a JSONObject that goes to Amplitude as it is and
 * to BrasarioPX as a HashMap made by Gson. identifyUser ties later events to an account on both
 * sinks.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.brasario.px.mobile.BrasarioPX;
import com.brasario.px.mobile.GlobalContextData;
import com.brasario.px.mobile.User;
import com.google.gson.Gson;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that sends each app event to two analytics sinks. Amplitude is used only if the
 * "analyticsEnable" preference was set at construction; BrasarioPX is always used. Each event
 * method builds one property set and sends it to both.
 */
public class AnalyticsManager {
    private static final String logTag = AnalyticsManager.class.getSimpleName();

    /**
     * Set only by getInstance while holding the class lock and never reassigned afterwards, so the
     * Amplitude choice made at construction holds for as long as the process lives.
     */
    private static AnalyticsManager instance = null;
    /**
     * Stays null when the analyticsEnable preference was false at construction. Every send checks
     * it first, so null simply skips the Amplitude sink while BrasarioPX still receives the event.
     */
    private AmplitudeClient amplitudeClient = null;
    /**
     * Holds the application context passed by getInstance. It is used for every BrasarioPX.with
     * call and for the package and screen lookups, so the long-lived instance keeps no activity
     * reachable.
     */
    private Context appContext = null;

    private AnalyticsManager(Context context) {
        Log.i(logTag, "AnalyticsManager");

        // The preference is read only once, here. Changing it later does not affect the instance
        // that has already been built.
        AppPreferences appPrefs = AppPreferences.getInstance(context);
        if (appPrefs.getBoolean("analyticsEnable")) {
            amplitudeClient = Amplitude.getInstance();
            amplitudeClient.initialize(context, "YOUR_AMPLITUDE_API_KEY");
        }

        // Must be assigned before getAppVersion and the screen lookups below, because those read
        // the field rather than the constructor parameter.
        appContext = context;

        // Installs the BrasarioPX singleton; every later BrasarioPX.with(appContext) call in
        // this class relies on this having run first.
        BrasarioPX.setSingletonInstance(new BrasarioPX.Builder(context, "YOUR_BRASARIO_PX_API_KEY").build());

        // Global context attached to BrasarioPX events: platform, OS release, API level, app
        // version, screen class, resolution and display language.
        GlobalContextData brasarioGlobalContextData = new GlobalContextData();
        brasarioGlobalContextData.putString("platform", "android");
        brasarioGlobalContextData.putString("os", Build.VERSION.RELEASE);
        brasarioGlobalContextData.putNumber("api", Build.VERSION.SDK_INT);
        brasarioGlobalContextData.putString("appVersion", getAppVersion());

        // Screen Type
        String screenType;
        // Masking screenLayout keeps only its size bits. Sizes other than large, normal and small,
        // such as xlarge or undefined, fall through to the default text.
        switch (appContext.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenType = "Large screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenType = "Normal screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenType = "Small screen";
                break;
            default:
                screenType = "Screen size is neither large, normal or small";
        }
        brasarioGlobalContextData.putString("screenType", screenType);
        brasarioGlobalContextData.putString("screenResolution", getScreenResolution(appContext));
        // Sends the default locale's language name as displayed in that locale, for example
        // "English", rather than a code such as "en".
        brasarioGlobalContextData.putString("language", Locale.getDefault().getDisplayLanguage());

        BrasarioPX.with(context).setGlobalContext(brasarioGlobalContextData);
    }

    /**
     * Returns the installed package's versionName as it is. If the package manager cannot find
     * this package, the exception is printed rather than rethrown, and "n/a" is returned.
     */
    private String getAppVersion() {
        String appVersion = "n/a";

        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersion;
    }

    /**
     * Turns a URL into an event name by removing one leading slash from its path; for example, a
     * path of /services/logEmail gives "services/logEmail". A null URL gives null.
     */
    private String getUrlPath(URL url) {
        String urlPath = null;
        if (url != null) {
            urlPath = url.getPath();
            // Only the first slash is removed, so a path of "//a" becomes "/a", and an empty path
            // stays empty.
            if (urlPath.startsWith("/")) {
                urlPath = urlPath.substring(1);
            }
        }

        return urlPath;
    }

    /**
     * Synchronized on the class so that two threads cannot both see null and construct twice,
     * which would install BrasarioPX a second time. Only the first caller's context is used; later
     * contexts are ignored.
     */
    public synchronized static AnalyticsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Formats the default display's size in pixels as "{width,height}"; for example, a 1080 by
     * 1920 display gives "{1080,1920}".
     */
    private String getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        StringBuilder sb = new StringBuilder();
        sb.append('{').append(metrics.widthPixels).append(',').append(metrics.heightPixels).append('}');

        return sb.toString();
    }

    /**
     * Event without properties: sent to Amplitude only when it is enabled, and to BrasarioPX
     * always.
     */
    private void trackEvent(String eventName) {
        if (amplitudeClient != null) {
            amplitudeClient.logEvent(eventName);
        }

        BrasarioPX.with(appContext).custom(eventName);

        Log.d(logTag, "logEvent: " + eventName);
    }

    /**
     * Shared by all the flight actions, which send one property, source, under the given event
     * name. For example, logPauseFlight("list") sends "Pause Flight" with {source: "list"}. With
     * org.json, putting a null source removes the key, so the event then carries no properties.
     */
    private void trackFlightPlansEvent(String eventName, String source) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("source", source);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent(eventName, properties);
            }

            // BrasarioPX takes a HashMap, built by round-tripping the JSON text through
            // Gson; Amplitude gets the JSONObject itself.
            BrasarioPX.with(appContext).custom(eventName, new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logFlightPlansEvent: " + eventName + " - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logSkipTransition(String source) {
        trackFlightPlansEvent("Skip Transition", source);
    }

    public void logIndividualStartFlight(String source) {
        trackFlightPlansEvent("Individual Start Flight", source);
    }

    /**
     * Sends the same two-sink event as the flight actions, with three properties. The tone
     * argument is stored under the key outcome_tone.
     */
    public void logStopFlight(String outcome, String tone, String source) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("outcome", outcome);
            properties.put("outcome_tone", tone);
            properties.put("source", source);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("Stop Flight", properties);
            }

            BrasarioPX.with(appContext).custom("Stop Flight", new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logStopFlight - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logWelcomeShown() {
        trackEvent("welcome-shown");
    }

    public void logWelcomeSkippedCalSync() {
        trackEvent("welcome-skipped-cal-sync");
    }

    public void logWelcomeSkippedEmailSync() {
        trackEvent("welcome-skipped-email-sync");
    }

    public void logWelcomeSkippedEmailTracking() {
        trackEvent("welcome-skipped-email-tracking");
    }

    /**
     * With a null accInfo, nothing happens. Amplitude gets the user and org ids; BrasarioPX gets
     * the email, the org id as account id, and the split name. The method ends by logging a
     * non-notification app open.
     */
    public void identifyUser(AccountInfo accInfo) {
        // The Amplitude part runs only when the client exists and accInfo is present. The user id
        // goes both into the user properties and into setUserId.
        if (amplitudeClient != null && accInfo != null) {
            try {
                JSONObject properties = new JSONObject();
                properties.put("user_id", accInfo.getUserId());
                properties.put("org_id", accInfo.getOrgId());

                amplitudeClient.setUserProperties(properties);
                amplitudeClient.setUserId(accInfo.getUserId());

                Log.d(logTag, "open - properties: " + properties.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // BrasarioPX identification runs whenever accInfo is present, regardless of the Amplitude
        // preference.
        if (accInfo != null) {
            User brasarioUser = new User("user");
            brasarioUser.putEmail(accInfo.getEmail());
            brasarioUser.putAccountId(accInfo.getOrgId());
            String fullName = accInfo.getDisplayName();
            // Splits the display name at its last space, so "A B C" gives first name "A B" and
            // last name "C". A name with no space becomes the first name only, and no last name is
            // set.
            int filteredPos = fullName.lastIndexOf(' ');
            if (filteredPos == -1) {
                brasarioUser.putFirstName(fullName);
            } else {
                brasarioUser.putFirstName(fullName.substring(0, filteredPos));
                brasarioUser.putLastName(fullName.substring(filteredPos + 1));
            }

            BrasarioPX.with(appContext).identify(brasarioUser);
            // Each identification also records one app_open with from_notification set to false.
            logAppOpen(false);
        }
    }

    /**
     * Each weekday becomes a boolean that is true only if that exact lowercase name appears in the
     * array. "Monday" or " monday" count as false, and duplicate entries change nothing.
     */
    public void logAssistantDaysScheduled(String[] daysOfTheWeekNoSpace) {
        List<String> daysArray = Arrays.asList(daysOfTheWeekNoSpace);
        try {
            JSONObject properties = new JSONObject();
            properties.put("sunday", daysArray.contains("sunday"));
            properties.put("monday", daysArray.contains("monday"));
            properties.put("tuesday", daysArray.contains("tuesday"));
            properties.put("wednesday", daysArray.contains("wednesday"));
            properties.put("thursday", daysArray.contains("thursday"));
            properties.put("friday", daysArray.contains("friday"));
            properties.put("saturday", daysArray.contains("saturday"));

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("assistantto-day-scheduled", properties);
            }

            BrasarioPX.with(appContext).custom("assistantto-day-scheduled", new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logA2DaysScheduled - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Five flags say which meeting fields changed. changedTimes is stored under number-of-times,
     * and changedLength under meeting-length.
     */
    public void logMeetingEdited(boolean changedLength, boolean changedTimes, boolean changedTitle, boolean changedLocation, boolean changedDesc) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("meeting-length", changedLength);
            properties.put("number-of-times", changedTimes);
            properties.put("title", changedTitle);
            properties.put("location", changedLocation);
            properties.put("description", changedDesc);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("assistantto-edited-meeting-information", properties);
            }

            BrasarioPX.with(appContext).custom("assistantto-edited-meeting-information", new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logA2MeetingEdited - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * days is passed through as one string, whereas logAssistantDaysScheduled turns the days into
     * separate per-weekday flags.
     */
    public void logMeetingTimesInserted(int lengthInMinutes, int numDays, int numTimes, boolean isDifferentTimezone, boolean hasDescription, String days) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("length-in-minutes", lengthInMinutes);
            properties.put("number-of-days", numDays);
            properties.put("number-of-times", numTimes);
            properties.put("changed-timezone", isDifferentTimezone);
            properties.put("did-set-description", hasDescription);
            properties.put("days", days);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("assistantto-insert-meeting-times", properties);
            }

            BrasarioPX.with(appContext).custom("assistantto-insert-meeting-times", new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logA2MeetingTimesInserted - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logActionCompleted(String source) {
        trackFlightPlansEvent("Action Completed", source);
    }

    /**
     * action is sent under the key event, and dueIn under due_in as a number.
     */
    public void logActionOpen(String action, int dueIn) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("event", action);
            properties.put("due_in", dueIn);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("Action Open", properties);
            }

            BrasarioPX.with(appContext).custom("Action Open", new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logActionCompleted - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both counts are sent as JSON numbers under the keys exchange and imap.
     */
    public void logActiveUse(int exchangeCount, int imapCount) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("exchange", exchangeCount);
            properties.put("imap", imapCount);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("activeUse", properties);
            }

            BrasarioPX.with(appContext).custom("activeUse", new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logActiveUse - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * The event name is the URL path without its leading slash, so each page gets its own event
     * name. A null URL passes a null name to trackEvent.
     */
    public void logPageView(URL uri) {
        trackEvent(getUrlPath(uri));
    }

    /**
     * Unlike the other methods, this one writes its debug log line only when Amplitude is active;
     * BrasarioPX receives app_open either way.
     */
    public void logAppOpen(boolean fromNotificationArg) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("from_notification", fromNotificationArg);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("app_open", properties);

                Log.d(logTag, "logAppOpen - properties: " + properties.toString(4));
            }

            BrasarioPX.with(appContext).custom("app_open", new Gson().fromJson(properties.toString(), HashMap.class));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * duration is sent as the integer it is given, alongside the result text.
     */
    public void logCall(int duration, String result) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("duration", duration);
            properties.put("result", result);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("C2C Log Call Submit", properties);
            }

            BrasarioPX.with(appContext).custom("C2C Log Call Submit", new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logCall - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logCallPlaced() {
        trackEvent("C2C - Call Placed");
    }

    /**
     * This event and login-error carry the same four properties: path, emaildomain,
     * serviceProtocol and serviceProvider.
     */
    public void logEmailAccountAdded(String path, String emailDomain, String serviceProtocol, String serviceProvider) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("path", path);
            properties.put("emaildomain", emailDomain);
            properties.put("serviceProtocol", serviceProtocol);
            properties.put("serviceProvider", serviceProvider);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("Add Email Account", properties);
            }

            BrasarioPX.with(appContext).custom("Add Email Account", new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logEmailAccountAdded - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the fixed name services/logEmail rather than deriving the name from a URL as logRecord
     * does.
     */
    public void logEmailLogged(String source) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("source", source);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("services/logEmail", properties);
            }

            BrasarioPX.with(appContext).custom("services/logEmail", new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logEmailLogged - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logEmailLoginError(String path, String emailDomain, String serviceProtocol, String serviceProvider) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("path", path);
            properties.put("emaildomain", emailDomain);
            properties.put("serviceProtocol", serviceProtocol);
            properties.put("serviceProvider", serviceProvider);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("login-error", properties);
            }

            BrasarioPX.with(appContext).custom("login-error", new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logEmailLoginError - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logFlightResponseOpened() {
        trackEvent("Flight Response Opened");
    }

    /**
     * The middle argument is an int, unlike the two boolean flags beside it, so it is sent as a
     * JSON number.
     */
    public void logEmailSent(boolean loggedIn, int inSalesforce, boolean internalEmail) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("loggedIn", loggedIn);
            properties.put("in_Salesforce", inSalesforce);
            properties.put("internal_email", internalEmail);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("email_sent", properties);
            }

            BrasarioPX.with(appContext).custom("email_sent", new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logEmailSent - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The delta is sent as a JSON number under history_id_delta.
     */
    public void logGmailApiResync(long gmailIdDelta) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("history_id_delta", gmailIdDelta);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent("gmail-api-resync", properties);
            }

            BrasarioPX.with(appContext).custom("gmail-api-resync", new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logGmailApiResync - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logPauseFlight(String source) {
        trackFlightPlansEvent("Pause Flight", source);
    }

    /**
     * The event name comes from the URL path, and the properties come from the parsed record. mode
     * is "edit" when the record has a record id and "add" otherwise, so a new record without an id
     * sends {type: its type, mode: "add"}.
     */
    public void logRecord(URL url, String recordJson) {
        String eventName = getUrlPath(url);
        String eventType;
        String eventMode;

        try {
            Record record = Record.fromJson(recordJson);
            eventType = record.getType();

            eventMode = "add";
            if (record.getRecordId() != null) {
                eventMode = "edit";
            }

            JSONObject properties = new JSONObject();
            properties.put("type", eventType);
            properties.put("mode", eventMode);

            if (amplitudeClient != null) {
                amplitudeClient.logEvent(eventName, properties);
            }

            BrasarioPX.with(appContext).custom(eventName, new Gson().fromJson(properties.toString(), HashMap.class));

            Log.d(logTag, "logRecord - properties: " + properties.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logResumeFlight(String source) {
        trackFlightPlansEvent("Resume Flight", source);
    }

    public void logRetryTransition(String source) {
        trackFlightPlansEvent("Retry Transition", source);
    }



}
