package com.garnelin.csk;

import java.util.Locale;

/**
 * A class for detecting types of cloud files.
 */
public class FileTypeDetector {

    /**
     * Detects the file type based on the mime type.
     *
     * @param mimeType The mime type of the file.
     * @return The type of the file.
     */
    public static CloudFile.FileType fromMimeType(String mimeType) {
        if (mimeType == null) {
            return CloudFile.FileType.OTHER;
        }

        // Locale.US keeps the lowercasing independent of the device locale.
        mimeType = mimeType.toLowerCase(Locale.US);

        // Checks run in order and the first match wins. The substrings "presentation" and
        // "spreadsheet" cover the Office Open XML mime types.
        if (mimeType.contains("image")) {
            return CloudFile.FileType.IMAGE;
        } else if (mimeType.contains("pdf")) {
            return CloudFile.FileType.PDF;
        } else if (mimeType.contains("word") || mimeType.contains("apps.document")) {
            return CloudFile.FileType.WORD;
        } else if (mimeType.contains("powerpoint") || mimeType.contains("presentation")) {
            return CloudFile.FileType.POWER_POINT;
        } else if (mimeType.contains("excel") || mimeType.contains("spreadsheet")) {
            return CloudFile.FileType.EXCEL;
        } else {
            return CloudFile.FileType.OTHER;
        }
    }

    /**
     * Detects the file type based on the filename.
     *
     * @param fileName The name of the file.
     * @return The type of the file.
     */
    public static CloudFile.FileType fromFileName(String fileName) {
        if (fileName == null) {
            return CloudFile.FileType.OTHER;
        }

        // Lowercasing makes the extension checks case-insensitive, so "A.PDF" is detected as PDF.
        fileName = fileName.toLowerCase(Locale.US);

        // The whole name must end in jpg, jpeg, bmp, gif, png, tif or tiff. A name with no
        // extension falls through to OTHER.
        if (fileName.matches("^.*\\.(jpe?g|bmp|gif|png|tiff?)$")) {
            return CloudFile.FileType.IMAGE;
        } else if (fileName.endsWith(".pdf")) {
            return CloudFile.FileType.PDF;
        } else if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
            return CloudFile.FileType.WORD;
        } else if (fileName.endsWith(".ppt") || fileName.endsWith(".pptx")) {
            return CloudFile.FileType.POWER_POINT;
        } else if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
            return CloudFile.FileType.EXCEL;
        } else {
            return CloudFile.FileType.OTHER;
        }
    }
}
