package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.garnelin.cirrusinsight.crm.CookieStore;
import com.garnelin.cirrusinsight.crm.CrmClient;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.PlanPermissionChecker;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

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

    private CrmStandIn() {
    }

    static Application signIn() throws Exception {
        if (server == null) {
            server = CrmServer.start(0);
            CrmServer.trustStandInCertificate();
        }
        server.reset();
        FakeAndroidKeyStore.install();
        // the singletons keep the first context they see; each test has a new application
        MailJobs.clear(CrmClient.class, "instance");
        MailJobs.clear(CookieStore.class, "instance");
        MailJobs.clear(PlanPermissionChecker.class, "instance");
        MailJobs.clear(CrmDatabaseManager.class, "mInstance");
        MailJobs.clear(DatabaseManager.class, "mInstance");
        MailJobs.clear(AppPreferences.class, "instance");
        MailJobs.clearQueue();
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance(app).putInt2("crmServerType", 3)
                .putString2("crmServerOtherAuthority", server.getAuthority()).commit2();
        Uri redirect = Uri.parse(server.signIn("/sfdcLogin", "dana.reyes@northwind.example", "standin-pass"));
        assertEquals(16, CrmServiceTask.queryHost(app, redirect.getHost(), redirect.getQuery()));
        CrmServiceTask.requestRefresh(app);
        CrmServiceTask.requestAccountSetup(app);
        MailJobs.run();
        server.requests().clear();
        return app;
    }

    /** Runs the CRM work the screens enqueued and delivers its results. */
    static void run() throws Exception {
        MailJobs.run();
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The message of the latest dialog still on screen, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
