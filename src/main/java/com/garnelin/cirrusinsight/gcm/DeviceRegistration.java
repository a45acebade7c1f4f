/*
 * Registers this device's push token with the CRM server once per user and server, and remembers
 * which users have succeeded. register looks up the current account's user id in a
 * SharedPreferences record keyed by the server authority. If the id is absent, it asks Firebase
 * for the token and calls sendDeviceInfo on a new thread. sendDeviceInfo posts a JSON description
 * of the device through CrmClient and turns the reply into a code with toErrorCode. Only the
 * success code -1 leads to saveRegistration, which adds the user id to the stored set.
 */
package com.garnelin.cirrusinsight.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.collection.ArraySet;

import com.garnelin.cirrusinsight.crm.CrmClient;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.CrmServers;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CrashReporter;

/**
 * Handles registration of the device's push token with the server.
 */
public class DeviceRegistration
{
    private static final String logTag = "a";

    /**
     * Reads and interprets the return values from the server.
     * @param info  The server's json response.
     * @return  The error code indicated by the server.
    */
    protected static int toErrorCode(Context ctx, String info)
    {
        // Returns -1 for a 200 reply, 0 for a null reply or an unmapped error status, and a
        // positive code otherwise. Any non-200 reply must carry a responseData object; if it
        // doesn't, getJSONObject throws and the result is 1102, the same as for text that is not
        // JSON. Example: {"statusCode":412,"responseData":{"errorCode":"request_limit_exceeded"}}
        // yields 1106 because the match ignores case. A 409 with any other errorCode stays 0.
        int ret = 0;
        if (info != null)
        {
            try
            {
                JSONObject jsonRet = new JSONObject(info);
                // A missing statusCode reads as 0 and so goes down the error branch.
                int statusCode = jsonRet.optInt("statusCode");

                if (statusCode == 200)
                {
                    ret = -1;
                }
                else
                {
                    String errorCode = jsonRet.getJSONObject("responseData")
                        .optString("errorCode", "");
                    switch (statusCode)
                    {
                        case 401:
                            // A 401 always yields a code: 1103 for the whitelist error, and 1104
                            // for any other or missing errorCode.
                            ret = errorCode.equalsIgnoreCase("NOT_IN_WHITELIST") ? 1103 : 1104;
                            break;
                        case 406:
                            ret = 1002;
                            break;
                        case 409:
                            if (errorCode.equalsIgnoreCase("SFDC_INSTANCE_DOWN"))
                            {
                                ret = 1105;
                            }
                            break;
                        case 412:
                            if (errorCode.equalsIgnoreCase("REQUEST_LIMIT_EXCEEDED"))
                            {
                                ret = 1106;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
            catch (JSONException e)
            {
                ret = 1102;
            }
        }

        return ret;
    }

    /**
     * Grabs the app version code using the package manager.
     * @return  The app's version.
     */
    protected static int getAppVersionCode(Context ctx) {
        try
        {
            PackageInfo pinfo = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0);
            return pinfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Package name not found: " + e);
        }
    }

    /**
     * Each preference key is a server authority, and its value is the set of user ids registered
     * against that server. Returns null when nothing is stored for the key. saveRegistration
     * copies the returned set before adding to it, because a set returned by getStringSet must not
     * be modified.
     */
    protected static Set<String> loadStoredUserIds(Context ctx, String serverUrl)
    {
        SharedPreferences prefs = ctx.getSharedPreferences("com.garnelin.cirrusinsight.gcm.registration",
            Context.MODE_PRIVATE);
        Set<String> userIds;
        try
        {
            userIds = prefs.getStringSet(serverUrl, null);
        }
        catch (ClassCastException e)
        {
            // A value of another type is stored under this key; drop it.
            prefs.edit().remove(serverUrl).commit();
            userIds = null;
        }
        return userIds;
    }

    private static boolean isRegisteredUser(Context ctx)
    {
        CrmDatabaseManager databaseManager = CrmDatabaseManager.getInstance(ctx);
        String userId = databaseManager.getAccountInfo().getUserId();
        // This must be the same key saveRegistration writes under, or a registered user is never
        // recognised.
        final Set<String> userIds = loadStoredUserIds(ctx, CrmServers.getAuthority(ctx));

        return userIds != null && userIds.contains(userId);
    }

    /**
     * Registers with the server if we haven't already done
     * so on this device.  This is done asynchronously by initializing IDs
     * for all required services.
     * @param ctx   Any Android context relative to the app.
     */
    public static void register(final Context ctx)
    {
        try
        {
            // An already-registered user skips the token request, so register can run on every
            // start without resending.
            if (!isRegisteredUser(ctx))
            {
                // No failure listener is attached, so a failed token fetch leaves the device
                // unregistered until register runs again.
                FirebaseInstanceId.getInstance()
                    .getInstanceId().addOnSuccessListener(new OnSuccessListener<com.google.firebase.iid.InstanceIdResult>()
                {
                    @Override
                    public void onSuccess(com.google.firebase.iid.InstanceIdResult instanceIdResult)
                    {
                        final String token = instanceIdResult.getToken();

                        // The success callback runs on the main thread, so the blocking server
                        // call is moved to a new thread. Exceptions thrown inside that thread
                        // never reach the catch below.
                        Thread regThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sendDeviceInfo(ctx, token);
                            }
                        });
                        regThread.start();
                    }
                });
            }
        }
        catch (Exception e)
        {
            CrashReporter.logException(e);
        }
    }

