package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.crm.CookieStore;
import com.garnelin.cirrusinsight.crm.CrmClient;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.PlanPermissionChecker;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.crm.CrmServer;
import unnamed.AppPreferences;
import unnamed.FakeAndroidKeyStore;

/**
 * The stand-in CRM server (one for the test JVM) with Dana signed in the way CrmSignInActivity
 * does it: the browser's redirect into queryHost, then refresh (plan) and account setup. The
 * screens' tests use it with @Config(shadows = MailJobs.class) and the JDK's TLS.
 */
final class CrmStandIn {
    static CrmServer server;
    /** The CRM results broadcast since sign-in, as "serviceType:status" (-1 done, 2 refused by the plan). */
    static final List<String> results = new ArrayList<>();

    private CrmStandIn() {
    }

    /** The stand-in with its seed data, the app pointed at it ("Custom server"), nobody signed in. */
    static Application start() throws Exception {
        if (server == null) {
            server = CrmServer.start(0);
            CrmServer.trustStandInCertificate();
        }
        server.reset();
        FakeAndroidKeyStore.install();
        // the singletons keep the first context they see; each test has a new application
        MailJobs.clearQueue();
        MailJobs.clear(CrmClient.class, "instance");
        MailJobs.clear(CookieStore.class, "instance");
        MailJobs.clear(PlanPermissionChecker.class, "instance");
        MailJobs.clear(CrmDatabaseManager.class, "mInstance");
        MailJobs.clear(DatabaseManager.class, "mInstance");
        MailJobs.clear(AppPreferences.class, "instance");
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance(app).putInt("crmServerType", 3)
                .putString("crmServerOtherAuthority", server.getAuthority()).commit();
        return app;
    }

    static Application signIn() throws Exception {
        return signIn("dana.reyes@northwind.example");
    }

    /** The stand-in with this seed user signed in. */
    static Application signIn(String user) throws Exception {
        Application app = start();
        Uri redirect = Uri.parse(server.signIn("/sfdcLogin", user, "standin-pass"));
        assertEquals(16, CrmServiceTask.queryHost(app, redirect.getHost(), redirect.getQuery()));
        CrmServiceTask.requestRefresh(app);
        CrmServiceTask.requestAccountSetup(app);
        MailJobs.run();
        server.requests().clear();
        results.clear();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("extraServiceType", 0) + ":" + intent.getIntExtra("extraStatus", 0));
            }
        }, new IntentFilter("com.garnelin.cirrusinsight.action.CRM_SERVICE_COMPLETED"));
        return app;
    }

    /** Runs the CRM work the screens enqueued and delivers its results. */
    static void run() throws Exception {
        MailJobs.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app's work until done holds (10 s at most): mail tasks run on a thread of their own. */
    static void await(BooleanSupplier done) throws Exception {
        await(10000, done);
    }

    static void await(long millis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run();
            Thread.sleep(5);
        }
    }

    /** The services that reached the stand-in, as "METHOD name" (path after /services/). */
    static List<String> services() {
        List<String> names = new ArrayList<>();
        for (String request : server.requests()) {
            String path = request.replaceFirst("\\?.*", "");
            names.add(path.replaceFirst("/services/", ""));
        }
        return names;
    }

    /** The messages of the dialogs shown so far, oldest first. */
    static List<String> dialogs() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            messages.add(message == null ? null : message.getText().toString());
        }
        return messages;
    }

    /** A screen of the app's to start others from. */
    static Activity host() {
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    static String upsell(String feature) {
        return feature + " is not included in your plan. Upgrade your plan to use it.";
    }

    /** An IMAP mail account with an inbox, as the mail sign-in leaves it. */
    static long mailAccount(Application app) {
        DatabaseManager db = DatabaseManager.getInstance(app);
        EmailAccount account = new EmailAccount();
        account.setEmail("dana.reyes@northwind.example");
        account.setAccountType(EmailAccount.AccountType.IMAP);
        db.addEmailAccount(account);
        long id = db.getEmailAccount("dana.reyes@northwind.example").getId();
        db.addFolder(id, EmailFolder.FOLDER_TYPE_INBOX, "Inbox");
        return id;
    }

    /** The first view under root (laid out at phone size) showing text, or null. */
    static View find(View root, String text) {
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row or button that shows text. */
    static void click(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
