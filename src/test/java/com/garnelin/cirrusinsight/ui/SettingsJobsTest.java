/*
 * Tests the settings screen with a CRM session from CrmStandIn.signIn and one IMAP account on a
 * local GreenMail server, both set up fresh before each test. Most steps follow one pattern: tap
 * or confirm a control, idle the main looper so the posted fragment work runs, then call
 * CrmStandIn.run so the CRM requests it started are handled. Only then are views, AppPreferences,
 * the mail database or CrmStandIn.services(), the list of calls the CRM side received, checked.
 * Where the result comes from background work, the test polls with CrmStandIn.await instead. The
 * helpers all act on the settings field, so a test that builds a new screen assigns it again.
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.auth.OAuthCredentials;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppPreferences;

/**
 * The settings (SettingsActivity) with Dana signed in to the stand-in CRM, whose plan grants
 * nothing, and the IMAP account of a GreenMail server: each page reads and saves its setting; sign
 * out, CRM refresh, account deletion, password change, developer settings; about, legal, support.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsJobsTest {
    /**
     * Filled by setUp before every test; settings may be replaced by a test that builds a new
     * SettingsActivity.
     */
    private Application app;
    private GreenMail greenMail;
    private GreenMailUser user;
    private long accountId;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        // The application comes back with the CRM session already in place for the settings to
        // read.
        app = CrmStandIn.signIn();
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()});
        greenMail.start();
        // Login ann with password secret; user is kept so that a test can change the password on
        // the server.
        user = greenMail.setUser("ann@example.com", "ann", "secret");
        // The account's database id, used by the tests to read the account back.
        accountId = MailJobs.addImapAccount(app, greenMail);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Handles the CRM requests the settings screen started on opening, before any test touches
        // it.
        CrmStandIn.run();
    }

    @After
    public void tearDown() {
        // Only the server is stopped here; the settings activity is left as it is.
        greenMail.stop();
    }

    private void tap(int id) {
        // The idle runs the fragment changes a click posts, so the next page's views exist when
        // the test reads them.
        settings.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        // Back pops the current page, and idling lets the pop and any save that goes with it run.
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the first row of the account list, which after setUp is the GreenMail account.
     */
    private void openAccount() {
        ((ViewGroup) settings.findViewById(R.id.existingAccountsContainer)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text field inside a section row, looked up within that row so rows sharing the
     * inner id don't clash.
     */
    private String field(int row) {
        return ((TextView) settings.findViewById(row).findViewById(R.id.sectionFieldEditText)).getText().toString();
    }

    /** Presses the first button of a dialog fragment the screen shows. */
    private void confirm(String tag) throws Exception {
        // If no dialog fragment has this tag, the cast or the getDialog call fails, so the test
        // stops at the step that should have shown it.
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper
        // The confirmation can start CRM requests, which run() handles before the test checks
        // their results.
        CrmStandIn.run();
    }

    /**
     * The CRM settings page on its own, for Dana (an admin): the rows that this plan doesn't
     * grant are hidden, as on the settings screen.
     */
    @Test
    public void theCrmSettingsPageHidesTheRowsThePlanDoesNotGrant() throws Exception {
        // commitNow puts the page in place at once, and run() then lets the plan data reach it.
        settings.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new CrmSettingsFragment()).commitNow();
        CrmStandIn.run();
        for (int gated : new int[] {R.id.emailTrackSettings, R.id.calendarSyncSettings, R.id.atsSettings,
                R.id.recordMenu}) {
            assertEquals(View.GONE, settings.findViewById(gated).getVisibility());
        }
    }

    @Test
    public void eachSettingsPageShowsAndSavesItsSetting() throws Exception {
        // On the main screen all seven plan-gated rows are hidden before anything is opened.
        for (int gated : new int[] {R.id.emailTrackSettings, R.id.signatureExtractionSettings, R.id.emailSyncSettings,
                R.id.atsSettings, R.id.calendarSyncSettings, R.id.flightPlansSettings, R.id.recordMenu}) {
            assertEquals(View.GONE, settings.findViewById(gated).getVisibility());
        }
        AppPreferences prefs = AppPreferences.getInstance(app);

        tap(R.id.emailSettings);
        // The preference is read only after back(), so a save on leaving the page is enough.
        CompoundButton mute = settings.findViewById(R.id.muteEmailNotifications).findViewById(R.id.sectionCheckBoxField);
        assertFalse(mute.isChecked());
        mute.performClick();
        back();
        assertTrue(prefs.isMuteEmailNotification());

        tap(R.id.meetingRemindersSettings);
        // The field shows minutes: the stored delay in milliseconds divided by 60000.
        assertEquals("" + prefs.getMeetingRemindersDelay() / 60000, field(R.id.delay));
        tap(R.id.delay);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        // List item 3 of the delay dialog is expected to be 30 minutes, stored as 30 × 60000 =
        // 1,800,000 ms.
        back();
        assertEquals(30 * 60000, prefs.getMeetingRemindersDelay());

        openAccount();
        assertEquals("ann@example.com", ((TextView) settings.findViewById(R.id.account_email_address)).getText().toString());
        ((TextView) settings.findViewById(R.id.account_reply_to_address)).setText("sales@example.com");
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        // The reply-to address is read back from the database by the account id, so it must be
        // saved there, not only shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sales@example.com", DatabaseManager.getInstance(app).getEmailAccount(accountId).getReplyToAddress());

        tap(R.id.applicationPreferences);
        CrmStandIn.run(); // the preferences that the settings page asked for arrive first
        // The click sends the new value to the CRM; run() lets that request be handled before the
        // call log is checked.
        settings.findViewById(R.id.enableAccountSnapshot).findViewById(R.id.sectionCheckBoxField).performClick();
        CrmStandIn.run();
        // services() is given as the failure message, so a failed check prints every recorded
        // call.
        assertTrue(CrmStandIn.services().toString(), CrmStandIn.services().contains("POST preferences"));
        back();
        CrmStandIn.run(); // the settings page reloads the preferences
        tap(R.id.applicationPreferences); // reopened, the switch shows what the server kept
        assertTrue(((CompoundButton) settings.findViewById(R.id.enableAccountSnapshot)
                .findViewById(R.id.sectionCheckBoxField)).isChecked());
        back();

        tap(R.id.crmAccountInfo);
        // The account info page shows the CRM user id that comes with the session.
        assertEquals("005000000000001AAA", field(R.id.crmUserId));
    }

    @Test
    public void signingOutEndsTheCrmSession() throws Exception {
        tap(R.id.signOutButton);
        // Sign out asks first; confirming the fragmentTagLogoutCrm dialog is what ends the
        // session.
        confirm("fragmentTagLogoutCrm");

        // The logout call reached the server, the local session is gone, and the screen offers
        // sign-in again.
        assertTrue(CrmStandIn.services().toString(), CrmStandIn.services().contains("GET /logout"));
        assertFalse(CrmHelper.isSignedIn(app));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.signInButton).getVisibility());
    }

    @Test
    public void anExpiredSessionThatTwoScreensReportAsksOnceToSignIn() throws Exception {
        // Both reports are made before the looper is idled, so the second arrives while anything
        // queued by the first is still pending.
        CrmErrorFragment.showCrmError(settings, settings.getSupportFragmentManager(), 1104);
        CrmErrorFragment.showCrmError(settings, settings.getSupportFragmentManager(), 1104);
        shadowOf(Looper.getMainLooper()).idle();

        // Counts shown fragments with the error dialog's tag; exactly 1 means the second report
        // added none.
        int dialogs = 0;
        for (Fragment shown : settings.getSupportFragmentManager().getFragments()) {
            if ("fragmentTagCrmError".equals(shown.getTag())) {
                dialogs++;
            }
        }
        assertEquals(1, dialogs);
        // Besides the single dialog, the report ends the local session.
        assertFalse(CrmHelper.isSignedIn(app));
    }

    @Test
    public void refreshingTheCrmReloadsItsDataFromTheServer() throws Exception {
        tap(R.id.refreshCrm);
        confirm("fragmentTagRefreshConfirmation");

        // The refresh call reached the server and the completion dialog,
        // fragmentTagRefreshComplete, was added.
        assertTrue(CrmStandIn.services().toString(), CrmStandIn.services().contains("GET refresh"));
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("fragmentTagRefreshComplete") != null);
    }

    @Test
    public void aDeletedAccountIsGoneFromTheSettings() throws Exception {
        openAccount();
        tap(R.id.deleteAccount);
        confirm("fragmentTagDeleteAccount");
        // the account is gone from the database before its result reaches the screen
        CrmStandIn.await(() -> settings.findViewById(R.id.existingAccountsContainer) != null
                && !DatabaseManager.getInstance(app).hasEmailAccounts());

        // With the only account deleted, the account list has 0 rows.
        assertEquals(0, ((ViewGroup) settings.findViewById(R.id.existingAccountsContainer)).getChildCount());
    }

    @Test
    public void anOAuthAccountWithAStoredTokenIsListedAndKept() throws Exception {
        // The credentials include the stored token, token-1, alongside the OAuth host and the
        // incoming and outgoing servers.
        OAuthCredentials credentials = new OAuthCredentials();
        String[][] values = {{"oauthHost", "outlook.example.org"}, {"oauthUsername", "bo@example.org"},
            {"oauthToken", "token-1"}, {"oauthIncomingHost", "imap.example.org"}, {"oauthIncomingPort", "993"},
            {"oauthOutgoingHost", "smtp.example.org"}, {"oauthOutgoingPort", "587"}};
        for (String[] value : values) {
            credentials.setValue(value[0], value[1]);
        }
        // The id is kept to check at the end that the account was not removed from the database.
        long oauthId = MailJobs.addAccount(app, "Bo", "bo@example.org", EmailAccount.AccountType.OAUTH, credentials);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get(); // the list is built on resume
        CrmStandIn.run();

        ViewGroup rows = settings.findViewById(R.id.existingAccountsContainer);
        StringBuilder listed = new StringBuilder();
        // Only TextView children are collected, each followed by a space, which explains the
        // trailing space in the expected string.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof TextView) {
                listed.append(((TextView) rows.getChildAt(i)).getText()).append(' ');
            }
        }
        // The GreenMail account from setUp is listed first, then Bo's account.
        assertEquals("ann@example.com bo@example.org ", listed.toString());
        assertTrue(DatabaseManager.getInstance(app).getEmailAccount(oauthId) != null);
    }

    @Test
    public void theConnectionDetailsOfAnAccountGoneMeanwhileCloseWithANotice() throws Exception {
        openAccount();
        DatabaseManager db = DatabaseManager.getInstance(app);
        // The account is deleted under the open page, so connection details has nothing to load.
        db.deleteEmailAccount(db.getEmailAccount(accountId));
        tap(R.id.connectionDetails);

        // A toast says the account cannot be loaded, and the connection details page is not left
        // on screen.
        assertEquals(app.getString(R.string.alert_unable_to_load_account), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConnectionDetailsFragment);
    }

    @Test
    public void aChangedPasswordIsTriedOnTheServerThenKept() throws Exception {
        // The server password changes before the page opens, so the stored password secret no
        // longer matches; the test waits until the field shows it, then types the new one.
        user.setPassword("changed");
        openAccount();
        tap(R.id.connectionDetails);
        CrmStandIn.await(() -> settings.findViewById(R.id.reset) != null);
        tap(R.id.reset);
        CrmStandIn.await(() -> "secret".equals(((TextView) settings.findViewById(R.id.account_password)).getText().toString()));
        ((TextView) settings.findViewById(R.id.account_password)).setText("changed");
        ((TextView) settings.findViewById(R.id.account_outgoing_password)).setText("changed");
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        // Saving tries the new password on the server; the password-updated toast shows it was
        // accepted.
        CrmStandIn.await(() -> app.getString(R.string.alert_password_updated).equals(ShadowToast.getTextOfLatestToast()));

        // The credentials are stored apart from the account, under the key the account holds.
        String uuid = DatabaseManager.getInstance(app).getEmailAccount(accountId).getCredentialsKey();
        CrmStandIn.await(() -> "changed".equals(CredentialsManager.loadCredentials(app, uuid).getValue("imapIncomingPassword")));
    }

    @Test
    public void developerSettingsKeepTheCustomServerAndTheMailFetchInterval() throws Exception {
        tap(R.id.feedbackAndSupport);
        // The about page shows the CRM server's authority in its server field.
        tap(R.id.about);
        assertEquals(CrmStandIn.server.getAuthority(), field(R.id.server));
        // Five taps on the version row open the developer settings checked below.
        for (int i = 0; i < 5; i++) {
            tap(R.id.version);
        }
        Spinner server = settings.findViewById(R.id.crmServerSpinner);
        // The server spinner starts at position 3, with the custom authority field holding the
        // current server's authority.
        assertEquals(3, server.getSelectedItemPosition());
        assertEquals(CrmStandIn.server.getAuthority(),
                ((TextView) settings.findViewById(R.id.crmCustomAuthority)).getText().toString());
        ((TextView) settings.findViewById(R.id.crmCustomAuthority)).setText("127.0.0.1:9443");
        ((Spinner) settings.findViewById(R.id.mailFetchIntervalSpinner)).setSelection(2);
        // Leaving the page saves the developer settings into AppPreferences.
        back();

        AppPreferences prefs = AppPreferences.getInstance(app);
        // The expected string joins crmServerType 3, the typed authority and fetch interval 2 with
        // spaces.
        assertEquals("3 127.0.0.1:9443 2", prefs.getInt("crmServerType") + " "
                + prefs.getString("crmServerOtherAuthority") + " " + prefs.getTestFetchInterval());
    }

    @Test
    public void aboutLegalAndSupportPagesOpen() throws Exception {
        tap(R.id.feedbackAndSupport);
        tap(R.id.about);
        CrmStandIn.run(); // the page asks the server for the plan
        // With a plan that grants nothing, the page shows the expired status.
        assertEquals(app.getString(R.string.about_status_expired), field(R.id.accountStatus));
        back();
        tap(R.id.legal);
        // The legal page is a WebView fragment whose last loaded URL is legal.html from the app's
        // assets.
        assertEquals("file:///android_asset/legal.html",
                shadowOf((WebView) settings.getSupportFragmentManager().findFragmentById(R.id.container).getView())
                        .getLastLoadedUrl());
        back();
        tap(R.id.contact);

        // Contact starts a MessageComposeActivity whose first EXTRA_EMAIL address is the support
        // address.
        Intent contact = shadowOf(settings).getNextStartedActivity();
        assertEquals(MessageComposeActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(app.getString(R.string.email_support), contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
