/*
 * Drives the aliases page of SettingsActivity against a newly built DatabaseManager that holds one
 * IMAP account with one alias, then reads the account back from the database after leaving the
 * page. setUp clears the singleton through reflection, stores the account and opens its aliases.
 * Each test taps rows of the aliases list, then calls leave(), whose back press and looper idle
 * must run before the database shows what the page saved. The list() helper lays the RecyclerView
 * out again before each use, because rows exist as child views only after a layout pass.
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AliasAdapter;
import unnamed.FakeAndroidKeyStore;

/** The aliases page of an account's settings: aliases are added, picked as default and deleted. */
@RunWith(RobolectricTestRunner.class)
public class EmailAliasesTest {
    private DatabaseManager db;
    private long accountId;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        FakeAndroidKeyStore.install();
        // Clearing the static mInstance field means the getInstance call below cannot hand back an
        // instance made for an earlier test in the same JVM.
        Field instance = DatabaseManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        EmailAccount account = new EmailAccount();
        account.setEmail("ann@example.com");
        account.setAccountType(EmailAccount.AccountType.IMAP);
        account.setAliases(Arrays.asList("old@example.com"));
        db.addEmailAccount(account);
        // The id is looked up by address, so the reads in leave() use the id the database itself
        // holds.
        accountId = db.getEmailAccount("ann@example.com").getId();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling the main looper runs whatever showAliases queued, so the page is in place before
        // any test starts.
        activity.showAliases(accountId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the list in a 480 by 800 frame on every call, so getChildAt sees rows
     * for the adapter's current contents, including any row added since the last call.
     */
    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.aliases);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Backs out of the page, drains the main looper and then rereads the account, so assertions
     * see what the page stored on leaving and not its in-memory state.
     */
    private EmailAccount leave() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return db.getEmailAccount(accountId);
    }

    @Test
    public void anAddedAliasPickedAsDefaultIsSaved() {
        activity.findViewById(R.id.addAlias).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("sales@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list().getChildAt(2).performClick();

        EmailAccount saved = leave();
        // Aliases and default are joined into one string, so a failure reports both at once.
        assertEquals("[old@example.com, sales@example.com] sales@example.com",
                saved.getAliases() + " " + saved.getDefaultAlias());
    }

    @Test
    public void deletingTheDefaultAliasMakesTheAddressTheDefault() {
        list().getChildAt(1).performClick();
        AliasAdapter adapter = (AliasAdapter) list().getAdapter();
        adapter.setSelectionEnabled(true);
        list().getChildAt(0).performClick();
        list().getChildAt(1).performClick();
        adapter.deleteSelected();

        EmailAccount saved = leave();
        assertEquals("[] ann@example.com", saved.getAliases() + " " + saved.getDefaultAlias());
    }
}
