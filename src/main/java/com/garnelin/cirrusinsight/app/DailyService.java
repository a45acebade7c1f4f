/*
 * Runs a once-per-day job whenever the service is started. onStartCommand asks isEligible, which
 * compares the time now with a next-allowed time kept in AppPreferences and, once that time has
 * passed, moves it to the next local midnight. The job then logs account counts to analytics and
 * requests a token refresh through CrmServiceTask. A CrmServiceReceiver registered in onCreate and
 * removed in onDestroy feeds CRM events to CrmServiceListener, which may broadcast an in-app
 * update request and then stops the service.
 */
package com.garnelin.cirrusinsight.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.util.Calendar;
import java.util.GregorianCalendar;

import unnamed.AccountAuthChecker;
import unnamed.AnalyticsManager;
import unnamed.AppPreferences;

public class DailyService extends Service {

    /**
     * Every call reaches onStartCommand, and isEligible turns away all but the first run of each
     * day.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, DailyService.class);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, DailyService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log("onCreate");

        // This registration is paired with the unregister call in onDestroy, so the receiver lives
        // only as long as this service instance.
        mCrmServiceReceiver = new CrmServiceReceiver(new CrmServiceListener());
        CrmHelper.registerReceiver(this, mCrmServiceReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        log("onDestroy");

        CrmHelper.unregisterReceiver(this, mCrmServiceReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand: startId=" + startId);

        // The eligible path does not stop the service here; in the shown code it stops when
        // onAppVersionReceived arrives.
        if (isEligible()) {
            /*
             * These activities are performed at most once per calendar day;
             * otherwise the service stops itself.
             */
            logActiveUse();
            CrmServiceTask.requestTokenRefresh(this);
        } else {
            stopSelf();
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed until another start call comes in.
        return START_NOT_STICKY;
    }

    private boolean isEligible() {
        // For example, a run at 15:00 stores 00:00 of the next day. A start at 23:00 then finds
        // now is not after that time and returns false, while a start at 00:10 passes and stores
        // the midnight after that.
        long time = AppPreferences.getInstance(this).getActiveUseEventTime();
        Calendar calendar = GregorianCalendar.getInstance();
        boolean isEligible = calendar.getTimeInMillis() > time;

        if (isEligible) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            time = calendar.getTimeInMillis();

            // commit() writes synchronously, before the daily work in onStartCommand runs.
            AppPreferences.getInstance(this).setActiveUseEventTime(time).commit();
        }

        return isEligible;
    }

    private void logActiveUse() {
        /*
         * Count ActiveSync accounts and other email accounts, then log them.
         */
        int exch = 0;
        int email = 0;

        // Types without a case here, such as MICROSOFT_GRAPH_API, count in neither total. Two
        // ACTIVESYNC accounts and one IMAP account log (2, 1).
        for (EmailAccount acct : AccountAuthChecker.getAccounts(this)) {
            switch (acct.getType()) {
                case ACTIVESYNC:
                    exch++;
                    break;
                case GMAIL_API:
                case IMAP:
                case OAUTH:
                    email++;
                    break;
            }
        }

        AnalyticsManager.getInstance(this).logActiveUse(exch, email);
    }

    private static void log(String msg) {
    }

    private class CrmServiceListener extends CrmHelper.CrmEventAdapter {

        @Override
        public void onAppVersionReceived(int resultCode, int version) {
            log("onAppVersionReceived: status = " + resultCode + ", versionCode = " + version);

            // The broadcast is sent only for result code -1 with a version above 321. stopSelf
            // runs whatever the result, so the service ends after every version reply.
            if (resultCode == -1 &&
                    version > 321) {
                Intent intent = new Intent("com.garnelin.cirrusinsight.intent.action.UPDATE_APP");
                LocalBroadcastManager.getInstance(DailyService.this).sendBroadcast(intent);
            }

            stopSelf();
        }
    }

    private CrmServiceReceiver mCrmServiceReceiver;
    private static final String TAG = DailyService.class.getSimpleName();
}
