/*
 * Maps files to one of seven kinds, each carrying a drawable resource id for its icon, either from
 * a cloud file's own type or from a file-name extension.
 */
package unnamed;

import com.garnelin.cirrusinsight.R;

public enum FileType {
    FOLDER(R.drawable.csk_ic_folder),
    IMAGE(R.drawable.csk_ic_file_image),
    WORD(R.drawable.csk_ic_file_word),
    EXCEL(R.drawable.csk_ic_file_excel),
    POWER_POINT(R.drawable.csk_ic_file_powerpoint),
    PDF(R.drawable.csk_ic_file_pdf),
    OTHER(R.drawable.csk_ic_file_other);

    private int iconResId;

    FileType(int resId) {
        iconResId = resId;
    }

    public int getIconResId() {
        return iconResId;
    }

    /**
     * Each named cloud type maps to the constant of the same name; any other cloud type becomes
     * OTHER.
     */
    public static FileType fromCloudType(com.garnelin.csk.CloudFile.FileType cloudType) {
        FileType apiType;

        switch (cloudType) {
            case FOLDER:      apiType = FOLDER; break;
            case IMAGE:       apiType = IMAGE; break;
            case WORD:        apiType = WORD; break;
            case EXCEL:       apiType = EXCEL; break;
            case POWER_POINT: apiType = POWER_POINT; break;
            case PDF:         apiType = PDF; break;
            default:          apiType = OTHER;
        }

        return apiType;
    }

    public static FileType fromExtension(String extension) {
        FileType type;

        // matches needs the whole string to fit one alternative, so only lowercase jpg, jpeg, bmp,
        // gif, png, tif and tiff count as images; "JPG" or ".png" falls through to the switch and
        // yields OTHER.
        if (extension.matches("^jpe?g|bmp|gif|png|tiff?$")) {
            type = IMAGE;
        } else {
            switch (extension) {
                case "pdf":        type = PDF; break;
                case "doc":
                case "docx":       type = WORD; break;
                case "xls":
                case "xlsx":       type = EXCEL; break;
                case "ppt":
                case "pptx":       type = POWER_POINT; break;
                default:           type = OTHER;
            }
        }

        return type;
    }
}
