package com.garnelin.cirrusinsight.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.app.Platform;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Draft;
import com.garnelin.cirrusinsight.crm.database.DraftFlightInfo;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;
import com.garnelin.cirrusinsight.crm.database.PendingFlight;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.crm.database.Step;
import com.garnelin.cirrusinsight.crm.database.Template;
import com.garnelin.cirrusinsight.mail.AttachmentCache;
import com.garnelin.cirrusinsight.mail.MailClient;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.EmailTrackedLinks;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.mail.database.MessageSinglePart;
import com.garnelin.cirrusinsight.ui.widget.CirrusRecipientEditTextView;
import com.garnelin.cirrusinsight.ui.widget.RichTextEditorView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import unnamed.AppPreferences;
import unnamed.CloudFile;
import unnamed.CrashReporter;
import unnamed.CrmAttachmentUploader;
import unnamed.EmailAddresses;
import unnamed.FileType;
import unnamed.InboxAppSpinnerHelper;
import unnamed.KeyboardHelper;
import unnamed.MessageDialogFragment;
import unnamed.NewContactDialog;
import unnamed.NumberFormatter;
import androidx.core.util.Pair;
import unnamed.PermissionUtils;
import unnamed.SignInLauncher;
import unnamed.ThumbnailUtils;

/**
 * Message editor. Supports composing new messages, replying to messages, replying to all, and
 * forwarding.
 */
