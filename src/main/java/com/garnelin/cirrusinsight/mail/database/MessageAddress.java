/*
 * Holds one address attached to a message, with type telling its role (from, to, cc, bcc or
 * reply-to). Each row must point at its EmailMessage, which gathers them into its recipients
 * collection or refers to them as from and replyTo. Static helpers check an address string and
 * pull out its domain, and toString formats the name and address as one RFC 822 address.
 */
package com.garnelin.cirrusinsight.mail.database;

import android.text.util.Rfc822Token;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

@DatabaseTable
public class MessageAddress {
    public static final int TYPE_FROM = 0;
    public static final int TYPE_RECIPIENT_TO = 1;
    public static final int TYPE_RECIPIENT_CC = 2;
    public static final int TYPE_RECIPIENT_BCC = 3;
    public static final int TYPE_REPLY_TO = 4;

    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^[\\w.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$");

   // Field names
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_IS_GROUP = "isGroup";
    public static final String COLUMN_PERSONAL_NAME = "personalName";
    public static final String COLUMN_EMAIL_ADDRESS = "emailAddress";
    public static final String COLUMN_EMAIL_MESSAGE = "emailMessage";
    
    @DatabaseField(generatedId = true)
    private Long _id;
    
    @DatabaseField(columnName = COLUMN_TYPE)
    private int type;
    
    @DatabaseField(columnName = COLUMN_IS_GROUP)
    private boolean isGroup;
    
    @DatabaseField(columnName = COLUMN_PERSONAL_NAME)
    private String personalName;

    @DatabaseField(columnName = COLUMN_EMAIL_ADDRESS)
    private String emailAddress;
    
    /**
     * Not nullable, so the owning message must be set before the row is inserted.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_EMAIL_MESSAGE, foreign = true)
    private EmailMessage emailMessage;
    
    public MessageAddress() {
    }
    
    public MessageAddress(EmailMessage emailMessage, int type, boolean isGroup,
            String personalName, String emailAddress) {
        super();
        this.type = type;
        this.isGroup = isGroup;
        this.personalName = personalName;
        this.emailAddress = emailAddress;
        this.emailMessage = emailMessage;
    }

	public static String getDomain(String emailAddress) {
    	int atSign = (emailAddress != null) ? emailAddress.lastIndexOf('@') + 1 : -1;
    	return (atSign > 0) ? emailAddress.substring(atSign) : "";
	}

	/**
	 * Null returns false before the pattern is applied.
	 */
	public static boolean isValidAddress(String emailAddress) {
		return emailAddress != null &&
                EMAIL_PATTERN.matcher(emailAddress).find();
	}

	/**
	 * Compares id, type, group flag, name and address, but not the owning message. Two unsaved
	 * addresses, both with null ids, are equal when these fields match.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MessageAddress that = (MessageAddress) o;
		return type == that.type &&
				isGroup == that.isGroup &&
				Objects.equals(_id, that._id) &&
				Objects.equals(personalName, that.personalName) &&
				Objects.equals(emailAddress, that.emailAddress);
	}

	public String getEmailAddress() {
        return emailAddress;
    }

	/**
	 * Locale.US keeps lowercasing independent of the device locale, such as Turkish dotted and
	 * dotless i.
	 */
	public String getEmailAddressLowerCase() {
		return emailAddress != null ? emailAddress.toLowerCase(Locale.US) : null;
	}

	public EmailMessage getEmailMessage() {
        return emailMessage;
    }

    public String getPersonalName() {
        return personalName;
    }

    public int getType() {
    	return type;
    }

	@Override
	public int hashCode() {
		return Objects.hash(_id, type, isGroup, personalName, emailAddress, emailMessage);
	}

	public boolean isGroup() {
        return isGroup;
    }
    
    public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
    }
    
    public void setEmailMessage(EmailMessage emailMessage) {
        this.emailMessage = emailMessage;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }
    
    public void setPersonalName(String personalName) {
        this.personalName = personalName;
    }

    public void setType(int type) {
    	this.type = type;
    }

    /**
     * Rfc822Token with a null comment formats the display name followed by the address in angle
     * brackets, or the bare address when there is no name.
     */
    @Override
    public String toString() {
    	Rfc822Token token = new Rfc822Token(personalName, emailAddress, null);
		return token.toString();
	}
}
