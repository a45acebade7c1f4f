package com.garnelin.cirrusinsight.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.mail.database.DatabaseManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import unnamed.FakeAndroidKeyStore;
import unnamed.LocalBroadcasts;

/**
 * Runs the work that the app enqueues for its job services (MailJobService, OAuth2TokenJobService,
 * CrmJobService ...) the way the system would, one item at a time, and keeps the results the mail
 * layer broadcasts as "serviceType:status". Use with @Config(shadows = MailJobs.class).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class MailJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Intent> queue = new ArrayList<>();
    static final List<String> results = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queue) {
            queue.add(work.getIntent());
        }
        return super.enqueue(job, work);
    }

    /** A fresh database and no mail clients left from another test; results are recorded. */
    static void reset(Context context) throws Exception {
        FakeAndroidKeyStore.install();
        clear(DatabaseManager.class, "mInstance");
        clear(MailTask.ClientRegistry.class, "instance");
        clearQueue();
        results.clear();
        LocalBroadcasts.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getIntExtra("CirrusInsightServiceType", 0) + ":" + intent.getIntExtra("status", -1));
            }
        }, new IntentFilter("intent.action.MAIL_SERVICE_COMPLETED"));
    }

    /** No work and no local receivers left from another test. */
    public static void clearQueue() throws Exception {
        clear(LocalBroadcastManager.class, "mInstance");
        // JobIntentService keeps each service's enqueuer, with the JobScheduler of an earlier test
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        synchronized (queue) {
            queue.clear();
        }
    }

    public static void clear(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs everything enqueued, including work that running it enqueues. */
    public static void run() throws Exception {
        Map<String, JobIntentService> services = new HashMap<>();
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        while (true) {
            Intent next;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    break;
                }
                next = queue.remove(0);
            }
            String name = next.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(JobIntentService.class)).create().get());
            }
            handle.invoke(services.get(name), next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
