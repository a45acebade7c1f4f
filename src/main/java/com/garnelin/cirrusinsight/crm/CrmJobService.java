package com.garnelin.cirrusinsight.crm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * JobIntentService that performs CRM actions.
 * This class starts the intended action based on the passed in <code>Intent</code> extras.
 */
public class CrmJobService extends JobIntentService {
    private static final String TAG = CrmJobService.class.getSimpleName();

    /**
     * Convenience method to enqueue work in to the JobScheduler.
     *
     * @param intent Intent to pass parameters to onHandleWork() to process when the JobService is
     *               started
     */
    static void enqueueJob(Context context, Intent intent) {
        // JobIntentService needs the same job id every time for a given service class. All CRM
        // work therefore shares id 2000 and runs one item at a time.
        enqueueWork(context,
                CrmJobService.class,
                2000,
                intent);
    }

    /**
     * Convenience method to start syncing CRM data.
     * @param object the object name to sync, or null
     */
    public static void startObjectSync(Context context, String object) {
        Intent intent = new Intent(context, CrmJobService.class);
        // Type 1 is an object sync. When no object is given, keyObject is left out entirely rather
        // than stored as null.
        intent.putExtra("extraServiceType", 1);
        if (object != null) {
            intent.putExtra("keyObject", object);
        }
        enqueueJob(context, intent);
    }

    /**
     * Convenience method to schedule routine background sync.
     */
    public static void startBackgroundSync(Context context) {
        Intent intent = new Intent(context, CrmJobService.class);
        intent.putExtra("extraServiceType", 4);
        enqueueJob(context, intent);
    }

    /**
     * Convenience method to schedule a deferred sync.
     */
    public static void startDeferredSync(Context context) {
        Intent intent = new Intent(context, CrmJobService.class);
        intent.putExtra("extraServiceType", 25);
        enqueueJob(context, intent);
    }

    static void startDefaultSync(Context context) {
        // A null object means keyObject is not set, so the sync is not limited to one object.
        startObjectSync(context, null);
    }

    @SuppressWarnings("unused")
    protected static void startBackgroundSyncNow(Context context) {
        startBackgroundSync(context);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // extras is null when the intent carries none, and it is passed on as is.
        Bundle extras = intent.getExtras();
        CrmHelper.handleIntent(this,
                intent,
                extras);
    }
}
