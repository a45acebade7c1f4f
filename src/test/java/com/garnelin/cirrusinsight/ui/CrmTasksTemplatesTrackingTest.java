/*
 * Robolectric tests, signed in to the CrmStandIn server before each test, that cover the mail
 * drawer's tasks and tracking rows and push messages handled by FcmMessageService. push turns
 * key/value pairs into a message for a newly created service. The tests then read the posted
 * notifications, build their content intents into activities and run the queued CRM work.
 * Assertions check upsell dialog texts, the broadcast "serviceType:status" results (2 meaning
 * refused by the plan) and that no request reached the server.
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.gcm.FcmMessageService;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * My tasks, email tracking and push alerts against the stand-in CRM server (unpaid plan). Email
 * templates: ComposeJobsTest (the plan hides compose's template button).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CrmTasksTemplatesTrackingTest {
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = CrmStandIn.signIn();
    }

    /** The drawer: no Search row, and My tasks and Email tracking upsell (the same check). */
    @Test
    public void theDrawersTasksAndTrackingUpsell() throws Exception {
        // Stores an IMAP account with an inbox before the mail screen is built.
        CrmStandIn.mailAccount(app);
        MailActivity mail = Robolectric.buildActivity(MailActivity.class).setup().get();
        View drawer = mail.findViewById(R.id.left_drawer);
        // find lays the view out at 1080x1920 if it is unmeasured and searches depth first for an
        // exact text match; null means no view shows it.
        assertNull(CrmStandIn.find(drawer, "Search the CRM"));
        // click climbs from the matching view to its first clickable ancestor and idles the
        // looper, so each dialog is shown before the next tap.
        CrmStandIn.click(drawer, "My tasks");
        CrmStandIn.click(drawer, "Email tracking");
        // My tasks uses the generic "This feature" message, and tracking names itself.
        assertTrue(CrmStandIn.dialogs().contains(CrmStandIn.upsell("This feature")));
        assertTrue(CrmStandIn.dialogs().contains(CrmStandIn.upsell("Email tracking")));
        // null: neither row started an activity.
        assertNull(shadowOf(mail).getNextStartedActivity());
    }

    /**
     * Open and click alerts become notifications that open email tracking; its history is refused,
     * and the list keeps its spinner (the refusal carries no list type to match).
     */
    @Test
    public void openAndClickAlertsOpenEmailTracking() throws Exception {
        push("type", "email_open", "subject", "Fleet tracking proposal", "contact", "Maya Lindqvist",
                "time", "1700000000000", "location", "Chicago", "device", "iPhone");
        push("type", "link_open", "subject", "Fleet tracking proposal", "contact", "Maya Lindqvist",
                "time", "1700000000000", "linkUrl", "https://www.blueharbor.example/pricing");
        List<Integer> ids = new ArrayList<>();
        // Each notification's saved intent is opened as EmailTrackingActivity; after the refused
        // work runs, its spinner stays visible.
        for (StatusBarNotification alert : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            ids.add(alert.getId());
            Intent target = shadowOf(alert.getNotification().contentIntent).getSavedIntent();
            assertEquals(EmailTrackingActivity.class.getName(), target.getComponent().getClassName());
            EmailTrackingActivity tracking = Robolectric.buildActivity(EmailTrackingActivity.class, target).setup().get();
            CrmStandIn.run();
            assertEquals(View.VISIBLE, tracking.findViewById(R.id.progressBar).getVisibility());
        }
        // Sorted so that the check does not depend on the order of active notifications.
        Collections.sort(ids);
        assertEquals("[101, 102]", ids.toString());
        // Type 23 is refused once per opened screen, and the refusal comes before any request
        // reaches the server.
        assertEquals("[23:2, 23:2]", CrmStandIn.results.toString());
        assertEquals("[]", CrmStandIn.services().toString());
    }

    /** A click-to-call alert opens the call screen, which can't load the refused record. */
    @Test
    public void aClickToCallAlertOpensTheCallScreen() throws Exception {
        push("type", "click_to_call", "name", "Maya Lindqvist", "personId", "003000000000001AAA",
                "phoneNumber", "(312) 555-0143");
        // Index 0 is the only alert, since this test pushes one message.
        StatusBarNotification alert = app.getSystemService(NotificationManager.class).getActiveNotifications()[0];
        assertEquals(103, alert.getId());
        assertEquals("Call Maya Lindqvist", shadowOf(alert.getNotification()).getContentText().toString());
        Intent target = shadowOf(alert.getNotification().contentIntent).getSavedIntent();
        assertEquals(ClickToCallActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("003000000000001AAA", target.getStringExtra("extraRecordId"));
        Robolectric.buildActivity(ClickToCallActivity.class, target).setup();
        CrmStandIn.run();
        // The newest dialog carries the load error shown after the record is refused.
        assertNotNull(CrmStandIn.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "The phone numbers could not be loaded."));
        // Types 13 and 14 are both refused, still with no server request.
        assertEquals("[13:2, 14:2]", CrmStandIn.results.toString());
        assertEquals("[]", CrmStandIn.services().toString());
    }

    /**
     * data alternates keys and values; an odd count throws at data[i + 1].
     */
    private void push(String... data) {
        Bundle message = new Bundle();
        message.putString("from", "YOUR_SENDER_ID");
        for (int i = 0; i < data.length; i += 2) {
            message.putString(data[i], data[i + 1]);
        }
        // A fresh service is created for each message and onMessageReceived is called directly.
        // Idling the looper afterwards lets posted main-thread work finish before the
        // notifications are read.
        Robolectric.buildService(FcmMessageService.class).create().get().onMessageReceived(new RemoteMessage(message));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
