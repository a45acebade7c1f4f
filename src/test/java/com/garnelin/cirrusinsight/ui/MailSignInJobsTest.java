/*
 * Drives the mail sign-in end to end for two account kinds: a Gmail API account whose requests go
 * to a local GmailServer, and a Microsoft 365 account whose mail and token requests go to a local
 * GraphServer. Each test signs a user in to the CRM, seeds that server with one message and points
 * the app's static client URLs at it. It then runs addAccountAndOpenMailbox, which passes only
 * once the mailbox lists that message's subject. The static URLs and the servers are state shared
 * between test and app, so tearDown clears all three URL fields and stops whichever server was
 * started.
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.garnelin.cirrusinsight.mail.microsoftgraphapi.AuthenticationHelper;
import com.garnelin.cirrusinsight.mail.microsoftgraphapi.MicrosoftGraphApiMailClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.gmail.GmailServer;
import standin.graph.GraphServer;
import unnamed.GmailClient;

/**
 * A Gmail API and a Microsoft 365 (Graph) account added from the sign-in screen by seed users whose
 * organizations name those protocols, against the Gmail and Graph stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailSignInJobsTest {
    /**
     * RAVI is used only with the Gmail server and KIM only with the Graph server; each address is
     * also the text the sign-in screen's account button must show once the account is added.
     */
    private static final String RAVI = "ravi.menon@tailspin.example";
    private static final String KIM = "kim.ito@contoso.example";
    /**
     * Null until a test starts its server; each test starts one of them, so tearDown stops only
     * the ones that are set.
     */
    private GmailServer gmail;
    private GraphServer graph;

    @After
    public void tearDown() {
        // These client URL fields are static and outlive the test, so each is cleared here;
        // otherwise the next test in the same process would still send requests to a stopped
        // server.
        GmailClient.baseUrl = null;
        AuthenticationHelper.tokenUrl = null;
        MicrosoftGraphApiMailClient.baseUrl = null;
        if (gmail != null) {
            gmail.stop();
        }
        if (graph != null) {
            graph.stop();
        }
    }

    /**
     * After the CRM sign-in: Add email account, yes to the organization's settings, Next; then the
     * mailbox, until it lists subject.
     */
    private static void addAccountAndOpenMailbox(String user, String subject) throws Exception {
        // setup() takes the sign-in screen through create, start and resume, and CrmStandIn.run()
        // is called before the click so the work the screen started on opening is processed first.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        CrmStandIn.run();
        signIn.findViewById(R.id.addEmailAccountButton).performClick();
        // Idling the main looper runs the click's posted work, so the dialog tagged
        // inboxSetupDialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag("inboxSetupDialog"))
                .getDialog().findViewById(android.R.id.button1).performClick();
        // android.R.id.button1 is the dialog's positive button; idling again lets its result land
        // before Next is pressed in the toolbar menu.
        shadowOf(Looper.getMainLooper()).idle();
        // The account is added asynchronously, so its result is polled with a 20 s limit instead
        // of being checked right after the click.
        shadowOf(signIn).clickMenuItem(R.id.menu_next);
        // the sign-in screen shows the added account
        CrmStandIn.await(20000, () -> signIn.findViewById(R.id.addEmailAccountButton) != null
                && user.contentEquals(((TextView) signIn.findViewById(R.id.addEmailAccountButton)).getText()));

        // Built only after the sign-in screen shows the account, so the account is already stored
        // when the mailbox starts.
        MailActivity mail = Robolectric.buildActivity(MailActivity.class).setup().get();
        CrmStandIn.await(20000, () -> {
            // the message list, once the inbox is open (the drawer has a list of its own)
            View list = mail.findViewById(R.id.container).findViewById(R.id.recyclerView);
            // The message list may not exist yet while the mailbox is still loading; returning
            // false keeps the poll going.
            if (list == null) {
                return false;
            }
            // Nothing lays the list out under Robolectric, so measure and a 480 by 2000 layout are
            // forced here; without them the RecyclerView has no child rows for find to search.
            list.measure(0, 0);
            list.layout(0, 0, 480, 2000);
            return CrmStandIn.find(list, subject) != null;
        });
    }

    @Test
    public void aGmailApiAccountIsAddedAndKeptBySettings() throws Exception {
        // Besides the CRM session, RAVI gets a com.google system account in Robolectric's
        // AccountManager, so the device appears to hold that Google account.
        Application app = CrmStandIn.signIn(RAVI);
        shadowOf(AccountManager.get(app)).addAccount(new Account(RAVI, "com.google"));
        // The server is started without a fixed port, and the client URL is read from baseUrl()
        // afterwards rather than built from a port number.
        gmail = GmailServer.start(0);
        gmail.addAccount(RAVI);
        // The raw message carries the subject the mailbox is later searched for; the INBOX and
        // UNREAD labels place it in the inbox as a new message.
        gmail.deliver(RAVI, "From: Raj <raj@example.com>\r\nTo: " + RAVI + "\r\nSubject: Q3 forecast\r\n"
                + "Message-ID: <q3@example.com>\r\n\r\nNumbers attached\r\n", "INBOX", "UNREAD");
        GmailClient.baseUrl = gmail.baseUrl();

        addAccountAndOpenMailbox(RAVI, "Q3 forecast");

        // The settings screen is opened after the mailbox, so the check below sees the account
        // list as it stands once the account is fully added.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CrmStandIn.run();
        // listed, not removed as an account without a token
        assertNotNull(CrmStandIn.find(settings.findViewById(R.id.existingAccountsContainer), RAVI));
    }

    @Test
    public void aMicrosoft365AccountIsAdded() throws Exception {
        CrmStandIn.signIn(KIM);
        // Started like the Gmail server, with the port chosen at start and read back through
        // baseUrl() and tokenUrl().
        graph = GraphServer.start(0);
        graph.addAccount(KIM);
        graph.deliver(KIM, "inbox", "Renewal terms", "sam@fabrikam.example", KIM, "<p>Terms attached</p>");
        MicrosoftGraphApiMailClient.baseUrl = graph.baseUrl();
        // Both the mail API and the token endpoint are redirected to the same local server, and
        // tearDown clears both fields.
        AuthenticationHelper.tokenUrl = graph.tokenUrl();

        // This test has no assertion of its own; the waits inside addAccountAndOpenMailbox are its
        // only checks.
        addAccountAndOpenMailbox(KIM, "Renewal terms");
    }
}
