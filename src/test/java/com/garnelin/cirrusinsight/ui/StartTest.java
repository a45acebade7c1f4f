package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

/** The start through the launcher, and the CRM sign-in from the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest {

    /** Starts what the launcher starts and returns the screen MainActivity opens. */
    private static ComponentName launch(Application app) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        launch.setClassName(app, name);
        Activity main = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch)
                .setup().get();
        return shadowOf(main).getNextStartedActivity().getComponent();
    }

    @Test
    public void aNewUserIsSentToSignIn() throws Exception {
        assertEquals(SignInActivity.class.getName(), launch(CrmStandIn.start()).getClassName());
    }

    @Test
    public void aSignedInUserWithAMailAccountIsSentToTheMailbox() throws Exception {
        Application app = CrmStandIn.signIn();
        EmailAccount account = new EmailAccount();
        account.setEmail("dana.reyes@northwind.example");
        account.setAccountType(EmailAccount.AccountType.IMAP);
        DatabaseManager.getInstance(app).addEmailAccount(account);

        assertEquals(MailActivity.class.getName(), launch(app).getClassName());
    }

    /** The browser opens the stand-in's sign-in page; its redirect comes back to CrmSignInActivity. */
    @Test
    public void crmSignInFromTheSignInScreenStoresTheSession() throws Exception {
        Application app = CrmStandIn.start();
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();

        signIn.findViewById(R.id.signInButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        ActivityController<CrmSignInActivity> crm = Robolectric.buildActivity(CrmSignInActivity.class,
                request.intent).setup();
        Uri page = shadowOf(crm.get()).getNextStartedActivity().getData();
        String redirect = CrmStandIn.server.signIn(page.getPath() + "?" + page.getEncodedQuery(),
                "sam.okafor@northwind.example", "standin-pass");
        crm.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        CrmStandIn.run();
        assertTrue(crm.get().isFinishing());
        shadowOf(signIn).receiveResult(request.intent, shadowOf(crm.get()).getResultCode(), null);
        CrmStandIn.run();

        assertTrue(CrmHelper.isSignedIn(app));
        assertEquals("sam.okafor@northwind.example", CrmServiceTask.loadAccountInfo(app).getEmail());
        assertEquals(signIn.getString(R.string.button_crm_sign_in_complete),
                ((TextView) signIn.findViewById(R.id.signInButton).findViewById(R.id.label)).getText().toString());
    }
}
