/*
 * Shows a CRM email tracking record: its subject, send time, recipient chips and a paged list of
 * tracking events, plus a menu button that opens the tracked message once a copy is found.
 * onCreate loads the record from the CRM database by GUID or by message id, starts a people lookup
 * for the recipients and registers a mail broadcast receiver. onResume requests page 0 of the
 * events and, while isServerSearched is false, looks for the message locally and otherwise starts
 * a remote search on each account. Results arrive asynchronously in onEmailTrackingEventsReceived,
 * onPeopleLookup and the mail listener's onSearchCompleted. These update the shared fields
 * (pageNumber, loadingMore, messageUid and its location) and then redraw views or the options
 * menu, while the scroll listener asks for further pages and switches pull to refresh on and off.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.EmailTracking;
import com.garnelin.cirrusinsight.crm.database.EmailTrackingEvent;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.mail.MailServiceReceiver;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.ui.widget.CirrusRecipientEditTextView;
import com.garnelin.cirrusinsight.ui.widget.CirrusRecipientTextView;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.CrashReporter;
import unnamed.TrackingEventAdapter;

/**
 * Displays the events for an email tracking record. 
 */
public class EmailTrackingDetailsFragment extends CrmErrorFragment implements
        SwipeRefreshLayout.OnRefreshListener, CirrusRecipientEditTextView.OnChipClickListener,
        CirrusRecipientTextView.OnRecipientClickListener,
        CirrusRecipientTextView.OnHiddenCountChangeListener {

    private static final String LOG_TAG =
        EmailTrackingDetailsFragment.class.getSimpleName();
    private static void logDebug(final String msg) { 
    }

    /**
     * The factory methods set exactly one of these two keys. onCreate uses the GUID when it is
     * present and falls back to the message id.
     */
    private static final String ARG_TRACKING_GUID = "argTrackingGuid";
    private static final String ARG_TRACKING_MESSAGE_ID = "argTrackingMessageId";

    /**
     * Formats the sent time in onCreateView. The fixed Locale.US keeps month names and the AM/PM
     * marker in English whatever the device locale.
     */
    private static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("MMM dd, yyyy 'at' h:mmaa", Locale.US);
    
    protected View emptyView;
    
    private CirrusRecipientTextView recipientsView;
    private TextView moreRecipientsView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    
    /**
     * Filled by onPeopleLookup and keyed by email address. populateRecipients passes get(email),
     * which is null for a recipient with no matching person.
     */
    private Map<String, Person> personsByEmail;
    private Callbacks callbacks;
    private TrackingEventAdapter adapter;
    
    private EmailTracking emailTracking;
    /**
     * Set once in onCreate and compared with the type carried by every events callback.
     */
    private int trackingType;
    /**
     * The page the next matching events response must carry. It is incremented only when such a
     * response is appended.
     */
    private int pageNumber;
    /**
     * Stops the scroll listener from asking for another page while one is outstanding. Cleared on
     * a page result, on failure and in onPause.
     */
    private boolean loadingMore;
    /**
     * Non-null only between a contact click and the next onStart, which then repeats the people
     * lookup once.
     */
    private String selectedEmail;

    /**
     * These three fields locate the tracked message for Callbacks.openMessage. A null messageUid
     * means no copy has been found yet, and the view button is disabled in that case. They survive
     * recreation through onSaveInstanceState.
     */
    private long messageAccountId;
    private int messageFolderType;
    private String messageUid;
    /**
     * False while the local and server lookup is pending. onPrepareOptionsMenu shows a progress
     * indicator instead of the button until this turns true.
     */
    private boolean isServerSearched;
    /**
     * Kept so the "more" label can be restored when the recipients collapse back to one line.
     */
    private int hiddenRecipientCount;

    /**
     * Uses the given {@link EmailTracking} GUID to create a new instance.
     * 
     * @return A new instance of this fragment.
     */
    public static EmailTrackingDetailsFragment newInstance(
            final EmailTracking emailTracking) {
        CrashReporter.logMessage(Log.DEBUG, LOG_TAG, "newInstance: tracking=" + emailTracking);
        final EmailTrackingDetailsFragment instance =
            new EmailTrackingDetailsFragment();
        final Bundle args = new Bundle();
        // Only the GUID is stored. onCreate looks the record up again by it.
        args.putString(ARG_TRACKING_GUID, emailTracking.getGuid());
        instance.setArguments(args);

        return instance;
    }

    /**
     * @param messageId the messageId of the EmailTracking being shown
     * @return A new instance of this fragment.
     */
    public static EmailTrackingDetailsFragment newInstanceByMessageId(
            final String messageId) {
        // Stores only the message id, so onCreate finds the record with
        // getEmailTracking(messageId) instead of by GUID.
        CrashReporter.logMessage(Log.DEBUG, LOG_TAG, "newInstance: trackingMessageId=" + messageId);
        final EmailTrackingDetailsFragment instance =
            new EmailTrackingDetailsFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_TRACKING_MESSAGE_ID, messageId);
        instance.setArguments(args);

        return instance;
    }

    /**
     * Uses mailReceiver as it stands, so the receiver must be built before this is called, as
     * onCreate does.
     */
    private void registerMailReceiver() {
        final IntentFilter filter = new IntentFilter("intent.action.MAIL_SERVICE_COMPLETED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mailReceiver, filter);
    }

    private void unregisterMailReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mailReceiver);
    }

    private MailServiceReceiver mailReceiver;
    /**
     * Only onSearchCompleted is overridden. Every other mail event falls through to the no-op base
     * class.
     */
    private MailServiceReceiver.MailServiceCallback mailListener =
        new MailServiceReceiver.NoOpMailServiceCallback() {
            @Override
            public void onSearchCompleted(final int result, final long requestId,
                    final int status, final int folderType,
                    final String messageUid) {
                // Set on every completion, including failures and empty results, so
                // onPrepareOptionsMenu stops showing progress. The button stays disabled if no uid
                // is found.
                isServerSearched = true;
                // Each account's search completes separately. The messageUid == null check keeps a
                // later completion from replacing a location already found, either locally or by
                // an earlier search. isAdded guards the getContext and getActivity calls.
                if (isAdded() &&
                        emailTracking != null &&
                        EmailTrackingDetailsFragment.this.messageUid == null) {
                    final DatabaseManager dbMgr = DatabaseManager.
                        getInstance(getContext());
                    final EmailMessage message = dbMgr.getEmailMessage(
                            emailTracking.getMessageId());
                    if (message != null) {
                        // Here requestId is used as the account id. The folder type is chosen the
                        // same way fetchMessageDetails chose the searched folder: 5 when the
                        // account has an all-mail folder, otherwise 1.
                        int folder = 1;
                        if (dbMgr.getFolder(requestId, EmailFolder.FOLDER_TYPE_ALL_MAIL)
                                != null) {
                            folder = 5;
                        }

                        // The location is stored only if the search put a uid for this message in
                        // that folder. Otherwise the fields stay empty and the button stays
                        // disabled.
                        final String uid = dbMgr.getUid(requestId, folder, message);
                        if (uid != null) {
                            messageAccountId = requestId;
                            messageFolderType = folder;
                            EmailTrackingDetailsFragment.this.messageUid = uid;
                        }
                    }

                    // Redraw the menu bar item to set the enabled state.
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        };

    /**
     * Looks for the message locally first and falls back to server searches. Nothing happens when
     * the record has no message id.
     */
    private void fetchMessageDetails() {
        final DatabaseManager dbMgr = DatabaseManager.getInstance(getContext());

        // Determine if the user has a copy of the email locally.
        if (emailTracking.getMessageId() != null) {
            final EmailMessage message = dbMgr.getEmailMessage(emailTracking.getMessageId());
            if (message != null) {
                final List<FolderMessageLink> links = dbMgr.getFolderMessageLinks(message);
                if (!links.isEmpty()) {
                    // Only the first folder link is used when the message sits in several folders.
                    final FolderMessageLink link = links.get(0);
                    final EmailFolder folder = dbMgr.getFolder(link);
                    messageFolderType = folder.getType();
                    messageAccountId = folder.getAccount().getId();
                    messageUid = link.getUid();
                    // A search-result folder is swapped for the folder type recorded on the link,
                    // so openMessage gets the message's real folder.
                    if (messageFolderType == EmailFolder.FOLDER_TYPE_SEARCH) {
                        messageFolderType = link.getFolderType();
                    }
                }
                // Set whenever a local message exists, even one with no folder links. In that case
                // messageUid is still null, so the remote search below also runs.
                isServerSearched = true;
            }
        
            // Determine if we can locate a copy of the email on the server.
            if (messageUid == null) {
                // Sends one search per account, using the subject as the search text. Each
                // completion is handled in mailListener.onSearchCompleted.
                final List<EmailAccount> accounts = dbMgr.getEmailAccounts();
                for (final EmailAccount account : accounts) {
                    final long accountId = account.getId();

                    int folderToSearch = 1;
                    if (dbMgr.getFolder(accountId, EmailFolder.FOLDER_TYPE_ALL_MAIL) != null) {
                        folderToSearch = 5;
                    }

                    MailTask.searchRemoteMessages(getContext(), accountId,
                            folderToSearch, 1, emailTracking.getSubject(),
                            10);
                }
            }
        }
    }

    /**
     * Requests the page held in pageNumber. loadingMore is set first so further scroll events add
     * no duplicate request before the response comes back.
     */
    private void loadMoreEvents() {
        loadingMore = true;
        if (emailTracking.getMessageId() != null) {
            CrmServiceTask.getEmailTrackingEvents(getActivity(), emailTracking.getMessageId(),
                    trackingType, pageNumber);
        }
    }

    /**
     * Rebuilds every chip from scratch. It runs from onCreateView and after each people lookup, so
     * chips gain person data as lookups finish.
     */
    private void populateRecipients() {
        recipientsView.clear();
        if (emailTracking.getRecipients() == null) {
            return;
        }
        for (final String email : emailTracking.getRecipients()) {
            recipientsView.addEmailRecipient(email, personsByEmail.get(email));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        loadingMore = false;
    }
    
    /**
     * The person id passed on is -1. Only the Person from the chip identifies the contact.
     */
    @Override
    public void onChipClick(final String displayName, final String emailAddress,
            final Uri person, final Uri thumbnailUri,
            final Person lookupPerson) {
        // Remembered so onStart looks the recipients up again.
        selectedEmail = emailAddress; 
        callbacks.selectContact(-1, displayName, emailAddress, lookupPerson);
    }

    /**
     * Runs again each time the search listener invalidates the menu, so the button state follows
     * the latest isServerSearched and messageUid.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final MenuItem viewEmailItem = menu.findItem(R.id.menu_view_email);
        final View viewEmailView = viewEmailItem.getActionView();
        final View button = viewEmailView.findViewById(R.id.viewEmail);
        final View progress = viewEmailView.findViewById(R.id.progress);

        if (isServerSearched) {
            if (messageUid != null) {
                button.setEnabled(true);                
            } else {
                button.setEnabled(false);
            }
            button.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clear the subtitle
        setTitle("");

        // Load the email tracking details if the list is empty.
        if (adapter.isEmpty() && emailTracking.getMessageId() != null) {
            // The list stays hidden behind the progress bar until onEmailTrackingEventsReceived
            // swaps them back.
            progressBar.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);

            CrmServiceTask.getEmailTrackingEvents(getActivity(), emailTracking.getMessageId(),
                    trackingType, 0);
        }
        
        // After recreation, the flag restored in onCreate skips the lookup when it had already
        // finished.
        if (!isServerSearched) {
            fetchMessageDetails();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // These keys are read back in onCreate, before the tracking record is loaded.
        outState.putBoolean("savedIsServerSearched", isServerSearched);
        outState.putLong("savedMessageAccountId", messageAccountId);
        outState.putInt("savedMessageFolderType", messageFolderType);
        outState.putString("savedMessageUid", messageUid);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Runs the people lookup again once after a contact selection. onPeopleLookup then
        // rebuilds the chips with its result.
        if (selectedEmail != null) {
            CrmServiceTask.lookupPeople(getActivity(),
                    emailTracking.getRecipients());
            selectedEmail = null;
        }
    }

    @Override
    public void onRecipientClick(final MessageAddress recipient, final Person person) {
        final String email = recipient.getEmailAddress();
        selectedEmail = email;
        // The email address is passed as both the display name and the email.
        callbacks.selectContact(-1, email, email, person);
    }

    @Override
    public void onHiddenCountChanged(final CirrusRecipientTextView textView,
            final int hiddenCount) {
        hiddenRecipientCount = hiddenCount;
        if (hiddenCount > 0) {
            // The label is shown only while the recipients view is limited to one line. When the
            // view is expanded, the click handler has already replaced the label with the hide
            // text.
            if (recipientsView.getMaxLines() == 1) {
                moreRecipientsView.setText(getString(
                            R.string.recipients_more, hiddenRecipientCount));
                moreRecipientsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Container Activity must implement this interface.
     */
    public interface Callbacks {
        public void openMessage(final long accountId, final int folderType,
                final String uid);
        public void selectContact(final long personId, final String displayName,
                final String email, final Person lookupPerson);
    }

    /**
     * Paging trace: with pageNumber 1, loadMoreEvents asks for page 1. The page 1 response
     * matches, is appended, and pageNumber becomes 2. A repeated or late page 1 response is then
     * skipped because 1 no longer equals 2.
     */
    @Override
    public void onEmailTrackingEventsReceived(final int result,
            final List<EmailTrackingEvent> events, final int trackingType,
            final int pageNumber, final boolean hasMoreEvents) {
        logDebug("onEmailTrackingEventsReceived: status=" + result + ", list.size=" +
                events.size() + ", type=" + trackingType + ", pageNumber=" +
                pageNumber + ", hasMore=" + hasMoreEvents);
        // This fragment also receives event lists for other tracking types. Only the type set in
        // onCreate is handled.
        if (trackingType != this.trackingType) {
            // Wrong fragment
            return;
        }

        // When canShowError(result) is true the events are used. Otherwise only the refreshing and
        // loading flags are reset.
        if (canShowError(result)) {
            // When swipeRefreshLayout.isRefreshing() holds, events are appended without the page
            // check, and pageNumber and the footer are left unchanged.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
                adapter.addEvents(events);
            } else {
                if (this.pageNumber == pageNumber) {
                    ++this.pageNumber;
                    adapter.addEvents(events);
                    this.loadingMore = false;
                    adapter.setFooterVisible(hasMoreEvents);
                }
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            loadingMore = false;
        }

        // Runs on every branch that gets past the type check, including a skipped page, so the
        // progress bar never stays over the list. The empty view follows the adapter's contents.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(adapter.isEmpty() ?
                View.VISIBLE : View.GONE);
    }

    @Override
    public void onPeopleLookup(final int result, final List<Person> persons) {
        if (canShowError(result)) {
            for (final Person person : persons) {
                // Persons without a record id are skipped. A later person with the same email
                // replaces an earlier one in the map.
                if (person.getRecordId() != null) {
                    personsByEmail.put(person.getEmail(), person);
                }
            }
            populateRecipients();
        }
    }

    @Override
    public void onRefresh() {
        // Page 0 again. Its response is appended by the branch guarded by
        // swipeRefreshLayout.isRefreshing().
        CrmServiceTask.getEmailTrackingEvents(getActivity(), emailTracking.getMessageId(), trackingType, 0);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Rethrows with a message naming the interface the host must implement, instead of a bare
        // cast failure.
        try {
            callbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement EmailTrackingDetailsFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        final String trackingGuid = args.getString(ARG_TRACKING_GUID);
        final String trackingMessageId = args.getString(ARG_TRACKING_MESSAGE_ID);
        CrashReporter.logMessage(Log.DEBUG, LOG_TAG, "onCreate: trackingGuid=" + trackingGuid + ", messageId=" +
                trackingMessageId);

        // Restores the message location so onResume does not start the search again.
        if (savedInstanceState != null) {
            isServerSearched = savedInstanceState.getBoolean("savedIsServerSearched");
            messageAccountId = savedInstanceState.getLong("savedMessageAccountId");
            messageFolderType = savedInstanceState.getInt("savedMessageFolderType");
            messageUid = savedInstanceState.getString("savedMessageUid");
        }

        final CrmDatabaseManager dbMgr = CrmDatabaseManager.getInstance(getContext());
        if (trackingGuid != null) {
            // The record found here backs the adapter, the views and every request made later.
            emailTracking = dbMgr.getEmailTrackingFromGuid(trackingGuid);
        } else {
            emailTracking = dbMgr.getEmailTracking(trackingMessageId);
        }

        // The adapter gets the record itself. Events arrive later through addEvents.
        adapter = new TrackingEventAdapter(emailTracking);
        personsByEmail = new HashMap<String, Person>();
        pageNumber = 0;
        trackingType = 31;

        // Registered at the end of onCreate and unregistered in onDestroy, so search completions
        // are handled over that whole span, not only between onResume and onPause.
        mailReceiver = new MailServiceReceiver(mailListener);
        
        // Try to find contact info for each of the recipients.
        if (emailTracking.getRecipients() != null) {
            CrmServiceTask.lookupPeople(getActivity(),
                emailTracking.getRecipients());
        }
        

        // Without a message id, no events or searches are requested. onCreateView also turns off
        // paging and pull to refresh, and onCreateOptionsMenu disables the view button.
        if (emailTracking.getMessageId() == null) {
            Toast.makeText(getContext(), R.string.alert_unable_to_fetch_tracking_details,
                    Toast.LENGTH_SHORT).show();
        }

        // Runs after mailReceiver has been constructed above, which registerMailReceiver requires.
        registerMailReceiver();

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
            final MenuInflater inflater) {
        inflater.inflate(R.menu.email_tracking_details, menu);

        final View view = menu.findItem(R.id.menu_view_email).getActionView();
        final View button = view.findViewById(R.id.viewEmail);
        // The click handler reads the three location fields when it is clicked, not when it is
        // attached. A location found later by the search is therefore used.
        if (emailTracking.getMessageId() != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Open the email view.
                    callbacks.openMessage(messageAccountId,
                            messageFolderType,
                            messageUid);
                }
            });
        } else {
            button.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.fragment_email_tracking_details, container, false);
        
        recipientsView =
            (CirrusRecipientTextView)view.findViewById(R.id.recipients);
        swipeRefreshLayout =
            (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        progressBar =
            (ProgressBar)view.findViewById(R.id.progressBar);
        emptyView =
            view.findViewById(R.id.listEmpty);
        moreRecipientsView =
            (TextView)view.findViewById(R.id.moreRecipients);

        final RecyclerView recyclerView = (RecyclerView)
            view.findViewById(R.id.recyclerView);

        final TextView subjectView = (TextView)view.findViewById(R.id.subject);
        final TextView timestampView = (TextView)view.findViewById(R.id.timestamp);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1);

        // Toggles between the two recipient layouts. From one line it expands and shows the hide
        // text. Otherwise it collapses and shows the stored count again, for example "3 more"
        // style text built from hiddenRecipientCount.
        moreRecipientsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final boolean isSingleLine = 
                    recipientsView.getMaxLines() == 1;
                if (isSingleLine) {
                    moreRecipientsView.setText(R.string.button_hide);
                    recipientsView.setSingleLine(false);
                } else {
                    moreRecipientsView.setText(getString(
                                R.string.recipients_more, hiddenRecipientCount));
                    recipientsView.setSingleLine(true);
                }
            }
        });

        recipientsView.setOnRecipientClickListener(this);
        recipientsView.setOnHiddenCountChangeListener(this);
        recipientsView.setCrmIndicatorEnabled(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), LinearLayoutManager.VERTICAL));
        subjectView.setText(emailTracking.getSubject() != null ?
                emailTracking.getSubject() : getString(R.string.no_subject));
        // getSentTime is formatted with the shared Locale.US pattern.
        timestampView.setText(DATE_FORMAT.format(emailTracking.getSentTime()));

        populateRecipients();
        // Infinite scrolling and pull to refresh both need a message id to request events.
        if (emailTracking.getMessageId() != null) {
            recyclerView.addOnScrollListener(scrollListener);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }

        return view;
    }
    
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(final RecyclerView rv, final int dx, final int dy) {
            // Loads the next page only when the footer is enabled, no page is in flight, and the
            // item count equals one more than rv.getChildAdapterPosition of the last laid-out
            // child. For example, with 21 items that position must be 20.
            if (dy > 0) {
                final int visibleItemCount = rv.getChildCount();

                // Show more items if we are getting close to the
                // end of the list.
                if (visibleItemCount > 0 &&
                        adapter.isFooterEnabled() &&
                        !loadingMore &&
                        adapter.getItemCount() ==
                            (rv.getChildAdapterPosition(rv.getChildAt(visibleItemCount - 1)) + 1)) {
                    loadMoreEvents();
                }

                // Disable pull to refresh
                swipeRefreshLayout.setEnabled(false);
            } else {
                // Scrolling up, enable pull to refresh if we are at the
                // top of the list.
                final View child = rv.getChildAt(0);
                if (rv.getChildAdapterPosition(child) == 0) {
                    if (child.getTop() >= 0) {
                        swipeRefreshLayout.setEnabled(true);
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerMailReceiver at the end of onCreate.
        unregisterMailReceiver();
    }
}
