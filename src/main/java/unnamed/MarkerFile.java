/*
 * Uses the presence of a named file in the FileStore's files directory as a flag: create makes the
 * file, isPresent checks for it and remove deletes it. The path is rebuilt from getFilesDir on
 * every call.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

class MarkerFile {

    private final String fileName;
    private final FileStore directory;

    public MarkerFile(String fileName, FileStore directory) {
        this.fileName = fileName;
        this.directory = directory;
    }

    private File file() {
        return new File(directory.getFilesDir(), fileName);
    }

    public boolean create() {
        try {
            // createNewFile returns false when the file already exists, so a repeated create
            // reports false without logging; only an IOException is logged.
            return file().createNewFile();
        } catch (IOException exception) {
            CrashlyticsLogger.getInstance().error("Error creating marker: " + fileName, exception);
            return false;
        }
    }

    public boolean isPresent() {
        return file().exists();
    }

    public boolean remove() {
        return file().delete();
    }
}
