package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.garnelin.cirrusinsight.crm.CookieStore;
import com.garnelin.cirrusinsight.crm.CrmClient;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.PlanPermissionChecker;
import com.garnelin.cirrusinsight.crm.database.ActionItem;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.mail.MailJobs;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.crm.CrmServer;
import unnamed.AppPreferences;
import unnamed.FakeAndroidKeyStore;
import unnamed.LocalBroadcasts;

/** Flight plans under the stand-in CRM server's unpaid plan: the app's own gate is the result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FlightPlansJobsTest {
    private static CrmServer server;
    private Application app;
    /** CRM service results as "serviceType:status". */
    private final List<String> crm = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = CrmServer.start(0);
        CrmServer.trustStandInCertificate();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() throws Exception {
        FakeAndroidKeyStore.install();
        server.reset();
        MailJobs.clear(CrmClient.class, "instance");
        MailJobs.clear(CookieStore.class, "instance");
        MailJobs.clear(PlanPermissionChecker.class, "instance");
        MailJobs.clear(CrmDatabaseManager.class, "mInstance");
        MailJobs.clear(AppPreferences.class, "instance");
        MailJobs.clearQueue();
        app = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance(app).putInt2("crmServerType", 3)
                .putString2("crmServerOtherAuthority", server.getAuthority()).commit2();
        LocalBroadcasts.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                crm.add(i.getIntExtra("extraServiceType", 0) + ":" + i.getIntExtra("extraStatus", 0));
            }
        }, new IntentFilter("com.garnelin.cirrusinsight.action.CRM_SERVICE_COMPLETED"));
        // what CrmSignInActivity does with the browser's redirect
        Uri redirect = Uri.parse(server.signIn("/sfdcLogin", "dana.reyes@northwind.example", "standin-pass"));
        CrmServiceTask.queryHost(app, redirect.getHost(), redirect.getQuery());
        CrmServiceTask.requestRefresh(app);
        CrmServiceTask.requestAccountSetup(app);
        MailJobs.run();
        crm.clear();
    }

    private Activity start(Class<? extends Activity> type, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        MailJobs.run();
        return activity;
    }

    @Test
    public void explore() throws Exception {
        System.out.println("FP perm " + CrmHelper.getPermissionValue(app, Plan.Permission.FLIGHT_PLANS)
                + " sf " + CrmHelper.getPermissionValue(app, Plan.Permission.SALESFORCE)
                + " insight " + CrmHelper.isInsightSession(app));
        ActionItem item = new ActionItem("{\"actionType\":\"call\",\"flightId\":101,\"flightPlanId\":1,"
                + "\"stepId\":12,\"personId\":\"003000000000003AAA\",\"person\":{\"name\":\"Maya\"}}");
        Person person = new Person();
        ArrayList<Person> people = new ArrayList<>();
        Object[][] screens = {
            {FlightPlansActivity.class, new Intent()},
            {ActionItemsFiltersActivity.class, new Intent()},
            {FlightPlansToDoActivity.class, new Intent().putExtra("extraActionItem", item)},
            {FlightPlansCallActivity.class, new Intent().putExtra("extraActionItem", item)},
            {FlightPlansOutcomeActivity.class, new Intent()},
            {FlightPlansOutcomeDetailsActivity.class, new Intent().putExtra("extraOutcomeId", 1)
                    .putExtra("extraOutcomeName", "Won").putExtra("extraNumberOfDays", 30)},
            {FlightPlansOverviewActivity.class, new Intent().putExtra("extraFlightPlanId", 1)
                    .putExtra("extraFlightPlanName", "New customer onboarding")},
            {ValidateFlightActivity.class, new Intent().putExtra("extraPersonId", "003000000000003AAA")
                    .putExtra("extraFlightPlanId", 1)},
        };
        for (Object[] s : screens) {
            crm.clear();
            try {
                start((Class<? extends Activity>) s[0], (Intent) s[1]);
                System.out.println("FP " + ((Class<?>) s[0]).getSimpleName() + " " + crm);
            } catch (Throwable t) {
                System.out.println("FP " + ((Class<?>) s[0]).getSimpleName() + " FAILED " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
