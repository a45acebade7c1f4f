package com.garnelin.csk;

/**
 * A file or folder stored in a cloud storage service.
 */
public interface CloudFile {

    /**
     * Gets the unique identifier associated with this cloud file.
     *
     * @return The unique identifier of the cloud file.
     */
    String getId();

    /**
     * Gets the name of the cloud file.
     *
     * @return The name of the cloud file.
     */
    String getName();

    /**
     * Indicates if this is a folder.
     *
     * @return True if this is a folder; false otherwise.
     */
    boolean isFolder();

    /**
     * Gets the type of the file.
     *
     * @return The type of the file.
     */
    FileType getType();

    /**
     * An enumeration of the types of file supported.
     */
    enum FileType {
        /**
         * FileTypeDetector never returns FOLDER. It returns OTHER for null or unrecognised input.
         */
        FOLDER,
        IMAGE,
        WORD,
        EXCEL,
        POWER_POINT,
        PDF,
        OTHER
    }
}
