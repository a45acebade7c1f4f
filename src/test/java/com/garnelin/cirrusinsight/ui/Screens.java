package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garnelin.cirrusinsight.mail.MailJobs;
import com.garnelin.cirrusinsight.mail.MailRetrievalService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The screens and services a mailbox test opens: close() closes them after the test, as the
 * system would, so no loader or receiver of theirs outlives it.
 */
final class Screens {
    private final List<Object> opened = new ArrayList<>();

    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        opened.add(screen);
        return screen.setup().get();
    }

    /** Runs the app's work until done holds (20 s at most). */
    void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            MailJobs.run();
            // the system starts the service that fetches an opened message's body
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent().getClassName().equals(MailRetrievalService.class.getName())) {
                opened.add(Robolectric.buildService(MailRetrievalService.class, service).create().startCommand(0, 1));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (opened.get(i) instanceof ActivityController) {
                ((ActivityController<?>) opened.get(i)).pause().stop().destroy();
            } else {
                ((ServiceController<?>) opened.get(i)).destroy();
            }
        }
    }
}
