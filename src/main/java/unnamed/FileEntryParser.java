package unnamed;

import com.garnelin.csk.CloudFile;
import com.garnelin.csk.FileTypeDetector;

import org.json.JSONObject;

/**
 * Reads one entry of a Dropbox list_folder answer into a CloudFile. Dropbox addresses files and
 * folders by path, so the id is the entry's lower-case path, which CloudStorageProvider sends back
 * as "path".
 */
class FileEntryParser implements CloudFile {
    private String path;
    private String name;
    private CloudFile.FileType type;

    /**
     * ".tag" is "folder" for a folder; a file's type is derived from its name.
     */
    static FileEntryParser fromJson(JSONObject entry) {
        FileEntryParser file = new FileEntryParser();
        file.path = entry.optString("path_lower");
        file.name = entry.optString("name");
        file.type = "folder".equals(entry.optString(".tag"))
                ? CloudFile.FileType.FOLDER : FileTypeDetector.fromFileName(file.name);
        return file;
    }

    @Override
    public String getId() {
        return path;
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
