/*
 * Tests the search screen two ways: with messages written straight into the app's database, and
 * with a message only GreenMail holds. search builds the ACTION_SEARCH intent that starts
 * SearchActivity, carrying the query and an app_data bundle with the account id and a search term
 * of 1. found then polls the screen's list adapter until it holds messages. Each test first calls
 * MailJobs.reset on the application before setting up its account.
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.MessageListAdapter;

/**
 * Mail search: the search screen lists the stored messages of the account that match, then what
 * the account's server (GreenMail on 127.0.0.1) finds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
public class MessageSearchTest {

    /**
     * "query" and "app_data" are the values of SearchManager.QUERY and SearchManager.APP_DATA, so
     * the intent carries the account id and search term in the same form a search dialog would
     * attach them.
     */
    private static SearchActivity search(long accountId, String query) {
        Bundle appData = new Bundle();
        appData.putLong("account_id", accountId);
        appData.putInt("search_term", 1);
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra("query", query).putExtra("app_data", appData);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /**
     * Waits up to 10 s for a non-empty adapter, running the app's jobs and the main looper on each
     * turn; it returns on the first non-empty result, so messages added to the list later are not
     * seen.
     */
    private static List<EmailMessage> found(SearchActivity activity) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The adapter must be a MessageListAdapter; any other adapter fails the test here with a
        // ClassCastException.
        MessageListAdapter adapter = (MessageListAdapter) list.getAdapter();
        long end = System.currentTimeMillis() + 10000;
        while (adapter.getAllMessages().isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            MailJobs.run();
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives work running on other threads time to finish between polls.
            Thread.sleep(5);
        }
        return adapter.getAllMessages();
    }

    @Test
    public void aSearchListsTheMatchingMessagesOfTheAccount() throws Exception {
        // The account is stored first so its database id can be read back by email address and
        // used for the folder and the search.
        MailJobs.reset(RuntimeEnvironment.getApplication());
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        EmailAccount account = new EmailAccount();
        account.setEmail("ann@example.com");
        account.setAccountType(EmailAccount.AccountType.IMAP);
        db.addEmailAccount(account);
        long id = db.getEmailAccount("ann@example.com").getId();
        db.addFolder(id, EmailFolder.FOLDER_TYPE_INBOX, "Inbox");
        EmailFolder inbox = db.getFolder(id, EmailFolder.FOLDER_TYPE_INBOX);
        // Two of the three subjects contain plan in some case, Quarterly plan and Plan B; Lunch
        // does not.
        String[] subjects = {"Quarterly plan", "Lunch", "Plan B"};
        for (int i = 0; i < subjects.length; i++) {
            EmailMessage message = new EmailMessage();
            message.setMessageId("<m" + i + "@example.com>");
            message.setSubject(subjects[i]);
            // Sent dates of 1000, 2000 and 3000 ms give each message its own time: Quarterly plan
            // is the oldest, Plan B the newest.
            message.setSentDate(new Date(1000 * (i + 1)));
            db.addEmailMessage(message);
            // Each link puts one message in the inbox folder, with the numbers 1 to 3 as its first
            // argument.
            db.addFolderMessageLink(new FolderMessageLink(String.valueOf(i + 1),
                    EmailFolder.FOLDER_TYPE_INBOX, inbox, message));
        }

        // Searching lower-case plan and getting 2 results shows Plan B matches too, so the stored
        // search ignores case.
        List<EmailMessage> found = found(search(id, "plan"));
        assertEquals(2, found.size());
        // Newest first: Plan B (3000 ms) comes before Quarterly plan (1000 ms).
        assertEquals("Plan B, Quarterly plan", found.get(0).getSubject() + ", " + found.get(1).getSubject());
    }

    @Test
    public void aMessageOnlyOnTheServerIsFoundThere() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MailJobs.reset(context);
        // Port 0 with dynamicPort() lets GreenMail pick free IMAP and SMTP ports for this test.
        GreenMail greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()});
        greenMail.start();
        try {
            // The server user is created before the account is added, and the message is delivered
            // only after that, so it is the server rather than a copy already in the database that
            // the search has to reach.
            GreenMailUser user = greenMail.setUser("ann@example.com", "ann", "secret");
            long id = MailJobs.addImapAccount(context, greenMail);
            user.deliver(GreenMailUtil.newMimeMessage("From: cy@example.com\r\nTo: ann@example.com\r\n"
                    + "Subject: Lunch plan\r\nMessage-ID: <l1@example.com>\r\n\r\nNoon?\r\n"));

            List<EmailMessage> found = found(search(id, "Lunch"));

            // Exactly one match, the message delivered to the server.
            assertEquals(1, found.size());
            assertEquals("Lunch plan", found.get(0).getSubject());
        } finally {
            // In a finally block so the server stops even when an assertion above fails.
            greenMail.stop();
        }
    }
}
