/*
 * Watches the phone's call state so that, once a call to a given number ends, the log-call screen
 * opens with that call's details. The static starters build a LogCallInfo, optionally from a CRM
 * record, and start the service only when the create-records permission is on; onStartCommand
 * keeps it in callInfo. onCreate registers CallStateListener with TelephonyManager. The listener
 * stops the service when a reported number differs from callInfo's, and on idle after off-hook it
 * launches LogCallActivity and stops. onDestroy unregisters the listener.
 */
package com.garnelin.cirrusinsight.crm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.garnelin.cirrusinsight.crm.database.LogCallInfo;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.ui.LogCallActivity;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PermissionUtils;

/**
 * Service to monitor in-bound and out-bound call states.
 */
public class CrmLogCallService extends Service {
    private CallStateListener callStateListener;
    private LogCallInfo callInfo;

    /**
     * Does nothing unless the CREATE_RECORDS permission value is ON; the info travels as a
     * Serializable extra that onStartCommand reads back.
     */
    public static void startLogCall(Context context, LogCallInfo callInfo) {
        if (CrmHelper.getPermissionValue(context,
                Plan.Permission.CREATE_RECORDS) == Plan.PermissionValue.ON) {
            Intent intent = new Intent(context, CrmLogCallService.class);
            intent.putExtra("keyLogCallInfo", callInfo);
            context.startService(intent);
        }
    }

    /**
     * A null record logs nothing. The Account field is parsed as JSON: Id gives the account id and
     * fields.Name the account name. org.json's optString yields an empty string for a missing key,
     * while a parse failure leaves both null and the call is still logged. The start time is taken
     * now.
     */
    public static void startLogCallForRecord(Context context, String numberCalled, Record record) {
        if (record != null) {
            String recordId = record.getRecordId();
            String name = record.getName();
            String accountId = null;
            String accountName = null;

            String accountField = record.getFieldValue("Account");
            if (accountField != null) {
                try {
                    JSONObject json = new JSONObject(accountField);
                    accountId = json.optString("Id");
                    JSONObject fields = json.optJSONObject("fields");
                    if (fields != null) {
                        accountName = fields.optString("Name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            LogCallInfo callInfo = new LogCallInfo(
                    recordId,
                    name,
                    numberCalled,
                    accountId,
                    accountName,
                    System.currentTimeMillis());
            startLogCall(context, callInfo);
        }
    }

    private void launchLogCallActivity() {
        Intent intent = new Intent(this, LogCallActivity.class);
        intent.putExtra("extraLogCallInfo", callInfo);
        // A service is not an activity, so starting an activity from it requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        callStateListener = new CallStateListener();
        // Without the read-phone-state permission the listener is never registered, so nothing in
        // this class calls stopSelf.
        if (PermissionUtils.hasReadPhoneStatePermission(this)) {
            TelephonyManager telephonyManager
                    = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(callStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (PermissionUtils.hasReadPhoneStatePermission(this)) {
            TelephonyManager telephonyManager
                    = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        callInfo = (LogCallInfo) intent.getSerializableExtra("keyLogCallInfo");
        // Not sticky: if the process is killed the service is not recreated, so the stored
        // callInfo is lost.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class CallStateListener extends PhoneStateListener {

        /**
         * Set once the call goes off-hook. An idle state counts as the call's end only after this,
         * so an idle report before the call starts is ignored.
         */
        private boolean offHook;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (incomingNumber.isEmpty()) {
                return; // ignore calls without a number
            }

            // Stop when the call is not with the number being logged
            if (!PhoneNumberUtils.compare(getApplicationContext(),
                    callInfo.getNumber(),
                    incomingNumber)) {
                // stopSelf does not return, so leave here and skip the switch below.
                stopSelf();
                return;
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (offHook) {
                        launchLogCallActivity();
                        stopSelf();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    offHook = true;
                    break;
            }
        }
    }
}
