/*
 * Syncs Microsoft Graph and Gmail API accounts through MailJobService's queued requests against
 * local GraphServer and GmailServer instances. It checks the mail database, the server's message
 * state and the entries in MailJobs.results. setUp resets the job machinery and clears MailTask's
 * pending and AuthenticationHelper's instance statics. It starts both servers on free ports with
 * one account each and writes their URLs into the clients' static base URL fields and the token
 * URL. tearDown nulls those fields and stops the servers. Tests queue requests, call
 * MailJobs.run(), then assert.
 */
package com.garnelin.cirrusinsight.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.auth.GmailCredentials;
import com.garnelin.cirrusinsight.auth.MicrosoftGraphCredentials;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.microsoftgraphapi.AuthenticationHelper;
import com.garnelin.cirrusinsight.mail.microsoftgraphapi.MicrosoftGraphApiMailClient;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.gmail.GmailServer;
import standin.graph.GraphServer;
import unnamed.GmailClient;

/**
 * Microsoft Graph and Gmail API accounts synced through MailJobService against the stand-ins in
 * stubs/, which the clients' base URL settings point at; an expired Graph token renewed by
 * OAuth2TokenJobService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
public class ApiMailSyncTest {
    private static final String DEE = "dee@contoso.example";
    private static final String EVA = "eva@gmail.example";
    private final Context context = RuntimeEnvironment.getApplication();
    private GraphServer graph;
    private GmailServer gmail;

    @Before
    public void setUp() throws Exception {
        MailJobs.reset(context);
        // Static state from an earlier test is cleared before this test's servers start.
        MailJobs.clear(MailTask.class, "pending");
        MailJobs.clear(AuthenticationHelper.class, "instance");
        graph = GraphServer.start(0);
        graph.addAccount(DEE);
        gmail = GmailServer.start(0);
        gmail.addAccount(EVA);
        // These statics are set again in every test because each server start picks a new port.
        MicrosoftGraphApiMailClient.baseUrl = graph.baseUrl();
        AuthenticationHelper.tokenUrl = graph.tokenUrl();
        GmailClient.baseUrl = gmail.baseUrl();
    }

    @After
    public void tearDown() {
        // Reset so the statics never point at the servers stopped just below.
        MicrosoftGraphApiMailClient.baseUrl = null;
        AuthenticationHelper.tokenUrl = null;
        GmailClient.baseUrl = null;
        graph.stop();
        gmail.stop();
    }

    /**
     * The given string becomes the stored OAuth token; the last test passes one that the server
     * never issued.
     */
    private long addGraphAccount(String token) {
        MicrosoftGraphCredentials credentials = new MicrosoftGraphCredentials();
        credentials.setValue("oauthUsername", DEE);
        credentials.setValue("oauthToken", token);
        return MailJobs.addAccount(context, DEE, DEE, EmailAccount.AccountType.MICROSOFT_GRAPH_API, credentials);
    }

    /**
     * All three requests are queued, then run together in one MailJobs.run().
     */
    private void sync(long accountId) throws Exception {
        MailJobService.startAccountSync(context, accountId);
        MailJobService.fetchFolders(context, accountId);
        MailJobService.fetchMessageList(context, accountId, 1, 1);
        MailJobs.run();
    }

    private List<EmailMessage> inbox(long accountId) {
        // Up to 50 inbox messages, with no filter.
        return DatabaseManager.getInstance(context).getEmailMessages(accountId, EmailFolder.FOLDER_TYPE_INBOX, null, 50L, false);
    }

    @Test
    public void graphAccountSyncsFoldersAndMessages() throws Exception {
        graph.deliver(DEE, "inbox", "Renewal terms", "sam@fabrikam.example", DEE, "<p>Terms attached</p>");
        // Delivered before the account exists, so the first sync must pick it up.
        long accountId = addGraphAccount(graph.issueToken(DEE));

        sync(accountId);

        assertEquals("Inbox", DatabaseManager.getInstance(context).getFolder(accountId, EmailFolder.FOLDER_TYPE_INBOX).getDisplayName());
        List<EmailMessage> inbox = inbox(accountId);
        assertEquals(1, inbox.size());
        assertEquals("Renewal terms", inbox.get(0).getSubject());
        assertEquals("sam@fabrikam.example", inbox.get(0).getFrom().getEmailAddress());
        assertTrue(inbox.get(0).isUnread());

        graph.deliver(DEE, "drafts", "Proposal", DEE, "sam@fabrikam.example", "<p>Draft</p>");
        // Only the drafts folder is fetched here, without a new full sync.
        MailJobService.fetchMessageList(context, accountId, EmailFolder.FOLDER_TYPE_DRAFTS, 1);
        MailJobs.run();
        List<EmailMessage> drafts = DatabaseManager.getInstance(context).getEmailMessages(accountId, EmailFolder.FOLDER_TYPE_DRAFTS, null, 50L, false);
        assertEquals("Proposal", drafts.get(0).getSubject());
    }

    @Test
    public void markingReadWithAnExpiredGraphTokenReachesTheServerAfterRenewal() throws Exception {
        String id = graph.deliver(DEE, "inbox", "Renewal terms", "sam@fabrikam.example", DEE, "<p>Terms</p>");
        long accountId = addGraphAccount(graph.issueToken(DEE));
        sync(accountId);
        EmailMessage message = inbox(accountId).get(0);
        // The uid comes from the database and identifies the message in the attribute request.
        String uid = DatabaseManager.getInstance(context).getUid(accountId, EmailFolder.FOLDER_TYPE_INBOX, message);

        // Tokens expire after the sync, so only the attribute change has to renew one.
        graph.expireTokens(DEE);
        // Attribute 1 with true is the same request that sets SEEN on the IMAP server in
        // ImapMailTest.
        MailJobService.setMessageAttribute(context, accountId, uid, 1, 1, true);
        MailJobs.run();

        assertEquals("true notFlagged", graph.state(DEE, id));
        // The local inbox unread count also drops to 0 once the server change succeeds.
        assertEquals(0, DatabaseManager.getInstance(context).getFolder(accountId, EmailFolder.FOLDER_TYPE_INBOX).getUnreadMessageCount());
    }

    @Test
    public void gmailApiAccountSyncsThenReadsItsHistoryWithARenewedToken() throws Exception {
        gmail.deliver(EVA, "From: Raj <raj@example.com>\r\nTo: " + EVA + "\r\nSubject: Kickoff\r\n"
                + "Message-ID: <k1@example.com>\r\n\r\nMonday 9am\r\n", "INBOX", "UNREAD");
        GmailCredentials credentials = new GmailCredentials();
        credentials.setValue("gmailUsername", EVA);
        // Unlike the Graph account, no token is stored here.
        long accountId = MailJobs.addAccount(context, EVA, EVA, EmailAccount.AccountType.GMAIL_API, credentials);

        sync(accountId);
        assertEquals("Inbox", DatabaseManager.getInstance(context).getFolder(accountId, EmailFolder.FOLDER_TYPE_INBOX).getDisplayName());
        assertEquals(1, inbox(accountId).size());
        EmailMessage kickoff = inbox(accountId).get(0);
        assertEquals("Kickoff", kickoff.getSubject());
        assertEquals("Monday 9am", kickoff.getBodyPreview().trim());
        assertTrue(kickoff.isUnread());

        // Expired before the new messages arrive, so reading the history needs a renewed token.
        gmail.expireTokens(EVA);
        gmail.historyPageSize = 1; // the two new messages come in two history pages
        gmail.deliver(EVA, "From: raj@example.com\r\nTo: " + EVA + "\r\nSubject: Agenda\r\n"
                + "Message-ID: <a1@example.com>\r\n\r\nAttached\r\n", "INBOX");
        gmail.deliver(EVA, "From: raj@example.com\r\nTo: " + EVA + "\r\nSubject: Notes\r\n"
                + "Message-ID: <n1@example.com>\r\n\r\nSee you\r\n", "INBOX");
        MailJobService.fetchMessageList(context, accountId, 1, 1);
        MailJobs.run();
        // 1 from the first sync plus the 2 new messages equals 3.
        assertEquals(3, inbox(accountId).size());
        // The last "1006:0" entry must sit at index 3 or later, so it follows at least three
        // earlier results.
        assertTrue(MailJobs.results.toString(), MailJobs.results.lastIndexOf("1006:0") > 2);
    }

    @Test
    public void expiredGraphTokenIsRenewedAndTheRequestRunsAgain() throws Exception {
        // The first folder request fails with "1003:113"; after renewal, a later "1003:0" must
        // follow.
        long accountId = addGraphAccount("expired-token");

        MailJobService.startAccountSync(context, accountId);
        MailJobService.fetchFolders(context, accountId);
        MailJobs.run();

        // The stored token differs from the one given, so the renewed token was written back to
        // the credentials.
        String token = CredentialsManager.loadCredentials(context,
                DatabaseManager.getInstance(context).getEmailAccount(accountId).getCredentialsKey()).getValue("oauthToken");
        assertNotEquals("expired-token", token);
        assertTrue(MailJobs.results.toString(), MailJobs.results.contains("1003:113"));
        assertTrue(MailJobs.results.toString(), MailJobs.results.lastIndexOf("1003:0") > MailJobs.results.indexOf("1003:113"));
        assertEquals("Inbox", DatabaseManager.getInstance(context).getFolder(accountId, EmailFolder.FOLDER_TYPE_INBOX).getDisplayName());
    }

    @Test
    public void aGmailMessageWithAMalformedAttachmentTypeStillGetsItsBody() throws Exception {
        // The attachment's Content-Type name has an unquoted space ("deck 1.pdf"), while its
        // filename is quoted; the text part must still yield the preview.
        gmail.deliver(EVA, "From: raj@example.com\r\nTo: " + EVA + "\r\nSubject: Deck\r\n"
                + "Message-ID: <d1@example.com>\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=XX\r\n\r\n--XX\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\nSee the deck\r\n--XX\r\n"
                + "Content-Type: application/pdf; name=deck 1.pdf\r\n"
                + "Content-Disposition: attachment; filename=\"deck 1.pdf\"\r\n\r\n%PDF-1.4\r\n--XX--\r\n", "INBOX");
        GmailCredentials credentials = new GmailCredentials();
        credentials.setValue("gmailUsername", EVA);
        long accountId = MailJobs.addAccount(context, EVA, EVA, EmailAccount.AccountType.GMAIL_API, credentials);

        sync(accountId);

        assertEquals(1, inbox(accountId).size());
        assertEquals("See the deck", inbox(accountId).get(0).getBodyPreview().trim());
    }
}
