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

import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.auth.ImapCredentials;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.icegreen.greenmail.util.GreenMail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.FakeAndroidKeyStore;

/**
 * Runs the work that the app enqueues for its job services (MailJobService, OAuth2TokenJobService,
 * CrmJobService ...) the way the system would, one item at a time, and keeps the results the mail
 * layer broadcasts as "serviceType:status". Use with @Config(shadows = MailJobs.class).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class MailJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Intent> queue = new ArrayList<>();
    static final List<String> results = new ArrayList<>();
    private static ExecutorService tasks;

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queue) {
            queue.add(work.getIntent());
        }
        return super.enqueue(job, work);
    }

    /** A fresh database and no mail clients left from another test; results are recorded. */
    public static void reset(Context context) throws Exception {
        FakeAndroidKeyStore.install();
        clearQueue();
        clear(DatabaseManager.class, "mInstance");
        results.clear();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getIntExtra("CirrusInsightServiceType", 0) + ":" + intent.getIntExtra("status", -1));
            }
        }, new IntentFilter("intent.action.MAIL_SERVICE_COMPLETED"));
    }

    /** No work, mail clients or local receivers left from another test. */
    public static void clearQueue() throws Exception {
        // an earlier test's mail tasks and loaders are stopped: they would set the singletons again
        // and hold up this test's tasks, which the app runs one at a time
        if (tasks != null) {
            tasks.shutdownNow();
            tasks.awaitTermination(10, TimeUnit.SECONDS);
        }
        tasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        shadowOf(Looper.getMainLooper()).idle(); // what they posted goes to the earlier test's screens
        clear(LocalBroadcastManager.class, "mInstance");
        clear(MailTask.ClientRegistry.class, "instance");
        MailTask.pending = null;
        MailTask.running = false; // an earlier test's folder sync may have left its cancellation on
        // no screen of an earlier test is visible (BaseActivity sets the flag on resume)
        com.garnelin.cirrusinsight.app.Application.activityPaused();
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

    /** Stores an account with these credentials under a new key, as the sign-in does; returns its id. */
    public static long addAccount(Context context, String name, String email, EmailAccount.AccountType type,
                                  Credentials credentials) {
        String uuid = CredentialsManager.generateUuid();
        CredentialsManager.saveCredentials(context, uuid, credentials);
        EmailAccount account = new EmailAccount();
        account.setName(name);
        account.setEmail(email);
        account.setCredentialsKey(uuid);
        account.setAccountType(type);
        DatabaseManager.getInstance(context).addEmailAccount(account);
        return account.getId();
    }

    /**
     * Adds the IMAP account ann@example.com (login ann, password secret) of a GreenMail server as
     * the settings screen does: saves the credentials, validates them (1023), stores the account,
     * then syncs its folders and inbox. Returns the account's id.
     */
    public static long addImapAccount(Context context, GreenMail greenMail) throws Exception {
        ImapCredentials credentials = new ImapCredentials();
        String[][] values = {{"imapIncomingHost", "127.0.0.1"}, {"imapIncomingUsername", "ann"},
            {"imapIncomingPassword", "secret"}, {"imapIncomingPort", "" + greenMail.getImap().getPort()},
            {"imapIncomingUseSsl", "false"}, {"imapOutgoingHost", "127.0.0.1"},
            {"imapOutgoingUsername", "ann"}, {"imapOutgoingPassword", "secret"},
            {"imapOutgoingPort", "" + greenMail.getSmtp().getPort()}, {"imapOutgoingUseSsl", "false"}};
        for (String[] value : values) {
            credentials.setValue(value[0], value[1]);
        }
        String uuid = CredentialsManager.generateUuid();
        CredentialsManager.saveCredentials(context, uuid, credentials);
        MailJobService.registerCredentials(context, uuid, "imap");
        run();

        EmailAccount account = new EmailAccount();
        account.setName("Ann");
        account.setEmail("ann@example.com");
        account.setReplyToAddress("ann@example.com");
        account.setCredentialsKey(uuid);
        account.setAccountType(EmailAccount.AccountType.IMAP);
        account.setPlatform(unnamed.ImapMailClient.getPlatform("127.0.0.1"));
        DatabaseManager.getInstance(context).addEmailAccount(account);
        MailJobService.startAccountSync(context, account.getId());
        MailJobService.fetchFolders(context, account.getId());
        MailJobService.fetchMessageList(context, account.getId(), 1, 1);
        run();
        return account.getId();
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
