package unnamed;

import com.garnelin.csk.CloudFile;
import com.garnelin.csk.FileTypeDetector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a file from Google Drive.
 */
public class DriveFile implements CloudFile {
    private String id;
    private String title;
    private String alternateLink;
    private CloudFile.FileType type;
    private boolean trashed;

    /** File from Drive with given JSON response. */
    static DriveFile fromJson(JSONObject response) {
        DriveFile file = new DriveFile();

        // For missing keys, id and title get optString's default rather than null. alternateLink
        // and thumbnailLink default to null.
        file.id = response.optString("id");
        file.title = response.optString("title");
        file.alternateLink = response.optString("alternateLink", null);

        String thumbnailLink = response.optString("thumbnailLink", null);

        try {
            // A missing or non-object "labels" throws here, and trashed then counts as false.
            JSONObject labels = response.getJSONObject("labels");
            file.trashed = labels.optBoolean("trashed", false);
        } catch (JSONException e) {
            file.trashed = false;
        }

        String mimeType = response.optString("mimeType");
        // The folder MIME type is matched exactly before anything else. An image type only counts
        // as IMAGE when a thumbnail link exists.
        if (mimeType.equals("application/vnd.google-apps.folder")) {
            file.type = CloudFile.FileType.FOLDER;
        } else if (mimeType.contains("image") && thumbnailLink != null) {
            file.type = CloudFile.FileType.IMAGE;
        } else {
            file.type = FileTypeDetector.fromMimeType(mimeType);
        }
        return file;
    }

    /** Whether or not this file carries the "trashed" label. */
    @Override
    public boolean isFolder() {
        return trashed;
    }

    /** The Google Drive ID of this file. */
    @Override
    public String getId() {
        return id;
    }

    /** The name of this file. */
    @Override
    public String getName() {
        return title;
    }

    @Override
    public CloudFile.FileType getType() {
        return type;
    }
}
