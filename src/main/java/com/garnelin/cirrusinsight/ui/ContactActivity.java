/*
 * Shows the mail history for one address in R.id.container, starting from an all-mail folder list
 * filtered to the "extraEmail" intent extra. Thread and single-message views replace that list and
 * are pushed on the back stack. Compose, reply, forward and log callbacks from the list, thread
 * and message fragments all go through one MessageLauncher, which is written to and read back from
 * the instance state bundle. The floating button opens FabCreateRecordActivity under request code
 * 1, or composes directly when the new record menu permission is OFF. Record creation runs under
 * request code 2, and on RESULT_OK its result opens the created record.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;

import java.util.ArrayList;

import unnamed.FabAnimator;
import unnamed.MessageLauncher;
import unnamed.NewContactDialog;

/**
 * Shows the communication history for the email passed in "extraEmail". It starts on a
 * MessageFolderFragment in R.id.container and pushes thread views on top of it.
 */
public class ContactActivity extends BaseActivity implements View.OnClickListener,
        MessageListFragment.ThreadSelectionListener, MessageListFragment.MessageSelectionListener,
        MessageViewFragment.MessageViewListener, NewContactDialog.ContactTypeListener {

    private static final String LOG_TAG = ContactActivity.class.getSimpleName();

    private MessageLauncher messageLauncher;
    private ImageView floatingActionButton;
    private FabMenuHandler fabHandler;
    /**
     * Passed to openRecordForEmailWithId by selectContact; onMessageOpened resets it to 0 each
     * time a message is opened.
     */
    private long selectedAccountId;
    /**
     * Read once in onCreate; onClick uses it to choose between the create menu and composing
     * straight away.
     */
    private Plan.PermissionValue newRecordMenuPermission;

    @Override
    public void onListRefreshed() {

    }

    @Override
    public void onMessageOpened(long accountId, int folderType, String uid) {
        // The launcher keeps the opened message's location, and the launcher itself is parcelled
        // in onSaveInstanceState.
        messageLauncher.setMessageLocation(accountId, folderType, uid);
        selectedAccountId = 0L;
        // Replacing the fragment and adding it to the back stack lets Back return to the previous
        // view; the last two animations play when that entry is popped.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container, MessageViewFragment.newInstance(uid, accountId, folderType))
                .addToBackStack(null)
                .commit();
        // The button stays hidden while a thread or message is shown; onBackPressed shows it again
        // when the last back stack entry is popped.
        FabAnimator.hideFab(floatingActionButton);
    }

    @Override
    public void selectContact(long accountId, final String name, final String email,
                                     final Person person, String messageBody) {
        messageLauncher.openRecordForEmailWithId(this, name, email, person, messageBody,
                selectedAccountId, false);
    }

    @Override
    public void onThreadSelected(long accountId, String threadRoot, String subject) {
        // The thread always opens with the all-mail folder type, whatever list it was picked from.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container, ThreadFragment.newInstance(accountId, EmailFolder.FOLDER_TYPE_ALL_MAIL, threadRoot, subject))
                .addToBackStack(null)
                .commit();
        FabAnimator.hideFab(floatingActionButton);
    }

    @Override
    public void composeMessage(long accountId) {
        messageLauncher.startCompose(this, accountId);
    }

    @Override
    public void forwardMessage(long accountId, int folderType, String messageUid) {
        messageLauncher.startComposeTypeFour(this, accountId, folderType, messageUid);
    }

    @Override
    public void replyAllToMessage(long accountId, int folderType, String messageUid) {
        messageLauncher.startComposeTypeThree(this, accountId, folderType, messageUid);
    }

    @Override
    public void replyToMessage(long accountId, int folderType, String messageUid) {
        messageLauncher.startComposeTypeTwo(this, accountId, folderType, messageUid);
    }

    @Override
    public void logEmail(LogEmailInfo info, ArrayList<Person> people, long[] attachments) {
        messageLauncher.startLogEmail(this, info, people, attachments);
    }

    @Override
    public void onTypeChosen(String type, String name, String email) {
        // Request code 2 sends the created record's result to onActivityResult, which then opens
        // it.
        CrmRecordActivity.startForResult(this, type, name, email, null, 2);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fab);

        setHomeEnabled(true);
        setTitle(R.string.title_communication_history);

        floatingActionButton = (ImageView) findViewById(R.id.floating_action_button);

        String email = getIntent().getStringExtra("extraEmail");

        // After recreation the fragment manager restores the folder fragment itself, so only the
        // launcher is read back; adding the fragment again would put a second list in the
        // container.
        if (savedInstanceState != null) {
            messageLauncher = savedInstanceState.getParcelable("savedMessageInfo");
        } else {
            MessageFolderFragment fragment = MessageFolderFragment.newInstance(EmailFolder.FOLDER_TYPE_ALL_MAIL, email);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
            messageLauncher = new MessageLauncher();
        }

        // A restored dialog is found by its tag and given this new activity instance as its
        // listener.
        NewContactDialog newContactDialog = (NewContactDialog) getSupportFragmentManager()
                .findFragmentByTag("fragmentTagnewContact");
        if (newContactDialog != null) {
            newContactDialog.setContactTypeListener(this);
        }

        floatingActionButton.setOnClickListener(this);
        newRecordMenuPermission = CrmHelper.getPermissionValue(this, Plan.Permission.NEW_RECORD_MENU);

        fabHandler = new FabMenuHandler();
    }

    @Override
    public void onBackPressed() {
        // A count of 1 means this pop returns to the folder list, so the button and title are
        // restored first. Opening a thread and then pressing Back gives count 1, so the button
        // reappears.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            FabAnimator.showFab(floatingActionButton);
            setTitle(R.string.title_communication_history);
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 matches startActivityForResult in onClick; code 2 matches the record starts in
        // onTypeChosen and FabMenuHandler.
        switch (requestCode) {
            case 1:
                fabHandler.dispatchResult(this, resultCode, data);
                break;
            case 2:
                // The extras are read only on RESULT_OK, so a cancelled create opens nothing.
                if (resultCode == Activity.RESULT_OK) {
                    CrmParentActivity.openRecord(this, data.getStringExtra("keyRecordType"),
                            data.getStringExtra("keyRecordId"), data.getStringExtra("keyRecordName"));
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("savedMessageInfo", messageLauncher);
    }

    @Override
    public void onClick(View view) {
        if (view == floatingActionButton) {
            // Any value other than OFF shows the menu with compose and record entries enabled; OFF
            // skips the menu and composes with account id -1.
            if (newRecordMenuPermission != Plan.PermissionValue.OFF) {
                Intent intent = new Intent(this, FabCreateRecordActivity.class);
                intent.putExtra("extraEnableComposeEmail", true);
                intent.putExtra("extraEnableRecordMenu", true);
                startActivityForResult(intent, 1);
                // Both animations are 0, so the menu appears over this screen with no transition.
                overridePendingTransition(0, 0);
            } else {
                composeMessage(-1);
            }
        }
    }

    /**
     * dispatchResult turns the menu's result into one of these callbacks; a chosen record type
     * starts a create under request code 2 with no name or email.
     */
    private class FabMenuHandler extends FabCreateRecordActivity.FabCreateRecordCallbacks {
        @Override
        public void onComposeEmail() {
            ContactActivity.this.composeMessage(-1);
        }

        @Override
        public void onRecordTypeChosen(String type) {
            CrmRecordActivity.startForResult(ContactActivity.this, type, null, null, null, 2);
        }

        @Override
        public void onPermissionDenied(Plan.Permission permission) {
            showUpsell(permission);
        }
    }
}
