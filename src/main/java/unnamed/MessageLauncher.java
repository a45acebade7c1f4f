/*
 * Remembers where a message lives (account id, folder type and uid) and launches CRM and compose
 * screens for it. setMessageLocation fills the three fields, and reset returns them to -1, -1 and
 * null. writeToParcel and the Parcel constructor carry the same fields, so the state survives
 * being parcelled. The openRecordForEmail overloads all funnel into openRecordForEmailWithRequest,
 * filling in -1 for the message id and the request code. The log and compose starters pass either
 * the stored location or their own arguments as intent extras.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.ui.CrmCreateRecordActivity;
import com.garnelin.cirrusinsight.ui.CrmLogEmailActivity;
import com.garnelin.cirrusinsight.ui.CrmParentActivity;
import com.garnelin.cirrusinsight.ui.MessageComposeActivity;

import java.util.ArrayList;

public class MessageLauncher implements Parcelable {

    private long accountId;
    private int folderType;
    private String messageUid;

    public MessageLauncher() {
        reset();
    }

    /**
     * Treats 0 as an unknown database id and looks the message up by the stored account, folder
     * type and uid. If the lookup finds nothing, 0 is returned unchanged, and any nonzero id is
     * returned as is.
     */
    private long resolveMessageId(Context context, long messageDatabaseId) {
        if (messageDatabaseId == 0) {
            EmailMessage message = DatabaseManager.getInstance(context)
                    .getEmailMessage(accountId, folderType, messageUid);
            if (message != null) {
                messageDatabaseId = message.getId();
            }
        }
        return messageDatabaseId;
    }

    public long getAccountId() {
        return accountId;
    }

    public int getFolderType() {
        return folderType;
    }

    public String getMessageUid() {
        return messageUid;
    }

    /**
     * Passing -1 as the message id sends a known person to the record screen without account or
     * message context.
     */
    public void openRecordForEmail(Context context, String name, String email, Person person,
            String messageBody) {
        openRecordForEmailWithId(context, name, email, person, messageBody, -1, false);
    }

    public void openRecordForEmailWithId(Context context, String name, String email, Person person,
            String messageBody, long messageId, boolean showAccount) {
        openRecordForEmailWithRequest(context, name, email, person, messageBody, messageId,
                showAccount, -1);
    }

    public void openRecordForEmailWithRequest(Context context, String name, String email,
            Person person, String messageBody, long databaseMessageId, boolean showAccount,
            int requestCode) {
        // Insight Salesforce mode is checked first and wins regardless of permission. Otherwise
        // the Salesforce permission decides between opening and creating a record, and without
        // that permission the parent screen starts with false.
        if (CrmHelper.isInsightSalesforce(context)) {
            CrmParentActivity.startForPerson(context, name, email, accountId, databaseMessageId,
                    showAccount);
        } else if (CrmHelper.isPermissionOn(context, Plan.Permission.SALESFORCE)) {
            // A record can only be opened when the person has a record id; a null person or a null
            // id falls through to creating one.
            if (person != null && person.getRecordId() != null) {
                if (databaseMessageId == -1) {
                    CrmParentActivity.openRecord(context, person.getRecordType(), person.getRecordId(),
                            person.getName());
                } else {
                    // Example: an id of 0 is looked up from the stored location, while 57 is
                    // passed through unchanged.
                    long messageId = resolveMessageId(context, databaseMessageId);
                    CrmParentActivity.openRecordWithAccount(context, person.getRecordType(), person.getRecordId(),
                            person.getName(), accountId, messageId, showAccount);
                }
            } else { // CREATE CRM RECORD, PASS CALLING ACTIVITY
                // A request code of 0 or more starts creation for a result, but only when the
                // context is an Activity; otherwise creation starts without a result.
                if (requestCode >= 0 && context instanceof Activity) {
                    CrmCreateRecordActivity.startCreateForResult((Activity) context, name, email, messageBody,
                            requestCode);
                } else { // CREATE CRM RECORD WITHOUT A REQUEST CODE
                    CrmCreateRecordActivity.start(context, name, email, messageBody);
                }
            }
        } else {
            CrmParentActivity.start(context, name, email, false);
        }
    }

    /**
     * Action 0 and a disabled do-not-add option are fixed here, and the message location comes
     * from the stored fields rather than from parameters.
     */
    public void startLogEmail(Context context, LogEmailInfo info, ArrayList<Person> persons,
            long[] attachments) {
        Intent intent = new Intent(context, CrmLogEmailActivity.class);
        intent.putExtra("extraLogEmailInfo", info);
        intent.putExtra("extraAction", 0);
        intent.putExtra("extraEnableDoNotAdd", false);
        intent.putExtra("extraMessagePersons", persons);
        intent.putExtra("extraAttachmentIds", attachments);
        intent.putExtra("extraAccountId", accountId);
        intent.putExtra("extraFolderType", folderType);
        intent.putExtra("extraMessageUid", messageUid);
        context.startActivity(intent);
    }

    /**
     * Uses the accountId argument, not the stored field; the three typed starters below do the
     * same and differ only in the extraType value they send.
     */
    public void startCompose(Context context, long accountId) {
        Intent intent = new Intent(context, MessageComposeActivity.class);
        intent.putExtra("extraAccountId", accountId);
        context.startActivity(intent);
    }

    public void startComposeTypeFour(Context context, long accountId, int folderType,
            String messageUid) {
        Intent intent = new Intent(context, MessageComposeActivity.class);
        intent.putExtra("extraType", 4);
        intent.putExtra("extraAccountId", accountId);
        intent.putExtra("extraFolderType", folderType);
        intent.putExtra("extraMessageUid", messageUid);
        context.startActivity(intent);
    }

    public void startComposeTypeThree(Context context, long accountId, int folderType,
            String messageUid) {
        Intent intent = new Intent(context, MessageComposeActivity.class);
        intent.putExtra("extraType", 3);
        intent.putExtra("extraAccountId", accountId);
        intent.putExtra("extraFolderType", folderType);
        intent.putExtra("extraMessageUid", messageUid);
        context.startActivity(intent);
    }

    public void startComposeTypeTwo(Context context, long accountId, int folderType,
            String messageUid) {
        Intent intent = new Intent(context, MessageComposeActivity.class);
        intent.putExtra("extraType", 2);
        intent.putExtra("extraAccountId", accountId);
        intent.putExtra("extraFolderType", folderType);
        intent.putExtra("extraMessageUid", messageUid);
        context.startActivity(intent);
    }

    public void reset() {
        accountId = -1;
        folderType = -1;
        messageUid = null;
    }

    public void setMessageLocation(long accountId, int folderType, String messageUid) {
        this.accountId = accountId;
        this.folderType = folderType;
        this.messageUid = messageUid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(accountId);
        dest.writeInt(folderType);
        dest.writeString(messageUid);
    }

    public static final Creator<MessageLauncher> CREATOR = new Creator<MessageLauncher>() {

        @Override
        public MessageLauncher createFromParcel(Parcel in) {
            return new MessageLauncher(in);
        }

        @Override
        public MessageLauncher[] newArray(int size) {
            return new MessageLauncher[size];
        }
    };

    /**
     * Reads the long, int and string in exactly the order writeToParcel writes them; changing one
     * side without the other corrupts the restored state.
     */
    protected MessageLauncher(Parcel in) {
        accountId = in.readLong();
        folderType = in.readInt();
        messageUid = in.readString();
    }
}
