package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;


import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An IMAP account added through the mail sign-in against GreenMail on 127.0.0.1: its inbox in the
 * mailbox, a message opened, a message written and sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MailJobs.class, EditorPage.class})
public class MailboxTest {
    // The same Application the screens run in, used to reach the app's mail database.
    private final Application app = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    // Records each activity and service opened during the test so tearDown can close them.
    private final Screens screens = new Screens();

    @Before
    public void setUp() throws Exception {
        CrmStandIn.start(); // a fresh app: no CRM session, no preferences or singletons of another test
        // Port 0 with dynamicPort() lets GreenMail pick free ports; the sign-in settings later
        // read them back through getImap().getPort() and getSmtp().getPort().
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()});
        greenMail.start();
        // setUser creates the mailbox with the password secret, which the test later types into
        // the sign-in form; the delivered message is the Lunch mail every test looks for.
        greenMail.setUser("ann@example.com", "secret").deliver(GreenMailUtil.newMimeMessage(
                "From: Cy <cy@example.com>\r\nTo: ann@example.com\r\nSubject: Lunch\r\n"
                + "Message-ID: <l1@example.com>\r\n\r\nNoon at the pier?\r\n"));
    }

    @After
    public void tearDown() {
        // The screens are closed before the server stops, so none of their loaders or services is
        // still working against GreenMail while it shuts down.
        screens.close();
        greenMail.stop();
    }

    /**
     * The mail sign-in with the organization's mail settings (as the CRM hands them to the sign-in
     * screen) pointing at GreenMail; returns the mailbox that the start then opens.
     */
    private MailActivity signInAndOpenMailbox() throws Exception {
        SignInActivity signIn = screens.open(SignInActivity.class, null);
        // The settings name the live GreenMail ports as strings, with both SSL types set to clear
        // to match GreenMail's plain IMAP and SMTP setups.
        Preferences.EmailSettings settings = new Preferences.EmailSettings(new JSONObject()
                .put("protocol", "imap").put("provider", "other")
                .put("imapServer", "127.0.0.1").put("imapPort", "" + greenMail.getImap().getPort())
                .put("incomingSslType", "clear").put("smtpServer", "127.0.0.1")
                .put("smtpPort", "" + greenMail.getSmtp().getPort()).put("outgoingSslType", "clear"));
        // The fragment is put in the sign-in screen's container by hand with a back stack entry,
        // in place of the CRM step that would hand over these settings; the idle that follows runs
        // the commit, so the password field exists before it is filled.
        signIn.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.container,
                MailSignInFragment.newInstance(settings, "Ann", "ann@example.com"), MailSignInFragment.TAG)
                .commit();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) signIn.findViewById(R.id.mailPassword)).setText("secret");
        // Next starts the sign-in with the typed password; its result reaches the screen
        // asynchronously, hence the wait below.
        shadowOf(signIn).clickMenuItem(R.id.menu_next);
        // the sign-in screen shows the added account once the sign-in's result reaches it
        screens.await(() -> signIn.findViewById(R.id.addEmailAccountButton) != null && "ann@example.com"
                .contentEquals(((TextView) signIn.findViewById(R.id.addEmailAccountButton)).getText()));
        // Checked after the wait: the account must be stored in the mail database, not only shown
        // on the button.
        assertTrue(DatabaseManager.getInstance(app).hasEmailAccounts());

        // Opened through Screens so that close() tears the mailbox down after the test.
        return screens.open(MailActivity.class, null);
    }

    /** The clickable part of the mailbox row that shows this subject, or null. */
    private static View row(MailActivity mail, String subject) {
        // Measure and a 480 by 2000 layout are forced so the RecyclerView binds its rows; without
        // them getChildCount() stays 0 and every lookup returns null.
        RecyclerView list = mail.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Only rows laid out within the 2000 pixel height are searched, so a subject further down
        // the list also gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.subject);
            if (text != null && subject.contentEquals(text.getText())) {
                // Returns the row's frontView rather than the row itself, since that is the part
                // the tests click to open the message.
                return list.getChildAt(i).findViewById(R.id.frontView);
            }
        }
        return null;
    }

    @Test
    public void anAddedImapAccountsInboxIsListed() throws Exception {
        MailActivity mail = signInAndOpenMailbox();

        // Polls until the Lunch row is bound, which needs the account's first inbox fetch to have
        // finished.
        screens.await(() -> row(mail, "Lunch") != null);
    }

    @Test
    public void anOpenedMessageShowsItsBody() throws Exception {
        MailActivity mail = signInAndOpenMailbox();
        screens.await(() -> row(mail, "Lunch") != null);

        // Clicking opens the message; its body comes through MailRetrievalService, which
        // Screens.await starts whenever the app asks for that service.
        row(mail, "Lunch").performClick();
        screens.await(() -> {
            WebView body = mail.findViewById(R.id.messageView);
            // The body is read from the last loadDataWithBaseURL call on the WebView's shadow; the
            // null checks cover polls before the view exists or before anything was loaded into
            // it.
            return body != null && shadowOf(body).getLastLoadDataWithBaseURL() != null
                    && shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Noon at the pier?");
        });

        // Checked only after the body has loaded, when the opened message's subject is on screen.
        assertEquals("Lunch", ((TextView) mail.findViewById(R.id.subject)).getText().toString());
    }

    @Test
    public void aWrittenMessageIsSentThroughSmtp() throws Exception {
        MailActivity mail = signInAndOpenMailbox();
        // composeMessage starts an intent rather than a screen the test can hold, so the intent is
        // taken from the shadow and the compose screen is opened through Screens.
        mail.composeMessage(DatabaseManager.getInstance(app).getEmailAccount("ann@example.com").getId());
        Intent intent = shadowOf(mail).getNextStartedActivity();
        MessageComposeActivity compose = screens.open(MessageComposeActivity.class, intent);
        EditorPage editor = EditorPage.of(compose.findViewById(R.id.composeMessage));
        // The editor is loaded before the fields are filled and Send is pressed.
        editor.load();

        ((TextView) compose.findViewById(R.id.toField)).setText("Cy <cy@example.com>, ");
        ((TextView) compose.findViewById(R.id.subjectText)).setText("Re: Lunch");
        // Send is pressed first and the body is supplied afterwards, through
        // editor.bridge("getText", ...), as the editor page's reply carrying the HTML text.
        shadowOf(compose).clickMenuItem(R.id.menu_send);
        editor.bridge("getText", "<p>Noon works</p>");
        // More than one received message is needed: index 0 is the Lunch mail delivered in setUp,
        // index 1 the message sent over SMTP.
        screens.await(() -> greenMail.getReceivedMessages().length > 1);

        MimeMessage sent = greenMail.getReceivedMessages()[1];
        assertEquals("Re: Lunch", sent.getSubject());
        assertEquals("Cy <cy@example.com>", sent.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(sent).contains("Noon works"));
    }
}
