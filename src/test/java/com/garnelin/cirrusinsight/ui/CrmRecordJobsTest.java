package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** A CRM record's screens against the stand-in CRM server (unpaid plan). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CrmRecordJobsTest {
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = CrmStandIn.signIn();
    }

    /**
     * A company's record: its config and record need the CRM permission, so no tab is built and
     * nothing but the ungated preferences reaches the server. The snapshot, details (view, edit,
     * Edit fields), related lists and inbox apps tabs all sit behind this refusal.
     */
    @Test
    public void aCompanysRecordTabsAreRefused() throws Exception {
        Activity search = CrmStandIn.host();
        CrmParentActivity.openRecord(search, "account", "001000000000001AAA", "Blue Harbor Logistics");
        CrmParentActivity activity = Robolectric.buildActivity(CrmParentActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        CrmStandIn.run();
        assertEquals("Blue Harbor Logistics", activity.getTitle().toString());
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        assertEquals("[GET preferences]", CrmStandIn.services().toString());
        assertEquals("[25:-1, 1:2]", CrmStandIn.results.toString());
    }

    /** The mailbox's create button: its record types come from the refused record menu. */
    @Test
    public void theCreateMenuOffersNoRecordType() throws Exception {
        CrmStandIn.mailAccount(app);
        MailActivity mail = Robolectric.buildActivity(MailActivity.class).setup().get();
        mail.findViewById(R.id.floating_action_button).performClick();
        FabCreateRecordActivity menu = Robolectric.buildActivity(FabCreateRecordActivity.class,
                shadowOf(mail).getNextStartedActivity()).setup().get();
        CrmStandIn.run();
        assertNotNull(CrmStandIn.find(menu.getWindow().getDecorView(), "Email"));
        // only the menu's "more" button, no option after it
        assertEquals(1, ((ViewGroup) menu.findViewById(R.id.record_menu)).getChildCount());
        assertTrue(CrmStandIn.results.contains("38:2"));
    }

    /**
     * The record menu, opened as its Settings row opens it (SettingsJobsTest: the row is hidden
     * under this plan): it keeps its spinner, the menu being refused.
     */
    @Test
    public void theRecordMenuIsRefused() throws Exception {
        Intent intent = new Intent(app, RecordMenuActivity.class).putExtra("extraInEditModeOnly", true);
        RecordMenuActivity menu = Robolectric.buildActivity(RecordMenuActivity.class, intent).setup().get();
        CrmStandIn.run();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.progress).getVisibility());
        assertTrue(CrmStandIn.results.contains("38:2"));
    }

    /** Every CRM screen that the app starts has its manifest entry. */
    @Test
    public void everyCrmScreenIsInTheManifest() throws Exception {
        Class<?>[] screens = {CrmSearchActivity.class, CrmParentActivity.class, CrmRecordActivity.class,
                CrmCreateRecordActivity.class, FabCreateRecordActivity.class, CrmListActivity.class,
                RecordMenuActivity.class, EditLayoutActivity.class, MultipleOptionsActivity.class,
                SimpleOptionsActivity.class, CrmLogEmailActivity.class, AttachmentActivity.class,
                LogCallActivity.class, LogMeetingActivity.class, CrmTaskListActivity.class,
                CrmTemplateActivity.class, EmailTrackingActivity.class, ClickToCallActivity.class,
                SignatureExtractionActivity.class, UpsellActivity.class, EditTextActivity.class};
        for (Class<?> screen : screens) {
            assertNotNull(app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0));
        }
    }
}
