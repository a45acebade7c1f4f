/*
 * Maps one mail message to an ORMLite table, holding its headers, read/flag/answered state, CRM
 * link ids, Gmail ids and thread bookkeeping. The sender and reply-to are rows of MessageAddress
 * that ORMLite loads along with this row. The body points to a MessageSinglePart row whose fields
 * are not loaded automatically. Recipients and parts are foreign collections that ORMLite fills
 * from child rows pointing back here, through MessageAddress.emailMessage and
 * MessageSinglePart.parent. Labels are kept in one comma-joined column that setLabels and addLabel
 * build and getLabels splits.
 */
package com.garnelin.cirrusinsight.mail.database;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class EmailMessage {
    /**
     * Sentinel meaning "no database id"; generated ids are read through getId as a Long instead.
     */
    public static final long ID_NONE = -1;

    /**
     * Search scopes are distinct powers of two, so they combine with bitwise OR and are tested
     * with AND; SEARCH_ALL is 1|2|4|8 = 15.
     */
    public static final int SEARCH_NONE = 0;
    public static final int SEARCH_SUBJECT = 1;
    public static final int SEARCH_FROM = 2;
    public static final int SEARCH_TO = 4;
    public static final int SEARCH_BODY = 8;
    public static final int SEARCH_ALL = SEARCH_SUBJECT | SEARCH_FROM | SEARCH_TO | SEARCH_BODY;

    /**
     * Each filter is its own bit, so a mask such as UNREAD|STARRED = 5 asks for both conditions at
     * once, while NONE (0) sets no condition.
     */
    public static class Filter {
        public static final int NONE = 0;
        public static final int UNREAD = 1;
        public static final int READ = 2;
        public static final int STARRED = 4;
        public static final int NOT_STARRED = 8;
    }

    // Field names
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MESSAGE_ID = "messageId";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_BODY_PREVIEW = "bodyPreview";
    public static final String COLUMN_PARTS = "parts";
    public static final String COLUMN_REPLY_TO = "replyTo";
    public static final String COLUMN_REFERENCES = "references";
    public static final String COLUMN_RECIPIENTS = "recipients";
    public static final String COLUMN_FROM = "from";
    public static final String COLUMN_SENT_DATE = "sentDate";
    public static final String COLUMN_SUBJECT = "subject";
	public static final String COLUMN_TASK_ID = "taskId";
	public static final String COLUMN_WHO_ID = "whoId";
	public static final String COLUMN_WHAT_ID = "whatId";
	public static final String COLUMN_IS_FLAGGED = "isFlagged";
	public static final String COLUMN_IS_UNREAD = "isUnread";
	public static final String COLUMN_IS_ANSWERED = "isAnswered";
	public static final String COLUMN_TEMPLATE_ID = "templateId";
	public static final String COLUMN_CRM_USER_ID = "crmUserId";
	public static final String COLUMN_THREAD_COUNT = "threadCount";
    public static final String COLUMN_THREAD_ROOT = "threadRoot";
	public static final String COLUMN_LABELS = "labels";
	public static final String COLUMN_GMAIL_THREAD_ID = "gmailThreadId";
	public static final String COLUMN_GMAIL_MESSAGE_ID = "gmailMessageId";
	public static final String COLUMN_GMAIL_HISTORY_ID = "gmailHistoryId";
	public static final String COLUMN_DRAFT_GUID = "draftGuid";
	public static final String COLUMN_DELIVERED_TO = "deliveredTo";
    public static final String COLUMN_HAS_ATTACHMENTS = "hasAttachments";
    public static final String COLUMN_TRACKING_GUID = "trackingGuid";
    public static final String COLUMN_IS_TRACKING_REGISTERED = "isTrackingRegistered";

	/**
	 * Generated by the database on insert; as a Long it stays null until the row is created, so
	 * getId returns null for unsaved messages.
	 */
	@DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private Long _id;
    
    @DatabaseField(columnName = COLUMN_SUBJECT)
    private String subject;

    @DatabaseField(columnName = COLUMN_TASK_ID)
    private String taskId;

    @DatabaseField(columnName = COLUMN_WHO_ID)
    private String whoId;

    @DatabaseField(columnName = COLUMN_WHAT_ID)
    private String whatId;
    
    /**
     * DATE_STRING stores the date as formatted text in the column rather than as a number.
     */
    @DatabaseField(columnName = COLUMN_SENT_DATE, dataType = DataType.DATE_STRING)
	private Date sentDate;
   	
    /**
     * Read-only view filled by ORMLite from MessageAddress rows whose emailMessage column holds
     * this message's id; it is null on objects that were never loaded through a DAO.
     */
    @ForeignCollectionField(columnName = COLUMN_RECIPIENTS)
    private ForeignCollection<MessageAddress> recipients;
    
    /**
     * Unique index: a second row with the same messageId fails on insert.
     */
    @DatabaseField(columnName = COLUMN_MESSAGE_ID, uniqueIndex = true)
    private String messageId;
    
    @DatabaseField(columnName = COLUMN_REFERENCES)
    private String references;
    
    /**
     * foreignAutoRefresh makes ORMLite run an extra query per loaded message so that the full
     * MessageAddress is present, not just its id.
     */
    @DatabaseField(columnName = COLUMN_FROM, canBeNull = true,
                   foreign = true, foreignAutoRefresh = true)
    private MessageAddress from;

    @DatabaseField(columnName = COLUMN_REPLY_TO, canBeNull = true,
                   foreign = true, foreignAutoRefresh = true)
    private MessageAddress replyTo;
    
    /**
     * Without foreignAutoRefresh only the id of the part is filled after a query; the part must be
     * refreshed through its DAO before its text is read.
     */
    @DatabaseField(columnName = COLUMN_BODY, canBeNull = true, foreign = true)
    private MessageSinglePart body;
    
    /**
     * Filled from MessageSinglePart rows whose parent column points at this message.
     */
    @ForeignCollectionField(columnName = COLUMN_PARTS)
    private ForeignCollection<MessageSinglePart> parts;
    
    @DatabaseField(columnName = COLUMN_BODY_PREVIEW)
    private String bodyPreview;

    @DatabaseField(columnName = COLUMN_IS_FLAGGED)
    private boolean isFlagged;

    @DatabaseField(columnName = COLUMN_IS_UNREAD)
    private boolean isUnread;

    @DatabaseField(columnName = COLUMN_IS_ANSWERED)
    private boolean isAnswered;

    @DatabaseField(columnName = COLUMN_TEMPLATE_ID)
    private String templateId;

	@DatabaseField(columnName = COLUMN_CRM_USER_ID)
	private String crmUserId;

	/**
	 * Stored in the threadCount column even though the Java name is messageCount.
	 */
	@DatabaseField(columnName = COLUMN_THREAD_COUNT)
	private int messageCount;

    /**
     * Indexed because messages are looked up by their thread root to gather a whole thread.
     */
    @DatabaseField(columnName = COLUMN_THREAD_ROOT, index = true)
    private String threadRoot;

	/**
	 * Comma-joined label list, or null when there are none; a label must not contain a comma,
	 * since getLabels splits on every comma.
	 */
	@DatabaseField(columnName = COLUMN_LABELS)
	private String labels;

	@DatabaseField(columnName = COLUMN_GMAIL_THREAD_ID)
	private String gmailThreadId;

	@DatabaseField(columnName = COLUMN_GMAIL_MESSAGE_ID)
	private String gmailMessageId;

	/**
	 * The column is declared with default "0".
	 */
	@DatabaseField(columnName = COLUMN_GMAIL_HISTORY_ID, defaultValue = "0")
	private String gmailHistoryId;

	@DatabaseField(columnName = COLUMN_DRAFT_GUID)
	private String draftGuid;

	@DatabaseField(columnName = COLUMN_DELIVERED_TO)
	private String deliveredTo;

    @DatabaseField(columnName = COLUMN_HAS_ATTACHMENTS)
    private boolean hasAttachments;

    @DatabaseField(columnName = COLUMN_TRACKING_GUID)
    private String trackingGuid;

    @DatabaseField(columnName = COLUMN_IS_TRACKING_REGISTERED)
    private boolean isTrackingRegistered;

	/**
	 * Appends without checking for duplicates: "INBOX" then addLabel("STARRED") gives
	 * "INBOX,STARRED", and adding "STARRED" again stores it twice.
	 */
	public void addLabel(String label) {
		if (labels != null) {
			labels = labels.concat("," + label);
		} else {
			labels = label;
		}
	}

	public MessageSinglePart getBody() {
		return body;
	}
	
	public String getBodyPreview() {
		return bodyPreview;
	}
	
    public String getDeliveredTo() {
		return deliveredTo;
	}	
	
    public String getDraftGuid() {
		return draftGuid;
	}
    
	public MessageAddress getFrom() {
		return from;
	}

	public String getGmailHistoryId() {
		return gmailHistoryId;
	}

	public String getGmailMessageId() {
		return gmailMessageId;
	}

	public String getGmailThreadId() {
		return gmailThreadId;
	}

	public Long getId() {
		return _id;
	}

	/**
	 * Builds a new array on each call and returns null, not an empty array, when no labels are
	 * stored; split drops trailing empty pieces, so "A,B," yields two labels.
	 */
	public String[] getLabels() {
		return (labels != null) ? labels.split(",") : null;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public String getMessageId() {
		return messageId;
	}
	
	public ForeignCollection<MessageSinglePart> getParts() {
	    return parts;
	}
	
	public ForeignCollection<MessageAddress> getRecipients() {
	    return recipients;
	}
	
	public String getReferences() {
	    return references;
	}

	public MessageAddress getReplyTo() {
		return replyTo;
	}

	public Date getSentDate() {
		return sentDate;
	}
	
	public String getSubject() {
		return subject;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTemplateId() {
		return templateId;
	}

	public String getThreadRoot() {
		return threadRoot;
	}

	public String getTrackingGuid() {
		return trackingGuid;
	}

	/**
	 * Prefers the Gmail message id and falls back to the message-id header value when no Gmail id
	 * is set.
	 */
	public String getTrackingMessageId() {
		return gmailMessageId != null ? gmailMessageId : messageId;
	}

	public String getWhatId() {
		return whatId;
	}

	public String getWhoId() {
		return whoId;
	}

	public boolean hasAttachments() {
		return hasAttachments;
	}

	public boolean isAnswered() {
		return isAnswered;
	}

	public boolean isFlagged() {
		return isFlagged;
	}
	
	/**
	 * Compares ignoring case and is false when no CRM user id is stored or when the argument is
	 * null.
	 */
	public boolean isInCrm(String crmUserId) {
		return this.crmUserId != null && this.crmUserId.equalsIgnoreCase(crmUserId);
	}
	
	public boolean isTrackingRegistered() {
		return isTrackingRegistered;
	}

	public boolean isUnread() {
		return isUnread;
	}

	public void setBody(MessageSinglePart body) {
		this.body = body;
	}

	public void setBodyPreview(String bodyPreview) {
		this.bodyPreview = bodyPreview;
	}

	public void setDeliveredTo(String deliveredTo) {
		this.deliveredTo = deliveredTo;
	}

	public void setDraftGuid(String draftGuid) {
		this.draftGuid = draftGuid;
	}

	public void setFrom(MessageAddress from) {
		this.from = from;
	}

	public void setGmailHistoryId(String gmailHistoryId) {
		this.gmailHistoryId = gmailHistoryId;
	}

	public void setGmailMessageId(String gmailMessageId) {
		this.gmailMessageId = gmailMessageId;
	}

	public void setGmailThreadId(String gmailThreadId) {
		this.gmailThreadId = gmailThreadId;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	/**
	 * Stores the CRM user id that isInCrm compares against; passing null makes isInCrm false for
	 * every argument.
	 */
	public void setInCrm(String crmUserid) {
		this.crmUserId = crmUserid;
	}

	public void setIsAnswered(boolean isAnswered) {
		this.isAnswered = isAnswered;
	}

	public void setIsFlagged(boolean isFlagged) {
		this.isFlagged = isFlagged;
	}

	public void setIsUnread(boolean isUnread) {
		this.isUnread = isUnread;
	}

	/**
	 * Joins with commas and adds a separator only once the builder is non-empty: ["A","B"] gives
	 * "A,B", while ["","B"] gives "B" because the empty first entry adds nothing. A null or empty
	 * array stores null, so getLabels then returns null.
	 */
	public void setLabels(String[] labels) {
		if (labels != null && labels.length > 0) {
			StringBuilder labelBuilder = new StringBuilder();
			for (String label : labels) {
				if (labelBuilder.length() > 0) {
					labelBuilder.append(",");
				}
				labelBuilder.append(label);
			}
			this.labels = labelBuilder.toString();
		} else {
			this.labels = null;
		}
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public void setReferences(String references) {
	    this.references = references;
	}

	public void setReplyTo(MessageAddress replyTo) {
		this.replyTo = replyTo;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public void setThreadRoot(String threadRoot) {
		this.threadRoot = threadRoot;
	}

	public void setTrackingGuid(String trackingGuid) {
		this.trackingGuid = trackingGuid;
	}

	public void setTrackingRegistered(boolean isTrackingRegistered) {
		this.isTrackingRegistered = isTrackingRegistered;
	}

	public void setWhatId(String whatId) {
		this.whatId = whatId;
	}

	public void setWhoId(String whoId) {
		this.whoId = whoId;
	}
}
