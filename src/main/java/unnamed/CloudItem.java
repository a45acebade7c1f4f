/*
 * Builds a CloudFile from a JSON object by reading its id and name and choosing a type. The type
 * is FOLDER if a "folder" key exists, otherwise IMAGE if an "image" key exists, and otherwise
 * whatever FileTypeDetector infers from the file name.
 */
package unnamed;

import com.garnelin.csk.CloudFile;
import com.garnelin.csk.FileTypeDetector;

import org.json.JSONObject;

class CloudItem implements CloudFile {

    private String id;
    private String name;
    private CloudFile.FileType type;

    static CloudItem fromJson(JSONObject infos) {    CloudItem item = new CloudItem();
        // optString gives an empty string, not null, when a key is absent.
        item.id = infos.optString("id");
        item.name = infos.optString("name");

        if (infos.has("folder"))
            item.type = CloudFile.FileType.FOLDER;
        else if (infos.has("image"))
            item.type = CloudFile.FileType.IMAGE;
        else
            item.type = FileTypeDetector.fromFileName(item.name);

        return item;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public CloudFile.FileType getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isFolder() {
        return false;
    }
}
