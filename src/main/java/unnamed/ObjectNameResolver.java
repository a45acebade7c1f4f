package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.ui.MessageComposeActivity;

/**
 * Tells a CRM record's object type from its id: the first three characters of a CRM id name the
 * object ("003..." is a contact, "00Q..." a lead).
 */
public class ObjectNameResolver {

    /** The object type (Record.CONTACT, Record.LEAD ...) of the id, or null when it is unknown. */
    public static String resolve(String recordId) {
        if (recordId == null || recordId.length() < 3) {
            return null;
        }
        switch (recordId.substring(0, 3)) {
            case Record.ACCOUNT_PREFIX:     return Record.ACCOUNT;
            case Record.CONTACT_PREFIX:     return Record.CONTACT;
            case Record.OPPORTUNITY_PREFIX: return Record.OPPORTUNITY;
            case Record.LEAD_PREFIX:        return Record.LEAD;
            case Record.CASE_PREFIX:        return Record.CASE;
            case Record.EVENT_PREFIX:       return Record.EVENT;
            case Record.TASK_PREFIX:        return Record.TASK;
            default:                        return null;
        }
    }

    /** The object type of a flight's person id. */
    public static String getPersonType(String personId) {
        return resolve(personId);
    }

    /** Contacts and leads are people: they have a profile image and can be in a flight plan. */
    public static boolean hasProfileImage(String objectType) {
        return Record.CONTACT.equals(objectType) || Record.LEAD.equals(objectType);
    }

    public static boolean isSupportedObjectType(String objectType) {
        return hasProfileImage(objectType);
    }

    /** The person a contact or lead record stands for. */
    public static Person toPerson(Record record) {
        Person person = new Person();
        person.setRecordId(record.getRecordId());
        person.setRecordType(resolve(record.getRecordId()));
        person.setName(record.getName());
        person.setEmail(record.getFieldValue("Email"));
        return person;
    }

    /**
     * Writes to the address: in the app's composer when a mail account is set up, else in the
     * mail app the system offers.
     */
    public static void composeEmail(Context context, String emailAddress) {
        Intent intent;
        if (DatabaseManager.getInstance(context).hasEmailAccounts()) {
            intent = new Intent(context, MessageComposeActivity.class);
            intent.putExtra("extraType", 1);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        }
        start(context, intent);
    }

    /** Opens a web address; one without a scheme is taken as http. */
    public static void openUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url);
        }
        start(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    private static void start(Context context, Intent intent) {
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, R.string.unsupported_web_links, Toast.LENGTH_SHORT).show();
        }
    }
}
