package unnamed;

import com.garnelin.csk.CloudFile;
import com.garnelin.csk.FileTypeDetector;

import org.json.JSONObject;

/**
 * Reads one entry of a Box folder listing (folders/{id}/items) into a CloudFile.
 */
class BoxItemParser implements CloudFile {
    private String id;
    private String name;
    private CloudFile.FileType type;

    /**
     * Box names the kind of each entry in "type": "folder" gives FOLDER, and a file's type is
     * derived from its name.
     */
    static BoxItemParser parse(JSONObject item) {
        BoxItemParser entry = new BoxItemParser();
        entry.id = item.optString("id");
        entry.name = item.optString("name");
        entry.type = "folder".equals(item.optString("type"))
                ? CloudFile.FileType.FOLDER : FileTypeDetector.fromFileName(entry.name);
        return entry;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isFolder() {
        return type == CloudFile.FileType.FOLDER;
    }

    @Override
    public CloudFile.FileType getType() {
        return type;
    }
}
