/*
 * Runs CRM service requests for the app and reports each outcome as a local broadcast.
 * handleIntent reads a numeric service type and its parameters from a Bundle, then gates the
 * request through the static loggedOut flag and checkServiceAccess. It then dispatches to one
 * switch case, which usually consults the CrmDatabaseManager cache, calls the CrmClient singleton,
 * stores what comes back and calls broadcastServiceResult, sometimes twice when a cached copy is
 * announced first. getStatusCode turns raw JSON responses, or the client's last error, into the
 * status codes receivers see, with -1 marking success. The other static helpers answer session and
 * plan-permission questions and build tracking keys and URLs, and CrmEventAdapter gives empty
 * bodies for every CrmEventListener callback.
 */
package com.garnelin.cirrusinsight.crm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ActionItem;
import com.garnelin.cirrusinsight.crm.database.ActionItemsFilter;
import com.garnelin.cirrusinsight.crm.database.AuthAccount;
import com.garnelin.cirrusinsight.crm.database.CallIntent;
import com.garnelin.cirrusinsight.crm.database.ChartData;
import com.garnelin.cirrusinsight.crm.database.Config;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.ConfigRecordType;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.CrmStreamList;
import com.garnelin.cirrusinsight.crm.database.Draft;
import com.garnelin.cirrusinsight.crm.database.EmailTracking;
import com.garnelin.cirrusinsight.crm.database.EmailTrackingEvent;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.crm.database.FlightError;
import com.garnelin.cirrusinsight.crm.database.FlightPlan;
import com.garnelin.cirrusinsight.crm.database.MessageStatus;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.RecordMenu;
import com.garnelin.cirrusinsight.crm.database.RelatedList;
import com.garnelin.cirrusinsight.crm.database.Search;
import com.garnelin.cirrusinsight.crm.database.Snapshot;
import com.garnelin.cirrusinsight.crm.database.Step;
import com.garnelin.cirrusinsight.crm.database.Table;
import com.garnelin.cirrusinsight.crm.database.TaskList;
import com.garnelin.cirrusinsight.crm.database.Template;
import com.garnelin.cirrusinsight.crm.database.TemplateFolder;
import com.garnelin.cirrusinsight.mail.MailClient;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectivityChecker;
import unnamed.CrashReporter;
import unnamed.AppPreferences;

/**
 * Handles CRM service requests and broadcasts the results back to any
 * client receivers that previously registered for them.
 */
public class CrmHelper {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "h";
    // set while the session is logged out
    static boolean loggedOut;

