/*
 * Robolectric tests of where the app sends a user at start and of the CRM sign-in from the sign-in
 * screen. launch looks up this package's launcher activity, runs it and reports which screen it
 * started, so the first two tests check the routing for a new user and for a signed-in user with
 * one mail account. Robolectric records started activities but does not start them, so crmSignIn
 * carries the CRM sign-in across three activities by hand and hands each result back itself. The
 * later tests reuse that helper for back-stack, dialog and onboarding checks, and each one begins
 * from CrmStandIn.start() or CrmStandIn.signIn().
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.ImapCredentials;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The start through the launcher, and the CRM sign-in from the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest {

    /** Starts what the launcher starts and returns the screen MainActivity opens. */
    private static ComponentName launch(Application app) throws Exception {
        // Limiting the query to this package keeps resolveActivity from matching launcher
        // activities of any other package the shadow package manager knows.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity returns null when no activity in the package handles the launcher
        // intent, and then this line throws NullPointerException.
        String name = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        // An explicit class name makes the intent handed to the built activity match the one the
        // launcher would deliver.
        launch.setClassName(app, name);
        // Loading the resolved name through Class.forName checks the manifest's choice of entry
        // screen, not a hard-coded class; setup() runs create, start and resume, where the routing
        // happens.
        Activity main = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch)
                .setup().get();
        // getNextStartedActivity removes and returns the first intent the entry screen started; if
        // it started none, this returns null and getComponent throws.
        return shadowOf(main).getNextStartedActivity().getComponent();
    }

    @Test
    public void aNewUserIsSentToSignIn() throws Exception {
        // A state built by start() has no CRM session, so the entry screen must route to
        // SignInActivity.
        assertEquals(SignInActivity.class.getName(), launch(CrmStandIn.start()).getClassName());
    }

    @Test
    public void aSignedInUserWithAMailAccountIsSentToTheMailbox() throws Exception {
        // The mailbox route needs both a CRM session from signIn() and at least one stored mail
        // account, so the test adds an IMAP account before launching.
        Application app = CrmStandIn.signIn();
        EmailAccount account = new EmailAccount();
        account.setEmail("dana.reyes@northwind.example");
        account.setAccountType(EmailAccount.AccountType.IMAP);
        DatabaseManager.getInstance(app).addEmailAccount(account);

        assertEquals(MailActivity.class.getName(), launch(app).getClassName());
    }

    /** The browser opens the stand-in's sign-in page; its redirect comes back to CrmSignInActivity. */
    private static void crmSignIn(Application app, SignInActivity signIn) throws Exception {
        // The shadow package manager has no handler for https pages, so a browser activity with a
        // matching filter is registered to give the sign-in page's view intent somewhere to
        // resolve.
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        signIn.findViewById(R.id.signInButton).performClick();
        // The button starts CrmSignInActivity for a result; request keeps the intent and request
        // code that the result must be matched against later.
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        // Built from the captured intent, since Robolectric never starts that activity itself;
        // setup() makes it open the sign-in page.
        ActivityController<CrmSignInActivity> crm = Robolectric.buildActivity(CrmSignInActivity.class,
                request.intent).setup();
        // The page's path and encoded query are passed on to the server, which returns the
        // redirect a browser would follow after the credentials are accepted.
        Uri page = shadowOf(crm.get()).getNextStartedActivity().getData();
        String redirect = CrmStandIn.server.signIn(page.getPath() + "?" + page.getEncodedQuery(),
                "sam.okafor@northwind.example", "standin-pass");
        // newIntent delivers the redirect as a second intent to the already created activity, as a
        // browser returning to a running screen would.
        crm.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        CrmStandIn.run();
        // Finishing shows the redirect was handled and a result set; the result code is read from
        // it next.
        assertTrue(crm.get().isFinishing());
        // The captured request intent ties the result to the pending request; no data intent is
        // passed.
        shadowOf(signIn).receiveResult(request.intent, shadowOf(crm.get()).getResultCode(), null);
        CrmStandIn.run();
    }

    @Test
    public void crmSignInFromTheSignInScreenStoresTheSession() throws Exception {
        Application app = CrmStandIn.start();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();

        crmSignIn(app, signIn);

        // The session, the account email loaded from storage and the button's label all have to
        // reflect the completed sign-in; the label is the child view with id label inside the
        // button.
        assertTrue(CrmHelper.isSignedIn(app));
        assertEquals("sam.okafor@northwind.example", CrmServiceTask.loadAccountInfo(app).getEmail());
        assertEquals(signIn.getString(R.string.button_crm_sign_in_complete),
                ((TextView) signIn.findViewById(R.id.signInButton).findViewById(R.id.label)).getText().toString());
    }

    /** The call prompt, covered by another screen and shown again, asks for its record again. */
    @Test
    public void theCallPromptShownAgainAsksForItsRecordAgain() throws Exception {
        CrmStandIn.signIn();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.replaceFragment(ClickToCallFragment2.newInstance("003000000000001AAA"), ClickToCallFragment2.LOG_TAG, false);
        CrmStandIn.run();
        // Covering the call prompt with a plain fragment and popping it with
        // popBackStackImmediate, which runs synchronously, makes the prompt show again.
        signIn.replaceFragment(new Fragment(), "other", false);
        signIn.getSupportFragmentManager().popBackStackImmediate();
        CrmStandIn.run();
        // Only results prefixed "13:" are kept; two equal entries mean the record was asked for on
        // the first show and again after the pop.
        assertEquals("[13:2, 13:2]", CrmStandIn.results.stream().filter(r -> r.startsWith("13:"))
                .collect(Collectors.toList()).toString());
    }

    /** Back from the server settings that a failed mail sign-in opens, while they are checked. */
    @Test
    public void backWhileAnAccountIsCheckedLeavesNoProgressUp() throws Exception {
        CrmStandIn.start();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ImapCredentials credentials = new ImapCredentials();
        credentials.setValue("imapIncomingUsername", "ann@example.com");
        // A failed result carrying a username opens the server settings screen, where saving
        // starts the account check.
        signIn.onSignInResult(false, 4, -1, credentials);
        shadowOf(signIn).clickMenuItem(R.id.menu_save);
        // The check shows a progress dialog; it must be up before back is pressed or the test
        // proves nothing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        signIn.onBackPressed();
        // Running the main looper's queued work lets any posted dismissal finish before the
        // dialogs are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Every dialog shown during the test is checked, not only the latest, so a second progress
        // dialog left open would also fail.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /**
     * A new user from the launcher: CRM sign-in, an IMAP account whose server is set on the
     * settings screen that a failed first try opens, the welcome step and the calendar answer;
     * the sign-in screen then returns and the mailbox opens.
     */
    @Test
    public void onboardingEndsInTheMailboxOfTheNewAccount() throws Exception {
        Application app = CrmStandIn.start();
        // Dynamic ports avoid clashes with ports in use; the real ports are read after start and
        // typed into the settings form.
        GreenMail greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()});
        greenMail.start();
        greenMail.setUser("ann@example.com", "ann", "secret");
        // For a new user the entry screen starts sign-in for a result; toSignIn is kept to deliver
        // that result at the end.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult toSignIn = shadowOf(main).getNextStartedActivityForResult();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, toSignIn.intent).setup().get();
        crmSignIn(app, signIn);

        signIn.findViewById(R.id.addEmailAccountButton).performClick();
        ((Spinner) signIn.findViewById(R.id.mailProvider)).setSelection(3); // Other
        ((TextView) signIn.findViewById(R.id.mailEmail)).setText("ann@example.com");
        ((TextView) signIn.findViewById(R.id.mailPassword)).setText("secret");
        // With no server set, the first try fails and opens the server settings; the condition
        // below turns true once their fields are in the view hierarchy.
        shadowOf(signIn).clickMenuItem(R.id.menu_next);
        CrmStandIn.await(() -> signIn.findViewById(R.id.sign_in_incoming_hostname) != null);
        // Row 0 is the incoming IMAP server and row 1 the outgoing SMTP server, matching the rows
        // of fields below: hostname, port, username.
        String[][] server = {{"127.0.0.1", "" + greenMail.getImap().getPort()},
            {"127.0.0.1", "" + greenMail.getSmtp().getPort()}};
        int[][] fields = {{R.id.sign_in_incoming_hostname, R.id.sign_in_incoming_port, R.id.sign_in_incoming_username},
            {R.id.sign_in_outgoing_hostname, R.id.sign_in_outgoing_port, R.id.sign_in_outgoing_username}};
        for (int i = 0; i < 2; i++) {
            ((TextView) signIn.findViewById(fields[i][0])).setText(server[i][0]);
            ((TextView) signIn.findViewById(fields[i][1])).setText(server[i][1]);
            ((TextView) signIn.findViewById(fields[i][2])).setText("ann");
        }
        ((Spinner) signIn.findViewById(R.id.sign_in_incoming_ssl)).setSelection(0); // None
        // Saving checks the account against the local mail server; it is stored only after that
        // check succeeds, so the test waits for hasEmailAccounts.
        shadowOf(signIn).clickMenuItem(R.id.menu_save);
        CrmStandIn.await(() -> DatabaseManager.getInstance(app).hasEmailAccounts());
        signIn.findViewById(R.id.continueButton).performClick();
        CrmStandIn.run();
        signIn.findViewById(R.id.getStartedButton).performClick();
        CrmStandIn.run();
        // The get-started step asks for calendar access through PermissionRequestActivity for a
        // result.
        Intent ask = shadowOf(signIn).getNextStartedActivityForResult().intent;
        // Granting the permission first means the request activity's result, set during setup, is
        // passed back unchanged as the calendar answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        Activity permission = Robolectric.buildActivity(PermissionRequestActivity.class, ask).setup().get();
        shadowOf(signIn).receiveResult(ask, shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());
        CrmStandIn.await(signIn::isFinishing);
        // The mail server is stopped once the account is stored and sign-in has finished.
        greenMail.stop();

        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The entry screen gets the OK result that sign-in sets and must then route to the
        // mailbox, since an account now exists.
        shadowOf(main).receiveResult(toSignIn.intent, Activity.RESULT_OK, null);
        assertEquals(MailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
