/*
 * Opens MessageComposeActivity under Robolectric, with MailJobs running the job-service work the
 * app queues and EditorPage recording what is sent to the editor and answering its bridge calls.
 * setUp clears singletons and FileProvider's cache, then starts a GraphServer on a free port with
 * Dee's mailbox and points the Graph client and token URL at it. It stores Dee's account with a
 * token from that server and runs the folder sync so the inbox exists. Tests then drive the screen
 * through clicks, menu items and activity results, and check its fields, the editor calls, the
 * server's drafts or the files. tearDown clears both URLs and stops the server.
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.auth.MicrosoftGraphCredentials;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.mail.MailJobService;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.mail.microsoftgraphapi.AuthenticationHelper;
import com.garnelin.cirrusinsight.mail.microsoftgraphapi.MicrosoftGraphApiMailClient;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.graph.GraphServer;

/**
 * The compose screen (MessageComposeActivity with the extras MessageLauncher gives): reply, reply
 * all and forward of a stored message, a draft saved to the Microsoft Graph stand-in, attachments
 * from files and the camera, and a template or meeting times put into the mail, which the stand-in
 * CRM's unpaid plan gates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MailJobs.class, EditorPage.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ComposeJobsTest {
    private static final String DEE = "dee@contoso.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private GraphServer graph;
    private long accountId;

    @Before
    public void setUp() throws Exception {
        CrmStandIn.start(); // a fresh app, nobody signed in to the CRM
        // Dropping AuthenticationHelper's singleton keeps this test from reusing one built in an
        // earlier test.
        MailJobs.clear(AuthenticationHelper.class, "instance");
        // FileProvider keeps the path roots it parsed for each authority in this static map.
        // Emptying it makes getUriForFile and the camera file use this test's application
        // directories.
        Field roots = FileProvider.class.getDeclaredField("sCache"); // the first test's files dir
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Granted up front, so the screen's permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        // Port 0 lets the server pick a free port; baseUrl and tokenUrl then carry it.
        graph = GraphServer.start(0);
        graph.addAccount(DEE);
        MicrosoftGraphApiMailClient.baseUrl = graph.baseUrl();
        AuthenticationHelper.tokenUrl = graph.tokenUrl();
        MicrosoftGraphCredentials credentials = new MicrosoftGraphCredentials();
        credentials.setValue("oauthUsername", DEE);
        // The token is issued by the same server for DEE, which the account's client then
        // presents.
        credentials.setValue("oauthToken", graph.issueToken(DEE));
        // addAccount saves these credentials under a new key and stores the account, returning the
        // id every test uses.
        accountId = MailJobs.addAccount(app, "Dee", DEE, EmailAccount.AccountType.MICROSOFT_GRAPH_API, credentials);
        MailJobService.startAccountSync(app, accountId);
        MailJobService.fetchFolders(app, accountId);
        // Runs the sync and folder fetch queued above, plus any work they enqueue, so the inbox
        // exists in the database before storeMessage or compose look it up.
        MailJobs.run();
    }

    @After
    public void tearDown() {
        MicrosoftGraphApiMailClient.baseUrl = null;
        AuthenticationHelper.tokenUrl = null;
        graph.stop();
    }

    /** A message from Sam to Dee with Lou in Cc, stored in the inbox under uid "m1". */
    private void storeMessage() {
        DatabaseManager db = DatabaseManager.getInstance(app);
        EmailMessage message = new EmailMessage();
        message.setMessageId("<r1@fabrikam.example>");
        message.setSubject("Renewal terms");
        message.setSentDate(new Date());
        db.addEmailMessage(message);
        MessageAddress from = new MessageAddress(message, 0, false, "Sam", "sam@fabrikam.example");
        db.addMessageAddress(from);
        message.setFrom(from);
        // Dee is the account's own address. The reply-all expectation shows it left out of both To
        // and Cc, while Lou moves to Cc.
        db.addMessageAddress(new MessageAddress(message, 1, false, "Dee", DEE));
        db.addMessageAddress(new MessageAddress(message, 2, false, "Lou", "lou@fabrikam.example"));
        db.updateEmailMessage(message);
        EmailFolder inbox = db.getFolder(accountId, EmailFolder.FOLDER_TYPE_INBOX);
        // Uid m1 in the inbox is the message compose names as extraMessageUid.
        db.addFolderMessageLink(new FolderMessageLink("m1", EmailFolder.FOLDER_TYPE_INBOX, inbox, message));
    }

    private ActivityController<MessageComposeActivity> compose(int type) {
        Intent intent = new Intent(app, MessageComposeActivity.class).putExtra("extraAccountId", accountId);
        // Type 1 opens with only the account id, as the new-mail tests use it. Any other type also
        // names folder type 1 and uid m1, the message storeMessage files, so those tests must call
        // storeMessage first.
        if (type != 1) {
            intent.putExtra("extraType", type).putExtra("extraFolderType", 1).putExtra("extraMessageUid", "m1");
        }
        ActivityController<MessageComposeActivity> controller =
                Robolectric.buildActivity(MessageComposeActivity.class, intent).setup();
        // setup() runs the lifecycle; idling then runs what it posted to the main looper before
        // the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Reply (type 2), reply all (3) and forward (4): recipients, subject and quoted original. */
    private String prefilled(int type) throws Exception {
        storeMessage();
        Activity activity = compose(type).get();
        String calls = EditorPage.loaded(activity).calls();
        return text(activity, R.id.toField) + "|" + text(activity, R.id.ccField) + "|"
                + text(activity, R.id.subjectText) + "|" + calls.contains("wrote:") + "|"
                + calls.contains("Begin forwarded message:");
    }

    @Test
    public void replyIsAddressedToTheSenderAndQuotesTheMessage() throws Exception {
        assertEquals("Sam <sam@fabrikam.example>, ||Re: Renewal terms|true|false", prefilled(2));
    }

    @Test
    public void replyAllAlsoCopiesTheOtherRecipients() throws Exception {
        // Lou, the other recipient, goes to Cc; Dee's own address appears in neither field.
        assertEquals("Sam <sam@fabrikam.example>, |Lou <lou@fabrikam.example>, |Re: Renewal terms|true|false",
                prefilled(3));
    }

    @Test
    public void forwardQuotesTheMessageForNewRecipients() throws Exception {
        // Forward starts with both address fields empty and a "Fwd:" subject, quoting under the
        // forward header instead of "wrote:".
        assertEquals("||Fwd: Renewal terms|false|true", prefilled(4));
    }

    /** The close button (or back) saves a changed mail through the editor's text, then closes. */
    private static void close(MessageComposeActivity activity, EditorPage page, String body) throws Exception {
        // The home item starts the close. The save waits for the editor's text, which
        // bridge("getText", body) supplies, and idling then lets the activity finish.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        page.bridge("getText", body);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    // Reads the address of the first entry in toRecipients of a Graph message's JSON.
    private static String to(JsonObject message) {
        return message.getAsJsonArray("toRecipients").get(0).getAsJsonObject()
                .getAsJsonObject("emailAddress").get("address").getAsString();
    }

    @Test
    public void closingAnEditedMessageSavesItAsADraftOnTheServer() throws Exception {
        MessageComposeActivity activity = compose(1).get();
        EditorPage page = EditorPage.loaded(activity);
        ((TextView) activity.findViewById(R.id.toField)).setText("sam@fabrikam.example, ");
        ((TextView) activity.findViewById(R.id.subjectText)).setText("Pricing");
        // The input event marks the mail as changed, since only a changed mail is saved on close.
        page.bridge("onInputEvent", "<p>Numbers by Friday</p>");
        close(activity, page, "<p>Numbers by Friday</p>");
        // The save reaches the server through background work, so the test polls the server until
        // one draft shows up.
        CrmStandIn.await(() -> graph.messages(DEE, "drafts").size() == 1);

        JsonObject draft = graph.messages(DEE, "drafts").get(0);
        assertEquals("Pricing", draft.get("subject").getAsString());
        assertEquals("sam@fabrikam.example", to(draft));
        assertTrue(draft.getAsJsonObject("body").get("content").getAsString().contains("Numbers by Friday"));

        // the draft reopened from the synced drafts folder, only its recipient changed
        MailJobService.fetchMessageList(app, accountId, 2, 1);
        // Waits until the synced draft is stored under folder type 2 with the server's id as its
        // uid, which the edit intent then names.
        CrmStandIn.await(() -> DatabaseManager.getInstance(app).getEmailMessage(accountId, 2,
                draft.get("id").getAsString()) != null);
        // Type 5 reopens a stored message by uid alone, without the folder extra that compose
        // adds.
        Intent edit = new Intent(app, MessageComposeActivity.class).putExtra("extraAccountId", accountId)
                .putExtra("extraType", 5).putExtra("extraMessageUid", draft.get("id").getAsString());
        activity = Robolectric.buildActivity(MessageComposeActivity.class, edit).setup().get();
        page = EditorPage.loaded(activity);
        ((TextView) activity.findViewById(R.id.toField)).setText("lou@fabrikam.example, ");
        close(activity, page, "<p>Numbers by Friday</p>");
        // anyMatch checks every draft on the server, so the test passes whether the second save
        // replaced the first draft or added another.
        CrmStandIn.await(() -> graph.messages(DEE, "drafts").stream()
                .anyMatch(saved -> to(saved).equals("lou@fabrikam.example")));
    }

    private static Intent attachMenu(Activity activity, int item) {
        // Clicking attach shows a PopupMenu, whose listener is then called directly with the
        // chosen item. The intent the screen starts for a result in response is returned.
        activity.findViewById(R.id.attach).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void aPickedFileIsAttached() throws Exception {
        // The file sits under external files. getUriForFile only succeeds for a directory the
        // app's provider is configured to serve.
        File file = new File(app.getExternalFilesDir(null), "quote.csv");
        Files.write(file.toPath(), "item,price\n".getBytes("UTF-8"));
        Uri uri = FileProvider.getUriForFile(app, "com.garnelin.cirrusinsight.fileprovider", file);
        MessageComposeActivity activity = compose(1).get();

        Intent pick = attachMenu(activity, R.id.menu_attach);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The result carries the content uri with a read grant, as a document picker would return
        // it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();

        // The first child of attachmentsContainer is the row for the picked file, named after the
        // file behind the uri.
        View attachment = ((ViewGroup) activity.findViewById(R.id.attachmentsContainer)).getChildAt(0);
        assertEquals("quote.csv", ((TextView) attachment.findViewById(R.id.fileName)).getText().toString());
    }

    /** Opens the camera from the attach menu and returns its intent. */
    private Intent takePhoto(MessageComposeActivity activity) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A camera activity is registered for ACTION_IMAGE_CAPTURE, so the package manager finds a
        // handler when the take-photo item builds its intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        return attachMenu(activity, R.id.menu_take_photo);
    }

    /** The camera writes into a file of the app's provider, which goes to the media scanner. */
    @Test
    public void aPhotoTakenWithTheCameraIsKept() throws Exception {
        MessageComposeActivity activity = compose(1).get();

        Intent capture = takePhoto(activity);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content uri of the app's own provider to write the photo into.
        assertEquals("com.garnelin.cirrusinsight.fileprovider", output.getAuthority());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        // The test takes the uri's last path segment as the file name inside external files, the
        // directory aPickedFileIsAttached also writes to.
        File photo = new File(app.getExternalFilesDir(null), output.getLastPathSegment());
        // After RESULT_OK, the photo's absolute path must be among the paths passed to the media
        // scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));
    }

    /** A cancelled camera leaves no empty photo file behind. */
    @Test
    public void aCancelledPhotoIsNotKept() throws Exception {
        MessageComposeActivity activity = compose(1).get();

        Intent capture = takePhoto(activity);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(app.getExternalFilesDir(null), output.getLastPathSegment());
        // The file already exists once the camera intent is built, before any result comes back;
        // after RESULT_CANCELED it must be gone.
        assertTrue(photo.exists());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);

        assertFalse(photo.exists());
    }

    private static MessageComposeFragment fragment(MessageComposeActivity activity) {
        // The compose fragment is the one in R.id.container. The template test calls its
        // onActivityResult directly.
        return (MessageComposeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The unpaid plan hides the template button; a template picked on the template screen is used. */
    @Test
    public void aTemplateIsGatedByThePlanAndFillsTheMailWhenPicked() throws Exception {
        CrmStandIn.signIn();
        MessageComposeActivity activity = compose(1).get();
        EditorPage page = EditorPage.loaded(activity);
        // After signIn the plan is unpaid, so the template button is hidden from the start.
        assertEquals(View.GONE, activity.findViewById(R.id.addTemplate).getVisibility());

        // Request code 6 with a resultTemplate JSON string acts as the template screen's answer.
        // Its subject fills the subject field, and its body goes to the editor.
        fragment(activity).onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("resultTemplate",
                "{\"template_id\": \"00X1\", \"subject\": \"Your renewal\", \"body\": \"<p>Dear Sam</p>\"}"));

        assertEquals("Your renewal", text(activity, R.id.subjectText));
        // The body must be the last call, passed to insertText exactly as it appears in the
        // template.
        assertTrue(page.calls(), page.calls().endsWith("insertText('<p>Dear Sam</p>')"));
    }

    /** The meeting button shows the upsell; times chosen in the scheduler become the mail's text. */
    @Test
    public void meetingTimesAreGatedByThePlanAndFillTheMailWhenChosen() throws Exception {
        CrmStandIn.signIn();
        MessageComposeActivity activity = compose(1).get();
        EditorPage page = EditorPage.loaded(activity);

        // On the unpaid plan the click shows the upsell dialog. The last dialog shown must carry
        // Plan's upsell message for ASSISTANT_TO.
        activity.findViewById(R.id.bookMeeting).performClick();
        List<String> dialogs = CrmStandIn.dialogs();
        assertEquals(Plan.getUpsellMessage(app, Plan.Permission.ASSISTANT_TO), dialogs.get(dialogs.size() - 1));

        // Request code 1 with resultSchedule acts as the scheduler's answer. The expected setText
        // call holds the text without the p and b tags that wrap it in the result, and the meeting
        // button is left activated.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("resultSchedule", "<p>Pick a time: <b>Tue 10:00</b></p>"));
        assertTrue(page.calls(), page.calls().contains("setText('Pick a time: Tue 10:00"));
        assertTrue(activity.findViewById(R.id.bookMeeting).isActivated());
    }
}
