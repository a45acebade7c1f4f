package com.garnelin.csk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.csk.Account;
import com.garnelin.csk.CloudFile;
import com.garnelin.csk.CloudServiceClient;
import com.garnelin.csk.CloudServiceManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.robolectric.android.controller.ActivityController;

/**
 * Cloud accounts: OAuth sign-in through CskAuthActivity and OAuthService, and folder listings of
 * each provider. The providers' servers are a local HTTPS server that ApiClient.baseUrl points at;
 * it answers by path, and with 401 to reads with the token "EXPIRED".
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAttachmentsTest {
    /**
     * Keys are full request paths including the query string, as RecordedRequest.getPath returns
     * them; a path with no entry is answered with 404.
     */
    private final Map<String, String> answers = new HashMap<>();
    private MockWebServer server;
    private SSLSocketFactory defaultFactory;
    private Application app;
    /**
     * Stays null until onAuthorized runs, so a missing callback is told apart from a result of 0.
     */
    private Integer status;
    /**
     * The account onAuthorized delivers; a refused code leaves it null.
     */
    private Account signedIn;

    /**
     * onAuthError records nothing, so after an error status stays null.
     */
    private final CloudServiceManager.AuthCallback authCallback = new CloudServiceManager.AuthCallback() {
        @Override
        public void onAuthorized(int result, Account account) {
            status = result;
            signedIn = account;
        }

        @Override
        public void onAuthError(int service) {
        }
    };

    /** What a client reports: the listing, a refreshed account or an unavailable service. */
    private static class Listener implements CloudServiceClient.CloudClientListener {
        List<CloudFile> files;
        Account refreshed;
        boolean unavailable;

        @Override public void onThumbnailLoaded(String fileId, Bitmap bitmap) { }
        @Override public void onFileCreated(String endpoint, String name) { }
        @Override public void onFilesListed(String endpoint, List<CloudFile> list) { files = list; }
        @Override public void onAuthSuccess(Account account) { }
        @Override public void onAuthFailure(Account account) { refreshed = account; }
        @Override public void onAccountUpdated(Account account) { unavailable = true; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices(); // the app's start (DailyService) is not this test's
        // the manager keeps the first application it sees; each test has a new one
        java.lang.reflect.Field instance = CloudServiceManager.class.getDeclaredField("instance");
        // The singleton field is private and static, so it is opened by reflection and set to null
        // on a null target.
        instance.setAccessible(true);
        instance.set(null, null);

        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        server = new MockWebServer();
        // The false argument makes the server answer HTTPS directly rather than act as a
        // tunnelling proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The 404 check comes before the expiry check, so an unknown path gets 404
                // whatever token is sent.
                String body = answers.get(request.getPath());
                if (body == null) {
                    return new MockResponse().setResponseCode(404).setBody("{}");
                } else if ("GET".equals(request.getMethod()) && "Bearer EXPIRED".equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401).setBody("{}");
                }
                return new MockResponse().setBody(body).addHeader("Content-Type", "application/json");
            }
        });
        // Port 0 lets the system pick a free port; getPort reports it below.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The default socket factory is process-wide, so the previous one is kept to be restored
        // in tearDown.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Trusting only the test certificate lets connections to the local server pass certificate
        // checks.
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
        // Ten seconds from now; past that the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs callbacks posted to the main thread; the short sleep gives other threads
            // time before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits for the next request to OAuthService and handles it as the service would. */
    private void runService() throws InterruptedException {
        // peekNextStartedService looks without removing, so the intent is still there for
        // getNextStartedService.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // buildIntentService does not run the service, so onHandleIntent is called directly on the
        // test thread.
        Robolectric.buildIntentService(OAuthService.class, intent).get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<CskAuthActivity> startSignIn(int service, String clientId, String secret)
            throws InterruptedException {
        // startOAuth starts OAuthService; handling that request starts CskAuthActivity, which is
        // then built from the recorded intent.
        CloudServiceManager.getInstance(app).startOAuth(service, clientId, secret, authCallback);
        runService();
        return Robolectric.buildActivity(CskAuthActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private List<CloudFile> list(Account account, String folder) throws InterruptedException {
        // The client is chosen by the account's service id.
        CloudServiceClient client = CloudServiceManager.getInstance(app).createClient("cid", "secret", account);
        Listener listener = new Listener();
        client.setListener(listener);
        // The folder passed here decides what is listed: null gives the root, as the root paths in
        // the tests show, and "F" lists that folder.
        client.setAccessToken(folder);
        await(() -> listener.files != null || listener.unavailable);
        return listener.files;
    }

    private static void assertFile(CloudFile file, String id, String name, CloudFile.FileType type) {
        // One joined string is compared so a failure shows id, name and type together.
        assertEquals(id + " " + name + " " + type, file.getId() + " " + file.getName() + " " + file.getType());
    }

    @Test
    public void signsInToBoxInTheWebViewAndListsAFolder() throws Exception {
        answers.put("/oauth2/token", "{\"access_token\": \"AT\", \"refresh_token\": \"RT\"}");
        answers.put("/2.0/users/me", "{\"id\": \"42\", \"login\": \"ann@example.com\"}");
        answers.put("/2.0/folders/0/items?fields=name,shared_link", "{\"entries\": ["
                + "{\"type\": \"folder\", \"id\": \"7\", \"name\": \"Deals\"},"
                + "{\"type\": \"file\", \"id\": \"8\", \"name\": \"Quote.xlsx\"}]}");

        CskAuthActivity activity = startSignIn(0, "cid", "secret").get();
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://api.box.com/oauth2/authorize?"));
        // Calling onPageFinished with the redirect URL acts as the page reaching the redirect; the
        // code C1 in it must be exchanged.
        shadowOf(webView).getWebViewClient().onPageFinished(webView,
                "boxsdk-cid://boxsdkoauth2redirect?state=CloudStorageKit&code=C1");
        assertTrue(activity.isFinishing());
        runService(); // code exchange
        runService(); // its result, to the receiver

        // -1 is the value of Activity.RESULT_OK.
        assertEquals(Integer.valueOf(-1), status);
        assertEquals("0 42 ann@example.com AT RT", signedIn.getService() + " " + signedIn.getId() + " "
                + signedIn.getName() + " " + signedIn.getAccessToken() + " " + signedIn.getRefreshToken());
        // takeRequest returns requests in arrival order: the token POST first, then the user
        // lookup carrying the new bearer token.
        RecordedRequest token = server.takeRequest();
        assertEquals("client_id=cid&client_secret=secret&redirect_uri=boxsdk-cid://boxsdkoauth2redirect"
                + "&code=C1&grant_type=authorization_code", token.getBody().readUtf8());
        assertEquals("Bearer AT", server.takeRequest().getHeader("Authorization"));

        List<CloudFile> files = list(signedIn, null);
        assertFile(files.get(0), "7", "Deals", CloudFile.FileType.FOLDER);
        // The .xlsx name maps to EXCEL.
        assertFile(files.get(1), "8", "Quote.xlsx", CloudFile.FileType.EXCEL);
    }

    @Test
    public void aCodeThatArrivesAfterTheSignInPageIsGoneIsStillExchanged() throws Exception {
        CskAuthActivity activity = startSignIn(0, "cid", "secret").get();
        WebView webView = activity.findViewById(R.id.webview);
        // Removing the fragment before the redirect arrives checks that the code is still sent to
        // the service under the extra keyAuthCode.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
        shadowOf(webView).getWebViewClient().onPageFinished(webView,
                "boxsdk-cid://boxsdkoauth2redirect?state=CloudStorageKit&code=C1");
        assertEquals("C1", shadowOf(app).getNextStartedService().getStringExtra("keyAuthCode"));
    }

    @Test
    public void signsInToGoogleDriveInTheBrowserAndListsAFolder() throws Exception {
        answers.put("/token", "{\"access_token\": \"GT\", \"refresh_token\": \"GR\"}");
        answers.put("/drive/v2/about?fields=user",
                "{\"user\": {\"permissionId\": \"p9\", \"emailAddress\": \"bo@example.com\"}}");
        answers.put("/drive/v2/files?q='root'%20in%20parents", "{\"items\": ["
                + "{\"id\": \"f1\", \"title\": \"Plans\", \"mimeType\": \"application/vnd.google-apps.folder\"},"
                + "{\"id\": \"d1\", \"title\": \"Q3\", \"mimeType\": \"application/vnd.google-apps.document\"},"
                + "{\"id\": \"t1\", \"title\": \"Old\", \"mimeType\": \"application/pdf\", \"labels\": {\"trashed\": true}}]}");
        // a browser that opens web pages, without Custom Tabs
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // The browser gives the Google page's view intent an activity to resolve to; it declares
        // no Custom Tabs support.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        // Service 2 signs in through the browser and is given no client secret.
        ActivityController<CskAuthActivity> controller = startSignIn(2, "gid", null);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
                .startsWith("https://accounts.google.com/o/oauth2/v2/auth?"));
        // The app-scheme redirect reaches the running activity as a new intent, as a browser
        // returning to it would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.garnelin.cirrusinsight:/oauth2redirect?code=G1")));
        runService();
        runService();

        assertEquals(Integer.valueOf(-1), status);
        assertEquals("2 p9 bo@example.com GT", signedIn.getService() + " " + signedIn.getId() + " "
                + signedIn.getName() + " " + signedIn.getAccessToken());
        List<CloudFile> files = list(signedIn, null);
        // The trashed item is left out, so two of the three entries remain.
        assertEquals(2, files.size());
        assertFile(files.get(0), "f1", "Plans", CloudFile.FileType.FOLDER);
        // A Google document maps to WORD.
        assertFile(files.get(1), "d1", "Q3", CloudFile.FileType.WORD);
    }

    @Test
    public void eachProviderIdSignsInThroughItsOwnProvider() {
        // Each id from 0 to 4 must yield a provider reporting the same id.
        for (int service = 0; service < 5; service++) {
            assertEquals(service, AuthProvider.create(service, "cid", "secret").getServiceId());
        }
    }

    @Test
    public void aRefusedCodeReportsStatusOneWithoutAccount() throws Exception {
        OAuthServiceReceiver receiver = new OAuthServiceReceiver();
        receiver.setListener(authCallback);
        // The receiver is registered directly, so this test skips the sign-in page and starts the
        // exchange itself.
        OAuthService.registerReceiver(app, receiver);
        // answers is empty here, so the token request for service 3 is answered with 404.
        OAuthService.startTokenExchange(app, 3, "cid", "secret", "BAD");
        runService();
        runService();
        assertEquals(Integer.valueOf(1), status);
        assertEquals(null, signedIn);
    }

    @Test
    public void listsDropboxEntriesByPath() throws Exception {
        answers.put("/2/files/list_folder", "{\"entries\": ["
                + "{\".tag\": \"folder\", \"name\": \"Docs\", \"path_lower\": \"/docs\", \"id\": \"id:1\"},"
                + "{\".tag\": \"file\", \"name\": \"Deck.PPTX\", \"path_lower\": \"/deck.pptx\", \"id\": \"id:2\"}]}");
        List<CloudFile> files = list(new Account(1, "u", "User", "AT", "RT"), null);
        // Listing the Dropbox root posts an empty path as JSON.
        assertEquals("{\"path\":\"\"}", server.takeRequest().getBody().readUtf8());
        // Dropbox entries take path_lower as their id, not the id field.
        assertFile(files.get(0), "/docs", "Docs", CloudFile.FileType.FOLDER);
        // The uppercase .PPTX still maps to POWER_POINT.
        assertFile(files.get(1), "/deck.pptx", "Deck.PPTX", CloudFile.FileType.POWER_POINT);
    }

    @Test
    public void listsOneDriveItemsByFacet() throws Exception {
        // The folder id F goes into the path, and each item's type comes from its folder or file
        // facet, here the PDF mime type.
        answers.put("/v1.0/drive/items/F/children?select=id,name,file,folder", "{\"value\": ["
                + "{\"id\": \"A\", \"name\": \"Photos\", \"folder\": {\"childCount\": 2}},"
                + "{\"id\": \"B\", \"name\": \"report\", \"file\": {\"mimeType\": \"application/pdf\"}}]}");
        List<CloudFile> files = list(new Account(3, "u", "User", "AT", "RT"), "F");
        assertFile(files.get(0), "A", "Photos", CloudFile.FileType.FOLDER);
        assertFile(files.get(1), "B", "report", CloudFile.FileType.PDF);
    }

    @Test
    public void listsOneDriveForBusinessItemsOfTheAccountsDrive() throws Exception {
        // The sixth Account argument, drive1, selects the drive whose root is listed.
        answers.put("/v1.0/drives/drive1/root/children", "{\"value\": ["
                + "{\"id\": \"1\", \"name\": \"Team\", \"folder\": {}},"
                + "{\"id\": \"2\", \"name\": \"pic\", \"image\": {}},"
                + "{\"id\": \"3\", \"name\": \"notes.docx\", \"file\": {}}]}");
        List<CloudFile> files = list(new Account(4, "u", "User", "AT", "RT", "drive1"), null);
        assertFile(files.get(0), "1", "Team", CloudFile.FileType.FOLDER);
        assertFile(files.get(1), "2", "pic", CloudFile.FileType.IMAGE);
        // The image facet gives IMAGE; a file facet without a mime type gives WORD from the .docx
        // name.
        assertFile(files.get(2), "3", "notes.docx", CloudFile.FileType.WORD);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheListingSentAgain() throws Exception {
        answers.put("/oauth20_token.srf", "{\"access_token\": \"AT2\", \"refresh_token\": \"RT2\"}");
        answers.put("/v1.0/drive/root/children?select=id,name,file,folder", "{\"value\": []}");
        // The token EXPIRED makes the first listing GET fail with 401.
        Account account = new Account(3, "u", "User", "EXPIRED", "RT");
        CloudServiceClient client = CloudServiceManager.getInstance(app).createClient("cid", "secret", account);
        Listener listener = new Listener();
        client.setListener(listener);
        client.setAccessToken(null);
        await(() -> listener.files != null);

        // onAuthFailure gets the same account object, updated in place with the refreshed tokens.
        assertEquals(account, listener.refreshed);
        assertEquals("AT2 RT2", account.getAccessToken() + " " + account.getRefreshToken());
        // Requests arrive in order: the failed listing is skipped, then the refresh POST carrying
        // the old refresh token, then the retried listing with AT2.
        server.takeRequest();
        assertTrue(server.takeRequest().getBody().readUtf8().contains("&refresh_token=RT&grant_type=refresh_token"));
        assertEquals("Bearer AT2", server.takeRequest().getHeader("Authorization"));
    }
}
