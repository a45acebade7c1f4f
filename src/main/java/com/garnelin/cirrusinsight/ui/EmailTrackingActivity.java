/*
 * Drawer screen for email tracking. On first creation it shows either the details for a message id
 * from the intent, or the tracking list for an optional user record id. Later taps push tracking
 * details or message views onto the back stack. A parcelable MessageLauncher, saved and restored
 * across recreation, records the location of an opened message and starts compose, reply,
 * reply-all, forward, email logging and contact lookup. The drawer indicator is on only at
 * back-stack level 0 and only while no user record id is set.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.app.NotificationReceiver;
import com.garnelin.cirrusinsight.crm.database.EmailTracking;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;
import com.garnelin.cirrusinsight.crm.database.Person;

import java.util.ArrayList;

import unnamed.CrashReporter;
import unnamed.FabAnimator;
import unnamed.MessageDialogFragment;
import unnamed.MessageLauncher;
import unnamed.NewContactDialog;

public class EmailTrackingActivity extends NavDrawerActivity
        implements EmailTrackingFragment.EmailTrackingFragmentListener,
                   MessageViewFragment.MessageViewListener,
                   EmailTrackingDetailsFragment.Callbacks,
                   NewContactDialog.ContactTypeListener {
    private static final String LOG_TAG = EmailTrackingActivity.class.getSimpleName();

    /**
     * Restored from the bundle when one exists, otherwise newly made. openMessage stores the
     * message location in it.
     */
    private MessageLauncher messageInfo;
    /**
     * Set only on first creation, in the list branch. While it is non-null, the drawer indicator
     * stays off.
     */
    private String userRecordId;
    private static final String EXTRA_TRACKING_MESSAGE_ID = "extraTrackingMessageId";
    private static final String EXTRA_USER_RECORD_ID = "extraUserRecordId";
    private static final String SAVED_MESSAGE_INFO = "savedMessageInfo";

    @Override
    public void logEmail(LogEmailInfo emailInfo, ArrayList<Person> people, long[] attachmentIds) {
        messageInfo.startLogEmail(this, emailInfo, people, attachmentIds);
    }

    @Override
    public void replyToMessage(long accountId, int folderType, String messageUid) {
        messageInfo.startComposeTypeTwo(this, accountId, folderType, messageUid);
    }

    @Override
    public void forwardMessage(long accountId, int folderType, String messageUid) {
        messageInfo.startComposeTypeFour(this, accountId, folderType, messageUid);
    }

    @Override
    public void selectContact(long accountId, String name, String emailAddress, Person recipient, String input) {
        messageInfo.openRecordForEmail(this, name, emailAddress, recipient, input);
    }

    @Override
    public void showTrackingDetail(EmailTracking tracking) {
        CrashReporter.logMessage(Log.DEBUG, LOG_TAG, "onEmailTrackingSelected: tracking=" + tracking);

        // Trackings without a guid open nothing.
        if (tracking.getGuid() != null) {
            // Turned off before pushing, because the details screen sits at back-stack level 1.
            setDrawerIndicatorEnabled(false);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.container, EmailTrackingDetailsFragment.newInstance(tracking))
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onTypeChosen(String recordType, String name, String emailAddress) {
        // Opens a record screen for the chosen record type, prefilled with the contact's name and
        // email address.
        final Intent intent = new Intent(this, CrmRecordActivity.class);
        intent.putExtra("extraMode", 1);
        intent.putExtra("extraRecordType", recordType);
        intent.putExtra("extraName", name);
        intent.putExtra("extraEmail", emailAddress);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Read before super so the value reflects the state before this back press. At 1, the
        // press returns to level 0, where the drawer indicator belongs unless a user record is shown.
        boolean atLevelZero = (getSupportFragmentManager().getBackStackEntryCount() == 1);

        if (atLevelZero && userRecordId == null) {
            setDrawerIndicatorEnabled(true);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer);
        setTitle(R.string.title_email_tracking);
        // Cancels the notification that launched this screen, if there was one.
        NotificationReceiver.cancelNotification(this, getIntent());
        // The floating button is hidden right away because this screen does not use it.
        FabAnimator.hideFabImmediately((ImageView) findViewById(R.id.floating_action_button));

        if (savedInstanceState != null) {
            messageInfo = (MessageLauncher) savedInstanceState.getParcelable(SAVED_MESSAGE_INFO);
        } else {
            messageInfo = new MessageLauncher();
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment currentFragment = fragmentManager.findFragmentById(R.id.container);
        // The container already holds a restored fragment, so the intent is not read again.
        if (currentFragment != null) {
            // A fragment is already shown, so there is no need to create one:
            return;
        }

        final Intent intent = getIntent();
        final String trackingMessageId = intent.getStringExtra(EXTRA_TRACKING_MESSAGE_ID);
        // A message id in the intent takes precedence; the list is shown only when it is absent.
        if (trackingMessageId != null) {
            CrashReporter.logMessage(Log.DEBUG, LOG_TAG, "onCreate: messageId=" + trackingMessageId);
            // Open the tracking details:
            final EmailTrackingDetailsFragment details = EmailTrackingDetailsFragment.newInstanceByMessageId(trackingMessageId);
            fragmentManager.beginTransaction().add(R.id.container, details).commit();
        } else {
            // May be null; the list fragment is built with whatever value the intent holds.
            userRecordId = intent.getStringExtra(EXTRA_USER_RECORD_ID);
            logMessage("- user record id=" + userRecordId);
            final EmailTrackingFragment list = EmailTrackingFragment.newInstance(userRecordId);
            fragmentManager.beginTransaction().add(R.id.container, list).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVED_MESSAGE_INFO, messageInfo);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start. For example, a back-stack count of 0 turns the indicator on and a
        // count of 1 turns it off.
        if (userRecordId == null) {
            // Show the drawer open icon only at level 0
            setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() < 1);
        } else {
            setDrawerIndicatorEnabled(false);
        }
    }

    private static void logMessage(final String message) {}


    @Override
    public void openMessage(long accountId, int folderType, String uid) {
        if (uid != null) {
            // Records the message location in the launcher, which is saved with the instance
            // state, before showing the message.
            messageInfo.setMessageLocation(accountId, folderType, uid);
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_right,
                          R.anim.exit_to_left,
                          R.anim.enter_from_left,
                          R.anim.exit_to_right);
            transaction.replace(R.id.container, MessageViewFragment.newInstance(uid, accountId, folderType, true));
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            // A null uid cannot be opened, so a dialog that cannot be cancelled, with a single OK
            // button, reports it instead.
            DialogFragment dialogFragment = MessageDialogFragment.newButtonDialog(
                null,
                    getString(R.string.alert_unable_to_find_message),
                getString(R.string.button_okay),
                null,
                null);
            // show message
            dialogFragment.setCancelable(false);
            dialogFragment.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void replyAllToMessage(long accountId, int folderType, String uid) {
        messageInfo.startComposeTypeThree(this, accountId, folderType, uid);
    }

    @Override
    public void composeMessage(long accountId) {
        messageInfo.startCompose(this, accountId);
    }

    @Override
    public void selectContact(long messageId, String type, String emailAddress, Person defaultRecipient) {
        // Forwards to the five-argument form, passing messageId in the account id position, type
        // as the name, and null input.
        selectContact(messageId, type, emailAddress, defaultRecipient, null);
    }
}
