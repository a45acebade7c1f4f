package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FakeAndroidKeyStore;
import unnamed.MessageListAdapter;

/** Mail search: the search screen lists the stored messages of the account that match. */
@RunWith(RobolectricTestRunner.class)
public class MessageSearchTest {

    @Test
    public void aSearchListsTheMatchingMessagesOfTheAccount() throws Exception {
        FakeAndroidKeyStore.install();
        Field instance = DatabaseManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        EmailAccount account = new EmailAccount();
        account.setEmail("ann@example.com");
        account.setAccountType(EmailAccount.AccountType.IMAP);
        db.addEmailAccount(account);
        long id = db.getEmailAccount("ann@example.com").getId();
        db.addFolder(id, EmailFolder.FOLDER_TYPE_INBOX, "Inbox");
        EmailFolder inbox = db.getFolder(id, EmailFolder.FOLDER_TYPE_INBOX);
        String[] subjects = {"Quarterly plan", "Lunch", "Plan B"};
        for (int i = 0; i < subjects.length; i++) {
            EmailMessage message = new EmailMessage();
            message.setMessageId("<m" + i + "@example.com>");
            message.setSubject(subjects[i]);
            message.setSentDate(new Date(1000 * (i + 1)));
            db.addEmailMessage(message);
            db.addFolderMessageLink(new FolderMessageLink(String.valueOf(i + 1),
                    EmailFolder.FOLDER_TYPE_INBOX, inbox, message));
        }

        Bundle appData = new Bundle();
        appData.putLong("account_id", id);
        appData.putInt("search_term", 1);
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra("query", "plan").putExtra("app_data", appData);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        MessageListAdapter adapter = (MessageListAdapter) list.getAdapter();
        long end = System.currentTimeMillis() + 10000;
        while (adapter.getAllMessages().isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        List<EmailMessage> found = adapter.getAllMessages();
        assertEquals(2, found.size());
        assertEquals("Plan B, Quarterly plan", found.get(0).getSubject() + ", " + found.get(1).getSubject());
    }
}
