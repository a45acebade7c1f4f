/*
 * Drives CRM requests end to end against a local CrmServer over TLS and checks both what the
 * registered receiver reports and what the CRM database keeps. The server starts once per class on
 * a free port and is reset before each test. setUp also clears cached singletons and the job
 * queue, points the app at the server's authority, and registers a CrmServiceReceiver whose
 * adapter appends every callback to told. Each test signs in, queues requests through
 * CrmServiceTask, and calls MailJobs.run() before asserting on told, the database or the client.
 */
package com.garnelin.cirrusinsight.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.Search;
import com.garnelin.cirrusinsight.mail.MailJobs;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.crm.CrmServer;
import unnamed.AppPreferences;
import unnamed.FakeAndroidKeyStore;

/**
 * CRM requests (CrmServiceTask -> CrmJobService -> CrmHelper -> CrmClient -> CrmServiceReceiver)
 * against the stand-in CRM server, whose plan grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class CrmServiceTaskTest {
    /**
     * Record id asked for in the gated test; after the refused request, nothing may be stored
     * under it.
     */
    private static final String ACCOUNT = "001000000000001AAA";
    private static CrmServer server;
    private Application app;
    private CrmDatabaseManager db;
    /** What the listener was told, as "callback status [detail]". */
    private final List<String> told = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server choose a free port, so setUp later takes the address from
        // getAuthority() rather than a fixed value.
        server = CrmServer.start(0);
        CrmServer.trustStandInCertificate();
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after the last test, matching the single start.
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Installed first, before the database manager and preferences are created further down.
        FakeAndroidKeyStore.install();
        // Clears server state from an earlier test, such as sessions expired by expireSessions, so
        // every test starts from the same server.
        server.reset();
        // the singletons keep the first context they see; each test has a new application
        MailJobs.clear(CrmClient.class, "instance");
        MailJobs.clear(CookieStore.class, "instance");
        MailJobs.clear(PlanPermissionChecker.class, "instance");
        MailJobs.clear(CrmDatabaseManager.class, "mInstance");
        MailJobs.clear(AppPreferences.class, "instance");
        // Drops jobs left queued by an earlier test, so MailJobs.run() runs only this test's
        // requests.
        MailJobs.clearQueue();
        app = RuntimeEnvironment.getApplication();
        // Kept for the assertions on stored preferences, plan and records.
        db = CrmDatabaseManager.getInstance(app);
        // developer setting "Custom server"
        AppPreferences.getInstance(app).putInt("crmServerType", 3)
                .putString("crmServerOtherAuthority", server.getAuthority()).commit();
        // Registered before any request, so no callback is lost; the search callback also appends
        // the result count, e.g. status -1 with one hit gives "search -1 1".
        CrmHelper.registerReceiver(app, new CrmServiceReceiver(new CrmHelper.CrmEventAdapter() {
            @Override public void onCrmServiceError(int status, String message) { told.add("error " + status); }
            @Override public void onAccountInfoReceived(int status, AccountInfo info) { told.add("accountInfo " + status); }
            @Override public void onSearchComplete(int status, Search search) { told.add("search " + status + " " + search.getCount()); }
            @Override public void onRecordReceived(int status, Record record) { told.add("record " + status); }
        }));
    }

    /** The browser sign-in ends in the app's redirect (CrmSignInActivity hands it to queryHost). */
    private void signIn() throws Exception {
        // signIn returns the redirect URI that the app would receive; its host and query are
        // passed on exactly as they arrive.
        Uri redirect = Uri.parse(server.signIn("/sfdcLogin", "dana.reyes@northwind.example", "standin-pass"));
        // The call must return 16, yet loadAccountInfo is still null at this point, because the
        // account info is stored only when the queued jobs run.
        assertEquals(16, CrmServiceTask.queryHost(app, redirect.getHost(), redirect.getQuery()));
        assertNull(CrmServiceTask.loadAccountInfo(app));
        // Running the queue here yields the single "accountInfo -1" entry that the first test
        // expects in told.
        MailJobs.run();
    }

    @Test
    public void signInStoresSessionAndAccountInfo() throws Exception {
        signIn();
        assertTrue(CrmHelper.isSignedIn(app));
        // Exactly one entry, so sign-in produces no other callback.
        assertEquals("[accountInfo -1]", told.toString());
        AccountInfo info = CrmServiceTask.getAccountInfo(app);
        assertEquals("dana.reyes@northwind.example", info.getEmail());
        assertEquals("insight", info.getSessionType());
    }

    /** Preferences and search need no plan permission (CrmHelper.hasServicePermission). */
    @Test
    public void ungatedRequestsComeBackFromTheServer() throws Exception {
        signIn();
        CrmServiceTask.fetchPreferences(app);
        // One query term, with the results capped at 10; the adapter records the count, which must
        // be 1.
        CrmServiceTask.requestSearchQueries(app, new String[] {"Blue Harbor"}, "account", 1, 10, null, null);
        MailJobs.run();
        Preferences prefs = db.getPreferences();
        assertEquals("google", prefs.getPlatform());
        assertEquals("005000000000001AAA", prefs.getUserId());
        assertTrue(told.toString(), told.contains("search -1 1"));
        // the answers said "account info unchanged": the client keeps the one it has
        assertEquals("dana.reyes@northwind.example", CrmClient.getInstance(app).getAccountInfo().getEmail());
    }

    @Test
    public void gatedRequestIsRefusedUnderTheUnpaidPlan() throws Exception {
        signIn();
        // Both requests are queued before a single run; the plan read afterwards has mobile status
        // EXPIRED and the SALESFORCE permission reads UPSELL.
        CrmServiceTask.requestRefresh(app);
        CrmServiceTask.requestRecordDetails(app, ACCOUNT);
        MailJobs.run();
        assertEquals(Plan.MobileStatus.EXPIRED, db.getPlan().getMobileStatus());
        assertEquals(Plan.PermissionValue.UPSELL, CrmHelper.getPermissionValue(app, Plan.Permission.SALESFORCE));
        // The record request is answered with status 2 and no record is written.
        assertTrue(told.toString(), told.contains("record 2"));
        assertNull(db.getRecord(ACCOUNT));
    }

    @Test
    public void expiredSessionReachesTheListener() throws Exception {
        signIn();
        // Expired after sign-in, so the next queued request fails and told must gain "error 1104".
        server.expireSessions();
        CrmServiceTask.requestAccountSetup(app);
        MailJobs.run();
        assertTrue(told.toString(), told.contains("error 1104"));
    }
}