    /**
     * Pulls responseData.errorCode out of a JSON response so it can be sent as the
     * extraErrorMessage extra. The method returns null when the text is not a JSON object or
     * either key is absent, because getJSONObject and getString throw JSONException rather than
     * return a default. Callers use it only after getStatusCode reported 1002, or after an
     * exchange sign-in reply with no googleId.
     */
    private static String parseErrorCode(String response) {
        try {
            JSONObject parentJsonObj = new JSONObject(response);
            JSONObject jsonObj = parentJsonObj.getJSONObject("responseData");
            return jsonObj.getString("errorCode");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Registers a broadcast receiver.
     *
     * @param receiver the receiver instance.
     */
    public static void registerReceiver(Context context,
            CrmServiceReceiver receiver) {
        // The filter matches only this one action, so a registered receiver sees every service
        // completion and must tell requests apart by the extraServiceType extra. The separate
        // NO_CONNECTIVITY action does not match this filter.
        final IntentFilter filter =
                new IntentFilter("com.garnelin.cirrusinsight.action.CRM_SERVICE_COMPLETED");
        // LocalBroadcastManager keeps delivery inside this process. Each registration should be
        // paired with unregisterReceiver on the same instance, or the manager keeps a reference to
        // the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Parses the record in responseData and writes it to the local database as a side effect. A
     * responseData of exactly true (case-insensitive, via Boolean.parseBoolean) is the server's
     * no-change marker. That marker yields null without touching the cache, as do a null response
     * and malformed JSON, so a null return alone does not tell these outcomes apart.
     */
    private static Record parseRecordResponse(Context context, String response) {
        Record record = null;
        if (response != null) {
            CrmDatabaseManager db = CrmDatabaseManager.getInstance(context);
            try {
                JSONObject parentJsonObj = new JSONObject(response);
                // optString gives an empty string rather than throwing when responseData is
                // missing. An empty string does not parse as true, so it is handed on to
                // Record.fromJson.
                String data = parentJsonObj.optString("responseData");
                if (!Boolean.parseBoolean(data)) {
                    record = Record.fromJson(data);
                    db.updateRecord(record);
                } else {
                    logDebug("no change in record");
                }
            } catch (JSONException e) {
                Log.w(TAG, "unable to parse response from the record service: "
                        + response);
            }
        } else {
            Log.w(TAG, "no response");
        }
        return record;
    }

    /**
     * Unregisters a broadcast receiver.
     *
     * @param receiver the receiver instance.
     */
    public static void unregisterReceiver(Context context,
            CrmServiceReceiver receiver) {
        // Must receive the same instance that was passed to registerReceiver for the registration
        // to be removed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Sends the completion action to local receivers with the service type and status attached,
     * then merges in any case-specific extras. Because putExtras runs after the two putExtra
     * calls, a bundle key named extraServiceType or extraStatus would replace the values set here.
     * A null bundle sends only the type and status. Every result in handleIntent goes out through
     * this method.
     */
    private static void broadcastServiceResult(Context context,
            int serviceType, int result, Bundle bundle) {
        Intent intent = new Intent("com.garnelin.cirrusinsight.action.CRM_SERVICE_COMPLETED");
        // add service identifier
        intent.putExtra("extraServiceType", serviceType);
        // add service result
        intent.putExtra("extraStatus", result);
        // add service data bundle
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // also send a no connectivity intent
        if (result == 1001) {
            // A status of 1001 also raises a separate NO_CONNECTIVITY broadcast. That status can
            // come from the offline checks or from lastError + 1000 when the client's last error
            // is 1.
            Intent networkError = new Intent(
                    "com.garnelin.cirrusinsight.intent.action.NO_CONNECTIVITY");
            LocalBroadcastManager.getInstance(context).sendBroadcast(networkError);
        }
    }

    /**
     * Determines if the specified service is available for the current logged
     * in session.
     *
     * @return -1 if the service may be performed, 1001 if there is no
     * connection, otherwise an error code.
     */
    private static int checkServiceAccess(Context context, int serviceType) {

        // -1 is the default handleIntent uses when the service type extra is absent. That value is
        // reported to the crash reporter and refused with 3 before any other check runs.
        if (serviceType == -1) {
            CrashReporter.logException(
                    new RuntimeException("CheckAccess service type: "
                            + serviceType));

            return 3;

        }

        // needsSession exempts only type 67, so every other service needs both a signed-in client
        // and the crmEnable preference. Failing either returns 3 without testing connectivity or
        // permissions.
        boolean unavailable = needsSession(serviceType) &&
                (!isSignedIn(context) || !isCrmEnabled(context));
        if (unavailable) {
            return 3;
        }
        // Connectivity is tested before the permission check, so a 1001 return means the service's
        // plan permission was never evaluated. handleIntent still continues into the switch in
        // that case, and cases that do not test hasConnection then run their client calls.
        if (!hasConnectivity(context)) {
            return 1001;
        }
        // Unmapped service types reach this point too. hasServicePermission logs them and returns
        // false, which makes this method return 2.
        boolean hasPermission = hasServicePermission(context, serviceType);
        if (!hasPermission) {
            return 2;
        }

        return -1;

    }

    /**
     * Many responses carry an optional accountInfo field next to responseData, so this takes the
     * top-level response object, not responseData. When the field is present and is not the true
     * no-change marker, it is parsed and saved. A missing key gives null from optString(…, null)
     * and leaves the stored account info untouched.
     */
    private static void handleAccountInfo(Context context, JSONObject responseData) {
        String data = responseData.optString("accountInfo", null);
        if (data != null && !Boolean.parseBoolean(data)) {
            AccountInfo accountInfo = AccountInfo.fromJson(data);
            CrmDatabaseManager db = CrmDatabaseManager.getInstance(
                    context);
            db.updateAccountInfo(accountInfo);
        }
    }

    /**
     * Determines if the device has access to an internet connection.
     *
     * @return true if a connection exists or false otherwise.
     */
    private static boolean hasConnectivity(Context context) {

        // Only reports the device's network state; no request is made to the CRM back end.
        return ConnectivityChecker.isConnected(context);

    }

    /**
     * Determines if the current session is authorized to perform the specified
     * service.
     *
     * @param serviceType the service identifier.
     * @return true if the service is allowed; false otherwise.
     */
    private static boolean hasServicePermission(Context context,
            int serviceType) {
        // Maps each service type to the plan permission it needs and asks PlanPermissionChecker
        // whether that permission is ON. Any other value counts as not allowed, so a permission
        // that is present but not ON still blocks the service.
        Plan.Permission requiredPermission;
        switch (serviceType) {
            case 1:
            case 5:
            case 12:
            case 13:
            case 38:
                // These types need SALESFORCE only for an insight session. For any other session
                // null is passed to checkPermission, so the answer then depends on how
                // PlanPermissionChecker treats a null permission.
                requiredPermission = isInsightSession(context) ?
                        Plan.Permission.SALESFORCE : null;
                break;
            case 2:
                requiredPermission = Plan.Permission.CREATE_RECORDS;
                break;
            case 3:
            case 4:
            case 6:
            case 11:
            case 15:
            case 20:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 40:
            case 41:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 66:
            case 67:
            case 72:
            case 73:
            case 74:
                // These types are allowed without consulting PlanPermissionChecker. Types 11, 66
                // and 73 are listed here although handleIntent returns before checking access for
                // them.
                return true;
            case 7:
                requiredPermission = Plan.Permission.RELATED_LISTS;
                break;
            case 8:
            case 30:
            case 34:
                requiredPermission = Plan.Permission.ADD_TO_SALESFORCE;
                break;
            case 14:
                // Only type 14 needs FULL_SNAPSHOT. Type 74 runs the same snapshot case in
                // handleIntent but sits in the always-allowed group above.
                requiredPermission = Plan.Permission.FULL_SNAPSHOT;
                break;
            case 16:
            case 19:
            case 23:
            case 24:
                requiredPermission = Plan.Permission.EMAIL_TRACKING;
                break;
            case 31:
            case 32:
                requiredPermission = Plan.Permission.MY_TASKS;
                break;
            case 33:
                requiredPermission = Plan.Permission.INBOX_APPS;
                break;
            case 35:
            case 36:
            case 37:
                requiredPermission = Plan.Permission.EMAIL_TEMPLATES;
                break;
            case 39:
                requiredPermission =
                        Plan.Permission.NEW_RECORD_MENU;
                break;
            case 42:
                requiredPermission = Plan.Permission.EMAIL_ATTACHMENTS;
                break;
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 68:
            case 69:
            case 70:
                // Every flight-plan service type, including analytics, steps, outcomes,
                // drafts-free flight calls and calendars, is gated by this single permission.
                requiredPermission =
                        Plan.Permission.FLIGHT_PLANS;
                break;
            case 65:
                requiredPermission = Plan.Permission.EDIT_LAYOUT;
                break;
            case 71:
                requiredPermission = Plan.Permission.SIGNATURE_EXTRACTION;
                break;
            default:
                // A service type with no mapping is logged and denied. Adding a new service
                // therefore needs a case here; without one, checkServiceAccess answers every
                // request for it with 2.
                CrashReporter.logException(new RuntimeException(
                        "Define a permission for service type: "
                                + String.valueOf(serviceType)));
                return false;
        }
        return PlanPermissionChecker.getInstance(context)
                .checkPermission(requiredPermission) == Plan.PermissionValue.ON;
    }

    /**
     * Converts a raw service response into the status code broadcast to receivers, with -1 meaning
     * success. A JSON response whose statusCode is 200 gives -1. Other HTTP statuses pick a code
     * from the status and responseData.errorCode; for example, 412 with REQUEST_LIMIT_EXCEEDED
     * gives 1106 while 412 with any other errorCode gives 0. Unparseable JSON, or a non-200
     * response without a responseData object, leaves 1102. A null response falls back to the
     * client's last HTTP state, as traced below.
     */
    private static int getStatusCode(Context context, String response) {
        // 1104 survives only when the response is null and the client's last response code was
        // 401.
        int statusCode = 1104;
        if (response != null) {
            statusCode = 1102;
            try {
                JSONObject parentJsonObj = new JSONObject(response);
                // optInt returns 0 when statusCode is missing, which is not 200. Such a response
                // is treated as an error and must then contain a responseData object, or it ends
                // as 1102.
                int httpStatus = parentJsonObj.optInt("statusCode");
                int result = -1;

                if (httpStatus != 200) {
                    JSONObject jsonObj =
                            parentJsonObj.getJSONObject("responseData");
                    // errorCode defaults to an empty string so the equalsIgnoreCase calls below
                    // never see null. Those comparisons ignore letter case.
                    String errorCode = jsonObj.optString("errorCode", "");
                    switch (httpStatus) {
                        case 401:
                            result = errorCode.equalsIgnoreCase(
                                    "NOT_IN_WHITELIST") ? 1103 : 1104;
                            break;
                        case 406:
                            result = 1002;
                            break;
                        case 409:
                            result = errorCode.equalsIgnoreCase(
                                    "SFDC_INSTANCE_DOWN") ? 1105 : 0;
                            break;
                        case 412:
                            result = errorCode.equalsIgnoreCase(
                                    "REQUEST_LIMIT_EXCEEDED") ? 1106 : 0;
                            break;
                        default:
                            result = 0;
                            break;
                    }
                }
                // Reached only when parsing succeeded; a JSONException thrown above skips this
                // assignment and keeps 1102.
                statusCode = result;
            } catch (JSONException x) {
                // unparseable response
            }
        } else {
            // With no response body, the client's own state decides. A 401 keeps 1104; otherwise
            // the client's last error is shifted by 1000. For example, last error 100 becomes
            // 1100, which several cases treat as no change, and last error 1 becomes 1001, which
            // broadcastServiceResult also reports as lost connectivity. A last error of -1 yields
            // 4 instead.
            int responseCode =
                    CrmClient.getInstance(context).getLastResponseCode();
            Log.w(TAG, "no response - response code = " + responseCode);
            if (responseCode != 401) {
                int lastError = CrmClient.getInstance(context).getLastError();
                if (lastError != -1) {
                    // convert from http client values to crm values
                    statusCode = lastError + 1000;
                } else {
                    statusCode = 4;
                }
                Log.w(TAG, "result = " + lastError + ", statusCode = "
                        + statusCode);
            }
        }
        return statusCode;
    }

    /**
     * Logs out the current session.
     */
    public static void logOut(Context context) {
        // mark the session as logged out
        loggedOut = true;
        // With loggedOut already set, handleIntent answers every later request other than 11, 66
        // and 73 with status 1, until a type 11 request clears the flag. Unlike the forced
        // sign-out in handleIntent, this does not call client.logout and leaves the flag set.
        CrmClient client = CrmClient.getInstance(context);
        client.clearSession();

        // Reminders are resynced after the session is cleared and before the local CRM database is
        // emptied with deleteAll.
        CrmMeetingRemindersService.requestReminderSync(context);
        CrmDatabaseManager db = CrmDatabaseManager.getInstance(context);
        db.deleteAll();
    }

    /**
     * Converts a link into a tracking key.
     *
     * @param link the link to convert
     * @return key version of the link
     */
    public static String toTrackingKey(URL link) {
        String trackingKey = link.getHost().concat(link.getFile());
        trackingKey = trackingKey.toLowerCase(Locale.US).replaceAll("\\.",
                "-").replaceAll("\\/", "-").replaceAll("[^-a-z0-9]", "").replace(
                "https", "").replace("http", "").replace("www", "")
                .replaceAll("-{2,}", "-");
        return trackingKey;
    }

    /**
     * Formats a link tracking url for an outgoing message.
     *
     * @param guid        unique identifier for outgoing message
     * @param trackingKey identifier of the tracked link
     * @return the link tracking url
     */
    public static String buildLinkUrl(Context context, String guid,
            String trackingKey) {
        // Joins the tracking base URL, the message guid and the tracking key with slashes. For
        // example, base B, guid g1 and key -ab-x give B/g1/-ab-x; a key from toTrackingKey can
        // start with a dash, as this shows.
        return String.format("%s/%s/%s", CrmServers.getTrackingBaseUrl(context),
                guid, trackingKey);
    }

    /**
     * Formats a message tracking url.
     *
     * @param guid   unique identifier for outgoing message
     * @param userId identifier of the user
     * @return the tracking url
     */
    public static String buildTrackingUrl(Context context, String guid,
            String userId) {
        // guid and userId are inserted verbatim with no URL encoding, so they must already be
        // valid query-string values. A null argument becomes the text null through String.format.
        return String.format("%s?guid=%s&userid=%s", CrmServers
                .getTrackingEventUrl(context), guid, userId);
    }

    /**
     * Delegates to CrmServers for the pre-auth login URL of the named service; nothing is cached
     * here.
     */
    public static String getAuthUrl(Context context, String service) {
        return CrmServers.getPreAuthLoginUrl(context, service);
    }

    /**
     * Picks the plan permission that guards a related list, by object name. The match is exact and
     * case-sensitive, so Opportunity falls to the RELATED_LISTS default. A null object throws
     * NullPointerException, because a switch on a String calls hashCode.
     */
    public static Plan.Permission getListPermission(String object) {
        switch (object) {
            case "opportunity":
                return Plan.Permission.OPPORTUNITIES_LIST;
            case "case":
                return Plan.Permission.CASES_LIST;
            case "openactivity":
                return Plan.Permission.ACTIVITIES_LIST;
            default:
                return Plan.Permission.RELATED_LISTS;
        }
    }

    /**
     * Returns the client's session key as the instance URL; no database lookup is involved.
     */
    public static String getInstanceUrl(Context context) {
        return CrmClient.getInstance(context).getSessionKey();
    }

    /**
     * sessionType and signInType are passed straight to CrmServers, which builds the URL.
     */
    public static String getSignInUrl(Context context, int sessionType,
            int signInType) {
        return CrmServers.getLoginUrl(context, sessionType, signInType);
    }

    /**
     * Returns the CrmServers logout URL as the base URL.
     */
    public static String getBaseUrl() {
        return CrmServers.getLogoutUrl();
    }

    /**
     * Runs one service request on the calling thread and broadcasts its outcome; all parameters
     * come from extras. Order matters here. The session-flag checks run before the access check,
     * so sign-in, login verification and forced sign-out still work while logged out, and the
     * access check runs before any client call. A JSONException in any case is reported, after
     * which no result is broadcast for that request beyond any already sent. Finally, the client's
     * account info is written back to the database when its checksum changed during the request.
     */
    static void handleIntent(Context context, Intent intent, Bundle extras) {

        // -1 marks a missing service type. It is only logged here; checkServiceAccess later
        // refuses it with 3.
        final int serviceType = extras.getInt("extraServiceType", -1);

        Log.d(TAG, "onHandleIntent: " + String.valueOf(serviceType));

        if (serviceType == -1) {
            CrashReporter.logException(new RuntimeException(
                    "HandleIntent ServiceType:  " + serviceType));
        }

        //For benchmarking/timing only
        long start = System.currentTimeMillis();

        // signed in: reset the logged out flag
        if (serviceType == 11) {
            // Type 11 only clears loggedOut and sends no broadcast, so a receiver waiting on this
            // type gets no reply.
            loggedOut = false;
            return;
        }

        // login verification reports the client's result directly
        if (serviceType == 66) {
            // Login verification skips the logged-out flag and the access check. verifyLogin's
            // return value is broadcast unchanged as the status.
            broadcastServiceResult(context,
                    serviceType,
                    CrmClient.getInstance(context).verifyLogin(),
                    null);
            return;
        }

        // forced sign out
        if (serviceType == 73) {
            // Forced sign-out resets loggedOut to false, unlike logOut, and calls client.logout
            // before clearing the session. Later requests are therefore not short-circuited with
            // status 1 and go through checkServiceAccess instead. Its single -1 broadcast is sent
            // after the database is emptied.
            loggedOut = false;
            CrmClient client = CrmClient.getInstance(context);
            client.logout();
            client.clearSession();
            CrmMeetingRemindersService.requestReminderSync(context);
            CrmDatabaseManager db = CrmDatabaseManager.getInstance(context);
            db.deleteAll();
            broadcastServiceResult(context,
                    serviceType,
                    -1,
                    null);
            return;
        }

        // detect if the user has been logged out
        if (loggedOut) {
            // While logged out, every remaining type gets status 1 without touching the network or
            // the database.
            broadcastServiceResult(context,
                    serviceType,
                    1,
                    null);
            return;
        }

        //check for connectivity and plan permissions
        int error = checkServiceAccess(context, serviceType);
        // Only 2 and 3 stop the request here. 1001 continues so that cases can still serve cached
        // data, each deciding for itself whether to call the client when offline.
        if (error == 2 || error == 3) {
            broadcastServiceResult(context, serviceType, error, null);
            return;
        }

        // Computed once for the request. Cases that do not test this value call the client
        // whatever the connectivity.
        final boolean hasConnection = error != 1001;

        // get reference to database
        CrmDatabaseManager db = CrmDatabaseManager.getInstance(context);

        // get reference to back-end service
        CrmClient client = CrmClient.getInstance(context);

        // create return data
        Bundle data = new Bundle();

        // result of service
        int result;
        String response;

        // always set account info
        AccountInfo accountInfo = db.getAccountInfo();
        // The cached account info is pushed into the client before each request and kept in
        // accountInfo. The block after the switch compares against it to tell whether the client
        // received a newer copy.
        client.setAccountInfo(accountInfo);

        try {
            // Each case sends its own result. A path that leaves the switch without calling
            // broadcastServiceResult leaves the requester without a reply for this request.
            switch (serviceType) {
                case 1: { // config
                    // A non-null keyObject fetches config for that one object, using the checksum
                    // stored on its ConfigItem. A null keyObject fetches all objects, using the
                    // account-level config checksum.
                    String objectName = extras.getString("keyObject");
                    Config serverConfig;
                    if (objectName != null) {
                        ConfigItem configItem = db.getConfig(objectName);
                        String configChecksum = null;
                        if (configItem != null) {
                            configChecksum = configItem.getChecksum();
                        }
                        logDebug("getConfig: object = " + objectName
                                + ", checksum = " + configChecksum);
                        serverConfig = client.getConfig(new String[]{objectName},
                                configChecksum);
                    } else {
                        String configChecksum = null;
                        if (accountInfo != null) {
                            configChecksum = accountInfo.getConfigChecksum();
                        }
                        logDebug("getConfig: checksum = " + configChecksum);
                        serverConfig = client.getConfig(null, configChecksum);
                    }
                    // 4 remains only when the server returned a Config whose object list is null.
                    result = 4;
                    if (serverConfig != null) {
                        if (serverConfig.getObjects() != null) {
                            logDebug("getConfig: objects = "
                                    + serverConfig.getObjects()
                                    .size());
                            // Every returned item is stamped with the response-wide checksum
                            // before saving. Per-object checksums sent later therefore equal the
                            // checksum of the fetch that stored them.
                            for (ConfigItem configItem : serverConfig.getObjects()) {
                                configItem.setChecksum(serverConfig.getChecksum());
                                db.updateConfig(configItem);
                            }
                            // The account-level checksum moves only after a full fetch. A
                            // single-object fetch never marks the whole config as current.
                            if (objectName == null && accountInfo != null) {
                                accountInfo.setConfigChecksum(serverConfig.getChecksum());
                                logDebug("getConfig: setChecksum = "
                                        + serverConfig.getChecksum());
                                db.updateAccountInfo(accountInfo);
                            }
                            result = -1;
                        }
                    } else {
                        // A null Config with last error 100 is logged as no change and reported as
                        // success. Any other last error becomes lastError + 1000.
                        if (client.getLastError() != 100) {
                            result = client.getLastError() + 1000;
                            logDebug("getConfig: statusCode = " + result);
                        } else {
                            logDebug("getConfig: no change");
                            result = -1;
                        }
                    }
                    // The object name is echoed so receivers can tell single-object replies apart;
                    // it is null for a full fetch.
                    data.putString("extraConfigObject", objectName);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 2: { // update record
                    if (hasConnection) {
                        // keyRecord is passed to the client unchanged as the update command.
                        String updateCommand = extras.getString("keyRecord");
                        Log.i(TAG, "SERVICE_UPDATE_RECORD");
                        response = client.updateRecord(updateCommand);

                        result = getStatusCode(context, response);
                        Log.i(TAG, "statusCode = " + result);

                        // Even with a -1 status, the record must parse. A true no-change reply or
                        // bad JSON makes parseRecordResponse return null, and the status then
                        // becomes 1102.
                        if (result == -1) {
                            Record record = parseRecordResponse(context,
                                    response);
                            if (record != null) {
                                data.putString("extraJson",
                                        record.toString());
                            } else {
                                // error reading record response
                                result = 1102;
                            }
                        } else if (result == 1002) {
                            // 1002 comes from an HTTP 406 in getStatusCode. The server's errorCode
                            // travels to the receiver as extraErrorMessage.
                            data.putString("extraErrorMessage",
                                    parseErrorCode(response));
                        }
                    } else {
                        result = 1001;
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 3: { // refresh cache
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    // The cache is wiped and the client's account info cleared before the session
                    // refresh. The refresh therefore runs without cached account info, and a
                    // failed refresh still leaves the cache empty.
                    db.deleteAll();
                    client.setAccountInfo(null);
                    response = client.refreshSession();
                    result = getStatusCode(context, response);
                    if (result == -1) {
                        // On success the refreshed account info is saved. The block after the
                        // switch may also store the client's copy if its checksum differs from the
                        // one read at the start.
                        handleAccountInfo(context, new JSONObject(response));
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 4: { // plan
                    // The cached plan is read first. It supplies the checksum and is still
                    // returned when offline or when the server reports no change.
                    Plan plan = db.getPlan();
                    if (hasConnection) {
                        String checksum = (plan != null) ? plan
                                .getChecksum() : null;
                        response = client.getPlan(checksum);
                        result = getStatusCode(context, response);

                        if (result == -1) {
                            JSONObject obj = new JSONObject(response);
                            handleAccountInfo(context, obj);

                            String planData = obj.optString("responseData");

                            // "true" means the plan is unchanged
                            if (!Boolean.parseBoolean(planData)) {
                                // A changed plan arrives as an object with plan and checksum
                                // fields. The checksum is kept on the plan so the next request can
                                // send it.
                                obj = new JSONObject(planData);
                                plan = Plan.fromJson(
                                        obj.optString("plan", null));
                                plan.setChecksum(obj.optString("checksum", null));
                                db.updatePlan(plan);
                            }
                        }
                    } else {
                        result = 1001;
                    }
                    // extraJson holds whichever plan is current: the new one, the cached one, or
                    // none if nothing has been stored yet.
                    if (plan != null) {
                        data.putString("extraJson", plan.toString());
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 5: { // people lookup
                    // keyEmails must be present; Arrays.asList on a null array throws
                    // NullPointerException before any lookup.
                    String[] emails = extras.getStringArray("keyEmails");
                    Set<String> emailSet = new HashSet<>(Arrays.asList(emails));
                    List<Person> peopleLocal = db.getPersons(emails);
                    List<String> dataList = new ArrayList<>();
                    // look up people in local cache
                    for (Person person : peopleLocal) {
                        // Only cached persons with a record id, a name and a record type count as
                        // found. Incomplete ones stay in emailSet and are looked up again on the
                        // server.
                        if (person.getRecordId() != null && person.getName()
                                != null && person.getRecordType() != null) {
                            dataList.add(person.toString());
                            emailSet.remove(person.getEmail());
                        }
                    }
                    // Cached matches are broadcast at once as a separate success, so one request
                    // can produce two replies. For example, with emails a, b and c and only a
                    // cached, the first reply holds [a] and the second holds the server's answer
                    // for b and c.
                    if (!dataList.isEmpty()) {
                        data.putStringArray("extraJsonArray",
                                dataList.toArray(new String[dataList.size()]));
                        broadcastServiceResult(context, serviceType, -1, data);
                        // Clearing the list keeps cached entries out of the second reply. The data
                        // bundle still holds the first array, though, until a successful server
                        // lookup overwrites that key.
                        dataList.clear();
                    }
                    // When every email was found locally, no server call and no second broadcast
                    // happen.
                    if (!emailSet.isEmpty()) {
                        // check back-end for the remaining people
                        if (!hasConnection) {
                            // Offline with emails left over, 1001 is sent with no extras, even if
                            // cached matches were already broadcast.
                            broadcastServiceResult(context, serviceType, 1001, null);
                        } else {
                            response = client.lookupPeople(
                                    emailSet.toArray(new String[emailSet.size()]));
                            result = getStatusCode(context, response);
                            if (result == -1) {
                                JSONObject obj = new JSONObject(response);
                                handleAccountInfo(context, obj);
                                JSONArray jsonArray = obj.getJSONObject(
                                        "responseData").getJSONArray(
                                        "data");
                                int length = jsonArray.length();
                                for (int i = 0; i < length; i++) {
                                    Person person =
                                            Person.fromJson(jsonArray.getString(i));
                                    if (person != null) {
                                        String recordId =
                                                person.getRecordId();
                                        // A person's record type comes from the cached record.
                                        // Failing that, a synchronous getRecord call fetches the
                                        // record and caches it, so one extra request may run per
                                        // uncached person.
                                        if (recordId != null) {
                                            Record record =
                                                    db.getRecord(recordId);
                                            if (record == null) {
                                                record = client.getRecord(
                                                        recordId, null);
                                                if (record != null) {
                                                    db.updateRecord(record);
                                                }
                                            }
                                            if (record != null) {
                                                person.setRecordType(
                                                        record.getType());
                                            }
                                        }
                                        // Every parsed person is stored and returned, including
                                        // those with no record id or no resolved record type.
                                        db.addPerson(person);
                                        dataList.add(person.toString());
                                    }
                                }
                                data.putStringArray("extraJsonArray",
                                        dataList.toArray(new String[dataList.size()]));
                            }
                            broadcastServiceResult(context, serviceType, result, data);
                        }
                    }
                    break;
                }
                case 6: { // search
                    if (hasConnection) {
                        // Page number and page size default to 0 when absent. Search results come
                        // only from the server and are not cached.
                        String[] queries = extras.getStringArray("keyQueries");
                        String recordType = extras.getString("keyRecordType");
                        int pageNumber = extras.getInt("keyPageNumber", 0);
                        int pageSize = extras.getInt("keyPageSize", 0);
                        String accountIdFilter = extras.getString("keyAccountId");
                        String configFilter = extras.getString("keyConfig");
                        logDebug("search " + recordType);
                        Search results =
                                client.searchRecords(queries, recordType,
                                        pageNumber, pageSize,
                                        accountIdFilter,
                                        configFilter);
                        if (results != null) {
                            logDebug("results: " + results.toString());
                            data.putString("extraJson", results.toString());
                            result = -1;
                        } else {
                            // A null result maps the client's last error to a status by adding
                            // 1000.
                            result = client.getLastError() + 1000;
                        }
                    } else {
                        result = 1001;
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 7: { // related list
                    String recordId = extras.getString("keyRecordId");
                    String listName = extras.getString("keyListName");
                    data.putString("extraListName", listName);
                    logDebug("get related list: recordId = " + recordId
                            + ", listName = " + listName);
                    // Both recordId and listName are required. The list name is put in the bundle
                    // before this check, so even the 1002 reply carries it.
                    if (recordId != null && listName != null) {
                        RelatedList relatedList =
                                db.getRelatedList(recordId, listName);
                        String checksum = null;
                        if (relatedList != null) {
                            // A cached list triggers an immediate success whose bundle holds only
                            // the list name. The cached list's checksum is then sent so the server
                            // can answer with no change.
                            broadcastServiceResult(context, serviceType, -1, data);
                            checksum = relatedList.getChecksum();
                            logDebug("related list exists, checksum = "
                                    + checksum);
                        }
                        relatedList = client.getRelatedList(recordId,
                                listName,
                                checksum);
                        if (relatedList != null) {
                            db.updateRelatedList(relatedList);
                            logDebug("updated related list");
                            result = -1;
                        } else {
                            result = client.getLastError() + 1000;
                            logDebug("unable to get related list, statusCode = "
                                    + result);
                        }
                    } else {
                        logDebug("no recordId");
                        result = 1002;
                    }
                    // A status of 1100, from a last error of 100, is not broadcast. After a cached
                    // hit the earlier success is then the only reply; without a cached list, the
                    // request gets no reply at all.
                    if (result != 1100) {
                        broadcastServiceResult(context, serviceType, result, data);
                    }
                    break;
                }
                case 8: { // log email
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    // keyEmail and keySource go to the client as given. On success, taskId is read
                    // with optString, which gives an empty string when the field is absent.
                    String source = extras.getString("keySource");
                    response = client.logEmail(extras.getString("keyEmail"), source);
                    result = getStatusCode(context, response);
                    if (result == -1) {
                        JSONObject parentJsonObj = new JSONObject(response);
                        handleAccountInfo(context, parentJsonObj);
                        JSONObject jsonObj =
                                parentJsonObj.getJSONObject("responseData");
                        data.putString("extraTaskId", jsonObj.optString("taskId"));
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 12: { // layout config
                    String objectName = extras.getString("keyObject");
                    String recordTypeId = extras.getString("keyRecordTypeId");
                    logDebug("get layout config: object = " + objectName
                            + ", recordTypeId = " + recordTypeId);
                    boolean taskChooser = false;
                    // objectName must be non-null here. The pseudo object ci__ats is handled as a
                    // task: local lookups and storage use task, while the server request keeps
                    // ci__ats. The layout id gets a ci__ats suffix so its cached layout stays
                    // apart from the plain task layout; for example, server id L1 is stored as
                    // L1ci__ats.
                    if (objectName.equals("ci__ats")) {
                        objectName = "task";
                        taskChooser = true;
                    }
                    ConfigRecordType configRecord =
                            db.getConfigRecordType(objectName, recordTypeId);
                    // A checksum is sent only when both the record type and its layout are cached.
                    // Otherwise the server returns the full layout.
                    String configChecksum = null;
                    String layoutId = null;
                    if (configRecord != null) {
                        layoutId = configRecord.getLayoutId();
                        if (taskChooser) {
                            layoutId += "ci__ats";
                        }
                        ConfigLayout configLayout = db.getConfigLayout(objectName, layoutId);
                        if (configLayout != null) {
                            configChecksum = configLayout.getChecksum();
                        }
                    }
                    if (hasConnection) {
                        ConfigLayout serverLayout = client.getConfigLayout(
                                taskChooser ? "ci__ats" : objectName,
                                recordTypeId,
                                configChecksum);
                        if (serverLayout != null) {
                            if (taskChooser) {
                                serverLayout.setLayoutId(
                                        serverLayout.getLayoutId() + "ci__ats");
                            }
                            layoutId = serverLayout.getLayoutId();
                            logDebug("retrieved ConfigLayout from server: layoutId = "
                                    + layoutId);
                            // Only a layout id accepted by ConfigLayout.isValidLayoutId is stored.
                            // The result is -1 either way, and extraLayoutId carries the server's
                            // id.
                            if (ConfigLayout.isValidLayoutId(layoutId)) {
                                db.updateConfigLayout(serverLayout, objectName);
                                // update config record type if empty
                                if (!taskChooser && configRecord != null
                                        && !ConfigLayout
                                        .isValidLayoutId(configRecord.getLayoutId())) {
                                    configRecord.setLayoutId(layoutId);
                                    db.updateConfigRecordType(configRecord);
                                    logDebug("updated ConfigRecordType: layoutId = "
                                            + layoutId);
                                }
                            }
                            result = -1;
                        } else if (client.getLastError() != 100) {
                            result = client.getLastError() + 1000;
                        } else {
                            logDebug("get layout config: no change");
                            result = -1;
                        }
                    } else {
                        result = 1001;
                    }
                    // After the rename above, extraObject carries task rather than ci__ats.
                    // Offline, extraLayoutId is the cached id, or null if no record type is
                    // cached.
                    data.putString("extraObject", objectName);
                    data.putString("extraRecordTypeId", recordTypeId);
                    data.putString("extraLayoutId", layoutId);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 13: { // record
                    String recordId = extras.getString("keyRecordId");
                    if (recordId != null) {
                        // A cached record is broadcast first with its JSON, then refreshed using
                        // its checksum. The refresh call is made whether or not the device is
                        // online, since hasConnection is not consulted in this case.
                        Record record = db.getRecord(recordId);
                        String checksum = null;
                        if (record != null) {
                            data.putString("extraJson", record.toString());
                            broadcastServiceResult(context, serviceType, -1, data);
                            checksum = record.getChecksum();
                            logDebug("record exists, checksum = " + checksum);
                        }
                        // On success the server copy replaces the cached JSON in the same bundle
                        // before the second broadcast.
                        Record serverRecord = client.getRecord(recordId, checksum);
                        if (serverRecord != null) {
                            db.updateRecord(serverRecord);
                            data.putString("extraJson", serverRecord.toString());
                            logDebug("updated record");
                            result = -1;
                        } else {
                            result = client.getLastError() + 1000;
                            logDebug("unable to get record, statusCode = " + result);
                        }
                    } else {
                        logDebug("no recordId");
                        result = 1002;
                    }
                    // As in the related-list case, 1100 is never broadcast, so a no-change reply
                    // leaves the cached broadcast as the only answer.
                    if (result != 1100) {
                        broadcastServiceResult(context, serviceType, result, data);
                    }
                    break;
                }
                case 14:
                case 74: { // snapshot
                    String email = extras.getString("keyEmail");
                    String recordId = extras.getString("keyRecordId");
                    // An email selects a standalone snapshot and takes precedence over recordId.
                    // The chosen value is the cache key and is echoed as extraId.
                    String id = (email != null) ? email : recordId;

                    if (id != null) {
                        data.putString("extraId", id);
                        String recordTypeStr = extras.getString("keyRecordType");
                        // always check the local database
                        Snapshot snapshot = db.getSnapshot(id);
                        String checksum = null;
                        if (snapshot != null) {
                            // The cached-hit broadcast carries only extraId, not the snapshot
                            // itself.
                            broadcastServiceResult(context, serviceType, -1, data);
                            checksum = snapshot.getChecksum();
                        }
                        // check the server for updates
                        if (email != null) {
                            // The standalone path ignores the cached checksum. The record path
                            // passes 1 together with the checksum.
                            snapshot = client.getStandaloneSnapshot(email,
                                    extras.getString("keyFirstName"),
                                    extras.getString("keyLastName"));
                        } else {
                            snapshot = client.getSnapshot(recordId,
                                    recordTypeStr, 1, checksum);
                        }
                        if (snapshot != null) {
                            db.updateSnapshot(snapshot);
                            // When the first snapshot reports its activities were skipped, a
                            // second getSnapshot with 2 and no checksum is made for recordId and
                            // saved too. Failure of that second call does not change the success
                            // result.
                            if (snapshot.isActivityLoadSkipped()) {
                                // activities were skipped, load them separately
                                Snapshot snapshotActivities = client
                                        .getSnapshot(recordId,
                                                recordTypeStr,
                                                2,
                                                null);
                                if (snapshotActivities != null) {
                                    db.updateSnapshot(snapshotActivities);
                                }
                            }
                            result = -1;
                        } else {
                            result = client.getLastError() + 1000;
                        }
                    } else {
                        result = 1002;
                    }
                    // 1100 is suppressed here as well, so a no-change reply after a cached hit
                    // produces only the earlier broadcast.
                    if (result != 1100) {
                        broadcastServiceResult(context, serviceType, result, data);
                    }
                    break;
                }
                case 15: { // account info
                    if (hasConnection) {
                        // This reassigns the local accountInfo. Both the extraJson reply and the
                        // checksum comparison after the switch therefore use the fetched value,
                        // and a null fetch clears it.
                        accountInfo = client.fetchAccountInfo();
                        if (accountInfo != null) {
                            db.updateAccountInfo(accountInfo);
                            result = -1;
                        } else {
                            result = client.getLastError() + 1000;
                            logDebug("getAccountInfo: statusCode = " + result);
                        }
                    } else {
                        result = 1001;
                    }
                    // Offline, the cached account info is still returned, with status 1001.
                    if (accountInfo != null) {
                        data.putString("extraJson", accountInfo.toString());
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 16: { // track email
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    // keyEmailTracking is sent unchanged. extraResult is the boolean in
                    // responseData, false when absent.
                    response = client.trackEmail(extras.getString("keyEmailTracking"));
                    result = getStatusCode(context, response);
                    if (result == -1) {
                        data.putBoolean("extraResult",
                                new JSONObject(response).optBoolean("responseData"));
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 19: { // tracking events
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    // keyEmailTrackingType is a bit set that defaults to 31. Here only bits 1
                    // (opened), 2 (clicked) and 8 (replied) become event names; the others are
                    // ignored.
                    String trackingId = extras.getString("keyTrackingMessageId");
                    int emailTrackingType = extras.getInt("keyEmailTrackingType", 31);
                    int pageNumber = extras.getInt("keyPageNumber", 0);
                    StringBuilder eventsBuilder = new StringBuilder();
                    if ((emailTrackingType & 1) == 1) {
                        eventsBuilder.append("opened,");
                    }
                    if ((emailTrackingType & 2) == 2) {
                        eventsBuilder.append("clicked,");
                    }
                    if ((emailTrackingType & 8) == 8) {
                        eventsBuilder.append("replied,");
                    }
                    // Strips the trailing comma; for example, type 3 gives opened,clicked. The
                    // trim needs at least one of bits 1, 2 or 8 set, since an empty builder makes
                    // deleteCharAt throw StringIndexOutOfBoundsException, which the JSONException
                    // handler does not catch.
                    eventsBuilder.deleteCharAt(eventsBuilder.length() - 1);
                    // Called with an event list, page number and null checksum to page through
                    // events. The email-tracking case calls the same method with null events and a
                    // checksum instead.
                    response = client.getMessage(trackingId,
                            eventsBuilder.toString(),
                            pageNumber,
                            null);
                    result = getStatusCode(context, response);
                    if (result == -1) {
                        JSONObject jsonObj = new JSONObject(response);
                        handleAccountInfo(context, jsonObj);

                        // page, more, status and result.events are required and throw
                        // JSONException when missing. total and the three counters default to 0.
                        JSONObject responseData = jsonObj.getJSONObject("responseData");
                        int returnedPage = responseData.getInt("page");
                        boolean hasMore = responseData.getBoolean("more");
                        int trackedEvents = responseData.optInt("total", 0);
                        JSONObject totalEvents = responseData.getJSONObject("status");
                        int openEventsCount = totalEvents.optInt("num_opens", 0);
                        int clickEventsCount = totalEvents.optInt("num_clicks", 0);
                        int replyEventsCount = totalEvents.optInt("replies", 0);
                        JSONArray jsonArray = responseData.getJSONObject("result")
                                .getJSONArray("events");

                        int length = jsonArray != null ? jsonArray.length() : 0;
                        String[] trackingEvents = new String[length];
                        for (int i = 0; i < length; i++) {
                            trackingEvents[i] = jsonArray.getString(i);
                        }
                        data.putStringArray("extraJsonArray", trackingEvents);
                        data.putInt("extraPageNumber", returnedPage);
                        data.putBoolean("extraHasMore", hasMore);
                        // The requested type is echoed so receivers can match the page to the
                        // filter they asked for.
                        data.putInt("extraEmailTrackingType", emailTrackingType);
                        data.putInt("extraTotalCount", trackedEvents);
                        data.putInt("extraOpenCount", openEventsCount);
                        data.putInt("extraClickCount", clickEventsCount);
                        data.putInt("extraReplyCount", replyEventsCount);
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 20: { // register device
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    broadcastServiceResult(context, serviceType,
                            getStatusCode(context,
                                    client.registerDevice(extras.getString("keyDevice"))),
                            data);
                    break;
                }
                case 22: { // mx lookup
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    // 0 remains the result when there is no cached account info or its email has
                    // no @; no lookup is sent then.
                    result = 0;
                    if (accountInfo != null) {
                        String accountEmail = accountInfo.getEmail();
                        // lastIndexOf finds the last @ and the +1 moves past it, so an email with
                        // no @ gives 0 and fails the check. For example, x@y gives 2 and the
                        // domain y. The cached email must not be null.
                        int atSymbolIndex =
                                accountEmail.lastIndexOf('@') + 1;
                        if (atSymbolIndex > 0) {
                            String domain =
                                    accountEmail.substring(atSymbolIndex);
                            response = client.lookupMxRecords(domain);
                            // This reply is plain JSON read for host_type directly, not the
                            // responseData envelope, so getStatusCode is not used. A null response
                            // gives 4.
                            if (response != null) {
                                JSONObject obj =
                                        new JSONObject(response);
                                data.putString("extraHostType",
                                        obj.optString("host_type"));
                                result = -1;
                            } else {
                                result = 4;
                            }
                        }
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 23: { // tracking history
                    String recordId = extras.getString("keyRecordId");
                    // Unlike the tracking-events case, all five bits are used here: 1 opened, 2
                    // clicked, 4 unopened, 8 replied, 16 unanswered. The default 31 selects all of
                    // them. Days default to 1.
                    int emailTrackingType = extras.getInt("keyEmailTrackingType", 31);
                    int days = extras.getInt("keyDays", 1);
                    int pageNumber = extras.getInt("keyPageNumber", 0);
                    if (hasConnection) {
                        StringBuilder eventsBuilder = new StringBuilder();
                        boolean openedOnly = false;
                        if ((emailTrackingType & 1) == 1) {
                            eventsBuilder.append("opened,");
                            // openedOnly is true only when the type is exactly 1, since it is
                            // computed by equality and not by the bit test.
                            openedOnly = emailTrackingType == 1;
                        }
                        if ((emailTrackingType & 2) == 2) {
                            eventsBuilder.append("clicked,");
                        }
                        if ((emailTrackingType & 4) == 4) {
                            eventsBuilder.append("unopened,");
                        }
                        if ((emailTrackingType & 8) == 8) {
                            eventsBuilder.append("replied,");
                        }
                        if ((emailTrackingType & 16) == 16) {
                            eventsBuilder.append("unanswered,");
                        }
                        // At least one of the five bits must be set for this trim to find a
                        // trailing comma; for example, 9 yields opened,replied.
                        eventsBuilder.deleteCharAt(eventsBuilder.length() - 1);
                        response = client.getActivityHistory(recordId,
                                eventsBuilder.toString(), openedOnly, days, pageNumber);
                        result = getStatusCode(context, response);
                        if (result == -1) {
                            JSONObject jsonObj = new JSONObject(response);
                            handleAccountInfo(context, jsonObj);
                            JSONObject responseData = jsonObj.getJSONObject("responseData");
                            JSONArray jsonArray = responseData.getJSONObject("result")
                                    .getJSONArray("messages");
                            JSONObject uniqueEvents = responseData.getJSONObject("unique_events");
                            int returnedPage = responseData.getInt("page");
                            boolean hasMore = responseData.getBoolean("more");
                            int totalCount = responseData.optInt("total_tracked", 0);
                            int openCount = uniqueEvents.optInt("email_open", 0);
                            int clickCount = uniqueEvents.optInt("link_open", 0);
                            int replyCount = uniqueEvents.optInt("reply", 0);
                            int length = jsonArray != null ? jsonArray.length() : 0;
                            ArrayList<EmailTracking> trackingList = new ArrayList<>(length);
                            for (int i = 0; i < length; i++) {
                                EmailTracking tracking =
                                        EmailTracking.fromJson(jsonArray.getString(i));
                                // Entries without a guid are dropped. The kept ones are saved to
                                // the database and returned as a parcelable list.
                                if (tracking.getGuid() != null) {
                                    trackingList.add(tracking);
                                }
                            }
                            db.addEmailTrackings(trackingList);
                            data.putParcelableArrayList("extraEmailTrackingList",
                                    trackingList);
                            data.putInt("extraPageNumber", returnedPage);
                            data.putBoolean("extraHasMore", hasMore);
                            data.putInt("extraEmailTrackingType", emailTrackingType);
                            data.putInt("extraDays", days);
                            data.putInt("extraTotalCount", totalCount);
                            data.putInt("extraOpenCount", openCount);
                            data.putInt("extraClickCount", clickCount);
                            data.putInt("extraReplyCount", replyCount);
                        }
                        broadcastServiceResult(context, serviceType, result, data);
                    } else {
                        // Offline, the request parameters are echoed with 1001 so receivers can
                        // match the failure to the page they asked for.
                        data.putInt("extraPageNumber", pageNumber);
                        data.putInt("extraEmailTrackingType", emailTrackingType);
                        data.putInt("extraDays", days);
                        broadcastServiceResult(context, serviceType, 1001, data);
                    }
                    break;
                }
                case 24: { // email tracking
                    String trackingId = extras.getString("keyTrackingMessageId");
                    EmailTracking emailTracking = db.getEmailTracking(trackingId);
                    String checksum = null;
                    // A cached tracking is announced first with only its id, and its checksum goes
                    // to the server.
                    if (emailTracking != null) {
                        checksum = emailTracking.getChecksum();
                        data.putString("extraTrackingMessageId", trackingId);
                        broadcastServiceResult(context, serviceType, -1, data);
                    }
                    // Offline after a cached hit, the second reply is 1001 with no extras, so it
                    // lacks extraTrackingMessageId.
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    response = client.getMessage(trackingId, null, 0, checksum);
                    result = getStatusCode(context, response);
                    if (result == -1) {
                        String trackingData = new JSONObject(response)
                                .optString("responseData");
                        if (!Boolean.parseBoolean(trackingData)) {
                            JSONObject obj = new JSONObject(trackingData);
                            EmailTracking tracking =
                                    EmailTracking.fromJson(obj.optString("status"));
                            // Only trackings the server reports as tracked or added are cached.
                            // The message id comes from the request, not the payload.
                            if (tracking.isTracked() || tracking.isAdded()) {
                                tracking.setChecksum(obj.optString("checksum", null));
                                tracking.setMessageId(trackingId);
                                db.updateEmailTracking(tracking);
                            }
                        }
                    }
                    data.putString("extraTrackingMessageId", trackingId);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 25: { // preferences
                    // Same pattern as the plan case: the cached preferences supply the checksum
                    // and remain the reply when offline or unchanged.
                    Preferences preferences = db.getPreferences();
                    if (hasConnection) {
                        String checksum = null;
                        if (preferences != null) {
                            checksum = preferences.getChecksum();
                        }
                        response = client.getPreferences(
                                checksum
                        );
                        result = getStatusCode(context, response);
                        if (result == -1) {
                            JSONObject jsonObj = new JSONObject(response);
                            handleAccountInfo(context, jsonObj);
                            response = jsonObj.optString("responseData");
                            // A responseData of true leaves the cached preferences in place, and
                            // they are returned as extraJson.
                            if (!Boolean.parseBoolean(response)) {
                                preferences = Preferences.fromJson(response);
                                db.updatePreferences(preferences);
                            }
                        }
                    } else {
                        result = 1001;
                    }
                    if (preferences != null) {
                        data.putString("extraJson", preferences.toString());
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 26: { // update preference
                    // keyPreference is a JSON object sent as the update body. On success the
                    // server's full preferences replace the cached ones.
                    String preference = extras.getString("keyPreference");
                    if (hasConnection) {
                        response = client.updatePreferences(preference);
                        logDebug("update preference: " + response);
                        result = getStatusCode(context, response);
                        if (result == -1) {
                            JSONObject jsonObj = new JSONObject(response);
                            handleAccountInfo(context, jsonObj);
                            response = jsonObj.optString("responseData");
                            if (!Boolean.parseBoolean(response)) {
                                db.updatePreferences(Preferences.fromJson(response));
                            }
                        }
                    } else {
                        result = 1001;
                    }
                    // The preference name is read from the request, not the response. A parse
                    // failure only omits extraPreferenceKey; this inner catch keeps it from
                    // reaching the outer JSONException handler.
                    try {
                        String preferenceName = new JSONObject(preference)
                                .getString("name");
                        data.putString("extraPreferenceKey", preferenceName);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 27: { // mute notifications
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    // Muting defaults to true when keyMuteNotifications is absent. On success only
                    // account info is refreshed; this case does not call broadcastServiceResult.
                    response = client.setEmailMute(
                            extras.getString("keyTrackingMessageId"),
                            extras.getBoolean("keyMuteNotifications", true));
                    if (getStatusCode(context, response) == -1) {
                        handleAccountInfo(context, new JSONObject(response));
                    }
                    break;
                }
                case 28: { // authenticate
                    String platform = extras.getString("keyPlatform");
                    data.putString("extraPlatform", platform);
                    // A null platform asks for the overall auth status. A success whose
                    // responseData lacks auths becomes 4.
                    if (platform == null) {
                        response = client.getAuthStatus();
                        result = getStatusCode(context, response);
                        if (result == -1) {
                            JSONObject obj = new JSONObject(response);
                            handleAccountInfo(context, obj);
                            JSONObject auths = obj.getJSONObject("responseData")
                                    .optJSONObject("auths");
                            if (auths != null) {
                                data.putString("extraAuthInfo", auths.toString());
                            } else {
                                result = 4;
                            }
                        }
                    } else if (platform.equalsIgnoreCase("exchange")) {
                        response = client.exchangeAccount(
                                extras.getString("keyAccountInfo"));
                        logDebug("authenticate: " + response);
                        result = getStatusCode(context, response);
                        if (result == -1) {
                            JSONObject obj = new JSONObject(response);
                            handleAccountInfo(context, obj);
                            String accountName = obj.getJSONObject("responseData")
                                    .optString("googleId", null);
                            if (accountName != null) {
                                data.putString("extraAccountName", accountName);
                            } else {
                                result = 1003;
                                data.putString("extraErrorMessage",
                                        parseErrorCode(response));
                            }
                        } else if (result == 1002) {
                            data.putString("extraErrorMessage",
                                    parseErrorCode(response));
                        }
                    } else {
                        // Any other platform is checked by the client with account name and scope.
                        // A false result maps the client's last error by adding 1000; both inputs
                        // are echoed either way.
                        String accountName = extras.getString("keyAccountName");
                        String scope = extras.getString("keyScope");
                        data.putString("extraAccountName", accountName);
                        data.putString("extraScope", scope);
                        if (!client.checkAuth(platform, accountName, scope)) {
                            result = client.getLastError() + 1000;
                        } else {
                            result = -1;
                        }
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 29: { // default record
                    String whoId = extras.getString("keyWhoId");
                    data.putString("extraWhoId", whoId);
                    // Without whoId the request fails with 1002 and no call is made. A
                    // responseData that is not an object leaves the record extras unset but still
                    // reports -1.
                    if (whoId != null) {
                        response = client.getDwhat(whoId, null);
                        result = getStatusCode(context, response);
                        if (result == -1) {
                            JSONObject obj = new JSONObject(response);
                            handleAccountInfo(context, obj);
                            JSONObject recordData = obj.optJSONObject("responseData");
                            if (recordData != null) {
                                data.putString("extraRecordName",
                                        recordData.optString("name", null));
                                data.putString("extraRecordType",
                                        recordData.optString("type", null));
                                data.putString("extraRecordId",
                                        recordData.optString("id", null));
                                data.putString("extraRecordLabel",
                                        recordData.optString("label", null));
                            }
                        }
                    } else {
                        logDebug("no whoId");
                        result = 1002;
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 30: { // logged message sent
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    String messageId = extras.getString("keyMessageId");
                    String taskId = extras.getString("keyTaskId");
                    response = client.updateMessageTask(messageId, taskId);
                    result = getStatusCode(context, response);
                    // The message and task ids are echoed only on success, so a failed reply
                    // carries no ids.
                    if (result == -1) {
                        handleAccountInfo(context, new JSONObject(response));
                        data.putString("extraTrackingMessageId", messageId);
                        data.putString("extraTaskId", taskId);
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 31: { // task list
                    String filter = extras.getString("keyFilter");
                    int pageNumber = extras.getInt("keyPageNumber", 0);
                    data.putString("extraFilter", filter);
                    data.putInt("extraPageNumber", pageNumber);
                    logDebug("get task list: filter = " + filter
                            + ", pageNumber = " + pageNumber);
                    // filter must be set and pageNumber must be at least 1; the default of 0 fails
                    // with 1002.
                    if (filter != null && pageNumber > 0) {
                        TaskList taskList = db.getTaskList(filter, pageNumber);
                        String checksum = null;
                        if (taskList != null) {
                            checksum = taskList.getChecksum();
                            logDebug("task list exists, checksum = " + checksum);
                        }
                        if (hasConnection) {
                            // Offline, the cached page is neither fetched nor returned; only 1001
                            // is sent with the filter and page.
                            taskList = client.getTaskList(filter, pageNumber, checksum);
                            if (taskList != null) {
                                taskList.setFilter(filter);
                                db.updateTaskList(taskList);
                                logDebug("updated task list");
                                result = -1;
                            } else if (client.getLastError() != 100) {
                                result = client.getLastError() + 1000;
                                logDebug("unable to get task list, statusCode = " + result);
                            } else {
                                result = -1;
                            }
                        } else {
                            result = 1001;
                        }
                    } else {
                        logDebug("missing input");
                        result = 1002;
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 32: { // mark done
                    String recordId = extras.getString("keyRecordId");
                    if (hasConnection) {
                        response = client.markDone(recordId);
                        logDebug("set task complete: " + response);
                        result = getStatusCode(context, response);
                        if (result == -1) {
                            JSONObject parentJsonObj = new JSONObject(response);
                            handleAccountInfo(context, parentJsonObj);
                            JSONObject jsonObj = parentJsonObj.getJSONObject("responseData");
                            // store new taskId
                            recordId = jsonObj.optString("id", null);
                        }
                    } else {
                        result = 1001;
                    }
                    // After success, extraRecordId is the id returned by the server, or null when
                    // the response has none. Otherwise it is the requested id.
                    data.putString("extraRecordId", recordId);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 33: { // inbox app authorization
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    // The app id is read from extras under its extra name and echoed back
                    // unchanged.
                    String inboxAppId = extras.getString("extraInboxAppId");
                    String inboxAppUrl = client.openInboxApp(
                            extras.getString("extraInboxAppPath"),
                            extras.getString("keyRecordId"));
                    // The cookies for the app URL come from the process-wide CookieHandler. The
                    // default handler must be set and be a CookieManager, or this line throws.
                    if (inboxAppUrl != null) {
                        data.putString("extraInboxAppUrl", inboxAppUrl);

                        CookieStore cookieStore = ((CookieManager) CookieHandler
                                .getDefault()).getCookieStore();
                        String cookie;
                        try {
                            // Cookies are joined with ; between them. An invalid URI leaves the
                            // cookie extra null.
                            cookie = TextUtils.join(";",
                                    cookieStore.get(new URI(inboxAppUrl)));
                        } catch (URISyntaxException e1) {
                            e1.printStackTrace();
                            cookie = null;
                        }
                        data.putString("extraInboxAppCookie", cookie);
                    }
                    data.putString("extraInboxAppId", inboxAppId);
                    // The status is -1 even when openInboxApp returned null. Receivers detect that
                    // failure by the missing extraInboxAppUrl.
                    broadcastServiceResult(context, serviceType, -1, data);
                    break;
                }
                case 34: { // message status
                    String accountEmail = extras.getString("keyAccountEmail");
                    String trackingId = extras.getString("keyTrackingMessageId");
                    data.putString("extraAccountEmail", accountEmail);
                    data.putString("extraTrackingMessageId", trackingId);
                    // No hasConnection check is made here. The cached status goes into the bundle
                    // first and is sent with the final reply, not in a separate broadcast.
                    MessageStatus localStatus =
                            db.getMessageStatus(accountEmail, trackingId);
                    String checksum = null;
                    if (localStatus != null) {
                        checksum = localStatus.getChecksum();
                        data.putParcelable("extraMessageStatus", localStatus);
                    }
                    MessageStatus serverStatus =
                            client.getMessageStatus(accountEmail, trackingId,
                                    checksum);
                    if (serverStatus != null) {
                        if (localStatus != null) {
                            // preserve database id
                            serverStatus.setId(localStatus.getId());
                        }
                        // The server copy is tied to the requested account and message before
                        // saving, so the database row keys match the request.
                        serverStatus.setAccountEmail(accountEmail);
                        serverStatus.setMessageId(trackingId);
                        db.updateMessageStatus(serverStatus);
                        data.putParcelable("extraMessageStatus", serverStatus);
                        result = -1;
                    } else if (client.getLastError() != 100) {
                        result = client.getLastError() + 1000;
                    } else {
                        result = -1;
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 35: { // template folders
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    response = client.getFolders();
                    result = getStatusCode(context, response);
                    if (result == -1) {
                        JSONObject obj = new JSONObject(response);
                        handleAccountInfo(context, obj);
                        JSONArray jsonArray = obj.getJSONObject("responseData")
                                .getJSONArray("folders");
                        // Each folder is passed on as its raw JSON string; no folder is cached.
                        int length = jsonArray.length();
                        String[] folders = new String[length];
                        for (int i = 0; i < length; i++) {
                            folders[i] = jsonArray.getString(i);
                        }
                        data.putStringArray("extraJsonArray", folders);
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 36: { // templates
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    String folderId = extras.getString("keyTemplateFolderId");
                    // idRecent is a local pseudo-folder served from the database without a server
                    // call. keyTemplateFolderId must not be null, since equals is called on it.
                    if (folderId.equals("idRecent")) {
                        List<Template> templates = db.getTemplates();
                        int size = templates.size();
                        String[] templateJson = new String[size];
                        for (int i = 0; i < size; i++) {
                            templateJson[i] = templates.get(i).toString();
                        }
                        data.putStringArray("extraJsonArray", templateJson);
                        result = -1;
                    } else {
                        response = client.getTemplateFolder(folderId);
                        result = getStatusCode(context, response);
                        if (result == -1) {
                            JSONObject obj = new JSONObject(response);
                            handleAccountInfo(context, obj);
                            JSONArray jsonArray = obj.getJSONObject("responseData")
                                    .getJSONArray("templates");
                            int length = jsonArray.length();
                            String[] templateJson = new String[length];
                            for (int i = 0; i < length; i++) {
                                templateJson[i] = jsonArray.getString(i);
                            }
                            data.putStringArray("extraJsonArray", templateJson);
                        }
                    }
                    data.putString("extraTemplateFolderId", folderId);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 37: { // template
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    response = client.getTemplate(extras.getString("keyTemplateId"),
                            extras.getString("keyWhoId"),
                            extras.getString("keyWhatId"));
                    result = getStatusCode(context, response);
                    if (result == -1) {
                        JSONObject obj = new JSONObject(response);
                        handleAccountInfo(context, obj);
                        // When the template field is missing, extraJson is null while the status
                        // stays -1.
                        data.putString("extraJson",
                                obj.getJSONObject("responseData")
                                        .optString("template", null));
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 38: { // record menu
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    boolean showAll = extras.getBoolean("keyShowAll", false);

                    RecordMenu recordMenu = db.getRecordMenu();
                    String checksum = null;
                    // showAll skips the checksum and, below, the cache update, so the cached menu
                    // only ever holds the default view.
                    if (!showAll && recordMenu != null) {
                        checksum = recordMenu.getChecksum();
                    }

                    response = client.getRecordMenu(
                            showAll,
                            checksum
                    );

                    result = getStatusCode(context, response);
                    if (result == -1) {
                        JSONObject jsonObj = new JSONObject(response);
                        handleAccountInfo(context, jsonObj);
                        response = jsonObj.optString("responseData");
                        if (!Boolean.parseBoolean(response)) {
                            if (!showAll) {
                                db.updateRecordMenu(RecordMenu.fromJson(response));
                            }
                            data.putString("extraJson", response);
                        } else {
                            // A no-change reply returns the cached menu's JSON, so a cached menu
                            // must exist at this point.
                            data.putString("extraJson", recordMenu.toString());
                        }
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 39: { // update record menu
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    String[] recordLabels = extras.getStringArray("keyRecordLabels");

                    JSONObject jsonObjRequest = new JSONObject();
                    // The selected labels are sent as a JSON object whose include_list holds the
                    // label array.
                    jsonObjRequest.put("include_list", new JSONArray(recordLabels));

                    response = client.updateRecordMenu(
                            jsonObjRequest.toString()
                    );

                    result = getStatusCode(context, response);

                    if (result == -1) {
                        JSONObject jsonObj = new JSONObject(response);
                        handleAccountInfo(context, jsonObj);
                        response = jsonObj.optString("responseData");

                        // The returned menu replaces the cached one and is also sent back raw as
                        // extraJson.
                        RecordMenu recordMenu = RecordMenu.fromJson(response);
                        db.updateRecordMenu(recordMenu);
                        data.putString("extraJson", response);
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 40: { // call intent
                    // No connectivity or envelope check is made. A null from the client maps its
                    // last error by adding 1000.
                    CallIntent callIntent = client.getCallIntent();
                    if (callIntent != null) {
                        data.putString("extraRecordId", callIntent.getPersonId());
                        data.putString("extraRecordType", callIntent.getRecordType());
                        logDebug("retrieved call intent: personId = "
                                + callIntent.getPersonId());
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                        logDebug("unable to get call intent, statusCode = " + result);
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 41: { // delete call intent
                    CallIntent callIntent = client.deleteCallIntent();
                    if (callIntent != null) {
                        // -1 only when the server confirms deletion; a reply that is not marked
                        // deleted gives 0.
                        result = callIntent.isDeleted() ? -1 : 0;
                        logDebug("call intent cleared: status = " + result);
                    } else {
                        result = client.getLastError() + 1000;
                        logDebug("unable to clear call intent, statusCode = " + result);
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 42: { // upload attachment
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    String taskId = extras.getString("keyTaskId");
                    String attachmentFilePath = extras.getString("keyFilePath");
                    String mimeType = extras.getString("keyMimeType");
                    // keyFilePath must be non-null. The file must exist, be a regular file and be
                    // readable; otherwise 1004 is returned without uploading.
                    File attachmentFile = new File(attachmentFilePath);
                    boolean fileExists = attachmentFile.exists() &&
                            attachmentFile.isFile() &&
                            attachmentFile.canRead();
                    if (fileExists) {
                        result = getStatusCode(context,
                                client.uploadAttachment(taskId, mimeType,
                                        attachmentFile));
                    } else {
                        result = 1004;
                    }
                    data.putString("extraTaskId", taskId);
                    data.putString("extraFilePath", attachmentFilePath);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 43: { // action items
                    // keyCountOnly switches between a count request, parsed from the response
                    // envelope, and a list request, returned by the client as a CrmStreamList.
                    if (extras.getBoolean("keyCountOnly", false)) {
                        response = client.countActionItems(extras.getString("keyFilter"));
                        result = getStatusCode(context, response);
                        if (result == -1) {
                            JSONObject parentJsonObj = new JSONObject(response);
                            handleAccountInfo(context, parentJsonObj);
                            JSONObject jsonObj =
                                    parentJsonObj.getJSONObject("responseData");
                            data.putInt("extraActionItemCount",
                                    jsonObj.optInt("count", 0));
                        }
                    } else {
                        String filter = extras.getString("keyFilter");
                        int pageNumber = extras.getInt("keyPageNumber", 0);
                        int flightId = extras.getInt("keyFlightId", -1);
                        data.putString("extraFilter", filter);
                        data.putInt("extraPageNumber", pageNumber);
                        data.putInt("extraFlightId", flightId);
                        CrmStreamList actionItems =
                                client.listActionItems(filter, pageNumber, flightId);
                        if (actionItems != null) {
                            // The raw ArrayList cast needs getItems to return an ArrayList at run
                            // time; any other List type throws ClassCastException.
                            data.putParcelableArrayList("extraActionItems",
                                    (ArrayList) actionItems.getItems());
                            result = -1;
                        } else {
                            result = client.getLastError() + 1000;
                            logDebug("unable to get action items, statusCode = "
                                    + result);
                        }
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 44: { // update flight field
                    int flightId = extras.getInt("keyFlightId", -1);
                    data.putInt("extraFlightId", flightId);
                    // The flight id default of -1 is passed to the server unchecked here, unlike
                    // the status-transition and single-flight cases.
                    response = client.updateFlightField(flightId,
                            extras.getString("keyFieldName"),
                            extras.getString("keyFieldValue"));
                    result = getStatusCode(context, response);
                    if (result == 1002) {
                        data.putString("extraErrorMessage",
                                parseErrorCode(response));
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 45: { // update flight status
                    int flightId = extras.getInt("keyFlightId", -1);
                    data.putInt("extraFlightId", flightId);

                    String transition = extras.getString("keyTransition");
                    data.putString("extraTransition", transition);

                    // Flight ids must be positive. Anything else, including the -1 default, gives
                    // 1002 without a call.
                    if (flightId > 0) {
                        Flight flight = client.transitionFlight(flightId,
                                transition,
                                extras.getString("keyPayload"));
                        if (flight != null) {
                            data.putParcelable("extraFlight", flight);
                            result = -1;
                        } else {
                            result = client.getLastError() + 1000;
                            logDebug("unable to update flight status, statusCode = "
                                    + result);
                        }
                    } else {
                        result = 1002;
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 46: { // action item filters
                    String filterName = extras.getString("keyFilterName");
                    data.putString("extraFilterName", filterName);
                    CrmStreamList filters =
                            client.listActionItemsFilters(filterName);
                    if (filters != null) {
                        // Items are copied into a new ArrayList, so no cast on getItems is needed
                        // here.
                        data.putParcelableArrayList("extraActionItemsFilters",
                                new ArrayList<>(filters.getItems()));
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 47: { // update action item filters
                    String filterName = extras.getString("keyFilterName");
                    List<ActionItemsFilter> selectedFilters =
                            extras.getParcelableArrayList("keyFilters");
                    JSONArray filterList = new JSONArray();

                    // Builds the filter payload from the selection tree; keyFilters must be
                    // non-null. For the flightplan filter, each selected third-level channel
                    // becomes {"nodes":["flightplan", sub, channel]}. For other filters, each
                    // selected second-level node becomes {"nodes":[filter, sub]}. Selection flags
                    // on top-level filters and on flight-plan subchannels are not read, and the
                    // list is sent wrapped as {"content":[...]}.
                    for (ActionItemsFilter filter : selectedFilters) {
                        if ("flightplan".equals(filter.getId())) {
                            // one more level of nesting for flight plans
                            for (ActionItemsFilter subchannel : filter.getNodes()) {
                                for (ActionItemsFilter channel : subchannel.getNodes()) {
                                    if (channel.isSelected()) {
                                        JSONArray item = new JSONArray();
                                        item.put(filter.getId())
                                                .put(subchannel.getId())
                                                .put(channel.getId());
                                        JSONObject filterItem =
                                                new JSONObject();
                                        filterItem.put("nodes", item);
                                        filterList.put(filterItem);
                                    }
                                }
                            }
                            continue;
                        }
                        for (ActionItemsFilter subchannel : filter.getNodes()) {
                            if (subchannel.isSelected()) {
                                JSONArray item = new JSONArray();
                                item.put(filter.getId())
                                        .put(subchannel.getId());
                                JSONObject filterItem =
                                        new JSONObject();
                                filterItem.put("nodes", item);
                                filterList.put(filterItem);
                            }
                        }
                    }
                    JSONObject params = new JSONObject();
                    params.put("content", filterList);
                    response = client.updateActionItemsFilter(
                            params.toString());

                    result = getStatusCode(context, response);
                    if (result == -1) {
                        handleAccountInfo(context, new JSONObject(response));
                    }
                    data.putString("extraFilterName", filterName);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 48: { // outcomes
                    // Outcomes are fetched without a connectivity check and are not cached.
                    CrmStreamList outcomes = client.listOutcomes();
                    if (outcomes != null) {
                        data.putParcelableArrayList("extraOutcomes",
                                (ArrayList) outcomes.getItems());
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                        logDebug("unable to get outcomes, statusCode = " + result);
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 49: { // step
                    // The plan id defaults to 1 here and in the steps case, unlike the -1 default
                    // used elsewhere. The step id defaults to -1.
                    int flightStepPlanId = extras.getInt("keyFlightPlanId", 1);
                    data.putInt("extraFlightPlanId", flightStepPlanId);
                    int flightStepId = extras.getInt("keyStepId", -1);
                    String stepPersonId = extras.getString("keyPersonId");
                    data.putString("extraPersonId", stepPersonId);
                    String stepWhatId = extras.getString("keyWhatId");
                    data.putString("extraWhatId", stepWhatId);
                    Step step = client.getStep(flightStepPlanId,
                            flightStepId,
                            stepPersonId,
                            stepWhatId);
                    if (step != null) {
                        data.putParcelable("extraStep", step);
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                        logDebug("unable to get step, statusCode = " + result);
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 50: { // steps
                    // Person and what ids are echoed whether or not the list arrives, so receivers
                    // can match the reply.
                    int flightPlanId = extras.getInt("keyFlightPlanId", 1);
                    data.putInt("extraFlightPlanId", flightPlanId);
                    String personId = extras.getString("keyPersonId");
                    data.putString("extraPersonId", personId);
                    String whatId = extras.getString("keyWhatId");
                    data.putString("extraWhatId", whatId);
                    CrmStreamList steps =
                            client.listSteps(flightPlanId, personId, whatId);
                    if (steps != null) {
                        data.putParcelableArrayList("extraSteps",
                                (ArrayList) steps.getItems());
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                        logDebug("unable to get steps, statusCode = " + result);
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 51: { // flight action
                    if (!hasConnection) {
                        broadcastServiceResult(context, serviceType, 1001, null);
                        break;
                    }
                    String flightInfo = extras.getString("keyFlightInfo");
                    String actionType = extras.getString("keyActionType");
                    data.putString("extraActionType", actionType);
                    // actionType and flightInfo go to the client as given. On success, taskId is
                    // read with optString, which gives an empty string when absent.
                    response = client.logFlightInfo(actionType, flightInfo);
                    result = getStatusCode(context, response);
                    if (result == -1) {
                        JSONObject parentJsonObj = new JSONObject(response);
                        handleAccountInfo(context, parentJsonObj);

                        JSONObject jsonObj =
                                parentJsonObj.getJSONObject("responseData");
                        data.putString("extraTaskId", jsonObj.optString("taskId"));
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 52: { // flight plan analytics
                    String metric = extras.getString("keyMetric");
                    int outcomeId = extras.getInt("keyOutcomeId", -1);
                    String includeEvents = extras.getString("keyIncludeEvents");
                    long startTime = extras.getLong("keyStartTime", -1L);
                    long endTime = extras.getLong("keyEndTime", -1L);
                    String sortBy = extras.getString("keySortBy");
                    String sortDir = extras.getString("keySortDir");
                    int limit = extras.getInt("keyLimit", -1);
                    int page = extras.getInt("keyPageNumber", -1);

                    // All request parameters are echoed back whatever the outcome, so a receiver
                    // can match the table to its query. The -1 defaults are passed to the client
                    // as they are.
                    Table flightPlanAnalytics = client.getFlightPlanAnalytics(metric,
                            outcomeId,
                            includeEvents,
                            startTime,
                            endTime,
                            sortBy,
                            sortDir,
                            limit,
                            page);
                    if (flightPlanAnalytics != null) {
                        data.putParcelable("extraTable", flightPlanAnalytics);
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                    }
                    data.putString("extraMetric", metric);
                    data.putInt("extraOutcomeId", outcomeId);
                    data.putString("extraIncludeEvents", includeEvents);
                    data.putLong("extraStartTime", startTime);
                    data.putLong("extraEndTime", endTime);
                    data.putString("extraSortBy", sortBy);
                    data.putString("extraSortDir", sortDir);
                    data.putInt("extraLimit", limit);
                    data.putInt("extraPageNumber", page);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 53: { // flight plan
                    // The flight plan id defaults to 0 when absent and is sent without validation.
                    FlightPlan fullFlightPlan = client.getFlightPlanById(
                            extras.getInt("keyFlightPlanId", 0));

                    if (fullFlightPlan != null) {
                        data.putParcelable("extraFlightPlan", fullFlightPlan);
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                        logDebug("unable to get flight plan, statusCode = "
                                + result);
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 54: { // flight plans
                    // limit and page default to -1, sortAsc to false. All five inputs are echoed
                    // so the list can be matched to its query.
                    int limit = extras.getInt("keyLimit", -1);
                    int page = extras.getInt("keyPageNumber", -1);
                    boolean sortAsc = extras.getBoolean("keySortAsc", false);
                    String sortBy = extras.getString("keySortBy");
                    String startsWith = extras.getString("keyStartsWith");

                    CrmStreamList flightPlans =
                            client.listFlightPlans(limit, page, sortAsc,
                                    sortBy, startsWith);
                    if (flightPlans != null) {
                        data.putParcelableArrayList("extraFlightPlans",
                                new ArrayList<>(flightPlans.getItems()));
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                    }
                    data.putInt("extraLimit", limit);
                    data.putInt("extraPageNumber", page);
                    data.putBoolean("extraSortAsc", sortAsc);
                    data.putString("extraSortBy", sortBy);
                    data.putString("extraStartsWith", startsWith);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 55: { // flight validation
                    String personIdEx = extras.getString("keyPersonId");
                    int flightPlanIdEx = extras.getInt("keyFlightPlanId", -1);
                    CrmStreamList<FlightError> flightErrors =
                            client.listFlightErrors(personIdEx,
                                    flightPlanIdEx);
                    if (flightErrors != null) {
                        List<FlightError> flightErrorsList =
                                flightErrors.getItems();
                        // Only the first validation error is returned, or null when the list is
                        // empty. Both count as success.
                        FlightError current = flightErrorsList.isEmpty()
                                ? null
                                : flightErrorsList.get(0);
                        data.putParcelable("extraFlightError", current);
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                    }
                    data.putString("extraPersonId", personIdEx);
                    data.putInt("extraFlightPlanId", flightPlanIdEx);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 56: { // create flight
                    int flightPlanId = extras.getInt("keyFlightPlanId", -1);
                    String personId = extras.getString("keyPersonId");
                    String whatId = extras.getString("keyWhatId");
                    String taskId = extras.getString("keyTaskId");
                    // The start time defaults to the current time when not supplied.
                    long startTime = extras.getLong("keyStartTime",
                            System.currentTimeMillis());
                    String messageId = extras.getString("keyMessageId");

                    response = client.getFlightCreate(flightPlanId, personId,
                            whatId, taskId, startTime, messageId);
                    result = getStatusCode(context, response);
                    // a data block in the response means validation failed
                    if (result == -1) {
                        JSONObject jsonObject = new JSONObject(response);
                        // responseData must be an object here. A data object inside it means
                        // validation failed and its msg becomes the error; its absence means the
                        // flight was created. extraResult is set only on a -1 status.
                        jsonObject = jsonObject.optJSONObject("responseData");
                        jsonObject = jsonObject.optJSONObject("data");
                        if (jsonObject != null) {
                            data.putBoolean("extraResult", false);
                            data.putString("extraErrorMessage",
                                    jsonObject.optString("msg"));
                        } else {
                            data.putBoolean("extraResult", true);
                        }
                    }
                    data.putInt("extraFlightPlanId", flightPlanId);
                    data.putString("extraPersonId", personId);
                    data.putLong("extraStartTime", startTime);
                    data.putString("extraTrackingMessageId", messageId);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 57: { // flight
                    int flightId = extras.getInt("keyFlightId", -1);
                    // Same positive-id rule as the status-transition case: non-positive ids give
                    // 1002.
                    if (flightId > 0) {
                        Flight flight = client.getFlight(flightId);
                        if (flight != null) {
                            data.putParcelable("extraFlight", flight);
                            result = -1;
                        } else {
                            result = client.getLastError() + 1000;
                            logDebug("unable to get flight, statusCode = " + result);
                        }
                    } else {
                        result = 1002;
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 58: { // flights
                    String personIdEx = extras.getString("keyPersonId");
                    data.putString("extraPersonId", personIdEx);

                    // Statuses and the all-users flag go to the client unchecked. A null statuses
                    // array is passed as null.
                    CrmStreamList flights =
                            client.listFlights(personIdEx,
                                    extras.getStringArray("keyStatuses"),
                                    extras.getBoolean("keyAllUsers", false));
                    if (flights != null) {
                        data.putParcelableArrayList("extraFlights",
                                (ArrayList) flights.getItems());
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                        logDebug("unable to get flights, statusCode = " + result);
                    }

                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 59: { // flight count
                    String personIdFlightsCount = extras.getString("keyPersonId");
                    data.putString("extraPersonId", personIdFlightsCount);

                    int flightsCount = client.countFlights(
                            personIdFlightsCount,
                            extras.getStringArray("keyStatuses"));
                    // A negative count is the failure signal; zero is a valid success.
                    if (flightsCount >= 0) {
                        data.putInt("extraFlightCount", flightsCount);
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                        logDebug("unable to get flight count, statusCode = "
                                + result);
                    }

                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 60: { // draft
                    String draftId = extras.getString("keyDraftId");
                    String trackingGuid = extras.getString("keyMessageId");
                    // A draft id selects lookup by that id; otherwise the message id is used.
                    if (draftId != null) {
                        response = client.fetchDraftByGmailId(draftId);
                    } else {
                        response = client.fetchDraftByMessageId(trackingGuid);
                    }
                    result = getStatusCode(context, response);
                    if (result == -1) {
                        JSONObject jsonObj = new JSONObject(response);
                        handleAccountInfo(context, jsonObj);

                        jsonObj = jsonObj.getJSONObject("responseData");
                        String draftJson = jsonObj.optString("draft", null);
                        if (draftJson != null) {
                            Draft draft = Draft.fromJson(draftJson);
                            if (draft != null) {
                                // Ids are reconciled both ways. The draft's message id wins over
                                // the request's, the request's fills a draft that has none, and a
                                // missing draft id is taken from the draft. For example, a request
                                // by message id M that returns draft D with no message id ends
                                // with extraDraftId D and the draft's message id set to M.
                                if (draft.getMessageId() != null) {
                                    trackingGuid = draft.getMessageId();
                                } else if (trackingGuid != null) {
                                    draft.setMessageId(trackingGuid);
                                }
                                if (draftId == null) {
                                    draftId = draft.getDraftId();
                                }
                            }
                            // extraDraft may be null, because Draft.fromJson can return null as
                            // the check above allows.
                            data.putParcelable("extraDraft", draft);
                        }

                        String flightJson = jsonObj.optString("flight", null);
                        if (flightJson != null) {
                            // The flight is optional and is added only when the response contains
                            // one.
                            data.putParcelable("extraFlight", new Flight(flightJson));
                        }
                    }
                    data.putString("extraDraftId", draftId);
                    data.putString("extraTrackingMessageId", trackingGuid);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 61: { // update draft
                    String trackingGuid = extras.getString("keyMessageId");
                    // keyDraft is cast to Draft; a parcelable of another type throws
                    // ClassCastException.
                    response = client.updateDraft(trackingGuid,
                            (Draft) extras.getParcelable("keyDraft"));
                    result = getStatusCode(context, response);
                    if (result == -1) {
                        JSONObject jsonObj = new JSONObject(response);
                        handleAccountInfo(context, jsonObj);
                        jsonObj = jsonObj.getJSONObject("responseData");
                        String draftJson = jsonObj.optString("draft", null);
                        if (draftJson != null) {
                            data.putParcelable("extraDraft", Draft.fromJson(draftJson));
                        }
                    }
                    data.putString("extraTrackingMessageId", trackingGuid);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 62: { // delete draft
                    String trackingGuid = extras.getString("keyMessageId");
                    response = client.deleteDraft(trackingGuid);
                    result = getStatusCode(context, response);
                    if (result == -1) {
                        handleAccountInfo(context, new JSONObject(response));
                    }
                    data.putString("extraTrackingMessageId", trackingGuid);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 63: { // save draft
                    String accountEmail = extras.getString("keyAccountEmail");
                    String draftId = extras.getString("keyDraftId");
                    // The local message is rendered to an EML string first. When that gives null,
                    // the request reports -1 without contacting the server and without
                    // extraResult.
                    String emlDraft = MailClient.createMimeMessageString(context,
                            extras.getLong("keyEmailMessageId", -1L));
                    if (emlDraft != null) {
                        response = client.saveDraft(accountEmail, draftId, emlDraft);
                        result = getStatusCode(context, response);
                        if (result == -1) {
                            JSONObject jsonObj = new JSONObject(response);
                            handleAccountInfo(context, jsonObj);
                            jsonObj = jsonObj.getJSONObject("responseData");
                            data.putBoolean("extraResult",
                                    jsonObj.optBoolean("saved", false));
                        }
                    } else {
                        result = -1;
                    }
                    data.putString("extraAccountEmail", accountEmail);
                    data.putString("extraDraftId", draftId);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 64: { // claim authorization
                    String authPlatform = extras.getString("keyPlatform");
                    String oAuthToken = extras.getString("keyOAuthToken");

                    // Both the platform and the token are required; either missing gives 1002 with
                    // no call.
                    if (authPlatform != null && oAuthToken != null) {
                        AuthAccount authAccount = client.claimAuth(authPlatform, oAuthToken);
                        if (authAccount != null) {
                            data.putParcelable("extraAuthAccount", authAccount);
                            logDebug("auth account: " + authAccount.toString());
                            result = -1;
                        } else {
                            result = client.getLastError() + 1000;
                            logDebug("unable to validate token, statusCode = " + result);
                        }
                    } else {
                        logDebug("missing inputs");
                        result = 1002;
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 65: { // update layout
                    String objectName = extras.getString("keyObject");
                    String layoutId = extras.getString("keyLayoutId");
                    String fields = extras.getString("keyFields");
                    data.putString("extraObject", objectName);
                    data.putString("extraLayoutId", layoutId);
                    boolean taskChooser = false;
                    // objectName must be non-null. For ci__ats the last seven characters, the
                    // length of ci__ats, are cut from layoutId; for example, L1ci__ats becomes L1,
                    // so layoutId must be at least seven characters long. extraLayoutId keeps the
                    // suffixed value, since it was stored before the cut.
                    if (objectName.equals("ci__ats")) {
                        // strip the "ci__ats" suffix
                        layoutId = layoutId.substring(0, layoutId.length() - 7);
                        taskChooser = true;
                    }
                    ConfigLayout layout = client.getLayoutForFields(objectName,
                            layoutId,
                            fields);
                    if (layout != null) {
                        if (taskChooser) {
                            // The suffix is restored and the layout stored under task, matching
                            // the key the layout-config case reads.
                            layout.setLayoutId(layout.getLayoutId() + "ci__ats");
                            db.updateConfigLayout(layout, "task");
                        } else {
                            db.updateConfigLayout(layout, objectName);
                        }
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 67: { // app version
                    // Runs without a session, since needsSession exempts this type. The reply is
                    // plain JSON with an android field; the version is 0 when that field is absent
                    // or on failure.
                    response = client.downloadPage();
                    int versionCode;
                    if (response != null) {
                        versionCode = new JSONObject(response).optInt("android", 0);
                        Log.i(TAG, "versionCode = " + versionCode);
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                        versionCode = 0;
                    }
                    data.putInt("extraAppVersion", versionCode);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 68: { // outcome
                    logDebug("- SERVICE_GET_OUTCOME");
                    int outcomeId = extras.getInt("keyOutcomeId", -1);
                    // An outcome id of -1 is sent when none is given; the id is echoed either way.
                    Outcome outcome = client.getOutcome(outcomeId);
                    logDebug("- outcome=" + outcome);
                    if (outcome != null) {
                        data.putParcelable("extraOutcome", outcome);
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                    }
                    data.putInt("extraOutcomeId", outcomeId);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 69: { // calendars
                    CrmStreamList calendars = client.getGoogleCalendars();
                    if (calendars != null) {
                        // Same raw ArrayList cast as the action-item list, so getItems must return
                        // an ArrayList.
                        data.putParcelableArrayList("extraCalendars",
                                (ArrayList) calendars.getItems());
                        result = -1;
                    } else {
                        result = client.getLastError() + 1000;
                        logDebug("unable to get outcomes, statusCode = "
                                + result);
                    }
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 70: { // update flight
                    int flightIdUpdate = extras.getInt("keyFlightId", -1);
                    data.putInt("extraFlightId", flightIdUpdate);
                    // The flight data string is sent unchanged, and only the status goes back with
                    // the flight id.
                    response = client.updateFlight(flightIdUpdate,
                            extras.getString("keyFlightData"));
                    broadcastServiceResult(context, serviceType,
                            getStatusCode(context, response), data);
                    break;
                }
                case 71: { // signature extraction
                    String recordType = extras.getString("keyRecordType");
                    String emailBody = extras.getString("keyBody");
                    String email = extras.getString("keyEmail");

                    // First and last names are passed alongside the body and email. The extract
                    // string is optional in the reply.
                    response = client.extractContact(
                            recordType,
                            emailBody,
                            email,
                            extras.getString("keyFirstName"),
                            extras.getString("keyLastName")
                    );
                    result = getStatusCode(context, response);
                    if (result == -1) {
                        JSONObject jsonObj = new JSONObject(response);
                        handleAccountInfo(context, jsonObj);
                        jsonObj = jsonObj.getJSONObject("responseData");
                        String extract = jsonObj.optString("extract",
                                null);
                        if (extract != null) {
                            data.putString("extraExtract", extract);
                        }
                    }
                    data.putString("extraRecordType", recordType);
                    data.putString("extraEmail", email);
                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                case 72: { // chart data
                    String chartType = extras.getString("keyChartType");
                    String recordIdChart = extras.getString("keyRecordId");
                    int noOfDays = extras.getInt("keyDays", 0);
                    // The since time is now minus keyDays days in the device time zone. For
                    // example, keyDays 7 gives the same clock time seven days ago; the default 0
                    // gives now.
                    Calendar currentCal = Calendar.getInstance();
                    currentCal.add(Calendar.DATE, -noOfDays);
                    long currentTs = currentCal.getTimeInMillis();
                    response = client.getChartData(chartType, recordIdChart, currentTs);
                    result = getStatusCode(context, response);
                    if (result == -1) {

                        JSONObject jsonObj = new JSONObject(response);
                        handleAccountInfo(context, jsonObj);
                        jsonObj = jsonObj.getJSONObject("responseData");
                        String chartDataJson = jsonObj.optString("stats", null);
                        if (chartDataJson != null) {
                            ChartData chartData = ChartData.fromJson(chartDataJson);
                            data.putParcelable("extraChartData", chartData);
                        }

                    }
                    data.putString("extraChartType", chartType);
                    data.putString("extraRecordId", recordIdChart);
                    data.putInt("extraDays", noOfDays);

                    broadcastServiceResult(context, serviceType, result, data);
                    break;
                }
                // Unmapped types are normally stopped earlier with 2 by hasServicePermission's
                // default. This branch is reached only when the access check returned 1001 before
                // permissions were tested, and it sends no reply.
                default:
                    break;
            }
        } catch (JSONException e) {
            // A JSONException abandons the current case. Any broadcast already sent stands, no
            // final result goes out, and the account info sync below still runs.
            e.printStackTrace();
            CrashReporter.logException(e);
        }
        // The client's account info is saved when its checksum is non-null and differs from the
        // one read at the start, or when none was cached. Account info refreshed by any client
        // call during the request thus reaches the database. A null checksum never triggers a
        // write.
        AccountInfo serverAccountInfo = client.getAccountInfo();
        if (serverAccountInfo != null) {
            String checksum = serverAccountInfo.getChecksum();
            if (checksum != null && (accountInfo == null || !checksum
                    .equals(accountInfo.getChecksum()))) {
                db.updateAccountInfo(serverAccountInfo);
            }
        }
        long end = System.currentTimeMillis();

        // Logs wall-clock time for the whole request, including every broadcast and database
        // write.
        Log.d(TAG, "Elapsed time for CRM serviceType: " + serviceType + " = "
                + String.valueOf(end - start));
    }

    /**
     * Determines if the current session is signed in.
     *
     * @return true if logged in; false otherwise.
     */
    public static boolean isSignedIn(Context context) {
        // Asks the CrmClient singleton; checkServiceAccess and getPermissionValue both depend on
        // this answer.
        return CrmClient.getInstance(context).isLoggedIn();
    }

    public static boolean isServerUrl(String url) {
        // Delegates to CrmClient.isAuthCompleteUrl; no other URL test is made.
        return CrmClient.isAuthCompleteUrl(url);
    }

    /**
     * Checks the current permission status.
     *
     * @param permission the permission to check.
     * @return the permission status.
     */
    public static Plan.PermissionValue getPermissionValue(Context context,
            Plan.Permission permission) {
        // Needs both a signed-in client and the crmEnable preference. Otherwise every permission
        // reads OFF, so isPermissionOff is true and isPermissionOn false for all permissions.
        if (isSignedIn(context) && isCrmEnabled(context)) {
            return PlanPermissionChecker.getInstance(context)
                    .checkPermission(permission);
        } else {
            return Plan.PermissionValue.OFF;
        }
    }

    public static boolean isInsightSalesforce(Context context) {
        // Together with isClassicSalesforce, this splits a SALESFORCE-enabled session by session
        // type, so for a given account state at most one of the two is true.
        return isPermissionOn(context, Plan.Permission.SALESFORCE)
                && isInsightSession(context);
    }

    public static boolean isInsightSession(Context context) {
        // Reads the cached account info on each call. With none cached the session is not insight,
        // which makes isClassicSalesforce depend only on the permission.
        AccountInfo accountInfo =
                CrmDatabaseManager.getInstance(context).getAccountInfo();
        return accountInfo != null
                && "insight".equalsIgnoreCase(accountInfo.getSessionType());
    }

    public static boolean isClassicSalesforce(Context context) {
        // Also true when no account info is cached, as long as SALESFORCE is ON.
        return isPermissionOn(context, Plan.Permission.SALESFORCE)
                && !isInsightSession(context);
    }

    public static boolean isCrmEnabled(Context context) {
        // Reads the crmEnable app preference; checkServiceAccess and getPermissionValue both
        // require it to be true.
        return AppPreferences.getInstance(context).getBoolean("crmEnable");
    }

    /**
     * Simple convenience helper to determine if the specified permission
     * is set to off.
     *
     * @param permission the permission identifier to be checked.
     * @return true if the permission is off.
     */
    public static boolean isPermissionOff(Context context,
            Plan.Permission permission) {
        // Compares with OFF only, so this is also true whenever the session is signed out or CRM
        // is disabled.
        return getPermissionValue(context, permission) ==
                Plan.PermissionValue.OFF;
    }

    /**
     * Simple convenience helper to determine if the specified permission
     * is set to on.
     *
     * @param permission the permission identifier to be checked.
     * @return true if the permission is on.
     */
    public static boolean isPermissionOn(Context context,
            Plan.Permission permission) {
        // Compares with ON only; a signed-out session or disabled CRM always gives false.
        return getPermissionValue(context, permission) ==
                Plan.PermissionValue.ON;
    }

    /**
     * Every logDebug call still builds its message string before reaching this empty body.
     */
    private static void logDebug(String debug) {
        // debug logging is disabled
    }

    /**
     * Exemption skips only the sign-in and crmEnable test; the connectivity and permission checks
     * still apply to type 67.
     */
    private static boolean needsSession(int serviceType) {
        // the app version check can be attempted before the user has logged in
        return serviceType != 67;
    }

    /**
     * Empty implementation of {@link CrmEventListener}.
     */
    public static class CrmEventAdapter implements CrmEventListener {

        /**
         * Empty bodies let a listener subclass override just the callbacks it needs; none of these
         * methods runs any logic.
         */
        @Override
        public void onLogOut(int result) {

        }

        @Override
        public void onRecordReceived(int result, Record record) {

        }

        @Override
        public void onActionItemReceived(int result, int flightId,
                ActionItem actionItem) {

        }

        @Override
        public void onRelatedListReceived(int result, String listName) {

        }

        @Override
        public void onRecordUpdated(int result, Record record,
                String errorMessage) {

        }

        @Override
        public void onSearchComplete(int result, Search results) {

        }

        public void onSearchComplete(int result, String[] recordIds) {

        }

        @Override
        public void onTaskComplete(int result, String recordId) {

        }

        @Override
        public void onTaskListReceived(int result, TaskList taskList) {

        }

        @Override
        public void onLoggedMessageSent(int result, String messageId, String taskId) {

        }

        @Override
        public void onPeopleLookup(int result, List<Person> people) {

        }

        @Override
        public void onCallLogged(int result, String taskId) {

        }

        @Override
        public void onEmailLogged(int result, String taskId) {

        }

        @Override
        public void onTodoLogged(int result, String taskId) {

        }

        @Override
        public void onEmailAttachmentLogged(int result,
                String taskId, String filePath) {

        }

        @Override
        public void onEmailTrackingEventsReceived(int result,
                List<EmailTrackingEvent> trackingEvents, int emailTrackingType,
                int pageNumber, boolean hasMore) {

        }

        @Override
        public void onEmailTrackingEventsSummaryReceived(int result,
                int trackedEvents, int openEventCount, int clickEventCount,
                int replyEventCount) {
        }

        @Override
        public void onEmailTrackingReceived(int result,
                EmailTracking emailTracking) {

        }

        @Override
        public void onAppVersionReceived(int result, int appVersion) {

        }

        /**
         * The status code arrives as status here, and result holds the boolean outcome.
         */
        @Override
        public void onEmailTrackingSent(int status, boolean result) {

        }

        @Override
        public void onLoginVerified(int result) {

        }

        @Override
        public void onCrmServiceError(int result, String debugMessage) {

        }

        @Override
        public void onCacheRefreshed(int result) {

        }

        @Override
        public void onPlanReceived(int result, Plan plan) {

        }

        @Override
        public void onAccountInfoReceived(int result, AccountInfo accountInfo) {

        }

        @Override
        public void onConfigReceived(int result, ConfigItem config) {

        }

        @Override
        public void onLayoutReceived(int result,
                String recordTypeId, ConfigLayout configLayout) {

        }

        @Override
        public void onLayoutUpdated(int result,
                String objectName, String layoutId, ConfigLayout configLayout) {

        }

        @Override
        public void onEmailTrackingHistoryReceived(int result,
                List<EmailTracking> emailTracking, int type, int days,
                int pageNumber, boolean hasMore) {

        }

        @Override
        public void onDeviceRegistered(int result) {

        }

        @Override
        public void onChartDataReceived(int result,
                String chartType, String recordId, int days, ChartData chartData) {

        }

        @Override
        public void onEmailTrackingHistorySummaryReceived(int result,
                int totalCount, int opencount, int clickcount, int replyCount) {
        }

        @Override
        public void onRecordMenuUpdated(int result, RecordMenu response) {

        }

        @Override
        public void onRecordMenuReceived(int result, RecordMenu response) {

        }

        @Override
        public void onCallIntentReceived(int result,
                String recordId, String recordType) {

        }

        @Override
        public void onCallIntentCleared(int result) {

        }

        @Override
        public void onAuthInfoReceived(int result, JSONObject response) {

        }

        @Override
        public void onAuthenticationComplete(int result, String platform,
                String accountName, String scope) {

        }

        @Override
        public void onInboxAppAuthorized(int result, String inboxAppId, String inboxAppUrl,
                String inboxAppCookie) {

        }

        @Override
        public void onDefaultRecordReceived(int result, String whoId, String recordName,
                String recordType, String recordId, String recordLabel) {

        }

        @Override
        public void onTokenValidated(int result, AuthAccount response) {

        }

        @Override
        public void onFlightPlansAnalyticsReceived(int result, Table table,
                String metric, int outcomeId, String includeEvents,
                long startTime, long endTime, String sortBy, String sortDir,
                int limit, int pageNumber) {

        }

        @Override
        public void onMessageStatusReceived(int result, String accountEmail, String messageId,
                MessageStatus messageStatus) {

        }

        @Override
        public void onDraftReceived(int result, String draftId, String messageId,
                Draft draft, Flight flight) {

        }

        @Override
        public void onDraftUpdated(int result, String messageId, Draft draft) {

        }

        @Override
        public void onDraftMessageUpdated(int result,
                String accountEmail, String draftId, boolean saved) {

        }

        @Override
        public void onDraftDeleted(int result, String messageId) {

        }

        @Override
        public void onTemplatesReceived(int result, String folderId,
                List<Template> templates) {

        }

        @Override
        public void onTemplateFoldersReceived(int result, List<TemplateFolder> response) {

        }

        @Override
        public void onTemplateReceived(int result, Template template) {

        }

        @Override
        public void onCalendarsReceived(int result,
                List<com.garnelin.cirrusinsight.crm.database.Calendar> calendars) {

        }

        @Override
        public void onActionItemsReceived(int result, List<ActionItem> actionItems) {

        }

        @Override
        public void onActionItemsCountReceived(int result, int actionItemCount) {

        }

        @Override
        public void onActionItemsFiltersReceived(
                int result, String filterName,
                List<ActionItemsFilter> actionItemsFilters) {

        }

        @Override
        public void onActionItemsFiltersUpdated(int result, String filterName) {

        }

        @Override
        public void onOutcomeReceived(int result, int outcomeId, Outcome outcome) {

        }

        @Override
        public void onOutcomesReceived(int result, List<Outcome> outcomes) {

        }

        @Override
        public void onFlightsReceived(int result, String personId, List<Flight> flights) {

        }

        @Override
        public void onSnapshotReceived(int result,
                Snapshot snapshot) {

        }

        @Override
        public void onSignatureExtracted(int result, String recordType, String email,
                JSONObject contactInfo) {

        }

        @Override
        public void onStepReceived(int result, int flightPlanId, String personId,
                String whatId, Step step) {

        }

        @Override
        public void onStepsReceived(int result, int flightPlanId, String personId,
                String whatId, List<Step> steps) {

        }

        @Override
        public void onMxlookupComplete(int result, String hostType) {

        }

        @Override
        public void onFlightPlanReceived(int result, FlightPlan flightPlan) {

        }

        @Override
        public void onFlightPlansReceived(int result, List<FlightPlan> flightPlans,
                int limit, int page,
                boolean sortAsc, String sortBy, String startsWith) {
        }

        @Override
        public void onFlightStatusUpdated(int result, int flightId,
                String transition, Flight flight) {

        }

        @Override
        public void onFlightUpdated(int result, int flightId) {

        }

        @Override
        public void onFlightReceived(int result, Flight flight) {

        }

        @Override
        public void onFlightCreated(int result, int flightPlanId, String personId, long startTime,
                String messageId, boolean flightCreated, String errorMessage) {

        }

        @Override
        public void onFlightDataSet(int result, int flightId) {

        }

        @Override
        public void onFlightCountReceived(int result, String personId, int flightCount) {

        }

        @Override
        public void onFlightValidated(int result, String personId, int flightPlanId,
                FlightError flightError) {

        }

        @Override
        public void onPreferencesReceived(int result, Preferences response) {

        }

        @Override
        public void onPreferencesUpdated(int result, String preferenceName) {

        }
    }

    /**
     * Defines the interface to receive broadcasted CRM updates.
     */
    public interface CrmEventListener {

        /**
         * The first int parameter of each callback carries a status code of the kind handleIntent
         * broadcasts, where -1 marks success.
         */
        void onLogOut(int result);

        void onRecordReceived(int result, Record record);

        void onActionItemReceived(int result, int flightId, ActionItem actionItem);

        /**
         * Gets only the list name. The related-list service broadcasts extraListName and no list
         * contents, so an implementation reads the list from elsewhere.
         */
        void onRelatedListReceived(int result, String listName);

        void onRecordUpdated(int result, Record record,
                String errorMessage);

        void onSearchComplete(int result, Search results);

        void onTaskComplete(int result, String recordId);

        void onTaskListReceived(int result, TaskList taskList);

        void onLoggedMessageSent(int result, String messageId, String taskId);

        void onPeopleLookup(int result, List<Person> people);

        void onCallLogged(int result, String taskId);

        void onEmailLogged(int result, String taskId);

        void onTodoLogged(int result, String taskId);

        void onEmailAttachmentLogged(int result,
                String taskId, String filePath);

        void onEmailTrackingEventsReceived(int result,
                List<EmailTrackingEvent> trackingEvents, int emailTrackingType,
                int pageNumber, boolean hasMore);

        void onEmailTrackingEventsSummaryReceived(int result,
                int trackedEvents, int openEventCount, int clickEventCount,
                int replyEventCount);

        void onEmailTrackingReceived(int result,
                EmailTracking emailTracking);

        void onAppVersionReceived(int result, int appVersion);

        /**
         * The status code is named status here, and result is the boolean outcome of the request.
         */
        void onEmailTrackingSent(int status, boolean result);

        void onLoginVerified(int result);

        void onCrmServiceError(int result, String debugMessage);

        void onCacheRefreshed(int result);

        void onPlanReceived(int result, Plan plan);

        void onAccountInfoReceived(int result, AccountInfo accountInfo);

        void onConfigReceived(int result, ConfigItem config);

        /**
         * recordTypeId identifies which request the layout answers, since several layout requests
         * can be in flight at once.
         */
        void onLayoutReceived(int result,
                String recordTypeId, ConfigLayout configLayout);

        /**
         * type, days and pageNumber echo the request parameters, which the tracking-history
         * service sends back even when offline.
         */
        void onEmailTrackingHistoryReceived(int result,
                List<EmailTracking> emailTracking, int type, int days,
                int pageNumber, boolean hasMore);

        void onDeviceRegistered(int result);

        void onChartDataReceived(int result,
                String chartType, String recordId, int days, ChartData chartData);

        void onEmailTrackingHistorySummaryReceived(int result,
                int totalCount, int opencount, int clickcount, int replyCount);

        /**
         * layoutId may carry the ci__ats suffix for task-chooser layouts, matching how they are
         * stored.
         */
        void onLayoutUpdated(int result,
                String objectName, String layoutId, ConfigLayout configLayout);

        void onRecordMenuUpdated(int result, RecordMenu response);

        void onRecordMenuReceived(int result, RecordMenu response);

        void onCallIntentReceived(int result, String recordId, String recordType);

        void onCallIntentCleared(int result);

        void onAuthInfoReceived(int result, JSONObject auths);

        void onAuthenticationComplete(int result, String platform, String accountName,
                String scope);

        void onInboxAppAuthorized(int result, String inboxAppId, String inboxAppUrl,
                String inboxAppCookie);

        void onDefaultRecordReceived(int result, String whoId, String recordName,
                String recordType, String recordId,
                String recordLabel);

        void onTokenValidated(int result, AuthAccount response);

        /**
         * Every query parameter comes back with the table so a listener can match it to its
         * request.
         */
        void onFlightPlansAnalyticsReceived(int result, Table table,
                String metric, int outcomeId, String includeEvents,
                long startTime, long endTime, String sortBy, String sortDir,
                int limit, int pageNumber);

        void onMessageStatusReceived(int result, String accountEmail, String messageId,
                MessageStatus messageStatus);

        /**
         * draftId and messageId are the values reconciled by the draft service, not necessarily
         * the ones requested.
         */
        void onDraftReceived(int result, String draftId, String messageId,
                Draft draft, Flight flight);

        void onDraftUpdated(int result, String messageId, Draft draft);

        void onDraftMessageUpdated(int result,
                String accountEmail, String draftId, boolean saved);

        void onDraftDeleted(int result, String messageId);

        void onTemplatesReceived(int result, String folderId,
                List<Template> templates);

        void onTemplateFoldersReceived(int result,
                List<TemplateFolder> templateFolders);

        void onTemplateReceived(int result, Template template);

        void onCalendarsReceived(int result,
                List<com.garnelin.cirrusinsight.crm.database.Calendar> calendars);

        void onActionItemsReceived(int result, List<ActionItem> actionItems);

        void onActionItemsCountReceived(int result, int actionItemCount);

        void onActionItemsFiltersReceived(
                int result, String filterName,
                List<ActionItemsFilter> actionItemsFilters);

        void onActionItemsFiltersUpdated(int result, String filterName);

        void onOutcomesReceived(int result, List<Outcome> outcomes);

        void onOutcomeReceived(int result, int outcomeId, Outcome outcome);

        void onFlightsReceived(int result, String personId, List<Flight> flights);

        void onFlightPlansReceived(int result, List<FlightPlan> flightPlan,
                int limit, int page,
                boolean sortAsc, String sortBy, String startsWith);

        void onFlightPlanReceived(int result, FlightPlan flightPlan);

        void onSnapshotReceived(int result, Snapshot snapshot);

        void onStepReceived(int result, int flightPlanId, String personId,
                String whatId, Step step);

        void onStepsReceived(int result, int flightPlanId, String personId,
                String whatId, List<Step> steps);

        void onMxlookupComplete(int result, String hostType);

        void onFlightStatusUpdated(int result, int flightId, String transition,
                Flight flight);

        void onFlightUpdated(int result, int flightId);

        void onFlightReceived(int result, Flight flight);

        /**
         * flightCreated is false when the server returned validation data, and errorMessage then
         * holds its msg.
         */
        void onFlightCreated(int result, int flightPlanId, String personId,
                long startTime, String messageId, boolean flightCreated,
                String errorMessage);

        void onFlightDataSet(int result, int flightId);

        void onFlightCountReceived(int result, String personId, int flightCount);

        void onSignatureExtracted(int result, String recordType, String email, JSONObject object);

        /**
         * Receives at most one error: the first one reported by validation, or null when there is
         * none.
         */
        void onFlightValidated(int result, String personId, int flightPlanId,
                FlightError currentFlightError);

        void onPreferencesReceived(int result, Preferences preferences);

        void onPreferencesUpdated(int result, String preferenceName);
    }
}
