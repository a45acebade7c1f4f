/*
 * Robolectric tests of the rules behind the mail and CRM lists, each run against an Activity made
 * for that test. They build a folder tree from flat paths, keep one selection per option group,
 * and split table columns between a fixed list and a body list. They also cover requesting and
 * caching attachment thumbnails, locale number and relative time formats, recipient chips and the
 * recipient view, the tracking event list's footer and duplicate merging, and an ellipsized text
 * with a suffix. Where a result depends on queued main-thread work, the test runs the main looper
 * first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Layout;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.JsonReader;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.ex.chips.RecipientEditTextView;
import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.EmailTrackingEvent;
import com.garnelin.cirrusinsight.crm.database.Table;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.ui.widget.CirrusRecipientTextView;
import com.garnelin.cirrusinsight.ui.widget.SuffixTextView;
import com.garnelin.cirrusinsight.ui.widget.table.CirrusTableView;
import com.garnelin.cirrusinsight.ui.widget.table.TableItemAdapter;
import com.garnelin.csk.CloudFile;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the mail and CRM lists rest on: folder tree, grouped options, table column ranges,
 * thumbnails and file types, number and time formats, recipients.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    /**
     * setup() runs the activity through create, start and resume, so views can be attached to it
     * and laid out. JUnit makes a new instance for each test, so no activity is shared.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The display name is the last path segment: "Work/Projects/Alpha" gives "Alpha". A path with
     * no "/" gives lastIndexOf -1, start 0, and so the whole path.
     */
    private static EmailFolder folder(String path, int type) {
        EmailFolder folder = new EmailFolder();
        folder.setFullPathName(path);
        folder.setDisplayName(path.substring(path.lastIndexOf('/') + 1));
        folder.setType(type);
        return folder;
    }

    @Test
    public void folderTreeNestsPathsAndReusesPlaceholders() {
        EmailFolder alpha = folder("Work/Projects/Alpha", 0);
        // "Work" comes after its own descendant and "Work/Projects" is not listed at all, so the
        // tree must make and later reuse intermediate nodes.
        EmailFolderTree root = EmailFolderTree.buildTree(Arrays.asList(folder("INBOX", 1),
                folder("[Gmail]/Sent Mail", 4), alpha, folder("Work", 0)));

        // the Gmail prefix is not a level; "Work" arrives after its child and reuses its node
        assertEquals("\nINBOX\n[Gmail]/Sent Mail\nWork\nWork/Projects\nWork/Projects/Alpha", root.toString());
        EmailFolderTree alphaNode = root.findNode(alpha);
        // Work is 1, Projects 2 and Alpha 3, so the root counts as depth 0.
        assertEquals(3, alphaNode.getDepth());
        // The node made for the missing "Work/Projects" still carries a folder with that full
        // path.
        assertEquals("Work/Projects", alphaNode.getParent().getFolder().getFullPathName());
    }

    @Test
    public void groupedOptionsKeepOneSelectionPerGroup() {
        GroupedOptionsAdapter adapter = new GroupedOptionsAdapter(null);
        adapter.addOptionGroup(new OptionGroup("Order", new String[] {"Newest", "Oldest"}));
        adapter.addOptionGroup(new OptionGroup("Type", new String[] {"Contact", "Lead", "Account"}));
        // 7 is 2 group header rows plus 2 and 3 options.
        assertEquals(7, adapter.getItemCount());

        // Each entry is an option index within its group, in group order: {1, 2} means Oldest and
        // Account.
        adapter.restoreSelections(new int[] {1, 2});
        assertArrayEquals(new int[] {1, 2}, adapter.getSelections());
        // option index 3 (headers not counted) is "Lead", the second of the second group
        adapter.select(3);
        // Selecting in the second group changes only that group's entry, and the first group keeps
        // 1.
        assertArrayEquals(new int[] {1, 1}, adapter.getSelections());
    }

    @Test
    public void tableSplitsFixedAndBodyColumnsAndSkipsHiddenOnes() throws Exception {
        // Calling install in each test replaces any provider instance left by an earlier test.
        FakeAndroidKeyStore.install();
        Table table = new Table();
        // Five columns: two fixed (Id hidden) and three body columns (Secret hidden), with three
        // empty rows.
        table.read(new JsonReader(new StringReader("{\"columns\":["
                + "{\"fieldNameOrPath\":\"name\",\"label\":\"Name\",\"isFixed\":true},"
                + "{\"fieldNameOrPath\":\"id\",\"label\":\"Id\",\"isFixed\":true,\"hidden\":true},"
                + "{\"fieldNameOrPath\":\"opens\",\"label\":\"Opens\"},"
                + "{\"fieldNameOrPath\":\"secret\",\"label\":\"Secret\",\"hidden\":true},"
                + "{\"fieldNameOrPath\":\"clicks\",\"label\":\"Clicks\"}],"
                + "\"rows\":[{\"columns\":[]},{\"columns\":[]},{\"columns\":[]}]}")));
        CirrusTableView view = new CirrusTableView(activity);
        TableItemAdapter adapter = new TableItemAdapter(activity, table);
        view.setAdapter(adapter);

        RecyclerView fixed = view.findViewById(R.id.fixed_columns);
        RecyclerView body = view.findViewById(R.id.body);
        // One visible fixed column times 3 rows gives 3 cells, and two visible body columns times
        // 3 rows gives 6. Hidden columns add nothing.
        assertEquals(3, fixed.getAdapter().getItemCount());
        assertEquals(6, body.getAdapter().getItemCount());
        // The fixed list is sized to the width the adapter reports for column 0.
        assertEquals(adapter.getColumnWidth(0), fixed.getLayoutParams().width);
        adapter.notifyRowRangeInserted(3, 2);
        // 6 cells plus 2 inserted rows times 2 visible body columns gives 10.
        assertEquals(10, body.getAdapter().getItemCount());
    }

    /**
     * A file with only id, name and type set, and never a folder.
     */
    private static CloudFile cloudFile(final String id, final String name, final CloudFile.FileType type) {
        return new CloudFile() {
            public String getId() { return id; }
            public String getName() { return name; }
            public FileType getType() { return type; }
            public boolean isFolder() { return false; }
        };
    }

    @Test
    public void imagesGetThumbnailsOtherFilesTheirTypeIcon() {
        assertEquals(FileType.IMAGE, FileType.fromExtension("jpeg"));
        // Extension lookup is case-sensitive: "jpeg" maps to IMAGE but "JPG" falls to OTHER.
        assertEquals(FileType.OTHER, FileType.fromExtension("JPG"));
        assertEquals(FileType.WORD, FileType.fromExtension("docx"));

        AttachmentFileAdapter adapter = new AttachmentFileAdapter(activity);
        final List<CloudFile> requested = new ArrayList<>();
        // Records each file the adapter asks a thumbnail for.
        adapter.setOnThumbnailRequestListener(requested::add);
        adapter.setItems(Arrays.asList(cloudFile("1", "photo.png", CloudFile.FileType.IMAGE),
                cloudFile("2", "report.pdf", CloudFile.FileType.PDF)));
        FrameLayout parent = new FrameLayout(activity);
        RecyclerView.ViewHolder photo = adapter.createViewHolder(parent, 0);
        RecyclerView.ViewHolder report = adapter.createViewHolder(parent, 0);
        // The test does not assume setItems keeps the given order and finds the photo's position
        // by its id.
        int photoAt = adapter.getItem(0).getId().equals("1") ? 0 : 1;
        adapter.bindViewHolder(photo, photoAt);
        adapter.bindViewHolder(report, 1 - photoAt);

        // Only the image asks for a thumbnail, and the PDF asks for none.
        assertEquals(1, requested.size());
        // Until its thumbnail arrives the photo's thumbnail view stays hidden, while the PDF shows
        // its type icon.
        assertEquals(View.GONE, photo.itemView.findViewById(R.id.thumbnail).getVisibility());
        assertEquals(View.VISIBLE, report.itemView.findViewById(R.id.icon).getVisibility());
        assertEquals(R.drawable.csk_ic_file_pdf, FileType.fromCloudType(CloudFile.FileType.PDF).getIconResId());

        // The thumbnail is matched to its item by file id "1", and a rebind shows it.
        adapter.setThumbnail("1", Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        adapter.bindViewHolder(photo, photoAt);
        assertEquals(View.VISIBLE, photo.itemView.findViewById(R.id.thumbnail).getVisibility());

        // thumbnails also go to the disk cache, keyed by source and size
        ThumbnailUtils.DiskCache disk = ThumbnailUtils.getDiskCache(activity);
        // The key is source "1" at 96 by 96, and nothing is stored under it before the put.
        assertNull(disk.get("1.96.96"));
        disk.put("1.96.96", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        assertEquals(96, disk.get("1.96.96").getWidth());
    }

    @Test
    public void numbersAndTimesFollowTheLocale() {
        // Without rounding two decimals are shown, so 1234.5 gives "$1,234.50". With rounding
        // 1234.6 becomes "$1,235". Text that is not a number comes back unchanged.
        assertEquals("$1,234.50", NumberFormatter.formatCurrency(Locale.US, "1234.5", false));
        assertEquals("$1,235", NumberFormatter.formatCurrency(Locale.US, "1234.6", true));
        assertEquals("n/a", NumberFormatter.formatCurrency(Locale.US, "n/a", true));
        // Ten US digits are grouped as area code in parentheses, then 3 and 4 digits.
        assertEquals("(650) 555-1234", NumberFormatter.formatPhone(Locale.US, "6505551234"));

        long now = System.currentTimeMillis();
        // 90 minutes ago shows "1h", so partial hours are dropped, not rounded. 3 days ago shows
        // "3d", and a time 5 seconds in the future shows "now".
        assertEquals("1h", DateUtils.formatRelativeTime(now - 90 * 60000L, now));
        assertEquals("3d", DateUtils.formatRelativeTime(now - 3 * 86400000L, now));
        assertEquals("now", DateUtils.formatRelativeTime(now + 5000L, now));
    }

    @Test
    public void typedAddressesBecomeRecipients() {
        RecipientEditTextView field = new RecipientEditTextView(activity, null);
        // Rfc822Tokenizer treats "," and ";" as separators between addresses.
        field.setTokenizer(new Rfc822Tokenizer());
        field.append("ann@example.com");
        field.getText().append("Bob Lee <bob@example.com>");
        field.getText().append(";");
        field.getText().append("carl@exa");

        // what is still being typed stays text; the rest are chips the compose screen reads back
        assertEquals(2, field.getText().getSpans(0, field.length(), RecipientEditTextView.RecipientChip.class).length);
        // Tokenizing the whole text, chips and unfinished text alike, gives 3 tokens, with Bob's
        // at index 1.
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(field.getText());
        assertEquals(3, tokens.length);
        assertEquals("Bob Lee", tokens[1].getName());
        assertEquals("bob@example.com", tokens[1].getAddress());

        CirrusRecipientTextView shown = new CirrusRecipientTextView(activity);
        MessageAddress bob = new MessageAddress();
        bob.setPersonalName(tokens[1].getName());
        bob.setEmailAddress(tokens[1].getAddress());
        // Ann is added by address alone, Bob as a MessageAddress with a personal name.
        shown.addEmailRecipient(tokens[0].getAddress(), null);
        shown.addRecipient(bob, null);
        // Runs the main-thread tasks queued so far before the visible recipients are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shown.getVisibleCount());
        assertEquals("<ann@example.com>, " + bob, shown.getText().toString());
    }

    @Test
    public void tappingARecipientListBeforeAnyRecipientIsAddedIsNoClick() {
        CirrusRecipientTextView shown = new CirrusRecipientTextView(activity);
        final List<MessageAddress> clicked = new ArrayList<>();
        shown.setOnRecipientClickListener((address, person) -> clicked.add(address));
        long now = android.os.SystemClock.uptimeMillis();
        // A tap at (5, 5), down then up 50 ms later, on a view with no recipients must not reach
        // the listener.
        shown.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        shown.onTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(0, clicked.size());
    }

    /**
     * Arguments alternate type and CreatedAt: ("email_open", "50") gives
     * {"Type":"email_open","CreatedAt":50}. An odd count fails at i + 1.
     */
    private static List<EmailTrackingEvent> events(String... typesAndTimes) {
        List<EmailTrackingEvent> events = new ArrayList<>();
        for (int i = 0; i < typesAndTimes.length; i += 2) {
            events.add(EmailTrackingEvent.fromJson("{\"Type\":\"" + typesAndTimes[i] + "\",\"CreatedAt\":"
                    + typesAndTimes[i + 1] + "}"));
        }
        return events;
    }

    private static void layOut(View view) {
        // Exactly 400 wide and at most 800 tall. layout then uses the measured height.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 400, view.getMeasuredHeight());
    }

    @Test
    public void theTrackingFooterComesAndGoesAfterTheEvents() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        TrackingEventAdapter adapter = new TrackingEventAdapter(null);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // One event at position 0 puts the footer at position 1.
        adapter.addEvents(events("email_open", "50"));
        adapter.setFooterVisible(true);
        layOut(list);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.getVisibility());

        // the list is laid out again without the footer (before, this threw an inconsistency)
        adapter.setFooterVisible(false);
        layOut(list);
        // With the footer hidden, no holder exists at position 1 after the new layout.
        assertNull(list.findViewHolderForAdapterPosition(1));
    }

    /** Pull to refresh merges page zero again: events already listed, same-time ones too, are not doubled. */
    @Test
    public void aRefreshedPageOfTrackingEventsAddsNoDuplicates() {
        TrackingEventAdapter adapter = new TrackingEventAdapter(null);
        // Page zero holds three events, two of them at time 50 with different types.
        adapter.addEvents(events("email_open", "50", "link_open", "50", "email_open", "40"));
        adapter.addEvents(events("reply", "60", "email_open", "50", "link_open", "50", "email_open", "40"));
        // The second merge holds 4 events, of which 3 are already listed, so only "reply" is
        // added: 3 + 1 = 4.
        assertEquals(4, adapter.getItemCount());
    }

    /** The text a suffix view shows once the screen has drawn it. */
    private static String shown(SuffixTextView view) {
        // Advances the main looper one second so queued and delayed work runs. The layout's text
        // is what is drawn, which can differ from getText.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return view.getLayout().getText().toString();
    }

    @Test
    public void aSuffixFollowsTheTextItIsGiven() {
        SuffixTextView view = new SuffixTextView(activity);
        FrameLayout row = new FrameLayout(activity);
        row.addView(view, new FrameLayout.LayoutParams(400, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(row);
        view.setTypeface(Typeface.DEFAULT);
        view.setSuffix("(12)");
        view.setText("Pricing");
        // Runs of spaces are collapsed first, so the check does not depend on how many spaces
        // separate text and suffix.
        assertEquals("Pricing (12)", shown(view).replaceAll(" +", " "));

        view.setText("Renewal");
        // getText holds only the given text, and the suffix appears only in the drawn layout.
        assertEquals("Renewal", view.getText().toString());
        assertEquals("Renewal (12)", shown(view).replaceAll(" +", " "));

        // ellipsized into the width inside the padding
        view.setPadding(60, 0, 60, 0);
        // Eight copies of the sentence are far wider than 280, forcing the text to be cut.
        view.setText("Renewal terms and pricing for the northern region accounts. ".repeat(8));
        String text = shown(view);
        assertTrue(text.endsWith("(12)"));
        // The cut text still ends with the suffix, and its drawn width fits within 400 - 2 × 60 =
        // 280.
        assertTrue(Layout.getDesiredWidth(text, view.getPaint()) <= 400 - 2 * 60);
    }
}
