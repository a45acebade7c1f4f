package unnamed;

import com.garnelin.cirrusinsight.crm.database.Record;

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
}
