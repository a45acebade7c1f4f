/*
 * Runs AttachmentActivity against a MockWebServer over HTTPS on 127.0.0.1. ApiClient.baseUrl
 * points at the server, and the JVM-wide HttpsURLConnection factory is set to trust the server's
 * own certificate; tearDown puts both back. The dispatcher answers the Dropbox folder-listing and
 * shared-links paths with fixed JSON and every other request with an empty object. The test stores
 * one cloud account, clicks the first row to open it, waits for the file row, clicks that and
 * waits for the activity to finish with its result.
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.CloudFileAccount;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.csk.Account;
import com.garnelin.csk.CloudServiceManager;
import com.garnelin.csk.service.ApiClient;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CloudFile;
import unnamed.FakeAndroidKeyStore;

/**
 * Cloud attachments for a mail: the accounts list, a Dropbox folder and a file picked from it,
 * which goes back to the compose screen with its share link. Dropbox is a local HTTPS server.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentActivityTest {
    private MockWebServer server;
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        FakeAndroidKeyStore.install();
        // Both singletons are dropped so this test gets a new database manager and cloud service
        // manager. The private field is named mInstance in one class and instance in the other.
        for (Class<?> owner : new Class<?>[] {DatabaseManager.class, CloudServiceManager.class}) {
            Field field = owner.getDeclaredField(owner == DatabaseManager.class ? "mInstance" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = "{}";
                // Only these two paths get content: one file entry, Deck.pptx at /deck.pptx, and
                // one public share link. The final assertion expects exactly these values.
                if (request.getPath().equals("/2/files/list_folder")) {
                    body = "{\"entries\": [{\".tag\": \"file\", \"name\": \"Deck.pptx\", \"path_lower\": \"/deck.pptx\"}]}";
                } else if (request.getPath().equals("/2/sharing/list_shared_links")) {
                    body = "{\"links\": [{\"url\": \"https://dl.example/deck\", "
                            + "\"link_permissions\": {\"resolved_visibility\": {\".tag\": \"public\"}}}]}";
                }
                return new MockResponse().setBody(body).addHeader("Content-Type", "application/json");
            }
        });
        // Port 0 lets the system pick a free port, which getPort reads back for the base URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The default factory is static and shared by every test in the JVM, so it is saved here
        // and restored in tearDown.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        ApiClient.baseUrl = "https://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        ApiClient.baseUrl = null;
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.shutdown();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to ten seconds, idling the main looper and sleeping 5 ms between checks, so
        // results from other threads get posted and run. Past the deadline the assertion fails
        // with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static View firstRow(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Measuring and laying out at 480 by 800 lets the RecyclerView create its child views.
        // Until rows are bound, getChildAt(0) returns null, which is what await in the test waits
        // on.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0);
    }

    @Test
    public void aFilePickedFromACloudAccountIsReturnedWithItsShareLink() throws Exception {
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).updateCloudFileAccount(
                CloudFileAccount.fromCskAccount(new Account(1, "u1", "Ann", "AT", "RT")));
        AttachmentActivity activity = Robolectric.buildActivity(AttachmentActivity.class).setup().get();

        // The first click opens the only stored account. Once the listing loads, the first row is
        // Deck.pptx, and clicking it picks the file and finishes the activity.
        firstRow(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> firstRow(activity) != null);
        firstRow(activity).performClick();
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<CloudFile> files = shadowOf(activity).getResultIntent()
                .getParcelableArrayListExtra("resultAttachments");
        CloudFile file = files.get(0);
        // The file id is the path_lower value, the share link is the url from list_shared_links,
        // and the type for Deck.pptx is POWER_POINT.
        assertEquals("/deck.pptx Deck.pptx https://dl.example/deck POWER_POINT", file.getFileId() + " "
                + file.getName() + " " + file.getShareLink() + " " + file.getType());
    }
}
