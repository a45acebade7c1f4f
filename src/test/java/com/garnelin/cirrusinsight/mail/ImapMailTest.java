package com.garnelin.cirrusinsight.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.mail.database.MessageSinglePart;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An IMAP/SMTP account against GreenMail on 127.0.0.1, driven through MailJobService's requests:
 * add and sync, read, send, change on the server, search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
public class ImapMailTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private GreenMailUser user;
    /**
     * Set by addAccount; the inbox, uid and inboxMessage helpers are valid only after it.
     */
    private long accountId;

    /**
     * HTML part plus a CSV attachment named q3.csv whose content is two lines; the boundary is XX.
     */
    private static final String REPORT = "From: Bo <bo@example.com>\r\nTo: ann@example.com\r\n"
            + "Subject: Quarterly report\r\nMessage-ID: <r1@example.com>\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=XX\r\n\r\n--XX\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n"
            + "<p>Figures attached</p>\r\n--XX\r\nContent-Type: text/csv; name=q3.csv\r\n"
            + "Content-Disposition: attachment; filename=q3.csv\r\n\r\nregion,total\r\nwest,12\r\n--XX--\r\n";

    @Before
    public void setUp() throws Exception {
        MailJobs.reset(context);
        // Port 0 with dynamicPort lets GreenMail choose free ports; serverInbox reads the IMAP
        // port back through getImap().getPort().
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()});
        greenMail.start();
        // Arguments are email, login and password; serverInbox connects with this login and
        // password.
        user = greenMail.setUser("ann@example.com", "ann", "secret");
        user.deliver(GreenMailUtil.newMimeMessage(REPORT));
        user.deliver(GreenMailUtil.newMimeMessage("From: cy@example.com\r\nTo: ann@example.com\r\n"
                + "Subject: Lunch\r\nMessage-ID: <l1@example.com>\r\n\r\nNoon?\r\n"));
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private void addAccount() throws Exception {
        // After this, MailJobs.results already holds the four entries of add and first sync, as
        // the first test checks.
        accountId = MailJobs.addImapAccount(context, greenMail);
    }

    private List<EmailMessage> inbox() {
        return DatabaseManager.getInstance(context).getEmailMessages(accountId, EmailFolder.FOLDER_TYPE_INBOX, null, 50L, false);
    }

    private EmailMessage inboxMessage(String subject) {
        // Returns the first exact subject match; if none is found, it throws with the inbox size,
        // so a test fails with a message instead of a null.
        for (EmailMessage message : inbox()) {
            if (subject.equals(message.getSubject())) {
                return message;
            }
        }
        throw new AssertionError("no " + subject + " in " + inbox().size() + " messages");
    }

    private String uid(EmailMessage message) {
        // The inbox uid is what every per-message request below passes.
        return DatabaseManager.getInstance(context).getUid(accountId, EmailFolder.FOLDER_TYPE_INBOX, message);
    }

    private Folder serverInbox() throws Exception {
        // A separate Session and store, apart from the app's own connection; every call connects
        // anew.
        Store store = Session.getInstance(new java.util.Properties()).getStore("imap");
        store.connect("127.0.0.1", greenMail.getImap().getPort(), "ann", "secret");
        Folder inbox = store.getFolder("INBOX");
        // READ_ONLY, so checking the server cannot change the flags that the tests assert on.
        inbox.open(Folder.READ_ONLY);
        return inbox;
    }

    @Test
    public void addedAccountSyncsItsFoldersAndMessages() throws Exception {
        addAccount();

        // Exact entries in exact order for add plus first sync.
        assertEquals(Arrays.asList("1023:0", "1001:0", "1003:0", "1006:0"), MailJobs.results);
        assertEquals("Inbox", DatabaseManager.getInstance(context).getFolder(accountId, EmailFolder.FOLDER_TYPE_INBOX).getDisplayName());
        assertEquals(2, inbox().size());
        assertEquals("bo@example.com", inboxMessage("Quarterly report").getFrom().getEmailAddress());
    }

    @Test
    public void bodyAndAttachmentAreRead() throws Exception {
        addAccount();
        EmailMessage report = inboxMessage("Quarterly report");
        File target = new File(context.getCacheDir(), "q3.csv");

        // Body and attachment requests are queued together and run in one pass.
        MailJobService.fetchMessageBody(context, accountId, 1, uid(report));
        MailJobService.downloadAttachment(context, accountId, 1, uid(report), "q3.csv", target.getPath(), false);
        MailJobs.run();

        // Read again, because the object in hand was loaded before the body fetch.
        report = DatabaseManager.getInstance(context).getEmailMessage(report.getId());
        assertEquals("Figures attached", report.getBodyPreview().trim());
        // The CRLF before the closing boundary belongs to the boundary, so the file ends at
        // "west,12" with no trailing line break.
        assertEquals("region,total\r\nwest,12", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
    }

    @Test
    public void sentMailArrivesThroughSmtp() throws Exception {
        addAccount();
        DatabaseManager db = DatabaseManager.getInstance(context);
        EmailMessage draft = new EmailMessage();
        draft.setSubject("Re: Lunch");
        draft.setSentDate(new Date());
        // Added first so the draft has an id before addresses and body refer to it.
        db.addEmailMessage(draft);
        MessageAddress from = new MessageAddress(draft, 0, false, "Ann", "ann@example.com");
        db.addMessageAddress(from);
        draft.setFrom(from);
        // The address with index 1 becomes the only recipient, as the received message shows.
        db.addMessageAddress(new MessageAddress(draft, 1, false, "Cy", "cy@example.com"));
        MessageSinglePart body = new MessageSinglePart();
        body.setParent(draft);
        body.setContentType("text/html; charset=UTF-8");
        body.setHtmlText("<p>Noon works</p>");
        db.addMessageSinglePart(body);
        draft.setBody(body);
        // Stores the from and body links that were set after the first add.
        db.updateEmailMessage(draft);

        // Given the draft's id; after the run, results contain "1010:0" and GreenMail has received
        // the mail over SMTP.
        MailJobService.downloadMessage(context, accountId, draft.getId());
        MailJobs.run();

        assertTrue(MailJobs.results.contains("1010:0"));
        MimeMessage received = null;
        // Keeps the last message with this subject; received stays null if none arrived.
        for (MimeMessage message : greenMail.getReceivedMessages()) {
            if ("Re: Lunch".equals(message.getSubject())) {
                received = message;
            }
        }
        // The recipient keeps its display name in the sent header.
        assertEquals("Cy <cy@example.com>", received.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(received).contains("Noon works"));
    }

    @Test
    public void readStarMoveAndDeleteReachTheServer() throws Exception {
        // Created on the server before the account is added, so the first sync knows Archive and
        // getCustomFolder can return its type as the move target.
        greenMail.getManagers().getImapHostManager().createMailbox(user, "Archive");
        addAccount();
        EmailMessage report = inboxMessage("Quarterly report");
        EmailMessage lunch = inboxMessage("Lunch");
        int archive = DatabaseManager.getInstance(context).getCustomFolder(accountId, "Archive").getType();

        // Four requests in one run: sync, attribute 1 and attribute 2 on the report, and a move of
        // the note to Archive; the server inbox is left holding only the report, with SEEN and
        // FLAGGED.
        MailJobService.syncFolder(context, accountId, EmailFolder.FOLDER_TYPE_INBOX);
        MailJobService.setMessageAttribute(context, accountId, uid(report), 1, 1, true);
        MailJobService.setMessageAttribute(context, accountId, uid(report), 1, 2, true);
        MailJobService.moveMessage(context, accountId, uid(lunch), 1, archive);
        MailJobs.run();
        Message[] left = serverInbox().getMessages();
        assertEquals(1, left.length);
        assertTrue(left[0].getFlags().contains(Flags.Flag.SEEN));
        assertTrue(left[0].getFlags().contains(Flags.Flag.FLAGGED));
        assertTrue(DatabaseManager.getInstance(context).getEmailMessage(report.getId()).isFlagged());
        assertEquals(1, greenMail.getManagers().getImapHostManager().getFolder(user, "Archive").getMessageCount());

        // Afterwards the server inbox is empty and results contain "1012:0".
        MailJobService.fetchMessage(context, accountId, 1, uid(report));
        MailJobs.run();
        assertEquals(0, serverInbox().getMessageCount());
        assertTrue(MailJobs.results.toString(), MailJobs.results.contains("1012:0"));
    }

    @Test
    public void serverSearchFindsTheMessageBySubject() throws Exception {
        addAccount();
        // The local copy is deleted, so the message found below must come from the server.
        DatabaseManager.getInstance(context).deleteEmailMessage(inboxMessage("Lunch"));

        // A limit of 10, matching the 10L used to read the results, which are stored under
        // FOLDER_TYPE_SEARCH.
        MailJobService.searchMessages(context, accountId, 1, 1, "Lunch", 10);
        MailJobs.run();

        assertTrue(MailJobs.results.toString(), MailJobs.results.contains("1016:0"));
        List<EmailMessage> found = DatabaseManager.getInstance(context).getEmailMessages(accountId, EmailFolder.FOLDER_TYPE_SEARCH, null, 10L, false);
        assertEquals(1, found.size());
        assertEquals("Lunch", found.get(0).getSubject());
    }
}
