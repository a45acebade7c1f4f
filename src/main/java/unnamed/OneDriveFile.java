package unnamed;

import com.garnelin.csk.CloudFile;
import com.garnelin.csk.FileTypeDetector;

import org.json.JSONObject;

/**
 * A OneDrive item as listed by OneDriveFileProvider, which selects id, name, file and folder.
 */
class OneDriveFile implements CloudFile {
    private String id;
    private String name;
    private CloudFile.FileType type;

    /**
     * A "folder" facet gives FOLDER; otherwise the type comes from the mime type in the "file"
     * facet, and an item with neither is OTHER.
     */
    static OneDriveFile fromJson(JSONObject item) {
        OneDriveFile file = new OneDriveFile();
        file.id = item.optString("id");
        file.name = item.optString("name");
        JSONObject facet = item.optJSONObject("file");
        if (item.has("folder")) {
            file.type = CloudFile.FileType.FOLDER;
        } else {
            file.type = FileTypeDetector.fromMimeType(facet != null ? facet.optString("mimeType", null) : null);
        }
        return file;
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
