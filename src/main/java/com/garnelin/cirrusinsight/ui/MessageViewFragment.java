package com.garnelin.cirrusinsight.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServers;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;
import com.garnelin.cirrusinsight.crm.database.MessageStatus;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.Snapshot;
import com.garnelin.cirrusinsight.mail.AttachmentCache;
import com.garnelin.cirrusinsight.mail.MailRetrievalService;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.mail.database.MessageSinglePart;
import com.garnelin.cirrusinsight.ui.widget.CirrusRecipientTextView;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;
import com.garnelin.cirrusinsight.ui.widget.MessageOverlayScrollLayout;
import com.garnelin.cirrusinsight.ui.widget.ObservableScrollWebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AnalyticsManager;
import unnamed.AppPreferences;
import unnamed.EmailAddresses;
import unnamed.FlightActions;
import unnamed.FlightListAdapter;
import unnamed.LabelDialog;
import unnamed.LocaleResolver;
import unnamed.MessageDialogFragment;
import unnamed.NewContactDialog;
import unnamed.ObjectNameResolver;
import unnamed.PermissionUtils;
import unnamed.SignInLauncher;
import unnamed.ThumbnailUtils;

/**
 * The interfaces let the recipient views, the scrolling WebView, layout observers, dialogs, the
 * label picker and the flight list adapter call back into this one object, so all of them read and
 * write the same fields.
 */
