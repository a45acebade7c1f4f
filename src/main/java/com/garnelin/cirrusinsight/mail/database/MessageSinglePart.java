/*
 * Holds one part of a message: either its plain or HTML text, or a file reached through a path,
 * reference or content URI, together with MIME metadata. Rows that belong to a message point at it
 * through parent, and EmailMessage collects them through that column into its parts collection.
 * EmailMessage.body also points at one row of this table. Disposition is meant to be compared with
 * the ATTACHMENT and INLINE constants.
 */
package com.garnelin.cirrusinsight.mail.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MessageSinglePart {
    // Field names
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PLAIN_TEXT = "plainText";
    public static final String COLUMN_HTML_TEXT = "htmlText";
    public static final String COLUMN_PARENT = "parent";
    public static final String COLUMN_FILE_PATH = "filePath";
    public static final String COLUMN_FILE_REFERENCE = "fileReference";
    public static final String COLUMN_ENCODING = "encoding";
    public static final String COLUMN_CONTENT_TYPE = "contentType";
    public static final String COLUMN_DISPOSITION = "disposition";
    public static final String COLUMN_FILE_NAME = "fileName";
    public static final String COLUMN_CONTENT_ID = "contentId";
    public static final String COLUMN_ESTIMATED_SIZE = "estimatedSize";
    public static final String COLUMN_CONTENT_URI = "contentUri";
    
    /**
     * The two standard MIME Content-Disposition values, compared against the disposition field.
     */
    public static final String ATTACHMENT = "attachment";
    public static final String INLINE = "inline";
    
    /**
     * Database-generated id; setId is the only way to assign it from code.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private Long _id;

    @DatabaseField(columnName = COLUMN_PLAIN_TEXT)
    private String plainText;

    @DatabaseField(columnName = COLUMN_HTML_TEXT)
    private String htmlText;

    /**
     * Nullable and indexed, so parts can be stored without a message and a message's parts can be
     * looked up quickly by this column.
     */
    @DatabaseField(canBeNull = true, columnName = COLUMN_PARENT, foreign = true, index = true)
    private EmailMessage parent;

    /**
     * Path of the part's content saved as a file, as opposed to text kept in plainText or
     * htmlText.
     */
    @DatabaseField(columnName = COLUMN_FILE_PATH)
    private String filePath;

    @DatabaseField(columnName = COLUMN_FILE_REFERENCE)
    private String fileReference;

    /**
     * Content transfer encoding of the part as a string, kept as given.
     */
    @DatabaseField(columnName = COLUMN_ENCODING)
    private String encoding;

    @DatabaseField(columnName = COLUMN_CONTENT_TYPE)
    private String contentType;

    /**
     * Holds ATTACHMENT, INLINE or another disposition string, or null when none is set.
     */
    @DatabaseField(columnName = COLUMN_DISPOSITION)
    private String disposition;
    
    @DatabaseField(columnName = COLUMN_FILE_NAME)
    private String fileName;

    /**
     * Content id that inline parts are referenced by from HTML text.
     */
    @DatabaseField(columnName = COLUMN_CONTENT_ID)
    private String contentId;

    /**
     * Primitive long, so a part whose size was never set reads as 0 rather than null.
     */
    @DatabaseField(columnName = COLUMN_ESTIMATED_SIZE)
    private long estimatedSize;

    /**
     * URI of the content as a string, stored alongside the file path and reference.
     */
    @DatabaseField(columnName = COLUMN_CONTENT_URI)
    private String contentUri;

    /**
     * Required by ORMLite to build rows from query results.
     */
    public MessageSinglePart() {
        
    }

	public String getContentId() {
		return contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public String getContentUri() {
		return contentUri;
	}

	public String getDisposition() {
		return disposition;
	}

	public String getEncoding() {
		return encoding;
	}

	public long getEstimatedSize() {
		return estimatedSize;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
        return filePath;
    }

	public String getFileReference() {
		return fileReference;
	}

	public String getHtmlText() {
        return htmlText;
    }

	public Long getId() {
		return _id;
	}

	public EmailMessage getParent() {
        return parent;
    }

	public String getPlainText() {
        return plainText;
    }

    public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setContentUri(String contentUri) {
		this.contentUri = contentUri;
	}

	public void setDisposition(String disposition) {
		this.disposition = disposition;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setEstimatedSize(long estimatedSize) {
		this.estimatedSize = estimatedSize;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

	public void setFileReference(String fileReference) {
		this.fileReference = fileReference;
	}

	public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }

	/**
	 * Only this entity exposes an id setter; EmailMessage leaves its id entirely to the database.
	 */
	public void setId(Long id) {
		this._id = id;
	}

	/**
	 * Setting the parent is what places the part in that message's parts collection once the row
	 * is saved.
	 */
	public void setParent(EmailMessage parent) {
        this.parent = parent;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

}
