/*
 * Runs a Gmail API account end to end against GmailServer, with the MailJobs and EditorPage
 * shadows, so that mail work and the compose page both run inside the test. setUp starts a clean
 * app and creates the mailbox with one label and one multipart message. It points GmailClient at
 * the server, adds the account and runs the sync, folder and list jobs once. Tests open screens
 * through Screens and wait on polled conditions with await. They check the result on the server,
 * on disk or in DatabaseManager. tearDown closes the screens, clears the static base URL and stops
 * the server.
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.GmailCredentials;
import com.garnelin.cirrusinsight.mail.MailJobService;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.gmail.GmailServer;
import unnamed.GmailClient;

/**
 * A Gmail API account against the stand-in in stubs/gmail-server: a label put on and taken off
 * a message in the message view, a plain-text body shown above its attachment, an attachment
 * downloaded there, a server search, a saved draft.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MailJobs.class, EditorPage.class})
public class GmailJobsTest {
    private static final String EVA = "eva@gmail.example";
    private final Application app = RuntimeEnvironment.getApplication();
    // Closed in tearDown, so every screen opened through it ends with its test.
    private final Screens screens = new Screens();
    private GmailServer gmail;
    private String messageId;
    private long accountId;

    @Before
    public void setUp() throws Exception {
        CrmStandIn.start(); // a fresh app
        // Write access to external storage is granted up front for the attachment download into
        // the public Downloads directory.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gmail = GmailServer.start(0);
        gmail.addAccount(EVA);
        gmail.addLabel(EVA, "Clients");
        // A plain-text part followed by agenda.txt as an attachment. The returned id is the one
        // the label test queries on the server.
        messageId = gmail.deliver(EVA, "From: Raj <raj@example.com>\r\nTo: " + EVA + "\r\nSubject: Kickoff\r\n"
                + "Message-ID: <k1@example.com>\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=b1\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\n"
                + "Agenda attached\r\n--b1\r\nContent-Type: text/plain; name=agenda.txt\r\n"
                + "Content-Disposition: attachment; filename=agenda.txt\r\n\r\n1. Scope 2. Dates\r\n--b1--\r\n",
                "INBOX");
        // baseUrl is static, so it is set before any mail job runs and reset to null in tearDown
        // to keep it out of other tests.
        GmailClient.baseUrl = gmail.baseUrl();
        GmailCredentials credentials = new GmailCredentials();
        credentials.setValue("gmailUsername", EVA);
        accountId = MailJobs.addAccount(app, "Eva", EVA, EmailAccount.AccountType.GMAIL_API, credentials);
        MailJobService.startAccountSync(app, accountId);
        MailJobService.fetchFolders(app, accountId);
        // These calls only queue work. MailJobs.run performs it, so the Kickoff message is in the
        // database before any test opens the mailbox.
        MailJobService.fetchMessageList(app, accountId, 1, 1);
        MailJobs.run();
    }

    @After
    public void tearDown() {
        screens.close();
        GmailClient.baseUrl = null;
        gmail.stop();
    }

    /** The mailbox with the message "Kickoff" opened. */
    private MailActivity openKickoff() throws Exception {
        MailActivity mail = screens.open(MailActivity.class, null);
        // await polls until the row exists, since the list fills only after the screen has opened.
        screens.await(() -> CrmStandIn.find(mail.findViewById(R.id.recyclerView), "Kickoff") != null);
        CrmStandIn.click(mail.findViewById(R.id.recyclerView), "Kickoff");
        // The attachments layout and its agenda.txt entry are awaited too, so the helper returns
        // only once the opened message shows its attachment.
        screens.await(() -> mail.findViewById(R.id.attachmentsLayout) != null
                && CrmStandIn.find(mail.findViewById(R.id.attachmentsLayout), "agenda.txt") != null);
        return mail;
    }

    /** Opens the label dialog, taps the label and OK. */
    private static void toggleLabel(MailActivity mail, String label) {
        mail.findViewById(R.id.editLabels).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView labels = dialog.getListView();
        // Position 0 is the row that gets toggled, so it must carry the expected label name.
        assertEquals(label, ((TextView) labels.getAdapter().getView(0, null, labels)).getText().toString());
        // The click flips row 0's check and OK applies it, so the same call puts the label on the
        // first time and takes it off the second.
        labels.performItemClick(labels.getAdapter().getView(0, null, labels), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aLabelIsPutOnAndTakenOffInTheMessageView() throws Exception {
        MailActivity mail = openKickoff();

        toggleLabel(mail, "Clients");
        // The server reports the label by its id, Label_1, so the check looks for that and not for
        // the name Clients.
        screens.await(() -> gmail.labels(EVA, messageId).contains("Label_1"));
        toggleLabel(mail, "Clients");
        screens.await(() -> !gmail.labels(EVA, messageId).contains("Label_1"));
    }

    @Test
    public void anAttachmentIsDownloaded() throws Exception {
        MailActivity mail = openKickoff();

        CrmStandIn.click(mail.findViewById(R.id.attachmentsLayout), "agenda.txt");
        // The file name matches the filename parameter of the attachment in the delivered message.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "agenda.txt");
        screens.await(file::exists);

        // trim removes any line end left around the part body.
        assertEquals("1. Scope 2. Dates", new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());
    }

    @Test
    public void aPlainTextBodyBeforeAnAttachmentIsShownAndHtmlStillWins() throws Exception {
        // A second message nests plain and HTML alternatives ahead of a PDF attachment. A second
        // list job fetches it before Kickoff is opened.
        String htmlId = gmail.deliver(EVA, "From: Raj <raj@example.com>\r\nTo: " + EVA + "\r\nSubject: Rates\r\n"
                + "Message-ID: <r1@example.com>\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=b1\r\n\r\n--b1\r\n"
                + "Content-Type: multipart/alternative; boundary=b2\r\n\r\n--b2\r\nContent-Type: text/plain\r\n\r\n"
                + "Rates plain\r\n--b2\r\nContent-Type: text/html\r\n\r\n<b>Rates html</b>\r\n--b2--\r\n--b1\r\n"
                + "Content-Type: application/pdf; name=rates.pdf\r\nContent-Disposition: attachment; filename=rates.pdf\r\n"
                + "\r\n%PDF-1.4\r\n--b1--\r\n", "INBOX");
        MailJobService.fetchMessageList(app, accountId, 1, 1);
        MailJobs.run();
        MailActivity mail = openKickoff();
        WebView body = mail.findViewById(R.id.messageView);
        // Waiting for the last loadDataWithBaseURL call means Kickoff's body has reached the
        // WebView.
        screens.await(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);

        // Kickoff has only a plain part before its attachment, so that text must appear in the
        // loaded data.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Agenda attached"));
        DatabaseManager database = DatabaseManager.getInstance(app);
        // For the multipart/alternative message, the stored text must be the HTML alternative
        // rather than the plain one.
        assertTrue(database.getEmailMessageText(database.getEmailMessageWithGmailMessageId(htmlId))
                .contains("<b>Rates html</b>"));
    }

    @Test
    public void aMessageOnlyOnTheServerIsFound() throws Exception {
        // Delivered after setup's sync, so only a search that reaches the server can find it.
        gmail.deliver(EVA, "From: cy@example.com\r\nTo: " + EVA + "\r\nSubject: Offer letter\r\n"
                + "Message-ID: <o1@example.com>\r\n\r\nSee terms\r\n", "INBOX");
        // ACTION_SEARCH intents carry caller data in the app_data bundle; the account id here ties
        // the search to this Gmail account.
        Bundle appData = new Bundle();
        appData.putLong("account_id", accountId);
        appData.putInt("search_term", 1);
        SearchActivity search = screens.open(SearchActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra("query", "offer").putExtra("app_data", appData));
        RecyclerView list = search.findViewById(R.id.recyclerView);

        screens.await(() -> CrmStandIn.find(list, "Offer letter") != null);
    }

    @Test
    public void aClosedMessageIsSavedAsADraft() throws Exception {
        MessageComposeActivity activity = screens.open(MessageComposeActivity.class,
                new Intent(app, MessageComposeActivity.class).putExtra("extraAccountId", accountId));
        // loaded() finishes the page load and answers its first getText with no text, so the
        // editor starts empty.
        EditorPage page = EditorPage.loaded(activity);
        ((TextView) activity.findViewById(R.id.toField)).setText("raj@example.com, ");
        ((TextView) activity.findViewById(R.id.subjectText)).setText("Dates");
        // Reports the body as the page would after an edit.
        page.bridge("onInputEvent", "<p>Friday works</p>");

        // Home closes the compose screen, and the getText answer on the next line supplies the
        // body for the draft saved on the server.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        page.bridge("getText", "<p>Friday works</p>");
        screens.await(() -> !gmail.rawWithLabel(EVA, "DRAFT").isEmpty());

        // The first raw message under DRAFT is the saved draft; its headers and body are checked
        // together as one string.
        String draft = gmail.rawWithLabel(EVA, "DRAFT").get(0);
        assertTrue(draft, draft.contains("Subject: Dates") && draft.contains("Friday works"));
    }
}
