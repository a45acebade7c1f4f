/*
 * Exercises DatabaseManager against the Robolectric application's database. Each test first drops
 * the private singleton through reflection, so getInstance builds a new manager; it then stores an
 * account, folders and messages and reads them back through the manager's queries. A message
 * reaches a folder only through a FolderMessageLink that carries a uid and a folder type, which is
 * how addToInbox files it. The migration test closes the helper, renames the database file to
 * mail.db and reopens it, expecting the account back and mail.db gone.
 */
package com.garnelin.cirrusinsight.mail.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FakeAndroidKeyStore;

/** The mail database keeps an account with its folders and messages. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private DatabaseManager db;

    @Before
    public void setUp() throws Exception {
        // Installed on every run before reopen, so it is in place before any DatabaseManager of
        // this test exists.
        FakeAndroidKeyStore.install();
        db = reopen();
    }

    /**
     * Setting the static mInstance to null makes the next getInstance create a new manager rather
     * than return one left by an earlier test. The migration test relies on this so the manager
     * looks at the files on disk again after the rename.
     */
    private static DatabaseManager reopen() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Stores message <m1@example.com> with this subject under uid 41 in the account's inbox. */
    private EmailFolder addToInbox(long accountId, String subject) {
        EmailMessage message = new EmailMessage();
        message.setMessageId("<m1@example.com>");
        message.setSubject(subject);
        message.setSentDate(new Date(1000));
        // The message is stored before the link that refers to it, and the inbox is looked up by
        // type. Any test calling this helper must therefore add the inbox folder first.
        db.addEmailMessage(message);
        EmailFolder inbox = db.getFolder(accountId, EmailFolder.FOLDER_TYPE_INBOX);
        db.addFolderMessageLink(new FolderMessageLink("41", EmailFolder.FOLDER_TYPE_INBOX, inbox, message));
        return inbox;
    }

    @Test
    public void accountFoldersAndMessagesAreFoundAgain() {
        EmailAccount account = new EmailAccount();
        account.setEmail("ann@example.com");
        account.setAccountType(EmailAccount.AccountType.IMAP);
        db.addEmailAccount(account);
        // The id is read back by email, from what the database stored.
        long id = db.getEmailAccount("ann@example.com").getId();
        db.addFolder(id, EmailFolder.FOLDER_TYPE_INBOX, "Inbox");
        db.addFolder(id, EmailFolder.FOLDER_TYPE_SENT_MAIL, "Sent");
        EmailFolder inbox = addToInbox(id, "Hello");

        assertEquals(2, db.getAllFolders(id).size());
        assertEquals("Hello", db.getEmailMessage(inbox, "41").getSubject());
        // One link in the inbox and none in Sent shows that counts follow the link's folder type,
        // not just the account.
        assertEquals(1, db.getMessageCount(id, EmailFolder.FOLDER_TYPE_INBOX));
        assertEquals(0, db.getMessageCount(id, EmailFolder.FOLDER_TYPE_SENT_MAIL));
        List<EmailMessage> inInbox = db.getEmailMessages(id, EmailFolder.FOLDER_TYPE_INBOX, null, 0, false);
        assertEquals("<m1@example.com>", inInbox.get(0).getMessageId());
    }

    @Test
    public void aSubjectSearchFindsTextWithAPercentSignOrABackslash() {
        EmailAccount account = new EmailAccount();
        account.setEmail("ann@example.com");
        db.addEmailAccount(account);
        long id = db.getEmailAccount("ann@example.com").getId();
        db.addFolder(id, EmailFolder.FOLDER_TYPE_INBOX, "Inbox");
        addToInbox(id, "Save 50% on renewals, see C:\\Sales");

        // In a SQL LIKE pattern % is a wildcard and a backslash is a common escape character.
        // Exactly one match here, plus the second search for the path, shows the subject text is
        // matched as written. "C:\\Sales" in Java source is C:\Sales with one backslash.
        List<EmailMessage> found = db.getEmailMessages(id, EmailFolder.FOLDER_TYPE_INBOX, 1, "50% on", null, -1, false);
        assertEquals(1, found.size());
        assertEquals("<m1@example.com>", found.get(0).getMessageId());
        assertEquals(1, db.getEmailMessages(id, EmailFolder.FOLDER_TYPE_INBOX, 1, "C:\\Sales", null, -1, false).size());
    }

    @Test
    public void aFolderIsAddedOnlyOncePerType() {
        EmailAccount account = new EmailAccount();
        account.setEmail("ann@example.com");
        db.addEmailAccount(account);
        long id = db.getEmailAccount("ann@example.com").getId();
        db.addFolder(id, EmailFolder.FOLDER_TYPE_INBOX, "Inbox");
        // The second call uses the same type and another name, and the first display name stays.
        db.addFolder(id, EmailFolder.FOLDER_TYPE_INBOX, "Inbox 2");
        assertEquals("Inbox", db.getFolder(id, EmailFolder.FOLDER_TYPE_INBOX).getDisplayName());
    }

    @Test
    public void aPlainMailDbOfAnEarlierReleaseIsMovedIntoEmailDb() throws Exception {
        EmailAccount account = new EmailAccount();
        account.setEmail("ann@example.com");
        db.addEmailAccount(account);
        // The helper is closed first so the file is no longer open when it is renamed to mail.db,
        // the name this test treats as the earlier release's file. If renameTo fails, the test
        // fails at that point.
        db.getHelper().close();
        Context context = RuntimeEnvironment.getApplication();
        File mailDb = context.getDatabasePath("mail.db");
        assertTrue(context.getDatabasePath(DatabaseHelper.DATABASE_NAME).renameTo(mailDb));

        db = reopen();
        assertEquals("ann@example.com", db.getEmailAccounts().get(0).getEmail());
        assertFalse(mailDb.exists());
    }
}
