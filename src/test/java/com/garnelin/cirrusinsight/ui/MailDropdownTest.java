/*
 * Checks the folder list reached from the mailbox title. MailActivity is started and its title's
 * parent clicked, and the intent started for a result is used to build MailDropdownActivity by
 * hand. pickFolder taps the named row there and passes the dropdown's result code and intent back
 * to the mailbox with receiveResult. It then returns the title the mailbox shows. setUp stores one
 * IMAP account with Inbox and Sent folders after CrmStandIn.start gives a clean app.
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mailbox title opens the folder list (MailDropdownActivity): the open account's folders, or
 * for the all-accounts view the universal folders; the chosen folder is then shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MailDropdownTest {
    private long accountId;

    @Before
    public void setUp() throws Exception {
        CrmStandIn.start(); // a fresh app, nobody signed in to the CRM
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        EmailAccount account = new EmailAccount();
        account.setEmail("ann@example.com");
        account.setAccountType(EmailAccount.AccountType.IMAP);
        db.addEmailAccount(account);
        // getId is read after addEmailAccount, so the two folders below belong to the stored
        // account.
        accountId = account.getId();
        db.addFolder(accountId, EmailFolder.FOLDER_TYPE_INBOX, "Inbox");
        db.addFolder(accountId, EmailFolder.FOLDER_TYPE_SENT_MAIL, "Sent");
    }

    /**
     * Lays the list out 2000 high so every folder row is a child view, then matches rows by their
     * folderNameTextView text. Rows without that view are skipped, and a name that matches no row
     * fails with AssertionError.
     */
    private static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.folderNameTextView);
            // contentEquals compares against whatever CharSequence the TextView holds, which need
            // not be a String.
            if (label != null && name.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /** Opens the mailbox, picks a folder from its title and returns the title then shown. */
    private String pickFolder(Intent start, String folder) {
        MailActivity mail = Robolectric.buildActivity(MailActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((View) mail.findViewById(R.id.title).getParent()).performClick();
        // If the click started no activity for a result, getNextStartedActivityForResult returns
        // null and reading intent throws here.
        Intent open = shadowOf(mail).getNextStartedActivityForResult().intent;
        // Robolectric does not launch started activities itself, so the dropdown is built from the
        // captured intent.
        MailDropdownActivity dropdown = Robolectric.buildActivity(MailDropdownActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        row(dropdown, folder).performClick();
        // Hands the dropdown's result to the mailbox the way onActivityResult would get it. The
        // idle that follows lets the title update run.
        shadowOf(mail).receiveResult(open, shadowOf(dropdown).getResultCode(), shadowOf(dropdown).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) mail.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void aFolderOfTheOpenAccountIsShown() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MailActivity.class);
        assertEquals("Sent", pickFolder(start, "Sent"));
    }

    @Test
    public void aUniversalFolderOfAllAccountsIsShown() {
        // The expected title comes from resources, so the test follows the app's own string for
        // the universal unread folder.
        String unread = RuntimeEnvironment.getApplication().getString(R.string.folder_universal_unread);
        // Unlike the other test, which passes no account, this start intent sets extraAccountId to
        // -2L.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MailActivity.class)
                .putExtra(MailActivity.extraAccountId, -2L);
        assertEquals(unread, pickFolder(start, unread));
    }
}
