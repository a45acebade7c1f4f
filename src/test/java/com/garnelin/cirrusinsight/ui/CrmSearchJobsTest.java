package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.mail.MailJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import unnamed.MessageLauncher;

/** Global search and a person's snapshot against the stand-in CRM server (unpaid plan). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CrmSearchJobsTest {
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = CrmStandIn.signIn();
    }

    /**
     * Search, opened as the drawer's Search row opens it: the search itself is ungated and reaches
     * the server, its rows wait for the object config that the plan refuses, and the Power search
     * tier upsells.
     */
    @Test
    public void searchReachesTheServerAndThePowerTierUpsells() throws Exception {
        Intent intent = new Intent(app, CrmSearchActivity.class).putExtra("extraIsShowing", true)
                .putExtra("extraNavDrawerEnabled", true).putExtra("extraSearchRecordType", "all");
        CrmSearchActivity activity = Robolectric.buildActivity(CrmSearchActivity.class, intent).setup().get();
        activity.searchView.setQuery("Maya", true);
        CrmStandIn.run();
        assertEquals("[GET search]", CrmStandIn.services().toString());
        assertEquals("[1:2, 6:-1, 1:2]", CrmStandIn.results.toString());
        RecyclerView results = activity.findViewById(R.id.searchResultsList);
        assertEquals(0, results.getAdapter().getItemCount());

        activity.recordTypeDropdown.performClick();
        Intent tiers = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(tiers, Activity.RESULT_OK, new Intent().putExtra("resultSelectionIndex", 1));
        assertTrue(CrmStandIn.dialogs().contains(CrmStandIn.upsell("This feature")));
    }

    /**
     * Search in one object whose config isn't stored yet: the menu, prepared again while the config
     * is fetched, still waits for it, and the config that then arrives adds the object's type.
     */
    @Test
    public void aConfigArrivingAfterTheMenuIsPreparedAgainAddsItsType() throws Exception {
        Intent intent = new Intent(app, CrmSearchActivity.class).putExtra("extraIsShowing", true)
                .putExtra("extraSearchRecordType", "account");
        CrmSearchActivity activity = Robolectric.buildActivity(CrmSearchActivity.class, intent).setup().get();
        CrmStandIn.run();
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();

        ConfigItem config = new ConfigItem(); // as the config service stores it, then reports it
        config.setObject("account");
        config.setLabel("Account");
        CrmDatabaseManager.getInstance(app).updateConfig(config);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.garnelin.cirrusinsight.action.CRM_SERVICE_COMPLETED")
                .putExtra("extraServiceType", 1).putExtra("extraStatus", -1).putExtra("extraConfigObject", "account"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Account", activity.recordTypeDropdown.getText().toString());
    }

    /**
     * A sender tapped in a mail (with its body, from which a new record's signature would be
     * extracted): without the CRM permission the person view opens, not record creation, and its
     * snapshot and company tab come from the server. Its tracked emails upsell.
     */
    @Test
    public void aSendersSnapshotAndCompanyComeFromTheServer() throws Exception {
        Activity mail = CrmStandIn.host();
        new MessageLauncher().openRecordForEmail(mail, "Maya Lindqvist", "maya.lindqvist@blueharbor.example",
                null, "Maya Lindqvist\nVP Operations, Blue Harbor Logistics");
        Intent opened = shadowOf(mail).getNextStartedActivity();
        assertEquals(CrmParentActivity.class.getName(), opened.getComponent().getClassName());
        CrmParentActivity activity = Robolectric.buildActivity(CrmParentActivity.class, opened).setup().get();
        CrmStandIn.run();

        View screen = activity.getWindow().getDecorView();
        assertNotNull(CrmStandIn.find(screen, "VP Operations"));
        assertNotNull(CrmStandIn.find(screen, "Company"));
        assertNotNull(CrmStandIn.find(screen, "Transportation"));
        assertEquals("[GET preferences, GET snapshot]", CrmStandIn.services().toString());
        CrmStandIn.click(screen, "View tracked emails");
        assertTrue(CrmStandIn.dialogs().contains(CrmStandIn.upsell("Email tracking")));
    }

    /**
     * A sender that the people lookup doesn't find: record creation starts for a result, and the
     * person view stays to open the record that it returns.
     */
    @Test
    public void aSenderNotFoundIsCreatedAndTheNewRecordOpens() throws Exception {
        Activity mail = CrmStandIn.host();
        CrmParentActivity.start(mail, "Nora Quinn", "nora.quinn@example.com", false);
        CrmParentActivity activity = Robolectric.buildActivity(CrmParentActivity.class,
                shadowOf(mail).getNextStartedActivity()).setup().get();
        CrmStandIn.run();
        ((PersonTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container))
                .lookupByEmail(activity, "nora.quinn@example.com");
        // the lookup's answer, no person (this plan refuses the lookup itself)
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.garnelin.cirrusinsight.action.CRM_SERVICE_COMPLETED")
                .putExtra("extraServiceType", 5).putExtra("extraStatus", -1).putExtra("extraJsonArray", new String[0]));
        shadowOf(Looper.getMainLooper()).idle();

        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrmCreateRecordActivity.class.getName(), create.getComponent().getClassName());
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent()
                .putExtra("keyRecordType", "contact").putExtra("keyRecordId", "003000000000009AAA")
                .putExtra("keyRecordName", "Nora Quinn"));
        assertEquals("003000000000009AAA", shadowOf(activity).getNextStartedActivity().getStringExtra("extraRecordId"));
    }
}