    /**
     * Sends device information and the current device push registration ID to the server.
     * @param ctx           Any Android context relative to the app.
     * @param registrationId The current push registration token.
     */
    protected static void sendDeviceInfo(Context ctx, String registrationId)
    {
        JSONObject deviceInfo;
        try
        {
            int appVersion = getAppVersionCode(ctx);

            deviceInfo = new JSONObject();
            deviceInfo.put("device_id", registrationId);
            deviceInfo.put("appVersion", String.valueOf(appVersion));
            deviceInfo.put("osVersion", Build.VERSION.RELEASE);
            deviceInfo.put("model", Build.MODEL);
            // Uses the raw offset, without daylight saving, truncated to whole hours. UTC-5 gives
            // -18000000 / 3600000 = -5, formatted "-5:00". UTC+5:30 gives 19800000 / 3600000 = 5,
            // formatted "05:00".
            deviceInfo.put("timezone", String.format("%02d:00",
                TimeZone.getDefault().getRawOffset() / (3600 * 1000)));

            String result = CrmClient.getInstance(ctx).registerDevice(deviceInfo.toString());
            // Any result other than -1 leaves the registration unsaved, so the next register call
            // tries again.
            if (toErrorCode(ctx, result) == -1)
            {
                saveRegistration(ctx);
            }
        }
        catch (JSONException e)
        {
            Log.e(logTag, "unable to gather device info");
        }
    }

    protected static void saveRegistration(Context ctx)
    {
        CrmDatabaseManager databaseManager = CrmDatabaseManager.getInstance(ctx);
        String userId = databaseManager.getAccountInfo().getUserId();
        String serverUrl = CrmServers.getAuthority(ctx);
        Log.i(logTag, "registration for " + serverUrl + ", userId = " + userId);
        if (serverUrl != null && userId != null)
        {
            Set<String> userIds = new ArraySet<String>();
            final Set<String> existingUserIds = loadStoredUserIds(ctx, serverUrl);
            // If the user is already stored, userIds stays empty and the write below is skipped.
            // Otherwise the new set is the old ids plus this one, for example {u1} becomes {u1,
            // u2}.
            if (existingUserIds == null || !existingUserIds.contains(userId))
            {
                if (existingUserIds != null)
                {
                    for (String existingUserId : existingUserIds)
                    {
                        userIds.add(existingUserId);
                    }
                }
                userIds.add(userId);
            }
            if (!userIds.isEmpty())
            {
                // commit writes synchronously, so the record is stored before this thread
                // finishes.
                ctx.getSharedPreferences("com.garnelin.cirrusinsight.gcm.registration",
                    Context.MODE_PRIVATE)
                    .edit()
                    .putStringSet(serverUrl, userIds)
                    .commit();
            }
        }
    }
}
