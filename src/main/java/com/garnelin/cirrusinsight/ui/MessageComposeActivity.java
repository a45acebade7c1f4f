package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.garnelin.assistantto.ui.AssistantToActivity;
import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServers;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.util.ArrayList;

/**
 * Hosts MessageComposeFragment. The starters' extras become the fragment's arguments: extraType
 * (1 compose, 2 reply, 3 reply all, 4 forward, 5 draft), extraAccountId, extraFolderType,
 * extraMessageUid, and the standard EXTRA_EMAIL, EXTRA_CC, EXTRA_BCC, EXTRA_SUBJECT, EXTRA_TEXT
 * and EXTRA_STREAM of a new message.
 */
public class MessageComposeActivity extends BaseActivity
        implements MessageComposeFragment.MessageComposeInterface {

    private static final int REQUEST_BOOK_MEETING = 1;

    private static Bundle toArguments(Intent intent) {
        Bundle args = new Bundle();
        args.putInt("extraType", intent.getIntExtra("extraType", 1));
        args.putLong("extraAccountId", intent.getLongExtra("extraAccountId", -1));
        args.putInt("extraFolderType", intent.getIntExtra("extraFolderType", -1));
        args.putString("extraMessageUid", intent.getStringExtra("extraMessageUid"));
        args.putStringArray("extraTo", intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        args.putStringArray("extraCc", intent.getStringArrayExtra(Intent.EXTRA_CC));
        args.putStringArray("extraBcc", intent.getStringArrayExtra(Intent.EXTRA_BCC));
        args.putString("extraSubject", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        args.putString("extraBody", intent.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> attachments = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (attachments != null) {
            args.putParcelableArrayList("extraAttachments", attachments);
        }
        return args;
    }

    private MessageComposeFragment getComposeFragment() {
        return (MessageComposeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setHomeEnabled(true);
        setNavigationIconRes(R.drawable.ic_close_20dp);

        if (savedInstanceState == null) {
            MessageComposeFragment fragment = new MessageComposeFragment();
            fragment.setArguments(toArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    /**
     * A changed message is saved as a draft first; onDraftSaved then closes the screen.
     */
    @Override
    public void onBackPressed() {
        MessageComposeFragment fragment = getComposeFragment();
        if (fragment != null && fragment.hasChanges()) {
            fragment.saveDraft();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDraftSaved() {
        finish();
    }

    @Override
    public void onMessageSent() {
        finish();
    }

    /**
     * Opens the meeting scheduler for the sender's account with the CRM session; the chosen
     * times come back into the message body.
     */
    @Override
    public void onBookMeeting(String sender, String participants) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(sender);
        String email = tokens.length > 0 ? tokens[0].getAddress() : sender;
        EmailAccount account = DatabaseManager.getInstance(this).getEmailAccount(email);

        Intent intent = new Intent(this, AssistantToActivity.class);
        intent.putExtra(AssistantToActivity.EXTRA_ORGANIZER, sender);
        intent.putExtra(AssistantToActivity.EXTRA_PARTICIPANT, participants);
        intent.putExtra(AssistantToActivity.EXTRA_PLATFORM,
                account != null ? account.getPlatform() : null);
        intent.putExtra(AssistantToActivity.EXTRA_SESSION_INFO, CrmHelper.getInstanceUrl(this));
        intent.putExtra(AssistantToActivity.EXTRA_SERVER_INFO, CrmServers.getAuthority(this));
        startActivityForResult(intent, REQUEST_BOOK_MEETING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BOOK_MEETING && resultCode == RESULT_OK && data != null) {
            String schedule = data.getStringExtra("resultSchedule");
            MessageComposeFragment fragment = getComposeFragment();
            if (schedule != null && fragment != null) {
                fragment.insertMeetingSchedule(schedule);
            }
        }
    }
}