public class MessageComposeFragment extends MailReceiverFragment
        implements AdapterView.OnItemSelectedListener, RichTextEditorView.RichTextEditorListener,
        NewContactDialog.ContactTypeListener, MessageDialogFragment.DialogButtonListener {
    private static final String logTag = MessageComposeFragment.class.toString();

    /**
     * Anchored and used with find(), so the whole string must match. It needs a local part of word
     * characters, dots, plus and minus signs, then an @, one domain label, a dot, and at least one
     * more character. A domain with no dot fails, and so does an empty string.
     */
    private static final Pattern emailPattern = Pattern.compile("^[\\w.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$");

    /**
     * Links whose host is exactly one of these are never rewritten for tracking. The check uses
     * URL.getHost(), so port and path do not matter but a different subdomain does.
     */
    private static final Set<String> assistantHosts = Collections.unmodifiableSet(new HashSet<String>
            (Arrays.asList("meetings.example", "test.meetings.example", "scheduler.example",
                    "staging.scheduler.example")));

    /**
     * These codes share one switch in onActivityResult with the permission results routed there, so
     * each must stay distinct.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_SELECT_ATTACHMENT = 2;
    private static final int REQUEST_PICK_ATTACHMENT = 3;
    private static final int REQUEST_LOG_EMAIL = 4;
    private static final int REQUEST_NEW_RECORD = 5;
    private static final int REQUEST_SELECT_TEMPLATE = 6;
    private static final int REQUEST_CAMERA_PERMISSION = 7;
    private static final int REQUEST_READ_CONTACTS = 8;
    private static final int REQUEST_FILE_PERMISSION = 9;
    private static final int REQUEST_GET_ACCOUNT = 10;
    private static final int REQUEST_SEND_MESSAGE_PERMISSION = 11;
    private static final int REQUEST_SELECT_FLIGHT_PLAN = 12;
    private static final int REQUEST_OAUTH = 13;
    private static final int REQUEST_SIGN_IN = 14;

    /**
     * Stored under "extraType" in the arguments and read back into composeMode in onCreateView; a
     * missing value means COMPOSE_ACTION_COMPOSE.
     */
    private static final int COMPOSE_ACTION_COMPOSE = 1;
    private static final int COMPOSE_ACTION_REPLY = 2;
    private static final int COMPOSE_ACTION_REPLY_ALL = 3;
    private static final int COMPOSE_ACTION_FORWARD = 4;
    private static final int COMPOSE_ACTION_DRAFT = 5;

    // Request types for the text requested from the editor.
    private static final int EDITOR_REQUEST_SEND = 1;
    private static final int EDITOR_REQUEST_SAVE = 2;
    private static final int EDITOR_REQUEST_LOAD = 3;

    // Actions resumed after the CRM sign-in.
    private static final int SIGN_IN_LOG_EMAIL = 1;
    private static final int SIGN_IN_TEMPLATES = 2;

    /**
     * Address roles passed to MessageAddress and to getAddresses. The same value must be used to
     * write and to read a role.
     */
    private static final int ADDRESS_FROM = 0;
    private static final int ADDRESS_TO = 1;
    private static final int ADDRESS_CC = 2;
    private static final int ADDRESS_BCC = 3;
    private static final int ADDRESS_REPLY_TO = 4;

    private static final int FOLDER_DRAFTS = 2;

    /**
     * ComposeCrmCallback compares CRM statuses against this value; anything else counts as
     * failure.
     */
    private static final int STATUS_SUCCESS = -1;

    // 30 MB.
    private static final long MESSAGE_SIZE_LIMIT = 31457280L;

    /**
     * Platform name handed to OAuthActivity when authorizing Flight Plans.
     */
    private static final String PLAT_FP = "FlightPlans";


    private ScrollView scrollView;

    private EditText subjectField;
    private CirrusRecipientEditTextView toField;
    private CirrusRecipientEditTextView ccField;
    private CirrusRecipientEditTextView bccField;
    private RichTextEditorView bodyEditor;
    private View ccRow;
    private View bccRow;
    private View recipientsRevealButton;
    private ViewGroup attachmentsContainer;
    private ImageButton meetingButton;
    private ImageButton salesforceButton;
    private ImageButton trackingButton;
    private ImageButton flightPlanButton;
    private ImageButton templateButton;
    private Spinner fromSpinner;

    private List<EmailAccount> emailAccounts;
    private EmailAccount selectedAccount;
    private String selectedAlias;
    /**
     * The built message awaiting logging or a deferred send. It is set in logEmailToCrm and when a
     * send waits on caching, and read by the CRM and part callbacks.
     */
    private EmailMessage sourceMessage;

    private Uri cameraUri;
    private File cameraFile;
    private Dialog progressDialog;
    private CrmServiceReceiver crmReceiver;
    /**
     * Attachment parts taken from the forwarded message or draft. buildMessage copies every entry
     * into the outgoing message, so removing a view must also remove its entry here.
     */
    private List<MessageSinglePart> attachmentParts;
    /**
     * Created empty in onCreate. Forward and draft loading append both attachment and inline parts
     * to it, while reply loading replaces it; it is what cacheParts downloads and what the
     * file-permission result retries.
     */
    private List<MessageSinglePart> inlineParts;
    /**
     * Content URIs picked or passed in, kept unique. Views are rebuilt from this list in
     * onActivityCreated, so it is the record of URI attachments, not the container's children.
     */
    private List<Uri> attachmentUris;
    private List<CloudFile> cloudFiles;
    /**
     * Warnings shown one dialog at a time before sending.
     */
    private List<String> pendingWarnings;

    private Person accountPerson;
    private LogEmailInfo logEmailInfo;
    private DraftFlightInfo flightInfo;
    private AccountInfo accountInfo;
    private Draft draft;
    private String lastRecordEmail;

    private Plan.PermissionValue assistantToPermission;
    private Plan.PermissionValue salesforcePermission;
    private Plan.PermissionValue trackingPermission;
    private Plan.PermissionValue templatesPermission;
    private Plan.PermissionValue flightPlansPermission;

    /**
     * When true, the tracking pixel is added to the message when it is sent.
     */
    private boolean trackingEnabled;
    private boolean trackingLinksEnabled;
    private boolean blockOrgOpens;

    /**
     * Parts still to download. The head is the part whose download has been started; the next
     * download starts only when onPartSaved reports the head's path.
     */
    private Queue<MessageSinglePart> partCacheQueue;
    /**
     * Parts chosen for the CRM task that are not yet uploaded. A logged message is sent only once
     * this list is empty.
     */
    private List<MessageSinglePart> unsavedParts;
    private EmailMessage savedDraft;
    /**
     * Set when Send is pressed while attachments are still caching; the last onPartSaved then
     * sends sourceMessage. Cancel in the sending dialog clears it without stopping the downloads.
     */
    private boolean sendPending;
    /**
     * True from the moment cacheParts queues a part until the queue runs out in onPartSaved.
     */
    private boolean cachingAttachments;

    /**
     * Kept so onActivityCreated can show the Cc and Bcc rows again after recreation. Once true they
     * stay true.
     */
    private boolean ccShown;
    private boolean bccShown;
    /**
     * When set, onDestroy saves the message as a draft. Sending and draft saving clear it so a
     * finished message is not saved again.
     */
    private boolean dirty;
    /**
     * Latest body HTML from the editor. While it is null, the first text the editor reports
     * becomes the baseline and does not count as a change.
     */
    private String editorText;
    /**
     * True only when both the user preference and the AUTO_LOG plan permission are on; set in
     * onPreferencesReceived.
     */
    private boolean autoLogComposeEnabled;
    /**
     * When true at send time, the message is logged to the CRM first and sent after the log
     * result.
     */
    private boolean autoLogPending;
    /**
     * CRM records keyed by address lower-cased with Locale.US. Every lookup must lower-case the
     * same way or it misses.
     */
    private Map<String, Person> peopleByEmail;
    /**
     * Once a who or what ID is chosen, by the user, a template, a flight plan or a draft,
     * recipient edits no longer change auto-logging and the primary person is not picked again.
     */
    private boolean whoIdResolved;

    /**
     * The references and message-id of the original email
     */
    private String references;

    /**
     * The thread-id of the original gmail conversation
     */
    private String gmailThreadId;
    /**
     * The Gmail message ID of the draft being edited.
     */
    private String gmailMessageId;
    /**
     * Non-null only after addTrackingPixel ran. It is stored on the message, enables link
     * rewriting in finishSend, and keys the pending flight.
     */
    private String trackingGuid;
    private String templateId;
    /**
     * Keyed by URI string for content attachments and by file path for cached parts.
     */
    private Map<String, AttachmentInfo> fileInfoCache;

    private int composeMode;
    private MessageComposeInterface host;
    private SignInLauncher signInHelper;

    /** Observe when the To, Cc, Bcc, or subject fields change. Used for handling auto-log events. */
    private TextWatcher recipientWatcher = new TextWatcher() {
        // One watcher serves To, Cc, Bcc and the subject, so these flags are shared by all four
        // fields. Each afterTextChanged acts on what the preceding onTextChanged recorded.
        private boolean empty = false;
        private boolean sameCount = false;
        private boolean dirtyMarked = false;

        @Override
        public void afterTextChanged(Editable s) {
            // An edit that replaced text with text of the same length neither scrolls nor marks
            // the message changed.
            if (!sameCount && !dirtyMarked) {
                // Scroll only when characters were inserted, and only for the recipient field this
                // Editable belongs to; subject edits never scroll.
                if (!empty) {
                    if (toField.getEditableText() == s) {
                        scrollToField(toField);
                    }
                    else if (ccField.getEditableText() == s) {
                        scrollToField(ccField);
                    }
                    else if (bccField.getEditableText() == s) {
                        scrollToField(bccField);
                    }
                }

                if (!dirty) {
                    dirty = true;
                    dirtyMarked = true;
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // before and count are the removed and inserted lengths. Equal lengths mean a
            // same-length replacement; a count of zero means a pure deletion.
            sameCount = before == count;
            empty = count == 0;

            if (dirtyMarked) {
                dirtyMarked = false;
            }

            // Recipient edits steer auto-logging only until a who or what ID has been chosen, only
            // while auto-logging is enabled, and only while isAdded() holds.
            if (!whoIdResolved && autoLogComposeEnabled && isAdded()) {
                // Handle recipient field changes that may cause the message to be logged.
                if (!empty) {
                    // Characters added. Look up the first added recipient in the CRM.
                    Rfc822Token[] recipients = Rfc822Tokenizer.tokenize(s.subSequence(start, s.length()));

                    // Only the text from the edit point onward is tokenized, so the first token is
                    // the recipient just entered. A partly typed address fails isValidEmail and is
                    // not looked up; a found record comes back through onPeopleLookup.
                    if (recipients.length > 0 && isValidEmail(recipients[0].getAddress())) {
                        CrmServiceTask.lookupPeople(getActivity(), new String[]{recipients[0].getAddress()});
                    }
                }
                else {
                    // Character(s) removed or text cleared. Change auto-log to false and then see
                    // if any recipients remain that should trigger auto-log.
                    autoLogPending = false;
                    // A deletion first disarms auto-log. It is armed again if a remaining token is
                    // a known CRM record other than the account owner.
                    setSalesforceActivated(false);

                    if (selectedAccount != null && accountInfo != null) {
                        // Only the field that changed is rescanned, so records left in the other
                        // recipient fields do not re-arm auto-log here.
                        Rfc822Token[] recipients = Rfc822Tokenizer.tokenize(s);

                        for (Rfc822Token recipientToken : recipients) {
                            String email = recipientToken.getAddress();

                            if (email != null) {
                                Person person = peopleByEmail.get(email.toLowerCase(Locale.US));

                                if (person != null && !accountInfo.getEmail().equalsIgnoreCase(person.getEmail())) {
                                    autoLogPending = true;
                                    setSalesforceActivated(true);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Ignore.
        }
    };

    /**
     * Null arrays and strings are allowed. loadComposeArguments treats a null or empty array as no
     * recipients.
     */
    public static MessageComposeFragment newComposeInstance(long accountId, String[] to, String[] cc,
            String[] bcc, String subject, String body, ArrayList<Uri> attachments) {
        Bundle bundle = new Bundle();

        bundle.putInt("extraType", COMPOSE_ACTION_COMPOSE);
        bundle.putLong("extraAccountId", accountId);
        bundle.putStringArray("extraTo", to);
        bundle.putStringArray("extraCc", cc);
        bundle.putStringArray("extraBcc", bcc);
        bundle.putString("extraSubject", subject);
        bundle.putString("extraBody", body);
        bundle.putParcelableArrayList("extraAttachments", attachments);

        MessageComposeFragment fragment = new MessageComposeFragment();

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The original message is looked up later by account ID, folder type and UID, so together they
     * must identify a stored message. Reply and reply-all differ only in extraType.
     */
    public static MessageComposeFragment newReplyInstance(long accountId, int folderType,
            String originalMessageUid, boolean replyAll) {
        Bundle bundle = new Bundle();

        bundle.putLong("extraAccountId", accountId);
        bundle.putInt("extraFolderType", folderType);
        bundle.putString("extraMessageUid", originalMessageUid);
        bundle.putInt("extraType", replyAll ? COMPOSE_ACTION_REPLY_ALL : COMPOSE_ACTION_REPLY);

        MessageComposeFragment fragment = new MessageComposeFragment();

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Drafts are always read from FOLDER_DRAFTS. The same UID is later used to refresh that folder
     * after a send or save.
     */
    public static MessageComposeFragment newDraftInstance(long accountId, String originalMessageUid) {
        Bundle bundle = new Bundle();

        bundle.putInt("extraType", COMPOSE_ACTION_DRAFT);
        bundle.putLong("extraAccountId", accountId);
        bundle.putInt("extraFolderType", FOLDER_DRAFTS);
        bundle.putString("extraMessageUid", originalMessageUid);

        MessageComposeFragment fragment = new MessageComposeFragment();

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The forwarded message and its attachments are located later with these three arguments.
     */
    public static MessageComposeFragment newForwardInstance(long accountId, int folderType,
            String originalMessageUid) {
        Bundle bundle = new Bundle();

        bundle.putInt("extraType", COMPOSE_ACTION_FORWARD);
        bundle.putLong("extraAccountId", accountId);
        bundle.putInt("extraFolderType", folderType);
        bundle.putString("extraMessageUid", originalMessageUid);

        MessageComposeFragment fragment = new MessageComposeFragment();

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Matches by CRM record ID, and only for addresses already resolved into peopleByEmail. A
     * recipient not yet looked up never matches.
     */
    private boolean fieldContainsPerson(String recordId, CirrusRecipientEditTextView field) {
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(field.getText())) {
            String email = token.getAddress();

            if (email != null) {
                Person person = peopleByEmail.get(email.toLowerCase(Locale.US));

                if (person != null && person.getRecordId().equals(recordId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Requires selectedAccount to be set. Who-id, subject and sender are filled in only where
     * logEmailInfo has none yet, so values picked earlier in the log screen are kept.
     */
    private void openLogEmail() {
        // If the recipients have not been resolved in the CRM then pick the primary person.
        if (!whoIdResolved && autoLogComposeEnabled) {
            Person person = findPrimaryPerson();

            if (person != null) {
                logEmailInfo.setWhoId(person.getRecordId());
                whoIdResolved = true;
            }
        }

        // If the subject has not been set yet, update it now.
        String subject = subjectField.getText().toString();

        // An empty subject is not stored, so a later call can still pick it up.
        if (logEmailInfo.getSubject() == null && !subject.isEmpty()) {
            logEmailInfo.setSubject(subject);
        }

        // Set the from field
        if (logEmailInfo.getFrom() == null) {
            logEmailInfo.setFrom(selectedAccount.getEmail());
        }

        // Build a list of all ATS persons.
        ArrayList<Person> persons = collectPersons(true, true);

        // Start the log email activity.
        Intent intent = new Intent(getActivity(), CrmLogEmailActivity.class);

        intent.putExtra("extraAction", 1);
        intent.putExtra("extraLogEmailInfo", logEmailInfo);
        intent.putExtra("extraMessagePersons", persons);

        // With a draft or a flight plan, disable the Do Not Add option and lock the who-id.
        if (draft != null || flightInfo != null) {
            intent.putExtra("extraLockWhoId", true);
            intent.putExtra("extraEnableDoNotAdd", false);
        }
        else {
            intent.putExtra("extraEnableDoNotAdd", true);
        }

        // Pass the forwarded attachments.
        if (composeMode == COMPOSE_ACTION_FORWARD && attachmentParts != null) {
            // For forwards the log screen receives the IDs of the forwarded attachments; other
            // modes pass none.
            long[] attachmentIds = new long[attachmentParts.size()];
            final int size = attachmentParts.size();

            for (int i = 0; i < size; ++i) {
                attachmentIds[i] = attachmentParts.get(i).getId();
            }

            intent.putExtra("extraAttachmentIds", attachmentIds);
        }

        // Start the log email activity.
        startActivityForResult(intent, REQUEST_LOG_EMAIL);
    }

    /**
     * Needs accountInfo for the Google ID. Without it no OAuth screen opens and nothing is shown.
     */
    private void openFlightPlanAuth() {
        if (accountInfo != null) {
            startActivityForResult(OAuthActivity.createIntent(getActivity(), PLAT_FP, accountInfo.getGoogleId(), false, false),
                    REQUEST_OAUTH);
        }
        else {
            log("no account info");
        }
    }

    private void openTemplates() {
        // Unlike openLogEmail, this picks a primary person even when auto-logging is off.
        if (!whoIdResolved) {
            // If there exists a CRM record in the recipient fields, assume it is the target
            // record.
            Person person = findPrimaryPerson();

            if (person != null) {
                logEmailInfo.setWhoId(person.getRecordId());
                whoIdResolved = true;
            }
        }

        Intent intent = new Intent(getActivity(), CrmTemplateActivity.class);

        intent.putExtra("extraWhoId", logEmailInfo.getWhoId());
        intent.putExtra("extraWhatId", logEmailInfo.getWhatId());
        startActivityForResult(intent, REQUEST_SELECT_TEMPLATE);
    }

    /**
     * Returns a CRM record found in the To, Cc, or Bcc fields. The first record whose email
     * address is valid for the user's account is returned. If no such record is found, the first
     * CRM record encountered is returned. If no CRM records are found then null is returned.
     *
     * @return A Person record or null.
     */
    private Person findPrimaryPerson() {
        // Order of choice: a valid record in To wins, then a valid one in Cc, then Bcc. If none is
        // valid, the first record found in To, then Cc, then Bcc is returned.
        Person target = findPersonInField(toField);

        if (target != null) {
            if (isAccountValidFor(target.getEmail())) {
                return target;
            }
        }

        Person person = findPersonInField(ccField);

        if (person != null) {
            if (isAccountValidFor(person.getEmail())) {
                return person;
            }
            else if (target == null) {
                target = person;
            }
        }

        person = findPersonInField(bccField);

        if (person != null) {
            if (isAccountValidFor(person.getEmail())) {
                return person;
            }
            else if (target == null) {
                target = person;
            }
        }

        return target;
    }

    /**
     * Skips the record whose address is the CRM account's own. Within one field, a record valid
     * for the account wins over an earlier one that is not.
     */
    private Person findPersonInField(CirrusRecipientEditTextView field) {
        final String accountEmail = accountInfo != null ? accountInfo.getEmail() : null;
        Person target = null;

        for (Rfc822Token token : Rfc822Tokenizer.tokenize(field.getText())) {
            String email = token.getAddress();

            if (email != null) {
                Person person = peopleByEmail.get(email.toLowerCase(Locale.US));

                if (person != null && (accountEmail == null ||
                        !accountEmail.equalsIgnoreCase(person.getEmail()))) {
                    if (isAccountValidFor(person.getEmail())) {
                        return person;
                    }
                    else if (target == null) {
                        target = person;
                    }
                }
            }
        }

        return target;
    }

    /**
     * A record is valid when the CRM account uses a consumer address or the record's domain
     * differs from the account's, so records on the account's own domain are passed over. A null
     * address is never valid; without accountInfo every other address is.
     */
    private boolean isAccountValidFor(String email) {
        if (email != null) {
            final AccountInfo accountInfo = this.accountInfo;

            if (accountInfo != null) {
                final String accountEmail = accountInfo.getEmail();
                return EmailAddresses.isConsumerEmail(accountEmail) || !EmailAddresses.isSameDomain
                        (accountEmail, email);
            }
            else {
                return true;
            }
        }

        return false;
    }

    private List<EmailAccount> loadEmailAccounts() {
        return DatabaseManager.getInstance(getActivity()).getEmailAccounts();
    }

    private void applyFlightPlanStep(Step step) {
        // If the subject is empty, use the flight plan step email subject. If not empty, preserve
        // the existing subject text.
        CharSequence subjectText = subjectField.getText();

        if (subjectText == null || subjectText.length() == 0) {
            subjectField.setText(step.getContentSubject());
        }

        // Load the email body from the flight plan step content with the flight plan marker.
        bodyEditor.putText("flightplan", step.getContentBody());
    }

    private void applyTemplate(Template template) {
        // If the subject is empty, use the Salesforce template subject. If not empty, preserve the
        // existing subject text.
        CharSequence subjectText = subjectField.getText();

        if (subjectText == null || subjectText.length() == 0) {
            subjectField.setText(template.getSubject());
        }

        // Insert the Salesforce template body (HTML) into the editor.
        bodyEditor.insertHtml(template.getBody());
    }

    /**
     * Recipients are appended as raw text. Focus goes to the subject when it is empty and to the
     * body otherwise, but only when To was given.
     */
    private void loadComposeArguments() {
        String[] to = getArguments().getStringArray("extraTo");
        String[] cc = getArguments().getStringArray("extraCc");
        String[] bcc = getArguments().getStringArray("extraBcc");
        String subject = getArguments().getString("extraSubject");
        boolean hasRecipients = to != null && to.length > 0;
        boolean hasCc = cc != null && cc.length > 0;
        boolean hasBcc = bcc != null && bcc.length > 0;

        subjectField.setText(subject);

        // Add the given email addresses to each recipient field.
        if (hasRecipients) {
            for (String recipient : to) {
                toField.append(recipient);
            }

            if (subject == null || subject.length() == 0) {
                subjectField.requestFocus();
            }
            else {
                bodyEditor.requestFocus();
            }
        }

        if (hasCc) {
            for (String recipient : cc) {
                ccField.append(recipient);
            }

            ccRow.setVisibility(View.VISIBLE);
        }

        if (hasBcc) {
            for (String recipient : bcc) {
                bccField.append(recipient);
            }

            bccRow.setVisibility(View.VISIBLE);
        }

        // The reveal button hides only when both rows are already visible; otherwise it can still
        // reveal the missing one.
        if (hasCc && hasBcc) {
            recipientsRevealButton.setVisibility(View.GONE);
        }

        // The given attachments.
        if (PermissionUtils.hasWriteExternalStoragePermission(getContext())) {
            ArrayList<Uri> attachments = getArguments().getParcelableArrayList("extraAttachments");

            if (attachments != null && !attachments.isEmpty()) {
                addAttachmentUris(attachments);
            }
        }
        else {
            // The REQUEST_FILE_PERMISSION result adds the attachments once access is granted.
            PermissionUtils.requestPermissionFromFragment(this, REQUEST_FILE_PERMISSION,
                    PermissionUtils.getWriteExternalStoragePermission());
        }
    }

    /**
     * Fills To with the original's Reply-To address, or From when there is none, and stores the
     * references so the reply threads. Nothing is filled when the message is not found.
     */
    private void loadReplyMessage(boolean setAllRecipients) {
        DatabaseManager dbMgr = DatabaseManager.getInstance(getActivity());
        long accountId = getArguments().getLong("extraAccountId", -1);
        int folderType = getArguments().getInt("extraFolderType", -1);
        String uid = getArguments().getString("extraMessageUid");
        EmailMessage message;

        message = dbMgr.getEmailMessage(accountId, folderType, uid);

        if (message != null) {
            // Get the non-attachment parts.
            inlineParts = dbMgr.getInlineParts(message);

            // Cache the message parts. The download is queued if a part does not yet exist in the
            // cache.
            if (PermissionUtils.hasWriteExternalStoragePermission(getContext())) {
                // Only the inline images are cached for replies; the original's attachments are
                // not carried over.
                cacheParts(inlineParts);
            }
            else {
                PermissionUtils.requestPermissionFromFragment(this, REQUEST_FILE_PERMISSION,
                        PermissionUtils.getWriteExternalStoragePermission());
            }

            // Store the references of the original message.
            references = buildMessageIds(message);
            gmailThreadId = message.getGmailThreadId();

            // If the Reply-to address exists then use it. Otherwise, use the From address.
            MessageAddress from = message.getReplyTo();
            boolean hasAdditionalRecipients = false;

            if (from == null) {
                from = message.getFrom();
            }

            toField.addAddress(from);

            // Adds every To and Cc address of the original to Cc except the exact account address.
            // The comparison is case-sensitive, and with no account ID nothing is excluded.
            if (setAllRecipients) {
                String accountEmail = null;

                if (accountId != -1) {
                    accountEmail = dbMgr.getEmailAccount(accountId).getEmail();
                }

                List<MessageAddress> addresses = dbMgr.getAddresses(message, ADDRESS_TO);

                addresses.addAll(dbMgr.getAddresses(message, ADDRESS_CC));

                for (MessageAddress address : addresses) {
                    // Add any To or Cc recipients to the Cc field that are not the address
                    // of the user's account.
                    if (!address.getEmailAddress().equals(accountEmail)) {
                        ccField.addAddress(address);
                        hasAdditionalRecipients = true;
                    }
                }

                if (hasAdditionalRecipients) {
                    ccRow.setVisibility(View.VISIBLE);
                }
            }

            // Reply and reply-all share the reply prefix.
            String subject = formatSubject(COMPOSE_ACTION_REPLY, message.getSubject());

            subjectField.setText(subject);
            bodyEditor.requestFocus();
        }
    }

    private void loadForwardMessage() {
        DatabaseManager dbMgr = DatabaseManager.getInstance(getActivity());
        long accountId = getArguments().getLong("extraAccountId", -1);
        int folderType = getArguments().getInt("extraFolderType", -1);
        String uid = getArguments().getString("extraMessageUid");
        EmailMessage message;

        message = dbMgr.getEmailMessage(accountId, folderType, uid);

        if (message != null) {
            // Copy the original message-id to references.
            references = buildMessageIds(message);
            gmailThreadId = message.getGmailThreadId();

            // Get the attachment parts and the inline parts to be cached.
            attachmentParts = dbMgr.getAttachments(message);
            // inlineParts here also receives the attachment parts, so cacheParts downloads both
            // and adds views for the non-inline ones.
            inlineParts.addAll(attachmentParts);
            inlineParts.addAll(dbMgr.getInlineParts(message));

            // Cache the message parts. The download is queued if a part does not yet exist in the
            // cache.
            if (PermissionUtils.hasWriteExternalStoragePermission(getContext())) {
                cacheParts(inlineParts);
            }
            else {
                PermissionUtils.requestPermissionFromFragment(this, REQUEST_FILE_PERMISSION,
                        PermissionUtils.getWriteExternalStoragePermission());
            }

            String subject = formatSubject(COMPOSE_ACTION_FORWARD, message.getSubject());

            subjectField.setText(subject);
        }
    }

    private void loadDraftMessage() {
        DatabaseManager dbMgr = DatabaseManager.getInstance(getActivity());
        long accountId = getArguments().getLong("extraAccountId", -1);
        String uid = getArguments().getString("extraMessageUid");
        EmailMessage message;

        message = dbMgr.getEmailMessage(accountId, FOLDER_DRAFTS, uid);

        // A missing draft ends here with getActivity().finish(), and nothing is loaded.
        if (message == null) {
            getActivity().finish();
            return;
        }

        // A draft already carries the full reference chain, so it is copied as stored rather than
        // rebuilt with buildMessageIds.
        references = message.getReferences();
        gmailThreadId = message.getGmailThreadId();
        // gmailMessageId keys the CRM draft request below and filters the onDraftReceived results.
        gmailMessageId = message.getGmailMessageId();
        templateId = message.getTemplateId();

        String subject = message.getSubject();
        List<MessageAddress> to = dbMgr.getAddresses(message, ADDRESS_TO);
        List<MessageAddress> cc = dbMgr.getAddresses(message, ADDRESS_CC);
        List<MessageAddress> bcc = dbMgr.getAddresses(message, ADDRESS_BCC);
        boolean hasTo = to.size() > 0;
        boolean hasCc = cc.size() > 0;
        boolean hasBcc = bcc.size() > 0;

        attachmentParts = dbMgr.getAttachments(message);
        inlineParts.addAll(attachmentParts);
        inlineParts.addAll(dbMgr.getInlineParts(message));

        // Cache the message parts. The download is queued if a part does not yet exist in the
        // cache.
        if (PermissionUtils.hasWriteExternalStoragePermission(getContext())) {
            cacheParts(inlineParts);
        }
        else {
            PermissionUtils.requestPermissionFromFragment(this, REQUEST_FILE_PERMISSION,
                    PermissionUtils.getWriteExternalStoragePermission());
        }

        subjectField.setText(subject);

        if (hasTo) {
            for (MessageAddress address : to) {
                toField.addAddress(address);
            }

            if (subject == null || subject.length() == 0) {
                subjectField.requestFocus();
            }
            else {
                bodyEditor.requestFocus();
            }
        }

        if (hasCc) {
            for (MessageAddress address : cc) {
                ccField.addAddress(address);
            }

            ccRow.setVisibility(View.VISIBLE);
        }

        if (hasBcc) {
            for (MessageAddress address : bcc) {
                bccField.addAddress(address);
            }
            bccRow.setVisibility(View.VISIBLE);
        }

        if (hasCc && hasBcc) {
            recipientsRevealButton.setVisibility(View.GONE);
        }

        // Request the CRM draft data for the Gmail message ID.
        CrmServiceTask.fetchDraft(getContext(), gmailMessageId);
    }

    /**
     * Build the list of messages ids created from the original messages references and its
     * message-id.
     *
     * @param message An EmailMessage object.
     * @return A string with the 'references' IDs followed by the message-id.
     */
    private String buildMessageIds(EmailMessage message) {
        // Example: references "<r1> <r2>" and message-id "<m3>" give "<r1> <r2> <m3>". With no
        // references only the message-id is returned, and a null message gives an empty string.
        StringBuilder sb = new StringBuilder();

        if (message != null) {
            if (message.getReferences() != null) {
                sb.append(message.getReferences());
                sb.append(" ");
            }

            sb.append(message.getMessageId());
        }

        return sb.toString();
    }

    private String appendAttachmentLinks(String body) {
        // Adds two breaks, then for each cloud file two more breaks and a link labelled with the
        // file name.
        StringBuffer buf = new StringBuffer(body);
        buf.append("<br><br>");

        for (CloudFile file : cloudFiles) {
            buf.append(String.format("<br><br><a href=\"%s\">%s</a>", file.getShareLink(),
                    file.getName()));
        }
        return  buf.toString();
    }

    /**
     * Build the quoted message to be appended to the reply, reply all, and forward message types.
     *
     * @param composeMode REPLY, REPLY_ALL, or FORWARD
     * @param accountId   The ID of the email account.
     * @param folderType  The folder of the message.
     * @param uid         The UID string of the message.
     * @return The quoted HTML text, or an empty string if the message is not found.
     */
    private String buildQuotedBody(int composeMode, long accountId, int folderType, String uid) {
        StringBuilder body = new StringBuilder();
        DatabaseManager dbMgr = DatabaseManager.getInstance(getActivity());
        EmailMessage message;

        // Get the message text.
        message = dbMgr.getEmailMessage(accountId, folderType, uid);

        if (message != null) {
            Date sentDate = message.getSentDate();
            String msgText = dbMgr.getEmailMessageText(message);

            // Strip the line breaks.
            msgText = msgText.replace("\r\n", "");

            // Files must be used in place of CID values for this to work.
            msgText = inlineImagesToFiles(msgText, message);

            // Get 'From' address since all compose modes include it.
            MessageAddress from = message.getFrom();
            // Formatted in the default locale and time zone as abbreviated month, day, year, then
            // 12-hour time with an AM/PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy 'at' hh:mm aa");

            // A reply quotes one attribution line followed by the original in a blockquote. A
            // forward lists From, Date, Subject, To and, when present, CC before the original.
            if (composeMode == COMPOSE_ACTION_REPLY || composeMode == COMPOSE_ACTION_REPLY_ALL) {
                body.append(String.format("On %s, \"%s\" &lt%s&gt wrote:",
                        sdf.format(sentDate), htmlEncode(from.getPersonalName()),
                        htmlEncode(from.getEmailAddress())));
                body.append("<blockquote>");
                body.append(msgText);
                body.append("</blockquote>");
            }
            else if (composeMode == COMPOSE_ACTION_FORWARD) {
                List<MessageAddress> toList = dbMgr.getAddresses(message, ADDRESS_TO);
                List<MessageAddress> ccList = dbMgr.getAddresses(message, ADDRESS_CC);

                body.append("Begin forwarded message:");
                body.append("<br>");
                body.append("<blockquote>");
                body.append(String.format("From: %s &lt%s&gt",
                        htmlEncode(from.getPersonalName()), htmlEncode(from.getEmailAddress())));
                body.append("<br>");
                body.append(String.format("Date: %s", sdf.format(sentDate)));
                body.append("<br>");
                body.append("Subject: ");

                if (message.getSubject() != null) {
                    body.append(htmlEncode(message.getSubject()));
                }

                body.append("<br>");
                body.append(String.format("To: %s", formatAddresses(toList)));
                body.append("<br>");

                if (ccList.size() > 0) {
                    body.append(String.format("CC: %s", formatAddresses(ccList)));
                }

                body.append("<br>");
                body.append("<br>");
                body.append("<br>");
                body.append(msgText);
                body.append("</blockquote>");
            }
        }

        return body.toString();
    }

    /**
     * Returns a comma delimited string with the addresses formatted in the form
     * "Full Name &lt<email@address>&gt".
     *
     * @param messageAddressList A list of MessageAddress objects.
     * @return A comma delimited string of addresses in the format described above.
     */
    private String formatAddresses(List<MessageAddress> messageAddressList) {
        StringBuilder sb = new StringBuilder();

        for (MessageAddress address : messageAddressList) {
            if (address.getPersonalName() != null) {
                sb.append(String.format("%s &lt%s&gt",
                        htmlEncode(address.getPersonalName()), htmlEncode(address.getEmailAddress())));
            }
            else {
                sb.append(htmlEncode(address.getEmailAddress()));
            }

            sb.append(", ");
        }

        // Delete the trailing comma and space.
        if (sb.length() > 2) {
            // Example: two addresses build "a, b, ", and cutting the last two characters gives "a,
            // b". An empty list stays empty.
            sb.delete(sb.length() - 2, sb.length());
        }

        return sb.toString();
    }

    /**
     * Encodes plain text for insertion into the HTML body.
     */
    private static String htmlEncode(String value) {
        return value != null ? TextUtils.htmlEncode(value) : null;
    }

    /**
     * Opens and closes a stream only to prove the URI is readable now. An IOException or a null
     * stream means the URI is skipped.
     */
    private boolean canOpenUri(Uri uri) {
        try {
            InputStream is = getContext().getContentResolver().openInputStream(uri);

            if (is != null) {
                is.close();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Launch the camera, requesting the storage permission first if it has not been granted.
     */
    private void startCamera() {
        // Without an app that handles the capture intent, the menu item does nothing.
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");

        // Only launch the camera application if the camera app is available.
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Only request permission if it has not already been granted.
            if (PermissionUtils.hasWriteExternalStoragePermission(getActivity())) {
                launchCamera();
            }
            else {
                PermissionUtils.requestPermissionFromFragment(this, REQUEST_CAMERA_PERMISSION,
                        PermissionUtils.getWriteExternalStoragePermission());
            }
        }
    }

    private void launchCamera() {
        File imageFile = null;

        try {
            imageFile = createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (imageFile != null) {
            // The authority must be the one the FileProvider is declared with, or getUriForFile
            // throws.
            cameraUri = FileProvider.getUriForFile(getActivity(), "com.garnelin.cirrusinsight.fileprovider", imageFile);
            cameraFile = imageFile;

            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");

            // "output" is the MediaStore.EXTRA_OUTPUT key. The camera writes the full image to
            // cameraUri, which the REQUEST_TAKE_PHOTO result reads back.
            cameraIntent.putExtra("output", cameraUri);
            startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;

        // createTempFile inserts random digits between prefix and suffix, so two photos taken in
        // the same second still get distinct names. A null external directory falls back to the
        // default temp directory.
        return File.createTempFile(imageFileName, ".jpg", getActivity().getExternalFilesDir(null));
    }

    /**
     * Handle the activity result after returning from the attachment picker.
     *
     * @param data The result Intent.
     */
    private void handleClipData(Intent data) {
        // Multiple selections arrive as ClipData instead of in getData().
        ClipData clipData = data.getClipData();

        if (clipData != null) {
            int count = clipData.getItemCount();
            Uri[] uris = new Uri[count];

            for (int i = 0; i < count; ++i) {
                uris[i] = clipData.getItemAt(i).getUri();

                // takePersistableUriPermission accepts only the read and write grant flags, so
                // every other flag is masked out.
                int modeFlags = (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) |
                        (data.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                getContext().getContentResolver().takePersistableUriPermission(uris[i], modeFlags);
            }

            addUriAttachments(uris);
        }
    }

    private void scrollToField(RecipientEditTextView field) {
        // Example: a bottom of 400 px, a chip height of 64 and a bottom padding of 8 scroll to y =
        // 400 − 64 − 16 = 320, bringing the field's last chip row into view.
        scrollView.smoothScrollTo(0, field.getBottom() - (int)field.getChipHeight() -
                field.getPaddingBottom() * 2);
    }

    private void requestEditorText(final int requestType) {
        bodyEditor.requestText(requestType);
    }

    private void sendAtsRequest() {
        // The meeting request needs exactly one valid To address; validateRecipients shows the
        // reason when there is not.
        if (validateRecipients() && selectedAccount != null) {
            // Rfc822Token.toString() renders the sender as the name followed by the address in
            // angle brackets.
            Rfc822Token senderToken = new Rfc822Token(selectedAccount.getName(),
                    selectedAccount.getEmail(), null);
            host.onBookMeeting(senderToken.toString(), toField.getText().toString());
        }
    }

    private void pickAttachment() {
        startActivityForResult(createGetContentIntent(), REQUEST_SELECT_ATTACHMENT);
    }

    private Intent createGetContentIntent() {
        // Allow the user to select any kind of openable data
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);

        // EXTRA_LOCAL_ONLY asks for content already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // Multiple selection exists from API 18; on older versions only one item can come back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // From API 19 ACTION_OPEN_DOCUMENT is used, because only its grants can be made
        // persistable by takePersistableUriPermission in the result handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }

        return intent;
    }

    /**
     * Runs only while no URI attachment exists, so a second call from the permission result or
     * after recreation does not add the same files twice. The work is posted because
     * createAttachmentView divides the container's width, which is 0 before layout.
     */
    private void addAttachmentUris(final List<Uri> attachments) {
        // Add the attachments only if they have not already been added.
        if (attachmentUris.isEmpty()) {
            attachmentsContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (attachments != null) {
                        addUriAttachments(attachments.toArray(new Uri[attachments.size()]));
                        dirty = true;
                    }
                }
            });
        }
    }

    /**
     * Add the given attachments by their URI values.
     *
     * @param uris One or more Uri values.
     */
    private void addUriAttachments(final Uri... uris) {
        // Run on the UI thread because this is also reached from the media scanner callback, which
        // does not arrive on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Uri uri : uris) {
                    // Unreadable URIs are dropped without a message.
                    if (canOpenUri(uri)) {
                        // Track for later when the view is restored.
                        if (!attachmentUris.contains(uri)) {
                            attachmentUris.add(uri);
                        }

                        // Create and add the file attachment view.
                        View fileView = createUriAttachmentView(uri);

                        // A view is added on every call, even for a URI already listed, because
                        // onActivityCreated passes the listed URIs back to rebuild their views
                        // after recreation.
                        attachmentsContainer.addView(fileView);
                        fileView.post(new UriPreviewRunnable(fileView, uri));
                    }
                }
            }
        });
    }

    /**
     * Add views for the given cloud files.
     *
     * @param files A list containing one or more CloudFile objects.
     */
    private void addCloudAttachments(List<CloudFile> files) {
        for (CloudFile file : files) {
            View fileView = createCloudAttachmentView(file);
            attachmentsContainer.addView(fileView);
            fileView.post(new CloudPreviewRunnable(fileView, file));
        }
    }

    /**
     * Inflate an attachment view for the given URI.
     *
     * @param uri A URI value.
     * @return A ViewGroup containing attachment views.
     */
    private ViewGroup createUriAttachmentView(Uri uri) {
        final ViewGroup fileView = createAttachmentView(attachmentsContainer);
        TextView fileNameText = (TextView)fileView.findViewById(R.id.fileName);
        TextView fileSizeText = (TextView)fileView.findViewById(R.id.fileSize);
        final View removeView = fileView.findViewById(R.id.fileRemove);
        AttachmentInfo attachmentInfo = getUriInfo(uri);

        if (attachmentInfo != null) {
            fileNameText.setText(attachmentInfo.getName());
            fileSizeText.setText(attachmentInfo.getSizeText());
            // Also stores a copy in AttachmentCache under the display name.
            AttachmentCache.getInstance(getActivity()).saveToCache(uri, attachmentInfo.getName());
        }

        // The tag holds the URI so the remove handler drops the same entry from attachmentUris.
        fileView.setTag(uri);
        removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dirty = true;
                attachmentsContainer.removeView(fileView);
                attachmentUris.remove((Uri)fileView.getTag());
            }
        });

        return fileView;
    }

    /**
     * Create a Cloud attachment view for the given file.
     *
     * @param cloudFile A CloudFile object.
     * @return A view that represents the attachment's file information.
     */
    private ViewGroup createCloudAttachmentView(CloudFile cloudFile) {
        final ViewGroup fileView = createAttachmentView(attachmentsContainer);
        TextView fileNameText = (TextView)fileView.findViewById(R.id.fileName);
        TextView fileSizeText = (TextView)fileView.findViewById(R.id.fileSize);
        final View removeView = fileView.findViewById(R.id.fileRemove);

        fileNameText.setText(cloudFile.getName());
        fileSizeText.setText(cloudFile.getServiceName());
        fileView.setTag(cloudFile);
        removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dirty = true;
                attachmentsContainer.removeView(fileView);
                cloudFiles.remove((CloudFile)fileView.getTag());
            }
        });
        return fileView;
    }

    /**
     * Create a view for a file attachment.
     *
     * @param file A File object.
     * @param name The name to display for the file.
     * @return A ViewGroup to be added as a child view.
     */
    private ViewGroup createFileAttachmentView(File file, String name) {
        final ViewGroup fileView = createAttachmentView(attachmentsContainer);
        TextView fileNameText = (TextView)fileView.findViewById(R.id.fileName);
        TextView fileSizeText = (TextView)fileView.findViewById(R.id.fileSize);
        final View removeView = fileView.findViewById(R.id.fileRemove);
        AttachmentInfo attachmentInfo = getFileInfo(file);

        if (attachmentInfo != null) {
            fileNameText.setText(name);
            fileSizeText.setText(attachmentInfo.getSizeText());
        }

        // The tag is the absolute path. removeAttachmentView and refreshAttachmentView find this
        // view by it, and the remove handler matches attachment parts by the same path.
        fileView.setTag(file.getAbsolutePath());
        removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dirty = true;
                attachmentsContainer.removeView(fileView);

                // Remove the corresponding attachment part from the list.
                String filePath = (String)fileView.getTag();
                int index = 0;

                // Removes the first part whose file path equals the tag. buildMessage copies
                // attachmentParts, so a part left here would still be sent.
                while (index < attachmentParts.size() &&
                        !attachmentParts.get(index).getFilePath().equals(filePath)) {
                    ++index;
                }

                if (index < attachmentParts.size()) {
                    attachmentParts.remove(index);
                }
            }
        });

        return fileView;
    }

    private static ViewGroup createAttachmentView(ViewGroup parent) {
        // Example: a 900 px wide container with 3 columns and 8 px margins on each side gives
        // items 900 / 3 − 16 = 284 px wide.
        int gridColCount = parent.getResources().getInteger(R.integer.attachment_columns);
        int viewWidth = parent.getWidth() / gridColCount;
        ViewGroup attachment = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(
                R.layout.message_compose_attachment_item, parent, false);
        // The cast holds only while attachmentsContainer is a GridLayout, since inflating against
        // the parent gives the item the parent's layout params type.
        GridLayout.LayoutParams params = (GridLayout.LayoutParams)attachment.getLayoutParams();

        params.width = viewWidth;
        params.width -= params.leftMargin + params.rightMargin;

        attachment.setLayoutParams(params);
        return attachment;
    }

    private void removeAttachmentView(File file) {
        int childCount = attachmentsContainer.getChildCount();

        // Removes only the first view with this path.
        for (int index = 0; index < childCount; ++index) {
            View child = attachmentsContainer.getChildAt(index);
            Object tag = child.getTag();

            if (tag instanceof String && tag.equals(file.getAbsolutePath())) {
                attachmentsContainer.removeView(child);
                break;
            }
        }
    }

    /**
     * Reload the file size value of the attachment.
     *
     * @param file A File object.
     */
    private void refreshAttachmentView(File file) {
        int childCount = attachmentsContainer.getChildCount();

        // Every view with this path is refreshed, and its preview is posted again so a finished
        // image download can now be decoded.
        for (int index = 0; index < childCount; ++index) {
            View child = attachmentsContainer.getChildAt(index);
            Object tag = child.getTag();

            if (tag instanceof String && tag.equals(file.getAbsolutePath())) {
                TextView fileSizeText = (TextView)child.findViewById(R.id.fileSize);
                AttachmentInfo attachmentInfo = getFileInfo(file);

                if (attachmentInfo != null) {
                    fileSizeText.setText(attachmentInfo.getSizeText());
                }

                child.post(new PartPreviewRunnable(child, file));
            }
        }
    }

    /**
     * Return the attachment's file information from the content provider. Results are cached by
     * the URI string.
     *
     * @param uri The Uri.
     * @return A AttachmentInfo data structure, or null if the information is not available.
     */
    private AttachmentInfo getUriInfo(Uri uri) {
        // Only a successfully read row is cached; a failed query is tried again on the next call.
        String uriKey = uri.toString();
        AttachmentInfo attachmentInfo = fileInfoCache.get(uriKey);

        if (attachmentInfo == null) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String displayName = cursor.getString(cursor.getColumnIndex
                                ("_display_name"));
                        int nameIndex = cursor.getColumnIndex("_size");
                        // −1 means the provider gave no size. buildMessage skips URIs whose size
                        // is not positive, so such files are not attached.
                        long size = -1;

                        if (!cursor.isNull(nameIndex)) {
                            size = cursor.getInt(nameIndex);
                        }

                        attachmentInfo = new AttachmentInfo(getContext(), displayName, size);
                        fileInfoCache.put(uriKey, attachmentInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }

        return attachmentInfo;
    }

    private AttachmentInfo getFileInfo(File file) {
        String filePath = file.toString();
        AttachmentInfo attachmentInfo = fileInfoCache.get(filePath);

        // Get new file info if not found or file size changed.
        if (attachmentInfo == null || attachmentInfo.getSize() < file.length()) {
            // Refreshed when the file has grown, as happens during a download. A view made before
            // the download, when length() is still 0, shows the real size after onPartSaved.
            attachmentInfo = new AttachmentInfo(getContext(), file.getName(), file.length());
            fileInfoCache.put(filePath, attachmentInfo);
        }

        return attachmentInfo;
    }

    // Warnings.

    private void warnEmptySubject() {
        if (subjectField.getText().length() == 0) {
            pendingWarnings.add(getString(R.string.warn_empty_subject));
        }
    }

    private int validateField(RecipientEditTextView field) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(field.getText().toString());

        for (Rfc822Token token : tokens) {
            String address = token.getAddress();

            if (!isValidEmail(address)) {
                pendingWarnings.add(getString(R.string.warn_invalid_email, address));
            }
        }

        return tokens.length;
    }

    private boolean isValidEmail(String email) {
        return emailPattern.matcher(email).find();
    }

    /**
     * Used only for meeting booking: To must hold exactly one valid address, and Cc and Bcc are
     * not checked.
     */
    private boolean validateRecipients() {
        CharSequence field = toField.getText();

        if (field.length() == 0) {
            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.a2_title)
                    .setMessage(R.string.warn_no_participants)
                    .setPositiveButton(R.string.button_okay, null)
                    .create();

            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
            return false;
        }

        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(field);

        if (tokens.length > 1) {
            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.a2_title)
                    .setMessage(R.string.warn_multiple_participants)
                    .setPositiveButton(R.string.button_okay, null)
                    .create();

            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
            return false;
        }

        if (tokens.length > 0) {
            String recipient = tokens[0].getAddress();

            if (!isValidEmail(recipient)) {
                AlertDialog dlg = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_invalid_address)
                        .setMessage(getString(R.string.warn_invalid_participant_email, recipient))
                        .setPositiveButton(R.string.button_okay, null)
                        .create();

                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
                return false;
            }
        }

        return true;
    }

    private boolean checkHasRecipients() {
        // Raw text length, so any text at all counts, valid or not; validateField warns about bad
        // addresses afterwards.
        int len = toField.getText().length() +
                ccField.getText().length() +
                bccField.getText().length();

        if (len == 0) {
            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.warn_no_recipients)
                    .setPositiveButton(R.string.button_okay, null)
                    .create();

            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
            return false;
        }

        return true;
    }

    private boolean checkFlightPlanRecipient() {
        String targetPersonId = flightInfo.getPersonId();

        // Check the To, Cc, and Bcc fields for a match.
        boolean hasMatch = fieldContainsPerson(targetPersonId, toField);
        String targetEmail = null;

        if (!hasMatch) {
            hasMatch = fieldContainsPerson(targetPersonId, ccField);

            if (!hasMatch) {
                hasMatch = fieldContainsPerson(targetPersonId, bccField);
            }
        }

        // If no match found, look up the target's email.
        if (!hasMatch) {
            // The last record with the target ID supplies the address named in the dialog. It
            // stays null when that record is not in peopleByEmail.
            for (Person person : peopleByEmail.values()) {
                if (targetPersonId.equals(person.getRecordId())) {
                    targetEmail = person.getEmail();
                }
            }

            MessageDialogFragment.newButtonDialog(null,
                    getString(R.string.dialog_flight_plan_missing_recipient, targetEmail),
                    getString(R.string.button_okay), null, null).show(getFragmentManager(), null);
        }

        return hasMatch;
    }

    /**
     * Flight plans need the sender to be the CRM account's Google ID. Without accountInfo this
     * returns false and shows nothing.
     */
    private boolean checkPrimaryAccount() {
        final AccountInfo accountInfo = this.accountInfo;

        if (accountInfo != null) {
            final String primaryId = accountInfo.getGoogleId();
            final String message;

            // The comparison is exact and case-sensitive.
            if (selectedAccount.getEmail().equals(primaryId)) {
                return true;
            }

            // The dialog depends on the case: there is no primary ID at all, the primary ID is one
            // of the loaded email accounts so the user can switch to it, or it is not one of them.
            if (primaryId == null) {
                message = getString(R.string.dialog_flight_plans_no_primary_id);
            }
            else if (isPrimaryGoogleId(primaryId)) {
                message = getString(R.string.error_select_primary_google_id, primaryId);
            }
            else {
                message = getString(R.string.error_missing_primary_google_id, primaryId);
            }

            MessageDialogFragment.newButtonDialog(null, message, getString(R.string.button_okay),
                    null, null).show(getFragmentManager(), null);
        }

        return false;
    }

    private boolean isPrimaryGoogleId(String id) {
        if (id != null) {
            // See if the ID matches any of the user's accounts.
            for (EmailAccount account : emailAccounts) {
                if (id.equals(account.getEmail())) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isAssistantToSupported() {
        if (selectedAccount != null) {
            return Platform.isValid(selectedAccount.getPlatform(), Platform.getAssistantToPlatforms());
        } else {
            log("no selected email account");
            return  false;
        }
    }

    private Drawable tintIcon(Drawable drawable) {
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(getContext(),
                R.color.action_icon));
        return drawable;
    }

    private void setTemplateActivated(boolean activated) {
        if (templateButton != null) {
            templateButton.setActivated(activated);
        }
    }

    private void setFlightPlanActivated(boolean activated) {
        if (flightPlanButton != null) {
            flightPlanButton.setActivated(activated);
        }
    }

    private void setSalesforceActivated(boolean activated) {
        if (salesforceButton != null) {
            salesforceButton.setActivated(activated);
        }
    }

    /**
     * Add an image with the tracking GUID to the end of the HTML body. If org opens are blocked
     * then the org ID is included in the URL.
     */
    private void addTrackingPixel() {
        if (accountInfo != null) {
            // A fresh GUID per call. buildMessage stores it on the message, and finishSend uses it
            // for link tracking.
            trackingGuid = UUID.randomUUID().toString();

            String userId = accountInfo.getUserId();
            String trackingUrl = CrmHelper.buildTrackingUrl(getActivity(), trackingGuid, userId);

            // The org ID is added as an extra query parameter only when org opens are blocked.
            if (blockOrgOpens) {
                trackingUrl += String.format("&orgid=%s", accountInfo.getOrgId());
            }

            // A 1×1 hidden image at the end of the body. It is inserted before the editor text is
            // requested, so it is part of the sent HTML.
            String image = String.format("<img src=\"%s\" width=\"1\" height=\"1\" "
                    + "border=\"0\" style=\"visibility: hidden;\">", trackingUrl);

            bodyEditor.appendHtml(image);
        }
    }

    /**
     * Scan the HTML body and search for anchor tags. Each link is replaced by a tracked
     * redirect link.
     *
     * @param body HTML-formatted body text.
     * @return Updated HTML body string with wrapped tracked email links.
     */
    private String addTrackingToLinks(String guid, String body) {
        // Parse the HTML body to find anchors and update each link.
        Document doc = Jsoup.parse(body);
        // "abs:href" resolves against the document's base URI. The body is parsed without one, so
        // relative links come back empty and keep their original href.
        ArrayList<Element> links = doc.select("a[href]");
        int size = links.size();
        Map<String, Integer> urls = new HashMap<>(size);
        JSONArray jsonLinks = new JSONArray();

        for (Element link : links) {
            String value = link.attr("abs:href");
            String label = link.text();

            if (!value.isEmpty()) {
                try {
                    URL url = new URL(value);

                    if (shouldTrackLink(url, label)) {
                        log("Create tracked link: " + value);

                        String linkId = CrmHelper.toTrackingKey(url);
                        String encodedLink = CrmHelper.buildLinkUrl(getActivity(), guid, linkId);
                        // Repeated targets get a counter suffix. Example: the same link three
                        // times becomes the plain tracked URL, then that URL with 1 appended, then
                        // with 2.
                        Integer occurrences = urls.get(encodedLink);

                        if (occurrences == null) {
                            // Track the URL's occurrences.
                            urls.put(encodedLink, 1);
                        }
                        else {
                            // Make repeated links unique.
                            urls.put(encodedLink, occurrences + 1);
                            encodedLink += occurrences;
                        }

                        link.attr("href", encodedLink);

                        // Add the link to the collection.
                        try {
                            JSONObject linkObject = new JSONObject();

                            linkObject.put("href", value);
                            linkObject.put("text", label);
                            linkObject.put("link_id", linkId);
                            jsonLinks.put(linkObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CrashReporter.logException(e);
                        }
                    }
                    else {
                        log("Do not create tracked link: " + value);
                    }
                } catch (MalformedURLException e) {
                    CrashReporter.logMessage(Log.ERROR, logTag, "Unable to create tracked link: " +
                            link.outerHtml());
                    CrashReporter.logException(e);
                }
            }
        }

        // Save the link metadata to the database.
        EmailTrackedLinks trackedLinks = new EmailTrackedLinks();

        // One record per message, saved even when no link was tracked.
        trackedLinks.setGuid(trackingGuid);
        trackedLinks.setLinks(jsonLinks);
        DatabaseManager.getInstance(getActivity()).createEmailTrackedLinks(trackedLinks);
        // doc.toString() returns the whole parsed document, so the body comes back wrapped in
        // html, head and body elements.
        return doc.toString();
    }

    /**
     * A link is not tracked if its host is a meeting scheduler host or its label matches the
     * link target.
     *
     * @param url   A URL.
     * @param label The link label.
     * @return True if the link should be tracked. False if the link should NOT be tracked.
     */
    private boolean shouldTrackLink(URL url, String label) {
        // Host comparison is exact, so a subdomain of a listed host is still tracked.
        return !assistantHosts.contains(url.getHost()) && !matchesLabel(url, label);
    }

    /**
     * Return true if the label matches the domain or URL of the link.
     *
     * @param url   A URL.
     * @param label The link label to match.
     * @return True if the label matches. False otherwise.
     */
    private boolean matchesLabel(URL url, String label) {
        String host = url.getHost();

        return label.equalsIgnoreCase(host) || label.equalsIgnoreCase(url.toString()) ||
                label.equalsIgnoreCase(host + url.getPath()) ||
                label.equalsIgnoreCase(String.format("%s://%s", url.getProtocol(), host));
    }

    /**
     * Shows the first queued warning. Send anyway re-enters this method for the next one, Cancel
     * drops them all, and only an empty list reaches the send.
     */
    private void checkWarningsAndSend() {
        if (!pendingWarnings.isEmpty()) {
            String warning = pendingWarnings.get(0);
            pendingWarnings.remove(0);
            new AlertDialog.Builder(getActivity())
                    .setMessage(warning)
                    .setPositiveButton(R.string.button_send_anyway, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            checkWarningsAndSend();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            pendingWarnings.clear();
                        }
                    })
                    .create().show();
        }
        else {
            // The pixel goes into the editor before its text is requested, so EDITOR_REQUEST_SEND
            // returns HTML that contains it.
            if (trackingEnabled) {
                addTrackingPixel();
            }

            requestEditorText(EDITOR_REQUEST_SEND);
        }
    }

    /**
     * Order: flight plan checks, then at least one recipient, then warnings for invalid addresses
     * and an empty subject.
     */
    private void attemptSend() {
        // Hide keyboard prior to displaying warnings.
        KeyboardHelper.hideKeyboard(getActivity(), getView());

        if (flightInfo != null) {
            // Flight Plans require that the selected account matches the primary ID.
            if (!checkPrimaryAccount()) {
                return;
            }

            // The Flight Plan's person must be one of the recipients.
            if (!checkFlightPlanRecipient()) {
                return;
            }
        }

        if (checkHasRecipients()) {
            // Check field contents as well.
            validateField(toField);
            validateField(ccField);
            validateField(bccField);
            warnEmptySubject();
            checkWarningsAndSend();
        }
    }

    /**
     * Start an Intent to send the message.
     *
     * @param context The context used by the receiver.
     * @param message The message to be sent.
     */
    private void sendMessage(Context context, EmailMessage message) {
        finishSend(context, message, false);
    }

    /**
     * Performs final operations before sending the message.
     *
     * @param context         The context used by the receiver.
     * @param message         The message to be sent.
     * @param atsLoggedAction True if the message was logged to the CRM.
     */
    private void finishSend(final Context context, EmailMessage message, boolean atsLoggedAction) {
        // Add tracking to linked URLs as needed.
        MessageSinglePart part = message.getBody();
        String body = part.getHtmlText();

        // Links are rewritten only when the pixel was added and link tracking is enabled.
        if (trackingGuid != null && trackingLinksEnabled) {
            body = addTrackingToLinks(trackingGuid, body);
        }

        // Put the updated message back into the database and schedule the message to be sent.
        part.setHtmlText(body);
        DatabaseManager.getInstance(getActivity()).updateMessageSinglePart(part);
        // atsLoggedAction is true only on the path where the CRM log succeeded.
        MailTask.syncEmailOptions(context, selectedAccount.getId(), message.getId(), atsLoggedAction);

        // After an edited draft is sent, the drafts folder is fetched again for the original UID.
        if (composeMode == COMPOSE_ACTION_DRAFT) {
            long accountId = selectedAccount.getId();
            String draftUid = getArguments().getString("extraMessageUid");

            MailTask.fetchFolderMessages(context, accountId, FOLDER_DRAFTS, draftUid);
        }

        // Closes the compose fragment.
        host.onMessageSent();
        // Cleared last so onDestroy does not also save the sent message as a draft.
        dirty = false;
    }

    private void saveDraftOrFinish(Context context, EmailMessage message) {
        // A CRM draft is updated through the CRM. Otherwise the message goes to the mail drafts
        // folder, preceded by a new CRM draft when a flight plan is attached.
        if (draft != null) {
            // Update the CRM draft.
            CrmServiceTask.updateDraft(getContext(), gmailMessageId, draft);

            // Save the draft message.
            CrmServiceTask.saveDraftMessage(getContext(), draft.getAccountId(), draft.getDraftId(),
                    message.getId());
        }
        else {
            if (flightInfo != null) {
                // Save a new Draft object holding the Flight Plan data.
                Draft draft = Draft.createWithGuid(UUID.randomUUID().toString());

                draft.setPendingFlightPlanId(flightInfo.getFlightPlanId());
                draft.setWhoId(flightInfo.getPersonId());
                draft.setWhatId(logEmailInfo.getWhatId());
                draft.setSetDefaultWhat(logEmailInfo.isSetDefaultWhat());
                draft.setTemplateId(flightInfo.getTemplateId());
                draft.setSubject(logEmailInfo.getSubject());

                // Save the pending flight ID association.
                CrmDatabaseManager.getInstance(getContext()).updateDraft(draft);
                // The draft GUID on the message links the stored message to the flight plan data.
                message.setDraftGuid(draft.getDraftGuid());
                DatabaseManager.getInstance(getContext()).updateEmailMessage(message);
            }

            // Save the draft message to the drafts folder.
            long accountId = selectedAccount.getId();

            MailTask.saveDraft(context, accountId, FOLDER_DRAFTS, message.getId());

            // Get the original draft UID.
            String draftUid = getArguments().getString("extraMessageUid");

            MailTask.fetchFolderMessages(context, accountId, FOLDER_DRAFTS, draftUid);
        }

        host.onDraftSaved();
        dirty = false;
    }

    /**
     * This callback from the new record dialog starts the new record activity for the chosen
     * record type.
     *
     * @param recordType The selected record type.
     * @param name       The name to be used to create the new record
     * @param email      The email address to be used to create the new record
     */
    @Override
    public void onTypeChosen(String recordType, String name, String email) {
        Intent intent = new Intent(getActivity(), CrmRecordActivity.class);

        intent.putExtra("extraMode", 1);
        intent.putExtra("extraRecordType", recordType);
        intent.putExtra("extraName", name);
        intent.putExtra("extraEmail", email);
        startActivityForResult(intent, REQUEST_NEW_RECORD);
        // Remembered so the REQUEST_NEW_RECORD result can look this address up again and mark it
        // as a CRM record.
        lastRecordEmail = email;
    }

    // Event handlers

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, editor events no longer reach this fragment.
        bodyEditor.setEditorCallback(null);
    }

    /**
     * Returns true if the message has changed. For drafts the recipients are also compared with
     * the saved draft.
     */
    public boolean hasChanges() {
        // For drafts a recipient difference from the stored draft counts as a change even when
        // dirty is false.
        if (composeMode == COMPOSE_ACTION_DRAFT) {
            DatabaseManager dbMgr = DatabaseManager.getInstance(getActivity());
            EmailMessage message = dbMgr.getEmailMessage(selectedAccount.getId(), FOLDER_DRAFTS,
                    getArguments().getString("extraMessageUid"));
            List<MessageAddress> to = DatabaseManager.getInstance(getActivity()).getAddresses(message, ADDRESS_TO);

            if (hasRecipientChanges(toField, to)) {
                return true;
            }

            List<MessageAddress> cc = dbMgr.getAddresses(message, ADDRESS_CC);

            if (hasRecipientChanges(ccField, cc)) {
                return true;
            }

            List<MessageAddress> bcc = dbMgr.getAddresses(message, ADDRESS_BCC);

            if (hasRecipientChanges(bccField, bcc)) {
                return true;
            }
        }

        return dirty;
    }

    /**
     * Returns true if the recipients in the field differ from the given addresses. Matched
     * addresses are removed from the list.
     */
    private boolean hasRecipientChanges(RecipientEditTextView field, List<MessageAddress> addresses) {
        // Each token consumes one matching address, so duplicates count. Example: field A, B
        // against stored A is a change because B is unmatched; field A, B against stored A, B, C
        // is a change because C is left over. The comparison is case-sensitive, and the list
        // passed in is emptied as matches are found, so it must be a fresh copy.
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(field.getText().toString())) {
            int size = addresses.size();
            boolean found = false;

            for (int i = 0; i < size; ++i) {
                if (addresses.get(i).getEmailAddress().equals(token.getAddress())) {
                    addresses.remove(i);
                    found = true;
                    break;
                }
            }

            if (!found) {
                return true;
            }
        }

        return !addresses.isEmpty();
    }

    @Override
    public void onPageLoaded(RichTextEditorView editor) {
        bodyEditor.setHint(getString(R.string.compose_message));

        // Restore the previous text.
        if (editorText != null) {
            // Restores the text kept across recreation; nothing is loaded again.
            bodyEditor.setText(editorText);
            return;
        }

        if (composeMode == COMPOSE_ACTION_DRAFT) {
            DatabaseManager dbMgr = DatabaseManager.getInstance(getActivity());
            EmailMessage message = dbMgr.getEmailMessage(selectedAccount.getId(), FOLDER_DRAFTS,
                    getArguments().getString("extraMessageUid"));

            // CRLF pairs become <br>, and backslashes become the &#92; entity before the text goes
            // into the editor.
            bodyEditor.setText(dbMgr.getEmailMessageText(message).replaceAll("\\r\\n", "<br>")
                    .replace("\\", "&#92;"));
        }
        else {
            String body = getArguments().getString("extraBody");

            if (body != null) {
                // Plain text from the arguments: both LF and CRLF line ends become <br>.
                bodyEditor.setText(body.replaceAll("\\r?\\n", "<br>"));
            }

            bodyEditor.setSignature(getSignature(selectedAccount));

            // Append the quoted original message.
            if (composeMode != COMPOSE_ACTION_COMPOSE) {
                long accountId = selectedAccount.getId();
                int folderType = getArguments().getInt("extraFolderType", -1);
                String uid = getArguments().getString("extraMessageUid");
                String quotedBody = buildQuotedBody(composeMode, accountId, folderType, uid);

                // Three breaks separate the reply area from the quoted original.
                bodyEditor.appendLineBreak();
                bodyEditor.appendLineBreak();
                bodyEditor.appendLineBreak();
                bodyEditor.appendHtml(quotedBody);
            }
        }

        // The LOAD request returns in onTextReceived, which sets the baseline text and clears
        // dirty, so loading is not counted as an edit.
        bodyEditor.requestText(EDITOR_REQUEST_LOAD);
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(bodyEditor, 0);
    }

    /**
     * Replace the message text with the given meeting schedule.
     *
     * @param scheduleContent HTML schedule content.
     */
    public void insertMeetingSchedule(String scheduleContent) {
        // Html.fromHtml(...).toString() drops all markup, so the schedule replaces the whole body
        // as plain text. editorText is set first so the next editor report is compared against it.
        editorText = Html.fromHtml(scheduleContent).toString();
        bodyEditor.setText(editorText);
        bodyEditor.setSignature(getSignature(selectedAccount));
        meetingButton.setActivated(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        getBaseActivity().getToolbar().addView(fromSpinner);
        signInHelper.attachListener();

        // On first creation the sender is the spinner's initial selection. Its own address is
        // looked up so onPeopleLookup can store the account's CRM record.
        if (selectedAccount == null) {
            Pair<String, EmailAccount> from = (Pair<String, EmailAccount>) fromSpinner.getSelectedItem();
            selectedAccount = from.second;
            selectedAlias = from.first;
            CrmServiceTask.lookupPeople(getContext(), new String[]{selectedAccount.getEmail()});
        }

        // Attachment views are rebuilt from the saved lists after recreation. They are posted for
        // the same width reason as in addAttachmentUris.
        if (!attachmentUris.isEmpty()) {
            attachmentsContainer.post(new Runnable() {
                @Override
                public void run() {
                    addUriAttachments(attachmentUris.toArray(new Uri[attachmentUris.size()]));
                }
            });
        }

        if (!cloudFiles.isEmpty()) {
            attachmentsContainer.post(new Runnable() {
                @Override
                public void run() {
                    MessageComposeFragment.this.addCloudAttachments(cloudFiles);
                }
            });
        }

        // Update the view's visibility if Cc and Bcc fields were shown prior to configuration
        // change.
        if (ccShown) {
            ccRow.setVisibility(View.VISIBLE);
        }

        if (bccShown) {
            bccRow.setVisibility(View.VISIBLE);
        }

        if (ccShown && bccShown) {
            recipientsRevealButton.setVisibility(View.GONE);
        }

        // Gmail API and OAuth accounts ask for GET_ACCOUNTS first, and the READ_CONTACTS request
        // follows from that result. Other accounts ask for READ_CONTACTS directly.
        if (selectedAccount.getType() == EmailAccount.AccountType.GMAIL_API
                || selectedAccount.getType() == EmailAccount.AccountType.OAUTH) {
            if (!PermissionUtils.hasGetAccountsPermission(getContext())) {
                PermissionUtils.requestPermissionFromFragment(this, REQUEST_GET_ACCOUNT,
                        PermissionUtils.getGetAccountsPermission());
            }
        }
        else if (!PermissionUtils.hasReadContactsPermission(getContext())) {
            PermissionUtils.requestPermissionFromFragment(this, REQUEST_READ_CONTACTS,
                    PermissionUtils.getReadContactsPermission());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_LOG_EMAIL:
                logEmailInfo = data.getParcelableExtra("resultLogEmailInfo");

                // Update the draft if the what-id changed.
                if (draft != null) {
                    String whatId = draft.getWhatId();
                    String recordId = logEmailInfo.getWhatId();

                    // Example: a stored what-id of null and a result of R1 counts as changed; R1
                    // and R1 does not; R1 and null counts as changed.
                    if ((whatId != null && !whatId.equals(recordId)) || (whatId == null && recordId != null)) {
                        draft.setWhatId(recordId);
                        draft.setSetDefaultWhat(logEmailInfo.isSetDefaultWhat());
                        draft.setSubject(logEmailInfo.getSubject());
                        dirty = true;
                    }
                }

                // Only RESULT_OK arms auto-log. Any other result disarms it, even after earlier
                // choices.
                if (resultCode == Activity.RESULT_OK) {
                    if (logEmailInfo.getWhoId() != null || logEmailInfo.getWhatId() != null) {
                        whoIdResolved = true;
                    }

                    autoLogPending = true;
                    setSalesforceActivated(true);
                }
                else {
                    autoLogPending = false;
                    setSalesforceActivated(false);
                }
                break;
            case REQUEST_NEW_RECORD:
                if (resultCode == Activity.RESULT_OK) {
                    // Refresh the cached person for the email of the new record.
                    CrmServiceTask.lookupPeople(getActivity(), new String[]{lastRecordEmail});
                    // The new record becomes the who-id, and the log screen opens again with it.
                    logEmailInfo.setWhoId(data.getStringExtra("keyRecordId"));
                    autoLogPending = true;
                    setSalesforceActivated(true);
                    openLogEmail();
                }
                break;
            case REQUEST_SELECT_TEMPLATE:
                if (resultCode == Activity.RESULT_OK) {
                    // Parse the returned template. Salesforce email templates are returned as HTML.
                    String jsonTemplate = data.getStringExtra("resultTemplate");
                    String whoId = data.getStringExtra("resultWhoId");
                    String whatId = data.getStringExtra("resultWhatId");

                    // Either ID marks the target as chosen, so recipient edits stop re-picking it.
                    if (whoId != null) {
                        whoIdResolved = true;
                        logEmailInfo.setWhoId(whoId);
                    }

                    if (whatId != null) {
                        whoIdResolved = true;
                        logEmailInfo.setWhatId(whatId);
                    }

                    if (jsonTemplate != null) {
                        Template template = Template.fromJson(jsonTemplate);

                        templateId = template.getTemplateId();
                        setTemplateActivated(true);
                        applyTemplate(template);
                    }
                }
                break;
            case REQUEST_TAKE_PHOTO:
                // Add the picture as an attachment if a picture was taken. If cancelled, the file
                // is deleted.
                if (cameraUri == null) {
                    CrashReporter.logMessage(Log.ERROR, logTag,
                            "File Uri is null when take photo");
                    break;
                }

                if (resultCode == Activity.RESULT_OK) {
                    dirty = true;
                    // Register the image with the gallery.
                    MediaScannerConnection.scanFile(getActivity(), new String[]{cameraFile.getAbsolutePath()},
                            new String[] {"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    // The URI from the scan is used when the scanner returns one,
                                    // otherwise cameraUri.
                                    addUriAttachments(uri != null ? uri : cameraUri);
                                }
                            });
                }
                else {
                    // Delete the unused photo.
                    File photoFile = cameraFile;

                    photoFile.delete();
                }
                break;
            case REQUEST_CAMERA_PERMISSION:
                // Start the activity to take a picture after getting permission.
                if (PermissionUtils.isAccessGranted(resultCode, data)) {
                    launchCamera();
                }
                break;
            case REQUEST_READ_CONTACTS:
                if (PermissionUtils.isAccessGranted(resultCode, data)) {
                    toField.setResolveContactsEnabled(true);
                    ccField.setResolveContactsEnabled(true);
                    bccField.setResolveContactsEnabled(true);
                }
                break;
            case REQUEST_FILE_PERMISSION:
                // Add the attachments and cache the parts.
                if (PermissionUtils.isAccessGranted(resultCode, data)) {
                    // Either loader may have asked for storage access, so both the argument
                    // attachments and the uncached parts are retried here. addAttachmentUris
                    // ignores the call if URIs were already added.
                    List<Uri> attachmentUris = getArguments().getParcelableArrayList("extraAttachments");

                    if (attachmentUris != null && !attachmentUris.isEmpty()) {
                        addAttachmentUris(attachmentUris);
                    }

                    if (!inlineParts.isEmpty()) {
                        cacheParts(inlineParts);
                    }
                }
                break;
            case REQUEST_GET_ACCOUNT:
                if (PermissionUtils.isAccessGranted(resultCode, data)) {
                    if (!PermissionUtils.hasReadContactsPermission(getContext())) {
                        PermissionUtils.requestPermissionFromFragment(this, REQUEST_READ_CONTACTS,
                                PermissionUtils.getReadContactsPermission());
                    }
                }
                break;
            case REQUEST_SEND_MESSAGE_PERMISSION:
                if (PermissionUtils.isAccessGranted(resultCode, data)) {
                    // Send resumes once access is granted; a denial leaves the message unsent.
                    attemptSend();
                }
                break;
            case REQUEST_SELECT_ATTACHMENT:
                if (resultCode == Activity.RESULT_OK) {
                    dirty = true;
                    // A single pick arrives in getData(); multiple picks arrive only in ClipData.
                    Uri uri = data.getData();

                    if (uri != null) {
                        int modeFlags = (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) |
                                (data.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        getContext().getContentResolver().takePersistableUriPermission(uri, modeFlags);
                        addUriAttachments(uri);
                    }
                    else {
                        handleClipData(data);
                    }
                }
                break;
            case REQUEST_PICK_ATTACHMENT:
                if (resultCode == Activity.RESULT_OK) {
                    dirty = true;
                    ArrayList<CloudFile> files = data.getParcelableArrayListExtra
                            ("resultAttachments");
                    // The list is kept for recreation and for the links appended to the body, and
                    // the views are added right away.
                    cloudFiles.addAll(files);
                    addCloudAttachments(files);
                }
                break;
            case REQUEST_SELECT_FLIGHT_PLAN:
                if (resultCode == Activity.RESULT_OK) {
                    LogEmailInfo atsInfo = data.getParcelableExtra("resultAtsInfo");
                    int flightPlanId = data.getIntExtra("resultFlightPlanId", -1);
                    Step firstStep = data.getParcelableExtra("resultFirstStep");

                    // The flight starts as pending and carries the first step's template.
                    flightInfo = DraftFlightInfo.createPendingFlight(flightPlanId, atsInfo.getWhoId(),
                            firstStep.getContentTemplateId(), atsInfo.getWhatId());
                    setFlightPlanActivated(true);
                    applyFlightPlanStep(firstStep);

                    // If tracking is enabled, then turn it on and lock it.
                    if (trackingPermission == Plan.PermissionValue.ON) {
                        trackingEnabled = true;
                        trackingButton.setActivated(true);
                        trackingButton.setClickable(false);
                    }

                    // If Salesforce integration is enabled, then use the selected logging data.
                    if (salesforcePermission == Plan.PermissionValue.ON) {
                        logEmailInfo = atsInfo;
                        whoIdResolved = true;
                        autoLogPending = true;

                        // Update the UI.
                        setSalesforceActivated(true);
                    }

                    // Update the existing Draft with the Flight Plan data.
                    if (draft != null) {
                        draft.setPendingFlightPlanId(flightPlanId);
                        draft.setWhoId(atsInfo.getWhoId());
                        draft.setTemplateId(firstStep.getContentTemplateId());
                    }

                    // Select the account matching the primary Google ID.
                    selectAccount(accountInfo.getGoogleId());
                }
                break;
            case REQUEST_OAUTH:
                if (resultCode == Activity.RESULT_OK) {
                    log("REQUEST_OAUTH: primaryId = " + data.getStringExtra("resultPrimaryId") + ", platform = "
                            + data.getStringExtra("resultPlatform"));

                    // Now that Flight Plans is authorized, select the flight plan.
                    startSelectFlightPlan(collectPersons(false, true), logEmailInfo);
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    log("REQUEST_OAUTH: canceled");
                }
                break;
            case REQUEST_SIGN_IN:
                if (resultCode == Activity.RESULT_OK) {
                    // Only RESULT_OK resumes the action that asked for sign-in.
                    switch (signInHelper.getFunctionId()) {
                        case SIGN_IN_LOG_EMAIL:
                            openLogEmail();
                            break;
                        case SIGN_IN_TEMPLATES:
                            openTemplates();
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Pair<String, EmailAccount> from = (Pair<String, EmailAccount>)parent.getItemAtPosition(position);

        // Accounts are compared by reference. Choosing another alias of the same account keeps the
        // signature and the CRM state.
        if (selectedAccount != from.second) {
            selectedAccount = from.second;

            // Update the From address for the logging process.
            if (logEmailInfo != null) {
                logEmailInfo.setFrom(selectedAccount.getEmail());
            }

            bodyEditor.setSignature(getSignature(selectedAccount));

            // Request the person for the new account email.
            CrmServiceTask.lookupPeople(getContext(), new String[]{selectedAccount.getEmail()});
        }

        // selectedAlias becomes the From address in buildMessage, so an alias change matters even
        // for the same account.
        if (!selectedAlias.equals(from.first)) {
            selectedAlias = from.first;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Ignored.
    }

    @Override
    public void onInputChanged(String text) {
        if (bodyEditor.isPageLoaded()) {
            // The first report only sets the baseline. Later reports mark dirty only when the text
            // differs.
            if (editorText != null && editorText.compareTo(text) != 0) {
                dirty = true;
            }

            editorText = text;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Store state for displaying Cc or Bcc fields after recreate.
        if (!ccShown) {
            // Once a row has content it stays shown after recreation; these flags are never reset
            // to false.
            ccShown = ccField.length() > 0;
        }

        if (!bccShown) {
            bccShown = bccField.length() > 0;
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // The hosting activity must implement MessageComposeInterface, or attaching fails at
            // once.
            host = (MessageComposeInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MessageComposeInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Everything the loaders and callbacks use is created here, before onCreateView loads the
        // message. Forward and draft loading append to inlineParts and need the list to exist.
        attachmentUris = new ArrayList<Uri>();
        cloudFiles  = new ArrayList<CloudFile>();
        inlineParts = new ArrayList<MessageSinglePart>();
        logEmailInfo = new LogEmailInfo.Builder().create();
        peopleByEmail = new HashMap<String, Person>();
        pendingWarnings = new ArrayList<String>();
        crmReceiver = new CrmServiceReceiver(new ComposeCrmCallback());
        fileInfoCache = new HashMap<String, AttachmentInfo>();
        signInHelper = new SignInLauncher(this, REQUEST_SIGN_IN);

        // Load the CRM account state and the feature permissions.
        CrmServiceTask.fetchPreferences(getActivity());
        // Preferences come back through the CRM receiver in onPreferencesReceived. The plan
        // permissions are read once here and not refreshed later.
        accountInfo = CrmServiceTask.getAccountInfo(getActivity());
        salesforcePermission = CrmHelper.getPermissionValue(getActivity(), Plan.Permission.ADD_TO_SALESFORCE);
        assistantToPermission = CrmHelper.getPermissionValue(getActivity(), Plan.Permission.ASSISTANT_TO);
        trackingPermission = CrmHelper.getPermissionValue(getActivity(), Plan.Permission.EMAIL_TRACKING);
        templatesPermission = CrmHelper.getPermissionValue(getActivity(), Plan.Permission.EMAIL_TEMPLATES);
        flightPlansPermission = CrmHelper.getPermissionValue(getActivity(), Plan.Permission.FLIGHT_PLANS);

        // Look up the dialog fragment and register as the listener to receive callbacks when it is
        // visible.
        Fragment dialog = getFragmentManager().findFragmentByTag("fragmentTagAtsPersonChangeWarning");

        if (dialog != null && dialog instanceof MessageDialogFragment) {
            ((MessageDialogFragment)dialog).setOnButtonListener(this);
        }
    }

    @Override
    public void onDialogButtonClick(androidx.fragment.app.DialogFragment dialog, int which) {
        String dialogTag = dialog.getTag();

        if ("fragmentTagAtsPersonChangeWarning".equals(dialogTag)) {
            // Button 0 of the flight plan warning continues to the Flight Plans OAuth step; other
            // buttons do nothing.
            if (which == 0) {
                openFlightPlanAuth();
            }
        }
    }

    @Override
    public void onTextReceived(RichTextEditorView editor, String value, int requestType) {
        // Cloud links are appended to every returned text, including the LOAD baseline and draft
        // saves.
        if (!cloudFiles.isEmpty()) {
            value = appendAttachmentLinks(value);
        }

        if (requestType == EDITOR_REQUEST_LOAD) {
            // The baseline is set only when none exists, and dirty is cleared either way.
            if (editorText == null) {
                editorText = value;
            }

            dirty = false;
            return;
        }

        // Check the maximum size limit.
        EmailMessage message = buildMessage(getActivity(), value);
        // Sums the estimated sizes of every part stored for the new message: the HTML body in
        // UTF-8 bytes plus each attachment and copied inline part. The limit is 31457280 bytes,
        // that is 30 × 1024 × 1024; a 28 MB attachment plus 3 MB of inline images is refused.
        long messageSize = 0;

        for (MessageSinglePart part :
                DatabaseManager.getInstance(getContext()).getMessageSingleParts(message)) {
            messageSize += part.getEstimatedSize();
        }

        // Don't exceed the 30MB limit.
        if (messageSize > MESSAGE_SIZE_LIMIT) {
            String sizeMessage = getString(R.string.dialog_message_size_too_large,
                    NumberFormatter.formatFileSize(getContext(), messageSize),
                    NumberFormatter.formatFileSize(getContext(), MESSAGE_SIZE_LIMIT));
            androidx.fragment.app.DialogFragment dialog = MessageDialogFragment
                    .newButtonDialog(getString(R.string.title_unable_to_send_message), sizeMessage,
                            getString(R.string.button_okay), null, null);

            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), null);
        }
        else {
            // A draft save goes ahead even while attachments are caching. A send waits for caching
            // unless auto-log is pending; in that case the log callback and onPartSaved drive the
            // send.
            if (requestType == EDITOR_REQUEST_SAVE) {
                saveDraftOrFinish(getActivity(), message);
            }
            else if (requestType == EDITOR_REQUEST_SEND) {
                // If an auto-log action is pending then log the message before it is sent.
                if (autoLogPending) {
                    // A who-id is still picked from the recipients here when none was chosen.
                    if (!whoIdResolved) {
                        Person person = findPrimaryPerson();

                        if (person != null) {
                            logEmailInfo.setWhoId(person.getRecordId());
                        }
                    }

                    logEmailToCrm(message);
                }
                else if (!cachingAttachments) {
                    sendMessage(getActivity(), message);
                }
                else {
                    // If there are still attachments being cached then show progress until it
                    // completes.
                    sourceMessage = message;
                    sendPending = true;
                    showSendingProgress();
                }
            }
        }
    }

    /**
     * Returns the list of Person objects for the recipients in the To, Cc, and Bcc fields.
     *
     * @param includePrimary  If true then the Person of the selected account is added.
     * @param includeToVerify If true then Person objects are created for recipients that are not
     *                        in the CRM.
     * @return An ArrayList of Person objects.
     */
    private ArrayList<Person> collectPersons(boolean includePrimary, boolean includeToVerify) {
        // Order is To, Cc, Bcc, then the sender. An address present in more than one field appears
        // more than once.
        ArrayList<Person> persons = new ArrayList<Person>();

        // Create a list of all CRM records downloaded in the To, Cc, and Bcc fields.
        for (Person person : getPersonsFromField(toField, includeToVerify)) {
            persons.add(person);
        }

        for (Person person : getPersonsFromField(ccField, includeToVerify)) {
            persons.add(person);
        }

        for (Person person : getPersonsFromField(bccField, includeToVerify)) {
            persons.add(person);
        }

        // Add the sender.
        if (includePrimary) {
            // Without a CRM record for the sender, a Person holding only the account name and
            // address is used.
            if (accountPerson == null) {
                accountPerson = new Person();
                accountPerson.setName(selectedAccount.getName());
                accountPerson.setEmail(selectedAccount.getEmail());
            }

            persons.add(accountPerson);
        }

        return persons;
    }

    /**
     * Return the list of Person data structures created from the recipients in the To, Cc, or
     * Bcc fields.
     *
     * @param field    The RecipientEditTextView from which to get email addresses.
     * @param getNames If true, and the email address is not in the cache, a Person object
     *                 is created with the name value.
     * @return A List of Person objects.
     */
    private List<Person> getPersonsFromField(CirrusRecipientEditTextView field, boolean getNames) {
        List<Person> personList = new ArrayList<Person>();
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(field.getText());

        for (Rfc822Token token : tokens) {
            String email = token.getAddress();

            if (email != null) {
                Person person = peopleByEmail.get(email.toLowerCase(Locale.US));

                if (person != null) {
                    personList.add(person);
                }
                else if (getNames){
                    // Recipients not in the CRM get a Person with no record ID, which callers use
                    // to tell them apart.
                    person = new Person();
                    person.setName(token.getName());
                    person.setEmail(email);
                    personList.add(person);
                }
            }
        }

        return personList;
    }

    /**
     * Request the editor text to save the message as a draft.
     */
    public void saveDraft() {
        requestEditorText(EDITOR_REQUEST_SAVE);
    }

    public void clearDirty() {
        dirty = false;
    }

    /**
     * Every call stores a new message with its addresses and parts in the database, whether it is
     * then sent, saved as a draft or refused for size.
     */
    private EmailMessage buildMessage(Context context, String htmlString) {
        long accountId = selectedAccount.getId();
        int folderType = getArguments().getInt("extraFolderType", -1);
        String uid = getArguments().getString("extraMessageUid");
        DatabaseManager dbMgr = DatabaseManager.getInstance(getActivity());
        EmailMessage originalMessage = dbMgr.getEmailMessage(accountId, folderType, uid);

        // Replace the inline image file paths with their content IDs.
        htmlString = inlineFilesToCid(htmlString, originalMessage);

        // Save the message to the local database.
        EmailMessage message = new EmailMessage();

        message.setSubject(subjectField.getText().toString());
        message.setSentDate(new Date());
        message.setReferences(references);
        message.setTrackingGuid(trackingGuid);
        message.setGmailThreadId(gmailThreadId);

        // If data exists set the person and/or what ID.
        if (logEmailInfo != null) {
            message.setWhoId(logEmailInfo.getWhoId());
            message.setWhatId(logEmailInfo.getWhatId());
        }

        // Set the template ID if a template is selected.
        if (templateId != null) {
            message.setTemplateId(templateId);
        }

        // Set the flight plan template ID and create a pending flight when the message is tracked.
        if (flightInfo != null && trackingGuid != null) {
            // A tracked flight-plan message uses the step's template ID in place of any chosen
            // template, and a pending flight keyed by the tracking GUID is stored.
            message.setTemplateId(flightInfo.getTemplateId());
            createPendingFlight();
        }

        // Generate and set a preview for the message list.
        MailClient.setBodyPreview(message, htmlString, true);

        // Set the addresses
        dbMgr.addEmailMessage(message);

        // The message is inserted before any address or part, since each is created with it as
        // parent. The From address is the selected alias, which may differ from the account's own
        // address.
        MessageAddress from = new MessageAddress(message, ADDRESS_FROM, false,
                selectedAccount.getName(), selectedAlias);

        dbMgr.addMessageAddress(from);
        message.setFrom(from);

        MessageAddress replyTo = new MessageAddress(message, ADDRESS_REPLY_TO, false,
                selectedAccount.getName(), selectedAccount.getReplyToAddress());

        dbMgr.addMessageAddress(replyTo);
        message.setReplyTo(replyTo);

        saveRecipients(context, message, toField, ADDRESS_TO);
        saveRecipients(context, message, ccField, ADDRESS_CC);
        saveRecipients(context, message, bccField, ADDRESS_BCC);

        // Create a message part to be added to the body.
        MessageSinglePart bodyPart = new MessageSinglePart();

        bodyPart.setContentType("text/html; charset=UTF-8");
        bodyPart.setEncoding("UTF-8");
        bodyPart.setHtmlText(htmlString);

        try {
            // Size in UTF-8 bytes, not characters: an é counts as 2.
            bodyPart.setEstimatedSize(htmlString.getBytes("UTF-8").length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        bodyPart.setParent(message);
        dbMgr.addMessageSinglePart(bodyPart);
        message.setBody(bodyPart);

        // Add new attachment URI attachments.
        for (int i = 0, size = attachmentUris.size(); i < size; ++i) {
            Uri uri = attachmentUris.get(i);
            AttachmentInfo attachmentInfo = getUriInfo(uri);

            // URIs with no known size, or a zero size, are left out of the message and only
            // logged.
            if (attachmentInfo != null && attachmentInfo.getSize() > 0) {
                MessageSinglePart attachmentPart = new MessageSinglePart();

                attachmentPart.setParent(message);
                attachmentPart.setContentUri(uri.toString());
                attachmentPart.setFileName(attachmentInfo.getName());
                attachmentPart.setDisposition("attachment");
                attachmentPart.setEstimatedSize(attachmentInfo.getSize());
                dbMgr.addMessageSinglePart(attachmentPart);
            }
            else {
                Log.w(logTag, "unable to get file details for " + uri.toString());
            }
        }

        // Copy the attachments of the original message.
        if (attachmentParts != null) {
            // Attachments carried over from a forward or draft are copied with their file paths. A
            // part that is removed or fails to download must also leave attachmentParts, or it is
            // still copied here.
            for (MessageSinglePart part : attachmentParts) {
                MessageSinglePart attachmentPart = new MessageSinglePart();

                attachmentPart.setParent(message);
                attachmentPart.setContentId(part.getContentId());
                attachmentPart.setContentType(part.getContentType());
                attachmentPart.setContentUri(part.getContentUri());
                attachmentPart.setDisposition("attachment");
                attachmentPart.setEncoding(part.getEncoding());
                attachmentPart.setFileName(part.getFileName());
                attachmentPart.setFilePath(part.getFilePath());
                attachmentPart.setHtmlText(part.getHtmlText());
                attachmentPart.setPlainText(part.getPlainText());
                attachmentPart.setEstimatedSize(part.getEstimatedSize());
                dbMgr.addMessageSinglePart(attachmentPart);
            }
        }

        // Copy the inline parts of the original message.
        List<MessageSinglePart> inlineParts =
                getOriginalInlineParts(accountId, folderType, uid);

        // Inline parts are re-read from the original message rather than taken from the
        // inlineParts field, which also holds attachments.
        for (MessageSinglePart part : inlineParts) {
            MessageSinglePart attachmentPart = new MessageSinglePart();

            attachmentPart.setParent(message);
            attachmentPart.setContentId(part.getContentId());
            attachmentPart.setContentType(part.getContentType());
            attachmentPart.setContentUri(part.getContentUri());
            attachmentPart.setDisposition("inline");
            attachmentPart.setEncoding(part.getEncoding());
            attachmentPart.setFileName(part.getFileName());
            attachmentPart.setFilePath(part.getFilePath());
            attachmentPart.setHtmlText(part.getHtmlText());
            attachmentPart.setPlainText(part.getPlainText());
            attachmentPart.setEstimatedSize(part.getEstimatedSize());
            dbMgr.addMessageSinglePart(attachmentPart);
        }

        // Store the message.
        dbMgr.updateEmailMessage(message);
        return message;
    }

    /**
     * Returns the inline parts of the original message.
     *
     * @param accountId  The ID of the email account.
     * @param folderType The folder of the message.
     * @param uid        The UID string of the message.
     * @return The inline parts.
     */
    private List<MessageSinglePart> getOriginalInlineParts(long accountId, int folderType, String uid) {
        DatabaseManager dbMgr = DatabaseManager.getInstance(getActivity());
        EmailMessage message = dbMgr.getEmailMessage(accountId, folderType, uid);

        return dbMgr.getInlineParts(message);
    }

    /**
     * Save the addresses into the database.
     *
     * @param context  The Context of the receiver.
     * @param message  The EmailMessage object.
     * @param field    The recipient field to persist.
     * @param addrType The address type of the recipient.
     * @return The number of addresses processed.
     */
    private int saveRecipients(Context context, EmailMessage message, RecipientEditTextView field,
                               int addrType) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(field.getText().toString());

        // Create database objects for each email address.
        for (Rfc822Token token : tokens) {
            MessageAddress to = new MessageAddress(message, addrType, false,
                    token.getName(), token.getAddress());

            DatabaseManager.getInstance(context).addMessageAddress(to);
        }

        return tokens.length;
    }

    private void logEmailToCrm(EmailMessage message) {
        // Kept so the CRM and part callbacks can finish the send later. The progress dialog tagged
        // fragQuickAdd covers the wait.
        sourceMessage = message;
        MessageDialogFragment.newProgressDialog(null, getString(R.string.ats_saving))
                .show(getFragmentManager(), "fragQuickAdd");

        // Get the recipients and the email body.
        DatabaseManager dbMgr = DatabaseManager.getInstance(getActivity());
        List<MessageAddress> recipients = dbMgr.getAddresses(sourceMessage, ADDRESS_TO);

        recipients.addAll(dbMgr.getAddresses(sourceMessage, ADDRESS_CC));
        recipients.addAll(dbMgr.getAddresses(sourceMessage, ADDRESS_BCC));

        // Get the attachment parts to be uploaded.
        long[] attachmentIds = logEmailInfo.getAttachmentIds();

        // Attachments chosen in the log screen must be uploaded to the CRM task before the message
        // is sent.
        if (attachmentIds != null && attachmentIds.length > 0) {
            unsavedParts = DatabaseManager.getInstance(getContext()).getParts(attachmentIds);
        }

        LogEmailInfo.Builder builder = new LogEmailInfo.Builder();

        builder.setMessage(sourceMessage)
                .setBody(dbMgr.getEmailMessageText(sourceMessage))
                .setFrom(selectedAccount.getEmail())
                .setTo(recipients)
                .setWhoId(logEmailInfo.getWhoId())
                .setWhatId(logEmailInfo.getWhatId())
                .setSetDefaultWhat(logEmailInfo.isSetDefaultWhat())
                .setSubject(logEmailInfo.getSubject());

        LogEmailInfo info = builder.create();

        // Log the email if the "what" is set or the default "what" is to be used.
        if (info.getWhatId() != null || info.isSetDefaultWhat()) {
            // Without a what-id and without the default-what flag, the default record for the who
            // is fetched first. onDefaultRecordReceived then logs logEmailInfo, which is why it is
            // replaced with this info.
            CrmServiceTask.logEmail(getActivity(), info);
        }
        else {
            // Otherwise, fetch the default record for the selected "who".
            logEmailInfo = info;
            CrmServiceTask.fetchDefaultRecord(getActivity(), info.getWhoId());
        }
    }

    private void startSelectFlightPlan(ArrayList<Person> persons, LogEmailInfo atsInfo) {
        Intent intent = new Intent(getContext(), SelectFlightPlanActivity.class);

        intent.putExtra("extraComposeMode", true);
        intent.putExtra("extraMessagePersons", persons);
        intent.putExtra("extraAtsInfo", atsInfo);
        startActivityForResult(intent, REQUEST_SELECT_FLIGHT_PLAN);
    }

    /**
     * Uses trackingGuid, so buildMessage calls it only when the pixel was added.
     */
    private void createPendingFlight() {
        PendingFlight pendingFlight = new PendingFlight();

        pendingFlight.setTrackingGuid(trackingGuid);
        pendingFlight.setFlightId(flightInfo.getFlightId());
        pendingFlight.setFlightPlanId(flightInfo.getFlightPlanId());
        pendingFlight.setPersonId(flightInfo.getPersonId());
        pendingFlight.setWhatId(flightInfo.getWhatId());
        CrmDatabaseManager.getInstance(getContext()).updatePendingFlight(pendingFlight);
    }

    private void showSendingProgress() {
        // Any earlier dialog is dismissed first, so only one is open.
        dismissProgress();
        View dlgContent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress, null);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());

        dlgBuilder.setView(dlgContent);

        ((TextView) dlgContent.findViewById(R.id.loading_msg)).setText(getString(R.string.dialog_body_sending_message));

        dlgBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelPendingSend();
            }
        });

        progressDialog = dlgBuilder.create();
        progressDialog.setTitle(R.string.dialog_title_sending_message);
        // Back presses and outside taps do not close it; only the Cancel button does.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelPendingSend() {
        // Only the automatic send is cancelled; queued downloads keep running.
        sendPending = false;
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Replace the content ID references of inline images with the paths of the cached files.
     *
     * @param value    The message text.
     * @param message  The EmailMessage object for the inline parts.
     * @return The updated text.
     */
    private String inlineImagesToFiles(String value, EmailMessage message) {
        List<MessageSinglePart> parts = DatabaseManager.getInstance(getActivity()).getInlineParts(message);

        for (MessageSinglePart part : parts) {
            File file = AttachmentCache.getInstance(getActivity()).getCachedPart(part);
            // Strips one pair of surrounding angle brackets: "<abc>" becomes "abc", and an
            // unbracketed ID is unchanged.
            String contentId = part.getContentId().replaceAll("^<(.+)>$", "$1");
            String pathToFile = file.toString();
            // Only an img src that is exactly cid: plus this ID is rewritten. inlineFilesToCid
            // reverses this with the same path, so both must take it from getCachedPart.
            String pattern = "(<img[^>]+src=\")" +
                    "(cid:" + contentId + ")" +
                    "(\"[^>]*>)";
            String replace = "$1" + pathToFile + "$3";

            value = value.replaceAll(pattern, replace);
        }

        return value;
    }

    /**
     * Replace the file paths of inline images with their content ID references.
     *
     * @param value   The edited message text to be updated.
     * @param message The EmailMessage object for the inline parts.
     * @return The updated text.
     */
    private String inlineFilesToCid(String value, EmailMessage message) {
        List<MessageSinglePart> parts = DatabaseManager.getInstance(getActivity()).getInlineParts(message);

        for (MessageSinglePart part : parts) {
            File file = AttachmentCache.getInstance(getActivity()).getCachedPart(part);
            String contentId = part.getContentId().replaceAll("^<(.+)>$", "$1");
            String pattern = "(<img[^>]+src=\")" + "(" + file.toString() + ")" + "(\"[^>]*>)";
            String replace = "$1cid:" + contentId + "$3";

            value = value.replaceAll(pattern, replace);
        }

        return value;
    }

    private void showNoCrmRecipientDialog() {
        MessageDialogFragment.newButtonDialog(
                getString(R.string.title_flight_plan_error),
                getString(R.string.dialog_flight_plan_no_crm_recipient),
                getString(R.string.button_okay), null, null).show(getFragmentManager(), null);
    }

    private String formatSubject(int composeMode, String subject) {
        // Strip an existing reply or forward prefix.
        if (subject != null) {
            // Strips one leading Re: or Fwd:, in any case and with or without the space.
            // "RE:Budget" becomes "Budget", "Re: Fwd: x" becomes "Fwd: x", and "Fw:" is kept.
            Matcher matcher = Pattern.compile("(?i)^(re: ?|fwd: ?)(.*)$").matcher(subject);

            if (matcher.find()) {
                subject = matcher.group(2);
            }
        }
        else {
            subject = "";
        }

        if (composeMode == COMPOSE_ACTION_FORWARD) {
            return getString(R.string.subject_forward, subject);
        }

        return getString(R.string.subject_reply, subject);
    }

    /**
     * && binds tighter than ||. An item matches when the account has no default alias and the item
     * is the account address, or when the item equals the default alias. Without a match the first
     * item, index 0, is used.
     */
    private int findAliasIndex(long accountId, List<Pair<String, EmailAccount>> aliases) {
        int size = aliases.size();

        for (int i = 0; i < size; ++i) {
            Pair<String, EmailAccount> alias = aliases.get(i);

            if (alias.second.getId() == accountId) {
                String defaultAlias = alias.second.getDefaultAlias();

                // Select the default alias, or the account address if there is none.
                if (defaultAlias == null && alias.first.equals(alias.second.getEmail())
                        || alias.first.equals(defaultAlias)) {
                    return i;
                }
            }
        }

        return 0;
    }

    private String getSignature(EmailAccount account) {
        String signature = account.getSignature();

        // Use the default signature if the account has none.
        if (signature == null) {
            // A missing signature is replaced by the app default and saved on the account, so the
            // fallback happens once per account.
            signature = AppPreferences.getInstance(getContext()).getSignature();
            account.setSignature(signature);
            DatabaseManager.getInstance(getContext()).updateEmailAccount(account);
        }

        // Newlines become <br> for the HTML editor.
        return signature.replace("\n", "<br>");
    }

    // CRM action bar button event handling

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.compose, menu);
        tintMenuIcons(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_send) {
            // Gmail API and OAuth accounts need GET_ACCOUNTS to send. The send resumes from the
            // REQUEST_SEND_MESSAGE_PERMISSION result.
            if (!PermissionUtils.hasGetAccountsPermission(getContext()) && (selectedAccount.getType()
                    == EmailAccount.AccountType.GMAIL_API || selectedAccount.getType() ==
                    EmailAccount.AccountType.OAUTH)) {
                PermissionUtils.requestPermissionFromFragment(this, REQUEST_SEND_MESSAGE_PERMISSION,
                        PermissionUtils.getGetAccountsPermission());
            }
            else {
                attemptSend();
            }

            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        CrmHelper.unregisterReceiver(getActivity(), crmReceiver);
    }

    @Override
    public void onStart() {
        // Listen for CRM status changes while the fragment is in the resumed state.
        super.onStart();
        // CRM results broadcast while the receiver is unregistered are not received, so recipients
        // still without a record are looked up again before registering.
        updateCrmData();
        CrmHelper.registerReceiver(getActivity(), crmReceiver);
    }

    /**
     * Look up the recipients that are not yet known as CRM records.
     */
    private void updateCrmData() {
        // An address is looked up again when it has no cached Person, or only one without a record
        // ID. An address present in two fields is sent twice.
        List<String> addresses = new ArrayList<String>();

        if (toField != null) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(toField.getText())) {
                String email = token.getAddress();

                if (email != null) {
                    Person person = peopleByEmail.get(email.toLowerCase(Locale.US));

                    if (person == null || person.getRecordId() == null) {
                        addresses.add(email);
                    }
                }
            }
        }

        if (ccField != null) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(ccField.getText())) {
                String email = token.getAddress();

                if (email != null) {
                    Person person = peopleByEmail.get(email.toLowerCase(Locale.US));

                    if (person == null || person.getRecordId() == null) {
                        addresses.add(email);
                    }
                }
            }
        }

        if (bccField != null) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(bccField.getText())) {
                String email = token.getAddress();

                if (email != null) {
                    Person person = peopleByEmail.get(email.toLowerCase(Locale.US));

                    if (person == null || person.getRecordId() == null) {
                        addresses.add(email);
                    }
                }
            }
        }

        if (!addresses.isEmpty()) {
            log("updateCrmData: getPeople");
            CrmServiceTask.lookupPeople(getActivity(), addresses.toArray(new String[addresses.size()]));
        }
    }

    /**
     * Queue uncached attachment files and images embedded in the body for caching.
     *
     * @param parts The parts that need to be cached.
     */
    private void cacheParts(final List<MessageSinglePart> parts) {
        log("cacheParts: " + parts.size());
        // A new queue replaces any earlier one each time cacheParts runs.
        partCacheQueue = new ArrayDeque<MessageSinglePart>(parts.size());

        // Cache each part, adding it to the cache queue if it is not already cached.
        attachmentsContainer.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout because addPartView sizes each item from the container width.
                for (MessageSinglePart part : parts) {
                    String filename = part.getFileName();

                    log("  checking part: " + filename);

                    boolean isInline = part.getDisposition().equals("inline");
                    String filePath = part.getFilePath();

                    log("  path: " + filePath);

                    // Parts without a file path get their expected cache location now, so
                    // onPartSaved, the attachment views and attachmentParts can all match them by
                    // that path.
                    if (filePath == null) {
                        AttachmentCache cache = AttachmentCache.getInstance(getActivity());

                        // Set the expected cache location.
                        File file = cache.getCachedPart(part);

                        part.setFilePath(file.getAbsolutePath());

                        // Add the view for parts that are not inline.
                        if (!isInline) {
                            addPartView(part);
                        }

                        // Queue item for download if it not already cached.
                        if (!cache.isCached(part)) {
                            log("  adding to queue!");
                            partCacheQueue.add(part);
                            cachingAttachments = true;
                        }
                    }
                    else if (!isInline) {
                        // Trigger the view to be added.
                        addPartView(part);
                    }
                }

                // Begin the processing of the cache queue.
                MessageSinglePart part = partCacheQueue.peek();

                // Only the head is downloaded now. Each later download starts from onPartSaved, so
                // parts download one at a time in queue order.
                if (part != null) {
                    log("  getting part: " + part.getFileName());

                    boolean isInline = part.getDisposition().equals("inline");
                    String uid = getArguments().getString("extraMessageUid");
                    int folderType = getArguments().getInt("extraFolderType");

                    MailTask.downloadAttachment(getActivity(), selectedAccount.getId(), folderType, uid,
                            part.getFileReference(), part.getFilePath(), isInline);
                }
            }
        });
    }

    private void addPartView(MessageSinglePart part) {
        // Add the attachment to the UI before downloading it.
        View fileView = createFileAttachmentView(new File(part.getFilePath()), part.getFileName());

        attachmentsContainer.addView(fileView);
        fileView.post(new PartPreviewRunnable(fileView, part));
    }

    @Override
    public void onAttachmentDownloaded(int status, long taskId, final String path, boolean isInline) {
        File file = new File(path);

        // status 0 is success. Any other value drops a non-inline part and its view and shows a
        // toast.
        if (status == 0) {
            log("saved part: " + path);

            // Handle the parts waiting to be uploaded to the CRM.
            if (unsavedParts != null && !unsavedParts.isEmpty()) {
                // Parts waiting for the CRM task are matched by path, copied out of the cache, and
                // uploaded to the task of the logged message.
                MessageSinglePart part = null;

                // Search for the path in the unsaved parts.
                for (MessageSinglePart cachePart : unsavedParts) {
                    if (path.equals(cachePart.getFilePath())) {
                        part = cachePart;
                        break;
                    }
                }

                if (part != null) {
                    AttachmentCache cache = AttachmentCache.getInstance(getContext());

                    file = cache.copyFromCache(part);

                    if (file != null) {
                        part.setFilePath(file.toString());
                        DatabaseManager.getInstance(getContext()).updateMessageSinglePart(part);
                        CrmAttachmentUploader.uploadAttachment(getContext(), part, sourceMessage.getTaskId());
                    }

                    unsavedParts.remove(part);
                }

                // The send happens here only when both the CRM parts and the download queue are
                // done. Returning skips the editor refresh and the queue advance below.
                if (unsavedParts.isEmpty() && partCacheQueue.peek() == null) {
                    // All the unsaved parts were handled. Send the message.
                    finishSend(getContext(), sourceMessage, true);
                    return;
                }
            }

            // Re-assigning every img src after the cache is cleared makes the editor load the
            // freshly saved image files.
            if (isInline) {
                // Reset the image to display the updated image from the file.
                bodyEditor.clearCache(true);

                // Force a reload of the image path to cause it to refresh.
                bodyEditor.loadUrl("javascript:var images = document.getElementsByTagName('img');" +
                        " for (var i = 0, n = images.length; i < n; i++) {" +
                        "var image = images[i];" +
                        " image.setAttribute('src', image.src);" +
                        "}");
            }
            else {
                // Update the file size for the file that was downloaded.
                refreshAttachmentView(file);
            }

            // If the part is the next to be processed then remove it from the queue and request
            // the next item in the caching queue.
            MessageSinglePart part = partCacheQueue.peek();

            // The queue advances only when the saved path is the head's. Downloads started
            // elsewhere, such as by CrmAttachmentUploader, do not move it.
            if (part != null && path.equals(part.getFilePath())) {
                // The current item is complete. Begin processing the next attachment in queue.
                partCacheQueue.poll();
                part = nextUncachedPart();

                if (part != null) {
                    log("  caching next part: " + part.getFileName());

                    String uid = getArguments().getString("extraMessageUid");
                    int folderType = getArguments().getInt("extraFolderType");

                    MailTask.downloadAttachment(getActivity(), selectedAccount.getId(), folderType, uid,
                            part.getFileReference(), part.getFilePath(),
                            part.getDisposition().equals("inline"));
                }
                else {
                    // There are no more attachments to cache.
                    log("  no more parts to cache!");
                    cachingAttachments = false;

                    // Send a pending message once all parts are handled.
                    if (sendPending && (unsavedParts == null || unsavedParts.isEmpty())) {
                        log("  send is pending!");
                        // A waiting send goes out only when no CRM uploads remain, and the sending
                        // dialog closes with it.
                        sendMessage(getActivity(), sourceMessage);
                        dismissProgress();
                    }
                }
            }
        }
        else {
            log("saved part error: " + status + ", path: " + path);
            Toast.makeText(getActivity(), getString(R.string.alert_error_adding_attachment,
                    file.getName()), Toast.LENGTH_SHORT).show();

            // Remove the failed attachment part and its view.
            if (!isInline) {
                // A failed part is dropped from attachmentParts and its view, and also from
                // unsavedParts, so it no longer holds back a send waiting on CRM uploads.
                int index = 0;
                int partCount = attachmentParts.size();

                while (index < partCount && !path.equals(attachmentParts.get(index).getFilePath())) {
                    ++index;
                }

                if (index < partCount) {
                    attachmentParts.remove(index);
                    removeAttachmentView(file);
                }

                if (unsavedParts != null) {
                    // Remove the failed part from the unsaved parts.
                    index = unsavedParts.size() - 1;

                    while (index >= 0) {
                        if (path.equals(unsavedParts.get(index).getFilePath())) {
                            unsavedParts.remove(index);
                            break;
                        }

                        --index;
                    }
                }
            }
        }
    }

    private MessageSinglePart nextUncachedPart() {
        log("getNextCachePart");
        AttachmentCache cache = AttachmentCache.getInstance(getActivity());
        MessageSinglePart part = partCacheQueue.peek();

        // Remove and skip parts that have already been cached locally.
        while (part != null && cache.isCached(part)) {
            log("  part is already cached: " + part.getFileName());
            partCacheQueue.poll();
            part = partCacheQueue.peek();
        }

        return part;
    }

    /**
     * Handle results coming from the CRM service.
     */
    private class ComposeCrmCallback extends CrmHelper.CrmEventAdapter {
        @Override
        public void onAccountInfoReceived(int status, AccountInfo info) {
            if (status == STATUS_SUCCESS && info != null) {
                accountInfo = info;
            }
        }

        @Override
        public void onDefaultRecordReceived(int status, String whoId, String name, String type, String id, String label) {
            // Only update the default "what" matching the selected "who".
            if (isAdded() && whoId.equals(logEmailInfo.getWhoId())) {
                // A failed default-record lookup still logs, only without a what-id.
                if (status == STATUS_SUCCESS) {
                    logEmailInfo.setWhatId(id);
                }

                if (autoLogPending) {
                    CrmServiceTask.logEmail(getActivity(), logEmailInfo);
                }
            }
        }

        @Override
        public void onDraftReceived(int status, String guid, String gmailId, Draft draft, Flight flight) {
            // Failed requests and results for another draft are ignored.
            if (status != STATUS_SUCCESS || !gmailId.equals(gmailMessageId)) {
                return;
            }

            if (draft != null && (draft.getPendingFlightPlanId() != -1 ||
                    (flight != null && flight.getStatus().equals("in_progress")))) {
                // Only a draft with a pending flight plan, or whose flight is in progress, is
                // taken over; for other drafts this fragment keeps its own state.
                MessageComposeFragment.this.draft = draft;

                // Enable the flight plan button.
                flightPlanButton.setActivated(true);

                // Create the local flight info object from the flight if one is in progress,
                // otherwise from the draft.
                if (flight != null && flight.getFlightId() != -1) {
                    // An in-progress flight keeps its flight ID and locks the button. A pending
                    // flight is rebuilt from the draft.
                    flightInfo = DraftFlightInfo.createInProgressFlight(flight.getFlightId(),
                            flight.getPersonId(), MessageComposeFragment.this.draft.getTemplateId(),
                            MessageComposeFragment.this.draft.getWhatId());

                    // Lock the flight plan button.
                    flightPlanButton.setClickable(false);
                }
                else {
                    flightInfo = DraftFlightInfo.createPendingFlight(MessageComposeFragment.this.
                            draft.getPendingFlightPlanId(), MessageComposeFragment.this.draft.getWhoId(),
                            MessageComposeFragment.this.draft.getTemplateId(),
                            MessageComposeFragment.this.draft.getWhatId());
                }

                // If tracking is enabled, then turn it on and lock it.
                if (trackingPermission == Plan.PermissionValue.ON) {
                    trackingEnabled = true;
                    trackingButton.setActivated(true);
                    trackingButton.setClickable(false);
                }

                // If Salesforce integration is enabled, then use the draft's logging data.
                if (salesforcePermission == Plan.PermissionValue.ON) {
                    logEmailInfo.setWhoId(flightInfo.getPersonId());
                    logEmailInfo.setWhatId(MessageComposeFragment.this.draft.getWhatId());
                    logEmailInfo.setSetDefaultWhat(MessageComposeFragment.this.draft.isSetDefaultWhat());
                    logEmailInfo.setSubject(MessageComposeFragment.this.draft.getSubject());
                    whoIdResolved = true;
                    autoLogPending = true;
                    setSalesforceActivated(true);
                }

                // The sender switches to the CRM account's Google ID, which flight plans require.
                selectAccount(accountInfo.getGoogleId());
            }
        }

        @Override
        public void onEmailLogged(int status, String taskId) {
            // Without a message built by logEmailToCrm there is nothing to finish.
            if (sourceMessage == null) {
                return;
            }

            if (isAdded()) {
                if (status == STATUS_SUCCESS) {
                    // Update the email message.
                    sourceMessage.setTaskId(taskId);
                    DatabaseManager.getInstance(getContext()).updateEmailMessage(sourceMessage);

                    // Upload the attachment parts to the task.
                    if (unsavedParts != null) {
                        // Parts already cached are uploaded now and dropped from the list. The
                        // rest are downloaded and finished in onPartSaved, which sends once the
                        // list is empty.
                        unsavedParts = CrmAttachmentUploader.uploadCachedAttachments(getContext(), unsavedParts, taskId);

                        // Download the remaining parts.
                        if (!unsavedParts.isEmpty()) {
                            long accountId = selectedAccount.getId();
                            int folderType = getArguments().getInt("extraFolderType");
                            String uid = getArguments().getString("extraMessageUid");

                            CrmAttachmentUploader.downloadAttachments(getContext(), accountId, folderType, uid, unsavedParts);
                        }
                        else {
                            finishSend(getContext(), sourceMessage, true);
                        }
                    }
                    else {
                        finishSend(getContext(), sourceMessage, true);
                    }
                }
                else {
                    // A failed log does not block the send; the message goes out without the
                    // logged flag.
                    Toast.makeText(getContext(), R.string.alert_message_log_error, Toast.LENGTH_SHORT).show();
                    sendMessage(getContext(), sourceMessage);
                }
            }
        }

        @Override
        public void onPeopleLookup(int status, List<Person> personList) {
            if (!isAdded() || status != STATUS_SUCCESS || personList.isEmpty()) {
                return;
            }

            String accountEmail = null;

            if (accountInfo != null) {
                accountEmail = accountInfo.getEmail();
            }

            // Store the people that have a CRM record.
            for (Person person : personList) {
                // Only people with a CRM record are stored.
                if (person.getRecordId() == null) {
                    continue;
                }

                String email = person.getEmail().toLowerCase(Locale.US);
                // Substring test on the raw field text, ignoring case: a record is kept whenever
                // its address appears anywhere in To, Cc or Bcc, not only as a whole token.
                boolean addContact = toField.getText().toString().toLowerCase(Locale.US)
                        .contains(email) ||
                        ccField.getText().toString().toLowerCase(Locale.US)
                                .contains(email) ||
                        bccField.getText().toString().toLowerCase(Locale.US)
                                .contains(email);
                // The account owner's record never arms auto-log, but it is kept as accountPerson
                // even when it is not a recipient.
                boolean isOwner = email.equalsIgnoreCase(accountEmail);

                if (addContact) {
                    peopleByEmail.put(email, person);

                    // Mark the recipient token.
                    toField.markPerson(person);
                    ccField.markPerson(person);
                    bccField.markPerson(person);

                    // Activate auto-log Salesforce interaction button.
                    if (!whoIdResolved && autoLogComposeEnabled && !isOwner) {
                        autoLogPending = true;
                        setSalesforceActivated(true);
                    }
                }

                if (isOwner) {
                    accountPerson = person;
                }
            }
        }

        @Override
        public void onPreferencesReceived(int status, Preferences preferences) {
            if (isAdded() && status == STATUS_SUCCESS) {
                // Each flag needs both the user's preference and the plan permission.
                autoLogComposeEnabled = preferences.isAutoLogComposeEnabled() &&
                        CrmHelper.getPermissionValue(getContext(), Plan.Permission.AUTO_LOG) == Plan.PermissionValue.ON;
                trackingLinksEnabled = preferences.isTrackingLinksEnabled() &&
                        CrmHelper.getPermissionValue(getContext(), Plan.Permission.LINK_TRACKING) == Plan.PermissionValue.ON;
                blockOrgOpens = preferences.isBlockOrgOpensEnabled();

                boolean trackingEnabled = preferences.isTrackingDefaultEnabled();

                // Default tracking goes through the button's click handler so the field and the
                // button stay in step. It only turns tracking on, never off.
                if (MessageComposeFragment.this.trackingEnabled == false &&
                        trackingEnabled && trackingPermission == Plan.PermissionValue.ON) {
                    trackingButton.callOnClick();
                }
            }
        }
    }

    /**
     * The last account with an exactly equal address wins; with no match the current account
     * stays. The spinner is rebuilt to hold only this account and its aliases, unsorted.
     */
    private void selectAccount(String accountEmail) {
        // Select the account that matches the Google ID property.
        for (EmailAccount account : emailAccounts) {
            if (account.getEmail().equals(accountEmail)) {
                selectedAccount = account;
            }
        }

        // Build the spinner list, populating it with aliases.
        List<Pair<String, EmailAccount>> spinnerItems = new ArrayList<Pair<String, EmailAccount>>();

        // Always add the primary email address as the first item.
        spinnerItems.add(new Pair<String, EmailAccount>(selectedAccount.getEmail(), selectedAccount));

        // Add the account's aliases to the spinner list.
        if (selectedAccount.getAliases().isEmpty()) {
            fromSpinner.setBackground(null);
            fromSpinner.setEnabled(false);
        }
        else {
            for (String alias : selectedAccount.getAliases()) {
                spinnerItems.add(new Pair<String, EmailAccount>(alias, selectedAccount));
            }
        }

        // Find the position of the current account in the list.
        final long accountId = selectedAccount.getId();
        final int position = findAliasIndex(accountId, spinnerItems);

        // Create the spinner adapter.
        InboxAppSpinnerHelper adapter = new InboxAppSpinnerHelper(getActivity(), spinnerItems);

        fromSpinner.setAdapter(adapter);
        fromSpinner.setSelection(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_compose, container, false);
        scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        toField = (CirrusRecipientEditTextView)view.findViewById(R.id.toField);
        ccField = (CirrusRecipientEditTextView)view.findViewById(R.id.ccField);
        bccField = (CirrusRecipientEditTextView)view.findViewById(R.id.bccField);
        recipientsRevealButton = view.findViewById(R.id.recipientsRevealButton);
        subjectField = (EditText)view.findViewById(R.id.subjectText);
        bodyEditor = (RichTextEditorView)view.findViewById(R.id.composeMessage);
        attachmentsContainer = (ViewGroup)view.findViewById(R.id.attachmentsContainer);
        ccRow = view.findViewById(R.id.ccRow);
        bccRow = view.findViewById(R.id.bccRow);

        Bundle arguments = getArguments();

        // Inflated against the toolbar for its layout params but not attached; onActivityCreated
        // adds it to the toolbar.
        fromSpinner = (Spinner)inflater.inflate(R.layout.toolbar_title_spinner, getBaseActivity().getToolbar(), false);

        emailAccounts = loadEmailAccounts();

        // A single account without aliases leaves nothing to choose, so the spinner is disabled.
        // With more than one account they are sorted by address.
        if (emailAccounts.size() == 1) {
            // Disable the from field for single mailbox configurations without aliases.
            if (emailAccounts.get(0).getAliases().isEmpty()) {
                fromSpinner.setBackground(null);
                fromSpinner.setEnabled(false);
            }
        }
        else {
            // Sort the accounts by the E-mail address.
            Collections.sort(emailAccounts, new Comparator<EmailAccount>() {
                @Override
                public int compare(EmailAccount lhs, EmailAccount rhs) {
                    return lhs.getEmail().compareTo(rhs.getEmail());
                }
            });
        }

        // Build the spinner list, populating it with aliases.
        List<Pair<String, EmailAccount>> spinnerItems = new ArrayList<Pair<String, EmailAccount>>();

        for (EmailAccount account : emailAccounts) {
            List<String> aliases = account.getAliases();

            // Sort the aliases if more than one exists.
            if (aliases.size() > 1) {
                // Sorts the account's own alias list in place.
                Collections.sort(aliases, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return lhs.compareTo(rhs);
                    }
                });
            }

            // Add the primary address before the aliases.
            spinnerItems.add(new Pair<String, EmailAccount>(account.getEmail(), account));

            for (String alias : aliases) {
                spinnerItems.add(new Pair<String, EmailAccount>(alias, account));
            }
        }

        // Find the position of the current account in the list.
        final long accountId = arguments.getLong("extraAccountId", -1);
        // Without an account argument, the first account in sorted order is used.
        final int position = findAliasIndex(accountId == -1 ? emailAccounts.get(0).getId() :
                        accountId, spinnerItems);

        // Create the spinner adapter.
        InboxAppSpinnerHelper adapter = new InboxAppSpinnerHelper(getActivity(), spinnerItems);

        fromSpinner.setAdapter(adapter);
        fromSpinner.setOnItemSelectedListener(this);
        fromSpinner.setSelection(position);

        // Remove the spinner background.
        fromSpinner.setBackgroundResource(0);

        // Create a new adapter for the dropdown list.
        Rfc822Tokenizer tokenizer = new Rfc822Tokenizer();
        // One tokenizer and one suggestion adapter are shared by the three recipient fields.
        BaseRecipientAdapter adp = new BaseRecipientAdapter(getActivity());

        toField.setTokenizer(tokenizer);
        toField.setAdapter(adp);

        ccField.setTokenizer(tokenizer);
        ccField.setAdapter(adp);

        bccField.setTokenizer(tokenizer);
        bccField.setAdapter(adp);

        // When the READ_CONTACT permission is not available, disable the contact lookup.
        if (!PermissionUtils.hasReadContactsPermission(getActivity())) {
            toField.setResolveContactsEnabled(false);
            ccField.setResolveContactsEnabled(false);
            bccField.setResolveContactsEnabled(false);
        }

        // Show the Cc and Bcc fields when the button is tapped.
        recipientsRevealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ccRow.setVisibility(View.VISIBLE);
                bccRow.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
                ccShown = bccShown = true;
            }
        });

        // Show the CRM indicators when connected to the CRM.
        if (CrmHelper.isSignedIn(getContext())) {
            toField.setCrmIndicatorEnabled(true);
            ccField.setCrmIndicatorEnabled(true);
            bccField.setCrmIndicatorEnabled(true);
        }

        bodyEditor.setEditorCallback(this);

        // Configure the editor for the given action.
        composeMode = arguments.getInt("extraType", COMPOSE_ACTION_COMPOSE);

        // Each mode fills the fields before the watchers are attached below, so loaded recipients
        // and subject do not pass through recipientWatcher.
        switch (composeMode) {
            case COMPOSE_ACTION_COMPOSE:
                loadComposeArguments();
                break;
            case COMPOSE_ACTION_REPLY:
                loadReplyMessage(false);
                break;
            case COMPOSE_ACTION_REPLY_ALL:
                loadReplyMessage(true);
                break;
            case COMPOSE_ACTION_FORWARD:
                loadForwardMessage();
                break;
            case COMPOSE_ACTION_DRAFT:
                loadDraftMessage();
                break;
        }

        // Watch the recipient and subject fields for changes.
        toField.addTextChangedListener(recipientWatcher);
        ccField.addTextChangedListener(recipientWatcher);
        bccField.addTextChangedListener(recipientWatcher);
        subjectField.addTextChangedListener(recipientWatcher);

        // Salesforce interaction buttons.
        meetingButton = (ImageButton)view.findViewById(R.id.bookMeeting);
        salesforceButton = (ImageButton)view.findViewById(R.id.addToSalesforce);
        trackingButton = (ImageButton)view.findViewById(R.id.addTracking);
        flightPlanButton = (ImageButton)view.findViewById(R.id.addFlightPlan);
        templateButton = (ImageButton)view.findViewById(R.id.addTemplate);
        View attachButton = view.findViewById(R.id.attach);

        // Below Android 5.0, tint the icons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            meetingButton.setImageDrawable(tintIcon(meetingButton.getDrawable()));
            salesforceButton.setImageDrawable(tintIcon(salesforceButton.getDrawable()));
            trackingButton.setImageDrawable(tintIcon(trackingButton.getDrawable()));
            flightPlanButton.setImageDrawable(tintIcon(flightPlanButton.getDrawable()));
            templateButton.setImageDrawable(tintIcon(templateButton.getDrawable()));
        }

        // Set the click listeners.
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View anchorView) {
                PopupMenu popupMenu = new PopupMenu(anchorView.getContext(), anchorView);
                popupMenu.getMenuInflater().inflate(R.menu.compose_attach, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_attach:
                                pickAttachment();
                                return true;
                            case R.id.menu_take_photo:
                                startCamera();
                                return true;
                            case R.id.menu_insert_cloud:
                                startActivityForResult(new Intent(getActivity(), AttachmentActivity.class),
                                        REQUEST_PICK_ATTACHMENT);
                                return true;
                            default:
                                return false;
                        }
                    }
                });

                popupMenu.show();
            }
        });

        meetingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ON opens the feature, and any other value prompts for it through
                // requestPermission. OFF also hides the button further down.
                if (assistantToPermission == Plan.PermissionValue.ON) {
                    // Request the meeting from the host.
                    if (isAssistantToSupported()) {
                        sendAtsRequest();
                    } else {
                        View parent = getView();

                        if (parent != null) {
                            // The snackbar names the account currently selected in the spinner.
                            EmailAccount from = ((Pair<String, EmailAccount>)fromSpinner.getSelectedItem()).second;

                            Snackbar.make(parent, parent.getContext().getString(
                                    R.string.warn_ato_unsupported_account, from.getEmail()),
                                    Snackbar.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Prompt the trial user to purchase the feature.
                    requestPermission(Plan.Permission.ASSISTANT_TO);
                }
            }
        });

        salesforceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (salesforcePermission == Plan.PermissionValue.ON) {
                    // When sign-in is needed, the action is remembered and resumed from the
                    // REQUEST_SIGN_IN result.
                    if (!CrmHelper.isSignedIn(getActivity())) {
                        signInHelper.setFunctionId(SIGN_IN_LOG_EMAIL);
                        signInHelper.showSignInDialog(R.string.title_crm_log_email, R.string.crm_sign_in_log_email);
                    } else {
                        openLogEmail();
                    }
                } else {
                    // Prompt the trial user to purchase the Add to Salesforce feature.
                    requestPermission(Plan.Permission.ADD_TO_SALESFORCE);
                }
            }
        });

        trackingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackingPermission == Plan.PermissionValue.ON) {
                    // Toggle the tracking state.
                    trackingEnabled = !trackingEnabled;
                    trackingButton.setActivated(trackingEnabled);
                } else {
                    // Prompt the trial user to purchase the Track Opens feature.
                    requestPermission(Plan.Permission.EMAIL_TRACKING);
                }
            }
        });

        flightPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flightPlansPermission == Plan.PermissionValue.ON) {
                    // The selected account and the primary ID must match.
                    if (!checkPrimaryAccount()) {
                        return;
                    }

                    // Check that at least one CRM record exists.
                    boolean hasRecord = false;

                    // At least one recipient must have a CRM record. Recipients not in the CRM are
                    // collected too, but they have no record ID.
                    for (Person person : collectPersons(false, true)) {
                        if (person.getRecordId() != null) {
                            hasRecord = true;
                            break;
                        }
                    }

                    // Stop here if no recipient records were found in Salesforce.
                    if (!hasRecord) {
                        MessageComposeFragment.this.showNoCrmRecipientDialog();
                        return;
                    }

                    if (!whoIdResolved) {
                        Person person = findPrimaryPerson();

                        if (person != null) {
                            logEmailInfo.setWhoId(person.getRecordId());
                            whoIdResolved = true;
                        }
                    }

                    openFlightPlanAuth();
                } else {
                    // Prompt the trial user to purchase the Flight Plans feature.
                    requestPermission(Plan.Permission.FLIGHT_PLANS);
                }
            }
        });

        templateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (templatesPermission == Plan.PermissionValue.ON) {
                    if (!CrmHelper.isSignedIn(getActivity())) {
                        signInHelper.setFunctionId(SIGN_IN_TEMPLATES);
                        signInHelper.showSignInDialog(R.string.title_templates, R.string.crm_sign_in_templates);
                    } else {
                        openTemplates();
                    }
                } else {
                    // Prompt the trial user to purchase the Email Templates feature.
                    requestPermission(Plan.Permission.EMAIL_TEMPLATES);
                }
            }
        });

        // Hide the templates button if the feature is OFF or Salesforce is not enabled.
        if ((templatesPermission == Plan.PermissionValue.OFF)
                || !CrmHelper.isPermissionOn(getContext(), Plan.Permission.SALESFORCE)) {
            templateButton.setVisibility(View.GONE);
            view.findViewById(R.id.spaceTemplate).setVisibility(View.GONE);
        }

        // Hide the Salesforce interaction buttons that are set to off.
        if (salesforcePermission == Plan.PermissionValue.OFF) {
            salesforceButton.setVisibility(View.GONE);
            view.findViewById(R.id.spaceAts).setVisibility(View.GONE);
        }

        if (assistantToPermission == Plan.PermissionValue.OFF) {
            meetingButton.setVisibility(View.GONE);
            view.findViewById(R.id.spaceMeeting).setVisibility(View.GONE);
        }

        // Hide the flight plan button if the feature is OFF or not available.
        if (flightPlansPermission == Plan.PermissionValue.OFF
                || !CrmHelper.isPermissionOn(getContext(), Plan.Permission.SALESFORCE)
                || !CrmHelper.isInsightSession(getContext())) {
            flightPlanButton.setVisibility(View.GONE);
            view.findViewById(R.id.spaceFlightPlan).setVisibility(View.GONE);
        }

        // Hide the tracking button if the feature is OFF.
        if (trackingPermission == Plan.PermissionValue.OFF) {
            trackingButton.setVisibility(View.GONE);
            view.findViewById(R.id.spaceTracking).setVisibility(View.GONE);
        }

        // Restore the activated states for the Salesforce interaction buttons.
        if (savedInstanceState != null) {
            // On recreation the button states are restored from fields that survived; otherwise
            // the buttons start inactive.
            setSalesforceActivated(autoLogPending);

            if (trackingEnabled) {
                trackingButton.setActivated(true);
            }
            if (flightInfo != null) {
                flightPlanButton.setActivated(true);
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Save the changes as a draft.
        if (dirty) {
            // With no editor text yet, the draft is saved with an empty body.
            String html = editorText != null ? editorText : "";
            EmailMessage message = buildMessage(getActivity(), html);

            saveDraftOrFinish(getActivity(), message);
        }
    }

    // Debug logging is disabled.
    private static void log(String msg) {
    }

    /**
     * File information for an Android URI.
     */
    private static class AttachmentInfo {
        /**
         * size is −1 when the provider gave no size; sizeText is formatted once here.
         */
        private final String name;
        private final long size;
        private final String sizeText;

        AttachmentInfo(Context context, String name, long size) {
            this.name = name;
            this.size = size;
            this.sizeText = NumberFormatter.formatFileSize(context, size);
        }

        public String getSizeText() {
            return sizeText;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }
    }

    /**
     * The host is the parent activity and must implement this interface to receive callbacks
     * when the draft is saved, a meeting is requested, or the message is sent.
     */
    public interface MessageComposeInterface {
        void onDraftSaved();
        void onBookMeeting(String sender, String participants);
        void onMessageSent();
    }

    /**
     * Exactly one of file, cloudFile or uri is set, depending on the constructor used.
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView imageView;
        private File file;
        private CloudFile cloudFile;
        private Uri uri;

        private ThumbnailTask(View attachmentView, File file) {
            this.imageView = (ImageView)attachmentView.findViewById(R.id.image);
            this.file = file;
        }

        private ThumbnailTask(View attachmentView, Uri content) {
            this.imageView = (ImageView)attachmentView.findViewById(R.id.image);
            this.uri = content;
        }

        private ThumbnailTask(View attachmentView, CloudFile cloudFile) {
            this.imageView = (ImageView)attachmentView.findViewById(R.id.image);
            this.cloudFile = cloudFile;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap thumbnail = null;
            int width = imageView.getWidth();
            int height = imageView.getHeight();

            // Returns no thumbnail while the image view has no width yet, since there is no size
            // to decode to.
            if (width == 0) {
                return null;
            }

            // A file that does not exist yet, such as a part still downloading, gets no thumbnail.
            // refreshAttachmentView posts a new preview once it is saved.
            if (uri != null) {
                thumbnail = ThumbnailUtils.decodeContentUri(getActivity(), uri, width, height);
            }
            else if (file != null && file.exists()) {
                thumbnail = ThumbnailUtils.decodeFile(file, width, height);
            }
            else if (cloudFile != null) {
                ThumbnailUtils.DiskCache diskCache = ThumbnailUtils.getDiskCache(getActivity());
                if (diskCache != null) {
                    thumbnail = diskCache.get(cloudFile.getFileId());
                }
            }

            return thumbnail;
        }

        @Override
        protected void onPostExecute(Bitmap thumbnail) {
            if (thumbnail != null) {
                ImageView imageView = (ImageView) this.imageView.findViewById(R.id.image);
                imageView.setImageBitmap(thumbnail);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    private class PartPreviewRunnable implements Runnable {
        private View fileView;
        private File file;
        private boolean isImage;

        public PartPreviewRunnable(View fileView, MessageSinglePart part) {
            this.fileView = fileView;
            this.file = new File(part.getFilePath());

            String mimeType = AttachmentCache.getMimeType(part);

            // This constructor detects images from the part's MIME type; the File constructor
            // below goes by the extension instead.
            this.isImage = mimeType != null && ClipDescription.compareMimeTypes(mimeType, "image/*");
        }

        public PartPreviewRunnable(View fileView, File file) {
            this.fileView = fileView;
            this.file = file;

            // With no dot, lastIndexOf returns −1 and the whole name is used as the extension.
            String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            this.isImage = mimeType != null && ClipDescription.compareMimeTypes(mimeType, "image/*");
        }

        @Override
        public void run() {
            ImageView imageView = (ImageView)fileView.findViewById(R.id.image);

            imageView.setVisibility(View.VISIBLE);

            // Show a thumbnail for images and a file type icon otherwise.
            if (isImage) {
                new ThumbnailTask(fileView, file).execute();
            }
            else {
                String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
                imageView.setImageResource(FileType.fromExtension(extension).getIconResId());
            }
        }
    }

    private class UriPreviewRunnable implements Runnable {
        private View fileView;
        private Uri uri;

        public UriPreviewRunnable(View fileView, Uri uri) {
            this.fileView = fileView;
            this.uri = uri;
        }

        @Override
        public void run() {
            ImageView imageView = (ImageView)fileView.findViewById(R.id.image);

            imageView.setVisibility(View.VISIBLE);

            ContentResolver resolver = getActivity().getContentResolver();
            String mimeType = resolver.getType(uri);

            // Show a thumbnail for images and a file type icon otherwise.
            if (ClipDescription.compareMimeTypes(mimeType, "image/*")) {
                new ThumbnailTask(fileView, uri).execute();
            }
            else {
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

                // A MIME type with no known extension leaves the image as inflated.
                if (extension != null) {
                    imageView.setImageResource(FileType.fromExtension(extension).getIconResId());
                }
            }
        }
    }

    private class CloudPreviewRunnable implements Runnable {
        private View fileView;
        private CloudFile cloudFile;

        public CloudPreviewRunnable(View fileView, CloudFile cloudFile) {
            this.fileView = fileView;
            this.cloudFile = cloudFile;
        }

        @Override
        public void run() {
            ImageView imageView = (ImageView)fileView.findViewById(R.id.image);
            imageView.setVisibility(View.VISIBLE);

            FileType fileType = cloudFile.getType();

            if (cloudFile.getType() == FileType.IMAGE) {
                new ThumbnailTask(fileView, cloudFile).execute();
            }
            else {
                imageView.setImageResource(fileType.getIconResId());
            }
        }
    }
}