public class MessageViewFragment extends MailReceiverFragment implements CirrusRecipientTextView.OnRecipientClickListener,
        ObservableScrollWebView.OnScrollListener,
        View.OnLayoutChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        View.OnClickListener,
        NewContactDialog.ContactTypeListener,
        LabelDialog.LabelSelectionListener,
        MessageDialogFragment.DialogButtonListener,
        CirrusRecipientTextView.OnHiddenCountChangeListener,
        FlightListAdapter.FlightActionListener {
    /**
     * Class.toString() yields the word "class" followed by the fully qualified name, and that text
     * is the tag for every log() call.
     */
    private final static String LOG_TAG = MessageViewFragment.class.toString();
    /**
     * The pattern gives an abbreviated month, two-digit day, four-digit year, the literal word
     * "at", then 12-hour time with an AM/PM marker. The US locale keeps month names and markers in
     * English whatever the device language.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy 'at' h:mmaa", Locale.US);
    private CrmServiceReceiver crmReceiver;
    private View toRow;
    private View ccRow;
    private View bccRow;
    private ImageView fromIcon;
    private View progressView;
    private TextView moreRecipientsView;
    private ViewGroup fromHeader;
    private ViewGroup headerLayout;
    private TextView fromCrmLabel;
    private CirrusRecipientTextView fromList;
    private CirrusRecipientTextView toList;
    private CirrusRecipientTextView ccList;
    private CirrusRecipientTextView bccList;
    private TextView subjectView;
    private TextView timestampView;
    private ImageView starIcon;
    /**
     * Not null only while the inline-image refresh loop runs. startInlineRefresh creates it and
     * stopInlineRefresh shuts it down and clears it, so a null value means no loop is running.
     */
    private ScheduledExecutorService inlineRefreshExecutor;
    private SignInLauncher signInHelper;
    private ObservableScrollWebView webView;
    /**
     * Kept so onDetach can cancel the body-building task before its result reaches views that are
     * gone.
     */
    private LoadMessageTask loadMessageTask;
    /**
     * The holder whose tap was waiting for storage permission. onActivityResult replays its click
     * under request code 2.
     */
    private AttachmentHolder pendingAttachment;
    /**
     * The flight last accepted by onFlightReceived or onFlightStatusUpdated. The flight actions
     * and the outcome result under request code 3 read its id, so they need it to be set.
     */
    private Flight flight;
    private ImageButton flagButton;
    /**
     * Stored by onMessageStatusReceived. onFlightReceived takes a flight only when its id equals
     * the flight id held here.
     */
    private MessageStatus messageStatus;
    private FlightListAdapter flightAdapter;
    private MessageOverlayScrollLayout scrollLayout;
    /**
     * Posts work to the main looper. JsBridge needs it because its callbacks arrive off the UI
     * thread, and it also debounces the footer repositioning.
     */
    private Handler mainHandler;
    /**
     * A one-thread pool used only by applyLabelsToThread and shut down in onDestroy.
     */
    private ExecutorService backgroundExecutor;

    /**
     * The email UID of the message.
     */
    private String messageUid;

    /**
     * The id of the message account in the mail database.
     */
    private long accountId;

    /**
     * The message loaded from the email database.
     */
    private EmailMessage message;

    /**
     * The account email address.
     */
    private String accountEmail;

    /**
     * The folderType of the message
     */
    private int folderType;

    private MessageViewListener listener;

    private List<AttachmentHolder> attachmentHolders;

    /**
     * Becomes true once setProfileBitmap shows a bitmap. After that the CRM type icons no longer
     * replace the photo and no more record requests are made for the sender.
     */
    private boolean profileImageLoaded;
    /**
     * The address of the last recipient clicked. onStart looks it up again in the CRM when the
     * user comes back, then clears it.
     */
    private String pendingLookupEmail;
    /**
     * Worked out in loadMessageById from the recipient count. The reply popup shows or hides its
     * reply-all item from it.
     */
    private boolean canReplyAll;
    private boolean pageFinished;
    /**
     * Holds the lowest scale reported so far, starting from the WebView's first scale.
     * onScaleChanged lowers it only when the page zooms out further, and onLayoutChange divides by
     * it.
     */
    private float maxPageScale;
    /**
     * The current WebView scale. It turns page heights into pixels in onScrolled and
     * updateFooterPosition, and LoadMessageTask divides by it.
     */
    private float pageScale;
    private boolean hasCcRecipients;
    private boolean hasBccRecipients;
    /**
     * Set when a LoadMessageTask has been started, so the retrieval and sync callbacks stop
     * loading again or popping the screen.
     */
    private boolean contentLoaded = false;
    /**
     * The last HTML built by LoadMessageTask. It is written from the task's background thread and
     * passed on in onRecipientClick.
     */
    private String contentHtml;
    /**
     * Counts resize scripts whose JsBridge callback has not arrived yet. JavaScript stays on until
     * the count falls to zero or below, and onStart resets it to zero.
     */
    private int pendingResizes;
    private boolean crmEnabled;
    /**
     * Maps a lowercased email address to its CRM person. Lookups, onRecordReceived and saved state
     * fill it, and every header and recipient binding reads it.
     */
    private Map<String, Person> crmPeople;
    private AccountInfo accountInfo;
    /**
     * Loaded once in onCreate. Only OFF hides the log-email menu item, and only ON lets a tap log
     * the email.
     */
    private Plan.PermissionValue addToSalesforcePermission;
    /**
     * Flight data is requested, accepted and shown only while this equals ON.
     */
    private Plan.PermissionValue flightPlansPermission;
    /**
     * A first-in, first-out queue of inline parts that were not cached when the body was built. It
     * is created in onActivityCreated, filled by LoadMessageTask, and emptied one download at a
     * time.
     */
    private Queue<MessageSinglePart> pendingInlineParts;
    /**
     * Set only after the URL parses, and saved in onSaveInstanceState so onCreateView can load the
     * photo again.
     */
    private String profileImageUrl;
    private ViewGroup attachmentsLayout;
    /**
     * The number shown on the "more recipients" control: To entries hidden by the single-line view
     * plus every Cc and Bcc entry.
     */
    private int hiddenRecipientCount;
    /**
     * Read from isMovedDiscardedTo in onCreate. It picks the trash button's icon and listener, and
     * the branch taken when the confirm dialog is accepted.
     */
    private boolean archiveMode;

    private final View.OnClickListener archiveClickListener = new View.OnClickListener() {
        /*
         * (non-Javadoc)
         *
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // Nothing has been loaded yet, so there is no message to act on.
            if (message == null) {
                return;
            }
            // The same preference decides whether archive and delete ask first.
            boolean askBeforeDeleting = AppPreferences.getInstance(getContext()).isAskBeforeDeleting();
            if (askBeforeDeleting) {
                // Archive and delete share the dialog tag, so onDialogButtonClick decides between
                // them again from archiveMode and the folder type.
                MessageDialogFragment dlg = MessageDialogFragment.newButtonDialog(null, getString(R.string.alert_confirm_message_archive),
                        getString(R.string.button_archive), null, getString(R.string.button_cancel));
                dlg.setOnButtonListener(MessageViewFragment.this);
                dlg.show(getFragmentManager(), "fragmentTagConfirmDelete");
            } else {
                // Without a prompt this always calls fetchAllMail for the current folder, whereas
                // the confirmed path calls it only for the inbox. Leaving with onBackPressed
                // closes the view right after the request.
                MailTask.fetchAllMail(getActivity(), accountId, folderType, messageUid);
                getActivity().onBackPressed();
            }
        }
    };

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        /*
         * (non-Javadoc)
         *
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // Nothing has been loaded yet, so there is no message to act on.
            if (message == null) {
                return;
            }
            boolean askBeforeDeleting = AppPreferences.getInstance(getContext()).isAskBeforeDeleting();
            // Confirmation goes through the same tag as archive, and onDialogButtonClick handles
            // it.
            if (askBeforeDeleting) {
                MessageDialogFragment dlg = MessageDialogFragment.newButtonDialog(null, getString(R.string.alert_confirm_message_delete),
                        getString(R.string.button_delete), null, getString(R.string.button_cancel));
                dlg.setOnButtonListener(MessageViewFragment.this);
                dlg.show(getFragmentManager(), "fragmentTagConfirmDelete");
            } else {
                // Without a prompt this always calls fetchFolderMessages, then leaves the view.
                MailTask.fetchFolderMessages(getActivity(), accountId, folderType, messageUid);
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * Decides whether a thumbnail task must start for this ImageView. The same URI already loading
     * returns false, so no duplicate task starts. A different URI cancels the old task and returns
     * true, and no attached task also returns true.
     */
    private static boolean shouldLoadImage(Uri uri, ImageView imageView) {
        ThumbnailUtils.ThumbnailTask task = getBitmapTask(imageView);
        if (task != null) {
            Uri taskUri = task.getUri();
            if (uri.equals(taskUri)) {
                return false;
            } else {
                task.cancel(true);
                return true;
            }
        }
        return true;
    }

    /**
     * Posted with a 100 ms delay after removing any earlier copy, so a burst of resizes moves the
     * footer only once, after the last one.
     */
    private final Runnable footerPositionRunnable = new Runnable() {

        @Override
        public void run() {
            updateFooterPosition();
        }
    };

    @Override
    public void onContentRetrieved(final int status, final long accountId, final long messageId) {
        // The log text says onContentReceived while the method is onContentRetrieved, so search
        // the logs for the former.
        log("onContentReceived: " + status + ", id: " + messageId);
        // Callbacks are broadcast for any account, and a different account id means the event is
        // not for this message.
        if (accountId != this.accountId) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // Status 0 is the only success value. Any other status counts as a failure, but only
        // before content has loaded.
        if (status == 0) {
            // The account settings are synced on every successful retrieval for this account, even
            // when the content is already shown.
            MailTask.syncAccountSettings(getActivity(), this.accountId);
            // Content is loaded only while the fragment is resumed and has not loaded yet.
            // onContentReceivedLocal then passes the retrieved id so another message's callback is
            // not mistaken for this one.
            if (isResumed() && !contentLoaded) {
                onContentReceivedLocal(messageId);
            }
        } else if (!contentLoaded) {
            Log.w(LOG_TAG, "Unable to obtain message content for uid: "
                    + messageUid);
            Toast.makeText(getActivity(), R.string.alert_message_not_found,
                    Toast.LENGTH_SHORT).show();
            // The message could not be obtained and nothing is shown, so the fragment leaves the
            // back stack.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onMailboxSynced(int status, long accountId) {
        log("onOpened: " + status);
        // A successful sync of this account is the other chance to ask for a body that is still
        // missing.
        if (status == 0 && getActivity() != null && accountId == this.accountId) {
            if (!contentLoaded) {
                fetchMessage();
            }
        }
    }

    @Override
    public void onAttachmentDownloaded(final int status, long accountId, final String filepath,
                                       boolean isInline) {
        log("onAttachmentSaved");
        // Downloads for other accounts are broadcast here too and are ignored.
        if (accountId != this.accountId) {
            return;
        }
        // While not resumed, the callback is dropped and any holder keeps its loading state.
        if (!isResumed()) {
            log("  not resumed!");
            return;
        }
        if (status != 0) {
            // On failure, resets the first holder still loading whose path matches. A null path
            // matches any loading holder, so at most one spinner is cleared.
            int attachmentsCount = attachmentHolders != null ? attachmentHolders.size() : 0;
            for (int i = 0; i < attachmentsCount; i++) {
                AttachmentHolder holder = attachmentHolders.get(i);
                if ((filepath == null || filepath.equals(holder.part.getFilePath())) && holder.loading) {
                    holder.loading = false;
                    holder.progressBar.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    break;
                }
            }
            // Inline failures stay silent because they only affect images in the page.
            if (!isInline) {
                Toast.makeText(getActivity(), "Could not download attachment!",
                        Toast.LENGTH_SHORT).show();
            }
            Log.w(LOG_TAG,
                    "Unable to download part for uid: " + messageUid);
            log("  status: " + status + ", filepath: " + filepath);
            // Any failure ends the refresh loop, and no further queued inline part is started from
            // here.
            stopInlineRefresh();
            return;
        }
        log("  saved: " + filepath);
        if (isInline) {
            log("  is inline!");
            // Inline downloads run one after another: each success takes the next queued part, so
            // only one inline download is ever in flight.
            if (pendingInlineParts != null && pendingInlineParts.peek() != null) {
                MessageSinglePart part = pendingInlineParts.poll();
                // The inline flag comes from the part's disposition text. getDisposition() must
                // not be null, because equals is called on it.
                MailTask.downloadAttachment(getActivity(), this.accountId, folderType, messageUid, part.getFileReference(),
                        part.getFilePath(), (part.getDisposition().equals("inline")));
            } else {
                // The queue is empty, so the loop stops and one last refresh reloads all images
                // now that every file is on disk.
                stopInlineRefresh();
                getActivity().runOnUiThread(mRefreshContentRunnable);
            }
        } else {
            int attachmentsCount = attachmentHolders != null ? attachmentHolders.size() : 0;
            for (int i = 0; i < attachmentsCount; i++) {
                AttachmentHolder holder = attachmentHolders.get(i);
                MessageSinglePart part = holder.part;
                // This comparison needs a non-null path, which holds here because only status 0
                // gets this far. Only a holder still marked loading is affected.
                if (filepath.equals(part.getFilePath()) && holder.loading) {
                    log("  moving file from cache!");
                    AttachmentCache cache = AttachmentCache.getInstance(getActivity());
                    // A null copy means the file could not be moved out of the cache, so the
                    // holder goes back to its idle icon and stays unbound.
                    final File cached = cache.copyFromCache(part);
                    if (cached == null) {
                        log("  unable to copy from cache!");
                        holder.loading = false;
                        holder.progressBar.setVisibility(View.GONE);
                        holder.imageView.setVisibility(View.VISIBLE);
                        break;
                    }
                    // The part now points at the copied file, and that path is saved before
                    // scanning so the scan callback can match holders by it.
                    part.setFilePath(cached.toString());
                    DatabaseManager.getInstance(getActivity()).updateMessageSinglePart(part);
                    log("  saving file to db!");
                    MediaScannerConnection.scanFile(getActivity(), new String[]{cached.toString()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(final String path, final Uri uri) {
                                    log("  mediascanner finished!");

                                    // Takes the type from the content resolver for the scanned
                                    // URI, and falls back to the file extension when the resolver
                                    // has none. With no type at all the Downloads entry is
                                    // skipped.
                                    String mimeType = getContext().getContentResolver().getType(uri);
                                    if (mimeType == null) {
                                        String extension = MimeTypeMap.getFileExtensionFromUrl(cached.getPath());
                                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                    }
                                    if (mimeType != null) {
                                        DownloadManager downloadManager =
                                                (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                                        // Lists the file in the system Downloads, using the file
                                        // name as both title and description. The scanner flag is
                                        // false because the file was just scanned, and the last
                                        // argument asks for a visible notification.
                                        downloadManager.addCompletedDownload(cached.getName(), cached.getName(),
                                                false, mimeType, path, cached.length(), true);
                                    }
                                    // The scanner callback is not assumed to run on the UI thread,
                                    // so holder and view updates are posted to it.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int attachmentsCount = attachmentHolders != null ?
                                                    attachmentHolders.size() : 0;
                                            for (int i = 0; i < attachmentsCount; i++) {
                                                AttachmentHolder holder = attachmentHolders.get(i);
                                                // Matching by the scanned path ties the content URI
                                                // back to its holder. bindView then shows the
                                                // thumbnail or file icon and marks the holder bound,
                                                // and the URI is saved.
                                                if (path.equals(holder.part.getFilePath())) {
                                                    MessageSinglePart part = holder.part;
                                                    part.setContentUri(uri.toString());
                                                    holder.bindView();
                                                    DatabaseManager.getInstance(getActivity()).updateMessageSinglePart(part);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                    // Only the first loading holder for this path is handled.
                    break;
                }
            }
        }
    }

    @Override
    public void onDownloadProgress(String filePath, int progress) {
        // Every holder whose path matches gets the value, and the bar switches from indeterminate
        // to determinate on the first update.
        int attachmentsCount = attachmentHolders != null ? attachmentHolders.size() : 0;
        for (int i = 0; i < attachmentsCount; i++) {
            AttachmentHolder holder = attachmentHolders.get(i);
            if (filePath.equals(holder.part.getFilePath())) {
                holder.setProgress(progress);
            }
        }
    }

    /**
     * Builds the log request from a fresh database copy of the message; the local variable hides
     * the field. From uses address kind 0, and To joins kinds 1 and 2. Each address becomes its
     * CRM person or a new Person holding name and email, the sender goes last, and the attachment
     * ids follow.
     */
    private void logEmailToCrm() {
        DatabaseManager dbMgr = DatabaseManager.getInstance(getActivity());
        EmailMessage message = dbMgr.getEmailMessage(accountId, folderType, messageUid);
        if (message != null) {
            List<MessageAddress> from = dbMgr.getAddresses(message, 0);
            List<MessageAddress> to = dbMgr.getAddresses(message, 1);
            // addAll needs the list from getAddresses to be mutable. Kind 3 addresses are left out
            // of the logged recipients.
            to.addAll(dbMgr.getAddresses(message, 2));
            String body = dbMgr.getEmailMessageText(message);
            // findPrimaryContact works on the field message and crmPeople, not on the fresh copy
            // loaded above.
            Person primaryContact = findPrimaryContact();
            String whoId = primaryContact != null ? primaryContact.getRecordId() : null;
            LogEmailInfo.Builder builder = new LogEmailInfo.Builder();
            builder.setMessage(message)
                    .setBody(body)
                    .setFrom(from.isEmpty() ? null : from.get(0).getEmailAddress())
                    .setTo(to)
                    .setWhoId(whoId);
            LogEmailInfo logEmailInfo = builder.create();
            ArrayList<Person> people = new ArrayList<Person>();
            // People keep recipient order with the sender appended last. Unknown addresses get a
            // bare Person, so the list always has one entry per address.
            for (MessageAddress address : to) {
                Person person = crmPeople.get(address.getEmailAddressLowerCase());
                if (person == null) {
                    person = new Person();
                    person.setName(address.getPersonalName());
                    person.setEmail(address.getEmailAddress());
                }
                people.add(person);
            }
            if (!from.isEmpty()) {
                MessageAddress address = from.get(0);
                Person person = crmPeople.get(address.getEmailAddressLowerCase());
                if (person == null) {
                    person = new Person();
                    person.setName(address.getPersonalName());
                    person.setEmail(address.getEmailAddress());
                }
                people.add(person);
            }
            List<MessageSinglePart> attachments = dbMgr.getAttachments(message);
            long[] ids = new long[attachments.size()];
            int i = 0;
            for (MessageSinglePart attachment : attachments) {
                // The ids array is filled in the order getAttachments returns, one slot per
                // attachment.
                ids[i++] = attachment.getId();
            }
            listener.logEmail(logEmailInfo, people, ids);
        }
    }

    /**
     * Picks the CRM person the email should be tied to. It scans the sender, then address kinds 1,
     * 2 and 3, skipping people not in crmPeople and the signed-in user. The first person outside
     * the user's domain, or any person when the user's address is a consumer address, wins at
     * once; otherwise the first same-domain person is kept. For example, with the user at one
     * domain, a CRM sender at the same domain and a CRM recipient at another, the sender is kept
     * as a fallback and the recipient is returned.
     */
    private Person findPrimaryContact() {
        if (message == null) {
            return null;
        }
        DatabaseManager mgr = DatabaseManager.getInstance(getContext());
        if (accountInfo == null) {
            // Account info is loaded lazily and kept in the field for later calls.
            accountInfo = CrmServiceTask.loadAccountInfo(getContext());
        }
        String loggedInUserEmail = accountInfo != null ? accountInfo.getEmail() : null;
        Person primaryContact = null;
        List<MessageAddress> addresses = new ArrayList<MessageAddress>();
        if (message.getFrom() != null) {
            addresses.add(message.getFrom());
        }
        addresses.addAll(mgr.getAddresses(message, 1));
        addresses.addAll(mgr.getAddresses(message, 2));
        addresses.addAll(mgr.getAddresses(message, 3));
        for (MessageAddress address : addresses) {
            Person person = crmPeople.get(address.getEmailAddressLowerCase());
            // With no known user email the self-check is skipped, so every CRM person qualifies.
            if (person != null && (loggedInUserEmail == null ||
                    !loggedInUserEmail.equalsIgnoreCase(person.getEmail()))) {
                if (EmailAddresses.isConsumerEmail(loggedInUserEmail) ||
                        !EmailAddresses.isSameDomain(loggedInUserEmail, person.getEmail())) {
                    primaryContact = person;
                    break;
                }
                if (primaryContact == null) {
                    primaryContact = person;
                }
            }
        }
        return primaryContact;
    }

    /**
     * A class which encapsulates the view and state of a message attachment.
     *
     */
    private class AttachmentHolder implements View.OnClickListener {
        /**
         * The views come from one inflated attachment item. loading is true while a download or
         * cache copy is in flight and stops a second tap from starting another. bound becomes true
         * once bindView has shown real content and makes later binds no-ops.
         */
        TextView fileNameView;
        TextView fileSizeView;
        ImageView imageView;
        ProgressBar progressBar;
        MessageSinglePart part;
        boolean isImage;
        int imageWidth;
        int imageHeight;
        boolean loading;
        boolean bound;

        /**
         * Shows the file name and estimated size at once, hides the spinner, and sets the
         * thumbnail to a square of the view_height dimension until real sizes apply.
         */
        private AttachmentHolder(View view, MessageSinglePart part, boolean isImage) {
            this.fileNameView = (TextView) view.findViewById(R.id.fileName);
            this.fileSizeView = (TextView) view.findViewById(R.id.fileSize);
            this.imageView = (ImageView) view.findViewById(R.id.image);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            this.part = part;
            this.isImage = isImage;
            fileNameView.setText(part.getFileName());
            fileSizeView.setText(formatFileSize(part.getEstimatedSize()));
            progressBar.setVisibility(View.GONE);
            imageWidth = getResources().getDimensionPixelSize(R.dimen.view_height); // set to default height
            imageHeight = getResources().getDimensionPixelSize(R.dimen.view_height);
            view.setOnClickListener(this);
        }

        /**
         * Opens the attachment if it already has a content URI. Otherwise, unless a load is in
         * flight, it shows the spinner, points the part at its cache file and saves that. An
         * already cached file is handed straight to onAttachmentDownloaded with success; anything
         * else is downloaded. Both ways end in the same copy, scan and bind path.
         */
        public void open() {
            String uri = part.getContentUri();
            if (uri != null) {
                openAttachment(part.getFilePath(), Uri.parse(uri));
            } else if (!loading) {
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                AttachmentCache cache = AttachmentCache.getInstance(getActivity());
                File file = cache.getCachedPart(part);
                // The path must be saved before downloading, because onDownloadProgress and
                // onAttachmentDownloaded find this holder by comparing paths.
                part.setFilePath(file.getAbsolutePath());
                DatabaseManager.getInstance(getActivity()).updateMessageSinglePart(part);
                if (cache.isCached(part)) {
                    // Calls the download callback directly with status 0, so it also requires the
                    // fragment to be resumed.
                    onAttachmentDownloaded(0, accountId, file.getAbsolutePath(), false);
                } else {
                    MailTask.downloadAttachment(getActivity(), accountId, folderType, messageUid,
                            part.getFileReference(), file.getAbsolutePath(), false);
                }
            }
        }

        /**
         * Shows the attachment once its content is reachable. Content counts as present when a URI
         * exists and either a file path is set or the folder is the outbox. The size comes from
         * the file, or from the provider's size column when there is no path. Images get a
         * center-cropped thumbnail and other files a generic icon. The last three statements run
         * even when nothing was bound, which clears any spinner.
         */
        public void bindView() {
            if (bound) {
                return;
            }
            String uri = part.getContentUri();
            String filePath = part.getFilePath();
            boolean hasContent = uri != null && (filePath != null || folderType == EmailFolder.FOLDER_TYPE_OUTBOX);
            if (hasContent) {
                Uri contentUri = Uri.parse(uri);
                String mimeType = getActivity().getContentResolver().getType(contentUri);
                File cachedFile;
                if (filePath != null) {
                    cachedFile = new File(filePath);
                    // A type known to the resolver or an existing file both count as live, and the
                    // size shown becomes the real file length.
                    if (mimeType != null || cachedFile.exists()) {
                        fileSizeView.setText(formatFileSize(cachedFile.length()));
                    } else {
                        // clean up dead record
                        part.setContentUri(null);
                        DatabaseManager.getInstance(getActivity()).updateMessageSinglePart(part);
                        // After the dead URI is cleared the holder stays unbound and its spinner
                        // state is left as it was, so callers such as loadAttachments go on to
                        // checkCache.
                        return;
                    }
                } else {
                    // Outbox parts may have no local path, so the size is read from the provider's
                    // OpenableColumns.SIZE column for the first row.
                    Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null,
                            null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                            long size = cursor.getLong(sizeIndex);
                            fileSizeView.setText(formatFileSize(size));
                        }
                        cursor.close();
                    }
                }
                if (isImage) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Avoids starting a second task for the same URI on the same ImageView and
                    // cancels a task still running for a different URI.
                    if (shouldLoadImage(contentUri, imageView)) {
                        ThumbnailUtils.ThumbnailTask task = ThumbnailUtils.createUriTask(getContext(), contentUri,
                                imageWidth, imageHeight, new ThumbnailUtils.OnThumbnailLoadedListener() {
                            @Override
                            public void onThumbnailLoaded(ThumbnailUtils.ThumbnailTask task, Bitmap bitmap) {
                                if (bitmap != null) {
                                    if (imageView != null) {
                                        ThumbnailUtils.ThumbnailTask bitmapWorkerTask = getBitmapTask(imageView);
                                        // Only the task still attached to the ImageView may set
                                        // the bitmap, so a slower, replaced task cannot overwrite
                                        // a newer image.
                                        if (bitmapWorkerTask == task) {
                                            imageView.setImageBitmap(bitmap);
                                            imageView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        });
                        // A placeholder drawable with no bitmap carries the task. getBitmapTask
                        // finds the task through it, so it must be attached before execute.
                        AsyncAttachmentDrawable drawable = new AsyncAttachmentDrawable(getResources(), null,
                                task);
                        imageView.setImageDrawable(drawable);
                        task.execute();
                    }
                } else {
                    imageView.setImageResource(R.drawable.ic_file_general);
                }
                // Only the content path marks the holder bound; a holder with no URI stays unbound
                // for later cache checks.
                bound = true;
            }
            loading = false;
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }

        public void setProgress(int progress) {
            // Download progress arrives as a plain int that goes straight to the bar, replacing
            // the indeterminate spinner started by open().
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // Needs write permission before opening or downloading. Otherwise the holder is
            // remembered, and request code 2 replays this click, which ignores its View argument
            // and may get null.
            if (PermissionUtils.hasWriteExternalStoragePermission(getActivity())) {
                open();
            } else {
                pendingAttachment = this;
                PermissionUtils.requestPermissionFromFragment(MessageViewFragment.this,
                        2, PermissionUtils.getWriteExternalStoragePermission());
            }
        }
    }

    // find cached attachments
    private class CacheAttachmentTask extends AsyncTask<MessageSinglePart, Void, File> {
        /**
         * Copies one part from the attachment cache off the UI thread, saves the new path, then
         * scans the copy and binds the matching holder. loadAttachments and checkAttachmentCache
         * start it for holders that are not yet bound.
         */
        private AttachmentCache cache = null;
        private DatabaseManager db = null;

        public CacheAttachmentTask() {
            super();
            this.cache = AttachmentCache.getInstance(getActivity());
            this.db = DatabaseManager.getInstance(getActivity());
        }

        @Override
        protected File doInBackground(MessageSinglePart... params) {
            // A null copy leaves the part untouched and skips scanning, so the holder stays
            // unbound.
            File cached = cache.copyFromCache(params[0]);
            if (cached != null) {
                params[0].setFilePath(cached.toString());
                db.updateMessageSinglePart(params[0]);
                log("  saving file to db!");
            }
            return cached;
        }

        @Override
        protected void onPostExecute(File cached) {
            // A cancelled task drops its result even though the copy and database update have
            // already happened.
            if (isCancelled()) {
                cached = null;
            }
            // The scan needs the activity as a context, so nothing starts once the fragment is
            // detached.
            if (cached != null && isAdded()) {
                MediaScannerConnection.scanFile(getActivity(), new String[]{cached.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(final String path, final Uri uri) {
                                log("  mediascanner finished!");
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int attachmentsCount = attachmentHolders != null ?
                                                attachmentHolders.size() : 0;
                                        for (int i = 0; i < attachmentsCount; i++) {
                                            log("++onScanCompleted");
                                            AttachmentHolder holder = attachmentHolders.get(i);
                                            // Holders are matched by the path the scanner reports,
                                            // which is the copied file's path saved in
                                            // doInBackground.
                                            if (path.equals(holder.part.getFilePath())) {
                                                MessageSinglePart part = holder.part;
                                                part.setContentUri(uri.toString());
                                                holder.bindView();
                                                DatabaseManager.getInstance(getActivity()).updateMessageSinglePart(part);
                                            }
                                            log("--onScanCompleted");
                                        }
                                    }
                                });
                            }
                        });
            }
        }
    }

    /**
     * Returns the thumbnail task stored in the ImageView's current drawable, or null when the
     * drawable is not a placeholder or the view is null. After a bitmap is set the drawable is no
     * longer a placeholder, so null also means finished.
     */
    private static ThumbnailUtils.ThumbnailTask getBitmapTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncAttachmentDrawable) {
                AsyncAttachmentDrawable asyncDrawable = (AsyncAttachmentDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    private static class AsyncAttachmentDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the placeholder does not keep a finished task alive; getTask may
         * return null once the task has been collected.
         */
        private final WeakReference<ThumbnailUtils.ThumbnailTask> taskRef;

        public AsyncAttachmentDrawable(Resources res, Bitmap bitmap,
                                       ThumbnailUtils.ThumbnailTask bitmapWorkerTask) {
            super(res, bitmap);
            taskRef = new WeakReference<ThumbnailUtils.ThumbnailTask>(bitmapWorkerTask);
        }

        public ThumbnailUtils.ThumbnailTask getTask() {
            return taskRef.get();
        }

    }

    /**
     * Builds the page HTML for one message off the UI thread and loads it into the WebView on
     * completion. The constructor reads view heights, so it must be created on the UI thread after
     * layout.
     */
    private class LoadMessageTask extends AsyncTask<EmailMessage, Void, String> {
        private AttachmentCache cache = null;
        private DatabaseManager db = null;
        private EmailMessage message = null;
        private AccountInfo accountInfo = null;
        private String baseUrl = null;
        private String mimeType = null;
        private String encoding = null;

        /**
         * The header and footer heights in page units, captured once. They become the margins of
         * the spacer divs that make room for the overlaid views.
         */
        private int headerHeight;
        private int footerHeight;

        public LoadMessageTask() {
            super();
            this.cache = AttachmentCache.getInstance(getActivity());
            this.db = DatabaseManager.getInstance(getActivity());
            this.accountInfo = CrmServiceTask.loadAccountInfo(getActivity());
            // Dividing pixels by the current scale gives page units; a 300 px header at scale 1.5
            // gives a 200 px margin. pageScale must not be zero, and onCreateView seeds it from
            // webView.getScale().
            this.headerHeight = (int) (headerLayout.getHeight() / pageScale);
            this.footerHeight = (int) (attachmentsLayout.getHeight() / pageScale);
        }

        @Override
        protected String doInBackground(EmailMessage... params) {
            log("loading message...");
            this.message = params[0];
            String html = "<br/>";
            String mimeType = "text/html";
            String encoding = "utf-8";
            MessageSinglePart part = db.getEmailMessageBody(message);
            if (part != null) {
                if (part.getHtmlText() != null) {
                    html = part.getHtmlText();
                } else if (part.getPlainText() != null) {
                    html = part.getPlainText();
                } else {
                    html = "<br/>";
                }
                if (!html.equals("<br/>")) {
                    if (part.getEncoding() != null) {
                        encoding = part.getEncoding();
                    }
                    if (part.getContentType() != null) {
                        mimeType = part.getContentType();
                    }
                }
            }

            // replace cid: with file uri
            List<MessageSinglePart> inlineParts = db.getInlineParts(message);
            // Each inline part's img reference is rewritten to its cache file even when the file
            // is not there yet. Missing files get the cache path and join pendingInlineParts, and
            // the refresh loop shows them once they arrive.
            if (!inlineParts.isEmpty()) {
                log("inlines found = " + inlineParts.size());
                for (MessageSinglePart inlinePart : inlineParts) {
                    // Cancellation is checked between parts, so a cancelled task stops rewriting
                    // early and skips formatting.
                    if (isCancelled()) {
                        break;
                    }
                    log("replace cid");
                    File cached = cache.getCachedPart(inlinePart);
                    if (!cache.isCached(inlinePart)) {
                        inlinePart.setFilePath(cached.toString());
                        pendingInlineParts.add(inlinePart);
                    }
                    // Strips one surrounding pair of angle brackets, so "<abc@host>" becomes
                    // "abc@host", to match the form used in cid: references.
                    String cid = inlinePart.getContentId().replaceAll("^<(.+)>$", "$1");
                    String fileUrl = "file://" + cached.toString();
                    html = html.replaceAll("(<img[^>]+src=\")(cid:" + Pattern.quote(cid) + ")(\"[^>]*>)",
                            "$1" + Matcher.quoteReplacement(fileUrl) + "$3");
                }
            } else {
                log("no inlines");
            }
            if (!isCancelled()) {
                log("format content");
                String contentType;
                // Takes the type before the first semicolon, so "text/plain; charset=us-ascii"
                // gives "text/plain". A value with no semicolon is treated as text/html.
                Matcher m = Pattern.compile("^([^;]+);").matcher(mimeType);
                if (m.find()) {
                    contentType = m.group(1).toLowerCase(Locale.US);
                } else {
                    contentType = "text/html";
                }
                // Plain text is wrapped in a pre block that keeps line breaks but wraps long
                // lines, and its bottom margin equals the footer height so the last lines sit
                // above the attachment overlay. From then on it is HTML in utf-8.
                if (contentType.equalsIgnoreCase("text/plain")) {
                    String preStyle = "<pre style=\"font-family:sans-serif; " +
                            "word-wrap:break-word; white-space:pre-wrap; margin-bottom:" +
                            footerHeight + "px\">";
                    html = preStyle + html + "</pre>";
                    contentType = "text/html";
                    encoding = "utf-8";
                }
                mimeType = contentType;
                // Checked on the raw text before parsing, because Jsoup always builds html, head
                // and body. The pattern ignores case and must match at the very start, so leading
                // whitespace makes a document count as a fragment.
                boolean hasHtmlStructure = html.matches("(?is)^(<html|<!doctype).*$");
                Document msgDoc = Jsoup.parse(html);
                // CRM images are removed before scripts, and the base URL is read from the cleaned
                // document for loadDataWithBaseURL.
                removeCrmImages(msgDoc, accountInfo);
                removeScripts(msgDoc);
                baseUrl = findBaseUrl(msgDoc);
                if (hasHtmlStructure) {
                    log("  hasHtmlStructure");
                    Elements head = msgDoc.select("head");
                    // A full document keeps its own markup and only gets a device-width viewport
                    // if none exists. The head is created if absent, or the meta is prepended to
                    // the first head.
                    if (head.isEmpty()) {
                        log("    adding head and viewport");
                        msgDoc.select("html").prepend("<head><meta name=\"viewport\" content=\"width=device-width\"/></head>");
                    } else {
                        Elements viewport = head.select("meta[name=\"viewport\"]");
                        if (viewport.isEmpty()) {
                            log("    adding viewport into head");
                            head.first().prepend("<meta name=\"viewport\" content=\"width=device-width\"/>");
                        } else {
                            log("    viewport already exists");
                        }
                    }
                    // Jsoup always creates a body, so first() is not null. The spacer divs are the
                    // first and last children that the resize scripts look up by id.
                    Element body = msgDoc.select("body").first();
                    body.prepend("<div id=\"ci-header\" style=\"margin-top: " + headerHeight + "px\"/>");
                    body.append("<div id=\"ci-footer\" style=\"margin-top: " + footerHeight + "px\"/>");
                    html = msgDoc.outerHtml();
                } else {
                    // A fragment is rebuilt into a fresh page with a viewport, a style forcing
                    // wrapping and shrinking to the screen width, and the two spacers. Only the
                    // parsed body's inner HTML is kept.
                    html = "<html><head>" +
                            "<meta name=\"viewport\" content=\"width=device-width\"/>" +
                            "<style type='text/css'>* {" +
                            "white-space:normal; " +
                            "word-wrap:break-word; " +
                            "max-width:100% !important; " +
                            "min-width:0 !important; " +
                            "height:auto !important;" +
                            "}</style>" +
                            "</head>" +
                            "<body style=\"padding:4\">" +
                            "<div id=\"ci-header\" style=\"margin-top: " + headerHeight + "px\"/>" +
                            msgDoc.body().html() +
                            "<div id=\"ci-footer\" style=\"margin-top: " + footerHeight + "px;\"/>" +
                            "</body></html>";
                }
                // Written on the background thread; onRecipientClick reads it later from the UI
                // thread.
                contentHtml = html;
                this.mimeType = mimeType;
                this.encoding = encoding;
            } else {
                log("load message task has been cancelled");
            }

            // A cancelled run returns whatever contentHtml already held, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so that value is not used.
            return contentHtml;
        }

        @Override
        protected void onPostExecute(String html) {
            log("loading - done");
            if (!isAdded() || getView() == null) {
                log("activity is not attached");
                return;
            }
            if (html == null || encoding == null || mimeType == null) {
                Log.w(LOG_TAG, "unable to load content");
                showContent();
            } else {
                loadContentView(baseUrl, html, mimeType, encoding);

                // track for resizes
                attachmentsLayout.getViewTreeObserver().addOnGlobalLayoutListener(MessageViewFragment.this);
                // Starts only the first queued inline download. onAttachmentDownloaded starts each
                // next one, and the refresh loop reloads images meanwhile.
                MessageSinglePart part = pendingInlineParts.poll();
                if (part != null) {
                    log("start downloading inlines!");
                    log("  part: " + part.getFilePath());
                    MailTask.downloadAttachment(getActivity(), accountId, folderType, messageUid, part.getFileReference(),
                            part.getFilePath(), (part.getDisposition().equals("inline")));
                    startInlineRefresh();
                }
            }
        }
    }

    /**
     * Exposed to the page as "Android". The resize scripts call onResized after changing a
     * spacer's margin. These calls arrive on a WebView thread, so fields and settings change only
     * inside runnables posted to mainHandler.
     */
    private class JsBridge {
        @JavascriptInterface
        public void onResized(String id) {
            // A changed footer spacer changes the content height, so the footer overlay is
            // repositioned after a 100 ms debounce.
            if (id.equals("ci-footer")) {
                mainHandler.removeCallbacks(footerPositionRunnable);
                mainHandler.postDelayed(footerPositionRunnable, 100);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each callback pays back one resize counted in onHeaderResized or
                    // onFooterResized. JavaScript turns off only when none are pending.
                    pendingResizes--;
                    if (pendingResizes <= 0) {
                        webView.getSettings().setJavaScriptEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Handles CRM broadcasts. In every handler, status -1 is the only status acted on, and any
     * handler that touches views or the fragment manager first checks that the fragment is still
     * added.
     */
    private class CrmEventListener extends CrmHelper.CrmEventAdapter {

        @Override
        public void onAccountInfoReceived(int status, AccountInfo ai) {
            // A successful account info response replaces the cached copy used for logging checks
            // and the menu.
            if (status == -1) {
                if (ai != null) {
                    accountInfo = ai;
                }
            }
        }

        @Override
        public void onEmailLogged(int status, String taskId) {
            if (!isAdded()) {
                return;
            }
            if (status == -1) {
                if (accountInfo == null) {
                    accountInfo = CrmServiceTask.loadAccountInfo(getContext());
                }
                if (accountInfo != null) {
                    // Marks the message as logged for the current user id and saves it. The menu
                    // is invalidated so onPrepareOptionsMenu switches the item to its "added"
                    // look; the success message shows even when no account info could be loaded.
                    message.setInCrm(accountInfo.getUserId());
                    DatabaseManager.getInstance(getActivity()).updateEmailMessage(message);
                    getActivity().supportInvalidateOptionsMenu();
                }
                getBaseActivity().showSuccessMessage(getString(R.string.logged_email_to_crm));
            }
        }

        @Override
        public void onFlightReceived(int status, Flight newFlight) {
            if (!isAdded()) {
                return;
            }
            // Takes the flight only with flight plans on, a successful status, and an id equal to
            // the one named by the stored message status.
            if (flightPlansPermission == Plan.PermissionValue.ON &&
                    status == -1 &&
                    messageStatus != null && messageStatus.getFlightId() == newFlight.getFlightId()) {
                flight = newFlight;
                updateFlight(flight);
            }
        }

        @Override
        public void onFlightStatusUpdated(int status, int flightId, String action, Flight newFlight) {
            if (!isAdded() || flightPlansPermission != Plan.PermissionValue.ON) {
                return;
            }
            // Updates for any other flight are ignored, so without a current flight this handler
            // does nothing.
            if (flight == null || flight.getFlightId() != flightId) {
                // ignore updates not related to this flight
                return;
            }
            // A failed or empty update shows an error but keeps the old flight. Either way the
            // progress dialog tagged for flight updates, shown by onDialogButtonClick or a retry,
            // is dismissed.
            if (status == -1 && newFlight != null) {
                flight = newFlight;
                updateFlight(flight);
            } else {
                getBaseActivity().showErrorMessage(getString(R.string.dialog_flight_transition_failure));
            }
            Fragment fragment = getFragmentManager().findFragmentByTag("fragmentTagUpdatingFlight");
            if (fragment != null && fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
            }
        }

        @Override
        public void onMessageStatusReceived(int status, String accountEmail, String mailMessageId,
                                            MessageStatus messageStatus) {
            if (!isAdded()) {
                return;
            }
            if (status == -1) {
                // Matches by tracking message id, so statuses for other messages sent through the
                // same account are skipped.
                if (message != null && message.getTrackingMessageId() != null
                        && message.getTrackingMessageId().equals(mailMessageId)) {
                    int flightId = messageStatus.getFlightId();
                    // A flight id of -1 means the status has no flight. Otherwise the status is
                    // stored and the flight is requested, and onFlightReceived checks its id
                    // against this status.
                    if (flightPlansPermission == Plan.PermissionValue.ON && flightId != -1) {
                        MessageViewFragment.this.messageStatus = messageStatus;
                        CrmServiceTask.requestFlightById(getContext(), flightId);
                        AnalyticsManager.getInstance(getContext()).logFlightResponseOpened();
                    }
                }
            }
        }

        @Override
        public void onPeopleLookup(int status, List<Person> people) {
            if (!isAdded())
                return;
            if (status == -1) {
                // Merges the results into crmPeople and rebinds the header and recipient rows.
                addCrmPeople(people);
                // While there is no profile photo, the first returned person whose email matches
                // the sender and has a record id triggers requests for record details and the
                // typed record.
                if (!profileImageLoaded && message != null && message.getFrom() != null) {
                    String address = message.getFrom().getEmailAddress();
                    for (Person person : people) {
                        String recordId = person.getRecordId();
                        if (address.equalsIgnoreCase(person.getEmail()) && recordId != null) {
                            CrmServiceTask.requestRecordDetails(getActivity(), recordId);
                            CrmServiceTask.requestRecordOfType(getActivity(), recordId, null);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onRecordReceived(int status, Record record) {
            if (!isAdded())
                return;
            if (status == -1) {
                if (message != null && record != null) {
                    if (message.getFrom() == null) {
                        return;
                    }
                    String fromAddress = message.getFrom().getEmailAddressLowerCase();
                    String emailValue = record.getFieldValue("Email");
                    // Only a record whose Email field equals the sender's address, ignoring case,
                    // fills the sender label.
                    if (!fromAddress.equalsIgnoreCase(emailValue)) {
                        return;
                    }
                    String title = record.getFieldValue("Title");
                    String company = null;
                    // Leads keep the company in their Company field; other record types take the
                    // Name of the linked account, if any.
                    if (record.getType().equals("lead")) {
                        company = record.getFieldValue("Company");
                    } else {
                        Record account = record.getAccount();
                        if (account != null) {
                            company = account.getFieldValue("Name");
                        }
                    }
                    // Joins title and company with ", ", so title X and company Y give "X, Y".
                    // Either alone stands alone, and with neither the label falls back to the
                    // record's Email value.
                    StringBuilder builder = new StringBuilder();
                    if (title != null) {
                        builder.append(title);
                    }
                    if (company != null) {
                        if (builder.length() != 0) {
                            builder.append(", ");
                        }
                        builder.append(company);
                    }
                    if (builder.length() == 0) {
                        builder.append(record.getFieldValue("Email"));
                    }
                    fromCrmLabel.setText(builder);
                    // A sender not yet in crmPeople is converted from the record and added, then
                    // the sender header is rebound to pick up its type.
                    Person person = crmPeople.get(fromAddress);
                    if (person == null) {
                        person = ObjectNameResolver.toPerson(record);
                        crmPeople.put(fromAddress, person);
                        bindFromHeader(message);
                    }
                }
            }
        }

        @Override
        public void onSnapshotReceived(int status, Snapshot snapshot) {
            if (!isAdded()) {
                return;
            }
            if (status == -1) {
                if (snapshot != null && message != null) {
                    // Only a snapshot for the sender loads a profile image; this reads
                    // message.getFrom() without a null check.
                    String fromAddress = message.getFrom().getEmailAddress();
                    String email = snapshot.getEmail();
                    if (!fromAddress.equalsIgnoreCase(email)) {
                        return;
                    }
                    String imageUrl = snapshot.getProfileImageUrl();
                    if (imageUrl != null) {
                        loadProfileImage(imageUrl);
                    }
                }
            }
        }
    }

    /**
     * Starts one background cache copy for the part; the holder binds when the scan finishes.
     */
    private void checkCache(MessageSinglePart part) {
        log("checkCache");
        new CacheAttachmentTask().execute(part);
    }

    /**
     * Loads only if content is not shown yet. When no task could start, the spinner is still
     * hidden so the screen is not left loading.
     */
    private void onContentReceivedLocal(long messageId) {
        if (!contentLoaded) {
            contentLoaded = loadMessageById(messageId);
            if (!contentLoaded) {
                showContent();
            }
        } else {
            Log.i(LOG_TAG, "Content is already loaded for uid: " + messageUid);
        }
    }

    /**
     * Tries the stored body first and asks the retrieval service only when no task could start.
     * The answer comes back through onContentRetrieved.
     */
    private void loadOrFetchContent() {
        contentLoaded = loadStoredMessage();
        if (!contentLoaded) {
            fetchMessage();
        }
    }

    private boolean loadStoredMessage() {
        // An id of -1 means "whatever row is stored now": no id check, and the header is bound
        // too.
        return loadMessageById(-1);
    }

    private boolean loadMessageById(long messageId) {
        // Replaces the field message with the current database row; a missing row returns false
        // without touching the UI.
        message = DatabaseManager.getInstance(getContext()).getEmailMessage(accountId, folderType, messageUid);
        if (message == null) {
            return false;
        }
        boolean maxId = messageId == -1;
        boolean messageLoaded = false;
        // The content path runs for -1 or when the retrieved id matches this row. The header is
        // bound only in the -1 case, which loadOrFetchContent always takes first.
        if (maxId || messageId == message.getId()) {
            if (maxId) {
                bindMessageHeader(message);
            }
            messageLoaded = startLoadMessageTask(message);
            if (messageLoaded) {
                // Attribute 1 is set true only when the body task started; the flag menu's
                // mark-unread action clears the same attribute.
                MailTask.setMessageAttribute(getContext(), accountId, messageUid, folderType,
                        1, true);
            }
            syncCrmRecipients();

            // subscribe to message status
            if (flightPlansPermission == Plan.PermissionValue.ON &&
                    message.getTrackingMessageId() != null) {
                CrmServiceTask.requestAccountTracking(getContext(), accountEmail, message.getTrackingMessageId());
            }
        }
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }

        List<MessageAddress> recipients = new ArrayList<MessageAddress>(message.getRecipients());
        // One recipient disables reply-all. With two it is enabled unless one of them is the
        // account's own address; for example, [x@a, me@b] with account me@b gives false. Zero or
        // three or more recipients enable it. The address comparison is case-sensitive.
        switch (recipients.size()) {
            case 1:
                canReplyAll = false;
                break;
            case 2:
                boolean accountIncluded = false;
                EmailAccount account = DatabaseManager.getInstance(getContext()).getEmailAccount(accountId);
                if (account != null) {
                    for (MessageAddress address : recipients) {
                        if (address.getEmailAddress().equals(account.getEmail())) {
                            accountIncluded = true;
                        }
                    }
                }
                canReplyAll = !accountIncluded;
                break;
            default:
                canReplyAll = true;
        }
        updateFlagColor();
        return messageLoaded;
    }

    /**
     * Returns without loading when the fragment is not resumed. Built-in pinch zoom is on with the
     * on-screen buttons hidden, and the base URL from the page's base tag resolves relative links.
     */
    private void loadContentView(final String baseUrl, final String content,
                                 final String mimeType, final String encoding) {
        log("loadContentView");
        if (!isResumed()) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true);
        webView.loadDataWithBaseURL(baseUrl, content, mimeType, encoding, null);
        showContent();
    }

    /**
     * Clears and adds the sender again on each call, so repeated CRM updates do not stack entries.
     * A "lead" record gets the lead background and icon and any other type the contact ones, with
     * icons drawn only while no profile photo is shown.
     */
    private void bindFromHeader(EmailMessage message) {
        if (fromList != null) {
            MessageAddress from = message.getFrom();
            if (from != null) {
                fromList.setCrmIndicatorEnabled(crmEnabled);
                fromList.clear();
                Person person = crmPeople.get(from.getEmailAddressLowerCase());
                fromList.addRecipient(from, person);
                if (person != null && person.getRecordType() != null) {
                    if (person.getRecordType().equals("lead")) {
                        fromHeader.setBackgroundResource(R.drawable.outlined_background_lead);
                        if (!profileImageLoaded) {
                            fromIcon.setImageResource(R.drawable.ic_crm_lead_40dp);
                        }
                    } else {
                        fromHeader.setBackgroundResource(R.drawable.outlined_background_contact);
                        if (!profileImageLoaded) {
                            fromIcon.setImageResource(R.drawable.ic_crm_contact_40dp);
                        }
                    }
                }
                // Fills the empty secondary label with the address only when the sender has a
                // personal name.
                if (fromCrmLabel.getText().length() == 0 && from.getPersonalName() != null) {
                    fromCrmLabel.setText(from.getEmailAddress());
                }
            }
        }
    }

    /**
     * Ignores null and unparsable URLs. The URL is kept for saved state only once it parses, and
     * the square view_height thumbnail is dropped if the fragment detaches before it arrives.
     */
    private void loadProfileImage(String urlString) {
        if (urlString == null)
            return;
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        profileImageUrl = urlString;
        final int height = getResources().getDimensionPixelSize(R.dimen.view_height);
        ThumbnailUtils.startUrlTask(getContext(), url, height, height, new ThumbnailUtils.OnThumbnailLoadedListener() {
            @Override
            public void onThumbnailLoaded(ThumbnailUtils.ThumbnailTask task, Bitmap bitmap) {
                if (isAdded()) {
                    setProfileBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Starts the body task only when a body preview is stored. The return value tells callers
     * whether contentLoaded may become true.
     */
    private boolean startLoadMessageTask(EmailMessage message) {
        log("loadMessage");
        boolean started = false;
        if (message.getBodyPreview() != null) {
            loadMessageTask = new LoadMessageTask();
            loadMessageTask.execute(message);
            started = true;
        }
        return started;
    }

    /**
     * Rebinds sender, To, Cc and Bcc from crmPeople; it runs after every CRM merge.
     */
    private void bindCrmInfo(EmailMessage message) {
        bindFromHeader(message);
        bindToRecipients(message);
        bindCcRecipients(message);
        bindBccRecipients(message);
    }

    private void updateStarVisibility(EmailMessage message) {
        if (starIcon != null) {
            starIcon.setVisibility(message.isFlagged() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void bindSubject(EmailMessage message) {
        if (subjectView != null) {
            String subject = message.getSubject();
            // Null or empty subjects show the localized placeholder.
            if (subject == null || subject.isEmpty()) {
                subject = getString(R.string.no_subject);
            }
            subjectView.setText(subject);
        }
    }

    private void bindTimestamp(EmailMessage message) {
        if (timestampView != null) {
            String timestampText = DATE_FORMAT.format(message.getSentDate());
            timestampView.setText(timestampText);
        }
    }

    private void bindToRecipients(EmailMessage message) {
        if (toList != null) {
            // Address kind 1 fills the To row. The cast requires getAddresses to return an
            // ArrayList, and anything else throws ClassCastException.
            ArrayList<MessageAddress> addresses = (ArrayList<MessageAddress>) DatabaseManager.getInstance(
                    getActivity()).getAddresses(message, 1);
            if (addresses.size() == 0) {
                if (toRow != null) {
                    toRow.setVisibility(View.GONE);
                }
            } else {
                List<CirrusRecipientTextView.RecipientEntry> recipients =
                        new ArrayList<CirrusRecipientTextView.RecipientEntry>();
                for (MessageAddress address : addresses) {
                    Person person = crmPeople.get(address.getEmailAddressLowerCase());
                    recipients.add(new CirrusRecipientTextView.RecipientEntry(address, person));
                }
                toList.setCrmIndicatorEnabled(crmEnabled);
                // The view is replaced only when the entry list differs from what getPersonSapns
                // returns, which depends on RecipientEntry equality, so CRM updates with no change
                // skip the relayout.
                if (toList.getPersonSapns() == null ||
                        !toList.getPersonSapns().equals(recipients)) {
                    toList.clear();
                    toList.setRecipients(recipients);
                }
            }
        }
    }

    private void bindCcRecipients(EmailMessage message) {
        ArrayList<MessageAddress> addresses = (ArrayList<MessageAddress>) DatabaseManager.getInstance(
                getActivity()).getAddresses(message, 2);
        // A non-empty kind 2 list sets hasCcRecipients, which the "more" toggle needs before it
        // shows the Cc row. This method never changes the row's visibility.
        if (addresses.size() > 0) {
            hasCcRecipients = true;
            List<CirrusRecipientTextView.RecipientEntry> recipients =
                    new ArrayList<CirrusRecipientTextView.RecipientEntry>();
            for (MessageAddress address : addresses) {
                Person person = crmPeople.get(address.getEmailAddressLowerCase());
                recipients.add(new CirrusRecipientTextView.RecipientEntry(address, person));
            }
            ccList.setCrmIndicatorEnabled(crmEnabled);
            if (ccList.getPersonSapns() == null ||
                    !ccList.getPersonSapns().equals(recipients)) {
                ccList.clear();
                ccList.setRecipients(recipients);
            }
        }
    }

    private void bindBccRecipients(EmailMessage message) {
        ArrayList<MessageAddress> addresses = (ArrayList<MessageAddress>) DatabaseManager.getInstance(
                getActivity()).getAddresses(message, 3);
        if (addresses.size() > 0) {
            hasBccRecipients = true;
            // Only the first kind 3 address is shown, and hasBccRecipients lets the "more" toggle
            // reveal its row.
            MessageAddress bcc = addresses.get(0);
            bccList.setCrmIndicatorEnabled(crmEnabled);
            bccList.clear();
            bccList.addRecipient(bcc, crmPeople.get(bcc.getEmailAddressLowerCase()));
        }
    }

    private void bindMessageHeader(EmailMessage message) {
        bindCrmInfo(message);
        bindSubject(message);
        bindTimestamp(message);
        updateStarVisibility(message);
    }

    /**
     * Builds one holder per attachment, images first and then others, each group in database
     * order. Walk: others is the reversed copy, and counting its indexes down from the end visits
     * the original order; removing by index from the end keeps lower indexes valid. For [A.pdf,
     * B.png, C.jpg] the images B then C are added, leaving [A.pdf] for the second pass, so the
     * grid reads B, C, A.
     */
    private void loadAttachments(EmailMessage message) {
        DatabaseManager db = DatabaseManager.getInstance(getActivity());
        List<MessageSinglePart> parts = db.getAttachments(message);
        log("attachments found: " + parts.size());
        if (!parts.isEmpty()) {
            log("start loading attachments");
            int size = parts.size();
            attachmentHolders = new ArrayList<AttachmentHolder>(size);
            List<MessageSinglePart> others = new ArrayList<MessageSinglePart>(parts);
            Collections.reverse(others);
            {
                // first add images
                for (int i = size - 1; i >= 0; i--) {
                    MessageSinglePart part = others.get(i);
                    if (isImageAttachment(part)) {
                        View view = inflateAttachmentView();
                        AttachmentHolder holder = new AttachmentHolder(view, part, true);
                        attachmentsLayout.addView(view);
                        attachmentHolders.add(holder);
                        holder.bindView();
                        // Holders that bindView could not show are copied from the cache in the
                        // background.
                        if (!holder.bound) {
                            checkCache(part);
                        }
                        others.remove(i);
                    }
                }
            }
            {
                // add other attachments
                for (int i = others.size() - 1; i >= 0; i--) {
                    MessageSinglePart part = others.get(i);
                    View view = inflateAttachmentView();
                    AttachmentHolder holder = new AttachmentHolder(view, part, false);
                    attachmentsLayout.addView(view);
                    attachmentHolders.add(holder);
                    holder.bindView();
                    if (!holder.bound) {
                        checkCache(part);
                    }
                    log("created other view");
                }
            }
        }
    }

    /**
     * Looks up the MIME type for the text after the last dot and treats any image/ type as an
     * image, so "scan.png" is an image and a name with no dot is not. The file name must not be
     * null.
     */
    private boolean isImageAttachment(MessageSinglePart part) {
        String fileName = part.getFileName();
        boolean isImage = false;
        int extensionPoint = fileName.lastIndexOf(".");
        if (extensionPoint != -1) {
            String extension = fileName.substring(extensionPoint + 1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null && mimeType.startsWith("image")) {
                isImage = true;
            }
        }
        return isImage;
    }

    /**
     * Gives each tile an equal share of the grid width minus its own side margins. For example,
     * 1080 px over 3 columns gives 360, and margins of 8 + 8 leave 344. The parent must already be
     * measured and must create GridLayout params, which the cast relies on.
     */
    private View inflateAttachmentView() {
        View attachmentView = LayoutInflater.from(getActivity()).inflate(R.layout.
                message_view_attachment_item, attachmentsLayout, false);
        int columns = attachmentsLayout.getResources().getInteger(R.integer.attachment_columns);
        int attachmentWidth = attachmentsLayout.getWidth() / columns;
        GridLayout.LayoutParams attachmentLayoutParams = (GridLayout.LayoutParams) attachmentView
                .getLayoutParams();
        int horizontalMargin = attachmentLayoutParams.leftMargin + attachmentLayoutParams.rightMargin;
        attachmentLayoutParams.width = attachmentWidth - horizontalMargin;
        attachmentView.setLayoutParams(attachmentLayoutParams);
        return attachmentView;
    }

    // attachments layout has changed size
    @Override
    @SuppressLint("NewApi")
    public void onGlobalLayout() {
        // Runs once: attachments are built after the layout has a width, then the listener removes
        // itself so later layouts do not add duplicate tiles.
        if (message != null) {
            loadAttachments(message);
        }
        attachmentsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    private void syncCrmRecipients() {
        if (message == null) {
            return;
        }
        // Only addresses not yet in crmPeople are looked up; the lookup is sent even when the
        // array ends up empty.
        List<String> lookup = new ArrayList<String>(message.getRecipients().size());
        Iterator<MessageAddress> iter = message.getRecipients().iterator();
        while (iter.hasNext()) {
            String address = iter.next().getEmailAddressLowerCase();
            if (crmPeople.get(address) == null) {
                lookup.add(address);
            }
        }
        CrmServiceTask.requestEmailLookup(getActivity(), lookup.toArray(new String[lookup.size()]));

        // If the sender is already known with a record id, its details are requested straight away
        // instead of waiting for onPeopleLookup.
        if (!profileImageLoaded && message.getFrom() != null && !crmPeople.isEmpty()) {
            Person person = crmPeople.get(message.getFrom().getEmailAddressLowerCase());
            if (person != null) {
                String recordId = person.getRecordId();
                if (recordId != null) {
                    CrmServiceTask.requestRecordDetails(getActivity(), recordId);
                    CrmServiceTask.requestRecordOfType(getActivity(), recordId, null);
                }
            }
        }
    }

    private void addCrmPeople(List<Person> people) {
        for (Person person : people) {
            // People without a record id are not stored, and the key is the lowercased email so
            // every lookup elsewhere matches regardless of case.
            if (person.getRecordId() != null) {
                crmPeople.put(person.getEmail().toLowerCase(Locale.US), person);
            }
        }
        if (message != null) {
            bindCrmInfo(message);
        }
    }

    private void updateFlight(Flight flight) {
        flightAdapter.updateFlight(flight);
    }

    /**
     * Shows the bitmap as a circle and sets profileImageLoaded, so later binds keep the photo
     * instead of the CRM type icon.
     */
    private void setProfileBitmap(Bitmap bitmap) {
        if (bitmap != null && fromIcon != null) {
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            roundedDrawable.setCircular(true);
            fromIcon.setImageDrawable(roundedDrawable);
            profileImageLoaded = true;
        }
    }

    private void moveToFolder(final int folderType) {
        // The parameter hides the field: this.folderType is the folder the message is in now and
        // folderType is the destination.
        MailTask.moveMessage(getActivity(), accountId, messageUid, this.folderType,
                folderType);
    }

    /**
     * Posts the dialog to the UI thread, so it can be called from any thread.
     */
    private void showNoAppError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_info)
                        .setMessage(R.string.alert_no_app)
                        .create()
                        .show();
            }
        });
    }

    private void showContent() {
        progressView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        scrollLayout.setVisibility(View.VISIBLE);
    }

    // periodically reload the inline images until their downloads are complete
    private Runnable mRefreshContentPoster = new Runnable() {
        @Override
        public void run() {
            getActivity().runOnUiThread(mRefreshContentRunnable);
        }
    };

    /**
     * Clears the WebView cache and sets every img src to itself, so file URLs that were missing
     * before load again. JavaScript turns back off afterwards unless resize callbacks are still
     * pending.
     */
    private Runnable mRefreshContentRunnable = new Runnable() {
        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public void run() {
            log("mRefreshContentRunnable");
            webView.clearCache(true);
            webView.getSettings().setJavaScriptEnabled(true);
            String script = "javascript:var images = document.getElementsByTagName('img'); "
                    + "for (var i = 0, n = images.length; i < n; i++) {var image = images[i]; "
                    + "image.setAttribute('src', image.src);}";
            webView.loadUrl(script);
            if (pendingResizes <= 0) {
                webView.getSettings().setJavaScriptEnabled(false);
            }
        }
    };

    /**
     * Creates the scheduler only once; the refresh runs at once and then one second after each run
     * ends. The toast shows on every call.
     */
    private void startInlineRefresh() {
        if (inlineRefreshExecutor == null) {
            inlineRefreshExecutor = Executors.newSingleThreadScheduledExecutor();
            inlineRefreshExecutor.scheduleWithFixedDelay(mRefreshContentPoster, 0, 1, TimeUnit.SECONDS);
        }
        Toast.makeText(getActivity(), R.string.alert_loading_inline_images, Toast.LENGTH_SHORT).show();
    }

    /**
     * shutdownNow ends the periodic task, and the field is cleared so startInlineRefresh can
     * create a fresh scheduler.
     */
    private void stopInlineRefresh() {
        if (inlineRefreshExecutor != null) {
            inlineRefreshExecutor.shutdownNow();
            inlineRefreshExecutor = null;
        }
    }

    private void openAttachment(String filepath, Uri uri) {
        // Hands the content URI to whichever app views it; with none installed, the error dialog
        // is shown instead.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showNoAppError();
        }
    }

    private void updateFlagColor() {
        // Yellow tint for flagged messages and black otherwise; nothing happens before the message
        // and button exist.
        if (message != null && flagButton != null) {
            if (message.isFlagged()) {
                flagButton.setColorFilter(getResources().getColor(R.color.yellow));
            } else {
                flagButton.setColorFilter(getResources().getColor(R.color.black));
            }
        }
    }

    private String findBaseUrl(Document msgDoc) {
        // Only a base element in the head with an href counts; otherwise the page loads with a
        // null base URL.
        Element base = msgDoc.select("head > base[href]").first();
        return base != null ? base.attr("href") : null;
    }

    private void removeScripts(Document msgDoc) {
        // Removes the elements that run or embed code first, then every attribute named
        // on-something or whose value contains "javascript:" once all whitespace is removed and
        // lowercased. For example, href=" JavaScript :x()" becomes "javascript:x()" and is
        // removed.
        msgDoc.select("script, object, embed, applet, iframe, frame, frameset").remove();
        for (Element element : msgDoc.getAllElements()) {
            List<String> keys = new ArrayList<String>();
            for (Attribute attribute : element.attributes()) {
                String key = attribute.getKey().toLowerCase(Locale.US);
                String value = attribute.getValue().replaceAll("\\s", "").toLowerCase(Locale.US);
                if (key.startsWith("on") || value.contains("javascript:")) {
                    // Keys are gathered first and removed afterwards, so the attribute collection
                    // is not changed while it is being walked; the original spelling of the key is
                    // what gets removed.
                    keys.add(attribute.getKey());
                }
            }
            for (String key : keys) {
                element.removeAttr(key);
            }
        }
    }

    /**
     * Removes http or https images whose host ends with one of the CRM tracking hosts and whose
     * userid or orgid query value equals this account's ids, ignoring case. The first matching
     * host decides for each image. Without account info nothing is removed.
     */
    private void removeCrmImages(Document msgDoc, AccountInfo accountInfo) {
        if (accountInfo == null) {
            return;
        }
        Elements elements = msgDoc.select("img[src]");
        Iterator<Element> iterator = elements.iterator();
        while (iterator.hasNext()) {
            Element element = iterator.next();
            String urlString = element.attr("src");
            if (urlString != null) {
                Uri uri = Uri.parse(urlString);
                String scheme = uri.getScheme();
                if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                    String authority = uri.getAuthority();
                    for (String host : CrmServers.getTrackingHosts()) {
                        if (authority.toLowerCase().endsWith(host)) {
                            String userId = uri.getQueryParameter("userid");
                            if (userId != null && userId.equalsIgnoreCase(accountInfo.getUserId())) {
                                element.remove();
                                break;
                            }
                            String orgId = uri.getQueryParameter("orgid");
                            if (orgId != null && orgId.equalsIgnoreCase(accountInfo.getOrgId())) {
                                element.remove();
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses binary units: 1,572,864 bytes is 1536 KB and 1.5 MB, so the MB string is used; 512
     * bytes stays in the KB string as 0.5. The string resources set the number format.
     */
    private String formatFileSize(long bytes) {
        float kb = bytes / 1024F;
        float mb = kb / 1024F;
        if (Float.compare(mb, 1f) >= 0) {
            return getActivity().getString(R.string.file_size_mb, mb);
        } else {
            return getActivity().getString(R.string.file_size_kb, kb);
        }
    }

    private static void log(String message) {
        Log.d(LOG_TAG, message);
    }

    /**
     * The short form always allows full editing.
     */
    public static MessageViewFragment newInstance(String uid,
                                                  long accountId, int folderType) {
        return newInstance(uid, accountId, folderType, false);
    }

    /**
     * The limited-actions flag hides flag, labels, trash and compose in onCreateView; the other
     * three values identify the message to load.
     */
    public static MessageViewFragment newInstance(String uid,
                                                  long accountId, int folderType, boolean disableEditing) {
        MessageViewFragment f = new MessageViewFragment();
        Bundle args = new Bundle();
        args.putString("message_uid", uid);
        args.putLong("account_id", accountId);
        args.putInt("folder_type", folderType);
        args.putBoolean("limited_actions", disableEditing);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement MessageViewListener, since every reply, compose,
            // contact and logging action goes through it.
            listener = (MessageViewListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement MessageViewListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so CRM events arrive for the whole
        // fragment lifetime.
        crmReceiver = new CrmServiceReceiver(new CrmEventListener());
        CrmHelper.registerReceiver(getActivity(), crmReceiver);
        backgroundExecutor = Executors.newScheduledThreadPool(1);
        mainHandler = new Handler(Looper.getMainLooper());
        crmPeople = new HashMap<String, Person>();
        // 4 is the request code for logging an email after signing in
        signInHelper = new SignInLauncher(this, 4);
        AccountInfo accountInfo = CrmDatabaseManager.getInstance(getContext()).getAccountInfo();
        // Flight text uses the CRM account's locale when known, and US English otherwise.
        Locale locale = accountInfo != null ? LocaleResolver.resolveLocale(accountInfo.getLocale()) : Locale.US;
        flightAdapter = new FlightListAdapter(getContext());
        flightAdapter.setListener(this);
        flightAdapter.setLocale(locale);
        flightAdapter.setShowStepDetails(true);
        flightAdapter.setActionsEnabled(false);

        Bundle args = getArguments();
        messageUid = args.getString("message_uid");
        accountId = args.getLong("account_id");
        folderType = args.getInt("folder_type");

        // Dialogs that the fragment manager restores get this fragment back as their button
        // listener, so a confirmation answered after recreation still reaches onDialogButtonClick.
        FragmentManager fragmentManager = getFragmentManager();
        // reconnect to fragments
        MessageDialogFragment confirmDelete = (MessageDialogFragment) fragmentManager
                .findFragmentByTag("fragmentTagConfirmDelete");
        if (confirmDelete != null) {
            confirmDelete.setOnButtonListener(this);
        }
        MessageDialogFragment resumeDialog = (MessageDialogFragment) fragmentManager
                .findFragmentByTag("fragmentTagResumeFlight");
        if (resumeDialog != null) {
            resumeDialog.setOnButtonListener(this);
        }
        MessageDialogFragment skipDialog = (MessageDialogFragment) fragmentManager
                .findFragmentByTag("fragmentTagSkipStep");
        if (skipDialog != null) {
            skipDialog.setOnButtonListener(this);
        }
        MessageDialogFragment pauseDialog = (MessageDialogFragment) fragmentManager
                .findFragmentByTag("fragmentTagPauseFlight");
        if (pauseDialog != null) {
            pauseDialog.setOnButtonListener(this);
        }
        MessageDialogFragment continueDialog = (MessageDialogFragment) fragmentManager
                .findFragmentByTag("fragmentTagContinueFlight");
        if (continueDialog != null) {
            continueDialog.setOnButtonListener(this);
        }

        archiveMode = AppPreferences.getInstance(getContext()).isMovedDiscardedTo();
        crmEnabled = CrmHelper.isCrmEnabled(getContext());
        this.accountInfo = CrmServiceTask.loadAccountInfo(getContext());
        addToSalesforcePermission = CrmHelper.getPermissionValue(getActivity(), Plan.Permission.ADD_TO_SALESFORCE);
        flightPlansPermission = CrmHelper.getPermissionValue(getContext(), Plan.Permission.FLIGHT_PLANS);

        // Restores crmPeople from the JSON strings saved in onSaveInstanceState. Entries that fail
        // to parse are skipped, and a person without email is stored under a null key.
        if(savedInstanceState != null) {
            List<String> savedPeople = savedInstanceState.getStringArrayList("savedCrmPeople");
            if (savedPeople != null) {
                for (String json : savedPeople) {
                    Person person = Person.fromJson(json);
                    if (person != null) {
                        crmPeople.put(person.getEmail() != null ?
                                person.getEmail().toLowerCase(Locale.US) : null, person);
                    }
                }
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        boolean disableEditing = false;
        View view = inflater.inflate(R.layout.fragment_message_view,
                container, false);
        scrollLayout = (MessageOverlayScrollLayout) view.findViewById(R.id.scrollView);
        webView = (ObservableScrollWebView) view.findViewById(R.id.messageView);
        headerLayout = (ViewGroup) view.findViewById(R.id.messageHeader);
        attachmentsLayout = (ViewGroup) view.findViewById(R.id.attachmentsLayout);
        progressView = view.findViewById(R.id.progressBar);
        moreRecipientsView = (TextView) view.findViewById(R.id.moreRecipients);
        toRow = view.findViewById(R.id.toRow);
        ccRow = view.findViewById(R.id.ccRow);
        bccRow = view.findViewById(R.id.bccRow);
        starIcon = (ImageView) view.findViewById(R.id.star);
        fromHeader = (ViewGroup) view.findViewById(R.id.fromHeader);
        fromIcon = (ImageView) view.findViewById(R.id.fromIcon);
        fromCrmLabel = (TextView) view.findViewById(R.id.fromCrm);
        fromList = (CirrusRecipientTextView) view.findViewById(R.id.fromList);
        toList = (CirrusRecipientTextView) view.findViewById(R.id.toList);
        ccList = (CirrusRecipientTextView) view.findViewById(R.id.ccList);
        bccList = (CirrusRecipientTextView) view.findViewById(R.id.bccList);
        subjectView = (TextView) view.findViewById(R.id.subject);
        timestampView = (TextView) view.findViewById(R.id.timestamp);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.flightRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), 1));
        recyclerView.setAdapter(flightAdapter);

        toList.setOnHiddenCountChangeListener(this);
        scrollLayout.setTouchTarget(webView);
        // Both header and attachment layouts report size changes to onLayoutChange, which resizes
        // the matching spacer in the page.
        headerLayout.addOnLayoutChangeListener(this);
        attachmentsLayout.addOnLayoutChangeListener(this);
        // Recipient and sender clicks open CRM contacts only when CRM is enabled; otherwise they
        // do nothing.
        if (crmEnabled) {
            toList.setOnRecipientClickListener(this);
            ccList.setOnRecipientClickListener(this);
            bccList.setOnRecipientClickListener(this);
            fromHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageAddress from = message.getFrom();
                    if (from != null) {
                        onRecipientClick(from, crmPeople.get(from.getEmailAddressLowerCase()));
                    }
                }
            });
        }
        // Switches between a single-line To row and the expanded view. Expanding shows the Cc and
        // Bcc rows only if they have entries; collapsing hides them and shows the hidden count
        // again.
        moreRecipientsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSingleLine = toList.getMaxLines() == 1;
                if (isSingleLine) {
                    moreRecipientsView.setText(R.string.button_hide);
                    toList.setSingleLine(false);
                    if (hasCcRecipients) {
                        ccRow.setVisibility(View.VISIBLE);
                    }
                    if (hasBccRecipients) {
                        bccRow.setVisibility(View.VISIBLE);
                    }
                } else {
                    moreRecipientsView.setText(getString(R.string.recipients_more, hiddenRecipientCount));
                    toList.setSingleLine(true);
                    if (hasCcRecipients) {
                        ccRow.setVisibility(View.GONE);
                    }
                    if (hasBccRecipients) {
                        bccRow.setVisibility(View.GONE);
                    }
                }
                toList.refresh();
            }
        });
        fromIcon.setImageResource(R.drawable.ic_person_40dp);
        webView.clearCache(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOnScrollListener(this);
        // The bridge name must stay "Android", because the resize scripts call Android.onResized.
        webView.addJavascriptInterface(new JsBridge(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the page exists, the spacers are resized at the current scale, since resize
                // scripts sent before the load found no ci-header or ci-footer element.
                pageFinished = true;
                float newPageScale = pageScale;
                onHeaderResized(headerLayout.getHeight(), newPageScale);
                onFooterResized(attachmentsLayout.getHeight(), newPageScale);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                // Spacers are resized only when the page zooms out past the lowest scale seen, and
                // pageScale always follows. Starting at 1.0, zooming to 0.8 resizes and stores
                // 0.8, while zooming back to 1.2 only updates pageScale.
                if (newScale < maxPageScale) {
                    onHeaderResized(headerLayout.getHeight(), newScale);
                    onFooterResized(attachmentsLayout.getHeight(), newScale);
                    maxPageScale = newScale;
                }
                pageScale = newScale;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // File links in the message are swallowed so the WebView never opens local files
                // itself.
                if (scheme != null && scheme.equals("file")) {
                    return true;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Other links open in an external app when one resolves. Read-grant flags are
                // added unless the scheme is content, and false lets the WebView load links no app
                // handles.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
                    if (scheme == null || !scheme.equals("content")) {
                        intent.addFlags(flags);
                    }
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        // Both scale fields start from the WebView's initial scale, and LoadMessageTask divides by
        // pageScale.
        maxPageScale = pageScale = webView.getScale();
        WebSettings settings = webView.getSettings();
        // A wide viewport with overview mode lets pages with fixed widths open zoomed out to fit.
        // From Lollipop on, mixed http and https content uses the compatibility mode.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        flagButton = (ImageButton) view.findViewById(R.id.flag);
        View editLabelsButton = view.findViewById(R.id.editLabels);
        ImageView trashButton = (ImageView) view.findViewById(R.id.trash);
        View replyButton = view.findViewById(R.id.reply);
        View composeButton = view.findViewById(R.id.compose);
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message == null) {
                    return;
                }
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                Menu menu = popup.getMenu();
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.message_view_flag, menu);
                MenuItem item = menu.findItem(R.id.menu_toggle_star);
                item.setTitle(message.isFlagged() ? R.string.menu_remove_star :
                        R.string.menu_add_star);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // Mark unread clears attribute 1, saves the unread flag locally, reloading
                        // the row if needed, and leaves the view.
                        if (id == R.id.menu_mark_unread) {
                            MailTask.setMessageAttribute(getActivity(), accountId, messageUid, folderType,
                                    1, false);
                            DatabaseManager dbMgr = DatabaseManager.getInstance(getActivity());
                            if (message == null) {
                                message = dbMgr.getEmailMessage(
                                        accountId, folderType, messageUid);
                            }
                            if (message != null) {
                                message.setIsUnread(true);
                                dbMgr.updateEmailMessage(message);
                            }
                            getActivity().onBackPressed();
                        } else if (id == R.id.menu_toggle_star) {
                            // Toggling the star sends attribute 2 with the new value and updates
                            // the in-memory flag, the star icon and the button tint straight away.
                            if (message != null) {
                                boolean flagged = !message.isFlagged();
                                starIcon.setVisibility(flagged ? View.VISIBLE : View.INVISIBLE);
                                MailTask.setMessageAttribute(getActivity(), accountId, messageUid, folderType,
                                        2, flagged);
                                message.setIsFlagged(flagged);
                                updateFlagColor();
                            }
                        } else {
                            return false;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
        // archiveMode sets both the icon and the listener, so the button's look always matches its
        // action.
        trashButton
                .setImageResource(archiveMode ? R.drawable.ic_archive_20dp
                        : R.drawable.ic_trash_20dp);
        trashButton
                .setOnClickListener(archiveMode ? archiveClickListener : deleteClickListener);
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                Menu menu = popup.getMenu();
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.message_view_reply, menu);
                MenuItem item = menu.findItem(R.id.menu_reply_all);
                // Reply-all is hidden and disabled together, using the value worked out in
                // loadMessageById.
                item.setVisible(canReplyAll).setEnabled(canReplyAll);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_reply:
                                listener.replyToMessage(accountId, folderType, messageUid);
                                return true;
                            case R.id.menu_reply_all:
                                listener.replyAllToMessage(accountId, folderType, messageUid);
                                return true;
                            case R.id.menu_forward:
                                listener.forwardMessage(accountId, folderType, messageUid);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popup.show();
            }
        });
        editLabelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message == null) {
                    return;
                }
                // In the trash and all-mail folders a popup offers a label change or a move to the
                // inbox; in other folders the label dialog opens directly. The move returns false
                // after it is done.
                if (MessageViewFragment.this.folderType == EmailFolder.FOLDER_TYPE_TRASH ||
                        MessageViewFragment.this.folderType == EmailFolder.FOLDER_TYPE_ALL_MAIL) {
                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.message_view_labels, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            if (id == R.id.menu_change_labels) {
                                LabelDialog dlg = LabelDialog.newInstance(
                                        accountId, new long[]{message.getId()},
                                        MessageViewFragment.this);
                                dlg.show(getFragmentManager(), null);
                                return true;
                            } else if (id == R.id.menu_move_to_inbox) {
                                moveToFolder(EmailFolder.FOLDER_TYPE_INBOX);
                                Toast.makeText(getActivity(), R.string.alert_message_moved_to_inbox,
                                        Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        }
                    });
                    popup.show();
                } else {
                    LabelDialog dlg = LabelDialog.newInstance(
                            accountId, new long[]{message.getId()},
                            MessageViewFragment.this);
                    dlg.show(getFragmentManager(), null);
                }
            }
        });
        composeButton.setOnClickListener(this);
        // Read again here from the arguments; the local default of false only covers the time
        // before this point.
        disableEditing = getArguments().getBoolean("limited_actions", false);
        if (disableEditing) {
            flagButton.setVisibility(View.GONE);
            editLabelsButton.setVisibility(View.GONE);
            trashButton.setVisibility(View.GONE);
            composeButton.setVisibility(View.GONE);
            view.findViewById(R.id.spaceCompose).setVisibility(View.GONE);
        }
        // Reloads the profile photo URL saved before recreation; a null value does nothing.
        if (savedInstanceState != null) {
            String imageUrl = savedInstanceState.getString("savedProfileImageUrl");
            loadProfileImage(imageUrl);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log("onActivityCreated");
        setTitle(null);
        DatabaseManager db = DatabaseManager.getInstance(getActivity());
        EmailAccount account = db.getEmailAccount(accountId);
        // The account must exist in the mail database, because its email is read without a null
        // check and given to every recipient view.
        accountEmail = account.getEmail();
        fromList.setAccountEmails(accountEmail);
        toList.setAccountEmails(accountEmail);
        ccList.setAccountEmails(accountEmail);
        bccList.setAccountEmails(accountEmail);
        // The inline queue is created before any LoadMessageTask can run, since the task adds to
        // it.
        pendingInlineParts = new ArrayDeque<MessageSinglePart>();
        pendingLookupEmail = null;

        // load message content
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    loadOrFetchContent();
                }
            }
        });
    }

    /**
     * Asks the retrieval service for this message's row id only, and the result comes back through
     * onContentRetrieved. Without a stored row only a warning is logged.
     */
    private void fetchMessage() {
        DatabaseManager db = DatabaseManager.getInstance(getActivity());
        EmailMessage message = db.getEmailMessage(accountId, folderType, messageUid);
        if (message != null) {
            long[] ids = new long[]{message.getId()};
            MailRetrievalService.startRetrieval(getActivity(), accountId, -3, ids);
        } else {
            Log.w(LOG_TAG, "unable to get message: accountId = " + accountId + ", folderType = "
                    + folderType + ", uid = " + messageUid);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each person is saved through toString(); onCreate reads the strings back with
        // Person.fromJson.
        ArrayList<String> savedPeople = new ArrayList<String>(crmPeople.size());
        for (Person person : crmPeople.values()) {
            savedPeople.add(person.toString());
        }
        outState.putStringArrayList("savedCrmPeople", savedPeople);
        outState.putString("savedProfileImageUrl", profileImageUrl);
    }

    @Override
    public void onStart() {
        super.onStart();
        log("onStart");
        // A recipient click opened a contact screen, so that address is looked up again to catch
        // CRM changes made there.
        if (pendingLookupEmail != null) {
            CrmServiceTask.requestEmailLookup(getActivity(), new String[]{pendingLookupEmail});
            pendingLookupEmail = null;
        }
        // Unbound attachments are checked in the cache again once write permission is present;
        // otherwise permission is requested under code 1.
        if (attachmentHolders != null && !attachmentHolders.isEmpty()) {
            if (PermissionUtils.hasWriteExternalStoragePermission(getContext())) {
                checkAttachmentCache();
            } else {
                PermissionUtils.requestPermissionFromFragment(this,
                        1, PermissionUtils.getWriteExternalStoragePermission());
            }
        }
        // Any resize callbacks from before the stop are forgotten so the count starts clean.
        pendingResizes = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: // storage access for all attachments
                if (PermissionUtils.isAccessGranted(resultCode, data)) {
                    checkAttachmentCache();
                }
                break;
            case 2: // storage access for a single attachment
                if (PermissionUtils.isAccessGranted(resultCode, data)) {
                    if (pendingAttachment != null) {
                        pendingAttachment.onClick(null);
                    }
                }
                break;
            case 3: // flight outcome chosen
                if (resultCode == Activity.RESULT_OK) {
                    Outcome outcome = data.getParcelableExtra("resultSelectedOutcome");
                    long closeDate = data.getLongExtra("resultSelectedStartDate", 0);
                    String stopNotes = data.getStringExtra("resultNotes");
                    // Stopping uses the stored flight's id together with the outcome, close date
                    // and notes returned by the outcome screen; the date defaults to 0 when
                    // absent.
                    FlightActions.stopFlight(getContext(), "email response",
                            flight.getFlightId(), outcome, closeDate, stopNotes);
                }
                break;
            case 4: // signed in to log the email
                if (resultCode == Activity.RESULT_OK) {
                    logEmailToCrm();
                }
                break;
            default:
        }
    }

    /**
     * Starts a cache copy for every holder not yet bound; bound holders are left alone.
     */
    private void checkAttachmentCache() {
        if (attachmentHolders != null) {
            int attachmentsCount = attachmentHolders.size();
            for (int i = 0; i < attachmentsCount; i++) {
                AttachmentHolder holder = attachmentHolders.get(i);
                if (!holder.bound) {
                    log("  checking cache: " + holder.part.getFileName());
                    checkCache(attachmentHolders.get(i).part);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The refresh loop ends whenever the fragment stops.
        stopInlineRefresh();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        log("onDetach");
        // cancel(true) also interrupts the background thread. AsyncTask then skips onPostExecute,
        // so no content is loaded into detached views.
        if (loadMessageTask != null) {
            if (loadMessageTask.cancel(true)) {
                log("cancelled load message");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the label thread is shut down after already
        // submitted work.
        CrmHelper.unregisterReceiver(getActivity(), crmReceiver);
        backgroundExecutor.shutdown();
    }

    private void updateFooterPosition() {
        // Puts the footer at the bottom of the scaled content: 1000 content px at scale 1.5 with a
        // 300 px footer gives 1200. Short content that gives a negative top pins the footer to the
        // bottom of the WebView, for example 800 − 300 = 500.
        float footerTop = pageScale * webView.getContentHeight() - attachmentsLayout.getHeight();
        if (Float.compare(footerTop, 0f) < 0) {
            footerTop = webView.getHeight() - attachmentsLayout.getHeight();
        }
        attachmentsLayout.setY(footerTop);
        attachmentsLayout.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void onHeaderResized(int height, float scale) {
        // Skipped while the WebView is hidden. Each script counts as one pending resize, and the
        // count falls only when the spacer exists and calls back through the bridge.
        if (webView.getVisibility() == View.VISIBLE) {
            pendingResizes++;
            webView.getSettings().setJavaScriptEnabled(true);
            // The margin is set in page units: a 300 px header at scale 1.5 becomes 200 px.
            webView.loadUrl("javascript:" +
                    "var header = document.getElementById('ci-header'); " +
                    "if(header){" +
                    "header.setAttribute('style', 'margin-top: " + (int) (height / scale) +  "px'); " +
                    "Android.onResized('ci-header');}");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void onFooterResized(int height, float scale) {
        // Same as the header resize but for the ci-footer spacer.
        if (webView.getVisibility() == View.VISIBLE) {
            pendingResizes++;
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("javascript:" +
                    "var footer = document.getElementById('ci-footer'); " +
                    "if(footer){" +
                    "footer.setAttribute('style', 'margin-top: " + (int) (height / scale) +  "px'); " +
                    "Android.onResized('ci-footer');}");
        }
        // The footer overlay is repositioned after the debounce even when the WebView is hidden
        // and no script ran.
        mainHandler.removeCallbacks(footerPositionRunnable);
        mainHandler.postDelayed(footerPositionRunnable, 100);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        int newHeight = bottom - top;
        int oldHeight = oldBottom - oldTop;
        // Only a height change matters; width-only changes are ignored.
        if (newHeight == oldHeight) {
            return;
        }
        if (v == headerLayout) {
            // The lowest scale seen is used, matching how onScaleChanged sizes the spacers.
            onHeaderResized(newHeight, maxPageScale);
        } else if (v == attachmentsLayout) {
            onFooterResized(newHeight, maxPageScale);
        }
    }

    @Override
    public void onScrolled(int l, int t) {
        // The header moves up by the scroll offset, and the footer is placed at the bottom of the
        // scaled content minus that offset, with no clamp for short content.
        headerLayout.setTranslationY(-1 * t);
        float footerTop = pageScale * webView.getContentHeight() - attachmentsLayout.getHeight() - t;
        attachmentsLayout.setY(footerTop);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.message_view, menu);
        MenuItem item = menu.findItem(R.id.menu_ats);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With logging allowed, a signed-out user gets the sign-in dialog, whose request
                // code 4 logs the email on success; any other permission value goes to
                // requestPermission.
                if (addToSalesforcePermission == Plan.PermissionValue.ON) {
                    if (!CrmHelper.isSignedIn(getContext())) {
                        signInHelper.showSignInDialog(R.string.title_crm_log_email,
                                R.string.crm_sign_in_log_email);
                    } else {
                        logEmailToCrm();
                    }
                } else {
                    requestPermission(Plan.Permission.ADD_TO_SALESFORCE);
                }
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!isAdded()) {
            return;
        }
        // Only an OFF permission hides the item, so users with a different value can still tap it
        // to ask for the feature.
        boolean enabled = addToSalesforcePermission != Plan.PermissionValue.OFF;
        MenuItem item = menu.findItem(R.id.menu_ats);
        item.setEnabled(enabled).setVisible(enabled);
        if (enabled && message != null) {
            if (accountInfo == null) {
                accountInfo = CrmServiceTask.loadAccountInfo(getContext());
            }
            // The "added" icon and text appear only when the message is marked as logged for the
            // current user id.
            if (accountInfo != null && message.isInCrm(accountInfo.getUserId())) {
                View actionView = item.getActionView();
                ((ImageView) actionView.findViewById(R.id.atsIcon)).setImageResource(
                        R.drawable.ic_cloud_20dp);
                ((TextView) actionView.findViewById(R.id.atsText)).setText(
                        R.string.menu_ats_added);
            }
        }
    }

    @Override
    public void onLabelsSelected(DialogFragment dlg) {
        LabelDialog labelDlg = (LabelDialog) dlg;
        String[] labels = labelDlg.getSelectedLabels();
        // Applies the chosen labels to the loaded message's whole thread.
        applyLabelsToThread(message, labels);
    }

    /**
     * Label overlays exist for each message in an email thread
     * and must be applied to all messages in the thread.
     */
    private void applyLabelsToThread(final EmailMessage message, final String[] labels) {
        // Runs on the background thread; thread members come from the thread root, and a message
        // without a root is labelled alone.
        backgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (message.getThreadRoot() != null) {
                    DatabaseManager db = DatabaseManager.getInstance(getActivity());
                    List<EmailMessage> messages = db.getEmailMessageThreads(message.getThreadRoot(), null);
                    int size = messages.size();
                    for (int i = 0; i < size; i++) {
                        applyLabels(messages.get(i), labels);
                    }
                } else {
                    applyLabels(message, labels);
                }
            }
        });
    }

    /**
     * Picks the folder whose uid the label request uses: the current folder if the message is
     * linked to it, else the first linked folder, else -1. Links for all-mail and inbox while
     * viewing the inbox give the inbox.
     */
    private void applyLabels(EmailMessage message, String[] labels) {
        int targetFolderType = -1;
        List<FolderMessageLink> links = DatabaseManager.getInstance(getActivity()).getFolderMessageLinks(
                accountId, message);
        if (links != null && links.size() > 0) {
            targetFolderType = links.get(0).getFolderType();
            for (FolderMessageLink link : links) {
                if (link.getFolderType() == folderType) {
                    targetFolderType = folderType;
                }
            }
        }
        String uid = DatabaseManager.getInstance(getActivity()).getUid(accountId,
                targetFolderType, message);
        MailTask.applyLabels(getActivity(), accountId, uid, targetFolderType,
                labels);
    }

    @Override
    public void onClick(View v) {
        // Only the compose button uses this listener.
        switch (v.getId()) {
            case R.id.compose:
                listener.composeMessage(accountId);
                break;
        }
    }

    @Override
    public void onDialogButtonClick(DialogFragment dialogFragment, int button) {
        String tag = dialogFragment.getTag();
        switch (tag) {
            case "fragmentTagConfirmDelete":
                // Button 0 is the first action button of the dialog. Archive mode in the inbox
                // calls fetchAllMail, and every other case calls fetchFolderMessages, before the
                // view closes.
                if (button == 0) { // delete
                    if (archiveMode && folderType == EmailFolder.FOLDER_TYPE_INBOX) {
                        MailTask.fetchAllMail(
                                getActivity(),
                                accountId, folderType,
                                messageUid);
                    } else {
                        MailTask.fetchFolderMessages(
                                getActivity(),
                                accountId, folderType,
                                messageUid);
                    }
                    getActivity().onBackPressed();
                }
                break;
            case "fragmentTagResumeFlight":
                // Each confirmed flight action shows the progress dialog under the updating tag,
                // and onFlightStatusUpdated dismisses it when the result arrives.
                if (button == 0) {
                    MessageDialogFragment dlg = MessageDialogFragment.newProgressDialog(null,
                            getString(R.string.dialog_flight_updating));
                    dlg.show(getFragmentManager(), "fragmentTagUpdatingFlight");
                    FlightActions.resumeFlight(getContext(), "email response", flight.getFlightId());
                }
                break;
            case "fragmentTagSkipStep":
                if (button == 0) {
                    MessageDialogFragment dlg = MessageDialogFragment.newProgressDialog(null,
                            getString(R.string.dialog_flight_updating));
                    dlg.show(getFragmentManager(), "fragmentTagUpdatingFlight");
                    FlightActions.skipFlight(getContext(), "email response", flight.getFlightId());
                }
                break;
            case "fragmentTagPauseFlight":
                if (button == 0) {
                    MessageDialogFragment dlg = MessageDialogFragment.newProgressDialog(null,
                            getString(R.string.dialog_flight_updating));
                    dlg.show(getFragmentManager(), "fragmentTagUpdatingFlight");
                    FlightActions.pauseFlight(getContext(), "email response", flight.getFlightId());
                }
                break;
            case "fragmentTagContinueFlight":
                if (button == 0) {
                    MessageDialogFragment dlg = MessageDialogFragment.newProgressDialog(null,
                            getString(R.string.dialog_flight_updating));
                    dlg.show(getFragmentManager(), "fragmentTagUpdatingFlight");
                    FlightActions.continueFlight(getContext(), "email response", flight.getFlightId());
                }
                break;
            default:
        }
    }

    public void onDialogDismissed(DialogFragment dialogFragment) {

    }

    @Override
    public void onRecipientClick(MessageAddress address, Person person) {
        // Remembers the address so onStart refreshes it when the contact screen returns.
        pendingLookupEmail = address.getEmailAddress();
        String displayName;
        // The name passed on is the CRM email if known, then the personal name, then the raw
        // address.
        if (person != null && person.getEmail() != null) {
            displayName = person.getEmail();
        } else if (address.getPersonalName() != null) {
            displayName = address.getPersonalName();
        } else {
            displayName = address.getEmailAddress();
        }
        listener.selectContact(accountId, displayName, pendingLookupEmail, person, contentHtml);
    }

    @Override
    public void onTypeChosen(String type, String personalName, String emailAddress) {
        Intent intent = new Intent(getContext(), CrmRecordActivity.class);
        intent.putExtra("extraMode", 1);
        // type is a record type like "lead" or "contact"
        intent.putExtra("extraRecordType", type);
        intent.putExtra("extraName", personalName);
        intent.putExtra("extraEmail", emailAddress);
        startActivity(intent);
    }

    @Override
    public void onViewFlightPlan(int flightPlanId, String flightPlanName) {

    }

    /**
     * Each action first asks when its preference says so and routes the answer through a dialog
     * tag handled in onDialogButtonClick; without a prompt it runs at once with no progress
     * dialog. Resume and continue share one preference. All actions use the stored flight's id, so
     * the flight must be set.
     */
    @Override
    public void onFlightAction(int flightId, String action) {
        switch (action) {
            case "resume":
                if (AppPreferences.getInstance(getContext()).isAskBeforeResumingFlight()) {
                    MessageDialogFragment dlg = MessageDialogFragment.newButtonDialog(null,
                            getString(R.string.dialog_proceed_with_flight),
                            getString(R.string.button_okay), null,
                            getString(R.string.button_cancel));
                    dlg.setOnButtonListener(this);
                    dlg.show(getFragmentManager(), "fragmentTagResumeFlight");
                } else {
                    FlightActions.resumeFlight(getContext(), "email response", flight.getFlightId());
                }
                break;
            case "skip":
                if (AppPreferences.getInstance(getContext()).isSkipFlightPromptEnabled()) {
                    MessageDialogFragment dlg = MessageDialogFragment.newButtonDialog(null,
                            getString(R.string.dialog_skip_flight_step),
                            getString(R.string.button_okay), null,
                            getString(R.string.button_cancel));
                    dlg.setOnButtonListener(this);
                    dlg.show(getFragmentManager(), "fragmentTagSkipStep");
                } else {
                    FlightActions.skipFlight(getContext(), "email response", flight.getFlightId());
                }
                break;
            case "pause":
                if (AppPreferences.getInstance(getContext()).isAskBeforeSkippingFlight()) {
                    MessageDialogFragment dlg = MessageDialogFragment.newButtonDialog(null,
                            getString(R.string.dialog_proceed_with_flight),
                            getString(R.string.button_okay), null,
                            getString(R.string.button_cancel));
                    dlg.setOnButtonListener(this);
                    dlg.show(getFragmentManager(), "fragmentTagPauseFlight");
                } else {
                    FlightActions.pauseFlight(getContext(), "email response", flight.getFlightId());
                }
                break;
            case "continue":
                if (AppPreferences.getInstance(getContext()).isAskBeforeResumingFlight()) {
                    MessageDialogFragment dlg = MessageDialogFragment.newButtonDialog(null,
                            getString(R.string.dialog_proceed_with_flight),
                            getString(R.string.button_okay), null,
                            getString(R.string.button_cancel));
                    dlg.setOnButtonListener(this);
                    dlg.show(getFragmentManager(), "fragmentTagContinueFlight");
                } else {
                    FlightActions.continueFlight(getContext(), "email response", flight.getFlightId());
                }
                break;
            case "retry":
                // Retry never asks, but always shows the progress dialog that
                // onFlightStatusUpdated dismisses.
                MessageDialogFragment dlg = MessageDialogFragment.newProgressDialog(null,
                        getString(R.string.dialog_flight_updating));
                dlg.show(getFragmentManager(), "fragmentTagUpdatingFlight");
                FlightActions.retryFlight(getContext(), "email response", flight.getFlightId());
                break;
        }
    }

    @Override
    public void onChooseOutcome(int flightId) {
        Intent intent = new Intent(getContext(), FlightPlansOutcomeActivity.class);
        // Request code 3 makes onActivityResult stop the current flight with the chosen outcome.
        startActivityForResult(intent, 3);
    }

    @Override
    public void onHiddenCountChanged(CirrusRecipientTextView textView, int count) {
        // Hidden counts can change after detachment; only an attached fragment updates the view.
        if (isAdded()) {
            updateRecipientCount();
        }
    }

    private void updateRecipientCount() {
        // Collapsed view hides Cc and Bcc entirely, so their visible counts are added: To hiding 2
        // with Cc 3 and Bcc 1 gives "6 more". The control is shown only for a positive count in
        // single-line mode and never hidden here.
        hiddenRecipientCount = toList.getHiddenCount();
        hiddenRecipientCount += ccList.getVisibleCount();
        hiddenRecipientCount += bccList.getVisibleCount();
        if (hiddenRecipientCount > 0 &&
                toList.getMaxLines() == 1) {
            moreRecipientsView.setText(getString(R.string.recipients_more, hiddenRecipientCount));
            moreRecipientsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host activity implements these, and every navigation and CRM logging action leaves the
     * fragment through them.
     */
    public interface MessageViewListener {
        void selectContact(long accountId, String address, String emailAddress,
                           Person person, String currentMessageHtml);
        void logEmail(LogEmailInfo info, ArrayList<Person> people, long[] fileIds);
        void composeMessage(long accountId);
        void replyToMessage(long accountId, int folderType, String uid);
        void forwardMessage(long accountId, int folderType, String uid);
        void replyAllToMessage(long accountId, int folderType, String uid);
    }

    public int getFolderType() {
        return folderType;
    }

    public String getMessageUid() {
        return messageUid;
    }

}
