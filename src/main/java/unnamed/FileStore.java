package unnamed;

import java.io.File;

/** The folder a component keeps its files in. */
public class FileStore {
    private final File filesDir;

    public FileStore(File filesDir) {
        this.filesDir = filesDir;
    }

    public File getFilesDir() {
        return filesDir;
    }
}
